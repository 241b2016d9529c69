// Stand-in for the web-app runtime (a host program, not rebuilt): the permission guide window; nothing here shows it.
package io.dcloud.common.ui;

import android.app.Activity;

public class PermissionGuideWindow {
	private static PermissionGuideWindow sInstance = null;

	public static synchronized PermissionGuideWindow getInstance(Activity activity) {
		if (sInstance == null) {
			sInstance = new PermissionGuideWindow();
		}
		return sInstance;
	}

	/** No guide window is ever shown in this build, so there is none to close. */
	public void dismissWindow() {
	}
}
