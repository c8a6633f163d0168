package com.solroro.cloudpush;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

/**
 * Receives intents fired when the user clicks on the notification tray.
 */
public class IntentReceiver extends BroadcastReceiver {

	private static final String TAG = "CloudpushIntentReceiver";
	
	/**
	 * Handles intents from the notification tray (application focused, or launched).
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null){
			return;
		}

		// The unread count is reset only when a grouped notification message is configured and
		// single-callback mode is off.
		String groupedMessage = Settings.getGroupedNotificationMessage(context);
		if (groupedMessage != null && !Settings.useSingleCallback()) {
			CCPushService.getInstance().clearUnreadNotificationMessageCount(context);
		}
		
		// Interrupt and use handler if available
		APSCloudPush.APSFocusIntentHandler onFocusIntent = APSCloudPush.getFocusIntentHandler();
		// A focus handler replaces all handling below: no activity start, no tray-click processing
		// and no payload callback.
		if (onFocusIntent != null) {
			onFocusIntent.onReceive(context, intent);
		} else {
			
			String payload = intent.getStringExtra("payload");

			// Check if the app activity is open
			Activity activity = APSCloudPush.getActivity();
			if (activity != null) {
				// Reuses the activity's own intent, so extras from earlier launches stay; the
				// payload is not added on this path.
				Intent focusIntent = activity.getIntent();
				focusIntent.putExtra(Settings.PROPERTY_TRAY_FOCUSED_APP, true);
				focusIntent.setAction(Intent.ACTION_MAIN);
				focusIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				focusIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(focusIntent);
			} else {
				if (APSCloudPush.getDebug()) {
					Log.w(TAG, "Activity does not exist. Getting launch intent from package.");
				}

				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				// The elapsed-time URI gives each launch intent different data, so successive
				// intents do not compare equal under Intent.filterEquals.
				launchIntent.setData(Uri.parse("custom://" + SystemClock.elapsedRealtime()));
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				launchIntent.putExtra(Settings.PROPERTY_TRAY_LAUNCHED_APP, true);
				if (payload != null && !"".equals(payload)) {
					// Pass payload through launch intent
					launchIntent.putExtra("payload", payload);
				}
				context.startActivity(launchIntent);
			}

			// Process tray handler if there is one
			APSCloudPush.processTrayClickedIfInstantiated();
			// Process callback after handling the activity launch/focusing.
			APSCloudPush.processCallbackIfInstantiated(payload);
		}
	}

}
