// Stand-in for Google Maps' LatLngBounds (play-services-maps is served by no registry): a latitude/longitude box.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		double west = southwest.longitude, east = northeast.longitude;
		// A box that crosses the 180th meridian has its east edge numerically west of its west edge.
		double lng = west <= east ? (west + east) / 2 : (west + east + 360) / 2;
		return new LatLng((southwest.latitude + northeast.latitude) / 2, lng >= 180 ? lng - 360 : lng);
	}

	public static final class Builder {
		private double mSouth = Double.NaN, mNorth, mWest, mEast;

		public Builder include(LatLng point) {
			double lng = point.longitude;
			if (Double.isNaN(mSouth)) {
				mSouth = mNorth = point.latitude;
				mWest = mEast = lng;
				return this;
			}
			mSouth = Math.min(mSouth, point.latitude);
			mNorth = Math.max(mNorth, point.latitude);
			boolean inside = mWest <= mEast ? mWest <= lng && lng <= mEast : mWest <= lng || lng <= mEast;
			// A point outside widens the box on whichever side keeps it narrower.
			if (!inside) {
				if (mod360(mWest - lng) < mod360(lng - mEast))
					mWest = lng;
				else
					mEast = lng;
			}
			return this;
		}

		public LatLngBounds build() {
			return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
		}

		private static double mod360(double degrees) {
			return ((degrees % 360) + 360) % 360;
		}
	}
}
