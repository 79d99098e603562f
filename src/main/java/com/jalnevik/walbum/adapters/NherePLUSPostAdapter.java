/*
 * Binds a list of post JSON objects to rows that show the post image, the author's avatar and
 * details, a follow button and the distance from the current location. getView reuses an
 * ItemHolder kept in the row's tag, and configureWithPost fills it and sends taps to the
 * MapViewFragment. Those taps open a profile, change a follow, open the post detail, or pulse the
 * map indicator for the row's index on a long press. The fragment's isLongPressing flag links two
 * listeners: the long-click listener sets it, and the ACTION_UP handler reads and clears it. The
 * follow button edits is_following in the row's user_info in place, so later binds show the new
 * state.
 */
package com.jalnevik.walbum.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.fragments.MapViewFragment;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;
import com.nostra13.universalimageloader.core.ImageLoader;

public class NherePLUSPostAdapter extends BaseAdapter {
	/**
	 * Each adapter keeps the context it was constructed with.
	 */
	private Context mContext = null;
	/**
	 * Held by reference, so in-place is_following edits stay in the caller's objects.
	 */
	private SafeJSONArray mNherePLUSArray = null;
	/**
	 * Receives every row's navigation, follow and map-pulse callbacks.
	 */
	private MapViewFragment mMapViewFragment = null;

	public NherePLUSPostAdapter(Context context, MapViewFragment mapViewFragment) {
		mContext = context;
		mMapViewFragment = mapViewFragment;
	}

	public void setFeedsList(SafeJSONArray postsArray) {
		mNherePLUSArray = postsArray;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return mNherePLUSArray.getJSONObject(position);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so the adapter can be attached before setFeedsList.
		return (mNherePLUSArray == null) ? 0 : mNherePLUSArray.length();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ItemHolder holder;
		// The holder is created once for each inflated row and kept in its tag, so recycled rows
		// skip the findViewById lookups.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.adapter_base_nhereplus, null);
			holder = new ItemHolder();
			holder.initUIElements(view, mContext);
			view.setTag(holder);
		}
		else {
			holder = (ItemHolder) view.getTag();
		}

		SafeJSONObject postData = (SafeJSONObject) getItem(position);
		holder.configureWithPost(postData, position, mMapViewFragment);
		return view;
	}

	/**
	 * Static, so it holds no reference to the adapter; everything it needs comes in through
	 * configureWithPost's arguments.
	 */
	private static class ItemHolder {
		private ImageView imgvPost;
		private ImageView imgvAvatar;
		private TextView tvFullname;
		private TextView tvUsername;
		private ImageButton btnFollow;
		private TextView tvFollowers;
		private TextView tvPoints;
		private TextView tvCaption;
		private TextView tvDistance;

		public void initUIElements(View view, final Context context) {
			imgvPost = (ImageView) view.findViewById(R.id.imgvPost);
			imgvAvatar = (ImageView) view.findViewById(R.id.imgAvatar);
			tvFullname = (TextView) view.findViewById(R.id.tvFullname);
			tvUsername = (TextView) view.findViewById(R.id.tvUsername);
			btnFollow = (ImageButton) view.findViewById(R.id.btnFollow);
			tvFollowers = (TextView) view.findViewById(R.id.tvFollowerCount);
			tvPoints = (TextView) view.findViewById(R.id.tvPointsCount);
			tvCaption = (TextView) view.findViewById(R.id.tvCaption);
			tvDistance = (TextView) view.findViewById(R.id.tvDistance);
		}

		/**
		 * Only rows with user_info are bound. Without it, the views are cleared and their
		 * listeners removed, so a recycled row keeps nothing of the post it showed before.
		 */
		public void configureWithPost(final SafeJSONObject postData, final int index,
				final MapViewFragment mapViewFragment) {
			final SafeJSONObject userData = postData.getJSONObject("user_info");
			if (userData != null) {
				ImageLoader.getInstance().displayImage(
						DataKeeper.getPhotoThumbnailPath(postData.getString("photo")), imgvPost,
						DataKeeper.keeper().mPostDisplayOptions);

				ImageLoader
						.getInstance()
						.displayImage(DataKeeper.getAvatarThumbnailPath(userData.getString("avatar")), imgvAvatar,
								DataKeeper.keeper().mAvatarDisplayOptions);
				tvFullname.setText(userData.getString("fullname"));
				tvUsername.setText("@" + userData.getString("username"));
				tvFollowers.setText(userData.getString("followers") + " Followers");
				tvPoints.setText(userData.getString("points") + " Points");
				tvCaption.setText(postData.getString("contents"));
				// The coordinates are narrowed to float before the distance is computed, and
				// whatever getDistanceFromMe returns has "mi away" appended to it.
				tvDistance.setText(DataKeeper.getDistanceFromMe((float) postData.getDouble("latitude"),
						(float) postData.getDouble("longitude"))
						+ "mi away");

				// One listener is shared by the avatar, the full name and the username, so all
				// three open the same profile.
				View.OnClickListener userClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mapViewFragment.gotoUserProfile(userData.getString("userid"), userData.getString("username"));
					}
				};
				imgvAvatar.setOnClickListener(userClickListener);
				tvFullname.setOnClickListener(userClickListener);
				tvUsername.setOnClickListener(userClickListener);

				// Y shows following and N shows follow; any other value, such as the P written
				// below for private accounts, shows pending and disables the button.
				if (userData.getString("is_following").equals("Y")) {
					btnFollow.setBackgroundResource(R.drawable.search_following);
					btnFollow.setEnabled(true);
				}
				else if (userData.getString("is_following").equals("N")) {
					btnFollow.setBackgroundResource(R.drawable.search_follow);
					btnFollow.setEnabled(true);
				}
				else {
					btnFollow.setBackgroundResource(R.drawable.search_pending);
					btnFollow.setEnabled(false);
				}
				btnFollow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The decision comes from the bound is_following value, which is updated
						// with the icon, so a second tap goes the other way.
						boolean toFollow = false;
						if (!userData.getString("is_following").equals("Y"))
							toFollow = true;
						boolean isPublic = false;
						if (userData.getString("public").equals("Y"))
							isPublic = true;

						// Example: a private account that is not followed (is_following N, public
						// N) gives toFollow true and isPublic false, so the button shows pending
						// and is_following becomes P; a public account goes straight to Y.
						if (!toFollow)
							btnFollow.setBackgroundResource(R.drawable.search_follow);
						else if (!isPublic)
							btnFollow.setBackgroundResource(R.drawable.search_pending);
						else
							btnFollow.setBackgroundResource(R.drawable.search_following);
						userData.putString("is_following", toFollow ? (isPublic ? "Y" : "P") : "N");
						// The icon and the stored value change before the fragment is told, so the
						// row shows the tap at once.
						mapViewFragment.onFollowPeople(userData.getString("userid"), toFollow);
					}
				});
				imgvPost.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Returns false so the long click is not marked consumed; the flag tells
						// the ACTION_UP branch below to end the pulse instead of opening the post.
						mapViewFragment.isLongPressing = true;
						mapViewFragment.startPulsateMapIndicator(index);
						return false;
					}
				});
				imgvPost.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// The event is passed to the view itself so that long-press detection
						// still runs, and consumed so the view does not handle it again. On
						// ACTION_UP, either the pulse ends or the post detail opens.
						v.onTouchEvent(event);
						if (event.getAction() == MotionEvent.ACTION_UP && mapViewFragment != null
								&& mapViewFragment.isLongPressing) {
							mapViewFragment.endPulsateMapIndicator();
							mapViewFragment.isLongPressing = false;
						}
						else if (event.getAction() == MotionEvent.ACTION_UP) {
							mapViewFragment.gotoPostDetail(postData.getString("postid"));
						}
						return true;
					}
				});
			}
			else {
				ImageLoader.getInstance().displayImage(null, imgvPost);
				ImageLoader.getInstance().displayImage(null, imgvAvatar);
				tvFullname.setText("");
				tvUsername.setText("");
				tvFollowers.setText("");
				tvPoints.setText("");
				tvCaption.setText("");
				tvDistance.setText("");
				imgvAvatar.setOnClickListener(null);
				tvFullname.setOnClickListener(null);
				tvUsername.setOnClickListener(null);
				btnFollow.setOnClickListener(null);
				imgvPost.setOnLongClickListener(null);
				imgvPost.setOnTouchListener(null);
			}
		}
	}
}
