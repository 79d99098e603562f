// Stand-in for Google's Geocoding API (/maps/api/geocode/json) and Directions API (/maps/api/directions/xml),
// served by WalbumServer: places are taken from the locations of the stored posts, and a route is computed
// between the two points (straight steps with encoded polylines) in Google's reply shapes.
package com.jalnevik.walbum.server;

import static com.jalnevik.walbum.server.WalbumServer.obj;
import static com.jalnevik.walbum.server.WalbumServer.send;

import com.jalnevik.walbum.server.Store.Post;
import com.jalnevik.walbum.server.WalbumServer.Req;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

final class GoogleStandIn {
	private static final int STEPS = 4;
	private final Store store;

	GoogleStandIn(Store store) {
		this.store = store;
	}

	void handle(HttpExchange ex, String path, Req r) throws IOException {
		synchronized (store) {
			if (path.equals("geocode/json")) {
				JSONArray results = geocode(r.get("address"));
				send(ex, 200, "application/json",
						obj("results", results, "status", results.length() > 0 ? "OK" : "ZERO_RESULTS").toString());
			} else if (path.equals("directions/xml"))
				send(ex, 200, "application/xml", directions(r.get("origin"), r.get("destination"), r.get("mode")));
			else
				send(ex, 404, "text/plain", "Not found");
		}
	}

	/** One result per stored place name containing the address, the most posted first. */
	private JSONArray geocode(String address) {
		// Only stored post locations whose name contains the address, ignoring case, are found
		// here, each with a box around its posts. Google's geocoder resolves any address, and this
		// stub never checks an API key, which Google requires.
		Map<String, double[]> boxes = new LinkedHashMap<>(); // place -> minLat, minLng, maxLat, maxLng, count
		String a = address.toLowerCase().trim();
		for (Post p : store.posts.values())
			if (!a.isEmpty() && p.location.toLowerCase().contains(a) && Store.known(p.lat, p.lng)) {
				double[] b = boxes.computeIfAbsent(p.location, k -> new double[] {90, 180, -90, -180, 0});
				b[0] = Math.min(b[0], p.lat);
				b[1] = Math.min(b[1], p.lng);
				b[2] = Math.max(b[2], p.lat);
				b[3] = Math.max(b[3], p.lng);
				b[4]++;
			}
		List<Map.Entry<String, double[]>> list = new ArrayList<>(boxes.entrySet());
		list.sort((x, y) -> Double.compare(y.getValue()[4], x.getValue()[4]));
		JSONArray results = new JSONArray();
		for (Map.Entry<String, double[]> e : list) {
			double[] b = e.getValue();
			double pad = 0.005;
			results.put(obj("formatted_address", e.getKey(), "types", new JSONArray().put("locality"),
					"place_id", "walbum-place-" + Integer.toHexString(e.getKey().hashCode()),
					"geometry", obj("location", latLng((b[0] + b[2]) / 2, (b[1] + b[3]) / 2), "location_type", "APPROXIMATE",
							"viewport", obj("northeast", latLng(b[2] + pad, b[3] + pad), "southwest", latLng(b[0] - pad, b[1] - pad)))));
		}
		return results;
	}

	private static Object latLng(double lat, double lng) {
		return obj("lat", lat, "lng", lng);
	}

	/** "lat,lng", or else the first geocoded place of that name; null if neither. */
	private double[] point(String s) {
		String[] parts = s.split(",");
		try {
			if (parts.length == 2)
				return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
		} catch (NumberFormatException e) {
			// a place name
		}
		JSONArray found = geocode(s);
		if (found.length() == 0)
			return null;
		org.json.JSONObject loc = found.optJSONObject(0).optJSONObject("geometry").optJSONObject("location");
		return new double[] {loc.optDouble("lat"), loc.optDouble("lng")};
	}

	private String directions(String origin, String destination, String mode) {
		double[] from = point(origin), to = point(destination);
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n");
		if (from == null || to == null)
			return x.append(" <status>NOT_FOUND</status>\n</DirectionsResponse>\n").toString();
		mode = mode.isEmpty() ? "driving" : mode.toLowerCase();
		// Every mode other than walking or bicycling, transit included, is timed at the driving
		// speed in this stub. Google plans transit routes on public transport lines.
		double speed = mode.equals("walking") ? 1.4 : mode.equals("bicycling") ? 4.5 : 13.4; // metres per second
		x.append(" <status>OK</status>\n <route>\n  <summary>").append(esc(address(from) + " to " + address(to)))
				.append("</summary>\n  <leg>\n");
		List<double[]> all = new ArrayList<>();
		double metres = 0;
		// This stub's route is the straight line between the two points, cut into STEPS equal
		// steps, each with a compass heading. Google's routes follow roads and turn along them.
		for (int i = 0; i < STEPS; i++) {
			double[] a = lerp(from, to, (double) i / STEPS), m = lerp(from, to, (i + 0.5) / STEPS), b = lerp(from, to, (double) (i + 1) / STEPS);
			double d = Store.miles(a[0], a[1], b[0], b[1]) * 1609.344;
			metres += d;
			if (i == 0)
				all.add(a);
			all.add(m);
			all.add(b);
			x.append("   <step>\n    <travel_mode>").append(mode.toUpperCase()).append("</travel_mode>\n")
					.append(location("start_location", a)).append(location("end_location", b))
					.append("    <polyline><points>").append(esc(encode(List.of(a, m, b)))).append("</points></polyline>\n")
					.append(amounts(d, d / speed))
					.append("    <html_instructions>").append(esc((i == 0 ? "Head " : "Continue ") + heading(a, b)))
					.append("</html_instructions>\n   </step>\n");
		}
		x.append(amounts(metres, metres / speed)).append(location("start_location", from)).append(location("end_location", to))
				.append("   <start_address>").append(esc(address(from))).append("</start_address>\n")
				.append("   <end_address>").append(esc(address(to))).append("</end_address>\n  </leg>\n")
				.append("  <copyrights>Walbum test server</copyrights>\n")
				.append("  <overview_polyline><points>").append(esc(encode(all))).append("</points></overview_polyline>\n")
				.append(" </route>\n</DirectionsResponse>\n");
		return x.toString();
	}

	private static double[] lerp(double[] a, double[] b, double t) {
		return new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
	}

	private static String location(String tag, double[] p) {
		return String.format(Locale.US, "    <%s><lat>%.7f</lat><lng>%.7f</lng></%s>\n", tag, p[0], p[1], tag);
	}

	private static String amounts(double metres, double seconds) {
		long m = Math.round(metres), s = Math.round(seconds), mins = Math.max(1, Math.round(seconds / 60));
		String dist = m < 1000 ? m + " m" : String.format(Locale.US, "%.1f km", m / 1000.0);
		String dur = mins < 60 ? mins + (mins == 1 ? " min" : " mins") : mins / 60 + " hours " + mins % 60 + " mins";
		return "    <duration><value>" + s + "</value><text>" + dur + "</text></duration>\n"
				+ "    <distance><value>" + m + "</value><text>" + dist + "</text></distance>\n";
	}

	private static String heading(double[] a, double[] b) {
		double deg = Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0]));
		String[] names = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
		return names[(int) Math.round(((deg + 360) % 360) / 45) % 8];
	}

	/** The nearest stored place within a mile, or the coordinates. */
	private String address(double[] p) {
		String best = String.format(Locale.US, "%.6f,%.6f", p[0], p[1]);
		double bestMiles = 1;
		for (Post post : store.posts.values())
			if (!post.location.isEmpty() && Store.known(post.lat, post.lng)) {
				double d = Store.miles(p[0], p[1], post.lat, post.lng);
				if (d < bestMiles) {
					bestMiles = d;
					best = post.location;
				}
			}
		return best;
	}

	/** Google's encoded polyline algorithm. */
	static String encode(List<double[]> points) {
		StringBuilder sb = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			encode(lat - lastLat, sb);
			encode(lng - lastLng, sb);
			lastLat = lat;
			lastLng = lng;
		}
		return sb.toString();
	}

	private static void encode(long v, StringBuilder sb) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
