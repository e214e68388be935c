/*
 * Checks the row OraRacSqlNetTest reports. Slot 0 is availability, slot 1 is non-negative when
 * connected and -5 when not, and slots 2 and 3 are bytes sent and received per second in
 * thousands. The rates come from V$SYSSTAT deltas over an interval the test fixes at 60 seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class OraRacSqlNetTestTest
{
	private List row;

	/**
	 * A test whose intervals after the first are 60 seconds.
	 */
	private OraRacSqlNetTest test(String sid, String password)
	{
		return new OraRacSqlNetTest(new String[] { "-host", "127.0.0.1", "-port", "1521", "-sid", sid, "-user", "system", "-password", password })
		{
			public void initTest()
			{
				super.initTest();
				// Leaves a negative interval alone and sets any other to 60, so the byte deltas
				// are divided by 60.
				if (timeSinceLastTest >= 0)
				{
					timeSinceLastTest = 60;
				}
			}

			protected void report(String descriptor, List values)
			{
				row = values;
			}
		};
	}

	private void assertRates(double sent, double received)
	{
		assertEquals(100.0, row.get(0));
		assertEquals(sent, row.get(2));
		assertEquals(received, row.get(3));
	}

	@Test
	public void reportsAvailabilityThenRates() throws Exception
	{
		OraRacSqlNetTest test = test("NET1", "manager");
		test.executeTest();
		assertRates(-5.0, -5.0);
		assertTrue(((Double) row.get(1)).doubleValue() >= 0);
		OraRacSgaTestTest.sql("NET1", "UPDATE V$SYSSTAT SET VALUE = VALUE + 300000 WHERE NAME LIKE 'bytes sent%'",
			"UPDATE V$SYSSTAT SET VALUE = VALUE + 120000 WHERE NAME LIKE 'bytes received%'");
		test.executeTest();
		// 300000 bytes / 60 s / 1000 = 5.0, and 120000 bytes give 2.0.
		assertRates(5.0, 2.0);
	}

	@Test
	public void counterGoingBackStartsANewBaseline() throws Exception
	{
		OraRacSqlNetTest test = test("NET2", "manager");
		test.executeTest();
		OraRacSgaTestTest.sql("NET2", "UPDATE V$SYSSTAT SET VALUE = 100000 WHERE NAME LIKE 'bytes sent%'",
			"UPDATE V$SYSSTAT SET VALUE = VALUE + 60000 WHERE NAME LIKE 'bytes received%'");
		test.executeTest();
		// The sent counter fell to 100000, so its rate reads -5 and 100000 becomes the new base;
		// received rose by 60000, giving 1.0.
		assertRates(-5.0, 1.0);
		OraRacSgaTestTest.sql("NET2", "UPDATE V$SYSSTAT SET VALUE = VALUE + 60000 WHERE NAME LIKE 'bytes sent%'");
		test.executeTest();
		assertRates(1.0, 0.0);
	}

	@Test
	public void wrongPasswordIsUnavailable()
	{
		test("NET3", "wrong").executeTest();
		assertEquals(0.0, row.get(0));
		assertEquals(-5.0, row.get(1));
	}
}
