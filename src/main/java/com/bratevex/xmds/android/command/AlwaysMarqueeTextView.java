/*
 * Makes a single-line TextView scroll its text as a marquee all the time, without needing focus.
 */
package com.bratevex.xmds.android.command;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 始终滚动的文字（不需要获得焦点）
 */
public class AlwaysMarqueeTextView extends TextView {

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	/**
	 * TextView runs its marquee only while it is focused, so always reporting focus keeps the text
	 * scrolling.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
}
