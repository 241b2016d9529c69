// Stand-in for the web-app runtime (a host program, not rebuilt): statistics points in memory and per-app preferences (bundle "point_time_<appid>").
package io.dcloud.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.streamdownload.utils.CommitPointData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class TestUtil {

	public static String START_STREAM_APP = "start_stream_app";
	public static String START_STREAM_APP_RETRY = "start_stream_app_retry";
	public static String STREAM_APP_POINT = "stream_app_point";

	public static void record(String tag, String msg) {
		Log.i("TestUtil", tag + ": " + msg);
	}

	public static class DCErrorInfo {
		final int mCode;
		final int mType;

		public DCErrorInfo(int code, int type) {
			mCode = code;
			mType = type;
		}
	}

	/** Named sets of time points (static map, in memory) plus per-app values in preferences. */
	public static class PointTime {
		private static final HashMap<String, PointTime> sPoints = new HashMap<String, PointTime>();
		private static final ArrayList<DCErrorInfo> sErrors = new ArrayList<DCErrorInfo>();
		private long mStartTime = System.currentTimeMillis();
		private final long[] mPoints;
		private int mLast = -1;
		private int mCount;

		private PointTime(int size) {
			mPoints = new long[Math.max(size, 1)];
		}

		private static SharedPreferences prefs(Context context, String appid) {
			return context.getSharedPreferences("point_time_" + appid, Context.MODE_PRIVATE);
		}

		public static synchronized void createPointTime(String name, int size) {
			sPoints.put(name, new PointTime(size));
		}

		public static synchronized boolean hasPointTime(String name) {
			return sPoints.containsKey(name);
		}

		public static synchronized PointTime getPointTime(String name) {
			return sPoints.get(name);
		}

		/** Starts a new round: new start time, points cleared. */
		public static synchronized void updatePointTime(String name) {
			PointTime pt = sPoints.get(name);
			if (pt != null) {
				pt.mStartTime = System.currentTimeMillis();
				Arrays.fill(pt.mPoints, 0);
				pt.mLast = -1;
			}
		}

		public static synchronized void destroyPointTime(String name) {
			sPoints.remove(name);
		}

		/** Records at the slot after the last one recorded. */
		public void point() {
			point(mLast + 1);
		}

		/** Records the ms elapsed since the start at slot index. */
		public void point(int index) {
			point(index, System.currentTimeMillis() - mStartTime);
		}

		public synchronized void point(int index, long value) {
			if (index >= 0 && index < mPoints.length) {
				mPoints[index] = value;
				mLast = Math.max(mLast, index);
			}
			mCount++;
		}

		/** How many times a point was recorded (the retry count for a retry set). */
		public int getIndex() {
			return mCount;
		}

		public long getStartTime() {
			return mStartTime;
		}

		/** The slots up to the last recorded one, comma-separated; "" when none was recorded. */
		public synchronized String getPointsString() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= mLast; i++) {
				sb.append(i > 0 ? "," : "").append(mPoints[i]);
			}
			return sb.toString();
		}

		public static synchronized void addErrorInfo(DCErrorInfo info) {
			sErrors.add(info);
		}

		/** "&e=<code>_<type>,..." of the errors added since the last call, or "". */
		public static synchronized String getErrorInfoString() {
			if (sErrors.isEmpty()) {
				return "";
			}
			StringBuilder sb = new StringBuilder("&e=");
			for (int i = 0; i < sErrors.size(); i++) {
				sb.append(i > 0 ? "," : "").append(sErrors.get(i).mCode).append('_').append(sErrors.get(i).mType);
			}
			sErrors.clear();
			return sb.toString();
		}

		public static boolean checkCommitEnv(Activity activity, String appid, String name) {
			return !TextUtils.isEmpty(appid) && hasPointTime(name) && BaseInfo.useStreamAppStatistic(activity);
		}

		/** Sends the activate statistics (sType 8) through the project's CommitPointData. */
		public static void commitActivate(IActivityHandler handler, String appid, String version) {
			Context context = handler instanceof Context ? (Context) handler : DeviceInfo.sApplicationContext;
			if (context != null) {
				CommitPointData.commitActivate(context, appid, version);
			}
		}

		public static String getBaseVer(Context context) {
			return BaseInfo.sBaseVersion;
		}

		public static String getData(Activity activity, String appid, String key) {
			return prefs(activity, appid).getString(key, null);
		}

		public static void saveData(Context context, String appid, String key, String value) {
			prefs(context, appid).edit().putString(key, value).commit();
		}

		public static void delData(Context context, String appid, String key) {
			prefs(context, appid).edit().remove(key).commit();
		}

		/** A failed commit: "point_data" = "<cType>" + error info. */
		public static void savePointData(Context context, String appid, int cType, String error) {
			prefs(context, appid).edit().putString("point_data", cType + (error == null ? "" : error)).commit();
		}

		public static void delPointData(Context context, String appid) {
			delData(context, appid, "point_data");
		}

		/** Status flags are kept as booleans "status_<status>". */
		public static boolean hasStreamAppStatus(Activity activity, String appid, String status) {
			return prefs(activity, appid).getBoolean("status_" + status, false);
		}

		public static void saveStreamAppStatus(Context context, String appid, String status) {
			prefs(context, appid).edit().putBoolean("status_" + status, true).commit();
		}

		public static void deleteStreamAppStatus(Context context, String appid, String status) {
			prefs(context, appid).edit().remove("status_" + status).commit();
		}
	}

	/** Per-app wait points (in memory). */
	public static class PointTimeExt {
		private static final HashMap<String, ArrayList<Long>> sWaits = new HashMap<String, ArrayList<Long>>();

		public static synchronized void point(String appid) {
			ArrayList<Long> list = sWaits.get(appid);
			if (list == null) {
				list = new ArrayList<Long>();
				sWaits.put(appid, list);
			}
			list.add(System.currentTimeMillis());
		}

		public static synchronized void del(String appid) {
			sWaits.remove(appid);
		}

		/** ms of each point since the first one, comma-separated; "" when none. */
		public static synchronized String getPointsString(String appid) {
			ArrayList<Long> list = sWaits.get(appid);
			if (list == null || list.isEmpty()) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				sb.append(i > 0 ? "," : "").append(list.get(i) - list.get(0));
			}
			return sb.toString();
		}
	}
}
