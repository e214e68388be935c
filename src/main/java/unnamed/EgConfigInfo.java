package unnamed;

/**
 * The agent's settings the tests share.
 */
public class EgConfigInfo
{
	/**
	 * Separates the fields of a descriptor (info).
	 */
	public static String infoFieldSeparator = "#";
	public static final long msecPerMin = 60000;
}
