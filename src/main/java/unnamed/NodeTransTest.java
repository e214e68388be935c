package unnamed;

import com.eg.EgDateInfo;
import com.eg.apm.AgentNodeSocketServer;
import com.eg.apm.BTMOffloadAPMSocketConfiguration;
import com.eg.jtm.MsSqlDatabaseInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds the transactions the Node.js agents send to the NodeJS offload socket, per descriptor
 * (info), until NodeTransTest_DD turns them into detail lines once a measure period.
 */
public class NodeTransTest extends EgTest
{
	/**
	 * The test the NodeJS workers hand their records to.
	 */
	private static NodeTransTest current;

	/**
	 * info -> the lists all, slow, error, stalled (URL field lists) and external (flat lists of
	 * four ids and the calls).
	 */
	private HashMap records = new LinkedHashMap();
	private HashMap sessionUsers = new HashMap();

	public NodeTransTest(String[] args)
	{
		super(args);
		current = this;
	}

	/**
	 * Hands one agent record to the current test; false when there is none or the record is not
	 * one it knows.
	 */
	public static boolean handRecord(JSONObject record)
	{
		NodeTransTest test = current;
		return test != null && test.addRecord(record);
	}

	/**
	 * Holds a url, external or session record; false for anything else.
	 */
	public synchronized boolean addRecord(JSONObject record)
	{
		Object type = record.get("type");
		Object info = record.get("info");
		if ("session".equals(type) && record.get("session") != null && record.get("user") != null)
		{
			sessionUsers.put(String.valueOf(record.get("session")), String.valueOf(record.get("user")));
			return true;
		}
		if ("url".equals(type) && info != null && record.get("fields") instanceof JSONArray)
		{
			int state = Arrays.asList("healthy", "slow", "error", "stalled").indexOf(record.get("state"));
			if (state < 0)
				return false;
			ArrayList fields = texts((JSONArray) record.get("fields"));
			lists(String.valueOf(info), 0).add(fields);
			if (state > 0)
				lists(String.valueOf(info), state).add(fields);
			return true;
		}
		if ("external".equals(type) && info != null && record.get("ids") instanceof JSONArray
				&& ((JSONArray) record.get("ids")).size() == 4 && record.get("calls") instanceof JSONArray)
		{
			ArrayList entry = texts((JSONArray) record.get("ids"));
			ArrayList calls = new ArrayList();
			for (Iterator it = ((JSONArray) record.get("calls")).iterator(); it.hasNext();)
				calls.add(new StringBuffer(String.valueOf(it.next())));
			entry.add(calls);
			lists(String.valueOf(info), 4).add(entry);
			return true;
		}
		return false;
	}

	private static ArrayList texts(JSONArray values)
	{
		ArrayList texts = new ArrayList();
		for (Iterator it = values.iterator(); it.hasNext();)
			texts.add(String.valueOf(it.next()));
		return texts;
	}

	private List lists(String info, int kind)
	{
		List[] held = (List[]) records.get(info);
		if (held == null)
		{
			held = new List[5];
			for (int i = 0; i < held.length; i++)
				held[i] = new ArrayList();
			records.put(info, held);
		}
		return held[kind];
	}

	private synchronized ArrayList copy(String info, int kind)
	{
		List[] held = (List[]) records.get(info);
		return held == null ? new ArrayList() : new ArrayList(held[kind]);
	}

	public ArrayList getAllURLDetails(String info)
	{
		return copy(info, 0);
	}

	public ArrayList getSlowURLDetails(String info)
	{
		return copy(info, 1);
	}

	public ArrayList getErrorURLDetails(String info)
	{
		return copy(info, 2);
	}

	public ArrayList getStalledURLDetails(String info)
	{
		return copy(info, 3);
	}

	public ArrayList getExternalCallDetails(String info)
	{
		return copy(info, 4);
	}

	public synchronized HashMap getSessionUserMapping()
	{
		return new HashMap(sessionUsers);
	}

	public synchronized void clearSessionUserMapping()
	{
		sessionUsers.clear();
	}

	/**
	 * The server type, host, port and database of a JDBC URL: read for SQL Server URLs, an empty
	 * table for others.
	 */
	public Hashtable DataBaseInfo(String jdbcUrl)
	{
		if (jdbcUrl != null && jdbcUrl.toLowerCase().startsWith("jdbc:") && jdbcUrl.toLowerCase().indexOf("sqlserver://") > 0)
			return new MsSqlDatabaseInfo(jdbcUrl, "MS_sql_server").getDBInfo();
		return new Hashtable();
	}

	/**
	 * Calls the DD methods for each info that received records, then drops that info's records.
	 * Each info gets its own DD object, so the lines of a failed call go with it.
	 */
	public void uploadDetails() throws Exception
	{
		String host = InetAddress.getLocalHost().getHostName();
		String time = new EgDateInfo().egetDate(System.currentTimeMillis());
		List infos;
		synchronized (this)
		{
			infos = new ArrayList(records.keySet());
		}
		for (int i = 0; i < infos.size(); i++)
		{
			String info = (String) infos.get(i);
			NodeTransTest_DD dd = new NodeTransTest_DD("NodeTransTest");
			synchronized (this)
			{
				try
				{
					dd.Healthy_percentage_dd("Healthy_percentage_dd", "Healthy_percentage", targetHost, reportingName, portNo, siteName, info, host, time, "-", this);
					dd.Slow_percentage_dd("Slow_percentage_dd", "Slow_percentage", targetHost, reportingName, portNo, siteName, info, host, time, "-", this);
					dd.Error_percentage_dd("Error_percentage_dd", "Error_percentage", targetHost, reportingName, portNo, siteName, info, host, time, "-", this);
					dd.Stalled_percentage_dd("Stalled_percentage_dd", "Stalled_percentage", targetHost, reportingName, portNo, siteName, info, host, time, "-", this);
					dd.All_urls_count_dd("All_urls_count_dd", "All_urls_count", targetHost, reportingName, portNo, siteName, info, host, time, "-", this);
					dd.Slow_urls_avg_time_dd("Slow_urls_avg_time_dd", "Slow_urls_avg_time", targetHost, reportingName, portNo, siteName, info, host, time, "-", this);
				}
				catch (Exception e)
				{
					logToErrorFile("ERROR", info, "The details of " + info + " could not be uploaded: " + e);
				}
				records.remove(info);
			}
		}
	}

	/**
	 * Starts the NodeJS offload server with the settings of eg_tests.ini and uploads the details
	 * once every measure period. Arguments: -host, -port, -measurePeriod (ms).
	 */
	public static void main(String[] args) throws Exception
	{
		NodeTransTest test = new NodeTransTest(args);
		AgentNodeSocketServer.startServer(new BTMOffloadAPMSocketConfiguration());
		if (!AgentNodeSocketServer.isSocketServerStarted())
		{
			System.err.println("The NodeJS offload server did not start; see the settings in config/eg_tests.ini");
			System.exit(1);
		}
		while (true)
		{
			Thread.sleep(test.measurePeriod);
			test.uploadDetails();
		}
	}
}
