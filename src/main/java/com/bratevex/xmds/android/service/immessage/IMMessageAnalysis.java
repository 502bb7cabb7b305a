/*
 * Turns XML replies from the messaging server into maps with the Android pull parser, and fills in
 * sender names and photos from the local user store or, failing that, from the server. getMsg
 * builds the message list and calls getUserVo once per send_user_id text. For a COMMAND message
 * titled MEET-ADD it starts a joinMeet thread, which posts to the start-meet endpoint and parses
 * the reply with parseStartSession. getSeeion reads one session record. Every parser prints its
 * exceptions and returns whatever it had gathered by then, so callers must expect missing keys.
 */
package com.bratevex.xmds.android.service.immessage;

import android.content.Context;
import android.util.Xml;

import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.service.user.SearchUserAnalysis;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.immessage.IMMessageVo;
import com.bratevex.xmds.android.vo.unread.UnReadMessageVO;
import com.bratevex.xmds.android.vo.user.User;
import com.bratevex.xmds.android.vo.user.UserDAO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 消息服务初始解析服务
 * @说明: 用于解析消息
 */
public class IMMessageAnalysis {
	/**
	 * Local user store: getUserVo looks senders up here first and saves users fetched from the
	 * server into it, so later lookups skip the network.
	 */
	private UserDAO dao;
	/**
	 * getMsg writes this onto every parsed message when its IMMessage closes, replacing any
	 * receive_code text read from the XML.
	 */
	private String groupId;
	private LoginUserInfo loginUserInfo;
	private Context context;
	
	public IMMessageAnalysis(UserDAO dao,String groupId,Context context) {
		this.dao = dao;
		this.groupId = groupId;
		// Captured once at construction; joinMeet reads its user_id only when its thread runs.
		this.loginUserInfo = LoginUserInfo.getIntance();
		this.context = context;
	}
	
	
	/**
	 * Result keys are code, message and allIMMsg. allIMMsg is stored only when a closing items tag
	 * is reached, so a parse error before that leaves it absent. The list is in reverse document
	 * order because of addFirst: items A, B, C give C, B, A.
	 */
	public HashMap<String,Object> getMsg(String xmlStr){
		HashMap<String,Object> map = new HashMap<String,Object>();
		InputStream inputStream = null;
		LinkedList<IMMessageVo> vos = new LinkedList<IMMessageVo>();
		// The message being filled; it is replaced after each closing IMMessage. Text tags outside
		// an IMMessage still land on whichever instance is current at that point.
		IMMessageVo VO = new IMMessageVo();
		// tag is cleared on END_TAG, so a TEXT event after a closing tag matches no field.
		String tag = "";
		try {
			inputStream = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8");// 为Pull解释器设置要解析的XML数据 
			int event1 = parser.getEventType();
			while(event1!= XmlPullParser.END_DOCUMENT){
				switch(event1){
				case XmlPullParser .START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					break;
				case XmlPullParser.END_TAG:
					tag = "";
					if("IMMessage".equals(parser.getName())){
						VO.setReceive_code(groupId);
						// Command messages never enter the list; only the MEET-ADD title triggers
						// an action, passing appDetail as the meeting id.
						if(VO.getType()!=null&&"COMMAND".equals(VO.getType())){
							if("MEET-ADD".equals(VO.getTitle())){
								// Fire-and-forget: the thread is not joined and its outcome never
								// reaches the returned map.
								new Thread(new joinMeet(VO.getAppDetail())).start();
							}
						}else{
						vos.addFirst(VO);}
						VO = new IMMessageVo();}
					else if("items".equals(parser.getName())){
						map.put("allIMMsg", vos);}
					break;
				case XmlPullParser.TEXT:
					if("code".equals(tag)){
						map.put("code", parser.getText());
					}else if("message".equals(tag)){
						map.put("message", parser.getText());
					}else if("add_time".equals(tag)){
						// Every dash becomes a slash, so a value such as a-b-c is stored as a/b/c.
						VO.setAdd_time(parser.getText().replaceAll("-", "/"));
					}else if("content".equals(tag)){
						VO.setContent(parser.getText());
					}else if("id".equals(tag)){
						VO.setId(parser.getText());
					}else if("url".equals(tag)){
						// fileName is the last path segment, and fileType is everything after its
						// first dot. For example, x.thumb.png gives thumb.png, which fails the
						// image check and is labelled as a file. A name with no dot makes indexOf
						// return -1, so fileType is the whole name.
						String url = parser.getText().trim();
						if(url!=null&&!"".equals(url)&&!"null".equals(url)){
							String[] s = url.split("/");
							String fileName = s[s.length-1];
							String fileType = fileName.substring(fileName.indexOf(".")+1, fileName.length());
							VO.setUrl(url);
							// The placeholder replaces any content text read earlier; a content
							// tag appearing after url would overwrite the placeholder instead.
							if(!"JPEG".equalsIgnoreCase(fileType)&&!"PNG".equalsIgnoreCase(fileType)&&!"BMP".equalsIgnoreCase(fileType)&&!"JPG".equalsIgnoreCase(fileType)){
								//非图片
								VO.setContent("[文件]");
							}else{
								VO.setContent("[图片]");
							}
							VO.setFile_name(fileName);
							VO.setFile_type(fileType);
							VO.setIsUpload("0");
						}
						// Runs even when the url was empty or the literal "null", so such messages
						// still get that url and the isUpload flag.
						VO.setUrl(parser.getText().trim());
						VO.setIsUpload("0");
					}else if("receive_code".equals(tag)){
						VO.setReceive_code(parser.getText());
					}else if("receive_type".equals(tag)){
						VO.setReceive_type(parser.getText());
					}else if("send_user_id".equals(tag)){
						String send_user_id = parser.getText();
						VO.setSend_user_id(send_user_id);
						// May make a blocking network request on the parsing thread for each
						// sender missing from the local store.
						User user = getUserVo(send_user_id);
						if(user!=null){
							VO.setRealname(user.getRealname());
							VO.setPic(user.getPhoto());
						}
					}else if("org_id".equals(tag)){
						VO.setOrg_id(parser.getText());
					}else if("mtype".equals(tag)){
						VO.setType(parser.getText());
					}else if("appId".equals(tag)){
						VO.setAppid(parser.getText());
					}
					else if("appDetail".equals(tag)){
						VO.setAppDetail(parser.getText());
					}
					break;
				}
				event1 = parser.next(); // 进入下一个元素并触发相应事件 
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}
	
	/**
	 * 根据user_id从数据库或从服务器获取user对象
	 * @方法名: getUserVo
	 * @param user_id
	 * @return
	 */
	public User getUserVo(String user_id){
		// Local hit returns immediately. On a miss, it posts user_id as a query parameter, decodes
		// the gzip-aware body, and parses it with SearchUserAnalysis. Only code 0000 builds and
		// saves a user. A non-200 status, another code or any exception returns null.
		User user = dao.getUserByUserId(user_id);
		if(user==null){//数据库不存在，
			try {
				HttpClient hc = HttpClientUtil.getSafeHttpClient(context);
				String getSingleUserUrl = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP
						+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.getSingleUserUrl+"?user_id="+user_id;
				HttpPost post = new HttpPost(getSingleUserUrl);
				// The reply body is read through UnGzip, which handles a compressed response.
				post.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = hc.execute(post);
				if(response.getStatusLine().getStatusCode()==200){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					SearchUserAnalysis serchUserAnalysis = new SearchUserAnalysis();
					Map<String, String> resMap = serchUserAnalysis.getUserInfo(rpstr);
					String returnCode = resMap.get("code");
					if ("0000".equals(returnCode)) {
						user = new User();
						user.setUser_id(user_id);
						// Default display name used when the reply carries no name element.
						String realname = "纳税服务平台用户";
						if(resMap.containsKey("name")){
							realname = resMap.get("name");
						}
						user.setRealname(realname);
						if(resMap.containsKey("photo")){
							user.setPhoto(resMap.get("photo"));
						}
						// Saving here lets the next getMsg for the same sender resolve locally.
						dao.saveUser(user);
					}
				}
			}catch(SocketTimeoutException e){
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch(ProtocolException e){
			} catch(SocketException e){
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return user;
	}
	/**
	 * 得到全部的会话信息
	 * @method getSeeion
	 * @param xmlStr
	 * @return
	 */
	public HashMap<String,Object> getSeeion(String xmlStr){
		// Result keys are code, message and unReadMessage. All matching text goes into one
		// UnReadMessageVO, so repeated tags overwrite each other and the last value wins.
		HashMap<String,Object> map = new HashMap<String,Object>();
		InputStream inputStream = null;
		UnReadMessageVO unReadMessageVO = new UnReadMessageVO();
		String tag = "";
		try {
			inputStream = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8");// 为Pull解释器设置要解析的XML数据 
			int event1 = parser.getEventType();
			while(event1!= XmlPullParser .END_DOCUMENT){
				switch(event1){
				case XmlPullParser .START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					break;
				case XmlPullParser.END_TAG:
					tag = "";
					break;
				case XmlPullParser.TEXT:
					if("code".equals(tag)){
						map.put("code", parser.getText());
					}else if("message".equals(tag)){ 
						map.put("message", parser.getText());
					}else if("id".equals(tag)){
						unReadMessageVO.setId(parser.getText());
					}else if("name".equals(tag)){
						unReadMessageVO.setName(parser.getText());
					}else if("type".equals(tag)){
						unReadMessageVO.setGroup_type(parser.getText());
					}else if("photo".equals(tag)){
						unReadMessageVO.setPic(parser.getText());
					}
					break;
				}
				event1 = parser.next(); // 进入下一个元素并触发相应事件 
			}
			// Stored only after the loop completes; a parse exception leaves this key absent.
			map.put("unReadMessage", unReadMessageVO);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}
	
	/**
	 * 发起会话解析
	 * @param xmlStr
	 * @return
	 */
	public Map<String,String> parseStartSession(String xmlStr){
		// Maps the upper-case reply tags to the lower-case keys code, message, jjcd, user_ids and
		// auto_reply. Tags missing from the reply are simply absent from the map.
		Map<String,String> map = new HashMap<String,String>();
		InputStream inputStream = null;
		String tag = "";
		try {
			inputStream = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8");// 为Pull解释器设置要解析的XML数据 
			int event1 = parser.getEventType();
			while(event1!= XmlPullParser .END_DOCUMENT){
				switch(event1){
				case XmlPullParser .START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					break;
				case XmlPullParser.END_TAG:
					tag = "";
					break;
				case XmlPullParser.TEXT:
					if("RETURN_CODE".equals(tag)){
						map.put("code", parser.getText());
					}else if("RETURN_MSG".equals(tag)){
						map.put("message", parser.getText());
					}else if("JJCD".equals(tag)){
						map.put("jjcd", parser.getText());
					}else if("USER_IDS".equals(tag)){
						map.put("user_ids", parser.getText());
					}else if("AUTO_REPLY".equals(tag)){
						map.put("auto_reply", parser.getText());
					}
					break;
				}
				event1 = parser.next(); // 进入下一个元素并触发相应事件 
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}
	/**
	 * Runs on its own thread and uses the enclosing instance's context and loginUserInfo. It is
	 * the only caller of parseStartSession shown here.
	 */
	class joinMeet implements Runnable{
		private String id;
		 public joinMeet(String id){
			 this.id = id;
		 }
		@Override
		public void run() {
			try {
				String startMeetServerUrl = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP
						+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.startMeet;
				HttpClient hc = HttpClientUtil.getSafeHttpClient(context);
				HttpPost post = new HttpPost(startMeetServerUrl);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				// Sent as UTF-8 form fields: the logged-in user's id and the meeting id taken from
				// appDetail.
				nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));
				nvps.add(new BasicNameValuePair("id", id));
				post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				post.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = hc.execute(post);
				 
				if(response.getStatusLine().getStatusCode()==200){
					String rpStr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					// An empty or missing body ends the request without parsing.
					if(rpStr==null||"".equals(rpStr)){
						return;
					}
					// Only the code key is read from the parsed reply.
					Map<String, String> resMap = parseStartSession(rpStr);
					String resCode = "";
					if(resMap.containsKey("code")){
						resCode = resMap.get("code");
					}
					
					// 结果码目前不做处理
					if("0".equals(resCode)){
					}
				}
			} catch (SocketException e) {
				// Network, protocol and any other failures are printed and dropped; nothing is
				// retried or reported to the caller.
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
}
