// Stand-in for the web-app runtime (a host program, not rebuilt): stream helpers.
package io.dcloud.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {

	public static void close(Closeable in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** All bytes of the stream, or null when reading fails. */
	public static byte[] getBytes(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The stream as UTF-8 text, or null when reading fails. */
	public static String toString(InputStream in) {
		byte[] data = getBytes(in);
		return data == null ? null : new String(data, java.nio.charset.StandardCharsets.UTF_8);
	}
}
