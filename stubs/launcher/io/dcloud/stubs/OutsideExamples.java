// Launcher support, not part of the module: the calls that the host's list, a push, a scanner or another app would
// make into the module for the background jobs (README "Examples"), each doing the caller's part and no more. Run
// with @example=<name>.
package io.dcloud.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.rules.RulesManager;
import io.dcloud.appstream.rules.qrcode.QRCodeManager;
import io.dcloud.appstream.rules.qrcode.bean.QRCodeMatchResult;
import io.dcloud.appstream.rules.search.bean.SearchBean;
import io.dcloud.appstream.service.IService;
import io.dcloud.appstream.service.ProtectService;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.install.PushDownloadUtil;

public class OutsideExamples {

	/** The list's "应用中心更新" asks the running StreamAppMainActivity (list mode) to check for a new APK. */
	public static void selfUpdate(Host host) {
		for (int i = host.activities.size() - 1; i >= 0; i--) {
			Activity a = host.activities.get(i).get();
			if (a instanceof StreamAppMainActivity) {
				((StreamAppMainActivity) a).mServiceOperator.streamappUpdate();
				return;
			}
		}
		host.report("no StreamAppMainActivity running: start one first");
	}

	/** A push message names an APK; the phone is on Wi-Fi. */
	public static void pushApk(Host host) {
		network(host, ConnectivityManager.TYPE_WIFI);
		PushDownloadUtil.getInstance(host.app).downloadApk(pushMessage(host));
	}

	/** The same push while the phone is on mobile data; the APK waits for Wi-Fi (then run wifiOn). */
	public static void pushApkOnMobile(Host host) {
		network(host, ConnectivityManager.TYPE_MOBILE);
		PushDownloadUtil.getInstance(host.app).downloadApk(pushMessage(host));
		host.report("pdr wait_apk_data: " + PlatformUtil.getBundleData("pdr", "wait_apk_data"));
	}

	/** The phone joins a Wi-Fi network: the system announces the change. */
	public static void wifiOn(Host host) {
		network(host, ConnectivityManager.TYPE_WIFI);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The user taps the newest notification. */
	public static void tapNotification(Host host) throws Exception {
		StatusBarNotification[] all = ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
		if (all.length == 0) {
			host.report("no notification");
			return;
		}
		Notification n = all[all.length - 1].getNotification();
		host.report("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		host.report("  tapped");
		n.contentIntent.send();
	}

	private static void network(Host host, int type) {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static String pushMessage(Host host) {
		return "{\"url\":\"" + host.server.baseUrl() + "apk/update.apk\",\"message\":\"Stream apps 2.0 is ready\","
				+ "\"notify\":\"Tap to install Stream apps 2.0\",\"title\":\"Stream apps\"}";
	}

	/** A browser, a scanner and a search box ask the rules (first from assets; a newer set is fetched). */
	public static void rules(Host host) {
		final RulesManager rm = RulesManager.getInstance(host.app);
		rm.initAll();
		for (String url : new String[] {"http://news.example.com/today", "https://www.example.com/stream/S0000001?a=1",
				"http://one.example.com/", "http://www.example.org/"}) {
			host.report("url " + url + " -> appid " + rm.getAppIdByUrl(url));
		}
		host.report("qrcode (string) https://example.com/stream/S0000001?id=7 -> " + rm.qrCodeMatch("https://example.com/stream/S0000001?id=7"));
		Activity a = host.top();
		for (String code : new String[] {"http://news.example.com/a/1", "TEXT:hello", "mailto:me@example.com", "SAMPLE-1"}) {
			host.report("qrcode " + code + " -> " + describe(rm.qrCodeMatch(a, code)));
		}
		host.report("qrcode https://www.example.org/page -> " + describe(rm.qrCodeMatch(a, "https://www.example.org/page", null,
				new QRCodeManager.ActionSheetCallBack() {
					public void onItemClick(QRCodeMatchResult result) {
						host.report("  chosen -> " + describe(result));
					}

					public void onCancel() {
					}

					public void onDismiss() {
					}
				})));
		List<String> captions = new ArrayList<String>();
		for (SearchBean s : rm.getSearchs()) {
			captions.add(s.getCaption() + " (" + s.getAction() + ")");
		}
		host.report("search engines: " + captions);
	}

	private static String describe(QRCodeMatchResult r) {
		if (r == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(r.getAction());
		String[][] fields = {{"appid", r.getAppId()}, {"openAppType", r.getOpenAppType()}, {"richurl", r.getRichurl()},
				{"arguments", r.getArguments()}, {"toast", r.getToast()}, {"scheme", r.getScheme()}, {"url", r.getUrl()}};
		for (String[] f : fields) {
			if (f[1] != null) {
				sb.append(' ').append(f[0]).append('=').append(f[1]);
			}
		}
		return sb.toString();
	}

	/** Another app or a page asks the DaemonService over HTTP: info, a start without appid, a start of S0000001. */
	public static void daemon(Host host) throws Exception {
		daemonGet(host, "action=info", "action=start", "action=start&appid=S0000001&__sc=none&launcher=page");
	}

	/** A page asks the DaemonService what runs, then tells it to stop listening. */
	public static void daemonClose(Host host) throws Exception {
		daemonGet(host, "action=info", "action=close");
	}

	/** Sends the GETs from a thread, as another app would, while the main looper runs. */
	private static void daemonGet(Host host, final String... queries) throws Exception {
		Object daemon = host.services.get("io.dcloud.appstream.service.DaemonService");
		if (daemon == null) {
			host.report("DaemonService not started");
			return;
		}
		java.lang.reflect.Field f = daemon.getClass().getDeclaredField("mPort");
		f.setAccessible(true);
		final int port = f.getInt(daemon);
		final List<String> answers = new ArrayList<String>();
		Thread t = new Thread() {
			public void run() {
				for (String q : queries) {
					String a;
					try {
						HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/?" + q).openConnection();
						try (InputStream in = c.getInputStream()) {
							a = c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
						}
					} catch (Exception e) {
						a = e.toString();
					}
					synchronized (answers) {
						answers.add("GET localhost:" + port + "/?" + q + " -> " + a);
					}
				}
			}
		};
		t.start();
		while (t.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			t.join(50);
		}
		for (String a : answers) {
			host.report(a);
		}
	}

	/** Another app binds ProtectService by explicit intent and calls IService. */
	public static void protect(Host host) {
		host.app.bindService(new Intent(host.app, ProtectService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IService s = IService.Stub.asInterface(binder);
				try {
					host.report("IService.getInfo() -> " + s.getInfo());
					s.startStreamApp("S0000002", "Sample Two", "__sc=none&launcher=other_app");
					host.report("IService.startStreamApp(S0000002) called");
				} catch (Exception e) {
					host.report("IService: " + e);
				}
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
