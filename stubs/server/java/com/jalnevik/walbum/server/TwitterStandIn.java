// Stand-in for Twitter's OAuth 1.0a sign-in (request_token, authenticate/authorize, access_token) and
// REST users/show.json as twitter4j 4.0.7 calls them, served by WalbumServer under /twitter/ (the system
// properties twitter4j.oauth.* and twitter4j.restBaseURL point there). A plain sign-in service: authenticate
// approves at once, as the account named by the query's screen_name (default "walbum_tester"), and
// redirects to the callback with oauth_token and oauth_verifier. Signatures are not checked.
package com.jalnevik.walbum.server;

import static com.jalnevik.walbum.server.WalbumServer.obj;
import static com.jalnevik.walbum.server.WalbumServer.send;

import com.jalnevik.walbum.server.WalbumServer.Req;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tracks the sign-in in shared maps under one lock. Request tokens are pending until access_token
 * removes them, and access tokens, secrets and accounts stay for the server's life. Any
 * screen_name seen at authenticate becomes an account with the next id upward from 1000001, and
 * only such accounts can be found through users/show.json.
 */
final class TwitterStandIn {
	static final class Account {
		long id;
		String screenName, name;
		long created = System.currentTimeMillis();
	}

	private static final class Pending {
		String secret, callback, verifier;
		Account account;
	}

	private final Map<String, Pending> requestTokens = new HashMap<>();
	private final Map<String, Account> accessTokens = new HashMap<>();
	private final Map<String, String> accessSecrets = new HashMap<>();
	private final Map<String, Account> accounts = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long nextId = 1000001;

	/** The account an access token and secret were issued for, or null. */
	synchronized Account accountFor(String token, String secret) {
		return secret.equals(accessSecrets.get(token)) ? accessTokens.get(token) : null;
	}

	synchronized void handle(HttpExchange ex, String path, Req r) throws IOException {
		Map<String, String> oauth = oauthParams(r);
		switch (path) {
		case "oauth/request_token": {
			String callback = oauth.getOrDefault("oauth_callback", "");
			if (callback.isEmpty() || oauth.getOrDefault("oauth_consumer_key", "").isEmpty()) {
				send(ex, 401, "text/plain", "Missing oauth_callback or oauth_consumer_key");
				return;
			}
			Pending p = new Pending();
			p.secret = token();
			p.callback = callback;
			String t = token();
			requestTokens.put(t, p);
			send(ex, 200, "application/x-www-form-urlencoded",
					"oauth_token=" + t + "&oauth_token_secret=" + p.secret + "&oauth_callback_confirmed=true");
			return;
		}
		case "oauth/authenticate":
		case "oauth/authorize": {
			String t = r.get("oauth_token");
			Pending p = requestTokens.get(t);
			if (p == null) {
				send(ex, 401, "text/plain", "Unknown request token");
				return;
			}
			p.account = account(r.has("screen_name") ? r.get("screen_name") : "walbum_tester");
			p.verifier = token();
			if (p.callback.equals("oob")) {
				send(ex, 200, "text/plain", p.verifier);
				return;
			}
			ex.getResponseHeaders().set("Location", p.callback + (p.callback.contains("?") ? "&" : "?")
					+ "oauth_token=" + t + "&oauth_verifier=" + p.verifier);
			send(ex, 302, "text/plain", "");
			return;
		}
		case "oauth/access_token": {
			String t = oauth.getOrDefault("oauth_token", "");
			Pending p = requestTokens.get(t);
			if (p == null || p.verifier == null || !p.verifier.equals(oauth.get("oauth_verifier"))) {
				send(ex, 401, "text/plain", "Invalid request token or verifier");
				return;
			}
			requestTokens.remove(t);
			String access = p.account.id + "-" + token(), secret = token();
			accessTokens.put(access, p.account);
			accessSecrets.put(access, secret);
			send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + access + "&oauth_token_secret=" + secret
					+ "&user_id=" + p.account.id + "&screen_name=" + URLEncoder.encode(p.account.screenName, StandardCharsets.UTF_8));
			return;
		}
		case "1.1/users/show.json": {
			if (!accessTokens.containsKey(oauth.getOrDefault("oauth_token", ""))) {
				send(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
				return;
			}
			Account a = null;
			for (Account x : accounts.values())
				if (String.valueOf(x.id).equals(r.get("user_id")) || x.screenName.equalsIgnoreCase(r.get("screen_name")))
					a = x;
			if (a == null)
				send(ex, 404, "application/json", "{\"errors\":[{\"code\":50,\"message\":\"User not found.\"}]}");
			else
				send(ex, 200, "application/json", userJson(a));
			return;
		}
		default:
			send(ex, 404, "text/plain", "Not found");
		}
	}

	private Account account(String screenName) {
		Account a = accounts.get(screenName.toLowerCase());
		if (a == null) {
			a = new Account();
			a.id = nextId++;
			a.screenName = screenName;
			a.name = screenName.replace('_', ' ');
			accounts.put(screenName.toLowerCase(), a);
		}
		return a;
	}

	/** The user object twitter4j's UserJSONImpl reads. */
	private static String userJson(Account a) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Location, description and profile image are always empty, and every count is fixed at
		// zero, unlike Twitter, where these fields hold the account's real values.
		return obj("id", a.id, "id_str", String.valueOf(a.id), "name", a.name, "screen_name", a.screenName,
				"location", "", "description", "", "protected", false, "followers_count", 0, "friends_count", 0,
				"favourites_count", 0, "statuses_count", 0, "created_at", f.format(new Date(a.created)),
				"profile_image_url", "", "lang", "en").toString();
	}

	/** OAuth parameters from the Authorization header (OAuth k="v", ...) and from the query or form. */
	private static Map<String, String> oauthParams(Req r) {
		Map<String, String> m = new HashMap<>(r.p);
		Matcher matcher = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"").matcher(r.authorization);
		while (matcher.find())
			m.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
		return m;
	}

	private String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}
}
