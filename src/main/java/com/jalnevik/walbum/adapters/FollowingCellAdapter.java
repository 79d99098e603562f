package com.jalnevik.walbum.adapters;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.SafeJSONObject;

/**
 * Followings list of FollowingsActivity, on the same row as FollowerCellAdapter (avatar, names,
 * follow button). A row tap goes to followingCellItemClicked. The button only asks the host to
 * follow a user not yet followed; the host ignores the answer, so the row marks itself followed
 * ("Y", or "P" pending for a private account) before it calls followButtonClicked.
 */
public class FollowingCellAdapter extends FollowerCellAdapter {

	public interface FollowingCellItemClickListener {
		public void followingCellItemClicked(int nIndex);
		public void followButtonClicked(int nIndex);
	}

	private FollowingCellItemClickListener mListener;

	public FollowingCellAdapter(Context c) {
		super(c);
	}

	public void setItemClickListener(FollowingCellItemClickListener listener) {
		mListener = listener;
	}

	@Override
	void bindButtons(View v, final int position, final SafeJSONObject userInfo) {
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
