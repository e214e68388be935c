package com.eg.apm;

import com.eg.jtm.SocketWorkerPool;
import com.eg.jtm.ThreadPoolManager;
import com.eg.org.slf4j.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Accepts agent connections until the server socket closes and hands each to the worker pool.
 * The Java worker logs the agent's offload records line by line until the agent closes.
 */
public class ClientSocketListener implements Runnable {

	protected final ServerSocket serverSocket;
	protected final Logger logger;

	public ClientSocketListener(ServerSocket serverSocket) {
		this(serverSocket, APMUtils.btmLogger);
	}

	protected ClientSocketListener(ServerSocket serverSocket, Logger logger) {
		this.serverSocket = serverSocket;
		this.logger = logger;
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			Socket client;
			try {
				client = serverSocket.accept();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					logger.warn(" [ClientSocketListener] accept failed {} ", e);
				}
				continue;
			}
			SocketWorkerPool pool = getPool();
			if (pool == null) {
				logger.warn(" [ClientSocketListener] no worker pool, closing connection from {} ", client.getRemoteSocketAddress());
				close(client);
			} else {
				pool.execute(client, newWorker(client));
			}
		}
		logger.info(" [ClientSocketListener] server socket closed, listener ends ");
	}

	/** The pool the connections go to. */
	protected SocketWorkerPool getPool() {
		return ThreadPoolManager.getInstance();
	}

	/** The work done for one connection: each line the agent sends goes to handleRecord. */
	protected Runnable newWorker(final Socket client) {
		return new Runnable() {
			public void run() {
				String from = String.valueOf(client.getRemoteSocketAddress());
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
					String record;
					while ((record = in.readLine()) != null) {
						handleRecord(from, record);
					}
				} catch (IOException e) {
					logger.warn(" [ClientSocketListener] reading from {} failed {} ", from, e);
				} finally {
					close(client);
				}
			}
		};
	}

	/** One offload record of a Java agent: it is logged. */
	protected void handleRecord(String from, String record) {
		logger.info(" [Java BTM Offload] {} : {} ", from, record);
	}

	protected void close(Socket client) {
		try {
			client.close();
		} catch (IOException e) {
			logger.warn(" [ClientSocketListener] unable to close {} {} ", client.getRemoteSocketAddress(), e);
		}
	}
}
