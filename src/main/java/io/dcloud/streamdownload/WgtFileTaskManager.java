/*
 * Schedules the download of an app's install.wgt package and unpacks it into the app's www
 * directory when it finishes. scheduleTask skips the download and reports success at once when the
 * app folder already carries a completion marker. Otherwise it queues a DownloadTaskInfo whose
 * callback comes from generateWgtCallback. That callback unzips the package, writes the marker on
 * success and broadcasts the outcome. On failure it deletes both www and the package. For one
 * preload flag it also marks the app for a silent launch and fetches its icon so a desktop
 * shortcut can be created.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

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
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipException;

import org.json.JSONObject;

public class WgtFileTaskManager {
		
	private static final String WGT_FILE_NAME = "install.wgt";
	
	private Context mContext;
	
	public WgtFileTaskManager(Context context) {
		mContext = context;
	}

	private void createShortCut(Context context, String appid, String appName, Bitmap iconBitmap, String shortcutLaunchClassName, String shortCutDuration, JSONObject shortcutIntent) {
		// Existing shortcuts are matched by app name, not appid.
		if(ShortCutUtil.hasShortcut(context, appName)) {
			Logger.i("alread has shortcut.");
		} else {
			ShortCutUtil.createShortcutToDeskTop(context, appid, appName, iconBitmap, shortcutLaunchClassName, shortcutIntent, true);
		}

	}
	
	private DownloadTaskCallback generateWgtCallback(final String appid, final String flag) {
		return new DownloadTaskCallback() {
			
			@Override
			public void onDownloadFinish(String url, String filePath, String flag, int code, int rawStatus) {
				LogUtils.debugDownloadMsg( "ZipFileTaskManager#zip download finish callback");
				String wwwPath = AppidUtils.getWWWFilePathByAppid(appid);
				// For code 2 the unzip is skipped and the code is passed through as the broadcast
				// status.
				if (code == 2) {
					AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, wwwPath, appid, flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, code);
					return;
				}
				File file = new File(filePath);
				File web2appPath = new File(wwwPath);
				try {
					ZipUtils.upZipFile(new File(filePath), wwwPath + "/");
					// The literal ends with a space, so only a flag with that exact trailing space
					// matches.
					if ("StreamAppUpdataPreload ".equals(flag)) {
						SP.setBundleData("pdr", appid + "LAUNCHTYPE", "silent");
						downloadWebAppIcon(appid, getAppName(appid));
					}
				} catch (ZipException e) {
					// No completion marker was written, so a later scheduleTask downloads the
					// package afresh.
					StorageUtils.delete(web2appPath);
					file.delete();
					AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, wwwPath, appid, flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_FAIL);
					LogUtils.debugDownloadMsg( "upzip error : ZipException");
					return;
				} catch (IOException e) {
					StorageUtils.delete(web2appPath);
					file.delete();
					AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, wwwPath, appid, flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_FAIL);
					LogUtils.debugDownloadMsg( "upzip error : IOException");
					return;
				}
				LogUtils.debugDownloadMsg( "ZipFileTaskManager#callback unzip succeed and put a complete flag");
				String appFilePath = AppidUtils.getAppFilePathByAppid(appid);
				// The marker is written only after a successful unzip; scheduleTask checks it
				// before queueing.
				StorageUtils.putDirResourceCompleteFile(appFilePath);
				AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, wwwPath, appid, flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
			}
		};
	}

	/**
	 * Reads the manifest through UnicodeInputStream using the default charset. A non-null result
	 * from handleEncryption replaces the raw text. The "name" field is returned, falling back to
	 * appid on a JSON or I/O error.
	 */
	private String getAppName(String appid) {
		FileInputStream fis = null;
		try {
			String manifest = StorageUtils.getAppManifestPath(appid);
			fis = new FileInputStream(manifest);
			String name = null;
			if (fis != null){
				byte[] data = IOUtil.getBytes(new UnicodeInputStream(fis, Charset.defaultCharset().name()));
				name = new String(data);
				String conf = handleEncryption(data);
				if (conf != null){
					name = conf;
				}
			}
			try{
				// Raw manifest text that is not valid JSON also lands in the appid fallback.
				JSONObject json = new JSONObject(name);
				return JSONUtil.getString(json, "name");
			} catch (Exception e) {
				return appid;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.e("parseConfig error=" + e.getMessage());
		} finally {
			IOUtil.close(fis);
		}
		return appid;
	}

	private String handleEncryption(byte[] data){
		return BaseInfo.handleEncryption(mContext, data);
	}
	
	public void downloadWebAppIcon(final String appid, final String appName){	
		// The icon URL is built from the appid and the screen width in pixels, passed as a string.
		final String appIconUrl = DataInterface.getIconImageUrl(appid, mContext.getResources().getDisplayMetrics().widthPixels+"");
		MessageHandler.sendMessage(new MessageHandler.IMessages() {
			@Override
			public void execute(Object msg) {
				ImageLoader.getInstance().loadImage(appIconUrl, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// On failure it retries with a changed host, reusing this listener, so
						// retries continue while canChangeHost allows it.
						if (StringConst.canChangeHost(imageUri)) {
							String url = StringConst.changeHost(imageUri);
							ImageLoader.getInstance().loadImage(url, this);
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The shortcut is created only when this BaseInfo check on the context
						// passes. The loaded bitmap becomes its icon.
						if (BaseInfo.isForQihooHelper(mContext)) {
							createShortCut(mContext, appid, appName, loadedImage, "io.dcloud.appstream.StreamAppListFakeActivity", "", null);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}
		}, null);
	}

	/**
	 * Only url and priority are set; the task list manager uses them to reorder an already queued
	 * task.
	 */
	public void resetTaskPriority(String url, int priority) {
		DownloadTaskListManager.DownloadTaskInfo taskInfo = new DownloadTaskListManager.DownloadTaskInfo();
		taskInfo.url = url;
		taskInfo.priority = priority;
		DownloadTaskListManager.getInstance().resetTaskPriority(taskInfo);
		
	}

	public void scheduleTask(String appId, String url, int priority, String flag) {
		DownloadTaskListManager.DownloadTaskInfo taskInfo = new DownloadTaskListManager.DownloadTaskInfo();
		taskInfo.url = url;
		// Every download for an appid reuses the same install.wgt path inside the app folder.
		taskInfo.filePath = AppidUtils.getAppFilePathByAppid(appId) + "/" +WGT_FILE_NAME;
		taskInfo.priority = priority;
		taskInfo.flag = flag;
		taskInfo.callback = generateWgtCallback(appId, flag);
		
		String wwwPath = AppidUtils.getWWWFilePathByAppid(appId);
		String appFilePath = AppidUtils.getAppFilePathByAppid(appId);
		//先查看压缩文件夹是不是已经存在文件夹完整标记
		if (StorageUtils.checkDirResourceComplete(appFilePath, appId)) {
			LogUtils.debugDownloadMsg( "ZipFileTaskManager find zip dir complete flag. Don't schedule the task : " + url);
			// The broadcast reuses the success status, so listeners see the same result as a fresh
			// download and unzip.
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, taskInfo.url, wwwPath, appId, taskInfo.flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
		} else {
			DownloadTaskListManager.getInstance().scheduleTask(mContext, taskInfo);
		}
	}
	
}
