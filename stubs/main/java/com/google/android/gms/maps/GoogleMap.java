// Stand-in for Google Maps' GoogleMap (play-services-maps is served by no registry). Nothing is drawn, but the map
// keeps its camera, what was added to it and its listeners; camera moves are worked out in Web Mercator
// (see Projection) from the size of the view that shows the map.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback {
	}

	private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878;	// the top edge of the Mercator square

	private final View mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Circle> mCircles = new ArrayList<Circle>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private boolean mMyLocationEnabled;
	private OnCameraChangeListener mCameraChangeListener;
	private OnMarkerClickListener mMarkerClickListener;

	GoogleMap(View view) {
		mView = view;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public Projection getProjection() {
		return new Projection(mCamera, width(), height(), density());
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	// No frames are drawn: the camera reaches its end position when the main looper next runs, as a real
	// animation does later, and the camera change listener is told then.
	public void animateCamera(final CameraUpdate update, int durationMs, CancelableCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				setCamera(resolve(update));
				cameraChanged();
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		mCircles.add(circle);
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		mPolylines.add(polyline);
		return polyline;
	}

	public void clear() {
		mMarkers.clear();
		mCircles.clear();
		mPolylines.clear();
	}

	private CameraPosition resolve(CameraUpdate update) {
		if (update.mBounds == null)
			return new CameraPosition(update.mTarget != null ? update.mTarget : mCamera.target,
					Float.isNaN(update.mZoom) ? mCamera.zoom : update.mZoom);
		LatLngBounds bounds = update.mBounds;
		double west = Projection.worldX(bounds.southwest.longitude), east = Projection.worldX(bounds.northeast.longitude);
		if (east < west)
			east += 1;	// the bounds cross the 180th meridian
		double north = Projection.worldY(bounds.northeast.latitude), south = Projection.worldY(bounds.southwest.latitude);
		// The largest zoom at which the bounds, seen in world pixels, fit inside the view less the padding.
		double tile = Projection.worldSize(0, density());
		double zoomX = log2(Math.max(1, width() - 2 * update.mPadding) / ((east - west) * tile));
		double zoomY = log2(Math.max(1, height() - 2 * update.mPadding) / ((south - north) * tile));
		return new CameraPosition(Projection.fromWorld((west + east) / 2, (north + south) / 2), (float) Math.min(zoomX, zoomY));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	// Keeps the zoom and the latitude inside what the map can show.
	void setCamera(CameraPosition camera) {
		double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, camera.target.latitude));
		LatLng target = latitude == camera.target.latitude ? camera.target : new LatLng(latitude, camera.target.longitude);
		mCamera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom)));
	}

	void cameraChanged() {
		if (mCameraChangeListener != null)
			mCameraChangeListener.onCameraChange(mCamera);
	}

	// Drags the map by a distance in pixels (the view's scroll gesture).
	void scrollBy(float dx, float dy) {
		LatLng target = getProjection().fromScreenLocation(width() / 2.0 + dx, height() / 2.0 + dy);
		setCamera(new CameraPosition(target, mCamera.zoom));
	}

	// A tap within 24 dp of a marker's position clicks the marker added last there. Unless the listener consumes
	// the click, the camera then centres on the marker, as the map does by default.
	void tapAt(float x, float y) {
		Projection projection = getProjection();
		for (int i = mMarkers.size() - 1; i >= 0; i--) {
			Marker marker = mMarkers.get(i);
			Point point = projection.toScreenLocation(marker.getPosition());
			if (Math.hypot(point.x - x, point.y - y) <= 24 * density()) {
				if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker))
					animateCamera(new CameraUpdate(marker.getPosition(), Float.NaN, null, 0));
				return;
			}
		}
	}

	// A view that has not been laid out yet (0 x 0) is taken to fill the screen, as map views mostly do.
	private int width() {
		int width = mView.getWidth();
		return width > 0 ? width : mView.getResources().getDisplayMetrics().widthPixels;
	}

	private int height() {
		int height = mView.getHeight();
		return height > 0 ? height : mView.getResources().getDisplayMetrics().heightPixels;
	}

	private float density() {
		return mView.getResources().getDisplayMetrics().density;
	}
}
