/*
 * Runs a background thread that serves a minimal HTTP endpoint on localhost, on the first free
 * port of 13137, 13138 and 13139. It answers three actions read from the request target: "start"
 * launches an activity for an app id, "info" returns JSON describing the package and its running
 * apps, and "close" stops listening. The listener thread and the lifecycle methods share
 * serverSocket and mListening. onCreate starts the thread; onDestroy or the close action clear
 * mListening and close the socket so the loop ends. Each handled request gets one response,
 * written by sendPost as a 200 header block followed by a UTF-8 body.
 */
package io.dcloud.appstream.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.AppActivityMgr;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaemonService extends Service {
	private static final String TAG = DaemonService.class.getSimpleName();

	/**
	 * Query prefixes matched by getParam; for each one, the value is everything after the prefix.
	 */
	private static final String ACTION = "action=";// &appid=xxxxx&extras=dfsdf
	private static final String APPID = "appid=";
	private static final String EXTRAS = "extras=";
	private static final String NAME = "name=";

	private static final byte CR = 13;
	// "\n" LF
	private static final byte LF = 10;
	/**
	 * Ends each response header line and, written once more on its own, ends the header block.
	 */
	private static final byte[] CRLF = new byte[] { CR, LF };
	private static final String HOST = "localhost";
	/**
	 * Candidate ports, tried in this order by checkPort.
	 */
	private static final int PROT_1 = 13137;
	private static final int PROT_2 = 13138;
	private static final int PROT_3 = 13139;

	private static final String GETINFO = "info";
	private static final String STARTSTREAMAPP = "start";
	// 返回值
	private static final String RESULT = "{\"ret\":\"%s\",\"des\":\"%s\"}";
	private static final String UTF_8 = "utf-8";

	private static final String CLOSE = "close";

	private static final String APPS = "apps";

	private ServerSocket serverSocket;
	/**
	 * Chosen once by checkPort when the thread starts; a later bind failure retries the same port
	 * rather than picking another.
	 */
	int mPort = PROT_1;
	/**
	 * Checked by the listener thread before each accept, and set false by onDestroy and close().
	 */
	private boolean mListening = true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "DaemonService onCreate ");
		init();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		mListening = false;
		if (serverSocket != null) {
			try {
				serverSocket.close();
				serverSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	/**
	 * Does nothing when appid is empty. Otherwise builds an explicit intent with
	 * FLAG_ACTIVITY_NEW_TASK, which the platform requires when a service rather than an activity
	 * starts an activity. extras is an "&"-separated list of key=value pairs. Keys are compared
	 * case-insensitively, unknown keys and pairs without "=" are ignored, and a later duplicate
	 * overwrites an earlier one.
	 */
	public void startApp(String appid, String name, String extras) {
		// 启动应用
		if (!TextUtils.isEmpty(appid)) {
			Intent intent = new Intent();
			if (!TextUtils.isEmpty(name)) {
				intent.putExtra("__name__", name);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// The target activity depends on the BaseInfo check: a fixed package and list activity
			// when it holds, otherwise the main activity in this application's own package.
			if (BaseInfo.isForQihooHelper(getApplicationContext())) {
				intent.setClassName("com.qihoo.appstore",
						"io.dcloud.appstream.StreamAppListFakeActivity");

			} else {
				intent.setClassName(getApplicationContext().getPackageName(),
						"io.dcloud.appstream.StreamAppMainActivity");
			}

			// Stays "scheme" unless a launcher pair overrides it.
			String launcher = "scheme";
			if (!TextUtils.isEmpty(extras)) {
				String[] ExtraLauncher = extras.split("&");
				for (String launcherItem : ExtraLauncher) {
					// Limit 2 keeps any further "=" in the value, so "extras=a=b" yields key
					// "extras" and value "a=b".
					String itemArr[] = launcherItem.split("=", 2);
					if (itemArr.length >= 2) {
						if (itemArr[0].equalsIgnoreCase("extras")) {
							intent.putExtra("__extras__", itemArr[1]);
						} else if (itemArr[0].equalsIgnoreCase("__sc")) {
							// Only the exact values none, auto and force are forwarded; anything
							// else leaves __sc unset.
							if (TextUtils.equals("none", itemArr[1])) {
								intent.putExtra("__sc", "none");
							} else if (TextUtils.equals("auto", itemArr[1])) {
								intent.putExtra("__sc", "auto");
							} else if (TextUtils.equals("force", itemArr[1])) {
								intent.putExtra("__sc", "force");
							}
						} else if (itemArr[0].equalsIgnoreCase("__am")) {
							// True only for the exact value "t"; any other value stores false.
							intent.putExtra("__am",
									TextUtils.equals(itemArr[1], "t"));
						} else if (itemArr[0].equalsIgnoreCase("__adurl")) {
							try {
								intent.putExtra("__first_web_url__",
										URLDecoder.decode(itemArr[1], "UTF-8"));
								intent.putExtra(
										"__start_first_web__", true);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

						} else if (itemArr[0].equalsIgnoreCase("launcher")) {
							launcher = itemArr[1];
						}
					}

				}

			}

			intent.putExtra("__launcher__", launcher);
			intent.putExtra("appid", appid);

			getApplicationContext().startActivity(intent);
		}
	}

	/**
	 * Treats a lookup failure as "in use", so checkPort moves past that port.
	 */
	public boolean isLoclePortUsing(int port) {
		boolean flag = true;
		try {
			flag = isPortUsing(HOST, port);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Used by the close action. The listener thread finishes the current reply and then exits,
	 * because mListening is now false.
	 */
	private void close() {
		mListening = false;
		if (serverSocket != null) {
			try {
				serverSocket.close();
				serverSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void init() {
		mListening = true;
		startListening();
	}

	/**
	 * The loop lazily creates the server socket bound only to localhost, with backlog 0 meaning
	 * the default. It handles one client at a time and recreates the socket after any failure.
	 */
	private void startListening() {
		new Thread() {
			@Override
			public void run() {
				checkPort();

				while (mListening) {
					try {

						if (serverSocket == null) {
							serverSocket = new ServerSocket(mPort, 0,
									InetAddress.getByName(HOST));
						}
						// Blocks until a client connects. Closing serverSocket from onDestroy or
						// close() makes this throw, which leads into the catch below and then out
						// of the loop.
						Socket socketClient = serverSocket.accept();

						String getHeader = "";
						StringBuffer sb = new StringBuffer(2048);

						byte[] buffer = new byte[2048];
						int cnt = -1;

						// Only one read of up to 2048 bytes is made, and each byte becomes one
						// char, so the request line must arrive within that first chunk.
						try {
							// 读取客户端socket流
							cnt = socketClient.getInputStream().read(buffer);
						} catch (IOException e) {
							e.printStackTrace();
							cnt = -1;
						}
						// cnt is -1 on error or end of stream, so nothing is appended and parseUri
						// finds no uri.
						for (int i = 0; i < cnt; i++) {
							sb.append((char) buffer[i]);
						}

						getHeader = sb.toString();
						// 获取uri
						String uri = parseUri(getHeader);

						// For example, "GET /action=start&appid=A1&k=v&__am=t HTTP/1.1" gives the
						// uri "/action=start&appid=A1&k=v&__am=t".
						if (!TextUtils.isEmpty(uri)) {

							// Pieces are positional: piece 0 must hold "action=", piece 1
							// "appid=", and all later pieces are rejoined with "&" as extras. For
							// the example, the action is "start", the appid "A1" and the extras
							// "k=v&__am=t".
							String[] array = uri.split("&");
							if (array != null && uri.length() > 0) {

								String actionString = array[0];

								String action = getAction(actionString);
								Log.d(TAG, "DaemonService action= " + action);
								if (STARTSTREAMAPP.equalsIgnoreCase(action)) {
									// 启动 应用
									String appid = "";
									// Without a second piece, appid stays empty and the client
									// gets ret 1 with "no appid".
									if (array.length > 1) {
										appid = getAppId(array[1]);
									}
									StringBuffer sbExtras = new StringBuffer();
									if (array.length > 2) {
										for (int i = 2; i < array.length; i++) {
											sbExtras.append(array[i]);
											if (i != array.length - 1) {
												sbExtras.append("&");
											}
										}

									}

									if (TextUtils.isEmpty(appid)) {
										returnFeedBack(socketClient, String
												.format(RESULT, "1", "no appid"));

									} else {

										// The reply is sent and the client socket closed before
										// the activity is started, so the client does not wait for
										// the launch.
										returnFeedBack(socketClient, String
												.format(RESULT, "0", "OK"));

										// name is always empty on this path, so no __name__ extra
										// is set.
										startApp(appid, "", sbExtras.toString());

									}

								} else if (GETINFO
										.equalsIgnoreCase(action)) {
									// 获取基座信息
									String infoStr = getAppsInfo();
									returnFeedBack(socketClient, infoStr);
								}  else if (CLOSE
										.equalsIgnoreCase(action)) {
									// 关闭服务
									close();
									// The client still receives OK because only the server socket
									// was closed; the loop ends after this request.
									returnFeedBack(socketClient, String
											.format(RESULT, "0", "OK"));
								}

							}

						}
						// Also reached for unknown actions and unparsable requests, which get no
						// reply at all. For handled actions, returnFeedBack has already closed
						// this socket.
						socketClient.close();

					} catch (Exception e) {
						e.printStackTrace();

						// After any failure the server socket is discarded, so the next iteration
						// binds afresh on the same mPort.
						if (serverSocket != null) {
							try {
								serverSocket.close();
								serverSocket = null;
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						} else {
							// 端口没能打开（如三个端口都被占用）：等一会再试，不空转
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
							}
						}
					}

				}

			}
		}.start();
	}

	/**
	 * Probes the ports in order and keeps the first free one. If all three answer, mPort goes back
	 * to 13137, where binding then fails and the loop retries once a second.
	 */
	private void checkPort() {
		if (isLoclePortUsing(PROT_1)) {
			mPort = PROT_2;
			if (isLoclePortUsing(PROT_2)) {
				mPort = PROT_3;
				if (isLoclePortUsing(PROT_3)) {
					mPort = PROT_1;
				}
			}
		}
	}

	/**
	 * Swallows IO errors; the client socket is closed here after the response.
	 */
	private void returnFeedBack(Socket client, String feedback) {
		if (client != null) {
			try {
				sendPost(client, feedback);
				// close Socket
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String getAction(String acitionStr) {
		return getParam(acitionStr, ACTION);
	}

	private String getAppId(String appidStr) {
		return getParam(appidStr, APPID);
	}

	private String getAppName(String appidStr) {
		return getParam(appidStr, NAME);
	}

	private String getExtras(String extrasStr) {
		return getParam(extrasStr, EXTRAS);
	}

	/**
	 * Returns the text after the first occurrence of splitStr anywhere in str, so "/action=start"
	 * gives "start". Returns "" when either argument is empty or the prefix is absent.
	 */
	private String getParam(String str, String splitStr) {
		String param = "";
		if (TextUtils.isEmpty(splitStr)) {
			return param;
		}

		if (!TextUtils.isEmpty(str) && str.contains(splitStr)) {
			int equalsIndex = str.indexOf(splitStr);

			return str.substring(equalsIndex + splitStr.length());

		}
		return param;
	}

	/**
	 * Builds e.g.
	 * {"ret":0,"ver":..,"pname":..,"vb":..,"active":{"appid":X},"unactive":[{"appid":Y}]}. ver is
	 * "" when the package lookup fails, and active is an empty object when no last-run app is
	 * recorded.
	 */
	public String getAppsInfo() {
		JSONObject info = new JSONObject();
		try {
			info.put("ret", 0);
			String version = "";
			try {
				PackageInfo packageInfo = getApplicationContext()
						.getPackageManager().getPackageInfo(
								getApplicationContext().getPackageName(),
								0);
				version = packageInfo.versionName;

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			info.put("ver", version);
			info.put("pname", getApplicationContext().getPackageName());
			info.put("vb", BaseInfo.sBaseVersion);

			// 活动应用
			JSONObject activeObj = new JSONObject();
			if (!TextUtils.isEmpty(BaseInfo.sLastRunApp)) {
				activeObj.put("appid", BaseInfo.sLastRunApp);
			}
			info.put("active", activeObj);

			// 非活动应用
			JSONArray unActiveArray = new JSONArray();
			HashSet<String> runningAppId = AppActivityMgr.getInstance(
					getBaseContext()).getRunningAppId();
			if (runningAppId != null) {

				Iterator<String> it = runningAppId.iterator();
				while (it.hasNext()) {
					String id = it.next();
					// The last-run app appears only under active and is not repeated in unactive.
					if (!id.equals(BaseInfo.sLastRunApp)) {
						JSONObject appObj = new JSONObject();
						appObj.put("appid", id);
						unActiveArray.put(appObj);
					}
				}

			}

			info.put("unactive", unActiveArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return info.toString();
	}

	/**
	 * A successful TCP connect means something is already listening on the port. Any IOException,
	 * including a refused connection, reports the port as free.
	 */
	public boolean isPortUsing(String host, int port)
			throws UnknownHostException {
		boolean flag = false;
		InetAddress theAddress = InetAddress.getByName(host);
		Socket socket;
		try {
			socket = new Socket(theAddress, port);
			flag = true;
			socket.close();
		} catch (IOException e) {

		}
		return flag;
	}

	/**
	 * 整理返回头 Content-Length:返回内容的长度 Content-Type:返回媒体类型
	 * 
	 * @param length
	 *            body长度
	 * @param out
	 *            输出流
	 * @throws IOException
	 */
	private void addResponseHead(long length, OutputStream out)
			throws IOException {
		// Content-Length must equal the body's byte count; for example, the OK reply
		// {"ret":"0","des":"OK"} is 22 bytes.
		writeHeader(out, "HTTP/1.1 200 OK");
		writeHeader(out, "Content-Type: application/x-www-form-urlencoded");
		writeHeader(out, "Access-Control-Allow-Origin: *");
		writeHeader(out, "Access-Control-Allow-Headers: *");

		writeHeader(out, "Content-Length: " + length);
		// A blank line ends the header block; sendPost writes the body right after it.
		out.write(CRLF);
		out.flush();
	}

	void writeHeader(OutputStream out, String st) throws IOException {
		write(out, st);
		out.write(CRLF);
	}

	// 解析请求行中的uri
	private String parseUri(String uri) {
		// Returns the request target between the first and second spaces, or null when there are
		// fewer than two spaces.
		int firstindex = uri.indexOf(' ');
		if (firstindex != -1) {
			int lastindex = uri.indexOf(' ', firstindex + 1);
			if (lastindex > firstindex) {
				return uri.substring(firstindex + 1, lastindex);
			}
		}
		return null;
	}

	public void sendPost(Socket socket, String postData) throws IOException {
		// The length comes from the UTF-8 bytes, not the character count, so non-ASCII
		// descriptions still match Content-Length. Closing the output stream also closes the
		// socket.
		byte[] bData = postData.getBytes(UTF_8);
		OutputStream out = socket.getOutputStream();
		addResponseHead(bData.length, out);
		OutputStream os = socket.getOutputStream();
		os.write(bData);
		os.flush();
		os.close();
	}

	private void write(OutputStream out, String st) throws IOException {
		// Uses the platform default charset; the header text written here is ASCII.
		byte[] buf = st.getBytes();
		out.write(buf);
	}
}
