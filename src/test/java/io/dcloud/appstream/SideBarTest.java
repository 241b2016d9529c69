/*
 * Drives the side bar of a running app under Robolectric. Each test starts an activity through the
 * shared Host, clicks or touches the bar's views, then advances the main looper so queued work
 * runs before anything is asserted. The helpers start, tap and press all end by idling the main
 * looper, and tap and press wait 400 ms after each action. State that several tests read, such as
 * PageWebview.sRecords, is cleared just before the step under test.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import io.dcloud.common.core.ui.PageWebview;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.streamapp.R;
import io.dcloud.stubs.Host;

/** The side bar of a running app. */
@RunWith(RobolectricTestRunner.class)
public class SideBarTest {
	/**
	 * Built anew before each test and closed after it, so every test starts with its own Host.
	 */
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
	public void barAppearsWithTheAppAndSlidesOpenAndShut() throws Exception {
		// Starts the main activity by class name for appid S0000001 and gives runUntilQuiet up to
		// 60000 ms, so the app has loaded before its bar is looked up.
		host.start(new Intent().setClassName(host.app, "io.dcloud.appstream.StreamAppMainActivity").putExtra("appid", "S0000001"));
		host.runUntilQuiet(60000);
		MultiProcessBaseActivity app = (MultiProcessBaseActivity) host.top();
		// The bar is taken as the parent of the open/close handle, and the next assert requires
		// the bar's own parent to be the activity's android.R.id.content frame.
		View bar = (View) app.findViewById(R.id.streamapp_side_bar_open_close_layout).getParent();
		assertTrue(bar.isShown());
		assertTrue(((View) bar.getParent()).getId() == android.R.id.content);
		// Two taps on the same handle toggle the bar open and then shut; each tap idles 400 ms
		// before isOpen is read.
		tap(app, R.id.streamapp_side_bar_open_close_layout);
		assertTrue(app.mSideBar.isOpen());
		tap(app, R.id.streamapp_side_bar_open_close_layout);
		assertFalse(app.mSideBar.isOpen());
	}

	@Test
	public void buttonsActOnTheRunningApp() throws Exception {
		MultiProcessBaseActivity app = start("S0000002");
		// sRecords collects calls made on pages; clearing it first makes index 0 the reload caused
		// by the refresh button.
		PageWebview.sRecords.clear();
		tap(app, R.id.streamapp_side_bar_refresh_layout);
		assertTrue(PageWebview.sRecords.get(0).startsWith("S0000002: reload file://"));

		tap(app, R.id.streamapp_side_bar_home_layout);
		// getNextStartedActivity removes the intent it returns, so the later chooser check reads
		// the next started activity rather than this one.
		assertEquals(StreamAppMainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

		tap(app, R.id.streamapp_side_bar_share_layout);
		// Share shows a dialog sheet with three labeled entries; clicking the middle one starts a
		// chooser whose wrapped intent carries the page URL as EXTRA_TEXT.
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals("[分享][更多分享][取消]", Host.texts(sheet.getWindow().getDecorView()));
		Host.find(sheet.getWindow().getDecorView(), "更多分享").performClick();
		Intent chooser = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("/S0000002/www/index.html"));

		tap(app, R.id.streamapp_side_bar_close_layout);
		assertTrue(app.isFinishing());
	}

	@Test
	public void favoriteTapSendsAndHoldCopiesWap2AppPage() throws Exception {
		MultiProcessBaseActivity app = start("S0000002");
		// A 100 ms hold counts as a tap: the last broadcast is the favorite one, with Type 2 and
		// the name "Two" that start passed as __name__, and a toast confirms it.
		press(app, 100);
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		Intent fav = sent.get(sent.size() - 1);
		assertEquals("SIDE_BAR_FAVORITE_BROAD_CAST", fav.getAction());
		assertEquals(2, fav.getIntExtra("Type", 0));
		assertEquals("Two", fav.getStringExtra("Name"));
		assertEquals("已添加至流应用收藏夹", ShadowToast.getTextOfLatestToast());

		app = start("__W2A__two");
		// The broadcast count is taken before the 5100 ms hold so the assert below can show that
		// the long press sent nothing; instead it puts "appid;page URL" on the clipboard.
		int broadcasts = shadowOf(host.app).getBroadcastIntents().size();
		press(app, 5100);
		assertEquals(broadcasts, shadowOf(host.app).getBroadcastIntents().size());
		String clip = ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		assertTrue(clip.startsWith("__W2A__two;file://") && clip.endsWith("/__W2A__two/www/index.html"));
	}

	@Test
	public void customMenuCallsThePageBackWithTheItemIndex() throws Exception {
		MultiProcessBaseActivity app = start("S0000002");
		// The first JSON gives the menu title and the callback id sent when the menu opens, the
		// second lists the items, and "item" is the callback id for a chosen item.
		app.sideBarShowMenu("{\"title\":\"菜单\",\"__plus__onclickCallbackId\":\"open\"}", "[{\"title\":\"一\"},{\"title\":\"\"},{\"title\":\"三\"}]",
				app.obtainPage(), "item");
		tap(app, R.id.streamapp_side_bar_open_close_layout);
		PageWebview.sRecords.clear();
		Host.find(app.getWindow().getDecorView(), "菜单").performClick();
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		// The item with an empty title is not shown, so only two rows appear; tapping the second
		// shown row still reports index 2, its place in the original array.
		assertEquals("[一][三]", Host.texts(popup.getContentView()));
		Host.find(popup.getContentView(), "三").performClick();
		// 400 ms lets the popup dismiss and the bar slide shut before both are checked.
		idle(400);
		assertTrue(PageWebview.sRecords.get(0).contains("(\"open\","));
		assertTrue(PageWebview.sRecords.get(1).contains("(\"item\",{status:1,message:{index:2},"));
		assertFalse(popup.isShowing());
		assertFalse(app.mSideBar.isOpen());

		// Calling again with an empty title object hides the menu entry.
		app.sideBarShowMenu("{}", "[]", app.obtainPage(), "item");
		assertFalse(Host.find(app.getWindow().getDecorView(), "菜单").isShown());
	}

	@Test
	public void menuOfMoreThanEightItemsScrollsInSevenAndAHalfRows() throws Exception {
		MultiProcessBaseActivity app = start("S0000002");
		app.sideBarShowMenu("{\"title\":\"菜单\"}", "[{\"title\":\"1\"},{\"title\":\"2\"},{\"title\":\"3\"},{\"title\":\"4\"},"
				+ "{\"title\":\"5\"},{\"title\":\"6\"},{\"title\":\"7\"},{\"title\":\"8\"},{\"title\":\"9\"}]", app.obtainPage(), "item");
		tap(app, R.id.streamapp_side_bar_open_close_layout);
		Host.find(app.getWindow().getDecorView(), "菜单").performClick();
		// The popup content's first child is the scroll container, and that container's first
		// child holds the item rows.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) shadowOf(host.app).getLatestPopupWindow().getContentView()).getChildAt(0);
		int row = ((ViewGroup) scroll.getChildAt(0)).getChildAt(0).getLayoutParams().height;
		// With nine items, more than eight, the list is cut to 7.6 rows: a row 100 px high gives a
		// scroll height of (int) 760.0 = 760.
		assertEquals((int) (row * 7.6f), scroll.getLayoutParams().height);
	}

	@Test
	public void touchOutsideAndBackCloseTheOpenBar() throws Exception {
		MultiProcessBaseActivity app = start("S0000002");
		tap(app, R.id.streamapp_side_bar_open_close_layout);
		long t = SystemClock.uptimeMillis();
		// A down event at (5, 5), outside the open bar, is enough to close it after the looper
		// idles.
		app.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle(400);
		assertFalse(app.mSideBar.isOpen());

		tap(app, R.id.streamapp_side_bar_open_close_layout);
		app.closeSideBar();
		idle(400);
		assertFalse(app.mSideBar.isOpen());
		// A second closeSideBar on a bar that is already shut leaves it shut.
		app.closeSideBar();
		idle(400);
		assertFalse(app.mSideBar.isOpen());

		tap(app, R.id.streamapp_side_bar_open_close_layout);
		// Back closes the open bar.
		app.onBackPressed();
		idle(400);
		assertFalse(app.mSideBar.isOpen());
	}

	/** The web-app activity of an app named "Two" whose page has not arrived yet. */
	private MultiProcessBaseActivity start(String appid) throws Exception {
		Activity a = host.start(new Intent().setClassName(host.app, MultiProcessBaseActivity.class.getName()).putExtra("appid", appid)
				.putExtra("__name__", "Two"));
		// idle(0) runs tasks already due without moving the clock forward.
		idle(0);
		return (MultiProcessBaseActivity) a;
	}

	private static void tap(Activity app, int id) {
		app.findViewById(id).performClick();
		idle(400);
	}

	/** Holds favorite down for millis. */
	private static void press(Activity app, long millis) {
		View v = app.findViewById(R.id.streamapp_side_bar_favorite_layout);
		long t = SystemClock.uptimeMillis();
		// The up event keeps t as its downTime, so the gesture spans the millis of looper time
		// idled between the two events.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle(millis);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		idle(400);
	}

	private static void idle(long millis) {
		// Advances Robolectric's main looper clock by millis, running every task due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
