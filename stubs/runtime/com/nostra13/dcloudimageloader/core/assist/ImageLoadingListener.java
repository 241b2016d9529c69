// Wrapper handing on to com.nostra13.universalimageloader: the callbacks of an image load.
package com.nostra13.dcloudimageloader.core.assist;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadingListener {
	void onLoadingCancelled(String imageUri, View view);

	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	void onLoadingFailed(String imageUri, View view, FailReason failReason);

	void onLoadingStarted(String imageUri, View view);
}
