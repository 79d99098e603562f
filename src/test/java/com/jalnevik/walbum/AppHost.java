package com.jalnevik.walbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnevik.walbum.activities.LoginToTwitter;
import com.jalnevik.walbum.activities.MainActivity;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.server.WalbumServer;
import com.jalnevik.walbum.utils.AppStart;
import com.jalnevik.walbum.utils.HttpUpload;
import com.jalnevik.walbum.utils.MacrosManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
		File photo = jpegFile("post", 64, 64, Color.rgb(200, 120, 40));
		int postId = upload(listener -> new HttpUpload(listener, photo.getPath(), caption, "Test Place", String.valueOf(lat), String.valueOf(lng),
				String.valueOf(System.currentTimeMillis() / 1000), "", "public", "", "N", "N", "1.0", ""));
		if (postId <= 0) throw new IOException("upload failed");
		return postId;
	}

	/** The phone's camera roll: a temporary JPEG file of the given size filled with one colour. */
	public static File jpegFile(String prefix, int width, int height, int color) throws IOException {
		File file = File.createTempFile(prefix, ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Runs the HttpUpload made with a listener as the app runs it and waits for its end; returns the post id it reports (0 on failure). */
	public static int upload(Function<HttpUpload.MediaUploadListener, HttpUpload> makeUpload) {
		final int[] done = {-1};
		makeUpload.apply(new HttpUpload.MediaUploadListener() {
			@Override
			public void onProgressUpdated(float progress) {
			}

			@Override
			public void onUploadFinished(int points, int postId) {
				done[0] = postId;
			}
		}).execute();
		await(() -> done[0] >= 0);
		return done[0];
	}

	/** The app's web-service client once the service is up, with the macros made on the main thread first, as the login screen's spinner makes them. */
	public static WebserviceAPIsManager webservice() {
		server();
		MacrosManager.manager();
		return WebserviceAPIsManager.manager();
	}

	/** Starts the signed-in user's MainActivity as the app starts it: AppStart's onCreate (the image loader) first. */
	public static MainActivity startMainActivity() {
		Robolectric.buildActivity(AppStart.class).create();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The app's own preferences ("Walbum"), as the phone keeps them. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Walbum", 0);
	}

	/** The user's finger: clicks the view under the activity's window whose text is exactly text. */
	public static void clickText(Activity activity, String text) {
		View v = findText(activity.getWindow().getDecorView(), text);
		if (v == null) throw new AssertionError(text);
		v.performClick();
	}

	private static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The phone's activity starter: waits for the activity to start another and hands over that Intent. */
	public static Intent awaitStartedActivity(Activity activity) {
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The phone's browser for the Twitter sign-in: opens LoginToTwitter with the intent, follows its sign-in page and hands the app's callback to the page's WebView; returns the page. */
	public static LoginToTwitter followTwitterSignIn(Intent open) throws IOException {
		LoginToTwitter page = Robolectric.buildActivity(LoginToTwitter.class, open).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection http = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		http.setInstanceFollowRedirects(false);
		String callback = http.getHeaderField("Location");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		return page;
	}

	/** The fragment of the type that the activity's support FragmentManager holds (the last one added); fails if none. */
	public static <T extends Fragment> T shownFragment(FragmentActivity activity, Class<T> type) {
		T found = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				found = type.cast(f);
		if (found == null) throw new AssertionError(type.getSimpleName());
		return found;
	}

	/** Reads a private field, for what the app or the replacement service keeps without a call that answers with it. */
	public static Object privateField(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A content provider of the phone (contacts, media) that keeps nothing; subclasses answer query (and insert). */
	public abstract static class DeviceProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public abstract Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort);
	}

	/** Signs in again as a user signed up before, through the app's web-service client (switching the session back). */
	public static void logIn(String username) {
		assertEquals("", WebserviceAPIsManager.manager().loginWithUsername(username, "secret"));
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
