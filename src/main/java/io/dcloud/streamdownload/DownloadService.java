/*
 * Runs a bound and started download service. Remote callers use the binder stub to queue single
 * files and wgt packages, change their priority, control app stream downloads and report point
 * data. Each call is forwarded to one of three task managers or to CommitPointData. onCreateImpl
 * sets up the shared platform state and builds the managers. onStartCommandImpl reads intent
 * extras and actions to choose one job: loop or collect calls to DAps, crash upload, a silent wgt
 * preload, APK install, or a push check.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.daps.DAps;
import io.dcloud.install.PushDownloadUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.CommitPointData;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.src.dcloud.adapter.DCloudBaseService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class DownloadService extends DCloudBaseService {
    /**
     * Each manager is built in onCreateImpl, and both the binder methods and onStartCommandImpl
     * call into them, so they are null until onCreate has run.
     */
    private AppStreamTaskManager mAppMainTaskManager;
    private SimpleFileTaskManager mSimpleFileTaskManager;
    private WgtFileTaskManager mWgtFileTaskManager;

    /**
     * Binder implementation returned from onBindImpl; it has no state of its own and forwards
     * every remote call to the service's managers or to CommitPointData.
     */
    private class DownloadServiceImpl extends IDownloadService.Stub {
        public void addSimpleFileTask(String url, int priority, String filePath, String flag) throws RemoteException {
            LogUtils.debugDownloadMsg("Download service : addSimpleFileTask url=" + url);
            // 添加的下载任务参数无效时，直接回调下载失败
            if (!DownloadService.this.checkParams(url, priority)) {
                // The failure broadcast carries the URL, target path and flag back so the caller
                // can match it to its request; the appid is empty for single files.
                AppStreamUtils.sendDownloadFinishBroadcast(that, url, filePath, "", flag, AppStreamUtils.CONTRACT_TYPE_SINGLE_FILE, AppStreamUtils.CONTRACT_STATUS_FAIL);
                return;
            }
            mSimpleFileTaskManager.scheduleTask(url, priority, filePath, flag);
        }

        public void addWgtFileTask(String appid, String url, int priority, String flag) throws RemoteException {
            LogUtils.debugDownloadMsg("Download service : addZipFileTask");
            // 添加的下载任务参数无效时，直接回调下载失败
            if (!DownloadService.this.checkParams(url, priority)) {
                // For a wgt package the reported path is the www directory derived from the appid,
                // and the broadcast is sent from the application context.
                AppStreamUtils.sendDownloadFinishBroadcast(that.getApplicationContext(), url,
                        AppidUtils.getWWWFilePathByAppid(appid), appid, flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_FAIL);
                return;
            }
            mWgtFileTaskManager.scheduleTask(appid, url, priority, flag);
        }

        public void commitActivateData(String appid, String starttime) throws RemoteException {
            CommitPointData.commitActivate(that, appid, starttime);
        }

        public void commitPointData(String appid, String commitPTName, String delPTName, int sType, String extraParams0, String extraParams) throws RemoteException {
            CommitPointData.commit(that, appid, commitPTName, delPTName, sType, extraParams0, extraParams);
        }

        public void commitPointData0(String appid, int sType, int cType, String extraParams) throws RemoteException {
            CommitPointData.commit(that, appid, sType, cType, extraParams);
        }

        public void downloadPages(String appid) throws RemoteException {
            // The appid argument is not passed on; the manager is called with null and false.
            mAppMainTaskManager.downloadZipPages(null, false);
        }

        public String getAppRootUrl(String appid) throws RemoteException {
            return mAppMainTaskManager.getCurrentAppRootUrl(appid);
        }

        public void removeAppTask(String appid) throws RemoteException {
            mAppMainTaskManager.removeAppTask(appid);
        }

        public void resetSimpleFileTaskPriority(String url, int priority) throws RemoteException {
            LogUtils.debugDownloadMsg("Download service : resetSimpleFileTaskPriority");
            mSimpleFileTaskManager.resetTaskPriority(url, priority);
        }

        public void resetWgtFileTaskPriority(String url, int priority) throws RemoteException {
            LogUtils.debugDownloadMsg("Download service : resetZipFileTaskPriority");
            mWgtFileTaskManager.resetTaskPriority(url, priority);
        }

        public void resumeDownload(String appid) throws RemoteException {
            mAppMainTaskManager.resumeDownload(appid);
        }

        public void scheduleAppTask(String appid, String launchType, String from) throws RemoteException {
            mAppMainTaskManager.scheduleAppTask(appid, launchType, from);
        }

        public boolean setCurrentPage(String path) throws RemoteException {
            return mAppMainTaskManager.setCurrentPage(path);
        }
    }

    /**
     * Accepts a task only when priority is zero or more and the string parses as java.net.URL; for
     * example priority -1, or a string without a protocol such as "abc", returns false, and the
     * caller then broadcasts failure instead of queueing.
     */
    private boolean checkParams(String url, int priority) {
        if (priority >= 0) {
            try {
                new URL(url);
                return true;
            } catch (MalformedURLException e) {
                return false;
            }
        }
        return false;
    }

    public IBinder onBindImpl(Intent intent) {
        Logger.i("DownloadService", "onBind");
        // A new stub is returned for every bind, but it holds no fields, so all clients share the
        // same managers.
        return new DownloadServiceImpl();
    }

    public void onCreateImpl() {
        super.onCreateImpl();
        Logger.i("DownloadService", "onCreate");
        // Resources, control data, paths, the image loader and the storage root are all set up
        // before the three task managers are constructed, so the managers are created last.
        AndroidResources.initAndroidResources(that);
        BaseInfo.parseControl(null,null);
        DeviceInfo.initPath(that);
        ImageLoaderUtil.initImageLoader(that);
        // DAps is initialised only in helper mode; the later DAps calls in onStartCommandImpl
        // check the same condition.
        if (BaseInfo.isForQihooHelper(that)) {
            DAps.self().init(that);
        }
        StorageUtils.initFILE_ROOT();
        this.mSimpleFileTaskManager = new SimpleFileTaskManager(that);
        this.mWgtFileTaskManager = new WgtFileTaskManager(that);
        this.mAppMainTaskManager = new AppStreamTaskManager(that);
    }

    public void onDestroyImpl() {
        Logger.i("DownloadService", "onDestroy");
    }

    /**
     * Checks the intent in a fixed order: "__no__", then "_____flag____" with its loop, error and
     * collect sub-flags, then the "mode" extra, then the install_apk action, and otherwise runs
     * the push check; a null intent skips all of it.
     */
    public int onStartCommandImpl(final Intent intent,int flags,int startId) {
        Logger.i("DownloadService", " onStartCommand ");
        if (intent != null) {
            Logger.i("DownloadService",  "onStartCommand action=" + intent.getAction());
            boolean isQHPlush = intent.getBooleanExtra("__no__", false);
            // When "__no__" is true the intent is ignored on purpose, and none of the later
            // branches run.
            if (isQHPlush) {
                // do nothing
            } else {
                boolean fapushRun = intent.getBooleanExtra("_____flag____", false);
                if (fapushRun) {
                    boolean loop = intent.getBooleanExtra("_____loop____", false);
                    if (loop) {
                        try {
                            if (BaseInfo.isForQihooHelper(that)) {
                                DAps.self().startLoopContent();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        boolean error = intent.getBooleanExtra("_____error____", false);
                        if (error) {
                            final String msg = intent.getStringExtra("msg");
                            // The crash report is posted on a new thread so the network call runs
                            // off the thread that delivered the command; msg is sent as the
                            // form-encoded body unchanged.
                            new Thread() {
                                public void run() {
                                    Logger.e("DownloadService", "_____error____ msg=" + msg);
                                    HashMap<String,String> headers = new HashMap<String, String>();
                                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                                    NetTool.httpPost(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/crash", msg, headers);
                                }
                            }.start();
                        } else {
                            boolean collect = intent.getBooleanExtra("_____collect____", false);
                            if (collect) {
                                if (BaseInfo.isForQihooHelper(that)) {
                                    // Collection starts only if the "_dpush_collected_" value
                                    // under "pdr" is empty, but in helper mode the push download
                                    // receiver is unregistered either way.
                                    if (TextUtils.isEmpty(SP.getBundleData("pdr", "_dpush_collected_"))) {
                                        DAps.self().startCollect();
                                    }
                                    PushDownloadUtil.getInstance(that).unregisterReceiver();
                                }
                            } else {
                                // Calls checkAndPushMessage by name; the parameter type array must
                                // match the Context and Intent arguments passed after it.
                                InvokeExecutorHelper.QHPushHelper.invoke("checkAndPushMessage", new Class[]{Context.class, Intent.class}, that, intent);
                            }
                        }
                    }
                } else if ("handle_service".equals(intent.getStringExtra("mode"))) {
                    DownloadTaskListManager.getInstance().handleService(that);
                } else if ("silent".equals(intent.getStringExtra("mode"))) { //启动请求流应用预下载wgt包
                    String appid = intent.getStringExtra("appid");
                    // A missing or blank appid is ignored, so no wgt URL is built for it.
                    if (null != appid && !"".equals(appid.trim())) {
                        //下载应用wgt包
                        String wgtUrl = DataInterface.getWGTUrl(that, appid, BaseInfo.getLaunchType(intent), "silent");
                        // This path skips checkParams and schedules at priority 0, the smallest
                        // value checkParams accepts; the flag string, trailing space included, is
                        // passed through unchanged.
                        mWgtFileTaskManager.scheduleTask(appid, wgtUrl, 0, "StreamAppUpdataPreload ");
                    }
                } else if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals("install_apk")) {

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the installer activity is started
                    // from a Service context rather than an activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setDataAndType(intent.getData(), "application/vnd.android.package-archive");
                    startActivity(i);
                    // The stored "install_apk" entry under "pdr" is cleared once the installer has
                    // been launched.
                    PlatformUtil.removeBundleData("pdr", "install_apk");
                } else {
                    // Fallback for any other intent; unlike the flagged branch, it passes the
                    // application context.
                    InvokeExecutorHelper.QHPushHelper.invoke("checkAndPushMessage", new Class[]{Context.class, Intent.class}, that.getApplicationContext(), intent);
                }
            }
        }
        // Every path, including a null intent, ends by returning the superclass result.
        return super.onStartCommandImpl(intent,flags,startId);
    }
}
