/*
 * Folds a project's RUMMeasureData records into RUMSummaryData objects and returns nine tables of
 * them in one Hashtable: application, group, location, region, country, browser, device, page type
 * and matching key transaction. computeSummarizedData walks the records once. For each record it
 * builds a positional detail row and a resource row, decides whether the request is an error, slow
 * or healthy after applying configured ignore rules to its error text, and feeds the same timings
 * and counters into every summary the record belongs to. patternMatch is its helper for testing a
 * request URL against the key-transaction patterns held in EgRUMBase.keyTransactionPatterns.
 */
package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Holds no per-call state: every table and summary is created inside computeSummarizedData, so
 * separate calls share only the static logger.
 */
public class RUMMeasureCategory 
{
	/**
	 * Looked up by the name RUMLOGGER rather than by this class, so output goes wherever that
	 * logger name is configured, and it is shared by all instances.
	 */
	public static Logger logger =  LoggerFactory.getLogger("RUMLOGGER");

	/**
	 * Only logs; an instance has no fields to set up, so one instance can serve any number of
	 * calls.
	 */
	public RUMMeasureCategory() {
		logger.info("[ RUMMeasureCategory ] is initilized !!!");
	}
	
	/**
	 * Builds the summaries from the values of dataTable; its keys are never read. settings must
	 * map "topNDDKeys" to a Set of record keys. summaryPageTypes lists the page types whose
	 * requests feed the application, city, region, country, browser and device summaries, while
	 * group, page-type and key-transaction summaries take every request. Returns a Hashtable from
	 * the names application, group, entireLocation, region, country, browser, device, pageType and
	 * keyTransaction to Hashtables of summaries. Any exception logs and turns the whole result
	 * into null; no partial tables are returned.
	 */
	public Hashtable computeSummarizedData(Hashtable dataTable, Hashtable settings, String projectName, ArrayList summaryPageTypes) 
	{
		// One try around the whole body. A failed cast, a null name used as a Hashtable key, a
		// null errorMessage or a malformed ignore rule ends the method, so no record after the
		// failing one is summarised.
		try
		{
			int adminCount = 0;
			
			// Each table maps a dimension value to its RUMSummaryData. The location table is keyed
			// by country:region:city and the region table by country:region, so equal city or
			// region names under different parents stay apart.
			Hashtable summaryAppTable = new Hashtable();
			Hashtable summaryGroupTable = new Hashtable();
			Hashtable summaryCityTable = new Hashtable();
			Hashtable summaryRegionTable = new Hashtable();
			Hashtable summaryCountryTable = new Hashtable();
			Hashtable summaryBrowserTable = new Hashtable();
			Hashtable summaryDeviceTable = new Hashtable();
			Hashtable summaryPageTypeTable = new Hashtable();
			Hashtable keyTransactionTable = new Hashtable();
	    
			Set topNKeys = new HashSet();
	    	
			String appName = "";
			String groupName = "";
			String cityName = "";
			String regionName = "";
			String countryName = "";
			String browserName  = "";
			String deviceName = "";
			String pType = "";
			
			// Joins the location parts into keys; a record with country C, region R and city X
			// gets city key "C:R:X" and region key "C:R".
			String separator = ":";
			String browserVersion = "";
			String OS = "";
     
			Object appLatitude = null;
			Object appLongitude = null;
	      
			RUMSummaryData appRUMSummary = null;
			RUMSummaryData groupRUMSummary = null;
			RUMSummaryData cityRUMSummary = null;
			RUMSummaryData regionRUMSummary = null;
			RUMSummaryData countryRUMSummary = null;
			RUMSummaryData browserRUMSummary = null;
			RUMSummaryData deviceRUMSummary = null;
			RUMSummaryData pageTypeRUMSummary = null;
			RUMSummaryData keyTransactionRUMSummary = null;
			RUMMeasureData measureData = null;
			
			String normalPercentage = new String("0");
			String errorPercentage = new String("1");
			
			// Keys of records whose detail and resource rows are to be attached to summaries. A
			// missing "topNDDKeys" entry leaves this null, and then the first contains call throws
			// and the method returns null.
			Set allTopNKeys = (Set)settings.get("topNDDKeys");
			int startValue = 1;
			int appCounter = 0;
			
			// The loop visits the values in Hashtable iteration order, not insertion order.
			ArrayList dataList = new ArrayList(dataTable.values());
			
			if (dataList == null) 
			{
				logger.info("[" + projectName + "][ RUMMeasureCategory ] dataList is null, so terminating the execution and return null !!!");
				return null;
			}
			
			for (int i = 0; i < dataList.size(); i++) 
			{
				// A value that is not a RUMMeasureData throws ClassCastException here, which ends
				// the whole method with null.
				measureData = (RUMMeasureData)dataList.get(i);
				// Compared with the top-N key set once per dimension below to decide whether this
				// record's rows are attached.
				String rumKey = measureData.getKey();
				
				// Set only by the application pass below; they drive the application's error and
				// normal counts and the status word in the detail row.
				boolean isNormal = false;
				boolean isError = false;
				
				// Resource row: the record key followed by its resource timing details, attached
				// beside the detail row to summaries of top-N records and key transactions.
				ArrayList ddData = new ArrayList();
				ddData.add(measureData.getKey());
				ddData.add(measureData.getResourceTimingDetails());
				
				// Detail row whose column order is positional. Indices 0 to 10 hold application,
				// group, page type, device, OS, browser, country, region, city, request time and
				// key, and index 11 normally gets the status word appended below. Inserting or
				// reordering an add anywhere here shifts every later column for whatever reads the
				// row.
				ArrayList rumData = new ArrayList();
				rumData.add(measureData.getApplicationName());
				rumData.add(measureData.getGroupName());
				rumData.add(measureData.getPageType());
				rumData.add(measureData.getDevice());
				rumData.add(measureData.getOs());
				rumData.add(measureData.getBrowser());
				rumData.add(measureData.getCountry());
				rumData.add(measureData.getRegion());
				rumData.add(measureData.getCity());
				rumData.add(measureData.getRequestTime());
				rumData.add(measureData.getKey());
	  
				Double pageLoadTime = measureData.getPageLoadTime();
				double slowRequestTime = 4.0D * measureData.getSlowTime();
	  
				// errorMessage must not be null: it is compared with the empty string further down
				// for every record, not only for error ones.
				String errorMessage = measureData.getErrorMessage();
				// A comma-separated list of prefix:text rules, or null or "None" to count every
				// flagged error as an error. The same rules are re-applied separately for each
				// dimension below.
				String ignoreErrorMessage = measureData.getIgnoreErrorMessage();

				try 
				{
	    
					appName = measureData.getApplicationName();
					groupName = measureData.getGroupName();
					// Null parts are concatenated as the text "null", so a record without a
					// country still gets a region key such as "null:R".
					cityName = measureData.getCountry() + separator + measureData.getRegion() + separator + measureData.getCity();
					regionName = measureData.getCountry() + separator + measureData.getRegion();
					countryName = measureData.getCountry();
					browserName = measureData.getBrowser();
					deviceName = measureData.getDevice();
					pType = measureData.getPageType();
				}
				catch (Exception e) 
				{
					// Only logged: the loop goes on with the names left from the previous record,
					// or empty strings for the first record. This record is then added to that
					// earlier record's application, group, location, browser, device and page-type
					// entries.
					logger.error("[" + projectName + "] Exception in getting the data " + e.getMessage());
					logger.trace("[" + projectName + "] Exception in getting the data " ,e);
				}
				
				Object errorJS = null;
	     
				// Hashtable rejects null keys, so a null application name throws here and ends the
				// method with null.
				appRUMSummary = (RUMSummaryData)summaryAppTable.get(appName);
				if (appRUMSummary == null) 
				{
					appRUMSummary = new RUMSummaryData();
					// Stored as soon as it is created, before the page-type check, so every
					// application seen gets an entry even if none of its requests has a listed
					// page type. City, region, country, browser and device summaries are stored
					// only when the page type is listed.
					summaryAppTable.put(appName, appRUMSummary);
				}
				
				// Each setter receives this one request's value, with 1.0 for the counts. How
				// RUMSummaryData combines it with earlier requests is decided in that class.
				if (summaryPageTypes.contains(pType)) 
				{
					appRUMSummary.setRequestCount(1.0D);
					appRUMSummary.setPageLoadTime(pageLoadTime);
					appRUMSummary.setFrontEndTime(measureData.getFrontEndtime());
					appRUMSummary.setPageRenderingTime(measureData.getPageRenderTime());
					appRUMSummary.setDocumentReadyTime(measureData.getDocumentReadyTime());
					appRUMSummary.setDomDownloadTime(measureData.getDocumentDownloadTime());
					appRUMSummary.setDomProcessingTime(measureData.getDocumentProcessingTime());
					appRUMSummary.setFirstByteTime(measureData.getFirstByteTime());
					appRUMSummary.setResponseAvailableTime(measureData.getResponseAvailableTime());
					appRUMSummary.setNetworkTime(measureData.getServerConnectionTime());
					appRUMSummary.setDNSLookUpTime(measureData.getDNSLookUpTime());
					appRUMSummary.setTCPConnectionTime(measureData.getTCPConnectionTime());
	      
					if (measureData.isSlowRequest()) 
					{
						appRUMSummary.setSlowRequestCount(1.0D);
					}
				}
				// Starts from the record's own error flag. The ignore rules below can clear it,
				// and the result decides both the status word and whether the request counts as
				// normal.
				boolean isRequestError = measureData.isErrorRequest();
				if (isRequestError) 
				{
					// Filtering applies only when rules are given. errorMessage is split on the
					// characters [ and ], so "[JSError: x undefined],[NetError: 404]" yields
					// "JSError: x undefined", "," and "NetError: 404", and the bare comma is
					// skipped. With rules "JSError:All,NetError:500" the first entry is ignored.
					// The second entry matches the NetError prefix, but "500" does not occur in
					// it, so the request stays an error.
					if ((ignoreErrorMessage != null) && (!ignoreErrorMessage.equals("None"))) 
					{
						StringTokenizer sToken = new StringTokenizer(errorMessage, "[]");
						while (sToken.hasMoreTokens()) 
						{
							boolean ignoreError = false;
							String eSTring = sToken.nextToken();
							if (!eSTring.equals(",")) 
							{
								// The rules are re-read for every entry. Each rule must contain a
								// colon: without one, substring(0, -1) throws and the method
								// returns null.
								StringTokenizer iToken = new StringTokenizer(ignoreErrorMessage, ",");
								while (iToken.hasMoreTokens()) 
								{
									String errorString = iToken.nextToken();
									String stToken = errorString.substring(0, errorString.indexOf(":"));
									String endToken = errorString.substring(errorString.indexOf(":") + 1);
              
									// Only the first rule whose prefix matches is consulted. The
									// break leaves the rule loop whether or not that rule ignores
									// the entry, so a later rule with the same prefix never
									// applies.
									if (eSTring.startsWith(stToken)) 
									{
										// "All" ignores any entry with the prefix. Otherwise the
										// text after the colon must occur somewhere in the entry,
										// compared case-sensitively.
										if ((endToken.equals("All")) || (eSTring.indexOf(endToken) > -1)) 
										{
											// Clearing the flag here is provisional: a later entry
											// that no rule ignores sets it back. The request stops
											// being an error only when every entry is ignored.
											isRequestError = false;
											ignoreError = true;
										}
										break;
									}
								}
              
								// One unignored entry is enough; the break stops scanning, so
								// "Error" is appended to the row at most once.
								if (!ignoreError) 
								{
									isError = true;
									isRequestError = true;
									rumData.add("Error");
									break;
								}
							}
						}
					}
					else 
					{
						// With no rules, every flagged error counts, and isRequestError keeps the
						// record's own value of true.
						isError = true;
						rumData.add("Error");
					}
				}
				// The status words are exclusive. An unignored error gets only "Error" even when
				// slow, and a slow request whose errors were all ignored gets "Slow". When rules
				// are given but errorMessage yields no entries, the flag stays set and isError
				// stays false, so no status word is appended.
				if ((!measureData.isSlowRequest()) && (!isRequestError)) 
				{
					isNormal = true;
					rumData.add("Healthy");
				}
				if ((measureData.isSlowRequest()) && (!isRequestError)) 
				{
					rumData.add("Slow");
				}
				// The row continues with time zone, URL, referrer and session, then the timing
				// values as strings, then client and network details. String.valueOf renders a
				// null object as "null" rather than throwing.
				rumData.add(measureData.getTimeZone());
				rumData.add(measureData.getUrlString());
				rumData.add(measureData.getReferrer());
				rumData.add(measureData.getUserSession());
				rumData.add(String.valueOf(measureData.getPageLoadTime()));
				rumData.add(String.valueOf(measureData.getFrontEndtime()));
				rumData.add(String.valueOf(measureData.getPageRenderTime()));
				rumData.add(String.valueOf(measureData.getDocumentReadyTime()));
				rumData.add(String.valueOf(measureData.getDocumentDownloadTime()));
				rumData.add(String.valueOf(measureData.getDocumentProcessingTime()));
				rumData.add(String.valueOf(measureData.getFirstByteTime()));
				rumData.add(String.valueOf(measureData.getResponseAvailableTime()));
				rumData.add(String.valueOf(measureData.getServerConnectionTime()));
				rumData.add(String.valueOf(measureData.getDNSLookUpTime()));
				rumData.add(String.valueOf(measureData.getTCPConnectionTime()));
				rumData.add(measureData.getIpAddress());
				rumData.add(measureData.getBrowserVersion());
				rumData.add(measureData.getCountryCode());
				rumData.add(String.valueOf(measureData.getLatitude()));
				rumData.add(String.valueOf(measureData.getLongitude()));
				rumData.add(measureData.getUserAgent());
				rumData.add(String.valueOf(measureData.getSlowTime()));
     
				// Flags are written as "1" or "0" in the order slow, error, satisfied, tolerating,
				// frustrated. The error column comes from the record's isError, not from the
				// ignore-rule outcome above.
				if (measureData.isSlowRequest()) rumData.add("1"); else {rumData.add("0");}
				if (measureData.isError()) rumData.add("1"); else {rumData.add("0");}
				if (measureData.isSatisfied()) rumData.add("1"); else {rumData.add("0");}
				if (measureData.isTolerating()) rumData.add("1"); else {rumData.add("0");}
				if (measureData.isFrustrated()) rumData.add("1"); else {rumData.add("0");}
				// An empty message is written as "-" so the column is never blank; a null message
				// throws here and ends the method with null.
				if (errorMessage.equals("")) rumData.add("-"); else {rumData.add(errorMessage);}
     
				rumData.add(String.valueOf(measureData.getIsNavigationSupport()));
				rumData.add(String.valueOf(measureData.getIsResourceSupport()));
				rumData.add(String.valueOf(measureData.getRumParentGUID()));
				rumData.add(String.valueOf(measureData.getRumBaseGUID()));
				rumData.add(measureData.getGatewayIpAddress());
				rumData.add(String.valueOf(measureData.getSslHandshakeTime()));
				rumData.add(String.valueOf(measureData.getAppCacheTime()));
				rumData.add(String.valueOf(measureData.getRedirectionTime()));
				rumData.add(String.valueOf(measureData.getBrowserWaitTime()));
				rumData.add(measureData.getBtmGuid());
				rumData.add(measureData.getBtmNodeOrder());
				rumData.add(String.valueOf(measureData.getBtmExecTime()));
				
				rumData.add(measureData.getUserName());
				rumData.add(measureData.getUrlProtocol());
				rumData.add(measureData.getUrlDomain());
				rumData.add(measureData.getUrlPort());
				rumData.add(measureData.getUrlParams());
				rumData.add(String.valueOf(measureData.getBrowserInitialReqTime()));
				rumData.add(String.valueOf(measureData.getNetworkDownlink()));
				rumData.add(measureData.getNetworkEffectiveType());
				rumData.add(String.valueOf(measureData.getNetworkRTT()));
				rumData.add(String.valueOf(measureData.getNetworkTime()));
				rumData.add(String.valueOf(measureData.getServerTime()));
				rumData.add(String.valueOf(measureData.getContentDownloadTime()));
				rumData.add(String.valueOf(measureData.getBrowserRenderingTime()));
	    
				// The application's error and normal counts reuse isError and isNormal from above,
				// so this summary follows the same classification as the row's status word.
				if (summaryPageTypes.contains(pType))
				{
					if (isError) 
					{
						appRUMSummary.setErrorRequestCount(1.0D);
					}
					if (isNormal) 
					{
						appRUMSummary.setNormalRequestCount(1.0D);
					}
					// Exactly one satisfaction count is fed per request: frustrated wins over
					// tolerating, and a record with neither flag is counted as satisfied.
					if (measureData.isFrustrated()) 
					{
						appRUMSummary.setFrustratedRequestCount(1.0D);
					}
					else if (measureData.isTolerating()) 
					{
						appRUMSummary.setToleratedRequestCount(1.0D);
					}
					else 
					{
						appRUMSummary.setSatisfiedRequestCount(1.0D);
					}
					
					// Rate, percentages, session, SSL time and IP are passed straight from the
					// record. setUniqueIPCount is called only for the application summary; no
					// other dimension receives the IP.
					appRUMSummary.setRequestPerMinute(measureData.getRequestPerMinute());
					appRUMSummary.setNormalPercentage(measureData.getNormalPercentage());
					appRUMSummary.setSlowPercentage(measureData.getSlowPercentage());
					appRUMSummary.setErrorPercentage(measureData.getErrorPercentage());
					appRUMSummary.setUserSession(measureData.getUserSession());
					appRUMSummary.setSslHandshakeTime(measureData.getSslHandshakeTime());
					appRUMSummary.setUniqueIPCount(measureData.getIpAddress());
					
		
					// Cache, redirection, browser wait and initial request times and the
					// page/IFrame count are fed only for the exact, case-sensitive page types Page
					// and IFrame.
					if ((pType.equals("Page")) || (pType.equals("IFrame"))) 
					{
						appRUMSummary.setAppCacheTime(measureData.getAppCacheTime());
						appRUMSummary.setRedirectionTime(measureData.getRedirectionTime());
						appRUMSummary.setBrowserWaitTime(measureData.getBrowserWaitTime());
						appRUMSummary.setBrowserInitialReqTime(measureData.getBrowserInitialReqTime());
						appRUMSummary.setPageIFrameRequestCount(1.0D);
					}
	     
					appRUMSummary.setRUMData(measureData);
				}
	    
				// This check sits outside the page-type block, so top-N records attach their rows
				// even when their page type is not summarised.
				if (allTopNKeys.contains(rumKey)) 
				{
					appRUMSummary.setDDData(rumData);
					appRUMSummary.setDDResourceData(ddData);
				}
	    
				// Group summaries take every request regardless of page type and are stored on
				// every pass. A null group name throws on the Hashtable lookup.
				groupRUMSummary = (RUMSummaryData)summaryGroupTable.get(groupName);
				if (groupRUMSummary == null) 
				{
					groupRUMSummary = new RUMSummaryData();
				}
	     
				groupRUMSummary.setRequestCount(1.0D);
				groupRUMSummary.setPageLoadTime(pageLoadTime);
				groupRUMSummary.setFrontEndTime(measureData.getFrontEndtime());
				groupRUMSummary.setPageRenderingTime(measureData.getPageRenderTime());
				groupRUMSummary.setDocumentReadyTime(measureData.getDocumentReadyTime());
				groupRUMSummary.setDomDownloadTime(measureData.getDocumentDownloadTime());
				groupRUMSummary.setDomProcessingTime(measureData.getDocumentProcessingTime());
				groupRUMSummary.setFirstByteTime(measureData.getFirstByteTime());
				groupRUMSummary.setResponseAvailableTime(measureData.getResponseAvailableTime());
				groupRUMSummary.setNetworkTime(measureData.getServerConnectionTime());
				groupRUMSummary.setDNSLookUpTime(measureData.getDNSLookUpTime());
				groupRUMSummary.setTCPConnectionTime(measureData.getTCPConnectionTime());
	     
				if (measureData.isSlowRequest()) 
				{
					groupRUMSummary.setSlowRequestCount(1.0D);
				}
				// Same ignore-rule pass as for the application, but it counts the error on the
				// group summary directly instead of appending to the row. When rules are given but
				// errorMessage has no entries, the flag stays set, so neither an error nor a
				// normal request is counted.
				boolean isGroupError = measureData.isErrorRequest();
				if (isGroupError) 
				{
					if ((ignoreErrorMessage != null) && (!ignoreErrorMessage.equals("None")))
					{
						StringTokenizer sToken = new StringTokenizer(errorMessage, "[]");
						while (sToken.hasMoreTokens()) 
						{
							boolean ignoreError = false;
							String eSTring = sToken.nextToken();
							if (!eSTring.equals(",")) 
							{
								StringTokenizer iToken = new StringTokenizer(ignoreErrorMessage, ",");
								while (iToken.hasMoreTokens()) 
								{
									String errorString = iToken.nextToken();
									String stToken = errorString.substring(0, errorString.indexOf(":"));
									String endToken = errorString.substring(errorString.indexOf(":") + 1);
	           
									if (eSTring.startsWith(stToken)) 
									{
										if ((endToken.equals("All")) || (eSTring.indexOf(endToken) > -1)) 
										{
											isGroupError = false;
											ignoreError = true;
										}
										break;
									}
								}
	           
								if (!ignoreError) 
								{
									groupRUMSummary.setErrorRequestCount(1.0D);
									isGroupError = true;
									break;
								}
							}
						}
					}
					else 
					{
						groupRUMSummary.setErrorRequestCount(1.0D);
					}
				}
				
				// Normal means neither slow nor an unignored error, matching the Healthy status
				// word in the row.
				if ((!measureData.isSlowRequest()) && (!isGroupError)) 
				{
					groupRUMSummary.setNormalRequestCount(1.0D);
				}
				if (measureData.isFrustrated()) 
				{
					groupRUMSummary.setFrustratedRequestCount(1.0D);
				}
				else if (measureData.isTolerating()) 
				{
					groupRUMSummary.setToleratedRequestCount(1.0D);
				}
				else 
				{
					groupRUMSummary.setSatisfiedRequestCount(1.0D);
				}
				
				groupRUMSummary.setRequestPerMinute(measureData.getRequestPerMinute());
				groupRUMSummary.setNormalPercentage(measureData.getNormalPercentage());
				groupRUMSummary.setSlowPercentage(measureData.getSlowPercentage());
				groupRUMSummary.setErrorPercentage(measureData.getErrorPercentage());
				groupRUMSummary.setUserSession(measureData.getUserSession());
				groupRUMSummary.setSslHandshakeTime(measureData.getSslHandshakeTime());

				if ((pType.equals("Page")) || (pType.equals("IFrame"))) 
				{
					groupRUMSummary.setAppCacheTime(measureData.getAppCacheTime());
					groupRUMSummary.setRedirectionTime(measureData.getRedirectionTime());
					groupRUMSummary.setBrowserWaitTime(measureData.getBrowserWaitTime());
					groupRUMSummary.setBrowserInitialReqTime(measureData.getBrowserInitialReqTime());
					groupRUMSummary.setPageIFrameRequestCount(1.0D);
				}

				groupRUMSummary.setRUMData(measureData);
				summaryGroupTable.put(groupName, groupRUMSummary);
	    	  
				if (allTopNKeys.contains(rumKey)) 
				{
					groupRUMSummary.setDDData(rumData);
					groupRUMSummary.setDDResourceData(ddData);
				}
	    
				// getCity must not return null. The literal text "null" and blank names are
				// handled, but a null reference throws on equals and ends the method with null.
				String city = measureData.getCity();
				if ((city.equals("null")) || (city.trim().equals(""))) 
				{
					// no city: the detail data below goes to the previous summary
					cityRUMSummary = groupRUMSummary;
				}
				else 
				{
					// Looked up by the country:region:city key. A new summary is stored only when
					// the page type is listed, so requests of other page types never reach the
					// location table.
					cityRUMSummary = (RUMSummaryData)summaryCityTable.get(cityName);
					if (cityRUMSummary == null) 
					{
						cityRUMSummary = new RUMSummaryData();
					}
					if (summaryPageTypes.contains(pType)) 
					{
						cityRUMSummary.setRequestCount(1.0D);
						cityRUMSummary.setPageLoadTime(pageLoadTime);
						cityRUMSummary.setFrontEndTime(measureData.getFrontEndtime());
						cityRUMSummary.setPageRenderingTime(measureData.getPageRenderTime());
						cityRUMSummary.setDocumentReadyTime(measureData.getDocumentReadyTime());
						cityRUMSummary.setDomDownloadTime(measureData.getDocumentDownloadTime());
						cityRUMSummary.setDomProcessingTime(measureData.getDocumentProcessingTime());
						cityRUMSummary.setFirstByteTime(measureData.getFirstByteTime());
						cityRUMSummary.setResponseAvailableTime(measureData.getResponseAvailableTime());
						cityRUMSummary.setNetworkTime(measureData.getServerConnectionTime());
						cityRUMSummary.setDNSLookUpTime(measureData.getDNSLookUpTime());
						cityRUMSummary.setTCPConnectionTime(measureData.getTCPConnectionTime());
	      		  	
						if (measureData.isSlowRequest()) 
						{
							cityRUMSummary.setSlowRequestCount(1.0D);
						}
						// Repeats the application's ignore-rule pass, counting the error directly
						// on the city summary.
						boolean isCityError = measureData.isErrorRequest();
						if (isCityError) 
						{
							if ((ignoreErrorMessage != null) && (!ignoreErrorMessage.equals("None"))) 
							{
								StringTokenizer sToken = new StringTokenizer(errorMessage, "[]");
								while (sToken.hasMoreTokens()) 
								{
									boolean ignoreError = false;
									String eSTring = sToken.nextToken();
									if (!eSTring.equals(",")) 
									{
										StringTokenizer iToken = new StringTokenizer(ignoreErrorMessage, ",");
										while (iToken.hasMoreTokens()) 
										{
											String errorString = iToken.nextToken();
											String stToken = errorString.substring(0, errorString.indexOf(":"));
											String endToken = errorString.substring(errorString.indexOf(":") + 1);
	                 
											if (eSTring.startsWith(stToken)) 
											{
												if ((endToken.equals("All")) || (eSTring.indexOf(endToken) > -1)) 
												{
													isCityError = false;
													ignoreError = true;
												}
												break;
											}
										}
	                 
										if (!ignoreError) 
										{
											cityRUMSummary.setErrorRequestCount(1.0D);
											isCityError = true;
											break;
										}
									}
								}
							}
							else 
							{
								cityRUMSummary.setErrorRequestCount(1.0D);
							}
						}
	      	  
						if ((!measureData.isSlowRequest()) && (!isCityError)) 
						{
							cityRUMSummary.setNormalRequestCount(1.0D);
						}
						if (measureData.isFrustrated()) 
						{
							cityRUMSummary.setFrustratedRequestCount(1.0D);
						}
						else if (measureData.isTolerating()) 
						{
							cityRUMSummary.setToleratedRequestCount(1.0D);
						}
						else 
						{
							cityRUMSummary.setSatisfiedRequestCount(1.0D);
						}
						
						cityRUMSummary.setRUMData(measureData);
						cityRUMSummary.setRequestPerMinute(measureData.getRequestPerMinute());
						cityRUMSummary.setNormalPercentage(measureData.getNormalPercentage());
						cityRUMSummary.setSlowPercentage(measureData.getSlowPercentage());
						cityRUMSummary.setErrorPercentage(measureData.getErrorPercentage());
						cityRUMSummary.setUserSession(measureData.getUserSession());
						cityRUMSummary.setSslHandshakeTime(measureData.getSslHandshakeTime());
	      
						if ((pType.equals("Page")) || (pType.equals("IFrame"))) 
						{
							cityRUMSummary.setAppCacheTime(measureData.getAppCacheTime());
							cityRUMSummary.setRedirectionTime(measureData.getRedirectionTime());
							cityRUMSummary.setBrowserWaitTime(measureData.getBrowserWaitTime());
							cityRUMSummary.setBrowserInitialReqTime(measureData.getBrowserInitialReqTime());
							cityRUMSummary.setPageIFrameRequestCount(1.0D);
						}
						
						summaryCityTable.put(cityName, cityRUMSummary);
					}
				}
	    
				// When the city was missing, cityRUMSummary refers to the group summary, so
				// setDDData is called on the group summary a second time for this record.
				if (allTopNKeys.contains(rumKey)) 
				{
					cityRUMSummary.setDDData(rumData);
					cityRUMSummary.setDDResourceData(ddData);
				}
	    
				// Same null precondition as for the city. A missing region falls back to whatever
				// cityRUMSummary holds, which may itself be the group summary.
				String region = measureData.getRegion();
				if ((region.equals("null")) || (region.trim().equals(""))) 
				{
					// no region: the detail data below goes to the previous summary
					regionRUMSummary = cityRUMSummary;
				}
				else 
				{
					// Keyed country:region, so regions of the same name in different countries get
					// separate summaries.
					regionRUMSummary = (RUMSummaryData)summaryRegionTable.get(regionName);
					if (regionRUMSummary == null) 
					{
						regionRUMSummary = new RUMSummaryData();
					}
					if (summaryPageTypes.contains(pType)) 
					{
						regionRUMSummary.setRequestCount(1.0D);
						regionRUMSummary.setPageLoadTime(pageLoadTime);
						regionRUMSummary.setFrontEndTime(measureData.getFrontEndtime());
						regionRUMSummary.setPageRenderingTime(measureData.getPageRenderTime());
						regionRUMSummary.setDocumentReadyTime(measureData.getDocumentReadyTime());
						regionRUMSummary.setDomDownloadTime(measureData.getDocumentDownloadTime());
						regionRUMSummary.setDomProcessingTime(measureData.getDocumentProcessingTime());
						regionRUMSummary.setFirstByteTime(measureData.getFirstByteTime());
						regionRUMSummary.setResponseAvailableTime(measureData.getResponseAvailableTime());
						regionRUMSummary.setNetworkTime(measureData.getServerConnectionTime());
						regionRUMSummary.setDNSLookUpTime(measureData.getDNSLookUpTime());
						regionRUMSummary.setTCPConnectionTime(measureData.getTCPConnectionTime());
	      
						if (measureData.isSlowRequest()) 
						{
							regionRUMSummary.setSlowRequestCount(1.0D);
						}
						boolean isRegionError = measureData.isErrorRequest();
						if (isRegionError) 
						{
							if ((ignoreErrorMessage != null) && (!ignoreErrorMessage.equals("None"))) 
							{
								StringTokenizer sToken = new StringTokenizer(errorMessage, "[]");
								while (sToken.hasMoreTokens()) 
								{
									boolean ignoreError = false;
									String eSTring = sToken.nextToken();
									if (!eSTring.equals(",")) 
									{
										StringTokenizer iToken = new StringTokenizer(ignoreErrorMessage, ",");
										while (iToken.hasMoreTokens()) 
										{
											String errorString = iToken.nextToken();
											String stToken = errorString.substring(0, errorString.indexOf(":"));
											String endToken = errorString.substring(errorString.indexOf(":") + 1);
	               
											if (eSTring.startsWith(stToken)) 
											{
												if ((endToken.equals("All")) || (eSTring.indexOf(endToken) > -1)) 
												{
													isRegionError = false;
													ignoreError = true;
												}
												break;
											}
										}
	               
										if (!ignoreError) 
										{
											regionRUMSummary.setErrorRequestCount(1.0D);
											isRegionError = true;
											break;
										}
									}
								}
							}
							else 
							{
								regionRUMSummary.setErrorRequestCount(1.0D);
							}
						}
	      	  
						if ((!measureData.isSlowRequest()) && (!isRegionError)) 
						{
							regionRUMSummary.setNormalRequestCount(1.0D);
						}
	      	  
						if (measureData.isFrustrated()) 
						{
							regionRUMSummary.setFrustratedRequestCount(1.0D);
						}
						else if (measureData.isTolerating()) 
						{
							regionRUMSummary.setToleratedRequestCount(1.0D);
						}
						else 
						{
							regionRUMSummary.setSatisfiedRequestCount(1.0D);
						}
	      	  
						regionRUMSummary.setRUMData(measureData);
						regionRUMSummary.setRequestPerMinute(measureData.getRequestPerMinute());
						regionRUMSummary.setNormalPercentage(measureData.getNormalPercentage());
						regionRUMSummary.setSlowPercentage(measureData.getSlowPercentage());
						regionRUMSummary.setErrorPercentage(measureData.getErrorPercentage());
						regionRUMSummary.setUserSession(measureData.getUserSession());
						regionRUMSummary.setSslHandshakeTime(measureData.getSslHandshakeTime());
	      	  
						if ((pType.equals("Page")) || (pType.equals("IFrame"))) 
						{
							regionRUMSummary.setAppCacheTime(measureData.getAppCacheTime());
							regionRUMSummary.setRedirectionTime(measureData.getRedirectionTime());
							regionRUMSummary.setBrowserWaitTime(measureData.getBrowserWaitTime());
							regionRUMSummary.setBrowserInitialReqTime(measureData.getBrowserInitialReqTime());
							regionRUMSummary.setPageIFrameRequestCount(1.0D);
						}
						summaryRegionTable.put(regionName, regionRUMSummary);
					}
				}
	    
				if (allTopNKeys.contains(rumKey)) 
				{
					regionRUMSummary.setDDData(rumData);
					regionRUMSummary.setDDResourceData(ddData);
				}
	    
				// A missing country falls back through the region and city levels. A record with
				// no location at all therefore has setDDData called on its group summary once for
				// each of the three levels, on top of the group's own call.
				String country = measureData.getCountry();
				if ((country.equals("null")) || (country.trim().equals(""))) 
				{
					// no country: the detail data below goes to the previous summary
					countryRUMSummary = regionRUMSummary;
				}
				else
				{
					// The country key is the bare country name, with no separator.
					countryRUMSummary = (RUMSummaryData)summaryCountryTable.get(countryName);
					if (countryRUMSummary == null) 
					{
						countryRUMSummary = new RUMSummaryData();
					}
					if (summaryPageTypes.contains(pType)) 
					{
						countryRUMSummary.setRequestCount(1.0D);
						countryRUMSummary.setPageLoadTime(pageLoadTime);
						countryRUMSummary.setFrontEndTime(measureData.getFrontEndtime());
						countryRUMSummary.setPageRenderingTime(measureData.getPageRenderTime());
						countryRUMSummary.setDocumentReadyTime(measureData.getDocumentReadyTime());
						countryRUMSummary.setDomDownloadTime(measureData.getDocumentDownloadTime());
						countryRUMSummary.setDomProcessingTime(measureData.getDocumentProcessingTime());
						countryRUMSummary.setFirstByteTime(measureData.getFirstByteTime());
						countryRUMSummary.setResponseAvailableTime(measureData.getResponseAvailableTime());
						countryRUMSummary.setNetworkTime(measureData.getServerConnectionTime());
						countryRUMSummary.setDNSLookUpTime(measureData.getDNSLookUpTime());
						countryRUMSummary.setTCPConnectionTime(measureData.getTCPConnectionTime());
	      
						if (measureData.isSlowRequest()) 
						{
							countryRUMSummary.setSlowRequestCount(1.0D);
						}
						boolean isCountryError = measureData.isErrorRequest();
						if (isCountryError) 
						{
							if ((ignoreErrorMessage != null) && (!ignoreErrorMessage.equals("None"))) 
							{
								StringTokenizer sToken = new StringTokenizer(errorMessage, "[]");
								while (sToken.hasMoreTokens()) 
								{
									boolean ignoreError = false;
									String eSTring = sToken.nextToken();
									if (!eSTring.equals(",")) 
									{
										StringTokenizer iToken = new StringTokenizer(ignoreErrorMessage, ",");
										while (iToken.hasMoreTokens()) 
										{
											String errorString = iToken.nextToken();
											String stToken = errorString.substring(0, errorString.indexOf(":"));
											String endToken = errorString.substring(errorString.indexOf(":") + 1);
	               
											if (eSTring.startsWith(stToken)) 
											{
												if ((endToken.equals("All")) || (eSTring.indexOf(endToken) > -1)) 
												{
													isCountryError = false;
													ignoreError = true;
												}
												break;
											}
										}
	               
										if (!ignoreError) 
										{
											countryRUMSummary.setErrorRequestCount(1.0D);
											isCountryError = true;
											break;
										}
									}
								}
							}
							else 
							{
								countryRUMSummary.setErrorRequestCount(1.0D);
							}
						}
	      	  
						if ((!measureData.isSlowRequest()) && (!isCountryError)) 
						{
							countryRUMSummary.setNormalRequestCount(1.0D);
						}
	      	  
						if (measureData.isFrustrated()) 
						{
							countryRUMSummary.setFrustratedRequestCount(1.0D);
						}
						else if (measureData.isTolerating()) 
						{
							countryRUMSummary.setToleratedRequestCount(1.0D);
						}
						else 
						{
							countryRUMSummary.setSatisfiedRequestCount(1.0D);
						}
	      	  
						countryRUMSummary.setRUMData(measureData);
						countryRUMSummary.setRequestPerMinute(measureData.getRequestPerMinute());
						countryRUMSummary.setNormalPercentage(measureData.getNormalPercentage());
						countryRUMSummary.setSlowPercentage(measureData.getSlowPercentage());
						countryRUMSummary.setErrorPercentage(measureData.getErrorPercentage());
						countryRUMSummary.setUserSession(measureData.getUserSession());
						countryRUMSummary.setSslHandshakeTime(measureData.getSslHandshakeTime());
	      	  
						if ((pType.equals("Page")) || (pType.equals("IFrame"))) 
						{
							countryRUMSummary.setAppCacheTime(measureData.getAppCacheTime());
							countryRUMSummary.setRedirectionTime(measureData.getRedirectionTime());
							countryRUMSummary.setBrowserWaitTime(measureData.getBrowserWaitTime());
							countryRUMSummary.setBrowserInitialReqTime(measureData.getBrowserInitialReqTime());
							countryRUMSummary.setPageIFrameRequestCount(1.0D);
						}
						summaryCountryTable.put(countryName, countryRUMSummary);
					}
				}
	    
				if (allTopNKeys.contains(rumKey)) 
				{
					countryRUMSummary.setDDData(rumData);
					countryRUMSummary.setDDResourceData(ddData);
				}
	    
				// Keyed by the browser name alone, without version. Like device summaries, these
				// are fed and stored only for listed page types.
				browserRUMSummary = (RUMSummaryData)summaryBrowserTable.get(browserName);
				if (browserRUMSummary == null) 
				{
					browserRUMSummary = new RUMSummaryData();
				}
	     
				if (summaryPageTypes.contains(pType)) 
				{
					browserRUMSummary.setRequestCount(1.0D);
					browserRUMSummary.setPageLoadTime(pageLoadTime);
					browserRUMSummary.setFrontEndTime(measureData.getFrontEndtime());
					browserRUMSummary.setPageRenderingTime(measureData.getPageRenderTime());
					browserRUMSummary.setDocumentReadyTime(measureData.getDocumentReadyTime());
					browserRUMSummary.setDomDownloadTime(measureData.getDocumentDownloadTime());
					browserRUMSummary.setDomProcessingTime(measureData.getDocumentProcessingTime());
					browserRUMSummary.setFirstByteTime(measureData.getFirstByteTime());
					browserRUMSummary.setResponseAvailableTime(measureData.getResponseAvailableTime());
					browserRUMSummary.setNetworkTime(measureData.getServerConnectionTime());
					browserRUMSummary.setDNSLookUpTime(measureData.getDNSLookUpTime());
					browserRUMSummary.setTCPConnectionTime(measureData.getTCPConnectionTime());
					
					if (measureData.isSlowRequest()) 
					{
						browserRUMSummary.setSlowRequestCount(1.0D);
					}
					boolean isBrowserError = measureData.isErrorRequest();
					if (isBrowserError) 
					{
						if ((ignoreErrorMessage != null) && (!ignoreErrorMessage.equals("None"))) 
						{
							StringTokenizer sToken = new StringTokenizer(errorMessage, "[]");
							while (sToken.hasMoreTokens()) 
							{
								boolean ignoreError = false;
								String eSTring = sToken.nextToken();
								if (!eSTring.equals(",")) 
								{
									StringTokenizer iToken = new StringTokenizer(ignoreErrorMessage, ",");
									while (iToken.hasMoreTokens()) 
									{
										String errorString = iToken.nextToken();
										String stToken = errorString.substring(0, errorString.indexOf(":"));
										String endToken = errorString.substring(errorString.indexOf(":") + 1);
	                 
										if (eSTring.startsWith(stToken)) 
										{
											if ((endToken.equals("All")) || (eSTring.indexOf(endToken) > -1)) 
											{
												isBrowserError = false;
												ignoreError = true;
											}
											break;
										}
									}
	                 
									if (!ignoreError) 
									{
										browserRUMSummary.setErrorRequestCount(1.0D);
										isBrowserError = true;
										break;
									}
								}
							}
						}
						else 
						{
							browserRUMSummary.setErrorRequestCount(1.0D);
						}
					}
	      	  
					if ((!measureData.isSlowRequest()) && (!isBrowserError)) 
					{
						browserRUMSummary.setNormalRequestCount(1.0D);
					}
	      	  
					if (measureData.isFrustrated()) 
					{
						browserRUMSummary.setFrustratedRequestCount(1.0D);
					}
					else if (measureData.isTolerating()) 
					{
						browserRUMSummary.setToleratedRequestCount(1.0D);
					}
					else 
					{
						browserRUMSummary.setSatisfiedRequestCount(1.0D);
					}
	      	  
					browserRUMSummary.setRUMData(measureData);
					browserRUMSummary.setRequestPerMinute(measureData.getRequestPerMinute());
					browserRUMSummary.setNormalPercentage(measureData.getNormalPercentage());
					browserRUMSummary.setSlowPercentage(measureData.getSlowPercentage());
					browserRUMSummary.setErrorPercentage(measureData.getErrorPercentage());
					browserRUMSummary.setUserSession(measureData.getUserSession());
					browserRUMSummary.setSslHandshakeTime(measureData.getSslHandshakeTime());
					
					if ((pType.equals("Page")) || (pType.equals("IFrame"))) 
					{
						browserRUMSummary.setAppCacheTime(measureData.getAppCacheTime());
						browserRUMSummary.setRedirectionTime(measureData.getRedirectionTime());
						browserRUMSummary.setBrowserWaitTime(measureData.getBrowserWaitTime());
						browserRUMSummary.setBrowserInitialReqTime(measureData.getBrowserInitialReqTime());
						browserRUMSummary.setPageIFrameRequestCount(1.0D);
					}
					summaryBrowserTable.put(browserName, browserRUMSummary);
				}

				if (allTopNKeys.contains(rumKey)) 
				{
					browserRUMSummary.setDDData(rumData);
					browserRUMSummary.setDDResourceData(ddData);
				}
	    
				// Follows the same rules as the browser summaries, keyed by the device name.
				deviceRUMSummary = (RUMSummaryData)summaryDeviceTable.get(deviceName);
				if (deviceRUMSummary == null) 
				{
					deviceRUMSummary = new RUMSummaryData();
				}
	     
				if (summaryPageTypes.contains(pType)) 
				{
					deviceRUMSummary.setRequestCount(1.0D);
					deviceRUMSummary.setPageLoadTime(pageLoadTime);
					deviceRUMSummary.setFrontEndTime(measureData.getFrontEndtime());
					deviceRUMSummary.setPageRenderingTime(measureData.getPageRenderTime());
					deviceRUMSummary.setDocumentReadyTime(measureData.getDocumentReadyTime());
					deviceRUMSummary.setDomDownloadTime(measureData.getDocumentDownloadTime());
					deviceRUMSummary.setDomProcessingTime(measureData.getDocumentProcessingTime());
					deviceRUMSummary.setFirstByteTime(measureData.getFirstByteTime());
					deviceRUMSummary.setResponseAvailableTime(measureData.getResponseAvailableTime());
					deviceRUMSummary.setNetworkTime(measureData.getServerConnectionTime());
					deviceRUMSummary.setDNSLookUpTime(measureData.getDNSLookUpTime());
					deviceRUMSummary.setTCPConnectionTime(measureData.getTCPConnectionTime());

					if (measureData.isSlowRequest()) 
					{
						deviceRUMSummary.setSlowRequestCount(1.0D);
					}
					boolean isDeviceError = measureData.isErrorRequest();
					if (isDeviceError) 
					{
						if ((ignoreErrorMessage != null) && (!ignoreErrorMessage.equals("None"))) 
						{
							StringTokenizer sToken = new StringTokenizer(errorMessage, "[]");
							while (sToken.hasMoreTokens()) 
							{
								boolean ignoreError = false;
								String eSTring = sToken.nextToken();
								if (!eSTring.equals(",")) 
								{
									StringTokenizer iToken = new StringTokenizer(ignoreErrorMessage, ",");
									while (iToken.hasMoreTokens()) 
									{
										String errorString = iToken.nextToken();
										String stToken = errorString.substring(0, errorString.indexOf(":"));
										String endToken = errorString.substring(errorString.indexOf(":") + 1);
	                 
										if (eSTring.startsWith(stToken)) 
										{
											if ((endToken.equals("All")) || (eSTring.indexOf(endToken) > -1)) 
											{
												isDeviceError = false;
												ignoreError = true;
											}
											break;
										}
									}
	                 
									if (!ignoreError) 
									{
										deviceRUMSummary.setErrorRequestCount(1.0D);
										isDeviceError = true;
										break;
									}
								}
							}
						}
						else 
						{
							deviceRUMSummary.setErrorRequestCount(1.0D);
						}
					}
	      	  
					if ((!measureData.isSlowRequest()) && (!isDeviceError)) 
					{
						deviceRUMSummary.setNormalRequestCount(1.0D);
					}
	      	  
					if (measureData.isFrustrated()) 
					{
						deviceRUMSummary.setFrustratedRequestCount(1.0D);
					}
					else if (measureData.isTolerating()) 
					{
						deviceRUMSummary.setToleratedRequestCount(1.0D);
					}
					else 
					{
						deviceRUMSummary.setSatisfiedRequestCount(1.0D);
					}
	      	  
					deviceRUMSummary.setRUMData(measureData);
	      
					deviceRUMSummary.setRequestPerMinute(measureData.getRequestPerMinute());
					deviceRUMSummary.setNormalPercentage(measureData.getNormalPercentage());
					deviceRUMSummary.setSlowPercentage(measureData.getSlowPercentage());
					deviceRUMSummary.setErrorPercentage(measureData.getErrorPercentage());
					deviceRUMSummary.setUserSession(measureData.getUserSession());
					deviceRUMSummary.setSslHandshakeTime(measureData.getSslHandshakeTime());
	      	  
					if ((pType.equals("Page")) || (pType.equals("IFrame"))) 
					{
						deviceRUMSummary.setAppCacheTime(measureData.getAppCacheTime());
						deviceRUMSummary.setRedirectionTime(measureData.getRedirectionTime());
						deviceRUMSummary.setBrowserWaitTime(measureData.getBrowserWaitTime());
						deviceRUMSummary.setBrowserInitialReqTime(measureData.getBrowserInitialReqTime());
						deviceRUMSummary.setPageIFrameRequestCount(1.0D);
					}
					summaryDeviceTable.put(deviceName, deviceRUMSummary);
				}

				if (allTopNKeys.contains(rumKey)) 
				{
					deviceRUMSummary.setDDData(rumData);
					deviceRUMSummary.setDDResourceData(ddData);
				}
	    
				// Page-type summaries take every request whether or not its type is listed, so
				// this table can hold page types that feed no other dimension.
				pageTypeRUMSummary = (RUMSummaryData)summaryPageTypeTable.get(pType);
				if (pageTypeRUMSummary == null) 
				{
					pageTypeRUMSummary = new RUMSummaryData();
				}
	     
				pageTypeRUMSummary.setRequestCount(1.0D);
				pageTypeRUMSummary.setPageLoadTime(pageLoadTime);
				pageTypeRUMSummary.setFrontEndTime(measureData.getFrontEndtime());
				pageTypeRUMSummary.setPageRenderingTime(measureData.getPageRenderTime());
				pageTypeRUMSummary.setDocumentReadyTime(measureData.getDocumentReadyTime());
				pageTypeRUMSummary.setDomDownloadTime(measureData.getDocumentDownloadTime());
				pageTypeRUMSummary.setDomProcessingTime(measureData.getDocumentProcessingTime());
				pageTypeRUMSummary.setFirstByteTime(measureData.getFirstByteTime());
				pageTypeRUMSummary.setResponseAvailableTime(measureData.getResponseAvailableTime());
				pageTypeRUMSummary.setNetworkTime(measureData.getServerConnectionTime());
				pageTypeRUMSummary.setDNSLookUpTime(measureData.getDNSLookUpTime());
				pageTypeRUMSummary.setTCPConnectionTime(measureData.getTCPConnectionTime());
	     
				if (measureData.isSlowRequest()) 
				{
					pageTypeRUMSummary.setSlowRequestCount(1.0D);
				}
				boolean isPageTypeError = measureData.isErrorRequest();
				if (isPageTypeError) 
				{
					if ((ignoreErrorMessage != null) && (!ignoreErrorMessage.equals("None"))) 
					{
						StringTokenizer sToken = new StringTokenizer(errorMessage, "[]");
						while (sToken.hasMoreTokens()) 
						{
							boolean ignoreError = false;
							String eSTring = sToken.nextToken();
							if (!eSTring.equals(",")) 
							{
								StringTokenizer iToken = new StringTokenizer(ignoreErrorMessage, ",");
								while (iToken.hasMoreTokens()) 
								{
									String errorString = iToken.nextToken();
									String stToken = errorString.substring(0, errorString.indexOf(":"));
									String endToken = errorString.substring(errorString.indexOf(":") + 1);
	               
									if (eSTring.startsWith(stToken)) 
									{
										if ((endToken.equals("All")) || (eSTring.indexOf(endToken) > -1)) 
										{
											isPageTypeError = false;
											ignoreError = true;
										}
										break;
									}
								}
	               
								if (!ignoreError) 
								{
									pageTypeRUMSummary.setErrorRequestCount(1.0D);
									isPageTypeError = true;
									break;
								}
							}
						}
					}
					else 
					{
						pageTypeRUMSummary.setErrorRequestCount(1.0D);
					}
				}
	     
				if ((!measureData.isSlowRequest()) && (!isPageTypeError)) 
				{
					pageTypeRUMSummary.setNormalRequestCount(1.0D);
				}
	     
				if (measureData.isFrustrated()) 
				{
					pageTypeRUMSummary.setFrustratedRequestCount(1.0D);
				}
				else if (measureData.isTolerating()) 
				{
					pageTypeRUMSummary.setToleratedRequestCount(1.0D);
				}
				else 
				{
					pageTypeRUMSummary.setSatisfiedRequestCount(1.0D);
				}
	     
				pageTypeRUMSummary.setRUMData(measureData);
				pageTypeRUMSummary.setRequestPerMinute(measureData.getRequestPerMinute());
				pageTypeRUMSummary.setNormalPercentage(measureData.getNormalPercentage());
				pageTypeRUMSummary.setSlowPercentage(measureData.getSlowPercentage());
				pageTypeRUMSummary.setErrorPercentage(measureData.getErrorPercentage());
				pageTypeRUMSummary.setUserSession(measureData.getUserSession());
				pageTypeRUMSummary.setSslHandshakeTime(measureData.getSslHandshakeTime());
				
				if ((pType.equals("Page")) || (pType.equals("IFrame"))) 
				{
					pageTypeRUMSummary.setAppCacheTime(measureData.getAppCacheTime());
					pageTypeRUMSummary.setRedirectionTime(measureData.getRedirectionTime());
					pageTypeRUMSummary.setBrowserWaitTime(measureData.getBrowserWaitTime());
					pageTypeRUMSummary.setBrowserInitialReqTime(measureData.getBrowserInitialReqTime());
					pageTypeRUMSummary.setPageIFrameRequestCount(1.0D);
				}
	     
				summaryPageTypeTable.put(pType, pageTypeRUMSummary);
	    
				if (allTopNKeys.contains(rumKey)) 
				{
					pageTypeRUMSummary.setDDData(rumData);
					pageTypeRUMSummary.setDDResourceData(ddData);
				}
	    
				// keyTransactionName is overwritten by every entry examined, but it is used only
				// once addKeyData is set, and by then it holds the name of the matching entry.
				boolean addKeyData = false;
				String keyTransactionName = null;
				String urlString = measureData.getUrlString();

				// Shared static state keyed by project name. Each entry is "name:pattern" or
				// "name=pattern", and the first entry whose pattern matches the URL wins; entries
				// with neither separator are skipped.
				if (EgRUMBase.keyTransactionPatterns.containsKey(projectName)) 
				{
					ArrayList keyList = (ArrayList)EgRUMBase.keyTransactionPatterns.get(projectName);
					for (int m = 0; m < keyList.size(); m++) 
					{
						String kName = (String)keyList.get(m);
						if (kName != null) 
						{
							if (kName.indexOf(":") > -1) 
							{
								keyTransactionName = kName.substring(0, kName.indexOf(":"));
								if (patternMatch(urlString, kName.substring(kName.indexOf(":") + 1))) 
								{
									addKeyData = true;
									break;
								}
							}
							else if (kName.indexOf("=") > -1) 
							{
								keyTransactionName = kName.substring(0, kName.indexOf("="));
								if (patternMatch(urlString, kName.substring(kName.indexOf("=") + 1))) 
								{
									addKeyData = true;
									break;
								}
							}
						}
					}
				}
				if (addKeyData) 
				{
					// Several pattern entries feed one summary only when they share a name; the
					// summary is stored under that name after being fed.
					keyTransactionRUMSummary = (RUMSummaryData)keyTransactionTable.get(keyTransactionName);
					if (keyTransactionRUMSummary == null) 
					{
						keyTransactionRUMSummary = new RUMSummaryData();
					}
					// Unlike the dimension summaries, every matching request attaches its rows
					// here, whether or not its key is in the top-N set.
					keyTransactionRUMSummary.setDDData(rumData);
					keyTransactionRUMSummary.setDDResourceData(ddData);
					keyTransactionRUMSummary.setRequestCount(1.0D);
					keyTransactionRUMSummary.setPageLoadTime(pageLoadTime);
					keyTransactionRUMSummary.setFrontEndTime(measureData.getFrontEndtime());
					keyTransactionRUMSummary.setPageRenderingTime(measureData.getPageRenderTime());
					keyTransactionRUMSummary.setDocumentReadyTime(measureData.getDocumentReadyTime());
					keyTransactionRUMSummary.setDomDownloadTime(measureData.getDocumentDownloadTime());
					keyTransactionRUMSummary.setDomProcessingTime(measureData.getDocumentProcessingTime());
					keyTransactionRUMSummary.setFirstByteTime(measureData.getFirstByteTime());
					keyTransactionRUMSummary.setResponseAvailableTime(measureData.getResponseAvailableTime());
					keyTransactionRUMSummary.setNetworkTime(measureData.getServerConnectionTime());
					keyTransactionRUMSummary.setDNSLookUpTime(measureData.getDNSLookUpTime());
					keyTransactionRUMSummary.setTCPConnectionTime(measureData.getTCPConnectionTime());
	     
					// Slow counting here differs from the other summaries: it requires the record
					// not to be flagged by isErrorRequest, judged before the ignore rules. A slow
					// request whose errors are all ignored is therefore not counted as slow here.
					if ((measureData.isSlowRequest()) && (!measureData.isErrorRequest())) 
					{
						keyTransactionRUMSummary.setSlowRequestCount(1.0D);
					}
					boolean isKeyTransactionError = measureData.isErrorRequest();
					if (isKeyTransactionError) 
					{
						if ((ignoreErrorMessage != null) && (!ignoreErrorMessage.equals("None"))) 
						{
							StringTokenizer sToken = new StringTokenizer(errorMessage, "[]");
							while (sToken.hasMoreTokens()) 
							{
								boolean ignoreError = false;
								String eSTring = sToken.nextToken();
								if (!eSTring.equals(",")) 
								{
									StringTokenizer iToken = new StringTokenizer(ignoreErrorMessage, ",");
									while (iToken.hasMoreTokens()) 
									{
										String errorString = iToken.nextToken();
										String stToken = errorString.substring(0, errorString.indexOf(":"));
										String endToken = errorString.substring(errorString.indexOf(":") + 1);
	                 
										if (eSTring.startsWith(stToken)) 
										{
											if ((endToken.equals("All")) || (eSTring.indexOf(endToken) > -1)) 
											{
												isKeyTransactionError = false;
												ignoreError = true;
											}
											break;
										}
									}
	                 
									if (!ignoreError) 
									{
										keyTransactionRUMSummary.setErrorRequestCount(1.0D);
										isKeyTransactionError = true;
										break;
									}
								}
							}
						}
						else 
						{
							keyTransactionRUMSummary.setErrorRequestCount(1.0D);
						}
					}
	     
					if ((!measureData.isSlowRequest()) && (!isKeyTransactionError)) 
					{
						keyTransactionRUMSummary.setNormalRequestCount(1.0D);
					}
	     
					if (measureData.isFrustrated()) 
					{
						keyTransactionRUMSummary.setFrustratedRequestCount(1.0D);
					}
					else if (measureData.isTolerating()) 
					{
						keyTransactionRUMSummary.setToleratedRequestCount(1.0D);
					}
					else 
					{
						keyTransactionRUMSummary.setSatisfiedRequestCount(1.0D);
					}
	     
					keyTransactionRUMSummary.setRUMData(measureData);
					keyTransactionRUMSummary.setRequestPerMinute(measureData.getRequestPerMinute());
					keyTransactionRUMSummary.setNormalPercentage(measureData.getNormalPercentage());
					keyTransactionRUMSummary.setSlowPercentage(measureData.getSlowPercentage());
					keyTransactionRUMSummary.setErrorPercentage(measureData.getErrorPercentage());
					keyTransactionRUMSummary.setUserSession(measureData.getUserSession());
					keyTransactionRUMSummary.setSslHandshakeTime(measureData.getSslHandshakeTime());
		
					if ((pType.equals("Page")) || (pType.equals("IFrame")))	 
					{
						keyTransactionRUMSummary.setAppCacheTime(measureData.getAppCacheTime());
						keyTransactionRUMSummary.setRedirectionTime(measureData.getRedirectionTime());
						keyTransactionRUMSummary.setBrowserWaitTime(measureData.getBrowserWaitTime());
						keyTransactionRUMSummary.setBrowserInitialReqTime(measureData.getBrowserInitialReqTime());
						keyTransactionRUMSummary.setPageIFrameRequestCount(1.0D);
					}
					keyTransactionTable.put(keyTransactionName, keyTransactionRUMSummary);
				}
			}
			
			// The location table is published under "entireLocation", not "city". Callers read the
			// tables by these nine names.
			Hashtable summaryData = new Hashtable();
			summaryData.put("application", summaryAppTable);
			summaryData.put("group", summaryGroupTable);
			summaryData.put("entireLocation", summaryCityTable);
			summaryData.put("region", summaryRegionTable);
			summaryData.put("country", summaryCountryTable);
			summaryData.put("browser", summaryBrowserTable);
			summaryData.put("device", summaryDeviceTable);
			summaryData.put("pageType", summaryPageTypeTable);
			summaryData.put("keyTransaction", keyTransactionTable);
			
			return summaryData;
			
		}
		catch (Exception e)
		{
			// Logs the message at error level and the stack trace at trace level. Callers must
			// treat null as the failure signal, even when a single bad record was the cause.
			logger.error("[" + projectName + "] Exception in summarizedData method " + e.getMessage());
			logger.trace("[" + projectName + "] Exception in summarizedData method " ,e);
			return null;
		}
	}
	
	private boolean patternMatch(String inputString, String expr)
	{
		if(expr.equals("*"))
			return true;
		
		if(expr.indexOf("*") < 0)
		{
			return inputString.equalsIgnoreCase(expr);
		}
		
		boolean eq = false;
		
		// check start or end
		boolean checkStart = false;
		boolean checkEnd = false;
		
		if(!expr.startsWith("*"))
		{
			checkStart = true;
		}
		
		if(!expr.endsWith("*"))
		{
			checkEnd = true;
		}
		
		// Consecutive stars produce no empty tokens, so "a**b" behaves like "a*b". A pattern made
		// only of stars, other than "*" itself, has no tokens and matches nothing.
		StringTokenizer st = new StringTokenizer(expr, "*");
		int noOfTokens = st.countTokens();
		if(noOfTokens <= 0)
		{
			return false;
		}
		
		String input = new String(inputString);
		
		int ctr = 0;
		String [] tokens = new String[noOfTokens];
		while(st.hasMoreTokens())
		{
			tokens[ctr] = st.nextToken();
			
			ctr++;
		}
		
		int retVal = 0;
		
		// Check the start
		if( checkStart )
		{
			// The start and end checks look at the whole input before any token is consumed, so on
			// their own they cannot tell whether the first and last tokens overlap; the ordered
			// search below catches that.
			if(!input.startsWith(tokens[0]))
			{
				return false;
			}
		}
		
		// Check the end
		if(checkEnd)
		{
			if(!input.endsWith(tokens[noOfTokens-1]))
			{
				return false;
			}
		}
		
		// Each found token is cut away together with everything before it, so the next token is
		// searched only after it. For pattern "a*a" and input "a", both edge checks pass and the
		// first "a" is found at 0, leaving an empty input. The second search then fails, so the
		// result is false.
		for(int  i = 0; i < noOfTokens; i++)
		{
			String token = tokens[i];
			
			// Try to find the index
			
			if(( retVal = input.indexOf(token)) == -1)
			{
				return false;
			}
			
			// A failed search returns at once and there is at least one token, so reaching the end
			// of the loop means every token was found in order.
			eq = true;
			
			retVal = retVal + token.length();
			input = new String(input.substring(retVal));
		}
		return eq;
	}
}
