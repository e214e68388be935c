/*
 * Runs AsAbapQrfcJco2Test with report captured per direction and createFunction able to return
 * null for one named function. Queue rows come from the file named by the sap.qrfc.queues
 * property, or from the shipped data when it is cleared. Each queue is one pipe-separated line,
 * and its depth field is read as hexadecimal. The tests check the eleven measures per direction,
 * the detail tables built per direction, the cutoff rules, the -5 values for a missing direction
 * and the logging of a bad logon.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sap.mw.jco.JCO;

public class AsAbapQrfcJco2TestTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This maps each direction (OutBound, InBound, All) to the last values reported for it.
	 */
	private final Map rows = new HashMap();

	@Before
	public void setUp()
	{
		System.setProperty("install.dir", tmp.getRoot().getPath());
		// With the property cleared, the test reads its shipped queue data.
		System.clearProperty("sap.qrfc.queues");
	}

	@After
	public void tearDown()
	{
		System.clearProperty("install.dir");
		System.clearProperty("sap.qrfc.queues");
	}

	/**
	 * missing names a function for which createFunction returns null. null leaves every function
	 * in place.
	 */
	private AsAbapQrfcJco2Test newTest(String password, final String missing, String... more)
	{
		List args = new ArrayList(Arrays.asList("-host", "127.0.0.1", "-sysnr", "00", "-client", "800", "-user", "RFC_MONITOR", "-password", password));
		args.addAll(Arrays.asList(more));
		return new AsAbapQrfcJco2Test((String[]) args.toArray(new String[0]))
		{
			protected void report(String descriptor, List values)
			{
				rows.put(descriptor, values);
			}

			public JCO.Function createFunction(String name)
			{
				return name.equals(missing) ? null : super.createFunction(name);
			}
		};
	}

	private void data(String... lines) throws Exception
	{
		File file = tmp.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		// Later calls read queue rows from this file because the property now points at it.
		System.setProperty("sap.qrfc.queues", file.getPath());
	}

	/** An outbound queue that starts at midnight and was last touched at ltime. */
	private static String q(String state, String deep, String ltime, String dest, String err)
	{
		// The date and start time are fixed, so ltime alone sets how long the queue has been
		// untouched. The depth field comes fifth and the state sixth.
		return "OUT|800|Q_" + state + "|" + dest + "|" + deep + "|" + state + "|2024-05-02|00:00:00|2024-05-02|" + ltime + "|0|U|F|0|" + err;
	}

	private static List d(double... values)
	{
		List list = new ArrayList();
		for (int i = 0; i < values.length; i++)
		{
			list.add(new Double(values[i]));
		}
		return list;
	}

	@Test
	public void computeMeasuresReportsBothDirectionsAndAllFromTheShippedQueues()
	{
		AsAbapQrfcJco2Test test = newTest("secret", null);
		test.computeMeasures(new Hashtable());
		assertEquals(3, rows.size());
		assertEquals(d(66, 10, 5, 1, 1, 1, 1, 1, 1, 1, 1), rows.get("OutBound"));
		assertEquals(d(27, 6, 3, 1, 0, 0, 1, 0, 1, 0, 1), rows.get("InBound"));
		// The All values are the sums of the two directions, for example 66 + 27 = 93.
		assertEquals(d(93, 16, 8, 2, 1, 1, 2, 1, 2, 1, 2), rows.get("All"));
		String sysfail = (String) ((List) test.asAbapQrfcSysFailHashtable.get("OutBound")).get(0);
		assertTrue(sysfail, sysfail.startsWith("\"800\"~!~XBQ_ORDERS_01~!~ERPCLNT800~!~1A~!~"));
		assertEquals(2, ((List) test.asAbapQrfcLongDurationHashtable.get("OutBound")).size());
	}

	@Test
	public void countsStatesBlockedQueuesAndHexDepthAndReplacesAngleBrackets() throws Exception
	{
		data(q("SYSFAIL", "1A", "00:01:00", "DEST<A>", "lock <X> failed"), q("SYSLOAD", "F", "00:01:00", "D", ""),
				q("CPICERR", "1", "00:01:00", "D", ""), q("STOP", "1", "00:01:00", "D", ""), q("WAITSTOP", "1", "00:01:00", "D", ""),
				q("WAITING", "1", "00:01:00", "D", ""), q("WAITUPDA", "1", "00:01:00", "D", ""), q("NOSENDS", "1", "00:01:00", "D", ""),
				q("ANORETRY", "1", "00:01:00", "D", ""), q("MODIFY", "1", "00:01:00", "D", ""), q("EXECUTED", "", "00:01:00", "D", ""),
				"IN|800|Q_IN|D|100|SYSFAIL|2024-05-02|00:00:00|2024-05-02|00:01:00|0|U|F|0|");
		AsAbapQrfcJco2Test test = newTest("secret", null);
		// The depth sum 49 is hex 1A (26) plus F (15) plus eight queues of depth 1. The empty
		// depth adds nothing, and the IN line is not counted here.
		assertEquals(d(26 + 15 + 8, 11, 10, 1, 1, 1, 3, 1, 0, 0, 0), test.getQrfcInfo("TRFC_QOUT_OVERVIEW", "OutBound"));
		String[] row = ((String) ((List) test.asAbapQrfcSysFailHashtable.get("OutBound")).get(0)).split("~!~");
		// Each < becomes " 'LT' " and each > becomes " 'GT' ", so "DEST<A>" reads "DEST 'LT' A
		// 'GT' ".
		assertEquals("DEST 'LT' A  'GT' ", row[2]);
		assertEquals("lock  'LT' X  'GT'  failed", row[10]);
		assertEquals(3, ((List) test.asAbapQrfcWaitingHashtable.get("OutBound")).size());
	}

	@Test
	public void cutoffsAreStrictABadOneIsOneHourAndTimesDoNotCarryToLaterRows() throws Exception
	{
		data(q("READY", "1", "01:00:00", "D", ""), q("READY", "1", "01:00:01", "D", ""), q("READY", "1", "00:10:00", "D", ""),
				q("RUNNING", "1", "02:00:00", "D", ""), q("RUNNING", "1", "02:00:01", "D", ""),
				q("EXECUTED", "1", "02:00:01", "D", ""), q("EXECUTED", "1", "02:00:00", "D", ""));
		// "one" is not a number, so the ready cutoff falls back to one hour. The running cutoff is
		// two hours.
		AsAbapQrfcJco2Test test = newTest("secret", null, "-longReadyCutoff(hrs)", "one", "-longRunningCutoff(hrs)", "2");
		List measures = test.getQrfcInfo("TRFC_QOUT_OVERVIEW", "OutBound");
		// Cutoffs are strict: 01:00:00 is not past one hour but 01:00:01 is, so each of the last
		// three measures counts one queue.
		assertEquals(d(1, 1, 1), measures.subList(8, 11));
		List ready = (List) test.asAbapQrfcLongReadyHashtable.get("OutBound");
		assertEquals("-", ((String) ready.get(0)).split("~!~")[11]);
		// 3601000 ms is one hour and one second since midnight.
		assertEquals("3601000.0", ((String) ready.get(1)).split("~!~")[11]);
		// The 00:10:00 row comes after a long row yet shows "-", so a time is not carried over to
		// the next row.
		assertEquals("-", ((String) ready.get(2)).split("~!~")[11]);
		List running = (List) test.asAbapQrfcLongRunningHashtable.get("OutBound");
		assertEquals("7201000.0", ((String) running.get(1)).split("~!~")[12]);
		List executed = (List) test.asAbapQrfcLongDurationHashtable.get("OutBound");
		assertEquals("-", ((String) executed.get(1)).split("~!~")[12]);
	}

	@Test
	public void aMissingDirectionGetsMinusFiveAndAWrongLogonIsLogged() throws Exception
	{
		List minusFive = d(-5, -5, -5, -5, -5, -5, -5, -5, -5, -5, -5);
		newTest("secret", "TRFC_QOUT_OVERVIEW").computeMeasures(new Hashtable());
		// Without the outbound function, OutBound and All report -5 for every measure, while
		// InBound still reports its own values.
		assertEquals(minusFive, rows.get("OutBound"));
		assertEquals(minusFive, rows.get("All"));
		assertEquals(d(27, 6, 3, 1, 0, 0, 1, 0, 1, 0, 1), rows.get("InBound"));

		rows.clear();
		// A wrong password fails the logon, so all three directions get -5 and the SAP error text
		// goes to logs/error_log.
		newTest("wrong", null).computeMeasures(new Hashtable());
		assertEquals(minusFive, rows.get("OutBound"));
		assertEquals(minusFive, rows.get("InBound"));
		assertEquals(minusFive, rows.get("All"));
		String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "logs/error_log").toPath()));
		assertTrue(log, log.contains("Name or password is incorrect"));
	}
}
