// Part of the stand-in for the app's PHP web service (see WalbumServer): the data kept in memory, the
// uploaded files in a temporary folder, and the JSON shapes of users, posts, comments and notifications.
package com.jalnevik.walbum.server;

import static com.jalnevik.walbum.server.WalbumServer.arr;
import static com.jalnevik.walbum.server.WalbumServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Store {

	/** The per-user options the settings screens read and change_option/change_options write. */
	static final String[] OPTIONS = {"push_like", "push_favorite", "push_share", "push_comment", "push_follow",
			"push_mention", "push_message", "push_post_from_follower", "push_my_location",
			"push_following_location", "show_location_on_map"};
	static final Pattern TAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
	static final Pattern MENTION = Pattern.compile("@([A-Za-z0-9_.]+)");
	static final int FLAGS_TO_HIDE = 3;

	static final class User {
		int id;
		String username, password, fullname = "", email = "", phone = "", bio = "", url = "", location = "",
				gender = "", avatar = "", pub = "Y", security, device = "", version = "", timezone = "",
				facebookToken = "", twitterToken = "", twitterSecret = "", twitterId = "", resetToken;
		double lat = -200, lng = -200;
		long created = now();
		int points, newPostsSeenId;
		final Map<String, String> options = new LinkedHashMap<>();
	}

	static final class Post {
		int id, userId, videoTime, width, height;
		String type, photo, video = "", contents = "", location = "", categories = "", visibility = "public",
				leaveMap = "N", shareFacebook = "N", shareTwitter = "N", publishTime = "", takenAt = "";
		double lat = -200, lng = -200, boost;
		long created = now();
		final Set<Integer> likes = new HashSet<>(), favorites = new HashSet<>(), hiddenFor = new HashSet<>();
		final Map<Integer, String> flags = new TreeMap<>();
		final List<Comment> comments = new ArrayList<>();

		boolean anonymous() {
			return "anonymous".equals(visibility);
		}

		/** NherePLUS post: one shown on a schedule ("start-end,start-end") in a boosted radius. */
		boolean plus() {
			return !publishTime.isEmpty() && !publishTime.contains("[|]");
		}
	}

	static final class Comment {
		int userId;
		String text;
		long created = now();
	}

	static final class Follow {
		int follower, followee, sincePostId;
		boolean accepted;
	}

	static final class Notification {
		int id, userId, senderId, postId;
		String type, message, status = "";
		long created = now();
		boolean read;
	}

	static final class Report {
		int userId;
		String message;
		Path attachment;
		long created = now();
	}

	final Map<Integer, User> users = new TreeMap<>();
	final Map<Integer, Post> posts = new TreeMap<>();
	final List<Follow> follows = new ArrayList<>();
	final List<Notification> notifications = new ArrayList<>();
	final List<Report> reports = new ArrayList<>();
	final Path files;
	final String filesUrl;
	private int nextUserId = 1, nextPostId = 1, nextNotificationId = 1, nextFileId = 1;
	private final SecureRandom random = new SecureRandom();

	Store(Path files, String filesUrl) {
		this.files = files;
		this.filesUrl = filesUrl;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	String token() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	// ---- users and follows ----

	User addUser(String username, String password) {
		User u = new User();
		u.id = nextUserId++;
		u.username = username;
		u.password = password;
		u.security = token();
		for (String o : OPTIONS)
			u.options.put(o, "Y");
		users.put(u.id, u);
		return u;
	}

	User byUsername(String name) {
		for (User u : users.values())
			if (u.username.equalsIgnoreCase(name))
				return u;
		return null;
	}

	/** "valid", or why the name can't be used. */
	String checkUsername(String name, User self) {
		if (name.isEmpty())
			return "Username is required";
		if (!name.matches("[A-Za-z0-9_.]{3,30}"))
			return "Username must be 3 to 30 letters, digits, '_' or '.'";
		User other = byUsername(name);
		return other != null && other != self ? "Username is already taken" : "valid";
	}

	/** A free username made from a wanted one (social sign-ups). */
	String freeUsername(String wanted) {
		String base = wanted.replaceAll("[^A-Za-z0-9_.]", "");
		if (base.length() < 3)
			base = "user" + base;
		String name = base;
		for (int n = 2; byUsername(name) != null; n++)
			name = base + n;
		return name;
	}

	Follow follow(int follower, int followee) {
		for (Follow f : follows)
			if (f.follower == follower && f.followee == followee)
				return f;
		return null;
	}

	/** Y (following), P (request pending) or N. */
	String isFollowing(User viewer, User u) {
		Follow f = viewer == null ? null : follow(viewer.id, u.id);
		return f == null ? "N" : f.accepted ? "Y" : "P";
	}

	boolean following(User viewer, int userId) {
		Follow f = follow(viewer.id, userId);
		return f != null && f.accepted;
	}

	int followers(User u) {
		int n = 0;
		for (Follow f : follows)
			if (f.followee == u.id && f.accepted)
				n++;
		return n;
	}

	int followings(User u) {
		int n = 0;
		for (Follow f : follows)
			if (f.follower == u.id && f.accepted)
				n++;
		return n;
	}

	// ---- posts ----

	Post addPost(User u) {
		Post p = new Post();
		p.id = nextPostId++;
		p.userId = u.id;
		posts.put(p.id, p);
		return p;
	}

	int lastPostId() {
		return nextPostId - 1;
	}

	/** Whether the viewer may see the post: not hidden or flagged away, and private authors only to followers. */
	boolean canSee(User viewer, Post p) {
		if (p.userId == viewer.id)
			return true;
		if (p.hiddenFor.contains(viewer.id) || p.flags.size() >= FLAGS_TO_HIDE)
			return false;
		User author = users.get(p.userId);
		return p.anonymous() || "Y".equals(author.pub) || following(viewer, author.id);
	}

	static List<String> tags(String text) {
		List<String> tags = new ArrayList<>();
		Matcher m = TAG.matcher(text);
		while (m.find())
			if (!tags.contains(m.group(1).toLowerCase()))
				tags.add(m.group(1).toLowerCase());
		return tags;
	}

	// ---- notifications ----

	void notify(User to, User from, String type, Post post, String message, String status) {
		if (to == null || to.id == from.id)
			return;
		Notification n = new Notification();
		n.id = nextNotificationId++;
		n.userId = to.id;
		n.senderId = from.id;
		n.postId = post == null ? 0 : post.id;
		n.type = type;
		n.message = message;
		n.status = status;
		notifications.add(n);
	}

	/** Mention notifications for each @username in a post's contents or a comment. */
	void notifyMentions(User from, Post post, String text, String where) {
		Matcher m = MENTION.matcher(text);
		Set<Integer> done = new HashSet<>();
		while (m.find()) {
			User to = byUsername(m.group(1));
			if (to != null && done.add(to.id))
				notify(to, from, "mention", post, from.username + " mentioned you in " + where + ".", "");
		}
	}

	// ---- files ----

	/** Stores an upload as name.ext plus its thumbnail name.ext + thumbSuffix; returns its URL. */
	String saveImage(byte[] data, String prefix, String thumbSuffix, int thumbSize) throws IOException {
		String name = prefix + "_" + nextFileId++ + ".jpg";
		Files.write(files.resolve(name), data);
		Files.write(files.resolve(name + thumbSuffix), thumbnail(data, thumbSize));
		return filesUrl + name;
	}

	String saveFile(byte[] data, String prefix, String ext) throws IOException {
		String name = prefix + "_" + nextFileId++ + ext;
		Files.write(files.resolve(name), data);
		return filesUrl + name;
	}

	void deleteFile(String url) {
		if (url == null || !url.startsWith(filesUrl))
			return;
		String name = url.substring(filesUrl.length());
		try {
			Files.deleteIfExists(files.resolve(name));
			Files.deleteIfExists(files.resolve(name + "_thumb.jpg"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The image scaled to fit size x size as JPEG; the bytes unchanged if they are no image. */
	static byte[] thumbnail(byte[] data, int size) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
			if (src == null)
				return data;
			double s = Math.min(1.0, (double) size / Math.max(src.getWidth(), src.getHeight()));
			int w = Math.max(1, (int) (src.getWidth() * s)), h = Math.max(1, (int) (src.getHeight() * s));
			BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = dst.createGraphics();
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(dst, "jpg", out);
			return out.toByteArray();
		} catch (IOException | RuntimeException e) {
			return data;
		}
	}

	// ---- geography and time ----

	static boolean known(double lat, double lng) {
		return Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
	}

	static double miles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Time since, short: "12s", "5m", "3h", "2d", "4w". */
	static String since(long t) {
		long s = Math.max(0, now() - t);
		return s < 60 ? s + "s" : s < 3600 ? s / 60 + "m" : s < 86400 ? s / 3600 + "h"
				: s < 604800 ? s / 86400 + "d" : s / 604800 + "w";
	}

	// ---- JSON views ----

	/** A user as another user sees it; everything (settings, security) when the viewer is the user. */
	JSONObject userJson(User viewer, User u) throws Exception {
		int pictures = 0, videos = 0;
		for (Post p : posts.values())
			if (p.userId == u.id)
				if ("video".equals(p.type))
					videos++;
				else
					pictures++;
		JSONObject o = obj("userid", u.id, "username", u.username, "fullname", u.fullname, "avatar", u.avatar,
				"bio", u.bio, "url", u.url, "location", u.location, "gender", u.gender, "public", u.pub,
				"latitude", u.lat, "longitude", u.lng, "points", u.points, "followers", followers(u),
				"followings", followings(u), "pictures", pictures, "videos", videos, "media_count", pictures + videos,
				"is_following", isFollowing(viewer, u), "registed", since(u.created));
		if (viewer != null && viewer.id == u.id) {
			int queue = 0;
			for (Post p : posts.values())
				if (p.userId == u.id && p.plus())
					queue++;
			o.put("security", u.security).put("email", u.email).put("phone", u.phone)
					.put("facebook_token", u.facebookToken).put("twitter_auth_token", u.twitterToken)
					.put("twitter_auth_secret", u.twitterSecret).put("queue", queue).put("is_new", "N")
					.put("android_version", latestVersion());
			for (Map.Entry<String, String> e : u.options.entrySet())
				o.put(e.getKey(), e.getValue());
		}
		return o;
	}

	/** The newest app version any client has reported (the app offers an update when it is behind). */
	String latestVersion() {
		String best = "";
		for (User u : users.values())
			if (compareVersions(u.version, best) > 0)
				best = u.version;
		return best;
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Long.compare(part(x, i), part(y, i));
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static long part(String[] v, int i) {
		try {
			return i < v.length ? Long.parseLong(v[i].replaceAll("\\D", "")) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	JSONObject commentJson(Comment c) {
		User u = users.get(c.userId);
		return obj("userid", u.id, "username", u.username, "fullname", u.fullname, "avatar", u.avatar,
				"comment", c.text, "registed", since(c.created));
	}

	/** Comments, newest first (the screens preview element 0). */
	JSONArray commentsJson(Post p) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = p.comments.size() - 1; i >= 0; i--)
			list.add(commentJson(p.comments.get(i)));
		return arr(list);
	}

	JSONObject postJson(User viewer, Post p) throws Exception {
		return obj("postid", p.id, "userid", p.userId, "type", p.type, "photo", p.photo, "video", p.video,
				"contents", p.contents, "location", p.location, "latitude", p.lat, "longitude", p.lng,
				"created", p.created, "postedsecond", p.created, "registed", since(p.created),
				"posted", since(p.created) + " ago", "visibility", p.visibility, "leave_map", p.leaveMap,
				"share_facebook", p.shareFacebook, "share_twitter", p.shareTwitter, "categories", p.categories,
				"plus", p.plus() ? "Y" : "N", "boost_distance", p.boost,
				"publish_requested_time", p.publishTime.isEmpty() ? "[|]" : p.publishTime,
				"video_time", p.videoTime, "width", p.width, "height", p.height,
				"like_count", p.likes.size(), "you_like", p.likes.contains(viewer.id) ? 1 : 0,
				"you_favorite", p.favorites.contains(viewer.id) ? "Y" : "N", "comment_count", p.comments.size(),
				"comments", commentsJson(p), "user_info", userJson(viewer, users.get(p.userId)),
				"show_more_menu", false);
	}

	JSONObject notificationJson(Notification n) {
		User s = users.get(n.senderId);
		Post p = posts.get(n.postId);
		JSONObject o = obj("id", n.id, "type", n.type, "message", n.message, "status", n.status,
				"writed", since(n.created), "sender",
				obj("userid", s.id, "username", s.username, "fullname", s.fullname, "avatar", s.avatar));
		if (p != null)
			WalbumServer.put(o, "post", obj("postid", p.id, "type", p.type, "photo", p.photo));
		return o;
	}
}
