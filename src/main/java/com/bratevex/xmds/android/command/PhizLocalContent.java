/*
 * Returns the text of a content string after passing it through Android's XML pull parser inside a
 * ROOT/content wrapper. getContent builds the wrapper and doSothing walks the parse events.
 */
package com.bratevex.xmds.android.command;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 本地处理实体对象,包含表情解析器
 */
public class PhizLocalContent {
	
	/**
	 * 调用解析XML的业务方法其将content返回出去
	 * @param content
	 * @return
	 */
	public String getContent(String content){
		// The content is inserted unescaped, so a bare '<' or '&' in it makes the document
		// malformed and parsing fails.
		String phizInput="<?xml version=\"1.0\" encoding=\"UTF-8\"?><ROOT><content>"+content+"</content></ROOT>";
		String output = doSothing(phizInput);
		return output;
	}
	
	/**采用pullXML解析器解析xml
	 * @param phizInput 
	 */
	public String doSothing(String phizInput) {
		// Stays empty when parsing fails before any content text is read, or when the element has
		// no text.
		String res="";
		InputStream is =null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			is = new ByteArrayInputStream(phizInput.getBytes("UTF-8"));
			parser.setInput(is, "UTF-8");
			//获得解析到的事件类别，这里有开始文档，结束文档，开始标签，结束标签，文本等等
			int eventType = parser.getEventType(); 
			String currentTag ="";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// currentTag is not cleared on END_TAG, so it always names the most recently
					// opened element.
					currentTag = parser.getName();// 获得解析器当前元素的名称
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT://获取文本
					if ("content".equals(currentTag)) {
						// If content holds nested tags, currentTag switches to them and never
						// returns, so only text before the first nested tag is kept.
						res=parser.getText();
					}
					break;
				}
				eventType = parser.next();// 获得下一个解析事件
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			//关闭输入流
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}

}
