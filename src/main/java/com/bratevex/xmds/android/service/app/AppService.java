/*
 * Turns XML response strings into maps of parsed values: one method reads application entries and
 * one reads link entries. Both walk the document with an Android pull parser and remember the name
 * of the most recent start tag. Each non-empty text event is copied into the field that tag names
 * on the object being filled. A closing entry tag appends that object to a list and starts a fresh
 * one, and the closing items tag puts the list into the map. Parse errors are printed, and the map
 * built so far is returned.
 */
package com.bratevex.xmds.android.service.app;

import android.util.Xml;

import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.app.AppVO;
import com.bratevex.xmds.android.vo.link.LinkVO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;

public class AppService {
	
	
	/**
	 * Returns a map that may hold the String keys code and message and, once an items element has
	 * closed, a LinkedList of AppVO under apps. A key is absent when its element never appears, so
	 * callers must expect missing entries. A null xmlStr fails in getBytes, is caught, and yields
	 * an empty map.
	 */
	public HashMap<String, Object> getApps(String xmlStr){
		HashMap<String, Object> datas = new HashMap<String, Object>();
		LinkedList<AppVO> apps  = new LinkedList<AppVO>();
		// One AppVO collects all text until the closing Application tag replaces it, so the fields
		// of one entry do not carry into the next.
		AppVO app = new AppVO();
		InputStream in = null;
		try {
			//把返回的XML信息转换为Stream
			in = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
			//创建pull解析器
			XmlPullParser xmlParser = Xml.newPullParser();
			//把要解析XML放进去
			xmlParser.setInput(in,"UTF-8");
			//获取第一个event
			int event = xmlParser.getEventType();
			//循环解析XML文档
			String preTag = "";
			while(event !=XmlPullParser.END_DOCUMENT){
				// next() is called before the switch, so the first event examined is the one that
				// follows the document start.
				event = xmlParser.next();
				//判断当前事件类型
				switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					// preTag is cleared on END_TAG, so text after a closing tag matches no element.
					case XmlPullParser.START_TAG:
						//记录当前标签名
						preTag = xmlParser.getName(); 
						break;
					case XmlPullParser.TEXT:					
						// Empty text is skipped; continue jumps to the while condition, which here
						// has the same effect as leaving the switch.
						if(xmlParser.getText()==null || "".equals(xmlParser.getText())) continue;
						if(preTag.equals("code")){
							datas.put("code", xmlParser.getText());
						}
						if(preTag.equals("message")){
							datas.put("message", xmlParser.getText());
						}
						// Tag names are tested independently, not as an else chain, and nothing
						// checks nesting, so a tag named id anywhere in the document sets the
						// current AppVO.
						if("id".equals(preTag)){								
							app.setId(xmlParser.getText());	
						} 
						if("name".equals(preTag)){								
							app.setApp_name(xmlParser.getText());	
						}
						if("remark".equals(preTag)){								
							app.setApp_remark(xmlParser.getText());	
						}
						if("photo".equals(preTag)){								
							app.setPhoto(xmlParser.getText());	
						}
						if("group_url".equals(preTag)){								
							app.setGroup_url(xmlParser.getText());	
						}
						if("personal_url".equals(preTag)){								
							app.setPersional_url(xmlParser.getText());	
						} 
						if("forward_url".equals(preTag)){								
							app.setForward_url(xmlParser.getText());	
						}  
						if("type".equals(preTag)){								
							app.setType(xmlParser.getText());	
						}  
						if("type_id".equals(preTag)){								
							app.setType_id(xmlParser.getText());	
						}  
						break;
					case XmlPullParser.END_TAG:
						preTag = "";
						 // For example, with <items><Application><id>7</id></Application></items>,
						 // id sets 7 on the current object, this branch appends it, and closing
						 // items stores a one-element list.
						 if (xmlParser.getName().equals("Application")){
							 apps.add(app);
							 app = new AppVO();
						 } 
						 // The apps list is stored only when items closes, so entries parsed
						 // before an exception or without an items element are not returned.
						 if("items".equals(xmlParser.getName())){
							 datas.put("apps", apps); 
						 }						
					default:
						break;
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		return datas;
	}
	
	
	public HashMap<String, Object> getLinks(String xmlStr){
		HashMap<String, Object> datas = new HashMap<String, Object>();
		LinkedList<LinkVO> links  = new LinkedList<LinkVO>(); 
		// Every LinkVO starts with the org id of the LoginUserInfo instance, both the first object
		// and each replacement.
		LoginUserInfo login = LoginUserInfo.getIntance();
		LinkVO link =new LinkVO();
		link.setOrg_id(login.getOrg_id());
		InputStream in = null;
		try {
			//把返回的XML信息转换为Stream
			in = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
			//创建pull解析器
			XmlPullParser xmlParser = Xml.newPullParser();
			//把要解析XML放进去
			xmlParser.setInput(in,"UTF-8");
			//获取第一个event
			int event = xmlParser.getEventType();
			//循环解析XML文档
			String preTag = "";
			while(event !=XmlPullParser.END_DOCUMENT){
				event = xmlParser.next();
				//判断当前事件类型
				switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						//记录当前标签名
						preTag = xmlParser.getName(); 
						break;
					case XmlPullParser.TEXT:					
						if(xmlParser.getText()==null || "".equals(xmlParser.getText())) continue;
						if(preTag.equals("code")){
							datas.put("code", xmlParser.getText());
						}
						if(preTag.equals("message")){
							datas.put("message", xmlParser.getText());
						}
						if("id".equals(preTag)){								
							// The id element fills link_id on the link.
							link.setLink_id(xmlParser.getText());
						} 
						if("name".equals(preTag)){								
							link.setName(xmlParser.getText());	
						}
						if("intro".equals(preTag)){								
							link.setIntro(xmlParser.getText());	
						}
						if("photo".equals(preTag)){								
							link.setPhoto(xmlParser.getText());	
						}
						if("add_time".equals(preTag)){								
							link.setAdd_time(xmlParser.getText());	
						}
						if("add_user_id".equals(preTag)){								
							link.setAdd_user_id(xmlParser.getText());	
						}
						if("manager_user_id".equals(preTag)){								
							link.setManaager_user_id(xmlParser.getText());	
						}
						if("link_count".equals(preTag)){								
							link.setLink_count(xmlParser.getText());	
						}
						if("type".equals(preTag)){								
							link.setType(xmlParser.getText());	
						}
						if("scope".equals(preTag)){								
							link.setScope(xmlParser.getText());	
						}
						break;
					case XmlPullParser.END_TAG:
						preTag = "";
						 if (xmlParser.getName().equals("Link")){
							 links.add(link);
							 // A new LinkVO carries none of the previous values, so the org id has
							 // to be set again.
							 link = new LinkVO();
							 link.setOrg_id(login.getOrg_id());
						 }
						 if("items".equals(xmlParser.getName())){
							 // As with apps, the list appears in the map only after the items
							 // element closes.
							 datas.put("links", links); 
						 }
					default:
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		return datas;
	}
	
}
