// Stand-in for the web-app runtime (a host program, not rebuilt): null-safe JSON reads.
package io.dcloud.common.util;

import org.json.JSONObject;

public class JSONUtil {

	public static JSONObject getJSONObject(JSONObject json, String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	/** The value as a string, or null when json or the key is missing. */
	public static String getString(JSONObject json, String key) {
		return json == null ? null : json.optString(key, null);
	}
}
