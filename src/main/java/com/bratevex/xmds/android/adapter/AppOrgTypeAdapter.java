/*
 * Shows app categories, each row with an icon, a name and a horizontal grid of the apps linked to
 * that category for the logged-in user's organisation. Every getView call queries APPDao
 * synchronously for those linked apps. It sizes the grid to one fixed-width column per app and
 * fills it with an AppOrgAdapter that shares this adapter's calendar list. Tapping a row's icon
 * starts a background thread that either opens ShowMainActivity directly or requests a credit from
 * the server and opens the app's forward URL with a VIEW intent. The worker reports back only
 * through mHandler: it shows the wait dialog first, then closes it and shows any error left in the
 * shared msg field.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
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
import com.bratevex.xmds.android.vo.calendar.Calendar;
import com.bratevex.xmds.android.vo.login.LoginUserDao;
import com.bratevex.xmds.android.vo.login.LoginUserVO;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 单位应用适配器
 */
public class AppOrgTypeAdapter extends BaseAdapter {

	private Context cxt;
	private LinkedList<AppRelation> list = new LinkedList<AppRelation>();
	/**
	 * Never read here; passed unchanged to every nested AppOrgAdapter.
	 */
	private LinkedList<Calendar> calendar_list = new LinkedList<Calendar>();
	private ImageLoaderSD imageLoader;
	private LoginUserInfo loginUserInfo;
	private BNDialog dialog;
	/**
	 * Created on the thread that constructs the adapter, so runnables that registerToken posts run
	 * there rather than on the worker thread.
	 */
	private Handler mHandler = new Handler();
	private BNWaitDialog waitDialog;
	/**
	 * Error text written by the worker thread and read later by a posted runnable; an empty string
	 * means there is no error dialog to show.
	 */
	private String msg = "";

	public AppOrgTypeAdapter(Context cxt, LinkedList<AppRelation> list,
			LinkedList<Calendar> calendar_list) {
		this.cxt = cxt;
		this.list = list;
		this.calendar_list = calendar_list;
		imageLoader = new ImageLoaderSD(cxt);
		loginUserInfo = LoginUserInfo.getIntance();
		waitDialog = new BNWaitDialog();
		dialog = new BNDialog(cxt);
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Views are inflated and looked up only for a new row; a recycled row reuses the
		// ViewHolder stored in its tag.
		if (convertView == null) {
			LayoutInflater navLayoutInflater = LayoutInflater.from(cxt);
			convertView = navLayoutInflater.inflate(R.layout.app_main_type_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.appPicImageView = (ImageView) convertView
					.findViewById(R.id.app_type_photo);
			viewHolder.nameTextView = (TextView) convertView
					.findViewById(R.id.app_type_name);
			viewHolder.gridView = (GridView) convertView
					.findViewById(R.id.app_type_gridView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		AppRelation app = (AppRelation) list.get(position);
		viewHolder.nameTextView.setText(app.getApp_name());
		// The icon is reset to the default before loadImage is asked for this row's photo, so a
		// recycled row starts from the default picture.
		viewHolder.appPicImageView.setImageDrawable(cxt.getResources()
				.getDrawable(R.drawable.wq_icon_app_yy));
		imageLoader.loadImage(app.getPhoto(),
				viewHolder.appPicImageView, false, false);

		// A new listener is made on each bind, so it carries this row's current position; the
		// click reads list at that position again later.
		viewHolder.appPicImageView.setOnClickListener(new appClick(
				position));
		
		// target_type is fixed at "1", the target is the user's organisation, type_id is this
		// row's app id and org_type is the user's type.
		Map<String,String> paramMap=new HashMap<String,String>();
		paramMap.put("target_type", "1");
		paramMap.put("target_id", loginUserInfo.getOrg_id());
		paramMap.put("type_id", app.getApp_id());
		paramMap.put("org_type",loginUserInfo.getUser_type());
		LinkedList<AppRelation>l=new LinkedList<AppRelation>();
		
		// On BusinessRuntimeException a toast shows its message and l stays the empty list, so the
		// row gets no grid.
		try {
			l = new APPDao(cxt).getAppJoinRelations(paramMap);
		} catch (BusinessRuntimeException e) {
			Toast.makeText(cxt, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		// Clearing the adapter first keeps a recycled row from showing the previous row's apps
		// when l is null or empty.
		viewHolder.gridView.setAdapter(null);
		if(l!=null&&l.size()>0){
			// The width is 133 px per app, that is 130 column width plus 3 spacing; with 4 apps
			// the grid is 532 wide and shows 4 columns in a single row.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 133*l.size(),LinearLayout.LayoutParams.WRAP_CONTENT);
			viewHolder.gridView.setLayoutParams(params);
			viewHolder.gridView.setColumnWidth(130);
			viewHolder.gridView.setHorizontalSpacing(3);
			viewHolder.gridView.setVerticalSpacing(3);
			viewHolder.gridView.setStretchMode(GridView.NO_STRETCH);
			viewHolder.gridView.setNumColumns(l.size());	
			
			AppOrgAdapter adapter=new AppOrgAdapter(cxt,l,calendar_list);
			viewHolder.gridView.setAdapter(adapter);
		}		
		return convertView;
	}

	static class ViewHolder {
		ImageView appPicImageView;
		TextView nameTextView;
		GridView gridView;
	}

	/**
	 * Handles a tap on a row's icon by running registerToken on a new thread, keeping the network
	 * call off the UI thread.
	 */
	class appClick implements android.view.View.OnClickListener {
		private int pos;

		public appClick(int pos) {
			this.pos = pos;
		}

		public void onClick(View v) {
			AppRelation app = (AppRelation) list.get(pos);
			new Thread(new registerToken(app)).start();
		}
	}

	class registerToken implements Runnable {
		private AppRelation appVO;

		public registerToken(AppRelation appVO) {
			this.appVO = appVO;
		}

		public void run() {
			// Clears any error left by an earlier tap before this run can set a new one.
			msg = "";
			mHandler.post(new Runnable() {
				public void run() {
					waitDialog.show(cxt, true, false);
				}
			});
			try {
				// A fixed app id or app name goes straight to ShowMainActivity with the logged-in
				// user's code and password, with no server request.
				if ("000501".equals(appVO.getApp_id())
						|| "税付通".equals(appVO.getApp_name())) {
					Intent intent = new Intent();
					intent.setClass(cxt, ShowMainActivity.class);
					intent.putExtra("username", loginUserInfo.getUser_code());
					intent.putExtra("password", loginUserInfo.getPassword());
					cxt.startActivity(intent);
				} else {
					// Apps with no forward URL only get a toast; msg stays empty, so no error
					// dialog follows.
					if (appVO.getForward_url() != null
							&& !"".equals(appVO.getForward_url())) {
						HttpClient httpClient = HttpClientUtil
								.getSafeHttpClient(cxt);
						// The endpoint is built as protocol, host, ":", port, context name and the
						// registerToken path, in that order.
						String url = new StringBuilder(
								String.valueOf(APPConstants.SERVER_PROTOCOL)).append(
								APPConstants.SERVER_IP).append(":").append(
								APPConstants.SERVER_PORT).append(
								APPConstants.SERVER_NAME).append(
								APPUrl.registerToken).toString();
						LoginUserDao userDao = new LoginUserDao(cxt);
						LoginUserVO VO = userDao.getLoginUser();
						String username = "";
						String pwd = "";
						// Credentials come from the stored login record, and an empty stored
						// password is replaced by the in-memory one. With no record, both are sent
						// empty.
						if (VO != null) {
							username = VO.getUsername();
							pwd = VO.getPassword();
							if ("".equals(pwd)) {
								pwd = loginUserInfo.getPassword();
							}
						}
						// 发送请求
						HttpPost request = new HttpPost(url);
						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						nvps.add(new BasicNameValuePair("user_code", username));
						nvps.add(new BasicNameValuePair("password", pwd));
						nvps.add(new BasicNameValuePair("org_id",
								loginUserInfo.getOrg_id()));
						nvps.add(new BasicNameValuePair("token_handler", "1"));
						nvps.add(new BasicNameValuePair("apply_id", appVO
								.getApp_id()));
						nvps.add(new BasicNameValuePair("apply_flag", "1"));
						nvps.add(new BasicNameValuePair("source_type",
								"ANDROID"));
						request.setEntity(new UrlEncodedFormEntity(nvps,
								"UTF-8"));
						request.addHeader("Accept-Encoding", "gzip, deflate");
						HttpResponse response = httpClient.execute(request);
						int code = response.getStatusLine().getStatusCode();
						if (code == HttpStatus.SC_OK) {
							String rpstr = UnGzip
									.getInpustreamAsString(response.getEntity()
											.getContent());
							if (rpstr != null && !"".equals(rpstr)) {
								// The body is read as comma-separated fields. A "0000" code opens
								// the forward URL with the second field as wq_credit, so
								// "0000,abc" gives forwardUrl + "?wq_credit=abc". Any other code,
								// or a body with no comma, becomes the error text with the raw
								// body appended.
								String code_credit[] = rpstr.split(",");
								if (code_credit.length > 1) {
									String recode = code_credit[0];
									if ("0000".equals(recode)) {
										String credit = code_credit[1];
										Intent intent = new Intent();
										intent
												.setAction("android.intent.action.VIEW");
										Uri content_url = Uri.parse(appVO
												.getForward_url()
												+ "?wq_credit=" + credit);
										intent.setData(content_url);
										((Activity) cxt).startActivity(intent);
									} else {
										msg = "用户验证失败："+rpstr;
									}
								} else {
									msg = "用户验证失败："+rpstr;
								}
							} else {
								msg = "用户验证失败";
							}
						} else {
							msg = "服务器穿越啦，统一认证失败，无法跳转到应用";
						}
					} else {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(cxt, "功能建设中，敬请期待",
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			} catch (SocketException se) {
				// Each network failure gets its own message; a BusinessRuntimeException passes its
				// own message through, and any other exception falls back to the busy message.
				msg = "服务器繁忙，请稍后重试";
				se.printStackTrace();
			} catch (ClientProtocolException cpe) {
				msg = "版本检查通信协议错误";
				cpe.printStackTrace();
			} catch (SocketTimeoutException ste) {
				msg = "服务器连接超时";
				ste.printStackTrace();
			} catch(BusinessRuntimeException bre){
				msg = bre.getMessage();
				bre.printStackTrace();
			}catch (Exception re) {
				re.printStackTrace();
				msg = "服务器繁忙，请稍后重试";
			} finally {
				// Runs on every path. Both runnables go to the same handler after the earlier show
				// call, so the wait dialog always closes before any error dialog appears.
				mHandler.post(new Runnable() {
					public void run() {
						waitDialog.closeDialog();
					}
				});

				// 错误提示信息显示.
				mHandler.post(new Runnable() {
					public void run() {
						// msg is read when this runnable runs, not when it is posted.
						if (msg != null && !"".equals(msg)) {
							dialog.show(msg, new View.OnClickListener() {
								public void onClick(View view) {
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
