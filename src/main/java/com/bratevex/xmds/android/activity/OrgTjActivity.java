/*
 * Loads a list of organizations for the logged-in user's org on a worker thread and shows it in a
 * ListView through OrgTjAdapter. When the success response has no "allOrg" entry, an empty-state
 * layout is shown instead. Any failure sets the shared msg field, and a dialog then shows it on
 * the main thread. The back link goes to PlatformMainActivity or FindActivity, depending on the
 * org id, and finishes this activity.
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
import com.bratevex.xmds.android.adapter.OrgTjAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.org.GetAllOrgFromXML;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.org.Oragnization;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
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

public class OrgTjActivity extends BratevexActivity{
	
	private TextView backFind;
	private ListView listView;
	private LinearLayout nullInfo;
	private BNWaitDialog waitDialog;		//过度圈
	private BNDialog dialog;
	private Handler mHandler = new Handler();   //主线程消息处理
	/**
	 * Set by loadTjOrgs; any non-empty value after the request causes the error dialog.
	 */
	private String msg = "";
	/**
	 * Replaced by the parsed list on success; the adapter is built from it later, on the main
	 * thread.
	 */
	private LinkedList<Oragnization> list;
	private LoginUserInfo loginUserInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.org_tj);
		
		initView();
	}
	
	public void initView(){
		list = new LinkedList<Oragnization>();
		waitDialog = new BNWaitDialog();
		dialog = new BNDialog(this);
		loginUserInfo = LoginUserInfo.getIntance();
		backFind = (TextView)findViewById(R.id.org_tj_back_find);
		// Clicks go to onClick below, which only reacts to this view's id.
		backFind.setOnClickListener(this);
		listView = (ListView)findViewById(R.id.org_tj_list);
		nullInfo = (LinearLayout)findViewById(R.id.org_tj_null);
		// The network request runs off the main thread, started once per initView call.
		new Thread(new loadTjOrgs()).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.org_tj_back_find:
			Intent intent = new Intent();
			// Org id "1" opens PlatformMainActivity with extra target=FIND; any other id opens
			// FindActivity; finish() then removes this screen.
			if("1".equals(loginUserInfo.getOrg_id())){	//平台
				intent.putExtra("target", "FIND");
				intent.setClass(this, PlatformMainActivity.class);
			}else{							//组织
				intent.setClass(this, FindActivity.class);
			}
			startActivity(intent);
			finish();
			break;
		}
	}
	
	class loadTjOrgs implements Runnable{			//加载组织列表线程

		@Override
		public void run() {
			try{
				// Posted because run() executes on the worker thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						waitDialog.show(OrgTjActivity.this,true,false);
					}
				});
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(OrgTjActivity.this);
		        String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.getTjOrgs;
		        HttpPost request = new HttpPost(url);
		        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				// The request sends the logged-in user's org id as "org_id".
				nvps.add(new BasicNameValuePair("org_id",loginUserInfo.getOrg_id()));
				
		        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,"UTF-8");
		        request.setEntity(entity);
		        request.addHeader("Accept-Encoding","gzip, deflate");
		        HttpResponse response = httpClient.execute(request);
		        // A non-200 status sets a generic failure message without throwing.
		        if(response.getStatusLine().getStatusCode() == 200){
		        	String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());		//获取返回的数据
		        	GetAllOrgFromXML getAllOrgFromXML = new GetAllOrgFromXML();
		        	Map<String, Object> map_result = getAllOrgFromXML.tjOrgs(rpstr);
		        	String resCode = "";
					// With no "code" key, resCode stays empty and the response counts as a
					// failure.
					if(map_result.containsKey("code")){
						resCode = (String)map_result.get("code");
					}
					
					if("0000".equals(resCode)){
						// An "allOrg" key gets an adapter even if its list is empty; without the
						// key the list is hidden and nullInfo shown.
						if(map_result.containsKey("allOrg")){
							// Assigned on the worker thread; the posted runnable reads this field
							// when it runs.
							list = (LinkedList<Oragnization>)map_result.get("allOrg");
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									OrgTjAdapter adapter = new OrgTjAdapter(list,OrgTjActivity.this);
									listView.setAdapter(adapter);
								}
							});
						}else{
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									listView.setVisibility(View.GONE);
									nullInfo.setVisibility(View.VISIBLE);
								}
							});
						}
						
					}else{
						// The server's message is used when present, otherwise a fixed failure
						// text.
						if(map_result.containsKey("message")){
							msg = (String)map_result.get("message");
						}else{
							msg = "获取数据失败";
						}
					}
		        }else{
		        	msg = "获取数据失败";
		        }
			}catch (SocketException e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				msg = e.getMessage();
				e.printStackTrace();
			}catch(Exception e){
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			}finally{
				// Always closes the dialog shown at the start of run().
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						waitDialog.closeDialog();
					}
				});
				// No dialog for an empty or null msg.
				if(msg!=null && !"".equals(msg)){//如果有异常，回显
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							dialog.show(msg, new View.OnClickListener() {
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
