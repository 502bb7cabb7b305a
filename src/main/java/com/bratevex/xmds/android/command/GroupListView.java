/*
 * Paged list on BNListView's default header, with a single text footer that triggers loading the
 * next page. It has no loading flag; callers hide the footer during a load, since onReachBottom
 * only fires while the footer is visible. isAllPage blocks further requests once showAllPage has
 * been called.
 */
package com.bratevex.xmds.android.command;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bratevex.xmds.android.R;

/**
 * 分页列表（底部lv_foot_view）：滚动到底部或点击底部时调用AddMoreListen.addMore()；
 * showAllPage()显示已全部加载，setFootViewGone()在加载期间隐藏底部，数据变化后底部恢复。
 */
public class GroupListView extends BNListView {

	public interface AddMoreListen {
		void addMore();
	}

	private TextView footAddMore;
	private AddMoreListen addMoreListen;
	private boolean isAllPage;

	public GroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View footView = LayoutInflater.from(context).inflate(R.layout.lv_foot_view, this, false);
		footAddMore = (TextView) footView.findViewById(R.id.lv_foot_add_more);
		footAddMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addMore();
			}
		});
		addFooterView(footView, null, false);
		resetFoot();
	}

	public void setAddMoreListen(AddMoreListen addMoreListen) {
		this.addMoreListen = addMoreListen;
		resetFoot();
	}

	/**
	 * 已加载全部页
	 */
	public void showAllPage() {
		// Any later data change runs resetFoot and clears this flag. Call showAllPage after
		// notifying the adapter, or it is undone.
		isAllPage = true;
		footAddMore.setVisibility(View.VISIBLE);
		footAddMore.setText("已加载全部");
	}

	/**
	 * 隐藏底部（正在加载下一页）
	 */
	public void setFootViewGone() {
		footAddMore.setVisibility(View.GONE);
	}

	@Override
	protected void onDataChanged() {
		resetFoot();
	}

	@Override
	protected void onReachBottom() {
		if (footAddMore.getVisibility() == View.VISIBLE && !isAllPage) {
			addMore();
		}
	}

	private void addMore() {
		if (addMoreListen != null && !isAllPage) {
			addMoreListen.addMore();
		}
	}

	private void resetFoot() {
		// Skips calls made before the constructor has assigned the footer view.
		if (footAddMore == null) {
			return;
		}
		isAllPage = false;
		footAddMore.setVisibility(addMoreListen != null ? View.VISIBLE : View.GONE);
		footAddMore.setText(R.string.loadmore_label);
	}
}
