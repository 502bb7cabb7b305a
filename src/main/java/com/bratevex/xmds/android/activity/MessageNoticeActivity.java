/*
 * Shows the logged-in user's system notices. On each resume it either fetches unread system
 * messages from the server or goes straight to reading local messages, depending on IS_LOAD. A
 * fetch stores the results locally, marked "1", and then always starts a local load of page 1.
 * Background threads change views only through mHandler. They hand loaded pages to mRefrshHandler,
 * which refills the shared list and refreshes the adapter. The clear button deletes the local
 * system messages after a confirm dialog. The return button and back key reopen a main activity
 * chosen by organization id.
 */
package com.bratevex.xmds.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.MessageNoticeAdapter;
import com.bratevex.xmds.android.command.BNListView;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.immessage.IMMessageAnalysis;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.immessage.IMMessageVo;
import com.bratevex.xmds.android.vo.immessage.MessageBean;
import com.bratevex.xmds.android.vo.unread.UnReadDao;
import com.bratevex.xmds.android.vo.user.UserDAO;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * ClassName MessageNoticeActivity
 * 
 * @Description(描述) 系统消息界面
 *
 */
public class MessageNoticeActivity extends BratevexActivity {

	private TextView return_btn;
	private TextView clear_btn;
	private TextView title;

	/**
	 * Filled in init from the LoginUserInfo singleton and used for the user and org ids in
	 * requests, deletes and navigation.
	 */
	private LoginUserInfo loginUserInfo;

	/**
	 * The one list the adapter is built over. It is only changed on the UI thread, by
	 * mRefrshHandler and the clear dialog, so notifyDataSetChanged is enough to show changes.
	 */
	private LinkedList<IMMessageVo> list;
	private MessageBean messageBean;

	/**
	 * Created with the activity on the main thread, so Runnables posted here from worker threads
	 * run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Built in onCreate, which runs before onResume starts any loadIMMessage thread that sends to
	 * it.
	 */
	private Handler mRefrshHandler;
	/** 刷新消息列表使用的标识 **/
	private int refrshFlag = 2014;
	/** 设置显示文字 **/
	private String REFRUSH_TITLE = "正在获取系统消息...";

	/**
	 * Title restored once the unread fetch finishes, replacing REFRUSH_TITLE.
	 */
	private String show_title = "系统消息";
	/** 设置页码 **/
	private int PAGE_NO = 1;
	/** 设置是否需要加载服务器上的未读消息 **/
	private String IS_LOAD = "1";

	private BNListView listView;

	String msg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_notice);

		// A caller can pass IS_LOAD in the intent. Without it the default "1" makes the first
		// resume fetch from the server.
		Intent intent = getIntent();
		if (intent.hasExtra("IS_LOAD")) {
			IS_LOAD = intent.getStringExtra("IS_LOAD");
		}

		init();

		mRefrshHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// Only messages tagged with refrshFlag are handled. A non-empty page replaces the
				// shown list, also when it holds as many items as before.
				if (msg.what == refrshFlag) {
					// Only loadIMMessage sends this what-code, so obj is always the non-empty
					// LinkedList it loaded.
					LinkedList<IMMessageVo> l = (LinkedList<IMMessageVo>) msg.obj;
					if (l != null && l.size() > 0) {
						list.clear();
						// The page is copied in reverse order. For example, a loaded [a, b, c] is
						// shown as [c, b, a].
						for (int i = (l.size() - 1); i >= 0; i--) {
							list.add(l.get(i));
						}
						refrshMsgListView();
						// arg1 is 0 for an initial load and 1 for a pull refresh, as set by
						// loadIMMessage.
						int refrshFlg = msg.arg1;
						if (refrshFlg == 0) {
							listView.onRefreshComplete();
							// 滑动到第一个可点击项目
							listView.setSelection(1);
						} else {
							listView.onRefreshComplete();
						}
					}
				}
			}
		};
	}

	public void init() {
		loginUserInfo = LoginUserInfo.getIntance();
		list = new LinkedList<IMMessageVo>();
		messageBean = new MessageBean(this);
		return_btn = (TextView) findViewById(R.id.message_notice_return);
		return_btn.setOnClickListener(this);
		title = (TextView) findViewById(R.id.message_notice_title);
		clear_btn = (TextView) findViewById(R.id.message_notice_clear);
		clear_btn.setOnClickListener(this);
		listView = (BNListView) findViewById(R.id.message_notice_list);
	}

	/** 更新消息列表 **/
	public void refrshMsgListView() {
		// BNListView can wrap the adapter in a HeaderViewListAdapter, so it is unwrapped first. On
		// the first call there is no adapter, and one is created over list. Later calls only
		// notify it.
		MessageNoticeAdapter adapter = null;
		if (listView.getAdapter() instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) listView.getAdapter();
			adapter = (MessageNoticeAdapter) listAdapter.getWrappedAdapter();
		} else {
			adapter = (MessageNoticeAdapter) listView.getAdapter();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			listView.setAdapter(new MessageNoticeAdapter(list, this));
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// Both exits add IS_LOGIN and target "MESSAGE". Org id "1" goes to PlatformMainActivity
		// and any other org id goes to WQMainActivity, matching onBackPressed.
		if (v.getId() == R.id.message_notice_return) {
			Intent intent = new Intent();
			intent.putExtra("IS_LOGIN", true);
			intent.putExtra("target", "MESSAGE");
			if ("1".equals(loginUserInfo.getOrg_id())) {
				intent.setClass(this, PlatformMainActivity.class);
			} else {
				intent.setClass(this, WQMainActivity.class);
			}
			this.startActivity(intent);
			finish();
		} else if (v.getId() == R.id.message_notice_clear) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("确认删除全部系统通知？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Removes the SYSTEM group from local messages and the matching unread record
					// for this user and org. Then it empties the in-memory list so the adapter
					// shows nothing.
					messageBean.clearByGroup("SYSTEM", loginUserInfo.getOrg_id());
					UnReadDao ee = new UnReadDao(MessageNoticeActivity.this);
					ee.del("SYSTEM", loginUserInfo.getUser_id(), loginUserInfo.getOrg_id());
					list.clear();
					mHandler.post(new Runnable() {
						public void run() {
							refrshMsgListView();
						}
					});
					dialog.dismiss();
				}
			}).create().show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		BNLog.e("重新初始化界面", "重新初始化界面");

		// Runs on every resume. The fetch thread's finally sets IS_LOAD to "0", so later resumes
		// only read local messages.
		if ("1".equals(IS_LOAD)) {
			// 获取未读的消息提示
			new Thread(new GetUnReadMsgAction()).start();
		} else {
			new Thread(new loadIMMessage(1, false)).start();
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("IS_LOGIN", true);
		intent.putExtra("target", "MESSAGE");
		// Guards against a back press before init has set the field.
		if (loginUserInfo == null) {
			loginUserInfo = LoginUserInfo.getIntance();
		}
		if ("1".equals(loginUserInfo.getOrg_id())) {
			intent.setClass(this, PlatformMainActivity.class);
		} else {
			intent.setClass(this, WQMainActivity.class);
		}
		this.startActivity(intent);
		finish();
	}

	/**
	 * 
	 * ClassName GetUnReadMsgAction.java
	 * 
	 * @Description(描述) 获取未读消息
	 * 
	 */
	class GetUnReadMsgAction implements Runnable {

		@Override
		public void run() {

			mHandler.post(new Runnable() {
				public void run() {
					title.setText(REFRUSH_TITLE);
				}
			});

			try {
				// 拼接url
				String url = new StringBuilder(String.valueOf(APPConstants.SERVER_PROTOCOL)).append(APPConstants.SERVER_IP).append(":").append(APPConstants.SERVER_PORT).append(APPConstants.SERVER_NAME).append(APPUrl.getUnReadMsgUrlByGroup).toString();
				// 得到相关的链接
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(MessageNoticeActivity.this);
				// 获取post方法
				HttpPost request = new HttpPost(url);
				// 添加参数
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));
				nvps.add(new BasicNameValuePair("group_id", loginUserInfo.getUser_id()));
				nvps.add(new BasicNameValuePair("sender_id", "SYSTEM"));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

				// Asks for a compressed reply. UnGzip reads the entity stream into a string.
				request.addHeader("Accept-Encoding", "gzip, deflate");

				// 发送http
				HttpResponse response = httpClient.execute(request);

				if (response.getStatusLine().getStatusCode() == 200) {
					String rpStr = UnGzip.getInpustreamAsString(response.getEntity().getContent());

					BNLog.e("获取未读消息的返回结果", rpStr);

					if (rpStr != null && !"".equals(rpStr)) {
						IMMessageAnalysis imMsgAna = new IMMessageAnalysis(new UserDAO(MessageNoticeActivity.this), "SYSTEM", MessageNoticeActivity.this);
						// getMsg parses the reply into a map. Code "0000" means success and
						// "allIMMsg" holds the messages.
						HashMap<String, Object> resMap = imMsgAna.getMsg(rpStr);

						// json解析, 根据返回值code进行相关处理
						String resCode = ""; // 返回码

						if (resMap.containsKey("code")) {
							resCode = (String) resMap.get("code");
						}

						if ("0000".equals(resCode)) { // 返回正常
							if (resMap.containsKey("allIMMsg")) {
								LinkedList<IMMessageVo> l = (LinkedList<IMMessageVo>) resMap.get("allIMMsg");
								if (l != null && l.size() > 0) {
									// A batch of 99 or more first wipes the local SYSTEM messages.
									// For example, 120 received replace the old set, while 98 are
									// added to it.
									if (l.size() >= 99) { // 获取到的数量大于等于99时先清空本地系统消息
										messageBean.clearByGroup("SYSTEM", loginUserInfo.getOrg_id());
									}
									for (int i = 0; i < l.size(); i++) {
										BNLog.e("收取到的服务器上的未读消息", l.get(i).getContent());
										// Each message is marked "1" before being saved, so it is
										// stored as read.
										l.get(i).setIsread("1");
										/** 将未读消息放入本地数据库 **/
										messageBean.saveMsg(l.get(i));
									}
								}
							}
						} else {
							// 错误信息内容
							if (resMap.get("message") != null && !"".equals(resMap.get("message"))) {
								msg = (String) resMap.get("message");
							} else {
								msg = "获取未读消息失败";
							}
							// This return still runs the finally block, so the local list is
							// loaded even after a server error code.
							return;
						}
					}
				} else {
					msg = "获取未读消息失败";
				}
			} catch (SocketException e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				// Runs after success, error codes and every caught exception. It restores the
				// title, turns off further server fetches and starts the local load of page 1.
				mHandler.post(new Runnable() {
					public void run() {
						title.setText(show_title);
					}
				});
				IS_LOAD = "0";
				new Thread(new loadIMMessage(1, false)).start();
			}
		}
	}

	/**
	 * 
	 * ClassName loadIMMessage
	 * 
	 * @Description(描述) 加载本地的消息
	 *
	 */
	class loadIMMessage implements Runnable {

		/**
		 * Page number handed to getLocalMsg for the SYSTEM group.
		 */
		private int pageNo;

		/**
		 * True for a pull refresh. It selects arg1 and whether an empty result still ends the
		 * refresh spinner.
		 */
		private boolean isRefrsh = false;

		public loadIMMessage(int pageNo, boolean isRefrsh) {
			this.pageNo = pageNo;
			this.isRefrsh = isRefrsh;
		}

		@Override
		public void run() {

			LinkedList<IMMessageVo> l = messageBean.getLocalMsg("SYSTEM", pageNo, null, null, null);

			// A non-empty page goes to mRefrshHandler. An empty initial load leaves the shown list
			// unchanged, while an empty refresh only stops the spinner.
			if (l != null && l.size() > 0) {
				Message msg = new Message();
				msg.what = refrshFlag;
				msg.obj = l;

				if (isRefrsh) {
					msg.arg1 = 1;
				} else {
					msg.arg1 = 0;
				}

				mRefrshHandler.sendMessage(msg);
			} else {
				if (isRefrsh) {
					mHandler.post(new Runnable() {
						public void run() {
							listView.onRefreshComplete();
						}
					});
				}
			}

		}

	}

}
