/*
 * Parses the "list" part of a match rule: an optional title and the entries of an "items" array,
 * each built by MatchListItemBean.parserFromJson. The string entry point parses raw text first and
 * then hands the object to the same parser.
 */
package io.dcloud.appstream.rules.qrcode.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchListBean implements Serializable {
    private List<MatchListItemBean> items;
    private String title;

    /**
     * Returns null only for null input. A title absent from the JSON stays null.
     */
    public static MatchListBean parserFromJson(JSONObject json) {
        if (json != null) {
            MatchListBean item = new MatchListBean();
            if (json.has("title")) {
                item.setTitle(json.optString("title"));
            }
            if (json.has("items")) {
                JSONArray array = json.optJSONArray("items");
                List<MatchListItemBean> list = null;
                if (array != null && array.length() > 0) {
                    list = new ArrayList(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        // Array entries that are not JSON objects are skipped, so ["x",
                        // {"caption":"a"}] yields one item.
                        JSONObject itemJson = array.optJSONObject(i);
                        if (itemJson != null) {
                            MatchListItemBean listItem = MatchListItemBean.parserFromJson(itemJson);
                            if (listItem != null) {
                                list.add(listItem);
                            }
                        }
                    }
                }
                // items is stored only when at least one entry parsed. As a result, getItems
                // returns null, never an empty list, when "items" is missing, not an array, or
                // empty.
                if (list != null && list.size() > 0) {
                    item.setItems(list);
                }
            }
            return item;
        }
        return null;
    }

    /**
     * Null or empty text and malformed JSON both give null; the exception is only printed.
     */
    public static MatchListBean parserFromJsonStr(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return parserFromJson(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public List<MatchListItemBean> getItems() {
        return this.items;
    }

    public String getTitle() {
        return this.title;
    }

    public void setItems(List<MatchListItemBean> items) {
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
