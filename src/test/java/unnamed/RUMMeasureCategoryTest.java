/*
 * Checks RUMMeasureCategory.computeSummarizedData. It takes RUM records keyed by their key and
 * returns, for each dimension (application, group, location levels, pageType, browser,
 * keyTransaction), a table of RUMSummaryData by dimension value. Records are built from a fixed
 * London Page record with some fields overridden, and every key is passed as a top-N key. The
 * tests check request, slow, error and normal counts, DD rows, and which page types feed the
 * totals.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class RUMMeasureCategoryTest
{
	/** A Page record of app A, group G in London, 500 ms of a 1000 ms slow time, changed by keyValues. */
	private static RUMMeasureData record(String... keyValues)
	{
		Hashtable f = new Hashtable();
		String[] base = {"applicationName", "A", "groupName", "G", "pageType", "Page", "country", "UK", "region", "England",
			"city", "London", "browser", "Firefox", "device", "Desktop", "pageLoadTime", "500", "slowTime", "1000"};
		// Defaults go in first, so a keyValues pair for the same field replaces its default.
		for (int i = 0; i < base.length; i += 2) f.put(base[i], base[i + 1]);
		for (int i = 0; i < keyValues.length; i += 2) f.put(keyValues[i], keyValues[i + 1]);
		return new RUMMeasureData(f);
	}

	/** Summarizes the records with all their keys as top-N keys. */
	private static Hashtable summarize(String project, List summaryPageTypes, RUMMeasureData... records)
	{
		Hashtable data = new Hashtable();
		HashSet topN = new HashSet();
		for (int i = 0; i < records.length; i++)
		{
			String key = records[i].getKey();
			data.put(key, records[i]);
			topN.add(key);
		}
		Hashtable settings = new Hashtable();
		settings.put("topNDDKeys", topN);
		return new RUMMeasureCategory().computeSummarizedData(data, settings, project, new ArrayList(summaryPageTypes));
	}

	private static RUMSummaryData summary(Hashtable result, String dimension, String key)
	{
		return (RUMSummaryData)((Hashtable)result.get(dimension)).get(key);
	}

	private static String label(RUMSummaryData s, int row)
	{
		// Column 11 of a DD row holds the health label, Error or Healthy.
		return (String)((List)s.getDDData().get(row)).get(11);
	}

	@Test
	public void summarizesRecordsPerDimension()
	{
		// Patterns live in a static table keyed by project, so each test uses its own project
		// name; each entry is name:pattern, with * as a wildcard.
		EgRUMBase.keyTransactionPatterns.put("job", new ArrayList(Arrays.asList("Pay:/pay*")));
		RUMMeasureData[] records = {
			record("key", "k1", "urlString", "/pay/card", "userSession", "s1"),
			record("key", "k2", "pageLoadTime", "1500", "userSession", "s2"),
			record("key", "k3", "applicationName", "B", "city", "Leeds", "errorMessage", "[E500 down]", "ignoreErrorMessage", "None")};
		Hashtable result = summarize("job", Arrays.asList("Page"), records);

		RUMSummaryData a = summary(result, "application", "A");
		assertEquals(2.0D, a.getTotal("requestCount"), 0);
		// k2's 1500 ms page load exceeds the 1000 ms slow time and k1's 500 ms does not; their
		// load times sum to 2000.
		assertEquals(1.0D, a.getTotal("slowRequestCount"), 0);
		assertEquals(1.0D, a.getTotal("normalRequestCount"), 0);
		assertEquals(2000.0D, a.getTotal("pageLoadTime"), 0);
		assertEquals(2, a.getUserSessionCount());
		assertEquals(2, summary(result, "group", "G").getUserSessionCount());
		assertEquals(0, a.getUniqueIPCount());
		assertEquals(1.0D, summary(result, "application", "B").getTotal("errorRequestCount"), 0);
		assertEquals("Error", label(summary(result, "application", "B"), 0));
		// Group G counts all three records, while the location levels split them: London holds k1
		// and k2, Leeds holds k3, and region UK:England holds all three.
		assertEquals(3.0D, summary(result, "group", "G").getTotal("requestCount"), 0);
		assertEquals(2.0D, summary(result, "entireLocation", "UK:England:London").getTotal("requestCount"), 0);
		assertEquals(1.0D, summary(result, "entireLocation", "UK:England:Leeds").getTotal("errorRequestCount"), 0);
		assertEquals(3.0D, summary(result, "region", "UK:England").getTotal("requestCount"), 0);
		// Only k1's /pay/card fits /pay*.
		assertEquals(1.0D, summary(result, "keyTransaction", "Pay").getTotal("requestCount"), 0);

		Hashtable data = new Hashtable();
		data.put("k1", records[0]);
		// With neither a topNDDKeys setting nor summary page types, the call returns null.
		assertNull(new RUMMeasureCategory().computeSummarizedData(data, new Hashtable(), "job", new ArrayList()));
	}

	@Test
	public void ignoreErrorRulesDecideTheErrorCount()
	{
		// Each record has its own application and group name, so each rule set is checked in its
		// own summaries.
		Hashtable result = summarize("rules", Arrays.asList("Page"),
			record("key", "ignored", "applicationName", "ignored", "groupName", "ignored",
				"errorMessage", "[E404 favicon.ico]", "ignoreErrorMessage", "E404:favicon"),
			record("key", "firstPrefix", "applicationName", "firstPrefix", "groupName", "firstPrefix",
				"errorMessage", "[E500 db down]", "ignoreErrorMessage", "E5:timeout,E500:All"),
			record("key", "all", "applicationName", "all", "groupName", "all",
				"errorMessage", "[E500 db down]", "ignoreErrorMessage", "E500:All"),
			record("key", "mixed", "applicationName", "mixed", "groupName", "mixed",
				"errorMessage", "[E404 favicon.ico],[E500 db down]", "ignoreErrorMessage", "E404:All"),
			record("key", "noRules", "applicationName", "noRules", "groupName", "noRules",
				"errorMessage", "[E404 favicon.ico]", "ignoreErrorMessage", "None"));

		// Expected errors: E404:favicon ignores the favicon error; with E5:timeout,E500:All the
		// E500 error still counts, because E5 comes first; E500:All ignores it; E404:All ignores
		// only the first of two messages; None ignores nothing.
		String[] names = {"ignored", "firstPrefix", "all", "mixed", "noRules"};
		double[] errors = {0, 1, 0, 1, 1};
		for (int i = 0; i < names.length; i++)
		{
			for (String dimension : new String[] {"application", "group"})
			{
				RUMSummaryData s = summary(result, dimension, names[i]);
				assertEquals(names[i] + " " + dimension, errors[i], s.getTotal("errorRequestCount"), 0);
				assertEquals(names[i] + " " + dimension, 1 - errors[i], s.getTotal("normalRequestCount"), 0);
			}
			RUMSummaryData app = summary(result, "application", names[i]);
			assertEquals(names[i], errors[i] > 0 ? "Error" : "Healthy", label(app, 0));
			// Error rows and healthy rows have the same number of columns.
			assertEquals(names[i], ((List)summary(result, "application", "ignored").getDDData().get(0)).size(),
				((List)app.getDDData().get(0)).size());
		}
	}

	@Test
	public void missingLocationsFallBackToTheGroupSummary()
	{
		Hashtable result = summarize("location", Arrays.asList("Page"),
			record("key", "k1", "country", "", "region", "null", "city", " "),
			record("key", "k2", "groupName", "H", "country", "France", "region", "", "city", "Paris"));

		// k1's country, region and city ("", "null", blank) all count as missing, so it reaches no
		// location dimension and is kept only in its group's summary; k2's empty region keeps it
		// out of region alone.
		assertEquals(4, summary(result, "group", "G").getDDData().size());
		assertEquals(2, summary(result, "entireLocation", "France::Paris").getDDData().size());
		assertEquals(1, summary(result, "country", "France").getDDData().size());
		assertEquals(1, ((Hashtable)result.get("entireLocation")).size());
		assertEquals(0, ((Hashtable)result.get("region")).size());
	}

	@Test
	public void onlySummaryPageTypesFeedTheDimensionTotals()
	{
		// Page and Ajax records feed the application, browser and location totals; the Script
		// record counts only for group and pageType.
		Hashtable result = summarize("pages", Arrays.asList("Page", "Ajax"),
			record("key", "k1", "appCacheTime", "10"),
			record("key", "k2", "pageType", "Ajax", "appCacheTime", "20"),
			record("key", "k3", "pageType", "Script", "applicationName", "C"));

		assertEquals(2.0D, summary(result, "application", "A").getTotal("requestCount"), 0);
		assertEquals(0.0D, summary(result, "application", "C").getTotal("requestCount"), 0);
		assertEquals(3.0D, summary(result, "group", "G").getTotal("requestCount"), 0);
		assertEquals(1.0D, summary(result, "pageType", "Script").getTotal("requestCount"), 0);
		assertEquals(2.0D, summary(result, "browser", "Firefox").getTotal("requestCount"), 0);
		RUMSummaryData city = summary(result, "entireLocation", "UK:England:London");
		// London counts the Page and Ajax records, one of them as a page or iframe request, and
		// takes only the Page record's appCacheTime of 10, not the Ajax record's 20.
		assertEquals(2.0D, city.getTotal("requestCount"), 0);
		assertEquals(1.0D, city.getTotal("pageIFrameRequestCount"), 0);
		assertEquals(10.0D, city.getTotal("appCacheTime"), 0);
		assertEquals(2, city.getRUMData().size());
	}

	@Test
	public void keyTransactionsTakeTheFirstMatchingPattern()
	{
		// Entries are tried in order and the null one is skipped. A name may end at = or at the
		// colon, so Home=/HOME is named Home and matches /home, while Login=x:/login keeps the
		// name Login=x.
		EgRUMBase.keyTransactionPatterns.put("keys", new ArrayList(Arrays.asList(
			null, "Pay:/shop/*/pay", "Home=/HOME", "Login=x:/login", "Stars:**", "Rest:*")));
		Hashtable result = summarize("keys", Arrays.asList("Page"),
			record("key", "k1", "urlString", "/shop/card/pay"),
			record("key", "k2", "urlString", "/shop/pay"),
			record("key", "k3", "urlString", "/home"),
			record("key", "k4", "urlString", "/login"),
			record("key", "k5", "urlString", "/shop/card/pay/x"));

		Hashtable keys = (Hashtable)result.get("keyTransaction");
		assertEquals(1.0D, ((RUMSummaryData)keys.get("Pay")).getTotal("requestCount"), 0);
		assertEquals(1.0D, ((RUMSummaryData)keys.get("Home")).getTotal("requestCount"), 0);
		assertEquals(1.0D, ((RUMSummaryData)keys.get("Login=x")).getTotal("requestCount"), 0);
		assertEquals(2.0D, ((RUMSummaryData)keys.get("Rest")).getTotal("requestCount"), 0);
		assertTrue(!keys.containsKey("Stars"));
		assertEquals(2, ((RUMSummaryData)keys.get("Rest")).getDDData().size());
	}
}
