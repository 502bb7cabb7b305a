/*
 * Parses a calendar XML response into a CalendarResult holding the code, the message and a list of
 * Calendar entries. It acts on start tags: for each leaf tag it advances one event and reads that
 * event's text. The loop itself advances at the bottom, so the first event handled is the document
 * start, which creates the list. A Calendar start tag opens a new object, and its end tag appends
 * that object to the list.
 */
package com.bratevex.xmds.android.service.calendar;

import android.util.Xml;

import com.bratevex.xmds.android.service.result.calendar.CalendarResult;
import com.bratevex.xmds.android.vo.calendar.Calendar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;

public class CalendarService {
	
	/**
	 * Any exception is printed and skips setList, so the result then carries at most the code and
	 * message read so far. Causes include a null resultXML and a field tag outside a Calendar
	 * element, where vo is still null.
	 */
	public CalendarResult calendarList(String resultXML){
		
		CalendarResult result = new CalendarResult();
		LinkedList<Calendar> list = null;
		Calendar vo = null;
		 
		InputStream inputSteam = null;
		try {
			//把返回的XML信息转换为Stream
			inputSteam = new ByteArrayInputStream(resultXML.getBytes("UTF-8"));
			//创建pull解析器
			XmlPullParser xmlParser = Xml.newPullParser();
			//把要解析XML放进去
			xmlParser.setInput(inputSteam,"UTF-8");
			//获取第一个event
			int event = xmlParser.getEventType();
			//循环解析XML文档
			while(event !=XmlPullParser.END_DOCUMENT){
				//判断当前事件类型
				switch (event) {
					case XmlPullParser.START_DOCUMENT:
						//开始文档
						list = new LinkedList<Calendar>();
						break;
					case XmlPullParser.START_TAG:
						//判断开始标签元素是否是code
						if(xmlParser.getName().equals("code")){
							// This moves to the element's content. For an empty element such as
							// <code></code>, the next event is the end tag, whose getText is null,
							// so the field is set to null.
							xmlParser.next();
							result.setCode(xmlParser.getText());
						//判断开始标签元素是否是message
						}else if(xmlParser.getName().equals("message")){
							xmlParser.next();
							result.setMessage(xmlParser.getText());
						//判断开始标签是否是Calendar
						}else if(xmlParser.getName().equals("Calendar")){
							// A fresh object per Calendar start keeps each entry's fields
							// separate; fields with no tag in an entry stay at the Calendar
							// defaults.
							vo = new Calendar();
						//判断开始标签元素是否是id
						}else if(xmlParser.getName().equals("id")){
							xmlParser.next();
							vo.setId(xmlParser.getText());
						//判断开始标签元素是否是addtime
						}else if(xmlParser.getName().equals("addtime")){
							xmlParser.next();
							vo.setAddtime(xmlParser.getText());
						//判断开始标签元素是否是apply_id
						}else if(xmlParser.getName().equals("apply_id")){
							xmlParser.next();
							vo.setApply_id(xmlParser.getText());
						//判断开始标签元素是否是apply_detail_id
						}else if(xmlParser.getName().equals("apply_detail_id")){
							xmlParser.next();
							vo.setApply_detail_id(xmlParser.getText());
						//判断开始标签元素是否是apply_operate
						}else if(xmlParser.getName().equals("apply_operate")){
							xmlParser.next();
							vo.setApply_operate(xmlParser.getText());
						//判断开始标签元素是否是happen_time
						}else if(xmlParser.getName().equals("happen_time")){
							xmlParser.next();
							vo.setHappen_time(xmlParser.getText());
						//判断开始标签元素是否是user_id
						}else if(xmlParser.getName().equals("user_id")){
							xmlParser.next();
							vo.setUser_id(xmlParser.getText());
						//判断开始标签元素是否是state
						}else if(xmlParser.getName().equals("state")){
							xmlParser.next();
							vo.setState(xmlParser.getText());
						//判断开始标签元素是否是group_id
						}else if(xmlParser.getName().equals("group_id")){
							xmlParser.next();
							vo.setGroup_id(xmlParser.getText());
						//判断开始标签元素是否是org_id
						}else if(xmlParser.getName().equals("org_id")){
							xmlParser.next();
							vo.setOrg_id(xmlParser.getText());
						//判断开始标签元素是否是apply_name
						}else if(xmlParser.getName().equals("apply_name")){
							xmlParser.next();
							vo.setApply_name(xmlParser.getText());
						//判断开始标签元素是否是group_url
						}else if(xmlParser.getName().equals("group_url")){
							xmlParser.next();
							vo.setGroup_url(xmlParser.getText());
						//判断开始标签元素是否是personal_url
						}else if(xmlParser.getName().equals("personal_url")){
							xmlParser.next();
							vo.setPersonal_url(xmlParser.getText());
						//判断开始标签元素是否是forward_url
						}else if(xmlParser.getName().equals("forward_url")){
							xmlParser.next();
							vo.setForward_url(xmlParser.getText());
						}
						break;
					// Leaf end tags reach this case and are ignored; only closing a Calendar
					// changes the list.
					case XmlPullParser.END_TAG:
						//判断结束标签元素是否是Calendar
						if(xmlParser.getName().equals("Calendar")){
							//让vo对象入list
							list.add(vo);
							//清空vo对象,方便加载下一个Calendar
							vo = null;
						}
						break;
				}
				//让解析器指向下一个标签元素
				event = xmlParser.next();
			}
			// The list is set only after the whole document parses; an empty document still gives
			// an empty list, created at the document start.
			result.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(inputSteam != null){
				try {
					inputSteam.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	
}
