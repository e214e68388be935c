/*
 * Sends newline-separated JSON records over TCP to AgentNodeSocketServer, configured from a
 * temporary config/eg_tests.ini. It waits until NodeTransTest has taken them in and then checks
 * the detail rows that uploadDetails prints to System.out. url() is shared with
 * NodeTransTest_DDTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eg.apm.AgentNodeSocketServer;
import com.eg.apm.BTMOffloadAPMSocketConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NodeTransTestTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown()
	{
		AgentNodeSocketServer.closeServerSocket();
		System.clearProperty("install.dir");
	}

	static String url(String info, String state, int fields)
	{
		// Builds one newline-ended url record whose fields are state0, state1 and so on, up to the
		// given count.
		StringBuilder line = new StringBuilder("{\"type\":\"url\",\"info\":\"" + info + "\",\"state\":\"" + state + "\",\"fields\":[");
		for (int i = 0; i < fields; i++)
			line.append(i == 0 ? "" : ",").append("\"" + state + i + "\"");
		return line.append("]}\n").toString();
	}

	private static void send(int port, String lines) throws Exception
	{
		Socket socket = new Socket("127.0.0.1", port);
		socket.getOutputStream().write(lines.getBytes("UTF-8"));
		socket.close();
	}

	@Test
	public void agentRecordsComeOutAsDetailUploads() throws Exception
	{
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		File ini = new File(tmp.getRoot(), "config/eg_tests.ini");
		ini.getParentFile().mkdirs();
		Files.write(ini.toPath(), Arrays.asList("[AGENT_SOCKET_SETTINGS]", "NodeJSAgentServerSocketPort=" + port));
		System.setProperty("install.dir", tmp.getRoot().getPath());

		NodeTransTest test = new NodeTransTest(new String[] { "-host", "127.0.0.1", "-port", "3000" });
		AgentNodeSocketServer.startServer(new BTMOffloadAPMSocketConfiguration());
		assertTrue(AgentNodeSocketServer.isSocketServerStarted());
		// One connection carries a 32-field url record, a line that is not JSON and a session
		// record. The server must skip the bad line and still read the session after it.
		send(port, url("app1", "slow", 32) + "not a record\n" + "{\"type\":\"session\",\"session\":\"s1\",\"user\":\"alice\"}\n");
		// This waits up to 5 s until the session is recorded, so the first connection is handled
		// before the second is sent.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && test.getSessionUserMapping().isEmpty();)
			Thread.sleep(20);
		send(port, "{\"type\":\"external\",\"info\":\"app2\",\"ids\":[\"a\",\"b\",\"c\",\"d\"],\"calls\":"
				+ "[\"SQL#=#QUERY#=#12#=#jdbc:sqlserver://db1:1500;databaseName=sales#=#3#=#select * from orders#=#\"]}\n");
		// This waits until the external call for app2 has been stored.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
				&& test.getExternalCallDetails("app2").isEmpty();)
			Thread.sleep(20);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			test.uploadDetails();
			// Two uploads print four rows in all, so the second upload has nothing left to print.
			test.uploadDetails();
		}
		finally
		{
			System.setOut(stdout);
		}
		String[] rows = out.toString().split("\\r?\\n");
		assertEquals(4, rows.length);
		assertEquals("NodeTransTest DD | app1 | All_urls_count | s1~!~alice", rows[0]);
		assertTrue(rows[1].startsWith("NodeTransTest DD | app1 | Healthy_percentage | slow0~!~slow1~!~"));
		assertTrue(rows[2].startsWith("NodeTransTest DD | app1 | Slow_percentage | slow0~!~") && rows[2].endsWith("~!~slow31"));
		// The four ids are printed in the order d, a, c, b. The SQL URL is split as
		// MsSqlDatabaseInfo reads it, and the call's 12 ms time ends the row.
		assertEquals("NodeTransTest DD | app2 | Slow_urls_avg_time | d~!~a~!~c~!~b~!~SQL[H]db1[P]1500[T]MS_sql_server[I]sales"
				+ "[~v*]QUERY[V]orders[V]SELECT[V]select * from orders[V]12[V]3~!~1.0~!~12.0", rows[3]);
	}
}
