package io.dcloud.appstream.js;

/**
 * 保存最近一次使用的免流量模块
 */
public class TrafficHolder {
	private static TrafficHolder sInstance;
	private BaseTrafficFree mBaseTrafficFree;

	/**
	 * Lazily created process-wide instance; synchronized so concurrent first calls create only
	 * one.
	 */
	public static synchronized TrafficHolder getInstance() {
		if (sInstance == null) {
			sInstance = new TrafficHolder();
		}
		return sInstance;
	}

	/**
	 * Overwrites any module stored earlier.
	 */
	public void setBaseTrafficFree(BaseTrafficFree baseTrafficFree) {
		mBaseTrafficFree = baseTrafficFree;
	}
}
