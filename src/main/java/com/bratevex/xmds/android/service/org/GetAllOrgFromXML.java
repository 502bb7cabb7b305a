/*
 * Turns UTF-8 XML replies listing organizations into maps, with three methods that each run the
 * same single pass of a pull parser. The text of code and message elements goes under those keys;
 * each Organization element becomes an Oragnization, and the list is stored under allOrg when the
 * items element closes. getAllList reads nine fields per organization, while myJoinOrgs and tjOrgs
 * also read user_type and are otherwise alike.
 */
package com.bratevex.xmds.android.service.org;

import android.util.Xml;

import com.bratevex.xmds.android.vo.org.Oragnization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no state; each call builds its own parser, object and list, so calls share no data.
 */
public class GetAllOrgFromXML {
	
	/**
	 * The returned map may be partial: on a parse or read error it holds only what was read before
	 * the error, and a null xmlInfo throws NullPointerException from getBytes, which the catches
	 * do not handle.
	 */
	public HashMap<String, Object> getAllList(String xmlInfo) {
		LinkedList<Oragnization> list = new LinkedList<Oragnization>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The Oragnization being filled joins the list only at a closing Organization tag and is
		// then replaced, so text after the last such tag never reaches the result.
		Oragnization VO = new Oragnization();
		String nowText = null;
		InputStream inputStream = null;

		try {
			inputStream = new ByteArrayInputStream(xmlInfo.getBytes("UTF-8"));
			// 取得XmlPullParser的实例
			XmlPullParser xmlPullParser = Xml.newPullParser();
			// 将信息输入并且以UTF-8进行编码
			xmlPullParser.setInput(inputStream, "UTF-8");
			// 取得当前事件的标识，例如开始，结束，属性等等，如果没有到结束就进行循环
			int eventType = xmlPullParser.getEventType();
			// Calling next() before the first check skips START_DOCUMENT; the loop ends at
			// END_DOCUMENT or when the parser throws.
			while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// This name is cleared at the closing tag, so text between elements is
					// written to no field.
					nowText = xmlPullParser.getName();
					break;
				case XmlPullParser.END_TAG:
					nowText = null;
					if ("Organization".equals(xmlPullParser.getName())) {
						list.add(VO);
						VO = new Oragnization();
					}
					// The list goes in by reference, so organizations closed after items still
					// appear in it, and a reply with no closing items tag yields no allOrg key.
					if ("items".equals(xmlPullParser.getName())) {
						map.put("allOrg", list);
					}
					break;
				case XmlPullParser.TEXT:
					// code and message match at any depth, so they go to the map even inside an
					// Organization; the organization's own code travels as org_code, which setCode
					// stores. A repeated element keeps its last text.
					if ("code".equals(nowText)) {
						map.put("code", xmlPullParser.getText());
					}
					if ("message".equals(nowText)) {
						map.put("message",  xmlPullParser.getText());
					}
					// An empty element fires no TEXT event, so its setter is skipped; text under a
					// name none of these checks match is ignored.
					if ("id".equals(nowText)) {
						VO.setId(xmlPullParser.getText());
					}
					if ("name".equals(nowText)) {
						VO.setName(xmlPullParser.getText());
					}
					if ("jc".equals(nowText)) {
						VO.setJc(xmlPullParser.getText());
					}
					if ("org_code".equals(nowText)) {
						VO.setCode(xmlPullParser.getText());
					}
					if ("flag".equals(nowText)) {
						VO.setFlag(xmlPullParser.getText());
					}
					if ("pic_url".equals(nowText)) {
						VO.setPic_url(xmlPullParser.getText());
					}
					if ("intro".equals(nowText)) {
						VO.setIntro(xmlPullParser.getText());
					}
					if ("open_scope".equals(nowText)) {
						VO.setOpen_scope(xmlPullParser.getText());
					}
					if ("site_url".equals(nowText)) {
						VO.setSite(xmlPullParser.getText());
					}
					break;
				}
			}
			return map;
		} catch (UnsupportedEncodingException e) {
			// Each catch prints the trace and returns the partial map, so callers see a failure
			// only as missing keys or a shorter list.
			e.printStackTrace();
			return map;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return map;
		} catch (IOException e) {
			e.printStackTrace();
			return map;
		} finally {
			// Closing runs after the return value is fixed; a failure here is only printed and the
			// map is still returned.
			try {
				if (inputStream != null) {
					inputStream.close();
					// InputStream被关闭后，整个反序列的流程就已经结束
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}
	
	/**
	 * Same pass and keys as getAllList, allOrg included, plus user_type on each organization;
	 * returned typed as Map.
	 */
	public Map<String, Object> myJoinOrgs(String xmlInfo) {
		LinkedList<Oragnization> list = new LinkedList<Oragnization>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		Oragnization VO = new Oragnization();
		String nowText = null;
		InputStream inputStream = null;

		try {
			inputStream = new ByteArrayInputStream(xmlInfo.getBytes("UTF-8"));
			// 取得XmlPullParser的实例
			XmlPullParser xmlPullParser = Xml.newPullParser();
			// 将信息输入并且以UTF-8进行编码
			xmlPullParser.setInput(inputStream, "UTF-8");
			// 取得当前事件的标识，例如开始，结束，属性等等，如果没有到结束就进行循环
			int eventType = xmlPullParser.getEventType();
			while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					nowText = xmlPullParser.getName();
					break;
				case XmlPullParser.END_TAG:
					nowText = null;
					if ("Organization".equals(xmlPullParser.getName())) {
						list.add(VO);
						VO = new Oragnization();
					}
					if ("items".equals(xmlPullParser.getName())) {
						map.put("allOrg", list);
					}
					break;
				case XmlPullParser.TEXT:
					if ("code".equals(nowText)) {
						map.put("code", xmlPullParser.getText());
					}
					if ("message".equals(nowText)) {
						map.put("message",  xmlPullParser.getText());
					}
					if ("id".equals(nowText)) {
						VO.setId(xmlPullParser.getText());
					}
					if ("name".equals(nowText)) {
						VO.setName(xmlPullParser.getText());
					}
					if ("jc".equals(nowText)) {
						VO.setJc(xmlPullParser.getText());
					}
					if ("org_code".equals(nowText)) {
						VO.setCode(xmlPullParser.getText());
					}
					if ("flag".equals(nowText)) {
						VO.setFlag(xmlPullParser.getText());
					}
					if ("pic_url".equals(nowText)) {
						VO.setPic_url(xmlPullParser.getText());
					}
					if ("intro".equals(nowText)) {
						VO.setIntro(xmlPullParser.getText());
					}
					if ("open_scope".equals(nowText)) {
						VO.setOpen_scope(xmlPullParser.getText());
					}
					if ("site_url".equals(nowText)) {
						VO.setSite(xmlPullParser.getText());
					}
					// user_type is read only by myJoinOrgs and tjOrgs; getAllList ignores it.
					if ("user_type".equals(nowText)) {
						VO.setUser_type(xmlPullParser.getText());
					}
					break;
				}
			}
			return map;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return map;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return map;
		} catch (IOException e) {
			e.printStackTrace();
			return map;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
					// InputStream被关闭后，整个反序列的流程就已经结束
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}
	
	/**
	 * Performs the same steps as myJoinOrgs and fills the same keys, including allOrg and
	 * user_type for each organization.
	 */
	public Map<String, Object> tjOrgs(String xmlInfo) {
		LinkedList<Oragnization> list = new LinkedList<Oragnization>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		Oragnization VO = new Oragnization();
		String nowText = null;
		InputStream inputStream = null;

		try {
			inputStream = new ByteArrayInputStream(xmlInfo.getBytes("UTF-8"));
			// 取得XmlPullParser的实例
			XmlPullParser xmlPullParser = Xml.newPullParser();
			// 将信息输入并且以UTF-8进行编码
			xmlPullParser.setInput(inputStream, "UTF-8");
			// 取得当前事件的标识，例如开始，结束，属性等等，如果没有到结束就进行循环
			int eventType = xmlPullParser.getEventType();
			while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					nowText = xmlPullParser.getName();
					break;
				case XmlPullParser.END_TAG:
					nowText = null;
					// A closing Organization tag with no fields read still adds an object whose
					// setters were never called.
					if ("Organization".equals(xmlPullParser.getName())) {
						list.add(VO);
						VO=new Oragnization();
					}
					if ("items".equals(xmlPullParser.getName())) {
						map.put("allOrg", list);
					}
					break;
				case XmlPullParser.TEXT:
					if ("code".equals(nowText)) {
						map.put("code", xmlPullParser.getText());
					}
					if ("message".equals(nowText)) {
						map.put("message", xmlPullParser.getText());
					}
					if ("id".equals(nowText)) {
						VO.setId(xmlPullParser.getText());
					}
					if ("name".equals(nowText)) {
						VO.setName(xmlPullParser.getText());
					}
					if ("jc".equals(nowText)) {
						VO.setJc(xmlPullParser.getText());
					}
					if ("org_code".equals(nowText)) {
						VO.setCode(xmlPullParser.getText());
					}
					if ("flag".equals(nowText)) {
						VO.setFlag(xmlPullParser.getText());
					}
					if ("pic_url".equals(nowText)) {
						VO.setPic_url(xmlPullParser.getText());
					}
					if ("intro".equals(nowText)) {
						VO.setIntro(xmlPullParser.getText());
					}
					if ("open_scope".equals(nowText)) {
						VO.setOpen_scope(xmlPullParser.getText());
					}
					if ("site_url".equals(nowText)) {
						VO.setSite(xmlPullParser.getText());
					}
					if ("user_type".equals(nowText)) {
						VO.setUser_type(xmlPullParser.getText());
					}
					break;
				}
			}
			return map;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return map;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return map;
		} catch (IOException e) {
			e.printStackTrace();
			return map;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
					// InputStream被关闭后，整个反序列的流程就已经结束
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

}
