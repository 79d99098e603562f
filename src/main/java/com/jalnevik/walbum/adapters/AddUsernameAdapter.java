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

/**
 * List adapter over a JSON array of users. Each row shows the full name and a follow toggle that
 * calls the webservice when tapped.
 */
public class AddUsernameAdapter extends BaseAdapter {

	private Context                         mContext = null;
	private SafeJSONArray                   mUserArray;
	
	public AddUsernameAdapter(Context context){
		mContext = context;
	}
	
	public void setUsersArray(SafeJSONArray usersArray){
		mUserArray = usersArray;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Until setUsersArray is called, the list shows no rows instead of failing.
		if(mUserArray == null) return 0;
		return mUserArray.length();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v == null){
			v = LayoutInflater.from(mContext).inflate(R.layout.cell_addusername, null);
		}
		final SafeJSONObject userInfo = (SafeJSONObject)getItem(position);
		TextView textviewFullname = (TextView) v.findViewById(R.id.textviewFullname);
		textviewFullname.setText(userInfo.getString("fullname"));
		final CustomFollowImageView imageviewFollow = (CustomFollowImageView)v.findViewById(R.id.imageviewFollow);
		// The listener is set again on every bind, so a recycled row acts on the user it now
		// shows.
		imageviewFollow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The icon, isFollowed and is_following change before the request is sent, so the
				// tap shows at once and a rebind keeps it. A failed request flips is_following back
				// and redraws the rows.
				if(imageviewFollow.isFollowed){
					// update UI immediately
					imageviewFollow.isFollowed = false;
					imageviewFollow.setImageResource(R.drawable.btn_add_people_plus);
					userInfo.putString("is_following", "N");
					
					// send it to webservice
					new Thread(new Runnable(){
						public void run() {
							final boolean result = WebserviceAPIsManager.manager().unfollowUser(userInfo.getString("userid"));
							MacrosManager.manager().performOnMainThread(new Runnable(){
								public void run() {
									if(!result){
										// Oops, failed to unfollow
										userInfo.putString("is_following", "Y");
										notifyDataSetChanged();
									}
								}
							});
						}
					}).start();
				}else{
					imageviewFollow.isFollowed = true;
					imageviewFollow.setImageResource(R.drawable.btn_add_people_minus);
					userInfo.putString("is_following", "Y");
					// send it to webservice
					new Thread(new Runnable(){
						public void run() {
							final boolean result = WebserviceAPIsManager.manager().followUser(userInfo.getString("userid"));
							MacrosManager.manager().performOnMainThread(new Runnable(){
								public void run() {
									if(!result){
										// Oops, failed to follow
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
		
		// The row's is_following resets the icon and flag on every bind, replacing whatever a recycled row
		// last showed. Only exactly "Y" counts as followed.
		if(userInfo.getString("is_following").equals("Y")){
			imageviewFollow.setImageResource(R.drawable.btn_add_people_minus);
			imageviewFollow.isFollowed = true;
		}else{
			imageviewFollow.setImageResource(R.drawable.btn_add_people_plus);
			imageviewFollow.isFollowed = false;
		}
		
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
