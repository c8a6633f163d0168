package com.solroro.cloudpush.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Named key/value settings kept in the app's private SharedPreferences, so they survive restarts.
 * A list is stored as one JSON array string, which keeps its order.
 */
public class APSProperties {
	private final SharedPreferences preferences;

	/**
	 * The third argument is not used: its callers only pass false, and nothing says what true asks.
	 */
	public APSProperties(Context context, String name, boolean unused) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public boolean getBool(String key, boolean def) {
		return preferences.getBoolean(key, def);
	}

	public void setBool(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public String[] getList(String key, String[] def) {
		String stored = preferences.getString(key, null);
		if (stored == null) {
			return def;
		}
		try {
			JSONArray array = new JSONArray(stored);
			String[] list = new String[array.length()];
			for (int i = 0; i < list.length; i++) {
				list[i] = array.getString(i);
			}
			return list;
		} catch (JSONException e) {
			return def;
		}
	}

	public void setList(String key, String[] value) {
		JSONArray array = new JSONArray();
		for (String item : value) {
			array.put(item);
		}
		preferences.edit().putString(key, array.toString()).commit();
	}
}
