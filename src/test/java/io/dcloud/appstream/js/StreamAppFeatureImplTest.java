/*
 * Calls StreamAppFeatureImpl's plus.stream methods directly with pages of app S0000001 started
 * through Host, then checks what they leave behind: started services and activities, intent
 * extras, files in the app folders, broadcasts and server log lines. setUp creates one feature and
 * calls onStart with the host context before any test uses it. The activity class passed to page
 * decides which launch path open takes. installed reads the manager's installed list, and last
 * picks the final broadcast that carries a given flag.
 */
package io.dcloud.appstream.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import io.dcloud.WebAppActivity;
import io.dcloud.appstream.AppInfoNode;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.DHInterface.BaseFeature;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.core.ui.PageWebview;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.stubs.Host;

/** plus.stream.preload, open, setRestoreState, activate, freetraffic and remove, called from a running app's page. */
@RunWith(RobolectricTestRunner.class)
public class StreamAppFeatureImplTest {
	private Host host;
	private StreamAppFeatureImpl feature;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		feature = new StreamAppFeatureImpl();
		// onStart receives the host context here; the feature is not used before this call.
		feature.onStart(host.app, null, null);
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void preloadInstallsTheAppSilently() throws Exception {
		// A silent preload downloads the wgt with from=silent, unpacks manifest.json, writes the
		// complete flag, stores the launch type and finally broadcasts status 1.
		feature.preload(page("io.dcloud.WebAppActivity"), new JSONArray().put("S0000002"));
		host.runUntilQuiet(60000);
		assertTrue(host.log.contains("server: GET /wgt/S0000002.wgt?lt=default&from=silent"));
		assertTrue(new File(AppidUtils.getWWWFilePathByAppid("S0000002"), "manifest.json").exists());
		assertTrue(new File(AppidUtils.getAppFilePathByAppid("S0000002"), "flag_complete.flag").exists());
		assertEquals("silent", PlatformUtil.getBundleData("pdr", "S0000002LAUNCHTYPE"));
		// last compares the flag with equals, so the trailing space in the expected value must
		// match exactly.
		Intent done = last(shadowOf(host.app).getBroadcastIntents(), "StreamAppUpdataPreload ");
		assertEquals(1, done.getIntExtra("status", 0));
	}

	@Test
	public void preloadRefusesItsOwnAppAndEscapingIdsAndSkipsInstalledApps() throws Exception {
		IWebview page = page("io.dcloud.WebAppActivity");
		String www = AppidUtils.getWWWFilePathByAppid("S0000002");
		new File(www).mkdirs();
		// The calling app's own id, an id that climbs out with "../" and a blank id are all
		// refused, so no service is started for any of them.
		feature.preload(page, new JSONArray().put("S0000001"));
		feature.preload(page, new JSONArray().put("../S0000002"));
		feature.preload(page, new JSONArray().put(" "));
		assertNull(shadowOf(host.app).getNextStartedService());
		// a www folder without a manifest is not an installed app
		feature.preload(page, new JSONArray().put("S0000002"));
		assertEquals("silent", shadowOf(host.app).getNextStartedService().getStringExtra("mode"));
		// Once manifest.json exists the app counts as installed and a further preload starts
		// nothing.
		Files.write(new File(www, "manifest.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
		feature.preload(page, new JSONArray().put("S0000002"));
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void openStartsTheAppThroughTheTransferActivity() throws Exception {
		IWebview page = page("io.dcloud.multiprocess.activity.MultiProcessBaseActivity");
		// The page comes from the multi-process activity, so open goes through the transfer
		// activity and carries every option given here as an extra.
		feature.open(page, new JSONArray().put(new JSONObject().put("appid", "S0000002").put("title", "Two").put("icon", "img/logo.png")
				.put("direct_page", "about.html").put("extras", "{\"k\":1}").put("launcher", "my launcher").put("appmode", "test")
				.put("splash", "default").put("styles", new JSONObject().put("launch_path", "about.html"))
				.put("shortcut", "none").put("shortcutQuit", "none")));
		// peek leaves the intent queued, unlike getNextStartedActivity.
		Intent i = shadowOf(host.app).peekNextStartedActivity();
		assertEquals("io.dcloud.appstream.OpenStreamAppTransferActivity", i.getComponent().getClassName());
		assertEquals("Two", i.getStringExtra("__name__"));
		// A relative icon path is resolved against the calling app's www folder, here S0000001's.
		assertEquals(AppidUtils.getWWWFilePathByAppid("S0000001") + "/img/logo.png", i.getStringExtra("app_icon"));
		assertEquals("about.html", i.getStringExtra("direct_page"));
		assertEquals("{\"k\":1}", i.getStringExtra("__extras__"));
		// The launcher's space is form-encoded as "+", and the same value is used for both
		// __launcher__ and from.
		assertEquals("my+launcher", i.getStringExtra("__launcher__"));
		assertEquals("my+launcher", i.getStringExtra("from"));
		// appmode "test" becomes __am true, which is why a prompt is answered below before the app
		// runs.
		assertTrue(i.getBooleanExtra("__am", false));
		assertEquals("default", i.getStringExtra("__splash_mode__"));
		assertEquals("about.html", i.getStringExtra("__launch_path__"));
		assertEquals("none", i.getStringExtra("shortcutQuit"));
		assertEquals(1, i.getIntExtra("__start_from__", 0));
		// Queues the button label that Host clicks when the prompt appears.
		host.clicks.add("OK"); // the test-version prompt
		host.runUntilQuiet(60000);
		assertTrue(host.log.stream().anyMatch(l -> l.startsWith("activity started: io.dcloud.appstream.StreamAppMainActivity __am=true")));
		assertTrue(new File(AppidUtils.getWWWFilePathByAppid("S0000002"), "index.html").exists());
	}

	@Test
	public void openFromASingleProcessAppStartsTheRunningActivityWithDefaults() throws Exception {
		IWebview page = page("io.dcloud.WebAppActivity");
		// From a single-process page the main activity is started directly: splash "none" becomes
		// "auto", the launcher defaults to "stream", from is the caller's appid, __am is false,
		// and unset icon, launch path and name add no extras.
		feature.open(page, new JSONArray().put(new JSONObject().put("appid", "S0000002").put("splash", "none")));
		Intent i = shadowOf(host.app).getNextStartedActivity();
		assertEquals("io.dcloud.appstream.StreamAppMainActivity", i.getComponent().getClassName());
		assertEquals("auto", i.getStringExtra("__splash_mode__"));
		assertEquals("stream", i.getStringExtra("__launcher__"));
		assertEquals("S0000001", i.getStringExtra("from"));
		assertFalse(i.getBooleanExtra("__am", true));
		assertFalse(i.hasExtra("app_icon") || i.hasExtra("__launch_path__") || i.hasExtra("__name__"));
	}

	@Test
	public void restoreStateActivateFreeTrafficAndRemove() throws Exception {
		host.start(new Intent().setClassName(host.app, "io.dcloud.appstream.StreamAppMainActivity").putExtra("appid", "S0000001"));
		host.runUntilQuiet(60000);
		IWebview page = ((WebAppActivity) host.top()).obtainPage();
		// setRestoreState edits this same intent, so the reads below see its changes without
		// fetching it again.
		Intent intent = page.obtainApp().obtainWebAppIntent();
		feature.setRestoreState(page, new JSONArray().put(new JSONObject().put("styles", new JSONObject().put("launch_path", "page2.html"))
				.put("extras", "{\"k\":2}").put("splashscreen", new JSONObject().put("autoclose", false).put("timeout", 3)).put("splash", "x")));
		assertEquals("page2.html", intent.getStringExtra("__launch_path__"));
		assertEquals("{\"k\":2}", intent.getStringExtra("__extras__"));
		assertFalse(intent.getBooleanExtra("__from_stream_open_autoclose__", true));
		assertEquals(3, intent.getIntExtra("__from_stream_open_timeout__", 0));
		assertEquals("x", intent.getStringExtra("__splash_mode__"));
		// styles and splash left out are cleared, extras left out are kept
		feature.setRestoreState(page, new JSONArray().put(new JSONObject()));
		assertFalse(intent.hasExtra("__launch_path__") || intent.hasExtra("__from_stream_open_style__") || intent.hasExtra("__splash_mode__"));
		assertEquals("{\"k\":2}", intent.getStringExtra("__extras__"));

		feature.activate(page, new JSONArray());
		// cb1 is the callback id whose answer is checked at the end of this test.
		feature.freetrafficRequest(page, new JSONArray().put("cb1"));
		assertFalse(feature.freetrafficIsValid(page, new JSONArray()));
		// The module list is copied, cleared for one check and restored in finally, so the modules
		// come back even if the assert fails.
		ArrayList<BaseFeature.BaseModule> modules = new ArrayList<BaseFeature.BaseModule>(StandardFeature.sModules);
		StandardFeature.sModules.clear();
		try {
			assertTrue(feature.freetrafficIsValid(page, new JSONArray())); // no carrier module: valid
		} finally {
			StandardFeature.sModules.addAll(modules);
		}

		StreamAppManager.getInstance().checkSDStreamapps(DeviceInfo.sBaseFsRootPath + "apps/"); // the list host finds the app
		host.runUntilQuiet(10000);
		assertTrue(installed().contains("S0000001"));
		// remove drops the app from the installed list and sends a stat request with s=8 and the
		// app's version 1.0.
		feature.remove(page, new JSONArray().put("S0000001"));
		assertFalse(installed().contains("S0000001"));
		assertTrue(host.server.collected().stream().anyMatch(c -> c.startsWith("collect/stat?appid=S0000001&") && c.contains("&s=8&") && c.endsWith("&v=1.0")));
		// The free-traffic answer reaches the page as a callbackFromNative script for cb1 with
		// valid false.
		assertTrue(PageWebview.sRecords.contains("S0000001: script window.plus&&plus.bridge.callbackFromNative(\"cb1\",{status:1,"
				+ "message:{\"valid\":false,\"message\":\"no free traffic service\"},keepCallback:false});"));
	}

	private static ArrayList<String> installed() {
		ArrayList<String> ids = new ArrayList<String>();
		for (AppInfoNode n : StreamAppManager.getInstance().getInstalledAppList()) {
			ids.add(n.sAppid);
		}
		return ids;
	}

	/** The page of a web app S0000001 running in that activity class. */
	private IWebview page(String activity) throws Exception {
		return ((WebAppActivity) host.start(new Intent().setClassName(host.app, activity).putExtra("appid", "S0000001"))).obtainPage();
	}

	/**
	 * Walks every broadcast and keeps the last one whose flag matches; returns null when none
	 * does.
	 */
	private static Intent last(java.util.List<Intent> broadcasts, String flag) {
		Intent found = null;
		for (Intent b : broadcasts) {
			if (flag.equals(b.getStringExtra("flag"))) {
				found = b;
			}
		}
		return found;
	}
}
