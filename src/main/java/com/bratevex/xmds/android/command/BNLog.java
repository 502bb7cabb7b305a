/*
 * Forwards error and verbose log calls to android.util.Log only when APPConstants.isDebug is true;
 * otherwise each call does nothing.
 */
package com.bratevex.xmds.android.command;

import android.util.Log;

import com.bratevex.xmds.android.common.APPConstants;

public class BNLog {

    public static void e(String tag, String msg) {
        if (APPConstants.isDebug) {
            Log.e(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (APPConstants.isDebug) {
            Log.v(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (APPConstants.isDebug) {
            Log.e(tag, msg, tr);
        }
    }
}
