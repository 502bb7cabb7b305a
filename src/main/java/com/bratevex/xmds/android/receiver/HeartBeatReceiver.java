/*
 * On each "repeating" broadcast, starts HeartBeatService, or stops and restarts it if it is
 * already running. It then takes a 10-second partial wake lock and stores it in the static field
 * on IMMessageGetService, but only while that field is still null.
 */
package com.bratevex.xmds.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.bratevex.xmds.android.bnservice.HeartBeatService;
import com.bratevex.xmds.android.bnservice.IMMessageGetService;
import com.bratevex.xmds.android.common.APPConstants;

/**
 * 定时心跳广播接收器
 */
public class HeartBeatReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only the "repeating" action is handled; any other action does nothing.
		if (action.equals("repeating")) {
			if (!APPConstants.isServiceRunning(context, "com.bratevex.xmds.android.bnservice.HeartBeatService")) {
				Intent stickyIntent = new Intent(context, HeartBeatService.class);
				context.startService(stickyIntent);
			} else {
				Intent stickyIntent2 = new Intent(context, HeartBeatService.class);
				context.stopService(stickyIntent2);
				context.startService(stickyIntent2);
			}
			// Once the field is set, later broadcasts skip this block, so the timed acquire runs
			// only on the first pass.
			if (IMMessageGetService.mWakeLock == null) {
				PowerManager pm = (PowerManager) (context.getSystemService(Context.POWER_SERVICE));
				IMMessageGetService.mWakeLock = pm.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");
				if (null != IMMessageGetService.mWakeLock) {
					IMMessageGetService.mWakeLock.acquire(10000L);
				}
			}
		}
	}

}
