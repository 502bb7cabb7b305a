/*
 * An Android Service that refreshes the locally stored group list and application data from the
 * server each time it is started. onStart compares the group_user version stored in the local
 * user-version table with the one held in LoginUserInfo. It starts a loadGroup thread when the two
 * differ or no local groups exist. loadGroup posts the group-list request, saves the groups and,
 * on a "0000" code, stores the new version; its finally block then always starts a loadAllApps
 * thread. loadAllApps downloads the applications and then this user's app relations, stores both
 * through APPDao, and signals AppFragment's handler.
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
import com.bratevex.xmds.android.activity.AppFragment;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.app.AppService;
import com.bratevex.xmds.android.service.group.GroupListService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.app.APPDao;
import com.bratevex.xmds.android.vo.app.AppRelation;
import com.bratevex.xmds.android.vo.app.AppVO;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupDAO;
import com.bratevex.xmds.android.vo.user.UserVersion;
import com.bratevex.xmds.android.vo.user.UserVersionDAO;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * 加载组群及应用数据的服务
 */
public class LoadAppService extends Service{

	/**
	 * These four fields are assigned in onStart before any worker thread starts, and both worker
	 * threads read them later.
	 */
	private GroupDAO groupDAO;//组的数据管理
	private Context context;//上下文
	private LoginUserInfo loginUserInfo;//登录信息
	private APPDao appDao;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns no binder, so clients can start this service but not bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		//获取全局的ApplicationContext
		this.getApplicationContext();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {	
		super.onStart(intent, startId);
		// The fields are reassigned on every start, so each start rebuilds the DAOs and re-reads
		// the LoginUserInfo instance.
		context=LoadAppService.this;
		groupDAO=new GroupDAO(context);
		appDao=new APPDao(context);
		loginUserInfo=LoginUserInfo.getIntance();
		
	 	//判断是否需要重新加载组数据
		try {
			boolean isReload=false;
			//获取版本信息
			UserVersionDAO userVersionDAO=new UserVersionDAO(context);
			// A null result, meaning no stored version for this user, is treated below as needing
			// a reload.
			UserVersion userVersion=userVersionDAO.qryUserVersion(loginUserInfo.getUser_id());
			Map<String, String> parammap=new HashMap<String, String>();
			parammap.put("org_id",loginUserInfo.getOrg_id());
			parammap.put("type", "1,2,3,5,6");
			parammap.put("user_id", loginUserInfo.getUser_id());
			// These are the local group rows for this org and user; an empty list forces a
			// download even when the versions match.
			LinkedList<Group> l=groupDAO.qryListByParms(parammap);
			HashMap<String, String> map=loginUserInfo.getAllVersion();
			// A reload is needed when there is no stored version, the stored group_user is empty,
			// or the server's group_user is missing or empty. The stored version is written by
			// the download thread once the group list has been loaded successfully.
			if (userVersion==null||userVersion.getGroup_user()==null||"".equals(userVersion.getGroup_user())
					||map.get("group_user")==null||"".equals(map.get("group_user"))) {
				isReload=true;
			}else if (!userVersion.getGroup_user().equals(map.get("group_user"))) {
				isReload=true;
			}
			
			if (isReload||l.size()==0) {//内部数据已过期，需要重新加载数据
				/**
				 * 获取最新的组数据，并保存至本地
				 * ------做如下操作------
				 * 1.从网络加载组数据
				 * 2.解析网络数据
				 * 3.解析成功后保存至本地sqlLite
				 * 4.异步获取应用数据
				 */
				new Thread(new loadGroup()).start();
			} else {//数据最新
				// The flag is cleared only when no download is started; on the download path this
				// method leaves it unchanged.
				APPConstants.IS_GROUP_USER_LOAD=false;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("loadData异常", e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Each group is added with the current org and user ids plus the fixed values "1" and "3"; a
	 * null or empty list writes nothing.
	 */
	private void saveLocal(LinkedList<Group> list) {
		if (list!=null&&!list.isEmpty()) {
			for (Group group : list) {
				groupDAO.add(group.getId(), group.getName(), group.getPhoto(),
						"1", loginUserInfo.getOrg_id(), "3",
						loginUserInfo.getUser_id(), group.getType());
			}
		}
		
	}

	/**
	 * The work runs on its own thread, which keeps the network calls off the main thread that runs
	 * the service callbacks.
	 */
	class loadGroup implements Runnable{

		/**
		 *加载组群数据并保存至本地，结束后加载应用数据
		 *@see java.lang.Runnable#run() 
		 */
		@Override
		public void run() {
			try {
				// The group-list POST carries user, org and type form fields and asks for a gzip
				// or deflate reply, which UnGzip reads into a string.
				HttpClient httpClient=HttpClientUtil.getSafeHttpClient(context);
				String url=APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"
						+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.myGroupList;
				HttpPost request=new HttpPost(url);
				List<NameValuePair> nvps=new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("user_id",loginUserInfo.getUser_id()));
				nvps.add(new BasicNameValuePair("org_id",loginUserInfo.getOrg_id()));
				nvps.add(new BasicNameValuePair("type", "1,2,3,4,5,6"));
				request.setEntity(new UrlEncodedFormEntity(nvps,HTTP.UTF_8));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				//发出HTTP request  
				HttpResponse response=httpClient.execute(request); 
				
				//判断应答码   
				if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity()
							.getContent());
					GroupListService gls=new GroupListService();
					// The parsed map should carry "code", and on success "allGroups" as a
					// LinkedList<Group>; a missing "code" leaves resCode empty, which counts as
					// failure.
					HashMap<String, Object> map_result=gls.myGroupList(rpstr);
					String resCode="";
					if (map_result.containsKey("code")) {
						resCode=(String)map_result.get("code");
					}
					if ("0000".equals(resCode)) {//请求成功
						
						// The version is stored after saveLocal, so if saving throws, no version
						// is recorded and the next start downloads again. The version is also
						// stored when "allGroups" is absent.
						if (map_result.containsKey("allGroups")) {//保存数据至本地
							LinkedList<Group> l=(LinkedList<Group>) map_result.get("allGroups");
							saveLocal(l);
						}
						//保存用户版本数据
						new UserVersionDAO(context).add(loginUserInfo.getUser_id(),
								loginUserInfo.getAllVersion().get("group_user"), null, null);
					}else {//请求失败
						map_result.containsKey("message");
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			}catch (SocketTimeoutException e) {//连接超时
				e.printStackTrace();
			}catch (BusinessRuntimeException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// This runs whether the group download succeeded, failed or threw, so apps are
				// always loaded after a group reload attempt.
				new Thread(new loadAllApps()).start();
			}
		}
		
	}
	
	/**
	 * 获取所有app的子线程
	 */
	class loadAllApps implements Runnable{

		/**
		 * This field holds the reason for a failed load; it stays empty on full success and is
		 * logged in the finally block.
		 */
		private String app_msg="";
		/**
		 *@see java.lang.Runnable#run() 
		 */
		@Override
		public void run() {
			try {
				HttpClient httpClient=HttpClientUtil.getSafeHttpClient(context);
				String url=APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"
						+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.getApps;
				HttpPost request=new HttpPost(url);
				// The apps request carries no form fields, only the encoding header.
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response=httpClient.execute(request);
				int code=response.getStatusLine().getStatusCode();
				if (code==HttpStatus.SC_OK) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity()
							.getContent());
					AppService appService=new AppService();
					HashMap<String, Object> map_result=appService.getApps(rpstr);
					String resCode="";
					if (map_result.containsKey("code")) {
						resCode=(String)map_result.get("code");
					}
					if ("0000".equals(resCode)) {//请求成功
						// IS_UPLOAD_APP is cleared as soon as the app list returns "0000", before
						// the list is saved or the relations are fetched. Apps are saved only when
						// "apps" holds a non-empty list.
						APPConstants.IS_UPLOAD_APP=false;
						if (map_result.containsKey("apps")) {//保存数据至本地
							LinkedList<AppVO> l=(LinkedList<AppVO>) map_result.get("apps");
							if (l!=null) {
								if (l.size()>0) {
									appDao.saveApps(l);//保存app
								}
							}
						}
						//加载app组织对应数据
						String url_orgApp=APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"
								+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.getAppRelation;
						HttpPost request_orgapp=new HttpPost(url_orgApp);
						List<NameValuePair> nvps=new ArrayList<NameValuePair>();
						nvps.add(new BasicNameValuePair("user_id",loginUserInfo.getUser_id()));
						request_orgapp.setEntity(new UrlEncodedFormEntity(nvps,HTTP.UTF_8));
						request_orgapp.addHeader("Accept-Encoding", "gzip, deflate");
						// The relation request reuses the same HttpClient and is sent only after
						// the app list succeeds. A non-200 reply here sets no app_msg, so nothing
						// is logged for it.
						HttpResponse response_orgapp=httpClient.execute(request_orgapp);
						int code_orgapp=response_orgapp.getStatusLine().getStatusCode();
						if (code_orgapp==HttpStatus.SC_OK) {
							String rpstr_orgapp = UnGzip.getInpustreamAsString(response_orgapp.getEntity()
									.getContent());
							UParamParser parser = new UParamParser();
							// The relation reply is parsed as XML into a UParam tree, unlike the
							// earlier replies, which go through the service parsers.
							UParam up = parser.XmlToUParam(rpstr_orgapp);
							String orgapp_coede=up.getString("code");
							String orgapp_message=up.getString("message");
							if ("0000".equals(orgapp_coede)) {
								UParam up1 = (UParam)up.getObject("items");
								// Each entry under "items" becomes one AppRelation saved on its
								// own. An absent or empty items list saves nothing but still sends
								// the refresh message.
								if (up1!=null&&up1.list()!=null&&!up1.list().isEmpty()) {
									for(UParam p : up1.list()) {
										AppRelation appRelation=new AppRelation();
										appRelation.setId(p.getString("id"));
										appRelation.setApp_id(p.getString("app_id"));
										appRelation.setIstj(p.getString("istj"));
										appRelation.setOrg_type(p.getString("org_type"));
										appRelation.setTarget_type(p.getString("target_type"));
										appRelation.setTarget_id(p.getString("target_id"));
										appRelation.setXuhao(p.getString("xuhao"));
										appDao.saveAppRelation(appRelation);
									}
								}
								
								//通知刷新
								if (AppFragment.refeshHandler!=null) {
									Message message=new Message();
									message.what=2019;
									AppFragment.refeshHandler.sendMessage(message);
								}
							}else {//请求失败，记录错误信息
								// A non-empty server message is kept as the reason; otherwise the
								// fixed fallback text is used.
								if (orgapp_message!=null&&!"".equals(orgapp_message)) {
									app_msg=orgapp_message;
								}else {
									app_msg="获取应用数据失败";
								}
							}
						}
					}else {//请求失败，记录错误信息
						if (map_result.containsKey("message")) {
							app_msg=(String)map_result.get("message");
						}else {
							app_msg="获取应用数据失败";
						}
					}
				}else {
					// Any non-200 status on the app-list request is recorded with this timeout
					// text.
					app_msg="请求超时";
				}
			} catch (SocketException e) {
				app_msg="请求超时，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				app_msg="通信协议错误";
				e.printStackTrace();
			}catch (SocketTimeoutException e) {//连接超时
				app_msg="服务器连接超时";
				e.printStackTrace();
			}catch (BusinessRuntimeException e) {
				app_msg=e.getLocalizedMessage();
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("加载应用出现异常", e.getMessage(),e);
				app_msg="服务器繁忙，请稍后重试";
				e.printStackTrace();
			}finally{
				//记录加载失败的原因
				if (app_msg!=null&&!"".equals(app_msg)) {
					Log.e("加载应用出现异常LoadDataService:",app_msg);
				}
			}
		}
		
	}
}
