/*
 * Shows suggested users to follow five per page, with a search field that switches the screen from
 * default suggestions to keyword search. getFollowers and searchFollowers both run the web request
 * on a background thread and post the result to the main thread. There the result replaces mArray
 * and goes to a single adapter created on first use. The "see more" button shows only when a page
 * comes back with exactly five entries. Depending on mIsGetMode, it then either fetches
 * suggestions again or asks for the search page after the one shown, and tapping a row opens that
 * user's profile.
 */
package com.jalnevik.walbum.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.adapters.ShouldFollowCellAdapter;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.DataPassListener;
import com.jalnevik.walbum.utils.MacrosManager;
import com.jalnevik.walbum.utils.MyConstants;

public class ShouldFollowActivity extends BaseFragmentActivity {

	private ListView					mListView;
	private LinearLayout				mLinearLayoutMain;
	private EditText					mTextSearch;
	private Button						mBtnSeeMore;
	private ShouldFollowCellAdapter	mAdapter;
	private SafeJSONArray				mArray;
	/**
	 * Starts true; the first edit of the search field sets it false, and no code here sets it
	 * back, so "see more" then always pages the search.
	 */
	private boolean						mIsGetMode = true;
	/** Offset of the search page now shown. */
	private int							mSearchIndex = 0;

	/**
	 * The main activity, asked to refresh feeds when this screen closes through the back button.
	 */
	DataPassListener					mCallback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_should_follow);

		mBtnSeeMore = (Button) findViewById(R.id.btn_seemore);
		mBtnSeeMore.setVisibility(View.INVISIBLE);
		mLinearLayoutMain = (LinearLayout) findViewById(R.id.linearlayout_main);
		mLinearLayoutMain.setVisibility(View.INVISIBLE);
		
		mTextSearch = (EditText) findViewById(R.id.textSearch);
		mTextSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String keyword = mTextSearch.getText().toString();
				
				// Every text change starts a new search at offset 0.
				searchFollowers(keyword, 0);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				mIsGetMode = false;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		

		setButtonClickListener();
		setButtonHidden();

		try {
			mCallback = DataKeeper.keeper().mMainActivity;
		} 
		catch (ClassCastException e) {
			// A failed cast is rethrown with this activity's description as its message.
			throw new ClassCastException(toString());
		}
		
		mListView = (ListView) findViewById(R.id.listview_followers);
		getFollowers();
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
				Intent profileIntent = new Intent(ShouldFollowActivity.this, ProfileActivity.class);
				// The row index indexes mArray directly, the array last given to the adapter.
				profileIntent.putExtra("user_id", mArray.getJSONObject(index).getString("userid"));
				profileIntent.putExtra("user_name", mArray.getJSONObject(index).getString("username"));
				startActivity(profileIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	/**
	 * When the launching intent carries SHOW_SKIP_BUTTON true, back is hidden and skip shown;
	 * missing extras or a false flag leave back visible.
	 */
	public void setButtonHidden() {
		Bundle extras = getIntent().getExtras();
		Boolean bShowSkipButton = false;
		if (extras != null) {
			bShowSkipButton = extras.getBoolean("SHOW_SKIP_BUTTON");
		}

		if (bShowSkipButton) {
			findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_skipToNext).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_skipToNext).setVisibility(View.INVISIBLE);
		}
	}

	public void setButtonClickListener() {
		findViewById(R.id.btn_skipToNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent notifysettingIntent = new Intent(ShouldFollowActivity.this, NotificationSettingsAcitivty.class);
				startActivity(notifysettingIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The main activity is asked to refresh feeds before this screen finishes.
				mCallback.passData(MyConstants.MSG_REFRESH_FEEDS);
				finish();
			}
		});
		
		// Offset example: a first search at 0 returning five entries makes the next call pass 5,
		// then 10.
		mBtnSeeMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mIsGetMode) {
					getFollowers();
				}
				else {
					// The next page starts after the entries now shown.
					searchFollowers(mTextSearch.getText().toString(), mSearchIndex + mArray.length());
				}
			}
		});
	}

	/**
	 * Fetches five suggestions behind a spinner; see-more stays hidden until the new page decides
	 * its visibility.
	 */
	private void getFollowers() {
		MacrosManager.manager().showSpinner(this);
		mBtnSeeMore.setVisibility(View.INVISIBLE);

		new Thread(new Runnable() {
			public void run() {
				final SafeJSONArray result = WebserviceAPIsManager.manager().getShouldFollowers(5);
				
				MacrosManager.manager().performOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						MacrosManager.manager().closeSpinner();
						
						if(result != null) {
							mArray = result;
							// A full page of five suggests more may exist; a shorter page hides
							// the button.
							if(mArray.length() == 5) {
								mBtnSeeMore.setVisibility(View.VISIBLE);
							}
							else {
								mBtnSeeMore.setVisibility(View.INVISIBLE);
							}
							// The main layout, hidden in onCreate, is revealed on a successful
							// fetch here.
							mLinearLayoutMain.setVisibility(View.VISIBLE);
							
							// The adapter is created on the first result and reused after, so each
							// page replaces the rows shown rather than being appended.
							if(mAdapter == null) {
								mAdapter = new ShouldFollowCellAdapter(ShouldFollowActivity.this);
								mAdapter.setFollowersArray(mArray);
								mListView.setAdapter(mAdapter);
							}
							else {
								mAdapter.setFollowersArray(mArray);
							}
						}
					}
				});
			}
		}).start();
	}

	private void searchFollowers(final String keyword, final int lastindex) {
		// The offset is stored before the request returns, so see-more builds the next offset on
		// it. Unlike getFollowers, this shows no spinner and leaves the main layout's visibility
		// alone, and a null result keeps the previous page.
		mSearchIndex = lastindex;
		mBtnSeeMore.setVisibility(View.INVISIBLE);

		new Thread(new Runnable() {
			public void run() {
				final SafeJSONArray result = WebserviceAPIsManager.manager().searchShouldFollowers(keyword, lastindex, 5);
				
				MacrosManager.manager().performOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						if(result != null) {
							mArray = result;
							if(mArray.length() == 5) {
								mBtnSeeMore.setVisibility(View.VISIBLE);
							}
							else {
								mBtnSeeMore.setVisibility(View.INVISIBLE);
							}
							
							if(mAdapter == null) {
								mAdapter = new ShouldFollowCellAdapter(ShouldFollowActivity.this);
								mAdapter.setFollowersArray(mArray);
								mListView.setAdapter(mAdapter);
							}
							else {
								mAdapter.setFollowersArray(mArray);
							}
						}
					}
				});
			}
		}).start();
		
	}
}
