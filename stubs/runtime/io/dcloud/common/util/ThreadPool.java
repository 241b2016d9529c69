// Stand-in for the web-app runtime (a host program, not rebuilt): runs background tasks on an ExecutorService.
package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

	private static final ThreadPool sSelf = new ThreadPool();
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	public static ThreadPool self() {
		return sSelf;
	}

	public void addThreadTask(Runnable task) {
		mExecutor.execute(task);
	}
}
