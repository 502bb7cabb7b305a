/*
 * Turns an XML string into maps with an Android pull parser, reading one event at a time and
 * tracking the name of the latest tag. parseItemsXML puts code and message texts at the top level
 * and gathers per-item records into a list, while parseVOXML flattens every tag's text into one
 * map keyed by tag name. The two methods are independent and keep no state between calls. Parse
 * and I/O errors are printed, and whatever was gathered so far is returned.
 */
package com.bratevex.xmds.android.service.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PullParseUtil {
   /**
   * 描述:解析子订单
   * @param returnString
   * @return 返回的map中,key为list的值是List<map>类型
   */
	public Map<String, Object> parseItemsXML(String returnString,String itemName) {
		  // dataMap is the result, and temp is the record for the current item. The list key is
		  // present only if an element named items was reached.
		  List<Map<String, String>> list = new LinkedList<Map<String, String>> ();
		  Map<String, Object> dataMap = new HashMap<String, Object>();
		  Map<String, String> temp = new HashMap<String, String>();
		    InputStream inputStream = null;
		    try {
		      // A null returnString throws a NullPointerException here, which none of the catch
		      // clauses below handle.
		      inputStream = new ByteArrayInputStream(returnString.getBytes("UTF-8"));
		      XmlPullParser parse = Xml.newPullParser();
		      // 设置输入流及编码
		      parse.setInput(inputStream, "UTF-8");
		      int eventType = parse.getEventType();
		      // Holds the last start or end tag seen, so TEXT and END_TAG events are judged by
		      // the most recent tag.
		      String name = "";
		      while (true) {
		        // 获取当前事件类型
		 
		        eventType = parse.next();
		        if (eventType == XmlPullParser.END_DOCUMENT) {
		          break;
		        }
		        switch (eventType) {
		          case XmlPullParser.START_TAG:
		            // 获取当前标签名
		        	name=parse.getName();
		            // continue skips the item and items checks below, so only END_TAG events and
		            // non-whitespace TEXT events reach them.
		            continue;
		          case XmlPullParser.END_TAG:
		        	name=parse.getName();
		            break;
		          case XmlPullParser.TEXT:
		            // 获取节点内文本(起始标签与结束标签之间)
		        		  if (parse.isWhitespace()) {
		        			  continue;
		        		  }
		        		  // code and message text goes to the top level of dataMap, never into the
		        		  // current record, however deeply those tags are nested.
		        		  if ("code".equals(name)) {
		        			  dataMap.put("code", parse.getText());
		        		  }else if("message".equals(name)){
		        			  dataMap.put("message", parse.getText());
		        		  }else{
		        			  // Only empty or whitespace-only text is skipped. Text for a name already in the record
		        			  // replaces the earlier value.
		        			  if(parse.getText()!=null&&!"".equals(parse.getText())){
		        				  temp.put(name, parse.getText());
		        			  }
		        		  }
		            break;
		          default:
		            continue;
		        }
		        // 结束标签和文本事件之后都会检查当前标签名
		        if(itemName.equals(name)){
		        	list.add(temp);
		        	temp=new HashMap<String, String>();
		        }
		        // The map stores the list object itself, so records added after this put still
		        // appear under list.
		        if("items".equals(name)){
		        	dataMap.put("list", list);
		        }
		 
		      }
		    } catch (UnsupportedEncodingException e) {
		      e.printStackTrace();
		    } catch (XmlPullParserException e) {
		      e.printStackTrace();
		    } catch (IOException e) {
		      e.printStackTrace();
		    } finally {
		      if(inputStream!=null){
		        try {
		          inputStream.close();
		        } catch (IOException e) {
		          e.printStackTrace();
		        }
		      }
		    }
		  // When a caught exception ends parsing early, the partly filled map is returned rather
		  // than null.
		  return dataMap;
		}
	 /**
	   * 解析所有标签的文本,以标签名为key存入map
	   * @param returnString
	   */
		public Map<String, String> parseVOXML(String returnString) {
			  // Flat map with no nesting. A tag name that appears twice keeps only its last
			  // non-blank text.
			  Map<String, String> dataMap = new HashMap<String, String>();
			    InputStream inputStream = null;
			    try {
			      inputStream = new ByteArrayInputStream(returnString.getBytes("UTF-8"));
			      XmlPullParser parse = Xml.newPullParser();
			      // 设置输入流及编码
			      parse.setInput(inputStream, "UTF-8");
			      int eventType = parse.getEventType();
			      String name = "";
			      while (true) {
			        // 获取当前事件类型
			 
			        eventType = parse.next();
			        if (eventType == XmlPullParser.END_DOCUMENT) {
			          break;
			        }
			        switch (eventType) {
			          case XmlPullParser.START_TAG:
			            // 获取当前标签名
			        	name=parse.getName();
			            break;			         	            
			          case XmlPullParser.TEXT:
			            // 获取节点内文本(起始标签与结束标签之间)
			        	  if(parse.getText()!=null&&!"".equals(parse.getText())&&!parse.isWhitespace()){
			        		  dataMap.put(name, parse.getText());
			        	  }
			            break;
			        }
			 
			      }
			    } catch (UnsupportedEncodingException e) {
			      e.printStackTrace();
			    } catch (XmlPullParserException e) {
			      e.printStackTrace();
			    } catch (IOException e) {
			      e.printStackTrace();
			    } finally {
			      if(inputStream!=null){
			        try {
			          inputStream.close();
			        } catch (IOException e) {
			          e.printStackTrace();
			        }
			      }
			    }
			  return dataMap;
			}
}
