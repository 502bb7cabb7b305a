/*
 * Turns one XML message received over a socket into an IMMessageVo. Parsing first records text
 * fields on the object and keeps the addressing elements in locals. A fixed precedence then picks
 * the receive type and code from them. MULTIPART messages get their file name, type and a
 * placeholder content taken from the Title URL. Finally the sender's name and photo are filled
 * from the local UserDAO, or from the server through getUserFromServer, which also saves what it
 * finds into the same DAO.
 */
package com.bratevex.xmds.android.service.immessage;

import android.content.Context;
import android.util.Xml;

import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.service.user.SearchUserAnalysis;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.immessage.IMMessageVo;
import com.bratevex.xmds.android.vo.user.User;
import com.bratevex.xmds.android.vo.user.UserDAO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SocketReceiveMsgAnalysis {
	/**
	 * Local user store, read in getMsg and written by getUserFromServer.
	 */
	private UserDAO dao;
	private LoginUserInfo  loginUserInfo;
	/**
	 * Passed to HttpClientUtil to build the HTTP client.
	 */
	private Context context;

	public SocketReceiveMsgAnalysis(UserDAO dao,Context context) {
		this.dao = dao;
		loginUserInfo = LoginUserInfo.getIntance();
		this.context = context; 
	}

	/**
	 * 根据xml获取消息对象
	 */
	public IMMessageVo getMsg(String xml) {
		// The addressing locals start empty, so an empty string below means the element was absent
		// or blank.
		InputStream ins = null;
		IMMessageVo vo = new IMMessageVo();
		String user_id="";
		String receive_type="";
		String receive_code="";
		String root="";
		String range="";
		String subRange="";
		String receiver="";
		
		try {
			ins = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(ins, "UTF-8");
			int eventCode = parser.getEventType();
			String tag = "";
			while (eventCode != XmlPullParser.END_DOCUMENT) {

				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// tag is cleared at the end tag, so only text inside an element is matched
					// against its name.
					tag = parser.getName();
					break;
				case XmlPullParser.TEXT:
					if ("Sender".equals(tag)) {
						user_id = parser.getText();
						vo.setSend_user_id(user_id);
						// A sender of "SYSTEM" sets type "0" with code "SYSTEM"; receive_type is
						// then non-empty, which skips the precedence block after parsing.
						if("SYSTEM".equals(parser.getText())){
							receive_code = parser.getText();
							receive_type ="0";
						}
					}
					if("MessageID".equals(tag)){
						vo.setMessage_id(parser.getText());
					}
					if ("Range".equals(tag)) {
						// Range, SubRange, Receiver and Root keep only non-empty text, and a later
						// non-empty occurrence overwrites an earlier one.
						if(parser.getText()!=null&&!"".equals(parser.getText())){
							range = parser.getText();
						}
					}
					if("SubRange".equals(tag)){
						if(parser.getText()!=null&&!"".equals(parser.getText())){
							subRange = parser.getText();
						}
					}
					if("Receiver".equals(tag)){
						if(parser.getText()!=null&&!"".equals(parser.getText())){
							receiver = parser.getText();
						}
					}
					if("Root".equals(tag)){
						if(parser.getText()!=null&&!"".equals(parser.getText())){
							root = parser.getText();
						}
					}
					if ("Type".equals(tag)){
						vo.setType(parser.getText());
					}
					if ("Level".equals(tag)){
						vo.setLevel(parser.getText());
					}
					if ("actLink".equals(tag)){
						vo.setActLink(parser.getText());
					}
					if ("Body".equals(tag)) {
						vo.setContent(parser.getText());
					}
					if ("Date".equals(tag)) {
						String date = parser.getText();
						vo.setAdd_time(date);
					}
					if ("Title".equals(tag)) {
						vo.setTitle(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					tag = "";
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
		
		// Precedence runs Range ("1"), SubRange ("4"), Root ("2"), then Receiver ("3"), and
		// Receiver uses the sender's id as the code rather than the receiver text. Example: Range
		// "A" with Root "B" gives code "A" and type "1". With none present, both values stay
		// empty.
		if("".equals(receive_type)){
			if(range!=null && !"".equals(range)){
				receive_code = range;
				receive_type = "1";
			}else if(subRange!=null && !"".equals(subRange)){
				receive_code = subRange;
				receive_type = "4";
			}else if(root!=null && !"".equals(root)){
				receive_code = root;
				receive_type = "2";
			}else if(receiver!=null&&!"".equals(receiver)&&!receive_type.equals("0")){
				receive_code = user_id;
				receive_type = "3";
			}
		}
		vo.setReceive_code(receive_code);
		vo.setReceive_type(receive_type);
		// Title holds the file URL here. Example: "a/b/photo.JPG" gives file_name "photo.JPG" and
		// file_type "JPG", so the content becomes "[图片]". The type starts after the first dot, so
		// "x.tar.gz" gives "tar.gz" and "[文件]", and a name with no dot gives the whole name.
		if("MULTIPART".equals(vo.getType())){
			String url = vo.getTitle().trim();
			String[] temp_arr = url.split("/");
			String file_name = temp_arr[temp_arr.length-1];
			BNLog.e("文件全称",file_name+"========");
			String file_type = file_name.substring(file_name.indexOf(".")+1,file_name.length());
			BNLog.e("收的文件的类型",file_type+"=========");
			if("JPEG".equalsIgnoreCase(file_type)||"PNG".equalsIgnoreCase(file_type)||"BMP".equalsIgnoreCase(file_type)||"JPG".equalsIgnoreCase(file_type)||"GIF".equalsIgnoreCase(file_type)){
				vo.setContent("[图片]");
			}else{
				vo.setContent("[文件]");
			}
			vo.setUrl(url);
			vo.setFile_name(file_name);
			vo.setFile_type(file_type);
			vo.setIsUpload("0");
		}
		//用户信息补全
		User user = dao.getUserByUserId(user_id);
		if(user == null){
			user = this.getUserFromServer(user_id);
		}
		if(user != null){
			vo.setRealname(user.getRealname());
			vo.setPic(user.getPhoto());
		}
		return vo;
	}
	
	/**
	 * Posts to the single-user endpoint with the id as a query parameter and gzip accepted. A 200
	 * body is unzipped and parsed by SearchUserAnalysis. Only code "0000" yields a User, which is
	 * saved to the DAO so later messages from this sender resolve locally. Any other status or
	 * code, or any exception, returns null; exceptions are swallowed, some after printing.
	 */
	public User getUserFromServer(String user_id){
		User user = null;
		try {
			HttpClient hc = HttpClientUtil
					.getSafeHttpClient(context);
			String url = APPConstants.SERVER_PROTOCOL;
			url += APPConstants.SERVER_IP;
			url += ":" + APPConstants.SERVER_PORT;
			url += APPConstants.SERVER_NAME;
			url += APPUrl.getSingleUserUrl + "?user_id=" + user_id;

			HttpPost request = new HttpPost(url);
			request.addHeader("Accept-Encoding", "gzip, deflate");
			HttpResponse response = hc.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream rp = response.getEntity().getContent();
				String rpstr = UnGzip.getInpustreamAsString(rp);
				Map<String, String> resMap = new SearchUserAnalysis().getUserInfo(rpstr);
				String returnCode = resMap.get("code");
				if ("0000".equals(returnCode)) {
					user = new User();
					user.setUser_id(user_id);
					// The name falls back to this placeholder when the reply has no "name" key,
					// while the photo stays unset if absent.
					String personname = "未知名字";
					if(resMap.containsKey("name")){
						personname = resMap.get("name");
					}
					user.setRealname(personname);
					if(resMap.containsKey("photo")){
						user.setPhoto(resMap.get("photo"));
					}
					dao.saveUser(user);
				}
			}
		} catch (SocketTimeoutException e) {
			
		} catch (ProtocolException e) {
			
		} catch (SocketException e) {
			
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();	
		}
		return user;
		
	}

}
