/*
 * Drives MainActivity's explore tab and the screens it opens: the posts grid, the nearby and
 * trending header, search, trending tags, posts for a tag, and the people lists. Each test signs
 * up its own users through user(), which also places them on the service and in DataKeeper. The
 * viewer is signed up last, because each sign-up takes over the session. explore() and main()
 * start the app the way it starts. top() reads the fragment now shown, so a tap can be checked by
 * the fragment it opens, and background work is awaited with AppHost.await.
 */
package com.jalnevik.walbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import com.jalnevik.walbum.activities.MainActivity;
import com.jalnevik.walbum.activities.ProfileActivity;
import com.jalnevik.walbum.fragments.ExplorePeopleFragment;
import com.jalnevik.walbum.fragments.PlacePostsFragment;
import com.jalnevik.walbum.fragments.PostDetailFragment;
import com.jalnevik.walbum.fragments.PostsForTagFragment;
import com.jalnevik.walbum.fragments.TrendingHashtagsFragment;
import com.jalnevik.walbum.fragments.WalbumGalleryFragment;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppStart;
import com.jalnevik.walbum.utils.AppUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** Issue 14: the explore tab, search, trending hashtags, posts for a tag, explore and discover people. */
@RunWith(RobolectricTestRunner.class)
public class ExploreJobsTest {
	/** Where this class's people live (nobody else's tests post here); 0.1 degree north is about 7 miles. */
	private static final double LAT = 64.1466, LNG = -21.9426;
	static {
		AppHost.server(); // before the app's client reads walbum.server
	}
	/**
	 * Java runs static initialisers in text order, so the block above has started the service
	 * before this field is set.
	 */
	private static final WebserviceAPIsManager API = WebserviceAPIsManager.manager();
	/**
	 * Kept static, so that while the class stays loaded later tests reuse the 21 posts instead of
	 * posting them again.
	 */
	private static boolean manyPosted;

	/**
	 * Set by main(), which every test that uses top() or the tabs calls, directly or through
	 * explore().
	 */
	private MainActivity main;

	@Test
	public void exploreGridShowsPopularOrAllPagesOnScrollAndOpensAPost() throws Exception {
		// Makes sure there are more than 20 posts, so the "all" view has a second page to load.
		manyTagPosts();
		user("ex_grid_a", LAT, LNG);
		int liked = AppHost.postPhoto("older #exgrid", LAT, LNG);
		user("ex_grid_b", LAT, LNG);
		// ex_grid_b, now the session, likes ex_grid_a's post, so that post has a like count in the
		// popular list.
		assertTrue(API.setPostLike(String.valueOf(liked)));
		int newer = AppHost.postPhoto("newer #exgrid", LAT, LNG);
		WalbumGalleryFragment gallery = explore();
		SafeJSONArray popular = field(gallery, "mPostsArray");
		assertTrue(indexOf(popular, liked) >= 0);
		// The popular view is ordered by like_count, checked pair by pair as never rising.
		for (int i = 1; i < popular.length(); i++)
			assertTrue(popular.getJSONObject(i - 1).getInt("like_count") >= popular.getJSONObject(i).getInt("like_count"));

		// The category button switches to the view of all posts, newest first, which puts the
		// newer post at index 0.
		gallery.getView().findViewById(R.id.btnCategory).performClick();
		AppHost.await(() -> indexOf(field(gallery, "mPostsArray"), newer) == 0);
		GridView grid = (GridView) gallery.getView().findViewById(R.id.gridView);
		// The grid counts 3 more cells than the 20 posts of the first page.
		AppHost.await(() -> grid.getCount() == 3 + 20);
		// Selecting the last cell makes the gallery load the next page, so its array grows past
		// 20.
		grid.setSelection(grid.getCount() - 1);
		AppHost.await(() -> field(gallery, "mPostsArray").length() > 20);

		// Position 3 is the first post cell, because the 3 extra cells come first. It opens post
		// index 0, the newer post.
		grid.performItemClick(grid, 3, 0);
		AppHost.idle(100);
		assertEquals(String.valueOf(newer), ((PostDetailFragment) top()).postId);
	}

	@Test
	public void exploreHeaderShowsFollowedPeopleWithinAMileTrendingTagsAndDiscover() throws Exception {
		// 0.005 degrees north is about 0.35 mi by the class's 0.1-degree-per-7-miles rule, shown
		// as "0.3 mi". ex_head_far, at 0.05 degrees, is about 3.5 mi away and left out.
		String near = user("ex_head_near", LAT + 0.005, LNG);
		AppHost.postPhoto("harbour #exhead", LAT, LNG);
		String far = user("ex_head_far", LAT + 0.05, LNG);
		user("ex_head_new", LAT, LNG);
		user("ex_head_a", LAT, LNG);
		// ex_head_a, signed up last, is the viewer and follows both. The header lists only
		// followed people within a mile, hence one cell.
		assertTrue(API.followUser(near) && API.followUser(far));
		WalbumGalleryFragment gallery = explore();
		View header = gallery.getView().findViewById(R.id.layout_nherenow);
		AppHost.await(() -> header.getVisibility() == View.VISIBLE);

		AdapterView<?> nhere = (AdapterView<?>) gallery.getView().findViewById(R.id.hlvNhereNOW);
		assertEquals(1, nhere.getAdapter().getCount());
		View cell = nhere.getAdapter().getView(0, null, nhere);
		assertTrue(AppHost.visibleTexts(cell).contains("ex_head_near Name"));
		assertTrue(AppHost.visibleTexts(cell).contains("0.3 mi"));
		// Tapping the avatar starts ProfileActivity with the user's id as "user_id".
		cell.findViewById(R.id.imageview_avatar).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(near, profile.getStringExtra("user_id"));

		AdapterView<?> tags = (AdapterView<?>) gallery.getView().findViewById(R.id.hlvTrendingTags);
		// Stays -1 if the tag is missing, in which case getView below fails the test.
		int tag = -1;
		for (int i = 0; i < tags.getAdapter().getCount(); i++)
			if (((SafeJSONObject) tags.getAdapter().getItem(i)).getString("tag").equals("#exhead")) tag = i;
		// Tapping the tag's text opens PostsForTagFragment for that tag.
		tags.getAdapter().getView(tag, null, tags).findViewById(R.id.textHashtag).performClick();
		AppHost.idle(100);
		assertEquals("#exhead", ((PostsForTagFragment) top()).tagName);

		assertEquals(View.VISIBLE, gallery.getView().findViewById(R.id.btnDiscoverPeople).getVisibility());
	}

	@Test
	public void exploreHeaderDropsEmptySectionsWhereNothingIsNear() throws Exception {
		// A user far from every other test's people gets no nearby people, no trending tags and no
		// discover button.
		user("ex_alone", -45, 100);
		View header = explore().getView();
		assertEquals(View.GONE, header.findViewById(R.id.layout_nherenow).getVisibility());
		assertEquals(View.GONE, header.findViewById(R.id.layout_trending).getVisibility());
		assertEquals(View.GONE, header.findViewById(R.id.btnDiscoverPeople).getVisibility());

		// A fresh MainActivity starts with a session the service no longer accepts.
		main();
		DataKeeper.keeper().mAppSecurity = "ended"; // the service has ended the session, so the tab's requests fail
		main.findViewById(R.id.button_tab_explore).performClick();
		AppHost.idle(100);
		// Even with every request failing, the grid still becomes visible while the header stays
		// hidden.
		AppHost.await(() -> main.mGalleryView.getView().findViewById(R.id.gridView).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.mGalleryView.getView().findViewById(R.id.layout_nherenow).getVisibility());
	}

	@Test
	public void nhereNowGuideShowsOnceAndItsTogglesChangeTheOptions() throws Exception {
		user("ex_guide", LAT, LNG);
		explore();
		// The guide is the dialog shown when explore first opens. Its own-location toggle starts
		// selected.
		Dialog guide = ShadowDialog.getLatestDialog();
		View mine = guide.findViewById(R.id.button_my_nherenow);
		assertTrue(mine.isSelected());
		mine.performClick();
		// Each tap sends the change and flips push_my_location in the profile to "N" or "Y" once
		// the service answers.
		AppHost.await(() -> !mine.isSelected());
		assertEquals("N", DataKeeper.keeper().mUserProfileInfo.getString("push_my_location"));
		mine.performClick();
		AppHost.await(() -> mine.isSelected());
		assertEquals("Y", DataKeeper.keeper().mUserProfileInfo.getString("push_my_location"));
		guide.findViewById(R.id.button_close).performClick();

		main.findViewById(R.id.button_tab_explore).performClick();
		AppHost.idle(100);
		// Counts every dialog shown in the test that has the guide's toggle. Opening explore again
		// adds none, so the guide has been shown once.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.button_my_nherenow) != null).count());
	}

	@Test
	public void searchRunsEachTabOnSubmitAndItsRowsOpenProfileTagAndPlace() throws Exception {
		String bob = user("ex_srch_bob", LAT, LNG);
		AppHost.postPhoto("sunset #exsrchtag", LAT, LNG);
		user("ex_srch_a", LAT, LNG);
		WalbumGalleryFragment gallery = explore();
		gallery.getView().findViewById(R.id.btnSearch).performClick();
		AppHost.idle(100);
		View screen = top().getView();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		((SearchView) screen.findViewById(R.id.searchView)).setQuery("srch", true);
		AppHost.await(() -> row(list, "type", "people") >= 0 && row(list, "type", "tag") >= 0);

		// The second tab holds people only, so rows of type "tag" disappear.
		screen.findViewById(R.id.buttonType2).performClick();
		AppHost.await(() -> list.getCount() > 0 && row(list, "type", "tag") < 0);
		list.getAdapter().getView(row(list, "username", "ex_srch_bob"), null, list).performClick();
		assertEquals(bob, shadowOf(main).getNextStartedActivity().getStringExtra("user_id"));

		// The third tab holds tags only. The tag row shows the post count, 1 for the single tagged
		// post.
		screen.findViewById(R.id.buttonType3).performClick();
		AppHost.await(() -> list.getCount() > 0 && row(list, "type", "people") < 0);
		View tagRow = list.getAdapter().getView(row(list, "name", "#exsrchtag"), null, list);
		assertTrue(AppHost.visibleTexts(tagRow).contains("1 posts"));
		tagRow.performClick();
		AppHost.idle(100);
		assertEquals("#exsrchtag", ((PostsForTagFragment) top()).tagName);
		main.onBackPressed();
		AppHost.idle(100);

		// The fourth tab lists places and is empty until a place query is submitted.
		screen.findViewById(R.id.buttonType4).performClick();
		AppHost.await(() -> list.getCount() == 0);
		((SearchView) screen.findViewById(R.id.searchView)).setQuery("test place", true);
		AppHost.await(() -> row(list, "place", "Test Place") >= 0);
		list.getAdapter().getView(row(list, "place", "Test Place"), null, list).performClick();
		AppHost.idle(100);
		assertEquals("Test Place", ((PlacePostsFragment) top()).placeName);
	}

	@Test
	public void trendingSeeAllShowsTagsWithPostDistancesAndOpensTagsAndPosts() throws Exception {
		user("ex_trend_b", LAT, LNG);
		// ex_trend_b posts 0.1 degrees north of the viewer, about 7 miles, which the caption shows
		// as "7mi away".
		int post = AppHost.postPhoto("glacier #extrend", LAT + 0.1, LNG);
		user("ex_trend_a", LAT, LNG);
		WalbumGalleryFragment gallery = explore();
		gallery.getView().findViewById(R.id.btnSeeAll).performClick();
		AppHost.idle(100);
		TrendingHashtagsFragment trending = (TrendingHashtagsFragment) top();
		ListView list = (ListView) trending.getView().findViewById(R.id.listview_hashtags);
		AppHost.await(() -> row(list, "tag", "#extrend") >= 0);
		View tagRow = list.getAdapter().getView(row(list, "tag", "#extrend"), null, list);
		// The row's second visible text is the caption of its latest post.
		String caption = AppHost.visibleTexts(tagRow).get(1);
		assertTrue(caption, caption.endsWith(" ago \u2022 7mi away"));

		LinearLayout thumbs = (LinearLayout) tagRow.findViewById(R.id.linearlayout_post_images);
		((ViewGroup) thumbs.getChildAt(0)).getChildAt(0).performClick();
		AppHost.idle(100);
		assertEquals(String.valueOf(post), ((PostDetailFragment) top()).postId);
		main.onBackPressed();
		AppHost.idle(100);
		tagRow.findViewById(R.id.tvTagname).performClick();
		AppHost.idle(100);
		assertEquals("#extrend", ((PostsForTagFragment) top()).tagName);
	}

	@Test
	public void postsForTagRefreshesLoadsMoreAndTakesRowActions() throws Exception {
		// Keeps ex_many's id to check where the name tap leads.
		String many = manyTagPosts();
		user("ex_tag_a", LAT, LNG);
		main();
		PostsForTagFragment tagPosts = new PostsForTagFragment();
		tagPosts.setTagName("#exmany");
		// The tag's fragment is pushed the way the app pushes fragments, then the looper runs so
		// its view exists.
		AppUtilities.transferFragment(main, tagPosts, true);
		AppHost.idle(100);
		ListView list = (ListView) tagPosts.getView().findViewById(R.id.listview_profile);
		// The first page holds 20 of the 21 #exmany posts.
		AppHost.await(() -> list.getAdapter() != null && list.getCount() == 20);

		list.setSelection(list.getCount() - 1);
		AppHost.idle(100);
		// An upward drag at the list's end loads the 21st post.
		drag(list, 300, 200);
		AppHost.await(() -> list.getCount() == 21);

		user("ex_tag_b", LAT, LNG);
		int fresh = AppHost.postPhoto("fresh #exmany", LAT, LNG);
		// AppHost.logIn switches the session back to the viewer after ex_tag_b's post.
		AppHost.logIn("ex_tag_a");
		list.setSelection(0);
		AppHost.idle(100);
		// A downward drag at the top refreshes, so the fresh post comes first and the count rises
		// to 22.
		drag(list, 100, 400);
		AppHost.await(() -> list.getCount() == 22);
		assertEquals(String.valueOf(fresh), ((SafeJSONObject) list.getAdapter().getItem(0)).getString("postid"));

		// Row 0 is ex_tag_b's fresh post, so row 1 is one of ex_many's.
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.tvFullname).performClick();
		assertEquals(many, shadowOf(main).getNextStartedActivity().getStringExtra("user_id"));
		String hidden = ((SafeJSONObject) list.getAdapter().getItem(1)).getString("postid");
		row.findViewById(R.id.btnMore).performClick();
		// Hiding a post asks for confirmation. The positive button removes the post from the list.
		row.findViewById(R.id.btn_hide).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.await(() -> list.getCount() == 21);
		assertTrue(row(list, "postid", hidden) < 0);
	}

	@Test
	public void explorePeopleFollowsAndDiscoverPeopleLeavesAPrivateFollowPending() throws Exception {
		// One degree north of LAT, about 70 miles by the class's rule, so other tests' people do
		// not appear here.
		double lat = LAT + 1;
		String open = user("ex_ppl_open", lat, LNG);
		// The post sits 0.1 degrees north of its owner, so its row shows "7mi away".
		int post = AppHost.postPhoto("fjord", lat + 0.1, LNG);
		String shut = user("ex_ppl_shut", lat, LNG);
		// An edit of ex_ppl_shut's profile with one option set to "N". After it, a follow of
		// ex_ppl_shut stays pending ("P").
		assertTrue(API.editProfile("ex_ppl_shut", "Shut", "", "", "", "", "", "N", "", "", null));
		user("ex_ppl_a", lat, LNG);
		WalbumGalleryFragment gallery = explore();
		gallery.getView().findViewById(R.id.btnExplorePeople).performClick();
		AppHost.idle(100);
		ListView list = (ListView) top().getView().findViewById(R.id.listview_people);
		AppHost.await(() -> row(list, "username", "ex_ppl_open") >= 0);
		assertTrue(AppHost.visibleTexts(top().getView()).contains("Explore People"));
		View openRow = list.getAdapter().getView(row(list, "username", "ex_ppl_open"), null, list);
		assertTrue(AppHost.visibleTexts(openRow).contains("@ex_ppl_open"));
		assertTrue(AppHost.visibleTexts(openRow).stream().anyMatch(t -> t.endsWith(" ago \u2022 7mi away")));
		openRow.findViewById(R.id.btnFollow).performClick();
		AppHost.await(() -> "Y".equals(API.getUserProfileById(open).getString("is_following")));
		View progress = top().getView().findViewById(R.id.progressBar);
		// Each tap waits until the screen's progress bar has gone, so the previous follow request
		// has ended first.
		for (String state : new String[] {"N", "Y"}) { // a second tap unfollows, a third follows again
			AppHost.await(() -> progress.getVisibility() == View.GONE);
			openRow.findViewById(R.id.btnFollow).performClick();
			AppHost.await(() -> state.equals(API.getUserProfileById(open).getString("is_following")));
		}
		openRow.findViewById(R.id.imgAvatar).performClick();
		assertEquals(open, shadowOf(main).getNextStartedActivity().getStringExtra("user_id"));
		((ViewGroup) ((LinearLayout) openRow.findViewById(R.id.linearlayout_post_images)).getChildAt(0)).getChildAt(0).performClick();
		AppHost.idle(100);
		assertEquals(String.valueOf(post), ((PostDetailFragment) top()).postId);

		main.onBackPressed();
		// Two back presses leave the post detail and then Explore People, returning to explore.
		main.onBackPressed();
		AppHost.idle(100);
		gallery.getView().findViewById(R.id.btnDiscoverPeople).performClick();
		AppHost.idle(100);
		ListView discover = (ListView) top().getView().findViewById(R.id.listview_people);
		AppHost.await(() -> row(discover, "username", "ex_ppl_shut") >= 0);
		assertTrue(AppHost.visibleTexts(top().getView()).contains("Discover People"));
		// ex_ppl_open, now followed, is not listed under Discover People.
		assertTrue(row(discover, "username", "ex_ppl_open") < 0);
		View shutRow = discover.getAdapter().getView(row(discover, "username", "ex_ppl_shut"), null, discover);
		shutRow.findViewById(R.id.btnFollow).performClick();
		// A pending follow disables the row's button, and the service keeps the follow as "P".
		AppHost.await(() -> !shutRow.findViewById(R.id.btnFollow).isEnabled());
		assertEquals("P", API.getUserProfileById(shut).getString("is_following"));
	}

	// ---- helpers ----

	/** Signs name up and puts them at lat/lng on the service (as the app's location update does). */
	private static String user(String name, double lat, double lng) {
		// Signing up also makes this user the current session.
		String id = AppHost.signUp(name);
		// The location goes to the service, so other users' lists place this user.
		API.updateUserLocation("", String.valueOf(lat), String.valueOf(lng));
		// The same place is kept in DataKeeper, which the screens read as the viewer's own
		// location.
		DataKeeper.keeper().mUserLocation.mLatitude = lat;
		DataKeeper.keeper().mUserLocation.mLongitude = lng;
		return id;
	}

	/** 21 posts tagged #exmany by ex_many (once per run); returns ex_many's id. */
	private static String manyTagPosts() throws Exception {
		// Only the first call signs ex_many up and posts. Later calls leave the session alone and
		// look the id up by name, so callers still have to sign up the viewer afterwards.
		String id = manyPosted ? null : user("ex_many", LAT, LNG);
		if (!manyPosted)
			for (int i = 0; i < 21; i++)
				AppHost.postPhoto("pier " + i + " #exmany", LAT, LNG);
		manyPosted = true;
		return id != null ? id : API.getUserProfileByUserName("ex_many").getString("userid");
	}

	/** The app's start (AppStart sets up the image loader), then MainActivity at the signed-in user's place. */
	private void main() {
		// The location is read before AppStart runs and saved again after its delayed work, so
		// MainActivity starts at the place user() set.
		double lat = DataKeeper.keeper().mUserLocation.mLatitude, lng = DataKeeper.keeper().mUserLocation.mLongitude;
		Robolectric.buildActivity(AppStart.class).setup().windowFocusChanged(true);
		// 1100 ms lets the work AppStart queues with delays run first.
		AppHost.idle(1100);
		DataKeeper.saveCurrentLocation(RuntimeEnvironment.getApplication(), lat, lng, "");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.idle(100);
	}

	/** The explore tab, after its first load. */
	private WalbumGalleryFragment explore() {
		main();
		main.findViewById(R.id.button_tab_explore).performClick();
		AppHost.idle(100);
		WalbumGalleryFragment gallery = main.mGalleryView;
		// The grid shows only after the first load, which comes from a background request.
		AppHost.await(() -> gallery.getView().findViewById(R.id.gridView).getVisibility() == View.VISIBLE);
		return gallery;
	}

	private Fragment top() {
		// The fragment shown in the main frame. Tests cast it to the type a tap is meant to open.
		return main.getSupportFragmentManager().findFragmentById(R.id.framelayout_main);
	}

	/** The adapter position of the list's item whose key is value, or -1. */
	private static int row(ListView list, String key, String value) {
		// Returns -1 while the list has no adapter yet, which lets await polls call it early.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (((SafeJSONObject) list.getAdapter().getItem(i)).getString(key).equals(value)) return i;
		return -1;
	}

	private static int indexOf(SafeJSONArray posts, int postId) {
		// A null array, as before the gallery's first load, counts as not found.
		for (int i = 0; posts != null && i < posts.length(); i++)
			if (posts.getJSONObject(i).getString("postid").equals(String.valueOf(postId))) return i;
		return -1;
	}

	/** The gallery keeps its posts to itself (its adapter's getItem gives null). */
	private static SafeJSONArray field(Object owner, String name) {
		// getDeclaredField looks only at the owner's own class, so the field must be declared
		// there and not in a superclass.
		return (SafeJSONArray) AppHost.privateField(owner, name);
	}

	/** A finger drag from y0 to y1 in steps. */
	private static void drag(View v, float y0, float y1) {
		// A DOWN at y0, ten MOVE events each 10 ms apart and a tenth of the way further, then an
		// UP at y1. For 300 to 200, the moves go 290, 280 and so on to 200.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, y1, 0));
		AppHost.idle(50);
	}
}
