/*
 * Tests that a push naming an APK leads to a download and an install offer, depending on the
 * network. Each test starts from a freshly started host showing the stream app list, with the
 * PushDownloadUtil singleton cleared. Results are read from three places: the host's log lines,
 * the app's active notifications, and the "pdr" bundle. In that bundle a URL received on mobile
 * data is kept under "wait_apk_data", and "install_apk" is expected to be null once the
 * notification has been tapped.
 */
package io.dcloud.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.stubs.Host;
import io.dcloud.stubs.OutsideExamples;

/** A push names an APK: it is downloaded on Wi-Fi and offered for install. */
@RunWith(RobolectricTestRunner.class)
public class PushDownloadTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		// one PushDownloadUtil per process: a fresh one per test
		Field f = PushDownloadUtil.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		host = new Host();
		host.start(new Intent().setClassName(host.app, "io.dcloud.appstream.StreamAppMainActivity"));
		host.runUntilQuiet(30000);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Counts install offers: one after a finished APK download, none when the APK is not newer
	 * than the installed version.
	 */
	private NotificationManager notifications() {
		return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * On Wi-Fi the push fetches /apk/update.apk and posts one notification. Tapping it must start
	 * a VIEW activity on a file: URI ending in ".apk", after which "install_apk" is no longer in
	 * the "pdr" bundle.
	 */
	@Test
	public void apkOnWifiIsNotifiedAndTheTapOpensTheInstaller() throws Exception {
		OutsideExamples.pushApk(host);
		host.runUntilQuiet(30000);
		assertTrue(host.log.contains("server: GET /apk/update.apk"));
		assertEquals(1, notifications().getActiveNotifications().length);
		OutsideExamples.tapNotification(host);
		host.runUntilQuiet(30000);
		assertTrue(host.log.toString(), host.log.stream().anyMatch(l -> l.startsWith("activity started: android.intent.action.VIEW data=file:") && l.endsWith(".apk")));
		assertNull(PlatformUtil.getBundleData("pdr", "install_apk"));
	}

	@Test
	public void onMobileTheApkWaitsForWifi() throws Exception {
		// On mobile data nothing is fetched and the URL waits in "wait_apk_data". Only the later
		// wifiOn triggers the GET, and it ends in the same single notification as the Wi-Fi case.
		OutsideExamples.pushApkOnMobile(host);
		host.runUntilQuiet(10000);
		assertFalse(host.log.contains("server: GET /apk/update.apk"));
		assertTrue(PlatformUtil.getBundleData("pdr", "wait_apk_data").contains("apk/update.apk"));
		OutsideExamples.wifiOn(host);
		host.runUntilQuiet(30000);
		assertTrue(host.log.contains("server: GET /apk/update.apk"));
		assertEquals(1, notifications().getActiveNotifications().length);
	}

	@Test
	public void apkSentWithoutLengthIsAskedAgainOnTheNextWifi() throws Exception {
		// a server that sends the APK chunked, without a content length
		final AtomicInteger gets = new AtomicInteger();
		// Port 0 lets the system pick a free port; the URL below reads it back through
		// getAddress().getPort().
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", ex -> {
			gets.incrementAndGet();
			// With a response length of 0, com.sun.net.httpserver sends the body chunked, so the
			// client never receives a Content-Length.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(Files.readAllBytes(Paths.get("stubs/apps/_base/update.apk")));
			ex.close();
		});
		chunked.start();
		try {
			OutsideExamples.wifiOn(host);
			// The push payload is a JSON object whose "url" field names the APK. Exactly one
			// request is expected here, and a second one on the next wifiOn, so a download without
			// a length is not kept as finished.
			PushDownloadUtil.getInstance(host.app).downloadApk("{\"url\":\"http://127.0.0.1:" + chunked.getAddress().getPort() + "/update.apk\"}");
			host.runUntilQuiet(30000);
			assertEquals(1, gets.get());
			OutsideExamples.wifiOn(host);
			host.runUntilQuiet(30000);
			assertEquals(2, gets.get());
		} finally {
			// The server is stopped in finally so its port is released even when an assertion
			// fails.
			chunked.stop(0);
		}
	}

	@Test
	public void apkOfAnInstalledVersionIsNotOffered() throws Exception {
		// Raising the installed versionCode to 200 makes the pushed APK no newer than the app. It
		// is still downloaded, but no notification may appear.
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionCode = 200;
		OutsideExamples.pushApk(host);
		host.runUntilQuiet(30000);
		assertTrue(host.log.contains("server: GET /apk/update.apk"));
		assertEquals(0, notifications().getActiveNotifications().length);
	}
}
