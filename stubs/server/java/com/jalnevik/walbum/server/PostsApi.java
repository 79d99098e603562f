// Part of the stand-in for the app's PHP web service (see WalbumServer): walbum/* (posting, likes,
// favourites, comments, hide, flag, edit, reports), the posts side of profile/*, search/* and hot/*.
package com.jalnevik.walbum.server;

import static com.jalnevik.walbum.server.WalbumServer.arr;
import static com.jalnevik.walbum.server.WalbumServer.fail;
import static com.jalnevik.walbum.server.WalbumServer.obj;
import static com.jalnevik.walbum.server.WalbumServer.ok;

import com.jalnevik.walbum.server.Store.Comment;
import com.jalnevik.walbum.server.Store.Post;
import com.jalnevik.walbum.server.Store.Report;
import com.jalnevik.walbum.server.Store.User;
import com.jalnevik.walbum.server.WalbumServer.Api;
import com.jalnevik.walbum.server.WalbumServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PostsApi {
	private static final int PAGE = 20;
	/** hot/*: posts and people within this many miles of the given point count as near. */
	private static final double HOT_MILES = 50;
	/** hot/new_nearby_people: accounts younger than this many days. */
	private static final long NEW_DAYS = 30;

	private final Store store;
	private final AccountApi account;

	PostsApi(WalbumServer server, AccountApi account) {
		this.store = server.store;
		this.account = account;
	}

	void register(Map<String, Api> signedIn) {
		signedIn.put("walbum/post_photo", (r, me) -> post(r, me, false));
		signedIn.put("walbum/post_video", (r, me) -> post(r, me, true));
		signedIn.put("walbum/get_post_by_id", (r, me) -> {
			Post p = visible(r, me);
			return p == null ? fail("Post not found") : ok(store.postJson(me, p));
		});
		signedIn.put("walbum/like_set", this::like);
		signedIn.put("walbum/favorite_set", (r, me) -> favorite(r, me, true));
		signedIn.put("walbum/favorite_unset", (r, me) -> favorite(r, me, false));
		signedIn.put("walbum/comment_write", this::comment);
		signedIn.put("walbum/hide_set", (r, me) -> {
			Post p = visible(r, me);
			if (p == null || p.userId == me.id)
				return fail(p == null ? "Post not found" : "You can't hide your own post");
			p.hiddenFor.add(me.id);
			return ok(null);
		});
		signedIn.put("walbum/flag_set", (r, me) -> {
			Post p = visible(r, me);
			if (p == null || p.userId == me.id)
				return fail(p == null ? "Post not found" : "You can't flag your own post");
			p.flags.put(me.id, r.has("type") ? r.get("type") : "spam");
			return ok(null);
		});
		signedIn.put("walbum/edit_post", this::editPost);
		signedIn.put("walbum/report_to_admins", this::report);
		signedIn.put("profile/delete_post", this::deletePost);
		signedIn.put("profile/my_walbums", this::userPosts);
		signedIn.put("search/posts", this::searchPosts);
		signedIn.put("search/all", this::searchAll);
		signedIn.put("search/search_by_keyword", (r, me) ->
				ok(obj("users", account.users(me, matchingUsers(me, r.get("keyword"))))));
		signedIn.put("search/search_users_by_phones", this::byPhones);
		signedIn.put("search/get_users_to_follow", (r, me) -> toFollow(me, "", 0, r.i("count", 10)));
		signedIn.put("search/search_users_to_follow", (r, me) ->
				toFollow(me, r.get("keyword"), r.i("lastindex", 0), r.i("count", 10)));
		signedIn.put("hot/trending_hashtags_by_distance", this::trending);
		signedIn.put("hot/explore_people", (r, me) -> people(r, me, false));
		signedIn.put("hot/new_nearby_people", (r, me) -> people(r, me, true));
	}

	private Post visible(Req r, User me) {
		Post p = store.posts.get(r.i("postid", 0));
		return p != null && store.canSee(me, p) ? p : null;
	}

	private Post own(Req r, User me) {
		Post p = store.posts.get(r.i("postid", 0));
		return p != null && p.userId == me.id ? p : null;
	}

	// ---- posting ----

	private JSONObject post(Req r, User me, boolean video) throws Exception {
		byte[] image = r.files.get(video ? "thumb" : "photo");
		if (image == null || video && !r.files.containsKey("video"))
			return fail(video ? "No video or thumbnail" : "No photo");
		Post p = store.addPost(me);
		p.type = video ? "video" : "photo";
		p.photo = store.saveImage(image, p.type, "_thumb.jpg", 320);
		if (video) {
			p.video = store.saveFile(r.files.get("video"), "video", ".mp4");
			p.videoTime = r.i("video_time", 0);
			p.width = r.i("width", 0);
			p.height = r.i("height", 0);
		}
		p.contents = r.get("contents");
		p.location = r.get("location");
		p.lat = r.d("latitude", -200);
		p.lng = r.d("longitude", -200);
		p.takenAt = r.get("created_at");
		p.categories = r.get("categories");
		p.visibility = r.get("visibility").equals("anonymous") ? "anonymous" : "public";
		p.leaveMap = yn(r.get("leave_map"));
		p.shareFacebook = yn(r.get("share_facebook"));
		p.shareTwitter = yn(r.get("share_twitter"));
		p.boost = r.d("boost_distance", 0);
		p.publishTime = r.get("publish_requested_time");
		int points = newPostPoints(me, p);
		me.points += points;
		store.notifyMentions(me, p, p.contents, "a " + p.type);
		return ok(obj("postid", p.id, "points", points, "photo", p.photo, "video", p.video));
	}

	private static String yn(String v) {
		return v.equals("Y") ? "Y" : "N";
	}

	/**
	 * Points for a new post (the app's guide popups): 5 near home, 100 within 50 miles of the
	 * poster's last known location, 500 within 100 miles, 1000 farther.
	 */
	private static int newPostPoints(User me, Post p) {
		if (!Store.known(me.lat, me.lng) || !Store.known(p.lat, p.lng))
			return 5;
		double d = Store.miles(me.lat, me.lng, p.lat, p.lng);
		return d < 1 ? 5 : d < 50 ? 100 : d < 100 ? 500 : 1000;
	}

	/** A like gives the liker 1 point and the author 2. */
	private JSONObject like(Req r, User me) {
		Post p = visible(r, me);
		if (p == null)
			return fail("Post not found");
		if (!p.likes.add(me.id))
			return fail("You already like this post");
		User author = store.users.get(p.userId);
		if (author != me) {
			me.points += 1;
			author.points += 2;
		}
		store.notify(author, me, "like", p, me.username + " liked your " + p.type + ".", "");
		return ok(obj("like_count", p.likes.size()));
	}

	private JSONObject favorite(Req r, User me, boolean set) {
		Post p = visible(r, me);
		if (p == null)
			return fail("Post not found");
		if (set ? !p.favorites.add(me.id) : !p.favorites.remove(me.id))
			return fail(set ? "Already in your favorites" : "Not in your favorites");
		if (set)
			store.notify(store.users.get(p.userId), me, "favorite", p, me.username + " added your " + p.type + " to favorites.", "");
		return ok(null);
	}

	private JSONObject comment(Req r, User me) {
		Post p = visible(r, me);
		if (p == null)
			return fail("Post not found");
		if (!r.has("comment"))
			return fail("Comment is empty");
		Comment c = new Comment();
		c.userId = me.id;
		c.text = r.get("comment");
		p.comments.add(c);
		store.notify(store.users.get(p.userId), me, "comment", p,
				me.username + " commented on your " + p.type + ": " + c.text.replace("&", "&amp;").replace("<", "&lt;"), "");
		store.notifyMentions(me, p, c.text, "a comment");
		return ok(obj("comments", store.commentsJson(p), "comment_count", p.comments.size()));
	}

	/** NherePLUS posts: caption, place, boost radius and schedule. */
	private JSONObject editPost(Req r, User me) throws Exception {
		Post p = own(r, me);
		if (p == null)
			return fail("Post not found");
		p.contents = r.get("contents");
		p.lat = r.d("latitude", p.lat);
		p.lng = r.d("longitude", p.lng);
		p.boost = r.d("boost_distance", p.boost);
		p.publishTime = r.get("publish_requested_time");
		return ok(store.postJson(me, p));
	}

	private JSONObject deletePost(Req r, User me) {
		Post p = own(r, me);
		if (p == null)
			return fail("Post not found");
		store.posts.remove(p.id);
		store.notifications.removeIf(n -> n.postId == p.id);
		store.deleteFile(p.photo);
		store.deleteFile(p.video);
		return ok(null);
	}

	private JSONObject report(Req r, User me) throws Exception {
		if (!r.has("message"))
			return fail("Message is empty");
		Report rep = new Report();
		rep.userId = me.id;
		rep.message = r.get("message");
		if (r.files.containsKey("attachment")) {
			rep.attachment = store.files.resolve("report_" + (store.reports.size() + 1) + ".jpg");
			Files.write(rep.attachment, r.files.get("attachment"));
		}
		store.reports.add(rep);
		return ok("Thanks, your report was sent", null);
	}

	// ---- lists of posts ----

	/** A user's posts, newest first, older than lastid when given (others' anonymous ones left out). */
	private JSONObject userPosts(Req r, User me) throws Exception {
		int uid = r.i("profile_userid", 0), lastId = r.i("lastid", 0);
		List<JSONObject> out = new ArrayList<>();
		for (Post p : reversed())
			if (p.userId == uid && (lastId <= 0 || p.id < lastId) && store.canSee(me, p)
					&& (!p.anonymous() || uid == me.id) && out.size() < PAGE)
				out.add(store.postJson(me, p));
		return ok(arr(out));
	}

	private List<Post> reversed() {
		List<Post> list = new ArrayList<>(store.posts.values());
		Collections.reverse(list);
		return list;
	}

	/**
	 * search/posts: one query over the stored posts with PostsFilter's conditions. Distances are in
	 * feet around lat/long. Paging: msg is the newest post id at the first load ("lastid"); a
	 * lastindex n > 0 asks for the posts [n-20, n) older than it, a negative one for the posts newer
	 * than it, oldest first from -n-20 (returned newest first). summary (map) asks for all at once.
	 */
	private JSONObject searchPosts(Req r, User me) throws Exception {
		String scope = r.has("scope") ? r.get("scope") : "public";
		double lat = r.d("lat", -200), lng = r.d("long", -200);
		double dist = r.d("distance", 0), distMin = r.d("distance_min", 0);
		double anonDist = r.d("anonymous_distance", dist), anonMin = r.d("anonymous_distance_min", distMin);
		boolean anonymous = !r.get("anonymous").equals("N"), popular = r.get("popular").equals("Y");
		long start = r.l("starttime", 0), end = r.l("endtime", 0);
		String query = r.get("query").toLowerCase(), place = r.get("place").toLowerCase();
		String tag = r.get("tag_id").replaceFirst("^#", "").toLowerCase();
		boolean box = r.has("ne_lat") && r.has("ne_long") && r.has("sw_lat") && r.has("sw_long");
		double neLat = r.d("ne_lat", 90), neLng = r.d("ne_long", 180), swLat = r.d("sw_lat", -90), swLng = r.d("sw_long", -180);
		int lastId = r.i("lastid", 0), lastIndex = r.i("lastindex", 0);
		int top = lastId > 0 ? lastId : store.lastPostId();

		List<Post> found = new ArrayList<>();
		for (Post p : store.posts.values()) {
			User author = store.users.get(p.userId);
			boolean mine = p.userId == me.id;
			if (!store.canSee(me, p) || p.anonymous() && !anonymous)
				continue;
			if (scope.equals("me") && !mine || scope.equals("favorites") && !p.favorites.contains(me.id)
					|| scope.equals("follow") && !store.following(me, p.userId))
				continue;
			boolean near = true;
			if (Store.known(lat, lng)) {
				double feet = Store.known(p.lat, p.lng) ? Store.miles(lat, lng, p.lat, p.lng) * 5280 : Double.MAX_VALUE;
				double max = p.anonymous() ? anonDist : dist, min = p.anonymous() ? anonMin : distMin;
				near = (max <= 0 || feet <= max) && (min <= 0 || feet >= min);
			}
			boolean ownCircle = mine || !p.anonymous() && store.following(me, p.userId);
			if (!near && !(scope.equals("myfeed") && ownCircle))
				continue;
			if (start > 0 && p.created < start || end > 0 && p.created > end)
				continue;
			if (!query.isEmpty() && !(p.contents.toLowerCase().contains(query) || p.location.toLowerCase().contains(query)
					|| !p.anonymous() && author.username.toLowerCase().contains(query)))
				continue;
			if (!place.isEmpty() && !p.location.toLowerCase().contains(place)
					|| !tag.isEmpty() && !Store.tags(p.contents).contains(tag)
					|| r.get("plus_only").equals("Y") && !p.plus())
				continue;
			if (box && !(p.lat >= swLat && p.lat <= neLat
					&& (swLng <= neLng ? p.lng >= swLng && p.lng <= neLng : p.lng >= swLng || p.lng <= neLng)))
				continue;
			found.add(p);
		}

		List<Post> page = new ArrayList<>();
		if (lastIndex >= 0) {
			for (Post p : found)
				if (p.id <= top)
					page.add(p);
			page.sort(Comparator.comparingInt((Post p) -> popular ? -p.likes.size() : 0).thenComparingInt(p -> -p.id));
			int from = lastIndex == 0 ? 0 : lastIndex - PAGE, to = r.has("summary") && lastIndex == 0 ? page.size() : from + PAGE;
			page = window(page, from, to);
		} else {
			for (Post p : found)
				if (p.id > top)
					page.add(p);
			int from = -lastIndex - PAGE;
			page = window(page, from, from + PAGE);
			Collections.reverse(page);
		}
		List<JSONObject> out = new ArrayList<>();
		for (Post p : page)
			out.add(store.postJson(me, p));
		return ok(String.valueOf(top), arr(out));
	}

	private static <T> List<T> window(List<T> list, int from, int to) {
		from = Math.max(0, from);
		return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(to, list.size())));
	}

	// ---- people and tags ----

	private List<User> matchingUsers(User me, String keyword) {
		String k = keyword.toLowerCase().replaceFirst("^@", "");
		List<User> list = new ArrayList<>();
		for (User u : store.users.values())
			if (u != me && (u.username.toLowerCase().contains(k) || u.fullname.toLowerCase().contains(k)))
				list.add(u);
		return list;
	}

	/** search/all: type top (some of each), people, tags or places. */
	private JSONObject searchAll(Req r, User me) throws Exception {
		String type = r.get("type"), q = r.get("query").toLowerCase();
		int limit = type.equals("top") ? 5 : 50;
		List<JSONObject> out = new ArrayList<>();
		if (type.equals("top") || type.equals("people"))
			for (User u : matchingUsers(me, q))
				if (out.size() < limit)
					out.add(obj("type", "people", "userid", u.id, "username", u.username, "fullname", u.fullname,
							"avatar", u.avatar, "is_following", store.isFollowing(me, u)));
		Map<String, Integer> tags = new LinkedHashMap<>(), places = new LinkedHashMap<>();
		for (Post p : reversed())
			if (store.canSee(me, p)) {
				for (String t : Store.tags(p.contents))
					if (t.contains(q.replaceFirst("^#", "")))
						tags.merge(t, 1, Integer::sum);
				if (!p.location.isEmpty() && p.location.toLowerCase().contains(q))
					places.merge(p.location, 1, Integer::sum);
			}
		if (type.equals("top") || type.equals("tags"))
			for (Map.Entry<String, Integer> e : top(tags, limit))
				out.add(obj("type", "tag", "name", "#" + e.getKey(), "medias", e.getValue()));
		if (type.equals("top") || type.equals("places"))
			for (Map.Entry<String, Integer> e : top(places, limit))
				out.add(obj("type", "place", "place", e.getKey(), "count", e.getValue()));
		return ok(arr(out));
	}

	private static List<Map.Entry<String, Integer>> top(Map<String, Integer> counts, int limit) {
		List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
		list.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
		return window(list, 0, limit);
	}

	/** Users whose phone (digits as the app strips them) is in the comma-separated list. */
	private JSONObject byPhones(Req r, User me) throws Exception {
		List<String> phones = new ArrayList<>();
		for (String p : r.get("phones").split(","))
			if (!strip(p).isEmpty())
				phones.add(strip(p));
		List<JSONObject> out = new ArrayList<>();
		for (User u : store.users.values())
			if (u != me && phones.contains(strip(u.phone)))
				out.add(store.userJson(me, u).put("phone", u.phone));
		return ok(arr(out));
	}

	private static String strip(String phone) {
		return phone.replace("(", "").replace(")", "").replace("-", "").replace(" ", "").trim();
	}

	/** People to follow: not yet followed or requested, best known (followers, points) first. */
	private JSONObject toFollow(User me, String keyword, int from, int count) throws Exception {
		List<User> list = new ArrayList<>();
		for (User u : matchingUsers(me, keyword))
			if (!keyword.isEmpty() || store.follow(me.id, u.id) == null)
				list.add(u);
		list.sort(Comparator.comparingInt((User u) -> -store.followers(u)).thenComparingInt(u -> -u.points)
				.thenComparingInt(u -> u.id));
		return ok(account.users(me, window(list, from, from + count)));
	}

	/** Hashtags counted from the contents of the visible posts (near lat/long when known), most used first. */
	private JSONObject trending(Req r, User me) throws Exception {
		double lat = r.d("lat", -200), lng = r.d("long", -200);
		boolean extended = r.get("extended").equals("Y");
		Map<String, List<Post>> byTag = new LinkedHashMap<>();
		for (Post p : reversed())
			if (store.canSee(me, p) && (!Store.known(lat, lng)
					|| Store.known(p.lat, p.lng) && Store.miles(lat, lng, p.lat, p.lng) <= HOT_MILES))
				for (String t : Store.tags(p.contents))
					byTag.computeIfAbsent(t, k -> new ArrayList<>()).add(p);
		List<Map.Entry<String, List<Post>>> list = new ArrayList<>(byTag.entrySet());
		list.sort(Comparator.comparingInt((Map.Entry<String, List<Post>> e) -> -e.getValue().size()));
		List<JSONObject> out = new ArrayList<>();
		for (Map.Entry<String, List<Post>> e : window(list, 0, PAGE)) {
			JSONObject o = obj("tag", "#" + e.getKey(), "count", e.getValue().size());
			if (extended)
				o.put("medias", thumbs(window(e.getValue(), 0, 6)));
			else
				o.put("media", thumb(e.getValue().get(0)));
			out.add(o);
		}
		return ok(arr(out));
	}

	private JSONObject thumb(Post p) {
		return obj("postid", p.id, "type", p.type, "photo", p.photo, "registed", Store.since(p.created),
				"latitude", p.lat, "longitude", p.lng);
	}

	private JSONArray thumbs(List<Post> posts) {
		List<JSONObject> out = new ArrayList<>();
		for (Post p : posts)
			out.add(thumb(p));
		return arr(out);
	}

	/**
	 * explore_people: others with posts, nearest to lat/long first, then by points.
	 * new_nearby_people: accounts of the last NEW_DAYS days within HOT_MILES, not followed yet.
	 * Each comes with its latest posts.
	 */
	private JSONObject people(Req r, User me, boolean newOnly) throws Exception {
		double lat = r.d("lat", -200), lng = r.d("long", -200);
		boolean centre = Store.known(lat, lng);
		List<User> list = new ArrayList<>();
		Map<Integer, List<Post>> postsOf = new LinkedHashMap<>();
		for (Post p : reversed())
			if (store.canSee(me, p) && !p.anonymous())
				postsOf.computeIfAbsent(p.userId, k -> new ArrayList<>()).add(p);
		for (User u : store.users.values()) {
			boolean near = !centre || Store.known(u.lat, u.lng) && Store.miles(lat, lng, u.lat, u.lng) <= HOT_MILES;
			if (u == me || (newOnly ? !near || Store.now() - u.created > NEW_DAYS * 86400 || store.follow(me.id, u.id) != null
					: !postsOf.containsKey(u.id)))
				continue;
			list.add(u);
		}
		list.sort(Comparator.comparingDouble((User u) -> centre && Store.known(u.lat, u.lng)
				? Store.miles(lat, lng, u.lat, u.lng) : Double.MAX_VALUE).thenComparingInt(u -> -u.points));
		List<JSONObject> out = new ArrayList<>();
		for (User u : window(list, 0, PAGE))
			out.add(store.userJson(me, u).put("posts", thumbs(window(postsOf.getOrDefault(u.id, new ArrayList<>()), 0, 6))));
		return ok(arr(out));
	}
}
