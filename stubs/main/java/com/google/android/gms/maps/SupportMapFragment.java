// Stand-in for Google Maps' SupportMapFragment (play-services-maps is served by no registry): a support-v4 Fragment,
// usable as <fragment class="com.google.android.gms.maps.SupportMapFragment">, whose view is the stand-in MapView.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	private final List<OnMapReadyCallback> mWaiting = new ArrayList<OnMapReadyCallback>();
	private MapView mMapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMapView = new MapView(getActivity());
		for (OnMapReadyCallback callback : mWaiting)
			mMapView.getMapAsync(callback);
		mWaiting.clear();
		return mMapView;
	}

	// Callbacks that come before the fragment has its view wait for it.
	public void getMapAsync(OnMapReadyCallback callback) {
		if (mMapView != null)
			mMapView.getMapAsync(callback);
		else
			mWaiting.add(callback);
	}
}
