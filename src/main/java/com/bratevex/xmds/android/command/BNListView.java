/*
 * Implements pull-to-refresh for a ListView through a header that is hidden by a negative top
 * padding equal to its measured height. onTouchEvent follows a drag that starts while the first
 * row is at the top and moves a four-state machine: DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and
 * REFRESHING. For each state, changeHeaderViewByState sets the arrow, spinner, label and padding.
 * The list is its own scroll listener, so it can track the first visible row and report an idle
 * stop at the last row through onReachBottom. An observer on the current adapter turns each data
 * change into an onDataChanged call.
 */
package com.bratevex.xmds.android.command;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratevex.xmds.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新的ListView（头部布局lv_header）。设置了刷新监听才可下拉；
 * 刷新结束后调用onRefreshComplete()。适配器被包装为HeaderViewListAdapter。
 */
public class BNListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	//手指移动距离与头部露出距离之比
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private Animation animation;
	private Animation reverseAnimation;
	/**
	 * Measured once in the constructor: a top padding of -headContentHeight hides the header, and
	 * a padding of 0 shows all of it.
	 */
	private int headContentHeight;
	private int state = DONE;
	private boolean isRecored;
	/**
	 * Set on entering RELEASE_TO_REFRESH, so that falling back to PULL_TO_REFRESH plays the
	 * reverse arrow animation once.
	 */
	private boolean isBack;
	private int startY;
	/**
	 * First visible adapter position, header included, kept current by onScroll; 0 means the
	 * header row is at the top and a pull may begin.
	 */
	private int firstItemIndex;
	private OnRefreshListener refreshListener;
	private boolean isRefreshable;
	private ListAdapter observedAdapter;
	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataChanged();
		}
	};

	public BNListView(Context context, AttributeSet attrs) {
		this(context, attrs, R.layout.lv_header, R.id.lvHeaderArrowIv, R.id.lvHeaderProgressBar,
				R.id.lvHeaderTipsTv, R.id.lvHeaderLastUpdatedTv);
	}

	protected BNListView(Context context, AttributeSet attrs, int headLayout, int arrowId, int progressId,
			int tipsId, int updatedId) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(headLayout, this, false);
		arrowImageView = (ImageView) headView.findViewById(arrowId);
		progressBar = (ProgressBar) headView.findViewById(progressId);
		tipsTextview = (TextView) headView.findViewById(tipsId);
		lastUpdatedTextView = (TextView) headView.findViewById(updatedId);
		// The header has not been laid out yet, so it is measured by hand to learn its height
		// before it is hidden.
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headContentHeight, 0, 0);
		addHeaderView(headView, null, false);
		animation = AnimationUtils.loadAnimation(context, R.anim.ninety_rote_animation);
		animation.setFillAfter(true);
		reverseAnimation = AnimationUtils.loadAnimation(context, R.anim.reverse_ninety_rote_anim);
		reverseAnimation.setFillAfter(true);
		changeHeaderViewByState();
		// Registered through super. A later setOnScrollListener call from outside replaces this
		// listener and stops both first-row tracking and onReachBottom.
		super.setOnScrollListener(this);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		// A pull is handled only while a listener is set, so onRefresh is never called on null.
		isRefreshable = refreshListener != null;
	}

	/**
	 * 刷新结束：收起头部，记录更新时间
	 */
	public void onRefreshComplete() {
		state = DONE;
		lastUpdatedTextView.setText(getContext().getString(R.string.pull_to_refresh_updated_at_label)
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		changeHeaderViewByState();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (observedAdapter != null) {
			// Without this, the replaced adapter would keep calling onDataChanged.
			observedAdapter.unregisterDataSetObserver(dataObserver);
		}
		observedAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		super.setAdapter(adapter);
		onDataChanged();
	}

	/**
	 * 数据变化（新适配器或notifyDataSetChanged）时调用，子类用来恢复底部
	 */
	protected void onDataChanged() {
	}

	/**
	 * 用户滚动停止在列表底部时调用
	 */
	protected void onReachBottom() {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer rows, so this fires when scrolling stops with
		// the last footer row on screen.
		if (scrollState == SCROLL_STATE_IDLE && getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
			onReachBottom();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A drag is tracked only if it starts with the first row at the top; otherwise the
				// move branch picks up startY once the list reaches its first row.
				if (firstItemIndex == 0 && !isRecored) {
					isRecored = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (state != REFRESHING) {
					if (state == PULL_TO_REFRESH) {
						state = DONE;
						changeHeaderViewByState();
					} else if (state == RELEASE_TO_REFRESH) {
						state = REFRESHING;
						changeHeaderViewByState();
						refreshListener.onRefresh();
					}
				}
				isRecored = false;
				isBack = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				if (!isRecored && firstItemIndex == 0) {
					isRecored = true;
					startY = tempY;
				}
				if (state != REFRESHING && isRecored) {
					// Example with headContentHeight 150: a 300 px drag gives padding 300/3 - 150
					// = -50, so half the header shows. From 450 px the whole header is out and the
					// state becomes RELEASE_TO_REFRESH.
					int distance = tempY - startY;
					if (state == RELEASE_TO_REFRESH) {
						// Keeps the list pinned at its first row, so the drag moves the header
						// instead of scrolling items.
						setSelection(0);
						if (distance > 0 && distance / RATIO < headContentHeight) {
							state = PULL_TO_REFRESH;
							changeHeaderViewByState();
						} else if (distance <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					} else if (state == PULL_TO_REFRESH) {
						setSelection(0);
						if (distance / RATIO >= headContentHeight) {
							state = RELEASE_TO_REFRESH;
							isBack = true;
							changeHeaderViewByState();
						} else if (distance <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					} else if (state == DONE && distance > 0) {
						state = PULL_TO_REFRESH;
						changeHeaderViewByState();
					}
					if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
						headView.setPadding(0, distance / RATIO - headContentHeight, 0, 0);
					}
				}
				break;
			}
		}
		// The event always reaches ListView, so normal scrolling and clicks keep working alongside
		// the pull handling.
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);
			tipsTextview.setText(R.string.pull_to_refresh_release_label);
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			// The reverse flip plays only when coming back from RELEASE_TO_REFRESH, not on the
			// first pull from DONE.
			if (isBack) {
				isBack = false;
				arrowImageView.startAnimation(reverseAnimation);
			}
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		case DONE:
		default:
			headView.setPadding(0, -headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Width is left unspecified because only the height is needed. A positive fixed height
		// from the layout is measured exactly; anything else wraps the content.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int childHeightSpec = p.height > 0 ? MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(childWidthSpec, childHeightSpec);
	}
}
