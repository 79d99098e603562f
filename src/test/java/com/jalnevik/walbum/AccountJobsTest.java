/*
 * Drives the sign-up, log-in and log-out screens under Robolectric against the one service that
 * AppHost starts for the run, and checks what reaches the service, the app's preferences and
 * DataKeeper's session. Each test builds its activities itself. It moves between screens by
 * building the next one from the Intent the last one started, or by feeding a result back with
 * receiveResult. Background work is waited for with AppHost.await, which runs the main looper
 * while it polls. DataKeeper holds one current session, so each AppHost.signUp switches it to the
 * newest user, and the tests order their sign-ups with that in mind.
 */
package com.jalnevik.walbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.jalnevik.walbum.activities.LoginToTwitter;
import com.jalnevik.walbum.activities.MainActivity;
import com.jalnevik.walbum.activities.OnboardingActivity;
import com.jalnevik.walbum.activities.RegisterActivity;
import com.jalnevik.walbum.activities.RegisterFollowingActivity;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppStart;
import com.jalnevik.walbum.utils.CustomFollowImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Issue 10: sign-up, log-in and log-out through the app's screens against the replacement web service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

	/**
	 * Runs before every test. AppHost.server starts the service only on its first call and points
	 * the app's settings at it, so later calls just return the running one.
	 */
	@Before
	public void setUp() {
		AppHost.server();
	}

	@Test
	public void signUpChecksTheNameTakesAnAvatarAndOpensFollowing() throws Exception {
		// Taking this name first makes the name check below report it as unavailable. It also
		// leaves a session in DataKeeper.
		AppHost.signUp("auth_taken");
		OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
		AppHost.clickText(onboarding, "Sign up or log in");
		// Building RegisterActivity from the Intent the onboarding button started gives it the
		// same extras the app would pass.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(onboarding).getNextStartedActivity()).setup().get();
		register.findViewById(R.id.btnNewUserView).performClick();

		EditText username = register.findViewById(R.id.textUsername);
		TextView validator = register.findViewById(R.id.textviewValidator);
		username.setText("auth_taken");
		// The editor's next action starts the name check. The validator's text changes only after
		// the service answers, so the test polls it with await.
		username.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		AppHost.await(() -> RegisterActivity.ALERT_USERNAME_UNAVAILABLE.equals(validator.getText().toString()));
		username.setText("auth_newbie");
		// The field shows the typed name with a leading @, as this assertion requires.
		assertEquals("@auth_newbie", username.getText().toString());
		username.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		AppHost.await(() -> RegisterActivity.ALERT_USERNAME_AVAILABLE.equals(validator.getText().toString()));

		// Without mounted storage the picker gets no output file; an empty answer or a file that is no image keeps the avatar.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, the Intent carries no "output" extra.
		register.findViewById(R.id.btn_avatar).performClick();
		Intent noOutput = shadowOf(register).getNextStartedActivity();
		assertNull(noOutput.getParcelableExtra("output"));
		Drawable placeholder = ((ImageView) register.findViewById(R.id.imgAvatar)).getDrawable();
		// A null result and then a text file as the picked data are both delivered. The assertSame
		// below shows that neither replaces the placeholder drawable.
		shadowOf(register).receiveResult(noOutput, Activity.RESULT_OK, null);
		shadowOf(register).receiveResult(noOutput, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(File.createTempFile("pick", ".txt"))));
		assertSame(placeholder, ((ImageView) register.findViewById(R.id.imgAvatar)).getDrawable());

		// The host's gallery and crop: a 90x60 picture comes back.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage mounted, the picker is an ACTION_PICK that carries an output target.
		register.findViewById(R.id.btn_avatar).performClick();
		Intent pick = shadowOf(register).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertNotNull(pick.getParcelableExtra("output"));
		File picked = AppHost.jpegFile("pick", 90, 60, Color.BLUE);
		// The 90x60 JPEG from AppHost.jpegFile is returned as the picked image.
		shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Bitmap avatar = ((BitmapDrawable) ((ImageView) register.findViewById(R.id.imgAvatar)).getDrawable()).getBitmap();
		// The avatar comes back square on the shorter side: min(90, 60) gives 60x60.
		assertEquals(60, avatar.getWidth());
		assertEquals(60, avatar.getHeight());

		((EditText) register.findViewById(R.id.textFullname)).setText("Newbie Auth");
		((EditText) register.findViewById(R.id.textPassword)).setText("pw123");
		// Registering is asynchronous, so the next screen is awaited rather than read at once.
		register.findViewById(R.id.btnRegister).performClick();
		Intent next = AppHost.awaitStartedActivity(register);
		assertEquals(RegisterFollowingActivity.class.getName(), next.getComponent().getClassName());
		// The profile is read back from the service by the id that sign-up put in DataKeeper. This
		// checks the name, full name and uploaded avatar stored there, not just what the screen
		// shows.
		SafeJSONObject me = WebserviceAPIsManager.manager().getUserProfileById(DataKeeper.keeper().mCurrentUserId);
		assertEquals("auth_newbie", me.getString("username"));
		assertEquals("Newbie Auth", me.getString("fullname"));
		assertFalse(me.getString("avatar").isEmpty());
		// The password is kept in the app's "Walbum" preferences.
		assertEquals("pw123", AppHost.prefs().getString("password", ""));
	}

	@Test
	public void followingScreenMatchesContactsFollowsInvitesAndGoesOn() throws Exception {
		// The friend signs up with a phone number written with different punctuation from the
		// contact's "+1 555 0107311". The registered-list count expects the two to be matched. The
		// friend's id is taken before the next sign-up replaces the session.
		assertTrue(WebserviceAPIsManager.manager().signupWithUsername("auth_friend", "secret", "Friend Auth", "auth_friend@example.com", "+1 (555) 010-7311", ""));
		String friendId = DataKeeper.keeper().mCurrentUserId;
		AppHost.signUp("auth_contacts");
		// Registers Contacts under the contacts authority, so the screen's contact queries are
		// answered from PEOPLE.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		RegisterFollowingActivity screen = Robolectric.buildActivity(RegisterFollowingActivity.class).setup().get();
		ListView registered = screen.findViewById(R.id.listViewUsersRegistered);
		ListView unregistered = screen.findViewById(R.id.listViewUsersUnregistered);
		// Of the three contacts, only Friend Auth is registered and only Zed Stranger is
		// unregistered. "No Phone", whose has-number flag is "0", is in neither list.
		AppHost.await(() -> registered.getAdapter().getCount() == 1);
		assertEquals(1, unregistered.getAdapter().getCount());
		ListView nearest = screen.findViewById(R.id.listViewNearestUsers);
		assertTrue(AppHost.visibleTexts(nearest.getAdapter().getView(0, null, nearest)).contains("Friend Auth"));

		View row = registered.getAdapter().getView(0, null, registered);
		assertTrue(AppHost.visibleTexts(row).contains("Friend Auth"));
		row.findViewById(R.id.imageviewFollow).performClick();
		// Each tap on the follow image toggles the follow on the service. is_following is read
		// there as "Y" and then "N".
		AppHost.await(() -> "Y".equals(WebserviceAPIsManager.manager().getUserProfileById(friendId).getString("is_following")));
		row.findViewById(R.id.imageviewFollow).performClick();
		AppHost.await(() -> "N".equals(WebserviceAPIsManager.manager().getUserProfileById(friendId).getString("is_following")));
		// A follow from the nearest list stays shown when its row is bound again.
		nearest.getAdapter().getView(0, null, nearest).findViewById(R.id.imageviewFollow).performClick();
		AppHost.await(() -> "Y".equals(WebserviceAPIsManager.manager().getUserProfileById(friendId).getString("is_following")));
		// getView is called with no view to recycle, so the row is bound from scratch. It still
		// shows the follow made through the earlier row.
		assertTrue(((CustomFollowImageView) nearest.getAdapter().getView(0, null, nearest).findViewById(R.id.imageviewFollow)).isFollowed);

		View stranger = unregistered.getAdapter().getView(0, null, unregistered);
		assertTrue(AppHost.visibleTexts(stranger).contains("Zed Stranger"));
		// Tapping an unregistered contact opens an SMS to that contact's number as stored, with an
		// invite body.
		unregistered.performItemClick(stranger, 0, 0);
		Intent sms = shadowOf(screen).getNextStartedActivity();
		// The body links to the viewer's /user/ page, using the current session's id.
		assertEquals("smsto:555-0199", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("/user/" + DataKeeper.keeper().mCurrentUserId));

		// The forward button goes on to MainActivity without waiting on the service.
		screen.findViewById(R.id.btn_forward).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndForgotPasswordSends() {
		// AppHost.signUp uses the password "secret", so "wrong" below fails.
		AppHost.signUp("auth_forgetful");
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.textLoginUsername)).setText("auth_forgetful");
		((EditText) register.findViewById(R.id.textLoginPassword)).setText("wrong");
		register.findViewById(R.id.btnRegister).performClick();
		// The alert shows the text the service returned for the failed log-in.
		AppHost.await(() -> "Invalid username or password".equals(alertMessage()));
		// A failed log-in must start no other screen.
		assertEquals(null, shadowOf(register).getNextStartedActivity());

		// The forgot-password link sends a request, and its answer is shown as an alert.
		AppHost.clickText(register, "Forgot password?");
		AppHost.await(() -> "Just sent a new password to your email.".equals(alertMessage()));
	}

	@Test
	public void afterOneLogInTheNextStartLogsInByItself() {
		// The id is kept to check, at the end, which user the automatic log-in restores.
		String id = AppHost.signUp("auth_regular");
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.textLoginUsername)).setText("auth_regular");
		((EditText) register.findViewById(R.id.textLoginPassword)).setText("secret");
		// Logs in through the screen with "secret", which lets the app save the log-in for the
		// next start.
		register.findViewById(R.id.btnRegister).performClick();
		assertEquals(MainActivity.class.getName(), AppHost.awaitStartedActivity(register).getComponent().getClassName());

		// A later sign-up switches DataKeeper's session to another user. The final assertion
		// therefore shows that the next start logs in from the saved details, not from the live
		// session.
		AppHost.signUp("auth_someone_else");
		// The window focus event is what lets onboarding start its saved log-in. With a saved
		// log-in, the log-in panel stays hidden.
		OnboardingActivity next = Robolectric.buildActivity(OnboardingActivity.class).setup().windowFocusChanged(true).get();
		assertEquals(View.GONE, next.findViewById(R.id.layout_login_subview).getVisibility());
		assertEquals(MainActivity.class.getName(), AppHost.awaitStartedActivity(next).getComponent().getClassName());
		assertEquals(id, DataKeeper.keeper().mCurrentUserId);
	}

	@Test
	public void aSavedLogInWithoutItsPasswordShowsTheLogInPanelAgain() {
		// Saves a log-in marked remembered but with an empty password.
		AppHost.prefs().edit().putBoolean("remember", true).putString("username", "auth_half").putString("password", "").commit();
		OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().windowFocusChanged(true).get();
		View panel = onboarding.findViewById(R.id.layout_login_subview);
		// The start falls back to showing the log-in panel, so the test waits until it is visible.
		AppHost.await(() -> panel.getVisibility() == View.VISIBLE);
		// The latest dialog, which the test expects to exist, has been closed by then.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void facebookSignInOpensMain() throws Exception {
		// Clears the Facebook token kept for the whole run, so the button starts the log-in
		// activity instead of reusing a token.
		AppHost.signOutOfFacebook();
		ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class).setup();
		OnboardingActivity onboarding = controller.get();
		AppHost.clickText(onboarding, "Log in with Facebook");
		Intent login = shadowOf(onboarding).getNextStartedActivity();
		// Onboarding is paused while FacebookActivity runs on the same Intent, as it would be when
		// that screen is in front.
		controller.pause();
		Robolectric.buildActivity(FacebookActivity.class, login).setup();
		// The result goes back with no data; onboarding then finishes the sign-in after it
		// resumes.
		shadowOf(onboarding).receiveResult(login, Activity.RESULT_OK, null);
		controller.resume();
		// The Facebook sign-in shows the fixed name "Facebook user" and stores a token under
		// "facebook" in the preferences.
		assertEquals(MainActivity.class.getName(), AppHost.awaitStartedActivity(onboarding).getComponent().getClassName());
		assertEquals("Facebook user", DataKeeper.keeper().mUserProfileInfo.getString("fullname"));
		assertFalse(AppHost.prefs().getString("facebook", "").isEmpty());
	}

	@Test
	public void twitterSignInOpensMain() throws Exception {
		OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
		AppHost.clickText(onboarding, "Log in with Twitter");
		// The Twitter screen is started after background work, so its Intent is awaited.
		Intent open = AppHost.awaitStartedActivity(onboarding);
		// The host plays the browser: it follows the sign-in page, which sends it on to the app's callback.
		LoginToTwitter page = AppHost.followTwitterSignIn(open);
		// AppHost.followTwitterSignIn has read the sign-in page's redirect without following it,
		// and handed its Location to the page's WebViewClient. Taking that callback ends the page.
		assertTrue(page.isFinishing());
		// The page's result code and Intent are handed on to onboarding unchanged.
		shadowOf(onboarding).receiveResult(open, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

		assertEquals(MainActivity.class.getName(), AppHost.awaitStartedActivity(onboarding).getComponent().getClassName());
		// The profile name and the saved "twitter_secret" come from the Twitter sign-in.
		assertEquals("walbum tester", DataKeeper.keeper().mUserProfileInfo.getString("fullname"));
		assertFalse(AppHost.prefs().getString("twitter_secret", "").isEmpty());
	}

	@Test
	public void logOutFromMoreClearsTheSavedLogInAndShowsTheLogInPanel() {
		String id = AppHost.signUp("auth_leaver");
		// A remembered log-in with its password makes onboarding hide the panel. That gives the
		// later resume something to change.
		AppHost.prefs().edit().putBoolean("remember", true).putString("username", "auth_leaver").putString("password", "secret").commit();
		ActivityController<OnboardingActivity> onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup();
		assertEquals(View.GONE, onboarding.get().findViewById(R.id.layout_login_subview).getVisibility());
		// Pausing onboarding lets MainActivity take its place. The same controller is resumed at
		// the end.
		onboarding.pause();

		MainActivity main = AppHost.startMainActivity();
		main.findViewById(R.id.button_tab_more).performClick();
		// The More tab opens after queued main-thread work, so the looper runs for 100 ms before
		// its button is tapped.
		AppHost.idle(100);
		main.findViewById(R.id.btnLogout).performClick();
		// Logging out finishes MainActivity with RESULT_OK for the screen below it.
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		assertFalse(AppHost.prefs().getBoolean("remember", true));
		// The default "?" tells a missing key apart from the empty string that log-out stores.
		assertEquals("", AppHost.prefs().getString("password", "?"));
		AppHost.await(() -> "".equals(DataKeeper.keeper().mCurrentUserId));
		// Once the session is cleared, the client gets no profile back for the old id.
		assertNull(WebserviceAPIsManager.manager().getUserProfileById(id));

		// Resuming onboarding after log-out shows the log-in panel again.
		onboarding.resume();
		assertEquals(View.VISIBLE, onboarding.get().findViewById(R.id.layout_login_subview).getVisibility());
	}

	@Test
	public void proximityChosenInMoreIsReadBack() {
		AppHost.signUp("auth_near");
		MainActivity main = AppHost.startMainActivity();
		main.findViewById(R.id.button_tab_more).performClick();
		AppHost.idle(100);
		main.findViewById(R.id.btn_mile0).performClick();
		main.findViewById(R.id.button_tab_more).performClick();
		AppHost.idle(100);
		assertTrue(main.findViewById(R.id.btn_mile0).isSelected());

		// Setting a different value in memory first means the next assertion only passes if
		// AppStart reads the saved choice back.
		DataKeeper.keeper().mProximity = 1;
		// Only create is run, which is enough for AppStart to reload the proximity.
		Robolectric.buildActivity(AppStart.class).create();
		assertEquals(0, DataKeeper.keeper().mProximity);
	}

	/** The host's contacts: a friend on the service, a stranger, and one without a number. */
	public static class Contacts extends AppHost.DeviceProvider {
		/**
		 * Each row holds a contact id, a display name, a has-number flag and a phone number. The
		 * third contact has the flag "0" and no number.
		 */
		private static final String[][] PEOPLE = {{"1", "Friend Auth", "1", "+1 555 0107311"}, {"2", "Zed Stranger", "1", "555-0199"}, {"3", "No Phone", "0", ""}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor takes the caller's projection, so a projection must be passed, and its
			// column count must match each row. MatrixCursor.addRow rejects a row of any other
			// length.
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] p : PEOPLE) {
				// A query on the contacts list gets three columns per contact. Any other URI is a
				// phone lookup: it gets the number of the contact whose id is args[0], so args
				// must be given.
				if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) c.addRow(new Object[] {p[0], p[1], p[2]});
				else if (p[0].equals(args[0])) c.addRow(new Object[] {p[3]});
			}
			return c;
		}
	}

	/**
	 * Returns the message of the latest AlertDialog, or null if none has been shown. A dialog with
	 * no message gives the string "null".
	 */
	private static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
