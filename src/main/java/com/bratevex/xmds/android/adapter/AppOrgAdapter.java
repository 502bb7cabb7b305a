/*
 * Turns a list of AppRelation entries into tappable rows with an icon, a name and an optional
 * pending-count badge, and launches the chosen app on tap. The constructor calls initCalendar,
 * which builds the list that getView reads; counts are added only for user type "1". A tap starts
 * a worker thread that picks one launch path. For a generic app with a forward URL, it posts the
 * stored login to a token endpoint and opens the URL with the returned credit. The worker and the
 * UI runnables it posts through mHandler share the msg field, which decides whether an error
 * dialog appears.
 */
package com.bratevex.xmds.android.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.InstallApp;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.sft.activity.ShowMainActivity;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.app.AppRelation;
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

/**
 * 部门应用的adapter data和view的接口
 * 
 * @ClassName:AppOrgAdapter
 * 
 */
@SuppressLint("NewApi")
public class AppOrgAdapter extends BaseAdapter {

	/**
	 * Must be an Activity, since the click paths cast it to Activity before calling startActivity.
	 */
	private Context cxt;
	private ImageLoaderSD imageLoader;
	private LinkedList<AppRelation> app_list; // 部门业务
	private LinkedList<Calendar> calendar_list; // 待办事项

	/**
	 * Rows actually shown; either the same object as app_list or a new list holding the same
	 * AppRelation objects with calendar_num filled in.
	 */
	private LinkedList<AppRelation> list;
	/**
	 * A no-argument Handler binds to the looper of the constructing thread, so the adapter must be
	 * built on the UI thread for the posted dialog and toast work to run there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Written by whichever worker thread is running and read later by a posted runnable, so
	 * overlapping taps share one message.
	 */
	private String msg = "";
	private BNWaitDialog waitDialog;
	private BNDialog dialog;
	private LoginUserInfo loginUserInfo;

	public AppOrgAdapter(Context cxt, LinkedList<AppRelation> list,
			LinkedList<Calendar> calendar_list) {
		super();
		this.cxt = cxt;
		this.app_list = list;
		this.calendar_list = calendar_list;
		this.imageLoader = new ImageLoaderSD(cxt);
		waitDialog = new BNWaitDialog();
		dialog = new BNDialog(cxt);
		loginUserInfo = LoginUserInfo.getIntance();

		// Must run before the adapter is attached, because getCount and getView read list, which
		// is only assigned here.
		initCalendar();
	}

	/**
	 * 初始化待办事项 转换成adapter的数据类型
	 */
	public void initCalendar() {
		list = new LinkedList<AppRelation>();
		// Counts are computed only when there are calendar entries and the user type is "1";
		// otherwise list aliases app_list and any calendar_num already set is shown as it is.
		if( calendar_list != null && calendar_list.size() > 0 && loginUserInfo != null && loginUserInfo.getUser_type() != null && "1".equals(loginUserInfo.getUser_type())){
		
			for(AppRelation app : app_list){
				int num = 0;
				for(Calendar c : calendar_list){
					// 待办事项
					if(c != null){
						// An entry counts only when its apply id matches this app's id. For target
						// type "2" the group id must also match: with group ids G1 and G2 and a
						// target id of G1, num is 1. Target type "1" counts both entries, giving
						// 2. Any other target type counts 0.
						if(app.getApp_id().equals(c.getApply_id())){
							if(app.getTarget_type().equals("2") && app.getTarget_id().equals(c.getGroup_id())){
								num++;
							}else if(app.getTarget_type().equals("1")){
								num++;
							}
						}
					}
				}
				// Stored as a string; getView hides the badge when it is "0".
				app.setCalendar_num(String.valueOf(num));
				list.addLast(app);
			}
		}else{
			list = app_list;
		}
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
		return position;
	}
	
	/**
	 * Caches the row's child views in the view tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder{
		ImageView appPicImageView;
		TextView nameTextView;
		TextView numTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(cxt).inflate(R.layout.app_main_item, null);
			viewHolder = new ViewHolder();
			viewHolder.appPicImageView = (ImageView)convertView.findViewById(R.id.app_item_item_pic);
			viewHolder.nameTextView = (TextView)convertView.findViewById(R.id.app_item_item_name);
			viewHolder.numTextView = (TextView)convertView.findViewById(R.id.app_item_item_num);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		AppRelation app = list.get(position);

		// The badge is shown only for a non-null count other than "0". The visibility is set on
		// both branches because a recycled row may still carry the previous row's state.
		if (app != null && app.getCalendar_num() != null && !"0".equals(app.getCalendar_num())) {
			viewHolder.numTextView.setVisibility(View.VISIBLE);
			viewHolder.numTextView.setText(app.getCalendar_num().toString());
		} else {
			viewHolder.numTextView.setVisibility(View.GONE);
		}
		viewHolder.nameTextView.setText(app.getApp_name());
		// Resets to the default icon before the asynchronous load, so a recycled row does not keep
		// showing the previous app's picture.
		viewHolder.appPicImageView.setImageDrawable(cxt.getResources().getDrawable(R.drawable.app_icon));
		imageLoader.loadImage(app.getPhoto(), viewHolder.appPicImageView, false, false);
		// A fresh listener is bound on every call, so the captured position always matches the row
		// currently shown.
		convertView.setOnClickListener(new appClick(position));
		return convertView;
	}

	/**
	 * 应用监听类
	 */
	@SuppressLint("NewApi")
	class appClick implements View.OnClickListener {
		private int pos;

		public appClick(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			// The position is resolved against list at click time. Each tap starts a new thread,
			// and nothing stops repeated taps from running several requests at once.
			AppRelation app = list.get(pos);
			// 启动一个异步线程请求应用跳转的url
			new Thread(new registerToken(app)).start();
		}
	}
	
	/**
	 * 请求应用的线程类
	 *
	 */
	class registerToken implements Runnable{

		private AppRelation appVO;


		public registerToken(AppRelation appVO) {
			this.appVO = appVO;
		}

		@Override
		public void run() {
			// 清除上一次请求留下的提示信息
			msg = "";
			// Posted rather than called directly because run executes off the UI thread.
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					waitDialog.show(cxt, true, false);
				}
			});
			// The branches are tested in order and the first match wins, so the special app ids
			// and URL suffixes take priority over the generic token request.
			try {
				// 当点击 税付通
				if ("000501".equals(appVO.getApp_id())
						|| "\u7a0e\u4ed8\u901a".equals(appVO.getApp_name())) {
					// Passes the in-memory user code and password as extras to ShowMainActivity.
					Intent intent = new Intent();
					intent.setClass(cxt, ShowMainActivity.class);
					intent.putExtra("username", loginUserInfo.getUser_code());
					intent.putExtra("password", loginUserInfo.getPassword());
					cxt.startActivity(intent);

				} else if (appVO.getForward_url() != null
						&& appVO.getForward_url().endsWith("showCallNum.jsp")) {
					// 跳转url以showCallNum.jsp结尾时直接打开
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(appVO.getForward_url());
					intent.setData(content_url);
					((Activity) cxt).startActivity(intent);

				} else if (appVO.getForward_url() != null
						&& appVO.getForward_url().endsWith("seetong.com")) {
					// 跳转url以seetong.com结尾时转到Seetong应用
					new InstallApp(cxt).goToSeetong();

				} else if ("108001".equals(appVO.getApp_id())
						|| "\u624b\u673a\u529e\u7a0e".equals(appVO
								.getApp_name())) {
					// 手机办税
					new InstallApp(cxt).goToSjsb();
				} else {
					// 当点击 应用其他按钮
					if (appVO.getForward_url() != null
							&& !"".equals(appVO.getForward_url())) {

						HttpClient httpClient = HttpClientUtil.getSafeHttpClient(cxt);
						// 如果有跳转url 就用url拼服务器地址，来请求验证token
						String url = APPConstants.SERVER_PROTOCOL
								+ APPConstants.SERVER_IP + ":"
								+ APPConstants.SERVER_PORT
								+ APPConstants.SERVER_NAME
								+ APPUrl.registerToken;
						// 从本地数据库读取用户登录信息
						LoginUserVO VO = new LoginUserDao(cxt).getLoginUser();
						// If no login is stored, both fields are sent empty. If the stored
						// password is the empty string, the in-memory password is used instead.
						String username = "";
						String pwd = "";
						if (VO != null) {
							username = VO.getUsername();
							pwd = VO.getPassword();

							// 本地库的pwd为空，加载数据库的pwd值
							if ("".equals(pwd)) {
								pwd = loginUserInfo.getPassword();
							}
						}
						HttpPost request = new HttpPost(url);
						// Form fields of the token request; token_handler and apply_flag are
						// always sent as "1".
						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						nvps.add(new BasicNameValuePair("user_code",
								username));
						nvps.add(new BasicNameValuePair(
								"password", pwd));
						nvps.add(new BasicNameValuePair("org_id",
								loginUserInfo.getOrg_id()));
						nvps.add(new BasicNameValuePair(
								"token_handler", "1"));
						nvps.add(new BasicNameValuePair("apply_id",
								appVO.getApp_id()));
						nvps.add(new BasicNameValuePair(
								"apply_flag", "1"));
						// 添加标示字段来源字段ANDROID
						nvps.add(new BasicNameValuePair("source_type", "ANDROID"));
						request.setEntity(new UrlEncodedFormEntity(nvps,
								"UTF-8"));
						//添加请求头，使其支持gzip数据压缩
						request.addHeader("Accept-Encoding", "gzip, deflate");
						// Runs on this worker thread; network exceptions fall through to the catch
						// blocks below, which set msg.
						HttpResponse response = httpClient.execute(request);
						int code = response.getStatusLine().getStatusCode();
						if (code == 200) {
							String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
							if (rpstr != null && !"".equals(rpstr)) {
								// The body is expected to be "code,credit". For example,
								// "0000,abc" opens the forward URL with "?wq_credit=abc" appended.
								// Any other code, or a body without a comma, puts the whole body
								// into the error message.
								String[] ss = rpstr.split(",");
								if (ss.length > 1) {
									String recode = ss[0];
									if ("0000".equals(recode)) {
										// 当返回码正确时，添加准入码，并跳转页面
										String credit = ss[1];
										Intent intent = new Intent();
										intent.setAction("android.intent.action.VIEW");
										Uri content_url = Uri
												.parse(appVO
														.getForward_url()
														+ "?wq_credit="
														+ credit);
										intent.setData(content_url);
										((Activity) cxt).startActivity(intent);
									} else {
										msg = "用户验证失败：" + rpstr;
									}
								} else {
									msg = "用户验证失败：" + rpstr;
								}
							} else {
								msg = "用户验证失败" ;
							}

						}else {
							// Any status other than 200 sets this message, and the body is never
							// read.
							msg = "服务器穿越啦，统一认证失败，无法跳转到应用";
						}
					} else {
						// An app without a forward URL only gets a toast; msg stays empty, so no
						// dialog follows.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(cxt, "功能建设中，敬请期待",
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			} catch (SocketException e) {
				// Each handler replaces msg with a user-facing text. SocketTimeoutException is not
				// a subclass of SocketException, so it still reaches its own handler below.
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "版本检查通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {// 由http客户端连接超时掷出
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
				msg = "服务器繁忙，请稍后重试";

			} finally {
				// Runs on every path. Handler runs posts in FIFO order, so the wait dialog is
				// closed before the message dialog is shown.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						waitDialog.closeDialog();
					}
				});
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// msg is read when this runnable runs, not when it was posted, so a later
						// tap that resets msg first can suppress or replace this message.
						if (msg != null && !"".equals(msg)) {

							dialog.show(msg, new View.OnClickListener() {

								@Override
								public void onClick(View addMobileBtn) {
									dialog.close();
								}
							});
						}
					}
				});
			}
		}
		
	}
}
