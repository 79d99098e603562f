/*
 * Shows the posts for one named place as a title, a Google map and a three-column photo grid.
 * onCreateView wires the views and then starts two background loads. The first fetches posts
 * through a PostsFilter, refreshes the grid and, on the first load only, draws markers. The second
 * looks the place up through WebserviceAPIsManager and fits the camera to the first result's
 * viewport, which it keeps in mainBounds for the zoom buttons. Results are written to fields on
 * worker threads and read on the main thread through MacrosManager.performOnMainThread, so
 * placeName must be set before the view is created.
 */
package com.jalnevik.walbum.fragments;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.PostsFilter;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppUtilities;
import com.jalnevik.walbum.utils.MacrosManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PlacePostsFragment extends Fragment
{
	private ProgressBar mProgressBar;
	/**
	 * Set by the caller before onCreateView; used for the title, the posts search and the place
	 * lookup.
	 */
	public String placeName;
	
	// Map View
	MapView mapView;										// Map View
	GoogleMap mMap;											// Google Map
	
	private ImageAdapter mImageAdapter;
	private GridView mGridView;
	DataKeeper mDataKeeper = DataKeeper.keeper();
	
	private SafeJSONArray mArrayPlaceData;	

	/**
	 * Keeps the query state shared by every posts reload; it is reconfigured with setSearchPlace
	 * before each load.
	 */
	private PostsFilter mPostsFilter = new PostsFilter("placesearchmap");
	private SafeJSONArray mArrayPosts;

	/**
	 * Stays null until the place lookup returns at least one result, so until then both zoom
	 * buttons do nothing.
	 */
	LatLngBounds mainBounds = null;
	
	private View mMainView = null;                                      // Main View

	private ImageButton mButtonCategory;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_place_posts, container, false);
		mMainView = view;
		
		TextView  v = (TextView)mMainView.findViewById(R.id.tvTitle);
		v.setText(placeName);

		mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		
		// Map View
		mapView = (MapView)mMainView.findViewById(R.id.mapview);
		// MapView needs each lifecycle call forwarded to it; the overrides below pass on resume,
		// pause, destroy and low memory.
		mapView.onCreate(savedInstanceState);
		
		// Must run after mMainView is assigned, because it finds the zoom buttons through it.
		initMapView();
		
		mButtonCategory = (ImageButton)view.findViewById(R.id.btnCategory);
		mButtonCategory.setSelected(false);
		mButtonCategory.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	// Toggles the button, and its new state is read by the reload. Passing false keeps
            	// the markers from the first load instead of redrawing them.
            	mButtonCategory.setSelected(!mButtonCategory.isSelected());
            	loadShowPostsData(false);
            }
		});
		
		//
		// Grid View
		//
		
		mGridView = (GridView) mMainView.findViewById(R.id.gridView);
		mImageAdapter = new ImageAdapter(getActivity());
		mGridView.setAdapter(mImageAdapter);
		
		// Only this first load draws markers.
		loadShowPostsData(true);
		loadShowPlaceData();
		return view;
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
	
	/**
	 * Sets up the Google map and the zoom buttons
	 * */
	private void initMapView() 
	{
		mMap = mapView.getMap();
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.setMyLocationEnabled(true);
		
		MapsInitializer.initialize(getActivity());
		
		// Zooming in the border of Google map
		Button btnZoomin = (Button)mMainView.findViewById(R.id.btn_zoominMe);
		btnZoomin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mainBounds != null) {
					// Padding 0 fits the stored viewport edge to edge.
					mMap.animateCamera(CameraUpdateFactory
							.newLatLngBounds(mainBounds, 0));
				}
			}
		});

		// Zooming out the border of Google map
		Button btnZoomout = (Button)mMainView.findViewById(R.id.btn_zoomoutMe);
		btnZoomout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mainBounds != null) 
				{
					// Zoom level 2 is a far-out world-scale view centred on the place.
					mMap.animateCamera(CameraUpdateFactory
							.newLatLngZoom(mainBounds.getCenter(), 2));
				}
			}
		});
	}

	private void loadShowPlaceData() {
		mProgressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				// Runs on the worker thread; a null result means failure, and the manager's
				// errorString is then shown.
				mArrayPlaceData = WebserviceAPIsManager.manager().searchPlaceFromGoogle(placeName);
				MacrosManager.manager().performOnMainThread(new Runnable()
				{
					@Override
					public void run() 
					{
						// The fragment may have been detached before the result arrived, in which
						// case nothing is touched.
						if (getActivity() == null) return;
						mProgressBar.setVisibility(View.GONE);
						if (mArrayPlaceData == null) 
						{
							Toast.makeText(getActivity(), WebserviceAPIsManager.manager().errorString, Toast.LENGTH_SHORT).show();
						}
						else if (mArrayPlaceData.length() > 0)
						{
							// Only the first match is used: its geometry.viewport southwest and
							// northeast corners become the bounds.
							SafeJSONObject geoRange = mArrayPlaceData.getJSONObject(0).getJSONObject("geometry");
							mainBounds = new LatLngBounds(
									new LatLng(geoRange.getJSONObject("viewport").getJSONObject("southwest").getDouble("lat"), geoRange.getJSONObject("viewport").getJSONObject("southwest").getDouble("lng")),
									new LatLng(geoRange.getJSONObject("viewport").getJSONObject("northeast").getDouble("lat"), geoRange.getJSONObject("viewport").getJSONObject("northeast").getDouble("lng")));
							if (mainBounds != null) 
							{
								mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mainBounds, 0));
							}
						}
					}
				});
				
			}
		}).start();
	}
	
	private void loadShowPostsData(final boolean drawmap)
	{
		mProgressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				// The second argument is the inverse of the category button's selected state.
				mPostsFilter.setSearchPlace(placeName, !mButtonCategory.isSelected());
				mArrayPosts = mPostsFilter.firstLoadPosts();
				MacrosManager.manager().performOnMainThread(new Runnable()
				{
					@Override
					public void run() 
					{
						mProgressBar.setVisibility(View.GONE);
						// The grid reads mArrayPosts through getCount and getView, so notifying
						// makes it pick up the replaced array; a null array shows zero cells.
						mImageAdapter.notifyDataSetChanged();
						if (drawmap && mArrayPosts != null)
						{
							drawMarkersOnMap();
						}
					}
				});
				
			}
		}).start();
	}
	
	private void drawMarkersOnMap()
	{
		// Removes markers from any earlier draw before adding the current posts.
		mMap.clear();
		for (int index=0; index<mArrayPosts.length(); index++)
		{
			SafeJSONObject mPostData = mArrayPosts.getJSONObject(index);
			// Posts flagged leave_map "Y" get no marker.
			if (mPostData.getString("leave_map").equals("Y"))
				continue;

			if (mMap != null && DataKeeper.validateCoordinate(mPostData.getDouble("latitude"), mPostData.getDouble("longitude"))) 
			{
				// Anonymous posts get the blue marker; all others get the default photo marker.
				int drawableResourceId = (mPostData.getString("visibility").equals("anonymous")) ? R.drawable.photo_mark_blue : R.drawable.photo_mark;
			
				// The marker title carries the post id.
				mMap.addMarker(new MarkerOptions()
					.position(new LatLng(mPostData.getDouble("latitude"), mPostData.getDouble("longitude")))
					.title(mPostData.getString("postid"))
					.snippet("")
					.icon(BitmapDescriptorFactory.fromResource(drawableResourceId)));
			}
		}
	}
	
	/**
	 * Cached in each grid cell's tag so recycled cells reuse it.
	 */
	private class GalleryItemHolder
	{
		ImageView imageView;
		
		void configure(View view, String photoId)
		{
			imageView = (ImageView)view.findViewById(R.id.image_view);
			
			// The thumbnail URL is derived from the photo id and loaded asynchronously into the
			// cell.
			ImageLoader.getInstance().displayImage(DataKeeper.getPhotoThumbnailPath(photoId), imageView, 
					mDataKeeper.mPostDisplayOptions, 
					AppUtilities.newImageLoaderCallback(getActivity(), imageView));
		}
	}
	
	public class ImageAdapter extends BaseAdapter 
	{
	    private Context mContext;

	    public ImageAdapter(Context c) 
	    {
	        mContext = c;
	    }

	    public int getCount() 
	    {
	        // A null posts array yields an empty grid.
	        return (mArrayPosts == null) ? 0 : mArrayPosts.length();
	    }

	    public Object getItem(int position) 
	    {
	        return null;
	    }

	    public long getItemId(int position) 
	    {
	        return 0;
	    }

	    // Creates or reuses a gallery cell sized to a third of the screen width
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        View v = convertView;
	        GalleryItemHolder holder;

	        if (v == null) {
	            Display display = getActivity().getWindowManager().getDefaultDisplay();
	            Point size = new Point();
	            display.getSize(size);
	            // Inflated without a parent, so the layout params are set explicitly; for example,
	            // a 1080 px wide display gives 360×360 cells.
	            v = LayoutInflater.from(getActivity()).inflate(R.layout.cell_gallery_view, null);
	            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(size.x / 3, size.x / 3);
	            v.setLayoutParams(lp);
	            holder = new GalleryItemHolder();
	            v.setTag(holder);
	        }
	        else 
	        {
	            // A recycled cell reuses its holder; configure finds the image view again and
	            // loads the new thumbnail.
	            holder = (GalleryItemHolder) v.getTag();
	        }
	        
	        SafeJSONObject data = mArrayPosts.getJSONObject(position);
	        holder.configure(v, data.getString("photo"));
	        
	        return v;
	    }
	}
}
