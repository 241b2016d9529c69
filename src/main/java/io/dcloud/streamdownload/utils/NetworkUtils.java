package io.dcloud.streamdownload.utils;

import android.content.Context;

import io.dcloud.common.util.NetworkTypeUtil;

public class NetworkUtils {
	/** An app up to this size (bytes) is fetched as one wgt package on a mobile network too. */
	private static final long WHOLE_PACKAGE_MAX_SIZE = 1024 * 1024;

	public static boolean isNetworkAvailable(Context context) {
		return NetworkTypeUtil.getNetworkType(context) != 0;
	}

	/**
	 * 0: no network; 1: download the whole wgt package (Wi-Fi, or a small app); 2: stream the app
	 * page by page.
	 */
	public static int getDownloadType(Context context, long size) {
		int type = NetworkTypeUtil.getNetworkType(context);
		if (type == 0) {
			return 0;
		}
		return type == 3 || (size > 0 && size <= WHOLE_PACKAGE_MAX_SIZE) ? 1 : 2;
	}
}
