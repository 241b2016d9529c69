// Stand-in for the web-app runtime (a host program, not rebuilt): the data-collection plug-in; its methods only log.
package io.dcloud.daps;

import android.content.Context;

import io.dcloud.common.adapter.util.Logger;

public class DAps {
	private static final DAps sInstance = new DAps();

	public static DAps self() {
		return sInstance;
	}

	public void init(Context context) {
		Logger.d("DAps", "init");
	}

	public void startCollect() {
		Logger.d("DAps", "startCollect");
	}

	public void startLoopContent() {
		Logger.d("DAps", "startLoopContent");
	}
}
