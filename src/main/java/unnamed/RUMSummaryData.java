/*
 * Accumulates one group's RUM figures. Each numeric setter adds to a running sum kept in totals
 * under a fixed name, the session and address setters count distinct values, and the list setters
 * keep rows in call order. Nothing is ever reset or removed, so the totals keep growing for as
 * long as the object is used. The list getters hand back the held lists themselves, so changes
 * made through them change this object's data.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * The totals of one RUM summary group. Each setXxx(value) adds the value to the total named
 * "xxx" (getTotal("requestCount"), getTotal("pageLoadTime"), ...); setUserSession and
 * setUniqueIPCount gather distinct non-empty values; setRUMData, setDDData and setDDResourceData append.
 */
public class RUMSummaryData
{
	/**
	 * Maps a name to its Double sum. A name appears only after its first add, and getTotal treats
	 * it as 0 until then.
	 */
	private Hashtable totals = new Hashtable();
	private Set userSessions = new HashSet();
	private Set ipAddresses = new HashSet();
	private ArrayList rumData = new ArrayList();
	private ArrayList ddData = new ArrayList();
	private ArrayList ddResourceData = new ArrayList();

	/** The total named name, 0 when nothing was added to it. */
	public double getTotal(String name)
	{
		// A name no setter uses, or a misspelled one, also gives 0 rather than an error.
		Double total = (Double)totals.get(name);
		return (total == null) ? 0.0D : total.doubleValue();
	}

	private void add(String name, double value)
	{
		// Reads the current sum and stores the new one, so setPageLoadTime(1.5) then
		// setPageLoadTime(2.5) leaves getTotal("pageLoadTime") at 4.0. A negative value lowers the
		// sum.
		totals.put(name, Double.valueOf(getTotal(name) + value));
	}

	/**
	 * These are the sizes of the sets, so a repeated session or address counts once.
	 */
	public int getUserSessionCount() { return userSessions.size(); }
	public int getUniqueIPCount() { return ipAddresses.size(); }
	public ArrayList getRUMData() { return rumData; }
	public ArrayList getDDData() { return ddData; }
	public ArrayList getDDResourceData() { return ddResourceData; }

	/**
	 * Null and "" are skipped, so they are never counted. Matching is exact, so values that differ
	 * only in case or spaces count separately.
	 */
	public void setUserSession(String session) { if (session != null && session.length() > 0) userSessions.add(session); }
	public void setUniqueIPCount(String ipAddress) { if (ipAddress != null && ipAddress.length() > 0) ipAddresses.add(ipAddress); }
	public void setRUMData(RUMMeasureData data) { rumData.add(data); }
	public void setDDData(ArrayList row) { ddData.add(row); }
	public void setDDResourceData(ArrayList row) { ddResourceData.add(row); }

	/**
	 * Despite the set prefix, each of these adds to its total, so calling setRequestCount(1) once
	 * per request gives the request count.
	 */
	public void setRequestCount(double value) { add("requestCount", value); }
	public void setSlowRequestCount(double value) { add("slowRequestCount", value); }
	public void setErrorRequestCount(double value) { add("errorRequestCount", value); }
	public void setNormalRequestCount(double value) { add("normalRequestCount", value); }
	public void setSatisfiedRequestCount(double value) { add("satisfiedRequestCount", value); }
	public void setToleratedRequestCount(double value) { add("toleratedRequestCount", value); }
	public void setFrustratedRequestCount(double value) { add("frustratedRequestCount", value); }
	public void setPageIFrameRequestCount(double value) { add("pageIFrameRequestCount", value); }
	public void setPageLoadTime(double value) { add("pageLoadTime", value); }
	public void setFrontEndTime(double value) { add("frontEndTime", value); }
	public void setPageRenderingTime(double value) { add("pageRenderingTime", value); }
	public void setDocumentReadyTime(double value) { add("documentReadyTime", value); }
	public void setDomDownloadTime(double value) { add("domDownloadTime", value); }
	public void setDomProcessingTime(double value) { add("domProcessingTime", value); }
	public void setFirstByteTime(double value) { add("firstByteTime", value); }
	public void setResponseAvailableTime(double value) { add("responseAvailableTime", value); }
	public void setNetworkTime(double value) { add("networkTime", value); }
	public void setDNSLookUpTime(double value) { add("dNSLookUpTime", value); }
	public void setTCPConnectionTime(double value) { add("tCPConnectionTime", value); }
	public void setSslHandshakeTime(double value) { add("sslHandshakeTime", value); }
	public void setAppCacheTime(double value) { add("appCacheTime", value); }
	public void setRedirectionTime(double value) { add("redirectionTime", value); }
	public void setBrowserWaitTime(double value) { add("browserWaitTime", value); }
	public void setBrowserInitialReqTime(double value) { add("browserInitialReqTime", value); }
	public void setRequestPerMinute(double value) { add("requestPerMinute", value); }
	public void setNormalPercentage(double value) { add("normalPercentage", value); }
	public void setSlowPercentage(double value) { add("slowPercentage", value); }
	public void setErrorPercentage(double value) { add("errorPercentage", value); }
}
