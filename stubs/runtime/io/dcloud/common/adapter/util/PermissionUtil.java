// Stand-in for the web-app runtime (a host program, not rebuilt): runtime permissions ("STORAGE" = WRITE_EXTERNAL_STORAGE).
package io.dcloud.common.adapter.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {

	/** This stand-in keeps no per-app permission choices, so there is nothing to clear. */
	public static void clearPermission(Context context, String appid) {
		Logger.d("PermissionUtil", "no permission records for " + appid);
	}

	/** Held: onGranted. Not held: asks the system through the activity and reports onDenied. */
	public static void usePermission(Activity activity, boolean showGuide, String name, Request request) {
		String permission = "STORAGE".equals(name) ? Manifest.permission.WRITE_EXTERNAL_STORAGE
				: name.indexOf('.') < 0 ? "android.permission." + name : name;
		if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			request.onGranted(name);
		} else {
			activity.requestPermissions(new String[] { permission }, 1);
			request.onDenied(name);
		}
	}

	public static abstract class Request {
		public Request() {
		}

		public abstract void onDenied(String permission);

		public abstract void onGranted(String permission);
	}
}
