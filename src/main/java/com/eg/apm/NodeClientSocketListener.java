package com.eg.apm;

import com.eg.jtm.NodeThreadPoolManager;
import com.eg.jtm.SocketWorkerPool;

import java.net.ServerSocket;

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

	/** One line of a Node.js agent: a JSON record handed to NodeTransTest, else logged and skipped. */
	protected void handleRecord(String from, String line) {
		Object record = null;
		try {
			record = new JSONParser().parse(line);
		} catch (ParseException e) {
			// logged below as not a record
		}
		if (!(record instanceof JSONObject) || !NodeTransTest.handRecord((JSONObject) record)) {
			logger.warn(" [NodeJS BTM Offload] {} : skipped a line that is not a NodeJS record : {} ", from, line);
		}
	}
}
