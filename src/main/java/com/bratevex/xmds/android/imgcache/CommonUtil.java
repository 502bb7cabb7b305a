/*
 * Chooses the root directory for the app's files based on whether external storage is mounted.
 */
package com.bratevex.xmds.android.imgcache;

import android.os.Environment;

public class CommonUtil {

	/**
	 * 是否有可写的SD卡
	 */
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 文件根目录：有SD卡时为SD卡根目录，否则为数据目录；以"/"结尾
	 */
	public static String getRootFilePath() {
		if (hasSDCard()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		} else {
			// Without mounted external storage, files go under the data directory path plus
			// /data/.
			return Environment.getDataDirectory().getAbsolutePath() + "/data/";
		}
	}
}
