/*
 * Opens another app by its visible label. It scans installed applications for a case-insensitive
 * label match that has a launch intent and starts it; if none is found, it opens an app-store
 * search for the label. Toasts are posted to the main looper, so these methods can run off the UI
 * thread.
 */
package com.bratevex.xmds.android.command;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.List;

/**
 * 打开第三方应用：已安装则启动，未安装则到应用市场查找安装（可在后台线程调用）
 */
public class InstallApp {

	private Context cxt;

	public InstallApp(Context cxt) {
		this.cxt = cxt;
	}

	/**
	 * 打开Seetong（视频监控）应用
	 */
	public void goToSeetong() {
		openApp("Seetong");
	}

	/**
	 * 打开手机办税应用
	 */
	public void goToSjsb() {
		openApp("手机办税");
	}

	private void openApp(String appName) {
		PackageManager pm = cxt.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		// The first match that has a launch intent wins; matches without one are skipped.
		for (ApplicationInfo info : apps) {
			CharSequence label = pm.getApplicationLabel(info);
			if (label != null && appName.equalsIgnoreCase(label.toString())) {
				Intent launch = pm.getLaunchIntentForPackage(info.packageName);
				if (launch != null) {
					// NEW_TASK lets this start from a context that is not an activity, such as a
					// service or the application.
					launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					cxt.startActivity(launch);
					return;
				}
			}
		}
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(appName)));
		market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			cxt.startActivity(market);
			showToast("请先安装“" + appName + "”应用");
		} catch (ActivityNotFoundException e) {
			showToast("未安装“" + appName + "”应用");
		}
	}

	private void showToast(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(cxt, text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
