/*
 * Turns XML response strings into user data for an Android client. Four methods stream the UTF-8
 * bytes of the string through an XmlPullParser, while getUserDetail hands the string to
 * UParamParser and reads the tree it builds. The streaming parsers remember the name of the last
 * start tag, so the text that follows goes to the field of that name. When a closing tag is met,
 * they move the object they were filling into a collection. Parse and I/O failures are printed,
 * not thrown, and the partly filled result is returned. The methods share no state, and each call
 * builds its own result.
 */
package com.bratevex.xmds.android.service.user;

import android.util.Xml;

import com.bratevex.base.mapper.UParam;
import com.bratevex.base.mapper.UParamParser;
import com.bratevex.xmds.android.service.result.user.UserResult;
import com.bratevex.xmds.android.vo.org.Oragnization;
import com.bratevex.xmds.android.vo.user.User;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserService {
	/**
	 * Builds a flat map keyed by tag name, plus "version" (a map of key/value pairs) and "orgs" (a
	 * list of Oragnization). The key and value texts carry across events, so a UserVersion with no
	 * key element of its own reuses the previous key, and a repeated key overwrites the earlier
	 * pair.
	 */
	public Map<String,Object> getLoginUserInfo(String XML){
		Map<String,Object> result = new HashMap<String, Object>();
		InputStream baInput =null;
		HashMap<String, String> UserVersion = new HashMap<String, String>();
		LinkedList<Oragnization> Organizations = new LinkedList<Oragnization>();
		Oragnization organization = new Oragnization();
		// Set when an Organization opens and cleared when it closes, so that a "state" element
		// inside an organization is told apart from the top-level one.
		boolean inOrganization = false;
		String key = "";
		String value="";
		try {
			baInput = new ByteArrayInputStream(XML.getBytes("UTF-8"));
			org.xmlpull.v1.XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(baInput,"UTF-8");
			int event = pullParser.getEventType();
			String fieldName = "";
			//解析到文档结束为止
			while (event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
			switch (event) {

			//开始标签
			case org.xmlpull.v1.XmlPullParser.START_TAG:
				// fieldName keeps this name until the next start or end tag. A TEXT event after an
				// end tag is routed to no field.
				fieldName = pullParser.getName();
				if("Organization".equals(fieldName)){
					inOrganization = true;
				}
				break;

			//结束标签
			case org.xmlpull.v1.XmlPullParser.END_TAG:						
				fieldName = "";
				if("items".equals(pullParser.getName())){
					// put replaces any earlier entry, so after two items blocks "version" holds
					// only the second block's pairs; the fresh map keeps later pairs out of the
					// stored one.
					result.put("version", UserVersion);
					UserVersion = new HashMap<String, String>();
				}else if("UserVersion".equals(pullParser.getName())){
					UserVersion.put(key, value);
				}else if("Organization".equals(pullParser.getName())){
					// The organization is added by reference, so a new instance must be started
					// before the next Organization's text arrives, or it would overwrite the
					// stored one.
					Organizations.add(organization);
					organization = new Oragnization();
					inOrganization = false;
				}else if("Organizations".equals(pullParser.getName())){
					// The list is never reset, so if another Organizations element closes, the
					// same list is put again, now holding every organization read so far.
					result.put("orgs", Organizations);
				}
				break;

			//介于start与end之间的文本
			case org.xmlpull.v1.XmlPullParser.TEXT:
				if("code".equals(fieldName)){
					result.put("code", pullParser.getText());
				}else if("message".equals(fieldName)){
					result.put("message", pullParser.getText());
				}else if("credit".equals(fieldName)){
					result.put("credit", pullParser.getText());
				}else if("user_id".equals(fieldName)){
					result.put("user_id", pullParser.getText());
				}else if("nick".equals(fieldName)){
					result.put("nick", pullParser.getText());
				}else if("realname".equals(fieldName)){
					result.put("realname", pullParser.getText());
				}else if("mail".equals(fieldName)){
					result.put("mail", pullParser.getText());
				}else if("mobile".equals(fieldName)){
					result.put("mobile", pullParser.getText());
				}else if("sex".equals(fieldName)){
					result.put("sex", pullParser.getText());
				}else if("kouhao".equals(fieldName)){
					result.put("kouhao", pullParser.getText());
				}else if("state".equals(fieldName) && !inOrganization){
					result.put("state", pullParser.getText());
				}else if("photo".equals(fieldName)){
					result.put("photo", pullParser.getText());
				}else if("password".equals(fieldName)){
					result.put("password", pullParser.getText());
				}else if("user_code".equals(fieldName)){
					result.put("user_code", pullParser.getText());
				}else if("external_id".equals(fieldName)){
					result.put("external_id", pullParser.getText());
				}else if("org_id".equals(fieldName)){
					result.put("org_id", pullParser.getText());
				}else if("org_name".equals(fieldName)){
					result.put("org_name", pullParser.getText());
				}else if("org_jc".equals(fieldName)){
					result.put("org_jc", pullParser.getText());
				}else if("org_pic_url".equals(fieldName)){
					result.put("org_pic_url", pullParser.getText());
				}else if("key".equals(fieldName)){
					key = pullParser.getText();
				}else if("value".equals(fieldName)){
					value = pullParser.getText();
				}else if("id".equals(fieldName)){
					// This and the following organization setters run whether or not
					// inOrganization is true, so such a tag outside an Organization fills the
					// pending object.
					organization.setId(pullParser.getText());
				}else if("org_code".equals(fieldName)){
					organization.setCode(pullParser.getText());
				}else if("jc".equals(fieldName)){
					organization.setJc(pullParser.getText());
				}else if("pid".equals(fieldName)){
					organization.setPid(pullParser.getText());
				}else if("name".equals(fieldName)){
					organization.setName(pullParser.getText());
				}else if("pname".equals(fieldName)){
					organization.setPname(pullParser.getText());
				}else if("flag".equals(fieldName)){
					organization.setFlag(pullParser.getText());
				}else if("state".equals(fieldName)){
					organization.setState(pullParser.getText());
				}else if("open_scope".equals(fieldName)){
					organization.setOpen_scope(pullParser.getText());
				}else if("pic_url".equals(fieldName)){
					organization.setPic_url(pullParser.getText());
				}else if("org_pt_id".equals(fieldName)){
					result.put("org_pt_id", pullParser.getText());
				}else if("org_pt_name".equals(fieldName)){
					result.put("org_pt_name", pullParser.getText());
				}else if("org_pt_pic_url".equals(fieldName)){
					result.put("org_pt_pic_url", pullParser.getText());
				}else if("user_type".equals(fieldName)){
					result.put("user_type", pullParser.getText());
				}else if("org_site_url".equals(fieldName)){
					result.put("org_site_url", pullParser.getText());
				}
				break;
				}
				event = pullParser.next();
			  }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
				if(baInput != null){
					try {
						baInput.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		// Keys whose elements never appeared are simply absent; after an error, the map holds what
		// was parsed before it.
		return result;
	}
	
	
	/**
	 * Only when code equals "0000" are the children of items read, each into a User with six
	 * fields. A missing root, a missing code or a wrong cast ends in the catch, and the empty
	 * UserResult is returned.
	 */
	public UserResult getUserDetail(String XML) {
		UserResult result = new UserResult();
		User user = new User();
		List<User> list = new ArrayList<User>();
		try {
			UParamParser m1_p = new UParamParser();
			//转化成UParam对象
			UParam UROOT = m1_p.XmlToUParam(XML);
	
			//得到返回码
			String code = UROOT.getString("code");
			//成功，解析数据
			if ("0000".equals(code)) {
			UParam UParam = (UParam) UROOT.getObject("items");
			if (UParam != null) {
			List<UParam> items = UParam.list();
			if (items != null && items.size() > 0) {
			for (UParam Userlist : items) {
			user = new User();
			user.setUser_id(Userlist.getString("user_id"));
			user.setPhoto(Userlist.getString("photo"));
			user.setRealname(Userlist.getString("realname"));
			user.setKouhao(Userlist.getString("kouhao"));
			user.setMail(Userlist.getString("mail"));
			user.setMobile(Userlist.getString("mobile"));
			list.add(user);
			}
			// add receives only the last User built by the loop, while setList receives all of
			// them; with three items, add gets the third and the list holds three.
			result.add(user);
			result.setList(list);
			return result;
			}
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when code is not "0000", when items is absent or empty, or after an exception;
		// the result is then still the freshly constructed one.
		return result;
	}
	
	
	/**
	 * Reads only the code and message elements and ignores everything else.
	 */
	public UserResult getUser(String XML) {
		UserResult result = new UserResult();
		InputStream baInput = null;
		try {
			baInput = new ByteArrayInputStream(XML.getBytes("UTF-8"));
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(baInput, "UTF-8");
			int event = pullParser.getEventType();
			// 解析到文档结束为止
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					// 开始标签
					case XmlPullParser.START_TAG:
						if (pullParser.getName().equals("code")) {
							// Steps onto the element's content, so getText returns the text rather
							// than the tag; the loop's own next() then moves on to the closing
							// tag.
							pullParser.next();
							result.setCode(pullParser.getText());
						} else if (pullParser.getName().equals("message")) {
							pullParser.next();
							result.setMessage(pullParser.getText());
						}
						break;
					// 结束标签
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (baInput != null) {
				try {
					baInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Collects one User per User element and attaches the list when items closes. The loop calls
	 * next() before its first test, so the value from getEventType is overwritten without being
	 * used.
	 */
	public UserResult getUserList(String XML) {
		UserResult result = new UserResult();
		LinkedList<User> userlist = null;
		userlist = new LinkedList<User>();
		User user = new User();
		InputStream baInput = null;
		try {
			baInput = new ByteArrayInputStream(XML.getBytes("UTF-8"));
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(baInput, "UTF-8");
			int event = pullParser.getEventType();
			String fieldName = "";
			// 解析到文档结束为止
			while ((event = pullParser.next()) != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					// 开始标签
					case XmlPullParser.START_TAG:
						fieldName = pullParser.getName();
						break;
					// 结束标签
					case XmlPullParser.END_TAG:
						fieldName = "";
						// The end tag resets fieldName before the name checks. Whitespace after
						// the closing tag therefore cannot reach a setter on the new User.
						if (pullParser.getName().equals("User")) {
							userlist.add(user);
							user = new User();
						} else if ("items".equals(pullParser.getName())) {
							// If no items element closes, for example because parsing failed
							// first, users may have been collected but the result's list is never
							// set.
							result.setList(userlist);
						}
						break;
					//介于start与end之间的文本
					case XmlPullParser.TEXT:
						// These are independent ifs, but fieldName holds one name, so at most one
						// matches; when fieldName is "", none does.
						if (fieldName.equals("user_id")) {
							user.setUser_id(pullParser.getText());
						}
						if (fieldName.equals("photo")) {
							user.setPhoto(pullParser.getText());
						}
						if (fieldName.equals("mobile")) {
							user.setMobile(pullParser.getText());
						}
						if (fieldName.equals("kouhao")) {
							user.setKouhao(pullParser.getText());
						}
						if (fieldName.equals("mail")) {
							user.setMail(pullParser.getText());
						}
						if (fieldName.equals("realname")) {
							user.setRealname(pullParser.getText());
						}
						if (fieldName.equals("code")) {
							result.setCode(pullParser.getText());
						}
						if (fieldName.equals("message")) {
							result.setMessage(pullParser.getText());
						}
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (baInput != null) {
				try {
					baInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Same scheme as getUserList, but with uppercase tag names: DATA delimits each user and
	 * DATA_LIST closes the list. RETURN_CODE and RETURN_MSG carry the status, and NICK_NAME and
	 * SEX are read as well.
	 */
	public UserResult getUserDATAList(String XML) {
		UserResult result = new UserResult();
		LinkedList<User> userlist = null;
		userlist = new LinkedList<User>();
		User user = new User();
		InputStream baInput = null;
		try {
			baInput = new ByteArrayInputStream(XML.getBytes("UTF-8"));
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(baInput, "UTF-8");
			int event = pullParser.getEventType();
			String fieldName = "";
			// 解析到文档结束为止
			while ((event = pullParser.next()) != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					// 开始标签
					case XmlPullParser.START_TAG:
						fieldName = pullParser.getName();
						break;
					// 结束标签
					case XmlPullParser.END_TAG:
						fieldName = "";
						if (pullParser.getName().equals("DATA")) {
							userlist.add(user);
							user = new User();
						} else if ("DATA_LIST".equals(pullParser.getName())) {
							// The list is attached only when DATA_LIST closes, so users from DATA
							// elements outside a closed DATA_LIST are not returned.
							result.setList(userlist);
						}
						break;
					// 介于start与end之间的文本
					case XmlPullParser.TEXT:
						if (fieldName.equals("USER_ID")) {
							user.setUser_id(pullParser.getText());
						}
						if (fieldName.equals("PHOTO")) {
							user.setPhoto(pullParser.getText());
						}
						if (fieldName.equals("REAL_NAME")) {
							user.setRealname(pullParser.getText());
						}
						if (fieldName.equals("MOBILE")) {
							user.setMobile(pullParser.getText());
						}
						if (fieldName.equals("NICK_NAME")) {
							user.setNick(pullParser.getText());
						}
						if (fieldName.equals("SEX")) {
							user.setSex(pullParser.getText());
						}
						if (fieldName.equals("RETURN_CODE")) {
							result.setCode(pullParser.getText());
						}
						if (fieldName.equals("RETURN_MSG")) {
							result.setMessage(pullParser.getText());
						}
						break;
										}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (baInput != null) {
				try {
					baInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
