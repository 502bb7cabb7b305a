/*
 * Shows a portal web page for a root organization, with buttons that open registration, login and
 * an organization search popup. onCreate builds the site URL, and initView wires the views and
 * ends by calling loadWeb. loadWeb uses an organization from OrgDAO.getLocalOrg("1", null) if one
 * exists. Otherwise loadPlatform fetches it on a worker thread: it POSTs to the server, parses the
 * XML reply with GetAllOrgFromXML, and on code "0000" takes the first organization. Worker threads
 * touch views only through runnables posted to mHandler. Failures end up in the shared msg field,
 * which is then shown in bnDialog.
 */
package com.bratevex.xmds.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.PlatformOrgAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.command.OrgSearchPopWindow;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.org.GetAllOrgFromXML;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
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

import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * onClick is registered through setOnClickListener(this), so BratevexActivity must supply the
 * View.OnClickListener type; this class itself adds only AdapterView.OnItemClickListener.
 */
@SuppressLint("JavascriptInterface")
public class PlatformActivity extends BratevexActivity implements 
		AdapterView.OnItemClickListener {
	/**
	 * Created with the activity on the main thread, so it binds to the main looper and every
	 * runnable posted from a worker thread runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private TextView title;
	/**
	 * Read by onItemClick by position; getOrgInfo replaces it with the parsed organizations.
	 */
	private	LinkedList<Oragnization> list;
	// 按钮
	private LinearLayout zc_Btn,dl_Btn;			
	private BNDialog bnDialog;		
	/**
	 * bnWaitDialog covers page loading and is closed in onPageFinished; bnWaitDialog1 covers the
	 * loadPlatform request and bnWaitDialog_ the getOrgInfo request.
	 */
	private BNWaitDialog bnWaitDialog,bnWaitDialog_,bnWaitDialog1;
	/**
	 * Written on worker threads and read later by the posted error-dialog runnable; a non-null,
	 * non-empty value after a request makes that dialog appear.
	 */
	String msg="";   
	private OrgDAO orgDAO;
	private Oragnization oragnization;

	private ImageView show_pop;	
	/**
	 * Pixel size of the display, used only to size the search popup.
	 */
	private int screen_height=0,screen_width=0;
	private WebView webView;
	/**
	 * Loaded into the WebView and also passed to openOutside as the reference URL for link clicks.
	 */
	private String site_url="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.platform);	
		// Joins protocol, IP, ":", topic port, topic server name and the siteUrl path, then
		// appends a fixed query string. It must be set before initView, because initView calls
		// loadWeb, whose posted and threaded work loads this URL.
		site_url=APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP
		 + ":" + APPConstants.TOPIC_PORT
		 +APPConstants.TOPIC_SERVER_NAME+APPUrl.siteUrl+"?siteroot=1&sitetype=GW&app=app";
		initView();
		
		DisplayMetrics metric = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metric); 
		screen_height = metric.heightPixels; 
		// A metric of 0 falls back to the older Display getHeight/getWidth calls.
		if(screen_height==0){
			screen_height = (int)getWindow().getWindowManager().getDefaultDisplay().getHeight(); 
		}
		screen_width = metric.widthPixels;
		if(screen_width==0){
			screen_width = (int)getWindow().getWindowManager().getDefaultDisplay().getWidth(); 
		}
		
		
	}

	/**
	 * loadWeb is called last because its work reads webView, title, orgDAO and bnWaitDialog, which
	 * must all be assigned first.
	 */
	public void initView(){
		zc_Btn=(LinearLayout)findViewById(R.id.platform_zc);
		zc_Btn.setOnClickListener(this);
		dl_Btn=(LinearLayout)findViewById(R.id.platform_dl);
		dl_Btn.setOnClickListener(this);
		
		show_pop=(ImageView)findViewById(R.id.platform_searchbtn);
		show_pop.setOnClickListener(this);

		list=new LinkedList<Oragnization>();
		bnWaitDialog=new BNWaitDialog();	
		bnWaitDialog_=new BNWaitDialog();
		bnWaitDialog1=new BNWaitDialog();
		bnDialog=new BNDialog(PlatformActivity.this);
		webView=(WebView)findViewById(R.id.platform_gw_webView);
		title =(TextView)findViewById(R.id.platform_gw_title);
		orgDAO=new OrgDAO(this);
		loadWeb();
	}

	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		if(v.getId()==R.id.platform_zc){
			intent.setClass(this, RegisterActivity.class);
			startActivity(intent);
		}
		if(v.getId()==R.id.platform_dl){
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		}
		if(v.getId()==R.id.platform_searchbtn){
			new OrgSearchPopWindow(this, (screen_width/5)*4, screen_height/2,show_pop);
			return;
		}
	}
	
	@SuppressLint("JavascriptInterface")
	public void loadWeb(){
		LinkedList<Oragnization> linkedList = orgDAO.getLocalOrg("1", null);
		if(linkedList!=null&&linkedList.size()>0) {
			oragnization = linkedList.get(0);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(webView!=null){
						// Returning openOutside's result from shouldOverrideUrlLoading means a
						// true value stops the WebView from loading that URL itself.
						webView.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								return WebViewContance.openOutside(PlatformActivity.this, site_url, url);
							}
							@Override
							public void onPageFinished(WebView view, String url) {
								bnWaitDialog.closeDialog();
							}
						});
					}
					// Uses getJc when it is not null; only a null jc falls back to getName, so an
					// empty jc gives an empty title.
					title.setText(oragnization.getJc()==null?oragnization.getName():oragnization.getJc());
					webView.getSettings().setJavaScriptEnabled(true);
					// The page's JavaScript reaches BNJSImpl under the name "wqjs", which needs
					// JavaScript enabled on the line above.
					webView.addJavascriptInterface(new BNJSImpl(PlatformActivity.this),"wqjs");
					webView.setWebChromeClient(new WebChromeClient() {
						@Override  
				        public boolean onJsAlert(WebView view, String url, String message,  
				                final JsResult result) {  
				            // Returning true tells the WebView the app handles the alert. Page
				            // script stays blocked until result.confirm() runs, and that happens
				            // only from the ok button, because the dialog cannot be cancelled.
				            android.app.AlertDialog.Builder b2 = new android.app.AlertDialog.Builder(PlatformActivity.this)  
				            .setTitle("提示")  
				            .setMessage(message)  
				            .setPositiveButton("ok",  
				                new AlertDialog.OnClickListener() {  
				                    public void onClick(DialogInterface dialog,  
				                            int which) {  
				                        result.confirm();  
				                    }  
				                });  
				            b2.setCancelable(false);  
				            b2.create();  
				            b2.show();  
				            return true;  
				        }  
					});
					webView.loadUrl(site_url);
					// Shown after loadUrl starts and closed by onPageFinished.
					bnWaitDialog.show(PlatformActivity.this,true,false);
				}
			});	
		} else {
			new Thread(new loadPlatform()).start();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes list directly, so a position past its size throws. Entries with a
		// null, empty or "1" id are ignored; the others open OrgSiteActivity with their name, id
		// and site URL.
		Oragnization org = list.get(position);
		if (org != null && org.getId() != null && !"".equals(org.getId())
				&& !"1".equals(org.getId())
				) {
			Intent intent = new Intent();
			intent.setClass(PlatformActivity.this, OrgSiteActivity.class);
			intent.putExtra("org_name", org.getJc()==null?org.getName():org.getJc());
			intent.putExtra("org_id", org.getId());
			intent.putExtra("url", org.getSite());
			startActivity(intent);
		}		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bnWaitDialog != null && bnWaitDialog.isShow()) {
			bnWaitDialog.closeDialog();
		}
		if (bnWaitDialog1 != null && bnWaitDialog1.isShow()) {
			bnWaitDialog1.closeDialog();
		}
		if (bnWaitDialog_ != null && bnWaitDialog_.isShow()) {
			bnWaitDialog_.closeDialog();
		}
		
		if (bnDialog != null && bnDialog.isShow()) {
			bnDialog.close();
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK){
			webView.goBack();//返回上一页面   
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * POSTs to getNewOrg with no form body while bnWaitDialog_ is shown. On success it replaces
	 * list and builds a PlatformOrgAdapter from it on the UI thread.
	 */
	class getOrgInfo implements Runnable {

		@Override
		public void run() {
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					bnWaitDialog_.show(PlatformActivity.this, true, false);
				}
			});
			
			try {
				org.apache.http.client.HttpClient  httpClient = HttpClientUtil.getSafeHttpClient(PlatformActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.getNewOrg;
				org.apache.http.client.methods.HttpPost request = new org.apache.http.client.methods.HttpPost(url);
				// Requests a compressed reply; the body is then read into a string by
				// UnGzip.getInpustreamAsString.
				request.addHeader("Accept-Encoding", "gzip, deflate");
				org.apache.http.HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String rpstr=UnGzip.getInpustreamAsString(response.getEntity().getContent());
					GetAllOrgFromXML getAllOrgFromXML=new GetAllOrgFromXML();
					HashMap<String, Object> map= new HashMap<String, Object>();
					map=getAllOrgFromXML.getAllList(rpstr);
					// Any code other than "0000" uses the server message. An empty message becomes
					// a generic BusinessRuntimeException caught below, while a null message leaves
					// msg null, so no dialog is shown.
					if ("0000".equals(map.get("code"))) {
						list=new LinkedList<Oragnization>();
						list=(LinkedList<Oragnization>) map.get("allOrg");
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								new PlatformOrgAdapter(PlatformActivity.this,list);
							}
						});	
					} else {
						if("".equals(map.get("message"))){
							throw new BusinessRuntimeException("加载数据失败");
						}
						msg = (String) map.get("message");
					}
				} else {
					throw new BusinessRuntimeException("加载数据失败");
				}
			} catch (SocketException e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (org.apache.http.client.ClientProtocolException e) {
				msg = "通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				msg = e.getMessage();
			} catch(Exception e){
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			}finally {
				// The close is posted before the error dialog, and mHandler runs posts in order,
				// so the wait dialog is gone before the message appears.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						bnWaitDialog_.closeDialog();
					}
				});
				if (msg != null && !"".equals(msg)) {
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
	
	/**
	 * Same request pattern as getOrgInfo, but it targets getAllOrg and sends the form field
	 * wq_organization_id=1 encoded as UTF-8.
	 */
	class loadPlatform implements Runnable {

		@Override
		public void run() {
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					bnWaitDialog1.show(PlatformActivity.this, true, false);
				}
			});
			
			try {
				org.apache.http.client.HttpClient  httpClient = HttpClientUtil.getSafeHttpClient(PlatformActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.getAllOrg;
				org.apache.http.client.methods.HttpPost request = new org.apache.http.client.methods.HttpPost(url);
				List<org.apache.http.NameValuePair> nvps = new ArrayList<org.apache.http.NameValuePair>();
				// Asks only for organization "1", whose first result becomes the page's root
				// organization.
				nvps.add(new BasicNameValuePair("wq_organization_id", "1"));
				request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				org.apache.http.HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String rpstr=UnGzip.getInpustreamAsString(response.getEntity().getContent());
					GetAllOrgFromXML getAllOrgFromXML=new GetAllOrgFromXML();
					HashMap<String, Object> map= new HashMap<String, Object>();
					map=getAllOrgFromXML.getAllList(rpstr);
					if ("0000".equals(map.get("code"))) {
						LinkedList<Oragnization> l=(LinkedList<Oragnization>) map.get("allOrg");
						// A "0000" reply with an empty list loads no page and sets no message, so
						// the user sees only the wait dialog close.
						if(l!=null&&l.size()>0){
							oragnization = l.get(0);
							// Set on the worker thread before the runnable that reads oragnization
							// is posted.
							oragnization.setUser_type("1");
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									title.setText(oragnization.getJc()==null?oragnization.getName():oragnization.getJc());
									if(webView!=null){
										webView.setWebViewClient(new WebViewClient() {
											@Override
											public boolean shouldOverrideUrlLoading(WebView view, String url) {
												return WebViewContance.openOutside(PlatformActivity.this, site_url, url);
											}
											@Override
											public void onPageFinished(WebView view, String url) {
												bnWaitDialog.closeDialog();
											}
										});
									}
										// Unlike the local path in loadWeb, this path also turns
										// off zoom controls, requests focus and overlays the
										// scrollbars, and it installs no alert handler.
										webView.getSettings().setBuiltInZoomControls(false);//设置不允许缩放
									    webView.getSettings().setJavaScriptEnabled(true);
									    webView.requestFocus();
									    webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
									    webView.addJavascriptInterface(new BNJSImpl(PlatformActivity.this),"wqjs");
										webView.loadUrl(site_url);
										// This page-load dialog is separate from bnWaitDialog1,
										// which the finally block closes as soon as the request
										// ends.
										bnWaitDialog.show(PlatformActivity.this,true,false);
									
								}
							});	
						}
					} else {
						if("".equals(map.get("message"))){
							throw new BusinessRuntimeException("加载数据失败");
						}
						msg = (String) map.get("message");
					}
				} else {
					throw new BusinessRuntimeException("加载数据失败");
				}
			} catch (SocketException e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (org.apache.http.client.ClientProtocolException e) {
				msg = "通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				msg = e.getMessage();
			} catch(Exception e){
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			}finally {
				// Closes the request dialog on every outcome; on success the page-load dialog
				// opened above stays up until onPageFinished.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						bnWaitDialog1.closeDialog();
					}
				});
				if (msg != null && !"".equals(msg)) {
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
