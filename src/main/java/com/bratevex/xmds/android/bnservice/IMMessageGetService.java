/*
 * On each start the service installs ReceiveHandler on the shared MessageOperator, schedules the
 * repeating heartbeat alarm and logs the current user in to the message server on a worker thread,
 * passing the ids of the user's groups and circles. Broadcast and person-to-person messages both
 * go through receive. receive parses the XML, drops the user's own and blocked messages and stores
 * new ones. It then updates the conversation, signals the main and chat screens through their
 * static handlers and, when the group's setting allows, alerts the user as configured. isLogin and
 * mWakeLock are static state shared with other screens and the heartbeat receiver.
 */
package com.bratevex.xmds.android.bnservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import com.bratevex.im.IMConstant;
import com.bratevex.im.MessageSrv;
import com.bratevex.im.message.MessageOperator;
import com.bratevex.im.message.MessageReceiveHandler;
import com.bratevex.im.thread.ThreadFactory;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.activity.PlatformMainActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.receiver.HeartBeatReceiver;
import com.bratevex.xmds.android.service.immessage.SocketReceiveMsgAnalysis;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupDAO;
import com.bratevex.xmds.android.vo.immessage.IMMessageVo;
import com.bratevex.xmds.android.vo.immessage.MessageBean;
import com.bratevex.xmds.android.vo.unread.UnReadDao;
import com.bratevex.xmds.android.vo.unread.UnReadMessageVO;
import com.bratevex.xmds.android.vo.user.UserConfig;
import com.bratevex.xmds.android.vo.user.UserConfigDAO;
import com.bratevex.xmds.android.vo.user.UserDAO;

/**
 * 消息监听服务：以登录用户及其群组、圈子登录消息服务器，定时发送心跳广播，
 * 收到的消息存入本地、更新会话列表、通知主界面与打开的聊天界面，并按消息提醒设置提醒。
 */
public class IMMessageGetService extends Service {

	/**
	 * 是否已登录消息服务器；注销时由设置界面置为false
	 */
	public static boolean isLogin = false;
	/**
	 * 心跳广播接收器创建并持有的唤醒锁
	 */
	public static PowerManager.WakeLock mWakeLock = null;

	/**
	 * A fixed id, so each new alert replaces the previous notification instead of adding one.
	 */
	private static final int NOTIFY_ID = 2016100;

	/**
	 * The application context, set in onStart and used by the worker tasks and the callbacks.
	 */
	private Context context;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Must be set before the handler and LoginTask use it.
		context = getApplicationContext();
		MessageOperator.getInstance().setReceiveHandler(new ReceiveHandler());
		startHeartBeat();
		ThreadFactory.getThreadDispatcher().process(new LoginTask());
	}

	/**
	 * 定时发送"repeating"广播给HeartBeatReceiver（注销时设置界面以同样的PendingIntent取消）
	 */
	private void startHeartBeat() {
		Intent intent = new Intent(this, HeartBeatReceiver.class);
		intent.setAction("repeating");
		// Anyone cancelling the alarm must build a PendingIntent with the same receiver, action,
		// request code 0 and flags; rescheduling with it replaces the earlier alarm.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP also fires while the device sleeps; the first beat comes one
		// HEARTBEAT_TIMEOUT after now.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + IMConstant.HEARTBEAT_TIMEOUT,
				IMConstant.HEARTBEAT_TIMEOUT, sender);
	}

	class LoginTask implements Runnable {
		public void run() {
			LoginUserInfo loginUserInfo = LoginUserInfo.getIntance();
			String userId = loginUserInfo.getUser_id();
			// With no login or no user id, the task ends without touching isLogin.
			if (!loginUserInfo.isLogin() || userId == null || "".equals(userId)) {
				return;
			}
			String orgId = loginUserInfo.getOrg_id();
			GroupDAO groupDAO = new GroupDAO(context);
			// Types "1,2,3,5,6" are gathered as groups and "4" as circles; both lists are stored
			// on LoginUserInfo before the login call.
			String allGroupIds = groupDAO.getAllIds(userId, orgId, "1,2,3,5,6");
			String allQuanziIds = groupDAO.getAllIds(userId, orgId, "4");
			loginUserInfo.setAllGroupIds(allGroupIds);
			loginUserInfo.setAllQuanziIds(allQuanziIds);
			MessageOperator mo = MessageOperator.getInstance();
			// The result goes into the static isLogin; the credit is copied only when login
			// succeeds.
			isLogin = mo.login(orgId, userId, IMConstant.AGENT, MessageSrv.ROOT_ID, allGroupIds, allQuanziIds);
			if (isLogin) {
				loginUserInfo.setCredit(mo.getCredit());
			}
			BNLog.e("消息服务登录", "登录结果=" + isLogin + "," + mo.getMessage());
		}
	}

	/**
	 * 收到的消息：存入wq_message与会话列表，通知界面并提醒
	 */
	private void receive(String targetType, String xml) {
		LoginUserInfo loginUserInfo = LoginUserInfo.getIntance();
		String userId = loginUserInfo.getUser_id();
		if (userId == null) {
			return;
		}
		IMMessageVo VO = new SocketReceiveMsgAnalysis(new UserDAO(context), context).getMsg(xml);
		// Messages without a receive code, and those sent by the user, are dropped.
		if (VO.getReceive_code() == null || "".equals(VO.getReceive_code()) || userId.equals(VO.getSend_user_id())) {
			return;
		}
		// A target type of "7" overrides the receive type parsed from the XML.
		if ("7".equals(targetType)) {
			VO.setReceive_type("7");
		}
		String code = VO.getReceive_code();
		String type = VO.getReceive_type();
		// Only types "1", "2" and "4" read the group's reminder setting; every other type counts
		// as "1".
		boolean isGroup = "1".equals(type) || "2".equals(type) || "4".equals(type);
		GroupDAO groupDAO = new GroupDAO(context);
		// 群的提醒设置：1 接收并提醒，2 接收不提醒，3 屏蔽
		String tx = isGroup ? groupDAO.getTx(code) : "1";
		if ("3".equals(tx)) {
			return;
		}
		// The org id is set only for group messages; message storage and the conversation lookup
		// both use this value.
		VO.setOrg_id(isGroup ? loginUserInfo.getOrg_id() : null);
		VO.setIsread("0");
		VO.setIsSend("1");
		VO.setBelong_user_id(userId);
		int id = new MessageBean(context).saveMsg(VO);
		if (id <= 0) {
			// 已保存过的消息
			return;
		}
		// The database id returned by saveMsg becomes the message's id before it is passed on.
		VO.setId(String.valueOf(id));
		// Only group messages pass their Group row, which names a new conversation.
		UnReadMessageVO unRead = saveUnRead(VO, isGroup ? groupDAO.getGroupById(code) : null);

		// Each screen is signalled only while its handler is set; the chat screen also receives
		// the message itself.
		if (WQMainActivity.RefrushHandler != null) {
			WQMainActivity.RefrushHandler.sendEmptyMessage(WQMainActivity.TAG_UNREAD_MSG);
		}
		if (PlatformMainActivity.RefrushHandler != null) {
			PlatformMainActivity.RefrushHandler.sendEmptyMessage(PlatformMainActivity.TAG_UNREAD_MSG);
		}
		if (GroupTalkActivity.RefrushHandler != null) {
			Message msg = new Message();
			msg.what = GroupTalkActivity.RECEIVE_MSG_FLAG;
			msg.obj = VO;
			GroupTalkActivity.RefrushHandler.sendMessage(msg);
		}
		// Setting "1" alerts; "2" stores and shows the message without an alert.
		if ("1".equals(tx)) {
			alert(VO, unRead);
		}
	}

	// 更新会话列表：已有会话只更新最后一条消息，否则新增（同时收到的消息不重复新增）
	private synchronized UnReadMessageVO saveUnRead(IMMessageVo VO, Group group) {
		String userId = VO.getBelong_user_id();
		UnReadDao dao = new UnReadDao(context);
		UnReadMessageVO unRead = null;
		// A linear scan over the user's conversations for this org, matching the receive code
		// against the conversation id.
		for (UnReadMessageVO v : dao.getList(userId, VO.getOrg_id())) {
			if (VO.getReceive_code().equals(v.getId())) {
				unRead = v;
				break;
			}
		}
		boolean exists = unRead != null;
		if (!exists) {
			// A new row takes its name and picture from the group, from the sender for type "3",
			// the fixed 系统消息 for type "0", and otherwise its name is the receive code.
			unRead = new UnReadMessageVO();
			unRead.setId(VO.getReceive_code());
			unRead.setUser_id(userId);
			unRead.setOrg_id(VO.getOrg_id());
			unRead.setGroup_type(VO.getReceive_type());
			if (group != null) {
				unRead.setName(group.getName());
				unRead.setPic(group.getPhoto());
			} else if ("3".equals(VO.getReceive_type())) {
				unRead.setName(VO.getRealname());
				unRead.setPic(VO.getPic());
			} else if ("0".equals(VO.getReceive_type())) {
				unRead.setName("系统消息");
			} else {
				unRead.setName(VO.getReceive_code());
			}
		}
		// New and existing rows alike get the latest content, time, sender and level, and are
		// marked unread and not uploaded.
		unRead.setLastmsg(VO.getContent());
		unRead.setAddtime(VO.getAdd_time());
		unRead.setSend_user_realname(VO.getRealname());
		unRead.setLevel(VO.getLevel());
		unRead.setIsread("0");
		unRead.setIsUploadServer("0");
		if (exists) {
			dao.upd(unRead);
		} else {
			dao.add(unRead);
		}
		return unRead;
	}

	/**
	 * 按wq_user_config提醒：xxtx 接收提醒，xxtx_tzl 通知栏，xxtx_sy 声音，xxtx_zd 震动
	 */
	@SuppressWarnings("deprecation")
	private void alert(IMMessageVo VO, UnReadMessageVO unRead) {
		UserConfig config = new UserConfigDAO(context).getConfigByUserId(VO.getBelong_user_id());
		// A missing config, or an is_xxtx other than "1", gives no alert at all.
		if (config == null || !"1".equals(config.getIs_xxtx())) {
			return;
		}
		try {
			if ("1".equals(config.getIs_xxtx_tzl())) {
				Intent intent = new Intent(context, GroupTalkActivity.class);
				intent.putExtra("GROUP_ID", unRead.getId());
				intent.putExtra("GROUP_NAME", unRead.getName());
				intent.putExtra("GROUP_TYPE", unRead.getGroup_type());
				// NEW_TASK lets a service context start the activity; CLEAR_TOP with SINGLE_TOP
				// reuses a chat screen already on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
				// replaced by the newest message.
				PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				// The sender prefix is "name：", or empty when realname is null.
				String sender = VO.getRealname() == null ? "" : VO.getRealname() + "：";
				Notification notification = new Notification.Builder(context)
						.setSmallIcon(R.drawable.ic_launcher)
						.setTicker("您有一条新消息")
						.setContentTitle(unRead.getName())
						.setContentText(sender + VO.getContent())
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setContentIntent(pi)
						.build();
				NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
				nm.notify(NOTIFY_ID, notification);
			}
			if ("1".equals(config.getIs_xxtx_sy())) {
				// A separate try, so a ringtone failure still lets the vibration run.
				try {
					Ringtone ringtone = RingtoneManager.getRingtone(context,
							RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					if (ringtone != null) {
						ringtone.play();
					}
				} catch (Exception e) {
					Log.e("消息提醒", "提示音播放失败", e);
				}
			}
			if ("1".equals(config.getIs_xxtx_zd())) {
				Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
				if (vibrator != null) {
					// Vibrates once for 300 ms.
					vibrator.vibrate(300);
				}
			}
		} catch (Exception e) {
			Log.e("消息提醒", "提醒失败", e);
		}
	}

	/**
	 * MessageOperator转来的内容（参数的实际含义见MessageSrv）
	 */
	class ReceiveHandler implements MessageReceiveHandler {

		// 广播消息：目标类型、接收者、发送者、消息类型、消息ID、消息XML
		public void onBroadCast(String targetType, String receivers, String senderId, IMConstant.TYPE type,
				String messageId, String xml) {
			// Exceptions are logged here so one bad message does not reach MessageOperator's
			// caller.
			try {
				receive(targetType, xml);
			} catch (Exception e) {
				Log.e("接收消息", "处理广播消息失败", e);
			}
		}

		// 个人消息：机构、发送者、接收者、消息类型、null、消息XML、原始数据
		public void onP2P(String orgId, String senderId, String receiverId, IMConstant.TYPE type,
				String unused, String xml, String data) {
			try {
				// The target type is always SEND_TYPE_REN; receive changes the parsed type only
				// when the target type is "7".
				receive(IMConstant.SEND_TYPE_REN, xml);
			} catch (Exception e) {
				Log.e("接收消息", "处理个人消息失败", e);
			}
		}

		/**
		 * Left empty; LoginTask takes the login result from the return value of login.
		 */
		public void onLogin(boolean flag, String credit, String reg, int online) {
		}

		/**
		 * Commands are only logged.
		 */
		public void onCommand(String type, String receiverId, String senderId, String body) {
			BNLog.e("收到指令", type + "," + receiverId + "," + senderId);
		}

		public void onBroadAnswer(String ansType, String ansId, String messageId) {
		}

		public void onP2PAnswer(String messageId) {
		}

		public void onRequestLoc(String fromId) {
		}

		public void onReportLoc(String fromId, String gpsX, String gpsY, String timeStr) {
		}

		public void onSyscmd(String cmd, String[] args) {
		}

		public void onUserAddr(String userId, String address, int port) {
		}

		public void onHoleResponse(String address, int port) {
		}

		public void onError(String message) {
			BNLog.e("消息服务错误", message);
		}

		public void onTestResponse(String id, String ip, int port) {
		}
	}
}
