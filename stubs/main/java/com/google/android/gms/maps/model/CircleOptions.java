// Stand-in for Google Maps' CircleOptions (play-services-maps is served by no registry): a circle of a radius in metres.
package com.google.android.gms.maps.model;

public final class CircleOptions {
	LatLng mCenter;
	int mFillColor, mStrokeColor = 0xff000000;
	float mStrokeWidth = 10;
	double mRadius;

	public CircleOptions center(LatLng center) {
		mCenter = center;
		return this;
	}

	public CircleOptions fillColor(int color) {
		mFillColor = color;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		mStrokeColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		mStrokeWidth = width;
		return this;
	}

	public CircleOptions radius(double radius) {
		mRadius = radius;
		return this;
	}
}
