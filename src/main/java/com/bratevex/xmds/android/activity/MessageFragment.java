/*
 * Shows the signed-in user's conversation list, read from the local unread store. Every resume
 * runs LoadList on the shared thread dispatcher. LoadList first pulls unread letters from the
 * server into the letter store and adds or updates one group-type "9" conversation per letter
 * session. It then reads the conversation list and posts it through mHandler, which replaces the
 * contents of list and refreshes UnReadAdapter on the main thread. A row tap opens a screen chosen
 * by the row's id and group type and marks the row read; the row's delete button removes the row
 * after the user confirms.
 */
package com.bratevex.xmds.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevex.im.IMConstant;
import com.bratevex.im.thread.ThreadFactory;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BackHandledFragment;
import com.bratevex.xmds.android.command.BratevexUtils;
import com.bratevex.xmds.android.command.PhizAnalysisUtil;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.service.latter.LatterService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.immessage.MessageBean;
import com.bratevex.xmds.android.vo.latter.Latter;
import com.bratevex.xmds.android.vo.latter.LatterDAO;
import com.bratevex.xmds.android.vo.unread.UnReadDao;
import com.bratevex.xmds.android.vo.unread.UnReadMessageVO;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 消息页：会话列表（wq_unreadmessage）。A row opens its chat, a letter conversation (group_type
 * "9") or the system messages ("SYSTEM"); the list is re-read on every resume.
 */
@SuppressLint("ValidFragment")
public class MessageFragment extends BackHandledFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Set by the three-argument constructor, then overwritten with the host activity in
	 * onCreateView, so the loaders and the adapter use the attached activity.
	 */
	private Context cxt;
	private Activity activity;
	/** true on the first message tab shown after a login */
	private boolean isLogin = false;
	private View v;
	private ListView listView;
	private TextView nullInfo;
	/**
	 * The one backing list of UnReadAdapter; LoadList's posted runnable, onItemClick and delete
	 * change it only on the main thread.
	 */
	private LinkedList<UnReadMessageVO> list = new LinkedList<UnReadMessageVO>();
	private LoginUserInfo loginUserInfo;
	/**
	 * Bound to the looper of the thread that constructs the fragment; LoadList posts its view
	 * updates through it.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Used when the system re-creates the fragment; cxt is then set in onCreateView, isLogin stays
	 * false and activity stays null.
	 */
	public MessageFragment() {
	}

	public MessageFragment(Context cxt, boolean isLogin, Activity activity) {
		this.cxt = cxt;
		this.isLogin = isLogin;
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.message, container, false);
		// Replaces the constructor's context, so a re-created fragment still has one for its DAOs
		// and intents.
		cxt = getActivity();
		loginUserInfo = LoginUserInfo.getIntance();
		v.findViewById(R.id.message_check_btn).setOnClickListener(this);
		nullInfo = (TextView) v.findViewById(R.id.message_null_info);
		listView = (ListView) v.findViewById(R.id.all_unread_message);
		// The adapter reads list directly, so it shows changes to list after notifyDataSetChanged.
		listView.setAdapter(new UnReadAdapter());
		listView.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume so the list shows read states and last messages changed by a
		// chat or notice screen; the network and database work runs off the main thread.
		ThreadFactory.getThreadDispatcher().process(new LoadList());
	}

	class LoadList implements Runnable {
		@Override
		public void run() {
			// Runs first so that letters fetched from the server are already stored as
			// conversations when the list is read on the next line.
			loadUnReadLatter();
			// Read on the worker thread into a final local, so the main-thread runnable only
			// copies it.
			final LinkedList<UnReadMessageVO> l = new UnReadDao(cxt).getList(loginUserInfo.getUser_id(), loginUserInfo.getOrg_id());
			mHandler.post(new Runnable() {
				public void run() {
					// Clears, then refills; a null result leaves the list empty, and the line
					// below then shows nullInfo.
					list.clear();
					if (l != null) {
						list.addAll(l);
					}
					((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
					nullInfo.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
				}
			});
		}
	}

	/** 取服务器上的未读私信：存入 wq_latter，其私信对话标为未读 */
	private void loadUnReadLatter() {
		try {
			HttpClient httpClient = HttpClientUtil.getSafeHttpClient(cxt);
			String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.getUnReadLatter;
			HttpPost request = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));
			// The form carries only user_id, encoded as UTF-8.
			request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			// The response is asked for compressed and is read back through UnGzip.
			request.addHeader("Accept-Encoding", "gzip, deflate");
			HttpResponse response = httpClient.execute(request);
			// Any status other than 200 ends the fetch silently and leaves the stored
			// conversations as they were.
			if (response.getStatusLine().getStatusCode() != 200) {
				return;
			}
			String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
			LatterDAO latterDAO = new LatterDAO(cxt);
			UnReadDao unReadDao = new UnReadDao(cxt);
			for (Latter latter : new LatterService(cxt).parseUnReadXml(rpstr)) {
				// A letter already stored under its id is skipped, so a repeated fetch adds no
				// duplicate and does not mark its conversation unread again.
				if (latterDAO.find(latter.getId())) {
					continue;
				}
				latter.setIsRead("0");
				latter.setUser_id(loginUserInfo.getUser_id());
				latterDAO.add(latter);
				// Queried after the insert, so lastmsg and addtime come from the session's last
				// stored letter rather than from the fetched one.
				Latter last = latterDAO.qrySessionLast(latter.getSession_id());
				// 与 LatterActivity 为发信人建的对话同名、同 id
				UnReadMessageVO talk = new UnReadMessageVO();
				talk.setId(latter.getSession_id());
				talk.setUser_id(loginUserInfo.getUser_id());
				talk.setGroup_type("9");
				talk.setName("与 " + latter.getSned_realname() + " 的私信对话");
				talk.setSend_user_realname(latter.getSned_realname());
				talk.setLastmsg(last.getContent());
				talk.setAddtime(last.getSend_time());
				talk.setIsread("0");
				talk.setIsUploadServer("0");
				boolean stored = false;
				// Scans this user's type-"9" conversations for the session id; stored becomes true
				// on any match. For example, a session present among three rows leads to upd,
				// otherwise to add.
				for (UnReadMessageVO vo : unReadDao.getListByGroupType(loginUserInfo.getUser_id(), "9")) {
					stored |= talk.getId().equals(vo.getId());
				}
				if (stored) {
					unReadDao.upd(talk);
				} else {
					unReadDao.add(talk);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.message_check_btn) {
			Intent intent = new Intent(cxt, MessageNoticeActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes list directly, just as getItemId returns the position.
		final UnReadMessageVO vo = list.get(position);
		Intent intent = new Intent();
		// The row with id "SYSTEM" and rows of group type "0" open the notice screen.
		if ("SYSTEM".equals(vo.getId()) || "0".equals(vo.getGroup_type())) {
			intent.setClass(cxt, MessageNoticeActivity.class);
		} else if ("9".equals(vo.getGroup_type())) {
			// A letter conversation is keyed by its session id.
			intent.setClass(cxt, LatterMainActivity.class);
			intent.putExtra("session_id", vo.getId());
		} else {
			// All other types open the chat with the conversation's id, name and type.
			intent.setClass(cxt, GroupTalkActivity.class);
			intent.putExtra("GROUP_ID", vo.getId());
			intent.putExtra("GROUP_NAME", vo.getName());
			intent.putExtra("GROUP_TYPE", vo.getGroup_type());
		}
		// Marks the row read in memory at once. The store gets a VO carrying only id, user_id and
		// isread on a worker thread. Rows already at "1" skip the write.
		if (!"1".equals(vo.getIsread())) {
			vo.setIsread("1");
			final UnReadMessageVO read = new UnReadMessageVO();
			read.setId(vo.getId());
			read.setUser_id(vo.getUser_id());
			read.setIsread("1");
			ThreadFactory.getThreadDispatcher().process(new Runnable() {
				public void run() {
					new UnReadDao(cxt).upd(read);
				}
			});
		}
		startActivity(intent);
	}

	/** Asks, then deletes the conversation and its stored messages. */
	private void delete(final UnReadMessageVO vo) {
		new AlertDialog.Builder(cxt).setTitle("提示").setMessage("确认删除该会话？")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The row leaves the list and the view at once; the stored data is cleared
						// afterwards on a worker thread.
						list.remove(vo);
						((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
						nullInfo.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
						ThreadFactory.getThreadDispatcher().process(new Runnable() {
							public void run() {
								// A letter conversation deletes its session's letters and returns;
								// any other type deletes its unread row and clears the group's
								// messages for the current org.
								if ("9".equals(vo.getGroup_type())) {
									new LatterDAO(cxt).delSession(vo.getId());
									return;
								}
								new UnReadDao(cxt).del(vo.getId(), loginUserInfo.getUser_id(), loginUserInfo.getOrg_id());
								new MessageBean(cxt).clearByGroup(vo.getId(), loginUserInfo.getOrg_id());
							}
						});
					}
				}).create().show();
	}

	class UnReadAdapter extends BaseAdapter {
		/**
		 * Built when onCreateView creates the adapter, after cxt already holds the activity.
		 */
		private ImageLoaderSD imageLoader = new ImageLoaderSD(cxt);
		private PhizAnalysisUtil phizUtil = new PhizAnalysisUtil(cxt);

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(cxt).inflate(R.layout.unread_message_item, null);
			}
			final UnReadMessageVO vo = list.get(position);
			ImageView face = (ImageView) convertView.findViewById(R.id.unread_item_face);
			String type = vo.getGroup_type();
			// The default face is set on every bind, so a recycled row never keeps the previous
			// row's picture when pic is empty.
			if ("SYSTEM".equals(vo.getId()) || "0".equals(type)) {
				face.setImageResource(R.drawable.wq_system_face);
			} else if ("3".equals(type)) {
				face.setImageResource(R.drawable.imessage_3);
			} else if ("7".equals(type)) {
				face.setImageResource(R.drawable.imessage_7);
			} else if ("9".equals(type)) {
				face.setImageResource(R.drawable.imessage_9);
			} else {
				face.setImageResource(R.drawable.imessage_1);
			}
			String pic = vo.getPic();
			// A null or empty pic, or the literal "null", keeps the default face.
			if (pic != null && !"".equals(pic) && !"null".equals(pic)) {
				if (!(pic.startsWith("http://") || pic.startsWith("www.") || pic.startsWith("ftp://"))) {
					// A relative path gets IM_FILE_HTTP_PATH_PREFIX after one leading slash is
					// dropped, e.g. "/a/b.png" becomes the prefix followed by "a/b.png".
					pic = IMConstant.IM_FILE_HTTP_PATH_PREFIX + (pic.charAt(0) == '/' ? pic.substring(1) : pic);
				}
				imageLoader.loadImage(pic, face, false, true);
			}
			// The unread dot shows unless isread is exactly "1", so a null value counts as unread.
			convertView.findViewById(R.id.unread_message_icon).setVisibility("1".equals(vo.getIsread()) ? View.GONE : View.VISIBLE);
			((TextView) convertView.findViewById(R.id.crowd_name)).setText(vo.getName() == null ? "" : vo.getName());
			((TextView) convertView.findViewById(R.id.unread_last_time)).setText(BratevexUtils.replaceDateShort(vo.getAddtime()));
			String last = vo.getLastmsg() == null ? "" : vo.getLastmsg();
			// The sender's name is put in front only for types "1" and "4": sender "A" with
			// message "hi" shows "A：hi".
			if (vo.getSend_user_realname() != null && !"".equals(vo.getSend_user_realname())
					&& ("1".equals(type) || "4".equals(type))) {
				last = vo.getSend_user_realname() + "：" + last;
			}
			phizUtil.showFace(last, false, (TextView) convertView.findViewById(R.id.unread_last_message_content));
			// Bound again on each bind, so a recycled row deletes the item it currently shows.
			convertView.findViewById(R.id.message_del).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					delete(vo);
				}
			});
			return convertView;
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		return false;
	}
}
