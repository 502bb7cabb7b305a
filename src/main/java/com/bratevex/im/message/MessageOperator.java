/*
 * Runs the client side of the message-server protocol as one shared instance. login opens a fresh
 * UDP socket, hands it to UDPClient, sends RLG01 and reads the replies itself until onLogin sets
 * loginResult; only then does it clear the socket timeout and start a MessageThread for all later
 * traffic. send builds an MSG01, MSG02 or CMD01 datagram and registers a CountDownLatch under the
 * new message id in answers. It succeeds only when onBroadAnswer or onP2PAnswer counts that latch
 * down within IM_MSG_TIMEOUT. The stored login fields let send log in again after going offline,
 * while logout clears loginId so that relogin fails. Every other callback is passed on to the
 * handler set with setReceiveHandler, and the last failure text is kept for getMessage.
 */
package com.bratevex.im.message;

import android.util.Log;

import com.bratevex.im.IMConstant;
import com.bratevex.im.MessageAssistant;
import com.bratevex.im.MessageThread;
import com.bratevex.im.UDPClient;
import com.bratevex.im.file.FileLoadListener;
import com.bratevex.im.file.FileTransfer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 消息客户端（单例）：创建UDP套接字交给UDPClient，登录消息服务器后启动MessageThread接收，
 * 发送消息与文件，注销。MessageSrv解析出的内容先在此处理（登录、应答），再交给应用设置的处理类。
 * <p>
 * 发往消息服务器的数据包（一个数据报）：loginId,agent[,GZIP]\t\BOM + 协议项 + 参数 + \n + 正文 + \EOM（UTF-8）。
 * 登录 RLG01orgId\nroot\nrange\nsubRange；注销 RLO01；群/圈子/根 MSG01targetType,receivers(:),TYPE,level,messageId\nXML；
 * 个人 MSG02targetId,TYPE[,receivers(:)]\n 与MessageSrv解析的15行正文相同；指令 CMD01targetType,targetId,messageId\nXML。
 * 服务器收下消息后以 ANS01/ANS02 应答，send 等到应答才算成功。
 */
public class MessageOperator implements MessageReceiveHandler {

	/**
	 * Created lazily under the class lock in getInstance and never reset, so all callers share one
	 * session state.
	 */
	private static MessageOperator operator = null;

	private UDPClient udpClient = UDPClient.getInstance();

	/**
	 * May be null; every callback checks it before forwarding, so when it is unset, received
	 * content is only used here for login and answers.
	 */
	private MessageReceiveHandler receiveHandler;

	/**
	 * The six login arguments are kept so that send can repeat login with the same values when
	 * onLine is false.
	 */
	private String orgId;
	private String loginId;
	private String ua;
	private String root;
	private String range;
	private String subRange;
	/**
	 * Set from the userId of a successful onLogin and cleared by logout.
	 */
	private String credit;

	/**
	 * Volatile because send and isOnLine read it without the lock that login and logout hold; it
	 * is set true only after a positive login answer, and close sets it false.
	 */
	private volatile boolean onLine = false;
	// 最近一次失败的原因
	private String message;
	/**
	 * Three states: null while no answer has arrived (reported as a timeout), or TRUE or FALSE as
	 * set by onLogin; receiveLoginAnswer loops while it is null.
	 */
	private volatile Boolean loginResult;
	/**
	 * The MessageThread started by the last successful login; close waits for it to end.
	 */
	private Thread receiveThread;
	// 等待服务器应答的消息
	private Map<String, CountDownLatch> answers = new ConcurrentHashMap<String, CountDownLatch>();

	private MessageOperator() {
	}

	/**
	 * Synchronized so two first callers cannot create two instances.
	 */
	public static synchronized MessageOperator getInstance() {
		if (operator == null) {
			operator = new MessageOperator();
		}
		return operator;
	}

	/**
	 * 应用的消息处理类：收到的内容都转给它（登录结果与应答先在此处理）
	 */
	public void setReceiveHandler(MessageReceiveHandler receiveHandler) {
		this.receiveHandler = receiveHandler;
	}

	/**
	 * 登录消息服务器，等待RLG02（最多IM_MSG_TIMEOUT毫秒），成功后在线并启动接收线程
	 */
	public synchronized boolean login(String orgId, String loginId, String ua, String root, String range, String subRange) {
		// Synchronized with logout, so a login and a logout never interleave; the fields are
		// stored before the loginId check, so a later send retries with them even when this call
		// fails.
		this.orgId = orgId;
		this.loginId = loginId;
		// A null or empty ua falls back to IMConstant.AGENT, which becomes the agent part of every
		// packet header.
		this.ua = (ua == null || "".equals(ua)) ? IMConstant.AGENT : ua;
		this.root = root;
		this.range = range;
		this.subRange = subRange;
		message = null;
		if (loginId == null || "".equals(loginId)) {
			message = "用户未登录";
			return false;
		}
		// Closes any previous socket and waits for its receive thread first, so two threads never
		// read replies for one client.
		close();
		// Reset before sending, because receiveLoginAnswer stops as soon as it is non-null.
		loginResult = null;
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			udpClient.setSocket(socket);
			// Registers this instance as the handler, so login answers and acknowledgements are
			// handled here before they reach the application handler.
			udpClient.setMsgHandler(this);
			// RLG01 carries the org id as its parameter and root, range and subRange as three body
			// lines; nulls become empty strings so the line count stays fixed.
			byte[] b = packet("RLG01", nvl(orgId), nvl(root) + "\n" + nvl(range) + "\n" + nvl(subRange));
			socket.send(new DatagramPacket(b, b.length, UDPClient.getMsgServerAddr(), IMConstant.IM_MSG_SOCKET_PORT));
			// Blocks this thread for at most IM_MSG_TIMEOUT; an IOException lands in the catch and
			// leaves loginResult null.
			receiveLoginAnswer(socket);
		} catch (Exception e) {
			Log.e("IM登录", "连接消息服务器失败", e);
		}
		if (Boolean.TRUE.equals(loginResult)) {
			try {
				// A timeout of 0 makes receive block without limit, which the long-running
				// MessageThread needs in place of the login deadline.
				socket.setSoTimeout(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
			setOnLine(true);
			receiveThread = new Thread(new MessageThread(udpClient), "MessageThread");
			receiveThread.start();
			return true;
		}
		// On failure the new socket is closed again.
		udpClient.close();
		if (message == null) {
			// Text from a refused onLogin is kept; otherwise a null result means no answer came in
			// time and FALSE means a refusal without text.
			message = loginResult == null ? "连接消息服务器超时" : "登录消息服务器失败";
		}
		return false;
	}

	// 登录时接收线程尚未启动，在此读取服务器的响应
	private void receiveLoginAnswer(DatagramSocket socket) throws IOException {
		// Datagrams longer than 1024 bytes are cut to that size by receive.
		byte[] buffer = new byte[1024];
		DatagramPacket p = new DatagramPacket(buffer, buffer.length);
		long end = System.currentTimeMillis() + IMConstant.IM_MSG_TIMEOUT;
		while (loginResult == null) {
			// The deadline is fixed once and each receive gets only the time left, so stray
			// packets cannot stretch the wait.
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return;
			}
			socket.setSoTimeout((int) left);
			try {
				socket.receive(p);
			} catch (SocketTimeoutException e) {
				return;
			}
			byte[] data = p.getData();
			int len = p.getLength();
			// The tab ending the header must sit at bytes 31 to 49: scanning starts at 30 and
			// stops before 50, and a tab at byte 30 or no tab found skips the packet. For example,
			// a tab at byte 40 makes bytes 0 to 39 the comma-separated header and everything after
			// it the message.
			int offset = 30;
			while (offset < 50 && offset < len && data[offset] != 9) {
				offset++;
			}
			if (offset <= 30 || offset >= len || data[offset] != 9) {
				continue;
			}
			String[] array = new String(data, 0, offset).split(",");
			// Handles only packets whose header has at least two fields and whose first field is
			// this loginId.
			if (array.length < 2 || !array[0].equals(loginId)) {
				continue;
			}
			byte[] msg = new byte[len - offset - 1];
			System.arraycopy(data, offset + 1, msg, 0, msg.length);
			// Runs synchronously on this thread; the loop ends early only when loginResult becomes
			// non-null, which onLogin does.
			new MessageAssistant(msg, msg.length, p.getAddress().getHostAddress(), p.getPort(),
					array[0], array[1], array.length > 2 ? array[2] : "", udpClient, this).run();
		}
	}

	/**
	 * 发送消息；带文件时先经文件服务器上传，再以MULTIPART消息发送文件路径（标题）
	 */
	public boolean send(SendOption so) {
		// Not synchronized; when offline it logs in again through the synchronized login, and it
		// returns false with getMessage set on every failure.
		message = null;
		if (!onLine && !login(orgId, loginId, ua, root, range, subRange)) {
			return false;
		}
		if (so.targetId == null || "".equals(so.targetId)) {
			message = "消息接收者不存在";
			return false;
		}
		IMConstant.TYPE type = so.msgType;
		String title = so.msgTitle;
		// With a file, the upload must finish first; its server path replaces the title and the
		// type becomes MULTIPART, whatever msgType was.
		if (so.file != null) {
			String path = upload(so.file, so.folder, so.fileLoadListener);
			if (path == null) {
				return false;
			}
			type = IMConstant.TYPE.MULTIPART;
			title = path;
		}
		// 32 hex digits, used in the packet and as the key the answer callbacks look up.
		String messageId = UUID.randomUUID().toString().replaceAll("-", "");
		String targetType = so.targetType;
		String level = so.level == null ? IMConstant.LEVEL.NORMAL.name() : so.level.name();
		String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		String code;
		String params;
		String body;
		// Comma lists become colon lists with empty entries dropped; for example ",a,,b," becomes
		// "a:b".
		String receivers = so.receiver == null ? "" : so.receiver.replaceAll("^,+|,+$", "").replaceAll(",+", ":");
		// COMMAND is tested before the target type, so a command to any target goes out as CMD01
		// with the XML body.
		if (type == IMConstant.TYPE.COMMAND) {
			code = "CMD01";
			params = targetType + "," + so.targetId + "," + messageId;
			body = xml(messageId, so, targetType, type, level, title, time);
		} else if (IMConstant.SEND_TYPE_REN.equals(targetType)) {
			code = "MSG02";
			// 第三个参数（指定接收者）只给服务器用，接收方不读
			params = so.targetId + "," + type.name() + ("".equals(receivers) ? "" : "," + receivers);
			// One field per line in a fixed order; line() turns newlines in single-line fields
			// into spaces so later positions do not shift, and the content comes last, so it may
			// itself contain newlines.
			StringBuilder sb = new StringBuilder();
			sb.append(loginId).append("@").append(ua).append("\n");
			sb.append(nvl(orgId)).append("\n");
			sb.append(so.targetId).append("\n");
			// 根、单位、部门为空：接收方据此认作个人消息
			sb.append("\n\n\n");
			sb.append(messageId).append("\n");
			sb.append(line(so.appId)).append("\n");
			sb.append(line(so.appDetail)).append("\n");
			sb.append(type.name()).append("\n");
			sb.append(level).append("\n");
			sb.append(line(title)).append("\n");
			sb.append("\n");
			sb.append(time).append("\n");
			sb.append(nvl(so.msgContent));
			body = sb.toString();
		} else if (tag(targetType) != null) {
			code = "MSG01";
			params = targetType + "," + receivers + "," + type.name() + "," + level + "," + messageId;
			body = xml(messageId, so, targetType, type, level, title, time);
		} else {
			message = "未知的消息类型";
			return false;
		}
		// The latch is registered before sending, so an answer that arrives before await starts is
		// still counted.
		CountDownLatch latch = new CountDownLatch(1);
		answers.put(messageId, latch);
		try {
			byte[] b = packet(code, params, body);
			udpClient.send(new DatagramPacket(b, b.length, UDPClient.getMsgServerAddr(), IMConstant.IM_MSG_SOCKET_PORT));
			// Waits at most IM_MSG_TIMEOUT milliseconds; the finally block removes the entry in
			// every case, so late answers find nothing to release.
			if (latch.await(IMConstant.IM_MSG_TIMEOUT, TimeUnit.MILLISECONDS)) {
				return true;
			}
			message = "消息发送超时";
		} catch (Exception e) {
			message = "消息发送失败";
			Log.e("IM发送", message, e);
		} finally {
			answers.remove(messageId);
		}
		return false;
	}

	/**
	 * 经文件服务器上传，返回服务器上的文件路径；失败时返回null，原因在getMessage()。
	 * 文件回应只交给最后创建的FileTransfer，所以一次只传一个文件。
	 */
	private String upload(File file, String folder, final FileLoadListener listener) {
		// A one-element array lets the callback, which runs on another thread, hand the error text
		// back.
		final String[] error = new String[1];
		String path;
		// The lock is held for the whole upload, so a second upload waits instead of creating a
		// newer FileTransfer.
		synchronized (FileTransfer.class) {
			FileTransfer ft = new FileTransfer();
			ft.addStateListener(new FileLoadListener() {
				// 回调在接收线程中执行，应用回调的异常不能中断接收
				public void onProcess(String fileId, int percent) {
					try {
						if (listener != null) listener.onProcess(fileId, percent);
					} catch (RuntimeException e) {
						Log.e("文件上传", "进度回调异常", e);
					}
				}

				public void onComplete(String fileId, String filePath) {
					try {
						if (listener != null) listener.onComplete(fileId, filePath);
					} catch (RuntimeException e) {
						Log.e("文件上传", "完成回调异常", e);
					}
				}

				public void onError(String fileId, String err) {
					error[0] = err;
					try {
						if (listener != null) listener.onError(fileId, err);
					} catch (RuntimeException e) {
						Log.e("文件上传", "错误回调异常", e);
					}
				}
			});
			path = ft.upload(file, folder);
		}
		// A null or empty path counts as a failure; the text from onError is preferred over the
		// generic one.
		if (path == null || "".equals(path)) {
			message = error[0] != null ? error[0] : "文件上传失败";
			return null;
		}
		return path;
	}

	/**
	 * 注销：通知服务器，停止接收并清除登录信息（之后心跳与重连都不再登录）
	 */
	public synchronized void logout() {
		// RLO01 is sent only while online, and a send failure is only logged, so logout always
		// goes on to close.
		if (onLine) {
			try {
				byte[] b = packet("RLO01", "", "");
				udpClient.send(new DatagramPacket(b, b.length, UDPClient.getMsgServerAddr(), IMConstant.IM_MSG_SOCKET_PORT));
			} catch (Exception e) {
				Log.e("IM注销", "注销失败", e);
			}
		}
		close();
		// With loginId null, any later login attempt, including the automatic one in send, stops
		// at the empty-loginId check.
		loginId = null;
		credit = null;
	}

	// 下线并关闭套接字，等待原接收线程结束
	private void close() {
		// Marks the session offline before the socket closes.
		setOnLine(false);
		udpClient.close();
		// Skips the join when called on the receive thread itself, since that join would only wait
		// out the 2000 ms; a thread still running after 2 s is left behind.
		if (receiveThread != null && receiveThread != Thread.currentThread()) {
			try {
				receiveThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		receiveThread = null;
	}

	/**
	 * Produces loginId,ua,ACCEPT_ENCODING, a tab, then a literal backslash and BOM, the code, the
	 * parameters, a newline, the body and a literal backslash and EOM, all encoded as UTF-8.
	 */
	private byte[] packet(String code, String params, String body) throws IOException {
		StringBuilder sb = new StringBuilder(loginId);
		sb.append(",").append(ua).append(",").append(IMConstant.ACCEPT_ENCODING).append("\t");
		sb.append("\\BOM").append(code).append(params).append("\n").append(body).append("\\EOM");
		return sb.toString().getBytes("UTF-8");
	}

	// 目标类型对应的XML标签（与接收方SocketReceiveMsgAnalysis的判断相同）
	private static String tag(String targetType) {
		// Any other target type gives null, which send reports as an unknown message type.
		if (IMConstant.SEND_TYPE_QUN.equals(targetType) || "7".equals(targetType)) {
			return "Range";
		} else if (IMConstant.SEND_TYPE_QUAN.equals(targetType)) {
			return "SubRange";
		} else if (IMConstant.SEND_TYPE_WEI.equals(targetType)) {
			return "Root";
		} else if (IMConstant.SEND_TYPE_REN.equals(targetType)) {
			return "Receiver";
		}
		return null;
	}

	// 消息正文XML，标签之间不能有空白；MessageID在最前（CMD01不读位置0的标签）
	private String xml(String messageId, SendOption so, String targetType, IMConstant.TYPE type,
			String level, String title, String time) {
		// The Receiver fallback applies only to CMD01, because send builds MSG01 XML only when a
		// tag is mapped.
		String tag = tag(targetType);
		if (tag == null) {
			tag = "Receiver";
		}
		String content = nvl(so.msgContent);
		StringBuilder sb = new StringBuilder();
		sb.append("<MessageID>").append(messageId).append("</MessageID>");
		sb.append("<Sender>").append(escape(loginId)).append("</Sender>");
		sb.append("<").append(tag).append(">").append(escape(so.targetId)).append("</").append(tag).append(">");
		if (so.appId != null && !"".equals(so.appId)) {
			sb.append("<appid>").append(escape(so.appId)).append("</appid>");
		}
		if (so.appDetail != null && !"".equals(so.appDetail)) {
			sb.append("<appDetailid>").append(escape(so.appDetail)).append("</appDetailid>");
		}
		sb.append("<Type>").append(type.name()).append("</Type>");
		sb.append("<Level>").append(level).append("</Level>");
		sb.append("<Message>");
		// Length counts the UTF-16 chars of the raw content, not bytes and not the escaped form.
		sb.append("<Length>").append(content.length()).append("</Length>");
		sb.append("<Title>").append(escape(nvl(title))).append("</Title>");
		// A "]]>" inside the content would end the CDATA early, so it is split across two
		// sections: "a]]>b" becomes "a]]]]><![CDATA[>b".
		sb.append("<Body><![CDATA[").append(content.replace("]]>", "]]]]><![CDATA[>")).append("]]></Body>");
		sb.append("<Date>").append(time).append("</Date>");
		sb.append("</Message>");
		return sb.toString();
	}

	private static String escape(String s) {
		// & is replaced first; replacing it later would turn the &lt; made by the next step into
		// &amp;lt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	// MSG02正文按行分隔，单行字段不能带换行
	private static String line(String s) {
		return nvl(s).replace("\n", " ");
	}

	@Override
	public void onLogin(boolean flag, String userId, String msgId, int tacticId) {
		// MessageSrv传入：结果、通信凭证、注册信息、在线数
		if (flag) {
			credit = userId;
		} else {
			message = userId;
		}
		// Set after credit or message, so a thread that sees loginResult also finds the matching
		// value; receiveLoginAnswer stops on it.
		loginResult = flag;
		if (receiveHandler != null) {
			receiveHandler.onLogin(flag, userId, msgId, tacticId);
		}
	}

	@Override
	public void onCommand(String userId, String command, String msgId, String param) {
		if (receiveHandler != null) {
			receiveHandler.onCommand(userId, command, msgId, param);
		}
	}

	@Override
	public void onBroadCast(String msgId, String msgType, String msgTitle, IMConstant.TYPE msgLevel,
			String msgDetail, String sendTime) {
		if (receiveHandler != null) {
			receiveHandler.onBroadCast(msgId, msgType, msgTitle, msgLevel, msgDetail, sendTime);
		}
	}

	@Override
	public void onBroadAnswer(String userId, String taskType, String msgId) {
		// MessageSrv传入：应答类型、应答者、消息ID
		CountDownLatch latch = answers.get(msgId);
		// Releases the send waiting on this id; an answer for an id no longer awaited releases
		// nothing but is still forwarded.
		if (latch != null) {
			latch.countDown();
		}
		if (receiveHandler != null) {
			receiveHandler.onBroadAnswer(userId, taskType, msgId);
		}
	}

	@Override
	public void onP2P(String msgType, String msgTitle, String msgDetail, IMConstant.TYPE msgLevel,
			String sendTime, String gpsX, String gpsY) {
		if (receiveHandler != null) {
			receiveHandler.onP2P(msgType, msgTitle, msgDetail, msgLevel, sendTime, gpsX, gpsY);
		}
	}

	@Override
	public void onP2PAnswer(String msg) {
		// The single argument is used as the message id to release.
		CountDownLatch latch = answers.get(msg);
		if (latch != null) {
			latch.countDown();
		}
		if (receiveHandler != null) {
			receiveHandler.onP2PAnswer(msg);
		}
	}

	@Override
	public void onRequestLoc(String fromId) {
		if (receiveHandler != null) {
			receiveHandler.onRequestLoc(fromId);
		}
	}

	@Override
	public void onReportLoc(String fromId, String gpsX, String gpsY, String timeStr) {
		if (receiveHandler != null) {
			receiveHandler.onReportLoc(fromId, gpsX, gpsY, timeStr);
		}
	}

	@Override
	public void onSyscmd(String cmd, String[] args) {
		if (receiveHandler != null) {
			receiveHandler.onSyscmd(cmd, args);
		}
	}

	@Override
	public void onUserAddr(String userId, String address, int port) {
		if (receiveHandler != null) {
			receiveHandler.onUserAddr(userId, address, port);
		}
	}

	@Override
	public void onHoleResponse(String address, int port) {
		if (receiveHandler != null) {
			receiveHandler.onHoleResponse(address, port);
		}
	}

	@Override
	public void onError(String message) {
		// Kept as the last failure text for getMessage before forwarding.
		this.message = message;
		if (receiveHandler != null) {
			receiveHandler.onError(message);
		}
	}

	@Override
	public void onTestResponse(String msgType, String msgId, int tacticId) {
		if (receiveHandler != null) {
			receiveHandler.onTestResponse(msgType, msgId, tacticId);
		}
	}

	public boolean isOnLine() {
		return onLine;
	}

	public void setOnLine(boolean onLine) {
		this.onLine = onLine;
	}

	public UDPClient getUdpClient() {
		return udpClient;
	}

	public String getMessage() {
		return message;
	}

	public String getCredit() {
		return credit;
	}

	public String getOrgId() {
		return orgId;
	}

	public String getLoginId() {
		return loginId;
	}

	public String getUa() {
		return ua;
	}

	public String getRoot() {
		return root;
	}

	public String getRange() {
		return range;
	}

	public String getSubRange() {
		return subRange;
	}

	public String getIp() {
		DatagramSocket socket = udpClient.getSocket();
		// Gives null when UDPClient holds no socket; getPort gives 0 in the same case.
		return socket == null ? null : socket.getLocalAddress().getHostAddress();
	}

	public int getPort() {
		DatagramSocket socket = udpClient.getSocket();
		return socket == null ? 0 : socket.getLocalPort();
	}
}
