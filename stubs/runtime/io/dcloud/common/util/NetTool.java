// Stand-in for the web-app runtime (a host program, not rebuilt): HTTP GET/POST with HttpURLConnection.
package io.dcloud.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class NetTool {

	private static final int TIMEOUT = 10 * 1000;

	/** An unconnected connection with method and connect/read timeouts set, or null when it can't be opened. */
	public static HttpURLConnection createConnection(URL url, String method, int timeout) {
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			return conn;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The body of a 2xx answer, or null on any failure. */
	public static byte[] httpGet(String url) {
		try {
			return httpGetThrows(url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The body of a 2xx answer, null for other status codes; network errors are thrown. */
	public static byte[] httpGetThrows(String url) throws IOException {
		HttpURLConnection conn = createConnection(new URL(url), "GET", TIMEOUT);
		if (conn == null) {
			throw new IOException("can't open " + url);
		}
		try {
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	/** Posts body (UTF-8); headers is a Map of request headers or null. The body of a 2xx answer, or null. */
	public static byte[] httpPost(String url, String body, Object headers) {
		HttpURLConnection conn = null;
		try {
			conn = createConnection(new URL(url), "POST", TIMEOUT);
			if (conn == null) {
				return null;
			}
			if (headers instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) headers).entrySet()) {
					conn.setRequestProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
				}
			}
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
			out.close();
			return readBody(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] readBody(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code < 200 || code >= 300) {
			return null;
		}
		InputStream in = conn.getInputStream();
		try {
			byte[] data = IOUtil.getBytes(in);
			if (data == null) {
				throw new IOException("read failed: " + conn.getURL());
			}
			return data;
		} finally {
			IOUtil.close(in);
		}
	}
}
