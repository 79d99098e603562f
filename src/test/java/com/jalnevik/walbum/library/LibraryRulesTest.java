/*
 * Pins the library rules in plain JUnit, with no Robolectric runner: JSON getters that coerce or
 * fall back instead of throwing, an emoji encoding that round-trips, and a multipart POST checked
 * against a throwaway HttpServer that records the raw request body.
 */
package com.jalnevik.walbum.library;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

/** The rules the jobs rest on: SafeJSON coercions and absent values, the multipart body, emoji text. */
public class LibraryRulesTest {

	@Test
	public void safeJsonCoercesAndNeverThrows() {
		SafeJSONObject obj = new SafeJSONObject("{\"msg\":\"42\",\"lat\":\"12.5\",\"d\":3.25,\"n\":null,\"posts\":[\"May 1, 2015\",{\"postid\":\"7\"}]}");
		assertEquals(42, obj.getInt("msg"));
		assertEquals(12.5, obj.getDouble("lat"), 1e-9);
		// A number read as a string comes back as its decimal text.
		assertEquals("3.25", obj.getString("d"));
		obj.putDouble("lat2", 1.5);
		assertEquals("1.5", obj.getString("lat2"));
		assertEquals("", obj.getString("absent"));
		// JSON null reads like an absent key, as an empty string.
		assertEquals("", obj.getString("n"));
		assertEquals(0.0, obj.getDouble("absent"), 0);
		assertNull(obj.getJSONObject("absent"));
		assertNull(obj.getJSONArray("absent"));
		SafeJSONArray posts = obj.getJSONArray("posts");
		// Element 0 is a string, so asking for an object gives null rather than an exception.
		assertNull(posts.getJSONObject(0));
		assertEquals("May 1, 2015", posts.getString(0));
		assertEquals(7, posts.getJSONObject(1).getInt("postid"));
		posts.getJSONObject(1).putString("caption", "x");
		// The edit must show when read again through obj, so nested getters must not hand out
		// copies.
		assertEquals("x", obj.getJSONArray("posts").getJSONObject(1).getString("caption"));
		try {
			new SafeJSONObject((String) null);
			fail("no reply must throw");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void emojiRoundTrip() {
		// Mixes a surrogate pair, an accented letter, literal backslash-u text and a lone
		// backslash, so decoding must tell real escapes from text that only looks like them.
		String text = "Nice \uD83D\uDE00 caf\u00e9 \\u0041 \\ #tag";
		String encoded = EmojiHandler.encodeJava(text);
		for (char c : encoded.toCharArray())
			assertFalse(Character.isSurrogate(c));
		assertEquals(text, EmojiHandler.decodeJava(encoded));
	}

	@Test
	public void multipartLeavesOutNullFile() throws Exception {
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		// Port 0 lets the system pick a free port on loopback.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; )
				received.write(buf, 0, n);
			byte[] reply = "{\"status\":\"success\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
			String reply = HttpUtils.HTTPPostValuesWithFiles(url, "message", "hello", "attachment", (File) null);
			assertEquals("{\"status\":\"success\"}", reply);
			String body = received.toString("UTF-8");
			assertTrue(body.contains("name=\"message\"") && body.contains("hello"));
			// A field paired with a null file is dropped entirely, not sent empty.
			assertFalse(body.contains("attachment"));
		} finally {
			// This sits in finally so that a failed assertion still frees the port.
			server.stop(0);
		}
	}
}
