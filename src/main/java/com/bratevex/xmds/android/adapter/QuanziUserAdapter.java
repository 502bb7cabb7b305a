/*
 * Lists the members of one group with a face and a real name. When the current user is a manager,
 * every row except the user's own gets a delete control. Tapping it asks for confirmation, then a
 * background thread posts a form to the group-user update URL and parses the reply. On the success
 * code the row is removed from the shared list; otherwise a message dialog appears. All UI work
 * goes back through mHandler, and the field msg carries the outcome from the worker thread to that
 * dialog.
 */
package com.bratevex.xmds.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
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
import com.bratevex.xmds.android.vo.group.GroupUserInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class QuanziUserAdapter extends BaseAdapter {
	private LinkedList<GroupUserInfo> list;
	private Context cxt;
	private ImageLoaderSD imageLoader;
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the adapter, so every
	 * post below runs on that thread.
	 */
	private Handler mHandler = new Handler();
	private BNWaitDialog wd;
	/**
	 * Written by the worker thread and read by the posted dialog runnable. It is reset to null at
	 * the start of each delete.
	 */
	private String msg;
	private BNDialog bnDialog;
	private LoginUserInfo loginUserInfo;
	/**
	 * An isManager value of "1" enables deletion; groupId is sent with every delete request.
	 */
	private String isManager, groupId;

	public QuanziUserAdapter(LinkedList<GroupUserInfo> list, Context cxt,
			String isManager, String groupId) {
		this.list = list;
		this.cxt = cxt;
		this.isManager = isManager;
		this.groupId = groupId;
		imageLoader = new ImageLoaderSD(cxt);
		wd = new BNWaitDialog();
		bnDialog = new BNDialog(cxt);
		this.loginUserInfo = LoginUserInfo.getIntance();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(cxt).inflate(
					R.layout.quanzi_vlist_user, null);
			viewHolder = new ViewHolder();

			viewHolder.ICONImageView = (ImageView) convertView
					.findViewById(R.id.quanzi_user_pic);
			viewHolder.nAMETextView = (TextView) convertView
					.findViewById(R.id.quanzi_user_name);
			viewHolder.delTextView = (TextView) convertView
					.findViewById(R.id.quanzi_user_delUser);
			viewHolder.delImageView = (ImageView) convertView
					.findViewById(R.id.quanzi_user_delUserICON);
			convertView.setBackgroundResource(R.drawable.quanzi_list_selector);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.nAMETextView.setText(list.get(position).getRealname());
		viewHolder.ICONImageView.setImageDrawable(cxt.getResources()
				.getDrawable(R.drawable.person_mr));
		// The listener is reattached on each bind with the current position, so a recycled row
		// deletes the member it now shows. The user's own row and all rows for non-managers hide
		// the control instead.
		if ("1".equals(isManager)
				&& !(loginUserInfo.getUser_id().equals(list.get(position)
						.getUser_id()))) {
			viewHolder.delTextView
					.setOnClickListener(new delUser(position));
			viewHolder.delTextView.setVisibility(View.VISIBLE);
			viewHolder.delImageView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.delTextView.setVisibility(View.GONE);
			viewHolder.delImageView.setVisibility(View.GONE);
		}
		viewHolder.ICONImageView.setTag(list.get(position).getPhoto());
		imageLoader.loadImage(null, viewHolder.ICONImageView, false, true);

		return convertView;
	}

	/**
	 * Holds the row position captured at bind time. That index supplies both the request's user_id
	 * and the later list removal.
	 */
	class delUser implements View.OnClickListener {
		public int pos;

		public delUser(int p) {
			pos = p;
		}

		@Override
		public void onClick(View v) {
			mHandler.post(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
					builder.setMessage("确认删除此成员？")
							.setCancelable(false)
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

											new Thread(new Runnable() {
												public void run() {
													// Cleared first so that only this attempt's outcome
													// decides whether the finally block shows a message
													// dialog.
													msg = null;
													mHandler.post(new Runnable() {
														public void run() {
															wd.show(
																	cxt,
																	"正在请求服务器，请稍候",
																	false, false);
														}
													});
													try {
														HttpClient httpClient = HttpClientUtil
																.getSafeHttpClient(cxt);
														// The URL joins the server constants with the update
														// path. The form sends user_id, group_id and state
														// 5, encoded as UTF-8.
														String url = APPConstants.SERVER_PROTOCOL
																+ APPConstants.SERVER_IP
																+ ":"
																+ APPConstants.SERVER_PORT
																+ APPConstants.SERVER_NAME
																+ APPUrl.updGroupUser;
														HttpPost request = new HttpPost(
																url);
														List<NameValuePair> nvps = new ArrayList<NameValuePair>();
														nvps.add(new BasicNameValuePair(
																"user_id", list
																		.get(pos)
																		.getUser_id()));
														nvps.add(new BasicNameValuePair(
																"group_id",
																groupId));
														nvps.add(new BasicNameValuePair(
																"state", "5"));
														request
																.setEntity(new UrlEncodedFormEntity(
																		nvps,
																		"UTF-8"));
														request
																.addHeader(
																		"Accept-Encoding",
																		"gzip, deflate");
														HttpResponse response = httpClient
																.execute(request);
														if (response
																.getStatusLine()
																.getStatusCode() == 200) {
															String rpstr = UnGzip
																	.getInpustreamAsString(response
																			.getEntity()
																			.getContent());
															GroupService groupService = new GroupService();
															WSResult wsResult = groupService
																	.rootParser(rpstr);
															// Only code "0000" removes the row. The removal and
															// refresh are posted so the list changes on the
															// handler's thread, the same one that runs getView.
															if ("0000"
																	.equals(wsResult
																			.getCode())) {
																mHandler.post(new Runnable() {
																	public void run() {
																		list.remove(pos);
																		notifyDataSetChanged();
																	}
																});
															} else {
																// A non-empty server message is shown as is, and an
																// empty one falls back to the busy text. A null
																// message leaves msg null, so no dialog appears.
																if (!""
																		.equals(wsResult
																				.getMessage())) {
																	msg = wsResult
																			.getMessage();
																} else {
																	msg = "服务器正忙，请稍后重试";
																}
															}
														} else {
															msg = "服务器正忙，请稍后重试";
														}
													} catch (BusinessRuntimeException e) {
														msg = e.getMessage();
													} catch (Exception e) {
														msg = "服务器正忙，请稍后重试。";
													} finally {
														// The wait dialog is closed on every path. When msg
														// is set, the posted runnable closes it again before
														// showing the message dialog with a button that
														// dismisses it.
														closeWin();
														if (msg != null
																&& !""
																		.equals(msg))
															mHandler.post(new Runnable() {
																public void run() {
																	wd
																			.closeDialog();
																	bnDialog
																			.show(
																					msg,
																					new View.OnClickListener() {
																						@Override
																						public void onClick(
																								View v) {
																							bnDialog
																									.close();
																						}
																					});
																}
															});
													}
												}
											}).start();

										}
									}).setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					builder.create();
					builder.show();
				}
			});
		}

	}

	/**
	 * The close is posted because this runs on the worker thread, not the handler's thread.
	 */
	private void closeWin() {
		mHandler.post(new Runnable() {
			public void run() {
				wd.closeDialog();
			}
		});
	}

	static class ViewHolder {
		ImageView ICONImageView;
		TextView nAMETextView;
		TextView delTextView;
		ImageView delImageView;
	}

}
