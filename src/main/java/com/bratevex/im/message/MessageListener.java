/*
 * Callbacks a message layer can raise for login results, commands, incoming and delivered
 * messages, a peer exiting, and location requests and reports.
 */
package com.bratevex.im.message;

import com.bratevex.im.IMConstant;

public interface MessageListener {
	
	public void onLogin(boolean flag, String fromId);
	
	public void onCommand(String userId, String command, String msgId, String param);

	public void onMessage(String userId, String sendTime,
			String msgId, IMConstant.TYPE msgType, String msgTitle, String msgDetail);
	
	public void onP2pSuccess(String userId, IMConstant.TYPE msgType, String msgId, String param);

	public void onExit(String fromId);
	
	public void onRequestLoc(String fromId);
	
	public void onReportLoc(String fromId, String gpsX, String gpsY, String timeStr);

}
