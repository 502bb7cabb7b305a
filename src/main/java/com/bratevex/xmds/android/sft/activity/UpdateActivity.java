/*
 * Lets the user resubmit an invoice total for the declaration record whose id arrives as the
 * TAX_ID extra. initView works out the first and last day of the previous month as yyyyMMdd and
 * shows that range. The submit button starts SubMitDataAction on a new thread, which validates
 * through checkData and sends the update. Success opens SearchResultActivity and closes this
 * screen; any other outcome leaves a message in msg, toasted after the wait dialog closes.
 */
package com.bratevex.xmds.android.sft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends BaseActivity implements View.OnClickListener {
	private TextView sbDate;
	private EditText fpTotal;
	private Button outBtn,submitBtn;
	private String msg;
	private BNWaitDialog wd;
	private UserInfo userInfo;
	/**
	 * TAX_ID comes from the intent; the three date strings are filled in initView.
	 */
	private String TAX_ID,firstDate,lastDate,getNSTotal,nowDate;
	/**
	 * checkData refuses to submit while this is false.
	 */
	private boolean isGetNS = true;
	
	private Handler mHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
		cm = new MainMenu(this,R.id.update);
		pop = cm.getMenu( touchListener, keyListener );
		wd = new BNWaitDialog();
		userInfo = UserInfo.getInstances();
		initView();
		Intent intent = getIntent();
		if(intent.hasExtra("TAX_ID")){
			TAX_ID = intent.getStringExtra("TAX_ID");
		}
	}

	public void initView() {
	
		sbDate = (TextView) this.findViewById(R.id.update_sp_date);
		fpTotal = (EditText) this.findViewById(R.id.update_sp_fp_ze);
		submitBtn = (Button) this.findViewById(R.id.update_submit_btn );
		submitBtn.setOnClickListener(this);
		//初始化申报查询时间
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Calendar firstCal = Calendar.getInstance();
    	firstCal.add(Calendar.MONTH, -1);
    	firstCal.set(Calendar.DATE, 1);
    	firstDate = format.format(firstCal.getTime());
    	
    	Calendar lastCal = Calendar.getInstance();
    	lastCal.add(Calendar.MONTH, -1);
    	// getActualMaximum is read after the shift, so it gives the previous month's length; in
    	// January the shift rolls back into December of the prior year.
    	lastCal.set(Calendar.DATE, lastCal.getActualMaximum(Calendar.DATE));
    	lastDate = format.format(lastCal.getTime());
    	sbDate.setText(firstDate+"-"+lastDate );
    	
    	Calendar nowCal = Calendar.getInstance();
    	nowDate = format.format(nowCal.getTime());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.update_submit_btn) {
			submitData();
		} 
	}
	
	public void submitData(){
		new Thread(new SubMitDataAction()).start();
	}
	
	/**
	 * Runs on the submit worker thread, so each toast is posted. The checks run in order and only
	 * the first failure is reported; it returns true only when all pass.
	 */
	public boolean checkData(){
		boolean result = false;
		if(!isGetNS){
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(UpdateActivity.this, "获取纳税总额失败", Toast.LENGTH_LONG).show();
				}
			});
		} else if(TAX_ID == null || "".equals(TAX_ID)){
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(UpdateActivity.this, "系统错误", Toast.LENGTH_LONG).show();
				}
			});
		} else {
			String money = fpTotal.getText().toString();
			if(money == null || "".equals(money)){
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(UpdateActivity.this, "请填写发票总额", Toast.LENGTH_LONG).show();
					}
				});
			} else {
				result = true;
			}
		}
		return result;
	}
	
	class SubMitDataAction implements Runnable {
		@Override
		public void run() {
			// A failed check returns before the wait dialog is shown or a request is sent.
			if(checkData()){
				// Cleared so that a message left from an earlier attempt is not toasted again.
				msg = null;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wd.show(UpdateActivity.this, "请稍候。。。", false, false);
					}
				});
				try {
					HttpClient httpClient = HttpClientUtil.getSafeHttpClient(UpdateActivity.this);
					// id is TAX_ID and totalAccount is the raw text of the amount field, while
					// taxAccount is always 0 and encludetax is always 1.
					String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+
							APPConstants.SERVER_NAME+APPUrl.applyUpdate+"?id="+TAX_ID+
							"&totalAccount="+fpTotal.getText().toString()+"&taxAccount="+0+"&encludetax="+1;
					HttpPost request = new HttpPost(url);
					HttpResponse response = httpClient.execute(request);
					int code = response.getStatusLine().getStatusCode();
					if(code == 200){
						String rpstr = EntityUtils.toString(response.getEntity());
						JSONObject resJson = new JSONObject(rpstr);
						if(resJson.has("code")){
							String resCode = resJson.getString("code");
							if("0000".equals(resCode)){
								//修改成功，跳转回数据页面
								mHandler.post(new Runnable(){
									@Override
									public void run() {
										Toast.makeText(UpdateActivity.this, "修改成功", Toast.LENGTH_LONG).show();
									}
								});
								// On success this opens the result list and finishes this form;
								// msg stays null, so the finally block adds no toast.
								Intent intent = new Intent();
								intent.setClass(UpdateActivity.this, SearchResultActivity.class);
								startActivity(intent);
								finish();
							} else {
								if(resJson.has("message")){
									msg = resJson.getString("message");
								} else {
									msg = "修改失败";
								}
							}
						} else {
							// With no code field, failure is toasted directly rather than through
							// msg.
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(UpdateActivity.this, "修改失败", Toast.LENGTH_LONG).show();
								}
							});
						}
					} else {
						msg = "系统正忙";
					}
				}catch(SocketTimeoutException se){
					msg = "系统正忙";
				} catch(SocketException e){
					msg = "系统正忙";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					msg = "修改失败";
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					msg = "系统正忙";
				} catch (IOException e) {
					e.printStackTrace();
					msg = "系统正忙";
				} catch (JSONException e) {
					e.printStackTrace();
					msg = "修改失败";
				} catch (BusinessRuntimeException e) {
					e.printStackTrace();
					msg = "修改失败";
				} finally{
					// Runs on every path once the checks have passed: the dialog close is posted
					// first, then msg, if set.
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							wd.closeDialog();
						}
					});
					if(msg!=null && !"".equals(msg)){
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(UpdateActivity.this, msg, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		}
		
	}

}
