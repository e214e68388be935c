/*
 * Holds the connection details read from a JDBC URL (host, port, database name and an Informix
 * server name) for subclasses that choose a parsing path by URL prefix. parseWeblogicConnectionUrl
 * splits the URL into a host:port part, which goes to assignHostNameAndPort, and a
 * semicolon-separated property part, which goes to parseProperty. Because the properties are read
 * second, a servername or portnumber property overrides what the host:port part gave. Subclasses
 * set isParsingFailure to report a URL they could not read.
 */
package com.eg.jtm;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class BaseDatabaseInfo implements DatabaseInfo 
{  
	protected String jdbcUrl;
	protected String dbType;
	protected String hostName;
	protected String portNo; 
	protected String databaseName;
	protected String informixServer;
	
	/**
	 * Never set in this class; subclasses raise it when a URL cannot be parsed, so that their
	 * result can fall back to placeholders.
	 */
	protected boolean isParsingFailure=false;
	
	protected static final String LOCAL_HOST="localhost"; 
	protected static final String INFORMIXSERVER="informixserver";
	protected static final String ALTERNATESERVERS="alternateservers";
	
	public BaseDatabaseInfo(String jdbcUrl,String dbType)
	{
		this.jdbcUrl = jdbcUrl;
		this.dbType = dbType; 
	}
	
	/**
	 * Copies recognised keys from a property string into the fields. Keys are matched exactly, so
	 * the caller must lowercase the URL first. Any of the five database-name keys fills
	 * databaseName, and when keys repeat, the later one wins because the loop assigns in list
	 * order. Host and port get their defaults only after all properties are read, so a portnumber
	 * property beats the default. A null string returns before the defaults are applied, leaving
	 * host and port as they were.
	 */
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
	    		if ((propName.equals("databasename")) || (propName.equals("database")) || (propName.equals("locationname")) || (propName.equals("servicename")) || (propName.equals("sid")))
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
	    		else if (propName.equals(INFORMIXSERVER)) 
	    		{
	    			this.informixServer = ((String)properties.get(propName)); 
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
	 * Reads the text up to the first ';' as host and port and the rest as properties, in that
	 * order, so that, for example, a servername property replaces the host taken from the
	 * host:port part.
	 */
	protected void parseWeblogicConnectionUrl(StringMaker maker, String defaultPortNo)
	{
		String ipPortString = null;
		String propertyString = null;
		
		DataBaseUtils.logger.debug(new StringBuilder().append("[").append(this.dbType).append(" - parseWeblogicConnectionUrl] :").append(maker.toString()).toString() );
		 
		maker.after("//");
		ipPortString = maker.value().trim();
		     
		ipPortString = maker.before(";").value().trim();
		DataBaseUtils.logger.debug(new StringBuilder().append("[").append(this.dbType).append(" - parseWeblogicConnectionUrl] ipPortString :").append(ipPortString).toString() );
		
		if ((ipPortString != null) && (ipPortString.length() > 0)) 
		{ 
	    	   //parse host name and port no 
	    	   assignHostNameAndPort(ipPortString, defaultPortNo);
	    }
		
		propertyString = maker.next().value().trim();
	    DataBaseUtils.logger.debug(new StringBuilder().append("[").append(this.dbType).append(" - parseWeblogicConnectionUrl] propertyString :").append(propertyString).toString() );
		  
	  	//parse property string
	  	parseProperty(propertyString, defaultPortNo);  
		
	  	DataBaseUtils.logger.info(new StringBuilder().append("[").append(this.dbType).append(" - parseWeblogicConnectionUrl]  hostName :").append(this.hostName).append(" PORT : ").append(this.portNo).append(" DB : ").append(this.databaseName).toString() );
	}
	 
	/**
	 * Splits a host:port string. A value starting with '[' is an IPv6 literal whose host keeps its
	 * brackets, so '[::1]:1433' gives host '[::1]' and port 1433. The port is only set in that
	 * branch when text follows the colon; otherwise it keeps whatever it held, and no default is
	 * applied here.
	 */
	protected void assignHostNameAndPort(String ipPortString, String defaultPortNo)
	{
		if (ipPortString.length() == 0)
		{
			DataBaseUtils.logger.debug(new StringBuilder().append("[").append(this.dbType).append(" -assignHostNameAndPort] ipPortString length is zero").toString());
		    return;
	    }

	    if (ipPortString.startsWith("[")) 
	    {
	    	DataBaseUtils.logger.debug(new StringBuilder().append("[").append(this.dbType).append(" -assignHostNameAndPort] Host name is specified using IPv6 :").append(ipPortString).toString());

	    	this.hostName = ipPortString.substring(0, ipPortString.indexOf("]") + 1);
	    	
	    	ipPortString = ipPortString.substring(ipPortString.indexOf("]") + 1);
	    	if ((ipPortString != null) && (ipPortString.startsWith(":")))
	    	{
	    		ipPortString = ipPortString.substring(1);
	    		if (ipPortString.length() > 0) 
	    		{ 
	    			this.portNo = ipPortString;
	    		} 
	    	} 
        }
	    else 
	    {
	    	DataBaseUtils.logger.debug(new StringBuilder().append("[").append(this.dbType).append(" - assignHostNameAndPort] Host name is specified using IPv4 :").append(ipPortString).toString());

	    	// Cases for the IPv4 form: ':1500' sets only the port, 'db:1500' sets both, and 'db:'
	    	// and 'db' both take the default port.
	    	int colonIdx = ipPortString.indexOf(":");
	    	if (colonIdx == 0) 
	    	{
	    		this.portNo = ipPortString.substring(1);
	    	}
	    	else if (colonIdx > 0) 
	    	{
	    		this.hostName = ipPortString.substring(0, ipPortString.indexOf(":"));
	    		this.portNo = ipPortString.substring(ipPortString.indexOf(":") + 1);         
	    		if ((this.portNo != null) && (this.portNo.length() == 0))
	    		{
	    			this.portNo = defaultPortNo;
	    		}
	        }
	    	else 
	    	{
	    		this.hostName = ipPortString;
	    		this.portNo = defaultPortNo;
	        }

	    	// Drops a named-instance suffix, so 'db\inst' becomes 'db'; a backslash at index 0 is
	    	// left in place.
	    	if ((this.hostName != null) && (this.hostName.indexOf("\\") > 0))
	    	{
	    		this.hostName = this.hostName.substring(0, this.hostName.indexOf("\\"));
	        }
        }
	}
}
