// Stand-in for the Facebook SDK's AccessTokenTracker (no network): as in the SDK, it tracks from construction until
// stopTracking.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
	static final List<AccessTokenTracker> sLive = new ArrayList<AccessTokenTracker>();

	public AccessTokenTracker() {
		sLive.add(this);
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	public void stopTracking() {
		sLive.remove(this);
	}
}
