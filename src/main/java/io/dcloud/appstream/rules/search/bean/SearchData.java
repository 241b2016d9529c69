/*
 * Parses a search response envelope holding a config version, a server result code, a type and an
 * array of result objects, each handed to the SearchBean parser. parserFromJsonStr wraps text
 * parsing around parserFromJson, and toJSONObject rebuilds the envelope by asking each bean for
 * its own JSON; toString prints that or falls back to the default Object text.
 */
package io.dcloud.appstream.rules.search.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索结果数据Json解析实体
 * 数据格式：
 * {
 *	"version":"",
 *	"ret":0,
 *	"data":[{},{},{}]
 *	}
 */
public class SearchData implements Serializable{
	/**
	 * 配置版本号
	 */
	private String version;
	/**
	 * 服务器返回结果
	 */
	private int ret = -1;
	/**
	 * The -1 defaults hold only for objects built directly; parserFromJson uses optInt, so a
	 * response missing "ret" or "type" gets 0, not -1.
	 */
	private int type = -1;
	/**
	 * 匹配数据
	 */
	private ArrayList<SearchBean> data;

	public SearchData() {
		
	}

	public static SearchData parserFromJson(JSONObject json) {
		SearchData searchData = null;
		if (json != null) {
			searchData = new SearchData();
			searchData.setVersion(json.optString("version"));
			searchData.setRet(json.optInt("ret"));
			searchData.setType(json.optInt("type"));
			if (json.has("data")) {
				JSONArray dataArray = json.optJSONArray("data");
				// A missing, non-array or empty "data" leaves data null rather than an empty list.
				if (dataArray != null && dataArray.length() > 0) {
					ArrayList<SearchBean> lData = new ArrayList<SearchBean>(dataArray.length());
					for (int i = 0; i < dataArray.length(); i++) {
						// Elements that are not JSON objects are skipped, so the list can be
						// shorter than the array.
						JSONObject jObj = dataArray.optJSONObject(i);
						if (jObj != null) {
							SearchBean searchBean = SearchBean.parserFromJson(jObj);
							if (searchBean != null) {
								lData.add(searchBean);
							}
						}
					}
					// Only a non-empty list is stored; an array holding only non-object elements
					// also leaves data null.
					if (lData != null && lData.size() > 0) {
						searchData.setData(lData);
					}
				}

			}
		}
		return searchData;
	}

	public static SearchData parserFromJsonStr(String jsonStr) {
		if(!TextUtils.isEmpty(jsonStr)) {
			try {
				return parserFromJson(new JSONObject(jsonStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public ArrayList<SearchBean> getData() {
		return data;
	}

	public int getRet() {
		return ret;
	}

	public int getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}

	public void setData(ArrayList<SearchBean> data) {
		this.data = data;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	public JSONObject toJSONObject() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("version", version);
			json.put("ret", ret);
			json.put("type", type);
			if(data != null) {
				JSONArray ar = new JSONArray();
				Iterator<SearchBean> it = data.iterator();
				while(it.hasNext()) {
					ar.put(it.next().toJSONObject());
				}
				json.put("data", ar);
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
}
