/*
 * Starts AgentJavaSocketServer from a BTMOffloadAPMSocketConfiguration read out of a temporary
 * config/eg_tests.ini. It then checks the port choice, the bind address, the worker pool and the
 * handling of concurrent and surplus connections. Records sent by agents are observed on
 * System.err. The bound ServerSocket is read through reflection. tearDown closes the server and
 * clears install.dir so the next test can bind again.
 */
package com.eg.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eg.jtm.ThreadPoolManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentJavaSocketServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		AgentJavaSocketServer.closeServerSocket();
		System.clearProperty("install.dir");
	}

	/** Settings of a temporary install dir holding these [AGENT_SOCKET_SETTINGS] lines. */
	private BTMOffloadAPMSocketConfiguration config(String... lines) throws Exception {
		File ini = new File(tmp.getRoot(), "config/eg_tests.ini");
		ini.getParentFile().mkdirs();
		List<String> all = new ArrayList<String>(Arrays.asList("[AGENT_SOCKET_SETTINGS]"));
		all.addAll(Arrays.asList(lines));
		Files.write(ini.toPath(), all);
		// install.dir must be set before the configuration is constructed, because the settings
		// are read from config/eg_tests.ini under that directory.
		System.setProperty("install.dir", tmp.getRoot().getPath());
		return new BTMOffloadAPMSocketConfiguration();
	}

	/**
	 * This reads the private static serverSocket field, which holds the socket the server last
	 * bound.
	 */
	private static ServerSocket bound() throws Exception {
		Field field = AgentJavaSocketServer.class.getDeclaredField("serverSocket");
		field.setAccessible(true);
		return (ServerSocket) field.get(null);
	}

	/**
	 * The socket is closed so that the server under test can bind the port it reports.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	@Test
	public void servesTwoAgentsAtOnce() throws Exception {
		int port = freePort();
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// write is synchronized on this stream, and the reader below locks log. As a result, bytes
		// written by worker threads are not read while half written. The true flag makes every
		// println flush.
		System.setErr(new PrintStream(new OutputStream() {
			public synchronized void write(int b) {
				log.write(b);
			}
		}, true));
		try {
			AgentJavaSocketServer.startServer(config("JavaAgentServerSocketPort=" + port, "OffloadWorkers=2"));
			assertTrue(AgentJavaSocketServer.isSocketServerStarted());
			Socket a = new Socket("127.0.0.1", port);
			Socket b = new Socket("127.0.0.1", port);
			a.getOutputStream().write("rec-a1\nrec-a2\n".getBytes());
			b.getOutputStream().write("rec-b1\n".getBytes());
			a.close();
			b.close();
			// This polls every 50 ms for up to 5 seconds until both connections' last records
			// appear.
			long end = System.currentTimeMillis() + 5000;
			String text = "";
			while (!(text.contains("rec-a2") && text.contains("rec-b1")) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				synchronized (log) {
					text = log.toString();
				}
			}
			assertTrue(text, text.contains("rec-a1") && text.contains("rec-a2") && text.contains("rec-b1"));
		} finally {
			System.setErr(err);
		}
	}

	@Test
	public void fallbackListSkipsTakenBadAndLowPorts() throws Exception {
		// This socket holds a loopback port so that the configured primary port and one list entry
		// are already taken.
		ServerSocket taken = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		try {
			int free = freePort();
			// The order list holds one non-number, one low port, the taken port and a free port.
			// The server ends up on the free port.
			AgentJavaSocketServer.startServer(config("JavaAgentServerSocketPort=" + taken.getLocalPort(),
					"JavaAgentServerSocketPortOrder=abc, 1024, " + taken.getLocalPort() + ", " + free));
			assertTrue(AgentJavaSocketServer.isSocketServerStarted());
			assertEquals(free, bound().getLocalPort());
		} finally {
			taken.close();
		}
	}

	@Test
	public void bindsAllInterfacesOrLoopbackAndStartsAgainAfterClose() throws Exception {
		// Port 0 asks for any free port. With BindLocalHostOnly=false the server binds the
		// wildcard address, while the default binds loopback.
		AgentJavaSocketServer.startServer(config("JavaAgentServerSocketPort=0", "BindLocalHostOnly=false"));
		assertTrue(bound().getInetAddress().isAnyLocalAddress());
		AgentJavaSocketServer.closeServerSocket();
		assertFalse(AgentJavaSocketServer.isSocketServerStarted());
		// Closing the server also discards the ThreadPoolManager instance, and starting again
		// creates a new one.
		assertNull(ThreadPoolManager.getInstance());

		AgentJavaSocketServer.startServer(config("JavaAgentServerSocketPort=0"));
		assertTrue(AgentJavaSocketServer.isSocketServerStarted());
		assertTrue(bound().getInetAddress().isLoopbackAddress());
		assertTrue(ThreadPoolManager.getInstance() != null);

		// a socket already closed, as by a listener error, is dropped too
		bound().close();
		AgentJavaSocketServer.closeServerSocket();
		AgentJavaSocketServer.startServer(config("JavaAgentServerSocketPort=0"));
		assertFalse(bound().isClosed());
	}

	@Test
	public void connectionFindingTheQueueFullIsClosed() throws Exception {
		// One worker and a queue of one: the first connection is served, the second waits in the
		// queue, and the third finds the queue full.
		AgentJavaSocketServer.startServer(config("JavaAgentServerSocketPort=0", "OffloadWorkers=1", "OffloadQueueSize=1"));
		int port = bound().getLocalPort();
		Socket served = new Socket("127.0.0.1", port);
		Socket queued = new Socket("127.0.0.1", port);
		Socket rejected = new Socket("127.0.0.1", port);
		try {
			rejected.setSoTimeout(5000);
			// A read of -1 means the server closed the rejected connection.
			assertEquals(-1, rejected.getInputStream().read());
			// The queued connection stays open, so its read times out after 300 ms instead of
			// returning -1.
			queued.setSoTimeout(300);
			try {
				queued.getInputStream().read();
				fail("the queued connection was closed");
			} catch (SocketTimeoutException expected) {
				// still open, waiting for the worker
			}
		} finally {
			served.close();
			queued.close();
			rejected.close();
		}
	}
}
