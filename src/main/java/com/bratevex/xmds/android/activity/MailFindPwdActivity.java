/*
 * Runs an email password-recovery screen in two steps: the user requests a verification code for
 * an email address, then submits that address with the code. sendCode checks the address and the
 * network, blocks further sends, remembers the address in lastSendMail, and starts two threads:
 * SendCodeAction for the code request and TimeOut for a 60-second countdown on the send button.
 * findPwd runs checkDate, which requires the same address that last received a code, then starts
 * MailFindPwdAction. Worker threads do the HTTP work and pass every dialog, toast and label change
 * through mHandler. They share msg, msg2, resMsg, res and isCanSend with the UI thread.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.reg.RegFromXml;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

/**
 * 邮箱找回密码
 */
public class MailFindPwdActivity extends BratevexActivity{
	
	/**
	 * Email input; checkDate, sendCode and both request runnables read its text.
	 */
	private EditText mailAccount;
	// 发送
	private Button sendCodeBtn;
	
	// 验证码
	private EditText codeAccount;
	
	// 确认找回按钮
	private Button findBtn;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from the worker threads
	 * run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Result or error text from MailFindPwdAction; its finally block shows it as a toast only when
	 * it is non-empty.
	 */
	private String msg;
	
	/**
	 * Failure text from SendCodeAction; it is cleared at the start of each run and shown in a
	 * dialog from that run's finally block.
	 */
	private String msg2;
	
	/**
	 * Sent as the device_id query parameter in both requests, appended without URL encoding.
	 */
	private String DEVICE_ID;
	
	private BNWaitDialog wd;
	
	private BNDialog dia;
	
	// 60秒
	private int res=60;
	
	// 默认可以点击发送
	private boolean isCanSend=true;
	
	// 上次发送验证码的邮箱
	private String lastSendMail="";
	
	// 提示消息
	private String resMsg="";
	
	/**
	 * The layout must be set before initView looks up views, and DEVICE_ID and dia are ready
	 * before any click can start a worker.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_find_pwd);
		
		TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		DEVICE_ID= tm.getDeviceId();
		
		dia = new BNDialog(this);
		
		initView();
	}
	
	/**
	 * Both buttons register the activity itself as their listener, so clicks are dispatched by
	 * onClick.
	 */
	public void initView(){
		wd = new BNWaitDialog();
		
		// 根据邮箱取回密码
		mailAccount = (EditText)this.findViewById(R.id.mail_findPwd_no);
		sendCodeBtn = (Button)this.findViewById(R.id.mail_findPwd_send_code_btn);
		sendCodeBtn.setOnClickListener(this);
		codeAccount = (EditText)this.findViewById(R.id.mail_findPwd_code);
		
		findBtn = (Button)this.findViewById(R.id.mail_findPwd_btn);
		findBtn.setOnClickListener(this);
	}
	
	/**
	 * Dispatches on the view id; clicks on any other view are ignored.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.mail_findPwd_send_code_btn){
			sendCode();
		}else if(v.getId() == R.id.mail_findPwd_btn){
			findPwd();
		}
	}
	
	/**
	 * 取回密码
	 */
	public void findPwd(){
		// 基本信息校验
		if(checkDate()){
			if(APPConstants.isNetWork(this)){
				// The request runs on a new thread, and its outcome comes back through mHandler.
				new Thread(new MailFindPwdAction()).start();
			}else{
				Toast.makeText(MailFindPwdActivity.this, "网路连接异常", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * 校验数据
	 */
	public boolean checkDate(){
		// Checks run in this order: non-empty, same address as the last send, format, then a
		// non-empty code; the first failure shows its toast and returns false. Because
		// lastSendMail starts as "", any address entered before a code has been sent fails at the
		// second check.
		boolean b=false;
		String mailNo=mailAccount.getText().toString();
		if(mailNo!=null&&!"".equals(mailNo)){
			if (mailNo.equals(lastSendMail)) {
				String regex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
				Pattern regex1 = Pattern.compile(regex);
				Matcher matcher = regex1.matcher(mailNo);
				if(matcher.matches()){
					String code=codeAccount.getText().toString();
					if(code!=null&&!"".equals(code)){
						b=true;
					}else{
						Toast.makeText(MailFindPwdActivity.this, "请输入验证码", Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(MailFindPwdActivity.this, "邮箱格式不正确", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(MailFindPwdActivity.this, "邮箱改变，请重新发送验证码", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(MailFindPwdActivity.this, "请输入邮箱", Toast.LENGTH_LONG).show();
		}
		return b;
	}
	
	/**
	 * 发送验证码
	 */
	public void sendCode(){
		// While a countdown is running, clicks are ignored with no message.
		if (isCanSend) {
			String mailNo=mailAccount.getText().toString();
			if(mailNo!=null&&!"".equals(mailNo)){
				String regex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
				Pattern regex1 = Pattern.compile(regex);
				Matcher matcher = regex1.matcher(mailNo);
				if(matcher.matches()){
					if(APPConstants.isNetWork(this)){
						// Blocking sends and fixing lastSendMail before the threads start stops a
						// second click from starting another round, and ties the later submit to
						// this address.
						isCanSend=false;
						lastSendMail = mailNo;
						new Thread(new SendCodeAction()).start();
						// The countdown starts alongside the request, whatever its result; only
						// TimeOut turns sending back on.
						new Thread(new TimeOut()).start();
					}else{
						Toast.makeText(MailFindPwdActivity.this, "网络连接异常", Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(MailFindPwdActivity.this, "邮箱格式不正确", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(MailFindPwdActivity.this, "请输入邮箱", Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	/**
	 * Shows the wait dialog, POSTs the address and code, then parses the XML reply with RegFromXml
	 * into a map that is read for "code" and "message".
	 */
	class MailFindPwdAction implements Runnable{
		
		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
					wd.show(MailFindPwdActivity.this, false, false);
				}
			});
			try {
				// 获取输入的邮箱
				String username=mailAccount.getText().toString();
				
				// 验证码
				String yzm=codeAccount.getText().toString();
				
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(MailFindPwdActivity.this);
				// The parameters travel in the query string of a POST with no body; the address
				// and code are UTF-8 URL-encoded.
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.lookforPwdUrl+"?username="+URLEncoder.encode(username, "UTF-8")+"&device_id="+DEVICE_ID+"&yzm="+URLEncoder.encode(yzm, "UTF-8");
				BNLog.e("注册URL",url);
				HttpPost request = new HttpPost(url);
				request.addHeader("Accept-Encoding", "gzip, deflate");
				//提交数据
				HttpResponse response = httpClient.execute(request);
				//读取请求回来的状态码
				final int result = response.getStatusLine().getStatusCode();
				// The wait dialog is closed here once a status arrives, and again in finally, so
				// exception paths close it too.
				mHandler.post(new Runnable() {
					public void run() {
						wd.closeDialog();
					}
				});
				BNLog.e("找回密码返回码",new StringBuilder(String.valueOf(result)).toString());
				if (result==200){
					String rpstr = UnGzip.getInpustreamAsString(response
							.getEntity().getContent());
					
					BNLog.e("找回密码返回结果",rpstr);
					
					HashMap<String, Object> map=new RegFromXml().getResult(rpstr);
					String returnCode="";
					String returnMsg="";
					if(map.containsKey("code")){
						returnCode=(String)map.get("code");
					}
					
					if(map.get("message")!=null&&!"".equals(map.get("message"))){
						returnMsg=(String)map.get("message");
					}
					
					// Only "0000" counts as success; the dialog's button opens LoginActivity and
					// finish() removes this screen.
					if("0000".equals(returnCode)){
						// 提示成功，确认后返回登录页面
						mHandler.post(new Runnable() {
							public void run() {
								dia.show("密码发送成功，请注意查收",new OnClickListener() {
									public void onClick(View v) {
										Intent intent = new Intent();
										intent.setClass(MailFindPwdActivity.this, LoginActivity.class);
										startActivity(intent);
										finish();
									}
								});
							}
						});
					}
					
					// Any server message is also toasted, on success or failure; when the server
					// sends none, msg stays "" and no toast appears.
					msg=returnMsg;
				}else{
					msg="服务器繁忙，请稍后重试";
				}
			}catch (SocketException e) {
				msg="服务器繁忙，请稍后重试";
				e.printStackTrace();
			}catch (ClientProtocolException e) {
				msg="版本检查通信协议错误";
				e.printStackTrace();
			}catch (SocketTimeoutException e){
				msg="服务器连接超时";
				e.printStackTrace();
			}catch (BusinessRuntimeException e) {
				// The business exception's own message is shown; if it is null, the check in
				// finally skips the toast.
				msg=e.getMessage();
				e.printStackTrace();
			}catch (Exception e) {
				msg="服务器繁忙，请稍后重试";
				e.printStackTrace();
			}finally{
				mHandler.post(new Runnable() {
					public void run() {
						wd.closeDialog();
					}
				});
				if(msg!=null&&!"".equals(msg))
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(MailFindPwdActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					});
			}
		}
		
	}
	
	/**
	 * Same request pattern as MailFindPwdAction. Replies with status 200 are reported through
	 * resMsg in a dialog; other statuses and exceptions go through msg2.
	 */
	class SendCodeAction implements Runnable{
		
		public void run() {
			isCanSend=false;
			// Clearing msg2 keeps a failure from an earlier round from reappearing after a later
			// success.
			msg2=null;
			mHandler.post(new Runnable() {
				public void run() {
					wd.show(MailFindPwdActivity.this, false, false);
				}
			});
			try {
				// 获取输入的邮箱
				String username=mailAccount.getText().toString();
				
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(MailFindPwdActivity.this);
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.getCodeUrl+"?device_id="+DEVICE_ID+"&username="+URLEncoder.encode(username, "UTF-8");
				BNLog.e("发送验证码",url);
				HttpPost request = new HttpPost(url);
				request.addHeader("Accept-Encoding", "gzip, deflate");
				//提交数据
				HttpResponse response = httpClient.execute(request);
				//读取请求回来的状态码
				final int result = response.getStatusLine().getStatusCode();
				mHandler.post(new Runnable() {
					public void run() {
						wd.closeDialog();
					}
				});
				BNLog.e("发送返回码",new StringBuilder(String.valueOf(result)).toString());
				if (result==200){
					String rpstr = UnGzip.getInpustreamAsString(response
							.getEntity().getContent());
					
					BNLog.e("发送验证码返回结果",rpstr);
					
					HashMap<String, Object> map=new RegFromXml().getResult(rpstr);
					String returnCode="";
					
					if(map.containsKey("code")){
						returnCode=(String)map.get("code");
					}
					
					// The choice falls through in order: "0000" gives the fixed success text, then
					// the server's message, then a fixed failure text, so any 200 reply produces a
					// dialog.
					if("0000".equals(returnCode)){
						resMsg="发送成功,请及时查收";
					}else{
						if (!((map.get("message") == null) || ("".equals((String)map.get("message"))))){
							resMsg=(String)map.get("message");
						}else{
							resMsg="发送验证码失败";
						}
					}
					
					// 提示语
					if(resMsg!=null&&!"".equals(resMsg)){
						mHandler.post(new Runnable() {
							public void run() {
								dia.show(resMsg,new OnClickListener() {
									public void onClick(View v) {
										dia.close();
									}
								});
							}
						});
					}
				}else{
					// A non-200 status is reported from the finally block rather than through
					// resMsg.
					msg2="服务器繁忙，请稍后重试";
				}
			}catch (SocketException e) {
				msg2="服务器繁忙，请稍后重试";
				e.printStackTrace();
			}catch (ClientProtocolException e) {
				msg2="版本检查通信协议错误";
				e.printStackTrace();
			}catch (SocketTimeoutException e){
				msg2="服务器连接超时";
				e.printStackTrace();
			}catch (BusinessRuntimeException e) {
				msg2=e.getMessage();
				e.printStackTrace();
			}catch (Exception e) {
				msg2="服务器繁忙，请稍后重试";
				e.printStackTrace();
			}finally{
				// 按钮由倒计时结束后开放
				mHandler.post(new Runnable() {
					public void run() {
						wd.closeDialog();
					}
				});
				if(msg2!=null&&!"".equals(msg2))
					mHandler.post(new Runnable() {
						public void run() {
							dia.show(msg2,new OnClickListener() {
								public void onClick(View v) {
									dia.close();
								}
							});
						}
					});
			}
		}
		
	}
	
	/**
	 * Lowers res once a second and shows it on the button. Starting from 60, the label goes from
	 * 59 down to 0, and the next decrement to -1 ends the loop, so sending stays blocked for about
	 * 60 seconds.
	 */
	class TimeOut implements Runnable {
		
		public void run() {
			isCanSend=false;
			while (true) {
				// 倒计时
				res = res - 1;
				if (res < 0) {
					break;
				} else {
					// 更新按钮上的剩余秒数
					mHandler.post(new Runnable() {
						public void run() {
							sendCodeBtn.setText("发送（" + res + ")");
						}
					});
				}
				try {
					// An interrupted sleep is only logged, and the countdown continues.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			isCanSend=true;
			mHandler.post(new Runnable() {
				public void run() {
					sendCodeBtn.setText("发送");
				}
			});
			
			// Restores the start value so the next send counts down from 60 again.
			res=60;
		}
	}
}
