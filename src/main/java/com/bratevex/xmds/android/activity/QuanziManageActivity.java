/*
 * Shows one circle's management screen. It reads the circle id and name from the launching intent,
 * fetches the circle's detail from the server on a background thread, and fills in the avatar,
 * slogan, labels, title and member button. Taps are routed by view id: managers get editor
 * screens, the main button sends join, exit or dissolve form POSTs, and three rows store a
 * reminder mode locally through GroupDAO. Avatar changes go from camera or gallery to the system
 * crop screen and then to a multipart upload, all through one shared image file. Worker threads
 * report back only by posting to mHandler and by writing the shared msg field, which each worker
 * clears at start and shows in a dialog at the end if it is non-empty.
 */
package com.bratevex.xmds.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.bnservice.IMMessageGetService;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.command.SelectPicPopupWindow;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.service.entity.GroupLabelInfo;
import com.bratevex.xmds.android.service.entity.GroupUsre;
import com.bratevex.xmds.android.service.group.GroupService;
import com.bratevex.xmds.android.service.result.WSResult;
import com.bratevex.xmds.android.service.result.group.GroupDetailResult;
import com.bratevex.xmds.android.service.result.group.GroupUpdateResult;
import com.bratevex.xmds.android.service.result.sysconfig.SysconfigResult;
import com.bratevex.xmds.android.service.sysconfig.SysconfigService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupDAO;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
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

// 圈子管理
public class QuanziManageActivity extends BratevexActivity {

	/**
	 * Created with the activity on the main thread, so every Runnable posted here runs on the UI
	 * thread. The worker threads use it for all dialog and view updates.
	 */
	private Handler mHandler = new Handler();
	// 选择图片的请求码
	private static final int FROM_LOCAL = 0;
	private static final int FROM_CAMERA = 1;
	/**
	 * Marks the crop step, whose result starts the upload.
	 */
	private static final int FROM_CUT = 2;

	private ImageButton imageButton_back;
	private ImageView quanziImg; // 圈子头像
	private TextView quanzi_slogan; // 口号
	private TextView quanzi_label; // 标签
	private Button quanzi_btn; // 加入/退出圈子按钮

	// 页面上的几个控件
	private LinearLayout linearLayout_qtx; // 群头像
	private FrameLayout frameLayout_qcy; // 群成员
	private LinearLayout linearLayout_label; // 群标签
	private LinearLayout linearLayout_kh; // 口号
	private FrameLayout frameLayout_txl; // 群通讯录
	private TextView framelayout_qxxsz; // 群消息设置
	private ImageView frameLayout_qxxsz_tb; // 群消息设置图标
	private FrameLayout frameLayout_btx; // 群不提醒
	private ImageView imageView_btxtb; // 群不提醒图标
	private FrameLayout frameLayout_tx; // 群接收提醒
	private ImageView imageView_txtb; // 群接收提醒图标
	private FrameLayout frameLayout_pb; // 群屏蔽
	private ImageView imageView_pb; // 群屏蔽图标

	private SelectPicPopupWindow menuWindow;

	private ImageLoaderSD imageLoader; // 图片下载工具

	/**
	 * Shared wait dialog. Workers show it at start and close it through closeWin or through their
	 * error posts.
	 */
	private BNWaitDialog wd;

	private LoginUserInfo loginUserInfo;
	private GroupDAO groupDAO;

	private Group group;

	/**
	 * Shows msg with a single button that only closes it.
	 */
	private BNDialog bnDialog;

	private TextView textView_title;

	private String quanzi_id; // 群ID，外部传过来
	private String quanzi_name; // 群名称，外部传过来
	/**
	 * Written by whichever worker thread is running and read later inside a posted Runnable. Each
	 * worker sets it to null first, and a non-empty value at the end means an error dialog is
	 * shown.
	 */
	private String msg; // 提示消息

	private List<GroupLabelInfo> labelInfos;
	/**
	 * Built in showData and handed to the label editor. It stays null when the server returns no
	 * labels.
	 */
	private String labels; // 群标签，以顿号分隔

	/**
	 * Starts as "0" in initVIew and is only ever raised to "1" by showData. It gates the label,
	 * slogan, settings and avatar actions.
	 */
	private String isManager; // 当前用户对该群的管理权限 0.普通 1.管理
	/**
	 * False until showData or a successful join sets it. It chooses join versus exit or dissolve
	 * on the main button and enables the three reminder rows.
	 */
	private boolean isGroupUser; // 当前用户是否是该群的成员
	/**
	 * Starts as an empty instance so showData can call getState even when the detail result
	 * carries no user record.
	 */
	private GroupUsre groupUsre = new GroupUsre();
	/**
	 * Empty means no state was returned, which showData treats the same as states "1", "3" and
	 * "5": not a member.
	 */
	private String groupUser_state = ""; // 群人员状态
	private String groupUser_role = "";// 群人员角色

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quanzi_manage);
		Intent intent1 = new Intent();
		intent1 = getIntent();
		// quanzi_id keys every request and local lookup below; quanzi_name is only stored locally
		// on a successful join.
		quanzi_id = intent1.getStringExtra("quanzi_id");
		quanzi_name = intent1.getStringExtra("quanzi_name");
		initVIew();
	}

	/**
	 * Binds the views, routes the clickable rows to onClick, sets the default permission flags and
	 * starts getData. The flags are set before the thread starts because showData may overwrite
	 * them.
	 */
	public void initVIew() {

		linearLayout_qtx = (LinearLayout) findViewById(R.id.quanzim_tx);
		linearLayout_qtx.setOnClickListener(this);

		frameLayout_qcy = (FrameLayout) findViewById(R.id.quanzim_cy);
		frameLayout_qcy.setOnClickListener(this);

		linearLayout_label = (LinearLayout) findViewById(R.id.quanzim_label);
		linearLayout_label.setOnClickListener(this);

		quanzi_label = (TextView) findViewById(R.id.quanzim_bq);

		linearLayout_kh = (LinearLayout) findViewById(R.id.quanzim_kh);
		linearLayout_kh.setOnClickListener(this);

		frameLayout_txl = (FrameLayout) findViewById(R.id.quanzim_txl);
		frameLayout_txl.setOnClickListener(this);

		framelayout_qxxsz = (TextView) findViewById(R.id.quanzim_qxxsz);
		framelayout_qxxsz.setOnClickListener(this);

		frameLayout_btx = (FrameLayout) findViewById(R.id.quanzim_btx);
		frameLayout_btx.setOnClickListener(this);
		imageView_btxtb = (ImageView) findViewById(R.id.quanzim_btxtb);

		frameLayout_tx = (FrameLayout) findViewById(R.id.quanzim_jstx);
		frameLayout_tx.setOnClickListener(this);
		imageView_txtb = (ImageView) findViewById(R.id.quanzim_txtb);

		frameLayout_pb = (FrameLayout) findViewById(R.id.quanzim_pb);
		frameLayout_pb.setOnClickListener(this);
		imageView_pb = (ImageView) findViewById(R.id.quanzim_pbtb);

		imageButton_back = (ImageButton) findViewById(R.id.back_quanzimanage);
		imageButton_back.setOnClickListener(this);

		textView_title = (TextView) findViewById(R.id.quanzim_title);

		quanziImg = (ImageView) findViewById(R.id.quanzim_img);
		quanzi_slogan = (TextView) findViewById(R.id.quanzim_slogan);
		quanzi_btn = (Button) findViewById(R.id.quanzim_tc);
		quanzi_btn.setOnClickListener(this);

		loginUserInfo = LoginUserInfo.getIntance();

		// The settings row is made visible only when the logged-in user's org_id is "1"; otherwise
		// it keeps the visibility the layout gives it.
		if ("1".equals(loginUserInfo.getOrg_id())) {
			frameLayout_txl.setVisibility(View.VISIBLE);
		}

		isManager = "0";
		isGroupUser = false;

		wd = new BNWaitDialog();
		bnDialog = new BNDialog(this);

		imageLoader = new ImageLoaderSD(this);

		group = new Group();

		groupDAO = new GroupDAO(this);

		// 获取群详细信息
		Thread thread = new Thread(new getData());
		// The detail request runs off the UI thread, and its results reach the screen only through
		// mHandler posts.
		thread.start();
	}

	/**
	 * The branches are separate ifs matched on the tapped view's id. The back button finishes the
	 * screen but still falls through the remaining id checks.
	 */
	@Override
	public void onClick(View v) {
		Intent intent2 = new Intent();
		if (v.getId() == R.id.back_quanzimanage) {
			this.finish();
		}
		if (v.getId() == R.id.quanzim_cy) {
			// 开启群成员界面
			intent2.setClass(this, QuanziUserActivity.class);
			intent2.putExtra("isManager", isManager);
			intent2.putExtra("id", quanzi_id);
			intent2.putExtra("name", group.getName());
			startActivity(intent2);
			frameLayout_qcy.setBackgroundResource(R.drawable.quanzi_list_selector);
		}
		// Only managers reach the label editor. It receives the joined label string, and this
		// screen is finished after launching it.
		if (v.getId() == R.id.quanzim_label) {
			// 开启设置标签界面
			if ("1".equals(isManager)) {
				intent2.setClass(this, QuanziLabelActivity.class);
				intent2.putExtra("labels", labels);
				intent2.putExtra("id", quanzi_id);
				startActivity(intent2);
				this.finish();
			}
			linearLayout_label.setBackgroundResource(R.drawable.quanzi_list_selector);

		}

		// isGroupUser reflects the last detail load. Before getData finishes it is false, so a tap
		// at that point always sends a join request.
		if (v.getId() == R.id.quanzim_tc) {

			// 按钮功能
			// 如果是群成员并且是自己创建的圈子则解散圈子
			// 如果是群成员并且不是自己创建的圈子则退出圈子
			// 如果不是群成员，则提交加入圈子申请

			if (isGroupUser) {
				// isGroupUser only becomes true after showData has replaced the empty Group, so
				// getUser_id here reads the creator id from the server.
				if (group.getUser_id().equals(loginUserInfo.getUser_id())) { // 解散圈子

					// The dialog is built inside a posted Runnable. Yes starts jsGroup on a new
					// thread, while No only cancels the dialog.
					mHandler.post(new Runnable() {

						@Override
						public void run() {

							AlertDialog.Builder builder = new AlertDialog.Builder(QuanziManageActivity.this);
							builder.setMessage("矮油，这个圈子是您创建的，确认解散此圈子？").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									Thread thread = new Thread(new jsGroup());
									thread.start();
								}
							}).setNegativeButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							builder.create();
							builder.show();
						}
					});

				} else { // 退出圈子

					// Same confirm pattern as dissolving, but Yes starts exitGroup.
					mHandler.post(new Runnable() {

						@Override
						public void run() {

							AlertDialog.Builder builder = new AlertDialog.Builder(QuanziManageActivity.this);
							builder.setMessage("您确认要退出这个圈子？").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									Thread thread = new Thread(new exitGroup());
									thread.start();
								}
							}).setNegativeButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							builder.create();
							builder.show();
						}
					});
				}

			} else {
				// Joining has no confirmation step; joinQuanzi first checks the user's circle
				// limit.
				Thread thread = new Thread(new joinQuanzi());
				thread.start();
			}
		}
		if (v.getId() == R.id.quanzim_txl) {
			// 开启圈子设置界面
			if ("1".equals(isManager)) {
				// The settings screen gets the id and name from the loaded group, not from the
				// intent extras.
				intent2.setClass(this, QuanziSetActivity.class);
				intent2.putExtra("quanzi_id", group.getId());
				intent2.putExtra("quanzi_name", group.getName());
				startActivity(intent2);
			}
			frameLayout_txl.setBackgroundResource(R.drawable.quanzi_list_selector);

		}

		if (v.getId() == R.id.quanzim_kh) {

			// 开启修改口号界面
			if ("1".equals(isManager)) {
				intent2.setClass(this, QuanziUpdateActivity.class);
				intent2.putExtra("quanzi_id", quanzi_id);
				intent2.putExtra("flag", "kouhao");
				// A null slogan is sent as an empty string, so the editor never receives null.
				intent2.putExtra("kouhao", group.getSlogan() == null ? "" : group.getSlogan());
				startActivity(intent2);
				this.finish();
			}
			linearLayout_kh.setBackgroundResource(R.drawable.quanzi_list_selector);
			// The title is rewritten on every tap of this row, whether or not the user is a
			// manager.
			textView_title.setText("修改" + group.getName() + "口号");

		}
		// Each reminder row writes its mode as the fourth update argument ("1" here, "2" for the
		// no-reminder row, "3" for the block row) and then checks only its own icon. Resource 0
		// clears the other two icons, so exactly one check shows.
		if (v.getId() == R.id.quanzim_jstx) {
			// 图标修改
			if (isGroupUser) {
				// The local write happens on the UI thread before the icon update is queued.
				groupDAO.upd(group.getId(), null, null, "1", null, null, null, null);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						imageView_btxtb.setImageResource(0);
						imageView_txtb.setImageResource(R.drawable.group_icon7);
						imageView_pb.setImageResource(0);

					}
				});
			}

		}
		// Writes mode "2" and checks only the no-reminder icon.
		if (v.getId() == R.id.quanzim_btx) {
			// 图标修改
			if (isGroupUser) {
				groupDAO.upd(group.getId(), null, null, "2", null, null, null, null);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						imageView_btxtb.setImageResource(R.drawable.group_icon7);
						imageView_txtb.setImageResource(0);
						imageView_pb.setImageResource(0);
					}
				});
			}

		}
		// Writes mode "3" and checks only the block icon; showData also checks this icon when no
		// other mode applies.
		if (v.getId() == R.id.quanzim_pb) {
			// 图标修改
			if (isGroupUser) {
				groupDAO.upd(group.getId(), null, null, "3", null, null, null, null);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						imageView_btxtb.setImageResource(0);
						imageView_txtb.setImageResource(0);
						imageView_pb.setImageResource(R.drawable.group_icon7);
					}
				});
			}

		}
		if (v.getId() == R.id.quanzim_tx) {
			// 开启修改头像界面
			if ("1".equals(isManager)) {
				// The popup's buttons are handled by itemsOnClick, which starts either the camera
				// flow or the gallery flow.
				menuWindow = new SelectPicPopupWindow(this, itemsOnClick);
				menuWindow.showAtLocation((View) findViewById(R.id.quanzi_manager), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			linearLayout_qtx.setBackgroundResource(R.drawable.quanzi_list_selector);

		}
	}

	/**
	 * Sends user_id and group_id as a UTF-8 form POST that accepts gzip. A "0000" code deletes the
	 * circle's local data for this org and returns to the circle list; any other outcome leaves a
	 * message in msg.
	 */
	class jsGroup implements Runnable { // 解散群
		public void run() {
			// Clearing msg first matters because the finally block treats any non-null, non-empty
			// value as an error to show.
			msg = null;
			mHandler.post(new Runnable() {

				public void run() {
					wd.show(QuanziManageActivity.this, "正在请求服务器，请稍候", false, false);
				}
			});
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(QuanziManageActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.jsGroup;
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));
				nvps.add(new BasicNameValuePair("group_id", quanzi_id));
				request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				// Only HTTP 200 is parsed. The body goes through UnGzip before
				// GroupService.rootParser reads the result code.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					GroupService groupService = new GroupService();
					WSResult result = groupService.rootParser(rpstr);
					if ("0000".equals(result.getCode())) {
						// 删除群相关信息
						groupDAO.del(quanzi_id, loginUserInfo.getOrg_id());
						// The local delete runs before the list screen is started and this one is
						// finished.
						Intent intent = new Intent();
						intent.setClass(QuanziManageActivity.this, QuanziListActivity.class);
						QuanziManageActivity.this.startActivity(intent);
						QuanziManageActivity.this.finish();
					} else {
						// A server message is shown when present; a null or empty one falls back
						// to the generic busy text.
						if (result.getMessage() != null && !"".equals(result.getMessage())) {
							msg = result.getMessage();
						} else {
							msg = "服务器繁忙，请稍后重试";
						}
					}

				} else {
					msg = "服务器繁忙，请稍后重试";
				}

			} catch (SocketException e) {
				// Exceptions map to fixed texts: socket errors and any unlisted exception get the
				// busy text, protocol errors and timeouts get their own texts, and
				// BusinessRuntimeException shows its own message.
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
				// closeWin always queues closing the wait dialog; on error, the posted Runnable
				// closes it again before showing msg.
				closeWin();
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							wd.closeDialog();
							bnDialog.show(msg, new View.OnClickListener() {
								public void onClick(View v) {
									bnDialog.close();
								}
							});
						}
					});
				}
			}
		}
	}

	/**
	 * Follows jsGroup step for step but uses the exit URL. Success likewise deletes the local
	 * circle data and goes back to the list.
	 */
	class exitGroup implements Runnable { // 退出群
		public void run() {
			msg = null;
			mHandler.post(new Runnable() {

				public void run() {
					wd.show(QuanziManageActivity.this, "正在请求服务器，请稍候", false, false);
				}
			});
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(QuanziManageActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.exitGroup;
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));
				nvps.add(new BasicNameValuePair("group_id", quanzi_id));
				request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					GroupService groupService = new GroupService();
					WSResult result = groupService.rootParser(rpstr);
					// Same success handling as dissolving: the user has left, so the circle's
					// local record is removed.
					if ("0000".equals(result.getCode())) {
						// 删除群相关信息
						groupDAO.del(quanzi_id, loginUserInfo.getOrg_id());
						Intent intent = new Intent();
						intent.setClass(QuanziManageActivity.this, QuanziListActivity.class);
						QuanziManageActivity.this.startActivity(intent);
						QuanziManageActivity.this.finish();
					} else {
						if (result.getMessage() != null && !"".equals(result.getMessage())) {
							msg = result.getMessage();
						} else {
							msg = "服务器繁忙，请稍后重试";
						}
					}

				} else {
					msg = "服务器繁忙，请稍后重试";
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
			} finally {
				closeWin();
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							wd.closeDialog();
							bnDialog.show(msg, new View.OnClickListener() {
								public void onClick(View v) {
									bnDialog.close();
								}
							});
						}
					});
				}
			}
		}
	}

	// 更新UI
	public void showData(GroupDetailResult result) {
		// Runs on the getData worker thread, so fields are written here directly while view
		// changes are posted to mHandler. The server group replaces the empty Group set in
		// initVIew.
		group = result.getGroup();
		if (result.getGroupUsre() != null) {
			groupUsre = result.getGroupUsre();
		}
		// State and role are taken together only when a non-empty state arrived; otherwise both
		// keep their empty defaults.
		if (groupUsre.getState() != null && !"".equals(groupUsre.getState())) {
			groupUser_state = groupUsre.getState();
			groupUser_role = groupUsre.getRole();
		}

		// Example: state "2" makes the user a member and leaves the button text from the layout,
		// while "", "1", "3" or "5" relabel it as a join button.
		if ("".equals(groupUser_state) || "1".equals(groupUser_state) || "3".equals(groupUser_state) || "5".equals(groupUser_state)) {
			isGroupUser = false;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					quanzi_btn.setText("加入此圈子");
				}
			});

		} else {

			isGroupUser = true;
		}

		// Manager rights come from being the creator or having role "2" or "3". For example, a
		// non-creator with role "1" keeps isManager at "0".
		if (group.getUser_id().equals(loginUserInfo.getUser_id()) || groupUser_role.equals("2") || groupUser_role.equals("3")) {
			isManager = "1";
		}

		labelInfos = result.getList();

		// The avatar is loaded through ImageLoaderSD only when a photo path is present.
		if (group.getPhoto() != null && !"".equals(group.getPhoto())) {
			imageLoader.loadImage(group.getPhoto(), quanziImg, false, true);
		}

		// The literal text "null" is excluded as well, so a slogan sent that way leaves the
		// layout's default text.
		if (group.getSlogan() != null && !"".equals(group.getSlogan()) && !"null".equals(group.getSlogan())) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					quanzi_slogan.setText(group.getSlogan());
				}
			});
		}
		if (group.getName() != null && !"".equals(group.getName())) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					textView_title.setText(group.getName());
				}
			});
		}
		// Names are joined with "、" and null or empty names are skipped. For example, "a", "", "b"
		// gives "a、b", but "a", "b", "" gives "a、b、" because the separator was added after "b"
		// before the empty last name.
		if (labelInfos != null && !labelInfos.isEmpty()) { // 设置群标签

			labels = "";
			for (int i = 0; i < labelInfos.size(); i++) {
				if (i == labelInfos.size() - 1) {

					if (labelInfos.get(i).getWq_label_name() != null && !"".equals(labelInfos.get(i).getWq_label_name())) {
						labels += labelInfos.get(i).getWq_label_name();
					}

				} else {
					if (labelInfos.get(i).getWq_label_name() != null && !"".equals(labelInfos.get(i).getWq_label_name())) {
						labels += labelInfos.get(i).getWq_label_name() + "、";
					}
				}

			}

			// labels is read when the Runnable runs, so the final joined string is what appears.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					quanzi_label.setText(labels);
				}
			});

		}

		// This local variable hides the field and is read from the local database, not from the
		// server result. Its tx holds the reminder mode that the three reminder rows write. There is
		// no local row (null) for a circle the user has not joined.
		Group group = groupDAO.getGroupById(quanzi_id);
		// A stored mode shows the three reminder rows and checks the matching icon. For example,
		// tx "2" checks the no-reminder icon.
		if (group != null && group.getTx() != null && !"".equals(group.getTx())) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					frameLayout_btx.setVisibility(View.VISIBLE);
					frameLayout_tx.setVisibility(View.VISIBLE);
					frameLayout_pb.setVisibility(View.VISIBLE);

				}
			});
			if ("1".equals(group.getTx())) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						imageView_txtb.setImageResource(R.drawable.group_icon7);
					}
				});
			} else if ("2".equals(group.getTx())) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						imageView_btxtb.setImageResource(R.drawable.group_icon7);
					}
				});
			} else if ("3".equals(group.getTx())) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						imageView_pb.setImageResource(R.drawable.group_icon7);
					}
				});
			} else {
				// Any other stored mode falls back to checking the block icon, the same as mode
				// "3".
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						imageView_pb.setImageResource(R.drawable.group_icon7);
					}
				});
			}
		} else {
			// Without a local row or mode the rows are not made visible here, yet the block icon
			// is still checked.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					imageView_pb.setImageResource(R.drawable.group_icon7);
				}
			});
		}

	}

	/**
	 * First fetches the config value stored under a fixed key and compares it with the number of
	 * circles the local database lists for this user. Only then does it send the join POST.
	 * Success stores the circle locally, restarts IMMessageGetService and returns to the list.
	 */
	class joinQuanzi implements Runnable {
		@Override
		public void run() {
			msg = null;
			mHandler.post(new Runnable() {

				public void run() {
					wd.show(QuanziManageActivity.this, "正在发送请求，请稍候", false, false);
				}
			});

			// 获取系统配置参数
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(QuanziManageActivity.this);
				String url_sys = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.qrySysConfig;
				HttpPost request_sys = new HttpPost(url_sys);
				List<NameValuePair> nvps_sys = new ArrayList<NameValuePair>();
				nvps_sys.add(new BasicNameValuePair("key", "yhcjqzsl"));
				request_sys.setEntity(new UrlEncodedFormEntity(nvps_sys, HTTP.UTF_8));
				// This config request sends no gzip header, so its body is read directly with
				// EntityUtils instead of UnGzip.
				HttpResponse response_sys = httpClient.execute(request_sys);
				if (response_sys.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String rpstr_sys = EntityUtils.toString(response_sys.getEntity());
					SysconfigService sysService = new SysconfigService();
					SysconfigResult sysResult = new SysconfigResult();
					sysResult = sysService.getSysconfig(rpstr_sys);
					// When the config code is not "0000", msg stays null and the finally block
					// only closes the wait dialog, with no message shown.
					if ("0000".equals(sysResult.getCode())) {
						// 查询用户加入的群的数量，如果超过了设置的最大值，那么就不再继续提交申请
						Map<String, String> parammap = new HashMap<String, String>();
						parammap.put("org_id", loginUserInfo.getOrg_id());
						parammap.put("type", "4");
						parammap.put("current_user_id", loginUserInfo.getUser_id());
						// The type "4" query, scoped to the org and the current user, defines
						// which local circles count toward the limit.
						List<Group> list_group = groupDAO.qryListByParms(parammap);
						// The join goes ahead only while the count is below the value. For
						// example, with value "5", 4 listed circles allow the request and 5 block
						// it. A non-numeric value throws NumberFormatException, which lands in the
						// generic catch.
						if (Integer.parseInt(sysResult.getValue()) > list_group.size()) {

							String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.joinGroup;
							HttpPost request = new HttpPost(url);
							List<NameValuePair> nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));
							nvps.add(new BasicNameValuePair("group_id", quanzi_id));
							request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
							request.addHeader("Accept-Encoding", "gzip, deflate");
							HttpResponse response = httpClient.execute(request);
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
								GroupService groupService = new GroupService();
								WSResult result = groupService.rootParser(rpstr);
								if ("0000".equals(result.getCode())) {
									// 本地保存群信息
									isGroupUser = true;
									// The circle is saved with the name from the launching intent,
									// not the one from the loaded group.
									groupDAO.add(quanzi_id, quanzi_name, null, "1", loginUserInfo.getOrg_id(), "3", loginUserInfo.getUser_id(), "4");
									// 重启消息服务
									Intent itent = new Intent(QuanziManageActivity.this, IMMessageGetService.class);
									// Stopping before starting makes IMMessageGetService start
									// fresh instead of only delivering a new start command to a
									// running instance.
									stopService(itent);
									startService(itent);
									Intent intent = new Intent();
									intent.setClass(QuanziManageActivity.this, QuanziListActivity.class);
									QuanziManageActivity.this.startActivity(intent);
									QuanziManageActivity.this.finish();

								} else if (!"".equals(result.getMessage())) {
									// A null message also passes the test above and leaves msg
									// null, so only the wait dialog is closed.
									msg = result.getMessage();
								} else {
									msg = "服务器正忙，请稍后重试";
								}

							} else {
								msg = "服务器正忙，请稍后重试";
							}
						} else {
							msg = "抱歉，您当前的圈子数量已经超过最大限制！";
						}
					}

				}
			} catch (BusinessRuntimeException e) {
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				// This catch prints nothing and always shows the busy text, including for a failed
				// limit parse.
				msg = "服务器正忙，请稍后重试。";
			} finally {
				// Here the wait dialog is closed either by the posted error Runnable or by
				// closeWin, never both.
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							wd.closeDialog();
							bnDialog.show(msg, new View.OnClickListener() {
								public void onClick(View v) {
									bnDialog.close();
								}
							});
						}
					});
				} else {
					closeWin();
				}
			}

		}
	}

	/**
	 * Posts the user id and circle id as a gzip-accepting form POST to the detail URL. A "0000"
	 * result goes to showData on this same worker thread; failures set msg for the dialog below.
	 */
	class getData implements Runnable {
		@Override
		public void run() {
			msg = null;
			mHandler.post(new Runnable() {

				public void run() {
					wd.show(QuanziManageActivity.this, "正在获取数据", false, false);
				}
			});
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(QuanziManageActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.groupDetail;
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));
				nvps.add(new BasicNameValuePair("id", quanzi_id));
				request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());

					GroupService groupService = new GroupService();
					GroupDetailResult result = groupService.getGroupDetail(rpstr);

					if ("0000".equals(result.getCode())) {
						showData(result);

					} else {
						if (result.getMessage() != null && !"".equals(result.getMessage())) {
							msg = result.getMessage();
						} else {
							msg = "服务器繁忙，请稍后重试";
						}
					}

				} else {
					msg = "服务器繁忙，请稍后重试";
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
			} finally {
				// Unlike the join path, closeWin runs first and the error Runnable does not close
				// the dialog again.
				closeWin();
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							bnDialog.show(msg, new View.OnClickListener() {
								public void onClick(View v) {
									bnDialog.close();
								}
							});
						}
					});
				}
			}
		}
	}

	/**
	 * Dismisses the picker, then starts either the camera, told to write into getFile(), or the
	 * gallery picker. Both results come back to onActivityResult under their request codes.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			menuWindow.dismiss();
			if (v.getId() == R.id.btn_take_photo) {
				// 拍照的结果需要将图片存储起来
				Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getFile()));
				startActivityForResult(intent1, FROM_CAMERA);
			}
			if (v.getId() == R.id.btn_pick_photo) {
				Intent intent2 = new Intent(Intent.ACTION_PICK);
				intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent2, FROM_LOCAL);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed step stops the chain here, so nothing is cropped or uploaded.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case FROM_LOCAL:
			// A gallery result needs a non-null Intent to supply the picked image's Uri.
			if (data != null && !"".equals(data)) {
				// 相册
				cutImage(data.getData());
			}
			break;
		case FROM_CAMERA:
			// The camera wrote into getFile(), so the crop reads that same file.
			cutImage(Uri.fromFile(getFile()));
			break;
		case FROM_CUT:
			// The crop also wrote its output to getFile(). The preview is set before updatePhoto
			// starts, so the new image shows whatever the upload outcome.
			Bitmap bitmap = decodeUriAsBitmap(Uri.fromFile(getFile()));
			quanziImg.setImageBitmap(bitmap);
			Thread thread = new Thread(new updatePhoto());
			thread.start();
			break;
		}
	}

	/**
	 * Returns null when the Uri cannot be opened; the caller passes that null straight to the
	 * ImageView.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * Every call returns the same test.jpg in the external storage root. Camera output, crop
	 * output and the upload all share this one file, and each new pick overwrites the last.
	 */
	private File getFile() {
		File dir = null;
		File file = null;
		dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "");
		if (!dir.exists()) {
			dir.mkdir();
		}
		file = new File(dir, "/test.jpg");
		return file;
	}

	private void cutImage(Uri uri) {
		// 裁剪图片意图
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Crop settings: a 1:1 ratio and 180x180 output written back to getFile(). The result
		// returns under FROM_CUT.
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("output", Uri.fromFile(getFile()));
		intent.putExtra("crop", "true");
		intent.putExtra("return-data", true);
		// 裁剪宽高比
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪输出大小
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, FROM_CUT);
	}

	// 上传图像
	class updatePhoto implements Runnable {
		/**
		 * Uploads getFile() as a multipart POST, with user_id and group_id in the query string. On
		 * a "0000" result it stores the returned photo path in the local group record.
		 */
		@Override
		public void run() {
			msg = null;

			mHandler.post(new Runnable() {

				public void run() {
					wd.show(QuanziManageActivity.this, "正在提交数据", false, false);
				}
			});

			try {
				// 提交数据到服务器，以及从服务器获取数据与普通的Post提交略有不同需要自行获取InputStream
				String end = "\r\n";
				// The body is framed as: "--*****", a Content-Disposition line naming field file1
				// with the file's name, a blank line, the raw bytes, CRLF, and finally "--*****--"
				// to close.
				String twoHyphens = "--";
				String boundary = "*****";
				String urlString = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.uploadGroupTx + "?user_id=" + loginUserInfo.getUser_id() + "&group_id=" + quanzi_id;
				URL url = new URL(urlString);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setRequestMethod("POST");
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Charset", "UTF-8");
				con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				DataOutputStream ds = new DataOutputStream(con.getOutputStream());
				ds.writeBytes(twoHyphens + boundary + end);
				ds.writeBytes("Content-Disposition: form-data; " + "name=\"file1\";filename=\"" + getFile().getName() + "\"" + end);
				ds.writeBytes(end);
				FileInputStream fStream = new FileInputStream(getFile());
				// Copies the file in 1024-byte chunks; read returns -1 at end of file.
				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];
				int length = -1;
				while ((length = fStream.read(buffer)) != -1) {
					ds.write(buffer, 0, length);
				}
				ds.writeBytes(end);
				ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
				fStream.close();
				// getInputStream sends the request and waits for the reply. The reply lines are
				// joined without separators before parsing.
				InputStream is = con.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuffer b = new StringBuffer();
				String line = null;
				while ((line = br.readLine()) != null) {
					b.append(line);
				}
				GroupService groupService = new GroupService();
				GroupUpdateResult result = groupService.updateResult(b.toString());
				if ("0000".equals(result.getCode())) { // 保存到数据库中
					// Only the photo argument is filled in this update, with the path the server
					// returned.
					groupDAO.upd(quanzi_id, null, result.getPhoto(), null, null, null, null, null);

				} else {
					if (result.getMessage() != null && !"".equals(result.getMessage())) {
						msg = result.getMessage();
					} else {
						msg = "服务器繁忙，请稍后重试";
					}
				}
				ds.close();
			} catch (SocketException e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "版本检查通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				closeWin();
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							bnDialog.show(msg, new View.OnClickListener() {
								public void onClick(View v) {
									bnDialog.close();
								}
							});
						}
					});
				}
			}
		}
	}

	// 关闭等待窗口
	private void closeWin() {

		// Posting means the dialog closes on the UI thread after any Runnables queued before it,
		// such as the worker's own show call.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				wd.closeDialog();
			}
		});
	}

}
