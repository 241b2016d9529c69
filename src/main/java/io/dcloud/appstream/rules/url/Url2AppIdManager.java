/*
 * Resolves the app id for an http or https URL from rules grouped by domain, loading them lazily
 * and keeping a copy on disk. init fills the shared rule set from the private cache file first and
 * the bundled assets file second, and getAppIdByUrl calls it before each lookup. Static helpers
 * read, write and merge the cache file without an instance, while update and updateDiff change the
 * in-memory set and then persist it. release clears the context and rules, after which lookups
 * return null.
 */
package io.dcloud.appstream.rules.url;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.appstream.rules.RulesManager;
import io.dcloud.appstream.rules.url.bean.Url2AppIdData;
import io.dcloud.appstream.rules.url.bean.Url2AppIdMatchBean;
import io.dcloud.appstream.rules.util.Tools;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Url2AppIdManager {
    private Context mContext;
    /**
     * Volatile so a set replaced by init, update, updateDiff or release is seen by threads calling
     * getAppIdByUrl.
     */
    private volatile Url2AppIdData mUrl2AppIdData = null;

    public Url2AppIdManager(Context context) {
        mContext = context;
    }

    /**
     * Writes the cache only when the assets parse, so isInitialized turns true here only after a
     * readable assets file; returns the parsed set or null.
     */
    public static Url2AppIdData copyFromAssetsToCacheFile(Context context) {
        Url2AppIdData url2AppIdData = readFromAssets(context);
        if(url2AppIdData != null) {
            saveToCacheFile(context, url2AppIdData);
        }
        return url2AppIdData;
    }

    /**
     * 判断是否已经初始化（有无Cache数据文件，不区分Assets）
     */
    public static boolean isInitialized(Context context) {
        if(context != null) {
            // Only the file's presence in the app's private files directory is checked, not
            // whether it can be read back.
            File f = context.getFileStreamPath(RulesManager.URL_2_APPID_RULES_CACHE_FILE);
            if(f != null) {
                return f.exists();
            }
        }
        return false;
    }

    /**
     * A null context, a missing asset, empty text or a parse error all give null; the stream is
     * closed in every case.
     */
    public static Url2AppIdData readFromAssets(Context context) {
        if(context != null) {
            InputStream is = null;
            try {
                is = context.getAssets().open(RulesManager.URL_2_APPID_RULES_ASSETS_FILE);
                String jsonStr = IOUtil.toString(is);
                if (!TextUtils.isEmpty(jsonStr)) {
                    JSONObject oJson = new JSONObject(jsonStr);
                    if (oJson != null) {
                        Url2AppIdData url2AppIdData = Url2AppIdData.parserFromJson(oJson);
                        if (url2AppIdData != null) {
                            return url2AppIdData;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtil.close(is);
            }
        }
        return null;
    }

    public static Url2AppIdData readFromCacheFile(Context context) {
        if(context != null) {
            Object cached = FileUtil.readData4Disk(context, RulesManager.URL_2_APPID_RULES_CACHE_FILE);
            // An object of another type stored under the cache name is treated as no cache.
            if(cached != null && cached instanceof Url2AppIdData) {
                return (Url2AppIdData)cached;
            }
        }
        return null;
    }

    public static void saveToCacheFile(Context context, Url2AppIdData data) {
        if (context != null && data != null) {
            FileUtil.saveData2Disk(context, data, RulesManager.URL_2_APPID_RULES_CACHE_FILE);
        }
    }

    /**
     * 全量更新缓存文件
     */
    public static void updateCache(Context context, Url2AppIdData data) {
        if(context != null && data != null) {
            // 保存至文件
            saveToCacheFile(context, data);
        }
    }

    /**
     * 增量更新缓存数据
     */
    public static void updateCacheDiff(Context context, Url2AppIdData data) {
        if(context != null && data != null) {
            Url2AppIdData currData = null;

            // 优先从临时数据文件读取，如果没有或读不出则从Assets文件读取；都没有时差量即全部规则
            if(isInitialized(context)) {
                currData = readFromCacheFile(context);
            }
            if(currData == null) {
                currData = readFromAssets(context);
            }
            if(currData == null) {
                currData = data;
            }

            // Version, ret and type always come from the diff, even when it carries no rule data.
            currData.setVersion(data.getVersion());
            currData.setRet(data.getRet());
            currData.setType(data.getType());
            // 更新数据
            if(data.getData() != null) {
                // Each domain in the diff replaces that domain's whole rule list and domains
                // absent from the diff are kept: base {a.com:[r1], b.com:[r2]} merged with
                // {b.com:[r3]} gives {a.com:[r1], b.com:[r3]}.
                for (String domain : data.getData().keySet()) {
                    currData.getData().put(domain, data.getData().get(domain));
                }
            }

            // 保存至文件
            saveToCacheFile(context, currData);
        }
    }

    /**
     * 获取Url匹配的AppId，如果不存在则返回null
     */
    public String getAppIdByUrl(String url) {
        String appId = null;

        // 如果未初始化则进行初始化操作
        init();

        if(!Tools.stringIsEmpty(url)
                && (url.startsWith("http://") || url.startsWith("https://")) // 必须以http://或https://开头才可以
                && mUrl2AppIdData != null
                && mUrl2AppIdData.getData() != null
                && !mUrl2AppIdData.getData().isEmpty()) {
            String urlHost = Tools.getHostInUrl(url);
            if(!Tools.stringIsEmpty(urlHost)) {
                String urlDomain = Tools.getTopDomainInHost(urlHost);

                // 如果列表中存在该域名规则则进行下一步，如果不存在则退出
                HashMap<String, ArrayList<Url2AppIdMatchBean>> urlData = mUrl2AppIdData.getData();
                // The key is whatever Tools.getTopDomainInHost returns for the host, and the "a"
                // check below joins that same value onto each prefix.
                if (!Tools.stringIsEmpty(urlDomain) && urlData.containsKey(urlDomain)) {
                    ArrayList<Url2AppIdMatchBean> urlMathList = urlData.get(urlDomain);
                    if(urlMathList != null && urlMathList.size() > 0) {
                        // Rules are tried in list order and the first match wins, whether by break
                        // for "r" or by return for "a".
                        for(int i=0; i<urlMathList.size(); i++) {
                            Url2AppIdMatchBean urlMatch = urlMathList.get(i);
                            // "r"：正则匹配整个url
                            if("r".equals(urlMatch.getT())) {
                                String regexStr = urlMatch.getR();
                                if(!Tools.stringIsEmpty(regexStr)) {
                                    Pattern pattern = Pattern.compile(regexStr);
                                    Matcher matcher = pattern.matcher(url);
                                    // find accepts a match anywhere in the full URL, so a pattern
                                    // must be anchored with ^ and $ to require a whole-URL match.
                                    if (matcher.find()) {
                                        appId = urlMatch.getAppid();
                                        break;
                                    }
                                }
                            // "a"：子域名前缀与顶级域名拼接后匹配host
                            } else if("a".equals(urlMatch.getT())) {
                                ArrayList<String> aUrls = urlMatch.getA();
                                if(aUrls != null && aUrls.size() > 0) {
                                    for(int j=0; j<aUrls.size(); j++) {
                                        String pUrl = aUrls.get(j);
                                        if(!Tools.stringIsEmpty(pUrl)) {
                                            // The host must equal prefix plus dot plus domain
                                            // exactly: with domain "example.com" and prefix "m",
                                            // host "m.example.com" matches but "a.m.example.com"
                                            // and "example.com" do not.
                                            if(urlHost.equals(pUrl + "." + urlDomain)) {
                                                return urlMatch.getAppid();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return appId;
    }

    public Url2AppIdData getUrl2AppIdData() {
        return mUrl2AppIdData;
    }

    public void init() {
        // If neither source loads, the field stays null and the load is retried on the next call.
        if(mUrl2AppIdData == null) {
            mUrl2AppIdData = readFromCacheFile(mContext);
            if(mUrl2AppIdData == null) {
                mUrl2AppIdData = readFromAssets(mContext);
            }
        }
    }

    public void release() {
        // After release, init passes a null context to both readers, which return null, so
        // getAppIdByUrl returns null and saveToCacheFile skips writing.
        mContext = null;
        mUrl2AppIdData = null;
    }

    /**
     * 全量更新缓存数据
     */
    public void update(Url2AppIdData data) {
        if(data != null) {
            // Replaces the whole set and persists it; a null argument changes nothing.
            mUrl2AppIdData = data;
            saveToCacheFile(mContext, mUrl2AppIdData);
        }
    }

    /**
     * 增量更新缓存数据
     */
    public void updateDiff(Url2AppIdData data) {
        // The current set is modified in place; when none could be loaded the diff is the whole set.
        if(data != null) {
            // Nothing here loads the stored rules, so call init first; otherwise the diff alone
            // becomes the set and is saved over the cache file.
            if(mUrl2AppIdData == null) {
                mUrl2AppIdData = data;
            }
            mUrl2AppIdData.setVersion(data.getVersion());
            mUrl2AppIdData.setRet(data.getRet());
            mUrl2AppIdData.setType(data.getType());
            // 更新数据
            if(data.getData() != null) {
                for(String domain : data.getData().keySet()) {
                    mUrl2AppIdData.getData().put(domain, data.getData().get(domain));
                }
            }
            saveToCacheFile(mContext, mUrl2AppIdData);
        }
    }
}
