package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that holds helper methods used by many classes involved in executing
 * TouchTest actions.
 * 
 */
public class TouchTestHelper {

	
	/**
	 * Returns a Map of the key=value parameters in the input
	 * string taken from the intent's URI.
	 * 
	 * @param params
	 * 
	 * @return Map of parameter strings
	 */
	public static Map<String, String> getLaunchParams(String params) {
		Map<String, String> launchParams;
		String[] tokens = params.split("&");
		launchParams = new HashMap<String, String>();
		
		for (String token : tokens) {
			int tokenIndex = token.indexOf("=");
			if (tokenIndex > 0) {
				String key = token.substring(0, tokenIndex);
				String value = token.substring(tokenIndex + 1);
				
				TTLog.log(key + "=" + value);
				launchParams.put(key, value);
			}
		}
		return launchParams;
	}
	
	
	/**
	 * Runs the instance of Runnable passed in on the UI thread of the cached activity
	 * and waits until it has run.  An exception thrown by the Runnable is logged and
	 * rethrown to the caller.
	 * 
	 * @param runnable
	 * @throws Exception 
	 */
	public static void runOnUiThread(final Runnable runnable) throws Exception {
		final Object lock = new Object();
		// Holder through which the UI thread hands back an exception.
		final Exception[] uiThreadException = new Exception[1];
		// Set once the Runnable has run, however it ended; on the UI thread it runs at once.
		final boolean[] done = new boolean[1];
		
		final Runnable threadedRunnable = new Runnable() {

			@Override
			public void run() {
				try {
					runnable.run();
				}
				catch(Exception ex) {
					uiThreadException[0] = ex;
				}
				finally {
					synchronized (lock) {
						done[0] = true;
						lock.notify();
					}
				}
			}
		};
		
		
		synchronized (lock) {
			Activity activity = TouchTestCache.getInstance().getActivity();
			activity.runOnUiThread(threadedRunnable);
			while (!done[0]) {
				lock.wait();
			}
		}
		if (uiThreadException[0] != null) {
			TTLog.log("Exception occurred in UI thread.", uiThreadException[0]);
			throw uiThreadException[0]; 
		}

	}
	public static boolean isTouchTestWeb(Context context){
		return context.getApplicationInfo().packageName
							        .equals("com.dalnonex.android.touchtest.web");
	}
}
