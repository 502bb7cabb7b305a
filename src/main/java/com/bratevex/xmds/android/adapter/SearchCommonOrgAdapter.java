/*
 * Backs a list of organizations found by a public search, where each row shows a name, a photo and
 * a join button. getView sets each row's join button to live or greyed from two inputs: the local
 * OrgDAO membership record for the logged-in user, and the organization's open_scope. Tapping a
 * row either shows an already-joined notice or opens ShowWeiInfoActivity. Tapping a live join
 * button starts a sendPost thread that posts the join request and sends every UI change back
 * through mHandler. The shared msg field carries the result text from that worker thread to the
 * dialog shown on the main thread.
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
import com.bratevex.xmds.android.activity.ShowWeiInfoActivity;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.service.group.GroupService;
import com.bratevex.xmds.android.service.result.WSResult;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.org.Oragnization;
import com.bratevex.xmds.android.vo.org.OrgDAO;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * 公共搜索下的微区列表点击然后加入
 */
public class SearchCommonOrgAdapter extends BaseAdapter {

	/**
	 * The caller's list is kept by reference, so getCount, getItem and the click handlers all read
	 * whatever the caller currently holds.
	 */
	private LinkedList<Oragnization> list;
	private Context cxt;

	private ImageLoaderSD imageLoader;
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds it, so the adapter must
	 * be constructed on the main thread for the posted dialog and background updates to run there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Written by sendPost on its worker thread and read by a runnable posted to the main thread;
	 * an empty value means no result dialog is shown.
	 */
	private String msg = "";

	private LoginUserInfo loginUserInfo;

	private BNWaitDialog waitDialog;
	private BNDialog dialog;

	private OrgDAO orgDAO;

	public SearchCommonOrgAdapter(LinkedList<Oragnization> list, Context cxt) {
		super();
		this.list = list;
		this.cxt = cxt;
		imageLoader = new ImageLoaderSD(cxt);
		waitDialog = new BNWaitDialog();
		dialog = new BNDialog(cxt);

		loginUserInfo = LoginUserInfo.getIntance();

		// Local record of joined organizations, queried per user by getView and clickGroup and
		// extended by sendPost after a direct join.
		orgDAO = new OrgDAO(cxt);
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
		ViewHolder viewHolder = null;
		if (convertView == null) {

			convertView = LayoutInflater.from(cxt).inflate(R.layout.search_common_item, null);

			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.search_common_item_name);
			viewHolder.photo = (ImageView) convertView.findViewById(R.id.search_common_item_photo);
			viewHolder.join = (TextView) convertView.findViewById(R.id.search_common_item_join);
			// The layout's own background is saved once per inflated view so that a recycled row
			// that was greyed out can be restored at bind time.
			viewHolder.joinBg = viewHolder.join.getBackground();

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A new listener is attached on every bind because a recycled view now stands for a
		// different position.
		convertView.setOnClickListener(new clickGroup(position));

		Oragnization oragnization = list.get(position);

		// The short name (jc) is preferred and the full name is used only when jc is null.
		viewHolder.name.setText(oragnization.getJc() == null ? oragnization.getName() : oragnization.getJc());
		imageLoader.loadImage(oragnization.getPic_url(), viewHolder.photo, false, true);

		// The button is disabled when the user is already a local member or open_scope is "1";
		// clearing the tag and listener stops a recycled row from keeping the previous
		// organization's join action.
		if (orgDAO.find(oragnization.getId(), loginUserInfo.getUser_id()) || "1".equals(oragnization.getOpen_scope())) {
			viewHolder.join.setFocusable(false);
			viewHolder.join.setOnClickListener(null);
			viewHolder.join.setClickable(false);
			viewHolder.join.setTag(null);
			viewHolder.join.setBackgroundResource(R.drawable.wq_search_btnbg_txl_gary);
		} else {
			viewHolder.join.setBackgroundDrawable(viewHolder.joinBg);
			// joinOrg reads the organization back from this tag instead of capturing it, so the
			// same listener class serves every row.
			viewHolder.join.setTag(oragnization);
			viewHolder.join.setOnClickListener(new joinOrg());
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

		/**
		 * The index is captured at bind time, and list.get(pos) runs at click time, so the click
		 * uses whatever element sits at that index then.
		 */
		public final int pos;

		public clickGroup(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {

			// Membership is checked again on click, so an organization inserted by sendPost after
			// the row was bound is already treated as joined.
			if (orgDAO.find(list.get(pos).getId(), loginUserInfo.getUser_id())) {
				dialog.show("你已经加入了此围，可以尝试在 我的-切换围/平台 中进行切换围操作，体验更多精彩", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.close();
					}
				});
			} else {
				//启动微区界面
				Intent intent = new Intent();
				intent.setClass(cxt, ShowWeiInfoActivity.class);
				intent.putExtra("org_id", list.get(pos).getId());
				intent.putExtra("org_name", list.get(pos).getJc() == null ? list.get(pos).getName() : list.get(pos).getJc());
				intent.putExtra("org_url", list.get(pos).getSite());
				intent.putExtra("open_scope", list.get(pos).getOpen_scope());
				((Activity) cxt).startActivity(intent);
			}
		}
	}

	/**
	 * 加入微区的时候
	 * 
	 */
	class joinOrg implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Cleared before the thread starts so that a message left over from an earlier request
			// cannot be shown for this one.
			msg = "";

			Oragnization oragnization = (Oragnization) v.getTag();
			// The network request runs off the main thread, and all view and dialog work is posted
			// back through mHandler.
			new Thread(new sendPost(oragnization, v)).start();
		}
	}

	class sendPost implements Runnable {

		private Oragnization oragnization;
		private View view;

		public sendPost(Oragnization oragnization, View view) {
			super();
			this.oragnization = oragnization;
			this.view = view;
		}

		@Override
		public void run() {

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// The wait dialog is posted before the request, and the finally block always
					// posts its closing.
					waitDialog.show(cxt, true, false);
				}
			});

			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(cxt);

				String uri = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.joinOrg;
				HttpPost request = new HttpPost(uri);
				// 参数
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("org_id", oragnization.getId()));
				nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));

				// The form is encoded as UTF-8; because gzip is accepted, the body is read through
				// UnGzip.
				request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				request.addHeader("Accept-Encoding", "gzip, deflate");

				HttpResponse response = httpClient.execute(request);

				// A non-200 status throws BusinessRuntimeException, and the catch below turns its
				// text into msg.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 取出回应字串
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());

					GroupService groupService = new GroupService();
					WSResult result = groupService.rootParser(rpstr);

					String returnCode = result.getCode();

					// On "0000" the button is greyed. open_scope "2" gets a pending-review
					// message; "3" is stored locally and gets a joined message; any other value
					// leaves msg empty, so no dialog appears.
					if ("0000".equals(returnCode)) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								view.setBackgroundResource(R.drawable.wq_search_btnbg_txl_gary);
							}
						});
						if ("2".equals(oragnization.getOpen_scope())) {
							msg = "已成功提交你的申请，请耐心等待围管理员的审核。";
						} else if ("3".equals(oragnization.getOpen_scope())) {
							//插入数据库
							orgDAO.insertOrg(oragnization);
							msg = "恭喜，你已经成功加入围，你还可以尝试在 我的-切换围/平台 中进行切换围操作，体验更多精彩！";
						}

					} else {
						// Any code other than "0000" shows the server's message, and an empty or
						// missing message falls back to a thrown generic text.
						if (result.getMessage() != null && !"".equals(result.getMessage())) {
							msg = result.getMessage();
						} else {
							throw new BusinessRuntimeException("服务器穿越了");
						}
					}

				} else {
					throw new BusinessRuntimeException("服务器穿越了");
				}

			} catch (SocketException e) {
				// Each exception type maps to its own user-facing text, and that text becomes the
				// dialog content in finally.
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
			} finally {

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						waitDialog.closeDialog();
					}
				});

				// Example: a "0000" reply for open_scope "3" sets the joined message, so the wait
				// dialog closes and then this dialog opens on the main thread.
				if (msg != null && !"".equals(msg)) {

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							dialog.show(msg, new View.OnClickListener() {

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
