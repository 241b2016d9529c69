// Stand-in for the web-app runtime (a host program, not rebuilt): in-memory status of each app (0 when none was set).
package io.dcloud.common.util;

import java.util.HashMap;

public class AppStatus {

	private static final HashMap<String, Integer> sStatus = new HashMap<String, Integer>();

	public static synchronized int getAppStatus(String appid) {
		Integer status = sStatus.get(appid);
		return status == null ? 0 : status;
	}

	public static synchronized void setAppStatus(String appid, int status) {
		sStatus.put(appid, status);
	}
}
