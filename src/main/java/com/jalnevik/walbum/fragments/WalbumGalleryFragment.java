/*
 * Builds a gallery screen: a grid of post thumbnails under a header that holds a row of nearby
 * followed users, a row of trending hashtags, and buttons that push other fragments onto
 * framelayout_main. onCreateView inflates both layouts, wires the adapters and listeners, then
 * loadShowAllData fetches every feed on one background thread and hands the UI update back through
 * MacrosManager.performOnMainThread. The three adapters read the fragment's arrays directly, so
 * new data reaches the screen by replacing an array and then calling notifyDataSetChanged on the
 * main thread. Scrolling to the bottom appends posts through mPostsFilter; a visible progress bar
 * marks a request in flight, and isAllLoaded stops further requests once a load brings no new
 * posts. The first time the screen is built, a guide dialog lets the user toggle two location push
 * settings.
 */
package com.jalnevik.walbum.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.activities.ProfileActivity;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.listview.HeaderGridView;
import com.jalnevik.walbum.listview.HorizontalListView;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.PostsFilter;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppUtilities;
import com.jalnevik.walbum.utils.MacrosManager;
import com.nostra13.universalimageloader.core.ImageLoader;

public class WalbumGalleryFragment extends Fragment {

	/**
	 * Static, so every instance of this fragment shares one reference; each onCreateView replaces
	 * it with the newly inflated layout.
	 */
	private static View mMainView = null;

	private static View mHeaderView = null;
	private ProgressBar mProgressBar;

	private HorizontalListView mNhereNOWScrollView;
	private NhereNOWAdapter mNhereNOWAdapter;
	
	private HorizontalListView mTagsScrollView;
	private TrendingTagsAdapter mTagsAdapter;

	private HeaderGridView mGridView;
	private GalleryPostsAdapter mImageAdapter;
	
	private ImageButton mButtonCategory;
	private ImageButton mButtonDiscover;
	private LinearLayout mLayoutTrending;
	private LinearLayout mLayoutNhereNOW;
	
	/**
	 * Backing data for the grid, read directly by GalleryPostsAdapter; background loads replace
	 * the whole array rather than editing it.
	 */
	private SafeJSONArray mPostsArray = null;
	/**
	 * Holds the filter conditions used by firstLoadPosts and loadAppendMorePosts; the code treats
	 * each result as the complete list to show, since it replaces mPostsArray outright.
	 */
	private PostsFilter mPostsFilter = new PostsFilter("walbumposts");
	private SafeJSONArray mTagsArray = null;
	private SafeJSONArray mNhereNOWArray = null;
	
	/**
	 * Set once an append returns no more posts than are already shown; reset before every fresh
	 * first load so scrolling can page again.
	 */
	private boolean isAllLoaded = false;

	DataKeeper mDataKeeper = DataKeeper.keeper();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mMainView = inflater.inflate(R.layout.fragment_walbum_gallery, container, false);
		
		// Inflated against the container without attaching; it joins the grid only through
		// addHeaderView below.
		mHeaderView = inflater.inflate(R.layout.gallery_gridview_header, container, false);
		
		mProgressBar = (ProgressBar)mMainView.findViewById(R.id.progressBar);

		//nhereNOW views
		mNhereNOWScrollView = (HorizontalListView)mHeaderView.findViewById(R.id.hlvNhereNOW);
		mNhereNOWAdapter = new NhereNOWAdapter(getActivity());
		mNhereNOWScrollView.setAdapter(mNhereNOWAdapter);

		//trending tags views
		mTagsScrollView = (HorizontalListView)mHeaderView.findViewById(R.id.hlvTrendingTags);
		mTagsAdapter = new TrendingTagsAdapter(getActivity());
		mTagsScrollView.setAdapter(mTagsAdapter);
		
		//gridView for popular posts
		mImageAdapter = new GalleryPostsAdapter(getActivity());
		mGridView = (HeaderGridView)mMainView.findViewById(R.id.gridView);
		
		mButtonCategory = (ImageButton)mHeaderView.findViewById(R.id.btnCategory);
		// Unselected means the popular condition is applied to the posts query in both
		// loadShowAllData and loadCategoryPosts.
		mButtonCategory.setSelected(false);
		mButtonDiscover = (ImageButton)mHeaderView.findViewById(R.id.btnDiscoverPeople);
		mLayoutTrending = (LinearLayout)mHeaderView.findViewById(R.id.layout_trending);
		mLayoutNhereNOW = (LinearLayout)mHeaderView.findViewById(R.id.layout_nherenow);
		
		mGridView.addHeaderView(mHeaderView);
		mGridView.setAdapter(mImageAdapter);
		// Kept hidden until loadShowAllData's main-thread update makes it visible with the first
		// data.
		mGridView.setVisibility(View.INVISIBLE);
		
		setViewListeners();
		
		loadShowAllData();
		
		// The flag is written right after the dialog is shown, so the guide appears only while the
		// stored flag is false.
		if(!DataKeeper.keeper().readBooleanFromPreference(getActivity(), "nherenow_guide"))
		{
			showNhereNOWGuidePopup();
			
			DataKeeper.keeper().writeBooleanToPreference(getActivity(), "nherenow_guide", true);
		}
		
		return mMainView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
    public void onDestroy() {
        System.gc();
        
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();

    }

	/**
	 * Shows a borderless guide dialog whose two toggle buttons change location push settings, a
	 * close button, and a button that opens MoreViewFragment.
	 */
	private void showNhereNOWGuidePopup()
	{
		final Dialog dialog = new Dialog(getActivity());
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_nherenow_guide_popup);
		
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		dialog.show();
		
		((Button)dialog.findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
			}
		});
		
		// One listener serves both toggles: the button id picks the setting key, and the value
		// sent is the opposite of the button's current selection. The request runs off the main
		// thread behind a spinner, and the selection flips only once the call returns, back on the
		// main thread; the call's outcome is not inspected. Both buttons start selected, so the
		// first tap sends false.
		View.OnClickListener nhereNowButtonListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				final Button button = (Button)v;

				MacrosManager.manager().showSpinner(getActivity());
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						WebserviceAPIsManager.manager().changeUserSetting(
							button.getId() == R.id.button_following_nherenow ? "push_following_location" : "push_my_location"
							, !button.isSelected());
						
						MacrosManager.manager().performOnMainThread(new Runnable() {
							@Override
							public void run() {
								MacrosManager.manager().closeSpinner();
								
								button.setSelected(!button.isSelected());
							}
						});
					}
				}).start();
			}
		};
		
		((Button)dialog.findViewById(R.id.button_following_nherenow)).setOnClickListener(nhereNowButtonListener);
		((Button)dialog.findViewById(R.id.button_following_nherenow)).setSelected(true);
		((Button)dialog.findViewById(R.id.button_my_nherenow)).setOnClickListener(nhereNowButtonListener);
		((Button)dialog.findViewById(R.id.button_my_nherenow)).setSelected(true);
		
		((Button)dialog.findViewById(R.id.button_more)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				dialog.dismiss();
				
				// Unlike the other navigation in this screen, this uses replace rather than add,
				// so the gallery fragment is swapped out instead of staying beneath the new one.
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				
				MoreViewFragment fragment = new MoreViewFragment();
				ft.replace(R.id.framelayout_main, fragment);
				ft.addToBackStack("");
				ft.commit();
			}
		});
	}
	
	private void setViewListeners()
	{
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				
				PostDetailFragment fragment = new PostDetailFragment();
				// Positions 0 to 2 index mPostsArray directly and later positions are shifted down
				// by 3: a tap at position 5 opens the post at index 2, while a tap at position 1
				// opens index 1.
				fragment.postId = mPostsArray.getJSONObject(position < 3 ? position : position - 3).getString("postid");
				
				ft.add(R.id.framelayout_main, fragment);
				ft.addToBackStack("");
				ft.commit();
			}
		});
		
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				// True whenever the last visible item reaches the total, e.g. first 10 plus 12
				// visible against 22 total; it fires repeatedly while the grid sits at the bottom,
				// so loadMorePostsData's own guard is what prevents duplicate requests.
				if(firstVisibleItem + visibleItemCount >= totalItemCount)
				{
					loadMorePostsData();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
		});
		
		mGridView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Asks the parent not to intercept this gesture so the grid keeps its scrolling;
				// returning false still lets the grid handle the event itself.
				view.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		//buttons
		
        ((ImageButton)mMainView.findViewById(R.id.btnSearch)).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
            	
    			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
    			
    			MainSearchFragment fragment = new MainSearchFragment();
    			ft.add(R.id.framelayout_main, fragment);
    			ft.addToBackStack("");
    			ft.commit();
            }
        });
		
		((ImageButton)mMainView.findViewById(R.id.btnExplorePeople)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				
				ExplorePeopleFragment fragment = new ExplorePeopleFragment();
				// The same fragment opens in explore mode here and with isForExplore false from
				// the discover button below.
				fragment.isForExplore = true;
				ft.add(R.id.framelayout_main, fragment);
				ft.addToBackStack("");
				ft.commit();
			}
		});
		
		mButtonDiscover.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

    			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
    			
    			ExplorePeopleFragment fragment = new ExplorePeopleFragment();
    			fragment.isForExplore = false;
    			ft.add(R.id.framelayout_main, fragment);
    			ft.addToBackStack("");
    			ft.commit();
			}
		});
		
		((Button)mHeaderView.findViewById(R.id.btnSeeAll)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				
				TrendingHashtagsFragment fragment = new TrendingHashtagsFragment();
				ft.add(R.id.framelayout_main, fragment);
				ft.addToBackStack("");
				ft.commit();
			}
		});

		//Category Button
		mButtonCategory.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Flips the selection first because loadCategoryPosts reads it to decide whether
				// the popular condition applies.
				mButtonCategory.setSelected(!mButtonCategory.isSelected());
				
				loadCategoryPosts();
			}
		});
	}
	
	private void loadShowAllData()
	{
		mProgressBar.setVisibility(View.VISIBLE);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
		    	// All four requests run one after another on this worker thread, and nothing is
		    	// posted to the UI until the last one finishes.
		    	SafeJSONArray usersArray = WebserviceAPIsManager.manager().getDiscoverdPeople(Double.toString(mDataKeeper.mUserLocation.mLatitude), Double.toString(mDataKeeper.mUserLocation.mLongitude));
		    	
		    	// Captured as a final count for the main-thread runnable; a failed request counts
		    	// as 0, which hides the discover button.
		    	final int finalDiscoverCount = (usersArray == null ? 0 : usersArray.length());

				SafeJSONArray nearestUsersArray = WebserviceAPIsManager.manager().getNearUsers();
				
				// Only users closer than 1 (shown in miles in the cells) whom the user follows
				// ("is_following" equal to "Y") are kept for the nhereNOW row; a failed request
				// keeps none.
				mNhereNOWArray = new SafeJSONArray();
				for(int i = 0; nearestUsersArray != null && i < nearestUsersArray.length(); i ++)
				{
					if( Float.parseFloat( DataKeeper.getDistanceFromMe( (float)nearestUsersArray.getJSONObject(i).getDouble("latitude"), (float)nearestUsersArray.getJSONObject(i).getDouble("longitude") ) ) < 1.f
							&& nearestUsersArray.getJSONObject(i).getString("is_following").equals("Y"))
						mNhereNOWArray.addJSONObject( nearestUsersArray.getJSONObject(i) );
				}
				
				// May be null; TrendingTagsAdapter.getCount reports 0 in that case and the
				// trending layout is hidden below.
				mTagsArray = WebserviceAPIsManager.manager().getTrendingHashtags(false, Double.toString(mDataKeeper.mUserLocation.mLatitude), Double.toString(mDataKeeper.mUserLocation.mLongitude));
				
				// Same filter setup as loadCategoryPosts: clear, search anonymous, and add the
				// popular condition only while the category button is unselected.
				mPostsFilter.clearFilters();
				mPostsFilter.setSearchAnonymous(true);
				if(!mButtonCategory.isSelected())
				{
					mPostsFilter.setPopularCondition();
				}
				
				// Cleared before the first page so that a previous end-of-list state does not
				// block appending to the new list.
				isAllLoaded = false;
				mPostsArray = mPostsFilter.firstLoadPosts();
				
				MacrosManager.manager().performOnMainThread(new Runnable() {
					@Override
					public void run() 
					{
						// Any state other than VISIBLE releases loadMorePostsData's guard, so
						// INVISIBLE here has the same effect as GONE elsewhere.
						mProgressBar.setVisibility(View.INVISIBLE);
						
						if(finalDiscoverCount == 0)
							mButtonDiscover.setVisibility(View.GONE);
						else
							mButtonDiscover.setVisibility(View.VISIBLE);

						// An empty list hides the whole nhereNOW row rather than showing an empty
						// strip.
						if(mNhereNOWArray != null && mNhereNOWArray.length() > 0)
						{
							mNhereNOWAdapter.notifyDataSetChanged();
							mLayoutNhereNOW.setVisibility(View.VISIBLE);
						}
						else
						{
							mLayoutNhereNOW.setVisibility(View.GONE);
						}
						
						if(mTagsArray != null && mTagsArray.length() > 0)
						{
							mTagsAdapter.notifyDataSetChanged();
							mLayoutTrending.setVisibility(View.VISIBLE);
						}
						else
						{
							mLayoutTrending.setVisibility(View.GONE);
						}
						
						mGridView.setVisibility(View.VISIBLE);
						mImageAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Reloads only the posts for the current category state; the filter is configured on the main
	 * thread before the worker starts.
	 */
	private void loadCategoryPosts()
	{
		mPostsFilter.clearFilters();
		mPostsFilter.setSearchAnonymous(true);
		if(!mButtonCategory.isSelected())
		{
			mPostsFilter.setPopularCondition();
		}

		isAllLoaded = false;
		
		// A visible progress bar also blocks loadMorePostsData, so scrolling cannot append while
		// this reload is running.
		mProgressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				mPostsArray = mPostsFilter.firstLoadPosts();
				
				MacrosManager.manager().performOnMainThread(new Runnable() {
					@Override
					public void run() 
					{
						mProgressBar.setVisibility(View.GONE);
						
						mImageAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
	
	private void loadMorePostsData()
	{
		// A visible progress bar means another load is in flight, which keeps repeated onScroll
		// calls from starting parallel requests.
		if(isAllLoaded || mProgressBar.getVisibility() == View.VISIBLE)
			return;
		
		isAllLoaded = false;

		mProgressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// A null result, or no current list, leaves mPostsArray unchanged and isAllLoaded
				// false. Otherwise equal lengths mark the end: 30 shown and 30 returned sets
				// isAllLoaded, while 45 returned replaces the list and keeps paging open.
				SafeJSONArray posts = mPostsFilter.loadAppendMorePosts();
				if(posts != null && mPostsArray != null)
				{
					if(posts.length() == mPostsArray.length())
						isAllLoaded = true;

					mPostsArray = posts;
				}
				
				MacrosManager.manager().performOnMainThread(new Runnable() {
					
					@Override
					public void run() 
					{
						mProgressBar.setVisibility(View.GONE);
						
						mImageAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rebinds a nhereNOW cell on every getView call, looking up its views and attaching a fresh
	 * click listener each time, so recycled cells never keep a previous user's data.
	 */
	private class NhereNOWItemHolder
	{
		ImageView imageViewAvatar;
		TextView textViewFullname;
		TextView textViewDistance;
		
		void configure(View view, final SafeJSONObject userData)
		{
			imageViewAvatar = (ImageView)view.findViewById(R.id.imageview_avatar);
			ImageLoader.getInstance().displayImage(userData.getString("avatar"), imageViewAvatar, mDataKeeper.mAvatarDisplayOptions, AppUtilities.newImageLoaderCallback(getActivity(), imageViewAvatar));

			textViewFullname = (TextView)view.findViewById(R.id.textview_fullname);
			textViewFullname.setText(userData.getString("fullname"));

			textViewDistance = (TextView)view.findViewById(R.id.textview_distance);
			// The distance text comes from getDistanceFromMe with " mi" appended, the same value
			// loadShowAllData compares against 1 when filtering this list.
			textViewDistance.setText(DataKeeper.getDistanceFromMe((float)userData.getDouble("latitude"), (float)userData.getDouble("longitude")) + " mi");

			imageViewAvatar.setClickable(true);
			imageViewAvatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the user's profile, passing the id and username as extras.
					Intent intent = new Intent(getActivity(), ProfileActivity.class);
					
					intent.putExtra("user_id", userData.getString("userid"));
					intent.putExtra("user_name", userData.getString("username"));
					
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
		}
	};
	
	/**
	 * Adapter for the nhereNOW row. Its count follows mNhereNOWArray, returning 0 while the array
	 * is null, and each recycled cell carries its holder in the view tag.
	 */
	public class NhereNOWAdapter extends BaseAdapter{
		
		private Context mContext = null;

		public NhereNOWAdapter(Context c)
		{
			mContext = c;
		}

		@Override
		public int getCount() {
			return (mNhereNOWArray == null ? 0 : mNhereNOWArray.length());
		}

		@Override
		public Object getItem(int position) {
			return mNhereNOWArray.getJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, so nothing here can rely on stable item ids.
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) 
		{
			NhereNOWItemHolder holder;
			
			if(v == null)
			{
				v = LayoutInflater.from(getActivity()).inflate(R.layout.cell_nherenow_user_view, null);
				
				holder = new NhereNOWItemHolder();
				v.setTag(holder);
			}
			else
				holder = (NhereNOWItemHolder)v.getTag();

			SafeJSONObject userData = mNhereNOWArray.getJSONObject(position);
			
			holder.configure(v, userData);

			return v;
		}
	}
	
	private class TrendingTagItemHolder
	{
		ImageView imageView;
		TextView textView;
		
		void configure(View view, final SafeJSONObject tagData)
		{
			// Cells are sized from the screen width: the image is a square of width/3 minus 10 and
			// the label matches that width, e.g. 350 px on a 1080 px wide screen.
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			imageView = (ImageView)view.findViewById(R.id.image_view1);
			ImageLoader.getInstance().displayImage(DataKeeper.getPhotoThumbnailPath(tagData.getJSONObject("media").getString("photo")), imageView, mDataKeeper.mPostDisplayOptions, AppUtilities.newImageLoaderCallback(getActivity(), imageView));

			imageView.getLayoutParams().width = size.x/3 - 10;
			imageView.getLayoutParams().height = size.x/3 - 10;
			
			textView = (TextView)view.findViewById(R.id.textHashtag);
			textView.setText(tagData.getString("tag"));
			textView.getLayoutParams().width = size.x/3 - 10;
			
			// The image and the label share one listener, so tapping either opens the posts for
			// this tag.
			View.OnClickListener tapTagListener = new View.OnClickListener() 
			{
				@Override
				public void onClick(View view)
				{
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
					
					PostsForTagFragment fragment = new PostsForTagFragment();
					fragment.setTagName(tagData.getString("tag"));
					ft.add(R.id.framelayout_main, fragment);
					ft.addToBackStack("");
					ft.commit();
				}
			};
			
			imageView.setClickable(true);
			textView.setClickable(true);
			imageView.setOnClickListener(tapTagListener);
			textView.setOnClickListener(tapTagListener);
		}
	};
	
	/**
	 * Adapter for the trending-tag row. Its count follows mTagsArray, returning 0 while the array
	 * is null, and recycled cells carry a TrendingTagItemHolder in their tag.
	 */
	public class TrendingTagsAdapter extends BaseAdapter{
		
		private Context mContext = null;

		public TrendingTagsAdapter(Context c)
		{
			mContext = c;
		}

		@Override
		public int getCount() {
			return (mTagsArray == null ? 0 : mTagsArray.length());
		}

		@Override
		public Object getItem(int position) {
			return mTagsArray.getJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) 
		{
			TrendingTagItemHolder holder;
			
			if(v == null)
			{
				v = LayoutInflater.from(getActivity()).inflate(R.layout.cell_trending_tag_view, null);
				
				holder = new TrendingTagItemHolder();
				v.setTag(holder);
			}
			else
				holder = (TrendingTagItemHolder)v.getTag();

			SafeJSONObject tagData = mTagsArray.getJSONObject(position);
			
			holder.configure(v, tagData);

			return v;
		}
	}
	
	private class GalleryItemHolder
	{
		ImageView imageView;
		
		/**
		 * Loads the thumbnail derived from the post's photo path into the cell, each time the cell
		 * is bound.
		 */
		void configure(View view, String photoPath)
		{
			imageView = (ImageView)view.findViewById(R.id.image_view);
			ImageLoader.getInstance().displayImage(DataKeeper.getPhotoThumbnailPath(photoPath), imageView, mDataKeeper.mPostDisplayOptions, AppUtilities.newImageLoaderCallback(getActivity(), imageView));
		}
	};
	
	/**
	 * Adapter for the post grid. getItem returns null, so anything that needs a post must read
	 * mPostsArray directly, as the click listener does.
	 */
	public class GalleryPostsAdapter extends BaseAdapter{
		
		private Context mContext;

		public GalleryPostsAdapter(Context c)
		{
			mContext = c;
		}

		@Override
		public int getCount() {
			return (mPostsArray == null ? 0 : mPostsArray.length());
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) 
		{
			GalleryItemHolder holder;
			
			if(v == null)
			{
				// The screen is measured only when a new cell is inflated; each cell is a square
				// of width/3, e.g. 360 px on a 1080 px wide screen, and recycled cells keep that
				// size.
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);

				v = LayoutInflater.from(getActivity()).inflate(R.layout.cell_gallery_view, null);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(size.x/3, size.x/3);
				v.setLayoutParams(lp);
				
				holder = new GalleryItemHolder();
				v.setTag(holder);
			}
			else
				holder = (GalleryItemHolder)v.getTag();

			// Takes the "photo" field of the post at this adapter position, which
			// GalleryItemHolder turns into a thumbnail path.
			holder.configure(v, mPostsArray.getJSONObject(position).getString("photo"));
			return v;
		}
	}

}
