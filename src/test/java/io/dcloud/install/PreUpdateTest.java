/*
 * Checks the pre-update run by a list-mode start of StreamAppMainActivity. setUp clears
 * AppActivityMgr's static instance, then installs __W2A__blog 1.0 by copying the stub www tree
 * into external storage; listModeStart starts the activity and runs the host until quiet. The
 * tests read server log lines, files under the app and sitemap folders and the wap2app template to
 * see what was updated. One test marks the app as running first, and another places a damaged
 * template download before the start.
 */
package io.dcloud.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.stubs.Host;

/** A list-mode start pre-updates the installed wap2app apps and the wap2app template. */
@RunWith(RobolectricTestRunner.class)
public class PreUpdateTest {
	private Host host;
	private File app;

	@Before
	public void setUp() throws Exception {
		Field f = AppActivityMgr.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
		host = new Host();
		// __W2A__blog 1.0 is installed (the server offers 1.1 as a wgtu)
		app = new File(android.os.Environment.getExternalStorageDirectory(), "streamapp/apps/__W2A__blog");
		Path from = new File("stubs/apps/__W2A__blog/www").toPath();
		try (Stream<Path> s = Files.walk(from)) {
			// Files.walk yields each directory before its contents, so folders exist before files
			// are copied into them; the root maps to www itself, and for example www/css/old.css
			// maps to app/www/css/old.css.
			for (Path p : (Iterable<Path>) s::iterator) {
				Path to = new File(app, "www").toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
	}

	@After
	public void tearDown() {
		host.close();
	}

	private void listModeStart() throws Exception {
		host.start(new Intent().setClassName(host.app, "io.dcloud.appstream.StreamAppMainActivity"));
		host.runUntilQuiet(60000);
	}

	private String read(String path) throws Exception {
		// Reads the whole file as UTF-8 text.
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	@Test
	public void newerWgtuTemplateAndSitemapAreApplied() throws Exception {
		listModeStart();
		// The update-list query carries the URL-encoded JSON of the installed appid and version
		// 1.0, ending with tv=1.0 and __am=r.
		assertTrue(host.log.toString(), host.log.stream().anyMatch(l -> l.contains("check/update/list/v2?apps=%5B%7B%22appid%22%3A%22__W2A__blog%22%2C%22version%22%3A%221.0%22") && l.endsWith("&tv=1.0&__am=r")));
		assertTrue(host.log.contains("server: GET /wgt/__W2A__blog@1.1.wgtu"));
		// The wgtu is applied as a change set: index.html gets the new text, new.css is added and
		// old.css is removed.
		assertTrue(read(app + "/www/index.html").contains("Blog 1.1"));
		assertTrue(new File(app, "www/css/new.css").exists());
		assertFalse(new File(app, "www/css/old.css").exists());
		assertTrue(host.log.contains("broadcast: io.dcloud.streamapp.streamapp.update appid=__W2A__blog"));
		// app's grandparent is the streamapp folder, whose sitemap folder receives the app's
		// _sitemap.json at version 1.1.
		assertTrue(read(app.getParentFile().getParent() + "/sitemap/__W2A__blog/_sitemap.json").contains("\"version\":\"1.1\""));
		assertTrue(host.log.contains("server: GET /w2a/template.zip"));
		assertTrue(read(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/__template.json").contains("1.1"));
	}

	@Test
	public void brokenTemplateZipKeepsTheOldTemplate() throws Exception {
		// The expected download name is the MD5 of the template URL followed by
		// _wap2app__template.zip, so this file stands where the template download is looked for.
		File zip = new File(BaseInfo.sBaseWap2AppTemplatePath + Md5Utils.md5(host.server.baseUrl() + "w2a/template.zip") + "_wap2app__template.zip");
		zip.getParentFile().mkdirs();
		Files.write(zip.toPath(), "PK".getBytes("UTF-8")); // a damaged download
		listModeStart();
		// The damaged zip is not applied: the template stays at 1.0.
		assertTrue(read(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/__template.json").contains("1.0"));
	}

	@Test
	public void runningAppGetsSitemapButNoPackage() throws Exception {
		// Marking the app as running makes the start skip its package, so no /wgt/ request is made
		// and index.html stays at 1.0, while the sitemap is still written.
		AppActivityMgr.getInstance(host.app).addClass2Running(new String[] {"__W2A__blog"}, Object.class);
		listModeStart();
		assertFalse(host.log.toString(), host.log.stream().anyMatch(l -> l.contains("/wgt/")));
		assertTrue(read(app + "/www/index.html").contains("Blog 1.0"));
		assertTrue(new File(app.getParentFile().getParent(), "sitemap/__W2A__blog/_sitemap.json").exists());
	}
}
