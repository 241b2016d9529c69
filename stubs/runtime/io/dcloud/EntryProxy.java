// Stand-in for the web-app runtime (a host program, not rebuilt): the runtime's entry; its core handler takes manager
// events, of which the window manager's event 20 closes a running app (finishes the WebAppActivity of that appid).
package io.dcloud;

import io.dcloud.common.DHInterface.IMgr;

public class EntryProxy {
	private static final EntryProxy sInstance = new EntryProxy();
	private final CoreHandler mCoreHandler = new CoreHandler();

	public static EntryProxy getInstnace() {
		return sInstance;
	}

	public CoreHandler getCoreHandler() {
		return mCoreHandler;
	}

	public static class CoreHandler {
		/** Returns true when the event was handled. */
		public boolean dispatchEvent(IMgr.MgrType type, int event, String appid) {
			WebAppActivity activity = WebAppActivity.sRunning.get(appid);
			if (type == IMgr.MgrType.WindowMgr && event == 20 && activity != null) {
				activity.finish();
				return true;
			}
			return false;
		}
	}
}
