/*
 * Parses XML replies from the private-message endpoints with a pull parser over the string's UTF-8
 * bytes. One method copies a few named values into a map; the other builds a Latter for each
 * Latter element, in order. Both print and swallow any failure and return what was gathered up to
 * that point, never null.
 */
package com.bratevex.xmds.android.service.latter;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import com.bratevex.xmds.android.vo.latter.Latter;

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
			// The last element whose start was seen; it is cleared at every end tag so text after
			// a child closes isn't credited to the parent.
			String tagName = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						tagName = parser.getName();
						break;
					case XmlPullParser.TEXT:
						if (tagName != null && !parser.isWhitespace()) {
							// Matched by bare name at any depth, so a nested id also lands here; a
							// later element with the same name overwrites the earlier value.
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

	/**
	 * 未读私信的返回：items 下每个 Latter 元素一封私信，子元素名同 wq_latter 的列名。
	 */
	public LinkedList<Latter> parseUnReadXml(String xmlString) {
		LinkedList<Latter> list = new LinkedList<Latter>();
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			String tagName = null;
			Latter latter = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						tagName = parser.getName();
						// A new Latter starts at each Latter start tag; fields are filled only
						// while one is open, so same-named elements elsewhere are ignored.
						if ("Latter".equals(tagName)) {
							latter = new Latter();
						}
						break;
					case XmlPullParser.TEXT:
						// Whitespace-only text is skipped, so a field holding only spaces stays
						// null; unknown child names are ignored.
						if (latter != null && tagName != null && !parser.isWhitespace()) {
							String text = parser.getText();
							if ("id".equals(tagName)) {
								latter.setId(text);
							} else if ("content".equals(tagName)) {
								latter.setContent(text);
							} else if ("send_id".equals(tagName)) {
								latter.setSend_id(text);
							} else if ("receive_id".equals(tagName)) {
								latter.setReceive_id(text);
							} else if ("send_nick".equals(tagName)) {
								latter.setSend_nick(text);
							} else if ("send_photo".equals(tagName)) {
								latter.setSend_photo(text);
							} else if ("send_time".equals(tagName)) {
								latter.setSend_time(text);
							} else if ("session_id".equals(tagName)) {
								latter.setSession_id(text);
							} else if ("sned_realname".equals(tagName)) {
								latter.setSned_realname(text);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						// A closed Latter is added even when none of its fields were set.
						if ("Latter".equals(parser.getName())) {
							list.add(latter);
							latter = null;
						}
						tagName = null;
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// Latters finished before a failure are kept; one still open when parsing stopped is
			// dropped.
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
		return list;
	}
}
