/*
 * Backs a list of users found by a public search, where each row shows a real name, a photo, a
 * private-message button and an add-to-address-book button. The message button opens
 * LatterActivity with the chosen user's id and real name. The add button is live only when
 * AddressBooksDAO.findParam finds no local entry for that user. Tapping it starts a joinTxl thread
 * that posts the request, refreshes the local store and greys the button through mHandler, then
 * reports any message in a dialog. The shared msg field carries that text from the worker thread
 * to the main thread.
 */
package com.bratevex.xmds.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.Drawable;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.LatterActivity;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.service.addressbooks.AddressbooksService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.user.AddressBooksDAO;
import com.bratevex.xmds.android.vo.user.User;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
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

/**
 * 公共搜索下的用户列表，可发私信或加入通讯录
 * 
 */
public class SearchCommonUserAdapter extends BaseAdapter {

	private LinkedList<User> list;
	private Context cxt;

	private ImageLoaderSD imageLoader;
	/**
	 * A no-argument Handler binds to the constructing thread's Looper, so the adapter must be
	 * built on the main thread for posted UI work to run there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set on the joinTxl worker thread and read by the runnable posted in its finally block; an
	 * empty value after trimming means no dialog.
	 */
	private String msg = "";

	private LoginUserInfo loginUserInfo;

	private BNWaitDialog waitDialog;
	private BNDialog dialog;

	private AddressBooksDAO addressBooksDAO;

	public SearchCommonUserAdapter(LinkedList<User> list, Context cxt) {
		super();
		this.list = list;
		this.cxt = cxt;
		imageLoader = new ImageLoaderSD(cxt);
		loginUserInfo = LoginUserInfo.getIntance();

		waitDialog = new BNWaitDialog();
		dialog = new BNDialog(cxt);

		addressBooksDAO = new AddressBooksDAO(cxt);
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

			convertView = LayoutInflater.from(cxt).inflate(R.layout.search_common_user_item, null);

			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.search_common_user_item_name);
			viewHolder.photo = (ImageView) convertView.findViewById(R.id.search_common_user_item_photo);
			viewHolder.jointxl = (TextView) convertView.findViewById(R.id.search_common_user_item_jointxl);
			// The inflated background is saved so that a recycled row that was greyed can be
			// returned to its live look.
			viewHolder.jointxlBg = viewHolder.jointxl.getBackground();
			viewHolder.fsx = (TextView) convertView.findViewById(R.id.search_common_user_item_fsx);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		User VO = list.get(position);

		viewHolder.name.setText(VO.getRealname());
		imageLoader.loadImage(VO.getPhoto(), viewHolder.photo, false, true);

		// The listener reads the user from the view's tag at click time, so it always acts on the
		// user bound most recently to this row.
		viewHolder.fsx.setTag(VO);
		viewHolder.fsx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				User user = (User) v.getTag();

				Intent intent = new Intent();
				intent.setClass(cxt, LatterActivity.class);
				intent.putExtra("receive_realname", user.getRealname());
				intent.putExtra("receive_id", user.getUser_id());
				((Activity) cxt).startActivity(intent);

			}
		});

		if (addressBooksDAO.findParam(VO.getUser_id())) {//如果在通讯录中,则不能添加通讯录
			// Clearing the tag and listener stops a recycled row from keeping the previous user's
			// add action.
			viewHolder.jointxl.setBackgroundResource(R.drawable.wq_search_btnbg_txl_gary);
			viewHolder.jointxl.setTag(null);
			viewHolder.jointxl.setOnClickListener(null);
		} else {
			// This restores the saved background, because a recycled view may still carry the grey
			// one.
			viewHolder.jointxl.setBackgroundDrawable(viewHolder.jointxlBg);
			viewHolder.jointxl.setTag(VO);
			viewHolder.jointxl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					User user = (User) v.getTag();
					// The request runs on its own thread; the view is passed along so the worker
					// can grey it through mHandler.
					new Thread(new joinTxl(user, v)).start();
				}
			});
		}

		return convertView;
	}

	static class ViewHolder {
		TextView name;
		ImageView photo;
		TextView jointxl;
		Drawable jointxlBg;
		TextView fsx;
	}

	class clickUser implements View.OnClickListener {

		public final int pos;

		public clickUser(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {

		}
	}

	class joinTxl implements Runnable {

		private User user;
		private View view;

		public joinTxl(User user, View view) {
			super();
			this.user = user;
			this.view = view;
		}

		@Override
		public void run() {

			// The reset happens on the worker thread before any request work, so each attempt
			// starts with no message.
			msg = "";

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					waitDialog.show(cxt, true, false);
				}
			});

			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(cxt);

				String uri = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.addBookUrl;
				HttpPost request = new HttpPost(uri);
				// 参数
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));
				// user_id is the logged-in user who owns the address book, and beuser_id is the
				// user being added.
				nvps.add(new BasicNameValuePair("beuser_id", user.getUser_id()));

				request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				request.addHeader("Accept-Encoding", "gzip, deflate");

				HttpResponse response = httpClient.execute(request);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 取出回应字串
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());

					AddressbooksService service = new AddressbooksService();
					// The parser returns a map whose "code" and "message" entries drive the
					// branches below.
					Map<String, Object> map = service.common(rpstr);

					// On "0000" msg stays empty, so the only visible results are the greyed button
					// and the dropped local entries.
					if ("0000".equals(map.get("code"))) {
						// The stored personal address book is now out of date: dropping it makes
						// the personal address book screen load it again.
						addressBooksDAO.delBatch("3", loginUserInfo.getUser_id());

						mHandler.post(new Runnable() {

							@Override
							public void run() {
								view.setBackgroundResource(R.drawable.wq_search_btnbg_txl_gary);
							}
						});

					} else if ("400".equals(map.get("code"))) {

						// On "400" the button is greyed as for success and any server message is
						// shown, but the stored address book is left as it is.
						if (map.get("message") != null && !"".equals(map.get("message"))) {
							msg = (String) map.get("message");
						}

						mHandler.post(new Runnable() {

							@Override
							public void run() {
								view.setBackgroundResource(R.drawable.wq_search_btnbg_txl_gary);
							}
						});

					} else {
						// Any other code shows the server's message, and a missing or empty
						// message falls back to a thrown generic text.
						if (map.get("message") != null && !"".equals(map.get("message"))) {
							msg = (String) map.get("message");
						} else {
							throw new BusinessRuntimeException("服务器穿越啦");
						}
					}
				} else {
					// A non-200 status is routed through the BusinessRuntimeException catch so
					// that its text becomes msg.
					throw new BusinessRuntimeException("服务器穿越啦");
				}

			} catch (SocketException e) {
				msg = "服务器正在月球修炼";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "版本检查通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				// Returning here still runs the finally block, so the message set in this catch is
				// shown.
				msg = e.getMessage();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				msg = "服务器繁忙，请稍后重试";
				return;
			} finally {

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						waitDialog.closeDialog();
					}
				});

				// Trimming makes a message made only of whitespace count as empty, so no dialog is
				// posted for it.
				msg = msg.trim();

				// Example: a "400" reply with a non-empty message closes the wait dialog and then
				// shows that message on the main thread.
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
