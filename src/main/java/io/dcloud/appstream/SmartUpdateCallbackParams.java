/*
 * Holds a parsed smart-update check reply; the constructor fills every public field from the JSON
 * text in one pass.
 */
package io.dcloud.appstream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能更新检查的返回结果
 * {"needUpdate":true, "mode":0|1|2|3, "url":"", "type":0 (wgt)|1 (wgtu), "splash_url":"", "wap2app_url":"",
 *  "sitemap":{}, "icon_url":"", "oldVersion":"", "updateVersion":""}
 * 无法解析时 needUpdate 为 false
 */
public class SmartUpdateCallbackParams {
	public boolean needUpdate;
	public int mode;
	public String url;
	public int type;
	public String splash_url;
	public String wap2app_url;
	public Object sitemap;
	public String icon_url;
	public String oldVersion;
	public String updateVersion;

	public SmartUpdateCallbackParams(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			needUpdate = jo.optBoolean("needUpdate");
			mode = jo.optInt("mode");
			// The string fields use optString, so a missing key gives an empty string, not null.
			url = jo.optString("url");
			type = jo.optInt("type");
			splash_url = jo.optString("splash_url");
			wap2app_url = jo.optString("wap2app_url");
			// sitemap stays null when the key is absent or is not a JSON object.
			sitemap = jo.optJSONObject("sitemap");
			icon_url = jo.optString("icon_url");
			oldVersion = jo.optString("oldVersion");
			updateVersion = jo.optString("updateVersion");
		} catch (JSONException e) {
			// A parse failure is only printed, so the fields keep their defaults and needUpdate
			// stays false.
			e.printStackTrace();
		}
	}
}
