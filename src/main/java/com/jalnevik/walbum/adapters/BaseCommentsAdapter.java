/*
 * Shows a list of comments, each row with an avatar, full name, @username, time and the comment
 * text with clickable links. getView inflates a row once, attaches an ItemHolder as its tag and
 * reuses that holder when the row is recycled; configureWithPost then fills it from the comment's
 * JSON object. New rows are scaled to the screen on a later pass of the main-thread handler. The
 * comment text view is built in code rather than found in the layout, and it is moved into the
 * row's comment layout on each bind.
 */
package com.jalnevik.walbum.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.EmojiHandler;
import com.jalnevik.walbum.library.LayoutAdjuster;
import com.jalnevik.walbum.library.LinkEnabledTextView;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.utils.AppDataManager;
import com.jalnevik.walbum.utils.MyConstants;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BaseCommentsAdapter extends BaseAdapter {
	/**
	 * Static, so all instances share one context: the one passed to the most recent constructor.
	 */
	private static Context                 mContext = null;
	private SafeJSONArray                   mArrayComments;
	private Handler					       mHandler = new Handler();
	
	public BaseCommentsAdapter(Context context, final SafeJSONArray commentsArray){
		mContext = context;
		
		// Only the constructor swaps a null array for an empty one; setCommentsArray stores
		// whatever it gets, and getCount reads its length directly.
		if(commentsArray == null){
			mArrayComments = new SafeJSONArray();
		}else{
			mArrayComments = commentsArray;
		}
	}

	public void setCommentsArray(SafeJSONArray commentsArray){
		mArrayComments = commentsArray;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mArrayComments.length();
	}

	@Override
	public Object getItem(int position) {
		return mArrayComments.getJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ItemHolder holder;
		if(v == null){
			v = LayoutInflater.from(mContext).inflate(R.layout.adapter_base_comments, null);
			holder = new ItemHolder();
			final ViewGroup viewGroup = (ViewGroup)v;
			// Posted rather than run inline, so the fit happens after getView returns and the row
			// is in the list; the same x rate is passed for all four arguments.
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
			holder.initUIElements(v, mContext);
			v.setTag(holder);
		}else{
			holder = (ItemHolder)v.getTag();
		}
		
		SafeJSONObject commentData = (SafeJSONObject)getItem(position);
		holder.configureWithPost(commentData, position);
		return v;
	}
	
	// ListView Item Holder
	private static class ItemHolder {
		private ImageView				   mImageViewAvatar;  // Avatar ImageView
		private TextView				   mTextViewFullname; // fullname TextView
		private TextView				   mTextViewUsername; // username TextView
		private TextView				   mTextViewTime;     // comment time TextView
		private LinearLayout			   mLayoutComment;    // Comment Layout
		private LinkEnabledTextView		   mTextComment;      // comment TextView
		
		// initialize ui elements with view
		public void initUIElements(View view, Context context){
			mLayoutComment = (LinearLayout)view.findViewById(R.id.linearComment);
			mImageViewAvatar = (ImageView) view.findViewById(R.id.imgvAvatar);
			mTextViewFullname = (TextView) view.findViewById(R.id.tvFullname);
			mTextViewUsername = (TextView) view.findViewById(R.id.tvUsername);
			mTextViewTime = (TextView) view.findViewById(R.id.tvTime);
			// One link-enabled text view per holder, created in code and reused for every comment
			// this row shows.
			mTextComment = new LinkEnabledTextView(context, null);
		}
		
		// configure ui elements with user info
		public void configureWithPost(SafeJSONObject commentData, final int index){
			ImageLoader.getInstance().displayImage(commentData.getString("avatar"), mImageViewAvatar);
			mTextViewFullname.setText(commentData.getString("fullname"));
			mTextViewUsername.setText("@" + commentData.getString("username"));
			mTextViewTime.setText(commentData.getString("registed"));
			
			// show comment text
			mTextComment.gatherLinksForText(EmojiHandler.decodeJava(commentData.getString("comment")));
			
			// The width follows the comment layout's current layout params, and the height wraps
			// the text.
			final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(mLayoutComment.getLayoutParams().width, ViewGroup.LayoutParams.WRAP_CONTENT);
			mTextComment.setLayoutParams(params);
			mTextComment.setTextColor(Color.BLACK);
			mTextComment.setLinkTextColor(MyConstants.PURPLE_COLOR);
			if(mTextComment != null){
				// A view can have only one parent, so it is detached from wherever it sits before
				// being added again; addView would throw otherwise. Index 1 places it after the
				// comment layout's first child.
				ViewGroup parent = (ViewGroup) mTextComment.getParent();
				if (parent != null)
					parent.removeView(mTextComment); 
			}

			mLayoutComment.addView(mTextComment, 1);
		}
	}
}
