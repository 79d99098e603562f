package com.jalnevik.walbum.utils;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.model.DataKeeper;

/**
 * Handles a push that GcmBroadcastReceiver passed on. A push carries the extras "type" (as
 * MainActivity.onReceiveNotification reads it), "message" (the text shown) and, when it is about
 * a post, "postid". A push about a post sets DataKeeper.mSelectedPostId and mNotifStatus = 1, so
 * AppStart skips its delay and FeedsViewFragment.showNewNotification opens that post. Every push
 * posts a system notification that opens the app; the receiver's wake lock is then released.
 */
public class GcmIntentService extends IntentService {

	private static final String CHANNEL_ID = "walbum_push";
	private static final int NOTIFICATION_ID = 1;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null && extras.getString("type") != null) {
			String postId = extras.getString("postid");
			if (postId != null && !postId.equals("")) {
				DataKeeper.keeper().mSelectedPostId = postId;
				DataKeeper.keeper().mNotifStatus = 1;
			}
			sendNotification(extras.getString("message"));
		}
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String message) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, AppStart.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Walbum", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else
			builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.app_icon)
				.setContentTitle("Walbum")
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
