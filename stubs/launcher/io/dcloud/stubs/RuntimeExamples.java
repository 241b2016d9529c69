// Launcher support, not part of the module: what the web-app runtime asks of the module while a stream app runs
// (README "Examples"). Each works on the web app of the topmost web-app activity (started by an earlier step): it
// binds the download service and calls it, or hands a plus.stream call of the app's page to the module's JS feature.
package io.dcloud.stubs;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.WebAppActivity;
import io.dcloud.appstream.AppInfoNode;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.js.StreamAppFeatureImpl;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.streamdownload.DownloadService;
import io.dcloud.streamdownload.IDownloadService;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;

public class RuntimeExamples {
	private static StreamAppFeatureImpl sFeature;

	/** The runtime binds the download service, tells it the page shown (page1.html), and asks the status of files. */
	public static void downloadService(Host host) throws Exception {
		IWebview page = page(host);
		String appid = page.obtainApp().obtainAppId();
		IDownloadService ds = IDownloadService.Stub.asInterface(host.service(DownloadService.class.getName())
				.onBind(new Intent(host.app, DownloadService.class)));
		String root = ds.getAppRootUrl(appid);
		host.report("getAppRootUrl: " + root);
		host.report("setCurrentPage(page1.html): " + ds.setCurrentPage(root + "page1.html"));
		ds.resumeDownload(appid);
		ds.downloadPages(appid);
		String www = "file://" + AppidUtils.getWWWFilePathByAppid(appid) + "/";
		for (String f : new String[] {"page1.html", "css/idle.css", "nothere.html"}) {
			host.report("status of " + f + ": page-or-resource " + AppStreamUtils.checkPageOrResourceStatus(www + f, appid)
					+ ", page " + AppStreamUtils.checkPageStatus(www + f, appid) + ", valid " + AppStreamUtils.checkFilepathValidity(www + f));
		}
		host.report("checkAppStatus: " + AppStreamUtils.checkAppStatus(appid));
		ds.removeAppTask(appid);
		host.report("getAppRootUrl after removeAppTask: " + ds.getAppRootUrl(appid));
	}

	/** plus.stream.preload("S0000002"). */
	public static void streamPreload(Host host) throws Exception {
		IWebview page = page(host);
		feature(page).preload(page, new JSONArray().put("S0000002"));
	}

	/** plus.stream.open({...}) with every option, opening S0000002. */
	public static void streamOpen(Host host) throws Exception {
		IWebview page = page(host);
		JSONObject options = new JSONObject().put("appid", "S0000002").put("title", "Two").put("icon", "img/logo.png")
				.put("direct_page", "about.html").put("extras", "{\"k\":1}").put("launcher", "my launcher").put("appmode", "test")
				.put("splash", "default").put("styles", new JSONObject().put("launch_path", "about.html"))
				.put("shortcut", "none").put("shortcutQuit", "none");
		feature(page).open(page, new JSONArray().put(options));
	}

	/** plus.stream.setRestoreState, activate, the freetraffic calls and remove("S0000002") (from the app list). */
	public static void streamCalls(Host host) throws Exception {
		IWebview page = page(host);
		StreamAppFeatureImpl f = feature(page);
		f.setRestoreState(page, new JSONArray().put(new JSONObject().put("styles", new JSONObject().put("launch_path", "page2.html"))
				.put("extras", "{\"k\":2}").put("splashscreen", new JSONObject().put("autoclose", false).put("timeout", 3))
				.put("splash", "default")));
		host.report("setRestoreState: " + Host.describe(page.obtainApp().obtainWebAppIntent()));
		f.activate(page, new JSONArray());
		f.freetrafficBind(page, new JSONArray().put("cb1"));
		f.freetrafficInfo(page, new JSONArray().put("cb2"));
		f.freetrafficRequest(page, new JSONArray().put("cb3"));
		f.freetrafficRelease(page, new JSONArray().put("cb4"));
		host.report("freetrafficIsValid: " + f.freetrafficIsValid(page, new JSONArray()));
		host.report("installed before remove: " + installed());
		f.remove(page, new JSONArray().put("S0000002"));
		host.report("installed after remove: " + installed());
	}

	/** The appids of the module's list of installed apps. */
	private static List<String> installed() {
		List<String> ids = new ArrayList<String>();
		List<AppInfoNode> list = StreamAppManager.getInstance().getInstalledAppList();
		for (AppInfoNode n : list == null ? new ArrayList<AppInfoNode>() : list) {
			ids.add(n.sAppid);
		}
		return ids;
	}

	/** The page of the web app running in the topmost web-app activity. */
	private static IWebview page(Host host) {
		for (int i = host.activities.size() - 1; i >= 0; i--) {
			Activity a = host.activities.get(i).get();
			if (a instanceof WebAppActivity) {
				return ((WebAppActivity) a).obtainPage();
			}
		}
		throw new IllegalStateException("no web app runs");
	}

	/** The runtime's plus.stream feature, created and started once as the runtime does. */
	private static StreamAppFeatureImpl feature(IWebview page) {
		if (sFeature == null) {
			sFeature = new StreamAppFeatureImpl();
			sFeature.onStart(page.getContext(), null, null);
		}
		return sFeature;
	}
}
