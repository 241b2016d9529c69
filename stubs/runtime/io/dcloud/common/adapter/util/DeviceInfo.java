// Stand-in for the web-app runtime (a host program, not rebuilt): application context, package name and the root folder of app files.
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.os.Environment;

public class DeviceInfo {
	public static Context sApplicationContext = null;
	public static String sPackageName = null;
	/** ONE root of the app files, with a trailing slash. */
	public static String sBaseFsRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/streamapp/";

	public static void initPath(Context context) {
		sApplicationContext = context.getApplicationContext();
		sPackageName = context.getPackageName();
		sBaseFsRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/streamapp/";
		// the paths under the root follow it (a new device in each test of one JVM has another storage folder)
		io.dcloud.common.util.BaseInfo.sBaseFsAppsPath = io.dcloud.common.util.BaseInfo.sCacheFsAppsPath = sBaseFsRootPath + "apps/";
		io.dcloud.common.util.BaseInfo.sBaseWap2AppTemplatePath = sBaseFsRootPath + "wap2app/";
		io.dcloud.common.constant.StringConst.STREAMAPP_KEY_ROOTPATH = sBaseFsRootPath;
	}
}
