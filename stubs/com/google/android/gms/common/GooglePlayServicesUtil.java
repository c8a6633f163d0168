/*
 * Plain stand-in for Google Play Services' GooglePlayServicesUtil (outside code that no registry
 * serves): Play Services is always reported available. Kept out of the library jar.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static String getErrorString(int errorCode) {
		return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
	}
}
