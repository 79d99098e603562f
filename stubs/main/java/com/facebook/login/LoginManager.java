// Stand-in for the Facebook SDK's LoginManager (no network): opens the stand-in's login screen,
// com.facebook.FacebookActivity, which signs the user in.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;

import java.util.Collection;

public class LoginManager {
	private static LoginManager sInstance;

	public static synchronized LoginManager getInstance() {
		if (sInstance == null)
			sInstance = new LoginManager();
		return sInstance;
	}

	// The stand-in holds no profile data, so every permission asked for is granted and none is kept.
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		activity.startActivityForResult(new Intent(activity, FacebookActivity.class), FacebookActivity.REQUEST_CODE);
	}
}
