/*
 * Scroll position is the pair mFirstPos/mFirstLeft. Drags and fling steps change mFirstLeft
 * through moveBy, and layoutItems turns that pair into laid-out children, pulling it back inside
 * the content's ends. Each layout pass keeps the children already shown, by adapter position, and
 * sends the rest to mScrap, from which getView takes its convert views. Touch events reach the
 * children first and then the GestureDetector, which turns them into scrolls, flings, taps and
 * long presses.
 */
package com.jalnevik.walbum.listview;

import java.util.ArrayList;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.jalnevik.walbum.fragments.MapViewFragment;

/**
 * List laying its adapter's views out left to right; it scrolls and flings horizontally, and a
 * tap or long press on a view reports it to the item click / long click listeners. Only the
 * views on screen are attached; views scrolled away are reused as convert views. When a map
 * view is set, lifting the finger ends its pulse animation.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private MapViewFragment mMapView;
	private int mFirstPos;          // adapter position of child 0
	private int mFirstLeft;         // left edge of child 0 (0 or less)
	/**
	 * Set by mObserver; the next layoutItems then scraps every child instead of reusing it by
	 * position, since a position may now hold another item.
	 */
	private boolean mDataChanged;
	/**
	 * Scroller x at the previous fling step; each step scrolls by the difference.
	 */
	private int mLastFlingX;
	/**
	 * Views off screen, handed to getView as convert views by obtain and onMeasure.
	 */
	private final ArrayList<View> mScrap = new ArrayList<View>();
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final Runnable mFlingStep = new Runnable() {
		@Override
		public void run() {
			// False once the fling has run out or was stopped by forceFinished (a new touch, a new
			// adapter or an end), which ends the loop.
			if (!mScroller.computeScrollOffset())
				return;
			int x = mScroller.getCurrX();
			// Scroller x grows as the content moves left (the velocity is negated in onFling), so
			// the difference goes straight to moveBy.
			boolean edge = moveBy(x - mLastFlingX);
			mLastFlingX = x;
			if (edge)
				mScroller.forceFinished(true);
			else
				postOnAnimation(this);
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Keeps a parent, such as a vertical scroller, from taking over the gesture once a
				// horizontal drag starts.
				getParent().requestDisallowInterceptTouchEvent(true);
				// distanceX is positive when the finger moves left, and moveBy then moves the
				// content left, so it follows the finger.
				moveBy((int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mLastFlingX = 0;
				// Starts at 0 with bounds far wider than any list; the list's ends are found by
				// moveBy, whose result stops the Scroller in mFlingStep.
				mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
				postOnAnimation(mFlingStep);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// childAt gives a child index; adding mFirstPos makes it an adapter position, e.g.
				// child 2 with mFirstPos 7 is item 9.
				int i = childAt(e);
				if (i >= 0)
					performItemClick(getChildAt(i), mFirstPos + i, mAdapter.getItemId(mFirstPos + i));
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				int i = childAt(e);
				if (i >= 0 && getOnItemLongClickListener() != null)
					getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(i),
							mFirstPos + i, mAdapter.getItemId(mFirstPos + i));
			}
		});
	}

	public void setMapView(MapViewFragment mapView) {
		mMapView = mapView;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(mObserver);
		// Old children and scrap are dropped so they are not handed to the new adapter as convert
		// views; the scroll goes back to the start.
		removeAllViewsInLayout();
		mScrap.clear();
		mFirstPos = 0;
		mFirstLeft = 0;
		mScroller.forceFinished(true);
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first; the GestureDetector then sees every event too, even one a
		// child consumed, so a drag that starts on a clickable item still scrolls.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGesture.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (mMapView != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
			mMapView.endPulsateMapIndicator();
		return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without an exact height the list is as tall as its first item.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
			// Item 0 is built with a convert view from mScrap, and the view goes back to mScrap so
			// layoutItems can reuse it.
			View v = mAdapter.getView(0, mScrap.isEmpty() ? null : mScrap.remove(mScrap.size() - 1), this);
			measureItem(v, 0);
			mScrap.add(v);
			// E.g. an item 100 px tall with padding 8 and 8 gives 116; under AT_MOST 110 the list
			// is 110.
			int h = v.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
				h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
			setMeasuredDimension(getMeasuredWidth(), h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		layoutItems();
	}

	private int childAt(MotionEvent e) {
		Rect r = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).getHitRect(r);
			if (r.contains((int) e.getX(), (int) e.getY()))
				return i;
		}
		return -1;
	}

	/** Scrolls the content dx pixels to the left (right when negative); true when an end stopped it. */
	private boolean moveBy(int dx) {
		mFirstLeft -= dx;
		boolean edge = layoutItems();
		invalidate();
		return edge;
	}

	private void measureItem(View v, int height) {
		LayoutParams lp = v.getLayoutParams();
		// An explicit pixel width is kept exactly; MATCH_PARENT and WRAP_CONTENT are negative, so
		// the item picks its own width.
		int ws = lp != null && lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// Height is capped at the list's inner height; height 0, as passed from onMeasure, means
		// no limit.
		int hs = lp != null && lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(height, height > 0 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED);
		v.measure(ws, hs);
	}

	private View obtain(int position, SparseArray<View> views) {
		// One view per position per layout pass: views holds those already shown or obtained, so
		// asking again for a position does not call getView again.
		View v = views.get(position);
		if (v == null) {
			v = mAdapter.getView(position, mScrap.isEmpty() ? null : mScrap.remove(mScrap.size() - 1), this);
			measureItem(v, getHeight() - getPaddingTop() - getPaddingBottom());
			views.put(position, v);
		}
		return v;
	}

	/**
	 * Lays out the views from mFirstPos/mFirstLeft, keeping the content within its ends and
	 * reusing the views already shown. Returns true when the content was held at an end.
	 */
	private boolean layoutItems() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		int width = getWidth();
		// Children of the last layout, keyed by adapter position, so the same items keep their
		// views.
		SparseArray<View> views = new SparseArray<View>();
		for (int i = 0; i < getChildCount(); i++) {
			if (mDataChanged)
				mScrap.add(getChildAt(i));
			else
				views.put(mFirstPos + i, getChildAt(i));
		}
		mDataChanged = false;
		removeAllViewsInLayout();
		// The adapter shrank past the first shown item: start again at the front.
		if (mFirstPos >= count) {
			mFirstPos = 0;
			mFirstLeft = 0;
		}
		boolean edge = false;
		// At most two passes; the second only runs after a gap at the right moved the content
		// right, and fills the left side that move opened.
		for (int pass = 0; pass < 2 && count > 0; pass++) {
			// A gap at the left: bring in earlier items, each moving child 0's left edge back by
			// its width, until item 0 is reached, where the start is held at 0.
			while (mFirstLeft > 0 && mFirstPos > 0)
				mFirstLeft -= obtain(--mFirstPos, views).getMeasuredWidth();
			if (mFirstLeft > 0) {
				mFirstLeft = 0;
				edge = true;
			}
			// Drop items lying wholly left of the view, but keep the last one so the right edge
			// can still be measured against it.
			while (mFirstPos < count - 1 && mFirstLeft + obtain(mFirstPos, views).getMeasuredWidth() <= 0)
				mFirstLeft += obtain(mFirstPos++, views).getMeasuredWidth();
			int x = mFirstLeft;
			// x ends at the right edge of the last item, or at or past the view's width once the
			// view is filled.
			for (int pos = mFirstPos; pos < count && x < width; pos++)
				x += obtain(pos, views).getMeasuredWidth();
			// Nothing to move when the view is filled or the content starts at item 0. E.g. width
			// 300, five items 100 wide, mFirstPos 3, mFirstLeft -50: x is 150, so mFirstLeft
			// becomes 100, and the second pass brings in item 2 at 0, showing items 2 to 4.
			if (x >= width || (mFirstPos == 0 && mFirstLeft == 0))
				break;
			// The last view ends before the right edge: move the content right to fill the gap.
			mFirstLeft += width - x;
			edge = true;
		}
		int x = mFirstLeft;
		for (int pos = mFirstPos; pos < count && x < width; pos++) {
			View v = obtain(pos, views);
			// Taken out of views so that only unused views are left to scrap below.
			views.remove(pos);
			// addViewInLayout does not request another layout, so this can run inside onLayout and
			// moveBy without looping.
			addViewInLayout(v, -1, v.getLayoutParams() != null ? v.getLayoutParams() : generateDefaultLayoutParams(), true);
			v.layout(x, getPaddingTop(), x + v.getMeasuredWidth(), getPaddingTop() + v.getMeasuredHeight());
			x += v.getMeasuredWidth();
		}
		// Views no longer shown go to mScrap for the next getView calls.
		for (int i = 0; i < views.size(); i++)
			mScrap.add(views.valueAt(i));
		return edge;
	}
}
