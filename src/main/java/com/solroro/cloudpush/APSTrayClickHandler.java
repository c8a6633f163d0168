package com.solroro.cloudpush;

/**
 * Receives notification tray clicks; which method runs depends on whether the application was in
 * the background or the foreground.
 */
public interface APSTrayClickHandler {

	/**
	 * Called when the tray is clicked while the application is in the background.
	 */
	void onLaunchedApp();
	
	/**
	 * Called when the tray is clicked while the application is in the foreground.
	 */
	void onFocusedApp();
}
