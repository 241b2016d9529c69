/*
 * Downloads and applies an update package to one app's www resources. addUpdateTask derives a
 * local file path from the URL's MD5 and the package type. It applies a non-empty file already at
 * that path at once; otherwise it records the URL in the shared static map and starts a download
 * with itself as the callback. onUpdateFileDownload clears that map entry and applies the package
 * only when the app is not in the running set. implementUpdate picks between a whole-directory
 * replacement (wgt) and a staged copy plus listed deletions (wgtu).
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.common.util.XmlUtil;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.utils.AppStreamUpdateUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipException;

public class W2APreUpdate implements AppStreamUpdateManager.UpdateFileDownloadCallback {

	private Context mContext;
	private String mAppId;
	private String mDownloadUrl;
	private int mType; // 0表示wgt更新文件，1表示wgtu更新文件
	private String mDownloadFilePath;
	/**
	 * Shared by all instances: maps an appid to the URL whose download is in progress. It is
	 * filled just before a download starts and cleared when the callback arrives.
	 */
	public static HashMap<String, String> mAppIdDownloadUrl = new HashMap<String, String>();

	public W2APreUpdate(Context context, String appid, String downloadUrl, int type) {
		mContext = context;
		mAppId = appid;
		mDownloadUrl = downloadUrl;
		mType = type;
	}

	/**
	 * Returns false for any type other than the two contract types, or when either branch throws.
	 */
	public static boolean implementUpdate(String appid, String path, int type) {
		boolean result = false;
		try {
			if(type == AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT) {
				result = implementWgtUpdate(appid, path);
			} else if(AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGTU == type) {
				result = implementWgtuUpdate(appid, path);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success, failure and unknown type alike, so listeners always hear about the
			// attempt.
			AppStreamUpdateManager.sendAppUpdateBroadcast(appid);
		}
		return result;
	}

	/**
	 * 删除旧文件，立刻处理更新文件；解压失败时恢复旧资源并删除损坏的更新文件
	 * 
	 * @param appid
	 * @param path
	 *            立刻处理，删除文件更新资源
	 * @return
	 */
	private static boolean implementWgtUpdate(String appid, String path) {
		boolean result = false;
		File file = new File(path);
		String wwwPath = AppidUtils.getWWWFilePathByAppid(appid);
		// 旧资源文件先改名保留，解压成功后再删除
		File delFile = new File(wwwPath + "_old");
		DHFile.rename(wwwPath, delFile.getPath());

		try {
			// 把更新后，新的结果解压
				ZipUtils.upZipFile(file, wwwPath);
				// The package is deleted on both outcomes. addUpdateTask treats any non-empty file
				// at this path as a finished download, so a corrupt package left here would be
				// reapplied.
				file.delete();
			 result = true;
		} catch(ZipException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}
		if(result) {
			StorageUtils.delete(delFile);
		} else {
			// Puts the preserved www_old back under the www name, so the app keeps its previous
			// resources.
			DHFile.rename(delFile.getPath(), wwwPath);
			file.delete();
		}
		return result;
	}

	/**
	 * 删除旧文件，立刻处理更新文件
	 * <pre>
	 * 1: 正常更新删除文件操作
	 * 2：更新文件文件夹并结构如下：
	 * 		更新描述xml
	 * 		www
	 *  3：解析xml获取指定删除的文件或者删除目录
	 * </pre>
	 * 
	 * @param appid
	 * @param path
	 * @return
	 */
	private static boolean implementWgtuUpdate(String appid, String path) {
		File file = new File(path);
		String unzipPathName = AppidUtils.getAppFilePathByAppid(appid) + "/updateDir/";
		// 处理更新文件
		String wwwPath = AppidUtils.getWWWFilePathByAppid(appid);
		try {
			// 把更新后，新的结果解压
			ZipUtils.upZipFile(file, unzipPathName);

		} catch(Exception e) {
			return false;
		}
		XmlUtil.DHNode node = null;
		InputStream isPlus = null;
		try {
			File fileDoc = DHFile.createFileHandler(unzipPathName + BaseInfo.WGTU_UPDATE_XML);
			isPlus = DHFile.getInputStream(fileDoc);
			XmlUtil.DHNode rootNode = XmlUtil.XML_Parser(isPlus);
			if(rootNode != null) {
				XmlUtil.getAttributeValue(rootNode, "appid");
				node = XmlUtil.getElement(rootNode, "remove");
			}
		} catch(Exception e) {
			return false;
		} finally {
			IOUtil.close(isPlus);
		}

		// New and changed files are copied over the live www before any removals run.
		DHFile.copyFile(unzipPathName + "www/", wwwPath);

		ArrayList list = XmlUtil.getElements(node, "item");
		if(list != null && !list.isEmpty()) {
			int len = list.size();
			for(int j = 0; j < len; j++) {
				XmlUtil.DHNode n = (XmlUtil.DHNode) list.get(j);
				String res = XmlUtil.getAttributeValue(n, "path");
				String filePath = wwwPath + "/" + res;
				// 删除文件
				try {
					// Example: with www at /a/www, a path of "../b" resolves to /a/b. That does
					// not start with /a/www/, so nothing is deleted.
					if(isWithinDir(wwwPath, filePath)) {
						DHFile.deleteFile(filePath);
					}
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Cleanup of the package and the staging directory runs only on this success path.
		file.delete();
		File deleteDirFile = new File(unzipPathName);
		StorageUtils.delete(deleteDirFile);
		return true;
	}

	private static boolean isWithinDir(String baseDir, String filePath) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(filePath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * The same URL always maps to the same file name, <appdir>/<md5(url)>_update.wgt. Any type
	 * other than WGT gets the .wgtu suffix.
	 */
	public void addUpdateTask() {
		if(mType == AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT){
			mDownloadFilePath = AppidUtils.getAppFilePathByAppid(mAppId) + "/" + Md5Utils.md5(mDownloadUrl) + "_update.wgt";
		}else{
			mDownloadFilePath = AppidUtils.getAppFilePathByAppid(mAppId) + "/" + Md5Utils.md5(mDownloadUrl) + "_update.wgtu";
		}
		File file = new File(mDownloadFilePath);
		// An existing non-empty file counts as a completed download and is applied without
		// fetching again.
		if(file.exists() && file.length() != 0) {
			if(file.exists() && 0 < file.length()) {
				onUpdateFileDownload();
			}
		} else {
			mAppIdDownloadUrl.put(mAppId, mDownloadUrl);
			AppStreamUpdateManager.downloadUpdateFile(mContext, mDownloadUrl, mDownloadFilePath, this);
		}

	}

	@Override
	public void onUpdateFileDownload() {
		mAppIdDownloadUrl.remove(mAppId);
		if(!TextUtils.isEmpty(mDownloadFilePath)) {
			File needToUpdateFile = new File(mDownloadFilePath);
			// 在这里判断一下runningAppIds里面是不是存在此appid的应用，如果不存在，直接去解压
			HashSet<String> runningAppids = AppActivityMgr.getInstance(mContext).getRunningAppId();
			// While the app is running the update is skipped and the file stays on disk. A later
			// addUpdateTask for the same URL then finds it and applies it.
			if(needToUpdateFile.exists() && (runningAppids == null || runningAppids.isEmpty() || !runningAppids.contains(mAppId))) {
				implementUpdate(mAppId, mDownloadFilePath, mType);
			}
		}
	}
}
