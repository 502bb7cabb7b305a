/*
 * Writes a given block of text to a new log file in the app's log directory and is meant to be run
 * on a background thread; a null text writes nothing.
 */
package com.bratevex.xmds.android.exception;

import com.bratevex.xmds.android.imgcache.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveLocalLogsThread implements Runnable{
	
	private String logs;
	
	public SaveLocalLogsThread(String logs){
		this.logs = logs;
	}
	
	@Override
	public void run() {
		if(logs != null){
			DateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
			long logTime = System.currentTimeMillis();
			String date = formatter.format(new Date());
			// The name follows the pattern weiqun-yyyyMMdd-HHmmss-<millis>.log, so two runs in the
			// same second still get different files.
			String logName = "weiqun-"+date+"-"+logTime+".log";
			
			String path = getSaveFilePath();
			
			File filedir = new File(path);
			// The result of mkdirs is not checked; if the directory cannot be made, the file step
			// below throws an IOException that is caught.
			if (!filedir.exists()) {
				filedir.mkdirs();
			}
			
			try {
				File logFile = new File(path+logName);
				if (!logFile.exists()) {
					logFile.createNewFile();
				}
				// The true flag opens the file in append mode, and getBytes encodes the text with
				// the platform default charset.
				FileOutputStream fow = new FileOutputStream(logFile, true);
				fow.write(logs.getBytes());
				fow.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private String getSaveFilePath(){
		String rootPath = "";
		if (CommonUtil.hasSDCard()) {
			rootPath = CommonUtil.getRootFilePath() + "weiqun/logs/";
		} else {
			rootPath = CommonUtil.getRootFilePath() + "weiqun/logs/";
		}
		return rootPath;
	}
}
