/*
 * Matches the device's contacts against registered users. On creation it reads every contact that
 * has a phone number and sends all their mobile numbers to the web service in one comma-separated
 * lookup. The reply becomes the registered list, and the remaining contacts form the unregistered
 * list. The search field filters both lists locally by name, and tapping an unregistered contact
 * opens the SMS composer with an invitation addressed to that number. All list state is built in
 * GetHandles' main-thread callback and read later by SearchUsers.
 */
package com.jalnevik.walbum.activities;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.adapters.AddUsernameAdapter;
import com.jalnevik.walbum.adapters.AddressBookUnRegisteredAdapter;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AddressBookUser;
import com.jalnevik.walbum.utils.MacrosManager;

import java.util.ArrayList;
import java.util.List;

public class AddressBookActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
	
    Button btn_close;
	ListView listviewUsersRegistered;
	ListView listviewUsersUnRegistered;
	SearchView searchviewUsers;
	AddUsernameAdapter registeredUsersAdapter;
	AddressBookUnRegisteredAdapter unRegisteredUsersAdapter;
	/**
	 * Set from the service reply only when the lookup returns non-null; until then it stays null,
	 * which SearchUsers checks before filtering.
	 */
	public SafeJSONArray registeredUsers;
	/**
	 * Contacts whose normalised number matches no reply entry's phone; assigned in the same block
	 * as registeredUsers, so both are null or both are set.
	 */
	public List<AddressBookUser> unregisteredUsers;

	/**
	 * Every contact with a phone number, filled on the main thread before the lookup starts and
	 * compared against the reply afterwards.
	 */
	public List<AddressBookUser> contactUsers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_address_book);
		contactUsers = new ArrayList<AddressBookUser>();
		GetHandles();
		
		registeredUsersAdapter = new AddUsernameAdapter(this);
		this.listviewUsersRegistered.setAdapter(registeredUsersAdapter);
		unRegisteredUsersAdapter = new AddressBookUnRegisteredAdapter(this);
		this.listviewUsersUnRegistered.setAdapter(unRegisteredUsersAdapter);
		this.listviewUsersUnRegistered.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				AddressBookUser user = (AddressBookUser)unRegisteredUsersAdapter.getItem(arg2);

                Intent msgIntent = new Intent(Intent.ACTION_VIEW);
                msgIntent.putExtra("address", user.number); 
                msgIntent.putExtra("sms_body", "Follow me on Nhere:\nhttp://app.example/user/" +DataKeeper.keeper().mCurrentUserId+ "\n\n\nDon't have Nhere? Get it from the Play Store : https://play.google.com/store/apps/details?id=com.jalnevik.walbum");
                // The smsto: URI carries the recipient for the messaging app, and the address
                // extra repeats it; the body embeds the current user's id from DataKeeper.
                msgIntent.setData(Uri.parse("smsto:"+ user.number)); 
                startActivity(msgIntent);
			}
		});
	}

	public void GetHandles(){
		this.listviewUsersRegistered = (ListView) findViewById(R.id.listViewUsersRegistered);
		this.listviewUsersUnRegistered = (ListView) findViewById(R.id.listViewUsersUnregistered);
		this.searchviewUsers = (SearchView) findViewById(R.id.searchView_addusername);
		this.searchviewUsers.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
			@Override
			public boolean onQueryTextSubmit(String query) {
				SearchUsers(query);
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
		
		// Only the id, name and has-phone flag are read here; the number itself comes from a
		// second query per contact in GetPhoneNumber.
		String[] projection =new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME, 
				ContactsContract.Contacts.HAS_PHONE_NUMBER
			};

	    // Contacts are read synchronously before the background lookup starts, so contactUsers is
	    // complete by the time the reply is processed.
	    Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
	    int ColumeIndex_ID = cursor.getColumnIndex(ContactsContract.Contacts._ID);
	    int ColumeIndex_DISPLAY_NAME = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	    int ColumeIndex_HAS_PHONE_NUMBER = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);

	    String numbers = "";
	    
	    while (cursor.moveToNext()) {
	        String contactID = cursor.getString(ColumeIndex_ID);
	        String contactDisplayName = cursor.getString(ColumeIndex_DISPLAY_NAME);

	        String contactNumberAvailable = cursor.getString(ColumeIndex_HAS_PHONE_NUMBER);

	        // HAS_PHONE_NUMBER is read as a string; any value not ending in "0" counts as having a
	        // number, so "1" passes and "0" is skipped.
	        if (!contactNumberAvailable.endsWith("0")) {
	            // EXECUTED IF CONTACT HAS A PHONE NUMBER
	            System.out.println(contactDisplayName);
	            String contactNumber = GetPhoneNumber(contactID);

	            // Each number is stripped of parentheses, hyphens and spaces and joined with
	            // commas; for example "(555) 123-4567" then "555 987" give "5551234567,555987".
	            if(numbers.equals("")){
	            	numbers += contactNumber.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
	            }else
	            	numbers += "," + contactNumber.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");

	            AddressBookUser user = new AddressBookUser();
	            user.id = contactID;
	            user.name = contactDisplayName;
	            user.number = contactNumber;
	            this.contactUsers.add(user);
	        }

	    }
	    cursor.close();
	    final String numberString = numbers;

		MacrosManager.manager().showSpinner(this);
		(new Thread(new Runnable(){
			@Override
			public void run() {
				final SafeJSONArray result = WebserviceAPIsManager.manager().searchUsersByPhone(numberString);
				MacrosManager.manager().performOnMainThread(new Runnable(){
					@Override
					public void run() {
						MacrosManager.manager().closeSpinner();

						// A null reply leaves both lists untouched and registeredUsers null, so
						// the search field does nothing afterwards.
						if(result != null) {
							registeredUsers = result;
							unregisteredUsers = new ArrayList<AddressBookUser>();
							// The registered list shows the whole reply as returned, not only
							// entries found among the contacts.
							registeredUsersAdapter.setUsersArray(result);
							registeredUsersAdapter.notifyDataSetChanged();
							for (int i = 0;i < contactUsers.size(); i ++) {
								Boolean isRegistered = false;
								AddressBookUser user = contactUsers.get(i);
								// Both sides are normalised the same way as the outgoing list, so
								// a contact stored as "555-1234" matches a reply phone of "(555)
								// 1234".
								String userNumber = user.number.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
								// Every reply entry is checked without stopping early; one match
								// is enough to mark the contact registered.
								for (int j = 0; j < result.length(); j ++) {
									if(result.getJSONObject(j).getString("phone").replace("(", "").replace(")", "").replace("-", "").replace(" ", "").equals(userNumber)){
										isRegistered = true;
									}
								}
								if(!isRegistered) {
									unregisteredUsers.add(user);
								}
							}
							unRegisteredUsersAdapter.setUsersArray(unregisteredUsers);
							unRegisteredUsersAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		})).start();
	}
	
	/**
	 * Returns the first mobile-type number of the contact, or the initial empty value when it has
	 * none; home, work and other number types are not queried.
	 */
	public String GetPhoneNumber(String id){
		String phoneNumber = "";
		Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
	            new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, 
	            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + 
	            ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, 
	            new String[]{id}, null);
	    
	    if (cursorPhone.moveToFirst()) {
	    	phoneNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	    }
	    
	    cursorPhone.close();
		
		return phoneNumber;
	}

	
	public void SearchUsers(final String keyword){
		// Until a lookup has filled the lists there is nothing to filter, and the lists stay as they are.
		if(this.registeredUsers == null)
			return;

		SafeJSONArray matchedRegisteredUsers = new SafeJSONArray();
		List<AddressBookUser> matchedUnregisteredUsers = new ArrayList<AddressBookUser>();
		// Matching is a case-insensitive substring test on the reply's fullname field; for keyword
		// "an", both "Dana" and "ANNA" match.
		for(int i = 0; i < this.registeredUsers.length(); i ++){
			if(this.registeredUsers.getJSONObject(i).getString("fullname").toLowerCase().contains(keyword.toLowerCase()))
				matchedRegisteredUsers.addJSONObject(this.registeredUsers.getJSONObject(i));
		}

		for(int i = 0; i < this.unregisteredUsers.size(); i ++){
			// Unregistered contacts are matched the same way against their contact display name.
			if(this.unregisteredUsers.get(i).name.toLowerCase().contains(keyword.toLowerCase())){
				matchedUnregisteredUsers.add(this.unregisteredUsers.get(i));
			}
		}
		
		// An empty keyword puts the unfiltered lists back on the adapters instead of the matched
		// copies.
		if(keyword.equals("")){
			this.registeredUsersAdapter.setUsersArray(registeredUsers);
			this.unRegisteredUsersAdapter.setUsersArray(unregisteredUsers);
			
		}else{
			this.registeredUsersAdapter.setUsersArray(matchedRegisteredUsers);
			this.unRegisteredUsersAdapter.setUsersArray(matchedUnregisteredUsers);
		}
		
		this.registeredUsersAdapter.notifyDataSetChanged();
		this.unRegisteredUsersAdapter.notifyDataSetChanged();
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
}
