/*
 * Runs the receive loop on the UDP client's socket while the operator is online. Datagrams from
 * the file server's address and port carry a five-character head and comma-separated fields up to
 * a newline, and go to the client's current upload or download handler. All other datagrams need a
 * session header ending in a tab, are kept only for the logged-in user, and are queued on the
 * shared dispatcher as MessageAssistant tasks. Any exception takes the operator offline and closes
 * the client, unless it is already offline.
 */
package com.bratevex.im;

import android.util.Log;

import com.bratevex.im.file.FileReceiveHandler;
import com.bratevex.im.file.FileSendHandler;
import com.bratevex.im.message.MessageOperator;
import com.bratevex.im.message.MessageReceiveHandler;
import com.bratevex.im.thread.Dispatcher;
import com.bratevex.im.thread.ThreadFactory;
import com.bratevex.xmds.android.command.BNLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;


public class MessageThread implements Runnable {

	private static Dispatcher dispatcher = ThreadFactory.getThreadDispatcher();

	private static MessageOperator operator = MessageOperator.getInstance();

	private UDPClient trans;
	/**
	 * Read once from the client when this object is built, so a later setSocket on the client does
	 * not change the socket this loop receives on.
	 */
	private DatagramSocket socket;

	public MessageThread(UDPClient trans) {
		this.trans = trans;
		this.socket = trans.getSocket();
	}

	public void run() {
		// 初始化接收的缓冲区及数据报
		byte[] buffer = new byte[1024];
		// One 1024-byte buffer and packet are reused for every datagram, so each payload is parsed
		// or copied before the next receive overwrites it.
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		while (operator.isOnLine()) {
			try {
				// 从服务器得到响应数据
				socket.receive(packet);
				// 得到该数据报的详细信息
				String ip = packet.getAddress().getHostAddress();
				int port = packet.getPort();
				int len = packet.getLength();
				byte[] data = packet.getData();
				if (ip.equals(IMConstant.IM_FILE_SOCKET_IP) && port == IMConstant.IM_FILE_SOCKET_PORT) {
					FileSendHandler f1 = trans.getFileSendHandler();
					FileReceiveHandler f2 = trans.getFileReceiveHandler();
					// Scans for the newline that ends the head, never testing the first byte. For
					// UPL02abc,ok followed by a newline, the scan stops at 11, giving head UPL02
					// and param abc,ok.
					int pos = 1;
					while (pos < len && data[pos] != 0x0a) {
						pos++;
					}
					String pack = new String(data, 0, pos);
					String head = null;
					String param = null;
					if (pack.length() >= 5) {
						head = pack.substring(0, 5);
						if (pack.length() > 5) {
							param = pack.substring(5);
						}
					}
					// This exception, like a NumberFormatException from the parseInt calls below,
					// is caught at the end of the loop and takes the client offline.
					if (head == null)
						throw new RuntimeException("违反协议的数据包(009)：数据包头信息中未包含协议项");
					if (Protocal.RESPONSE_FOR_UPLOAD.equals(head)) {
						String fileId = null;
						String message = null;
						if (param != null) {
							String argv[] = param.split(",");
							fileId = argv[0];
							if (argv.length > 1) {
								message = argv[1];
							}
						}
						if (f1 != null) {
							f1.onResponse(fileId, message);
						}
					} else if (Protocal.UPLOAD_DATA_RECEIVE.equals(head)) {
						int offset = -1;
						String message = null;
						if (param != null) {
							String argv[] = param.split(",");
							offset = Integer.parseInt(argv[0]);
							if (argv.length > 1) {
								message = argv[1];
							}
						}
						if (f1 != null) {
							f1.onReceive(offset, message);
						}
					} else if (Protocal.RESPONSE_FOR_DOWNLOAD.equals(head)) {
						int size = -1;
						String fileType = null;
						if (param != null) {
							String argv[] = param.split(",");
							fileType = argv[0];
							if (argv.length > 1) {
								size = Integer.parseInt(argv[1]);
							}
						}
						if (f2 != null) {
							f2.onResponse2(fileType, size);
						}
					} else if (Protocal.DOWNLOAD_DATA_RECEIVE.equals(head)) {
						// A missing offset field leaves -1, which FileTransfer.onReceive2 treats
						// as an error and uses the first field as its text.
						int offset = -1;
						String filePath = null;
						if (param != null) {
							String argv[] = param.split(",");
							filePath = argv[0];// 文件路径
							if (argv.length > 1) {
								offset = Integer.parseInt(argv[1]);
							}
						}
						// DNL04 carries raw file bytes after the newline; when no newline was
						// found, pos equals len and the packet is skipped.
						if (pos >= len) {
							System.err.println("违反协议的数据包(009)：数据包缺少头信息结束标志");
							continue;
						}
						byte[] msg = new byte[len - pos - 1];
						System.arraycopy(data, pos + 1, msg, 0, msg.length);

						if (f2 != null) {
							f2.onReceive2(filePath, offset, msg);
						}
					}
				} else {
					MessageReceiveHandler handler = trans.getMsgHandler();
					if (handler != null && len >= 2) {// 接收到的消息包长度小于2无意义
						// 定位会话信息至输入信息中的位置
						int offset = 30;
						while (offset < 50 && offset < len && data[offset] != 9) {
							offset++;
						}
						if (offset <= 30 || offset >= len || data[offset] != 9) {
							System.err.println("违反协议的数据包(000)：没有会话信息");
							continue;
						}
						String sess = new String(data, 0, offset);
						String array[] = sess.split(",");
						if (array.length < 2) {
							System.err.println("违反协议的数据包(000)：会话信息不符合协议");
							continue;
						}
						// 排除未登录或非登录用户的消息
						if (!operator.isOnLine()
								|| !array[0].equals(operator.getLoginId())) {
							continue;
						}

						byte[] msg = new byte[len - offset - 1];
						String extra = (array.length > 2 ? array[2] : "");
						System.arraycopy(data, offset + 1, msg, 0, msg.length);
						MessageAssistant creator = new MessageAssistant(msg,
								len - offset - 1, ip, port, array[0],
								array[1], extra, this.trans, handler);
						// 将收到的消息加入消息处理队列
						dispatcher.process(creator);
					}
				}
			} catch (Exception e) {
				Log.e("operator异常", e.getLocalizedMessage(), e);
				BNLog.e("operator异常", "operator异常,isOnline="
						+ operator.isOnLine());
				// 已离线时由循环条件结束，否则先置为离线并关闭连接再跳出循环
				if (!operator.isOnLine()) {
					continue;
				}
				operator.setOnLine(false);
				operator.getUdpClient().close();
				break;
			}
		}
	}

}
