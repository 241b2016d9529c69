/*
 * Tests how MultiProcessBaseActivity, AppActivityMgr and MultiProcessService keep track of running
 * web apps. A joining activity records its appid and class in the manager. The service binder
 * takes Bundles keyed by "FLAG": 10005 registers app ids with a class, 1007 looks up the class for
 * an appid, 1001 ends a class's apps, and 1014 closes the single-app list activity. Removing a
 * registered app sends its client FLAG 2001 with the appid. The manager singleton is cleared
 * before each test so running sets do not carry over.
 */
package io.dcloud.multiprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.multiprocess.aidl.IMultiProcessClient;
import io.dcloud.multiprocess.aidl.IMultiProcessServer;
import io.dcloud.stubs.Host;

/** The web-app activity's session with MultiProcessService, and the service's FLAG messages. */
@RunWith(RobolectricTestRunner.class)
public class MultiProcessTest {
	private Host host;
	private AppActivityMgr mgr;

	@Before
	public void setUp() throws Exception {
		// one AppActivityMgr per process: a fresh one per test
		Field f = AppActivityMgr.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		// Cleared before getInstance below, so mgr is a new manager.
		f.set(null, null);
		host = new Host();
		mgr = AppActivityMgr.getInstance(host.app);
	}

	@After
	public void tearDown() {
		// activityNameSDK is static and one test sets it; clearing it here keeps later tests from
		// seeing that value.
		ShortCutUtil.activityNameSDK = null;
		host.close();
	}

	@Test
	public void startedAppIsRunningUntilItsActivityEnds() throws Exception {
		host.start(new Intent().setClassName(host.app, "io.dcloud.appstream.StreamAppMainActivity").putExtra("appid", "S0000001"));
		host.runUntilQuiet(60000);
		assertTrue(host.top() instanceof MultiProcessBaseActivity);
		// Started through the list activity, the app runs in a MultiProcessBaseActivity and is the
		// only running appid.
		assertEquals(new HashSet<String>(Arrays.asList("S0000001")), mgr.getRunningAppId());

		// WindowMgr event 20 for the appid ends the app, after which the manager's running set
		// must be empty.
		EntryProxy.getInstnace().getCoreHandler().dispatchEvent(IMgr.MgrType.WindowMgr, 20, "S0000001");
		host.runUntilQuiet(30000);
		assertTrue(mgr.getRunningAppId().isEmpty());
	}

	@Test
	public void activityStartedDirectlyJoinsAndTheServerCanCloseIt() throws Exception {
		Activity a = host.start(new Intent().setClassName(host.app, MultiProcessBaseActivity.class.getName()).putExtra("appid", "S0000002"));
		host.runUntilQuiet(10000);
		assertEquals(new HashSet<String>(Arrays.asList("S0000002")), mgr.getRunningAppId());
		assertEquals(MultiProcessBaseActivity.class, mgr.getAvailableClass("S0000002"));

		ShortCutUtil.activityNameSDK = "io.dcloud.SDKActivity";
		// Once ShortCutUtil.activityNameSDK is set, the activity reports that value as its
		// shortcut activity name.
		assertEquals("io.dcloud.SDKActivity", ((MultiProcessBaseActivity) a).getSDKShortCurActivityName());

		// Removing through the manager finishes the activity and empties the running set in the
		// same call.
		mgr.removeClass4RunningByApp("S0000002");
		assertTrue(a.isFinishing());
		assertTrue(mgr.getRunningAppId().isEmpty());
	}

	@Test
	public void serviceKeepsSessionsByClass() throws Exception {
		// The service is bound by calling onBind directly, so the binder is used in-process
		// without a connection.
		IMultiProcessServer server = IMultiProcessServer.Stub.asInterface(host.service("io.dcloud.multiprocess.service.MultiProcessService").onBind(new Intent()));
		final Bundle[] received = new Bundle[1];
		// The client keeps only the last Bundle it receives and acknowledges with 1.
		IMultiProcessClient client = new IMultiProcessClient.Stub() {
			@Override
			public int onServerSendData2Client(Bundle bundle) {
				received[0] = bundle;
				return 1;
			}
		};
		Bundle start = flag(10005);
		start.putStringArray("APP_IDS", new String[] {"A1", "A2"});
		start.putSerializable("APP_CLASS", Activity.class);
		// Registration (10005) answers null and makes both ids running.
		assertNull(server.onClientSendData2Server(start, client));
		assertEquals(new HashSet<String>(Arrays.asList("A1", "A2")), mgr.getRunningAppId());

		Bundle get = flag(1007);
		get.putString("appid", "A2");
		assertEquals(Activity.class, server.onClientSendData2Server(get, client).getSerializable("APP_CLASS"));
		get.putString("appid", "B");
		// An appid that was never registered gets MultiProcessBaseActivity as its class.
		assertEquals(MultiProcessBaseActivity.class, server.onClientSendData2Server(get, client).getSerializable("APP_CLASS"));

		// Removal of a registered id is pushed to the client given with 10005 as FLAG 2001 plus
		// the appid.
		mgr.removeClass4RunningByApp("A1");
		assertEquals(2001, received[0].getInt("FLAG"));
		assertEquals("A1", received[0].getString("appid"));

		// A1 and A2 are registered again and then ended by class with 1001. A1 is then no longer
		// known, so removing it must send nothing.
		server.onClientSendData2Server(start, client);
		Bundle end = flag(1001);
		end.putSerializable("APP_CLASS", Activity.class);
		server.onClientSendData2Server(end, client);
		assertTrue(mgr.getRunningAppId().isEmpty());
		received[0] = null;
		mgr.removeClass4RunningByApp("A1");
		assertNull(received[0]);
	}

	@Test
	public void flag1014ClosesTheSingleAppListActivity() throws Exception {
		// a download that fails keeps the single-app StreamAppMainActivity open under the app
		Activity main = host.start(new Intent().setClassName(host.app, "io.dcloud.appstream.StreamAppMainActivity").putExtra("appid", "S0000009"));
		host.runUntilQuiet(30000);
		assertFalse(main.isFinishing());
		IMultiProcessServer server = IMultiProcessServer.Stub.asInterface(host.service("io.dcloud.multiprocess.service.MultiProcessService").onBind(new Intent()));
		// 1014 is accepted with a null client and finishes the list activity that the failed
		// download left open.
		server.onClientSendData2Server(flag(1014), null);
		assertTrue(main.isFinishing());
	}

	private static Bundle flag(int flag) {
		Bundle b = new Bundle();
		b.putInt("FLAG", flag);
		return b;
	}
}
