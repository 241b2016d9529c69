// Stand-in for the web-app runtime (a host program, not rebuilt): its free-traffic module. The carrier's free-traffic
// service is an outside service, not rebuilt: every call answers through the page's callback that none is available.
package io.dcloud.common.core;

import android.text.TextUtils;

import org.json.JSONArray;

import io.dcloud.appstream.js.BaseTrafficFree;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.JSUtil;

public class FreeTrafficModule extends BaseTrafficFree {
	private static final String NOT_AVAILABLE = "{\"valid\":false,\"message\":\"no free traffic service\"}";

	@Override
	public void checkTrafficFreeInterface() {
		Logger.d("FreeTrafficModule", "no carrier free-traffic service here");
	}

	@Override
	public void freetrafficBind(IWebview webview, JSONArray args) {
		answer(webview, args);
	}

	@Override
	public void freetrafficInfo(IWebview webview, JSONArray args) {
		answer(webview, args);
	}

	@Override
	public boolean freetrafficIsValid(IWebview webview, JSONArray args) {
		return false;
	}

	@Override
	public void freetrafficRelease(IWebview webview, JSONArray args) {
		answer(webview, args);
	}

	@Override
	public void freetrafficRequest(IWebview webview, JSONArray args) {
		answer(webview, args);
	}

	/** args[0] is the page's callback id. */
	private void answer(IWebview webview, JSONArray args) {
		String callbackId = args == null ? null : args.optString(0, null);
		if (!TextUtils.isEmpty(callbackId)) {
			JSUtil.execCallback(webview, callbackId, NOT_AVAILABLE, JSUtil.OK, true, false);
		}
	}
}
