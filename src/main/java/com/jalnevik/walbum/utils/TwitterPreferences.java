/*
 * Groups the Twitter preference file name and the keys for stored login state, user name and
 * access token and secret as constants nested in interfaces, which makes them implicitly static.
 */
package com.jalnevik.walbum.utils;

public interface TwitterPreferences {

    public interface PrefNames {
        public static final String PREFS_NAME_TAG  = "twitterSamplePrefs";
    }

    public interface PrefKeys {
        public static final String PREF_KEY_TWITTER_LOGIN = "twitterLogin";
        public static final String PREF_KEY_USER_NAME = "twitterUser";
        public static final String PREF_KEY_ACCESS_TOKEN = "accessToken";
        public static final String PREF_KEY_ACCESS_SECRET = "accessSecret";
    }

    /**
     * Declares no constants.
     */
    public interface PrefValues {
    }
}
