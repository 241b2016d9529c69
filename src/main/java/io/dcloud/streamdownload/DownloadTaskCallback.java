package io.dcloud.streamdownload;

/**
 * Result of one download task. result: 1 done (the file was downloaded or was already there),
 * 2 failed, 3 HTTP 404. rawStatus is the task's own status code (see FileDownloadTask.download).
 */
public interface DownloadTaskCallback {
	void onDownloadFinish(String url, String filePath, String flag, int result, int rawStatus);
}
