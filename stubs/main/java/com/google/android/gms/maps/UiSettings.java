// Stand-in for Google Maps' UiSettings (play-services-maps is served by no registry): which gestures the map takes.
package com.google.android.gms.maps;

public final class UiSettings {
	boolean mMyLocationButton = true, mScrollGestures = true, mZoomGestures = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButton = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		mScrollGestures = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		mZoomGestures = enabled;
	}
}
