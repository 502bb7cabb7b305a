/*
 * Screen for creating a group: the user types a name and an intro and builds a list of up to ten
 * custom labels shown in a grid, where tapping a label removes it. Lengths are measured by length,
 * which counts each CJK ideograph as two units. Pressing save checks the inputs on the UI thread,
 * joins the labels into one comma-separated string and starts saveGroup on a new thread. That
 * thread fetches a server config value and compares it with the number of matching groups in the
 * local GroupDAO, and only then posts the new group; on success it stores the group locally,
 * restarts IMMessageGetService and opens QuanziListActivity. UI work from the thread goes through
 * mHandler, and the shared field msg carries any error back to be shown in a dialog.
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
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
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
 * 添加圈子,定制圈子
 *
 */
public class QuanziAddActivity extends BratevexActivity implements AdapterView.OnItemClickListener {
	private LinearLayout LinearLayout_savelabel;
	private TextView textView_save;
	private ImageButton imageButton_back;
	private GridView gridView;
	private SimpleAdapter simpleAdapter;
	/**
	 * Backing data for simpleAdapter; each entry is a map with the single key "name" holding one
	 * label, and onClick keeps it at ten entries or fewer.
	 */
	private List<Map<String, Object>> list;
	private EditText editText_name;
	private EditText editText_intro;
	private String quanzi_name;
	private String quanzi_intro;
	/**
	 * Error text set by saveGroup on the worker thread and read by the posted dialog runnable;
	 * null or empty after a run means the save succeeded and no dialog is shown.
	 */
	private String msg;
	private BNWaitDialog wd;
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper; every UI
	 * change made from saveGroup goes through it.
	 */
	private Handler mHandler = new Handler();
	private EditText editText_zdylabel;
	private BNDialog bnDialog;
	/**
	 * Comma-joined label names, rebuilt by getLabels just before saving and sent as the labels
	 * form field.
	 */
	private String labels;
	private LoginUserInfo loginUserInfo;
	private GroupDAO groupDAO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quanzi_add);
		// initView must run first, because it creates list and gridView, which the adapter and
		// setAdapter below need.
		initView();
		simpleAdapter = new SimpleAdapter(this, list,
				R.layout.quanzi_label_item, new String[] { "name" },
				new int[] { R.id.quanzi_item_label_name });
		gridView.setAdapter(simpleAdapter);
	}

	public void addData(Map<String, Object> map) {

		list.add(map);

	}

	private void initView() {
		LinearLayout_savelabel = (LinearLayout) findViewById(R.id.label_quanzi);
		LinearLayout_savelabel.setOnClickListener(this);
		textView_save = (TextView) findViewById(R.id.save_quanzi);
		textView_save.setOnClickListener(this);
		editText_name = (EditText) findViewById(R.id.quanzi_add_name);
		editText_intro = (EditText) findViewById(R.id.quanzi_add_intro);
		editText_zdylabel = (EditText) findViewById(R.id.quanzi_add_label);
		imageButton_back = (ImageButton) findViewById(R.id.back_savequanzi);
		imageButton_back.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.quanzilabel_gridView);
		gridView.setOnItemClickListener(this);
		list = new ArrayList<Map<String, Object>>();
		wd = new BNWaitDialog();
		bnDialog = new BNDialog(this);
		labels = "";
		loginUserInfo = LoginUserInfo.getIntance();
		groupDAO = new GroupDAO(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping a label cell removes that label; the item returned is the same HashMap that
		// onClick added.
		if (parent.getId() == R.id.quanzilabel_gridView) {
			Map<String, Object> map = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			// delData matches by name, so with duplicate labels the first one with that name is
			// removed, which looks the same in the grid.
			delData(map);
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
		if (v.getId() == R.id.label_quanzi) {
			// The count check comes first, so there are never more than ten labels, and an
			// eleventh add shows the limit toast even if the text is empty.
			if (list.size() < 10) {
				final String name = editText_zdylabel.getText().toString();
				// The limit is in length units, so ten units is five CJK ideographs or ten other
				// characters; for example "圈子ab" measures 2+2+1+1 = 6 and is accepted.
				if (length(name) > 10) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {

							Toast.makeText(QuanziAddActivity.this, "标签内容不能超过5个汉字",
									Toast.LENGTH_SHORT).show();

						}
					});
				} else if ("".equals(name)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {

							Toast.makeText(QuanziAddActivity.this, "请输入自定义圈子标签内容",
									Toast.LENGTH_SHORT).show();

						}
					});
				} else {
					// New labels are not checked against existing ones, so duplicates are allowed.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", name);
					addData(map);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							simpleAdapter.notifyDataSetChanged();
							// Clearing the input after the refresh lets the user type the next
							// label.
							editText_zdylabel.setText("");
						}
					});
				}
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						Toast.makeText(QuanziAddActivity.this, "最多只能添加十个标签",
								Toast.LENGTH_SHORT).show();

					}
				});
			}
		}
		if (v.getId() == R.id.save_quanzi) {
			// Labels are joined before validation, so labels is rebuilt on every save attempt,
			// even one that then fails a check.
			getLabels();
			quanzi_name = editText_name.getText().toString();
			quanzi_intro = editText_intro.getText().toString();
			// Checks run in this order and only the first failure is reported: name over 16 units
			// (eight ideographs), empty name, empty intro, intro over 400 units (200 ideographs).
			if (length(quanzi_name) > 16) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						Toast.makeText(QuanziAddActivity.this, "圈子名称不能超过八个汉字",
								Toast.LENGTH_SHORT).show();

					}
				});

			} else if ("".equals(quanzi_name)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						Toast.makeText(QuanziAddActivity.this, "圈子名称不能为空",
								Toast.LENGTH_SHORT).show();

					}
				});

			} else if ("".equals(quanzi_intro)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						Toast.makeText(QuanziAddActivity.this, "圈子简介不能为空",
								Toast.LENGTH_SHORT).show();

					}
				});
			} else if (length(quanzi_intro) > 400) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						Toast.makeText(QuanziAddActivity.this, "圈子简介不能超过200个汉字",
								Toast.LENGTH_SHORT).show();

					}
				});

			} else {
				// Network work runs off the main thread, and each tap that passes validation
				// starts its own thread.
				new Thread(new saveGroup()).start();
			}

		}
		if (v.getId() == R.id.back_savequanzi) {
			this.finish();
		}
	}

	/**
	 * Removes only the first entry whose name equals the given map's name; if nothing matches, the
	 * list is unchanged.
	 */
	public void delData(Map<String, Object> map) {
		for (int i = 0; i < list.size(); i++) {

			if (list.get(i).get("name").equals(map.get("name"))) {

				list.remove(i);
				break;
			}
		}
	}

	/**
	 * Joins names with commas and no trailing separator, so [a, b, c] gives "a,b,c" and an empty
	 * list gives "".
	 */
	public void getLabels() {
		labels = "";
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				if (i == 0) {
					labels += list.get(i).get("name");
				} else {
					labels += "," + list.get(i).get("name");
				}
			}
		}
	}

	class saveGroup implements Runnable {
		public void run() {
			// Cleared first so that an error left over from an earlier attempt is not shown after
			// a success.
			msg = null;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					wd.show(QuanziAddActivity.this, "正在保存数据，请稍候", false,
							false);
				}
			});
			try {
				HttpClient httpClient = HttpClientUtil
                        .getSafeHttpClient(QuanziAddActivity.this);

                String url_sys = APPConstants.SERVER_PROTOCOL
                        + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT
                        + APPConstants.SERVER_NAME + APPUrl.qrySysConfig;
                HttpPost request_sys = new HttpPost(url_sys);

                List<NameValuePair> nvps_sys = new ArrayList<NameValuePair>();
                // Asks the server for a single config entry by key; its value is parsed below as
                // an integer limit.
                nvps_sys.add(new BasicNameValuePair("key", "yhcjqzsl"));
                request_sys.setEntity(new UrlEncodedFormEntity(nvps_sys,
                        HTTP.UTF_8));

                HttpResponse response_sys = httpClient.execute(request_sys);
                if (response_sys.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String rpstr_sys = EntityUtils.toString(response_sys.getEntity());
                    SysconfigService sysService = new SysconfigService();
                    SysconfigResult sysResult = sysService.getSysconfig(rpstr_sys);

                    // Only "0000" counts as success; any other non-empty code is itself shown to
                    // the user as the error text.
                    if("0000".equals(sysResult.getCode())){
                        Map<String,String> parammap = new HashMap<String, String>();
                        parammap.put("org_id", loginUserInfo.getOrg_id());
                        parammap.put("type", "4");
                        parammap.put("current_user_id", loginUserInfo.getUser_id());
                        // Counts groups of type 4 stored locally for this org and user, and it is
                        // this local count, not a server count, that is compared with the limit.
                        List<Group> list_group = groupDAO.qryListByParms(parammap);
                        // Creation is allowed only while the count is below the limit, so limit 5
                        // with 4 local groups passes and 5 groups is rejected; a non-numeric value
                        // throws NumberFormatException, which falls to the generic catch below.
                        if(Integer.parseInt(sysResult.getValue())>list_group.size()){
                            String url = APPConstants.SERVER_PROTOCOL
                                    + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT
                                    + APPConstants.SERVER_NAME + APPUrl.saveGroup;
                            HttpPost request = new HttpPost(url);

                            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                            nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));
                            nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
                            nvps.add(new BasicNameValuePair("group_type", "4"));
                            nvps.add(new BasicNameValuePair("group_name", quanzi_name));
                            nvps.add(new BasicNameValuePair("intro", quanzi_intro));
                            nvps.add(new BasicNameValuePair("group_state", "2"));
                            nvps.add(new BasicNameValuePair("labels", labels));
                            request.setEntity(new UrlEncodedFormEntity(nvps,
                                    HTTP.UTF_8));
                            // Gzip is requested, so this body is read through UnGzip rather than
                            // EntityUtils as for the config response.
                            request.addHeader("Accept-Encoding", "gzip, deflate");

                            HttpResponse response = httpClient.execute(request);
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
                                GroupService groupService = new GroupService();
                                GroupResult result = groupService.getAddGroup(rpstr);
                                if ("0000".equals(result.getCode())) {
                                    // The group is written locally with the server-issued id, so
                                    // it counts toward the limit on the next attempt.
                                    groupDAO.add(result.getGroup_id(), quanzi_name,
                                            null, "1", loginUserInfo.getOrg_id(), "3",
                                            loginUserInfo.getUser_id(), "4");
                                    //更新群聊相关接收信息
                                    Intent itent = new Intent(QuanziAddActivity.this, IMMessageGetService.class);
                                    // Stopping and then starting restarts IMMessageGetService
                                    // instead of leaving an already running instance untouched.
                                    QuanziAddActivity.this.stopService(itent);
                                    QuanziAddActivity.this.startService(itent);
                                    Intent intent_quanzi = new Intent();
                                    intent_quanzi.setClass(QuanziAddActivity.this,
                                            QuanziListActivity.class);
                                    startActivity(intent_quanzi);
                                    // msg stays null on this path, so the finally block shows no
                                    // dialog.
                                    finish();
                                } else if (result.getMessage() != null
                                        && !"".equals(result.getMessage())) {
                                    // The server's own message is preferred, and the generic text
                                    // covers a missing or empty one.
                                    msg = result.getMessage();
                                } else {
                                    msg = "服务器正忙，请稍后重试";
                                }

                            } else {
                                msg = "服务器正忙，请稍后重试";
                            }
                        }else{
                            msg = "抱歉，您当前的圈子数量已经超过最大限制！";
                        }
                    }else{
                        if(sysResult.getCode()!=null&&!"".equals(sysResult.getCode())){
                            msg = sysResult.getCode();
                        }else{
                            msg = "服务器繁忙，请稍后重试";
                        }
                    }
                }else{
                    msg = "服务器繁忙，请稍后重试";
                }
			} catch (SocketException e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "版本检查通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				// The exception's message becomes the dialog text.
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				// Runs on every path; posted runnables run in order on the main thread, so the
				// wait dialog is closed before bnDialog appears.
				closeWin();
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							wd.closeDialog();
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

	/**
	 * Posts instead of closing directly because it is called from the worker thread.
	 */
	private void closeWin() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				wd.closeDialog();
			}
		});
	}

	/**
	 * Counts each char in U+4E00 to U+9FA5 as 2 and any other char as 1, so "A1中" gives 1+1+2 = 4
	 * and an empty string gives 0. A character outside the Basic Multilingual Plane is two chars
	 * and counts as 2. The sum is already whole, so ceil leaves it unchanged.
	 */
	public static double length(String value) {
		double valueLength = 0;
		String chinese = "[\u4e00-\u9fa5]";
		for (int i = 0; i < value.length(); i++) {
			// A one-char substring is needed because matches must match the whole string, so the
			// pattern tests a single char.
			String temp = value.substring(i, i + 1);
			if (temp.matches(chinese)) {
				valueLength += 2;
			} else {
				valueLength += 1;
			}
		}
		return Math.ceil(valueLength);
	}
}
