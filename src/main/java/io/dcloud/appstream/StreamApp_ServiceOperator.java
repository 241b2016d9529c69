/*
 * Connects a stream-app launcher activity to a bound download service. onServiceConnected stores
 * the service proxy, and a broadcast receiver takes the results the service posts and passes each
 * one by its "flag" extra to a handler. Handlers report success or failure to the activity. For
 * the app being started, they retry the download when a failure comes within five seconds of the
 * recorded start time. mStartDownloadAppTime holds those start times for both the scheduling path
 * and the retry path. regServiceOperator must run first, because it stores the activity that the
 * handlers and service calls use.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.appstream.util.PageFailedHolder;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TelephonyUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.IDownloadService;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class StreamApp_ServiceOperator implements ServiceConnection {
	private static final String TAG = StreamApp_ServiceOperator.class.getSimpleName();
	/**
	 * Means no start time was recorded. Time measured from it equals the current epoch time, so a
	 * failure with no recorded start never falls inside the five-second retry window.
	 */
	public static final long UNSTART = -1;
	/**
	 * App id that onServiceConnected starts when the activity has no app list. If isStartDelete is
	 * set, that app's task and installed copy are removed first, and then the flag is cleared.
	 */
	public String msSingleAppID = null;
	public boolean isStartDelete = false;

	private String sAppListPath = null;
	/**
	 * Set by streamappUpdate to the update JSON path. isUpdataJsonPath compares against it so that
	 * only the file this operator requested gets parsed.
	 */
	private String sUpdataJson = null;
	private BroadcastReceiver mMyBroadcastReceiver;

	private StreamAppMainActivity mActivity = null;
	/**
	 * Stays null until onServiceConnected stores the proxy from the binder.
	 */
	private IDownloadService mdownloadService = null;
	private int nListTimes = 0;
	private StreamApp_Updataer mUpdReceiver = null;
	public volatile boolean isRequestingDiscoveryListData = false;

	/**
	 * Holds an update check requested before binding. onServiceConnected runs it once and then
	 * clears it.
	 */
	private Runnable mStreamAppUpdateTask = null;

	/**
	 * Handles the stream.json download result. Success drops the app's start time. A failure
	 * counts only for the app currently being started: it is retried when the app isn't marked
	 * installed, the failure is under 5000 ms after the recorded start, and the code is neither 0
	 * nor 5. Any other failure is reported with the app's name when the manager knows it. Example:
	 * start at 10000, failure at 13000 with code 3 gives 3000 < 5000, so the download is retried.
	 */
	private void ProcessAppStreamJsonTask(Intent fileIntent){
		int nstatus = fileIntent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		int nDownLoadtype = fileIntent.getIntExtra("type", -1);
		if (nDownLoadtype == AppStreamUtils.CONTRACT_TYPE_STREAM_JSON) {
			String nAppid = fileIntent.getStringExtra("appid");
			int errCode = fileIntent.getIntExtra("code", -1);
			if (nstatus == AppStreamUtils.CONTRACT_STATUS_SUCCESS){
				mStartDownloadAppTime.remove(nAppid);
			}else{
				// This guard keeps compareTo from running on a null id and ignores failures
				// without an app id.
				if (StreamAppManager.mCurrentStartAppid == null || nAppid == null){
					return;
				}
				if (StreamAppManager.mCurrentStartAppid.compareTo(nAppid) == 0){
					long startDownTime = UNSTART;
					if (mStartDownloadAppTime.containsKey(nAppid)){
						startDownTime = mStartDownloadAppTime.get(nAppid);
					}
					if (!TestUtil.PointTime.hasStreamAppStatus(mActivity.that,StreamAppManager.mCurrentStartAppid, "installed") && (System.currentTimeMillis() - startDownTime) < 5 * 1000 && errCode != 0 && errCode != 5) {
						Logger.d("ProcessAppStreamJsonTask tryDownloadApp " + (System.currentTimeMillis() - startDownTime));
						// The retry passes false, so the original start time stays.
						// startDownloadAppTaskByID only records a time when none is present, so
						// repeated failures stop retrying once five seconds have passed.
						tryDownloadApp(nAppid,false);
					}else{
						Logger.d("StreamApp", "ProcessAppStreamJsonTask Failed File URL" + fileIntent.getStringExtra("url"));
						AppInfoNode tmpNode = StreamAppManager.getInstance().getAppInfoByAppid(nAppid);
						if(tmpNode != null) {
							mActivity.downloadApplicationFailed(tmpNode.sAppName, nAppid);
						} else {
							mActivity.downloadApplicationFailed(null, nAppid);
						}
					}
				}
			}
		}
	}

	/**
	 * Success for the wap2app index zip, main page or stream app types records a statistics event
	 * and reports success. A failure of those types for the current app uses the same five-second
	 * retry rule as the JSON handler, but with no error-code filter. Failures of other types, or
	 * for other apps, only drop the start time.
	 */
	private void ProcessAppStreamTask(Intent fileIntent){
		int nstatus = fileIntent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		int nDownLoadtype = fileIntent.getIntExtra("type", -1);
		String nAppid = fileIntent.getStringExtra("appid");
		if (nstatus == AppStreamUtils.CONTRACT_STATUS_SUCCESS && (nDownLoadtype == AppStreamUtils.CONTRACT_TYPE_WAP2APP_INDEX_ZIP || nDownLoadtype == AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE || nDownLoadtype == AppStreamUtils.CONTRACT_TYPE_STREAM_APP)) {
			StreamAppUtil.printTimeLine("Start App BY id:"
					+ nAppid);

			// Records the add-shortcut event for the app through InvokeExecutorHelper, which calls
			// the method by its name.
			InvokeExecutorHelper.QihooInnerStatisticUtil.invoke("doEvent", new Class[]{String.class, String.class},nAppid,"event_add_shortcut" );

			Logger.d("download_manager", "download MAIN_PAGE nAppid="+nAppid);
			mActivity.downloadApplicationSucceed(nAppid);
		} else{
			Logger.d("StreamApp", "Failed File URL" + fileIntent.getStringExtra("url"));
			if (StreamAppManager.mCurrentStartAppid != null
					&& StreamAppManager.mCurrentStartAppid.compareTo(nAppid) == 0
					&& (nDownLoadtype == AppStreamUtils.CONTRACT_TYPE_WAP2APP_INDEX_ZIP || nDownLoadtype == AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE || nDownLoadtype == AppStreamUtils.CONTRACT_TYPE_STREAM_APP)){
				long startDownTime = UNSTART;
				if (mStartDownloadAppTime.containsKey(nAppid)){
					startDownTime = mStartDownloadAppTime.get(nAppid);
				}
				if (!TestUtil.PointTime.hasStreamAppStatus(mActivity.that,StreamAppManager.mCurrentStartAppid, "installed") && (System.currentTimeMillis() - startDownTime) < 5 * 1000) {
					Logger.d("ProcessAppStreamJsonTask ProcessAppStreamTask " + (System.currentTimeMillis() - startDownTime));
					tryDownloadApp(nAppid,false);
				}else{
					Logger.d("StreamApp", "ProcessAppStreamTask Failed File URL" + fileIntent.getStringExtra("url"));
					AppInfoNode tmpNode = StreamAppManager.getInstance().getAppInfoByAppid(nAppid);
					if(tmpNode != null) {
						mActivity.downloadApplicationFailed(tmpNode.sAppName, nAppid);
					} else {
						mActivity.downloadApplicationFailed(null, nAppid);
					}
				}
			}else{
				mStartDownloadAppTime.remove(nAppid);
			}
		}
	}

	/**
	 * Only a successful download whose saved path is the update JSON that this operator requested
	 * is parsed.
	 */
	private void ProcessBaseUpdata(Intent fileIntent){
		int nstatus = fileIntent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		if (nstatus == AppStreamUtils.CONTRACT_STATUS_SUCCESS){

			String sSavePath = fileIntent.getStringExtra("filepath");
			if (isUpdataJsonPath(sSavePath)) {
				ProcessUpdataStreamBaseJson(sSavePath);
			}
		}
	}

	/**
	 * Canonical paths let different spellings of the same file match, for example
	 * "/a/b/../updata.json" and "/a/updata.json". The method returns false when either path is
	 * null or when resolving a path throws.
	 */
	private boolean isUpdataJsonPath(String path) {
		if (path == null || sUpdataJson == null) {
			return false;
		}
		try {
			return new File(path).getCanonicalPath().equals(new File(sUpdataJson).getCanonicalPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Handles the update packages queued by addAppUpdataTaskByID. Success is reported whatever the
	 * type. A failure is reported only for the current app and only for the zip file type. There
	 * is no retry here, and start times are left unchanged.
	 */
	private void ProcessWgtTask(Intent fileIntent){
		int nstatus = fileIntent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		int nDownLoadtype = fileIntent.getIntExtra("type", -1);
		String nAppid = fileIntent.getStringExtra("appid");
		if (nstatus == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
			StreamAppUtil.printTimeLine("Start App BY id:"
					+ nAppid);
			mActivity.downloadApplicationSucceed(nAppid);
		} else{
			Logger.d("StreamApp", "Failed File URL" + fileIntent.getStringExtra("url"));
			if (StreamAppManager.mCurrentStartAppid != null
					&& StreamAppManager.mCurrentStartAppid.compareTo(nAppid) == 0
					&& AppStreamUtils.CONTRACT_TYPE_ZIP_FILE == nDownLoadtype){
				Logger.d("StreamApp", "ProcessWgtTask Failed File URL" + fileIntent.getStringExtra("url"));
				AppInfoNode tmpNode = StreamAppManager.getInstance().getAppInfoByAppid(nAppid);
				if(tmpNode != null) {
					mActivity.downloadApplicationFailed(tmpNode.sAppName, nAppid);
				} else {
					mActivity.downloadApplicationFailed(null, nAppid);
				}
			}
		}
	}

	private void ProcessappListTask(Intent fileIntent) {
	}

	/**
	 * The receiver is created only once. While mMyBroadcastReceiver is non-null, later calls do
	 * nothing and do not replace the stored activity. The filter takes service results (the
	 * package name plus the contract action), the web app finish action and the error dialog click
	 * action.
	 */
	public void regServiceOperator(StreamAppMainActivity activity){
		if (mMyBroadcastReceiver == null){
			mActivity = activity;
			IntentFilter filter = new IntentFilter(activity.that.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
			final String webAppActivityFinishAction = mActivity.getPackageName()+".WebAppActivityFinish";
			filter.addAction(webAppActivityFinishAction);
			filter.addAction("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK");
			mMyBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent fileIntent) {
					String action = fileIntent.getAction();
					// The launcher closes itself only when it shows no app list and is not already
					// finishing.
					if (webAppActivityFinishAction.equals(action)){
						if(mActivity != null && !mActivity.bHasAppList && !mActivity.isFinishing()) {
							mActivity.finish();
						}
						return;
					} else if ("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK".equals(action)){
						String appid = fileIntent.getStringExtra("appid");
						if (!TextUtils.isEmpty(appid)){
							// 1: 重试, 0: 关闭
							int type = fileIntent.getIntExtra("type",0);
							if (1 == type){
								tryDownloadApp(appid,true);
							}else if (0 == type){
								onDownloadErrorDialogClickClose(appid);
							}
						}
						return;
					}
					// Anything else is a service result. The flag chooses the handler, three flags
					// share ProcessAppStreamTask, and unknown flags are ignored.
					String sType = fileIntent.getStringExtra("flag");
					int nstatus = fileIntent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
					StreamAppUtil.printTimeLine("OnReceive Flag :"
							+ sType + ";status=" + nstatus);
					Logger.e("IAN", "mMyBroadcastReceiver Flag " + sType + ";status=" + nstatus);
					if (sType.compareTo("wap2app_index") == 0 || sType.compareTo("appstream") == 0 || sType.compareTo("StreamAppWgt") == 0){
						ProcessAppStreamTask(fileIntent);
					}
					else if (sType.compareTo("BaseUpdata") == 0){
						ProcessBaseUpdata(fileIntent);
					}
					else if (sType.compareTo("appList") == 0){
						ProcessappListTask(fileIntent);
					}else if (sType.compareTo("appstreamjson") == 0){
						ProcessAppStreamJsonTask(fileIntent);
					}else if (sType.compareTo("icon") == 0){
						ProcessIconTask(fileIntent);
					}else if (sType.compareTo("StreamDownloadWap2appIndex") == 0){
						// With this flag, the app's download is scheduled again by id through the
						// normal path.
						String appid = fileIntent.getStringExtra("appid");
						startDownloadAppTaskByID(appid);
					}else if (sType.compareTo("StreamAppUpdata") == 0){
						ProcessWgtTask(fileIntent);
					}
				}
			};
			// Only this app sends these actions: the receiver is not exported where the platform allows it (13 and later).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mActivity.that.registerReceiver(mMyBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mActivity.that.registerReceiver(mMyBroadcastReceiver, filter);
			}
		}
	}

	/**
	 * Failures are only logged; a successful icon download needs no further step here.
	 */
	private void ProcessIconTask(Intent fileIntent) {
		int nstatus = fileIntent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		if (nstatus != AppStreamUtils.CONTRACT_STATUS_SUCCESS){
			Logger.d("StreamApp", "ICONDownLoad " + "Failed");

		}
	}

	/**
	 * Reads the whole file into a buffer sized by available() and deletes the file. It then
	 * decodes the bytes as UTF-8 and passes the text to the updater, if streamappUpdate has
	 * created one.
	 */
	private void ProcessUpdataStreamBaseJson(String sSavePath) {
		File file = null;
		file = new File(sSavePath);
		if (file.exists()) {
			// 将file文件转换成byte数组
			int len = 0;
			byte[] buf = null;
			FileInputStream fIn = null;
			try {
				fIn = new FileInputStream(file);
				len = fIn.available();
				buf = new byte[len];
				fIn.read(buf);
				fIn.close();
				file.delete();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			String sUpdataJson = null;
			try {
				sUpdataJson = new String(buf, "UTF-8");
				if (mUpdReceiver != null){
					mUpdReceiver.CheckStreamPlatformUpdata(sUpdataJson, mActivity.that);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	public String getIconLoaclPath(String appid){
		// Example: app id "abc" gives the stream-app root path followed by "icons/abc.png".
		return StringConst.STREAMAPP_KEY_ROOTPATH + "icons/" + appid+".png";
	}
	/**
	 * 应用图标缓存目录
	 * @return
	 */
	public String getIconLoaclfolder(){
		return DeviceInfo.sBaseFsRootPath + "icons/";
	}

	public IDownloadService getIDownloadService(){
		return mdownloadService;
	}

	/**
	 * First, a missing sitemap stops the request. When the app is in the list and the network
	 * download type for its size is 1, a non-wap2app app gets a package update instead of a
	 * stream.json task. When the app is not in the list but is installed, pages that failed
	 * earlier are downloaded again, and otherwise the app is launched. All other cases schedule
	 * the app task with the launch type and source id from the activity intent.
	 */
	public void startDownloadAppTaskByID(String nAppid){

		if(needDownloadSitemapJson(nAppid)) {
			return;
		}

		// Status 2 is set before any branch runs; onDownloadErrorDialogClickClose sets it back to
		// 0.
		AppStatus.setAppStatus(nAppid, 2);
		StreamAppUtil.printTimeLine("Down load App: " + nAppid);
		boolean needUpate = false;
		if (mActivity.bHasAppList) {
			AppInfoNode appinfo = mActivity.mStreamAppManager
					.getAppInfoByAppid(nAppid);
			if (appinfo != null ) {
				int type = NetworkUtils.getDownloadType(mActivity, appinfo.lApplicationSize);
				if (type==1){
					needUpate = true;
					if (BaseInfo.isWap2AppAppid(nAppid)) {
						needUpate = false;
					}else {
						addAppUpdataTaskByID(nAppid);
					}
				}
			}else{
				if(StreamAppUtil.checkAppisInstalledByID(nAppid)) {
					if(PageFailedHolder.getInstance().downloadPagesFailed(nAppid)) {
						try {
							mdownloadService.downloadPages(nAppid);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						return;
					}
					// 本地已安装，列表中找不到的应用，直接执行启动操作
					mActivity.mStreamAppManager.startStreamAppByID(nAppid, false,false);
					StreamAppUtil.printTimeLine("no applist StartApp By ID:" + nAppid);
					return;
				}
			}
		}
		try {
			// needUpate true means a package update was queued, so no stream.json task is
			// scheduled. The call is also skipped silently while the service is unbound.
			if (needUpate == false &&  mdownloadService != null) {
				Logger.d("download_manager","start stream.json "+nAppid);
				if (BaseInfo.useStreamAppStatistic(mActivity)){
					TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
					if(pt != null) {
						pt.point(0);
					}
				}
				// The first attempt's time is kept, so it anchors the five-second retry window
				// across later retries.
				if (!mStartDownloadAppTime.containsKey(nAppid)){
					mStartDownloadAppTime.put(nAppid,System.currentTimeMillis());
				}
				Logger.d("startDownloadAppTaskByID "+nAppid);
				Intent mIntent = mActivity.getIntent();
				String fromid= DataInterface.getStreamappFrom(mIntent);
				// Per-app timing for wap2app ids starts again from this attempt.
				if (BaseInfo.isWap2AppAppid(nAppid)){
					TestUtil.PointTimeExt.del(nAppid);
					TestUtil.PointTimeExt.point(nAppid);
				}
				mdownloadService.scheduleAppTask(nAppid, BaseInfo.getLaunchType(mIntent), fromid);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps each app id to the epoch milliseconds of the download attempt that anchors its retry
	 * window.
	 */
	public Map<String, Long> mStartDownloadAppTime = new HashMap<String,Long>();
	/**
	 * When statistics are on, it marks the retry point and creates it on first use, then updates
	 * or creates the stream-app point. A start of true resets the app's start time to now, which
	 * gives a user retry from the error dialog a new five-second window. A start of false keeps
	 * the old time. Example: start at 0, an automatic retry fails at 6000, and 6000 >= 5000, so
	 * failure is reported.
	 */
	public void tryDownloadApp(String appid,boolean start){
		if(BaseInfo.useStreamAppStatistic(mActivity)){
			if(TestUtil.PointTime.hasPointTime(TestUtil.START_STREAM_APP_RETRY)){
				TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY);
				pt.point(0);
			}else{
				TestUtil.PointTime.createPointTime(TestUtil.START_STREAM_APP_RETRY, 1);
				TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY);
				pt.point(0);
			}
			if(TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)){
				TestUtil.PointTime.updatePointTime(TestUtil.STREAM_APP_POINT);
			}else{
				TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
			}
		}
		if(start){
			mStartDownloadAppTime.put(appid,System.currentTimeMillis());
		}
		startDownloadAppTaskByID(appid);
	}

	public String getIconImageUrl(String nAppid){
		return DataInterface.getIconImageUrl(nAppid, StreamAppUtil.getDeviceScreenWidth(mActivity.that));
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Logger.e("IAN", "StreamApp_ServiceOperator onServiceConnected   " + StreamApp_ServiceOperator.this.toString());
		Logger.d("downloadmanager", "ServiceOperator onServiceConnected msSingleAppID="+msSingleAppID);
		// The proxy must be stored before the steps below, because all of them call the service.
		mdownloadService = IDownloadService.Stub.asInterface(binder);
		// With no app list, the launcher exists for one app. The delete flag first removes its
		// pending task and installed copy so the download starts from scratch.
		if(!mActivity.bHasAppList) {
		if (isStartDelete){
			//删除已安装的应用
			removeDownloadAppTaskByID(msSingleAppID);
			AppStreamUtils.removeInstalledApplication(mActivity.mStreamAppManager.renameInstalledApplication(msSingleAppID));
			isStartDelete = false;
		}
			startDownloadAppTaskByID(msSingleAppID);
		}
		if(mStreamAppUpdateTask != null) {
			mStreamAppUpdateTask.run();
			mStreamAppUpdateTask = null;
		}
	}

	/**
	 * The package URL is built from the app id and from the launch type and source taken from the
	 * activity intent. The "StreamAppUpdata" flag sends the result to ProcessWgtTask.
	 */
	public void addAppUpdataTaskByID(String nAppid){
		try {
			Intent mIntent = mActivity.that.getIntent();
			String fromid = DataInterface.getStreamappFrom(mIntent);
			String sUrl  = DataInterface.getWGTUrl(mActivity.that, nAppid, BaseInfo.getLaunchType(mIntent),fromid);
			mdownloadService.addWgtFileTask(nAppid,sUrl,0,"StreamAppUpdata");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing while the service is unbound.
	 */
	public void removeDownloadAppTaskByID(String nAppid){
		try {
			if (mdownloadService != null) {
				mdownloadService.removeAppTask(nAppid);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.e("IAN", "StreamApp_ServiceOperator onServiceDisconnected    " + StreamApp_ServiceOperator.this.toString());
	}

	/**
	 * While unbound, a Runnable that calls this method again is stored, replacing any earlier one,
	 * so one check runs after connection. Once bound, it builds the check URL from the package
	 * name, the version name and code (null and 0 if lookup fails), and the device id. It deletes
	 * any old update.json and queues its download under the "BaseUpdata" flag, unless the updater
	 * already has a downloaded APK. The result then goes to ProcessBaseUpdata and the updater.
	 */
	public void streamappUpdate(){
		if (mdownloadService == null) {
			//添加更新任务
			mStreamAppUpdateTask = new Runnable(){
				@Override
				public void run() {
					streamappUpdate();
				}
			};
			return;
		}
		String url = null;
		{ // every check builds its URL: a second check of the same operator would otherwise send none
			PackageManager pm = mActivity.that.getPackageManager();
			PackageInfo pi;
			String versionName = null;
			int versionCode = 0;
			try {
				pi = pm.getPackageInfo(mActivity.that.getPackageName(), 0);
				versionName = pi.versionName;
				versionCode = pi.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String imie = TelephonyUtil.getIMEI(mActivity.that);
			url = DataInterface.getCheckUpdateUrl(mActivity.that.getPackageName(), versionName, versionCode, imie);

			sUpdataJson = StringConst.STREAMAPP_KEY_ROOTPATH + "updata.json";
			File cacheDir = new File(sUpdataJson);
			if (cacheDir.exists()) {
				cacheDir.delete();
			}
		}
		if(mUpdReceiver == null){
			mUpdReceiver = new StreamApp_Updataer(mActivity.that);
		}
		if(!mUpdReceiver.checkLocakDownloadedAPK()) {
			try {
				mdownloadService.addSimpleFileTask(url, 1, sUpdataJson,"BaseUpdata");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only type 1 adds paging. Example: type 1, page 2, pageSize 20 gives
	 * "v2/apps/list?type=1&vb=<version code>&p=a&page=2&pageSize=20" after the base URL. Other
	 * types get the list without page parameters.
	 */
	public static String getListAppsUrl(int type,int page,int pageSize, Activity activity) {
		String listUrl = null;
		if (1 == type) {
			listUrl = StringConst.STREAMAPP_KEY_BASESERVICEURL()
					+ "v2/apps/list?type=" + type + "&vb="
					+ StreamAppUtil.getPackageVersionCode(activity) + "&p=a&page=" + page
					+ "&pageSize=" + pageSize;
		} else {
			listUrl = StringConst.STREAMAPP_KEY_BASESERVICEURL()
					+ "v2/apps/list?type=" + type + "&vb="
					+ StreamAppUtil.getPackageVersionCode(activity) + "&p=a";
		}
		return listUrl;
	}

	String url = null;
	/**
	 * Closing the error dialog drops the app's start time, so a later start gets a new window.
	 * When statistics are on and the point exists, it marks the point and commits it if the
	 * environment check passes. Any exception from the commit is swallowed. The status is then
	 * reset to 0. The splash page is closed in every case.
	 */
	public void onDownloadErrorDialogClickClose(String appid){
		mStartDownloadAppTime.remove(appid);
		if (BaseInfo.useStreamAppStatistic(mActivity) && TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)){
			if(appid != null) {
				TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
				pt.point();
				if (TestUtil.PointTime.checkCommitEnv(mActivity, appid, TestUtil.STREAM_APP_POINT)) {
					try {
						getIDownloadService().commitPointData0(appid,2,1,new StringBuilder().append("&pn="
								).append(DeviceInfo.sPackageName == null ? AndroidResources.packageName : DeviceInfo.sPackageName).toString());
					} catch (RemoteException e) {
						e.printStackTrace();
					}catch (Exception e){
					}
				}

				AppStatus.setAppStatus(appid, 0);
			}else{
				Logger.e("downloadApplicationFailed appid 不能为null的");
			}
		}
		StreamAppMainActivity.closeSplashPage(true);
	}
	/**
	 * Undoes the registration and binding. regServiceOperator must have run, because
	 * Context.unregisterReceiver throws IllegalArgumentException for a receiver that was never
	 * registered.
	 */
	public void unregServiceOperator(){
		Logger.d("download_manager", "download StreamApp_ServiceOperator unregServiceOperator");
		mActivity.that.unregisterReceiver(mMyBroadcastReceiver);
		mActivity.that.unbindService(StreamApp_ServiceOperator.this);
	}

	// wap2app应用首次启动且带有direct_page时, 沙盒中不存在sitemap.json则返回true
	private boolean needDownloadSitemapJson(String appId) {
		Intent intent = mActivity.getIntent();

		// Both the first-web flag and a direct_page extra are required. Only the extra's presence
		// is checked, not its value.
		boolean startFirstWeb = intent.getBooleanExtra("__start_first_web__", false);
		boolean isDirectPage = intent.hasExtra("direct_page") && BaseInfo.isWap2AppAppid(appId);

		// 仅wap2app应用处理
		if(startFirstWeb && isDirectPage) {
			String sitemapPath = AppStreamUtils.getSiteMapFilePath(appId);
			// Only the file's existence is checked; a sitemap already present lets the normal
			// download go ahead.
			if(!new File(sitemapPath).exists()) {
				return true;
			}
		}
		return false;
	}
}
