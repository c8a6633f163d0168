/*
 * Plain stand-in for Google Play Services' ConnectionResult (outside code that no registry serves):
 * only the constant the library reads. Kept out of the library jar.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
