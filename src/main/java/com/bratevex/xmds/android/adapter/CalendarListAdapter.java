/*
 * Binds a list of Calendar entries to list rows and, when a row's name is tapped, opens the
 * matching application on a background thread. getView recycles row views through ViewHolder tags
 * and stores each row's Calendar on its name view, so the click handler reads the item currently
 * shown. The registerToken worker does one of three things: it starts ShowMainActivity, toasts
 * that the feature is pending, or posts credentials to the token endpoint and opens the forward
 * URL with the returned credit. UI work from the worker goes through mHandler, and the result
 * comes back through the shared msg field, which the last posted runnable shows in a dialog.
 */
package com.bratevex.xmds.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.sft.activity.ShowMainActivity;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.calendar.Calendar;
import com.bratevex.xmds.android.vo.login.LoginUserDao;
import com.bratevex.xmds.android.vo.login.LoginUserVO;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class CalendarListAdapter extends BaseAdapter {
	
	/**
	 * Rows are indexed by position, so every position passed in must be below its size.
	 */
	private LinkedList<Calendar> list;
	private Context cxt;
	/**
	 * Created on the thread that builds the adapter, so posted runnables run on that thread's
	 * looper, normally the UI thread.
	 */
	private Handler mHandler=new Handler();
	private BNWaitDialog waitDialog;
	private BNDialog dialog;
	/**
	 * Error text shared by every worker; an empty value at the end of run means success and no
	 * dialog.
	 */
	private String msg="";
	private LoginUserInfo loginUserInfo;
	
	public CalendarListAdapter(Context cxt,LinkedList<Calendar> list){
		this.cxt = cxt;
		this.list = list;
		this.waitDialog = new BNWaitDialog();
		this.loginUserInfo=LoginUserInfo.getIntance();
		dialog=new BNDialog(cxt);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than the item.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;  
        // A null convertView means no recycled row exists, so the layout is inflated and its views
        // are cached once in a ViewHolder tag.
        if (convertView == null) {  
            convertView = LayoutInflater.from(cxt).inflate(R.layout.calendar_vlist,null);
            viewHolder = new ViewHolder();
            viewHolder.IDTextView = (TextView)convertView.findViewById(R.id.calendar_id);
            viewHolder.calendarNameView = (TextView)convertView.findViewById(R.id.calendar_name);
            viewHolder.applyNameView = (TextView)convertView.findViewById(R.id.apply_name);
            convertView.setBackgroundResource(R.drawable.group_list_selector);				
            convertView.setTag(viewHolder); 
        } else {  
            viewHolder = (ViewHolder) convertView.getTag();  
        } 
        
        final Calendar VO = list.get(position);
        // Setting the tag on every bind makes a recycled row's listener act on its current
        // Calendar, not the one it first showed.
        viewHolder.calendarNameView.setTag(VO);
        viewHolder.calendarNameView.setOnClickListener(new View.OnClickListener() {
        	Calendar temp;
			@Override
			public void onClick(View v) {
				temp =(Calendar)v.getTag();
				// The lookup and the network call run off the UI thread; anything touching views
				// is posted back through mHandler.
				new Thread(new registerToken(temp)).start();
			}
		});
        viewHolder.IDTextView.setText(VO.getId());
		viewHolder.calendarNameView.setText(VO.getApply_operate());
		viewHolder.applyNameView.setText("["+VO.getApply_name()+"]");
        return convertView;
	}
	
	 static class ViewHolder { 
		 TextView IDTextView; //记录ID
		 TextView calendarNameView; //应用名称
		 TextView applyNameView;//所属系统
	 }
	
	/**
	 * Click listener that looks up the Calendar by position when clicked instead of reading a view
	 * tag.
	 */
	class appClick implements View.OnClickListener{
		private int pos;
		public appClick(int pos){
			this.pos = pos;
		}
		@Override
		public void onClick(View v) {
			Calendar calendar = CalendarListAdapter.this.list.get(pos);
			new Thread(new registerToken(calendar)).start();
		}
	}
	

	/**
	 * Worker that resolves one Calendar into a launch or an error message for the shared msg
	 * field.
	 */
	class registerToken implements Runnable{
		private Calendar calendar ;
		
		public registerToken(Calendar calendars){
			this.calendar =calendars;
		}
		@Override	
		public void run() {
			// Clears any previous message so an earlier failure is not shown again after a
			// success.
			msg = "";
			// Posted before the work starts, so in handler order it runs before the close posted
			// in finally.
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					waitDialog.show(CalendarListAdapter.this.cxt, true, false);
				}});
					try {
						// Either a fixed apply id or a fixed apply name routes to ShowMainActivity
						// with the session's user code and password, skipping the token request.
						if("000501".equals(calendar.getApply_id())||"税付通".equals(calendar.getApply_name())){
								Intent intent=new Intent();
								intent.setClass(cxt, ShowMainActivity.class);
								intent.putExtra("username", loginUserInfo.getUser_code());
								intent.putExtra("password", loginUserInfo.getPassword());
								CalendarListAdapter.this.cxt.startActivity(intent);
			
						}else if(calendar.getForward_url()==null||"".equals(calendar.getForward_url())){
							// With no forward URL there is nothing to open, so only a toast is
							// shown and msg stays empty.
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(CalendarListAdapter.this.cxt, "功能建设中，敬请期待", Toast.LENGTH_LONG).show();
								}
							});
						}else{
							HttpClient httpClient = HttpClientUtil.getSafeHttpClient(cxt);
							String url =APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.registerToken;
							LoginUserVO VO = new LoginUserDao(cxt).getLoginUser();
							String username = "";
							String pwd = "";
							// With no stored login both values stay empty; a stored login with an
							// empty password takes the session password instead.
							if (VO!=null){
								username = VO.getUsername();
								pwd = VO.getPassword();
								if("".equals(pwd)){
									pwd  = loginUserInfo.getPassword();
								}
							}
							HttpPost request = new HttpPost(url);
							List<NameValuePair> nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair("user_code", username));
							nvps.add(new BasicNameValuePair("password", pwd));
							nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
							nvps.add(new BasicNameValuePair("token_handler", "1"));
							nvps.add(new BasicNameValuePair("apply_id", calendar.getApply_id()));
							nvps.add(new BasicNameValuePair("apply_flag", "1"));
							nvps.add(new BasicNameValuePair("source_type", "ANDROID"));
							// With a group id other than "-1", a second apply_flag pair with value
							// "2" follows the earlier "1", so both pairs are sent.
							if(calendar.getGroup_id()!=null&&!"-1".equals(calendar.getGroup_id())){
								nvps.add(new BasicNameValuePair("group_id", calendar.getGroup_id()));
								nvps.add(new BasicNameValuePair("apply_flag", "2"));
							}
							request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
							// The body is read through UnGzip, matching the gzip encoding this
							// header asks for.
							request.addHeader("Accept-Encoding", "gzip, deflate");
							HttpResponse response = httpClient.execute(request);
							int code = response.getStatusLine().getStatusCode();
							if (code == 200) {
								String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
								if( rpstr != null && !"".equals(rpstr)){
									// The body is a comma list with the result code first, e.g.
									// "0000,abc" gives the code "0000" and the credit "abc";
									// "0000" with no comma has length 1 and fails.
									String []ss = rpstr.split(",");
									if(ss.length>1){
										String recode=ss[0];
										if("0000".equals(recode)){
											String credit=ss[1];
											// 执行成功 如果返回的code 是0000 那么实现页面的跳转 
											Intent intent = new Intent();
									        intent.setAction("android.intent.action.VIEW");
									        // For the credit "abc" the browser opens the forward
									        // URL followed by "?wq_credit=abc", so the forward URL
									        // must not already carry a query string.
									        Uri content_url = Uri.parse(calendar.getForward_url()+"?wq_credit="+credit);
									        intent.setData(content_url);
									        ((Activity)CalendarListAdapter.this.cxt).startActivity(intent);
										}else{
											msg = "用户验证失败："+rpstr;
										}
									}else{
										msg = "用户验证失败："+rpstr;
									}
								}else{
									msg = "用户验证失败";
								}
							} else {
								// Any status other than 200 fails before the body is read.
								msg = "服务器穿越啦，统一认证失败，无法跳转到应用";
							}
						}
					} catch (SocketException e) {
						// Each catch only sets msg; the finally block shows it.
						msg = "服务器繁忙，请稍后重试";
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						msg = "版本检查通信协议错误";
						e.printStackTrace();
					} catch (SocketTimeoutException e){
						msg = "服务器连接超时";
						e.printStackTrace();
					}catch (BusinessRuntimeException e){
						msg = e.getMessage();
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
						msg = "服务器繁忙，请稍后重试";
					} finally {
						// Runs on success and on every caught exception, closing the wait dialog
						// before any error dialog appears.
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								waitDialog.closeDialog();
							}
						});
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								// Shows the dialog only when msg is non-empty.
								if(msg!=null && !"".equals(msg)){
									dialog.show(msg, new View.OnClickListener(){
										@Override
										public void onClick(View v) {
											dialog.close();
										}});
								}
							}});
					}	  		
		}
		
	}

}
