/*
 * Shows an organization's web site inside a WebView for the logged-in user. onCreateView builds
 * the site URL from server constants, the user's org id and a site type taken from the user type,
 * then initView posts the WebView setup to the main thread. A wait dialog stays up until a page
 * finishes loading, and the back key steps through WebView history in onKeyDown. The inner
 * loadOrgInfo runnable posts a form request for organizations, stores the first one through OrgDAO
 * and reloads the site on the main thread. It reports failures through the shared msg field, which
 * a posted dialog then shows.
 */
package com.bratevex.xmds.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BackHandledFragment;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.org.GetAllOrgFromXML;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.org.Oragnization;
import com.bratevex.xmds.android.vo.org.OrgDAO;
import com.bratevex.xmds.android.webview.BNJSImpl;
import com.bratevex.xmds.android.webview.WebViewContance;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Lint suppressions cover the extra constructor taking a Context and the JavaScript bridge added
 * to the WebView.
 */
@SuppressLint({"ValidFragment", "JavascriptInterface"})
public class OrgSiteFragment extends BackHandledFragment implements View.OnClickListener{
	
	private View view;
	private WebView webView;
	private BNWaitDialog waitDialog,waitDialog1;
	// Bound to the thread that creates the fragment, so work off that thread sends every UI change
	// through it.
	private Handler mHandler = new Handler();		//主线程消息处理
	// Built once in onCreateView and passed to openOutside as the site's base URL on every
	// navigation.
	private String site_url = "";			//组织站点链接
	// Written by loadOrgInfo and read later by a posted runnable; an empty or null value means no
	// dialog is shown.
	private String msg = "";
	private LoginUserInfo loginUserInfo;
	private Context context;
	private BNDialog dialog;
	private TextView title;
	private Oragnization oragnization;
	
	public OrgSiteFragment(){}
	
	public OrgSiteFragment(Context context){
		// Only a first value; initView replaces it with getActivity().
		this.context = context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.orgsite_dl, container, false);
		
		loginUserInfo = LoginUserInfo.getIntance();
		
		String sitetype = "";
		// User type "1" gives "WN"; any other value, null included, gives "WW".
		if("1".equals(loginUserInfo.getUser_type())){
			sitetype = "WN";
		}else{
			sitetype = "WW";
		}
		
		// Ends in "?siteroot=<org id>&sitetype=WN&app=app" for a type-"1" user; the org id is
		// appended as it is, without URL encoding.
		site_url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.TOPIC_PORT+APPConstants.TOPIC_SERVER_NAME+APPUrl.siteUrl+
				"?siteroot="+loginUserInfo.getOrg_id()+"&sitetype="+sitetype+"&app=app";
		initView();
		return view;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void initView(){
		// The hosting activity becomes the context used by the dialogs and the JavaScript bridge.
		context = getActivity();
		webView = (WebView)view.findViewById(R.id.orgsite_ww_webView);
		waitDialog = new BNWaitDialog();
		waitDialog1 = new BNWaitDialog();
		dialog = new BNDialog(context);
		title = (TextView)view.findViewById(R.id.orgsite_title);
		// A null or empty org name leaves the title text from the layout.
		if(loginUserInfo.getOrg_name()!=null && !"".equals(loginUserInfo.getOrg_name())){
			title.setText(loginUserInfo.getOrg_name());
		}
		// Posting runs the setup after onCreateView has returned the inflated view.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				waitDialog.show(context,true,false);
					if(webView!=null){
						webView.setWebViewClient(new WebViewClient(){
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								// Each navigation is decided by WebViewContance.openOutside; a
								// true result stops the WebView from loading that URL itself.
								return WebViewContance.openOutside(context, site_url, url);
							}
							@Override
							public void onPageFinished(WebView view, String url) {
								
								// Runs for every finished page, so it closes the dialog shown
								// before loadUrl.
								waitDialog.closeDialog();
							}
						});
					}
					webView.getSettings().setBuiltInZoomControls(false);
		            webView.getSettings().setSupportZoom(true);  
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // 允许web中通过js打开新窗口
		            webView.getSettings().setSupportMultipleWindows(true);
					webView.requestFocus();
					webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
					// Page scripts reach BNJSImpl under the name "wqjs".
					webView.addJavascriptInterface(new BNJSImpl(context), "wqjs");//辅助js和java通信
					// Called after all settings, so the first page already has JavaScript and the
					// bridge.
					webView.loadUrl(site_url);
			}
		});
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onBackPressed() {
	    // The back press is never consumed here; history is handled in onKeyDown.
	    return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCoder,	KeyEvent event) {
		boolean result = false;
		// Only a back key with WebView history is consumed (true); otherwise false leaves the key
		// to the caller.
		if(webView.canGoBack() && keyCoder == KeyEvent.KEYCODE_BACK){//表示按返回键
	           webView.goBack();//后退
	           result = true;
	    }
	    return result;
	}
	
	
	
	// Meant for a worker thread: it sets msg and oragnization and changes the UI only through
	// mHandler.
	class loadOrgInfo implements Runnable{	//获取组织信息

		@Override
		public void run() {
			// Cleared so an error from an earlier run is not shown again.
			msg = "";
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					waitDialog1.show(context,true,false);
				}
			});
			try{
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(context);
		        String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.getAllOrg;
		        HttpPost request = new HttpPost(url);
		        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				// The organization id sent is always "1".
				nvps.add(new BasicNameValuePair("wq_organization_id", "1"));
				
		        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,"UTF-8");
		        request.setEntity(entity);
		        request.addHeader("Accept-Encoding","gzip, deflate");
		        HttpResponse response = httpClient.execute(request);
		        // A non-200 status becomes a BusinessRuntimeException, whose message the catch
		        // below puts in msg.
		        if(response.getStatusLine().getStatusCode() != 200){	//请求失败
		        	throw new BusinessRuntimeException("请求超时");
		        }
		        	String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());		//获取返回的数据
		        	GetAllOrgFromXML getAllOrgFromXML = new GetAllOrgFromXML();
		        	HashMap<String,Object> resultMap = new HashMap<String,Object>();
		        	resultMap = getAllOrgFromXML.getAllList(rpstr);
		        	// Code "0000" means success; only the first entry of "allOrg" is kept and
		        	// saved.
		        	if("0000".equals(resultMap.get("code"))){
		        		LinkedList<Oragnization> l = (LinkedList<Oragnization>)resultMap.get("allOrg");		//返回数据解析
		        		if(l != null && l.size()>0){
		        			oragnization = l.get(0);
		        			/**保存信息**/
		        			OrgDAO orgDAO = new OrgDAO(context);
		        			orgDAO.insertOrg(oragnization);
		        			mHandler.post(new Runnable() {
								@Override
								public void run() {
									// Only an org with a non-empty site causes a reload, and the
									// URL loaded is site_url, not the value of getSite().
									if(oragnization.getSite()!=null && !"".equals(oragnization.getSite())){
										webView.getSettings().setBuiltInZoomControls(true);
										webView.getSettings().setJavaScriptEnabled(true);
										webView.requestFocus();
										webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
										webView.addJavascriptInterface(new BNJSImpl(context), "wqjs");//辅助js和java通信
										webView.loadUrl(site_url);
										waitDialog.show(context,true,false);
										webView.reload();
									}
								}
							});
		        		}
		        	}else{
		        		// An empty message becomes a generic error; a null message leaves msg
		        		// null, so no dialog appears.
		        		if("".equals(resultMap.get("message"))){
		        			throw new BusinessRuntimeException("请求超时");	//异常处理
		        		}else{
		        			msg = (String)resultMap.get("message");
		        		}
		        	}
			}catch (SocketException e) {
				// Each failure type maps to a fixed message; a BusinessRuntimeException keeps its
				// own.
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
			}catch(Exception e){
				msg = "请求超时，请稍候重试";
				e.printStackTrace();
			}finally{
				// The progress dialog is closed whether the request worked or failed.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						waitDialog1.closeDialog();
					}
				});
				// The error dialog is posted only when msg holds text.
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
