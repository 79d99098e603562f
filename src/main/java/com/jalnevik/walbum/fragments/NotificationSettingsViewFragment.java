/*
 * Shows the user's push-notification switches as eight selectable buttons and changes them on the
 * server. onCreateView reads each setting from DataKeeper's profile info, where the value "Y"
 * marks a button selected, and then wires the click listeners. A click asks changeSettings for the
 * opposite of the button's current selection. The request runs on a worker thread, and the button
 * changes only after the server reports success. The back button posts a message to the Handler
 * supplied through setHandler, so that call must come before the user can press back.
 */
package com.jalnevik.walbum.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.MacrosManager;

public class NotificationSettingsViewFragment extends Fragment {
	
	/**
	 * Holds the inflated layout so setOnClickListener can find the back button; it is assigned
	 * before that method runs.
	 */
	private static View mMainView;
	private Handler mHandler;
	private ProgressBar mProgressBar;
	private Button mBtnUpvotes;
	private Button mBtnComments;
	private Button mBtnShares;
	private Button mBtnFavorites;
	private Button mBtnMentions;
	private Button mBtnFollows;
	private Button mBtnDirectMessage;
	private Button mBtnNewFeeds;
	
	@Override   	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notifications, container, false);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mMainView = view;
		mBtnUpvotes = (Button) mMainView.findViewById(R.id.btn_upvotes);
		mBtnComments = (Button) mMainView.findViewById(R.id.btn_comments);
		mBtnShares = (Button) mMainView.findViewById(R.id.btn_shares);
		mBtnFavorites = (Button) mMainView.findViewById(R.id.btn_favorites);
		mBtnMentions = (Button) mMainView.findViewById(R.id.btn_mentions);
		mBtnFollows = (Button) mMainView.findViewById(R.id.btn_follows);
		mBtnDirectMessage = (Button) mMainView.findViewById(R.id.btn_direct_message);
		mBtnNewFeeds = (Button) mMainView.findViewById(R.id.btn_new_feeds);
		// Listeners are attached before the initial selection is read; setSelected fires no click,
		// so restoring the saved state below sends no request.
		setOnClickListener();
		// Only an exact "Y" selects a button; any other value leaves its selection as inflated,
		// e.g. push_like "N" keeps the upvotes button as the layout made it.
		if (DataKeeper.keeper().mUserProfileInfo.getString("push_like").contentEquals("Y"))
			mBtnUpvotes.setSelected(true);
		if (DataKeeper.keeper().mUserProfileInfo.getString("push_comment").contentEquals("Y"))
			mBtnComments.setSelected(true);
		if (DataKeeper.keeper().mUserProfileInfo.getString("push_share").contentEquals("Y"))
			mBtnShares.setSelected(true);
		if (DataKeeper.keeper().mUserProfileInfo.getString("push_favorite").contentEquals("Y"))
			mBtnFavorites.setSelected(true);
		if (DataKeeper.keeper().mUserProfileInfo.getString("push_mention").contentEquals("Y"))
			mBtnMentions.setSelected(true);
		if (DataKeeper.keeper().mUserProfileInfo.getString("push_follow").contentEquals("Y"))
			mBtnFollows.setSelected(true);
		if (DataKeeper.keeper().mUserProfileInfo.getString("push_message").contentEquals("Y"))
			mBtnDirectMessage.setSelected(true);
		if (DataKeeper.keeper().mUserProfileInfo.getString("push_post_from_follower").contentEquals("Y"))
			mBtnNewFeeds.setSelected(true);
		return view;
	}

	@Override
	public void onDestroy() {
		
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * The back listener reads mHandler at click time, not when it is created, so a later call here
	 * replaces the target of the message.
	 */
	public void setHandler(Handler handler) {
		
		this.mHandler = handler;
	}
	
	private void setOnClickListener() {
		
		((Button) mMainView.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Back only sends a message with what = 5 to the handler; this fragment does not
				// remove itself here.
				Message message = new Message();
				message.what = 5;
				mHandler.sendMessage(message);
			}
		});
		
		mBtnUpvotes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				WebserviceAPIsManager.manager();
				// The requested value is the inverse of the current selection, e.g. a selected
				// upvotes button sends push_like false.
				changeSettings("push_like", !mBtnUpvotes.isSelected());
			}
		});
		
		mBtnComments.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				changeSettings("push_comment", !mBtnComments.isSelected());
			}
		});
		
		mBtnShares.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				changeSettings("push_share", !mBtnShares.isSelected());
			}
		});
		
		mBtnFavorites.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				changeSettings("push_favorite", !mBtnFavorites.isSelected());
			}
		});
		
		mBtnMentions.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				changeSettings("push_mention", !mBtnMentions.isSelected());
			}
		});
		
		mBtnFollows.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				changeSettings("push_follow", !mBtnFollows.isSelected());
			}
		});
		
		mBtnDirectMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				changeSettings("push_message", !mBtnDirectMessage.isSelected());
			}
		});
		
		mBtnNewFeeds.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				changeSettings("push_post_from_follower", !mBtnNewFeeds.isSelected());
			}
		});
	}
	
	/**
	 * Shows the progress bar, calls changeUserSetting off the main thread, then applies the result
	 * on the main thread through MacrosManager. The button keeps its selection until a successful
	 * reply, so a second click before the reply sends the same value again.
	 */
	private void changeSettings(final String settingName, final boolean settingValue) {
		
		mProgressBar.setVisibility(View.VISIBLE);
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				final boolean result = WebserviceAPIsManager.manager().changeUserSetting(settingName, settingValue);
				
				MacrosManager.manager().performOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						
						// The bar is hidden on both success and failure; on failure no button
						// changes, so the switch keeps showing the previous state.
						mProgressBar.setVisibility(View.GONE);
						if (result) {
							// settingName is compared with each key in turn, and the match picks
							// the button, using the same keys that onCreateView reads.
							if (settingName.contentEquals("push_like"))
								mBtnUpvotes.setSelected(settingValue);
							if (settingName.contentEquals("push_comment"))
								mBtnComments.setSelected(settingValue);
							if (settingName.contentEquals("push_share"))
								mBtnShares.setSelected(settingValue);
							if (settingName.contentEquals("push_favorite"))
								mBtnFavorites.setSelected(settingValue);
							if (settingName.contentEquals("push_mention"))
								mBtnMentions.setSelected(settingValue);
							if (settingName.contentEquals("push_follow"))
								mBtnFollows.setSelected(settingValue);
							if (settingName.contentEquals("push_message"))
								mBtnDirectMessage.setSelected(settingValue);
							if (settingName.contentEquals("push_post_from_follower"))
								mBtnNewFeeds.setSelected(settingValue);
						}
					}
				});
			}
		});
		
		thread.start();
	}
}
