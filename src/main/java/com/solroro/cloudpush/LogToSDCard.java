/*
 * Lazily created singleton logger. Each warn or error call writes to logcat first and then appends
 * one timestamped line, plus any stack trace, to a file named after logName on external storage.
 * Appends are synchronized on the instance so lines from concurrent calls do not interleave, and
 * the file is opened and closed on every call.
 */
package com.solroro.cloudpush;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Logs warnings and errors to logcat and appends them to "logName.log" on external storage.
 */
public class LogToSDCard {
	private static LogToSDCard instance;

	public static synchronized LogToSDCard getInstance() {
		if (instance == null) {
			instance = new LogToSDCard();
		}
		return instance;
	}

	public void warn(String tag, String logName, String msg) {
		Log.w(tag, msg);
		append(logName, "W", tag, msg, null);
	}

	public void error(String tag, String logName, String msg) {
		Log.e(tag, msg);
		append(logName, "E", tag, msg, null);
	}

	public void error(String tag, String logName, String msg, Exception e) {
		Log.e(tag, msg, e);
		append(logName, "E", tag, msg, e);
	}

	/**
	 * FileWriter opens in append mode, so earlier lines are kept; a line reads like "<date>
	 * E/<tag>: <msg>". An IOException, raised when opening the file, is only logged as a warning
	 * and is not rethrown.
	 */
	private synchronized void append(String logName, String level, String tag, String msg, Exception e) {
		File file = new File(Environment.getExternalStorageDirectory(), logName + ".log");
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(file, true));
			out.println(new Date() + " " + level + "/" + tag + ": " + msg);
			if (e != null) {
				e.printStackTrace(out);
			}
		} catch (IOException ex) {
			Log.w(tag, "Cannot write " + file, ex);
		} finally {
			// Closed in finally so the file handle is released even when writing fails.
			if (out != null) {
				out.close();
			}
		}
	}
}
