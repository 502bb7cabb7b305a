/*
 * Shows a list of unread-message entries, searchable by name, from which a forwarding target is
 * picked, and passes the CONTENT extra into every adapter it builds. initView starts a background
 * getData thread that loads the full list from UnReadDao and hands it to the ListView through
 * mHandler on the UI thread. Each edit of the search box replaces the adapter with a filtered DAO
 * query, and the clear button restores the full list. The add button hands both extras to
 * ZfSelectGroupActivity.
 */
package com.bratevex.xmds.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.ZfSelectAdapter;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.unread.UnReadDao;
import com.bratevex.xmds.android.vo.unread.UnReadMessageVO;

import java.util.LinkedList;

public class ZfSelectActivity extends BratevexActivity implements View.OnClickListener,TextWatcher{

	private Context context;
	private TextView back_mine;
	private LinearLayout add_talk;
	private EditText search_tex;
	private LinearLayout clean_search;
	private ListView listView;
	private Handler mHandler = new Handler();
	private LoginUserInfo loginUserInfo;
	private UnReadDao unReadDao;
	/**
	 * The full list, written by the getData thread. Until that thread finishes, it is the empty
	 * list created in initView, so clearing the search early shows nothing.
	 */
	private LinkedList<UnReadMessageVO> list;
	/**
	 * Results for the current search text, replaced on every non-empty edit.
	 */
	private LinkedList<UnReadMessageVO> list_search;
	private String content;
	private String group_type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zf_select);
		context = this;
		Intent intent = getIntent();
		if(intent.hasExtra("CONTENT")){
			content = intent.getStringExtra("CONTENT");
		}
		if(intent.hasExtra("GROUP_TYPE")){
			group_type = intent.getStringExtra("GROUP_TYPE");
		}
		initView();
	}
	
	public void initView(){
		search_tex = (EditText) findViewById(R.id.zf_select_search_text);
		search_tex.addTextChangedListener(this);
		clean_search = (LinearLayout) findViewById(R.id.zf_select_search_clearsearch);
		clean_search.setOnClickListener(this);
		back_mine = (TextView) findViewById(R.id.zf_select_back);
		back_mine.setOnClickListener(this);
		add_talk = (LinearLayout) findViewById(R.id.zf_select_add);
		add_talk.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.zf_select_list);
		list = new LinkedList<UnReadMessageVO>();
		list_search = new LinkedList<UnReadMessageVO>();
		loginUserInfo = LoginUserInfo.getIntance();
		unReadDao = new UnReadDao(context);
		// Loading runs on a separate thread, and its result reaches listView only through
		// mHandler, which is created on the UI thread along with the activity.
		new Thread(new getData()).start();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.zf_select_search_clearsearch){
			// setText("") fires afterTextChanged, which makes the clear button visible again, so
			// hiding it has to come after this call.
			search_tex.setText("");
			search_tex.clearFocus();
			clean_search.setVisibility(View.INVISIBLE);
			mHandler.post(new Runnable() {
				public void run() {
					ZfSelectAdapter adapter = new ZfSelectAdapter(list,context,content);
					listView.setAdapter(adapter);
				}
			});
		}
		if(v.getId() == R.id.zf_select_back){
			finish();
		}
		// Forwards the same CONTENT and GROUP_TYPE extras and finishes this screen, so going back
		// from the group screen does not return here.
		if(v.getId() == R.id.zf_select_add){
			Intent intent = new Intent();
			intent.setClass(this, ZfSelectGroupActivity.class);
			intent.putExtra("CONTENT", content);
			intent.putExtra("GROUP_TYPE", group_type);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The filtered DAO query runs on the UI thread for each edit. The clear button is shown
		// for any change, but empty text skips the query and leaves the current adapter in place.
		String search_name = search_tex.getText().toString();
		clean_search.setVisibility(View.VISIBLE);
		if(!"".equals(search_name)){
			list_search = unReadDao.getListSelect(loginUserInfo.getUser_id(), loginUserInfo.getOrg_id(), search_name);
			mHandler.post(new Runnable() {
				public void run() {
					ZfSelectAdapter adapter = new ZfSelectAdapter(list_search,context,content);
					listView.setAdapter(adapter);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	// Loads the list off the UI thread, then shows it through mHandler
	class getData implements Runnable {
		public void run() {
			try {
				list = unReadDao.getList(loginUserInfo.getUser_id(), loginUserInfo.getOrg_id());
				// A null or empty result sets no adapter, so the list stays blank. Any exception
				// is only printed.
				if(list != null && list.size() >0){
					mHandler.post(new Runnable() {
						public void run() {
							ZfSelectAdapter adapter = new ZfSelectAdapter(list,context,content);
							listView.setAdapter(adapter);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
