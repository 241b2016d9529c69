/*
 * Tests the host app's own update from the list activity. streamappUpdate sends a check to
 * /check/update/base with the package name, version name and version code, then shows an 更新
 * dialog. On 下载安装 the APK is fetched through the system DownloadManager and handed to the
 * installer with a VIEW intent. Each test queues the button to press in host.clicks before
 * starting the check.
 */
package io.dcloud.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.stubs.Host;

/** The host's "应用中心更新" on the list: check, dialog, system download, installer. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
	private Host host;
	private StreamAppMainActivity list;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		list = (StreamAppMainActivity) host.start(new Intent().setClassName(host.app, StreamAppMainActivity.class.getName()));
		host.runUntilQuiet(30000);
	}

	@After
	public void tearDown() {
		host.close();
	}

	private long count(String prefix) {
		return host.log.stream().filter(l -> l.startsWith(prefix)).count();
	}

	@Test
	public void newerApkIsDownloadedAndHandedToTheInstaller() throws Exception {
		// Queued before the check so the dialog can be answered as soon as it appears.
		host.clicks.add("下载安装");
		list.mServiceOperator.streamappUpdate();
		host.runUntilQuiet(30000);
		assertTrue(host.log.toString(), host.log.stream().anyMatch(l -> l.startsWith("server: GET /check/update/base?pn=io.dcloud.streamapp&vn=1.0&vc=1&")));
		assertTrue(host.log.contains("dialog: [更新][Sample base update][取消][下载安装]"));
		assertTrue(host.log.contains("server: GET /apk/update.apk"));
		assertTrue(host.log.contains("activity started: android.intent.action.VIEW data=content://io.dcloud.streamapp.file/external/Download/update.apk"));
	}

	@Test
	public void apkSignedByAnotherKeyIsNotInstalled() throws Exception {
		// Giving the app the signature "00" makes it differ from the certificate read from the
		// downloaded APK. The APK is still fetched, but no VIEW intent may be started.
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).signatures = new Signature[] {new Signature("00")};
		host.clicks.add("下载安装");
		list.mServiceOperator.streamappUpdate();
		host.runUntilQuiet(30000);
		assertTrue(host.log.contains("server: GET /apk/update.apk"));
		assertFalse(host.log.stream().anyMatch(l -> l.contains("android.intent.action.VIEW")));
	}

	@Test
	public void aSecondCheckAfterCancelAsksAgain() throws Exception {
		host.clicks.add("取消");
		list.mServiceOperator.streamappUpdate();
		host.runUntilQuiet(30000);
		list.mServiceOperator.streamappUpdate();
		host.runUntilQuiet(30000);
		assertEquals(2, count("server: GET /check/update/base?"));
		assertEquals(2, count("dialog: [更新]"));
	}
}
