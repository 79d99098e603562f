/*
 * Robolectric tests that drive the main activity's feed tab, and the screens it opens, against the
 * service that AppHost runs. Each test signs users up or logs them in, makes posts, launches
 * MainActivity through feed(), and then sends touches, clicks and link taps. It checks both what
 * the list or detail screen shows and what the service stores, read back through stored(). The
 * tests treat the last signUp or logIn as the acting user, so the order of those calls decides who
 * owns each post, like, favourite or flag. DataKeeper's singleton and the app preferences are
 * shared between tests, and feed() resets the fields these tests rely on before each launch.
 */
package com.jalnevik.walbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnevik.walbum.activities.MainActivity;
import com.jalnevik.walbum.activities.ProfileActivity;
import com.jalnevik.walbum.adapters.FeedItemHolder;
import com.jalnevik.walbum.fragments.FavoritedFragment;
import com.jalnevik.walbum.fragments.FeedsViewFragment;
import com.jalnevik.walbum.fragments.PostDetailFragment;
import com.jalnevik.walbum.fragments.PostsForTagFragment;
import com.jalnevik.walbum.fragments.ReportProblemViewFragment;
import com.jalnevik.walbum.fragments.SeeOnMapFragment;
import com.jalnevik.walbum.fragments.TakeMeHereFragment;
import com.jalnevik.walbum.library.EmojiHandler;
import com.jalnevik.walbum.library.SafeJSONObject;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 11: the feed tab and what a user does with a post, through MainActivity's tab 0 and the screens it opens,
 * against the replacement web service. Each test posts at its own spot (one degree of latitude apart), so the
 * 1-mile feeds of different tests don't mix.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

	/**
	 * Longitude shared by every post and launch; only the latitude varies between tests.
	 */
	private static final double LNG = 18.95;
	/**
	 * The store URI that both the rate-us button and the update prompt are expected to open.
	 */
	private static final String STORE = "market://details?id=com.jalnevik.walbum";
	/** The service first: the app's client reads its address when its class loads. */
	private static final WebserviceAPIsManager API = AppHost.server() == null ? null : WebserviceAPIsManager.manager();

	@Test
	public void feedShowsNearPostsPullAddsNewerAndLoadMoreAppendsOlder() throws Exception {
		// The far-away post sits at lat + 1, one degree north, so it must not appear in this feed.
		double lat = 60.1;
		AppHost.signUp("feed_fbob");
		AppHost.postPhoto("far away", lat + 1, LNG);
		// Twenty-one nearby posts, one more than the feed's first page, so load more has one post
		// left to append.
		for (int i = 0; i < 21; i++) AppHost.postPhoto("bob " + i, lat, LNG);
		AppHost.signUp("feed_fann");
		MainActivity a = feed(lat, 0);
		ListView list = list(a);
		// 20 rows means the first page holds only the newest twenty nearby posts, "bob 20" down to
		// "bob 1", with "bob 0" still unloaded.
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("bob 20", post(list, 0).getString("contents"));

		AppHost.logIn("feed_fbob");
		AppHost.postPhoto("bob newer", lat, LNG);
		AppHost.logIn("feed_fann");
		// A downward drag from y 50 to y 400 at the top of the list is the pull that asks for
		// newer posts.
		move(list, 100, 50, 100, 400);
		// 21 is the 20 already shown plus the one newer post, and the pull adds it at the head.
		AppHost.await(() -> list.getAdapter().getCount() == 21);
		assertEquals("bob newer", post(list, 0).getString("contents"));

		// Scrolling to position 20, the last row, lets the upward drag below count as a request
		// for older posts.
		list.setSelection(20);
		AppHost.idle(100);
		move(list, 100, 300, 100, 150);
		AppHost.await(() -> list.getAdapter().getCount() == 22);
		// The one post left from the first batch, "bob 0", lands at the end, at index 21.
		assertEquals("bob 0", post(list, 21).getString("contents"));

		// A pull whose search fails keeps the list and ends the refresh.
		DataKeeper.keeper().mAppSecurity = "expired";
		list.setSelection(0);
		AppHost.idle(100);
		move(list, 100, 50, 100, 400);
		// The list's private mRefreshing flag is polled, because a failed search shows no result
		// that could be waited for.
		AppHost.await(() -> !(Boolean) AppHost.privateField(list, "mRefreshing"));
		assertEquals(22, list.getAdapter().getCount());
	}

	@Test
	public void tabShowsNewPostsAndNotificationCountsAndTheFeedTabClearsNewPosts() throws Exception {
		double lat = 61.1;
		String bob = AppHost.signUp("feed_cbob");
		AppHost.signUp("feed_cann");
		// The owner follows the other user and then has a post of their own, so the other user's
		// later post and like both have a target.
		int annPost = AppHost.postPhoto("ann's", lat, LNG);
		assertTrue(API.followUser(bob));
		AppHost.logIn("feed_cbob");
		// The followed user's new post should count as one new post for the follower, and the like
		// on the follower's post as one notification.
		AppHost.postPhoto("bob's new", lat, LNG);
		assertTrue(API.setPostLike(String.valueOf(annPost)));
		AppHost.logIn("feed_cann");
		MainActivity a = feed(lat, 0);
		TextView newPosts = (TextView) a.findViewById(R.id.tvNewPostsNum);
		// The new-posts badge fills in after launch, so it is awaited rather than read at once.
		AppHost.await(() -> newPosts.getText().toString().equals("1"));
		assertEquals("1", ((TextView) a.findViewById(R.id.tvNewNotifsNum)).getText().toString());

		// Opening the feed tab clears the badge on screen at once, and the service's new_posts
		// count then drops to 0.
		a.findViewById(R.id.button_tab_feed).performClick();
		assertEquals("", newPosts.getText().toString());
		AppHost.await(() -> API.getUnreadNotificationsCount().getInt("new_posts") == 0);
	}

	@Test
	public void doubleTapLikesShowsPlusOneAndTheServerCountsItAndNotifiesTheOwner() throws Exception {
		double lat = 62.1;
		AppHost.signUp("feed_lbob");
		int post = AppHost.postPhoto("like me", lat, LNG);
		AppHost.signUp("feed_lann");
		MainActivity a = feed(lat, 0);
		View row = row(list(a), post);
		// Two taps 100 ms apart make the double tap that likes the post.
		taps(holder(row).mImageViewPostMain, 2);
		// The "+ 1" mark shows at once, before the service has answered.
		assertEquals("+ 1", text(row, R.id.tvLikePoint));
		AppHost.await(() -> post(list(a), 0).getInt("like_count") == 1);
		// The row is fetched again rather than reused, because the list may bind a different view
		// once the like count comes back.
		assertEquals("1", text(row(list(a), post), R.id.tvLikesNumber));
		assertEquals(1, stored(post).getInt("you_like"));

		AppHost.logIn("feed_lbob");
		// After logging in as the post's owner, the newest notification is the like, sent by the
		// user who tapped.
		SafeJSONObject note = API.getMyNotifications().getJSONObject(0);
		assertEquals("like", note.getString("type"));
		assertEquals("feed_lann", note.getJSONObject("sender").getString("username"));
	}

	@Test
	public void favouriteAndUnfavouriteFromTheRow() throws Exception {
		double lat = 63.1;
		AppHost.signUp("feed_vbob");
		int post = AppHost.postPhoto("keep me", lat, LNG);
		AppHost.signUp("feed_vann");
		MainActivity a = feed(lat, 0);
		// The same button toggles, so the first click stores "Y" and the second, below, stores
		// "N"; each is awaited in the list and then checked on the service.
		row(list(a), post).findViewById(R.id.btnFavorite).performClick();
		AppHost.await(() -> post(list(a), 0).getString("you_favorite").equals("Y"));
		assertEquals("Y", stored(post).getString("you_favorite"));

		row(list(a), post).findViewById(R.id.btnFavorite).performClick();
		AppHost.await(() -> post(list(a), 0).getString("you_favorite").equals("N"));
		assertEquals("N", stored(post).getString("you_favorite"));
	}

	@Test
	public void enterInTheCommentBoxSendsItAndTheListShowsItWithEmoji() throws Exception {
		double lat = 64.1;
		AppHost.signUp("feed_mbob");
		int post = AppHost.postPhoto("say something", lat, LNG);
		AppHost.signUp("feed_mann");
		MainActivity a = feed(lat, 0);
		View row = row(list(a), post);
		((EditText) row.findViewById(R.id.editTextComment)).setText("Nice one \uD83D\uDE00\n");
		assertEquals("", ((EditText) row.findViewById(R.id.editTextComment)).getText().toString());
		ListView comments = (ListView) row.findViewById(R.id.listViewComments);
		AppHost.await(() -> comments.getAdapter().getCount() == 1);
		View line = comments.getAdapter().getView(0, null, comments);
		// The comments list prefixes the commenter's name with "@" and shows the emoji as typed.
		assertEquals("@feed_mann Nice one \uD83D\uDE00", text(line, R.id.tvComment));
		// The service keeps the comment in an encoded form, and EmojiHandler.decodeJava turns it
		// back into the typed text.
		assertEquals("Nice one \uD83D\uDE00", EmojiHandler.decodeJava(stored(post).getJSONArray("comments").getJSONObject(0).getString("comment")));
	}

	@Test
	public void moreMenuHidesOthersPostsDeletesOwnFlagsAndOpensMapScreens() throws Exception {
		double lat = 65.1;
		AppHost.signUp("feed_obob");
		int p1 = AppHost.postPhoto("one", lat, LNG), p2 = AppHost.postPhoto("two", lat, LNG), p3 = AppHost.postPhoto("three", lat, LNG);
		AppHost.signUp("feed_oann");
		int mine = AppHost.postPhoto("mine", lat, LNG);
		MainActivity a = feed(lat, 0);
		// The feed lists posts newest first, so the viewer's own post, made last, leads.
		assertEquals(Arrays.asList(mine, p3, p2, p1), ids(list(a)));
		row(list(a), mine).findViewById(R.id.tvFullname).performClick();
		// Building and destroying the started profile activity takes its intent off the queue and
		// checks that it can start from that intent.
		Robolectric.buildActivity(ProfileActivity.class, shadowOf(a).getNextStartedActivity()).setup().destroy();

		FeedItemHolder h = openMenu(a, p3);
		// The menu of another user's post offers no Delete.
		assertEquals(View.GONE, h.mItemDelete.getVisibility());
		h.mItemHide.performClick();
		// The confirmation dialog is built on the main activity's context.
		assertEquals(a, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
		confirm();
		AppHost.await(() -> list(a).getAdapter().getCount() == 3);
		assertEquals(Arrays.asList(mine, p2, p1), ids(list(a)));
		// Once hidden, the post is no longer returned to this user by the service, and the list
		// drops to 3.
		assertNull(stored(p3));

		h = openMenu(a, mine);
		// The menu of one's own post offers no Hide.
		assertEquals(View.GONE, h.mItemHide.getVisibility());
		h.mItemDelete.performClick();
		confirm();
		AppHost.await(() -> list(a).getAdapter().getCount() == 2);
		assertEquals(Arrays.asList(p2, p1), ids(list(a)));
		assertNull(stored(mine));

		openMenu(a, p2).mItemFlag.performClick();
		assertEquals("Just reported this post as inappropriate.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The pause gives this user's flag time to reach the service before two more accounts flag
		// the same post.
		AppHost.idle(300);
		for (String other : new String[] {"feed_oeve", "feed_ogus"}) {
			AppHost.signUp(other);
			assertTrue(API.setPostFlag(String.valueOf(p2)));
		}
		AppHost.logIn("feed_oann");
		// With the third flag in, the service no longer returns the post to the first flagger.
		assertNull(stored(p2));

		openMenu(a, p1).mItemSeeOnMap.performClick();
		AppHost.idle(100);
		assertTrue(top(a) instanceof SeeOnMapFragment);
		// Opening the map screen puts the chosen post into DataKeeper's mSelectedPost, which the
		// map screens read.
		assertEquals(String.valueOf(p1), DataKeeper.keeper().mSelectedPost.getString("postid"));
		a.getSupportFragmentManager().popBackStackImmediate();
		holder(row(list(a), p1)).mItemTakeMeHere.performClick();
		AppHost.idle(100);
		assertTrue(top(a) instanceof TakeMeHereFragment);
	}

	@Test
	public void videoPostPlaysTheServedVideoInViewOrOnPlayAndATapPausesAndResumes() throws Exception {
		double lat = 66.1;
		AppHost.signUp("feed_pbob");
		// Only these bytes are uploaded; the test never plays them.
		byte[] mp4 = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0}; // an MP4 file's first box: the player only gets the URL
		// The second upload is newer, so it is the one first in view and started on its own.
		int other = postVideo(mp4, lat), post = postVideo(mp4, lat);
		AppHost.signUp("feed_pann");
		MainActivity a = feed(lat, 0);
		FeedItemHolder h = holder(row(list(a), post));
		assertTrue(h.videoType);
		ShadowVideoView video = shadowOf(h.mVideoView);
		String served = stored(post).getString("video");
		assertEquals(served, video.getVideoPath()); // started as the row came into view
		// Clearing the path proves that the play button alone sets it again.
		h.mVideoView.setVideoPath("");
		h.mButtonPlay.performClick();
		assertEquals(served, video.getVideoPath());
		// Reading the served URL checks that the service returns exactly the uploaded bytes.
		try (InputStream in = new URL(served).openStream()) {
			assertTrue(Arrays.equals(mp4, in.readAllBytes()));
		}
		// Robolectric never prepares a real player, so the prepared listener is fired by hand to
		// start playback.
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		assertTrue(h.mVideoView.isPlaying());
		// A single tap waits out the double-tap delay inside taps(); the first tap pauses and the
		// second resumes.
		taps(h.mVideoView, 1);
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		taps(h.mVideoView, 1);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		ListView list = list(a); // the older video's play button while this one plays
		// The older video's row is built straight from the adapter, and its play button must stop
		// the playing view and take over the fragment's playingId.
		list.getAdapter().getView(ids(list).indexOf(other), null, list).findViewById(R.id.btnPlay).performClick();
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		assertEquals(String.valueOf(other), AppHost.privateField(AppHost.shownFragment(a, FeedsViewFragment.class), "playingId"));
		// Both videos are favourited on the service so the favourites screen lists them, and the
		// same switch is checked there.
		for (int v : new int[] {other, post}) assertTrue(API.setPostFavorite(String.valueOf(v), true)); // the same in the favourites
		ListView favs = favourites(a, post);
		ShadowVideoView first = shadowOf(holder(row(favs, post)).mVideoView);
		favs.getAdapter().getView(ids(favs).indexOf(other), null, favs).findViewById(R.id.btnPlay).performClick();
		assertEquals(ShadowVideoView.STOP, first.getCurrentVideoState());
		assertEquals(String.valueOf(other), AppHost.privateField(top(a), "playingId"));
	}

	@Test
	public void nameAvatarMentionAndTagLinksOpenProfileAndTagScreens() throws Exception {
		double lat = 67.1;
		String bob = AppHost.signUp("feed_kbob");
		// The caption holds a mention and a tag so that both become clickable spans.
		int post = AppHost.postPhoto("hello @feed_kbob #feedtag", lat, LNG);
		// The author likes their own post, so the tag screen can later show that favouriting
		// leaves like_count at 1.
		assertTrue(API.setPostLike(String.valueOf(post)));
		AppHost.signUp("feed_kann");
		MainActivity a = feed(lat, 0);
		View row = row(list(a), post);
		// The name and the avatar each start the profile activity with the author's user id.
		for (int id : new int[] {R.id.tvFullname, R.id.imgAvatar}) {
			row.findViewById(id).performClick();
			Intent profile = shadowOf(a).getNextStartedActivity();
			assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
			assertEquals(bob, profile.getStringExtra("user_id"));
		}
		TextView caption = (TextView) row.findViewById(R.id.tvCaption);
		link(caption, "@feed_kbob");
		Intent byName = shadowOf(a).getNextStartedActivity();
		// A mention carries only a user name, with an empty id, so the profile screen looks the
		// user up by name.
		assertEquals("", byName.getStringExtra("user_id"));
		assertEquals("feed_kbob", byName.getStringExtra("user_name"));

		link(caption, "#feedtag");
		AppHost.idle(100);
		assertTrue(top(a) instanceof PostsForTagFragment);
		// The tag screen fills its list asynchronously, so the adapter may still be null at first.
		ListView tagged = (ListView) top(a).getView().findViewById(R.id.listview_profile);
		AppHost.await(() -> tagged.getAdapter() != null && tagged.getAdapter().getCount() == 1);
		assertEquals(String.valueOf(post), post(tagged, 0).getString("postid"));
		row(tagged, post).findViewById(R.id.btnFavorite).performClick();
		AppHost.await(() -> post(tagged, 0).getString("you_favorite").equals("Y"));
		assertEquals(1, post(tagged, 0).getInt("like_count"));
	}

	@Test
	public void profileRowActionsHitTheTappedPostAndFavouriteKeepsTheLikeCount() throws Exception {
		double lat = 68.1;
		String bob = AppHost.signUp("feed_rbob");
		int older = AppHost.postPhoto("older", lat, LNG), newer = AppHost.postPhoto("newer", lat, LNG);
		assertTrue(API.setPostLike(String.valueOf(newer)));
		AppHost.signUp("feed_rann");
		Robolectric.buildActivity(AppStart.class).create();
		// The profile activity is opened for the other user by id, with an empty name.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_id", bob).putExtra("user_name", "");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		ListView list = (ListView) profile.findViewById(R.id.listview_profile);
		// Three items for two posts: the posts sit at positions 1 and 2, newest first, as the
		// asserted ids show.
		AppHost.await(() -> list.getAdapter().getCount() == 3);
		ListAdapter adapter = list.getAdapter();
		View row = adapter.getView(1, null, list);
		assertEquals(String.valueOf(newer), holder(row).feedPostId);
		row.findViewById(R.id.btnFavorite).performClick();
		// Favouriting the tapped row must change only that post and keep its like count, while the
		// older post stays "N" in the list and on the service.
		AppHost.await(() -> ((SafeJSONObject) adapter.getItem(1)).getString("you_favorite").equals("Y"));
		assertEquals(1, ((SafeJSONObject) adapter.getItem(1)).getInt("like_count"));
		assertEquals("N", ((SafeJSONObject) adapter.getItem(2)).getString("you_favorite"));
		assertEquals("N", stored(older).getString("you_favorite"));
	}

	@Test
	public void postDetailFromANotificationShowsPostCommentsAndAuthorsPostsAndTakesEveryAction() throws Exception {
		double lat = 69.1;
		String bob = AppHost.signUp("feed_dbob");
		int older = AppHost.postPhoto("older", lat, LNG), post = AppHost.postPhoto("detail #view", lat, LNG);
		File pic = AppHost.jpegFile("anon", 8, 8, 0);
		// A post by the same author sent as anonymous, so that its detail screen can be checked to
		// show no name.
		int anon = AppHost.upload(l -> new HttpUpload(l, pic.getPath(), "hush", "Test Place", String.valueOf(lat), String.valueOf(LNG), "0", "", "anonymous", "", "N", "N", "1.0", ""));
		AppHost.signUp("feed_dann");
		int mine = AppHost.postPhoto("my own", lat, LNG);
		// One comment is added before launch, so the header starts with a count of 1.
		assertTrue(API.writeComment(String.valueOf(post), "first").length() == 1);
		// With mNotifStatus 1 and mSelectedPostId set, the launch acts as if opened from a
		// notification: it shows that post's detail and resets the status to 0.
		DataKeeper.keeper().mNotifStatus = 1;
		DataKeeper.keeper().mSelectedPostId = String.valueOf(post);
		MainActivity a = feed(lat, 0);
		assertEquals(0, DataKeeper.keeper().mNotifStatus);
		View screen = shown((PostDetailFragment) top(a));
		GridView grid = (GridView) screen.findViewById(R.id.gridView);
		// The grid's item 0 is the header that shows the post itself.
		View header = grid.getAdapter().getView(0, null, grid);
		assertEquals("@feed_dbob", text(screen, R.id.tvTitle));
		assertEquals("detail #view", text(header, R.id.tvCaption));
		assertEquals("1", text(header, R.id.tvCommentsNumbers));
		// The grid reaches five items once the author's other posts have loaded in below the
		// header.
		AppHost.await(() -> grid.getAdapter().getCount() == 3 + 2);
		header.findViewById(R.id.tvFullname).performClick();
		assertEquals(bob, shadowOf(a).getNextStartedActivity().getStringExtra("user_id"));
		link((TextView) header.findViewById(R.id.tvCaption), "#view");
		AppHost.idle(100);
		assertTrue(top(a) instanceof PostsForTagFragment);
		a.getSupportFragmentManager().popBackStackImmediate();
		for (int item : new int[] {R.id.btn_SeeOnMap, R.id.btn_TakeMeHere}) {
			header.findViewById(item).performClick();
			AppHost.idle(100);
			assertTrue((item == R.id.btn_SeeOnMap ? SeeOnMapFragment.class : TakeMeHereFragment.class).isInstance(top(a)));
			assertEquals(String.valueOf(post), DataKeeper.keeper().mSelectedPost.getString("postid"));
			a.getSupportFragmentManager().popBackStackImmediate();
		}

		grid.performItemClick(null, 3, 0); // the author's newest post opens over this one, and Back comes here again
		AppHost.idle(100);
		shown((PostDetailFragment) top(a));
		a.getSupportFragmentManager().popBackStackImmediate();
		header.findViewById(R.id.btnMore).performClick();
		assertEquals(View.VISIBLE, header.findViewById(R.id.layout_more_menu).getVisibility());
		// A double tap on the header photo likes the post and shows the "+ 1" mark on the screen.
		taps(header.findViewById(R.id.imgPostPhoto), 2);
		assertEquals("+ 1", text(screen, R.id.tvLikePoint));
		AppHost.await(() -> text(header, R.id.tvLikesNumber).equals("1"));
		// The favourite button toggles, and each state is confirmed by the drawable the button is
		// created from and by the stored flag.
		for (int icon : new int[] {R.drawable.favorite_red, R.drawable.favorite_gray}) {
			header.findViewById(R.id.btnFavorite).performClick();
			AppHost.await(() -> shadowOf(header.findViewById(R.id.btnFavorite).getBackground()).getCreatedFromResId() == icon);
			assertEquals(icon == R.drawable.favorite_red ? "Y" : "N", stored(post).getString("you_favorite"));
		}
		((EditText) header.findViewById(R.id.editTextComment)).setText("wow \uD83D\uDE00\n");
		AppHost.await(() -> text(header, R.id.tvCommentsNumbers).equals("2"));
		SafeJSONObject after = stored(post);
		assertEquals(1, after.getInt("like_count"));
		// A new comment is stored first in the comments array, and the like from above is kept.
		assertEquals("wow \uD83D\uDE00", EmojiHandler.decodeJava(after.getJSONArray("comments").getJSONObject(0).getString("comment")));
		header.findViewById(R.id.btn_hide).performClick();
		confirm();
		// Hiding from the detail screen removes the post for this user and closes the screen.
		AppHost.await(() -> stored(post) == null && !(top(a) instanceof PostDetailFragment));

		View own = detail(a, mine);
		GridView ownGrid = (GridView) own.findViewById(R.id.gridView);
		View ownHeader = ownGrid.getAdapter().getView(0, null, ownGrid);
		assertEquals(View.GONE, ownHeader.findViewById(R.id.btn_hide).getVisibility());
		ownHeader.findViewById(R.id.btn_delete).performClick();
		confirm();
		AppHost.await(() -> stored(mine) == null && !(top(a) instanceof PostDetailFragment));

		// The anonymous post's title reads "Anonymous" in place of the author's name.
		assertEquals("Anonymous", text(detail(a, anon), R.id.tvTitle));
		a.getSupportFragmentManager().popBackStackImmediate();
		PostDetailFragment gone = new PostDetailFragment(), left = new PostDetailFragment();
		gone.postId = String.valueOf(mine); // deleted: its request fails
		AppUtilities.transferFragment(a, gone, true);
		AppHost.idle(100);
		// The request for the deleted post fails, and the screen must still take down its progress
		// bar.
		AppHost.await(() -> gone.getView().findViewById(R.id.progressBarNetwork).getVisibility() == View.GONE);
		a.getSupportFragmentManager().popBackStackImmediate();
		Object service = AppHost.privateField(AppHost.server(), "store"); // held: it answers once Back has closed the screen
		// While the test holds this lock, the service cannot answer, so Back can close the screen
		// before the reply comes.
		synchronized (service) {
			left.postId = String.valueOf(older); // Back before the post has come
			AppUtilities.transferFragment(a, left, true);
			AppHost.idle(100);
			a.getSupportFragmentManager().popBackStackImmediate();
			AppHost.await(() -> left.getActivity() == null);
		}
		// Once the lock is released, the late reply still lands in the detached fragment's
		// userData without failing.
		AppHost.await(() -> AppHost.privateField(left, "userData") != null);
		GridView olderGrid = (GridView) detail(a, older).findViewById(R.id.gridView);
		Fragment olderDetail = top(a);
		EditText comment = (EditText) olderGrid.getAdapter().getView(0, null, olderGrid).findViewById(R.id.editTextComment);
		// The same hold is used to close the screen after a comment is sent and before the
		// service's answer comes back.
		synchronized (service) {
			comment.setText("bye\n"); // Back before the sent comment has come back
			a.getSupportFragmentManager().popBackStackImmediate();
			AppHost.await(() -> olderDetail.getActivity() == null);
		}
		// The comment still reaches the service even though its screen is gone.
		AppHost.await(() -> stored(older).getJSONArray("comments").length() == 1);
		Thread.sleep(300); // the app's answer
		// The sleep and the idle let the app's late answer run on the main looper after the screen
		// has closed, so any failure there would end the test.
		AppHost.idle(100);
	}

	@Test
	public void swipeLeftOpensFavouritesAndSwipeRightOrBackClosesIt() throws Exception {
		double lat = 70.1;
		AppHost.signUp("feed_sbob");
		int liked = AppHost.postPhoto("fav", lat, LNG);
		assertTrue(API.setPostLike(String.valueOf(liked)));
		int other = AppHost.postPhoto("not fav yet", lat, LNG);
		AppHost.signUp("feed_sann");
		// Only one post is favourited at first, so the favourites screen opens with one row.
		assertTrue(API.setPostFavorite(String.valueOf(liked), true));
		MainActivity a = feed(lat, 0);
		ListView favs = favourites(a, other);
		assertEquals(Arrays.asList(liked), ids(favs));
		// A swipe right, from x 20 to x 300, on the favourites row closes that screen.
		move(holder(row(favs, liked)).mImageViewPostMain, 20, 50, 300, 50);
		AppHost.idle(100);
		assertTrue(top(a) instanceof FeedsViewFragment);

		row(list(a), other).findViewById(R.id.btnFavorite).performClick();
		AppHost.await(() -> post(list(a), 0).getString("you_favorite").equals("Y"));
		ListView both = favourites(a, other);
		// The post favourited last heads the favourites list.
		assertEquals(Arrays.asList(other, liked), ids(both));
		row(both, liked).findViewById(R.id.btnFavorite).performClick();
		AppHost.await(() -> post(both, 1).getString("you_favorite").equals("N"));
		// Unfavouriting inside the favourites screen keeps the row, now "N", and keeps its like
		// count.
		assertEquals(1, post(both, 1).getInt("like_count"));
		top(a).getView().findViewById(R.id.btn_back).performClick();
		AppHost.idle(100);
		assertTrue(top(a) instanceof FeedsViewFragment);
	}

	@Test
	public void firstFeedDisplayOnTheFirstVisitOffersProximity() throws Exception {
		double lat = 71.1;
		AppHost.signUp("feed_xbob");
		AppHost.postPhoto("near", lat, LNG);
		AppHost.postPhoto("near too", lat, LNG);
		AppHost.signUp("feed_xann");
		// A visit count of 1 makes the first feed display offer the proximity popup.
		MainActivity a = feed(lat, 1);
		AppHost.idle(100);
		assertEquals(1, shownWith(R.id.layout_proximity_popup));
		Dialog popup = shown(R.id.layout_proximity_popup);
		// The mile button toggles: from the 1 that feed() set, the first click stores 0 in
		// DataKeeper and the preferences, and the second click stores 1 again.
		popup.findViewById(R.id.btnProximityMile).performClick();
		assertEquals(0, DataKeeper.keeper().mProximity);
		assertEquals(0, AppHost.prefs().getInt("proximity", -1));
		popup.findViewById(R.id.btnProximityMile).performClick();
		assertEquals(1, AppHost.prefs().getInt("proximity", -1));

		a.showTabWithIndex(0);
		AppHost.await(() -> list(a).getAdapter().getCount() == 2);
		AppHost.idle(100);
		// Reloading the feed tab must not show the popup a second time, so exactly one showing
		// dialog still holds it.
		assertEquals(1, shownWith(R.id.layout_proximity_popup));
	}

	@Test
	public void rateUsOnTheTenthVisitOpensContactUsOrTheStore() throws Exception {
		double lat = 72.1;
		AppHost.signUp("feed_yann");
		AppHost.postPhoto("mine", lat, LNG);
		// A visit count of 10 brings up the rate-us popup.
		MainActivity a = feed(lat, 10);
		shown(R.id.layout_rateus_popup).findViewById(R.id.btnContactUs).performClick();
		AppHost.idle(100);
		assertTrue(top(a) instanceof ReportProblemViewFragment);

		// A second launch gives a fresh popup for the store button.
		MainActivity b = feed(lat, 10);
		shown(R.id.layout_rateus_popup).findViewById(R.id.btnGiveRating).performClick();
		Intent store = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE, store.getDataString());
	}

	@Test
	public void updatePromptShowsWhenTheProfilesAndroidVersionIsNewer() throws Exception {
		double lat = 73.1;
		String appVersion = DataKeeper.keeper().mCurVersion;
		try {
			// Each account reports the DataKeeper version at sign-up, so one reports 97.2 and the
			// viewing user 97.1.
			DataKeeper.keeper().mCurVersion = "97.2";
			AppHost.signUp("feed_unew");
			DataKeeper.keeper().mCurVersion = "97.1";
			AppHost.signUp("feed_uann");
			AppHost.postPhoto("mine", lat, LNG);
			MainActivity a = feed(lat, 0);
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			// The service offers the newest reported version, 97.2, which is above the viewer's
			// 97.1, so the prompt names it.
			assertTrue(shadowOf(prompt).getMessage().toString().startsWith("Nhere v.97.2 is now available."));
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppHost.idle(50);
			assertEquals(STORE, shadowOf(a).getNextStartedActivity().getDataString());
		} finally {
			// The service offers the newest version any client reported: both report "0" again.
			DataKeeper.keeper().mCurVersion = "0";
			AppHost.logIn("feed_uann");
			AppHost.logIn("feed_unew");
			DataKeeper.keeper().mCurVersion = appVersion;
		}
	}

	// ---- the host's hands ----

	/** MainActivity on tab 0 at lat with the visit count, once the feed is in; AppStart's onCreate sets the app up first. */
	private static MainActivity feed(double lat, int visits) {
		// Started before the preferences are written, as the API field is.
		AppHost.server();
		AppHost.prefs().edit().putString("latitude", String.valueOf(lat)).putString("longitude", String.valueOf(LNG))
				.putInt("visit_count", visits).putInt("proximity", 1).commit();
		// DataKeeper is set to match the preferences, since it holds its own copy of the values
		// the launch reads.
		DataKeeper.keeper().mProximity = 1;
		DataKeeper.keeper().m_bFirstOnFeeds = true;
		MainActivity a = AppHost.startMainActivity();
		// Returns only once the list has a row, so a caller must have posted near lat first or
		// this wait cannot succeed.
		AppHost.await(() -> list(a).getAdapter().getCount() > 0);
		return a;
	}

	private static ListView list(FragmentActivity a) {
		return (ListView) a.findViewById(R.id.listview_myworldfeeds);
	}

	private static Fragment top(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.framelayout_main);
	}

	private static SafeJSONObject post(ListView list, int i) {
		return (SafeJSONObject) list.getAdapter().getItem(i);
	}

	private static List<Integer> ids(ListView list) {
		List<Integer> ids = new ArrayList<>();
		// Post ids in adapter order, which the feed keeps newest first.
		for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(post(list, i).getInt("postid"));
		return ids;
	}

	/** The row of the post as the list shows it (scrolled to it). */
	private static View row(ListView list, int postId) {
		// Fails at once if the post is not in the adapter at all.
		int pos = ids(list).indexOf(postId);
		assertTrue(pos >= 0);
		list.setSelection(pos);
		// The idle lets the list lay out its children at the new selection.
		AppHost.idle(50);
		// Because ListView reuses child views, a child's index is not the adapter position, so the
		// row is matched by its holder's feedPostId.
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			if (tag instanceof FeedItemHolder && String.valueOf(postId).equals(((FeedItemHolder) tag).feedPostId))
				return list.getChildAt(i);
		}
		throw new AssertionError("row of " + postId + " not shown");
	}

	private static FeedItemHolder holder(View row) {
		return (FeedItemHolder) row.getTag();
	}

	private static FeedItemHolder openMenu(MainActivity a, int postId) {
		row(list(a), postId).findViewById(R.id.btnMore).performClick();
		// The row is looked up again after the click, in case the click rebound it.
		FeedItemHolder h = holder(row(list(a), postId));
		assertEquals(View.VISIBLE, h.mLayoutMoreMenu.getVisibility());
		return h;
	}

	/** Swipes left on the post's row in the feed; the favourites screen's list once it has loaded. */
	private static ListView favourites(MainActivity a, int postId) {
		// A left swipe, from x 300 to x 20, on the post's main image.
		move(holder(row(list(a), postId)).mImageViewPostMain, 300, 50, 20, 50);
		AppHost.idle(100);
		assertTrue(top(a) instanceof FavoritedFragment);
		ListView favs = (ListView) top(a).getView().findViewById(R.id.listview_posts);
		// The favourites list loads asynchronously, so its adapter may be null for a while.
		AppHost.await(() -> favs.getAdapter() != null && favs.getAdapter().getCount() > 0);
		return favs;
	}

	private static void confirm() {
		// Presses OK on the newest alert, the confirmation that hide and delete raise.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static View detail(MainActivity a, int postId) {
		PostDetailFragment pd = new PostDetailFragment();
		pd.postId = String.valueOf(postId);
		// Pushed onto the back stack, so popBackStackImmediate returns to the screen underneath.
		AppUtilities.transferFragment(a, pd, true);
		AppHost.idle(100);
		return shown(pd);
	}

	/** The post detail screen once its post has loaded. */
	private static View shown(PostDetailFragment pd) {
		// The title is filled only after the post arrives, so a non-empty title marks a loaded
		// screen.
		AppHost.await(() -> pd.getView() != null && !text(pd.getView(), R.id.tvTitle).isEmpty());
		return pd.getView();
	}

	private static SafeJSONObject stored(int postId) {
		// Reads the post as the acting user, and is null once the service no longer returns it to
		// that user.
		return API.getPostById(String.valueOf(postId));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static Dialog shown(int id) {
		// Robolectric keeps dialogs that were shown and later dismissed, so only those still
		// showing are considered.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(id) != null) return d;
		throw new AssertionError("no dialog");
	}

	/**
	 * Counts the showing dialogs that hold the layout, so a popup shown twice gives 2.
	 */
	private static int shownWith(int id) {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(id) != null) n++;
		return n;
	}

	private static void link(TextView tv, String link) {
		Spanned text = (Spanned) tv.getText();
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(link)) {
				span.onClick(tv);
				return;
			}
		throw new AssertionError("no link " + link);
	}

	private static void touch(View v, long down, long at, int action, float x, float y) {
		// Meta state 0, and the event is recycled after dispatch because obtain takes it from a
		// shared pool.
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** n taps 100 ms apart (two make a double tap); a single tap is confirmed after the double-tap wait. */
	private static void taps(View v, int n) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < n; i++) {
			// With n 2, the downs come at t and t + 100 and the ups at t + 30 and t + 130.
			touch(v, t + i * 100, t + i * 100, MotionEvent.ACTION_DOWN, 20, 20);
			touch(v, t + i * 100, t + i * 100 + 30, MotionEvent.ACTION_UP, 20, 20);
		}
		// A double tap needs no wait, while a single tap needs 400 ms of idle to pass the
		// double-tap timeout.
		AppHost.idle(n == 1 ? 400 : 0);
	}

	private static void move(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, x0, y0);
		// Five evenly spaced moves 10 ms apart: from x 300 to x 20 they land at 244, 188, 132, 76
		// and 20.
		for (int i = 1; i <= 5; i++) touch(v, t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
		touch(v, t, t + 60, MotionEvent.ACTION_UP, x1, y1);
		// The idle lets the gesture's handlers run before the caller checks the result.
		AppHost.idle(50);
	}

	/** Posts a video as the signed-in user through HttpUpload's video constructor, as the feed's upload does. */
	private static int postVideo(byte[] mp4, double lat) throws Exception {
		File thumb = File.createTempFile("thumb", ".jpg"), video = File.createTempFile("clip", ".mp4");
		try (java.io.OutputStream out = Files.newOutputStream(thumb.toPath())) {
			// A blank 32 by 32 bitmap, saved as JPEG, serves as the thumbnail.
			Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Files.write(video.toPath(), mp4);
		// The time argument is in whole seconds since the epoch.
		int postId = AppHost.upload(listener -> new HttpUpload(listener, thumb.getPath(), video.getPath(), "my clip", "Test Place", String.valueOf(lat),
				String.valueOf(LNG), String.valueOf(System.currentTimeMillis() / 1000), "", "public", "", "N", "N", "1.0", ""));
		// A positive id means the upload produced a post.
		assertTrue(postId > 0);
		return postId;
	}
}
