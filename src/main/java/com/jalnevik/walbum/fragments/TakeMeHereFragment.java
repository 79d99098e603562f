/*
 * Shows a map with a route from the user's stored location to the selected post, and a marker on
 * the post. onCreateView sets up the MapView, schedules a camera fit around both points, wires the
 * buttons and starts loadDirection. loadDirection fetches a route document on a worker thread,
 * then through MacrosManager adds the route's points to routeLine and draws the line and the
 * marker. Both endpoints are read from the shared DataKeeper, so mUserLocation and mSelectedPost
 * must be set before this fragment is shown. The MapView's lifecycle is forwarded from the
 * fragment's own callbacks.
 */
package com.jalnevik.walbum.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.GMapV2Direction;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.utils.MacrosManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class TakeMeHereFragment extends Fragment {
	private static View mMainView;
	MapView mapView;
	GoogleMap mMap;
	private ProgressBar mProgressBarNetworking = null;	// show when load data from webservice

	LatLngBounds mapBounds = null;
	/**
	 * Built once per fragment with its width and color. loadDirection appends the route points to
	 * it, and it stays empty if no document came back.
	 */
	PolylineOptions routeLine = new PolylineOptions().width(5).color(Color.RED);

	private final int TAGS_ACTIVITY = 5000;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_take_me_here, container, false);
		mMainView = view;
	 
		 mProgressBarNetworking = (ProgressBar)mMainView.findViewById(R.id.progressBar);
		 mapView = (MapView) mMainView.findViewById(R.id.mapview);
		 // MapView needs each host lifecycle call forwarded to it, starting with this onCreate
		 // before the map is used. onResume, onDestroy and onLowMemory below pass on the rest.
		 mapView.onCreate(savedInstanceState);
			mMap = mapView.getMap();
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
	 
			// Perform any camera updates here
			MapsInitializer.initialize(this.getActivity());
			
			  // A camera update built from bounds needs the map view to have a size, so the fit is
			  // handed over with a 1000 delay argument instead of running while the view is still
			  // being created.
			  MacrosManager.manager().performOnMainThread(new Runnable() {
				 
				  public void run() {
					moveCameraToBound();
				  }
			 	}, 1000);
			  
		setButtonListeners();
		loadDirection();
		return view;
	}
	
	private void loadDirection() { 
		// Stays visible until the worker's callback hides it, whether or not a route came back.
		mProgressBarNetworking.setVisibility(View.VISIBLE);
		
		 new Thread(new Runnable() {
	          public void run() {
	        	  final GMapV2Direction directionHelper = new GMapV2Direction();
	        	  // The origin is the user's stored location and the destination is the selected
	        	  // post. The third argument is passed empty.
	        	  final Document doc = directionHelper.getDocument(new LatLng(DataKeeper.keeper().mUserLocation.mLatitude, DataKeeper.keeper().mUserLocation.mLongitude), 
	      				 		new LatLng(DataKeeper.keeper().mSelectedPost.getDouble("latitude"), DataKeeper.keeper().mSelectedPost.getDouble("longitude")), "");
	        	  
					 MacrosManager.manager().performOnMainThread(new Runnable() {
						  
						  public void run() {
							  mProgressBarNetworking.setVisibility(View.GONE);
							  // A null document skips the route, but the post marker below is
							  // still drawn.
							  if (doc != null) {
									ArrayList<LatLng> directionPoint = directionHelper.getDirection(doc);
									for (int i = 0; i < directionPoint.size(); i++) {
										routeLine.add(directionPoint.get(i));
									}
									drawDirectionOnMap();
								}
							  drawMarkerOnMap();
						  }
					 	});
	          }
	      }).start();
	}
	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
	}
	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
		mapView.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
	
	/**
	 * This method sets listeners for view components
	 */
	private void setButtonListeners() {
		Button btnZoomin = (Button)mMainView.findViewById(R.id.btn_zoominMe);
		btnZoomin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zooms in on the selected post at level 11.5, or shows the fixed fallback view
				// when the post's coordinates fail validation.
				moveCameraToLocation(11.5f);
			}
		});
		
		Button btnZoomout = (Button)mMainView.findViewById(R.id.btn_zoomoutMe);
		btnZoomout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zooms out to level 2 around the current center, animated over 1000 ms.
				mMap.animateCamera(CameraUpdateFactory.zoomTo(2.0f), 1000, null);
			}
		});
		
		Button btnBackward = (Button)mMainView.findViewById(R.id.btn_backward);
		btnBackward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes this fragment with a slide to the right. The transaction is not added to
				// the back stack.
				getActivity().getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right).remove(TakeMeHereFragment.this).commit();
			}
		});
	}

	public void drawMarkerOnMap() {
		int nDrawableID = R.drawable.photo_mark;
		// Posts whose visibility is "anonymous" get the blue pin, and any other value keeps the
		// default pin. The marker title carries the post id.
		if (DataKeeper.keeper().mSelectedPost.getString("visibility").equals("anonymous")) {
			nDrawableID = R.drawable.photo_mark_blue;
		}
		mMap.addMarker(new MarkerOptions()
				.position(new LatLng(DataKeeper.keeper().mSelectedPost.getDouble("latitude"), DataKeeper.keeper().mSelectedPost.getDouble("longitude")))
				.title(DataKeeper.keeper().mSelectedPost.getString("postid")).snippet("")
				.icon(BitmapDescriptorFactory.fromResource(nDrawableID)));
	}

	public void drawDirectionOnMap() {
		// Nothing is added when no route points arrived, so a failed fetch leaves only the marker
		// on the map.
		if (routeLine.getPoints().size() > 0) {
			mMap.addPolyline(routeLine);
		}
	}

	private void moveCameraToLocation(final float zoomLevel) {
		CameraUpdate location = null;
		// Posts whose coordinates fail validateCoordinate fall back to a fixed center of 40, -95
		// at zoom 3, ignoring the requested zoomLevel.
		if (DataKeeper.validateCoordinate(DataKeeper.keeper().mSelectedPost.getDouble("latitude"), DataKeeper.keeper().mSelectedPost.getDouble("longitude"))) {
			location = CameraUpdateFactory.newLatLngZoom(new LatLng(DataKeeper.keeper().mSelectedPost.getDouble("latitude"), DataKeeper.keeper().mSelectedPost.getDouble("longitude")), zoomLevel);
		} else {
			location = CameraUpdateFactory.newLatLngZoom(new LatLng(40.00, -95.00), 3.0f);
		}
		
		mMap.animateCamera(location);
	}

	private void moveCameraToBound() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(DataKeeper.keeper().mSelectedPost.getDouble("latitude"), DataKeeper.keeper().mSelectedPost.getDouble("longitude")));
		builder.include(new LatLng(DataKeeper.keeper().mUserLocation.mLatitude, DataKeeper.keeper().mUserLocation.mLongitude));
		mapBounds = builder.build();
		// The bounds cover both endpoints. 100 is the padding in pixels kept between them and the
		// map edge.
		CameraUpdate cUpdate = CameraUpdateFactory.newLatLngBounds(mapBounds, 100);
		mMap.animateCamera(cUpdate);
	}
	
	
}
