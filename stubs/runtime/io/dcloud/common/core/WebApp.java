// Stand-in for the web-app runtime (a host program, not rebuilt): the running web app (IApp) that WebAppActivity creates
// for the appid of its intent; it answers from the intent and the app folder <root>/apps/<appid>/www/.
package io.dcloud.common.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import io.dcloud.WebAppActivity;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.core.ui.DHAppRootView;
import io.dcloud.common.core.ui.PageWebview;
import io.dcloud.common.util.BaseInfo;

public class WebApp implements IApp {
	private static final String TAG = "WebApp";
	private final WebAppActivity mActivity;
	private final String mAppId;
	private final String mWwwPath;
	private String mAppName;
	private String mVersionName;
	private String mLaunchPath = "index.html";
	private final TextView mNameView, mWwwView, mPageView;
	private final PageWebview mWebview;
	private final DHAppRootView mRootView;
	private BroadcastReceiver mReceiver;

	public WebApp(WebAppActivity activity) {
		mActivity = activity;
		Intent intent = activity.getIntent();
		mAppId = intent.getStringExtra("appid");
		mWwwPath = BaseInfo.sBaseFsAppsPath + mAppId + "/www/";
		mAppName = intent.getStringExtra("__name__");
		if (TextUtils.isEmpty(mAppName)) {
			mAppName = intent.getStringExtra("app_name");
		}
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		mNameView = new TextView(activity);
		mWwwView = new TextView(activity);
		mPageView = new TextView(activity);
		layout.addView(mNameView);
		layout.addView(mWwwView);
		layout.addView(mPageView);
		readManifest();
		mWebview = new PageWebview(this, "file://" + mWwwPath + mLaunchPath);
		layout.addView(mWebview.obtainWebview());
		mRootView = new DHAppRootView(this, layout, mWebview);
		refresh();
		registerReceiver();
	}

	/** The app's main page is on disk. */
	public boolean isMainPageReady() {
		return new File(mWwwPath + mLaunchPath).exists();
	}

	/** Shows the app's name, its www folder and the state of its page. */
	public void refresh() {
		mNameView.setText(mAppName + (mVersionName == null ? "" : " " + mVersionName));
		mWwwView.setText(mWwwPath);
		mPageView.setText(mWebview.obtainFullUrl() + (isMainPageReady() ? "" : " (downloading)")
				+ (mActivity.mSplashShowing ? " [splash]" : ""));
	}

	/** The activity is gone: the page is closed. */
	public void close() {
		mWebview.close();
	}

	private void readManifest() {
		try {
			File f = new File(mWwwPath + "manifest.json");
			if (f.exists()) {
				JSONObject mani = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				JSONObject version = mani.optJSONObject("version");
				mVersionName = version == null ? null : version.optString("name", null);
				if (TextUtils.isEmpty(mAppName)) {
					mAppName = mani.optString("name", null);
				}
				mLaunchPath = mani.optString("launch_path", mLaunchPath);
			}
		} catch (Exception e) {
			Logger.e(TAG, "manifest of " + mAppId + ": " + e);
		}
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter("ACTION_APP_DOWNLOAD_FAILED");
		filter.addAction(mActivity.getPackageName() + ".streamdownload.downloadfinish");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!mAppId.equals(intent.getStringExtra("appid"))) {
					return;
				}
				if ("ACTION_APP_DOWNLOAD_FAILED".equals(intent.getAction())) {
					showDownloadFailed(intent.getStringExtra("__name__"));
				} else if (intent.getIntExtra("status", 0) == 1) {
					readManifest();
					if (mActivity.mSplashShowing && isMainPageReady()) {
						mActivity.closeAppStreamSplash(mAppId);
					}
					refresh();
					mActivity.checkSmartUpdate();
				}
			}
		};
		mActivity.registerReceiver(mReceiver, filter);
	}

	private void showDownloadFailed(String name) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mActivity.removeFromRecord((AlertDialog) dialog);
				// 1: 重试, 0: 关闭
				Intent click = new Intent("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK");
				click.setPackage(mActivity.getPackageName());
				click.putExtra("appid", mAppId);
				click.putExtra("type", which == DialogInterface.BUTTON_POSITIVE ? 1 : 0);
				mActivity.sendBroadcast(click);
				if (which != DialogInterface.BUTTON_POSITIVE) {
					mActivity.finish();
				}
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(mActivity).setTitle(TextUtils.isEmpty(name) ? mAppName : name)
				.setMessage("应用下载失败").setCancelable(false)
				.setPositiveButton("重试", listener).setNegativeButton("关闭", listener).show();
		mActivity.recordDialog(dialog);
	}

	@Override
	public void unRegisterReceiver() {
		if (mReceiver != null) {
			mActivity.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	public String obtainAppId() {
		return mAppId;
	}

	@Override
	public String obtainAppName() {
		return mAppName;
	}

	@Override
	public String obtainAppVersionName() {
		return mVersionName;
	}

	/** 3: running and active. */
	@Override
	public int obtainAppStatus() {
		return mActivity.isFinishing() ? 0 : 3;
	}

	@Override
	public Activity getActivity() {
		return mActivity;
	}

	@Override
	public Intent obtainWebAppIntent() {
		return mActivity.getIntent();
	}

	@Override
	public IWebAppRootView obtainWebAppRootView() {
		return mRootView;
	}

	@Override
	public boolean isStreamApp() {
		return true;
	}

	@Override
	public String shortcutQuit() {
		String s = mActivity.getIntent().getStringExtra("shortcutQuit");
		return TextUtils.isEmpty(s) ? "queryOnce" : s;
	}

	/** The stand-in cannot update its frames in place: a new manifest always means a reload. */
	@Override
	public boolean needReload() {
		return true;
	}

	@Override
	public void applyMani() {
		readManifest();
		refresh();
	}

	/** Runs the updated app: reads its manifest again and reloads its page. */
	@Override
	public void applySmartUpdate() {
		readManifest();
		mWebview.reload();
		mActivity.mSplashShowing = false;
		refresh();
	}

	@Override
	public void showSplash() {
		mActivity.mSplashShowing = true;
		refresh();
	}

	/** 0: width, 1: height of the app's area, in pixels. */
	@Override
	public int getInt(int which) {
		return which == 0 ? mActivity.getResources().getDisplayMetrics().widthPixels
				: which == 1 ? mActivity.getResources().getDisplayMetrics().heightPixels : 0;
	}

	/** Resolves path against the page base (a file url or path), else against the app's www folder. */
	@Override
	public String convert2AbsFullPath(String base, String path) {
		if (TextUtils.isEmpty(path) || path.contains("://") || path.startsWith("/")) {
			return path;
		}
		String dir = mWwwPath;
		if (path.startsWith("_www/")) {
			path = path.substring(5);
		} else if (!TextUtils.isEmpty(base)) {
			String b = base.startsWith("file://") ? base.substring(7) : base;
			if (b.startsWith("/")) {
				dir = b.substring(0, b.lastIndexOf('/') + 1);
			}
		}
		return new File(dir, path).toURI().normalize().getPath();
	}

	@Override
	public String obtainVersionSitemap() {
		try {
			File f = new File(DeviceInfo.sBaseFsRootPath + "sitemap/" + mAppId + "/_sitemap.json");
			if (f.exists()) {
				return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).optString("version", null);
			}
		} catch (Exception e) {
			Logger.e(TAG, "sitemap of " + mAppId + ": " + e);
		}
		return null;
	}

	/** Only the frame refresh (FeatureMgr "UI.updateAppFrameViews") is asked for: the view is shown again. */
	@Override
	public void obtainMgrData(IMgr.MgrType type, int event, Object[] args) {
		PageWebview.record(mAppId, "mgr " + type + " " + event + (args != null && args.length > 2 ? " " + args[1] + "." + args[2] : ""));
		refresh();
	}
}
