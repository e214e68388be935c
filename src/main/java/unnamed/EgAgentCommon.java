package unnamed;

/**
 * What the agent's parts share.
 */
public class EgAgentCommon
{
	/**
	 * The shortest sleep, in ms.
	 */
	public static long minimumSleep = 10;
}
