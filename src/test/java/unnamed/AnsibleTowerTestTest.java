/*
 * Runs AnsibleTowerTest against a local HTTP server that answers from a JSON state file. Each test
 * starts from a copy of stubs/tower/tower-state.json, which it may edit and save between polls.
 * Rows passed to report are captured in rows, and the detail lists are read straight off the test
 * object. install.dir points at a temporary folder so that logs/error_log can be read back. The
 * tests check dashboard measures, detail rows, jobs added between polls, open file handles and
 * rejected logins.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eg.EgDateInfo;
import com.sun.net.httpserver.HttpServer;

import tower.TowerStandIn;

public class AnsibleTowerTestTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private JSONObject state;
	private File stateFile;
	private HttpServer server;
	/**
	 * Each element holds one call's measure values, in the order report received them.
	 */
	private List<List> rows = new ArrayList<List>();

	@Before
	public void startTower() throws Exception
	{
		System.setProperty("install.dir", tmp.getRoot().getPath());
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		state = (JSONObject) new JSONParser().parse(new FileReader("stubs/tower/tower-state.json"));
		stateFile = tmp.newFile("state.json");
		save();
		// Port 0 gives a free port, which tower() reads back from the server's address.
		server = TowerStandIn.start(0, stateFile);
	}

	@After
	public void stopTower()
	{
		server.stop(0);
		System.clearProperty("install.dir");
	}

	private void save() throws Exception
	{
		try (Writer out = new FileWriter(stateFile))
		{
			out.write(state.toJSONString());
		}
	}

	/**
	 * The test as the agent builds it, argument names in mixed case; rows are captured.
	 */
	private AnsibleTowerTest tower(String password, String... more)
	{
		String port = String.valueOf(server.getAddress().getPort());
		// The argument names are in mixed case, as the agent sends them, so AnsibleTowerTest must
		// match them without regard to case.
		List<String> args = new ArrayList<String>(Arrays.asList("-host", "127.0.0.1", "-port", port, "-TrgtHost", "127.0.0.1:" + port,
				"-SSL", "false", "-USERNAME", "admin", "-Password", password));
		args.addAll(Arrays.asList(more));
		return new AnsibleTowerTest(args.toArray(new String[0]))
		{
			protected void report(String descriptor, List values)
			{
				// Every row is reported under the target host without its port.
				assertEquals("127.0.0.1", descriptor);
				rows.add(values);
			}
		};
	}

	private static String local(String utc)
	{
		// The expected time is formatted by the same EgDateInfo call in the local zone, so the
		// assertion holds in any time zone.
		return new EgDateInfo().egetDate(Instant.parse(utc).toEpochMilli());
	}

	@Test
	public void oneCollectionReportsTheDashboardMeasuresAndDetailRows()
	{
		AnsibleTowerTest test = tower("secret");
		test.computeMeasures(new Hashtable());

		// Twelve dashboard values from the first report call.
		assertEquals(Arrays.asList(0.0, 0.0, 0.0, 3.0, 1.0, 3.0, 1.0, 0.0, 2.0, 2.0, 1.0, 2.0), rows.get(0));
		assertEquals(Arrays.asList("web-ssh~!~SSH key for web hosts~!~Machine~!~ops,dev", "git-deploy~!~Deploy key~!~Source Control~!~ops"),
				test.credentialsdd);
		assertEquals(Arrays.asList("Production~!~inventory~!~Web and DB hosts~!~Default", "AWS~!~inventory~!~EC2 instances~!~Cloud"),
				test.inventorydd);
		assertEquals(Arrays.asList("AWS~!~inventory~!~EC2 instances~!~Cloud"), test.failedinvntrySyncdd);
		// a failed host is left out of the healthy ones
		assertEquals(Arrays.asList("web2~!~Production~!~web"), test.failedHostdd);
		assertEquals(Arrays.asList("web1~!~Production~!~web", "db1~!~Production~!~db"), test.successHostdd);
		// scm names, "-" for an empty revision or no update, no organization taken from the row before
		assertEquals(Arrays.asList("site~!~Git~!~4f2c9e1~!~_1__site~!~" + local("2024-05-02T10:15:30Z") + "~!~Default",
				"local-playbooks~!~Manual~!~-~!~local~!~-~!~",
				"legacy~!~Subversion~!~-~!~_3__legacy~!~" + local("2024-05-01T08:00:00Z") + "~!~Cloud"), test.projectdd);
		assertEquals(Arrays.asList(test.projectdd.get(2)), test.failedprojectdd);
		assertTrue(test.successjobdd.isEmpty() && test.failedjobdd.isEmpty());
	}

	private static int openFiles()
	{
		// This counts the process's open descriptors under /proc/self/fd, which exists only on
		// Linux.
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void aPollLeavesNoConnectionOpen() throws Exception
	{
		// The first poll runs before counting, so anything it opens once and keeps stays in the
		// baseline.
		tower("secret").computeMeasures(new Hashtable());
		int before = openFiles();
		tower("secret").computeMeasures(new Hashtable());
		// each request's client is shut down before the next is made
		int after = openFiles();
		// A slack of two descriptors is allowed.
		assertTrue(before + " open before, " + after + " after", after <= before + 2);
	}

	private static Object job(int id, String status)
	{
		return JSONValue.parse("{\"id\":" + id + ",\"name\":\"job" + id + "\",\"job_type\":\"run\",\"playbook\":\"p.yml\",\"status\":\"" + status
				+ "\",\"summary_fields\":{\"inventory\":{\"name\":\"Production\"},\"project\":{\"name\":\"site\"}}}");
	}

	@Test
	public void aSecondPollReportsTheJobsAddedSinceTheFirst() throws Exception
	{
		// -mCount 8 is passed on top of the common arguments.
		AnsibleTowerTest test = tower("secret", "-mCount", "8");
		test.computeMeasures(new Hashtable());
		JSONArray jobs = (JSONArray) state.get("jobs");
		jobs.add(job(4, "successful"));
		jobs.add(job(5, "failed"));
		jobs.add(job(6, "successful"));
		save();
		// freeTest runs between the two polls, and the second poll reports only jobs 4 to 6.
		test.freeTest();
		test.computeMeasures(new Hashtable());

		List second = rows.get(1);
		// 100/3 is one job out of the three added since the first poll, as a percentage.
		assertEquals(100.0 / 3, (Double) second.get(0), 1e-9);
		assertEquals(Arrays.asList(2.0, 1.0, 3.0, 1.0, 3.0, 1.0, 3.0), second.subList(1, second.size()));
		assertEquals(Arrays.asList("site~!~job4~!~run~!~Production~!~p.yml", "site~!~job6~!~run~!~Production~!~p.yml"), test.successjobdd);
		assertEquals(Arrays.asList("site~!~job5~!~run~!~Production~!~p.yml"), test.failedjobdd);
	}

	@Test
	public void aRejectedCallIsLoggedWithItsStatusAndReportsNothing() throws Exception
	{
		// The wrong password makes the server answer 401. No row is reported, and the status is
		// written to the error log under install.dir.
		tower("wrong").computeMeasures(new Hashtable());

		assertTrue(rows.isEmpty());
		String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "logs/error_log").toPath()), "UTF-8");
		assertTrue(log, log.contains("127.0.0.1:" + server.getAddress().getPort() + " Failed to get AnsibleTower Details. status: 401"));
	}
}
