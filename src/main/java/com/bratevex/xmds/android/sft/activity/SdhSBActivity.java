/*
 * Lets a user whose enterprise type is "3" declare an invoice total for the previous calendar
 * month. After the login check, which redirects with target "sdh", checkSB either shows a dialog
 * that sends other user types back to ShowMainActivity or starts GetInfoAction. GetInfoAction asks
 * the server for the user's filing state: code "0000" jumps to SearchResultActivity, and "0001"
 * builds the form through initView. Tapping submit runs SubMitDataAction on a new thread, which
 * validates through checkData and posts the total; on success it also moves to
 * SearchResultActivity. Worker threads reach the UI only through mHandler, and errors pass through
 * the shared msg field into toasts.
 */
package com.bratevex.xmds.android.sft.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SdhSBActivity extends BaseActivity implements View.OnClickListener {
	private Button outBtn, submitBtn;
	private TextView sbDate;
	private EditText fpTotal;
	/**
	 * initView fills these in yyyyMMdd form: firstDate and lastDate bound the previous month shown
	 * in sbDate, and nowDate holds today.
	 */
	private String firstDate, lastDate, nowDate;
	private String getNSTotal;
	private boolean isGetNS = true;// 初始化获取成功，这里区别获取过程中点击保存按钮
	private BNWaitDialog wd;
	private Handler mHandler = new Handler();
	private UserInfo userInfo;
	/**
	 * The field is shared by the worker threads and the posted Runnables. A posted toast reads it
	 * when it runs, not when it was posted.
	 */
	private String msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdhsp);
		cm = new MainMenu(SdhSBActivity.this, R.id.sdhsp);
		pop = cm.getMenu(touchListener, keyListener);
		wd = new BNWaitDialog();
		userInfo = UserInfo.getInstances();
		boolean isLogin = userInfo.isLogin();
		if (!isLogin) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			intent.putExtra("target", "sdh");
			startActivity(intent);
			finish();
		} else {
			this.checkSB();
		}
	}

	private void checkSB(){
		// Only type "3" may file. Writing "3".equals(...) means a null type does not throw and
		// goes to the rejection dialog.
		if("3".equals(userInfo.getEnterpriseType())){
			Thread t = new Thread(new GetInfoAction());
			t.start();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(SdhSBActivity.this);
			builder.setMessage("您的用户类型不符合当前申报要求");  
		    builder.setTitle("提示");  
		    // The OK button replaces this screen with the main screen, so a rejected user cannot
		    // stay on the form.
		    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		                public void onClick(DialogInterface dialog, int which) {  
		                	Intent intent = new Intent();
		    				intent.setClass(SdhSBActivity.this, ShowMainActivity.class);
		    				startActivity(intent);
		    				finish();
		                }  
		            }).create().show();
		}
	}
	/**
	 * Called only after the server reports "0001", so the views and the submit listener exist only
	 * from then on. Until then, submit cannot be tapped.
	 */
	public void initView() {
		sbDate = (TextView) findViewById(R.id.sdhsp_date);
		fpTotal = (EditText) findViewById(R.id.sdhsp_fp_ze);
		submitBtn = (Button) findViewById(R.id.sdhsp_submit_btn);
		submitBtn.setOnClickListener(this);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Calendar ca = Calendar.getInstance();
		// The month is shifted before the day is set to 1, so even on the 31st of a month the
		// result is day 1 of the previous month. Running in January rolls back to December of the
		// previous year.
		ca.add(Calendar.MONTH, -1);
		ca.set(Calendar.DATE, 1);
		firstDate = sdf.format(ca.getTime());

		Calendar ca1 = Calendar.getInstance();
		ca1.add(Calendar.MONTH, -1);
		// getActualMaximum measures the already shifted month, so lastDate is day 28 or 29 for
		// February and day 30 or 31 otherwise.
		ca1.set(Calendar.DATE, ca1.getActualMaximum(Calendar.DAY_OF_MONTH));
		lastDate = sdf.format(ca1.getTime());

		sbDate.setText(firstDate + "-" + lastDate);

		Calendar ca2 = Calendar.getInstance();
		nowDate = sdf.format(ca2.getTime());

	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.sdhsp_submit_btn:
			submitData();
			break;
		default:
			break;
		}
	}

	public void submitData() {
		Thread t = new Thread(new SubMitDataAction());
		t.start();

	}

	/**
	 * Runs on the submit worker thread, so its toasts go through mHandler. It returns true only
	 * for a non-empty total field and does not check that the text is a number.
	 */
	public boolean checkData() {// 提交前验证
		boolean result = false;
		// isGetNS starts true, so in that case only the total field decides the result.
		if (!isGetNS) {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(SdhSBActivity.this, "未能成功获取纳税总额",
							Toast.LENGTH_LONG).show();
				}
			});
		} else {
			String money1 = fpTotal.getText().toString();//发票总额

			if (money1 != null && !"".equals(money1)){
					result = true;
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(SdhSBActivity.this, "请输入发票总额",
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		return result;
	}
	
	class GetInfoAction implements Runnable{

		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
					wd.show(SdhSBActivity.this, "请稍后。。。", false, false);
				}
			});
			String userId = userInfo.getUserId();
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(SdhSBActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.searchState + "?id=" + userId;

				HttpPost httpRequest = new HttpPost(url);
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				// A non-200 status sets msg and returns, and the finally block shows the toast and
				// closes the dialog.
				if(httpResponse.getStatusLine().getStatusCode()!=200){
					msg = "服务器正忙";
					return;
				}
				String rpstr = EntityUtils.toString(httpResponse.getEntity());
				JSONObject resJson = new JSONObject(rpstr);
				if (resJson.has("code")) {
					String resCode = resJson.getString("code");
					if ("0000".equals(resCode)) {
						// 已经申报过
						Intent intent = new Intent();
						intent.setClass(SdhSBActivity.this, SearchResultActivity.class);
						startActivity(intent);
						finish();
						// The return still runs the finally block, which posts the dialog close
						// before this screen goes away.
						return;
					}else if ("0001".equals(resCode)) {
						// views may only be touched on the UI thread
						mHandler.post(new Runnable() {
							public void run() {
								initView();
							}
						});
					} else {
						// For any other code, the server's message is shown when one exists.
						// Without one, the thread returns silently.
						if (resJson.has("message")) {
							msg = resJson.getString("message");
							mHandler.post(new Runnable() {
								public void run() {
										Toast.makeText(SdhSBActivity.this, msg,
												Toast.LENGTH_SHORT).show();
								}
							});
						}
						return;
					}
				} else {
					mHandler.post(new Runnable() {
						public void run() {
								Toast.makeText(SdhSBActivity.this, "服务器正忙",
										Toast.LENGTH_SHORT).show();
							
						}
					});
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				msg = "服务器正忙";
				return;
			} finally{
				// The finally block runs on every exit, including the early returns, so a dialog
				// close is posted in every case.
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						public void run() {
								Toast.makeText(SdhSBActivity.this, msg,
										Toast.LENGTH_SHORT).show();
						}
					});
				}
				mHandler.post(new Runnable() {
					public void run() {
						wd.closeDialog();
					}
				});
			}
			
		}
		
	}
	
	
	
	class SubMitDataAction implements Runnable {
		public void run() {
				// When validation fails, nothing else is done: no dialog and no request.
				if (checkData()) {
					// msg is cleared so that a message left by GetInfoAction or an earlier submit
					// does not trigger the toast in the finally block.
					msg = null;
					mHandler.post(new Runnable() {
						public void run() {
							wd.show(SdhSBActivity.this, "请稍后。。。", false, false);
						}
					});
					try {
						HttpClient httpClient = HttpClientUtil.getSafeHttpClient(SdhSBActivity.this);
						// Only the invoice total and user name are URL-encoded. The other user
						// fields go in as they are, and taxAccount and encludetax are always sent as 0.
						String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":"
								+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
								+ APPUrl.apply + "?" + "userId="
								+ userInfo.getUserId() + "&totalAccount="
								+ URLEncoder.encode(fpTotal.getText().toString(), "UTF-8") + "&userType=" + userInfo.getEnterpriseType()
								+ "&userName=" + URLEncoder.encode(userInfo.getUsername(), "UTF-8") + "&taxAccount=0" + "&encludetax=0";

						HttpPost httpRequest = new HttpPost(url);
						HttpResponse httpResponse = httpClient.execute(httpRequest);
						int code = httpResponse.getStatusLine().getStatusCode();
						// The close is posted once the status line is read, before the body is
						// parsed.
						mHandler.post(new Runnable() {
							public void run() {
								wd.closeDialog();
							}
						});
						if (code == 200) {
							String rpstr = EntityUtils.toString(httpResponse.getEntity());
							JSONObject resJson = new JSONObject(rpstr);

							// Both "code" and "id" are required. The id is read, but its value is
							// not kept.
							if (resJson.has("code") && resJson.has("id")) {
								String code1 = resJson.getString("code");
								resJson.getString("id");

								// On success, a toast is posted and this screen is replaced by
								// SearchResultActivity.
								if ("0000".equals(code1)) {
									mHandler.post(new Runnable() {
										public void run() {
											Toast.makeText(SdhSBActivity.this, "缴纳成功",
													Toast.LENGTH_LONG).show();
										}
									});
									Intent intent = new Intent();
									intent.setClass(SdhSBActivity.this, SearchResultActivity.class);
									startActivity(intent);
									finish();
								} else {
									// A failure code stores the server message, or a fixed one, in
									// msg so the finally block shows it.
									if (resJson.has("message")) {
										msg = resJson.getString("message");
									} else {
										msg = "纳税失败";
									}

								}

							} else {
								// A reply missing either key gets a fixed toast posted directly,
								// and msg stays null.
								mHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(
												SdhSBActivity.this, "获取纳税总额失败",
												Toast.LENGTH_LONG).show();
									}
								});
							}
						} else {
							msg = "服务器正忙";
						}
					} catch (SocketTimeoutException e) {
						msg = "服务器正忙";
						return;
					} catch (SocketException e) {
						msg = "服务器正忙";
						return;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return;
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						msg = "服务器正忙";
						return;
					} catch (IOException e) {
						e.printStackTrace();
						msg = "服务器正忙";
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					} catch (BusinessRuntimeException e) {
						e.printStackTrace();
						return;
					} finally {
						// The dialog close and toast are posted only when a message was set;
						// successful submits rely on the earlier close.
						if (msg != null && !"".equals(msg)) {
							mHandler.post(new Runnable() {
								public void run() {
									wd.closeDialog();
									Toast.makeText(SdhSBActivity.this, msg,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}
		}

	}
}
