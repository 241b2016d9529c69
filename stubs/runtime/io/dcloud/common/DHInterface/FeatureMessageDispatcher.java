// Stand-in for the web-app runtime (a host program, not rebuilt): keeps the listeners features register for runtime messages.
package io.dcloud.common.DHInterface;

import java.util.ArrayList;

public class FeatureMessageDispatcher {
	private static final ArrayList<StrongMessageListener> sListeners = new ArrayList<StrongMessageListener>();

	public static void registerListener(StrongMessageListener listener) {
		synchronized (sListeners) {
			sListeners.add(listener);
		}
	}

	public static void unregisterListener(StrongMessageListener listener) {
		synchronized (sListeners) {
			sListeners.remove(listener);
		}
	}

	public static abstract class StrongMessageListener {
		private final String mFlag;

		public StrongMessageListener(String flag) {
			mFlag = flag;
		}

		public abstract void onReceiver(Object result);
	}
}
