/*
 * Shared constants for the push client: retry limits for the token update, server endpoint paths,
 * the default API host, and the keys and file name of its SharedPreferences data.
 */
package com.solroro.cloudpush;

public class PushConstants {
	/**
	 * Seconds to wait between token-update attempts; the receiver multiplies this by 1000 for
	 * Thread.sleep.
	 */
	public static final int REQUEST_RETRY_TIME = 5;
	
	/**
	 * Number of token-update requests tried before giving up.
	 */
	public static final int MAX_REQUEST_TIME = 5;
	
	/**
	 * Used as the SharedPreferences file name in the receiver, not as a log tag.
	 */
	public static final String LOG_NAME = "com.solroro.cloudpush.PushClient";
	
	/**
	 * Upper bound on the retry wait in seconds: 1800, or 30 minutes.
	 */
	public static final int MAX_REQUEST_RETRY_TIME = 30 * 60;
	
	public static final String ENCODING_UTF8 = "UTF-8";
	
	public static final String HTTP_HEAD = "http";
	public static final String HTTPS_HEAD = "https";
	
	//update GCM token URL
	public static final String UPDATE_TOKEN_URL = "push_notification/update_token.json";
	//get the corresponding GCM sender ID URL 
	public static final String GCM_SENDER_ID_URL = "push_notification/get_gcm_sender_id.json";
	
	public static final String PREF_APP_KEY = "appKey";
	
	public static final String PREF_PUSH_TYPE = "pushType";
	
	public static final String PREF_GCM_ON_SERVER_EXPIRATION_TIME = "GCMOnServerExpirationTimeMs";
	
	public static final String PREF_GCM_SENDER_ID = "GCMSenderId";
	
	public static final String PREF_GCM_REG_ID = "GCMRegistrationId";
	/**
	 * Preference holding the app version used for the GCM registration.
	 */
	public static final String PREF_GCM_APP_VERSION = "GCMUsedAppVersion";
	
	public static final String PREF_UNREAD_NOTIF_MSG_COUNT = "pushUnreadNotifMsgCount";
	
	/**
	 * Has no scheme; Settings.getFullURL prepends http or https and appends a slash.
	 */
	public static final String DEFAULT_BASE_URL = "api.cloud.solroro.com/v1";
}
