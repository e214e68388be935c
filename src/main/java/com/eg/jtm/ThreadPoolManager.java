package com.eg.jtm;

import com.eg.apm.APMUtils;

/**
 * The single worker pool of the Java BTM offload server.
 */
public final class ThreadPoolManager extends SocketWorkerPool {

	private static ThreadPoolManager instance;

	private ThreadPoolManager(int workers, int queueSize) {
		super("Java BTM Offload Worker", APMUtils.btmLogger, workers, queueSize);
	}

	/** The pool, made when create is true and none exists; else the current one or null. */
	public static synchronized ThreadPoolManager getThreadPoolManager(boolean create, int workers, int queueSize) {
		if (instance == null && create) {
			instance = new ThreadPoolManager(workers, queueSize);
		}
		return instance;
	}

	public static synchronized ThreadPoolManager getInstance() {
		return instance;
	}

	/** Stops the pool and drops it, so the next getThreadPoolManager makes a new one. */
	public void clearThreadPoolManager() {
		synchronized (ThreadPoolManager.class) {
			if (instance == this) {
				instance = null;
			}
		}
		shutdown();
	}
}
