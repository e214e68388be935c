// Stand-in: SAP's JCo 2 library, which can't be had here. Only the members the project calls:
// client pools, a repository of function modules, functions with import and table parameters,
// and tables read row by row. The functions run on the stand-in SAP system in SapSystem.
package com.sap.mw.jco;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class JCO
{
	private static final Hashtable pools = new Hashtable();

	/**
	 * Adds (or replaces) the pool named key, whose clients log on with the given data.
	 */
	public static void addClientPool(String key, String client, String user, String password, String language, String host, String sysnr)
	{
		pools.put(key, new Pool(user, password));
	}

	/**
	 * A logged-on client of the pool: a free one, else a new logon. Throws when the logon fails.
	 */
	public static Client getClient(String key)
	{
		Pool pool = (Pool) pools.get(key);
		if (pool == null)
		{
			throw new Exception("No client pool named " + key);
		}
		synchronized (pool.free)
		{
			if (!pool.free.isEmpty())
			{
				return (Client) pool.free.remove(pool.free.size() - 1);
			}
		}
		SapSystem.logon(pool.user, pool.password);
		return new Client(pool);
	}

	public static void releaseClient(Client client)
	{
		synchronized (client.pool.free)
		{
			client.pool.free.add(client);
		}
	}

	public static Repository createRepository(String name, String key)
	{
		return new Repository();
	}

	static class Pool
	{
		final String user, password;
		final List free = new ArrayList();

		Pool(String user, String password)
		{
			this.user = user;
			this.password = password;
		}
	}

	public static class Client
	{
		final Pool pool;

		Client(Pool pool)
		{
			this.pool = pool;
		}

		public void execute(Function function)
		{
			SapSystem.execute(function);
		}
	}

	public static class Repository
	{
		/**
		 * The function module of that name, null when the system has none.
		 */
		public Function getFunction(String functionName)
		{
			return SapSystem.hasFunction(functionName) ? new Function(functionName) : null;
		}
	}

	public static class Function
	{
		private final String name;
		private final ParameterList imports = new ParameterList();
		private final ParameterList tables = new ParameterList();

		Function(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		public ParameterList getImportParameterList()
		{
			return imports;
		}

		public ParameterList getTableParameterList()
		{
			return tables;
		}
	}

	public static class ParameterList
	{
		private final Hashtable values = new Hashtable();

		public void setValue(Object value, String name)
		{
			values.put(name, value);
		}

		public Object getValue(String name)
		{
			return values.get(name);
		}

		public Table getTable(String name)
		{
			return (Table) values.get(name);
		}
	}

	/**
	 * Rows of named string fields; setRow picks the row getString reads.
	 */
	public static class Table
	{
		private final List fields;
		private final List rows = new ArrayList();
		private int row = 0;

		Table(String[] fields)
		{
			this.fields = java.util.Arrays.asList(fields);
		}

		void appendRow(Map values)
		{
			rows.add(values);
		}

		public int getNumRows()
		{
			return rows.size();
		}

		public void setRow(int row)
		{
			this.row = row;
		}

		public String getString(String field)
		{
			if (!fields.contains(field))
			{
				throw new Exception("No field " + field);
			}
			return (String) ((Map) rows.get(row)).get(field);
		}
	}

	public static class Exception extends RuntimeException
	{
		public Exception(String message)
		{
			super(message);
		}
	}
}
