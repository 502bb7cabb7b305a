package com.bratevex.im;

/**
 * 基于UDP的协议定义说明
 */
public interface Protocal {

	// 数据包各头信息标志定义
	static final String PROTOCAL_TOKEN_HEADER = ","; // 头信息1
	/**
	 * Ends the session header of message packets. MessageThread accepts it only between bytes 31
	 * and 49.
	 */
	static final String PROTOCAL_TOKEN_SESSION = "\t"; // 头信息2 及会话信息的分隔号定义
	/**
	 * Ends the header of file packets. In DNL04 the binary file data follows it directly.
	 */
	static final String PROTOCAL_TOKEN_LINE = "\n"; // 头信息3

	// 数据正文信息标志定义
	static final String DATA_START_MARK = "\\BOM"; // 正文标识
	static final String DATA_END_MARK = "\\EOM"; // 文件结束

	// 消息收发文件长度
	public final static short FILE_BUFF_LENGTH = 1024; // 协议定义
	/**
	 * FILE_BUFF_LENGTH caps each UPL03 datagram, header included. A 60-byte header leaves 964 file
	 * bytes. MessageThread's receive buffer is also 1024, so the two must change together.
	 */
	public final static short READ_BUFF_LENGTH = 1024; // 协议定义
	
	
	// --------------------------------------------
	static final String REQUEST_FOR_CONN = "TST01"; // 连接测试
	/**
	 * Every code is exactly five characters. MessageThread compares only the first five characters
	 * of a file packet, so a code of any other length never matches.
	 */
	static final String RESPONSE_FOR_CONN = "TST02"; // 连接测试
	// --------------------------------------------

	// --------------------------------------------
	static final String REQUEST_FOR_HEART = "RHT01"; // 连接保持
	// --------------------------------------------

	// --------------------------------------------
	static final String REQUEST_FOR_LOGIN = "RLG01"; // 登录请求
	static final String RESPONSE_FOR_LOGIN = "RLG02"; // 登录响应
	// --------------------------------------------

	// --------------------------------------------
	static final String REQUEST_FOR_LOGOUT = "RLO01"; // 注销请求
	// --------------------------------------------

	// --------------------------------------------
	static final String REQUEST_FOR_USRIP = "RIP01"; // 获取指定用户IP
	static final String RESPONSE_FOR_USRIP = "RIP02"; // 获取指定用户IP
	// --------------------------------------------

	// --------------------------------------------
	static final String REPORT_FOR_LOCATION = "LOC01";
	static final String REQUEST_FOR_LOCATION = "LOC02"; // 获取坐标
	// --------------------------------------------

	// --------------------------------------------
	static final String MESSAGE_SEND_BRODCAST = "MSG01"; // 发送广播消息
	static final String MESSAGE_SEND_P2P = "MSG02"; // 发送点对点消息
	// --------------------------------------------

	// --------------------------------------------
	static final String ANSWER_FOR_RECEIVE_BRODCAST = "ANS01"; // 广播消息接收应答
	static final String ANSWER_FOR_RECEIVE_P2P = "ANS02"; // 点对点消息接收应答
	// --------------------------------------------

	// --------------------------------------------
	static final String REQUEST_FOR_CMD = "CMD01"; // 请求输入命令
	static final String NOTIFY_FOR_SCMD = "CMDXX"; // 下发执行命令
	// --------------------------------------------

	// --------------------------------------------
	static final String NOTIFY_FOR_ERROR = "ERROR"; // 通知异常信息
	// --------------------------------------------

	// --------------------------------------------
	static final String NOTIFY_FOR_MSG = "GET01";
	// --------------------------------------------

	// --------------------------------------------
	static final String NOTIFY_FOR_NEWS = "NEW01"; // 通知新版本
	static final String NOTIFY_FOR_VERSION = "VERSN"; // 通知版本更新
	// --------------------------------------------

	// --------------------------------------------
	// 请求标识: UPL01 + fileSize + , + folder + \n
	static final String REQUEST_FOR_UPLOAD = "UPL01"; // 请求上传文件
	// 响应标识: UPL02 + fileId + , + message + \n
	static final String RESPONSE_FOR_UPLOAD = "UPL02"; // 响应上传文件
	// 请求标识: UPL03 + fileId + , + type + , + size + , + md5 + , + offset +
	// \n
	static final String UPLOAD_DATA_SEND = "UPL03"; // 发送上传数据
	// 响应标识: UPL04 + offset + , + message + \n
	static final String UPLOAD_DATA_RECEIVE = "UPL04"; // 接收上传数据
	// --------------------------------------------

	// --------------------------------------------
	// 请求标识: DNL01 + filePath + \n
	static final String REQUEST_FOR_DOWNLOAD = "DNL01"; // 请求下载文件
	// 响应标识: DNL02 + type + , + size + \n
	static final String RESPONSE_FOR_DOWNLOAD = "DNL02"; // 响应下载文件
	// 请求标识: DNL03 + filePath + , + offset + \n
	static final String DOWNLOAD_DATA_SEND = "DNL03"; // 发送下载数据
	// 响应标识: DNL04 + filePath + , + offset + \n + data
	static final String DOWNLOAD_DATA_RECEIVE = "DNL04"; // 接收下载数据
	// --------------------------------------------

	// --------------------------------------------
	static final String REQUEST_FOR_HOLE = "P2P01"; // 请求点对点穿越
	static final String PUNCH_HOLE_TO = "P2P02";
	static final String REPONSE_FOR_HOLE = "P2P03";
	// --------------------------------------------

}
