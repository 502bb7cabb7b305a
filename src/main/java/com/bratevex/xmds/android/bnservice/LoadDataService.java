/*
 * Runs on each start command and compares the group and address-book version strings stored for
 * the logged-in user with the server versions held by LoginUserInfo. Depending on the result, it
 * either refreshes screens from the local database or downloads fresh data on background threads.
 * loadGroup fetches the group list and passes it to saveLocal, which stores each group and starts
 * one loadGroupUsers and one loadDate thread for it. loadOrgDate fetches the organization address
 * book. The context, DAOs and login info set in onStart are shared by every worker, so onStart
 * must assign them before any worker runs.
 */
package com.bratevex.xmds.android.bnservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.bratevex.base.mapper.UParam;
import com.bratevex.base.mapper.UParamParser;
import com.bratevex.xmds.android.activity.AddressBooksActivity;
import com.bratevex.xmds.android.activity.AddressBooksGroupActivity;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.addressbooks.AddressbooksService;
import com.bratevex.xmds.android.service.group.GroupListService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.app.APPDao;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupDAO;
import com.bratevex.xmds.android.vo.group.GroupUser;
import com.bratevex.xmds.android.vo.user.AddressBooks;
import com.bratevex.xmds.android.vo.user.AddressBooksDAO;
import com.bratevex.xmds.android.vo.user.UserVersion;
import com.bratevex.xmds.android.vo.user.UserVersionDAO;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

/**
 * load整理地址簿及群组数据
 */
public class LoadDataService extends Service {

	/**
	 * Set to the service itself in onStart; the workers use it to build the HTTP client and
	 * UserVersionDAO instances.
	 */
	private Context context;
	private GroupDAO groupDAO;
	private AddressBooksDAO addressBooksDAO;
	
	private APPDao appDao;
	/**
	 * Supplies the user id, the org id and the server version map (keys group_user and org_txl)
	 * that every request and version write uses.
	 */
	private LoginUserInfo loginUserInfo;


	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// The returned context is discarded; the fields are assigned in onStart instead.
		getApplicationContext();
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);	
		// The DAOs and login info are rebuilt on every start command, so each start repeats the
		// whole version check and may start a new set of downloads.
		this.context = this;
		this.groupDAO = new GroupDAO(this.context);
		this.addressBooksDAO = new AddressBooksDAO(this.context);
		this.appDao = new APPDao(this.context);
		//获取登录用户信息
		this.loginUserInfo = LoginUserInfo.getIntance();		
		try{
			UserVersionDAO dao = new UserVersionDAO(context);
			// A null result, for a user with no stored row, falls into the else branches below and
			// is treated like missing versions.
			UserVersion userVersion = dao.qryUserVersion(loginUserInfo.getUser_id());//获取用户本地保存的群组及部门版本号
			
			boolean isReload = false;
			boolean isReload_org = false;		
			Map<String,String> parammap = new HashMap<String,String>();
			parammap.put("org_id", loginUserInfo.getOrg_id());
			// Local groups are counted only for types 1,2,3,5,6, while loadGroup asks the server
			// for types 1 to 6.
			parammap.put("type", "1,2,3,5,6");
			parammap.put("current_user_id", loginUserInfo.getUser_id());
			// The number of groups here decides below whether stored groups can be reused; an
			// empty list forces a download even when the versions match.
			LinkedList<Group> l = this.groupDAO.qryListByParms(parammap);
			LinkedList<AddressBooks> org_txl = addressBooksDAO.qryList("1", loginUserInfo.getOrg_id());
			// Only the group_user and org_txl entries of this map are read in this class.
			HashMap<String,String> map = loginUserInfo.getAllVersion();//获取服务器最新版本号
			
			// A reload is forced when the local or server group_user version is null or empty, or
			// when the two differ. For example, local "3" and server "4" sets isReload, and "4" is
			// stored once the group list download succeeds.
			if(userVersion!=null&&userVersion.getGroup_user()!=null&&!"".equals(userVersion.getGroup_user())
					&&map.get("group_user")!=null&&!"".equals(map.get("group_user"))){	
				if(!userVersion.getGroup_user().equals(map.get("group_user"))){
					isReload = true;
					// The server version is recorded by loadGroup only after the group list has
					// been downloaded, so a failed download is retried on the next start.
				}								
			}else{
				// When a version is missing, the server group version is written at once, with
				// null for the other slots, before anything is downloaded; isReload still forces
				// the download.
				dao.add(loginUserInfo.getUser_id(), map.get("group_user"), null, null);
				isReload = true;
			}
			
			// Same rule as the group version, applied to the org_txl version, which loadOrgDate
			// stores once the address book has been downloaded.
			if(userVersion!=null&&userVersion.getOrg_txl()!=null&&!"".equals(userVersion.getOrg_txl())
					&&map.get("org_txl")!=null&&!"".equals(map.get("org_txl"))){				
				if(!userVersion.getOrg_txl().equals(map.get("org_txl"))){
					isReload_org = true;
				}
			}else{				
				dao.add(loginUserInfo.getUser_id(), null, null, map.get("org_txl"));
				isReload_org = true;
			}

			// Stored groups are reused only when the group version matches and at least one group
			// is stored. Members and group address books are still refreshed, with two threads per
			// group: for example, 3 groups start 6 threads.
			if(!isReload&&l.size()>0){
				//获取群信息
				Iterator<Group> it = l.iterator();
				while(it.hasNext()){
					Group group = it.next();
					//获取群成员
					new  Thread(new loadGroupUsers(group.getId())).start();
					//获取群通讯录
					new  Thread(new loadDate(group.getId())).start();
				}	
				// The flag is cleared and the screens are notified right after the threads start,
				// not after they finish, so a screen may redraw from tables that are still being
				// rewritten.
				APPConstants.IS_GROUP_USER_LOAD = false;
				//更新群通讯录
				if(AddressBooksGroupActivity.mHandler!=null){
					AddressBooksGroupActivity.mHandler.sendEmptyMessage(AddressBooksGroupActivity.FLAG);
				}
				if(AddressBooksActivity.refrshHandler!=null){					
					Message msg = new Message();
					msg.what = AddressBooksActivity.FLAG;
					msg.obj = 1055;
					AddressBooksActivity.refrshHandler.sendMessage(msg);
				}
				//更新群讨论人员
				if(GroupTalkActivity.RefrushHandler!=null){					
					Message msg_talk = new Message();
					msg_talk.what = GroupTalkActivity.GROUP_USER_FLAG;
					msg_talk.obj = true;
					GroupTalkActivity.RefrushHandler.sendMessage(msg_talk);
				}

			}else{		
					
				//获取群组信息
				new Thread(new loadGroup()).start();
				//更新群通讯录
				if(AddressBooksActivity.refrshHandler!=null){
					// In the reload branch, only the address-book screen is notified here; the
					// group and talk screens are notified later by saveLocal, once the list has
					// arrived.
					Message msg = new Message();
					msg.what = AddressBooksActivity.FLAG;
					msg.obj = 1055;
					AddressBooksActivity.refrshHandler.sendMessage(msg);
				}
			}
			// The organization book (type "1") is reused only when org_txl matches and local rows
			// exist. Both branches send the same LOAD_REFRSH_ADDRESSBOOK message; in the download
			// branch it is sent before loadOrgDate finishes.
			if(!isReload_org&&org_txl.size()>0){
				APPConstants.IS_GROUP_USER_LOAD = false;
				//更新机构通讯录
				if(AddressBooksActivity.refrshHandler!=null){
					Message msg = new Message();
					msg.what = AddressBooksActivity.LOAD_REFRSH_ADDRESSBOOK;
					msg.obj = 1056;
					AddressBooksActivity.refrshHandler.sendMessage(msg);
				}

			}else{
				//获取机构通讯录
				new Thread(new loadOrgDate()).start();
				//更新机构通讯录
				if(AddressBooksActivity.refrshHandler!=null){
					Message msg = new Message();
					msg.what = AddressBooksActivity.LOAD_REFRSH_ADDRESSBOOK;
					msg.obj = 1056;
					AddressBooksActivity.refrshHandler.sendMessage(msg);
				}
			}
		}catch(Exception e ){
			// Any exception in the check, including one from the DAOs, is logged, and no thread is
			// started from the failing point onward.
			e.printStackTrace();
			Log.e("loadData异常", e.getLocalizedMessage(), e);
		}
	}
	
	private void saveLocal(LinkedList<Group> list){
		// A null or empty list returns before the screens are notified or the message service
		// restarts. loadGroup still records the group version afterwards.
		if(list==null||list.isEmpty()){
			return ;
		}
		Iterator<Group> it = list.iterator();
		while(it.hasNext()){
			Group group = it.next();			
			// Groups are added one at a time without clearing the local group table first in this
			// method.
			this.groupDAO.add(group.getId(), group.getName(), group.getPhoto(), "1", 
					loginUserInfo.getOrg_id(), "3", loginUserInfo.getUser_id(),group.getType());			
			//获取群成员
			new  Thread(new loadGroupUsers(group.getId())).start();
			//获取群通讯录
			new  Thread(new loadDate(group.getId())).start();
		}	
		APPConstants.IS_GROUP_USER_LOAD = false;
		//更新群通讯录
		if(AddressBooksGroupActivity.mHandler!=null){
			AddressBooksGroupActivity.mHandler.sendEmptyMessage(AddressBooksGroupActivity.FLAG);
		}
		//更新群讨论人员
		if(GroupTalkActivity.RefrushHandler!=null){					
			Message msg_talk = new Message();
			msg_talk.what = GroupTalkActivity.GROUP_USER_FLAG;
			msg_talk.obj = true;
			GroupTalkActivity.RefrushHandler.sendMessage(msg_talk);
		}
		
		//注册消息服务
		IMMsgServiceUtil imUtil = new IMMsgServiceUtil(this.context);
		// The message service restarts after each non-empty group list is saved. This happens
		// after the member threads start, but not necessarily after they finish.
		imUtil.reStartService();
	
	}
	
	/**
	 * 获取群讨论人员
	 */
	class loadGroupUsers implements Runnable{

		/**
		 * Used both as the request parameter and as the key for deleting this group's old members.
		 */
		private String group_id;
		public loadGroupUsers(String group_id){
			this.group_id = group_id;
		}
		@Override
		public void run() {
			try {
				// Runs on a worker thread, so every failure below is only printed and is not
				// reported to any screen.
				HttpClient httpClient = (HttpClient)HttpClientUtil.getSafeHttpClient(context);
				String httpUrl = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME +APPUrl.getGroupUser;
				HttpPost request = new HttpPost(httpUrl);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();					
				nvps.add( new BasicNameValuePair("group_id", this.group_id) );
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				int code = response.getStatusLine().getStatusCode();			
				if (code == 200) {
					UParam up = null;
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					up = (UParam) new UParamParser().XmlToUParam(rpstr);
					String resCode = up.getString("code");
					up.getString("message");
					// Only code "0000" counts as success; any other code leaves the stored members
					// untouched.
					if("0000".equals(resCode)){
						UParam up1 = (UParam) up.getObject("items");					
						// Old members are deleted only when the server returns at least one item,
						// so an empty reply keeps the previous members instead of clearing the
						// group.
						if(up1!=null&&up1.list()!=null&&!up1.list().isEmpty()){
							groupDAO.delGroupUser(this.group_id, null, null);
							UParam q = null;
							Iterator<UParam>  it =  up1.list().iterator();
							while(it.hasNext()){
								q = (UParam)it.next();
								GroupUser groupUser =new GroupUser();
								groupUser.setUser_id(q.getString("user_id"));
								groupUser.setRealname(q.getString("realname"));
								groupUser.setNick(q.getString("nick"));
								groupUser.setPhoto(q.getString("photo"));
								groupUser.setU_mrorg(q.getString("u_mrorg"));
								groupUser.setU_type(q.getString("u_type"));
								groupUser.setMail(q.getString("mail"));
								groupUser.setMobile(q.getString("mobile"));
								groupUser.setGroup_id(this.group_id);								
								groupDAO.saveGroupUser(groupUser);
							}				
						}
					
					}
				}
				
			}catch(SocketException e) {
				e.printStackTrace();
			}catch(ClientProtocolException e) {
				e.printStackTrace();	
			}catch(SocketTimeoutException e) {
				e.printStackTrace();	
			}catch(BusinessRuntimeException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();			
			}		
		}   	

	}
	
	/**
	 * 下载通讯录
	 */
	class loadDate implements Runnable{

		private String group_id;
		public loadDate(String group_id){
			this.group_id = group_id;
		}
		@Override
		public void run() {
			try {
				HttpClient httpClient = (HttpClient)HttpClientUtil.getSafeHttpClient(context);
				String httpUrl = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME +APPUrl.txl;
				HttpPost request = new HttpPost(httpUrl);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				// org_type "2" with the group id fetches one group's address book. loadOrgDate
				// calls the same URL with "1" and the org id, and the delete below uses the same
				// pair.
				nvps.add( new BasicNameValuePair("org_type", "2") );
				nvps.add( new BasicNameValuePair("org_id", group_id) );
	            request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);	
				// A non-200 status becomes a BusinessRuntimeException, which the catch below
				// swallows without printing.
				if(response.getStatusLine().getStatusCode()!=200){
					throw new BusinessRuntimeException("获取群通讯录失败");
				}
				String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
				AddressbooksService addressbooksService =  new AddressbooksService();
				Map<String,Object>  map = addressbooksService.addressbooksList(rpstr);	

				// On success, rows are replaced only when the list is non-empty. On another code,
				// a blank message raises a silently swallowed exception, while a non-blank message
				// is ignored; in both cases the stored rows remain.
				if("0000".equals(map.get("code"))){
					if(map.containsKey("list")){
						LinkedList<AddressBooks> l = (LinkedList<AddressBooks>) map.get("list");
						if(l!=null&&l.size()>0){
							//清空群成员通讯录
							addressBooksDAO.delBatch("2", this.group_id);
							//处理群成员通讯录
							Iterator<AddressBooks>  it =  l.iterator();
							while(it.hasNext()){
								AddressBooks addressBooks= (AddressBooks)it.next();
								addressBooksDAO.save(addressBooks);
							}
						}				
					}
				}else if("".equals(((String)map.get("message")).trim())){
					throw new BusinessRuntimeException("获取群通讯录失败");
				}
			}catch(SocketException e) {
				e.printStackTrace();
			}catch(ClientProtocolException e) {
				e.printStackTrace();	
			}catch(SocketTimeoutException e) {
				e.printStackTrace();	
			}catch(BusinessRuntimeException e) {
			}catch(Exception e){
				e.printStackTrace();
			}	
		}   	

	}
	
	/**
	 * 下载机构人员
	 */
	class loadOrgDate implements Runnable{

		@Override
		public void run() {	
			try {
				HttpClient httpClient = (HttpClient)HttpClientUtil.getSafeHttpClient(context);
				String httpUrl = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME +APPUrl.txl;
				HttpPost request = new HttpPost(httpUrl);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add( new BasicNameValuePair("org_type", "1") );
				nvps.add( new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()) );
	            request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);	
				int code = response.getStatusLine().getStatusCode();
				if(code == 200){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());		
					AddressbooksService addressbooksService =  new AddressbooksService();
					Map<String,Object>  map = addressbooksService.addressbooksList(rpstr);	
					//机构通讯录信息处理
					if("0000".equals(map.get("code"))){	
						// The org_txl version is recorded as soon as the code is "0000", before
						// the rows are saved, and even when the list is missing or empty. A
						// failure while saving is therefore not retried on the next start.
						APPConstants.IS_GROUP_USER_LOAD =false;
						new UserVersionDAO(context).add(loginUserInfo.getUser_id(), null, null, loginUserInfo.getAllVersion().get("org_txl"));
						if(map.containsKey("list")){
							LinkedList<AddressBooks> l = (LinkedList<AddressBooks>) map.get("list");
							if(l!=null&&l.size()>0){
								//清空机构通讯录
								addressBooksDAO.delBatch("1",loginUserInfo.getOrg_id());
								//处理部门通讯录
								Iterator<AddressBooks>  it =  l.iterator();
								while(it.hasNext()){
									AddressBooks addressBooks= (AddressBooks)it.next();									
									addressBooksDAO.save(addressBooks);
								}
							}	
							
						}
					}
				}
			}catch(SocketException e) {
				e.printStackTrace();
			}catch(ClientProtocolException e) {
				e.printStackTrace();	
			}catch(SocketTimeoutException e) {
				e.printStackTrace();	
			}catch(BusinessRuntimeException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}   	

	}
	/**
	 * 获取群列表
	 */
	class loadGroup implements Runnable{
		@Override
		public void run() {			
			try {
				HttpClient httpClient = (HttpClient)HttpClientUtil.getSafeHttpClient(context);
				String httpUrl = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME +APPUrl.myGroupList;
				HttpPost request = new HttpPost(httpUrl);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add( new BasicNameValuePair("user_id", loginUserInfo.getUser_id()) );
				nvps.add( new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()) );
				// Type 4 is requested here but excluded from the local count in onStart, so type-4
				// groups alone never make the stored group list non-empty.
				nvps.add( new BasicNameValuePair("type", "1,2,3,4,5,6") );
	            request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);	
				if(response.getStatusLine().getStatusCode()==200){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					GroupListService groupListService =  new  GroupListService();
					HashMap<String,Object> map = groupListService.myGroupList(rpstr);
					String resCode = "";			
					if(map.containsKey("code")){
						resCode = (String)map.get("code");
					}
					// resCode stays empty when the reply has no code key, which counts as failure,
					// and the version is then not written.
					if("0000".equals(resCode)){
						if(map.containsKey("allGroups")){
							LinkedList<Group>  l = (LinkedList<Group>) map.get("allGroups");
							//保存我的群列表
							saveLocal(l);
							// The version is written once saveLocal returns. saveLocal only starts
							// the member and address-book threads, so the version is recorded
							// before they complete, and a failed member download is not retried on
							// the next start.
							new UserVersionDAO(context).add(loginUserInfo.getUser_id(), loginUserInfo.getAllVersion().get("group_user"), null, null);
						}
					}
				}
			}catch(SocketException e) {
				e.printStackTrace();
			}catch(ClientProtocolException e) {
				e.printStackTrace();	
			}catch(SocketTimeoutException e) {
				e.printStackTrace();	
			}catch(BusinessRuntimeException e) {
				e.printStackTrace();		
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
