package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

/**
 * Opens the Oracle tests' JDBC connections through the Oracle driver, by SID or by service name.
 * A logon that fails is logged and gives null.
 */
public class ConnectionManager
{
	private static final String DRIVER = "oracle.jdbc.driver.OracleDriver";
	private static final Logger logger = LoggerFactory.getLogger(ConnectionManager.class.getName());

	public static Connection getConnection(String entity, String host, String port, String sid, String user, String password, boolean debug)
	{
		return connect(entity, "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid, user, password, debug);
	}

	public static Connection getOraServiceConn(String entity, String host, String port, String serviceName, String user, String password, boolean debug)
	{
		return connect(entity, "jdbc:oracle:thin:@//" + host + ":" + port + "/" + serviceName, user, password, debug);
	}

	/**
	 * Connects by service name when useService is set, else by SID.
	 */
	public static Connection getOraClstrConn(String entity, String host, String port, String sid, boolean useService, String serviceName, String user, String password, boolean debug)
	{
		if (useService)
		{
			return getOraServiceConn(entity, host, port, serviceName, user, password, debug);
		}
		return getConnection(entity, host, port, sid, user, password, debug);
	}

	/**
	 * The server's major version (Integer) and whether it is a container database ("true" or
	 * "false"; only 12 and later can be one), or null when it can't be read.
	 */
	public static ArrayList checkOracleVersion(String entity, String host, String port, String sid, String user, String password, boolean debug)
	{
		Connection conn = getConnection(entity, host, port, sid, user, password, debug);
		if (conn == null)
		{
			return null;
		}
		try
		{
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select version from v$instance");
			rs.next();
			int major = Integer.parseInt(rs.getString(1).trim().split("\\.")[0]);
			String cdb = "false";
			if (major >= 12)
			{
				rs = st.executeQuery("select cdb from v$database");
				if (rs.next() && "YES".equalsIgnoreCase(rs.getString(1)))
				{
					cdb = "true";
				}
			}
			ArrayList result = new ArrayList();
			result.add(new Integer(major));
			result.add(cdb);
			return result;
		}
		catch (Exception e)
		{
			logger.error("Oracle version check failed for {}: {}", entity, e.toString());
			return null;
		}
		finally
		{
			close(conn);
		}
	}

	private static Connection connect(String entity, String url, String user, String password, boolean debug)
	{
		try
		{
			Class.forName(DRIVER);
			if (debug)
			{
				logger.info("Connecting to {} for {}", url, entity);
			}
			return DriverManager.getConnection(url, user, password);
		}
		catch (Exception e)
		{
			logger.error("Connection to {} failed for {}: {}", url, entity, e.toString());
			return null;
		}
	}

	private static void close(Connection conn)
	{
		try
		{
			conn.close();
		}
		catch (Exception e)
		{
		}
	}
}
