/*
 * Base activity that registers with SysApplication when created and unregisters when destroyed, so
 * SysApplication.exit can finish it.
 */
package com.bratevex.xmds.android.command;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 页面基类：子类在onClick(View)中处理点击；基类不设置布局。
 */
public abstract class BratevexActivity extends Activity implements View.OnClickListener {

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
