// Stand-in for the web-app runtime (a host program, not rebuilt): initialises universal-image-loader's singleton once.
package io.dcloud.common.util;

import android.app.Activity;
import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderUtil {

	/** Images are kept in memory and on disk: callers read the icons back from the disc cache. */
	public static synchronized void initImageLoader(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
			loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
					.defaultDisplayImageOptions(options).build());
		}
	}

	public static void initImageLoaderL(Activity activity) {
		initImageLoader(activity);
	}
}
