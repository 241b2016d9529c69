// Stand-in for the web-app runtime (a host program, not rebuilt): a running web app.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Intent;

public interface IApp {
	void applyMani();

	void applySmartUpdate();

	String convert2AbsFullPath(String baseUrl, String path);

	Activity getActivity();

	int getInt(int which);

	boolean isStreamApp();

	boolean needReload();

	String obtainAppId();

	String obtainAppName();

	int obtainAppStatus();

	String obtainAppVersionName();

	void obtainMgrData(IMgr.MgrType type, int event, Object[] args);

	String obtainVersionSitemap();

	Intent obtainWebAppIntent();

	IWebAppRootView obtainWebAppRootView();

	String shortcutQuit();

	void showSplash();

	void unRegisterReceiver();
}
