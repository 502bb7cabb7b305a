/*
 * Screen that lists the user's groups as an expandable list, filtered by org, a fixed type list
 * and the current user. When APPConstants.IS_GROUP_USER_LOAD is set, it shows a wait dialog and
 * starts LoadDataService. Otherwise it queries GroupDAO directly, and when the result is empty it
 * starts or restarts that service. The static mHandler drives the rest: a message whose what
 * equals FLAG sets load_flag and reloads the list, and a REFRSH_GROUP message carries a search
 * cursor to display. Typing in the search box queries by name. On API 11 and later, each displayed
 * cursor is owned by shownCursor and closed when it is replaced or the screen is destroyed.
 */
package com.bratevex.xmds.android.activity;

import android.annotation.SuppressLint;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.GroupAddressBooksAdapter;
import com.bratevex.xmds.android.bnservice.LoadDataService;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.GroupDAO;
import com.bratevex.xmds.android.vo.user.AddressBooksDAO;

import java.util.HashMap;
import java.util.Map;

/**
 * @类名 AddressBooksGroupActivity
 * @描述 显示通讯录群组
 * 
 */
public class AddressBooksGroupActivity extends ExpandableListActivity implements
		TextWatcher, AdapterView.OnItemClickListener, View.OnClickListener,
		ExpandableListView.OnGroupExpandListener {
	// 显示页面用的Handler
	public static Handler mHandler;
	// 局部变量
	private int REFRSH_GROUP = 1055;
	private TextView back_find;
	/**
	 * Message code that mHandler treats as "data loaded": it sets load_flag and rebuilds the list.
	 */
	public static int FLAG = 1;// 用于判断是否加载成功
	// 组织架构按钮
	private ImageView group_btn_org_img;
	private TextView org_btn_tex;
	// 群组按钮
	private ImageView group_btn_img;
	private TextView group_btn_tex;
	// 搜索框
	private EditText searchText;
	private TextView search_clear;
	// 搜索框查询结果
	private FrameLayout totalinfo;
	private TextView search_totalNum;
	private ExpandableListView expandableListView;

	// 等待框
	private BNWaitDialog waitDialog;
	private BNDialog dialog;
	// 通讯录Dao
	private AddressBooksDAO addressBooksDAO;
	// 用户信息Vo
	private LoginUserInfo loginUserInfo;

	private GroupDAO groupDAO;

	private Intent service = null;
	/**
	 * Turns true once a FLAG message has arrived. After that, an empty query no longer starts or
	 * restarts LoadDataService.
	 */
	boolean load_flag = false;
	/** The cursor of the list shown now, closed when another replaces it or the screen is destroyed. */
	private Cursor shownCursor;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addressbooks_group);
		// 获取用户信息VOs
		loginUserInfo = LoginUserInfo.getIntance();

		service = new Intent(AddressBooksGroupActivity.this,
				LoadDataService.class);
		// 消息处理机制用于通讯录分组展示
		mHandler = new Handler() {

			// Runs on the main thread, so the adapter and listener changes below touch the views
			// from the UI thread.
			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				if (msg.what == FLAG) {
					load_flag = true;
					setAdatperForExpandableListView();
				} else if (msg.what == REFRSH_GROUP) {
					// The cursor comes from afterTextChanged, which sends only non-empty results.
					// It is adopted here, and startManagingCursor closes the one shown before.
					Cursor l = (Cursor) msg.obj;

					if (l != null && l.getCount() > 0) {
						startManagingCursor(l);
						final GroupAddressBooksAdapter contactTreeAdapter = new GroupAddressBooksAdapter(
								l, AddressBooksGroupActivity.this, true,
								loginUserInfo);
						setListAdapter(contactTreeAdapter);

						// 展开一个分组时收起其他分组
						expandableListView
								.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
									@Override
									public void onGroupExpand(int groupPosition) {
										// Collapses every other expanded group so only one stays
										// open; with three groups, expanding group 1 collapses
										// groups 0 and 2.
										for (int i = 0; i < contactTreeAdapter
												.getGroupCount(); i++) {
											if (i != groupPosition)
												if (expandableListView
														.isGroupExpanded(i))
													expandableListView
															.collapseGroup(i);
										}
									}

								});
					}
				}

			}
		};

		// 初始化控件
		initView();
	}

	/**
	 * @描述 初始化父类控件
	 */
	public void initView() {
		// Must run after setContentView, because each findViewById looks up views in the layout
		// set there.
		back_find = (TextView) findViewById(R.id.adress_group_back_find);
		back_find.setOnClickListener(this);
		group_btn_org_img = (ImageView) findViewById(R.id.adressbook_group_btn_org_img);
		group_btn_org_img.setOnClickListener(this);
		org_btn_tex = (TextView) findViewById(R.id.adressbook_group_btn_org_text);
		group_btn_img = (ImageView) findViewById(R.id.adressbook_group_btn_group_img);
		group_btn_img.setOnClickListener(this);
		group_btn_tex = (TextView) findViewById(R.id.adressbook_group_btn_group_text);
		searchText = (EditText) findViewById(R.id.adressbook_group_search);
		searchText.addTextChangedListener(this);
		search_clear = (TextView) findViewById(R.id.adressbook_group_search_clear);
		search_clear.setOnClickListener(this);

		waitDialog = new BNWaitDialog();
		dialog = new BNDialog(this);

		addressBooksDAO = new AddressBooksDAO(this);
		groupDAO = new GroupDAO(this);

		// 搜索结果
		totalinfo = (FrameLayout) findViewById(R.id.adressbook_group_search_tj);
		search_totalNum = (TextView) findViewById(R.id.adressbook_group_search_totalresult);

		// 展示通信录数据ExpandableListView

		expandableListView = this.getExpandableListView();
		registerForContextMenu(expandableListView);
		// A cache color hint of 0 (transparent) keeps the list background from being painted over
		// while scrolling.
		this.getExpandableListView().setCacheColorHint(0);
		// 隐藏分割线和分组左边的图标
		getExpandableListView().setDivider(null);
		getExpandableListView().setGroupIndicator(null);
		// First load of the list, run once the list view is configured.
		setAdatperForExpandableListView();
	}

	/**
	 * @描述 设置ExpandableListView的适配器
	 */
	private void setAdatperForExpandableListView() {
		// 是否有必要重新加载通讯录数据
		if (APPConstants.IS_GROUP_USER_LOAD) {
			// Posted so the dialog opens on the main thread even when this method runs from
			// another code path.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					waitDialog.show(AddressBooksGroupActivity.this, true, false);
				}
			});
			// The service is started only if it is not already running; its data later reaches the
			// screen as a FLAG message.
			boolean b = APPConstants.isServiceRunning(this,
					"com.bratevex.xmds.android.bnservice.LoadDataService");
			if (!b) {
				Intent startIntent = new Intent(this, LoadDataService.class);
				startService(startIntent);
			}
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					waitDialog.closeDialog();
				}
			});
			Map<String, String> parammap = new HashMap<String, String>();
			parammap.put("org_id", loginUserInfo.getOrg_id());
			// The same org, type and user filter is built again in afterTextChanged and showData,
			// so a change here must be repeated there.
			parammap.put("type", "1,2,3,5,6");
			parammap.put("current_user_id", loginUserInfo.getUser_id());
			final Cursor l = groupDAO.qryGroupListByParms(parammap);

			// Only a cursor with rows replaces the current list. A null or empty result keeps what
			// is shown and may trigger a load by the service.
			if (l != null && l.getCount() != 0) {
				startManagingCursor(l);
				final GroupAddressBooksAdapter contactTreeAdapter = new GroupAddressBooksAdapter(
						l, this, true, loginUserInfo);
				setListAdapter(contactTreeAdapter);
				expandableListView
						.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
							@Override
							public void onGroupExpand(int groupPosition) {
								for (int i = 0; i < contactTreeAdapter
										.getGroupCount(); i++) {
									if (i != groupPosition)
										if (expandableListView
												.isGroupExpanded(i))
											expandableListView.collapseGroup(i);
								}
							}

						});
			} else {
				// The empty cursor is never handed to the list, so it is closed here.
				if (l != null)
					l.close();
				// Before any FLAG message, an empty result means the data is not loaded yet. A
				// running service is stopped and started again so it loads anew, and a stopped one
				// is started.
				if (!load_flag) {
					boolean b = APPConstants
							.isServiceRunning(this,
									"com.bratevex.xmds.android.bnservice.LoadDataService");
					if (!b) {
						Intent startIntent = new Intent(this,
								LoadDataService.class);
						startService(startIntent);
					} else {
						Intent startIntent = new Intent(this,
								LoadDataService.class);
						stopService(startIntent);
						startService(startIntent);
					}
				}
			}
		}
	}

	/**
	 * @描述 在API 11之前使用弃用的startManagingCursor方法时间调度查询。
	 */
	@Override
	public void startManagingCursor(Cursor c) {
		// From API 11 on the activity does not manage the cursor: it is not requeried, and the
		// shown one is closed here when a new list replaces it, or at onDestroy.
		if (Build.VERSION.SDK_INT < 11)
			super.startManagingCursor(c);
		else {
			// Closes the previous list's cursor before tracking the new one, because on API 11 and
			// later the activity no longer closes it.
			if (shownCursor != null)
				shownCursor.close();
			shownCursor = c;
		}
	}

	@Override
	public void onClick(View v) {
		// The org button opens AddressBooksActivity with show_type "1" and finishes this screen.
		if (v.getId() == R.id.adressbook_group_btn_org_img) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setClass(AddressBooksGroupActivity.this,
							AddressBooksActivity.class);
					intent.putExtra("show_type", "1");
					startActivity(intent);
					AddressBooksGroupActivity.this.finish();
				}
			});
		} else if (v.getId() == R.id.adressbook_group_btn_group_img) {
			// The group button simply reloads the unfiltered group list.
			setAdatperForExpandableListView();
		} else if (v.getId() == R.id.adressbook_group_search_clear) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Clearing the text also fires afterTextChanged with an empty string, which
					// hides the result panel as well.
					searchText.setText("");
					searchText.clearFocus();
					totalinfo.setVisibility(View.GONE);
					search_clear.setVisibility(View.GONE);
				}
			});
			// Puts back the full group list in place of search results.
			setAdatperForExpandableListView();
		} else if (v.getId() == R.id.adress_group_back_find) {
			// Back returns to the settings target of the main screen: PlatformMainActivity when
			// the org ID is "1", otherwise WQMainActivity.
			Intent intent = new Intent();
			intent.putExtra("target", "SETTING");
			if ("1".equals(loginUserInfo.getOrg_id()))
				intent.setClass(this, PlatformMainActivity.class);
			else
				intent.setClass(this, WQMainActivity.class);
			startActivity(intent);
			this.finish();
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Reads the field itself rather than the Editable argument; both hold the same text here.
		String str = this.searchText.getText().toString();
		if ("".equals(str)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					totalinfo.setVisibility(View.GONE);
					search_clear.setVisibility(View.GONE);
				}
			});
		} else {
			Map<String, String> parammap = new HashMap<String, String>();
			parammap.put("org_id", loginUserInfo.getOrg_id());
			parammap.put("type", "1,2,3,5,6");
			parammap.put("current_user_id", loginUserInfo.getUser_id());
			parammap.put("name", str);

			Cursor list = groupDAO.qryGroupListByParms(parammap);
			int size = 0;

			// A non-empty cursor goes to mHandler as REFRSH_GROUP, which then owns it. An empty
			// one is closed, and the previous list stays on screen.
			if (list != null && list.getCount() > 0) {
				size = list.getCount();

				Message msg = new Message();
				msg.what = REFRSH_GROUP;
				msg.obj = list;

				mHandler.sendMessage(msg);
			} else if (list != null) {
				list.close();
			}
			// The count comes from the cursor, so 3 matching groups show "找到 3 个群…", and no match
			// still shows the panel with 0.
			final String tips = "找到 " + size + " 个群，点击查看群通讯录";

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					totalinfo.setVisibility(View.VISIBLE);
					search_clear.setVisibility(View.VISIBLE);
					search_totalNum.setText(tips);
				}
			});
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {

	}

	@Override
	protected void onDestroy() {
		// Any exception from closing the dialogs is ignored, so the cursor still gets closed and
		// super.onDestroy still runs.
		try {
			waitDialog.closeDialog();
			dialog.close();
		} catch (Exception e) {
		}
		if (shownCursor != null)
			shownCursor.close();
		super.onDestroy();
	}

	/**
	 * Runs the same unfiltered query as setAdatperForExpandableListView. It neither sets the
	 * single-expanded-group listener nor starts the load service on an empty result.
	 */
	class showData implements Runnable {
		@Override
		public void run() {
			Map<String, String> parammap = new HashMap<String, String>();
			parammap.put("org_id", loginUserInfo.getOrg_id());
			parammap.put("type", "1,2,3,5,6");
			parammap.put("current_user_id", loginUserInfo.getUser_id());

			final Cursor l = groupDAO.qryGroupListByParms(parammap);

			if (l != null && l.getCount() != 0) {
				// Goes through the override, so a cursor shown earlier is closed on API 11 and
				// later.
				startManagingCursor(l);
				final GroupAddressBooksAdapter contactTreeAdapter = new GroupAddressBooksAdapter(
						l, AddressBooksGroupActivity.this, true, loginUserInfo);
				setListAdapter(contactTreeAdapter);
			} else if (l != null) {
				l.close();
			}

		}
	}
}
