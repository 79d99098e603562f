/*
 * Shows the favorited-posts feed in a pull-to-refresh list and plays the video row that is mostly
 * on screen. Feed pages come from a PostsFilter on worker threads and are handed back on the main
 * thread, where mFeedsArray replaces the adapter's list. The row button callbacks edit that same
 * array by index and push it back to the adapter. Playback state (isPlaying, playingId,
 * lastPlayedId, playingItemHolder) is shared by the scroll listener, the play button and onPause,
 * and is started and stopped through startVideoPlaying and stopVideoPlaying.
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

public class FavoritedFragment extends Fragment 
								implements BaseFeedsAdapter.OnFeedsButtonClickListener,
											XListView.IXListViewListener{
	
	private static View mMainView;

	private ProgressBar mProgressBarNetworking;
	/**
	 * All three load paths (first load, refresh, load more) call this one filter, and each returns
	 * the array that becomes mFeedsArray.
	 */
	private PostsFilter mPostsFilter = new PostsFilter("favoritedposts");
	
	private XListView mLViewFeeds;
	private BaseFeedsAdapter mAdapterMyWorldFeedsList;
	
	/**
	 * Row data for the adapter; the button callbacks index into it with adapter positions, so it
	 * must be the same array last passed to setFeedsList.
	 */
	private SafeJSONArray 	mFeedsArray;
	
	//video play functions...
	private boolean isPlaying = false;
    /**
     * playingId is the post the scroll listener compares rows against; lastPlayedId outlives
     * stopVideoPlaying, so a stopped video is not restarted automatically when its row becomes
     * visible again.
     */
    private String playingId = null;
    private String lastPlayedId = null;
    /**
     * Row holder last given the video; stopVideoPlaying uses it to restore the thumbnail and
     * rewind, and it is not cleared afterwards.
     */
    public FeedItemHolder playingItemHolder = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favorited_feeds, container, false);
		
		mMainView = view;
		
		mProgressBarNetworking = (ProgressBar)mMainView.findViewById(R.id.progressBar);
		mLViewFeeds = (XListView)mMainView.findViewById(R.id.listview_posts);
		// Enables the footer load that calls onLoadMore; the next line makes this fragment the
		// listener for both refresh and load-more.
		mLViewFeeds.setPullLoadEnable(true);
		mLViewFeeds.setXListViewListener(this);
		// The adapter is attached to the list only once the first page arrives in
		// displayFeedsList.
		mAdapterMyWorldFeedsList = new BaseFeedsAdapter(getActivity());
		mLViewFeeds.setOnScrollListener(new FeedListViewScrollListener());
		
		mMainView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
	
				// The fragment is removed directly with a slide-out animation rather than popped
				// from the back stack.
				getActivity().getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
				.remove(FavoritedFragment.this).commit();
			}
		});
		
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
		
		// Stops any video so it does not keep running while the fragment is paused.
		stopVideoPlaying();
	}
	
	
	@Override
	public void onDestroy() {
		
		System.gc();
		
		super.onDestroy();
	}
	
	
	private void displayFeedsList(){
		
		// The progress bar is hidden again only in the main-thread callback after the first load.
		mProgressBarNetworking.setVisibility(ProgressBar.VISIBLE);
		
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						// The load runs off the main thread; the field written here is read in the
						// posted runnable, which runs after this write.
						mFeedsArray = mPostsFilter.firstLoadPosts();
						MacrosManager.manager().performOnMainThread(new Runnable() {
							@Override
							public void run() {
								mProgressBarNetworking.setVisibility(ProgressBar.GONE);
								mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
								mAdapterMyWorldFeedsList.setFeedsButtonClickListener(FavoritedFragment.this);
								mLViewFeeds.setAdapter(mAdapterMyWorldFeedsList);
							}
						});
					}
				}
			).start();
	}
	
	
	
	/**
	 * Chooses which video row should play as the list scrolls, with hysteresis: a video starts
	 * once three quarters of its thumbnail height is on screen and the playing one stops only when
	 * at most three eighths remain. Example: a 400 px thumbnail starts at 300 px visible and stops
	 * at 150 px or less; between these it keeps its state. The loop acts on the first video row
	 * that starts or stops playback and then breaks.
	 */
	public class FeedListViewScrollListener implements AbsListView.OnScrollListener{

		private int visibleItems = 0;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			visibleItems = visibleItemCount;
            final int listViewHeight = mLViewFeeds.getHeight();
            
            
            // Before the first layout the height is 0 and none of the visibility math applies.
            if(listViewHeight <= 0) return;
            
            for(int i = 0; i < visibleItems; ++ i){
                    // getChildAt counts from the first visible row, so i is a screen position, not
                    // an adapter index.
                    View feedCellView = view.getChildAt(i);
                    FeedItemHolder holder = (FeedItemHolder)feedCellView.getTag();
                    if(holder==null || !holder.videoType) continue;
                    else{
                            ImageView thumbView = holder.mImageViewPostMain;
                            
                            // Thumbnail top in list coordinates: its offset inside the row plus
                            // the row's offset in the list; a negative value means it is cut off
                            // above the list's top.
                            int thumbTop = thumbView.getTop() + feedCellView.getTop();
                            int thumbHeight = thumbView.getHeight();
                            // Integer math, so a 402 px thumbnail gives 301.
                            int thumbVisible = thumbHeight*3/4;
                            
                            // True when the row is not visible enough to start: for a thumbnail
                            // cut off at the top, its visible lower part is under thumbVisible;
                            // otherwise the space from its top to the list bottom is under
                            // thumbVisible.
                            if(!(thumbTop<0&&thumbTop+thumbHeight>=thumbVisible)&&
                               !(thumbTop>=0&&listViewHeight-thumbTop>=thumbVisible)){
                                    if(isPlaying&&holder.feedPostId!=null&&holder.feedPostId.contentEquals(playingId)){
                                            // The playing video keeps going while more than half
                                            // the start threshold is still visible; breaking here
                                            // stops later rows from being examined.
                                            if(!((thumbTop<0&&thumbTop+thumbHeight<=thumbVisible/2)||
                                              (thumbTop>=0&&listViewHeight-thumbTop<=thumbVisible/2)))
                                            {
                                                    break;
                                            }                                               
                                            stopVideoPlaying();
                                            break;
                                    }
                            }else{
                                    // Enough of this row is visible; a different playing video is
                                    // switched to this row, and if this row already plays nothing
                                    // changes.
                                    if(isPlaying){
                                            if(holder.feedPostId!=null&&!holder.feedPostId.contentEquals(playingId)){
                                                    Log.d("Test", "First");
                                                    stopVideoPlaying();
                                                    playingId = holder.feedPostId;
                                                    startVideoPlaying(holder);
                                                    break;
                                            }
                                            break;
                                    }else{
                                            // playingId is updated before the guard below, even
                                            // when no start follows.
                                            playingId = holder.feedPostId;
                                            // The last played post does not restart by scrolling
                                            // alone; the play button or another video starting
                                            // replaces lastPlayedId.
                                            if(lastPlayedId!=null&&lastPlayedId.contentEquals(playingId)){                                          
                                                    Log.d("Test", "Last Playing Id = "+lastPlayedId+", Playing Id = "+playingId);
                                                    break;
                                            }
                                            Log.d("Test", "Second");
                                            startVideoPlaying(holder);
                                            break;
                                    }
                            }
                    }
            }
		}
	}
	
	public FavoritedFragment() {
		
	}
	
	@Override
	public void onVoteButtonClicked(int index, int you_like, int like_count) {
		System.out.println("Here, like button clicked");
		
		// The index is an adapter position into mFeedsArray; the row object is updated, set back,
		// and the whole list is handed to the adapter again.
		SafeJSONObject tempPostData = mFeedsArray.getJSONObject(index);
		// you_like below 10 carries a vote state with its like count; 10 and above updates the
		// favorite flag instead, where exactly 10 stores "Y" and any other value stores "N".
		if (you_like < 10) {
			tempPostData.putInt("you_like", you_like);
			tempPostData.putInt("like_count", like_count);
		} else
			tempPostData.putString("you_favorite", (you_like == 10) ? "Y" : "N");
		
		mFeedsArray.setJSONObject(index, tempPostData);
		mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
	}


	@Override
	public void onMoreButtonClicked(int index, boolean showMoreMenu) {
		
		SafeJSONObject tempPostData = mFeedsArray.getJSONObject(index);
		// The menu's open state is stored on the post itself, and the list is handed back to the
		// adapter.
		tempPostData.putBoolean("show_more_menu", showMoreMenu);
		
		mFeedsArray.setJSONObject(index, tempPostData);
		mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
	}

	@Override
	public void onMoreMenuItemClicked(int index, int item) {
		
		// Negative indexes are ignored, and item values other than 0, 1 and 2 do nothing.
		if(index<0) return;
		if(item==0){
			//report
			mFeedsArray.removeJSONObject(index);
			mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
		}else if(item==1){
			//see in a map
			DataKeeper.keeper().mSelectedPost = mFeedsArray.getJSONObject(index);
			AppUtilities.transferFragment(getActivity(), new SeeOnMapFragment(), true);
		}else if(item==2){
			//take me here
			DataKeeper.keeper().mSelectedPost = mFeedsArray.getJSONObject(index);
			AppUtilities.transferFragment(getActivity(), new TakeMeHereFragment(), true);
		}		
	}
	
	
	@Override
	public void onGoProfileClicked(String userId) {
		Intent intent = new Intent(getActivity(), ProfileActivity.class);
		intent.putExtra("user_id", userId);
		// The profile is opened by user id, with an empty user name.
		intent.putExtra("user_name", "");
		
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		
	}

	
	@Override
	public void onPlayClicked(int index, View view) {
		FeedItemHolder holder = (FeedItemHolder) view.getTag();
		// This starts the tapped row directly, without the visibility checks, after stopping a
		// video already playing.
		stopVideoPlaying();
		playingId = holder.feedPostId;
		startVideoPlaying(holder);
	}


	@Override
	public void onShowFollowerButtonClicked() {
		
	}

	@Override
	public void onShowFollowingButtonClicked() {
		
	}

	@Override
	public void onProfileFollowButtonClicked(String userId) {
		
	}


	@Override
	public void onLinkTextClicked(String linkString) {
		//here, we will jump to the new screen with user slider or post filtered with hashtags	
		
		if(linkString.length()>0){
			
			// Links starting with @ open a profile by user name and links starting with # open the
			// tag feed; a link that is only the marker, or starts with anything else, is ignored.
			if(linkString.subSequence(0, 1).equals("@")){
	
				String userName = linkString.substring(1);
				if(userName.length() > 0){
					
					Intent intent = new Intent(getActivity(), ProfileActivity.class);
					intent.putExtra("user_name", userName);
					
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}else if(linkString.subSequence(0, 1).equals("#")){
	
				String tagName = linkString.substring(1);
				
				if(tagName.length() > 0){
					
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
					
					PostsForTagFragment fragment = new PostsForTagFragment();
					// The tag is passed with its leading #, not the trimmed tagName.
					fragment.setTagName(linkString);
					// Added over the main frame with a back stack entry, so back returns to this
					// screen.
					ft.add(R.id.framelayout_main, fragment);
					ft.addToBackStack("");
					ft.commit();
				}
			}
		}
	}

	@Override
	public void onSwipeLeft() {
	}


	@Override
	public void onSwipeRight() {
		
		getActivity().getSupportFragmentManager()
		.beginTransaction()
		.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
		.remove(this).commit();
	}

	@Override
	public void onRefresh() {
		
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						// The returned array replaces mFeedsArray outright.
						mFeedsArray = mPostsFilter.loadInsertNewPosts();
						MacrosManager.manager().performOnMainThread(new Runnable() {
							@Override
							public void run() {								
								mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
								onLoad();
							}
						});
					}
				}
			).start();
	}

	@Override
	public void onLoadMore() {

		new Thread(
				new Runnable() {
					@Override
					public void run() {
						mFeedsArray = mPostsFilter.loadAppendMorePosts();
						MacrosManager.manager().performOnMainThread(new Runnable() {
							@Override
							public void run() {
								mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
								onLoad();
							}
						});
					}
				}
			).start();
	}
	
	/**
	 * Ends both the header refresh and the footer load-more indicators, since onRefresh and
	 * onLoadMore share this completion.
	 */
	private void onLoad(){
		mLViewFeeds.stopRefresh();
		mLViewFeeds.stopLoadMore();
	}
	
	/**
	 * Callers set playingId first, and it is copied into lastPlayedId here; the holder's progress
	 * bar is shown and its VideoView is given the post's URL.
	 */
	private void startVideoPlaying(FeedItemHolder holder){
        Log.d("Test", "Start Playing->PostId="+playingId);
        isPlaying = true;

        playingItemHolder = holder;
        
        Log.d("video", playingItemHolder.videoURL);
        playingItemHolder.mProgressBar.setVisibility(ProgressBar.VISIBLE);
        lastPlayedId = playingId;
        playingItemHolder.mVideoView.setVideoPath(playingItemHolder.videoURL);
        
	}
	
	/**
	 * Does nothing unless isPlaying; otherwise shows the thumbnail again, stops the video and
	 * rewinds it, leaving playingItemHolder and both ids in place.
	 */
	private void stopVideoPlaying(){
        if(isPlaying){
            isPlaying = false;
            Log.d("Test", "Stop Playing->PostId="+playingId);

            if(playingItemHolder!=null){
            	playingItemHolder.mImageViewPostMain.setVisibility(ImageView.VISIBLE);
            	playingItemHolder.mVideoView.stopPlayback();
            	playingItemHolder.mVideoView.seekTo(0);
            }
      }
	}
}
