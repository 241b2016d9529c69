// Stand-in for the web-app runtime (a host program, not rebuilt): the current page of a running web app (IWebview). There
// is no JS engine: the scripts (JS callbacks), events and reloads it is handed are recorded in sRecords for the launcher.
package io.dcloud.common.core.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.common.adapter.util.Logger;

public class PageWebview implements IWebview {
	/** "<appid>: <what>" for everything the pages were handed, in order. */
	public static final List<String> sRecords = Collections.synchronizedList(new ArrayList<String>());

	private final IApp mApp;
	private final String mUrl;
	private final List<IWebviewStateListener> mListeners = new ArrayList<IWebviewStateListener>();
	private WebView mWebView;
	private View mProgressView;

	public PageWebview(IApp app, String url) {
		mApp = app;
		mUrl = url;
		// the page's live handle (hidden, loads nothing); JSUtil hands it the callback scripts; null once the page is closed
		mWebView = new WebView(app.getActivity()) {
			@Override
			public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
				record(mApp.obtainAppId(), "script " + script);
			}
		};
		mWebView.setVisibility(View.GONE);
	}

	public static void record(String appid, String what) {
		sRecords.add(appid + ": " + what);
		Logger.d("PageWebview", appid + ": " + what);
	}

	/** The page is closed with its activity. */
	public void close() {
		mWebView = null;
	}

	@Override
	public IApp obtainApp() {
		return mApp;
	}

	@Override
	public Activity getActivity() {
		return mApp.getActivity();
	}

	@Override
	public Context getContext() {
		return mApp.getActivity();
	}

	@Override
	public String obtainFullUrl() {
		return mUrl;
	}

	@Override
	public WebView obtainWebview() {
		return mWebView;
	}

	/** No page script runs here, so none has registered a handler for the event. */
	@Override
	public boolean hasWebViewEvent(String event) {
		return false;
	}

	@Override
	public void setWebViewEvent(String event, Object args) {
		record(mApp.obtainAppId(), "event " + event);
	}

	@Override
	public void setProgressView(View view) {
		mProgressView = view;
	}

	@Override
	public void addStateListener(IWebviewStateListener listener) {
		mListeners.add(listener);
	}

	/** Loads the page again; listeners hear the progress (type 3) reach 100. */
	@Override
	public void reload() {
		record(mApp.obtainAppId(), "reload " + mUrl + (mProgressView != null ? " (with progress)" : ""));
		for (IWebviewStateListener l : new ArrayList<IWebviewStateListener>(mListeners)) {
			l.onCallBack(3, 100);
		}
	}
}
