package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.appstream.bean.W2APreUpdateResponse;
import io.dcloud.appstream.service.DaemonService;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStreamUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.W2APreUpdate;
import io.dcloud.streamdownload.W2ATemplatePreUpdate;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance works in one of two modes held in bHasAppList: single-app mode finishes itself
 * after handing the app to StreamAppManager, while list mode stays open and also offers clipboard
 * stream app links in onResume.
 */
public class StreamAppMainActivity extends BaseSysEventDispatchActivity implements IReflectAble{
	public static final String TAG = StreamAppMainActivity.class.getSimpleName();
	// Also set by OpenStreamAppActivity, so that closeSplashPage finishes either activity.
	static StreamAppMainActivity mInstance = null;
	public static boolean isMyListRuning = false;
	/**
	 * Set in initAppId, either to a new StreamAppManager or to the existing singleton re-pointed
	 * at this activity, so every start method below needs initAppId to have run first;
	 * onDestroy_StreamApp saves its data and disposes it.
	 */
	public StreamAppManager mStreamAppManager;
	/**
	 * Starts true and turns false in initAppId once an app id is resolved; false makes the launch
	 * paths call finish() after starting an app, makes back finish the activity and lets
	 * closeSplashPage finish it. onDestroy_StreamApp puts it back to true, and a later intent with
	 * no id leaves the value as it was.
	 */
	public boolean bHasAppList = true;
	/**
	 * Message.what value with which RequestW2AUpdateData hands a parsed W2APreUpdateResponse from
	 * its pool thread to mHandler.
	 */
	public final static int REQUEST_WAP2APPS_UPDATE_SUCCESS = 0x68;// 获取wap2app列表成功
	/**
	 * Connection to the download service, made lazily by initMainActivity or
	 * checkApplicationUpdataAndStart, which start the service, bind it and register this activity;
	 * once set it is reused, and onDestroy_StreamApp unregisters it.
	 */
	public StreamApp_ServiceOperator mServiceOperator = null;

	public int mDiscoveryDataCurrentPage = -1;
	public int mDiscoveryDataLastPage = -1;

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * the response handling, including the site map file writes, runs on the main thread rather
	 * than on the pool thread that fetched it. onDestroy clears its queue and sets the field to
	 * null.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REQUEST_WAP2APPS_UPDATE_SUCCESS:
				// The instanceof test also rejects a null obj. The template pre-update is queued
				// only when its ret is 0 and its URL is non-empty; the apps are handled
				// afterwards, one at a time.
				if (msg.obj != null && msg.obj instanceof W2APreUpdateResponse) {
					W2APreUpdateResponse response = (W2APreUpdateResponse) msg.obj;
					// 预更新wap2appTemplate
					W2APreUpdateResponse.W2ATemplate template = response.getWap2AppTemplate();
					if (template != null) {
						if (template.getRet() == 0) {
							if (!TextUtils.isEmpty(template.getWap2app_url())) {
								W2ATemplatePreUpdate update = new W2ATemplatePreUpdate(getApplicationContext(), template.getWap2app_url());
								update.addUpdateTask();
							}
						}
					}
					// 预更新wap2apps
					ArrayList<W2APreUpdateResponse.App> apps = response.getApps();
					if (apps != null) {
						int len = apps.size();
						if(len > 0){
							for (W2APreUpdateResponse.App app  : apps) {
								// 先写本地站点地图，再更新
								if (!TextUtils.isEmpty(app.getSiteMap()) && isSinglePathSegment(app.getAppid())) {
									FileWriter writer = null;
									try {
										String siteMapPath = AppStreamUtils.getSiteMapFilePath(app.getAppid());
										File filePath = new File(siteMapPath);
										// Absent parent directories and the file are created
										// first; when the file exists, FileWriter truncates it, so
										// the stored site map is replaced whole by the one in the
										// response.
										if (!filePath.exists()) {
											filePath.getParentFile().mkdirs();
											filePath.createNewFile();
										}
										writer = new FileWriter(filePath);
										writer.write(app.getSiteMap());
										// Closed here on success; the finally block closes again
										// and covers the case where write threw, and a second
										// close of a closed Writer has no effect.
										writer.close();
									} catch (IOException e) {
										e.printStackTrace();
									}finally{
										if(writer!=null){
											try {
												writer.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
								}
								// The running app ids are fetched again for every app in the
								// response.
								HashSet<String> hashSet = AppActivityMgr.getInstance(that).getRunningAppId();
								// 应用没有在运行时进行更新
								if(app.getRet()==0 && (hashSet==null || hashSet.isEmpty() || (!hashSet.contains(app.getAppid())))){
									// The last argument is 0 when the type is wgt in any letter
									// case, and 1 for any other type, including null.
									W2APreUpdate update = new W2APreUpdate(getApplicationContext(), app.getAppid(), app.getUrl(),
											"wgt" .equalsIgnoreCase(app.getType()) ? 0 : 1);
									update.addUpdateTask();
								}
							}
						}
					}
				}
				break;
			}
		}

	};

	/**
	 * Set by initImageLoader; onResume uses it to load a shortcut icon and onDestroy clears its
	 * memory cache in list mode.
	 */
	private ImageLoader mImageLoader;

	/**
	 * Accepts a name only if it is non-empty, is neither . nor .., and holds no forward slash,
	 * backslash or platform separator; for example abc passes, while a/b, a\b and .. fail.
	 */
	private static boolean isSinglePathSegment(String name) {
		return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(File.separatorChar) < 0;
	}

	/**
	 * Runs on the ThreadPool and keeps only the application context and a weak reference to the
	 * handler, so the task does not hold the activity; sendRequest posts only while that reference
	 * is still set.
	 */
	static class RequestW2AUpdateData implements Runnable {
		private Context mContext = null;
		private WeakReference<Handler> mHandler = null;

		public RequestW2AUpdateData(Context context, Handler handler) {
			this.mContext = context.getApplicationContext();
			this.mHandler = new WeakReference<Handler>(handler);
		}

		/**
		 * 从旧地址找站点地图
		 * 
		 * @param appId
		 */
		private void copySiteMapFromOldPathToNewPath(String appId) {
			// Moves a site map from the old location given by AppStreamUtils into the new
			// directory, creating the directory and, when absent, an empty target file first. Any
			// exception is ignored, so the directory scan in getInstalledW2As goes on with the
			// next entry.
			if (TextUtils.isEmpty(appId)) {
				return;
			}
			try {
				String oldSiteMapAddress = AppStreamUtils.getOldSiteMapFilePath(appId);
				File oldSiteMapFile = new File(oldSiteMapAddress);
				if (oldSiteMapFile.exists()) {
					String siteMapFileDir = AppStreamUtils.getSiteMapFileDirectoryPath(appId);
					File siteMapDir = new File(siteMapFileDir);
					if (!siteMapDir.exists()) {
						siteMapDir.mkdirs();
					}
					String siteMapFilePath = AppStreamUtils.getSiteMapFilePath(appId);
					File siteMapFile = new File(siteMapFilePath);
					if (!siteMapFile.exists()) {
						boolean isSuccessCreateSiteMapFile = siteMapFile.createNewFile();
						if (isSuccessCreateSiteMapFile) {
							oldSiteMapFile.renameTo(siteMapFile);
						}
					} else {
						oldSiteMapFile.renameTo(siteMapFile);
					}
				}
			} catch (Exception e) {
			}

		}

		/**
		 * Scans every app directory and sorts wap2app entries (appid, version, lre, sv) into two
		 * JSON array strings: first the apps whose competent value is true, then the rest. Returns
		 * null when the apps directory does not exist or neither list has entries.
		 */
		private Pair<String, String> getInstalledW2As() {
			// The scan covers every entry under BaseInfo.sBaseFsAppsPath, and each directory name
			// is treated as an app id for the site map lookup.
			File file = new File(BaseInfo.sBaseFsAppsPath);
			if (file.exists()) {
				//包含可用和不可用的应用列表 released、trial
				JSONArray releasedApps = new JSONArray();
				JSONArray trialApps = new JSONArray();
				JSONObject jsonObject = null;
				boolean iterationCheck = true;
				String appId = null;
				InputStream inputStream = null;
				boolean isLre = false;
				String[] list = file.list();
				// jsonObject and appId are reset for each directory, so an entry is built only
				// from that directory's own manifest and site map.
				for (String dirName : list) {
					//排除文件夹cnc3ejE5
					if("cnc3ejE5".equals(dirName)){
						continue;
					}
					appId = null;
					jsonObject = null;
					// Each app's manifest is read from the apps path, then the directory name,
					// then www/manifest.json.
					File manifestFile = new File(BaseInfo.sBaseFsAppsPath + File.separator + dirName + File.separator + "www"
							+ File.separator + "manifest.json");
					if (manifestFile.exists()) {
						try {
							inputStream = new FileInputStream(manifestFile);
							inputStream = new UnicodeInputStream(inputStream, Charset.defaultCharset().name());
							byte[] mByte = IOUtil.getBytes(inputStream);
							IOUtil.close(inputStream);
							String newInfo = BaseInfo.handleEncryption(mContext, mByte);
							//判断当前元资源是否被加密
							isLre = newInfo!=null;
							// BaseInfo.handleEncryption returns text for a manifest it decodes and
							// null otherwise; a non-null result sets lre to 1, and a null one
							// falls back to the raw bytes in the platform default charset with lre
							// 0.
							if(newInfo==null){
								newInfo = new String(mByte);
							}
							if (!TextUtils.isEmpty(newInfo)) {
								JSONObject json = new JSONObject(newInfo);
								if (json != null) {
									if (json.has("id")) {
										appId = json.getString("id");
									}
									// Only manifests whose id BaseInfo.isWap2AppAppid accepts
									// produce an entry here, holding appid, the version name when
									// present, and lre.
									if (BaseInfo.isWap2AppAppid(appId)) {
										jsonObject = new JSONObject();
										// 添加appId
										jsonObject.put("appid", appId);
										if (json.has("version")) {
											JSONObject version = json.getJSONObject("version");
											if (version.has("name")) {
												jsonObject.put("version", version.getString("name"));
											}
										}
										jsonObject.put("lre", isLre?1:0);
										// 判断当前应用状态
										if (!AppStreamUtil.isAppStreamGenuine(appId) && !BaseInfo.isWap2AppAppid(appId)) {
											iterationCheck = false;
										} else {
											iterationCheck = true;
										}
										// The genuineness test just above sets false only when the
										// id is not a wap2app id, which this branch has already
										// ruled out, so iterationCheck is true here; an explicit
										// plus.stream.competent value then overrides it, and false
										// moves the app to the trial list.
										JSONObject plusObj = JSONUtil.getJSONObject(json, "plus");
										if (plusObj != null) {
											JSONObject streamJson = JSONUtil.getJSONObject(plusObj, "stream");
											if (streamJson != null) {
												iterationCheck = streamJson.optBoolean("competent", iterationCheck);
											}
										}
									}
								}
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							IOUtil.close(inputStream);
						}
					}
					// 读取站点地图版本
					{
						// Runs for every directory, wap2app or not, so old site maps are moved
						// even for apps that add no manifest entry.
						copySiteMapFromOldPathToNewPath(dirName);
						File siteMapFile = new File(AppStreamUtils.getSiteMapFilePath(dirName));
						if (siteMapFile.exists()) {
							try {
								inputStream = new FileInputStream(siteMapFile);
								inputStream = new UnicodeInputStream(inputStream, Charset.defaultCharset().name());
								byte[] mByte = IOUtil.getBytes(inputStream);
								IOUtil.close(inputStream);
								String siteMapStr = new String(mByte);
								if (!TextUtils.isEmpty(siteMapStr)) {
									JSONObject json = new JSONObject(siteMapStr);
									if (json != null) {
										// A site map with a version adds it as sv; when the
										// manifest gave no entry, a new object is made, so a
										// directory can be reported with sv and no appid.
										if (json.has("version")){
											if(jsonObject==null){
												jsonObject = new JSONObject();
											}
											jsonObject.put("sv", json.optString("version"));
										}
									}
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							} finally {
								IOUtil.close(inputStream);
							}
						}
					}

					// Entries go to the released list when iterationCheck is true, otherwise to
					// the trial list.
					if (jsonObject != null) {
						if (iterationCheck) {
							releasedApps.put(jsonObject);
						} else {
							trialApps.put(jsonObject);
						}
					}
				}
				// 已安装应用列表
				if (releasedApps.length() > 0 || trialApps.length() > 0) {
					// Both lists are returned when either one has entries; the caller sends each
					// non-empty list.
					return new Pair<String, String>(releasedApps.toString(), trialApps.toString());
				}
			}
			// Null when the apps directory does not exist or both lists came out empty; run then
			// sends nothing.
			return null;
		}

		/**
		 * Blocking HTTP GET against the base service URL plus check/update/list/v2 and the
		 * prepared query, which starts with a question mark; the reply bytes are decoded with the
		 * default charset, parsed by W2APreUpdateResponse and posted to the handler. An empty
		 * request, an empty reply or a failed parse sends no message.
		 */
		private void sendRequest(String request) {
			if (TextUtils.isEmpty(request)) {
				return;
			}
			byte[] result = NetTool.httpGet(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "check/update/list/v2" + request);
			if (result != null && result.length > 0) {
				String resultStr = new String(result);
				if (!TextUtils.isEmpty(resultStr)) {
					W2APreUpdateResponse preUpdateResponse = W2APreUpdateResponse.parseJson(resultStr);
					// No message goes out once the handler has been collected.
					if (preUpdateResponse != null && mHandler.get() != null) {
						Message msg = Message.obtain();
						msg.obj = preUpdateResponse;
						msg.what = REQUEST_WAP2APPS_UPDATE_SUCCESS;
						mHandler.get().sendMessage(msg);
					}
				}
			}
		}

		/**
		 * Builds one query per non-empty list with the screen size in pixels, the package
		 * versionName, the base template value and __am=r for released or __am=t for trial, then
		 * sends each. On a 1080 by 1920 screen the released query reads ?apps=<url-encoded
		 * JSON>&plus_version=<versionName>&width=1080&height=1920&tv=<template>&__am=r.
		 */
		@Override
		public void run() {
			String plusVersion = null;
			String width = mContext.getResources().getDisplayMetrics().widthPixels + "";
			String height = mContext.getResources().getDisplayMetrics().heightPixels + "";
			String baseTemplate = AppStreamUtils.getBaseTemplate();
			try {
				// If the package lookup fails, plusVersion stays null and the query carries the
				// text null.
				plusVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// 可用和不可用的应用列表 released、trial
			Pair<String, String> jsonArray = getInstalledW2As();
			if (jsonArray != null) {
				String apps1 = jsonArray.first;// 可用应用列表
				String apps2 = jsonArray.second;//不可用应用列表
				// getInstalledW2As returns both lists whenever either has entries, so an empty
				// list arrives as [] and is skipped here.
				if (!TextUtils.isEmpty(apps1) && !"[]" .equals(apps1)) {
					try {
						apps1 = URLEncoder.encode(apps1, "utf-8");
						StringBuilder builder = new StringBuilder();
						builder.append("?apps=");
						builder.append(apps1);
						builder.append("&plus_version=");
						builder.append(plusVersion);
						builder.append("&width=");
						builder.append(width);
						builder.append("&height=");
						builder.append(height);
						builder.append("&tv=");
						builder.append(baseTemplate);
						builder.append("&__am=r");
						String request = builder.toString();
						sendRequest(request);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if (!TextUtils.isEmpty(apps2) && !"[]" .equals(apps2)) {
					try {
						// apps1 is reused to hold the encoded trial list; the released request has
						// already been sent by this point.
						apps1 = URLEncoder.encode(apps2, "utf-8");
						StringBuilder builder = new StringBuilder();
						builder.append("?apps=");
						builder.append(apps1);
						builder.append("&plus_version=");
						builder.append(plusVersion);
						builder.append("&width=");
						builder.append(width);
						builder.append("&height=");
						builder.append(height);
						builder.append("&tv=");
						builder.append(baseTemplate);
						builder.append("&__am=t");
						String request = builder.toString();
						sendRequest(request);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

			}
		}

	}

	/**
	 * 检查应用的更新状态并启动应用
	 * 
	 * @param appId
	 * @param url
	 * @return 是否启动了下载服务
	 */
	private boolean checkApplicationUpdataAndStart(String appId, String url) {
		// Three cases, keyed on the pdr preference appId plus _smart_update_need_update: no flag
		// starts the app at once; a flag with a finished package applies the update, then starts;
		// a flag without one either binds the download service the first time, restarts a download
		// that did not complete, or starts the app when its files check out. Returns true only
		// when this call created the service connection.
		boolean isUpdate = false;
		// Read from the activity's own intent, not from a passed one; initAppId and
		// startApplicationByRichUrl are where this class sets the flag.
		boolean isFirstWebApp = that.getIntent().getBooleanExtra("__start_first_web__", false);
		AppInfoNode app = mStreamAppManager.getAppAllByAppid(appId);
		SharedPreferences sp = PlatformUtil.getOrCreateBundle("pdr");
		// For appId A1 the keys read are A1_smart_update_need_update and
		// A1_smart_update_packge_success, both in the pdr bundle.
		String upDateFlag = sp.getString(appId + "_smart_update_need_update", null);
		if (!TextUtils.isEmpty(upDateFlag)) {
			boolean packageDownSuccess = sp.getBoolean(appId + "_smart_update_packge_success", false);
			// 存在需要更新标记且更新包下载完成
			if (packageDownSuccess) {
				Logger.i("update", "存在需要更新状态标记 更新包下载完成");
				// implementUpdate runs before the start call; the run count on the node rises only
				// in this branch and in the no-flag branch.
				AppStreamUpdateManager.implementUpdate(appId);
				if (isFirstWebApp) {
					mStreamAppManager.startFirstWebappNoSplash(appId, url);
				} else {
					mStreamAppManager.startStreamApp(appId, false);
				}
				if (app != null) {
					app.lAppRunTimes++;
				}
			} else { // 存在需要更新标记但更新包没下载完成

				Logger.i("update", "存在需要更新状态标记 更新包没有下载完成");

				boolean showSplash = true;
				// With no service connection yet, one is made with this appId and isStartDelete
				// set, and the return value becomes true so callers do not finish the activity.
				if (mServiceOperator == null) {
					mServiceOperator = new StreamApp_ServiceOperator();
					if (appId != null) {
						StreamAppManager.mCurrentStartAppid = appId;
						mServiceOperator.msSingleAppID = appId;
						mServiceOperator.isStartDelete = true;
					}
					Intent intent = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
					startService(intent);
					bindService(intent, mServiceOperator, 0);
					mServiceOperator.regServiceOperator(StreamAppMainActivity.this);
					isUpdate = true;
				} else {
					// With a connection already present, AppStreamUtils.checkAppStatus decides:
					// anything but CONTRACT_STATUS_SUCCESS removes the task, marks the node
					// downloading, deletes the renamed install and starts the download again;
					// success starts the app without a splash.
					int status = AppStreamUtils.checkAppStatus(appId);
					// 应用没有下载完成时，删除已有的应用文件重新下载
					if (status != AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
						Logger.i("update", "流应用没有下载完成，需删除之前的应用，重新下载");
						mServiceOperator.removeDownloadAppTaskByID(appId);
						if (app != null) {
							app.nInstallState = AppInfoNode.APPINSTALLSTATE_DOWNLOADING;
						}
						AppStreamUtils.removeInstalledApplication(mStreamAppManager.renameInstalledApplication(appId));
						mServiceOperator.startDownloadAppTaskByID(appId);
					} else {
						showSplash = false;
					}
				}
				// After the service work, a first-web start opens the page directly, a pending
				// download shows the splash, and a finished one starts the app.
				if (isFirstWebApp) {
					mStreamAppManager.startFirstWebappNoSplash(appId, url);
				} else if (showSplash) {
					showSplashPage(appId);
				} else {
					mStreamAppManager.startStreamApp(appId, false);
				}
			}
		} else {// 不存在需要更新状态标记
			if (isFirstWebApp) {
				mStreamAppManager.startFirstWebappNoSplash(appId, url);
			} else {
				mStreamAppManager.startStreamApp(appId, false);
			}
			if (app != null) {
				app.lAppRunTimes++;
			}
		}
		// Removed on every path, so the flag serves a single start even when the download only
		// restarted; the package-success key is left in place.
		PlatformUtil.removeBundleData("pdr", appId + "_smart_update_need_update");
		return isUpdate;
	}

	/**
	 * Rewrites the current intent before initAppId reads it: a marker-file id becomes the appid
	 * extra, or a .Subentry launch becomes a shortcut start. Only onCreate_StreamApp calls this,
	 * so an intent delivered later through onNewIntent is not checked.
	 */
	private void checkOtherSubentry() {
		// 如果是其他入口，修正id
		try {
			// The meta-data value Subentry_appid is the default id, replaced by the marker file's
			// appid when that file exists and parses.
			String subentryApiId = AndroidResources.getMetaValue("Subentry_appid");
			// The marker file is read as JSON {appid}. A missing "appid" throws, and the outer catch
			// then skips every step below. The file is deleted after a non-empty id is read, so each
			// request is used once. It lies on shared storage, where any app may write it, so the id
			// it names starts as an ordinary start, through checkStreamApp, never as a shortcut start.
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/io.dcloud.streamapp/documents/.5eff3dce-a029-4174-95c7-c6be0ca600cb";
			File f = new File(filePath);
			if (f.exists()) {
				FileInputStream is = new FileInputStream(f);
				byte[] b = new byte[is.available()];
				is.read(b);
				String text = new String(b, "UTF-8");
				is.close();
				JSONObject json = new JSONObject(text);
				subentryApiId = json.getString("appid");
				if (!TextUtils.isEmpty(subentryApiId)) {
					// 删除标识文件
					f.delete();
					// 存在另外subentry应用的启动请求。
					that.getIntent().putExtra("appid", subentryApiId);
					return;
				}
			}
			// A launch through the .Subentry component counts as a shortcut start for the
			// meta-data id.
			if (!TextUtils.isEmpty(subentryApiId) && that.getComponentName().getClassName().equals(getPackageName() + ".Subentry")) {
				that.getIntent().putExtra("from_short_cut_start", true);
				that.getIntent().putExtra("short_cut_appid", subentryApiId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static so code without an activity reference can end a single-app launch; in list mode, or
	 * when no instance is set, nothing happens.
	 */
	public static void closeSplashPage(boolean hasError) {
		if (mInstance != null && !mInstance.bHasAppList) {
			mInstance.finish();
		}
	}

	/**
	 * 可以从appid、快捷方式、scheme提取appid
	 * 
	 * @param intent
	 * @return
	 */
	private String getAppIdFromIntent(Intent intent) {
		// Tries the appid extra, then short_cut_appid when from_short_cut_start is true, then the
		// scheme in the intent data, returning the first non-empty one, else the last value tried,
		// which may be null or empty. An appid extra wins over a shortcut id, the reverse of
		// initAppId, and meta-data is never read, so a build with STREAM_APPID still counts as
		// having no id here when the intent names none.
		String appId = null;
		if (intent != null) {
			if (intent.hasExtra("appid")) {
				appId = intent.getStringExtra("appid");
				if (!TextUtils.isEmpty(appId))
					return appId;
			}
			if (intent.getBooleanExtra("from_short_cut_start", false)) {
				if (intent.hasExtra("short_cut_appid")) {
					appId = intent.getStringExtra("short_cut_appid");
					if (!TextUtils.isEmpty(appId))
						return appId;
				}
			}
			if (intent.getData() != null) {
				appId = StreamAppUtil.getAppidFromScheme(intent);
				if (!TextUtils.isEmpty(appId))
					return appId;
			}
		}
		return appId;
	}

	/**
	 * Runs in onCreate_StreamApp, before onResume may need mImageLoader for a shortcut icon.
	 */
	private void initImageLoader() {
		ImageLoaderUtil.initImageLoader(that);
		ImageLoaderUtil.initImageLoaderL(that);
		mImageLoader = ImageLoader.getInstance();
	}

	/**
	 * The download paths that are not first-web starts show the splash through this method,
	 * passing the current bHasAppList value.
	 */
	private void showSplashPage(String appId) {
		boolean appListPage = bHasAppList;
		mStreamAppManager.startStreamappSplash(appId, null, null, appListPage);
		StreamAppUtil.printTimeLine("showSplashPage By Appid" + appId);
	}

	/**
	 * Order matters: the storage permission request is made first, but path, control and logger
	 * set-up also run right away rather than waiting for the grant; the window format is set
	 * before the base onCreate; and checkOtherSubentry rewrites the intent before initAppId reads
	 * it. The local intent is the same object getIntent() returns, so the extras it adds are seen.
	 */
	protected void onCreate_StreamApp(Bundle savedInstanceState) {
		Log.i("Main_Tag", "onCreate_StreamApp");
		// A denied permission finishes the activity; a grant repeats DeviceInfo.initPath,
		// BaseInfo.parseControl and Logger.initLogger, which also run unconditionally below.
		PermissionUtil.usePermission(that, false, "STORAGE", new PermissionUtil.Request() {

			@Override
			public void onDenied(String permission) {
				finish();
			}

			@Override
			public void onGranted(String permission) {
				DeviceInfo.initPath(that);
				BaseInfo.parseControl(null, null);
				Logger.initLogger(that);
			}
		});
		StreamAppUtil.printTimeLine("OnCreate");
		AndroidResources.initAndroidResources(that);

		BaseInfo.parseControl(null, null);
		Log.i("version", BaseInfo.sBaseVersion);
		DeviceInfo.initPath(that);
		Logger.initLogger(that);
		mInstance = this;
		Intent intent = that.getIntent();
		that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// QHPushHelper is invoked by the method name create, with this activity as its Context
		// argument.
		InvokeExecutorHelper.QHPushHelper.invoke("create", new Class[] { Context.class }, that);
		// 设置透明穿透，支持在流WEBAPP中出现原生的截屏不透明的问题；
		that.getWindow().setFormat(PixelFormat.TRANSPARENT);

		// The base onCreate runs once, here, after the orientation and window format are set.
		super.onCreate(savedInstanceState);
		initImageLoader();
		checkOtherSubentry();
		initAppId(intent);
	}

	/**
	 * Calls the base onDestroy first, then unregisters the service connection, saves and disposes
	 * the manager, and resets bHasAppList, mInstance and isStart for the next instance.
	 */
	protected void onDestroy_StreamApp() {
		Logger.e("main_log", "StreamAppMainActivity onDestroy_StreamApp");
		super.onDestroy();
		// A failure while unregistering is ignored so the manager data is still saved.
		try {
			if (mServiceOperator != null) {
				mServiceOperator.unregServiceOperator();
			}
		} catch (Exception e) {
		}
		if (mStreamAppManager != null) {
			// 保存当前应用数据，本地存储
			mStreamAppManager.saveCurrentAppData();
			mStreamAppManager.dispose();
		}
		bHasAppList = true;
		mInstance = null;
		isStart = false;
	}

	/**
	 * Each call starts a new thread that sends a GET to collect/startup?s=0 with DataInterface's
	 * base data for this appid; the response is ignored. The activity's intent is read when the
	 * thread runs, so the from value and launch type match the intent current at that moment.
	 */
	void Stream_start_statistic(Context context, String appid) {
		new Thread() {
			@Override
			public void run() {
				Intent intent = getIntent();
				String from = DataInterface.getStreamappFrom(intent);
				String url = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/startup?s=0&" + DataInterface.getUrlBaseData(context, appid, BaseInfo.getLaunchType(intent), from);
				try {
					NetTool.httpGet(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * setIntent comes before initAppId so the later getIntent() calls in the start paths see the
	 * new intent's extras.
	 */
	protected void onNewIntent_StreamApp(Intent intent) {
		StreamAppUtil.printTimeLine("onNewIntent-- ");
		setIntent(intent);
		initAppId(intent);
	}

	/**
	 * Resolution order: short_cut_appid when from_short_cut_start is set, else the appid extra;
	 * the intent's scheme data when that is null; then STREAM_APPID from the application meta-data
	 * when still empty. A non-empty id switches to single-app mode and sends a start statistic.
	 */
	protected void initAppId(Intent intent) {
		boolean isFromShortCut = intent.getBooleanExtra("from_short_cut_start", false);
		String appId = intent.getStringExtra("appid");
		// 对快捷方式值
		if (isFromShortCut) {
			appId = intent.getStringExtra("short_cut_appid");
			intent.putExtra("__start_from__", 2);
		}
		// Only a null id falls back to the scheme; an empty appid extra skips it and goes on to
		// the meta-data step.
		if (appId == null) {
			if (intent.getData() != null) {
				appId = StreamAppUtil.getAppidFromScheme(intent);
			}
		}
		// The manager is created with the stream root path only when no singleton exists;
		// otherwise the existing one is re-pointed at this activity.
		if (StreamAppManager.getInstance() == null) {
			mStreamAppManager = new StreamAppManager(StreamAppMainActivity.this, StringConst.STREAMAPP_KEY_ROOTPATH, BaseInfo.isStreamApp(that));
		} else {
			mStreamAppManager = StreamAppManager.getInstance();
			mStreamAppManager.setCurrentContext(StreamAppMainActivity.this);
		}
		// 从meta-data提取appid
		if (TextUtils.isEmpty(appId)) {
			try {
				Bundle bundle = that.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
				if (bundle != null) {
					appId = bundle.getString("STREAM_APPID");
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(appId)) {
			bHasAppList = false;
			Stream_start_statistic(that, appId);
			// A wap2app id with a direct_page extra is started as a first-web page, which
			// initMainActivity and checkApplicationUpdataAndStart read from __start_first_web__.
			if (BaseInfo.isWap2AppAppid(appId) && intent.hasExtra("direct_page")) {
				intent.putExtra("__start_first_web__", true);
			}
		}
		// A non-shortcut start with an id goes through checkStreamApp, which may show a test or
		// release dialog before initMainActivity runs; __am in the intent chooses test mode and
		// defaults to BaseInfo.checkTestOpenFile().
		if (!isFromShortCut && !TextUtils.isEmpty(appId)) {
			boolean isTest = intent.getBooleanExtra("__am", BaseInfo.checkTestOpenFile());
			checkStreamApp(isTest, appId, intent, true);
		} else {
			// A shortcut start skips checkStreamApp and only restores the test mark in
			// BaseInfo.sAppIsTests when the app is already a test app. Every path through this
			// else block reaches initMainActivity(intent, appId, false).
			if (isFromShortCut && !TextUtils.isEmpty(appId)) {
				if (BaseInfo.checkAppIsTest(appId)) {
					BaseInfo.sAppIsTests.put(appId, "__am=t");
				}
			}else{//快捷方式出现异常的时候，这里appid为null
				if(!TextUtils.isEmpty(appId)){
					initMainActivity(intent, appId, false);
					return ;
				}
			}
			initMainActivity(intent, appId, false);
		}
	}

	/**
	 * 初始化main详细逻辑
	 * 
	 * @param intent
	 * @param appId
	 * @param isStartDelete
	 *            是否执行启动后删除操作
	 */
	protected void initMainActivity(Intent intent, String appId, boolean isStartDelete) {
		// 先根据intent判断是否是first start启动
		boolean isFirstWebApp = intent.getBooleanExtra("__start_first_web__", false);
		// The first-web flag and its URL come from the passed intent; the URL is used only by
		// first-web starts.
		String url = intent.getStringExtra("__first_web_url__");
		// With an id, the open count is recorded, an installed app is started now, through the
		// rules message when one is present and otherwise through the update check, and an app not
		// on disk in list mode goes to startApplicationUnStoreup. Only an app not on disk in
		// single-app mode, or an empty id, falls through to the service and splash steps below.
		if (!PdrUtil.isEmpty(appId)) {
			// 记录应用打开次数
			pointStreamApp(appId);
			if (StreamAppUtil.checkAppisInstalledByID(appId)) {
				if (getIntent().hasExtra("rules_msg")) {
					StartRulesUrlWebapp(appId);
					return;
				} else {
					boolean isUpdate = checkApplicationUpdataAndStart(appId, url);
					StreamAppUtil.printTimeLine("no applist StartApp By ID:" + appId);
					// The activity finishes when no download service was bound and it is in
					// single-app mode; otherwise it stays and, for a __start_from__ value of 6,
					// moves its task to the back.
					if (!isUpdate && !bHasAppList) {
						finish();
					} else {
						// 从点击快捷方式启动时，移动到后台
						if (6 == intent.getIntExtra("__start_from__", -1)) {
							moveTaskToBack(false);
							overridePendingTransition(0, 0);
						}
					}
					return;
				}
			} else {
				// 统计流应用事件
				InvokeExecutorHelper.QHPushHelper.invoke("statisticStreamApp", appId);

				if (bHasAppList) {
					startApplicationUnStoreup(appId);
					return;
				}
			}
		}

		// Single-app mode creates the connection with this appId and the caller's isStartDelete
		// value; list mode creates one with no id. Neither replaces a connection that already
		// exists.
		if (!bHasAppList) {
			if (mServiceOperator == null) {
				mServiceOperator = new StreamApp_ServiceOperator();

				if (appId != null) {
					StreamAppManager.mCurrentStartAppid = appId;
					mServiceOperator.msSingleAppID = appId;
					mServiceOperator.isStartDelete = isStartDelete;
				}
				Intent i = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
				startService(i);
				bindService(i, mServiceOperator, 0);
				mServiceOperator.regServiceOperator(StreamAppMainActivity.this);
			}
		} else {
			StreamAppUtil.printTimeLine("Show AppList");
			if (mServiceOperator == null) {
				mServiceOperator = new StreamApp_ServiceOperator();
				Intent i = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
				startService(i);
				bindService(i, mServiceOperator, 0);
				mServiceOperator.regServiceOperator(StreamAppMainActivity.this);
			}
		}

		if (!bHasAppList) {
			// The rules message is tried only when the extra is present; the splash or first-web
			// page opens only when there is no rules message or it could not be dispatched.
			if (!getIntent().hasExtra("rules_msg") || !StartRulesUrlWebapp(appId)) {
				if (isFirstWebApp) {
					mStreamAppManager.startFirstWebappNoSplash(appId, url);
				} else {
					showSplashPage(appId);
				}
			}
		}
	}

	/**
	 * Called from every onCreate, after the app id has been handled.
	 */
	protected void initDaemonService() {
		startService(new Intent(that, DaemonService.class));
	}

	/**
	 * Expects rules_msg as JSON such as {action: app, parameters: {type: richurl, richurl: ...}},
	 * or type arguments with an arguments field, and hands the id to startApplicationByRichUrl or
	 * startApplicationByArguments. Returns true only when one of them is called; any other shape,
	 * or any exception, returns false.
	 */
	public boolean StartRulesUrlWebapp(String mCurrentStartAppid) {

		boolean result = true;

		String rules = getIntent().getStringExtra("rules_msg");
		try {
			JSONObject rulesJson = new JSONObject(rules);
			// The extra and the intent data are removed right after parsing and before dispatch,
			// so a repeated start does not run the same rules again; if parsing throws, both are
			// left as they were.
			getIntent().removeExtra("rules_msg");
			// 防止重复启动流应用时再次进入
			getIntent().setData(null);
			String action = rulesJson.optString("action");
			if (TextUtils.isEmpty(action))
				return false;
			if (action.equals("app")) {

				JSONObject jo = rulesJson.optJSONObject("parameters");
				if (jo == null)
					return false;
				if (!jo.has("type"))
					return false;
				if (jo.optString("type").equals("richurl")) {
					startApplicationByRichUrl(mCurrentStartAppid, jo.optString("richurl"));
					return result;
				} else if (jo.optString("type").equals("arguments")) {
					startApplicationByArguments(mCurrentStartAppid, jo.optString("arguments"));
					return result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Shared start sequence, also used by startApplicationByArguments and startApplicationScheme:
	 * record the start, set the test mark, then branch on whether the app is on disk and known to
	 * the manager. On disk but unknown, the apps directory is rescanned and the app started;
	 * neither, a splash and download; known but not on disk, a splash and download with the node
	 * marked downloading; known and on disk, the update check. Single-app mode finishes after a
	 * direct start.
	 */
	public void startApplicationByRichUrl(String mCurrentStartAppid, String params) {
		// A non-empty richurl becomes the direct_page extra and turns on the first-web flag, which
		// checkApplicationUpdataAndStart reads from this same intent.
		if (!TextUtils.isEmpty(params)) {
			getIntent().putExtra("direct_page", params);
			getIntent().putExtra("__start_first_web__", true);
		}
		Stream_start_statistic(that, mCurrentStartAppid);
		if (BaseInfo.checkAppIsTest(mCurrentStartAppid)) {
			BaseInfo.sAppIsTests.put(mCurrentStartAppid, "__am=t");
		}
		boolean isInstall = StreamAppUtil.checkAppisInstalledByID(mCurrentStartAppid);
		StreamAppManager.mCurrentStartAppid = mCurrentStartAppid;
		AppInfoNode currentApp = mStreamAppManager.getAppAllByAppid(mCurrentStartAppid);
		// The manager does not know an app found on disk, so it rescans DeviceInfo.sBaseFsRootPath
		// plus apps/ before starting it.
		if (isInstall && null == currentApp) {
			// 已安装但列表中不存在，从sdcard里找
			String sApplicationsDirPath = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(sApplicationsDirPath);
			mStreamAppManager.startStreamApp(mCurrentStartAppid, false);
			if (!bHasAppList) {
				finish();
			}
		} else {
			if (null == currentApp) {
				showSplashPage(mCurrentStartAppid);
				if (mServiceOperator != null) {
					mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
				}
			} else {
				// 记录应用启动时间
				currentApp.startTime = System.currentTimeMillis();
				// 记录应用打开次数
				pointStreamApp(mCurrentStartAppid);
				// A node the manager knows whose files are not on disk is downloaded again behind
				// the splash.
				if (!isInstall) {
					Log.d("download_manager", "stream_act startApplicationUnStoreup " + "nAppid=" + mCurrentStartAppid);
					TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + mCurrentStartAppid);
					showSplashPage(mCurrentStartAppid);
					currentApp.nInstallState = AppInfoNode.APPINSTALLSTATE_DOWNLOADING;
					mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
				} else {
					currentApp.nInstallState = AppInfoNode.APPINSTALLSTATE_INSTALLED;
					boolean isUpdate = checkApplicationUpdataAndStart(mCurrentStartAppid, null);
					if (!isUpdate && !bHasAppList) {
						finish();
					} else {
						// 从点击快捷方式启动时，移动到后台
						if (6 == getIntent().getIntExtra("__start_from__", -1)) {
							moveTaskToBack(false);
							overridePendingTransition(0, 0);
						}
					}
				}
			}
		}
	}

	/**
	 * Same sequence as startApplicationByRichUrl; the difference is that a non-empty params string
	 * is stored as the __extras__ extra and no first-web flag is set.
	 */
	public void startApplicationByArguments(String mCurrentStartAppid, String params) {
		if (!TextUtils.isEmpty(params)) {
			getIntent().putExtra("__extras__", params);
		}
		Stream_start_statistic(that, mCurrentStartAppid);
		if (BaseInfo.checkAppIsTest(mCurrentStartAppid)) {
			BaseInfo.sAppIsTests.put(mCurrentStartAppid, "__am=t");
		}
		boolean isInstall = StreamAppUtil.checkAppisInstalledByID(mCurrentStartAppid);
		StreamAppManager.mCurrentStartAppid = mCurrentStartAppid;
		AppInfoNode currentApp = mStreamAppManager.getAppAllByAppid(mCurrentStartAppid);
		if (isInstall && null == currentApp) {
			// 已安装但列表中不存在，从sdcard里找
			String sApplicationsDirPath = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(sApplicationsDirPath);
			mStreamAppManager.startStreamApp(mCurrentStartAppid, false);
			if (!bHasAppList) {
				finish();
			}
		} else {
			if (null == currentApp) {
				showSplashPage(mCurrentStartAppid);
				if (mServiceOperator != null) {
					mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
				}
			} else {
				// 记录应用启动时间
				currentApp.startTime = System.currentTimeMillis();
				// 记录应用打开次数
				pointStreamApp(mCurrentStartAppid);
				if (!isInstall) {
					Log.d("download_manager", "stream_act startApplicationUnStoreup " + "nAppid=" + mCurrentStartAppid);
					TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + mCurrentStartAppid);
					showSplashPage(mCurrentStartAppid);
					currentApp.nInstallState = AppInfoNode.APPINSTALLSTATE_DOWNLOADING;
					mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
				} else {
					currentApp.nInstallState = AppInfoNode.APPINSTALLSTATE_INSTALLED;
					boolean isUpdate = checkApplicationUpdataAndStart(mCurrentStartAppid, null);
					if (!isUpdate && !bHasAppList) {
						finish();
					} else {
						// 从点击快捷方式启动时，移动到后台
						if (6 == getIntent().getIntExtra("__start_from__", -1)) {
							moveTaskToBack(false);
							overridePendingTransition(0, 0);
						}
					}
				}
			}
		}
	}

	/**
	 * Action_View开启流应用
	 * 
	 * @param mCurrentStartAppid
	 * @param pushIntent
	 */
	public void startApplicationScheme(String mCurrentStartAppid, Intent pushIntent) {
		// 先添加intent数据
		if (pushIntent != null) {
			// The push intent's data and extras are copied into this activity's intent before the
			// start, so the started app and the statistic read them; the shared sequence of
			// startApplicationByRichUrl follows.
			getIntent().setData(pushIntent.getData());
			getIntent().putExtras(pushIntent.getExtras());
		}

		Stream_start_statistic(that, mCurrentStartAppid);
		if (BaseInfo.checkAppIsTest(mCurrentStartAppid)) {
			BaseInfo.sAppIsTests.put(mCurrentStartAppid, "__am=t");
		}
		boolean isInstall = StreamAppUtil.checkAppisInstalledByID(mCurrentStartAppid);
		StreamAppManager.mCurrentStartAppid = mCurrentStartAppid;
		AppInfoNode currentApp = mStreamAppManager.getAppAllByAppid(mCurrentStartAppid);
		if (isInstall && null == currentApp) {
			// 已安装但列表中不存在，从sdcard里找
			String sApplicationsDirPath = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(sApplicationsDirPath);
			mStreamAppManager.startStreamApp(mCurrentStartAppid, false);
			if (!bHasAppList) {
				finish();
			}
		} else {
			if (null == currentApp) {
				showSplashPage(mCurrentStartAppid);
				if (mServiceOperator != null) {
					mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
				}
			} else {
				// 记录应用启动时间
				currentApp.startTime = System.currentTimeMillis();
				// 记录应用打开次数
				pointStreamApp(mCurrentStartAppid);
				if (!isInstall) {
					Log.d("download_manager", "stream_act startApplicationUnStoreup " + "nAppid=" + mCurrentStartAppid);
					TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + mCurrentStartAppid);
					showSplashPage(mCurrentStartAppid);
					currentApp.nInstallState = AppInfoNode.APPINSTALLSTATE_DOWNLOADING;
					mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
				} else {
					currentApp.nInstallState = AppInfoNode.APPINSTALLSTATE_INSTALLED;
					boolean isUpdate = checkApplicationUpdataAndStart(mCurrentStartAppid, null);
					if (!isUpdate && !bHasAppList) {
						finish();
					} else {
						// 从点击快捷方式启动时，移动到后台
						if (6 == getIntent().getIntExtra("__start_from__", -1)) {
							moveTaskToBack(false);
							overridePendingTransition(0, 0);
						}
					}
				}
			}
		}
	}

	/**
	 * Lets callers reach the base onCreate directly, without the stream app set-up.
	 */
	protected void onCreate_Super(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Base onDestroy alone, without saving the manager or unregistering the service.
	 */
	protected void onDestroy_Super() {
		super.onDestroy();
	}

	protected void onNewIntent_Super(Intent intent) {
	}

	/**
	 * The new intent is resolved, and an app possibly started, before the base class handles it.
	 */
	@Override
	public void onNewIntentImpl(Intent intent) {
		onNewIntent_StreamApp(intent);
		super.onNewIntentImpl(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return onKeyDown_StreamApp(keyCode, event);
	}

	/**
	 * Base key handling, without the back-key finish of onKeyDown_StreamApp.
	 */
	public boolean onKeyDown_Super(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back finishes the activity only in single-app mode; in list mode back is left entirely to
	 * the base class.
	 */
	public boolean onKeyDown_StreamApp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 应用启动时，点击返回一直退出流基座
			if (!bHasAppList) {
				finish();
			}
			// 这里没有返回true 是将事件继续向下传递
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before onCreate_StreamApp, so before the permission request and path set-up.
		StreamAppUtil.deviceInjectionGeoLocationJs(getApplicationContext());
		// onCreate_StreamApp calls the base onCreate, once, after its window setup
		onCreate_StreamApp(savedInstanceState);
		// Comes after onCreate_StreamApp so the appid extra that checkOtherSubentry may add is
		// seen; any resolved id keeps the update scan from running.
		requestWap2AppsUpdateData();
		initDaemonService();
	}

	/**
	 * An id stored under record_run_short_cut gets a desktop shortcut once the app is installed;
	 * the key is removed only after the shortcut is created, so an unknown node or empty icon URL
	 * leaves it for the next resume. The clipboard check runs only in list mode with no pending
	 * shortcut id.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sp = PlatformUtil.getOrCreateBundle("pdr");
		String shortCutAppid = sp.getString("record_run_short_cut", "");
		// 为记录的应用创建桌面快捷方式
		if (!TextUtils.isEmpty(shortCutAppid) && mStreamAppManager != null) {
			AppInfoNode appInfo = mStreamAppManager.getAppInstalledByAppid(shortCutAppid);
			if (appInfo != null) {
				String iconUrl = DataInterface.getIconImageUrl(shortCutAppid, StreamAppUtil.getDeviceScreenWidth(that));
				if (!TextUtils.isEmpty(iconUrl) && mImageLoader != null) {
					// loadImageSync loads the icon on the calling thread, here the main thread,
					// before the shortcut is created.
					Bitmap bitmap = mImageLoader.loadImageSync(iconUrl);
					String className = getClass().getName();
					// When BaseInfo's helper check on the context is true, the shortcut targets
					// StreamAppListFakeActivity by class name; otherwise it targets this
					// activity's runtime class.
					String targetClass = BaseInfo.isForQihooHelper(that) ? "io.dcloud.appstream.StreamAppListFakeActivity" : className;
					ShortCutUtil.createShortcutToDeskTop(that, shortCutAppid, appInfo.sAppName, bitmap, targetClass, null, false);
					// commit writes synchronously, so the key is gone before the toast appears and
					// before any later resume.
					sp.edit().remove("record_run_short_cut").commit();
					ShortCutUtil.runShortCutToast(that);
				}
			}
		}
		if (TextUtils.isEmpty(shortCutAppid) && bHasAppList) {
			checkClipBoard(true);
		}
	}

	/**
	 * 获取wap2apps更新
	 */
	protected void requestWap2AppsUpdateData() {
		// Only a stream app build whose intent names no app id starts the scan; it runs on the
		// ThreadPool and reports back through mHandler.
		if (BaseInfo.isStreamApp(that) && TextUtils.isEmpty(getAppIdFromIntent(getIntent()))) {
			ThreadPool.self().addThreadTask(new RequestW2AUpdateData(that, mHandler));
		}
	}

	/**
	 * Order: clear the image cache in list mode, run the stream app teardown, which calls the base
	 * onDestroy, clear the current start id, then drop pending handler messages and callbacks,
	 * including update responses and the delayed start from downloadApplicationSucceed.
	 */
	@Override
	public void onDestroy() {
		Logger.e("main_log", "StreamAppMainActivity onDestroy");
		if (bHasAppList && mImageLoader != null) {
			mImageLoader.clearMemoryCache();
		}
		onDestroy_StreamApp();
		StreamAppManager.mCurrentStartAppid = null;
		if(mHandler!=null){
			mHandler.removeCallbacksAndMessages(null);
		}
		mHandler = null;
	}

	boolean isStart = false;

	/**
	 * Reports the value 4 through the download service with the package name as a pn parameter,
	 * falling back to AndroidResources.packageName when DeviceInfo has none, then broadcasts
	 * ACTION_APP_DOWNLOAD_FAILED with the appid and __name__ extras. A RemoteException is logged
	 * and the broadcast is still sent.
	 */
	public void downloadApplicationFailed(String appName, String appid) {
		StreamAppUtil.printTimeLine("downloadApplicationFailed");
		try {
			mServiceOperator.getIDownloadService().commitPointData(appid, null, null, 4,
					"&pn=" + (DeviceInfo.sPackageName == null ? AndroidResources.packageName : DeviceInfo.sPackageName), "");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// 通知下载失败
		Intent intent = new Intent("ACTION_APP_DOWNLOAD_FAILED");
		// setPackage limits delivery of the broadcast to receivers in this package.
		intent.setPackage(getPackageName());
		intent.putExtra("appid", appid);
		intent.putExtra("__name__", appName);
		sendBroadcast(intent);
	}

	/**
	 * Single-app mode saves the app info in stream app builds or registers push in others, then
	 * finishes at once; list mode waits 200 ms on mHandler before saving the app info.
	 */
	public void downloadApplicationSucceed(final String appid) {
		Log.i("dev_log", "AppDownLoad Sucess " + appid);
		StreamAppUtil.printTimeLine("AppDownLoad Sucess id:" + appid);
		that.getIntent().putExtra("exec_new_intent", false);
		if (!bHasAppList) {
			StreamAppUtil.printTimeLine("Start App no applist:" + appid);
			if (BaseInfo.isStreamApp(that)) {
				StreamAppManager.getInstance().saveAppInfo(appid);
			} else {
				mStreamAppManager.registerPush(appid);
			}
			finish();
		} else {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					StreamAppUtil.printTimeLine("Start App has applist:" + appid);
					// Compared when the delayed runnable runs, so another app started within the
					// 200 ms leaves the task in front; __start_from__ is removed after the move so
					// a later download of the same app does not move the task again.
					boolean isCurrentApp = StreamAppManager.mCurrentStartAppid != null && StreamAppManager.mCurrentStartAppid.equals(appid);
					StreamAppManager.getInstance().saveAppInfo(appid);
					// 从点击快捷方式启动时，移动到后台
					if (isCurrentApp && 6 == getIntent().getIntExtra("__start_from__", -1)) {
						getIntent().removeExtra("__start_from__");
						moveTaskToBack(false);
						overridePendingTransition(0, 0);
					}
				}
			}, 200);
		}
		Log.v("StreamApp", "Start APP Byid:" + appid);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void checkClipBoard(boolean isInit) {
		ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			int count = 0;
			ClipData data = clipboard.getPrimaryClip();
			if (data != null) {
				count = data.getItemCount();
			}
			if (count > 0) {
				ClipData.Item item = data.getItemAt(0);
				CharSequence cs = item.coerceToText(that);
				if (!TextUtils.isEmpty(cs) && cs.toString().startsWith("streamapp://") && !showDialog) {
					final String appid = StreamAppUtil.getAppidFromString(cs.toString());
					if (!TextUtils.isEmpty(appid)) {
						clipboard.setPrimaryClip(ClipData.newPlainText(null, ""));
						if (isInit) {

							final AlertDialog ad = new AlertDialog.Builder(that).create();
							ad.setTitle("提示");
							ad.setCanceledOnTouchOutside(false);
							ad.setMessage("检测到剪贴板里有流应用口令，是否打开？");
							ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									showDialog = false;
								}
							});
							DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_NEGATIVE) {

									} else if (which == DialogInterface.BUTTON_NEUTRAL) {

									} else if (which == DialogInterface.BUTTON_POSITIVE) {
										// The start runs through MessageHandler rather than inside
										// the click callback, and records the app as opened from a
										// stream app command first.
										MessageHandler.sendMessage(new MessageHandler.IMessages() {
											@Override
											public void execute(Object msg) {
												StreamAppManager.recordSpecialApp(StreamAppManager.OPEN_FROM_STREAM_APP_COMMAND, appid);
												startApplicationUnStoreup(appid);
											}
										}, null);
									}
									ad.dismiss();
								}
							};
							// Back dismisses the dialog; returning false still lets the dialog
							// handle the key as well.
							ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										ad.dismiss();
									}
									return false;
								}
							});
							// Cancel sits on the neutral button, which only dismisses; no negative
							// button is set.
							ad.setButton(Dialog.BUTTON_NEUTRAL, "取消", click);
							ad.setButton(Dialog.BUTTON_POSITIVE, "确定", click);

							ad.show();
						}
					}
				}
			}
		}
	}

	/**
	 * Checked by checkClipBoard before it shows a dialog; the dialog's dismiss listener puts it
	 * back to false.
	 */
	boolean showDialog = false;

	/**
	 * Returns true when the caller may go on at once and false when a dialog took over; the
	 * dialog's buttons then continue the start, through initMainActivity on the main-activity path
	 * with an intent, otherwise through startApplicationUnStoreup(appId, intent). With
	 * isMainActivity and an intent, a true result means initMainActivity has already run here.
	 */
	public boolean checkStreamApp(final boolean isTest, final String appId, final Intent intent, final boolean isMainActivity) {
		// isTest 为true时需要创建测试标识
		boolean isInstall = StreamAppUtil.checkAppisInstalledByID(appId);
		if (isInstall) {
			String tempAppName = null;
			AppInfoNode tempAppData = mStreamAppManager.getAppAllByAppid(appId);
			if (tempAppData != null) {
				tempAppName = tempAppData.sAppName;
			} else {
				tempAppName = "";
			}
			boolean isTests = BaseInfo.checkAppIsTest(appId);
			// A dialog appears only for an installed app whose stored test state differs from the
			// requested one, for example an installed release copy asked for with isTest true; the
			// test_runing flag is cleared first and set to popped by either button.
			if (isTests && !isTest || (!isTests && isTest)) {

				// 移除流应用弹出标识
				PlatformUtil.removeBundleData("pdr", "test_runing" + appId);

				String text = isTests ? "当前使用测试版，是否切换到正式版？" : "当前使用正式版，是否切换到测试版（应用未经审核，可能存在安全隐患）？";
				final String appName = tempAppName;
				AlertDialog.Builder tempBuilder = DialogUtil.initDialogTheme(that).setMessage(text);

				tempBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// 删除应用
						AppStreamUtils.deleteAppStream(mInstance, mInstance.that, mStreamAppManager, appId, appName, true);
						BaseInfo.sAppIsTests.remove(appId);
						// 更改标识
						PlatformUtil.setBundleData("pdr", "test_runing" + appId, "popped");
						if (isTest) {
							BaseInfo.createAppTestFile(appId);
							BaseInfo.sAppIsTests.put(appId, "__am=t");
						}
						if (isMainActivity && intent != null) {
							initMainActivity(intent, appId, true);
						} else {
							startApplicationUnStoreup(appId, intent);
						}
					}
				});
				tempBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PlatformUtil.setBundleData("pdr", "test_runing" + appId, "popped");
						// Cancelling keeps the installed version and restores its test mark when
						// it was a test copy.
						if (isTests) {
							BaseInfo.createAppTestFile(appId);
							BaseInfo.sAppIsTests.put(appId, "__am=t");
						}
						if (isMainActivity && intent != null) {
							initMainActivity(intent, appId, false);
						} else {
							startApplicationUnStoreup(appId, intent);
						}
					}
				});
				Dialog tempDialog = tempBuilder.create();
				tempDialog.setCanceledOnTouchOutside(false);
				tempDialog.show();
				return false;
			}
		}
		// A test start always writes the test file and mark; the warning dialog is shown only for
		// an app that is not installed and has no test_runing flag yet.
		if (isTest) {

			BaseInfo.createAppTestFile(appId);
			BaseInfo.sAppIsTests.put(appId, "__am=t");
			String sTestFlag = PlatformUtil.getBundleData("pdr", "test_runing" + appId);
			if (!TextUtils.isEmpty(sTestFlag) || isInstall) {
				;
			} else {
				showTestDialog(appId, intent, isMainActivity);
				return false;
			}
		}
		if (isMainActivity && intent != null) {
			initMainActivity(intent, appId, false);
		}
		return true;
	}

	/**
	 * Cancel closes the dialog and, only when an intent was given, finishes the activity; OK
	 * stores popped under test_runing plus the id, replaced by __am=t when the box is ticked, and
	 * continues the start as checkStreamApp does. Both stored values are non-empty, so
	 * checkStreamApp skips this dialog next time.
	 */
	public void showTestDialog(final String appId, final Intent intent, final boolean isMainActivity) {

		AlertDialog.Builder tempBuilder = DialogUtil.initDialogTheme(that);
		final AlertDialog ad = tempBuilder.create();
		ad.setCanceledOnTouchOutside(false);
		final CheckBox checkBox = new CheckBox(that);
		checkBox.setText("信任此应用，不再提示");
		checkBox.setTextColor(Color.RED);
		ad.setMessage("当前应用为开发者测试版本，未经审核，可能存在安全隐患");
		// 20 is converted for this device by StreamAppUtil.getDeivceSuitablePixel and used as the
		// checkbox's left padding.
		int padding = StreamAppUtil.getDeivceSuitablePixel(that, 20);
		ad.setView(checkBox, padding, 0, 0, 0);
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					ad.cancel();
					ad.dismiss();
					if (intent != null) {
						finish();
					}
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
					;
				} else if (which == DialogInterface.BUTTON_POSITIVE) {
					// 写流应用弹出标识
					PlatformUtil.setBundleData("pdr", "test_runing" + appId, "popped");
					// 只有信任了该应用，记录app id
					if (checkBox.isChecked()) {
						PlatformUtil.setBundleData("pdr", "test_runing" + appId, "__am=t");
					}
					if (isMainActivity && intent != null) {
						initMainActivity(intent, appId, false);
					} else {
						startApplicationUnStoreup(appId, intent);
					}
					ad.dismiss();
				}

			}
		};
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, this.getResources().getString(android.R.string.cancel), click);
		ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(android.R.string.ok), click);
		ad.show();
	}

	/**
	 * 记录应用打开次数
	 */
	public void pointStreamApp(String appid) {
		// Does nothing unless BaseInfo.useStreamAppStatistic is true. Until the app's
		// download_completed status is recorded, each start also stamps slot 0 of three point
		// timers with the current time; both branches then add one to the stored
		// stream_app_start_times count.
		if (BaseInfo.useStreamAppStatistic(that)) {
			if (!TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
				TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
			}

			if (!TestUtil.PointTime.hasStreamAppStatus(that, appid, "download_completed")) {

				if (!TestUtil.PointTime.hasPointTime("stream_app_cache_pages")) {
					TestUtil.PointTime.createPointTime("stream_app_cache_pages", 3);
				}
				TestUtil.PointTime.getPointTime("stream_app_cache_pages").point(0, System.currentTimeMillis());

				if (!TestUtil.PointTime.hasPointTime("stream_app_start_times_activate")) {
					TestUtil.PointTime.createPointTime("stream_app_start_times_activate", 1);
				}
				TestUtil.PointTime.getPointTime("stream_app_start_times_activate").point(0, System.currentTimeMillis());

				if (!TestUtil.PointTime.hasPointTime("stream_app_completed")) {
					TestUtil.PointTime.createPointTime("stream_app_completed", 3);
				}
				TestUtil.PointTime.getPointTime("stream_app_completed").point(0, System.currentTimeMillis());

				String num = TestUtil.PointTime.getData(that, appid, "stream_app_start_times");
				// The count goes from none to 1 and from 4 to 5; text that does not parse leaves
				// intNum at 1, so the count restarts.
				int intNum = 1;
				if (!TextUtils.isEmpty(num)) {
					try {
						intNum = Integer.parseInt(num);
						intNum++;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				TestUtil.PointTime.saveData(that, appid, "stream_app_start_times", "" + intNum);

			} else {
				// 直接记录保存
				String num = TestUtil.PointTime.getData(that, appid, "stream_app_start_times");
				int intNum = 1;
				if (!TextUtils.isEmpty(num)) {
					try {
						intNum = Integer.parseInt(num);
						intNum++;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				TestUtil.PointTime.saveData(that, appid, "stream_app_start_times", "" + intNum);
			}
		}
	}

	/**
	 * 1，已安装应用但当前列表没找到,重新启动应用 2，未安装，重新下载
	 */
	public void startApplicationUnStoreup(final String mCurrentStartAppid) {
		// Same sequence as startApplicationByRichUrl, except that it never finishes the activity
		// and ignores the result of checkApplicationUpdataAndStart.
		Stream_start_statistic(that, mCurrentStartAppid);
		if (BaseInfo.checkAppIsTest(mCurrentStartAppid)) {
			BaseInfo.sAppIsTests.put(mCurrentStartAppid, "__am=t");
		}
		boolean isInstall = StreamAppUtil.checkAppisInstalledByID(mCurrentStartAppid);
		StreamAppManager.mCurrentStartAppid = mCurrentStartAppid;
		AppInfoNode currentApp = mStreamAppManager.getAppAllByAppid(mCurrentStartAppid);
		if (isInstall && null == currentApp) {
			// 已安装但列表中不存在，从sdcard里找
			String sApplicationsDirPath = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(sApplicationsDirPath);
			mStreamAppManager.startStreamApp(mCurrentStartAppid, false);
		} else {
			if (null == currentApp) {
				showSplashPage(mCurrentStartAppid);
				mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
			} else {
				// 记录应用启动时间
				currentApp.startTime = System.currentTimeMillis();
				// 记录应用打开次数
				pointStreamApp(mCurrentStartAppid);
				if (!isInstall) {
					Log.d("download_manager", "stream_act startApplicationUnStoreup " + "nAppid=" + mCurrentStartAppid);
					TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + mCurrentStartAppid);
					showSplashPage(mCurrentStartAppid);
					currentApp.nInstallState = AppInfoNode.APPINSTALLSTATE_DOWNLOADING;
					mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
				} else {
					currentApp.nInstallState = AppInfoNode.APPINSTALLSTATE_INSTALLED;
					checkApplicationUpdataAndStart(mCurrentStartAppid, null);
				}
			}
		}
	}

	/**
	 * Passes a null intent to checkStreamApp, so initMainActivity is not run there; when it
	 * returns true the start continues here, and when a dialog appears its buttons continue
	 * through the Intent overload of startApplicationUnStoreup with a null intent.
	 */
	public void startApplicationUnStoreup(final String appid, boolean isTest) {
		boolean iStart = true;
		if (checkStreamApp(isTest, appid, null, true)) {
			iStart = true;
		} else {
			iStart = false;
		}
		if (iStart) {
			startApplicationUnStoreup(appid);
		}
	}

	/**
	 * The given intent's extras are merged into this activity's intent first; the rest follows
	 * startApplicationUnStoreup(String).
	 */
	public void startApplicationUnStoreupT(final String mCurrentStartAppid, Intent intent) {
		if (intent != null) {
			getIntent().putExtras(intent);
		}
		Stream_start_statistic(that, mCurrentStartAppid);
		if (BaseInfo.checkAppIsTest(mCurrentStartAppid)) {
			BaseInfo.sAppIsTests.put(mCurrentStartAppid, "__am=t");
		}
		boolean isInstall = StreamAppUtil.checkAppisInstalledByID(mCurrentStartAppid);
		StreamAppManager.mCurrentStartAppid = mCurrentStartAppid;
		AppInfoNode currentApp = mStreamAppManager.getAppAllByAppid(mCurrentStartAppid);
		if (isInstall && null == currentApp) {
			// 已安装但列表中不存在，从sdcard里找
			String sApplicationsDirPath = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(sApplicationsDirPath);
			mStreamAppManager.startStreamApp(mCurrentStartAppid, false);
		} else {
			if (null == currentApp) {
				showSplashPage(mCurrentStartAppid);
				if (mServiceOperator != null) {
					mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
				}
			} else {
				// 记录应用启动时间
				currentApp.startTime = System.currentTimeMillis();
				// 记录应用打开次数
				pointStreamApp(mCurrentStartAppid);
				if (!isInstall) {
					Log.d("download_manager", "stream_act startApplicationUnStoreup " + "nAppid=" + mCurrentStartAppid);
					TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + mCurrentStartAppid);
					showSplashPage(mCurrentStartAppid);
					currentApp.nInstallState = AppInfoNode.APPINSTALLSTATE_DOWNLOADING;
					mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
				} else {
					currentApp.nInstallState = AppInfoNode.APPINSTALLSTATE_INSTALLED;
					checkApplicationUpdataAndStart(mCurrentStartAppid, null);
				}
			}
		}
	}

	/**
	 * Unlike the other start methods this one sends no start statistic and does no disk rescan: a
	 * node the manager lacks is downloaded behind the splash or a first-web page, and a known node
	 * starts only when marked installed and present on disk, else it is downloaded again. The
	 * first-web flag and URL come from the passed intent. An empty id does nothing.
	 */
	public void startApplicationUnStoreup(final String mCurrentStartAppid, final Intent intent) {
		if (!TextUtils.isEmpty(mCurrentStartAppid)) {
			if (BaseInfo.checkAppIsTest(mCurrentStartAppid)) {
				BaseInfo.sAppIsTests.put(mCurrentStartAppid, "__am=t");
			}
			boolean isFirstWebApp = false;
			String url = null;
			if (intent != null) {
				isFirstWebApp = intent.getBooleanExtra("__start_first_web__", false);
				url = intent.getStringExtra("__first_web_url__");
			}
			StreamAppManager.mCurrentStartAppid = mCurrentStartAppid;
			boolean isInstall = StreamAppUtil.checkAppisInstalledByID(mCurrentStartAppid);
			AppInfoNode currentApp = mStreamAppManager.getAppAllByAppid(mCurrentStartAppid);
			if (currentApp == null) {
				if (isFirstWebApp) {
					mStreamAppManager.startFirstWebappNoSplash(mCurrentStartAppid, url);
				} else {
					showSplashPage(mCurrentStartAppid);
				}
				mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
			} else {
				currentApp.startTime = System.currentTimeMillis();
				pointStreamApp(mCurrentStartAppid);
				if (currentApp.nInstallState == AppInfoNode.APPINSTALLSTATE_INSTALLED && isInstall) {
					checkApplicationUpdataAndStart(mCurrentStartAppid, url);
				} else {
					Log.d("download_manager", "stream_act startApplicationUnStoreup " + "nAppid=" + mCurrentStartAppid);
					TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + mCurrentStartAppid);
					if (isFirstWebApp) {
						mStreamAppManager.startFirstWebappNoSplash(mCurrentStartAppid, url);
					} else {
						showSplashPage(mCurrentStartAppid);
					}
					currentApp.nInstallState = AppInfoNode.APPINSTALLSTATE_DOWNLOADING;
					mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
				}
			}
		}
	}

	/**
	 * A non-empty level_two_url is stored as the url extra on the activity intent before the
	 * shared sequence of startApplicationUnStoreup(String) runs.
	 */
	public void startApplicationUnStoreup(final String mCurrentStartAppid, String level_two_url) {
		Intent urlIntent = getIntent();
		if (!TextUtils.isEmpty(level_two_url)) {
			urlIntent.putExtra("url", level_two_url);
		}

		// 记录应用打开次数
		Stream_start_statistic(that, mCurrentStartAppid);
		if (BaseInfo.checkAppIsTest(mCurrentStartAppid)) {
			BaseInfo.sAppIsTests.put(mCurrentStartAppid, "__am=t");
		}
		boolean isInstall = StreamAppUtil.checkAppisInstalledByID(mCurrentStartAppid);
		StreamAppManager.mCurrentStartAppid = mCurrentStartAppid;
		AppInfoNode currentApp = mStreamAppManager.getAppAllByAppid(mCurrentStartAppid);
		if (isInstall && null == currentApp) {
			// 已安装但列表中不存在，从sdcard里找
			String sApplicationsDirPath = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(sApplicationsDirPath);
			mStreamAppManager.startStreamApp(mCurrentStartAppid, false);
		} else {
			if (null == currentApp) {
				showSplashPage(mCurrentStartAppid);

				if (mServiceOperator != null) {
					mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
				}
			} else {
				// 记录应用启动时间
				currentApp.startTime = System.currentTimeMillis();
				// 记录应用打开次数
				pointStreamApp(mCurrentStartAppid);
				if (!isInstall) {
					Log.d("download_manager", "stream_act startApplicationUnStoreup " + "nAppid=" + mCurrentStartAppid);
					TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + mCurrentStartAppid);
					showSplashPage(mCurrentStartAppid);
					currentApp.nInstallState = AppInfoNode.APPINSTALLSTATE_DOWNLOADING;
					mServiceOperator.startDownloadAppTaskByID(mCurrentStartAppid);
				} else {
					currentApp.nInstallState = AppInfoNode.APPINSTALLSTATE_INSTALLED;
					checkApplicationUpdataAndStart(mCurrentStartAppid, null);
				}
			}
		}
	}

	public void streamBaseNeedUpdate(String appid, int state) {
	}

	/**
	 * Null until a download service connection exists.
	 */
	public String getIconUrl(String mCurrentStartAppid) {
		return mServiceOperator != null ? mServiceOperator.getIconImageUrl(mCurrentStartAppid) : null;
	}

	public void removeDownloadAppTaskByID(String mCurrentStartAppid) {
		if (mServiceOperator != null) {
			mServiceOperator.removeDownloadAppTaskByID(mCurrentStartAppid);
		}
	}

	/**
	 * Runs only while the handler and the static instance are set, so not after onDestroy. Each
	 * element with a non-empty appid copies its sortindex, default empty, onto the installed node,
	 * so {appid: A, sortindex: 3} sets node A to 3, then passes the id and the node, possibly
	 * null, to shortInstalldeData. An exception stops the loop at that element.
	 */
	public void installedFresh(JSONArray data) {
		if (mHandler != null && mInstance != null && data != null) {
			try {
				for (int i = 0; i < data.length(); i++) {
					JSONObject temp = data.getJSONObject(i);
					String tempAppid = temp.optString("appid");
					if(!TextUtils.isEmpty(tempAppid)){
						AppInfoNode tempData = mStreamAppManager.getAppInstalledByAppid(tempAppid);
						if (tempData != null) {
							String sortIndex = temp.optString("sortindex", "");
							tempData.sSortIndexes = sortIndex;
						}
						mStreamAppManager.shortInstalldeData(tempAppid, tempData);
					}
				}
			} catch (Exception e) {
			}
		}
	}

}
