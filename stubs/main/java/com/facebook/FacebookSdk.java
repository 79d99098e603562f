// Stand-in for the Facebook SDK's entry point (a sign-in service, not rebuilt; no network). Like the SDK, it brings
// back the token that an earlier login on this device saved.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class FacebookSdk {
	static final String PREFS = "com.facebook.standin";

	public static synchronized void sdkInitialize(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token != null && AccessToken.getCurrentAccessToken() == null)
			AccessToken.setCurrentAccessToken(new AccessToken(token, prefs.getString("user_id", null)));
	}
}
