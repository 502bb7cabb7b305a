/*
 * Hosts a four-tab bottom bar of radio buttons that swaps fragments inside one content container.
 * onCreate reads the launch extras "target", "execute" and "IS_LOGIN", then initView adds the
 * first fragment; later clicks in onClick replace it, but only while LoginUserInfo reports a live
 * login, otherwise a dialog sends the user back to LoginActivity. The IS_* flags record the shown
 * tab, and initState clears them and resets every icon before a tab is highlighted. The static
 * RefrushHandler lets other code switch the message tab to its unread icon, and onBackPressed asks
 * the selected BackHandledFragment first.
 */
package com.bratevex.xmds.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.bnservice.IMMessageGetService;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BackHandledFragment;
import com.bratevex.xmds.android.command.BackHandledInterface;
import com.bratevex.xmds.android.command.BratevexFragmentActivity;
import com.bratevex.xmds.android.command.SysApplication;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.vo.LoginUserInfo;

public class PlatformMainActivity extends BratevexFragmentActivity implements
		View.OnClickListener, BackHandledInterface {
	private BNDialog bnDialog;
	/**
	 * Static and reassigned on every onCreate, so it is null until this activity has been created
	 * once and then points at the newest instance.
	 */
	public static Handler RefrushHandler;
	/**
	 * Message.what code that RefrushHandler acts on; any other code is ignored.
	 */
	public static int TAG_UNREAD_MSG = 70001;
	private RadioButton msgBtn, platformBtn, findBtn, settingBtn;
	/**
	 * After initState and a tab selection exactly one flag is true; if TARGET matched no tab in
	 * initView, all stay false.
	 */
	private boolean IS_MSG = false, IS_PLATFORM = false, IS_FIND = false,
			IS_SETTING = false;
	private Activity activity;
	private Context cxt;
	private boolean hadIntercept;
	/**
	 * Handed only to the MessageFragment created in initView, then cleared there and again in
	 * onPause.
	 */
	private boolean isLogin = false;
	public String TAG_MESSAGE = "MESSAGE";
	public String TAG_PLATFORM = "PLATFORM";
	public String TAG_FIND = "FIND";
	public String TAG_SETTING = "SETTING";
	/**
	 * Defaults to the message tab; a "target" extra matching none of the four tags leaves the
	 * container empty.
	 */
	private String TARGET = TAG_MESSAGE;
	private String EXECUTE_TYPE = "";
	public static Context context;
	/**
	 * Starts at 0, so the first back press always shows the exit toast, because the current time
	 * minus 0 exceeds 2000.
	 */
	private long firstTime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SysApplication.getInstance().exit();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.platform_main);
		Intent resIntent = getIntent();
		if (resIntent.hasExtra("target")) {
			TARGET = resIntent.getStringExtra("target");
		}
		if (resIntent.hasExtra("execute")) {
			EXECUTE_TYPE = resIntent.getStringExtra("execute");
		}
		if (resIntent.hasExtra("IS_LOGIN")) {
			isLogin = resIntent.getBooleanExtra("IS_LOGIN", false);
		}
		initView();
		// 刷新
		RefrushHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// initBtns sets the normal icon, so this unread icon lasts only until the next tab
				// selection.
				if (msg.what == TAG_UNREAD_MSG) {
					msgBtn.setCompoundDrawablesWithIntrinsicBounds(null, msgBtn
							.getResources().getDrawable(
									R.drawable.icon_xx_btn2), null, null);
				}
			}
		};
	}

	public void initView() {

		msgBtn = (RadioButton) findViewById(R.id.platform_msg_btn);
		msgBtn.setOnClickListener(this);
		platformBtn = (RadioButton) findViewById(R.id.platform_pt_btn);
		platformBtn.setOnClickListener(this);
		findBtn = (RadioButton) findViewById(R.id.platform_find_btn);
		findBtn.setOnClickListener(this);
		settingBtn = (RadioButton) findViewById(R.id.platform_setting_btn);
		settingBtn.setOnClickListener(this);
		bnDialog = new BNDialog(this);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (TARGET.equals(TAG_MESSAGE)) {
			// initState must run before the flag is set, because it clears all four flags and
			// resets all buttons.
			initState();
			IS_MSG = true;
			ft.add(R.id.platform_content, new MessageFragment(this, isLogin,
					this));
			msgBtn.setCompoundDrawablesWithIntrinsicBounds(null, msgBtn
					.getResources().getDrawable(R.drawable.icon_xx_btn3), null,
					null);
			msgBtn.setTextColor(msgBtn.getResources().getColor(
					R.color.font_yellow));
			// Cleared right after use, so MessageFragments made later by onClick receive false.
			isLogin = false;
			msgBtn.setChecked(true);
		} else if (TARGET.equals(TAG_PLATFORM)) {
			initState();
			IS_PLATFORM = true;
			ft.add(R.id.platform_content, new PlatformFragment(this, this));
			platformBtn.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.icon_pt_btn3), null,
					null);
			platformBtn.setTextColor(platformBtn.getResources().getColor(
					R.color.font_yellow));
			platformBtn.setChecked(true);
		} else if (TARGET.equals(TAG_FIND)) {
			initState();
			IS_FIND = true;
			ft.add(R.id.platform_content, new FindFragment(this));
			findBtn.setCompoundDrawablesWithIntrinsicBounds(null, findBtn
					.getResources().getDrawable(R.drawable.icon_fx_btn3), null,
					null);
			findBtn.setChecked(true);
			findBtn.setTextColor(findBtn.getResources()
					.getColor(R.color.font_yellow));
		} else if (TARGET.equals(TAG_SETTING)) {
			initState();
			IS_SETTING = true;
			ft.add(R.id.platform_content, new MineFragment(this, this));
			settingBtn.setCompoundDrawablesWithIntrinsicBounds(null, settingBtn
					.getResources().getDrawable(R.drawable.icon_wd_btn3), null,
					null);
			settingBtn.setChecked(true);
			settingBtn.setTextColor(settingBtn.getResources().getColor(
					R.color.font_yellow));
		}
		// Committed even when no branch matched, which yields an empty transaction.
		ft.commit();

		// initExecute has an empty body here, so the "execute" extra has no effect unless a
		// subclass overrides it.
		initExecute(EXECUTE_TYPE);
	}

	public void initExecute(String type) {
	}

	@Override
	public void onClick(View v) {
		LoginUserInfo login = LoginUserInfo.getIntance();
		// The login check runs on every tab click, before any fragment change.
		if (!login.isLogin()) {
			bnDialog.show("登录已经失效，请重新登录", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The message service is stopped only if it is running; the stored login is
					// deleted, LoginActivity started and this activity finished.
					if (APPConstants.isServiceRunning(PlatformMainActivity.this,
							"com.bratevex.xmds.android.bnservice.IMMessageGetService")) {
						Intent stopintent = new Intent(
								PlatformMainActivity.this,
								IMMessageGetService.class);
						stopService(stopintent);
					}
					LoginUserInfo.DelLoginUserInfo();
					Intent intent = new Intent();
					intent.setClass(PlatformMainActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			});
		} else {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			if (v.getId() == R.id.platform_msg_btn) {
				// Clicking the tab already shown does nothing, so no duplicate fragment is
				// created.
				if (IS_MSG == false) {
					initState();
					IS_MSG = true;
					// replace rather than add removes the previous tab's fragment from the
					// container; nothing is put on the back stack.
					ft.replace(R.id.platform_content, new MessageFragment(this, false, this)).commit();
					msgBtn.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources().getDrawable(R.drawable.icon_xx_btn3),
							null, null);
					msgBtn.setTextColor(msgBtn.getResources().getColor(
							R.color.font_yellow));
				}
			} else if (v.getId() == R.id.platform_pt_btn) {
				if (IS_PLATFORM == false) {
					initState();
					IS_PLATFORM = true;
					ft.replace(R.id.platform_content, new PlatformFragment(this, this)).commit();
					platformBtn.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources()
									.getDrawable(R.drawable.icon_pt_btn3),
							null, null);
					platformBtn.setTextColor(platformBtn.getResources()
							.getColor(R.color.font_yellow));
				}
			} else if (v.getId() == R.id.platform_find_btn) {
				if (IS_FIND == false) {
					initState();
					IS_FIND = true;
					ft.replace(R.id.platform_content, new FindFragment(this)).commit();
					findBtn.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources()
									.getDrawable(R.drawable.icon_fx_btn3),
							null, null);
					findBtn.setTextColor(findBtn.getResources().getColor(
							R.color.font_yellow));
				}
			} else if (v.getId() == R.id.platform_setting_btn) {
				if (IS_SETTING == false) {
					initState();
					IS_SETTING = true;
					ft.replace(R.id.platform_content, new MineFragment(this, this)).commit();
					settingBtn.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources()
									.getDrawable(R.drawable.icon_wd_btn3),
							null, null);
					settingBtn.setTextColor(settingBtn.getResources().getColor(
							R.color.font_yellow));
				}
			}
		}
	}

	/**
	 * Clears every flag and resets all four buttons to the normal icon and bottom_font color;
	 * callers then mark one tab.
	 */
	public void initState() {
		IS_MSG = false;
		IS_PLATFORM = false;
		IS_FIND = false;
		IS_SETTING = false;
		initBtns();
	}

	public void initBtns() {
		msgBtn.setCompoundDrawablesWithIntrinsicBounds(null,
				getResources().getDrawable(R.drawable.icon_xx_btn), null, null);
		msgBtn.setTextColor(msgBtn.getResources().getColor(
				R.color.bottom_font));
		platformBtn.setCompoundDrawablesWithIntrinsicBounds(null,
				getResources().getDrawable(R.drawable.icon_pt_btn), null, null);
		platformBtn.setTextColor(platformBtn.getResources().getColor(
				R.color.bottom_font));
		findBtn.setCompoundDrawablesWithIntrinsicBounds(null,
				getResources().getDrawable(R.drawable.icon_fx_btn), null, null);
		findBtn.setTextColor(findBtn.getResources().getColor(
				R.color.bottom_font));
		settingBtn.setCompoundDrawablesWithIntrinsicBounds(null,
				getResources().getDrawable(R.drawable.icon_wd_btn), null, null);
		settingBtn.setTextColor(settingBtn.getResources().getColor(
				R.color.bottom_font));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ensures a later MessageFragment never sees a stale login flag after the activity has
		// left the foreground.
		isLogin = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Set by fragments through BackHandledInterface.setSelectedFragment; null until one registers.
	 */
	private BackHandledFragment mBackHandedFragment;

	@Override
	public void setSelectedFragment(BackHandledFragment selectedFragment) {
		this.mBackHandedFragment = selectedFragment;
	}

	@Override
	public void onBackPressed() {
		// The registered fragment gets the back press first; only if there is none or it returns
		// false does the activity handle it.
		if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				long secondTime = System.currentTimeMillis();
				// Example: a press at 10,000 ms shows the toast and stores 10,000; a press at
				// 11,500 gives 1,500 ≤ 2000 and exits; a press at 13,000 instead gives 3,000 and
				// shows the toast again.
				if (secondTime - firstTime > 2000) {
					Toast.makeText(this, "再按一次退出纳税服务平台",
							Toast.LENGTH_SHORT).show();
					firstTime = secondTime;
				} else {
					super.onBackPressed();
				}
			} else {
				// With entries on the back stack, back pops one entry instead of counting toward
				// exit.
				getSupportFragmentManager().popBackStack();
			}
		}
	}
}
