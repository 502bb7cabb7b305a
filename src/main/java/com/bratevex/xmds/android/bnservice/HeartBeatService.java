/*
 * Sends a heartbeat to the IM message server over UDP, or tries to bring the message service back
 * when no usable login is found. Each start of the service launches one new thread that runs
 * HeartBeatTask once, so each start sends at most one packet. The static UDP client and context
 * are shared between the service and the task. onStart must set context before the thread reads it
 * in the restart branch.
 */
package com.bratevex.xmds.android.bnservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.bratevex.im.IMConstant;
import com.bratevex.im.UDPClient;
import com.bratevex.im.message.MessageOperator;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.vo.LoginUserInfo;

import java.net.DatagramPacket;
import java.util.Date;

/**
 * 发送心跳的service
 */
public class HeartBeatService extends Service {

	private static UDPClient udp = null;
	private static Context context;
	private int loopCount = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/** (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		getApplicationContext();
		super.onCreate();
	}

	/** (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/** (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		 // Stored before the thread starts, because the task uses this static context to check and
		 // restart the message service.
		 context = this;
		try
		{
			// Runs on a separate thread so the UDP send and the service restart stay off the main
			// thread that calls onStart.
			new Thread(new HeartBeatTask()).start();
		}
		catch(Exception e)
		{
			Log.e("心跳service异常",e.getLocalizedMessage(),e);
		}
	}

	class HeartBeatTask implements Runnable{

		/** (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			udp = UDPClient.getInstance();
			MessageOperator operator = MessageOperator.getInstance();
			BNLog.e("心跳", new Date()+",是否在线="+operator.isOnLine());
			String usrId = operator.getLoginId();
			// A heartbeat goes out only when a login id exists and the operator is online or no
			// user is logged in. For example, a logged-in user who is offline, or a missing id,
			// leads to the restart branch.
			if(usrId!=null && (operator.isOnLine() || !LoginUserInfo.getIntance().isLogin())){
				loopCount++;
				BNLog.e("心跳发送", new Date() + ",是否在线="+operator.isOnLine());
				if(loopCount%1 == 0){
					// For user id "42" the text is 42,WAP, a tab, \BOMRHT01, a newline, then \EOM;
					// getBytes uses the platform default charset.
					StringBuilder response = new StringBuilder(usrId);
					response.append(",").append("WAP").append("\t");
					response.append("\\BOM");
					response.append("RHT01");
					response.append("\n");
					response.append("\\EOM");
					
					byte[] b = response.toString().getBytes();
					// Sent to the message server address from UDPClient on the fixed IM message
					// port.
					DatagramPacket packet = new DatagramPacket(b , b.length, UDPClient.getMsgServerAddr(), IMConstant.IM_MSG_SOCKET_PORT);
					
					udp.send(packet);
				}else{
					byte[] b = new byte[0];
					DatagramPacket packet = new DatagramPacket(b , b.length, UDPClient.getMsgServerAddr(), IMConstant.IM_MSG_SOCKET_PORT);
					
					udp.send(packet);
				}
				
			}else{
				BNLog.e("心跳中发现UsrId为空","心跳中发现UsrId为空,service是否还在运行="+APPConstants.isServiceRunning(context, "com.bratevex.xmds.android.bnservice.IMMessageGetService"));
				LoginUserInfo.getIntance().getUser_id();
				// The restart happens only if the shared login info says the user is logged in, as
				// IMMsgServiceUtil checks.
				IMMsgServiceUtil srvUtil = new IMMsgServiceUtil(context);
				srvUtil.reStartService();
				// Takes the operator's client, which replaces the one fetched at the start of this
				// run.
				udp = operator.getUdpClient();
			}

		}
		
	}
}
