/*
 * Shows a modal progress dialog with a default or given message. It keeps the last dialog shown so
 * that it can be closed or queried.
 */
package com.bratevex.xmds.android.command;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 等待对话框。只记住最近一次show的对话框；closeDialog可在任意线程调用。
 */
public class BNWaitDialog {

	private ProgressDialog dialog;

	public BNWaitDialog() {
	}

	/**
	 * @param cancelable 是否可按返回键取消
	 * @param cancelOnTouchOutside 点击对话框外是否取消
	 */
	public void show(Context cxt, boolean cancelable, boolean cancelOnTouchOutside) {
		show(cxt, "正在加载，请稍候...", cancelable, cancelOnTouchOutside);
	}

	public void show(Context cxt, String msg, boolean cancelable, boolean cancelOnTouchOutside) {
		// Skipped for a finishing activity, and any earlier dialog is then left as it is.
		if (cxt instanceof Activity && ((Activity) cxt).isFinishing()) {
			return;
		}
		// Closes the previous dialog first, since only one reference is kept.
		closeDialog();
		dialog = new ProgressDialog(cxt);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		dialog.show();
	}

	public void closeDialog() {
		ProgressDialog d = dialog;
		if (d != null) {
			try {
				d.dismiss();
			} catch (Exception e) {
				//页面已关闭
			}
		}
	}

	public boolean isShow() {
		// Also false after closeDialog, because the kept dialog then reports that it is not
		// showing.
		return dialog != null && dialog.isShowing();
	}
}
