/*
 * Drives the download of one streamed app at a time through the shared DownloadTaskListManager
 * queue. scheduleAppTask enters at scheduleJsonTask. A wap2app id only fetches and unpacks an
 * index zip. Any other app loads or downloads its descriptor JSON into an AppInfo with PageInfo
 * and ResourceInfo children. Then, in order, it fetches the main page's index zip or its
 * resources, the page zip and the idle zip. Each finished stage calls sendDownloadFinishBroadcast,
 * and download callbacks re-enter the manager to start the next stage. mCurrentAppInfo, mPageInfo
 * and mSilentAppList hold state that these callbacks share.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.dcloud.appstream.util.PageFailedHolder;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.TestUtil.DCErrorInfo;
import io.dcloud.common.util.TestUtil.PointTime;
import io.dcloud.common.util.TestUtil.PointTimeExt;
import io.dcloud.streamdownload.DownloadTaskListManager.DownloadTaskInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

import org.json.JSONObject;

public class AppStreamTaskManager {
	/**
	 * Extra tag sent with page and whole-app broadcasts; STREAM_JSON_FLAG, built from it as
	 * "appstreamjson", tags the descriptor's broadcast and its download task.
	 */
	private static final String STREAM_FLAG = "appstream";
	public static final String STREAM_JSON_FLAG = STREAM_FLAG + "json";
	private static final String TAG = AppStreamTaskManager.class.getSimpleName();

	/**
	 * AppInfo parsed from the descriptor of the app now being handled. handleJson sets it; it is
	 * cleared when the descriptor file is missing, when another app is scheduled, or when this
	 * app's tasks are removed.
	 */
	private Context mContext;
	private AppInfo mCurrentAppInfo;
	/**
	 * Main page of the last descriptor handled in onStreamJsonCompleted. downloadZipPages falls
	 * back to it, and setCurrentPage reads it without a null check, so a descriptor must have been
	 * handled first.
	 */
	private PageInfo mPageInfo;

	public AppStreamTaskManager(Context context) {
		mContext = context;
	}

	/**
	 * Returns whether appid is a wap2app id, and only in that case schedules anything. It wipes
	 * the app's bundle data, then queues the index download at priority 0 with a timing point.
	 * scheduleJsonTask stops on true, and wap2AppIndexCallback calls this again with a changed
	 * host to retry.
	 */
	private boolean checkAndScheduleWap2AppTask(final String appid, final String appUrl, final String appFilePath,
			final Context cx, final String from) {
		boolean ret = BaseInfo.isWap2AppAppid(appid);
		LogUtils.debugDownloadMsg("AppStreamTaskManager checkAndScheduleWap2AppTask " + appid + ";" + ret);
		if (ret) {
			// 先删除已经下载的zip等文件
			deleteAppBundleData(appid);

			// wap2app , 从网站下载
			final String filePath = AppStreamUtils.getWap2AppIndexFilePath(appid);
			DownloadTaskInfo taskInfo = new DownloadTaskListManager.DownloadTaskInfo();
			taskInfo.url = appUrl;
			taskInfo.filePath = filePath;
			taskInfo.priority = 0;
			// The callback captures appid, cx and from so that a retry on another host can rebuild
			// the same task.
			taskInfo.callback = wap2AppIndexCallback(appid, appFilePath, cx, from);
			taskInfo.flag = "wap2app_index";
			taskInfo.appid = appid;
			taskInfo.needPoint = true;
			PointTimeExt.point(appid);
			DownloadTaskListManager.getInstance().scheduleTask(mContext, taskInfo);
		}

		return ret;
	}

	/**
	 * Does nothing when a shortcut named apn already exists, so repeated icon loads add no
	 * duplicate desktop entries.
	 */
	private void createShortCut(Context context, String appid, String apn,
			final Bitmap bmp, String clz, String args, JSONObject note) {
		if (ShortCutUtil.hasShortcut(context, apn)) {
			Logger.i(TAG, "alread has shortcut.");
			return;
		}
		ShortCutUtil.createShortcutToDeskTop(context, appid, apn, bmp, clz, note, true);
	}

	private void deleteAppBundleData(String appId) {
		AppStreamUtils.deleteAppBundleData(mContext, appId);
	}

	/**
	 * No idle zip URL means nothing more is to come, so the app directory is marked complete at
	 * once. A non-empty file already on disk returns without scheduling. Otherwise the zip is
	 * queued at PRIORITY_MIN. The first failure retries once with firstTry false; a second failure
	 * ends the chain with no broadcast.
	 */
	private void downloadIdleZip(final PageInfo pageInfo, final boolean firstTry) {
		if (pageInfo == null) {
			return;
		}
		String appid = pageInfo.getAppInfo().getAppid();
		String url = pageInfo.getmZipIdleUrl();
		if (TextUtils.isEmpty(url)) {
			StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(pageInfo.getAppid()));
			return ;
		}
		final String filePath = AppStreamUtils.getIdleZipFilePath(appid);
		final File f = new File(filePath);
		if (f.exists() && f.length() > 0) {
			return;
		}
		DownloadTaskInfo taskInfo = new DownloadTaskListManager.DownloadTaskInfo();
		taskInfo.url = pageInfo.getmZipIdleUrl();
		taskInfo.filePath = AppStreamUtils.getIdleZipFilePath(appid);
		taskInfo.priority = AppStreamUtils.PRIORITY_MIN;
		taskInfo.callback = new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String url, String filePath, String flag, int state, int errorCode) {
				// Callback parameter names differ across this class, but by position a fourth
				// argument of 2 marks a failed download in every zip callback here. The fifth
				// argument is a code that is 0 when nothing went wrong.
				if (state == 2) {
					// 首次失败重新下载一次
					if (firstTry) {
						downloadIdleZip(pageInfo, false);
					}
					return;
				}
				onIdleZipDownload(pageInfo);
			}
		};
		DownloadTaskListManager.getInstance().scheduleTask(mContext, taskInfo);
	}

	/**
	 * The callback logs a non-zero fifth-argument code, then always calls onStreamJsonCompleted.
	 * When mCurrentAppInfo is null, that method parses the file just written through handleJson.
	 */
	private DownloadTaskCallback generateStreamJsonCallback(final String appid) {
		return new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String url, String filePath, String flag, int state, int errorCode) {
				if (errorCode != 0) {
					LogUtils.debugDownloadMsg("AppStreamTaskManager generateStreamJsonCallback " + appid
							+ " appstream.json failed " + errorCode);
					PointTime.addErrorInfo(new DCErrorInfo(errorCode, 1));
				}
				onStreamJsonCompleted(mCurrentAppInfo, appid, url, filePath, false, errorCode);
			}
		};
	}

	/**
	 * Every resource task gets this callback. It forwards the arguments in order to the
	 * synchronized resourceCallback, so completions are handled one at a time.
	 */
	private DownloadTaskCallback generateStreamResourceCallback(final ResourceInfo resourceInfo) {
		return new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String url, String filePath, String extra, int errorCode, int state) {
				resourceCallback(resourceInfo, url, filePath, extra, errorCode, state);
			}
		};
	}

	/**
	 * Reads the app's manifest to get its display name and falls back to the appid. The fallback
	 * is used when the manifest cannot be opened, or when the text (decrypted if handleEncryption
	 * gives a result) is not valid JSON.
	 */
	private String getAppName(String appid) {
		String name = appid;
		FileInputStream stream = null;
		String manifest = null;
		try {
			String manifestPath = StorageUtils.getAppManifestPath(appid);
			stream = new FileInputStream(manifestPath);
			if (stream != null) {
				UnicodeInputStream is = new UnicodeInputStream(stream, Charset.defaultCharset().name());
				byte[] b = IOUtil.getBytes(is);
				manifest = new String(b);
				// A non-null result from handleEncryption replaces the raw text, which new
				// String(b) decoded with the platform default charset.
				String manifestSec = handleEncryption(b);
				if (manifestSec != null) {
					manifest = manifestSec;
				}
			}
			JSONObject json = null;
			try {
				json = new JSONObject(manifest);
				name = JSONUtil.getString(json, "name");
			} catch (Exception e) {
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.e("parseConfig error=" + e.getMessage());
			return name;
		} finally {
			IOUtil.close(stream);
		}
		return name;
	}

	/**
	 * Linear scan that returns the first task whose URL equals url, or null. url itself must not
	 * be null.
	 */
	private DownloadTaskInfo getInfoByUrl(String url, List<DownloadTaskInfo> taskInfoList) {
		for (DownloadTaskInfo info : taskInfoList) {
			if (url.equals(info.url)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Returns a fresh empty list when no app is current, so callers can loop without a null check.
	 */
	private List<PageInfo> getPageInfos() {
		return mCurrentAppInfo != null ? mCurrentAppInfo.getPageInfos() : new ArrayList<PageInfo>();
	}

	private List<ResourceInfo> getResourceInfos() {
		return mCurrentAppInfo != null ? mCurrentAppInfo.getResourceInfos() : new ArrayList<ResourceInfo>();
	}

	private String handleEncryption(byte[] b) {
		return BaseInfo.handleEncryption(mContext, b);
	}

	/**
	 * Turns the descriptor file into the current AppInfo. A missing file clears both fields and
	 * returns null. If the same app is already in memory, it is refreshed and reused, so in-memory
	 * resource status is kept. Otherwise the file is parsed again. On a parse failure the file is
	 * deleted, so the next scheduleJsonTask downloads a fresh copy; mCurrentAppInfo is left as it
	 * was in that case.
	 */
	private AppInfo handleJson(String filePath, String appid) {
		File file = new File(filePath);
		if (!file.exists()) {
			mCurrentAppInfo = null;
			mPageInfo = null;
			return null;
		}
		LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : find json file");
		AppInfo appInfo = null;
		if (mCurrentAppInfo != null && mCurrentAppInfo.getAppid().equals(appid)) {
			mCurrentAppInfo.refreshStatus(true);
			appInfo = mCurrentAppInfo;
		}
		if (appInfo == null) {
			appInfo = AppStreamUtils.parseAppJson(filePath, appid);
		}
		if (appInfo != null) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : parse json to appInfo succeed");
			mCurrentAppInfo = appInfo;
		} else {
			// A failed delete is retried once after a 5 ms sleep on the calling thread. If the
			// second try also fails, error code 11 in category 1 is recorded.
			boolean delete = file.delete();
			if (!delete) {
				// 首次删除失败，延时后再删除一次
				LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : 文件删除第一次失败");
				try {
					Thread.sleep(5);
					boolean deleteSeconds = file.delete();
					if (!deleteSeconds) {
						LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : 文件删除第二次失败");
						PointTime.addErrorInfo(new DCErrorInfo(11, 1));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		return appInfo;
	}

	/**
	 * Builds one task per distinct URL among the resources not yet done (status 1 is skipped). The
	 * callback stays bound to the first resource with that URL, which is why resourceCallback
	 * matches by URL across all resources.
	 */
	private List<DownloadTaskInfo> loadDownloadTasks(List<ResourceInfo> resourceInfos) {
		List<DownloadTaskInfo> taskInfoList = new ArrayList<DownloadTaskInfo>();
		for (ResourceInfo resourceInfo : resourceInfos) {
			if (resourceInfo.getStatus() == 1) {
				continue;
			}
			DownloadTaskInfo taskInfo = getInfoByUrl(resourceInfo.getUrl(), taskInfoList);
			if (taskInfo == null) {
				taskInfoList.add(makeupDownloadTaskInfo(resourceInfo));
			} else {
				// For a duplicate URL, the smaller priority value wins; resources with priorities
				// 3 and 1 on one URL yield a single task with priority 1.
				taskInfo.priority = Math.min(taskInfo.priority, resourceInfo.getPriority());
			}
		}
		return taskInfoList;
	}

	private DownloadTaskInfo makeupDownloadTaskInfo(ResourceInfo resourceInfo) {
		DownloadTaskInfo taskInfo = new DownloadTaskInfo();
		taskInfo.url = resourceInfo.getUrl();
		taskInfo.filePath = resourceInfo.getFilePath();
		taskInfo.priority = resourceInfo.getPriority();
		taskInfo.callback = generateStreamResourceCallback(resourceInfo);
		return taskInfo;
	}

	/**
	 * Unpacks the idle zip into the app's www directory. The broadcast carries the page zip URL
	 * and whichever status the unzip produced.
	 */
	private void onIdleZipDownload(PageInfo pageInfo) {
		if (pageInfo != null) {
			AppInfo appInfo = pageInfo.getAppInfo();
			if (appInfo != null) {
				String filePath = AppStreamUtils.getIdleZipFilePath(appInfo.getAppid());
				int status = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
				try {
					ZipUtils.upZipFile(new File(filePath),
							AppidUtils.getWWWFilePathByAppid(appInfo.getAppid()) + "/");
				} catch (ZipException e) {
					e.printStackTrace();
					status = AppStreamUtils.CONTRACT_STATUS_FAIL;
				} catch (IOException e) {
					e.printStackTrace();
					status = AppStreamUtils.CONTRACT_STATUS_FAIL;
				}
				// 解压失败时不标记完成，并删除该 zip，下次重新下载
				if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
					StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(pageInfo.getAppid()));
				} else {
					new File(filePath).delete();
				}
				AppStreamUtils.sendDownloadFinishBroadcast(mContext, pageInfo.getmZipPageUrl(), "", pageInfo.getAppid(),
						"stream_idle_zip", AppStreamUtils.CONTRACT_TYPE_IDLE_ZIP, status);
			}
		}
	}

	/**
	 * Runs once the main page's index zip is on disk. Statistics points 3 and 4 bracket the work
	 * when stream statistics are on.
	 */
	private void onIndexZipCompleted(final PageInfo mainPageInfo, String extra) {
		if (BaseInfo.useStreamAppStatistic(mContext)) {
			PointTime pt = PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
			if (pt != null) {
				pt.point(3);
			}
		}
		// checkDownloadFile yields the resources still missing. If none are missing, the page and
		// then the app are refreshed, and hasZip records whether a page zip URL exists. Otherwise
		// tasks are queued, and their callbacks finish the page through resourceCallback.
		List<ResourceInfo> resourceInfos = mainPageInfo.checkDownloadFile();
		if (resourceInfos.size() == 0) {
			if (refreshPageInfo(mainPageInfo)) {
				refreshAppInfo(mainPageInfo.getAppInfo(), extra, !TextUtils.isEmpty(mainPageInfo.getmZipPageUrl()),
						mainPageInfo);
			}
		} else {
			List<DownloadTaskInfo> taskInfoList = loadDownloadTasks(resourceInfos);
			if (!taskInfoList.isEmpty()) {
				LogUtils.debugStreamMsg("AppStreamTaskManager#scheduleResourcesTasks");
				DownloadTaskListManager.getInstance().scheduleTasks(mContext, taskInfoList);
			}
		}
		if (BaseInfo.useStreamAppStatistic(mContext)) {
			PointTime pt = PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
			if (pt != null) {
				pt.point(4);
			}
		}
	}

	// 对zip页面文件进行解压。
	private void onPageZipDownload(final PageInfo pageInfo) {

		// Handles a page zip that is on disk, whether just downloaded or found there.
		if (pageInfo != null) {
			pageInfo.unZipPageFile();
			List<ResourceInfo> resourceInfos = pageInfo.getResourceInfos();
			for (ResourceInfo resourceInfo : resourceInfos) {
				// Marking every resource of the page as done (status 1) makes loadDownloadTasks
				// skip them, so resumeDownload queues none of the files the zip supplied.
				resourceInfo.setStatus(1);
			}
			// resumeDownload reloads the descriptor. It either finishes the app or queues the
			// remaining resources; then success is broadcast and the idle zip is started with one
			// retry allowed.
			resumeDownload(pageInfo.getAppid());
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, pageInfo.getmZipPageUrl(), "", pageInfo.getAppid(),
					"stream_page_zip", AppStreamUtils.CONTRACT_TYPE_PAGE_ZIP, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
			downloadIdleZip(pageInfo, true);
		}
	}

	/**
	 * Passing no main page sends the completed case straight to marking the app directory
	 * complete, with no page or idle zip step.
	 */
	private void onStreamAppOver(AppInfo appInfo, String extra) {
		onStreamAppOver(appInfo, extra, false, null);
	}

	// 应用下载结束（成功或失败）的处理
	private void onStreamAppOver(AppInfo appInfo, String extra, boolean hasZip, PageInfo mainPageInfo) {
		// Reacts only to a final status. Status 1 chains to the page zip, to the idle zip if that
		// is the only zip, or to marking the app complete; each of these paths broadcasts success.
		// Status 2 broadcasts failure. Any other status does nothing.
		String appid = appInfo.getAppid();
		String url = appInfo.getUrl();
		String appPath = AppidUtils.getWWWFilePathByAppid(appInfo.getAppid());

		if (appInfo.getStatus() == 1) {// 应用下载完成
			LogUtils.debugStreamMsg("AppStreamTaskManager#refreshAppInfo : AppInfo download success : "
					+ appInfo.getUrl());
			if (mainPageInfo != null && !TextUtils.isEmpty(mainPageInfo.getmZipPageUrl())) {
				downloadZipPages(mainPageInfo, true);
			} else if (mainPageInfo != null && TextUtils.isEmpty(mainPageInfo.getmZipPageUrl())
					&& !TextUtils.isEmpty(mainPageInfo.getmZipIdleUrl())) {
				downloadIdleZip(mainPageInfo, true);
			} else {
				// The default extra "complete" is used only on the path that marks the app
				// finished without a further zip.
				if (TextUtils.isEmpty(extra)) {
					extra = "complete";
				}
				StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appInfo.getAppid()));
			}
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, appPath, appid, extra, AppStreamUtils.CONTRACT_TYPE_STREAM_APP, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
		} else if (appInfo.getStatus() == 2) { // 应用下载失败
			LogUtils.debugStreamMsg("AppStreamTaskManager#refreshAppInfo : AppInfo download fail : "
					+ appInfo.getUrl());
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, appPath, appid, extra, AppStreamUtils.CONTRACT_TYPE_STREAM_APP, AppStreamUtils.CONTRACT_STATUS_FAIL);
		}
	}

	private void onStreamJsonCompleted(AppInfo resultAppInfo, final String appid, String url, String filePath,
			boolean fromReq) {
		onStreamJsonCompleted(resultAppInfo, appid, url, filePath, fromReq, -1);
	}

	/**
	 * Loads the descriptor, or takes resultAppInfo, and starts the main page download. A null
	 * result broadcasts failure with errorCode, which is -1 from the overload without a code, and
	 * stops. Otherwise success is broadcast, statistics point 2 is recorded, and mPageInfo is set.
	 * mainPageInfo is used without a null check.
	 */
	private void onStreamJsonCompleted(AppInfo resultAppInfo, final String appid, String url, String filePath,
			boolean fromReq, int errorCode) {
		if (BaseInfo.useStreamAppStatistic(mContext)) {
			Logger.d("download_manager", "over stream.json ");
			PointTime pt = PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
			if (pt != null) {
				pt.point(1);
			}
		}
		AppInfo appInfo = resultAppInfo;
		if (appInfo == null) {
			appInfo = handleJson(filePath, appid);
		}
		if (appInfo == null) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#generateStreamJsonCallback : Json download fail");
			// 失败
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, appid, STREAM_JSON_FLAG,
					AppStreamUtils.CONTRACT_TYPE_STREAM_JSON, AppStreamUtils.CONTRACT_STATUS_FAIL, errorCode);
			return;
		}

		// 成功
		AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, appid, STREAM_JSON_FLAG,
				AppStreamUtils.CONTRACT_TYPE_STREAM_JSON, AppStreamUtils.CONTRACT_STATUS_SUCCESS);

		if (BaseInfo.useStreamAppStatistic(mContext)) {
			PointTime pt = PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
			if (pt != null) {
				pt.point(2);
			}
		}
		// With an index zip URL, an existing non-empty zip file is processed at once; otherwise it
		// is queued at PRIORITY_MIN. With no index zip, only the main page's own resources are
		// queued, not the whole app's.
		final PageInfo mainPageInfo = appInfo.getMainPageInfo();
		mPageInfo = mainPageInfo;
		if (!TextUtils.isEmpty(mainPageInfo.getZipUrl())) {
			String filepath = AppStreamUtils.getIndexZipFilePath(appid);
			File f = new File(filepath);
			if (f.exists() && f.length() > 0) {
				Log.d("streamdl", "存在zip下载");
				onIndexZipCompleted(mainPageInfo, null);
			} else {
				DownloadTaskInfo taskInfo = new DownloadTaskListManager.DownloadTaskInfo();
				taskInfo.url = mainPageInfo.getZipUrl();
				taskInfo.filePath = AppStreamUtils.getIndexZipFilePath(appid);
				taskInfo.priority = AppStreamUtils.PRIORITY_MIN;
				taskInfo.callback = new DownloadTaskCallback() {
					@Override
					public void onDownloadFinish(String url, String filePath, String extra, int errorCode, int state) {
						// A failed index zip records the fifth-argument code in category 2, marks
						// the main page failed (status 2) and broadcasts that result. No retry
						// follows.
						if (errorCode == 2) {
							PointTime.addErrorInfo(new DCErrorInfo(state, 2));
							mainPageInfo.setStatus(2);
							sendPageInfoBroadcast(mainPageInfo);
							return;
						}
						onIndexZipCompleted(mainPageInfo, extra);
					}
				};
				DownloadTaskListManager.getInstance().scheduleTask(mContext, taskInfo);
			}
		} else {
			List<DownloadTaskInfo> taskInfoList = loadDownloadTasks(mainPageInfo.getResourceInfos());
			if (!taskInfoList.isEmpty()) {
				LogUtils.debugStreamMsg("AppStreamTaskManager#scheduleResourcesTasks");
				DownloadTaskListManager.getInstance().scheduleTasks(mContext, taskInfoList);
			}
		}
	}

	/**
	 * The status slot carries errorCode as wap2AppIndexCallback left it. That value is 1 after a
	 * successful unzip, 2 when the download reported success but the file was empty or failed to
	 * unpack, or the original fourth argument when the fifth was non-zero.
	 */
	private void onWap2AppIndexZipCompleted(String appid, String appUrl, String appFilePath, int errorCode) {
		AppStreamUtils.sendDownloadFinishBroadcast(mContext, appUrl, appFilePath, appid, "wap2app_index",
				AppStreamUtils.CONTRACT_TYPE_WAP2APP_INDEX_ZIP, errorCode);
	}

	/**
	 * Uses mPageInfo as the main page, so an app finished from a resource callback still chains on
	 * to the page or idle zip.
	 */
	private boolean refreshAppInfo(AppInfo appInfo, String extra) {
		return refreshAppInfo(appInfo, extra, false, mPageInfo);
	}

	private boolean refreshAppInfo(AppInfo appInfo, String extra, boolean hasZip, PageInfo mainPageInfo) {
		// Only when refreshStatus(false) returns true does the end-of-app handling run; that same
		// boolean is returned to the caller.
		if (appInfo.refreshStatus(false)) {
			onStreamAppOver(appInfo, extra, hasZip, mainPageInfo);
			return true;
		}
		return false;
	}

	// 返回true 代表下载完成
	private boolean refreshPageInfo(PageInfo pageInfo) {
		// Returns true and broadcasts when the page has finished, whether it succeeded or failed;
		// an unfinished page returns false with nothing sent.
		if (pageInfo.refreshStatus(false)) {// 下载完成[包括成功或失败]
			sendPageInfoBroadcast(pageInfo); // 发送广播
			return true;
		}
		return false;
	}

	/**
	 * Sets every page of the app to basePriority, then re-prioritises the queued tasks for its
	 * unfinished resources. scheduleAppTask calls this with PRIORITY_MAX for the app being
	 * replaced.
	 */
	private void resetAppTaskPriority(AppInfo appInfo, int basePriority) {
		for (PageInfo pageInfo : appInfo.getPageInfos()) {
			pageInfo.setPriority(basePriority);
		}
		List<DownloadTaskInfo> taskInfoList = loadDownloadTasks(appInfo.getResourceInfos());
		if (!taskInfoList.isEmpty()) {
			DownloadTaskListManager.getInstance().resetTaskPriority(taskInfoList);
		}
	}

	private void resetPageTaskPriority(PageInfo pageInfo, int basePriority) {
		pageInfo.setPriority(basePriority);
		List<DownloadTaskInfo> taskInfoList = loadDownloadTasks(pageInfo.getResourceInfos());
		if (!taskInfoList.isEmpty()) {
			DownloadTaskListManager.getInstance().resetTaskPriority(taskInfoList);
		}
	}

	/**
	 * Acts only on the page whose URL equals url. A finished page has its result broadcast again
	 * and returns true. Otherwise it goes to PRIORITY_MIN, and each referring page goes to its
	 * refer priority plus one; a refer priority of 2 becomes 3.
	 */
	private boolean resetPageTaskPriority(PageInfo pageInfo, String url) {
		if (pageInfo.getUrl().equals(url)) {
			if (sendPageInfoBroadcast(pageInfo)) {
				return true;
			}
			resetPageTaskPriority(pageInfo, AppStreamUtils.PRIORITY_MIN);
			for (PageInfo referPageInfo : pageInfo.getReferPages()) {
				resetPageTaskPriority(referPageInfo, referPageInfo.getReferPriority() + 1);
			}
		}
		return false;
	}

	/**
	 * The first loop checks every resource of the current app whose URL matches. A resource that
	 * reports itself finished refreshes its page, and a finished page refreshes the app with
	 * mPageInfo as main page.
	 */
	private synchronized void resourceCallback(ResourceInfo resourceInfo, String url,
			String filePath, String extra, int errorCode, int state) {
		for (ResourceInfo resource : getResourceInfos()) {
			if (resource.getUrl().equals(url)) {
				if (resource.onDownloadFinish(errorCode)) {
					PageInfo pageInfo = resource.getPageInfo();
					if (refreshPageInfo(pageInfo)) {
						refreshAppInfo(pageInfo.getAppInfo(), extra);
					}
				}
			}
		}
		// The main page's resources are visited a second time. A non-zero fifth argument is
		// recorded in category 3. If the app finishes here, the page zip download starts, and
		// points 3 and 4 are recorded with 0 for point 4.
		if (mCurrentAppInfo != null) {
			List<ResourceInfo> resourceInfos = mCurrentAppInfo.getMainPageInfo().getResourceInfos();
			for (ResourceInfo resource : resourceInfos) {
				if (resource.getUrl().equals(url)) {
					if (state != 0) {
						PointTime.addErrorInfo(new DCErrorInfo(state, 3));
					}
					if (resource.onDownloadFinish(errorCode)) {
						PageInfo pageInfo = resource.getPageInfo();
						if (refreshPageInfo(pageInfo)) {
							if (refreshAppInfo(pageInfo.getAppInfo(), extra)) {
								downloadZipPages(pageInfo, true); // 下载页面zip包
								if (BaseInfo.useStreamAppStatistic(mContext)) {
									PointTime pt =
											PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
									if (pt != null) {
										pt.point(3);
										pt.point(4, 0L);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Wap2app ids stop after their index task is queued. If a parsed descriptor exists on disk, an
	 * unfinished app continues from it with code -1, and a finished app broadcasts success at
	 * once. With no usable descriptor, the bundle data is wiped and the JSON is downloaded at
	 * priority 0.
	 */
	private void scheduleJsonTask(String appid, String launchType, Context cx, String from) {
		// wap2app
		String wap2AppIndexUrl = AppStreamUtils.getWap2AppIndexUrl(appid, launchType, cx, from);
		boolean ret = checkAndScheduleWap2AppTask(appid, wap2AppIndexUrl, launchType, cx, from);
		if (ret) {
			return;
		}
		String url = AppStreamUtils.getJsonUrl(appid, launchType, cx, from);
		String filePath = AppStreamUtils.getJsonFilePath(appid);
		AppInfo appInfo = handleJson(filePath, appid);
		if (appInfo != null) {
			if (appInfo.getStatus() != 1) {
				onStreamJsonCompleted(appInfo, appid, url, filePath, false);
			} else {
				// 应用初始化完成。
				// 发送完成的广播。
				String rootUrl = appInfo.getUrl();

				String appPath = AppidUtils.getWWWFilePathByAppid(appid);
				// The whole-app success broadcast uses the descriptor's root URL and the www path,
				// the same values onStreamAppOver sends.
				AppStreamUtils.sendDownloadFinishBroadcast(mContext, rootUrl, appPath, appid,
						STREAM_FLAG, AppStreamUtils.CONTRACT_TYPE_STREAM_APP, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
			}
		} else {
			deleteAppBundleData(appid);
			LogUtils.debugDownloadMsg("AppStreamTaskManager scheduleJsonTask will download " + appid + " appstream.json");
			DownloadTaskInfo taskInfo = new DownloadTaskListManager.DownloadTaskInfo();
			taskInfo.url = url;
			taskInfo.filePath = filePath;
			taskInfo.priority = 0;
			taskInfo.callback = generateStreamJsonCallback(appid);
			taskInfo.flag = STREAM_JSON_FLAG;
			DownloadTaskListManager.getInstance().scheduleTask(mContext, taskInfo);
		}
	}

	/**
	 * Queues every unfinished resource of the app only when there is no main page or it has no
	 * page zip URL. When a page zip exists, onPageZipDownload marks its resources done instead.
	 */
	private synchronized void scheduleResourcesTasks(AppInfo appInfo) {
		if (mPageInfo == null || TextUtils.isEmpty(mPageInfo.getmZipPageUrl())) {
			List<DownloadTaskInfo> taskInfoList = loadDownloadTasks(appInfo.getResourceInfos());
			if (!taskInfoList.isEmpty()) {
				LogUtils.debugStreamMsg("AppStreamTaskManager#scheduleResourcesTasks");
				DownloadTaskListManager.getInstance().scheduleTasks(mContext, taskInfoList);
			}
		}
	}

	/**
	 * Chooses the main-page or plain-page broadcast type and returns true only for a finished
	 * page: status 1 for success, 2 for failure.
	 */
	private boolean sendPageInfoBroadcast(PageInfo pageInfo) {
		String appid = pageInfo.getAppid();
		String pageUrl = pageInfo.getUrl();
		String pageFilePath = pageInfo.getFilePath();
		int type = AppStreamUtils.CONTRACT_TYPE_STREAM_PAGE;
		if (pageInfo.isMainPage()) {
			type = AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE;
		}
		if (pageInfo.getStatus() == 1) {
			if (type == AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE) {
				// On first success of the main page of an app in the silent list, this stores a
				// "silent" launch type, fetches its icon and queues all its resources. It then
				// removes the appid, so this runs once per silent request.
				if (mSilentAppList.contains(appid)) {
					SP.setBundleData("pdr", appid + "LAUNCHTYPE", "silent");
					downloadWebAppIcon(appid, getAppName(appid));
					scheduleResourcesTasks(pageInfo.getAppInfo());
					mSilentAppList.remove(appid);
				}
				LogUtils.debugStreamMsg("AppStreamTaskManager#sendPageInfoBroadcast : Main PageInfo download success");
			}
			LogUtils.debugStreamMsg("AppStreamTaskManager#sendPageInfoBroadcast : download success pageUrl="
					+ pageUrl);
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, pageUrl, pageFilePath, appid, STREAM_FLAG, type,
					AppStreamUtils.CONTRACT_STATUS_SUCCESS);
			return true;
		}
		if (pageInfo.getStatus() == 2) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#refreshPageInfo : PageInfo download fail : "
					+ pageInfo.getUrl());
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, pageUrl, pageFilePath, appid, STREAM_FLAG, type,
					AppStreamUtils.CONTRACT_STATUS_FAIL);
			return true;
		}
		return false;
	}

	/**
	 * Callback for the wap2app index zip. A fifth argument of 0 means the download went through:
	 * errorCode is preset to 2 and becomes 1 only if a non-empty file unpacks without an
	 * IOException.
	 */
	private DownloadTaskCallback wap2AppIndexCallback(final String appid, final String appFilePath, final Context cx,
			final String from) {
		return new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String appUrl, String filePath, String extra, int errorCode, int state) {
				boolean isUnzipData = false;
				if (state == 0) {
					errorCode = 2;
					File file = new File(filePath);
					if (file.exists() && file.length() > 0) {
						try {
							ZipUtils.upZipFile(file, AppidUtils.getWWWFilePathByAppid(appid) + "/");
							errorCode = 1;
						} catch (IOException e) {
							isUnzipData = true;
							e.printStackTrace();
						}
					}
					// The zip is deleted whether or not unpacking worked, so only the unpacked
					// files remain.
					file.delete();
				}
				
				// If the result is not 1 and the host can be changed, the download is retried on
				// the new host; that call wipes bundle data again. Otherwise the final result is
				// broadcast, and failures record 14 for an unpack error or the fifth argument in
				// category 4.
				if (errorCode != 1 && StringConst.canChangeHost(appUrl)) {
					String newWap2AppUrl = StringConst.changeHost(appUrl);
					checkAndScheduleWap2AppTask(appid, newWap2AppUrl, filePath, cx, from);
				} else {
					if (errorCode != 1) {
						LogUtils.debugDownloadMsg("AppStreamTaskManager wap2AppIndexCallback " + appid + 
								" wap2app_index.zip failed " + state);
						PointTime.addErrorInfo(new DCErrorInfo((isUnzipData ? 14 : state), 4));
					}
					onWap2AppIndexZipCompleted(appid, appUrl, filePath, errorCode);
				}
			}
		};
	}

	/**
	 * Builds the icon URL from the screen width in pixels and loads it on the MessageHandler queue
	 * with Universal Image Loader. A loaded bitmap becomes a desktop shortcut only when a BaseInfo
	 * flag for this context is set. A failed load retries on a changed host with the same
	 * listener.
	 */
	public void downloadWebAppIcon(final String appid, final String appName) {
		final String urlString =
				DataInterface.getIconImageUrl(appid, "" + mContext.getResources().getDisplayMetrics().widthPixels);
		MessageHandler.sendMessage(new MessageHandler.IMessages() {
			@Override
			public void execute(Object pArgs) {
				ImageLoader.getInstance().loadImage(urlString, new ImageLoadingListener() {

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {
						if (BaseInfo.isForQihooHelper(mContext)) {
							createShortCut(mContext, appid, appName, bitmap,
									"io.dcloud.appstream.StreamAppListFakeActivity", "", null);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						if (StringConst.canChangeHost(imageUri)) {
							String newIconUrl = StringConst.changeHost(imageUri);
							ImageLoader.getInstance().loadImage(newIconUrl, this);
						}
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
				});
			}
		}, null);
	}

	/**
	 * A null pageInfo falls back to mPageInfo, and the callback reads mPageInfo when it runs, not
	 * when the task is scheduled. With no page zip URL nothing happens. A first failure retries
	 * once. A second failure marks the page failed, broadcasts, and stores its appid in
	 * PageFailedHolder. Success unpacks the zip and resets the holder to "".
	 */
	public void downloadZipPages(final PageInfo pageInfo, final boolean firstTry) {
		if (null == pageInfo && null == mPageInfo) {
			return;
		}
		PageInfo sPageInfo = pageInfo;
		if (null == pageInfo) {
			sPageInfo = mPageInfo;
		}

		String appid = sPageInfo.getAppInfo().getAppid();
		String url = sPageInfo.getmZipPageUrl();
		if (TextUtils.isEmpty(url)) {
			return;
		}
		final String filePath = AppStreamUtils.getPagesZipFilePath(appid);
		final File f = new File(filePath);
		// 已经下载了，也需要走一遍流程来入一下解压、广播和状态机的维护啊。
		if (f.exists() && f.length() > 0) {
			// A zip already on disk goes straight to onPageZipDownload, with no new task queued.
			onPageZipDownload(sPageInfo);
		} else {
			DownloadTaskInfo taskInfo = new DownloadTaskListManager.DownloadTaskInfo();
			taskInfo.url = sPageInfo.getmZipPageUrl();
			taskInfo.filePath = AppStreamUtils.getPagesZipFilePath(appid);
			taskInfo.priority = AppStreamUtils.PRIORITY_MIN;
			taskInfo.callback = new DownloadTaskCallback() {
				@Override
				public void onDownloadFinish(String url, String filePath, String extra, int errorCode, int state) {
					if (errorCode == 2) {
						// 首次失败重新下载一次
						if (firstTry) {
							if (null == pageInfo) {
								downloadZipPages(mPageInfo, false);
							} else {
								downloadZipPages(pageInfo, false);
							}
						} else {
							if (null == pageInfo) {
								mPageInfo.setStatus(2);
								sendPageInfoBroadcast(mPageInfo);

								PageFailedHolder.getInstance().setAppid(mPageInfo.getAppid());
							} else {
								pageInfo.setStatus(2);
								sendPageInfoBroadcast(pageInfo);

								PageFailedHolder.getInstance().setAppid(pageInfo.getAppid());
							}
						}
						return;
					}
					if (null == pageInfo) {
						onPageZipDownload(mPageInfo);
					} else {
						onPageZipDownload(pageInfo);
					}

					PageFailedHolder.getInstance().setAppid("");
				}
			};
			DownloadTaskListManager.getInstance().scheduleTask(mContext, taskInfo);
		}
	}

	/**
	 * The result comes from mCurrentAppInfo alone and is null when no app is current; appid does
	 * not select anything.
	 */
	public String getCurrentAppRootUrl(String appid) {
		return (mCurrentAppInfo != null) ? mCurrentAppInfo.getUrl() : null;
	}

	public boolean isExitsInSilents(String appid) {
		// A null or blank appid is never treated as silent.
		if (appid == null || "".equals(appid.trim())) {
			return false;
		}
		if (mSilentAppList != null) {
			return mSilentAppList.contains(appid);
		}
		return false;
	}

	// 移除一个流应用的任务
	// 0.首先获取json的路径
	// 1.通过读取json，获取任务列表
	// 2.获取task信息
	// 3.移除task
	public void removeAppTask(String appid) {
		// The descriptor is parsed directly, not through handleJson, so mCurrentAppInfo stays null
		// for this app. Only tasks for resources not yet done are removed from the queue.
		String jsonPath = AppStreamUtils.getJsonFilePath(appid);
		if (mCurrentAppInfo != null && mCurrentAppInfo.getAppid().equals(appid)) {
			mCurrentAppInfo = null;
		}
		AppInfo appInfo = AppStreamUtils.parseAppJson(jsonPath, appid);
		if (appInfo != null) {
			List<DownloadTaskInfo> taskInfoList = loadDownloadTasks(appInfo.getResourceInfos());
			if (!taskInfoList.isEmpty()) {
				LogUtils.debugStreamMsg("AppStreamTaskManager#removeAppTask");
				DownloadTaskListManager.getInstance().removeTask(taskInfoList);
			}
		}
	}

	// 重启下载任务。
	public void resumeDownload(String appid) {
		// handleJson either reuses the in-memory app or parses the file, and refreshStatus(true)
		// runs again before the status check. A complete app goes to onStreamAppOver without a
		// main page, which marks it complete; an incomplete one has its resources queued.
		String filePath = AppStreamUtils.getJsonFilePath(appid);
		AppInfo appInfo = handleJson(filePath, appid);
		if (appInfo != null) {
			appInfo.refreshStatus(true);
			if (appInfo.getStatus() == 1) {
				onStreamAppOver(appInfo, STREAM_FLAG);
			} else {
				scheduleResourcesTasks(appInfo);
			}
		} else {
			Logger.e("resumeDownload", "appInfo为空，请查看数据信息是否正确");
		}
	}

	public void scheduleAppTask(String appid, String launchType, String from) {
		// Switching to another app re-prioritises the old app's tasks to PRIORITY_MAX and drops it
		// before this appid's descriptor is handled. Scheduling the same app again keeps its
		// in-memory state for handleJson to reuse.
		if (mCurrentAppInfo != null) {
			if (!mCurrentAppInfo.getAppid().equals(appid)) {
				LogUtils.debugStreamMsg("AppStreamTaskManager#setCurrentApp : reset former app task priority");
				resetAppTaskPriority(mCurrentAppInfo, AppStreamUtils.PRIORITY_MAX);
				mCurrentAppInfo = null;
			}
		}
		LogUtils.debugStreamMsg("AppStreamTaskManager#setCurrentApp appid=" + appid);
		scheduleJsonTask(appid, launchType, mContext, from);
	}

	/**
	 * Appids whose main-page success must trigger the silent setup in sendPageInfoBroadcast. Each
	 * entry is removed once handled.
	 */
	ArrayList<String> mSilentAppList = new ArrayList<String>();

	/** 当前操作的appid **/
	public void setCurrentAppSilentDownload(String appid) {
		// The list is rebuilt if null, and an appid already present is not added twice.
		if (mSilentAppList == null) {
			mSilentAppList = new ArrayList<String>();
		}
		if (!isExitsInSilents(appid)) {
			mSilentAppList.add(appid);
		}
	}

	/**
	 * If the main page has a page zip URL but no non-empty zip on disk, the zip is scheduled and
	 * true is returned. Otherwise the main page and then every page are checked against url for a
	 * broadcast or priority change, and the result is false on each of these paths.
	 */
	public boolean setCurrentPage(String url) {
		String filePath = AppStreamUtils.getPagesZipFilePath(mPageInfo.getAppid());
		File file = new File(filePath);
		boolean isHasPageZip = (file.exists() && file.length() > 0);
		if (!TextUtils.isEmpty(mPageInfo.getmZipPageUrl()) && !isHasPageZip) {
			downloadZipPages(mPageInfo, true);
			return true;
		}
		List<PageInfo> pageInfoList = getPageInfos();
		if (mCurrentAppInfo != null) {
			if (resetPageTaskPriority(mCurrentAppInfo.getMainPageInfo(), url)) {
				return false;
			}
		}
		for (PageInfo pageInfo : pageInfoList) {
			if (resetPageTaskPriority(pageInfo, url)) {
				return false;
			}
		}
		return false;
	}

}
