/*
 * Turns transaction detail held by a NodeTransTest sample into delimited rows, one public method
 * per measure, and hands each batch to uploadResults. Each public *_dd method receives the same
 * eleven arguments and casts the sample to NodeTransTest. It looks up rows under info with its
 * first '+' removed, joins the fields of each row with the inherited fieldSep, passes each row to
 * addLine and then calls uploadResults, logging any exception instead of throwing it. The four
 * URL-percentage methods first run All_urls_count_dd, which emits session/user pairs and uploads
 * them under the All_urls_count measure. Slow_urls_avg_time_dd decodes external-call records of
 * many kinds into grouped key/value strings and emits one summary row per transaction.
 */
package unnamed;

import com.eg.apm.APMUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

public class NodeTransTest_DD extends EgTest_DD
{

	/**
	 * Appears inside loggerDispStr and in every printOut and printErr line, between the timestamp
	 * and the message.
	 */
	private static final String logPrefix = " NodeTransTest_DD : ";

	/**
	 * Holds the result of the most recent uploadResults call made by any method here. Each call
	 * overwrites it, and a call that throws leaves the earlier value in place.
	 */
	private boolean uploadStatus = false;

	/**
	 * Two-digit day, month and year, then a 12-hour time with an AM/PM marker.
	 */
	private static final String myDatePattern = "dd/MM/yy hh:mm:ss a";

	/**
	 * Formats the timestamp for printOut and printErr. Locale.US fixes the AM/PM text, and being
	 * static, one instance is shared by every object of this class.
	 */
	private static final SimpleDateFormat mySDF = new SimpleDateFormat( myDatePattern , Locale.US );
	private static final SimpleDateFormat finalFormat = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" , Locale.US );



	private static final String requestIDSep = " @ ";

	/**
	 * Log prefix of the form [reportingName:portNo] [logPrefix]; for reportingName "web" and
	 * portNo "8080" it reads "[web:8080] [ NodeTransTest_DD : ]". The four *_percentage_dd methods
	 * set it, while All_urls_count_dd and Slow_urls_avg_time_dd log with whatever value was last
	 * set.
	 */
	private String loggerDispStr = "";
	
	public NodeTransTest_DD( String name )
	{
		super( name );
	}
	
	/**
	 * Emits every stored URL entry for this info key as one fieldSep-joined row, then uploads the
	 * batch. Unlike its siblings it keeps entries of any non-zero size.
	 */
	public void Healthy_percentage_dd( String methodName , String measureName , String targetHost , String reportingName , String portNo , String siteName ,
			String info , String msmtHost , String msmtTime , String state , EgTest sample )
	{
        loggerDispStr="["+reportingName+":"+portNo+"] ["+logPrefix+"]";
        APMUtils.nodejsLogger.trace("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t  portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t "
                ,loggerDispStr,methodName,measureName,targetHost,reportingName,portNo,siteName,info,msmtHost,msmtTime,state);
		NodeTransTest testObj = (NodeTransTest) sample;
		// The regex \\+ matches a literal plus, and replaceFirst drops only the first one: "+abc"
		// becomes "abc", while "a+b+c" becomes "ab+c". Every lookup method here derives its key
		// the same way.
		String infoKey = info.replaceFirst( "\\+" , "" );
		ArrayList urlRequests = testObj.getAllURLDetails( infoKey );
		// Runs before the empty check below, so session/user pairs are uploaded under
		// All_urls_count even when this method finds no URL rows and returns early.
		All_urls_count_dd( methodName , "All_urls_count" , targetHost , reportingName , portNo , siteName , info , msmtHost , msmtTime , state , sample );
 
		if( urlRequests == null || urlRequests.size() == 0 )
		{
			APMUtils.nodejsLogger.debug( "{} allURLLists is null or empty, returning... " , loggerDispStr );
			return;
		}

		APMUtils.nodejsLogger.debug( loggerDispStr + " infoKey ==> " + infoKey + "[allURLLists ==> ]" + urlRequests );
		for( int count = 0 ; count < urlRequests.size() ; count++ )
		{
			ArrayList inList =(ArrayList) urlRequests.get( count );
			// Here the 32-field threshold gates only the debug log. The join below runs for every
			// entry but a null or empty one, whereas the other *_percentage_dd methods drop rows
			// with fewer than 32 fields.
			if( inList == null || inList.isEmpty() )
				continue;
			if( inList != null && inList.size() >= 32 )
			{
				APMUtils.nodejsLogger.debug( "{} urlDetails size ==>  {} [urlDetails ==> ] {}" , new Object[]{loggerDispStr, inList.size(), inList} );

			}
			// Every field but the last is written with toString() followed by fieldSep, and the
			// last is cast to String and written with no separator, so it must be a String. An
			// entry [a, b, c] becomes a, sep, b, sep, c.
			StringBuffer buff = new StringBuffer();
			int size = inList.size();
			for( int i = 0 ; i < size - 1 ; i++ )
				buff.append(inList.get( i ).toString()).append( fieldSep );
			buff.append((String)inList.get( size - 1 ));
			// Length is zero only for a one-field entry whose value is the empty string, and such
			// a row is not added.
			if( buff.length() > 0 )
			{
				APMUtils.nodejsLogger.debug( "{}  adding new line [recordSB] : {} " , loggerDispStr , buff.toString() );
				addLine( buff.toString() );
			}
		}
		 
			try
			{
				// Runs once after the loop, even when every entry was skipped. A failure is logged
				// and swallowed, so callers never see it and uploadStatus keeps its earlier value.
				uploadStatus = uploadResults( methodName , measureName , reportingName , portNo , siteName , info , msmtHost , msmtTime , state );
				APMUtils.nodejsLogger.debug( "{}  uploadStatus returns : {} " , loggerDispStr , uploadStatus );
			}
			catch( Exception e )
			{
				APMUtils.nodejsLogger.error( "{} Error in method : {} {} " , loggerDispStr , methodName , e );
			}
		 
	}

	/**
	 * Same flow as Healthy_percentage_dd over the slow-URL entries, except that entries with fewer
	 * than 32 fields are dropped.
	 */
	public void Slow_percentage_dd( String methodName , String measureName , String targetHost , String reportingName , String portNo , String siteName , String info , String msmtHost , String msmtTime , String state , EgTest sample )
	{
        loggerDispStr="["+reportingName+":"+portNo+"] ["+logPrefix+"]";
        APMUtils.nodejsLogger.trace("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t  portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t "
                ,loggerDispStr,methodName,measureName,targetHost,reportingName,portNo,siteName,info,msmtHost,msmtTime,state);

		String infoKey = info.replaceFirst( "\\+" , "" );
		NodeTransTest testObj = (NodeTransTest) sample;
		ArrayList SlowURLLists = testObj.getSlowURLDetails( infoKey );
	 
		All_urls_count_dd( methodName , "All_urls_count" , targetHost , reportingName , portNo , siteName , info , msmtHost , msmtTime , state , sample );

		 
		if( SlowURLLists == null || SlowURLLists.size() == 0 )
		{
			APMUtils.nodejsLogger.debug( "{} SlowURLLists is null or empty, returning... " , loggerDispStr );
			return;
		}
		APMUtils.nodejsLogger.debug( "{} SlowURLLists = {} " , loggerDispStr , SlowURLLists );

		for( int count = 0 ; count < SlowURLLists.size() ; count++ )
		{
			ArrayList outList =  (ArrayList) SlowURLLists.get( count );

			// Each entry is logged whether or not it passes the size check below.
			APMUtils.nodejsLogger.debug( "{}  urlDetails is {}",  loggerDispStr, outList );
			// A null entry or one with fewer than 32 fields is dropped with no log line of its
			// own.
			if( outList != null && outList.size() >= 32 )
			{
				StringBuffer buff = new StringBuffer();
				int size = outList.size();
				for( int i = 0 ; i < size - 1 ; i++ )
					buff.append(outList.get(i).toString()).append(fieldSep );
                buff.append( (String)outList.get(size-1));
				if( buff.length() > 0 )
					addLine( buff.toString() );
			}
		}
		 
			try
			{
				// The result is stored but, unlike the other upload sites, not logged.
				uploadStatus = uploadResults( methodName , measureName , reportingName , portNo , siteName , info , msmtHost , msmtTime , state );
		 
			}
			catch( Exception e )
			{
				APMUtils.nodejsLogger.error( "{} Error in method : {} {}", loggerDispStr,methodName,e );
			}
		 
	}
	
	/**
	 * Same flow as Slow_percentage_dd over the error-URL entries, with the same 32-field minimum.
	 */
	public void Error_percentage_dd( String methodName , String measureName , String targetHost , String reportingName , String portNo , String siteName , String info , String msmtHost , String msmtTime , String state , EgTest sample )
	{
        loggerDispStr="["+reportingName+":"+portNo+"] ["+logPrefix+"]";
        APMUtils.nodejsLogger.trace("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t  portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t "
                ,loggerDispStr,methodName,measureName,targetHost,reportingName,portNo,siteName,info,msmtHost,msmtTime,state);

        String infoKey = info.replaceFirst( "\\+" , "" );
		NodeTransTest testObj = (NodeTransTest) sample;
		ArrayList errorURLLists = testObj.getErrorURLDetails( infoKey );

		All_urls_count_dd( methodName , "All_urls_count" , targetHost , reportingName , portNo , siteName , info , msmtHost , msmtTime , state , sample );
 
		if( errorURLLists == null || errorURLLists.size() == 0 )
		{
			APMUtils.nodejsLogger.debug( "{} ErrorURLLists is null or empty, returning... " , loggerDispStr );
			return;
		}
		APMUtils.nodejsLogger.debug( "{} ErrorURLLists ={}",loggerDispStr,errorURLLists );
		for( int count = 0 ; count < errorURLLists.size() ; count++ )
		{
			ArrayList outList = (ArrayList) errorURLLists.get( count );
			if( outList != null && outList.size() >= 32 )
			{
				StringBuffer buff = new StringBuffer();
				int size = outList.size();
				for( int i = 0 ; i < size - 1 ; i++ )
                    buff.append(outList.get(i).toString()).append( fieldSep );
                buff.append( (String)outList.get( size - 1 ));

                if( buff.length() > 0 )
					addLine( buff.toString() );
			}
		}
		 
			try
			{
				uploadStatus = uploadResults( methodName , measureName , reportingName , portNo , siteName , info , msmtHost , msmtTime , state );
				APMUtils.nodejsLogger.debug( "{} uploadStatus returns : {}",loggerDispStr,uploadStatus );
			}
			catch( Exception e )
			{
				APMUtils.nodejsLogger.error( "{} Error in method : {} {}" ,loggerDispStr,methodName,e );
			}
		 
	}
	
	/**
	 * Writes one row per entry of the sample's session map, holding the session, fieldSep and the
	 * user, and then uploads them under measureName. A null or empty map returns at once, before
	 * uploadResults, so no upload is attempted in that case.
	 */
	public void All_urls_count_dd( String methodName , String measureName , String targetHost , String reportingName , String portNo , String siteName , String info , String msmtHost , String msmtTime , String state , EgTest sample )
	{
		NodeTransTest testObj = (NodeTransTest) sample;
		HashMap sessionUserMapping = testObj.getSessionUserMapping();

		if( sessionUserMapping == null || sessionUserMapping.isEmpty() )
			return;
		APMUtils.nodejsLogger.debug( "{}  sessionUserMapping = {} " ,loggerDispStr,sessionUserMapping);

		Set sessionSet = sessionUserMapping.keySet();
		Iterator sessionItr = sessionSet.iterator();
		while( sessionItr.hasNext() )
		{
			String session = (String) sessionItr.next();
			// Values are cast to String, so the map must hold String values; a null user is
			// written as the text "null" by StringBuffer.append.
			String user = (String) sessionUserMapping.get( session );
			StringBuffer buff = new StringBuffer();
			buff.append( session ).append(fieldSep ).append( user );
			addLine( buff.toString() );
		} 
		// Runs after every pair has been added and before the upload, so it happens even if
		// uploadResults then throws.
		testObj.clearSessionUserMapping();
	 
			try
			{
				uploadStatus = uploadResults( methodName , measureName , reportingName , portNo , siteName , info , msmtHost , msmtTime , state );
				APMUtils.nodejsLogger.debug( "{}  uploadStatus returns : {}",loggerDispStr,uploadStatus);
			}
			catch( Exception e )
			{
				APMUtils.nodejsLogger.error( "{} Error in method : {} {} " ,loggerDispStr,methodName,e);
			}
		 
	}

    /**
     * Decodes the external calls recorded for each transaction and writes one summary row per
     * transaction. Inside a transaction, calls are grouped by a target key, and the row carries a
     * call count and the summed duration of the SQL calls.
     */
    public void Slow_urls_avg_time_dd( String methodName , String measureName , String targetHost , String reportingName , String portNo , String siteName , String info , String msmtHost , String msmtTime , String state , EgTest sample )
	{
        APMUtils.nodejsLogger.trace("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t  portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t "
                ,loggerDispStr,methodName,measureName,targetHost,reportingName,portNo,siteName,info,msmtHost,msmtTime,state);
		NodeTransTest testObj = (NodeTransTest) sample;
		String infoKey = info.replaceFirst( "\\+" , "" );
		ArrayList ExternalCallListSource = testObj.getExternalCallDetails( infoKey );
		 
		if( ExternalCallListSource == null || ExternalCallListSource.size() == 0 )
		{
			APMUtils.nodejsLogger.debug( "{}  ExternalCallListSource is null or empty, returning... " , loggerDispStr );
			return;
		}
		APMUtils.nodejsLogger.debug( "{} ExternalCallListSource = {} ",loggerDispStr, ExternalCallListSource );

		// Separates the values of one key, separates a key from its values, and separates one key
		// group from the next, in that order.
		String callListSep = "|~|";
		String keyValDelim = "[~v*]";
		String hostNameDelim = "~#*";
		for( int i = 0 ; i < ExternalCallListSource.size() ; i++ )
		{    
			ArrayList ExternalCallLists = (ArrayList) ExternalCallListSource.get( i );
			APMUtils.nodejsLogger.debug( "{} ExternalCallLists values  : {}",loggerDispStr,ExternalCallLists );
			if( ExternalCallLists == null )
				continue;
			// Entries come in strides of five: four ID strings, then a list of StringBuffer call
			// records, so the list size must be a multiple of five.
			for( int j = 0 ; j < ExternalCallLists.size() ; j += 5 )
			{
				StringBuffer confBuff = new StringBuffer();
				String ID1 = (String) ExternalCallLists.get( j );
				String ID2 = (String) ExternalCallLists.get( j + 1 );
				String ID3 = (String) ExternalCallLists.get( j + 2 );
				String ID4 = (String) ExternalCallLists.get( j + 3 );
				ArrayList calls = (ArrayList) ExternalCallLists.get( j + 4 );
				// The counters and the grouping table start fresh for each five-field group, so
				// each row reflects only that transaction's calls.
				double callCount = 0;
				double exeTime = 0;
				Hashtable callTable = new Hashtable();
				StringBuffer fullBuff = new StringBuffer();
				 
				// A group with no call records produces no row at all.
				if( calls == null || calls.size() <= 0 )
					continue;
				for( int k = 0 ; k < calls.size() ; k++ )
				{
					StringBuffer call = (StringBuffer) calls.get( k );

					if( call == null )
						continue;
					// Each record is split on the literal "#=#"; fields 0, 1 and 2 are always the
					// type, a subtype and a duration, and later fields depend on the type.
					ArrayList innerList = btmTokenizer( call.toString() , "#=#" );
					APMUtils.nodejsLogger.debug( "{} innerList : {}", loggerDispStr , innerList );
					if( innerList == null || innerList.size() <= 0 )
						continue;
					String type = (String) innerList.get( 0 );
					String typeVal = (String) innerList.get( 1 );
					String duration = (String) innerList.get( 2 );

					StringBuffer keyBuff = new StringBuffer();
					StringBuffer valueBuff = new StringBuffer();

					// SQL records add fields 3 to 6: connection info, row count, statement text
					// and a set-operation flag.
					if( type.equals( "SQL" ) )
					{
						String connInfo = (String) innerList.get( 3 );
						// With no connection details the key still keeps its four slots, filled
						// with "-".
						Hashtable cInfo = testObj.DataBaseInfo( connInfo );
						if( cInfo != null && cInfo.size() > 0 )
						{
							String serverType = (String) cInfo.get( "SERVERTYPE" );
							String PortNo = (String) cInfo.get( "PORTNUMBER" );
							String DBName = (String) cInfo.get( "DATABASENAME" );
							String serverName = (String) cInfo.get( "SERVERNAME" );
							keyBuff.append( "SQL" ).append( "[H]" ).append( serverName ).append( "[P]" ).append( PortNo ).append( "[T]" ).append( serverType ).append( "[I]" ).append( DBName );
						}
						else
							keyBuff.append( "SQL" ).append( "[H]" ).append( "-" ).append( "[P]" ).append( "-" ).append( "[T]" ).append( "-" ).append( "[I]" ).append( "-" );
						String rowcount = (String) innerList.get( 4 );
						String sqlStr = (String) innerList.get( 5 );
						String Setoperation = (String) innerList.get( 6 );
						// The heading is taken from the full statement before it is shortened
						// below.
						String heading[] = getQueryHeading( sqlStr );
						// A 3000-character statement keeps its first 2044 characters plus "...",
						// 2047 in all; a statement of exactly 2048 characters stays whole.
						if( sqlStr != null && sqlStr.length() > 2048 )
							sqlStr = sqlStr.substring( 0 , 2044 ) + "...";
						valueBuff.append( typeVal ).append( "[V]" ).append( heading[0] );
						valueBuff.append( "[V]" ).append( heading[1] );
						valueBuff.append( "[V]" ).append( sqlStr );
						valueBuff.append( "[V]" ).append( duration );
						valueBuff.append( "[V]" ).append( rowcount );
						if( Setoperation != null && Setoperation.length() > 0 )
						{
						}
						// A FASTQUERY record counts as many calls as its row count, which must
						// parse as an int; any other SQL subtype counts as one.
						if( typeVal.equals( "FASTQUERY" ) )
							callCount = callCount + Integer.parseInt( rowcount );
						else
							callCount = callCount + 1;
						// Only the SQL branch adds to callCount and exeTime, so other call types
						// leave both totals unchanged.
						exeTime = exeTime + Double.parseDouble( duration );
					}
					else if( type.equals( "REDIS" ) )
					{
						// The key uses a fixed server type, so records for the same host and port
						// share one group.
						String Server = (String) innerList.get( 3 );
						String PortNo = (String) innerList.get( 4 );
						keyBuff.append( type ).append( "[H]" ).append( Server ).append( "[P]" ).append( PortNo ).append( "[T]" ).append( "Redis_server" );
						String Command = null;
						String Params = null;
						valueBuff.append( typeVal ).append( "[V]" );
						valueBuff.append( duration ).append( "[V]" );
						// With more than seven fields, fields from index 5 on are read as
						// command/params pairs, and rem counts down so that the last pair gets no
						// trailing [C]. For nine fields, the pairs (5,6) then (7,8) give rem 7
						// then 5, producing GET[C]k1[C]SET[C]k2.
						int len = innerList.size();
						int rem = len;
						if( len > 7 )
						{
							for( int count = 5 ; count < len ; count += 2 )
							{
								Command = (String) innerList.get( count );
								Params = (String) innerList.get( count + 1 );
								valueBuff.append( Command ).append( "[C]" );
								rem -= 2;
								if( rem == 5 )
									valueBuff.append( Params );
								else
									valueBuff.append( Params ).append( "[C]" );
							}
						}
						else
						{
							// With seven fields or fewer, only fields 5 and 6 are read as one
							// command/params pair.
							Command = (String) innerList.get( 5 );
							Params = (String) innerList.get( 6 );
							valueBuff.append( Command ).append( "[C]" );
							valueBuff.append( Params );
						}
					}
					else if( type.equals( "HTTP" ) || type.equals( "HttpConn" ) || type.equals( "HTTPStream" ) || type.equals( "WEBSERVICE" ) )
					{
						// Fields 3 to 5 are the URL, the method and the parameters.
						String urlStr = (String) innerList.get( 3 );
						String Method = (String) innerList.get( 4 );
						String Param = (String) innerList.get( 5 );
						String Headers = "-";
						String Body = "-";
						// Headers and Body stay "-" unless the entry has more than seven fields.
						if( innerList.size() > 7 )
						{
							Headers = (String) innerList.get( 6 );
							Body = (String) innerList.get( 7 );
						}
						try
						{
							URL url = null;
							String request = "-";
							String query = "-";
							String host = "-";
							String protocol = "-";
							int port = -1;
							// A URL of "-" skips parsing, so host, protocol and query stay "-" and
							// the port stays -1.
							if( !urlStr.equals( "-" ) )
							{
								url = new URL( urlStr );
								host = url.getHost();
								protocol = url.getProtocol();
								port = url.getPort();
								// getPort returns -1 when the URL names no port, so http gets 80
								// and any other protocol gets 443.
								if( port < 0 )
								{
									if( protocol.equalsIgnoreCase( "http" ) )
										port = 80;
									else
										port = 443;
								}
								request = url.getPath();
								if( request == null )
									request = "-";
								query = url.getQuery();
								if( query == null )
									query = "-";
							}
							keyBuff.append( type ).append( "[H]" ).append( host ).append( "[P]" ).append( port ).append( "[T]" ).append( protocol ).append( "://" ).append( "[I]" ).append( Method );
							valueBuff.append( typeVal ).append( "[V]" );
							valueBuff.append( request ).append( "[V]" );
							valueBuff.append( duration ).append( "[V]" );
							valueBuff.append( query ).append( "[V]" );
							valueBuff.append( Param ).append( "[V]" );
							valueBuff.append( Headers ).append( "[V]" );
							valueBuff.append( Body );
						}
						catch( Exception Ex )
						{
							// The parse steps that can throw come before the first append, so the
							// fallback writes into buffers still empty for this record. It keeps
							// the seven-value layout, all dashes.
							APMUtils.nodejsLogger.error( "{} Exception Occured while parsing the Http URL {}",loggerDispStr,Ex );
							keyBuff.append( type ).append( "[H]" ).append( "-" ).append( "[P]" ).append( "-" ).append( "[T]" ).append( "-" ).append( "[I]" ).append( "-" );
							valueBuff.append( "-" ).append( "[V]" );
							valueBuff.append( "-" ).append( "[V]" );
							valueBuff.append( "-" ).append( "[V]" );
							valueBuff.append( "-" ).append( "[V]" );
							valueBuff.append( "-" ).append( "[V]" );
							valueBuff.append( "-" ).append( "[V]" );
							valueBuff.append( "-" );
						}
					}
					else if( type.equals( "RMI" ) )
					{
						// The key is the bare type, so all RMI calls of one transaction fall into
						// a single group.
						String server = (String) innerList.get( 3 );
						String classDet = (String) innerList.get( 4 );
						try
						{
							keyBuff.append( type );
							valueBuff.append( typeVal ).append( "[V]" );
							valueBuff.append( duration ).append( "[V]" );
							valueBuff.append( server ).append( "[V]" );
							valueBuff.append( classDet );
						}
						catch( Exception E )
						{
							APMUtils.nodejsLogger.error( "{} Exception Occured while parsing the RMI Data {}",loggerDispStr,E );
							keyBuff.append( type );
							valueBuff.append( "-" ).append( "[V]" );
							valueBuff.append( "-" ).append( "[V]" );
							valueBuff.append( "-" ).append( "[V]" );
							valueBuff.append( "-" );
						}
					}
					else if( type.equals( "EJB" ) )
					{
						// Same layout as RMI: the key is the bare type, with four values.
						String server = (String) innerList.get( 3 );
						String classDet = (String) innerList.get( 4 );
						try
						{
							keyBuff.append( type );
							valueBuff.append( typeVal ).append( "[V]" );
							valueBuff.append( duration ).append( "[V]" );
							valueBuff.append( server ).append( "[V]" );
							valueBuff.append( classDet );
						}
						catch( Exception E )
						{
							APMUtils.nodejsLogger.error( "{} Exception Occured while parsing the EJB Data {}",loggerDispStr,E );
							keyBuff.append( type );
							valueBuff.append( "-" ).append( "[V]" );
							valueBuff.append( "-" ).append( "[V]" );
							valueBuff.append( "-" ).append( "[V]" );
							valueBuff.append( "-" );
						}
					}
					else if( type.equals( "EMAIL" ) || type.equals( "LDAP" ) || type.equals( "RUNTIME" ) )
					{
						// A missing fifth field is caught by the inner try, which writes "-" in
						// its place, so the value keeps four slots.
						String server = (String) innerList.get( 3 );
						try
						{
							keyBuff.append( type );
							valueBuff.append( typeVal ).append( "[V]" );
							valueBuff.append( duration ).append( "[V]" );
							valueBuff.append( server ).append( "[V]" );
							try
							{
								valueBuff.append( innerList.get( 4 ) );
							}
							catch( Exception e )
							{
								APMUtils.nodejsLogger.error( "{} Exception Occured while parsing the EMAIL/LDAP/RUNTIME Data {}" ,loggerDispStr,e);
								valueBuff.append( "-" );
							}
						}
						catch( Exception E )
						{
							APMUtils.nodejsLogger.error( "{} Exception Occured while parsing the EMAIL/LDAP/RUNTIME Data {}",loggerDispStr,E );
							keyBuff.append( type );
							valueBuff.append( "-" ).append( "[V]" );
							valueBuff.append( "-" ).append( "[V]" );
							valueBuff.append( "-" ).append( "[V]" );
							valueBuff.append( "-" );
						}
					}
					else if( type.equals( "JMS" ) )
					{
						// The key has only [T] and [I] slots, holding host and port.
						String hostJms = (String) innerList.get( 3 );
						String portJms = (String) innerList.get( 4 );
						String destJms = (String) innerList.get( 5 );
						String detJms = (String) innerList.get( 6 );
						keyBuff.append( type ).append( "[T]" ).append( hostJms ).append( "[I]" ).append( portJms );
						valueBuff.append( typeVal ).append( "[V]" );
						valueBuff.append( duration ).append( "[V]" );
						valueBuff.append( destJms ).append( "[V]" );
						valueBuff.append( detJms );
					}
					else if( type.equals( "JMS_ENTRY" ) )
					{
						// Like JMS but with three values and no details field.
						String hostJms = (String) innerList.get( 3 );
						String portJms = (String) innerList.get( 4 );
						String destJms = (String) innerList.get( 5 );
						keyBuff.append( type ).append( "[T]" ).append( hostJms ).append( "[I]" ).append( portJms );
						valueBuff.append( typeVal ).append( "[V]" );
						valueBuff.append( duration ).append( "[V]" );
						valueBuff.append( destJms );
					}
					else if( type.equals( "EXCEPTION" ) )
					{
						// Fields 3 and 4 are the exception text and the stack trace.
						String message = (String) innerList.get( 3 );
						String stackTrace = (String) innerList.get( 4 );
						keyBuff.append( "EXCEPTION" );
						valueBuff.append( typeVal ).append( "[V]" );  // Exception name
						valueBuff.append( message ).append( "[V]" );  // Exception Text
						valueBuff.append( duration ).append( "[V]" );  // time taken
						valueBuff.append( stackTrace ); //stack trace
					}
					else if( type.equals( "SAP JCO" ) )
					{
						// Fields 3 to 14 are read, so a SAP JCO record needs at least fifteen
						// fields.
						String host = (String) innerList.get( 3 );
						String system = (String) innerList.get( 4 );
						String number = (String) innerList.get( 5 );
						String clientId = (String) innerList.get( 6 );
						String username = (String) innerList.get( 7 );
						String functionName = (String) innerList.get( 8 );

						String value1 = (String) innerList.get( 9 );
						String value2 = (String) innerList.get( 10 );
						String value3 = (String) innerList.get( 11 );
						String value4 = (String) innerList.get( 12 );
						String value5 = (String) innerList.get( 13 );
						String value6 = (String) innerList.get( 14 );

						StringBuffer lastBuff = new StringBuffer();
						lastBuff.append( value1 ).append( "~@~" );
						lastBuff.append( value2 ).append( "~@~" );
						lastBuff.append( value3 ).append( "~@~" );
						lastBuff.append( value4 ).append( "~@~" );
						lastBuff.append( value5 ).append( "~@~" );
						lastBuff.append( value6 );

						// The port slot holds system and number joined by "#", and the six
						// trailing values are joined by ~@~.
						keyBuff.append( "SAP JCO" ).append( "[H]" ).append( host ).append( "[P]" ).append( system + "#" + number ).append( "[T]" ).append( clientId ).append( "[I]" ).append( username );
						valueBuff.append( typeVal ).append( "[V]" );
						valueBuff.append( functionName ).append( "[V]" );
						valueBuff.append( duration ).append( "[V]" );
						valueBuff.append( lastBuff );
					}
					else if( type.equals( "MONGODB" ) )
					{
						// The key puts the port in the [H] slot, the database in [P] and a fixed
						// server name in [T].
						String host = "Mongo_server";
						String port = (String) innerList.get( 3 );
						String dbName = (String) innerList.get( 4 );
						String cmdCollection = (String) innerList.get( 5 );
						String operation = (String) innerList.get( 6 );
						String filters = (String) innerList.get( 7 );
						String projection = (String) innerList.get( 8 );

						String mongoCommand = "";
						// A projection that is null, "null" or "-" gives empty parentheses, as in
						// orders.find.{a:1}(); otherwise it goes inside them.
						if( projection == null || projection.equals( "null" ) || projection.equals( "-" ) )
							mongoCommand = cmdCollection + "." + operation + "." + filters + "()";
						else
							mongoCommand = cmdCollection + "." + operation + "." + filters + "(" + projection + ")";

						keyBuff.append( "MONGODB" ).append( "[H]" ).append( port ).append( "[P]" ).append( dbName ).append( "[T]" ).append( host ).append( "[I]" ).append( cmdCollection );
						valueBuff.append( typeVal ).append( "[V]" );
						valueBuff.append( operation ).append( "[V]" );
						valueBuff.append( filters ).append( "[V]" );
						// The fourth value slot is always "-".
						valueBuff.append( "-" ).append( "[V]" );
						valueBuff.append( duration ).append( "[V]" );
						valueBuff.append( mongoCommand );
					}
					else if( type.indexOf( "Custom_" ) > -1 )
					{
						// Matches "Custom_" anywhere in the type, not only as a prefix. A type
						// matching no branch leaves both buffers empty and is grouped under the
						// empty key.
						String details = (String) innerList.get( 3 );
						keyBuff.append( type );
						valueBuff.append( typeVal ).append( "[V]" );  
						valueBuff.append( duration ).append( "[V]" );  
						valueBuff.append( details ); 
					}

					APMUtils.nodejsLogger.debug( "{}  keyBuffer: {} " , loggerDispStr , keyBuff.toString() );
					APMUtils.nodejsLogger.debug( "{}  valueBuffer: {} " , loggerDispStr , valueBuff.toString() );

					String keyBuffer = keyBuff.toString();
					ArrayList valueList = null;
					// Records with an identical key string share one list, in arrival order, so
					// two queries on the same database land in one group.
					if( callTable.containsKey( keyBuffer ) )
					{
						APMUtils.nodejsLogger.debug( "{} subTable contains key : {}" , loggerDispStr , keyBuffer );
						valueList = (ArrayList) callTable.get( keyBuffer );
						valueList.add( valueBuff );
						callTable.put( keyBuffer , valueList );
					}
					else
					{
						APMUtils.nodejsLogger.debug( "{}  subTable doesn't contains key : {}" , loggerDispStr , keyBuffer );
						valueList = new ArrayList();
						valueList.add( valueBuff );
						callTable.put( keyBuffer , valueList );
					}
					APMUtils.nodejsLogger.debug( "{}  subTable  :{}" , loggerDispStr , callTable );

				}
				if( callTable != null && callTable.size() > 0 )
				{
					// all call groups of this entry go into a single line
					Set tableSet = callTable.keySet();
					Iterator tableItr = tableSet.iterator();
					while( tableItr.hasNext() )
					{
						String NodeKey = (String) tableItr.next();
						ArrayList NodeValues = (ArrayList) callTable.get( NodeKey );
						// Each group is written as key[~v*]value1|~|value2~#*. Hashtable key order
						// is unspecified, so the group order in a row can vary.
						fullBuff.append( NodeKey ).append( keyValDelim );
						int size = NodeValues.size();
						for( int count = 0 ; count < size ; count++ )
						{
							fullBuff.append( ( (StringBuffer) NodeValues.get( count ) ).toString() );
							if( count < size - 1 )
								fullBuff.append( callListSep );
						}
						fullBuff.append( hostNameDelim );
					}
					String nodeList = fullBuff.toString(); 
					// Drops the trailing group delimiter left after the last group.
					if( nodeList.endsWith( hostNameDelim ) )
						nodeList = fullBuff.substring( 0 , fullBuff.lastIndexOf( hostNameDelim ) );
					// Row field order is ID4, ID1, ID3, ID2, then the grouped calls, the count and
					// the time.
					confBuff.append(ID4).append( fieldSep );
					confBuff.append(ID1).append( fieldSep );
					confBuff.append(ID3).append( fieldSep );
					confBuff.append(ID2).append( fieldSep );
					confBuff.append(nodeList).append( fieldSep );
					// callCount is a double, so three calls are written as "3.0".
					confBuff.append(callCount).append( fieldSep );
					confBuff.append(exeTime);
					if( confBuff.length() > 0 )
					{
						APMUtils.nodejsLogger.debug( "{} adding new line [myBuffer] : {}" ,loggerDispStr,confBuff.toString());
						addLine( confBuff.toString() );
					}
				}
			}

		}
		 
			try
			{
				// One upload covers the rows of every transaction handled above.
				uploadStatus = uploadResults( methodName , measureName , reportingName , portNo , siteName , info , msmtHost , msmtTime , state );
				APMUtils.nodejsLogger.debug( "{} uploadStatus  : {}" ,loggerDispStr,uploadStatus);
			}
			catch( Exception e )
			{
				APMUtils.nodejsLogger.error( "{} Error in method : {} {}",loggerDispStr,methodName,e );
			}

	 
	}

	/**
	 * Same flow as Slow_percentage_dd over the stalled-URL entries, with a debug log for each
	 * added row.
	 */
	public void Stalled_percentage_dd( String methodName , String measureName , String targetHost , String reportingName , String portNo , String siteName , String info , String msmtHost , String msmtTime , String state , EgTest sample )
	{
        loggerDispStr="["+reportingName+":"+portNo+"] ["+logPrefix+"]";
        APMUtils.nodejsLogger.trace("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t  portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t "
                ,loggerDispStr,methodName,measureName,targetHost,reportingName,portNo,siteName,info,msmtHost,msmtTime,state);

		NodeTransTest testObj = (NodeTransTest) sample;
		String infoKey = info.replaceFirst( "\\+" , "" );
		ArrayList StalledURLLists = testObj.getStalledURLDetails( infoKey );
		All_urls_count_dd( methodName , "All_urls_count" , targetHost , reportingName , portNo , siteName , info , msmtHost , msmtTime , state , sample );
		 
		if( StalledURLLists == null || StalledURLLists.size() == 0 )
		{
			APMUtils.nodejsLogger.debug( "{} StalledURLLists is null or empty, returning... " , loggerDispStr );
			return;
		}
		APMUtils.nodejsLogger.debug( "{}  StalledURLLists = {}",loggerDispStr,StalledURLLists );

		for( int count = 0 ; count < StalledURLLists.size() ; count++ )
		{
			ArrayList inList = (ArrayList) StalledURLLists.get( count );

			if(  inList != null && inList.size()>=32 )
			{
				StringBuffer buff = new StringBuffer();
				int size = inList.size();
				for( int i = 0 ; i < size - 1 ; i++ )
				    buff.append(inList.get( i ).toString()).append( fieldSep );
                buff.append( (String)inList.get( size - 1 ));
                if( buff.length() > 0 )
				{
					APMUtils.nodejsLogger.debug( "{} adding new line [recordSB] : {}" ,loggerDispStr , buff.toString());
					addLine( buff.toString() );
				}
			}
		}
		 
			try
			{
				uploadStatus = uploadResults( methodName , measureName , reportingName , portNo , siteName , info , msmtHost , msmtTime , state );
				APMUtils.nodejsLogger.debug( "{}  uploadStatus returns : {} " , loggerDispStr , uploadStatus);
			}
			catch( Exception e )
			{
				APMUtils.nodejsLogger.error( "{}  Error in method : {} {} " , loggerDispStr , methodName , e);
			}
		 
	}

	/**
	 * Renders each frame on its own line, tab-indented and newline-terminated; an empty array
	 * gives "".
	 */
	String STEs2Str( StackTraceElement[] ste )
	{
		StringBuffer buff = new StringBuffer();
		for( int i = 0 ; i < ste.length ; i++ )
		{
			buff.append( '\t' ).append( ste[i].toString() ).append( '\n' );
		}
		return buff.toString();
	}

	public void printOut( String message )
	{
		// Line layout: the object's toString(), the formatted current time, " :", logPrefix, then
		// the message.
		System.out.println( toString() + " " + mySDF.format( new Date() ) + " :" + logPrefix + message );
	}

	public void printErr( String message )
	{
		// Same layout as printOut, written to standard error.
		System.err.println( toString() + " " + mySDF.format( new Date() ) + " :" + logPrefix + message );
	}

	/**
	 * Returns the heading (table name or "QUERY") and the leading keyword of
	 * the given sql statement string
	 */
	public String[] getQueryHeading( String SqlQry )
	{
		String type = ""; // select from update insert
		String queryHeading = "QUERY"; // table name

		String result[] = new String[2]; // 0 - query heading, 1 - statement type
		// Null or blank input gives "-" for both heading and type.
		if( SqlQry == null || SqlQry.trim().length() == 0 )
		{
			result[0] = "-";
			result[1] = "-";
			return result;
		}
		// Tokenize
		StringTokenizer st = new StringTokenizer( SqlQry.trim() );
		int numTokens = st.countTokens();
		type = "QUERY"; // select insert update
		// A single-token statement keeps that token in its original case as the type, with heading
		// QUERY.
		if( numTokens == 1 )
		{
			String token = st.nextToken();
			result[0] = "QUERY";
			result[1] = token;
		}
		else
		{
			// Only this first token is upper-cased and matched with startsWith, so "select" and
			// "SELECT" are treated alike.
			String token = st.nextToken().toUpperCase();
			type = token;
			// Every branch ends in break, so the loop body runs once and serves as a chain of
			// cases.
			while( true )
			{
				// The table name directly follows the keyword: for "UPDATE t SET ..." the heading
				// is t.
				if( token.startsWith( "UPDATE" ) )
				{
					queryHeading = st.nextToken();
					break;
				}
				else if( token.startsWith( "{" ) )
				{
					// A statement starting with "{" keeps heading QUERY.
					type = "STORED PROCEDURE"; // STORED PROCEDURE
					break;
				}
				else if( token.startsWith( "INSERT" ) )
				{
					// The heading is the token after INTO, so "INSERT INTO t(a) VALUES ..." gives
					// t(a), cut to t below.
					while( st.hasMoreTokens() )
					{
						token = st.nextToken();
						if( token.equalsIgnoreCase( "into" ) )
						{
							queryHeading = st.nextToken();
							break;
						}
					}
					break;
				}
				else if( token.startsWith( "SELECT" ) || token.startsWith( "DELETE" ) )
				{
					// Scans to the end with no early break, so the last FROM wins: "select a from
					// x where b in (select c from y)" gives heading y.
					while( st.hasMoreTokens() )
					{
						token = st.nextToken();
						if( token != null && token.trim().equalsIgnoreCase( "from" ) )
						{
							queryHeading = st.nextToken();
						}
					}
					break;
				}
				else if( token.startsWith( "CREATE" ) || token.startsWith( "REPLACE" ) || token.startsWith( "TRUNCATE" )
						|| token.startsWith( "DROP" ) )
				{

					// The heading is the name after TABLE, or is prefixed with DATABASE, INDEX or
					// VIEW; "CREATE INDEX i ON t" gives "INDEX i".
					type = token;
					while( st.hasMoreTokens() )
					{
						token = st.nextToken();
						if( token.equalsIgnoreCase( "table" ) )
						{
							queryHeading = st.nextToken();
							break;
						}
						else if( token.equalsIgnoreCase( "database" ) )
						{
							queryHeading = "DATABASE " + st.nextToken();
							break;
						}
						else if( token.equalsIgnoreCase( "index" ) )
						{
							queryHeading = "INDEX " + st.nextToken();
							break;
						}
						else if( token.equalsIgnoreCase( "view" ) )
						{
							queryHeading = "VIEW " + st.nextToken();
							break;
						}
					}
					break;
				}
				else if( token.startsWith( "ALTER" ) )
				{
					// Takes the name after TABLE; if no TABLE token is found, the heading stays
					// QUERY.
					while( st.hasMoreTokens() )
					{
						token = st.nextToken();
						if( token.equalsIgnoreCase( "table" ) )
						{
							queryHeading = st.nextToken();
							break;
						}
					}
					break;
				}
				else
				{
					// Any other leading keyword gives heading QUERY while the upper-cased keyword
					// remains the type.
					queryHeading = "QUERY";
					break;
				}
			}
			// Cuts at the first "(", as "users(id)" gives "users". The test is > 0, so a heading
			// that starts with "(" is kept whole.
			if( queryHeading.indexOf( "(" ) > 0 )
				queryHeading = queryHeading.substring( 0 , queryHeading.indexOf( "(" ) );
			result[0] = queryHeading;
			result[1] = type;
		}

		return result;
	}

	/**
	 * Splits on a literal delimiter, not a regex, trimming every piece. Empty pieces between
	 * adjacent delimiters are kept, and the text after the last delimiter is always added: "a #=#
	 * #=#b" gives [a, "", b], and "a#=#" gives [a, ""].
	 */
	private static ArrayList btmTokenizer( String str , String delim )
	{
		// Null or empty input gives an empty list, which callers treat as a record to skip.
		if( str == null || str.length() == 0 )
			return new ArrayList();
		ArrayList tokens = new ArrayList();
		String tempStr = null;
		int pos = 0;
		int nextPos = str.indexOf( delim );
		while( nextPos >= 0 )
		{
			tempStr = str.substring( pos , nextPos );
			tokens.add( tempStr.trim() );
			pos = nextPos + delim.length();
			nextPos = str.indexOf( delim , pos );
		}
		tempStr = str.substring( pos );
		tokens.add( tempStr.trim() );
		return tokens;
	}
}
