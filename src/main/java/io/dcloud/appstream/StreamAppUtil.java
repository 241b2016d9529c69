/*
 * Static helpers for stream apps: pulling an appid out of scheme, query or share-link text,
 * checking install state on disk, escaping non-ASCII text, reading package and display values, and
 * broadcasting whether geolocation JS must be injected. Both intent helpers end in
 * getAppidFromString, which tries the three patterns in a fixed order and returns the first
 * capture.
 */
package io.dcloud.appstream;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 流应用常用工具方法
 * appid 的文本形式：
 * 1. 流应用口令 / scheme：streamapp://<appid>[/...][?...]
 * 2. 带参数的链接：...?__streamapp=<appid>
 * 3. 带标记的链接（分享链接形式）：.../<appid>?__f=d2&__streamapp ，appid 为 '?' 前的最后一段
 */
public class StreamAppUtil {
	/**
	 * Each pattern captures an appid made only of word characters and hyphens, so the capture
	 * stops at '/', '?', '&' or any other character.
	 */
	private static final Pattern sSchemeP = Pattern.compile("streamapp://([\\w\\-]+)");
	private static final Pattern sParamP = Pattern.compile("[?&]__streamapp=([\\w\\-]+)");
	private static final Pattern sMarkP = Pattern.compile("([\\w\\-]+)\\?\\S*__streamapp");

	public static void printTimeLine(String msg) {
		Logger.d("StreamAppTimeLine", System.currentTimeMillis() + " " + msg);
	}

	/**
	 * 应用已安装：<root>/apps/<appid>/www/manifest.json 存在
	 */
	public static boolean checkAppisInstalledByID(String appid) {
		return new File(StorageUtils.getAppManifestPath(appid)).exists();
	}

	/**
	 * 将非 ASCII 字符转为 \\uXXXX 转义，供 JSON 解析使用；null 返回 null
	 */
	public static String stringToUnicode(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Works on UTF-16 chars: below 128 they pass through, others become a backslash, 'u'
			// and four lowercase hex digits, e.g. é (0xE9) gives u00e9 after the backslash; a
			// surrogate pair gives two escapes.
			if (c < 128) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * 当前安装包的版本（versionName），与基座更新返回的 version 比较
	 */
	public static String getPackageVersionCode(Context context) {
		// A failed lookup or a null versionName both give an empty string, never null.
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name != null ? name : "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getAppidFromScheme(Intent intent) {
		// No intent or no data URI gives null before any pattern is tried.
		if (intent == null || intent.getData() == null) {
			return null;
		}
		return getAppidFromString(intent.getDataString());
	}

	public static String getAppidFromIntenData(Intent intent) {
		return getAppidFromScheme(intent);
	}

	public static String getAppidFromString(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		Matcher m = sSchemeP.matcher(text);
		if (m.find()) {
			return m.group(1);
		}
		m = sParamP.matcher(text);
		if (m.find()) {
			return m.group(1);
		}
		m = sMarkP.matcher(text);
		if (m.find()) {
			return m.group(1);
		}
		return null;
	}

	public static String getDeviceScreenWidth(Context context) {
		return String.valueOf(context.getResources().getDisplayMetrics().widthPixels);
	}

	/**
	 * dp 转为当前设备的像素
	 */
	public static int getDeivceSuitablePixel(Context context, int dp) {
		// Adding 0.5 before truncation rounds to nearest, e.g. 10 dp at density 2.75 gives 27.5 +
		// 0.5 = 28 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static String getAppName(Context context) {
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	/**
	 * 设备没有网络定位时需要向页面注入定位 JS：记入 BaseInfo，并通知各进程的应用页面（FLAG 3001）
	 */
	public static void deviceInjectionGeoLocationJs(Context context) {
		boolean inject = true;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Injection is off only when a network location provider exists; a null LocationManager
		// leaves it on.
		if (lm != null && lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
			inject = false;
		}
		BaseInfo.injectionGeolocationJS = inject;
		// BaseInfo above is this process's static, so the result is also broadcast within this
		// package with FLAG 3001 and the boolean for receivers elsewhere.
		Intent intent = new Intent("SERVER_SEND_BROAD_CAST");
		intent.setPackage(context.getPackageName());
		intent.putExtra("FLAG", 3001);
		intent.putExtra("injectionGeolocationJS", inject);
		context.sendBroadcast(intent);
	}
}
