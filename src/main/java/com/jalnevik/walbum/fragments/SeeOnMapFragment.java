/*
 * Shows posts from DataKeeper's shared map filter as coloured markers on a Google map and lists
 * those inside the visible region in a horizontal thumbnail strip. onCreateView sets up the map
 * and listeners, then after a one-second delay moves the camera and starts a background load into
 * mFeedsArray. On the main thread, filterLoadPosts redraws the markers and showFeedsInBound
 * rebuilds mInBoundArray from mCurScreen, which every camera change refreshes. Tapping a marker or
 * a thumbnail opens MapFeedsViewFragment for that post id. The fragment forwards its lifecycle
 * callbacks to the MapView.
 */
package com.jalnevik.walbum.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.adapters.BasePostThumbAdapter;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.listview.HorizontalListView;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.PostsFilter;
import com.jalnevik.walbum.utils.MacrosManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class SeeOnMapFragment extends Fragment {
	
	private View mMainView;
	
	/**
	 * A MapView needs its host's lifecycle; onCreate, onResume, onPause, onDestroy and onLowMemory
	 * below relay the fragment's to it.
	 */
	MapView mapView;
	
	private final int TAGS_ACTIVITY = 5000;
	
	private TextView mLabelTitle;
	
	private HorizontalListView mThumbsListView;
	
	private BasePostThumbAdapter mThumbsAdapter;
	
	private ProgressBar mProgressBarNetworking;
	
	private SafeJSONArray mFeedsArray;
	/**
	 * Posts of mFeedsArray whose coordinates fall strictly inside mCurScreen; thumbnail positions
	 * index into this array.
	 */
	private SafeJSONArray mInBoundArray = new SafeJSONArray();
	
	/**
	 * Visible map bounds, null until the first camera change.
	 */
	LatLngBounds mCurScreen;
	
	/**
	 * Same object as DataKeeper's map filter, so clearing or configuring it here changes the
	 * filter that other code reads through DataKeeper.
	 */
	private PostsFilter mPostsFilter = DataKeeper.keeper().mMapPostsFilter;
	
	private Location location = new Location("");
	
	int mPageNum = 0;
	
	GoogleMap mMap;
	
    @Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
			Bundle savedInstanceState) { 
		View rootView = inflater.inflate(R.layout.fragment_see_on_map,  
				container, false);

		mMainView = rootView;
		
		mThumbsListView = (HorizontalListView)mMainView.findViewById(R.id.hlvThumbs);
		
		mLabelTitle = (TextView)mMainView.findViewById(R.id.tvTitle);
				
		mProgressBarNetworking = (ProgressBar)mMainView.findViewById(R.id.progressBar);

		mapView = (MapView) mMainView.findViewById(R.id.mapview);
        mapView.onCreate(savedInstanceState);
        
        mMap = mapView.getMap();
		
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.setMyLocationEnabled(true);

        MapsInitializer.initialize(getActivity());
 
        mPostsFilter.setSummaryCondition(true);
        
        setButtonListeners();
				
        // After 1000 ms the camera moves to the selected post at zoom 11.5 and the load starts.
        // Either finishing order works: showFeedsInBound returns early until both mFeedsArray and
        // mCurScreen exist, and both filterLoadPosts and onCameraChange call it.
        MacrosManager.manager().performOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				moveCameraToLocation(11.5f);
				
		        displayFeedsList();
			}
		}, 1000);

        
		return rootView;  
	}  
	
	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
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
	
	private void setButtonListeners() {
		
		mLabelTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the filter and reloading brings back all posts; the new-posts counter
				// is reset to 0 and the tab badge refreshed.
				mPostsFilter.clearFilters();
				
				displayFeedsList();
				
				DataKeeper.keeper().m_nNewPostsCount = 0;
				DataKeeper.keeper().mMainActivity.showNewPostsCountOnTab();
			}
		});

		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
		    @Override
		    public void onCameraChange(CameraPosition pos) {
		    	// Recomputes the visible bounds on every camera move, so the thumbnail strip
		    	// follows the map.
		    	mCurScreen = mMap.getProjection()  
                        .getVisibleRegion().latLngBounds; 
		      
		    	showFeedsInBound();
		    }
		});
		
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				
				// The marker title holds the post id set in filterLoadPosts. Returning false keeps
				// the map's default marker behaviour (centering and info window) after the feed
				// screen opens.
				String postId =  marker.getTitle();
				
				gotoMapFeedScreen(postId);
				
				return false;
			}
		});

		((Button)mMainView.findViewById(R.id.btn_zoominMe)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				moveCameraToLocation(11.5f);
			}
		});
		
		((Button)mMainView.findViewById(R.id.btn_zoomoutMe)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Zooms out to level 2 over a 1000 ms animation.
				mMap.animateCamera(CameraUpdateFactory.zoomTo(2), 1000, null);
			}
		});
		

		((Button)mMainView.findViewById(R.id.btn_backward)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right).
				remove(SeeOnMapFragment.this).commit();
			}
		});
		
		mThumbsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index, long id) {
				
				// The index refers to mInBoundArray, the same array handed to the thumbnail
				// adapter, so positions match.
				SafeJSONObject curObj = mInBoundArray.getJSONObject(index);
				
				String postId = curObj.getString("postid");
				
				gotoMapFeedScreen(postId);
			}
		});
	}
	
	private void moveCameraToLocation(float zoomLevel) {
		CameraUpdate center;
		
		// If the selected post's coordinates fail validation, the camera falls back to the fixed
		// point 40, -95 at zoom 3 and ignores zoomLevel.
		if(DataKeeper.validateCoordinate(DataKeeper.keeper().mSelectedPost.getDouble("latitude"), DataKeeper.keeper().mSelectedPost.getDouble("longitude")) == true) {
			
			center=
			        CameraUpdateFactory.newLatLngZoom(new LatLng(DataKeeper.keeper().mSelectedPost.getDouble("latitude"), 					DataKeeper.keeper().mSelectedPost.getDouble("longitude")), zoomLevel);
		} else {
			
			center=
			        CameraUpdateFactory.newLatLngZoom(new LatLng(40.0f, -95.0f), 3.0f);
		}
		
		mMap.animateCamera(center);
	}
	
	private void gotoMapFeedScreen(String postId) {
		// Adds MapFeedsViewFragment over framelayout_main on the back stack, so back returns to
		// this map. It receives the current visible bounds (null if the camera has not moved yet)
		// and the tapped post id.
		FragmentTransaction ft = getActivity().getSupportFragmentManager()  
				.beginTransaction();  

		ft.setCustomAnimations(R.anim.slide_in_right,  
				R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);  

		MapFeedsViewFragment fragment = new MapFeedsViewFragment();
		fragment.setLocations(location, mCurScreen);
		fragment.setCurrentPostID(postId);
		
		ft.add(R.id.framelayout_main, fragment);

		ft.addToBackStack("");  
		ft.commit();
	}
	
	private void displayFeedsList() {
		
		mProgressBarNetworking.setVisibility(View.VISIBLE);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs on a worker thread; mFeedsArray is written here and read on the main thread
				// afterwards.
				mFeedsArray = mPostsFilter.firstLoadPosts();
				
				MacrosManager.manager().performOnMainThread(new Runnable() {
		            public void run() {
		            	// Stops if the fragment was detached while loading, so no views are
		            	// touched without an activity.
		            	if (getActivity() == null) return;
		            	
		            	mProgressBarNetworking.setVisibility(View.GONE);
		            				            	
		        		if(mFeedsArray != null) {
			            	filterLoadPosts();
		        		}
		            }
				});
			}
		}).start();
		
		
	}
	
	public void filterLoadPosts() {
		SafeJSONObject mPostData = null;
		
		if (null != mFeedsArray) {
			// Removes all markers first, so a reload never doubles them.
			mMap.clear();

			for (int i = 0; i < mFeedsArray.length(); i++) {
				
				mPostData = mFeedsArray.getJSONObject(i);	
				
				// Posts flagged leave_map "Y" get no marker, but showFeedsInBound still checks
				// them, so they can appear in the thumbnail strip.
				if(mPostData.getString("leave_map").equals("Y")) {
										
					continue;
				}
				
				if(mMap == null)
					continue;
				
				// Red is the default and anonymous visibility switches to blue; the colour only
				// selects photo_mark or photo_mark_blue.
				int color = 0xffff0000;

				if(DataKeeper.validateCoordinate(mPostData.getDouble("latitude"), mPostData.getDouble("longitude")) == true) {
					if(mPostData.getString("visibility").equals("anonymous")) {
						color = 0xff0000ff;
					}
					
					if (null != mMap) {
						mMap.addMarker(new MarkerOptions()  
				        .position(  
				                new LatLng(mPostData.getDouble("latitude"), mPostData.getDouble("longitude")))  
				                .title(mPostData.getString("postid"))  
				        .snippet("")  
				        .icon(BitmapDescriptorFactory.fromResource(color == 0xffff0000 ? R.drawable.photo_mark : R.drawable.photo_mark_blue))
				        );
						
					}
				}
		    }
			
			showFeedsInBound();
		}
	}
	
	public void showFeedsInBound() {
		SafeJSONObject curObj = null;
		
    	if(mFeedsArray == null || mCurScreen == null)
    		return;
    	
    	double nelat = mCurScreen.northeast.latitude;
    	double nelong = mCurScreen.northeast.longitude;
    	double swlat = mCurScreen.southwest.latitude;
    	double swlong = mCurScreen.southwest.longitude;
    	
    	// Shift negative longitudes by 360 when the visible region wraps the antimeridian
    	if(nelong > 0.0f || nelong > swlong) {
    		
    	} else {
    		// Example: with sw 170 and ne -170, nelong is neither positive nor greater than
    		// swlong, so it becomes 190 while swlong stays 170.
    		nelong += 360;
    	}
    	
    	if(swlong > 0.0f || nelong > swlong) {
        	
    	} else {
    		swlong += 360;
    	}
    	
    	double postlat, postlong;
    	
    	mInBoundArray = new SafeJSONArray();
    	
		for (int i = 0; i < mFeedsArray.length(); i++) {
			
			curObj = mFeedsArray.getJSONObject(i);

			postlat = curObj.getDouble("latitude");
			postlong = curObj.getDouble("longitude");
			
			
			if(postlong > 0.0f || mCurScreen.northeast.longitude > mCurScreen.southwest.longitude) {
	    	} else {
	    		// The same shift is applied to the post only when the raw region wraps (ne
	    		// longitude not greater than sw). A post at -175 becomes 185, which lies between
	    		// 170 and 190.
	    		postlong += 360;
	    	}
			
			// The comparisons are strict, so a post exactly on an edge is left out.
			if(nelat > postlat && swlat < postlat && nelong > postlong && swlong < postlong ) {
				mInBoundArray.addJSONObject(curObj);
			}
		}
		
		
		// The page counter is reset whenever the in-bound set is rebuilt.
		mPageNum = 0;
		
		// The adapter is created on the first call; later calls only hand it the new array.
		if(mThumbsAdapter == null) {
			mThumbsAdapter = new BasePostThumbAdapter(getActivity(), null);
			mThumbsAdapter.setFeedsList(mInBoundArray, false);

			mThumbsListView.setAdapter(mThumbsAdapter);
			
		} else {
			mThumbsAdapter.setFeedsList(mInBoundArray, false);
		}
    }
}
