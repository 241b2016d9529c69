// Stand-in for the web-app runtime (a host program, not rebuilt): a web view of a running web app.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

public interface IWebview {
	void addStateListener(IWebviewStateListener listener);

	Activity getActivity();

	Context getContext();

	boolean hasWebViewEvent(String event);

	IApp obtainApp();

	String obtainFullUrl();

	WebView obtainWebview();

	void reload();

	void setProgressView(View view);

	void setWebViewEvent(String event, Object value);
}
