/*
 * Shows the user's current declaration and lets them change it or confirm its amount. onCreate
 * sends a logged-out user to LoginActivity with target sbcx and finishes. Otherwise GetInfoAction
 * fetches the declaration status for the user id on a worker thread. A 0000 reply goes to
 * showInfo, which fills the views and stores the record id in ID; a 0001 reply offers to start a
 * new declaration. The modify button passes ID as TAX_ID to an edit screen chosen by enterprise
 * type. The confirm button runs SureApplyMoney, which reloads this screen on success. Workers
 * reach the UI only through mHandler and share msg and msg2 with the Runnables they post.
 */
package com.bratevex.xmds.android.sft.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.LoginActivity;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.sft.common.APPConstants;
import com.bratevex.xmds.android.sft.common.APPUrl;
import com.bratevex.xmds.android.sft.common.MainMenu;
import com.bratevex.xmds.android.sft.user.UserInfo;
import com.bratevex.xmds.android.utils.HttpClientUtil;

import java.io.Serializable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申报结果
 *
 */
public class SearchResultActivity extends BaseActivity implements View.OnClickListener,Serializable {
	
	/**
	 * Error text from GetInfoAction, read by the toast Runnable posted in its finally block.
	 */
	private String msg;
	/**
	 * Error text from SureApplyMoney, kept apart from msg so the two workers do not share one
	 * field.
	 */
	private String msg2;
	/**
	 * Bound to the main thread at construction, so posted Runnables can touch views and dialogs.
	 */
	private Handler mHandler = new Handler();
	private UserInfo userInfo;
	private BNWaitDialog wd;
	private TextView sbTime;
	private TextView sbDate;
	private TextView nsTotal;
	private TextView naStatus;
	private TextView fpTotal;
	private Button outBtn;
	private Button modifyBtn;
	private Button submitMoneyBtn;
	/**
	 * Record id from the status reply. It is set only after showInfo's posted Runnable has run,
	 * and both buttons need it.
	 */
	private String ID;
	/**
	 * Holds the reply for the Runnable posted by showInfo, which reads it later on the main
	 * thread.
	 */
	private JSONObject respJson;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result);
		cm = new MainMenu(this,R.id.result);
		pop = cm.getMenu(touchListener, keyListener);
		wd = new BNWaitDialog();
		// Views are looked up before the worker starts, since showInfo's Runnable writes to them.
		initView();
		userInfo = UserInfo.getInstances();
		boolean isLogin = userInfo.isLogin();
		if(isLogin){
			new Thread(new GetInfoAction()).start();
		}else{
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			intent.putExtra("target", "sbcx");
			startActivity(intent);
			finish();
		}
	}
	class GetInfoAction implements Runnable{
		
		@Override
		public void run() {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					wd.show(SearchResultActivity.this, "正在查询申报信息，请稍候。。。", false, false);
				}
			});
			// The status query is keyed by the logged-in user's id, not by a record id.
			String userId = userInfo.getUserId();
			try{
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(SearchResultActivity.this);
				
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + 
									APPConstants.SERVER_NAME + APPUrl.searchState+"?id="+userId;
				HttpPost request = new HttpPost(url);
				
				HttpResponse response = httpClient.execute(request);
				int sCode = response.getStatusLine().getStatusCode();
				// The return still runs finally, so the busy toast is shown and the dialog closed.
				if(sCode!=HttpStatus.SC_OK){
					msg = "系统正忙";
					return;
				}else{
					String rpstr = EntityUtils.toString(response.getEntity());
					JSONObject resJson = new JSONObject(rpstr);
					if(resJson.has("code")){
						String resCode = resJson.getString("code");
						// Codes: 0000 means there is a declaration to show and 0001 means none
						// exists yet. Any other code shows the reply's message, if it has one.
						if("0000".equals(resCode)){
							showInfo(resJson);
						}else if("0001".equals(resCode)){
							
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									 new AlertDialog.Builder(SearchResultActivity.this)
											.setTitle("提示").setMessage("您还没有申报，前往申报？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Enterprise type 2 goes to AddSPActivity and type 3
													// to SdhSBActivity. Any other type only dismisses
													// the dialog and stays on this screen.
													if("2".equals(userInfo.getEnterpriseType())){
														Intent intnet = new Intent();
														intnet.setClass(SearchResultActivity.this, AddSPActivity.class);
														startActivity(intnet);
														finish();
													}else if("3".equals(userInfo.getEnterpriseType())){
														Intent intnet = new Intent();
														intnet.setClass(SearchResultActivity.this, SdhSBActivity.class);
														startActivity(intnet);
														finish();
													}
													
													
												}
											}).create().show();
								}
							});
							
							
						}else{
							if(resJson.has("message")){
								msg = resJson.getString("message");
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(SearchResultActivity.this, msg, Toast.LENGTH_SHORT).show();;
									}
								});
							}
						}
					}else{
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(SearchResultActivity.this, "对不起，查询申报状态失败，请稍后重试", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				msg = "系统正忙";
			}finally{
				// Also runs after the early return on a non-200 status. Any text a branch stored
				// in msg is toasted, then the wait dialog is closed.
				if(msg!=null &&!"".equals(msg)){
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(SearchResultActivity.this, msg, Toast.LENGTH_SHORT).show();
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
	/**
	 * 初始化控件
	 */
	public void initView(){
		sbTime = (TextView)findViewById(R.id.sb_time);
		sbDate = (TextView)findViewById(R.id.sb_date);
		fpTotal = (TextView)findViewById(R.id.fb_total);
		naStatus = (TextView)findViewById(R.id.info);
		submitMoneyBtn = (Button)findViewById(R.id.sure_apply_money);
		submitMoneyBtn.setOnClickListener(this);
		modifyBtn = (Button)findViewById(R.id.modify_btn);
		modifyBtn.setOnClickListener(this);
	}
	/**
	 * 显示申报信息
	 */
	public void showInfo(JSONObject json){
		respJson = json;
		// Every view update, and the assignment of ID, happens inside this Runnable, so it takes
		// effect only when the main thread runs it.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(respJson.has("applySubmitTime")){
						sbTime.setText(respJson.getString("applySubmitTime"));
					}
					// The period is shown only when both ends are present, joined by the Chinese
					// word for "to".
					if(respJson.has("startDate")&&respJson.has("endDate")){
						sbDate.setText(respJson.getString("startDate")+"至"+respJson.getString("endDate"));
					}
					if(respJson.has("ticketAccount")){
						fpTotal.setText(respJson.getString("ticketAccount"));
					}
					if(respJson.has("id")){
						ID = respJson.getString("id");
					}
					if(respJson.has("state")){
						String state = respJson.getString("state");
						String res1 ="";
						// States 1, 2, 4, 5 and 6 all show the same submitted text. State 3
						// (rejected) also reveals the modify button, 7 and 8 report deduction
						// success or failure, and any other state leaves the status text empty.
						if("1".equals(state) || "2".equals(state) || "4".equals(state) || "5".equals(state) || "6".equals(state)){
							res1 = "申报提交";
						}else if("3".equals(state)){
							res1 = "审核不通过";
							// This code already runs on the main thread, so the nested post only
							// queues the visibility change for a later pass of the loop.
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									modifyBtn.setVisibility(View.VISIBLE);
								}
							});
							
						}else if("7".equals(state)){
							res1 = "扣款成功";
						}else if("8".equals(state)){
							res1 = "扣款失败";
						}
						naStatus.setText(res1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.modify_btn){//修改申报
				// ID stays empty until a 0000 status reply has been shown, so tapping before that
				// only shows a toast.
				if(ID==null || "".equals(ID)){
					Toast.makeText(this, "\u03f5\u0373\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
				}else{
					// The record id goes out as TAX_ID, which SdhUpdateActivity reads in onCreate.
					// Enterprise type 2 edits through UpdateActivity and type 3 through
					// SdhUpdateActivity; other types do nothing.
					if("2".equals(userInfo.getEnterpriseType())){
						Intent intent = new Intent();
						intent.putExtra("TAX_ID", ID);
						intent.setClass(this, UpdateActivity.class);
						startActivity(intent);
						finish();
					}else if("3".equals(userInfo.getEnterpriseType())){
						Intent intent = new Intent();
						intent.putExtra("TAX_ID", ID);
						intent.setClass(this, SdhUpdateActivity.class);
						startActivity(intent);
						finish();
					}
					
				}
			
		}else if(v.getId()==R.id.sure_apply_money){//确认申报金额
			// Each tap starts its own worker thread.
			new Thread(new SureApplyMoney()).start();
		}
	}
	/**
	 * 申报金额确认
	 *
	 */
	class SureApplyMoney implements Runnable{
		
		@Override
		public void run() {
			// Reset to empty on each run so an earlier failure is not repeated.
			msg2 = "";
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					wd.show(SearchResultActivity.this,false, false);
				}
			});
			
			JSONObject requestJson = new JSONObject();
			try{
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(SearchResultActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + 
									APPConstants.SERVER_NAME + APPUrl.sureApplyMoney+"?id="+ID;
				HttpPost request = new HttpPost(url);
				requestJson.put("id", userInfo.getUserId());
				HttpEntity entity = new StringEntity(requestJson.toString(),"UTF-8");
				request.setEntity(entity);
				HttpResponse response = httpClient.execute(request);
				int code = response.getStatusLine().getStatusCode();
				if(code==HttpStatus.SC_OK){
					String rpstr = EntityUtils.toString(response.getEntity());
					JSONObject resJson = new JSONObject(rpstr);
					if(resJson.has("code")){
						String resCode = resJson.getString("code");
						// Only 0000 is acted on: it restarts this activity to reload the status
						// and finishes this instance. Any other code, or a reply without a code,
						// sets no message, so only the dialog closes.
						if("0000".equals(resCode)){
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(SearchResultActivity.this, "支付成功", Toast.LENGTH_LONG).show();
								}
							});
							
							Intent intent = new Intent();
							intent.setClass(SearchResultActivity.this,SearchResultActivity.class);
							startActivity(intent);
							finish();
						}
					}
				}else{
					msg2 = "服务器正忙";
				}
			}catch (Exception e) {
				e.printStackTrace();
				msg2 = "服务器正忙";
			}finally{
				// Closes the dialog on every path, then shows msg2 if a failure set it.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						wd.closeDialog();
					}
				});
				if(msg2!=null && !"".equals(msg2)){
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(SearchResultActivity.this, msg2, Toast.LENGTH_SHORT).show();
						}
					});
					
				}
			}
		}
		
	}
}
