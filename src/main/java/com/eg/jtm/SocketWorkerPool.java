package com.eg.jtm;

import com.eg.org.slf4j.Logger;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * The worker pool of an offload socket server: a fixed number of daemon workers and a bounded
 * queue of accepted connections. A connection that finds the queue full is closed and logged.
 * ThreadPoolManager (Java) and NodeThreadPoolManager (NodeJS) each hold one.
 */
public abstract class SocketWorkerPool {

	/** The single pool of each kind (ThreadPoolManager, NodeThreadPoolManager). */
	private static final Map<Class<?>, SocketWorkerPool> pools = new HashMap<Class<?>, SocketWorkerPool>();

	private final ThreadPoolExecutor executor;
	private final Logger logger;

	protected SocketWorkerPool(final String threadName, Logger logger, int workers, int queueSize) {
		this.logger = logger;
		final AtomicInteger count = new AtomicInteger();
		executor = new ThreadPoolExecutor(workers, workers, 0L, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(queueSize), new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, threadName + "-" + count.incrementAndGet());
						t.setDaemon(true);
						return t;
					}
				});
		logger.info(" [{}] started with {} workers and a queue of {} ", threadName, workers, queueSize);
	}

	/**
	 * Queues the work for the connection; when the queue is full the connection is closed.
	 */
	public void execute(Socket client, Runnable work) {
		try {
			executor.execute(work);
		} catch (RejectedExecutionException ree) {
			logger.warn(" Worker queue full or stopped, closing connection from {} ", client.getRemoteSocketAddress());
			try {
				client.close();
			} catch (IOException e) {
				logger.warn(" Unable to close connection from {} {} ", client.getRemoteSocketAddress(), e);
			}
		}
	}

	/** The pool of that kind; made by maker when there is none and maker is not null. */
	protected static synchronized SocketWorkerPool getPool(Class<?> kind, Supplier<SocketWorkerPool> maker) {
		SocketWorkerPool pool = pools.get(kind);
		if (pool == null && maker != null) {
			pool = maker.get();
			pools.put(kind, pool);
		}
		return pool;
	}

	/** Stops the pool and drops it, so the next getThreadPoolManager makes a new one; queued connections are dropped. */
	public void clearThreadPoolManager() {
		synchronized (SocketWorkerPool.class) {
			pools.remove(getClass(), this);
		}
		executor.shutdownNow();
	}
}
