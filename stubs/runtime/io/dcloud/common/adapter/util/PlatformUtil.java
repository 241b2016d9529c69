// Stand-in for the web-app runtime (a host program, not rebuilt): preference bundles, assets, reflection and view capture.
package io.dcloud.common.adapter.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

public class PlatformUtil {

	/** The view drawn into a bitmap, or null when it has no size. */
	public static Bitmap captureView(View view) {
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static void clearBundle(String bundle) {
		getOrCreateBundle(bundle).edit().clear().commit();
	}

	/** Web views run in this process here; nothing to switch off. */
	public static void disableWebViewMultiProcess(Activity activity) {
	}

	/** The value as a string (booleans written by putBoolean too), or null. */
	public static String getBundleData(String bundle, String key) {
		Object value = getOrCreateBundle(bundle).getAll().get(key);
		return value == null ? null : String.valueOf(value);
	}

	/** An absolute path opens the file; any other path is relative to the assets. Null if it cannot be opened. */
	public static InputStream getInputStream(String path) {
		try {
			if (path.startsWith("/")) {
				return new FileInputStream(path);
			}
			return DeviceInfo.sApplicationContext.getAssets().open(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** The bundle is the SharedPreferences file of that name (e.g. "pdr") of the application context. */
	public static SharedPreferences getOrCreateBundle(String bundle) {
		return DeviceInfo.sApplicationContext.getSharedPreferences(bundle, Context.MODE_PRIVATE);
	}

	/** Calls the public no-argument method on obj. */
	public static Object invokeMethod(String className, String methodName, Object obj) {
		return invokeMethod(className, methodName, obj, new Class[0], new Object[0]);
	}

	/** Calls the method (static when obj is null) by reflection; null on any failure. */
	public static Object invokeMethod(String className, String methodName, Object obj, Class[] types, Object[] args) {
		try {
			Method method = Class.forName(className).getMethod(methodName, types);
			return method.invoke(obj, args);
		} catch (Throwable e) {
			Logger.d("PlatformUtil", "invokeMethod " + className + "." + methodName + ": " + e);
			return null;
		}
	}

	public static void removeBundleData(String bundle, String key) {
		getOrCreateBundle(bundle).edit().remove(key).commit();
	}

	public static void setBundleData(SharedPreferences sp, String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public static void setBundleData(String bundle, String key, String value) {
		setBundleData(getOrCreateBundle(bundle), key, value);
	}
}
