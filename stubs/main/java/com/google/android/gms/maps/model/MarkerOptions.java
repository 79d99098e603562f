// Stand-in for Google Maps' MarkerOptions (play-services-maps is served by no registry): what a marker is made of.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng mPosition;
	String mTitle, mSnippet;
	float mAlpha = 1;
	BitmapDescriptor mIcon;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}

	public MarkerOptions alpha(float alpha) {
		mAlpha = alpha;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}
}
