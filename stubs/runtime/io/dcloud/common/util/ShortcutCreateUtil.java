// Stand-in for the web-app runtime (a host program, not rebuilt): what the launcher allows for shortcuts.
package io.dcloud.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ShortcutManager;

public class ShortcutCreateUtil {

	public static boolean canCreateShortcut(Context context) {
		ShortcutManager sm = ShortCutUtil.manager(context);
		return sm != null && sm.isRequestPinShortcutSupported();
	}

	/** Pinned shortcuts can't be deleted by the app, only disabled. */
	public static boolean isDeleteLaucher(Context context) {
		return false;
	}

	public static boolean isDisableShort(Context context) {
		return false;
	}

	public static boolean isSystemLauncher(Activity activity) {
		return true;
	}

	public static boolean needToast(Activity activity) {
		return false;
	}
}
