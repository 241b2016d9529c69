/*
 * Plain mutable holder for the strings that describe one QR-code match outcome: action, app id,
 * arguments, open-app type, rich URL, scheme, toast and URL. It has no parsing, validation or
 * defaults. Every field starts as null and changes only through its setter, and unlike the other
 * beans here it does not implement Serializable.
 */
package io.dcloud.appstream.rules.qrcode.bean;

public class QRCodeMatchResult {
    private String action;
    /**
     * Spelled appId here, with getAppId and setAppId, unlike appid in MatchBean.
     */
    private String appId;
    private String arguments;
    private String openAppType;
    private String richurl;
    private String scheme;
    private String toast;
    private String url;

    public String getAction() {
        return this.action;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getArguments() {
        return this.arguments;
    }

    public String getOpenAppType() {
        return this.openAppType;
    }

    public String getRichurl() {
        return this.richurl;
    }

    public String getScheme() {
        return this.scheme;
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

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public void setOpenAppType(String openAppType) {
        this.openAppType = openAppType;
    }

    public void setRichurl(String richurl) {
        this.richurl = richurl;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setToast(String toast) {
        this.toast = toast;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
