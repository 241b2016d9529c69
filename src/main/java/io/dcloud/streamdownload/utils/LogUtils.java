package io.dcloud.streamdownload.utils;

import android.util.Log;

/**
 * Debug log of the download service and of the stream download state.
 */
public class LogUtils {
	private static final String TAG_DOWNLOAD = "streamdownload";
	private static final String TAG_STREAM = "appstream";

	public static void debugDownloadMsg(String msg) {
		Log.d(TAG_DOWNLOAD, "" + msg);
	}

	public static void debugStreamMsg(String msg) {
		Log.d(TAG_STREAM, "" + msg);
	}
}
