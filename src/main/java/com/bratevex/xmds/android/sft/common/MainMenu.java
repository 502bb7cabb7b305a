/*
 * Builds a full-width popup menu with four entries: one opens the personal page, one shows a toast
 * saying the feature is under construction, one opens the help page, and one goes to the main
 * screen. The caller supplies the touch interceptor and key listener, so closing behaviour is
 * handled by the caller. The built window is returned and also kept in a static field that each
 * call replaces.
 */
package com.bratevex.xmds.android.sft.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.sft.activity.ExplainActivity;
import com.bratevex.xmds.android.sft.activity.PersonalActivity;

public class MainMenu {
	private static final String TAG = "CustomMenu";
	/**
	 * Static, so it holds only the window from the latest getMenu call, across all MainMenu
	 * instances.
	 */
	private static PopupWindow pop = null;
	private final Activity activity;
	private int id = 0;

	public MainMenu(Activity activity, int id) {
		this.activity = activity;
		this.id = id;
	}

	/**
	 * Inflates a new view and a new window on every call, so nothing is reused between calls. The
	 * window is not shown here; the caller must show and position it.
	 */
	public PopupWindow getMenu(OnTouchListener listener, OnKeyListener listener2) {
		
		View view = activity.getLayoutInflater().inflate(
				R.layout.custom_menu, null);
		LinearLayout l_personal = (LinearLayout) view
				.findViewById(R.id.btnPersonal);
		l_personal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent2 = new Intent();
				intent2.setClass(activity, PersonalActivity.class);
				activity.startActivity(intent2);
			}
		});
		LinearLayout l_uditPws = (LinearLayout) view
				.findViewById(R.id.btnUditPws);
		l_uditPws.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(activity, "功能正在建设中", Toast.LENGTH_LONG).show();
			}
		});
		LinearLayout l_help = (LinearLayout) view
				.findViewById(R.id.btnHelp);
		l_help.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent1 = new Intent();
				intent1.setClass(activity,
						ExplainActivity.class);
				activity.startActivity(intent1);
			}
		});
		LinearLayout l_exit = (LinearLayout) view.findViewById(R.id.btnExit);
		l_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the main activity without finishing the current one, so the current
				// activity stays on the back stack.
				Intent intent = new Intent();
				intent.setClass(activity,
						WQMainActivity.class);
				activity.startActivity(intent);
			}
		});

		pop = new PopupWindow(view, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		pop.setBackgroundDrawable(null);
		// Focusable so the popup takes key events. Together with setFocusableInTouchMode below,
		// this lets listener2 receive keys such as Back.
		pop.setFocusable(true);

		pop.setTouchable(true);

		pop.setOutsideTouchable(true);

		view.setFocusableInTouchMode(true);
		pop.setTouchInterceptor(listener);
		view.setOnKeyListener(listener2);
		Log.i(TAG, pop.toString());
		return pop;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
