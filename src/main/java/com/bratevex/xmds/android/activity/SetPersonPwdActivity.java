/*
 * Lets a logged-in user change their password: validates the three password fields, then sends the
 * MD5 hashes of the old and new password to the server from a background thread. On success, the
 * new hash replaces the stored one in LoginUserInfo, in SharedPreferences and in the loginuser
 * table. UI work from the worker threads goes through mHandler, and the fields msg and is_sft_user
 * carry results between threads and posted runnables. The submit button runs checkData and then
 * editorWqPwd. getData and editorPwd form a two-step path in which getData sets is_sft_user, which
 * editorPwd then reads.
 */
package com.bratevex.xmds.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.db.DBHelper;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.result.user.UserResult;
import com.bratevex.xmds.android.service.user.UserService;
import com.bratevex.xmds.android.sft.common.APPConstants;
import com.bratevex.xmds.android.sft.common.APPUrl;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.PasswordMD5;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.login.LoginUserDao;
import com.bratevex.xmds.android.vo.login.LoginUserVO;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SetPersonPwdActivity extends BratevexActivity {
	private EditText oldpwd, newpwd1, newpwd2;
	private Button backpwdset, savepwd;
	/**
	 * Raw field texts captured by checkData; the worker threads read the EditTexts again rather
	 * than these copies.
	 */
	private String old_pwd = "", new_pwd1 = "", new_pwd2 = "";
	private Handler mHandler = null;

	private LoginUserInfo loginUserInfo;
	private BNWaitDialog wd;
	private BNDialog dialog;
	/**
	 * Error text shared by the worker threads and the runnables they post; a non-empty value when
	 * a worker reaches its finally block triggers the error dialog.
	 */
	private String msg;
	/**
	 * Written only by getData and read by editorPwd; it stays null until getData has run.
	 */
	private Boolean is_sft_user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.setpersopwd);
		super.onCreate(savedInstanceState);
		initView();
	}

	public void initView() {
		mHandler = new Handler();
		wd = new BNWaitDialog();
		dialog = new BNDialog(this);
		backpwdset = (Button) findViewById(R.id.set_pwd_return);
		backpwdset.setOnClickListener(this);
		oldpwd = (EditText) findViewById(R.id.pwd_old);
		newpwd1 = (EditText) findViewById(R.id.pwd_new1);
		newpwd2 = (EditText) findViewById(R.id.pwd_new2);
		savepwd = (Button) findViewById(R.id.submit_pwd);
		savepwd.setOnClickListener(this);
		loginUserInfo = LoginUserInfo.getIntance();
	}

	/**
	 * 触屏点击事件
	 */
	public void onClick(View v) {
		// Return button: passes result code 30 with an empty Intent to the caller, then closes.
		if (v.getId() == R.id.set_pwd_return) {
			Intent data = new Intent();
			this.setResult(30, data);
			this.finish();
		}
		if (v.getId() == R.id.submit_pwd) {
			// Validation runs on the UI thread; the request runs on a new thread because
			// HttpClient.execute blocks.
			if (checkData()) {
				new Thread(new editorWqPwd()).start();
			}
		}
	}

	/**
	 * 验证原密码及新密码是否正确
	 */
	public boolean checkData() {
		boolean istrue = false;
		old_pwd = oldpwd.getText().toString();
		new_pwd1 = newpwd1.getText().toString();
		new_pwd2 = newpwd2.getText().toString();
		PasswordMD5 md5 = new PasswordMD5();
		// LoginUserInfo holds the old password as an MD5 hash, so the typed text is hashed before
		// the comparison; an empty field still reaches the empty check first.
		String old_pwd_md = md5.getMD5(old_pwd);
		// Checks run in a fixed order and only the first failure shows a dialog: old empty, old
		// hash mismatch, new empty, new too long, confirm empty, confirm differs.
		if (old_pwd == null || "".equals(old_pwd)) {
			dialog.show("原密码不能为空", new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.close();
				}
			});
		} else if (!old_pwd_md.equals(loginUserInfo.getPassword())) {
			dialog.show("原密码填写不正确", new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.close();
				}
			});
		} else {
			boolean oldPwd_istrue = true;
			if (new_pwd1 == null || "".equals(new_pwd1)) {
				dialog.show("新密码不能为空", new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.close();
					}
				});
			} else if (length(new_pwd1) > 50) {
				dialog.show("密码不能超过25个字", new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.close();
					}
				});
			} else {
				boolean newPwd1_istrue = true;
				if (new_pwd2 == null || "".equals(new_pwd2)) {
					dialog.show("确认密码不能为空", new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.close();
						}
					});
				} else if (!new_pwd1.equals(new_pwd2)) {
					dialog.show("两次密码填写不一致", new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.close();
						}
					});
				} else {
					// Only this branch returns true; the combined test below leaves the value
					// unchanged.
					istrue = true;
					if (oldPwd_istrue && newPwd1_istrue && istrue) {
						istrue = true;
					}
				}
			}
		}
		return istrue;
	}

	/**
	 * 中文字符长度
	 */
	public static double length(String value) {
		double valueLength = 0;
		String chinese = "[\u4e00-\u9fa5]";
		// 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1
		for (int i = 0; i < value.length(); i++) {
			// 获取一个字符
			String temp = value.substring(i, i + 1);
			// 判断是否为中文字符
			if (temp.matches(chinese)) {
				// 中文字符长度为2
				valueLength += 2;
			} else {
				// 其他字符长度为1
				valueLength += 1;
			}
		}
		return Math.ceil(valueLength);
	}

	/**
	 * Android dialogs belong to the UI thread, so a worker thread closes the wait dialog by
	 * posting to mHandler.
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
	 * Checks the stored credentials against the login URL, sending the user code and stored hash
	 * as query parameters. It only sets is_sft_user or msg and starts no further work.
	 */
	class getData implements Runnable {

		public void run() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// 显示等待页面
					wd.show(SetPersonPwdActivity.this, "正在验证用户，请稍候", false,
							false);
				}
			});
			try {
				/**
				 * WebService服务
				 */
				HttpClient httpClient = HttpClientUtil
						.getSafeHttpClient(SetPersonPwdActivity.this);
				StringBuilder url = new StringBuilder(
						APPConstants.SERVER_PROTOCOL).append(
						APPConstants.SERVER_IP).append(":");
				url.append(APPConstants.SERVER_PORT)
						.append(APPConstants.SERVER_NAME)
						.append(APPUrl.loginUrl).append("?username=")
						.append(loginUserInfo.getUser_code())
						.append("&password=")
						.append(loginUserInfo.getPassword());
				HttpPost request = new HttpPost(url.toString());
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();
				// 请求成功获得相应数据
				if (statusCode == 200) {
					String reString = UnGzip.getInpustreamAsString(response
							.getEntity().getContent());
					JSONObject json = new JSONObject(reString);
					if (json.has("code") && json.has("id")) {
						String code = json.getString("code");
						String id = json.getString("id");
						// Only code "0000" together with an id that is non-empty and not the text
						// "null" marks the user true; any other reply, including one without these
						// keys, marks it false.
						if("0000".equals(code) && id != null && !"".equals(id) && !"null".equals(id)){
							is_sft_user = true;
						}else{
							is_sft_user = false;
						}
					} else {
						is_sft_user = false;
					}
				} else {
					// A non-200 status leaves is_sft_user unchanged and reports the busy message.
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
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				// 关闭等待页面
				wd.closeDialog();
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// 显错误对话框
							dialog.show(msg, new OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							});
						}
					});
				}
			}
		}
	}

	/**
	 * First stage of a two-stage change: for users marked by getData it calls the first server,
	 * and the second stage runs only after that server succeeds; other users go straight to
	 * editorWqPwd.
	 */
	class editorPwd implements Runnable {

		public void run() {
			// 显示等待页面
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// 显示等待页面
					wd.show(SetPersonPwdActivity.this, false, false);
				}
			});
			try {
				String pwd1 = newpwd1.getText() + "";
				String pwd2 = newpwd2.getText() + "";
				String pwd = oldpwd.getText() + "";
				PasswordMD5 md5p = new PasswordMD5();
				String pwd_md = md5p.getMD5(pwd);
				String pwd1_md = md5p.getMD5(pwd1);
				String pwd2_md = md5p.getMD5(pwd2);
				// Unboxing the Boolean throws if getData never set it; the generic catch then
				// reports the busy message.
				if(is_sft_user){
					/**
					 * WebService服务
					 */
					HttpClient httpClient = HttpClientUtil.getSafeHttpClient(SetPersonPwdActivity.this);
					StringBuilder url = new StringBuilder(
							APPConstants.SERVER_PROTOCOL).append(
							APPConstants.SERVER_IP).append(":");
					url.append(APPConstants.SERVER_PORT)
							.append(APPConstants.SERVER_NAME)
							.append(APPUrl.pwdeditor).append("?pw1=")
							.append(pwd1_md).append("&pw2=").append(pwd2_md).append("&password=").append(pwd_md).append("&username=").append(loginUserInfo.getUser_code());
					HttpPost request = new HttpPost(url.toString());
					request.addHeader("Accept-Encoding", "gzip, deflate");
					HttpResponse response = httpClient.execute(request);
					int statusCode = response.getStatusLine().getStatusCode();
					// 请求成功获得相应数据
					if (statusCode == 200) {
						String reString = UnGzip.getInpustreamAsString(response
								.getEntity().getContent());
						JSONObject json = new JSONObject(reString);
						if(json.has("code") && json.has("id")){
							String code = json.getString("code");
							String id = json.getString("id");
							if("0000".equals(code) && id != null && !"".equals(id) && !"null".equals(id)){
								// Success hands off to editorWqPwd on a new thread, which shows
								// and manages its own wait dialog.
								new Thread(new editorWqPwd()).start();
							}else{
								msg = "修改密码失败！";
							}
						}else{
							msg = "修改密码失败！";
						}
					} else {
						msg = "服务器繁忙，请稍后重试";
					}
				}else{
					new Thread(new editorWqPwd()).start();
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
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				// With an error, the wait dialog is closed and the message is shown in one
				// runnable on the UI thread.
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// 关闭等待页面
							wd.closeDialog();
							// 显错误对话框
							dialog.show(msg, new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.close();
								}
							});
						}
					});
				} else {
					// 关闭等待页面
					wd.closeDialog();
				}
			}
		}
	}
	
	/**
	 * Second stage and the path used by the submit button: posts a form to the change-password
	 * endpoint and updates every local copy of the password hash on success.
	 */
	class editorWqPwd implements Runnable {

		public void run() {
			// Clears any error left by an earlier attempt so a stale message is not shown after
			// this run.
			msg = null;
			// 显示等待页面
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// 显示等待页面
					wd.show(SetPersonPwdActivity.this, "正在请求服务器，请稍候", false,
							false);
				}
			});
			try {
				String pwd1 = newpwd1.getText() + "";
				String pwd2 = newpwd2.getText() + "";
				String pwd = oldpwd.getText() + "";
				PasswordMD5 md5p = new PasswordMD5();
				String pwd_md = md5p.getMD5(pwd);
				String pwd1_md = md5p.getMD5(pwd1);
				/**
				 * WebService服务
				 */
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(SetPersonPwdActivity.this);
				// The endpoint comes from the APPConstants and APPUrl classes in the common
				// package, not from the sft.common ones imported above.
				StringBuilder url = new StringBuilder(
						com.bratevex.xmds.android.common.APPConstants.SERVER_PROTOCOL).append(
								com.bratevex.xmds.android.common.APPConstants.SERVER_IP).append(":");
				url.append(com.bratevex.xmds.android.common.APPConstants.SERVER_PORT)
						.append(com.bratevex.xmds.android.common.APPConstants.SERVER_NAME)
						.append(com.bratevex.xmds.android.common.APPUrl.pwdeditor);
				HttpPost request = new HttpPost(url.toString());
				// The IDs and both hashes go in a UTF-8 URL-encoded form body, not in the query
				// string.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
				params.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));
				params.add(new BasicNameValuePair("oldpassword", pwd_md));
				params.add(new BasicNameValuePair("newpassword", pwd1_md));
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();
				// 请求成功获得相应数据
				if (statusCode == 200) {
					String reString = UnGzip.getInpustreamAsString(response
							.getEntity().getContent());
					UserService usreService = new UserService();
					UserResult result = usreService.getUser(reString);
					// UserService parses the body; only code "0000" counts as success.
					if("0000".equals(result.getCode())){
						//修改成功后，修改本地数据库中存储的手机登陆密码数据
						loginUserInfo.setPassword(pwd1_md);    //修改内存中的登陆密码
						DBHelper helper = DBHelper.getInstance(SetPersonPwdActivity.this);// 获得helper
						SharedPreferences sh = getSharedPreferences("LOGIN_INFO", Context.MODE_PRIVATE);
						sh.edit().putString("PWD", pwd1_md).commit();   //修改缓存中的登陆密码
						// The username is read from the stored row before the table is cleared
						// below. It falls back to the USER preference, or "" when neither exists.
						LoginUserVO stored = new LoginUserDao(SetPersonPwdActivity.this).getLoginUser();
						String username = stored != null ? stored.getUsername() : sh.getString("USER", "");
						// Serializes this write with any other code that locks the same helper
						// instance.
						synchronized(helper)
						{
							SQLiteDatabase dbV = helper.getWritableDatabase();// 获得数据库实例
							// Single quotes are doubled so the values stay inside the SQL string
							// literals.
							String username_str = username.replace("'", "''");
							String pwd1_str = pwd1_md.replace("'", "''");
							String sql_loginuser = "INSERT INTO loginuser(username,password) VALUES ('"
									+ username_str + "','" + pwd1_str + "')";
							// All rows are deleted first, so after the insert the table holds one
							// row with the username and new hash.
							dbV.delete("loginuser", null, null);
							dbV.execSQL(sql_loginuser);
							if (dbV != null && dbV.isOpen()) {
								dbV.close();
							}
						}
						// The success dialog is posted to the UI thread; OK starts a new instance
						// of this screen and finishes the current one, which leaves an empty form.
						mHandler.post(new Runnable(){
							public void run(){
								dialog.show("修改成功！", new OnClickListener(){
									@Override
									public void onClick(View v) {
										dialog.close();
										Intent intent = new Intent(SetPersonPwdActivity.this, SetPersonPwdActivity.class);
										SetPersonPwdActivity.this.startActivity(intent);
										SetPersonPwdActivity.this.finish();
									}
								});
							}
						});
					}else{
						// The server's own message is preferred; an empty or missing one falls
						// back to the busy message.
						if(result.getMessage() != null && !"".equals(result.getMessage())){
							msg = result.getMessage();
						}else{
							msg = "服务器繁忙，请稍后重试";
						}
					}
				} else {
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
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				// 关闭等待页面
				closeWin();
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							wd.closeDialog();
							// 显错误对话框
							dialog.show(msg, new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.close();
								}
							});
						}
					});
				}
			}
		}
	}
}
