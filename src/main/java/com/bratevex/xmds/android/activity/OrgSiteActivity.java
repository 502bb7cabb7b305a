/*
 * Shows an organization's web site in a WebView, with its address built from the server constants
 * and org_id as the siteroot parameter. Links to the server host load in place, and other links
 * are handed to an external viewer. The page also offers login and register buttons and a search
 * popup sized from the screen metrics taken in onCreate. A floating back-to-platform icon is added
 * to the window manager on each resume and removed on each pause. The back key steps back through
 * web history.
 */
package com.bratevex.xmds.android.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BackPlatformView;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.command.OrgSearchPopWindow;
import com.bratevex.xmds.android.command.SysApplication;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.webview.BNJSImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 
 * ClassName OrgSiteActivity
 * 
 * @Description(描述) 单位网站界面
 *
 */
@SuppressLint("JavascriptInterface")
public class OrgSiteActivity extends BratevexActivity {

	/**
	 * Clicks are handled in onClick: the zc_Btn id opens RegisterActivity and finishes this
	 * activity, and the dl_Btn id opens LoginActivity.
	 */
	private LinearLayout zc_Btn;
	private LinearLayout dl_Btn;

	private WebView webView;

	/** 内容值 **/
	private String org_id;
	/**
	 * Read from the intent before initView and shown as the title only when non-empty.
	 */
	private String org_name;

	/** 标题 **/
	private TextView org_title;

	private ImageView show_pop;

	private Handler mHandler = new Handler();

	/**
	 * Shown after the page load starts. It is closed by onPageFinished, or in onDestroy if still
	 * showing.
	 */
	private BNWaitDialog bnWaitDialog;

	// 创建全局浮动图标
	private BackPlatformView backPlatformView = null;
	private WindowManager wm = null;
	/**
	 * Parameter object from SysApplication, rewritten on every createView before the icon is
	 * added.
	 */
	private WindowManager.LayoutParams wmParams = null;

	/** 获取屏幕的尺寸 **/
	private int screen_height = 0;
	private int screen_width = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orgsite);

		Intent intent = getIntent();
		if (intent.hasExtra("org_name")) {
			org_name = intent.getStringExtra("org_name");
		}
		if (intent.hasExtra("org_id")) {
			org_id = intent.getStringExtra("org_id");
		}

		// initView does not use the screen size, so it can run before the metrics are read. Only
		// onClick and createView use them, and both run later.
		initView();

		@SuppressWarnings("deprecation")
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screen_height = metric.heightPixels; // 屏幕高度（像素）
		// A zero from DisplayMetrics falls back to the Display size getters.
		if (screen_height == 0) {
			screen_height = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		}
		screen_width = metric.widthPixels; // 屏幕宽度（像素）
		if (screen_width == 0) {
			screen_width = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		}
	}

	public void initView() {
		zc_Btn = (LinearLayout) findViewById(R.id.orgsite_zc);
		zc_Btn.setOnClickListener(this);
		dl_Btn = (LinearLayout) findViewById(R.id.orgsite_dl);
		dl_Btn.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.orgsite_webView);
		org_title = (TextView) findViewById(R.id.orgsite_title);
		show_pop = (ImageView) findViewById(R.id.orgsite_searchbtn);
		show_pop.setOnClickListener(this);
		bnWaitDialog = new BNWaitDialog();
		if (org_name != null && !"".equals(org_name)) {
			mHandler.post(new Runnable() {
				public void run() {
					org_title.setText(org_name);
				}
			});
		}
		if (webView != null) {
			webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					bnWaitDialog.closeDialog();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// A server page stays in the WebView. Anything else goes to an ACTION_VIEW
					// intent. If no app handles it, the exception is logged and true is still
					// returned, so the WebView does not load it either.
					if (isServerUrl(url)) {
						return false;
					}
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
			});
		}
		// 关闭内置缩放控件
		webView.getSettings().setBuiltInZoomControls(false);
		// 设置webview支持javascript脚本
		webView.getSettings().setJavaScriptEnabled(true);
		webView.requestFocus();

		// 滚动条覆盖在内容外侧
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// 分配JAVASCRIPT接口以供使用
		webView.addJavascriptInterface(new BNJSImpl(this), "wqjs");

		// For example, org_id "a b" is sent as siteroot=a+b, followed by sitetype=GW and app=app.
		// A null org_id is appended as the text "null".
		String url = new StringBuilder(String.valueOf(APPConstants.SERVER_PROTOCOL)).append(APPConstants.SERVER_IP).append(":").append(APPConstants.TOPIC_PORT).append(APPConstants.TOPIC_SERVER_NAME).append(APPUrl.siteUrl).append("?siteroot=").append(encodeParam(org_id)).append("&sitetype=GW&app=app").toString();
		webView.loadUrl(url);
		bnWaitDialog.show(this, false, false);
		webView.reload();
	}

	/**
	 * UTF-8 form-encodes a query value. It returns null for null and the raw value if the charset
	 * is unsupported.
	 */
	private String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * True only for http or https URLs whose host equals SERVER_IP, ignoring case and port.
	 * "mailto:" links have no host and return false.
	 */
	private boolean isServerUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null) {
			return false;
		}
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		return host.equalsIgnoreCase(String.valueOf(APPConstants.SERVER_IP));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new icon is added on every resume. onPause removes it, so only one is attached at a
		// time.
		createView();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		if (v.getId() == R.id.orgsite_dl) {
			intent.setClass(OrgSiteActivity.this, LoginActivity.class);
			this.startActivity(intent);
		} else if (v.getId() == R.id.orgsite_zc) {
			intent.setClass(OrgSiteActivity.this, RegisterActivity.class);
			this.startActivity(intent);
			finish();
		} else if (v.getId() == R.id.orgsite_searchbtn) {
			// Popup is 4/5 of the width by half the height. For example, 1080x1920 gives
			// (1080/5)*4 = 864 by 960.
			new OrgSearchPopWindow(OrgSiteActivity.this, ((screen_width / 5) * 4), (screen_height / 2), show_pop);
		}
	}

	private void createView() {
		backPlatformView = new BackPlatformView(getApplicationContext());
		backPlatformView.setImageResource(R.drawable.backplatform_selector);
		wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wmParams = ((SysApplication) getApplication()).getMywmParams();
		wmParams.type = LayoutParams.TYPE_PHONE; // 设置window type
		wmParams.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL; // 设置浮动窗口不可聚焦
		wmParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗的位置到左上角
		wmParams.x = 0;
		// Places the icon 300 px above the bottom edge, measured from the top-left gravity. For
		// example, a height of 1920 gives y = 1620.
		wmParams.y = screen_height - 300;
		wmParams.width = LayoutParams.WRAP_CONTENT; // 设置窗口初始宽度
		wmParams.height = LayoutParams.WRAP_CONTENT; // 设置窗口初始高度
		wm.addView(backPlatformView, wmParams);
		backPlatformView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Leaves the site for PlatformActivity and closes this activity.
				intent.setClass(OrgSiteActivity.this, PlatformActivity.class);
				OrgSiteActivity.this.startActivity(intent);
				finish();
			}
		});
	}

	public void onDestroy() {
		super.onDestroy();
		// Closes a dialog that is still open so it does not outlive the activity window.
		if (bnWaitDialog != null && bnWaitDialog.isShow()) {
			bnWaitDialog.closeDialog();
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
	protected void onPause() {
		super.onPause();
		// wm is set only by createView, so this removes the icon added on the matching resume.
		if (wm != null) {
			wm.removeView(backPlatformView);
		}
	}

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// 按返回键, 网页后退
		if (webView.canGoBack() && keyCoder == KeyEvent.KEYCODE_BACK) {
			// Consumes the back key while the WebView has history. Otherwise it returns false
			// without handling the key.
			webView.goBack();
			return true;
		}
		return false;
	}
}
