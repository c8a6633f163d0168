package com.solroro.cloudpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/** Internal class that deals with the Google Cloud Messaging API.*/
public class CCPushService {

	private static final String LOG_TAG = CCPushService.class.getName();
	private static final String LOG_NAME = "PushClient";

	/**
	 * Every stored push setting, including the unread count, lives in this one private preferences
	 * file.
	 */
	private static final String PREFS_NAME = "com.solroro.cloudpush.PushClient";
	
	/**
	 * An absent or empty value means "not registered"; ifEnabled, registerGCM and
	 * getGCMRegistrationIdLocally all treat the two alike.
	 */
	public static final String PROPERTY_REG_ID = "GCMRegistrationId";
	private static final String PROPERTY_APP_VERSION = "GCMUsedAppVersion";
	private static final String PROPERTY_EXPIRATION_TIME = "GCMOnServerExpirationTimeMs";
	private static final String PROPERTY_GCM_SENDER_ID = "GCMSenderId";
	private static final String PROPERTY_PUSH_TYPE = "pushType";
	private static final String PROPERTY_APP_KEY = "appKey";
	/**
	 * clearStatus does not remove this key, so the unread count survives a reset of the
	 * registration settings.
	 */
	private static final String PROPERTY_UNREAD_NOTIFICATION_MESSAGE_COUNT = "pushUnreadNotifMsgCount";

	// Lifetime of a locally stored registration ID in ms (7 days).
	// After it expires the application re-registers for the registration ID.
	protected static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

	protected static CCPushService instance;
	

	/**
	 * Instances come from getInstance or a subclass.
	 */
	protected CCPushService() {

	}

	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static CCPushService getInstance() {
		
		if (instance == null) {
			instance = new CCPushService();
		}

		return instance;
	}

	/**
	 * Gets the ACS Push Notification type of current application.
	 * If no type is stored yet and the current Android phone has Google Play Services on it, the push type
	 * will be set to PushType.GCM automatically. Otherwise the push type will be set to PushType.None.
	 * @param androidContext
	 *            Android Context, required field.
	 * @return PushType.GCM, or PushType.None
	 */
	public PushType getPushType(Context androidContext) {
		// Stays None unless nothing is stored yet and Google Play Services reports SUCCESS.
		PushType pushType = PushType.None;
		final SharedPreferences pref = androidContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String pushTypeStr = pref.getString(PROPERTY_PUSH_TYPE, null);
		// Only the first call detects the type. The result is persisted, so later calls return it
		// without checking Play Services again until setPushType or clearStatus changes it.
		if (null == pushTypeStr) {
			
			// First check if current phone has Google Play Service
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(androidContext);
			if (resultCode == ConnectionResult.SUCCESS) {
				pushTypeStr = PushType.GCM.name();
				pushType = PushType.GCM;
			}
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(PROPERTY_PUSH_TYPE, pushType.name());
			editor.commit();
			pushTypeStr = pushType.name();
		}
		// The stored string is always written with name(), so valueOf gets a constant name.
		return PushType.valueOf(pushTypeStr);
	}
	
	/**
	 * Sets the ACS Push Notification type of current application.
	 * @param androidContext Android Context, required field.
	 * @param pushType PushType.GCM, or PushType.None
	 */
	public void setPushType(Context androidContext, PushType pushType) {
		// Overwrites any detected type; getPushType then returns this value without checking Play
		// Services.
		final SharedPreferences pref = androidContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PROPERTY_PUSH_TYPE, pushType.name());
		editor.commit();
	}

	/**
	 * Fetches GCM Sender ID of target ACS app.
	 *
	 * @param androidContext
	 *            Android Context, required field.
	 * @param appKey
	 *            The key of the ACS app.
	 * @param callback
	 *            The GCMSenderIdCallback interface for callback.
	 * @throws PushServiceException
	 */
	public void getGCMSenderIdAsnyc(final Context androidContext, final String appKey, final GCMSenderIdCallback callback) 
			throws PushServiceException {
		// Arguments and push type are checked on the calling thread, so these errors are thrown to
		// the caller instead of reaching the callback.
		if (androidContext == null) {
			throw new NullPointerException("Android Context could not be null!");
		}
		if (callback == null) {
			throw new NullPointerException("GCMSenderIdCallback could not be null!");
		}
		
		PushType pushType = getPushType(androidContext);
		if (!PushType.GCM.equals(pushType)) {
			throw new PushServiceException("ACS Push is not under GCM mode.");
		}

		// The network request runs off the main thread.
		new AsyncTask<Void, Integer, Void>() {

			// Both callbacks run on the background thread, not on the main thread.
			protected Void doInBackground(Void... paramterer) {

				try {
					String deviceToken = getGCMSenderId(androidContext, appKey);
					// A null or empty result invokes neither callback; only a warning is logged.
					if (deviceToken != null && !"".equals(deviceToken)) {
						callback.receivedGCMSenderId(deviceToken);
					} else {
						LogToSDCard.getInstance().warn(LOG_TAG, LOG_NAME,
								"Device Token is null.");
					}
				} catch (PushServiceException ex) {
					callback.failedReceiveGCMSenderId(ex);
				} catch (UnsupportedEncodingException ex) {
					callback.failedReceiveGCMSenderId(ex);
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Injects Analytics info into URL.
	 * @param url URL to inject analytics info in.
	 * @return URL with analytics info.
	 */
	private String injectAnalytics(String url){
		// The parameter is appended with "&", so the URL must already have a query string;
		// getGCMSenderId adds "?key=" before calling this.
		APSCloudPush.APSAnalyticsInfo analyticsGetters = APSCloudPush.getAnatlyticsInfo();
		if (analyticsGetters == null) return url;
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		// The three values travel as one JSON parameter, form-encoded; for example {"mid":"m1"}
		// becomes ti_analytics=%7B%22mid%22%3A%22m1%22%7D.
		JSONObject analyticsJson = new JSONObject();
		try{
			analyticsJson.put("mid", analyticsGetters.getMobileId());
			analyticsJson.put("platform", analyticsGetters.getName());
			analyticsJson.put("app_version", analyticsGetters.getAppVersion());
		} catch (JSONException e){
			Log.w(LOG_TAG, e.getLocalizedMessage());
		}
		paramPairs.add(new BasicNameValuePair("ti_analytics", analyticsJson.toString()));
		url += "&" + URLEncodedUtils.format(paramPairs, "UTF-8");
		return url;
	}
	
	/**
	 * Gets the GCM Sender ID, from local storage or from the ACS server.
	 * @param androidContext Android Context.
	 * @param appKey The key of the ACS app.
	 * @return The GCM Sender ID.
	 * @throws PushServiceException
	 * @throws UnsupportedEncodingException
	 */
	private String getGCMSenderId(Context androidContext, String appKey) throws PushServiceException, 
			UnsupportedEncodingException {
		
		if (androidContext == null) {
			throw new NullPointerException("Android Context could not be null!");
		}
		
		final SharedPreferences pref = androidContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		// A stored sender ID is returned with no network request. Only clearStatus removes it.
		String gcmSenderId = pref.getString(PROPERTY_GCM_SENDER_ID, null);
		if (gcmSenderId == null) {
			HttpClient httpClient = new DefaultHttpClient();
			StringBuilder url = new StringBuilder();
			url.append(Settings.getFullURL());
			url.append(PushConstants.GCM_SENDER_ID_URL);
			url.append("?key=");
			url.append(appKey);
			String strUrl = url.toString();
			strUrl = injectAnalytics(strUrl);
			// At most five requests are made (count runs 1 to 5). Only three cases retry: status
			// 200 with an empty gcm_sender_id (10 s wait), status 200 without a "response" object
			// (5 s wait), and any 5xx status (10 s wait). With the waits, this can block the
			// thread for about 50 seconds, so the method must not run on the main thread.
			int count = 0;
			while (gcmSenderId == null && ++count <= 5) {
				HttpGet httpGet = new HttpGet(strUrl);
				JSONObject requestJsonObject = requestForGCMSenderId(httpClient,
						httpGet);
				if (requestJsonObject == null) {
					String error = "Getting GCM SenderId failed. Invalid JSON return value.";
					LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, error);
					throw new PushServiceException(error);
				}

				// A 0 here means no status line was read because the request failed. This falls
				// into the final branch and fails without a retry.
				int statusCode = requestJsonObject.optInt("response_status_code", 0);
				if (statusCode == 200) {
					JSONObject jsonObject = requestJsonObject.optJSONObject("response");
					if (jsonObject != null) {
						// optString gives "" for a missing key, so a missing sender ID and an
						// empty one are both retried.
						String value = jsonObject.optString("gcm_sender_id");
						if (value == null || "".equals(value)) {
							int retryIntervalSec = 10;
							String warning = "Getting GCM SenderId failed. GCM SenderId is null. Please fill in GCM SenderId in ACS app web console. Will try again in "
									+ retryIntervalSec + " seconds.";
							LogToSDCard.getInstance().warn(LOG_TAG, LOG_NAME, warning);
							try {
								Thread.sleep(retryIntervalSec * 1000);
							} catch (InterruptedException ex) {
								// An interrupt during the wait ends the whole lookup with an
								// exception instead of another attempt.
								throw new PushServiceException("Sleep Exception", ex);
							}
						} else {
							gcmSenderId = value;
						}
					} else {
						int retryIntervalSec = 5;
						String warning = "Getting GCM SenderId failed. No response area in returned JSON. Will try again in "
								+ retryIntervalSec + " seconds.";
						LogToSDCard.getInstance().warn(LOG_TAG, LOG_NAME, warning);
						try {
							Thread.sleep(retryIntervalSec * 1000);
						} catch (InterruptedException ex) {
							throw new PushServiceException("Sleep Exception", ex);
						}
					}
				} else if (statusCode >= 500 && statusCode < 600) {
					int retryIntervalSec = 10;
					String warning = "Getting GCM SenderId failed. StatusCode:"
							+ statusCode + ". Will try again in "
							+ retryIntervalSec + " seconds.";
					LogToSDCard.getInstance().warn(LOG_TAG, LOG_NAME, warning);
					try {
						Thread.sleep(retryIntervalSec * 1000);
					} catch (InterruptedException ex) {
						throw new PushServiceException("Sleep Exception", ex);
					}
				} else {
					// Any other status, including 4xx, fails at once with no retry.
					String warning = "Getting GCM SenderId failed. StatusCode:"
							+ statusCode
							+ requestJsonObject.optString("error");
					String error = warning == null ? "" : requestJsonObject
							.optString("error");
					LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, error);
					throw new PushServiceException(error);
				}
			}

			// This is reached only after five retryable failures in a row.
			if (gcmSenderId == null) {
				String error = "Getting GCM SenderId failed. Max retry time reaches.";
				LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, error);
				throw new PushServiceException(error);
			}

			// Save GCM SenderID under GCM mode.
			SharedPreferences.Editor editor = androidContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
					.edit();
			// The ID is persisted only after success, so a failed lookup leaves nothing cached and
			// the next call asks the server again.
			editor.putString(PROPERTY_GCM_SENDER_ID, gcmSenderId);
			editor.commit();
			Log.d(LOG_TAG, "Got GCM SenderID from ACS: " + gcmSenderId);
		}
		return gcmSenderId;
	}

	/**
	 * Returns whether a registration ID is stored. Throws NullPointerException when the push type
	 * is not GCM, so callers must check the type first.
	 */
	public boolean ifEnabled(Context androidContext) {
		if (androidContext == null) {
			throw new NullPointerException("Android Context could not be null!");
		}
		
		PushType pushType = getPushType(androidContext);
		boolean ifEnabled = false;

		if (PushType.GCM.equals(pushType)) {
			final SharedPreferences pref = androidContext.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			String registrationId = pref.getString(PROPERTY_REG_ID, "");
			if (registrationId.length() != 0) {
				ifEnabled = true;
			} else {
				ifEnabled = false;
			}
		} else {
			throw new NullPointerException("PushType is NONE!");
		}

		return ifEnabled;
	}
	
	/**
	 * Clears the RegistrationId and related settings on device. If the device is registered
	 * with GCM, it is unregistered first.
	 * @param androidContext Android Context, required field.
	 * @throws PushServiceException
	 * @throws IOException
	 */
	public void clearStatus(Context androidContext) throws PushServiceException, IOException {
		PushType pushType = getPushType(androidContext);
		// The GCM check must come first; ifEnabled throws for any other push type.
		if (PushType.GCM.equals(pushType) && ifEnabled(androidContext)) {
			// Unregistering happens before the local keys are removed. If it throws, the stored
			// settings are kept.
			unregisterGCMService(androidContext);
		}
		SharedPreferences.Editor editor = androidContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.remove(PROPERTY_REG_ID);
		editor.remove(PROPERTY_EXPIRATION_TIME);
		editor.remove(PROPERTY_APP_VERSION);
		editor.remove(PROPERTY_GCM_SENDER_ID);
		editor.remove(PROPERTY_APP_KEY);
		// Removing the push type makes the next getPushType detect it again.
		editor.remove(PROPERTY_PUSH_TYPE);
		editor.commit();
	}

	/**
	 * Returns the locally saved device token.
	 * @param androidContext Android Context, required field.
	 * @return Locally saved device token.
	 */
	public String getDeviceTokenLocally(Context androidContext) {
		if (androidContext == null) {
			throw new NullPointerException("Android Context could not be null!");
		}

		final SharedPreferences pref = androidContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String rtnDeviceToken = null;

		// Returns null when the type is not GCM or nothing is stored. Unlike
		// getGCMRegistrationIdLocally, it does not throw in either case.
		PushType pushType = getPushType(androidContext);
		if (PushType.GCM.equals(pushType)) {
			rtnDeviceToken = pref.getString(PROPERTY_REG_ID, null);
		}

		return rtnDeviceToken;
	}
	
	/**
	 * Get the registration token to be used by the GCM application sending API.
	 * The method will check the PROPERTY_REG_ID first. If it is not empty, then check its version and expiration status.
	 * If version or expiration status is different, GCM RegistrationID must be regenerated.
	 * @param androidContext Android Context, required field.
	 * @param senderId Sender ID currently used by GCM.
	 * @param appKey The key of the ACS app.
	 * @param callback The callback interface for you to handle the returned GCMRegistrationId string.
	 */
	public void registerGCM(final Context androidContext, final String senderId, final String appKey, final DeviceTokenCallback callback) {
		// Only null arguments are thrown. Every later failure goes to the callback.
		if (androidContext == null) {
			throw new NullPointerException("Android Context could not be null!");
		}
		if (callback == null) {
			throw new NullPointerException("DeviceTokenCallback could not be null!");
		}

		PushType pushType = getPushType(androidContext);
		if (!PushType.GCM.equals(pushType)) {
			callback.failedReceiveDeviceToken(new PushServiceException("ACS Push is not under GCM mode."));
			return;
		}
		
		// Check device
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(androidContext);
		if (resultCode != ConnectionResult.SUCCESS) {
			callback.failedReceiveDeviceToken(new PushServiceException("Google Play Services is not ready. Error:" + GooglePlayServicesUtil.getErrorString(resultCode)));
			return;
		}
		
		// Check if app was updated; if so, regenerate the registration ID
		final SharedPreferences pref = androidContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String registrationId = pref.getString(PROPERTY_REG_ID, "");

		if (registrationId.length() == 0) {
			Log.d(LOG_TAG, "GCM RegistrationId not found. Need to make request to generate.");
			// registerGCMService runs GoogleCloudMessaging.register on this thread, which blocks
			// on the network, so this method must be called off the main thread.
			registerGCMService(androidContext, senderId, appKey, callback);
		} else {
			// Android versionCode is positive, so the MIN_VALUE default never matches and a
			// missing version forces a new registration.
			int registeredVersion = pref.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(androidContext);
			// A stored ID is reused only if it was saved under the current versionCode and less
			// than seven days ago.
			if (registeredVersion != currentVersion  || isRegistrationExpired(androidContext)) {
				Log.d(LOG_TAG, "App version changed or GCM registration expired. Need to make request to regenerate.");
				registerGCMService(androidContext, senderId, appKey, callback);
			} else {
				Log.d(LOG_TAG, "Got GCM registrationId from device directly: " + registrationId);
				callback.receivedDeviceToken(registrationId);
			}
		}
	}

	/**
	 * Unregisters the application from Google Cloud Messaging.
	 * @param androidContext
	 *            Android Context, required field.
	 * @throws PushServiceException
	 * @throws IOException
	 */
	public void unregisterGCMService(Context androidContext) throws PushServiceException, IOException {
		if (androidContext == null) {
			throw new NullPointerException("Android Context could not be null!");
		}

		PushType pushType = getPushType(androidContext);
		if (!PushType.GCM.equals(pushType)) {
			throw new PushServiceException("ACS Push is not under GCM mode.");
		}

		// unregister is a blocking network call. It does not touch the stored ID; clearStatus
		// removes that.
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(androidContext);
		gcm.unregister();
		Log.d(LOG_TAG, "GCM unregistered.");
	}

	/**
	 * Registers with GCM, stores the returned registration ID and the app key locally
	 * and passes the registration ID to the callback.
	 * 
	 * @param androidContext Android Context.
	 * @param senderId Sender ID used by GCM.
	 * @param appKey The key of the ACS app.
	 * @param callback The callback receiving the registration ID or the error.
	 */
	private void registerGCMService(final Context androidContext, String senderId,final String appKey,
			final DeviceTokenCallback callback) {
		
		try {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(androidContext);
			// Blocks until GCM answers or throws IOException.
			String deviceToken = gcm.register(senderId);
			Log.d(LOG_TAG, "Got GCM registrationId: " + deviceToken);
			
			// Store GCM registrationId to local storage.
			setRegistrationIdLocally(androidContext, deviceToken);
			
			final SharedPreferences pref = androidContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// Store AppKey
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(PROPERTY_APP_KEY, appKey);
			editor.commit();
			
			// The callback runs only after the ID and the app key are both committed.
			callback.receivedDeviceToken(deviceToken);
		} catch (IOException ex) {
			callback.failedReceiveDeviceToken(ex);
		} catch (PushServiceException ex) {
			callback.failedReceiveDeviceToken(ex);
		}
	}
	
	/**
	 * Runs registerGCMService on an AsyncTask, so its callbacks arrive on a background thread.
	 */
	private void registerGCMServiceBackground(final Context androidContext, final String senderId, final String appKey,
			final DeviceTokenCallback callback) {
		new AsyncTask<Void, Integer, Void>() {

			protected Void doInBackground(Void... paramterer) {
				registerGCMService(androidContext, senderId, appKey, callback);
				return null;
			}
		}.execute();
	}

	/**
	 * Used internally. Returns the GCM RegistrationID.
	 * @param androidContext Android Context, required field.
	 * @return GCM RegistrationID.
	 * @throws PushServiceException
	 */
	String getGCMRegistrationIdLocally(Context androidContext) throws PushServiceException {
		if (androidContext == null) {
			throw new NullPointerException("Android Context could not be null!");
		}
		PushType pushType = getPushType(androidContext);
		if (!PushType.GCM.equals(pushType)) {
			throw new PushServiceException("ACS Push is not under GCM mode.");
		}

		final SharedPreferences pref = androidContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		String registrationId = pref.getString(PROPERTY_REG_ID, "");
		// An empty stored ID counts as not registered.
		if (registrationId.length() == 0) {
			throw new PushServiceException("RegistrationId is not correct. Please register or re-register.");
		}
		return registrationId;
	}

	/**
	 * Used internally. Re-save RegistrationID to local storage.
	 * @param androidContext Android Context, required field.
	 * @param regId GCM RegistrationID.
	 * @throws PushServiceException
	 */
	void setRegistrationIdLocally(Context androidContext, String regId) throws PushServiceException {
		if (androidContext == null) {
			throw new NullPointerException("Android Context could not be null!");
		}
		PushType pushType = getPushType(androidContext);
		if (!PushType.GCM.equals(pushType)) {
			throw new PushServiceException("ACS Push is not under GCM mode.");
		}

		final SharedPreferences pref = androidContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The version and expiry are stored with the ID so registerGCM can detect a stale ID. For
		// example, an ID saved at time t expires at t + 604,800,000 ms.
		int appVersion = getAppVersion(androidContext);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		
		// Saving the expiration time.
		long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
		editor.putLong(PROPERTY_EXPIRATION_TIME, expirationTime);
		
		editor.commit();
	}

	/**
	 * Gets the application version for using as RegistrationID version.
	 * @param context
	 * @return The versionCode of the application.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Checks if the registration has expired.
	 * 
	 * <p>To avoid the scenario where the device sends the registration to the
	 * server but the server loses it, the app re-registers
	 * after REGISTRATION_EXPIRY_TIME_MS.
	 * 
	 * @return true if the registration has expired.
	 */
	private boolean isRegistrationExpired(final Context androidContext) {
		final SharedPreferences prefs = androidContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// checks if the information is not stale
		long expirationTime = prefs.getLong(
				PROPERTY_EXPIRATION_TIME, -1);
		// A missing expiry reads as -1, so any current time is past it and the registration counts
		// as expired.
		return System.currentTimeMillis() > expirationTime;
	}
	
	/**
	 * Requests for GCM Sender ID from ACS server.
	 * @param httpClient
	 * @param httpGet
	 * @return Returns JSONObject with gcm_sender_id field. Returns jsonHeader if cannot connect and get response.
	 */
	private static JSONObject requestForGCMSenderId(HttpClient httpClient, HttpGet httpGet) {
		// Never returns null. On any exception the returned object holds "error" and, if the
		// status line was already read, response_status_code.
		JSONObject jsonHeaderObject = new JSONObject();
		try {
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			jsonHeaderObject.put("response_status_code", statusCode);
			InputStream is = response.getEntity().getContent();
			final String res = Utils.convertStreamToString(is);
			// A body that is not JSON throws here. The header object is then returned with the
			// status and "error", so a 200 reply with a non-JSON body is retried by the caller as
			// "no response area".
			JSONObject jsonBodyObject = new JSONObject(res);
			// The status goes into the body object, so a body field with the same name is
			// overwritten.
			jsonBodyObject.put("response_status_code", statusCode);
			return jsonBodyObject;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to request device token.", e);
			try {
				jsonHeaderObject.put("error", e.getMessage());
			} catch (JSONException e1) {
			}
		}
		return jsonHeaderObject;
	}
	
	/**
	 * Get an localized string resource. For example "grouping.notification.text"
	 * defined in application's strings.xml file.
	 * 
	 * @param key
	 *            "grouping.notification.text"
	 * @return The content of the resource with current application's language set in
	 *         application's strings.xml file. Return null if key wrong, get exception.
	 */
	public String getResourceString(Context context, String key) {
		String resourceString = null;
		try {
			String packageName = context.getPackageName();
			// Dots become underscores, so "grouping.notification.text" looks up the string
			// resource grouping_notification_text.
			int resId = context.getResources().getIdentifier(key.replace(".", "_"), "string", packageName);
			// getIdentifier returns 0 for an unknown name, and the method then returns null. A
			// null key throws inside the try, so it also gives null.
			if (resId != 0) {
				resourceString = context.getResources().getString(resId);
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Error trying to get resource string with key '" + key + "': ", ex);
		}
		return resourceString;
	}
	
	public int increaseUnreadNotificationMessageCount(Context androidContext) {
		return increaseUnreadNotificationMessageCount(androidContext, 1);
	}
	
	public int decreaseUnreadNotificationMessageCount(Context androidContext) {
		return increaseUnreadNotificationMessageCount(androidContext, -1);
	}

	/**
	 * Increase the number of unread notification messages to be displayed in badge counter.
	 * @param androidContext
	 * @param increment
	 * @return the number of unread notification messages to be displayed in badge counter.
	 */
	public int increaseUnreadNotificationMessageCount(Context androidContext, int increment) {
		final SharedPreferences pref = androidContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		int newUnreadNotificationMessageCount = pref.getInt(PROPERTY_UNREAD_NOTIFICATION_MESSAGE_COUNT, 0);
		newUnreadNotificationMessageCount = newUnreadNotificationMessageCount + increment;
		// The count never goes below zero; decrementing from 0 stores 0, not -1.
		if (newUnreadNotificationMessageCount < 0) {
			newUnreadNotificationMessageCount = 0;
		}

		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PROPERTY_UNREAD_NOTIFICATION_MESSAGE_COUNT, newUnreadNotificationMessageCount);
		editor.commit();
		
		return newUnreadNotificationMessageCount;
	}
	
	/**
	 * Set the number of unread notification message to be displayed in the badage counter to 0.
	 * @param androidContext
	 */
	public void clearUnreadNotificationMessageCount(Context androidContext) {
		SharedPreferences.Editor editor = androidContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(PROPERTY_UNREAD_NOTIFICATION_MESSAGE_COUNT, 0);
		editor.commit();
	}
}
