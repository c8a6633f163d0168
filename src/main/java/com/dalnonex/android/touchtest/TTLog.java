/*
 * Wraps android.util.Log so every TouchTest entry shares one tag, "TouchTestDriver" plus an
 * optional suffix, and one message form, prefixed with time, thread name and API level. log writes
 * at debug level and logInfo at info level, while debug writes only while s_debug is set;
 * overloads without a suffix pass an empty one.
 */
package com.dalnonex.android.touchtest;

import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * General logging functionality, for use internal to TouchTest.
 * 
 */
public final class TTLog {

	/**
	 * 
	 * Used to determine whether to include extra debug information.
	 * 
	 */
	public static boolean s_debugHud = false;

	/**
	 * Used to determine whether to include extra debug information.
	 * 
	 */
	public static boolean s_debug = true;

	/**
	 * Date format used for formatting timestamps in log messages, one instance per thread.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>();

	private TTLog() {
	}

	private static String getTimestamp() {
		// SimpleDateFormat is not thread-safe, so each thread lazily creates its own copy on first
		// use.
		if (dateFormat.get() == null) {
			dateFormat.set(new SimpleDateFormat("HH:mm:ss,SSS"));
		}
		return dateFormat.get().format(new Date());
	}

	public static void log(String message) {
		log("", message);
	}

	public static void log(String suffix, String message) {
		Log.d(buildTag(suffix), formatMessage(message));
	}

	public static void log(String message, Throwable tr) {
		log("", message, tr);
	}

	public static void log(String suffix, String message, Throwable tr) {
		Log.d(buildTag(suffix), formatMessage(message), tr);
	}

	public static void logInfo(String message) {
		logInfo("", message);
	}

	public static void logInfo(String suffix, String message) {
		Log.i(buildTag(suffix), formatMessage(message));
	}

	public static void logInfo(String message, Throwable tr) {
		logInfo("", message, tr);
	}

	public static void logInfo(String suffix, String message, Throwable tr) {
		Log.i(buildTag(suffix), formatMessage(message), tr);
	}

	public static void debug(String message) {
		debug("", message);
	}

	public static void debug(String suffix, String message) {
		// s_debug starts true, so debug output appears until something clears the flag.
		if (s_debug) {
			Log.d(buildTag(suffix), formatMessage(message));
		}
	}

	private static String formatMessage(String message) {
		// For message "ready" on thread main at API 19, this yields "12:03:05,120 [main][19]
		// ready".
		return new StringBuilder(getTimestamp()).append(" [").append(Thread.currentThread().getName()).append("][")
				.append(Build.VERSION.SDK_INT).append("] ").append(message).toString();
	}

	private static String buildTag(String suffix) {
		// A null or empty suffix leaves the tag as "TouchTestDriver"; suffix "UI" gives
		// "TouchTestDriver UI".
		return new StringBuilder("TouchTestDriver").append((suffix != null && !suffix.isEmpty()) ? " " + suffix : "")
				.toString();
	}
}
