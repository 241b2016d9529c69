// Stand-in for the web-app runtime (a host program, not rebuilt): shortcut-permission checks; no permission guide is shown.
package io.dcloud.common.util;

import android.app.Activity;

import io.dcloud.common.DHInterface.IApp;

public class AppPermissionUtil {

	/** 1 would mean "guide shown, wait for the user"; 0 lets the caller create the shortcut now. */
	public static int checkNoShortcutPermionGuide(Activity activity, String appName, boolean b1, IApp app, String appid, Object o, boolean b2) {
		return 0;
	}

	/** Shortcut ops state: 0 allowed, 1 disabled. The ShortcutManager API needs no extra permission. */
	public static int getCheckShortcutOps(Activity activity) {
		return 0;
	}
}
