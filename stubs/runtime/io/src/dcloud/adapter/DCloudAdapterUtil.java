// Stand-in for the web-app runtime (a host program, not rebuilt): the classes the adapter layer hands out.
package io.src.dcloud.adapter;

import android.app.Activity;

import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.streamdownload.DownloadService;

public class DCloudAdapterUtil {

	public static Class<?> getDownloadServiceClass() {
		return DownloadService.class;
	}

	public static IActivityHandler getIActivityHandler(Activity activity) {
		return activity instanceof IActivityHandler ? (IActivityHandler) activity : null;
	}
}
