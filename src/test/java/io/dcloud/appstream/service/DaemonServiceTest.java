/*
 * Checks the two ways other apps and pages reach the host: DaemonService answering HTTP GETs on a
 * localhost port in the 13130–13139 range, and ProtectService answering through IService.
 * OutsideExamples plays the outside caller, and host.log records each request with its reply,
 * which assertLogged matches as a regular expression. setUp clears the static AppActivityMgr
 * instance and BaseInfo's running-app state before building Host, so the info replies start with
 * an empty active list.
 */
package io.dcloud.appstream.service;

import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.stubs.Host;
import io.dcloud.stubs.OutsideExamples;

/** Other apps and pages drive the host: DaemonService over HTTP on localhost, ProtectService over IService. */
@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		// The instance field is reached by reflection and set to null so getInstance builds a new
		// manager in this test.
		Field f = AppActivityMgr.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
		BaseInfo.sLastRunApp = null;
		BaseInfo.sRunningApp.clear();
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close();
	}

	private void assertLogged(String line) {
		// The whole log goes into the failure message, and a line passes only if it matches the
		// pattern in full.
		assertTrue(line + " in " + host.log, host.log.stream().anyMatch(l -> l.matches(line)));
	}

	@Test
	public void startOverHttpOpensTheAppAndCloseStopsListening() throws Exception {
		host.start(new Intent().setClassName(host.app, "io.dcloud.appstream.StreamAppMainActivity"));
		host.runUntilQuiet(30000);
		OutsideExamples.daemon(host);
		host.runUntilQuiet(60000);
		// "1313\d" accepts any port from 13130 to 13139, and the "?" before action is escaped for
		// the regex.
		String get = "GET localhost:1313\\d/\\?action=";
		assertLogged(get + "info -> 200 \\{\"ret\":0,\"ver\":\"1.0\",\"pname\":\"io.dcloud.streamapp\",\"vb\":\"1.0\",\"active\":\\{},\"unactive\":\\[]}");
		// A start without an appid is answered with ret "1" and the text "no appid".
		assertLogged(get + "start -> 200 \\{\"ret\":\"1\",\"des\":\"no appid\"}");
		assertLogged(get + "start&appid=S0000001.* -> 200 \\{\"ret\":\"0\",\"des\":\"OK\"}");
		assertLogged("activity started: io.dcloud.appstream.StreamAppMainActivity __launcher__=page __sc=none appid=S0000001");
		assertLogged("activity started: io.dcloud.multiprocess.activity.MultiProcessBaseActivity data=S0000001 .*");

		OutsideExamples.daemonClose(host);
		// After the start, info lists S0000001 as active and close replies OK; the second
		// daemonClose then finds the port shut, so its info request fails with ConnectException.
		assertLogged(get + "info -> 200 .*\"active\":\\{\"appid\":\"S0000001\"}.*");
		assertLogged(get + "close -> 200 \\{\"ret\":\"0\",\"des\":\"OK\"}");
		host.log.clear();
		OutsideExamples.daemonClose(host);
		assertLogged(get + "info -> java.net.ConnectException.*");
	}

	@Test
	public void destroyedDaemonAnswersNoMore() throws Exception {
		Service daemon = host.service("io.dcloud.appstream.service.DaemonService");
		// Real sleeps are used because the daemon opens and shuts its port on its own thread,
		// outside the looper.
		Thread.sleep(500); // its thread opens the port
		daemon.onDestroy();
		Thread.sleep(1500); // a page asks a while later
		OutsideExamples.daemon(host);
		assertLogged("GET localhost:1313\\d/\\?action=info -> java.net.ConnectException.*");
	}

	@Test
	public void protectServiceAnswersInfoAndStartsAnApp() throws Exception {
		OutsideExamples.protect(host);
		host.runUntilQuiet(60000);
		assertLogged("IService.getInfo\\(\\) -> \\{\"ret\":0,\"ver\":\"1.0\",\"pname\":\"io.dcloud.streamapp\",\"vb\":\"1.0\",\"active\":\\{},\"unactive\":\\[]}");
		// ProtectService's start passes __launcher__=other_app and the app name along with the
		// appid.
		assertLogged("activity started: io.dcloud.appstream.StreamAppMainActivity __launcher__=other_app __name__=Sample Two __sc=none appid=S0000002");
	}
}
