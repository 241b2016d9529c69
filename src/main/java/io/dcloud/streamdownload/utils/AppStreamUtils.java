/*
 * Reports whether a stream-downloaded app, one of its pages or one of its files is ready, by first
 * checking the app directory's completion marker and otherwise consulting an AppInfo parsed from
 * the app's appstream.json. Parsing turns that JSON into an AppInfo with an index page, named
 * pages and an idle pseudo-page, each holding ResourceInfo entries, some of which start with
 * status 1 when their file is already on disk. The last parsed AppInfo is kept in one static field
 * and reused while the same appid is asked for. Other helpers build per-app paths and service
 * URLs, broadcast download results, keep the local wap2app template current, and remove an
 * installed app's files, icon, shortcut and stored data.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.ShortcutCreateUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.streamdownload.AppInfo;
import io.dcloud.streamdownload.PageInfo;
import io.dcloud.streamdownload.ResourceInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStreamUtils implements IReflectAble {

  /**
   * type分类
   */
  public static final int CONTRACT_TYPE_SINGLE_FILE = 0;
  public static final int CONTRACT_TYPE_ZIP_FILE = 1;
  public static final int CONTRACT_TYPE_STREAM_JSON = 2;
  public static final int CONTRACT_TYPE_STREAM_PAGE = 3;
  public static final int CONTRACT_TYPE_STREAM_MAIN_PAGE = 4;
  public static final int CONTRACT_TYPE_STREAM_APP = 5;
  public static final int CONTRACT_TYPE_PAGE_ZIP = 6;
  public static final int CONTRACT_TYPE_IDLE_ZIP = 7;
  public static final int CONTRACT_TYPE_WAP2APP_INDEX_ZIP = 8;

  /**
   * Extra keys read by receivers of the download-finish broadcast; sendDownloadFinishBroadcast
   * fills every one of them.
   */
  public static final String CONTRACT_INTENT_EXTRA_STATUS = "status";
  public static final String CONTRACT_INTENT_EXTRA_CODE = "code";
  public static final String CONTRACT_INTENT_EXTRA_FILE = "filepath";
  public static final String CONTRACT_INTENT_EXTRA_URL = "url";
  public static final String CONTRACT_INTENT_EXTRA_APPID = "appid";
  public static final String CONTRACT_INTENT_EXTRA_FLAG = "flag";
  public static final String CONTRACT_INTENT_EXTRA_TYPE = "type";

  /**
   * Only a suffix: sendDownloadFinishBroadcast prepends the context's package name, so receivers
   * must register for the same concatenated action string.
   */
  public static String CONTRACT_BROADCAST_ACTION = ".streamdownload.downloadfinish";

  public static final int CONTRACT_STATUS_SUCCESS = 1;
  public static final int CONTRACT_STATUS_UNFINISHED = 0;
  public static final int CONTRACT_STATUS_FAIL = 2;
  /**
   * Returned only by checkPageStatus, when no page matches the path; checkPageOrResourceStatus
   * treats it as a cue to fall back to a plain file check.
   */
  public static final int CONTRACT_STATUS_NOT_FOUND = 3;
  /**
   * 页面下载失败时checkPageStatus的返回值
   */
  public static final int CONTRACT_STATUS_PAGE_FAILED = 2;

  public static final int PRIORITY_APP_LIST = 0;
  /**
   * parseAppJson gives the index page PRIORITY_MIN, each named page PRIORITY_NORMAL and the idle
   * pseudo-page PRIORITY_MAX.
   */
  public static final int PRIORITY_MIN = 1;
  public static final int PRIORITY_MAX = 200;
  public static final int PRIORITY_NORMAL = 100;

  /**
   * Names relative to BaseInfo.sBaseWap2AppTemplatePath; the _temp directory holds the previous
   * template while a new one is unzipped or copied in.
   */
  public static final String F_WAP2APP = "wap2app__template/";
  public static final String F_WAP2APP_TEMP = "wap2app_temp/";
  public static final String F_WAP2APP_ZIP = "wap2app__template.zip";

  public static String URL_ROOT() {
    return StringConst.STREAMAPP_KEY_BASESERVICEURL();
  }

  /**
   * Single-entry cache shared by every status check; it holds the AppInfo of whichever appid was
   * parsed last, or null after a failed parse.
   */
  private static AppInfo sAppInfoCache = null;

  /**
   * The completion marker wins; only when it is absent does the parsed status decide, mapping 0 to
   * unfinished, 1 to success and any other value to fail. A missing or unparsable appstream.json
   * also yields fail.
   */
  public static int checkAppStatus(String appid) {
    boolean complete = StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid), appid);
    if (!complete) {
      AppInfo appInfo = getAppInfo(appid);
      if (appInfo == null) {
        return CONTRACT_STATUS_FAIL;
      }
      switch (appInfo.getStatus()) {
        case 0:
          return CONTRACT_STATUS_UNFINISHED;
        case 1:
          return CONTRACT_STATUS_SUCCESS;
        case 2:
          return CONTRACT_STATUS_FAIL;
        default:
          return CONTRACT_STATUS_FAIL;
      }
    }
    return CONTRACT_STATUS_SUCCESS;
  }

  /**
   * 把filepath分割得到appid，然后从得到的appid中尝试得到所有的filepath，与参数的filepath进行比较，若相等，则返回true，反之亦然
   * @param filepath 资源文件路径,file://android_asset/apps/HBuilder/www/index.html
   */
  public static boolean checkFilepathValidity(String filepath) {
    String appid = AppidUtils.getAppidByFilepath(filepath);
    AppInfo appInfo = getAppInfo(appid);
    boolean result = false;
    if (appInfo != null) {
      // Matches only against the app-level resource list, by exact string equality; a path not
      // listed there gives false even if the file exists.
      List<ResourceInfo> resourceInfos = appInfo.getResourceInfos();
      if (filepath.startsWith("file://")) {
        filepath = filepath.substring("file://".length());
      }
      for (ResourceInfo resourceInfo : resourceInfos)
        if (filepath.equals(resourceInfo.getFilePath())) {
          result = true;
          break;
        }
    }
    return result;
  }

  public static int checkPageOrResourceStatus(String filepath, String appid) {
    if (filepath.startsWith("file://")) {
      filepath = filepath.substring("file://".length());
    }
    // A missing file fails at once, before the completion marker is consulted.
    File f = new File(filepath);
    if (!f.exists()) {
      LogUtils.debugStreamMsg("AppStreamUtils#checkPageOrResourceStatus : not exist " + filepath);
      //文件不存在则，不管是页面还是资源，都应该是失败
      return CONTRACT_STATUS_FAIL;
    }
    boolean complete = StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid), appid);
    if (complete) {
      return CONTRACT_STATUS_SUCCESS;
    }
    int status = checkPageStatus(filepath, appid);
    if (status == CONTRACT_STATUS_NOT_FOUND) {
      LogUtils.debugStreamMsg("AppStreamUtils#checkPageOrResourceStatus : Not a page. Check resource status.");
      // This repeats the existence check already passed above, so a non-page path that still
      // exists yields success.
      status = checkResourceStatus(filepath);
    }
    return status;
  }

  private static AppInfo getAppInfo(String appid) {
    // On a hit the cached object is reused but its status is recomputed; appid must be non-null
    // whenever the cache is filled, because equals is called on it.
    if (sAppInfoCache != null && appid.equals(sAppInfoCache.getAppid())) {
      sAppInfoCache.refreshStatus(true);
      return sAppInfoCache;
    }
    String jsonFilePath = getJsonFilePath(appid);
    // A missing JSON file returns null and leaves the cache untouched, while a file that fails to
    // parse stores null in the cache.
    if (new File(jsonFilePath).exists()) {//已经创建了才去解析
      AppStreamUtils.sAppInfoCache = parseAppJson(jsonFilePath, appid);
    } else {
      return null;
    }
    return sAppInfoCache;
  }

  /**
   * 得到page的状态和相关信息
   * @param filepath
   * @param appid
   * @return 返回值分别为：CONTRACT_STATUS_SUCCESS,CONTRACT_STATUS_UNFINISHED,CONTRACT_STATUS_FAIL,CONTRACT_STATUS_NOT_FOUND
   */
  public static int checkPageStatus(String filepath, String appid) {
    // Checked before the AppInfo lookup, so a completed app answers success for any path, even one
    // that is not a page.
    boolean complete = StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid), appid);
    if (complete) {
      return CONTRACT_STATUS_SUCCESS;
    }
    AppInfo appInfo = getAppInfo(appid);
    if (appInfo == null) {
      return CONTRACT_STATUS_FAIL;
    }
    if (filepath.startsWith("file://")) {
      filepath = filepath.substring("file://".length());
    }
    List<PageInfo> pageInfos = appInfo.getPageInfos();
    for (PageInfo pageInfo : pageInfos) {
      // Pages are compared by their stored file path against the stripped path; the first match
      // decides and later duplicates are never seen.
      if (pageInfo.getFilePath().equals(filepath)) {
        int status = pageInfo.getStatus();
        switch (status) {
          case 0:
            return CONTRACT_STATUS_UNFINISHED;
          case 1:
            return CONTRACT_STATUS_SUCCESS;
          case 2:
            return CONTRACT_STATUS_PAGE_FAILED;
          default:
            return CONTRACT_STATUS_PAGE_FAILED;
        }
      }
    }
    return CONTRACT_STATUS_NOT_FOUND;
  }

  public static int checkResourceStatus(String filepath) {
    if (filepath.startsWith("file://")) {
      filepath = filepath.substring("file://".length());
    }
    File f = new File(filepath);
    return f.exists() ? CONTRACT_STATUS_SUCCESS : CONTRACT_STATUS_FAIL;
  }

  public static void sendDownloadFinishBroadcast(Context ctx, String url, String filepath, String appid, String flag, int type, int status) {
    // Sends -1 as the code extra when the caller has none.
    sendDownloadFinishBroadcast(ctx, url, filepath, appid, flag, type, status, -1);
  }

  public static void sendDownloadFinishBroadcast(Context ctx, String url, String filepath, String appid, String flag, int type, int status, int code) {
    Intent sendIntent = new Intent(ctx.getPackageName() + CONTRACT_BROADCAST_ACTION);
    //appstream download finish
    sendIntent.putExtra(CONTRACT_INTENT_EXTRA_STATUS, status);
    sendIntent.putExtra(CONTRACT_INTENT_EXTRA_URL, url);
    sendIntent.putExtra(CONTRACT_INTENT_EXTRA_FILE, filepath);
    sendIntent.putExtra(CONTRACT_INTENT_EXTRA_APPID, appid);
    sendIntent.putExtra(CONTRACT_INTENT_EXTRA_FLAG, flag);
    sendIntent.putExtra(CONTRACT_INTENT_EXTRA_TYPE, type);
    sendIntent.putExtra(CONTRACT_INTENT_EXTRA_CODE, code);
    ctx.sendBroadcast(sendIntent);
  }

  /**
   * Returns null on a read error or JSON error. If readAll returns null, json stays empty, and new
   * JSONObject("") throws JSONException, which also yields null. "rooturl" is required (getString
   * throws); "index", "pages" and "idle" are optional. An index without "href" also yields null,
   * and a page without one is skipped.
   */
  public static AppInfo parseAppJson(String jsonFilename, String appid) {
    String json = "";
    try {
      byte[] bytes = DHFile.readAll(jsonFilename);
      if (bytes != null) {
        // Decodes with the platform default charset.
        json = new String(bytes);
      } else {
        LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : FileNotFoundException.");
      }
    } catch (Exception e) {
      LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : IOException.");
      e.printStackTrace();
      TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(14, 1));
      return null;
    }
    AppInfo appInfo = null;
    try {
      JSONObject rootJO = new JSONObject(json);
      String rootUrl = rootJO.getString("rooturl");
      appInfo = new AppInfo(rootUrl, appid);
      appInfo.setAppid(appid);
      // The index page is stored as the main page and, unlike the named pages, is not added to the
      // page list here.
      JSONObject indexJO = rootJO.optJSONObject("index");
      if (indexJO != null) {
        PageInfo mainPageInfo = parsePageJson(indexJO, rootUrl, appid);
        if (mainPageInfo == null) {
          throw new JSONException("index has no href");
        }
        appInfo.setMainPageInfo(mainPageInfo);
        mainPageInfo.setAppInfo(appInfo);
        mainPageInfo.setPriority(PRIORITY_MIN);
        mainPageInfo.setMainPage(true);
        // isNull is true for both a missing key and a JSON null, so a zip URL is set only when a
        // value is present.
        if (!indexJO.isNull("zip")) {
          mainPageInfo.setZipUrl(indexJO.optString("zip"));
        }
        if (!indexJO.isNull("zip_pages")) {
          mainPageInfo.setmZipPageUrl(indexJO.optString("zip_pages"));
        }
        if (!indexJO.isNull("zip_idle")) {
          mainPageInfo.setmZipIdleUrl(indexJO.optString("zip_idle"));
        }
      }
      JSONObject pagesJO = rootJO.optJSONObject("pages");
      if (pagesJO != null) {
        Iterator<String> keys = pagesJO.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          // getJSONObject throws when a page value is not an object, and that JSONException makes
          // the whole parse return null rather than skipping the page.
          PageInfo pageInfo = parsePageJson(pagesJO.getJSONObject(key), rootUrl, appid);
          if (pageInfo == null) {
            continue; // 没有 href 的页面不算
          }
          // The JSON key becomes the page title, for example "detail" for
          // {"pages":{"detail":{"href":"d.html"}}}.
          pageInfo.setTitle(key);
          pageInfo.setAppInfo(appInfo);
          pageInfo.setPriority(PRIORITY_NORMAL);
          appInfo.addPageInfo(pageInfo);
        }
      }
      JSONObject idleJO = rootJO.optJSONObject("idle");
      if (idleJO != null) {
        // The idle pseudo-page has no real file; its URL is rootUrl followed by the literal "idle"
        // and its resources are the only content.
        PageInfo pageInfo = new PageInfo(rootUrl + "idle", "idle", appid);
        JSONArray resources = idleJO.optJSONArray("resources");
        if (resources != null) {
          for (int i = 0; resources != null && i < resources.length(); i++) {
            String res = resources.optString(i);
            if (!res.equals("")) {
              String resUrl = rootUrl + encodeSomeChar(res);
              ResourceInfo resourceInfo = new ResourceInfo(resUrl, res, appid);
              // Idle resources are marked downloaded when already on disk, so a reinstall over
              // existing files does not count them as pending.
              if (StorageUtils.checkFileExist(resourceInfo.getFilePath())) {
                resourceInfo.setStatus(1);
              }
              pageInfo.addResourceInfo(resourceInfo);
              resourceInfo.setPageInfo(pageInfo);
            }
          }
        }
        pageInfo.setTitle("idle");
        pageInfo.setAppInfo(appInfo);
        pageInfo.setPriority(PRIORITY_MAX);
        appInfo.addPageInfo(pageInfo);
      }
      // Recomputes aggregate status once every page and resource is attached, so the returned
      // object reflects files already present.
      appInfo.refreshStatus(true);
    } catch (JSONException e) {
      LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : JSONException.");
      TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(14, 1));
      return null;
    }
    return appInfo;
  }

  private static PageInfo parsePageJson(JSONObject json, String rootUrl, String appid) throws JSONException {
    // optString yields "" for a missing href, which the caller uses as the signal to drop the
    // page.
    String href = json.optString("href");
    if (href.equals("")) {
      return null;
    }
    String url = rootUrl + encodeSomeChar(href);
    PageInfo pageInfo = new PageInfo(url, href, appid);
    // The page's own file is added as its first resource, with status 1 if already stored; the
    // other listed resources below get no existence check here.
    ResourceInfo pageResourceInfo = new ResourceInfo(url, href, appid);
    if (StorageUtils.checkFileExist(pageResourceInfo.getFilePath())) {
      pageResourceInfo.setStatus(1);
    }
    pageInfo.addResourceInfo(pageResourceInfo);
    pageResourceInfo.setPageInfo(pageInfo);
    JSONArray resources = json.optJSONArray("resources");
    if (resources != null) {
      for (int i = 0; resources != null && i < resources.length(); i++) {
        String res = resources.optString(i);
        if (!res.equals("")) {
          String resUrl = rootUrl + encodeSomeChar(res);
          ResourceInfo resourceInfo = new ResourceInfo(resUrl, res, appid);
          pageInfo.addResourceInfo(resourceInfo);
          resourceInfo.setPageInfo(pageInfo);
        }
      }
    }
    // refer entries are kept as raw strings, empty ones skipped.
    JSONArray refer = json.optJSONArray("refer");
    if (refer != null) {
      for (int i = 0; refer != null && i < refer.length(); i++) {
        String res = refer.optString(i);
        if (!res.equals("")) {
          pageInfo.addReferPage(res);
        }
      }
    }
    // A page without a priority key gets 1.
    pageInfo.setReferPriority(json.optInt("priority", 1));
    return pageInfo;
  }

  /**
   * 对路径中的部分特殊字符进行URL编码
   */
  static String encodeSomeChar(String source) {
    // "%" must be replaced first, or the "%" of escapes added later would be encoded again; "a b%"
    // becomes "a b%25" and then "a%20b%25", whereas doing "%" last would turn "%20" into "%2520".
    return source
      .replace("%", "%25")
      .replace(" ", "%20")
      .replace("#", "%23")
      .replace("+", "%2b")
      .replace("?", "%3f")
      .replace("&", "%26")
      .replace("=", "%3d");
  }

  /**
   * Renaming to path+"delete" frees the original path at once so a fresh install can reuse it,
   * while the slow recursive delete runs on a new thread. If the rename fails the temp file does
   * not exist and nothing is deleted. Returns true whenever called.
   */
  public static boolean removeInstalledApplication(final String sAppPath) {
    if (!TextUtils.isEmpty(sAppPath)) {
      final File temp = new File(sAppPath + "delete");
      new File(sAppPath).renameTo(temp);
      new Thread() {
        @Override
        public void run() {
          try {
            if (temp.exists()) {
              DHFile.delete(temp.getPath());
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }.start();
    }
    return true;
  }

  /**
   * Writes the marker that checkDirResourceComplete later reads; once present, every status check
   * above answers success without parsing JSON.
   */
  public static void createCompletedFile(String appid) {
    String path = AppidUtils.getAppFilePathByAppid(appid);
    StorageUtils.putDirResourceCompleteFile(path);
  }

  public static boolean hasCompletedFile(String appid) {
    String path = AppidUtils.getAppFilePathByAppid(appid);
    return StorageUtils.checkDirResourceComplete(path, appid);
  }

  /**
   * Also the file getAppInfo looks for before parsing.
   */
  public static String getJsonFilePath(String appid) {
    return AppidUtils.getAppFilePathByAppid(appid) + "/appstream.json";
  }

  public static String getJsonUrl(String appid, String launchType, Context context, String from) {
    return DataInterface.getJsonUrl(URL_ROOT(), appid, launchType, context, from);
  }

  public static String getIdleZipFilePath(String appid) {
    return AppidUtils.getAppFilePathByAppid(appid) + "/idle.zip";
  }

  public static String getPagesZipFilePath(String appid) {
    return AppidUtils.getAppFilePathByAppid(appid) + "/pages.zip";
  }

  public static String getIndexZipFilePath(String appid) {
    return AppidUtils.getAppFilePathByAppid(appid) + "/index.zip";
  }

  public static String getWap2AppIndexFilePath(String appid) {
    return AppidUtils.getAppFilePathByAppid(appid) + "/wap2app_index.zip";
  }

  public static String getWap2AppIndexUrl(String appid, String launchType, Context context, String from) {
    // Calling this runs getBaseTemplate, which may copy or unzip the template; if that returns
    // null, string concatenation puts the text "null" after "tv=".
    return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "w2a/index/v2?"
      + DataInterface.getUrlBaseData(context, appid, launchType, from) + "&tv=" + getBaseTemplate();
  }

  /**
   * Older location inside the app directory; getSiteMapFilePath puts the newer file under
   * FILE_ROOT/sitemap/<appid> instead.
   */
  public static String getOldSiteMapFilePath(String appid) {
    return AppidUtils.getAppFilePathByAppid(appid) + "/sitemap.json";
  }

  public static String getSiteMapFileDirectoryPath(String appid) {
    return StorageUtils.FILE_ROOT + File.separator + "sitemap" + File.separator + appid;
  }

  public static String getSiteMapFilePath(String appid) {
    return StorageUtils.FILE_ROOT + File.separator + "sitemap" + File.separator + appid + "/_sitemap.json";
  }

  /**
   * Returns null on any read or JSON error, and "" when the JSON has no version key.
   */
  public static String getTemplateVersion(InputStream stream) {
    String version = null;
    try {
      byte[] bytes = IOUtil.getBytes(new UnicodeInputStream(stream, Charset.defaultCharset().name()));
      String content = new String(bytes);
      version = new JSONObject(content).optString("version");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return version;
  }

  /**
   * Order: a template check on cover install, then unpacking a pending zip, else restoring a
   * missing template, and finally reading the version only when something changed or none is
   * cached. Any exception, including a rethrown unzip failure, ends in a null return.
   */
  public static String getBaseTemplate() {
    boolean hasUpdate = false;//记录本次是否有更新
    try {
      //apk覆盖安装更新
      if (BaseInfo.sCoverApkRuning && new File(BaseInfo.sBaseWap2AppTemplatePath + AppStreamUtils.F_WAP2APP + "__template.json").exists()) {
        InputStream configStream = PlatformUtil.getInputStream(BaseInfo.sBaseConfigTemplatePath);
        String configVer = getTemplateVersion(configStream);
        IOUtil.close(configStream);
        InputStream fileStream = DHFile.getInputStream(BaseInfo.sBaseWap2AppTemplatePath + AppStreamUtils.F_WAP2APP + "__template.json");
        String fileVer = getTemplateVersion(fileStream);
        IOUtil.close(fileStream);
        // A true result copies the bundled template over the installed one, replacing files left
        // from the earlier install.
        if (BaseInfo.BaseAppInfo.compareVersion(configVer, fileVer)) {
          copyTemplate2FS();
          hasUpdate = true;
        }
      }
      boolean exists = DHFile.isExist(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_ZIP);
      if (exists) {//判断是否存在压缩包
        // The current template directory is moved aside so the zip unpacks into a fresh directory,
        // and moved back if the unzip fails.
        int renameResult = DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP, BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
        try {
          io.dcloud.common.util.ZipUtils.upZipFile(new File(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_ZIP), BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP);
        } catch (IOException e) {
          // A result of 1 means the old directory was moved; only then is there something to move
          // back.
          if (renameResult == 1) {
            DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP, BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP);
          }
          throw e;
        }
        hasUpdate = true;
        // The temp directory and the zip are deleted off the calling thread, and only when the
        // rename returned 1, so otherwise the zip stays and is unpacked again on the next call.
        if (renameResult == 1) {
          Runnable deleteTask = new Runnable() {
            @Override
            public void run() {
              try {
                DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
                DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_ZIP);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          };
          ThreadPool.self().addThreadTask(deleteTask);
        }
      } else if (!new File(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json").exists()) {
        //模板文件不存在时重新拷贝
        copyTemplate2FS();
        hasUpdate = true;
      }
      // Reads the file again after any change so the cached BaseInfo value never reports an older
      // template.
      if (hasUpdate || TextUtils.isEmpty(BaseInfo.sWap2AppTemplateVersion)) {
        InputStream fileStream = DHFile.getInputStream(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json");
        String fileVer = getTemplateVersion(fileStream);
        BaseInfo.sWap2AppTemplateVersion = fileVer;
        IOUtil.close(fileStream);
        return BaseInfo.sWap2AppTemplateVersion;
      } else {
        return BaseInfo.sWap2AppTemplateVersion;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Moves the current template aside, copies "data/wap2app" into its place, and deletes the old
   * copy in the background when the rename returned 1. An IOException is printed and swallowed, so
   * callers still count this as an update.
   */
  private static void copyTemplate2FS() {
    try {
      int renameResult = DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP, BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
      DHFile.copyDir("data/wap2app", BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP);
      if (renameResult == 1) {
        Runnable deleteTask = new Runnable() {
          @Override
          public void run() {
            try {
              DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        };
        ThreadPool.self().addThreadTask(deleteTask);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses the same rename-then-delete-in-background steps as removeInstalledApplication, then
   * clears the splash, icon cache, shortcut and stored data.
   */
  public static void deleteAppStream(final Context context, final String appid, final String shortcutName) {
    String sAppPath = AppidUtils.getAppFilePathByAppid(appid);
    if (!TextUtils.isEmpty(sAppPath)) {
      final File temp = new File(sAppPath + "delete");
      new File(sAppPath).renameTo(temp);
      new Thread() {
        @Override
        public void run() {
          try {
            if (temp.exists()) {
              DHFile.delete(temp.getPath());
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }.start();
    }
    StorageUtils.removeAppSplash(appid);
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    int w = dm.widthPixels;
    // The cache key is the icon URL built from the screen width in pixels, so only the icon cached
    // for the current width is removed.
    String iconUrl = DataInterface.getIconImageUrl(appid, ("" + w));
    // The loader must be initialized before getInstance is used for the disc and memory caches.
    ImageLoaderUtil.initImageLoader(context);
    File localicon = ImageLoader.getInstance().getDiscCache().get(iconUrl);
    ImageLoader.getInstance().getMemoryCache().remove(iconUrl);
    if (localicon.exists()) {
      //图标图片缓存清理
      localicon.delete();
    }
    ShortCutUtil.removeShortcutFromDeskTop(context, appid, shortcutName, "io.dcloud.appstream.StreamAppMainActivity", null);
    // A toast asks the user to remove the shortcut by hand when shortcuts can be created but the
    // launcher is not known to delete them, or when shortcuts are not disabled yet cannot be
    // created.
    if (ShortcutCreateUtil.canCreateShortcut(context) && !ShortcutCreateUtil.isDeleteLaucher(context)) {
      Toast.makeText(context.getApplicationContext(), "请手动删除桌面“" + shortcutName + "”快捷方式", Toast.LENGTH_SHORT).show();
    } else if (!ShortcutCreateUtil.isDisableShort(context) && !ShortcutCreateUtil.canCreateShortcut(context)) {
      Toast.makeText(context.getApplicationContext(), "请手动删除桌面“" + shortcutName + "”快捷方式", Toast.LENGTH_SHORT).show();
    }
    // Listeners of "remove-app_action" receive the appid after the files have been renamed away.
    Intent intent = new Intent("remove-app_action");
    intent.putExtra("appid", appid);
    context.sendBroadcast(intent);
    AppidUtils.clearData(appid);
    BaseInfo.sAppIsTests.remove(appid);
  }

  /**
   * mContext is optional and, when present, first drops any pending download task so it cannot
   * refill the directory being removed.
   */
  public static void deleteAppStream(StreamAppMainActivity mContext, final Activity context, StreamAppManager sam, final String appid, final String shortcutName, boolean deleteMedia) {
    if (mContext != null) {
      mContext.removeDownloadAppTaskByID(appid);
    }
    removeInstalledApplication(AppidUtils.getAppFilePathByAppid(appid));
    StorageUtils.removeAppSplash(appid);
    StorageUtils.removeIconFile(context, appid);
    if (StreamAppManager.getInstance() != null) {
      StreamAppManager.getInstance().deleteInstalledAppID(appid);
    }
    String activityName = context.getClass().getName();
    // The shortcut is matched by the calling activity's class name unless a BaseInfo check selects
    // a fixed list-activity class name.
    ShortCutUtil.removeShortcutFromDeskTop(context, appid, shortcutName, BaseInfo.isForQihooHelper(context) ? "io.dcloud.appstream.StreamAppListFakeActivity" : activityName, null);
    // With deleteMedia true the manual-removal toast is never shown.
    if (!deleteMedia) {
      if (ShortcutCreateUtil.canCreateShortcut(context) && !ShortcutCreateUtil.isDeleteLaucher(context)) {
        Toast.makeText(context.getApplicationContext(), "请手动删除桌面“" + shortcutName + "”快捷方式", Toast.LENGTH_SHORT).show();
      } else if (!ShortcutCreateUtil.isDisableShort(context) && !ShortcutCreateUtil.canCreateShortcut(context)) {
        Toast.makeText(context.getApplicationContext(), "请手动删除桌面“" + shortcutName + "”快捷方式", Toast.LENGTH_SHORT).show();
      }
    }
    deleteAppBundleData(context, appid);
    Intent intent = new Intent("remove-app_action");
    intent.putExtra("appid", appid);
    context.sendBroadcast(intent);
    AppidUtils.clearData(appid);
    BaseInfo.sAppIsTests.remove(appid);
  }

  /**
   * 清理应用相关的存储数据和权限
   */
  public static void deleteAppBundleData(Context context, String appid) {
    // Clears the smart-update flag, installed status, stored launch type and granted permissions,
    // each kept under a key built from the appid.
    PlatformUtil.removeBundleData("pdr", appid + "_smart_update_need_update");
    TestUtil.PointTime.deleteStreamAppStatus(context, appid, "installed");
    SP.removeBundleData("pdr", appid + "LAUNCHTYPE");
    PermissionUtil.clearPermission(context, appid);
  }

}
