/*
 * Shows the posts loaded through the shared map posts filter, keeping only those whose coordinates
 * fall inside the current map bounds, and handles the buttons on each list row. Each load runs on
 * a background thread that replaces mFeedsArray. It then posts showFeedsInBound to the main
 * thread, which rebuilds mInBoundArray and hands it to the adapter. Row callbacks index into
 * mInBoundArray, so their indices refer to the shown rows rather than the loaded list. A scroll
 * listener starts and stops inline video by how much of a video row's thumbnail is visible, using
 * isPlaying, playingId and playingItemHolder as shared playback state.
 */
package com.jalnevik.walbum.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.activities.ProfileActivity;
import com.jalnevik.walbum.adapters.BaseFeedsAdapter;
import com.jalnevik.walbum.adapters.FeedItemHolder;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.listview.XListView;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.PostsFilter;
import com.jalnevik.walbum.utils.AppUtilities;
import com.jalnevik.walbum.utils.MacrosManager;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MapFeedsViewFragment extends Fragment implements BaseFeedsAdapter.OnFeedsButtonClickListener, XListView.IXListViewListener {
	
	private ProgressBar mProgressBarNetworking;

	/**
	 * Request code that onActivityResult matches to read a chosen tag.
	 */
	private final int  TAGS_ACTIVITY = 5000;
	private final int FILTER_NEAR_BY = 1001;
	private final int FILTER_FEATURED = 1002;
	private final int FILTER_POPULAR = 1003;
	private final int FILTER_TRENDING = 1004;
	private final int FILTER_SHOPPING = 1005;
	private final int FILTER_RESTAURANTS = 1006;
	private final int FILTER_BARS = 1007;
	private final int FILTER_ENTERTAINMENT = 1008;
	private final int FILTER_SCENIC = 1009;
	private final int FILTER_ATTRACTIONS = 1010;
	private final int FILTER_CULTURE = 1011;
	private final int FILTER_ACTIVITIES = 1012;

	/**
	 * Full list last returned by the posts filter; it is replaced from background threads and read
	 * on the main thread by showFeedsInBound.
	 */
	private SafeJSONArray mFeedsArray;
	private BaseFeedsAdapter mAdapterMyWorldFeedsList;
	private XListView mLViewFeeds;
	// date condition fields
	private EditText mTextStartDate, mTextEndDate;
	private PostsFilter mPostsFilter;

	/**
	 * Map bounds used by showFeedsInBound; null means every loaded post is shown.
	 */
	private LatLngBounds currentScreen;
	private int categoryIndex;
	private String tagIndex;
	private String startTimeString, endTimeString;
    private String[] conditionString;
    private int conditionFlag;
	private Location location;

	// Category, Tags Condition
	private int conditionIndex = 0;
	private FrameLayout mFLayoutSearchCondition;
    private String postId;
	// Condition Button Clicked...
	boolean conUseCurLocation = false;
	int conTagId = 0;
	boolean conUpvoteSort = false, conFavorFilter = false;
	// Date Condition Clicked...
	int startTime = 0, endTime = 0;
	/**
	 * Chooses which date field updateLabel writes: 1 is the start date and 2 the end date; other
	 * values write neither.
	 */
	int editingEditText = -1;
	boolean panelOpened = false;
	DatePickerDialog mDatePicker = null;
	/**
	 * Rows actually shown. With no bounds this is the same object as mFeedsArray, otherwise a new
	 * array of the matching posts.
	 */
	private SafeJSONArray mInBoundArray = new SafeJSONArray();

	/**
	 * The filter stays null until onCreateView or setPostFilterFlag assigns one.
	 */
	public MapFeedsViewFragment()
    {
		mPostsFilter = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The progress bar and filter must be set before displayFeedsList runs, because the load
		// uses both.
		View view = inflater.inflate(R.layout.fragment_map_feeds, container, false);
		// Get reference for progress bar and listview
		mProgressBarNetworking = (ProgressBar) view.findViewById(R.id.progressBar);
		mLViewFeeds = (XListView)view.findViewById(R.id.listview_myworldfeeds);
		mLViewFeeds.setPullLoadEnable(true);
		mLViewFeeds.setXListViewListener(this);
		mLViewFeeds.setOnScrollListener(new FeedListViewScrollListener());
		mMainView = view;
		// Any filter made earlier by setPostFilterFlag is replaced here by the shared one.
		mPostsFilter = DataKeeper.keeper().mMapPostsFilter;       // use the shared map posts filter
		mPostsFilter.setSummaryCondition(false);	        // summary condition filter is set false
		displayFeedsList();
		// Registering lets the main activity reach this fragment, for example to pass new bounds.
		if (DataKeeper.keeper().mMainActivity != null)      // register this view with the main activity
			DataKeeper.keeper().mMainActivity.mMapFeedsView = this;
		return view;
		
	}

    @Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
    {
		super.onPause();
		// Playback is stopped on pause so a video does not keep running while the fragment is
		// hidden.
		stopVideoPlaying();
	}

	@Override
	public void onDestroy()
    {
		System.gc();
		super.onDestroy();
	}

    //############################  Posts ListView Management  #########################//
    public void displayFeedsList() {
        //################ Get Feeds list from Thread mFeedsArray => Show ListView #############//
        mProgressBarNetworking.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The load is started from postId as set by setCurrentPostID; it may still be null
                // if that setter was never called.
                mFeedsArray = mPostsFilter.firstLoadFromPost(postId);
                // Views may only be touched on the main thread, so hiding the progress bar and
                // filling the list are posted there.
                MacrosManager.manager().performOnMainThread(new Runnable() {
                    public void run() {
                        mProgressBarNetworking.setVisibility(View.GONE);
                        showFeedsInBound();
                    }
                });
            }
        }).start();

    }

	/**
	 * A null mFeedsArray leaves the list as it was, so a failed load does not clear the shown
	 * rows.
	 */
	public void showFeedsInBound()
	{
        //############ return posts only in map bounds ##############//
        if (mFeedsArray != null)
        {
            if (currentScreen == null)
                mInBoundArray = mFeedsArray;
            else
            {
                double nelat = currentScreen.northeast.latitude;
                double nelong = currentScreen.northeast.longitude;
                double swlat = currentScreen.southwest.latitude;
                double swlong = currentScreen.southwest.longitude;
                // shift longitudes when the bounds cross the antimeridian
                if (!(nelong > 0.0 || nelong > swlong))
                    nelong += 360;
                if (!(swlong > 0.0 || nelong > swlong))
                    swlong += 360;
                mInBoundArray = new SafeJSONArray();
                for (int i = 0; i < mFeedsArray.length(); i++)
                {
                    SafeJSONObject postInfo = mFeedsArray.getJSONObject(i);
                    double postlat = postInfo.getDouble("latitude");
                    double postlong = postInfo.getDouble("longitude");
                    if (!(postlong > 0.0 || nelong > swlong))
                        postlong += 360;
                    // The comparisons are strict, so a post exactly on an edge is left out; with
                    // latitudes 10 to 20, a post at latitude 20 is dropped.
                    if (nelat > postlat && swlat < postlat && nelong > postlong && swlong < postlong)
                        mInBoundArray.addJSONObject(postInfo);
                }
            }
            //#################### ListView Adapter ADD ################//
            if (mAdapterMyWorldFeedsList == null)
            {
                // The adapter is built on the first call only; later calls just swap in the new
                // array.
                mAdapterMyWorldFeedsList = new BaseFeedsAdapter(getActivity());
                mAdapterMyWorldFeedsList.setFeedsList(mInBoundArray);
                mAdapterMyWorldFeedsList.setFeedsButtonClickListener(this);
                mLViewFeeds.setAdapter(mAdapterMyWorldFeedsList);
            } else
            {
                mAdapterMyWorldFeedsList.setFeedsList(mInBoundArray);
            }
        }
    }

    //#############################  Condition Button Clicked...  ###########################//
	public void expandConditionPanel(boolean expand)
	{
		// Records whether the panel is open so callers can toggle it.
		panelOpened = expand;
		ObjectAnimator animCondition;
		if (expand)
		{
			// Slides the panel down by its own height over one second; closing runs the same move
			// in reverse.
			animCondition = ObjectAnimator.ofFloat(mFLayoutSearchCondition, "translationY", 0, mFLayoutSearchCondition.getHeight());
            animCondition.setDuration(1000);
            animCondition.start();
		}
		else
         {
			// Condition fields are found by the string tags "10" up to 10 plus conditionIndex,
			// inclusive, and the keyboard is hidden for whichever one has focus before the panel
			// closes.
			for (int i = 0; i <= conditionIndex; i++)
			{
				EditText edittext = (EditText) mMainView.findViewWithTag(String.valueOf(10 + i));
				if (edittext.isFocused())
				{
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
				}
			}
            animCondition = ObjectAnimator.ofFloat(mFLayoutSearchCondition, "translationY", mFLayoutSearchCondition.getHeight(), 0);
            animCondition.setDuration(1000);
            animCondition.start();

		}
	}

    //############# Date Time Condition Clicked ###############//
	private void updateLabel() {
		String myFormat = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
		if (editingEditText == 1)
		{
			// Milliseconds are divided by 1000 and stored as int seconds; for example,
			// 1,500,000,000,000 ms becomes 1,500,000,000.
			startTime = (int) (myCalendar.getTimeInMillis() / 1000);
			mTextStartDate.setText(sdf.format(myCalendar.getTime()));
		}
		else if (editingEditText == 2)
		{  
			endTime = (int) (myCalendar.getTimeInMillis() / 1000);
			mTextEndDate.setText(sdf.format(myCalendar.getTime()));
		}
	}


	/**
	 * Only year, month and day are set, so the time of day comes from when myCalendar was created
	 * or last changed.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	myCalendar.set(Calendar.YEAR, year);
        	myCalendar.set(Calendar.MONTH, monthOfYear);
        	myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        }

    };

	Calendar myCalendar = Calendar.getInstance();
	/**
	 * Static, so every instance shares it and it holds the view of the last fragment created.
	 */
	private static View mMainView;
	/**
	 * Id of the last video started; the scroll listener will not start that same post again on its
	 * own.
	 */
	private String lastPlayedId;
    private boolean isPlaying = false;
    private String playingId = null;
    public FeedItemHolder playingItemHolder = null;

    
	//############################# Implementation FeedsAdapter callback ###########################//
	@Override
    public void onVoteButtonClicked(int index, int you_like, int like_count)
	{
		// Values below 10 carry the vote state and count; 10 stores favorite as "Y" and any larger
		// value stores "N".
		System.out.println("Here, like button clicked");
		SafeJSONObject tempPostData = mInBoundArray.getJSONObject(index);
		if (you_like < 10) {
			tempPostData.putInt("you_like", you_like);
			tempPostData.putInt("like_count", like_count);
		} else
			tempPostData.putString("you_favorite", (you_like == 10) ? "Y" : "N");
		// The changed post is written back and the array is handed to the adapter again so the row
		// shows the new state.
		mInBoundArray.setJSONObject(index, tempPostData);
		mAdapterMyWorldFeedsList.setFeedsList(mInBoundArray);
    }

    @Override
    public void onMoreButtonClicked(int index, boolean showMoreMenu)
	{
		SafeJSONObject tempPostData = mInBoundArray.getJSONObject(index);
		tempPostData.putBoolean("show_more_menu", showMoreMenu);
		mInBoundArray.setJSONObject(index, tempPostData);
		mAdapterMyWorldFeedsList.setFeedsList(mInBoundArray);
    }

    @Override
    public void onPlayClicked(int index, View view)
	{
    	// The row's holder comes from the view's tag; the current video is stopped first so only
    	// one holder plays at a time.
    	FeedItemHolder holder = (FeedItemHolder) view.getTag();
    	stopVideoPlaying();
    	playingId = holder.feedPostId;
    	startVideoPlaying(holder);
	}

    @Override
    public void onMoreMenuItemClicked(int index, int item)
	{
		// A negative index is ignored.
		if (index < 0)
			return;
		if (item == 0)      // Deleted
		{
			// With map bounds the shown rows are a copy, so the post also leaves the loaded list,
			// from which showFeedsInBound picks the rows again after a reload.
			for (int i = mFeedsArray.length() - 1; mInBoundArray != mFeedsArray && i >= 0; i--)
				if (mFeedsArray.getJSONObject(i).getString("postid").equals(mInBoundArray.getJSONObject(index).getString("postid")))
					mFeedsArray.removeJSONObject(i);
			// With no bounds the two arrays are the same object, so this one removal covers both;
			// the loop above skips that case and runs backward so removals do not shift entries it
			// has yet to check.
			mInBoundArray.removeJSONObject(index);
			mAdapterMyWorldFeedsList.setFeedsList(mInBoundArray);
		}
		else if (item == 1)  // See Map
		{
			// The chosen post is stored in DataKeeper so the opened fragment can read it.
			DataKeeper.keeper().mSelectedPost = mInBoundArray.getJSONObject(index);
			AppUtilities.transferFragment(getActivity(), new SeeOnMapFragment(), true);
		}
		else if (item == 2)    // Take me here
		{
			DataKeeper.keeper().mSelectedPost = mInBoundArray.getJSONObject(index);
			AppUtilities.transferFragment(getActivity(), new TakeMeHereFragment(), true);
		}
	}

    @Override
    public void onGoProfileClicked(String userId)
	{
		// Opening by id passes an empty name; the "@" link path below does the reverse.
		Intent intent = new Intent(getActivity(), ProfileActivity.class);
		intent.putExtra("user_id", userId);
		intent.putExtra("user_name", "");
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onLinkTextClicked(String linkString)
	{
			if (linkString.length() > 0)
			{
				// The first character decides the target: "@" opens a profile by name and "#"
				// opens tag posts; any other start, or a lone "@" or "#", does nothing.
				if (linkString.subSequence(0, 1).equals("@"))
				{
					String userName = linkString.substring(1);
					if (userName.length() > 0)
					{
						Intent intent = new Intent(getActivity(), ProfileActivity.class);
						intent.putExtra("user_id", "");
						intent.putExtra("user_name", userName);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}
				else if (linkString.subSequence(0, 1).equals("#"))
				{
					String tagName = linkString.substring(1);
					if (tagName.length() > 0)
					{
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						// The four animations are enter, exit, and the pair used when the back
						// stack pops.
						ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
						PostsForTagFragment fragment = new PostsForTagFragment();
						// The tag is passed with its leading "#" still attached.
						fragment.setTagName(linkString);
						ft.add(R.id.framelayout_main, fragment);
						ft.addToBackStack("");
						ft.commit();
					}
				}
			}
    }

    @Override
    public void onShowFollowingButtonClicked()
	{
    }

    @Override
    public void onShowFollowerButtonClicked()
	{
    }

    @Override
    public void onProfileFollowButtonClicked(String userId)
	{
    }

	@Override
	public void onSwipeLeft() {
		// The favorites fragment is added over the main frame, not swapped in, and put on the back
		// stack so Back returns here.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		FavoritedFragment fragment = new FavoritedFragment();
		ft.add(R.id.framelayout_main, fragment);
		ft.addToBackStack("");
		ft.commit();
	}

	@Override
	public void onSwipeRight() {
	}

	//################### ListView XListView callback ##################//
    @Override
    public void onRefresh() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The returned array replaces mFeedsArray whole, then the rows are filtered again
                // against the bounds.
                mFeedsArray = mPostsFilter.loadInsertNewPosts();
                MacrosManager.manager().performOnMainThread(new Runnable() {
                    public void run() {
                        showFeedsInBound();
                        onLoad();
                    }
                });

            }
        }).start();
    }

    @Override
    public void onLoadMore()
    {
    	new Thread(new Runnable() {
            @Override 
            public void run() {
            	// Same path as onRefresh, but the filter appends older posts rather than inserting
            	// new ones.
            	mFeedsArray = mPostsFilter.loadAppendMorePosts();
            	MacrosManager.manager().performOnMainThread(new Runnable() {
                    public void run() {
                		showFeedsInBound();
                		onLoad();
                    }
                });

           }
        }).start();
    }
    
    /**
     * Both indicators are stopped whichever one started, so one helper serves refresh and load
     * more.
     */
    private void onLoad() {
    	mLViewFeeds.stopRefresh();
    	mLViewFeeds.stopLoadMore();
    }

	/**
	 * The holder must already have its video URL, progress bar and video view; the progress bar is
	 * shown while the source loads.
	 */
	private void startVideoPlaying(FeedItemHolder holder)
	{
		Log.d("Test", "Start Playing->PostId="+playingId);
        isPlaying = true;
        playingItemHolder = holder;
        Log.d("video", playingItemHolder.videoURL);
        playingItemHolder.mProgressBar.setVisibility(View.VISIBLE);
        lastPlayedId = playingId;
        playingItemHolder.mVideoView.setVideoPath(playingItemHolder.videoURL);     // load the video source to play
	}
	
	/**
	 * Does nothing unless a video is marked as playing; otherwise it shows the thumbnail again,
	 * stops the video and rewinds it to the start.
	 */
	private void stopVideoPlaying()
	{
		if (isPlaying)
		{
            isPlaying = false;
			Log.d("Test", "Stop Playing->PostId="+playingId);
			if (playingItemHolder != null)
			{
				playingItemHolder.mImageViewPostMain.setVisibility(View.VISIBLE);
				playingItemHolder.mVideoView.stopPlayback();
				playingItemHolder.mVideoView.seekTo(0);
			}
		}
	}

    //################################## Video auto-play on scroll ##############################//
    public class FeedListViewScrollListener implements AbsListView.OnScrollListener {
		private int visibleItems = 0;
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// Rows are checked in visible order from the top of the list.
			visibleItems = visibleItemCount;
            int listViewHeight = mLViewFeeds.getHeight();
            // The list has no height before layout, so nothing is checked until it has been
            // measured.
            if (listViewHeight > 0)
			for (int i = 0; i < visibleItems; i++) {
				View feedCellView = view.getChildAt(i);
				FeedItemHolder holder = (FeedItemHolder)feedCellView.getTag();
				// Rows without a holder tag are skipped.
				if (holder == null)           // if holder is null
                    continue;
				if (holder.videoType)         // check if feed post has video content
				{
					ImageView thumbView = holder.mImageViewPostMain;
					int thumbTop = thumbView.getTop() + feedCellView.getTop();
					int thumbHeight = thumbView.getHeight();
                    // Worked example: a 400 px thumbnail gives a start threshold of 300. Top at
                    // -80 leaves 320 visible, so play starts. In a 1000 px list, top at 750 leaves
                    // only 250 below it, so it does not.
                    int playHeight = thumbHeight * 3 / 4;

					if ((thumbTop < 0 && thumbTop + thumbHeight >= playHeight) || (thumbTop >= 0 && listViewHeight - thumbTop >= playHeight))  // if at least three quarters visible in Listview; start play
					{
						if (isPlaying)   // if video playing now
                        {
							// Only a different post restarts playback; the video that is already
							// playing is left running.
							if (holder.feedPostId != null && !holder.feedPostId.contentEquals(playingId))
							{
								Log.d("Test", "First");
								stopVideoPlaying();
								playingId = holder.feedPostId;
								startVideoPlaying(holder);
							}
						}
						else
                        {
							playingId = holder.feedPostId;
							// playingId is updated even when nothing starts, so the last played
							// post is not restarted just by scrolling back to it.
							if (lastPlayedId != null && lastPlayedId.contentEquals(playingId))
                            {
								Log.d("Test", "Last Playing Id = "+ lastPlayedId + ", Playing Id = " + playingId);
							} else
                            {
								Log.d("Test", "Second");
								startVideoPlaying(holder);
							}
						}
                        // Only the first video row that passes the start test is handled on each
                        // scroll event.
                        return;
					}
					else if (isPlaying && holder.feedPostId != null && holder.feedPostId.contentEquals(playingId))    // if stop visible
					{
						// The stop threshold is half the start one; with a 400 px thumbnail, play
						// stops once 150 px or less stays visible.
						if ((thumbTop < 0 && thumbTop + thumbHeight <= playHeight / 2) || (thumbTop >= 0 && listViewHeight - thumbTop <= playHeight / 2))   // if at most three eighths visible
						{
							stopVideoPlaying();
						}
						return;
					}
				}
			}
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case TAGS_ACTIVITY:					
			// The returned tag id becomes the filter's tag condition, and the list is loaded again
			// from the start.
			if (resultCode == Activity.RESULT_OK && data != null) {
				String tagId = data.getStringExtra("tag_id");
				mPostsFilter.setConditionsTag(tagId);
				displayFeedsList();
			}
		default:
	    	break;
		}
	}
	
	//############# Setters for the current post and filter conditions ################//
	public void setCurrentPostID(String postId){
		this.postId = postId;
	}

	public void setPostFilterFlag (String flag){
		// onCreateView later replaces this filter with the shared map filter.
		mPostsFilter = new PostsFilter (flag);
	}

	void setCategoryAndTagCondition(int categoryIndex, String tagIndex) {
        this.tagIndex = tagIndex;
		this.categoryIndex = categoryIndex;
	}

	/**
	 * startTime and endTime are the same fields that updateLabel writes, so a later date pick
	 * overwrites these values.
	 */
	public void setDateConditions(int startTime, String startTimeString, int endTime, String endTimeString) {
	    this.startTime = startTime;
        this.startTimeString = startTimeString;
        this.endTime = endTime;
        this.endTimeString = endTimeString;
	}

	public void setQueryConditions(String[] queryString) {
        this.conditionString = queryString;
    }
	/**
	 * The new bounds take effect at the next showFeedsInBound call; setting them does not refresh
	 * the list.
	 */
	public void setLocations(Location location, LatLngBounds currentScreen) {
		this.location = location;
        this.currentScreen = currentScreen;
	}
	public void setConditionFlag(int conditionFlag) {
		this.conditionFlag =conditionFlag;
	}
}
