/*
 * Shows the organisation address book for the show_type from the intent (default "1") and the
 * current user's org. Database reads and the HTTP download run on ThreadFactory's dispatcher.
 * Every list they produce reaches the screen only through refrshHandler's SHOW_LIST message, which
 * replaces the adapter's backing list on the main thread. A download replaces the stored rows for
 * that type and org only when the server returns a non-empty list, and its errors appear in a
 * dialog posted through mHandler. Typing in the search box filters the stored rows by name and
 * shows the match count.
 */
package com.bratevex.xmds.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevex.im.thread.ThreadFactory;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.AddressbooksOrgAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.service.addressbooks.AddressbooksService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.user.AddressBooks;
import com.bratevex.xmds.android.vo.user.AddressBooksDAO;

import java.util.ArrayList;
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
 * 组织通讯录（show_type 1）。The group button leads to AddressBooksGroupActivity. The stored rows are
 * shown, and fetched from the server when there are none. LoadDataService, when running, reports to
 * refrshHandler: FLAG for the group address books, LOAD_REFRSH_ADDRESSBOOK for the organisation's,
 * after which the stored rows are read again.
 */
public class AddressBooksActivity extends BratevexActivity implements TextWatcher {

	/**
	 * Static so other code can post to the page; each onCreate replaces it, so it points at the
	 * most recently created activity.
	 */
	public static Handler refrshHandler;
	public static int FLAG = 1;
	public static int LOAD_REFRSH_ADDRESSBOOK = 1056;
	private static final int SHOW_LIST = 1057;

	private String show_type = "1";
	private EditText searchText;
	private TextView search_clear;
	private FrameLayout totalinfo;
	private TextView search_totalNum;
	private ListView org_ListView;
	/**
	 * The adapter's backing list; it is changed only on the main thread in refrshHandler, followed
	 * by notifyDataSetChanged.
	 */
	private LinkedList<AddressBooks> list = new LinkedList<AddressBooks>();
	private LoginUserInfo loginUserInfo;
	private AddressBooksDAO addressBooksDAO;
	private BNWaitDialog waitDialog;
	private BNDialog dialog;
	/**
	 * Created on the main thread, so Runnables that workers post here run dialog code there.
	 */
	private Handler mHandler = new Handler();

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addressbooks);
		if (getIntent().hasExtra("show_type")) {
			show_type = getIntent().getStringExtra("show_type");
		}
		loginUserInfo = LoginUserInfo.getIntance();
		addressBooksDAO = new AddressBooksDAO(this);
		waitDialog = new BNWaitDialog();
		dialog = new BNDialog(this);
		// Assigned before initView queues the first ShowLocal, which posts through this handler.
		refrshHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == SHOW_LIST) {
					list.clear();
					// The rows are copied into the adapter's own list rather than replacing it.
					list.addAll((List<AddressBooks>) msg.obj);
					RefrshListView();
				} else if (msg.what == LOAD_REFRSH_ADDRESSBOOK) {
					waitDialog.closeDialog();
					// With loadIfEmpty false, the rows just stored are read again without a second
					// download.
					ThreadFactory.getThreadDispatcher().process(new ShowLocal(false));
				} else if (msg.what == FLAG) {
					waitDialog.closeDialog();
				}
			}
		};
		initView();
	}

	public void initView() {
		findViewById(R.id.adress_back_find).setOnClickListener(this);
		findViewById(R.id.adressbook_btn_org_img).setOnClickListener(this);
		findViewById(R.id.adressbook_btn_group_img).setOnClickListener(this);
		((TextView) findViewById(R.id.adressbook_btn_org_text)).setTextColor(getResources().getColor(R.color.font_yellow));
		searchText = (EditText) findViewById(R.id.adressbook_search);
		searchText.addTextChangedListener(this);
		search_clear = (TextView) findViewById(R.id.adressbook_search_clear);
		search_clear.setOnClickListener(this);
		totalinfo = (FrameLayout) findViewById(R.id.adressbook_search_tj);
		search_totalNum = (TextView) findViewById(R.id.adressbook_search_totalresult);
		org_ListView = (ListView) findViewById(R.id.adressbook_org_list);
		org_ListView.setAdapter(new AddressbooksOrgAdapter(list, this));

		// With loadIfEmpty true, the first display downloads when nothing is stored.
		ThreadFactory.getThreadDispatcher().process(new ShowLocal(true));
	}

	public void RefrshListView() {
		((AddressbooksOrgAdapter) org_ListView.getAdapter()).notifyDataSetChanged();
	}

	/** Shows the stored rows; with none stored and loadIfEmpty, fetches them from the server. */
	class ShowLocal implements Runnable {
		private boolean loadIfEmpty;

		public ShowLocal(boolean loadIfEmpty) {
			this.loadIfEmpty = loadIfEmpty;
		}

		@Override
		public void run() {
			// Runs on the dispatcher thread; an empty result with loadIfEmpty false leaves the
			// list on screen unchanged.
			LinkedList<AddressBooks> l = addressBooksDAO.qryList(show_type, loginUserInfo.getOrg_id());
			if (l.size() > 0) {
				show(l);
			} else if (loadIfEmpty) {
				// run() is called directly, so the download happens on this same worker thread.
				new LoadData().run();
			}
		}
	}

	private void show(List<AddressBooks> l) {
		// Callable from any thread; the handler carries the list to the main thread.
		Message msg = new Message();
		msg.what = SHOW_LIST;
		msg.obj = l;
		refrshHandler.sendMessage(msg);
	}

	/** 下载组织通讯录 */
	class LoadData implements Runnable {
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			String msg = "";
			// The wait dialog is opened on the main thread, since this code runs on a worker.
			mHandler.post(new Runnable() {
				public void run() {
					waitDialog.show(AddressBooksActivity.this, true, false);
				}
			});
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(AddressBooksActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT
						+ APPConstants.SERVER_NAME + APPUrl.txl;
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("org_type", show_type));
				nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					// The request asks for gzip, and UnGzip turns the response body into a string.
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					Map<String, Object> map = new AddressbooksService().addressbooksList(rpstr);
					// "0000" means success; an empty list on success keeps the stored rows and
					// shows no error.
					if ("0000".equals(map.get("code"))) {
						LinkedList<AddressBooks> l = (LinkedList<AddressBooks>) map.get("list");
						if (l != null && l.size() > 0) {
							// Old rows of this type and org are deleted only once a non-empty
							// replacement is in hand.
							addressBooksDAO.delBatch(show_type, loginUserInfo.getOrg_id());
							for (AddressBooks addressBooks : l) {
								addressBooksDAO.save(addressBooks);
							}
							show(l);
						}
					} else if (map.get("message") != null && !"".equals(map.get("message"))) {
						msg = (String) map.get("message");
					} else {
						msg = "加载组织通讯录失败";
					}
				} else {
					msg = "加载组织通讯录失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, network failures included, shows the busy message.
				msg = "服务器繁忙，请稍后重试";
			}
			final String text = msg;
			mHandler.post(new Runnable() {
				public void run() {
					waitDialog.closeDialog();
					// Empty text means success, so only the wait dialog closes.
					if (!"".equals(text)) {
						dialog.show(text, new View.OnClickListener() {
							public void onClick(View v) {
								dialog.close();
							}
						});
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.adress_back_find) {
			Intent intent = new Intent();
			intent.putExtra("target", "SETTING");
			// Org id "1" returns to PlatformMainActivity and any other to WQMainActivity, both
			// with target SETTING.
			if ("1".equals(loginUserInfo.getOrg_id())) {
				intent.setClass(this, PlatformMainActivity.class);
			} else {
				intent.setClass(this, WQMainActivity.class);
			}
			startActivity(intent);
			finish();
		} else if (v.getId() == R.id.adressbook_btn_group_img) {
			startActivity(new Intent(this, AddressBooksGroupActivity.class));
			finish();
		} else if (v.getId() == R.id.adressbook_btn_org_img) {
			// Rereads storage and downloads only when nothing is stored.
			ThreadFactory.getThreadDispatcher().process(new ShowLocal(true));
		} else if (v.getId() == R.id.adressbook_search_clear) {
			searchText.setText("");
			searchText.clearFocus();
			// Clearing the text does not by itself restore the full list; this reread does.
			ThreadFactory.getThreadDispatcher().process(new ShowLocal(false));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each change queries the database on the main thread.
		String str = searchText.getText().toString();
		// Empty text only hides the count and the clear button; the filtered list stays until the
		// clear button rereads.
		if ("".equals(str)) {
			totalinfo.setVisibility(View.GONE);
			search_clear.setVisibility(View.GONE);
		} else {
			LinkedList<AddressBooks> l = addressBooksDAO.qryListByName(str, show_type, loginUserInfo.getOrg_id());
			totalinfo.setVisibility(View.VISIBLE);
			search_clear.setVisibility(View.VISIBLE);
			search_totalNum.setText("找到 " + l.size() + " 个联系人");
			show(l);
		}
	}

	@Override
	protected void onDestroy() {
		// Failures while closing the dialogs are ignored so that super.onDestroy always runs.
		try {
			waitDialog.closeDialog();
			dialog.close();
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
