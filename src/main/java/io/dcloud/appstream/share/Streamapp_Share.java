/*
 * Offers an app-sharing menu whose entries depend on which share manager classes can be loaded at
 * runtime. Sharing runs through reflection to those managers or falls back to the system chooser.
 * The constructor builds two parallel collections, share types and menu titles, in the same order.
 * Both sendShare menu methods show those titles in an ActionSheet and map a clicked position back
 * to a ShareType. The chosen type then routes a JSON message either to a manager's send(Activity,
 * String) method or to an ACTION_SEND chooser.
 */
package io.dcloud.appstream.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import io.dcloud.RInformation;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Streamapp_Share {

    private StreamAppManager mAppManager;
    /**
     * Holds the share types in menu order; index i matches entry i of mShareArrayJson.
     */
    private ArrayList<ShareType> mShareList;
    /**
     * Holds one {"title": ...} object per entry, appended in step with mShareList so that
     * positions line up.
     */
    private JSONArray mShareArrayJson;
    /**
     * Fully qualified manager class names, used both to test availability and to load the class
     * for sharing.
     */
    private String TYPE_QQ_STRING = "io.dcloud.share.qq.QQApiManager";
    private String TYPE_SINA_STRING = "io.dcloud.share.sina.SinaWeiboApiManager";
    private String TYPE_WEIXIN_STRING = "io.dcloud.share.mm.WeiXinApiManager";

    public enum ShareType {
        QQTYPE, WEIXIN, WEIXIN_QUAN, MORE, SINA
    }

    public Streamapp_Share(StreamAppManager appManager) {
        initShareData();
        mAppManager = appManager;
    }

    /**
     * Fills both collections in the fixed order SINA, WEIXIN_QUAN, WEIXIN, QQTYPE, MORE, skipping
     * any manager whose class cannot be loaded, and always ends with MORE. For example, with only
     * the Weixin class present, the list is WEIXIN_QUAN, WEIXIN, MORE.
     */
    private void initShareData() {
        if (mShareList == null) {
            mShareList = new ArrayList<ShareType>();
        }
        if (mShareArrayJson == null) {
            mShareArrayJson = new JSONArray();
        }
        mShareList.clear();

        if (checkClass(TYPE_SINA_STRING)) {
            mShareList.add(ShareType.SINA);
            JSONObject tempObject = new JSONObject();
            try {
                tempObject.put("title", "新浪微博");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mShareArrayJson.put(tempObject);
        }

        if (checkClass(TYPE_WEIXIN_STRING)) {
            // Each pair of add calls here must stay in the same order as the two titles put below,
            // or clicks would map to the wrong type.
            mShareList.add(ShareType.WEIXIN_QUAN);
            mShareList.add(ShareType.WEIXIN);
            JSONObject tempObject = new JSONObject();
            JSONObject tempObject2 = new JSONObject();
            try {
                tempObject.put("title", "微信朋友圈");
                tempObject2.put("title", "微信好友");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mShareArrayJson.put(tempObject);
            mShareArrayJson.put(tempObject2);
        }

        if (checkClass(TYPE_QQ_STRING)) {
            mShareList.add(ShareType.QQTYPE);
            JSONObject tempObject = new JSONObject();
            try {
                tempObject.put("title", "QQ");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mShareArrayJson.put(tempObject);
        }

        JSONObject tempObject = new JSONObject();
        try {
            tempObject.put("title", "更多分享");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mShareArrayJson.put(tempObject);
        mShareList.add(ShareType.MORE);
    }

    public JSONArray getShareArrayJson() {
        return mShareArrayJson;
    }

    public ArrayList<ShareType> getShareList() {
        return mShareList;
    }

    /**
     * 分享应用入口
     *
     * @param appName 应用名
     * @param id      应用id
     */
    public void sendShare(Activity mActivity, String id, String appName) {
        if (mShareList.size() == 0) {
            return;
        }
        // The style is set on the activity before the ActionSheet is built from it.
        mActivity.setTheme(RInformation.ACTS_STYLE_ActionSheetStyleIOS7);
        ActionSheet as = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            as = new ActionSheet(mActivity);
        } else {
            as = new ActionSheet(mActivity, android.R.style.Theme_Light_NoTitleBar);
        }

        if (as != null) {
            as.setCancelButtonTitle("取消");
            as.setActionTitle("分享");
            as.addItems(mShareArrayJson);
            as.setItemClickListener(new ActionSheet.MenuItemClickListener() {
                @Override
                public void onItemClick(int itemPosition) {
                    // Menu positions are offset by one from mShareList, so position 0 is ignored
                    // and position n selects entry n-1. In the Weixin-only example, position 1
                    // gives WEIXIN_QUAN with flag 1.
                    if (itemPosition > 0) {
                        ShareType share = mShareList.get(itemPosition - 1);
                        // WEIXIN_QUAN and WEIXIN reach the same manager class, so the flag (1 for
                        // WEIXIN_QUAN, 0 otherwise) is the only thing that tells them apart.
                        sendShare(share, mActivity, id, appName, share == ShareType.WEIXIN_QUAN ? 1 : 0);
                    }
                }
            });
            as.setCancelableOnTouchMenuOutside(true);
            as.showMenu();
        }
    }

    /**
     * Like the menu above, but the caller supplies the message. The caller's JSONObject is changed
     * in place because its "flag" is overwritten on each click.
     */
    public void sendShare(Activity mActivity, JSONObject shareJson) {
        if (mShareList.size() == 0) {
            return;
        }
        mActivity.setTheme(RInformation.ACTS_STYLE_ActionSheetStyleIOS7);
        ActionSheet as = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            as = new ActionSheet(mActivity);
        } else {
            as = new ActionSheet(mActivity, android.R.style.Theme_Light_NoTitleBar);
        }

        if (as != null) {
            as.setCancelButtonTitle("取消");
            as.setActionTitle("分享");
            as.addItems(mShareArrayJson);
            as.setItemClickListener(new ActionSheet.MenuItemClickListener() {
                @Override
                public void onItemClick(int itemPosition) {
                    if (itemPosition > 0) {
                        ShareType share = mShareList.get(itemPosition - 1);
                        try {
                            shareJson.put("flag", share == ShareType.WEIXIN_QUAN ? 1 : 0);
                            sendShare(share, mActivity, shareJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            as.setCancelableOnTouchMenuOutside(true);
            as.showMenu();
        }
    }

    /**
     * Opens the system chooser with the title as subject and chooser caption and plain text as the
     * body. The image path is not added to the intent.
     */
    public void shareMsg(Activity activity, String msgTitle, String msgText, String imgPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(intent, msgTitle));
    }

    /**
     * Builds the message from the app id and name, then routes it by type. Named managers get it
     * as a JSON string, and MORE goes to the system chooser.
     */
    private void sendShare(ShareType type, Activity mActivity, String id, String appName, int flag) {
        String mMsgString = getShareMsg(mActivity, id, appName, flag);
        switch (type) {
            case QQTYPE:
                shareToType(mActivity, mMsgString, TYPE_QQ_STRING);
                break;

            case WEIXIN_QUAN:
            case WEIXIN:
                shareToType(mActivity, mMsgString, TYPE_WEIXIN_STRING);
                break;

            case SINA:
                shareToType(mActivity, mMsgString, TYPE_SINA_STRING);
                break;
            default:
                JSONObject shareJson = getShareMsgJson(mActivity, id, appName, flag);
                // The chooser body is the content with the href appended directly, with no
                // separator in between.
                shareMsg(mActivity, shareJson.optString("title"), shareJson.optString("content") + shareJson.optString("href"), shareJson.optString("thumbs"));
                break;
        }
    }

    /**
     * Routes a caller-built message. The whole JSON text goes to a manager, and the default case
     * reads title, content, href and thumbs with optString, so missing keys become empty strings.
     */
    public void sendShare(ShareType type, Activity mActivity, JSONObject inputJson) {
        switch (type) {
            case QQTYPE:
                shareToType(mActivity, inputJson.toString(), TYPE_QQ_STRING);
                break;

            case WEIXIN_QUAN:
            case WEIXIN:
                shareToType(mActivity, inputJson.toString(), TYPE_WEIXIN_STRING);
                break;

            case SINA:
                shareToType(mActivity, inputJson.toString(), TYPE_SINA_STRING);
                break;
            default:
                shareMsg(mActivity, inputJson.optString("title"), inputJson.optString("content") + inputJson.optString("href"), inputJson.optString("thumbs"));
                break;
        }
    }

    /**
     * Returns true only when Class.forName succeeds. Any failure to load is printed and treated as
     * not supported.
     */
    private boolean checkClass(String classPath) {
        boolean isSupport = false;
        try {
            Class.forName(classPath);
            isSupport = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSupport;
    }

    /**
     * Needs the class to have a public no-argument constructor and a public send(Activity, String)
     * method. Any failure along the way is printed and swallowed, so nothing is shared and the
     * caller is not told.
     */
    private void shareToType(Activity mActivity, String msgJson, String class_type) {
        try {
            Class managerClass = Class.forName(class_type);
            Object manager = managerClass.newInstance();
            Method method = managerClass.getMethod("send", Activity.class, String.class);
            method.invoke(manager, mActivity, msgJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getShareMsg(Activity activity, String id, String appName, int flag) {
        JSONObject json = new JSONObject();

        try {
            json.put("title", "推荐 - " + appName);
            json.put("flag", flag);
            json.put("content", "“" + appName + "”是个很赞的App，如果你有流应用引擎还能省流量秒装，快来体验吧。");
            // The link is the id with a fixed query appended; for id "abc" it becomes
            // "abc?__f=d2&__streamapp".
            json.put("href", id + "?__f=d2&__streamapp");
            json.put("thumbs", StorageUtils.getAppIconPath(activity, id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Builds the same fields as getShareMsg but returns the JSONObject so that single fields can
     * be read.
     */
    private JSONObject getShareMsgJson(Activity activity, String id, String appName, int flag) {
        JSONObject json = new JSONObject();

        try {
            json.put("title", "推荐 - " + appName);
            json.put("flag", flag);
            json.put("content", "“" + appName + "”是个很赞的App，如果你有流应用引擎还能省流量秒装，快来体验吧。");
            json.put("href", id + "?__f=d2&__streamapp");
            json.put("thumbs", StorageUtils.getAppIconPath(activity, id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
