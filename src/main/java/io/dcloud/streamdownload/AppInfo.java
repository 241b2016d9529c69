package io.dcloud.streamdownload;

import java.util.ArrayList;
import java.util.List;

/**
 * A stream app as appstream.json describes it: the root url, the main page (index) and the other
 * pages, among them the "idle" group. Status 0 not finished, 1 done, 2 failed.
 */
public class AppInfo {
	private String mUrl;
	private String mAppid;
	private int mStatus = 0;
	private PageInfo mMainPageInfo;
	private ArrayList<PageInfo> mPageInfos = new ArrayList<PageInfo>();

	public AppInfo(String rootUrl, String appid) {
		mUrl = rootUrl;
		mAppid = appid;
	}

	/** The root url of the app's files. */
	public String getUrl() {
		return mUrl;
	}

	public String getAppid() {
		return mAppid;
	}

	public void setAppid(String appid) {
		mAppid = appid;
	}

	public int getStatus() {
		return mStatus;
	}

	public PageInfo getMainPageInfo() {
		return mMainPageInfo;
	}

	public void setMainPageInfo(PageInfo pageInfo) {
		mMainPageInfo = pageInfo;
	}

	public void addPageInfo(PageInfo pageInfo) {
		mPageInfos.add(pageInfo);
	}

	/** The pages other than the main page, the idle group included. */
	public List<PageInfo> getPageInfos() {
		return mPageInfos;
	}

	/**
	 * The resources of getPageInfos() (idle resources included). The main page's resources are not
	 * in it: callers reach them through getMainPageInfo().
	 */
	public List<ResourceInfo> getResourceInfos() {
		List<ResourceInfo> list = new ArrayList<ResourceInfo>();
		for (PageInfo page : mPageInfos) {
			list.addAll(page.getResourceInfos());
		}
		return list;
	}

	/**
	 * full true: a full check. Every page (main, others, idle) is derived again from the files on
	 * disk, and the app is 0 while any page is unfinished, else 2 if any failed, else 1.
	 * full false: after a download callback (the pages were just refreshed). The main page decides,
	 * because the rest of the app comes after it (page zip, idle zip, or on demand).
	 * Returns true when the app has finished (status 1 or 2).
	 */
	public boolean refreshStatus(boolean full) {
		if (!full && mMainPageInfo != null) {
			mStatus = mMainPageInfo.getStatus();
			return mStatus != 0;
		}
		List<PageInfo> pages = new ArrayList<PageInfo>(mPageInfos);
		if (mMainPageInfo != null) {
			pages.add(0, mMainPageInfo);
		}
		int status = 1;
		for (PageInfo page : pages) {
			if (full) {
				page.refreshStatus(true);
			}
			if (page.getStatus() == 0) {
				status = 0;
			} else if (page.getStatus() == 2 && status == 1) {
				status = 2;
			}
		}
		mStatus = status;
		return mStatus != 0;
	}
}
