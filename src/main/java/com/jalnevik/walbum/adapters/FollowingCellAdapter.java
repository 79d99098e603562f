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
import com.jalnevik.walbum.library.LayoutAdjuster;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.utils.AppDataManager;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Followings list of FollowingsActivity, on the same row as ShouldFollowCellAdapter (avatar,
 * names, follow button). A row tap goes to followingCellItemClicked. The button only asks the
 * host to follow a user not yet followed; the host ignores the answer, so the row marks itself
 * followed ("Y", or "P" pending for a private account) before it calls followButtonClicked.
 */
public class FollowingCellAdapter extends BaseAdapter {

	public interface FollowingCellItemClickListener {
		public void followingCellItemClicked(int nIndex);
		public void followButtonClicked(int nIndex);
	}

	private FollowingCellItemClickListener mListener;
	private Context mContext;
	private Handler mHandler = new Handler();
	private SafeJSONArray mFollowersArray;

	public FollowingCellAdapter(Context c) {
		super();
		mContext = c;
	}

	public void setItemClickListener(FollowingCellItemClickListener listener) {
		mListener = listener;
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

		final SafeJSONObject userInfo = (SafeJSONObject) getItem(position);
		ImageLoader.getInstance().displayImage(userInfo.getString("avatar"), (ImageView) v.findViewById(R.id.imgAvatar));
		((TextView) v.findViewById(R.id.tvFullname)).setText(userInfo.getString("fullname"));
		((TextView) v.findViewById(R.id.tvUsername)).setText(userInfo.getString("username"));

		final Button followButton = (Button) v.findViewById(R.id.btnFollow);
		showFollowState(followButton, userInfo.getString("is_following"));
		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String isFollowing = userInfo.getString("is_following");
				if ("Y".equalsIgnoreCase(isFollowing) || "P".equalsIgnoreCase(isFollowing))
					return;
				userInfo.putString("is_following", "Y".equals(userInfo.getString("public")) ? "Y" : "P");
				showFollowState(followButton, userInfo.getString("is_following"));
				if (mListener != null)
					mListener.followButtonClicked(position);
			}
		});

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mListener != null)
					mListener.followingCellItemClicked(position);
			}
		});
		return v;
	}

	// Same drawables as ShouldFollowCellAdapter: green check followed, blue plus pending, black plus not followed.
	private void showFollowState(Button button, String isFollowing) {
		if ("Y".equalsIgnoreCase(isFollowing))
			button.setBackgroundResource(R.drawable.btn_followcheck_green);
		else if ("P".equalsIgnoreCase(isFollowing))
			button.setBackgroundResource(R.drawable.btn_followplus_blue);
		else
			button.setBackgroundResource(R.drawable.btn_followplus_black);
	}
}
