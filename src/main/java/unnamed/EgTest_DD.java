package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the detail (DD) classes: collects the detail lines of one measure and uploads them
 * to the manager. The manager can't be had here, so an upload prints its lines, one a row: test,
 * descriptor (info), measure, line.
 */
public class EgTest_DD
{
	/**
	 * The separator of the fields in a detail line.
	 */
	protected String fieldSep = new EgTesterInfo("agent").getDDSeparator1();

	protected String testName;
	private ArrayList lines = new ArrayList();

	public EgTest_DD(String testName)
	{
		this.testName = testName;
	}

	public void addLine(String line)
	{
		lines.add(line);
	}

	/**
	 * Hands the lines added since the last upload to the manager with the given labels, and clears
	 * them.
	 */
	public boolean uploadResults(String method, String measure, String reportingName, String port, String site, String info, String host, String time, String state)
	{
		List upload = new ArrayList(lines);
		lines.clear();
		if (upload.size() > 0)
		{
			report(info, measure, upload);
		}
		return true;
	}

	/**
	 * Hands one upload to the manager: here its lines are printed.
	 */
	protected void report(String info, String measure, List upload)
	{
		for (int i = 0; i < upload.size(); i++)
		{
			System.out.println(testName + " DD | " + info + " | " + measure + " | " + upload.get(i));
		}
	}

	/**
	 * The name of the test, which printOut and printErr put first.
	 */
	public String toString()
	{
		return testName;
	}
}
