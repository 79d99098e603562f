package com.jalnevik.walbum.library;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose getters never throw: an absent key reads as "" (getString), 0, false or
 * null (getJSONObject, getJSONArray). Numbers and numeric strings are read either way, so a value
 * put as a string can be read with getDouble/getInt and a number with getString.
 * Only the constructor from text throws, with a NullPointerException, when the text is null or
 * not a JSON object (no reply from the server); every caller catches that.
 */
public class SafeJSONObject {

	final JSONObject mObject;

	public SafeJSONObject() {
		mObject = new JSONObject();
	}

	public SafeJSONObject(String json) {
		try {
			mObject = new JSONObject(json);
		} catch (JSONException e) {
			throw new NullPointerException("not a JSON object: " + e.getMessage());
		}
	}

	SafeJSONObject(JSONObject object) {
		mObject = object;
	}

	public String getString(String key) {
		Object value = mObject.opt(key);
		return (value == null || value == JSONObject.NULL) ? "" : value.toString();
	}

	public int getInt(String key) {
		return mObject.optInt(key, 0);
	}

	public double getDouble(String key) {
		return mObject.optDouble(key, 0);
	}

	public boolean getBoolean(String key) {
		return mObject.optBoolean(key, false);
	}

	public SafeJSONObject getJSONObject(String key) {
		JSONObject object = mObject.optJSONObject(key);
		return object == null ? null : new SafeJSONObject(object);
	}

	public SafeJSONArray getJSONArray(String key) {
		JSONArray array = mObject.optJSONArray(key);
		return array == null ? null : new SafeJSONArray(array);
	}

	public void putString(String key, String value) {
		put(key, value);
	}

	public void putInt(String key, int value) {
		put(key, value);
	}

	public void putDouble(String key, double value) {
		put(key, value);
	}

	public void putBoolean(String key, boolean value) {
		put(key, value);
	}

	public void putSafeJSONArray(String key, SafeJSONArray value) {
		put(key, value == null ? null : value.mArray);
	}

	private void put(String key, Object value) {
		try {
			mObject.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
