// Stand-in for the web-app runtime (a host program, not rebuilt): builds the server URLs of the design's URL contract.
package io.dcloud.common.constant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.dcloud.common.util.BaseInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DataInterface {

	private static String enc(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private static String base() {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL();
	}

	/** The model arrives URL-encoded from the caller and is appended as it is. */
	public static String getStatisticsUrl(String appid, String imei, int sType, String baseVer, String model) {
		return base() + "collect/stat?appid=" + enc(appid) + "&imei=" + enc(imei) + "&s=" + sType
				+ "&vb=" + enc(baseVer) + "&md=" + (model == null ? "" : model);
	}

	public static String getUrlBaseData(Context context, String appid, String launchType, String from) {
		return "appid=" + enc(appid) + "&lt=" + enc(launchType) + "&from=" + enc(from) + "&vb=" + enc(BaseInfo.sBaseVersion);
	}

	public static String getJsonUrl(String base, String appid, String launchType, Context context, String from) {
		return base + "stream/" + enc(appid) + "/appstream.json?lt=" + enc(launchType) + "&from=" + enc(from);
	}

	public static String getWGTUrl(Context context, String appid, String launchType, String from) {
		return base() + "wgt/" + enc(appid) + ".wgt?lt=" + enc(launchType) + "&from=" + enc(from);
	}

	public static String getIconImageUrl(String appid, String width) {
		return base() + "icon/" + enc(appid) + ".png?w=" + enc(width);
	}

	public static String getDatailUrl(String appid) {
		return base() + "v2/apps/detail?appid=" + enc(appid);
	}

	public static String getCheckUpdateUrl(String pkg, String versionName, int versionCode, String imei) {
		return base() + "check/update/base?pn=" + enc(pkg) + "&vn=" + enc(versionName) + "&vc=" + versionCode + "&imei=" + enc(imei);
	}

	/** The caller appends &tv= and &launcher=. */
	public static String getAppStreamUpdateUrl(Activity activity, String base, String appid, String version, String wgt, String wgtu) {
		return base + "check/update/app?appid=" + enc(appid) + "&version=" + enc(version) + "&wgt=" + enc(wgt) + "&wgtu=" + enc(wgtu);
	}

	/** The "from" extra of the start intent, or "". */
	public static String getStreamappFrom(Intent intent) {
		String from = intent == null ? null : intent.getStringExtra("from");
		return from == null ? "" : from;
	}
}
