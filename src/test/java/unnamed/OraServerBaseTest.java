/*
 * Checks that OraServerBase collects instance parameters into datacoll by name, with checkNull's
 * "-" for missing values. The database version picks the parameter query. Collected data is shared
 * by objects given the same -info value and is refreshed once per measure period. A failed logon
 * sets configError and leaves datacoll empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class OraServerBaseTest
{
	private static OraServerBase test(String sid, String password, String measurePeriod)
	{
		return new OraServerBase(new String[] { "-host", "127.0.0.1", "-port", "1521", "-info", sid, "-user", "system", "-password", password, "-measureperiod", measurePeriod });
	}

	@Test
	public void computeValuesFillsDatacoll()
	{
		OraServerBase test = test("PAR1", "manager", "300000");
		assertTrue(test.computeValues());
		assertEquals("300", test.datacoll.get("processes"));
		assertEquals("FALSE", test.datacoll.get("log_archive_start"));
		// utl_file_dir comes back as the "-" that checkNull gives a missing value.
		assertEquals("-", test.datacoll.get("utl_file_dir"));
		assertFalse(test.datacoll.containsKey("memory_target"));
	}

	@Test
	public void versionChoosesTheQuery() throws Exception
	{
		String[] versions = { "9.2.0.8.0", "10.2.0.5.0", "12.2.0.1.0" };
		for (int i = 0; i < versions.length; i++)
		{
			OraRacSgaTestTest.sql("PAR2", "UPDATE V$INSTANCE SET VERSION = '" + versions[i] + "'", "UPDATE V$DATABASE SET CDB = 'YES'");
			OraServerBase test = test("PAR2", "manager", "0");
			assertTrue(test.computeValues());
			// Only 9.2 is expected to get the query without ISDEPRECATED; all three versions still
			// read processes as 300.
			assertEquals(versions[i], i > 0, test.strQuery.contains("ISDEPRECATED"));
			assertEquals("300", test.datacoll.get("processes"));
		}
	}

	@Test
	public void aContainerDatabaseLeavesNoConnectionOpen() throws Exception
	{
		OraRacSgaTestTest.sql("PAR6", "UPDATE V$INSTANCE SET VERSION = '12.2.0.1.0'", "UPDATE V$DATABASE SET CDB = 'YES'");
		assertTrue(test("PAR6", "manager", "0").computeValues());
		Connection conn = ConnectionManager.getConnection("test", "127.0.0.1", "1521", "PAR6", "system", "manager", false);
		// H2 lists every open session of the in-memory database, so a count of 1 means
		// computeValues closed each connection it opened.
		ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
		rs.next();
		// this one alone
		assertEquals(1, rs.getInt(1));
		conn.close();
	}

	@Test
	public void collectsOncePerPeriodForAllSharingTheIndex() throws Exception
	{
		OraServerBase first = test("PAR3", "manager", "300000");
		first.computeValues();
		OraRacSgaTestTest.sql("PAR3", "UPDATE V$PARAMETER SET VALUE = '400' WHERE NAME = 'processes'");
		// Within the first object's 300000 period, this call reuses the earlier collection and
		// misses the update to 400.
		first.computeValues();
		assertEquals("300", first.datacoll.get("processes"));
		OraServerBase second = test("PAR3", "manager", "0");
		// Period 0 collects anew, and the first object then reads that shared result.
		second.computeValues();
		assertEquals("400", second.datacoll.get("processes"));
		first.computeValues();
		assertEquals("400", first.datacoll.get("processes"));
	}

	@Test
	public void checkNullMarksMissingValues()
	{
		OraServerBase test = test("PAR4", "manager", "0");
		for (String missing : new String[] { null, "", "NULL", "None" })
		{
			assertEquals("-", test.checkNull(missing, "MB"));
		}
		assertEquals("512 MB", test.checkNull("512", "MB"));
		// Otherwise the unit is appended after a space, or left off when it is null.
		assertEquals("512", test.checkNull("512", null));
	}

	@Test
	public void wrongPasswordGivesAConfigError()
	{
		OraServerBase test = test("PAR5", "wrong", "0");
		assertFalse(test.computeValues());
		assertTrue(test.configError);
		assertTrue(test.datacoll.isEmpty());
		assertEquals(null, ConnectionManager.checkOracleVersion("test", "127.0.0.1", "1521", "PAR5", "system", "wrong", false));
	}
}
