/*
 * Runs one chat screen: it pages stored messages into a shared list, sends new text and file
 * messages, and takes in send results and incoming messages. Work that touches storage or the
 * network runs on ThreadFactory's dispatcher (LoadMessage, LoadGroupUser, StartLink, the send
 * threads), and every result comes back to the main thread through handler or mHandler before the
 * list or views change. The static RefrushHandler and the three member-id strings are shared with
 * other code, so only the screen on top owns them. initView must run before readIntent, which
 * writes into content_edit. readIntent must run before start, which resets all state for the
 * conversation named by the extras, both on creation and when onNewIntent reuses the activity.
 */
package com.bratevex.xmds.android.activity;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.im.IMConstant;
import com.bratevex.im.thread.ThreadFactory;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.GroupTalkAdapter;
import com.bratevex.xmds.android.command.AtCheckView;
import com.bratevex.xmds.android.command.BNListView;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.command.FileUploadCheckView;
import com.bratevex.xmds.android.command.PhizView;
import com.bratevex.xmds.android.command.PicUploadCheckView;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.service.immessage.IMMessageAnalysis;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.GroupDAO;
import com.bratevex.xmds.android.vo.group.GroupUser;
import com.bratevex.xmds.android.vo.immessage.IMMessageVo;
import com.bratevex.xmds.android.vo.immessage.MessageBean;
import com.bratevex.xmds.android.vo.immessage.SendFileMsgThread;
import com.bratevex.xmds.android.vo.immessage.SendMsgThread;
import com.bratevex.xmds.android.vo.unread.UnReadDao;
import com.bratevex.xmds.android.vo.unread.UnReadMessageVO;
import com.bratevex.xmds.android.vo.user.User;
import com.bratevex.xmds.android.vo.user.UserDAO;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 聊天界面。GROUP_TYPE：1 群，3 单聊，4 圈子，7 服务链接。
 * Messages are kept in wq_message (MessageBean) and sent through SendMsgThread/SendFileMsgThread;
 * their results come back to RefrushHandler. A message received while the screen is open is posted
 * to RefrushHandler with RECEIVE_MSG_FLAG and an IMMessageVo; only the open conversation's
 * messages are shown.
 */
public class GroupTalkActivity extends BratevexActivity {

	/**
	 * Set to this screen's handler in onCreate and onResume, and cleared in onDestroy only while
	 * it still points here, so the message codes below always reach the chat screen that is on
	 * top.
	 */
	public static Handler RefrushHandler;
	/** obj: IMMessageVo whose send state changed */
	public static int refreshVOFlag = 2016001;
	/** obj: String error text */
	public static int SEND_ERROR = 2016002;
	/** obj: IMMessageVo to send again */
	public static int sendMsgAgain = 2016003;
	/** obj: PopParam, shows the copy/forward popup */
	public static int COPY_FLAG = 2016004;
	/** obj: User to mention */
	public static int AT_FLAG = 2016005;
	/** obj: Boolean, the group members were reloaded */
	public static int GROUP_USER_FLAG = 2016006;
	/** obj: IMMessageVo received (already saved locally) */
	public static int RECEIVE_MSG_FLAG = 2016007;
	/**
	 * LOAD_FLAG and LINK_FLAG are sent only by this class's own workers (LoadMessage, StartLink)
	 * straight to handler, never through RefrushHandler.
	 */
	private static final int LOAD_FLAG = 2016008;
	private static final int LINK_FLAG = 2016009;

	/** 税务(内网)、纳税人(外网)、平台 member ids of the open group, comma-joined */
	public static String group_wn_user_ids = "";
	/**
	 * Each list ends with a comma, e.g. "12,34,". start() empties all three, and LoadGroupUser
	 * refills them on a worker thread and then redraws the list.
	 */
	public static String group_ww_user_ids = "";
	public static String group_pt_user_ids = "";

	/**
	 * onActivityResult tells the file result and the mention result apart by resultCode alone, so
	 * these request codes are only passed to startActivityForResult.
	 */
	private static final int REQUEST_FILE = 20147;
	private static final int REQUEST_AT = 20150;
	/** resultCode of FileUploadCheckView's "send" */
	private static final int FILE_RESULT = 20147;

	private TextView return_btn;
	private TextView name_text;
	private BNListView listView;
	private EditText content_edit;
	private LinearLayout other_func;
	private View root;

	private String group_id = "";
	private String group_name = "";
	/**
	 * start() branches on this: "3" hides the mention button, "1" loads the member kinds, "7"
	 * opens a link session; "3" and "7" also clear the entry's org id.
	 */
	private String group_type = "1";
	/**
	 * The automatic reply of a link session is shown only when this equals "true".
	 */
	private String start_link = "";
	/**
	 * Null until StartLink succeeds. It is the receiver list of a link chat, given to new
	 * messages, the adapter and AtCheckView.
	 */
	private String fw_user_ids;
	/**
	 * Last page asked for by pull-to-refresh. LoadMessage steps it back when an older page comes
	 * back empty, e.g. page 3 empty sets it to 2, so the next pull asks for 3 again.
	 */
	private int pageNo = 1;
	/**
	 * Chosen before the picture window opens and read back in onActivityResult, so it must outlive
	 * the trip to the other screen.
	 */
	private String photoPath;

	/**
	 * Oldest first, newest last; the same instance backs GroupTalkAdapter, and it is changed only
	 * on the main thread.
	 */
	private LinkedList<IMMessageVo> list = new LinkedList<IMMessageVo>();
	private MessageBean messageBean;
	private LoginUserInfo loginUserInfo;
	private UnReadMessageVO unReadMessageVO;
	/**
	 * Tells saveUnRead whether to update or add this chat's conversation entry; start()'s worker
	 * sets it when a stored entry is found.
	 */
	private boolean unReadSaved = false;
	private PhizView phizView;
	private PicUploadCheckView picUploadCheckView;
	private PopupWindow copyPopupWindow;
	/**
	 * Message of the last long press; the copy and forward buttons of the popup act on it.
	 */
	private IMMessageVo copyVO;
	/**
	 * Created on the main thread, so workers post redraws and toasts through it.
	 */
	private Handler mHandler = new Handler();
	private Handler handler;

	/**
	 * What GroupTalkAdapter hands over on a long press: the bubble to anchor the popup on and the
	 * message.
	 */
	public static class PopParam {
		/**
		 * Bubble of the pressed message; the popup is placed relative to it.
		 */
		private LinearLayout showTextView;
		private IMMessageVo VO;

		public LinearLayout getShowTextView() {
			return showTextView;
		}

		public void setShowTextView(LinearLayout showTextView) {
			this.showTextView = showTextView;
		}

		public IMMessageVo getVO() {
			return VO;
		}

		public void setVO(IMMessageVo VO) {
			this.VO = VO;
		}
	}

	/**
	 * Order matters: the handler is built before start(), so the first LoadMessage result has a
	 * receiver.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_talk);
		loginUserInfo = LoginUserInfo.getIntance();
		messageBean = new MessageBean(this);
		initView();
		handler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == LOAD_FLAG) {
					LinkedList<IMMessageVo> l = (LinkedList<IMMessageVo>) msg.obj;
					// arg1 of 1 marks page one, which replaces the whole list instead of extending
					// it.
					boolean first = msg.arg1 == 1;
					if (first) {
						list.clear();
					} else {
						// Messages sent or received since the last load shift the pages: skip those
						// already shown.
						Iterator<IMMessageVo> it = l.iterator();
						// Each id of the new page is checked against every shown row; rows without
						// an id are always kept.
						while (it.hasNext()) {
							String vid = it.next().getId();
							if (vid == null) continue;
							for (IMMessageVo v : list) {
								if (vid.equals(v.getId())) {
									it.remove();
									break;
								}
							}
						}
					}
					// A page runs oldest to newest and is older than what is shown.
					list.addAll(0, l);
					refreshList();
					listView.onRefreshComplete();
					// Page one jumps to the newest row. An older page keeps the former top row in
					// view, since it now sits after the l.size() inserted rows: e.g. 15 rows kept,
					// selection 15.
					listView.setSelection(first ? list.size() : l.size());
				} else if (msg.what == refreshVOFlag) {
					IMMessageVo VO = (IMMessageVo) msg.obj;
					for (IMMessageVo v : list) {
						// Matched by identity or by id, since a send thread may report a different
						// instance of the same stored message; only the send state is copied.
						if (v == VO || (v.getId() != null && v.getId().equals(VO.getId()))) {
							v.setIsSend(VO.getIsSend());
						}
					}
					refreshList();
				} else if (msg.what == SEND_ERROR) {
					String err = (String) msg.obj;
					// A null or empty error text falls back to a default failure text.
					Toast.makeText(GroupTalkActivity.this, err == null || "".equals(err) ? "消息发送失败" : err, Toast.LENGTH_SHORT).show();
				} else if (msg.what == sendMsgAgain) {
					IMMessageVo VO = (IMMessageVo) msg.obj;
					// The state goes back to "0" before resending, and isFirstSend false tells the
					// send thread this is a retry.
					VO.setIsSend("0");
					send(VO, false);
				} else if (msg.what == COPY_FLAG) {
					PopParam popParam = (PopParam) msg.obj;
					copyVO = popParam.getVO();
					// showAsDropDown places the popup below the anchor; a y offset of minus two
					// bubble heights lifts it over the bubble instead.
					copyPopupWindow.showAsDropDown(popParam.getShowTextView(), 0, -popParam.getShowTextView().getHeight() * 2);
				} else if (msg.what == AT_FLAG) {
					User user = (User) msg.obj;
					addAt(user.getRealname());
				} else if (msg.what == GROUP_USER_FLAG) {
					// obj is ignored; the member kinds are simply queried again on a worker.
					ThreadFactory.getThreadDispatcher().process(new LoadGroupUser());
				} else if (msg.what == RECEIVE_MSG_FLAG) {
					IMMessageVo VO = (IMMessageVo) msg.obj;
					// Compared against the receive code of the message. The row is appended at
					// once, then a worker updates the stored message and marks the conversation
					// entry read.
					if (VO != null && group_id.equals(VO.getReceive_code())) {
						list.add(VO);
						refreshList();
						listView.setSelection(list.size());
						final String id = VO.getId();
						ThreadFactory.getThreadDispatcher().process(new Runnable() {
							public void run() {
								messageBean.updMsg(id, null, "1", null);
								markRead();
							}
						});
					}
				} else if (msg.what == LINK_FLAG) {
					// The automatic reply of a link session is only shown, never stored.
					IMMessageVo VO = (IMMessageVo) msg.obj;
					list.add(VO);
					refreshList();
					listView.setSelection(list.size());
				}
			}
		};
		RefrushHandler = handler;
		readIntent(getIntent());
		start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen on top receives the sending results and new messages.
		RefrushHandler = handler;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the new conversation, and readIntent plus start
		// reopen the screen in place.
		setIntent(intent);
		readIntent(intent);
		start();
	}

	private void readIntent(Intent intent) {
		// Missing extras give an empty id and name, type "1" and no link start; the null checks
		// below also cover extras that are present but null.
		group_id = intent.hasExtra("GROUP_ID") ? intent.getStringExtra("GROUP_ID") : "";
		group_name = intent.hasExtra("GROUP_NAME") ? intent.getStringExtra("GROUP_NAME") : "";
		group_type = intent.hasExtra("GROUP_TYPE") ? intent.getStringExtra("GROUP_TYPE") : "1";
		start_link = intent.hasExtra("START_LINK_FLAG") ? intent.getStringExtra("START_LINK_FLAG") : "";
		if (group_id == null) group_id = "";
		if (group_type == null) group_type = "1";
		// A forwarded text waits in the input box for the user to send it.
		if (intent.hasExtra("CONTENT") && intent.getStringExtra("CONTENT") != null) {
			// The cursor is put at the end so typing continues after the forwarded text.
			content_edit.setText(intent.getStringExtra("CONTENT"));
			content_edit.setSelection(content_edit.getText().length());
		}
	}

	public void initView() {
		root = findViewById(R.id.group_talk_root);
		return_btn = (TextView) findViewById(R.id.group_talk_return);
		return_btn.setOnClickListener(this);
		name_text = (TextView) findViewById(R.id.group_name);
		listView = (BNListView) findViewById(R.id.send_message_list);
		listView.setonRefreshListener(new BNListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// pageNo goes up before the load; LoadMessage steps it back if the page is empty.
				pageNo++;
				ThreadFactory.getThreadDispatcher().process(new LoadMessage(pageNo));
			}
		});
		content_edit = (EditText) findViewById(R.id.group_talk_content);
		findViewById(R.id.group_talk_send_btn).setOnClickListener(this);
		findViewById(R.id.other_func_btn).setOnClickListener(this);
		other_func = (LinearLayout) findViewById(R.id.group_talk_other_func);
		findViewById(R.id.message_bq_btn).setOnClickListener(this);
		findViewById(R.id.message_pic_btn).setOnClickListener(this);
		findViewById(R.id.message_file_btn).setOnClickListener(this);
		findViewById(R.id.message_at_btn).setOnClickListener(this);

		// PhizView writes the chosen emoticons into content_edit.
		phizView = new PhizView(this, root, content_edit);
		picUploadCheckView = new PicUploadCheckView(this);

		View popView = LayoutInflater.from(this).inflate(R.layout.copy_pop, null);
		popView.findViewById(R.id.copy_text).setOnClickListener(this);
		popView.findViewById(R.id.zf_text).setOnClickListener(this);
		copyPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable lets touches outside the window dismiss it, together with
		// setOutsideTouchable and setFocusable.
		copyPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		copyPopupWindow.setOutsideTouchable(true);
		copyPopupWindow.setFocusable(true);
	}

	/** (Re)opens the conversation named by the current extras. */
	private void start() {
		// Everything from the previous conversation is reset first, because onNewIntent reuses
		// this activity and its workers.
		name_text.setText(group_name);
		group_wn_user_ids = "";
		group_ww_user_ids = "";
		group_pt_user_ids = "";
		fw_user_ids = null;
		pageNo = 1;
		list.clear();
		other_func.setVisibility(View.GONE);
		// A mention needs a member list: none in a one-to-one chat.
		findViewById(R.id.message_at_btn).setVisibility("3".equals(group_type) ? View.GONE : View.VISIBLE);

		unReadMessageVO = new UnReadMessageVO();
		unReadMessageVO.setId(group_id);
		unReadMessageVO.setName(group_name);
		unReadMessageVO.setGroup_type(group_type);
		unReadMessageVO.setUser_id(loginUserInfo.getUser_id());
		// One-to-one and link chats belong to no organisation.
		unReadMessageVO.setOrg_id("3".equals(group_type) || "7".equals(group_type) ? null : loginUserInfo.getOrg_id());
		unReadSaved = false;
		// The adapter is built with fw_user_ids still null; StartLink installs a new adapter once
		// the receivers are known.
		listView.setAdapter(new GroupTalkAdapter(list, this, copyPopupWindow, unReadMessageVO, fw_user_ids));

		// The stored entry's display values are copied into unReadMessageVO, so later saveUnRead
		// updates keep its picture, level and upload flag; an unread entry is marked read.
		ThreadFactory.getThreadDispatcher().process(new Runnable() {
			public void run() {
				UnReadDao dao = new UnReadDao(GroupTalkActivity.this);
				LinkedList<UnReadMessageVO> l = dao.getList(loginUserInfo.getUser_id(), loginUserInfo.getOrg_id());
				if (l != null) {
					for (UnReadMessageVO vo : l) {
						if (group_id.equals(vo.getId())) {
							unReadSaved = true;
							unReadMessageVO.setPic(vo.getPic());
							unReadMessageVO.setLastmsg(vo.getLastmsg());
							unReadMessageVO.setAddtime(vo.getAddtime());
							unReadMessageVO.setSend_user_realname(vo.getSend_user_realname());
							unReadMessageVO.setIsUploadServer(vo.getIsUploadServer());
							unReadMessageVO.setLevel(vo.getLevel());
							if (!"1".equals(vo.getIsread())) {
								markRead();
							}
							break;
						}
					}
				}
			}
		});
		// These workers are started independently and may finish in any order.
		if ("1".equals(group_type)) {
			ThreadFactory.getThreadDispatcher().process(new LoadGroupUser());
		}
		if ("7".equals(group_type)) {
			ThreadFactory.getThreadDispatcher().process(new StartLink());
		}
		ThreadFactory.getThreadDispatcher().process(new LoadMessage(1));
	}

	public void refreshList() {
		GroupTalkAdapter adapter;
		// BNListView may wrap the adapter in a HeaderViewListAdapter; unwrapping reaches the
		// GroupTalkAdapter that holds list.
		if (listView.getAdapter() instanceof HeaderViewListAdapter) {
			adapter = (GroupTalkAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		} else {
			adapter = (GroupTalkAdapter) listView.getAdapter();
		}
		adapter.notifyDataSetChanged();
	}

	/** IM target type for the conversation type: a link chat goes to its staff as persons. */
	private String getSendType() {
		// "4" maps to the circle type, "3" and "7" to persons, and every other value, including
		// "1", to the group type.
		if ("4".equals(group_type)) return IMConstant.SEND_TYPE_QUAN;
		if ("3".equals(group_type) || "7".equals(group_type)) return IMConstant.SEND_TYPE_REN;
		return IMConstant.SEND_TYPE_QUN;
	}

	private IMMessageVo newMessage(String content) {
		IMMessageVo VO = new IMMessageVo();
		VO.setContent(content);
		VO.setAdd_time(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
		VO.setSend_user_id(loginUserInfo.getUser_id());
		VO.setRealname(loginUserInfo.getRealname());
		VO.setPic(loginUserInfo.getPhoto());
		// A link chat stores receive type "7" on the message, while send() still gives the send
		// threads the persons type.
		VO.setReceive_type("7".equals(group_type) ? "7" : getSendType());
		VO.setReceive_code(group_id);
		VO.setOrg_id(loginUserInfo.getOrg_id());
		VO.setIsread("1");
		// Shown as sent; SendMsgThread reports a failure of a first send.
		VO.setIsSend("1");
		VO.setLevel("NORMAL");
		VO.setBelong_user_id(loginUserInfo.getUser_id());
		if ("7".equals(group_type)) {
			// Empty until StartLink has set fw_user_ids, so a message sent before then carries no
			// receivers.
			VO.setReceivers(fw_user_ids == null ? "" : fw_user_ids);
		}
		return VO;
	}

	/** Saves the new message, shows it and sends it on a worker thread. */
	private void sendNew(final IMMessageVo VO) {
		// The row appears before it has an id. The id from saveMsg is set before send, so a later
		// refreshVOFlag can match the stored copy by id.
		list.add(VO);
		refreshList();
		listView.setSelection(list.size());
		ThreadFactory.getThreadDispatcher().process(new Runnable() {
			public void run() {
				VO.setId(String.valueOf(messageBean.saveMsg(VO)));
				saveUnRead(VO);
				// Redrawn with its id, the row takes the upload progress (TextViewLoading is keyed by id).
				mHandler.post(new Runnable() {
					public void run() {
						refreshList();
					}
				});
				send(VO, true);
			}
		});
	}

	private void send(IMMessageVo VO, boolean isFirstSend) {
		// A non-empty file name marks a file message; everything else goes as text.
		if (VO.getFile_name() != null && !"".equals(VO.getFile_name())) {
			// The chat list turns the path of a sent file into a server address; resend the local
			// file it came from.
			String url = VO.getUrl();
			// e.g. a url made of the prefix plus "sdcard/a.jpg" becomes "/sdcard/a.jpg" again.
			if (url != null && url.startsWith(IMConstant.IM_FILE_HTTP_PATH_PREFIX)) {
				VO.setUrl("/" + url.substring(IMConstant.IM_FILE_HTTP_PATH_PREFIX.length()));
			}
			ThreadFactory.getThreadDispatcher().process(new SendFileMsgThread(VO, this, messageBean, getSendType(), isFirstSend));
		} else {
			ThreadFactory.getThreadDispatcher().process(new SendMsgThread(VO, this, messageBean, getSendType(), isFirstSend, ""));
		}
	}

	/** Keeps the conversation list entry of this chat up to date with the last message. */
	private void saveUnRead(IMMessageVo VO) {
		// Runs on sendNew's worker thread; the entry is always left marked read, since the user
		// sent the last message.
		UnReadDao dao = new UnReadDao(this);
		unReadMessageVO.setLastmsg(VO.getContent());
		unReadMessageVO.setAddtime(VO.getAdd_time());
		unReadMessageVO.setSend_user_realname(VO.getRealname());
		unReadMessageVO.setIsread("1");
		unReadMessageVO.setIsUploadServer("0");
		if (unReadSaved) {
			dao.upd(unReadMessageVO);
		} else {
			dao.add(unReadMessageVO);
			unReadSaved = true;
		}
	}

	/** Marks this chat's conversation entry read, leaving its other values as stored. */
	private void markRead() {
		UnReadMessageVO vo = new UnReadMessageVO();
		vo.setId(unReadMessageVO.getId());
		vo.setUser_id(unReadMessageVO.getUser_id());
		vo.setIsread("1");
		new UnReadDao(this).upd(vo);
	}

	private void addAt(String realname) {
		if (realname == null) return;
		// The trailing space keeps the next word apart from the name; null names are ignored
		// above.
		content_edit.append("@" + realname + " ");
		content_edit.requestFocus();
		content_edit.setSelection(content_edit.getText().length());
	}

	private void sendFile(String path, String fileSize, String fileType) {
		File file = path == null ? null : new File(path);
		if (file == null || !file.exists() || file.isDirectory()) {
			Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		String name = file.getName();
		if (fileType == null || "".equals(fileType)) {
			// The type comes from the extension, e.g. "report.PDF" gives "PDF"; a name without a
			// dot gives "unknow".
			fileType = name.lastIndexOf(".") > -1 ? name.substring(name.lastIndexOf(".") + 1) : "unknow";
		}
		if (fileSize == null || "".equals(fileSize)) {
			// Kilobytes with two decimals, e.g. 1536 bytes gives "1.50".
			fileSize = new DecimalFormat("#.00").format(file.length() / 1024.0);
		}
		// Case-insensitive; only the placeholder text differs, since both kinds are sent as
		// MULTIPART.
		boolean isPic = "jpg".equalsIgnoreCase(fileType) || "jpeg".equalsIgnoreCase(fileType)
				|| "png".equalsIgnoreCase(fileType) || "bmp".equalsIgnoreCase(fileType);
		IMMessageVo VO = newMessage(isPic ? "[图片]" : "[文件]");
		VO.setType("MULTIPART");
		VO.setTitle(name);
		VO.setUrl(path);
		VO.setFile_name(name);
		VO.setFile_type(fileType);
		VO.setFile_size(fileSize);
		VO.setIsUpload("1");
		sendNew(VO);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.group_talk_return) {
			finish();
		} else if (id == R.id.group_talk_send_btn) {
			String content = content_edit.getText().toString();
			// Whitespace-only input is rejected, but accepted content is sent untrimmed.
			if ("".equals(content.trim())) {
				Toast.makeText(this, "请输入消息内容", Toast.LENGTH_SHORT).show();
				return;
			}
			content_edit.setText("");
			sendNew(newMessage(content));
		} else if (id == R.id.other_func_btn) {
			other_func.setVisibility(other_func.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (id == R.id.message_bq_btn) {
			phizView.show();
		} else if (id == R.id.message_pic_btn) {
			File dir = new File(Environment.getExternalStorageDirectory(), "weiqun");
			dir.mkdirs();
			// A fresh name from the current time for each tap; the directory is created first, so
			// the picture window has a place to write to.
			photoPath = new File(dir, System.currentTimeMillis() + ".jpg").getPath();
			picUploadCheckView.showWindow(root, photoPath);
		} else if (id == R.id.message_file_btn) {
			startActivityForResult(new Intent(this, FileUploadCheckView.class), REQUEST_FILE);
		} else if (id == R.id.message_at_btn) {
			Intent intent = new Intent(this, AtCheckView.class);
			intent.putExtra("id", group_id);
			intent.putExtra("type", group_type);
			intent.putExtra("fw_user_ids", fw_user_ids);
			startActivityForResult(intent, REQUEST_AT);
		} else if (id == R.id.copy_text) {
			copyPopupWindow.dismiss();
			if (copyVO != null) {
				ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				cm.setText(copyVO.getContent());
				Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.zf_text) {
			copyPopupWindow.dismiss();
			if (copyVO != null) {
				// The chosen chat's readIntent puts CONTENT into its input box, so a forwarded
				// text is sent only when the user sends it there.
				Intent intent = new Intent(this, ZfSelectActivity.class);
				intent.putExtra("CONTENT", copyVO.getContent());
				intent.putExtra("GROUP_TYPE", group_type);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The first branch sends the file already written to photoPath; the second resolves the
		// returned Uri through getPath.
		if (requestCode == 20146 && resultCode == RESULT_OK) {
			sendFile(photoPath, null, null);
		} else if (requestCode == 20145 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			sendFile(getPath(data.getData()), null, null);
		} else if (resultCode == FILE_RESULT && data != null) {
			sendFile(data.getStringExtra("filePath"), data.getStringExtra("file_size"), data.getStringExtra("file_type"));
		} else if (resultCode == AtCheckView.SEND_FLAG && data != null) {
			addAt(data.getStringExtra("user_name"));
		}
	}

	/**
	 * A file Uri gives its path directly; any other Uri is queried for the MediaStore DATA column.
	 * Null comes back when there is no cursor or row, and sendFile then shows the not-found toast.
	 */
	private String getPath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	@Override
	protected void onDestroy() {
		// A popup still showing when the activity is destroyed would leak its window.
		if (copyPopupWindow.isShowing()) {
			copyPopupWindow.dismiss();
		}
		// Another chat screen may have taken the handler over already.
		if (RefrushHandler == handler) {
			RefrushHandler = null;
		}
		super.onDestroy();
	}

	/** Loads one page of local messages (page 1 = newest) and marks them read. */
	class LoadMessage implements Runnable {
		private int page;

		public LoadMessage(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			// group_id is captured before the query; if onNewIntent switched the conversation
			// meanwhile, the page is dropped so it never lands in the new chat's list.
			final String id = group_id;
			LinkedList<IMMessageVo> l = messageBean.getLocalMsg(id, page, null, null, null);
			if (!id.equals(group_id)) return;
			if (l == null) l = new LinkedList<IMMessageVo>();
			// Only an older page steps pageNo back; an empty first page just clears the list.
			if (l.size() == 0 && page > 1) {
				pageNo = page - 1;
			}
			Message msg = new Message();
			msg.what = LOAD_FLAG;
			msg.arg1 = page == 1 ? 1 : 0;
			msg.obj = l;
			handler.sendMessage(msg);
		}
	}

	/** Sorts the group's members by kind for the name suffixes: platform, tax office, taxpayer. */
	class LoadGroupUser implements Runnable {
		@Override
		public void run() {
			// A null result leaves the three lists as start() emptied them.
			LinkedList<GroupUser> l = new GroupDAO(GroupTalkActivity.this).qryGroupUser(group_id, null);
			if (l == null) return;
			StringBuilder wn = new StringBuilder(), ww = new StringBuilder(), pt = new StringBuilder();
			for (GroupUser u : l) {
				// The u_mrorg flag takes priority over u_type; members matching none of the three
				// kinds are left out.
				if ("1".equals(u.getU_mrorg())) {
					pt.append(u.getUser_id()).append(",");
				} else if ("1".equals(u.getU_type())) {
					wn.append(u.getUser_id()).append(",");
				} else if ("2".equals(u.getU_type())) {
					ww.append(u.getUser_id()).append(",");
				}
			}
			group_wn_user_ids = wn.toString();
			group_ww_user_ids = ww.toString();
			group_pt_user_ids = pt.toString();
			mHandler.post(new Runnable() {
				public void run() {
					refreshList();
				}
			});
		}
	}

	/**
	 * Opens a session on a service link: the reply names the staff who answer it (USER_IDS, the
	 * receivers of this chat) and, when the user starts the session, an automatic reply.
	 */
	class StartLink implements Runnable {
		@Override
		public void run() {
			// Stays empty on success; any text set below is shown as a toast on the main thread at
			// the end.
			String msg = "";
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(GroupTalkActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT
						+ APPConstants.SERVER_NAME + APPUrl.startLink;
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));
				nvps.add(new BasicNameValuePair("id", group_id));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				// The body may come back compressed; UnGzip reads it into a string.
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					Map<String, String> map = new IMMessageAnalysis(new UserDAO(GroupTalkActivity.this), group_id, GroupTalkActivity.this)
							.parseStartSession(rpstr);
					// Code "0" means the session was opened; any other code shows the server's
					// message or a default failure text.
					if ("0".equals(map.get("code"))) {
						// Set on this worker thread. The adapter took its value at construction,
						// so a new adapter is installed on the main thread.
						fw_user_ids = map.get("user_ids") == null ? "" : map.get("user_ids");
						mHandler.post(new Runnable() {
							public void run() {
								listView.setAdapter(new GroupTalkAdapter(list, GroupTalkActivity.this, copyPopupWindow, unReadMessageVO, fw_user_ids));
								listView.setSelection(list.size());
							}
						});
						String reply = map.get("auto_reply");
						// The reply is given the link's own id and name as sender, not the user's.
						if ("true".equals(start_link) && reply != null && !"".equals(reply.trim())) {
							IMMessageVo VO = new IMMessageVo();
							VO.setContent(reply);
							VO.setRealname(group_name);
							VO.setSend_user_id(group_id);
							VO.setReceive_code(group_id);
							VO.setAdd_time(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
							VO.setIsSend("1");
							Message m = new Message();
							m.what = LINK_FLAG;
							m.obj = VO;
							handler.sendMessage(m);
						}
					} else {
						msg = map.get("message") == null || "".equals(map.get("message")) ? "连接服务失败" : map.get("message");
					}
				} else {
					msg = "连接服务失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a parse error, ends in the busy text.
				msg = "服务器繁忙，请稍后重试";
			}
			if (!"".equals(msg)) {
				final String text = msg;
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(GroupTalkActivity.this, text, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
}
