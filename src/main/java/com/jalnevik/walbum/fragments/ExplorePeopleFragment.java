/*
 * Shows a list of people near the user's location, each row with avatar, names, follower and point
 * counts, a follow button and a horizontal strip of post thumbnails. onCreateView connects a
 * ListView to the inner PeopleAdapter and starts loadPeopleData. loadPeopleData fetches either the
 * explore or the discover list on a background thread and passes it to the main thread, where it
 * becomes mPeopleArray, the data every adapter call reads. For each row, getView reuses or
 * inflates a view, and PeopleItemHolder.configure fills it from that person's JSON object. Taps
 * open the profile activity, push a post detail fragment, or follow or unfollow the person in the
 * background and then update the stored flag and button.
 */
package com.jalnevik.walbum.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.activities.ProfileActivity;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppUtilities;
import com.jalnevik.walbum.utils.MacrosManager;
import com.jalnevik.walbum.utils.MyConstants;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ExplorePeopleFragment extends Fragment {
	/**
	 * Static, so it is shared by every instance of this fragment and holds whichever view the
	 * latest onCreateView inflated.
	 */
	private static View mMainView;
	/**
	 * Read in onCreateView and loadPeopleData to pick both the title and which web service list to
	 * fetch, so it must be set before the fragment's view is created.
	 */
	public boolean isForExplore = true;
	private TextView mTextTitle;
	private ListView mPeopleListView;
	private ProgressBar mProgressBarNetworking;
	/**
	 * Stays null until the first load completes; getCount reports 0 rows while it is null.
	 */
	private SafeJSONArray mPeopleArray = null;
	private PeopleAdapter mPeopleAdapter = null;
	
	DataKeeper mDataKeeper = DataKeeper.keeper();
	String[] strTitles = { "Explore People", "Discover People" };

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the fragment manager
		// attaches it to the container.
		View view = inflater.inflate(R.layout.fragment_explore_people, container, false);
		mMainView = view;

		mTextTitle = (TextView) view.findViewById(R.id.tvTitle);
		// strTitles[0] is used when isForExplore is true, strTitles[1] otherwise.
		mTextTitle.setText(isForExplore ? strTitles[0] : strTitles[1]);

		mPeopleListView = (ListView) view.findViewById(R.id.listview_people);
		mPeopleAdapter = new PeopleAdapter(getActivity());
		mPeopleListView.setAdapter(mPeopleAdapter);
		
		mProgressBarNetworking = (ProgressBar) view.findViewById(R.id.progressBar);
		// Hidden here and shown again at once by loadPeopleData; the same bar also signals a
		// follow or unfollow request in progress.
		mProgressBarNetworking.setVisibility(View.GONE);

		loadPeopleData();
		
		return view;
	}
	
	private void loadPeopleData() {
		mProgressBarNetworking.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread; both calls receive the user's latitude and longitude
				// from the shared DataKeeper as decimal strings made by Double.toString.
				final SafeJSONArray people = isForExplore ? 
							WebserviceAPIsManager.manager().getExploredPeople(Double.toString(mDataKeeper.mUserLocation.mLatitude), Double.toString(mDataKeeper.mUserLocation.mLongitude))
							: WebserviceAPIsManager.manager().getDiscoverdPeople(Double.toString(mDataKeeper.mUserLocation.mLatitude), Double.toString(mDataKeeper.mUserLocation.mLongitude));
				// Views may only be touched on the main thread. mPeopleArray is assigned there, right
				// before notifyDataSetChanged, so getCount sees the new length only with the notify.
				MacrosManager.manager().performOnMainThread(new Runnable() {
					@Override
					public void run() {
						mPeopleArray = people;
						mProgressBarNetworking.setVisibility(View.GONE);
						mPeopleAdapter.notifyDataSetChanged();					
					}
				});
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
	}

	/**
	 * Row count and items come straight from the enclosing fragment's mPeopleArray, so the adapter
	 * keeps no data of its own and sees a new array only after notifyDataSetChanged.
	 */
	public class PeopleAdapter extends BaseAdapter {
		private Context mContext = null;

		public PeopleAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return mPeopleArray == null ? 0 : mPeopleArray.length();
		}

		@Override
		public Object getItem(int position) {
			return mPeopleArray.getJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row arrives as convertView with its PeopleItemHolder in the tag; a null
			// convertView means a fresh row must be inflated and given a new holder.
			View v = convertView;
			
			PeopleItemHolder holder;
			if (v == null) {
				LayoutInflater li = LayoutInflater.from(getActivity());
				v = li.inflate(R.layout.adapter_explore_people, null);
				
				holder = new PeopleItemHolder();
				v.setTag(holder);
			}
			else {
				holder = (PeopleItemHolder) v.getTag();
			}			
			
			holder.configure(v, position);
			
		    // Rows alternate backgrounds by index parity: positions 0 and 2 get bg_list_even, 1
		    // and 3 get bg_list_odd; the avatar mask in configure follows the same parity.
		    if(position %2 == 0)
		    {
		    	v.setBackgroundResource(R.drawable.bg_list_even);   	
		    }
		    else
		    {
		    	v.setBackgroundResource(R.drawable.bg_list_odd);
		    }

			return v;
		}
	}
	
	/**
	 * One holder per row view; configure looks each child up again on every bind and stores it in
	 * these fields.
	 */
	private class PeopleItemHolder {
		HorizontalScrollView scrollView;
		ImageView imageAvatar;
		TextView textFullname;
		TextView textUsername;
		TextView textFollowers;
		TextView textPoints;
		ImageButton buttonFollow;
		LinearLayout layoutImages;
		
		void configure(View v, int position) {
			final SafeJSONObject peopleData = mPeopleArray.getJSONObject(position);
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			// size.x, the display width in pixels, later sets the thumbnail size.
			display.getSize(size);
			
			if (position%2 == 0) {
				v.findViewById(R.id.imageViewMask).setBackgroundResource(R.drawable.avatar_mask);
			}
			else {
				v.findViewById(R.id.imageViewMask).setBackgroundResource(R.drawable.avatar_mask_purple);
			}
			
			// avatar
			imageAvatar = (ImageView)v.findViewById(R.id.imgAvatar);		
			ImageLoader.getInstance().displayImage(DataKeeper.getAvatarThumbnailPath(peopleData.getString("avatar")), imageAvatar, mDataKeeper.mAvatarDisplayOptions);		
			
			// fullname
			textFullname = (TextView)v.findViewById(R.id.tvFullname);
			textFullname.setText(peopleData.getString("fullname"));
			
			// username
			textUsername = (TextView)v.findViewById(R.id.tvUsername);
			textUsername.setText("@" + peopleData.getString("username"));
			
			// followers
			textFollowers = (TextView)v.findViewById(R.id.tvFollowers);
			textFollowers.setText(peopleData.getString("followers") + " Followers");
			
			// points
			textPoints = (TextView)v.findViewById(R.id.tvPoints);
			textPoints.setText(peopleData.getString("points") + " Points");
			
			textFullname.setClickable(true);
			textUsername.setClickable(true);
			imageAvatar.setClickable(true);
			View.OnClickListener tapProfileListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onGoProfileClicked(peopleData.getString("userid"));					
				}
			};
			textFullname.setOnClickListener(tapProfileListener);
			textUsername.setOnClickListener(tapProfileListener);
			imageAvatar.setOnClickListener(tapProfileListener);
						
			// follow button
			buttonFollow = (ImageButton)v.findViewById(R.id.btnFollow);
			final boolean isFollowing = peopleData.getString("is_following").equals("Y");
			// Three states come from "is_following": "Y" shows the following image with purple
			// names, "N" shows the follow image with blue names, and any other value, such as the
			// "P" written after a private follow request, shows a disabled pending button.
			if (peopleData.getString("is_following").equals("Y")) {	//following
				textFullname.setTextColor(MyConstants.PURPLE_COLOR);
				textUsername.setTextColor(MyConstants.PURPLE_COLOR);
				buttonFollow.setBackgroundResource(R.drawable.search_following);
				buttonFollow.setEnabled(true);
			}
			else if(peopleData.getString("is_following").equals("N")) {		//not following												
				textFullname.setTextColor(MyConstants.BLUE_COLOR);
				textUsername.setTextColor(MyConstants.BLUE_COLOR);
				buttonFollow.setBackgroundResource(R.drawable.search_follow);
				buttonFollow.setEnabled(true);
			}
			else { //pending
				textFullname.setTextColor(MyConstants.BLUE_COLOR);
				textUsername.setTextColor(MyConstants.BLUE_COLOR);
				buttonFollow.setBackgroundResource(R.drawable.search_pending);						
				buttonFollow.setEnabled(false);
			}
			// Replaces any listener left by an earlier bind of a recycled row, so a tap acts on
			// this row's data.
			buttonFollow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flags are read at the tap, from the person's data that a finished follow
					// or unfollow updates: a tap follows when "is_following" is not "Y" and unfollows
					// otherwise. isPublic is true only for "public" equal to "Y".
					onFollowClicked(peopleData, buttonFollow, !peopleData.getString("is_following").equals("Y"), peopleData.getString("public").equals("Y"));
				}
			});
		
			// posts
			layoutImages = (LinearLayout)v.findViewById(R.id.linearlayout_post_images);
			// Clears the thumbnails left from the person this recycled row showed before; without
			// it the strips would stack up.
			layoutImages.removeAllViews();
			final SafeJSONArray postData = peopleData.getJSONArray("posts");
			// Square thumbnail side of one third of the screen width minus 10 pixels; on a
			// 1080-pixel-wide display that is 1080/3 - 10 = 350 pixels.
			int imageHeight = size.x/3 - 10;
			for (int i = 0; i < postData.length(); i ++) {
				final ImageView imageView = new ImageView(getActivity());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageHeight, imageHeight);
				lp.setMargins(0, 0, 0, 15);
				imageView.setLayoutParams(lp);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Copy of i for the click listener below, which can only capture a final value.
				final int postIndex = i;
				imageView.setBackgroundColor(MyConstants.GRAY_COLOR);
				ImageLoader.getInstance().displayImage(DataKeeper.getPhotoThumbnailPath(postData.getJSONObject(i).getString("photo")), 
						imageView, 
						mDataKeeper.mPostDisplayOptions,
						AppUtilities.newImageLoaderCallback(getActivity(), imageView));
				imageView.setClickable(true);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onPostClicked(postData.getJSONObject(postIndex).getString("postid"));						
					}
				});
				
				// config post info text
				TextView textPostInfo = new TextView(getActivity());
				// The caption joins the post's "registed" value, " ago ", the character for code
				// point 0x2022, the distance that DataKeeper.getDistanceFromMe gives for the
				// post's coordinates cast to float, and "mi away".
				textPostInfo.setText(postData.getJSONObject(i).getString("registed") + 
									 " ago " + 
									 new String(Character.toChars(0x2022)) + 
									 " " +
									 DataKeeper.getDistanceFromMe((float)postData.getJSONObject(i).getDouble("latitude"), (float)postData.getJSONObject(i).getDouble("longitude")) + 
									 "mi away");
				textPostInfo.setTextSize(13);
				textPostInfo.setTextColor(Color.GRAY);
				textPostInfo.setGravity(Gravity.CENTER);	
				textPostInfo.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Museo Sans-300.ttf"));								
				// Each post gets its own vertical LinearLayout that stacks the thumbnail over its
				// caption, indented 20 pixels on the left; that column is then added to the
				// horizontal strip.
				LinearLayout llout = new LinearLayout(getActivity());
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				llp.setMargins(20, 0, 0, 15);
				llout.setLayoutParams(llp);
				llout.setOrientation(LinearLayout.VERTICAL);
				llout.addView(imageView);
				llout.addView(textPostInfo);
				
				layoutImages.addView(llout);
			}
		}
		
		private void onGoProfileClicked(String userid) {
			Intent intent = new Intent(getActivity(), ProfileActivity.class);
			intent.putExtra("user_id", userid);
	 		// The profile screen gets the id and an empty name, and it slides in from the right.
	 		intent.putExtra("user_name", "");
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		
		private void onFollowClicked(final SafeJSONObject peopleData, final ImageButton button, final boolean willFollow, final boolean isPublic) {
			final String userid = peopleData.getString("userid");
			mProgressBarNetworking.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// willFollow picks followUser or unfollowUser; the boolean result is carried
					// over to the main thread.
					final boolean result = willFollow ? WebserviceAPIsManager.manager().followUser(userid) : WebserviceAPIsManager.manager().unfollowUser(userid);
					MacrosManager.manager().performOnMainThread(new Runnable() {
						@Override
						public void run() {
							mProgressBarNetworking.setVisibility(View.GONE);
							if (result) {
								// Writes the new state into the row's shared JSON object so a
								// later rebind and the next tap see it: an unfollow gives "N", a
								// follow of a public account "Y", and a follow of a private one
								// "P".
								peopleData.putString("is_following", !willFollow ? "N" : isPublic ? "Y" : "P");
								// For a private account a successful follow request leaves it pending,
								// so the button is disabled and shows the pending image.
								if (isPublic || !willFollow) {
									button.setEnabled(true);
									button.setBackgroundResource(willFollow ? R.drawable.search_following : R.drawable.search_follow);
								}
								else {
									button.setEnabled(false);
									button.setBackgroundResource(R.drawable.search_pending);
								}
							}
							else if (getActivity() != null) {
								Toast.makeText(getActivity(), WebserviceAPIsManager.manager().errorString, Toast.LENGTH_SHORT).show();
							}
						}
					});					
				}
			}).start();
		}
		
		private void onPostClicked(String postid) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // Four animations: entering and leaving when the fragment is pushed, then entering and
            // leaving when the back stack pops.
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);     
	        PostDetailFragment fragment = new PostDetailFragment();
	        fragment.postId = postid;
	        // Added over the existing content of framelayout_main rather than replacing it, and
	        // put on the back stack so Back removes the post detail and returns to this list.
	        ft.add(R.id.framelayout_main, fragment);
	        ft.addToBackStack("");
	        ft.commit();
		}
	}
}
