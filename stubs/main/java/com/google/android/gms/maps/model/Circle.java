// Stand-in for Google Maps' Circle (play-services-maps is served by no registry): a circle the map holds.
package com.google.android.gms.maps.model;

public final class Circle {
	private final CircleOptions mOptions;
	private boolean mVisible = true;

	public Circle(CircleOptions options) {
		mOptions = options;
	}

	public double getRadius() {
		return mOptions.mRadius;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}
}
