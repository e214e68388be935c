package unnamed;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * The thread OraRacSqlNetTest starts and polls. It logs on to the test's server, runs the test's
 * query and keeps each row's name and value, sets the test's availability and timing fields (times
 * in seconds) and then sets done.
 */
public class OraRacSqlNetHelper extends Thread
{
	public ArrayList names = new ArrayList();
	public ArrayList values = new ArrayList();
	public volatile boolean done = false;
	private OraRacSqlNetTest test;

	public OraRacSqlNetHelper(OraRacSqlNetTest test)
	{
		this.test = test;
		setDaemon(true);
		start();
	}

	public void run()
	{
		Connection conn = null;
		try
		{
			long start = System.currentTimeMillis();
			conn = ConnectionManager.getOraClstrConn(test.entity, test.targetHost, test.portNo, test.oraSid, test.service, test.serviceName, test.userName, test.userPasswd, test.debug);
			long connected = System.currentTimeMillis();
			if (conn == null)
			{
				test.dbConnAvailable = 0;
				return;
			}
			test.dbConnAvailable = 100;
			test.dbConnTime = (connected - start) / 1000.0;
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(test.queryStmt);
			int rows = 0;
			for (; rs.next(); rows++)
			{
				names.add(rs.getString(1));
				values.add(new Double(rs.getDouble(2)));
			}
			long end = System.currentTimeMillis();
			test.qryProAvailable = 100;
			test.qryExeTime = (end - connected) / 1000.0;
			test.noOfRecords = rows;
			test.availability = 100;
			test.responseTime = (end - start) / 1000.0;
		}
		catch (Exception e)
		{
			test.qryProAvailable = 0;
			test.logToErrorFile("Error :", "OraRacSqlNetHelper query failed for " + test.targetHost, e.toString());
		}
		finally
		{
			try
			{
				if (conn != null)
				{
					conn.close();
				}
			}
			catch (Exception e)
			{
			}
			done = true;
		}
	}
}
