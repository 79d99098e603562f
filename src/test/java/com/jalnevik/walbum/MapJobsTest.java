/*
 * Drives the app's map screens end to end under Robolectric. Each test signs a user up, posts
 * photos at chosen coordinates, and fixes the device location with deviceAt before any
 * MainActivity is built. It then opens a screen and inspects markers, thumbnail strips, feed rows
 * and camera state. openMap and feedFromMarker fill the main and map fields, which the later
 * helpers read. loaded waits until the top fragment's own progress bar is gone before a test looks
 * at its content. Markers, polylines and icons are read through private fields via
 * AppHost.privateField.
 */
package com.jalnevik.walbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.jalnevik.walbum.activities.MainActivity;
import com.jalnevik.walbum.fragments.MainSearchFragment;
import com.jalnevik.walbum.fragments.MapFeedsViewFragment;
import com.jalnevik.walbum.fragments.MapViewFragment;
import com.jalnevik.walbum.fragments.PlacePostsFragment;
import com.jalnevik.walbum.fragments.SeeOnMapFragment;
import com.jalnevik.walbum.fragments.TakeMeHereFragment;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;
import com.jalnevik.walbum.listview.HorizontalListView;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.AppStart;
import com.jalnevik.walbum.utils.AppUtilities;
import com.jalnevik.walbum.utils.HttpUpload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 13: the map tab, the map's post list, see on map, take me here and place posts, on the maps stand-in and
 * the replacement web service. Each test works around its own spot, far from the others.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	/**
	 * Activity built by openMap or by the test itself; top and loaded read its fragment manager,
	 * so it must be set before either is called.
	 */
	private MainActivity main;
	/**
	 * Map tab fragment, set by openMap only once its progress bar is gone; it stays unset in tests
	 * that never call openMap.
	 */
	private MapViewFragment map;

	@Test
	public void placesStripShowsThePostsInViewAndFollowsTheCamera() throws Exception {
		AppHost.signUp("map_places");
		// Only the near post sits close to the fix at 10,40; the far one is a full degree off on
		// each axis, so it is out of view at the starting zoom.
		int near = AppHost.postPhoto("near", 10.01, 40.01), far = AppHost.postPhoto("far", 11, 41);
		deviceAt(10, 40);
		openMap();
		click(map, R.id.btnPlaceType);
		Marker marker = markerAt(gmap(map), 10.01, 40.01);
		// Marker titles carry the post id as a string, which is how a marker is matched to its
		// post here.
		assertEquals(String.valueOf(near), marker.getTitle());
		assertEquals(R.drawable.photo_mark, icon(marker));
		assertEquals(11.5f, gmap(map).getCameraPosition().zoom, 0);
		assertTrue(ids(map.mThumbsListView.getAdapter(), "postid").contains(String.valueOf(near)));
		assertFalse(ids(map.mThumbsListView.getAdapter(), "postid").contains(String.valueOf(far)));

		// Zooming out is expected to land at zoom 2, wide enough to take in the far post; zooming
		// back in to 11.5 drops it again, so the strip is expected to follow each camera change.
		click(map, R.id.btn_zoomoutMe);
		assertEquals(2f, gmap(map).getCameraPosition().zoom, 0);
		assertTrue(ids(map.mThumbsListView.getAdapter(), "postid").contains(String.valueOf(far)));
		click(map, R.id.btn_zoominMe);
		assertEquals(11.5f, gmap(map).getCameraPosition().zoom, 0);
		assertFalse(ids(map.mThumbsListView.getAdapter(), "postid").contains(String.valueOf(far)));
	}

	@Test
	public void nherePlusModeListsTheBoostedPostsInView() throws Exception {
		// The owner's id is kept to read the follow state back through the web service after the
		// taps.
		String owner = AppHost.signUp("map_plus");
		int plus = post("boosted", "Test Place", 12.01, 42.01, "public", "1700000000-1900000000");
		// A second user signs up last, so the follow taps come from someone other than the post's
		// owner.
		AppHost.signUp("map_plusfan");
		deviceAt(12, 42);
		openMap();
		click(map, R.id.btnNherePLUSType);
		assertEquals(R.drawable.nhereplus_marker, icon(markerAt(gmap(map), 12.01, 42.01)));
		ListView list = (ListView) map.getView().findViewById(R.id.lvNherePLUS);
		assertEquals(View.VISIBLE, list.getVisibility());
		// In this mode the boosted list takes the thumbnail strip's place rather than showing
		// beside it.
		assertEquals(View.INVISIBLE, map.mThumbsListView.getVisibility());
		assertEquals(Arrays.asList(String.valueOf(plus)), ids(list.getAdapter(), "postid"));
		// Follow, then a second tap on the same button unfollows.
		View follow = list.getAdapter().getView(0, null, list).findViewById(R.id.btnFollow);
		follow.performClick();
		AppHost.await(() -> WebserviceAPIsManager.manager().getUserProfileById(owner).getString("is_following").equals("Y"));
		follow.performClick();
		AppHost.await(() -> WebserviceAPIsManager.manager().getUserProfileById(owner).getString("is_following").equals("N"));
	}

	@Test
	public void peopleModeShowsUsersInViewAndFollowsFromTheStrip() throws Exception {
		// The user whose marker and strip entry the test expects later; the second sign-up below
		// makes another user the viewer.
		String carl = AppHost.signUp("map_carl");
		deviceAt(14, 44);
		WebserviceAPIsManager.manager().loginWithUsername("map_carl", "secret");	// carl's phone reports where he is
		AppHost.signUp("map_ann");
		openMap();
		map.getView().findViewById(R.id.btnPeopleType).performClick();
		map.getView().findViewById(R.id.btnPlaceType).performClick();	// ignored while the people load shows the progress bar
		// The people load is awaited by its progress bar instead of a fixed idle, because its
		// finish time is not known.
		AppHost.await(() -> progress(map.getView()).getVisibility() == View.GONE);
		assertEquals(R.drawable.photo_mark_blue, icon(markerAt(gmap(map), 14, 44)));
		BaseAdapter strip = (BaseAdapter) map.mThumbsListView.getAdapter();
		// In people mode the strip items carry userid rather than postid.
		assertEquals(Arrays.asList(carl), ids(strip, "userid"));
		View follow = strip.getView(0, null, map.mThumbsListView).findViewById(R.id.button_follow);
		follow.performClick();
		AppHost.await(() -> WebserviceAPIsManager.manager().getUserProfileById(carl).getString("is_following").equals("Y"));
		follow.performClick();
		AppHost.await(() -> WebserviceAPIsManager.manager().getUserProfileById(carl).getString("is_following").equals("N"));
	}

	@Test
	public void stripsAcrossThe180thMeridianListThePostsOnBothSides() throws Exception {
		AppHost.signUp("map_dateline");
		// The two posts are 0.04 degrees apart in longitude but on opposite sides of the 180th
		// meridian; the fix at 179.99 sits between them.
		List<String> both = Arrays.asList(String.valueOf(AppHost.postPhoto("west", 30.01, 179.98)), String.valueOf(AppHost.postPhoto("east", 30.01, -179.98)));
		deviceAt(30, 179.99);
		// Built here instead of through openMap so a tap can reach the map fragment before its
		// load is done.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.button_tab_map).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		top().getView().findViewById(R.id.btn_zoomoutMe).performClick();	// before the map is ready: does nothing
		AppHost.idle(1100);
		map = (MapViewFragment) loaded();
		click(map, R.id.btnPlaceType);
		assertTrue(ids(map.mThumbsListView.getAdapter(), "postid").containsAll(both));

		// SeeOnMapFragment starts from DataKeeper's selected post, so the eastern post is set
		// there before the transfer.
		DataKeeper.keeper().mSelectedPost = WebserviceAPIsManager.manager().getPostById(both.get(1));
		AppUtilities.transferFragment(main, new SeeOnMapFragment(), true);
		AppHost.idle(1100);
		assertTrue(ids(((HorizontalListView) loaded().getView().findViewById(R.id.hlvThumbs)).getAdapter(), "postid").containsAll(both));
	}

	@Test
	public void longPressOnAThumbPulsesItsMarkerUntilLifted() throws Exception {
		AppHost.signUp("map_pulse");
		AppHost.postPhoto("pulse", 16.01, 46.01);
		deviceAt(16, 46);
		openMap();
		click(map, R.id.btnPlaceType);
		HorizontalListView strip = map.mThumbsListView;
		// The strip holds only the one post, so its first child is that post's cell; the touch
		// goes to the cell's centre.
		View cell = strip.getChildAt(0);
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		touch(strip, MotionEvent.ACTION_DOWN, x, y);
		View pulse = map.getView().findViewById(R.id.imageview_pulsate), box = map.getView().findViewById(R.id.pulse_container);
		// Steps to the long press: idling on would run the endless pulse animation's frames forever.
		for (int i = 0; i < 100 && pulse.getVisibility() != View.VISIBLE; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, pulse.getVisibility());
		assertTrue(pulse.getAnimation() != null);
		Point at = gmap(map).getProjection().toScreenLocation(new LatLng(16.01, 46.01));
		// The pulse container must be centred on the marker's screen point, within one pixel on
		// each axis.
		assertEquals(at.x, box.getX() + box.getWidth() / 2, 1);
		assertEquals(at.y, box.getY() + box.getHeight() / 2, 1);

		// Lifting the finger must hide the pulse and clear its animation.
		touch(strip, MotionEvent.ACTION_UP, x, y);
		assertEquals(View.INVISIBLE, pulse.getVisibility());
		assertNull(pulse.getAnimation());
	}

	@Test
	public void tappingAMarkerOrAThumbOpensTheMapFeedFromThatPost() throws Exception {
		// p holds the older, far and tapped posts; the feed from the tapped marker lists the
		// tapped post then the older one, leaving out both the far post and the newer one.
		int[] p = feedFromMarker("map_tap", 18, 48);
		assertEquals(Arrays.asList(String.valueOf(p[2]), String.valueOf(p[0])), rows((MapFeedsViewFragment) top()));

		main.getSupportFragmentManager().popBackStackImmediate();
		// The older post's index in the strip is used as both position and id for the item click.
		int older = ids(map.mThumbsListView.getAdapter(), "postid").indexOf(String.valueOf(p[0]));
		map.mThumbsListView.performItemClick(null, older, older);
		loaded();
		assertEquals(Arrays.asList(String.valueOf(p[0])), rows((MapFeedsViewFragment) top()));

		// A failed load from the post ends with the progress bar gone.
		main.getSupportFragmentManager().popBackStackImmediate();
		// With the security value replaced, the next load from a post is expected to fail; loaded
		// returning shows its progress bar still ends hidden.
		DataKeeper.keeper().mAppSecurity = "expired";
		map.mThumbsListView.performItemClick(null, older, older);
		loaded();
	}

	@Test
	public void mapFeedRowActionsActOnTheShownPost() throws Exception {
		int[] p = feedFromMarker("map_rows", 20, 50);
		MapFeedsViewFragment feed = (MapFeedsViewFragment) top();
		// Row 1 is the older post; opening its menu sets that item's show_more_menu flag without
		// changing the row order.
		row(feed, 1).findViewById(R.id.btnMore).performClick();
		assertEquals(Arrays.asList(String.valueOf(p[2]), String.valueOf(p[0])), rows(feed));
		assertTrue(item(feed, 1).getBoolean("show_more_menu"));

		row(feed, 1).findViewById(R.id.btn_delete).performClick();
		// The delete asks for confirmation; the latest dialog's positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.await(() -> rows(feed).equals(Arrays.asList(String.valueOf(p[2]))));
		// The older post is gone on the server while the far post remains, so only the shown row's
		// post was deleted.
		assertNull(WebserviceAPIsManager.manager().getPostById(String.valueOf(p[0])));
		assertTrue(WebserviceAPIsManager.manager().getPostById(String.valueOf(p[1])) != null);
		feed.onRefresh(); // as a pull does: the newer post in view comes, the deleted one stays away
		// Waits until the refresh has brought back more than the tapped post.
		AppHost.await(() -> rows(feed).size() > 1);
		assertFalse(rows(feed).contains(String.valueOf(p[0])));
	}

	@Test
	public void seeOnMapCentresOnThePostAndShowsThePostsAroundIt() throws Exception {
		int[] p = feedFromMarker("map_see", 22, 52);
		// An anonymous post just beside the fix; it must still reach the strip and be drawn with
		// the blue icon.
		int masked = post("masked", "Test Place", 21.99, 52.01, "anonymous", "");
		// Row 1 is the older post, which feedFromMarker put at 22 - 0.015 = 21.985 and 52 - 0.015
		// = 51.985.
		row((MapFeedsViewFragment) top(), 1).findViewById(R.id.btn_SeeOnMap).performClick();
		AppHost.idle(1100);
		SeeOnMapFragment see = (SeeOnMapFragment) loaded();
		GoogleMap g = gmap(see);
		// The camera target equals the older post's coordinates exactly, within 1e-9.
		assertEquals(21.985, g.getCameraPosition().target.latitude, 1e-9);
		assertEquals(51.985, g.getCameraPosition().target.longitude, 1e-9);
		List<String> strip = ids(((HorizontalListView) see.getView().findViewById(R.id.hlvThumbs)).getAdapter(), "postid");
		assertTrue(strip.containsAll(Arrays.asList(String.valueOf(p[0]), String.valueOf(p[2]), String.valueOf(masked))));
		// The far post at 23,53 lies outside the area around the older post and must stay out of
		// the strip.
		assertFalse(strip.contains(String.valueOf(p[1])));
		assertEquals(String.valueOf(p[0]), markerAt(g, 21.985, 51.985).getTitle());
		assertEquals(R.drawable.photo_mark_blue, icon(markerAt(g, 21.99, 52.01)));
	}

	@Test
	public void takeMeHereDrawsTheRouteAndFitsBothPoints() throws Exception {
		int[] p = feedFromMarker("map_route", 24, 54);
		row((MapFeedsViewFragment) top(), 1).findViewById(R.id.btn_TakeMeHere).performClick();
		TakeMeHereFragment route = (TakeMeHereFragment) loaded();
		GoogleMap g = gmap(route);
		// The route is read from the map's private polyline list; only the first polyline is
		// checked.
		List<?> lines = (List<?>) AppHost.privateField(g, "mPolylines");
		@SuppressWarnings("unchecked")
		List<LatLng> points = (List<LatLng>) AppHost.privateField(lines.get(0), "mPoints");
		// The route starts at the fix 24,54 and ends at the older post, 24 - 0.015 = 23.985 and 54
		// - 0.015 = 53.985.
		assertEquals(24, points.get(0).latitude, 1e-5);
		assertEquals(54, points.get(0).longitude, 1e-5);
		assertEquals(23.985, points.get(points.size() - 1).latitude, 1e-5);
		assertEquals(53.985, points.get(points.size() - 1).longitude, 1e-5);
		assertEquals(String.valueOf(p[0]), markerAt(g, 23.985, 53.985).getTitle());

		// After 1100 ms the camera must have fitted both ends inside the visible region.
		AppHost.idle(1100);
		LatLngBounds view = g.getProjection().getVisibleRegion().latLngBounds;
		assertTrue(inside(view, 24, 54) && inside(view, 23.985, 53.985));
		// The two points are only 0.015 degrees apart on each axis, so the fitted zoom is expected
		// to be closer than the map tab's 11.5.
		assertTrue(g.getCameraPosition().zoom > 11.5f);
	}

	@Test
	public void placePostsShowThePlaceOnTheMapAndPopularReloadsTheGrid() throws Exception {
		AppHost.signUp("map_place");
		// Two posts share one place name; only the first is liked, and the grid starts with it
		// ahead of the newer one.
		int liked = post("quay", "Fjordvik Harbour", 26.01, 56.01, "public", ""), newer = post("pier", "Fjordvik Harbour", 26.02, 56.02, "public", "");
		WebserviceAPIsManager.manager().setPostLike(String.valueOf(liked));
		deviceAt(26, 56);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The search screen is opened directly instead of through a tab.
		AppUtilities.transferFragment(main, new MainSearchFragment(), true);
		AppHost.idle(100);
		click(top(), R.id.buttonType4);
		((SearchView) top().getView().findViewById(R.id.searchView)).setQuery("Fjordvik", true);
		ListView results = (ListView) top().getView().findViewById(R.id.listView);
		AppHost.await(() -> results.getAdapter().getCount() > 0);
		results.getAdapter().getView(0, null, results).performClick();
		AppHost.idle(100);
		PlacePostsFragment place = (PlacePostsFragment) top();
		// Waits until both the post list and the place bounds have been filled on the fragment.
		AppHost.await(() -> ((SafeJSONArray) AppHost.privateField(place, "mArrayPosts")) != null && AppHost.privateField(place, "mainBounds") != null);
		AppHost.idle(100);
		assertEquals("Fjordvik Harbour", ((TextView) place.getView().findViewById(R.id.tvTitle)).getText().toString());
		LatLngBounds view = gmap(place).getProjection().getVisibleRegion().latLngBounds;
		// Both posts of the place must lie inside the fitted view.
		assertTrue(inside(view, 26.01, 56.01) && inside(view, 26.02, 56.02));
		assertEquals(String.valueOf(newer), markerAt(gmap(place), 26.02, 56.02).getTitle());
		assertEquals(Arrays.asList(String.valueOf(liked), String.valueOf(newer)), ids(posts(place), "postid"));

		click(place, R.id.btnCategory);
		// Pressing the category button reloads the grid with the newer post first; the count below
		// checks that no post was lost or added.
		AppHost.await(() -> ids(posts(place), "postid").get(0).equals(String.valueOf(newer)));
		assertEquals(2, ((android.widget.GridView) place.getView().findViewById(R.id.gridView)).getAdapter().getCount());

		post("attic", "Attic Studio", -200, -200, "public", "");	// posted with no location fix: the geocoder finds no such place
		// The place name is set directly on a new fragment instead of coming from a search.
		PlacePostsFragment attic = new PlacePostsFragment();
		attic.placeName = "Attic Studio";
		AppUtilities.transferFragment(main, attic, true);
		AppHost.await(() -> posts(attic) != null && AppHost.privateField(attic, "mArrayPlaceData") != null);
		AppHost.idle(100);
		// With no place data found, mainBounds is never set.
		assertNull(AppHost.privateField(attic, "mainBounds"));
	}

	// ---- the device, the screens and what they show ----

	/** The phone is at lat/lng (its GPS fix), and the app starts, as it does, from AppStart, which reads it. */
	private static void deviceAt(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted so the app may read the fix below.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		// The fix is stamped with the current time.
		here.setTime(System.currentTimeMillis());
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// AppStart goes through setup and then gets window focus; the main looper then idles 200
		// ms before the test goes on.
		Robolectric.buildActivity(AppStart.class).setup().windowFocusChanged(true);
		AppHost.idle(200);
	}

	private void openMap() throws InterruptedException {
		// Each call builds a new MainActivity, switches to the map tab, lets 1100 ms pass and
		// waits for the tab's progress bar before keeping the fragment.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.button_tab_map).performClick();
		AppHost.idle(1100);
		map = (MapViewFragment) loaded();
	}

	/** Posts a (near), f (far), b and c (near) around lat/lng, opens the map there and taps b's marker; returns a, f, b. */
	private int[] feedFromMarker(String user, double lat, double lng) throws Exception {
		AppHost.signUp(user);
		// With lat 18, lng 48: the older post goes to 17.985,47.985 and the far one to 19,49.
		int a = AppHost.postPhoto("older", lat - 0.015, lng - 0.015), f = AppHost.postPhoto("away", lat + 1, lng + 1);
		// The tapped post goes to 18.005,48.005, inside the starting view.
		int b = AppHost.postPhoto("tapped", lat + 0.005, lng + 0.005);
		// The newer post goes to 18.01,47.99; its id is not returned, and the feed from the tapped
		// post is expected to leave it out.
		AppHost.postPhoto("newer", lat + 0.01, lng - 0.01);
		deviceAt(lat, lng);
		openMap();
		click(map, R.id.btnPlaceType);
		// The tapped post's screen point is taken from the map projection, so the tap lands on its
		// marker.
		Point at = gmap(map).getProjection().toScreenLocation(new LatLng(lat + 0.005, lng + 0.005));
		View mapView = map.getView().findViewById(R.id.mapview);
		// A down and an up at the same point are delivered to the map view as one tap.
		touch(mapView, MotionEvent.ACTION_DOWN, at.x, at.y);
		touch(mapView, MotionEvent.ACTION_UP, at.x, at.y);
		loaded();
		return new int[] {a, f, b};
	}

	private Fragment top() {
		// Reads the fragment in the main frame; main must be set first.
		return main.getSupportFragmentManager().findFragmentById(R.id.framelayout_main);
	}

	/** The screen on top once its load is done (its progress bar gone). */
	private Fragment loaded() throws InterruptedException {
		// Idles 50 ms before reading the top fragment, whose view must contain a progressBar
		// outside any list for the wait to end.
		AppHost.idle(50);
		Fragment f = top();
		View bar = progress(f.getView());
		AppHost.await(() -> bar.getVisibility() == View.GONE);
		return f;
	}

	/** The screen's own progress bar (list rows have theirs too). */
	private static View progress(View v) {
		// Depth-first search from v: v itself if it is the progress bar, else the first match
		// among its children.
		if (v.getId() == R.id.progressBar)
			return v;
		View bar = null;
		// AdapterView subtrees are skipped so a row's own progress bar is never taken for the
		// screen's; the loop stops at the first match and null comes back if none is found.
		for (int i = 0; bar == null && v instanceof ViewGroup && !(v instanceof AdapterView) && i < ((ViewGroup) v).getChildCount(); i++)
			bar = progress(((ViewGroup) v).getChildAt(i));
		return bar;
	}

	private static void click(Fragment f, int id) {
		// Each tap is followed by a 50 ms idle so the handlers it posts can run before the caller
		// asserts.
		f.getView().findViewById(id).performClick();
		AppHost.idle(50);
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta keys; the event is recycled once
		// dispatched.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static GoogleMap gmap(Fragment f) {
		// Every screen here keeps its map in a MapView with the id mapview.
		return ((MapView) f.getView().findViewById(R.id.mapview)).getMap();
	}

	private static boolean inside(LatLngBounds b, double lat, double lng) {
		// Strict bounds: a point exactly on an edge counts as outside.
		return b.southwest.latitude < lat && lat < b.northeast.latitude && b.southwest.longitude < lng && lng < b.northeast.longitude;
	}

	private static List<String> ids(Adapter a, String key) {
		List<String> ids = new ArrayList<>();
		// Each adapter item must be a SafeJSONObject; its value under key is collected in adapter
		// order.
		for (int i = 0; i < a.getCount(); i++)
			ids.add(((SafeJSONObject) a.getItem(i)).getString(key));
		return ids;
	}

	private static List<String> ids(SafeJSONArray posts, String key) {
		List<String> ids = new ArrayList<>();
		// The same collection for a SafeJSONArray, in array order.
		for (int i = 0; i < posts.length(); i++)
			ids.add(posts.getJSONObject(i).getString(key));
		return ids;
	}

	private static BaseAdapter feedAdapter(MapFeedsViewFragment feed) {
		// The map feed's rows come from the listview_myworldfeeds adapter.
		return (BaseAdapter) ((ListView) feed.getView().findViewById(R.id.listview_myworldfeeds)).getAdapter();
	}

	private static List<String> rows(MapFeedsViewFragment feed) {
		return ids(feedAdapter(feed), "postid");
	}

	private static SafeJSONObject item(MapFeedsViewFragment feed, int i) {
		return (SafeJSONObject) feedAdapter(feed).getItem(i);
	}

	private static View row(MapFeedsViewFragment feed, int i) {
		// Builds a fresh view for item i with no recycled view, so clicks on it go through the
		// adapter's handlers for that item.
		return feedAdapter(feed).getView(i, null, (ListView) feed.getView().findViewById(R.id.listview_myworldfeeds));
	}

	private static SafeJSONArray posts(PlacePostsFragment place) {
		// Null until the place's posts have loaded, which is why the awaits check it first.
		return (SafeJSONArray) AppHost.privateField(place, "mArrayPosts");
	}

	/** The stand-in map keeps what was added to it privately, as the real one does. */
	private static Marker markerAt(GoogleMap map, double lat, double lng) {
		// Scans the map's private marker list for a position within 1e-9 on both axes; with no
		// match it fails the test naming the coordinates.
		for (Object o : (List<?>) AppHost.privateField(map, "mMarkers")) {
			Marker m = (Marker) o;
			if (Math.abs(m.getPosition().latitude - lat) < 1e-9 && Math.abs(m.getPosition().longitude - lng) < 1e-9)
				return m;
		}
		throw new AssertionError("no marker at " + lat + "," + lng);
	}

	private static int icon(Marker m) {
		// Follows the marker's private options to their icon and reads its drawable resource id,
		// which tests compare to R.drawable values.
		return (Integer) AppHost.privateField(AppHost.privateField(AppHost.privateField(m, "mOptions"), "mIcon"), "mResourceId");
	}

	/** Posts a photo as the signed-in user through the app's HttpUpload with a place, a visibility and a NherePLUS schedule. */
	private static int post(String caption, String place, double lat, double lng, String visibility, String schedule) throws IOException {
		// A 64 by 64 blue JPEG serves as the photo for each post.
		File photo = AppHost.jpegFile("post", 64, 64, Color.BLUE);
		// The upload carries the current time in whole seconds as a string, along with the given
		// place, coordinates, visibility and schedule.
		return AppHost.upload(listener -> new HttpUpload(listener, photo.getPath(), caption, place, String.valueOf(lat), String.valueOf(lng),
				String.valueOf(System.currentTimeMillis() / 1000), "", visibility, "", "N", "N", "1.0", schedule));
	}
}
