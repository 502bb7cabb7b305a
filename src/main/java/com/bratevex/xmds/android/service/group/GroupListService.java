/*
 * Parses a group-list XML string into a map holding code, message, pageNo and totalPage as strings
 * and, under allGroups, a list of Group objects filled from id, name, type and photo text. A
 * single pull-parser pass tracks the current start tag and copies text into the map or into the
 * group being built. Each Group end tag adds a group to the list, and the list goes into the map
 * only when items closes. On any exception the partly filled map is returned.
 */
package com.bratevex.xmds.android.service.group;

import android.util.Xml;

import com.bratevex.xmds.android.vo.group.Group;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 我的群列表解析
 *
 */
public class GroupListService {
	/**
	 * 传入需要解析的xml字符串，然后返回解析后具体内容
	 * @param xmlString 群列表XML字符串
	 * @return 解析结果，包含code、message、pageNo、totalPage和allGroups
	 */
	public HashMap<String, Object> myGroupList(String xmlString)
	{
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		List<Group> groupList = new LinkedList<Group>();
		Group group = new Group();
		InputStream is = null;
		XmlPullParser parser = null;
		try{
			
			is = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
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
						// Text is stored untrimmed and without a blank check, so a value padded
						// with spaces or broken over lines reaches the map and the Group exactly
						// as written.
						if(textContent.equals("code")){
							dataMap.put("code", parser.getText());
						}
						if(textContent.equals("message")){
							dataMap.put("message", parser.getText());
						}
						if(textContent.equals("pageNo")){
							dataMap.put("pageNo", parser.getText());
						}
						if(textContent.equals("totalPage")){
							dataMap.put("totalPage", parser.getText());
						}
						if(textContent.equals("id")){
							group.setId(parser.getText());
						}
						if(textContent.equals("name")){
							group.setName(parser.getText());
						}
						if(textContent.equals("type")){
							group.setType(parser.getText());
						}
						if(textContent.equals("photo")){
							group.setPhoto(parser.getText());
						}
						break;
					case XmlPullParser.END_TAG:
						// Clearing the tag name here stops whitespace between a closing tag and
						// the next opening tag, such as the newline after </name>, from
						// overwriting the field just read.
						textContent = "";
						//将信息添加到集合中,组名
						if(parser.getName().equals("Group")){
							groupList.add(group);
							group = new Group();
						}
						if("items".equals(parser.getName())){
							dataMap.put("allGroups", groupList);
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
		return dataMap;
	}
}
