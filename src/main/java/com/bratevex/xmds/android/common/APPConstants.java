/*
 * Holds the app's mutable global settings as public static fields, which other code reads and
 * changes at run time. These cover server and web addresses, the default organization, notice text
 * and reload flags. Static helpers check network, Wi-Fi and running services and round bitmap
 * corners.
 */
package com.bratevex.xmds.android.common;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bratevex.xmds.android.vo.org.Oragnization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 常量
 * 服务器地址：SERVER_PROTOCOL + SERVER_IP + ":" + SERVER_PORT + SERVER_NAME + APPUrl 中的路径；
 * 网页（门户、话题）：SERVER_PROTOCOL + SERVER_IP + ":" + TOPIC_PORT + TOPIC_SERVER_NAME。
 */
public class APPConstants {

	public static boolean isDebug = false;

	public static String APP_NAME = "纳税服务平台";

	public static String SERVER_PROTOCOL = "http://";
	public static String SERVER_IP = "203.0.113.10";
	public static String SERVER_PORT = "8080";
	public static String SERVER_NAME = "/weiqun";
	//门户网站、话题所在的web应用
	public static String TOPIC_PORT = "8081";
	public static String TOPIC_SERVER_NAME = "/weiqunweb";

	//注册时默认的机构（平台）
	public static String DEFAULT_ORG_ID = "1";
	public static String DEFAULT_ORG_NAME = "纳税服务平台";
	//全部机构，加载前为null
	public static LinkedList<Oragnization> allOrgList = null;

	//服务器下发的wifi名称、提示
	public static String wifi_name = "";
	public static String wifi_tips = "";
	//平台公告及其起止时间 yyyy-MM-dd HH:mm:ss
	public static String NOTICE_MSG = "";
	public static String NOTICE_START_TIME = "";
	public static String NOTICE_END_TIME = "";

	//是否显示公告
	public static boolean IS_NOTICE = true;
	//是否需要重新加载群成员、通讯录
	public static boolean IS_GROUP_USER_LOAD = true;
	//是否需要从服务器加载机构
	public static boolean IS_UPLOAD_ORGS = true;
	//是否需要从服务器加载应用
	public static boolean IS_UPLOAD_APP = true;
	//是否需要从服务器加载链接（意见反馈）
	public static boolean IS_LINK_LOAD = true;
	public static String LINK_ID = "";
	public static String LINK_NAME = "";
	public static String LINK_TYPE = "";

	/**
	 * 网络是否可用
	 */
	public static boolean isNetWork(Context context) {
		// Returns false when the connectivity service is missing or no active network is
		// connected, whatever its type.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * wifi是否启用
	 */
	public static boolean isOpenWifi(Context context) {
		// Looked up on the application context. It reports only whether the radio is on, not
		// whether a network is joined.
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm != null && wm.isWifiEnabled();
	}

	/**
	 * 移动网络是否连接
	 */
	public static boolean isMobileOpen(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		// Checks only the mobile network entry, so Wi-Fi connections do not count.
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnected();
	}

	/**
	 * 当前连接的wifi：ssid名称与mac（接入点地址），未连接wifi时为空列表
	 */
	public static List<Map<String, String>> getWifiName(Context context) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// With Wi-Fi off the list is empty; with Wi-Fi on it holds at most one map.
		if (!isOpenWifi(context)) {
			return list;
		}
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		if (info != null && info.getSSID() != null) {
			Map<String, String> map = new HashMap<String, String>();
			// The platform returns a UTF-8 SSID wrapped in double quotes, so these are stripped;
			// for example, "Office" becomes Office.
			map.put("ssid", info.getSSID().replace("\"", ""));
			if (info.getBSSID() != null) {
				// The mac key is left out when no access point address is reported.
				map.put("mac", info.getBSSID());
			}
			list.add(map);
		}
		return list;
	}

	/**
	 * 服务是否在运行
	 * @param className 服务的完整类名
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		// Integer.MAX_VALUE asks for every running service. The name must equal the full class
		// name, so a short name never matches.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (info.service != null && className.equals(info.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 圆角图片
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, float pixels) {
		// Draws a rounded rectangle of radius pixels as a mask, then SRC_IN keeps the source
		// bitmap only where the mask is opaque. The result is a new ARGB_8888 bitmap of the same
		// size with transparent corners; the input is not changed.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
