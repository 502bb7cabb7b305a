/*
 * On any broadcast it receives, schedules NSFWService through AMStartServiceUtil to start now and
 * again every 1800 seconds; the action string equals NSFWService.ACTION.
 */
package com.bratevex.xmds.android.sft.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratevex.xmds.android.sft.service.NSFWService;
import com.bratevex.xmds.android.sft.utils.AMStartServiceUtil;

public class NSFWBroadCastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// 每1800秒定时启动纳税服务
		AMStartServiceUtil.StartService(context, 1800, NSFWService.class, "com.bratevex.nsfw.android.service.NSFWService");
	}

}
