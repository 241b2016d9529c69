/*
 * Remembers one app id whose page download failed, shared through a lazy singleton.
 */
package io.dcloud.appstream.util;

import android.text.TextUtils;

public class PageFailedHolder {
    String failedAppid;

    private PageFailedHolder() {
    }

    private static class SingletonHolder {
        public static final PageFailedHolder INSTANCE = new PageFailedHolder();
    }

    public static PageFailedHolder getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean downloadPagesFailed(String appid) {
        if (TextUtils.isEmpty(appid)) {
            return false;
        }
        // Case-insensitive. Empty or null ids always give false, and setting null clears the
        // match.
        return appid.equalsIgnoreCase(failedAppid);
    }

    public void setAppid(String appid) {
        failedAppid = appid;
    }
}
