/*
 * Shows an organisation's site page in a WebView and lets the user join that organisation.
 * onCreate reads the intent extras and builds the page URL from org_id. initView then wires the
 * buttons, the avatar and the WebView, which also gets a JavaScript bridge named "wqjs". The join
 * button starts joinOrg, which posts org_id and user_id, parses the reply with GroupService, hides
 * the button on "0000" and picks a message by open_scope. registerToken posts the stored
 * credentials and keeps the returned token in credit. UI work goes through mHandler, and msg is
 * shared between the workers and the posted runnables.
 */
package com.bratevex.xmds.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.group.GroupService;
import com.bratevex.xmds.android.service.result.WSResult;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.login.LoginUserDao;
import com.bratevex.xmds.android.vo.login.LoginUserVO;
import com.bratevex.xmds.android.webview.BNJSImpl;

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

/**
 * 查看围信息
 *
 */
@SuppressLint("JavascriptInterface")
public class ShowWeiInfoActivity extends BratevexActivity {

	private Button returnBtn;//返回按钮
	private Button submitBtn;//提交按钮
	private BNDialog bnDialog;
	private BNWaitDialog bnWaitDialog;
	private String msg;//提示信息
	/**
	 * Created when the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread even when they are posted from worker threads.
	 */
	private Handler mHandler = new Handler();  //消息提醒
	
	private String org_id;//传入的组织ID
	private String org_name;//传入的组织名称
	private String org_url;//传入的组织URL
	private String open_scope;//传入的开放范围
	private ImageView image;
	private LoginUserInfo loginUserInfo;
	/**
	 * Filled by registerToken from the second comma-separated field of a successful reply; it
	 * stays "" otherwise.
	 */
	private String credit = ""; //用户验证口令
	
	private WebView webView;
	private TextView title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_wei_info);
		
		Intent intent = this.getIntent();
		if(intent.hasExtra("org_id"))
			org_id = intent.getStringExtra("org_id");
		if(intent.hasExtra("org_name"))
			org_name = intent.getStringExtra("org_name");
		if(intent.hasExtra("org_url"))
			org_url = intent.getStringExtra("org_url");		
		// An empty extra becomes "1", which hides the join button; a missing extra leaves
		// open_scope null and the button visible.
		if(intent.hasExtra("open_scope")){
			open_scope = intent.getStringExtra("open_scope");
			if("".equals(open_scope))
				open_scope = "1";
		}
		// Any org_url extra is replaced here, so the page depends only on org_id; for example,
		// org_id "42" ends the URL with "?siteroot=42&sitetype=WW&app=app".
		org_url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.TOPIC_PORT+APPConstants.TOPIC_SERVER_NAME+APPUrl.siteUrl
				  +"?siteroot="+org_id+"&sitetype=WW&app=app" ;
		initView();
	}
	
	public void initView(){
		returnBtn = (Button)findViewById(R.id.show_wei_return_btn);
		returnBtn.setOnClickListener(this);
		title = (TextView)findViewById(R.id.show_wei_name);
		if(org_name!=null){
			// Posting defers the text change until onCreate has returned, on the same UI thread.
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					title.setText(org_name);
				}
			});
		}
		
		submitBtn = (Button)findViewById(R.id.add_wei_btn);
		//开放范围为"1"时隐藏加入按钮
		if("1".equals(open_scope))
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					submitBtn.setVisibility(View.GONE);
				}
			});
		submitBtn.setOnClickListener(this);
		
		bnDialog = new BNDialog(this);
		bnWaitDialog = new BNWaitDialog();
		loginUserInfo = LoginUserInfo.getIntance();
		
		image = (ImageView)findViewById(R.id.showwei_photo);
		// The avatar is a fixed drawable whose corners are rounded with a radius of 50.
		Bitmap map = APPConstants.toRoundCorner(BitmapFactory.decodeResource(getResources(), R.drawable.phto_02), 50.0F);
		image.setImageBitmap(map);
		
		webView = (WebView)findViewById(R.id.showweiindo_ww_webView);
		
		if(webView !=null){
			// Closes the wait dialog that is shown right after the page starts loading, once the
			// page has finished.
			webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view,String url){
					bnWaitDialog.closeDialog();
				}
			});
		}
		if(org_url != null && !"".equals(org_url)){
				webView.getSettings().setBuiltInZoomControls(false);		
				webView.getSettings().setJavaScriptEnabled(true);
				webView.requestFocus();
				webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				//JavaScript接口
				webView.addJavascriptInterface(new BNJSImpl(this), "wqjs");
				webView.loadUrl(org_url);
				// The wait dialog opens after loadUrl and is closed by onPageFinished.
				bnWaitDialog.show(this, false, false);
				webView.reload();
		}
	}
	
	/**
	 * 单击响应事件
	 */
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.show_wei_return_btn){
			finish();
		}else if(v.getId() == R.id.add_wei_btn){
			// The join request runs on a new worker thread, so the network call stays off the main
			// thread.
			new Thread(new joinOrg()).start();
			
        }else if(v.getId() == R.id.showwei_photo){
			Intent intent = new Intent();
			intent.setClass(this, PersonalSettingActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * 加入组织提交线程
	 */
	class joinOrg implements Runnable{
		public void run(){
			mHandler.post(new Runnable(){
				public void run(){
					bnWaitDialog.show(ShowWeiInfoActivity.this,false, false);
				}
			});
			try{
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(ShowWeiInfoActivity.this);
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":" + APPConstants.SERVER_PORT
						+ APPConstants.SERVER_NAME + APPUrl.joinOrg;
				HttpPost request = new HttpPost(url);
				// Sent as a UTF-8 url-encoded form body, not as query parameters.
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("org_id",org_id));//组织ID
				nvps.add(new BasicNameValuePair("user_id",loginUserInfo.getUser_id()));//用户ID
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if(response.getStatusLine().getStatusCode() == 200){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					BNLog.e("xml", rpstr);
					GroupService service = new GroupService();
					WSResult result = service.rootParser(rpstr);
					String retcode = result.getCode();
					// Only "0000" counts as success; the button is hidden through mHandler because
					// this code runs on the worker thread.
					if("0000".equals(retcode)){
						//加入成功后隐藏加入按钮
						mHandler.post(new Runnable(){
							public void run(){
								submitBtn.setVisibility(View.GONE);
							}
						});
						// Scope "2" gets a "pending approval" message and scope "3" a "joined"
						// message; any other scope sets no msg, so on success only the button
						// disappears.
						if("2".equals(open_scope)){
							msg = "已成功提交你的申请，请耐心等待围管理员的审核。";	
						}
						else if("3".equals(open_scope)){
							msg = "恭喜，你已经成功加入围，你还可以尝试在 我的-切换围/平台 中进行切换围操作，体验更多精彩！";	
						}
					}else{
						if(result.getMessage()==null || "".equals(result.getMessage())){						
							// An empty server message on failure is turned into a
							// BusinessRuntimeException, so the handler below shows a fixed text
							// instead.
							throw new BusinessRuntimeException("服务器穿越了");
						}else{
							msg = result.getMessage();
						}
					}
				}else{
					throw new BusinessRuntimeException("服务器穿越了");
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
				// Only the exception's message is kept for the dialog, and no stack trace is
				// printed.
				msg = e.getMessage();
			}catch (Exception e) {
				msg = "很抱歉，让你看到这一幕。程序员要被扣工资啦 %>_<%";
				e.printStackTrace();
			}finally{
				// The wait dialog is always closed; dismissing any error or success dialog only
				// closes it and leaves the user on this page.
				mHandler.post(new Runnable(){
					public void run(){
						bnWaitDialog.closeDialog();
					}
				});
				// msg is checked on the worker thread after the close is posted, so the dialog
				// opens after the wait dialog has gone.
				if(msg!=null && !"".equals(msg)){
					mHandler.post(new Runnable(){
						public void run(){
							bnDialog.show(msg,new View.OnClickListener(){
								public void onClick(View v){
									bnDialog.close();
								}
							});
						}
					});
				}
			}
		}
	}
	
	/**
	 * 向WWTK 获取口令线程
	 */
	class registerToken implements Runnable{
		/**
		 * Reads the saved login through LoginUserDao; if the saved password is empty it falls back
		 * to LoginUserInfo, and with no saved login it sends an empty user_code and password.
		 */
		public void run(){	
			try{			
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(ShowWeiInfoActivity.this);
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":" + APPConstants.SERVER_PORT
						+ APPConstants.SERVER_NAME + APPUrl.registerToken;
				LoginUserDao dao = new LoginUserDao(ShowWeiInfoActivity.this);
				LoginUserVO VO = dao.getLoginUser();
				String username = "";
				String pwd = "";
				if(VO != null){
					username = VO.getUsername();
					pwd = VO.getPassword();
					if("".equals(pwd)){
						pwd = loginUserInfo.getPassword();
					}
				}
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("user_code",username));
				nvps.add(new BasicNameValuePair("password",pwd));
				nvps.add(new BasicNameValuePair("org_id",loginUserInfo.getOrg_id()));
				// The token_handler and source_type values are fixed for every request.
				nvps.add(new BasicNameValuePair("token_handler","1"));//口令创建类型
				nvps.add(new BasicNameValuePair("source_type","ANDROID"));//口令来源类型
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if(response.getStatusLine().getStatusCode() == 200){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					if(rpstr != null && !"".equals(rpstr)){//分割获取过来的字符串
						// The reply is expected as "code,token": "0000,abc" stores "abc" in
						// credit, while "0001,x" or a reply with no comma puts the raw reply into
						// a failure message.
						String ss[] = rpstr.split(",");
						if(ss.length > 1){
							String recode = ss[0];
							if("0000".equals(recode)){
								credit = ss[1];//获取口令
							}else{
								msg = "用户验证失败："+rpstr;
							}
						}else{
							msg = "用户验证失败："+rpstr;
						}
					}else{
						msg = "用户验证失败";
					}
				}else{
					// This worker only sets msg and credit; it shows no dialog and posts nothing
					// to the UI thread.
					msg = "服务器穿越啦，统一认证失败，无法跳转到应用";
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
			}catch(Exception e){
				e.printStackTrace();
				msg = "服务器繁忙，请稍候重试";
			}
		}
	}
	
	/**
	 * 返回键时若WebView可后退则回到上一页
	 */
	public boolean onKeyDown(int keyCoder,KeyEvent event){
		// The back key first walks back through the WebView history and falls through to the
		// default handling only when there is no earlier page.
		if(webView.canGoBack() && keyCoder == KeyEvent.KEYCODE_BACK){
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCoder, event);
	}
	
}
