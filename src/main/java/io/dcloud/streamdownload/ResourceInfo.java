package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppidUtils;

/**
 * One file of a stream app (from appstream.json): url = rooturl + path, file = www/<path>.
 * Status 0 not finished, 1 done, 2 failed. Its priority is its page's priority.
 */
public class ResourceInfo {
	private String mUrl;
	private String mPath;
	private String mAppid;
	private int mStatus = 0;
	private PageInfo mPageInfo;

	public ResourceInfo(String url, String path, String appid) {
		mUrl = url;
		mPath = path;
		mAppid = appid;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getFilePath() {
		return AppidUtils.getFilePath(mPath, mAppid);
	}

	public PageInfo getPageInfo() {
		return mPageInfo;
	}

	public void setPageInfo(PageInfo pageInfo) {
		mPageInfo = pageInfo;
	}

	public int getPriority() {
		return mPageInfo.mPriority;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	/**
	 * result is a DownloadTaskCallback result: 1 done, 2 failed, 3 not found (404, also failed).
	 * Returns true: the status of the resource's page must then be derived again.
	 */
	public boolean onDownloadFinish(int result) {
		mStatus = (result == 1) ? 1 : 2;
		return true;
	}
}
