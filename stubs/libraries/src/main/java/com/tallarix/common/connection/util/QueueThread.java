/* Stand-in for the maker's connection library: a queue of Runnables worked off by up to n threads (n of 0 counts as 1). */
package com.tallarix.common.connection.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class QueueThread implements IQueueThread {
	private final ThreadLocal<Boolean> inQueue = ThreadLocal.withInitial(() -> false);
	private final ThreadPoolExecutor executor;

	public QueueThread(String name, int threads, boolean daemon) {
		int n = Math.max(1, threads);
		executor = new ThreadPoolExecutor(n, n, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
			Thread t = new Thread(() -> {
				inQueue.set(true);
				r.run();
			}, name);
			t.setDaemon(daemon);
			return t;
		});
		executor.allowCoreThreadTimeOut(true);
	}

	@Override
	public void invokeLater(Runnable runnable) {
		executor.execute(runnable);
	}

	public boolean isInQueueThread() {
		return inQueue.get();
	}

	public void close() {
		executor.shutdown();
	}
}
