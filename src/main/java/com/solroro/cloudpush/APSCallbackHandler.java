package com.solroro.cloudpush;

/**
 * Handler for push notification callbacks.
 */
public interface APSCallbackHandler {

	/**
	 * Called when a notification is received while the application is open.
	 * @param payload The payload from the notification.
	 */
	public void onCallback(String payload);
}
