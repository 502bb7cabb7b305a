/*
 * Receives broadcasts but takes no action; the onReceive body is empty.
 */
package com.bratevex.xmds.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
