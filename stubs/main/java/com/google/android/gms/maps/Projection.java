// Stand-in for Google Maps' Projection (play-services-maps is served by no registry): Web Mercator maths for the
// camera and view size at the time it was taken. The world is 256 dp wide at zoom 0 and doubles with each level.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final double mCenterX, mCenterY, mWorldSize;
	private final int mWidth, mHeight;

	Projection(CameraPosition camera, int width, int height, float density) {
		mCenterX = worldX(camera.target.longitude);
		mCenterY = worldY(camera.target.latitude);
		mWorldSize = worldSize(camera.zoom, density);
		mWidth = width;
		mHeight = height;
	}

	static double worldSize(double zoom, float density) {
		return 256 * density * Math.pow(2, zoom);
	}

	// World coordinates run from 0 to 1: x eastwards from the 180th meridian, y southwards from the top edge.
	static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	static double worldY(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static LatLng fromWorld(double x, double y) {
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		return new LatLng(latitude, (x - Math.floor(x)) * 360 - 180);
	}

	public Point toScreenLocation(LatLng location) {
		double dx = worldX(location.longitude) - mCenterX;
		dx -= Math.floor(dx + 0.5);	// the nearest copy of the world
		double dy = worldY(location.latitude) - mCenterY;
		return new Point((int) Math.round(mWidth / 2.0 + dx * mWorldSize), (int) Math.round(mHeight / 2.0 + dy * mWorldSize));
	}

	LatLng fromScreenLocation(double x, double y) {
		return fromWorld(mCenterX + (x - mWidth / 2.0) / mWorldSize, mCenterY + (y - mHeight / 2.0) / mWorldSize);
	}

	public VisibleRegion getVisibleRegion() {
		LatLng southwest = fromScreenLocation(0, mHeight), northeast = fromScreenLocation(mWidth, 0);
		if (mWidth >= mWorldSize) {
			// The whole width of the world is on screen.
			southwest = new LatLng(southwest.latitude, -180);
			northeast = new LatLng(northeast.latitude, 180);
		}
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}
}
