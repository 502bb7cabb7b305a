/*
 * Applies one shared set of WebView settings, and decides which link addresses leave the WebView
 * for another app.
 */
package com.bratevex.xmds.android.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView的公共设置
 */
public class WebViewContance {

	public static void settingWebView(WebView webView, Activity activity) {
		// A null view is ignored rather than failing.
		if (webView == null) {
			return;
		}
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setAllowFileAccess(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	/**
	 * A link to another scheme or host than the site's opens outside the app, so its page never
	 * gets the site's wqjs bridge. Returns whether the link was taken from the web view.
	 */
	public static boolean openOutside(Context context, String siteUrl, String url) {
		Uri site = Uri.parse(siteUrl);
		Uri target = Uri.parse(url);
		// Only scheme and host are compared, with case ignored; port and path are not. So another
		// port on the same host stays inside, while an address with no scheme or host, such as a
		// relative path, goes outside.
		if (site.getScheme() != null && site.getScheme().equalsIgnoreCase(target.getScheme())
				&& site.getHost() != null && site.getHost().equalsIgnoreCase(target.getHost())) {
			return false;
		}
		try {
			// When no app can handle the address, the failure is only printed and true is still
			// returned, so the view does not load the address either.
			context.startActivity(new Intent(Intent.ACTION_VIEW, target));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}
}
