/*
 * Application object that keeps the list of live activities, filled by the base activities. It
 * also holds one shared WindowManager.LayoutParams for floating views.
 */
package com.bratevex.xmds.android.command;

import android.app.Activity;
import android.app.Application;
import android.view.WindowManager;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用对象：记录打开的页面，exit()关闭已打开的页面（进程不退出）；
 * 持有悬浮窗共用的布局参数。
 */
public class SysApplication extends Application {

	private static SysApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();
	private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static SysApplication getInstance() {
		if (instance == null) {
			instance = new SysApplication();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		// An activity already in the list is ignored, so a repeated add does not lead to a second
		// finish.
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	public synchronized void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * 关闭目前已打开的全部页面
	 */
	public void exit() {
		List<Activity> list;
		synchronized (this) {
			// The list is copied and cleared under the lock and then finished outside it, so
			// removeActivity calls from closing activities never touch the list being iterated.
			list = new LinkedList<Activity>(activityList);
			activityList.clear();
		}
		for (Activity activity : list) {
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	public WindowManager.LayoutParams getMywmParams() {
		return wmParams;
	}
}
