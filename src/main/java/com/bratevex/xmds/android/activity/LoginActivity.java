/*
 * Runs the sign-in screen. It checks that the name and password fields are filled, then a worker
 * thread posts the user name, an MD5 digest of the password and the device ID to the login URL. On
 * a "0000" reply it rewrites the local loginuser and user tables and can remember the name and
 * digest in the LOGIN_INFO preferences. It then copies the reply into the shared LoginUserInfo
 * singleton and opens the platform or site main screen. When the local group table lacks ordinary
 * groups or type-4 circles, a second thread downloads them before the message service is started
 * or restarted.
 */
package com.bratevex.xmds.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.bnservice.IMMessageGetService;
import com.bratevex.xmds.android.bnservice.IMMsgServiceUtil;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.db.DBHelper;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.group.GroupListService;
import com.bratevex.xmds.android.service.user.UserService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.PasswordMD5;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupDAO;

import java.io.InputStream;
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

/**
 * Clicks on the login button, password field and lost-password link are routed to onClick through
 * setOnClickListener(this), so BratevexActivity must supply the click-listener type; focus changes
 * are handled here directly.
 */
public class LoginActivity extends BratevexActivity implements OnFocusChangeListener{
	private CheckBox IS_RMB_USER;
	private EditText UserName;
	private EditText UserPwd;
	private Button loginBtn;
	private TextView LOST_PWD;
	private TextView goinReg;
	
	InputMethodManager im ;
	/**
	 * Created during field initialisation on the thread that builds the activity, so runnables
	 * posted from worker threads run on that thread.
	 */
	private Handler mHandler = new Handler();
	
	private BNWaitDialog wd;
	/**
	 * Written by LoginAction and read by the toast runnable posted in its finally block; an empty
	 * value means no toast is shown.
	 */
	private String msg;
	private GroupDAO groupDao ;
	/**
	 * Process-wide singleton that setLoginUserInfo fills in; uploadGroups also reads its user and
	 * org IDs.
	 */
	LoginUserInfo loginInfo = LoginUserInfo.getIntance();
	
	private DBHelper helper ;
	/**
	 * Shared connection that saveLoginInfo and LoginAction close after each write; both reopen it
	 * through helper when isOpen() is false, under a lock on helper.
	 */
	private SQLiteDatabase db ;
	private String loginUser;
	/**
	 * Read once in initView and sent as the device_id form field with every login request.
	 */
	private String DEVICE_ID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login);
		this.im = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.initView();
	}
	public void initView(){
		
		helper = DBHelper.getInstance(this);  
		db = helper.getWritableDatabase();
			
		this.wd = new BNWaitDialog();
		groupDao=new GroupDAO(this);

		// Prefills the name field with the remembered user, or with an empty string when nothing
		// was saved.
		loginUser=this.getSharedPreferences("LOGIN_INFO", Activity.MODE_PRIVATE).getString("USER","");
		
		this.UserName = (EditText)this.findViewById(R.id.login_user_name);
		this.UserName.setText(loginUser);
		this.UserName.setOnFocusChangeListener(this);
		
		this.UserPwd = (EditText)this.findViewById(R.id.login_user_pwd);
		// onClick only acts on the login button and lost-password IDs, so a click on this field
		// changes nothing.
		this.UserPwd.setOnClickListener(this);
		this.UserPwd.setOnFocusChangeListener(this);
		
		this.loginBtn = (Button)this.findViewById(R.id.login_btn);
		this.loginBtn.setOnClickListener(this);
		
		this.IS_RMB_USER = (CheckBox)this.findViewById(R.id.is_remeber_user);
		
		this.LOST_PWD = (TextView)this.findViewById(R.id.login_lost_pwd);
		this.LOST_PWD.setOnClickListener(this);
		
		this.goinReg = (TextView)this.findViewById(R.id.login_goin_reg);
		this.goinReg.setOnClickListener(new  OnClickListener (){
			public void onClick(View arg0) {
				Intent intent  = new Intent (LoginActivity.this,RegisterActivity.class);
				LoginActivity.this.startActivity(intent);
				// Finishes this screen after starting registration, so the back key does not
				// return here.
				LoginActivity.this.finish();
			}
		});
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICE_ID = tm.getDeviceId();
	}
	/**
	 * Chooses the action by view ID; any other registered view is ignored.
	 */
	public void onClick(View v){
		if(v.getId() == R.id.login_btn){
			this.submitDate();
		}else if(v.getId() == R.id.login_lost_pwd){
			Intent intent = new Intent();
			intent.setClass(this, FindPwdActivity.class);
			this.startActivity(intent);
		}
	}
	/**
	 * Returns true only when both fields are non-empty. The name is checked first, so at most one
	 * toast appears, for example "please enter user name" when both are blank.
	 */
	public boolean CheakDate(){
		boolean Check = false;
		String LoginName = this.UserName.getText().toString();
		if(LoginName == null || "".equals(LoginName)){
			this.mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(LoginActivity.this, "请输入用户名", Toast.LENGTH_LONG).show();
				}
			});
		}else{
			String pwd = this.UserPwd.getText().toString();
			if(pwd == null || "".equals(pwd)){
				this.mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_LONG).show();
					}
				});
			}else{
				Check = true;
			}
		}
		return Check;
	}
	/**
	 * Runs on the UI thread from onClick, so the no-network toast is shown directly; only the
	 * request itself moves to a new thread.
	 */
	public void submitDate(){
		if(this.CheakDate()){
			if(APPConstants.isNetWork(this)){
				new Thread(new LoginAction()).start();
			}else{
				Toast.makeText(this, "没有可用的网络连接，请检查网络设置", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * 登录成功后的处理
	 * @param map
	 */
	public void setLoginUserInfo(Map<String,Object> map){
		// Called from the LoginAction worker thread after a "0000" reply. Each key is copied only
		// if present, so a missing key leaves whatever the singleton already held.
		loginInfo.setLogin(true);
		
		//保存wifi名称与mac
		List<Map<String,String>> temp = APPConstants.getWifiName(this);
		if(temp!=null && temp.size()>0){
			// With several entries, each one overwrites the last, so the final ssid and mac win.
			for(Map<String,String> temp_wifi:temp){
				if(temp_wifi.containsKey("ssid")){
					loginInfo.setWifi_name(temp_wifi.get("ssid"));
				}
				if(temp_wifi.containsKey("mac")){
					loginInfo.setWifi_mac(temp_wifi.get("mac"));
				}
			}
		}
		
		if(map.containsKey("user_id")){
			loginInfo.setUser_id((String)map.get("user_id"));
		}
		if(map.containsKey("nick")){
			loginInfo.setNick((String)map.get("nick"));
		}
		if(map.containsKey("password")){
			loginInfo.setPassword((String)map.get("password"));
		}
		if(map.containsKey("user_code")){
			loginInfo.setUser_code((String)map.get("user_code"));
		}
		if(map.containsKey("mail")){
			loginInfo.setMail((String)map.get("mail"));
		}
		if(map.containsKey("mobile")){
			loginInfo.setMobile((String)map.get("mobile"));
		}
		if(map.containsKey("kouhao")){
			loginInfo.setKouhao((String)map.get("kouhao"));
		}
		if(map.containsKey("sex")){
			loginInfo.setSex((String)map.get("sex"));
		}
		if(map.containsKey("photo")){
			loginInfo.setPhoto((String)map.get("photo"));
		}
		if(map.containsKey("realname")){
			loginInfo.setRealname((String)map.get("realname"));
		}
		if(map.containsKey("external_id")){
			loginInfo.setExternal_id((String)map.get("external_id"));
		}
		if(map.containsKey("org_id")){
			// The same org ID becomes both the default and the current organisation.
			loginInfo.setDefault_org_id((String)map.get("org_id"));
			loginInfo.setOrg_id((String)map.get("org_id"));
		}
		if(map.containsKey("org_name")){
			loginInfo.setOrg_name((String)map.get("org_name"));
		}
		if(map.containsKey("version")){
			loginInfo.setAllVersion((HashMap)map.get("version"));
		}
		if(map.containsKey("org_pt_id")){
			loginInfo.setOrg_pt_id((String)map.get("org_pt_id"));
		}
		if(map.containsKey("org_pt_name")){
			loginInfo.setOrg_pt_name((String)map.get("org_pt_name"));
		}
		if(map.containsKey("org_pt_pic_url")){
			loginInfo.setOrg_pt_pic_url((String)map.get("org_pt_pic_url"));
		}
		if(map.containsKey("org_site_url")){
			loginInfo.setOrg_site_url((String)map.get("org_site_url"));
		}
		if(map.containsKey("user_type")){
			loginInfo.setUser_type((String)map.get("user_type"));
		}
		// isM is true only when a non-empty org ID ends up in the singleton, whether it came from
		// this reply or was already there.
		boolean isM =false;
		if(loginInfo.getOrg_id()!=null && !"".equals(loginInfo.getOrg_id())){
			isM =true;
		}
		
		this.saveLoginInfo(loginInfo);
		
		//本地已有群组时立即启动后台服务，否则先取得群组
		String allGroupsIds = groupDao.getAllIds(loginInfo.getUser_id(),loginInfo.getOrg_id(), "1,2,3,5,6");
		String allQuanziIds = groupDao.getAllIds(loginInfo.getUser_id(),loginInfo.getOrg_id(), "4");
		
		// Downloads groups when either list is empty. For example, stored type-1 groups with no
		// type-4 circle give an empty allQuanziIds, so uploadGroups runs and starts the service
		// itself. Otherwise the service is started here.
		if(allGroupsIds==null || "".equals(allGroupsIds) || allQuanziIds==null || "".equals(allQuanziIds)){
			new Thread(new uploadGroups()).start();
		}else{
			if(!APPConstants.isServiceRunning(this,"com.bratevex.xmds.android.bnservice.IMMessageGetService")){   //如果长连接(获取消息服务)没有启动
				Intent intent =new Intent(LoginActivity.this,IMMessageGetService.class);     //运行长连接
	            startService(intent);
			}else{		//如果已经启动了
				IMMsgServiceUtil serviceUtil = new IMMsgServiceUtil(this);
				// Here the running service gets startService(), while uploadGroups calls
				// reStartService() in the same situation.
				serviceUtil.startService();
			}
		}
		
		// Without an org, and with org ID "1", the user goes to PlatformMainActivity with target
		// PLATFORM. Any other org opens WQMainActivity with target SITE_WW. Both intents carry
		// IS_LOGIN=true and finish this screen.
		if(!isM){
			Intent intent = new Intent();
			intent.putExtra("target", "PLATFORM");      //直接进入平台（因为没有获取到组织）
			intent.setClass(LoginActivity.this, PlatformMainActivity.class);
			intent.putExtra("IS_LOGIN", true);
			LoginActivity.this.startActivity(intent);
			LoginActivity.this.finish();
		}else{
			Intent intent = new Intent();
			if("1".equals(loginInfo.getOrg_id())){
				intent.putExtra("target", "PLATFORM");  
				intent.setClass(LoginActivity.this, PlatformMainActivity.class);
			}else{
				intent.putExtra("target", "SITE_WW");
				intent.setClass(LoginActivity.this, WQMainActivity.class);
			}
			intent.putExtra("IS_LOGIN", true);
			LoginActivity.this.startActivity(intent);
			LoginActivity.this.finish();
		}
	}
	
	//保存群组信息到本地数据库
	private void saveLocal( LinkedList<Group> gl){
		// Returning early on an empty list keeps existing rows, since delGroup runs only when
		// there is something to replace them with.
		if(gl==null || gl.isEmpty())return;
		groupDao.delGroup();
		for(Group group:gl){
			// Type-4 groups (the circles queried in setLoginUserInfo) get yxj "4"; every other
			// type gets "3".
			String yxj = "3";
			if("4".equals(group.getType())){
				yxj = "4";
			}
			groupDao.addOne(group.getId(), group.getName(), group.getPhoto(), "1", loginInfo.getOrg_id(), yxj, loginInfo.getUser_id(), group.getType());
		}
	}
	public void onFocusChange(View v, boolean hasFocus) {
		// Requests the soft keyboard on every focus change, losing focus included, before swapping
		// the field background.
		this.im.showSoftInput(v, 0);
		if(v.getId() == R.id.login_user_name){
			if(hasFocus){
				this.UserName.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.login_user_name_org));
			}else{
				this.UserName.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.login_user_name));
			}
		}else if(v.getId() == R.id.login_user_pwd){
			if(hasFocus){
				this.UserPwd.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.login_password_org));
			}else{
				this.UserPwd.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.login_password));
			}
		}
		
	}
	public void saveLoginInfo(LoginUserInfo VO){
		// Locks on helper, like the loginuser write in LoginAction, so the two threads do not
		// interleave on db.
		synchronized (helper) { 
			if (!db.isOpen()) {  
	            db = helper.getWritableDatabase(); 
	        }
			// Clears the table first so it holds just the current user's row.
			db.delete("user", null, null);
			String sql = "INSERT INTO user (USER_ID, REALNAME, PHOTO) VALUES (?, ?, ?);";
			// String.valueOf stores a null field as the text "null" instead of SQL NULL.
			this.db.execSQL(sql, new Object[]{String.valueOf(VO.getUser_id()), String.valueOf(VO.getRealname()), String.valueOf(VO.getPhoto())});
			// Closes the connection after the write; the next writer reopens it through the isOpen
			// check.
			if (db != null && db.isOpen()){  
				   db.close(); 
            }
		}
	}
	
	
	/**
	 * 后台运行的登录处理
	 */
	class LoginAction implements Runnable{
		public void run(){
			// Resets msg so an error from an earlier attempt is not shown again after this one.
			msg = "";
			mHandler.post(new Runnable() {
				public void run() {
					wd.show(LoginActivity.this, "登录中...", false, false);
				}
			});
			String userName = "";
			String pwd = "";
			try{
				userName = UserName.getText().toString();
				// The digest, not the typed password, is sent to the server and later written to
				// loginuser and, if remembered, to preferences.
				pwd = PasswordMD5.getMD5(UserPwd.getText().toString());
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(LoginActivity.this);
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+
					APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.loginUrl;
				BNLog.e("登陆的URL",url);
				HttpPost request = new HttpPost(url);
				List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
				loginParams.add(new BasicNameValuePair("username", userName));
				loginParams.add(new BasicNameValuePair("password", pwd));
				loginParams.add(new BasicNameValuePair("device_id", DEVICE_ID));
				request.setEntity(new UrlEncodedFormEntity(loginParams, "UTF-8"));
				// Asks for gzip or deflate, and UnGzip.getInpustreamAsString reads the body.
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				
				int code = response.getStatusLine().getStatusCode();
				BNLog.e("登录请求返回的网络代码", code+"");
				if (code == HttpStatus.SC_OK) {
					InputStream is = response.getEntity().getContent();
					String rpstr = UnGzip.getInpustreamAsString(is);
					
					BNLog.e("登陆返回结果",rpstr);
					Map<String,Object> resMap = new UserService().getLoginUserInfo(rpstr);
					String returnCode = (String) resMap.get("code");
					// "0000" is the success code; any other code shows the server's message, or a
					// generic failure text when it is empty.
					if("0000".equals(returnCode)){
						HashMap map = new HashMap();
						if(resMap.containsKey("version")){
							map = (HashMap)resMap.get("version");
						}
						SharedPreferences sh = LoginActivity.this.getSharedPreferences("LOGIN_INFO", Activity.MODE_PRIVATE);
						// Clears the preferences on every successful login, so unticking the
						// remember box drops a name saved earlier.
						sh.edit().clear().commit();
						synchronized (helper) { 
							if (!db.isOpen()) {  
								db = helper.getWritableDatabase(); 
					        }
			     			String sql ="INSERT INTO loginuser(username,password) VALUES (?,?)";
			     			// Delete then insert keeps exactly one stored login row.
			     			db.delete("loginuser", null, null);
							db.execSQL(sql, new Object[]{userName, String.valueOf(pwd)});
					        if (db != null && db.isOpen()){  
								   db.close(); 
				        	}
			         	}
						// Name and digest are each written with their own commit after the clear
						// above.
						if(IS_RMB_USER.isChecked()){
							sh.edit().putString("USER", userName).commit();
							sh.edit().putString("PWD", pwd).commit();
						}
						// On success msg stays empty, so the finally block closes the dialog
						// without a toast while navigation happens in setLoginUserInfo.
						setLoginUserInfo(resMap);
					}else{
						if((String) resMap.get("message")!=null && !"".equals((String) resMap.get("message"))){
							msg = (String) resMap.get("message");
						}else{
							msg = "登录失败";
						}
					}
				}else{
					msg = "登录失败";
				}
			}catch (SocketException e) {
				msg = "请求超时，请稍后重试";
				e.printStackTrace();
			}
			catch (ClientProtocolException e){
				msg = "通信协议错误";
				e.printStackTrace();
			}
			catch (SocketTimeoutException e){
				msg = "服务器连接超时";
				e.printStackTrace();
			}
			catch (BusinessRuntimeException e){
				msg = e.getMessage();
				e.printStackTrace();
			}
			catch (Exception e){
				// Logs msg before it is replaced by the generic timeout text.
				Log.e("登录异常", msg, e);
				msg = "请求超时，请稍后重试";
				e.printStackTrace();
			}
			finally{
				// Runs on success and on every failure path, so the wait dialog shown at the start
				// is always dismissed.
				mHandler.post(new Runnable() {
					public void run() {
						wd.closeDialog();
					}
				});
				if(msg!=null && !"".equals(msg)){
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}
	//从服务器取得群组并保存到本地，然后启动后台服务
	class uploadGroups implements Runnable {
		/**
		 * Started by setLoginUserInfo after saveLoginInfo, so loginInfo already holds the user and
		 * org IDs used in the URL.
		 */
		public void run() {
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(LoginActivity.this);
				// Parameters go in the query string and the POST has no body; types 1 to 6 cover
				// both lists checked in setLoginUserInfo.
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+
				APPConstants.SERVER_NAME + APPUrl.myGroupList + "?user_id=" + loginInfo.getUser_id() + "&org_id="+loginInfo.getOrg_id()+"&type=1,2,3,4,5,6";				
				HttpPost request = new HttpPost(url);
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				int code = response.getStatusLine().getStatusCode();
				if (code == HttpStatus.SC_OK) {
					InputStream is = response.getEntity().getContent();
					String rpstr = UnGzip.getInpustreamAsString(is);
					HashMap<String, Object> map = new GroupListService().myGroupList(rpstr);
					String resCode = "";
					if(map.containsKey("code")){
						resCode = (String) map.get("code");
					}
					// resCode stays empty when the reply has no code, so only an explicit "0000"
					// saves groups.
					if("0000".equals(resCode)){
						if(map.containsKey("allGroups")){
							@SuppressWarnings("unchecked")
							LinkedList<Group> gl = (LinkedList<Group>)map.get("allGroups");
							if(gl!=null && gl.size()>0){
								saveLocal(gl);
							}
						}
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
			}
			catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (BusinessRuntimeException e){
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			finally {	
				//取得群组后立即启动后台服务
				if(!APPConstants.isServiceRunning(LoginActivity.this,"com.bratevex.xmds.android.bnservice.IMMessageGetService")){   //如果长连接(获取消息服务)没有启动
					// Sits in finally, so the message service is started even when the download
					// failed or returned a non-"0000" code.
					Intent intent =new Intent(LoginActivity.this,IMMessageGetService.class);     //运行长连接
		            startService(intent);
				}else{		//如果已经启动了
					IMMsgServiceUtil serviceUtil = new IMMsgServiceUtil(LoginActivity.this);
					// When the service is already running it is restarted, not just started, so it
					// can pick up the groups just saved.
					serviceUtil.reStartService();
				}
				
			}
		}
	}
}
