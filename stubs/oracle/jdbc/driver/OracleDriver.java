// Stand-in: Oracle's JDBC driver, which speaks only to an Oracle server, and none can be had here.
// It takes jdbc:oracle:thin:@host:port:SID and jdbc:oracle:thin:@//host:port/SERVICE URLs and hands
// the SQL to an in-memory H2 database in Oracle mode named after the SID or service, seeded on
// first use from OracleSeed.sql beside this file, or from the script file that the system property
// oracle.seed names. The user and password are checked against the
// seed's LOGINS table; a wrong pair fails like Oracle's ORA-01017.
package oracle.jdbc.driver;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

public class OracleDriver implements Driver
{
	private static final String PREFIX = "jdbc:oracle:thin:@";
	private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@(?://[^:/]+:\\d+/|[^:/]+:\\d+:)([\\w.$#]+)");
	private static final Set<String> seeded = new HashSet<String>();

	static
	{
		try
		{
			DriverManager.registerDriver(new OracleDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
		{
			return null;
		}
		// @//host:port/SERVICE or @host:port:SID; the database is named after the SID or service
		Matcher m = URL.matcher(url);
		if (!m.matches())
		{
			throw new SQLException("Invalid Oracle URL specified: " + url);
		}
		Properties h2 = new Properties();
		h2.put("user", "sa");
		h2.put("password", "");
		Connection conn = new org.h2.Driver().connect("jdbc:h2:mem:" + m.group(1) + ";MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1", h2);
		try
		{
			seed(conn, m.group(1));
			PreparedStatement st = conn.prepareStatement("SELECT COUNT(*) FROM LOGINS WHERE USERNAME = UPPER(?) AND PASSWORD = ?");
			st.setString(1, info.getProperty("user"));
			st.setString(2, info.getProperty("password"));
			ResultSet rs = st.executeQuery();
			rs.next();
			if (rs.getInt(1) == 0)
			{
				throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
			}
			st.close();
			return conn;
		}
		catch (SQLException e)
		{
			conn.close();
			throw e;
		}
	}

	private static void seed(Connection conn, String name) throws SQLException
	{
		synchronized (seeded)
		{
			if (seeded.contains(name))
			{
				return;
			}
			String file = System.getProperty("oracle.seed");
			try (Reader script = new InputStreamReader(file != null ? new FileInputStream(file) : OracleDriver.class.getResourceAsStream("OracleSeed.sql"), "UTF-8"))
			{
				RunScript.execute(conn, script);
			}
			catch (java.io.IOException e)
			{
				throw new SQLException("Cannot read the seed script", e);
			}
			seeded.add(name);
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
