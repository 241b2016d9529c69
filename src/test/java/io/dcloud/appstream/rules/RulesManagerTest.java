/*
 * Checks RulesManager, which maps URLs to appids, maps QR-code text to actions and supplies search
 * engines, first from rules read from assets and then from the server's newer rules. setUp gets
 * the manager for the host context, calls initAll and builds a plain Activity for the
 * dialog-showing match calls; tearDown calls release before closing the host. The request times
 * stored in RULES_SP decide whether each kind of rule is fetched again. One test calls release and
 * getInstance again so that a cache file can be prepared before initAll runs.
 */
package io.dcloud.appstream.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.appstream.rules.qrcode.QRCodeManager;
import io.dcloud.appstream.rules.qrcode.bean.QRCodeMatchData;
import io.dcloud.appstream.rules.qrcode.bean.QRCodeMatchResult;
import io.dcloud.appstream.rules.search.bean.SearchBean;
import io.dcloud.appstream.rules.url.Url2AppIdManager;
import io.dcloud.appstream.rules.url.bean.Url2AppIdData;
import io.dcloud.stubs.Host;

/** URL -> appid, QR-code actions and search engines, from assets and then from the server's newer rules. */
@RunWith(RobolectricTestRunner.class)
public class RulesManagerTest {
	private Host host;
	private RulesManager rm;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		rm = RulesManager.getInstance(host.app);
		rm.initAll();
		// A real set-up Activity is needed because the qrCodeMatch overloads that take one may
		// show dialogs and toasts.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		rm.release();
		host.close();
	}

	/**
	 * Lists the search-engine captions in the manager's order, which the asserts compare as one
	 * string.
	 */
	private List<String> captions() {
		List<String> out = new ArrayList<String>();
		for (SearchBean s : rm.getSearchs()) {
			out.add(s.getCaption());
		}
		return out;
	}

	@Test
	public void assetRulesAnswerThenTheServedNewerOnes() throws Exception {
		// a request made within 12 hours is not repeated, so none can answer before the asset rules are read
		SharedPreferences sp = host.app.getSharedPreferences(RulesManager.RULES_SP, 0);
		long now = System.currentTimeMillis();
		// All three kinds are stamped with the current time, so none of them is requested during
		// the asset-rule checks.
		sp.edit().putLong(RulesManager.REQUEST_UPDATE_TIME_URL_2_APP_ID, now).putLong(RulesManager.REQUEST_UPDATE_TIME_QR_CODE, now)
				.putLong(RulesManager.REQUEST_UPDATE_TIME_SEARCH_ENGINE, now).commit();
		assertEquals("__W2A__news", rm.getAppIdByUrl("http://news.example.com/today"));
		assertEquals("S0000001", rm.getAppIdByUrl("https://www.example.com/stream/S0000001?a=1"));
		// The string-only overload answers with JSON, and the query part of the scanned URL comes
		// back as "arguments".
		assertTrue(rm.qrCodeMatch("https://example.com/stream/S0000001?id=7").contains("\"arguments\":\"id=7\""));
		QRCodeMatchResult app = rm.qrCodeMatch(activity, "http://news.example.com/a/1");
		assertEquals("__W2A__news http://news.example.com/a/1", app.getAppId() + " " + app.getRichurl());
		// A "TEXT:" prefix gives a toast of the rest of the text, here "hello".
		assertEquals("hello", rm.qrCodeMatch(activity, "TEXT:hello").getToast());
		// A mailto address is rewritten into an http URL that carries the address as the to
		// parameter.
		assertEquals("http://example.com/mail?to=me@example.com", rm.qrCodeMatch(activity, "mailto:me@example.com").getUrl());
		final List<QRCodeMatchResult> chosen = new ArrayList<QRCodeMatchResult>();
		// Queues the copy label so Host clicks it in the action sheet the "list" action shows;
		// chosen receives the item passed to onItemClick.
		host.clicks.add("复制");
		assertEquals("list", rm.qrCodeMatch(activity, "https://www.example.org/page", null, new QRCodeManager.ActionSheetCallBack() {
			public void onItemClick(QRCodeMatchResult result) {
				chosen.add(result);
			}

			public void onCancel() {
			}

			public void onDismiss() {
			}
		}).getAction());
		assertEquals("[示例新闻, 网页搜索]", captions().toString());
		// with no request on record, each kind of rule is asked for once
		sp.edit().clear().commit();
		rm.getAppIdByUrl("http://one.example.com/");
		rm.qrCodeMatch("SAMPLE-1");
		captions();
		// Lets the requests finish and the queued action-sheet click happen.
		host.runUntilQuiet(30000);
		assertTrue(host.log.contains("dialog: [扫描结果:https://www.example.org/page][浏览器打开][复制][用流应用打开][显示][取消]"));
		assertEquals("clipboard", chosen.get(0).getAction());
		assertEquals("https://www.example.org/page", ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		assertEquals("已复制", ShadowToast.getTextOfLatestToast());

		// the server's 2.0 rules have replaced the 1.0 ones, and are not asked for again within 12 hours
		assertEquals("S0000001", rm.getAppIdByUrl("http://one.example.com/"));
		assertNull(rm.getAppIdByUrl("http://news.example.com/today"));
		assertEquals("[Sample search, Sample One]", captions().toString());
		// The expected toast ends in 1, the part of SAMPLE-1 after the text the rule matches.
		assertEquals("Sample code1", rm.qrCodeMatch(activity, "SAMPLE-1").getToast());
		host.runUntilQuiet(5000);
		// Exactly three update requests in total: the calls after the update did not send another.
		assertEquals(3, host.log.stream().filter(l -> l.startsWith("server: GET /check/update/rules?")).count());
		assertTrue(host.app.getFileStreamPath("DCloudUrlRules.data").exists());
	}

	@Test
	public void urlRulesGoByTopDomainAndAnUpdateOnlyCountsWithRet1() throws Exception {
		Url2AppIdManager m = rm.getUrl2AppIdManager();
		m.update(Url2AppIdData.parserFromJsonStr("{\"version\":\"3\",\"data\":{\"sina.com.cn\":["
				+ "{\"t\":\"a\",\"a\":[\"m\"],\"appid\":\"A\"},{\"t\":\"r\",\"r\":\"/video/\",\"appid\":\"B\"}]}}"));
		// Rules are keyed by domain; a "t":"a" rule lists exact subdomains, so m.sina.com.cn
		// matches "m" but a.m.sina.com.cn does not.
		assertEquals("A", m.getAppIdByUrl("http://m.sina.com.cn/x"));
		assertNull(m.getAppIdByUrl("http://a.m.sina.com.cn/x"));
		// A "t":"r" rule matches its pattern against the URL, here /video/ on any sina.com.cn
		// subdomain, while an ftp URL gets no appid.
		assertEquals("B", m.getAppIdByUrl("https://news.sina.com.cn/video/1"));
		assertNull(m.getAppIdByUrl("ftp://m.sina.com.cn/video/1"));

		String org = "\"data\":{\"example.org\":[{\"t\":\"a\",\"a\":[\"www\"],\"appid\":\"C\"}]}}";
		// With ret 0 the update is ignored: no rule is added and the request time stays 0.
		rm.handleUrl2AppIdUpdate(new JSONObject("{\"version\":\"4\",\"ret\":0,\"type\":1," + org));
		assertNull(m.getAppIdByUrl("http://www.example.org/"));
		assertEquals(0L, host.app.getSharedPreferences("rules", 0).getLong(RulesManager.REQUEST_UPDATE_TIME_URL_2_APP_ID, 0L));
		// a diff (type 1) adds its domains and keeps the others
		rm.handleUrl2AppIdUpdate(new JSONObject("{\"version\":\"4\",\"ret\":1,\"type\":1," + org));
		assertEquals("C", m.getAppIdByUrl("http://www.example.org/"));
		assertEquals("A", m.getAppIdByUrl("http://m.sina.com.cn/x"));
		// The applied version is written to the cache file, and the request time is now set.
		assertEquals("4", Url2AppIdManager.readFromCacheFile(host.app).getVersion());
		assertFalse(0L == host.app.getSharedPreferences("rules", 0).getLong(RulesManager.REQUEST_UPDATE_TIME_URL_2_APP_ID, 0L));
	}

	@Test
	public void urlDiffOverAnEmptyCacheFileKeepsTheAssetRules() throws Exception {
		rm.release();
		rm = RulesManager.getInstance(host.app);
		// An empty cache file exists before the diff arrives, so the diff has no cached rules to
		// build on.
		host.app.getFileStreamPath("DCloudUrlRules.data").createNewFile();
		rm.handleUrl2AppIdUpdate(new JSONObject("{\"version\":\"4\",\"ret\":1,\"type\":1,"
				+ "\"data\":{\"example.org\":[{\"t\":\"a\",\"a\":[\"www\"],\"appid\":\"C\"}]}}"));
		rm.initAll();
		// After initAll both the diff's rule and the asset rule answer, so the asset rules were
		// kept.
		assertEquals("C", rm.getAppIdByUrl("http://www.example.org/"));
		assertEquals("__W2A__news", rm.getAppIdByUrl("http://news.example.com/today"));
	}

	@Test
	public void qrRuleForAnotherSourceIsSkipped() throws Exception {
		QRCodeManager m = rm.getQRCodeManager();
		// The first rule names "camera" as its only source; the second names no source.
		m.update(QRCodeMatchData.parserFromJson(new JSONObject("{\"version\":\"3\",\"data\":["
				+ "{\"action\":\"toast\",\"toast\":\"camera only\",\"match\":[\"^X\"],\"type\":[\"camera\"]},"
				+ "{\"action\":\"toast\",\"toast\":\"any\",\"match\":[\"^X\"]}]}")));
		// The camera-only rule is skipped for "album" and the second rule answers; each toast ends
		// in 1, the part of X1 after the matched X.
		assertEquals("any1", m.match(activity, "X1", "album", null).getToast());
		assertEquals("camera only1", m.match(activity, "X1", "camera", null).getToast());
		// The __streamapp query parameter gives the appid.
		assertEquals("S0000001", rm.qrCodeMatchQCode("https://example.com/open?__streamapp=S0000001"));
	}
}
