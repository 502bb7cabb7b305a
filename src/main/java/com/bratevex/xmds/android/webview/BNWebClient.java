/*
 * Closes a wait dialog once the WebView it watches reports full progress.
 */
package com.bratevex.xmds.android.webview;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.bratevex.xmds.android.command.BNWaitDialog;

/**
 * 网页加载进度：加载完成时关闭等待对话框
 */
public class BNWebClient extends WebChromeClient {

	private Activity activity;
	private BNWaitDialog dialog;

	public BNWebClient(Activity activity, BNWaitDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// Runs at each progress step, so a repeated 100 calls closeDialog again. dialog may be
		// null but activity may not, and the dialog of a finishing activity is left alone.
		if (newProgress >= 100 && dialog != null && !activity.isFinishing()) {
			dialog.closeDialog();
		}
	}
}
