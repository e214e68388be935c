package com.eg.jtm;

import com.eg.apm.APMUtils;

/**
 * The single worker pool of the NodeJS BTM offload server.
 */
public final class NodeThreadPoolManager extends SocketWorkerPool {

	private static NodeThreadPoolManager instance;

	private NodeThreadPoolManager(int workers, int queueSize) {
		super("NodeJS BTM Offload Worker", APMUtils.nodejsLogger, workers, queueSize);
	}

	/** The pool, made when create is true and none exists; else the current one or null. */
	public static synchronized NodeThreadPoolManager getThreadPoolManager(boolean create, int workers, int queueSize) {
		if (instance == null && create) {
			instance = new NodeThreadPoolManager(workers, queueSize);
		}
		return instance;
	}

	public static synchronized NodeThreadPoolManager getInstance() {
		return instance;
	}

	/** Stops the pool and drops it, so the next getThreadPoolManager makes a new one. */
	public void clearThreadPoolManager() {
		synchronized (NodeThreadPoolManager.class) {
			if (instance == this) {
				instance = null;
			}
		}
		shutdown();
	}
}
