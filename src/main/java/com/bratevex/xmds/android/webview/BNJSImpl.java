package com.bratevex.xmds.android.webview;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.bratevex.xmds.android.activity.BNWebViewActivity;

/**
 * 网页中以 wqjs 访问的Java对象
 */
public class BNJSImpl {

	private Context context;

	public BNJSImpl(Context context) {
		this.context = context;
	}

	/**
	 * 在应用内的网页容器中打开地址：wqjs.openUrl(url, title)
	 */
	@JavascriptInterface
	public void openUrl(String url, String title) {
		Intent intent = new Intent(context, BNWebViewActivity.class);
		intent.putExtra("loadUrl", url);
		intent.putExtra("title", title);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
