/*
 * Base fragment that passes itself to its activity on every start, if the activity implements
 * BackHandledInterface. Subclasses must answer back presses.
 */
package com.bratevex.xmds.android.command;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

/**
 * 可处理返回键的Fragment：显示时向所在页面（BackHandledInterface）登记自己。
 */
public abstract class BackHandledFragment extends Fragment {

	public BackHandledFragment() {
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getActivity() instanceof BackHandledInterface) {
			((BackHandledInterface) getActivity()).setSelectedFragment(this);
		}
	}

	/**
	 * 返回键：处理了返回true，否则交给页面
	 */
	public abstract boolean onBackPressed();

	/**
	 * Returns false by default, which leaves the key to the caller.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
