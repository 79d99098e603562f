/*
 * Shows a preview of a boosted post before it is published: photo, caption and hint on screen,
 * plus a map with the post's location marker and a circle for its boost area. The data comes from
 * the shared DataKeeper, either an existing selected post or the last taken photo, chosen by
 * m_bNherePLUSSelected. onCreate fills the views and the location and radius fields first, then
 * requests the map, whose callback draws from those fields. Posting either edits the existing post
 * on a background thread or sets an upload flag, then returns to MainActivity.
 */
package com.jalnevik.walbum.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.MacrosManager;
import com.jalnevik.walbum.utils.MyConstants;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.masonliu.statusbarcolor.StatusBarColorUtil;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NherePLUSPostingActivity extends FragmentActivity implements OnMapReadyCallback
{
	/**
	 * Shared singleton; its m_bNherePLUSSelected flag decides which record loadPostOnView and
	 * onPostButtonClick read.
	 */
	DataKeeper mDataKeeper = DataKeeper.keeper();
	ImageView mPhotoView;
	TextView mTextCaption, mTextHint;
	ProgressBar mProgressBarNetworking;
	GoogleMap mMap;
	/**
	 * Set by loadPostOnView and read later in onMapReady; areaRadius is in meters.
	 */
	LatLng postLocation;
	/**
	 * zoomLevel keeps its last computed value, which getZoomLevel returns unchanged for a null
	 * circle (0 before any computation).
	 */
	int areaRadius, zoomLevel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_nhere_plus_posting);
        StatusBarColorUtil.setStatusBarColorResourceAfterSetContentView(this, R.color.statusbar_transparent);
		
		mPhotoView = (ImageView) findViewById(R.id.imageview_post);
        mTextCaption = (TextView) findViewById(R.id.textview_caption);
        mTextHint = (TextView) findViewById(R.id.textview_hint);
        mProgressBarNetworking = (ProgressBar)findViewById(R.id.progressBar);
        // Must run before the map is requested so that postLocation and areaRadius are already set
        // when onMapReady draws with them.
        loadPostOnView();
        
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapview);
        mapFragment.getMapAsync(this);

	}
	
	@Override
    protected void attachBaseContext(Context newBase)
    {
		// Wrapping the base context lets Calligraphy apply its custom fonts to the views this
		// activity inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		mMap = googleMap;
		mMap.getUiSettings().setMyLocationButtonEnabled(false);				// set not showing my location button
        MapsInitializer.initialize(this);
        
		// The fill alpha of 30 out of 255 tints the boost area lightly so the map stays visible
		// beneath it.
		Circle circle = mMap.addCircle(new CircleOptions().center(postLocation)
												        .fillColor(Color.argb(30, 0, 0, 0))
												        .strokeColor(MyConstants.LIGHT_PURPLE_COLOR)
												        .strokeWidth(8)
												        .radius(areaRadius));
		circle.setVisible(true);
		mMap.addMarker(new MarkerOptions().position(postLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.nhereplus_marker)) );
		// The zoom is derived from the circle's radius so that the whole boost area fits around
		// the centered marker.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(postLocation, getZoomLevel(circle));
		mMap.animateCamera(cameraUpdate);
	}
	
	public int getZoomLevel(Circle circle)
	{
	    if (circle != null){
	         // Each doubling of the radius above 500 m lowers the zoom by one level: 500 m gives
	         // 16, 1000 m gives 15, 2000 m gives 14, and 750 m gives 15.41, which the cast
	         // truncates to 15.
	         zoomLevel = (int) (16 - Math.log(circle.getRadius()/500) / Math.log(2));
	    }
    	return zoomLevel;
	}
	
	private void loadPostOnView()
	{
		// The two sources use different key names for the same fields, such as latitude/lat and
		// longitude/long.
		if(mDataKeeper.m_bNherePLUSSelected){
			// boost distance is in miles, the map radius in meters
			areaRadius = (int)(mDataKeeper.mSelectedNherePLUS.getDouble("boost_distance") * MyConstants.MILE_TO_METERS);
			postLocation = new LatLng(mDataKeeper.mSelectedNherePLUS.getDouble("latitude"), mDataKeeper.mSelectedNherePLUS.getDouble("longitude"));
			mTextCaption.setText(mDataKeeper.mSelectedNherePLUS.getString("contents"));
			mTextHint.setText(getStringDayShown(mDataKeeper.mSelectedNherePLUS.getString("publish_requested_time")));
			// Existing posts show the server thumbnail loaded by ImageLoader, while the last-taken
			// branch below uses the bitmap already held in memory.
			ImageLoader.getInstance().displayImage(DataKeeper.getPhotoThumbnailPath(mDataKeeper.mSelectedNherePLUS.getString("photo")), mPhotoView);
		}else{		//last taken photo
			areaRadius = (int)(mDataKeeper.mLastTakenMediaInfo.getDouble("boost_distance") * MyConstants.MILE_TO_METERS);
			postLocation = new LatLng(mDataKeeper.mLastTakenMediaInfo.getDouble("lat"), mDataKeeper.mLastTakenMediaInfo.getDouble("long"));
			mTextCaption.setText(mDataKeeper.mLastTakenMediaInfo.getString("contents"));
			mTextHint.setText(getStringDayShown(mDataKeeper.mLastTakenMediaInfo.getString("publish_requested_time")));
			mPhotoView.setImageBitmap(mDataKeeper.mLastTakenPhoto);
		}
	}
	
	private String getStringDayShown(String stringOrigin){
		return "Post will appear ";
	}
	
    public void onBackwardClick(View v)
    {
    	finish();
    }
	
	public void onPostButtonClick(View v)
	{
		// An existing post is sent back with its stored values through the edit call, off the main
		// thread since it waits on the network, and the progress bar is hidden on the main thread
		// whatever the call returned; for a new photo only the upload flag is set here and no
		// network call is made.
		if(mDataKeeper.m_bNherePLUSSelected){
			mProgressBarNetworking.setVisibility(View.VISIBLE);
			new Thread(new Runnable(){
				public void run(){
					WebserviceAPIsManager.manager().editNherePLUSPost(mDataKeeper.mSelectedNherePLUS.getString("postid"), 
										mDataKeeper.mSelectedNherePLUS.getString("contents"), 
										mDataKeeper.mSelectedNherePLUS.getString("latitude"),
										mDataKeeper.mSelectedNherePLUS.getString("longitude"),
										mDataKeeper.mSelectedNherePLUS.getDouble("boost_distance"),
										mDataKeeper.mSelectedNherePLUS.getString("publish_requested_time"));
					
					MacrosManager.manager().performOnMainThread(new Runnable(){
						public void run(){
							mProgressBarNetworking.setVisibility(View.GONE);
						}
					});
				}
			}).start();			
		}
		else mDataKeeper.m_bWillUploadLastTakenMedia = true;
		
		// Navigation does not wait for the edit thread to finish. CLEAR_TOP closes the activities
		// above an existing MainActivity in the task, this one included.
		Intent nextIntent = new Intent(NherePLUSPostingActivity.this, MainActivity.class);
	    nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(nextIntent);
	    
	}
	
}
