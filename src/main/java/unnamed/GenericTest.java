package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The base of the tests that collect their measures in computeMeasures, with or without
 * descriptors (infos).
 */
public abstract class GenericTest extends EgTest
{
	public int measureCount = 0;
	public boolean isDynamicInfoTest = false;
	public boolean configError = false;

	public GenericTest(String[] args)
	{
		super(args);
		try
		{
			measureCount = Integer.parseInt(param("mCount", "0").trim());
		}
		catch (NumberFormatException e)
		{
			measureCount = 0;
		}
	}

	/**
	 * The value after "-name" in the arguments, the name matched in any case; null when absent.
	 */
	public String getValueForParam(String name)
	{
		return param(name, null);
	}

	public void setMeasureCount(int count)
	{
		measureCount = count;
	}

	/**
	 * Collects the measures of one measure period. A test that collects otherwise (OraServerBase)
	 * keeps this empty one.
	 */
	public void computeMeasures(Hashtable args)
	{
	}

	/**
	 * Drops what the test holds between collections; a test overrides it for its detail rows.
	 */
	public void freeTest()
	{
	}

	/**
	 * Reports one row of measures for the test's own target.
	 */
	public void addNewMeasure(ArrayList values)
	{
		addNewMeasure(reportingName, values);
	}

	/**
	 * Reports one row of measures for descriptor info, the first measureCount values when that is
	 * set.
	 */
	public void addNewMeasure(String info, ArrayList values)
	{
		if (measureCount > 0 && values.size() > measureCount)
		{
			values = new ArrayList(values.subList(0, measureCount));
		}
		report(info, values);
	}
}
