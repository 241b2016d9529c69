/*
 * Tests three areas: DownloadService's binder as a running app uses it; AppStreamUtils status
 * codes, read from appstream.json and the files on disk; and the smart update of a running app
 * through WebAppSmartUpdater and AppStreamUpdateManager. Apps are started with run, which opens
 * StreamAppMainActivity with an appid. Paths come from AppidUtils and StorageUtils. Results are
 * checked in the "pdr" preferences, each app's manifest.json, the host's request log and
 * PageWebview.sRecords. A new Host is created for every test.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.WebAppActivity;
import io.dcloud.appstream.db.StreamDao;
import io.dcloud.appstream.db.StreamDownloadModel;
import io.dcloud.appstream.WebAppSmartUpdater;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.core.ui.PageWebview;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.stubs.Host;

/** The download service as the running app uses it, and the status answers; smart update of the running app. */
@RunWith(RobolectricTestRunner.class)
public class RunningAppDownloadTest {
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
	public void downloadServiceAnswersTheRunningApp() throws Exception {
		run("S0000001");
		IDownloadService ds = IDownloadService.Stub.asInterface(host.service(DownloadService.class.getName()).onBind(new Intent()));
		String root = host.server.baseUrl() + "stream/S0000001/www/";
		assertEquals(root, ds.getAppRootUrl("S0000001"));
		// Broadcasts sent so far are counted, so get(sent) is the first one sent by
		// setCurrentPage.
		int sent = broadcasts().size();
		// a page that is there is reported done at once
		assertFalse(ds.setCurrentPage(root + "page1.html"));
		Intent done = broadcasts().get(sent);
		// Type 3, carrying the page URL, is the broadcast for a page that is already present.
		assertEquals(3, done.getIntExtra("type", 0));
		assertEquals(root + "page1.html", done.getStringExtra("url"));
		// without the pages zip the page is fetched on demand
		File www = new File(AppidUtils.getWWWFilePathByAppid("S0000001"));
		// Both pages.zip and the page are removed. The refetch is then seen as a request for
		// /stream/S0000001/pages.zip, after which page1.html is back on disk.
		new File(www.getParentFile(), "pages.zip").delete();
		new File(www, "page1.html").delete();
		assertTrue(ds.setCurrentPage(root + "page1.html"));
		host.runUntilQuiet(60000);
		assertTrue(new File(www, "page1.html").exists());
		assertTrue(host.log.contains("server: GET /stream/S0000001/pages.zip"));
		ds.removeAppTask("S0000001");
		assertNull(ds.getAppRootUrl("S0000001"));
	}

	@Test
	public void serviceTasksAreRunAsAsked() throws Exception {
		IDownloadService ds = IDownloadService.Stub.asInterface(host.service(DownloadService.class.getName()).onBind(new Intent()));
		// T5 is never started; its folder only holds the task outputs. The www URL points at
		// S0000001's files on the server.
		String dir = AppidUtils.getAppFilePathByAppid("T5"), www = host.server.baseUrl() + "stream/S0000001/www/";
		// a negative priority fails at once and runs nothing; the highest priority value still runs
		ds.addSimpleFileTask(www + "index.html", -1, dir + "/a.html", "f");
		ds.addWgtFileTask("S0000002", host.server.baseUrl() + "wgt/S0000002.wgt", -1, "f");
		// The boundary value MAX_TASK_PRIORITY is accepted and b.html is downloaded.
		ds.addSimpleFileTask(www + "page1.html", DownloadTaskListManager.MAX_TASK_PRIORITY, dir + "/b.html", "f");
		// resuming from a server that ignores Range starts the file over
		write(dir + "/c.txt.download", "01234");
		StreamDao dao = StreamDao.getInstance(host.app);
		dao.openDateBase();
		// The database row pairs the .download file with 5 and 10, matching its 5 bytes on disk
		// and the 10 bytes the server sends. Because the answer is 200 with the full body, c.txt
		// must hold exactly those 10 bytes, not the old 5 followed by them.
		dao.insert(new StreamDownloadModel(dir + "/c.txt.download", 5, 10));
		dao.closeDatabase();
		ds.addSimpleFileTask(answerOnce("Content-Length: 10\r\n\r\n0123456789"), 1, dir + "/c.txt", "f");
		// a download that breaks off keeps the file it was to replace
		write(dir + "/d.json", "{}");
		// The chunked body ends after "abc" without a closing zero-size chunk, so the transfer
		// breaks off before completing.
		ds.addSimpleFileTask(answerOnce("Transfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n"), 1, dir + "/d.json", "appstreamjson");
		host.runUntilQuiet(30000);
		assertFalse(new File(dir, "a.html").exists());
		assertFalse(host.server.requests().contains("GET /wgt/S0000002.wgt"));
		assertTrue(new File(dir, "b.html").exists());
		assertEquals("0123456789", read(dir + "/c.txt"));
		assertEquals("{}", read(dir + "/d.json"));
	}

	@Test
	public void statusAnswersComeFromTheFilesOnDisk() throws Exception {
		String app = AppidUtils.getAppFilePathByAppid("T1"), www = "file://" + app + "/www/";
		write(app + "/appstream.json", "{\"rooturl\":\"http://h/T1/www/\",\"index\":{\"href\":\"index.html\",\"resources\":[\"a.css\"]},"
				+ "\"pages\":{\"P\":{\"href\":\"p.html\",\"resources\":[\"img/b.png\"]}}}");
		for (String f : new String[] {"index.html", "a.css", "p.html"}) {
			write(app + "/www/" + f, "x");
		}
		// Codes as this test fixes them. checkAppStatus and checkPageStatus give 0 while a listed
		// resource (img/b.png) is missing and 1 once it is present. checkPageStatus gives 3 for a
		// resource that is not a page. checkPageOrResourceStatus gives 1 for a present resource
		// and 2 for a listed but missing one. checkFilepathValidity is true only for paths listed
		// in the file.
		assertEquals(0, AppStreamUtils.checkAppStatus("T1"));
		assertEquals(0, AppStreamUtils.checkPageStatus(www + "p.html", "T1"));
		assertEquals(3, AppStreamUtils.checkPageStatus(www + "a.css", "T1"));
		assertEquals(1, AppStreamUtils.checkPageOrResourceStatus(www + "a.css", "T1"));
		assertEquals(2, AppStreamUtils.checkPageOrResourceStatus(www + "img/b.png", "T1"));
		assertTrue(AppStreamUtils.checkFilepathValidity(www + "img/b.png"));
		assertFalse(AppStreamUtils.checkFilepathValidity(www + "img/c.png"));
		write(app + "/www/img/b.png", "x");
		assertEquals(1, AppStreamUtils.checkPageStatus(www + "p.html", "T1"));
		assertEquals(1, AppStreamUtils.checkAppStatus("T1"));
		// no appstream.json: failed, until the completion flag says the app is complete
		assertEquals(2, AppStreamUtils.checkAppStatus("T2"));
		assertEquals(2, AppStreamUtils.checkPageStatus(www + "p.html", "T2"));
		AppStreamUtils.createCompletedFile("T2");
		assertEquals(1, AppStreamUtils.checkAppStatus("T2"));
		assertEquals(1, AppStreamUtils.checkPageStatus(www + "p.html", "T2"));
		// a page without href is left out; an index without one makes the file unusable
		write(AppidUtils.getAppFilePathByAppid("T6") + "/appstream.json", "{\"rooturl\":\"http://h/T6/www/\",\"index\":{\"href\":\"index.html\"},\"pages\":{\"P\":{}}}");
		// T6 gives 0, not 2: the page without href is ignored, and only the missing index.html
		// keeps it incomplete.
		assertEquals(0, AppStreamUtils.checkAppStatus("T6"));
		write(AppidUtils.getAppFilePathByAppid("T7") + "/appstream.json", "{\"rooturl\":\"http://h/T7/www/\",\"index\":{}}");
		assertEquals(2, AppStreamUtils.checkAppStatus("T7"));
	}

	@Test
	public void smartUpdateWaitsForTheNextStart() throws Exception {
		run("S0000001"); // 1.0 installed, 1.1 offered with mode 1
		// The first run checks with version=1.0. It downloads update.wgt, sets the success flag
		// and the splash, and leaves manifest.json at 1.0. The second run applies 1.1, and its own
		// check then sends version=1.1.
		assertTrue(host.log.contains("server: GET /check/update/app?appid=S0000001&version=1.0&wgt=update.wgt&wgtu=update.wgtu&tv=1.0"));
		assertTrue(pdr().getBoolean("S0000001_smart_update_packge_success", false));
		assertTrue(new File(AppidUtils.getAppFilePathByAppid("S0000001"), "update.wgt").exists());
		assertTrue(new File(StorageUtils.getAppSplashByAppid("S0000001")).exists());
		assertTrue(manifest("S0000001").contains("\"1.0\""));
		run("S0000001");
		assertTrue(manifest("S0000001").contains("\"1.1\""));
		assertTrue(host.log.contains("server: GET /check/update/app?appid=S0000001&version=1.1&wgt=update.wgt&wgtu=update.wgtu&tv=1.0"));
	}

	@Test
	public void brokenUpdatePackageKeepsTheApp() throws Exception {
		run("S0000001");
		File wgt = new File(AppidUtils.getAppFilePathByAppid("S0000001"), "update.wgt");
		// Only the first 100 bytes are kept, so the next run must fail to apply the package and
		// leave 1.0 in place.
		Files.write(wgt.toPath(), Arrays.copyOf(Files.readAllBytes(wgt.toPath()), 100)); // cut short
		run("S0000001");
		assertTrue(manifest("S0000001").contains("\"1.0\""));
	}

	@Test
	public void updateIsAppliedByMode() throws Exception {
		// Only mode 0 (S0000003) asks, so this single queued 确定 answers the single dialog counted
		// below.
		host.clicks.add("确定");
		run("S0000003"); // mode 0: asks, 确定 reloads
		assertTrue(host.log.contains("dialog: [Sample Three][资源已更新，是否立即重新加载？][确定][忽略]"));
		// With the shortcut flag set, the mode 2 update also writes the new icon into the image
		// loader's disc cache entry for the icon URI.
		pdr().edit().putBoolean("S0000004_created_shortcut", true).commit();
		run("S0000004"); // mode 2: reloads at once, and the new icon goes to the desktop shortcut's cache file
		assertTrue(ImageLoader.getInstance().getDiscCache().get(StorageUtils.getAppIconUri(host.app, "S0000004")).exists());
		run("__W2A__news"); // mode 3, wap2app: applied in place, the screen kept as the reload splash
		for (String id : new String[] {"S0000003", "S0000004", "__W2A__news"}) {
			assertTrue(id, manifest(id).contains("\"1.1\""));
			assertTrue(id, PageWebview.sRecords.contains(id + ": reload file://" + AppidUtils.getWWWFilePathByAppid(id) + "/index.html"));
		}
		assertEquals(1, host.log.stream().filter(l -> l.startsWith("dialog: ")).count());
		// The wap2app update leaves a splash_temp PNG named after the appid and a sitemap file.
		assertTrue(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "splash_temp/__W2A__news.png").exists());
		assertTrue(new File(AppStreamUtils.getSiteMapFilePath("__W2A__news")).exists());
	}

	@Test
	public void updateWaitsUntilTheAppIsComplete() throws Exception {
		// T3 has no files on disk. needUpdate false stores nothing. needUpdate true with mode 2
		// only stores the JSON under "T3_smart_update_need_update": no request is made, and
		// needImplementUpdate stays false.
		IApp app = ((WebAppActivity) host.start(new Intent().setClassName(host.app, "io.dcloud.WebAppActivity").putExtra("appid", "T3")))
				.obtainPage().obtainApp();
		new WebAppSmartUpdater(app).onCheckUpdate("{\"needUpdate\":false}", "T3");
		assertNull(pdr().getString("T3_smart_update_need_update", null));
		new WebAppSmartUpdater(app).onCheckUpdate("{\"needUpdate\":true,\"mode\":2,\"url\":\"" + host.server.baseUrl() + "wgt/S0000004@1.1.wgt\"}", "T3");
		host.runUntilQuiet(10000);
		assertTrue(pdr().getString("T3_smart_update_need_update", null).contains("\"mode\":2"));
		assertTrue(host.server.requests().isEmpty());
		assertFalse(AppStreamUpdateManager.needImplementUpdate("T3"));
	}

	private void run(String appid) throws Exception {
		host.start(new Intent().setClassName(host.app, "io.dcloud.appstream.StreamAppMainActivity").putExtra("appid", appid));
		host.runUntilQuiet(60000);
	}

	private List<Intent> broadcasts() {
		return shadowOf(host.app).getBroadcastIntents();
	}

	/**
	 * The "pdr" bundle holds the per-app update flags, keyed by appid plus suffix.
	 */
	private static SharedPreferences pdr() {
		return PlatformUtil.getOrCreateBundle("pdr");
	}

	private static String manifest(String appid) throws Exception {
		// Read as UTF-8 so tests can look for the quoted version string, such as "1.1".
		return new String(Files.readAllBytes(new File(AppidUtils.getWWWFilePathByAppid(appid), "manifest.json").toPath()), StandardCharsets.UTF_8);
	}

	/** A local server that answers one request with 200 and the given headers and body, then closes. */
	private static String answerOnce(String rest) throws Exception {
		// Port 0 picks a free loopback port, and a backlog of 1 suffices because only one
		// connection is accepted.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Try-with-resources closes the client and the server socket after the single
			// exchange, so a later request to this URL finds nothing listening.
			try (ServerSocket s = ss; Socket c = s.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
				// Request lines are read and discarded up to the blank line that ends the headers.
				while (!in.readLine().isEmpty()) {
				}
				// The caller's text supplies the headers, the blank line and the body; closing the
				// socket afterwards ends the response.
				c.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + rest).getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		// The server ignores the path, so "/f" only has to form a valid URL.
		return "http://127.0.0.1:" + ss.getLocalPort() + "/f";
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	private static void write(String path, String text) throws Exception {
		// Parent folders are created first so that files can be written into app folders that no
		// run has made.
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
