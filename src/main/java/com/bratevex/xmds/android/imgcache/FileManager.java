/*
 * Builds the directory paths for saved images and downloads under the root returned by
 * CommonUtil.getRootFilePath. Each path ends in a slash so that file names can be appended
 * directly, and the SD-card check does not change the result.
 */
package com.bratevex.xmds.android.imgcache;

public class FileManager {
	public static String getSaveFilePath() {
		String rootPath = "";
		if (CommonUtil.hasSDCard()) {
			rootPath = CommonUtil.getRootFilePath() + "weiqun/images/";
		} else {
			rootPath = CommonUtil.getRootFilePath() + "weiqun/images/";
		}
		return rootPath;
	}
	
	public static String getDownloadPath() {
		String rootPath = "";
		if (CommonUtil.hasSDCard()) {
			rootPath = CommonUtil.getRootFilePath() + "weiqun/download/";
		} else {
			rootPath = CommonUtil.getRootFilePath() + "weiqun/download/";
		}
		return rootPath;
	}
}
