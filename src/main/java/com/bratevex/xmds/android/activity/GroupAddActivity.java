/*
 * Lets the user create a group by entering a name, an introduction and up to ten custom labels,
 * then submits it to the server on a background thread. Labels live in `list`, which the grid's
 * SimpleAdapter reads directly; `addData` and `delData` change the list, and the grid refreshes
 * only after `notifyDataSetChanged` is posted. On save, `getLabels` joins the labels into
 * `labels`, and the input is checked. A `saveGroup` thread then first checks the user's group
 * count against a server config value, then posts the group. On success it stores the group
 * locally and moves to GroupActivity; on failure it sets the shared `msg` field, which the
 * thread's `finally` block shows in a dialog on the UI thread.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.bnservice.IMMessageGetService;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.command.BratevexUtils;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.group.GroupService;
import com.bratevex.xmds.android.service.result.group.GroupResult;
import com.bratevex.xmds.android.service.result.sysconfig.SysconfigResult;
import com.bratevex.xmds.android.service.sysconfig.SysconfigService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupDAO;

import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * <li>类型名称：创建普通群类
 */
public class GroupAddActivity extends BratevexActivity implements
		AdapterView.OnItemClickListener {
	private LinearLayout LinearLayout_savelabel;
	private EditText editText_name;
	private EditText editText_intro;
	private EditText editText_zdylabel;
	private ImageButton imageButton_back;
	private TextView textView_save;
	private GridView gridView;
	// 群信息表操作类
	private GroupDAO groupDAO;
	/**
	 * Backing list for the grid adapter; each entry is a HashMap with one "name" key, which
	 * `onItemClick` relies on when it casts the clicked item.
	 */
	private List<Map<String, Object>> list;
	/**
	 * Created when the activity is constructed, so its posts run on the UI thread; the save thread
	 * uses it for every dialog and toast.
	 */
	private Handler mHandler = new Handler();
	private SimpleAdapter simpleAdapter;
	private BNDialog bnDialog;
	private BNWaitDialog wd;
	private String group_name;
	private String group_intro;
	/**
	 * Comma-joined label names sent as the "labels" form field; rebuilt by `getLabels` on each
	 * save click.
	 */
	private String labels;
	/**
	 * Error text set by the save thread; a null or empty value at the end of the thread means no
	 * error dialog is shown.
	 */
	private String msg;
	private LoginUserInfo loginUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_add);
		// Must run before the adapter is built, because it creates `list`; the adapter keeps that
		// same list, so later `addData` and `delData` calls show up after a refresh.
		initView();
		simpleAdapter = new SimpleAdapter(this, list, R.layout.group_label_item,
				new String[] { "name" }, new int[] { R.id.item_label_name });
		gridView.setAdapter(simpleAdapter);
	}

	/**
	 * 
	 * <li>功能描述：添加数据
	 */
	public void addData(Map<String, Object> item) {
		list.add(item);
	}

	public void initView() {
		LinearLayout_savelabel = (LinearLayout) findViewById(R.id.label_add);
		LinearLayout_savelabel.setOnClickListener(this);
		textView_save = (TextView) findViewById(R.id.save_group);
		textView_save.setOnClickListener(this);
		editText_name = (EditText) findViewById(R.id.group_add_name);
		editText_intro = (EditText) findViewById(R.id.group_add_intro);
		editText_zdylabel = (EditText) findViewById(R.id.group_add_label);
		imageButton_back = (ImageButton) findViewById(R.id.back_savegroup);
		imageButton_back.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.grouplabel_gridView);
		gridView.setOnItemClickListener(this);
		list = new ArrayList<Map<String, Object>>();
		wd = new BNWaitDialog();
		bnDialog = new BNDialog(this);
		labels = "";
		loginUserInfo = LoginUserInfo.getIntance();
		groupDAO = new GroupDAO(this);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (arg0.getId() == R.id.grouplabel_gridView) {

			@SuppressWarnings("unchecked")
			HashMap<String, Object> item = (HashMap<String, Object>) arg0
					.getItemAtPosition(arg2);
			// Removes the first entry whose name matches the tapped one, so with duplicate names
			// an earlier copy may be removed instead of the tapped position.
			delData(item);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					simpleAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.label_add) {
			// Caps the label list at 10 entries; the 11th add shows the "at most ten" toast
			// instead.
			if (list.size() < 10) {

				String zdyString = editText_zdylabel.getText().toString();
				Map<String, Object> item = new HashMap<String, Object>();
				// The limit is 10 as measured by BratevexUtils.length, checked before the empty
				// test. Labels with the same name are not rejected.
				if (BratevexUtils.length(zdyString) > 10) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GroupAddActivity.this, "标签内容不能超过5个汉字",
									Toast.LENGTH_SHORT).show();
						}
					});

				} else {
					if ("".equals(zdyString)) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(GroupAddActivity.this,
										"请输入自定义群标签内容", Toast.LENGTH_SHORT)
										.show();
							}
						});
					} else {
						// Only a non-empty text within the length limit reaches here; the input
						// box is cleared in the same posted runnable that refreshes the grid.
						item.put("name", zdyString);
						addData(item);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								simpleAdapter.notifyDataSetChanged();
								editText_zdylabel.setText("");
							}
						});
					}
				}

			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(GroupAddActivity.this, "最多只能添加十个标签",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		if (v.getId() == R.id.save_group) {
			/*
			 * 获取标签
			 */
			getLabels();
			group_name = editText_name.getText().toString();
			group_intro = editText_intro.getText().toString();
			// The name limit of 16 (by BratevexUtils.length) is checked before the empty test; the
			// introduction is tested for empty first and then against its limit of 400.
			if (BratevexUtils.length(group_name) > 16) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(GroupAddActivity.this, "群名称不能超过八个汉字",
								Toast.LENGTH_SHORT).show();
					}
				});

			} else {
				if ("".equals(group_name)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GroupAddActivity.this, "群名称不能为空",
									Toast.LENGTH_SHORT).show();
						}
					});
				} else if ("".equals(group_intro)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GroupAddActivity.this, "群简介不能为空",
									Toast.LENGTH_SHORT).show();
						}
					});

				} else if (BratevexUtils.length(group_intro) > 400) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GroupAddActivity.this, "群简介不能超过200个汉字",
									Toast.LENGTH_SHORT).show();
						}
					});

				} else {
					// The network requests and the database query run on this worker thread, never
					// on the UI thread; all UI updates from it go through `mHandler`.
					new Thread(new saveGroup()).start();
				}
			}
		}

		if (v.getId() == R.id.back_savegroup) {
			finish();
		}

	}

	/**
	 * <li>功能描述：删除标签
	 */
	public void delData(Map<String, Object> item) {
		// Compares names with `equals`, so entries must have a non-null "name"; `break` stops
		// after the first match.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).get("name").equals(item.get("name"))) {
				list.remove(i);
				break;
			}
		}
	}

	/**
	 * <li>功能描述：拼接已添加的标签
	 */
	public void getLabels() {
		// Reset first so an emptied list yields "" and not the labels from an earlier save.
		// Example: names a, b, c give "a,b,c"; a single name gives just that name.
		labels = "";
		if (list == null || list.isEmpty()) {
			return;
		}

		int size = list.size();
		for (int i = 0; i < size; i++) {
			if (i == 0) {
				labels += list.get(i).get("name");
			} else {
				labels += "," + list.get(i).get("name");
			}
		}
	}

	private void closeWin() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Posted rather than called directly because the save thread runs this; it is
				// queued after the `show` post from `run`, so the dialog opens before it closes.
				wd.closeDialog();
			}
		});
	}

	/**
	 * 
	 * <li>类型名称：保存群资料
	 */
	class saveGroup implements Runnable {

		@Override
		public void run() {
			// Cleared at the start so an error from an earlier run is not shown again after a
			// successful save.
			msg = null;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					wd.show(GroupAddActivity.this, "正在保存数据，请稍候", false, false);
				}
			});
			try {
				// The same client sends both the config query and the save request.
				HttpClient httpCilent = HttpClientUtil
						.getSafeHttpClient(GroupAddActivity.this);
				/*
				 * *********************************群个数限制***************************
				 * *************
				 */
				String xzcjqslurl = APPConstants.SERVER_PROTOCOL
						+ APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.qrySysConfig;
				HttpPost xzcjqslhttpPost = new HttpPost(xzcjqslurl);
				List<NameValuePair> xzcjqslformparams = new ArrayList<NameValuePair>();
				// Asks the server for the config entry under this key; its value is used below as
				// the maximum number of groups.
				xzcjqslformparams.add(new BasicNameValuePair("key", "yhcjqsl"));
				UrlEncodedFormEntity xzcjqslformEntitys = new UrlEncodedFormEntity(
						xzcjqslformparams, "UTF-8");
				xzcjqslhttpPost.setEntity(xzcjqslformEntitys);
				HttpResponse xzcjqslresponse = httpCilent
						.execute(xzcjqslhttpPost);
				int xzcjqslstatusCode = xzcjqslresponse.getStatusLine()
						.getStatusCode();
				if (xzcjqslstatusCode == HttpStatus.SC_OK) {
					String xzcjqslrepStr = EntityUtils
							.toString(xzcjqslresponse.getEntity());
					BNLog.e("qrySysConfig返回的报文", xzcjqslrepStr);
					SysconfigService xzcjqslgroupService = new SysconfigService();
					SysconfigResult xzcjqslsysconfigResult = new SysconfigResult();
					xzcjqslsysconfigResult = xzcjqslgroupService
							.getSysconfig(xzcjqslrepStr);

					// A code of "0000" is taken as success; any other code falls to the branch
					// that shows the server's message or a generic busy message.
					if ("0000".equals(xzcjqslsysconfigResult.getCode())) {
						Map<String, String> xzcjqslmap = new HashMap<String, String>();
						xzcjqslmap.put("org_id",
								loginUserInfo.getOrg_id());
						// The local count covers only groups of these listed types for the user's
						// organisation and user id.
						xzcjqslmap.put("type", "1,2,3,5,6");
						xzcjqslmap.put("current_user_id",
								loginUserInfo.getUser_id());
						List<Group> xzcjqslgroupList = groupDAO
								.qryListByParms(xzcjqslmap);
						// The save proceeds only when the config value is strictly greater than
						// the local count. Example: value 5 with 4 local groups proceeds; with 5
						// it sets the limit message. A non-numeric value throws
						// NumberFormatException, which the generic handler turns into the busy
						// message.
						if (Integer.parseInt(xzcjqslsysconfigResult.getValue()) > xzcjqslgroupList
								.size()) {

							/*
							 * ************************封装参数*****************************
							 * ***
							 */
							String url = APPConstants.SERVER_PROTOCOL
									+ APPConstants.SERVER_IP
									+ ":"
									+ APPConstants.SERVER_PORT
									+ APPConstants.SERVER_NAME
									+ APPUrl.saveGroup;
							HttpPost httpPost = new HttpPost(url);
							List<NameValuePair> formparams = new ArrayList<NameValuePair>();
							formparams.add(new BasicNameValuePair(
									"user_id", loginUserInfo
											.getUser_id()));
							formparams.add(new BasicNameValuePair(
									"org_id", loginUserInfo
											.getOrg_id()));
							// 根据用户类型设置群类型
							if ("1".equals(loginUserInfo.getUser_type())) {
								formparams.add(new BasicNameValuePair(
										"group_type", "3"));
							} else {
								formparams.add(new BasicNameValuePair(
										"group_type", "5"));
							}
							formparams.add(new BasicNameValuePair(
									"group_name", group_name));
							formparams.add(new BasicNameValuePair("intro",
									group_intro));
							formparams.add(new BasicNameValuePair(
									"group_state", "1"));
							formparams.add(new BasicNameValuePair("labels",
									labels));

							UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
									formparams, HTTP.UTF_8);
							httpPost.setEntity(formEntity);

							// This request asks for compressed content, so its body is read
							// through UnGzip; the config response above is read with EntityUtils
							// instead.
							httpPost.addHeader("Accept-Encoding",
									"gzip, deflate");

							/*
							 * **********************************提交数据*****************
							 * *************
							 */
							HttpResponse response = httpCilent
									.execute(httpPost);
							int statusCode = response.getStatusLine()
									.getStatusCode();
							if (statusCode == HttpStatus.SC_OK) {
								InputStream in = response.getEntity()
										.getContent();
								String repStr = UnGzip
										.getInpustreamAsString(in);
								BNLog.e("saveGroup返回的报文", repStr);
								GroupService groupService = new GroupService();
								GroupResult result = new GroupResult();
								result = groupService.getAddGroup(repStr);

								if ("0000".equals(result.getCode())) {
									// The group is written to the local table only after the
									// server returns "0000", using the server-assigned group id.
									groupDAO.add(result.getGroup_id(),
											group_name, null, "1",
											loginUserInfo.getOrg_id(), "3",
											loginUserInfo.getUser_id(), "3");
									// 重启消息服务
									Intent itent = new Intent(GroupAddActivity.this, IMMessageGetService.class);
									stopService(itent);
									startService(itent);
									Intent intent = new Intent();
									intent.setClass(GroupAddActivity.this,
											GroupActivity.class);
									startActivity(intent);
									// No `msg` is set on this path, so the `finally` block closes
									// the wait dialog without showing an error.
									finish();
								} else {
									// If the server message is empty, a fixed timeout text is
									// used. If `getMessage` returns null, `msg` stays null and no
									// dialog appears.
									if (!"".equals(result.getMessage())) {
										msg = result.getMessage();
									} else {
										msg = "请求超时";
									}
								}
							} else {
								msg = "请求超时，请稍后重试";
							}

						} else {
							msg = "抱歉，您当前的群数量已经超过最大限制！";
						}
					} else {
						if (!"".equals(xzcjqslsysconfigResult.getMessage())) {
							msg = xzcjqslsysconfigResult.getMessage();
						} else {
							msg = "服务器繁忙，请稍后重试";
						}
					}
				} else {
					msg = "服务器繁忙，请稍后重试";
				}

			} catch (SocketException e) {
				msg = "请求超时，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException be) {
				// The exception's own message becomes the dialog text; a null message means no
				// dialog is shown.
				msg = be.getMessage();
				be.printStackTrace();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				// Runs on every path, including exceptions, so the wait dialog always gets a close
				// request.
				closeWin();
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							bnDialog.show(msg, new View.OnClickListener() {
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
