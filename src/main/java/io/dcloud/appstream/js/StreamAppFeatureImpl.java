/*
 * Exposes stream-app actions to web pages: opening another app, preloading its files, removing it,
 * changing how the current app is restored, and free-traffic calls. onStart stores the instance in
 * a static field so getMgr can reach the feature manager from elsewhere. Every free-traffic method
 * passes its call to the first loaded module, cast to BaseTrafficFree, and does nothing when no
 * module is loaded. open builds a launch Intent from the options object and tries the AppMgr
 * before starting an Activity itself. preload moves data from the base app directory to the cache
 * directory when needed, then starts a silent download service.
 */
package io.dcloud.appstream.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.BaseFeature;
import io.dcloud.common.DHInterface.FeatureMessageDispatcher;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.constant.IntentConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamAppFeatureImpl extends StandardFeature {
	private static StreamAppFeatureImpl sInstance = null;
	
	@Override
	public void onStart(Context context, Bundle icicle, String[] pluginIds) {
		super.onStart(context, icicle, pluginIds);
		// Must run before getMgr is used; until onStart has run, getMgr returns null.
		setsInstance(this);
		ArrayList<BaseFeature.BaseModule> modules = loadModules();
		if (modules != null && modules.size() > 0) {
			((BaseTrafficFree) modules.get(0)).checkTrafficFreeInterface();
		}
	}

	public static AbsMgr getMgr() {
		return sInstance != null ? sInstance.mFeatureMgr : null;
	}

	private static StreamAppFeatureImpl getsInstance() {
		return sInstance;
	}

	private static void setsInstance(StreamAppFeatureImpl sInstance) {
		StreamAppFeatureImpl.sInstance = sInstance;
	}

	public void activate(IWebview pWebview, JSONArray array) {
		TestUtil.PointTime.commitActivate(DCloudAdapterUtil.getIActivityHandler(pWebview.getActivity()),
				pWebview.obtainApp().obtainAppId(), PdrUtil.encodeURL(pWebview.obtainApp().obtainAppVersionName()));
	}

	public void freetrafficBind(IWebview pWebview, JSONArray array) {
		ArrayList<BaseFeature.BaseModule> modules = loadModules();
		if (modules != null && modules.size() > 0) {
			((BaseTrafficFree) modules.get(0)).freetrafficBind(pWebview, array);
			// Also remembers this module in TrafficHolder, so code holding TrafficHolder can reach
			// the same module later.
			TrafficHolder.getInstance().setBaseTrafficFree((BaseTrafficFree) modules.get(0));
		}
	}

	public void freetrafficInfo(IWebview pWebview, JSONArray array) {
		ArrayList<BaseFeature.BaseModule> modules = loadModules();
		if (modules != null && modules.size() > 0) {
			((BaseTrafficFree) modules.get(0)).freetrafficInfo(pWebview, array);
			TrafficHolder.getInstance().setBaseTrafficFree((BaseTrafficFree) modules.get(0));
		}
	}

	public boolean freetrafficIsValid(IWebview pWebview, JSONArray array) {
		ArrayList<BaseFeature.BaseModule> modules = loadModules();
		if (modules != null && modules.size() > 0) {
			return ((BaseTrafficFree) modules.get(0)).freetrafficIsValid(pWebview, array);
		}
		// With no module loaded, traffic is reported as valid.
		return true;
	}

	public void freetrafficRelease(IWebview pWebview, JSONArray array) {
		ArrayList<BaseFeature.BaseModule> modules = loadModules();
		if (modules != null && modules.size() > 0) {
			((BaseTrafficFree) modules.get(0)).freetrafficRelease(pWebview, array);
		}
	}

	public void freetrafficRequest(IWebview pWebview, JSONArray array) {
		ArrayList<BaseFeature.BaseModule> modules = loadModules();
		if (modules != null && modules.size() > 0) {
			((BaseTrafficFree) modules.get(0)).freetrafficRequest(pWebview, array);
		}
	}

	/**
	 * 打开一个流应用
	 * 
	 * @param pWebview
	 * @param array
	 */
	public void open(IWebview pWebview, JSONArray array) {
		// A caller that is not a stream app is turned away only when BaseInfo.ISDEBUG is set;
		// otherwise it goes on like a stream app.
		if (!pWebview.obtainApp().isStreamApp()) {
			if (BaseInfo.ISDEBUG) {
				return;
			}
		}
		final JSONObject options = array.optJSONObject(0);
		String appId = options.optString("appid");
		String directPage = options.optString("direct_page");
		String title = options.optString("title");
		String icon = options.optString("icon");
		String fullpath = pWebview.obtainFullUrl();
		// The icon option is resolved against the page's full URL, so a relative icon path becomes
		// an absolute one.
		String icon_fullPath = pWebview.obtainApp().convert2AbsFullPath(fullpath, icon);
		String extras = options.optString("extras");
		String launcher = options.optString("launcher");
		// appmode falls back to "test" when checkTestOpenFile reports true; "__am" is later true
		// only for "test", ignoring case.
		String appMode = options.optString("appmode", BaseInfo.checkTestOpenFile()?"test":"");
		// 闪屏的显示方式（default，auto默认）
		String splash = options.optString("splash");
		JSONObject styles = options.optJSONObject("styles");
		String shortCutLable = options.optString("shortcut");
		String shortCutQuitLabel = options.optString("shortcutQuit");

		final Intent intent = new Intent();
		if (!TextUtils.isEmpty(shortCutLable)) {
			intent.putExtra("shortcut", shortCutLable);
		}
		if (!TextUtils.isEmpty(shortCutQuitLabel)) {
			intent.putExtra("shortcutQuit", shortCutQuitLabel);
		}
		intent.putExtra("__start_from__", 1);
		intent.setClassName(pWebview.getContext().getPackageName(), BaseInfo.getRunningActivity(pWebview.getContext()));
		intent.putExtra("appid", appId);
		if (!TextUtils.isEmpty(icon_fullPath)) {
			intent.putExtra("app_icon", icon_fullPath);
		}
		if (!TextUtils.isEmpty(title)) {
			intent.putExtra("__name__", title);
		}
		if (!TextUtils.isEmpty(directPage)) {
			intent.putExtra("direct_page", directPage);
		}
		if (!TextUtils.isEmpty(extras)) {
			intent.putExtra("__extras__", extras);
		}

		// Only the exact value "default" selects default mode; empty, "auto" and any other text
		// all give "auto".
		if (splash != null && !"".equals(splash.trim())) {
			if ("auto".equals(splash)) {
				intent.putExtra("__splash_mode__", "auto");
			} else if ("default".equals(splash)) {
				intent.putExtra("__splash_mode__", "default");
			} else {
				intent.putExtra("__splash_mode__", "auto");
			}
		} else {
			intent.putExtra("__splash_mode__", "auto");
		}
		// A given launcher is URL-encoded and also used as "from"; without one, the launcher is
		// "stream" and "from" is the calling app's id.
		intent.putExtra("__launcher__", TextUtils.isEmpty(launcher) ? "stream" : URLEncoder.encode(launcher));
		intent.putExtra("__am", "test".equalsIgnoreCase(appMode));
		// 启动当前应用的appid
		intent.putExtra("from", TextUtils.isEmpty(launcher) ? pWebview.obtainApp().obtainAppId() : URLEncoder.encode(launcher));

		intent.putExtra("__from_stream_open_flag__", pWebview.obtainApp().obtainAppId());
		if (styles != null) {
			String launch_path = styles.optString("launch_path");
			intent.putExtra("__launch_path__", launch_path);
			intent.putExtra("__from_stream_open_style__", styles.toString());
		}
		array.optString(1);
		// The listener removes itself on the first "app_open" message, so it handles at most one
		// open event.
		FeatureMessageDispatcher.registerListener(new FeatureMessageDispatcher.StrongMessageListener("app_open") {
			@Override
			public void onReceiver(Object result) {
				FeatureMessageDispatcher.unregisterListener(this);
			}
		});
		// 先交给AppMgr处理，未处理时再启动Activity
		if (!(Boolean) mFeatureMgr.processEvent(IMgr.MgrType.AppMgr, 20, new Object[] { pWebview.getActivity(), intent, appId })) {
			// This branch runs only when the AppMgr reports it did not handle the launch. A
			// MultiProcessBaseActivity starts the transfer activity. Any other caller starts the
			// running activity from the webview context. The transition animation is then turned
			// off.
			Activity act = pWebview.getActivity();
			if (act instanceof MultiProcessBaseActivity) {
				
				intent.setClassName(act.getPackageName(), "io.dcloud.appstream.OpenStreamAppTransferActivity");
				act.startActivity(intent);
			} else {
				
				pWebview.getContext().startActivity(intent);
			}
			pWebview.getActivity().overridePendingTransition(0, 0);
		}
	}
	
	public void preload(IWebview pWebview, JSONArray array){
		try {
			String appid = array.getString(0);
			// Rejects an empty appid and the caller's own appid.
			if(appid!=null&&!"".equals(appid.trim())&&!appid.equals(pWebview.obtainApp().obtainAppId())){
				// Both checks must pass; e.g. "abc" resolves to <base>/abc and is accepted, while
				// "../x" resolves outside the base and returns here.
				if(!isInsideDir(BaseInfo.sCacheFsAppsPath, BaseInfo.sCacheFsAppsPath+appid)
						||!isInsideDir(BaseInfo.sBaseFsAppsPath, BaseInfo.sBaseFsAppsPath+appid)){
					return;
				}
				/**
				 *  数据搬迁
				 *  1.如果应用存在且manifest有效，直接返回
				 *  2.如果不存在，看老版本中是否存在，存在则拷贝老版本上的数据到新版本，并删除老版本上的数据
				 *  之后启动后台下载服务
				 */
				String newAppid_path = BaseInfo.sCacheFsAppsPath+appid+"/www/";
				File dir = new File(newAppid_path);
				// An existing www dir with a non-empty manifest means nothing to do; one without a
				// valid manifest still falls through to start the download service.
				if(dir.exists()){
					//判断manifest是否存在
					File manifestFile = new File(newAppid_path+"/manifest.json");
					if(manifestFile.exists()&&manifestFile.length()>0){
						return;
					}
				}else{
					//应用不存在，新版本上数据从老版本搬迁过来
					String oldDir = BaseInfo.sBaseFsAppsPath;
					File oldMainfestFile = new File(oldDir+appid+"/www/manifest.json");
					File oldFlag_complete_file = new File(oldDir+appid+"/flag_complete.flag");
					// Migration needs both a non-empty old manifest and the completion flag.
					// Without them nothing is copied, and the service below still runs.
					if(oldMainfestFile.exists()&&oldMainfestFile.length()>0&&oldFlag_complete_file.exists()){
						//从老目录拷贝到新目录，并删除老目录
						DHFile.copyFile(oldDir+appid+"/www/", BaseInfo.sCacheFsAppsPath+appid+"/www/", false, true);
						DHFile.copyFile(oldDir+appid+"/flag_complete.flag", BaseInfo.sCacheFsAppsPath+appid+"/flag_complete.flag", false, true);
						DHFile.copyFile(oldDir+appid+"/appstream.json", BaseInfo.sCacheFsAppsPath+appid+"/appstream.json", false, true);
						// Only the www dir and the flag are deleted from the old location;
						// appstream.json is copied but left in place.
						new Thread(new Runnable(){
							@Override
							public void run() {
								try {
									DHFile.deleteFile(oldDir+appid+"/www/");
									DHFile.deleteFile(oldDir+appid+"/flag_complete.flag");
								} catch (IOException e) {
									e.printStackTrace();
								}
								
							}
						}).start();
						
					}
				}
				
				//跳转到后台服务，进行下载处理
				Intent intent = new Intent(pWebview.getActivity(), DCloudAdapterUtil.getDownloadServiceClass());
				intent.putExtra("mode", "silent");
				intent.putExtra("appid", appid);
				pWebview.getActivity().startService(intent);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Resolves both paths canonically, so "..", "." and symbolic links are followed before
	 * comparing. A null baseDir becomes "", which resolves to the current directory. The length
	 * test rejects the base itself: "/a/" against "/a/" gives false, while "/a/b" gives true.
	 */
	private static boolean isInsideDir(String baseDir, String path) throws IOException {
		String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix) && target.length() > prefix.length();
	}
	
	public void remove(IWebview pWebview, JSONArray array){
		try {
			String appid = array.getString(0);
			// The appid at index 0 is passed to StreamAppManager; a missing or non-string entry is
			// only logged.
			StreamAppManager.getInstance().deleteInstalledAppID(appid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Edits the extras of the current app's own intent, which shapes how the app is restored
	 * later, and starts no Activity.
	 */
	public void setRestoreState(IWebview pWebview, JSONArray array){
		JSONObject options = array.optJSONObject(0);
		//styles
		JSONObject styles = options.optJSONObject("styles");
		Intent intent = pWebview.obtainApp().obtainWebAppIntent();
		// Old style values are cleared first, so a call without "styles" leaves no style or launch
		// path from earlier.
		intent.removeExtra("__launch_path__");
		intent.removeExtra("__from_stream_open_style__");
		if(styles!=null){
			if(styles.has("launch_path")){
				intent.putExtra("__launch_path__", styles.optString("launch_path"));
			}
			intent.putExtra("__from_stream_open_style__", styles.toString());
		}
		//extras
		if(options.has("extras")){
			// Earlier arguments are cleared only when "extras" is present; otherwise the existing
			// extras stay.
			IntentConst.removeArgs(intent, pWebview.obtainApp().obtainAppId());
			String args = options.optString("extras");
			intent.putExtra("__extras__", args);
		}
		//splashscreen
		JSONObject splashJO = options.optJSONObject("splashscreen");
		if(splashJO!=null){
			if(splashJO.has("autoclose")){
				intent.putExtra("__from_stream_open_autoclose__", splashJO.optBoolean("autoclose"));
			}
			if(splashJO.has("timeout")){
				intent.putExtra("__from_stream_open_timeout__", splashJO.optInt("timeout"));
			}
		}
		
		//Splash
		
		intent.removeExtra("__splash_mode__");
		if(options.has("splash")){
			String splashmode = options.optString("splash");
			intent.putExtra("__splash_mode__", splashmode);
		}
	}
}
