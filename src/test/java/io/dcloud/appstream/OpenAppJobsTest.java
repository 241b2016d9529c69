/*
 * Robolectric tests drive the two start activities, StreamAppMainActivity and
 * OpenStreamAppActivity, through a Host stub that runs a local server, records its requests,
 * queues dialog clicks and runs the looper until quiet. Each test starts an activity with extras
 * through run, then checks the last WebAppActivity intent, the files under the base file-system
 * root, sent broadcasts and server request counts. setUp clears process-wide singletons and static
 * state so each test begins from nothing; tearDown closes the host. The helpers at the end only
 * read state and never change it.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.dcloud.WebAppActivity;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.AppInfo;
import io.dcloud.streamdownload.DownloadService;
import io.dcloud.streamdownload.PageInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.stubs.Host;

/** Opening a stream app from each start, through StreamAppMainActivity and OpenStreamAppActivity. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppJobsTest {
	/**
	 * Passed to run, which sets the named class as the intent's component.
	 */
	private static final String MAIN = StreamAppMainActivity.class.getName(), OPEN = OpenStreamAppActivity.class.getName();
	private Host host;

	@Before
	public void setUp() throws Exception {
		// one manager and one activity manager per process: fresh ones per test
		for (Field f : new Field[] {StreamAppManager.class.getDeclaredField("mManagerHandle"), AppActivityMgr.class.getDeclaredField("sInstance")}) {
			f.setAccessible(true);
			f.set(null, null);
		}
		// The static start appid, the recorded special app and the set of test apps also outlive a
		// test, so they are cleared as well.
		StreamAppManager.mCurrentStartAppid = null;
		StreamAppManager.removeAllRecordSpecialApp();
		BaseInfo.sAppIsTests.clear();
		// A new Host for each test; tearDown closes it.
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Because a folder sits where an idle file must be written, unzipping the idle files cannot
	 * complete: the app still opens, but it gets no completion flag and no idle.zip is left
	 * behind.
	 */
	@Test
	public void idleFilesThatFailToUnzipAreNotMarkedComplete() throws Exception {
		assertTrue(file("apps/S0000001/www/css/idle.css").mkdirs()); // a folder where an idle file goes
		run(MAIN, "appid", "S0000001");
		assertTrue(file("apps/S0000001/www/index.html").exists());
		assertFalse(file("apps/S0000001/flag_complete.flag").exists());
		assertFalse(file("apps/S0000001/idle.zip").exists());
	}

	@Test
	public void notInstalledAppIsDownloadedAndTheBaseFinishes() throws Exception {
		Activity base = run(MAIN, "appid", "S0000001");
		Intent web = webApp();
		assertEquals("S0000001", web.getStringExtra("appid"));
		assertTrue(web.getBooleanExtra("has_stream_splash", false));
		assertTrue(web.getBooleanExtra("__app_is_first_start__", false));
		// The paths cover the manifest, the main page, another page, an idle resource and the
		// completion flag; each path is the assertion message, so a failure names the file that is
		// missing.
		for (String f : new String[] {"www/manifest.json", "www/index.html", "www/page1.html", "www/css/idle.css", "flag_complete.flag"}) {
			assertTrue(f, file("apps/S0000001/" + f).exists());
		}
		assertTrue(base.isFinishing());
		// saved after the install, and the start is counted
		assertTrue(read("boutiqueAppList.info").contains("\"S0000001\""));
		// The start report must match this exact query, so a change in its parameters or their
		// order fails the test.
		assertTrue(host.server.collected().contains("collect/startup?s=0&appid=S0000001&lt=default&from=&vb=1.0"));
	}

	@Test
	public void eachStartPathHandsItsExtrasToTheWebApp() throws Exception {
		// Only a data URI is given, with no appid extra, so OpenStreamAppActivity must read the
		// appid from the URI.
		Activity base = run(OPEN, "data", "streamapp://S0000002");
		assertEquals("S0000002", webApp().getStringExtra("appid"));
		assertEquals("streamapp://S0000002", webApp().getDataString());
		assertTrue(file("apps/S0000002/www/index.html").exists());
		assertTrue(base.isFinishing());

		// S0000002 is on disk by now; a shortcut start must report start-from 2 and show no stream
		// splash.
		run(MAIN, "from_short_cut_start", true, "short_cut_appid", "S0000002");
		assertEquals("S0000002", webApp().getStringExtra("appid"));
		assertEquals(2, webApp().getIntExtra("__start_from__", 0));
		assertFalse(webApp().getBooleanExtra("has_stream_splash", true));

		// a request in the subentry file on shared storage opens its app as an ordinary start, not a shortcut one
		File request = new File(Environment.getExternalStorageDirectory(), "Android/data/io.dcloud.streamapp/documents/.5eff3dce-a029-4174-95c7-c6be0ca600cb");
		request.getParentFile().mkdirs();
		// The shortcut flag inside the request is ignored (start-from is not 2), and the request
		// file must be deleted once it has been read.
		Files.write(request.toPath(), "{\"appid\":\"S0000001\",\"shortCut\":true}".getBytes(StandardCharsets.UTF_8));
		run(MAIN);
		assertEquals("S0000001", webApp().getStringExtra("appid"));
		assertNotEquals(2, webApp().getIntExtra("__start_from__", 0));
		assertFalse(request.exists());

		run(MAIN, "appid", "S0000002", "__start_first_web__", true, "__first_web_url__", "about.html");
		assertEquals("about.html", webApp().getStringExtra("__first_web_url__"));

		// This appid with a direct_page must force __start_first_web__ and still install the app
		// under apps/.
		run(MAIN, "appid", "__W2A__news", "direct_page", "http://news.example.com/a.html");
		assertTrue(webApp().getBooleanExtra("__start_first_web__", false));
		assertEquals("http://news.example.com/a.html", webApp().getStringExtra("direct_page"));
		assertTrue(file("apps/__W2A__news/www/index.html").exists());
	}

	@Test
	public void eachStartCreatesTheActivityOnce() throws Exception {
		List<Activity> created = new ArrayList<Activity>();
		// A dynamic proxy implements the lifecycle callbacks so that only onActivityCreated needs
		// handling; every other callback returns void, so returning null is enough.
		host.app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, m, args) -> {
					if (m.getName().equals("onActivityCreated")) {
						created.add((Activity) args[0]);
					}
					return null;
				}));
		Activity main = run(MAIN, "appid", "S0000001"), open = run(OPEN, "appid", "S0000002");
		// A frequency of exactly 1 shows that neither start created its activity a second time.
		assertEquals(1, Collections.frequency(created, main));
		assertEquals(1, Collections.frequency(created, open));
	}

	@Test
	public void installedAppStartsAtOnceWithItsDownloadedUpdateApplied() throws Exception {
		// The first start installs version 1.0, which the next line checks before the update is
		// staged.
		run(MAIN, "appid", "S0000001");
		assertTrue(read("apps/S0000001/www/manifest.json").contains("\"1.0\""));
		// the runtime's smart update left the new package and its flags
		try (InputStream in = new URL(host.server.baseUrl() + "wgt/S0000001@1.1.wgt").openStream()) {
			// The 1.1 package is copied from the test server into update.wgt, where the next start
			// is expected to apply it.
			Files.copy(in, file("apps/S0000001/update.wgt").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		PlatformUtil.getOrCreateBundle("pdr").edit().putString("S0000001_smart_update_need_update", "{}")
				.putBoolean("S0000001_smart_update_packge_success", true).commit();
		// The count is taken before the second start, so the equality below shows that the
		// installed app opened without fetching appstream.json again.
		int json = count("GET /stream/S0000001/appstream.json");

		// The update must be applied at start: manifest now 1.1, update.wgt deleted, the pending
		// flag cleared, and no splash or first-start extra.
		Activity base = run(MAIN, "appid", "S0000001");
		assertFalse(webApp().getBooleanExtra("has_stream_splash", true));
		assertFalse(webApp().getBooleanExtra("__app_is_first_start__", true));
		assertTrue(read("apps/S0000001/www/manifest.json").contains("\"1.1\""));
		assertFalse(file("apps/S0000001/update.wgt").exists());
		assertNull(PlatformUtil.getBundleData("pdr", "S0000001_smart_update_need_update"));
		assertEquals(json, count("GET /stream/S0000001/appstream.json"));
		assertTrue(base.isFinishing());
	}

	@Test
	public void pendingUpdateWithoutItsPackageRemovesTheAppAndDownloadsItAgain() throws Exception {
		// The install and the marker file old.html set up an app whose pending update has no
		// package on disk.
		run(MAIN, "appid", "S0000002");
		File old = file("apps/S0000002/www/old.html");
		assertTrue(old.createNewFile());
		PlatformUtil.setBundleData("pdr", "S0000002_smart_update_need_update", "{}");

		run(OPEN, "appid", "S0000002");
		assertTrue(webApp().getBooleanExtra("has_stream_splash", false));
		assertFalse(old.exists());
		assertTrue(file("apps/S0000002/www/index.html").exists());
		// Two fetches (install, then reinstall) and no old.html show that the app was removed and
		// downloaded from scratch.
		assertEquals(2, count("GET /stream/S0000002/appstream.json"));
		// apps holds one folder only: the app comes back under the same appid and nothing else is
		// left.
		assertEquals(1, file("apps").list().length);
		assertNull(PlatformUtil.getBundleData("pdr", "S0000002_smart_update_need_update"));
	}

	@Test
	public void testBuildIsTrustedOnceAndSwitchingBackInstallsTheRelease() throws Exception {
		// Queued clicks answer the dialogs in order; here two dialogs appear on the test-build
		// start, each answered by its button label.
		host.clicks.add("信任此应用，不再提示");
		host.clicks.add(host.app.getString(android.R.string.ok));
		run(MAIN, "appid", "S0000002", "__am", true);
		assertEquals("__am=t", PlatformUtil.getBundleData("pdr", "test_runingS0000002"));
		assertTrue(webApp().getBooleanExtra("__am", false));
		assertTrue(BaseInfo.checkAppIsTest("S0000002"));

		host.clicks.add("确定");
		run(MAIN, "appid", "S0000002", "__am", false);
		// An empty queue shows that switching to the release needed exactly one confirm and no
		// other dialog.
		assertTrue(host.clicks.isEmpty());
		assertTrue(broadcast("remove-app_action") != null);
		assertFalse(BaseInfo.checkAppIsTest("S0000002"));
		// The second fetch shows that the release was downloaded anew after the remove broadcast.
		assertEquals(2, count("GET /stream/S0000002/appstream.json"));
		assertTrue(file("apps/S0000002/www/index.html").exists());

		// and back to the test build: it stays marked as test once downloaded anew
		host.clicks.add("确定");
		run(MAIN, "appid", "S0000002", "__am", true);
		// With the in-memory set cleared, the true result below cannot come from the set that this
		// run filled.
		BaseInfo.sAppIsTests.clear();
		assertTrue(BaseInfo.checkAppIsTest("S0000002"));
		// Three fetches in total: install, switch to release, switch back to test.
		assertEquals(3, count("GET /stream/S0000002/appstream.json"));
	}

	@Test
	public void ruleMessageOpensTheRichUrlOrHandsOnTheArguments() throws Exception {
		// a rule that cannot be read opens the app as usual
		run(MAIN, "appid", "S0000002", "rules_msg", "not json");
		assertTrue(webApp().getBooleanExtra("has_stream_splash", false));
		assertFalse(webApp().hasExtra("direct_page"));

		run(MAIN, "appid", "S0000002", "rules_msg", "{\"action\":\"app\",\"parameters\":{\"type\":\"richurl\",\"richurl\":\"about.html\"}}");
		assertEquals("about.html", webApp().getStringExtra("direct_page"));
		assertTrue(webApp().getBooleanExtra("__start_first_web__", false));
		// The rule is used up when the app opens: its URL becomes direct_page with the first-web
		// flag, and rules_msg is not passed on.
		assertFalse(webApp().hasExtra("rules_msg"));

		run(MAIN, "appid", "S0000002", "rules_msg", "{\"action\":\"app\",\"parameters\":{\"type\":\"arguments\",\"arguments\":\"{\\\"k\\\":1}\"}}");
		// The escaped arguments string reaches the web app as plain JSON in __extras__.
		assertEquals("{\"k\":1}", webApp().getStringExtra("__extras__"));
		// All three starts share one appstream.json fetch, because S0000002 is installed after the
		// first.
		assertEquals(1, count("GET /stream/S0000002/appstream.json"));
	}

	@Test
	public void appListOpensAppsThroughTheManager() throws Exception {
		Activity list = run(MAIN);
		// The start-from value 1 and the launcher "list.html" must both come back as extras, as
		// the asserts below check.
		StreamAppManager.getInstance().startApplicationMultiParames("S0000002", "Two", null, "{\"k\":1}", null, 1, "list.html");
		host.runUntilQuiet(60000);
		Intent web = webApp();
		assertEquals("S0000002", web.getStringExtra("appid"));
		assertEquals("Two", web.getStringExtra("__name__"));
		assertEquals(1, web.getIntExtra("__start_from__", 0));
		assertEquals("list.html", web.getStringExtra("__launcher__"));
		assertEquals("{\"k\":1}", web.getStringExtra("__extras__"));
		assertTrue(read("boutiqueAppList.info").contains("\"S0000002\""));
		// Unlike the direct starts, a start through the manager keeps the list activity open.
		assertFalse(list.isFinishing());

		// Extras of the given intent (__sc) reach the web app; no __extras__ is added when none is
		// given.
		StreamAppManager.getInstance().startApplicationUnStoreup("S0000001", new Intent().putExtra("__sc", "list"), false);
		host.runUntilQuiet(60000);
		assertEquals("S0000001", webApp().getStringExtra("appid"));
		assertEquals("list", webApp().getStringExtra("__sc"));
		assertFalse(webApp().hasExtra("__extras__"));
		assertTrue(file("apps/S0000001/www/index.html").exists());
	}

	@Test
	public void clipboardCommandOpensTheAppInListMode() throws Exception {
		ClipboardManager clip = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard holds a stream-app URI; the queued click confirms opening it.
		clip.setPrimaryClip(ClipData.newPlainText("", "streamapp://S0000002"));
		host.clicks.add("确定");
		run(MAIN);
		assertEquals("S0000002", webApp().getStringExtra("appid"));
		assertTrue(file("apps/S0000002/www/index.html").exists());
		// The clipboard is overwritten with empty text so the command is not picked up again, and
		// the app is recorded as the special app.
		assertEquals("", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("S0000002", StreamAppManager.getRecordSpecialAppId());
	}

	@Test
	public void failedDownloadIsRetriedSilentlyThenReportedAndClosed() throws Exception {
		Activity base = run(MAIN, "appid", "__W2A__none");
		// More than one index request shows that the failed download was retried without telling
		// the user.
		assertTrue(count("GET /w2a/index/v2?appid=__W2A__none") > 1);
		assertNotNull(broadcast("ACTION_APP_DOWNLOAD_FAILED"));
		// Exactly one stat report with s=4 is sent, however many retries there were.
		assertTrue(count("GET /collect/stat?appid=__W2A__none", "&s=4&") == 1);
		assertFalse(base.isFinishing());

		// Answer 0 closes; until then the base activity stays open.
		clickErrorDialog("__W2A__none", 0);
		assertTrue(base.isFinishing());
	}

	@Test
	public void notFoundAppIsReportedAtOnceAndCanBeRetried() throws Exception {
		Activity base = run(OPEN, "appid", "S0009999");
		// A single request shows that a not-found app is reported without the silent retries.
		assertEquals(1, count("GET /stream/S0009999/appstream.json"));
		assertEquals("S0009999", broadcast("ACTION_APP_DOWNLOAD_FAILED").getStringExtra("appid"));

		// Answer 1 retries (a second fetch) and keeps the base open; answer 0 then closes it.
		clickErrorDialog("S0009999", 1);
		assertEquals(2, count("GET /stream/S0009999/appstream.json"));
		assertFalse(base.isFinishing());
		clickErrorDialog("S0009999", 0);
		assertTrue(base.isFinishing());
	}

	@Test
	public void malformedAppstreamJsonOnDiskIsDownloadedAgain() throws Exception {
		// file() resolves against DeviceInfo.sBaseFsRootPath, so the path is set up before
		// anything has started in this test.
		DeviceInfo.initPath(host.app);
		file("apps/S0000002").mkdirs();
		// Truncated JSON on disk; a single fetch shows that it was discarded and downloaded once.
		Files.write(file("apps/S0000002/appstream.json").toPath(), "{\"index\":".getBytes(StandardCharsets.UTF_8));
		run(MAIN, "appid", "S0000002");
		assertEquals(1, count("GET /stream/S0000002/appstream.json"));
		assertTrue(file("apps/S0000002/www/index.html").exists());
	}

	@Test
	public void parseAppJsonRejectsMalformedAndReadsPartialDescriptions() throws Exception {
		DeviceInfo.initPath(host.app);
		File json = file("apps/P1/appstream.json");
		json.getParentFile().mkdirs();
		// An empty file, a JSON array, and an object whose index has no rooturl must each give
		// null; the input is the assertion message.
		for (String bad : new String[] {"", "[1]", "{\"index\":{\"href\":\"index.html\"}}"}) {
			Files.write(json.toPath(), bad.getBytes(StandardCharsets.UTF_8));
			assertNull(bad, AppStreamUtils.parseAppJson(json.getPath(), "P1"));
		}
		// A path with no file behind it also gives null.
		assertNull(AppStreamUtils.parseAppJson(json.getPath() + ".none", "P1"));

		file("apps/P1/www/img").mkdirs();
		assertTrue(file("apps/P1/www/img/a b.png").createNewFile());
		// The resource path "c?d=1&e#f+g.css" is percent-encoded to c%3fd%3d1%26e%23f%2bg.css, and
		// the space in "img/a b.png" becomes %20; the empty idle entry is dropped, so one idle
		// resource remains.
		Files.write(json.toPath(), ("{\"rooturl\":\"http://h/P1/www/\",\"index\":{\"href\":\"index.html\",\"resources\":[\"c?d=1&e#f+g.css\"],"
				+ "\"zip\":null,\"zip_pages\":\"http://h/p.zip\"},\"idle\":{\"resources\":[\"img/a b.png\",\"\"]}}").getBytes(StandardCharsets.UTF_8));
		AppInfo app = AppStreamUtils.parseAppJson(json.getPath(), "P1");
		PageInfo index = app.getMainPageInfo();
		assertTrue(index.isMainPage());
		assertNull(index.getZipUrl());
		assertEquals("http://h/p.zip", index.getmZipPageUrl());
		// Index 1 is used because the page's own file, index.html, is its first resource.
		assertEquals("http://h/P1/www/c%3fd%3d1%26e%23f%2bg.css", index.getResourceInfos().get(1).getUrl());
		assertEquals(1, app.getPageInfos().size());
		assertEquals(1, app.getResourceInfos().size());
		assertEquals("http://h/P1/www/img/a%20b.png", app.getResourceInfos().get(0).getUrl());
		// The idle file already on disk is marked done (1), while the app as a whole stays 0
		// because index.html is missing.
		assertEquals(1, app.getResourceInfos().get(0).getStatus());
		assertEquals(0, app.getStatus());
	}

	@Test
	public void pendingShortcutIsCreatedWhenTheListResumes() throws Exception {
		run(MAIN, "appid", "S0000001");
		// The list is opened with the app installed but not yet in the list.
		run(MAIN);
		// an installed app missing from the list is found on disk and asked about
		StreamAppManager.getInstance().startApplicationUnStoreup("S0000001", new Intent(), false);
		host.runUntilQuiet(30000);
		// One POST to /v2/apps/detail is made for the app that was found on disk.
		assertEquals(1, count("POST /v2/apps/detail"));
		assertEquals("S0000001", webApp().getStringExtra("appid"));

		PlatformUtil.setBundleData("pdr", "record_run_short_cut", "S0000001");
		// Finishing the top activity brings the list back to the front, which must turn the
		// recorded shortcut into a pinned shortcut and clear the record.
		host.top().finish();
		host.runUntilQuiet(30000);
		assertEquals("", PlatformUtil.getOrCreateBundle("pdr").getString("record_run_short_cut", ""));
		assertEquals("S0000001", host.app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
	}

	@Test
	public void crashReportReachesTheServer() throws Exception {
		// Both flag extras together make the service send msg as a crash report.
		host.app.startService(new Intent(host.app, DownloadService.class).putExtra("_____flag____", true)
				.putExtra("_____error____", true).putExtra("msg", "e=boom"));
		host.runUntilQuiet(20000);
		assertTrue(host.server.collected().contains("collect/crash e=boom"));
	}

	/** Starts the activity with these extras (key, value, ...; "data" is the data URI) and runs until quiet. */
	private Activity run(String cls, Object... extras) throws Exception {
		// Extras come in key, value pairs; any value that is not a Boolean is cast to String, so
		// other types throw ClassCastException, and an odd count throws at extras[i + 1].
		Intent intent = new Intent().setClassName(host.app, cls);
		for (int i = 0; i < extras.length; i += 2) {
			String key = (String) extras[i];
			Object v = extras[i + 1];
			if (key.equals("data")) {
				intent.setData(Uri.parse((String) v));
			} else if (v instanceof Boolean) {
				intent.putExtra(key, (Boolean) v);
			} else {
				intent.putExtra(key, (String) v);
			}
		}
		Activity a = host.start(intent);
		// The helper waits up to 60 s for the host to go quiet, so every download and broadcast
		// from the start is done before it returns.
		host.runUntilQuiet(60000);
		return a;
	}

	/** The intent of the last web-app activity started. */
	private Intent webApp() {
		// The whole list is scanned and the last match kept, so this returns the newest web app;
		// it returns null if none was started.
		Intent last = null;
		for (int i = 0; i < host.activities.size(); i++) {
			// An entry whose get() is null fails instanceof and is skipped.
			if (host.activities.get(i).get() instanceof WebAppActivity) {
				last = host.activities.get(i).get().getIntent();
			}
		}
		return last;
	}

	/** The runtime's download-error dialog answers: 1 retry, 0 close. */
	private void clickErrorDialog(String appid, int type) throws Exception {
		host.app.sendBroadcast(new Intent("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK").setPackage(host.app.getPackageName())
				.putExtra("appid", appid).putExtra("type", type));
		host.runUntilQuiet(30000);
	}

	private Intent broadcast(String action) {
		// The last matching broadcast is returned, or null when none was sent.
		Intent found = null;
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	/** Server requests that start with prefix and contain each of the parts. */
	private int count(String prefix, String... parts) {
		// A request counts when it starts with prefix and contains every part anywhere; with no
		// parts only the prefix is checked.
		int n = 0;
		for (String r : host.server.requests()) {
			boolean all = r.startsWith(prefix);
			for (String p : parts) {
				all &= r.contains(p);
			}
			n += all ? 1 : 0;
		}
		return n;
	}

	private File file(String path) {
		// Every path is relative to DeviceInfo.sBaseFsRootPath, the same root under which the app
		// folders apps/<appid>/ are checked.
		return new File(DeviceInfo.sBaseFsRootPath, path);
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
	}
}
