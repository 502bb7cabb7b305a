/*
 * Turns a UTF-8 XML reply into a map in one pass of a pull parser: the text of code and message
 * elements goes under those keys, and each Notice element becomes a Notice collected in document
 * order into a list stored under notices. The tag name last opened decides which field receives
 * each piece of text.
 */
package com.bratevex.xmds.android.service.notice;

import android.util.Xml;

import com.bratevex.xmds.android.vo.notice.Notice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Noticefxml {

	/**
	 * A null xmlInfo throws NullPointerException from getBytes, which no catch here handles.
	 */
	public HashMap<String, Object> getAllList(String xmlInfo) {
		LinkedList<Notice> list = new LinkedList<Notice>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The Notice being filled joins the list only at its closing tag and is then replaced, so
		// text read after the last closing Notice tag never reaches the result.
		Notice VO = new Notice();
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
					// This name is cleared at the closing tag, so text between elements goes to
					// no field.
					nowText = xmlPullParser.getName();
					break;
				case XmlPullParser.END_TAG:
					nowText = null;
					if ("Notice".equals(xmlPullParser.getName())) {
						list.add(VO);
						VO = new Notice();
					}
					// The list is stored by reference, so a reply without a closing items tag has
					// no notices key.
					if ("items".equals(xmlPullParser.getName())) {
						map.put("notices", list);
					}
					break;
				case XmlPullParser.TEXT:
					// code and message match at any depth, even inside a Notice; a repeated
					// element keeps only its last text.
					if ("code".equals(nowText)) {
						map.put("code", xmlPullParser.getText());
					}
					if ("message".equals(nowText)) {
						map.put("message", xmlPullParser.getText());
					}
					if ("id".equals(nowText)) {
						VO.setId(xmlPullParser.getText());
					}
					if ("content".equals(nowText)) {
						VO.setContent(xmlPullParser.getText());
					}
					if ("addtime".equals(nowText)) {
						VO.setAddtime(xmlPullParser.getText());
					}
					if ("user_id".equals(nowText)) {
						VO.setUser_id(xmlPullParser.getText());
					}
					if ("title".equals(nowText)) {
						VO.setTitle(xmlPullParser.getText());
					}
					if ("type".equals(nowText)) {
						VO.setType(xmlPullParser.getText());
					}
					if ("state".equals(nowText)) {
						VO.setState(xmlPullParser.getText());
					}
					if ("id_type".equals(nowText)) {
						VO.setId_type(xmlPullParser.getText());
					}
					break;
				}
			}
			return map;
		} catch (UnsupportedEncodingException e) {
			// Each catch returns the partial map, so callers see a failure only as missing keys or
			// a shorter list.
			e.printStackTrace();
			return map;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return map;
		} catch (IOException e) {
			e.printStackTrace();
			return map;
		} finally {
			// Closing runs after the return value is fixed; a failure here is only printed.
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
