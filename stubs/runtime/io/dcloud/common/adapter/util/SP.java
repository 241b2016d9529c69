// Stand-in for the web-app runtime (a host program, not rebuilt): string preferences in named bundles (same files as PlatformUtil).
package io.dcloud.common.adapter.util;

public class SP {

	public static String getBundleData(String bundle, String key) {
		return PlatformUtil.getBundleData(bundle, key);
	}

	public static void removeBundleData(String bundle, String key) {
		PlatformUtil.removeBundleData(bundle, key);
	}

	public static void setBundleData(String bundle, String key, String value) {
		PlatformUtil.setBundleData(bundle, key, value);
	}
}
