/*
 * Extracts the server name, port and database name from a SQL Server JDBC URL and returns them in
 * a table for reporting. getDBInfo drives parseUrl, which lowercases the URL and dispatches by
 * prefix. The plain and Microsoft prefixes go to the native parser, jTDS goes to its own parser,
 * and WebLogic and DataDirect go to the shared WebLogic parser in the base class with 1433 as the
 * default port. Each parser writes into the inherited fields and the isCluster, virtualIP and
 * isParsingFailure flags, which getDBInfo reads afterwards.
 */
package com.eg.jtm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class MsSqlDatabaseInfo extends BaseDatabaseInfo
{
	private static final String URL_PREFIX = "jdbc:sqlserver://";
	private static final String JTDS_URL_PREFIX = "jdbc:jtds:sqlserver://";
	private static final String MICROSOFT_URL_PREFIX = "jdbc:microsoft:sqlserver://";
	private static final String WEBLOGIC_URL_PREFIX = "jdbc:weblogic:sqlserver://";
	private static final String DATADIRECT_URL_PREFIX = "jdbc:datadirect:sqlserver://";
	    
	private static final String DEFAULT_PORT = "1433";   
	
	@SuppressWarnings("unused")
	private List<HashMap<String,String>> hostList = null;

	private static final String CLUSTERNAME="clustername";
	private static final String NAMEDPIPE="namedpipe";
	
	/**
	 * Set by an alternateservers property on the WebLogic/DataDirect path or by a clustername
	 * property on the jTDS path; it makes getDBInfo report the cluster server type.
	 */
	private boolean isCluster=false;
	
	/**
	 * Value of a jTDS clustername property; when set, getDBInfo reports it as the server name
	 * instead of the parsed host.
	 */
	private String virtualIP = null; 
	
	public MsSqlDatabaseInfo(String jdbcUrl,String dbType) 
	{
		super(jdbcUrl, dbType);
	}
	
	/**
	 * Parses the URL on every call, writing into the same fields, and then fills a table keyed
	 * SERVERTYPE, SERVERNAME, DATABASENAME and PORTNUMBER from them.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, String> getDBInfo()
	{
		parseUrl(); 
		
		Hashtable result = new Hashtable();
		result.put("SERVERTYPE", dbType);

		//sql cluster service
		if(isCluster)
			result.put("SERVERTYPE","Sql_cluster_service");
		
		// A cluster keeps its cluster server type even when parsing fails. An unreadable URL is
		// reported whole as the server name, with dashes for the rest; a null URL as a dash.
		if (this.isParsingFailure) 
		{
			result.put("SERVERNAME", jdbcUrl == null ? "-" : jdbcUrl); 
			result.put("DATABASENAME", "-");
			result.put("PORTNUMBER", "-");
		}
		else if (this.hostName == null || this.portNo == null) 
		{ 
			// Reached when a parse path left host or port unset without flagging a failure; the
			// raw URL is then shown as the server name.
			result.put("SERVERNAME", jdbcUrl); 
			result.put("DATABASENAME", "-");
			result.put("PORTNUMBER", "-");
		}
		else 
		{
			//if it's a cluster - use virtual IP
			if(isCluster && virtualIP!=null)
				this.hostName=virtualIP;
			// For a jTDS cluster the host field now holds the virtual IP from clustername, while a
			// cluster flagged only by alternateservers keeps its parsed host.
			result.put("SERVERNAME", this.hostName);
			result.put("DATABASENAME", this.databaseName);
			result.put("PORTNUMBER", this.portNo);
		}
		
		return result; 
	}
	 
	/**
	 * Chooses a parser by prefix; an unknown prefix or any exception thrown during parsing becomes
	 * a parse failure rather than propagating to getDBInfo.
	 */
	private void parseUrl()
	{ 
		String leadingURL = null;
		if (this.jdbcUrl == null)
		{
			DataBaseUtils.logger.warn(new StringBuilder().append("[").append(this.dbType).append(" - parseUrl] jdbcUrl must not be null").toString() );
			this.isParsingFailure = true;
			return;
		}
		  
		try 
		{
			// Lowercasing first lets the prefix checks and the lowercase property keys match
			// whatever case the URL uses, but host and database names are then reported in
			// lowercase too.
			leadingURL = this.jdbcUrl.toLowerCase();
			StringMaker maker = new StringMaker(leadingURL);
	
			if (leadingURL.startsWith(URL_PREFIX)) 
			{
				maker.after(URL_PREFIX);
		        parseUrl(maker);
			} 
			else if (leadingURL.startsWith(JTDS_URL_PREFIX))
		    {
				maker.after(JTDS_URL_PREFIX);
		        parseJtdsUrl(maker);
		    } 
			else if (leadingURL.startsWith(MICROSOFT_URL_PREFIX)) 
		    {
				maker.after(MICROSOFT_URL_PREFIX);
		        parseUrl(maker);
		    } 
			else if (leadingURL.startsWith(WEBLOGIC_URL_PREFIX)) 
		    {
				maker.after(WEBLOGIC_URL_PREFIX);
		        parseWeblogicConnectionUrl(maker, DEFAULT_PORT);
		    } 
			else if (leadingURL.startsWith(DATADIRECT_URL_PREFIX))
		    {
				maker.after(DATADIRECT_URL_PREFIX);
		        parseWeblogicConnectionUrl(maker, DEFAULT_PORT);
		    }
			else 
		    { 
				this.isParsingFailure = true; 
		    }
		} 
	    catch (Exception e) 
		{
			DataBaseUtils.logger.warn(new StringBuilder().append("[").append(this.dbType).append(" - parseUrl] Exception occured while parsing JDBC Url :").append(this.jdbcUrl).toString() );
		    this.isParsingFailure = true; 
		}

	    // Runs even after a failure, so databaseName is '-' rather than null whenever no database
	    // was found.
	    if (this.databaseName == null) 
	    {
	    	this.databaseName = "-";
	    }

	    DataBaseUtils.logger.debug(new StringBuilder().append("[").append(this.dbType).append(" -parseUrl] hostName :").append(this.hostName).append(" portNo :").append(this.portNo).append(" databaseName :").append(this.databaseName).toString());

	}
	
	/**
	 * Replaces the base version on the WebLogic and DataDirect paths. Here only databasename and
	 * database name the database, and alternateservers marks a cluster without supplying a virtual
	 * IP. Defaults for host and port still apply only after all properties are read.
	 */
	@Override
	protected void parseProperty(String propertyString, String defaultPortNo)
	{
		if (propertyString == null) 
		{
			DataBaseUtils.logger.warn(new StringBuilder().append("[").append(this.dbType).append(" - parseProperty] propertyString is null for the URL :").append(this.jdbcUrl).toString() );
		      return;
	    }
		
		PropertyTokenizer pt = new PropertyTokenizer(propertyString);
	    pt.parse();
	    ArrayList propertyNameList = pt.getPropertyNames();
	    if ((propertyNameList != null) && (propertyNameList.size() > 0))
	    {
	    	Hashtable properties = pt.getAllPropertyKeyValues();
	    	for (int i = 0; i < propertyNameList.size(); i++)
	    	{
	    		String propName = (String)propertyNameList.get(i);
	    		if ((propName.equals("databasename")) || (propName.equals("database")))
	    		{
	    			this.databaseName = ((String)properties.get(propName));
	    		}
	    		else if (propName.equals("portnumber"))
	    		{
	    			this.portNo = ((String)properties.get(propName)); 
	    		}
	    		else if (propName.equals("servername"))
	    		{
	    			this.hostName = ((String)properties.get(propName));  
	    		} 
	    		else if (propName.equals(ALTERNATESERVERS))
	    		{
	    			this.isCluster=true;
	    		}  
	        }
	    } 

	    if (this.hostName == null) 
	    {
	    	this.hostName = LOCAL_HOST;
	    }

	    if (this.portNo == null) 
	    {
	    	this.portNo = defaultPortNo;
	    }
	}
	
	/**
	 * Reads the text before the first ';' as host, optional port and optional '/database', and the
	 * rest as properties that can override those values.
	 */
	private void parseUrl(StringMaker sQLServerConnectionUrlMaker)
	{ 
		String hostAndPortAndDataBaseString = null;
		String propertyString = null;;
		 
		DataBaseUtils.logger.debug(new StringBuilder().append("[").append(this.dbType).append("- parseUrl] Maker :").append(sQLServerConnectionUrlMaker).toString() );
		 
		hostAndPortAndDataBaseString = sQLServerConnectionUrlMaker.after("//").before(';').value();
		 
		propertyString = sQLServerConnectionUrlMaker.next().value();
		     
		DataBaseUtils.logger.debug(new StringBuilder().append("[").append(this.dbType).append(" - parseUrl]  hostAndPortAndDataBaseString : ").append(hostAndPortAndDataBaseString).append("  maker :").append(sQLServerConnectionUrlMaker).append(" PropertyString :").append(propertyString).toString() );

	    String ipPortString = null;
	    	 
	    // For example, 'db\inst:1500/sales' gives the database 'sales' and leaves 'db\inst:1500'
	    // to split into host and port.
	    int slashIndex = hostAndPortAndDataBaseString.indexOf('/');
	    if (slashIndex != -1)
	    {
	    	ipPortString = hostAndPortAndDataBaseString.substring(0, slashIndex);
	    	this.databaseName = hostAndPortAndDataBaseString.substring(slashIndex + 1, hostAndPortAndDataBaseString.length());
	    }
	    else 
	    {
	    	ipPortString = hostAndPortAndDataBaseString;
	    } 

	    if ((ipPortString != null) && (ipPortString.length() > 0))
		{ 
	    	// lastIndexOf takes the port after the last colon, so 'db\inst:1500' gives port 1500
	    	// and host 'db'. A leading colon sets only the port, and no colon leaves the port for
	    	// the default below.
	    	if (ipPortString.lastIndexOf(":") == 0) 
	    	{
	    		DataBaseUtils.logger.debug(new StringBuilder().append("[").append(this.dbType).append(" - parseUrl] HostName is not specified in the JDBC URL").toString());
	    		this.portNo = ipPortString.substring(1);
	         } 
	    	else if (ipPortString.lastIndexOf(":") > 0) 
	    	{
	    		String tempIps=ipPortString;
	    		this.portNo = ipPortString.substring(ipPortString.lastIndexOf(":") + 1);
	    		ipPortString = ipPortString.substring(0, ipPortString.lastIndexOf(":"));
	    		if (ipPortString.indexOf("\\") > 0) 
	    		{
	    			this.hostName = ipPortString.substring(0, ipPortString.indexOf("\\"));
	            } 
	    		else 
	    		{
	    			this.hostName = ipPortString;
	    		} 
	         } 
	    	else 
	    	{
	    		if (ipPortString.indexOf("\\") > 0) 
	    		{
	    			this.hostName = ipPortString.substring(0, ipPortString.indexOf("\\"));
	            }
	    		else
	    		{
	    			this.hostName = ipPortString;
	    		}
	    	}
	    }

	    // A property string of one character or less is ignored. This parser accepts more keys
	    // than parseProperty: 'port' and 'server' aliases and database keys with a trailing
	    // backslash. A server value also has its instance suffix cut off.
	    if ((propertyString != null) && (propertyString.length() > 1)) 
	    {
	    	PropertyTokenizer pt = new PropertyTokenizer(propertyString);
	    	pt.parse();
	    	ArrayList propertyNameList = pt.getPropertyNames();
	    	if ((propertyNameList != null) && (propertyNameList.size() > 0)) 
	    	{
	    		Hashtable properties = pt.getAllPropertyKeyValues();
	
	    		for (int i = 0; i < propertyNameList.size(); i++)
	    		{
	    			String propName = (String)propertyNameList.get(i);
	    			
	    	    	if ((propName.equals("databasename")) || (propName.equals("database")) || (propName.equals("database\\")) || (propName.equals("databasename\\")))
	    			{
	    				this.databaseName = ((String)properties.get(propName));
	    	    	}  
	    			else if ((propName.equals("portnumber")) || (propName.equals("port")))
	    			{
	    				this.portNo = ((String)properties.get(propName)); 
	    			}
	    			else if ((propName.equals("servername")) || (propName.equals("server"))) 
	    			{
	    				String serverName = (String)properties.get(propName);
	    				int firstBackslshIdx = serverName.indexOf("\\");
	    				if (firstBackslshIdx > 0) 
	    				{
	    					this.hostName = serverName.substring(0, serverName.indexOf("\\"));  
	    				} 
	    				else
	    				{
	    					this.hostName = serverName;
	    				}  
	    			} 
	    	     }
	    	}
	    }

	    // Defaults are applied last, so they never override a host or port taken from the
	    // host:port text or the properties.
	    if (this.portNo == null) 
	    {
	    	this.portNo = DEFAULT_PORT;
	    }
 
	    if (this.hostName == null)
	    {
	    	this.hostName = LOCAL_HOST;
	    }
	}
	 
	/**
	 * Same split as the native parser, but host and port go through the base assignHostNameAndPort
	 * with 1433 as the default.
	 */
	private void parseJtdsUrl(StringMaker sQLServerConnectionUrlMaker) 
	{
		String hostAndPortAndDataBaseString = null;
		String propertyString = null;;
		    
		hostAndPortAndDataBaseString = sQLServerConnectionUrlMaker.after("//").before(';').value();
	    propertyString = sQLServerConnectionUrlMaker.next().value();
		    
	    DataBaseUtils.logger.debug(new StringBuilder().append("[").append(this.dbType).append(" - parseJtdsUrl] hostAndPortAndDataBaseString : ").append(hostAndPortAndDataBaseString).append("  maker :").append(sQLServerConnectionUrlMaker).append(" PropertyString :").append(propertyString).toString() );

	    String ipPortString = null;

	    int slashIndex = hostAndPortAndDataBaseString.indexOf('/');
	    if (slashIndex != -1)
	    {
	    	ipPortString = hostAndPortAndDataBaseString.substring(0, slashIndex);
	    	this.databaseName = hostAndPortAndDataBaseString.substring(slashIndex + 1, hostAndPortAndDataBaseString.length());
	    }
	    else
	    {
	    	ipPortString = hostAndPortAndDataBaseString; 
	    }
	    
	    if ((ipPortString != null) && (ipPortString.length() > 0)) 
	    { 
	    	assignHostNameAndPort(ipPortString, DEFAULT_PORT);
	    }

	    if ((propertyString != null) && (propertyString.length() > 1)) 
	    {
	    	PropertyTokenizer pt = new PropertyTokenizer(propertyString);
	    	pt.parse();
	    	ArrayList propertyNameList = pt.getPropertyNames();
	    	if ((propertyNameList != null) && (propertyNameList.size() > 0)) 
	    	{
	    		Hashtable properties = pt.getAllPropertyKeyValues();
	
	    		for (int i = 0; i < propertyNameList.size(); i++) 
	    		{
	    			String propName = (String)propertyNameList.get(i); 
	    			// Only databasename is read for the database here; port and server properties
	    			// are not consulted on the jTDS path.
	    			if (propName.equals("databasename"))
	    			{
		    			this.databaseName = ((String)properties.get(propName)); 
	    	    	}  
      	    	    else if (propName.equals(CLUSTERNAME))
	    			{
	    				isCluster=true;
	    				this.virtualIP = ((String)properties.get(propName)); 
	    			}
	    			else if (propName.equals(NAMEDPIPE))
	    			{
	    				// namedpipe=true marks the URL as unreadable, so getDBInfo reports dashes
	    				// for it.
	    				String npname=((String)properties.get(propName));
	    				if(npname!=null && npname.equals("true"))//set parse failure
	    					isParsingFailure=true;
	    			}   
	    	     }
	    	}
	    }
 
	    // Returning here skips the host and port defaults; getDBInfo does not use those fields
	    // once the failure flag is set.
	    if (isParsingFailure)
	    {
	    	return;
	    }
	    
	    if (this.portNo == null)
	    {
	    	this.portNo = DEFAULT_PORT;
	    }

	    if (this.hostName == null)
	    {
	    	this.hostName = LOCAL_HOST;
	    }
	}
	
	@SuppressWarnings("unchecked")
	public static void main(String[] args) 
	{
		// Prints the result for the URL given, else for a sample jTDS URL.
		String url = args.length > 0 ? args[0] : "jdbc:jtds:sqlserver://dbhost.example:1433/test";
		// The second argument is what getDBInfo reports as SERVERTYPE, unless the URL turns out to
		// be a cluster.
		MsSqlDatabaseInfo msSqlDatabaseInfo = new MsSqlDatabaseInfo(url,"MS_sql_server");
		
		Hashtable result = msSqlDatabaseInfo.getDBInfo();
		System.out.println(" result :"+result);
	}
}
