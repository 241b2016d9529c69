// Launcher support, not part of the module: the parts of the phone that Robolectric leaves out. The public folders
// (Download) lie inside the external storage; the system DownloadManager fetches each enqueued request to its
// destination and announces it (ACTION_DOWNLOAD_COMPLETE); the package manager knows this app's signing certificate
// (stubs/device/developer.cer, the key the sample APKs are signed with) and reads a downloaded APK's certificate,
// which Robolectric's parser cannot (no native jar verifier).
package io.dcloud.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Device {
	private final Host mHost;
	private final Set<Long> mDone = new HashSet<Long>();

	Device(Host host) throws Exception {
		mHost = host;
		// As on a phone, the public folders (Download, ...) are inside the external storage.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		byte[] cert = Files.readAllBytes(new File("stubs/device/developer.cer").toPath());
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).signatures =
				new Signature[] {new Signature(cert)};
	}

	/** Performs the DownloadManager requests not done yet, as the system would. Returns whether there was one. */
	boolean downloads() throws Exception {
		DownloadManager dm = (DownloadManager) mHost.app.getSystemService(Context.DOWNLOAD_SERVICE);
		List<Long> todo = new ArrayList<Long>();
		Cursor c = dm.query(new DownloadManager.Query());
		while (c.moveToNext()) {
			long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
			if (mDone.add(id)) {
				todo.add(id);
			}
		}
		c.close();
		for (long id : todo) {
			DownloadManager.Request r = shadowOf(dm).getRequest(id);
			File dest = new File(shadowOf(r).getDestination().getPath());
			dest.getParentFile().mkdirs();
			int status = DownloadManager.STATUS_SUCCESSFUL;
			try (InputStream in = new URL(shadowOf(r).getUri().toString()).openStream()) {
				Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				shadowOf(r).setTotalSize(dest.length());
				shadowOf(r).setBytesSoFar(dest.length());
				if (dest.getName().endsWith(".apk")) {
					readApk(dest);
				}
			} catch (Exception e) {
				status = DownloadManager.STATUS_FAILED;
			}
			shadowOf(r).setStatus(status);
			mHost.report("system download " + (status == DownloadManager.STATUS_SUCCESSFUL ? "done: " : "failed: ")
					+ shadowOf(r).getUri() + " -> " + dest.getName());
			mHost.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(mHost.app.getPackageName())
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
		return !todo.isEmpty();
	}

	/** Lets the package manager answer getPackageArchiveInfo for this APK with its signing certificate. */
	private void readApk(File apk) throws Exception {
		PackageManager pm = mHost.app.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
		if (info == null) {
			return;
		}
		Set<Signature> sigs = new HashSet<Signature>();
		try (JarFile jar = new JarFile(apk, true)) {
			JarEntry e = jar.getJarEntry("AndroidManifest.xml");
			try (InputStream in = jar.getInputStream(e)) {
				in.readAllBytes();
			}
			for (Certificate cert : e.getCertificates() == null ? new Certificate[0] : e.getCertificates()) {
				sigs.add(new Signature(cert.getEncoded()));
			}
		}
		info.signatures = sigs.toArray(new Signature[0]);
		shadowOf(pm).setPackageArchiveInfo(apk.getPath(), info);
	}
}
