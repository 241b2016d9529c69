/*
 * A bound service that lets clients query the host package's app status as a JSON string and ask
 * it to launch a stream app. Binder calls are forwarded to the service's own methods. getAppsInfo
 * reads the last-run app and the running apps from shared static fields in BaseInfo. start turns
 * an '&'-separated extras string into intent extras before starting the launch activity.
 */
package io.dcloud.appstream.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ImageLoaderUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtectService extends Service {
    /**
     * Binder stub handed to clients: getApps and getInfo both delegate to getAppsInfo, and
     * startStreamApp delegates to start.
     */
    private class MyBinder
            extends IService.Stub {

        public String getApps() {
            return getAppsInfo();
        }

        @Override
        public String getInfo() {
            return getAppsInfo();
        }

        @Override
        public void startStreamApp(String id, String name, String extras)
                throws RemoteException {
            start(id, name, extras);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder; it keeps no state of its own.
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        // Device paths are set up from the application context at creation, which the Android
        // lifecycle places before any bind and so before any binder call.
        DeviceInfo.initPath(getApplicationContext());
        super.onCreate();
    }

    /**
     * Returns the splash PNG path for appid under the stream-app root, or null if no such file
     * exists; for example, appid "A1" checks root + "splash/A1.png".
     */
    private String checkSplashFilePath(String appid) {
        String path = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + appid + ".png";
        File filePath = new File(path);
        if (!filePath.exists()) {
            path = null;
        }
        return path;
    }

    /**
     * Builds an intent that opens the given activity class for a web app.
     *
     * @param className activity class name
     * @param id        app id
     * @param name      app name
     * @param splashImg splash image path
     */
    private Intent createWebAppIntent(String className, String id, String name, String splashImg) {
        Intent intent = new Intent();
        intent.setClassName(getApplicationContext(), className);
        if (intent.getData() == null) {
            intent.setData(Uri.parse(id + ""));
        }
        intent.putExtra("appid", id);
        if (!TextUtils.isEmpty(name)) {
            intent.putExtra("__name__", name);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("app_splash_path", splashImg);
        // The icon path comes from getAppIconPath, which loads the image synchronously, so
        // building this intent blocks until that load finishes.
        String iconPath = getAppIconPath(getApplicationContext(), id);
        intent.putExtra("app_icon", iconPath);
        return intent;
    }

    private void start(String id, String name, String extras) {
        // A null or empty id launches nothing.
        if (!TextUtils.isEmpty(id)) {
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(name)) {
                intent.putExtra("__name__", name);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Depending on the BaseInfo check, the intent targets a fixed activity in another
            // package or the main stream activity in this package.
            if (BaseInfo.isForQihooHelper(getApplicationContext())) {
                intent.setClassName("com.qihoo.appstore", "io.dcloud.appstream.StreamAppListFakeActivity");
            } else {
                intent.setClassName(getApplicationContext().getPackageName(), "io.dcloud.appstream.StreamAppMainActivity");
            }

            // extras holds "key=value" pairs separated by '&'
            String launcher = "scheme";
            if (!TextUtils.isEmpty(extras)) {
                // Example: "extras=abc&__sc=auto&launcher=push" yields __extras__ "abc", __sc
                // "auto" and __launcher__ "push". Split limit 2 keeps '=' inside values, so
                // "extras=a=b" gives "a=b". Pairs without '=' are skipped, and a repeated key
                // overwrites the earlier one.
                String[] pairs = extras.split("&");
                for (String pair : pairs) {
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue.length >= 2) {
                        if (keyValue[0].equalsIgnoreCase("extras")) {
                            intent.putExtra("__extras__", keyValue[1]);
                        } else if (keyValue[0].equalsIgnoreCase("__sc")) {
                            // Only "none", "auto" or "force" is passed on; any other __sc value
                            // adds nothing.
                            if (TextUtils.equals("none", keyValue[1])) {
                                intent.putExtra("__sc", "none");
                            } else if (TextUtils.equals("auto", keyValue[1])) {
                                intent.putExtra("__sc", "auto");
                            } else if (TextUtils.equals("force", keyValue[1])) {
                                intent.putExtra("__sc", "force");
                            }
                        } else if (keyValue[0].equalsIgnoreCase("__am")) {
                            // Only the exact value "t" gives true; every other value stores false.
                            intent.putExtra("__am", TextUtils.equals(keyValue[1], "t"));
                        } else if (keyValue[0].equalsIgnoreCase("__adurl")) {
                            try {
                                // The ad URL is percent-decoded as UTF-8, and the start-first-web
                                // flag is set only after decoding returns.
                                intent.putExtra("__first_web_url__", URLDecoder.decode(keyValue[1], "UTF-8"));
                                intent.putExtra("__start_first_web__", true);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else if (keyValue[0].equalsIgnoreCase("launcher")) {
                            launcher = keyValue[1];
                        }
                    }
                }
            }
            // Stays "scheme" when extras has no launcher pair.
            intent.putExtra("__launcher__", launcher);

            intent.putExtra("appid", id);
            // The NEW_TASK flag set above is what allows starting an activity from the application
            // context.
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Loads the app icon through the image loader and returns its disc cache path.
     *
     * @param context context
     * @param appid   app id
     */
    public String getAppIconPath(Context context, String appid) {
        // With no context, an empty string is returned instead of a path.
        if (context == null) {
            return "";
        }
        // get icon image
        String url = DataInterface.getIconImageUrl(appid,
                context.getResources().getDisplayMetrics().widthPixels + "");
        ImageLoaderUtil.initImageLoader(context);

        // The synchronous load puts the image in the disc cache so the lookup below finds the file
        // for the same URL; it blocks the calling thread.
        ImageLoader.getInstance().loadImageSync(url);
        return ImageLoader.getInstance().getDiscCache().get(url).getPath();
    }

    public String getAppsInfo() {
        JSONObject jsonRet = new JSONObject();
        try {
            jsonRet.put("ret", 0);
            String versionName = "";
            try {
                // If the package lookup fails, "ver" stays an empty string.
                versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            jsonRet.put("ver", versionName);
            jsonRet.put("pname", getApplicationContext().getPackageName());
            jsonRet.put("vb", BaseInfo.sBaseVersion);
            JSONObject activeObj = new JSONObject();
            // "active" is an empty object when no app has run last.
            if (!TextUtils.isEmpty(BaseInfo.sLastRunApp)) {
                activeObj.put("appid", BaseInfo.sLastRunApp);
            }
            jsonRet.put("active", activeObj);
            JSONArray arrayApps = new JSONArray();
            if (BaseInfo.sRunningApp != null) {
                for (String appid : BaseInfo.sRunningApp) {
                    // The last-run app is left out of "unactive", so running [A, B] with A last
                    // gives active {"appid":"A"} and unactive [{"appid":"B"}].
                    if (!appid.equals(BaseInfo.sLastRunApp)) {
                        JSONObject appObj = new JSONObject();
                        appObj.put("appid", appid);
                        arrayApps.put(appObj);
                    }
                }
            }
            jsonRet.put("unactive", arrayApps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRet.toString();
    }

}
