/*
 * Parses a comment-list XML string into a map with the response code, the message and, under
 * allZFPL, a list of ZFPLVO entries filled from realname, content and photo text. One pull-parser
 * pass remembers the latest start tag and fills the current entry from non-blank text. It starts a
 * new entry at each Comment end tag, and stores the list only when an items end tag appears.
 */
package com.bratevex.xmds.android.service.dynamic;

import android.util.Xml;

import com.bratevex.xmds.android.vo.dynamic.ZFPLVO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 评论列表解析
 */
public class ZFPLService {
	/**
	 * 传入xml返回解析后的结果
	 * @param xml 评论XML字符串
	 * @return 解析结果，包含code、message和allZFPL
	 */
	public HashMap<String, Object> getRes(String xml)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		//获取所有评论信息
		List<ZFPLVO> dynamicList = new LinkedList<ZFPLVO>();
		//评论相关内容
		ZFPLVO dynamicVO = new ZFPLVO();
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
						// Blank text is skipped, so whitespace after a closing tag, which still
						// carries the previous tag name, leaves fields intact. The three entry
						// fields keep untrimmed text, while code and message are trimmed.
						if(parser.getText().trim() != null && !"".equals(parser.getText().trim())){
							if(textContent.equals("code")){
								params.put("code", parser.getText().trim());
							}else if("message".equals(textContent)){
								params.put("message", parser.getText().trim());
							}
							if("realname".equals(textContent)){
								dynamicVO.setUsername(parser.getText());
							}
							if("content".equals(textContent)){
								dynamicVO.setContent(parser.getText());
							}
							if("photo".equals(textContent)){
								dynamicVO.setFaceUrl(parser.getText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						//将信息添加到集合中
						if("Comment".equals(parser.getName())){
							dynamicList.add(dynamicVO);
							//清空内容
							dynamicVO = new ZFPLVO();
						}
						if("items".equals(parser.getName())){
							//将评论集合保存到哈希表中
							params.put("allZFPL", dynamicList);
						}
						break;
					default:
						break;
				}
					eventType = parser.next();
			}
		}catch(Exception e){
			// Any failure, including a null xml, stops parsing here, and the returned map holds
			// only the keys stored up to that point.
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
