/*
 * Recovers a password through the account's phone number in two steps. First, sendCode checks the
 * number, records it in lastSendPhone, and starts SendCodeAction to request a verification code
 * plus TimeOut to lock the send button for about sixty seconds. Then findPwd runs checkDate and
 * starts PhoneFindPwdAction, which submits the number, device ID and code. Both network actions
 * run on background threads and reach the UI only by posting runnables to mHandler, passing text
 * through the msg, msg2 and resMsg fields. A code must have been requested for exactly the typed
 * number before recovery is attempted, because checkDate compares the input with lastSendPhone.
 */
package com.bratevex.xmds.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 通过安全手机找回密码
 * 提交安全手机获取验证码,再根据验证码找回密码
 */
public class PhoneFindPwdActivity extends BratevexActivity {

	private EditText phoneAccount ; //安全手机号码输入框
	private Button   sendCodeBtn;//发送验证码
	private EditText codeAccount;
	private Button findPwdBtn;
	private BNDialog dia;
	private BNWaitDialog wd;
	private Handler mHandler = new Handler();
	/**
	 * Error text from PhoneFindPwdAction, held in a field so the toast runnable posted from its
	 * finally block can read it on the UI thread; null or empty means nothing is shown.
	 */
	private String msg  ;	
	/**
	 * Error text from SendCodeAction, shown in a dialog from its finally block; it is reset to
	 * empty at the start of every send.
	 */
	private String msg2  ;	
	/**
	 * Read once in onCreate and sent with both the code request and the recovery request.
	 */
	private String DEVICE_ID; //设备ID
	/**
	 * Seconds left in the resend countdown; the TimeOut thread decrements it, the label runnables
	 * it posts read it, and TimeOut puts it back to 60 when done.
	 */
	private int res = 60;
	/**
	 * Gates sendCode; it is cleared when a send starts and set again only when TimeOut finishes,
	 * whatever the request's outcome.
	 */
	private boolean isCanSend = true ;
	/**
	 * Result text for a send that got HTTP 200, shown in a dialog; an empty value shows nothing.
	 */
	private String resMsg = "";
	/**
	 * Set when the send starts, before the server answers, so checkDate accepts this number even
	 * if the code request later failed.
	 */
	private String lastSendPhone; //上一次发送验证码的手机号
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_find_pwd);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICE_ID = tm.getDeviceId();
		dia = new BNDialog(this);
		wd = new BNWaitDialog();
		initView();
	}
	
	public void initView(){
		phoneAccount = (EditText)findViewById(R.id.phone_findPwd_no);
		sendCodeBtn   = (Button)findViewById(R.id.phone_findPwd_send_code_btn);
		sendCodeBtn.setOnClickListener(this);
		codeAccount = (EditText)findViewById(R.id.phone_findPwd_code);
		findPwdBtn = (Button)findViewById(R.id.phone_findPwd_btn);
		findPwdBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The two branches test different view ids, so at most one action runs per click.
		if(v.getId() == R.id.phone_findPwd_send_code_btn){//发送验证码
			this.sendCode();
		}if(v.getId() == R.id.phone_findPwd_btn){//找回密码
			this.findPwd();
		}
	}
	
	/**
	 * 找回密码
	 */
	public void findPwd(){
		if(this.checkDate()){
			if(APPConstants.isNetWork(this)){
				Thread th = new Thread(new PhoneFindPwdAction());
				th.start();
			}else{
				Toast.makeText(this, "网络连接异常", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * 检测表单数据
	 * @return
	 */
	public boolean checkDate(){
		String phone = this.phoneAccount.getText().toString();
		if(phone == null || "".equals(phone)){
			Toast.makeText(this, "请输入电话", Toast.LENGTH_LONG).show();
			return false;
		}
		
		// A number differing from the one the last code was sent to is rejected; while no code has
		// been sent yet lastSendPhone is null, so this check always fails.
		if(!phone.equals(this.lastSendPhone)){
			Toast.makeText(this, "电话改变，请重新发送验证码", Toast.LENGTH_LONG).show();
			return false;
		}
		
		// Accepts eleven digits: a 13, 15 or 18 prefix whose third digit is limited by the
		// character classes, then eight more digits, e.g. 138 followed by eight digits matches.
		String expPhone = "^((13[0-9])|(15[^4,\\D])|(18[0,3,5-9]))\\d{8}$";
		Pattern p = Pattern.compile(expPhone);
		Matcher m = p.matcher(phone);
		if(!m.matches()){
			Toast.makeText(this, "手机号码错误", Toast.LENGTH_LONG).show();
			return false;
		}
		
		String code = this.codeAccount.getText().toString();
		if(code == null || "".equals(code)){
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_LONG).show();
			return false;
		}
		
		return true;
	}
	
	/**
	 * 发送验证码
	 */
	public void sendCode(){
		if(this.isCanSend){
			String phone = this.phoneAccount.getText().toString();
			if(phone == null || "".equals(phone)){
				Toast.makeText(this, "请输入电话", Toast.LENGTH_LONG).show();
				return;
			}
			
			// The same pattern as the check in checkDate.
			String expPhone = "^((13[0-9])|(15[^4,\\D])|(18[0,3,5-9]))\\d{8}$";
			Pattern p = Pattern.compile(expPhone);
			Matcher m = p.matcher(phone);
			if(!m.matches()){
				Toast.makeText(this, "手机号码错误", Toast.LENGTH_LONG).show();
				return;
			}
			
			// isCanSend is cleared before the threads start, so further taps during the request or
			// the countdown do nothing.
			if(APPConstants.isNetWork(this)){
				this.isCanSend = false ;
				this.lastSendPhone = phone ;
				Thread th = new Thread(new SendCodeAction());
				th.start();
				// The countdown runs alongside the request and is the only place that re-enables
				// sending.
				new Thread(new TimeOut()).start();
			}else{
				Toast.makeText(this, "网络连接异常", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	class PhoneFindPwdAction implements Runnable{

		@Override
		public void run() {
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					wd.show(PhoneFindPwdActivity.this, false, false);
				}
			});
			
			HttpResponse response = null;
			try{
				String username = phoneAccount.getText().toString();
				String yzm = codeAccount.getText().toString();
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(PhoneFindPwdActivity.this);
				// Username, device ID and code are appended to the query string here, whereas
				// SendCodeAction sends its fields as a UTF-8 form body.
				String url =APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+
				APPConstants.SERVER_NAME+APPUrl.lookforPwdUrl+"?username="+username+"&device_id="+DEVICE_ID+"&yzm="+yzm;
				BNLog.e("注册URL", url);
				HttpPost request = new HttpPost(url);
				request.addHeader("Accept-Encoding", "gzip, deflate");
				response = httpClient.execute(request);
				final int code = response.getStatusLine().getStatusCode();
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						wd.closeDialog();
					}
				});
				BNLog.e("找回密码返回码", ""+code);
				if(code == 200){
					// The body is read through UnGzip and parsed by RegFromXml into a map; only
					// its code and message keys are used.
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					BNLog.e("找回密码返回结果", rpstr);
					RegFromXml rfx = new RegFromXml();
					HashMap<String, Object> map = rfx.getResult(rpstr);
					String returnCode = "";
					String returnMsg = "";
					if(map.containsKey("code"))returnCode = (String)map.get("code");
					if(map.containsKey("message"))returnMsg = (String)map.get("message");
					// "0000" means success: msg is cleared so the finally block shows no toast,
					// and the dialog's button opens LoginActivity and finishes this screen.
					if("0000".equals(returnCode)){
						msg = "";
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								dia.show("密码发送成功，请注意查收", new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										Intent it = new Intent();
										it.setClass(PhoneFindPwdActivity.this, LoginActivity.class);
										startActivity(it);
										finish();
									}
								});
							}
						});
					}else{
						// A non-empty server message is preferred; a missing or empty one falls
						// back to the busy text.
						if(!"".equals(returnMsg)){
							msg = returnMsg;
						}else{
							msg = "服务器繁忙，请稍后重试";
						}
					}
				}else{
					msg = "服务器繁忙，请稍后重试";
				}
			}catch(SocketException e){
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			}catch(ClientProtocolException e){
				msg = "通信协议错误";
				e.printStackTrace();
			}catch(SocketTimeoutException e){
				msg = "服务器连接超时";
				e.printStackTrace();
			}catch(BusinessRuntimeException e){
				msg = e.getMessage();
				e.printStackTrace();
			}catch(Exception e){
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			}finally{
				// Runs on every path, so the wait dialog is closed even when execute or parsing
				// throws.
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						wd.closeDialog();
					}
				});
				// A BusinessRuntimeException with a null message leaves msg null, and nothing is
				// shown.
				if(msg!=null && !"".equals(msg)){
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(PhoneFindPwdActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
		
	}
	
	class SendCodeAction implements Runnable{
		@Override
		public void run() {
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					wd.show(PhoneFindPwdActivity.this, false, false);
				}
			});
			
			// Cleared first so failure text from an earlier send is not shown again after a
			// successful one.
			msg2 = "";
			HttpResponse response = null;
			try{
				String username = phoneAccount.getText().toString();
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(PhoneFindPwdActivity.this);
				String url =APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+
				APPConstants.SERVER_NAME+APPUrl.getCodeUrl;
				BNLog.e("发送验证码", url);
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();	
				nvps.add(new BasicNameValuePair("device_id",DEVICE_ID));
				nvps.add(new BasicNameValuePair("username",username));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));	
				request.addHeader("Accept-Encoding", "gzip, deflate");
				response = httpClient.execute(request);
				final int code = response.getStatusLine().getStatusCode();
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						wd.closeDialog();
					}
				});
				BNLog.e("发送返回码", ""+code);
				if(code == 200){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					BNLog.e("发送验证码返回结果", rpstr);
					RegFromXml rfx = new RegFromXml();
					HashMap<String, Object> map = rfx.getResult(rpstr);
					String returnCode = "";
					if(map.containsKey("code"))returnCode = (String)map.get("code");
					// Any code other than "0000" is a failure, reported with the server message if
					// present or a fixed failure text; an empty server message is skipped by the
					// check below.
					if("0000".equals(returnCode)){
						resMsg = "发送成功,请注意查收";
					}else{
						if(map.containsKey("message")){
							resMsg = (String)map.get("message");
						}else{
							resMsg = "发送验证码失败";
						}
					}
					if(resMsg!=null && !"".equals(resMsg)){
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								dia.show(resMsg, new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										dia.close();
									}
								});
							}
						});
					}
				}else{
					// Only non-200 responses and exceptions set msg2, so a 200 result is reported
					// solely through resMsg.
					msg2 = "发送验证码失败";
				}
			}catch(SocketException e){
				msg2 = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			}catch(ClientProtocolException e){
				msg2 = "通信协议错误";
				e.printStackTrace();
			}catch(SocketTimeoutException e){
				msg2 = "服务器连接超时";
				e.printStackTrace();
			}catch(BusinessRuntimeException e){
				msg2 = e.getMessage();
				e.printStackTrace();
			}catch(Exception e){
				msg2 = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			}finally{
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						wd.closeDialog();
					}
				});
				if(msg2!=null && !"".equals(msg2)){
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							dia.show(msg2, new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									dia.close();
								}
							});
						}
					});
				}
			}
		}
	}
	
	class TimeOut implements Runnable{
		@Override
		public void run() {
			isCanSend = false ;
			// The pre-decrement gives 60 passes one second apart, counting 59 down to 0, and
			// leaves res at -1; each label runnable reads res when it runs, not when it was
			// posted.
			while((-- res) >= 0 ){
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						sendCodeBtn.setText("发送（" + res + ")");
					}}
				);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			isCanSend = true ;
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					sendCodeBtn.setText("发送");
				}}
			);
			// Restored so the next countdown starts from the full sixty seconds.
			res = 60 ;
		}
	}
}
