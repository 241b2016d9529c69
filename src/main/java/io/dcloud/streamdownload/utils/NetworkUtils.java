package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/** An app up to this size (bytes) is fetched as one wgt package on a mobile network too. */
	private static final long WHOLE_PACKAGE_MAX_SIZE = 1024 * 1024;

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * 0: no network; 1: download the whole wgt package (Wi-Fi, or a small app); 2: stream the app
	 * page by page.
	 */
	public static int getDownloadType(Context context, long size) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI || (size > 0 && size <= WHOLE_PACKAGE_MAX_SIZE)) {
			return 1;
		}
		return 2;
	}
}
