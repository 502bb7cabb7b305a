/*
 * Lists the logged-in user's pending calendar items. initView wires up the views and starts a
 * worker thread running getData. That thread POSTs the user and org ids with fixed flags to the
 * daibanList endpoint, reads the response through UnGzip and parses it with CalendarService.
 * Results reach the screen only through runnables posted to mHandler: an empty list swaps the
 * ListView for the nullInfo panel, and a non-empty one is bound through CalendarListAdapter. Any
 * failure leaves text in the shared msg field, which the finally block shows in bnDialog, and the
 * back control returns to one of two main screens chosen by org id.
 */
package com.bratevex.xmds.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.CalendarListAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.calendar.CalendarService;
import com.bratevex.xmds.android.service.result.calendar.CalendarResult;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.calendar.Calendar;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class CalendarListActivity extends BratevexActivity implements View.OnClickListener {
	
	private TextView back_mine;// 返回
	
	private ListView listView ;
	
	private LinearLayout nullInfo ;
	
	/**
	 * Reassigned on the worker thread just before the adapter runnable is posted, so the main
	 * thread binds the freshly parsed list.
	 */
	private LinkedList<Calendar> list ;
	
	/**
	 * Created while the activity is built on the main thread, so posted runnables run there, where
	 * views may be touched.
	 */
	private Handler mHandler = new Handler();

	private Context context ;
	
	private LoginUserInfo loginUserInfo ;
	
	/**
	 * Carries error text from the worker thread to the dialog runnable; a successful load never
	 * sets it, so it stays null and no dialog appears.
	 */
	private String msg ;
	
	private BNDialog bnDialog ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.calendar_list);
		context = this ;
		initView();
	}
	
	public void initView(){
		
		back_mine = (TextView) findViewById(R.id.calendar_back_mine);
		back_mine.setOnClickListener(this);
		
		bnDialog = new BNDialog(context) ;

		listView = (ListView)findViewById(R.id.calendar_list) ;
		
		nullInfo = (LinearLayout)findViewById(R.id.calendar_list_null) ; //查询结果为空的显示框
		
		list = new LinkedList<Calendar>() ; 
		
		loginUserInfo = LoginUserInfo.getIntance();
		
		// The request runs on a worker thread because Android forbids network I/O on the main
		// thread.
		new Thread(new getData()).start() ;
	}
	
	@Override
	public void onClick(View v) {
		// Sends target "SETTING" to the main screen; an org id of "1" picks PlatformMainActivity,
		// and any other value, null included, picks WQMainActivity.
		if(v.getId() == R.id.calendar_back_mine){
			Intent intent = new Intent();
			intent.putExtra("target", "SETTING");
			if ("1".equals(loginUserInfo.getOrg_id())) {
				intent.setClass(this, PlatformMainActivity.class);
			} else {
				intent.setClass(this, WQMainActivity.class);
			}
			startActivity(intent);
			// Finishing removes this screen, so going back from the main screen does not land here
			// again.
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Any exception from closing the dialog is ignored, so super.onDestroy() always runs.
		try{
			bnDialog.close() ;
		} catch (Exception e){}
		super.onDestroy();
	}
	
	/**
	 * Does the whole fetch off the main thread; every view change it makes is posted through
	 * mHandler.
	 */
	class getData implements Runnable{
		
		@Override
		public void run() {
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(CalendarListActivity.this) ;
				
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT 
						+ APPConstants.SERVER_NAME + APPUrl.daibanList;
				
				HttpPost request = new HttpPost(url) ;
				
				List<NameValuePair> nvps = new ArrayList<NameValuePair>() ;
				//userid
				nvps.add(new BasicNameValuePair("user_id",loginUserInfo.getUser_id()));
				//orgid
				nvps.add(new BasicNameValuePair("org_id",loginUserInfo.getOrg_id()));
				
				// state "1" and opt_flag "qry_un" are fixed values sent with every request.
				nvps.add(new BasicNameValuePair("state","1"));
				
				nvps.add(new BasicNameValuePair("opt_flag","qry_un"));
				
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				
				// Asks the server for a compressed body, which is read below through
				// UnGzip.getInpustreamAsString.
				request.addHeader("Accept-Encoding", "gzip, deflate");
				
				HttpResponse response = httpClient.execute(request);
				
				// Only HTTP 200 is parsed; any other status shows the same "请求超时" text as a
				// timeout.
				if(response.getStatusLine().getStatusCode() == 200){
					
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					
					BNLog.e("获取群返回报文",rpstr);
					
					CalendarService service = new CalendarService();
					
					CalendarResult map_result = service.calendarList(rpstr) ;
					
					// "0000" marks success; any other code shows the server's message, or "请求超时"
					// when that message is null or empty.
					if("0000".equals(map_result.getCode())){
						// A null or empty list hides the ListView and shows the nullInfo panel
						// instead of binding an adapter.
						if(map_result.getList() == null || map_result.getList().isEmpty() || map_result.getList().size() <= 0){
							//如果返回数据为空，则显示提示信息
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									nullInfo.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								}
							});
						}else{
							//返回数据不为空，则显示列表
							list = new LinkedList<Calendar>() ;
							
							list = map_result.getList();
							
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									CalendarListAdapter adapter = new CalendarListAdapter(context,list) ;
									listView.setAdapter(adapter) ;
								}
							});
						}
					}else{
						if(map_result.getMessage() == null || "".equals(map_result.getMessage())){
							msg = "请求超时";
						}else{
							msg = map_result.getMessage();
						}
					}
				}else{
					msg = "请求超时" ;
				}
			} catch (SocketException e) {
				// Each failure type sets its own user text; any exception not caught earlier falls
				// through to the generic busy text in the last catch.
				msg = "请求超时，请稍后重试" ;
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "通信协议错误" ;
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时" ;
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				// If the exception has no message, msg stays null and the finally block shows no
				// dialog.
				msg = e.getMessage() ;
				e.printStackTrace();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍后重试" ;
				e.printStackTrace();
			} finally{
				// finally runs on every path, but the dialog is posted only when some branch set
				// msg; its button just closes it.
				if(msg !=null && !"".equals(msg)){
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							bnDialog.show(msg, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									bnDialog.close();
								}
							});
						}
					});
				}
			}
		}
	}
}
