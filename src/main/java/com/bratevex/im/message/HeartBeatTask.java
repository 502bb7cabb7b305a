/*
 * Sends a UDP heartbeat for the logged-in user each time a Timer runs this task. The user ID comes
 * from MessageOperator; when that is null the task logs whether IMMessageGetService is running,
 * falls back to the ID held by LoginUserInfo and restarts the message service through
 * IMMsgServiceUtil. With an ID in hand it builds a short text packet and sends it to the message
 * server over the shared UDPClient. Without any ID nothing is sent.
 */
package com.bratevex.im.message;

import android.content.Context;

import com.bratevex.im.IMConstant;
import com.bratevex.im.UDPClient;
import com.bratevex.xmds.android.bnservice.IMMsgServiceUtil;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.vo.LoginUserInfo;

import java.net.DatagramPacket;
import java.util.Date;
import java.util.TimerTask;

public class HeartBeatTask extends TimerTask{
	/**
	 * Static, so every heartbeat task sends through the same UDPClient instance.
	 */
	private static UDPClient udp = UDPClient.getInstance();
	private int loopCount = 0;//循环次数
	private Context context=null;
	
	public HeartBeatTask(Context _context){
		this.context =_context;
	}
	
	@Override
	public void run() {
		MessageOperator mo = MessageOperator.getInstance();
		
		BNLog.e("心跳", new Date()+",是否在线="+mo.isOnLine());
		
		
		String usrId = mo.getLoginId();
		
		
		// A null login ID triggers the fallback to LoginUserInfo and a service restart, and the
		// heartbeat still goes out this tick if that fallback yields an ID.
		if(usrId==null){
			BNLog.e("心跳中发现UsrId为空", "心跳中发现UsrId为空,service是否还在运行="+APPConstants.isServiceRunning(context,
					"com.bratevex.xmds.android.bnservice.IMMessageGetService"));
			usrId =  LoginUserInfo.getIntance().getUser_id();
			IMMsgServiceUtil srvUtil = new IMMsgServiceUtil(context);
			srvUtil.reStartService();
		}
		
		//有用户ID才发，否则没必要；
		if(usrId!=null){
			loopCount++;
	    	DatagramPacket outt = null;
			byte[] b = null;
			
			BNLog.e("心跳发送", new Date()+",是否在线="+mo.isOnLine());
			
			if(loopCount%1==0){
				
				// For user ID "u1" the text is "u1,WAP", a tab, "\BOMRHT01", a newline, then
				// "\EOM"; the doubled backslashes in source produce single backslashes.
				StringBuilder sb = new StringBuilder(usrId);
				
				// TAG信息
				sb.append(",").append("WAP").append("\t");
				
				// 消息体体标记
				sb.append("\\BOM");
				
				// 心跳
				sb.append("RHT01");
				
				// 消息知晓标记
				sb.append("\n");
				
				sb.append("\\EOM");
				
				
				// getBytes() with no argument encodes with the platform default charset.
				b = sb.toString().getBytes();
				
				outt = new DatagramPacket(b, b.length,UDPClient.getMsgServerAddr(),
						IMConstant.IM_MSG_SOCKET_PORT);
				udp.send(outt);
			}else{
				b = new byte[0];
				outt = new DatagramPacket(b, b.length,UDPClient.getMsgServerAddr(),
						IMConstant.IM_MSG_SOCKET_PORT);
				udp.send(outt);
			}
			
			
		}
	}

}
