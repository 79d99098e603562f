/*
 * Screen for finding other users by keyword. Submitting the search field sends the keyword to the
 * web service on a background thread, and the result comes back on the main thread to the list
 * adapter. The header shows the signed-in user's full name and username, read from the shared
 * DataKeeper profile. A guide panel appears whenever a search returns nothing.
 */
package com.jalnevik.walbum.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.adapters.AddUsernameAdapter;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.MacrosManager;

public class AddUsernameActivity extends BaseActivity {
	
	private AddUsernameAdapter usersAdapter;
	private ListView listviewUsers;
	private SearchView searchviewUsers;
    private Button btn_close;
    private TextView textviewUsername, textviewFullname;
    private LinearLayout layoutSearchGuide;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_username);

		// GetHandles must run after setContentView because it looks up views in the inflated
		// layout; it also assigns listviewUsers, which the adapter is attached to next.
		GetHandles();
		
		
		usersAdapter = new AddUsernameAdapter(this);
		this.listviewUsers.setAdapter(usersAdapter);
	}

	public void GetHandles(){
		this.listviewUsers = (ListView) findViewById(R.id.listViewUsers);
		this.searchviewUsers = (SearchView) findViewById(R.id.searchView_addusername);
		this.searchviewUsers.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
			@Override
			public boolean onQueryTextSubmit(String query) {
				SearchUsers(query);
				searchviewUsers.clearFocus();
				return false;
			}
		});
		
		this.btn_close = (Button)findViewById(R.id.btn_close);
		this.btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });

		this.textviewFullname = (TextView)findViewById(R.id.textviewFullname);
		this.textviewFullname.setText(DataKeeper.keeper().mUserProfileInfo.getString("fullname"));
		this.textviewUsername = (TextView)findViewById(R.id.textviewUsername);
		this.textviewUsername.setText(DataKeeper.keeper().mUserProfileInfo.getString("username"));
		this.layoutSearchGuide = (LinearLayout)findViewById(R.id.layout_search_guide);
		
	}

	/**
	 * The spinner is shown on the calling thread and closed inside the main-thread callback, so
	 * each call pairs one show with one close, and the adapter is only touched on the main thread.
	 */
	public void SearchUsers(final String keyword){
		MacrosManager.manager().showSpinner(this);
		(new Thread(new Runnable(){
			@Override
			public void run() {
				final SafeJSONArray result = WebserviceAPIsManager.manager().searchUsersByKeyword(keyword);
				MacrosManager.manager().performOnMainThread(new Runnable(){
					@Override
					public void run() {
						MacrosManager.manager().closeSpinner();
						usersAdapter.setUsersArray(result);
						usersAdapter.notifyDataSetChanged();
						
						// A null result and an empty array are treated alike: both leave the list
						// empty and show the search guide.
						layoutSearchGuide.setVisibility((result == null || result.length() == 0) ? View.VISIBLE:View.GONE);

					}
				});
			}
		})).start();
	}

}
