/*
 * Clears an app's stored preference data and maps between app ids and file paths under the storage
 * root. clearData edits the shared "pdr" bundle and wipes several per-app bundles. The path
 * helpers call StorageUtils.initFILE_ROOT before reading FILE_ROOT, so the root is set before any
 * path is built from it.
 */
package io.dcloud.streamdownload.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.adapter.util.SP;

public class AppidUtils implements IReflectAble {
	
	public static void clearData(String appid){
		// Everything removed here is keyed by the appid string, so an empty or wrong id only
		// misses entries and raises no error.
		SharedPreferences sharedPreferences = PlatformUtil.getOrCreateBundle("pdr");
		sharedPreferences.edit().remove(appid + "_created_shortcut").commit();
		//如果是之前安装的applist中有这个appid就删除
		String apps = sharedPreferences.getString("apps", "");
		// The "apps" list and the entries kept beside it are only touched when the id is already
		// in the list. Wrapping both sides in "|" matches whole ids only, so "ab" does not match
		// inside "abc".
		if (!TextUtils.isEmpty(apps) && ("|" + apps + "|").contains("|" + appid + "|")){
			// "apps" holds ids joined by "|", and only the whole id is removed. An id at the start is
			// removed with the separator after it, and one elsewhere with the separator before it, so
			// "a|b|c" minus "b" gives "a|c" and minus "a" gives "b|c".
			if (apps.equals(appid) || apps.startsWith(appid + "|")){
				// Equal lengths here mean apps equals appid, so the list becomes empty.
				if (apps.length() == appid.length()){
					apps = apps.replace(appid, "");
				}else{
					apps = apps.substring(appid.length() + 1);
				}
			}else{
				// A "|" is added at the end so an id in the last place also matches "|id|". The
				// extra separator is then cut off, so "a|b|c" minus "c" gives "a|c|" and then
				// "a|c".
				apps = (apps + "|").replace("|" + appid + "|", "|");
				apps = apps.substring(0, apps.length() - 1);
			}
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove(appid + "_appver");
			editor.remove(appid + "deleted");
			editor.putString("apps", apps);
			editor.commit();
		}

		//删除apps数据
		PlatformUtil.clearBundle(appid + "_storages");
		PlatformUtil.clearBundle(appid + "_download_dcloud");
		PlatformUtil.clearBundle("point_time_" + appid);
		PlatformUtil.clearBundle("oauth_" + appid);
		SP.removeBundleData("pdr" , appid + "LAUNCHTYPE");
		PlatformUtil.removeBundleData("pdr", "test_runing" + appid);
	}
	
    /**
     * 根据appid获取其对应的www文件夹的文件
     * @param appid
     * @return String www文件夹路径
     */
    public static String getWWWFilePathByAppid(String appid) {
    	StorageUtils.initFILE_ROOT();
        return StorageUtils.FILE_ROOT + "/apps/" + appid + "/www";
    }
    
    public static String getAppFilePathByAppid(String appid){
    	StorageUtils.initFILE_ROOT();
    	return StorageUtils.FILE_ROOT + "/apps/" + appid;
    }
    
    /**
     * Builds FILE_ROOT + "/apps/<appid>/www/<filename>" without checking whether the file exists.
     */
    public static String getFilePath(String filename, String appid) {
		return getWWWFilePathByAppid(appid) + "/" + filename;
	}
    
    public static String getFilePathByUrl(String url,String appid){
    	String ret = "";
    	int L = "/www/".length();
		int index = url.indexOf("/www/");
		if (index != -1) {
			int start = index + L;
			int queryIndex = url.indexOf("?");
			if (queryIndex == -1) {
				ret = url.substring(start);
			}else {
				ret = url.substring(start, queryIndex);
			}
			String path = getWWWFilePathByAppid(appid);
			ret = path + "/" + ret;
		}
		return ret;
    }
    
    /**
     * Returns the text between the first "/apps/" and the next "/www/", or null if either is
     * missing. For example, "/r/apps/A/www/index.html" gives "A".
     */
    public static String getAppidByFilepath(String filepath){
    	String ret = null;
    	String web = "/apps/";
    	int L = web.length();
    	int index = filepath.indexOf(web);
    	if (index>=0){
    		int start = L+index;
    		int index2 = filepath.indexOf("/www/", start);
    		if (index2>=0) {
				ret = filepath.substring(start,index2);
			}
    	}
    	return ret;
    }

}
