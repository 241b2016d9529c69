/*
 * Loads QR-code match rules, tests scanned text against them and turns the first hit into a result
 * naming an action. Rules come from a serialized cache file first and from a bundled JSON asset
 * second; copyFromAssetsToCacheFile, saveToCacheFile, updateCache and update write that cache.
 * Every match method calls init itself, and init only loads while mQRCodeMatchData is null. For
 * "list" rules the Activity-based match shows an ActionSheet, and the user's choice arrives later
 * through ActionSheetCallBack. After release the context is null, so init finds nothing and every
 * match returns null.
 */
package io.dcloud.appstream.rules.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.widget.Toast;

import io.dcloud.RInformation;
import io.dcloud.appstream.StreamAppUtil;
import io.dcloud.appstream.rules.RulesManager;
import io.dcloud.appstream.rules.qrcode.bean.MatchBean;
import io.dcloud.appstream.rules.qrcode.bean.MatchListItemBean;
import io.dcloud.appstream.rules.qrcode.bean.MatchParametersBean;
import io.dcloud.appstream.rules.qrcode.bean.QRCodeMatchData;
import io.dcloud.appstream.rules.qrcode.bean.QRCodeMatchResult;
import io.dcloud.appstream.share.ActionSheet;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码拦截工作类
 */
public class QRCodeManager {

	/**
	 * Rules used by every match; null until init finds a source, replaced by update, cleared by
	 * release; volatile so a reference set on one thread is seen on others.
	 */
	private volatile QRCodeMatchData mQRCodeMatchData;
	private Context mContext;

	public QRCodeManager(Context context) {
		// Only the application context is kept, so the manager does not hold on to the caller's
		// Activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * 从assets目录向在数据复制到disk 缓存中
	 */
	public static QRCodeMatchData copyFromAssetsToCacheFile(Context context) {
		// The parsed data is returned even when nothing is written; the cache is written only when
		// the asset parsed.
		QRCodeMatchData data = readFromAssets(context);
		if (data != null) {
			saveToCacheFile(context, data);
		}
		return data;
	}

	public static String getAppIdFromUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		if (!(url.startsWith("http://") || url.startsWith("https://"))) {
			return null;
		}
		if (!url.contains("__streamapp")) {
			return null;
		}
		String appId = null;
		try {
			// only validates the URL format
			new URL(url);
			String tmp = StreamAppUtil.getAppidFromString(url);
			if (!TextUtils.isEmpty(tmp)) {
				appId = tmp;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return appId;
	}

	/**
	 * Reads the whole asset into a string, parses it as a JSON object and converts it; a missing
	 * asset or bad JSON is logged and gives null, and the stream is closed in either case.
	 */
	public static QRCodeMatchData readFromAssets(Context context) {
		if (context != null) {
			InputStream in = null;
			try {
				in = context.getAssets().open(RulesManager.QR_CODE_RULES_ASSETS_FILE);
				String temp = IOUtil.toString(in);
				if (!TextUtils.isEmpty(temp)) {
					JSONObject object = new JSONObject(temp);
					if (object != null) {
						QRCodeMatchData data = QRCodeMatchData.parserFromJson(object);
						if (data != null) {
							return data;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtil.close(in);
			}
		}
		return null;
	}

	/**
	 * Whatever the disk read returns is used only if it is a QRCodeMatchData; any other object
	 * gives null, which makes init fall back to the asset.
	 */
	public static QRCodeMatchData readFromCacheFile(Context context) {
		if (context != null) {
			Object cached = FileUtil.readData4Disk(context, RulesManager.QR_CODE_RULES_CACHE_FILE);
			if (cached != null && cached instanceof QRCodeMatchData) {
				return (QRCodeMatchData) cached;
			}
		}
		return null;
	}

	public static void saveToCacheFile(Context context, QRCodeMatchData data) {
		if (context != null && data != null) {
			FileUtil.saveData2Disk(context, data, RulesManager.QR_CODE_RULES_CACHE_FILE);
		}
	}

	/**
	 * Writes only the disk cache; no instance's in-memory rules change until that instance loads
	 * again.
	 */
	public static void updateCache(Context context, QRCodeMatchData data) {
		if (context != null && data != null) {
			saveToCacheFile(context, data);
		}
	}

	/**
	 * 获取二维码数据
	 */
	public QRCodeMatchData getQRCodeMatchData() {
		return mQRCodeMatchData;
	}

	/**
	 * Cache is read before the asset, so rules written by update win over the bundled file. Once
	 * rules are held this returns at once, so later cache writes by the static methods are not
	 * picked up until release.
	 */
	public void init() {
		if (mQRCodeMatchData != null) {
			return;
		}
		// 1.尝试从cache文件中读取
		mQRCodeMatchData = readFromCacheFile(mContext);
		// 2.cache文件读取失败,尝试从assets 中读取
		if (mQRCodeMatchData == null) {
			mQRCodeMatchData = readFromAssets(mContext);
		}
	}

	/**
	 * 判断是否从asset:///dcloud/qrcode.json 已经初始化
	 */
	public boolean isInitialized() {
		// Only tests whether a file with the cache name exists under getFileStreamPath; it says
		// nothing about whether this instance has loaded rules.
		if (mContext != null) {
			File file = mContext.getFileStreamPath(RulesManager.QR_CODE_RULES_CACHE_FILE);
			if (file != null && file.exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 二维码匹配接口
	 */
	public QRCodeMatchResult match(Activity activity, String target) {
		init();
		// No source state and no callback, so the type filter is off and a choice made in a "list"
		// sheet is not reported.
		return match(activity, target, null, null);
	}

	/**
	 * 二维码数据匹配接口
	 */
	public QRCodeMatchResult match(final Activity activity, final String target, String sourceState, final ActionSheetCallBack actionSheetCallBack) {
		init();
		if (activity == null) {
			return null;
		}
		if (TextUtils.isEmpty(target)) {
			return null;
		}
		if (mQRCodeMatchData == null) {
			return null;
		}
		if (mQRCodeMatchData == null) {
			return null;
		}
		QRCodeMatchResult matchResult = null;
		for (MatchBean matchBean : mQRCodeMatchData.getData()) {
			boolean typeFlag = true;
			// A rule is skipped only when sourceState is non-empty and the rule lists types that
			// do not include it; e.g. sourceState "camera" against types ["album"] skips, while a
			// rule with no types applies to every source.
			if (!TextUtils.isEmpty(sourceState)) {
				if (matchBean.getType() != null && matchBean.getType().size() > 0) {
					if (!matchBean.getType().contains(sourceState)) {
						typeFlag = false;
					}
				}
			}
			if (!typeFlag) {
				continue;
			}
			List<Pattern> mMatchP = matchBean.getMatchP();
			if (mMatchP == null || mMatchP.size() <= 0) {
				continue;
			}
			boolean isMatch = false;// 标记是否匹配成功，当匹配成功时，就不需要继续再找
			for (Pattern pattern : mMatchP) {
				if (pattern == null) {
					continue;
				}
				if (!pattern.matcher(target).find()) {
					continue;
				}
				// Only parameter types "richurl" and "arguments" mark a hit; any other type leaves
				// isMatch false, so the next pattern and then the next rule are still tried.
				if ("app".equals(matchBean.getAction())) {
					matchResult = new QRCodeMatchResult();
					MatchParametersBean parameters = matchBean.getParameters();
					matchResult.setAction("app");
					matchResult.setAppId(matchBean.getAppid());
					if ("richurl".equals(parameters.getType())) {
						isMatch = true;
						matchResult.setOpenAppType("richurl");
						matchResult.setRichurl(pattern.matcher(target).replaceAll(parameters.getRichurl()));
					} else if ("arguments".equals(parameters.getType())) {
						isMatch = true;
						matchResult.setOpenAppType("arguments");
						matchResult.setArguments(pattern.matcher(target).replaceAll(parameters.getArguments()));
					}
				} else if ("toast".equals(matchBean.getAction())) {
					isMatch = true;
					matchResult = new QRCodeMatchResult();
					matchResult.setAction("toast");
					matchResult.setToast(pattern.matcher(target).replaceAll(matchBean.getToast()));
				} else if ("scheme".equals(matchBean.getAction())) {
					// Each of scheme, url and toast is filled only when its template is non-empty;
					// the hit counts even if all three stay unset.
					isMatch = true;
					matchResult = new QRCodeMatchResult();
					matchResult.setAction("scheme");
					if (!TextUtils.isEmpty(matchBean.getScheme())) {
						matchResult.setScheme(pattern.matcher(target).replaceAll(matchBean.getScheme()));
					}
					if (!TextUtils.isEmpty(matchBean.getUrl())) {
						matchResult.setUrl(pattern.matcher(target).replaceAll(matchBean.getUrl()));
					}
					if (!TextUtils.isEmpty(matchBean.getToast())) {
						matchResult.setToast(pattern.matcher(target).replaceAll(matchBean.getToast()));
					}

				} else if ("list".equals(matchBean.getAction()) && BaseInfo.isStreamApp(activity.getApplicationContext())) {
					matchResult = new QRCodeMatchResult();
					matchResult.setAction("list");
					if (matchBean.getList() != null && matchBean.getList().getItems() != null && matchBean.getList().getItems().size() > 0) {
						final List<MatchListItemBean> matchListItemBeans = matchBean.getList().getItems();
						JSONArray jsonArray = new JSONArray();
						for (MatchListItemBean matchListItemBean : matchListItemBeans) {
							if (matchListItemBean == null) {
								continue;
							}
							try {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("title", matchListItemBean.getCaption());
								jsonArray.put(jsonObject);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						if (jsonArray == null || jsonArray.length() <= 0) {
							// With no titles, continue moves to the next pattern of the same rule,
							// not the next rule.
							continue;
						}
						// The theme is applied to the activity before the sheet is built; before
						// Lollipop a light no-title theme is passed explicitly.
						activity.setTheme(RInformation.ACTS_STYLE_ActionSheetStyleIOS7);
						ActionSheet actionSheet;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							actionSheet = new ActionSheet(activity);
						} else {
							actionSheet = new ActionSheet(activity, android.R.style.Theme_Light_NoTitleBar);
						}
						if (actionSheet != null) {
							actionSheet.setCancelButtonTitle("取消");
							actionSheet.setActionTitle("扫描结果:" + target);
							actionSheet.addItems(jsonArray);
							final ActionSheet menuView = actionSheet;
							actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
								@Override
								public void onItemClick(int position) {
									// Position 0 yields no result and only closes the sheet;
									// position n maps to item n-1. Raw item fields are copied
									// first, then the field for the item's action is rebuilt by
									// applying the rule's matching pattern to the target.
									if (position > 0) {
										MatchListItemBean itemBean = matchListItemBeans.get(position - 1);
										QRCodeMatchResult result = new QRCodeMatchResult();
										result.setAction(itemBean.getAction());
										result.setAppId(itemBean.getAppid());
										if (itemBean.getParameters() != null) {
											result.setOpenAppType(itemBean.getParameters().getType());
											result.setRichurl(itemBean.getParameters().getRichurl());
											result.setArguments(itemBean.getParameters().getArguments());
										}
										result.setUrl(itemBean.getUrl());
										result.setToast(itemBean.getToast());
										// Clipboard items copy the unmodified target and show
										// their toast here; the result is still passed to the
										// callback.
										if ("clipboard".equals(itemBean.getAction())) {
											ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
											clipboard.setText(target);
											String toast = pattern.matcher(target).replaceAll(itemBean.getToast());
											Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
										} else if ("app".equals(itemBean.getAction())) {
											MatchParametersBean parameters = itemBean.getParameters();
											if (parameters != null) {
												if ("richurl".equals(parameters.getType())) {
													result.setRichurl(pattern.matcher(target).replaceAll(parameters.getRichurl()));
												} else if ("arguments".equals(parameters.getType())) {
													result.setArguments(pattern.matcher(target).replaceAll(parameters.getArguments()));
												}
											}
										} else if ("browser".equals(itemBean.getAction())) {
											result.setUrl(pattern.matcher(target).replaceAll(itemBean.getUrl()));
										} else if ("toast".equals(itemBean.getAction())) {
											result.setToast(pattern.matcher(target).replaceAll(itemBean.getToast()));
										}
										if (actionSheetCallBack != null) {
											actionSheetCallBack.onItemClick(result);
										}
									}
									menuView.cancel();
								}
							});
							actionSheet.setCancelableOnTouchMenuOutside(true);
							actionSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									if (actionSheetCallBack != null) {
										actionSheetCallBack.onDismiss();
									}
								}
							});
							actionSheet.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if (actionSheetCallBack != null) {
										actionSheetCallBack.onCancel();
									}
								}
							});
							actionSheet.showMenu();
							// The hit is set after showMenu, so the "list" result returns at once
							// while the user's choice arrives later through the callback.
							isMatch = true;
						}
					}

				}
				if (isMatch) {
					break;
				}
			}
			if (isMatch) {
				return matchResult;
			}
		}
		return null;
	}

	/**
	 * 二维码数据匹配接口
	 */
	public String match(String target) {
		init();
		if (TextUtils.isEmpty(target)) {
			return null;
		}
		if (mQRCodeMatchData == null) {
			return null;
		}
		if (mQRCodeMatchData.getData() == null) {
			return null;
		}
		// One bean is reused and overwritten for each rule that has patterns, so when an "app"
		// rule matches it carries that rule's fields.
		MatchBean matchResult = new MatchBean();
		for (MatchBean matchBean : mQRCodeMatchData.getData()) {
			List<Pattern> mMatchP = matchBean.getMatchP();
			if (mMatchP == null || mMatchP.size() <= 0) {
				continue;
			}
			matchResult.setAction(matchBean.getAction());
			matchResult.setAppid(matchBean.getAppid());
			matchResult.setToast(matchBean.getToast());
			matchResult.setUrl(matchBean.getUrl());

			matchResult.setScheme(matchBean.getScheme());
			matchResult.setMatchP(matchBean.getMatchP());

			for (Pattern pattern : mMatchP) {
				if (pattern == null) {
					continue;
				}
				if (!pattern.matcher(target).find()) {
					continue;
				}
				if ("app".equals(matchBean.getAction())) {
					MatchParametersBean parameters = matchBean.getParameters();
					if (parameters != null) {
						// A new parameters bean is built so the rule's own templates are not
						// overwritten by the substituted values.
						MatchParametersBean mpb = new MatchParametersBean();
						mpb.setType(parameters.getType());
						matchResult.setParameters(mpb);
						if ("richurl".equals(parameters.getType())) {
							mpb.setRichurl(pattern.matcher(target).replaceAll(parameters.getRichurl()));
						} else if ("arguments".equals(parameters.getType())) {
							mpb.setArguments(pattern.matcher(target).replaceAll(parameters.getArguments()));
						}
					}
					return matchResult.toString();
				}
			}
		}
		return null;
	}

	/**
	 * 释放二维码识别模块使用的内存
	 */
	public void release() {
		mContext = null;
		if (mQRCodeMatchData != null && mQRCodeMatchData.getData() != null) {
			// The list is cleared in place, so any other holder of this data object, such as a
			// caller of update, sees it emptied.
			mQRCodeMatchData.getData().clear();
		}
		mQRCodeMatchData = null;
	}

	/**
	 * 更新二维码识别的内存数据和cache 文件、（不更新assets下面初始化的文件）
	 * 
	 * @param data
	 */
	public void update(QRCodeMatchData data) {
		// Null is ignored. Memory is replaced before the cache is written; after release the null
		// context means nothing is written to disk.
		if (data != null) {
			mQRCodeMatchData = data;
			saveToCacheFile(mContext, mQRCodeMatchData);
		}
	}

	/**
	 * onItemClick fires only for list positions above 0; onCancel and onDismiss are forwarded from
	 * the sheet's dialog listeners.
	 */
	public interface ActionSheetCallBack {
		void onItemClick(QRCodeMatchResult result);

		void onCancel();

		void onDismiss();
	}
}
