// Stand-in for the web-app runtime (a host program, not rebuilt): hands a JS callback result to the page of an IWebview.
package io.dcloud.common.util;

import android.webkit.WebView;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {

	public static int OK = 1;

	/** Runs plus.bridge.callbackFromNative(id, {status, message, keepCallback}) in the webview. */
	public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean isJson, boolean keepCallback) {
		final WebView view = webview == null ? null : webview.obtainWebview();
		if (view == null) {
			return;
		}
		String msg = message == null ? "null" : (isJson ? message : JSONObject.quote(message));
		final String js = "window.plus&&plus.bridge.callbackFromNative(" + JSONObject.quote(callbackId) + ",{status:" + status
				+ ",message:" + msg + ",keepCallback:" + keepCallback + "});";
		view.post(new Runnable() {
			@Override
			public void run() {
				view.evaluateJavascript(js, null);
			}
		});
	}
}
