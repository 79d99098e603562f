/*
 * Lists address-book contacts who have no account, one row per AddressBookUser, in the same cell
 * layout as the username list. Each row shows the contact's name and a plus icon, and getView sets
 * no click handling, so the rows only display. Until setUsersArray supplies a list, the count is
 * zero.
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
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.utils.AddressBookUser;
import com.jalnevik.walbum.utils.CustomFollowImageView;

import java.util.List;

public class AddressBookUnRegisteredAdapter extends BaseAdapter {

	private Context                         mContext = null;
	private List<AddressBookUser>                   mUserArray;
	
	public AddressBookUnRegisteredAdapter(Context context){
		mContext = context;
	}
	
	/**
	 * The parameter is a raw List and is stored as is; getView casts every element to
	 * AddressBookUser, so a list holding anything else fails when its row is drawn.
	 */
	public void setUsersArray(List usersArray){
		mUserArray = usersArray;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if(mUserArray == null) return 0;
		return mUserArray.size();
	}

	@Override
	public Object getItem(int position) {
		return mUserArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused without a holder; the name view and icon are looked up and set
		// again on every bind.
		if(v == null){
			v = LayoutInflater.from(mContext).inflate(R.layout.cell_addusername, null);
		}
		final AddressBookUser user = (AddressBookUser)getItem(position);
		TextView textviewFullname = (TextView) v.findViewById(R.id.textviewFullname);
		textviewFullname.setText(user.name);
		final CustomFollowImageView imageviewFollow = (CustomFollowImageView)v.findViewById(R.id.imageviewFollow);
		// The icon is reset on each bind so a recycled row never keeps a different state.
		imageviewFollow.setImageResource(R.drawable.btn_add_people_plus);
		
		return v;
	}
	
	// ListView Item Holder
	private static class ItemHolder {
		private TextView                   mAlbumName;
		private TextView                   mAlbumCount;
		
		public void initUIElements(View view, Context context){
			mAlbumName = (TextView) view.findViewById(R.id.text_albumName);
			mAlbumCount = (TextView) view.findViewById(R.id.text_albumCount);
		}
		
		// configure ui elements with user info
		public void configureWithPost(SafeJSONObject albumInfo, int index){
			mAlbumName.setText(albumInfo.getString("title"));
			mAlbumCount.setText(albumInfo.getInt("media_count") + " Post(s)"); 
		}
	}
}
