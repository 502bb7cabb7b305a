package com.bratevex.im.message;

import com.bratevex.im.IMConstant;

/**
 * Callbacks for incoming packets, one method per kind. Coordinates, times and ids arrive as
 * strings. Errors go to onError instead of being thrown.
 */
public interface MessageReceiveHandler {
	
	public void onLogin(boolean flag, String userId, String msgId, int tacticId);
	
	public void onCommand(String userId, String command, String msgId, String param);
	
	/**
	 * 收到广播消息
	 * @param msgId
	 * @param msgType
	 * @param msgTitle
	 * @param msgLevel
	 * @param msgDetail
	 * @param sendTime
	 */
	public void onBroadCast(String msgId, String msgType, 
			String msgTitle, IMConstant.TYPE msgLevel, String msgDetail, String sendTime);
	
	/**
	 * 收到ACK应答
	 * @param userId
	 * @param taskType
	 * @param msgId
	 */
	public void onBroadAnswer(String userId, String taskType, String msgId);

	/**
	 * 收到点对点消息
	 * @param msgType
	 * @param msgTitle
	 * @param msgDetail
	 * @param msgLevel
	 * @param sendTime
	 * @param gpsX
	 * @param gpsY
	 */
	public void onP2P(String msgType, String msgTitle, String msgDetail,
			IMConstant.TYPE msgLevel, String sendTime, String gpsX, String gpsY);
	
	/**
	 * 收到点对点应答消息
	 * @param msg
	 */
	public void onP2PAnswer(String msg);
	
	public void onRequestLoc(String fromId);
	
	public void onReportLoc(String fromId, String gpsX, String gpsY, String timeStr);
	
	/**
	 * 收到系统命令
	 * @param cmd
	 * @param args
	 */
	public void onSyscmd(String cmd, String[] args);
	
	/**
	 * Delivers a user's network address and port; the matching hole-punch reply goes to
	 * onHoleResponse.
	 */
	public void onUserAddr(String userId, String address, int port);
	
	/**
	 * 打洞响应
	 * @param address
	 * @param port
	 */
	public void onHoleResponse(String address, int port);

	public void onError(String message);
	
	public void onTestResponse(String msgType, String msgId, int tacticId);

}
