/*
 * Builds the stream-app update-check URL from the DataInterface base under
 * AppStreamUtils.URL_ROOT(), adds a template version, and adds launcher details only for
 * desktop-shortcut launches.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.LauncherUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

public class AppStreamUpdateUtils {

    public static final int CONTRACT_UPDATE_TYPE_WGT = 0;      //全量
    public static final int CONTRACT_UPDATE_TYPE_WGTU = 1;     //差量

    //从快捷方式启动时附加桌面启动器信息参数launcher
    public static String getCheckUpdateUrl(Activity context, String appid, String version, String wgt, String wgtu) {
        // The extra defaults to false when absent, so ordinary launches send no launcher
        // parameter.
        boolean isFromShortCut =
                context.getIntent().getBooleanExtra("from_short_cut_start", false);
        String launcher = "";
        if (isFromShortCut) {
            String launcherPackageName = LauncherUtil.getLauncherPackageName(context);
            if (!TextUtils.isEmpty(launcherPackageName)) {
                PackageManager pm = context.getPackageManager();
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(launcherPackageName, 0);
                    if (packageInfo != null) {
                        // The launcher's package name, versionName and versionCode go into one
                        // JSON object, which is URL-encoded into a single query value.
                        JSONObject params = new JSONObject();
                        params.put("pn", launcherPackageName);
                        params.put("pv", packageInfo.versionName);
                        params.put("pvc", packageInfo.versionCode);
                        launcher = "&launcher=" +
                                URLEncoder.encode(params.toString(), "UTF-8");
                    }
                } catch (Exception e) {
                    // If the launcher package isn't installed, getPackageInfo throws and lands
                    // here, so launcher stays empty and the URL is still returned.
                    e.printStackTrace();
                }
            }
        }
        // The launcher string already starts with "&", so it is appended directly, or adds nothing
        // when empty.
        return DataInterface.getAppStreamUpdateUrl(context, AppStreamUtils.URL_ROOT(), appid, version, wgt, wgtu) + "&tv=" + BaseInfo.sWap2AppTemplateVersion + launcher;
    }
}
