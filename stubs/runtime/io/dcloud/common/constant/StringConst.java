// Stand-in for the web-app runtime (a host program, not rebuilt): the root path and the server base URL.
package io.dcloud.common.constant;

import io.dcloud.common.adapter.util.DeviceInfo;

public class StringConst {

	/** R + "/": the one root for app files (see design). */
	public static String STREAMAPP_KEY_ROOTPATH = DeviceInfo.sBaseFsRootPath;

	/** The server base URL, a setting; always ends with "/". */
	public static String STREAMAPP_KEY_BASESERVICEURL() {
		String base = System.getProperty("streamapp.server", "http://127.0.0.1:8086/");
		return base.endsWith("/") ? base : base + "/";
	}

	/** There is no second host to fall back to. */
	public static boolean canChangeHost(String url) {
		return false;
	}

	public static String changeHost(String url) {
		return url;
	}
}
