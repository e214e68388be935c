package com.eg.jtm;

import java.util.Hashtable;

/**
 * A reader of the server type, host, port and database name of a JDBC URL.
 */
public interface DatabaseInfo
{
	public Hashtable<String, String> getDBInfo();
}
