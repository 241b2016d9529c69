/*
 * Turns a JSON object, or its text form, into a Serializable holder of version, ret, type and a
 * map from each key of the "data" object to a list of Url2AppIdMatchBean entries.
 * parserFromJsonStr parses the text and hands the root to parserFromJson. parserFromJson copies
 * the three scalar fields, then builds the map by passing each array element to
 * Url2AppIdMatchBean.parserFromJson.
 */
package io.dcloud.appstream.rules.url.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Url2AppIdData implements Serializable{

	private String version;
	private int ret;
	private int type;
	private HashMap<String,ArrayList<Url2AppIdMatchBean>> data;

	/**
	 * Returns null only for a null input. Missing scalars fall back to the optString/optInt
	 * defaults ("" and 0). If "data" is absent or is not an object, the map field stays null
	 * rather than empty.
	 */
	public static Url2AppIdData parserFromJson(JSONObject jdata) {
		Url2AppIdData data = null;
		if (jdata != null) {
			data = new Url2AppIdData();
			data.setVersion(jdata.optString("version"));
			data.setRet(jdata.optInt("ret"));
			data.setType(jdata.optInt("type"));

			if(jdata.has("data")){
				JSONObject mathData = jdata.optJSONObject("data");
				if(mathData != null){
					Iterator<String> keys = mathData.keys();

					HashMap<String, ArrayList<Url2AppIdMatchBean>> values = new HashMap<String, ArrayList<Url2AppIdMatchBean>>();
					while(keys.hasNext()){
						String key = keys.next();
						JSONArray value = mathData.optJSONArray(key);
						// Keys whose value is not an array, or is an empty array, are left out of
						// the map. Elements that are not JSON objects are skipped, so a list can
						// be shorter than its source array.
						if(value != null && value.length() > 0){
							ArrayList<Url2AppIdMatchBean> matchbeanList = new ArrayList<Url2AppIdMatchBean>(value.length());
							for(int i = 0;i < value.length(); i++){
								JSONObject matchJson = value.optJSONObject(i);
								if(matchJson != null){
									Url2AppIdMatchBean matchbean = Url2AppIdMatchBean.parserFromJson(matchJson);
									if(matchbean != null){
										matchbeanList.add(matchbean);
									}
								}
							}
							values.put(key,matchbeanList);
						}
					}
					data.setData(values);
				}
			}

		}
		return data;
	}


	/**
	 * Returns null when the text is null, empty or not valid JSON; the JSONException is printed
	 * and swallowed.
	 */
	public static Url2AppIdData parserFromJsonStr(String jsonStr) {
		if(!TextUtils.isEmpty(jsonStr)){
			try {
				JSONObject root = new JSONObject(jsonStr);
				return Url2AppIdData.parserFromJson(root);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}



	public HashMap<String,ArrayList<Url2AppIdMatchBean>> getData() {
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

	public void setData(HashMap<String, ArrayList<Url2AppIdMatchBean>> data) {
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
}
