/*
 * Parses a JSON pre-update reply into one optional template and a list of per-app entries, and
 * turns an entry back into JSON. The String overload creates a JSONObject and hands it to the
 * JSONObject overload, which fills a new bean section by section. Each section sits in its own try
 * block, so a malformed "wap2app_template" still leaves the "apps" list parsed, and the reverse
 * also holds. Fields whose keys are absent keep Java defaults: null for strings and 0 for ret and
 * up_mode.
 */
package io.dcloud.appstream.bean;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class W2APreUpdateResponse {
	private W2ATemplate w2ATemplate;
	private ArrayList<App> apps;

	/**
	 * One entry of the "apps" array; the int fields read 0 when the reply omits them.
	 */
	public static class App {
		private String appid;
		private int ret;
		private String desc;
		private String type;
		private String url;
		private int up_mode;

		private String icon_url;
		private String splash_url;
		private String siteMap;

		public String getAppid() {
			return appid;
		}

		public String getDesc() {
			return desc;
		}

		public String getIcon_url() {
			return icon_url;
		}

		public int getRet() {
			return ret;
		}

		public String getSiteMap() {
			return siteMap;
		}

		public String getSplash_url() {
			return splash_url;
		}

		public String getType() {
			return type;
		}

		public int getUp_mode() {
			return up_mode;
		}

		public String getUrl() {
			return url;
		}

		public void setAppid(String appid) {
			this.appid = appid;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public void setIcon_url(String icon_url) {
			this.icon_url = icon_url;
		}

		public void setRet(int ret) {
			this.ret = ret;
		}

		public void setSiteMap(String siteMap) {
			this.siteMap = siteMap;
		}

		public void setSplash_url(String splash_url) {
			this.splash_url = splash_url;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setUp_mode(int up_mode) {
			this.up_mode = up_mode;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		@Override
		public String toString() {
			// If building the JSON fails the result stays "", never null.
			String res = "";
			try {
				JSONObject obj = new JSONObject();
				obj.put("appid", appid);
				obj.put("ret", ret);
				obj.put("desc", desc);
				obj.put("type", type);
				obj.put("url", url);
				obj.put("up_mode", up_mode);

				obj.put("icon_url", icon_url);
				obj.put("splash_url", splash_url);
				// toString writes the key "siteMap", while parseJson reads the lowercase
				// "sitemap", so this output does not round-trip through parseJson for that field.
				obj.put("siteMap", siteMap);
				res = obj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return res;
		}

	}

	public static class W2ATemplate {
		private int ret;
		private String wap2app_url;

		public int getRet() {
			return ret;
		}

		public String getWap2app_url() {
			return wap2app_url;
		}

		public void setRet(int ret) {
			this.ret = ret;
		}

		public void setWap2app_url(String wap2app_url) {
			this.wap2app_url = wap2app_url;
		}

	}

	/**
	 * Returns null for a null or empty string and for text that is not a JSON object; otherwise it
	 * returns whatever the JSONObject overload builds.
	 */
	public static W2APreUpdateResponse parseJson(String json) {
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject resobj = new JSONObject(json);
				return parseJson(resobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static W2APreUpdateResponse parseJson(JSONObject json) {
		// A non-null json always yields a bean, even when it has neither key, so callers must
		// null-check the getters rather than the bean.
		W2APreUpdateResponse bean = null;
		if (json != null) {
			bean = new W2APreUpdateResponse();
			if (json.has("wap2app_template")) {
				try {
					JSONObject w2atJson = json.getJSONObject("wap2app_template");
					if (w2atJson != null) {
						W2ATemplate w2at = new W2ATemplate();
						if (w2atJson.has("ret")) {
							w2at.setRet(w2atJson.getInt("ret"));
						}
						if (w2atJson.has("wap2app_url")) {
							w2at.setWap2app_url(w2atJson.getString("wap2app_url"));
						}
						bean.setWap2AppTemplate(w2at);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (json.has("apps")) {
				try {
					JSONArray appsList = json.getJSONArray("apps");
					// An empty "apps" array leaves apps null rather than an empty list.
					if (appsList != null && appsList.length() > 0) {
						ArrayList<App> apps = new ArrayList<App>(appsList.length());
						for (int i = 0; i < appsList.length(); i++) {
							JSONObject obj = appsList.getJSONObject(i);
							if (obj != null) {
								App app = new App();
								if (obj.has("appid")) {
									app.setAppid(obj.getString("appid"));
								}
								if (obj.has("ret")) {
									app.setRet(obj.getInt("ret"));
								}
								if (obj.has("desc")) {
									app.setDesc(obj.getString("desc"));
								}
								if (obj.has("type")) {
									app.setType(obj.getString("type"));
								}
								if (obj.has("url")) {
									app.setUrl(obj.getString("url"));
								}
								if (obj.has("up_mode")) {
									app.setUp_mode(obj.getInt("up_mode"));
								}
								if (obj.has("icon_url")) {
									app.setIcon_url(obj.getString("icon_url"));
								}
								if (obj.has("splash_url")) {
									app.setSplash_url(obj.getString("splash_url"));
								}
								if (obj.has("sitemap")) {
									app.setSiteMap(obj.getString("sitemap"));
								}
								// The list is attached only after the loop finishes, so a
								// JSONException on any element, for example a non-object item,
								// discards every entry in the array.
								apps.add(app);
							}
						}
						bean.setApps(apps);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return bean;
	}

	public ArrayList<App> getApps() {
		return apps;
	}

	public W2ATemplate getWap2AppTemplate() {
		return w2ATemplate;
	}

	public void setApps(ArrayList<App> apps) {
		this.apps = apps;
	}

	public void setWap2AppTemplate(W2ATemplate w2at) {
		this.w2ATemplate = w2at;
	}

}
