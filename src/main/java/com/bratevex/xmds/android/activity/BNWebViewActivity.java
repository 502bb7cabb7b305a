/*
 * Shows one web page, passed in by the starting Intent, inside a WebView under a title bar with a
 * back button and a refresh button. onCreate reads the "loadUrl" and "title" extras and sets up
 * the WebView with JavaScript and a bridge object that page scripts see as "wqjs". It then starts
 * the load and shows a wait dialog, which the WebViewClient closes each time a page finishes. The
 * hardware back key walks the WebView history before it leaves the activity, and onDestroy closes
 * the dialog during teardown.
 */
package com.bratevex.xmds.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.webview.BNJSImpl;
import com.bratevex.xmds.android.webview.WebViewContance;

@SuppressLint("JavascriptInterface")
public class BNWebViewActivity extends BratevexActivity {
	
	private WebView webView ;
	
	private BNWaitDialog dialog ;
	
	private TextView title ; 
	
	private Button returnBtn ; //返回按钮
	
	private Animation rotateAnim ;
	
	private ImageView refrshBtn ; //刷新按钮
	
	/**
	 * Set only when the Intent carries "loadUrl"; the refresh button reloads this same address,
	 * not whatever page the user has navigated to since.
	 */
	private String url ; //需要加载的页面
	private String title_text ;//获取顶部标题名称
	
	@Override
	public void onClick(View v) {}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bn_web_view);
		this.webView = (WebView)this.findViewById(R.id.bn_web_view);
		this.dialog = new BNWaitDialog();
		title = (TextView) findViewById(R.id.bn_web_view_title);
	
		//获取传入的url
		Intent intent = this.getIntent() ;
		if(intent!=null && intent.hasExtra("loadUrl")){
			url = intent.getStringExtra("loadUrl");
			title_text = intent.getStringExtra("title");
		}
		// A missing or empty "title" extra falls back to APPConstants.APP_NAME for the header.
		if(title_text == null || "".equals(title_text)){
			title_text = APPConstants.APP_NAME ; 
		}
		title.setText(title_text);
		WebViewContance.settingWebView(webView, this);
		
		if(webView!=null){
			// Runs after every finished page load, including later link navigations and refreshes,
			// so each of them calls closeDialog.
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageFinished(WebView view, String url) {
					dialog.closeDialog();
				}
			});
		}
		
		WebSettings settings = webView.getSettings() ;
		//初始化webviews设置
		settings.setBuiltInZoomControls(false) ; //禁用内置缩放控件
		settings.setJavaScriptEnabled(true);     //设置网页可以执行java脚本
		webView.requestFocus();
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.addJavascriptInterface(new BNJSImpl(this),"wqjs"); //设置java与js交互实现方法
		
		webView.loadUrl(url) ;
		
		//创建加载界面
		dialog.show(this, "页面加载中，请稍候..", false, false);
		webView.reload() ;
		
		returnBtn = (Button)this.findViewById(R.id.bn_web_view_return);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rotateAnim = AnimationUtils.loadAnimation(this, R.anim.bn_web_view) ; 
		refrshBtn = (ImageView)this.findViewById(R.id.bn_web_view_refrsh) ;
		refrshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spin is visual feedback for the tap only; nothing stops it when the page
				// finishes.
				refrshBtn.startAnimation(rotateAnim);
				webView.loadUrl(url);
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// While the WebView has history, back steps back one page and the event is consumed; once
		// history is used up, default handling runs and the back key finishes the activity.
		if (webView.canGoBack() && keyCoder == KeyEvent.KEYCODE_BACK) {
			webView.goBack() ;
			return true ;
		} 	
		return super.onKeyDown(keyCoder, event);
	}
	
	@Override
	protected void onDestroy() {
		// Any exception from closing is ignored, so super.onDestroy() is always reached.
		try{
			dialog.closeDialog(); 
		}catch(Exception e) {}  //回收资源
		super.onDestroy();
	}
}
