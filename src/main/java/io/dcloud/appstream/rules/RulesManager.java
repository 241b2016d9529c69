/*
 * Keeps three rule sets (QR-code matching, URL-to-app-id mapping and search engines), each held by
 * its own lazily created manager, and refreshes each from a server at most once per twelve hours.
 * Lookup methods first run a throttle check; when a refresh is due, the check queues a background
 * task. That task reads the local rule version from the cache file or the bundled assets, sends it
 * to the rules endpoint and passes each section of the reply to a handler. Handlers record the
 * success time in shared preferences and give full or diff data to the manager, or to its static
 * cache helper when no manager exists yet.
 */
package io.dcloud.appstream.rules;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import io.dcloud.appstream.rules.qrcode.QRCodeManager;
import io.dcloud.appstream.rules.qrcode.bean.QRCodeMatchData;
import io.dcloud.appstream.rules.qrcode.bean.QRCodeMatchResult;
import io.dcloud.appstream.rules.search.SearchEngineManager;
import io.dcloud.appstream.rules.search.bean.SearchBean;
import io.dcloud.appstream.rules.search.bean.SearchData;
import io.dcloud.appstream.rules.url.Url2AppIdManager;
import io.dcloud.appstream.rules.url.bean.Url2AppIdData;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Process-wide singleton; release() clears it so the next getInstance builds a new one.
 */
public class RulesManager {
	
	/**
	 * Shared-preferences keys holding the millisecond time of the last successful update for each
	 * rule set; the check methods read them, and the handlers write them only when the reply has
	 * ret 1.
	 */
	public static final String REQUEST_UPDATE_TIME_URL_2_APP_ID 	= "url2AppIdRequestUpdateTimes";
	public static final String REQUEST_UPDATE_TIME_QR_CODE 			= "qrCodeRequestUpdateTimes";
	public static final String REQUEST_UPDATE_TIME_SEARCH_ENGINE 	= "searchEngineRequestUpdateTimes";
	
	
	/**
	 * 12 h × 3,600,000 ms = 43,200,000 ms.
	 */
	public static final long UPDATE_INTERVAL_TIMES 	= 43200000L; // 半天
	
	public static final String URL_2_APPID_RULES_CACHE_FILE		= "DCloudUrlRules.data";
	public static final String QR_CODE_RULES_CACHE_FILE			= "DCloudQRCodeRules.data";
	public static final String SEARCH_RULES_CACHE_FILE			= "DCloudSearchRules.data";
	
	public static final String URL_2_APPID_RULES_ASSETS_FILE	= "dcloud/url2appid.json";
	public static final String QR_CODE_RULES_ASSETS_FILE		= "dcloud/qrcode.json";
	public static final String SEARCH_RULES_ASSETS_FILE			= "dcloud/search.json";
	
	public static final String RULES_SP				= "rules";
	
	
	/**
	 * Volatile so that the double-checked getInstance sees a fully built instance.
	 */
	private static volatile RulesManager mInstance = null;
	private Context mContext = null;
	
	private SharedPreferences mSP;
	
	private QRCodeManager mQRCodeManager = null;
	private Url2AppIdManager mUrl2AppIdManager = null;
	private SearchEngineManager mSearchEngineManager = null;

	/**
	 * Each flag is set before a refresh task is queued and cleared when the task finishes, so
	 * repeated checks skip queuing while that rule set's request is pending.
	 */
	private volatile boolean isRequestQrCode = false;
	private volatile boolean isRequestUrl2AppId = false;
	private volatile boolean isRequestSearchEngine = false;

	private RulesManager(Context context) {
		// Only the application context is kept, so the singleton never holds on to an Activity
		// passed in as context.
		mContext = context.getApplicationContext();
		mSP = mContext.getSharedPreferences(RULES_SP, Context.MODE_PRIVATE);
	}
	
	
	/**
	 * 检查二维码匹配规则是否需要更新
	 * 此处目前的实现是：12个小时最多更新一次，即12个小时内多次打开扫描只更新一次
	 */
	private void checkNeedUpdateQRCode(){
		// A missing key reads as 0, so the first check always finds the interval elapsed. Example:
		// with the last success at T, a check at T+6 h gives 21,600,000 ms < 43,200,000 ms and
		// returns, while a check at T+13 h goes ahead. The time is written only on a successful
		// reply, so a failed request is retried on the next call.
		long lastRequestTime = mSP.getLong(REQUEST_UPDATE_TIME_QR_CODE, 0L);
		if((System.currentTimeMillis() - lastRequestTime) < UPDATE_INTERVAL_TIMES){
			return;
		}
		if(!isRequestQrCode){
			isRequestQrCode = true;
			ThreadPool.self().addThreadTask(new Runnable() {
				@Override
				public void run() {
					// Runs on a pool thread because updateQrCode makes a blocking HTTP request.
					updateQrCode();
					isRequestQrCode = false;
				}
			});
		}
	}
	
	
	/**
	 * 检查搜索引擎配置是否需要更新
	 * 此处目前的实现是：12个小时最多更新一次，即12个小时内多次搜索只更新一次
	 */
	private void checkNeedUpdateSearchEngine(){
		// Same throttle as the QR-code check, keyed on the search-engine timestamp.
		long lastRequestTime = mSP.getLong(REQUEST_UPDATE_TIME_SEARCH_ENGINE, 0L);
		if((System.currentTimeMillis() - lastRequestTime) < UPDATE_INTERVAL_TIMES){
			return;
		}
		if(!isRequestSearchEngine){
			isRequestSearchEngine = true;
			ThreadPool.self().addThreadTask(new Runnable() {
				@Override
				public void run() {
					updateSearchEngine();
					isRequestSearchEngine = false;
				}
			});
		}
	}
	
	
	/**
	 * 检查url -> appid规则是否需要更新
	 * 此处目前的实现是：12个小时最多更新一次，即12个小时内多次启动应用只更新一次
	 */
	private void checkNeedUpdateUrl2AppId(){
		// Same throttle as the QR-code check, keyed on the URL-rule timestamp.
		long lastRequestTime = mSP.getLong(REQUEST_UPDATE_TIME_URL_2_APP_ID, 0L);
		if((System.currentTimeMillis() - lastRequestTime) < UPDATE_INTERVAL_TIMES){
			return;
		}
		if(!isRequestUrl2AppId){
			isRequestUrl2AppId = true;
			ThreadPool.self().addThreadTask(new Runnable() {
				@Override
				public void run() {
					updateUrl2AppId();
					isRequestUrl2AppId = false;
				}
			});
		}
	}
	
	/**
	 * Double-checked locking; only the call that creates the instance uses the context, and later
	 * calls ignore it.
	 */
	public static RulesManager getInstance(Context context){
		if(mInstance == null){
			synchronized(RulesManager.class){
				if(mInstance == null){
					mInstance = new RulesManager(context);
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * 根据URL匹配离线应用
	 */
	public String getAppIdByUrl(String url) {
		// The check only queues work and does not wait for new rules, so this lookup uses whatever
		// rules are loaded now.
		checkNeedUpdateUrl2AppId();
		/* 当前不是主线程，立即初始化*/
		if(Looper.getMainLooper()!=Looper.myLooper())initUrl2AppIdMatch();
		// Returns null for an empty URL or a manager not yet created.
		return (!TextUtils.isEmpty(url) && mUrl2AppIdManager!=null) ? mUrl2AppIdManager.getAppIdByUrl(url):null;
	}
	
	/** 获取二维码关联应用的管理器 */
	public QRCodeManager getQRCodeManager(){
		// Null until initQrCodeMatch or initAll has run, and again after release.
		return mQRCodeManager;
	}
	/** 获取搜索引擎列表管理器 */
	public SearchEngineManager getSearchEngineManager(){
		return mSearchEngineManager;
	}
	
	/** 获取搜索引擎列表 */
	public List<SearchBean> getSearchs() {
		// Same pattern as getAppIdByUrl: throttle check, lazy init off the main thread only, then
		// null if no manager exists.
		checkNeedUpdateSearchEngine();
		/* 当前不是主线程，立即初始化*/
		if(Looper.getMainLooper()!=Looper.myLooper())initSearchManager();
		return mSearchEngineManager!=null ? mSearchEngineManager.getSearchEngines():null;
	}
	/** 获取URL关联应用的管理器 */
	public Url2AppIdManager getUrl2AppIdManager(){
		return mUrl2AppIdManager;
	}
	
	
	/**
	 * 接受网络请求返回的二维码匹配规则
	 */
	public void handleQrCodeUpdate(JSONObject jsonRules) {
		if(jsonRules != null){
			QRCodeMatchData res = QRCodeMatchData.parserFromJson(jsonRules);
			// ret 1 marks a successful reply. Any other value changes nothing, not even the
			// timestamp, so the next check requests again.
			if(1 == res.getRet()){
				// 记录更新成功时间
				if(mSP != null){
					mSP.edit().putLong(REQUEST_UPDATE_TIME_QR_CODE, System.currentTimeMillis()).commit();
				}
				// Type 0 carries a full rule set. Without a live manager, the data goes to the
				// static cache helper instead.
				if(res.getType() == 0){
					if(mQRCodeManager != null){
						mQRCodeManager.update(res);
					}else{
						QRCodeManager.updateCache(mContext, res);
					}
				}
			}
		}
	}
	
	/**
	 * 接受网络请求返回的搜索引擎配置
	 */
	public void handleSearchUpdate(JSONObject jsonRules) {
		if(jsonRules != null){
			SearchData res = SearchData.parserFromJson(jsonRules);
			// Same handling as the QR-code reply, using the search-engine timestamp and manager.
			if(1 == res.getRet()){
				// 记录更新成功时间
				if(mSP != null){
					mSP.edit().putLong(REQUEST_UPDATE_TIME_SEARCH_ENGINE, System.currentTimeMillis()).commit();
				}
				if(res.getType() == 0){
					if(mSearchEngineManager != null){
						mSearchEngineManager.update(res);
					}else{
						SearchEngineManager.updateCache(mContext, res);
					}
				}
			}
		}
	}
	
	
	/**
	 * 接受网络请求返回的URL -> appid规则
	 */
	public void handleUrl2AppIdUpdate(JSONObject jsonRules) {
		if(jsonRules != null){
			Url2AppIdData res = Url2AppIdData.parserFromJson(jsonRules);
			if(1 == res.getRet()){
				// 记录更新成功时间
				if(mSP != null){
					// The timestamp is written before the type is examined, so a reply whose type
					// is neither 0 nor 1 still restarts the twelve-hour wait.
					mSP.edit().putLong(REQUEST_UPDATE_TIME_URL_2_APP_ID, System.currentTimeMillis()).commit();
				}
				if(res.getType() == 0){
					if(mUrl2AppIdManager != null){
						mUrl2AppIdManager.update(res);
					}else{
						Url2AppIdManager.updateCache(mContext, res);
					}
				}else if(1 == res.getType()){
					if(mUrl2AppIdManager != null){
						mUrl2AppIdManager.updateDiff(res);
					}else{
						Url2AppIdManager.updateCacheDiff(mContext, res);
					}
				}
			}
		}
	}
	
	/* 初始化所有规则管理器 */
	public void initAll(){
		// Each init does nothing when its manager already exists, so initAll may be called more
		// than once.
		initQrCodeMatch();
		initUrl2AppIdMatch();
		initSearchManager();
	}
	public void initQrCodeMatch(){
		if(mQRCodeManager==null){
			mQRCodeManager = new QRCodeManager(mContext);
			mQRCodeManager.init();
		}
	}
	public void initSearchManager() {
		if(mSearchEngineManager==null){
			mSearchEngineManager = new SearchEngineManager(mContext);
			mSearchEngineManager.init();
		}
	}
	public void initUrl2AppIdMatch(){
		if(mUrl2AppIdManager==null){
			mUrl2AppIdManager = new Url2AppIdManager(mContext);
			mUrl2AppIdManager.init();
		}
	}
	
	
	/**
	 * 扫码获取的结果进行匹配，是返回的URL还是匹配应用UUID
	 */
	public QRCodeMatchResult qrCodeMatch(Activity activity, String qrCode) {
		checkNeedUpdateQRCode();
		/* 当前不是主线程，立即初始化*/
		if(Looper.getMainLooper()!=Looper.myLooper())initQrCodeMatch();
		// Needs a non-null activity and a non-empty code; this overload passes a null title and a
		// null callback to match.
		return (activity!=null && !TextUtils.isEmpty(qrCode) && mQRCodeManager!=null) ? mQRCodeManager.match(activity, qrCode, null, null):null;
	}
	
	public QRCodeMatchResult qrCodeMatch(Activity activity, String qrCode, String title, QRCodeManager.ActionSheetCallBack cb){
		checkNeedUpdateQRCode();
		/* 当前不是主线程，立即初始化*/
		if(Looper.getMainLooper()!=Looper.myLooper())initQrCodeMatch();
		return (activity!=null && !TextUtils.isEmpty(qrCode) && mQRCodeManager!=null) ? mQRCodeManager.match(activity, qrCode, title, cb):null;
	}
	
	public String qrCodeMatch(String qrCode) {
		checkNeedUpdateQRCode();
		/* 当前不是主线程，立即初始化*/
		if(Looper.getMainLooper()!=Looper.myLooper())initQrCodeMatch();
		// The variant without an activity returns the manager's string match.
		return (!TextUtils.isEmpty(qrCode) && mQRCodeManager!=null) ? mQRCodeManager.match(qrCode):null;
	}
	
	/**
	 * 扫码获取的Q码结果进行匹配，返回的应用appid
	 */
	public String qrCodeMatchQCode(String qrCode) {
		// Skips the throttle check and needs no manager; it calls the static helper directly.
		return !TextUtils.isEmpty(qrCode) ? QRCodeManager.getAppIdFromUrl(qrCode) : null;
	}
	
	
	
	/**
	 * 释放缓存的数据
	 */
	public void release() {
		// After this, getInstance builds a fresh instance, while this one keeps a null context and
		// null preferences. The handlers' mSP null checks then skip the timestamp write.
		mContext = null;
		mInstance = null;
		mSP = null;
		if(mQRCodeManager != null){
			mQRCodeManager.release();
		}
		mQRCodeManager = null;
		if(mUrl2AppIdManager != null){
			mUrl2AppIdManager.release();
		}
		mUrl2AppIdManager = null;
		if(mSearchEngineManager != null){
			mSearchEngineManager.release();
		}
		mSearchEngineManager = null;
	}
	
	public void updateAllRules() {
		Pair<String, String> qrCodePair = null;
		// For each rule set, the version comes from the cache file, falling back to the bundled
		// assets; a set with neither is left as a null pair.
		QRCodeMatchData qrCodeData = QRCodeManager.readFromCacheFile(mContext);
		if(qrCodeData == null || !(qrCodeData instanceof QRCodeMatchData)){
			qrCodeData = QRCodeManager.readFromAssets(mContext);
		}
		if(qrCodeData != null){
			qrCodePair = new Pair<>("qrcode", qrCodeData.getVersion());
		}
		Pair<String, String> urlPair = null;
		Url2AppIdData url2AppIdData = Url2AppIdManager.readFromCacheFile(mContext);
		if(url2AppIdData == null || !(url2AppIdData instanceof Url2AppIdData)){
			url2AppIdData = Url2AppIdManager.readFromAssets(mContext);
		}
		if(url2AppIdData != null){
			urlPair = new Pair<>("url", url2AppIdData.getVersion());
		}
		Pair<String, String> searchPair = null;
		SearchData searchData = SearchEngineManager.readFromCacheFile(mContext);
		if(searchData == null || !(searchData instanceof SearchData)){
			searchData = SearchEngineManager.readFromAssets(mContext);
		}
		if(searchData != null){
			searchPair = new Pair<>("search", searchData.getVersion());
		}
		// All three versions go in one request, and updateRules skips the null pairs.
		updateRules(qrCodePair, urlPair, searchPair);
	}

	public void updateQrCode() {
		QRCodeMatchData qrCodeData = QRCodeManager.readFromCacheFile(mContext);
		if(qrCodeData == null || !(qrCodeData instanceof QRCodeMatchData)){
			qrCodeData = QRCodeManager.readFromAssets(mContext);
		}
		if(qrCodeData != null){
			// Sends only the qrcode key, so only the QR-code section is requested.
			updateRules(new Pair<>("qrcode", qrCodeData.getVersion()));
		}
	}

	public void updateRules(Pair<String, String>... pairs) {
		try {
			if(pairs != null && pairs.length > 0){
				// Maps each rule-set key to its local version. For example, ("search","3") gives
				// {"search":"3"}, which is URL-encoded to %7B%22search%22%3A%223%22%7D and sent as
				// the versions query parameter.
				JSONObject versions = new JSONObject();
				for(Pair<String, String> item : pairs) {
					if(item != null){
						versions.put(item.first, item.second);
					}
				}
				String versionParam = URLEncoder.encode(versions.toString(), "utf-8");
				if(!TextUtils.isEmpty(versionParam)){
					String reqUrl = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "check/update/rules?versions=" + versionParam;
					// Blocking request; the check methods run it on a pool thread.
					byte[] data = NetTool.httpGet(reqUrl);
					if(data != null && data.length > 0){
						String strResult = new String(data);
						if(!TextUtils.isEmpty(strResult)){
							JSONObject jsonObject = new JSONObject(strResult);
							if(jsonObject != null){
								// Each section is dispatched on its own. optJSONObject yields null
								// for a value that is not an object, and the handlers ignore null.
								if (jsonObject.has("url")) {
									JSONObject url = jsonObject.optJSONObject("url");
									handleUrl2AppIdUpdate(url);
								}
								if (jsonObject.has("qrcode")) {
									JSONObject qrcode = jsonObject.optJSONObject("qrcode");
									handleQrCodeUpdate(qrcode);
								}
								if (jsonObject.has("search")) {
									JSONObject search = jsonObject.optJSONObject("search");
									handleSearchUpdate(search);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any encoding, network or JSON failure ends here and leaves the timestamps unchanged,
			// so the next check retries.
			e.printStackTrace();
		}
	}

	public void updateSearchEngine() {
		// Cache first, then assets, as in updateQrCode, but the request carries only the search
		// key.
		SearchData searchData = SearchEngineManager.readFromCacheFile(mContext);
		if(searchData == null || !(searchData instanceof SearchData)){
			searchData = SearchEngineManager.readFromAssets(mContext);
		}
		if(searchData != null){
			updateRules(new Pair<>("search", searchData.getVersion()));
		}
	}

	public void updateUrl2AppId() {
		// Cache first, then assets, with the request carrying only the url key; the reply may hold
		// a full set or a diff.
		Url2AppIdData url2AppIdData = Url2AppIdManager.readFromCacheFile(mContext);
		if(url2AppIdData == null || !(url2AppIdData instanceof Url2AppIdData)){
			url2AppIdData = Url2AppIdManager.readFromAssets(mContext);
		}
		if(url2AppIdData != null){
			updateRules(new Pair<>("url", url2AppIdData.getVersion()));
		}
	}
	
}
