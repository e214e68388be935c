package com.eg.jtm;

import com.eg.apm.APMUtils;

/**
 * The single worker pool of the NodeJS BTM offload server.
 */
public final class NodeThreadPoolManager extends SocketWorkerPool {

	private NodeThreadPoolManager(int workers, int queueSize) {
		super("NodeJS BTM Offload Worker", APMUtils.nodejsLogger, workers, queueSize);
	}

	/** The pool, made when create is true and none exists; else the current one or null. */
	public static NodeThreadPoolManager getThreadPoolManager(boolean create, final int workers, final int queueSize) {
		return (NodeThreadPoolManager) getPool(NodeThreadPoolManager.class, create ? () -> new NodeThreadPoolManager(workers, queueSize) : null);
	}

	public static NodeThreadPoolManager getInstance() {
		return getThreadPoolManager(false, 0, 0);
	}
}
