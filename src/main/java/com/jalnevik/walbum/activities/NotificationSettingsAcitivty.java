/*
 * Notification settings step of the sign-up flow: Skip goes straight to RegisterFollowingActivity,
 * while OK first sends the push-notification settings to the server on a background thread and
 * then goes there. Both paths use the same slide-in animation.
 */
package com.jalnevik.walbum.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.MacrosManager;

public class NotificationSettingsAcitivty extends BaseFragmentActivity {
	
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		this.setContentView(R.layout.activity_notifications);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		this.setOnClickListener();
	}
	
	private void setOnClickListener() {
		Button btnSkip = (Button) findViewById(R.id.btn_skip);
		btnSkip.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Skip leaves the server-side settings untouched.
				Intent i = new Intent(NotificationSettingsAcitivty.this, RegisterFollowingActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				changeSettings();
			}
		});
	}
	
	/**
	 * The progress bar is shown on the main thread before the blocking network call starts on its
	 * own thread.
	 */
	private void changeSettings() {
		mProgressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// Every push flag is sent as "Y", turning all notifications on; since they all
				// share one value, the order of the arguments in the call below does not change
				// what is sent.
				String pushLike = "Y", pushComment = "Y", pushShare ="Y", pushFavorite ="Y", pushMention ="Y", pushFollow ="Y", pushMessage ="Y", pushPostFromFollower ="Y";
				boolean result = WebserviceAPIsManager.manager().changeUserSettings(pushLike, pushFavorite, pushShare, pushComment, pushFollow, pushMention, pushMessage, pushPostFromFollower);
				// Hiding the progress bar, showing the toast and navigating touch the UI, so they
				// are posted back to the main thread.
				MacrosManager.manager().performOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						mProgressBar.setVisibility(View.GONE);
						// A failed call only shows the manager's errorString; the flow continues
						// to the next screen either way.
						if (!result)
							Toast.makeText(NotificationSettingsAcitivty.this,
									WebserviceAPIsManager.manager().errorString, Toast.LENGTH_SHORT).show();
						
						Intent i = new Intent(NotificationSettingsAcitivty.this, RegisterFollowingActivity.class);
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});
				
			}
		}).start();
		
	}

}
