/*
 * Drives the More tab of the signed-in main screen under Robolectric and checks the results in two
 * places: the app's shared DataKeeper profile and what AppHost's web service stored. Each test
 * first signs a user up through AppHost. Then startMain brings up MainActivity once its first load
 * has ended, and openMore switches to the tab and returns its view. Edits and toggles run as
 * background calls, so the tests wait on a condition with AppHost.await instead of asserting right
 * after a click. Picked images come from galleryPhoto, which registers a JPEG stream with the
 * shadow content resolver under a content Uri.
 */
package com.jalnevik.walbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.jalnevik.walbum.activities.ChangePasswordActivity;
import com.jalnevik.walbum.activities.MainActivity;
import com.jalnevik.walbum.activities.NherePlusSetupActivity;
import com.jalnevik.walbum.activities.RegisterActivity;
import com.jalnevik.walbum.fragments.FeedsViewFragment;
import com.jalnevik.walbum.fragments.PrivacyViewFragment;
import com.jalnevik.walbum.fragments.ReportProblemViewFragment;
import com.jalnevik.walbum.fragments.TermsViewFragment;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Issue 16: the More tab's jobs (profile, privacy, settings, password, pages, contact us, buttons) in the running app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreJobsTest {

	@Test
	public void editProfileSavesFieldsAndGalleryAvatar() throws Exception {
		String id = AppHost.signUp("more_edit");
		MainActivity main = startMain();
		View more = openMore(main);
		TextView edit = more.findViewById(R.id.tvEdit);
		// The first tap puts the profile into edit mode and relabels the button. The second tap,
		// near the end of the test, is the one that saves.
		edit.performClick();
		assertEquals("Done", edit.getText().toString());
		type(more, R.id.tvFullname, "Edna Edit");
		type(more, R.id.tvUsername, "@more_edna");
		type(more, R.id.editTextEmail, "edna@example.com");
		type(more, R.id.editTextPhone, "5550101");
		type(more, R.id.editTextWebsite, "http://edna.example");
		type(more, R.id.editTextLocation, "Oslo");
		type(more, R.id.editTextBio, "Hi there");
		// Without mounted storage the picker gets no output file; a picked file that is no image is refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		more.findViewById(R.id.btn_avatar).performClick();
		// With storage unmounted the picker is still started, only without an "output" Uri extra.
		Intent noOutput = shadowOf(main).getNextStartedActivityForResult().intent;
		assertNull(noOutput.getParcelableExtra("output"));
		shadowOf(main).receiveResult(noOutput, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(java.io.File.createTempFile("pick", ".txt"))));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		more.findViewById(R.id.btn_avatar).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 200 by 100 photo goes in, and the check below finds a 100 by 100 avatar stored. The
		// app therefore brings the pick to a square 100 pixels across before sending it.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPhoto(200, 100)));
		edit.performClick();
		// The avatar field in DataKeeper's profile fills only once the save call has answered.
		// Waiting on it keeps the service reads below from running before the upload is done.
		AppHost.await(() -> !DataKeeper.keeper().mUserProfileInfo.getString("avatar").isEmpty());

		SafeJSONObject saved = AppHost.webservice().getUserProfileById(id);
		assertEquals("Edna Edit", saved.getString("fullname"));
		// The "@" typed in front of the username is not part of the stored name.
		assertEquals("more_edna", saved.getString("username"));
		assertEquals("edna@example.com|5550101|http://edna.example|Oslo|Hi there", saved.getString("email") + "|"
				+ saved.getString("phone") + "|" + saved.getString("url") + "|" + saved.getString("location") + "|" + saved.getString("bio"));
		// Saving the profile leaves the account's public flag at "Y".
		assertEquals("Y", saved.getString("public"));
		// Fetches the avatar from the address the service returned and decodes it so its size can
		// be checked.
		Bitmap avatar = BitmapFactory.decodeStream(new URL(saved.getString("avatar")).openStream());
		assertEquals(100, avatar.getWidth());
		assertEquals(100, avatar.getHeight());
	}

	@Test
	public void enterInNameSavesWithoutFlippingPrivacy() {
		String id = AppHost.signUp("more_enter");
		// Sets the account's public flag to "N" before the screen opens, so the check at the end
		// can show that the flag was kept.
		assertTrue(AppHost.webservice().editProfile("more_enter", "Old", "", "more_enter@example.com", "", "", "", "N", "", "", null));
		View more = openMore(startMain());
		assertFalse(more.findViewById(R.id.btn_postPrivate).isSelected());
		((EditText) more.findViewById(R.id.tvFullname)).setText("Enter Name\n");
		AppHost.await(() -> DataKeeper.keeper().mUserProfileInfo.getString("fullname").equals("Enter Name"));
		assertEquals("N", AppHost.webservice().getUserProfileById(id).getString("public"));
	}

	@Test
	public void privateAccountTurnsFollowsIntoRequests() {
		String id = AppHost.signUp("more_priv");
		// Gender "Female" is set here so the check after the toggle can show that flipping privacy
		// keeps the profile's other fields.
		assertTrue(AppHost.webservice().editProfile("more_priv", "Priv", "", "more_priv@example.com", "", "", "Female", "Y", "", "", null));
		View more = openMore(startMain());
		View privacy = more.findViewById(R.id.btn_postPrivate);
		// The privacy button shows as selected while the public flag is "Y".
		assertTrue(privacy.isSelected());
		privacy.performClick();
		AppHost.await(() -> !privacy.isSelected());
		assertEquals("N", DataKeeper.keeper().mUserProfileInfo.getString("public"));
		assertEquals("Female", DataKeeper.keeper().mUserProfileInfo.getString("gender"));

		AppHost.signUp("more_privfan");
		// After the toggle, another user who follows this account gets "P", a pending request,
		// instead of an immediate follow.
		assertTrue(AppHost.webservice().followUser(id));
		assertEquals("P", AppHost.webservice().getUserProfileById(id).getString("is_following"));
	}

	@Test
	public void settingsTogglesChangeTheAccountsOptions() {
		String id = AppHost.signUp("more_set");
		View more = openMore(startMain());
		// keys[i] is the profile key that buttons[i] controls, so both arrays must stay in the
		// same order.
		String[] keys = {"push_like", "show_location_on_map", "push_following_location", "push_my_location"};
		int[] buttons = {R.id.btn_change_notifications, R.id.btn_showLocation, R.id.button_notify_me, R.id.button_notify_others};
		for (int i = 0; i < buttons.length; i++) {
			final String key = keys[i];
			View button = more.findViewById(buttons[i]);
			assertTrue(button.isSelected());
			button.performClick();
			// Each toggle starts on. The loop moves on only once the stored key reads "N" and the
			// button is unselected.
			AppHost.await(() -> DataKeeper.keeper().mUserProfileInfo.getString(key).equals("N") && !button.isSelected());
		}
		SafeJSONObject saved = AppHost.webservice().getUserProfileById(id);
		// The notifications toggle turns off all eight push_* keys, not only push_like, so four
		// taps leave eleven keys at "N".
		for (String key : new String[] {"push_like", "push_favorite", "push_share", "push_comment", "push_follow", "push_mention",
				"push_message", "push_post_from_follower", "show_location_on_map", "push_following_location", "push_my_location"})
			assertEquals(key, "N", saved.getString(key));
	}

	@Test
	public void proximityChoiceSetsTheFeedsDistance() throws Exception {
		AppHost.signUp("more_farposter");
		// The post is 0.045 degrees of latitude north of the viewer at 40.0. At about 69 miles per
		// degree, that is roughly 3.1 miles.
		int far = AppHost.postPhoto("Three miles off", 40.045, -105.0);
		AppHost.signUp("more_prox");
		// Sets the point the feed measures distance from.
		DataKeeper.saveCurrentLocation(RuntimeEnvironment.getApplication(), 40.0, -105.0, "Here");
		MainActivity main = startMain();
		// With the default proximity choice 1, the feed leaves the far post out.
		assertFalse(feedPostIds(main).contains(String.valueOf(far)));
		View more = openMore(main);
		assertTrue(more.findViewById(R.id.btn_mile1).isSelected());
		more.findViewById(R.id.btn_mile0).performClick();
		assertTrue(more.findViewById(R.id.btn_mile0).isSelected());
		// The choice is kept in the app's preferences as an index, and the mile0 button stores 0.
		// The default of 1 passed to getInt makes a missing key fail this check.
		assertEquals(0, AppHost.prefs().getInt("proximity", 1));
		main.findViewById(R.id.button_tab_feed).performClick();
		// Switching back to the feed reloads it with the new distance, which now takes in the
		// post.
		AppHost.idle(50);
		assertTrue(feedPostIds(main).contains(String.valueOf(far)));
	}

	@Test
	public void changePasswordThroughTheThreeFields() {
		AppHost.signUp("more_pw");
		MainActivity main = startMain();
		// The password row starts ChangePasswordActivity. Robolectric only records that start, so
		// the test builds the activity itself from the recorded intent.
		openMore(main).findViewById(R.id.textViewPassword).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
		// Fields are found by tag: 1 is the old password, 2 the new one, 3 the confirmation. The
		// save succeeds with "secret", so that is the password AppHost.signUp set.
		field(screen, 1).setText("secret");
		field(screen, 2).setText("better1");
		field(screen, 3).setText("better1");
		screen.findViewById(R.id.btn_save).performClick();
		AppHost.await(screen::isFinishing);
		// A login with the new password answers with an empty string, which the test takes as no
		// error.
		assertEquals("", AppHost.webservice().loginWithUsername("more_pw", "better1"));
	}

	@Test
	public void changePasswordChecksFieldsClearsThemAndShowsTheServicesMessage() {
		AppHost.signUp("more_pwbad");
		// Brings the service and the client up before the screen is built.
		AppHost.webservice();
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		TextView alert = screen.findViewById(R.id.tvAlert);
		View save = screen.findViewById(R.id.btn_save);
		// Empty fields are reported in turn, old before new before confirm, and each tap stops at
		// the first one missing.
		save.performClick();
		assertEquals("Please choose an old Password.", alert.getText().toString());
		field(screen, 1).setText("wrong");
		save.performClick();
		assertEquals("Please choose the new Password.", alert.getText().toString());
		field(screen, 2).setText("new1");
		save.performClick();
		assertEquals("Please choose the confirm Password.", alert.getText().toString());
		EditText confirm = field(screen, 3);
		// The confirm field gets focus before it is typed into, and the clear button beside it
		// then shows.
		confirm.requestFocus();
		confirm.setText("new2");
		View clear = screen.findViewById(android.R.id.content).findViewWithTag("sw-sh-sl-st-3");
		assertEquals(View.VISIBLE, clear.getVisibility());
		save.performClick();
		assertEquals("Passwords do not match.", alert.getText().toString());
		clear.performClick();
		assertEquals("", confirm.getText().toString());
		assertEquals(View.INVISIBLE, clear.getVisibility());
		confirm.setText("new1");
		// The new pair now matches, so the local checks pass. The service refuses the old password
		// "wrong", its message is shown, and the screen stays open.
		save.performClick();
		AppHost.await(() -> alert.getText().toString().equals("Current password is wrong"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void termsAndPrivacyFromMoreShowTheServicesPages() {
		AppHost.signUp("more_pages");
		MainActivity main = startMain();
		openMore(main).findViewById(R.id.btn_terms_of_service).performClick();
		AppHost.idle(50);
		TermsViewFragment terms = AppHost.shownFragment(main, TermsViewFragment.class);
		// Pages are loaded into the fragment's WebView as data, and pageOf reads that data back
		// through the shadow.
		AppHost.await(() -> pageOf(terms).contains("Terms of Service"));
		// Back removes the terms fragment from the activity.
		terms.getView().findViewById(R.id.btn_back).performClick();
		AppHost.idle(50);
		assertFalse(terms.isAdded());
		// The privacy button is looked up on the main activity, where the More view is still
		// attached.
		main.findViewById(R.id.btn_privacy_policy).performClick();
		AppHost.idle(50);
		PrivacyViewFragment privacy = AppHost.shownFragment(main, PrivacyViewFragment.class);
		AppHost.await(() -> pageOf(privacy).contains("Privacy Policy"));
	}

	@Test
	public void termsAndPrivacyFromRegisterShowTheServicesPages() {
		AppHost.server();
		// Clears the signed-in user so the register screen runs as it would for someone new.
		DataKeeper.keeper().mCurrentUserId = "";
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The links are spans inside a text view, so they are clicked by their text.
		AppHost.clickText(register, "Terms of Service");
		AppHost.idle(50);
		TermsViewFragment terms = AppHost.shownFragment(register, TermsViewFragment.class);
		AppHost.await(() -> pageOf(terms).contains("Terms of Service"));
		terms.getView().findViewById(R.id.btn_back).performClick();
		AppHost.idle(50);
		assertFalse(terms.isAdded());
		AppHost.clickText(register, "Privacy Policy");
		AppHost.idle(50);
		PrivacyViewFragment privacy = AppHost.shownFragment(register, PrivacyViewFragment.class);
		AppHost.await(() -> pageOf(privacy).contains("Privacy Policy"));
	}

	@Test
	public void contactUsSendsMessageWithScreenshotThenShowsTheFeed() throws Exception {
		String id = AppHost.signUp("more_contact");
		MainActivity main = startMain();
		openMore(main).findViewById(R.id.btn_contact_us).performClick();
		AppHost.idle(50);
		View report = AppHost.shownFragment(main, ReportProblemViewFragment.class).getView();
		((EditText) report.findViewById(R.id.editText_problem)).setText("The map is blank");
		report.findViewById(R.id.btn_addScreenShot).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		// A 640 by 480 screenshot is picked from the gallery.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPhoto(640, 480)));
		report.findViewById(R.id.btn_send).performClick();
		// Once the send finishes, the main frame switches to the feed, so the test waits for that
		// switch.
		AppHost.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.framelayout_main) instanceof FeedsViewFragment);

		// Reads the service's private list of reports. The newest report is the last entry.
		List<?> reports = (List<?>) AppHost.privateField(AppHost.privateField(AppHost.server(), "store"), "reports");
		Object last = reports.get(reports.size() - 1);
		// The stored user id is an Integer, so the id string from signup is parsed before
		// comparing.
		assertEquals(Integer.parseInt(id), AppHost.privateField(last, "userId"));
		assertEquals("The map is blank", AppHost.privateField(last, "message"));
		assertNotNull(AppHost.privateField(last, "attachment"));
	}

	@Test
	public void nherePlusAndSocialButtonsOpenTheirScreens() {
		AppHost.signUp("more_buttons");
		MainActivity main = startMain();
		View more = openMore(main);
		String[] expected = {"new", "queue"};
		int[] buttons = {R.id.button_create_nhereplus, R.id.button_queue_nhereplus};
		// Both NherePlus buttons start the same setup screen and differ only in the "type" extra.
		for (int i = 0; i < 2; i++) {
			more.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(NherePlusSetupActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(expected[i], next.getStringExtra("type"));
		}
		// The two social buttons open web pages through ACTION_VIEW intents.
		more.findViewById(R.id.btn_facebook).performClick();
		assertEquals("https://social.example/app-page", shadowOf(main).getNextStartedActivity().getDataString());
		more.findViewById(R.id.btn_twitter).performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://microblog.example/app-page", page.getDataString());
	}

	// ---- the host's part ----

	/** The signed-in user's main screen, started as the app starts it (AppStart sets up the image loader first). */
	private static MainActivity startMain() {
		// Makes sure the service and the client are up before MainActivity starts.
		AppHost.webservice();
		MainActivity main = AppHost.startMainActivity();
		// The progress bar exists and is hidden once the first load has ended. Checking both
		// avoids a null view before the layout is in.
		AppHost.await(() -> main.findViewById(R.id.progressBar) != null && main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		return main;
	}

	private static View openMore(MainActivity main) {
		main.findViewById(R.id.button_tab_more).performClick();
		// Gives the tab switch's fragment transaction time to run, so mMoreView has a view.
		AppHost.idle(50);
		return main.mMoreView.getView();
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static EditText field(Activity screen, int i) {
		// The tags run from 1 to 3 on the change-password screen.
		return (EditText) screen.findViewById(android.R.id.content).findViewWithTag("sw-sh-sl-st-sfont-" + i);
	}

	private static String pageOf(Fragment page) {
		WebView web = page.getView().findViewById(R.id.webView);
		// Returns an empty string before any page has loaded, so an await on contains keeps
		// waiting instead of failing on null.
		return shadowOf(web).getLastLoadData() == null ? "" : shadowOf(web).getLastLoadData().data;
	}

	/** The posts the feed tab lists. */
	private static List<String> feedPostIds(MainActivity main) {
		// Waits for the feed's own progress bar to hide, so the adapter holds the finished load.
		AppHost.await(() -> main.mFeedsView.getView().findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		ListAdapter adapter = ((ListView) main.mFeedsView.getView().findViewById(R.id.listview_myworldfeeds)).getAdapter();
		// A list with headers or footers wraps its adapter. Unwrapping it keeps positions and
		// items to the posts alone.
		if (adapter instanceof WrapperListAdapter)
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			ids.add(((SafeJSONObject) adapter.getItem(i)).getString("postid"));
		return ids;
	}

	/** A photo the gallery hands back: a content Uri whose stream is a JPEG of the given size. */
	private static Uri galleryPhoto(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(30, 140, 200));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// Width and height are joined into the path, so 200 by 100 gives .../200100 and 640 by 480
		// gives .../640480. This keeps photos of different sizes apart.
		Uri uri = Uri.parse("content://media/external/images/media/" + width + height);
		// The supplier builds a fresh stream on each open, so the app can read the photo more than
		// once.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
		return uri;
	}
}
