/*
 * Base for the account tests, adding a lookup of the support fragment currently held in a given
 * container view.
 */
package com.bratevex.xmds.android.account;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bratevex.xmds.android.AppTestCase;

/** What the account tests share. */
public abstract class AccountCase extends AppTestCase {

	static Fragment shown(FragmentActivity a, int content) {
		return a.getSupportFragmentManager().findFragmentById(content);
	}
}
