/*
 * Tests the exit guide shown on back. On the launch page of an app started for the first time,
 * back opens a dialog starting with "是否退出" that holds a "创建桌面快捷方式" box and the buttons 退出 and 取消;
 * leaving with the box checked pins a shortcut carrying the app's id and name. Most tests start
 * MultiProcessBaseActivity directly with the extras that StreamAppManager passes. Results are read
 * from the latest dialog, isFinishing and the pinned shortcuts. No guide appears when the app is
 * not on its first start, a shortcut for it is pinned, the app has stopped, or the "ShortCut"
 * setting is "true".
 */
package io.dcloud.multiprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.stubs.Host;

/** Back on the launch page of a first-started app offers to exit and put the app on the desktop. */
@RunWith(RobolectricTestRunner.class)
public class BackGuideTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void backOnFirstStartCreatesShortcutAndCloses() throws Exception {
		// The full path through the list activity: S0000001 opens over it, and back on its page
		// shows the guide. 退出 with the box untouched finishes the activity and pins S0000001 as
		// the first shortcut.
		host.start(new Intent().setClassName(host.app, "io.dcloud.appstream.StreamAppMainActivity").putExtra("appid", "S0000001"));
		host.runUntilQuiet(60000);
		Activity app = host.top();
		app.onBackPressed();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(d.getWindow().getDecorView()).startsWith("[是否退出"));
		click(d, "退出");
		assertTrue(app.isFinishing());
		assertEquals("S0000001", pinned().get(0).getId());
	}

	@Test
	public void cancelStaysAndBackKeyOnTheGuideExitsLikeSure() throws Exception {
		ImageLoaderUtil.initImageLoader(host.app);
		Activity app = start(true);
		app.onBackPressed();
		// 取消 only closes the guide, so the activity keeps running and a second back shows the
		// guide again.
		click(ShadowDialog.getLatestDialog(), "取消");
		assertFalse(app.isFinishing());
		app.onBackPressed();
		// The back key sent to the guide itself acts like 退出: the activity finishes and the
		// shortcut labelled with the "__name__" extra is pinned.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(app.isFinishing());
		assertEquals("Two", pinned().get(0).getShortLabel());
	}

	@Test
	public void uncheckedBoxClosesWithoutShortcut() throws Exception {
		Activity app = start(true);
		app.onBackPressed();
		Dialog d = ShadowDialog.getLatestDialog();
		// One click unchecks the box, so it starts checked; 退出 then finishes without pinning
		// anything.
		click(d, "创建桌面快捷方式");
		click(d, "退出");
		assertTrue(app.isFinishing());
		assertTrue(pinned().isEmpty());
	}

	@Test
	public void noGuideWhenShortcutExistsOrNotFirstStart() throws Exception {
		// Without the first-start flag, back finishes at once and no dialog is created.
		Activity app = start(false);
		app.onBackPressed();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(app.isFinishing());

		ShortcutManager sm = host.app.getSystemService(ShortcutManager.class);
		// A pinned shortcut with the app's id suppresses the guide even on a first start. A new
		// activity is started because the previous one is already finishing.
		sm.requestPinShortcut(new ShortcutInfo.Builder(host.app, "S0000002").setShortLabel("Two").setIntent(new Intent(Intent.ACTION_MAIN)).build(), null);
		app = start(true);
		app.onBackPressed();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(app.isFinishing());
	}

	@Test
	public void backAfterTheAppStoppedClosesWithoutShortcut() throws Exception {
		MultiProcessBaseActivity app = (MultiProcessBaseActivity) start(true);
		app.onBackPressed();
		// The app stops while the guide is open. Closing the guide with back and pressing back
		// again then finishes without a shortcut.
		app.onAppStop("S0000002");
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		app.onBackPressed();
		assertTrue(app.isFinishing());
		assertTrue(pinned().isEmpty());
	}

	@Test
	public void shortcutSettingSwallowsTheKey() throws Exception {
		HashMap<String, String> config = new HashMap<String, String>(Collections.singletonMap("ShortCut", "true"));
		// The setting is written to "streamAppSettingConfig" before the start. Back then shows
		// nothing and leaves the activity running.
		FileUtil.saveData2Disk(host.app, config, "streamAppSettingConfig");
		Activity app = start(true);
		app.onBackPressed();
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(app.isFinishing());
	}

	/** The web-app activity of an app named "Two", as StreamAppManager starts it. */
	private Activity start(boolean firstStart) throws Exception {
		// "__name__" becomes the shortcut's short label and "__app_is_first_start__" decides
		// whether the guide applies. Idling the main looper runs posted work, so the activity is
		// settled before the test presses back.
		Activity a = host.start(new Intent().setClassName(host.app, MultiProcessBaseActivity.class.getName()).putExtra("appid", "S0000002")
				.putExtra("__name__", "Two").putExtra("__app_is_first_start__", firstStart));
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static void click(Dialog d, String text) {
		// The looper is idled after the click so work posted by the click listener is done before
		// the caller asserts.
		Host.find(d.getWindow().getDecorView(), text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<ShortcutInfo> pinned() {
		return host.app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
	}
}
