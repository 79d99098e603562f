// Stand-in for the Facebook SDK's CallbackManager (no network). No login callbacks are registered with it, so it
// only claims the result of the stand-in's login screen.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return requestCode == FacebookActivity.REQUEST_CODE;
				}
			};
		}
	}
}
