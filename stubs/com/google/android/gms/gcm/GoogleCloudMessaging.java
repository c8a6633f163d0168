/*
 * Plain stand-in for Google Play Services' GoogleCloudMessaging (outside code that no registry
 * serves), with only the members the library calls. register hands out a token made from the
 * sender ids and the app's package; unregister drops it. Kept out of the library jar.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;

	private final String packageName;
	private String token;

	private GoogleCloudMessaging(Context context) {
		packageName = context.getPackageName();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null || !instance.packageName.equals(context.getPackageName())) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		token = "gcm-" + String.join(",", senderIds) + "-" + packageName;
		return token;
	}

	public synchronized void unregister() throws IOException {
		token = null;
	}
}
