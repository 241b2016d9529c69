/*
 * Turns one search result JSON object into a serializable bean and back. parserFromJsonStr parses
 * the text and hands the object to parserFromJson, which copies caption, action, url, appid and id
 * and passes a nested "parameters" object to the nested Parameters parser. toJSONObject mirrors
 * those fields, and toString prints that JSON, falling back to the default Object text if building
 * it fails. Parameters repeats the same parse and write pattern for type, richurl and arguments.
 */
package io.dcloud.appstream.rules.search.bean;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索结果数据Json解析实体
 * 数据格式：
 * {
 *	"caption":
 *	"action":
 *	"url":
 *	"parameters":
 *	{
 *		"type":
 *		"richurl":
 *		"arguments":
 *	}
 *	"appid":
 *	"id":
 *	}
 */
public class SearchBean implements Serializable{
	/**
	 * 文本
	 */
	private String caption;
	private String action;
	private String url;
	private String id;
	/**
	 * APP标识
	 */
	private String appid;
	private Parameters parameters;

	public SearchBean() {
	}

	/**
	 * Returns null only for a null object; optString yields an empty string for a missing key, so
	 * every string field of a parsed bean is non-null.
	 */
	public static SearchBean parserFromJson(JSONObject json) {
		SearchBean searchBean = null;
		if (json != null) {
			searchBean = new SearchBean();
			searchBean.setCaption(json.optString("caption"));
			searchBean.setAction(json.optString("action"));
			searchBean.setUrl(json.optString("url"));
			searchBean.setAppid(json.optString("appid"));
			searchBean.setId(json.optString("id"));
			// A "parameters" key whose value is not an object makes optJSONObject return null,
			// which the nested parser returns as null, so parameters stays null.
			if (json.has("parameters")) {
				searchBean.setParameters(Parameters.parserFromJson(json.optJSONObject("parameters")));
			}
		}
		return searchBean;
	}

	/**
	 * Null or empty text gives null, and so does malformed JSON, after its stack trace is printed.
	 */
	public static SearchBean parserFromJsonStr(String jsonStr) {
		if(!TextUtils.isEmpty(jsonStr)) {
			try {
				return parserFromJson(new JSONObject(jsonStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getAction() {
		return action;
	}

	public String getAppid() {
		return appid;
	}

	public String getCaption() {
		return caption;
	}

	public String getId() {
		// Never returns null, so a bean built with the constructor and no setId still yields an
		// empty id.
		return id == null ? "" : id;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public String getUrl() {
		return url;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * org.json drops a key whose value is put as null, so fields left null are absent from the
	 * output; any exception makes the whole result null.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("caption", caption);
			json.put("action", action);
			json.put("url", url);
			json.put("appid", appid);
			json.put("id", id);
			if (parameters != null) {
				json.put("parameters", parameters.toJSONObject());
			}
		} catch (Exception e) {
			json = null;
		}
		return json;
	}
	
	@Override
	public String toString() {
		JSONObject jo = toJSONObject();
		return jo!=null?jo.toString():super.toString();
	}
	
	public static class Parameters {
		private String arguments;
		private String richurl;
		private String type;

		public Parameters() {
		}
		
		/**
		 * Same rule as the outer parser: only a null object gives null, and missing keys become
		 * empty strings.
		 */
		public static Parameters parserFromJson(JSONObject json) {
			Parameters p = null;
			if (json != null) {
				p =new Parameters();
				p.setType(json.optString("type"));
				p.setRichurl(json.optString("richurl"));
				p.setArguments(json.optString("arguments"));
			}
			return p;
		}

		public static Parameters parserFromJsonStr(String jsonStr) {
			if(!TextUtils.isEmpty(jsonStr)) {
				try {
					return parserFromJson(new JSONObject(jsonStr));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		public String getArguments() {
			return arguments;
		}

		public String getRichurl() {
			return richurl;
		}

		public String getType() {
			return type;
		}

		public void setArguments(String arguments) {
			this.arguments = arguments;
		}

		public void setRichurl(String richurl) {
			this.richurl = richurl;
		}

		public void setType(String type) {
			this.type = type;
		}
		
		public JSONObject toJSONObject() {
			JSONObject json = null;
			try {
				json = new JSONObject();
				json.put("type", type);
				json.put("richurl", richurl);
				json.put("arguments", arguments);
			} catch (Exception e) {
				json = null;
			}
			return json;
		}
		
		@Override
		public String toString() {
			JSONObject jo = toJSONObject();
			return jo!=null?jo.toString():super.toString();
		}
	}
}
