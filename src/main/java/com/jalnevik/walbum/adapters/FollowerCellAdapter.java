package com.jalnevik.walbum.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.activities.FollowersActivity;
import com.jalnevik.walbum.library.LayoutAdjuster;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.utils.AppDataManager;
import com.jalnevik.walbum.utils.AppUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Followers or followings list of FollowersActivity: avatar, names and a follow button, on the
 * row of ShouldFollowCellAdapter. The button is set up by AppUtilities.initCellFollowButton with
 * the host's progress bar; a row tap opens the profile through FollowersActivity.gotoUserProfile.
 */
public class FollowerCellAdapter extends BaseAdapter {

	Context mContext;
	private Handler mHandler = new Handler();
	private SafeJSONArray mFollowersArray = new SafeJSONArray();

	public FollowerCellAdapter(Context c) {
		super();
		mContext = c;
	}

	public void setFollowersArray(SafeJSONArray followersArray) {
		mFollowersArray = followersArray;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFollowersArray.length();
	}

	@Override
	public Object getItem(int position) {
		return mFollowersArray.getJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.adapter_should_follow, null);
			final ViewGroup viewGroup = (ViewGroup) v;
			// Scaled to the screen after getView returns, as ShouldFollowCellAdapter does with this row.
			mHandler.post(new Runnable() {
				public void run() {
					float rate = AppDataManager.manager().getXRate(mContext);
					LayoutAdjuster.adjuster().fitToScreen(mContext, viewGroup, rate, rate, rate, rate);
				}
			});
		}

		SafeJSONObject userInfo = (SafeJSONObject) getItem(position);
		ImageLoader.getInstance().displayImage(userInfo.getString("avatar"), (ImageView) v.findViewById(R.id.imgAvatar));
		((TextView) v.findViewById(R.id.tvFullname)).setText(userInfo.getString("fullname"));
		((TextView) v.findViewById(R.id.tvUsername)).setText(userInfo.getString("username"));
		bindButtons(v, position, userInfo);
		return v;
	}

	/** The row's follow button and the row tap. */
	void bindButtons(View v, final int position, SafeJSONObject userInfo) {
		FollowersActivity host = (FollowersActivity) mContext;
		AppUtilities.initCellFollowButton((Button) v.findViewById(R.id.btnFollow), userInfo.getString("userid"),
				userInfo.getString("is_following"), userInfo.getString("public"), host.mProgressBar, host, false);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((FollowersActivity) mContext).gotoUserProfile(position);
			}
		});
	}
}
