// Wrapper handing on to com.nostra13.universalimageloader: the universal ImageLoader singleton (initialized by ImageLoaderUtil).
package com.nostra13.dcloudimageloader.core;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;

public class ImageLoader {
	private static final ImageLoader sInstance = new ImageLoader();

	public static ImageLoader getInstance() {
		return sInstance;
	}

	public void clearMemoryCache() {
		core().clearMemoryCache();
	}

	public DiskCache getDiscCache() {
		return core().getDiskCache();
	}

	public MemoryCache getMemoryCache() {
		return core().getMemoryCache();
	}

	public void loadImage(String uri, ImageLoadingListener listener) {
		core().loadImage(uri, wrap(listener));
	}

	public Bitmap loadImageSync(String uri) {
		return core().loadImageSync(uri);
	}

	private static com.nostra13.universalimageloader.core.ImageLoader core() {
		return com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	}

	/** Hands the universal loader's callbacks on to a listener of this package. */
	static com.nostra13.universalimageloader.core.listener.ImageLoadingListener wrap(final ImageLoadingListener listener) {
		return new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				listener.onLoadingStarted(imageUri, view);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
				listener.onLoadingFailed(imageUri, view, new FailReason());
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				listener.onLoadingComplete(imageUri, view, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				listener.onLoadingCancelled(imageUri, view);
			}
		};
	}
}
