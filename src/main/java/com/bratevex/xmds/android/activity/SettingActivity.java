/*
 * Shows the settings screen: web pages for about, help and version notes, password change, logout,
 * a message-alert master switch with three sub-switches, and an update check. initview loads the
 * logged-in user's UserConfig once; onClick then branches on the clicked view id, flips that
 * config's "1"/"0" flags, redraws the checkbox icons and saves the config with upd. Logout and
 * CheckVersion run off the main thread and send their UI work back through mHandler, while the
 * update download reports back to downHandler with message codes. CheckVersion asks the server for
 * its version and decides through isNewVersion, which is fed by getVerCode and getVerName.
 */
package com.bratevex.xmds.android.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevex.im.message.MessageOperator;
import com.bratevex.im.thread.ThreadFactory;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.bnservice.IMMessageGetService;
import com.bratevex.xmds.android.bnservice.LoadDataService;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.command.SysApplication;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.common.AppFileDownUtils;
import com.bratevex.xmds.android.db.DBHelper;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.receiver.HeartBeatReceiver;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.user.UserConfig;
import com.bratevex.xmds.android.vo.user.UserConfigDAO;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 设置
 */
public class SettingActivity extends BratevexActivity {

	private LinearLayout gywq;// 关于我们
	private FrameLayout help;// 帮助中心
	private FrameLayout aboutVersion;// 版本说明
	private LinearLayout xgmm;// 修改密码
	private Button zxdl;// 注销登录
	private TextView back_mine;// 返回
	
	// 检查更新相关
	private TextView bbjc;// 版本检查
	/**
	 * Spinner shown by CheckVersion while the request runs and always closed in its finally block.
	 */
	private BNWaitDialog wDialog;
	private TextView bbh;
	/**
	 * Single message dialog reused for download failure and for every CheckVersion result text.
	 */
	private BNDialog dia;
	/**
	 * Written by the CheckVersion worker thread and read later by a Runnable posted to the main
	 * thread, which shows it only when it is non-empty.
	 */
	private String msg;
	/**
	 * Passed to AppFileDownUtils when the user accepts an update, so download results arrive here
	 * on the main thread.
	 */
	public  Handler downHandler;
	private LoginUserInfo loginUserInfo;
	
	private ImageView xxtx_main;// 消息提醒总
	private ImageView xxtx_tzl;// 消息提醒--通知栏提醒
	private ImageView xxtx_sy;// 消息提醒--声音
	private ImageView xxtx_zd;// 消息提醒--震动
	
	private UserConfigDAO  userConfigDAO;
	/**
	 * Loaded once in initview; every switch tap changes this same object and then saves all of it
	 * with upd.
	 */
	private UserConfig userConfig;
	/**
	 * Created along with the activity on the main thread, so Runnables posted from worker threads
	 * run where views may be touched.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		initview();
	}

	/**
	 * Binds every clickable view to this activity's onClick, then paints the four alert checkboxes
	 * from the stored config. The object returned by getConfigByUserId is used directly, so this
	 * screen expects a config for the logged-in user's id to exist.
	 */
	private void initview() {
		gywq = (LinearLayout) findViewById(R.id.setting_gywq);
		gywq.setOnClickListener(SettingActivity.this);
		help = (FrameLayout) findViewById(R.id.setting_help);
		help.setOnClickListener(SettingActivity.this);
		aboutVersion = (FrameLayout) findViewById(R.id.setting_aboutversion);
		aboutVersion.setOnClickListener(SettingActivity.this);
		xgmm = (LinearLayout) findViewById(R.id.setting_pwd);
		xgmm.setOnClickListener(SettingActivity.this);
		zxdl = (Button) findViewById(R.id.cancellogin);
		zxdl.setOnClickListener(SettingActivity.this);
		back_mine = (TextView) findViewById(R.id.setting_back_mine);
		back_mine.setOnClickListener(SettingActivity.this);
		wDialog = new BNWaitDialog();
		dia = new BNDialog(this);
		msg = "";
		loginUserInfo = LoginUserInfo.getIntance();
		xxtx_main = (ImageView) findViewById(R.id.setting_xxtx_main);
		xxtx_main.setOnClickListener(SettingActivity.this);
		xxtx_tzl = (ImageView) findViewById(R.id.setting_xxtx_tzl);
		xxtx_tzl.setOnClickListener(SettingActivity.this);
		xxtx_sy = (ImageView) findViewById(R.id.setting_xxtx_sy);
		xxtx_sy.setOnClickListener(SettingActivity.this);
		xxtx_zd = (ImageView) findViewById(R.id.setting_xxtx_zd);
		xxtx_zd.setOnClickListener(SettingActivity.this);
		userConfigDAO = new UserConfigDAO(SettingActivity.this);
		
		userConfig = userConfigDAO.getConfigByUserId(loginUserInfo.getUser_id());
		// With the master switch on, each sub-option gets the plain checked or unchecked icon;
		// with it off, the _null icons still show each stored value, matching onClick, which
		// ignores sub-option taps while is_xxtx is not "1".
		if ("1".equals(userConfig.getIs_xxtx())) {//消息提醒已开启
			// Each post queues the icon change on the main thread's queue, so it is applied after
			// onCreate returns.
			mHandler.post(new Runnable() {
				public void run() {
					xxtx_main.setBackgroundResource(R.drawable.setting_icon_checkbox_checked);
				}
			});
			if ("1".equals(userConfig.getIs_xxtx_tzl())) {
				mHandler.post(new Runnable() {
					public void run() {
						xxtx_tzl.setBackgroundResource(R.drawable.setting_icon_checkbox_checked);
					}
				});
			}else
			{
				mHandler.post(new Runnable() {
					public void run() {
						xxtx_tzl.setBackgroundResource(R.drawable.setting_icon_checkbox);
					}
				});
			}
			if ("1".equals(userConfig.getIs_xxtx_sy())) {
				mHandler.post(new Runnable() {
					public void run() {
						xxtx_sy.setBackgroundResource(R.drawable.setting_icon_checkbox_checked);
					}
				});
			}else
			{
				mHandler.post(new Runnable() {
					public void run() {
						xxtx_sy.setBackgroundResource(R.drawable.setting_icon_checkbox);
					}
				});
			}
			if ("1".equals(userConfig.getIs_xxtx_zd())) {
				mHandler.post(new Runnable() {
					public void run() {
						xxtx_zd.setBackgroundResource(R.drawable.setting_icon_checkbox_checked);
					}
				});
			}else
			{
				mHandler.post(new Runnable() {
					public void run() {
						xxtx_zd.setBackgroundResource(R.drawable.setting_icon_checkbox);
					}
				});
			}
		}else
		{
			mHandler.post(new Runnable() {
				public void run() {
					xxtx_main.setBackgroundResource(R.drawable.setting_icon_checkbox);
				}
			});
			if ("1".equals(userConfig.getIs_xxtx_tzl())) {
				mHandler.post(new Runnable() {
					public void run() {
						xxtx_tzl.setBackgroundResource(R.drawable.setting_icon_checkbox_checked_null);
					}
				});
			}else
			{
				mHandler.post(new Runnable() {
					public void run() {
						xxtx_tzl.setBackgroundResource(R.drawable.setting_icon_checkbox_null);
					}
				});
			}
			if ("1".equals(userConfig.getIs_xxtx_sy())) {
				mHandler.post(new Runnable() {
					public void run() {
						xxtx_sy.setBackgroundResource(R.drawable.setting_icon_checkbox_checked_null);
					}
				});
			}else
			{
				mHandler.post(new Runnable() {
					public void run() {
						xxtx_sy.setBackgroundResource(R.drawable.setting_icon_checkbox_null);
					}
				});
			}
			if ("1".equals(userConfig.getIs_xxtx_zd())) {
				mHandler.post(new Runnable() {
					public void run() {
						xxtx_zd.setBackgroundResource(R.drawable.setting_icon_checkbox_checked_null);
					}
				});
			}else
			{
				mHandler.post(new Runnable() {
					public void run() {
						xxtx_zd.setBackgroundResource(R.drawable.setting_icon_checkbox_null);
					}
				});
			}
		}
		
		
		bbjc = (TextView) findViewById(R.id.setting_bbgx);
		bbjc.setOnClickListener(SettingActivity.this);
		bbh = (TextView) findViewById(R.id.setting_bbh);
		
		// Shows the installed version name, or "-1" when getVerName could not read the package
		// info.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				String verCode = getVerName();
				bbh.setText("当前版本号："+verCode);
			}
		});

		
		// Only codes 2 (download failed) and 3 (download finished) are acted on; any other message
		// is ignored.
		downHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 2) {// 文件下载失败
					dia.show("文件下载失败，请去官网自行下载", new View.OnClickListener() {
						public void onClick(View v) {
							dia.close();
						}
					});
				}else if (msg.what == 3) {// 文件下载完成，开启安装
					new AlertDialog.Builder(SettingActivity.this)
					.setTitle("提示")
					.setMessage("新版本纳税服务平台已经下载完成，你要现在就安装吗？")
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
					}).setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									// The installer opens WEIQUNAndroid.apk in the external
									// storage root, so the install only works if the download was
									// saved under that name and directory.
									File sdcardDir = Environment.getExternalStorageDirectory();
									File saveFilePath = new File(sdcardDir,"WEIQUNAndroid.apk");
									Uri uri = Uri.fromFile(saveFilePath);
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// This MIME type makes ACTION_VIEW hand the file to the system
									// package installer.
									intent.setDataAndType(uri, "application/vnd.android.package-archive");
									startActivity(intent);
									dialog.dismiss();
								}
					}).create().show();
				}
			}

		};
		
	}

	/**
	 * Each branch is a separate if on the view id, so only the branch whose id matches runs, and
	 * unlisted ids do nothing.
	 */
	public void onClick(View v) {

		// 关于我们
		if (v.getId() == R.id.setting_gywq) {
			// The page URL is the server protocol, address, port and context name followed by the
			// page path; BNWebViewActivity gets it in the loadUrl extra together with a screen
			// title.
			String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP
	    			+ ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
	    			+ APPUrl.gywq;
			Intent intent = new Intent();
			intent.setClass(SettingActivity.this, BNWebViewActivity.class);
			intent.putExtra("loadUrl", url);
			intent.putExtra("title", "关于纳税服务平台");
			startActivity(intent);
		}
		// 版本检查
		if (v.getId() == R.id.setting_bbgx) {
			// The version check does network I/O, so it is handed to the thread dispatcher instead
			// of running on the click thread.
			ThreadFactory.getThreadDispatcher().process(new CheckVersion());
		}
		// 帮助中心
		if (v.getId() == R.id.setting_help) {
			String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP
	    			+ ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
	    			+ APPUrl.help;
			Intent intent = new Intent();
			intent.setClass(SettingActivity.this, BNWebViewActivity.class);
			intent.putExtra("loadUrl", url);
			intent.putExtra("title", "帮助");
			startActivity(intent);
		}
		// 版本说明
		if (v.getId() == R.id.setting_aboutversion) {
			String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP
	    			+ ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
	    			+ APPUrl.aboutVersion;
			Intent intent = new Intent();
			intent.setClass(SettingActivity.this, BNWebViewActivity.class);
			intent.putExtra("loadUrl", url);
			intent.putExtra("title", "版本说明");
			startActivity(intent);
		}
		// 修改密码
		if (v.getId() == R.id.setting_pwd) {
			Intent intent = new Intent();
			intent.setClass(SettingActivity.this, SetPersonPwdActivity.class);
			startActivity(intent);
		}
		// 注销登录
		if (v.getId() == R.id.cancellogin) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确认注销？")
					.setCancelable(false)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int id) {
									// Logout stops services, deletes database rows and restarts at
									// the login screen, so it runs on a new thread.
									new Thread(new logout()).start();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			builder.create();
			builder.show();
		}
		
		// 返回上一个页面
		if (v.getId() == R.id.setting_back_mine) {
			Intent intent = new Intent();
			intent.putExtra("target", "SETTING");
			// Users whose org_id is "1" go back to PlatformMainActivity; any other value, null
			// included, goes to WQMainActivity. Both get target=SETTING and this screen is
			// finished.
			if ("1".equals(loginUserInfo.getOrg_id())) {
				intent.setClass(SettingActivity.this, PlatformMainActivity.class);
			}
			else
			{
				intent.setClass(SettingActivity.this, WQMainActivity.class);
			}
			startActivity(intent);
			finish();
		}
		
		//消息提醒总开关
		if (v.getId() == R.id.setting_xxtx_main) {
			// Only the master flag changes here; the three sub flags keep their values. For
			// example, with sound "1" and vibrate "0", switching the master off shows them as
			// checked_null and null, and switching it back on shows checked and unchecked again.
			if ("1".equals(userConfig.getIs_xxtx())) {//已开启
				userConfig.setIs_xxtx("0");
				mHandler.post(new Runnable() {
					public void run() {
						xxtx_main.setBackgroundResource(R.drawable.setting_icon_checkbox);
					}
				});
				if ("1".equals(userConfig.getIs_xxtx_tzl())) {
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_tzl.setBackgroundResource(R.drawable.setting_icon_checkbox_checked_null);
						}
					});
				}else
				{
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_tzl.setBackgroundResource(R.drawable.setting_icon_checkbox_null);
						}
					});
				}
				if ("1".equals(userConfig.getIs_xxtx_sy())) {
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_sy.setBackgroundResource(R.drawable.setting_icon_checkbox_checked_null);
						}
					});
				}else
				{
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_sy.setBackgroundResource(R.drawable.setting_icon_checkbox_null);
						}
					});
				}
				if ("1".equals(userConfig.getIs_xxtx_zd())) {
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_zd.setBackgroundResource(R.drawable.setting_icon_checkbox_checked_null);
						}
					});
				}else
				{
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_zd.setBackgroundResource(R.drawable.setting_icon_checkbox_null);
						}
					});
				}
			}else//未开启
			{
				userConfig.setIs_xxtx("1");
				mHandler.post(new Runnable() {
					public void run() {
						xxtx_main.setBackgroundResource(R.drawable.setting_icon_checkbox_checked);
					}
				});
				if ("1".equals(userConfig.getIs_xxtx_tzl())) {
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_tzl.setBackgroundResource(R.drawable.setting_icon_checkbox_checked);
						}
					});
				}else
				{
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_tzl.setBackgroundResource(R.drawable.setting_icon_checkbox);
						}
					});
				}
				if ("1".equals(userConfig.getIs_xxtx_sy())) {
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_sy.setBackgroundResource(R.drawable.setting_icon_checkbox_checked);
						}
					});
				}else
				{
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_sy.setBackgroundResource(R.drawable.setting_icon_checkbox);
						}
					});
				}
				if ("1".equals(userConfig.getIs_xxtx_zd())) {
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_zd.setBackgroundResource(R.drawable.setting_icon_checkbox_checked);
						}
					});
				}else
				{
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_zd.setBackgroundResource(R.drawable.setting_icon_checkbox);
						}
					});
				}
			}
			// Saved after either branch, so the stored master flag always matches the icon just
			// posted.
			userConfigDAO.upd(userConfig);
		}
		
		//消息提醒--通知栏提醒
		if (v.getId() == R.id.setting_xxtx_tzl) {
			// While the master switch is off, a tap on this sub-option changes nothing and saves
			// nothing.
			if ("1".equals(userConfig.getIs_xxtx())) {//消息提醒已开启时子选项才可编辑
				if ("1".equals(userConfig.getIs_xxtx_tzl())) {
					userConfig.setIs_xxtx_tzl("0");
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_tzl.setBackgroundResource(R.drawable.setting_icon_checkbox);
						}
					});
				}else {
					userConfig.setIs_xxtx_tzl("1");
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_tzl.setBackgroundResource(R.drawable.setting_icon_checkbox_checked);
						}
					});
				}
				userConfigDAO.upd(userConfig);
			}
		}
		
		//消息提醒--声音
		if (v.getId() == R.id.setting_xxtx_sy) {
			if ("1".equals(userConfig.getIs_xxtx())) {//消息提醒已开启时子选项才可编辑
				if ("1".equals(userConfig.getIs_xxtx_sy())) {
					userConfig.setIs_xxtx_sy("0");
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_sy.setBackgroundResource(R.drawable.setting_icon_checkbox);
						}
					});
				}else {
					userConfig.setIs_xxtx_sy("1");
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_sy.setBackgroundResource(R.drawable.setting_icon_checkbox_checked);
						}
					});
				}
				userConfigDAO.upd(userConfig);
			}
		}
		
		//消息提醒--震动
		if (v.getId() == R.id.setting_xxtx_zd) {
			if ("1".equals(userConfig.getIs_xxtx())) {//消息提醒已开启时子选项才可编辑
				if ("1".equals(userConfig.getIs_xxtx_zd())) {
					userConfig.setIs_xxtx_zd("0");
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_zd.setBackgroundResource(R.drawable.setting_icon_checkbox);
						}
					});
				}else {
					userConfig.setIs_xxtx_zd("1");
					mHandler.post(new Runnable() {
						public void run() {
							xxtx_zd.setBackgroundResource(R.drawable.setting_icon_checkbox_checked);
						}
					});
				}
				userConfigDAO.upd(userConfig);
			}
		}
		
	}

	// 注销登录
	class logout implements Runnable {
		/**
		 * Clears the in-memory login, resets upload and group-load flags, logs out of messaging,
		 * cancels the heartbeat alarm, stops the background services, empties the loginuser table
		 * and finally opens the login screen.
		 */
		public void run() {
			loginUserInfo.setLogin(false);
			loginUserInfo.release();
			LoginUserInfo.DelLoginUserInfo();
			APPConstants.IS_UPLOAD_APP = true;
			APPConstants.IS_UPLOAD_ORGS = true;
			MessageOperator mo = MessageOperator.getInstance();
			mo.logout();
			
			// 注销登录时，停止心跳定时器
			BNLog.e("注销登录，停止心跳定时器", "注销登录，停止心跳定时器");
			// AlarmManager.cancel only removes an alarm whose PendingIntent matches this one: same
			// receiver class, action "repeating" and request code 0. If any of these differ from
			// where the alarm is set, the heartbeat keeps running.
			Intent intent = new Intent(SettingActivity.this, HeartBeatReceiver.class);  
		    intent.setAction("repeating");  
		    PendingIntent sender = PendingIntent.getBroadcast(SettingActivity.this, 0, intent, 0);  
		    AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);  
		    am.cancel(sender);
			
		    //关闭消息监听服务
		    Intent intent_ = new Intent(SettingActivity.this, IMMessageGetService.class);
		    // The login flag is cleared before the service is stopped further down.
		    IMMessageGetService.isLogin = false;
		    APPConstants.IS_GROUP_USER_LOAD = true;
		    
		    // LoadDataService is stopped only when the running-service check reports it by this
		    // exact class name, so renaming or moving that class requires changing this string
		    // too.
		    if (APPConstants.isServiceRunning(SettingActivity.this, "com.bratevex.xmds.android.bnservice.LoadDataService")) {
		    	Intent startIntent = new Intent(SettingActivity.this,LoadDataService.class);
				stopService(startIntent);
			}
		    
		    stopService(intent_);
		    
		    //清除loginuser数据
		    DBHelper dbHelper = DBHelper.getInstance(SettingActivity.this);
		    SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Locks on the shared helper while deleting, and reopens the database if another
			// holder already closed it. A delete with null where-clause removes every row of
			// loginuser.
			synchronized (dbHelper) {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				db.delete("loginuser", null, null);
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		    
			// SysApplication.exit is called before LoginActivity is started, so the login screen
			// is launched after exit returns.
			SysApplication.getInstance().exit();
			Intent intent2 = new Intent();
			intent2.setClass(SettingActivity.this, LoginActivity.class);
			startActivity(intent2);
		}
	}
	
	/**
	 * 新、旧版本验证比较：versionName按"."拆分，第一段与当前版本号比较，较大则需要更新；
	 * 相等时再比较第二段与当前版本名的第二段，较大则需要更新。
	 * 
	 * @param versionName
	 *            服务器的版本号
	 * @param currentVersionName
	 *            当前版本名
	 * @param currentCode
	 *            当前版本号
	 * @return true:需要更新
	 */
	public static boolean isNewVersion(String versionName, String currentVersionName, int currentCode) {
		// A missing or empty server version never counts as an update.
		if (versionName == null || "".equals(versionName)) {
			return false;
		}
		boolean isNew = false;// 是否为最新版本；true:不是最新版本，false:是最新版本
		// 需要判断的版本号
		String[] versions = versionName.split("\\.");
		// A version without a dot, such as "12", has only one segment and returns false.
		if (versions.length > 1) {
			// A non-numeric first segment makes parseLong throw NumberFormatException; from
			// CheckVersion that lands in its general catch and shows the timeout message.
			long code = Long.parseLong(versions[0]);
			String name = versions[1];
		
			// 0 or -1 means the installed version code could not be read (getVerCode returns -1 on
			// failure), and then no update is offered.
			if (currentCode == 0 || -1 == currentCode) {//版本信息获取失败，不执行升级处理。
			} else {
				// 服务器版本号较高，则执行版本更新
				if (code > currentCode) {
					isNew = true;
				}// 版本号一致，则比较版本名
				else if (code >= currentCode) {
					String[] current_Versions = currentVersionName.split("\\.");
					// A current name without a dot, including the "-1" that getVerName returns on
					// failure, skips the comparison and returns false.
					if (current_Versions.length > 1) {
						Long current_code = Long.parseLong(current_Versions[0]);
						String current_name = current_Versions[1];
						if (Long.parseLong(name) > Long.parseLong(current_name)) {
							isNew = true;
						}
					}
				}
			}
		}
		return isNew;
	}

	/**
	 * 获取当前客户端版本号
	 * 
	 * @return versionCode
	 */
	public int getVerCode() {
		// -1 is kept when the package info can't be read, and isNewVersion reads it as unknown.
		int verCode = -1;
		try {
			verCode = getPackageManager().getPackageInfo("com.bratevex.xmds.android", 0).versionCode;
		} catch (Exception e) {
			System.out.println("版本号获取异常:" + e.getMessage());
		}
		return verCode;
	}

	/**
	 * 获取当前客户端版本名
	 * 
	 * @return versionName
	 */
	public String getVerName() {
		String verName = "-1";
		try {
			verName = getPackageManager().getPackageInfo("com.bratevex.xmds.android", 0).versionName;
		} catch (Exception e) {
			System.out.println("版本号获取异常:" + e.getMessage());
		}
		return verName;
	}
	// 检查更新
	class CheckVersion implements Runnable {
		public void run() {
			// Clearing the shared message first means the finally block shows only what this run
			// set.
			msg = "";
			mHandler.post(new Runnable() {
				public void run() {
					wDialog.show(SettingActivity.this, true, true);
				}
			});
			try {
				int version = getVerCode();
				String verCode = getVerName();
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(SettingActivity.this);
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.checkVersionUrl;
				BNLog.e("获取最新的版本号", url);
				List<BasicNameValuePair> npv = new LinkedList<BasicNameValuePair>();
				// Requests the values of the keys bbh and apkupd in a single form field.
				npv.add(new BasicNameValuePair("key", "bbh,apkupd"));
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(npv,"UTF-8"));
				// The body is read through UnGzip, which takes the raw content stream whether or
				// not the server compressed it.
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				int code = response.getStatusLine().getStatusCode();
				if (code == HttpStatus.SC_OK) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					BNLog.e("请求返回结果", rpstr);
					if (!(rpstr == null || "".equals(rpstr))) {// 返回结果不为空
						// The reply is "resCode,payload"; a reply with no comma makes
						// checkInfos[1] throw ArrayIndexOutOfBoundsException, which the general
						// catch turns into the timeout message.
						String[] checkInfos = rpstr.split(",");
						String resCode = checkInfos[0];
						// Any code other than "0000" counts as an error, and the second field is
						// shown to the user as the error text.
						if (!(resCode == null || "0000".equals(resCode))) {
							if (checkInfos != null && checkInfos[1] != null) {
								msg = checkInfos[1];
							} else {
								msg = "版本检查失败，请稍候重试";
							}
						} else {// 返回结果正常
							BNLog.e("resCode",resCode);
							String resVersion = "";
							String values = "";
							String apkupd = "";
							if (!(checkInfos[1] == null || "".equals(checkInfos[1]))) {
								values = checkInfos[1];
							}
							if (!(values == null || "".equals(values))) {// 获取到的返回结果有正常值
								// Payload example: "bbh=12.5|apkupd=New features" gives resVersion
								// "12.5" and apkupd "New features". Pairs with an empty key or
								// value are skipped, and any text after a second "=" in a pair is
								// dropped.
								String[] ss = values.split("\\|");
								if (!(ss == null || ss.length <= 0)) {// 拆分成键值对
									for (String s : ss) {
										if (s == null || "".equals(s)) {
											continue;
										}
										String[] ss_ = s.split("=");
										if (!(ss_ == null || ss_.length <= 0)) {
											if (ss_ == null || ss_[0] == null || "".equals(ss_[0])) {
												continue;
											}
											String key = ss_[0];
											if (ss_.length < 2 || ss_[1] == null || "".equals(ss_[1])) {
												continue;
											}
											String value = ss_[1];
											if ("bbh".equals(key)) {// 最新的版本号
												resVersion = value;
											}else if ("apkupd".equals(key)) {
												apkupd = value;
											}
											
										}
									}
								}
							}
							BNLog.e("发布的APK版本",resVersion + "");
							// Compares the server version against both the installed version name
							// and the installed version code.
							boolean isupd = isNewVersion(resVersion, verCode, version);
							if (isupd) {
								// This local shadows the field msg, so the field stays empty and
								// the finally block shows no second dialog on top of the update
								// prompt.
								final String msg = apkupd;
								mHandler.post(new Runnable() {
									public void run() {
										new AlertDialog.Builder(SettingActivity.this)
												.setTitle("软件更新提示")
												.setMessage(msg)
												.setNegativeButton("取消",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();
															}
																	}).setPositiveButton("确定",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog,int which) {
																// The download starts only when the user accepts,
																// and its outcome comes back as code 2 or 3 to
																// downHandler.
																AppFileDownUtils updateFun= new AppFileDownUtils(SettingActivity.this, downHandler);
																// 下载新版本安装包
																updateFun.start();
																dialog.dismiss();
															}
																		}).create().show();
									}
								});
							} else {
								msg = "您的客户端已是最新版本";
							}
						}
					} else {// 返回结果为空
						msg = "版本检查失败，请稍候重试";
					}
				} else {
					msg = "版本检查失败，请稍候重试";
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
				Log.e("exception", "异常信息", e);
				msg = "请求超时，请稍候重试";
				e.printStackTrace();
			} finally {
				// Always closes the spinner and, when a message was set, shows it; both are posted
				// to the main thread, the close first.
				mHandler.post(new Runnable() {
					public void run() {
						wDialog.closeDialog();
					}
				});
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						public void run() {
							dia.show(msg, new View.OnClickListener() {
								public void onClick(View v) {
									dia.close();
								}
							});
						}
					});
				}
			}

		}
	}

}
