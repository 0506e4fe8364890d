/*
 * Wraps org.json parsing and lookups so that a JSONException is logged and swapped for a default
 * instead of thrown: an empty object or array, an empty string, -1 for ints and false for
 * booleans. Callers cannot tell a missing or mistyped key from a stored value equal to the
 * default; for example, getInt gives -1 both for an absent key and for a stored -1. Parsing is
 * skipped when StringUtil.isEmpty reports the text as empty.
 */
package com.caltevio.playerlib.util;

import com.caltevio.playerlib.util.logger.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	private static final String TAG = "JsonUtil";

	public static JSONObject createJSON(String json) {
		JSONObject jsonObject = new JSONObject();
		// StringUtil.isEmpty also treats text that trims to "null" in any letter case as empty, so
		// an input of " NULL " yields {} without parsing.
		if (!StringUtil.isEmpty(json)) {
			try {
				jsonObject = new JSONObject(json);
			} catch (JSONException e) {
				Log.e(TAG, "createJSON JSONException : ", e);
			}
		}
		return jsonObject;
	}

	public static JSONArray createJSONArray(String json) {
		// Malformed or empty input yields an empty array, so callers can iterate the result
		// without a null check.
		JSONArray jsonArray = new JSONArray();
		if (!StringUtil.isEmpty(json)) {
			try {
				jsonArray = new JSONArray(json);
			} catch (JSONException e) {
				Log.e(TAG, "createJSONArray JSONException : ", e);
			}
		}
		return jsonArray;
	}

	public static JSONArray getJSONArray(JSONObject json, String array) {
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray = json.getJSONArray(array);
		} catch (JSONException e) {
			Log.e(TAG, "getJSONArray JSONException : ", e);
		}
		return jsonArray;
	}

	public static JSONObject getJSONObject(JSONArray jsonArray, int i) {
		JSONObject json = new JSONObject();
		try {
			json = jsonArray.getJSONObject(i);
		} catch (JSONException e) {
			Log.e(TAG, "getJSONObject JSONException : ", e);
		}
		return json;
	}

	public static JSONObject getJSONObject(JSONObject jsonObject, String object) {
		JSONObject json = new JSONObject();
		try {
			json = jsonObject.getJSONObject(object);
		} catch (JSONException e) {
			Log.e(TAG, "getJSONObject JSONException : ", e);
		}
		return json;
	}

	public static String getString(JSONObject jsonObject, String key) {
		String str = "";
		try {
			str = jsonObject.getString(key);
		} catch (JSONException e) {
			Log.e(TAG, "getString JSONException : ", e);
		}
		return str;
	}

	public static String getString(JSONArray jsonArray, int i) {
		String str = "";
		try {
			str = jsonArray.getString(i);
		} catch (JSONException e) {
			Log.e(TAG, "getString JSONException : ", e);
		}
		return str;
	}

	public static int getInt(JSONObject jsonObject, String key) {
		// The -1 default cannot be told apart from a real -1 stored under the key.
		int value = -1;
		try {
			value = jsonObject.getInt(key);
		} catch (JSONException e) {
			Log.e(TAG, "getInt JSONException : ", e);
		}
		return value;
	}

	public static boolean getBoolean(JSONObject jsonObject, String key) {
		boolean value = false;
		try {
			value = jsonObject.getBoolean(key);
		} catch (JSONException e) {
			Log.e(TAG, "getBoolean JSONException : ", e);
		}
		return value;
	}
}
