/*
 * Fills a thumbnail list for the MapViewFragment in one of two modes chosen by setFeedsList. In
 * posts mode a row shows a photo thumbnail, with a play mark for videos; in people mode it shows
 * an avatar, full name, distance in miles and a follow button. Rows are inflated once and reused
 * through an ItemHolder tag, and each bind shows one layout and hides the other. In people mode
 * the holder wires avatar taps, long presses and follow taps back to the fragment given to the
 * constructor, passing a row index or user id.
 */
package com.jalnevik.walbum.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.fragments.MapViewFragment;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.utils.AppUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BasePostThumbAdapter extends BaseAdapter {

	/**
	 * Each adapter keeps its own context, which its holders use.
	 */
	private Context                         mContext = null;
	/**
	 * Stays null until setFeedsList runs, and getCount reads it without a check, so setFeedsList
	 * must be called before the list asks for rows.
	 */
	private SafeJSONArray                   mInBoundArray;
	private MapViewFragment				   mMapViewFragment = null;
	/**
	 * True selects the people layout for every row; one flag covers the whole list.
	 */
	private boolean						   mTypePeople = false;
	
	public BasePostThumbAdapter(Context context, MapViewFragment mapViewFragment){
		mContext = context;
		mMapViewFragment = mapViewFragment;
	}
	
	public void setFeedsList(SafeJSONArray feedsArray, boolean isTypePeople){
		mInBoundArray = feedsArray;
		mTypePeople = isTypePeople;
		this.notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return mInBoundArray.getJSONObject(position);
	}

	@Override
	public int getCount() {
		return mInBoundArray.length();
	}

	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ItemHolder holder;
		
		if(view == null){
			view = LayoutInflater.from(mContext).inflate(R.layout.thumb_listvew_item, null);

			holder = new ItemHolder();
			holder.initUIElements(view, mContext);
			view.setTag(holder);
		}else{
			holder = (ItemHolder)view.getTag();
		}

		SafeJSONObject postData = (SafeJSONObject)getItem(position);
		holder.configureWithPost(postData, position, mTypePeople, mMapViewFragment);

		return view;
	}
	
	// ListView Item Holder
	private class ItemHolder {
		private FrameLayout				   layoutPlace;
		private ImageView 				   imgvThumb;
		private ImageView				   imgvPlay;
		private FrameLayout				   layoutPeople;     // Layout holds people info
		private ImageView  				   imgvAvatar;       // user's avatar ImageView
		private TextView				   tvFullname;       // user's fullname TextView
		private TextView				   tvDistance;       // user's distance TextView
		private Button					   btnFollow;        // follow button
		
		private boolean					   isLongPressing = false;
		
		public void initUIElements(View view, Context context){
			layoutPlace = (FrameLayout)view.findViewById(R.id.layout_place);
			imgvThumb = (ImageView)view.findViewById(R.id.wimgThumb);
			imgvPlay = (ImageView)view.findViewById(R.id.imgvPlay);
			layoutPeople = (FrameLayout)view.findViewById(R.id.layout_people);
			imgvAvatar = (ImageView)view.findViewById(R.id.imageview_avatar);
			tvFullname = (TextView)view.findViewById(R.id.textview_fullname);
			tvDistance = (TextView)view.findViewById(R.id.textview_distance);
			btnFollow = (Button)view.findViewById(R.id.button_follow);
		}
		
		// configure ui elements with user info
		public void configureWithPost(final SafeJSONObject postData, final int index, boolean isTypePeople, final MapViewFragment mapViewFragment){
			// Both layouts live in the same row and visibility picks the mode, so a recycled row
			// that switches modes needs no new inflation.
			if(isTypePeople == false){
				layoutPlace.setVisibility(View.VISIBLE);
				layoutPeople.setVisibility(View.GONE);
				
				ImageLoader.getInstance().displayImage(DataKeeper.getPhotoThumbnailPath(postData.getString("photo")), 
						   							   imgvThumb, 
						   							   DataKeeper.keeper().mPostDisplayOptions, 
						   							   AppUtilities.newImageLoaderCallback(mContext, imgvThumb));
				// Any type other than exactly "video" hides the play icon with INVISIBLE, which
				// keeps its space in the layout.
				if(postData.getString("type").equals("video")){
					imgvPlay.setVisibility(View.VISIBLE);
				}else{
					imgvPlay.setVisibility(View.INVISIBLE);
				}
			}else{
				layoutPlace.setVisibility(View.GONE);
				layoutPeople.setVisibility(View.VISIBLE);
				
				ImageLoader.getInstance().displayImage(DataKeeper.getAvatarThumbnailPath(postData.getString("avatar")), 
													   imgvAvatar, 
													   DataKeeper.keeper().mAvatarDisplayOptions, 
													   AppUtilities.newImageLoaderCallback(mContext, imgvAvatar));
				tvFullname.setText(postData.getString("fullname"));
				// Latitude and longitude are narrowed to float before the distance is computed,
				// and " mi" is appended to whatever getDistanceFromMe returns.
				tvDistance.setText(DataKeeper.getDistanceFromMe((float)postData.getDouble("latitude"), 
																(float)postData.getDouble("longitude")) + " mi");
				
				// set follow button state
				if(postData.getString("is_following").equals("Y")){
					// "Y" shows following and "N" shows follow; both leave the button enabled.
					btnFollow.setBackgroundResource(R.drawable.search_following);
					btnFollow.setEnabled(true);
				}else if(postData.getString("is_following").equals("N")){
					btnFollow.setBackgroundResource(R.drawable.search_follow);
					btnFollow.setEnabled(true);
				}else{
					// Any other value, such as "P" written after following a non-public user,
					// shows pending and disables the button so it cannot be tapped again.
					btnFollow.setBackgroundResource(R.drawable.search_pending);
					btnFollow.setEnabled(false);
				}
				
				// avatar click listener
				imgvAvatar.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0) {
						mapViewFragment.gotoUserProfile(postData.getString("userid"), postData.getString("username"));
					}
				});
				
				// avatar long press listener
				imgvAvatar.setOnLongClickListener(new View.OnLongClickListener(){
					public boolean onLongClick(View arg0) {
						// Starts the pulsing indicator for this row's index and sets the
						// fragment's isLongPressing flag; returning true consumes the long click,
						// so no click follows it.
						if(mapViewFragment != null){
							mapViewFragment.startPulsateMapIndicator(index);
							mapViewFragment.isLongPressing = true;
						}
						return true;
					}
				});
	
				// avatar long press end listener
				imgvAvatar.setOnTouchListener(new View.OnTouchListener(){
					public boolean onTouch(View v, MotionEvent event) {
						// The event is passed to the view's own handler so clicks and long clicks
						// are still detected. Returning true keeps the view from handling it again.
						v.onTouchEvent(event);
						// Only ACTION_UP ends the pulse; a gesture that ends with ACTION_CANCEL
						// does not reach this call.
						if(event.getAction() == MotionEvent.ACTION_UP){
			                if(mapViewFragment != null)
			                	mapViewFragment.endPulsateMapIndicator();
			            }
						return true;
					}
				});

				// follow button click listener
				btnFollow.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0) {
						// Worked case: is_following "N" and public "N" give follow true and pub
						// false, so the button shows pending and is_following becomes "P", which
						// disables it on the next bind. From "Y", follow is false and the state
						// returns to "N" whatever public holds.
						boolean follow = postData.getString("is_following").equals("Y") ? false : true;
						boolean pub = postData.getString("public").equals("Y") ? true : false;
						
						if(follow == false)
							btnFollow.setBackgroundResource(R.drawable.search_follow);
						else if(pub == false)
							btnFollow.setBackgroundResource(R.drawable.search_pending);
						else
							btnFollow.setBackgroundResource(R.drawable.search_following);
						// The icon and is_following change before the fragment is told, so the tap
						// shows immediately and the next tap goes the other way.
						postData.putString("is_following", follow ? (pub ? "Y" : "P") : "N");
						// The fragment receives the requested state, true to follow and false to
						// unfollow, after the local state has already changed.
						mapViewFragment.onFollowPeople(postData.getString("userid"), follow);
					}
				});
			}
		}
	}
}
