/*
 * Shows the signed-in user's profile and settings screen, built by onCreateView in a fixed order:
 * bind the views, read the stored proximity, wire every listener, then fill the fields from the
 * profile held by DataKeeper. An Edit/Done label switches the form between read-only and editable,
 * and leaving edit mode or pressing enter in a name field sends the whole form through
 * editProfile. Every server call runs on a new thread behind a spinner, and closeSpinner and any
 * selected-state change are posted back through performOnMainThread. A picked avatar is cropped
 * square, kept in MyConstants.avatarBitmap and in mPhotoFile, and goes to the server with the next
 * editProfile call.
 */
package com.jalnevik.walbum.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.activities.AddUsernameActivity;
import com.jalnevik.walbum.activities.AddressBookActivity;
import com.jalnevik.walbum.activities.ChangePasswordActivity;
import com.jalnevik.walbum.activities.NherePlusSetupActivity;
import com.jalnevik.walbum.activities.ProfileActivity;
import com.jalnevik.walbum.library.ImageLibrary;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.MacrosManager;
import com.jalnevik.walbum.utils.MyConstants;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Besides its own view logic, the fragment is the click listener for just the create and queue
 * buttons; onClick tells them apart by view id.
 */
public class MoreViewFragment extends Fragment implements OnClickListener {
	/**
	 * Codes handed to ViewChangeListener.viewChanged; this class sends only TERMS_OF_SERVICE_VIEW,
	 * PRIVACY_POLICY_VIEW and CONTACT_US_VIEW.
	 */
	public static final int PROFILE_VIEW = 4;
	public static final int SETTINGS_VIEW = 5;
	public static final int NOTIFICATIONS_VIEW = 6;
	public static final int PRIVACY_POLICY_VIEW = 7;
	public static final int TERMS_OF_SERVICE_VIEW = 8;
	public static final int CONTACT_US_VIEW = 9;
	
	/**
	 * Request code that onActivityResult matches to recognise the result of the avatar picker.
	 */
	private final int AVATAR_PHOTO_CAPTURE = 1111;
	/**
	 * File name under the external storage root that the picker is asked to write its cropped
	 * output to.
	 */
	private static final String TEMP_PHOTO_FILE = "temporary_avatar_holder.jpg";
	
	/**
	 * Taken from DataKeeper once, in the constructor, and read by getUserProfile to fill the form.
	 */
	private SafeJSONObject 	userProfileInfo = null;
	private String 			userId = null;
	private String			userName = null;
	
	/**
	 * True while the form is editable; the avatar button opens the picker only in this state and
	 * otherwise opens the profile screen.
	 */
	private boolean editEnabled = false;
	
	/**
	 * Proximity choice, 0 or 1, loaded from the "proximity" preference and changed by the two mile
	 * buttons.
	 */
	private int distance;
	
	/**
	 * Stays null until an avatar is picked; every editProfile call in this class passes it along.
	 */
	private File mPhotoFile = null;
	
	/**
	 * Root of the most recently inflated layout; every findViewById in the class goes through it.
	 */
	private static View mMainView = null;
	
	ImageView mImageViewAvatar;
	EditText mEditViewLocation;
	EditText mEditViewWebsite;
	EditText mEditViewBio;
	EditText mEditViewPhone;
	EditText mEditViewEmail;
	EditText mEditViewFullName;
	EditText mEditViewUsername;
	
	TextView tvFullnameButton;
	TextView tvUsernameButton;
	TextView textViewPassword;
	Button btn_Avatar;
	TextView textViewEdit;
	
	private ProgressBar mProgressBar;
	
	private Button publicOptionButton = null;
	private Button notificationsButton = null;
	private Button notifyMeButton = null;
	private Button notifyOthersButton = null;
	private Button showLocationButton = null;
	
	private Button btn_mile0;
	private Button btn_mile1;
	
	
	/**
	 * May stay null, so each navigation button checks it before calling viewChanged.
	 */
	private ViewChangeListener mListener = null;
	
	public MoreViewFragment() {
		super();
		
		// The reference is captured at construction, so getUserProfile shows whatever profile
		// object DataKeeper held at that moment.
		userProfileInfo = DataKeeper.keeper().mUserProfileInfo;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View view = inflater.inflate(R.layout.fragment_moreview, container, false);
		mMainView = view;
		
		mProgressBar = (ProgressBar) mMainView.findViewById(R.id.progressBar);
		
		mImageViewAvatar = (ImageView) mMainView.findViewById(R.id.imgAvatar);
		mEditViewFullName = (EditText) mMainView.findViewById(R.id.tvFullname);
		mEditViewFullName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// pressing enter submits the profile instead of adding a line break
				if (s.toString().contains("\n")) {
					// setText fires afterTextChanged again, but the new text has no line break, so
					// that second call does nothing and there is no loop.
					String fullnameString = mEditViewFullName.getText().toString().replace("\n", "");
					mEditViewFullName.setText(fullnameString);
					
					saveMyProfile();
					
					// The keyboard is closed with the window token of the fragment's root view,
					// once the save has been started.
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});
		
		tvFullnameButton = (TextView) mMainView.findViewById(R.id.tvFullnameButton);
		// This label sits over the name field and is shown only while the form is read-only, so a
		// tap opens the user's profile instead of editing the name.
		tvFullnameButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				// userId and userName are set by getUserProfile, which runs at the end of
				// onCreateView, before any tap can reach this listener.
				intent.putExtra("user_id", userId);
				intent.putExtra("user_name", userName);
				MoreViewFragment.this.startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
		mEditViewUsername = (EditText) mMainView.findViewById(R.id.tvUsername);
		mEditViewUsername.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same enter-to-submit handling as the full-name field: strip the line break, save
				// the whole form, close the keyboard.
				if (s.toString().contains("\n")) {
					String usernameString = mEditViewUsername.getText().toString().replace("\n", "");
					mEditViewUsername.setText(usernameString);
					
					saveMyProfile();
					
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});
		
		tvUsernameButton = (TextView) mMainView.findViewById(R.id.tvUsernameButton);
		// Opens the profile the same way as the full-name label, but without the slide transition.
		tvUsernameButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				intent.putExtra("user_id", userId);
				intent.putExtra("user_name", userName);
				MoreViewFragment.this.startActivity(intent);
			}
		});
		
		
		mEditViewEmail = (EditText) mMainView.findViewById(R.id.editTextEmail);
		mEditViewPhone = (EditText) mMainView.findViewById(R.id.editTextPhone);
		mEditViewWebsite = (EditText) mMainView.findViewById(R.id.editTextWebsite);
		mEditViewLocation = (EditText) mMainView.findViewById(R.id.editTextLocation);
		mEditViewBio = (EditText) mMainView.findViewById(R.id.editTextBio);
		
		
		publicOptionButton = (Button) mMainView.findViewById(R.id.btn_postPrivate);
		notificationsButton = (Button) mMainView.findViewById(R.id.btn_change_notifications);
		notifyMeButton = (Button) mMainView.findViewById(R.id.button_notify_me);
		notifyOthersButton = (Button) mMainView.findViewById(R.id.button_notify_others);
		showLocationButton = (Button) mMainView.findViewById(R.id.btn_showLocation);
		
		btn_mile0 = (Button) mMainView.findViewById(R.id.btn_mile0);
		btn_mile1 = (Button) mMainView.findViewById(R.id.btn_mile1);
		
		textViewPassword = (TextView) mMainView.findViewById(R.id.textViewPassword);
		textViewEdit = (TextView) mMainView.findViewById(R.id.tvEdit);
		
		btn_Avatar = (Button)mMainView.findViewById(R.id.btn_avatar);
		
		// The form always starts read-only, and DisableEditViewEditable also shows the two name
		// labels that open the profile.
		editEnabled = false;
		DisableEditViewEditable();
		
		SharedPreferences settings = getActivity().getSharedPreferences("Walbum", Context.MODE_PRIVATE);
		// A missing "proximity" value defaults to 1; ChangeProximityUI then highlights the
		// matching button and saves the value again through DataKeeper.
		distance = settings.getInt("proximity", 1);
		ChangeProximityUI();
		
		
		// Must come after the view lookups above, because the listeners are attached to those
		// fields.
		setOnClickListener();
		
		// Fills the form last, when every field and button it writes to has been found.
		getUserProfile();
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		System.gc();
		
		super.onDestroy();
	}
	
	
	@Override
	public void onClick(View v) {
		// The create and queue buttons open the same setup screen and differ only in the "type"
		// extra, "new" or "queue".
		if (v.getId() == R.id.button_create_nhereplus) {
			presentNherePlusSetupActivity("new");
		}
		else if (v.getId() == R.id.button_queue_nhereplus) {
			presentNherePlusSetupActivity("queue");
		}
	}
		
	
	/**
	 * Started from the host activity, so the slide transition applied just after belongs to that
	 * activity.
	 */
	private void presentNherePlusSetupActivity(String type) {
		Intent intent = new Intent(getActivity(), NherePlusSetupActivity.class);
		intent.putExtra("type", type);
		getActivity().startActivity(intent);
		
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	public void setViewChangeListener(ViewChangeListener listener) {
		this.mListener = listener;
	}
	
	
	private void setOnClickListener() {
		mMainView.findViewById(R.id.button_create_nhereplus).setOnClickListener(this);
		mMainView.findViewById(R.id.button_queue_nhereplus).setOnClickListener(this);
		
		// editEnabled is flipped only after the branch, so the branch tests the old state:
		// entering edit mode enables the fields, and leaving it disables them and saves the form.
		textViewEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editEnabled == false) {
					((TextView)v).setText("Done");
					EnableEditViewEditable();
				} else {
					((TextView)v).setText("Edit");
					DisableEditViewEditable();
					
					saveMyProfile();
				}
				editEnabled = ! editEnabled;
			}
		});
		
		// In edit mode it opens the gallery picker, asking for a crop and a JPEG written to the
		// temporary file; otherwise it opens the profile screen like the name labels.
		btn_Avatar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (editEnabled) {
					Intent intent = new Intent(Intent.ACTION_PICK , MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					intent.putExtra("crop", "true");
					// getTempUri returns null when external storage isn't mounted, and the null is
					// still passed as the "output" extra.
					intent.putExtra("output", getTempUri());
					intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
					startActivityForResult(intent, AVATAR_PHOTO_CAPTURE);
				} else {
					Intent intent = new Intent(getActivity(), ProfileActivity.class);
					intent.putExtra("user_id", userId);
					intent.putExtra("user_name", userName);
					MoreViewFragment.this.startActivity(intent);
				}
			}
		});
		
		textViewPassword.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
				MoreViewFragment.this.startActivity(intent);
			}
		});
		
		// The selected state is flipped at once, before the thread starts, so the worker reads the
		// new state: selected sends "Y" for all eight push flags, unselected sends "N".
		notificationsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				v.setSelected(!v.isSelected());
				MacrosManager.manager().showSpinner(getActivity());
				new Thread(new Runnable() {
					@Override
					public void run() {
						String pushLike = "Y";
						String pushComment = "Y";
						String pushShare = "Y";
						String pushFavorite = "Y";
						String pushMention = "Y";
						String pushFollow = "Y";
						String pushMessage = "Y";
						String pushPostFromFollower = "Y";
						
						if (!v.isSelected()) {
							pushLike = "N";
							pushComment = "N";
							pushShare = "N";
							pushFavorite = "N";
							pushMention = "N";
							pushFollow = "N";
							pushMessage = "N";
							pushPostFromFollower = "N";
							
							// Both branches pass the eight values in the same argument order
							// (like, favorite, share, comment, follow, mention, message, post from
							// follower); only the values differ.
							WebserviceAPIsManager.manager().changeUserSettings(
									pushLike,
									pushFavorite, 
									pushShare,
									pushComment,
									pushFollow,
									pushMention,
									pushMessage,
									pushPostFromFollower);
						} else {
							WebserviceAPIsManager.manager().changeUserSettings(
									pushLike,
									pushFavorite, 
									pushShare,
									pushComment,
									pushFollow,
									pushMention,
									pushMessage,
									pushPostFromFollower);
						}
						
						// The spinner is closed from the main thread, whatever changeUserSettings
						// did.
						MacrosManager.manager().performOnMainThread(new Runnable() {
							@Override
							public void run() {
								MacrosManager.manager().closeSpinner();
							}
						});
					}
				}).start();
			}
		});
		
		// Sends the whole form again with the public flag set to the opposite of the current
		// state: "Y" when the button is unselected, "N" when it is selected. The button flips only
		// after the call returns.
		publicOptionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				MacrosManager.manager().showSpinner(getActivity());
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (!v.isSelected()) {
							WebserviceAPIsManager.manager().editProfile(mEditViewUsername.getText().toString().replace("@", ""),
									mEditViewFullName.getText().toString(),
									"",
									mEditViewEmail.getText().toString(),
									mEditViewBio.getText().toString(),
									mEditViewPhone.getText().toString(),
									DataKeeper.keeper().mUserProfileInfo.getString("gender"),
									"Y",
									mEditViewLocation.getText().toString(),
									mEditViewWebsite.getText().toString(),
									mPhotoFile);
						}
						else {
							WebserviceAPIsManager.manager().editProfile(mEditViewUsername.getText().toString().replace("@", ""),
									mEditViewFullName.getText().toString(),
									"",
									mEditViewEmail.getText().toString(),
									mEditViewBio.getText().toString(),
									mEditViewPhone.getText().toString(),
									DataKeeper.keeper().mUserProfileInfo.getString("gender"),
									"N",
									mEditViewLocation.getText().toString(),
									mEditViewWebsite.getText().toString(),
									mPhotoFile);
						}
						
						MacrosManager.manager().performOnMainThread(new Runnable() {
							@Override
							public void run() {
								MacrosManager.manager().closeSpinner();
								v.setSelected(!v.isSelected());
							}
						});
					}
				}).start();
			}
		});
		
		// Sends show_location_on_map as the inverse of the current selected state, then flips the
		// button on the main thread to match.
		showLocationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				MacrosManager.manager().showSpinner(getActivity());
				new Thread(new Runnable() {
					@Override
					public void run() {
						WebserviceAPIsManager.manager().changeUserSetting("show_location_on_map", !v.isSelected());
						
						MacrosManager.manager().performOnMainThread(new Runnable() {
							@Override
							public void run() {
								MacrosManager.manager().closeSpinner();
								v.setSelected(!v.isSelected());
							}
						});
					}
				}).start();
			}
		});
		
		// Shared by both location-notification buttons: notify-me writes "push_following_location"
		// and the other writes "push_my_location". In each case the inverse of the current state
		// is sent, and the button flips after the call returns.
		OnClickListener nhereNowButtonListener = new OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Button button = (Button) v;
				MacrosManager.manager().showSpinner(getActivity());
				new Thread(new Runnable() {
					@Override
					public void run() {
						WebserviceAPIsManager.manager().changeUserSetting(v.getId() == R.id.button_notify_me ? "push_following_location" : "push_my_location", !button.isSelected());
						
						MacrosManager.manager().performOnMainThread(new Runnable() {
							@Override
							public void run() {
								MacrosManager.manager().closeSpinner();
								button.setSelected(!button.isSelected());
							}
						});
					}
				}).start();
				
			}
		};
		notifyMeButton.setOnClickListener(nhereNowButtonListener);
		notifyOthersButton.setOnClickListener(nhereNowButtonListener);
		
		// Only a change of value updates the buttons and calls changeProximity; tapping the button
		// that is already selected does nothing.
		btn_mile0.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(distance !=0) {
					distance = 0;
					ChangeProximityUI();
				}
			}
		});
		
		btn_mile1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(distance !=1)
				{
					distance = 1;
					ChangeProximityUI();
				}
			}
		});
		
		// The two social buttons each open a fixed web page through an ACTION_VIEW intent, leaving
		// the choice of handling app to the system.
		mMainView.findViewById(R.id.btn_facebook).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/app-page"));
				startActivity(intent);
			}
		});
		
		mMainView.findViewById(R.id.btn_twitter).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://microblog.example/app-page"));
				startActivity(intent);
			}
		});
		
		// The two add-people buttons only start their activities and pass no extras.
		mMainView.findViewById(R.id.btn_addpeople_username).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AddUsernameActivity.class);
				startActivity(intent);
			}
		});
		
		mMainView.findViewById(R.id.btn_addpeople_addressbook).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AddressBookActivity.class);
				startActivity(intent);
			}
		});
		
		// Navigation to the text pages is left to the host: with no listener set, these three
		// buttons do nothing.
		mMainView.findViewById(R.id.btn_terms_of_service).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.viewChanged(TERMS_OF_SERVICE_VIEW);
				}
			}
		});
		
		mMainView.findViewById(R.id.btn_privacy_policy).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.viewChanged(PRIVACY_POLICY_VIEW);
				}
			}
		});
		
		mMainView.findViewById(R.id.btn_contact_us).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.viewChanged(CONTACT_US_VIEW);
				}
			}
		});
		
		// Logout sends the server request on a thread that nothing waits for. Meanwhile it clears
		// the remember flag and the stored login values in the "Walbum" preferences, wipes the
		// "Album_Thumbs" preferences, tells the main activity through setResultToReturn, and
		// closes with the reverse slide.
		mMainView.findViewById(R.id.btnLogout).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						WebserviceAPIsManager.manager().logout();
					}
				}).start();
				
				SharedPreferences settings = getActivity().getSharedPreferences("Walbum", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				editor.putBoolean("remember", false);
				editor.putString("facebook", "");
				editor.putString("twitter_token", "");
				editor.putString("twitter_secret", "");
				editor.putString("username", "");
				editor.putString("password", "");
				// commit writes synchronously, so the cleared values are stored before the
				// activity finishes.
				editor.commit();
				
				getActivity().getSharedPreferences("Album_Thumbs", Context.MODE_PRIVATE).edit().clear().commit();
				
				DataKeeper.keeper().mMainActivity.setResultToReturn();
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
	} //setOnClickListener
	
	
	/**
	 * Wraps the temporary file as a file Uri for the picker's output extra.
	 */
	private Uri getTempUri() {
	    // Without external storage there is no file, and the picker is asked for no output.
	    File f = getTempFile();
	    return f == null ? null : Uri.fromFile(f);
	}
	
	/**
	 * Builds the temporary file in the external storage root and creates it if it is missing;
	 * returns null when storage is not mounted.
	 */
	private File getTempFile() {
	    if (isSDCARDMounted()) {
	        File f = new File(Environment.getExternalStorageDirectory(),TEMP_PHOTO_FILE);
	        try {
	            f.createNewFile();
	        } catch (IOException e) {
	            
	        }
	        return f;
	    }
	    return null;
	}

	/**
	 * Only the plain mounted state counts; a read-only mount returns false, because its state
	 * string differs from MEDIA_MOUNTED.
	 */
	private boolean isSDCARDMounted(){
	    String status = Environment.getExternalStorageState();
	    if (status.equals(Environment.MEDIA_MOUNTED))
	        return true;
	    return false;
	}
	
	/**
	 * Public, so it can be called again to refresh the form. Each toggle is selected only when its
	 * field equals "Y", so any other value, including an empty one, leaves it unselected.
	 */
	public void getUserProfile() {
		userId = DataKeeper.keeper().mCurrentUserId;
		userName = DataKeeper.keeper().mUserProfileInfo.getString("username");
		
		mEditViewFullName.setText(userProfileInfo.getString("fullname"));
		// The username is shown with a leading "@", which saveMyProfile and the public toggle
		// strip before sending.
		mEditViewUsername.setText("@" + userProfileInfo.getString("username"));
		ImageLoader.getInstance().displayImage(userProfileInfo.getString("avatar"), mImageViewAvatar);
		
		mEditViewEmail.setText(userProfileInfo.getString("email"));
		mEditViewPhone.setText(userProfileInfo.getString("phone"));
		mEditViewWebsite.setText(userProfileInfo.getString("url"));
		mEditViewBio.setText(userProfileInfo.getString("bio")); 
		mEditViewLocation.setText(userProfileInfo.getString("location"));
		
		// The single notifications button reflects only push_like, although tapping it sets all
		// eight push flags together.
		notificationsButton.setSelected(userProfileInfo.getString("push_like").equals("Y"));
		publicOptionButton.setSelected(userProfileInfo.getString("public").equals("Y"));
		showLocationButton.setSelected(userProfileInfo.getString("show_location_on_map").equals("Y"));
		Button queueBtn = (Button) mMainView.findViewById(R.id.button_queue_nhereplus);
		// The queue count is placed in the label as stored, for example "Queue (3)".
		queueBtn.setText("Queue (" + userProfileInfo.getString("queue") + ")");
		notifyMeButton.setSelected(userProfileInfo.getString("push_following_location").equals("Y"));
		notifyOthersButton.setSelected(userProfileInfo.getString("push_my_location").equals("Y"));
	}
	
	/**
	 * Enables the five detail fields and both name fields, and hides the two name labels so taps
	 * reach the text fields.
	 */
	private void EnableEditViewEditable() {
		mEditViewLocation.setEnabled(true);
		mEditViewWebsite.setEnabled(true);
		mEditViewEmail.setEnabled(true);
		mEditViewBio.setEnabled(true);
		mEditViewPhone.setEnabled(true);
		
		mEditViewUsername.setEnabled(true);
		tvUsernameButton.setVisibility(View.GONE);
			
		mEditViewFullName.setEnabled(true);		
		tvFullnameButton.setVisibility(View.GONE);
			
	}
	
	/**
	 * The exact reverse of EnableEditViewEditable, showing the name labels again so taps open the
	 * profile.
	 */
	private void DisableEditViewEditable() {
		mEditViewLocation.setEnabled(false);
		mEditViewWebsite.setEnabled(false);
		mEditViewEmail.setEnabled(false);
		mEditViewBio.setEnabled(false);
		mEditViewPhone.setEnabled(false);
		
		mEditViewUsername.setEnabled(false);
		tvUsernameButton.setVisibility(View.VISIBLE);
			
		mEditViewFullName.setEnabled(false);	
		tvFullnameButton.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Clears both buttons, saves distance through DataKeeper.changeProximity, then highlights only
	 * the button that matches; any value other than 0 or 1 leaves both unselected.
	 */
	public void ChangeProximityUI() {
		btn_mile0.setSelected(false);
		btn_mile1.setSelected(false);

		btn_mile0.setTextColor(Color.parseColor("#d4ced5"));
		btn_mile1.setTextColor(Color.parseColor("#d4ced5"));
		
		DataKeeper.keeper().changeProximity(getActivity(), distance);
		
		if(distance == 0) {
			btn_mile0.setSelected(true);
			btn_mile0.setTextColor(Color.parseColor("#ffffff"));
		}
		else
			if(distance == 1) {
				btn_mile1.setSelected(true);
				
				btn_mile1.setTextColor(Color.parseColor("#ffffff"));
			}
	}
	
	
	private void saveMyProfile() {
		MacrosManager.manager().showSpinner(getActivity());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String publicOptionString = "N";
				if(publicOptionButton.isSelected())
					publicOptionString = "Y";
				
				String fullnameString = mEditViewFullName.getText().toString().replace("\n", "");
				String usernameString = mEditViewUsername.getText().toString().replace("\n", "").replace("@", "");
				
				final boolean success = WebserviceAPIsManager.manager().editProfile(usernameString ,
						fullnameString,
						"" ,
						mEditViewEmail.getText().toString(),
						mEditViewBio.getText().toString(),
						mEditViewPhone.getText().toString(),
						DataKeeper.keeper().mUserProfileInfo.getString("gender"),
						publicOptionString,
						mEditViewLocation.getText().toString(),
						mEditViewWebsite.getText().toString(),
						mPhotoFile);

				// The spinner closes on the main thread whether or not editProfile reports
				// success.
				MacrosManager.manager().performOnMainThread(new Runnable() {
					@Override
					public void run() {
						MacrosManager.manager().closeSpinner();
						
						if(success) {
							
						}
					}
				});
			}
		}).start();
	}
	
	
	/**
	 * Acts only on the avatar request with RESULT_OK, and reads the image from the Uri in the
	 * result data, not from the temporary file. A missing Uri or an image that fails to decode
	 * shows the toast and keeps the old avatar.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == AVATAR_PHOTO_CAPTURE && resultCode == Activity.RESULT_OK) {
			Uri selectedImage = data == null ? null : data.getData();
			if (selectedImage == null) {
				Toast.makeText(getActivity(), "Sorry, you failed to crop image.\nPlease try to use Google Photos App", Toast.LENGTH_LONG).show();
			} else {
				try {
					Bitmap picked = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(selectedImage));
					if (picked == null) {
						Toast.makeText(getActivity(), "Sorry, you failed to crop image.\nPlease try to use Google Photos App", Toast.LENGTH_LONG).show();
						return;
					}
					// The square bitmap is kept in MyConstants.avatarBitmap, shown at once, and
					// converted to mPhotoFile; nothing is uploaded here, because the file goes out
					// with the next editProfile call.
					MyConstants.avatarBitmap = cropToSquare(picked);
					mImageViewAvatar.setImageBitmap(MyConstants.avatarBitmap);
					
					mPhotoFile = ImageLibrary.convertBitmapToFile(MyConstants.avatarBitmap, getActivity());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Center-crops to a square whose side is the shorter edge. For 400x300: side 300, cropW 50,
	 * cropH is -50 clamped to 0, so columns 50 to 349 are kept. For 300x500: side 300, cropW 0,
	 * cropH 100.
	 */
	public static Bitmap cropToSquare(Bitmap bitmap){
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = (height > width) ? width : height;
        // When the image is taller, height - (height - width) equals width; otherwise it is
        // height, so newHeight is always the shorter edge, like newWidth.
        int newHeight = (height > width)? height - ( height - width) : height;
        // Integer division rounds toward zero, so for 301x300 cropW is 0 and the extra column is
        // dropped on the right.
        int cropW = (width - height) / 2;
        cropW = (cropW < 0)? 0: cropW;
        int cropH = (height - width) / 2;
        cropH = (cropH < 0)? 0: cropH;
        return Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);
    }
	
	
	/**
	 * Implemented by the host to show the text page named by one of the view constants above.
	 */
	public interface ViewChangeListener {
		public void viewChanged(int viewId);
	}
}
