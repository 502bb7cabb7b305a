/*
 * Hosts the main screen, a bottom bar of four tab buttons that swap one fragment (message,
 * organisation site, app, or mine) inside the content container. initView opens the tab named by
 * the "target" intent extra with add, and onClick later switches tabs with replace. Both paths
 * first call initState, then set one tab flag and highlight one button, so exactly one tab is
 * marked current. Each click first checks the login state. Back presses go to the fragment
 * registered through setSelectedFragment, then to the fragment back stack, then to a
 * press-twice-to-exit check.
 */
package com.bratevex.xmds.android.activity;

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

public class WQMainActivity extends BratevexFragmentActivity implements View.OnClickListener,BackHandledInterface{
	
	/**
	 * Static so code outside this activity can reach it, and replaced on every onCreate. A message
	 * whose what equals TAG_UNREAD_MSG swaps the message tab icon to icon_xx_btn2, and any other
	 * what is ignored.
	 */
	public static Handler RefrushHandler;
	public static int TAG_UNREAD_MSG = 80001;

	private RadioButton msgBtn,appBtn,bstzBtn,settingBtn;
	
	/**
	 * Tab flags that onClick reads to skip reloading the tab already shown. This initial true is
	 * always cleared, because every branch of initView calls initState first.
	 */
	private boolean IS_MSG = true;
	private boolean IS_BSTZ = false;
	private boolean IS_APP = false;
	private boolean IS_SETTING = false;
	
	/**
	 * Passed only to MessageFragment. It is cleared after the first one is built and again in
	 * onPause, so message tabs built later receive false.
	 */
	private boolean isLogin = false;
	
	private BNDialog dia;
	
	public String TAG_MESSAGE = "MESSAGE";
	public String TAG_BSTZ = "BSTZ";
	public String TAG_APP = "APP";
	public String TAG_SETTING = "SETTING";
	
	/**
	 * Tab to open first. An intent value matching none of the four tags falls back to TAG_APP in
	 * initView's final branch.
	 */
	private String TARGET = TAG_APP;
	private String EXECUTE_TYPE = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SysApplication.getInstance().exit();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wq_main);
		dia = new BNDialog(this);
		Intent resIntent = getIntent();
		if(resIntent.hasExtra("target")){
			TARGET = resIntent.getStringExtra("target");
		}
		if(resIntent.hasExtra("execute")){
			EXECUTE_TYPE = resIntent.getStringExtra("execute");
		}
		if(resIntent.hasExtra("IS_LOGIN")){
			isLogin = resIntent.getBooleanExtra("IS_LOGIN", false);
		}
		initView();
		RefrushHandler=new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what == TAG_UNREAD_MSG){
					msgBtn.setCompoundDrawablesWithIntrinsicBounds(null, msgBtn.getResources().getDrawable(R.drawable.icon_xx_btn2), null, null);
				}
			}
			
		};
	}
	
	/**
	 * The first fragment is placed with add, while onClick uses replace. The network dialog is
	 * shown after the commit, so the chosen tab loads even when there is no network.
	 */
	public void initView(){
		msgBtn = (RadioButton) findViewById(R.id.message_btn);
		msgBtn.setOnClickListener(this);
		
		appBtn = (RadioButton) findViewById(R.id.app_btn);
		appBtn.setOnClickListener(this);
		
		settingBtn = (RadioButton) findViewById(R.id.setting_btn);
		settingBtn.setOnClickListener(this);
		
		bstzBtn = (RadioButton) findViewById(R.id.bstz_btn);
		bstzBtn.setOnClickListener(this);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if(TARGET.equals(TAG_MESSAGE)){
			initState();
			IS_MSG = true;
			ft.add(R.id.content, new MessageFragment(this,isLogin,this));
			msgBtn.setCompoundDrawablesWithIntrinsicBounds(null, msgBtn.getResources().getDrawable(R.drawable.icon_xx_btn3), null, null);
			msgBtn.setTextColor(msgBtn.getResources().getColor(R.color.font_yellow));
			msgBtn.setChecked(true);
			isLogin = false;
		}else if(TARGET.equals(TAG_BSTZ)){
			initState();
			IS_BSTZ = true;
			initState();
			ft.add(R.id.content, new OrgSiteFragment(this));
			bstzBtn.setCompoundDrawablesWithIntrinsicBounds(null, bstzBtn.getResources().getDrawable(R.drawable.icon_bstz_btn3), null, null);
			bstzBtn.setTextColor(bstzBtn.getResources().getColor(R.color.font_yellow));
			bstzBtn.setChecked(true);
		}else if(TARGET.equals(TAG_APP)){
			initState();
			IS_APP = true;
			ft.add(R.id.content, new AppFragment(this,this));
			appBtn.setCompoundDrawablesWithIntrinsicBounds(null, appBtn.getResources().getDrawable(R.drawable.icon_yy_btn3), null, null);
			appBtn.setTextColor(appBtn.getResources().getColor(R.color.font_yellow));
			appBtn.setChecked(true);
		}else if(TARGET.equals(TAG_SETTING)){
			initState();
			IS_SETTING = true;
			ft.add(R.id.content, new MineFragment(this,this));
			settingBtn.setCompoundDrawablesWithIntrinsicBounds(null, settingBtn.getResources().getDrawable(R.drawable.icon_wd_btn3), null, null);
			settingBtn.setTextColor(settingBtn.getResources().getColor(R.color.font_yellow));
			settingBtn.setChecked(true);
		}else{
			TARGET = TAG_APP;
			initState();
			IS_APP = true;
			ft.add(R.id.content, new AppFragment(this,this));
			appBtn.setCompoundDrawablesWithIntrinsicBounds(null, appBtn.getResources().getDrawable(R.drawable.icon_yy_btn3), null, null);
			appBtn.setTextColor(appBtn.getResources().getColor(R.color.font_yellow));
			appBtn.setChecked(true);
		}
		
		ft.commit();
		// When APPConstants.isNetWork reports no network, the dialog's button only closes the
		// dialog and nothing else changes.
		if(!APPConstants.isNetWork(this)){
			dia.show("您的网络暂时没有开启，请您开启后再来", new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dia.close();
				}
			});
		}
		initExecute(EXECUTE_TYPE);
	}
	
	public void initExecute(String type){
		
	}
	
	private BackHandledFragment mBackHandedFragment;
	/**
	 * If the shared LoginUserInfo reports logged out, no tab switches. The dialog's button stops
	 * IMMessageGetService if it is running, deletes the stored login info, opens LoginActivity and
	 * finishes this activity.
	 */
	@Override
	public void onClick(View v) {
		LoginUserInfo login = LoginUserInfo.getIntance();
		if(!login.isLogin()){
			dia.show("登录已经失效，请重新登录", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(APPConstants.isServiceRunning(WQMainActivity.this, "com.bratevex.xmds.android.bnservice.IMMessageGetService")){
						Intent stopintent=new Intent(WQMainActivity.this,IMMessageGetService.class);
						stopService(stopintent);
					}
					LoginUserInfo.DelLoginUserInfo();
					Intent intent = new Intent();
					intent.setClass(WQMainActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			});
		}else{
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// A click on the tab already shown leaves the begun transaction uncommitted, so the
			// current fragment is not rebuilt.
			if (v.getId() == R.id.message_btn) {
				if(!IS_MSG){
					initState();
					IS_MSG = true;
					ft.replace(R.id.content, new MessageFragment(this,isLogin,this)).commit();
					msgBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_xx_btn3), null, null);
					msgBtn.setTextColor(msgBtn.getResources().getColor(R.color.font_yellow));
					isLogin = false;
				}
			} else if (v.getId() == R.id.app_btn) {
				if(!IS_APP){
					initState();
					IS_APP = true;
					ft.replace(R.id.content, new AppFragment(this,this)).commit();
					appBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_yy_btn3), null, null);
					appBtn.setTextColor(appBtn.getResources().getColor(R.color.font_yellow));
				}
			} else if (v.getId() == R.id.bstz_btn) {
				if(!IS_BSTZ){
					initState();
					IS_BSTZ = true;
					ft.replace(R.id.content, new OrgSiteFragment(this)).commit();
					bstzBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_bstz_btn3), null, null);
					bstzBtn.setTextColor(bstzBtn.getResources().getColor(R.color.font_yellow));
				}
			} else if (v.getId() == R.id.setting_btn) {
				if(!IS_SETTING){
					initState();
					IS_SETTING = true;
					ft.replace(R.id.content, new MineFragment(this,this)).commit();
					settingBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_wd_btn3), null, null);
					settingBtn.setTextColor(settingBtn.getResources().getColor(R.color.font_yellow));
				}
			}
		}
		
	}
	/**
	 * Clears all four flags and resets every button to its unselected icon and colour. Callers
	 * must run this before setting one flag and highlighting one button, or two tabs would look
	 * selected.
	 */
	public void initState(){
		IS_MSG = false;
		IS_BSTZ = false;
		IS_APP = false;
		IS_SETTING = false;
		initBtns();
	}
	
	public void initBtns(){
		msgBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_xx_btn), null, null);
		msgBtn.setTextColor(msgBtn.getResources().getColor(R.color.bottom_font));
		
		bstzBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_bstz_btn), null, null);
		bstzBtn.setTextColor(bstzBtn.getResources().getColor(R.color.bottom_font));
		
		appBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_yy_btn), null, null);
		appBtn.setTextColor(appBtn.getResources().getColor(R.color.bottom_font));
		
		settingBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_wd_btn), null, null);
		settingBtn.setTextColor(settingBtn.getResources().getColor(R.color.bottom_font));
	}

	@Override
	protected void onPause() {
		super.onPause();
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
	 * The current fragment calls this through BackHandledInterface so that onBackPressed can offer
	 * it the back key first.
	 */
	@Override
	public void setSelectedFragment(BackHandledFragment selectedFragment) {
		this.mBackHandedFragment = selectedFragment;
	}

	@Override
	public void onBackPressed() {
		// A fragment that returns true from its own onBackPressed consumes the key. Otherwise a
		// non-empty back stack is popped, and with an empty stack only a second press inside the
		// window exits.
		if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				// firstTime starts at 0, so the first press always shows the toast. For example, a
				// press at 10000 ms stores 10000. A press at 11500 (a gap of 1500) then exits,
				// while one at 12500 (a gap of 2500) shows the toast again and restarts the
				// window.
				long secondTime = System.currentTimeMillis();
				if (secondTime - firstTime > 2000) { // 如果两次按键时间间隔大于2000毫秒，则不退出
					Toast.makeText(this, "再按一次退出纳税服务平台", Toast.LENGTH_SHORT).show();
					firstTime = secondTime;// 更新firstTime
				} else { // 两次按键小于2秒时，退出应用
					super.onBackPressed();
				}
				
			} else {
				getSupportFragmentManager().popBackStack();
				Toast.makeText(this, "操作2", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Time in milliseconds of the last press that showed the exit toast.
	 */
	private long firstTime = 0;
	
}
