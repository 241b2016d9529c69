// Stream-app server replacement: a small HTTP server on 127.0.0.1 that serves a folder of sample apps (stubs/apps) and computes every answer from it.
package io.dcloud.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Folder conventions (appsDir):
 * <ul>
 * <li>{@code <appid>/www/manifest.json} (+ the app's files) is one version of an app; {@code <appid>@<ver>/www/...}
 * holds another version. The version is manifest {@code version.name}; installs get the first version, update
 * answers offer the newest one as {@code wgt/<appid>@<version>.wgt}.</li>
 * <li>optional beside www: {@code icon.png}, {@code sitemap.json}, {@code update.json}
 * {@code {"mode":1,"desc":".."}} (update mode and text of that version); {@code update.xml} (the wgtu update
 * description, {@code <remove><item path=".."/></remove>}) makes the update list offer that version as a wgtu:
 * {@code wgt/<appid>@<version>.wgtu} = update.xml + {@code www/} with the files new or changed since the version
 * before it.</li>
 * <li>{@code _rules/<url|qrcode|search>.json} {@code {"version","data"}}; {@code _base/base.json}
 * {@code {"version","version_code","desc","apk"}} + the apk file; {@code _template/} the wap2app template
 * ({@code __template.json} {@code {"version"}}), served as one zip.</li>
 * </ul>
 * appstream.json is derived from www: index = index.html (or manifest launch_path) + manifest.json + the local
 * files it refers to (src=/href=); pages = the other *.html files (key = their &lt;title&gt;) + the files they
 * refer to that are not taken yet; idle = every file left. index.zip, pages.zip and idle.zip hold those groups.
 */
public class StreamServer {

	private static final Pattern REF = Pattern.compile("(?:src|href)\\s*=\\s*[\"']([^\"'#?]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern TITLE = Pattern.compile("<title>([^<]*)</title>", Pattern.CASE_INSENSITIVE);

	private final File mAppsDir;
	private HttpServer mServer;
	private ExecutorService mExecutor;
	private final List<String> mCollected = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

	private StreamServer(File appsDir) {
		mAppsDir = appsDir;
	}

	/** Starts serving appsDir on 127.0.0.1:port (0 = any free port). */
	public static StreamServer start(File appsDir, int port) throws IOException {
		final StreamServer s = new StreamServer(appsDir);
		s.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.mExecutor = Executors.newCachedThreadPool();
		s.mServer.setExecutor(s.mExecutor);
		s.mServer.createContext("/", ex -> s.handle(ex));
		s.mServer.start();
		return s;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** collect/* calls: path (relative to the base URL) + "?query", and " " + body for a POST with a body. */
	public List<String> collected() {
		return new ArrayList<String>(mCollected);
	}

	/** Every request: "METHOD /path?query". */
	public List<String> requests() {
		return new ArrayList<String>(mRequests);
	}

	/** Manual run: java io.dcloud.stubs.StreamServer [appsDir] [port]. */
	public static void main(String[] args) throws Exception {
		StreamServer s = start(new File(args.length > 0 ? args[0] : "stubs/apps"), args.length > 1 ? Integer.parseInt(args[1]) : 8086);
		System.out.println(s.baseUrl());
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws IOException {
		try {
			String raw = ex.getRequestURI().getRawQuery();
			String path = ex.getRequestURI().getPath().substring(1);
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			mRequests.add(ex.getRequestMethod() + " /" + path + (raw == null ? "" : "?" + raw));
			if (path.startsWith("collect/")) {
				mCollected.add(path + (raw == null ? "" : "?" + raw) + (body.isEmpty() ? "" : " " + body));
			}
			reply(ex, answer(ex.getRequestMethod(), path, params(raw), body, baseUrl()));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** A String is JSON, a byte[] a zip, a File a file; null means 404. */
	private Object answer(String method, String path, Map<String, String> q, String body, String base) throws IOException {
		if (path.startsWith("collect/")) {
			return "{\"ret\":0}";
		} else if (path.startsWith("stream/") && path.indexOf('/', 7) > 0) {
			int slash = path.indexOf('/', 7);
			App a = first(path.substring(7, slash));
			return a == null ? null : stream(a, path.substring(slash + 1), base + "stream/" + a.id + "/");
		} else if (path.equals("w2a/index/v2") || path.startsWith("wgt/") && path.endsWith(".wgt")) {
			App a = first(path.startsWith("wgt/") ? path.substring(4, path.length() - 4) : q.get("appid"));
			return a == null ? null : zip(a.www, files(a.www));
		} else if (path.startsWith("wgt/") && path.endsWith(".wgtu")) {
			return wgtu(path.substring(4, path.length() - 5));
		} else if (path.equals("w2a/template.zip")) {
			File t = new File(mAppsDir, "_template");
			return t.isDirectory() ? zip(t, files(t)) : null;
		} else if (path.startsWith("icon/") && path.endsWith(".png")) {
			return icon(path.substring(5, path.length() - 4));
		} else if (path.equals("v2/apps/detail")) {
			return "POST".equals(method) ? sortIndexes(body) : detail(newest(q.get("appid")));
		} else if (path.equals("check/update/list/v2")) {
			return updateList(q, base);
		} else if (path.equals("check/update/rules")) {
			return rules(q);
		} else if (path.equals("check/update/base")) {
			return baseUpdate(q, base);
		} else if (path.equals("check/update/app")) {
			return appUpdate(q, base);
		} else if (path.startsWith("apk/")) {
			return inside(new File(mAppsDir, "_base"), path.substring(4));
		}
		return null;
	}

	// ---------------------------------------------------------------- answers

	// stream/<appid>/ + appstream.json | www/<path> | index.zip | pages.zip | idle.zip
	private Object stream(App a, String what, String root) throws IOException {
		Layout l = layout(a);
		if (what.equals("appstream.json")) {
			Map<String, Object> pages = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, List<String>> p : l.pages.entrySet()) {
				String title = title(new File(a.www, p.getKey()));
				pages.put(title == null || pages.containsKey(title) ? p.getKey() : title, obj("href", p.getKey(),
						"resources", p.getValue(), "refer", Arrays.asList(l.indexHref), "priority", 2));
			}
			return Json.write(obj("rooturl", root + "www/",
					"index", obj("href", l.indexHref, "resources", l.indexRes, "zip", root + "index.zip",
							"zip_pages", l.pages.isEmpty() ? null : root + "pages.zip",
							"zip_idle", l.idle.isEmpty() ? null : root + "idle.zip"),
					"pages", pages,
					"idle", l.idle.isEmpty() ? null : obj("resources", l.idle)));
		} else if (what.equals("index.zip")) {
			List<String> files = new ArrayList<String>(l.indexRes);
			files.add(0, l.indexHref);
			return zip(a.www, files);
		} else if (what.equals("pages.zip") && !l.pages.isEmpty()) {
			List<String> files = new ArrayList<String>();
			for (Map.Entry<String, List<String>> p : l.pages.entrySet()) {
				files.add(p.getKey());
				files.addAll(p.getValue());
			}
			return zip(a.www, files);
		} else if (what.equals("idle.zip") && !l.idle.isEmpty()) {
			return zip(a.www, l.idle);
		} else if (what.startsWith("www/")) {
			return inside(a.www, what.substring(4));
		}
		return null;
	}

	// POST v2/apps/detail, body appids=["a","b"]: sortindex = place of the appid in the sorted app list
	private String sortIndexes(String body) throws IOException {
		String v = body.startsWith("appids=") ? body.substring(7) : body;
		Object asked = Json.parse(v.contains("%") ? URLDecoder.decode(v, "UTF-8") : v);
		List<String> ids = new ArrayList<String>(apps().keySet());
		List<Object> list = new ArrayList<Object>();
		for (Object id : asked instanceof List ? (List<?>) asked : Collections.emptyList()) {
			if (ids.contains(String.valueOf(id))) {
				list.add(obj("appid", id, "sortindex", ids.indexOf(String.valueOf(id))));
			}
		}
		return Json.write(obj("list", list));
	}

	private String detail(App a) throws IOException {
		return a == null ? null : Json.write(obj("appid", a.id, "name", a.manifest.get("name"),
				"summary", a.manifest.get("description"), "version", a.version, "size", zip(a.www, files(a.www)).length));
	}

	// check/update/list/v2?apps=[{appid,version,lre,sv}]&tv=: ret 0 = a newer version is served
	private String updateList(Map<String, String> q, String base) throws IOException {
		String tv = templateVersion();
		boolean tplNewer = tv != null && newer(tv, q.get("tv"));
		List<Object> apps = new ArrayList<Object>();
		Object asked = Json.parse(q.containsKey("apps") ? q.get("apps") : "[]");
		for (Object o : asked instanceof List ? (List<?>) asked : Collections.emptyList()) {
			App a = o instanceof Map ? newest(String.valueOf(((Map<?, ?>) o).get("appid"))) : null;
			if (a == null) {
				continue;
			}
			Object v = ((Map<?, ?>) o).get("version");
			Map<String, Object> upd = readMap(new File(a.dir, "update.json"));
			String sitemap = readText(appFile(a.id, "sitemap.json"));
			String type = new File(a.dir, "update.xml").isFile() ? "wgtu" : "wgt";
			apps.add(obj("appid", a.id, "ret", newer(a.version, v == null ? null : v.toString()) ? 0 : 1,
					"desc", upd.containsKey("desc") ? upd.get("desc") : a.manifest.get("description"), "type", type,
					"url", base + "wgt/" + a.id + "@" + a.version + "." + type, "up_mode", upd.containsKey("mode") ? upd.get("mode") : 1,
					"icon_url", base + "icon/" + a.id + ".png", "splash_url", base + "icon/" + a.id + ".png",
					"sitemap", sitemap == null ? null : Json.write(Json.parse(sitemap))));
		}
		return Json.write(obj("wap2app_template", obj("ret", tplNewer ? 0 : 1, "wap2app_url", tplNewer ? base + "w2a/template.zip" : null),
				"apps", apps));
	}

	// check/update/rules?versions={"qrcode":v,"url":v,"search":v}: ret 1 (with data) = a newer version is served
	private String rules(Map<String, String> q) throws IOException {
		Object asked = Json.parse(q.containsKey("versions") ? q.get("versions") : "{}");
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (String kind : new String[] {"url", "qrcode", "search"}) {
			Map<String, Object> served = readMap(new File(mAppsDir, "_rules/" + kind + ".json"));
			if (asked instanceof Map && ((Map<?, ?>) asked).containsKey(kind) && !served.isEmpty()) {
				Object v = ((Map<?, ?>) asked).get(kind);
				boolean newer = newer(String.valueOf(served.get("version")), v == null ? null : v.toString());
				out.put(kind, obj("version", served.get("version"), "ret", newer ? 1 : 0, "type", 0,
						"data", newer ? served.get("data") : null));
			}
		}
		return Json.write(out);
	}

	// check/update/base?pn=&vn=&vc=&imei=: status 1 = the served version_code is higher than vc
	private String baseUpdate(Map<String, String> q, String base) throws IOException {
		Map<String, Object> b = readMap(new File(mAppsDir, "_base/base.json"));
		long code = b.get("version_code") instanceof Number ? ((Number) b.get("version_code")).longValue() : 0;
		String vc = q.get("vc");
		boolean higher = vc == null || !vc.matches("-?\\d+") || code > Long.parseLong(vc);
		return Json.write(obj("status", higher ? 1 : 0, "url", base + "apk/" + b.get("apk"), "desc", b.get("desc"),
				"version", b.get("version"), "version_code", code));
	}

	// check/update/app?appid=&version=&wgt=&wgtu=&tv=: the smart-update answer
	private String appUpdate(Map<String, String> q, String base) throws IOException {
		App a = newest(q.get("appid"));
		if (a == null || !newer(a.version, q.get("version"))) {
			return "{\"needUpdate\":false}";
		}
		Map<String, Object> upd = readMap(new File(a.dir, "update.json"));
		String tv = templateVersion();
		String sitemap = readText(appFile(a.id, "sitemap.json"));
		boolean tpl = a.id.startsWith("__W2A__") && tv != null && newer(tv, q.get("tv"));
		return Json.write(obj("needUpdate", true, "mode", upd.containsKey("mode") ? upd.get("mode") : 1,
				"url", base + "wgt/" + a.id + "@" + a.version + ".wgt", "type", 0, "splash_url", base + "icon/" + a.id + ".png",
				"wap2app_url", tpl ? base + "w2a/template.zip" : null, "sitemap", sitemap == null ? null : Json.parse(sitemap),
				"icon_url", base + "icon/" + a.id + ".png", "oldVersion", q.get("version"), "updateVersion", a.version));
	}

	// wgt/<appid>@<version>.wgtu: update.xml + www/<files new or changed since the version before>
	private byte[] wgtu(String idVer) throws IOException {
		App a = first(idVer), prev = null;
		if (a == null || !new File(a.dir, "update.xml").isFile()) {
			return null;
		}
		for (App o : apps().get(a.id)) {
			prev = prev == null && compare(o.version, a.version) < 0 ? o : prev;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			zos.putNextEntry(new ZipEntry("update.xml"));
			zos.write(Files.readAllBytes(new File(a.dir, "update.xml").toPath()));
			for (String f : files(a.www)) {
				byte[] b = Files.readAllBytes(new File(a.www, f).toPath());
				File old = prev == null ? null : new File(prev.www, f);
				if (old == null || !old.isFile() || !Arrays.equals(b, Files.readAllBytes(old.toPath()))) {
					zos.putNextEntry(new ZipEntry("www/" + f));
					zos.write(b);
				}
			}
		}
		return bos.toByteArray();
	}

	// ---------------------------------------------------------------- the folder

	private static final class App {
		String id, version;
		File dir, www;
		Map<String, Object> manifest;
	}

	private static final class Layout {
		String indexHref;
		List<String> indexRes = new ArrayList<String>();
		Map<String, List<String>> pages = new TreeMap<String, List<String>>();
		List<String> idle = new ArrayList<String>();
	}

	/** appid -> its versions, newest first; appids sorted. Read anew on every call. */
	private Map<String, List<App>> apps() throws IOException {
		Map<String, List<App>> all = new TreeMap<String, List<App>>();
		File[] dirs = mAppsDir.listFiles();
		for (File d : dirs == null ? new File[0] : dirs) {
			if (!new File(d, "www/manifest.json").isFile()) {
				continue;
			}
			App a = new App();
			a.dir = d;
			a.www = new File(d, "www");
			a.manifest = readMap(new File(a.www, "manifest.json"));
			Object id = a.manifest.get("id");
			Object ver = a.manifest.get("version");
			a.id = id != null ? id.toString() : d.getName().split("@")[0];
			a.version = ver instanceof Map ? String.valueOf(((Map<?, ?>) ver).get("name")) : "0";
			all.computeIfAbsent(a.id, k -> new ArrayList<App>()).add(a);
		}
		for (List<App> list : all.values()) {
			list.sort((x, y) -> compare(y.version, x.version));
		}
		return all;
	}

	private App newest(String appid) throws IOException {
		List<App> list = appid == null ? null : apps().get(appid);
		return list == null ? null : list.get(0);
	}

	/** The first version of an app, or the one named by "<appid>@<version>". */
	private App first(String appid) throws IOException {
		String[] idVer = appid == null ? new String[1] : appid.split("@", 2);
		List<App> list = idVer[0] == null ? null : apps().get(idVer[0]);
		for (int i = list == null ? -1 : list.size() - 1; i >= 0; i--) {
			if (idVer.length == 1 || list.get(i).version.equals(idVer[1])) {
				return list.get(i);
			}
		}
		return null;
	}

	/** A file beside www, from the newest version folder that has it. */
	private File appFile(String appid, String name) throws IOException {
		List<App> list = apps().get(appid);
		for (App a : list == null ? Collections.<App>emptyList() : list) {
			if (new File(a.dir, name).isFile()) {
				return new File(a.dir, name);
			}
		}
		return null;
	}

	private File icon(String appid) throws IOException {
		File f = appFile(appid, "icon.png");
		App a = f == null ? newest(appid) : null;
		return f != null ? f : a == null ? null : new File(a.www, "icon.png");
	}

	private String templateVersion() throws IOException {
		Object v = readMap(new File(mAppsDir, "_template/__template.json")).get("version");
		return v == null ? null : v.toString();
	}

	private Layout layout(App a) throws IOException {
		Layout l = new Layout();
		List<String> all = files(a.www);
		Object lp = a.manifest.get("launch_path");
		l.indexHref = lp != null && all.contains(lp.toString()) ? lp.toString() : "index.html";
		Set<String> taken = new LinkedHashSet<String>(Arrays.asList(l.indexHref, "manifest.json"));
		if (all.contains("manifest.json")) {
			l.indexRes.add("manifest.json");
		}
		for (String r : refs(a.www, l.indexHref, all)) {
			if (taken.add(r)) {
				l.indexRes.add(r);
			}
		}
		for (String f : all) {
			if (f.endsWith(".html") && taken.add(f)) {
				l.pages.put(f, new ArrayList<String>());
			}
		}
		for (Map.Entry<String, List<String>> p : l.pages.entrySet()) {
			for (String r : refs(a.www, p.getKey(), all)) {
				if (taken.add(r)) {
					p.getValue().add(r);
				}
			}
		}
		for (String f : all) {
			if (!taken.contains(f)) {
				l.idle.add(f);
			}
		}
		return l;
	}

	/** Local non-html files that a page refers to by src= or href=, as paths relative to www. */
	private static List<String> refs(File www, String page, List<String> all) throws IOException {
		List<String> out = new ArrayList<String>();
		String html = readText(new File(www, page));
		Matcher m = REF.matcher(html == null ? "" : html);
		String dir = page.contains("/") ? page.substring(0, page.lastIndexOf('/') + 1) : "";
		while (m.find()) {
			String ref = m.group(1).trim();
			if (ref.contains(":") || ref.startsWith("//") || ref.endsWith(".html")) {
				continue;
			}
			String p = Path.of("/" + (ref.startsWith("/") ? ref.substring(1) : dir + ref)).normalize().toString().substring(1);
			if (all.contains(p) && !out.contains(p)) {
				out.add(p);
			}
		}
		return out;
	}

	private static String title(File html) throws IOException {
		Matcher m = TITLE.matcher(String.valueOf(readText(html)));
		return m.find() && !m.group(1).trim().isEmpty() ? m.group(1).trim() : null;
	}

	/** All files under dir, relative paths with '/', sorted. */
	private static List<String> files(File dir) throws IOException {
		final Path root = dir.toPath();
		try (Stream<Path> s = Files.walk(root)) {
			return s.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
					.sorted().collect(Collectors.toList());
		}
	}

	private static File inside(File root, String rel) throws IOException {
		File f = new File(root, rel);
		return f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) ? f : null;
	}

	private static byte[] zip(File root, List<String> files) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (String f : files) {
				zos.putNextEntry(new ZipEntry(f));
				zos.write(Files.readAllBytes(new File(root, f).toPath()));
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	// ---------------------------------------------------------------- helpers

	/** Dotted numeric compare: is a newer than b? A missing b is older than anything. */
	static boolean newer(String a, String b) {
		return b == null || b.isEmpty() || compare(a, b) > 0;
	}

	static int compare(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Long.compare(num(i < x.length ? x[i] : "0"), num(i < y.length ? y[i] : "0"));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static long num(String s) {
		String d = s.replaceAll("\\D", "");
		return d.isEmpty() ? 0 : Long.parseLong(d.length() > 18 ? d.substring(0, 18) : d);
	}

	/** A JSON object from key/value pairs; null values are left out. */
	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				m.put((String) kv[i], kv[i + 1]);
			}
		}
		return m;
	}

	private static Map<String, String> params(String raw) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int eq = kv.indexOf('=');
			m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> readMap(File f) throws IOException {
		String s = readText(f);
		Object o = s == null ? null : Json.parse(s);
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
	}

	private static String readText(File f) throws IOException {
		return f == null || !f.isFile() ? null : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private void reply(HttpExchange ex, Object answer) throws IOException {
		if (answer instanceof String) {
			send(ex, 200, "application/json; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
		} else if (answer instanceof byte[]) {
			send(ex, 200, "application/zip", (byte[]) answer);
		} else if (answer instanceof File && ((File) answer).isFile()) {
			String n = ((File) answer).getName();
			String type = n.endsWith(".html") ? "text/html; charset=utf-8" : n.endsWith(".json") ? "application/json"
					: n.endsWith(".css") ? "text/css" : n.endsWith(".js") ? "application/javascript"
					: n.endsWith(".png") ? "image/png" : "application/octet-stream";
			send(ex, 200, type, Files.readAllBytes(((File) answer).toPath()));
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Sends the bytes; a 200 answer to "Range: bytes=N-" becomes 206 with the tail (416 when N is past the end). */
	private void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Content-Type", type);
		if (code == 200 && range != null && range.matches("bytes=\\d+-")) {
			long from = Long.parseLong(range.substring(6, range.length() - 1));
			if (from >= data.length) {
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			data = Arrays.copyOfRange(data, (int) from, data.length);
			code = 206;
		}
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	/** Tiny JSON reader (Map, List, String, Long/Double, Boolean, null) and writer. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String s) {
			Json j = new Json(s.startsWith("\uFEFF") ? s.substring(1) : s);
			Object o = j.value();
			if (j.skip() != j.s.length()) {
				throw new IllegalArgumentException("bad JSON at " + j.i);
			}
			return o;
		}

		private int skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			return i;
		}

		private Object value() {
			char c = s.charAt(skip());
			if (c == '{' || c == '[') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				List<Object> l = new ArrayList<Object>();
				i++;
				if (s.charAt(skip()) != (c == '{' ? '}' : ']')) {
					do {
						if (c == '{') {
							String k = (String) value();
							skip();
							i++; // ':'
							m.put(k, value());
						} else {
							l.add(value());
						}
					} while (s.charAt(skip()) == ',' && ++i > 0);
				}
				i++; // '}' or ']'
				return c == '{' ? m : l;
			} else if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; (c = s.charAt(i++)) != '"'; ) {
					if (c == '\\') {
						c = s.charAt(i++);
						if (c == 'u') {
							c = (char) Integer.parseInt(s.substring(i, i += 4), 16);
						} else {
							c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
						}
					}
					b.append(c);
				}
				return b.toString();
			}
			for (String w : new String[] {"true", "false", "null"}) {
				if (s.startsWith(w, i)) {
					i += w.length();
					return w.equals("null") ? null : Boolean.valueOf(w);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String n = s.substring(start, i);
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		static String write(Object o) {
			StringBuilder b = new StringBuilder();
			write(o, b);
			return b.toString();
		}

		private static void write(Object o, StringBuilder b) {
			if (o == null || o instanceof Boolean || o instanceof Number) {
				b.append(o);
			} else if (o instanceof Map || o instanceof List) {
				boolean map = o instanceof Map;
				b.append(map ? '{' : '[');
				String sep = "";
				for (Object e : map ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
					b.append(sep);
					sep = ",";
					if (map) {
						write(String.valueOf(((Map.Entry<?, ?>) e).getKey()), b);
						b.append(':');
						e = ((Map.Entry<?, ?>) e).getValue();
					}
					write(e, b);
				}
				b.append(map ? '}' : ']');
			} else {
				b.append('"');
				for (char c : o.toString().toCharArray()) {
					if (c == '"' || c == '\\') {
						b.append('\\').append(c);
					} else if (c < 0x20) {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
				}
				b.append('"');
			}
		}
	}
}
