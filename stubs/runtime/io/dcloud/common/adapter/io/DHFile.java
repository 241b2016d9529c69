// Stand-in for the web-app runtime (a host program, not rebuilt): file work on the device (and assets for relative paths).
package io.dcloud.common.adapter.io;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DHFile {
	private static final String TAG = "DHFile";

	/** Copies a directory; a path that does not start with "/" is a folder of the assets. */
	public static void copyDir(String src, String dest) throws IOException {
		if (src.startsWith("/")) {
			copy(new File(src), new File(dest), true);
			return;
		}
		String asset = src.endsWith("/") ? src.substring(0, src.length() - 1) : src;
		copyAsset(asset, new File(dest));
	}

	public static void copyFile(String src, String dest) {
		copyFile(src, dest, false, true);
	}

	/** Copies a file or a whole directory; deleteSrc removes the source afterwards. */
	public static void copyFile(String src, String dest, boolean deleteSrc, boolean overwrite) {
		try {
			copy(new File(src), new File(dest), overwrite);
			if (deleteSrc) {
				delete(src);
			}
		} catch (IOException e) {
			Logger.e(TAG, "copyFile " + src + " -> " + dest + ": " + e);
		}
	}

	public static File createFileHandler(String path) {
		return new File(path);
	}

	/** Deletes a file or a directory with everything in it. */
	public static void delete(String path) {
		remove(new File(path));
	}

	public static void deleteFile(String path) throws IOException {
		File file = new File(path);
		if (file.exists() && !remove(file)) {
			throw new IOException("cannot delete " + path);
		}
	}

	public static InputStream getInputStream(File file) {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			return null;
		}
	}

	public static InputStream getInputStream(String path) {
		return getInputStream(new File(path));
	}

	/** Whether the root folder of the app files holds anything. */
	public static boolean hasFile() {
		String[] names = new File(DeviceInfo.sBaseFsRootPath).list();
		return names != null && names.length > 0;
	}

	public static boolean isExist(String path) {
		return path != null && new File(path).exists();
	}

	/** The whole file, or null when it cannot be read. */
	public static byte[] readAll(String path) {
		InputStream in = getInputStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pipe(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	/** 1: renamed; 0: failed; -1: the source is missing. A leftover destination is removed first. */
	public static int rename(String src, String dest) {
		File from = new File(src);
		if (!from.exists()) {
			return -1;
		}
		File to = new File(dest);
		remove(to);
		return from.renameTo(to) ? 1 : 0;
	}

	public static void writeFile(ByteArrayInputStream in, String path) throws IOException {
		write(in, new File(path));
	}

	private static void copy(File src, File dest, boolean overwrite) throws IOException {
		if (src.isDirectory()) {
			dest.mkdirs();
			String[] names = src.list();
			for (int i = 0; names != null && i < names.length; i++) {
				copy(new File(src, names[i]), new File(dest, names[i]), overwrite);
			}
			return;
		}
		if (dest.exists() && !overwrite) {
			return;
		}
		write(new FileInputStream(src), dest);
	}

	private static void copyAsset(String asset, File dest) throws IOException {
		String[] names = DeviceInfo.sApplicationContext.getAssets().list(asset);
		if (names != null && names.length > 0) {
			dest.mkdirs();
			for (String name : names) {
				copyAsset(asset + "/" + name, new File(dest, name));
			}
			return;
		}
		write(DeviceInfo.sApplicationContext.getAssets().open(asset), dest);
	}

	/** Writes the stream into dest, creating its folder, and closes both. */
	private static void write(InputStream in, File dest) throws IOException {
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(dest);
			pipe(in, out);
		} finally {
			close(in);
			close(out);
		}
	}

	private static boolean remove(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			remove(children[i]);
		}
		return file.delete() || !file.exists();
	}

	private static void pipe(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}
}
