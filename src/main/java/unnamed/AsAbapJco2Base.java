package unnamed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import com.eg.EgDateInfo;
import com.sap.mw.jco.JCO;

/**
 * The base of the tests that read an AS ABAP server through JCo 2. Reads the SAP logon from the
 * arguments (-host, -sysnr, -client, -user, -password, -language, EN by default) and sets up a
 * client pool for this target.
 */
public abstract class AsAbapJco2Base extends GenericTest
{
	/**
	 * SAP stamps: the date without "-" and the time without ":", joined by "_".
	 */
	private static final String STAMP_PATTERN = "yyyyMMdd_HHmmss";

	protected String poolName;
	private JCO.Repository repository;

	public AsAbapJco2Base(String[] args)
	{
		super(args);
		String sysnr = param("sysnr", "");
		String client = param("client", "");
		String user = param("user", "");
		poolName = targetHost + "_" + sysnr + "_" + client + "_" + user;
		JCO.addClientPool(poolName, client, user, param("password", ""), param("language", "EN"), targetHost, sysnr);
		repository = JCO.createRepository("Repository_" + poolName, poolName);
	}

	/**
	 * A client from the pool; throws when the logon fails.
	 */
	public JCO.Client getConnection()
	{
		return JCO.getClient(poolName);
	}

	public void releaseClient(JCO.Client client)
	{
		if (client != null)
		{
			JCO.releaseClient(client);
		}
	}

	/**
	 * The function module from the repository, null when the system has none.
	 */
	public JCO.Function createFunction(String name)
	{
		return repository.getFunction(name);
	}

	/**
	 * Runs the function on the client, printing how long it took when trace is set.
	 */
	public void executeFunction(JCO.Function function, JCO.Client client, boolean trace)
	{
		long start = System.currentTimeMillis();
		client.execute(function);
		if (trace)
		{
			printOut(function.getName() + " executed in " + (System.currentTimeMillis() - start) + " ms");
		}
	}

	/**
	 * The measures of the last computeMeasures, a list per descriptor.
	 */
	protected Hashtable getMeasureHashtable()
	{
		return new Hashtable();
	}

	/**
	 * Reports each entry of getMeasureHashtable() as a row for its descriptor.
	 */
	protected void reportMeasures()
	{
		Hashtable measures = getMeasureHashtable();
		for (Iterator it = measures.keySet().iterator(); it.hasNext();)
		{
			String descriptor = (String) it.next();
			addNewMeasure(descriptor, (ArrayList) measures.get(descriptor));
		}
	}

	/**
	 * The text with every occurrence of remove taken out.
	 */
	public String removeString(String text, String remove)
	{
		return replaceAll(text, remove, "");
	}

	/**
	 * The text with every occurrence of from replaced by to, as plain text.
	 */
	public String replaceAll(String text, String from, String to)
	{
		return text.replace(from, to);
	}

	/**
	 * Milliseconds of a yyyyMMdd_HHmmss stamp, 0 when it can't be read.
	 */
	public long timeStampToMillsecond(String stamp)
	{
		try
		{
			return new SimpleDateFormat(STAMP_PATTERN).parse(stamp).getTime();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * A yyyyMMdd_HHmmss stamp in the agent's display form, the stamp itself when it can't be read.
	 */
	public String convertTimeStampForEG(String stamp)
	{
		try
		{
			return new EgDateInfo().egetDate(new SimpleDateFormat(STAMP_PATTERN).parse(stamp).getTime());
		}
		catch (Exception e)
		{
			return stamp;
		}
	}
}
