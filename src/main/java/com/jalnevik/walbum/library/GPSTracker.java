package com.jalnevik.walbum.library;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device's last known position from the network or GPS provider. When neither has a fix yet,
 * one single update is asked for, so that a later GPSTracker finds a fix.
 */
public class GPSTracker implements LocationListener {

	private final LocationManager mLocationManager;
	private boolean mCanGetLocation = false;

	public GPSTracker(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest last known location of the enabled providers, or null. */
	public Location getLocation() {
		Location location = null;
		String enabled = null;
		try {
			for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
				if (!mLocationManager.isProviderEnabled(provider))
					continue;
				enabled = provider;
				Location last = mLocationManager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime()))
					location = last;
			}
			mCanGetLocation = enabled != null;
			if (location == null && enabled != null)
				mLocationManager.requestSingleUpdate(enabled, this, Looper.getMainLooper());
		} catch (SecurityException e) {
			// location permission not granted
			mCanGetLocation = false;
		}
		return location;
	}

	/** Whether a location provider was enabled at the last getLocation(). */
	public boolean canGetLocation() {
		return mCanGetLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
