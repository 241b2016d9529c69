// Stand-in for the web-app runtime (a host program, not rebuilt): the root view of a running web app. Besides the
// IWebAppRootView members it answers, by name through reflection, about the app's current page.
package io.dcloud.common.core.ui;

import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;

import io.dcloud.WebAppActivity;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;

public class DHAppRootView extends AdaContainerFrameItem implements IWebAppRootView {
	private final IApp mApp;
	private final View mMainView;
	private final PageWebview mWebview;
	private final String mLaunchUrl;

	public DHAppRootView(IApp app, View mainView, PageWebview webview) {
		mApp = app;
		mMainView = mainView;
		mWebview = webview;
		mLaunchUrl = webview.obtainFullUrl();
	}

	@Override
	public boolean didCloseSplash() {
		return !((WebAppActivity) mApp.getActivity()).mSplashShowing;
	}

	@Override
	public View obtainMainView() {
		return mMainView;
	}

	/** The current page is the app's launch page. */
	public boolean currentWebViewIsLaunch() {
		return mLaunchUrl.equals(mWebview.obtainFullUrl());
	}

	public IWebview getCanRefreshWebView() {
		return mWebview;
	}

	/** title, url and (when the app has one) icon of the current page. */
	public HashMap<String, String> getFavoriteWebViewData() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("title", mApp.obtainAppName());
		data.put("url", mWebview.obtainFullUrl());
		String icon = mApp.obtainWebAppIntent().getStringExtra("app_icon");
		if (!TextUtils.isEmpty(icon)) {
			data.put("icon", icon);
		}
		return data;
	}

	public HashMap<String, String> getShareWebViewUrl() {
		return getFavoriteWebViewData();
	}
}
