package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a stream app (from appstream.json): its own file (href under www/) is its first
 * resource. Status 0 not finished, 1 done, 2 failed, derived from the resources.
 */
public class PageInfo {
	private String mUrl;
	private String mHref;
	private String mAppid;
	private String mTitle;
	private int mStatus = 0;
	/** Download priority of the page's resources (smaller first). */
	int mPriority = AppStreamUtils.PRIORITY_NORMAL;
	private int mReferPriority = 1;
	private boolean mMainPage = false;
	private String mZipUrl;
	private String mZipPageUrl;
	private String mZipIdleUrl;
	private AppInfo mAppInfo;
	private ArrayList<ResourceInfo> mResourceInfos = new ArrayList<ResourceInfo>();
	private ArrayList<String> mReferHrefs = new ArrayList<String>();

	public PageInfo(String url, String href, String appid) {
		mUrl = url;
		mHref = href;
		mAppid = appid;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getAppid() {
		return mAppid;
	}

	public String getFilePath() {
		return AppidUtils.getFilePath(mHref, mAppid);
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public AppInfo getAppInfo() {
		return mAppInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		mAppInfo = appInfo;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	public int getReferPriority() {
		return mReferPriority;
	}

	public void setReferPriority(int referPriority) {
		mReferPriority = referPriority;
	}

	public boolean isMainPage() {
		return mMainPage;
	}

	public void setMainPage(boolean mainPage) {
		mMainPage = mainPage;
	}

	public String getZipUrl() {
		return mZipUrl;
	}

	public void setZipUrl(String zipUrl) {
		mZipUrl = zipUrl;
	}

	public String getmZipPageUrl() {
		return mZipPageUrl;
	}

	public void setmZipPageUrl(String zipPageUrl) {
		mZipPageUrl = zipPageUrl;
	}

	public String getmZipIdleUrl() {
		return mZipIdleUrl;
	}

	public void setmZipIdleUrl(String zipIdleUrl) {
		mZipIdleUrl = zipIdleUrl;
	}

	public List<ResourceInfo> getResourceInfos() {
		return mResourceInfos;
	}

	public void addResourceInfo(ResourceInfo resourceInfo) {
		mResourceInfos.add(resourceInfo);
	}

	/** href of a page this one links to (appstream.json "refer"). */
	public void addReferPage(String href) {
		mReferHrefs.add(href);
	}

	/** The pages of the app whose href this page refers to. */
	public ArrayList<PageInfo> getReferPages() {
		ArrayList<PageInfo> pages = new ArrayList<PageInfo>();
		ArrayList<PageInfo> all = new ArrayList<PageInfo>(mAppInfo.getPageInfos());
		if (mAppInfo.getMainPageInfo() != null) {
			all.add(mAppInfo.getMainPageInfo());
		}
		for (PageInfo page : all) {
			if (page != this && mReferHrefs.contains(page.mHref)) {
				pages.add(page);
			}
		}
		return pages;
	}

	/**
	 * Derives the status from the resources: 0 while any is unfinished, else 2 if any failed,
	 * else 1. checkFile true first marks as done every unfinished or failed resource whose file
	 * is on disk (a full check); false uses the resource states as the callbacks left them.
	 * Returns true when the page has finished (status 1 or 2).
	 */
	public boolean refreshStatus(boolean checkFile) {
		int status = 1;
		for (ResourceInfo res : mResourceInfos) {
			if (checkFile && res.getStatus() != 1 && StorageUtils.checkFileExist(res.getFilePath())) {
				res.setStatus(1);
			}
			if (res.getStatus() == 0) {
				status = 0;
			} else if (res.getStatus() == 2 && status == 1) {
				status = 2;
			}
		}
		mStatus = status;
		return mStatus != 0;
	}

	/**
	 * The resources not yet on disk; those on disk are marked done. When some are missing and
	 * the index zip of the main page has been downloaded, it is unzipped into www/ first.
	 */
	public List<ResourceInfo> checkDownloadFile() {
		List<ResourceInfo> missing = getMissingResources();
		String zipPath = AppStreamUtils.getIndexZipFilePath(mAppid);
		if (!missing.isEmpty() && mZipUrl != null && new File(zipPath).exists()) {
			unZip(zipPath);
			missing = getMissingResources();
		}
		return missing;
	}

	private List<ResourceInfo> getMissingResources() {
		List<ResourceInfo> missing = new ArrayList<ResourceInfo>();
		for (ResourceInfo res : mResourceInfos) {
			if (StorageUtils.checkFileExist(res.getFilePath())) {
				res.setStatus(1);
			} else {
				missing.add(res);
			}
		}
		return missing;
	}

	/** Unzips the app's pages zip into www/. */
	public void unZipPageFile() {
		unZip(AppStreamUtils.getPagesZipFilePath(mAppid));
	}

	private void unZip(String zipPath) {
		try {
			ZipUtils.upZipFile(new File(zipPath), AppidUtils.getWWWFilePathByAppid(mAppid) + "/");
		} catch (Exception e) {
			LogUtils.debugStreamMsg("PageInfo unzip failed " + zipPath + " " + e);
		}
	}
}
