// Wrapper handing on to com.nostra13.universalimageloader: the loader for side-bar icons (the same universal singleton).
package com.nostra13.dcloudimageloader.core;

import android.widget.ImageView;

import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.cache.disc.DiskCache;

public class ImageLoaderL {
	private static final ImageLoaderL sInstance = new ImageLoaderL();

	public static ImageLoaderL getInstance() {
		return sInstance;
	}

	public void displayImage(String uri, ImageView view, ImageLoadingListener listener) {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, view, ImageLoader.wrap(listener));
	}

	public DiskCache getDiscCache() {
		return com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache();
	}
}
