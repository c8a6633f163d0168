package com.solroro.cloudpush;

/**
 * Handler for the result of retrieving the device token.
 */
public interface APSRetrieveDeviceTokenHandler {
	/**
	 * Called when the the device token has been successfully retrieved.
	 * @param deviceToken The device token.
	 */
	void onSuccess(String deviceToken);
	
	/**
	 * Called when the device token cannot be retrieved.
	 * @param error The error string.
	 */
	void onError(String error);
}
