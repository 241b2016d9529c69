// Stand-in for the web-app runtime (a host program, not rebuilt): the runtime's logger, writing to android.util.Log.
package io.dcloud.common.adapter.util;

import android.app.Activity;
import android.util.Log;

public class Logger {
	private static final String TAG = "Logger";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/** Logs go to android.util.Log only; there is no log file to set up. */
	public static void initLogger(Activity activity) {
		Log.d(TAG, "logger ready for " + activity.getClass().getName());
	}

	/** No log-file thread runs, so there is nothing to stop. */
	public static void stopWriteLogToSdCardThread() {
	}
}
