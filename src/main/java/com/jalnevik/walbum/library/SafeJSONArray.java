package com.jalnevik.walbum.library;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON array that never throws: it may mix objects and strings (date headers in the NherePLUS
 * queue), getJSONObject(i) is null for an element that is not an object or is out of range, and
 * getString(i) is "" when there is no element.
 */
public class SafeJSONArray {

	final JSONArray mArray;

	public SafeJSONArray() {
		mArray = new JSONArray();
	}

	SafeJSONArray(JSONArray array) {
		mArray = array;
	}

	public int length() {
		return mArray.length();
	}

	public SafeJSONObject getJSONObject(int index) {
		JSONObject object = mArray.optJSONObject(index);
		return object == null ? null : new SafeJSONObject(object);
	}

	public String getString(int index) {
		Object value = mArray.opt(index);
		return (value == null || value == JSONObject.NULL) ? "" : value.toString();
	}

	public void addString(String value) {
		mArray.put(value);
	}

	public void addJSONObject(SafeJSONObject object) {
		mArray.put(object == null ? JSONObject.NULL : object.mObject);
	}

	public void setJSONObject(int index, SafeJSONObject object) {
		try {
			mArray.put(index, object == null ? JSONObject.NULL : object.mObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void removeJSONObject(int index) {
		mArray.remove(index);
	}
}
