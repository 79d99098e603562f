/*
 * Builds intent extra keys for Twitter login by prefixing a fixed namespace, and defines one
 * integer login constant.
 */
package com.jalnevik.walbum.utils;

public class TwitterConstants {
    private static final String NAMESPACE = "ro.octa.twittersample";
    public static final String EXTRA_CALLBACK_URL_KEY = NAMESPACE + ".extra.callbackUrlKey";
    public static final String EXTRA_AUTH_URL_KEY = NAMESPACE + ".extra.authUrlKey";
    public static final int LOGIN_TO_TWITTER = 1;
}
