/*
 * Shows the members of one group in a list and opens a member's profile when a row is tapped.
 * onCreate reads the group id, name and a manager flag from the Intent. initView wires up the
 * views and starts getData on a new thread, once per activity instance. getData posts the group id
 * to the server; on code "0000" it replaces list with the returned members and, on the UI thread,
 * sets a QuanziUserAdapter built from that list, the manager flag and the group id. Any other
 * outcome leaves a text in msg, which the finally block shows in a dialog after the wait dialog is
 * closed.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.QuanziUserAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.group.GroupService;
import com.bratevex.xmds.android.service.result.group.GroupUserResult;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.group.GroupUserInfo;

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

public class QuanziUserActivity extends BratevexActivity {
	private ImageButton backButton;
	private TextView quanzi_name;
	private String id;
	private String name;
	
	/**
	 * Bound to the main thread, so runnables that getData posts here update the views on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();
	
	private ListView listView;
	
	/**
	 * Starts empty and is replaced by getData; the item click handler reads it by row position, so
	 * it has to be the same list the adapter shows.
	 */
	private LinkedList<GroupUserInfo> list;
	
	private BNWaitDialog wd;
	
	private BNDialog bnDialog;
	
	/**
	 * Set only on failure; because getData runs once per instance, msg is still null after a
	 * success and no dialog is shown.
	 */
	private String msg;
	
	/**
	 * onCreate overwrites this default with the Intent extra, which is null when the caller sets
	 * none; the value goes unchanged to the adapter.
	 */
	private String isManager = "0";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quanzi_user);
		
		Intent intent = new Intent();
		intent = this.getIntent();
		
		id = intent.getStringExtra("id");
		name = intent.getStringExtra("name");
		isManager = intent.getStringExtra("isManager");
		
		initView();
	}
	
	public void initView() {
		backButton = (ImageButton) findViewById(R.id.quanziuser_back);
		backButton.setOnClickListener(this);
		
		quanzi_name = (TextView) findViewById(R.id.quanziuser_name);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				quanzi_name.setText(name);
			}
		});
		
		wd = new BNWaitDialog();
		bnDialog = new BNDialog(this);
		
		list = new LinkedList<GroupUserInfo>();
		
		listView = (ListView) findViewById(R.id.quanzi_user_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent();
				intent.setClass(QuanziUserActivity.this, UserInfoActivity.class);
				// arg2 is the tapped row's position, which matches an index in list because the
				// adapter was built from that same list.
				intent.putExtra("USER_ID", list.get(arg2).getUser_id());
				intent.putExtra("USER_REALNAM", list.get(arg2).getRealname());
				QuanziUserActivity.this.startActivity(intent);
			}
		});
		
		// The request runs off the UI thread, since a network call on the main thread would block
		// the screen.
		Thread th = new Thread(new getData());
		th.start();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.quanziuser_back) {
			finish();
		}
	}
	
	private void closeWin() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				wd.closeDialog();
			}
		});
	}

	class getData implements Runnable {
		@Override
		public void run() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					wd.show(QuanziUserActivity.this, "正在获取数据", false, false);
				}
			});
			
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(QuanziUserActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.qryGroupUser;
				
				// Logs the full request URL at error level under the tag "url".
				Log.e("url",url);
				
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("group_id", id));
				nvps.add(new BasicNameValuePair("state", "2"));
				/*
				 * 这里使用UTF-8编码，可以通过中文
				 */
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				
				HttpResponse response = httpClient.execute(request);
				
				if(response.getStatusLine().getStatusCode() == 200) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					
					GroupService groupService = new GroupService();
					GroupUserResult result = groupService.getGroupUserList(rpstr);
					if("0000".equals(result.getCode())) {
						// Assigned on the worker thread before the post below, so both the adapter
						// runnable and later item clicks see the returned list.
						list = result.getList();
						
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								QuanziUserAdapter qua = new QuanziUserAdapter(list, QuanziUserActivity.this, isManager, id);
								listView.setAdapter(qua);
							}
						});
					} else if(result.getMessage() != null && !"".equals(result.getMessage())) {
						msg = result.getMessage();
					} else {
						msg = "服务器繁忙，请稍后重试";
					}
				} else {
					msg = "服务器繁忙，请稍后重试";
				}
			} catch (SocketException e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "版本检查通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				// If the exception carries no message, msg stays null and no dialog appears.
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				// Runs on every path; closeWin's runnable is queued before the error dialog's, so
				// the wait dialog closes first.
				closeWin();
				if(msg != null && !"".equals(msg)) {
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
