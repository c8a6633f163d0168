package com.dalnonex.android.touchtest;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * General purpose key-value cache for TouchTest. This cache is designed for storing internal data, but has been exposed
 * for external use to simplify its use in some cases. It is best practice not to use this cache for future
 * compatibility.
 * 
 */
public class TouchTestCache {

	/**
	 * Singleton instance of this class.
	 */
	private static TouchTestCache instance = new TouchTestCache();

	/**
	 * An area to cache internal data items.
	 */
	private static Map<String, Object> store = new HashMap<String, Object>();

	/**
	 * The Activity key for the Map
	 */
	private static final String ACTIVITY_KEY = "Activity";

	// The Session Settings Map key
	private static final String SESSION_SETTINGS_KEY = "SessionSettings";

	/*
	 * Private constructor to prevent instantiation; keeps this class a singleton.
	 */
	private TouchTestCache() {
	}

	/*
	 * Get the singleton instance of this class.
	 */
	public static TouchTestCache getInstance() {
		// Both values live in one static map shared by all callers. Getters return null until the
		// matching setter runs.
		return instance;
	}

	/**
	 * @return The current activity
	 */
	public Activity getActivity() {
		// Keeps a reference to the Activity until another one is set.
		return (Activity) store.get(ACTIVITY_KEY);
	}

	/**
	 * Set the current activity
	 * 
	 * @param activity
	 *            The current activity
	 */
	public void setActivity(Activity activity) {
		store.put(ACTIVITY_KEY, activity);
	}

	/**
	 * @return The current session settings
	 */
	public Map<String, String> getSessionSettings() {
		// Unchecked cast. The value under this key is only stored by setSessionSettings, so it is
		// a Map<String, String> or null.
		return (Map<String, String>) store.get(SESSION_SETTINGS_KEY);
	}

	/**
	 * Set session settings
	 * 
	 * @param sessionSettings
	 *            The Map storing the session settings
	 */
	public void setSessionSettings(Map<String, String> sessionSettings) {
		store.put(SESSION_SETTINGS_KEY, sessionSettings);
	}
}
