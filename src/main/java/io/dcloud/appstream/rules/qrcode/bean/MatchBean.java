/*
 * Holds one QR-code match rule parsed from JSON and can write it back out. parserFromJson (or
 * parserFromJsonStr for raw text) builds the bean: it compiles the "match" strings into Patterns
 * and hands "parameters" and "list" to MatchParametersBean and MatchListBean. toJsonObject turns
 * the bean back into JSON, and toString serializes that result. The fields are plain and mutable
 * through the setters. Every field except action stays null when its key is absent from the input.
 */
package io.dcloud.appstream.rules.qrcode.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchBean implements Serializable {
    private String action;
    private String appid;
    private MatchListBean list;
    /**
     * Compiled from the "match" array. It is null rather than an empty list when the array is
     * missing, empty, or holds only empty strings.
     */
    private List<Pattern> matchP;
    private MatchParametersBean parameters;
    private String scheme;
    private String toast;
    /**
     * Values from the "type" array, in order. It is an empty list if the array is present but
     * empty, and null if the key is absent or its value is not an array.
     */
    private ArrayList<String> type;
    private String url;

    /**
     * Returns null only for null input. action is always set, to "" when the key is missing,
     * because optString has that default; every other field is set only when its key is present.
     */
    public static MatchBean parserFromJson(JSONObject json) {
        if (json != null) {
            MatchBean item = new MatchBean();
            item.setAction(json.optString("action"));
            if (json.has("appid")) {
                item.setAppid(json.optString("appid"));
            }
            if (json.has("toast")) {
                item.setToast(json.optString("toast"));
            }
            if (json.has("scheme")) {
                item.setScheme(json.optString("scheme"));
            }
            if (json.has("url")) {
                item.setUrl(json.optString("url"));
            }
            if (json.has("parameters")) {
                // optJSONObject yields null when the value is not an object, and
                // MatchParametersBean.parser passes that null back, so parameters stays null.
                item.setParameters(MatchParametersBean.parser(json.optJSONObject("parameters")));
            }
            if (json.has("match")) {
                JSONArray match = json.optJSONArray("match");
                if (match != null && match.length() > 0) {
                    List<Pattern> list = new ArrayList(match.length());
                    for (int i = 0; i < match.length(); i++) {
                        // Empty entries are skipped. A string that is not a valid regex makes
                        // Pattern.compile throw the unchecked PatternSyntaxException, which
                        // escapes this method. Example: ["^http", ""] gives one pattern.
                        if (!TextUtils.isEmpty(match.optString(i))) {
                            list.add(Pattern.compile(match.optString(i)));
                        }
                    }
                    // Only a non-empty list is stored, so callers see null, not an empty list,
                    // when nothing was compiled.
                    if (list != null && list.size() > 0) {
                        item.setMatchP(list);
                    }
                }
            }
            if (json.has("list")) {
                item.setList(MatchListBean.parserFromJson(json.optJSONObject("list")));
            }
            if (json.has("type")) {
                JSONArray array = json.optJSONArray("type");
                if (array != null) {
                    ArrayList<String> ruleType = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        // optString turns each element into its string form and gives "" for a
                        // missing index.
                        ruleType.add(array.optString(i));
                    }
                    item.setType(ruleType);
                }
            }
            return item;
        }
        return null;
    }

    /**
     * Returns null for null or empty text and for text that is not a JSON object; the parse error
     * is only printed.
     */
    public static MatchBean parserFromJsonStr(String json) {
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

    public MatchListBean getList() {
        return this.list;
    }

    public List<Pattern> getMatchP() {
        return this.matchP;
    }

    public MatchParametersBean getParameters() {
        return this.parameters;
    }

    public String getScheme() {
        return this.scheme;
    }

    public String getToast() {
        return this.toast;
    }

    public ArrayList<String> getType() {
        return this.type;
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

    public void setList(MatchListBean list) {
        this.list = list;
    }

    public void setMatchP(List<Pattern> matchP) {
        this.matchP = matchP;
    }

    public void setParameters(MatchParametersBean parameters) {
        this.parameters = parameters;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setToast(String toast) {
        this.toast = toast;
    }

    public void setType(ArrayList<String> type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Writes the fields back under the keys parserFromJson reads, except list, which is not
     * written. Android's JSONObject.put removes a key whose value is null, so absent strings and a
     * null type leave no key rather than a JSON null.
     */
    public JSONObject toJsonObject() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("action", this.action);
            json.put("appid", this.appid);
            json.put("url", this.url);
            json.put("toast", this.toast);
            json.put("scheme", this.scheme);
            if (this.matchP != null) {
                JSONArray matchs = new JSONArray();
                for (Pattern p : this.matchP) {
                    // Stores each pattern's source text, so parsing the output recompiles the same
                    // expressions.
                    matchs.put(p.pattern());
                }
                json.put("match", matchs);
            }
            if (this.parameters != null) {
                // Built from the getters. Values that were parsed from missing keys come back as
                // "" and are written as "".
                JSONObject param = new JSONObject();
                param.put("type", this.parameters.getType());
                param.put("arguments", this.parameters.getArguments());
                param.put("richurl", this.parameters.getRichurl());
                json.put("parameters", param);
            }
            if (this.type != null) {
                JSONArray types = new JSONArray();
                Iterator<String> it = this.type.iterator();
                while (it.hasNext()) {
                    types.put(it.next());
                }
                json.put("type", types);
            } else {
                json.put("type", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    public String toString() {
        JSONObject json = toJsonObject();
        if (json != null) {
            return json.toString();
        }
        return null;
    }
}
