/*
 * Runs the launch screen: it checks the network, reads the installed version and device id, then
 * runs CheckVersion on the ThreadFactory dispatcher. CheckVersion may offer an update download,
 * whose outcome comes back through downHandler; otherwise it calls login(). login() either
 * re-sends the stored credentials through CheckUser, which on success calls setLoginUserInfo to
 * start the message service and choose the next screen, or fires syncStat and opens
 * PlatformActivity. The background runnables share the fields msg, check_msg, username, pwd,
 * DEVICE_ID, version and verCode, and they reach the UI only through mHandler.post or the dialog
 * callbacks.
 */
package com.bratevex.xmds.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.bratevex.im.thread.ThreadFactory;
import com.bratevex.xmds.android.activity.PlatformActivity;
import com.bratevex.xmds.android.activity.LoginActivity;
import com.bratevex.xmds.android.activity.PlatformMainActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.bnservice.IMMessageGetService;
import com.bratevex.xmds.android.bnservice.IMMsgServiceUtil;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.common.AppFileDownUtils;
import com.bratevex.xmds.android.db.DBHelper;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.user.UserService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.PasswordMD5;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.login.LoginUserDao;
import com.bratevex.xmds.android.vo.login.LoginUserVO;

import java.io.File;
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

/**
 * 应用程序启动界面 
 */
public class MainActivity extends Activity {
	
	/**
	 * Created in onResume on both branches and reused by every background runnable's posted
	 * dialog; onDestroy closes it.
	 */
	private BNDialog dia;//提示对话框 
	
	/**
	 * Built during field initialisation on the thread that creates the activity, so runnables
	 * posted to it from dispatcher threads run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Written only by CheckVersion.run; its finally block shows a dialog only when this is
	 * non-empty, so every successful path leaves it empty.
	 */
	private String msg;
	private String version;
	private int verCode;
	
	/**
	 * Starts empty and is filled in onResume before any request runnable is dispatched; it is sent
	 * as device_id by both CheckUser and syncStat.
	 */
	private String DEVICE_ID="";//设备ID
	/**
	 * CheckUser clears this at start and sets it only on failure; a non-empty value leads to the
	 * dialog that sends the user to LoginActivity.
	 */
	String check_msg = "";
	 /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Without a network nothing is dispatched; the dialog's button only finishes the activity.
    	if(!APPConstants.isNetWork(this)) {
    		dia = new BNDialog(this);
    		dia.show("当前网络不可用，请检查你的网络设置", new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					finish();
					dia.close();
				}
			});
    	}else {
    		// version and verCode must be set before CheckVersion starts, because both it and
    		// syncStat read them from the background thread.
    		version = getVerName();
    		verCode = getVerCode();
    		BNLog.e("当前安装的APK版本号", version+"");
    		
    		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 
    		DEVICE_ID=tm.getDeviceId();
    		
    		dia = new BNDialog(this);
    		
    		// Must exist before CheckVersion runs, because the update dialog hands it to
    		// AppFileDownUtils; what 2 shows a failure notice and then logs in, what 3 asks
    		// whether to install, and any other value is ignored.
    		downHandler = new Handler() {
    			@Override
    			public void handleMessage(Message msg) {
					if(msg.what == 2) {
						dia.show("文件下载失败，请去官网自行下载，现在进入APP",  new View.OnClickListener() {
								@Override
								public void onClick(View v) {	
									dia.close();
									login();
								}
						});
					}else if(msg.what == 3) {//下载文件后提示
		            	 // Cancelling the install prompt continues to login(); confirming opens
		            	 // the installer and does not call login().
		            	 AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this)
		            	                              .setTitle("提示")
		            	                              .setMessage("新版本纳税服务平台已经下载完成，你要现在就安装吗？")
		            	                              .setNegativeButton("取消", new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(DialogInterface dialog, int which) {
															login();
						    				    	        dialog.dismiss();
														}
													})
		            	                              .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    							   
														@Override
														public void onClick(DialogInterface dialog, int which) {
															 // The installer is pointed at a fixed APK file name
															 // at the root of external storage and opened by its
															 // package-archive MIME type.
															 File sdcardDir =Environment.getExternalStorageDirectory();
					    				    	    	     File saveFilePath = new File(sdcardDir, "WEIQUNAndroid.apk");
					    				    	    	    Uri uri = Uri.fromFile(saveFilePath);
					    				    	    	    
					    				    	    	    Intent intent = new Intent(Intent.ACTION_VIEW);
					    				    	    	    intent.setDataAndType(uri,"application/vnd.android.package-archive");
					    				    	    	    startActivity(intent);
					    				    	    	    dialog.dismiss();
														}
				    								});
		            	 AlertDialog ad=builder.create();
		            	 ad.show();
					}
				}
			};
    		
    		//线程调用
    		ThreadFactory.getThreadDispatcher().process(new CheckVersion());
    	}
    }
	
    /**
     * Chooses between automatic login with the stored account and entry without login, depending
     * on whether LoginUserDao returns a row.
     */
    public void login() {
    	LoginUserDao dao = new LoginUserDao(this);
    	LoginUserVO VO = dao.getLoginUser();
    	//从数据库里获取登录用户的信息
    	if(VO!=null) {
    		// The fields are filled before CheckUser is dispatched, because its run reads them on
    		// another thread.
    		username = VO.getUsername();
    		pwd = VO.getPassword();
    		ThreadFactory.getThreadDispatcher().process(new CheckUser());
    	}else {//若没有登录用户的信息，则跳到应用主界面
    		// syncStat is dispatched and not awaited; the activity moves to PlatformActivity and
    		// finishes at once, whatever the stats request does.
    		ThreadFactory.getThreadDispatcher().process(new syncStat());
    		Intent intent = new Intent();
    		intent.setClass(MainActivity.this, PlatformActivity.class);
    		MainActivity.this.startActivity(intent);
    		MainActivity.this.finish();
    	}
    	
    }
    
    private String username;
    private String pwd;
    
    /** 登录检测 **/
    class CheckUser implements Runnable {

		@Override
		public void run() {
			try{
				// Cleared so that a message left by an earlier run does not trigger the failure
				// dialog.
				check_msg="";
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(MainActivity.this);
				// Every request URL in this class is built the same way: protocol, host, ":" and
				// port, then context name and endpoint path.
				String url =APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.loginUrl;
				
				HttpPost request = new HttpPost(url);
				List <NameValuePair> loginParams = new ArrayList <NameValuePair> ();
				loginParams.add(new BasicNameValuePair("username", username));
				loginParams.add(new BasicNameValuePair("password", pwd));
				loginParams.add(new BasicNameValuePair("device_id", DEVICE_ID));
				request.setEntity(new UrlEncodedFormEntity(loginParams, "UTF-8"));
				// Asks for a compressed reply; the body is then read through
				// UnGzip.getInpustreamAsString.
				request.addHeader("Accept-Encoding", "gzip, deflate"); //加压
				HttpResponse response = httpClient.execute(request);
				
				int code =response.getStatusLine().getStatusCode();
				if(code==200){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());	//加压
					BNLog.e("登录验证返回报文", rpstr);
					// UserService turns the reply into a map; only code "0000" takes the path that
					// stores credentials and leaves check_msg empty.
					Map<String,Object> resMap = new UserService().getLoginUserInfo(rpstr);
					String returnCode = (String)resMap.get("code");
					if("0000".equals(returnCode)) {
						HashMap<String, String> lastVersionMap = new HashMap<String, String>();
						if(resMap.containsKey("version")) {
							lastVersionMap = (HashMap)resMap.get("version");
						}
						//缓存用户名和密码
						SharedPreferences sh = getSharedPreferences("LOGIN_INFO", 0);
						// LOGIN_INFO is cleared before USER and PWD are written below, so no other
						// keys survive a successful login.
						sh.edit().clear().commit();
						DBHelper dbHelper = DBHelper.getInstance(MainActivity.this);
						
						// Locks the shared DBHelper instance so that this delete-then-insert
						// excludes any other code locking the same object; afterwards loginuser
						// holds exactly one row, the current account.
						synchronized ( dbHelper ) {//必须添加同步
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						String sql="INSERT INTO loginuser(username,password) "+
					  			   "VALUES (?,?)";
						db.delete("loginuser", null, null);
						db.execSQL(sql, new Object[]{username, pwd});
						db.close();
						}
						// The same username and password are also kept in LOGIN_INFO, with each
						// put committed separately.
						sh.edit().putString("USER", username).commit();
						sh.edit().putString("PWD", pwd).commit();
						//将登录用户信息放到成员变量里
						setLoginUserInfo(resMap);
					}else {
						// A server-supplied message is preferred; the generic text is used only
						// when the reply has none.
						if(resMap.containsKey("message")) {
							check_msg = (String) resMap.get("message");
						}else {
							check_msg="登录验证失败，请重新登录";
						}
					}
					
				}else{
					check_msg="登录验证失败，请重新登录";
				}
			}catch (SocketTimeoutException e) {
				// Each failure kind maps to its own text; BusinessRuntimeException shows its own
				// message, and anything else, including errors thrown by setLoginUserInfo, falls
				// to the last catch.
				check_msg="通信超时,请重新登录";
			}catch (ProtocolException e) {
				check_msg="通信协议错误，请重新登录";
			}catch (SocketException e) {
				check_msg="请求出错，请重新登录";
			}catch(BusinessRuntimeException e) {
				check_msg=e.getMessage();
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
				check_msg="登录验证失败，请重新登录";
			}finally{
				// On success check_msg is still empty and no dialog appears; on any failure the
				// dialog's button opens LoginActivity and finishes this screen.
				if(null!=check_msg&&!"".equals(check_msg)){
					mHandler.post(new Runnable(){  			 
						public void run() {			 
								dia.show(check_msg, new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Intent intent = new Intent();
										intent.setClass(MainActivity.this, LoginActivity.class);
										MainActivity.this.startActivity(intent);
										MainActivity.this.finish();
									}
								});
						}  
					});
				}
			}
		}
    	
    }
	
    /**
     * Sends one form post with device id, version code and name, OS type, model and OS release;
     * the status is read and discarded, and every exception is swallowed, so this never affects
     * navigation.
     */
    class syncStat implements Runnable {
		@Override
		public void run() {
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(MainActivity.this); 
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.mobileStat;
				HttpPost request = new HttpPost(url);
				List <NameValuePair> nvps = new ArrayList <> ();
				nvps.add(new BasicNameValuePair("device_id",DEVICE_ID));
		    	// When getVerCode failed, this sends "-1".
		    	nvps.add(new BasicNameValuePair("version_code",verCode+""));
				nvps.add(new BasicNameValuePair("version_name",version));
				nvps.add(new BasicNameValuePair("os_type","ANDROID"));
				nvps.add(new BasicNameValuePair("device",android.os.Build.MODEL));
				nvps.add(new BasicNameValuePair("os_version",android.os.Build.VERSION.RELEASE));
				request.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate"); //加压
				HttpResponse response = httpClient.execute(request);
				response.getStatusLine().getStatusCode();
			} catch (SocketTimeoutException e) {
			}catch(ProtocolException e){
			}catch(SocketException e){
			}catch(BusinessRuntimeException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    }
    /** 设置登录用户信息 **/
    public void setLoginUserInfo(Map<String,Object> map) {
    	// Fills the LoginUserInfo singleton from the reply map and marks it logged in before
    	// anything reads it.
    	LoginUserInfo loginInfo = LoginUserInfo.getIntance();
			
			loginInfo.setLogin(true);
			
			// Every entry in the Wi-Fi list overwrites the name and MAC, so the last entry that
			// has each key wins.
			List<Map<String, String>> temp = APPConstants.getWifiName(MainActivity.this);
			if(temp != null && temp.size() > 0) {
				for(Map<String,String> temp_wifi:temp) {
					if(temp_wifi.containsKey("ssid")) {
						loginInfo.setWifi_name(temp_wifi.get("ssid"));
					}
					if(temp_wifi.containsKey("mac")) {
						loginInfo.setWifi_mac(temp_wifi.get("mac"));
					}
				}
			}
			
			
			// Each field is copied only when its key is present, so a key missing from the reply
			// leaves the singleton's earlier value unchanged.
			if(map.containsKey("user_id")) {
				loginInfo.setUser_id((String)map.get("user_id"));
			}
			if(map.containsKey("nick")) {
				loginInfo.setNick((String)map.get("nick"));
			}
			if(map.containsKey("password")) {
				loginInfo.setPassword((String)map.get("password"));
			}
			if(map.containsKey("user_code")) {
				loginInfo.setUser_code((String)map.get("user_code"));
			}
			if(map.containsKey("mail")) {
				loginInfo.setMail((String)map.get("mail"));
			}
			if(map.containsKey("mobile")) {
				loginInfo.setMobile((String)map.get("mobile"));
			}
			
			if(map.containsKey("kouhao")) {
				loginInfo.setKouhao((String)map.get("kouhao"));
			}
			
			if(map.containsKey("sex")) {
				loginInfo.setSex((String)map.get("sex"));
			}
			
			if(map.containsKey("photo")) {
				loginInfo.setPhoto((String)map.get("photo"));
			}
			if(map.containsKey("realname")) {
				loginInfo.setRealname((String)map.get("realname"));
			}
			if(map.containsKey("external_id")) {
				loginInfo.setExternal_id((String)map.get("external_id"));
			}
			if(map.containsKey("org_id")) {
				// org_id is copied into both org_id and default_org_id.
				loginInfo.setOrg_id((String)map.get("org_id"));
				loginInfo.setDefault_org_id((String)map.get("org_id"));
			}
			if(map.containsKey("org_name")) {
				loginInfo.setOrg_name((String)map.get("org_name"));
			}
			if(map.containsKey("org_site_url")) {
				loginInfo.setOrg_site_url((String)map.get("org_site_url"));
			}
			if(map.containsKey("user_type")) {
				loginInfo.setUser_type((String)map.get("user_type"));
			}
			if(map.containsKey("version")) {
				loginInfo.setAllVersion((HashMap)map.get("version"));
			}
			
			//纳税平台信息 begin
			if(map.containsKey("org_pt_id")) {
				loginInfo.setOrg_pt_id((String)map.get("org_pt_id"));
			}
			if(map.containsKey("org_pt_name")) {
				loginInfo.setOrg_pt_name((String)map.get("org_pt_name"));
			}
			if(map.containsKey("org_pt_pic_url")) {
				loginInfo.setOrg_pt_pic_url((String)map.get("org_pt_pic_url"));
			}
			//纳税平台信息 end
			//首先判断服务是否启动，如果服务没有启动，启动服务，如果服务已经启动，更新登录用户
			if(!APPConstants.isServiceRunning(MainActivity.this,
						"com.bratevex.xmds.android.bnservice.IMMessageGetService")) {
				// Starts IMMessageGetService when it is not running; otherwise
				// IMMsgServiceUtil.startService is used, which the comment above says updates the
				// logged-in user.
				Intent intent = new Intent(MainActivity.this,
						IMMessageGetService.class);
				startService(intent);
			}else {
					IMMsgServiceUtil util = new IMMsgServiceUtil(MainActivity.this);
					util.startService();
			}
			
			// isM becomes true only for a non-null, non-empty org_id.
			boolean isM = false;
			//org_id不为空，跳转到纳税服务平台
			//org_id  为空，跳转到平台
			if(loginInfo.getOrg_id()!=null&&!"".equals(loginInfo.getOrg_id())) {
				isM = true;
			}
			
			// Routing: an empty org_id or org_id "1" goes to PlatformMainActivity with target
			// PLATFORM; any other org_id goes to WQMainActivity with target APP. Every path sets
			// IS_LOGIN true and finishes this activity.
			if(!isM) {//平台
				Intent intent = new Intent();
				intent.putExtra("IS_LOGIN", true);
				intent.putExtra("target", "PLATFORM");
				intent.setClass(MainActivity.this, PlatformMainActivity.class);
				startActivity(intent);
				MainActivity.this.finish();
			}else {//app 或者 平台(org_id == 1时)
				Intent intent = new Intent();
				intent.putExtra("IS_LOGIN", true);
				if("1".equals(loginInfo.getOrg_id())) {
					intent.putExtra("target", "PLATFORM");//平台
					intent.setClass(MainActivity.this, PlatformMainActivity.class);
				}else {
					intent.putExtra("target", "APP");//app
					intent.setClass(MainActivity.this, WQMainActivity.class);
				}
				startActivity(intent);
				MainActivity.this.finish();
			}
		
    }
    
    /**
     * Returns -1 when the lookup fails; isNewVersion treats -1 or 0 as "no update".
     */
    public int getVerCode(){
    	int verCode = -1;
    	try{
    		verCode = this.getPackageManager().getPackageInfo("com.bratevex.xmds.android", 0).versionCode;
    	}catch(Exception e){
    		System.out.println("版本号获取异常:"+e.getMessage());
    	}
    	
    	return verCode;
    }
    
    /**
     * Returns "-1" when the lookup fails.
     */
    public String getVerName(){
    	String verName = "-1";
    	try{
    		verName = this.getPackageManager().getPackageInfo("com.bratevex.xmds.android", 0).versionName;
    	}catch(Exception e){
    		System.out.println("版本号获取异常:"+e.getMessage());
    	}
    	
    	return verName;
    }
    
    public Handler downHandler;
    /**
     * 检查更新
     * @param versionName 更新服务器上APK的版本
     * @param currentVersionName 当前安装APK的版本
     * @param currentCode 当前安装APK的版本号
     * @return 服务器上是否可更新
     */
    public static boolean isNewVersion(String versionName,String currentVersionName,int currentCode) {
    	// Only the first two dot-separated parts are used. For example, "5.3" against currentCode
    	// 4 gives true; against currentCode 5 with current name "1.2" it compares 3 > 2 and gives
    	// true. A single part such as "5", or a null or empty name, gives false. A non-numeric
    	// part throws NumberFormatException, which reaches CheckVersion's general catch.
    	boolean isNew = false;
    	if(null!=versionName&&!"".equals(versionName)){
    		String[] versions=versionName.split("\\.");
    		if(versions.length>1){
    			long code=Long.parseLong(versions[0]);
    			String name=versions[1];
    			// This runs after the server parts are parsed, so a malformed server version
    			// throws before this early return.
    			if(currentCode==0||-1==currentCode){
    				return false;
    			}
    			if(code>currentCode){
    				isNew = true ;
    			}else if(code>=currentCode){
    				String [ ] current_Versions= currentVersionName.split("\\.");
    				if(current_Versions.length>1){
    					   Long.parseLong(current_Versions[0]);
    					   String current_name=current_Versions[1];
    					   if(Long.parseLong(name)>Long.parseLong(current_name)){
    						   isNew = true ;
    					   }else if(Long.parseLong(name)<=Long.parseLong(current_name)){
    						   
    					   }
    				}
    			}
    		}
    	}
    	return isNew;
    }
    private String sign;
    /**
     * 版本更新检查
     */
    class CheckVersion implements Runnable {
        @Override
        public void run() {
        	// Cleared so that only this run's failures reach the finally dialog.
        	msg="";
        	try{
        		// With no signature the run returns before any request; msg is still empty, so the
        		// finally block adds no dialog, and closing this dialog does not call login().
        		String sign = getSign(MainActivity.this); // 获取签名信息

            	if(sign==null || "".equals(sign)) { 
            		BNLog.e("APK签名", sign+"");
            		mHandler.post(new Runnable(){
            			@Override
            			public void run() {
            				dia.show("无法获取签名信息，请重新安装", new View.OnClickListener() {	
        						@Override
        						public void onClick(View v) {
        							dia.close();
        						}
            				});
            			}
            		});
            		return ;
            	}else if(sign.length() > 32) {
            		// A signature longer than 32 characters is replaced by PasswordMD5.getMD5 of
            		// its first 32 characters; for a 40-character string, only characters 0 to 31
            		// are hashed. Shorter values are sent unchanged.
            		sign = PasswordMD5.getMD5(sign.substring(0,32));
            	}
            	MainActivity.this.sign = sign;
            	long start = System.currentTimeMillis();
            	HttpClient httpClient = HttpClientUtil.getSafeHttpClient(MainActivity.this); 
            	String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.checkVersionUrl;
            	BNLog.e("加插版本的URl", url);
            	List <BasicNameValuePair> npv = new LinkedList <BasicNameValuePair> ();
            	// Lists the keys the server is asked for; the loop below handles only bbh,
            	// app_wifi, app_wifi_tips, apkupd and the three notice keys.
            	npv.add(new BasicNameValuePair("key", "bbh,apksign,app_wifi,app_wifi_tips,app_pdj_ip,apkupd,notice_msg,notice_start_time,notice_end_time"));
            	npv.add(new BasicNameValuePair("apksign", sign));
                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(npv,"UTF-8"));
                request.addHeader("Accept-Encoding", "gzip, deflate"); //加压
                HttpResponse response = httpClient.execute(request);
                
                // The elapsed time is used only for the log line below.
                long time = System.currentTimeMillis()-start;
                BNLog.e("请求耗时", time+",wifi是否启用："+APPConstants.isOpenWifi(MainActivity.this)+"，3G是否启用："+APPConstants.isMobileOpen(MainActivity.this));
                int code =response.getStatusLine().getStatusCode();
                
                if(code==200){
                	String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());	//加压
                	BNLog.e("请求返回结果", rpstr);
                	if(null!=rpstr&&!"".equals(rpstr)){
                		// The reply is read as "code,key=value|key=value". For
                		// "0000,bbh=5.3|apkupd=text", index 0 is "0000" and index 1 is the pair
                		// list. A reply with no comma makes checkInfos[1] throw, which the general
                		// catch turns into a skip message.
                		String[] checkInfos=rpstr.split(",");
                		String resCode = checkInfos[0];//返回代码
                        if(resCode!=null&&"0000".equals(resCode)){//服务器返回的成功代码
                        	BNLog.e("resCode", resCode+"");
                        	String resVersion="";
                        	
                        	String values="";
                    		String apkupd="";
                        	
                        	if(checkInfos[1] != null && !"".equals(checkInfos[1])) {
                        		values = checkInfos[1];
                        	}
                        	
                        	// 返回内容格式：key=value|key=value...
                        	if(values!=null&&!"".equals(values)){
                        		String [ ] ss=values.split("\\|");	
                        		if(ss!=null&&ss.length>0){
                        			for(String s:ss){
                        				if(s!=null&&!"".equals(s)){
                        					// Only the text between the first and second "=" is
                        					// taken as the value, and pairs with an empty or
                        					// missing value are skipped.
                        					String[] ss_=s.split("=");
                        					if(ss_!=null&&ss_.length>0&&ss_[0]!=null&&!"".equals(ss_[0])){
                        						String key=ss_[0];
                        						if(ss_.length < 2 || ss_[1] == null || "".equals(ss_[1])) {
                        							continue;
                                				}
                        						String value=ss_[1];
                        						// bbh becomes the version to compare and apkupd
                        						// becomes the update prompt text; the remaining keys
                        						// are stored in static APPConstants fields.
                        						if ("bbh".equals(key)) {
                            						resVersion = value;
                            					} else if ("app_wifi".equals(key)) {
                            						APPConstants.wifi_name = value;
                            					} else if ("app_wifi_tips".equals(key)) {
                            						APPConstants.wifi_tips = value;
                            					} else if ("apkupd".equals(key)) {
                            						apkupd = value;
                            					} else if ("notice_msg".equals(key)) {
                            						APPConstants.NOTICE_MSG = value;
                            					} else if ("notice_start_time".equals(key)) {
                            						APPConstants.NOTICE_START_TIME = value;
                            					} else if ("notice_end_time".equals(key)) {
                            						APPConstants.NOTICE_END_TIME = value;
                            					}
                        					}
                        				}
                        			}
                        		}
                        	}
                        	
                        	BNLog.e("发布的APK版本", resVersion+"");
                        	//判断版本
                        	if(isNewVersion(resVersion, version, verCode)) {	
                        		// This final local shadows the field msg, so the field stays empty
                        		// and the finally block shows nothing on top of the update prompt.
                        		final String msg = apkupd;
                        		//提示更新
                        		mHandler.post(new Runnable(){
                        			
                 						@Override
                 						public void run() {
                    	            	 AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this)
                    	                                              .setTitle("软件更新提示")
                    	                                              .setMessage(msg)
                    	                                              .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    														
                    														@Override
                    														public void onClick(DialogInterface dialog, int which) {
						    				    	                                    login();
    														      				   dialog.dismiss();
                    														}
                    									  })
                    	                                              .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    							   
                    														@Override
                    														public void onClick(DialogInterface dialog, int which) {
                    															// Starts the download; its results are handled by
                    															// downHandler, set up in onResume, where what 2 logs
                    															// in anyway and what 3 offers installation.
                    															AppFileDownUtils fileDown = new AppFileDownUtils(MainActivity.this,downHandler);
                						    				        			    fileDown.start();
                    														    	dialog.dismiss();
                    														}
				    								  });
                    	                      AlertDialog ad=builder.create();
                    	                      ad.show();
                						}  
                					});	
                        	}else {
                        		// No newer version: login() runs directly on this background
                        		// thread, and msg stays empty.
                        		login();
                        	}
                        }else if("9999".equals(resCode)){//Code=9999表示非法的apk文件
                        	// For code "9999" the dialog's button closes the dialog and finishes
                        	// the activity without logging in.
                        	mHandler.post(new Runnable(){
                     			public void run() {			
                     						dia.show("您的apk文件可能被非法篡改，请前往官网下载最新的纳税服务平台客户端", new View.OnClickListener() {
             							public void onClick(View v) {
             								dia.close();
             								finish();					
             						}
             					});
                     				}  
                     			});
                        }else{
                        	// For any other code, the server's second field becomes msg, and the
                        	// finally dialog shows it before continuing to login().
                        	if(checkInfos!=null&&checkInfos[1]!=null)
                        		msg = checkInfos[1];
                        	else
                        		msg="版本检查失败，即将跳过本次版本检查";
                        }
                	}else{
                		msg = "版本检查失败，即将跳过本次版本检查";
                	}
                }else{//服务器错误
                	msg = "版本检查失败，即将跳过本次版本检查";
                }
        	}catch(SocketException e){
        		msg="服务器繁忙，请稍后重试";
        		e.printStackTrace();
        	}catch(ClientProtocolException e){
        		msg="版本检查通信协议错误";
        		e.printStackTrace();
        	}catch(SocketTimeoutException e){
        		msg="服务器连接超时";
        		e.printStackTrace();
        	}catch(BusinessRuntimeException e) {
        		msg=e.getMessage();
        		e.printStackTrace();
        	}catch(Exception e){
            	Log.e("exception", "异常信息", e);
        		msg="请求超时，即将跳过本次版本检查";
        		e.printStackTrace();
        	}finally{
        		// Every failure path has left a non-empty msg, so a failed version check ends in a
        		// dialog whose button still calls login(), and entry into the app is never
        		// blocked.
        		if (msg!=null&&!"".equals(msg)) {
					mHandler.post(new Runnable() {	
						@Override
						public void run() {
							dia.show(msg,  new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {	
									dia.close();
									login();
								}
							});
						}
					});
        		} 
        	}
        }
    	
    }	
    
    /** 获取签名信息 **/
    private String getSign(Context context) {
    	
    	// Joins toCharsString of every signing certificate into one string; returns null if the
    	// package lookup throws.
    	PackageManager pm = context.getPackageManager();
    	StringBuilder builder = new StringBuilder();
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.bratevex.xmds.android", PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            for (Signature signature : signatures) {
                builder.append(signature.toCharsString());
            }
            String sign = builder.toString();
            BNLog.e("获取的签名信息", sign+"");
        	return sign;
        } catch (Exception e) {
            // 如果存在应该不会执行到此
            e.printStackTrace();
        }
        return null;
    }
    
    @Override				
    protected void onDestroy() {
    	try{
    		// The try swallows any exception from close, such as when dia was never created.
    		dia.close();
    	}catch (Exception e) {
		}
    	super.onDestroy();
    }
}
