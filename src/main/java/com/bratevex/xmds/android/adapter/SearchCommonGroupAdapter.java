/*
 * Binds a list of searched groups to list rows showing each group's name and photo, plus a join
 * button whose state depends on whether the group is already stored locally for the logged-in
 * user. Tapping a row opens GroupManageActivity for that group. Tapping an enabled join button
 * starts a worker thread that fetches a configured limit from the server, compares it with the
 * number of locally stored groups of the same kind, and only then posts the join request. On
 * success the button turns grey, the group is saved through GroupDAO and the IM message service
 * restarts. The worker reports back through mHandler, which shows and closes the wait dialog and
 * any message dialog; the field msg carries the error text between them.
 */
package com.bratevex.xmds.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupManageActivity;
import com.bratevex.xmds.android.bnservice.IMMsgServiceUtil;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.service.group.GroupService;
import com.bratevex.xmds.android.service.result.WSResult;
import com.bratevex.xmds.android.service.result.sysconfig.SysconfigResult;
import com.bratevex.xmds.android.service.sysconfig.SysconfigService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupDAO;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 普通群搜索查询结果数据适配器
 */
public class SearchCommonGroupAdapter extends BaseAdapter {
	/**
	 * Backing rows held by reference from the caller; getCount, getItem, getView and row clicks
	 * all index into it by position.
	 */
	private LinkedList<Group> list;

	private Context cxt;

	private ImageLoaderSD imageLoader;

	private LoginUserInfo loginUserInfo;

	private BNWaitDialog waitDialog;
	
	private BNDialog dialog;

	/**
	 * Created with the adapter, so it is bound to the looper of the thread that builds the
	 * adapter; the worker thread posts every dialog and view change through it.
	 */
	private Handler mHandler = new Handler();

	private GroupDAO groupDAO;
	
	/**
	 * Error text written by the worker thread; an empty value means nothing to report, and the
	 * finally block shows a dialog only when it is non-empty.
	 */
	private String msg = "";

	public SearchCommonGroupAdapter(LinkedList<Group> list, Context cxt) {
		this.list = list;
		this.cxt = cxt;
		this.imageLoader = new ImageLoaderSD(cxt);
		this.loginUserInfo = LoginUserInfo.getIntance();
		this.waitDialog = new BNWaitDialog();
		this.dialog=new BNDialog(cxt);
		this.groupDAO = new GroupDAO(cxt);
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
		// The id is simply the row position, so it is not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Views are looked up once per inflated row and cached in the ViewHolder; the join
		// button's original background is kept so a recycled row can get it back.
		if (convertView == null) {
			convertView = LayoutInflater.from(cxt).inflate(
					R.layout.search_common_item, null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.search_common_item_name);
			viewHolder.photo = (ImageView) convertView
					.findViewById(R.id.search_common_item_photo);
			viewHolder.join = (TextView) convertView
					.findViewById(R.id.search_common_item_join);
			viewHolder.joinBg = viewHolder.join.getBackground();

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A new listener is set on every bind so a recycled view opens the group at its current
		// position, not the one it was first built for.
		convertView.setOnClickListener(new clickGroup(position));

		Group obj = (Group) this.list.get(position);

		viewHolder.name.setText(obj.getName());
		imageLoader.loadImage(obj.getPhoto(), viewHolder.photo, false, true);

		// A local database lookup on each bind; a stored record with a non-null id marks the group
		// as already joined.
		Group temp = groupDAO.qryGroupOne(obj.getId(),
				loginUserInfo.getOrg_id(), loginUserInfo.getUser_id());
		if (temp != null && temp.getId() != null) {
			// Tag and listener are cleared because a recycled view may still carry the Group and
			// joinGroup listener from an earlier unjoined row.
			viewHolder.join.setTag(null);
			viewHolder.join.setOnClickListener(null);
			viewHolder.join.setClickable(false);
			viewHolder.join.setFocusable(false);
			viewHolder.join
					.setBackgroundResource(R.drawable.wq_search_btnbg_txl_gary);
		} else {
			// The cached background is restored because a recycled view may still show the grey
			// joined background.
			viewHolder.join.setBackgroundDrawable(viewHolder.joinBg);
			viewHolder.join.setTag(obj);
			viewHolder.join.setOnClickListener(new joinGroup());
		}

		return convertView;
	}

	static class ViewHolder {
		TextView name;

		ImageView photo;

		TextView join;

		Drawable joinBg;
	}

	class clickGroup implements View.OnClickListener {

		private int pos;

		public clickGroup(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(cxt, GroupManageActivity.class);
			// The position is fixed when the row is bound, and the id is read from the list at
			// click time.
			intent.putExtra("group_id", list.get(pos).getId());
			((Activity) cxt).startActivity(intent);
		}

	}

	class joinGroup implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tag is the Group set in getView; the listener is only attached together with a
			// non-null tag.
			Group obj = (Group) v.getTag();

			new Thread(new sendPost(obj, v)).start();
		}

	}

	class sendPost implements Runnable {

		private Group group;
		private View view;

		public sendPost(Group group, View view) {
			this.group = group;
			this.view = view;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			// Cleared first so an error left by an earlier join attempt is not shown again.
			msg = "";
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					waitDialog.show(cxt, true, false);
				}
			});
			try {
				HttpClient httpClient = HttpClientUtil
						.getSafeHttpClient(cxt);

				// ///////////查询系统设置的群最大数量/////////////////////////////////
				String url_sys = APPConstants.SERVER_PROTOCOL
						+ APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.qrySysConfig;
				HttpPost request_sys = new HttpPost(url_sys);
				List<NameValuePair> nvps_sys = new ArrayList<NameValuePair>();

				// Type "4" selects a different config key here and a different local type filter
				// below; every other type shares the "1,2,3,5,6" filter.
				if ("4".equals(group.getType())) {
					nvps_sys.add(new BasicNameValuePair("key", "yhcjqzsl"));
				} else {
					nvps_sys.add(new BasicNameValuePair("key", "yhcjqsl"));
				}

				request_sys.setEntity(new UrlEncodedFormEntity(nvps_sys,
						HTTP.UTF_8));

				HttpResponse response_sys;
				response_sys = httpClient.execute(request_sys);

				if (response_sys.getStatusLine().getStatusCode() == (HttpStatus.SC_OK)) {
					String rpstr_sys = EntityUtils.toString(response_sys
							.getEntity());
					SysconfigService sysService = new SysconfigService();
					SysconfigResult sysResult = new SysconfigResult();
					sysResult = sysService.getSysconfig(rpstr_sys);

					// If the config code is not "0000", msg stays empty, so only the wait dialog
					// closes and no message appears.
					if ("0000".equals(sysResult.getCode())) {
						Map<String, String> parammap = new HashMap<String, String>();
						parammap.put("org_id", loginUserInfo.getOrg_id());
						parammap.put("current_user_id", loginUserInfo.getUser_id());
						List<Group> list_group;
						if ("4".equals(group.getType())) {
							parammap.put("type", "4");
							list_group = groupDAO.qryListByParms(parammap);
						} else {
							parammap.put("type", "1,2,3,5,6");
							list_group = groupDAO.qryListByParms(parammap);
						}
						// For example, a config value of "5" with 4 stored groups gives 5 > 4 and
						// the join proceeds; with 5 stored groups the limit message is set
						// instead. A non-numeric value makes parseInt throw, which the generic
						// catch turns into the busy message.
						if (Integer.parseInt(sysResult.getValue()) > list_group
								.size()) {
							String url = APPConstants.SERVER_PROTOCOL
									+ APPConstants.SERVER_IP + ":"
									+ APPConstants.SERVER_PORT
									+ APPConstants.SERVER_NAME + APPUrl.joinGroup;
							HttpPost request = new HttpPost(url);
							List<NameValuePair> nvps = new ArrayList<NameValuePair>();

							nvps.add(new BasicNameValuePair("user_id",
									loginUserInfo.getUser_id()));
							nvps.add(new BasicNameValuePair("group_id", group
									.getId()));

							request.setEntity(new UrlEncodedFormEntity(nvps,
									HTTP.UTF_8));
							// The gzip request header matches the UnGzip decoding of the response
							// body below.
							request.addHeader("Accept-Encoding", "gzip, deflate");

							HttpResponse response;
							response = httpClient.execute(request);
							if (response.getStatusLine().getStatusCode() == (HttpStatus.SC_OK)) {
								String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
								GroupService groupService = new GroupService();
								WSResult result = groupService.rootParser(rpstr);
								if ("0000".equals(result.getCode())) {
									// View changes are posted to the handler because the worker
									// thread must not touch views directly.
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											view.setFocusable(false);
											view.setBackgroundResource(R.drawable.wq_search_btnbg_txl_gary);
										}
									});

									// Saving the group locally makes the next getView lookup treat
									// it as joined and raises the count compared against the limit
									// on later attempts.
									groupDAO.add(group.getId(), group.getName(),
											group.getPhoto(),
											"1",
											loginUserInfo.getOrg_id(),
											"3",
											loginUserInfo.getUser_id(),
											group.getType());
									new IMMsgServiceUtil(cxt).reStartService();

								} else if(result.getMessage() != null && !"".equals(result.getMessage())){
									msg = result.getMessage();
								}else{
									msg = "服务器穿越了，请稍后重试";
								}
							}else{
								msg = "服务器穿越了，请稍后重试";
							}
						} else {
							// 抱歉，您当前的群数量已经超过最大限制！
							msg = "抱歉，您当前的群数量已经超过最大限制！";
						}
					} 
				}else{
					msg = "服务器穿越了";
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
			}finally{
				// Runs on success and failure alike, so the wait dialog is always closed; the
				// message dialog reads msg when the posted runnable runs, not when it is posted.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						waitDialog.closeDialog();
					}
				});
				if(msg != null && !"".equals(msg)){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dialog.show(msg, new View.OnClickListener(){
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
