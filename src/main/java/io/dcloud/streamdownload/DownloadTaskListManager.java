/*
 * Keeps one process-wide queue of file download tasks, split into a waiting list and a downloading
 * list, and feeds waiting tasks into a cached thread pool by priority, where a smaller number runs
 * first. Callers describe work as DownloadTaskInfo. scheduleTask or scheduleTasks either updates
 * the priority of a task already known by URL, or builds a FileDownloadTask and queues it.
 * insertWaitingTasks then moves queued tasks to the executor. When nothing is left waiting,
 * handleService may schedule a delayed stop of the hosting service.
 */
package io.dcloud.streamdownload;

import android.app.Service;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadTaskListManager {
    /**
     * Caps how many executor threads insertWaitingTasks tries to keep busy; the cached pool itself
     * has no limit.
     */
    private static final int MAX_KERNEL_EXECUTOR_TASK_COUNT = 3;
    public static final int MAX_TASK_PRIORITY = 9999;
    /**
     * Scheduling stops adding new tasks once more than this many are waiting.
     */
    private static final int WAITING_TASK_MAX_COUNT = 10000;
    private static DownloadTaskListManager sInstance;
    /**
     * Set only by scheduleTasks; until then insertNextTaskToKernel passes null to handleService,
     * which then does nothing.
     */
    Context mContext = null;
    private ThreadPoolExecutor mKernelExecutor = ((ThreadPoolExecutor) Executors.newCachedThreadPool());
    private List<FileDownloadTask> mDownloadingTasks = new ArrayList<FileDownloadTask>();
    private List<FileDownloadTask> mWaitingTasks = new ArrayList<FileDownloadTask>();

    public static class DownloadTaskInfo {
        public String appid;
        public DownloadTaskCallback callback;
        public boolean forceUpdate = false;
        public String filePath;
        public String flag = "";
        public boolean needPoint = false;
        public int priority = 0;
        public String url;

        public DownloadTaskInfo () {

        }

        public DownloadTaskInfo(String url, String filePath, int priority, String flag, DownloadTaskCallback taskCallback) {
            this.url = url;
            this.filePath = filePath;
            this.priority = priority;
            this.flag = flag;
            this.callback = taskCallback;
        }

        /**
         * The flag "appstreamjson" selects StreamJsonDownloadTask; any other flag, including empty
         * or null, gives a plain FileDownloadTask with the same arguments.
         */
        public FileDownloadTask createDownloadTask(Context context) {
            if (!TextUtils.isEmpty(this.flag) && this.flag.equals("appstreamjson")) {
                return new StreamJsonDownloadTask(context, this.url, this.filePath, this.priority, this.flag, this.forceUpdate, this.callback, this.appid, this.needPoint);
            }
            return new FileDownloadTask(context, this.url, this.filePath, this.priority, this.flag, this.forceUpdate, this.callback, this.appid, this.needPoint);
        }
    }

    private DownloadTaskListManager() {
    }

    /**
     * Picks the waiting task with the smallest priority value. The first task is always taken as
     * the starting candidate, and only a strictly smaller value replaces it, so ties keep the
     * earlier task. For priorities [5, 2, 2] the task at index 1 is returned; an empty list
     * returns null.
     */
    private synchronized FileDownloadTask getHighestPriorityWaitingTask() {
        FileDownloadTask candidateTask = null;
        int priority = MAX_TASK_PRIORITY;
        for (FileDownloadTask task : this.mWaitingTasks) {
            if (candidateTask == null || task.getPriority() < priority) {
                priority = task.getPriority();
                candidateTask = task;
            }
        }
        return candidateTask;
    }

    public static DownloadTaskListManager getInstance() {
        // Creates the single instance on the first call.
        if (sInstance == null) {
            sInstance = new DownloadTaskListManager();
        }
        return sInstance;
    }

    private FileDownloadTask getTaskInWaitingList(String url) {
        for (FileDownloadTask task : this.mWaitingTasks) {
            if (task.getUrl().equals(url)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Moves one task from waiting to downloading: it is submitted to the executor, recorded as
     * downloading, then removed from waiting. When the waiting list is empty it instead gives
     * handleService a chance to stop the service.
     */
    private synchronized void insertNextTaskToKernel() {
        if (this.mWaitingTasks.isEmpty()) {
            handleService(this.mContext);
        } else if (this.mKernelExecutor.getActiveCount() <= MAX_KERNEL_EXECUTOR_TASK_COUNT) {
            FileDownloadTask nextTask = getHighestPriorityWaitingTask();
            if (nextTask != null) {
                this.mKernelExecutor.execute(nextTask);
                this.mDownloadingTasks.add(nextTask);
                this.mWaitingTasks.remove(nextTask);
            }
        }
    }

    public synchronized void addWaitingTasks(FileDownloadTask task) {
        this.mWaitingTasks.add(task);
    }

    public FileDownloadTask getTaskInDownloadList(String url) {
        for (FileDownloadTask task : this.mDownloadingTasks) {
            if (task.getUrl().equals(url)) {
                return task;
            }
        }
        return null;
    }

    public synchronized void handleService(final Context context) {
        if (context != null) {
            // A stop is considered only in helper mode, when the context is a Service and no app
            // is counted as running.
            if (BaseInfo.isForQihooHelper(context) && (context instanceof Service) && BaseInfo.s_Runing_App_Count<=0) {
                MessageHandler.sendMessage(new MessageHandler.IMessages() {
                    @Override
                    public void execute(Object arg) {
                        // The conditions are checked again when the delayed message runs, because
                        // tasks may have been queued or an app started during the delay.
                        if (DownloadTaskListManager.this.mWaitingTasks.isEmpty() && context != null && BaseInfo.s_Runing_App_Count<=0) {
                            Log.i("DownloadService", "handleService stop service");
                            try {
                                ((Service) context).stopSelf();
                                // After stopping, the whole process is killed when
                                // DHFile.hasFile() is false.
                                if (!DHFile.hasFile()) {
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 120000L, null);
            }
        }
    }

    public synchronized boolean hasWaitingTask() {
        return !this.mWaitingTasks.isEmpty();
    }

    public synchronized void insertWaitingTasks() {
        if (!BaseInfo.isLoadingLaunchePage()) {
            // Fills free executor slots. With 1 active thread and 5 waiting tasks this gives min(3
            // - 1, 5) = 2 inserts; with 3 or more active the count is zero or negative and nothing
            // is inserted. Nothing is inserted while the launch page is loading.
            int insertTaskCount = Math.min(MAX_KERNEL_EXECUTOR_TASK_COUNT - this.mKernelExecutor.getActiveCount(), this.mWaitingTasks.size());
            for (int i = 0; i < insertTaskCount; i++) {
                insertNextTaskToKernel();
            }
        }
    }

    public synchronized void removeDownloadingTasks(FileDownloadTask task) {
        this.mDownloadingTasks.remove(task);
    }

    public synchronized void removeTask(List<DownloadTaskInfo> tasks) {
        for (DownloadTaskInfo task : tasks) {
            removeTask(task);
        }
    }

    public synchronized boolean removeTask(DownloadTaskInfo task) {
        return removeTask(task.url);
    }

    /**
     * Only the waiting list is searched, so for a task already downloading the task stays in
     * mDownloadingTasks and false is returned.
     */
    public synchronized boolean removeTask(String url) {
        FileDownloadTask task = getTaskInWaitingList(url);
        if (task != null) {
            this.mWaitingTasks.remove(task);
            return true;
        }
        return false;
    }

    public synchronized void resetTaskPriority(List<DownloadTaskInfo> tasks) {
        for (DownloadTaskInfo task : tasks) {
            resetTaskPriority(task);
        }
    }

    /**
     * Looks for the URL in the waiting list first, then in the downloading list, and updates the
     * first match; false means the URL is unknown, which the schedule methods treat as a new task.
     */
    public synchronized boolean resetTaskPriority(DownloadTaskInfo task) {
        FileDownloadTask listTask = getTaskInWaitingList(task.url);
        if (listTask != null) {
            listTask.setPriority(task.priority);
        } else {
            listTask = getTaskInDownloadList(task.url);
            if (listTask != null) {
                listTask.setPriority(task.priority);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false only when a new task is rejected because more than WAITING_TASK_MAX_COUNT
     * tasks are waiting; updating an existing task's priority also returns true. The inner block
     * locks the same monitor that the method already holds.
     */
    public synchronized boolean scheduleTask(Context context, DownloadTaskInfo downloadTaskInfo) {
        boolean hasTask = true;
        synchronized (this) {
            if (!resetTaskPriority(downloadTaskInfo)) {
                if (this.mWaitingTasks.size() > WAITING_TASK_MAX_COUNT) {
                    hasTask = false;
                } else {
                    addWaitingTasks(downloadTaskInfo.createDownloadTask(context));
                    insertWaitingTasks();
                }
            }
        }
        return hasTask;
    }

    /**
     * Also records ctx for later handleService calls. Unknown URLs are queued until the waiting
     * list passes the cap, and from then on the remaining infos are skipped. The executor is
     * filled once after the loop rather than once per task.
     */
    public synchronized void scheduleTasks(Context ctx, List<DownloadTaskInfo> tasks) {
        LogUtils.debugDownloadMsg("DownloadTaskListManager#scheduleTasks");
        this.mContext = ctx;
        for (DownloadTaskInfo task : tasks) {
            if (!resetTaskPriority(task)) {
                if (this.mWaitingTasks.size() <= WAITING_TASK_MAX_COUNT) {
                    addWaitingTasks(task.createDownloadTask(ctx));
                } else {
                    break;
                }
            }
        }
        insertWaitingTasks();
    }
}
