/*
 * Extracts a contact's code, realname and photo from the server's XML reply into a string map,
 * storing realname under the key name, which is the key CommonLoadUser reads. Each text event is
 * filed under the element whose start tag was seen last. Parse or I/O errors are printed and
 * return the entries read so far.
 */
package com.bratevex.xmds.android.service.user;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 名称：服务器端返回信息解析工具
 * 描述：对服务器端返回的xml表示的消息进行解析，提取出联系人的信息
 */
public class SearchUserAnalysis {
	/**
	 * 名称：对服务器端返回的xml表示的消息进行解析，提取出联系人的信息
	 * @param xml 服务器端返回的xml表示的消息
	 * @return HashMap<String,String> 联系人的信息
	 */
	public HashMap<String,String> getUserInfo(String xml) {
		InputStream is = null;
		HashMap<String,String> user = new HashMap<String,String>();
		// A null xml throws NullPointerException from getBytes, which none of the catches below
		// handle.
		try {
			//将XML数据转换为输入流
			is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			//创建XmlPull解析器
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			//获得事件类型
			int event = parser.getEventType();
			// Cleared at the element's end tag.
			String nodeName = "";
			//解析XML
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					//解析开始元素
					nodeName = parser.getName();
					break;
				case XmlPullParser.END_TAG:
					// Clearing here means text between elements, such as whitespace after a
					// closing tag, matches no key and is dropped.
					nodeName = "";
					break;
				case XmlPullParser.TEXT:
					//解析相应的文本
					if("code".equals(nodeName)){
						// Values are stored untrimmed, and a later element with the same name
						// overwrites the earlier value.
						user.put("code",parser.getText());
					}else{
						if("realname".equals(nodeName)){
							user.put("name",parser.getText());
						}else{
							if("photo".equals(nodeName)){
								user.put("photo",parser.getText());
							}
						}
					}
					break;
				}
				//进入下一个元素
				event = parser.next();
			}
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(is!=null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return user;
	}
}
