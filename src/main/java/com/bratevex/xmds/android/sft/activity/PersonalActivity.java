/*
 * Displays the logged-in user's profile. onCreate sends users who are not logged in to
 * LoginActivity with target "personal" and closes itself. Otherwise initView binds four text views
 * and starts a worker thread running getUserInfo. That runnable posts a wait dialog, sends an HTTP
 * POST with the user id in the query string, and on code "0000" with a usable id hands the JSON to
 * showData, which fills the views on the UI thread. Failures are stored in the shared msg field,
 * which the finally block turns into a toast.
 */
package com.bratevex.xmds.android.sft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.LoginActivity;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.sft.common.APPConstants;
import com.bratevex.xmds.android.sft.common.APPUrl;
import com.bratevex.xmds.android.sft.common.MainMenu;
import com.bratevex.xmds.android.sft.user.UserInfo;
import com.bratevex.xmds.android.utils.HttpClientUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalActivity extends BaseActivity {
	private UserInfo userInfo;
	private String msg;
	private BNWaitDialog wd;
	private JSONObject resJson;

	private TextView username;
	private TextView phoneNum;
	private TextView frxm;
	private TextView registAddress;

	/**
	 * Created while the activity is constructed on the UI thread, so every Runnable the worker
	 * posts here runs on the UI thread, where dialogs and views may be touched.
	 */
	private Handler mHandler = new Handler();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal);
		cm = new MainMenu(this, R.id.personal);
		pop = cm.getMenu(touchListener, keyListener);
		userInfo = UserInfo.getInstances();
		boolean isLogin = userInfo.isLogin();
		if (!isLogin) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			intent.putExtra("target", "personal");
			startActivity(intent);
			// finish() removes this screen, so no empty profile page is left behind the login
			// screen.
			finish();
		} else {
			initView();
		}
	}

	public void initView() {
		wd = new BNWaitDialog();
		username = (TextView) findViewById(R.id.personal_username);
		phoneNum = (TextView) findViewById(R.id.personal_phoneNum);
		frxm = (TextView) findViewById(R.id.personal_frxm);
		registAddress = (TextView) findViewById(R.id.personal_registAddress);

		// The blocking HTTP call runs on a plain thread because network I/O must stay off the UI
		// thread.
		Thread t = new Thread(new getUserInfo());
		t.start();
	}

	class getUserInfo implements Runnable {

		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
					wd.show(PersonalActivity.this, "请稍候。。。", false, false);
				}
			});
			try {
				HttpClient httpClient = HttpClientUtil
						.getSafeHttpClient(PersonalActivity.this);
				String url = APPConstants.SERVER_PROTOCOL
						+ APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.userInfo + "?userId="
						+ userInfo.getUserId();
				Log.e("URL", url);
				HttpPost httpRequest = new HttpPost(url);
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				int code = httpResponse.getStatusLine().getStatusCode();
				// The dialog close is posted as soon as any status code arrives, before the body
				// is parsed, so the success path never leaves it open.
				mHandler.post(new Runnable() {
					public void run() {
						wd.closeDialog();
					}
				});
				if (code == 200) {
					String rpstr = EntityUtils.toString(httpResponse
							.getEntity());
					Log.e("userinfo", rpstr);
					JSONObject resJson = new JSONObject(rpstr);
					// A reply lacking either "code" or "id" sets no msg, so it ends with no data
					// shown and no toast.
					if (resJson.has("code") && resJson.has("id")) {
						String id = resJson.getString("id");
						String resCode = resJson.getString("code");
						// An id that is empty or is the literal text "null" counts as missing and
						// goes to the message branch.
						if ("0000".equals(resCode) && id != null
								&& !"".equals(id) && !"null".equals(id)) {
							showData(resJson);
						} else {
							if (resJson.has("message")) {
								msg = resJson.getString("message");
							} else {
								msg = "修改失败";
							}

						}

					}
				} else {
					msg = "服务器正忙";
				}
			} catch (SocketTimeoutException e) {
				msg = "服务器正忙";
			} catch (ProtocolException e) {
				msg = "服务器正忙";
				return;
			} catch (SocketException e) {
				msg = "服务器正忙";
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			} catch (ClientProtocolException e) {
				msg = "服务器正忙";
				e.printStackTrace();
				return;
			} catch (IOException e) {
				msg = "服务器正忙";
				e.printStackTrace();
				return;
			} catch (JSONException e) {
				// JSON parsing happens only after the dialog close was posted, so printing the
				// trace leaves no dialog open; with no msg set, there is no toast.
				e.printStackTrace();
				return;
			} catch (BusinessRuntimeException e) {
				msg = e.getMessage();
				e.printStackTrace();
				return;
			} finally {
				// This close repeats the earlier one for failures thrown before the status line
				// was read, such as a timeout inside execute, where the earlier close was never
				// posted.
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						public void run() {
							wd.closeDialog();
							Toast.makeText(PersonalActivity.this, msg,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}

	}

	/**
	 * The JSON is kept in the resJson field because the posted Runnable reads it later on the UI
	 * thread. Each of the four keys is optional: a missing key leaves its view unchanged.
	 */
	public void showData(JSONObject json) {
		this.resJson = json;
		mHandler.post(new Runnable() {
			public void run() {
				try {
					if (resJson.has("username")) {
						// A value equal to the text "null" shows as blank. For example,
						// {"username":"null"} clears the view, while a missing "username" key
						// leaves it as it was.
						username.setText("null".equals(resJson.getString("username"))? "":resJson.getString("username"));
					}

					if (resJson.has("phoneNum")) {
						phoneNum.setText("null".equals(resJson.getString("phoneNum"))? "":resJson.getString("phoneNum"));
					}

					if (resJson.has("frxm")) {
						frxm.setText("null".equals(resJson.getString("frxm"))? "":resJson.getString("frxm"));
					}

					if (resJson.has("registAddress")) {
						registAddress.setText("null".equals(resJson.getString("registAddress"))? "":resJson.getString("registAddress"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

}
