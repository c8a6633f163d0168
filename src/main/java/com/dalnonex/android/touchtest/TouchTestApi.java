package com.dalnonex.android.touchtest;

import android.view.View;

import java.util.Map;

/**
 * Provides an interface to the TouchTest framework for users of the SDK.
 * 
 */
public interface TouchTestApi {

	/**
	 * Obtain a value in the application's internals.
	 * 
	 * @param key
	 *            The key being queried, which is formatted as javaMethodOut.xyz where xyz is the tag associated with the
	 *            method.
	 * @param sessionSettings
	 *            session setting map received in the TouchTest session
	 * @return The value at the key specified
	 */
	public String getAppInternalValue(String key, Map<String, String> sessionSettings);

	/**
	 * Provides a hook that is called just before a screenshot is captured.
	 * 
	 * @param rootView
	 *            The root view of the current {@link android.app.Activity}.
	 */
	public void beforeCaptureScreenshot(View rootView);

	/**
	 * Provides a hook that is called just after a screenshot is captured.
	 * 
	 * @param rootView
	 *            The root view of the current {@link android.app.Activity}.
	 */
	public void afterCaptureScreenshot(View rootView);
}
