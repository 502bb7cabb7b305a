/*
 * Lets the user edit a group's slogan and send it to the server. onCreate reads the group id and
 * current slogan from the launching Intent, and initView fills the edit box with that slogan.
 * onClick checks the typed text with length, then starts saveUpd on a new thread. saveUpd posts
 * the form; on success it opens QuanziManageActivity and finishes, and on failure it leaves a text
 * in the shared msg field that its finally block shows in a dialog. The worker thread makes every
 * UI change through mHandler, and closeWin closes the wait dialog that saveUpd opens at its start.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.group.GroupService;
import com.bratevex.xmds.android.service.result.WSResult;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class QuanziUpdateActivity extends BratevexActivity {

	/**
	 * Created along with the activity on the main thread, so runnables that saveUpd posts here run
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	private ImageButton	back_btn;
	private TextView	save_btn;
	
	private TextView	title;
	
	private EditText	save_con;
	
	/**
	 * Slogan passed in by the caller; onCreate turns a missing extra into an empty string.
	 */
	private String kouhao;
	
	private String text_con;
	
	/**
	 * Error text that saveUpd writes on its worker thread and that the runnable it posts reads on
	 * the UI thread; null or empty means no dialog is shown.
	 */
	private String	msg;
	
	private BNWaitDialog wd;
	
	private BNDialog	dia;
	
	private String quanzi_id;
	
	private TextView	tipTextView;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quanzi_update);
		
		Intent intent = new Intent();
		intent = this.getIntent();
		// Sent as group_id in the save request and passed on to QuanziManageActivity after a
		// successful save.
		quanzi_id = intent.getStringExtra("quanzi_id");
		kouhao = intent.getStringExtra("kouhao") == null ? "" : intent.getStringExtra("kouhao");
		
		initView();
	}
	
	public void initView() {
		back_btn = (ImageButton) findViewById(R.id.quanzi_update_back);
		back_btn.setOnClickListener(this);
		
		title = (TextView) findViewById(R.id.quanzi_upd_flag);
		
		save_btn = (TextView) findViewById(R.id.quanzi_intro_save);
		save_btn.setOnClickListener(this);
		
		save_con = (EditText) findViewById(R.id.quanzi_intro_text);
		mHandler.post(new Runnable(){
			public void run() {
				// The literal text "null" also counts as no slogan, so the box starts empty
				// instead of showing that word.
				if(kouhao == null || "".equals(kouhao) || "null".equals(kouhao)) {
					save_con.setText("");
				} else {
					save_con.setText(kouhao);
				}
			}
		});
		
		tipTextView = (TextView) findViewById(R.id.quanzi_upd_tip);
		
		wd = new BNWaitDialog();
		dia = new BNDialog(this);
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				title.setText("修改圈子口号");
				tipTextView.setText("(最多不超过三十个字)");
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.quanzi_update_back) {
			finish();
		}
		
		if(v.getId() == R.id.quanzi_intro_save) {
			text_con = save_con.getText().toString();
			
			// length scores each Chinese character as 2 and any other character as 1, so 29
			// Chinese characters (58) pass and 30 (60) are refused. This check runs first; empty
			// text scores 0 and falls through to the next branch.
			if(length(text_con) >= 60) {
				dia.show("内容不能超过30个字", new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						dia.close();
					}
				});
			} else if(text_con == null || "".equals(text_con)) {
				dia.show("修改的口号内容不能为空", new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						dia.close();
					}
				});
			} else {
				// The request runs off the UI thread, and each tap that passes both checks starts
				// another thread.
				Thread th = new Thread(new saveUpd());
				th.start();
			}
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

	class saveUpd implements Runnable {
		@Override
		public void run() {
			mHandler.post(new Runnable(){
				public void run() {
					wd.show(QuanziUpdateActivity.this, "正在保存数据，请稍候", false, false);
				}
			});
			
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(QuanziUpdateActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.sGroup;
				
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("group_id", quanzi_id));
				nvps.add(new BasicNameValuePair("opt_flag", "upd"));
				// text_con was set by onClick on the UI thread just before this thread started.
				nvps.add(new BasicNameValuePair("slogan", text_con));
				/*
				 * 这里使用UTF-8编码，可以通过中文
				 */
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				
				HttpResponse response = httpClient.execute(request);
				
				// Any other HTTP status goes straight to the generic busy message.
				if(response.getStatusLine().getStatusCode() == 200) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					GroupService groupService = new GroupService();
					WSResult ws = new WSResult();
					ws = groupService.rootParser(rpstr);
					
					if("0000".equals(ws.getCode())) {
						// Cleared so that a message left by an earlier failed save is not shown
						// again by the finally block after this success.
						msg = null;
						Intent intent = new Intent();
						intent.setClass(QuanziUpdateActivity.this, QuanziManageActivity.class);
						intent.putExtra("quanzi_id", quanzi_id);
						QuanziUpdateActivity.this.startActivity(intent);
						QuanziUpdateActivity.this.finish();
					} else if (ws.getMessage() != null && !"".equals(ws.getMessage())) {
						msg = ws.getMessage();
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
				// If the exception carries no message, msg becomes null and no dialog appears.
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				// Runs on every path, so the wait dialog is closed; the error dialog is posted
				// after closeWin's runnable and therefore runs after it on the UI thread.
				closeWin();
				if(msg != null && !"".equals(msg)){
					mHandler.post(new Runnable(){
						public void run() {
							wd.closeDialog();
							dia.show(msg, new View.OnClickListener(){
								@Override
								public void onClick(View arg0) {
									dia.close();
								}
							});
						}
					});
				}
			}
		}
	}
	
	/*
	 * 字数统计
	 */
	public static double length(String value) {
		// For example, "圈子ab" scores 2 + 2 + 1 + 1 = 6. A null value throws at value.length().
		double valueLength = 0;
		// Matches one character in the basic CJK ideograph range; characters outside it, such as
		// full-width Chinese punctuation like "，", score 1.
		String chinese = "[\u4e00-\u9fa5]";
		// 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1
		for (int i = 0; i < value.length(); i++) {
			// 获取一个字符
			String temp = value.substring(i, i + 1);
			// 判断是否为中文字符
			if (temp.matches(chinese)) {
				// 中文字符长度为2
				valueLength += 2;
			} else {
				// 其他字符长度为1
				valueLength += 1;
			}
		}
		// 进位取整
		return Math.ceil(valueLength);
	}
}
