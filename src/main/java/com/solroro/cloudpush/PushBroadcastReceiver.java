/*
 * Reacts to system and GCM broadcasts for the push client, but only while the stored push type is
 * GCM and the service is enabled. Boot, package-replace and grouped-delete broadcasts reset the
 * unread counter kept by CCPushService. A registration broadcast compares the new GCM id with the
 * stored one; on a change, a background task reports both ids to the server and stores the new id
 * only after an HTTP 200 reply. A message broadcast parses the "payload" extra and posts a tray
 * notification. That notification opens the configured arrival activity when tapped, and its
 * delete intent loops back here to clear the counter.
 */
package com.solroro.cloudpush;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PushBroadcastReceiver extends BroadcastReceiver
{	
	public static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
	public static final String ADD_PACKAGE_ACTION = "android.intent.action.PACKAGE_ADDED";
    public static final String USER_PRESENT = "android.intent.action.USER_PRESENT";
	public static final String REPLACE_PACKAGE_ACTION = "android.intent.action.PACKAGE_REPLACED";
	public static final String GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	//Clear unread notification message count when the grouped notification 
	//is deleted from the notification area. 
	public static final String GROUPED_MSG_DELETE_ACTION = "com.solroro.cloudpush.intent.DEL_GROUPED_MSG";

    public static final String LOG_TAG = PushBroadcastReceiver.class.getName();
    /**
     * LOG_TAG tags logcat output, while LOG_NAME is the name passed to LogToSDCard; it differs
     * from PushConstants.LOG_NAME, which names the preferences file.
     */
    private static final String LOG_NAME = "PushClient";
    
    
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Every action is ignored unless both checks pass, so disabling push also stops counter
		// resets and registration updates.
		if (intent != null && context != null && PushType.GCM.equals(CCPushService.getInstance().getPushType(context)) && CCPushService.getInstance().ifEnabled(context))
		{
			String action = intent.getAction();
			if (action.equals(BOOT_ACTION)) {
				// When device rebooted, reset pushUnreadNotifMsgCount to 0
				CCPushService.getInstance().clearUnreadNotificationMessageCount(context);
			}else if (action.equals(GROUPED_MSG_DELETE_ACTION)) {
				//Clear unread notification message count when user deletes the grouped notification 
				CCPushService.getInstance().clearUnreadNotificationMessageCount(context);
			} else if (!action.equals(ADD_PACKAGE_ACTION)) {
				// Package-added broadcasts skip this whole chain, and any action not matched here
				// is ignored too.
				if (action.equals(REPLACE_PACKAGE_ACTION)) {
					CCPushService.getInstance().clearUnreadNotificationMessageCount(context);
				} else if (action.equals(GCM_REGISTRATION)) {
					//The registrationId is updated by Google.
					handleRegistration(context, intent);
				} else if (action.equals(GCM_RECEIVE)) {
					//The message is coming.
					String payloadStr = intent.getStringExtra("payload");
					// A missing or malformed payload leaves this null, and showNotification then
					// logs and posts nothing.
					JSONObject payload = null;
					try {
						if (payloadStr != null) {
							payload = new JSONObject(payloadStr);
						}
					} catch (JSONException e) {
					}
					showNotification(context, payload);
				}
			}
		}		
	}
	
	/**
	 * The extras are checked in a fixed order: an error extra wins over unregistered, which wins
	 * over registration_id, so a broadcast carrying several takes only the first matching branch.
	 */
	private void handleRegistration(final Context context, Intent intent)
	{
		final String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");

		// check for registration error
		if (error != null)
		{
			Log.d(LOG_TAG, "error: " + error);
		}
		else if (unregistered != null)
		{
			Log.d(LOG_TAG, "GCM unregistered: " + unregistered);
			//If de-registered, the saved registrationId has to be deleted.
			final SharedPreferences settings = context.getSharedPreferences(
					PushConstants.LOG_NAME, Context.MODE_PRIVATE);
			// The id, its server expiry time and the app version are removed in one commit, so no
			// partial registration record stays in the preferences.
			SharedPreferences.Editor editor  = settings.edit();
			editor.remove(PushConstants.PREF_GCM_REG_ID);
			editor.remove(PushConstants.PREF_GCM_ON_SERVER_EXPIRATION_TIME);
			editor.remove(PushConstants.PREF_GCM_APP_VERSION);
			editor.commit();
		}
		// if registered, then...we'll need to register the returned id with the Push Cloud Server
		else if (registrationId != null)
		{
			try {
				final String oldToken = CCPushService.getInstance().getGCMRegistrationIdLocally(context);				
				// An id equal to the stored one needs no server call; only a changed id starts the
				// update.
				if (!registrationId.equals(oldToken)) {
					Log.d(LOG_TAG, "GCM registrationId update triggered.");
					final SharedPreferences settings = context.getSharedPreferences(
							PushConstants.LOG_NAME, Context.MODE_PRIVATE);
					// The app key is read here, on the receiving thread, and handed to the task;
					// an absent key becomes the empty string, which updateDeviceToken rejects.
					final String appKey = settings.getString(PushConstants.PREF_APP_KEY, "");
					// The update makes network requests and sleeps between retries, so, as in
					// CCPushService, it runs off the main thread.
					new AsyncTask<Void, Integer, Void>() {
						protected Void doInBackground(Void... paramterer) {
							try {
								updateDeviceToken(context, appKey, PushType.GCM, oldToken, registrationId);
							} catch (PushServiceException e) {
								// Failures that remain after all retries end here and are logged,
								// and the stored id stays the old one.
								LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, "Error in handleRegistration", e);
							}
							return null;
						}
					}.execute();
				}
			} catch (PushServiceException e) {
				LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, "Error in handleRegistration", e);
			}
		}
	}
	
	/**
	 * Reads the "android" object of the payload for alert, title, icon, sound, vibrate and badge,
	 * fills in defaults, and posts one notification, using the Builder API from Honeycomb on and
	 * the plain Notification fields before it.
	 */
	@SuppressLint("NewApi")
	protected void showNotification(Context context, JSONObject payload)
	{
		if (payload == null) {
			Log.e(LOG_TAG, "Payload is null!");
			return;
		}
		
		String alert = null;
		boolean vibrate = false;
		
		// Vibration pattern of off/on durations in milliseconds: no initial delay, then 500 ms of
		// vibration.
		long vibrateTag[] = new long[2];		
		vibrateTag[0] = 0;
		vibrateTag[1] = 500;
		
		String sound = null;
		Uri soundUri = null;
		String title = null;
		String icon = null;
		int badge = 0;
		// A non-null template means grouping is on; it decides both the counter handling below and
		// the fixed notification id at the end.
		String groupedMessageTemplate = getGroupedNotifMsg(context);		
		
		try
		{
			// getJSONObject throws when "android" is absent, jumping to the catch before the
			// counter is increased and before any other field is read.
			JSONObject androidPartJson = payload.getJSONObject("android");
			
			if(groupedMessageTemplate != null) {
				Integer currUnreadNotifMsgCount = 
					CCPushService.getInstance().increaseUnreadNotificationMessageCount(context);
				
				// From the second unread message on, the alert is the grouped text: with a count
				// of 3 and the text "You have $number$ new messages." the alert becomes "You have
				// 3 new messages."; the first message still shows its own alert.
				if(currUnreadNotifMsgCount > 1) {
					alert = Settings.getGroupedNotificationMessage(context).replace("$number$", currUnreadNotifMsgCount.toString());
				}
				else {
					alert = androidPartJson.optString("alert", null);
				}
			}
			else {
				alert = androidPartJson.optString("alert", null);
			}
			vibrate = androidPartJson.optBoolean("vibrate", false);
			sound = androidPartJson.optString("sound", null);
			title = androidPartJson.optString("title", null);
			icon = androidPartJson.optString("icon", null);
			badge = androidPartJson.optInt("badge", 0);
		}
		catch(JSONException e)
		{
			// When "android" is missing, getJSONObject throws before alert is set, so the whole
			// payload text becomes the alert and the other fields keep their defaults.
			if(alert == null) {
				alert = payload.toString();
			}
		}
		
		// fallback to using the application name if we don't have a title
		if (title == null) {
			// The literal is kept only if reading the application label throws.
			title = "ACS Push Service";
			try {
				title = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
			} catch (Exception e) {
				
			}
		}
		
		int iconID;
		
		if(icon != null) {
			try {
				iconID = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
				// getIdentifier returns 0 when no drawable has that name, so an unknown icon name
				// falls back to the application icon.
				if (iconID < 1) {
					iconID = context.getApplicationInfo().icon;
				}
			} catch (Exception e) {
				iconID = context.getApplicationInfo().icon;
			}
		} else {
			iconID = context.getApplicationInfo().icon;
		}
		
		if (sound != null) {
			if (sound.startsWith("media:")) {
				String number = null;
				try
				{
					number = sound.substring(6);
				}
				catch (Exception e) {}
				
				if (number != null) {
					soundUri = Uri.parse("content://media/internal/audio/media/" + number);
				}
			} else if (sound.startsWith("sd:")) {
				String name = null;
				try
				{
					name = sound.substring(3);
				}
				catch (Exception e) {}
				
				if (name != null) {
					soundUri = Uri.parse("file:///sdcard/" + name);
				}
			} else {
				// The value "default" also takes this branch, but both notification paths below
				// then use the system default sound and ignore soundUri.
				String uriAddr = getAndTransferFile(context, sound);
				soundUri = Uri.parse("file://" + uriAddr);
			}
		}
		
		PendingIntent pi = getTrayPendingIntent(context, payload.toString());
		// The delete intent lets onReceive clear the unread counter when the user dismisses the
		// notification.
		PendingIntent delPi = getTrayCancelPendingIntent(context);
		NotificationManager notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification n;
		// Before Honeycomb the fields are set directly, and lights and auto-cancel are set as
		// flags; the Builder path below sets only auto-cancel.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			n = new Notification();
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			if(sound != null && sound.equals("default")){
				n.defaults |= Notification.DEFAULT_SOUND;
			} else {
				n.sound = soundUri;
			}
			n.when = System.currentTimeMillis();
			n.icon = iconID; 
			if(badge > 0) {
				n.number = badge; 
			}
			if(vibrate) {
				n.vibrate = vibrateTag;
			}
			n.deleteIntent = delPi;
			n.setLatestEventInfo(context, title, alert, pi);
		}
		else {
			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentIntent(pi)
			.setDeleteIntent(delPi)
			.setSmallIcon(iconID)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setContentTitle(title);
			if(badge > 0) {
				builder.setNumber(badge);
			}
			// A null or empty alert leaves the content text unset.
			if(alert != null && !"".equals(alert)){
				builder.setContentText(alert);
			}
			if(sound != null && sound.equals("default")){
				builder.setDefaults(Notification.DEFAULT_SOUND);
			} else {
				builder.setSound(soundUri);
			}
			if(vibrate){
				builder.setVibrate(vibrateTag);
			}
			
			n = builder.getNotification();
		}
		
		
		// With grouping on, every message reuses id 1, so each notify replaces the previous tray
		// entry with the updated count; without grouping, the current time cut to an int gives
		// each message its own entry.
		int notifyId = 1;
		if(groupedMessageTemplate == null) {
			notifyId = (int) System.currentTimeMillis();
		}
		
		notifManager.notify(notifyId, n);	
	}
	
	/*
	 * Get template of grouped notification message, which should look like this: "You have $number$ new messages."  
	 */
	private String getGroupedNotifMsg(Context context) {
		// Only the "acs_" resource name is checked here, while
		// Settings.getGroupedNotificationMessage, which supplies the shown text, tries "aps_"
		// first and then a value set in code.
		return CCPushService.getInstance().getResourceString(context, "acs_grouped_notification_message");
	}

	/**
	 * The activity class comes from the receiver's "ArrivalActivity" meta-data. Only a class that
	 * extends Activity, directly or through another Activity subclass, is used; anything else yields
	 * an Intent with no component.
	 */
	private PendingIntent getTrayPendingIntent(Context context, String payload)
	{
		Class<?> messageArrivalActivity = null;
		
		try {
			// Missing meta-data, a null name or an unknown class all throw into the catch below,
			// which leaves the class null.
			String messageArrivalActivityName = (String) context.getPackageManager().getReceiverInfo(
						new ComponentName(context, getClass()),
						PackageManager.GET_META_DATA).metaData
					.get("com.solroro.cloudpush.BroadcastReceiver.ArrivalActivity");
			
			messageArrivalActivity = Class.forName(messageArrivalActivityName);
			
			if(!Activity.class.isAssignableFrom(messageArrivalActivity)){
				Log.w(LOG_TAG, "This class is not a subclass of Activity");
				messageArrivalActivity = null;
			}
					 			 
		} 
		catch (Exception e) {
			Log.w(LOG_TAG, "No proper class for arrived notification. Need an Activity subclass.");
		}
		
		Intent intent;
		if (messageArrivalActivity == null) {
			intent = new Intent();
		} else {
			intent = new Intent(context, messageArrivalActivity);
		}
		// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP brings back
		// an existing instance of the activity by finishing the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				 		Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("payload", payload);
		// Unique data per call, as in getTrayCancelPendingIntent, gives each tray notification its
		// own PendingIntent; FLAG_UPDATE_CURRENT would otherwise hand the latest message's
		// "payload" extra to every earlier notification too.
		intent.setData(Uri.parse("custom://" + SystemClock.elapsedRealtime()));
		return PendingIntent.getActivity(context,0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Builds the broadcast the notification fires when it is dismissed; setPackage keeps it within
	 * this app, and onReceive answers its action by clearing the unread counter.
	 */
	private PendingIntent getTrayCancelPendingIntent(Context context)
	{ 
		Intent intent = new Intent(context, PushBroadcastReceiver.class);
		intent.setAction(GROUPED_MSG_DELETE_ACTION);
		//The Intent data URI is made unique, so that a distinct PendingIntent is created. 
		
		intent.setData(Uri.parse("custom://" + SystemClock.elapsedRealtime()));
		intent.setPackage(context.getPackageName());
		
		return PendingIntent.getBroadcast(context,0, intent, Intent.FILL_IN_DATA);
	}
	
	/**
	 * Copies assets/sound/<filename> to a per-package folder on external storage and returns the
	 * destination path, e.g. "ding.wav" gives /sdcard/cocoafish/sound/<package>/ding.wav; the path
	 * is returned even when the copy fails.
	 */
	private String getAndTransferFile(
			Context context,
			String filename
			)
	{
		AssetManager assetManager = context.getAssets();
		
		String destFolder = "/sdcard/cocoafish/sound/" + context.getPackageName() + "/";
		
		InputStream in = null;
		OutputStream out = null;
		
		try {
			File destFile = new File( destFolder + filename );
			// Comparing canonical paths rejects names such as "../x" whose resolved file would sit
			// outside the sound folder; the IOException lands in the catch below and nothing is
			// copied.
			String basePath = new File( destFolder ).getCanonicalPath() + File.separator;
			if (!destFile.getCanonicalPath().startsWith(basePath)) {
				throw new IOException("Sound file name leads outside of the sound folder: " + filename);
			}
			// openFd throws for a missing asset, which also skips the copy.
			long fromFileSize = assetManager.openFd("sound/" + filename).getLength(); 
			long destFileSize = 0;
			if(! destFile.exists()) {
				File destFolderFile = new File( destFolder );
				destFolderFile.mkdirs();
			}else{
				destFileSize = destFile.length();
			}
			
			// A copy whose length already matches the asset is reused, while a differing or absent
			// file (length 0) is written again.
			if(fromFileSize != destFileSize){
				in = assetManager.open("sound/" + filename);
				String newFileName = destFolder + filename;
				out = new FileOutputStream(newFileName);
			    byte[] buffer = new byte[1024];
			    int read;
			    while((read = in.read(buffer)) != -1){
			    	out.write(buffer, 0, read);
			    }
			    out.flush();
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			try {
				if(in != null)
					in.close();
				if(out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return destFolder + filename;
	}
	
	/**
	 * Sends the old and new token to the update endpoint with up to MAX_REQUEST_TIME attempts, and
	 * stores the new token locally only after one attempt gets HTTP 200; blank arguments are
	 * refused with NullPointerException before any request.
	 */
	private void updateDeviceToken(final Context androidContext, final String appKey, final PushType pushType, final String oldToken, final String newToken) throws PushServiceException {
		if(androidContext ==  null) {
			throw new NullPointerException("Android Context could not be null!");
		}
		if(appKey == null || "".equals(appKey.trim())) {
			throw new NullPointerException("AppKey could not be null!");
		}
		if(oldToken == null || "".equals(oldToken.trim())) {
			throw new NullPointerException("oldToken could not be null!");
		}
		if(newToken == null || "".equals(newToken.trim())) {
			throw new NullPointerException("newToken could not be null!");
		}
		
		HttpClient httpClient = new DefaultHttpClient();
        String updateUrl = Settings.getFullURL() + PushConstants.UPDATE_TOKEN_URL;
        updateUrl += "?key=" + appKey;
        // The query carries key, type (gcm for PushType.GCM), both tokens, version=1.0 and, on
        // each attempt, requesttime set to the attempt number 1, 2 and so on.
        updateUrl += "&type=" + pushType.name().toLowerCase(Locale.US);
    	updateUrl += "&old_device_token=" + oldToken;
    	updateUrl += "&new_device_token=" + newToken;

        String url = updateUrl + "&version=1.0";
        int count = 0;
        boolean done = false;
        while (!done) {
        	// With MAX_REQUEST_TIME at 5, attempts 1 to 5 run and the sixth pass breaks out; a
        	// failed fifth attempt still sleeps before this check, so the worst case is 5 requests
        	// and 25 seconds of waiting.
        	if(++count > PushConstants.MAX_REQUEST_TIME)
        		break;

        	String requestUrl = url + "&requesttime=" + count;

        	HttpGet request;
        	request = new HttpGet(requestUrl);
        	done = requestForUpdatingToken(httpClient, request);
            if (!done) {
            	// The wait is fixed at REQUEST_RETRY_TIME seconds and capped at
            	// MAX_REQUEST_RETRY_TIME, so 5 stays 5 and 5000 ms are slept.
            	int retryAfter = PushConstants.REQUEST_RETRY_TIME;

            	if (retryAfter > PushConstants.MAX_REQUEST_RETRY_TIME) {
            		retryAfter = PushConstants.MAX_REQUEST_RETRY_TIME;
            	}
            	
            	String warningMessage = "Updating device token failed. Will try again in " + retryAfter + "seconds.";
            	LogToSDCard.getInstance().warn(LOG_TAG, LOG_NAME, warningMessage);
            	
            	long retryDelayMs = retryAfter * 1000;
            	try {
            		Thread.sleep(retryDelayMs);
            	} catch (InterruptedException e) {
            		// An interrupt ends the retries at once, and the new token is not stored.
            		throw new PushServiceException("Sleep Exception", e);
            	}
            }
        }
        
        if (!done) {
        	String errorMessage = "Invalid token update request. Max retry time reaches.";
        	LogToSDCard.getInstance().error(LOG_TAG, LOG_NAME, errorMessage);
            throw new PushServiceException(errorMessage);
        }
        
        //Now save it into local preferences.
        CCPushService.getInstance().setRegistrationIdLocally(androidContext, newToken);
	}

	/**
	 * return true if the request is successful; otherwise, false.
	 */
	private static boolean requestForUpdatingToken(HttpClient httpClient, HttpGet request)
	{
		boolean ret = false;
		
        HttpResponse response;
        int statusCode;
        try {
        	response = httpClient.execute(request);
            
            statusCode = response.getStatusLine().getStatusCode();
    	    
            InputStream is = response.getEntity().getContent();
            // Drain and close the response body.
            Utils.convertStreamToString(is);
        	// Only status 200 counts as success; any other code, or any exception while sending or
        	// reading, returns false so the caller retries.
        	if (statusCode == 200)
        		ret = true;
        } catch (Exception e) {
        	Log.e(LOG_TAG, "Error when requesting updating token.", e);
        }
        
        return ret;
	}
}
