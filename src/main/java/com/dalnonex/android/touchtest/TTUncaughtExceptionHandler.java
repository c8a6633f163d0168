package com.dalnonex.android.touchtest;

import android.app.Activity;

/**
 * Custom handler for uncaught exceptions that logs them and returns to the TouchTest Device Agent.
 *
 */
public class TTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{

	/**
	 * Logs the exception, then launches the agent and exits the process. No previously installed
	 * handler is called.
	 */
	@Override
	public void uncaughtException (Thread thread, Throwable exception)
	{
		String threadName = thread.getName ();
		TTLog.log ("Uncaught exception in thread \""+ threadName +"\"", exception);
		exitToAgent ();
	}

	/**
	 * Exits the application on a fatal exception that occurs within the framework
	 *
	 */
	private void exitToAgent() {
		boolean terminateApp = true;
		// Requires a current activity to start the agent from.
		Activity currentAct = TTActivityManager.getInstance().getCurrentActivity().getActivity();
		TTLaunchDeviceAgent.launchAgent(terminateApp, currentAct);
	}
}
