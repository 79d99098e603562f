/*
 * Drives the people screens under Robolectric against AppHost's service: profile, followers and
 * followings, search by username, address book, suggested users and push settings. Each test signs
 * users up in order, and the last signUp is the signed-in user. Data is seeded through the app's
 * own WebserviceAPIsManager via api(), then start() opens a screen and AppHost.await waits for its
 * background loads. Lists are read through their adapters: row builds a row view as the list
 * would, and postAt or userAt read the JSON item behind it. Several tests set DataKeeper's
 * mAppSecurity to a wrong value so the service refuses a call, then put the value back.
 */
package com.jalnevik.walbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.jalnevik.walbum.activities.AddUsernameActivity;
import com.jalnevik.walbum.activities.AddressBookActivity;
import com.jalnevik.walbum.activities.FollowersActivity;
import com.jalnevik.walbum.activities.FollowingsActivity;
import com.jalnevik.walbum.activities.NotificationSettingsAcitivty;
import com.jalnevik.walbum.activities.ProfileActivity;
import com.jalnevik.walbum.activities.RegisterFollowingActivity;
import com.jalnevik.walbum.activities.ShouldFollowActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Issue 15: profiles, followers and followings, adding people by username and from the address book, and the
 * screens nothing starts yet (followings, suggested users, notification settings), driven through the app's
 * screens against the replacement web service.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

	@Before
	public void startApp() {
		// Brings the service up before any screen reads its address.
		AppHost.server();
		// The launcher sets up the image loader and display options the lists use.
		Robolectric.buildActivity(AppStart.class).setup();
	}

	@Test
	public void profileShowsHeaderAndPostsAndLoadsMore() throws Exception {
		AppHost.signUp("ppl_pia");
		edit("ppl_pia", "Pia Profile", "Bio of Pia", "http://pia.example", "Y");
		// Twenty-one posts are more than one page holds, so paging can be seen.
		for (int i = 0; i < 21; i++)
			AppHost.postPhoto("pia " + i, 59.33, 18.06);
		// The viewer signs up last and is the signed-in user.
		AppHost.signUp("ppl_viv");

		ActivityController<ProfileActivity> control = Robolectric.buildActivity(ProfileActivity.class,
				new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_name", "ppl_pia")).setup();
		ProfileActivity a = control.get();
		ListView list = a.findViewById(R.id.listview_profile);
		// Row 0 is the profile header, and the posts follow it.
		AppHost.await(() -> list.getAdapter().getCount() > 1);
		assertEquals("@ppl_pia", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
		List<String> header = AppHost.visibleTexts(row(list, 0));
		// The header shows the name, bio, website and the post count 21.
		assertTrue(header.toString(), header.containsAll(List.of("Pia Profile", "Bio of Pia", "http://pia.example", "21")));
		// The row count minus the header gives the number of posts on the first page.
		int firstPage = list.getAdapter().getCount() - 1;
		assertTrue(firstPage < 21);

		scrollToEnd(list);
		// The header plus all 21 posts makes 22 rows. The last row is the first post made, so
		// posts run newest first.
		AppHost.await(() -> list.getAdapter().getCount() == 22);
		assertEquals("pia 0", postAt(list, 21).getString("contents"));

		// Past the end, coming back to the screen reloads the first page and paging starts again.
		View spinner = (View) AppHost.privateField(a, "mProgressBar");
		// A scroll with nothing left to load still ends with the spinner gone.
		scrollToEnd(list);
		AppHost.await(() -> spinner.getVisibility() == View.GONE);
		// Pausing and resuming reloads only the first page, after which paging runs up to 22 rows
		// again.
		control.pause().resume();
		AppHost.await(() -> list.getAdapter().getCount() == firstPage + 1);
		scrollToEnd(list);
		AppHost.await(() -> list.getAdapter().getCount() == 22);

		// A profile the service doesn't have ends the spinner.
		ProfileActivity unknown = start(ProfileActivity.class, new Intent().putExtra("user_id", "999999"));
		AppHost.await(() -> ((View) AppHost.privateField(unknown, "mProgressBar")).getVisibility() == View.GONE);
	}

	@Test
	public void profileHeaderFollowsUnfollowsAndPrivateGivesPending() throws Exception {
		String pub = AppHost.signUp("ppl_pub");
		String priv = AppHost.signUp("ppl_priv");
		edit("ppl_priv", "Private Person", "", "", "N");
		AppHost.signUp("ppl_fan");

		ProfileActivity a = start(ProfileActivity.class, new Intent().putExtra("user_id", pub).putExtra("user_name", "ppl_pub"));
		ListView list = a.findViewById(R.id.listview_profile);
		AppHost.await(() -> list.getAdapter().getCount() > 0);
		row(list, 0).findViewById(R.id.btn_profileFollow).performClick();
		// Waits for the service first, then for the header's own item to catch up.
		AppHost.await(() -> "Y".equals(isFollowing(pub)));
		AppHost.await(() -> "Y".equals(postAt(list, 0).getString("is_following")));
		Button follow = row(list, 0).findViewById(R.id.btn_profileFollow);
		// The button's background is checked by the drawable resource it was created from.
		assertEquals(R.drawable.search_following, shadowOf(follow.getBackground()).getCreatedFromResId());
		// The follower count in the header now reads 1.
		assertTrue(AppHost.visibleTexts(row(list, 0)).contains("1"));
		follow.performClick();
		AppHost.await(() -> "N".equals(isFollowing(pub)));

		ProfileActivity p = start(ProfileActivity.class, new Intent().putExtra("user_id", priv).putExtra("user_name", "ppl_priv"));
		ListView plist = p.findViewById(R.id.listview_profile);
		AppHost.await(() -> plist.getAdapter().getCount() > 0);
		row(plist, 0).findViewById(R.id.btn_profileFollow).performClick();
		// A private profile answers a follow with "P", meaning pending.
		AppHost.await(() -> "P".equals(isFollowing(priv)));
		AppHost.await(() -> "P".equals(postAt(plist, 0).getString("is_following")));
		Button pending = row(plist, 0).findViewById(R.id.btn_profileFollow);
		// The pending button is disabled, so it cannot be tapped again.
		assertFalse(pending.isEnabled());
		assertEquals(R.drawable.search_pending, shadowOf(pending.getBackground()).getCreatedFromResId());
	}

	@Test
	public void profileRowActionsActOnTheTappedPost() throws Exception {
		AppHost.signUp("ppl_rowan");
		int older = AppHost.postPhoto("older", 59.3, 18.0);
		int tapped = AppHost.postPhoto("tapped", 59.3, 18.0);
		int newest = AppHost.postPhoto("newest", 59.3, 18.0);
		// Opens the signed-in user's own profile.
		ProfileActivity a = start(ProfileActivity.class, new Intent().putExtra("user_id", DataKeeper.keeper().mCurrentUserId));
		ListView list = a.findViewById(R.id.listview_profile);
		AppHost.await(() -> list.getAdapter().getCount() == 4);
		// Newest first puts "newest" at row 1, the tapped post at row 2 and "older" at row 3.
		assertEquals(String.valueOf(tapped), postAt(list, 2).getString("postid"));

		row(list, 2).findViewById(R.id.btnMore).performClick();
		AppHost.idle(100);
		// The menu flag is set on the tapped post's item, not on its neighbour.
		assertTrue(postAt(list, 2).getBoolean("show_more_menu"));
		assertFalse(postAt(list, 3).getBoolean("show_more_menu"));
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.layout_more_menu).getVisibility());

		row(list, 2).findViewById(R.id.btn_delete).performClick();
		// Deletion waits for the positive button of the confirm dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.await(() -> list.getAdapter().getCount() == 3);
		// The posts after the deleted one each move up a row.
		assertEquals(String.valueOf(newest), postAt(list, 1).getString("postid"));
		assertEquals(String.valueOf(older), postAt(list, 2).getString("postid"));
		assertEquals(null, api().getPostById(String.valueOf(tapped)));
	}

	@Test
	public void followersPageFilterByNameAndOpenProfile() throws Exception {
		String star = AppHost.signUp("ppl_star");
		String quinn = null;
		for (int i = 0; i < 21; i++) {
			// %02d gives the names ppl_fol00 to ppl_fol20, so "fol07" matches a single name.
			String id = AppHost.signUp(String.format("ppl_fol%02d", i));
			if (i == 7) {
				// The eighth follower gets a full name so the filter can match on it.
				quinn = id;
				edit("ppl_fol07", "Quinn Quay", "", "", "Y");
			}
			// Each new user, signed in as it signs up, follows star.
			assertTrue(api().followUser(star));
		}
		FollowersActivity a = start(FollowersActivity.class, new Intent().putExtra("user_id", star).putExtra("for_followers", true));
		ListView list = a.findViewById(R.id.listview_followers);
		assertEquals("Followers", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
		AppHost.await(() -> list.getAdapter().getCount() > 0);
		// The first page holds fewer than 21, so the scroll below has to load the rest.
		assertTrue(list.getAdapter().getCount() < 21);
		scrollToEnd(list);
		AppHost.await(() -> list.getAdapter().getCount() == 21);

		SearchView search = a.findViewById(R.id.searchView);
		// The filter runs on the loaded rows at once and ignores case, so "QUINN" matches the full
		// name "Quinn Quay".
		search.setQuery("QUINN", false);
		assertEquals(1, list.getAdapter().getCount());
		// Clearing the query brings all 21 rows back.
		search.setQuery("", false);
		assertEquals(21, list.getAdapter().getCount());
		// The filter also matches usernames.
		search.setQuery("fol07", false);
		assertEquals(1, list.getAdapter().getCount());
		row(list, 0).performClick();
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(quinn, profile.getStringExtra("user_id"));

		// With for_followers false, the screen shows whom the user follows instead.
		FollowersActivity f = start(FollowersActivity.class, new Intent().putExtra("user_id", quinn).putExtra("for_followers", false));
		ListView followings = f.findViewById(R.id.listview_followers);
		AppHost.await(() -> followings.getAdapter().getCount() == 1);
		assertTrue(AppHost.visibleTexts(row(followings, 0)).contains("ppl_star"));
		// The signed-in follower unfollows from the row, then a second tap follows again.
		Button follow = row(followings, 0).findViewById(R.id.btnFollow);
		follow.performClick();
		AppHost.await(() -> "N".equals(isFollowing(star)));
		follow.performClick();
		AppHost.await(() -> "Y".equals(isFollowing(star)));
	}

	@Test
	public void addPeopleByUsernameFollowsAndUnfollows() throws Exception {
		String target = AppHost.signUp("ppl_kwtarget");
		AppHost.signUp("ppl_kwme");
		AddUsernameActivity a = start(AddUsernameActivity.class, new Intent());
		ListView list = a.findViewById(R.id.listViewUsers);
		SearchView search = a.findViewById(R.id.searchView_addusername);

		// Submitting the query starts the search.
		search.setQuery("kwtarg", true);
		AppHost.await(() -> list.getAdapter().getCount() == 1);
		// The search guide hides once there are results.
		assertEquals(View.GONE, a.findViewById(R.id.layout_search_guide).getVisibility());
		View follow = row(list, 0).findViewById(R.id.imageviewFollow);
		follow.performClick();
		AppHost.await(() -> "Y".equals(isFollowing(target)));
		// The row bound again, as after a scroll, still shows the follow.
		assertTrue(((CustomFollowImageView) row(list, 0).findViewById(R.id.imageviewFollow)).isFollowed);
		follow.performClick();
		AppHost.await(() -> "N".equals(isFollowing(target)));

		// A search with no match empties the list and shows the guide again.
		search.setQuery("nobody_here_xyz", true);
		AppHost.await(() -> list.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_search_guide).getVisibility());
	}

	@Test
	public void addPeopleFromAddressBookFollowsRegisteredAndInvitesTheRest() throws Exception {
		AppHost.server();
		// Signs up through the client with a phone number that the address book lookup can match.
		// The client then holds this user as current, so the id is read straight after.
		assertTrue(api().signupWithUsername("ppl_abreg", "secret", "Reg Istered", "ppl_abreg@example.com", "(555) 010-7788", ""));
		String reg = DataKeeper.keeper().mCurrentUserId;
		String me = AppHost.signUp("ppl_abme");
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		// Registers the contacts provider under the contacts authority so the app's queries reach
		// it.
		Robolectric.buildContentProvider(Contacts.class).create(info);

		AddressBookActivity a = start(AddressBookActivity.class, new Intent());
		ListView registered = a.findViewById(R.id.listViewUsersRegistered);
		ListView others = a.findViewById(R.id.listViewUsersUnregistered);
		// Contact 1's number matches the registered user, who is listed under the service's full
		// name. Contact 3 has no phone and is in neither list.
		AppHost.await(() -> registered.getAdapter().getCount() == 1);
		assertEquals(1, others.getAdapter().getCount());
		assertTrue(AppHost.visibleTexts(row(registered, 0)).contains("Reg Istered"));
		assertTrue(AppHost.visibleTexts(row(others, 0)).contains("Una Invite"));

		row(registered, 0).findViewById(R.id.imageviewFollow).performClick();
		AppHost.await(() -> "Y".equals(isFollowing(reg)));

		// Tapping someone who is not registered starts an SMS to the number as the contact has it.
		// The body carries a link to the signed-in user's page.
		others.performItemClick(row(others, 0), 0, 0);
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("smsto:555 0199", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("/user/" + me));

		// A lookup the service refuses leaves nothing to filter: a search then keeps the lists empty.
		String security = DataKeeper.keeper().mAppSecurity;
		// A wrong security value makes the service refuse the lookup.
		DataKeeper.keeper().mAppSecurity = "stale";
		AddressBookActivity refused = start(AddressBookActivity.class, new Intent());
		// Waits for the loading dialog to close, then restores the value.
		AppHost.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		DataKeeper.keeper().mAppSecurity = security;
		((SearchView) refused.findViewById(R.id.searchView_addusername)).setQuery("Una", true);
		assertEquals(0, ((ListView) refused.findViewById(R.id.listViewUsersUnregistered)).getAdapter().getCount());
	}

	@Test
	public void followingsScreenListsFollowsAndOpensProfile() throws Exception {
		String b = AppHost.signUp("ppl_fwb");
		// a follows b, and the viewer v signs up last.
		String a = AppHost.signUp("ppl_fwa");
		assertTrue(api().followUser(b));
		AppHost.signUp("ppl_fwv");

		FollowingsActivity f = start(FollowingsActivity.class, new Intent().putExtra("user_id", a));
		ListView list = f.findViewById(R.id.listview_followers);
		AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = row(list, 0);
		assertTrue(AppHost.visibleTexts(row).contains("ppl_fwb"));
		// The follow button acts for the viewer, who now follows b.
		row.findViewById(R.id.btnFollow).performClick();
		AppHost.await(() -> "Y".equals(isFollowing(b)));
		row.performClick();
		assertEquals(b, shadowOf(f).getNextStartedActivity().getStringExtra("user_id"));
	}

	@Test
	public void shouldFollowSuggestsSearchesAndSeesMore() throws Exception {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < 11; i++)
			ids.add(AppHost.signUp("ppl_sug" + i));
		AppHost.signUp("ppl_sugme");

		ShouldFollowActivity s = start(ShouldFollowActivity.class, new Intent());
		ListView list = s.findViewById(R.id.listview_followers);
		Button more = s.findViewById(R.id.btn_seemore);
		// The first page holds five suggestions.
		AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.btn_back).getVisibility());

		((EditText) s.findViewById(R.id.textSearch)).setText("ppl_sug");
		AppHost.await(() -> list.getAdapter().getCount() == 5 && ids.get(0).equals(userAt(list, 0)));
		more.performClick();
		AppHost.await(() -> ids.get(5).equals(userAt(list, 0)));
		more.performClick();
		AppHost.await(() -> list.getAdapter().getCount() == 1);
		assertEquals(ids.get(10), userAt(list, 0));
		// On the last page the see-more button is INVISIBLE, so it is hidden but keeps its space.
		assertEquals(View.INVISIBLE, more.getVisibility());
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals(ids.get(10), shadowOf(s).getNextStartedActivity().getStringExtra("user_id"));

		// A refused follow, then a refused unfollow, leaves the row's flag as the server has it.
		SafeJSONObject user = (SafeJSONObject) list.getAdapter().getItem(0);
		Button follow = row(list, 0).findViewById(R.id.btnFollow);
		String security = DataKeeper.keeper().mAppSecurity;
		DataKeeper.keeper().mAppSecurity = "stale";
		// The refused follow puts the item's flag back to "N".
		follow.performClick();
		AppHost.await(() -> "N".equals(user.getString("is_following")));
		DataKeeper.keeper().mAppSecurity = security;
		follow.performClick();
		AppHost.await(() -> "Y".equals(isFollowing(ids.get(10))));
		DataKeeper.keeper().mAppSecurity = "stale";
		follow.performClick();
		// The refused unfollow leaves the flag at "Y".
		AppHost.await(() -> "Y".equals(user.getString("is_following")));
		DataKeeper.keeper().mAppSecurity = security;

		// With SHOW_SKIP_BUTTON set, skipping goes on to the notification settings.
		ShouldFollowActivity skip = start(ShouldFollowActivity.class, new Intent().putExtra("SHOW_SKIP_BUTTON", true));
		skip.findViewById(R.id.btn_skipToNext).performClick();
		assertEquals(NotificationSettingsAcitivty.class.getName(),
				shadowOf(skip).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notificationSettingsTurnAllPushOnThenRegisterFollowing() throws Exception {
		String me = AppHost.signUp("ppl_notif");
		// Turns all eight settings off so the OK tap can be seen turning them back on.
		assertTrue(api().changeUserSettings("N", "N", "N", "N", "N", "N", "N", "N"));
		NotificationSettingsAcitivty n = start(NotificationSettingsAcitivty.class, new Intent());
		n.findViewById(R.id.btn_ok).performClick();
		// awaitStartedActivity waits for the next screen, which starts once the settings call has
		// answered.
		assertEquals(RegisterFollowingActivity.class.getName(), AppHost.awaitStartedActivity(n).getComponent().getClassName());
		SafeJSONObject profile = api().getUserProfileById(me);
		for (String push : new String[] {"like", "favorite", "share", "comment", "follow", "mention", "message", "post_from_follower"})
			assertEquals(push, "Y", profile.getString("push_" + push));

		// A refused change shows the service's message and still moves on.
		String security = DataKeeper.keeper().mAppSecurity;
		DataKeeper.keeper().mAppSecurity = "stale";
		// The finally block restores the security value even if the await fails, because
		// DataKeeper is shared state.
		try {
			n.findViewById(R.id.btn_ok).performClick();
			AppHost.await(() -> shadowOf(n).peekNextStartedActivity() != null);
		} finally {
			DataKeeper.keeper().mAppSecurity = security;
		}
		// The service's refusal message shows as a toast.
		assertEquals("Invalid security", ShadowToast.getTextOfLatestToast());
		assertEquals(RegisterFollowingActivity.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- helpers ----

	/** The address book: contacts 1 and 2 with mobile numbers (1 is registered), 3 without a phone. */
	public static class Contacts extends AppHost.DeviceProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// MatrixCursor.addRow throws if a row's value count differs from the projection's
			// column count. These three-value rows therefore fit a three-column contacts
			// projection, and the phone rows below fit a one-column projection.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor c = new MatrixCursor(projection);
				c.addRow(new Object[] {"1", "Reggie", "1"});
				c.addRow(new Object[] {"2", "Una Invite", "1"});
				c.addRow(new Object[] {"3", "No Phone", "0"});
				return c;
			}
			// Any other Uri is treated as a phone lookup for the contact id in args[0]. Contact 3
			// gets an empty cursor.
			MatrixCursor c = new MatrixCursor(projection);
			if (args[0].equals("1"))
				c.addRow(new Object[] {"(555) 010-7788"});
			else if (args[0].equals("2"))
				c.addRow(new Object[] {"555 0199"});
			return c;
		}
	}

	/** The app's web-service client, reached only after the service is up (its address is read once). */
	private static WebserviceAPIsManager api() {
		AppHost.server();
		return WebserviceAPIsManager.manager();
	}

	private static <T extends Activity> T start(Class<T> type, Intent extras) {
		// The caller's extras are copied onto an explicit intent for the activity class, so tests
		// can pass a bare Intent that holds only extras.
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type).putExtras(extras);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Edits the signed-in user's profile through the app's client (username stays). */
	private static void edit(String username, String fullname, String bio, String url, String pub) {
		// In the client's argument order, the bio goes fifth, the public flag eighth and the
		// website tenth.
		assertTrue(api().editProfile(username, fullname, "", username + "@example.com", bio, "", "", pub, "", url, null));
	}

	private static String isFollowing(String userId) {
		// Returns "Y", "N" or "P", as seen by the signed-in user.
		return api().getUserProfileById(userId).getString("is_following");
	}

	/** The row the list shows at position, built by its adapter as the list does. */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static SafeJSONObject postAt(ListView list, int position) {
		return (SafeJSONObject) list.getAdapter().getItem(position);
	}

	private static String userAt(ListView list, int position) {
		return ((SafeJSONObject) list.getAdapter().getItem(position)).getString("userid");
	}

	/** Jumps to the last row, then drags the list a little as a finger would, which asks for the next page. */
	private static void scrollToEnd(ListView list) {
		// Selecting the last row puts the list at its end.
		list.setSelection(list.getAdapter().getCount() - 1);
		// Measuring and laying out at 480 by 800 gives the list a real size and rows for the drag
		// below to move.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		long t = SystemClock.uptimeMillis();
		// The gesture goes down at y 600, moves up to y 400 in ten steps of 20 pixels, then lifts.
		// That is a 200-pixel upward drag, and each event's time grows so it reads as one
		// continuous gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 600, 0));
		for (int y = 580; y >= 400; y -= 20)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600 - y, MotionEvent.ACTION_MOVE, 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 200, 400, 0));
	}
}
