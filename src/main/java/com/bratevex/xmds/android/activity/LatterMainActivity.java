/*
 * Shows the stored messages of one conversation session and lets the user open a reply screen to
 * the other party. onCreate takes the session id from the launching intent; if it is missing, it
 * sends the user back to a main screen chosen by org id. Each onResume starts a background thread
 * that queries the DAO for the session and posts the result to a handler. The handler copies the
 * result into the list that backs the adapter and records the other party's id and name, which the
 * send button needs before it does anything.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.LatterMainAdapter;
import com.bratevex.xmds.android.command.BNListView;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.latter.Latter;
import com.bratevex.xmds.android.vo.latter.LatterDAO;

import java.util.LinkedList;

public class LatterMainActivity extends BratevexActivity {

	private Handler mhHandler = new Handler();
	private TextView return_btn;
	private TextView send_btn;
	private TextView title;
	private LatterDAO latterDAO;
	private LoginUserInfo loginUserInfo;
	private BNListView listView;
	private LinkedList<Latter> list;
	private String session_id;
	private String receive_id;
	private String receive_realname;
	/**
	 * Shared message code: the loader stamps it on each result and the handler ignores any message
	 * without it.
	 */
	private int refrshFlag = 2014;
	private Handler mRefrshHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latter_main);
		init();
		Intent intent = this.getIntent();
		if (intent.hasExtra("session_id")) {
			session_id = intent.getStringExtra("session_id");
		} else {
			Intent intent_1 = new Intent();
			intent_1.putExtra("IS_LOGIN", true);
			intent_1.putExtra("target", "MESSAGE");
			if ("1".equals(loginUserInfo.getOrg_id())) {
				intent_1.setClass(LatterMainActivity.this, PlatformMainActivity.class);
			} else {
				intent_1.setClass(LatterMainActivity.this, WQMainActivity.class);
			}
			LatterMainActivity.this.startActivity(intent_1);
			LatterMainActivity.this.finish();
		}
		// Created in onCreate, so it handles messages on the main thread and may touch the views.
		// For example, with 3 shown items, a result of 5 rebuilds the list, while a result of 3 is
		// dropped. After a rebuild, arg1 0 scrolls to the end and any other value ends the
		// pull-refresh.
		mRefrshHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == refrshFlag) {
					@SuppressWarnings("unchecked")
					LinkedList<Latter> data = (LinkedList<Latter>) msg.obj;
					if (data != null && data.size() > 0) {
						// Only rebuild the list when the stored conversation has grown
						if (data.size() > list.size()) {
							list.clear();
							for (int i = 0; i < data.size(); i++) {
								list.add(data.get(i));
								// Each message not sent by the logged-in user overwrites the reply
								// target, so the last such message in the result wins.
								if (!loginUserInfo.getUser_id().equals(data.get(i).getSend_id())) {
									receive_id = data.get(i).getSend_id();
									receive_realname = data.get(i).getSned_realname();
								}
							}
							refrshMsgListView();
							int arg = msg.arg1;
							if (arg == 0)
								listView.setSelection(list.size());
							else
								listView.onRefreshComplete();
						}
					}
				}
			}
		};
	}

	/**
	 * When the list view has header views its adapter is wrapped, so this unwraps it first. The
	 * first call creates the adapter over the shared list, and later calls only notify it of
	 * changes.
	 */
	public void refrshMsgListView() {
		LatterMainAdapter adapter = null;
		if (listView.getAdapter() instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter ha = (HeaderViewListAdapter) listView.getAdapter();
			adapter = (LatterMainAdapter) ha.getWrappedAdapter();
		} else {
			adapter = (LatterMainAdapter) listView.getAdapter();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			listView.setAdapter(new LatterMainAdapter(list, LatterMainActivity.this));
		}
	}

	private void init() {
		loginUserInfo = LoginUserInfo.getIntance();
		list = new LinkedList<Latter>();
		latterDAO = new LatterDAO(LatterMainActivity.this);
		return_btn = (TextView) this.findViewById(R.id.latter_list_return);
		return_btn.setOnClickListener(this);
		title = (TextView) this.findViewById(R.id.latter_list_title);
		send_btn = (TextView) this.findViewById(R.id.latter_list_send);
		send_btn.setOnClickListener(this);
		listView = (BNListView) this.findViewById(R.id.latter_list);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.latter_list_return) {
			Intent intent = new Intent();
			intent.putExtra("IS_LOGIN", true);
			intent.putExtra("target", "MESSAGE");
			if ("1".equals(loginUserInfo.getOrg_id())) {
				intent.setClass(LatterMainActivity.this, PlatformMainActivity.class);
			} else {
				intent.setClass(LatterMainActivity.this, WQMainActivity.class);
			}
			LatterMainActivity.this.startActivity(intent);
			LatterMainActivity.this.finish();
		} else if (v.getId() == R.id.latter_list_send) {
			// Both values stay null until a load finds a message from another user, so until then
			// this click does nothing.
			if (receive_id != null && !"".equals(receive_id) && receive_realname != null
					&& !"".equals(receive_realname)) {
				Intent intent = new Intent();
				intent.putExtra("receive_id", receive_id);
				intent.putExtra("receive_realname", receive_realname);
				intent.putExtra("session_id", session_id);
				intent.setClass(LatterMainActivity.this, LatterActivity.class);
				LatterMainActivity.this.startActivity(intent);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// isRefrsh is false here, so the handler gets arg1 0 and scrolls to the newest message.
		new Thread(new loadIMMessage(1, false)).start();
	}

	class loadIMMessage implements Runnable {

		private int pageNo;
		private boolean isRefrsh = false;

		public loadIMMessage(int pageNo, boolean isRefrsh) {
			this.pageNo = pageNo;
			this.isRefrsh = isRefrsh;
		}

		@Override
		public void run() {
			// Runs off the main thread. An empty or null result posts nothing, so the list keeps
			// what it already shows.
			LinkedList<Latter> data = latterDAO.qry(session_id);
			if (data != null && data.size() > 0) {
				Message tempMsg = new Message();
				tempMsg.what = refrshFlag;
				tempMsg.obj = data;
				if (isRefrsh)
					tempMsg.arg1 = 1;
				else
					tempMsg.arg1 = 0;
				mRefrshHandler.sendMessage(tempMsg);
			}
		}
	}
}
