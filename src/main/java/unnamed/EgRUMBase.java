package unnamed;

import java.util.Hashtable;

/**
 * The base of the RUM test. Holds the key transaction patterns the RUM test fills from its
 * settings: project name -> ArrayList of "name:pattern" or "name=pattern" entries.
 */
public class EgRUMBase
{
	public static Hashtable keyTransactionPatterns = new Hashtable();
}
