// Stand-in: the SAP system behind the JCo stand-in, which can't be had here. It holds the qRFC
// queues of a plain data file (the system property sap.qrfc.queues, else
// stubs/sap_qrfc_queues.txt under the working directory), read again on every call, and runs the
// queue overview function modules TRFC_QOUT_OVERVIEW and TRFC_QIN_OVERVIEW on them. It accepts
// one logon: user RFC_MONITOR, password secret.
package com.sap.mw.jco;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class SapSystem
{
	/**
	 * The columns of a data file line after the direction (OUT or IN), separated by "|".
	 */
	private static final String[] COLUMNS = {"MANDT", "QNAME", "DEST", "QDEEP", "QSTATE", "FDATE", "FTIME", "LDATE", "LTIME", "QLOCKCNT", "QRFCUSER", "QRFCFNAM", "RETRYNR", "ERRMESS"};
	private static final String[] QTABLE = {"QNAME", "DEST", "QLOCKCNT", "QRFCUSER", "QRFCFNAM", "RETRYNR", "ERRMESS"};
	private static final String[] QVIEW = {"MANDT", "QDEEP", "QSTATE", "FDATE", "FTIME", "LDATE", "LTIME"};

	/**
	 * The queue direction a function module reads, null for a function the system has not.
	 */
	private static String direction(String function)
	{
		if ("TRFC_QOUT_OVERVIEW".equals(function))
		{
			return "OUT";
		}
		return "TRFC_QIN_OVERVIEW".equals(function) ? "IN" : null;
	}

	static boolean hasFunction(String function)
	{
		return direction(function) != null;
	}

	static void logon(String user, String password)
	{
		if (!"RFC_MONITOR".equals(user) || !"secret".equals(password))
		{
			throw new JCO.Exception("Name or password is incorrect (repeat logon)");
		}
	}

	/**
	 * Fills QTABLE and QVIEW with one row a queue of the function's direction, limited to the
	 * CLIENT import parameter unless it is "*".
	 */
	static void execute(JCO.Function function)
	{
		String direction = direction(function.getName());
		Object client = function.getImportParameterList().getValue("CLIENT");
		JCO.Table qtable = new JCO.Table(QTABLE);
		JCO.Table qview = new JCO.Table(QVIEW);
		String file = System.getProperty("sap.qrfc.queues", "stubs/sap_qrfc_queues.txt");
		Iterator lines;
		try
		{
			lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8).iterator();
		}
		catch (IOException e)
		{
			throw new JCO.Exception("Cannot read the queue data " + file + ": " + e);
		}
		while (lines.hasNext())
		{
			String line = ((String) lines.next()).trim();
			if (line.length() == 0 || line.startsWith("#"))
			{
				continue;
			}
			String[] values = line.split("\\|", COLUMNS.length + 1);
			if (!values[0].trim().equalsIgnoreCase(direction))
			{
				continue;
			}
			if (values.length <= COLUMNS.length)
			{
				throw new JCO.Exception("A queue line of " + file + " lacks columns: " + line);
			}
			Map row = new HashMap();
			for (int i = 0; i < COLUMNS.length; i++)
			{
				row.put(COLUMNS[i], values[i + 1].trim());
			}
			if (client == null || "*".equals(client) || client.equals(row.get("MANDT")))
			{
				qtable.appendRow(row);
				qview.appendRow(row);
			}
		}
		function.getTableParameterList().setValue(qtable, "QTABLE");
		function.getTableParameterList().setValue(qview, "QVIEW");
	}
}
