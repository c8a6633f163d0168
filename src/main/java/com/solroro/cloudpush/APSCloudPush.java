/*
 * Routes each incoming push payload in an Android app to a registered callback, a tray
 * notification, or a bring-to-front launch of the app, and exposes the module's push settings.
 * enable must run first: it stores the application context, app key and push type, and sets the
 * flag that throwUnlessEnabled checks in onResume, the tray/focus/callback option accessors,
 * getPushType, clearStatus and retrieveDeviceToken. onResume and onPause keep a foreground flag
 * that receivePayload reads, unless an APSIsBackgroundHandler overrides it, to choose between
 * focusing the app, posting a notification and delivering the callback at once. When
 * single-callback mode is off, payloads are queued in the property store from Settings.props(),
 * and processQueuedCallback drains that queue in one pass. All state is static, so the class acts
 * as one process-wide instance; onDestroy clears the activity and disables it until enable is
 * called again.
 */
package com.solroro.cloudpush;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.solroro.cloudpush.utils.APSProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class APSCloudPush {
	protected static final String TAG = "APSCloudPush";

	/**
	 * Set in onResume and cleared in onDestroy; while null, focus intents and showApp fall back to
	 * the passed context or the package launch intent.
	 */
	private static Activity activity;
	private static APSCallbackHandler callbackHandler;
	private static APSTrayClickHandler trayClickHandler;
	private static APSShowAppHandler showAppHandler;
	private static APSFocusIntentHandler focusIntentReceiverHandler;
	private static APSIsBackgroundHandler isBackgroundHandler;
	/**
	 * Application context from enable; icon name lookups and CCPushService calls use it, not the
	 * context passed to receivePayload.
	 */
	private static Context context;
	private static APSAnalyticsInfo analyticsInfo;
	private static APSIconHandler iconHandler;
	/**
	 * Starts true, so a payload that arrives before any onResume is handled as if the app were in
	 * the background.
	 */
	private static boolean background = true;
	/**
	 * When true, each onResume drains the whole payload queue to the callback handler.
	 */
	private static boolean processQueuedCallbackOnResume = true;
	/**
	 * Set by enable and cleared by onDestroy; while false, processCallbackIfInstantiated and
	 * processTrayClickedIfInstantiated do nothing and throwUnlessEnabled throws.
	 */
	private static boolean enabled = false;

	private static String packageName;

	
	/**
	 * The order matters: context must be stored before setPushType, which passes getContext() to
	 * CCPushService, and enabled is set last so no guarded call runs on a half-set state.
	 */
	protected static void enable(Context appContext, String key) {
		log(TAG, "enable");
		context = appContext;
		setAppKey(key);
		Settings.setContext(context);
		setPushType(Settings.pushType);
		enabled = true;
	}

	protected static void registerAnalyticsInfo(APSAnalyticsInfo getterObj) {
		analyticsInfo = getterObj;
	}

	protected static APSAnalyticsInfo getAnatlyticsInfo() {
		return analyticsInfo;
	}

	protected APSCloudPush() {
	}

	/**
	 * Throws IllegalStateException if enable has not run. Tray-click handling runs before queued
	 * callbacks, so onLaunchedApp or onFocusedApp fires before the payloads are delivered.
	 */
	public static void onResume(Activity activity) {
		log(TAG, "onResume");
		throwUnlessEnabled();
		APSCloudPush.activity = activity;
		packageName = activity.getPackageName();
		background = false;
		Intent intent = activity.getIntent();
		// The extra is removed after handling so a later resume of the same activity does not
		// report the tray launch again.
		if (intent.getBooleanExtra(Settings.PROPERTY_TRAY_LAUNCHED_APP, false)) {
			processTrayClicked();
			intent.removeExtra(Settings.PROPERTY_TRAY_LAUNCHED_APP);
		}

		// process a payload handed over through the launch intent
		String payload = intent.getStringExtra("payload");
		// This extra is set by showApp only in single-callback mode; removing it keeps a second
		// resume from delivering the same payload twice.
		if (payload != null && !"".equals(payload)) {
			processCallbackIfInstantiated(payload);
			intent.removeExtra("payload");
		}

		if (processQueuedCallbackOnResume) {
			processQueuedCallback();
		}
	}

	public static void onPause(Activity activity) {
		log(TAG, "onPause");
		// Only the flag changes; the activity reference stays until onDestroy.
		background = true;
	}

	public static void onDestroy(Activity activity) {
		log(TAG, "onDestroy");
		APSCloudPush.activity = null;
		// After this, the guarded public methods throw until enable is called again.
		enabled = false;
	}

	protected static Activity getActivity() {
		return activity;
	}

	protected static Context getContext() {
		return context;
	}

	protected static String getPackageName() {
		return packageName;
	}

	/**
	 * Example: tray notifications on, shown-when-focused off. With the app in front, bg is false,
	 * so the callback fires at once with no notification; in the background only the notification
	 * is posted, and in queued mode the payload waits in the queue for a tray click or the next
	 * resume.
	 */
	protected static void receivePayload(Context context, String payload) {
		log(TAG, "receivePayload: " + payload);
		log(TAG, "background: " + background);

		// Determine now if our application is in the background, before
		// anything else can change that state.
		boolean bg = isBackground();

		// queue the payload unless single callbacks are used
		if (!Settings.useSingleCallback()) {
			// Queued first, so the processQueuedCallback reached through
			// processCallbackIfInstantiated already includes this payload.
			queuePayload(payload);
		}

		// Focus the app only if it is in the background
		if (Settings.focusAppOnPush() && bg) {
			showApp(context, payload);
		}

		// notification
		if (Settings.showTrayNotification()
				&& (Settings.showTrayNotificationsWhenFocused() || bg)) {
			showTrayNotification(context, payload);
			if (Settings.showTrayNotificationsWhenFocused()) {
				// With notifications shown while focused, the callback also fires at once, even
				// when the app is in the background.
				processCallbackIfInstantiated(payload);
			}
		} else {
			processCallbackIfInstantiated(payload);
		}
	}

	/**
	 * Builds an explicit broadcast to IntentReceiver that carries the payload as an extra.
	 */
	private static Intent getFocusIntent(Context context, String payload) {
		Activity activity = getActivity();
		Intent intent;
		if (activity != null) {
			intent = new Intent(activity, IntentReceiver.class);
		} else {
			intent = new Intent(context, IntentReceiver.class);
		}

		// Extras are ignored when PendingIntents are matched, so a data URI unique to each call
		// keeps request code 0 from reusing an older intent with an older payload.
		intent.setData(Uri.parse("custom://" + SystemClock.elapsedRealtime()));

		// target only this package
		intent.setPackage(context.getPackageName());

		if (payload != null) {
			intent.putExtra("payload", payload);
		}
		return intent;
	}

	/**
	 * A tray click either broadcasts the focus intent with this payload or, when show-app-on-click
	 * is off, fires an empty broadcast.
	 */
	private static PendingIntent getTrayPendingIntent(Context context, String payload) {
		log(TAG,"getTrayPendingIntent");
		PendingIntent pi;
		if (Settings.showAppOnTrayClick()) {
			// onto focusIntent broadcast receiver
			Intent intent = getFocusIntent(context, payload);
			pi = PendingIntent.getBroadcast(context, 0, intent, Intent.FILL_IN_DATA);
		} else {
			// do nothing in broadcast receiver
			pi = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
		}
		return pi;
	}

	/**
	 * Fired when the user dismisses the notification, sending the grouped-message delete action to
	 * PushBroadcastReceiver.
	 */
	private static PendingIntent getTrayCancelPendingIntent(Context context) {
		Intent intent = new Intent(context, PushBroadcastReceiver.class);
		intent.setAction(PushBroadcastReceiver.GROUPED_MSG_DELETE_ACTION);
		intent.setData(Uri.parse("custom://" + SystemClock.elapsedRealtime()));
		// target only this package
		intent.setPackage(context.getPackageName());
		return PendingIntent.getBroadcast(context, 0, intent, Intent.FILL_IN_DATA);
	}
	
	/**
	 * A registered APSShowAppHandler replaces the default launch entirely, including the payload
	 * extra below.
	 */
	private static void showApp(Context context, String payload) {
		log(TAG, "showApp");
		if (showAppHandler != null) {
			showAppHandler.onShowApp(context, payload);
		} else {
			// use our default method
			Activity activity = getActivity();
			Intent intent;
			if (activity == null) {
				// no activity instance, so fall back to the package's launch intent
				if (getDebug())
					Log.w(TAG,
							"Activity does not exist. Getting launch intent from package.");
				// With no activity, the package's launcher intent is used, given a unique data URI
				// like the other intents built here.
				intent = context.getPackageManager().getLaunchIntentForPackage(
						context.getPackageName());
				// Set the data with a unique data value
				intent.setData(Uri.parse("custom://" + SystemClock.elapsedRealtime()));
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
			} else {
				// Reusing the activity's own intent means the payload extra added below lands
				// where onResume reads it.
				intent = activity.getIntent();
			}

			// bring the app's task to the front
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			// add payload only if single callbacks are in use
			if(Settings.useSingleCallback() && payload != null && !"".equals(payload)) {
				// In queued mode the payload is already in the queue, so adding it here would
				// deliver it twice.
				intent.putExtra("payload", payload);
			}		

			context.startActivity(intent);
		}
	}
	
	
	/**
	 * Returns without notifying when the payload is null or not valid JSON. Otherwise it reads the
	 * text, title, icon, sound, badge and time, builds the notification through fields before
	 * Honeycomb or Notification.Builder after it, and posts it under an id chosen by grouping
	 * mode.
	 */
	@SuppressLint("NewApi")
	private static void showTrayNotification(Context context, String payloadStr) {
		log(TAG,"showTrayNotification");
		Notification n;
		JSONObject payload = null;

		if (payloadStr == null) {
			Log.e(TAG, "Payload is null!");
			return;
		}

		try {
			payload = new JSONObject(payloadStr);
		} catch (JSONException ex) {
			Log.e(TAG, "hit exception when parsing payload '" + payloadStr + "'", ex);
			return;
		}

		// defaults
		String alert = null;
		boolean vibrate = false;
		// Vibration pattern: no delay, then 500 ms of vibration.
		long[] vibrateTag = new long[] { 0L, 500L };
		String sound = null;
		Uri soundUri = null;
		String title = null;
		int iconID = 0;
		int badge = 0;
		long time = 0L;

		// get platform specific android settings
		try {
			// Without an "android" object the top-level fields below are read. getJSONObject throws
			// when "android" is not an object, so the catch below runs with everything still at the
			// defaults: alert becomes the whole payload JSON, icon id 0 and time 0.
			JSONObject androidPartJson = payload.has("android") ? payload.getJSONObject("android") : new JSONObject();
			// In grouped mode each notification raises an unread counter; at count 3, "$number$
			// new" becomes "3 new". The first message still shows its own android.alert or
			// top-level contentText.
			if(Settings.getGroupedNotificationMessage(context) != null && !Settings.useSingleCallback()){
				Integer currUnreadNotifMsgCount = CCPushService.getInstance().increaseUnreadNotificationMessageCount(context);
				if (currUnreadNotifMsgCount > 1) {
					alert = Settings.getGroupedNotificationMessage(context).replace("$number$", currUnreadNotifMsgCount.toString());
				} else {
					alert = androidPartJson.optString("alert", payload.optString("contentText", null));
				}
			}else{
				alert = androidPartJson.optString("alert", payload.optString("contentText", null));
			}			
			vibrate = androidPartJson.optBoolean("vibrate",
					payload.optBoolean("vibrate", false));
			sound = androidPartJson.optString("sound", null);
			title = androidPartJson.optString("title", payload.optString(
					"contentTitle", null));
			// The icon is resolved from the whole payload, not from androidPartJson.
			iconID = getIconFromPayload(payload);
			// Badge order: android.badge, then top-level number, then top-level badge, else 0 (no
			// number shown).
			badge = androidPartJson.optInt("badge", payload.optInt("number",
					payload.optInt("badge", 0)));
			time = getTimeFromPayload(payload);
		} catch (JSONException e) {
			// keep the defaults from above
			if (alert == null) {
				alert = payload.toString();
			}
		}

		// The app label replaces the fixed title; the fixed text remains only if the label lookup
		// throws.
		if (title == null) { // could still be null
			title = "ACS Push Service";
			try {
				title = context.getPackageManager().getApplicationLabel(
						context.getApplicationInfo()).toString();
			} catch (Exception e) {
			}
		}

		if (sound != null && !sound.equals("none")) {
			if (sound.startsWith("media:")) {
				String number = null;
				try {
					number = sound.substring(6);
				} catch (Exception e) {
				}
				if (number != null) {
					soundUri = Uri
							.parse("content://media/internal/audio/media/"
									+ number);
				}
			} else if (sound.startsWith("sd:")) {
				String name = null;
				try {
					name = sound.substring(3);
				} catch (Exception e) {
				}
				if (name != null) {
					soundUri = Uri.parse("file:///sdcard/" + name);
				}
			} else {
				String uriAddr = getAndTransferFile(context, sound);
				soundUri = Uri.parse("file://" + uriAddr);
			}
		}

		PendingIntent pi = getTrayPendingIntent(context, payloadStr);
		PendingIntent delPi = getTrayCancelPendingIntent(context);
		NotificationManager notifManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Before Honeycomb, the Notification fields are set by hand and setLatestEventInfo
		// attaches the text and click intent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			n = new Notification();
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
			n.flags |= Notification.FLAG_AUTO_CANCEL; // clear notification
														// after click
			if (sound != null && sound.equals("default")) {
				n.defaults |= Notification.DEFAULT_SOUND;
			} else {
				n.sound = soundUri;
			}
			n.when = time;
			n.icon = iconID;
			if (badge > 0)
				n.number = badge;

			// set the custom vibration pattern only if the vibrate flag is true.
			if (vibrate) {
				n.vibrate = vibrateTag;
			}

			n.tickerText = payload.optString("tickerText", alert);
			if (payload.has("audioStreamType"))
				n.audioStreamType = payload.optInt("audioStreamType", 0);
			if (payload.has("defaults"))
				n.defaults = payload.optInt("defaults", 0);
			// This assignment replaces the lights and auto-cancel flags set above; with no "flags"
			// key the result is FLAG_AUTO_CANCEL alone.
			n.flags = payload.optInt("flags", Notification.FLAG_AUTO_CANCEL);
			if (payload.has("ledARGB"))
				n.ledARGB = payload.optInt("ledARGB", 0);
			if (payload.has("ledOffMS"))
				n.ledOffMS = payload.optInt("ledOffMS", 0);
			if (payload.has("ledOnMS"))
				n.ledOnMS = payload.optInt("ledOnMS", 0);

			n.deleteIntent = delPi;

			n.setLatestEventInfo(context, title, alert, pi);
		} else {
			// Auto-cancel is on by default here; a payload "flags" value below can turn it off.
			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentIntent(pi).setDeleteIntent(delPi)
					.setSmallIcon(iconID).setWhen(time).setAutoCancel(true)
					.setContentTitle(title);

			if (badge > 0)
				builder.setNumber(badge);
			if (alert != null && !"".equals(alert))
				builder.setContentText(alert);
			if (sound != null && sound.equals("default")) {
				builder.setDefaults(Notification.DEFAULT_SOUND);
			} else {
				builder.setSound(soundUri);
			}
			if (vibrate) {
				builder.setVibrate(vibrateTag);
			}

			builder.setTicker(payload.optString("tickerText", alert));

			// Only with a sound URI does audioStreamType apply, and this call replaces the sound
			// set above.
			if (soundUri != null && payload.has("audioStreamType"))
				builder.setSound(soundUri,
						payload.optInt("audioStreamType", 0));
			// Payload defaults replace the DEFAULT_SOUND set above when sound was "default".
			if (payload.has("defaults"))
				builder.setDefaults(payload.optInt("defaults", 0));
			if (payload.has("flags")) {
				int flags = payload.optInt("flags", 0);
				builder.setAutoCancel((flags & Notification.FLAG_AUTO_CANCEL) > 0);
				builder.setOngoing((flags & Notification.FLAG_ONGOING_EVENT) > 0);
				builder.setOnlyAlertOnce((flags & Notification.FLAG_ONLY_ALERT_ONCE) > 0);
			}
			// Lights are set only when all three LED keys are present; a partial set is ignored.
			if (payload.has("ledARGB") && payload.has("ledOffMS")
					&& payload.has("ledOnMS"))
				builder.setLights(payload.optInt("ledARGB", 0),
						payload.optInt("ledOnMS", 0),
						payload.optInt("ledOffMS", 0));
			n = builder.getNotification();
		}

		// Grouped mode uses the fixed id 1, so each push replaces the previous notification;
		// otherwise the millisecond clock, cut to an int, gives each push its own id.
		int notifyId = 1;

		// Only when grouping notification messages, we use simple notification id
		if (Settings.getGroupedNotificationMessage(context) != null && !Settings.useSingleCallback()) {
			notifyId = 1;
		} else {
			//Otherwise use unique notification id
			notifyId = (int) System.currentTimeMillis();
		}

		notifManager.notify(notifyId, n);
	}

	/**
	 * Copies asset Resources/sound/<filename> into an external-storage folder named after the
	 * package and returns that path. The path is returned even when the check or the copy fails,
	 * since every exception is caught and only printed.
	 */
	private static String getAndTransferFile(Context context, String filename) {
		AssetManager assetManager = context.getAssets();
		InputStream in = null;
		OutputStream out = null;
		String destFolder = "/sdcard/cocoafish/sound/" + context.getPackageName() + "/";

		try {
			File destFile = new File(destFolder + filename);
			// Canonical paths reject a name such as "../x" that would resolve outside the
			// destination folder; the IOException is caught below.
			String destRoot = new File(destFolder).getCanonicalPath() + File.separator;
			if (!destFile.getCanonicalPath().startsWith(destRoot)) {
				throw new IOException("Invalid sound file name: " + filename);
			}

			// If the asset is missing, openFd throws and nothing is copied.
			long fromFileSize = assetManager.openFd("Resources/sound/" + filename).getLength();
			long destFileSize = 0;

			if (!destFile.exists()) {
				File mydir = new File(destFolder);
				mydir.mkdirs();
			} else {
				destFileSize = destFile.length();
			}

			// copy the media file from apk file only when the file doesn't
			// exist or the size is not the same
			if (fromFileSize != destFileSize) {
				in = assetManager.open("Resources/sound/" + filename);
				String newFileName = destFolder + filename;
				out = new FileOutputStream(newFileName);

				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return destFolder + filename;
	}

	/**
	 * Only the top-level "when" is read; an android.when value is ignored.
	 */
	private static long getTimeFromPayload(JSONObject payload) {
		// default to current time
		long time = System.currentTimeMillis();
		// time is a date always convert to ms
		if (payload.has("when")) {
			Object when = payload.opt("when");
			if (when instanceof Date) {
				time = ((Date) when).getTime();
			} else if (when instanceof String) {
				// A string "when" is read as milliseconds and truncated, so "1500.9" gives 1500. A
				// JSON number, or a string that is not a number, leaves the current time.
				try {
					time = (long) Double.parseDouble((String) when);
				} catch (NumberFormatException e) {
				}
			}
		}
		return time;
	}

	/**
	 * Resolves the notification icon, defaulting to the platform info icon. If an "android" object
	 * exists, a top-level "icon" is ignored even when that object has none.
	 */
	private static int getIconFromPayload(JSONObject payload) {
		int icon = android.R.drawable.ic_dialog_info;

		try {
			Object rawIcon = null;

			if (payload.has("android")) {
				JSONObject androidPartJson = payload.getJSONObject("android");
				if (androidPartJson.has("icon")) {
					rawIcon = androidPartJson.get("icon");
				}
			} else if (payload.has("icon")) {
				rawIcon = payload.get("icon");
			}

			if (rawIcon != null) {
				if (rawIcon instanceof Number) {
					// A numeric icon is used directly as a resource id, without any check.
					icon = ((Number) rawIcon).intValue();
				} else if (rawIcon instanceof String) {
					APSIconHandler handler = getIconHandler();
					int testIcon;

					if (handler == null) {
						// A string icon is looked up as a drawable name in the app package unless
						// an APSIconHandler is set; a result of 0 means not found and keeps the
						// default.
						testIcon = context.getResources().getIdentifier((String) rawIcon,
								"drawable", context.getPackageName());
					} else {
						testIcon = handler.getIconID((String) rawIcon);
					}

					if (testIcon == 0) {
						Log.e(TAG, "Failed to find icon resource '" + rawIcon
								+ "' in application");
					} else {
						icon = testIcon;
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return icon;
	}

	/**
	 * Prepends, so the queue holds newest first: queue [B, A] plus C becomes [C, B, A], and
	 * processQueuedCallback then delivers C, B, A in that order.
	 */
	private static void queuePayload(String payload) {
		log(TAG, "queuePayload: " + payload);
		APSProperties appProperties = Settings.props();
		String[] payloads = appProperties.getList(Settings.PROPERTY_PAYLOADS,new String[] {});
		String[] newPayloads = new String[payloads.length + 1];
		System.arraycopy(payloads, 0, newPayloads, 1, payloads.length);
		newPayloads[0] = payload;
		appProperties.setList(Settings.PROPERTY_PAYLOADS, newPayloads);
	}

	/**
	 * In queued mode the argument is only logged; the whole queue is delivered, which already
	 * holds this payload.
	 */
	protected static void processCallbackIfInstantiated(String payload) {
		log(TAG, "processCallbackIfInstantiated payload: " + payload);
		if (enabled) {
			if (Settings.useSingleCallback()) {
				processSingleCallback(payload);
			} else {
				processQueuedCallback();
			}
		}
	}

	/**
	 * Without a callback handler, payloads stay queued until a later drain. The queue is emptied
	 * before delivery, so a callback that starts another drain does not deliver the same payloads
	 * again.
	 */
	protected static void processQueuedCallback() {
		log(TAG, "processQueuedCallback");
		if (callbackHandler != null) {
			// we have a reference to the callback so we can deliver instantly
			// get all queued payloads
			APSProperties appProperties = Settings.props();
			String[] payloads = appProperties.getList(Settings.PROPERTY_PAYLOADS, new String[] {});
			// reset queued payloads
			appProperties.setList(Settings.PROPERTY_PAYLOADS, new String[] {});
			// process queued payloads
			for (int i = 0; i < payloads.length; i++) {
				callbackHandler.onCallback(payloads[i]);
			}
		}
	}

	private static void processSingleCallback(String payload) {
		log(TAG, "processSingleCallback payload: " + payload);
		if (callbackHandler != null) {
			// we have a reference to the callback so we can deliver instantly
			callbackHandler.onCallback(payload);
		}
	}

	protected static void processTrayClickedIfInstantiated() {
		if (enabled) {
			processTrayClicked();
		}
	}

	private static void processTrayClicked() {
		log(TAG, "processTrayClicked");
		// Needs both a handler and a live activity; otherwise the tray flags are left on the
		// intent for a later call.
		if (trayClickHandler != null && getActivity() != null) {
			Intent launchIntent = getActivity().getIntent();
			if (launchIntent.getBooleanExtra(Settings.PROPERTY_TRAY_LAUNCHED_APP, false)) {
				// Each flag is reset before its handler runs, so each launch or focus is reported
				// only once.
				launchIntent.putExtra(Settings.PROPERTY_TRAY_LAUNCHED_APP, false);
				trayClickHandler.onLaunchedApp();
			}
			if (launchIntent.getBooleanExtra(Settings.PROPERTY_TRAY_FOCUSED_APP, false)) {
				launchIntent.putExtra(Settings.PROPERTY_TRAY_FOCUSED_APP, false);
				trayClickHandler.onFocusedApp();
			}
		}
	}

	// PUBLIC METHODS FOR USERS OF THE MODULE

	public static boolean getDebug() {
		// Read by log, so it gates every debug message in this class.
		return Settings.debug;
	}

	/**
	 * Turn debug logging on or off.
	 * 
	 * @param dbg
	 */
	public static void setDebug(boolean dbg) {
		Settings.debug = dbg;
	}

	public static String getAppKey() {
		return Settings.appKey;
	}

	protected static void setAppKey(String key) {
		// Used as the api key when the GCM sender id is requested.
		Settings.appKey = key;
	}

	public static boolean getSecure() {
		return Settings.secure;
	}

	public static void setSecure(boolean sec) {
		Settings.secure = sec;
	}

	public static String getBaseURL() {
		return Settings.getBaseURL();
	}

	public static void setBaseURL(String url) {
		Settings.setBaseURL(url);
	}

	public static void setFullURL(String url) {
		Settings.setFullURL(url);
	}

	public static void setGroupedNotificationMessage(String message) {
		Settings.setGroupedNotificationMessage(message);
	}

	protected static String getGroupedNotificationMessage(Context context) {
		return Settings.getGroupedNotificationMessage(context);
	}

	public static void setCallbackHandler(APSCallbackHandler callbackHandler) {
		APSCloudPush.callbackHandler = callbackHandler;
	}

	public static void setTrayClickHandler(APSTrayClickHandler trayClickHandler) {
		APSCloudPush.trayClickHandler = trayClickHandler;
	}

	protected static void setFocusIntentHandler(APSFocusIntentHandler focusIntentHandler) {
		focusIntentReceiverHandler = focusIntentHandler;
	}

	protected static APSFocusIntentHandler getFocusIntentHandler() {
		return focusIntentReceiverHandler;
	}

	protected static void setShowAppHandler(APSShowAppHandler showAppHandler) {
		APSCloudPush.showAppHandler = showAppHandler;
	}

	protected static void setIsBackgroundHandler(APSIsBackgroundHandler isBackgroundHandler) {
		APSCloudPush.isBackgroundHandler = isBackgroundHandler;
	}

	protected static void setIconHandler(APSIconHandler iconHandler) {
		APSCloudPush.iconHandler = iconHandler;
	}

	protected static APSIconHandler getIconHandler() {
		return APSCloudPush.iconHandler;
	}

	public static void setProcessQueuedCallbackOnResume(boolean process) {
		processQueuedCallbackOnResume = process;
	}

	public static String getPushType() {
		throwUnlessEnabled();
		// Returns the enum name in lower case, so PushType.GCM gives "gcm".
		return CCPushService.getInstance().getPushType(getContext()).name().toLowerCase(Locale.US);
	}

	/**
	 * A null or unknown name falls back to GCM; the null case throws inside the try and takes the
	 * same path.
	 */
	private static void setPushType(String pushTypeStr) {
		PushType pushType = PushType.GCM;
		try {
			pushType = PushType.valueOf(pushTypeStr.toUpperCase(Locale.US));
		} catch (Exception e) {
			Log.w(TAG,"Invalid Push type: " + pushTypeStr + ". Set to default value: gcm.");
		}
		
		CCPushService.getInstance().setPushType(getContext(), pushType);
	}

	public static void clearStatus() {
		throwUnlessEnabled();
		try {
			CCPushService.getInstance().clearStatus(getContext());
			// The configured push type is applied again because clearStatus may reset it along
			// with the token.
			setPushType(Settings.pushType);
			Log.i(TAG, "Push status cleared! Please get device token again.");
		} catch (PushServiceException ex) {
			Log.w(TAG, "Failed to clear status", ex);
		} catch (IOException ex) {
			Log.w(TAG, "Failed to clear status", ex);
		}
	}

	/**
	 * A token already stored locally is returned synchronously. Otherwise only the gcm push type
	 * starts the async fetch; for other types without a token the handler is never called.
	 */
	public static void retrieveDeviceToken(final APSRetrieveDeviceTokenHandler handler) {
		throwUnlessEnabled();

		String deviceToken = CCPushService.getInstance().getDeviceTokenLocally(getContext()); 
		if ((deviceToken != null) && (deviceToken.length() > 0)) {
			handler.onSuccess(deviceToken);
		} else if (PushType.GCM.name().toLowerCase(Locale.US).equals(getPushType())) {
			retrieveGCMDeviceToken(handler);
		}
	}

	/**
	 * Two async steps: get the sender id for the app key, then register with GCM using it; each
	 * failure reaches handler.onError with the exception message.
	 */
	private static void retrieveGCMDeviceToken(final APSRetrieveDeviceTokenHandler handler) {
		final Context context = getContext();
		final String apiKey = Settings.appKey;

		try {
			// get the GCM sender id
			CCPushService.getInstance().getGCMSenderIdAsnyc(context, apiKey,
					new GCMSenderIdCallback() {
						@Override
						public void receivedGCMSenderId(String senderId) {
							log(TAG, "receivedGCMSenderId: " + senderId);
							// Register the device on GCM service, if success it
							// will come with a device token from GCM
							CCPushService.getInstance().registerGCM(context, senderId, apiKey, new DeviceTokenCallback() {
								@Override
								public void receivedDeviceToken(String deviceToken) {
									log(TAG, "receivedDeviceToken: " + deviceToken);
									// An empty token counts as a refusal and is reported as an
									// error, not as a success.
									if (deviceToken == null
											|| deviceToken.length() == 0) {
										handler.onError("GCM server refused request. Have you configured this app for ACS?");
									} else {
										handler.onSuccess(deviceToken);
									}
								}

								@Override
								public void failedReceiveDeviceToken(Throwable t) {
									log(TAG,"failedReceiveDeviceToken: " + t.getMessage());
									handler.onError(t.getMessage());
								}
							});
						}

						@Override
						public void failedReceiveGCMSenderId(Throwable t) {
							String errorMessage = "Failed receiving GCM SenderId. " + t.getMessage();
							log(TAG, "failedReceiveGCMSenderId: " + t.getMessage());
							handler.onError(errorMessage);
						}
					});
		} catch (PushServiceException ex) {
			log(TAG, "PushServiceException: " + ex.getMessage());
			handler.onError(ex.getMessage());
		}
	}

	// Miscellaneous getters and setters
	public static void setShowAppOnTrayClick(boolean enabled) {
		// Like the other option setters below, this throws before enable and writes straight to
		// the Settings property store.
		throwUnlessEnabled();
		Settings.props().setBool(Settings.PROPERTY_SHOW_APP_ON_TRAY_CLICK, enabled);
	}

	public static boolean getShowAppOnTrayClick() {
		throwUnlessEnabled();
		return Settings.showAppOnTrayClick();
	}

	public static void setShowTrayNotification(boolean enabled) {
		throwUnlessEnabled();
		Settings.props().setBool(Settings.PROPERTY_SHOW_TRAY_NOTIFICATION, enabled);
	}

	public static boolean getShowTrayNotification() {
		throwUnlessEnabled();
		return Settings.showTrayNotification();
	}

	public static void setShowTrayNotificationsWhenFocused(boolean enabled) {
		throwUnlessEnabled();
		Settings.props().setBool(Settings.PROPERTY_SHOW_TRAY_NOTIFICATIONS_WHEN_FOCUSED, enabled);
	}

	public static boolean getShowTrayNotificationsWhenFocused() {
		throwUnlessEnabled();
		return Settings.showTrayNotificationsWhenFocused();
	}

	public static void setFocusAppOnPush(boolean enabled) {
		throwUnlessEnabled();
		Settings.props().setBool(Settings.PROPERTY_FOCUS_APP_ON_PUSH, enabled);
	}

	public static boolean getFocusAppOnPush() {
		throwUnlessEnabled();
		return Settings.focusAppOnPush();
	}

	public static void setSingleCallback(boolean enabled) {
		throwUnlessEnabled();
		Settings.props().setBool(Settings.PROPERTY_SINGLE_CALLBACK, enabled);
	}

	public static boolean getSingleCallback() {
		throwUnlessEnabled();
		return Settings.useSingleCallback();
	}

	protected static void log(String tag, String msg) {
		// Only info-level debug output is gated here; direct Log.w and Log.e calls elsewhere
		// always log.
		if (Settings.debug) {
			Log.i(tag, msg);
		}
	}

	/**
	 * A handler's answer is written back into background, so it stands until the next onResume,
	 * onPause or handler call.
	 */
	private static boolean isBackground() {
		if (isBackgroundHandler != null) {
			background = isBackgroundHandler.isBackground();
		}
		return background;
	}

	/**
	 * Guards the public API; throws IllegalStateException until enable has run, and again after
	 * onDestroy.
	 */
	private synchronized static void throwUnlessEnabled() {
		if (!enabled) {
			throw new IllegalStateException("APSCloudPush has not been enabled. Call APSCloud.enable(context, key) to enable.");
		}
	}

	/**
	 * Supplies mobile id, name and app version; only stored and returned here.
	 */
	public interface APSAnalyticsInfo {
		public String getMobileId();

		public String getName();

		public String getAppVersion();
	}

	/**
	 * Stored here for IntentReceiver to fetch through getFocusIntentHandler.
	 */
	public interface APSFocusIntentHandler {
		public void onReceive(Context context, Intent intent);
	}

	/**
	 * Replaces the default bring-to-front launch in showApp.
	 */
	public interface APSShowAppHandler {
		public void onShowApp(Context context, String payload);
	}

	/**
	 * Overrides the onResume/onPause foreground tracking when set.
	 */
	public interface APSIsBackgroundHandler {
		public boolean isBackground();
	}

	/**
	 * Maps an icon name from the payload to a resource id; returning 0 keeps the default icon.
	 */
	public interface APSIconHandler {
		public int getIconID(String iconName);
	}
}
