/*
 * Shows posts and nearby users as markers on a Google map, and lists the ones inside the visible
 * region below it, in one of three modes picked by the Place, NherePLUS and People buttons. On
 * creation it wires the buttons and adapters and asks for the map asynchronously. It then loads
 * posts on a worker thread and splits them by their "plus" flag into two arrays, while people are
 * fetched the first time that mode is entered. Every mode change redraws markers through
 * showMarkersOnMap, and every camera move rebuilds the in-bounds list through showFeedsInBound,
 * which feeds the matching adapter. While the progress bar is visible, mode switches are ignored.
 */
package com.jalnevik.walbum.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.activities.ProfileActivity;
import com.jalnevik.walbum.adapters.BasePostThumbAdapter;
import com.jalnevik.walbum.adapters.NherePLUSPostAdapter;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.listview.HorizontalListView;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.PostsFilter;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppUtilities;
import com.jalnevik.walbum.utils.MacrosManager;
import com.jalnevik.walbum.utils.MyConstants;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapViewFragment extends Fragment {
	private View mMainView;
	private Button mButtonTypePlace, mButtonTypeEvent, mButtonTypePeople;
	public HorizontalListView mThumbsListView;
	private ListView mNherePLUSListView;
	private TextView mLabelPoints;
	private ProgressBar mProgressBarNetworking;
	private BasePostThumbAdapter mThumbsAdapter;
	private NherePLUSPostAdapter mNherePLUSAdapter;
	private Location location;
	MapView mapView;
	
	/**
	 * mFeedsArray holds posts whose "plus" is not "Y", mNherePLUSArray holds those with "Y", and
	 * mPeopleArray holds nearby users. mInBoundArray is rebuilt on each camera move as the subset
	 * of the current mode's array inside mCurScreen, and list item positions index into it.
	 */
	private SafeJSONArray mFeedsArray = new SafeJSONArray(), mInBoundArray = new SafeJSONArray(), mNherePLUSArray = new SafeJSONArray(),mPeopleArray = new SafeJSONArray();
	/**
	 * This is the filter held by the DataKeeper singleton, so the summary and anonymous-search
	 * settings made here stay on that shared object.
	 */
	private PostsFilter mPostsFilter = DataKeeper.keeper().mMapPostsFilter;
	
	GoogleMap mMap = null;
	/**
	 * mCurScreen holds the visible region captured on each camera change; until the first change
	 * it is null and showFeedsInBound does nothing.
	 */
	LatLngBounds mapBounds = null, mCurScreen;
	
	/**
	 * The mode also selects which array showMarkersOnMap and showFeedsInBound read and which
	 * adapter receives the in-bound list.
	 */
	private int mViewType = 0; //0 : feeds, 1: NherePLUS(Events), 2: People
	
	/**
	 * Set by a thumbnail long-press; endPulsateMapIndicator only clears the pulse while this is
	 * true.
	 */
	public boolean isLongPressing = false;
	int mPageNum = 0;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mMainView = inflater.inflate(R.layout.fragment_mapview, container, false);
		
		mButtonTypePlace = (Button)mMainView.findViewById(R.id.btnPlaceType);
		mButtonTypeEvent = (Button)mMainView.findViewById(R.id.btnNherePLUSType);
		mButtonTypePeople = (Button)mMainView.findViewById(R.id.btnPeopleType);
		
		mThumbsListView = (HorizontalListView)mMainView.findViewById(R.id.hlvThumbs);
		mThumbsListView.setMapView(this);
		mThumbsListView.requestDisallowInterceptTouchEvent(true);
		
		mNherePLUSListView = (ListView)mMainView.findViewById(R.id.lvNherePLUS);
		mNherePLUSListView.requestDisallowInterceptTouchEvent(true);
		mLabelPoints = (TextView)mMainView.findViewById(R.id.tvAdditionalPoints);
		mProgressBarNetworking = (ProgressBar) mMainView.findViewById(R.id.progressBar);
		
		//Get main map
		mapView = (MapView)mMainView.findViewById(R.id.mapview);
		// MapView needs the host's lifecycle forwarded to it, starting here with the saved state;
		// onResume, onPause, onDestroy and onLowMemory below pass on the rest.
		mapView.onCreate(savedInstanceState);
		
		mPostsFilter.setSummaryCondition(true);
		setButtonListeners();
		// The map only arrives later through getMapAsync, so moveCameraToLocation and
		// showMarkersOnMap skip their map work while mMap is still null.
		initMapView();
		initListView();
		showNotifsNumber();
		
		// Posted through performOnMainThread with 1000 as its second argument; it centres on the
		// user at zoom 11.5 and starts the first post load.
		MacrosManager.manager().performOnMainThread(new Runnable() {
			@Override
			public void run() {
				moveCameraToLocation(11.5f);
				displayFeedsList();
			}
		}, 1000);
		
		return mMainView;
	}
	
	@Override
	public void onResume()
	{
	    mapView.onResume();
	    super.onResume();
	}
	
	@Override
	public void onPause()
	{
	    super.onPause();
	    mapView.onPause();
	}
	
	@Override
	public void onDestroy()
	{
	    System.gc();
	    super.onDestroy();
	    mapView.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
	    super.onLowMemory();
	    mapView.onLowMemory();
	}
	
	private void setButtonListeners()
	{
		Button btnNotif = (Button)mMainView.findViewById(R.id.btn_notification);
		btnNotif.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				AppUtilities.transferFragment(getActivity(), new NotificationsListFragment(), true);	
			}
		});
		
		mButtonTypePlace.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each mode button acts only when the mode actually changes and no request is
				// running, because the progress bar doubles as a busy flag.
				if(mViewType != 0 && mProgressBarNetworking.getVisibility() != View.VISIBLE)
				{
					mViewType = 0;
					changeViewType();
				}
			}
		});
		
		mButtonTypeEvent.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mViewType != 1 && mProgressBarNetworking.getVisibility() != View.VISIBLE)
				{
					mViewType = 1;
					changeViewType();
				}
			}
		});
		
		mButtonTypePeople.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mViewType != 2 && mProgressBarNetworking.getVisibility() != View.VISIBLE)
				{
					mViewType = 2;
					changeViewType();
				}
			}
		});
	}
	
	private void moveCameraToLocation(float zoomLevel) {
		if(mMap != null)
		{
			CameraUpdate cam;
			// Falls back to the default coordinates at world-level zoom 3 when the stored user
			// location fails validation, ignoring the requested zoom.
			if(DataKeeper.validateCoordinate(DataKeeper.keeper().mUserLocation.mLatitude, DataKeeper.keeper().mUserLocation.mLongitude))
				cam = CameraUpdateFactory.newLatLngZoom(new LatLng(DataKeeper.keeper().mUserLocation.mLatitude, DataKeeper.keeper().mUserLocation.mLongitude), zoomLevel);
			else
				cam = CameraUpdateFactory.newLatLngZoom(new LatLng(MyConstants.DEFAULT_MAP_LATITUDE, MyConstants.DEFAULT_MAP_LONGITUDE), 3.0f);
			
			mMap.animateCamera(cam);	
		}
	}
	
	private void initMapView()
	{
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				mMap = googleMap;
				UiSettings settings = mMap.getUiSettings();
				settings.setMyLocationButtonEnabled(false);
				mMap.setMyLocationEnabled(true);
					
				MapsInitializer.initialize(getActivity());
				
				mMap.setOnCameraChangeListener(new OnCameraChangeListener() {
					
					@Override
					public void onCameraChange(CameraPosition pos) {
						// Every camera move, including ones caused by animateCamera, stores the
						// new visible bounds and refilters the list, so the list follows the
						// viewport.
						mCurScreen = mMap.getProjection().getVisibleRegion().latLngBounds;
						showFeedsInBound();
					}
				});
				
				mMap.setOnMarkerClickListener(new OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						// Only places markers are given a postid title; markers in other modes
						// have none, and gotoMapFeedScreen ignores clicks outside places mode
						// anyway.
						String postId = marker.getTitle();
						
						gotoMapFeedScreen(postId);
						
						// Returning false keeps the map's default marker behaviour of centring on
						// the marker and showing its info window.
						return false;
					}
				});
			}
		});
		
		Button btn = (Button)mMainView.findViewById(R.id.btn_zoominMe);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moveCameraToLocation(11.5f);
			}
		});
		
		btn = (Button)mMainView.findViewById(R.id.btn_zoomoutMe);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mMap != null)
					mMap.animateCamera(CameraUpdateFactory.zoomTo(2.0f), 1000, null);
			}
		});
	}
	
	private void changeViewType()
	{
		// The busy check is repeated here because displayFeedsList's main-thread callback also
		// calls this method, not just the buttons.
		if(mProgressBarNetworking.getVisibility() == View.VISIBLE)
			return;
		
		if(mViewType == 0) //Places
		{
			mThumbsListView.setVisibility(View.VISIBLE);
			mNherePLUSListView.setVisibility(View.INVISIBLE);
			
			mButtonTypePlace.setTextColor(MyConstants.PURPLE_COLOR);
			mButtonTypeEvent.setTextColor(Color.GRAY);
			mButtonTypePeople.setTextColor(Color.GRAY);

			showMarkersOnMap();
		}
		else if(mViewType == 1) //NherePLUS
		{
			mThumbsListView.setVisibility(View.INVISIBLE);
			mNherePLUSListView.setVisibility(View.VISIBLE);
			
			mButtonTypePlace.setTextColor(Color.GRAY);
			mButtonTypeEvent.setTextColor(MyConstants.PURPLE_COLOR);
			mButtonTypePeople.setTextColor(Color.GRAY);

			showMarkersOnMap();
		}
		else if(mViewType == 2) //People
		{
			mThumbsListView.setVisibility(View.VISIBLE);
			mNherePLUSListView.setVisibility(View.INVISIBLE);
			
			mButtonTypePlace.setTextColor(Color.GRAY);
			mButtonTypeEvent.setTextColor(Color.GRAY);
			mButtonTypePeople.setTextColor(MyConstants.PURPLE_COLOR);
			
			// People are fetched once and later visits to this mode reuse the cached array.
			// mPeopleArray is assigned on the worker thread and read back in the posted runnable.
			// A null response leaves the old array in place, and markers are redrawn only when
			// something came back.
			if(mPeopleArray.length() == 0)
			{
				mProgressBarNetworking.setVisibility(View.VISIBLE);
				Thread thread = new Thread(new Runnable() {
					public void run() {
						SafeJSONArray people = WebserviceAPIsManager.manager().getNearUsers();
						if(people != null)
							mPeopleArray = people;

						MacrosManager.manager().performOnMainThread(new Runnable() {
							@Override
							public void run() {
								mProgressBarNetworking.setVisibility(View.GONE);
								if(mPeopleArray != null && mPeopleArray.length() > 0)
									showMarkersOnMap();
							}
						});
					}
				});
				thread.start();
			}
			else
				showMarkersOnMap();
		}
	}
	public void initListView(){
		mThumbsAdapter = new BasePostThumbAdapter(getActivity(), this);
		// The thumbs adapter starts with the empty in-bound array; showFeedsInBound later hands it
		// each freshly built array.
		mThumbsAdapter.setFeedsList(mInBoundArray,false);
		mThumbsListView.setAdapter(mThumbsAdapter);  

		mNherePLUSAdapter = new NherePLUSPostAdapter(getActivity(), this);
		mNherePLUSListView.setAdapter(mNherePLUSAdapter);
		
		mThumbsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
				// index is a position in the current mInBoundArray, which showFeedsInBound
				// replaces and hands to the adapter in the same call, so the two stay aligned.
				String postId = mInBoundArray.getJSONObject(index).getString("postid");
				gotoMapFeedScreen(postId);
			}
		});
		
		mThumbsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Starts the pulse over this post's map position and marks the press so the pulse
				// can later be stopped; false reports the long click as not consumed.
				startPulsateMapIndicator(position);
				isLongPressing = true;
				return false;
			}
		});
	}

	/**
	 * Opens the map feed detail view for the given post (places mode only)
	 * @param postId
	 */
	private void gotoMapFeedScreen(String postId){
		if(mViewType == 0){
			MapFeedsViewFragment feedsViewFragment = new MapFeedsViewFragment();
			// mCurScreen passes the last captured visible region to the detail view, which may
			// still be null if the camera has not moved yet.
			feedsViewFragment.setLocations(location, mCurScreen);
			feedsViewFragment.setCurrentPostID(postId);
			AppUtilities.transferFragment(getActivity(), feedsViewFragment, true);
		}

	}
	
	public void gotoUserProfile(String userid, String userName){
		Intent intent = new Intent(getActivity(), ProfileActivity.class);
		intent.putExtra("user_id", userid);
		// user_name is added only when non-empty, so a blank name sends no extra at all.
		if(userName != null && !userName.equals(""))
			intent.putExtra("user_name", userName);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
	}
	
	public void gotoPostDetail(String postid){

		PostDetailFragment postDetailFragment = new PostDetailFragment();
		postDetailFragment.postId = postid;
		AppUtilities.transferFragment(getActivity(), postDetailFragment, true);
	}

	public void onFollowPeople(String userid, boolean toFollow)
	{
		// Showing the progress bar also blocks mode switching until the follow or unfollow call
		// returns; the response itself is not inspected.
		mProgressBarNetworking.setVisibility(View.VISIBLE);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if(toFollow == true)
					WebserviceAPIsManager.manager().followUser(userid);
				else
					WebserviceAPIsManager.manager().unfollowUser(userid);				
				
				MacrosManager.manager().performOnMainThread(new Runnable() {
					@Override
					public void run() {
						mProgressBarNetworking.setVisibility(View.GONE);
					}
				});
			}
		});
		thread.start();
	}
	
	/**
	 * Show new notification number on the notification button
	 */
	public void showNotifsNumber()
	{
		TextView labelNewNotifsNum = (TextView)mMainView.findViewById(R.id.tvNewNotifsNum);
		
		// Zero or negative counts clear the badge text instead of showing a number.
		if (DataKeeper.keeper().m_nNewNotifCount > 0)
			labelNewNotifsNum.setText(Integer.toString(DataKeeper.keeper().m_nNewNotifCount));
		else
			labelNewNotifsNum.setText("");
	}
	
	public void showGetVotePoints()
	{
		DataKeeper.keeper().showAnimationAlertView(mLabelPoints, "+ 1");
		DataKeeper.showPointsGuideDialog(getActivity(), 2);		
	}
	
	private void displayFeedsList(){
		mProgressBarNetworking.setVisibility(View.VISIBLE);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// The shared filter is set to include anonymous posts before the first page is
				// loaded.
				mPostsFilter.setSearchAnonymous(true);
				SafeJSONArray tempArray = mPostsFilter.firstLoadPosts();
				for(int i = 0; tempArray != null && i < tempArray.length(); i++)
				{
					// Posts with plus equal to "Y" go to the NherePLUS array and all others to
					// places; a null response adds nothing to either array.
					if(tempArray.getJSONObject(i).getString("plus").equals("Y"))
						mNherePLUSArray.addJSONObject(tempArray.getJSONObject(i));
					else
						mFeedsArray.addJSONObject(tempArray.getJSONObject(i));						
				}
				//Start with NherePLUS if there are any, otherwise with places
				MacrosManager.manager().performOnMainThread(new Runnable() {
					@Override
					public void run() {
						mProgressBarNetworking.setVisibility(View.GONE);
						// Starts in NherePLUS mode if any such post came back, e.g. 3 plus posts
						// out of 10 picks mode 1; with none it starts in places mode.
						if(mNherePLUSArray.length() > 0)
							mViewType = 1;
						else
							mViewType = 0;

						changeViewType();
					}
				});
			}
		});
		thread.start();
	}
	
	public void showMarkersOnMap()
	{
		// Needs both the map and data. All existing markers are cleared first, so only the current
		// mode's markers remain afterwards.
		if(mFeedsArray == null || mMap == null)
			return;
		
		mMap.clear();
		if(mViewType == 0) //Places
		{
			//Show list of place feeds marker on map.
			for(int i = 0; i < mFeedsArray.length(); i++)
			{
				SafeJSONObject mPostData = mFeedsArray.getJSONObject(i);
				
				// Places posts flagged leave_map "Y", or with invalid coordinates, get no marker.
				// Marker alpha comes from the post's created time, and the title carries the
				// postid read by the marker click handler.
				if(!mPostData.getString("leave_map").equals("Y") && DataKeeper.validateCoordinate(mPostData.getDouble("latitude"), mPostData.getDouble("longitude")))
				{
					mMap.addMarker(new MarkerOptions().position(new LatLng(mPostData.getDouble("latitude"), mPostData.getDouble("longitude")))
							.title(mPostData.getString("postid")).snippet("")
							.alpha(DataKeeper.keeper().getMarkerAlphaFromDate(mPostData.getInt("created")))
							.icon(BitmapDescriptorFactory.fromResource((R.drawable.photo_mark))));
				}
			}			
		}
		else if(mViewType == 1) //NherePLUS
		{
			//Show list of NherePLUS feeds marker on map.
			for(int i = 0; i < mNherePLUSArray.length(); i++)
			{
				SafeJSONObject mPostData = mNherePLUSArray.getJSONObject(i);

				if(DataKeeper.validateCoordinate(mPostData.getDouble("latitude"), mPostData.getDouble("longitude")))
				{
					// NherePLUS markers get no title, so tapping one leads nowhere.
					mMap.addMarker(new MarkerOptions().position(new LatLng(mPostData.getDouble("latitude"), mPostData.getDouble("longitude")))
							.snippet("")
							.alpha(DataKeeper.keeper().getMarkerAlphaFromDate(mPostData.getInt("created")))
							.icon(BitmapDescriptorFactory.fromResource((R.drawable.nhereplus_marker))));
				}
			}
		}
		else if(mViewType == 2)//People
		{
			for(int i = 0; i < mPeopleArray.length(); i++)
			{
				SafeJSONObject mUserData = mPeopleArray.getJSONObject(i);
				if(DataKeeper.validateCoordinate(mUserData.getDouble("latitude"), mUserData.getDouble("longitude")))
				{
					mMap.addMarker(new MarkerOptions().position(new LatLng(mUserData.getDouble("latitude"), mUserData.getDouble("longitude")))
							.snippet("")
							.icon(BitmapDescriptorFactory.fromResource((R.drawable.photo_mark_blue))));
				}	
			}
		}
		// Refilters the list so it matches the mode just drawn, provided a visible region has been
		// captured.
		showFeedsInBound();
	}
	
	public void showFeedsInBound()
	{				
		if(mFeedsArray == null || mCurScreen == null)
			return;
		
		double nelat, nelong, swlat, swlong;

		// find current map boundary . 
		nelat = mCurScreen.northeast.latitude;
		nelong = mCurScreen.northeast.longitude;
		swlat = mCurScreen.southwest.latitude;
		swlong = mCurScreen.southwest.longitude;
		
		// check whether above longitude crossed the 180
		if (nelong > 0 || nelong > swlong)
		{
		;
		// no further processing . 
		}
		else 
		{
		// nelong is in negative and 
		// this means it has crossed 180 degree, shift it
		nelong += 360;
		}
		
		// The same shift rule is applied to the southwest edge, compared against the possibly
		// shifted northeast value.
		if (swlong > 0 || nelong > swlong)
		{
		;
		// no further processing . 
		}
		else 
		{
		// swlong is in negative and 
		// this means it has crossed 180 degree, shift it
		swlong += 360;
		}
		// A new array replaces the old one instead of being emptied, so the adapter set below and
		// the item click handler both see this list.
		mInBoundArray = null;
		mInBoundArray = new SafeJSONArray();
		
		SafeJSONArray tempArray;
		if(mViewType == 0) 
			tempArray = mFeedsArray;
		else if(mViewType == 1)
			tempArray = mNherePLUSArray;
		else
			tempArray = mPeopleArray;
		
		for (int i=0; i < tempArray.length();i++)
		{
			SafeJSONObject postInfo = tempArray.getJSONObject(i);
			double postlat = postInfo.getDouble("latitude"); 
			double postlong = postInfo.getDouble("longitude");
			// In a crossing viewport, non-positive post longitudes are shifted by 360 to match the
			// range. With bounds 170 to 190, a post at -175 becomes 185 and falls inside, while a
			// post at 175 stays as it is.
			if (postlong > 0 || mCurScreen.northeast.longitude > mCurScreen.southwest.longitude)
			{
			;
			// no further processing . 
			}
			else 
			{
			// change in negative side and world has neg side as extension
			postlong += 360;
			}
			
			// The comparisons are strict, so a point lying exactly on an edge of the viewport is
			// left out.
			if (nelat > postlat && swlat < postlat )
			{
				if (nelong > postlong && swlong < postlong)
				{
					mInBoundArray.addJSONObject(postInfo);
				}
			}
		}
		
		// People reuse the thumbs adapter with the flag set to true, while NherePLUS posts go to
		// their own list adapter.
		mPageNum = 0;
		if(mViewType == 0)
			mThumbsAdapter.setFeedsList(mInBoundArray, false);
		else if(mViewType == 1)
			mNherePLUSAdapter.setFeedsList(mInBoundArray);
		else
			mThumbsAdapter.setFeedsList(mInBoundArray, true);
	}

	public void startPulsateMapIndicator(int index){
		FrameLayout layoutPulse = (FrameLayout)mMainView.findViewById(R.id.pulse_container);
		ImageView pulseImg = (ImageView)mMainView.findViewById(R.id.imageview_pulsate);
		
		// Requires mMap to be ready and index to be a valid position in mInBoundArray. The post's
		// coordinates are projected to screen pixels and the pulse container is centred there,
		// e.g. a 100-pixel-wide container for a point at x 300 is placed at x 250.
		Projection projection = mMap.getProjection();
		Point selectedLocation = new Point();
		selectedLocation = projection.toScreenLocation(new LatLng(mInBoundArray.getJSONObject(index).getDouble(
				"latitude"), mInBoundArray.getJSONObject(index).getDouble("longitude")));
		layoutPulse.setX(selectedLocation.x - (layoutPulse.getWidth()/2));
		layoutPulse.setY(selectedLocation.y - (layoutPulse.getHeight()/2));
		Animation pulse = AnimationUtils.loadAnimation(getActivity(),R.anim.pulse_on_map);
		pulseImg.setVisibility(View.VISIBLE);
		pulseImg.startAnimation(pulse);
	}
	
	public void endPulsateMapIndicator(){
		if(isLongPressing){
			
			//only stop the pulse after a long press started it
			ImageView pulseImg = (ImageView)mMainView.findViewById(R.id.imageview_pulsate);
			pulseImg.clearAnimation();
			pulseImg.setVisibility(View.INVISIBLE);
			
		}
	}
	/**
	 * Only passes the result on to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}
}
