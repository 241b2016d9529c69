// Stand-in for the web-app runtime (a host program, not rebuilt): genuineness of an installed app, answered from its manifest on disk.
package io.dcloud.common.util;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.FileInputStream;

public class AppStreamUtil {

	/** True only when R/apps/<appid>/www/manifest.json exists and names this appid; nothing else is vouched for. */
	public static boolean isAppStreamGenuine(String appid) {
		if (TextUtils.isEmpty(appid)) {
			return false;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(BaseInfo.sBaseFsAppsPath + appid + "/www/manifest.json");
			return appid.equals(new JSONObject(IOUtil.toString(in)).optString("id"));
		} catch (Exception e) {
			return false;
		} finally {
			IOUtil.close(in);
		}
	}
}
