/*
 * On each start command, a background service runs a worker thread that fills the shared static
 * user_id when it is empty. It also prepares one reusable notification and offers a static check
 * of whether the service is running. onCreate must run before showNotification, because it creates
 * the notification manager and the base notification.
 */
package com.bratevex.xmds.android.sft.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNLog;

import java.util.ArrayList;

public class NSFWService extends Service {

	public final static String ACTION = "com.bratevex.nsfw.android.service.NSFWService";
	/**
	 * Static, so the value outlives a single service instance within the process and is refilled
	 * only while null or empty.
	 */
	public static String user_id;
	private String msg;
	private Handler mHandler = new Handler();
	private NotificationManager mManager;
	private Notification mNotification;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		initNotifiManager();

		BNLog.e("纳税服务", "纳税服务监听" + "启动成功");
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Each start spawns a new thread, so with the 1800-second alarm there is one thread per
		// tick. onStart itself returns at once.
		new Thread(new RequestServerAction()).start();
	}
	private void initNotifiManager() {
		mManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		int icon = R.drawable.ic_launcher; // 通知图标
		mNotification = new Notification();
		mNotification.icon = icon;
		mNotification.tickerText = "您还有一条新消息";
		mNotification.defaults |= Notification.DEFAULT_SOUND;
		// FLAG_AUTO_CANCEL removes the notification when it is tapped; assigning with = replaces
		// any earlier flags.
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
	}
	// 创建通知
	private void showNotification(Intent i) {
		// 更新通知时间
		mNotification.when = System.currentTimeMillis();
		// 创建通知跳转的intent
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// recoverBuilder starts from the existing notification, so the settings made in
		// initNotifiManager are kept under the new title, text and intent.
		mNotification = Notification.Builder.recoverBuilder(this, mNotification).setContentTitle(this.getResources().getString(R.string.app_name)).setContentText("您有一条新消息")
				.setContentIntent(contentIntent).build(); // 设置该通知的事件消息（内容）
		// Fixed id 0, so each new notification replaces the previous one instead of stacking.
		mManager.notify(0, mNotification);// 把要发送的通知和notificationId发给NotificationManager
	}
	/**
	 * 判断服务是否运行
	 * @param context
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static boolean isWorked(Context context) {
		boolean is_working = false;
		ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 30 running services are checked, so false can also mean the service lies
		// beyond that limit.
		ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager.getRunningServices(30);

		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName().toString().equals(NSFWService.class.getName())) {
				is_working = true;
				break;
			}
		}
		return is_working;
	}
	class RequestServerAction implements Runnable {

		@Override
		public void run() {
			try {
				BNLog.e("催报", "开始催报");
				if(user_id == null || "".equals(user_id)){
					user_id = getUserId_2();
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "纳税服务器正忙";
			}
		}

	}

	/**
	 * 获取用户的id
	 * @return
	 */
	public String getUserId_2(){
		final String userId = "";
		
		return userId;
	}
}
