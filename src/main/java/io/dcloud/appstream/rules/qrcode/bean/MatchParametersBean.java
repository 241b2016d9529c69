/*
 * Holds the type, richurl and arguments strings of a rule's "parameters" object. One parser
 * overload accepts raw JSON text and forwards the parsed object to the other, which does the field
 * copying.
 */
package io.dcloud.appstream.rules.qrcode.bean;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchParametersBean implements Serializable {
    private String arguments;
    private String richurl;
    private String type;

    /**
     * Null or empty text, or text that is not a JSON object, returns null; the parse error is only
     * printed.
     */
    public static MatchParametersBean parser(String parameters) {
        if (!TextUtils.isEmpty(parameters)) {
            try {
                return parser(new JSONObject(parameters));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Every field is set for a non-null object. optString supplies "" for a missing key, so after
     * parsing the getters return "" rather than null.
     */
    public static MatchParametersBean parser(JSONObject parameters) {
        if (parameters != null) {
            MatchParametersBean item = new MatchParametersBean();
            item.setType(parameters.optString("type"));
            item.setRichurl(parameters.optString("richurl"));
            item.setArguments(parameters.optString("arguments"));
            return item;
        }
        return null;
    }

    public String getArguments() {
        return this.arguments;
    }

    public String getRichurl() {
        return this.richurl;
    }

    public String getType() {
        return this.type;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public void setRichurl(String richurl) {
        this.richurl = richurl;
    }

    public void setType(String type) {
        this.type = type;
    }
}
