// Launcher support, not part of the module: inside a running app (README "Examples"), the calls the web-app runtime
// makes into MultiProcessBaseActivity, and what the system and a user's taps on the side bar do; each does that part
// and no more. Run with @example=<name>.
package io.dcloud.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.time.Duration;

import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.streamapp.R;

public class InsideExamples {

	/** The host reads which apps run (DaemonService's info, the wap2app pre-update). */
	public static void runningApps(Host host) {
		host.report("running apps: " + AppActivityMgr.getInstance(host.app).getRunningAppId());
	}

	/** The runtime asks for the shortcut activity of an SDK build (ShortCutUtil.activityNameSDK, none here). */
	public static void shortcutActivityName(Host host) {
		host.report("SDK shortcut activity: \"" + app(host).getSDKShortCurActivityName() + "\"");
	}

	/** The user leaves the app for the desktop and comes back to it. */
	public static void leaveAndReturn(Host host) {
		host.activities.get(host.activities.size() - 1).pause().stop().restart().start().resume();
		host.report("back in " + host.top().getClass().getName());
	}

	/** The host's AppActivityMgr ends the activity that runs the top app. */
	public static void endRunningApp(Host host) {
		AppActivityMgr.getInstance(host.app).removeClass4RunningByApp(app(host).mCurrentAppId);
	}

	/** The desktop: the shortcuts pinned to it. */
	public static void desktopShortcuts(Host host) {
		StringBuilder sb = new StringBuilder();
		for (ShortcutInfo s : host.app.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
			sb.append(" [").append(s.getShortLabel()).append(" -> ").append(s.getIntent().getComponent().getClassName()).append(']');
		}
		host.report("desktop shortcuts:" + (sb.length() == 0 ? " none" : sb));
	}

	/** The user taps the side bar's handle; it slides open or shut in 300 ms. */
	public static void sideBarHandle(Host host) {
		tap(host, R.id.streamapp_side_bar_open_close_layout);
		host.report("side bar open: " + app(host).mSideBar.isOpen());
	}

	public static void sideBarHome(Host host) {
		tap(host, R.id.streamapp_side_bar_home_layout);
	}

	public static void sideBarShare(Host host) {
		tap(host, R.id.streamapp_side_bar_share_layout);
	}

	public static void sideBarRefresh(Host host) {
		tap(host, R.id.streamapp_side_bar_refresh_layout);
	}

	public static void sideBarClose(Host host) {
		tap(host, R.id.streamapp_side_bar_close_layout);
	}

	public static void sideBarFavorite(Host host) {
		press(host, R.id.streamapp_side_bar_favorite_layout, 100);
	}

	/** The user holds favorite for 5 s; a wap2app app copies "<appid>;<url>". */
	public static void sideBarFavoriteHold(Host host) {
		press(host, R.id.streamapp_side_bar_favorite_layout, 5100);
		host.report("clipboard: " + ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
	}

	/** The runtime shows the page's menu in the side bar (the page set a menu with a badge and two items). */
	public static void sideBarShowMenu(Host host) {
		MultiProcessBaseActivity a = app(host);
		a.sideBarShowMenu("{\"title\":\"菜单\",\"badge\":true,\"__plus__onclickCallbackId\":\"menuOpened\"}",
				"[{\"title\":\"收藏本页\"},{\"title\":\"设置\",\"checked\":true}]", a.obtainPage(), "menuItem");
	}

	/** The user taps the menu entry of the side bar, then the menu's second item. */
	public static void sideBarMenuItem(Host host) {
		Host.find(app(host).getWindow().getDecorView(), "菜单").performClick();
		idle(100);
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		host.report("menu: " + Host.texts(popup.getContentView()));
		Host.find(popup.getContentView(), "设置").performClick();
		idle(400);
	}

	/** The topmost running app. */
	private static MultiProcessBaseActivity app(Host host) {
		for (int i = host.activities.size() - 1; i >= 0; i--) {
			if (host.activities.get(i).get() instanceof MultiProcessBaseActivity) {
				return (MultiProcessBaseActivity) host.activities.get(i).get();
			}
		}
		return null;
	}

	private static void tap(Host host, int id) {
		app(host).findViewById(id).performClick();
		idle(400);
	}

	/** Finger down on the view, held for millis, then up. */
	private static void press(Host host, int id, long millis) {
		View v = app(host).findViewById(id);
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle(millis);
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		idle(400);
	}

	/** Lets that much time pass on the main thread (animations, held keys). */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
