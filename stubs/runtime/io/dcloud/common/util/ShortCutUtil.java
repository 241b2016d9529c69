// Stand-in for the web-app runtime (a host program, not rebuilt): pinned desktop shortcuts through ShortcutManager (id = appid).
package io.dcloud.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.constant.DataInterface;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ShortCutUtil {

	private static final String MAIN_CLASS = "io.dcloud.appstream.StreamAppMainActivity";

	/** Shortcut class of an SDK build; none here. */
	public static String activityNameSDK;

	static ShortcutManager manager(Context context) {
		return Build.VERSION.SDK_INT >= 26 ? context.getSystemService(ShortcutManager.class) : null;
	}

	private static ShortcutInfo build(Context context, String appid, String name, Bitmap icon, String className, JSONObject extras) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(context.getPackageName(), TextUtils.isEmpty(className) ? MAIN_CLASS : className);
		intent.putExtra("appid", appid);
		intent.putExtra("from_short_cut_start", true);
		intent.putExtra("short_cut_appid", appid);
		intent.putExtra("short_cut_class_name", intent.getComponent().getClassName());
		if (extras != null) {
			for (Iterator<String> it = extras.keys(); it.hasNext();) {
				String key = it.next();
				intent.putExtra(key, extras.optString(key));
			}
		}
		ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, appid)
				.setShortLabel(TextUtils.isEmpty(name) ? appid : name).setIntent(intent);
		if (icon != null) {
			builder.setIcon(Icon.createWithBitmap(icon));
		}
		return builder.build();
	}

	/** Asks the launcher to pin a shortcut that starts className for appid; records pdr/<appid>_created_shortcut. */
	public static void createShortcutToDeskTop(Context context, String appid, String name, Bitmap icon, String className, JSONObject extras, boolean toast) {
		ShortcutManager sm = manager(context);
		if (sm == null || !sm.isRequestPinShortcutSupported() || TextUtils.isEmpty(appid)) {
			return;
		}
		sm.enableShortcuts(Collections.singletonList(appid));
		if (sm.requestPinShortcut(build(context, appid, name, icon, className, extras), null)) {
			context.getSharedPreferences("pdr", Context.MODE_PRIVATE).edit().putBoolean(appid + "_created_shortcut", true).commit();
			if (toast) {
				Toast.makeText(context, "\"" + name + "\"快捷方式已创建", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** The icon comes from the image loader's disc cache (the icon URL of the screen width), if it is there. */
	public static void createShortcutToDeskTop(IApp app, boolean toast) {
		Activity act = app.getActivity();
		String url = DataInterface.getIconImageUrl(app.obtainAppId(), act.getResources().getDisplayMetrics().widthPixels + "");
		com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		File file = loader.isInited() ? loader.getDiskCache().get(url) : null;
		Bitmap icon = file != null && file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		createShortcutToDeskTop(act, app.obtainAppId(), app.obtainAppName(), icon, MAIN_CLASS, null, toast);
	}

	/** Creates the shortcut right away (no guide) with the icon file at iconPath; 0 = done, nothing deferred. */
	public static int createShortcutGuide(IApp app, String iconPath, Object o, boolean b1, boolean b2, boolean b3) {
		Bitmap icon = iconPath == null ? null : BitmapFactory.decodeFile(iconPath);
		createShortcutToDeskTop(app.getActivity(), app.obtainAppId(), app.obtainAppName(), icon, MAIN_CLASS, null, false);
		return 0;
	}

	/** True when a pinned shortcut has this label. */
	public static boolean hasShortcut(Context context, String name) {
		ShortcutManager sm = manager(context);
		if (sm == null || TextUtils.isEmpty(name)) {
			return false;
		}
		for (ShortcutInfo info : sm.getPinnedShortcuts()) {
			if (info.isEnabled() && info.getShortLabel() != null && name.contentEquals(info.getShortLabel())) {
				return true;
			}
		}
		return false;
	}

	/** Disables the app's pinned shortcuts (id appid or label name); launchers don't let apps delete them. */
	public static void removeShortcutFromDeskTop(Context context, String appid, String name, String className, Object o) {
		ShortcutManager sm = manager(context);
		if (sm == null) {
			return;
		}
		ArrayList<String> ids = new ArrayList<String>();
		for (ShortcutInfo info : sm.getPinnedShortcuts()) {
			if (info.getId().equals(appid) || (name != null && info.getShortLabel() != null && name.contentEquals(info.getShortLabel()))) {
				ids.add(info.getId());
			}
		}
		if (!ids.isEmpty()) {
			sm.disableShortcuts(ids);
		}
	}

	public static void runShortCutToast(Activity activity) {
		Toast.makeText(activity, "快捷方式已创建", Toast.LENGTH_SHORT).show();
	}

	/** Replaces label, icon and intent of the app's pinned shortcut. */
	public static void updateShortcutFromDeskTop(Activity activity, String appid, String name, Bitmap icon, String className) {
		ShortcutManager sm = manager(activity);
		if (sm != null && !TextUtils.isEmpty(appid)) {
			sm.updateShortcuts(Collections.singletonList(build(activity, appid, name, icon, className, null)));
		}
	}
}
