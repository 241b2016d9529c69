// Stand-in for the web-app runtime (a host program, not rebuilt): network type from ConnectivityManager.
package io.dcloud.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkTypeUtil {

	/** 0 no network, 2 other (e.g. ethernet), 3 Wi-Fi, 4 mobile. */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 3;
		}
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? 4 : 2;
	}
}
