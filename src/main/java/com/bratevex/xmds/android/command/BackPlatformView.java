/*
 * A plain ImageView with only a code constructor, so it cannot be inflated from XML.
 */
package com.bratevex.xmds.android.command;

import android.content.Context;
import android.widget.ImageView;

/**
 * 悬浮的“返回平台”按钮，由页面加到WindowManager上
 */
public class BackPlatformView extends ImageView {

	public BackPlatformView(Context context) {
		super(context);
	}
}
