// Stand-in for Google Maps' BitmapDescriptor (play-services-maps is served by no registry): names a marker image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}
}
