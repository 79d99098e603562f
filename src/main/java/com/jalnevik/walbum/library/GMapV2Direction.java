package com.jalnevik.walbum.library;

import com.google.android.gms.maps.model.LatLng;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Route between two points from the maps directions service (Directions XML). The service's base
 * address is the setting "walbum.maps" (System property), Google's by default.
 */
public class GMapV2Direction {

	/** Fetches the route document over the network (call it off the main thread); null on failure. */
	public Document getDocument(LatLng start, LatLng end, String mode) {
		String url = System.getProperty("walbum.maps", "https://maps.googleapis.com")
				+ "/maps/api/directions/xml?origin=" + start.latitude + "," + start.longitude
				+ "&destination=" + end.latitude + "," + end.longitude
				+ "&sensor=false&units=metric&mode=" + mode;
		String xml = HttpUtils.HttpGetWithEntity(url);
		if (xml == null)
			return null;
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The route's points: every step's encoded polyline, decoded, in order. Empty if there is no route. */
	public ArrayList<LatLng> getDirection(Document doc) {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			NodeList polylines = ((Element) steps.item(i)).getElementsByTagName("points");
			if (polylines.getLength() > 0)
				decodePolyline(polylines.item(0).getTextContent(), points);
		}
		return points;
	}

	/** Google's encoded polyline format: zigzag-encoded deltas of lat/lng * 1e5 in 5-bit chunks. */
	private void decodePolyline(String encoded, ArrayList<LatLng> points) {
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int shift = 0, result = 0, b;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			points.add(new LatLng(lat / 1E5, lng / 1E5));
		}
	}
}
