/*
 * Parses one entry of a match rule's list from JSON. Each of caption, action, clipboard, toast,
 * appid and url is copied as a string when its key is present, and parameters is delegated to
 * MatchParametersBean. The resulting bean is a plain mutable holder read through its getters, and
 * nothing in it turns the data back into JSON.
 */
package io.dcloud.appstream.rules.qrcode.bean;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchListItemBean implements Serializable {
    private String action;
    private String appid;
    private String caption;
    private String clipboard;
    private MatchParametersBean parameters;
    private String toast;
    private String url;

    /**
     * Returns null only for null input. Keys are tested with has, so a missing key leaves its
     * field null. A key holding a non-string value such as a number still yields its text through
     * optString.
     */
    public static MatchListItemBean parserFromJson(JSONObject json) {
        if (json != null) {
            MatchListItemBean item = new MatchListItemBean();
            if (json.has("caption")) {
                item.setCaption(json.optString("caption"));
            }
            if (json.has("action")) {
                item.setAction(json.optString("action"));
            }
            if (json.has("clipboard")) {
                item.setClipboard(json.optString("clipboard"));
            }
            if (json.has("toast")) {
                item.setToast(json.optString("toast"));
            }
            if (json.has("appid")) {
                item.setAppid(json.optString("appid"));
            }
            if (json.has("url")) {
                item.setUrl(json.optString("url"));
            }
            if (json.has("parameters")) {
                // A "parameters" value that is not an object gives null here, because
                // optJSONObject returns null and the parser passes it through.
                item.setParameters(MatchParametersBean.parser(json.optJSONObject("parameters")));
            }
            return item;
        }
        return null;
    }

    /**
     * Returns null for null, empty or unparseable text; the parse error is printed, not thrown.
     */
    public static MatchListItemBean parserFromJsonStr(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return parserFromJson(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getAction() {
        return this.action;
    }

    public String getAppid() {
        return this.appid;
    }

    public String getCaption() {
        return this.caption;
    }

    public String getClipboard() {
        return this.clipboard;
    }

    public MatchParametersBean getParameters() {
        return this.parameters;
    }

    public String getToast() {
        return this.toast;
    }

    public String getUrl() {
        return this.url;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setClipboard(String clipboard) {
        this.clipboard = clipboard;
    }

    public void setParameters(MatchParametersBean parameters) {
        this.parameters = parameters;
    }

    public void setToast(String toast) {
        this.toast = toast;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
