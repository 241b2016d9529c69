/*
 * Tracks which activity classes host which appids and launches apps into them. startApp picks the
 * class already running the appid, else MultiProcessBaseActivity, saves the intent URI to a file
 * named after the class, records the class and starts it. The LinkedHashMap's order serves as
 * recency: recording or touching a class moves it to the end, and findClass returns the last class
 * that matches. removeClass4RunningByApp notifies clients only after setMessengerService has been
 * called.
 */
package io.dcloud.multiprocess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.FileUtil;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.multiprocess.service.MultiProcessService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 记录哪个 Activity 类在运行哪些应用（类 -> appid 集合，按最近使用排序），并负责启动应用页面。
 * startApp 把启动 intent 的 URI（intent.toUri(0)）写到 getFileStreamPath(<类名>)，
 * 该类的 onCreate 用 readData4Disk 读回。
 */
public class AppActivityMgr {
	private static AppActivityMgr sInstance;
	private Context mContext;
	private MultiProcessService mService;
	/**
	 * Iteration order is recency order; entries move by remove-then-put, because put on an
	 * existing key keeps its old position.
	 */
	private final LinkedHashMap<Class, HashSet<String>> mRunning = new LinkedHashMap<Class, HashSet<String>>();

	private AppActivityMgr(Context context) {
		// Keeps the application context, so the process-wide instance holds no activity.
		mContext = context.getApplicationContext();
	}

	public static synchronized AppActivityMgr getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AppActivityMgr(context);
		}
		return sInstance;
	}

	public void setMessengerService(MultiProcessService service) {
		mService = service;
	}

	/**
	 * 在应用的 Activity 类（MultiProcessBaseActivity 或已运行该应用的类）中启动应用
	 */
	public void startApp(Activity activity, Intent intent) {
		String appid = intent.getStringExtra("appid");
		Class cls = getAvailableClass(appid);
		intent.setClass(activity, cls);
		// The URI is written before startActivity so the target's onCreate finds it through
		// readData4Disk.
		FileUtil.saveData2Disk(activity, intent.toUri(0), cls.getName());
		// An empty appid still launches but is not recorded.
		if (!TextUtils.isEmpty(appid)) {
			addClass2Running(new String[] { appid }, cls);
		}
		Logger.d("multi_process", "AppActivityMgr.startApp() appid=" + appid + " class=" + cls.getName());
		activity.startActivity(intent);
	}

	public void startAppByMain(Intent intent) {
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Replaces the class's whole appid set rather than merging; empty ids are skipped, so an
	 * all-empty array records the class with an empty set.
	 */
	public synchronized void addClass2Running(String[] appids, Class cls) {
		if (cls == null || appids == null) {
			return;
		}
		HashSet<String> ids = new HashSet<String>();
		for (String id : appids) {
			if (!TextUtils.isEmpty(id)) {
				ids.add(id);
			}
		}
		mRunning.remove(cls);
		mRunning.put(cls, ids);
	}

	public synchronized void removeClass4Running(Class cls) {
		if (cls != null) {
			mRunning.remove(cls);
		}
	}

	/**
	 * 结束运行该应用的类：通知其客户端关闭自己（FLAG 2001）并移除记录
	 */
	public synchronized void removeClass4RunningByApp(String appid) {
		ArrayList<Class> classes = new ArrayList<Class>();
		for (Map.Entry<Class, HashSet<String>> e : mRunning.entrySet()) {
			// Classes are collected first and removed afterwards, since removing while iterating
			// entrySet throws ConcurrentModificationException.
			if (e.getValue().contains(appid)) {
				classes.add(e.getKey());
			}
		}
		for (Class cls : classes) {
			mRunning.remove(cls);
			// Without a service the record is still removed, but no client is sent FLAG 2001.
			if (mService != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("FLAG", 2001);
				bundle.putString("appid", appid);
				mService.sendMessage2Client(cls, bundle);
				mService.remove4RunningAppBinders(cls);
			}
		}
	}

	/**
	 * 已运行该应用的类，否则 MultiProcessBaseActivity
	 */
	public synchronized Class getAvailableClass(String appid) {
		Class cls = findClass(appid);
		return cls != null ? cls : MultiProcessBaseActivity.class;
	}

	/**
	 * 把运行该应用的类移到最近使用的位置
	 */
	public synchronized void getClass4RunningAppActivities(String appid) {
		Class cls = findClass(appid);
		if (cls != null) {
			// remove then put moves the class to the end, making it the most recent entry.
			mRunning.put(cls, mRunning.remove(cls));
		}
	}

	/**
	 * Returns a new union of all sets, so changing it leaves the records untouched.
	 */
	public synchronized HashSet<String> getRunningAppId() {
		HashSet<String> ids = new HashSet<String>();
		for (HashSet<String> set : mRunning.values()) {
			ids.addAll(set);
		}
		return ids;
	}

	/**
	 * 读取 startApp 为该类保存的 intent URI，没有时返回 null
	 */
	public static Object readData4Disk(Context context, String name) {
		return FileUtil.readData4Disk(context, name);
	}

	private Class findClass(String appid) {
		Class found = null;
		if (!TextUtils.isEmpty(appid)) {
			for (Map.Entry<Class, HashSet<String>> e : mRunning.entrySet()) {
				// No break: the last match in iteration order wins, which is the most recently
				// used class holding the appid.
				if (e.getValue().contains(appid)) {
					found = e.getKey();
				}
			}
		}
		return found;
	}
}
