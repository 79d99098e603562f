package com.jalnevik.walbum.activities;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports double taps, confirmed single taps and left/right swipes through
 * the overridable methods below. It consumes the touches it is given.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;

	private GestureDetector mDetector;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mDetector == null) {
			mDetector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					onDoubleTapped();
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					onSingleTapped();
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					if (e1 == null) return false;
					float dx = e2.getX() - e1.getX();
					float dy = e2.getY() - e1.getY();
					if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) <= SWIPE_DISTANCE || Math.abs(velocityX) <= SWIPE_VELOCITY)
						return false;
					if (dx > 0)
						onSwipeRight();
					else
						onSwipeLeft();
					return true;
				}
			});
		}
		return mDetector.onTouchEvent(event);
	}

	public void onDoubleTapped() {
	}

	public void onSingleTapped() {
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}
}
