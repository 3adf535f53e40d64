/*
 * Writes error-level messages to the Android log, tagged "hellohsk" unless a tag is given.
 */
package com.teldaza.hellohsk.utils.logger;

import android.util.Log;

public class Logger {
	private static final String TAG = "hellohsk";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
