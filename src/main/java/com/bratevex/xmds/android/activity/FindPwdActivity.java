/*
 * Hosts password recovery as two tabs, phone first and email second, each showing its own activity
 * through an Intent as tab content. onCreate adds the tabs, then keeps the indicator styling in
 * step with the current tab through a change listener plus one direct call.
 */
package com.bratevex.xmds.android.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bratevex.xmds.android.R;

/**
 * 忘记密码
 *
 */
public class FindPwdActivity extends TabActivity {

	private TabHost tabHost;
	//邮箱找回Intent
	private  Intent mailIntent;
	//电话找回Intent
	private  Intent phoneIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg);
		tabHost = getTabHost();
		init();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				updateStyle(tabHost);
			}
		});
		// Needed because the first tab became current while it was being added, before the
		// listener was set, so no change event styles it.
		updateStyle(tabHost);
	}

	public void init() {
		mailIntent =new Intent(this,MailFindPwdActivity.class);
		phoneIntent =new Intent(this,PhoneFindPwdActivity.class);
		// The tag doubles as the indicator text.
		tabHost.addTab(tabHost.newTabSpec("电话找回").setIndicator(
				createTabView("电话找回")).setContent(phoneIntent));
		tabHost.addTab(tabHost.newTabSpec("邮箱找回").setIndicator(
				createTabView("邮箱找回")).setContent(mailIntent));

	}

	public View createTabView(String txt) {
		View v = LayoutInflater.from(this).inflate(
				R.layout.reg_tab_style, null);
		TextView tv = (TextView) v.findViewById(R.id.tab_show_text);
		tv.setText(txt);
		return v;
	}

	public void updateStyle(TabHost tabHost) {
		TabWidget wt = tabHost.getTabWidget();
		// Each indicator must come from reg_tab_style, since both tab_show_text and tab_title_con
		// are looked up inside it; the current index gets orange text and tab_checked, and every
		// other tab gets black text and tab_no_checked.
		for (int i = 0; i < wt.getChildCount(); i++) {
			TextView tv = (TextView) wt.getChildAt(i).findViewById(
					R.id.tab_show_text);
			LinearLayout l = (LinearLayout) wt.getChildAt(i).findViewById(
					R.id.tab_title_con);
			if (tabHost.getCurrentTab() == i) {
				tv.setTextColor(getResources().getColor(R.color.reg_orange));
				l.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tab_checked));
			} else {
				tv.setTextColor(Color.BLACK);
				l.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tab_no_checked));
			}
		}
	}

}
