/*
 * Drives the app's capture-to-post flows under Robolectric: the camera and video recorder screens,
 * the filter screen, the posting screen with mentions and social sharing, the captured-media
 * gallery, and the NherePLUS setup, place and queue screens. Tests move between screens by taking
 * the intent an activity started and building the named activity from it with next. Screens share
 * state only through those intents and the single DataKeeper instance, mainly mLastTakenPhoto and
 * mLastTakenMediaInfo. Before each test, device resets that state, the cameras, GPS and the media
 * provider. uploadFromFeed is the common finish: it brings MainActivity back, lets the feed
 * upload, and returns the resulting post.
 */
package com.jalnevik.walbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.facebook.FacebookActivity;
import com.google.android.gms.maps.MapView;
import com.jalnevik.walbum.activities.*;
import com.jalnevik.walbum.adapters.FeedItemHolder;
import com.jalnevik.walbum.fragments.CameraSurfaceView;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.DatabaseManager;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.videorecorder.FFmpegRecorderActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

/** Issue 12: camera, filters, posting, video, captured-media gallery, upload and NherePLUS scheduled posts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PostingJobsTest.DeviceCamera.class, PostingJobsTest.DeviceImages.class})
public class PostingJobsTest {

	/** The host's camera: the shutter hands over the JPEG the device's sensor gives (Robolectric's gives none). */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * JPEG bytes handed to every picture callback; device() sets them to an 800×600 red image
		 * before each test.
		 */
		static byte[] picture;

		/**
		 * Only the jpeg callback is called, synchronously on the caller's thread; the shutter and
		 * raw callbacks are never invoked.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(picture, null);
		}
	}

	/** The phone's MediaStore reads the picked image from its provider (Robolectric's gives a blank bitmap). */
	@Implements(MediaStore.Images.Media.class)
	public static class DeviceImages {
		/**
		 * Decodes the bytes the resolver returns for the uri, so a test that registers a PNG
		 * stream for a uri gets that image back; a stream that is not an image decodes to null.
		 */
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws java.io.IOException {
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	/** The device's MediaStore as the app of its era knows it: it keeps the rows put in, the file path (_data) included. */
	public static class DeviceMediaStore extends AppHost.DeviceProvider {
		/**
		 * Static so tests can read what the app inserted through the provider instance; device()
		 * clears it before each test.
		 */
		static final List<ContentValues> rows = new ArrayList<>();

		/**
		 * Ids are 1-based row counts: the first insert returns uri/1 and the second returns uri/2.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
		/**
		 * No query is answered; every caller gets a null cursor.
		 */
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
	}

	// One shared instance, so every field a test or screen sets here is seen by all later screens
	// and tests until reset.
	private final DataKeeper keeper = DataKeeper.keeper();
	private final Context app = RuntimeEnvironment.getApplication();
	// The MainActivity last built by uploadFromFeed, kept so the video test can open a row of its
	// feed afterwards.
	private MainActivity shownMain;

	@Before
	public void device() throws Exception {
		AppHost.server();
		// What AppStart does at launch: the media folders and the image loader.
		if (!keeper.mMediaDirectory.endsWith(app.getPackageName() + "/")) keeper.generateMediaDirectoryPath(app);
		// Both subfolders are recreated each time because the posting test deletes image/ on
		// purpose.
		new File(keeper.mMediaDirectory, "image").mkdirs();
		new File(keeper.mMediaDirectory, "video").mkdirs();
		if (!ImageLoader.getInstance().isInited()) ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		// Clearing the capture state keeps one test's photo, media info or pending upload flag
		// from reaching the next.
		keeper.mLastTakenMediaInfo = new SafeJSONObject();
		keeper.mLastTakenPhoto = null;
		keeper.m_bWillUploadLastTakenMedia = false;
		// Back camera (id 0) and front camera (id 1), GPS on with a fix.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
		}
		// Reports a front camera to the package manager so the front/back switch has a second
		// camera to open.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		// The sensor image is 800×600, not square, so the camera test's 640×640 result shows the
		// app cropped and scaled it.
		Bitmap shot = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		shot.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		DeviceCamera.picture = jpeg.toByteArray();
		gps(true);
		// Cleared before the provider is registered so row 0 is always this test's first insert.
		DeviceMediaStore.rows.clear();
		ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		// Registered under MediaStore.AUTHORITY so the app's MediaStore inserts land in
		// DeviceMediaStore.rows.
		Robolectric.buildContentProvider(DeviceMediaStore.class).create(media);
	}

	// A last known location at 59.33, 18.06 stamped with the current time is set whether GPS is on
	// or off; only the provider's enabled state changes.
	private void gps(boolean on) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(59.33);
		fix.setLongitude(18.06);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** The preview surface comes up (the device does this when the view is shown); returns the camera it opened. */
	private static Camera surface(ViewGroup frame) {
		// Takes the frame's last child as the preview, the view the screen added most recently.
		CameraSurfaceView view = (CameraSurfaceView) frame.getChildAt(frame.getChildCount() - 1);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Iterates over a copy because a callback may add or remove callbacks while surfaceCreated
		// runs.
		for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1080);
		// The camera the view opened during the callbacks above.
		return view.clsCamera;
	}

	// Fails unless the last started activity is exactly type, then creates, starts and resumes it
	// with that same intent, so its extras reach the new screen.
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The photo the camera screen would leave for the next screens. */
	private void photoTaken(String time) throws Exception {
		// A 64×64 solid green bitmap is enough for screens that only show or upload the photo.
		keeper.mLastTakenPhoto = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		keeper.mLastTakenPhoto.eraseColor(Color.rgb(30, 160, 90));
		String[] kv = {"type", "photo", "time", time, "address", "Main Square", "lat", "59.33", "long", "18.06"};
		// Walks the array two at a time: kv[0] is the key "type" and kv[1] its value "photo", and
		// so on up to "long".
		for (int i = 0; i < kv.length; i += 2) keeper.mLastTakenMediaInfo.putString(kv[i], kv[i + 1]);
	}

	private String info(String key) {
		return keeper.mLastTakenMediaInfo.getString(key);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	private static EditText caption(Activity screen) {
		return (EditText) screen.findViewById(R.id.textCaption);
	}

	private static <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	private static Bitmap decode(String path) throws Exception {
		// Reads the whole file first; BitmapFactory returns null if the bytes are not an image.
		byte[] jpeg = Files.readAllBytes(new File(path).toPath());
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	/** The feed row showing the post, or -1. */
	private static int rowOf(ListAdapter feed, String postId) {
		// Scans from the top and returns the first match; rows that are not SafeJSONObject items,
		// such as headers, are skipped.
		for (int i = 0; i < feed.getCount(); i++)
			if (feed.getItem(i) instanceof SafeJSONObject && ((SafeJSONObject) feed.getItem(i)).getString("postid").equals(postId)) return i;
		return -1;
	}

	/** MainActivity as the posting screens bring it back: its feed uploads the waiting media; returns the new post. */
	private SafeJSONObject uploadFromFeed(Intent toMain, String userId) throws Exception {
		// Background work waits until the screen is up and laid out, as on a device, where that comes first.
		List<Runnable> waiting = new ArrayList<>();
		// Every AsyncTask started while the screen is set up is parked in waiting, so the
		// uploading strip can be checked as visible before any progress comes in.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		shownMain = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		// Null restores the normal executor for tasks started after setup.
		ShadowPausedAsyncTask.overrideExecutor(null);
		View feed = shownMain.mFeedsView.getView();
		assertEquals(View.VISIBLE, feed.findViewById(R.id.layout_uploading).getVisibility());
		// The parked tasks run on a separate thread, so their progress reports queue on the main
		// looper while this thread pumps it.
		new Thread(() -> waiting.forEach(Runnable::run)).start();
		// The main thread's work is run one piece at a time, so the strip is seen between the upload's reports.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		int widest = 0;
		// Stops once the upload flag drops or after 2000 turns; idle turns sleep 5 ms each.
		for (int i = 0; i < 2000 && keeper.m_bWillUploadLastTakenMedia; i++) {
			long next = main.getNextScheduledTaskTime().toMillis();
			// Only a task that is already due runs; when nothing is scheduled (time 0) or the next
			// task lies ahead, the thread sleeps and lets the worker post more.
			if (next > 0 && next <= SystemClock.uptimeMillis()) main.runOneTask();
			else Thread.sleep(5);
			// The strip width is sampled after every turn, because it is reset to 0 at the end and
			// only an in-between reading shows it moved.
			widest = Math.max(widest, feed.findViewById(R.id.imgvUploadingBar).getLayoutParams().width);
		}
		assertFalse(keeper.m_bWillUploadLastTakenMedia);
		assertTrue("progress strip moved", widest > 0);
		// Lets the work posted when the upload ends finish, so the strip is hidden and its width
		// reset.
		AppHost.idle(10);
		assertEquals(View.INVISIBLE, feed.findViewById(R.id.layout_uploading).getVisibility());
		assertEquals(0, feed.findViewById(R.id.imgvUploadingBar).getLayoutParams().width);
		// Expects "+ " followed by a positive number with no leading zero, such as "+ 15".
		assertTrue(((TextView) feed.findViewById(R.id.tvAdditionalPoints)).getText().toString().matches("\\+ [1-9]\\d*"));
		// Takes index 0 of the user's first page, "0", as the post just uploaded.
		SafeJSONObject post = WebserviceAPIsManager.manager().getUserPosts(userId, "0").getJSONObject(0);
		ListView list = (ListView) feed.findViewById(R.id.listview_myworldfeeds);
		// The feed reloads after the upload, so the new row may appear only after further
		// background work.
		AppHost.await(() -> rowOf(list.getAdapter(), post.getString("postid")) >= 0);
		return post;
	}

	@Test
	public void cameraTabTakesA640PhotoAfterTheGpsCheckWithFlashAndFrontCamera() throws Exception {
		AppHost.signUp("posting_cam");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.button_tab_camera);
		TakePhotoActivity camera = next(main, TakePhotoActivity.class);
		Camera device = surface((ViewGroup) camera.findViewById(R.id.camera_preview));
		// Runs 2.1 seconds of delayed main-thread work so the screen's GPS check has happened
		// before the shutter is checked.
		AppHost.idle(2100);
		assertTrue(camera.findViewById(R.id.btnRecord).isClickable());
		click(camera, R.id.btnFlash);
		assertEquals("on", device.getParameters().getFlashMode());
		camera.onSwitchFrontBack(null);
		AppHost.idle(10);
		// Switching reopens the camera with id 1, the front camera registered in device().
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		click(camera, R.id.btnRecord);
		DatabaseManager db = new DatabaseManager(camera);
		// The picture arrives at once but is saved in the background, so the test waits until the
		// database's last photo path equals the path in the media info.
		AppHost.await(() -> info("photo").equals(db.getLastPhotoPath()));
		Bitmap saved = decode(info("photo"));
		// 800×600 in, 640×640 out.
		assertEquals(640, saved.getWidth());
		assertEquals(640, saved.getHeight());
		assertEquals("photo", db.getMedia(info("time")).getString("type"));
		assertEquals(59.33, keeper.mLastTakenMediaInfo.getDouble("lat"), 1e-9);
		// The first row inserted into MediaStore carries the saved file's path in _data.
		assertEquals(info("photo"), DeviceMediaStore.rows.get(0).getAsString("_data"));
		click(camera, R.id.btnForward);
		next(camera, ImageFilterActivity.class);
	}

	@Test
	public void withGpsOffTheCameraAsksToEnableItAndTheShutterStaysOff() {
		gps(false);
		TakePhotoActivity camera = start(TakePhotoActivity.class);
		surface((ViewGroup) camera.findViewById(R.id.camera_preview));
		AppHost.idle(2100);
		// With GPS off, both the photo shutter and the camcorder button stay disabled after the
		// check.
		assertFalse(camera.findViewById(R.id.btnRecord).isClickable());
		assertFalse(camera.findViewById(R.id.btnCamcorder).isClickable());
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive button of the GPS dialog must lead to the system location settings.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(10);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(camera).getNextStartedActivity().getAction());
	}

	@Test
	public void cameraPausedSoonAfterOpeningShowsNoGpsDialogAndKeepsOnePreview() {
		gps(false);
		ActivityController<TakePhotoActivity> control = Robolectric.buildActivity(TakePhotoActivity.class).setup();
		ViewGroup frame = (ViewGroup) control.get().findViewById(R.id.camera_preview);
		// Child count taken before the surface appears, to compare after a pause and resume.
		int views = frame.getChildCount();
		surface(frame);
		// Pausing before the 2.1 second delay ends must cancel the pending GPS check.
		control.pause();
		AppHost.idle(2100);
		assertEquals(null, ShadowAlertDialog.getLatestDialog());
		control.resume();
		// Resuming must not add a second preview view to the frame.
		assertEquals(views, frame.getChildCount());
		AppHost.idle(2100);
		// After resuming, the check runs again and now shows the dialog.
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void thirteenFiltersChangePixelsRotateTurnsAndForwardOpensPosting() throws Exception {
		Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// A gradient, so every filter has colours to change: red runs 60 to 216 across x and green
		// 40 to 157 down y (60 + 39·4, 40 + 39·3).
		for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) photo.setPixel(x, y, Color.rgb(60 + x * 4, 40 + y * 3, 120));
		keeper.mLastTakenPhoto = photo;
		keeper.mLastTakenMediaInfo.putString("type", "photo");
		ImageFilterActivity filters = start(ImageFilterActivity.class);
		HorizontalScrollView strip = (HorizontalScrollView) filters.findViewById(R.id.scrollViiew_photoEffect);
		Set<String> looks = new HashSet<>();
		// Thumbnails are tagged image_0 to image_12; only image_0 must equal the photo, and all 13
		// pixel arrays must differ from each other.
		for (int i = 0; i < 13; i++) {
			Bitmap thumb = ((BitmapDrawable) ((ImageView) strip.findViewWithTag("image_" + i)).getDrawable()).getBitmap();
			assertEquals(i == 0, thumb.sameAs(photo));
			int[] px = new int[40 * 40];
			thumb.getPixels(px, 0, 40, 0, 0, 40, 40);
			looks.add(Arrays.toString(px));
		}
		assertEquals(13, looks.size());

		// Filter buttons are tagged by index as strings; "5" applies the sixth filter to the
		// preview.
		strip.findViewWithTag("5").performClick();
		ImageView preview = (ImageView) filters.findViewById(R.id.imgvPreview);
		Bitmap filtered = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		filters.onRotateImageClick(null);
		Bitmap turned = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// A clockwise quarter turn: new (0,0) comes from old (0,39), and new (39,39) comes from
		// old (39,0).
		assertEquals(filtered.getPixel(0, 39), turned.getPixel(0, 0));
		assertEquals(filtered.getPixel(39, 0), turned.getPixel(39, 39));
		filters.onForwardClick(null);
		next(filters, PostingActivity.class);
		// Forward hands the turned, filtered image to the next screen through the keeper.
		assertTrue(keeper.mLastTakenPhoto.sameAs(turned));
		// Normal after a turn shows the turned photo without the filter.
		strip.findViewWithTag("0").performClick();
		// Choosing "0" after a turn shows the unfiltered photo still turned: new (0,0) equals the
		// original (0,39).
		assertEquals(photo.getPixel(0, 39), ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void postingWithCaptionTagsAndSharesUploadsThroughTheFeed() throws Exception {
		AppHost.signUp("posting_fan");
		String annId = AppHost.signUp("posting_ann");
		WebserviceAPIsManager.manager().loginWithUsername("posting_fan", "secret");
		// The fan follows ann, so ann's follower list holds exactly one user.
		assertTrue(WebserviceAPIsManager.manager().followUser(annId));
		WebserviceAPIsManager.manager().loginWithUsername("posting_ann", "secret");
		photoTaken("1700000000");
		// With the followers load refused (a stale session), a search finds nothing instead of failing.
		String session = keeper.mAppSecurity;
		// With a bad session token the followers load is refused; the screen must still stop its
		// progress bar.
		keeper.mAppSecurity = "stale";
		PostingActivity refused = start(PostingActivity.class);
		AppHost.await(() -> refused.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		// The real token is restored before the search so only the load, not the query, sees the
		// bad session.
		keeper.mAppSecurity = session;
		((SearchView) refused.findViewById(R.id.searchView_addusername)).setQuery("ann", true);
		// A second posting screen with a valid session loads the follower list.
		ActivityController<PostingActivity> control = Robolectric.buildActivity(PostingActivity.class).setup();
		PostingActivity posting = control.get();
		AppHost.idle(600);
		ListView followers = (ListView) posting.findViewById(R.id.listviewFollowers);
		AppHost.await(() -> followers.getAdapter() != null && followers.getAdapter().getCount() == 1);

		EditText caption = (EditText) posting.findViewById(R.id.textCaption);
		caption.setText("sunny square");
		// "sunny square" has 12 characters and the counter shows 128, which is 140 − 12.
		assertEquals("128", text(posting, R.id.textLetterNum));
		click(posting, R.id.btnDirect);
		click(posting, R.id.btnAddPeople);
		assertEquals(View.VISIBLE, followers.getVisibility());
		followers.getAdapter().getView(0, null, followers).performClick();
		// In direct mode, ticking a follower prefixes the caption with "d@" and the username.
		assertEquals("d@posting_fan sunny square", caption.getText().toString());
		click(posting, R.id.btnAnonymous);
		// Choosing anonymous shows the guide view.
		assertEquals(View.VISIBLE, posting.findViewById(R.id.guide_view).getVisibility());
		click(posting, R.id.btnDirect);
		click(posting, R.id.btnFollowers);
		// Switching to followers mode drops the "d" and keeps the mention.
		assertEquals("@posting_fan sunny square", caption.getText().toString());
		click(posting, R.id.btnNherPLUSShare);
		// The NherePLUS button carries the current caption to the setup screen.
		assertEquals("@posting_fan sunny square", text(next(posting, NherePlusSetupActivity.class), R.id.textCaption));

		// Facebook: the stand-in's login screen signs in; coming back registers the token with the service.
		AppHost.signOutOfFacebook();
		// Clicking Facebook while signed out starts FacebookActivity for login.
		click(posting, R.id.btnFacebook);
		Intent fb = shadowOf(posting).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), fb.getComponent().getClassName());
		// Creating the login activity from its intent lets the login complete before the result
		// returns.
		Robolectric.buildActivity(FacebookActivity.class, fb).create();
		shadowOf(posting).receiveResult(fb, Activity.RESULT_OK, null);
		// Pause and resume make the screen register the Facebook token with the service.
		control.pause().resume();
		// Turned off, it stays off when the screen comes back; then on again with the registered token.
		click(posting, R.id.btnFacebook);
		control.pause().resume();
		// Toggled off, kept off across a pause and resume, then turned on again.
		click(posting, R.id.btnFacebook);
		// Twitter: OAuth against the stand-in; the host's browser follows the sign-in page to the app's callback.
		click(posting, R.id.btnTwitter);
		// Waits until the Twitter sign-in browser intent has been started.
		Intent tw = AppHost.awaitStartedActivity(posting);
		LoginToTwitter login = AppHost.followTwitterSignIn(tw);
		shadowOf(posting).receiveResult(tw, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		// Both tokens are stored on ann's profile only once the background registration ends.
		AppHost.await(() -> {
			SafeJSONObject me = WebserviceAPIsManager.manager().getUserProfileById(annId);
			return me != null && !me.getString("facebook_token").isEmpty() && !me.getString("twitter_auth_token").isEmpty();
		});

		// The photo goes to the media folder's image/ even when that folder is gone.
		File images = new File(keeper.mMediaDirectory, "image");
		// The folder is emptied before it is removed because File.delete does not remove a
		// non-empty directory.
		for (File f : images.listFiles()) f.delete();
		assertTrue(images.delete());
		click(posting, R.id.btnShare);
		// Sharing recreates image/ and writes lastphoto.jpg there.
		assertTrue(new File(images, "lastphoto.jpg").exists());
		Intent back = shadowOf(posting).getNextStartedActivity();
		// The share returns to MainActivity with CLEAR_TOP so the feed screen handles the upload.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		SafeJSONObject post = uploadFromFeed(back, annId);
		assertEquals("@posting_fan sunny square", post.getString("contents"));
		assertEquals("public", post.getString("visibility"));
		assertEquals("Y", post.getString("share_facebook"));
		assertEquals("Y", post.getString("share_twitter"));
		// Unticking a follower removes only that mention, not one that starts with the same name.
		caption.setText("@posting_fan hi @posting_fanclub");
		followers.getAdapter().getView(0, null, followers).performClick();
		assertEquals("hi @posting_fanclub", caption.getText().toString());
	}

	@Test
	public void recordedVideoIsARealMp4ThatUploadsAnonymouslyAndPlaysFromTheFeed() throws Exception {
		String id = AppHost.signUp("posting_vid");
		TakePhotoActivity camera = start(TakePhotoActivity.class);
		surface((ViewGroup) camera.findViewById(R.id.camera_preview));
		AppHost.idle(2100);
		// The camcorder button opens the recorder screen with a result expected.
		click(camera, R.id.btnCamcorder);
		Intent toRecorder = shadowOf(camera).getNextStartedActivity();
		FFmpegRecorderActivity recorder = Robolectric.buildActivity(FFmpegRecorderActivity.class, toRecorder).setup().get();
		Camera device = surface((ViewGroup) recorder.findViewById(R.id.camera_preview));
		click(recorder, R.id.btnRecord);
		Camera.Size size = device.getParameters().getPreviewSize();
		// NV21 holds a full luma plane plus interleaved VU at half size: a 640×480 preview needs
		// 640·480·3/2 = 460,800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// 45 frames with 33 ms between them make about 1.5 seconds, so the recorded duration is at
		// least one second.
		for (int f = 0; f < 45; f++) {
			// Luma ramps across each row and shifts by 5 per frame, so consecutive frames differ.
			for (int i = 0; i < size.width * size.height; i++) nv21[i] = (byte) ((i % size.width + f * 5) & 0xff);
			// Chroma bytes are set to 128 + f, changing slightly with each frame.
			Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) (128 + f));
			shadowOf(device).invokePreviewCallback(nv21);
			AppHost.idle(33);
		}
		click(recorder, R.id.btnRecord);
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
		shadowOf(camera).receiveResult(toRecorder, Activity.RESULT_OK, null);
		// Receiving the recorder's OK result makes the camera screen finish.
		assertTrue(camera.isFinishing());

		File mp4 = new File(info("video"));
		byte[] video = Files.readAllBytes(mp4.toPath());
		// In an MP4, bytes 4 to 7 hold the first box type, "ftyp", after its 4-byte size.
		assertEquals("ftyp", new String(video, 4, 4, "US-ASCII"));
		Bitmap thumb = decode(info("photo"));
		// The video's thumbnail is saved 480 pixels wide.
		assertEquals(480, thumb.getWidth());
		assertTrue(keeper.mLastTakenMediaInfo.getInt("duration") >= 1);
		assertEquals("video", new DatabaseManager(recorder).getMedia(info("time")).getString("type"));

		PostingActivity posting = next(recorder, PostingActivity.class);
		assertEquals(View.VISIBLE, posting.findViewById(R.id.videoPreview).getVisibility());
		AppHost.idle(600);
		caption(posting).setText("short clip");
		click(posting, R.id.btnAnonymous);
		click(posting, R.id.btnShare);
		// Read before the upload, whose end clears the flag.
		String duration = info("duration");
		SafeJSONObject post = uploadFromFeed(shadowOf(posting).getNextStartedActivity(), id);
		assertEquals("video", post.getString("type"));
		assertEquals("anonymous", post.getString("visibility"));
		assertEquals(duration, post.getString("video_time"));
		assertEquals(480, post.getInt("width"));
		assertEquals(480, post.getInt("height"));
		// The stored video must match the recorded file byte for byte.
		try (InputStream in = new URL(post.getString("video")).openStream()) {
			assertTrue(Arrays.equals(video, in.readAllBytes()));
		}

		ListView list = (ListView) shownMain.mFeedsView.getView().findViewById(R.id.listview_myworldfeeds);
		ListAdapter feed = list.getAdapter();
		// Each feed row keeps its FeedItemHolder in its tag; play points the row's VideoView at
		// the post's video URL.
		FeedItemHolder row = (FeedItemHolder) feed.getView(rowOf(feed, post.getString("postid")), null, list).getTag();
		row.mButtonPlay.performClick();
		assertEquals(post.getString("video"), shadowOf((VideoView) row.mVideoView).getVideoPath());
	}

	@Test
	public void galleryListsTakenMediaRemovesFilesAndRowAndGoesOnWithTheChosenItem() throws Exception {
		DatabaseManager db = new DatabaseManager(app);
		// Emptied first so the grid holds only the two items added here.
		db.deleteAllMedias();
		String[] times = {"1600000001", "1600000002"};
		for (int i = 0; i < 2; i++) {
			Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			try (FileOutputStream out = new FileOutputStream(keeper.getStoredMediaPath("photo", times[i]))) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			// The photo gets an empty duration and the video "3".
			db.addMedia(times[i], "Harbour", i == 0 ? "" : "3", "59.3", "18.0", i == 0 ? "photo" : "video");
		}
		// Eight bytes shaped like an MP4 header are enough for the gallery to find a video file at
		// that path.
		Files.write(new File(keeper.getStoredMediaPath("video", times[1])).toPath(), new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p'});
		GalleryActivity gallery = start(GalleryActivity.class);
		GridView grid = (GridView) gallery.findViewById(R.id.mediaGallery);
		assertEquals(2, grid.getAdapter().getCount());
		// The grid's order is not fixed, so the photo's index is looked up.
		int photoAt = ((SafeJSONObject) grid.getAdapter().getItem(0)).getString("type").equals("photo") ? 0 : 1;
		grid.getAdapter().getView(photoAt, null, grid).performClick();
		// Remove deletes both the file and the database row, and the grid shrinks to one item.
		click(gallery, R.id.btnRemove);
		assertFalse(new File(keeper.getStoredMediaPath("photo", times[0])).exists());
		assertEquals(1, db.getAllMedias().length());
		assertEquals(1, grid.getAdapter().getCount());

		grid.getAdapter().getView(0, null, grid).performClick();
		VideoView player = (VideoView) gallery.findViewById(R.id.videoviewMedia);
		// The gallery plays the stored file path, not a content URI.
		assertEquals(keeper.getStoredMediaPath("video", times[1]), shadowOf(player).getVideoPath());
		click(gallery, R.id.btn_next);
		next(gallery, PostingActivity.class);
		assertEquals("video", info("type"));
		// Going on with the video fills the media info from its row: duration 3, and width 48 from
		// the saved thumbnail.
		assertEquals("3", info("duration"));
		assertEquals("48", info("width"));
	}

	@Test
	public void nherePlusFromMoreWithAPhonePickSetsUpPlacesAndUploadsABoostedScheduledPost() throws Exception {
		String id = AppHost.signUp("posting_plus");
		DataKeeper.saveCurrentLocation(app, 59.33, 18.06, "Main Square");
		// Saved then loaded, so the keeper holds the current place the setup screen reads.
		DataKeeper.loadCurrentLocation(app);
		// More -> create, as MoreViewFragment starts it; the photo comes from the phone's gallery (the host's pick).
		NherePlusSetupActivity setup = Robolectric.buildActivity(NherePlusSetupActivity.class,
				new Intent(app, NherePlusSetupActivity.class).putExtra("type", "new")).setup().get();
		// Lets the screen's delayed work run before the preview is clicked.
		AppHost.idle(1100);
		click(setup, R.id.imgvPhotoPreview);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle(10);
		// The negative button of the photo dialog starts the gallery pick.
		Intent chooser = shadowOf(setup).getNextStartedActivity();
		// Already 640 high, so the decoded bitmap comes back from scaling as it was; blue past x 700.
		Bitmap picked = Bitmap.createBitmap(900, 640, Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.rgb(240, 150, 20));
		int[] blue = new int[200 * 640];
		Arrays.fill(blue, Color.BLUE);
		picked.setPixels(blue, 0, 200, 700, 0, 200, 640);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picked.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://gallery/picked/7");
		// DeviceImages reads these PNG bytes when the screen decodes the picked uri.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(png.toByteArray()));
		shadowOf(setup).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(640, keeper.mLastTakenPhoto.getWidth());
		assertEquals(640, keeper.mLastTakenPhoto.getHeight());
		assertEquals(Color.BLUE, keeper.mLastTakenPhoto.getPixel(630, 320)); // the centre is cut out
		caption(setup).setText("coffee here at five");
		// "coffee here at five" has 19 characters and the counter shows 81, which is 100 − 19.
		assertEquals("81", text(setup, R.id.textLetterNum));
		((NumberPicker) setup.findViewById(R.id.pickerCycle)).setValue(2);
		((NumberPicker) setup.findViewById(R.id.pickerDistance)).setValue(2);
		ViewGroup days = (ViewGroup) setup.findViewById(R.id.linearlayout_shown_days);
		assertEquals(70, days.getChildCount());
		// DAY_OF_WEEK runs 1 (Sunday) to 7, so today becomes 0 to 6 with Sunday as 0.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		((ViewGroup) days.getChildAt(today + 1)).getChildAt(2).performClick();
		TimePicker startTime = (TimePicker) setup.findViewById(R.id.pickerStartTime);
		startTime.setCurrentHour(2);
		startTime.setCurrentMinute(45);
		// Next stores the schedule and settings in the media info before the place screen opens.
		setup.onNextButtonClick(null);
		// Opened again with these settings kept, the screen still lays out its day strip.
		NherePlusSetupActivity reopened = Robolectric.buildActivity(NherePlusSetupActivity.class,
				new Intent(app, NherePlusSetupActivity.class).putExtra("type", "new")).setup().get();
		AppHost.idle(1100);
		// A nonzero width shows the day strip was laid out on the reopened screen.
		assertTrue(reopened.findViewById(R.id.linearlayout_shown_days).getWidth() > 0);
		assertEquals("2 mi", text(reopened, R.id.buttonDistance));
		String schedule = info("publish_requested_time");
		// The schedule is comma-separated "start-end" slots in epoch seconds; cycle 2 gives two
		// slots.
		String[] slots = schedule.split(",");
		assertEquals(2, slots.length);
		String[] first = slots[0].split("-"), second = slots[1].split("-");
		// Each slot lasts 3 hours, and the second starts 24 hours after the first.
		assertEquals(3 * 3600, Long.parseLong(first[1]) - Long.parseLong(first[0]));
		assertEquals(24 * 3600, Long.parseLong(second[0]) - Long.parseLong(first[0]));
		Calendar slot = Calendar.getInstance();
		slot.setTimeInMillis(Long.parseLong(first[0]) * 1000);
		// The first slot starts at 2:45 on today's weekday.
		assertEquals("2:45 today", slot.get(Calendar.HOUR_OF_DAY) + ":" + slot.get(Calendar.MINUTE) + (slot.get(Calendar.DAY_OF_WEEK) - 1 == today ? " today" : ""));

		NherePLUSLocationActivity place = next(setup, NherePLUSLocationActivity.class);
		AppHost.idle(10);
		assertEquals("2.0 mi", text(place, R.id.textview_radius));
		// 2 mi is 3218.688 m, 6.44 times 500 m; log2 of that is about 2.69, so the expected zoom
		// is (int) 13.31 = 13.
		MapView map = (MapView) place.getSupportFragmentManager().findFragmentById(R.id.mapview).getView();
		// The whole 2 mi circle fits: zoom 16 holds a 500 m radius, one level less for each doubling.
		assertEquals((int) (16 - Math.log(2 * 1609.344 / 500) / Math.log(2)), map.getMap().getCameraPosition().zoom, 0);
		click(place, R.id.button_manual);
		// Dragging 400 pixels down moves the map's target north of 59.335.
		drag(map, 0, 400);
		assertTrue(map.getMap().getCameraPosition().target.latitude > 59.335);
		place.onNextButtonClick(null);
		double lat = keeper.mLastTakenMediaInfo.getDouble("lat");
		// Next stores the map's centre as the post latitude.
		assertEquals(map.getMap().getCameraPosition().target.latitude, lat, 1e-9);

		NherePLUSPostingActivity summary = next(place, NherePLUSPostingActivity.class);
		assertEquals("coffee here at five", text(summary, R.id.textview_caption));
		summary.onPostButtonClick(null);
		SafeJSONObject post = uploadFromFeed(shadowOf(summary).getNextStartedActivity(), id);
		// The post carries the 2 mi boost, the schedule string unchanged, the dragged latitude and
		// the caption.
		assertEquals(2.0, post.getDouble("boost_distance"), 0);
		assertEquals(schedule, post.getString("publish_requested_time"));
		assertEquals(lat, post.getDouble("latitude"), 1e-9);
		assertEquals("coffee here at five", post.getString("contents"));
		try (InputStream in = new URL(post.getString("photo")).openStream()) {
			// Uploaded pixel (200, 200) maps to original x 330, inside the orange area (240, 150,
			// 20).
			int px = BitmapFactory.decodeStream(in).getPixel(200, 200);
			assertTrue(Math.abs(Color.red(px) - 240) < 10 && Math.abs(Color.blue(px) - 20) < 10);
		}
	}

	// A drag from the view's centre: one down, four moves in equal steps 10 ms apart, and an up at
	// 50 ms at the end point.
	private static void drag(View v, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	@Test
	public void nherePlusQueueListsScheduledPostsUnderDatesEditsAndDeletes() throws Exception {
		String id = AppHost.signUp("posting_queue");
		AppHost.postPhoto("plain one", 59.33, 18.06);
		// Only this post is scheduled below, so the queue holds one post.
		int postId = AppHost.postPhoto("boosted one", 59.33, 18.06);
		long now = System.currentTimeMillis() / 1000;
		// A one-hour slot starting now, in epoch seconds.
		String schedule = now + "-" + (now + 3600);
		assertTrue(WebserviceAPIsManager.manager().editNherePLUSPost(String.valueOf(postId), "boosted one", "59.33", "18.06", 0.5, schedule));

		Intent toQueue = new Intent(app, NherePlusSetupActivity.class).putExtra("type", "queue");
		NherePlusSetupActivity setup = Robolectric.buildActivity(NherePlusSetupActivity.class, toQueue).setup().get();
		AppHost.idle(1100);
		ListView queue = (ListView) setup.findViewById(R.id.listview_queue);
		// Two items: a date header and the one scheduled post.
		AppHost.await(() -> queue.getAdapter().getCount() == 2);
		assertEquals(new SimpleDateFormat("MMMM d, yyyy").format(new Date(now * 1000)),
				((TextView) queue.getAdapter().getView(0, null, queue).findViewById(R.id.textHeader)).getText().toString());
		View row = queue.getAdapter().getView(1, null, queue);
		assertTrue(AppHost.visibleTexts(row).contains("boosted one"));
		// Edit loads the post's caption and its 0.5 mi boost into the setup screen.
		row.findViewById(R.id.button_edit).performClick();
		EditText caption = (EditText) setup.findViewById(R.id.textCaption);
		assertEquals("boosted one", caption.getText().toString());
		assertEquals("0.5 mi", text(setup, R.id.buttonDistance));
		caption.setText("boosted, edited");
		setup.onNextButtonClick(null);
		NherePLUSLocationActivity place = next(setup, NherePLUSLocationActivity.class);
		AppHost.idle(10);
		place.onNextButtonClick(null);
		NherePLUSPostingActivity summary = next(place, NherePLUSPostingActivity.class);
		summary.onPostButtonClick(null);
		// Posting the edit updates the existing post rather than adding a new one.
		AppHost.await(() -> WebserviceAPIsManager.manager().getPostById(String.valueOf(postId)).getString("contents").equals("boosted, edited"));
		assertEquals(MainActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());

		// A fresh queue screen so the list reflects the edited post.
		setup = Robolectric.buildActivity(NherePlusSetupActivity.class, toQueue).setup().get();
		ListView again = (ListView) setup.findViewById(R.id.listview_queue);
		AppHost.await(() -> again.getAdapter().getCount() == 2);
		again.getAdapter().getView(1, null, again).findViewById(R.id.button_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the delete is confirmed, both the post and its date header leave the list.
		AppHost.await(() -> again.getAdapter().getCount() == 0);
		SafeJSONArray left = WebserviceAPIsManager.manager().getUserPosts(id, "0");
		// Only the unscheduled post remains for the user.
		assertEquals(1, left.length());
		assertEquals("plain one", left.getJSONObject(0).getString("contents"));
	}
}
