/*
 * Keeps two ordered catalogs of app nodes keyed by appid: every app, added through sortInsert into
 * mAllAppArray with its node in mAppinfoMap, and installed apps, added through sortInstalldeData
 * into mInstalledAppArray with their nodes in mInstalledMap. Each list fixes the order for index
 * lookups and its map resolves an appid to its node, so the index getters read the list first and
 * then the map. The collections are created lazily on the first insert, and most getters return
 * null or 0 until then. Removing an installed app also marks its node in the all-apps catalog as
 * uninstalled.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;

import io.dcloud.common.util.BaseInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 按appid保存全部应用和已安装应用的列表及字典
 */
@SuppressLint("DefaultLocale")
public class StreamApp_SortMap {
	/**
	 * 应用中心安装或更新操作, 添加到已安装列表
	 */
	public static final String ADD_2_INSTALLED_LIST_TYPE_INSTALL="install";

	/**
	 * 已为最新版本，添加到已安装列表
	 */
	public static final String ADD_2_INSTALLED_LIST_TYPE_READ="read";
	/**
	 * Appids in insertion order; a repeated appid keeps its first position.
	 */
	private ArrayList<String> mAllAppArray;
	/**
	 * Installed appids; sortInstalldeData removes an appid before re-adding it, so that path never
	 * leaves duplicates.
	 */
	private ArrayList<String> mInstalledAppArray;
	/**
	 * Stored and returned as given; nothing in this class reads it otherwise.
	 */
	private int mBoutiqueLength = 0;
	/**
	 * 按appid的所有单个应用字典
	 */
	private HashMap<String, AppInfoNode> mAppinfoMap = new HashMap<String, AppInfoNode>();
	/**
	 * 按appid存储的已安装应用字典
	 */
	private HashMap<String, AppInfoNode> mInstalledMap;
	
	/**
	 * A repeated key replaces the node in the map and keeps its place in the list, so the list
	 * and the map hold the same keys.
	 */
	private void add(ArrayList<String> list,String key,AppInfoNode appInfoNode){
		mAppinfoMap.put(key,appInfoNode);
		if(!list.contains(key)){
			list.add(key);
		}
	}
    /**
     * Puts the node in mInstalledMap, then places the key by type: "install" goes to the front and
     * "read" to the end, while any other type leaves the key out of the list even though the map
     * holds it. Example: list [a, b], install c gives [c, a, b]; read c gives [a, b, c].
     */
    private void addInstalled(ArrayList<String> list,String key,AppInfoNode appInfoNode, String type){
        mInstalledMap.put(key,appInfoNode);

		// Test apps get a fixed marker string recorded in BaseInfo.sAppIsTests under their appid.
		if(BaseInfo.checkAppIsTest(key)){
			BaseInfo.sAppIsTests.put(key, "__am=t");
		}
        if(ADD_2_INSTALLED_LIST_TYPE_INSTALL.equals(type)){
            list.add(0, key);
        }else if (ADD_2_INSTALLED_LIST_TYPE_READ.equals(type)){
            list.add(key);
        }
	}
	/**
	 * The index must lie in 0..size, or ArrayList.add throws IndexOutOfBoundsException.
	 */
	private void insertInstalled(ArrayList<String> list,int index, String key,AppInfoNode appInfoNode){
		mInstalledMap.put(key,appInfoNode);
		list.add(index, key);
	}
	/**
	 * 将已安装的应用加入已安装列表
	 * @param appid
	 * @param daitailnode
	 * @param type
	 */
	private void sortInstalledApp(String appid,AppInfoNode daitailnode, String type){
		if(mInstalledAppArray == null){
			mInstalledAppArray = new ArrayList<String>();
		}
		if(mInstalledAppArray.size()==0){
			addInstalled(mInstalledAppArray,appid,daitailnode, type);
			return;
		}
		addInstalled(mInstalledAppArray, appid, daitailnode, type);
	}
	private void sortallApp(String appid,AppInfoNode daitailnode){
		if(mAllAppArray == null){
			mAllAppArray = new ArrayList<String>();
		}
		if(mAppinfoMap == null){
			mAppinfoMap = new HashMap<String, AppInfoNode>();
		}
		add(mAllAppArray,appid,daitailnode);
	}
	/**
	 * Empties only the all-apps list and map; installed data is kept.
	 */
	public void clear(){
		if(mAppinfoMap!=null){
			if(mAllAppArray!=null){
				mAllAppArray.clear();
			}
			if(mAppinfoMap!=null){
				mAppinfoMap.clear();
			}
		}
	}
	/**
	 * Drops the appid from both installed collections; if the app is still in the all-apps
	 * catalog, its node there stays but is flagged as uninstalled.
	 */
	public void deleteInstalldeData(String appid){
		if(mInstalledAppArray!=null&&mInstalledMap!=null){
			mInstalledAppArray.remove(appid);
			mInstalledMap.remove(appid);
			if(mAllAppArray!=null&&mAllAppArray.contains(appid)){
				// The map entry exists here because add always puts the node in mAppinfoMap
				// whenever it adds the key to mAllAppArray.
				mAppinfoMap.get(appid).nInstallState=AppInfoNode.APPINSTALLSTATE_UNINSTALL;
			}
		}
	}
	/**
	 * 
	 * @param index
	 * @return id
	 */
	public String getAppidAtIndex(int index){
	    // The index must be within 0..length()-1.
	    String ID= mAllAppArray.get(index);		
		return ID;
	}
	public int getBoutiqueLength(){
		return mBoutiqueLength;
	}
	/**
	 * 
	 * @param index
	 * @return appid
	 */
	public String getInstalledAppID(int index){
		if(mInstalledAppArray != null) {
			String appid = mInstalledAppArray.get(index);
			return appid;
		}
		return null;
	}
	/**
	 * 
	 * @return List<Appinfo>
	 */
	public ArrayList<AppInfoNode> getInstalledAppList(){
		// Stays null until an installed app has been added; otherwise holds nodes in
		// installed-list order.
		ArrayList<AppInfoNode> list = null;
		if(mInstalledAppArray!=null&&mInstalledMap!=null){
			list = new ArrayList<AppInfoNode>(mInstalledAppArray.size());
			for(String appid : mInstalledAppArray){				
				list.add(mInstalledMap.get(appid));
			}
		}
		return list;
	}
	public AppInfoNode getInstalledByAppid(String appid){
		if(mInstalledMap != null){
			return mInstalledMap.get(appid);
		}
		return null;
	}
	/**
	 * 
	 * @param index
	 * @return Appinfo
	 */
	public AppInfoNode getInstalledNode(int index){
		if(mInstalledMap != null){
			String appid = mInstalledAppArray.get(index);
			if(appid!=null){
			    return mInstalledMap.get(appid);
			}
		}
		return null;
	}
	/**
	 * 
	 * @param index
	 * @return Appinfo
	 */
	public AppInfoNode getObjectAtIndex(int index){
		if (mAppinfoMap != null ) {
		    String appid = getAppidAtIndex(index);
		    if (appid != null) {
		    	return mAppinfoMap.get(appid);
			}
		}
		return null;
	}
	public AppInfoNode getObjectByAppid(String appid){
		if (mAppinfoMap != null ) {
		    return mAppinfoMap.get(appid);
		}
		return null;
	}
	public int installedLenght(){
		if(mInstalledMap!=null){
			return mInstalledMap.size();
		}
		return 0;
	}
	/**
	 * Counts map entries, which match the all-apps list because add keeps both in step.
	 */
	public int length(){
		if(mAppinfoMap!=null){
			return mAppinfoMap.size();
		}
		return 0;
	}
	public void setBoutiqueLength(int nCount){
		mBoutiqueLength = nCount;
	}
	@SuppressLint("DefaultLocale")
	public void sortInsert(String appid,AppInfoNode daitailnode){
		sortallApp(appid, daitailnode);
	}
	public void sortInstalldeData(String appid,AppInfoNode daitailnode, String type){
		if(mInstalledAppArray == null){
			mInstalledAppArray = new ArrayList<String>();
		}
		if(mInstalledMap == null){
			mInstalledMap = new HashMap<String, AppInfoNode>();
		}

		// Removing a present appid first lets an install move it to the front instead of
		// duplicating it; example [a, b, c] with c and "install" gives [c, a, b].
		if(mInstalledAppArray.contains(appid)){
			mInstalledAppArray.remove(appid);

		}

		sortInstalledApp(appid, daitailnode, type);
	}
	public void sortInstalldeList(){
		if(mInstalledAppArray!=null&&mInstalledAppArray.size()>1){
		}
	}
}
