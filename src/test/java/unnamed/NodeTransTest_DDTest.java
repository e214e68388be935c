/*
 * Feeds JSON records into NodeTransTest.addRecord and has NodeTransTest_DD build the detail rows
 * from them, capturing each row as info|measure|row. The url tests check which state list an entry
 * lands in and that short entries are skipped. The external-call tests check how SQL, HTTP, web
 * service and Redis calls are grouped by server and turned into one row. getQueryHeading is tested
 * on its own.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class NodeTransTest_DDTest
{
	/**
	 * With no arguments the test object is just a store that addRecord fills.
	 */
	private NodeTransTest test = new NodeTransTest(new String[0]);
	private List rows = new ArrayList();
	private int transactions = 0;
	private NodeTransTest_DD dd = new NodeTransTest_DD("NodeTransTest")
	{
		protected void report(String info, String measure, List upload)
		{
			for (int i = 0; i < upload.size(); i++)
				rows.add(info + "|" + measure + "|" + upload.get(i));
		}
	};

	/**
	 * addRecord returns false for a record it does not accept.
	 */
	private boolean add(String json) throws Exception
	{
		return test.addRecord((JSONObject) new JSONParser().parse(json));
	}

	/** The external-call line of one transaction holding these calls. */
	private String calls(String... calls) throws Exception
	{
		// A new info name for each call keeps every transaction's calls apart.
		String info = "i" + (++transactions);
		StringBuilder json = new StringBuilder("{\"type\":\"external\",\"info\":\"" + info + "\",\"ids\":[\"1\",\"2\",\"3\",\"4\"],\"calls\":[");
		for (int c = 0; c < calls.length; c++)
			json.append(c == 0 ? "\"" : ",\"").append(calls[c]).append("\"");
		assertTrue(add(json.append("]}").toString()));
		rows.clear();
		// After the measure name, the arguments are placeholders. The seventh argument is the info
		// name whose calls are read.
		dd.Slow_urls_avg_time_dd("m", "Slow_urls_avg_time", "h", "r", "p", "s", info, "host", "t", "-", test);
		assertEquals(1, rows.size());
		return (String) rows.get(0);
	}

	@Test
	public void urlDetailsGoToTheirStateAndShortEntriesAreSkipped() throws Exception
	{
		String[] states = { "healthy", "slow", "error", "stalled" };
		for (int s = 0; s < states.length; s++)
		{
			assertTrue(add(NodeTransTestTest.url("app", states[s], 32)));
			// Each state gets a 32-field and a 31-field entry, and only the 32-field one comes out
			// in that state's row below.
			assertTrue(add(NodeTransTestTest.url("app", states[s], 31)));
		}
		// A url record with no fields is still accepted.
		assertTrue(add("{\"type\":\"url\",\"info\":\"app\",\"state\":\"healthy\",\"fields\":[]}"));
		// The state "late" is not one of the four, so addRecord rejects it.
		assertFalse(add(NodeTransTestTest.url("app", "late", 32)));
		dd.Healthy_percentage_dd("m", "Healthy_percentage", "h", "r", "p", "s", "app", "host", "t", "-", test);
		assertEquals(8, rows.size());
		for (int s = 1; s < states.length; s++)
		{
			rows.clear();
			if (s == 1)
				dd.Slow_percentage_dd("m", "Slow_percentage", "h", "r", "p", "s", "app", "host", "t", "-", test);
			else if (s == 2)
				dd.Error_percentage_dd("m", "Error_percentage", "h", "r", "p", "s", "app", "host", "t", "-", test);
			else
				dd.Stalled_percentage_dd("m", "Stalled_percentage", "h", "r", "p", "s", "app", "host", "t", "-", test);
			assertEquals(1, rows.size());
			assertTrue(((String) rows.get(0)).endsWith("~!~" + states[s] + "31"));
		}
		rows.clear();
		// An info name with no records gives no rows.
		dd.Slow_percentage_dd("m", "Slow_percentage", "h", "r", "p", "s", "other", "host", "t", "-", test);
		assertTrue(rows.isEmpty());
	}

	@Test
	public void queryHeadings()
	{
		// Each case is a statement, the expected table and the expected operation. A subquery
		// yields its innermost table b. DROP INDEX yields "INDEX ix1", a {call} yields STORED
		// PROCEDURE with QUERY, and an unknown verb such as commit is returned as written.
		String[][] cases = { { "update orders set a=1", "orders", "UPDATE" }, { "insert into items(id) values (1)", "items", "INSERT" },
				{ "select * from a where x in (select y from b where z=1)", "b", "SELECT" }, { "create table t1 (id int)", "t1", "CREATE" },
				{ "drop index ix1", "INDEX ix1", "DROP" }, { "{call proc(1)}", "QUERY", "STORED PROCEDURE" }, { "commit", "QUERY", "commit" },
				{ "exec proc", "QUERY", "EXEC" } };
		for (int i = 0; i < cases.length; i++)
			assertArrayEquals(cases[i][0], new String[] { cases[i][1], cases[i][2] }, dd.getQueryHeading(cases[i][0]));
		// A null or blank statement gives "-" for both parts.
		assertArrayEquals(new String[] { "-", "-" }, dd.getQueryHeading(null));
		assertArrayEquals(new String[] { "-", "-" }, dd.getQueryHeading(" "));
	}

	@Test
	public void sqlCallsAreGroupedByServerAndCounted() throws Exception
	{
		String url = "jdbc:sqlserver://db1:1500;databaseName=sales";
		// Two calls share one URL and are joined with |~| under one server segment. The h2 URL is
		// not a SQL Server URL, so its server parts are "-".
		String line = calls("SQL#=#FASTQUERY#=#5#=#" + url + "#=#40#=#select id from items#=#",
				"SQL#=#QUERY#=#12#=#" + url + "#=#3#=#select * from orders#=#",
				"SQL#=#QUERY#=#2.5#=#jdbc:h2:mem:x#=#1#=#delete from logs#=#");
		// The ids come out in the order 4, 1, 3, 2.
		assertTrue(line, line.startsWith("i1|Slow_urls_avg_time|4~!~1~!~3~!~2~!~"));
		assertTrue(line, line.contains("SQL[H]db1[P]1500[T]MS_sql_server[I]sales[~v*]FASTQUERY[V]items[V]SELECT[V]select id from items[V]5[V]40"
				+ "|~|QUERY[V]orders[V]SELECT[V]select * from orders[V]12[V]3"));
		assertTrue(line, line.contains("SQL[H]-[P]-[T]-[I]-[~v*]QUERY[V]logs[V]DELETE[V]delete from logs[V]2.5[V]1"));
		// 19.5 is the total of the three call times: 5 + 12 + 2.5.
		assertTrue(line, line.endsWith("~!~42.0~!~19.5"));
	}

	@Test
	public void httpPortsAndRedisPairs() throws Exception
	{
		String line = calls("HTTP#=#GET#=#7#=#http://api.example/v1?x=1#=#GET#=#-", "WEBSERVICE#=#POST#=#3#=#https://ws.example/s#=#POST#=#p#=#hd#=#bd",
				"HttpConn#=#GET#=#1#=#http://api.example:8080/#=#GET#=#-");
		// http without a port gives 80 and https gives 443, while an explicit 8080 is kept. The
		// path and the query string are split apart, and "-" fills the parts that are missing.
		assertTrue(line, line.contains("HTTP[H]api.example[P]80[T]http://[I]GET[~v*]GET[V]/v1[V]7[V]x=1[V]-[V]-[V]-"));
		assertTrue(line, line.contains("WEBSERVICE[H]ws.example[P]443[T]https://[I]POST[~v*]POST[V]/s[V]3[V]-[V]p[V]hd[V]bd"));
		assertTrue(line, line.contains("HttpConn[H]api.example[P]8080[T]http://[I]GET"));
		// Calls that are not SQL add nothing to the two totals.
		assertTrue(line, line.endsWith("~!~0.0~!~0.0"));
		line = calls("REDIS#=#GET#=#4#=#r1#=#6379#=#get#=#k1", "REDIS#=#MULTI#=#6#=#r1#=#6379#=#get#=#k2#=#set#=#k3#=#del#=#k4");
		// Redis calls are grouped by host, and each command of a MULTI call is written with its
		// key, joined by [C].
		assertTrue(line, line.contains("REDIS[H]r1[P]6379[T]Redis_server[~v*]GET[V]4[V]get[C]k1|~|MULTI[V]6[V]get[C]k2[C]set[C]k3[C]del[C]k4"));
	}
}
