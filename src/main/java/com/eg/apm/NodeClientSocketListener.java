package com.eg.apm;

import com.eg.jtm.NodeThreadPoolManager;
import com.eg.jtm.SocketWorkerPool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import unnamed.NodeTransTest;

/**
 * Accepts Node.js agents until the server socket closes and hands each to the NodeJS worker pool.
 * The worker reads the agent's records, one JSON object a line, and hands each to NodeTransTest
 * until the agent closes; a line that is not such a record is logged and skipped.
 */
public class NodeClientSocketListener extends ClientSocketListener {

	public NodeClientSocketListener(ServerSocket serverSocket) {
		super(serverSocket, APMUtils.nodejsLogger);
	}

	protected SocketWorkerPool getPool() {
		return NodeThreadPoolManager.getInstance();
	}

	protected Runnable newWorker(final Socket client) {
		return new Runnable() {
			public void run() {
				String from = String.valueOf(client.getRemoteSocketAddress());
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
					JSONParser parser = new JSONParser();
					String line;
					while ((line = in.readLine()) != null) {
						Object record = null;
						try {
							record = parser.parse(line);
						} catch (ParseException e) {
							// logged below as not a record
						}
						if (!(record instanceof JSONObject) || !NodeTransTest.handRecord((JSONObject) record)) {
							logger.warn(" [NodeJS BTM Offload] {} : skipped a line that is not a NodeJS record : {} ", from, line);
						}
					}
				} catch (IOException e) {
					logger.warn(" [NodeJS BTM Offload] reading from {} failed {} ", from, e);
				} finally {
					close(client);
				}
			}
		};
	}
}
