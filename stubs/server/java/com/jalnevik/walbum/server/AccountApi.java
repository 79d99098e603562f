// Part of the stand-in for the app's PHP web service (see WalbumServer): auth/*, contents/*, the people
// side of profile/* (profiles, follows, tokens, location), options/* and notifications/*.
package com.jalnevik.walbum.server;

import static com.jalnevik.walbum.server.WalbumServer.arr;
import static com.jalnevik.walbum.server.WalbumServer.fail;
import static com.jalnevik.walbum.server.WalbumServer.obj;
import static com.jalnevik.walbum.server.WalbumServer.ok;

import com.jalnevik.walbum.server.Store.Follow;
import com.jalnevik.walbum.server.Store.Notification;
import com.jalnevik.walbum.server.Store.Post;
import com.jalnevik.walbum.server.Store.User;
import com.jalnevik.walbum.server.WalbumServer.Api;
import com.jalnevik.walbum.server.WalbumServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class AccountApi {
	private static final int PAGE = 20;
	/** profile/users: people within this many miles, nearest first. */
	private static final double NEAR_MILES = 100;

	private final WalbumServer server;
	private final Store store;

	AccountApi(WalbumServer server) {
		this.server = server;
		this.store = server.store;
	}

	void register(Map<String, Api> open, Map<String, Api> signedIn) {
		open.put("auth/signin", (r, me) -> signin(r));
		open.put("auth/signup", (r, me) -> signup(r));
		open.put("auth/signup_with_facebook", (r, me) -> signupWithFacebook(r));
		open.put("auth/signup_with_twitter", (r, me) -> signupWithTwitter(r));
		open.put("auth/validate_username", (r, me) -> {
			String why = store.checkUsername(r.get("username"), null);
			return why.equals("valid") ? ok(why, null) : fail(why);
		});
		open.put("auth/forgot_password", (r, me) -> forgotPassword(r));
		open.put("contents/get_by_key", (r, me) -> contents(r));
		signedIn.put("profile/my_walbum", (r, me) -> profile(me, store.users.get(r.i("profile_userid", 0))));
		signedIn.put("profile/my_walbum_by_username", (r, me) -> profile(me, store.byUsername(r.get("username"))));
		signedIn.put("profile/users", (r, me) -> nearUsers(me));
		signedIn.put("profile/want_follow", this::wantFollow);
		signedIn.put("profile/unfollow", this::unfollow);
		signedIn.put("profile/accept_follow", (r, me) -> settleFollow(r, me, true));
		signedIn.put("profile/deny_follow", (r, me) -> settleFollow(r, me, false));
		signedIn.put("profile/get_followers", (r, me) -> followList(r, me, true));
		signedIn.put("profile/get_followings", (r, me) -> followList(r, me, false));
		signedIn.put("profile/set_tokens", this::setTokens);
		signedIn.put("profile/edit_location", (r, me) -> {
			me.location = r.get("location");
			setLocation(me, r.get("lat"), r.get("long"));
			return ok(store.userJson(me, me));
		});
		signedIn.put("options/edit_profile", this::editProfile);
		signedIn.put("options/upload_avatar", (r, me) -> {
			if (!r.files.containsKey("avatar"))
				return fail("No avatar file");
			setAvatar(me, r.files.get("avatar"));
			return ok(store.userJson(me, me));
		});
		signedIn.put("options/change_option", (r, me) -> {
			String v = r.get("option_value");
			if (!me.options.containsKey(r.get("option")) || !(v.equals("Y") || v.equals("N")))
				return fail("Unknown option " + r.get("option") + "=" + v);
			me.options.put(r.get("option"), v);
			return ok(store.userJson(me, me));
		});
		signedIn.put("options/change_options", (r, me) -> {
			for (String o : Store.OPTIONS)
				if (r.get(o).equals("Y") || r.get(o).equals("N"))
					me.options.put(o, r.get(o));
			return ok(store.userJson(me, me));
		});
		signedIn.put("options/change_password", this::changePassword);
		signedIn.put("options/logout", (r, me) -> {
			me.security = null;
			me.device = "";
			return ok(null);
		});
		signedIn.put("notifications/get_my_notifications", this::notifications);
		signedIn.put("notifications/get_unread_count", (r, me) -> {
			int unread = 0, newPosts = 0;
			for (Notification n : store.notifications)
				if (n.userId == me.id && !n.read)
					unread++;
			for (Post p : store.posts.values()) { // posts of followings since the last reset and since the follow
				Follow f = store.follow(me.id, p.userId);
				if (f != null && f.accepted && p.id > Math.max(me.newPostsSeenId, f.sincePostId) && store.canSee(me, p))
					newPosts++;
			}
			return ok(obj("notification", unread, "new_posts", newPosts));
		});
		signedIn.put("notifications/reset_new_post_count", (r, me) -> {
			me.newPostsSeenId = store.lastPostId();
			return ok(null);
		});
	}

	// ---- auth ----

	private JSONObject signin(Req r) throws Exception {
		String name = r.get("username");
		User u = store.byUsername(name);
		if (u == null)
			for (User x : store.users.values())
				if (!x.email.isEmpty() && x.email.equalsIgnoreCase(name))
					u = x;
		if (u == null || !u.password.equals(r.p.getOrDefault("password", "")))
			return fail("Invalid username or password");
		return session(u, r, false);
	}

	/** Records the device of a sign-in and answers with the caller's own profile. */
	private JSONObject session(User u, Req r, boolean isNew) throws Exception {
		if (u.security == null)
			u.security = store.token();
		u.device = r.get("device");
		if (r.has("version"))
			u.version = r.get("version");
		if (r.has("timezone"))
			u.timezone = r.get("timezone");
		setLocation(u, r.get("latitude"), r.get("longitude"));
		return ok(store.userJson(u, u).put("is_new", isNew ? "Y" : "N"));
	}

	private static void setLocation(User u, String lat, String lng) {
		try {
			double la = Double.parseDouble(lat), ln = Double.parseDouble(lng);
			if (Store.known(la, ln)) {
				u.lat = la;
				u.lng = ln;
			}
		} catch (NumberFormatException e) {
			// no location sent: keep the last one
		}
	}

	private JSONObject signup(Req r) throws Exception {
		String why = store.checkUsername(r.get("username"), null);
		if (!why.equals("valid"))
			return fail(why);
		if (r.p.getOrDefault("password", "").isEmpty())
			return fail("Password is required");
		if (r.has("email"))
			for (User x : store.users.values())
				if (x.email.equalsIgnoreCase(r.get("email")))
					return fail("Email is already registered");
		User u = store.addUser(r.get("username"), r.p.get("password"));
		u.fullname = r.get("fullname");
		u.email = r.get("email");
		u.phone = r.get("phone");
		return session(u, r, true);
	}

	private JSONObject signupWithFacebook(Req r) throws Exception {
		String token = r.get("token");
		if (token.isEmpty())
			return fail("Facebook token is required");
		for (User u : store.users.values())
			if (u.facebookToken.equals(token))
				return session(u, r, false);
		User u = store.addUser(store.freeUsername("facebook"), store.token());
		u.facebookToken = token;
		u.fullname = "Facebook user";
		return session(u, r, true);
	}

	private JSONObject signupWithTwitter(Req r) throws Exception {
		TwitterStandIn.Account tw = server.twitter.accountFor(r.get("auth_token"), r.get("auth_secret"));
		if (tw == null)
			return fail("Invalid Twitter token");
		for (User u : store.users.values())
			if (u.twitterId.equals(String.valueOf(tw.id))) {
				u.twitterToken = r.get("auth_token");
				u.twitterSecret = r.get("auth_secret");
				return session(u, r, false);
			}
		User u = store.addUser(store.freeUsername(tw.screenName), store.token());
		u.fullname = tw.name;
		u.twitterId = String.valueOf(tw.id);
		u.twitterToken = r.get("auth_token");
		u.twitterSecret = r.get("auth_secret");
		return session(u, r, true);
	}

	private JSONObject forgotPassword(Req r) {
		String key = r.get("email_or_username");
		User u = store.byUsername(key);
		if (u == null)
			for (User x : store.users.values())
				if (!x.email.isEmpty() && x.email.equalsIgnoreCase(key))
					u = x;
		if (u == null)
			return fail("No account found for " + key);
		if (u.email.isEmpty())
			return fail("This account has no email address");
		u.resetToken = store.token();
		return ok("A link to reset your password was sent to " + u.email, null);
	}

	/** The pages shipped in stubs/server/resources/<key>.html. */
	private JSONObject contents(Req r) throws Exception {
		String key = r.get("key");
		Path dir = Paths.get(System.getProperty("basedir", System.getProperty("user.dir")), "stubs", "server", "resources");
		Path page = dir.resolve(key + ".html").normalize();
		if (!key.startsWith("mobile.page.") || !page.startsWith(dir) || !Files.isRegularFile(page))
			return fail("No contents for " + key);
		return ok(obj("key", key, "value", new String(Files.readAllBytes(page), StandardCharsets.UTF_8)));
	}

	// ---- profiles and follows ----

	private JSONObject profile(User me, User u) throws Exception {
		return u == null ? fail("User not found") : ok(store.userJson(me, u));
	}

	private JSONObject nearUsers(User me) throws Exception {
		List<User> near = new ArrayList<>();
		for (User u : store.users.values())
			if (u != me && "Y".equals(u.options.get("show_location_on_map")) && Store.known(u.lat, u.lng)
					&& (!Store.known(me.lat, me.lng) || Store.miles(me.lat, me.lng, u.lat, u.lng) <= NEAR_MILES))
				near.add(u);
		if (Store.known(me.lat, me.lng))
			near.sort(Comparator.comparingDouble(u -> Store.miles(me.lat, me.lng, u.lat, u.lng)));
		return ok(users(me, near));
	}

	JSONArray users(User me, List<User> list) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (User u : list)
			out.add(store.userJson(me, u));
		return arr(out);
	}

	/** Following a private user ("public" N) makes a request that the user accepts or denies. */
	private JSONObject wantFollow(Req r, User me) {
		User u = store.users.get(r.i("follow_userid", 0));
		if (u == null)
			return fail("User not found");
		if (u == me)
			return fail("You can't follow yourself");
		Follow f = store.follow(me.id, u.id);
		if (f != null)
			return fail(f.accepted ? "You already follow " + u.username : "Your request to " + u.username + " is pending");
		f = new Follow();
		f.follower = me.id;
		f.followee = u.id;
		f.sincePostId = store.lastPostId();
		f.accepted = !"N".equals(u.pub);
		store.follows.add(f);
		if (f.accepted)
			store.notify(u, me, "follow", null, me.username + " started following you.", "");
		else
			store.notify(u, me, "follow", null, me.username + " wants to follow you.", "pending");
		return ok(f.accepted ? "Y" : "P", null);
	}

	private JSONObject unfollow(Req r, User me) {
		User u = store.users.get(r.i("follow_userid", 0));
		Follow f = u == null ? null : store.follow(me.id, u.id);
		if (f == null)
			return fail("You don't follow this user");
		store.follows.remove(f);
		if (!f.accepted)
			store.notifications.removeIf(n -> n.userId == u.id && n.senderId == me.id && "pending".equals(n.status));
		return ok(null);
	}

	/** accept_follow / deny_follow settle a pending request; the reply is the caller's notifications. */
	private JSONObject settleFollow(Req r, User me, boolean accept) throws Exception {
		User follower = store.users.get(r.i("follower_id", 0));
		Follow f = follower == null ? null : store.follow(follower.id, me.id);
		if (f == null || f.accepted)
			return fail("No pending follow request");
		for (Notification n : new ArrayList<>(store.notifications))
			if (n.userId == me.id && n.senderId == follower.id && "pending".equals(n.status)) {
				if (accept) {
					n.status = "accepted";
					n.message = follower.username + " started following you.";
				} else
					store.notifications.remove(n);
			}
		if (accept)
			f.accepted = true;
		else
			store.follows.remove(f);
		return ok(notificationList(me, 0));
	}

	private JSONObject followList(Req r, User me, boolean followers) throws Exception {
		User u = store.users.get(r.i("profile_userid", 0));
		if (u == null)
			return fail("User not found");
		int lastId = r.i("lastid", 0);
		List<User> list = new ArrayList<>();
		for (User x : store.users.values()) { // by userid
			Follow f = followers ? store.follow(x.id, u.id) : store.follow(u.id, x.id);
			if (f != null && f.accepted && x.id > lastId && list.size() < PAGE)
				list.add(x);
		}
		return ok(users(me, list));
	}

	/** shenme: "device" (push id in token), "facebook" or "twitter" (token, secret, account id). */
	private JSONObject setTokens(Req r, User me) throws Exception {
		switch (r.get("shenme")) {
		case "device":
			me.device = r.get("token");
			break;
		case "facebook":
			me.facebookToken = r.get("token");
			break;
		case "twitter":
			me.twitterToken = r.get("token");
			me.twitterSecret = r.get("secret");
			me.twitterId = r.get("id");
			break;
		default:
			return fail("Unknown token kind " + r.get("shenme"));
		}
		return ok(store.userJson(me, me));
	}

	// ---- options ----

	private JSONObject editProfile(Req r, User me) throws Exception {
		if (r.has("username")) {
			String why = store.checkUsername(r.get("username"), me);
			if (!why.equals("valid"))
				return fail(why);
			me.username = r.get("username");
		}
		if (r.has("email"))
			for (User x : store.users.values())
				if (x != me && x.email.equalsIgnoreCase(r.get("email")))
					return fail("Email is already registered");
		if (!r.p.getOrDefault("password", "").isEmpty())
			me.password = r.p.get("password");
		me.fullname = r.get("fullname");
		me.email = r.get("email");
		me.bio = r.get("bio");
		me.phone = r.get("phone");
		me.gender = r.get("gender");
		me.location = r.get("location");
		me.url = r.get("url");
		if (r.get("public").equals("Y") || r.get("public").equals("N"))
			me.pub = r.get("public");
		if (r.files.containsKey("avatar"))
			setAvatar(me, r.files.get("avatar"));
		return ok(store.userJson(me, me));
	}

	private void setAvatar(User me, byte[] image) throws Exception {
		String old = me.avatar;
		me.avatar = store.saveImage(image, "avatar", "_thumb1.jpg", 160);
		if (!old.isEmpty()) {
			store.deleteFile(old);
			store.deleteFile(old + "_thumb1.jpg");
		}
	}

	private JSONObject changePassword(Req r, User me) {
		String current = r.p.getOrDefault("current_password", ""), next = r.p.getOrDefault("new_password", "");
		if (!me.password.equals(current))
			return fail("Current password is wrong");
		if (next.isEmpty())
			return fail("New password is required");
		if (!next.equals(r.p.getOrDefault("renew_password", "")))
			return fail("New passwords don't match");
		me.password = next;
		return ok(null);
	}

	// ---- notifications ----

	private JSONObject notifications(Req r, User me) throws Exception {
		return ok(notificationList(me, r.i("lastid", 0)));
	}

	/** Newest first, older than lastid when given; listing marks them read. */
	private JSONArray notificationList(User me, int lastId) {
		List<JSONObject> out = new ArrayList<>();
		for (int i = store.notifications.size() - 1; i >= 0 && out.size() < 50; i--) {
			Notification n = store.notifications.get(i);
			if (n.userId == me.id && (lastId <= 0 || n.id < lastId)) {
				n.read = true;
				out.add(store.notificationJson(n));
			}
		}
		return arr(out);
	}
}
