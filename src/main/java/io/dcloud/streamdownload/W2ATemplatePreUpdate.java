/*
 * Downloads a zipped wap2app template and unpacks it in place of the current template directory.
 * addUpdateTask names the local zip after the URL's MD5. It applies an existing non-empty file
 * directly, or downloads with itself as the callback. implementUpdate moves the old template
 * aside, unzips the new one and restores the old one if unzipping throws an IOException. It then
 * queues deletion of the old copy and the zip, and reloads the template version into
 * BaseInfo.sWap2AppTemplateVersion.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class W2ATemplatePreUpdate implements AppStreamUpdateManager.UpdateFileDownloadCallback {

	private String mDownloadUrl;
	private Context mContext;
	private String mDownloadFilePath;

	public W2ATemplatePreUpdate(Context context, String downloadUrl) {
		mContext = context;
		mDownloadUrl = downloadUrl;
	}

	private void implementUpdate(final String downloadFilePath) {
		try {
			if(DHFile.isExist(downloadFilePath)) {
				// 先把旧模板目录改名为临时目录，再解压新模板；解压失败时改回旧模板
				int result = DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/", BaseInfo.sBaseWap2AppTemplatePath + "wap2app_temp/");
				try {
					ZipUtils.upZipFile(new File(downloadFilePath), BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/");
				} catch(IOException e) {
					if(result == 1) {
						DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + "wap2app_temp/", BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/");
					}
					// Rethrown to the outer catch, which only logs. The template version is not
					// re-read on this path.
					throw e;
				}
				if(result == 1) {
					// Deletion runs on the thread pool so the caller does not wait on file
					// removal. The zip is deleted only when the rename returned 1; otherwise it
					// stays and the next addUpdateTask reapplies it.
					ThreadPool.self().addThreadTask(new Runnable() {

						@Override
						public void run() {
							try {
								DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + "wap2app_temp/");
								DHFile.deleteFile(downloadFilePath);
							} catch(IOException e) {
								e.printStackTrace();
							}

						}
					});
				}
				// The version is read from the freshly unpacked template, not the old one.
				InputStream mJsonInputStream = DHFile.getInputStream(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/__template.json");
				BaseInfo.sWap2AppTemplateVersion = AppStreamUtils.getTemplateVersion(mJsonInputStream);
				IOUtil.close(mJsonInputStream);
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	public void addUpdateTask() {
		mDownloadFilePath = BaseInfo.sBaseWap2AppTemplatePath + Md5Utils.md5(mDownloadUrl) + "_wap2app__template.zip";
		File file = new File(mDownloadFilePath);
		// A non-empty zip already on disk is treated as fully downloaded and applied without
		// downloading again.
		if(file.exists() && file.length() != 0) {
			if(file.exists() && 0 < file.length()) {
				onUpdateFileDownload();
			}
		} else {
			AppStreamUpdateManager.downloadUpdateFile(mContext, mDownloadUrl, mDownloadFilePath, this);
		}

	}

	@Override
	public void onUpdateFileDownload() {
		if(!TextUtils.isEmpty(mDownloadFilePath)) {
			File needToUpdateFile = new File(mDownloadFilePath);
			if(needToUpdateFile.exists()) {
				implementUpdate(mDownloadFilePath);
			}
		}
	}

}
