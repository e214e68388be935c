/*
 * Builds five RUM records, registers a key transaction pattern under the name "demo", and
 * summarizes the records with RUMMeasureCategory twice: once with topNDDKeys naming k2 and k4, and
 * once with no settings. The summary is read as a table of dimensions, each a table of group names
 * to RUMSummaryData, whose totals and detail rows are printed in sorted key order.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import unnamed.EgRUMBase;
import unnamed.RUMMeasureCategory;
import unnamed.RUMMeasureData;
import unnamed.RUMSummaryData;

/**
 * Summarizes a handful of RUM records with RUMMeasureCategory and prints, per dimension, the
 * counts, the average page load time and the detail rows of the top-N records.
 */
@SuppressWarnings("unchecked")
public class RumExample
{
	public static void main(String[] args)
	{
		Hashtable records = new Hashtable();
		add(records, "k1", "Shop", "UK", "England", "London", "1200", "", "/shop/checkout/pay");
		add(records, "k2", "Shop", "UK", "England", "London", "5000", "", "/shop/cart");
		add(records, "k3", "Shop", "France", "Ile-de-France", "Paris", "900", "[E404 favicon.ico not found]", "/shop/home");
		add(records, "k4", "Blog", "France", "Ile-de-France", "Paris", "9000", "[E500 internal error]", "/blog/post");
		// This record has an empty country, region and city.
		add(records, "k5", "Blog", "", "", "", "700", "", "/blog/home");

		EgRUMBase.keyTransactionPatterns.put("demo", new ArrayList(Arrays.asList("Checkout:/shop/checkout*")));
		Hashtable settings = new Hashtable();
		settings.put("topNDDKeys", new HashSet(Arrays.asList("k2", "k4")));
		ArrayList summaryPageTypes = new ArrayList(Arrays.asList("Page"));

		RUMMeasureCategory category = new RUMMeasureCategory();
		Hashtable summary = category.computeSummarizedData(records, settings, "demo", summaryPageTypes);
		// Copying into a TreeMap sorts the dimensions, since a Hashtable iterates in no fixed
		// order; the groups below are copied the same way.
		for (Iterator d = new TreeMap(summary).entrySet().iterator(); d.hasNext();)
		{
			java.util.Map.Entry dimension = (java.util.Map.Entry)d.next();
			System.out.println("== " + dimension.getKey());
			for (Iterator g = new TreeMap((Hashtable)dimension.getValue()).entrySet().iterator(); g.hasNext();)
			{
				java.util.Map.Entry group = (java.util.Map.Entry)g.next();
				RUMSummaryData s = (RUMSummaryData)group.getValue();
				double requests = s.getTotal("requestCount");
				System.out.println("  " + group.getKey() + ": requests=" + requests + " slow=" + s.getTotal("slowRequestCount")
					+ " errors=" + s.getTotal("errorRequestCount") + " satisfied=" + s.getTotal("satisfiedRequestCount")
					+ " tolerating=" + s.getTotal("toleratedRequestCount") + " frustrated=" + s.getTotal("frustratedRequestCount")
					+ " avgPageLoadTime=" + (requests > 0 ? s.getTotal("pageLoadTime") / requests : 0));
				for (int i = 0; i < s.getDDData().size(); i++)
				{
					List row = (List)s.getDDData().get(i);
					// subList(0, 12) throws IndexOutOfBoundsException for a detail row with fewer
					// than 12 columns.
					System.out.println("    detail row: " + row.subList(0, 12) + " ... (" + row.size() + " columns)");
				}
			}
		}
		// An empty settings table carries no topNDDKeys, for comparison with the printout above.
		System.out.println("without topNDDKeys: " + category.computeSummarizedData(records, new Hashtable(), "demo", summaryPageTypes));
	}

	/** One record as the beacon's fields; the ignore rule clears E404 errors about the favicon. */
	private static void add(Hashtable records, String key, String app, String country, String region, String city,
		String pageLoadTime, String error, String url)
	{
		Hashtable f = new Hashtable();
		f.put("key", key);
		f.put("applicationName", app);
		f.put("groupName", "Web");
		f.put("pageType", "Page");
		f.put("device", "Desktop");
		f.put("os", "Linux");
		f.put("browser", "Firefox");
		f.put("country", country);
		f.put("region", region);
		f.put("city", city);
		f.put("pageLoadTime", pageLoadTime);
		// Every record gets a slowTime of 2000; only k2 (5000) and k4 (9000) have a page load time
		// above it.
		f.put("slowTime", "2000");
		f.put("errorMessage", error);
		f.put("ignoreErrorMessage", "E404:favicon");
		f.put("urlString", url);
		records.put(key, new RUMMeasureData(f));
	}
}
