/*
 * Stand-in for Google Analytics SDK v2's Log: writes to the Android log under the tag GAV2.
 */
package com.google.analytics.tracking.android;

public class Log {

	private static final String TAG = "GAV2";

	static boolean debug;

	public static void i(String message) {
		android.util.Log.i(TAG, message);
	}

	public static void e(String message) {
		android.util.Log.e(TAG, message);
	}

	public static void v(String message) {
		if (debug) {
			android.util.Log.v(TAG, message);
		}
	}
}
