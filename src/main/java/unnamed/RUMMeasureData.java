/*
 * Wraps a map of beacon fields and answers every getter by reading that map at call time, so
 * nothing is parsed or cached when the object is built. Text getters go through text, and numeric
 * ones go through number, which builds on text. The request flags compare getPageLoadTime with
 * getSlowTime, and the error flags read getErrorMessage. Because of this, the flags change if the
 * map's entries change after construction.
 */
package unnamed;

import java.util.Map;

/**
 * One RUM record, read from a table of the beacon's fields. A field's key is its getter's name
 * without "get" or "is", first letter small ("pageLoadTime", "city", "dNSLookUpTime"). Text
 * getters give "" for a missing field, numeric ones 0. The flags follow from the page load time
 * and the slow time, and from the error message.
 */
public class RUMMeasureData
{
	/**
	 * Holds the caller's map itself, not a copy, and it must not be null, or every getter throws
	 * NullPointerException.
	 */
	private Map fields;

	public RUMMeasureData(Map fields)
	{
		this.fields = fields;
	}

	/**
	 * Any non-null value is turned into text by toString, so a Number or Boolean stored in the map
	 * works as well as a String; a missing key or a null value gives "".
	 */
	private String text(String name)
	{
		Object value = fields.get(name);
		return (value == null) ? "" : value.toString();
	}

	/**
	 * Surrounding spaces are trimmed, so " 2.5 " gives 2.5 and "  " gives 0. Text that is not a
	 * number makes Double.parseDouble throw NumberFormatException, which reaches the getter's
	 * caller.
	 */
	private double number(String name)
	{
		String value = text(name).trim();
		return value.equals("") ? 0.0D : Double.parseDouble(value);
	}

	/** Slow when the page load time is over the slow time. */
	public boolean isSlowRequest() { return getPageLoadTime().doubleValue() > getSlowTime(); }
	/**
	 * The comparison in isSlowRequest is strict, so a load time equal to the slow time is
	 * satisfied. When slowTime is missing it reads 0, and then any positive load time is slow.
	 */
	public boolean isSatisfied() { return !isSlowRequest(); }
	/**
	 * With a slow time of 2, a load time of 5 is slow but not over 8, so it is tolerating; a load
	 * time of 9 is over 8, so it is frustrated instead.
	 */
	public boolean isTolerating() { return isSlowRequest() && !isFrustrated(); }
	/**
	 * Uses four times the slow time as its bound and does not call isSlowRequest; for a slow time
	 * of 2 the bound is 8.
	 */
	public boolean isFrustrated() { return getPageLoadTime().doubleValue() > 4.0D * getSlowTime(); }
	/** An error request when the record has an error message. */
	public boolean isErrorRequest() { return !getErrorMessage().equals(""); }
	/**
	 * Gives the same result as isErrorRequest. The message is not trimmed, so a message of only
	 * spaces still counts as an error.
	 */
	public boolean isError() { return isErrorRequest(); }

	public String getKey() { return text("key"); }
	public String getResourceTimingDetails() { return text("resourceTimingDetails"); }
	public String getApplicationName() { return text("applicationName"); }
	public String getGroupName() { return text("groupName"); }
	public String getPageType() { return text("pageType"); }
	public String getDevice() { return text("device"); }
	public String getOs() { return text("os"); }
	public String getBrowser() { return text("browser"); }
	public String getBrowserVersion() { return text("browserVersion"); }
	public String getCountry() { return text("country"); }
	public String getCountryCode() { return text("countryCode"); }
	public String getRegion() { return text("region"); }
	public String getCity() { return text("city"); }
	public String getRequestTime() { return text("requestTime"); }
	public String getTimeZone() { return text("timeZone"); }
	public String getErrorMessage() { return text("errorMessage"); }
	public String getIgnoreErrorMessage() { return text("ignoreErrorMessage"); }
	public String getUrlString() { return text("urlString"); }
	public String getReferrer() { return text("referrer"); }
	public String getUserSession() { return text("userSession"); }
	public String getIpAddress() { return text("ipAddress"); }
	public String getUserAgent() { return text("userAgent"); }
	public String getIsNavigationSupport() { return text("isNavigationSupport"); }
	public String getIsResourceSupport() { return text("isResourceSupport"); }
	public String getRumParentGUID() { return text("rumParentGUID"); }
	public String getRumBaseGUID() { return text("rumBaseGUID"); }
	public String getGatewayIpAddress() { return text("gatewayIpAddress"); }
	public String getBtmGuid() { return text("btmGuid"); }
	public String getBtmNodeOrder() { return text("btmNodeOrder"); }
	public String getUserName() { return text("userName"); }
	public String getUrlProtocol() { return text("urlProtocol"); }
	public String getUrlDomain() { return text("urlDomain"); }
	public String getUrlPort() { return text("urlPort"); }
	public String getUrlParams() { return text("urlParams"); }
	public String getNetworkEffectiveType() { return text("networkEffectiveType"); }

	/**
	 * The only numeric getter that returns a boxed Double; the flags above unbox it with
	 * doubleValue.
	 */
	public Double getPageLoadTime() { return Double.valueOf(number("pageLoadTime")); }
	/**
	 * Read again on every flag call, so the flags follow any change to this field in the map.
	 */
	public double getSlowTime() { return number("slowTime"); }
	public double getFrontEndtime() { return number("frontEndtime"); }
	public double getPageRenderTime() { return number("pageRenderTime"); }
	public double getDocumentReadyTime() { return number("documentReadyTime"); }
	public double getDocumentDownloadTime() { return number("documentDownloadTime"); }
	public double getDocumentProcessingTime() { return number("documentProcessingTime"); }
	public double getFirstByteTime() { return number("firstByteTime"); }
	public double getResponseAvailableTime() { return number("responseAvailableTime"); }
	public double getServerConnectionTime() { return number("serverConnectionTime"); }
	public double getDNSLookUpTime() { return number("dNSLookUpTime"); }
	public double getTCPConnectionTime() { return number("tCPConnectionTime"); }
	public double getSslHandshakeTime() { return number("sslHandshakeTime"); }
	public double getAppCacheTime() { return number("appCacheTime"); }
	public double getRedirectionTime() { return number("redirectionTime"); }
	public double getBrowserWaitTime() { return number("browserWaitTime"); }
	public double getBrowserInitialReqTime() { return number("browserInitialReqTime"); }
	public double getBtmExecTime() { return number("btmExecTime"); }
	public double getLatitude() { return number("latitude"); }
	public double getLongitude() { return number("longitude"); }
	public double getNetworkDownlink() { return number("networkDownlink"); }
	public double getNetworkRTT() { return number("networkRTT"); }
	public double getNetworkTime() { return number("networkTime"); }
	public double getServerTime() { return number("serverTime"); }
	public double getContentDownloadTime() { return number("contentDownloadTime"); }
	public double getBrowserRenderingTime() { return number("browserRenderingTime"); }
	public double getRequestPerMinute() { return number("requestPerMinute"); }
	public double getNormalPercentage() { return number("normalPercentage"); }
	public double getSlowPercentage() { return number("slowPercentage"); }
	public double getErrorPercentage() { return number("errorPercentage"); }
}
