package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dalnonex.android.touchtest.taskhandler.TTShutdownEvent;

import java.util.Map;

/**
 * Provides a capability to resume a TouchTest session during application execution through the launch of the TouchTest
 * Device Agent
 * 
 */
public class TTLaunchDeviceAgent {

	/**
	 * Launches the Device Agent when a session is terminated.
	 * 
	 * @param sessionSettings
	 *            Map containing the Session Settings retrieved at the startup of the Driver session. Its
	 *            'ImplicitTerminationAllowed' setting decides whether the application exits after the Device Agent
	 *            is launched.
	 */
	public static void launchDeviceAgentOnSessionTerminate(Map<String, String> sessionSettings, Activity currentAct) {
		// Shutdown is flagged whatever the setting. launchAgent sets the flag again only when
		// terminating.
		TTShutdownEvent eventForSharedManager = TTShutdownEvent.getSharedManager();
		eventForSharedManager.setSystemShuttingDown(true);
		String implicitTerminationAllowed = sessionSettings.get("ImplicitTerminationAllowed");
		TouchTestDriver.getInstance().setSessionStarted(false);

		// Only the exact string "true" terminates the app. A missing key or any other value keeps
		// it running.
		launchAgent("true".equals(implicitTerminationAllowed), currentAct);
	}

	protected static void launchAgent(boolean terminateApp, Activity currentAct) {
		if (terminateApp) {
			TTShutdownEvent eventForSharedManager = TTShutdownEvent.getSharedManager();
			eventForSharedManager.setSystemShuttingDown(true);
		}

		SharedPreferences prefs = currentAct.getSharedPreferences(TouchTestDriver.TTD_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Change to last activity as primary when implicit termination not allowed
		String activityName = (terminateApp) ? "" : TTActivityManager.getInstance().getCurrentActivity().getActivity()
				.getClass().getName();
		edit.putString(TouchTestDriver.TTD_SHARED_PREFERENCE_LAST_ACTIVITY, activityName);
		// commit() writes synchronously, so the value is stored before System.exit below can end
		// the process.
		edit.commit();

		TTLog.logInfo("Launching TouchTest Agent.");
		final String scheme = "touchtestagent://";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The agent opens in its own task. CLEAR_TOP reuses an existing agent activity in that
		// task instead of stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		currentAct.startActivity(intent);

		if (terminateApp) {
			TTLog.logInfo("Exiting App.");
			// Runs only after startActivity has been issued.
			System.exit(0);
		}

	}
}
