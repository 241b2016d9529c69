// Stand-in for the web-app runtime (a host program, not rebuilt): alert-dialog builders with the device-default light theme.
package io.dcloud.common.util;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtil {

	public static AlertDialog.Builder initDialogTheme(Activity activity) {
		return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	}

	/** The flag only picks a runtime theme variant; both use the same theme here. */
	public static AlertDialog.Builder initDialogTheme(Activity activity, boolean flag) {
		return initDialogTheme(activity);
	}
}
