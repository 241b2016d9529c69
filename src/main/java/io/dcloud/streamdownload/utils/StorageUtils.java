package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.DataInterface;

import java.io.File;

/**
 * Paths and checks of the stream-app files. FILE_ROOT is the one root (no trailing slash):
 * apps in FILE_ROOT/apps/<appid>/, icons in FILE_ROOT/icons/, splash images in FILE_ROOT/splash/.
 */
public class StorageUtils {
	private static final String COMPLETE_FLAG_FILE = "flag_complete.flag";
	/** Free space a download needs on the storage. */
	private static final long MIN_AVAILABLE_BYTES = 10L * 1024 * 1024;

	public static String FILE_ROOT;

	public static void initFILE_ROOT() {
		String root = DeviceInfo.sBaseFsRootPath;
		FILE_ROOT = root.substring(0, root.length() - 1);
	}

	/** appPath is the app folder <root>/apps/<appid>; the flag is a file in it. */
	public static boolean checkDirResourceComplete(String appPath, String appid) {
		return new File(appPath, COMPLETE_FLAG_FILE).exists();
	}

	public static void putDirResourceCompleteFile(String appPath) {
		try {
			File dir = new File(appPath);
			dir.mkdirs();
			new File(dir, COMPLETE_FLAG_FILE).createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getAppManifestPath(String appid) {
		return AppidUtils.getWWWFilePathByAppid(appid) + "/manifest.json";
	}

	public static String getAppIconPath(Activity act, String appid) {
		initFILE_ROOT();
		return FILE_ROOT + "/icons/" + appid + ".png";
	}

	/** The image-loader key of the app icon: the icon URL loaded for this screen width. */
	public static String getAppIconUri(Context context, String appid) {
		return DataInterface.getIconImageUrl(appid, "" + context.getResources().getDisplayMetrics().widthPixels);
	}

	public static String getAppSplashByAppid(String appid) {
		initFILE_ROOT();
		return FILE_ROOT + "/splash/" + appid + ".png";
	}

	public static void removeAppSplash(String appid) {
		new File(getAppSplashByAppid(appid)).delete();
	}

	public static void removeIconFile(Activity act, String appid) {
		new File(getAppIconPath(act, appid)).delete();
	}

	public static boolean checkFileExist(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean isSDCardPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isSdCardWrittenable() {
		return isSDCardPresent();
	}

	public static boolean checkAvailableStorage() {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			return stat.getAvailableBytes() > MIN_AVAILABLE_BYTES;
		} catch (Exception e) {
			return false;
		}
	}

	public static void delete(File file) {
		DHFile.delete(file.getPath());
	}
}
