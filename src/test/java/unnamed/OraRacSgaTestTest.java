package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class OraRacSgaTestTest
{
	/**
	 * Rows by instance name, e.g. DB01; a later report for the same instance replaces the earlier
	 * one.
	 */
	private final Map<String, List> rows = new HashMap<String, List>();

	private OraRacSgaTest test(String sid, String password)
	{
		return new OraRacSgaTest(new String[] { "-host", "127.0.0.1", "-port", "1521", "-orasid", sid, "-user", "system", "-password", password })
		{
			protected void report(String descriptor, List values)
			{
				rows.put(descriptor, values);
			}
		};
	}

	/**
	 * Runs statements on the stand-in database of the SID.
	 */
	static void sql(String sid, String... statements) throws Exception
	{
		// Always logs on with manager, so counters can be changed under a SID whose test uses
		// another password.
		Connection conn = ConnectionManager.getConnection("test", "127.0.0.1", "1521", sid, "system", "manager", false);
		try
		{
			Statement st = conn.createStatement();
			for (String s : statements)
			{
				st.executeUpdate(s);
			}
		}
		finally
		{
			conn.close();
		}
	}

	private void assertRow(String inst, double... expected)
	{
		List row = rows.get(inst);
		assertEquals(inst + " " + row, 13, row.size());
		for (int i = 0; i < expected.length; i++)
		{
			// Only the first expected.length slots are compared, within 1e-9, so the six values
			// given after a delta run leave slots 6 to 12 unchecked.
			assertEquals(inst + " " + row + " at " + i, expected[i], ((Double) row.get(i)).doubleValue(), 1e-9);
		}
	}

	@Test
	public void reportsEachInstanceThenHitRatiosFromDeltas() throws Exception
	{
		OraRacSgaTest test = test("SGA1", "manager");
		test.computeMeasures(new Hashtable());
		// The given soft-parse query pairs each instance's total parses with every instance's hard
		// parses, so each instance gets one soft-parse ratio per instance.
		assertRow("DB01", -5, -5, -5, -5, -5, 1024, 98, 95, 80, 75, 60, 99.95, 25);
		assertRow("DB02", -5, -5, -5, -5, -5, 768, 95, 97.5, 90, 60, 50, 99.96, 20);
		sql("SGA1", "UPDATE GV$LIBRARYCACHE SET PINS = PINS + 1000, RELOADS = RELOADS + 10 WHERE INST_ID = 1 AND NAMESPACE = 'SQL AREA'",
			"UPDATE GV$ROWCACHE SET GETS = GETS + 500, GETMISSES = GETMISSES + 25 WHERE INST_ID = 1 AND PARAMETER = 'dc_users'",
			"UPDATE GV$SYSSTAT SET VALUE = VALUE + CASE NAME WHEN 'db block gets' THEN 4000 WHEN 'consistent gets' THEN 6000"
				+ " WHEN 'physical reads' THEN 200 WHEN 'sorts (memory)' THEN 95 WHEN 'sorts (disk)' THEN 5 ELSE 0 END WHERE INST_ID = 1",
			"UPDATE GV$LATCH SET IMMEDIATE_GETS = IMMEDIATE_GETS + 400, IMMEDIATE_MISSES = IMMEDIATE_MISSES + 2 WHERE INST_ID = 1 AND LATCH# = 140");
		rows.clear();
		test.computeMeasures(new Hashtable());
		// Deltas against the first run: 10 reloads per 1000 pins give 99, 25 misses per 500 gets
		// give 95, 200 physical reads per 10000 logical gets give 98, 2 misses per 400 latch gets
		// give 0.5, and 5 disk sorts of 100 give 5.
		assertRow("DB01", 99, 95, 98, 0.5, 5, 1024);
		// counters that did not move
		assertRow("DB02", 100, 100, 100, 0, 0, 768);
	}

	@Test
	public void ratiosClampAndNonPositiveDeltas() throws Exception
	{
		OraRacSgaTest test = test("SGA2", "manager");
		test.computeMeasures(new Hashtable());
		// Misses outrun gets, and physical reads fall by 50 against 100 block gets, so the two
		// cache ratios stop at 0 and the buffer ratio stops at 100; the latch and sort slots read
		// 0.
		sql("SGA2", "UPDATE GV$LIBRARYCACHE SET PINS = PINS + 10, RELOADS = RELOADS + 20 WHERE INST_ID = 1 AND NAMESPACE = 'SQL AREA'",
			"UPDATE GV$ROWCACHE SET GETS = GETS + 10, GETMISSES = GETMISSES + 30 WHERE INST_ID = 1 AND PARAMETER = 'dc_users'",
			"UPDATE GV$SYSSTAT SET VALUE = VALUE + CASE NAME WHEN 'db block gets' THEN 100 WHEN 'physical reads' THEN -50"
				+ " WHEN 'sorts (disk)' THEN 5 ELSE 0 END WHERE INST_ID = 1",
			"UPDATE GV$LATCH SET IMMEDIATE_MISSES = IMMEDIATE_MISSES + 2 WHERE INST_ID = 1 AND LATCH# = 140");
		test.computeMeasures(new Hashtable());
		assertRow("DB01", 0, 0, 100, 0, 0);
	}

	@Test
	public void versionsChooseTheTargetAndBufferQueries() throws Exception
	{
		String[] versions = { "12.2.0.1.0", "10.2.0.5.0", "9.2.0.8.0" };
		// used SGA 1024 MB of memory_target less PGA target, of sga_target, of sga_max_size
		double[] usedPct = { 100 / 3.0, 50, 40 };
		double[] nowaits = { 98, 98, 97 };
		for (int i = 0; i < versions.length; i++)
		{
			sql("SGA3", "UPDATE V$INSTANCE SET VERSION = '" + versions[i] + "'");
			rows.clear();
			test("SGA3", "manager").computeMeasures(new Hashtable());
			// A fresh object each pass keeps the delta ratios at -5; only slot 6 and the used
			// share in slot 12 change with the version.
			assertRow("DB01", -5, -5, -5, -5, -5, 1024, nowaits[i], 95, 80, 75, 60, 99.95, usedPct[i]);
		}
	}

	@Test
	public void sgaComponentsAreSummedPerInstanceWhateverTheirCount() throws Exception
	{
		sql("SGA5", "INSERT INTO GV$SGA_DYNAMIC_COMPONENTS VALUES (1, 'shared io pool', 268435456)");
		test("SGA5", "manager").computeMeasures(new Hashtable());
		// The added 256 MB pool lifts DB01 from 1024 to 1280 MB, and from 25 to 31.25 percent of
		// the same 4096 MB.
		assertRow("DB01", -5, -5, -5, -5, -5, 1280, 98, 95, 80, 75, 60, 99.95, 31.25);
		assertRow("DB02", -5, -5, -5, -5, -5, 768, 95, 97.5, 90, 60, 50, 99.96, 20);
	}

	@Test
	public void aFailedRatioQueryReadsMinusFiveAndLeavesTheOtherSlots() throws Exception
	{
		// division by zero in the non-parse CPU query
		sql("SGA6", "UPDATE GV$SYSSTAT SET VALUE = 0 WHERE NAME = 'CPU used by this session' AND INST_ID = 1");
		test("SGA6", "manager").computeMeasures(new Hashtable());
		assertRow("DB01", -5, -5, -5, -5, -5, 1024, 98, 95, 80, 75, 60, -5, 25);
	}

	@Test
	public void wrongPasswordReportsNothing()
	{
		OraRacSgaTest test = test("SGA4", "wrong");
		test.computeMeasures(new Hashtable());
		assertTrue(rows.isEmpty());
		// A failed logon stores no counters for a later delta run.
		assertTrue(test.prevhash.isEmpty());
		assertEquals(null, ConnectionManager.getOraServiceConn("test", "127.0.0.1", "1521", "SGA4", "system", "wrong", false));
	}
}
