package com.solroro.cloudpush;

/**
 * The interface is for receiving callback from retrieving GCM SenderId.
 */
public interface GCMSenderIdCallback {

	/**
	 * This function will be called if retrieving GCM SenderId succeeds.
	 * @param gcmSenderId The retrieved GCM SenderId string.
	 */
	public void receivedGCMSenderId(String gcmSenderId);

	/**
	 * This function will be called if retrieving GCM SenderId fails.
	 * @param throwable Error exception.
	 */
	public void failedReceiveGCMSenderId(Throwable throwable);
}
