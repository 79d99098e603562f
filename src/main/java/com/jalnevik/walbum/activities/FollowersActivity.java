package com.jalnevik.walbum.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.adapters.FollowerCellAdapter;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.listview.XListView;
import com.jalnevik.walbum.model.WebserviceAPIsManager;

/**
 * ListView with incremental loading of json object array,
 * using searchview as a filter to show quick response
 */
public class FollowersActivity extends BaseActivity implements
		XListView.IXListViewListener{

	private SearchView mSearchView;
	public ProgressBar mProgressBar;
	private FollowerCellAdapter mAdapter; 
	
	private SafeJSONArray mArray;
	private SafeJSONArray mSearchedArray;
	
	private XListView mListView;
	/**
	 * Paging cursor sent with each request: "0" asks for the first page, and after every non-empty
	 * page it becomes the userid of that page's last entry.
	 */
	String lastId = "0";
	/**
	 * Set once a request returns null or no rows; after that, onLoadMore only stops the footer
	 * instead of requesting again.
	 */
	boolean isAllLoaded = false;
	
	private boolean forFollowers;
	
	private String userId;				// user id to get followers or followings of
	
	/**
	 * mArray accumulates every page loaded so far, and mSearchedArray holds the subset matching
	 * the current query; both exist before onCreate starts the first load.
	 */
	public FollowersActivity() {		// initialize json arrays for operation
		mArray = new SafeJSONArray();
		mSearchedArray = new SafeJSONArray();
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_followersview);

		userId = getIntent().getStringExtra("user_id");
		// When the extra is absent this defaults to true, so the followers list is shown.
		forFollowers = getIntent().getBooleanExtra("for_followers", true);
		
		((TextView)findViewById(R.id.tvTitle)).setText(forFollowers?"Followers":"Followings");
		
		mListView = (XListView)findViewById(R.id.listview_followers);
    	mListView.setPullLoadEnable(true);
    	mListView.setXListViewListener(this);
		
     	mProgressBar = (ProgressBar)findViewById(R.id.progressBarNetwork);
		mSearchView = (SearchView)findViewById(R.id.searchView);

		// adding search view action
		addSearchAction();
		
		// getting all followers data from backend
		mAdapter = new FollowerCellAdapter(this);
		mListView.setAdapter(mAdapter);
		
		getFollowersData();
	}
	
	public void addSearchAction(){
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				// Returning false leaves SearchView's default submit handling in place after the
				// keyboard is hidden.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				
				// An empty query shows the full accumulated list; any other query rebuilds the
				// filtered array from scratch on each change.
				if(newText.equals("")){
					
					mSearchedArray = new SafeJSONArray();			// make this array reset everytime when search string become empty string
				
					// reset list view data to original array
					mAdapter.setFollowersArray(mArray);
				
				}else{		// if user inputs something to filter followers user array
					
					// reset searchedArray to make sure that searched json array is synced with list view array
					mSearchedArray = new SafeJSONArray();			// make this array reset everytime when search string become new string
					
					for(int i = 0; i < mArray.length(); i ++){
						// Case-insensitive substring match on "fullname" or "username", e.g. query
						// "AN" matches "Joanne".
						if(mArray.getJSONObject(i).getString("fullname").toLowerCase().contains(newText.toLowerCase())){
							mSearchedArray.addJSONObject(mArray.getJSONObject(i));
						}else if(mArray.getJSONObject(i).getString("username").toLowerCase().contains(newText.toLowerCase())){
							mSearchedArray.addJSONObject(mArray.getJSONObject(i));
						}
					}
					
					// set followers array to search array if array is filtered by search string
					mAdapter.setFollowersArray(mSearchedArray);					
				}
								
				return false;
			}
			
		});
	}
	
	private void getFollowersData(){
		
		mProgressBar.setVisibility(View.VISIBLE);		// show progress bar
		
		new Thread(new Runnable(){

			@Override
			public void run() {

				final SafeJSONArray result;
				
				if(forFollowers)
					result = WebserviceAPIsManager.manager().getUserFollowers(userId, lastId);
				else
					result = WebserviceAPIsManager.manager().getUserFollowings(userId, lastId);
				
				// A null or empty page is taken as the end of the list.
				if(result != null && result.length() > 0){	
					lastId = result.getJSONObject(result.length() - 1).getString("userid");	
				}else{
					// no more data from backend		
					isAllLoaded = true;
				}

				runOnUiThread(new Runnable(){

					@Override
					public void run() {
		
						mProgressBar.setVisibility(View.GONE);	// hide progress bar

						// process backend data here
						if(result != null && result.length() > 0){												
							for(int i = 0; i < result.length(); i ++)	// the list's array grows on the UI thread only
								mArray.addJSONObject(result.getJSONObject(i));
							// The adapter is refreshed only when rows arrived, but stopLoadMore
							// below runs either way so the footer never stays in loading state.
							mAdapter.setFollowersArray(mArray);		// reset array of user collection of list view
						}	

						mListView.stopLoadMore();					// stop load more of list view
					}
					
				});
			}

		}).start();	
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	public void  onBackwardButtonClick(View v){
		onBackPressed();
	}

	@Override
	public void onRefresh() {
		// Refresh does nothing beyond stopping the indicator, so pull-to-refresh ends at once.
		mListView.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		// empty search view
		mSearchView.setQuery("", true);
		
		// The query was cleared just above, so the full list is showing while further pages are
		// appended.
		if(isAllLoaded){
			mListView.stopLoadMore();
		}else{
			getFollowersData();
		}
	}

	public void gotoUserProfile(int position){
		
		Intent intent = new Intent(this, ProfileActivity.class);
		
		// The position indexes whichever array the adapter currently shows, chosen by the same
		// empty-query test as onQueryTextChange.
		if(mSearchView.getQuery().toString().equals("")){							// if no search string is set, user original user array list
			intent.putExtra("user_id", mArray.getJSONObject(position).getString("userid"));	// user profile activity requires profile id to get profile informations of user
			intent.putExtra("user_name", mArray.getJSONObject(position).getString("username"));
		}else{																		// use search user array list
			intent.putExtra("user_id", mSearchedArray.getJSONObject(position).getString("userid"));	// user profile activity requires profile id to get profile informations of user
			intent.putExtra("user_name", mSearchedArray.getJSONObject(position).getString("username"));
		}
		
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
