/*
 * Lets the user change the invoice total of an existing declaration and send it to the server.
 * onCreate builds the menu and views, shows the first-to-last-day range of last month as the
 * declaration period, and reads the record id from the TAX_ID extra. The submit button starts a
 * worker thread that validates input with checkData and posts the new total with that id. On a
 * 0000 reply it opens SearchResultActivity and finishes; other outcomes leave a text in msg. The
 * worker reaches the UI only through mHandler, so the wait dialog and every toast run on the main
 * thread.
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
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改申报的发票总额
 *
 */
public class SdhUpdateActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * checkData refuses to submit while this is false.
	 */
	private boolean isGetNS = true;
	/**
	 * Created with the activity on the main thread, so each Runnable posted to it runs on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * A field rather than a local, because the toast Runnable posted in finally reads it later on
	 * the main thread.
	 */
	private String msg;
	private UserInfo userInfo;
	private BNWaitDialog wd;
	private String nowDate;
	private String firstDate;
	private String lastDate;
	private String getNSTotal;
	/**
	 * Stays null when the TAX_ID extra is absent, and checkData then refuses the submit with a
	 * system-error toast.
	 */
	private String TAX_ID;
	private EditText fpTotal;//发票总额
	private TextView sbDate;//申报期限
	private Button submitBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdhupdate);
		cm = new MainMenu(this,R.id.sdhupdate);
		pop = cm.getMenu(touchListener, keyListener);
		wd = new BNWaitDialog();
		userInfo = UserInfo.getInstances();
		initView();
		Intent intent = getIntent();
		if(intent.hasExtra("TAX_ID")){
			TAX_ID = intent.getStringExtra("TAX_ID");
		}
	}
	
	/**
	 * 初始化控件
	 */
	public void initView(){
		sbDate = (TextView)findViewById(R.id.sdhupdate_sp_date);
		fpTotal = (EditText)findViewById(R.id.sdhupdate_sp_fp_ze);
		submitBtn = (Button)findViewById(R.id.sdhupdate_submit_btn);
		submitBtn.setOnClickListener(this);
		// 申报时间使用yyyyMMdd格式
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// 计算上月份，即申报期限
		Calendar c = Calendar.getInstance();
		// 减一月之后c会变成，上一月的日期
		c.add(Calendar.MONTH, -1);
		// 获取一号
		c.set(Calendar.DAY_OF_MONTH, 1);
		// c is moved back one month and pinned to day 1 to give the period start. Run in January,
		// the month step also rolls the year back, so the range becomes December 1 to December 31
		// of the previous year.
		firstDate = format.format(c.getTime());
		Calendar ca = Calendar.getInstance();
		ca.add(Calendar.MONTH, -1);
		// A separate Calendar is used for the end so getActualMaximum measures last month's
		// length, for example 30 for April or 28 or 29 for February.
		ca.set(Calendar.DAY_OF_MONTH, ca.getActualMaximum(Calendar.DAY_OF_MONTH));
		lastDate = format.format(ca.getTime());
		sbDate.setText(firstDate + "-" + lastDate);
		// 获取当前时间
		Calendar c2 = Calendar.getInstance();
		nowDate = format.format(c2.getTime());
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.sdhupdate_submit_btn){
			submitData();
		}
	}
	/**
	 * 提交修改后数据
	 */
	public void submitData(){
		// The network call must not run on the main thread, so each tap runs the whole submit,
		// validation included, on a new thread.
		new Thread(new SubMitDataAction()).start();
	}
	
	class SubMitDataAction implements Runnable{
		
		@Override
		public void run() {
			// A failed check has already posted its own toast, so nothing else happens.
			if(checkData()){
				// Cleared on each attempt so an error from an earlier tap is not shown again.
				msg = null;
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						wd.show(SdhUpdateActivity.this, "请稍候。。。", false, false);
					}
				});
				try {
					HttpClient httpClient = HttpClientUtil.getSafeHttpClient(SdhUpdateActivity.this);
					// The new total is appended as typed. The tax amount and the excluded-tax
					// field are always sent as 0.
					String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + 
									APPConstants.SERVER_NAME + APPUrl.applyUpdate+"?id="+TAX_ID+
									"&totalAccount="+fpTotal.getText().toString()+
									"&taxAccount="+"0"+"&encludetax="+"0";
					HttpPost request = new HttpPost(url);
					HttpResponse response = httpClient.execute(request);
					int code = response.getStatusLine().getStatusCode();
					// Only HTTP 200 is parsed; any other status ends with the busy message.
					if(code==HttpStatus.SC_OK){
						String rpstr = EntityUtils.toString(response.getEntity());
						JSONObject resJson = new JSONObject(rpstr);
						if(resJson.has("code")){
							String code1 = resJson.getString("code");
							// 0000 means success. The success toast is queued, then the result
							// screen opens and this activity finishes, with msg left null so no
							// error toast follows.
							if("0000".equals(code1)){
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(SdhUpdateActivity.this, "纳税成功", Toast.LENGTH_LONG).show();
									}
								});
								Intent intent = new Intent();
								intent.setClass(SdhUpdateActivity.this,SearchResultActivity.class);
								startActivity(intent);
								finish();
							}else{
								// A failure reply's own message is used if present, otherwise a
								// generic failure text.
								if(resJson.has("message")){
									msg = resJson.getString("message");
								}else{
									msg = "纳税失败";
								}
							}
						}else{
							// A reply without a code gets its own toast and leaves msg null, so
							// finally adds no second toast.
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(SdhUpdateActivity.this, "获取纳税总额失败", Toast.LENGTH_LONG).show();
								}
							});
						}
					}else{
						msg = "系统正忙";
					}
				} catch (SocketTimeoutException e) {
					// Timeouts and other socket errors produce the same busy text as a non-200
					// reply.
					msg = "系统正忙";
				} catch (SocketException e) {
					msg = "系统正忙";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					msg = "系统正忙";
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					msg = "系统正忙";
				} catch (IOException e) {
					e.printStackTrace();
					msg = "系统正忙";
				} catch (JSONException e) {
					e.printStackTrace();
					msg = "系统正忙";
				} catch (BusinessRuntimeException e) {
					e.printStackTrace();
					msg = "系统正忙";
				}finally{
					// Posted on every path, success included, so the wait dialog opened above is
					// closed.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							wd.closeDialog();
						}
					});
					// msg is shown only when a branch set it. The non-socket exceptions are
					// printed and also set msg.
					if(msg!=null && !"".equals(msg)){
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(SdhUpdateActivity.this, msg, Toast.LENGTH_LONG).show();
							}
						});
					}
					
				}
				
				
			}
		}
		
	}
	/**
	 * 检查纳税信息是否填写正确
	 */
	public boolean checkData(){
		// Starts false. The checks run in order (isGetNS, TAX_ID, total); the first one that fails
		// posts its toast and returns false.
		boolean b = false;
		//先验证下是否获取到了纳税的总额
		if(!isGetNS){
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(SdhUpdateActivity.this, "未能成功获取纳税总额", Toast.LENGTH_LONG).show();
				}
			});
		}else{
			if(TAX_ID==null||"".equals(TAX_ID)){
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(SdhUpdateActivity.this, "系统错误", Toast.LENGTH_LONG).show();
					}
				});
				return b;
			}else{
				// Only emptiness is checked. Any non-empty text, numeric or not, passes and is
				// sent.
				String money1 = fpTotal.getText().toString();
				if(money1==null || "".equals(money1)){
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(SdhUpdateActivity.this, "请输入发票总额", Toast.LENGTH_LONG).show();
						}
					});
					return b;
				}else{
					b = true;
				}
			}
		}
		return b;
	}
}
