// Replaces the app's PHP web service (SERVER_IP + "index.php?/mobileservice/..."), which can't be had,
// plus Google's geocode/directions services and Twitter's OAuth sign-in, with a small working server on
// the JDK's com.sun.net.httpserver: data in memory, uploaded files in a temporary folder, on 127.0.0.1.
// Start: WalbumServer s = WalbumServer.start(); s.useForApp(); ... s.stop();
package com.jalnevik.walbum.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Routes each request by its path. /walbum/files/ serves uploaded files from the temporary folder,
 * and index.php?/mobileservice/<call> runs the handler registered for that call while holding the
 * store's lock. /maps/api/ goes to GoogleStandIn and /twitter/ to TwitterStandIn. Calls in
 * signedIn need a userid whose stored security equals the appsecurity parameter. Replies use the
 * status/msg/result envelope built by ok and fail.
 */
public final class WalbumServer {

	/** One API call: the parsed request and the signed-in caller (null for the open calls). */
	interface Api {
		JSONObject call(Req r, Store.User me) throws Exception;
	}

	private final HttpServer http;
	final Store store;
	final TwitterStandIn twitter = new TwitterStandIn();
	final GoogleStandIn google;
	private final Map<String, Api> open = new HashMap<>();
	private final Map<String, Api> signedIn = new HashMap<>();

	private WalbumServer(HttpServer http, Path files) {
		this.http = http;
		this.store = new Store(files, serverUrl() + "files/");
		this.google = new GoogleStandIn(store);
		AccountApi account = new AccountApi(this);
		account.register(open, signedIn);
		new PostsApi(this, account).register(signedIn);
		http.createContext("/", this::handle);
	}

	/** Starts on a free loopback port. */
	public static WalbumServer start() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		WalbumServer server = new WalbumServer(http, Files.createTempDirectory("walbum-server"));
		http.start();
		return server;
	}

	/** Stops and deletes the uploaded files. */
	public void stop() {
		http.stop(0);
		try (java.util.stream.Stream<Path> files = Files.walk(store.files)) {
			files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** http://127.0.0.1:port (no trailing slash): the base of the Google stand-ins, setting walbum.maps. */
	public String rootUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** http://127.0.0.1:port/walbum/: the setting walbum.server (the app's SERVER_IP). */
	public String serverUrl() {
		return rootUrl() + "/walbum/";
	}

	/** Points the app (walbum.server, walbum.maps) and twitter4j (twitter4j.*) at this server. */
	public void useForApp() {
		System.setProperty("walbum.server", serverUrl());
		System.setProperty("walbum.maps", rootUrl());
		String tw = rootUrl() + "/twitter/";
		System.setProperty("twitter4j.oauth.requestTokenURL", tw + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", tw + "oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", tw + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", tw + "oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", tw + "1.1/");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Req r = Req.parse(ex);
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			if (path.startsWith("/walbum/files/"))
				serveFile(ex, path.substring("/walbum/files/".length()));
			else if (path.equals("/walbum/index.php") && query != null && query.startsWith("/mobileservice/"))
				send(ex, 200, "application/json", mobileService(query.substring("/mobileservice/".length()), r).toString());
			else if (path.startsWith("/maps/api/"))
				google.handle(ex, path.substring("/maps/api/".length()), r);
			else if (path.startsWith("/twitter/"))
				twitter.handle(ex, path.substring("/twitter/".length()), r);
			else
				send(ex, 404, "text/plain", "Not found");
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private JSONObject mobileService(String call, Req r) throws Exception {
		synchronized (store) {
			Api api = open.get(call);
			if (api != null)
				return api.call(r, null);
			api = signedIn.get(call);
			if (api == null)
				return fail("Unknown request " + call);
			Store.User me = store.users.get(r.i("userid", 0));
			if (me == null || me.security == null || !me.security.equals(r.get("appsecurity")))
				return fail("Invalid security");
			return api.call(r, me);
		}
	}

	private void serveFile(HttpExchange ex, String name) throws IOException {
		Path f = store.files.resolve(name).normalize();
		if (!f.startsWith(store.files) || !Files.isRegularFile(f)) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		String type = name.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
		byte[] body = Files.readAllBytes(f);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			ex.getResponseBody().write(b);
	}

	// ---- reply envelope {"status":"success","msg":...,"result":...} ----

	static JSONObject ok(Object result) {
		return ok("", result);
	}

	static JSONObject ok(String msg, Object result) {
		return obj("status", "success", "msg", msg, "result", result == null ? JSONObject.NULL : result);
	}

	static JSONObject fail(String msg) {
		return obj("status", "fail", "msg", msg);
	}

	/** JSON object from name, value, name, value, ... */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2)
			put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static JSONObject put(JSONObject o, String k, Object v) {
		try {
			return o.put(k, v);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static JSONArray arr(Iterable<?> items) {
		JSONArray a = new JSONArray();
		for (Object o : items)
			a.put(o);
		return a;
	}

	/** A request's parameters: query string, form-encoded or multipart body (files kept apart). */
	static final class Req {
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		String authorization = "";

		static Req parse(HttpExchange ex) throws IOException {
			Req r = new Req();
			String q = ex.getRequestURI().getRawQuery();
			if (q != null && !q.startsWith("/"))
				r.form(q);
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth != null)
				r.authorization = auth;
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
				int b = type.indexOf("boundary=");
				r.multipart(body, type.substring(b + 9).replace("\"", "").split(";")[0].trim());
			} else if (body.length > 0)
				r.form(new String(body, StandardCharsets.UTF_8));
			return r;
		}

		private void form(String s) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
			}
		}

		private void multipart(byte[] body, String boundary) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length + 2; // after the boundary line's CRLF
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int next = indexOf(body, delim, start);
				if (headEnd < 0 || next < 0)
					return;
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2); // minus CRLF
				String name = headerParam(head, "name");
				if (name != null) {
					if (headerParam(head, "filename") != null)
						files.put(name, content);
					else
						p.put(name, new String(content, StandardCharsets.UTF_8));
				}
				pos = next;
			}
		}

		private static String headerParam(String head, String key) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
			return m.find() ? m.group(1) : null;
		}

		private static int indexOf(byte[] a, byte[] b, int from) {
			outer:
			for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
				for (int j = 0; j < b.length; j++)
					if (a[i + j] != b[j])
						continue outer;
				return i;
			}
			return -1;
		}

		private static String dec(String s) {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v.trim();
		}

		boolean has(String k) {
			return !get(k).isEmpty();
		}

		double d(String k, double def) {
			try {
				return Double.parseDouble(get(k));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		int i(String k, int def) {
			return (int) d(k, def);
		}

		long l(String k, long def) {
			return (long) d(k, def);
		}
	}
}
