/*
 * Parses a dynamic-list XML string into a map holding the response code, the message and, under
 * allDynamic, a list of DynamicVO records. A single pull-parser pass remembers the most recent
 * start tag name and routes each non-blank text node either into the map or into the record being
 * filled. A record is closed at each Message end tag. The list is put into the map only when an
 * items end tag is seen, so callers must allow for a missing allDynamic key.
 */
package com.bratevex.xmds.android.service.dynamic;

import android.util.Xml;

import com.bratevex.xmds.android.vo.dynamic.DynamicVO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 动态列表解析
 */
public class DynamicService {
	/**
	 * 传入一个动态XML进行解析
	 * @param xml 动态XML字符串
	 * @return 解析结果，包含code、message和allDynamic
	 */
	public HashMap<String, Object> getAllDynamic(String xml)
	{
		// This map is returned even when parsing fails: a null xml or malformed input throws
		// inside the try and is caught below, and the caller gets whatever keys were stored before
		// the failure, possibly none.
		HashMap<String, Object> params = new HashMap<String, Object>();
		//获取所有动态信息
		List<DynamicVO> dynamicList = new LinkedList<DynamicVO>();
		//动态相关内容
		DynamicVO dynamicVO = new DynamicVO();
		InputStream is = null;
		XmlPullParser parser = null;
		try{
			
			is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			parser = Xml.newPullParser(); 
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();  
			//当前标签名称
			String textContent="";
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
					case XmlPullParser.START_TAG:
						//获取当前的标签名称
						textContent = parser.getName();
						break;
					case XmlPullParser.TEXT:
						// Whitespace-only text is skipped. The tag name is not cleared at end
						// tags, so this check is what stops indentation after a closing tag from
						// overwriting that field. Code, message and the eight fields from addtime
						// to photo are trimmed; the fields from author_message_id on keep their
						// raw text.
						if(parser.getText().trim() != null && !"".equals(parser.getText().trim())){
							if(textContent.equals("code")){
								params.put("code", parser.getText().trim());
							}else if("message".equals(textContent)){
								params.put("message", parser.getText().trim());
							}
							if("addtime".equals(textContent)){
								dynamicVO.setAddtime(parser.getText().trim());
							}
							if("content".equals(textContent)){
								dynamicVO.setContent(parser.getText().trim());
							}
							if("id".equals(textContent)){
								dynamicVO.setId(parser.getText().trim());
							}
							if("org_id".equals(textContent)){
								dynamicVO.setOrg_id(parser.getText().trim());
							}
							if("pic_url".equals(textContent)){
								dynamicVO.setPic_url(parser.getText().trim());
							}
							if("user_id".equals(textContent)){
								dynamicVO.setUser_id(parser.getText().trim());
							}
							if("realname".equals(textContent)){
								dynamicVO.setRealName(parser.getText().trim());
							}
							if("photo".equals(textContent)){
								dynamicVO.setPhoto(parser.getText().trim());
							}
							if("author_message_id".equals(textContent)){
								dynamicVO.setAuthor_message_id(parser.getText());
							}
							if("transmit_msg_id".equals(textContent)){
								dynamicVO.setTransmit_msg_id(parser.getText());
							}
							if("praise_num".equals(textContent)){
								dynamicVO.setPraise_num(parser.getText());
							}
							if("tran_num".equals(textContent)){
								dynamicVO.setTran_num(parser.getText());
							}
							if("comment_num".equals(textContent)){
								dynamicVO.setComment_num(parser.getText());
							}
							if("transmit_msg_realname".equals(textContent)){
								// Only a non-blank transmit_msg_realname marks a record as
								// forwarded; any other record keeps the flag a fresh DynamicVO
								// starts with.
								dynamicVO.setIS_TRANS_MSG(true);
								dynamicVO.setTRANS_USER(parser.getText());
							}
							if("transmit_msg_content".equals(textContent)){
								dynamicVO.setTRANS_CONTENT(parser.getText());
							}
							if("transmit_msg_pic_url".equals(textContent)){
								dynamicVO.setTRANS_PIC_URL(parser.getText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						//将信息添加到集合中
						if("Message".equals(parser.getName())){
							// The record is added and then replaced, so each list entry is a
							// separate instance, and fields missing from one Message are not
							// carried over from the previous one.
							dynamicList.add(dynamicVO);
							//清空内容
							dynamicVO = new DynamicVO();
						}
						if("items".equals(parser.getName())){
							//将动态集合保存到哈希表中
							params.put("allDynamic", dynamicList);
						}
						break;
					default:
						break;
				}
					eventType = parser.next();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
				}
			}
		}
		return params;
		
	}
}
