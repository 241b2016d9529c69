// Stand-in for the web-app runtime (a host program, not rebuilt): the package name and manifest meta-data of the app.
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AndroidResources {
	public static String packageName = null;
	private static Context sContext = null;

	public static void initAndroidResources(Context context) {
		sContext = context.getApplicationContext();
		packageName = context.getPackageName();
	}

	/** The application's meta-data value for key as a string, or null. */
	public static String getMetaValue(String key) {
		try {
			ApplicationInfo info = sContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get(key);
			return value == null ? null : String.valueOf(value);
		} catch (Exception e) {
			return null;
		}
	}
}
