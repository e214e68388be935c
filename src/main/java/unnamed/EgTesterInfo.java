package unnamed;

/**
 * What the tester of the given kind ("agent") uses to lay out its rows.
 */
public class EgTesterInfo
{
	public EgTesterInfo(String kind)
	{
	}

	/**
	 * The field separator of detail (DD) rows.
	 */
	public String getDDSeparator1()
	{
		return "~!~";
	}
}
