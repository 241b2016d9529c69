/*
 * Keeps the stream-app catalogue for the host: a remote boutique list and a set of installed apps,
 * both held in one StreamApp_SortMap and saved as JSON in boutiqueAppList.info under the root
 * path. The constructor stores the instance as the static singleton and can load that file on a
 * pool thread through sortAppInfoList, which then scans the apps directory for unlisted installs
 * and posts their ids to a server. Install, delete and save calls change the map and then rewrite
 * the whole file on a pool thread. Start methods build an Intent from the host activity's own
 * intent, notify registered callbacks and start the web app, after which realStartApp strips
 * launch extras from the host intent.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流应用生态系统上下文环境
 */
public class StreamAppManager {
	
	/**
	 * Returns the manager built most recently, since only the constructor assigns mManagerHandle;
	 * it is null until a constructor has run.
	 */
	public static StreamAppManager getInstance() {
		return mManagerHandle;
	}
	
	public static String OPEN_FROM_SCHEME = "scheme";
	public static String OPEN_FROM_QR_CODE = "qrCode";
	public static String OPEN_FROM_STREAM_APP_COMMAND = "streamAppCommand";
	/**
	 * Static and shared by every manager: maps an entry route (one of the three OPEN_FROM_ keys
	 * above) to the app id that arrived by that route.
	 */
	public static HashMap<String, String> mSpecialStreamApp = new HashMap<String, String>();
	/**
	 * 判断有无通过特殊方式进入应用，如果有取值
	 * @return 应用 id
	 */
	public static String getRecordSpecialAppId() {
		// Keys are checked in a fixed priority: scheme, then QR code, then command, and only the
		// first key found is removed. With both scheme and qrCode recorded, the first call returns
		// the scheme id and the next call returns the QR id. An empty id still has its key
		// removed, and the call returns null.
		if (mSpecialStreamApp != null && !mSpecialStreamApp.isEmpty()) {
			String id = null;
			if (mSpecialStreamApp.containsKey(OPEN_FROM_SCHEME)) {
				id = mSpecialStreamApp.remove(OPEN_FROM_SCHEME);
			} else if (mSpecialStreamApp.containsKey(OPEN_FROM_QR_CODE)) {
				id = mSpecialStreamApp.remove(OPEN_FROM_QR_CODE);
			} else if (mSpecialStreamApp.containsKey(OPEN_FROM_STREAM_APP_COMMAND)) {
				id = mSpecialStreamApp.remove(OPEN_FROM_STREAM_APP_COMMAND);
			}
			if (!TextUtils.isEmpty(id)) {
				return id;
			}
		}
		return null;
	}

	/**
	 * 记录标准方式进入流应用
	 */
	public static void recordSpecialApp(String key, String appId) {
		if (mSpecialStreamApp == null) {
			mSpecialStreamApp = new HashMap<String, String>();
		}
		// Records only apps that are not installed yet; a second record under the same key
		// replaces the earlier id.
		if (!StreamAppUtil.checkAppisInstalledByID(appId)) {
			mSpecialStreamApp.put(key, appId);
		}
	}
	/**
	 * 清空进入流应用记录
	 */
	public static void removeAllRecordSpecialApp() {
		if (mSpecialStreamApp != null) {
			mSpecialStreamApp.clear();
		}
	}
	private static StreamAppManager mManagerHandle;

	private StreamAppMainActivity mCurrentContext; // 精品应用列表主界面上下文句柄
	private String mLocalAppBoutique = "";  // 精品应用列表信息存储,包含安装，卸载，收藏应用列表
	private StreamApp_SortMap mSortAppList = null;  // 应用列表信息
	/**
	 * Key of the stored JSON object that maps each installed app id to its node object.
	 */
	private String mInstalledKey = "Installeds";
	public static String mCurrentStartAppid;
	/**
	 * Key of the stored JSON array that holds the boutique list nodes.
	 */
	private String mListKey = "list";
	/**
	 * Listeners for install and start events; created lazily on first registration, so it stays
	 * null until then and every use checks for that.
	 */
	private ArrayList<StreamAppManagerCallBack> mStreamAppManagerCallBacks;
	public static interface StreamAppManagerCallBack{
		/**
		 * 应用安装
		 * @param node
		 */
		public void onAppInstalled(AppInfoNode node);
		public void onInstalledAppStart(AppInfoNode node);
		public void onNotInstalledAppStart(String appid);
	}
	
	/**
	 * mAppRootPath is used as a plain string prefix, so rootPath must end with a separator: "/x/"
	 * gives "/x/boutiqueAppList.info". Loading is queued on a pool thread, so the lists may still
	 * be empty when the constructor returns.
	 */
	StreamAppManager(StreamAppMainActivity context, String rootPath, boolean checkInstall) {
		mAppRootPath = rootPath;
		mCurrentContext = context;
		mLocalAppBoutique = mAppRootPath + "boutiqueAppList.info";
		if (checkInstall) {
			initLocalAppsInfo();
		}
		mManagerHandle = this;
	}

	/**
	 * Reads the file in one read sized by available(). The bytes go first to
	 * BaseInfo.handleEncryption, and plain UTF-8 text is used when that returns null. Returns null
	 * when the file is missing or on any exception.
	 */
	private String ReadLoaclAppInfoStoreage(String path) {
		FileInputStream stream = null;
		try {
			File f = new File(path);
			if (f.exists()) {
				stream = new FileInputStream(path);
				byte[] buffer = new byte[stream.available()];
				stream.read(buffer);
				String data = BaseInfo.handleEncryption(mCurrentContext, buffer);
				if(data == null){
					data = new String(buffer, "UTF-8");
				}
				return data;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			IOUtil.close(stream);
		}
		return null;
	}
	/**
	 * 自动检测Streamapps目录下应用是否已安装
	 */
	private void checkStreamappD(File file,JSONArray array){
		// A directory counts as an app only when it contains www/manifest.json; the manifest's
		// "id", "name" and "description" fill a new installed node.
		String path = file.getPath() + "/www/manifest.json";
		if (new File(path).exists()) {
			String manifest = ReadLoaclAppInfoStoreage(path);
			JSONObject json;
			try {
				json = new JSONObject(manifest);
				String appid = json.optString("id");//appid;
				if(!TextUtils.isEmpty(appid)){
					// Only ids absent from the installed list are added. The array therefore
					// collects exactly the ids found on disk but unknown to the map, for the
					// server lookup in checkSDStreamapps.
					if (getAppInstalledByAppid(appid) == null) {
						String appname = json.optString("name");
						String summary = json.optString("description");
						AppInfoNode node = new AppInfoNode();
						node.sAppid = appid;
						node.sAppName = appname;
						node.sAppSummary = summary;
						node.nInstallState = AppInfoNode.APPINSTALLSTATE_INSTALLED;
						node.startTime = System.currentTimeMillis();
						node.iconV = 0;
						if (mSortAppList == null) {
							mSortAppList = new StreamApp_SortMap();
						}
						mSortAppList.sortInstalldeData(appid, node, StreamApp_SortMap.ADD_2_INSTALLED_LIST_TYPE_READ);
						array.put(appid);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 创建webapp 需要的intent,处理了应用名称和splash，应用名称首先取本地信息，再取splash的name字段
	 * @param act
	 * @param appid
	 * @param spalsh
	 * @return
	 */
	private Intent createWebAppIntent(String act, String appid, String spalsh) {
		// Copies the host activity's current intent, so its data and extras, including launch
		// parameters put there by the start methods, pass on to the web app intent.
		Intent intent = new Intent(mCurrentContext.that.getIntent());
		intent.setClassName(mCurrentContext.that, act);
		if (intent.getData() == null) {
			// The app id becomes the data URI only when the host intent carries no data of its
			// own.
			intent.setData(Uri.parse("" + appid));
		}
		intent.putExtra("appid", appid);
		String oraAppName = getAppNameByAppid(appid);
		if (!TextUtils.isEmpty(oraAppName)) {
			intent.putExtra("__name__", oraAppName);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("app_splash_path", spalsh);
		if (!intent.hasExtra("app_icon")) {
			intent.putExtra("app_icon", StorageUtils.getAppIconPath(mCurrentContext.that, appid));
		}
		// True only when the launch is not from a shortcut and StreamAppUtil reports the app as
		// not installed.
		intent.putExtra("__app_is_first_start__", !intent.getBooleanExtra("from_short_cut_start", false) && !StreamAppUtil.checkAppisInstalledByID(appid));
		return intent;
	}
	/**
	 * Merges one node into the file without needing the in-memory map. It reads the existing JSON,
	 * puts the node under "Installeds" (replacing an entry with the same id), keeps other keys
	 * such as "list" and rewrites the file. Returns true on success and false on any exception.
	 */
	private boolean saveLoaclAppInfoStorage(AppInfoNode node) {
		FileOutputStream out = null;
		try {
			File file = new File(mLocalAppBoutique);
			if (!file.exists()) {
				File pFile = new File(mAppRootPath);
				if (!pFile.exists()) {
					pFile.mkdirs();
				}
				file.createNewFile();
			}
			// 先读取旧数据，打开输出流会清空文件
			String oldData = ReadLoaclAppInfoStoreage(mLocalAppBoutique);
			JSONObject installedObj = null;
			JSONObject jsonObj = new JSONObject();
			if (TextUtils.isEmpty(oldData)) {
				installedObj = new JSONObject();
				installedObj.put(node.sAppid, node.toJSONObject());
				jsonObj.put(mInstalledKey, installedObj);
			} else {
				// Old data that is not valid JSON throws here, so the method returns false before
				// the output stream opens and the file's content stays as it was.
				jsonObj = new JSONObject(oldData);
				installedObj = jsonObj.optJSONObject(mInstalledKey);
				if (installedObj == null) {
					installedObj = new JSONObject();
					jsonObj.put(mInstalledKey, installedObj);
				}
				installedObj.put(node.sAppid, node.toJSONObject());
			}
			out = new FileOutputStream(file);
			if (out != null) {
				out.write(jsonObj.toString().getBytes());
				out.close();
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(out);
		}
		return false;
	}

	/**
	 * Rewrites the file with a snapshot built by matchAppListAndLocalInfo.
	 */
	private boolean saveLoaclAppInfoStorage(String path) {
		return saveLoaclAppInfoStorage(path, null);
	}
	/**
	 * Rewrites the whole file with a snapshot of the in-memory lists. Does nothing and returns
	 * false when no list is loaded; returns false as well when the write fails.
	 */
	private boolean saveLoaclAppInfoStorage(String path, JSONObject jsonMatch) {
		if (mSortAppList == null) {
			return false;
		}
		String data = null;
		if (jsonMatch == null) {
			// Without a caller-supplied object, the snapshot is rebuilt from the current map.
			jsonMatch = matchAppListAndLocalInfo();
		}
		if (jsonMatch == null) {
			return false;
		}
		data = jsonMatch.toString();
		FileOutputStream out = null;
		try {
			File file = new File(path);
			if (!file.exists()) {
				File pFile = new File(mAppRootPath);
				if (!pFile.exists()) {
					pFile.mkdirs();
				}
				file.createNewFile();
			}
			out = new FileOutputStream(file);
			if (out != null) {
				out.write(data.getBytes());
				out.close();
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(out);
		}
		return false;
	}

	public void dispose() {

	}

	/**
	 * Parsing runs on a pool thread with page index 0, so any entries already in the map are
	 * cleared first. A null result from stringToUnicode, for example for a missing file, skips
	 * parsing, and with it the disk scan.
	 */
	private void initLocalAppsInfo() {
		ThreadPool.self().addThreadTask(new Runnable() {
			@Override
			public void run() {
				String data = ReadLoaclAppInfoStoreage(mLocalAppBoutique);
				String str = StreamAppUtil.stringToUnicode(data);
				if (str != null) {
					JSONObject jsonObj = null;
					try {
						jsonObj = new JSONObject(str);
						sortAppInfoList(jsonObj, 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * 把应用列表转json格式并以固定key区分保存的应用信息,同时过滤垃圾数据
	 * @return
	 */
	private JSONObject matchAppListAndLocalInfo() {
		// Builds the object written to disk: a "list" array of boutique nodes and an "Installeds"
		// object keyed by app id. This is the shape sortAppInfoList reads back.
		JSONObject jsonMatch = new JSONObject();
		JSONArray boutiqueArray = null;
		if (mSortAppList != null) {
			try {
				int count = 0;
				// When a first-page length was recorded, only that many leading entries are
				// written. A boutique length of 20 with 45 loaded nodes writes 20; with no
				// recorded length, all 45 are written. Null nodes and nodes whose toJSONObject
				// returns null are skipped.
				if (mSortAppList.getBoutiqueLength() > 0) {
					count = mSortAppList.getBoutiqueLength();
				} else {
					count = mSortAppList.length();
				}
				boutiqueArray = new JSONArray();
				for (int i = 0; i < count; i++) {
					AppInfoNode sNode = mSortAppList.getObjectAtIndex(i);
					if (sNode != null) {
						JSONObject appNode = sNode.toJSONObject();
						if (appNode != null) {
							boutiqueArray.put(appNode);
						}
					}
				}

				jsonMatch.put(mListKey, boutiqueArray);

				JSONObject jsonObj = new JSONObject();
				int installeds_length = mSortAppList.installedLenght();

				for (int j = 0; j < installeds_length; j++) {
					AppInfoNode sNode = mSortAppList.getInstalledNode(j);
					if (sNode != null) {
						JSONObject appNode = sNode.toJSONObject();
						if (appNode != null) {
							jsonObj.put(sNode.sAppid, appNode);
						}
					}
				}
				jsonMatch.put(mInstalledKey, jsonObj);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonMatch;
	}
	/**
	 * In SDK plugin mode, or when BaseInfo's browser-host check is true, the intent is started
	 * directly. Otherwise, for stream-app hosts, each callback hears about an installed start or a
	 * not-installed start before AppActivityMgr starts the app.
	 */
	private void realStartApp(Activity context,Intent intent){
		try{
			if (BaseInfo.isPluginForStreamSdk() || BaseInfo.isForQihooBrowser(context)) {
				context.startActivity(intent);
			} else {
				if(BaseInfo.isStreamApp(context.getApplicationContext())&&intent!=null&&intent.hasExtra("appid")){
					String appid = intent.getStringExtra("appid");
					AppInfoNode node = getAppInstalledByAppid(appid);
					if(mStreamAppManagerCallBacks != null){
						for(StreamAppManagerCallBack back:mStreamAppManagerCallBacks){
							if(node!=null){
								back.onInstalledAppStart(node);	
							}else{
								back.onNotInstalledAppStart(appid);
							}
						}
					}
				}
				AppActivityMgr.getInstance(mCurrentContext.that).startApp(context, intent);
			}
		}finally{
			// Runs even when starting throws. It clears the data and launch extras on the host
			// intent, so a later start that copies the host intent in createWebAppIntent does not
			// inherit them.
			if(mCurrentContext != null && mCurrentContext != null){//通过外部条件启动后移除条件
				Intent ci = mCurrentContext.getIntent();
				ci.setData(null);
				ci.removeExtra("qihoo_browser_from");
				ci.removeExtra("__app_is_first_start__");
				ci.removeExtra("__am");
				ci.removeExtra("__sc");
				ci.removeExtra("__scq");
				ci.removeExtra("__first_web_url__");
				ci.removeExtra("__start_first_web__");
				ci.removeExtra("direct_page");
				ci.removeExtra("__launch_path__");
				ci.removeExtra("__name__");
				ci.removeExtra("__launcher__");
				ci.removeExtra("__extras__");
				ci.removeExtra("from_barcode");
				ci.removeExtra("plus.runtime.launcher");
				// __start_from__ is kept only when its value is 6 and removed for any other value.
				if(6 != ci.getIntExtra("__start_from__", -1)){
					ci.removeExtra("__start_from__");
				}
			}
		}
	}

	public String getAppNameByAppid(String appid) {
		AppInfoNode node = getAppAllByAppid(appid);
		return node != null ? node.sAppName : null;
	}
	private String mAppRootPath;
	/**
	 * 根据应用id获取全部信息，本地安装没有远程信息则返回远程信息，本地有安装返回本地信息
	 * @param appid
	 * @return
	 */
	public AppInfoNode getAppAllByAppid(String appid) {
		AppInfoNode node = null;

		node = getAppInstalledByAppid(appid);
		if (node == null) {
			node = getAppInfoByAppid(appid);
		}
		return node;
	}
	
	

	/**
	 * Returns null until a list exists.
	 */
	public ArrayList<AppInfoNode> getInstalledAppList() {
		return mSortAppList != null ? mSortAppList.getInstalledAppList() : null;
	}

	/**
	 * 根据应用id获取远端对应列表信息
	 * 
	 * @param appid
	 *            本地已安装应用id
	 * @return 本地没获取到返回null
	 */
	public AppInfoNode getAppInfoByAppid(String appid) {
		if (mSortAppList != null) {
			return mSortAppList.getObjectByAppid(appid);
		}
		return null;
	}

	

	/**
	 * 获取本地已安装应用信息
	 * 
	 * @param appid
	 *            本地已安装应用id
	 * @return 本地没获取到返回null
	 */
	public AppInfoNode getAppInstalledByAppid(String appid) {
		if (mSortAppList != null) {
			return mSortAppList.getInstalledByAppid(appid);
		}
		return null;
	}
	/**
	 * 更新应用列表数据时，已安装应用信息应该能在列表中找到最新信息，进行更新数据
	 * @param appid
	 * @param node
	 */
	public void shortInstalldeData(String appid ,AppInfoNode node) {
		// Uses the READ insert type; does nothing when no list has been loaded.
		if (mSortAppList != null) {
			mSortAppList.sortInstalldeData(appid, node,StreamApp_SortMap.ADD_2_INSTALLED_LIST_TYPE_READ);
		}
	}
	/**
	 * 解析服务器返回JsonObject对象数据，并按应用列表和已安装应用分类存储
	 * @param jsonObj
	 */
	private void sortAppInfoList(JSONObject jsonObj, int pageIndex) {

		// The whole parse is skipped unless the activity reports an app list, and so is the disk
		// scan at the end.
		if (!mCurrentContext.bHasAppList) {
			return;
		}
		if (mSortAppList == null) {
			mSortAppList = new StreamApp_SortMap();
		}
		int currentCount = mSortAppList.length();
		// Page 0 means a fresh first page, so existing entries are cleared; later pages append to
		// what is loaded.
		if (currentCount > 0 && pageIndex == 0) {
			mSortAppList.clear();
		}
		// "Installeds" feeds the installed list, "list" feeds the boutique list, the page markers
		// are ignored, and any other key is treated as an app id mapped to its node object.
		Iterator<String> it = jsonObj.keys();
		while (it.hasNext()) {
			String key = it.next();
			try {
				if (key.equals(mInstalledKey)) {
					// 筛选所有已安装应用
					sortInstalledList(jsonObj.getJSONObject(mInstalledKey));
					
				} else if (key.equals(mListKey)) {
					// 本次更新请求的应用列表数
					JSONArray array = jsonObj.optJSONArray(mListKey);
					if (array != null && array.length() > 0) {
						if (pageIndex == 0) {
							// 记录第一页应用列表长度
							mSortAppList.setBoutiqueLength(array.length());
						}
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							AppInfoNode node = new AppInfoNode();
							node.sAppid = item.optString("appid");
							node.sAppName = item.optString("name");
							node.sAppSummary = item.optString("summary");
							node.sVersion = item.optString("version");
							node.sAppUrl = item.optString("url");
							// getInt here and getLong for "size" throw when the field is missing.
							// The catch below then skips the rest of the current key, so one bad
							// item ends the loop over the whole "list" array.
							node.nInstallState = item.getInt("InstallState");
							node.bIsStoreUp = item.optBoolean("StoreUp");
							node.startTime = item.optLong("installdata");
							node.lAppRunTimes = item.optLong("runtimes");
							node.slastRunDate = item.optString("LastRunDate");
							node.sSortIndexes = item.optString("sortindex");
							node.sLocalVersion = item.optString("localVersion");
							node.lApplicationSize = item.getLong("size");
							node.iconV = item.optInt("iconv", 0);
							mSortAppList.sortInsert(node.sAppid, node);
						}
					}

				} else if (key.equals("current_page") || key.equals("last_page")) {
					continue;
				} else {
					JSONObject jObj = jsonObj.getJSONObject(key);
					if (jObj != null) {
						AppInfoNode node = new AppInfoNode();
						node.sAppid = key;
						node.sAppName = jObj.optString("name");
						node.sAppSummary = jObj.optString("summary");
						node.sVersion = jObj.optString("version");
						node.sAppUrl = jObj.optString("url");
						node.nInstallState = jObj.getInt("InstallState");
						node.bIsStoreUp = jObj.optBoolean("StoreUp");
						node.startTime = jObj.optLong("installdata");
						node.lAppRunTimes = jObj.optLong("runtimes");
						node.slastRunDate = jObj.optString("LastRunDate");
						node.sSortIndexes = jObj.optString("sortindex");
						node.sLocalVersion = jObj.optString("localVersion");
						node.lApplicationSize = jObj.getLong("size");
						node.iconV = jObj.optInt("iconv", 0);
						mSortAppList.sortInsert(key, node);

					}
				}
			} catch (Exception ex) {
				continue;
			}

		}
		// After parsing, the base apps directory is scanned for installs the file does not list;
		// the scan runs on its own pool thread.
		checkSDStreamapps(DeviceInfo.sBaseFsRootPath+ "apps/");
	}

	/**
	 * 从服务器返回JasonObject对象中筛选出本地已安装应用，也可以手动卸载的应用
	 * 
	 * @param jsonObject
	 *            指定key-value isntalled的对象字段，即已安装应用
	 */
	private void sortInstalledList(JSONObject jsonObject) {

		// Each entry must have "InstallState" and "size". An entry missing them throws
		// JSONException, is logged and skipped, and the remaining entries are still read.
		Iterator<String> it = jsonObject.keys();
		while (it.hasNext()) {
			String key = it.next();
			try {
				JSONObject obj = jsonObject.getJSONObject(key);
				if(obj != null){
					AppInfoNode node = new AppInfoNode();
					node.sAppid = key;
					node.sAppName = obj.optString("name");
					node.sAppSummary = obj.optString("summary");
					node.sVersion = obj.optString("version");
					node.sAppUrl = obj.optString("url");
					node.nInstallState = obj.getInt("InstallState");
					node.bIsStoreUp = obj.optBoolean("StoreUp");
					node.startTime = obj.optLong("installdata");
					node.lAppRunTimes = obj.optLong("runtimes");
					node.slastRunDate = obj.optString("LastRunDate");
					node.sSortIndexes = obj.optString("sortindex");
					node.sLocalVersion = obj.optString("localVersion");
					node.lApplicationSize = obj.getLong("size");
					node.iconV = obj.optInt("iconv", 0);
					mSortAppList.sortInstalldeData(key, node,StreamApp_SortMap.ADD_2_INSTALLED_LIST_TYPE_READ);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns the same activity class for every app id.
	 */
	String getWebAppActivity(String appid) {
		return "io.dcloud.WebAppActivity";
	}
	/**
	 * Registration runs on a pool thread, and its result is only written to the time-line log.
	 */
	public void registerPush(final String sAppid) {
		// 注册Push
		StreamAppUtil.printTimeLine("Reg QH Push Th Start:" + sAppid);
		ThreadPool.self().addThreadTask(new Runnable() {
			@Override
			public void run() {
				StreamAppUtil.printTimeLine("Reg QH Push:" + sAppid);
				StreamAppUtil.printTimeLine("Reg QH Push Statue:" + InvokeExecutorHelper.QHPushHelper.invoke("registerApp", sAppid, false));
			}
		});
	}
	/**
	 * A callback already in the list (by equals) is not added twice.
	 */
	public void registerStreamAppManagerCallBack(StreamAppManagerCallBack callback){
		if(mStreamAppManagerCallBacks == null){
			mStreamAppManagerCallBacks = new ArrayList<StreamAppManagerCallBack>();
		}
		if(!mStreamAppManagerCallBacks.contains(callback)){
			mStreamAppManagerCallBacks.add(callback);	
		}
	}
	/**
	 * Deletes the app's splash image, then renames apps/<appid> to the same path with a suffix in
	 * yyyy-MM-dd-HH.mm.ss form. Returns the new path, or null when the rename fails, for example
	 * when the directory does not exist.
	 */
	public String renameInstalledApplication(String appid) {
		DHFile.delete(mAppRootPath + "splash/" + appid + ".png");
		String AppPath = mAppRootPath + "apps/" + appid;
		Date   curDate ; 
		curDate     =   new    Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd-HH.mm.ss");
		String timeStamp = sdf.format(curDate);
		String AppPathTmp = AppPath + timeStamp;
		String appPathTemp = null;
		File file = new File(AppPath);
		if (file != null) {
			File fileTemp = new File(AppPathTmp);
			if (file.renameTo(fileTemp)) {
				appPathTemp = AppPathTmp;
			}
		}
		return appPathTemp;
	}
	/**
	 * 安装应用
	 * @param appid
	 */
	public void saveAppInfo(final String appid){
		// For an app found in the list, callbacks are told synchronously before its state changes.
		// For an unknown app, the detail is fetched from the server on a pool thread, marked
		// installed, reported to the callbacks and saved.
		final AppInfoNode appNode = getAppInfoByAppid(appid);
		if(appNode!=null&&mStreamAppManagerCallBacks!=null){
			for(StreamAppManagerCallBack back:mStreamAppManagerCallBacks){
				back.onAppInstalled(appNode);
			}
		}
		if(appNode==null){
			ThreadPool.self().addThreadTask(new Runnable() {
				@Override
				public void run() {
					try{
						// Any failure in the fetch or parse is logged, and the install is dropped
						// without notifying anyone.
						byte[] buffer = NetTool.httpGetThrows(DataInterface.getDatailUrl(appid));
						String datailInfo = StreamAppUtil.stringToUnicode(new String(buffer));
						AppInfoNode appNode = AppInfoNode.parserFromJsonStr(appid,datailInfo);
						if (appNode.nInstallState != AppInfoNode.APPINSTALLSTATE_INSTALLED) {
							appNode.nInstallState = AppInfoNode.APPINSTALLSTATE_INSTALLED;
							appNode.startTime = System.currentTimeMillis();
							appNode.sLocalVersion = appNode.sVersion;
						}
						if(mStreamAppManagerCallBacks!=null){
							for(StreamAppManagerCallBack back:mStreamAppManagerCallBacks){
								back.onAppInstalled(appNode);
							}
						}
						// With a loaded map, the full snapshot is saved; without one, only this
						// node is merged into the existing file.
						if (mSortAppList != null) {
							mSortAppList.sortInstalldeData(appid, appNode,StreamApp_SortMap.ADD_2_INSTALLED_LIST_TYPE_INSTALL);
							saveLoaclAppInfoStorage(mLocalAppBoutique);
						} else {
							saveLoaclAppInfoStorage(appNode);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}else{
			registerPush(appid);
			// A node already marked installed is neither changed nor saved again.
			if(appNode.nInstallState != AppInfoNode.APPINSTALLSTATE_INSTALLED){
				appNode.nInstallState = AppInfoNode.APPINSTALLSTATE_INSTALLED;
				appNode.startTime = System.currentTimeMillis();
				appNode.sLocalVersion = appNode.sVersion;
				
				// No map is loaded, so only this node is merged into the file.
				if (mSortAppList == null) {
					ThreadPool.self().addThreadTask(new Runnable() {

						@Override
						public void run() {
							saveLoaclAppInfoStorage(appNode);
						}
					});
				} else {
					mSortAppList.sortInstalldeData(appid, appNode,StreamApp_SortMap.ADD_2_INSTALLED_LIST_TYPE_INSTALL);
					
					ThreadPool.self().addThreadTask(new Runnable() {
						
						@Override
						public void run() {
							saveLoaclAppInfoStorage(mLocalAppBoutique);
							
						}
					});
				}
			}
		}
	}
	/**
	 * 设置调度管理器上下文句柄
	 * 
	 * @param context
	 *            精品应用上下文句柄
	 */

	public void setCurrentContext(StreamAppMainActivity context) {
		mCurrentContext = context;
	}
	
	/**
	 * 获取当前精品应用上下文句柄
	 * 
	 * @return 精品应用上下文句柄
	 */
	public Activity getCurrentContext() {
		return mCurrentContext;
	}
	/**
	 * Saves the snapshot on a pool thread; nothing is written while no list is loaded.
	 */
	public void saveCurrentAppData() {
		ThreadPool.self().addThreadTask(new Runnable() {
			@Override
			public void run() {
				saveLoaclAppInfoStorage(mLocalAppBoutique);
			}
		});
	}
	/**
	 * 启动流应用第一个页面，显示应用splashDialog
	 * @param appid
	 * @param webappName 应用名称
	 * @param firstWebUrl splash显示关闭后跳转显示的页面地址
	 */
	private void startWebappSplash(final String appid,String webappName,String firstWebUrl,boolean startFromBacground){
		// Sets app_name and __name__ after createWebAppIntent, so a non-empty webappName overrides
		// the stored name. app_extern is added for any non-null URL, including an empty one.
		String act = getWebAppActivity(appid);
		String splashPath = StorageUtils.getAppSplashByAppid(appid);
		Intent intent = createWebAppIntent(act, appid, splashPath);
		if (!TextUtils.isEmpty(webappName)) {
			intent.putExtra("app_name", webappName);
			intent.putExtra("__name__", webappName);
		}
		if (firstWebUrl != null) {
			intent.putExtra("app_extern", firstWebUrl);
		}
		// The shortcut target is the host activity's class unless the helper-host check or SDK
		// plugin mode selects a fixed launcher class; the other two start methods use the same
		// rule.
		String className = mCurrentContext.that.getClass().getName();
		if (BaseInfo.isForQihooHelper(mCurrentContext.that)) {
			className = "io.dcloud.appstream.StreamAppListFakeActivity";
		} else if (BaseInfo.isPluginForStreamSdk()) {
			className = "io.dcloud.StreamAppLauncherActivity";
		}
		
		intent.putExtra("short_cut_class_name", className);
		intent.putExtra("has_stream_splash", true);
		intent.putExtra("is_stream_app", true);
		realStartApp(mCurrentContext, intent);
		// Passing 0 and 0 turns off the activity transition animation.
		mCurrentContext.that.overridePendingTransition(0, 0);
	}
	
	/**
	 * 启动流应用页面
	 * @param appid
	 * @param startFromBacground
	 */
	private void startWebAppActivity(String appid,boolean startFromBacground) {
		String act = getWebAppActivity(appid);
		String splashPath = StorageUtils.getAppSplashByAppid(appid);
		Intent intent = createWebAppIntent(act, appid, splashPath);
		// Sets __name__ again from the stored name, as createWebAppIntent already does when one is
		// found.
		String oraAppName = getAppNameByAppid(appid);
		if (!TextUtils.isEmpty(oraAppName)) {
			intent.putExtra("__name__", oraAppName);
		}
		String className = mCurrentContext.that.getClass().getName();
		if (BaseInfo.isForQihooHelper(mCurrentContext.that)) {
			className = "io.dcloud.appstream.StreamAppListFakeActivity";
		} else if (BaseInfo.isPluginForStreamSdk()) {
			className = "io.dcloud.StreamAppLauncherActivity";
		}
		intent.putExtra("short_cut_class_name", className);
		// Passes the background flag on to the web app as just_download.
		intent.putExtra("just_download", startFromBacground);
		intent.putExtra("has_stream_splash", false);
		intent.putExtra("is_stream_app", true);
		// When the list screen is flagged as running, this start is tagged with __start_from__ 5
		// and the static flag is reset, so only one start gets the tag.
		if(StreamAppMainActivity.isMyListRuning){
			intent.putExtra("__start_from__", 5);
			StreamAppMainActivity.isMyListRuning = false;
		}
		realStartApp(mCurrentContext, intent);
		mCurrentContext.that.overridePendingTransition(0, 0);
	}
	
	/**
	 * 直接启动应用首页，没有splash显示
	 * @param appid
	 * @param firstWebUrl
	 */
	public void startFirstWebappNoSplash(String appid,String firstWebUrl) {
		String act = getWebAppActivity(appid);
		String splashPath = StorageUtils.getAppSplashByAppid(appid);
		Intent intent = createWebAppIntent(act, appid, splashPath);
		String className = mCurrentContext.that.getClass().getName();
		if (BaseInfo.isForQihooHelper(mCurrentContext.that)) {
			className = "io.dcloud.appstream.StreamAppListFakeActivity";
		} else if (BaseInfo.isPluginForStreamSdk()) {
			className = "io.dcloud.StreamAppLauncherActivity";
		}
		intent.putExtra("short_cut_class_name", className);
		intent.putExtra("__start_first_web__", true);
		// The first-page URL is added only when it is non-empty.
		if(!TextUtils.isEmpty(firstWebUrl))
			intent.putExtra("__first_web_url__", firstWebUrl);
		intent.putExtra("is_stream_app", true);
		realStartApp(mCurrentContext, intent);
		mCurrentContext.that.overridePendingTransition(0, 0);
	}

	/**
	 * recevier must be non-null. Its __sc, __scq and __launch_path__ extras are copied onto the
	 * host intent first, so the intent copy in createWebAppIntent carries them to the app. The app
	 * starts when checkStreamApp succeeds; otherwise only the start statistic is recorded.
	 */
	public void startApplicationUnStoreup(final String sAppid, final Intent recevier, final boolean bGbCall) {
		if (mCurrentContext != null) {
			boolean isOK = mCurrentContext.checkStreamApp(bGbCall, sAppid, null, false);
			if(recevier.hasExtra("__sc")){
				mCurrentContext.getIntent().putExtra("__sc", recevier.getStringExtra("__sc"));
			}
			if(recevier.hasExtra("__scq")){
				mCurrentContext.getIntent().putExtra("__scq", recevier.getStringExtra("__scq"));
			}
			if(recevier.hasExtra("__launch_path__")){
				mCurrentContext.getIntent().putExtra("__launch_path__", recevier.getStringExtra("__launch_path__"));
			}
			if (isOK) {
				mCurrentContext.startApplicationUnStoreup(sAppid);
			} else {
				mCurrentContext.Stream_start_statistic(mCurrentContext.that, sAppid);
			}
		}
	}

	

	/**
	 * 程序入口，按传入参数启动应用
	 */
	public void startApplicationMultiParames(String sAppid, String sAppname, String sRichappurl, final String sArguments,
			final Intent intent, int startFrom, String startUrl) {
		startApplicationMultiParames(sAppid, sAppname, sRichappurl, sArguments, intent, startFrom, startUrl, null);
	}
	/**
	 * Launch extras go onto the host intent first. startFrom 4 sets from_barcode and removes
	 * __start_from__, and any other value is stored as __start_from__. The start route is chosen
	 * in order: rich URL, then arguments, then intent, then a plain start. An empty app id does
	 * nothing, and exceptions are swallowed.
	 */
	public void startApplicationMultiParames(String sAppid, String sAppname, String sRichappurl, final String sArguments,
			final Intent intent, int startFrom, String startUrl, String appStartLauncher) {
		if (mCurrentContext != null) {
			boolean isNull = TextUtils.isEmpty(sAppid);
			try {
				if (!isNull) {
					if(4 == startFrom){
						mCurrentContext.getIntent().putExtra("from_barcode", true);
						mCurrentContext.getIntent().removeExtra("__start_from__");
					}else{
						mCurrentContext.getIntent().putExtra("__start_from__", startFrom);	
					}
					if (startUrl != null) {
						mCurrentContext.getIntent().putExtra("__launcher__", startUrl);
					}
					if (!TextUtils.isEmpty(sAppname)) {
						mCurrentContext.getIntent().putExtra("__name__", sAppname);
					}
					if (!TextUtils.isEmpty(appStartLauncher)) {
						mCurrentContext.getIntent().putExtra("plus.runtime.launcher", appStartLauncher);
					}
					if (!TextUtils.isEmpty(sRichappurl)) {
						mCurrentContext.startApplicationByRichUrl(sAppid, sRichappurl);
					} else if (!TextUtils.isEmpty(sArguments)) {
						mCurrentContext.startApplicationByArguments(sAppid, sArguments);
					} else if (intent != null) {
						mCurrentContext.startApplicationScheme(sAppid, intent);
					} else {
						mCurrentContext.startApplicationUnStoreup(sAppid);
					}
				}
			} catch (Exception ex) {
			}
		}
	}
	/**
	 * Clears the static current-start id once the start has been issued; always returns true.
	 */
	public boolean startStreamApp(String appid, boolean startFromBacground) {
		startWebAppActivity(appid, startFromBacground);
		mCurrentStartAppid = null;
		return true;
	}
	/**
	 * Push registration is queued on a pool thread before the start, only when register is true.
	 */
	public boolean startStreamAppByID(String appid,boolean register, boolean startFromBacground) {
		if(register){
			registerPush(appid);
		}
		startWebAppActivity(appid, startFromBacground);
		return true;
	}
	public boolean startStreamappSplash(String appid,String webappName,String firstWebUrl,boolean startFromBacground) {
		startWebappSplash(appid,webappName,firstWebUrl,startFromBacground);
		return true;
	}
	/**
	 * On a pool thread, checks each subdirectory except wap2app__template. Ids unknown to the map
	 * are posted as appids=<JSON array> to the detail service. The "list" array of the reply goes
	 * to the activity's installedFresh. Network and parse failures are ignored.
	 */
	public void checkSDStreamapps(final String path){
		ThreadPool.self().addThreadTask(new Runnable() {
			@Override
			public void run() {
				
				File file = new File(path);
				File[] fileArray = file.listFiles();
				JSONArray appidArray = new JSONArray();
				if (fileArray != null) {
					for (int i = 0; i < fileArray.length; i++) {
						File fileTemp = fileArray[i];
						if (fileTemp.isDirectory()) {
							String filename = fileTemp.getName();
							if (!filename.equals("wap2app__template")) {
								checkStreamappD(fileTemp,appidArray);
							}
						}
					}
				}
				if(appidArray.length()>0){
					try {
						HashMap<String, String> heads = new HashMap<String, String>();
						heads.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
						byte[] buffer = NetTool.httpPost(StringConst.STREAMAPP_KEY_BASESERVICEURL()+ "v2/apps/detail","appids="+appidArray.toString() , heads);
						JSONObject obj  = new JSONObject(new String(buffer,"utf-8"));
						if(obj.has(mListKey)){
							JSONArray arrayList = obj.getJSONArray(mListKey);
							mCurrentContext.installedFresh(arrayList);
						}
					} catch (Exception e) {
					}
				}
			}
		});
	}
	/**
	 * Removes the id from the map, then saves the snapshot on a pool thread. With no map loaded,
	 * the save writes nothing and the file keeps the entry.
	 */
	public void deleteInstalledAppID(String appid){
		if(mSortAppList != null){
			mSortAppList.deleteInstalldeData(appid);
		}
		ThreadPool.self().addThreadTask(new Runnable() {
			@Override
			public void run() {
				saveLoaclAppInfoStorage(mLocalAppBoutique);
			}
		});
	}

	/**
	 * Removing a callback that was never registered does nothing.
	 */
	public void unRegisterStreamAppManagerCallBack(StreamAppManagerCallBack callback) {
		if(mStreamAppManagerCallBacks!=null){
			mStreamAppManagerCallBacks.remove(callback);
		}
	}
}
