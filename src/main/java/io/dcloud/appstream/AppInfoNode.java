/*
 * Holds the metadata for one app entry and converts it to and from JSON. parserFromJsonStr reads a
 * fixed set of keys into a new node, and toJSONObject writes them back under the same key names.
 * toJSONObject also writes appid, id, url and InstallState, which the parser does not read, so a
 * round trip leaves sAppUrl null and nInstallState at 0.
 */
package io.dcloud.appstream;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoNode  implements Serializable {
	public String sAppid;
	public String sAppName;
	public String sAppSummary;
	public String sVersion;
	public String sAppUrl;
	public String sIconPath;
	/**
	 * Zero is also what the parser uses when the iconv key is absent.
	 */
	public int iconV = 0;
	public long lApplicationSize;//应用大小
	public String sAppDownloadSize;//应用下载后实际占用空间
	// 安装状态
	public static final int APPINSTALLSTATE_UNINSTALL = 0; // 未安装
	public static final int APPINSTALLSTATE_DOWNLOADING = 2; // 下载中
	public static final int APPINSTALLSTATE_INSTALLED = 3; // 已安装
	public int nInstallState;
	public long startTime; // 收录时间

	public long lAppRunTimes;// 累计运行时间
	public boolean bIsStoreUp;// 是否收藏
	public String slastRunDate;// 最后打开日期

	public String category_id;
	public String category_name;
	
	//用作排序索引
	public String sSortIndexes;
	
	//本地当前版本
	public String sLocalVersion;

	/**
	 * 从JSON字符串解析应用信息
	 * 
	 * @param strAppId 应用id
	 * @param JsonString 应用信息JSON字符串
	 * @return 解析失败时返回null
	 */
	public static AppInfoNode parserFromJsonStr(String strAppId,
			String JsonString) {
		// Stays null only when the string cannot be parsed as a JSON object, in which case the
		// caller gets null. Once the object exists, the opt* reads do not throw, so missing keys
		// yield an empty string, 0 or false.
		AppInfoNode info = null;
		JSONObject obj;
		try {
			obj = new JSONObject(JsonString);
			info = new AppInfoNode();
			// The id comes from the argument and not from the JSON, so the JSON body does not need
			// to contain it.
			info.sAppid = strAppId;
			info.sAppName = obj.optString("name");
			info.sAppSummary = obj.optString("summary");
			info.sVersion = obj.optString("version");
			info.bIsStoreUp = obj.optBoolean("StoreUp");
			info.startTime = obj.optLong("installdata");
			info.lAppRunTimes = obj.optLong("runtimes");
			info.slastRunDate = obj.optString("LastRunDate");
			info.sSortIndexes = obj.optString("sortindex");
			info.sLocalVersion = obj.optString("localVersion");
			info.lApplicationSize = obj.optLong("size");
			info.iconV = obj.optInt("iconv", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * 转换为JSONObject
	 * 
	 * @return 转换失败时返回null
	 */
	public JSONObject toJSONObject() {
		JSONObject obj;
		try {
			obj = new JSONObject();
			// The same id is written under both appid and id.
			obj.put("appid", sAppid);
			obj.put("id", sAppid);
			obj.put("name", sAppName);
			obj.put("summary", sAppSummary);
			obj.put("version", sVersion);
			obj.put("url", sAppUrl);
			obj.put("InstallState", nInstallState);
			obj.put("installdata", startTime);
			obj.put("runtimes", lAppRunTimes);
			obj.put("StoreUp", bIsStoreUp);
			obj.put("LastRunDate", slastRunDate);
			obj.put("sortindex", sSortIndexes);
			obj.put("size",lApplicationSize);
			obj.put("iconv",iconV);
			// A null local version is written as "0", so the output always carries a localVersion
			// key.
			if (sLocalVersion != null) {
				obj.put("localVersion", sLocalVersion);
			}else{
				obj.put("localVersion", "0");
			}
		} catch (Exception e) {
			obj = null;
		}
		return obj;
	}
}
