// Stand-in for the web-app runtime (a host program, not rebuilt): runs messages on the main thread.
package io.dcloud.common.adapter.util;

import android.os.Handler;
import android.os.Looper;

public class MessageHandler {

	public static void sendMessage(IMessages msg, Object arg) {
		sendMessage(msg, 0, arg);
	}

	public static void sendMessage(final IMessages msg, long delayMillis, final Object arg) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				msg.execute(arg);
			}
		}, delayMillis);
	}

	public interface IMessages {
		void execute(Object arg);
	}
}
