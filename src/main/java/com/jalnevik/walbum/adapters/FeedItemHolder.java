/*
 * Binds one row of a feed list to its JSON data: either a profile header with follow controls, or
 * a post with a photo or looping video, likes, favorites, comments and a more-menu. initUIElements
 * must run first. It records the context, listener, index and view type, and looks up only the
 * widgets of that type. configureWithPost then fills and wires those widgets. Each network action
 * runs on a new thread and hands its result back through MacrosManager.performOnMainThread before
 * touching views or the shared post object. Results reach the owner through
 * BaseFeedsAdapter.OnFeedsButtonClickListener, and link taps in captions and comments come back
 * through onTextLinkClick.
 */
package com.jalnevik.walbum.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.activities.OnSwipeTouchListener;
import com.jalnevik.walbum.library.EmojiHandler;
import com.jalnevik.walbum.library.LinkEnabledTextView;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.library.TextLinkClickListener;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppUtilities;
import com.jalnevik.walbum.utils.MacrosManager;
import com.jalnevik.walbum.utils.MyConstants;
import com.jalnevik.walbum.utils.MyVideoPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Implements TextLinkClickListener so the caption and last-comment views can report tapped links
 * to this holder, which forwards them to the feed listener.
 */
public class FeedItemHolder implements TextLinkClickListener{
	private View view;
	private Context mContext;
	/**
	 * Receives every user action. Some handlers check it for null, but the video gestures, play,
	 * more-menu, favorite, like and end-of-bind paths call it directly, so binding a post needs a
	 * non-null listener.
	 */
	private BaseFeedsAdapter.OnFeedsButtonClickListener mFeedsButtonClickListener = null;

	private TextView mTextViewFullname, mTextViewUsername, mTextViewBio,
	mVideoCount,
	mPictureCount,
	mFollowerCount,
	mFollowingCount,
	mPointCount;
	private ImageView mImageViewAvatar;
	public ImageView mImageViewPostMain;
	/**
	 * Set to true when the bound post's type is "video" and to false otherwise; videoURL is filled
	 * only on the video path.
	 */
	public boolean videoType = false;
	// For profile view
	public boolean profileType = false;
	
	public Button mButtonPlay;
	private Button mButtonFavorite;
	private Button mButtonMore;
		
	public MyVideoPlayer mVideoView;	
	public ImageView mImageViewProfile;
	private EditText mEditTextComment;
	private LinearLayout linearLastComment;
	
	private TextView mTextViewTimeLocation;
	private TextView mTextViewNumbers;
	private LinkEnabledTextView mTextViewLastFullComment;
	private TextView mTextViewCommentNumbers;
	private RelativeLayout mLayoutShowComments;
	private Button mButtonShowComments;
	private ListView mListViewComments;
	private LinkEnabledTextView mTextCaption;
	
	private CommentAdapter commentAdapter;
	public LinearLayout mLayoutMoreMenu;
	public Button mItemHide;
	public Button mItemDelete;
	public Button mItemSeeOnMap;
	public Button mItemTakeMeHere;
	public Button mItemFlag;
	private FrameLayout mLayoutCaption;
	
	/**
	 * Chooses the branch in both initUIElements and configureWithPost, so the widgets looked up
	 * and the widgets filled match only when both calls see the same type.
	 */
	public int viewType;
	/**
	 * Example: with profileType true and adapter position 3, feedIndex becomes 2; without
	 * profileType it stays 3.
	 */
	public int feedIndex;
	public String feedPostId = null;
	public String videoURL = null;
	/**
	 * Each tap on the more button sets the menu visibility from this flag's old value and then
	 * flips it. Starting from false, the first tap hides the menu and the second shows it.
	 */
	public boolean showMoreMenu = false;
	public ProgressBar mProgressBar;
	private Button mProfileFollowButton;
	/**
	 * Kept so the next bind can remove it; otherwise every rebind would stack another watcher on
	 * the same EditText.
	 */
	private TextWatcher mCommentWatcher = null;
	
	/**
	 * Must run before configureWithPost on the same holder. Widgets are found by id inside
	 * feedView, and the listener passed here is the one every later handler reports to.
	 */
	public void initUIElements(View feedView, Context context, BaseFeedsAdapter.OnFeedsButtonClickListener btnClickListener, int index, int type) {
		this.view = feedView;
		this.mContext = context;
		this.mFeedsButtonClickListener = btnClickListener;
		// feedsAdapter load two view types.
		// so feedIndex is actual index for post data array in post data keeper.
		// for profile, since the first one is profile info, the actual index must be new index - 1.
		this.feedIndex = profileType ? index - 1 : index;
		this.viewType = type;
		// Only the widgets of the chosen layout are looked up; fields belonging to the other
		// branch keep whatever they held, which is null on a fresh holder.
		if(type == BaseFeedsAdapter.CELL_TYPE_PROFILE){	// profile item
			mTextViewFullname 	  	  	= (TextView) feedView.findViewById(R.id.tvFullname);
		    mTextViewUsername  	  		= (TextView) feedView.findViewById(R.id.tvURL);
		    mTextViewBio		  	  	= (TextView) feedView.findViewById(R.id.tvBio);
		    mImageViewAvatar			= (ImageView) feedView.findViewById(R.id.imgAvatar);
		    mVideoCount     	= (TextView) feedView.findViewById(R.id.tvVideoCount);
		    mPictureCount     	= (TextView) feedView.findViewById(R.id.tvPictureCount);
		    mFollowerCount     	= (TextView) feedView.findViewById(R.id.tvFollowerCount);
		    mFollowingCount     	= (TextView) feedView.findViewById(R.id.tvFollowingCount);
		    mPointCount     	= (TextView) feedView.findViewById(R.id.tvPointsCount);
		    mProfileFollowButton = (Button) feedView.findViewById(R.id.btn_profileFollow);
		}
		else {
			// post item 
			mImageViewPostMain      = (ImageView) feedView.findViewById(R.id.imgPostPhoto);
			mImageViewAvatar        = (ImageView) feedView.findViewById(R.id.imgAvatar);
			mImageViewProfile        = (ImageView) feedView.findViewById(R.id.imgProfileAvatar);
			mEditTextComment        = (EditText) feedView.findViewById(R.id.editTextComment);
			linearLastComment		 = (LinearLayout) feedView.findViewById(R.id.linearyLayoutLastComment);
			
			mTextViewFullname   	= (TextView) feedView.findViewById(R.id.tvFullname);
			mTextViewUsername    	= (TextView) feedView.findViewById(R.id.tvUsername);
			mTextViewTimeLocation   = (TextView) feedView.findViewById(R.id.tvTimeLocation);
			
			mTextViewNumbers		= (TextView) feedView.findViewById(R.id.tvLikesNumber);
			mTextViewLastFullComment = (LinkEnabledTextView) feedView.findViewById(R.id.tvLastFullComment);
			mTextViewCommentNumbers	= (TextView) feedView.findViewById(R.id.tvCommentsNumbers);
			mLayoutShowComments		= (RelativeLayout) feedView.findViewById(R.id.layout_dropdown);
			mButtonFavorite			= (Button) feedView.findViewById(R.id.btnFavorite);
			mButtonShowComments 	= (Button) feedView.findViewById(R.id.btnShowComments);
			mListViewComments		= (ListView) feedView.findViewById(R.id.listViewComments);
			
			// Each post row gets its own CommentAdapter, whose rows ChangeListViewHeight later
			// measures to size the list.
			commentAdapter			= new CommentAdapter(mContext, mFeedsButtonClickListener);
			mListViewComments.setAdapter(commentAdapter);
			
			mButtonFavorite			= (Button) feedView.findViewById(R.id.btnFavorite);
			mButtonMore				= (Button) feedView.findViewById(R.id.btnMore);
			
			mButtonPlay 			= (Button) feedView.findViewById(R.id.btnPlay);			
			mLayoutCaption			= (FrameLayout) feedView.findViewById(R.id.framelayout_caption);		
			mTextCaption			= (LinkEnabledTextView) feedView.findViewById(R.id.tvCaption);			
			mVideoView              = (MyVideoPlayer) feedView.findViewById(R.id.videoView);   		
			mProgressBar            = (ProgressBar) feedView.findViewById(R.id.progressBar);
			
			mLayoutMoreMenu		  	= (LinearLayout) feedView.findViewById(R.id.layout_more_menu);
			mItemHide				= (Button) feedView.findViewById(R.id.btn_hide);
			mItemDelete				= (Button) feedView.findViewById(R.id.btn_delete);
			mItemSeeOnMap			= (Button) feedView.findViewById(R.id.btn_SeeOnMap);
			mItemTakeMeHere			= (Button) feedView.findViewById(R.id.btn_TakeMeHere);
			mItemFlag				= (Button) feedView.findViewById(R.id.btn_flagas_inappropriate);
		}
		
	}
	
	/**
	 * Fills the widgets found by initUIElements from postData. index is the value handed to the
	 * vote, favorite and menu callbacks. Listeners created here capture postData and write like
	 * counts and comments back into it, so the same object stays current for later binds of the
	 * row.
	 */
	public void configureWithPost(SafeJSONObject postData, int index) {
		if(viewType == BaseFeedsAdapter.CELL_TYPE_PROFILE) {
			// profile item
			mTextViewFullname.setText(postData.getString("fullname"));
			mTextViewUsername.setText(postData.getString("url"));
			mTextViewBio.setText(postData.getString("bio"));
			mVideoCount.setText(postData.getString("videos"));
			mPictureCount.setText(postData.getString("pictures"));
			mFollowerCount.setText(postData.getString("followers"));
			mFollowingCount.setText(postData.getString("followings"));			
			mPointCount.setText(postData.getString("points"));
			ImageLoader.getInstance().displayImage(
                    postData.getString("avatar"), mImageViewAvatar);
			LinearLayout btnFollowers = (LinearLayout) view.findViewById(R.id.btnShowFollowersView);
			btnFollowers.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(mFeedsButtonClickListener != null) {
						mFeedsButtonClickListener.onShowFollowerButtonClicked();
					}
				}
			});
			
			LinearLayout btnFollowings = (LinearLayout) view.findViewById(R.id.btnShowFollowingsView);
			btnFollowings.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(mFeedsButtonClickListener != null) {
						mFeedsButtonClickListener.onShowFollowingButtonClicked();
					}
				}
			});
			
			// Own profile: the follow button is hidden. Otherwise is_following picks the state:
			// "Y" shows following and a tap unfollows; "P" shows pending with the button disabled;
			// any other value shows follow and a tap follows.
			if(DataKeeper.keeper().mCurrentUserId.contentEquals(postData.getString("userid"))) {
				mProfileFollowButton.setVisibility(View.GONE);
			}
			else{
				mProfileFollowButton.setVisibility(View.VISIBLE);
				if(postData.getString("is_following").contentEquals("Y")) {
					mProfileFollowButton.setBackgroundResource(R.drawable.search_following);
					mProfileFollowButton.setEnabled(true);
					mProfileFollowButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View arg0) {
							// The public flag ("Y") is passed along so a successful follow can
							// show following for public accounts and pending for private ones.
							unFollowUser(postData.getString("userid"), postData.getString("public").equals("Y"));
						}
					});
				}
				else if(postData.getString("is_following").contentEquals("P")) {
					mProfileFollowButton.setBackgroundResource(R.drawable.search_pending);
					mProfileFollowButton.setEnabled(false);
				}
				else{
					mProfileFollowButton.setBackgroundResource(R.drawable.search_follow);
					mProfileFollowButton.setEnabled(true);
					mProfileFollowButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View arg0) {
							followUser(postData.getString("userid"), postData.getString("public").equals("Y"));
						}
					});
				}
			}
		}
		else 
		{
			// The screen width in pixels becomes the height of both the photo and the video,
			// giving square media; on a 1080-pixel-wide display each is 1080 pixels tall.
			DisplayMetrics displaymetrics = new DisplayMetrics();			
			WindowManager wm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);			
			wm.getDefaultDisplay().getMetrics(displaymetrics);
			int width = displaymetrics.widthPixels;
			feedPostId = postData.getString("postid");
			boolean menuVisible = postData.getBoolean("show_more_menu");
			mLayoutMoreMenu.setVisibility(menuVisible ? View.VISIBLE : View.GONE);
			// content

			ImageLoader.getInstance().displayImage(postData.getString("photo"), mImageViewPostMain, DataKeeper.keeper().mPostDisplayOptions, AppUtilities.newImageLoaderCallback(mContext, mImageViewPostMain));

			mImageViewPostMain.getLayoutParams().height = width;
			mVideoView.getLayoutParams().height = width;
			// Setting the params back makes the video view request a new layout with the height
			// just written.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
			mVideoView.setLayoutParams(params);
			
			menuVisible = postData.getBoolean("show_more_menu");
			mLayoutMoreMenu.setVisibility(menuVisible ? View.VISIBLE : View.GONE);
			// Delete shows only when user_info userid equals the current user, and hide only when
			// it does not, so exactly one of the two is visible.
			mItemDelete.setVisibility(DataKeeper.keeper().mCurrentUserId.contentEquals(postData.getJSONObject("user_info").getString("userid")) ? View.VISIBLE: View.GONE);
			mItemHide.setVisibility(DataKeeper.keeper().mCurrentUserId.contentEquals(postData.getJSONObject("user_info").getString("userid")) ? View.GONE: View.VISIBLE);
			String visibility = postData.getString("visibility");
			// Anonymous posts replace the poster's name and handle with a fixed label in blue, but
			// still load the poster's avatar thumbnail. The dropdown row is shown here regardless
			// of the comment count.
			if(visibility.equals("anonymous")) {
				mLayoutShowComments.setVisibility(View.VISIBLE);
				mTextViewFullname.setText("Anonymous");
				mTextViewUsername.setText("@Anonymous");
				mTextViewFullname.setTextColor(MyConstants.BLUE_COLOR);
				mTextViewUsername.setTextColor(MyConstants.BLUE_COLOR);

				ImageLoader.getInstance().displayImage(DataKeeper.getAvatarThumbnailPath(postData.getJSONObject("user_info").getString("avatar")), mImageViewAvatar);
				ImageLoader.getInstance().displayImage(DataKeeper.getAvatarThumbnailPath(DataKeeper.keeper().mUserProfileInfo.getString("avatar")), mImageViewProfile);

				mTextViewCommentNumbers.setText(String.valueOf(postData.getJSONArray("comments").length()));
				mListViewComments.setVisibility(View.GONE);

				// With zero comments the last-comment row hides and the expand button is disabled.
				// With one, the row shows that comment but the button stays disabled. With two or
				// more, the button is enabled.
				if (postData.getJSONArray("comments").length() == 0) {
					mButtonShowComments.setEnabled(false);
					linearLastComment.setVisibility(View.GONE);
				} else {
					if (postData.getJSONArray("comments").length() == 1) 
						mButtonShowComments.setEnabled(false);
					else
						mButtonShowComments.setEnabled(true);	
					linearLastComment.setVisibility(View.VISIBLE);
					

					SafeJSONArray comments = postData.getJSONArray("comments");
					// The list gets the whole array but stays hidden; its height is computed now
					// so that expanding it later shows every row at once.
					commentAdapter.setCommentArray(comments);
					ChangeListViewHeight();

					// Element 0 is what the last-comment row shows, prefixed with "@username" so
					// the handle is gathered as a link along with the text.
					SafeJSONObject comment = comments.getJSONObject(0);
					String strComment = "@" + comment.getString("username") + " " + comment.getString("comment");

					mTextViewLastFullComment.gatherLinksForText(EmojiHandler.decodeJava(strComment));
					mTextViewLastFullComment.setTextColor(Color.parseColor("#231f20"));
					mTextViewLastFullComment.setLinkTextColor(MyConstants.PURPLE_COLOR);
	
					// LinkMovementMethod is what lets taps on the gathered link spans reach the
					// listener. It is installed only when a different method is set and the view
					// allows clickable links, so repeated binds keep the existing one.
					MovementMethod m = mTextViewLastFullComment.getMovementMethod();
					if ((m == null || !(m instanceof LinkMovementMethod))) {
						if (mTextViewLastFullComment.getLinksClickable()) {
							mTextViewLastFullComment.setMovementMethod(LinkMovementMethod.getInstance());
						}
					}
					
					mTextViewLastFullComment.setOnTextLinkClickListener(this);
				}

			} else {

				ImageLoader.getInstance().displayImage(DataKeeper.getAvatarThumbnailPath(postData.getJSONObject("user_info").getString("avatar")), mImageViewAvatar);
				// Unlike the anonymous branch, the current user's avatar here is loaded from its
				// stored path directly rather than through getAvatarThumbnailPath.
				ImageLoader.getInstance().displayImage(DataKeeper.keeper().mUserProfileInfo.getString("avatar"), mImageViewProfile);

				mTextViewCommentNumbers.setText(String.valueOf(postData.getJSONArray("comments").length()));
				mListViewComments.setVisibility(View.GONE);

				// Outside anonymous posts the whole comments block appears only from two comments
				// up; with zero or one, the row and dropdown hide and the button is disabled.
				if (postData.getJSONArray("comments").length() < 2) {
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
					if ((m == null || !(m instanceof LinkMovementMethod))) {
						if (mTextViewLastFullComment.getLinksClickable()) {
							mTextViewLastFullComment.setMovementMethod(LinkMovementMethod.getInstance());
						}
					}
					
					mTextViewLastFullComment.setOnTextLinkClickListener(this);
				}

				mTextViewFullname.setText(postData.getJSONObject("user_info").getString("fullname"));
				mTextViewUsername.setText("@" + postData.getJSONObject("user_info").getString("username"));

				// Posters the current user follows ("Y") get purple name text; any other value
				// gives blue.
				String is_following = postData.getJSONObject("user_info").getString("is_following");

				if (is_following.equals("Y")) {
					mTextViewFullname.setTextColor(MyConstants.PURPLE_COLOR);
					mTextViewUsername.setTextColor(MyConstants.PURPLE_COLOR);
				} else {
					mTextViewFullname.setTextColor(MyConstants.BLUE_COLOR);
					mTextViewUsername.setTextColor(MyConstants.BLUE_COLOR);
				}
			}

			mTextViewFullname.setClickable(true);
			mTextViewUsername.setClickable(true);
			mImageViewAvatar.setClickable(true);

			// Name, handle and avatar share one listener that opens the poster's profile by
			// user_info userid, and it is attached on anonymous posts too.
			View.OnClickListener tapProfileListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (mFeedsButtonClickListener != null)
						mFeedsButtonClickListener.onGoProfileClicked(postData.getJSONObject("user_info").getString("userid"));				
				}
			};
			mTextViewFullname.setOnClickListener(tapProfileListener);
			mTextViewUsername.setOnClickListener(tapProfileListener);
			mImageViewAvatar.setOnClickListener(tapProfileListener);

			// Joins the registed text, " ago ", a separator character and the getDistanceFromMe
			// result for the post's coordinates, narrowed to float. For registed "3h" and a
			// distance of 2.1, it reads "3h ago", the separator, then "2.1mi away".
			mTextViewTimeLocation.setText(postData.getString("registed") + " ago " + new String(Character.toChars(0x2022)) + " " + DataKeeper.getDistanceFromMe((float)postData.getDouble("latitude"), (float) postData.getDouble("longitude")) + "mi away");

			// content
			if (postData.getString("contents").equals("")) {
				mLayoutCaption.setVisibility(View.GONE);
			}
			else {
				mLayoutCaption.setVisibility(View.VISIBLE);				
				mTextCaption.gatherLinksForText(EmojiHandler.decodeJava(postData.getString("contents")));
				mTextCaption.setTextColor(Color.parseColor("#7B7B7B"));
				mTextCaption.setLinkTextColor(MyConstants.PURPLE_COLOR);
				MovementMethod m = mTextCaption.getMovementMethod();
				if ((m == null || !(m instanceof LinkMovementMethod))) {
					if (mTextCaption.getLinksClickable()) {
						mTextCaption.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
				
				mTextCaption.setOnTextLinkClickListener(this);
					
			}

			// Video posts show the video view and spinner over the photo; the photo stays visible
			// as a poster until the first frame renders.
			if(postData.getString("type").equals("video")){
				videoType = true;
				videoURL = postData.getString("video");				
				mVideoView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
				
				mVideoView.setDrawingCacheEnabled(true);
				// Playback starts as soon as the player is prepared. The info listener hides the
				// poster photo and spinner once rendering starts, shows the spinner while
				// buffering, and returns true only for those three events.
				mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {			
					@Override
					public void onPrepared(MediaPlayer mp) {
						mVideoView.start();
						mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
							@Override                  
							public boolean onInfo(MediaPlayer mp, int what, int extra) {
								if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
									mImageViewPostMain.setVisibility(View.INVISIBLE);
									mProgressBar.setVisibility(View.INVISIBLE);
									return true;
								}
								else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START){
									mProgressBar.setVisibility(View.VISIBLE);
									return true;
								}
								else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END){
									mProgressBar.setVisibility(View.INVISIBLE);
									return true;
								}
								return false;
							}
						});											
					}
				});

				// Restarting the player on completion makes the clip loop until paused.
				mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {						
						mp.start();
					}
				});
				// Gestures on the video: double tap likes, swipes go to the listener, and single
				// tap toggles between pause and play.
				mVideoView.setOnTouchListener(new OnSwipeTouchListener() {
					
					@Override
					public void onDoubleTapped() {
						// A like is sent only while you_like is 0 or less, and the "+ 1" animation
						// plays before the request. Only a successful response raises like_count,
						// sets you_like to 1 and repaints the count, so a failed request leaves
						// postData unchanged. For like_count 4, the label turns purple and reads
						// 5.
						int you_like = postData.getInt("you_like");
						if(you_like <= 0){
							TextView tvLikePoint = (TextView) view.findViewById(R.id.tvLikePoint);
							DataKeeper.keeper().showAnimationLikePoint(tvLikePoint, "+ 1");
							Thread thVideoLike = new Thread(new Runnable() {
								@Override
								public void run() {
									final boolean retVal = WebserviceAPIsManager.manager().setPostLike(postData.getString("postid"));
									System.out.print(retVal);
									
									MacrosManager.manager().performOnMainThread(new Runnable()
									{										
										@Override
										public void run() {
											if(retVal){
												int like_count = postData.getInt("like_count");								
												like_count++;
                                                postData.putInt("you_like", 1);
												postData.putInt("like_count", like_count);
												
												FeedItemHolder.this.mTextViewNumbers.setTextColor(MyConstants.PURPLE_COLOR);
												FeedItemHolder.this.mTextViewNumbers.setText(String.valueOf(like_count));
												FeedItemHolder.this.mTextViewNumbers.setVisibility(View.VISIBLE);

												// Vote code 1, together with the new count, lets the
												// owner update its own copy of the post.
												mFeedsButtonClickListener.onVoteButtonClicked(index, 1, like_count);
											}										
										}
									});
								} 
							});
							thVideoLike.start();                        
						}
					}
					
					@Override
					public void onSwipeRight() {
						mFeedsButtonClickListener.onSwipeRight();
					}
					
					@Override
					public void onSwipeLeft() {
						mFeedsButtonClickListener.onSwipeLeft();
					}

					@Override
					public void onSingleTapped() {
						if(mVideoView.isPlaying())
							mVideoView.pause();
						else
							mVideoView.start();
					}
				});

				// Returning true marks every playback error as handled, so MediaPlayer does not go
				// on to call the completion listener, which here would restart the clip.
				mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		        {
		            @Override
		            public boolean onError(MediaPlayer mp, int what, int extra) {
		                return true;
		            }
		        });
			}
			else{
				// Photo posts show the image and hide both the video view and the spinner.
				videoType = false;
				mImageViewPostMain.setVisibility(View.VISIBLE);	
				mVideoView.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
			}

			// Unlike the vote and menu callbacks, which pass index, play passes feedIndex together
			// with the whole row view.
			mButtonPlay.setOnClickListener(new View.OnClickListener(){
            	@Override
            	public void onClick(View arg0) {
            		// Like every callback, play reports feedIndex, the post's index without the
            		// profile header.
            		mFeedsButtonClickListener.onPlayClicked(feedIndex, view);                    
            	}

            });

			// The count label appears only for a positive like_count. It is purple when the
			// current user has liked the post (you_like above 0) and white otherwise.
			if(postData.getInt("like_count") > 0) {
				mTextViewNumbers.setVisibility(View.VISIBLE);
			}
			else
				mTextViewNumbers.setVisibility(View.INVISIBLE);
			
			mTextViewNumbers.setText(postData.getString("like_count"));
			int you_like = postData.getInt("you_like");
			if(you_like <= 0)
				mTextViewNumbers.setTextColor(Color.WHITE);
			else
				mTextViewNumbers.setTextColor(MyConstants.PURPLE_COLOR);
			
			if(postData.getString("you_favorite").equals("Y"))
				mButtonFavorite.setBackgroundResource(R.drawable.favorite_red);
			else
				mButtonFavorite.setBackgroundResource(R.drawable.favorite_gray);

			// The new state is the opposite of you_favorite at tap time. On success the owner gets
			// code 10 for favoriting or 11 for unfavoriting, with a count of 0. This handler
			// changes neither you_favorite nor the button image itself.
			mButtonFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final boolean willFavorite = !postData.getString("you_favorite").equals("Y");
					MacrosManager.manager().showSpinner(mContext);
					Thread thFavorite = new Thread(new Runnable() {
						@Override
						public void run() {
							final boolean retVal = WebserviceAPIsManager.manager().setPostFavorite(postData.getString("postid"), willFavorite);
							System.out.print(retVal);
							
							MacrosManager.manager().performOnMainThread(new Runnable()
							{										
								@Override
								public void run() {
									MacrosManager.manager().closeSpinner();		
									if(retVal){
										mFeedsButtonClickListener.onVoteButtonClicked(index, willFavorite ? 10 : 11, 0);
									}										
								}
							});
						} 
					});
					thFavorite.start();                      					
				}
			});

			// A rebound holder drops the watcher of its earlier post, so Enter sends to this one.
			if(mCommentWatcher != null)
				mEditTextComment.removeTextChangedListener(mCommentWatcher);
			mCommentWatcher = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Enter sends: once the text holds a newline, the newlines are stripped, the
					// text is emoji-encoded and the field is cleared. Clearing fires this watcher
					// again with an empty string, which holds no newline, so nothing is resent.
					if(s.toString().contains("\n")){
						mProgressBar.setVisibility(View.VISIBLE);
						final String commentString = EmojiHandler.encodeJava(mEditTextComment.getText().toString().replace("\n", ""));
						mEditTextComment.setText("");
						Thread thWriteComment = new Thread(new Runnable()
						{
							@Override
							public void run() {
								// writeComment runs off the main thread and returns the post's
								// comment array or null. On null, only the spinner goes away and
								// the field stays cleared.
								final SafeJSONArray comments = WebserviceAPIsManager.manager().writeComment(postData.getString("postid"), commentString);	
								MacrosManager.manager().performOnMainThread(new Runnable()
								{
									@Override
									public void run() {
										mProgressBar.setVisibility(View.GONE);
										if(comments != null){
											commentAdapter.setCommentArray(comments);
											ChangeListViewHeight();
											
											SafeJSONObject comment = comments.getJSONObject(0);
											// Storing the returned array in postData keeps the new
											// comments across later rebinds of this row.
											postData.putSafeJSONArray("comments", comments);
											
											linearLastComment.setVisibility(View.VISIBLE);
											String strComment = "@" + comment.getString("username") + " " + comment.getString("comment");
											
											mTextViewLastFullComment.gatherLinksForText(EmojiHandler.decodeJava(strComment));
											mTextViewLastFullComment.setTextColor(Color.parseColor("#7B7B7B"));
											mTextViewLastFullComment.setLinkTextColor(MyConstants.PURPLE_COLOR);
											MovementMethod m = mTextViewLastFullComment.getMovementMethod();
											if ((m == null || !(m instanceof LinkMovementMethod))) {
												if (mTextViewLastFullComment.getLinksClickable()) {
													mTextViewLastFullComment.setMovementMethod(LinkMovementMethod.getInstance());
												}
											}
											
											mTextViewLastFullComment.setOnTextLinkClickListener(FeedItemHolder.this);
											mLayoutShowComments.setVisibility(View.VISIBLE);
											mTextViewCommentNumbers.setText(String.valueOf(comments.length()));
											mButtonShowComments.setEnabled(true);
										}
									}
								}); 
							}
						}); 
						thWriteComment.start();  
					}
				}
			};
			mEditTextComment.addTextChangedListener(mCommentWatcher);

			// Expanding shows the full list, already sized by ChangeListViewHeight, and hides the
			// dropdown row; no handler here collapses it again.
			mButtonShowComments.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mListViewComments.setVisibility(View.VISIBLE);
					mLayoutShowComments.setVisibility(View.GONE);					
				}
			});

			// Photo gestures mirror the video's double-tap like and swipes, but have no single-tap
			// action.
			mImageViewPostMain.setOnTouchListener(new OnSwipeTouchListener() {				
				
				@Override
				public void onDoubleTapped() {				
					int you_like = postData.getInt("you_like");
					if(you_like <= 0){
						TextView tvLikePoint = (TextView) view.findViewById(R.id.tvLikePoint);
						DataKeeper.keeper().showAnimationLikePoint(tvLikePoint, "+ 1");
						Thread thPhotoLike = new Thread(new Runnable() {
							@Override
							public void run() {
								final boolean retVal = WebserviceAPIsManager.manager().setPostLike(postData.getString("postid"));	
								System.out.print(retVal);
								
								MacrosManager.manager().performOnMainThread(new Runnable()
								{										
									@Override
									public void run() {
										if(retVal){
											int like_count = postData.getInt("like_count");								
											like_count++;
                                            postData.putInt("you_like", 1);
											postData.putInt("like_count", like_count);
											
											FeedItemHolder.this.mTextViewNumbers.setTextColor(MyConstants.PURPLE_COLOR);
											FeedItemHolder.this.mTextViewNumbers.setText(String.valueOf(like_count));
											FeedItemHolder.this.mTextViewNumbers.setVisibility(View.VISIBLE);

											mFeedsButtonClickListener.onVoteButtonClicked(index, 1, like_count);
										}										
									}
								});
							} 
						});
						thPhotoLike.start();                        
					}
				}

				@Override
				public void onSwipeRight() {
					mFeedsButtonClickListener.onSwipeRight();
				}
				
				@Override
				public void onSwipeLeft() {
					mFeedsButtonClickListener.onSwipeLeft();
					
				}
			});

			mButtonMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mLayoutMoreMenu.setVisibility(showMoreMenu ? View.VISIBLE: View.GONE);
					showMoreMenu = !showMoreMenu;
					// The owner is told the inverse of the stored show_more_menu; rebinding then
					// shows or hides the menu from that stored value.
					mFeedsButtonClickListener.onMoreButtonClicked(index, !postData.getBoolean("show_more_menu"));
				}
			});
			
			// Hide and delete both confirm with a dialog and run the request behind a spinner. On
			// success they report menu code 0 for this index, whereas See on map and Take me here
			// report 1 and 2 straight away.
			mItemHide.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(mContext).
					setIcon(R.drawable.app_icon)
					.setTitle("Walbum")
					.setMessage("Are you sure you want to hide this post?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MacrosManager.manager().showSpinner(mContext);
							Thread thHide = new Thread(new Runnable()
							{
								@Override
								public void run() {
									final boolean retVal = WebserviceAPIsManager.manager().setPostHide(postData.getString("postid"));
									System.out.print(retVal);
									
									MacrosManager.manager().performOnMainThread(new Runnable()									
									{										
										@Override
										public void run() {											
											MacrosManager.manager().closeSpinner();	
											if(retVal){
												mFeedsButtonClickListener.onMoreMenuItemClicked(index, 0);
											}
										}
									});
								} 
							});
							thHide.start();							
						}
					})
					.setNegativeButton("No", null)
					.show();
				}
			});
			
			mItemDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(mContext).
					setIcon(R.drawable.app_icon)
					.setTitle("Walbum")
					.setMessage("Are you sure you want to delete this post?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MacrosManager.manager().showSpinner(mContext);
							Thread thDelete = new Thread(new Runnable()
							{
								@Override
								public void run() {
									final boolean retVal = WebserviceAPIsManager.manager().setPostDelete(postData.getString("postid"));
									System.out.print(retVal);
									
									MacrosManager.manager().performOnMainThread(new Runnable()									
									{										
										@Override
										public void run() {											
											MacrosManager.manager().closeSpinner();	
											if(retVal){
												mFeedsButtonClickListener.onMoreMenuItemClicked(index, 0);
											}
										}
									});
								} 
							});
							thDelete.start();							
						}
					})
					.setNegativeButton("No", null)
					.show();
				}
			});
			
			mItemSeeOnMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mFeedsButtonClickListener != null)
						mFeedsButtonClickListener.onMoreMenuItemClicked(index, 1);
				}
			});
			
			
			mItemTakeMeHere.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mFeedsButtonClickListener != null)
						mFeedsButtonClickListener.onMoreMenuItemClicked(index, 2);	
				}
			});
			
			mItemFlag.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The report is confirmed to the user before the request even starts, and the
					// request's result is discarded.
					new AlertDialog.Builder(mContext)
					.setTitle("Nhere")
					.setIcon(R.drawable.app_icon)
					.setMessage("Just reported this post as inappropriate.")
					.setNegativeButton("OK", null)
					.show();
					
					Thread thFlag = new Thread(new Runnable()
					{
						@Override
						public void run() {
							WebserviceAPIsManager.manager().setPostFlag(postData.getString("postid"));
						} 
					});
					thFlag.start();							
				}
			});
			
			
			// Every post bind ends with a report to the owner: -1 with 0 when the post is not
			// anonymous and the current user does not follow its poster ("N"), and -2 with 0
			// otherwise.
			String visibilityStatus = postData.getString("visibility");
			
			if(!visibilityStatus.equals("anonymous") && postData.getJSONObject("user_info").getString("is_following").equals("N"))
			{
				mFeedsButtonClickListener.onMoreMenuItemClicked(-1, 0);			
			}
			else
			{
				mFeedsButtonClickListener.onMoreMenuItemClicked(-2, 0);			
			}
		}
	}
	
	/**
	 * Sets the comment list's height by hand so it shows every row without scrolling. Each comment
	 * text is measured as one line, and its width divided by the available width (the screen minus
	 * 40 dp), rounded up, gives its line count. Each line adds the single-line height, plus one
	 * pixel between lines.
	 */
	public void ChangeListViewHeight(){
		int totalHeight = 0;
		DisplayMetrics displaymetrics = new DisplayMetrics();			
		WindowManager wm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);			
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		float scale = mContext.getResources().getDisplayMetrics().density;		
		// For a 1080-pixel screen at density 3, the available width is 1080 - 120 = 960.
		int width = displaymetrics.widthPixels - (int) (40 * scale);
		for(int i=0; i < commentAdapter.getCount(); i++){
        	// Rows are built fresh from the adapter, with no recycled view, only so they can be
        	// measured.
        	View listItem = commentAdapter.getView(i, null, mListViewComments);	
        	listItem.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        	
        	TextView textviewFullComment = (TextView) listItem.findViewById(R.id.tvComment);
        	// measure(0, 0) passes unspecified specs, so the measured width is the text's full
        	// single-line width.
        	textviewFullComment.measure(0, 0);
        	// Example: a 2400-pixel single-line width over 960 gives ceil(2.5) = 3 lines, so a
        	// 40-pixel line height adds 3 × 40 + 2 = 122.
        	totalHeight += textviewFullComment.getMeasuredHeight() * Math.ceil((float) textviewFullComment.getMeasuredWidth()/width) + 1*(Math.ceil((float) textviewFullComment.getMeasuredWidth()/width)-1);
        }
    	
    	ViewGroup.LayoutParams paramsCommentList = mListViewComments.getLayoutParams();
        // One more pixel is added for each gap between rows, so three rows add 2.
        paramsCommentList.height = totalHeight + ( 1 * (commentAdapter.getCount() - 1) );
        mListViewComments.setLayoutParams(paramsCommentList);
	}
	
	@Override
	public void onTextLinkClick(View textView, String clickedString) { 
		if(mFeedsButtonClickListener != null) {
			mFeedsButtonClickListener.onLinkTextClicked(clickedString);
		}
	}
	
	/**
	 * On success a public account shows as following and stays tappable, its next tap
	 * unfollowing, and a private one shows as pending and is disabled. On failure the service's
	 * errorString is shown as a toast.
	 */
	private void followUser(final String userid, final boolean isPublic) {
		// The spinner opened here is closed on the main thread whatever the result.
		MacrosManager.manager().showSpinner(mContext);
    	Thread thFollowUser = new Thread(new Runnable(){
            @Override
            public void run() {
				// The request blocks, hence the worker thread; on failure, errorString is read
				// from the shared manager after it returns.
				final boolean result = WebserviceAPIsManager.manager().followUser(userid);
            	MacrosManager.manager().performOnMainThread(new Runnable(){
                    @Override
                    public void run() {
                    	MacrosManager.manager().closeSpinner();
                		
                        if(result) {
                        	if(isPublic) {
                        		mProfileFollowButton.setEnabled(true);
                        		mProfileFollowButton.setBackgroundResource(R.drawable.search_following);
                        		// The new listener replaces the earlier one, so with each
                        		// successful change the button alternates between follow and
                        		// unfollow.
                        		mProfileFollowButton.setOnClickListener(new View.OnClickListener(){
                        			@Override
                        			public void onClick(View arg0) {
                        				unFollowUser(userid, isPublic);
                        			}
                        		});
                        	}
                        	else {
                        		mProfileFollowButton.setEnabled(false);
                        		mProfileFollowButton.setBackgroundResource(R.drawable.search_pending);
                        	}
                        	// The owner hears of the change only on success, and only with the
                        	// user id.
                        	if(mFeedsButtonClickListener != null) mFeedsButtonClickListener.onProfileFollowButtonClicked(userid);
                        } else {
    						Toast.makeText(mContext, WebserviceAPIsManager.manager().errorString, Toast.LENGTH_SHORT).show();
    					}
                    }
                });
            }
		});
		thFollowUser.start();
	}
	
	/**
	 * On success the button goes back to follow and stays enabled, and its next tap follows. On
	 * failure the service's errorString is shown as a toast.
	 */
	private void unFollowUser(final String userid, final boolean isPublic) {
		MacrosManager.manager().showSpinner(mContext);
    	Thread thUnfollowUser = new Thread(new Runnable(){
            @Override
            public void run() {
				// Same threading as followUser: a blocking call here, with all view changes made
				// on the main thread afterwards.
				final boolean result = WebserviceAPIsManager.manager().unfollowUser(userid);
            	MacrosManager.manager().performOnMainThread(new Runnable(){
                    @Override
                    public void run() {
                    	MacrosManager.manager().closeSpinner();
                		
                        if(result) {
                    		mProfileFollowButton.setEnabled(true);
                    		mProfileFollowButton.setBackgroundResource(R.drawable.search_follow);
                    		mProfileFollowButton.setOnClickListener(new View.OnClickListener(){
                    			@Override
                    			public void onClick(View arg0) {
                    				followUser(userid, isPublic);
                    			}
                    		});
                    		// As with following, the owner is told only after a successful
                    		// unfollow.
                    		if(mFeedsButtonClickListener != null) mFeedsButtonClickListener.onProfileFollowButtonClicked(userid);
                        } else {
    						Toast.makeText(mContext, WebserviceAPIsManager.manager().errorString, Toast.LENGTH_SHORT).show();
    					}
                    }
                });
            }
		});
		thUnfollowUser.start();
	}
}
