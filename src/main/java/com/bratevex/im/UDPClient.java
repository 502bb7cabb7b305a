/*
 * Holds the one shared UDP socket, the resolved message and file server addresses, and the
 * handlers that MessageThread passes incoming packets to. getInstance creates the instance without
 * a socket, so a socket exists only after setSocket. FileTransfer registers itself as both file
 * handlers through the setters, replacing any earlier registration.
 */
package com.bratevex.im;

import android.util.Log;

import com.bratevex.im.file.FileReceiveHandler;
import com.bratevex.im.file.FileSendHandler;
import com.bratevex.im.message.MessageOperator;
import com.bratevex.im.message.MessageReceiveHandler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 单例模式：通讯客户端，用于发送请求等
 *
 */
public class UDPClient {
	
	/**
	 * Resolved in getInstance and again by the getters while still null, so a failed lookup is
	 * retried on the next call.
	 */
	private static InetAddress fileServerAddr = null;
	private static InetAddress msgServerAddr = null;
	
	private static UDPClient client = null;

	private DatagramSocket socket = null;

	private FileSendHandler fileSendHandler = null;
	
	private FileReceiveHandler fileReceiveHandler = null;
	
	private MessageReceiveHandler msgHandler = null;

	// 构造方法声明为私有
	private UDPClient(DatagramSocket s) {
		this.socket = s;
	}

	public static UDPClient getInstance() {
		if(client!=null){
			return client;
		}else{
			try {
				fileServerAddr = InetAddress.getByName(IMConstant.IM_FILE_SOCKET_IP);
				msgServerAddr = InetAddress.getByName(IMConstant.IM_MSG_SOCKET_IP);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			client = new UDPClient(null);
			return client;
		}
		
	}

	/**
	 * A send failure on a live socket closes and drops that socket without resending p. Once the
	 * socket is null, socket.send throws a NullPointerException, which lands here and starts a
	 * fresh login with the operator's stored login values; p is resent only if login returns true.
	 */
	public void send(DatagramPacket p) {
		try {
			socket.send(p);
		} catch (Exception e) {
			Log.e("login_send:",e.getMessage(),e );
			if (null != socket) {
				socket.close();
				socket = null;
			}else{
				// 套接字不存在时重新登录后再发送
				MessageOperator operator = MessageOperator.getInstance();
				if(operator.login(operator.getOrgId(), operator.getLoginId(), operator.getUa(), operator.getRoot(), operator.getRange(), operator.getSubRange()))
				{
					send(p);
				}
			}
		}
	}

	public void close() {
		if (null != socket) {
			socket.close();
			socket = null;
		}
	}

	/**
	 * Only one upload handler is held, and each new FileTransfer overwrites the previous one.
	 */
	public void setFileSendHandler(FileSendHandler fileSendHandler) {
		this.fileSendHandler = fileSendHandler;
	}
	
	public FileSendHandler getFileSendHandler() {
		return this.fileSendHandler ;
	}
	
	public MessageReceiveHandler getMsgHandler() {
		return this.msgHandler;
	}
	
	public FileReceiveHandler getFileReceiveHandler(){
		return this.fileReceiveHandler;
	}

    public void setFileReceiveHandler(FileReceiveHandler fileReceiveHandler) {
        this.fileReceiveHandler = fileReceiveHandler;
    }

    public void setMsgHandler(MessageReceiveHandler msgHandler) {
		this.msgHandler = msgHandler;
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	public void setSocket(DatagramSocket socket) {
		this.socket = socket;
	}
	
	public static InetAddress getFileServerAddr() {
		if(fileServerAddr == null){
			try {
				fileServerAddr = InetAddress.getByName(IMConstant.IM_FILE_SOCKET_IP);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return fileServerAddr;
	}

	public static InetAddress getMsgServerAddr() {
		if(msgServerAddr == null){
			try {
				msgServerAddr = InetAddress.getByName(IMConstant.IM_MSG_SOCKET_IP);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return msgServerAddr;
	}

	
}
