/*
 * Binds an array of user JSON objects to list rows that show a full name, a bio and a follow
 * toggle. setUsersArray swaps the data and redraws the list. getView reads each row's object
 * through getItem, fills the text views and wires the toggle. A tap on the toggle starts a
 * background follow or unfollow request and posts the result back to the main thread. The row's
 * SafeJSONObject is shared by the bind and the click listener, so an is_following change made on a
 * tap is still there at the next redraw.
 */
package com.jalnevik.walbum.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.CustomFollowImageView;
import com.jalnevik.walbum.utils.MacrosManager;

public class NearestUsersAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Held by reference, so rows read and write the caller's own objects and is_following edits
	 * land in that array.
	 */
	private SafeJSONArray mUserArray;

	public NearestUsersAdapter(Context context) {
		mContext = context;
	}

	public void setUsersArray(SafeJSONArray usersArray) {
		mUserArray = usersArray;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null array gives zero rows, so the list can be shown before setUsersArray is called.
		return (mUserArray == null) ? 0 : mUserArray.length();
	}

	@Override
	public Object getItem(int position) {
		return mUserArray.getJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Inflated with no parent, so layout parameters on the row's root in the XML are not
			// applied.
			v = LayoutInflater.from(mContext).inflate(R.layout.cell_nearestuser, null);
		}

		// Read again on every bind, so the row shows any change made to the object since the last
		// draw.
		final SafeJSONObject userInfo = (SafeJSONObject) getItem(position);

		TextView textviewFullname = (TextView) v.findViewById(R.id.textviewFullname);
		textviewFullname.setText(userInfo.getString("fullname"));
		TextView textviewBio = (TextView) v.findViewById(R.id.textBio);
		textviewBio.setText(userInfo.getString("bio"));
		TextView view1 = (TextView) v.findViewById(R.id.textDistance);

		final CustomFollowImageView imageviewFollow = (CustomFollowImageView) v.findViewById(R.id.imageviewFollow);

		// The listener is replaced on every bind, so a recycled view always acts on this row's
		// user. The icon, flag and is_following flip before the request, so the tap shows at once
		// and a rebind keeps it; a failed request flips is_following back and redraws the rows.
		imageviewFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageviewFollow.isFollowed) {
					imageviewFollow.isFollowed = false;
					imageviewFollow.setImageResource(R.drawable.btn_add_people_plus);
					userInfo.putString("is_following", "N");
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The request runs on a new thread to keep the network call off the
							// main thread; its result is handed back because notifyDataSetChanged
							// must be called on the main thread.
							final boolean result = WebserviceAPIsManager.manager().unfollowUser(
									userInfo.getString("userid"));
							MacrosManager.manager().performOnMainThread(new Runnable() {
								@Override
								public void run() {
									// Success needs no action, since the icon, isFollowed and
									// is_following were already changed before the request.
									if (result) {
									}
									else {
										// On failure the value goes back to Y, and
										// notifyDataSetChanged rebinds the rows, which resets the
										// icon and isFollowed from it.
										userInfo.putString("is_following", "Y");
										notifyDataSetChanged();
									}
								}
							});
						}
					}).start();
				}
				else {
					imageviewFollow.isFollowed = true;
					imageviewFollow.setImageResource(R.drawable.btn_add_people_minus);
					userInfo.putString("is_following", "Y");
					new Thread(new Runnable() {
						@Override
						public void run() {
							final boolean result = WebserviceAPIsManager.manager().followUser(
									userInfo.getString("userid"));
							MacrosManager.manager().performOnMainThread(new Runnable() {
								@Override
								public void run() {
									if (result) {
									}
									else
									{
										// Mirror of the unfollow case: on failure the value goes
										// back to N, and the rebind resets the icon to the plus
										// image.
										userInfo.putString("is_following", "N");
										notifyDataSetChanged();
									}
								}
							});
						}
					}).start();
				}
			}
		});

		// Runs on every bind, so a recycled view shows this row's is_following, not the state left
		// by a tap on an earlier row. Only the exact value "Y" counts as following.
		if (userInfo.getString("is_following").equals("Y")) {
			imageviewFollow.setImageResource(R.drawable.btn_add_people_minus);
			imageviewFollow.isFollowed = true;
		}
		else
		{
			imageviewFollow.setImageResource(R.drawable.btn_add_people_plus);
			imageviewFollow.isFollowed = false;
		}
		return v;
	}

	private static class ItemHolder {
		private TextView mAlbumName;
		private TextView mAlbumCount;

		public void initUIElements(View view, final Context context) {
			mAlbumName = (TextView) view.findViewById(R.id.text_albumName);
			mAlbumCount = (TextView) view.findViewById(R.id.text_albumCount);
		}

		public void configureWithPost(SafeJSONObject albumInfo, int index) {
			mAlbumName.setText(albumInfo.getString("title"));
			// Example: a media_count of 3 shows "3 Post(s)".
			mAlbumCount.setText(albumInfo.getInt("media_count") + " Post(s)");
		}
	}
}
