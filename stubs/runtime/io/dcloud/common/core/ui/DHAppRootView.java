// Stand-in for the web-app runtime (a host program, not rebuilt): the root view of a running web app. Besides the
// IWebAppRootView members it answers, by name through reflection, about the app's current page.
package io.dcloud.common.core.ui;

import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.dcloud.WebAppActivity;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;

public class DHAppRootView extends AdaContainerFrameItem implements IWebAppRootView {
	private static final Pattern TITLE = Pattern.compile("<title>([^<]*)</title>", Pattern.CASE_INSENSITIVE);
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

	/** title (the page's own, else the app's name), url and (when the app has one) icon of the current page. */
	public HashMap<String, String> getFavoriteWebViewData() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("title", pageTitle());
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

	private String pageTitle() {
		String url = mWebview.obtainFullUrl();
		if (url.startsWith("file://")) {
			try {
				Matcher m = TITLE.matcher(new String(Files.readAllBytes(new File(url.substring(7)).toPath()), StandardCharsets.UTF_8));
				if (m.find()) {
					return m.group(1);
				}
			} catch (Exception e) {
				// the page is not on disk yet
			}
		}
		return mApp.obtainAppName();
	}
}
