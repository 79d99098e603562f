/*
 * Builds a follow-suggestions screen from the device address book. Contacts with a phone number
 * are read, and each one's mobile number is normalized by stripping parentheses, hyphens and
 * spaces. All the numbers go to the web service as one comma-separated list on a background
 * thread. When the result is posted back, contacts whose normalized number matches a returned
 * user's "phone" are treated as registered and the rest as unregistered, and both lists are sorted
 * by name before the adapters are refreshed. Tapping an unregistered contact opens an SMS invite,
 * and SearchUsers filters both lists by name.
 */
package com.jalnevik.walbum.activities;

import android.app.Activity;
import android.content.Intent;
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
import com.jalnevik.walbum.adapters.NearestUsersAdapter;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AddressBookUser;
import com.jalnevik.walbum.utils.MacrosManager;

import java.util.ArrayList;
import java.util.List;

public class RegisterFollowingActivity extends Activity {
	Button								btn_forward;

	ListView							listviewUsersNearest;
	ListView							listviewUsersRegistered;
	ListView							listviewUsersUnRegistered;

	NearestUsersAdapter					nearestUsersAdapter;
	AddUsernameAdapter							registeredUsersAdapter;
	AddressBookUnRegisteredAdapter		unRegisteredUsersAdapter;

	SearchView							searchviewUsers;
	/**
	 * registeredUsers and unregisteredUsers stay null until the phone search returns a non-null
	 * result, and SearchUsers reads both, so it needs that result first.
	 */
	public SafeJSONArray				nearestUsers;
	public SafeJSONArray				registeredUsers;
	public List<AddressBookUser> 		unregisteredUsers;
	
	/**
	 * Every address-book contact that has a phone number, filled by GetHandles and later split
	 * into registered and unregistered users.
	 */
	public List<AddressBookUser> 		contactUsers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register_following);
		
		contactUsers = new ArrayList<AddressBookUser>();

		// Get Handles
		GetHandles();
		
		nearestUsersAdapter = new NearestUsersAdapter(RegisterFollowingActivity.this);
		listviewUsersNearest.setAdapter(nearestUsersAdapter);
		
		registeredUsersAdapter = new AddUsernameAdapter(RegisterFollowingActivity.this);
		listviewUsersRegistered.setAdapter(registeredUsersAdapter);
		
		unRegisteredUsersAdapter = new AddressBookUnRegisteredAdapter(RegisterFollowingActivity.this);
		listviewUsersUnRegistered.setAdapter(unRegisteredUsersAdapter);
		
		// Tapping an unregistered contact opens an SMS invite
		listviewUsersUnRegistered.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked contact's number feeds both the "address" extra and the smsto: URI,
				// and the message body embeds the current user's id.
				AddressBookUser user = (AddressBookUser)unRegisteredUsersAdapter.getItem(position);
				
		       	Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.putExtra("address", user.number);
		        smsIntent.putExtra("sms_body","Follow me on Nhere:\nhttp://app.example/user/" + DataKeeper.keeper().mCurrentUserId + "\n\n\nDon't have Walbum? Get it from the Play Store : https://play.google.com/store/apps/details?id=com.jalnevik.walbum");
		        smsIntent.setData(Uri.parse("smsto:" +user.number));
		        startActivity(smsIntent);
			}
		});
	}
	
	/**
	 * Besides finding views and wiring the forward button, this reads all contacts synchronously
	 * on the calling thread, then issues the phone search in the background.
	 */
	public void GetHandles() {
		listviewUsersNearest = (ListView)findViewById(R.id.listViewNearestUsers);
		listviewUsersRegistered = (ListView)findViewById(R.id.listViewUsersRegistered);
		listviewUsersUnRegistered = (ListView)findViewById(R.id.listViewUsersUnregistered);

		btn_forward = (Button)findViewById(R.id.btn_forward);
		btn_forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent homeOpen = new Intent(RegisterFollowingActivity.this, MainActivity.class);
				startActivity(homeOpen);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
        // Only id, name and the has-phone-number flag are fetched here; the number itself comes
        // from a second query per contact in GetPhoneNumber.
        String []from= {ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME,ContactsContract.Contacts.HAS_PHONE_NUMBER};
        Cursor phones = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,from,null,null,null);
        int ColumeIndex_ID = phones.getColumnIndex(ContactsContract.Contacts._ID);
        int ColumeIndex_DISPLAY_NAME=phones.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME);
        int ColumeIndex_HAS_PHONE_NUMBER = phones.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
        
        String numbers = "";
        while(phones.moveToNext())
        {
            String id=phones.getString(ColumeIndex_ID);
            String name=phones.getString(ColumeIndex_DISPLAY_NAME);
            String hasNumber =phones.getString(ColumeIndex_HAS_PHONE_NUMBER);
            // Contacts whose flag is "0" have no number and are skipped.
            if (!hasNumber.endsWith("0")) {
    	        System.out.println(name);
            	String number = GetPhoneNumber(id);

            	// Example: "(555) 123-4567" becomes "5551234567"; the first number starts the
            	// string and later ones are prefixed with a comma, as in "5551234567,5559876543".
            	if(numbers.equals(""))
            		numbers = number.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
            	else
            		numbers = numbers + "," + number.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
            	AddressBookUser user = new AddressBookUser();
            	user.id = id;
            	user.name = name;
            	// The stored number keeps its original formatting and is normalized again when
            	// matching.
            	user.number = number;
            	
            	contactUsers.add(user);
            }
        }
        phones.close();
        // Copied into a final local so the anonymous Runnable can capture it.
        final String numberString = numbers;
        
        MacrosManager.manager().showSpinner(this);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final SafeJSONArray result = WebserviceAPIsManager.manager().searchUsersByPhone(numberString);
				
				MacrosManager.manager().performOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						// The spinner closes whatever the result; a null result leaves all three
						// lists empty.
						MacrosManager.manager().closeSpinner();
						
						if (result != null) {
							registeredUsers = result;
							unregisteredUsers = new ArrayList<AddressBookUser>();
							
							registeredUsersAdapter.setUsersArray(result);
							registeredUsersAdapter.notifyDataSetChanged();
							
							// Each contact is checked against every returned user, using the same
							// character stripping on both numbers.
							for(int i = 0; i < contactUsers.size(); i++) {
								Boolean isRegistered = false;
								AddressBookUser user = contactUsers.get(i);
								String userNumber = user.number.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
								for(int j = 0; j < result.length(); j++) {
									SafeJSONObject userRegistered = result.getJSONObject(j);
									String phone = userRegistered.getString("phone");
									
									if(phone.replace("(", "").replace(")", "").replace("-", "").replace(" ", "").equals(userNumber)) {
										isRegistered = true;
									}
								}
								
								if(isRegistered == false) {
									unregisteredUsers.add(user);
								}
							}
							
							// Exchange sort: every later entry whose name is less than or equal to
							// position i's is swapped in, so position i ends with the smallest
							// remaining name, ignoring case. Example: ["bob","Al","cy"] at i=0
							// swaps bob and Al to give ["Al","bob","cy"], and nothing else swaps.
							for(int i = 0; i < unregisteredUsers.size() - 1; i++) {
								for(int j = i + 1; j < unregisteredUsers.size(); j++) {
									AddressBookUser userI = unregisteredUsers.get(i);
									AddressBookUser userJ = unregisteredUsers.get(j);
									if(userI.name.compareToIgnoreCase(userJ.name) >= 0) {
										unregisteredUsers.set(i, userJ);
										unregisteredUsers.set(j, userI);
									}
								}
							}
							unRegisteredUsersAdapter.setUsersArray(unregisteredUsers);
							unRegisteredUsersAdapter.notifyDataSetChanged();
							
							// The same exchange sort, applied in place to the returned array and
							// keyed on "fullname"; the sorted array then feeds the nearest-users
							// list.
							for(int i = 0; i < registeredUsers.length() - 1; i++) {
								for(int j = i + 1; j < registeredUsers.length(); j++) {
									SafeJSONObject userI = registeredUsers.getJSONObject(i);
									SafeJSONObject userJ = registeredUsers.getJSONObject(j);
									if(userI.getString("fullname").compareToIgnoreCase(userJ.getString("fullname")) >= 0) {
										registeredUsers.setJSONObject(i, userJ);
										registeredUsers.setJSONObject(j, userI);
									}
								}
							}
							nearestUsersAdapter.setUsersArray(registeredUsers);
							nearestUsersAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}).start();
 	}
	
	/**
	 * Returns the contact's first mobile-type number, binding the id as a selection argument; a
	 * contact with no mobile number yields an empty string.
	 */
	public String GetPhoneNumber(String id)
	{
		String number = "";
		Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	            new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
	            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, new String[]{id}, null);
		
		// moveToFirst is false when no row matches, which leaves number empty.
		if (cursorPhone.moveToFirst())  
		{
		    int phoneIdx = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		    number = cursorPhone.getString(phoneIdx);
		}	
		cursorPhone.close();
		return number;
	}
	
	/**
	 * Keeps names containing the keyword, ignoring case: "an" matches "Dana" and "Anton". An empty
	 * keyword gives the adapters the full lists instead of the filtered copies. Only the
	 * registered and unregistered lists change, and the nearest list is left as it is.
	 */
	public void SearchUsers(String keyword) {
		SafeJSONArray array = new SafeJSONArray();
		List<AddressBookUser> temp = new ArrayList<AddressBookUser>();

		for(int i = 0; i < registeredUsers.length(); i++)
		{
			SafeJSONObject user = registeredUsers.getJSONObject(i);
			if(user.getString("fullname").toLowerCase().contains(keyword.toLowerCase()))
			{
				array.addJSONObject(registeredUsers.getJSONObject(i));
			}
		}
		
		for(int i = 0; i < unregisteredUsers.size(); i++)
		{
			if(unregisteredUsers.get(i).name.toLowerCase().contains(keyword.toLowerCase()))
			{
				temp.add(unregisteredUsers.get(i));
			}
		}
		
		if(keyword.equals(""))
		{
			registeredUsersAdapter.setUsersArray(registeredUsers);
			unRegisteredUsersAdapter.setUsersArray(unregisteredUsers);
		}
		else
		{
			registeredUsersAdapter.setUsersArray(array);
			unRegisteredUsersAdapter.setUsersArray(temp);
		}

		registeredUsersAdapter.notifyDataSetChanged();
		unRegisteredUsersAdapter.notifyDataSetChanged();
	}
}
