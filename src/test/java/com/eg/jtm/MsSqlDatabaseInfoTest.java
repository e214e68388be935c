/*
 * Checks that MsSqlDatabaseInfo reads the server type, host, port and database name out of SQL
 * Server JDBC URLs in the five driver prefix forms. The result is a Hashtable keyed SERVERTYPE,
 * SERVERNAME, PORTNUMBER and DATABASENAME, with "-" for a part it cannot find. The cases cover
 * IPv6 hosts, named instances, cluster settings, named pipes, other vendors and a null URL.
 */
package com.eg.jtm;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

public class MsSqlDatabaseInfoTest
{
	private static Hashtable<String, String> info(String url)
	{
		// The second argument is the server type reported for a plain server. Cluster URLs report
		// Sql_cluster_service instead.
		return new MsSqlDatabaseInfo(url, "MS_sql_server").getDBInfo();
	}

	private static void assertInfo(String url, String type, String server, String port, String database)
	{
		Hashtable<String, String> result = info(url);
		// The URL is passed as the message so that a failure shows which case broke.
		assertEquals(url, type, result.get("SERVERTYPE"));
		assertEquals(url, server, result.get("SERVERNAME"));
		assertEquals(url, port, result.get("PORTNUMBER"));
		assertEquals(url, database, result.get("DATABASENAME"));
	}

	@Test
	public void readsHostPortAndDatabaseOfAUrl()
	{
		assertInfo("jdbc:sqlserver://db\\inst:1500;databaseName=sales", "MS_sql_server", "db", "1500", "sales");
	}

	@Test
	public void readsEachOfTheFivePrefixes()
	{
		assertInfo("jdbc:sqlserver://h1/sales;portNumber=1600", "MS_sql_server", "h1", "1600", "sales");
		// A serverName property overrides the host in the URL, and its instance part is dropped.
		assertInfo("jdbc:microsoft:sqlserver://h2:1501;serverName=other\\inst", "MS_sql_server", "other", "1501", "-");
		// With no port in the URL, 1433 is reported.
		assertInfo("jdbc:jtds:sqlserver://h3/test", "MS_sql_server", "h3", "1433", "test");
		assertInfo("jdbc:weblogic:sqlserver://h:1444;databaseName=x", "MS_sql_server", "h", "1444", "x");
		assertInfo("jdbc:datadirect:sqlserver://;serverName=h5;databaseName=y", "MS_sql_server", "h5", "1433", "y");
	}

	@Test
	public void keepsIpv6HostsAndDropsNamedInstances()
	{
		assertInfo("jdbc:sqlserver://[::1]:1444;databaseName=d", "MS_sql_server", "[::1]", "1444", "d");
		assertInfo("jdbc:jtds:sqlserver://[::1]:1500/db", "MS_sql_server", "[::1]", "1500", "db");
		assertInfo("jdbc:jtds:sqlserver://db\\inst:1500/db", "MS_sql_server", "db", "1500", "db");
		assertInfo("jdbc:weblogic:sqlserver://db\\inst;databaseName=x", "MS_sql_server", "db", "1433", "x");
	}

	@Test
	public void readsClustersAndRejectsNamedPipesAndUnknownPrefixes()
	{
		assertInfo("jdbc:jtds:sqlserver://dbhost.example:1433/test;clustername=vip", "Sql_cluster_service", "vip", "1433", "test");
		// An alternateServers property also marks the URL as a cluster. Without a clustername, the
		// host itself is the server name.
		assertInfo("jdbc:weblogic:sqlserver://h:1444;alternateServers=(h2:1444)", "Sql_cluster_service", "h", "1444", "-");
		String pipe = "jdbc:jtds:sqlserver://h:1433/x;namedPipe=true";
		// For a named pipe, and for a URL of another vendor, the whole URL becomes the server name
		// and every other part is "-".
		assertInfo(pipe, "MS_sql_server", pipe, "-", "-");
		assertInfo("jdbc:oracle:thin:@h:1521:x", "MS_sql_server", "jdbc:oracle:thin:@h:1521:x", "-", "-");
		assertInfo(null, "MS_sql_server", "-", "-", "-");
	}
}
