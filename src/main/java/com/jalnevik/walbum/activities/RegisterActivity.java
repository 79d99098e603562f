/*
 * Shows one screen with two modes, registration and login, toggled by two tab buttons that swap
 * which layout is visible; it opens in login mode. Register mode can take an avatar from the
 * gallery, which is decoded, cropped to a centered square, shown, and written to mPhotoFile for
 * upload after signup. Each network call runs on a worker thread and posts its UI update back to
 * the main thread. On success the credentials are saved to preferences and the next activity is
 * started for a result; if that activity returns RESULT_OK, this one finishes too.
 */
package com.jalnevik.walbum.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.fragments.PrivacyViewFragment;
import com.jalnevik.walbum.fragments.TermsViewFragment;
import com.jalnevik.walbum.library.ImageLibrary;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppUtilities;
import com.jalnevik.walbum.utils.MacrosManager;
import com.jalnevik.walbum.utils.MyConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class RegisterActivity extends BaseFragmentActivity {
	/**
	 * Texts shown in mTextViewValidator after the server answers a username check.
	 */
	public static final String ALERT_USERNAME_AVAILABLE = "Username is Available.";
	public static final String ALERT_USERNAME_UNAVAILABLE = "This username is already registered.";

	/**
	 * Name of the crop output file, created in the root of external storage.
	 */
	private static final String TEMP_PHOTO_FILE = "temporary_avatar_holder.jpg";

	private TextView mLabelTitle;
	private Button btn_Avatar;
	private ImageView mImageViewAvatar;
	private TextView mTextViewValidator;
	private EditText mTextUsername;
	private EditText mTextFullname;
	private EditText mTextPassword;
	private EditText mTextOptional;
	private Button mButtonTypeRegister, mButtonTypeLogin;
	private ImageButton mButtonRegister;
	private EditText mTextLoginUsername;
	private EditText mTextLoginPassword;

	/**
	 * Only read in onCreate to set the register button's enabled state; nothing in this class
	 * changes it, so the button starts enabled.
	 */
	boolean bCheckedTerms = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		btn_Avatar = (Button) findViewById(R.id.btn_avatar);
		btn_Avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks a gallery picker for an image, adding crop extras and an output URI;
				// getTempUri gives null when external storage is not mounted.
				Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("output", getTempUri());
				intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				startActivityForResult(intent, MyConstants.AVATAR_PHOTO_CAPTURE);
			}
		});
		mButtonTypeRegister = (Button) findViewById(R.id.btnNewUserView);
		mButtonTypeLogin = (Button) findViewById(R.id.btnLoginView);
		mImageViewAvatar = (ImageView) findViewById(R.id.imgAvatar);
		mTextViewValidator = (TextView) findViewById(R.id.textviewValidator);
		mTextUsername = (EditText) findViewById(R.id.textUsername);
		mTextFullname = (EditText) findViewById(R.id.textFullname);
		mTextPassword = (EditText) findViewById(R.id.textPassword);
		mTextOptional = (EditText) findViewById(R.id.textRefCode);
		mTextLoginUsername = (EditText) findViewById(R.id.textLoginUsername);
		mTextLoginPassword = (EditText) findViewById(R.id.textLoginPassword);
		mButtonRegister = (ImageButton) findViewById(R.id.btnRegister);
		mButtonRegister.setEnabled(bCheckedTerms);

		// Must run after the views above are found, because the listeners use those fields; it
		// also forces login mode.
		setViewTypes();
		setTextListeners();
	}

	@Override
	public void onBackPressed() {
		// While a terms or privacy fragment is shown, the default handling pops it off the back
		// stack; otherwise the activity closes with a slide-out animation.
		if (isShowingTermsWebview) {
			super.onBackPressed();
			isShowingTermsWebview = false;
		} else {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	/**
	 * Set by onTermsButton and onPrivacyButton, cleared when back pops the fragment.
	 */
	boolean isShowingTermsWebview = false;

	private void setViewTypes() {
		mButtonTypeRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignoring taps on the tab that is already selected makes repeated taps do
				// nothing.
				if (mButtonTypeRegister.isSelected() == false) {
					mButtonTypeRegister.setSelected(true);
					mButtonTypeRegister.setTextColor(MyConstants.PURPLE_COLOR);
					mButtonTypeLogin.setSelected(false);
					mButtonTypeLogin.setTextColor(Color.WHITE);
					findViewById(R.id.layout_register).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_login).setVisibility(View.GONE);
					((TextView) findViewById(R.id.textViewAcceptance)).setText("By creating an account, you agree to the ");
				}
			}
		});
		mButtonTypeLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mButtonTypeLogin.isSelected() == false) {
					mButtonTypeRegister.setSelected(false);
					mButtonTypeRegister.setTextColor(Color.WHITE);
					mButtonTypeLogin.setSelected(true);
					mButtonTypeLogin.setTextColor(MyConstants.PURPLE_COLOR);
					findViewById(R.id.layout_register).setVisibility(View.GONE);
					findViewById(R.id.layout_login).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textViewAcceptance)).setText("By loggging in, you agree to the ");
				}
			}
		});
		// Neither tab starts selected, so the login listener's guard passes and the screen opens
		// in login mode.
		mButtonTypeLogin.performClick();
	}

	private void setTextListeners() {
		mTextUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns false so the keyboard's own action, such as moving focus, still happens
				// after the check starts.
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
					validateUsername();
				}
				return false;
			}
		});
		mTextUsername.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Prefixes "@" to any non-empty name that has none, e.g. typing "a" gives "@a".
				// setText fires this watcher again, and the second pass stops because the text now
				// contains "@". A name with "@" anywhere, like "a@b", is left unprefixed.
				if (s.toString().contains("@") == false && s.toString().length() > 0 && s.toString().contains("\n") == false) {
					mTextUsername.setText("@" + s.toString());
					Editable etext = mTextUsername.getText();
					// setText resets the cursor, so it is moved back to the end to let typing
					// continue.
					Selection.setSelection(etext, etext.length());
				}
			}
		});
		// The hint is hidden while the field has focus and restored when focus leaves.
		mTextFullname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mTextFullname.setHint("");
				} else {
					mTextFullname.setHint("Display Name");
				}
			}
		});
		mTextUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mTextUsername.setHint("");
				} else {
					mTextUsername.setHint("User Name");
				}
			}
		});
	}

	/**
	 * Skips an empty field, sends the name with every "@" removed on a worker thread, then shows
	 * the result on the UI thread: green text when available, or red text with focus returned to
	 * the field when not.
	 */
	public void validateUsername() {
		if (mTextUsername.getText().toString().equals("")) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success = WebserviceAPIsManager.manager().validateUsername(mTextUsername.getText().toString().replace("@", ""));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (success) {
							mTextViewValidator.setVisibility(View.VISIBLE);
							mTextViewValidator.setText(ALERT_USERNAME_AVAILABLE);
							mTextViewValidator.setTextColor(Color.parseColor("#afc001"));

						} else {
							mTextViewValidator.setVisibility(View.VISIBLE);
							mTextViewValidator.setText(ALERT_USERNAME_UNAVAILABLE);
							mTextViewValidator.setTextColor(Color.RED);
							mTextUsername.requestFocus();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Only login mode checks for empty fields here; register mode sends its fields as typed.
	 */
	public void onRegister(View view) {
		if (mButtonTypeLogin.isSelected() && (mTextLoginUsername.getText().toString().equals("") || mTextLoginPassword.getText().toString().equals(""))) {
			AppUtilities.showAlertView(RegisterActivity.this, "Please input your username and password.");
			return;
		}

		MacrosManager.manager().showSpinner(RegisterActivity.this);

		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success;
				// Login counts as successful when the returned string is empty; signup returns a
				// boolean directly. Two arguments of signup are passed as empty strings.
				success = mButtonTypeLogin.isSelected() ? WebserviceAPIsManager.manager().loginWithUsername(mTextLoginUsername.getText().toString(),
						mTextLoginPassword.getText().toString()).equals("") : WebserviceAPIsManager.manager()
						.signupWithUsername(mTextUsername.getText().toString().replace("@", ""), mTextPassword.getText().toString(),
								mTextFullname.getText().toString(), "", "", mTextOptional.getText().toString());

				// In register mode the avatar upload is attempted after the signup call, whatever
				// its outcome; mPhotoFile stays null if no image was picked.
				if (mButtonTypeLogin.isSelected() == false) {
					WebserviceAPIsManager.manager().uploadAvatar(mPhotoFile);
				}

				MacrosManager.manager().performOnMainThread(new Runnable() {
					@Override
					public void run() {
						MacrosManager.manager().closeSpinner();
						if (success) {
							DataKeeper.keeper().m_bFirstOnFeeds = true;
							backupLoginInfo();

							// A new account goes to RegisterFollowingActivity, a login to
							// MainActivity; the request code lets onActivityResult finish this
							// screen when that activity returns RESULT_OK.
							Intent intent = new Intent(RegisterActivity.this, !mButtonTypeLogin.isSelected() ? RegisterFollowingActivity.class : MainActivity.class);
							startActivityForResult(intent, MyConstants.LOGOUT_REQUEST_CODE);
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						} else {
							// The alert text is whatever message the API manager last stored in
							// errorString.
							AppUtilities.showAlertView(RegisterActivity.this, WebserviceAPIsManager.manager().errorString);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Writes to the "Walbum" preferences. A login adds one to visit_count; a signup resets it to 1
	 * and sets the proximity and guide flags to their starting values. Both modes clear the social
	 * keys, and commit writes synchronously.
	 */
	private void backupLoginInfo() {
		SharedPreferences userSettings = getSharedPreferences("Walbum", MODE_PRIVATE);
		SharedPreferences.Editor editor = userSettings.edit();
		editor.putBoolean("remember", true);
		if (mButtonTypeLogin.isSelected()) {
			editor.putInt("visit_count", userSettings.getInt("visit_count", 0) + 1);
			editor.putString("username", mTextLoginUsername.getText().toString());
			editor.putString("password", mTextLoginPassword.getText().toString());
		} else {
			editor.putInt("visit_count", 1);
			editor.putString("username", mTextUsername.getText().toString().replace("@", ""));
			editor.putString("password", mTextPassword.getText().toString());
			// Init Guide Bar
			editor.putInt("proximity", 1);
			editor.putBoolean("nherenow_guide", false);
			editor.putBoolean("nhereplus_rules_guide", false);
			editor.putBoolean("like_post_guide", false);
			editor.putBoolean("favorite_post_guide", false);
		}
		editor.putString("facebook", "");
		editor.putString("twitter_token", "");
		editor.putString("twitter_secret", "");
		editor.commit();
	}

	/**
	 * Replaces the container with the terms fragment and adds it to the back stack, so back pops
	 * it with the reverse slide; the flag routes onBackPressed to that pop.
	 */
	public void onTermsButton(View view) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		TermsViewFragment mAppInfoView = new TermsViewFragment();
		ft.replace(R.id.framelayout_activity_container, mAppInfoView);
		ft.addToBackStack("");
		ft.commit();
		isShowingTermsWebview = true;
	}

	/**
	 * Same flow as onTermsButton, with the privacy fragment in the container.
	 */
	public void onPrivacyButton(View view) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		PrivacyViewFragment mAppInfoView = new PrivacyViewFragment();
		ft.replace(R.id.framelayout_activity_container, mAppInfoView);
		ft.addToBackStack("");
		ft.commit();
		isShowingTermsWebview = true;
	}

	/**
	 * Set only after an avatar is decoded and converted; read by onRegister for the upload.
	 */
	private File mPhotoFile = null;

	private Uri getTempUri() {
		// No output file when external storage is not mounted; the picked image comes back as data.
		File tempFile = getTempFile();
		return tempFile == null ? null : Uri.fromFile(tempFile);
	}

	/**
	 * Returns null when external storage is not mounted. createNewFile returns false without
	 * throwing if the file already exists, and an IOException is ignored, so the File is returned
	 * either way.
	 */
	private File getTempFile() {
		File tempFile = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File file = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE);
			try {
				file.createNewFile();
			} catch (IOException e) {
				// the file is returned even if it could not be created
			}
			tempFile = file;
		}
		return tempFile;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MyConstants.AVATAR_PHOTO_CAPTURE) {
			if (resultCode == Activity.RESULT_OK) {
				// The chosen image is read from the result's data URI; a missing intent or URI is
				// reported with a toast and the avatar stays unchanged.
				final Uri selectedImage = data == null ? null : data.getData();
				if (selectedImage == null) {
					Toast.makeText(RegisterActivity.this, "Sorry, you failed to crop image.\nPlease try to use Google Photos App", Toast.LENGTH_LONG)
							.show();
					return;
				}

				try {
					// openInputStream can throw FileNotFoundException, which is caught below and
					// leaves the avatar unchanged; a stream that does not decode gives null.
					Bitmap picked = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage));
					if (picked == null) {
						Toast.makeText(RegisterActivity.this, "Sorry, you failed to crop image.\nPlease try to use Google Photos App", Toast.LENGTH_LONG)
								.show();
						return;
					}
					// The square bitmap is kept in the static MyConstants.avatarBitmap, shown, and
					// written to a file for the later upload.
					MyConstants.avatarBitmap = cropToSquare(picked);
					mImageViewAvatar.setImageBitmap(MyConstants.avatarBitmap);
					mPhotoFile = ImageLibrary.convertBitmapToFile(MyConstants.avatarBitmap, RegisterActivity.this);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			}
		} else if (requestCode == MyConstants.LOGOUT_REQUEST_CODE) {
			// Reached when the activity started after login or signup returns; only RESULT_OK
			// closes this screen.
			if (resultCode == Activity.RESULT_OK) {
				finish();
			}
		}
	}

	/**
	 * Cuts the largest centered square. For 400x600: newWidth 400, newHeight 600-200=400, cropW
	 * (400-600)/2=-100 clamped to 0, cropH 100, giving 400x400 from y=100. For 600x400: cropW 100,
	 * cropH 0, giving 400x400 from x=100.
	 */
	public static Bitmap cropToSquare(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newWidth = (height > width) ? width : height;
		int newHeight = (height > width) ? height - (height - width) : height;
		int cropW = (width - height) / 2;
		cropW = (cropW < 0) ? 0 : cropW;
		int cropH = (height - width) / 2;
		cropH = (cropH < 0) ? 0 : cropH;
		Bitmap cropImg = Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);
		return cropImg;
	}

	/**
	 * Needs a non-empty username, then calls the API on a worker thread; the same confirmation
	 * alert is shown whatever the call returns, since its result is not read.
	 */
	public void onSendPassword(View view) {
		final String strUsername = mTextLoginUsername.getText().toString();
		if (strUsername.equals("")) {
			AppUtilities.showAlertView(RegisterActivity.this, "Please enter your username or phone number.");
			return;
		}

		MacrosManager.manager().showSpinner(RegisterActivity.this);

		new Thread(new Runnable() {
			@Override
			public void run() {
				WebserviceAPIsManager.manager().forgotPassword(strUsername);

				MacrosManager.manager().performOnMainThread(new Runnable() {
					@Override
					public void run() {
						MacrosManager.manager().closeSpinner();
						AppUtilities.showAlertView(RegisterActivity.this, "Just sent a new password to your email.");
					}
				});
			}
		}).start();
	}

}
