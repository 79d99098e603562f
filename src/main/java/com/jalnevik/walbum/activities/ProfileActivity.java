/*
 * Shows one user's profile and that user's posts in a paged list, fetching both from the web
 * service on background threads and applying results through MacrosManager on the main thread.
 * Each onResume calls getUserProfile, which resolves the profile by id or by name, resets the
 * paging cursor, loads the first page of posts and hands both to the adapter. onLoadMore fetches
 * the page after lastId and appends it. The adapter's button callbacks edit entries of walbumArray
 * in place and resubmit the whole array. walbumArray, lastId, isAllLoaded and userId are shared
 * between the worker threads and the UI thread.
 */
package com.jalnevik.walbum.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.adapters.BaseFeedsAdapter;
import com.jalnevik.walbum.fragments.FavoritedFragment;
import com.jalnevik.walbum.fragments.SeeOnMapFragment;
import com.jalnevik.walbum.fragments.TakeMeHereFragment;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.listview.XListView;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppUtilities;
import com.jalnevik.walbum.utils.MacrosManager;

import net.masonliu.statusbarcolor.StatusBarColorUtil;

/**
 * Acts as both the listener for the feed adapter's buttons and the pull listener for the
 * XListView, so every list interaction comes back to this activity.
 */
public class ProfileActivity extends BaseFragmentActivity implements BaseFeedsAdapter.OnFeedsButtonClickListener, XListView.IXListViewListener {
	private XListView mProfileListView;

	private BaseFeedsAdapter mAdapter = new BaseFeedsAdapter(this);
	private ProgressBar mProgressBar;
	private TextView mUserNameView;

	/**
	 * Set only after a profile loads; the followers and following screens take their userid from
	 * it.
	 */
	private SafeJSONObject userProfileInfo;
	private String userName;
	/**
	 * Starts as the intent extra, which may be null or empty, and is then overwritten with the
	 * userid the server returns, so later reloads and paging use the id.
	 */
	private String userId;
	private SafeJSONArray walbumArray = new SafeJSONArray();

	/**
	 * "0" asks for the first page. isAllLoaded becomes true once a page comes back null or empty,
	 * and false again when the first page is reloaded.
	 */
	String lastId = "0";
	boolean isAllLoaded = false;

	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_profileview);

		StatusBarColorUtil.setStatusBarColorResourceAfterSetContentView(this, R.color.statusbar_transparent);

		userId = getIntent().getStringExtra("user_id");
		userName = getIntent().getStringExtra("user_name");

		setButtonClickListener();

		mUserNameView = (TextView) findViewById(R.id.tvTitle);
		// Shows the name passed in until a loaded profile replaces it; when opened from
		// onGoProfileClicked the extra is "", so the title reads "@" until then.
		mUserNameView.setText("@" + userName);

		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		mProfileListView = (XListView) findViewById(R.id.listview_profile);
		// Enables the footer pull that calls onLoadMore.
		mProfileListView.setPullLoadEnable(true);
		mProfileListView.setXListViewListener(this);
		mAdapter.setFeedsButtonClickListener(this);
		mProfileListView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the front, so the list restarts from the first page each time.
		getUserProfile();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public void setButtonClickListener() {
		Button btn = (Button) findViewById(R.id.btn_back);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}

	private void getUserProfile() {
		// show loading
		mProgressBar.setVisibility(View.VISIBLE);

		// get data
		new Thread(new Runnable() {
			@Override
			public void run() {
				final SafeJSONObject object;

				// An id takes priority; only a missing or empty id falls back to looking the
				// profile up by userName.
				if (userId != null && !userId.equals("")) {
					object = WebserviceAPIsManager.manager().getUserProfileById(userId);
				} else {
					object = WebserviceAPIsManager.manager().getUserProfileByUserName(userName);
				}

				if (object != null) {
					userId = object.getString("userid");
					// A reload replaces the whole list, so the cursor and the end flag go back to
					// their first-page values before fetching.
					lastId = "0";
					isAllLoaded = false;
					walbumArray = WebserviceAPIsManager.manager().getUserPosts(userId, lastId);
					// A failed posts request shows the profile with no posts, as an empty page does.
					if (walbumArray == null)
						walbumArray = new SafeJSONArray();
					if (walbumArray.length() > 0) {
						// The cursor is the postid of the page's last post; with a 20-post page,
						// the 20th post's postid is sent as lastId on the next onLoadMore.
						lastId = walbumArray.getJSONObject(walbumArray.length() - 1).getString("postid");
					}

					MacrosManager.manager().performOnMainThread(new Runnable() {
						@Override
						public void run() {
							// hide loading
							mProgressBar.setVisibility(View.GONE);

							if (object != null) {
								mUserNameView.setText("@" + object.getString("username"));
								// Only when this is the signed-in user's own profile is the shared
								// cached profile in DataKeeper replaced.
								if (userId.contentEquals(DataKeeper.keeper().mCurrentUserId))
									DataKeeper.keeper().mUserProfileInfo = object;

								// update listview
								userProfileInfo = object;
								mAdapter.setUserProfileInfo(object);
								mAdapter.setFeedsList(walbumArray);
							}
						}
					});
				} else {
					MacrosManager.manager().performOnMainThread(new Runnable() {
						@Override
						public void run() {
							// hide loading
							mProgressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onVoteButtonClicked(int index, int you_like, int like_count) {
		System.out.println("Here, like button clicked");
		SafeJSONObject tempPostData = walbumArray.getJSONObject(index);
		// Values below 10 carry the like state and count; 10 sets you_favorite to "Y" and any
		// higher value sets it to "N", with like_count ignored in that branch.
		if (you_like < 10) {
			tempPostData.putInt("you_like", you_like);
			tempPostData.putInt("like_count", like_count);
		} else
			tempPostData.putString("you_favorite", (you_like == 10) ? "Y" : "N");
		// The edited post is written back and the whole array resubmitted so the adapter redraws
		// the row.
		walbumArray.setJSONObject(index, tempPostData);

		mAdapter.setFeedsList(walbumArray);
	}

	@Override
	public void onMoreButtonClicked(int index, boolean showMoreMenu) {
		SafeJSONObject tempPostData = walbumArray.getJSONObject(index);
		// The open or closed state of a row's menu is kept on the post itself so the adapter can
		// draw it.
		tempPostData.putBoolean("show_more_menu", showMoreMenu);
		walbumArray.setJSONObject(index, tempPostData);

		mAdapter.setFeedsList(walbumArray);
	}

	@Override
	public void onMoreMenuItemClicked(int index, int item) {
		// A negative index is ignored; item 0 removes the post from the local list only, and items
		// 1 and 2 pass the post to the next fragment through DataKeeper.mSelectedPost.
		if (index >= 0) {
			// here, index indicates index of selected post in post array
			if (item == 0) {
				walbumArray.removeJSONObject(index);
				mAdapter.setFeedsList(walbumArray);
			} else if (item == 1) {
				DataKeeper.keeper().mSelectedPost = walbumArray.getJSONObject(index);
				AppUtilities.transferFragment(this, new SeeOnMapFragment(), true);
			} else if (item == 2) {
				DataKeeper.keeper().mSelectedPost = walbumArray.getJSONObject(index);
				AppUtilities.transferFragment(this, new TakeMeHereFragment(), true);
			}
		}
	}

	@Override
	public void onPlayClicked(int index, View playMusicView) {
	}

	@Override
	public void onGoProfileClicked(String userId) {
		Intent mIntent = new Intent(this, ProfileActivity.class);
		mIntent.putExtra("user_id", userId);
		// An empty name makes the new activity look the profile up by id.
		mIntent.putExtra("user_name", "");
		startActivity(mIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onProfileFollowButtonClicked(String userId) {
		// Reloads the profile and the first page of posts from the server.
		getUserProfile();
	}

	@Override
	public void onShowFollowerButtonClicked() {
		Intent mIntent = new Intent(this, FollowersActivity.class);
		// Reads the id from the loaded profile rather than from the userId field.
		mIntent.putExtra("user_id", this.userProfileInfo.getString("userid"));
		mIntent.putExtra("for_followers", true);
		startActivity(mIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onShowFollowingButtonClicked() {
		Intent mIntent = new Intent(this, FollowersActivity.class);
		mIntent.putExtra("user_id", this.userProfileInfo.getString("userid"));
		mIntent.putExtra("for_followers", false);
		startActivity(mIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onLinkTextClicked(String linkText) {
		
	}

	@Override
	public void onSwipeLeft() {
		// A left swipe opens the favorites fragment on top of this screen.
		AppUtilities.transferFragment(this, new FavoritedFragment(), true);		
	}

	@Override
	public void onSwipeRight() {
		
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads nothing here; it only closes the header.
		mProfileListView.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		// After a null or empty page, further pulls just close the footer without a request.
		if (isAllLoaded) {
			mProfileListView.stopLoadMore();
			return;
		}

		mProgressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// get data
				final SafeJSONArray tempWalbumArray = WebserviceAPIsManager.manager().getUserPosts(userId, lastId);

				if (tempWalbumArray != null && tempWalbumArray.length() != 0) {
					// Advances the cursor to the last post of the new page, which ends the merged list.
					lastId = tempWalbumArray.getJSONObject(tempWalbumArray.length() - 1).getString("postid");
				} else {
					// A null or empty page marks the end; the UI step below then skips the merge,
					// so a null array is never read.
					isAllLoaded = true;
				}

				MacrosManager.manager().performOnMainThread(new Runnable() {

					@Override
					public void run() {
						// hide loading
						mProgressBar.setVisibility(View.GONE);
						
						// update listview
						if (!isAllLoaded) {
							// The list's array grows on the UI thread only.
							for (int i = 0; i < tempWalbumArray.length(); i++) {
								walbumArray.addJSONObject(tempWalbumArray.getJSONObject(i));
							}
							mAdapter.setFeedsList(walbumArray);
						}
						
						// update listview ui
						mProfileListView.stopLoadMore();
					}
				});
			}
		}).start();
	}
}
