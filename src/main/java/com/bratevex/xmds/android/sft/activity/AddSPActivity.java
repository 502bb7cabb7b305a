/*
 * Screen for declaring an amount for the previous calendar month. onCreate builds the view and
 * menu, then sends a user who is not logged in to the login screen, or runs checkSB. For
 * enterprise type "2", checkSB starts GetInfoAction on a worker thread to ask the server for the
 * user's state. The submit button starts SubMitDataAction on another thread, which validates with
 * checkData and posts the amount. Worker threads change the UI only through mHandler posts, and
 * failures are reported through the shared msg field, which the posted toasts read when they run.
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
import java.net.URLEncoder;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSPActivity extends BaseActivity implements View.OnClickListener {

	private Button outBtn;

	private TextView sbDate;

	private EditText fpTotal;

	private Button submitBtn;

	private String firstDate;

	private String lastDate;

	private String nowDate;
	
	private BNWaitDialog wd;

	/**
	 * Checked by checkData: while this is false, submission is refused with a toast. It starts
	 * true.
	 */
	private boolean isGetNS = true;
	
	private UserInfo userInfo;

	/**
	 * Error text shared by both worker actions. Posted Runnables read it when they run on the main
	 * thread, not when they are posted.
	 */
	private String msg;

	private String getNSTotal;

	/**
	 * Created during field initialization on the main thread, so its posts run on the main looper.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sp);
		initView();
		// cm and pop must be set before any menu key press, because BaseActivity dereferences pop
		// in its key and touch handlers.
		cm=new MainMenu(this,R.id.sp);
		pop=cm.getMenu(touchListener, keyListener);
		wd=new BNWaitDialog();
		userInfo=UserInfo.getInstances();
		boolean isLogin=userInfo.isLogin();
		if(isLogin){
			checkSB();
		}else{
			Intent intent=new Intent();
			intent.setClass(this, LoginActivity.class);
			intent.putExtra("target", "czzs");
			startActivity(intent);
			// The screen is finished right after login is started, so it does not stay on the back
			// stack.
			this.finish();
		}			
	}
	
	
	public void checkSB(){
		// Only enterprise type "2" may declare. Any other value, including null, shows a dialog
		// whose button opens ShowMainActivity and finishes this screen.
		if("2".equals(userInfo.getEnterpriseType())) {
			new Thread(new GetInfoAction()).start();
		}else{
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setMessage("您的用户类型不符合当前申报要求");
            builder.setTitle("提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
     			
     			@Override
     			public void onClick(DialogInterface dialog, int which) {
     				Intent intent =new Intent();
     				intent.setClass(AddSPActivity.this, ShowMainActivity.class);
     				startActivity(intent);
     				AddSPActivity.this.finish();
     			}
            }).create().show();
		}
		
	}

	public void initView() {
		sbDate = (TextView) findViewById(R.id.sp_date);
		fpTotal = (EditText) findViewById(R.id.sp_fp_ze);
		submitBtn = (Button) findViewById(R.id.submit_btn);
		submitBtn.setOnClickListener(this);
		// ca moves back one month, and gcLast takes day 1 of that month as firstDate. ca then
		// moves forward one month, goes to day 1 and back one day, which gives the last day of the
		// previous month as lastDate. Calendar carries the year, so in January both dates fall in
		// December of the year before.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Calendar cal = Calendar.getInstance();
		GregorianCalendar gcLast = (GregorianCalendar) Calendar.getInstance();
		Calendar ca = Calendar.getInstance();
		ca.setTime(new Date());// 设置时间为当前时间
		ca.add(Calendar.MONTH, -1);// 月份减1
		Date lastMonth = ca.getTime(); // 结果 ，上个月
		gcLast.setTime(lastMonth);
		gcLast.set(Calendar.DATE, 1);// 把日期设置为当月第一天
		firstDate = format.format(gcLast.getTime());
		ca.add(Calendar.MONTH, 1);// 设置时间为下个月
		ca.set(Calendar.DATE, 1);// 天数设置为当月的一号
		ca.add(Calendar.DATE, -1);// 天数减一号，即上个月的最后一天
		lastDate = format.format(ca.getTime()); // 结果
		sbDate.setText(firstDate + "-" + lastDate);
		Calendar call = Calendar.getInstance();
		nowDate = format.format(call.getTime());
	}

	public void onClick(View v) {
		if (v.getId() == R.id.submit_btn) {
			submitData();
		}
	}

	public void submitData() {
		new Thread(new SubMitDataAction()).start();
	}

	/**
	 * Runs on the submit worker thread, so its warnings are posted as toasts. It returns true only
	 * when isGetNS holds and the amount field is non-empty. The amount is not checked as a number
	 * here.
	 */
	public boolean checkData() {
		boolean isSuc = false;
		if (!isGetNS) {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(AddSPActivity.this, "正在查询，请稍后",
							Toast.LENGTH_LONG).show();
				}
			});

		} else {
			String money = fpTotal.getText().toString();
			if (money == null || "".equals(money)) {
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(AddSPActivity.this, "请填写申报金额",
								Toast.LENGTH_LONG).show();
					}
				});
			} else {
				isSuc = true;
			}
		}
		return isSuc;
	}

	class GetInfoAction implements Runnable{

		/**
		 * Shows the wait dialog and posts the user id to the searchState URL. A JSON code of 0000
		 * opens SearchResultActivity and finishes this screen, 0001 leaves the form open with no
		 * message, and any other code toasts the server's message.
		 */
		public void run() {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					wd.show(AddSPActivity.this, "正在查询请稍候。。。", false, false);
				}
			});
			String userId=userInfo.getUserId();
			try {
				HttpClient httpClient=HttpClientUtil.getSafeHttpClient(AddSPActivity.this);
				String url=APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.searchState+"?id="+userId;
				HttpPost request=new HttpPost(url);
				// Any failure from here on, including unparsable JSON, lands in the catch below
				// and sets the busy message.
				HttpResponse response=httpClient.execute(request);
				if(response.getStatusLine().getStatusCode()==200){
					String rpstr=EntityUtils.toString(response.getEntity());
					JSONObject resJson=new JSONObject(rpstr);
					if(resJson.has("code")){
						String resCode=resJson.getString("code");
						if("0000".equals(resCode)){
							Intent intent=new Intent();
							intent.setClass(AddSPActivity.this, SearchResultActivity.class);
							AddSPActivity.this.startActivity(intent);
							AddSPActivity.this.finish();							
						}else if("0001".equals(resCode)){
							
						}	
						else{
							if(resJson.has("message")){
								msg=resJson.getString("message");
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(AddSPActivity.this, msg, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
						
					}else{
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(AddSPActivity.this, "", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}else{
					msg="服务器正忙";
				}
			}catch(Exception e){
				e.printStackTrace();
				msg="服务器正忙";
			} finally {
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(AddSPActivity.this, msg, Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						wd.closeDialog();
					}
				});
			}
			
		}
		
	}
	
	class SubMitDataAction implements Runnable {
		public void run() {
			if (checkData()) {
				// Cleared so that an error from an earlier submit is not shown again.
				msg = null;
				
				mHandler.post(new Runnable() {
						
					@Override
					public void run() {
							wd.show(AddSPActivity.this, "正在申报，请稍后。。。", false, false);
					}
				});
				
				try {
					HttpClient httpClient = HttpClientUtil
							.getSafeHttpClient(AddSPActivity.this);					
					// The query carries the user id, the raw amount text, the enterprise type and
					// the URL-encoded username, plus the fixed values taxAccount=0 and
					// encludetax=1.
					String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP
							+ ":" + APPConstants.SERVER_PORT
							+ APPConstants.SERVER_NAME + APPUrl.apply+"?userId="+userInfo.getUserId()
							+"&totalAccount="+fpTotal.getText().toString()
							+"&userType="+userInfo.getEnterpriseType()
							+"&userName="+URLEncoder.encode(userInfo.getUsername(), "UTF-8")
							+"&taxAccount=0&encludetax=1";

					HttpPost httpPost = new HttpPost(url);
					HttpResponse res = httpClient.execute(httpPost);
					int statusCode = res.getStatusLine().getStatusCode();
					// The dialog is closed as soon as any HTTP status arrives, before the body is
					// read.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							wd.closeDialog();
						}
					});
					if (statusCode == 200) {
						String rpstr=EntityUtils.toString(res.getEntity());
						JSONObject resJson=new JSONObject(rpstr);
						if(resJson.has("code")){
							String resultCode=resJson.getString("code");
							
							// On 0000 the screen moves to SearchResultActivity and finishes. Any
							// other code keeps the form open and sets msg from the server's
							// message or a fallback.
							if("0000".equals(resultCode)){
								mHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(AddSPActivity.this, "申报成功",
												Toast.LENGTH_LONG).show();
									}
								});
								
								Intent intent=new Intent();
								intent.setClass(AddSPActivity.this, SearchResultActivity.class);
								AddSPActivity.this.startActivity(intent);
								AddSPActivity.this.finish();
							}else{
								if(resJson.has("message")){
									msg=resJson.getString("message");
								}else{
									msg="服务器失败";
								}
							}
						}else{
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(AddSPActivity.this, "", Toast.LENGTH_LONG).show();
								}
							});
						}
						
					} else {
						msg="服务器正忙";
					}
				} catch (SocketTimeoutException e) {
					msg="\u0368服务器正忙";
				} catch (SocketException e) {
					msg="服务器正忙";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					msg="服务器正忙";
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					msg="服务器正忙";
				} catch (IOException e) {
					e.printStackTrace();
					msg="服务器正忙";
				}catch(JSONException e){
					e.printStackTrace();
				}catch(BusinessRuntimeException e){
					e.printStackTrace();
				} finally {
					// Errors only show a toast when msg was set. Exceptions that only print a
					// stack trace show none.
					if (msg != null && !"".equals(msg)) {
						
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// The dialog is closed again here because an exception thrown
								// before the response arrives leaves it open.
								wd.closeDialog();
								Toast.makeText(AddSPActivity.this, msg, Toast.LENGTH_LONG)
										.show();
							}
						});
					}
					
				}
			}
			
		}
	}

}
