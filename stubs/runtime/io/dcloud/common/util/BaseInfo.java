// Stand-in for the web-app runtime (a host program, not rebuilt): base flags, path constants and test marks of the stream-app base.
package io.dcloud.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class BaseInfo {

	public static boolean ISDEBUG = false;
	public static String WGTU_UPDATE_XML = "update.xml";
	public static boolean injectionGeolocationJS = false;
	public static boolean isStreamAppRuning = false;
	public static HashMap<String, String> sAppIsTests = new HashMap<String, String>();
	/** bundled wap2app template description (assets) */
	public static String sBaseConfigTemplatePath = "data/wap2app/__template.json";
	public static String sBaseFsAppsPath = DeviceInfo.sBaseFsRootPath + "apps/";
	public static String sCacheFsAppsPath = sBaseFsAppsPath;
	public static String sBaseWap2AppTemplatePath = DeviceInfo.sBaseFsRootPath + "wap2app/";
	public static String sBaseVersion = "1.0";
	public static boolean sCoverApkRuning = false;
	public static String sLastRunApp;
	public static ArrayList<String> sRunningApp = new ArrayList<String>();
	public static String sWap2AppTemplateVersion;
	public static int s_Runing_App_Count = 0;

	/**
	 * The test mark is kept with the app's own data (bundle <appid>_storages), which deleting the app clears; a
	 * download anew (rename and remove of the app folder) keeps it.
	 */
	public static boolean checkAppIsTest(String appid) {
		if (TextUtils.isEmpty(appid)) {
			return false;
		}
		return sAppIsTests.containsKey(appid) || PlatformUtil.getBundleData(appid + "_storages", "__am") != null;
	}

	public static void createAppTestFile(String appid) {
		if (TextUtils.isEmpty(appid)) {
			return;
		}
		PlatformUtil.setBundleData(appid + "_storages", "__am", "t");
		sAppIsTests.put(appid, "__am=t");
	}

	/** R/test_open.flag: every open defaults to test mode. */
	public static boolean checkTestOpenFile() {
		return new File(DeviceInfo.sBaseFsRootPath + "test_open.flag").exists();
	}

	/** The "__launcher__" extra of the start intent, or "default". */
	public static String getLaunchType(Intent intent) {
		String type = intent == null ? null : intent.getStringExtra("__launcher__");
		return TextUtils.isEmpty(type) ? "default" : type;
	}

	/** The launch type stored for the app (pdr/<appid>LAUNCHTYPE), or "". */
	public static String getLauncherData(String appid) {
		String data = PlatformUtil.getBundleData("pdr", appid + "LAUNCHTYPE");
		return data == null ? "" : data;
	}

	public static String getRunningActivity(Context context) {
		return "io.dcloud.appstream.StreamAppMainActivity";
	}

	/** Decodes nothing: the code then reads plain text. */
	public static String handleEncryption(Context context, byte[] data) {
		return null;
	}

	public static boolean isForQihooBrowser(Activity activity) {
		return false;
	}

	public static boolean isForQihooHelper(Context context) {
		return false;
	}

	public static boolean isLoadingLaunchePage() {
		return false;
	}

	public static boolean isPluginForStreamSdk() {
		return false;
	}

	public static boolean isStreamApp(Context context) {
		return true;
	}

	public static boolean isStreamAppFrameworkVoice(Activity activity) {
		return false;
	}

	public static boolean isWap2AppAppid(String appid) {
		return appid != null && appid.startsWith("__W2A__");
	}

	public static void parseControl(Object a, Object b) {
	}

	public static boolean useStreamAppStatistic(Context context) {
		return true;
	}

	public static class BaseAppInfo {

		/** True when dotted version a is newer than b ("1.10" > "1.9"). */
		public static boolean compareVersion(String a, String b) {
			if (TextUtils.isEmpty(a)) {
				return false;
			}
			if (TextUtils.isEmpty(b)) {
				return true;
			}
			String[] pa = a.split("\\.");
			String[] pb = b.split("\\.");
			for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
				int va = i < pa.length ? toInt(pa[i]) : 0;
				int vb = i < pb.length ? toInt(pb[i]) : 0;
				if (va != vb) {
					return va > vb;
				}
			}
			return false;
		}

		private static int toInt(String s) {
			try {
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}
}
