// Stand-in for Google Cloud Messaging's client (play-services-gcm is served by no registry). Registration happens on
// the device: the id names this app and its senders, and nothing is sent anywhere.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging sInstance;
	private final String mPackageName;

	private GoogleCloudMessaging(Context context) {
		mPackageName = context.getPackageName();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleCloudMessaging(context);
		return sInstance;
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0)
			throw new IOException("No senderIds");
		return mPackageName + ":" + TextUtils.join(",", senderIds);
	}
}
