// Stand-in for the web-app runtime (a host program, not rebuilt): the activity that shows a running web app as a plain view
// (its name, its www folder, its page) and calls the hooks that MultiProcessBaseActivity overrides where a runtime would;
// it checks for a smart update of the app once the app runs with all its files.
package io.dcloud;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.HashMap;

import io.dcloud.appstream.WebAppSmartUpdater;
import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.core.FreeTrafficModule;
import io.dcloud.common.core.WebApp;
import io.dcloud.common.core.ui.DHAppRootView;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.src.dcloud.adapter.DCloudBaseActivity;

public class WebAppActivity extends DCloudBaseActivity implements IActivityHandler {
	private static final String TAG = "WebAppActivity";
	/** Live web-app activities by appid; EntryProxy finishes them. */
	static final HashMap<String, WebAppActivity> sRunning = new HashMap<String, WebAppActivity>();

	public boolean mSplashShowing = false;
	private WebApp mApp;
	private String mAppId;
	private ProgressBar mProgressView;
	private boolean mUpdateChecked;

	static {
		// the modules the runtime hands its JS features (StreamAppFeatureImpl casts the first to BaseTrafficFree)
		StandardFeature.sModules.add(new FreeTrafficModule());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceInfo.initPath(this);
		// the stream splash stays up until the app's main page is on disk
		mSplashShowing = getIntent().getBooleanExtra("has_stream_splash", false);
		mApp = new WebApp(this);
		mAppId = mApp.obtainAppId();
		sRunning.put(mAppId, this);
		// the runtime's record of running apps (read by DaemonService/ProtectService info): this one is active
		BaseInfo.sLastRunApp = mAppId;
		if (!BaseInfo.sRunningApp.contains(mAppId)) {
			BaseInfo.sRunningApp.add(mAppId);
		}
		setContentView(mApp.obtainWebAppRootView().obtainMainView());
		onAppStart(mApp);
		onAppStart(mAppId);
		if (!mSplashShowing || mApp.isMainPageReady()) {
			closeAppStreamSplash(mAppId);
		}
	}

	/**
	 * The runtime checks for a smart update once per start, when the app runs with all its files: splash closed,
	 * download complete. A wap2app app is all there with its index page: the runtime marks it complete
	 * (AppStreamUtils.createCompletedFile, the module's call for the host).
	 */
	public void checkSmartUpdate() {
		if (mUpdateChecked || mApp == null || mSplashShowing) {
			return;
		}
		if (BaseInfo.isWap2AppAppid(mAppId) && mApp.isMainPageReady()) {
			AppStreamUtils.createCompletedFile(mAppId);
		}
		if (AppStreamUtils.hasCompletedFile(mAppId)) {
			mUpdateChecked = true;
			mApp.applyMani(); // the manifest (version) as it is on disk now
			new WebAppSmartUpdater(mApp).checkUpdate();
		}
	}

	/** The page of the running app, which the runtime hands to the JS features it calls. */
	public IWebview obtainPage() {
		return mApp == null ? null : ((DHAppRootView) mApp.obtainWebAppRootView()).getCanRefreshWebView();
	}

	@Override
	public void onNewIntentImpl(Intent intent) {
		super.onNewIntentImpl(intent);
		setIntent(intent);
		if (mApp != null) {
			onAppActive(mApp);
			onAppActive(mAppId);
		}
	}

	@Override
	public void onDestroy() {
		if (mApp != null) {
			WebApp app = mApp;
			mApp = null;
			app.unRegisterReceiver();
			app.close();
			if (sRunning.get(mAppId) == this) {
				sRunning.remove(mAppId);
				BaseInfo.sRunningApp.remove(mAppId);
			}
			onAppStop(mAppId);
		}
		super.onDestroy();
	}

	/** 2: back on the splash closes the app while it downloads, and the base activity with it; 0: not handled. */
	public int backPressed() {
		if (mSplashShowing) {
			finish();
			return 2;
		}
		return 0;
	}

	public void closeAppStreamSplash(String appid) {
		Logger.d(TAG, "closeAppStreamSplash " + appid);
		mSplashShowing = false;
		if (mApp != null) {
			mApp.refresh();
		}
		checkSmartUpdate();
	}

	public void onAppStart(IApp app) {
		Logger.d(TAG, "onAppStart " + app.obtainAppId());
	}

	public void onAppStart(String appid) {
		Logger.d(TAG, "onAppStart " + appid);
	}

	public void onAppActive(IApp app) {
		Logger.d(TAG, "onAppActive " + app.obtainAppId());
	}

	public void onAppActive(String appid) {
		Logger.d(TAG, "onAppActive " + appid);
	}

	public void onAppStop(String appid) {
		Logger.d(TAG, "onAppStop " + appid);
	}

	public boolean isSideBarCanRefresh() {
		return !mSplashShowing;
	}

	public void setProgressView() {
		if (mProgressView == null && mApp != null) {
			mProgressView = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
			mProgressView.setMax(100);
			((ViewGroup) mApp.obtainWebAppRootView().obtainMainView()).addView(mProgressView);
		}
	}

	public View getProgressView() {
		return mProgressView;
	}

	public String getSDKShortCurActivityName() {
		return getClass().getSimpleName();
	}

	public boolean isMultiProcessMode() {
		return false;
	}

	// dialogs, the side bar and its menu belong to MultiProcessBaseActivity here
	public void recordDialog(Dialog dialog) {
	}

	public void removeFromRecord(Dialog dialog) {
	}

	public void setSideBarVisibility(int visibility) {
	}

	public void sideBarShowMenu(String menuStyles, String menuItemStyles, IWebview webview, String callbackId) {
	}

	public void sideBarHideMenu() {
	}

	public void closeSideBar() {
	}

	@Override
	public boolean isStreamAppMode() {
		return true;
	}

	@Override
	public void updateParam(String key, Object value) {
		if ("progress".equals(key) && value instanceof Number && mProgressView != null) {
			mProgressView.setProgress(((Number) value).intValue());
		}
	}
}
