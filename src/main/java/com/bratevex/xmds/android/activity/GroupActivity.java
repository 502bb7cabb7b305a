/*
 * Shows the login user's group list: a worker thread first fills it from the local GroupDAO, then
 * fetches from the server when the local list is empty or the cached group_user version differs
 * from the one in LoginUserInfo, saves the result locally and shows it. Views are only changed in
 * runnables posted to mHandler, while list, isReload and msg are written on the worker thread and
 * read by those runnables. Typing in the search box queries the local store instead, the more
 * button opens a popup for creating or finding groups, and tapping a row opens the group chat.
 */
package com.bratevex.xmds.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.GroupListAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.group.GroupListService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupDAO;
import com.bratevex.xmds.android.vo.user.UserVersion;
import com.bratevex.xmds.android.vo.user.UserVersionDAO;

import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 我的圈子列表
 * 
 * 
 */
public class GroupActivity extends BratevexActivity implements View.OnClickListener, TextWatcher,
		AdapterView.OnItemClickListener {
	private PopupWindow popupWindow;
	private ImageButton more_btn;// 圈子操作按钮
	private View view_pop;
	private EditText search_tex;// 输入搜索内容
	private LinearLayout clean_search;// 清空搜索
	private TextView back_mine;// 返回我的
	/**
	 * Replaced wholesale by the worker thread, first with the local query and then with the server
	 * result; the clear-search action rebinds the adapter to whatever it holds at that moment.
	 */
	private LinkedList<Group> list;
	private LinkedList<Group> list_search;// 搜索到的圈子
	private Context context;
	private ListView listView;
	private BNDialog bnDialog;
	private BNWaitDialog wDialog;
	private Handler mHandler = new Handler();
	/**
	 * Set on the worker thread by any failure path and shown in bnDialog from the finally block
	 * when non-empty.
	 */
	private String msg;// 消息提醒内容
	private LinearLayout nullInfo;// 无群提示
	private GroupDAO groupDAO;
	private LoginUserInfo loginUserInfo;
	private TextView group_title;
	private List<Group> list_tj;// 统计中的群
	// 是否需要重新加载
	private boolean isReload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_list);
		context = this;
		initView();
	}

	/**
	 * 布局
	 */
	@SuppressWarnings("deprecation")
	public void initView() {
		more_btn = (ImageButton) this.findViewById(R.id.group_more);
		more_btn.setOnClickListener(this);
		search_tex = (EditText) this.findViewById(R.id.group_search);
		search_tex.addTextChangedListener(this);// 搜索框监听
		clean_search = (LinearLayout) this.findViewById(R.id.group_clearsearch);
		clean_search.setOnClickListener(this);
		group_title = (TextView) this.findViewById(R.id.group_title);
		back_mine = (TextView) this.findViewById(R.id.group_back_mine);
		back_mine.setOnClickListener(this);
		bnDialog = new BNDialog(context);
		wDialog = new BNWaitDialog();
		view_pop = getLayoutInflater().inflate(R.layout.group_pop, null);
		popupWindow = new PopupWindow(view_pop, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		listView = (ListView) this.findViewById(R.id.group_list);
		nullInfo = (LinearLayout) this.findViewById(R.id.group_list_null);
		listView.setOnItemClickListener(this);
		list = new LinkedList<Group>();
		list_tj = new ArrayList<Group>();
		list_search = new LinkedList<Group>();
		loginUserInfo = LoginUserInfo.getIntance();
		groupDAO = new GroupDAO(context);
		// Loading starts as soon as the views exist; the worker posts every view change back
		// through mHandler.
		new Thread(new getData()).start();
	}

	/**
	 * 弹出操作popup
	 */
	public void showPopWindow(View parent) {
		LinearLayout l_create = (LinearLayout) view_pop.findViewById(R.id.group_create);
		// Users whose type is "2" do not get the create entry; all others do. Listeners are
		// reattached on every show because the popup view is reused.
		if (loginUserInfo != null && loginUserInfo.getUser_type() != null
				&& "2".equals(loginUserInfo.getUser_type())) {
			l_create.setVisibility(View.GONE);
		} else {
			l_create.setVisibility(View.VISIBLE);
		}
		l_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到创建圈子页面
				Intent intent = new Intent();
				intent.setClass(GroupActivity.this, GroupAddActivity.class);
				startActivity(intent);
			}

		});
		LinearLayout l_add = (LinearLayout) view_pop.findViewById(R.id.group_useradd);
		l_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到搜索圈子
				Intent intent = new Intent();
				intent.setClass(GroupActivity.this, GroupSearchActivity.class);
				startActivity(intent);
			}

		});
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set so that touches outside the popup dismiss it, which older
		// platform versions only do when one is present.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置显示位置
		popupWindow.showAsDropDown(more_btn);
	}

	/**
	 * The three checks are separate ifs, but each compares against a different id, so at most one
	 * branch runs per click.
	 */
	@Override
	public void onClick(View v) {
		// 圈子操作按钮
		if (v.getId() == R.id.group_more) {
			// 判断是否正在打开
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				showPopWindow(findViewById(R.id.group_main));
			}
		}
		// 清空搜索
		if (v.getId() == R.id.group_clearsearch) {
			// Clearing the text fires afterTextChanged, which makes the clear button visible; that
			// is why hiding it comes after setText.
			search_tex.setText("");
			search_tex.clearFocus();
			clean_search.setVisibility(View.INVISIBLE);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					GroupListAdapter adapter = new GroupListAdapter(list, context);
					listView.setAdapter(adapter);
				}
			});
		}
		// 返回我的
		if (v.getId() == R.id.group_back_mine) {
			// Org id "1" goes back to PlatformMainActivity and any other to WQMainActivity, both
			// with target SETTING; this screen then finishes.
			Intent intent = new Intent();
			intent.putExtra("target", "SETTING");
			// 判断进入平台或微圈设置
			if ("1".equals(loginUserInfo.getOrg_id())) {
				intent.setClass(GroupActivity.this, PlatformMainActivity.class);
			} else {
				intent.setClass(GroupActivity.this, WQMainActivity.class);
			}
			startActivity(intent);
			finish();
		}
	}

	/**
	 * 搜索圈子
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String search_name = search_tex.getText().toString();
		// The clear button is shown on every change, even when the text becomes empty; empty text
		// runs no query, so the list keeps the last results until clear resets it. The query runs
		// on the UI thread with the same type filter as the local load.
		clean_search.setVisibility(View.VISIBLE);
		if (!"".equals(search_name)) {
			list_search = groupDAO.qry(search_name, "1,2,3,5,6");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					GroupListAdapter adapter = new GroupListAdapter(list_search, context);
					listView.setAdapter(adapter);
				}
			});
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * 圈子存放本地
	 */
	private void saveLocal(final LinkedList<Group> list) {
		// Null or empty lists are skipped; each group is stored with the fixed values "1" and "3"
		// alongside the login user's org and user ids and the group's own type.
		if (list != null && !list.isEmpty()) {
			for (Group group : list) {
				groupDAO.add(group.getId(), group.getName(), group.getPhoto(), "1", loginUserInfo.getOrg_id(), "3",
						loginUserInfo.getUser_id(), group.getType());
			}
		}
	}

	/**
	 * 进入群即时通讯
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Group group = (Group) parent.getAdapter().getItem(position);
		// The chat opens only while list_tj holds no groups. The "" concatenation passes id and
		// name as strings, turning a null into "null", and the type extra is fixed at "1".
		if (list_tj.size() <= 0) {
			Intent intent = new Intent();
			intent.setClass(context, GroupTalkActivity.class);
			intent.putExtra("GROUP_ID", group.getId() + "");
			intent.putExtra("GROUP_NAME", group.getName() + "");
			// 群类型
			intent.putExtra("GROUP_TYPE", "1");
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// Errors from closing the dialogs are swallowed so that super.onDestroy() still runs.
		try {
			bnDialog.close();
			wDialog.closeDialog();
		} catch (Exception e) {
			;
		}
		super.onDestroy();
	}

	/**
	 * 获取圈子
	 */
	class getData implements Runnable {

		@Override
		public void run() {
			try {
				// The wait dialog goes up through mHandler because this runs off the main thread;
				// the finally block always posts its close.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						wDialog.show(context, true, false);
					}
				});
				Map<String, String> parammap = new HashMap<String, String>();
				parammap.put("org_id", loginUserInfo.getOrg_id());
				parammap.put("type", "1,2,3,5,6");
				// The local query filters on types "1,2,3,5,6", the same set that search uses.
				parammap.put("current_user_id", loginUserInfo.getUser_id());
				// 连接本地
				list = groupDAO.qryListByParms(parammap);
				// 是否需要更新
				HashMap<String, String> map = loginUserInfo.getAllVersion();
				UserVersionDAO dao = new UserVersionDAO(context);
				// Reload if the local and server group_user versions are both non-empty and
				// differ, or if either is missing. The server value is saved once the reload
				// succeeds. Example: local "5" and server "6" reload, while both "5" use the cache
				// only.
				UserVersion userVersion = dao.qryUserVersion(loginUserInfo.getUser_id());
				// 更新群版本号
				if (userVersion != null && userVersion.getGroup_user() != null
						&& !"".equals(userVersion.getGroup_user()) && map.get("group_user") != null
						&& !"".equals(map.get("group_user"))) {
					if (!userVersion.getGroup_user().equals(map.get("group_user"))) {
						isReload = true;
					}
				} else {
					isReload = true;
				}

				// 本地加载显示
				if (list.size() > 0) {
					// Cached groups are shown straight away, and a server refresh that follows
					// replaces them on screen.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							GroupListAdapter adapter = new GroupListAdapter(list, context);
							listView.setAdapter(adapter);
						}
					});
				}
				// 如果版本号更新或本地没有则刷新
				if (list.size() <= 0 || isReload || list == null) {
					// A fetch happens when the cache is empty or isReload is set; when the
					// versions match and cached rows exist, the server is not contacted.
					HttpClient httpClient = HttpClientUtil.getSafeHttpClient(GroupActivity.this);
					String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT
							+ APPConstants.SERVER_NAME + APPUrl.myGroupList;
					HttpPost request = new HttpPost(url);
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));
					nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
					// The server request asks for types "1,2,3,4,5,6", which adds type 4 to the
					// local filter set.
					nvps.add(new BasicNameValuePair("type", "1,2,3,4,5,6"));
					request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					// The gzip header lets the server compress the reply; the body is then read
					// into a string through UnGzip.
					request.addHeader("Accept-Encoding", "gzip, deflate");
					HttpResponse response;
					response = httpClient.execute(request);
					int code = response.getStatusLine().getStatusCode();
					// 服务器接收成功
					if (code != 200) {
						// A non-200 status sets the timeout message and returns, but the finally
						// block still closes the wait dialog and shows the message.
						msg = "请求超时";
						return;
					} else {
						InputStream is = response.getEntity().getContent();
						String rpstr = UnGzip.getInpustreamAsString(is);
						BNLog.e("获取群返回报文", rpstr);
						GroupListService svc = new GroupListService();
						HashMap<String, Object> map_result = svc.myGroupList(rpstr);
						String resCode = "";
						if (map_result.containsKey("code")) {
							resCode = (String) map_result.get("code");
						}
						// Only the "0000" code counts as success, and only then is the server's
						// group_user version stored, so a failed fetch keeps the old version and
						// the next visit fetches again.
						if ("0000".equals(resCode)) {
							dao.add(loginUserInfo.getUser_id(), map.get("group_user"), null, null);
							// The empty-group notice appears only when the response has no
							// allGroups key; an allGroups list with no entries just binds an empty
							// adapter.
							if (map_result.containsKey("allGroups")) {
								list = (LinkedList<Group>) map_result.get("allGroups");
								// 存放本地
								saveLocal(list);
								mHandler.post(new Runnable() {
									public void run() {
										GroupListAdapter adapter = new GroupListAdapter(list, context);
										listView.setAdapter(adapter);
									}
								});
							} else {
								mHandler.post(new Runnable() {
									public void run() {
										// 提醒还未加入圈子
										nullInfo.setVisibility(View.VISIBLE);
										listView.setVisibility(View.GONE);
									}
								});
							}
						} else {
							// The server's message is shown when present, otherwise the generic
							// timeout text.
							if (map_result.containsKey("message")) {
								msg = (String) map_result.get("message");
							} else {
								msg = "请求超时";
							}
						}
					}
				}
			} catch (SocketException e) {
				// Each exception type maps to its own message; BusinessRuntimeException passes its
				// own message through, and if that is null no dialog appears, while any other
				// exception gets the busy text.
				msg = "请求超时，请稍后重试";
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
				// The close is posted before the message dialog, so the wait dialog is gone by the
				// time the error appears.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wDialog.closeDialog();
					}
				});
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							bnDialog.show(msg, new android.view.View.OnClickListener() {

								@Override
								public void onClick(View v) {
									bnDialog.close();
								}
							});
						}
					});
				}
			}
		}

	}
}
