// Stand-in for Google Maps' PolylineOptions (play-services-maps is served by no registry): the points of a line.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	private final List<LatLng> mPoints = new ArrayList<LatLng>();
	float mWidth = 10;
	int mColor = 0xff000000;

	public PolylineOptions width(float width) {
		mWidth = width;
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public PolylineOptions add(LatLng point) {
		mPoints.add(point);
		return this;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}
}
