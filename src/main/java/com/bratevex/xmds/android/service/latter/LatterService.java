package com.bratevex.xmds.android.service.latter;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 私信接口返回报文解析
 */
public class LatterService {
	private Context context;

	public LatterService(Context context) {
		this.context = context;
	}

	/**
	 * 发送私信的返回：code、message、id（私信id）、session_id（话题id）。元素缺失时对应的键不存在。
	 */
	public Map<String, String> parseSaveXml(String xmlString) {
		Map<String, String> map = new HashMap<String, String>();
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			String tagName = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						tagName = parser.getName();
						break;
					case XmlPullParser.TEXT:
						if (tagName != null && !parser.isWhitespace()) {
							if ("code".equals(tagName) || "message".equals(tagName)
									|| "id".equals(tagName) || "session_id".equals(tagName)) {
								map.put(tagName, parser.getText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						tagName = null;
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}
}
