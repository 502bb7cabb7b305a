/*
 * Parses a server XML reply with an Android pull parser into a map that holds "code", "message"
 * and, under "allUser", a list of GroupSetUserVO filled from realname and photo elements. Each
 * text event is routed by the name of the last start tag.
 */
package com.bratevex.xmds.android.service.gsu;

import android.util.Xml;

import com.bratevex.xmds.android.vo.gsu.GroupSetUserVO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 小组成员外部接口
 */
public class GroupSetUserService {
	
	/**
	 * 解析服务器返回的小组成员XML，返回code、message及成员列表
	 */
	public HashMap<String, Object> getAllUser(String gsuXML){

        // Holds "code", "message" and "allUser". A key is stored only when its element is reached.
        HashMap<String, Object> totalMap = new HashMap<String, Object>();

		InputStream inputStream = null;

		LinkedList<GroupSetUserVO> users = new LinkedList<GroupSetUserVO>();
		// The first User fills this object. After each closing User a fresh object takes the
		// slot, and a text event directly under User also replaces it with a new one.
		GroupSetUserVO user = new GroupSetUserVO();

		try {
			// 将字符串转为输入流
			inputStream = new ByteArrayInputStream(gsuXML.getBytes("UTF-8"));
			
			// 实例化一个XmlPullParser解析器
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8"); // 设置输入流 并指明编码方式

            // Holds the last start tag seen and is cleared on end tags.
            String tagName = "";
			int eventType = parser.getEventType();
			while (true) {
                // Calling next() before the first check skips the START_DOCUMENT event that
                // getEventType returned. The loop ends only at END_DOCUMENT or when an exception
                // leaves it.
                eventType = parser.next();
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				} else {
					switch (eventType) {
                    case XmlPullParser.START_TAG:// 开始元素事件
                        tagName = parser.getName();
                        break;

					case XmlPullParser.START_DOCUMENT:// 文档开始
						break;
					
					case XmlPullParser.END_TAG:// 结束元素事件
						// Clearing the tag means whitespace text after a closing element is not
						// stored under that element's name.
						tagName = "";
						if ("items".equals(parser.getName())) {
                            // Stores the list object itself, so the map holds every User added
                            // before the items element closes.
                            totalMap.put("allUser", users);
						} else if ("User".equals(parser.getName())) {
							// For example, two User elements yield a list of two in document
							// order.
							users.add(user);
							user = new GroupSetUserVO();
						}
						break;
					case XmlPullParser.TEXT: // 文本事件
						if ("code".equals(tagName)) {
                            totalMap.put("code", parser.getText());
						} else if ("message".equals(tagName)) {
                            totalMap.put("message", parser.getText());
						} else if ("User".equals(tagName)) {
							user = new GroupSetUserVO();
						} 

						if ("realname".equals(tagName)) {
							user.setRealName(parser.getText());
						} else if ("photo".equals(tagName)) {
							user.setPhoto(parser.getText());
						}

						break;

					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// On a parse or I/O error the stack trace is printed and the partly filled map comes back,
		// so any key may be absent.
		return totalMap;
	}
		
}
