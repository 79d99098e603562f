/*
 * Exercises the notifications list and GCM pushes under Robolectric. Users act on each other's
 * posts through AppHost's service, then the test signs in as the receiver and checks badges, list
 * rows and system notifications. The DataKeeper singleton holds the app-wide state the tests read:
 * the notification status, the selected post and the push registration id. deliver broadcasts a
 * push receive intent as the device would and returns the service start that broadcast caused. The
 * tests then run GcmIntentService themselves.
 */
package com.jalnevik.walbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnevik.walbum.activities.MainActivity;
import com.jalnevik.walbum.activities.OnboardingActivity;
import com.jalnevik.walbum.activities.ProfileActivity;
import com.jalnevik.walbum.fragments.NotificationsListFragment;
import com.jalnevik.walbum.fragments.PostDetailFragment;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.utils.AppStart;
import com.jalnevik.walbum.utils.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Issue 17: the notifications list and push notifications in the running app. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

	@Test
	public void listShowsOthersActionsAndOpensProfilesAndPosts() throws Exception {
		String ann = AppHost.signUp("notif_ann");
		int post = AppHost.postPhoto("Sunset", 40.0, -105.0);
		AppHost.signUp("notif_bob");
		String postId = String.valueOf(post);
		// One user likes, favorites and follows, then writes a comment that mentions ann. That
		// gives her five notifications, because the comment yields both a comment entry and a
		// mention entry.
		assertTrue(AppHost.webservice().setPostLike(postId) && AppHost.webservice().setPostFavorite(postId, true) && AppHost.webservice().followUser(ann));
		assertNotNull(AppHost.webservice().writeComment(postId, "Nice one @notif_ann"));
		// Switches back to ann, the receiver.
		AppHost.logIn("notif_ann");

		MainActivity main = startMain();
		TextView badge = main.mFeedsView.getView().findViewById(R.id.tvNewNotifsNum);
		// The badge counts the unread notifications, five here.
		AppHost.await(() -> badge.getText().toString().equals("5"));
		ListView list = openList(main);
		AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		Set<String> types = new HashSet<>();
		for (int i = 0; i < 5; i++)
			types.add(row(list, i).getString("type"));
		assertEquals(new HashSet<>(java.util.Arrays.asList("like", "favorite", "comment", "mention", "follow")), types);
		// The like was made first and sits at the last row, index 4.
		View likeRow = rowView(list, 4);
		assertTrue(((TextView) likeRow.findViewById(R.id.tvMessage)).getText().toString().startsWith("notif_bob liked your photo."));

		// The avatar opens the sender's profile by username, and the picture opens the post's
		// detail in the main frame.
		likeRow.findViewById(R.id.imgAvatar).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("notif_bob", profile.getStringExtra("user_name"));
		likeRow.findViewById(R.id.imgMedia).performClick();
		AppHost.idle(50);
		assertEquals(postId, AppHost.shownFragment(main, PostDetailFragment.class).postId);
		main.onBackPressed();
		AppHost.idle(50);

		// Viewing the list and a post leaves the badge as it was. Closing the list with its back
		// button then clears it.
		assertEquals("5", badge.getText().toString());
		AppHost.shownFragment(main, NotificationsListFragment.class).getView().findViewById(R.id.btn_back).performClick();
		AppHost.idle(50);
		assertEquals("", badge.getText().toString());
	}

	@Test
	public void followRequestsAreAcceptedOrDeniedAndTheListRefreshes() {
		String cat = AppHost.signUp("notif_cat");
		// Public flag "N" makes this account private, so the two follows below arrive as requests.
		assertTrue(AppHost.webservice().editProfile("notif_cat", "Cat", "", "notif_cat@example.com", "", "", "", "N", "", "", null));
		AppHost.signUp("notif_dan");
		assertTrue(AppHost.webservice().followUser(cat));
		AppHost.signUp("notif_eve");
		assertTrue(AppHost.webservice().followUser(cat));
		AppHost.logIn("notif_cat");

		MainActivity main = startMain();
		main.findViewById(R.id.button_tab_map).performClick();
		AppHost.idle(50);
		// The map tab has its own notification button that leads to the same list.
		main.mMapView.getView().findViewById(R.id.btn_notification).performClick();
		AppHost.idle(50);
		ListView list = AppHost.shownFragment(main, NotificationsListFragment.class).getView().findViewById(R.id.listview_notifications);
		AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The latest request, from eve, comes first.
		assertEquals("notif_eve", row(list, 0).getJSONObject("sender").getString("username"));
		assertEquals(View.VISIBLE, rowView(list, 0).findViewById(R.id.layout_buttons).getVisibility());
		// Accepting keeps the row and marks it accepted, while denying below removes the row.
		rowView(list, 1).findViewById(R.id.btnAccept).performClick();
		AppHost.await(() -> row(list, 1).getString("status").equals("accepted"));
		rowView(list, 0).findViewById(R.id.btnDeny).performClick();
		AppHost.await(() -> list.getAdapter().getCount() == 1);

		View left = rowView(list, 0);
		// Once accepted, the row drops its buttons and reads as an ordinary follow.
		assertEquals(View.GONE, left.findViewById(R.id.layout_buttons).getVisibility());
		assertTrue(((TextView) left.findViewById(R.id.tvMessage)).getText().toString().startsWith("notif_dan started following you."));
		// Only the accepted follower is listed.
		SafeJSONArray followers = AppHost.webservice().getUserFollowers(cat, "0");
		assertEquals(1, followers.length());
		assertEquals("notif_dan", followers.getJSONObject(0).getString("username"));
	}

	@Test
	public void aFailedAcceptOrDenyKeepsTheListForTheNextTap() {
		String gil = AppHost.signUp("notif_gil");
		assertTrue(AppHost.webservice().editProfile("notif_gil", "Gil", "", "notif_gil@example.com", "", "", "", "N", "", "", null));
		AppHost.signUp("notif_hal");
		assertTrue(AppHost.webservice().followUser(gil));
		AppHost.logIn("notif_gil");
		MainActivity main = startMain();
		ListView list = openList(main);
		AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		AppHost.logIn("notif_hal"); // hal takes the request back, so the service refuses both answers
		assertTrue(AppHost.webservice().unfollowUser(gil));
		AppHost.logIn("notif_gil");
		View progress = AppHost.shownFragment(main, NotificationsListFragment.class).getView().findViewById(R.id.progressBar);
		// After each refused tap, the progress bar must hide again before the next tap.
		for (int button : new int[] {R.id.btnAccept, R.id.btnDeny}) {
			rowView(list, 0).findViewById(button).performClick();
			AppHost.await(() -> progress.getVisibility() != View.VISIBLE);
		}
		// After both refusals the row is still listed and still opens hal's profile.
		rowView(list, 0).findViewById(R.id.imgAvatar).performClick();
		assertEquals("notif_hal", shadowOf(main).getNextStartedActivity().getStringExtra("user_name"));
	}

	@Test
	public void mainRegistersForPushAndSendsTheIdAsDevice() {
		// An empty registration id makes MainActivity register for push when it starts.
		DataKeeper.keeper().mRegisterationId = "";
		String id = AppHost.signUp("notif_reg");
		// A user who has just signed up has no device id on the service.
		assertEquals("", deviceOf(id));
		MainActivity main = startMain();
		AppHost.await(() -> !deviceOf(id).isEmpty());
		assertEquals(DataKeeper.keeper().mRegisterationId, deviceOf(id));
		// The id is also kept in the "MainActivity" preferences under registration_id.
		assertEquals(deviceOf(id), main.getSharedPreferences("MainActivity", 0).getString("registration_id", ""));
	}

	@Test
	public void pushUpdatesTheBadgeAndPostsASystemNotification() throws Exception {
		AppHost.signUp("notif_push");
		int post = AppHost.postPhoto("Lake", 40.0, -105.0);
		AppHost.signUp("notif_pushfan");
		assertTrue(AppHost.webservice().setPostLike(String.valueOf(post)));
		AppHost.logIn("notif_push");
		MainActivity main = startMain();
		TextView badge = main.mFeedsView.getView().findViewById(R.id.tvNewNotifsNum);
		// The one like made earlier gives a badge of 1.
		AppHost.await(() -> badge.getText().toString().equals("1"));

		// The broadcast alone raises the badge, before the service has run.
		Intent service = deliver("comment", "notif_pushfan commented on your photo.", String.valueOf(post));
		assertEquals("2", badge.getText().toString());
		// Running the service posts the system notification. It also records the post and a status
		// of 1 for the app to open later.
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
		AppHost.await(() -> !notifications().getAllNotifications().isEmpty());
		assertEquals(1, DataKeeper.keeper().mNotifStatus);
		assertEquals(String.valueOf(post), DataKeeper.keeper().mSelectedPostId);
		assertEquals("notif_pushfan commented on your photo.", shadowOf(lastNotification()).getContentText());

		// A post from someone followed raises the new-posts number, not the notification badge.
		deliver(MainActivity.TYPE_FOLLOWER_POST, "notif_pushfan posted a photo.", "");
		assertEquals("2", badge.getText().toString());
		assertEquals("1", ((TextView) main.findViewById(R.id.tvNewPostsNum)).getText().toString());
	}

	@Test
	public void startingTheAppFromThePushOpensThePost() throws Exception {
		DataKeeper.keeper().mMainActivity = null; // the app is not running
		AppHost.signUp("notif_open");
		int post = AppHost.postPhoto("Harbour", 40.0, -105.0);
		// With remember set and the credentials saved, the app can sign in on its own when started
		// from the notification.
		AppHost.prefs().edit().putBoolean("remember", true)
				.putString("username", "notif_open").putString("password", "secret").commit();
		Intent service = deliver("like", "notif_fan liked your photo.", String.valueOf(post));
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
		AppHost.await(() -> !notifications().getAllNotifications().isEmpty());
		assertEquals(1, DataKeeper.keeper().mNotifStatus);

		// The notification's pending intent launches AppStart.
		Intent launch = shadowOf(lastNotification().contentIntent).getSavedIntent();
		assertEquals(AppStart.class.getName(), launch.getComponent().getClassName());
		// Window focus is given so the splash screen goes on to onboarding.
		AppStart splash = Robolectric.buildActivity(AppStart.class, launch).setup().windowFocusChanged(true).get();
		AppHost.idle(1);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
		OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, next).setup().windowFocusChanged(true).get();
		Intent toMain = AppHost.awaitStartedActivity(onboarding);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		AppHost.idle(50);
		// The main screen opens straight to the pushed post and sets the status back to 0.
		assertEquals(String.valueOf(post), AppHost.shownFragment(main, PostDetailFragment.class).postId);
		assertEquals(0, DataKeeper.keeper().mNotifStatus);
	}

	// ---- the host's part ----

	/** The signed-in user's main screen, started as the app starts it (AppStart sets up the image loader first). */
	private static MainActivity startMain() {
		AppHost.webservice();
		MainActivity main = AppHost.startMainActivity();
		AppHost.idle(50);
		return main;
	}

	/** The feed tab's notification button. */
	private static ListView openList(MainActivity main) {
		// This notification button sits on the feed tab's view.
		main.mFeedsView.getView().findViewById(R.id.btn_notification).performClick();
		AppHost.idle(50);
		return AppHost.shownFragment(main, NotificationsListFragment.class).getView().findViewById(R.id.listview_notifications);
	}

	private static SafeJSONObject row(ListView list, int i) {
		return (SafeJSONObject) list.getAdapter().getItem(i);
	}

	private static View rowView(ListView list, int i) {
		ListAdapter adapter = list.getAdapter();
		// Builds the row with no view to reuse, so it reflects the item as it is now.
		return adapter.getView(i, null, list);
	}

	/** A GCM push as the device's push service hands it to the app; returns the service start it made. */
	private static Intent deliver(String type, String message, String postId) {
		Application app = RuntimeEnvironment.getApplication();
		// The category is the app's package name, carried along with the type, message and post id
		// extras.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.jalnevik.walbum")
				.putExtra("type", type).putExtra("message", message).putExtra("postid", postId);
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND"); // held by the push sender
		app.sendBroadcast(push);
		// Gives the broadcast time to reach its receiver.
		AppHost.idle(10);
		// The receiver only starts the service. The test takes that start and checks that it
		// targets GcmIntentService.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		return service;
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
	}

	private static Notification lastNotification() {
		// Takes the first notification held. The tests that read it run the service once
		// beforehand.
		return notifications().getAllNotifications().get(0);
	}

	/** The push id the replacement service keeps for the user (it has no call that answers with it). */
	private static String deviceOf(String userId) {
		Map<?, ?> users = (Map<?, ?>) AppHost.privateField(AppHost.privateField(AppHost.server(), "store"), "users");
		// Users are keyed by Integer id, so the string id is converted first.
		return (String) AppHost.privateField(users.get(Integer.valueOf(userId)), "device");
	}
}
