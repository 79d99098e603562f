/*
 * Shows a single post with its author, caption, comments and post actions, and under it a paged
 * grid of the author's posts. onCreateView inflates the header and grid and calls loadPostData.
 * loadPostData fetches the post on a worker thread and then, on the main thread, calls
 * showPostData to fill the views and wire every listener, followed by loadProfilePosts for the
 * first grid page. Every network call runs on a new Thread and returns its result through
 * performOnMainThread. postData is the shared state that the like, favorite and comment handlers
 * update in place, and postId must be set before the view is created.
 */
package com.jalnevik.walbum.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.activities.OnSwipeTouchListener;
import com.jalnevik.walbum.activities.ProfileActivity;
import com.jalnevik.walbum.adapters.CommentAdapter;
import com.jalnevik.walbum.library.EmojiHandler;
import com.jalnevik.walbum.library.LinkEnabledTextView;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.library.TextLinkClickListener;
import com.jalnevik.walbum.listview.HeaderGridView;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppUtilities;
import com.jalnevik.walbum.utils.CustomTypefaceSpan;
import com.jalnevik.walbum.utils.MacrosManager;
import com.jalnevik.walbum.utils.MyConstants;
import com.jalnevik.walbum.utils.MyVideoPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PostDetailFragment extends Fragment implements TextLinkClickListener{

	/**
	 * Root of the fragment layout; it holds the title, the network progress bar, the grid and the
	 * like-point label.
	 */
	private View mMainView;
	/**
	 * Header of the grid, holding the post, its comments and the author's counts; every view in
	 * initHeaderView is looked up inside it.
	 */
	private View mHeaderView;
	
	private HeaderGridView mGridView;
	public ImageView   mImageViewPostMain, mImageViewProfile;
	private ImageView mImageViewAvatar;
	private TextView mTextViewCommentNumbers, mTextViewNumbers;
	private TextView mTextViewFullname, mTextViewUsername, mTextViewTimeLocation;
	private LinkEnabledTextView mTextViewLastFullComment;
	private ImageAdapter mImageAdapter;
	private EditText mEditTextComment;
    private ListView  mListViewComments;
    private LinearLayout linearLastComment;
    private RelativeLayout mLayoutShowComments;
    private Button mButtonFavorite, mButtonShowComments, mButtonMore; 
    public Button mButtonPlay;
    public LinearLayout mLayoutMoreMenu;
    private LinkEnabledTextView mTextCaption;
    public MyVideoPlayer   mVideoView;
    public ProgressBar mProgressBarVideo;
    
    public Button    mItemDelete, mItemHide, mItemSeeOnMap, mItemTakeMeHere;
    
    private TextView mVideoCount, mPictureCount, mFollowerCount, mFollowingCount, mPointCount;
    private Button mButtonFollow;
    
    /**
     * Local toggle for the more menu; it starts false whatever visibility showPostData gives the
     * menu.
     */
    private boolean showMoreMenu = false;
    /**
     * The author's posts in grid order. Each page from loadProfilePosts is appended to it, and its
     * last element's postid is the paging cursor.
     */
    private SafeJSONArray mArrayPosts;
    private CommentAdapter commentAdapter;
    /**
     * The loaded post. It stays null when the request fails, and the like, favorite and comment
     * handlers write into it so later taps see the new state.
     */
    private SafeJSONObject postData = null;
    /**
     * The post's "user_info" object; loadProfilePosts refuses to page while it is null.
     */
    private SafeJSONObject userData = null;
    /**
     * Id of the post to show. The creator must assign it before the view is created, because
     * loadPostData reads it then.
     */
    public String postId;
    
    public boolean videoType = false;
    public String videoURL= null;
	private ProgressBar mProgressBarNetwork;
	
    /**
     * Set once a page comes back empty; after that, scrolling never requests again.
     */
    private boolean isAllLoaded = false;
    public int viewType;
	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them; the post
	 * id is passed through the public postId field instead.
	 */
	public PostDetailFragment()
	{		
		
	}
	
/**
 * The header is inflated and bound before the grid exists, because initGridView attaches it. The
 * grid stays invisible until loadProfilePosts delivers its first page, so an empty grid is never
 * shown while the post is loading.
 */
@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

		mHeaderView = inflater.inflate(R.layout.post_detail_header, container, false);
        initHeaderView();
        
        mMainView = inflater.inflate(R.layout.fragment_post_detail, container, false);

        mProgressBarNetwork = (ProgressBar) mMainView.findViewById(R.id.progressBarNetwork);
        
        mGridView = (HeaderGridView) mMainView.findViewById(R.id.gridView);
        initGridView();
        
        mGridView.setVisibility(View.INVISIBLE);

        loadPostData();
        
        return mMainView;
    }
	
	/**
	 * The grid must have its header added before setAdapter, so the header is attached ahead of
	 * the adapter here. mArrayPosts is created after the adapter, but getCount returns 0 while it
	 * is null.
	 */
	private void initGridView()
	{
		mGridView.addHeaderView(mHeaderView);
	    mImageAdapter = new ImageAdapter(getActivity());
	    mArrayPosts = new SafeJSONArray();
		mGridView.setAdapter(mImageAdapter);
		
        mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Each tapped cell opens a new PostDetailFragment for that post, stacked on top so
				// Back returns to this one.
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// Add this fragment on top and put the transaction on the back stack
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
						R.anim.slide_in_left, R.anim.slide_out_right
						);

				PostDetailFragment fragment = new PostDetailFragment();
				// Grid positions from 3 up are moved down by 3 before reading mArrayPosts, so
				// position 5 reads index 2; positions 0 to 2 are used as they are. Cells are a
				// third of the screen wide, so three fit in a row.
				fragment.postId = mArrayPosts.getJSONObject(position >= 3 ? position-3 : position).getString("postid");
				ft.add(R.id.framelayout_main, fragment);
				ft.addToBackStack("");
				// Commit the transaction
				ft.commit();
			}
		});
        
        mGridView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires on every scroll callback while the last item is visible, including the
				// first layout. loadProfilePosts itself drops the calls that come while a request
				// is in flight or after paging has ended.
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadProfilePosts();
				}
			}
		});
	}
	
	/**
	 * Only looks up views and attaches an empty CommentAdapter; nothing is filled until
	 * showPostData runs with loaded data.
	 */
	private void initHeaderView()
    {
	    mImageViewPostMain		= (ImageView) 	mHeaderView.findViewById(R.id.imgPostPhoto);
		mImageViewAvatar      	= (ImageView)   mHeaderView.findViewById(R.id.imgAvatar);
		mImageViewProfile = (ImageView)   	mHeaderView.findViewById(R.id.imgProfileAvatar);
		mEditTextComment = (EditText)   	mHeaderView.findViewById(R.id.editTextComment);
		linearLastComment = (LinearLayout)   	mHeaderView.findViewById(R.id.linearyLayoutLastComment);
		mTextViewFullname   	= (TextView) 	mHeaderView.findViewById(R.id.tvFullname);
		mTextViewUsername       = (TextView) 	mHeaderView.findViewById(R.id.tvUsername);
		mTextViewTimeLocation   = (TextView) 	mHeaderView.findViewById(R.id.tvTimeLocation);

		mTextViewNumbers        = (TextView) 	mHeaderView.findViewById(R.id.tvLikesNumber);
		mTextViewLastFullComment   	= (LinkEnabledTextView) 	mHeaderView.findViewById(R.id.tvLastFullComment);
		mTextViewCommentNumbers   	 = (TextView) 	mHeaderView.findViewById(R.id.tvCommentsNumbers);
		mLayoutShowComments = (RelativeLayout) mHeaderView.findViewById(R.id.layout_dropdown);
		mButtonFavorite 		= (Button) 		mHeaderView.findViewById(R.id.btnFavorite);		
		mButtonShowComments     = (Button) 		mHeaderView.findViewById(R.id.btnShowComments);
			

		mListViewComments       = (ListView) mHeaderView.findViewById(R.id.listViewComments);
		commentAdapter = new CommentAdapter(getActivity());
		mListViewComments.setAdapter(commentAdapter);
		mButtonFavorite 		= (Button) mHeaderView.findViewById(R.id.btnFavorite);
		mButtonMore  			= (Button) mHeaderView.findViewById(R.id.btnMore);
		mButtonPlay				= (Button) mHeaderView.findViewById(R.id.btnPlay);
		mTextCaption			= (LinkEnabledTextView) mHeaderView.findViewById(R.id.tvCaption);
		
		
		mVideoView				= (MyVideoPlayer) mHeaderView.findViewById(R.id.videoView);
		mProgressBarVideo		= (ProgressBar) mHeaderView.findViewById(R.id.progressBar);
		
		mLayoutMoreMenu  	 	= (LinearLayout) mHeaderView.findViewById(R.id.layout_more_menu);
		mItemHide 			= (Button) mHeaderView.findViewById(R.id.btn_hide);
		mItemDelete  			= (Button) mHeaderView.findViewById(R.id.btn_delete);
		mItemSeeOnMap 		= (Button) mHeaderView.findViewById(R.id.btn_SeeOnMap);
		mItemTakeMeHere  	 	= (Button) mHeaderView.findViewById(R.id.btn_TakeMeHere);
		
		mVideoCount				= (TextView) mHeaderView.findViewById(R.id.tvVideoCount);
		mPictureCount			= (TextView) mHeaderView.findViewById(R.id.tvPictureCount);
		mFollowerCount 		= (TextView) mHeaderView.findViewById(R.id.tvFollowerCount);
		mFollowingCount  	 	= (TextView) mHeaderView.findViewById(R.id.tvFollowingCount);
		mPointCount			= (TextView) mHeaderView.findViewById(R.id.tvPointsCount);
		
		mButtonFollow = (Button) mHeaderView.findViewById(R.id.btnFollow);
 
    }
	
	/**
	 * The bar is shown before the thread starts, so loadProfilePosts, which treats a visible bar
	 * as busy, cannot start while the post is loading.
	 */
	private void loadPostData()
	{
		mProgressBarNetwork.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				postData = WebserviceAPIsManager.manager().getPostById(postId);
				// A failed fetch leaves both fields null; the main-thread step below then stops
				// before showPostData, which needs both.
				userData = postData == null ? null :postData.getJSONObject("user_info");
				
				MacrosManager.manager().performOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Back may have closed the screen before the answer came.
						if (getActivity() == null) return;
						mProgressBarNetwork.setVisibility(View.GONE);
						// A failed request (e.g. a deleted post) leaves the screen empty.
						if (postData == null) return;
						showPostData();
						// Grid paging is started only after showPostData, because loadProfilePosts
						// needs userData to name whose posts to fetch.
						loadProfilePosts();
					}
				});
			}
		}).start();
	}
	/**
	 * Fills every header view from postData and userData and wires all listeners on the post. It
	 * is called once, on the main thread, after a successful fetch, and it assumes both objects
	 * are non-null.
	 */
	private void showPostData()
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		// Full screen width in pixels; the photo and the video are both given this as their
		// height, so each shows as a square.
		int screenWidth = displaymetrics.widthPixels;
			
		TextView title = (TextView) mMainView.findViewById(R.id.tvTitle);
		// Anonymous posts hide the author's handle in the title.
		title.setText(postData.getString("visibility").equals("anonymous") ? "Anonymous" : "@" + postData.getJSONObject("user_info").getString("username"));
		mLayoutMoreMenu.setVisibility(postData.getBoolean("show_more_menu") ? View.VISIBLE : View.GONE);
		
       	ImageLoader.getInstance().displayImage(postData.getString("photo"), mImageViewPostMain, DataKeeper.keeper().mPostDisplayOptions, AppUtilities.newImageLoaderCallback(getActivity(), mImageViewPostMain));
		mImageViewPostMain.getLayoutParams().height = screenWidth;
		 
		mVideoView.getLayoutParams().height = screenWidth;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mVideoView.getLayoutParams();
		mVideoView.setLayoutParams(params);
		
		mLayoutMoreMenu.setVisibility(postData.getBoolean("show_more_menu") ? View.VISIBLE : View.GONE);
		// Delete shows only when the signed-in user owns the post and Hide only when they don't,
		// so exactly one of the two is visible.
		mItemDelete.setVisibility(DataKeeper.keeper().mCurrentUserId.contentEquals(postData.getJSONObject("user_info").getString("userid")) ? View.VISIBLE : View.GONE);
		mItemHide    .setVisibility(DataKeeper.keeper().mCurrentUserId.contentEquals(postData.getJSONObject("user_info").getString("userid")) ? View.GONE : View.VISIBLE);
		
		String visibility = postData.getString("visibility");
		// An anonymous post hides the author block. There, one comment is enough to show the
		// last-comment line, but the list expander needs at least two. For a named post, both need
		// two or more.
		if(visibility.equals("anonymous"))
		{
			LinearLayout anonymousLayout = (LinearLayout) mHeaderView.findViewById(R.id.layout_userdata);			
			anonymousLayout.setVisibility(View.GONE);
			
			// The small avatar beside the comment box is the signed-in user's own avatar, not the
			// post author's.
			ImageLoader.getInstance().displayImage(DataKeeper.keeper().mUserProfileInfo.getString("avatar"), mImageViewProfile);
			
            mTextViewCommentNumbers.setText(String.valueOf(postData.getJSONArray("comments").length()));
            mListViewComments.setVisibility(View.GONE);
            if(postData.getJSONArray("comments").length() == 0)
            {
            	mButtonShowComments.setEnabled(false);
            	linearLastComment.setVisibility(View.GONE);
            } else {
            	if(postData.getJSONArray("comments").length() == 1)
            		mButtonShowComments.setEnabled(false);
            	else
            		mButtonShowComments.setEnabled(true);
            	linearLastComment.setVisibility(View.VISIBLE);
            	SafeJSONArray comments = postData.getJSONArray("comments");
            	commentAdapter.setCommentArray(comments);
	            ChangeListViewHeight();
	            // The line shows element 0 of the comments array, and the full array goes to the
	            // expandable list.
	            SafeJSONObject comment = comments.getJSONObject(0);
	
	        	String strComment = "@" + comment.getString("username") + " " + comment.getString("comment");		
	            mTextViewLastFullComment.gatherLinksForText(EmojiHandler.decodeJava(strComment));
	            mTextViewLastFullComment.setTextColor(Color.parseColor("#231f20"));
	            mTextViewLastFullComment.setLinkTextColor(MyConstants.PURPLE_COLOR);
	            MovementMethod m = mTextViewLastFullComment.getMovementMethod();
	            // Taps on the spans made by gatherLinksForText only reach the link handler under a
	            // LinkMovementMethod, so one is installed unless it is already there or the view
	            // has link clicks turned off.
	            if ((m == null) || !(m instanceof LinkMovementMethod)) {
	                if (mTextViewLastFullComment.getLinksClickable()) {
	                	mTextViewLastFullComment.setMovementMethod(LinkMovementMethod.getInstance());
	                }
	            }
	            mTextViewLastFullComment.setOnTextLinkClickListener(this);
            }
            
		} else {
			ImageLoader.getInstance().displayImage(DataKeeper.getAvatarThumbnailPath(postData.getJSONObject("user_info").getString("avatar")), mImageViewAvatar);
			ImageLoader.getInstance().displayImage(DataKeeper.keeper().mUserProfileInfo.getString("avatar"), mImageViewProfile);
			
            mTextViewCommentNumbers.setText(String.valueOf(postData.getJSONArray("comments").length()));
            mListViewComments.setVisibility(View.GONE);
            // With fewer than two comments, the last-comment line and the expander row are both
            // hidden, so a single comment is not shown here.
            if(postData.getJSONArray("comments").length() < 2)
            {
            	mButtonShowComments.setEnabled(false);
            	linearLastComment.setVisibility(View.GONE);
            	mLayoutShowComments.setVisibility(View.GONE);
            } else {
            	mLayoutShowComments.setVisibility(View.VISIBLE);
            	mButtonShowComments.setEnabled(true);
            	linearLastComment.setVisibility(View.VISIBLE);
            	SafeJSONArray comments = postData.getJSONArray("comments");
            	commentAdapter.setCommentArray(comments);
	            ChangeListViewHeight();
	            SafeJSONObject comment = comments.getJSONObject(0);
	
	        	String strComment = "@" + comment.getString("username") + " " + comment.getString("comment");		
	            mTextViewLastFullComment.gatherLinksForText(EmojiHandler.decodeJava(strComment));
	            mTextViewLastFullComment.setTextColor(Color.parseColor("#231f20"));
	            mTextViewLastFullComment.setLinkTextColor(MyConstants.PURPLE_COLOR);
	            MovementMethod m = mTextViewLastFullComment.getMovementMethod();
	            if ((m == null) || !(m instanceof LinkMovementMethod)) {
	                if (mTextViewLastFullComment.getLinksClickable()) {
	                	mTextViewLastFullComment.setMovementMethod(LinkMovementMethod.getInstance());
	                }
	            }
	            mTextViewLastFullComment.setOnTextLinkClickListener(this);
            }
            mTextViewFullname.setText(postData.getJSONObject("user_info").getString("fullname"));
			mTextViewUsername.setText("@"+postData.getJSONObject("user_info").getString("username"));
			if(postData.getJSONObject("user_info").getString("is_following").equals("Y"))
			{
				mTextViewFullname.setTextColor(MyConstants.PURPLE_COLOR);
				mTextViewUsername.setTextColor(MyConstants.PURPLE_COLOR);
			} else {
				mTextViewFullname.setTextColor(MyConstants.BLUE_COLOR);				
				mTextViewUsername.setTextColor(MyConstants.BLUE_COLOR);
			}
			
			// Follow state comes from user_info, which is why this is wired only for named posts.
			AppUtilities.initFollowButton(mButtonFollow, userData.getString("userid"), 
					userData.getString("is_following"), userData.getString("public"), mProgressBarNetwork, getActivity());
		}
		
		mTextViewFullname.setClickable(true);
		mTextViewUsername.setClickable(true);
		mImageViewAvatar.setClickable(true);
		// Tapping the name, handle or avatar opens the author's profile by user id, with an empty
		// user name.
		View.OnClickListener tapProfileListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				intent.putExtra("user_id", userData.getString("userid"));
				intent.putExtra("user_name", "");
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		};

		mTextViewFullname.setOnClickListener(tapProfileListener);
		mTextViewUsername.setOnClickListener(tapProfileListener);
		mImageViewAvatar.setOnClickListener(tapProfileListener);
		
		String intervalString = postData.getString("posted");
		// The server's "posted" text is shown as given, followed by " in " and the place name
		// built from "location".
		mTextViewTimeLocation.setText(intervalString + " in " + DataKeeper.generatePlaceNameString(postData.getString("location")));
		
    	mTextCaption.gatherLinksForText(EmojiHandler.decodeJava(postData.getString("contents")));
    	mTextCaption.setTextColor(Color.parseColor("#231f20"));
    	mTextCaption.setLinkTextColor(MyConstants.PURPLE_COLOR);
        MovementMethod m = mTextCaption.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            if (mTextCaption.getLinksClickable()) {
            	mTextCaption.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        mTextCaption.setOnTextLinkClickListener(this);
        
		// For video posts the photo stays visible as a still until the player reports that
		// rendering has started. The URL is kept in the public videoURL field; this method does
		// not hand it to the player.
		if(postData.getString("type").equals("video"))
		{
			videoType = true;
			videoURL = postData.getString("video");
        	mVideoView.setVisibility(View.VISIBLE);
        	mProgressBarVideo.setVisibility(View.VISIBLE);
        	mVideoView.setDrawingCacheEnabled(true);
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Playback starts as soon as the player is ready, with no tap needed.
					mVideoView.start();
					
					mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
						@Override
						public boolean onInfo(MediaPlayer mp, int what, int extra) {
							boolean result = false;
							// The info listener swaps the still for the video on its first frame
							// and shows the video spinner only while buffering. It returns true
							// only for the three events it handles.
							if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
								mImageViewPostMain.setVisibility(View.INVISIBLE);
								mProgressBarVideo.setVisibility(View.INVISIBLE);
								
								result = true;
							} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
								mProgressBarVideo.setVisibility(View.VISIBLE);
								result = true;
							} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {								
								mProgressBarVideo.setVisibility(View.INVISIBLE);
								result = true;
							}
							return result;
						}
					});
				}
			});
            
            mVideoView.setOnCompletionListener(new OnCompletionListener() {			
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Restarting on completion makes the video loop.
					mp.start();
				}
			});
            	
            mVideoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View view) {
					if(mVideoView.isPlaying())
						mVideoView.pause();
					else
						mVideoView.start();
				}
			});
            		
            mVideoView.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so the player does not also call
					// the completion listener, which would restart playback.
					return true;
				}
            });
            
            mVideoView.setOnTouchListener(new OnSwipeTouchListener()
			{
				
				@Override
				public void onDoubleTapped() {
					// A double tap on the video likes the post, exactly as on the photo below. It
					// does nothing once "you_like" is above 0.
					int you_like = postData.getInt("you_like");
					if(you_like > 0) return;
					TextView likePoint = (TextView) mMainView.findViewById(R.id.tvLikePoint);
					
					// The "+ 1" animation plays before the request, so it shows even if the server
					// call then fails.
					DataKeeper.keeper().showAnimationLikePoint(likePoint, "+ 1");	
			    	new Thread(new Runnable(){
						@Override
						public void run() {
					    	final boolean retVal = WebserviceAPIsManager.manager().setPostLike(postData.getString("postid"));
					    	System.out.print(retVal);
					    	
					    	MacrosManager.manager().performOnMainThread(new Runnable() {
								@Override
								public void run() {
							    	if(retVal)
							    	{
							    		// On success the count is raised locally instead of being
							    		// reloaded, for example from 4 to 5, and you_like is set
							    		// to 1 so later double taps return early.
							    		int like_count = postData.getInt("like_count") + 1;
							    		postData.putInt("you_like", 1);
							    		postData.putInt("like_count", like_count);
							    		mTextViewNumbers.setTextColor(MyConstants.PURPLE_COLOR);
							    		mTextViewNumbers.setText(String.valueOf(like_count));
							    		mTextViewNumbers.setVisibility(View.VISIBLE);
							    	}
								}
							});
						}
					}).start();
				}
		    });
			
		} else {
			videoType = false;
        	mImageViewPostMain.setVisibility(View.VISIBLE);
        	mVideoView.setVisibility(View.INVISIBLE);
        	mProgressBarVideo.setVisibility(View.INVISIBLE);
		}
		
		// A count of 0 hides the number. The colour marks whether the signed-in user has liked the
		// post, purple for yes and white for no.
		mTextViewNumbers.setVisibility(postData.getInt("like_count") > 0 ? View.VISIBLE : View.INVISIBLE);
		mTextViewNumbers.setText(postData.getString("like_count"));
		mTextViewNumbers.setTextColor(postData.getInt("you_like") > 0 ? MyConstants.PURPLE_COLOR : Color.WHITE);
		mButtonFavorite.setBackgroundResource(postData.getString("you_favorite").equals("Y") ? R.drawable.favorite_red : R.drawable.favorite_gray);
		
		mImageViewPostMain.setOnTouchListener(new OnSwipeTouchListener()
		{
			
			@Override
			public void onDoubleTapped() {
				// The like check, animation and request match the video's double-tap handler; the
				// two must be changed together.
				int you_like = postData.getInt("you_like");
				if(you_like > 0) return;

				TextView likePoint = (TextView) mMainView.findViewById(R.id.tvLikePoint);
				
				DataKeeper.keeper().showAnimationLikePoint(likePoint, "+ 1");	
		    	new Thread(new Runnable(){
					@Override
					public void run() {
				    	final boolean retVal = WebserviceAPIsManager.manager().setPostLike(postData.getString("postid"));
				    	System.out.print(retVal);
				    	
				    	MacrosManager.manager().performOnMainThread(new Runnable() {
							@Override
							public void run() {
						    	if(retVal)
						    	{
						    		int like_count = postData.getInt("like_count") + 1;
						    		postData.putInt("you_like", 1);
						    		postData.putInt("like_count", like_count);
						    		mTextViewNumbers.setTextColor(MyConstants.PURPLE_COLOR);
						    		mTextViewNumbers.setText(String.valueOf(like_count));
						    		mTextViewNumbers.setVisibility(View.VISIBLE);
						    	}
							}
						});
					}
				}).start();
			}
	    });
		
		mButtonFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new state is the opposite of the stored "you_favorite" flag. It is stored
				// and the icon changes only if the server agrees, so a failure leaves both as they
				// were.
				final boolean willFavorite = !postData.getString("you_favorite").equals("Y");
				
				MacrosManager.manager().showSpinner(getActivity());
		    	new Thread(new Runnable(){
					@Override
					public void run() {
				    	final boolean retVal = WebserviceAPIsManager.manager().setPostFavorite(postData.getString("postid"), willFavorite);
				    	System.out.print(retVal);
				    	
				    	MacrosManager.manager().performOnMainThread(new Runnable() {
							@Override
							public void run() {
								MacrosManager.manager().closeSpinner();
						    	if(retVal)
						    	{
						    		postData.putString("you_favorite", willFavorite ? "Y" : "N");
						    		mButtonFavorite.setBackgroundResource(willFavorite ? R.drawable.favorite_red : R.drawable.favorite_gray);
								}
							}
						});
					}
				}).start();
			}
		});
			
		mEditTextComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Pressing Enter in the comment box inserts a newline, and that sends the comment.
				// Newlines are stripped from the text before it goes out.
				if (s.toString().contains("\n")) { 
					mProgressBarNetwork.setVisibility(View.VISIBLE);		
					final String commentString = mEditTextComment.getText().toString().replace("\n", "");
					// Clearing the box calls this watcher again, but the empty text has no
					// newline, so nothing is sent twice.
					mEditTextComment.setText("");
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The server answers with the post's whole comment array, which
							// replaces the adapter's data and postData's "comments", and element 0
							// becomes the last-comment line.
							final SafeJSONArray comments = WebserviceAPIsManager.manager().writeComment(postData.getString("postid"), commentString);
					
							MacrosManager.manager().performOnMainThread(new Runnable() {
								@Override
								public void run() {
									// Back may have closed the screen before the answer came.
									if (getActivity() == null) return;
									mProgressBarNetwork.setVisibility(View.GONE);		
									if(comments != null)
									{
										commentAdapter.setCommentArray(comments);
							            ChangeListViewHeight();
							            final SafeJSONObject comment = comments.getJSONObject(0);
							            
							            postData.putSafeJSONArray("comments", comments);
							            
							            linearLastComment.setVisibility(View.VISIBLE);
							            SpannableStringBuilder sb = new SpannableStringBuilder(
							            		"@" + comment.getString("username") + " " + comment.getString("comment"));
							            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(81, 145, 211));
							            // The light typeface covers the whole text. For username
							            // "ann" and comment "hi", the text "@ann hi" has 7
							            // characters, and the end is ("@annhi").length()+1 = 7.
							            sb.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "Museo Sans-100.ttf")), 
					            	             0, ("@" + comment.getString("username") + comment.getString("comment")).length()+1, 
					            	             Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					            
							            // The colour and the bold typeface cover only the
							            // "@username" part: 0 to username length + 1, which is 4
							            // characters for "@ann".
							            sb.setSpan(fcs, 0, comment.getString("username").length()+1, 
					            	             Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							            
							            sb.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "Museo Sans-700.ttf")),
							            				0, comment.getString("username").length() + 1, 
							            				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							            
							            mLayoutShowComments.setVisibility(View.VISIBLE);
							            mTextViewLastFullComment.setText(sb);
							            mTextViewCommentNumbers.setText(String.valueOf(comments.length()));
							            mButtonShowComments.setEnabled(true);
									}
								}
							});
						}
					}).start();
				}
			}
		});
		mButtonShowComments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	                // Expanding shows the full comment list and hides the row holding the
	                // expander, so the list cannot be collapsed from here.
	                mListViewComments.setVisibility(View.VISIBLE);
	                mLayoutShowComments.setVisibility(View.GONE);
			}
		});
		mButtonMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Since the flag starts false, when the server made the menu visible the first tap
				// sets it true and the menu stays visible; the second tap hides it.
				showMoreMenu =!showMoreMenu;
				mLayoutMoreMenu.setVisibility(showMoreMenu ? View.VISIBLE : View.GONE);
			}
		});
		
		mItemHide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            // After confirmation the post is hidden on the server, and on success this screen
	            // is popped off the back stack. On failure only the spinner closes.
	            String mStrConfirmHide = "Are you sure you want to hide this post?";
	    		new AlertDialog.Builder(getActivity())
	            .setIcon(R.drawable.app_icon)
	            .setTitle("Walbum")
	            .setMessage(mStrConfirmHide)
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	
	                  	MacrosManager.manager().showSpinner(getActivity());
	            		new Thread(new Runnable(){
	            			@Override
	            			public void run() {
		                    	final boolean retVal = WebserviceAPIsManager.manager().setPostHide(postData.getString("postid"));
		                    	System.out.print(retVal);
		                    	
		                    	MacrosManager.manager().performOnMainThread(new Runnable() {
									@Override
									public void run() {
										MacrosManager.manager().closeSpinner();
								    	if(retVal)
								    	{
								    		getActivity().getSupportFragmentManager().popBackStack();
								    	}
									}
								});
	            			}
	                	}).start();
	                }
	            })
	            .setNegativeButton("No", null)
	            .show();				
			}
		});
		mItemDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            // Same confirm, spinner and pop sequence as Hide, but the request is a delete.
	            String mStrConfirmDelete = "Are you sure you want to delete this post?";
	    		new AlertDialog.Builder(getActivity())
	            .setIcon(R.drawable.app_icon)
	            .setTitle("Nhere")
	            .setMessage(mStrConfirmDelete)
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	
	                  	MacrosManager.manager().showSpinner(getActivity());
	            		new Thread(new Runnable(){
	            			@Override
	            			public void run() {
		                    	final boolean retVal = WebserviceAPIsManager.manager().setPostDelete(postData.getString("postid"));
		                    	System.out.print(retVal);
		                    	
		                    	MacrosManager.manager().performOnMainThread(new Runnable() {
									@Override
									public void run() {
										MacrosManager.manager().closeSpinner();
								    	if(retVal)
								    	{
								    		getActivity().getSupportFragmentManager().popBackStack();
								    	}
									}
								});
	            			}
	                	}).start();
	                }
	            })
	            .setNegativeButton("No", null)
	            .show();
			}
		});
		mItemSeeOnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map screens read the post from the shared DataKeeper field, so it is set
				// before the transfer.
				DataKeeper.keeper().mSelectedPost = postData;
				AppUtilities.transferFragment(getActivity(), new SeeOnMapFragment(), true);
			}
		});
		
		mItemTakeMeHere.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataKeeper.keeper().mSelectedPost = postData;
				AppUtilities.transferFragment(getActivity(), new TakeMeHereFragment(), true);
			}
		});
		
		// These counts come from userData and are filled even for anonymous posts.
		mVideoCount.setText(userData.getString("videos"));
		mPictureCount.setText(userData.getString("pictures"));
		mFollowerCount.setText(userData.getString("followers"));
		mFollowingCount.setText(userData.getString("followings"));
		mPointCount.setText(userData.getString("points"));
	}
	
	private void loadProfilePosts()
	{
		// Paging stops for good once a page comes back empty, and never starts when the post did
		// not load. The network progress bar doubles as the in-flight flag, so the repeated
		// onScroll calls start at most one request at a time.
		if(isAllLoaded || userData == null) return;
		if(mProgressBarNetwork.getVisibility() == View.VISIBLE) return;
		
		mProgressBarNetwork.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// "0" asks for the first page. After that, the postid of the last post held is the
				// cursor for the next page.
				String lastid = "0";
				if (mArrayPosts.length() > 0) {
					lastid = mArrayPosts.getJSONObject(mArrayPosts.length() - 1).getString("postid");
				}

				SafeJSONArray page = WebserviceAPIsManager.manager().getUserPosts(userData.getString("userid"), lastid);
				// An empty page ends paging for good. A short but non-empty page does not, and the
				// next scroll asks again from its last id.
				if (page.length() == 0) {
					isAllLoaded = true;
				}
				
				for (int i = 0; i < page.length(); i++) {
					mArrayPosts.addJSONObject(page.getJSONObject(i));
				}

				MacrosManager.manager().performOnMainThread(new Runnable() {
					@Override
					public void run() {
						// The grid is made visible after the first page, even when that page is
						// empty, and the cleared bar lets the next request start.
						mGridView.setVisibility(View.VISIBLE);
						mProgressBarNetwork.setVisibility(View.GONE);
						mImageAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
	
    /**
     * Sets the comment list's height by hand to the estimated total of its rows, so every row fits
     * inside the list's own height.
     */
    public void ChangeListViewHeight() {

        int totalHeight = 0;

        
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        
        float scale = getActivity().getResources().getDisplayMetrics().density;
        // Usable text width is the screen width minus 40dp. For a 1080-pixel screen at density 3
        // that is 1080 − 120 = 960.
        int screenWidth  = displaymetrics.widthPixels - (int) (40 * scale);
        
        int h = 0;
        int margin_pixel = 1;
        for (int i = 0; i < commentAdapter.getCount(); i++) {
            // Each row is built afresh from the adapter only to be measured; these views are never
            // shown.
            View listItem = commentAdapter.getView(i, null, mListViewComments);
            listItem.setLayoutParams(new LayoutParams(0, 0));

            TextView textviewFullComment = (TextView) listItem.findViewById(R.id.tvComment);
            // measure(0,0) measures the text with no width limit, giving the width of a single
            // line and the height of one line.
            textviewFullComment.measure(0,0);

            // Lines = ceil(unwrapped width / usable width), and height = line height × lines +
            // (lines − 1) pixels. For text 2000 wide and 50 tall at width 960: ceil(2.08) = 3
            // lines, so 150 + 2 = 152.
            h = (int) ((textviewFullComment.getMeasuredHeight() * (Math.ceil((float)textviewFullComment.getMeasuredWidth()/(float)screenWidth))) + (1.0 *(Math.ceil((float)textviewFullComment.getMeasuredWidth()/(float)screenWidth)-1.0)));
	        totalHeight += h;
        }

        ViewGroup.LayoutParams paramsCommentList = mListViewComments.getLayoutParams();
        // Adds 1 pixel for each gap between rows.
        paramsCommentList.height = totalHeight + (commentAdapter.getCount() - 1) * margin_pixel;
        mListViewComments.setLayoutParams(paramsCommentList);
    }

	@Override
	public void onTextLinkClick(View textView, String linkString) {
		
		if(linkString.length() > 0) {
			if(linkString.subSequence(0, 1).equals("@")){
				String userName = linkString.substring(1);
				if(userName.length() > 0) {
					Intent intent = new Intent (getActivity(), ProfileActivity.class);
					intent.putExtra("user_id", 	 ""); 
					intent.putExtra("user_name", userName);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);				
				}
			} else if(linkString.subSequence(0, 1).equals("#")){
				String tagName = linkString.substring(1);
				if(tagName.length() > 0) {
					FragmentManager fm = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					// Add the tag fragment on top and put the transaction on the back stack
					ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
							R.anim.slide_in_left, R.anim.slide_out_right
							);
	
					PostsForTagFragment fragment = new PostsForTagFragment();
					// The tag is passed on with its leading "#"; the stripped tagName is used only
					// to reject a lone "#".
					fragment.setTagName(linkString);
					ft.add(R.id.framelayout_main, fragment);
					ft.addToBackStack("");
					// Commit the transaction
					ft.commit();
				}
			}
		}
	}
	
	/**
	 * Per-cell holder kept in the view's tag. configure looks up the image view again and starts
	 * the thumbnail load on every bind, so a recycled cell gets the new photo.
	 */
	private class GalleryItemHolder {
		ImageView imageView;
		
		void configure(View v, String photoPath) {
			imageView = (ImageView) v.findViewById(R.id.image_view);
	    	ImageLoader.getInstance().displayImage(DataKeeper.getPhotoThumbnailPath(photoPath), imageView, DataKeeper.keeper().mPostDisplayOptions);
		}
	}
	
    /**
     * Grid adapter backed directly by mArrayPosts. getItem and getItemId return placeholders, so
     * the click handler reads posts from the array itself.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return mArrayPosts == null ? 0 : mArrayPosts.length();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }


        public View getView(int position, View convertView, ViewGroup parent) {
        	GalleryItemHolder holder;
            View v = convertView;
            if (v == null) 
            {
                final Display display = getActivity().getWindowManager().getDefaultDisplay();
                final Point size = new Point();
                display.getSize(size);            	
                v = LayoutInflater.from(getActivity()).inflate(R.layout.cell_gallery_view, null);
                // New cells are square, a third of the screen width on each side; recycled cells
                // keep the size they were given.
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(size.x / 3, size.x / 3);
                v.setLayoutParams(lp);
                holder = new GalleryItemHolder();
                v.setTag(holder);
            } else {
            	holder = (GalleryItemHolder) v.getTag();
            }
            
            // Reads mArrayPosts at the adapter position with no shift, unlike the click handler.
            holder.configure(v, mArrayPosts.getJSONObject(position).getString("photo")); 
            return v;
        }
    }

}
