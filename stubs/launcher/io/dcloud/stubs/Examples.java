// Launcher support, not part of the module: the calls that the web-app runtime, a push or another app would make
// into the module (README "Examples"), each doing the host's part and no more. Run with @example=<name>.
package io.dcloud.stubs;

import android.content.Intent;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;

public class Examples {

	/** The runtime's app list opens S0000002 with its name, start source 1, the launcher page and arguments. */
	public static void listOpenApp(Host host) {
		StreamAppManager.getInstance().startApplicationMultiParames("S0000002", "Second app", null, "{\"from\":\"list\"}", null, 1,
				"list.html");
	}

	/** The runtime's app list opens S0000001, which is not in its list, handing on __sc and __launch_path__. */
	public static void listOpenUnlisted(Host host) {
		Intent intent = new Intent();
		intent.putExtra("__sc", "list");
		intent.putExtra("__launch_path__", "page1.html");
		StreamAppManager.getInstance().startApplicationUnStoreup("S0000001", intent, false);
	}

	/**
	 * What the runtime's smart update leaves for the next start of installed S0000001: it asks the server, downloads
	 * the offered package to apps/S0000001/update.wgt and records the pending update in the "pdr" preferences.
	 */
	public static void smartUpdateDownloaded(Host host) throws Exception {
		String answer = read(host.server.baseUrl() + "check/update/app?appid=S0000001&version=1.0&wgt=update.wgt&wgtu=update.wgtu");
		File wgt = new File(DeviceInfo.sBaseFsRootPath + "apps/S0000001/update.wgt");
		try (InputStream in = new URL(new JSONObject(answer).getString("url")).openStream()) {
			Files.copy(in, wgt.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		PlatformUtil.getOrCreateBundle("pdr").edit().putString("S0000001_smart_update_need_update", answer)
				.putBoolean("S0000001_smart_update_packge_success", true).commit();
		host.report("runtime: " + wgt.getName() + " downloaded (" + wgt.length() + " bytes), update pending");
	}

	/** The runtime's crash handler hands a crash report to the download service, which posts it to collect/crash. */
	public static void reportCrash(Host host) {
		host.app.startService(new Intent().setClassName(host.app, "io.dcloud.streamdownload.DownloadService")
				.putExtra("_____flag____", true).putExtra("_____error____", true).putExtra("msg", "appid=S0000001&e=boom"));
	}

	private static String read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
