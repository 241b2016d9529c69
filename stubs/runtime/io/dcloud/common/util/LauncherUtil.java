// Stand-in for the web-app runtime (a host program, not rebuilt): package of the device's home (launcher) activity.
package io.dcloud.common.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class LauncherUtil {

	/** The default home activity's package, or null when none (or only the chooser) resolves. */
	public static String getLauncherPackageName(Activity activity) {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo info = activity.getPackageManager().resolveActivity(home, 0);
		if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
			return null;
		}
		return info.activityInfo.packageName;
	}
}
