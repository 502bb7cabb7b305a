/*
 * Parses a paged XML reply of IM messages into a map. The values of code, message, totalPage,
 * totalCount, pageSize and pageNo go in as strings under those keys. Each IMMessage element
 * becomes an IMMessageVo whose fields come from its child elements. The collected list goes under
 * "allIMMsg" when the items element closes. Parsing or I/O errors are printed, and the map is
 * returned with whatever was filled before the failure.
 */
package com.bratevex.xmds.android.service.immessage;

import android.util.Xml;

import com.bratevex.xmds.android.vo.immessage.IMMessageVo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IMUnMessageAnalysis {

	public HashMap<String, Object> getAllUnMsg(String xml) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		InputStream ins = null;
		LinkedList<IMMessageVo> list = new LinkedList<IMMessageVo>();
		IMMessageVo vo = null;

		try {
			// The bytes are encoded as UTF-8 and the parser is told the same encoding, so the two
			// match.
			ins = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(ins, "UTF-8");
			// 得到产生的事件
			int eventCode = parser.getEventType();
			String tag = "";
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// 表示解析开始节点（结束是END_TAG）
					// 获取当前开始节点的名字
					tag = parser.getName();
					// Each value branch calls parser.next() to step onto the element's text and
					// reads it with getText(); the loop's own next() then lands on the closing
					// tag. For an empty element, next() reaches END_TAG directly, getText() yields
					// null, and the loop skips that end tag.
					if ("code".equals(tag)) {
						parser.next();
						map.put("code", parser.getText());
					} else if ("message".equals(tag)) {
						parser.next();
						map.put("message", parser.getText());
					} else if ("totalPage".equals(parser.getName())) {
						parser.next();
						map.put("totalPage", parser.getText());
					} else if ("totalCount".equals(parser.getName())) {
						parser.next();
						map.put("totalCount", parser.getText());
					} else if ("pageSize".equals(parser.getName())) {
						parser.next();
						map.put("pageSize", parser.getText());
					} else if ("pageNo".equals(parser.getName())) {
						parser.next();
						map.put("pageNo", parser.getText());
					} else if ("items".equals(parser.getName())) {
					} else if ("IMMessage".equals(parser.getName())) {
						// Every IMMessage start opens a fresh object, and the field tags below
						// write into it until its end tag.
						vo = new IMMessageVo();
					} else if ("id".equals(parser.getName())) {
						// The field branches rely on an open IMMessage, because vo is null before
						// the first one and after each one closes.
						parser.next();
						vo.setId(parser.getText());
					} else if ("content".equals(parser.getName())) {
						parser.next();
						vo.setContent(parser.getText());
					} else if ("url".equals(parser.getName())) {
						parser.next();
						vo.setUrl(parser.getText());
					} else if ("add_time".equals(parser.getName())) {
						parser.next();
						vo.setAdd_time(parser.getText());
					} else if ("send_user_id".equals(parser.getName())) {
						parser.next();
						vo.setSend_user_id(parser.getText());
					} else if ("receive_type".equals(parser.getName())) {
						parser.next();
						vo.setReceive_type(parser.getText());
					} else if ("receive_code".equals(parser.getName())) {
						parser.next();
						vo.setReceive_code(parser.getText());
					} else if ("org_id".equals(parser.getName())) {
						parser.next();
						vo.setOrg_id(parser.getText());
					} else if ("realname".equals(parser.getName())) {
						parser.next();
						vo.setRealname(parser.getText());
					} else if ("pic".equals(parser.getName())) {
						parser.next();
						vo.setPic(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					if ("IMMessage".equals(parser.getName())) {
						// The object is added when its own end tag arrives and is then reset, so
						// fields outside a message have no target.
						list.add(vo);
						vo = null;
					} else if ("items".equals(parser.getName())) {
						// The list is stored only when items closes, so a reply that ends or fails
						// earlier has no "allIMMsg" key.
						map.put("allIMMsg", list);
					}
					break;
				}
				eventCode = parser.next();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
}
