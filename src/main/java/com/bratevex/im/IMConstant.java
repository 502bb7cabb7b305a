/*
 * Holds the client's shared settings: message type and level enums, timeout and interval values,
 * the agent name, the accepted encoding, and the message and file server endpoints. The two HTTP
 * URLs are built from the IP fields once, when the class initialises. Changing IM_FILE_SOCKET_IP
 * or IM_MSG_SOCKET_IP at runtime therefore leaves IM_FILE_HTTP_PATH_PREFIX and IM_MSG_HTTP_URL
 * pointing at the old host.
 */
package com.bratevex.im;

/**
 * 变量&常量
 *
 */
public class IMConstant {
	//消息类型
	public enum TYPE{SIMPLE,RICH,MULTIPART,COMMAND};			
	//消息级别
	public enum LEVEL{NORMAL,URGENT};			
	public static final byte SESSION_LENGTH_LIMIT = 30;												
	//接收消息超时时间									        
	public static final int IM_MSG_TIMEOUT = 3000;					
	//接收文件
	public static final int IM_FILE_TIMEOUT = 5000;					
	//客户端点对点超时时间
	public static final int IM_P2P_TIMEOUT = 1000;				
	//心跳间隔时间
	public static final int HEARTBEAT_TIMEOUT = 60 * 1000;			
	//循环次数 									    
	public static final int EMPTY_LOOP_COUNT = 1;				
	//锁时间										    
	public static final int WAKE_LOCK_TIMEOUT = 10 * 1000;			
	//代理类型										    
	public static final String AGENT = "WAP";	
	/**
	 * These four codes are distinct strings "1" to "4", but the fields are not final, so any code
	 * can reassign them.
	 */
	public static String SEND_TYPE_QUN = "1";
	public static String SEND_TYPE_WEI = "2";
	public static String SEND_TYPE_REN = "3";
	public static String SEND_TYPE_QUAN = "4";
	//消息服务socket-ip
	public static String IM_MSG_SOCKET_IP = "203.0.113.10";			
	//消息服务socket-端口
	public static int IM_MSG_SOCKET_PORT = 3000;					
	//文件传输service-ip
	public static String IM_FILE_SOCKET_IP = "203.0.113.10";			
	//文件传输service-端口
	public static int IM_FILE_SOCKET_PORT = 3003;					
	//图片查看URL前缀
	public static String IM_FILE_HTTP_PATH_PREFIX =
			"http://" + IM_FILE_SOCKET_IP + ":" + 9007 + "/UploadModule/uploads/";
	//消息发送模式下的接口
	public static String IM_MSG_HTTP_URL =
			"http://" + IM_MSG_SOCKET_IP + ":" + 9004 + "/MSG_Receiver/servlet/OnlineMsgServlet";
	/**
	 * MessageAssistant gunzips a packet body only when its acceptEncoding equals "GZIP", ignoring
	 * case.
	 */
	public static String ACCEPT_ENCODING = "GZIP";
}
