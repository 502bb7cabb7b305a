/*
 * Shows the users who can be added to a group, lets the user filter them by real name and tick
 * several, then sends the ticked ids to the server. onCreate reads the group id from the intent
 * and the login identity, and initView wires the listeners and starts GetUser on a background
 * thread. GetUser fills list, which the ListView shows, and cacheList, the full set used for
 * filtering, then posts the adapter back through mHandler. Ticks are kept in userIdMap and on the
 * item objects; the confirm button joins them into userIds and starts SetUserAction, and both
 * workers report through the shared msg field.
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
import com.bratevex.xmds.android.adapter.QuanziSetUserAdapter;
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
 * The activity is registered as the click listener for both buttons, so their clicks arrive in
 * onClick, and it also handles row clicks itself through onItemClick.
 */
public class QuanziSetActivity extends BratevexActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Created while the activity is built, so runnables posted from the worker threads run on the
	 * UI thread, where dialogs and the adapter are touched.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Text for the next dialog; each worker resets it to empty on entry, and an empty value means
	 * no dialog is shown.
	 */
	private String msg;
	private String groupId;
	private String quanziName;
	private String quanziManeger;
	/**
	 * Every user returned by GetUser; search always filters from here, and the same objects also
	 * sit in list.
	 */
	private LinkedList<GroupSetUserVO> cacheList;
	/**
	 * Rows shown by the adapter; search refills it in place, so the adapter keeps the same list
	 * instance.
	 */
	private LinkedList<GroupSetUserVO> list;
	private LoginUserInfo loginUser;
	/**
	 * userIds is rebuilt by onClick from userIdMap and then read by SetUserAction as the user_ids
	 * form value.
	 */
	private String org_id, user_id, userIds = "";
	private ListView listView;
	private EditText searText;
	private BNDialog dia;
	private Button returnBtn, sureBtn;
	/**
	 * Holds the ticked user ids, with the id as both key and value; a key's presence means that
	 * user is selected.
	 */
	private HashMap<String, String> userIdMap;
	private BNWaitDialog wd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quanzi_set_user);
		wd = new BNWaitDialog();
		dia = new BNDialog(this);
		Intent intent = this.getIntent();
		this.loginUser = LoginUserInfo.getIntance();
		this.org_id = loginUser.getOrg_id();
		this.user_id = loginUser.getUser_id();
		// Each extra is optional, and the matching field stays null when the extra is missing.
		if (intent.hasExtra("quanzi_id")) {
			this.groupId = intent.getStringExtra("quanzi_id");
		}
		if (intent.hasExtra("quanzi_name")) {
			this.quanziName = intent.getStringExtra("quanzi_name");
		}
		if (intent.hasExtra("group_manager")) {
			this.quanziManeger = intent.getStringExtra("group_manager");
		}
		// These must exist before initView, because initView starts GetUser, which appends to both
		// lists.
		this.cacheList = new LinkedList<GroupSetUserVO>();
		this.list = new LinkedList<GroupSetUserVO>();
		this.userIdMap = new HashMap<String, String>();
		this.initView();
	}

	public void initView() {
		this.returnBtn = (Button) findViewById(R.id.quanzi_set_user_return);
		this.returnBtn.setOnClickListener(this);
		this.searText = (EditText) findViewById(R.id.quanzi_set_user_content);
		this.searText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				QuanziSetActivity.this.search();
			}
		});
		this.listView = (ListView) findViewById(R.id.quanzi_set_user_alluser);
		this.listView.setOnItemClickListener(this);
		this.sureBtn = (Button) findViewById(R.id.quanzi_set_user_sure);
		this.sureBtn.setOnClickListener(this);
		// The user fetch runs once per onCreate, off the UI thread, because the HTTP call blocks.
		new Thread(new GetUser()).start();
	}

	/**
	 * 查询
	 */
	public void search() {
		// The filter runs over the full cacheList, so deleting characters widens the list again.
		String search = this.searText.getText().toString();
		// An empty query restores every cached user by copying cacheList back into list.
		if (search == null || "".equals(search)) {
			this.list.clear();
			if (this.cacheList != null && this.cacheList.size() > 0) {
				for (int i = 0; i < this.cacheList.size(); i++) {
					this.list.add(this.cacheList.get(i));
				}
			}

			// The adapter is null if the user types before GetUser has posted setAdapter, so the
			// refresh is skipped then.
			QuanziSetUserAdapter adapter = (QuanziSetUserAdapter) this.listView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			// Before any users are loaded, a non-empty query leaves the list as it is.
			if (this.cacheList == null || this.cacheList.size() <= 0) {
				return;
			}

			LinkedList<GroupSetUserVO> l = new LinkedList<GroupSetUserVO>();

			for (int i = 0; i < this.cacheList.size(); i++) {
				// The match is a case-sensitive substring test on the real name; for example, the
				// query "b" keeps "abc" and drops "xyz".
				if (this.cacheList.get(i).getRealName().contains(search)) {
					l.add(this.cacheList.get(i));
				}
			}

			// When nothing matches, the list is emptied.
			this.list.clear();
			for (int i = 0; i < l.size(); i++) {
				this.list.add(l.get(i));
			}

			QuanziSetUserAdapter adapter = (QuanziSetUserAdapter) this.listView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.quanzi_set_user_return) {
			this.finish();
		} else if (v.getId() == R.id.quanzi_set_user_sure) {
			// rebuild the id list from the current selection on every click
			this.userIds = "";
			// HashMap order is unspecified, and every id is preceded by a comma; with ids 7 and 9
			// ticked the result is ",7,9" or ",9,7".
			Iterator<Map.Entry<String, String>> iter = this.userIdMap.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				Object val = entry.getValue();
				this.userIds = this.userIds + "," + val;
			}
			// userIds stays empty only when no user is ticked, so the prompt asks the user to
			// choose before anything is sent.
			if (this.userIds == null || "".equals(this.userIds)) {
				this.dia.show("请选择用户", new View.OnClickListener() {

					public void onClick(View v) {
						QuanziSetActivity.this.dia.close();
					}
				});
			} else {
				new Thread(new SetUserAction()).start();
			}
		}
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int postion,
			long arg3) {
		// The position indexes the filtered list, not cacheList; because both lists share the
		// objects, the checked flag survives later changes to the filter.
		GroupSetUserVO VO = this.list.get(postion);
		if (this.userIdMap != null) {
			// A second click on the same user removes it, so a row toggles between selected and
			// unselected.
			if (this.userIdMap.containsKey(VO.getUserId()) == true) {
				this.userIdMap.remove(VO.getUserId());
				VO.setChecked(false);
			} else {
				this.userIdMap.put(VO.getUserId(), VO.getUserId());
				VO.setChecked(true);
			}
		}

		QuanziSetUserAdapter adapter = (QuanziSetUserAdapter) this.listView.getAdapter();
		// Row clicks can only happen once rows are shown, which follows the setAdapter posted by
		// GetUser, so the adapter is set here.
		adapter.notifyDataSetChanged();
	}

	class GetUser implements Runnable {
		public void run() {
			// Clearing msg stops text from an earlier run appearing in this run's dialog.
			QuanziSetActivity.this.msg = "";
			QuanziSetActivity.this.mHandler.post(new Runnable() {
				@Override
				public void run() {
					QuanziSetActivity.this.wd.show(QuanziSetActivity.this,
							false, false);
				}
			});
			try {
				// The request posts the group id and the logged-in user's id as a UTF-8 form to
				// the address list endpoint.
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(QuanziSetActivity.this);
				String url = APPConstants.SERVER_PROTOCOL
						+ APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.personalAddress;
				Log.e("url", url);
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("group_id",
						QuanziSetActivity.this.groupId));
				nvps.add(new BasicNameValuePair("user_id",
						QuanziSetActivity.this.loginUser.getUser_id()));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				int code = response.getStatusLine().getStatusCode();
				// The wait dialog is closed as soon as a status arrives; the close in finally also
				// covers the case where execute throws.
				QuanziSetActivity.this.mHandler.post(new Runnable() {
					@Override
					public void run() {
						QuanziSetActivity.this.wd.closeDialog();
					}
				});
				// A status other than 200 gets a generic busy message, and the body is not read.
				if (code == 200) {
					String rpstr = UnGzip.getInpustreamAsString(response
							.getEntity().getContent());
					BNLog.e("查询用户返回结果", rpstr);
					GroupSetUserResult user_result = new GroupService()
							.getSetQuanziUserList(rpstr);
					String returnCode = user_result.getCode();
					// "0000" is the success code in both workers; any other code shows the
					// server's message, or a fixed failure text when none is given.
					if ("0000".equals(returnCode)) {
						LinkedList<GroupSetUserVO> groupuser_list = user_result
								.getList();
						// Results are appended to both lists from this worker thread, before the
						// adapter that reads them is created.
						if (groupuser_list != null && groupuser_list.size() > 0) {
							for (int i = 0; i < groupuser_list.size(); i++) {
								QuanziSetActivity.this.list
										.add(groupuser_list.get(i));
							}
							for (int i = 0; i < groupuser_list.size(); i++) {
								QuanziSetActivity.this.cacheList
										.add(groupuser_list.get(i));
							}
						}
						// The adapter is set even when the server returns no users, so the list
						// view becomes an empty list.
						QuanziSetActivity.this.mHandler.post(new Runnable() {
							@Override
							public void run() {
								QuanziSetUserAdapter adapter = new QuanziSetUserAdapter(
										QuanziSetActivity.this.list,
										QuanziSetActivity.this);
								QuanziSetActivity.this.listView.setAdapter(adapter);
							}
						});
					} else if (user_result.getMessage() != null
							&& !"".equals(user_result.getMessage())) {
						QuanziSetActivity.this.msg = user_result.getMessage();
					} else {
						QuanziSetActivity.this.msg = "获取用户失败";
					}
				} else {
					QuanziSetActivity.this.msg="服务器繁忙，请稍后重试";
				}
			} catch (SocketException e) {
				QuanziSetActivity.this.msg="服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				QuanziSetActivity.this.msg = "版本检查通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				QuanziSetActivity.this.msg="服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				QuanziSetActivity.this.msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				QuanziSetActivity.this.msg="服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				QuanziSetActivity.this.mHandler.post(new Runnable() {
					@Override
					public void run() {
						QuanziSetActivity.this.wd.closeDialog();
					}
				});
				// The success path leaves msg empty, so the dialog appears only for errors.
				if (QuanziSetActivity.this.msg != null && !"".equals(QuanziSetActivity.this.msg)) {
					QuanziSetActivity.this.mHandler.post(new Runnable() {
						@Override
						public void run() {
							QuanziSetActivity.this.dia.show(QuanziSetActivity.this.msg,new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									QuanziSetActivity.this.dia.close();
								}
							});
						}
					});
				}
			}
		}
	}

	class SetUserAction implements Runnable {
		/**
		 * Kept on the runnable so the finally block can tell whether the request succeeded.
		 */
		private String returnCode = "";;

		public void run() {
			QuanziSetActivity.this.msg = "";
			QuanziSetActivity.this.mHandler.post(new Runnable() {
				@Override
				public void run() {
					QuanziSetActivity.this.wd.show(QuanziSetActivity.this,false, false);
				}
			});
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(QuanziSetActivity.this);
				String url = APPConstants.SERVER_PROTOCOL
						+ APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.setGroupUserUrl;
				HttpPost request = new HttpPost(url);
				BNLog.e("加入群URL", url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("group_id",
						QuanziSetActivity.this.groupId));
				nvps.add(new BasicNameValuePair("user_id",
						QuanziSetActivity.this.user_id));
				// Sends the comma-led id string exactly as onClick built it, together with a fixed
				// user_role of "1".
				nvps.add(new BasicNameValuePair("user_ids",
						QuanziSetActivity.this.userIds));
				nvps.add(new BasicNameValuePair("user_role", "1"));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				int code = response.getStatusLine().getStatusCode();
				QuanziSetActivity.this.mHandler.post(new Runnable() {
					@Override
					public void run() {
						QuanziSetActivity.this.wd.closeDialog();
					}
				});
				if (code == 200) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					// The response body is parsed by RegFromXml into a map, read here through its
					// "code" and "message" keys.
					Map<String, Object> resMap = new RegFromXml().getResult(rpstr);
					this.returnCode = (String) resMap.get("code");
					if ("0000".equals(this.returnCode)) {
						QuanziSetActivity.this.msg = "设置成功";
						// On success the dialog's button finishes the activity instead of only
						// closing the dialog.
						QuanziSetActivity.this.mHandler.post(new Runnable() {
							@Override
							public void run() {
								QuanziSetActivity.this.dia.show(QuanziSetActivity.this.msg, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										QuanziSetActivity.this.finish();
									}
								});
							}
						});
						// The return still runs the finally block, which closes the wait dialog
						// again.
						return;
					} else if (resMap.containsKey("message")) {
						QuanziSetActivity.this.msg = (String) resMap.get("message");
					} else {
						QuanziSetActivity.this.msg = "设置失败";
					}
				} else {
					QuanziSetActivity.this.msg="服务器繁忙，请稍候重试";
				}
			} catch (SocketException e) {
				QuanziSetActivity.this.msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				QuanziSetActivity.this.msg = "版本检查通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				QuanziSetActivity.this.msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				QuanziSetActivity.this.msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				QuanziSetActivity.this.msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				QuanziSetActivity.this.mHandler.post(new Runnable() {
					@Override
					public void run() {
						QuanziSetActivity.this.wd.closeDialog();
					}
				});
				// The returnCode test stops a second dialog on success, because msg holds the
				// success text there and is not empty.
				if (QuanziSetActivity.this.msg != null && !"".equals(QuanziSetActivity.this.msg) && "0000".equals(this.returnCode)==false) {
					QuanziSetActivity.this.mHandler.post(new Runnable() {
						@Override
						public void run() {
							QuanziSetActivity.this.dia.show(QuanziSetActivity.this.msg, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									QuanziSetActivity.this.dia.close();
								}
							});
						}
					});
				}
			}
		}
	}

}
