/*
 * Binds a list of LinkVO entries to rows that show a name and a picture, and turns a tap on a row
 * into navigation. getView inflates a row or reuses one through ViewHolder, then attaches an
 * appClick for that row's position. appClick either opens the group talk screen directly or looks
 * up the first matching AppRelation and hands it to registerToken on a new thread. registerToken
 * picks a destination from the relation's id, name and forward URL, sometimes posting a login form
 * to the server to get a credit value first. mHandler carries dialog and toast work back to the
 * thread that built the adapter, and msg carries the error text from the worker to the final
 * dialog.
 */
package com.bratevex.xmds.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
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
import com.bratevex.xmds.android.vo.app.APPDao;
import com.bratevex.xmds.android.vo.app.AppRelation;
import com.bratevex.xmds.android.vo.link.LinkVO;
import com.bratevex.xmds.android.vo.login.LoginUserDao;
import com.bratevex.xmds.android.vo.login.LoginUserVO;

import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * 应用中列表 Adapter
 */
public class AppLinkAdapter extends BaseAdapter {

	/**
	 * Used to inflate rows and to start activities; two registerToken branches cast it to
	 * Activity, so those branches need an Activity context.
	 */
	private Context cxt;
	/**
	 * The adapter keeps the caller's list by reference; positions passed to getView and appClick
	 * index straight into it.
	 */
	private LinkedList<LinkVO> list;
	private ImageLoaderSD imageLoader;
	private LoginUserInfo loginUserInfo;
	private BNWaitDialog waitDialog;
	private BNDialog dialog;
	/**
	 * Created with the adapter, so it is bound to the Looper of the thread that constructed it;
	 * all toasts and dialogs are posted here rather than shown from the worker thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Error text written by the worker and read by the last posted runnable; an empty value means
	 * no error dialog is shown.
	 */
	private String msg = "";

	public AppLinkAdapter(Context cxt, LinkedList<LinkVO> list) {
		this.cxt = cxt;
		this.list = list;
		loginUserInfo = LoginUserInfo.getIntance();
		waitDialog = new BNWaitDialog();
		dialog = new BNDialog(cxt);
		imageLoader = new ImageLoaderSD(cxt);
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
		// The row position doubles as the item id, so ids are not stable if the list changes.
		return position;
	}

	static class ViewHolder {
		ImageView pic;
		TextView nameTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A null convertView means there is no recycled row, so one is inflated and its child
		// views are cached in a ViewHolder tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(cxt).inflate(R.layout.app_main_link, null);
			viewHolder = new ViewHolder();
			viewHolder.pic = (ImageView) convertView.findViewById(R.id.app_fwl_item_pic);
			viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.app_fwl_item_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		LinkVO link = list.get(position);
		viewHolder.nameTextView.setText(link.getName());
		// The placeholder is set before loading so a reused row does not keep the previous entry's
		// picture while the loader runs.
		viewHolder.pic.setImageDrawable(cxt.getResources().getDrawable(R.drawable.wq_system_face));
		imageLoader.loadImage(link.getPhoto(), viewHolder.pic, false, false);
		// A new listener is attached on every bind so a reused row always opens the entry now at
		// this position.
		convertView.setOnClickListener(new appClick(position));
		return convertView;
	}

	class appClick implements OnClickListener {
		private int pos;

		public appClick(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			try {
				LinkVO link = (LinkVO) list.get(pos);
				// Only type "2" goes through the app relation lookup; any other type, including
				// null, opens the group talk screen.
				if ("2".equals(link.getType())) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("target_type", "3");
					map.put("target_id", link.getLink_id());
					APPDao dao = new APPDao(cxt);
					LinkedList<AppRelation> appRelations = dao.getAppJoinRelations(map);
					// A null or empty lookup result does nothing and gives the user no feedback;
					// only the first relation is used.
					if (appRelations != null && appRelations.size() > 0) {
						AppRelation appRelation = appRelations.get(0);
						// 跳转
						registerToken joinBName = new registerToken(appRelation);
						// Runs on a separate thread because the final branch of registerToken
						// performs a blocking HTTP request.
						new Thread(joinBName).start();
					}
				} else {
					Intent intent_talk = new Intent();
					intent_talk.setClass(cxt, GroupTalkActivity.class);
					intent_talk.putExtra("GROUP_ID", link.getLink_id());
					intent_talk.putExtra("GROUP_NAME", link.getName());
					intent_talk.putExtra("START_LINK_FLAG", "true");
					intent_talk.putExtra("GROUP_TYPE", "7");
					cxt.startActivity(intent_talk);
				}
			} catch (BusinessRuntimeException e) {
				// Only BusinessRuntimeException is caught here and shown as a toast; other
				// exceptions from the lookup propagate out of onClick.
				Toast.makeText(cxt, e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}

	class registerToken implements Runnable {

		private AppRelation appVO;

		public registerToken(AppRelation appVO) {
			this.appVO = appVO;
		}

		@Override
		public void run() {
			// Cleared at the start of each run so an error from an earlier tap is not shown again.
			msg = "";
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					waitDialog.show(cxt, true, false);
				}
			});
			try {
				// The branches are tested in order and the first match wins; the id and name
				// checks are alternatives, so either one is enough.
				if ("000501".equals(appVO.getApp_id()) || "税付通".equals(appVO.getApp_name())) {
					Intent intent = new Intent();
					intent.setClass(cxt, ShowMainActivity.class);
					intent.putExtra("username", loginUserInfo.getUser_code());
					intent.putExtra("password", loginUserInfo.getPassword());
					cxt.startActivity(intent);
				} else if (null != appVO.getForward_url() && appVO.getForward_url().endsWith("showCallNum.jsp")) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(appVO.getForward_url());
					intent.setData(content_url);
					((Activity) cxt).startActivity(intent);
				} else if (null != appVO.getForward_url() && appVO.getForward_url().endsWith("seetong.com")) {
					InstallApp installApp = new InstallApp(cxt);
					installApp.goToSeetong();
				} else if ("108001".equals(appVO.getApp_id()) || "手机办税".equals(appVO.getApp_name())) {
					// 跳转到手机办税
					InstallApp installApp = new InstallApp(cxt);
					installApp.goToSjsb();
				} else if (null == appVO.getForward_url() || "".equals(appVO.getForward_url())) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(cxt, "功能建设中，敬请期待", Toast.LENGTH_LONG).show();
						}
					});
				} else {
					HttpClient httpClient = HttpClientUtil.getSafeHttpClient(cxt);
					String url = new StringBuilder(String.valueOf(APPConstants.SERVER_PROTOCOL)).append(APPConstants.SERVER_IP).append(":").append(APPConstants.SERVER_PORT)
							.append(APPConstants.SERVER_NAME).append(APPUrl.registerToken).toString();
					LoginUserDao loginUserDao = new LoginUserDao(cxt);
					LoginUserVO VO = loginUserDao.getLoginUser();
					String username = "";
					String pwd = "";
					// With no stored login user, empty strings are sent as user_code and password;
					// an empty stored password falls back to the password held in loginUserInfo.
					if (VO != null) {
						username = VO.getUsername();
						pwd = VO.getPassword();
						if ("".equals(pwd)) {
							pwd = loginUserInfo.getPassword();
						}
					}
					HttpPost request = new HttpPost(url);
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					NameValuePair param = new BasicNameValuePair("user_code", username);
					nvps.add(param);
					param = new BasicNameValuePair("password", pwd);
					nvps.add(param);
					param = new BasicNameValuePair("org_id", loginUserInfo.getOrg_id());
					nvps.add(param);
					param = new BasicNameValuePair("token_handler", "1");
					nvps.add(param);
					param = new BasicNameValuePair("apply_id", appVO.getApp_id());
					nvps.add(param);
					param = new BasicNameValuePair("apply_flag", "3");
					nvps.add(param);
					param = new BasicNameValuePair("link_id", appVO.getTarget_id());
					nvps.add(param);
					param = new BasicNameValuePair("source_type", "ANDROID");
					nvps.add(param);
					request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
					// Compressed responses are requested, and UnGzip turns the content stream into
					// text.
					request.addHeader("Accept-Encoding", "gzip, deflate");
					HttpResponse response = httpClient.execute(request);
					int code = response.getStatusLine().getStatusCode();
					if (code == 200) {
						InputStream is = response.getEntity().getContent();
						String rpstr = UnGzip.getInpustreamAsString(is);
						if (rpstr != null && !"".equals(rpstr)) {
							// The body is read as comma-separated fields with a result code first
							// and a credit second; for example "0000,abc" opens the forward URL
							// with "?wq_credit=abc" appended.
							String[] ss = rpstr.split(",");
							// A body with no comma, such as "9999", gives a single field and is
							// reported as a failure along with the raw text.
							if (ss.length > 1) {
								String recode = ss[0];
								if ("0000".equals(recode)) {
									String credit = ss[1];
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									Uri content_url = Uri.parse(new StringBuilder(appVO.getForward_url()).append("?wq_credit=").append(credit).toString());
									intent.setData(content_url);
									((Activity) cxt).startActivity(intent);
								} else {
									msg = new StringBuilder("用户验证失败：").append(rpstr).toString();
								}
							} else {
								msg = new StringBuilder("用户验证失败：").append(rpstr).toString();
							}
						} else {
							msg = "用户验证失败";
						}
					} else {
						// Any status other than 200 is reported without reading the body.
						msg = "服务器穿越啦，统一认证失败，无法跳转到应用";
					}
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
				// Catches everything not handled above, including a ClassCastException when cxt is
				// not an Activity, and shows the generic busy message.
				e.printStackTrace();
				msg = "服务器繁忙，请稍后重试";
			} finally {
				// Runs on every path, including those that started an activity, so the wait dialog
				// shown at the start is always closed.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						waitDialog.closeDialog();
					}
				});
				// Posted after the close runnable, so the Handler runs it afterwards; it reads msg
				// when it runs, not when it is posted.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (msg != null && !"".equals(msg)) {
							// The dialog's only action closes it; no retry is offered.
							dialog.show(msg, new OnClickListener() {
								@Override
								public void onClick(View v) {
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
