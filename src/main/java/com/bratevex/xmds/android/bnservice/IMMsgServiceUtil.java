/*
 * Starts or restarts IMMessageGetService, but only when the shared login info, captured at
 * construction, reports a logged-in user. reStartService stops a running instance first and then
 * starts a new one. startService only starts the service when MessageOperator reports that the
 * user is offline.
 */
package com.bratevex.xmds.android.bnservice;

import android.content.Context;
import android.content.Intent;

import com.bratevex.im.message.MessageOperator;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.vo.LoginUserInfo;

public class IMMsgServiceUtil {

	private Context cxt;
	private LoginUserInfo loginUserInfo;
	
	public IMMsgServiceUtil(Context cxt){
		this.cxt = cxt;
		loginUserInfo = LoginUserInfo.getIntance();
	}
	
	/**
	 *  重新启动Service
	 */
	public void reStartService(){
		if(loginUserInfo!=null && loginUserInfo.isLogin()){
			// The running check matches the service by its full class name as a string, so
			// renaming or moving IMMessageGetService needs this text changed too.
			if(APPConstants.isServiceRunning(cxt, "com.bratevex.xmds.android.bnservice.IMMessageGetService")){
				Intent stopintent = new Intent(cxt, IMMessageGetService.class);
				cxt.stopService(stopintent);
			}
			Intent startIntent = new Intent(cxt, IMMessageGetService.class);
			cxt.startService(startIntent);
		}
	}
	
	/**
	 * 未在线时启动IMMessageGetService
	 */
	public void startService(){
		if(loginUserInfo!=null && loginUserInfo.isLogin()){
			MessageOperator mo = MessageOperator.getInstance();
			// Starting is skipped while online, so an instance that is connected is not started
			// again.
			if(!mo.isOnLine()){
				Intent startIntent = new Intent(cxt, IMMessageGetService.class);
				cxt.startService(startIntent);
			}
			
		}
	}
}
