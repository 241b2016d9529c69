/*
 * Drives a self-update of the host app: CheckStreamPlatformUpdata posts a JSON update description
 * to a static Handler, which shows a dialog and, on confirmation, queues the APK with
 * DownloadManager and registers this receiver for download completion. onReceive, or a later
 * checkLocakDownloadedAPK call, looks up the downloaded file and hands it to the system installer
 * only when its signing certificates match the running app's. The static updataHandle points at
 * the most recently constructed instance and is how the Handler reaches instance state. Version
 * fields and the task ID persist as JSON in a config file under the app root, read on construction
 * and rewritten after each change.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.DialogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用中心更新相关功能处理类
 *
 */
public class StreamApp_Updataer extends BroadcastReceiver {

	/**
	 * Message code that mHandler treats as an update description to act on.
	 */
	private final static int TASK_BEGIN = 1;

	/**
	 * 应用中心更新配置文件中记录取消更新的版本号
	 */
	public static String UPDATAINFO_LASTCANCELVERSION = "lastCancleVer";

	/**
	 * 应用中心更新配置文件中记录当前更新的版本号
	 */
	public static String UPDATAINFO_CURRENTUPDVER = "CurUPDVer";

	/**
	 * 应用中心更新配置文件中记录当前更新的任务ID
	 */
	public static String UPDATAINFO_DOWNLOADTASKID = "CurDownTaskID";

	/**
	 * 应用中心更新配置文件中记录之前安装升级文件的版本号
	 */
	public static String UPDATAINFO_LASTINSTALLVER = "LastInstallVer";

	/**
	 * Set by each constructor call; the static handler reads and writes instance fields through
	 * it.
	 */
	public static StreamApp_Updataer updataHandle = null;

	/**
	 * Created without a Looper argument, so it is bound to the looper of the thread that first
	 * loads this class, and messages are handled there asynchronously.
	 */
	@SuppressLint("HandlerLeak")
	static Handler mHandler = new Handler(){
		//截取字符串
		private String removeString(String s, String charString){
			// Returns s with every character that appears in charString removed, the rest kept in
			// order; example s "ab-cd" with charString "-" gives "abcd".
			char[] array = s.toCharArray();
			//新建字符串数组 用来存放原字符串中不需要删除的字符
			char[] newarray=new char[array.length];
			// Each character to drop is stored as a one-character string key, so the check below
			// is a map lookup per character.
			HashMap<String,String> values = new HashMap<String,String>();//字符容器
			for(int i = 0;i < charString.length(); i++){
				//将需要排除的字符存到容器中
				values.put(charString.charAt(i)+"", "");
			}
			int removedCount = 0;//排除字符的个数
			int newLength = 0;//新的字符串的长度
			for(int i = 0; i < array.length; i++){
				if ( values.get(array[i]+"") != null) {
					removedCount++;
					continue;
				}
				//将剩余的字符从新组成字符串数组 用来生成新的字符串
				newarray[newLength] = array[i];
				newLength++;
			}
			StringBuilder strb=new StringBuilder();
			for (int i = 0; i < newLength; i++) {
				strb.append(newarray[i]);
			}
			return strb.toString();
		}
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void handleMessage(Message msg) {
			switch (msg.what){
			case TASK_BEGIN:{
				try{
					String sLastUpd = (String)msg.obj;
					// arg2 carries the check type: UPDATE_TYPE_0 skips a version already
					// installed, UPDATE_TYPE_1 also shows a toast when no update exists.
					int nUpdType = msg.arg2;
					JSONObject data = new JSONObject(sLastUpd);
					if(data != null){
						int nUpdStatus = data.optInt("status");
						// Status 1 offers an update; status 0 is reported only for UPDATE_TYPE_1,
						// and any other status does nothing.
						if(nUpdStatus == 1){
							final String mStreamPlatfromUpdUrl = data.optString("url");
							String sStreamPlatformNewVersionDesc = data.optString("desc");
							final String sStreamPlatformNewVersion = data.optString("version");
							final int nStreamPlatformNewVersionCode = data.optInt("version_code");

							//该更新已经安装过不在提示
							if(updataHandle.mLastInstallVersion != null && nUpdType == UPDATE_TYPE_0 &&
									updataHandle.mLastInstallVersion.compareTo(sStreamPlatformNewVersion) == 0){
								return;
							}

							if(updataHandle!=null) {
								// Lets the main activity react to the new version and version code
								// before the dialog appears.
								if (updataHandle.mCurrentContext instanceof StreamAppMainActivity) {
									StreamAppMainActivity mStreamBase = (StreamAppMainActivity) updataHandle.mCurrentContext;
									mStreamBase.streamBaseNeedUpdate(sStreamPlatformNewVersion, nStreamPlatformNewVersionCode);
								}
							}

							final AlertDialog pUpdAlert = DialogUtil.initDialogTheme(updataHandle.mCurrentContext).create();
							if(pUpdAlert != null){
								pUpdAlert.setTitle("更新");
								pUpdAlert.setMessage(sStreamPlatformNewVersionDesc);
								pUpdAlert.setButton(AlertDialog.BUTTON_POSITIVE, "下载安装", new DialogInterface.OnClickListener() {
									@SuppressLint("InlinedApi")
									public void onClick(DialogInterface dialog, int which) {
										pUpdAlert.dismiss();
										// Above GINGERBREAD the APK is queued with
										// DownloadManager; older levels hand the URL to a viewer
										// activity instead.
										if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD){
											DownloadManager pDownloadMgr = (DownloadManager)updataHandle.mCurrentContext.getSystemService(Context.DOWNLOAD_SERVICE);
											Uri mTargetUrl=Uri.parse(mStreamPlatfromUpdUrl);
											DownloadManager.Request mDownloadRequest=new DownloadManager.Request(mTargetUrl);
											mDownloadRequest.setTitle(StreamAppUtil.getAppName(updataHandle.mCurrentContext) +" "+sStreamPlatformNewVersion);
											mDownloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI|DownloadManager.Request.NETWORK_MOBILE);
											mDownloadRequest.setVisibleInDownloadsUi(true);
											mDownloadRequest.setAllowedOverRoaming(false);
											mDownloadRequest.setMimeType("application/vnd.android.package-archive");
											// The file name is the URL text after the last slash;
											// example /dl/app-2.apk is saved as app-2.apk in the
											// public Downloads folder.
											int nSP = mStreamPlatfromUpdUrl.lastIndexOf("/");
											String sFileName = mStreamPlatfromUpdUrl.substring(nSP+1);
											mDownloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName);
											long currentTaskId = pDownloadMgr.enqueue(mDownloadRequest);
											IntentFilter completeFilter = new IntentFilter();
											completeFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
											// The receiver stays registered until onReceive sees
											// this download complete.
											updataHandle.mCurrentContext.registerReceiver(updataHandle, completeFilter);
											// mDownloadTaskId is persisted for
											// checkLocakDownloadedAPK after a restart, while
											// setCurrentTaskId sets the in-memory ID that
											// onReceive matches against.
											updataHandle.mCurrentUpdVersion = sStreamPlatformNewVersion;
											updataHandle.mDownloadTaskId = currentTaskId;
											updataHandle.SaveUpdataConfig();
											updataHandle.setCurrentTaskId(currentTaskId);
										}else{
											String download_url = mStreamPlatfromUpdUrl;
											String sfgStr = "\\";
											// Backslashes are stripped from the URL before it is
											// parsed.
											download_url = removeString(download_url, sfgStr);
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse(download_url));
											updataHandle.mCurrentContext.startActivity(intent);
										}
									}

								});
								pUpdAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

										pUpdAlert.dismiss();
										// Records the declined version and persists it with the
										// rest of the state.
										updataHandle.mnLastCancleVersion = sStreamPlatformNewVersion;
										updataHandle.SaveUpdataConfig();
									}
								});
								pUpdAlert.show();
							}
						}else if(nUpdStatus == 0 && nUpdType == UPDATE_TYPE_1){
							Toast.makeText(updataHandle.mCurrentContext.getApplicationContext(), "已经是最新版本", Toast.LENGTH_SHORT).show();
						}
					}

				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public final static int UPDATE_TYPE_0 = 0;

	public final static int UPDATE_TYPE_1 = 1;

	/**
	 * Activity used for dialogs, downloads, receiver registration and installs; each
	 * CheckStreamPlatformUpdata call replaces it.
	 */
	public Activity mCurrentContext = null;

	/**
	 * 当前Downloadmanager执行downloadmanager返回ID
	 */
	public long currentDownTaskID = 0;

	/**
	 * 最后安装版本
	 */
	public String mLastInstallVersion = null;

	/**
	 * 最后取消的更新版本
	 */
	public String mnLastCancleVersion = null;

	/**
	 * 当前正在更新的版本
	 */
	public String mCurrentUpdVersion = null;

	/**
	 * 当前下载任务ID
	 */
	public long mDownloadTaskId = 0;

	/**
	 * 应用中心更新配置文件，保存当前更新状态
	 */
	public String mUpdataConfigFile = "StreamappUpdata.info";

	/**
	 * 应用中心根文件夹
	 */
	public String mAppRootPath = null;

	/**
	 * 应用中心更新文件绝对路径
	 */
	public String mLocalAppUpdatafilePath = null;

	/**
	 * Registers itself as updataHandle, builds the config path by plain concatenation of root and
	 * file name, so the root must end with a separator, then loads saved state.
	 */
	public StreamApp_Updataer(Activity context){
		mCurrentContext = context;
		updataHandle = this;
		mAppRootPath = StringConst.STREAMAPP_KEY_ROOTPATH;
		mLocalAppUpdatafilePath = mAppRootPath + mUpdataConfigFile;
		ReadUpdataConfig();
	}

	/**
	 * 读取应用中心的升级配置信息
	 */
	private void ReadUpdataConfig(){
		try {
			File localconfigfile = new File(mLocalAppUpdatafilePath);
			if(localconfigfile.exists()){
				FileInputStream inStream = new FileInputStream(localconfigfile);
				if(inStream != null){
					// The buffer is sized from available() and filled by one read; the text then
					// goes through StreamAppUtil.stringToUnicode before JSON parsing.
					byte[] buffer = new byte[inStream.available()];
	                inStream.read(buffer);
	                String strMessage = new String(buffer, "UTF-8");
	                if(strMessage != null){
	                    String strMessageTmp = StreamAppUtil.stringToUnicode(strMessage);
	                    if(strMessageTmp != null) {
	                        JSONObject jsonObject = null;
	                        try {
	                            jsonObject = new JSONObject(strMessageTmp);
	                            if(jsonObject != null){
	                            	// optString returns an empty string for a missing key, so a
	                            	// field that was null when saved comes back as "" rather than
	                            	// null.
	                            	mnLastCancleVersion = jsonObject.optString(UPDATAINFO_LASTCANCELVERSION);
		                            mCurrentUpdVersion = jsonObject.optString(UPDATAINFO_CURRENTUPDVER);
		                            mDownloadTaskId = jsonObject.optLong(UPDATAINFO_DOWNLOADTASKID);
		                            mLastInstallVersion = jsonObject.optString(UPDATAINFO_LASTINSTALLVER);
	                            }
	                        } catch (JSONException e) {
	                            e.printStackTrace();
	                        }
	                    }
	                }
	                inStream.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存应用中心的升级配置信息
	 */
	private void SaveUpdataConfig(){
		// Writes the whole state as one JSON object, replacing the file contents; missing folders
		// and the file are created first.
		JSONObject obj = getNewUpdataJsonObj();
		if(obj != null){
			String sj = obj.toString();
			try {
				File localconfigfile = new File(mLocalAppUpdatafilePath);
				if(!localconfigfile.exists()){
					File rootfile = new File(mAppRootPath);
					if(!rootfile.exists()){
						rootfile.mkdirs();
					}
					localconfigfile.createNewFile();
				}
				FileOutputStream ostream = new FileOutputStream(localconfigfile);
				if(ostream != null){
					ostream.write(sj.getBytes());
					ostream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据下载任务ID获取已下载的文件路径
	 * @param downTaskId
	 * @return 失败返回null
	 */
	@SuppressLint("InlinedApi")
	private String getDownloadedFilePathByID(long downTaskId){
		DownloadManager pDownloadMgr = (DownloadManager)mCurrentContext.getSystemService(Context.DOWNLOAD_SERVICE);
		if(pDownloadMgr == null){
			return null;
		}

		// Filtered by the single task ID, so only the first row is read.
		DownloadManager.Query mQuery = new DownloadManager.Query();
		mQuery.setFilterById(downTaskId);
		Cursor proxy = (pDownloadMgr!=null)?pDownloadMgr.query(mQuery):null;
		if(proxy != null && proxy.moveToFirst()){
			String sLocalFilePath = proxy.getString(proxy.getColumnIndex("local_uri"));
			// Above API 23 the path comes from the local_uri column parsed as a URI; at or below
			// it, from the local_filename column.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
				sLocalFilePath = sLocalFilePath==null?null:Uri.parse(sLocalFilePath).getPath();
			} else {
				sLocalFilePath = proxy.getString(proxy.getColumnIndex("local_filename"));
			}

			proxy.close();
			return sLocalFilePath;
		}
		if(proxy != null){
			proxy.close();
		}
		// Null when no row matches the ID.
		return null;
	}

	/**
	 * 获取应用中心版本更新的JSONObject对象
	 * @return JSONObject对象
	 */
	private JSONObject getNewUpdataJsonObj(){
		JSONObject appjsonObj = new JSONObject();
		if(appjsonObj != null){
			try {
				// JSONObject.put with a null value removes the key, so unset fields are simply
				// absent from the saved file.
				appjsonObj.put(UPDATAINFO_LASTCANCELVERSION, mnLastCancleVersion);
				appjsonObj.put(UPDATAINFO_CURRENTUPDVER, mCurrentUpdVersion);
				appjsonObj.put(UPDATAINFO_DOWNLOADTASKID, mDownloadTaskId);
				appjsonObj.put(UPDATAINFO_LASTINSTALLVER, mLastInstallVersion);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return appjsonObj;
	}

	/**
	 * 安装apk包
	 * @param sApkPath
	 * @param context
	 */
	private void installAPK(String sApkPath, Context context) {
		try {
			// An APK not signed with the same certificates as this app is skipped without any
			// message.
			if(!isSignedByCurrentApp(sApkPath, context)){
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				// From API 24 a content URI is built by reflection through the support
				// FileProvider with authority package name plus ".file"; if the call yields
				// anything but a Uri, installation is abandoned.
				Object objUri = PlatformUtil.invokeMethod("android.support.v4.content.FileProvider","getUriForFile", null, new Class[]{Context.class, String.class, File.class}, new Object[]{context, context.getPackageName()+".file", new File(sApkPath)});
				if(!(objUri instanceof Uri)){
					return;
				}
				// Read permission lets the installer open the content URI.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType((Uri)objUri, "application/vnd.android.package-archive");
			} else {
				intent.setDataAndType(Uri.fromFile(new File(sApkPath)), "application/vnd.android.package-archive");
			}
			
			context.startActivity(intent);
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 判断apk包的签名是否与当前应用的签名一致
	 * @param sApkPath
	 * @param context
	 * @return 一致返回true
	 */
	@SuppressWarnings("deprecation")
	private boolean isSignedByCurrentApp(String sApkPath, Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(sApkPath, PackageManager.GET_SIGNATURES);
			// An unreadable archive, or one without signatures, counts as a mismatch.
			if(archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0){
				return false;
			}
			PackageInfo selfInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if(selfInfo == null || selfInfo.signatures == null || selfInfo.signatures.length == 0){
				return false;
			}
			// Compared as sets, so order is ignored and both must hold exactly the same
			// certificates; example {A, B} vs {B, A} is true, {A} vs {A, B} is false.
			return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(selfInfo.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 检测应用中心是不是有升级包
	 * @param sUpdJSon
	 */
	public void CheckStreamPlatformUpdata(String sUpdJSon, Activity context){
		// Uses UPDATE_TYPE_0.
		CheckStreamPlatformUpdata(sUpdJSon, context, UPDATE_TYPE_0);
	}

	/**
	 * 检测应用中心是不是有升级包
	 * @param sUpdjson
	 */
	public void CheckStreamPlatformUpdata(String sUpdjson, Activity context, int nUpdType){
		// The JSON and type travel in obj and arg2 to mHandler, which does the work later on its
		// looper.
		Message msg = mHandler.obtainMessage(TASK_BEGIN);
		msg.obj = sUpdjson;
		msg.arg2 = nUpdType;
		mHandler.sendMessage(msg);
		mCurrentContext = context;
	}

	/**
	 * 检测本地更新包是否已经下载，保存升级包版本信息，如果未安装，则调用安装过程
	 * @return true已经安装，false未安装
	 */
	public boolean checkLocakDownloadedAPK(){

		boolean bRet = false;

		// Installs only when an update version is recorded, it differs from the string
		// StreamAppUtil.getPackageVersionCode returns, and no install was launched for it yet;
		// example current "3", pending "4", last install "4" returns false at once, while last
		// install "3" goes on to look up the file.
		if(mCurrentUpdVersion != null){
			String mSyVersion = StreamAppUtil.getPackageVersionCode(mCurrentContext);
			if(mSyVersion.compareTo(mCurrentUpdVersion)!=0){
				if(mLastInstallVersion!=null && mLastInstallVersion.compareTo(mCurrentUpdVersion)==0){
					return false;
				}

				String sLocalFilePath = getDownloadedFilePathByID(mDownloadTaskId);
				if(sLocalFilePath != null){
					installAPK(sLocalFilePath, mCurrentContext);
					// Recording the version makes later calls return false for the same update, so
					// the installer is launched once per version.
					mLastInstallVersion = new String(mCurrentUpdVersion);
					SaveUpdataConfig();
					// True means the installer was launched, not that installation finished.
					bRet = true;
				}
			}
		}

		return bRet;
	}

	/**
	 * 该方法用来接收下载完成广播，并进行后续的安装操作
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action==null){
			return;
		}

		if(action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
			long refenenceID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			// Completion broadcasts for other downloads are ignored and leave the receiver
			// registered.
			if(refenenceID == currentDownTaskID){
				// 获得物理文件位置
				String sLocalFilePath = getDownloadedFilePathByID(refenenceID);
				if(sLocalFilePath != null){
					installAPK(sLocalFilePath, mCurrentContext);
					// Marks the version as installed so checkLocakDownloadedAPK will not launch it
					// again.
					mLastInstallVersion = new String(mCurrentUpdVersion);
					SaveUpdataConfig();
				}
				// The download has ended, with or without a file, so the receiver is done.
				mCurrentContext.unregisterReceiver(this);
			}
		}
	}

	/**
	 * 设置当前更新任务ID
	 * @param currentDownTaskID
	 */
	public void setCurrentTaskId(long currentDownTaskID){
		// Sets the ID onReceive compares against; unlike mDownloadTaskId it is not persisted.
		this.currentDownTaskID = currentDownTaskID;
	}
}
