/*
 * Converts a QR-code match rule reply into a Serializable bean: parserFromJson copies version, ret
 * and type with opt defaults and turns each data entry into a MatchBean through
 * MatchBean.parserFromJson.
 */
package io.dcloud.appstream.rules.qrcode.bean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 二维码匹配规则数据
 * 数据格式：
 * {
 *	"version":"",
 *	"ret":1,
 *	"type":0,
 *	"data":[MatchBean,...]
 *	}
 */
public class QRCodeMatchData implements Serializable {
	private String version;
	private int ret;
	private int type;
	/**
	 * 匹配规则，没有规则时为 null
	 */
	private ArrayList<MatchBean> data;

	public static QRCodeMatchData parserFromJson(JSONObject json) {
		if (json == null) {
			// A null object gives null, not an empty bean.
			return null;
		}
		QRCodeMatchData qrData = new QRCodeMatchData();
		qrData.version = json.optString("version");
		qrData.ret = json.optInt("ret");
		qrData.type = json.optInt("type");
		JSONArray array = json.optJSONArray("data");
		if (array != null && array.length() > 0) {
			ArrayList<MatchBean> list = new ArrayList<MatchBean>(array.length());
			for (int i = 0; i < array.length(); i++) {
				MatchBean bean = MatchBean.parserFromJson(array.optJSONObject(i));
				// Entries that MatchBean.parserFromJson returns null for are dropped, so the list
				// can be shorter than the array.
				if (bean != null) {
					list.add(bean);
				}
			}
			// When no entry survives, data stays null rather than an empty list, so callers need
			// only a null check.
			if (list.size() > 0) {
				qrData.data = list;
			}
		}
		return qrData;
	}

	public ArrayList<MatchBean> getData() {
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
}
