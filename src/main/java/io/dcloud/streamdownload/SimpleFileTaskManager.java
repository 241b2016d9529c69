/*
 * Wraps DownloadTaskListManager for downloads of single files: scheduleTask builds a task whose
 * callback turns the numeric result into a download-finish broadcast, and resetTaskPriority hands
 * the manager a new priority for a URL. The context passed to the constructor is kept and used
 * both to schedule tasks and to send the broadcast.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.LogUtils;

/**
 * Downloads single files (e.g. the base update json) and reports each by the download-finish
 * broadcast: type 0 (single file), status 1 done or 2 failed, the caller's flag and file path.
 */
public class SimpleFileTaskManager {

	private Context mContext;

	public SimpleFileTaskManager(Context context) {
		mContext = context;
	}

	public void resetTaskPriority(String url, int priority) {
		// Only url and priority are set on this task info; filePath, flag and callback are left
		// unset here.
		DownloadTaskListManager.DownloadTaskInfo taskInfo = new DownloadTaskListManager.DownloadTaskInfo();
		taskInfo.url = url;
		taskInfo.priority = priority;
		DownloadTaskListManager.getInstance().resetTaskPriority(taskInfo);
	}

	public void scheduleTask(String url, int priority, String filePath, String flag) {
		DownloadTaskCallback callback = new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String url, String filePath, String flag, int result, int rawStatus) {
				LogUtils.debugDownloadMsg("SimpleFileTaskManager download finish " + url + " result=" + result);
				// Only result 1 counts as success; every other result, such as 2 failed or 3 not
				// found, is broadcast as a failure, and rawStatus is not passed on.
				AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, "", flag,
						AppStreamUtils.CONTRACT_TYPE_SINGLE_FILE, result == 1 ? AppStreamUtils.CONTRACT_STATUS_SUCCESS : AppStreamUtils.CONTRACT_STATUS_FAIL);
			}
		};
		DownloadTaskListManager.DownloadTaskInfo taskInfo =
				new DownloadTaskListManager.DownloadTaskInfo(url, filePath, priority, flag, callback);
		DownloadTaskListManager.getInstance().scheduleTask(mContext, taskInfo);
	}
}
