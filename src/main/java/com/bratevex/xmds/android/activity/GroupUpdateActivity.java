/*
 * Edits one text field of a group, either its intro or its slogan, chosen by the "flag" extra.
 * `onCreate` reads group_id, flag and the current text, and `initView` fills the editor, title and
 * limit tip through posted runnables. On save, `onClick` checks a weighted length (Chinese
 * characters count 2) and emptiness, then starts `saveUpd` on a new thread. On code "0000",
 * `saveUpd` opens `GroupManageActivity` for the group and finishes; otherwise it shows `msg` as a
 * toast. `text_con` and `msg` are shared between the click handler, the worker and the posted
 * runnables.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 群信息管理 - 修改
 */
public class GroupUpdateActivity extends BratevexActivity{
	private ImageButton back_btn;
	private TextView title;
	private TextView save_btn;
	private EditText save_con;
	/**
	 * Captured on the UI thread when save is clicked, then read by the worker as the form value.
	 */
	private String text_con;
	private String group_id;
	private String intro;
	private String kouhao;
	/**
	 * Either "intro" or "kouhao"; it picks the labels, the length limit and the form parameter
	 * name.
	 */
	private String flag;
	private BNWaitDialog wd;
	private BNDialog dia;
	/**
	 * Error text written by the worker; when non-empty it is shown as a toast.
	 */
	private String msg;
	private TextView tipTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_update);
		
		Intent iu = new Intent();
		iu = getIntent();
		group_id = iu.getStringExtra("group_id");
		flag = iu.getStringExtra("flag");
		if(flag.equals("intro")){
			// A missing extra for the chosen field becomes an empty string.
			intro = iu.getStringExtra("intro")==null?"":iu.getStringExtra("intro");
		}
		if(flag.equals("kouhao")){
			kouhao = iu.getStringExtra("kouhao")==null?"":iu.getStringExtra("kouhao");
		}
		initView();
	}
	
	/**
	 * Field initialisers run before onCreate despite this position, so the handler exists when
	 * initView posts to it.
	 */
	private Handler mHandler = new Handler();
	
	public void initView(){
		back_btn = (ImageButton) findViewById(R.id.group_update_back);
		back_btn.setOnClickListener(this);
		title = (TextView) findViewById(R.id.group_upd_flag);
		save_btn = (TextView) findViewById(R.id.group_intro_save);
		save_btn.setOnClickListener(this);
		save_con = (EditText) findViewById(R.id.group_intro_text);
		if(flag.equals("intro")){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The literal text "null" is treated like a missing value, so the editor shows
					// nothing instead of that word.
					if(intro==null||"".equals(intro)||"null".equals(intro)){
						intro = "";
					}
					save_con.setText(intro);
				}
			});
			
		}
		if(flag.equals("kouhao")){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(kouhao==null||"".equals(kouhao)||"null".equals(kouhao)){
						kouhao = "";
					}
					save_con.setText(kouhao);	
				}
			});
			
		}
		tipTextView = (TextView) findViewById(R.id.group_upd_tip);
		wd = new BNWaitDialog();
		dia = new BNDialog(GroupUpdateActivity.this);
		// The tip texts state the limits that onClick enforces: 200 characters for the intro, 30
		// for the slogan.
		if("intro".equals(flag)){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					title.setText("修改群简介");	
					tipTextView.setText("(最多不超过两百个字)");
				}
			});
			
		}
		if("kouhao".equals(flag)){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					title.setText("修改群口号");	
					tipTextView.setText("(最多不超过三十个字)");
				}
			});
			
		}
		
	}
	
	
	
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.group_update_back){
			//返回
			GroupUpdateActivity.this.finish();		
		}
		if(v.getId() == R.id.group_intro_save){
			//保存
			text_con = save_con.getText().toString()==null?"":save_con.getText().toString();
			if("intro".equals(flag)){
				// Limit 400 in weighted units equals 200 Chinese characters; e.g. 150 Chinese plus
				// 120 Latin gives 300+120=420, which is rejected.
				if(length(text_con) > 400){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GroupUpdateActivity.this, "群简介内容不能超过200个汉字", Toast.LENGTH_SHORT).show();
						}
					});
					
				}else if(text_con == null || "".equals(text_con)){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GroupUpdateActivity.this, "修改的群简介内容不能为空", Toast.LENGTH_SHORT).show();
						}
					});
					
				}else{					
					Thread thread = new Thread(new saveUpd());
					thread.start();
				}
			}
			if("kouhao".equals(flag)){
				// Limit 60 weighted units equals 30 Chinese characters; e.g. 20 Chinese plus 25
				// digits gives 40+25=65, which is rejected.
				if(length(text_con) > 60){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GroupUpdateActivity.this, "修改的群口号不能超过30个字", Toast.LENGTH_SHORT).show();
						}
					});
					
				}else if(text_con == null || "".equals(text_con)){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GroupUpdateActivity.this, "修改的群口号不能为空", Toast.LENGTH_SHORT).show();
						}
					});
					
				}else{					
					Thread thread = new Thread(new saveUpd());
					thread.start();
				}
			}
		}
		
	}
	
	class saveUpd implements Runnable {
		@Override
		public void run() {
			// 清除上次保存留下的提示信息
			msg = "";
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					wd.show(GroupUpdateActivity.this, "正在保存数据，请稍候", false, false);	
				}
			});
			
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(GroupUpdateActivity.this);
				// group_id and opt_flag=upd travel in the query string; the edited text goes in
				// the form body.
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.sGroup + "?group_id=" + group_id + "&opt_flag=upd";
				HttpPost request = new HttpPost(url);

				//设置头
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				if("intro".equals(flag)){
					// The intro is sent as "intro", the slogan under the name "slogan".
					nvps.add(new BasicNameValuePair("intro", text_con));
				}
				if("kouhao".equals(flag)){
					nvps.add(new BasicNameValuePair("slogan", text_con));
				}
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8")); 
				request.addHeader("Accept-Encoding", "gzip, deflate");

				HttpResponse response = httpClient.execute(request);
				//校验
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					GroupService groupService = new GroupService();
					WSResult wsResult = new WSResult();
					wsResult = groupService.rootParser(rpstr);
					// On success the group's manage screen is started with group_id and this
					// screen finishes, all from the worker thread.
					if("0000".equals(wsResult.getCode())){
						Intent si = new Intent();
						si.setClass(GroupUpdateActivity.this, GroupManageActivity.class);
						si.putExtra("group_id", group_id);
						startActivity(si);
						GroupUpdateActivity.this.finish();
					}else{
						if(wsResult.getMessage()!=null&&!"".equals(wsResult.getMessage())){
							msg = wsResult.getMessage();
						}else{
							msg = "保存失败";
						}
					}
				}else{
					//消息
					msg = "保存失败" ;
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
				// Runs on every path; the error toast's runnable also closes the dialog before
				// showing the text.
				closeWin();
				if(msg!=null&&!"".equals(msg)){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							wd.closeDialog();
							Toast.makeText(GroupUpdateActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Posts the dismissal to the handler's thread, so the worker can call it.
	 */
	private void closeWin(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				wd.closeDialog();
			}
		});
	}
	/**
	   * 计算内容的长度(中文汉字占2个字符,其他字符占1个字符)
	   * @param value
	   * @return
	   */
	  public static double length(String value) {
	    double valueLength = 0;
	    // Matches one character in U+4E00 to U+9FA5; any other character, including full-width
	    // punctuation, counts as 1, so "ab中" gives 1+1+2=4.
	    String chinese = "[\u4e00-\u9fa5]";
	    // 获取字段值的长度,如果含中文字符,则每个中文字符长度为2,否则为1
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

	    // Each step adds a whole number, so ceil leaves the sum unchanged; the result is still
	    // returned as a double.
	    double j = Math.ceil(valueLength);
	    return j;
	  }
}
