/*
 * Schedules or cancels a repeating alarm that starts a given service. Both methods build the same
 * intent (class plus action, request code 0), so StopService matches the PendingIntent that
 * StartService registered.
 */
package com.bratevex.xmds.android.sft.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AMStartServiceUtil {

	/**
	 * 启动服务
	 * @param cxt 
	 * @param seconds 间隔时间(秒)
	 * @param cls 服务类
	 * @param action 服务类名
	 */
	public static void StartService(Context cxt,int seconds,Class<?> cls,String action){
			AlarmManager am = (AlarmManager)cxt.getSystemService(Context.ALARM_SERVICE);
			Intent intent  = new Intent(cxt, cls);
			intent.setAction(action);
			PendingIntent sender = PendingIntent.getService(cxt, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			long triggerAtTime = SystemClock.elapsedRealtime();
			// Fires immediately, then every seconds*1000 ms; for example, 1800 gives 1,800,000 ms.
			// The product is an int, so seconds above 2147483 overflow. ELAPSED_REALTIME does not
			// wake a sleeping device.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime,seconds*1000, sender);
	}
	
	/**
	 * 停止服务
	 * @param context 
	 * @param cls 服务类
	 * @param action 服务类名
	 */
	public static void StopService(Context context,Class<?> cls,String action){
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
		PendingIntent sender = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		am.cancel(sender);
	}
}
