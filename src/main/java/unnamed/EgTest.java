package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.eg.EgDateInfo;
import com.eg.EgInstallInfo;

/**
 * The base of every test. Reads the agent's "-name value" arguments, logs errors and reports the
 * rows of measures. The manager that receives the rows can't be had here, so a row is printed to
 * standard output, one line a row: test, descriptor, values.
 */
public class EgTest
{
	public static String siteAndInfoSeparator = ":";

	public String targetHost = "";
	public String portNo = "";
	public String entity = "";
	public String reportingName = "";
	public String siteName = "";
	public String sid = "";
	public boolean debug = false;
	public boolean isPassive = false;
	public boolean needAgentlessDD = false;
	public long timeout = 0;
	public long measurePeriod = 300000;
	public String errorMsg = null;
	public int numOutputFields = 0;
	/**
	 * Seconds since the previous initTest(), -1 on the first.
	 */
	public double timeSinceLastTest = -1;

	/**
	 * The arguments by name, lower case, without the leading "-".
	 */
	protected Hashtable params = new Hashtable();
	private long lastTestTime = -1;
	private Map resultSets = new LinkedHashMap();

	public EgTest(String[] args)
	{
		for (int i = 0; args != null && i < args.length; i++)
		{
			if (args[i] != null && args[i].startsWith("-") && i + 1 < args.length && args[i + 1] != null)
			{
				params.put(args[i].substring(1).toLowerCase(), args[i + 1]);
				i++;
			}
		}
		targetHost = param("host", "");
		portNo = param("port", "");
		entity = targetHost + ":" + portNo;
		reportingName = param("reportingname", targetHost);
		siteName = param("sitename", "");
		String flag = param("debug", "false");
		debug = flag.equalsIgnoreCase("true") || flag.equalsIgnoreCase("yes");
		flag = param("ispassive", "false");
		isPassive = flag.equalsIgnoreCase("true") || flag.equalsIgnoreCase("yes");
		timeout = toLong(param("timeout", null), 0);
		measurePeriod = toLong(param("measureperiod", null), 300000);
	}

	/**
	 * The value given after "-name", the name matched in any case, or the default when absent.
	 */
	protected String param(String name, String defaultValue)
	{
		String value = (String) params.get(name.toLowerCase());
		return value == null ? defaultValue : value;
	}

	private static long toLong(String text, long defaultValue)
	{
		try
		{
			return Long.parseLong(text.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public void initTest()
	{
		long now = System.currentTimeMillis();
		timeSinceLastTest = lastTestTime < 0 ? -1 : (now - lastTestTime) / 1000.0;
		lastTestTime = now;
	}

	public void addValueToResultSet(String index, int field, double value)
	{
		TreeMap row = (TreeMap) resultSets.get(index);
		if (row == null)
		{
			row = new TreeMap();
			resultSets.put(index, row);
		}
		row.put(new Integer(field), new Double(value));
	}

	/**
	 * Reports every row added since the last report and clears them.
	 */
	public void updateAllResultSets()
	{
		for (Iterator it = resultSets.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			report((String) entry.getKey(), new ArrayList(((TreeMap) entry.getValue()).values()));
		}
		resultSets.clear();
	}

	/**
	 * Hands one row of measures to the manager: here it is printed.
	 */
	protected void report(String descriptor, List values)
	{
		StringBuilder line = new StringBuilder(getClass().getSimpleName()).append(" | ").append(descriptor);
		for (int i = 0; i < values.size(); i++)
		{
			line.append(" | ").append(values.get(i));
		}
		System.out.println(line);
	}

	public void printOut(String message)
	{
		System.out.println(new EgDateInfo().egetDate(System.currentTimeMillis()) + " " + getClass().getSimpleName() + ": " + message);
	}

	/**
	 * Appends a dated line to logs/error_log under the install dir.
	 */
	public void logToErrorFile(String level, String target, String message)
	{
		File file = new File(EgInstallInfo.getInstallDir() + "logs" + File.separator + "error_log");
		file.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(file, true)))
		{
			out.println(new EgDateInfo().egetDate(System.currentTimeMillis()) + " " + level + " " + getClass().getSimpleName() + " " + target + " " + message);
		}
		catch (IOException e)
		{
			System.err.println("Cannot write the error log: " + e);
		}
	}
}
