/*
 * Sends statistics reports as HTTP GET requests, each on a new thread. Each report starts from
 * DataInterface.getStatisticsUrl and then has query parameters appended. A non-null response
 * counts as success and deletes the cached point data. A null response caches the data so it can
 * be sent later. A SocketTimeoutException hands the built url to spareCommitActivate, which
 * retries against a shortened address.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.NetworkTypeUtil;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TelephonyUtil;
import io.dcloud.common.util.TestUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

public class CommitPointData {

	/**
	 * 提交统计
	 * @param appid
	 * @param sType
	 * @param cType
	 */
	public static void commit(final Context context, final String appid, final int sType, final int cType, final String extraParams) {
		// Nothing is sent, and no thread is started, while the app status is 0.
		if (AppStatus.getAppStatus(appid) != 0) {
			new Thread() {
				@Override
				public void run() {
					if (!BaseInfo.useStreamAppStatistic(context)) {
						return;
					}
					// With no extra parameters and no recorded stream-app point time, there is
					// nothing to report.
					if (TextUtils.isEmpty(extraParams) && !TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
						return;
					}
					String url = null;
					try {
						TestUtil.PointTime pointTime = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
						TestUtil.PointTime retryPointTime = TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY);
						String failur_points = pointTime != null ? pointTime.getPointsString():"";
						url = DataInterface.getStatisticsUrl(appid, TelephonyUtil.getIMEI(context), sType, TestUtil.PointTime.getBaseVer(context),
								URLEncoder.encode(android.os.Build.MODEL, "utf-8"));
						String typeUrlKey = "&t=%s&d=%s&r=%d&c=%d&net=%d&de=%s";
						String pointParams = null;
						// A non-empty failure string means pointTime was non-null, so it can be
						// read here. Reports of type 3 never carry these point parameters.
						if (!TextUtils.isEmpty(failur_points) && sType != 3) {
							pointParams = String.format(typeUrlKey,PdrUtil.encodeURL(failur_points), pointTime.getStartTime(),
									retryPointTime != null ? retryPointTime.getIndex(): 0, cType, NetworkTypeUtil.getNetworkType(context), System.currentTimeMillis());
							url += pointParams;
						}
						if (sType == 1) {
							TestUtil.PointTime.saveStreamAppStatus(context, appid,"installed");
						}
						url = appendWT(appid, url);
						url += extraParams;
						String error = TestUtil.PointTime.getErrorInfoString();
						if(!TextUtils.isEmpty(error)){
							url+=error;
							// The error text is also added to pointParams, so a failed type 1
							// report caches it along with the points.
							pointParams = (pointParams == null ? "" : pointParams) + error;
						}
						Logger.i("download_manager", "commit " + url);
						// Success clears the cached data for this type and destroys both point
						// timers, so the same points are not sent again.
						if (NetTool.httpGetThrows(url) != null) {
							Logger.d("commit");
							if (sType == 1) {
								TestUtil.PointTimeExt.del(appid);
								TestUtil.PointTime.delData(context, appid, "in_app_commit_data");
							}else {
								TestUtil.PointTime.delPointData(context, appid);
							}
							TestUtil.PointTime.destroyPointTime(TestUtil.STREAM_APP_POINT);
							TestUtil.PointTime.destroyPointTime(TestUtil.START_STREAM_APP_RETRY);
						} else {
							if (sType == 1) {
								TestUtil.PointTime.saveData(context, appid, "in_app_commit_data", pointParams);
							}else {
								// A failed type 4 report is cached without the error text.
								if (sType==4) {
									error=null;
								}
								TestUtil.PointTime.savePointData(context, appid, cType,error);
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						// url is still null if the failure came before it was built;
						// spareCommitActivate then does nothing.
						spareCommitActivate(context, url);
					} catch (Exception e) {
						e.printStackTrace();
						Logger.i(e.getMessage());
					}
				}
			}.start();
		}
	}
	/**
	 * Generic report for one named point. commitPTName is the key under which the data is cached
	 * and cleared. delPTName, if not null, names a second cached entry that is removed on success.
	 */
	public static void commit(final Context context, final String appid, final String commitPTName,final String delPTName, final int sType, final String extraParams0, final String extraParams) {
		// Unlike the other overload, the statistic switch is checked here, before the thread
		// starts.
		if (AppStatus.getAppStatus(appid) != 0 && BaseInfo.useStreamAppStatistic(context)) {
			new Thread() {
				@Override
				public void run() {
					String url = null;
					try {
						url = DataInterface.getStatisticsUrl(appid, TelephonyUtil.getIMEI(context), sType, TestUtil.PointTime.getBaseVer(context), URLEncoder.encode(android.os.Build.MODEL, "utf-8"));
						if (!TextUtils.isEmpty(extraParams0)) {
							url += extraParams0;
						}
						if (!TextUtils.isEmpty(extraParams)) {
							url += extraParams;
						}
						String error = TestUtil.PointTime.getErrorInfoString();
						if(!TextUtils.isEmpty(error)){
							url+=error;
						}
						url=appendWT(appid, url);
						// Only type 5 records commitPTName as the saved stream-app status, and it
						// does so before sending.
						if (sType == 5) {
							TestUtil.PointTime.saveStreamAppStatus(context, appid,commitPTName);
						}
						Logger.i("download_manager", "commit " + url);
						if (NetTool.httpGetThrows(url) != null) {
							TestUtil.PointTime.delData(context, appid, commitPTName);
							TestUtil.PointTime.destroyPointTime(commitPTName);
							if (delPTName!=null) {
								TestUtil.PointTime.delData(context, appid, delPTName);
							}
						} else {
							//缓存这次点数据
							TestUtil.PointTime.saveData(context, appid, commitPTName, extraParams +(TextUtils.isEmpty(error) ? "" : error));
						}
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						spareCommitActivate(context, url);
					} catch (Exception e) {
						e.printStackTrace();
						Logger.i(e.getMessage());
					}
				}
			}.start();
		}
	}

	/**
	 * @param appid
	 */
	public static void commitActivate(final Context context, final String appid, final String apiUrl) {
		if (!BaseInfo.useStreamAppStatistic(context)) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				String url = null;
				try {
					TestUtil.PointTime pointTime = TestUtil.PointTime.getPointTime("stream_app_start_times_activate");
					url = DataInterface.getStatisticsUrl(appid, TelephonyUtil.getIMEI(context), 8, TestUtil.PointTime.getBaseVer(context),
							URLEncoder.encode(android.os.Build.MODEL, "utf-8"));
					String typeUrlKey = "&d=";
					if (pointTime != null) {
						url += typeUrlKey + pointTime.getStartTime();
					}
					url += "&de=" + System.currentTimeMillis() + "&net=" + NetworkTypeUtil.getNetworkType(context) + "&v=" + PdrUtil.encodeURL(apiUrl);
					Logger.i("download_manager", "commitActivate " + url);
					// A null response gets one more attempt, and that second result is not
					// checked.
					if (NetTool.httpGetThrows(url) == null) {
						Logger.i("download_manager", "commitActivate失败重试一次 "+url);
						NetTool.httpGetThrows(url);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					spareCommitActivate(context, url);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.i(e.getMessage());
				}finally{
					TestUtil.PointTime.delData(context, appid, "stream_app_start_times_activate");
					TestUtil.PointTime.destroyPointTime("stream_app_start_times_activate");
				}
			}
		}.start();
	}
	
	/**
	 * Adds "&wt=" with the waiting-time string stored for this appid, and only when that string is
	 * non-empty.
	 */
	private static String appendWT(String appid,String url){
		String waitingttime = TestUtil.PointTimeExt.getPointsString(appid);
		if (!PdrUtil.isEmpty(waitingttime) ) {
			url+="&wt="+waitingttime;
		}
		return url;
	}

	/**
	 * Retries in a new thread. The url is used with the base service url plus "collect/startup"
	 * removed; if that text is absent, the url is sent unchanged. Failures are only printed.
	 */
	public static void spareCommitActivate(final Context context, final String url) {
		if (!TextUtils.isEmpty(url)) {
			new Thread() {
				public void run() {
					try {
						String spareUrl = url.replace(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/startup", "");
						Logger.i("download_manager", "spareCommitActivate " + spareUrl);
						NetTool.httpGetThrows(spareUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}

}
