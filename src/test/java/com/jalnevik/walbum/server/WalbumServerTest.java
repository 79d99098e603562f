package com.jalnevik.walbum.server;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Smoke test of rules the replacement web service (stubs/server) must get right itself. */
public class WalbumServerTest {
	private WalbumServer server;

	@Before
	public void start() throws Exception {
		server = WalbumServer.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	private JSONObject call(String api, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.serverUrl() + "index.php?/mobileservice/" + api).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	private JSONObject signup(String name) throws Exception {
		return call("auth/signup", "username", name, "password", "secret").getJSONObject("result");
	}

	@Test
	public void wrongSecurityIsRefused() throws Exception {
		JSONObject amy = signup("amy");
		String id = amy.getString("userid"), security = amy.getString("security");
		assertEquals("success", call("profile/my_walbum", "userid", id, "appsecurity", security, "profile_userid", id).getString("status"));
		assertEquals("fail", call("profile/my_walbum", "userid", id, "appsecurity", security + "x", "profile_userid", id).getString("status"));
	}

	@Test
	public void followingPrivateUserIsPendingUntilAccepted() throws Exception {
		JSONObject amy = signup("amy"), bob = signup("bob");
		String[] a = {"userid", amy.getString("userid"), "appsecurity", amy.getString("security")};
		String[] b = {"userid", bob.getString("userid"), "appsecurity", bob.getString("security")};
		call("options/edit_profile", b[0], b[1], b[2], b[3], "username", "bob", "public", "N");
		call("profile/want_follow", a[0], a[1], a[2], a[3], "follow_userid", b[1]);
		assertEquals("P", call("profile/my_walbum", a[0], a[1], a[2], a[3], "profile_userid", b[1]).getJSONObject("result").getString("is_following"));
		JSONObject request = call("notifications/get_my_notifications", b[0], b[1], b[2], b[3], "lastid", "0").getJSONArray("result").getJSONObject(0);
		assertEquals("follow pending", request.getString("type") + " " + request.getString("status"));
		call("profile/accept_follow", b[0], b[1], b[2], b[3], "follower_id", a[1]);
		assertEquals("Y", call("profile/my_walbum", a[0], a[1], a[2], a[3], "profile_userid", b[1]).getJSONObject("result").getString("is_following"));
	}
}
