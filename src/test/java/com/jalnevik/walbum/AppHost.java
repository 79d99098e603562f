package com.jalnevik.walbum;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.server.WalbumServer;
import com.jalnevik.walbum.utils.HttpUpload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part for tests and the start: the replacement web service, the looper, the screen's texts. */
public final class AppHost {

	private static WalbumServer server;

	private AppHost() {
	}

	/** One replacement web service for the whole run, with the app's settings pointing at it. */
	public static synchronized WalbumServer server() {
		if (server == null) {
			try {
				server = WalbumServer.start();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.useForApp();
		}
		return server;
	}

	/** Signs a new user up through the app's web-service client, which keeps the session in DataKeeper; returns the user id. */
	public static String signUp(String username) {
		server();
		if (!WebserviceAPIsManager.manager().signupWithUsername(username, "secret", username + " Name", username + "@example.com", "", "")) {
			throw new IllegalStateException(WebserviceAPIsManager.manager().errorString);
		}
		return DataKeeper.keeper().mCurrentUserId;
	}

	/** Posts a photo as the signed-in user through the app's HttpUpload, as the feed does; returns the post id. */
	public static int postPhoto(String caption, double lat, double lng) throws IOException {
		File photo = File.createTempFile("post", ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 120, 40));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		final int[] done = {-1};
		new HttpUpload(new HttpUpload.MediaUploadListener() {
			@Override
			public void onProgressUpdated(float progress) {
			}

			@Override
			public void onUploadFinished(int points, int postId) {
				done[0] = postId;
			}
		}, photo.getPath(), caption, "Test Place", String.valueOf(lat), String.valueOf(lng), String.valueOf(System.currentTimeMillis() / 1000),
				"", "public", "", "N", "N", "1.0", "").execute();
		await(() -> done[0] >= 0);
		if (done[0] <= 0) throw new IOException("upload failed");
		return done[0];
	}

	/** Forgets the Facebook stand-in's token, which lives for the whole run, so that a test starts signed out of Facebook. */
	public static void signOutOfFacebook() throws ReflectiveOperationException {
		Field current = com.facebook.AccessToken.class.getDeclaredField("sCurrent");
		current.setAccessible(true);
		current.set(null, null);
	}

	/** Runs what the main thread has queued for the next millis. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs the main looper while background threads work, until the condition holds (some 20 s at most),
	 * then a little longer, for what the app posts to the main thread right after.
	 */
	public static void await(BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 1000) throw new AssertionError("timed out");
			idle(30);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		idle(30);
	}

	/** The texts of the TextViews (buttons included) that are showing under root. */
	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
		}
	}
}
