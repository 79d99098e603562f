// Stand-in for the Facebook SDK's AccessToken (no network): the token of the user signed in on this device.
package com.facebook;

import java.util.ArrayList;

public final class AccessToken {
	private static AccessToken sCurrent;
	private final String mToken, mUserId;

	AccessToken(String token, String userId) {
		mToken = token;
		mUserId = userId;
	}

	public String getToken() {
		return mToken;
	}

	public String getUserId() {
		return mUserId;
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	// Tells every live AccessTokenTracker.
	static void setCurrentAccessToken(AccessToken token) {
		AccessToken old = sCurrent;
		sCurrent = token;
		for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(AccessTokenTracker.sLive))
			tracker.onCurrentAccessTokenChanged(old, token);
	}
}
