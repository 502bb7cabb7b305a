/*
 * Shows the main menu and, on start, makes sure the shared UserInfo singleton is logged in on two
 * servers. If the main login is missing, a worker thread posts the username and password from the
 * launching intent to the login endpoint. On success it stores the user fields and chains a second
 * check against the NF server. The NF check only sets UserInfo's login_nf flag, and that flag
 * decides whether four of the menu tiles open a web page or show a permission toast. Worker
 * threads reach the UI through mHandler, and a failed main login ends in a dialog whose button
 * closes this activity.
 */
package com.bratevex.xmds.android.sft.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.BNWebViewActivity;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.sft.common.APPConstants;
import com.bratevex.xmds.android.sft.common.APPUrl;
import com.bratevex.xmds.android.sft.common.MainMenu;
import com.bratevex.xmds.android.sft.user.UserInfo;
import com.bratevex.xmds.android.utils.HttpClientUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowMainActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton back_btn;
    private BNDialog dia;
	private LinearLayout sdh, czzs, swxc, swzx, wqts, ggtz ,l_sbcx;
	private String PHONE_BRAND,PHONE_MODEL ;

	
	//用户基本信息
    private UserInfo user;
    
    private String username , password;
    private String msg;
    
	private BNWaitDialog wd;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so Runnables posted here from worker threads can touch views.
	 */
	private Handler mHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_main);
		dia = new BNDialog(this);
		TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		telManager.getSubscriberId();  //读取卡的IMSI号，结果未使用
		PHONE_BRAND = android.os.Build.BRAND;
		PHONE_MODEL = android.os.Build.MODEL;
		initView();
	}

	public void initView() {
		// cm, pop, touchListener and keyListener are not declared here, so they are inherited
		// fields.
		cm = new MainMenu(this, R.id.main);
		pop = cm.getMenu(touchListener, keyListener);
		
		l_sbcx = (LinearLayout) this.findViewById(R.id.sbcx);
		l_sbcx.setOnClickListener(this);
		
		sdh = (LinearLayout) this.findViewById(R.id.sdh);
		sdh.setOnClickListener(this);
		czzs = (LinearLayout) this.findViewById(R.id.czzs);
		czzs.setOnClickListener(this);
		swxc = (LinearLayout) this.findViewById(R.id.swxc);
		swxc.setOnClickListener(this);
		swzx = (LinearLayout) this.findViewById(R.id.swzx);
		swzx.setOnClickListener(this);
		wqts = (LinearLayout) this.findViewById(R.id.wqts);
		wqts.setOnClickListener(this);
		ggtz = (LinearLayout) this.findViewById(R.id.ggtz);
		ggtz.setOnClickListener(this);
		back_btn = (ImageButton) this.findViewById(R.id.back_sft_main);
		back_btn.setOnClickListener(this);
		
		// If an extra is absent the field stays null, and both login threads still use it as is.
		Intent intent = getIntent();
		if(intent.hasExtra("username")){
			username = intent.getStringExtra("username");
		}
		if(intent.hasExtra("password")){
			password = intent.getStringExtra("password");
		}
		wd = new BNWaitDialog();
		user = UserInfo.getInstances();
		// The NF check depends on a successful main login, so it is not started here in the first
		// branch; checkData starts it itself only after the main login succeeds.
		if(!user.isLogin()){
			new Thread(new checkData()).start();
		} else {
			if(!user.isLogin_nf()){
				new Thread(new checkNfUser()).start();
			}
		}
	}
	
	/**
	 * Runs on the checkData worker thread. The login flag is set before parsing, so it stays true
	 * even if a field read throws. A key that is missing leaves the previous value in UserInfo.
	 */
	public void saveUserInfo(JSONObject json){
		user.setLogin(true);
		try{
			if(json.has("id")){
				user.setUserId(json.getString("id"));
			}
			if(json.has("payerType")){
				user.setEnterpriseType(json.getString("payerType"));
			}
			if(json.has("username")){
				user.setUsername(json.getString("username"));
			}
		} catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// The four web tiles read isLogin_nf at click time; because the NF check is asynchronous,
		// a tap before it finishes gets the permission toast.
		if (v.getId() == R.id.sbcx) {
			//申报查询
			Intent intent = new Intent();
			intent.setClass(this, SearchResultActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.sdh) {
			//申到号页面
			Intent intent = new Intent();
			intent.setClass(this, SdhSBActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.czzs) {
			//查真伪页面
			Intent intent = new Intent();
			intent.setClass(this, AddSPActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.swxc) {
			//税法宣传
			if(user.isLogin_nf()){
				// The URL is protocol + NF_SERVER_IP + ":" + SERVER_PORT + NF_SERVER_NAME + page
				// path, so it shares the port constant with the main server; the page path is the
				// only part that differs between tiles.
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.NF_SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.NF_SERVER_NAME+APPUrl.nf_nsjy;
				Intent intent = new Intent();
				intent.setClass(this, BNWebViewActivity.class);
		    	intent.putExtra("loadUrl", url);
		    	intent.putExtra("title", "税法宣传");
		    	startActivity(intent);
			} else {
				Toast.makeText(this, "您还没有此操作的权限", Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.swzx) {
			//纳税咨询
			if(user.isLogin_nf()){
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.NF_SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.NF_SERVER_NAME+APPUrl.nf_nszx;
				Intent intent = new Intent();
				intent.setClass(this, BNWebViewActivity.class);
		    	intent.putExtra("loadUrl", url);
		    	intent.putExtra("title", "纳税咨询");
		    	startActivity(intent);
			} else {
				Toast.makeText(this, "您还没有此操作的权限", Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.wqts) {
			//维权投诉
			if(user.isLogin_nf()){
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.NF_SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.NF_SERVER_NAME+APPUrl.nf_ssjb;
				Intent intent = new Intent();
				intent.setClass(this, BNWebViewActivity.class);
		    	intent.putExtra("loadUrl", url);
		    	intent.putExtra("title", "维权投诉");
		    	startActivity(intent);
			} else {
				Toast.makeText(this, "您还没有此操作的权限", Toast.LENGTH_LONG).show();
			}
		} else if(v.getId() == R.id.ggtz ){
			//通知公告
			if(user.isLogin_nf()){
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.NF_SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.NF_SERVER_NAME+APPUrl.nf_tzgg;
				Intent intent = new Intent();
				intent.setClass(this, BNWebViewActivity.class);
		    	intent.putExtra("loadUrl", url);
		    	intent.putExtra("title", "通知公告");
		    	startActivity(intent);
			} else {
				Toast.makeText(this, "您还没有此操作的权限", Toast.LENGTH_LONG).show();
			}
		} else if(v.getId()==R.id.back_sft_main){
			finish();
		}
	}
	
	private void closeWin(){
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				wd.closeDialog();
			}
		});
	}



	/**
	 * Main login. It shows the wait dialog, posts form credentials and sets msg on every failure
	 * path. On success it leaves msg untouched and hands off to checkNfUser.
	 */
	class checkData implements Runnable {
		@Override
		public void run() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Posted because this run method executes off the main thread.
					wd.show(ShowMainActivity.this, "正在验证用户，请稍候", false, false);
				}
			});
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(ShowMainActivity.this);
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+
						APPConstants.SERVER_NAME+APPUrl.loginUrl;
				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("password", password));
				// The credentials go in a UTF-8 form-encoded body, not in the query string.
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = httpClient.execute(request);
				if(response.getStatusLine().getStatusCode() == 200){
					String rpstr = EntityUtils.toString(response.getEntity());
					JSONObject resJson = new JSONObject(rpstr);
					if(resJson.has("code") && resJson.has("id")){
						String resCode = resJson.getString("code");
						String id = resJson.getString("id");
						// Success needs code "0000" and an id that is non-empty and not the text
						// "null", which is how a JSON null reads through getString.
						if("0000".equals(resCode) && id!=null && !"".equals(id) && !"null".equals(id)){
							//登录成功
							saveUserInfo(resJson);
							//检查nf用户
							new Thread(new checkNfUser()).start();
						} else {
							if(resJson.has("message")){
								msg = resJson.getString("message");
							} else {
								msg = "您还不是纳税用户，无法使用此应用";
							}
						}
					} else {
						msg = "您还不是纳税用户，无法使用此应用";
					}
				} else {
					// Any status other than 200 counts as the service being unavailable, whatever
					// the body holds.
					msg = "服务离家出走了%>_<%";
				}
			}catch(Exception e){
				e.printStackTrace();
				Log.e("log", String.valueOf(e.getMessage()));
				msg = "服务离家出走了%>_<%";
			} finally{
				wd.closeDialog();
				// Only failure paths fill msg. The dialog's button finishes the activity, so a
				// failed login never leaves the user on the menu.
				if(msg!=null && !"".equals(msg)){
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							dia.show(msg, new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									ShowMainActivity.this.finish();
								}
							});
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the user on the NF server with the username in the query string and no body. Code
	 * "0000" sets login_nf true, while any other code, a missing code or a non-200 status sets it
	 * false. An exception, including one from encoding a null username, is only logged and leaves
	 * the flag as it was, with nothing shown to the user.
	 */
	class checkNfUser implements Runnable {
		@Override
		public void run() {
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(ShowMainActivity.this);
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.NF_SERVER_IP+":"+APPConstants.SERVER_PORT+
						APPConstants.NF_SERVER_NAME+APPUrl.nf_loginUrl+"?userName="+URLEncoder.encode(username, "UTF-8");
				HttpPost request = new HttpPost(url);
				HttpResponse response = httpClient.execute(request);
				if(response.getStatusLine().getStatusCode() == 200){
					// Unlike the main login, the response is decoded with an explicit UTF-8
					// charset.
					String rpstr = EntityUtils.toString(response.getEntity(),"UTF-8");
					JSONObject resJson = new JSONObject(rpstr);
					if(resJson.has("code")){
						String resCode = resJson.getString("code");
						if("0000".equals(resCode)){
							//登录成功
							user.setLogin_nf(true);
						} else {
							user.setLogin_nf(false);
						}
					} else {
						user.setLogin_nf(false);
					}
				} else {
					user.setLogin_nf(false);
				}
			}catch(Exception e){
				e.printStackTrace();
				Log.e("log", String.valueOf(e.getMessage()));
			}
		}
	}

}
