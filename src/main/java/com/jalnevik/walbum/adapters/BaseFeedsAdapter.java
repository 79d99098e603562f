/*
 * Feeds a list of posts, optionally headed by a profile row. When a user profile object is set,
 * position 0 is the profile cell and posts shift down by one; otherwise every row is a post. Every
 * getView call inflates a new row for its view type, creates a FeedItemHolder with the current
 * click listener, posts a screen fit and then binds the row's data. Setting the profile or the
 * feed list redraws the list; setting the listener does not, and only holders created afterwards
 * receive it.
 */
package com.jalnevik.walbum.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.LayoutAdjuster;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.utils.AppDataManager;

public class BaseFeedsAdapter extends BaseAdapter {
	
	/**
	 * Each list keeps its own context and listener.
	 */
	private Context                         mContext = null;
	private Handler					               mHandler = new Handler();
	private SafeJSONArray                   mFeedsList = null;
	private SafeJSONObject                  mUserInfo = null;
	private OnFeedsButtonClickListener      mFeedsButtonClickListener = null;
	
	public static final int           CELL_TYPE_PROFILE = 0;
	public static final int           CELL_TYPE_POST    = 1; 

	/**
	 * Leaves the context and the feed list null; the count is 0 until a list or profile is set,
	 * and getView inflates with mContext.
	 */
	public BaseFeedsAdapter(){
	}
	
	public BaseFeedsAdapter(Context context){
		mContext = context;
	}
	
	public BaseFeedsAdapter(Context context, SafeJSONArray feedsList){
		mContext = context;
		
		if(feedsList == null){
			mFeedsList = new SafeJSONArray();
		}else{
			mFeedsList = feedsList;
		}
	}
	
	public void setUserProfileInfo(SafeJSONObject userInfo){
		mUserInfo = userInfo;
		this.notifyDataSetChanged();
	}

	public void setFeedsList(SafeJSONArray feedsList){
		mFeedsList = feedsList;
		this.notifyDataSetChanged();
	}
	
	public void setFeedsButtonClickListener(OnFeedsButtonClickListener listener){
		mFeedsButtonClickListener = listener;
	}
	
	/**
	 * Worked counts: a profile with 5 posts gives 6, a profile with no list gives 1, no profile
	 * with 5 posts gives 5, and neither gives 0.
	 */
	public int getCount() {
		return mUserInfo != null ? 
				(mFeedsList != null) ? mFeedsList.length() + 1 : 1 : 
					(mFeedsList != null)? mFeedsList.length() : 0;
	}

	/**
	 * With a profile, position 0 returns the profile object and position 3 returns post index 2;
	 * without one, position 3 returns post index 3.
	 */
	public Object getItem(int position) {
		return getItemViewType(position) == CELL_TYPE_PROFILE ? mUserInfo :
			   getViewTypeCount() == 1 ? mFeedsList.getJSONObject(position) : mFeedsList.getJSONObject(position - 1);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public int getViewTypeCount(){
		return (mUserInfo != null) ? 2 : 1;
	}
	
	/**
	 * The profile cell exists only at position 0, and only while there are two view types.
	 */
	public int getItemViewType(int position){
		return (getViewTypeCount() == 1) ? CELL_TYPE_POST : (position == 0 ? CELL_TYPE_PROFILE : CELL_TYPE_POST); 
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		FeedItemHolder holder;
		if(v == null){
			if(getItemViewType(position) == CELL_TYPE_PROFILE)
				v = LayoutInflater.from(mContext).inflate(R.layout.adapter_profile_view, null);
			else
				v = LayoutInflater.from(mContext).inflate(R.layout.adapter_base_feeds, null);
			
			holder = new FeedItemHolder();
			// Records whether the list has a profile header, not whether this particular row is
			// the profile.
			holder.profileType = mUserInfo != null;
			final ViewGroup viewGroup = (ViewGroup)v;
			mHandler.post(new Runnable(){
				public void run() {
					// Adjust list item layout to screen
					LayoutAdjuster.adjuster().fitToScreen(mContext, viewGroup, 
														  AppDataManager.manager().getXRate(mContext), 
														  AppDataManager.manager().getXRate(mContext), 
														  AppDataManager.manager().getXRate(mContext), 
														  AppDataManager.manager().getXRate(mContext));
				}
			});
			// The holder receives the listener and the position at the moment it is created.
			holder.initUIElements(v, mContext, mFeedsButtonClickListener, position, getItemViewType(position));
			v.setTag(holder);
		}else{
			// A recycled row is not reused: this branch inflates a fresh layout and holder exactly
			// as the empty case does, so no holder state carries over between positions.
			if(getItemViewType(position) == CELL_TYPE_PROFILE)
				v = LayoutInflater.from(mContext).inflate(R.layout.adapter_profile_view, null);
			else
				v = LayoutInflater.from(mContext).inflate(R.layout.adapter_base_feeds, null);
			
			holder = new FeedItemHolder();
			holder.profileType = mUserInfo != null;
			final ViewGroup viewGroup = (ViewGroup)v;
			mHandler.post(new Runnable(){
				public void run() {
					// Adjust list item layout to screen
					LayoutAdjuster.adjuster().fitToScreen(mContext, viewGroup, 
														  AppDataManager.manager().getXRate(mContext), 
														  AppDataManager.manager().getXRate(mContext), 
														  AppDataManager.manager().getXRate(mContext), 
														  AppDataManager.manager().getXRate(mContext));
				}
			});
			holder.initUIElements(v, mContext, mFeedsButtonClickListener, position, getItemViewType(position));
			v.setTag(holder);
		}
		
		SafeJSONObject postData = (SafeJSONObject)getItem(position);
		// The holder's own feedIndex is passed here instead of position.
		holder.configureWithPost(postData, holder.feedIndex);
		return v;
	}
	
	/**
	 * Receives the row actions; the adapter never calls it itself and only hands it to each new
	 * holder through initUIElements.
	 */
	public interface OnFeedsButtonClickListener {
		public void onMoreMenuItemClicked(int index, int menuIndex);
		public void onMoreButtonClicked(int index, boolean bIsFont);
		public void onVoteButtonClicked(int index, int voteType, int preVoteType);
		public void onPlayClicked(int index, View view);
		public void onLinkTextClicked(String link);
		public void onSwipeRight();
		public void onSwipeLeft();
		public void onGoProfileClicked(String userID);
		public void onShowFollowerButtonClicked();
		public void onShowFollowingButtonClicked();
		public void onProfileFollowButtonClicked(String userId);
	}
}
