/*
 * Shows the groups recommended for the logged-in user's organisation. `onCreate` inflates the
 * layout, and `initView` binds the views and starts a worker thread running `loadTjOrgs`. That
 * worker posts the org id to the server, decodes the gzip reply and parses it with
 * `GroupListService`. It sends every UI change back through `mHandler`: the wait dialog, the list
 * adapter or empty-state view, and an error dialog. The fields `list` and `msg` are written on the
 * worker thread and read inside those posted runnables.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.GroupListTjAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.group.GroupListService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.Group;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class GroupTjActivity extends BratevexActivity{
	private TextView backFind;
	private ListView listView;
	private LinearLayout nullInfo;
	/**
	 * Bound to the thread that constructs the activity, which is the main thread, so runnables
	 * posted from the worker touch views safely.
	 */
	private Handler mHandler = new Handler();
	private BNWaitDialog waitDialog;
	private LoginUserInfo loginUserInfo;
	/**
	 * Replaced by the server's group list on success; the adapter is built from it inside a posted
	 * runnable.
	 */
	private LinkedList<Group> list;
	private BNDialog dialog;
	/**
	 * Error text set by the worker; staying empty means no error dialog is shown.
	 */
	private String msg = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_tj);
		initView();
	}

	public void initView(){
		list = new LinkedList<Group>();
		waitDialog = new BNWaitDialog();
		dialog = new BNDialog(this);
		loginUserInfo = LoginUserInfo.getIntance();
		backFind = (TextView) findViewById(R.id.group_tj_back_find);
		backFind.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.group_tj_list);
		nullInfo = (LinearLayout) findViewById(R.id.group_tj_null);
		
		// The request runs off the main thread, so every view and dialog field must be assigned
		// before the thread starts.
		Thread thread = new Thread(new loadTjOrgs());
		thread.start();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.group_tj_back_find){
			Intent intent = new Intent();
			// Org id "1" goes to the platform main screen with target "FIND"; any other org goes
			// to the find screen.
			if("1".equals(loginUserInfo.getOrg_id())){
				intent.putExtra("target", "FIND");
				intent.setClass(this, PlatformMainActivity.class);
				
			}else{
				intent.setClass(this, FindActivity.class);
			}
			startActivity(intent);
			// Closing this screen keeps it from staying under the one just opened.
			finish();
		}
	}
	
	class loadTjOrgs implements Runnable {
		@Override
		public void run() {
			try {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Shown through the handler because this code runs on the worker thread.
						waitDialog.show(GroupTjActivity.this,true,false);
					}
				});
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(GroupTjActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.groupListTj;
				HttpPost request = new HttpPost(url);

				//设置头
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
				// The body is the form-encoded org_id; the gzip encoding accepted below is undone
				// by UnGzip.
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8")); 
				request.addHeader("Accept-Encoding", "gzip, deflate");

				HttpResponse response = httpClient.execute(request);
				//校验
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					// The map is read for the keys "code", "allGroups" and "message".
					HashMap<String,Object> map_result = new GroupListService().myGroupList(rpstr);
					String resCode = "";
					if(map_result.containsKey("code")){
						resCode = (String) map_result.get("code");
					}
					// "0000" means success; a reply without "code" leaves resCode empty and takes
					// the error branch.
					if("0000".equals(resCode)){
						if(map_result.containsKey("allGroups")){
							list = (LinkedList<Group>) map_result.get("allGroups");
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									GroupListTjAdapter adapter = new GroupListTjAdapter(list,GroupTjActivity.this);
									listView.setAdapter(adapter);
								}
							});
						}else{
							// A successful reply with no "allGroups" key hides the list and shows
							// the empty-state layout instead.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									listView.setVisibility(View.GONE);
									nullInfo.setVisibility(View.VISIBLE);
								}
							});
						}
					}else{
						// The server's own message is preferred, otherwise a generic load-failure
						// text.
						if(map_result.containsKey("message")){
							msg = (String) map_result.get("message");
						}else{
							msg = "加载推荐群失败";
						}
					}
				}else{
					//消息
					msg = "加载推荐群失败" ;
				}
			} catch (SocketException e) {
				// 连接异常
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				// 连接异常
				msg = "通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				// 连接超时
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				// 业务异常，直接消息打印
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				// 非网络相关异常,默认服务器连接异常
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally{
				// Done in finally so the wait dialog closes after success, an error reply or any
				// exception.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						waitDialog.closeDialog();
					}
				});
				// Checked on the worker thread; the dialog is posted only when one of the branches
				// above set a non-empty message.
				if(msg!=null&&!"".equals(msg)){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dialog.show(msg,  new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									dialog.close();
								}
							});
						}
					});
					
				}
			}
		}
	}
}
