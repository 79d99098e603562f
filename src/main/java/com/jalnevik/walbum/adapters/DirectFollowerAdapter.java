package com.jalnevik.walbum.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

/**
 * Followers to tag in PostingActivity: avatar, names and a check button showing map[username]
 * (green check selected, black plus not). A tap on the row or the button flips map[username]
 * first and then calls checkButtonClicked(position), which reads the new state.
 */
public class DirectFollowerAdapter extends BaseAdapter {

	public interface DirectFollowerCellListener {
		public void checkButtonClicked(int index);
	}

	private Context mContext;
	private SafeJSONArray mFollowersArray;
	private HashMap<String, Boolean> mSelected;
	private DirectFollowerCellListener mListener;

	public DirectFollowerAdapter(Context c) {
		super();
		mContext = c;
	}

	public void setFollowersArray(SafeJSONArray followersArray, HashMap<String, Boolean> selected) {
		mFollowersArray = followersArray;
		mSelected = selected;
		notifyDataSetChanged();
	}

	public void setDirectFollowerListener(DirectFollowerCellListener listener) {
		mListener = listener;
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(mContext).inflate(R.layout.adapter_direct_follower, parent, false);

		SafeJSONObject userInfo = (SafeJSONObject) getItem(position);
		final String username = userInfo.getString("username");
		ImageLoader.getInstance().displayImage(userInfo.getString("avatar"), (ImageView) v.findViewById(R.id.imgAvatar));
		((TextView) v.findViewById(R.id.tvFullname)).setText(userInfo.getString("fullname"));
		((TextView) v.findViewById(R.id.tvUsername)).setText(username);

		final Button checkButton = (Button) v.findViewById(R.id.btnCheck);
		showCheckState(checkButton, mSelected.get(username).booleanValue());
		View.OnClickListener flip = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				boolean selected = !mSelected.get(username).booleanValue();
				mSelected.put(username, Boolean.valueOf(selected));
				showCheckState(checkButton, selected);
				if (mListener != null)
					mListener.checkButtonClicked(position);
			}
		};
		checkButton.setOnClickListener(flip);
		v.setOnClickListener(flip);
		return v;
	}

	private void showCheckState(Button button, boolean selected) {
		button.setBackgroundResource(selected ? R.drawable.btn_followcheck_green : R.drawable.btn_followplus_black);
	}
}
