/*
 * Downloads an APK described by a JSON push message on a background thread, then either broadcasts
 * it to a running stream app or posts a notification that starts DownloadService to install it.
 * One shared instance registers a connectivity receiver when it is built, and a Wi-Fi connection
 * makes it retry the message saved under "wait_apk_data". downloadApk saves the message under that
 * key when the network-type check fails, the length is unknown or an exception occurs, and removes
 * it after a finished download. mRuningMsg stops a second download of an identical message until
 * the running thread clears it.
 */
package io.dcloud.install;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import io.dcloud.RInformation;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetworkTypeUtil;
import io.dcloud.common.util.NotificationUtil;
import io.dcloud.streamdownload.DownloadService;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDownloadUtil {
	private Context mContext;
	private static PushDownloadUtil mInstance;
	private BroadcastReceiver mNetReceiver;//网络监听
	/**
	 * Text of the message being downloaded, compared by string equality, so identical JSON text
	 * never runs twice at once.
	 */
	private String mRuningMsg;

	private PushDownloadUtil(Context context) {
		mContext = context;
		mNetReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

					// Only an available Wi-Fi network triggers a retry; mobile or disconnected
					// states do nothing.
					if (activeNetInfo!=null&&activeNetInfo.isAvailable()&&activeNetInfo.getType()==ConnectivityManager.TYPE_WIFI) {
						String msg = PlatformUtil.getBundleData("pdr", "wait_apk_data");
						// An empty stored value means no download is pending.
						if (!TextUtils.isEmpty(msg)){
							downloadApk(msg);
						}
					}
				}
			}
		};
		mRuningMsg = null;

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver stays registered until unregisterReceiver or sUnRegisterReceiver releases
		// it.
		mContext.registerReceiver(mNetReceiver,filter);
	}
	/**
	 * Does nothing when checkApkInfo reports the package already installed at an equal or newer
	 * version; with a stream app running it only broadcasts, and only for a non-empty msg.
	 */
	private void checkApkData(String apkPath,String msg,String notify,String apkName){
		if(!checkApkInfo(mContext, apkPath)) {
			if (BaseInfo.isStreamAppRuning) {
				if (!TextUtils.isEmpty(msg)) {
					Intent endIntent = new Intent("apk_download_end");
					endIntent.putExtra("apkPath", apkPath);
					endIntent.putExtra("msg", msg);
					mContext.sendBroadcast(endIntent);
				}
			} else {

				JSONObject installData = new JSONObject();
				try {
					installData.put("apkPath",apkPath);
					installData.put("msg",msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Persists the install data under "install_apk" before the notification is posted.
				PlatformUtil.setBundleData("pdr","install_apk",installData.toString());
				Intent intent = new Intent(mContext, DownloadService.class);
				intent.setAction("install_apk");
				intent.setData(Uri.fromFile(new File(apkPath)));
				intent.putExtra("msg",msg);
				PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, 0);
				Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), RInformation.DRAWABLE_ICON);
				// The notification id comes from apkPath.hashCode(), so reposting for the same
				// file replaces its notification; title falls back to "流应用" and text falls back to
				// msg.
				NotificationUtil.createCustomNotification(mContext, "", icon, TextUtils.isEmpty(apkName)?"流应用":apkName, TextUtils.isEmpty(notify)?msg:notify, apkPath.hashCode(), pendingIntent);
			}
		}
	}
	/**
	 * True only when the file exists, parses as an archive, and the installed versionCode is at
	 * least the archive's: installed 5 with archive 5 gives true, archive 6 gives false. Any
	 * exception, such as the package not being installed, gives false.
	 */
	private boolean checkApkInfo(Context context,String filePath){
		boolean isInstall = false;
		if(new File(filePath).exists()&&context!=null) try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(filePath,PackageManager.GET_ACTIVITIES);
			if(info!=null) {
				PackageInfo localPackageInfo = pm.getPackageInfo(info.packageName,0);
				if (localPackageInfo!=null) {
					if (localPackageInfo.versionCode >= info.versionCode) {
						isInstall = true;
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return isInstall;
	}
	/**
	 * The context from the first call is kept; later arguments are ignored.
	 */
	public static PushDownloadUtil getInstance(Context context){
		if (mInstance==null){
			mInstance =new PushDownloadUtil(context);
		}
		return mInstance;
	}
	/**
	 * Does nothing if no instance was ever created.
	 */
	public static void sUnRegisterReceiver(){
		if (mInstance!=null) {
			mInstance.unregisterReceiver();
		}
	}
	public void downloadApk(final String msg){
		if (NetworkTypeUtil.getNetworkType(mContext)!=3){
			// not on the download network: keep the data for a later retry
			PlatformUtil.setBundleData("pdr", "wait_apk_data", msg.toString());
		}else{
			if (mRuningMsg!=null&&mRuningMsg.equals(msg)) return;
			mRuningMsg = msg;
			new Thread(new Runnable() {
				public void run() {
					if (!TextUtils.isEmpty(msg)){
						HttpURLConnection urlConnection = null;
						InputStream in = null;
						OutputStream out = null;
						try {
							JSONObject json = new JSONObject(msg);
							String url = json.optString("url");
							String message = json.optString("message");
							String notify = json.optString("notify");
							String apkName = json.optString("title");
							// The name depends only on the URL, so a repeat of the same URL finds
							// the earlier file for the size checks below.
							String fileName = "/"+url.hashCode()+".apk";
							URL reqUrl = new URL(url);
							urlConnection =  (HttpURLConnection) reqUrl.openConnection();
							long reqTotal = urlConnection.getContentLength();
							// An unknown length (-1) or zero is treated as not downloadable yet
							// and saved for a retry.
							if (reqTotal<1l){
								PlatformUtil.setBundleData("pdr","wait_apk_data",msg.toString());
							}else{
								File apkFile = new File(StorageUtils.FILE_ROOT+fileName);
								in = urlConnection.getInputStream();
								// A shorter file is deleted and fetched again; an equal-length
								// file counts as complete and skips the download; a longer one
								// falls through and is rewritten from the start because
								// FileOutputStream truncates it.
								if (apkFile.exists()&&apkFile.length()<reqTotal){
									apkFile.delete();
								}else if (apkFile.exists()&&apkFile.length()==reqTotal){
									checkApkData(apkFile.getPath(),message,notify,apkName);
									PlatformUtil.removeBundleData("pdr", "wait_apk_data");
									return;
								}
								apkFile.createNewFile();
								out = new FileOutputStream(apkFile);
								byte [] buffer = new byte[4096];
								int read = -1;
								while ((read=in.read(buffer))!=-1){
									out.write(buffer,0,read);
								}
								out.flush();
								checkApkData(apkFile.getPath(),message,notify,apkName);
								PlatformUtil.removeBundleData("pdr", "wait_apk_data");
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Malformed JSON, a bad URL or any I/O error all keep the message for
							// a later retry.
							PlatformUtil.setBundleData("pdr", "wait_apk_data", msg.toString());
						}finally{
							// the download has ended, whichever way: the same message may start again
							mRuningMsg = null;
							try {
								if (out!=null){
									out.close();
								}
								if (urlConnection!=null){
									urlConnection.disconnect();
								}
								if (in!=null){
									in.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}).start();
		}
	}
	/**
	 * Exceptions from unregistering, such as a receiver already removed, are caught and printed.
	 */
	public void unregisterReceiver(){
		if (mNetReceiver!=null){
			try {
				mContext.unregisterReceiver(mNetReceiver);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
