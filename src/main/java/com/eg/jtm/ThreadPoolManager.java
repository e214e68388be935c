package com.eg.jtm;

import com.eg.apm.APMUtils;

/**
 * The single worker pool of the Java BTM offload server.
 */
public final class ThreadPoolManager extends SocketWorkerPool {

	private ThreadPoolManager(int workers, int queueSize) {
		super("Java BTM Offload Worker", APMUtils.btmLogger, workers, queueSize);
	}

	/** The pool, made when create is true and none exists; else the current one or null. */
	public static ThreadPoolManager getThreadPoolManager(boolean create, final int workers, final int queueSize) {
		return (ThreadPoolManager) getPool(ThreadPoolManager.class, create ? () -> new ThreadPoolManager(workers, queueSize) : null);
	}

	public static ThreadPoolManager getInstance() {
		return getThreadPoolManager(false, 0, 0);
	}
}
