/*
 * Adds a load-more footer to the pull-to-refresh list and supplies its own header layout and view
 * ids. Reaching the bottom or tapping the footer shows a spinner and asks the listener for more
 * rows. The isLoading flag then blocks further requests until the footer is reset. A reset happens
 * on a completed refresh, a completed load, a data change or a new listener.
 */
package com.bratevex.xmds.android.command;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratevex.xmds.android.R;

/**
 * 下拉刷新（头部pull_refresh_header）并可加载更多（底部loadmore_footer）的ListView。
 * 滚动到底部或点击底部时调用AddMoreListen.addMore()；数据变化后底部恢复。
 */
public class BNDynamicListView extends BNListView {

	public interface AddMoreListen {
		void addMore();
	}

	private View footView;
	private View footLayout;
	private ProgressBar footProgress;
	private TextView footText;
	private AddMoreListen addMoreListen;
	/**
	 * Stays true from a started request until resetFoot runs, so repeated scroll stops and taps do
	 * not fire duplicate addMore calls.
	 */
	private boolean isLoading;

	public BNDynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.pull_refresh_header, R.id.pull_to_refresh_image,
				R.id.pull_to_refresh_progress, R.id.pull_to_refresh_text, R.id.pull_to_refresh_updated_at);
		footView = LayoutInflater.from(context).inflate(R.layout.loadmore_footer, this, false);
		footLayout = footView.findViewById(R.id.loadmore_layout);
		footProgress = (ProgressBar) footView.findViewById(R.id.loadmore_progress);
		footText = (TextView) footView.findViewById(R.id.loadmore_text);
		footLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoading) {
					addMore();
				}
			}
		});
		addFooterView(footView, null, false);
		resetFoot();
	}

	public void setAddMoreListen(AddMoreListen addMoreListen) {
		this.addMoreListen = addMoreListen;
		resetFoot();
	}

	@Override
	public void onRefreshComplete() {
		super.onRefreshComplete();
		resetFoot();
	}

	public void onLoadMoreComplete() {
		resetFoot();
	}

	@Override
	protected void onDataChanged() {
		resetFoot();
	}

	@Override
	protected void onReachBottom() {
		if (!isLoading) {
			addMore();
		}
	}

	private void addMore() {
		// With no listener the loading state is never entered, so the footer keeps its idle label.
		if (addMoreListen == null) {
			return;
		}
		isLoading = true;
		footProgress.setVisibility(View.VISIBLE);
		footText.setText(R.string.loading_label);
		addMoreListen.addMore();
	}

	private void resetFoot() {
		// Skips calls that arrive before the constructor has assigned the footer views, such as a
		// data change reported while the base class is still being built.
		if (footLayout == null) {
			return;
		}
		isLoading = false;
		// The footer is shown only while a listener is set.
		footLayout.setVisibility(addMoreListen != null ? View.VISIBLE : View.GONE);
		footProgress.setVisibility(View.GONE);
		footText.setText(R.string.loadmore_label);
	}
}
