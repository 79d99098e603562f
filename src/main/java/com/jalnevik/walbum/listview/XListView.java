/*
 * Both triggers sit in this class's own hooks: dispatchTouchEvent measures the pull on each event
 * before the list handles it, and an internal scroll listener checks for load-more. That listener
 * is installed through super, so the public setter only stores the host's listener, which it
 * forwards to. mRefreshing, mLoading and mLoadAsked are the guards, and stopRefresh and
 * stopLoadMore clear the first two.
 */
package com.jalnevik.walbum.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView with pull-to-refresh and load-more. Releasing a downward pull of at least 60dp made
 * while the first row is at the top calls onRefresh; scrolling with the last row visible calls
 * onLoadMore (when enabled) at most once per scroll gesture. Each call is not repeated until
 * stopRefresh / stopLoadMore. A scroll listener set by the host still gets every callback.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private OnScrollListener mScrollListener;
	private boolean mPullLoadEnable;
	private boolean mRefreshing;
	private boolean mLoading;
	private boolean mLoadAsked;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private float mLastY;
	private float mPulled;
	/**
	 * 60dp in pixels, e.g. 120 at density 2.
	 */
	private final float mPullDistance;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPullDistance = 60 * context.getResources().getDisplayMetrics().density;
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
				// Reset when scrolling stops, so the next gesture may ask again once stopLoadMore
				// has cleared mLoading.
				if (scrollState == SCROLL_STATE_IDLE)
					mLoadAsked = false;
				else
					checkLoadMore();
				if (mScrollListener != null)
					mScrollListener.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// onScroll can also come while idle; load-more is only asked during a scroll.
				if (mScrollState != SCROLL_STATE_IDLE)
					checkLoadMore();
				if (mScrollListener != null)
					mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
	}

	public void stopRefresh() {
		mRefreshing = false;
	}

	public void stopLoadMore() {
		mLoading = false;
	}

	private void checkLoadMore() {
		if (mPullLoadEnable && !mLoading && !mLoadAsked && mListener != null && getCount() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			mLoading = true;
			mLoadAsked = true;
			mListener.onLoadMore();
		}
	}

	private boolean isAtTop() {
		// An empty list counts as at the top; otherwise the first row must be showing, with its
		// top not above the top padding.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mPulled = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The pull only adds up while at the top and never drops below 0; e.g. 80 px down then
			// 30 px up leaves 50.
			if (isAtTop())
				mPulled = Math.max(0, mPulled + dy);
			break;
		case MotionEvent.ACTION_UP:
			if (mPulled >= mPullDistance && !mRefreshing && mListener != null) {
				mRefreshing = true;
				mListener.onRefresh();
			}
			mPulled = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			mPulled = 0;
			break;
		}
		// Always passed on, so the list itself still scrolls and handles taps.
		return super.dispatchTouchEvent(ev);
	}
}
