// Stand-in for the Facebook SDK's login screen (no network, no UI): it signs this device's user in at once, sets the
// current AccessToken (which tells the live AccessTokenTrackers), saves it for FacebookSdk.sdkInitialize and finishes.
// The user id is made once per device and kept; each login gets a new token.
package com.facebook;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class FacebookActivity extends Activity {
	public static final int REQUEST_CODE = 0xface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences(FacebookSdk.PREFS, MODE_PRIVATE);
		String userId = prefs.getString("user_id", null);
		if (userId == null)
			userId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000000000L));	// numeric, like Facebook's
		String token = UUID.randomUUID().toString().replace("-", "");
		prefs.edit().putString("user_id", userId).putString("token", token).commit();
		AccessToken.setCurrentAccessToken(new AccessToken(token, userId));
		setResult(RESULT_OK);
		finish();
	}
}
