/*
 * Classifies the connection on each broadcast as Wi-Fi, mobile or none, and compares that class
 * with the one from the previous broadcast, kept in a static field. Only a change to a connected
 * class restarts the message service through IMMsgServiceUtil; a change to no network shows a
 * toast instead. All of this runs while holding the shared LOCK, and threads waiting on it are
 * woken after a restart.
 */
package com.bratevex.xmds.android.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.bratevex.xmds.android.bnservice.IMMsgServiceUtil;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.vo.LoginUserInfo;

/**
 * 网络变化广播接收器
 */
public class NetWorkReceiver extends BroadcastReceiver {

    /**
     * Monitor held for the whole of onReceive; notifyAll on it follows each service restart.
     */
    public static Object LOCK = new Object();
    private NotificationManager notificationManager;
    private Notification notification;

    private LoginUserInfo loginUser;

    private static final int STATUS_ERROR = 0;
    private static final int STATUS_GPRS = 1;
    private static final int STATUS_WIFI = 2;
    // mStatus的值变化来判断网络改变
    private static int mStatus = -1;

    public static NetworkInfo activeNetInfo = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        synchronized (LOCK) {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo.State state_wifi = null, state_gprs = null;
            // getNetworkInfo returns null for a radio the device lacks, so the exception is caught
            // and that state stays null.
            try {
                state_wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            } catch (Exception e) {
                BNLog.e("NetWorkReceiver", "测试机没有WIFI模块");
            }
            try {
                state_gprs = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            } catch (Exception e) {
                BNLog.e("NetWorkReceiver", "测试机没有GPRS模块");
            }

            int tempStatus = -1;
            // Wi-Fi is checked first, so when both are connected the status is STATUS_WIFI.
            if (state_wifi != null && NetworkInfo.State.CONNECTED == state_wifi) {
                tempStatus = STATUS_WIFI;
                BNLog.e("NetWorkReceiver", "mStatus=" + mStatus + "改变后的网络为WIFI");
            } else if (state_gprs != null && NetworkInfo.State.CONNECTED == state_gprs) {
                tempStatus = STATUS_GPRS;
                BNLog.e("NetWorkReceiver", "mStatus=" + mStatus + "改变后的网络为GPRS");
            } else {
                tempStatus = STATUS_ERROR;
                BNLog.e("NetWorkReceiver", "mStatus=" + mStatus + "改变后的网络为ERROR");
            }

            // mStatus与改变后的网络一样就不处理
            if (mStatus != tempStatus) {
                // Example: moving from Wi-Fi (2) to mobile (1) restarts the service; moving from 2
                // to none (0) only shows the toast. The first broadcast after the process starts
                // always differs from the initial -1.
                if (tempStatus != STATUS_ERROR) {// 网络真的改变了才重新启动SERVICE
                    BNLog.e("网络切换，调用reStartService",
                            "网络切换，调用reStartService");
                    new IMMsgServiceUtil(context).reStartService();
                    BNLog.e("NetWorkReceiver", "mStatus与改变后的网络不同，网络真的改变了");
                    LOCK.notifyAll();
                } else {
                    Toast.makeText(context, "没有可用的网络连接，请检查网络设置", Toast.LENGTH_LONG).show();
                }
            } else {
                BNLog.e("NetWorkReceiver", "mStatus与改变后的网络相同，不处理");
            }

            // Recorded even for no network, so the next connected broadcast counts as a change.
            mStatus = tempStatus;
        }
    }

}
