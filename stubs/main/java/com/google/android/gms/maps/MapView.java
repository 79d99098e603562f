// Stand-in for Google Maps' MapView (play-services-maps is served by no registry): an empty FrameLayout (no tiles
// are drawn) that owns a GoogleMap. Dragging it scrolls the map when scroll gestures are on; a tap on a marker
// clicks that marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap mMap = new GoogleMap(this);
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// The lifecycle calls have nothing to create, resume, pause or free: there is no renderer and no tile cache.
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public GoogleMap getMap() {
		return mMap;
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.hypot(x - mDownX, y - mDownY) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
				break;
			mDragging = true;
			if (mMap.getUiSettings().mScrollGestures)
				mMap.scrollBy(mLastX - x, mLastY - y);
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragging)
				mMap.tapAt(x, y);
			else if (mMap.getUiSettings().mScrollGestures)
				mMap.cameraChanged();	// the listener hears of the position the drag ended at
			break;
		}
		return true;
	}
}
