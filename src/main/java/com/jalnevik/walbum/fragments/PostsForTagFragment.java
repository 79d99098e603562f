/*
 * Shows a pull-to-refresh feed of posts for one tag in an XListView. Pages are loaded through a
 * PostsFilter on worker threads, and each result is handed to a BaseFeedsAdapter on the main
 * thread. As the adapter's button listener, it edits mFeedsArray in place for votes, menus and
 * removals, then gives the list back to the adapter; links and profile taps open other screens. A
 * scroll listener auto-plays the video of the first visible video post that is mostly on screen
 * and stops it once it scrolls mostly off. The playback state lives in isPlaying, playingId,
 * lastPlayedId and playingItemHolder, and tagName must be set before the view is created.
 */
package com.jalnevik.walbum.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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

public class PostsForTagFragment extends Fragment implements BaseFeedsAdapter.OnFeedsButtonClickListener,XListView.IXListViewListener
{
	public String tagName;
	private SafeJSONArray mFeedsArray;								// Feed posts
	private BaseFeedsAdapter mAdapterMyWorldFeedsList;							// Adapter for feed posts
	private XListView mLViewFeeds;
	private TextView mLabelTitle;
	/**
	 * Static, so it is shared by all instances and overwritten by each onCreateView.
	 */
	private static View mMainView = null;                                      // Main View
	
	private PostsFilter mPostsFilter = new PostsFilter("posts_for_tag");

	//
	// Video Player Variables
	//
    
    private boolean isPlaying = false;
    /**
     * Id of the post currently selected for playback; compared with holder ids while scrolling.
     */
    private String playingId = null;
    /**
     * Id of the post most recently started; auto-play will not restart that same post until
     * another one has played.
     */
    private String lastPlayedId = null;
    public FeedItemHolder playingItemHolder = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_postsfortag, container, false);
		mMainView = view;

		mLabelTitle = (TextView)mMainView.findViewById(R.id.tvTitle);
		mLabelTitle.setText(tagName);
		
		mLViewFeeds = (XListView)mMainView.findViewById(R.id.listview_profile);
        // Enables pull-up paging, which drives onLoadMore; pull-down drives onRefresh.
        mLViewFeeds.setPullLoadEnable(true);
        mLViewFeeds.setXListViewListener(this);
        mLViewFeeds.setOnScrollListener(new FeedListViewScrollListener());
        
		Button btnBack = (Button)mMainView.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// Back removes this fragment with a slide-out animation instead of popping the
				// back stack.
				getActivity().getSupportFragmentManager()
		    	.beginTransaction()
		    	.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
		    	.remove(PostsForTagFragment.this)
		        .commit();
			}
		});
        
		// The adapter is created only when this first load returns, on the main thread.
		displayFeedsList();
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen stops any playing video and rewinds it.
		stopVideoPlaying();
	}
	
	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	
	public void setTagName(String _tag)
	{
		tagName = _tag;
	}
	
	private void displayFeedsList()
	{
		MacrosManager.manager().showSpinner(getActivity());
		
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// The tag must be set on the filter before firstLoadPosts queries it.
				mPostsFilter.setConditionsTag(tagName);
				mFeedsArray = mPostsFilter.firstLoadPosts();
				
				MacrosManager.manager().performOnMainThread(new Runnable() 
				{
					@Override
					public void run() 
					{	
						MacrosManager.manager().closeSpinner();
						
						// Each first load builds a fresh adapter whose button callbacks come back
						// to this fragment.
						mAdapterMyWorldFeedsList = new BaseFeedsAdapter(getActivity());
						mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
						mAdapterMyWorldFeedsList.setFeedsButtonClickListener(PostsForTagFragment.this);
						mLViewFeeds.setAdapter(mAdapterMyWorldFeedsList);
					}
				});
			}
		}).start();
	}
	@Override
	public void onVoteButtonClicked(int postIndex, int newStatus,
			int newLikeCount)
	{
		System.out.println("Here, like button clicked");
		SafeJSONObject tempPostData = mFeedsArray.getJSONObject(postIndex);
		// Values below 10 carry a like state and count. Otherwise 10 sets you_favorite to "Y" and
		// any other value sets it to "N"; for example, 11 gives "N".
		if (newStatus < 10) {
			tempPostData.putInt("you_like", newStatus);
			tempPostData.putInt("like_count", newLikeCount);
		} else
			tempPostData.putString("you_favorite", (newStatus == 10) ? "Y" : "N");
		// Writes the edited post back and resets the adapter's list so the row redraws.
		mFeedsArray.setJSONObject(postIndex, tempPostData);

		mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
	}
	@Override
	public void onMoreButtonClicked(int postIndex, boolean bShow)
	{
		SafeJSONObject tempPostData = mFeedsArray.getJSONObject(postIndex);
		// Stores whether the post's more menu is open, so the adapter draws it that way.
		tempPostData.putBoolean("show_more_menu", bShow);
		mFeedsArray.setJSONObject(postIndex, tempPostData);

		mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
	}
	@Override
	public void onMoreMenuItemClicked(int postIndex, int menuIndex)
	{
		// A negative post index is ignored.
		if (postIndex < 0)	return;
		
		// Menu item 0 drops the post from the local list only. Items 1 and 2 pass the post through
		// DataKeeper.mSelectedPost to the fragment they open.
		if (menuIndex == 0)
		{
			mFeedsArray.removeJSONObject(postIndex);
			mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
		}
		else if (menuIndex == 1)
		{
			DataKeeper.keeper().mSelectedPost = mFeedsArray.getJSONObject(postIndex);
			AppUtilities.transferFragment(getActivity(), new SeeOnMapFragment(), true);
		}
		else if (menuIndex == 2)
		{
			DataKeeper.keeper().mSelectedPost = mFeedsArray.getJSONObject(postIndex);
			AppUtilities.transferFragment(getActivity(), new TakeMeHereFragment(), true);
		}
	}
	@Override
	public void onGoProfileClicked(String userId)
	{
		Intent intent = new Intent(getActivity(), ProfileActivity.class);
		intent.putExtra("user_id", userId);
		// The profile screen gets an id with an empty name; the link handler below does the
		// opposite.
		intent.putExtra("user_name", "");
		startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	@Override
	public void onProfileFollowButtonClicked(String friendId)
	{
	}
	
	@Override
	public void onLinkTextClicked(String linkString)
	{
		FragmentTransaction ft;
		
		if (linkString.length() > 0)
		{
			// A leading "@" opens a profile by user name, and a leading "#" opens a new tag feed;
			// any other text does nothing.
			if (linkString.subSequence(0, 1).equals("@"))
			{
				String userName = linkString.substring(1);
				if (userName.length()>0)
				{
					Intent intent = new Intent(getActivity(), ProfileActivity.class);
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
					ft = getActivity().getSupportFragmentManager().beginTransaction();
			        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
			        		R.anim.slide_in_left, R.anim.slide_out_right);
			        PostsForTagFragment fragment = new PostsForTagFragment();
			        // The new fragment receives the whole link text, including the leading '#'.
			        fragment.setTagName(linkString);
					ft.add(R.id.framelayout_main, fragment);
					// Added on the back stack, so back returns to this feed.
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
	public void onPlayClicked(int index, View view)
	{
		// The current video is stopped before the tapped row's holder, taken from the view tag,
		// starts playing.
		stopVideoPlaying();
		playingId = ((FeedItemHolder) view.getTag()).feedPostId;
		startVideoPlaying((FeedItemHolder) view.getTag());
	}
	@Override
	public void onRefresh()
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Returns the whole updated list, which replaces mFeedsArray.
				mFeedsArray = mPostsFilter.loadInsertNewPosts();

				MacrosManager.manager().performOnMainThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
				        // Ends both the refresh and the load-more indicators, whichever one was
				        // active.
				        onLoad();
					}
				});									
			}
		}).start();
	}
	@Override
	public void onSwipeLeft()
	{
		FragmentTransaction ft;
		ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
        		R.anim.slide_in_left, R.anim.slide_out_right);
        // Swiping left stacks a FavoritedFragment over this one.
        FavoritedFragment favoritedFragment = new FavoritedFragment();
		ft.add(R.id.framelayout_main, favoritedFragment);
		ft.addToBackStack("");
		ft.commit();
	}
	@Override
	public void onSwipeRight()
	{
	}
	@Override
	public void onLoadMore()
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				mFeedsArray = mPostsFilter.loadAppendMorePosts();

				MacrosManager.manager().performOnMainThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
				        onLoad();
					}
				});									
			}
		}).start();
	}
	private void onLoad()
	{
        mLViewFeeds.stopRefresh();
        mLViewFeeds.stopLoadMore();
	}

	private void startVideoPlaying(FeedItemHolder itemHolder)
	{
		Log.d("Test",  "Start Playing->PostId=" + playingId);
        isPlaying = true;
        playingItemHolder = itemHolder;

        Log.d("video", playingItemHolder.videoURL);
        // The progress bar is shown while the new video path loads; lastPlayedId records this post
        // for the scroll rule.
        playingItemHolder.mProgressBar.setVisibility(View.VISIBLE);
		lastPlayedId = playingId;
        playingItemHolder.mVideoView.setVideoPath(playingItemHolder.videoURL);
	}
	private void stopVideoPlaying()
	{
        // Only acts while playing: it shows the still image again, stops playback and rewinds to
        // the start.
        if (isPlaying)
        {
			isPlaying = false;
			Log.d("Test",  "Stop Playing->PostId=" + playingId);
	        if (playingItemHolder != null)
	        {
                playingItemHolder.mImageViewPostMain.setVisibility(View.VISIBLE);
                playingItemHolder.mVideoView.stopPlayback();
                playingItemHolder.mVideoView.seekTo(0);
	        }
        }
	}
	
	public class FeedListViewScrollListener implements AbsListView.OnScrollListener
	{
		private int visibleItems = 0;
    	@Override
    	public void onScrollStateChanged(AbsListView view, int scrollState)
    	{
    		
    	}
    	@Override
    	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    	{
    		int postTop, postHeight, listViewHeight;
    		FeedItemHolder holder;
    		ImageView image;
    		
    		visibleItems = visibleItemCount;
    		listViewHeight = mLViewFeeds.getHeight();
    		
    		// Before layout the list has no height, so no visibility test is possible.
    		if (listViewHeight <= 0)	return;

    		// For Playing/Stop the Video
    		for(int i = 0; i < visibleItems;i++)
    		{
    			View currentView = view.getChildAt(i);
    			holder = (FeedItemHolder)currentView.getTag();
    			// Rows without a holder, and rows that are not videos, are skipped.
    			if (holder == null)	continue;
    			if (holder.videoType == false)	continue;
    			
    			image = holder.mImageViewPostMain;
    			// Gives the image's top relative to the list: its offset inside the row plus the
    			// row's offset.
    			postTop = image.getTop() + currentView.getTop();
    			postHeight = image.getHeight();

    			// The play threshold; for a 400 px image this is 300 px of the image visible.
    			int threeQuarterHeight = image.getHeight() * 3 / 4; 

    			// When the image top is above the list, its visible bottom part must reach the
    			// threshold; otherwise the space from its top to the list bottom must. For
    			// example, with a 1000 px list and postTop 750, only 250 px fit, below 300.
    			if ((postTop < 0 && postTop + postHeight >= threeQuarterHeight) || 
    					(postTop >= 0 && listViewHeight - postTop >= threeQuarterHeight))
    			{
    				// If another post is already playing, switch to this one; either way the first
    				// qualifying row ends the scan.
    				if (isPlaying)
    				{
    					if (holder.feedPostId != null && !holder.feedPostId.contentEquals(playingId))
    					{
    						Log.d("Test", "First");
    						stopVideoPlaying();
    						playingId = holder.feedPostId;
    						startVideoPlaying(holder);
    					}
    					return;
    				}
    				else
    				{
	    				playingId = holder.feedPostId;
	    		        // Not playing, and this is the last post started: it stays stopped until a
	    		        // different post plays.
	    		        if (lastPlayedId != null && lastPlayedId.contentEquals(playingId))
	    				{
	    					Log.d("Test",  "Last Playing Id = " + lastPlayedId + ", Playing Id = " + playingId);
	    					return;
	    				}
	    		        
		                Log.d("Test", "Second");
		                startVideoPlaying(holder);
    				}

                    return;
    			}
    			else
    			{
    				if (isPlaying && holder.feedPostId != null && holder.feedPostId.contentEquals(playingId))
    				{
    					// The stop threshold is half the play threshold (150 px for a 400 px
    					// image), so a video between 150 and 300 px visible neither starts nor
    					// stops.
    					if ((postTop < 0 && postTop + postHeight <= threeQuarterHeight / 2) || 
    							(postTop >= 0 && listViewHeight - postTop <= threeQuarterHeight / 2))
    					{
    						stopVideoPlaying();
    					}
    					
    					// The scan ends at the currently playing row whether or not it was
    					// stopped.
    					return;
    				}
    			}
    		}
    	}
	}

}
