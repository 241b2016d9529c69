/*
 * Holds one matching entry read from the short JSON keys "t", "appid", "r" and "a", which fill the
 * type, appid, rule and params fields. The accessors keep the short names, so getT returns type,
 * getR returns rule and getA returns params. parserFromJsonStr parses the text and delegates to
 * parserFromJson.
 */
package io.dcloud.appstream.rules.url.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Url2AppIdMatchBean implements Serializable{

	private String type;
	private String rule;
	private String appid;
	private ArrayList<String> params;

	public static Url2AppIdMatchBean parserFromJson(JSONObject jdata) {
		Url2AppIdMatchBean data = null;
		if (jdata != null) {
			data = new Url2AppIdMatchBean();
			data.setT(jdata.optString("t"));
			data.setAppid(jdata.optString("appid"));
			// Without "r" the rule stays null, whereas a missing "t" or "appid" becomes an empty
			// string through optString.
			if(jdata.has("r")){
				data.setR(jdata.optString("r"));
			}
			if(jdata.has("a")){
				JSONArray paramsArray = jdata.optJSONArray("a");
				// params stays null when "a" is missing, is not an array or is empty. Non-string
				// elements are stored in their string form.
				if(paramsArray != null && paramsArray.length() > 0){
					ArrayList<String> params = new ArrayList<String>(paramsArray.length());
					for(int i = 0;i < paramsArray.length(); i++){
						params.add(paramsArray.optString(i));
					}
					data.setA(params);
				}
			}
		}
		return data;
	}

	public static Url2AppIdMatchBean parserFromJsonStr(String jsonStr) {
		if(!TextUtils.isEmpty(jsonStr)){
			try {
				JSONObject root = new JSONObject(jsonStr);
				return Url2AppIdMatchBean.parserFromJson(root);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public ArrayList<String> getA() {
		return params;
	}

	public String getAppid() {
		return appid;
	}

	public String getR() {
		return rule;
	}

	public String getT() {
		return type;
	}


	public void setA(ArrayList<String> params) {
		this.params = params;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public void setR(String rule) {
		this.rule = rule;
	}

	public void setT(String type) {
		this.type = type;
	}
}
