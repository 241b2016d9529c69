/*
 * Loads, caches and replaces the search-engine rule set as a SearchData object. init lazily fills
 * the in-memory copy, preferring the cached file and falling back to the bundled asset.
 * getSearchEngines calls init first, while getSearchData returns whatever is already loaded.
 * update swaps the in-memory data and rewrites the cache, and the static helpers read the asset,
 * read the cache or write data.toString() without touching any instance. After release the context
 * is gone, so init loads nothing and update saves nothing.
 */
package io.dcloud.appstream.rules.search;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.appstream.rules.RulesManager;
import io.dcloud.appstream.rules.search.bean.SearchBean;
import io.dcloud.appstream.rules.search.bean.SearchData;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public class SearchEngineManager {
    private Context mContext = null;
    private SearchData mSearchData = null;

    public SearchEngineManager(Context context) {
        this.mContext = context;
    }

    /**
     * Returns the asset data after writing it to the cache. If the asset cannot be read or parsed,
     * it returns null and writes nothing.
     */
    public static SearchData copyFromAssetsToCacheFile(Context context) {
        SearchData item = readFromAssets(context);
        if (item != null) {
            saveToCacheFile(context, item);
        } else {
            item = null;
        }
        return item;
    }

    /**
     * Any failure, such as a missing asset, a read error or malformed JSON, is printed and gives
     * null. The stream is closed in finally whether or not parsing succeeded.
     */
    public static SearchData readFromAssets(Context context) {
        if (context != null) {
            InputStream inputStream = null;
            try {
                inputStream = context.getAssets().open(RulesManager.SEARCH_RULES_ASSETS_FILE);
                String result = IOUtil.toString(inputStream);
                if (!TextUtils.isEmpty(result)) {
                    JSONObject json = new JSONObject(result);
                    if (json != null) {
                        SearchData item = SearchData.parserFromJson(json);
                        if (item != null) {
                            return item;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtil.close(inputStream);
            }
        }
        return null;
    }

    public static SearchData readFromCacheFile(Context context) {
        if (context != null) {
            // Only a String result is parsed. Any other stored type, or an exception while
            // parsing, gives null, so init falls back to the asset.
            Object cached = FileUtil.readData4Disk(context, RulesManager.SEARCH_RULES_CACHE_FILE);
            if (cached != null && (cached instanceof String)) {
                try {
                    return SearchData.parserFromJsonStr((String) cached);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    public static void saveToCacheFile(Context context, SearchData data) {
        if (!(context == null || data == null)) {
            FileUtil.saveData2Disk(context, data.toString(), RulesManager.SEARCH_RULES_CACHE_FILE);
        }
    }

    /**
     * Static: it writes the cache file but leaves the data held by any SearchEngineManager
     * instance unchanged.
     */
    public static void updateCache(Context context, SearchData data) {
        if (data != null) {
            saveToCacheFile(context, data);
        }
    }

    public SearchData getSearchData() {
        return this.mSearchData;
    }

    /**
     * Returns null when neither the cache nor the asset yields data.
     */
    public List<SearchBean> getSearchEngines() {
        init();
        if (this.mSearchData != null) {
            return this.mSearchData.getData();
        }
        return null;
    }

    /**
     * Does nothing once data is loaded. If both sources return null, mSearchData stays null and
     * the next call tries both again. Data read from the asset is not written to the cache here.
     */
    public void init() {
        if (this.mSearchData == null) {
            this.mSearchData = readFromCacheFile(this.mContext);
            if (this.mSearchData == null) {
                this.mSearchData = readFromAssets(this.mContext);
            }
        }
    }

    public boolean isInitialized() {
        if (this.mContext != null) {
            // Checks only that the cache file exists in the app's files directory, not that its
            // content parses.
            File file = this.mContext.getFileStreamPath(RulesManager.SEARCH_RULES_CACHE_FILE);
            if (file != null && file.exists()) {
                return true;
            }
        }
        return false;
    }

    public void release() {
        this.mContext = null;
        this.mSearchData = null;
    }

    /**
     * Null data is ignored, which keeps the current rules and the cache as they are.
     */
    public void update(SearchData data) {
        if (data != null) {
            this.mSearchData = data;
            saveToCacheFile(this.mContext, this.mSearchData);
        }
    }
}
