/*
 * Shows a web application in a WebView. The URL comes from the "loadUrl" extra, WebViewContance
 * applies the settings, and BNJSImpl is exposed to page scripts. A wait dialog is shown after
 * loading starts and closed when a page finishes. The refresh button reloads the starting URL, and
 * the back key first goes back through the web history; a second press within two seconds closes
 * the activity. A file choice comes back through onActivityResult to the stored mUploadMessage
 * callback.
 */
package com.bratevex.xmds.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.webview.BNJSImpl;
import com.bratevex.xmds.android.webview.BNWebClient;
import com.bratevex.xmds.android.webview.WebViewContance;

/**
 * 网页应用容器页面
 */
@SuppressLint("JavascriptInterface")
public class BNAPPWebViewActivity extends BratevexActivity{

	private WebView webView;//网页容器
	private String url;//请求地址
	/**
	 * Starts at 0, so the first back press is always treated as a first press.
	 */
	private long firstTime = 0;//第一次按下返回的时间
	private BNWaitDialog dialog;//wait对话框
	/**
	 * Held from the launch of the picker until onActivityResult, then cleared after one use.
	 */
	public ValueCallback<Uri> mUploadMessage;
	public final static int FILECHOOSER_RESULTCODE = 1;//上传文件请求标示
	
	private Button returnBtn;
	private ImageView refrshBtn;
	private Animation rotateAnim;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bn_app_webview);
		webView = (WebView)this.findViewById(R.id.bn_app_webview);
		dialog = new BNWaitDialog();
		Intent intent = this.getIntent();
		// Without the extra, url stays null when it is loaded below.
		if( intent != null && intent.hasExtra("loadUrl") ){
			url = intent.getStringExtra("loadUrl");
		}
		//webview的一系列配置
		WebViewContance.settingWebView( webView, this );
		
		if( webView != null ){
			new BNWebClient(this, dialog);
			
			// Closes the wait dialog whenever any page finishes loading, including reloads from
			// the refresh button.
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {

					if (dialog != null) {

						if (dialog.isShow()) {

							dialog.closeDialog();
						}
					}
				}
				
				public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			        // Keeps the callback and opens a chooser for any file type; the chosen file is
			        // handed back in onActivityResult.
			        mUploadMessage = uploadMsg;
			        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			        i.addCategory(Intent.CATEGORY_OPENABLE);
			        i.setType("*/*");
			        BNAPPWebViewActivity.this.startActivityForResult(Intent.createChooser(i,"完成操作需要使用"), FILECHOOSER_RESULTCODE);
			    }
				

			    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			        mUploadMessage = uploadMsg;
			        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			        i.addCategory(Intent.CATEGORY_OPENABLE);
			        i.setType("*/*");
			        BNAPPWebViewActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

			    }

			    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			        mUploadMessage = uploadMsg;
			        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			        i.addCategory(Intent.CATEGORY_OPENABLE);
			        i.setType("*/*");
			        BNAPPWebViewActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
			    }

			});
		}
		
		webView.getSettings().setBuiltInZoomControls(true);	
		webView.requestFocus();//请求焦点
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);//滚动条覆盖在内容区域外侧
		// Page scripts can reach BNJSImpl under the name "wqjs".
		webView.addJavascriptInterface(new BNJSImpl(this), "wqjs");
		webView.loadUrl(url);//webview开始加载
		// Shown after loading starts; onPageFinished closes it.
		dialog.show( this, "页面加载中，请稍候..", false, false );
		
		returnBtn = (Button)this.findViewById(R.id.bn_app_webview_return);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				BNAPPWebViewActivity.this.finish();
			}
		});
		
		rotateAnim = AnimationUtils.loadAnimation(this, R.anim.bn_web_view);
		refrshBtn = (ImageView)this.findViewById(R.id.bn_app_webview_refrsh);
		refrshBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				refrshBtn.startAnimation(rotateAnim);
				
				// Reloads the starting url rather than the page now shown, so navigation inside
				// the web app is lost.
				webView.loadUrl(url);  
			}
		});
	}
	
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean flag;
		switch (keyCode) {
		
			// 返回键事件：两秒内第二次按下时关闭页面
			case KeyEvent.KEYCODE_BACK:
				
				long secondTime = System.currentTimeMillis();
				// Example: presses at 5000 ms and then 6500 ms. The first press sees 5000 − 0 >
				// 2000, so it goes back or shows the toast and sets firstTime to 5000. The second
				// sees 1500 and finishes the activity.
				if ((secondTime - firstTime) > 2000) {
					
					if( webView.canGoBack() ){
						webView.goBack();
					} else {
						Toast.makeText( BNAPPWebViewActivity.this, 
									"再按一次返回到纳税服务平台应用", Toast.LENGTH_SHORT).show();
					}
					
					firstTime = secondTime;
					flag = true;
					break;
				}
				// Control falls through to default, so the returned value comes from
				// super.onKeyUp.
				finish();
			default:
				flag = super.onKeyUp(keyCode, event);
				break;
		}
		
		return flag;
	}
	
	 @Override  
     protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
         if (requestCode == FILECHOOSER_RESULTCODE) {  
             if (null == mUploadMessage)  
                 return;  
             // A cancelled choice or a missing Intent delivers null, so the page's pending upload
             // is still completed.
             Uri result = intent == null || resultCode != RESULT_OK ? null  
                     : intent.getData();  
             mUploadMessage.onReceiveValue(result);  
             mUploadMessage = null;  
         }  
     } 	
	
	@Override
	protected void onDestroy() {

		try { 
			
			// Any exception is swallowed so that super.onDestroy always runs.
			dialog.closeDialog();
		} catch( Exception e ){}
		
		super.onDestroy();
	}
}
