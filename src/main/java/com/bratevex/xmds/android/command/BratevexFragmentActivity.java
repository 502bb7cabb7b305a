/*
 * FragmentActivity base with the same SysApplication registration on create and removal on destroy
 * as BratevexActivity.
 */
package com.bratevex.xmds.android.command;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 含Fragment的页面基类
 */
public class BratevexFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		SysApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}
}
