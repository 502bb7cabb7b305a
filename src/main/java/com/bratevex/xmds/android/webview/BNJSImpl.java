/*
 * Keeps the Context it is built with and declares no other members.
 */
package com.bratevex.xmds.android.webview;

import android.content.Context;

/**
 * 网页中以 wqjs 访问的Java对象
 */
public class BNJSImpl {

	private Context context;

	public BNJSImpl(Context context) {
		this.context = context;
	}
}
