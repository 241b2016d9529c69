/*
 * Hosts one web app per activity in multi-process mode and talks to a bound MultiProcessService
 * over AIDL. Requests go out as Bundles keyed by an int "FLAG" through sendMessage2MS, and the
 * service calls back through the IMultiProcessClient stub. Both replies and pushes from the
 * service pass through handleBundle. onCreate binds the service and registers a broadcast
 * receiver; once connected, the activity sends its app ids and class to the service, and onDestroy
 * ends that session before unbinding. It also drives a side bar for stream apps, tracks dialogs by
 * soft reference for bulk dismissal, and on back press may offer a desktop-shortcut prompt before
 * closing the current app.
 */
package io.dcloud.multiprocess.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.EntryProxy;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.SideBar;
import io.dcloud.appstream.StreamR;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MobilePhoneModel;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.ui.PermissionGuideWindow;
import io.dcloud.common.util.AppPermissionUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.ShortcutCreateUtil;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.multiprocess.aidl.IMultiProcessClient;
import io.dcloud.multiprocess.aidl.IMultiProcessServer;
import io.dcloud.multiprocess.service.MultiProcessService;

import java.lang.ref.SoftReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MultiProcessBaseActivity extends WebAppActivity {
	/**
	 * Created in onCreate as a synchronized list and set to null at the end of onDestroy; when the
	 * service connects, any ids it holds are sent in one session request.
	 */
	private List<String> mAppIds = null;
	private CustomHandler mHandler = null;
	/**
	 * Read from the launch intent's "appid" extra; onNewIntentImpl fills it only while it is
	 * empty, and setIntent rejects intents naming a different id once it is set.
	 */
	public String mCurrentAppId;
	public SideBar mSideBar = null;

	private IApp mCurrentApp = null;
	/**
	 * Set only from the "__app_is_first_start__" extra; it gates the "queryOnce" back-press prompt
	 * and is cleared when that prompt path is entered, so the prompt appears at most once per
	 * activity instance.
	 */
	private boolean mAppIsFirstStart = false;

	/**
	 * Null until the service connects and again after a disconnect; sendMessage2MS checks both
	 * null and binder liveness before each call.
	 */
	private IMultiProcessServer mMultiProcessServiceImpl;
	/**
	 * Passed with every request so the service can push data back. AIDL stub methods run on a
	 * binder thread, which is why the finish path in closeSelf posts its work to the UI thread.
	 */
	private IMultiProcessClient mIMultiProcessClient = new IMultiProcessClient.Stub() {

		@Override
		public int onServerSendData2Client(Bundle bundle) throws RemoteException {
			Logger.d("multi_process", "MultiProcessBaseActivity.IMultiProcessNotifyClientService.onServerSendData2Client().Process.myPid()=" + Process.myPid());
			Logger.d("multi_process", "MultiProcessBaseActivity.IMultiProcessNotifyClientService.onServerSendData2Client().that=" + that);
			return handleBundle(bundle);

		}
	};
	/**
	 * Soft references, so an entry's dialog may already be collected; the list is created lazily
	 * by recordDialog.
	 */
	private List<SoftReference<Dialog>> mDialogs = null;
	/**
	 * On connect, the stored id list and the current id are sent as two separate session requests.
	 * On disconnect the stale proxy is dropped and a new bind starts at once, so requests return
	 * null until the next connect.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.d("multi_process", "MultiProcessBaseActivity.mServiceConnection.onServiceConnected().Process.myPid()=" + Process.myPid());
			Logger.d("multi_process", "MultiProcessBaseActivity.mServiceConnection.onServiceConnected().that=" + that);
			mMultiProcessServiceImpl = IMultiProcessServer.Stub.asInterface(service);
			if (mAppIds != null && mAppIds.size() > 0) {
				startSessionAndBindRunningClass(mAppIds.toArray(new String[mAppIds.size()]));
			}
			if (!TextUtils.isEmpty(mCurrentAppId)) {
				startSessionAndBindRunningClass(new String[] { mCurrentAppId });
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.d("multi_process", "MultiProcessBaseActivity.mServiceConnection.onServiceDisconnected().Process.myPid()=" + Process.myPid());
			Logger.d("multi_process", "MultiProcessBaseActivity.mServiceConnection.onServiceDisconnected().that=" + that);
			mMultiProcessServiceImpl = null;
			bindMPS();
		}
	};
	/**
	 * Listens for "SERVER_SEND_BROAD_CAST". FLAG 3000 rebinds only when there is no live binder,
	 * which avoids stacking binds. FLAG 3001 updates the geolocation-injection flag. Any other
	 * value, including a missing extra (-1), is ignored.
	 */
	private BroadcastReceiver mMultiProcessManagerStarted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d("multi_process", "MultiProcessBaseActivity.mMultiProcessManagerStarted.onReceive().Process.myPid()=" + Process.myPid());
			Logger.d("multi_process", "MultiProcessBaseActivity.mMultiProcessManagerStarted.onReceive().that=" + that);
			if (intent != null) {
				String strAction = intent.getAction();
				if (!TextUtils.isEmpty(strAction) && "SERVER_SEND_BROAD_CAST".equals(strAction)) {
					int iFLAG = intent.getIntExtra("FLAG", -1);
					switch (iFLAG) {
					case 3000:
						if (mMultiProcessServiceImpl == null || !mMultiProcessServiceImpl.asBinder().isBinderAlive()) {
							bindMPS();
						}
						break;
					case 3001:
						setInjectionGeolocationJS(intent);
						break;
					}
				}
			}
		}
	};

	@Override
	public void closeAppStreamSplash(String appid) {
		super.closeAppStreamSplash(appid);
		// The side bar exists only for stream apps and is built after the splash closes, bound to
		// whichever app was last reported active or started.
		if (BaseInfo.isStreamApp(that) || BaseInfo.isStreamAppFrameworkVoice(that)) {
			mSideBar = new SideBar(that);
			mSideBar.setApp(mCurrentApp);
			mSideBar.addSideBarButtons(null);
		}
	}

	@Override
	public void closeSideBar() {
		if (mSideBar != null && mSideBar.isOpen()) {
			mSideBar.closeSideBar();
		}
	}

	/**
	 * The side bar sees every touch first, but its return value is ignored, so normal dispatch
	 * always follows.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mSideBar != null) {
			mSideBar.handleTouchEventNotContainsSideBar(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Sends request 1012 and reads "activityNameSDK" from the reply. It returns "" when unbound,
	 * when there is no reply, or when the reply is empty. Bundle.getString with a default needs
	 * API 12, hence the annotation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public String getSDKShortCurActivityName() {

		Bundle datas = new Bundle();
		datas.putInt("FLAG", 1012);
		Bundle bundle = sendMessage2MS(datas);
		if (bundle != null && !bundle.isEmpty()) {
			return bundle.getString("activityNameSDK", "");
		}
		return "";
	}

	@Override
	public boolean isMultiProcessMode() {
		return true;
	}

	/**
	 * Fire-and-forget: the reply is ignored, and nothing is sent while the service is unbound.
	 */
	public void moveApp2StackTop(String strAppid) {
		Logger.d("multi_process", "MultiProcessBaseActivity.moveClass2StackTop().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.moveClass2StackTop().that=" + that);
		Bundle datas = new Bundle();
		datas.putInt("FLAG", 1010);
		datas.putString("appid", strAppid);
		sendMessage2MS(datas);
	}

	/**
	 * Keeps mCurrentApp and the side bar pointing at the same app; onAppStart does the same.
	 */
	@Override
	public void onAppActive(IApp app) {
		mCurrentApp = app;
		if (mSideBar != null) {
			mSideBar.setApp(mCurrentApp);
		}
	}

	@Override
	public void onAppActive(String appid) {
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppActive().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppActive().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppActive().appId=" + appid);
		super.onAppActive(appid);
	}

	@Override
	public void onAppStart(IApp app) {
		mCurrentApp = app;
		if (mSideBar != null) {
			mSideBar.setApp(mCurrentApp);
		}
	}

	@Override
	public void onAppStart(String appid) {
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStart().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStart().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStart().appId=" + appid);
		super.onAppStart(appid);
	}

	/**
	 * Unregisters the app's receivers before dropping the reference and detaches the side bar, so
	 * later back presses see no current app.
	 */
	@Override
	public void onAppStop(String appid) {
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStop().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStop().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStop().appId=" + appid);
		super.onAppStop(appid);
		if (mCurrentApp != null) {
			mCurrentApp.unRegisterReceiver();
		}
		mCurrentApp = null;
		if (mSideBar != null) {
			mSideBar.setApp(null);
		}
	}

	/**
	 * The side bar handles back first. A backPressed() result of 2 tells the service (request
	 * 1014), 1 ends handling, and anything else runs the shortcut-prompt logic. shortcutQuit
	 * defaults to "queryOnce" for stream apps and "none" otherwise.
	 */
	@Override
	public void onBackPressed() {
		if(mSideBar!=null){
			mSideBar.onBackPressed();
		}
		int ret = backPressed();
		if (2 == ret) {
			notifyServerCloseStreamAppMainActivity();
		} else if (1 == ret) {
			return;
		} else {
			String shortcutQuit = mCurrentApp == null ? null : mCurrentApp.shortcutQuit();
			if(PdrUtil.isEmpty(shortcutQuit)){
				shortcutQuit = BaseInfo.isStreamApp(that) ? "queryOnce" : "none";
			}
			// Example: a stream app with no shortcutQuit setting, first start, launch page
			// showing, no shortcut and no splash prompts once; mAppIsFirstStart then becomes
			// false, so the next back press reaches super. obtainAppName is reached only after
			// currentWebViewIsLaunch returned true, which requires mCurrentApp to be non-null.
			if(PdrUtil.isEquals(shortcutQuit,"queryOnce") && currentWebViewIsLaunch() && !ShortCutUtil.hasShortcut(that, mCurrentApp.obtainAppName()) && mAppIsFirstStart && !mSplashShowing ){
				mAppIsFirstStart = false;
				if(BaseInfo.isStreamApp(that)){
					Object streamAppSettingConfig = FileUtil.readData4Disk(that, "streamAppSettingConfig");
					// A stored "ShortCut" value of "true" ends handling with no prompt and no
					// close, so the back press is swallowed.
					if(streamAppSettingConfig instanceof HashMap){
						boolean shortCut = "true".equals(((HashMap) streamAppSettingConfig).get("ShortCut"));
						if(shortCut){
							return;
						}
					}
				}
				if(mCurrentApp != null){
					handleAppFirstStartLaunchBack();
					return;
				}
			}
			// "query" drops the first-start condition, so it prompts on every back press on the
			// launch page while no shortcut exists.
			if(PdrUtil.isEquals(shortcutQuit,"query") && currentWebViewIsLaunch() && !ShortCutUtil.hasShortcut(that, mCurrentApp.obtainAppName()) && !mSplashShowing){
				mAppIsFirstStart = false;
				if(BaseInfo.isStreamApp(that)){
					Object streamAppSettingConfig = FileUtil.readData4Disk(that, "streamAppSettingConfig");
					if(streamAppSettingConfig instanceof HashMap){
						boolean shortCut = "true".equals(((HashMap) streamAppSettingConfig).get("ShortCut"));
						if(shortCut){
							return;
						}
					}
				}
				if(mCurrentApp != null){
					handleAppFirstStartLaunchBack();
					return;
				}
			}
			// Reached only when no prompt was shown and nothing returned earlier.
			super.onBackPressed();
		}
	}


    /**
     * Reflectively calls DHAppRootView.currentWebViewIsLaunch on the app's root view. It returns
     * false when there is no app, when the root view is not an AdaContainerFrameItem, or when the
     * call yields anything other than a Boolean.
     */
    private boolean currentWebViewIsLaunch(){
		if(mCurrentApp!=null){
			IWebAppRootView adaptFrameView = mCurrentApp.obtainWebAppRootView();
			if(adaptFrameView instanceof AdaContainerFrameItem){
				 Object ret = PlatformUtil.invokeMethod("io.dcloud.common.core.ui.DHAppRootView", "currentWebViewIsLaunch", adaptFrameView);
				 if(ret instanceof Boolean){
					 return (Boolean) ret;
				 }
			}
		}
		return false;
	}
	
	/**
	 * Shows a bottom-aligned exit dialog titled with the app name. Confirm with the checkbox
	 * ticked attempts a shortcut guide; confirm without it closes the app; cancel only dismisses.
	 * Releasing the back key inside the dialog acts like confirm.
	 */
	private void handleAppFirstStartLaunchBack(){
		final AlertDialog dialog = DialogUtil.initDialogTheme(that).create();
		dialog.setCanceledOnTouchOutside(false);
		String appName = mCurrentApp.obtainAppName();
		String title = "是否退出应用";
		if (!TextUtils.isEmpty(appName)) {
			title = "是否退出\"" + appName + "\"";
		}
		View dialogView = LayoutInflater.from(that).inflate(StreamR.STREAMAPP_BACK_GUIDE, null);
		TextView titleView = ((TextView) dialogView.findViewById(StreamR.STREAMAPP_BACK_GUIDE_TITLE));
		titleView.setText(title);
		final CheckBox checkBox = (CheckBox) dialogView.findViewById(StreamR.STREAMAPP_BACK_GUIDE_CHECKBOX);
		dialogView.findViewById(StreamR.STREAMAPP_BACK_GUIDE_SURE).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(checkBox.isChecked()){
					String strUrl = DataInterface.getIconImageUrl(mCurrentApp.obtainAppId(), mCurrentApp.getActivity().getResources().getDisplayMetrics().widthPixels + "");
					
					// The icon file comes from the image loader's disk cache, keyed by an icon URL
					// built from the app id and the screen width in pixels.
					String path = ImageLoader.getInstance().getDiscCache().get(strUrl).getPath();
					// When this first call returns 1, the second call is deferred into
					// mCreateShortCutTask, which onRestart runs after the user comes back to this
					// activity; any other result closes the app right away.
					int number = ShortCutUtil.createShortcutGuide(mCurrentApp, path, null, false, true,false);
					if(number==1){
						mCreateShortCutTask = new Runnable() {
							
							@Override
							public void run() {
								// The task does its work only when the permission check returns
								// something other than 1. Otherwise it stays set and is tried
								// again on the next onRestart.
								if ((AppPermissionUtil.checkNoShortcutPermionGuide(that, mCurrentApp.obtainAppName(), false, mCurrentApp, mCurrentAppId, null,false)!=1)) {
									ShortCutUtil.createShortcutGuide(mCurrentApp, path, null, false, false,false);
									mCreateShortCutTask = null;
									closeCurrentApp();
								}
							}
						};
					}else{
						closeCurrentApp();
					}
				}else{
					closeCurrentApp();
				}
			}
		});
		View cancel = dialogView.findViewById(StreamR.STREAMAPP_BACK_GUIDE_CANCEL);
		cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}});
		
		// The custom view is set after show(), replacing the content the AlertDialog installs when
		// it is first shown.
		dialog.show();
		dialog.setContentView(dialogView);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
				// Acting only on ACTION_UP makes one press act once. Returning false leaves the
				// key unconsumed, so the dialog's default back handling still runs.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					// Unlike the confirm button, this path checks mCurrentApp for null before
					// using it.
					if(checkBox.isChecked() && mCurrentApp != null){
						String strUrl = DataInterface.getIconImageUrl(mCurrentApp.obtainAppId(), mCurrentApp.getActivity().getResources().getDisplayMetrics().widthPixels + "");
						
						String path = ImageLoader.getInstance().getDiscCache().get(strUrl).getPath();
						int number = ShortCutUtil.createShortcutGuide(mCurrentApp, path, null, false, true,false);
						if(number==1){
							mCreateShortCutTask = new Runnable() {
								
								@Override
								public void run() {
									if ((AppPermissionUtil.checkNoShortcutPermionGuide(that, mCurrentApp.obtainAppName(), false, mCurrentApp, mCurrentAppId, null,false)!=1)) {
										ShortCutUtil.createShortcutGuide(mCurrentApp, path, null, false, false,false);
										mCreateShortCutTask = null;
										closeCurrentApp();
									}
								}
							};
						}else{
							closeCurrentApp();
						}
					}else{
						closeCurrentApp();
					}
				}
				return false;
			}
		});
		
		// Example: on a screen 1080 px wide the dialog is 972 px wide (0.9 × 1080), with its
		// height unchanged, at the bottom edge.
		Window win = dialog.getWindow();
		if (win != null) {
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.x = 0;
			lp.y = 0;
			win.setGravity(Gravity.BOTTOM);
			int winWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
			win.setLayout(winWidth, lp.height);
		}
	}

    /**
     * Pending work left by a dialog before the user goes to another screen; onRestart runs it and
     * the task clears itself once it succeeds.
     */
    private Runnable mCreateShortCutTask;
    /**
     * Each branch ends by closing the app, except where the user is first sent to settings.
     * Shortcuts disabled shows a toast that depends on the launcher type; an existing shortcut
     * shows a toast; a permission-ops result of 1 opens a guide dialog; any other result creates
     * the shortcut directly.
     */
    private void handleAppFirstStartLaunchBackCreateShortCut(){
    	if(ShortcutCreateUtil.isDisableShort(that)){
			if(ShortcutCreateUtil.isSystemLauncher(that)){
				Toast.makeText(getApplicationContext(), "当前系统不支持创建桌面图标", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getApplicationContext(), "当前第三方的桌面不支持创建桌面图标", Toast.LENGTH_SHORT).show();
			}
			closeCurrentApp();
		}else if(ShortCutUtil.hasShortcut(this, mCurrentApp.obtainAppName())){
			Toast.makeText(that, "\""+mCurrentApp.obtainAppName()+"\"快捷方式已存在！", Toast.LENGTH_SHORT).show();
			closeCurrentApp();
		}else{
			int isp = AppPermissionUtil.getCheckShortcutOps(that);
			if(1 == isp){
				AlertDialog.Builder builder = DialogUtil.initDialogTheme(that, true);
				String msg = "桌面快捷方式权限被禁用，无法在桌面安装本应用。请点击“前往设置权限”-在打开的界面滚动到最下方-点击权限管理-滚动到最下方-点击桌面快捷方式-允许。";
				// Meizu is matched by brand and checked first; Huawei is matched by manufacturer
				// only when the brand is not Meizu.
				if (Build.BRAND.equalsIgnoreCase(MobilePhoneModel.MEIZU)) {
					msg = "桌面快捷方式权限被禁用，无法在桌面安装本应用。请点击“前往设置权限”打开应用信息界面-权限管理-桌面快捷方式-允许。";
				}else
				if (Build.MANUFACTURER.equalsIgnoreCase(MobilePhoneModel.HUAWEI)) {
					msg = "桌面快捷方式权限被禁用，无法在桌面安装本应用。请点击“前往设置权限”打开应用信息界面-权限-设置单项权限-创建桌面快捷方式-允许.";
				}
				builder.setTitle("开启“桌面快捷方式”权限").
						setMessage(msg).
						setPositiveButton("前往设置权限", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// The task is stored before the settings screen opens, so
									// onRestart on return creates the shortcut and closes the app.
									// If launching settings throws, the app closes at once.
									mCreateShortCutTask = new Runnable() {

										@Override
										public void run() {
											createCurrentAppShortCut();
											mCreateShortCutTask = null;
											closeCurrentApp();
										}
									};
									// Opens the system app-details settings page for this package.
									Uri packageURI = Uri.parse("package:" + getPackageName());
									Intent intent = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
									startActivity(intent);
								} catch (Exception e) {
									closeCurrentApp();
								}
							}
						}).
						setNegativeButton("不在桌面安装", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								closeCurrentApp();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}else {
				createCurrentAppShortCut();
				// The toast depends on both checks, so a created shortcut may go unannounced.
				if(ShortcutCreateUtil.canCreateShortcut(that) && ShortcutCreateUtil.needToast(that)){
					Toast.makeText(that, "\""+mCurrentApp.obtainAppName()+"\"快捷方式已创建,如有重复请手动删除", Toast.LENGTH_SHORT).show();
				}
				closeCurrentApp();
			}
		}
    }

	/**
	 * Dispatches event code 20 with mCurrentAppId to the core handler's WindowMgr; every exit path
	 * of the shortcut prompts ends here.
	 */
	private void closeCurrentApp(){
		EntryProxy.getInstnace().getCoreHandler().dispatchEvent(IMgr.MgrType.WindowMgr, 20, mCurrentAppId);
	}
	
	/**
	 * checkIntentAndChangeIntent must run before "appid" is read so that the id comes from any
	 * swapped intent. During the swap mCurrentAppId is still null, so the setIntent override lets
	 * it through. Binding and receiver registration happen before super.onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DeviceInfo.initPath(that);
		Logger.initLogger(that);
		checkIntentAndChangeIntent();
		PlatformUtil.disableWebViewMultiProcess(that);
		mAppIds = Collections.synchronizedList(new ArrayList<String>());
		mCurrentAppId = getIntent().getStringExtra("appid");
		handleCreateIntentParameters();
		mHandler = new CustomHandler();
		Logger.d("multi_process", "MultiProcessBaseActivity.onCreate().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onCreate().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onCreate().appId=" + mCurrentAppId);
		bindMPS();
		registerReceiver(mMultiProcessManagerStarted, new IntentFilter("SERVER_SEND_BROAD_CAST"));
		super.onCreate(savedInstanceState);
	}

	/**
	 * endSession must run before unBindMPS, because sendMessage2MS needs a live binder and after
	 * unbinding the message would be dropped. Unregistering the receiver is wrapped because it
	 * throws if the receiver is not registered.
	 */
	@Override
	public void onDestroy() {
		if (mCurrentApp != null) {
			mCurrentApp.unRegisterReceiver();
		}
		releaseAllDialog();
		Logger.d("multi_process", "MultiProcessBaseActivity.onDestroy().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onDestroy().that=" + that);
		if (mSideBar != null) {
			mSideBar.release();
		}
		mSideBar = null;
        BaseInfo.sAppIsTests.remove(mCurrentAppId);
		endSession();
		unBindMPS();
		try {
			unregisterReceiver(mMultiProcessManagerStarted);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		mAppIds.clear();
		mAppIds = null;
		Logger.stopWriteLogToSdCardThread();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Example: with current id "A", an intent for "A" is forwarded, an intent for "B" is ignored,
	 * and with no current id "B" is adopted and forwarded. Intents without an "appid" extra are
	 * always forwarded.
	 */
	@Override
	public void onNewIntentImpl(Intent intent) {
		Logger.d("multi_process", "MultiProcessBaseActivity.onNewIntentImpl().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onNewIntentImpl().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onNewIntentImpl().appId=" + mCurrentAppId);
		if (intent != null) {
			if(intent.hasExtra("appid")){
				String appIdT = intent.getStringExtra("appid");
				Logger.d("multi_process", "MultiProcessBaseActivity.onNewIntentImpl().intent.appIdT=" + appIdT);
				if(!TextUtils.isEmpty(mCurrentAppId) && mCurrentAppId.equals(appIdT)){
					super.onNewIntentImpl(intent);
				}else if(TextUtils.isEmpty(mCurrentAppId) &&  !TextUtils.isEmpty(appIdT)){
					mCurrentAppId = appIdT;
					super.onNewIntentImpl(intent);
				}
			}else{
				super.onNewIntentImpl(intent);
			}
		}
	}

	/**
	 * Writes the current id back into the intent and asks the service to bring this app to the
	 * top. After super, any pending shortcut task runs, with the permission guide window dismissed
	 * first.
	 */
	@Override
	public void onRestart() {
		Logger.d("multi_process", "MultiProcessBaseActivity.onRestart().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onRestart().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onRestart().mCurrentAppId=" + mCurrentAppId);
		getIntent().putExtra("appid", mCurrentAppId);
		moveApp2StackTop(mCurrentAppId);
		super.onRestart();
		if(mCreateShortCutTask != null){
			PermissionGuideWindow.getInstance(mCurrentApp.getActivity()).dismissWindow();
			mCreateShortCutTask.run();
		}
	}

	@Override
	public void onResume() {
		PlatformUtil.disableWebViewMultiProcess(that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onResume().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onResume().that=" + that);
		super.onResume();
	}

	/**
	 * Null dialogs are ignored.
	 */
	@Override
	public void recordDialog(Dialog dialog) {
		Logger.d("multi_process", "MultiProcessBaseActivity.recordDialog()" + that);
		if (dialog != null) {
			if (mDialogs == null) {
				mDialogs = new ArrayList<SoftReference<Dialog>>();
			}
			mDialogs.add(new SoftReference<Dialog>(dialog));
		}
	}
	
	/**
	 * The loop stops right after removing, since continuing to iterate a list modified outside its
	 * iterator would throw ConcurrentModificationException. Entries whose dialogs were collected
	 * are skipped, not removed, and stay until releaseAllDialog.
	 */
	@Override
	public void removeFromRecord(Dialog dialog) {
		Logger.d("multi_process", "MultiProcessBaseActivity.removeFromRecord()" + that);
		if (mDialogs != null) {
			for (SoftReference<Dialog> s : mDialogs) {
				if (s != null && s.get() != null) {
					if (s.get() == dialog) {
						mDialogs.remove(s);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Example: with current id "A", a new intent carrying "B" is dropped and getIntent keeps the
	 * old one. Intents without "appid", or any intent while no id is set, are accepted.
	 */
	@Override
	public void setIntent(Intent newIntent) {
		if(newIntent != null && newIntent.hasExtra("appid")){
			String appidIntent = newIntent.getStringExtra("appid");
			if(!TextUtils.isEmpty(mCurrentAppId) && !mCurrentAppId.equals(appidIntent)){
				return;
			}
		}
		super.setIntent(newIntent);
	}

	@Override
	public void setSideBarVisibility(int visibility) {
		if (mSideBar != null) {
			mSideBar.setVisibility(visibility);
		}
	}

	@Override
	public void sideBarHideMenu() {
		if (mSideBar != null) {
			mSideBar.hideMenu();
		}
	}

	@Override
	public void sideBarShowMenu(String activityName, String animName, IWebview cdt, String id) {
		if (mSideBar != null) {
			mSideBar.showMenu(activityName, animName, cdt, id);
		}
	}

	@Override
	public String toString() {
		return super.toString() + " appId=" + mCurrentAppId;
	}

	/**
	 * Puts FLAG 1007 into the caller's intent and sends its extras. The reply's "APP_CLASS" names
	 * the activity class to launch. With no reply or no class, nothing starts.
	 */
	public void startApp(Intent intent) {
		Logger.d("multi_process", "MultiProcessBaseActivity.startApp().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.startApp().that=" + that);
		if (intent != null && intent.getExtras() != null) {
			intent.putExtra("FLAG", 1007);
			Bundle datas = sendMessage2MS(intent.getExtras());
			// no reply when the service is not bound
			if (datas == null) {
				return;
			}
			Class<?> clsN = (Class<?>) datas.getSerializable("APP_CLASS");
			if (clsN != null) {
				intent.setClass(this, clsN);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Wraps the whole intent as a parcelable under request 1008; the reply is ignored.
	 */
	public void startAppByMain(Intent intent) {
		Logger.d("multi_process", "MultiProcessBaseActivity.startAppByMain().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.startAppByMain().that=" + that);
		if (intent != null && intent.getExtras() != null) {
			Bundle datas = new Bundle();
			datas.putInt("FLAG", 1008);
			datas.putParcelable("intent", intent);
			sendMessage2MS(datas);
		}
	}

	/**
	 * Passes this activity's class to the service. BIND_AUTO_CREATE starts the service if needed.
	 * Called from onCreate, after a disconnect, and on broadcast flag 3000.
	 */
	private void bindMPS() {
		Logger.d("multi_process", "MultiProcessBaseActivity.bindMPS().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.bindMPS().that=" + that);
		Intent bindMPSIntent = new Intent(that, MultiProcessService.class);
		bindMPSIntent.putExtra("APP_CLASS", that.getClass());
		bindService(bindMPSIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * A saved intent URI stored under this class name replaces the launch intent only when both
	 * carry "appid" and the saved one is non-empty and different. Example: launched with "A",
	 * saved "B" gives the saved intent. The saved file is deleted in every case, so it applies at
	 * most once.
	 */
	private void checkIntentAndChangeIntent() {
		Logger.d("multi_process", "MultiProcessBaseActivity.checkIntentAndChangeIntent().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.checkIntentAndChangeIntent().that=" + that);
		Object savedUri = AppActivityMgr.readData4Disk(that, getClass().getName());
		if (savedUri != null && savedUri instanceof String) {
			Intent createIntent = getIntent();
			Intent startIntent = null;
			try {
				startIntent = Intent.parseUri((String) savedUri, 0);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			if (startIntent != null && startIntent.hasExtra("appid") && createIntent.hasExtra("appid")) {
				String appidC = createIntent.getStringExtra("appid");
				String appidS = startIntent.getStringExtra("appid");
				Logger.d("multi_process", "MultiProcessBaseActivity.checkIntentOrChangeIntent().createAppId=" + appidC + " startAppId=" + appidS);
				if (!TextUtils.isEmpty(appidS) && !appidS.equals(appidC)) {
					setIntent(startIntent);
				}
			}
		}
		FileUtil.deleteFile(that, getClass().getName());
	}
	
	/**
	 * Marks the app as test mode in sAppIsTests when checkAppIsTest passes or "__am" is true, and
	 * otherwise removes any old mark. The first-start flag keeps its default false unless the
	 * extra is present.
	 */
	private void handleCreateIntentParameters() {
		Intent intent = getIntent();
		if(intent != null){
			if(BaseInfo.checkAppIsTest(mCurrentAppId) || ( intent.hasExtra("__am") && intent.getBooleanExtra("__am",false))){
				BaseInfo.sAppIsTests.put(mCurrentAppId, "__am=t");
			}else{
                BaseInfo.sAppIsTests.remove(mCurrentAppId);
			}
			if(intent.hasExtra("__app_is_first_start__")){
				mAppIsFirstStart = intent.getBooleanExtra("__app_is_first_start__", false);
			}
			setInjectionGeolocationJS(intent);
		}
	}

	/**
	 * Sends request 10005 with the ids and this class. The reply goes through handleBundle, so the
	 * service can answer with 2001 and finish this activity immediately.
	 */
	private void startSessionAndBindRunningClass(String appids[]) {
		Logger.d("multi_process", "MultiProcessBaseActivity.startSessionAndBindRunningClass().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.startSessionAndBindRunningClass().that=" + that);
		Bundle datas = new Bundle();
		datas.putInt("FLAG", 10005);
		datas.putStringArray("APP_IDS", appids);
		datas.putSerializable("APP_CLASS", that.getClass());
		Bundle rdatas = sendMessage2MS(datas);
		handleBundle(rdatas);
	}

	/**
	 * Synchronous IPC. It returns null when unbound, when the binder is dead, or on
	 * RemoteException, so every caller must accept a null reply.
	 */
	private Bundle sendMessage2MS(Bundle datas) {
		Logger.d("multi_process", "MultiProcessBaseActivity.sendMessage2MS().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.sendMessage2MS().that=" + that);
		if (mMultiProcessServiceImpl != null && mMultiProcessServiceImpl.asBinder().isBinderAlive()) {
			try {
				return mMultiProcessServiceImpl.onClientSendData2Server(datas, mIMultiProcessClient);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	

	/**
	 * Only FLAG 2001 is acted on and returns closeSelf's 1. A null or empty bundle, a missing FLAG
	 * (read as 0) or any other value returns 0.
	 */
	private int handleBundle(Bundle bundle) {
		Logger.d("multi_process", "MultiProcessBaseActivity.handleBundle().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.handleBundle().that=" + that);
		int ret = 0;
		if (bundle != null && !bundle.isEmpty()) {
			int FLAG = bundle.getInt("FLAG");
			switch (FLAG) {
			case 2001:
				Logger.d("multi_process", "MultiProcessBaseActivity.IMultiProcessNotifyClientService.onServerSendData2Client().MSG_FROM_SERVICE_FINISH_SELF");
				ret = closeSelf(true);
				break;
			}
		}
		return ret;
	}

	/**
	 * The work is posted to the UI thread because callers may run on a binder thread. The return
	 * value is computed at once, before the posted finish runs.
	 */
	private int closeSelf(boolean ret) {
		Logger.d("multi_process", "MultiProcessBaseActivity.closeSelf().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.closeSelf().that=" + that);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				getIntent().removeExtra("appid");
				finish();
				superOnDestroy();
			}
		});
		return ret ? 1 : 0;
	}
	
	/**
	 * Calls WebAppActivity.onDestroy directly, skipping this class's own cleanup in onDestroy.
	 */
	private void superOnDestroy(){
		super.onDestroy();
	}

	/**
	 * Sends request 10002 with the app id and this class; the reply is ignored.
	 */
	private void runClassByApp(String appid) {
		Logger.d("multi_process", "MultiProcessBaseActivity.runClassByApp().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.runClassByApp().that=" + that);
		Bundle datas = new Bundle();
		datas.putInt("FLAG", 10002);
		datas.putString("appid", appid);
		datas.putSerializable("APP_CLASS", that.getClass());
		sendMessage2MS(datas);
	}

	/**
	 * Does nothing when no app is current.
	 */
	private void createCurrentAppShortCut(){
		if (mCurrentApp != null) {
			ShortCutUtil.createShortcutToDeskTop(mCurrentApp, false);
		}
	}

	/**
	 * Sends request 1004 with the app id; the reply is ignored.
	 */
	private void stopClassByApp(String appid) {
		Logger.d("multi_process", "MultiProcessBaseActivity.stopClassByApp().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.stopClassByApp().that=" + that);
		Bundle datas = new Bundle();
		datas.putInt("FLAG", 1004);
		datas.putString("appid", appid);
		sendMessage2MS(datas);
	}

	/**
	 * Sends request 1001 with this class; it has effect only while still bound, which is why
	 * onDestroy calls it before unbinding.
	 */
	private void endSession() {
		Logger.d("multi_process", "MultiProcessBaseActivity.endSession().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.endSession().that=" + that);
		Bundle datas = new Bundle();
		datas.putInt("FLAG", 1001);
		datas.putSerializable("APP_CLASS", that.getClass());
		sendMessage2MS(datas);
	}

	/**
	 * Sends request 1006 with this class; the reply is ignored.
	 */
	private void endSessionAndStopClass() {
		Logger.d("multi_process", "MultiProcessBaseActivity.endSessionAndStopClass().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.endSessionAndStopClass().that=" + that);
		Bundle datas = new Bundle();
		datas.putInt("FLAG", 1006);
		datas.putSerializable("APP_CLASS", that.getClass());
		sendMessage2MS(datas);
	}

	private void unBindMPS() {
		Logger.d("multi_process", "MultiProcessBaseActivity.unBindMPS().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.unBindMPS().that=" + that);
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
		}
	}

	/**
	 * Sends request 1014 with this class when backPressed() returns 2.
	 */
	private void notifyServerCloseStreamAppMainActivity() {
		Logger.d("multi_process", "MultiProcessBaseActivity.notifyServerCloseStreamAppMainActivity().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.notifyServerCloseStreamAppMainActivity().that=" + that);
		Bundle datas = new Bundle();
		datas.putSerializable("APP_CLASS", that.getClass());
		datas.putInt("FLAG", 1014);
		sendMessage2MS(datas);
	}
	
	/**
	 * Dismisses only dialogs that are still referenced and showing, then clears every entry,
	 * including ones whose dialogs were collected.
	 */
	private void releaseAllDialog() {
		Logger.d("multi_process", "MultiProcessBaseActivity.releaseAllDialog()" + that);
		if (mDialogs != null) {
			for (SoftReference<Dialog> dialog : mDialogs) {
				if (dialog != null && dialog.get() != null && dialog.get().isShowing()) {
					dialog.get().dismiss();
					Logger.d("multi_process", "MultiProcessBaseActivity.releaseAllDialog()   dialog.get().dismiss()" + that);
				}
			}
			mDialogs.clear();
		}
	}
	

	/**
	 * Adds nothing to Handler. The instance made in onCreate binds to the main thread's Looper,
	 * since the no-argument constructor uses the creating thread.
	 */
	static class CustomHandler extends Handler {
	}

	/**
	 * Writes the global BaseInfo flag only when the extra is present, so an intent without it
	 * leaves the previous value. Used for the creating intent and for broadcast flag 3001.
	 */
	private void setInjectionGeolocationJS(Intent intent) {
		if (intent != null && intent.hasExtra("injectionGeolocationJS")) {
			BaseInfo.injectionGeolocationJS = intent.getBooleanExtra("injectionGeolocationJS", false);
		}
	}

}
