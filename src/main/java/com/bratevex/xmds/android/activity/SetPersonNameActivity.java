/*
 * Lets the user edit their signature text and save it to the server. onCreate fills the username
 * and current signature from the intent extras and keeps userid and orgid for the request. Tapping
 * save starts a getData worker thread, which sends the text as a URL query parameter and parses
 * the reply with PersonSettingService. On code "0000" the worker also updates the shared
 * LoginUserInfo. The worker and the UI runnables posted through mHandler share msg, where null or
 * empty means success; the back button instead returns result code 30.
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
import com.bratevex.xmds.android.service.personsetting.PersonSettingService;
import com.bratevex.xmds.android.service.result.personset.PersonSettingResult;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class SetPersonNameActivity extends BratevexActivity{

	private TextView showusername; //显示用户名称控件
	private EditText personnamecontent;// 个性签名输入框
	private ImageButton backnameset; //返回按钮
	private TextView savepersonname; //保存按钮
	private BNWaitDialog wd;  //等待提示框
	private BNDialog dialog; //提示框
	private PersonSettingService per; //个人设置服务类
	/**
	 * Written by the worker thread and read inside runnables posted to mHandler; it is null or
	 * empty after a request only when the save succeeded.
	 */
	private String msg; //返回信息
	private String userid; //传递的用户ID
	private String orgid; //传递过来的orgid
	/**
	 * Created in onCreate on the main thread, so every runnable posted to it runs on the UI
	 * thread; getData does all view and dialog work through it.
	 */
	private Handler mHandler=null;  //消息提醒
	private LoginUserInfo loginUserInfo;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.setpersoname);
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		wd = new BNWaitDialog();
		dialog = new BNDialog(this);
		per = new PersonSettingService();
		showusername = (TextView)findViewById(R.id.showusername);  //显示用户名的控件
		personnamecontent = (EditText)findViewById(R.id.personnamecontent); //个性签名输入框
		backnameset = (ImageButton)findViewById(R.id.backnameset); //返回按钮
		backnameset.setOnClickListener(this);
		
		savepersonname = (TextView)findViewById(R.id.savepersonname); //保存按钮
		savepersonname.setOnClickListener(this);
		
		// The launching intent must carry extras, because the bundle is dereferenced without a
		// null check.
		Bundle bundle = this.getIntent().getExtras();
		if(bundle.getString("username") != null && !"".equals(bundle.getString("username"))){

			showusername.setText(bundle.getString("username")); //获取传递过来的用户名，并设置
		}else{
			showusername.setText("");
		}
		if(bundle.getString("personnameinfo") != null && !"".equals(bundle.getString("personnameinfo"))){

			personnamecontent.setText(bundle.getString("personnameinfo")); //获取传递过来的个性签名值，并setText
		}else{
		
			personnamecontent.setText("");
		}
		// Kept only for the save request, where they are appended as the user_id and org_id query
		// parameters.
		this.userid = bundle.getString("userid"); //获取传递过来的用户ID
		this.orgid = bundle.getString("orgid");
		loginUserInfo = LoginUserInfo.getIntance();
	}
	
	/**	
	 *  设置控件点击事件
	 */
	public void onClick(View v){
		if(v.getId() == R.id.backnameset){		
			Intent data = new Intent();
			// Returns result code 30 with an empty intent, whereas the save path sets no result
			// and starts PersonalSettingActivity instead.
			setResult(30, data);
			finish();
		}else if(v.getId() == R.id.savepersonname){
			// Network I/O must stay off the main thread, so every tap starts a new worker thread.
			new Thread(new getData()).start();
        }
	}
	
	/**
	 * 提交数据
	 */
	class getData implements Runnable{
		public void run(){
			// Cleared so that a message left by an earlier attempt cannot block the success
			// navigation in the finally block.
			msg = null;
			mHandler.post(new Runnable(){
				public void run(){
					wd.show(SetPersonNameActivity.this, "正在提交数据", false, false);
				}
			});
			
			try {
				// Concatenating with "" turns the Editable into a String, so the emptiness check
				// below works on plain text.
				String personamecontent = ""+SetPersonNameActivity.this.personnamecontent.getText();				
				if(personamecontent == null || "".equals(personamecontent)){
					// An empty signature is sent as the literal "cut" instead of an empty
					// parameter.
					personamecontent = "cut";
				}
			    HttpClient httpClient = HttpClientUtil.getSafeHttpClient(SetPersonNameActivity.this);
				// The signature is URL-encoded as UTF-8 (for example "a b" becomes "a+b"); the ids
				// are appended as they are.
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.updUserInfo
						+"?kouhao="+URLEncoder.encode(personamecontent, "UTF-8")+"&org_id="+orgid+"&user_id="+userid;
				HttpPost request = new HttpPost(url);
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				// Only status 200 is parsed, and any other status becomes the generic busy
				// message.
				if (response.getStatusLine().getStatusCode() == 200){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					PersonSettingResult personSettingResult = per.myPerSetUser(rpstr);
					if("0000".equals(personSettingResult.getCode())){
						// Re-reads the field rather than using personamecontent, so a cleared
						// signature is stored locally as empty text, not as "cut".
						loginUserInfo.setKouhao(""+SetPersonNameActivity.this.personnamecontent.getText());						
					}else{
						if(!"".equals(personSettingResult.getMessage())){							
							msg = personSettingResult.getMessage();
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
					msg = "版本检查通信协议错误";
					e.printStackTrace();
				}catch(SocketTimeoutException e){
					msg = "服务器连接超时";
					e.printStackTrace();
				} catch (BusinessRuntimeException e) {
					msg = e.getMessage();
					e.printStackTrace();
				}catch (Exception e) {
					msg = "服务器繁忙，请稍后重试";
					e.printStackTrace();
				}
				finally{
					// Posted runnables run in order, so the wait dialog is closed before the
					// success navigation or the error dialog appears.
					mHandler.post(new Runnable(){
						public void run(){
							wd.closeDialog();
							if(msg==null || "".equals(msg)){
							Intent data = new Intent();
							data.setClass(SetPersonNameActivity.this,PersonalSettingActivity.class);
							startActivity(data);							
							finish();
							}
						}
					});
					// On failure, dismissing the dialog also opens PersonalSettingActivity and
					// finishes, so both outcomes leave this screen.
					if(msg!=null && !"".equals(msg)){
						mHandler.post(new Runnable(){
							public void run(){
								dialog.show(msg, new View.OnClickListener(){

									public void onClick(View arg0) {
										dialog.close();
										Intent data = new Intent();
										data.setClass(SetPersonNameActivity.this,PersonalSettingActivity.class);
										startActivity(data);			
										finish();
									}});
							}
						});
					}
				}
		}
	}

}
