// Stand-in for Google Maps' Marker (play-services-maps is served by no registry): a marker the map holds.
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions mOptions;

	public Marker(MarkerOptions options) {
		mOptions = options;
	}

	public String getTitle() {
		return mOptions.mTitle;
	}

	// Used by the stand-in map to find the marker under a tap.
	public LatLng getPosition() {
		return mOptions.mPosition;
	}
}
