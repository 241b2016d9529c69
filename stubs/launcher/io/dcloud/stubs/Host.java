// Launcher support, not part of the module: runs the module in Robolectric, the host of Android code here. It starts
// components, follows the activities and services they start, clicks dialog buttons it is told to, idles the main
// looper and background work until quiet, and reports what the program did.
package io.dcloud.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.core.ui.PageWebview;

public class Host {
	public final Application app;
	public final StreamServer server;
	/** Every line reported, in order. */
	public final List<String> log = new ArrayList<String>();
	/** Running activities, the top one last. */
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	public final Map<String, Service> services = new LinkedHashMap<String, Service>();
	/** Button captions to click, in order, when a dialog shows one. */
	public final List<String> clicks = new ArrayList<String>();
	private final ShadowApplication mShadowApp;
	private final Map<Dialog, Boolean> mDialogs = new HashMap<Dialog, Boolean>();
	private int mBroadcasts, mToasts, mRequests, mPageRecords, mStartId;
	private final Device mDevice;

	public Host() throws Exception {
		app = RuntimeEnvironment.getApplication();
		mShadowApp = shadowOf(app);
		// The device: storage granted, mounted and with room, as on a phone.
		mShadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// As on Android, unbindService does not call onServiceDisconnected.
		mShadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
		mDevice = new Device(this);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		PageWebview.sRecords.clear();
		server = StreamServer.start(new File(System.getProperty("streamapp.apps", "stubs/apps")), 0);
		System.setProperty("streamapp.server", server.baseUrl());
		bindable("io.dcloud.streamdownload.DownloadService");
		bindable("io.dcloud.multiprocess.service.MultiProcessService");
		bindable("io.dcloud.appstream.service.ProtectService");
	}

	/** Stops the services, as the app's process ends, and the server replacement. */
	public void close() {
		for (Service s : services.values()) {
			s.onDestroy();
		}
		server.stop();
	}

	/** Creates the service so that a bindService to it reaches onServiceConnected, as Android would. */
	public Service bindable(String className) throws Exception {
		Service s = service(className);
		Intent intent = new Intent(app, s.getClass());
		mShadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), s.onBind(intent));
		return s;
	}

	public Service service(String className) throws Exception {
		Service s = services.get(className);
		if (s == null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> c = (Class<? extends Service>) Class.forName(className);
			s = Robolectric.buildService(c).create().get();
			services.put(className, s);
		}
		return s;
	}

	public Activity start(Intent intent) throws Exception {
		String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		report("activity started: " + describe(intent));
		Class<?> c;
		try {
			c = Class.forName(name);
		} catch (Exception e) {
			report("  (no such activity here: " + name + ")");
			return null;
		}
		if (!activities.isEmpty()) {
			ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
			if (!top.get().isFinishing()) {
				top.pause();
			}
		}
		@SuppressWarnings("unchecked")
		ActivityController<? extends Activity> ac = Robolectric.buildActivity((Class<? extends Activity>) c, intent);
		activities.add(ac);
		ac.setup();
		return ac.get();
	}

	public Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** Idles the main looper and follows what the program starts until nothing happens for a while. */
	public void runUntilQuiet(long maxMillis) throws Exception {
		long end = System.currentTimeMillis() + maxMillis, quiet = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			if (step()) {
				quiet = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quiet > 2000) {
				return;
			}
			Thread.sleep(50);
		}
		report("(time limit reached)");
	}

	private boolean step() throws Exception {
		// The main looper's clock moves on with the steps, so that posted delays run out as on a phone.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		boolean busy = mDevice.downloads();
		Intent i;
		while ((i = mShadowApp.getNextStartedActivity()) != null) {
			busy = true;
			start(i);
		}
		while ((i = mShadowApp.getNextStartedService()) != null) {
			busy = true;
			String name = i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
			report("service started: " + describe(i));
			try {
				service(name).onStartCommand(i, 0, ++mStartId);
			} catch (ClassNotFoundException e) {
				report("  (no such service here: " + name + ")");
			}
		}
		List<Intent> sent = mShadowApp.getBroadcastIntents();
		for (; mBroadcasts < sent.size(); mBroadcasts++) {
			busy = true;
			report("broadcast: " + describe(sent.get(mBroadcasts)));
		}
		List<Toast> toasts = ShadowToast.shownToastCount() > 0 ? mShadowApp.getShownToasts() : new ArrayList<Toast>();
		for (; mToasts < toasts.size(); mToasts++) {
			busy = true;
			report("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!mDialogs.containsKey(d) && d.isShowing()) {
				busy = true;
				mDialogs.put(d, true);
				report("dialog: " + texts(d.getWindow().getDecorView()));
			}
			if (d.isShowing() && !clicks.isEmpty() && click(d, clicks.get(0))) {
				busy = true;
				report("  clicked: " + clicks.remove(0));
			}
		}
		for (; mPageRecords < PageWebview.sRecords.size(); mPageRecords++) {
			busy = true;
			report("page: " + PageWebview.sRecords.get(mPageRecords));
		}
		List<String> requests = server.requests();
		for (; mRequests < requests.size(); mRequests++) {
			busy = true;
			report("server: " + requests.get(mRequests));
		}
		// A finishing activity is destroyed once the rest is quiet, as Android destroys it a while after
		// finish(): Robolectric would still hand it broadcasts queued before its receivers were unregistered.
		for (int n = activities.size() - 1; n >= 0 && !busy; n--) {
			ActivityController<? extends Activity> ac = activities.get(n);
			if (ac.get().isFinishing()) {
				activities.remove(n);
				report("activity finished: " + ac.get().getClass().getName());
				ac.pause().stop().destroy();
				if (n == activities.size() && n > 0) {
					activities.get(n - 1).resume();
				}
				busy = true;
			}
		}
		return busy;
	}

	private boolean click(Dialog d, String caption) {
		if (d instanceof AlertDialog) {
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
				if (((AlertDialog) d).getButton(which) != null && caption.contentEquals(((AlertDialog) d).getButton(which).getText())) {
					((AlertDialog) d).getButton(which).performClick();
					return true;
				}
			}
		}
		View v = find(d.getWindow().getDecorView(), caption);
		return v != null && (v.performClick() || true);
	}

	/** The view showing this text, or the checkbox or button that holds it. */
	public static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f.isClickable() || !v.isClickable() ? f : v;
				}
			}
		}
		return null;
	}

	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.isShown()) {
			sb.append('[').append(((TextView) v).getText()).append(']');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	public static String describe(Intent i) {
		StringBuilder sb = new StringBuilder();
		sb.append(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
		if (i.getComponent() != null && i.getAction() != null) {
			sb.append(" action=").append(i.getAction());
		}
		if (i.getData() != null) {
			sb.append(" data=").append(i.getData());
		}
		Bundle b = i.getExtras();
		if (b != null) {
			for (String k : new TreeSet<String>(b.keySet())) {
				sb.append(' ').append(k).append('=').append(b.get(k));
			}
		}
		return sb.toString();
	}

	public void report(String line) {
		log.add(line);
		System.out.println(line);
	}

	/** Every file under the app root, with its size. */
	public List<String> files() {
		List<String> out = new ArrayList<String>();
		File root = new File(DeviceInfo.sBaseFsRootPath);
		list(root, root.getAbsolutePath().length() + 1, out);
		return out;
	}

	private static void list(File f, int cut, List<String> out) {
		File[] children = f.listFiles();
		if (children == null) {
			return;
		}
		java.util.Arrays.sort(children);
		for (File c : children) {
			if (c.isDirectory()) {
				list(c, cut, out);
			} else {
				out.add(c.getAbsolutePath().substring(cut) + " (" + c.length() + " bytes)");
			}
		}
	}

	/** Draws the top activity, and a dialog showing over it, into a PNG. */
	public void screenshot(File png) throws Exception {
		Activity a = top();
		View root = a == null ? null : a.getWindow().getDecorView();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			root = d.getWindow().getDecorView();
		}
		if (root == null || root.getWidth() == 0) {
			return;
		}
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		png.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		report("screen saved: " + png.getPath());
	}
}
