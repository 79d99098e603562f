/*
 * Shows the post feed, loading pages through a PostsFilter on background threads and handing each
 * result to the BaseFeedsAdapter on the main thread via MacrosManager. The fragment is also the
 * adapter's row-button listener, the XListView's pull-to-refresh and load-more listener, and the
 * HttpUpload progress listener. When the view is created it may first jump to a pending
 * notification target, then wires buttons, shows the unread count, loads the feed and starts
 * uploading the last captured media if DataKeeper flags it. Cross-screen state (flags, selected
 * post, last media) lives in the DataKeeper singleton. A scroll listener auto-plays the video row
 * that is mostly on screen and stops it once it is mostly off.
 */
package com.jalnevik.walbum.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.jalnevik.walbum.utils.HttpUpload;
import com.jalnevik.walbum.utils.MacrosManager;

import java.io.File;

public class FeedsViewFragment extends Fragment implements BaseFeedsAdapter.OnFeedsButtonClickListener, XListView.IXListViewListener, HttpUpload.MediaUploadListener {


   /**
    * Static, so it holds the root view of whichever instance last ran onCreateView;
    * showNotifsNumber, setButtonListeners, uploadMediaToServer and onProgressUpdated look up child
    * views through it.
    */
   private static View mMainView;
    private TextView mLabelTitle;
    private TextView mLabelPoints;

    private XListView mLViewFeeds;
    private BaseFeedsAdapter mAdapterMyWorldFeedsList;
    private LinearLayout mLayoutUploading;
    private ProgressBar mProgressBarNetworking;

    private ImageView mUploadProgressBar;
    /**
     * Replaced by each load; the vote and menu handlers index into it with the adapter row
     * position, so it must match what the adapter was last given.
     */
    private SafeJSONArray mFeedsArray;

    /**
     * clearFilters on this object (from the title tap) resets it before a fresh first-page load.
     */
    private PostsFilter mPostsFilter = new PostsFilter("myworldposts");
   	DataKeeper mDataKeeper = DataKeeper.keeper();
    int originalProgressBarWidth;

    boolean[] showMoreMenu = new boolean[20];


	    /**
	     * True from startVideoPlaying until stopVideoPlaying; stopVideoPlaying does nothing while
	     * it is false.
	     */
	    private boolean isPlaying=false;
	    private String playingId = null;
	    /**
	     * Post id of the video most recently started; the scroll listener uses it to avoid
	     * restarting that same post after it was stopped.
	     */
	    private String lastPlayedId = null;
	    public FeedItemHolder playingItemHolder=null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every one of the 20 flags starts false on each view creation.
        for(int i=0;i<20;i++)
        {
        	showMoreMenu[i]=false;
        }

        View view = inflater.inflate(R.layout.fragment_feedsview, container, false);
        mLabelTitle = (TextView) view.findViewById(R.id.tvTitle);
        mLabelPoints = (TextView) view.findViewById(R.id.tvAdditionalPoints);
        mProgressBarNetworking = (ProgressBar) view.findViewById(R.id.progressBar);

        mLViewFeeds = (XListView) view.findViewById(R.id.listview_myworldfeeds);
        // Lets the list call onLoadMore at its bottom, in addition to onRefresh when pulled down.
        mLViewFeeds.setPullLoadEnable(true);
        mLViewFeeds.setXListViewListener(this);
        mLViewFeeds.setOnScrollListener(new FeedListViewScrollListener());

        mLayoutUploading = (LinearLayout) view.findViewById(R.id.layout_uploading);
        // Hidden until uploadMediaToServer finds pending media, and hidden again by
        // onUploadFinished.
        mLayoutUploading.setVisibility(View.INVISIBLE);
        mUploadProgressBar= (ImageView) view.findViewById(R.id.imgvUploadingBar);

        mAdapterMyWorldFeedsList = new BaseFeedsAdapter(getActivity());
        mLViewFeeds.setAdapter(mAdapterMyWorldFeedsList);

        // Must be set before the helper calls below, since they find their views through
        // mMainView.
        mMainView = view;

        // Runs before the feed loads and may switch straight to another fragment.
        showNewNotification();
        setButtonListeners();
        showNotifsNumber();
        displayFeedsList();

        //Send Last Uploaded Media to Server
        uploadMediaToServer();

        return view;
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	// Done here rather than in onCreateView so the alert is built once the view exists.
    	checkVersion();
    }

    /**
     * Prompts only when both version strings are non-empty and AppUtilities.compareVersions ranks
     * the installed one lower than the one in the user profile.
     */
    private void checkVersion()
    {
    	String curVersion=DataKeeper.keeper().mCurVersion;
    	String newVersion=DataKeeper.keeper().mUserProfileInfo.getString("android_version");
    	if(curVersion!=null && newVersion!=null && 
    		!curVersion.equals("") && !newVersion.equals("") && AppUtilities.compareVersions(curVersion, newVersion)<0)
    	{
    		new AlertDialog.Builder(getActivity())
            .setTitle("Nhere")
            .setIcon(R.drawable.app_icon)
            .setMessage("Nhere v." + newVersion + " is now available. \nPlease upgrade your app with new version.")
            .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // Opens the app's store listing through the market: URI for this package.
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.jalnevik.walbum")));
                }
            })
            .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            })
            .show();
    	}
    }
    @Override
	public void onPause()
    {
		super.onPause();
		// Stops any row video so it doesn't keep running while the fragment is not in front.
		stopVideoPlaying();
    }
    
    @Override
	public void onResume()
    {
		super.onResume();
    }
    
    @Override
    public void onDestroy()
    {
        // Only a request to the VM to collect; it does not force one.
        System.gc();
        super.onDestroy();

    }

    /**
     * The title tap resets the filter and reloads from the first page, then asks the main activity
     * to refresh the tab's new-posts count.
     */
    public void setButtonListeners()
    {
        mLabelTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	mPostsFilter.clearFilters();
                displayFeedsList();
                mDataKeeper.mMainActivity.showNewPostsCountOnTab();
            }
        });

        Button btnNotif = (Button)(mMainView.findViewById(R.id.btn_notification));
        btnNotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtilities.transferFragment(getActivity(), new NotificationsListFragment(), true);
            }
        });
    }

    public void displayFeedsList()
    {
        // Made visible here and hidden only when a non-null result arrives.
        mProgressBarNetworking.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
            	// Written on the worker thread and read by the main-thread runnable below; on a
            	// null result nothing is posted and the spinner stays shown.
            	mFeedsArray = mPostsFilter.firstLoadPosts();

                if(mFeedsArray != null) {
                    MacrosManager.manager().performOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBarNetworking.setVisibility(View.GONE);
                            mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
                            // Set after the list on every load, so the adapter always reports
                            // button taps back here.
                            mAdapterMyWorldFeedsList.setFeedsButtonClickListener(FeedsViewFragment.this);
                            if(getActivity()!=null){
                            	// The rate-us prompt needs the stored visit_count to be exactly
                            	// 10, the first-on-feeds flag still set, and dontshowrateagain not
                            	// stored as true; a count of 9 or 11 shows nothing.
                            	if(DataKeeper.keeper().readIntFromPreference(getActivity(), "visit_count")==10 &&
                            			DataKeeper.keeper().m_bFirstOnFeeds){
                                	if(!DataKeeper.keeper().readBooleanFromPreference(getActivity(), "dontshowrateagain"))
                                	{
                                   		showRateUsDialog();
                                	}
                            	}
                            	// Cleared once the rows of the first display are bound (they ask
                            	// for the proximity popup), so later reloads never prompt again.
                            	mLViewFeeds.post(new Runnable() {
                            		public void run() { DataKeeper.keeper().m_bFirstOnFeeds=false; }
                            	});
                            }

                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onRefresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
            	mFeedsArray = mPostsFilter.loadInsertNewPosts();

                MacrosManager.manager().performOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
                        onLoad();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onLoadMore() {
        new Thread(new Runnable() {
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
        }).start();
    }

    /**
     * Stops both indicators, so one helper serves both onRefresh and onLoadMore.
     */
    private void onLoad() {
        mLViewFeeds.stopRefresh();
        mLViewFeeds.stopLoadMore();
    }

    @Override
    public void onVoteButtonClicked(int position, int you_like, int like_count) {
        SafeJSONObject tempPostData = mFeedsArray.getJSONObject(position);
		if(you_like<10){
			DataKeeper.showPointsGuideDialog(getActivity(), 1);
            tempPostData.putInt("you_like", you_like);
            tempPostData.putInt("like_count", like_count);
            mFeedsArray.setJSONObject(position, tempPostData);
        }
        else{
        	tempPostData.putString("you_favorite", (you_like==10)?"Y":"N");
			DataKeeper.showPointsGuideDialog(getActivity(), 1002);
			mFeedsArray.setJSONObject(position, tempPostData);
			mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
        }
    }

    @Override
	public void onMoreButtonClicked(int position, boolean more) {
		SafeJSONObject tempPostData = mFeedsArray.getJSONObject(position);
		tempPostData.putBoolean("show_more_menu", more);
		mFeedsArray.setJSONObject(position, tempPostData);
		mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
	}

	@Override
    public void onMoreMenuItemClicked(int position ,int selectedIndex) {
        if(selectedIndex == 0) {
        	if(position == -1){
        		// The popup needs visit_count to be exactly 1 and the first-on-feeds flag still
        		// set.
        		if(DataKeeper.keeper().readIntFromPreference(getActivity(), "visit_count")==1 && DataKeeper.keeper().m_bFirstOnFeeds){
        			showProximityDialog();
        			// Cleared here so a later -1 request does not show the popup again.
        			DataKeeper.keeper().m_bFirstOnFeeds=false;
                }
        	}
        	else if(position == -2){
        		DataKeeper.showPointsGuideDialog(getActivity() ,1001);
        	}
        	else{
            	// mFeedsArray is the filter's list, so removing the post there takes it off
            	// the shown list and keeps the filter's count in step.
            	mPostsFilter.removePostFromList(position);
            	mAdapterMyWorldFeedsList.setFeedsList(mFeedsArray);
        	}
        }
        else if(selectedIndex == 1) {
        	mDataKeeper.mSelectedPost=mFeedsArray.getJSONObject(position);
        	AppUtilities.transferFragment(getActivity(), new SeeOnMapFragment(), true);
        } else if(selectedIndex == 2) {
        	mDataKeeper.mSelectedPost=mFeedsArray.getJSONObject(position);
        	AppUtilities.transferFragment(getActivity(), new TakeMeHereFragment(), true);
        }
    }

    @Override
    public void onGoProfileClicked(String userId) {
    	Intent intent = new Intent(getActivity(), ProfileActivity.class);  
	 	intent.putExtra("user_id",userId);
	 	intent.putExtra("user_name","");
		startActivity(intent); 
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onShowFollowerButtonClicked() {

    }

    @Override
    public void onShowFollowingButtonClicked() {

    }

    @Override
    public void onLinkTextClicked(String link) {
        // The first character picks the target: "@bob" opens the profile named "bob", "#food"
        // opens the tag screen. A bare "@" or "#" and links starting with anything else do
        // nothing.
        if(link.length()>0){
        	
        	if(link.subSequence(0, 1).equals("@")){
	            //Open user profile
	            String username = link.substring(1);
	
	            if(username.length()>0)
	            {		           
		           	Intent intent = new Intent(getActivity(), ProfileActivity.class);  
		           	intent.putExtra("user_id","");
		           	intent.putExtra("user_name",username);
		   			startActivity(intent);
		           	getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	            }
        	} 
        	else if(link.subSequence(0, 1).equals("#")){
                //Open posts for the tag
                String tag= link.substring(1);
	
	            if(tag.length()>0)
	            {
	            	PostsForTagFragment frag=new PostsForTagFragment();
		           	// Gets the whole link including the leading "#", not the stripped tag used for
		           	// the empty check.
		           	frag.setTagName(link);
		           	AppUtilities.transferFragment(getActivity(), frag, true);
	            }
        	}
        }
    }

    @Override
    public void onProfileFollowButtonClicked(String userId) {

    }
    
    @Override
    public void onSwipeLeft() {
        // Left swipe opens the favourites screen; right swipe is ignored.
        AppUtilities.transferFragment(getActivity(), new FavoritedFragment(), true);
    }
    
    @Override
    public void onSwipeRight() {
    }
    
    @Override
	public void onPlayClicked(int position, View view) {
    	stopVideoPlaying();
    	playingItemHolder=(FeedItemHolder)view.getTag();
    	playingId=playingItemHolder.feedPostId;
    	startVideoPlaying(playingItemHolder);
    }



	    /**
	     * Records the holder and ids, shows the row's progress bar and gives its VideoView the
	     * URL; lastPlayedId remembers this post for the scroll listener.
	     */
	    private void startVideoPlaying(FeedItemHolder holder){
	    	Log.d("Test", "Start Playing->PostId=" + playingId);
	    	isPlaying=true;
	    	playingItemHolder=holder;
	    	Log.d("video", playingItemHolder.videoURL);
	        playingItemHolder.mProgressBar.setVisibility(View.VISIBLE);
	        lastPlayedId=playingId;
	        playingItemHolder.mVideoView.setVideoPath(playingItemHolder.videoURL);
	    }
	    
    /**
     * Title-less dialog on a transparent window: tapping the backdrop layout dismisses it, the
     * mile button toggles the stored proximity, and the more button opens the settings screen.
     */
    private void showProximityDialog(){
        final Dialog dialog = new Dialog(getActivity());
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.dialog_proximity_popup);
    	dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    	dialog.setCanceledOnTouchOutside(true);
    	
    	FrameLayout btnLayoutProximity = (FrameLayout)dialog.findViewById(R.id.layout_proximity_popup);
    	btnLayoutProximity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    	
    	final Button btnProximityMile = (Button)dialog.findViewById(R.id.btnProximityMile);
    	btnProximityMile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A value of 0 becomes 1; any other value, for example 1 or 5, becomes 0, and the
				// button image is swapped to match.
				if(DataKeeper.keeper().mProximity==0){
					DataKeeper.keeper().changeProximity(getActivity(), 1);
					btnProximityMile.setBackgroundResource(R.drawable.proximity_popup_1mile);
					
				}
				else{
					DataKeeper.keeper().changeProximity(getActivity(), 0);
					btnProximityMile.setBackgroundResource(R.drawable.proximity_popup_0mile);
				}
			}
		});
    	
    	ImageButton btnProximityMore = (ImageButton)dialog.findViewById(R.id.btnProximityMore);
    	btnProximityMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				AppUtilities.transferFragment(getActivity(), new MoreViewFragment(), true);
			}
		});
    	
    	dialog.show();	
	}
    
    /**
     * Same dialog style as the proximity popup: backdrop tap dismisses, contact opens the
     * problem-report screen, rating opens the store listing.
     */
    private void showRateUsDialog(){
        final Dialog dialog = new Dialog(getActivity());
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.dialog_rateus_popup);
    	dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    	dialog.setCanceledOnTouchOutside(true);

    	FrameLayout btnLayoutRateUs = (FrameLayout)dialog.findViewById(R.id.layout_rateus_popup);
    	btnLayoutRateUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    	
    	ImageButton btnContactUs = (ImageButton)dialog.findViewById(R.id.btnContactUs);
    	btnContactUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				AppUtilities.transferFragment(getActivity(), new ReportProblemViewFragment(), true);
			}
		});
    	
    	ImageButton btnGiveRating = (ImageButton)dialog.findViewById(R.id.btnGiveRating);
    	btnGiveRating.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.jalnevik.walbum")));
			}
		});
    	
    	dialog.show();
	}
    
    private void showNewNotification(){

    	// A non-zero status is a pending notification: 1 with a non-empty selected post id opens
    	// that post, any other non-zero case opens share settings. The status is reset to 0
    	// afterwards so the redirect happens once.
    	if(DataKeeper.keeper().mNotifStatus!=0){
    		if(DataKeeper.keeper().mNotifStatus==1 &&
    			DataKeeper.keeper().mSelectedPostId!=null && !DataKeeper.keeper().mSelectedPostId.equals("")){
    			
    			PostDetailFragment frag = new PostDetailFragment();
    			frag.postId=DataKeeper.keeper().mSelectedPostId;
    			AppUtilities.transferFragment(getActivity(), frag, true);
    		}
    		else{
				AppUtilities.transferFragment(getActivity(), new ShareSettingsViewFragment(), true);
    		}
    		DataKeeper.keeper().mNotifStatus=0;
    	}
    }

    public void showNotifsNumber()
    {
        TextView labelNewNotifsNum = (TextView) mMainView.findViewById(R.id.tvNewNotifsNum);
        // Zero or a negative count shows an empty label instead of a number.
        if(mDataKeeper.m_nNewNotifCount > 0)
        {
            labelNewNotifsNum.setText(Integer.toString(mDataKeeper.m_nNewNotifCount));
        }
        else
        {
            labelNewNotifsNum.setText("");
        }
    }

    public void showGetVotePoints()
    {
        // Plays the "+ 1" animation over the points label and shows guide dialog 2.
        mDataKeeper.showAnimationAlertView(mLabelPoints, "+ 1");
		DataKeeper.showPointsGuideDialog(getActivity(), 2);
    }

    private void stopVideoPlaying()
    {
	    	// Restores the poster image and rewinds the video; playingId and lastPlayedId are kept
	    	// for the scroll listener.
	    	if(isPlaying ){
	       	 isPlaying = false;
	       	 Log.d("Test", "Stop Playing->PostId=" + playingId);
	       	 if (playingItemHolder!=null){
	       		 playingItemHolder.mImageViewPostMain.setVisibility(View.VISIBLE);
	       		playingItemHolder.mVideoView.stopPlayback();
	       		 playingItemHolder.mVideoView.seekTo(0);
	       	 }
	         }
    }
    
    public void uploadMediaToServer()
    {
    	// Runs only when DataKeeper flags pending media; the uploading strip shows with the
    	// captured bitmap as thumbnail.
    	if(mDataKeeper.m_bWillUploadLastTakenMedia==true){
    		mLayoutUploading.setVisibility(View.VISIBLE);
    		((ImageView) mMainView.findViewById(R.id.imgvUploadMedia)).setImageBitmap(mDataKeeper.mLastTakenPhoto);

    		// boost_distance is raised to at least 1.0: a missing value or 0.4 becomes "1.0",
    		// while 2.5 is kept.
    		if(mDataKeeper.mLastTakenMediaInfo.getString("boost_distance")==null || mDataKeeper.mLastTakenMediaInfo.getDouble("boost_distance")<1.0){
    			mDataKeeper.mLastTakenMediaInfo.putString("boost_distance","1.0");
    		}
    		// Photos are sent from the fixed lastphoto.jpg under the media directory; any other
    		// type sends the photo and video stored under the media's time with the two-file
    		// constructor. Progress and completion come back through onProgressUpdated and
    		// onUploadFinished.
    		if(mDataKeeper.mLastTakenMediaInfo.getString("type").equals("photo")){
    			File directory = new File(DataKeeper.keeper().mMediaDirectory);
    			String filePath = directory + "/image/lastphoto.jpg";
    			new HttpUpload(this, filePath, mDataKeeper.mLastTakenMediaInfo.getString("contents"), mDataKeeper.mLastTakenMediaInfo.getString("address"), mDataKeeper.mLastTakenMediaInfo.getString("lat"), mDataKeeper.mLastTakenMediaInfo.getString("long"), mDataKeeper.mLastTakenMediaInfo.getString("time"), mDataKeeper.mLastTakenMediaInfo.getString("category"), mDataKeeper.mLastTakenMediaInfo.getString("visibility"), mDataKeeper.mLastTakenMediaInfo.getString("leave_map"), mDataKeeper.mLastTakenMediaInfo.getString("share_facebook"), mDataKeeper.mLastTakenMediaInfo.getString("share_twitter"), mDataKeeper.mLastTakenMediaInfo.getString("boost_distance"), mDataKeeper.mLastTakenMediaInfo.getString("publish_requested_time")).execute();
        	}
            else
            {
				new HttpUpload(this, mDataKeeper.getStoredMediaPath("photo",mDataKeeper.mLastTakenMediaInfo.getString("time")), mDataKeeper.getStoredMediaPath("video",mDataKeeper.mLastTakenMediaInfo.getString("time")), mDataKeeper.mLastTakenMediaInfo.getString("contents"), mDataKeeper.mLastTakenMediaInfo.getString("address"), mDataKeeper.mLastTakenMediaInfo.getString("lat"), mDataKeeper.mLastTakenMediaInfo.getString("long"), mDataKeeper.mLastTakenMediaInfo.getString("time"), mDataKeeper.mLastTakenMediaInfo.getString("category"), mDataKeeper.mLastTakenMediaInfo.getString("visibility"), mDataKeeper.mLastTakenMediaInfo.getString("leave_map"), mDataKeeper.mLastTakenMediaInfo.getString("share_facebook"), mDataKeeper.mLastTakenMediaInfo.getString("share_twitter"), mDataKeeper.mLastTakenMediaInfo.getString("boost_distance"), mDataKeeper.mLastTakenMediaInfo.getString("publish_requested_time")).execute();
	        }
    	}
    }
    
    @Override    
    public void onProgressUpdated(final float fPercentage) 
    {
    	// The background bar's width is re-read each time and scaled by the percentage: a 400 px
    	// back bar at 25 gives a 100 px bar.
    	originalProgressBarWidth=mMainView.findViewById(R.id.imgvUploadingBarBack).getWidth();
    	mUploadProgressBar.setLayoutParams(new FrameLayout.LayoutParams((int)(originalProgressBarWidth*fPercentage/100), mUploadProgressBar.getHeight()));
    	
    }    

    @Override    
    public void onUploadFinished(int points, int postId)
    {
    	// Collapses the bar to zero width and hides the strip, then reloads the feed so the new
    	// post appears and shows the points earned.
    	mUploadProgressBar.setLayoutParams(new FrameLayout.LayoutParams(0, mUploadProgressBar.getHeight()));
    	mLayoutUploading.setVisibility(View.INVISIBLE);
    	displayFeedsList();
        DataKeeper.showPointsGuideDialog(getActivity() ,points);
    	mDataKeeper.showAnimationAlertView(mLabelPoints, "+ " + Integer.toString(points));
        
    	// Replaced with an empty object and the flag cleared, so the next onCreateView does not
    	// upload the same media again.
    	mDataKeeper.mLastTakenMediaInfo=null;
		mDataKeeper.mLastTakenMediaInfo=new SafeJSONObject();
		mDataKeeper.mLastTakenPhoto=null;
		mDataKeeper.m_bWillUploadLastTakenMedia=false;
    }
    
    /**
     * Auto-play driver: walks the visible rows from the top and acts on the first video row whose
     * decision ends the loop, so at most one video is started per scroll event.
     */
    public class FeedListViewScrollListener implements AbsListView.OnScrollListener{
    	private int visibleItems=0;
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    visibleItems=visibleItemCount;
			View feedCellView;
	        int feedCellTop;
	        int listViewHeight = mLViewFeeds.getHeight();

            if (listViewHeight > 0){
		        for (int i = 0; i < visibleItems; i++) {
		        	feedCellView = view.getChildAt(i);
	        		FeedItemHolder holder=(FeedItemHolder)feedCellView.getTag();
	        		// Rows without a holder tag, such as list header or footer views, and
	        		// non-video rows are skipped.
	        		if(holder==null || !holder.videoType){
	        			continue;
	        		}
	        		ImageView postImgView=holder.mImageViewPostMain;
	        		feedCellTop = postImgView.getTop() + feedCellView.getTop(); //top of the post image within the list
	        		int feedCellHeight=postImgView.getHeight();
	        		// Three quarters of the post image height is the on-screen amount needed to
	        		// play.
	        		int playHeight=feedCellHeight*3/4;
	        		// A row qualifies if its image starts above the list with at least playHeight
	        		// still visible, or starts inside with at least playHeight of list below its
	        		// top. With a 400 px image (playHeight 300): top -80 leaves 320 visible and
	        		// plays; top -150 leaves 250 and does not.
	        		if ((feedCellTop < 0 && feedCellTop + feedCellHeight >= playHeight) || (feedCellTop >= 0 && listViewHeight - feedCellTop >= playHeight)) {
	        			if(isPlaying){ 
	        				// If another post is playing it is stopped and this row takes over; if
	        				// this row is already playing nothing changes.
	        				if (holder.feedPostId != null && !holder.feedPostId.contentEquals(playingId)){
	        					Log.d("Test","First");
	        					stopVideoPlaying();
	        					playingId = holder.feedPostId;
	        					startVideoPlaying(holder);
	        				}
	        			}
	        			else{
	        				playingId = holder.feedPostId;
	        				// When nothing is playing, the post that was last started is not
	        				// restarted, so a video stopped by scrolling stays stopped until
	        				// another video plays.
	        				if (lastPlayedId != null && lastPlayedId.contentEquals(playingId)){
	        					Log.d("Test","Last Playing Id = "+lastPlayedId+", Playing Id = "+playingId);
	        					break;
	        				}
	        				Log.d("Test","Second");
	        				startVideoPlaying(holder);
	        			}
	        			// The first qualifying video row ends the walk.
	        			break;
		        	}
	        		else{
	        			if(isPlaying){ 
		        			if (holder.feedPostId != null && holder.feedPostId.contentEquals(playingId)){
		        				// The playing row stops only when its visible part falls to half
		        				// of playHeight or less: 150 px for a 400 px image. Between 150
		        				// and 300 px it keeps playing, so small scrolls near the limit
		        				// don't toggle it.
		        				if( (feedCellTop < 0 && feedCellTop + feedCellHeight <= playHeight/2) || (feedCellTop >= 0 && listViewHeight - feedCellTop <= playHeight/2)){
			        				stopVideoPlaying();
			        			}
			        			break;
		        			}
	        			}
	        		}
		        }
            }
	            
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any change of scroll state hides the soft keyboard from the list's window.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	
    }
}
