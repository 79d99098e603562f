/*
 * Shows the users that a given user follows. The list is fetched from the web service on a
 * background thread each time the screen resumes, then handed to a FollowingCellAdapter on the
 * main thread. The adapter reports row taps and follow-button taps back through the
 * FollowingCellItemClickListener callbacks. Those callbacks look up the row in mArray, the array
 * from the last successful fetch. A row tap opens ProfileActivity with that user's id and name,
 * and a follow tap sends a follow request for that user.
 */
package com.jalnevik.walbum.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.adapters.FollowingCellAdapter;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.MacrosManager;

public class FollowingsActivity extends BaseActivity implements FollowingCellAdapter.FollowingCellItemClickListener{

	/**
	 * Id of the user whose followings are listed, read from the "user_id" extra in onCreate;
	 * onResume relies on it being set first.
	 */
	private String userId;
	private FollowingCellAdapter mAdapter;
	/**
	 * Replaced whole by each successful fetch; adapter positions index into it, so it must be the
	 * same array the adapter was given.
	 */
	private SafeJSONArray mArray;
	private ListView mListView;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_followingview);

		userId = getIntent().getStringExtra("user_id");
		
		setButtonClickListener();
		
		mListView = (ListView)findViewById(R.id.listview_followers);
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		// Refetching on every resume lets follows made on other screens show up when the user
		// comes back here.
		getFollowings();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	public void setButtonClickListener(){
		
		((Button)findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		
	}
	
	private void getFollowings(){
				
		MacrosManager.manager().showSpinner(FollowingsActivity.this);
		
		new Thread(new Runnable(){

			@Override
			public void run() {

				// Always asks for the first page by passing "0" as the last id; no later pages are
				// requested from this screen.
				final SafeJSONArray result = WebserviceAPIsManager.manager().getUserFollowings(userId, "0");
				MacrosManager.manager().performOnMainThread(new Runnable(){

					@Override
					public void run() {
		
						MacrosManager.manager().closeSpinner();
						// A null result leaves the previous array and adapter untouched, so a
						// failed request keeps showing the old list.
						if(result != null){
							mArray = result;
							
							// The adapter is built and wired to this activity once, on the first
							// successful load; later loads only swap its array.
							if(mAdapter == null){
								mAdapter = new FollowingCellAdapter(FollowingsActivity.this);
								mAdapter.setItemClickListener(FollowingsActivity.this);
								mAdapter.setFollowersArray(mArray);
								mListView.setAdapter(mAdapter);
							}else{
								mAdapter.setFollowersArray(mArray);
							}
						}
					}
					
				});
			}

		}).start();
	}
	
	/**
	 * Sends the follow request off the main thread, with the spinner shown until the reply is back
	 * on the main thread.
	 */
	private void followUser(final String userid, final int index){
		MacrosManager.manager().showSpinner(FollowingsActivity.this);
		
		new Thread(new Runnable(){

			@Override
			public void run() {

				final boolean result = WebserviceAPIsManager.manager().followUser(userid);
				MacrosManager.manager().performOnMainThread(new Runnable(){

					@Override
					public void run() {
		
						MacrosManager.manager().closeSpinner();
						if(result){
						}
					}
					
				});
			}

		}).start();
	}

	@Override
	public void followingCellItemClicked(int position) {
		
		Intent intent = new Intent(this, ProfileActivity.class);		
		intent.putExtra("user_id", mArray.getJSONObject(position).getString("userid"));	// user profile activity requires profile id to get profile informations of user
		intent.putExtra("user_name", mArray.getJSONObject(position).getString("username"));
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void followButtonClicked(int position){
		followUser(mArray.getJSONObject(position).getString("userid"), position);
	}
}
