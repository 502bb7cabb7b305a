/*
 * Loads the users that can be set for one group, lets the user tick several of them and sends the
 * ticked ids to the server. onCreate reads the login user and the group extras, then initView
 * wires the widgets and starts a GetUser thread. That thread posts a form request, fills both the
 * full cache and the shown list, and sets the adapter on the UI thread. Typing refilters the shown
 * list from the cache, and tapping a row toggles its id in userIdMap. The confirm button joins
 * those ids and runs SetUserAction on another thread, whose success dialog finishes the activity.
 * Worker threads report through the shared msg field and mHandler posts.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.GroupSetUserAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.group.GroupService;
import com.bratevex.xmds.android.service.reg.RegFromXml;
import com.bratevex.xmds.android.service.result.group.GroupSetUserResult;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.gsu.GroupSetUserVO;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
 * 群用户设置Activity
 */
public class GroupSetActivity extends BratevexActivity {

	private Button sureBtn;
	private Button returnBtn;

	private LoginUserInfo loginUser;
	private BNWaitDialog wd;
	private BNDialog dia;
	/**
	 * Built during field initialisation on the main thread, so runnables the worker threads post
	 * here run on the UI thread, where all dialog and list changes happen.
	 */
	private Handler mHandler = new Handler();
	// 存放msg
	private String msg;
	private ListView listView;
	private EditText searText;

	/**
	 * Each selected user id is stored as both key and value. Presence of a key is the ticked
	 * state, and it survives filtering because it is keyed by id rather than by row.
	 */
	private HashMap<String, String> userIdMap;

	// 机构Id
	private String org_id;
	private String user_id;

	// 群Id,群名称,群管理者
	private String groupId;
	private String groupName;
	private String groupManeger;

	// 全部用户列表缓存
	private LinkedList<GroupSetUserVO> cacheList;
	// 当前显示的用户列表
	private LinkedList<GroupSetUserVO> list;
	/**
	 * Built in onClick as a comma before every selected id. For example, ids u1 and u2 give
	 * ",u1,u2", in HashMap iteration order. SetUserAction then reads it into the query string.
	 */
	private String userIds = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_set_user);
		wd = new BNWaitDialog();
		dia = new BNDialog(this);

		Intent intent = getIntent();
		loginUser = LoginUserInfo.getIntance();
		org_id = loginUser.getOrg_id();
		user_id = loginUser.getUser_id();
		// Each extra is read only when present, so a missing one leaves its field null; groupId is
		// sent as it stands in both requests.
		if (intent.hasExtra("GROUP_ID")) {
			groupId = intent.getStringExtra("GROUP_ID");
		}
		if (intent.hasExtra("GROUP_NAME")) {
			groupName = intent.getStringExtra("GROUP_NAME");
		}
		if (intent.hasExtra("GROUP_MANAGER")) {
			groupManeger = intent.getStringExtra("GROUP_MANAGER");
		}

		// The lists and the map must exist before initView, because the load thread started there
		// appends to them.
		this.cacheList = new LinkedList<GroupSetUserVO>();
		this.list = new LinkedList<GroupSetUserVO>();
		this.userIdMap = new HashMap<String, String>();

		initView();
	}

	/**
	 * 初始化界面
	 */
	public void initView() {

		returnBtn = (Button) findViewById(R.id.group_set_user_return);
		returnBtn.setOnClickListener(this);
		searText = (EditText) findViewById(R.id.group_set_user_content);

		// Only afterTextChanged acts, so every edit, including clearing the box, reruns search on
		// the UI thread.
		searText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				GroupSetActivity.this.search();
			}
		});

		listView = (ListView) findViewById(R.id.group_set_user_alluser);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 indexes the currently shown list, not the cache, so after filtering it maps
				// to the filtered entry. The VO is the same object held in cacheList, so its
				// checked flag survives later filters.
				GroupSetUserVO VO = list.get(arg2);
				if (userIdMap != null) {
					if (userIdMap.containsKey(VO.getUserId())) {
						userIdMap.remove(VO.getUserId());
						VO.setChecked(false);
					} else {
						userIdMap.put(VO.getUserId(), VO.getUserId());
						VO.setChecked(true);
					}
				}
				// Rows exist only after GetUser has set the adapter, so a click means the adapter
				// is present.
				GroupSetUserAdapter adapter = (GroupSetUserAdapter) listView
						.getAdapter();
				adapter.notifyDataSetChanged();
			}
		});
		sureBtn = (Button) findViewById(R.id.group_set_user_sure);
		sureBtn.setOnClickListener(this);

		// The HTTP call blocks, so loading runs off the UI thread and results come back through
		// mHandler.
		new Thread(new GetUser()).start();
	}

	/**
	 * 输入查询
	 */
	public void search() {
		// Matching is a case-sensitive substring test on the real name: query "b" keeps "abc" and
		// drops "xyz". list is refilled in place because the adapter holds that same object.
		String search = searText.getText().toString();
		// A non-empty query filters the full cache. When nothing matches, the shown list is
		// emptied.
		if (search != null && !"".equals(search)) {
			if (cacheList != null && cacheList.size() > 0) {
				LinkedList<GroupSetUserVO> l = new LinkedList<GroupSetUserVO>();
				for (int i = 0; i < cacheList.size(); i++) {
					if (cacheList.get(i).getRealName().contains(search)) {
						l.add(cacheList.get(i));
					}
				}
				list.clear();
				for (int i = 0; i < l.size(); i++) {
					list.add(l.get(i));
				}
				GroupSetUserAdapter adapter = (GroupSetUserAdapter) listView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else {
			// An empty query restores every cached user in cache order.
			list.clear();
			if (cacheList != null && cacheList.size() > 0) {
				for (int i = 0; i < cacheList.size(); i++) {
					list.add(cacheList.get(i));
				}
			}
			GroupSetUserAdapter adapter = (GroupSetUserAdapter) listView
					.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	// 按钮点击
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.group_set_user_return) {
			finish();
		} else if (v.getId() == R.id.group_set_user_sure) {
			// Reset first so a second confirm does not append to the previous ids.
			userIds = "";
			Iterator<Map.Entry<String, String>> iter = userIdMap.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iter
						.next();
				Object val = entry.getValue();
				userIds = userIds + "," + val;
			}
			// userIds is empty only when no user is ticked. In that case a dialog asks for a
			// selection and no request is sent.
			if (userIds != null && !"".equals(userIds)) {
				new Thread(new SetUserAction()).start();
			} else {
				dia.show("请选择用户", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dia.close();
					}
				});
			}
		}
	}

	// 查询用户列表
	class GetUser implements Runnable {
		@Override
		public void run() {
			// Cleared at the start so the finally block shows a dialog only for an error set
			// during this run.
			msg = "";
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					wd.show(GroupSetActivity.this, false, false);
				}
			});

			try {
				HttpClient httpClient = HttpClientUtil
						.getSafeHttpClient(GroupSetActivity.this);
				String url = APPConstants.SERVER_PROTOCOL
						+ APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.personalAddress;
				Log.e("url", url);
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("group_id", groupId));
				nvps.add(new BasicNameValuePair("user_id", loginUser
						.getUser_id()));
				// Parameters travel in a UTF-8 form body here, while SetUserAction puts its
				// parameters in the query string.
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

				// The server may answer compressed, so the body is read back through UnGzip.
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				// 获得相应码
				int code = response.getStatusLine().getStatusCode();

				// Closed as soon as a status arrives. The finally block closes it again, which
				// also covers a request that throws.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wd.closeDialog();
					}
				});
				// 根据返回码判断
				if (code == 200) {
					String rpstr = UnGzip.getInpustreamAsString(response
							.getEntity().getContent());
					BNLog.e("查询用户返回结果", rpstr);
					GroupSetUserResult user_result = new GroupService()
							.getSetQuanziUserList(rpstr);
					String returnCode = user_result.getCode();
					// Only code 0000 counts as success. Any other code shows the server's message,
					// or a fixed fallback when that message is null or empty.
					if ("0000".equals(returnCode)) {
						LinkedList<GroupSetUserVO> groupuser_list = user_result
								.getList();
						// The same VO objects go into both lists, so a checked flag set through
						// one is seen through the other. These appends happen on the worker thread
						// before any adapter exists.
						if (groupuser_list != null && groupuser_list.size() > 0) {
							for (int i = 0; i < groupuser_list.size(); i++) {
								list.add(groupuser_list.get(i));
							}
							for (int i = 0; i < groupuser_list.size(); i++) {
								cacheList.add(groupuser_list.get(i));
							}
						}
						// The adapter is created even for an empty result, and it binds the list
						// object that search later edits in place.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								GroupSetUserAdapter adapter = new GroupSetUserAdapter(
										list, GroupSetActivity.this);
								listView.setAdapter(adapter);
							}
						});
					} else {
						if (user_result.getMessage() != null
								&& !"".equals(user_result.getMessage())) {
							msg = user_result.getMessage();
						} else {
							msg = "获取用户失败";
						}
					}
				} else {
					msg = "服务器繁忙，请稍后重试";
				}
			} catch (SocketException e) {
				// Each kind of network failure gets its own fixed message, and any other exception
				// falls to the generic busy message.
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
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wd.closeDialog();
					}
				});
				// The posted dialog reads msg when it runs on the UI thread, not at the time of
				// posting.
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dia.show(msg, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dia.close();
								}
							});
						}
					});
				}
			}
		}
	}

	// 按输入过滤用户列表
	class SearchUser implements Runnable {
		@Override
		public void run() {
			// Filters list, the shown list itself, and keeps the old rows when nothing matches.
			// search, by contrast, always starts from cacheList and empties the list on no match.
			String search = searText.getText().toString();
			if (search != null && !"".equals(search)) {
				if (list != null && list.size() > 0) {
					LinkedList<GroupSetUserVO> l = new LinkedList<GroupSetUserVO>();
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getRealName().contains(search)) {
							l.add(list.get(i));
						}
					}
					if (l != null && l.size() > 0) {
						list.clear();
						for (int i = 0; i < l.size(); i++) {
							list.add(l.get(i));
						}
					}
					GroupSetUserAdapter adapter = (GroupSetUserAdapter) listView
							.getAdapter();
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// 设置群用户
	class SetUserAction implements Runnable {
		/**
		 * Kept as a field so the finally block can tell success from failure after the early
		 * return.
		 */
		private String returnCode = "";

		@Override
		public void run() {
			msg = "";
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					wd.show(GroupSetActivity.this, false, false);
				}
			});
			try {
				HttpClient httpClient = HttpClientUtil
						.getSafeHttpClient(GroupSetActivity.this);
				// All parameters go in the query string of a POST with no body. userIds keeps its
				// leading comma, and user_role is always 1.
				String url = APPConstants.SERVER_PROTOCOL
						+ APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.setGroupUserUrl + "?group_id=" + groupId
						+ "&user_id=" + user_id + "&user_ids=" + userIds
						+ "&user_role=1";
				HttpPost request = new HttpPost(url);
				BNLog.e("加入群URL", url);

				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				// 获得相应码
				int code = response.getStatusLine().getStatusCode();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wd.closeDialog();
					}
				});
				// 根据返回码判断
				if (code == 200) {
					String rpstr = UnGzip.getInpustreamAsString(response
							.getEntity().getContent());
					// The body is parsed into a map whose "code" and "message" keys are read here.
					Map<String, Object> resMap = new RegFromXml()
							.getResult(rpstr);
					returnCode = (String) resMap.get("code");
					if ("0000".equals(returnCode)) {
						msg = "设置成功";
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								dia.show(msg, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										finish();
									}
								});
							}
						});
						// finally still runs after this return. There, returnCode 0000 suppresses
						// the plain dialog, so only the dialog that finishes the activity appears.
						return;
					} else {
						if (resMap.containsKey("message")) {
							msg = (String) resMap.get("message");
						} else {
							msg = "设置失败";
						}
					}
				} else {
					msg = "服务器繁忙，请稍后重试";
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
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wd.closeDialog();
					}
				});
				// Shows the failure dialog only when an error message was set and the server did
				// not return 0000.
				if (msg != null && !"".equals(msg) && !"0000".equals(returnCode)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dia.show(msg, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dia.close();
								}
							});
						}
					});
				}
			}
		}
	}
}
