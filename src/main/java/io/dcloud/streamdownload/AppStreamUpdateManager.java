package io.dcloud.streamdownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.streamdownload.utils.AppStreamUpdateUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Smart update of a stream app: asks the server whether an update waits, downloads the update
 * package into the app folder (<root>/apps/<appid>/update.wgt for a full package, update.wgtu for a
 * diff package) and applies it later through W2APreUpdate.implementUpdate.
 */
public class AppStreamUpdateManager {
	private static final String UPDATE_WGT = "update.wgt";
	private static final String UPDATE_WGTU = "update.wgtu";

	public interface CheckUpdateCallback {
		/** result: the server's smart-update JSON, or null when the request failed; key: the appid. */
		void onCheckUpdate(String result, String key);
	}

	public interface UpdateFileDownloadCallback {
		/** Called on the main thread once every file has been tried. */
		void onUpdateFileDownload();
	}

	private static Handler sMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * launcherData, from and sitemapVer are not sent: the check URL carries the appid, the version
	 * and the update file names (AppStreamUpdateUtils adds the template version and the launcher).
	 */
	public static void requestCheckUpdate(Context context, final String appid, String version, String launcherData,
			final CheckUpdateCallback callback, String from, String sitemapVer) {
		final String url = AppStreamUpdateUtils.getCheckUpdateUrl((Activity) context, appid, version, UPDATE_WGT, UPDATE_WGTU);
		new Thread() {
			public void run() {
				byte[] data = NetTool.httpGet(url);
				final String result = data == null ? null : new String(data, StandardCharsets.UTF_8);
				LogUtils.debugDownloadMsg("AppStreamUpdateManager check update " + appid + " : " + result);
				sMainHandler.post(new Runnable() {
					public void run() {
						callback.onCheckUpdate(result, appid);
					}
				});
			}
		}.start();
	}

	public static void downloadUpdateFile(Context context, String url, String filePath, UpdateFileDownloadCallback callback) {
		downloadFiles(new String[] { url }, new String[] { filePath }, callback);
	}

	/**
	 * Downloads urls[i] to files[i]. type 0 (full, update.wgt) or 1 (diff, update.wgtu) says which
	 * package the first file is; a package of the other type left from an earlier update is removed
	 * so that only the new one waits for implementUpdate.
	 */
	public static void downloadUpdateFile(Context context, String appid, String[] urls, String[] files, String oldVersion,
			String newVersion, int type, UpdateFileDownloadCallback callback) {
		LogUtils.debugDownloadMsg("AppStreamUpdateManager update " + appid + " " + oldVersion + " -> " + newVersion);
		new File(getUpdateFilePath(appid, type == AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT ? AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGTU : AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT)).delete();
		downloadFiles(urls, files, callback);
	}

	public static boolean needImplementUpdate(String appid) {
		return new File(getUpdateFilePath(appid, AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT)).exists() || new File(getUpdateFilePath(appid, AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGTU)).exists();
	}

	/** Applies the waiting update package to www/ and removes it. */
	public static void implementUpdate(String appid) {
		for (int type = AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT; type <= AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGTU; type++) {
			String path = getUpdateFilePath(appid, type);
			if (new File(path).exists()) {
				W2APreUpdate.implementUpdate(appid, path, type);
				new File(path).delete();
				return;
			}
		}
	}

	public static void sendAppUpdateBroadcast(String appid) {
		Context context = DeviceInfo.sApplicationContext;
		Intent intent = new Intent(context.getPackageName() + ".streamapp.update");
		intent.putExtra("appid", appid);
		context.sendBroadcast(intent);
	}

	private static String getUpdateFilePath(String appid, int type) {
		return AppidUtils.getAppFilePathByAppid(appid) + "/" + (type == AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT ? UPDATE_WGT : UPDATE_WGTU);
	}

	private static void downloadFiles(final String[] urls, final String[] files, final UpdateFileDownloadCallback callback) {
		new Thread() {
			public void run() {
				for (int i = 0; i < urls.length && i < files.length; i++) {
					download(urls[i], files[i]);
				}
				sMainHandler.post(new Runnable() {
					public void run() {
						callback.onUpdateFileDownload();
					}
				});
			}
		}.start();
	}

	/** Downloads into <file>.tmp and renames it, so the file exists only when complete. */
	private static void download(String url, String filePath) {
		byte[] data = NetTool.httpGet(url);
		try {
			if (data != null) {
				DHFile.writeFile(new ByteArrayInputStream(data), filePath + ".tmp");
				DHFile.rename(filePath + ".tmp", filePath);
			}
		} catch (IOException e) {
			LogUtils.debugDownloadMsg("AppStreamUpdateManager download failed " + url + " " + e);
		}
	}
}
