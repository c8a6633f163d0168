package com.solroro.cloudpush;

/**
 * The interface is for receiving callback from retrieving device token.
 */
public interface DeviceTokenCallback {

	/**
	 * This function will be called if retrieving device token succeeds.
	 * @param deviceToken The retrieved device token string.
	 */
	public void receivedDeviceToken(String deviceToken);

	/**
	 * This function will be called if retrieving device token fails.
	 * @param throwable Error exception.
	 */
	public void failedReceiveDeviceToken(Throwable throwable);
}
