// The start: runs the stream-app server replacement and then the program itself in Robolectric, the host of Android
// code here. Arguments (steps separated by "--"):
//   [component class] key=value ...   starts that activity (default StreamAppMainActivity) with these extras;
//                                     true/false become booleans, whole numbers ints, data=<uri> the intent's data
//   @click=<caption>                  clicks that button (or checkbox) of the next dialog that shows it
//   @clip=<text>  @pref=<key>=<value> puts text on the clipboard / a value into the runtime's "pdr" preferences
//                                     (true/false as a boolean)
//   @back                             presses back on the top activity
//   @example=<name>                   runs one of the host's calls in the *Examples classes
//   @wait=<seconds>                   time limit of this step (default 60)
package io.dcloud.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.common.adapter.util.PlatformUtil;

public class Launcher {

	public static void main(String[] args) {
		System.setProperty("launcher.args", String.join("\n", args));
		Result r = new JUnitCore().run(Run.class);
		for (Failure f : r.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void run() throws Exception {
			Host host = new Host();
			host.report("server replacement: " + host.server.baseUrl());
			List<String> step = new ArrayList<String>();
			for (String a : (System.getProperty("launcher.args") + "\n--").split("\n")) {
				if (a.equals("--")) {
					step(host, step);
					step.clear();
				} else if (!a.isEmpty()) {
					step.add(a);
				}
			}
			host.report("files under the app root:");
			for (String f : host.files()) {
				host.report("  " + f);
			}
			host.report("collect calls recorded by the server: " + host.server.collected().size());
			host.screenshot(new File("target/screen.png"));
		}

		private static void step(Host host, List<String> args) throws Exception {
			String component = null, example = null;
			long wait = 60;
			Intent intent = new Intent();
			boolean start = false, back = false;
			for (String a : args) {
				int eq = a.indexOf('=');
				String key = eq < 0 ? a : a.substring(0, eq), value = eq < 0 ? "" : a.substring(eq + 1);
				if (key.equals("@click")) {
					host.clicks.add(value);
				} else if (key.equals("@clip")) {
					((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", value));
				} else if (key.equals("@pref")) {
					String k = value.substring(0, value.indexOf('=')), v = value.substring(value.indexOf('=') + 1);
					if (v.equals("true") || v.equals("false")) {
						PlatformUtil.getOrCreateBundle("pdr").edit().putBoolean(k, Boolean.parseBoolean(v)).commit();
					} else {
						PlatformUtil.getOrCreateBundle("pdr").edit().putString(k, v).commit();
					}
				} else if (key.equals("@back")) {
					back = true;
				} else if (key.equals("@example")) {
					example = value;
				} else if (key.equals("@wait")) {
					wait = Long.parseLong(value);
				} else if (eq < 0) {
					component = a;
				} else if (key.equals("data")) {
					intent.setData(Uri.parse(value));
					start = true;
				} else {
					start = true;
					if (value.equals("true") || value.equals("false")) {
						intent.putExtra(key, Boolean.parseBoolean(value));
					} else if (value.matches("-?\\d{1,9}")) {
						intent.putExtra(key, Integer.parseInt(value));
					} else {
						intent.putExtra(key, value);
					}
				}
			}
			host.report("== step: " + String.join(" ", args));
			if (component != null || start) {
				intent.setClassName(host.app, component != null ? component : "io.dcloud.appstream.StreamAppMainActivity");
				host.start(intent);
			}
			if (example != null) {
				example(host, example);
			}
			if (back && host.top() != null) {
				Activity top = host.top();
				host.report("back pressed on " + top.getClass().getName());
				top.onBackPressed();
			}
			host.runUntilQuiet(wait * 1000);
		}

		/** Runs the example of that name from whichever examples class has it. */
		private static void example(Host host, String name) throws Exception {
			for (String c : new String[] {"Examples", "RuntimeExamples", "InsideExamples", "OutsideExamples"}) {
				try {
					Class.forName("io.dcloud.stubs." + c).getMethod(name, Host.class).invoke(null, host);
					return;
				} catch (ClassNotFoundException | NoSuchMethodException e) {
					// not in this one
				}
			}
			host.report("no such example: " + name);
		}
	}
}
