/*
 * Runs the queue overview function modules for outbound and inbound qRFC queues over a JCo
 * connection. It turns their QTABLE and QVIEW rows into eleven numeric measures per direction,
 * plus their element-wise sum under "All". computeMeasures calls getQrfcInfo once per direction.
 * Each call goes through getTableViewAndData, walks the paired rows, counts queues by state and
 * age, and appends separator-joined detail lines to the public per-state hashtables keyed by
 * direction. Those hashtables keep growing across calls until freeTest replaces them. The
 * constructor must run first, since it sets the age cutoffs in milliseconds and the shared field
 * separator.
 */
package unnamed;

import com.sap.mw.jco.JCO;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 *  Looks at the qRFC queues (outbound and inbound) of an AS ABAP server and counts the queues
 *  by state.  The rows for the following states are also collected per direction:
 *  SYSFAIL
 *  SYSLOAD
 *  CPICERR
 *  WAITSTOP / WAITING / WAITUPDA
 *  NOSENDS
 *  READY
 *  RUNNING
 *  EXECUTED
 *  READY, RUNNING and EXECUTED queues are counted as long queues when their processing time exceeds the cutoff.
 */
public class AsAbapQrfcJco2Test extends AsAbapJco2Base
{
	String sysnr;
	String user;
	String pass;
	String thisServer = null;
	/**
	 * getQrfcInfo compares the age of RUNNING and EXECUTED queues against this value. The
	 * constructor parses it in hours and then multiplies it by 3,600,000.
	 */
	private  double longRunningQCutoff =0; // in milliseconds once set
	/**
	 * Same role for READY queues; the default of 1 hour becomes 3,600,000 ms.
	 */
	private  double longReadyQCutoff =0;

	private static final int DEFAULT_LONG_RUNNING_QUEUE_CUTTOFF_HOURS = 24;
	private static final int DEFAULT_LONG_READY_QUEUE_CUTTOFF_HOURS = 1;

	/**
	 * Holds -5 for each measure, one entry per name in debugMeasureNames. computeMeasures stores
	 * this same list instance under any key whose fetch failed.
	 */
	private static ArrayList defaultMeasures = new ArrayList();

	/**
	 * Detail lines per state, keyed by OUT_BOUND or IN_BOUND, each value an ArrayList of strings
	 * built in getQrfcInfo; public so callers such as main can read them.
	 */
	public Hashtable  asAbapQrfcSysFailHashtable = new Hashtable();
	public Hashtable  asAbapQrfcSysLoadlHashtable = new Hashtable();
	public Hashtable  asAbapQrfcCpicErrlHashtable = new Hashtable();
	public Hashtable  asAbapQrfcWaitingHashtable = new Hashtable();
	public Hashtable  asAbapQrfcNoSendsHashtable = new Hashtable();
	/**
	 * Gets a line for every READY queue; only queues past the ready cutoff carry a time in the
	 * ready-time column, the rest show "-".
	 */
	public Hashtable  asAbapQrfcLongReadyHashtable = new Hashtable();
	/**
	 * Gets a line for every RUNNING queue, with the duration column set only past
	 * longRunningQCutoff.
	 */
	public Hashtable  asAbapQrfcLongRunningHashtable = new Hashtable();
	/**
	 * Gets a line for every EXECUTED queue, with the duration column set only past
	 * longRunningQCutoff.
	 */
	public Hashtable  asAbapQrfcLongDurationHashtable = new Hashtable();

	   /**
	    * Separator placed between the fields of every detail line; it is shared by all instances
	    * and filled lazily by the first constructor that finds it empty.
	    */
	   private static String fieldSep = new String("");
	   /**
	    * Monitor guarding that one-time fill of fieldSep.
	    */
	   private static String syncLock = new String("x");

	   private static final String OUT_BOUND = "OutBound";
	   private static final String IN_BOUND = "InBound";
	   private static final String ALL = "All";

	  protected Hashtable jCo2MeasureHashtable = new Hashtable();
	  /**
	   * Names in the exact order in which getQrfcInfo adds its values, so index i of a result list
	   * matches name i. Its size also sets the measure count in the constructor.
	   */
	  public static final ArrayList debugMeasureNames= new ArrayList();
	    static {
	    	debugMeasureNames.add("Queue entries");
	    	debugMeasureNames.add("Queues");
	    	debugMeasureNames.add("Queues blocked");
	    	debugMeasureNames.add("SYSFAILs");
	    	debugMeasureNames.add("SYSLOADs");
	    	debugMeasureNames.add("CPICERRs");
	    	debugMeasureNames.add("WAITING");
	    	debugMeasureNames.add("Nosends");
	    	debugMeasureNames.add("Long ready queues");
	    	debugMeasureNames.add("Long running queues");
	    	debugMeasureNames.add("Long duration queues");

	    	// One -5 per name keeps defaultMeasures the same length as a real result, eleven
	    	// entries.
	    	for(int i=0;i<debugMeasureNames.size();i++) {
	    		defaultMeasures.add(new Double(-5D));
	    	}
	    }


    public AsAbapQrfcJco2Test(String args[]) {
	super(args);
	setMeasureCount( debugMeasureNames.size());

	// Both cutoffs arrive as text in hours. A missing value, or one that Double.parseDouble
	// rejects, falls back to the default; for example "abc" gives 1 hour for ready queues.
	String longReadyCutoff =  getValueForParam("longReadyCutoff(hrs)");
	String longRunningCutoff =  getValueForParam("longRunningCutoff(hrs)");


	if(longReadyCutoff != null ) {
	   try {
	       longReadyQCutoff =  Double.parseDouble(longReadyCutoff);
	    }catch(Exception e) {
	       longReadyQCutoff =  DEFAULT_LONG_READY_QUEUE_CUTTOFF_HOURS;
	    }
	} else {
	    longReadyQCutoff = DEFAULT_LONG_READY_QUEUE_CUTTOFF_HOURS;
	}

	if(debug) printOut("Long Ready QCutoff in Hours  :"+ longReadyQCutoff);
	// Converts hours to milliseconds to match getQProcessTime's result; "2" becomes 7,200,000.
	longReadyQCutoff *= 3600000;

	if(longRunningCutoff != null ) {
	   try {
	       longRunningQCutoff =  Double.parseDouble(longRunningCutoff);
	    }catch(Exception e) {
	       longRunningQCutoff =  DEFAULT_LONG_RUNNING_QUEUE_CUTTOFF_HOURS;
	    }
	} else {
	    longRunningQCutoff = DEFAULT_LONG_RUNNING_QUEUE_CUTTOFF_HOURS;
	}
	if(debug) printOut("Long Running QCutoff in Hours  :"+ longRunningQCutoff);
	// Same conversion; the default of 24 hours becomes 86,400,000 ms.
	longRunningQCutoff *= 3600000;

	    // Double-checked, so only a constructor that finds the separator empty takes the lock and
	    // queries EgTesterInfo; later ones skip both.
	    if (fieldSep.length() == 0) {
		synchronized (syncLock) {
		    if (fieldSep.length() == 0) { // Double check
			EgTesterInfo tin = new EgTesterInfo( "agent" ) ;
			fieldSep= tin.getDDSeparator1();
		    }
		}
	    }

    }

 /**
  * Parses with radix 16, so a QDEEP of "1A" gives 26; text that is not valid hex throws
  * NumberFormatException.
  */
 private double hexTodecimal(String hex) {
	int convertedVal = Integer.parseInt(hex,16);
	return convertedVal;
}
  /**
   * Reads one named column of the current row and trims it. Any exception, including a null value
   * reaching trim or an unknown field name, yields "N/A" instead.
   */
  private String getFieldValueFromRow(JCO.Table qtable,String fieldName) {
	String fieldValue = "N/A";
	try{
	  fieldValue = qtable.getString(fieldName);
	  fieldValue = fieldValue.trim();
	} catch(Exception e) {
		fieldValue = "N/A";
	}
	return fieldValue;
 }

/**
 *
 * @param bTime : start stamp, date and time joined by "_"
 * @param eTime : end stamp, date and time joined by "_"
 * @return the time between both stamps in milliseconds
 */
 private double getQProcessTime(String bTime,String eTime) {
  // The result is the difference of the two values from timeStampToMillsecond. An end stamp
  // earlier than the start gives a negative time, which never exceeds a positive cutoff.
  double qProcTime = 0;
  long  t1 = timeStampToMillsecond(bTime);
  long  t2 = timeStampToMillsecond(eTime);
  qProcTime = t2 -t1;
  return qProcTime;
}

   /**
    * Returns eleven counts in debugMeasureNames order for one direction. It returns null when
    * getTableViewAndData fails or yields fewer than two tables. As a side effect it appends detail
    * lines to the per-state hashtables under direction.
    */
   ArrayList getQrfcInfo(String functionName,String direction) {
    ArrayList  aList = new ArrayList();
    ArrayList  tables = new ArrayList();
    double qEntriesCount =0;
    double noOfQueues=0;
    double noOfQBlocked=0;
     double noOfSYSFAILs=0;
     double noOfSYSLOADs=0;
     double noOfCPICERRs=0;
     double noOfWaitStatus=0;// to catch WAITING, WAITUPDA and WAITSTOP
     double noOfNoSendStatus=0;
     double longReadyQueues=0;
     double longRunningQueues=0;
     double longDurationQueues=0;

    //QTABLE qname  dest  qlockcnt qrfcuser qrfcfnam retrynr errmess
    //QVIEW  mandt qdeep qstate fdate ftime ldate ltime

    String mandt ="";

    String qstate = "";
    String qdeep = null;
    String qLockCnt = "";
    String qRfcUser = "";
    String qRfcFnam = "";
    String retry = "";
    String errMess = "";
    String qName = "";
    String fdate = "";
    String ftime = "";
    String ldate = "";
    String ltime = "";

    double qProcTime = 0;
    String qReadyTime="-";
    String qDurarionTime="-";


    Object                   destO = null;
    Object                   fdateO = null;
    Object                   ftimeO = null;
    Object                   ldateO = null;
    Object                   ltimeO = null;



    tables =  getTableViewAndData(functionName);

    if(tables ==null || tables.size() < 2)
    return null;

    JCO.Table qtable  =  (JCO.Table) tables.get(0);
    JCO.Table qview =  (JCO.Table) tables.get(1);
    printOut("Number of records in "+ functionName +"  QTABLE table : " + qtable.getNumRows() );
    printOut("Number of records in "+ functionName +"  QVIEW table : " + qview.getNumRows() );
    int  QTableCount = qtable.getNumRows();
    int  QViewCount = qview.getNumRows();


    // Row i of QTABLE and row i of QVIEW are paired by index as one queue, as far as both have
    // rows.
    int loopCnt = (QViewCount < QTableCount) ? QViewCount : QTableCount;

    for (int i = 0; i < loopCnt; i++) {
	    qtable.setRow(i);
	    qview.setRow(i);
	    // Reset per row so that a time set for an earlier long queue doesn't leak into this
	    // queue's line.
	    qReadyTime = "-"; qDurarionTime = "-";

		mandt = qview.getString("MANDT");
		qdeep = qview.getString("QDEEP");
  	    double qDeepHex = 0;
		// A null or blank QDEEP counts as depth 0. The sum over rows gives the queue-entries
		// measure; depths "3" and "A" add to 13.
		if (qdeep != null && qdeep.trim().length() > 0) {
			qDeepHex = hexTodecimal(qdeep);
		}
		qEntriesCount += qDeepHex;
	    qstate = qview.getString("QSTATE".trim());//QVIEW
  	    String fdaterem = "";
        String ftimerem= "";
		String ldaterem= "";
		String ltimerem= "";

		fdateO = qview.getString("FDATE");
		fdate = (String)fdateO;
		fdaterem = removeString(fdate,"-");

		ftimeO = qview.getString("FTIME");
		ftime = (String)ftimeO;
		ftimerem = removeString(ftime,":");

		ldateO = qview.getString("LDATE");
		ldate = (String)ldateO;
		ldaterem = removeString(ldate,"-");

		ltimeO = qview.getString("LTIME");
		ltime = (String)ltimeO;
		ltimerem = removeString(ltime,":");

		// The stamps join the date, after removeString is called on it with "-", and the time,
		// after removeString is called with ":". These raw stamps feed the age. bTime and eTime,
		// converted by convertTimeStampForEG, go into the detail line.
		String bStamp = fdaterem + "_"+ ftimerem;
		String eStamp = ldaterem +"_"+ ltimerem;

		String bTime = convertTimeStampForEG(bStamp);
		String eTime = convertTimeStampForEG(eStamp);
	    // Age of the queue from FDATE/FTIME to LDATE/LTIME, in milliseconds.
	    qProcTime = getQProcessTime(bStamp,eStamp);




		// A blank state increments no counter here and matches none of the detail-line checks
		// below, so the row adds only to the entry and queue counts.
		if(qstate != null && qstate.trim().length() > 0 ) {
		   // Ten states count as blocked. STOP, ANORETRY and MODIFY count here but have no counter
		   // or detail table of their own.
		   if ( qstate.equalsIgnoreCase("SYSLOAD")||
				 qstate.equalsIgnoreCase("SYSFAIL")||
				 qstate.equalsIgnoreCase("CPICERR")||
				 qstate.equalsIgnoreCase("STOP")||
				 qstate.equalsIgnoreCase("WAITSTOP") ||
				 qstate.equalsIgnoreCase("WAITING") ||
				 qstate.equalsIgnoreCase("NOSENDS") ||
				 qstate.equalsIgnoreCase("WAITUPDA") ||
				 qstate.equalsIgnoreCase("ANORETRY") ||
				 qstate.equalsIgnoreCase("MODIFY")
				) {
			 noOfQBlocked++;
		   }

		    if ( qstate.equalsIgnoreCase("SYSFAIL") ) {
		    	noOfSYSFAILs++;
		    }
		    if ( qstate.equalsIgnoreCase("SYSLOAD") ) {
		    	noOfSYSLOADs++;
		    }
		    if ( qstate.equalsIgnoreCase("CPICERR") ) {
		    	  noOfCPICERRs++;
		    }

		    // The three wait states share one counter, so the WAITING measure is their sum.
		    if ( qstate.equalsIgnoreCase("WAITSTOP") ||
		    		qstate.equalsIgnoreCase("WAITING") ||
		    		qstate.equalsIgnoreCase("WAITUPDA")
		    		) {
		    	  noOfWaitStatus++;
		    }
		    if ( qstate.equalsIgnoreCase("NOSENDS")) {
		      noOfNoSendStatus++;
		    }
		    // READY ages compare with the ready cutoff, RUNNING and EXECUTED ages with the running
		    // cutoff. With the defaults, a READY queue aged 5,400,000 ms exceeds 3,600,000, is
		    // counted, and shows "5400000.0" as its ready time.
		    if ( qstate.equalsIgnoreCase("READY") &&   qProcTime > longReadyQCutoff) {
		    	longReadyQueues++;
		    	qReadyTime = qProcTime+"";
		    }
		    if ( qstate.equalsIgnoreCase("RUNNING") &&   qProcTime > longRunningQCutoff) {
		    	longRunningQueues++;
		    	qDurarionTime = qProcTime+"";
		    }
		    // EXECUTED queues fill the same duration column as RUNNING ones, but their count goes
		    // to the long-duration measure.
		    if ( qstate.equalsIgnoreCase("EXECUTED") &&   qProcTime > longRunningQCutoff) {
		    	longDurationQueues++;
		    	qDurarionTime = qProcTime+"";
		    }

	    }


		// QTABLE columns go through getFieldValueFromRow, so a missing one reads "N/A"; the QVIEW
		// columns above are read directly.
		qName = getFieldValueFromRow(qtable,"QNAME");
		destO = getFieldValueFromRow(qtable,"DEST");
		String nDest = (String)destO;

		// replaceAll puts 'LT' and 'GT', padded with spaces, in place of angle brackets in the
		// destination and the error text before they enter the detail line.
		if((nDest.indexOf("<") >= 0 ) || ( nDest.indexOf(">") >= 0 )){
			destO = replaceAll(nDest, "<", " 'LT' ");
			destO = replaceAll((String) destO, ">", "  'GT' ");
			if (debug) printOut(" DEBUG  : Dest  :" + destO);
		}
		qLockCnt = getFieldValueFromRow(qtable,"QLOCKCNT");
		qRfcUser = getFieldValueFromRow(qtable,"QRFCUSER");
		qRfcFnam = getFieldValueFromRow(qtable,"QRFCFNAM");
		retry = getFieldValueFromRow(qtable,"RETRYNR");
		errMess = getFieldValueFromRow(qtable,"ERRMESS");

		if((errMess.indexOf("<") >= 0 ) || ( errMess.indexOf(">") >= 0 )){
			errMess = replaceAll(errMess, "<", " 'LT' ");
			errMess = replaceAll(errMess, ">", "  'GT' ");
			if (debug) printOut(" DEBUG  : ERRMESS  :" + errMess);
		}

	    // Each detail line has fourteen fields joined by fieldSep: quoted client, queue name,
	    // destination, raw hex QDEEP, lock count, user, function name, converted first and last
	    // stamps, retry count, error text, ready time, duration time and a final "-".
	    if ( qstate.equalsIgnoreCase("SYSFAIL") ) {
		    String  DDLineSysfail = "\""+mandt+"\"" +fieldSep+ qName +fieldSep+ destO+fieldSep+ qdeep+fieldSep+ qLockCnt+fieldSep+ qRfcUser+fieldSep+ qRfcFnam+fieldSep+ bTime+fieldSep+eTime+fieldSep+ retry+fieldSep+ errMess+fieldSep+ qReadyTime+fieldSep+qDurarionTime+fieldSep+"-" ;
			if (debug) printOut("SYSFAIL DDLine  :"+ DDLineSysfail);

			// The first line for a direction creates its list and later lines append to it, so
			// lines from earlier calls stay until freeTest.
			if (asAbapQrfcSysFailHashtable.containsKey(direction)) {
			    ArrayList  dVect = (ArrayList) asAbapQrfcSysFailHashtable.get(direction);
				dVect.add(DDLineSysfail);
			    asAbapQrfcSysFailHashtable.put(direction, dVect);
			} else {
			    ArrayList  dVect = new ArrayList();
			    dVect.add(DDLineSysfail);
			    asAbapQrfcSysFailHashtable.put(direction, dVect);
			}
		}


	    if ( qstate.equalsIgnoreCase("SYSLOAD") ) {
		    String  DDLineSysLoad = "\""+mandt+"\"" +fieldSep+ qName +fieldSep+ destO+fieldSep+ qdeep+fieldSep+ qLockCnt+fieldSep+ qRfcUser+fieldSep+ qRfcFnam+fieldSep+ bTime+fieldSep+eTime+fieldSep+ retry+fieldSep+ errMess+fieldSep+ qReadyTime+fieldSep+qDurarionTime+fieldSep+"-";
		    if (debug) printOut("SYSLOAD DDLine  :"+  DDLineSysLoad);
		    if (asAbapQrfcSysLoadlHashtable.containsKey(direction)) {
			    ArrayList  dVect = (ArrayList) asAbapQrfcSysLoadlHashtable.get(direction);
			    dVect.add(DDLineSysLoad);
			    asAbapQrfcSysLoadlHashtable.put(direction, dVect);
			} else {
			    ArrayList  dVect = new ArrayList();
			    dVect.add(DDLineSysLoad);
			    asAbapQrfcSysLoadlHashtable.put(direction, dVect);
			}
		}

	    if ( qstate.equalsIgnoreCase("CPICERR") ) {
		    String  DDLineCPICERR = "\""+mandt+"\"" +fieldSep+ qName +fieldSep+ destO+fieldSep+ qdeep+fieldSep+ qLockCnt+fieldSep+ qRfcUser+fieldSep+ qRfcFnam+fieldSep+ bTime+fieldSep+eTime+fieldSep+ retry+fieldSep+ errMess+fieldSep+ qReadyTime+fieldSep+qDurarionTime+fieldSep+"-";
		    if (debug) printOut("CPICERR DDLine  :"+  DDLineCPICERR);
		    if (asAbapQrfcCpicErrlHashtable.containsKey(direction)) {
			    ArrayList  dVect = (ArrayList) asAbapQrfcCpicErrlHashtable.get(direction);
			    dVect.add(DDLineCPICERR);
			    asAbapQrfcCpicErrlHashtable.put(direction, dVect);
			} else {
			    ArrayList  dVect = new ArrayList();
			    dVect.add(DDLineCPICERR);
			    asAbapQrfcCpicErrlHashtable.put(direction, dVect);

			}
		}

	  if ( qstate.equalsIgnoreCase("WAITSTOP") ||
	    		qstate.equalsIgnoreCase("WAITING") ||
	    		qstate.equalsIgnoreCase("WAITUPDA")
	    		) {

	    	// Unlike the other tables, the last field holds the actual state, because WAITSTOP,
	    	// WAITING and WAITUPDA share this table.
	    	String  DDLineWAITING = "\""+mandt+"\"" +fieldSep+ qName +fieldSep+ destO+fieldSep+ qdeep+fieldSep+ qLockCnt+fieldSep+ qRfcUser+fieldSep+ qRfcFnam+fieldSep+ bTime+fieldSep+eTime+fieldSep+ retry+fieldSep+ errMess+fieldSep+ qReadyTime+fieldSep+qDurarionTime+fieldSep+qstate;
	    	if (debug) printOut("WAITING DDLine  :"+  DDLineWAITING);
		    if (asAbapQrfcWaitingHashtable.containsKey(direction)) {
			    ArrayList  dVect = (ArrayList) asAbapQrfcWaitingHashtable.get(direction);
			    dVect.add(DDLineWAITING);
			    asAbapQrfcWaitingHashtable.put(direction, dVect);
			} else {
			    ArrayList  dVect = new ArrayList();
			    dVect.add(DDLineWAITING);
			    asAbapQrfcWaitingHashtable.put(direction, dVect);

			}
	   }

	    if ( qstate.equalsIgnoreCase("NOSENDS")) {
		    String  DDLineNOSEND = "\""+mandt+"\"" +fieldSep+ qName +fieldSep+ destO+fieldSep+ qdeep+fieldSep+ qLockCnt+fieldSep+ qRfcUser+fieldSep+ qRfcFnam+fieldSep+ bTime+fieldSep+eTime+fieldSep+ retry+fieldSep+ errMess+fieldSep+ qReadyTime+fieldSep+qDurarionTime+fieldSep+"-";
			if (debug) printOut("NOSEND DDLine  :"+  DDLineNOSEND);
		    if (asAbapQrfcNoSendsHashtable.containsKey(direction)) {
			    ArrayList  dVect = (ArrayList) asAbapQrfcNoSendsHashtable.get(direction);
			    dVect.add(DDLineNOSEND);
			    asAbapQrfcNoSendsHashtable.put(direction, dVect);
			} else {
			    ArrayList  dVect = new ArrayList();
			    dVect.add(DDLineNOSEND);
			    asAbapQrfcNoSendsHashtable.put(direction, dVect);

			}
	   }

	    // Every READY queue gets a line here, not only long ones; short ones carry "-" as their
	    // ready time.
	    if ( qstate.equalsIgnoreCase("READY")) {
		    String  DDLineReady = "\""+mandt+"\"" +fieldSep+ qName +fieldSep+ destO+fieldSep+ qdeep+fieldSep+ qLockCnt+fieldSep+ qRfcUser+fieldSep+ qRfcFnam+fieldSep+ bTime+fieldSep+eTime+fieldSep+ retry+fieldSep+ errMess+fieldSep+ qReadyTime+fieldSep+qDurarionTime+fieldSep+"-";
			if (debug) printOut("READY DDLine  :"+  DDLineReady);
		    if (asAbapQrfcLongReadyHashtable.containsKey(direction)) {
			    ArrayList  dVect = (ArrayList) asAbapQrfcLongReadyHashtable.get(direction);
			    dVect.add(DDLineReady);
			    asAbapQrfcLongReadyHashtable.put(direction, dVect);
			} else {
			    ArrayList  dVect = new ArrayList();
			    dVect.add(DDLineReady);
			    asAbapQrfcLongReadyHashtable.put(direction, dVect);

			}
	   }

 	   // Same for RUNNING queues; the duration column is set only beyond the running cutoff.
 	   if ( qstate.equalsIgnoreCase("RUNNING")) {
		    String  DDLineRunning = "\""+mandt+"\"" +fieldSep+ qName +fieldSep+ destO+fieldSep+ qdeep+fieldSep+ qLockCnt+fieldSep+ qRfcUser+fieldSep+ qRfcFnam+fieldSep+ bTime+fieldSep+eTime+fieldSep+ retry+fieldSep+ errMess+fieldSep+ qReadyTime+fieldSep+qDurarionTime+fieldSep+"-";
			if (debug) printOut("RUNNING DDLine  :"+  DDLineRunning);
		    if (asAbapQrfcLongRunningHashtable.containsKey(direction)) {
			    ArrayList  dVect = (ArrayList) asAbapQrfcLongRunningHashtable.get(direction);
			    dVect.add(DDLineRunning);
			    asAbapQrfcLongRunningHashtable.put(direction, dVect);
			} else {
			    ArrayList  dVect = new ArrayList();
			    dVect.add(DDLineRunning);
			    asAbapQrfcLongRunningHashtable.put(direction, dVect);

			}
	   }


	    // EXECUTED lines go to the long-duration table under the same rule.
	    if ( qstate.equalsIgnoreCase("EXECUTED")) {
		    String  DDLineExecuted = "\""+mandt+"\"" +fieldSep+ qName +fieldSep+ destO+fieldSep+ qdeep+fieldSep+ qLockCnt+fieldSep+ qRfcUser+fieldSep+ qRfcFnam+fieldSep+ bTime+fieldSep+eTime+fieldSep+ retry+fieldSep+ errMess+fieldSep+ qReadyTime+fieldSep+qDurarionTime+fieldSep+"-";
			if (debug) printOut("EXECUTED DDLine  :"+  DDLineExecuted);
		    if (asAbapQrfcLongDurationHashtable.containsKey(direction)) {
			    ArrayList  dVect = (ArrayList) asAbapQrfcLongDurationHashtable.get(direction);
			    dVect.add(DDLineExecuted);
			    asAbapQrfcLongDurationHashtable.put(direction, dVect);
			} else {
			    ArrayList  dVect = new ArrayList();
			    dVect.add(DDLineExecuted);
			    asAbapQrfcLongDurationHashtable.put(direction, dVect);

			}
	   }

    } // Loop for records ends

    // The queue count is QTABLE's row count rather than loopCnt, so it includes QTABLE rows that
    // had no QVIEW partner.
    noOfQueues = qtable.getNumRows();

	if(debug) {
		 printOut("qEntriesCount     :" + qEntriesCount);
		 printOut("noOfQueues        :" + noOfQueues);
		 printOut("noOfQBlocked      :" + noOfQBlocked);
		 printOut("noOfSYSFAILs      :" + noOfSYSFAILs);
		 printOut("noOfSYSLOADs      :" + noOfSYSLOADs);
		 printOut("noOfCPICERRs      :" + noOfCPICERRs);
		 printOut("noOfWaitStatus    :" + noOfWaitStatus);
		 printOut("noOfNoSendStatus  :" + noOfNoSendStatus);

		 printOut("longReadyQueues     :" + longReadyQueues);
		 printOut("longRunningQueues     :" + longRunningQueues);
		 printOut("longDurationQueues     :" + longDurationQueues);

	}

	// This order must match debugMeasureNames, since computeMeasures prints value i under name i
	// and allMeasuresArrayList sums by index.
	aList.add(new Double(qEntriesCount));
	aList.add(new Double(noOfQueues));
	aList.add(new Double(noOfQBlocked));
	aList.add(new Double(noOfSYSFAILs));
	aList.add(new Double(noOfSYSLOADs));
	aList.add(new Double(noOfCPICERRs));
	aList.add(new Double(noOfWaitStatus));
	aList.add(new Double(noOfNoSendStatus));
	aList.add(new Double(longReadyQueues));
	aList.add(new Double(longRunningQueues));
	aList.add(new Double(longDurationQueues));

	  	return aList;
	}


    @Override
    public void computeMeasures(Hashtable JCO2Tables)
    {
	// A fresh table each run. Afterwards it holds exactly the keys "OutBound", "InBound" and
	// "All", each mapped to real counts or to defaultMeasures.
	jCo2MeasureHashtable = new Hashtable();

       // Outbound is fetched before inbound; the per-state detail hashtables gain lines during
       // both calls.
       ArrayList  outwArrayL =    getQrfcInfo("TRFC_QOUT_OVERVIEW",OUT_BOUND);
       ArrayList  inbArrayL =    getQrfcInfo("TRFC_QIN_OVERVIEW",IN_BOUND);
       // Safe to compute before the null checks below, because allMeasuresArrayList returns null
       // when either side is null or empty.
       ArrayList  allArrayL =  allMeasuresArrayList( inbArrayL,outwArrayL);

	   // A failed fetch stores the shared -5 list rather than null, so every key maps to an
	   // eleven-entry list.
	   if(outwArrayL == null) {
		   jCo2MeasureHashtable.put( "OutBound",defaultMeasures);
	   } else  {
		   for(int i=0;i<debugMeasureNames.size();i++) {
			  String debugName = (String)debugMeasureNames.get(i);
			  String debugVal = ((Double)outwArrayL.get(i)).toString();
			  printOut(debugName+" : " +debugVal);
		   }
		   jCo2MeasureHashtable.put("OutBound",outwArrayL);
	   }

	   if(inbArrayL == null) {
		   jCo2MeasureHashtable.put( "InBound",defaultMeasures);
		   jCo2MeasureHashtable.put( "All",defaultMeasures);
		}else  {
		   for(int i=0;i<debugMeasureNames.size();i++) {
			  String debugName = (String)debugMeasureNames.get(i);
			  String debugVal = ((Double)inbArrayL.get(i)).toString();
			  printOut(debugName+" : " +debugVal);
		   }
		   jCo2MeasureHashtable.put("InBound",inbArrayL);

		   // A failed inbound fetch gets the default "All" entry above.
		   if(allArrayL == null) {
		   		jCo2MeasureHashtable.put( "All",defaultMeasures);
		   } else  {
				   for(int i=0;i<debugMeasureNames.size();i++) {
					  String debugName = (String)debugMeasureNames.get(i);
					  String debugVal = ((Double)allArrayL.get(i)).toString();
					  printOut(debugName+" : " +debugVal);
				   }
		   	jCo2MeasureHashtable.put("All",allArrayL);
		   }

		}

		if(debug) {
		   printOut("asAbapQrfcSysFailHashtable   :" +asAbapQrfcSysFailHashtable);
		   printOut("asAbapQrfcSysLoadlHashtable  :" +asAbapQrfcSysLoadlHashtable);
		   printOut("asAbapQrfcCpicErrlHashtable  :" +asAbapQrfcCpicErrlHashtable);
		   printOut("asAbapQrfcWaitingHashtable   :" +asAbapQrfcWaitingHashtable);
		   printOut("asAbapQrfcNoSendsHashtable   :" +asAbapQrfcNoSendsHashtable);

		   printOut("asAbapQrfcLongReadyHashtable  "+asAbapQrfcLongReadyHashtable);
		   printOut("asAbapQrfcLongRunningHashtable "+asAbapQrfcLongRunningHashtable);
		   printOut("asAbapQrfcLongDurationHashtable "+asAbapQrfcLongDurationHashtable);

		}
		reportMeasures();
		printOut("===========================================================");

    }
    /**
     * Returns the table filled by the latest computeMeasures call; before any call, it is the
     * empty table created with the field.
     */
    protected Hashtable getMeasureHashtable() {
		return jCo2MeasureHashtable;
	}

/**
 *
 * @param functionName name of the function module to execute
 * @return the QTABLE and QVIEW tables, or null on failure
 */
	private ArrayList getTableViewAndData(String  functionName) {
	    // Every failure path calls releaseClient before returning null, including a failed
	    // getConnection where aClient is still null.
	    ArrayList  aList = new ArrayList();
		JCO.Client aClient = null;
		try {
		    aClient = getConnection();
		} catch (Exception e) {
		    printOut("ERROR : Exception while getting connection from pool " +thisServer + " : " + e.toString());
           			  logToErrorFile("ERROR", entity + "  " + thisServer, "Exception while getting connection from pool " +thisServer + " : " + e.toString());
		    releaseClient(aClient);
		    return null;
		}

		JCO.Function aFunction = createFunction(functionName);
		if (aFunction == null) {
		    releaseClient(aClient);
		    return null;
		}

		printOut("DEBUG : Got Function " + functionName);
		// Sets the CLIENT import parameter to "*"; JCo's setValue takes the value first and the
		// parameter name second.
		aFunction.getImportParameterList().setValue ("*", "CLIENT");

		// Start time for the elapsed-time message printed after execution.
		long tt = System.currentTimeMillis();
		try {
		    executeFunction(aFunction, aClient, false);
		} catch (Exception e) {
		    printOut("Error : Exception while executing " + functionName + " : " +e.toString());
		    logToErrorFile("ERROR", entity + " : " + thisServer, "Exception while executing " + functionName +" : "+ e.toString());
		    e.printStackTrace();
		    releaseClient(aClient);
		    return null;
		}
		printOut("DEBUG : " + functionName  + " successfully executed in " +(System.currentTimeMillis() - tt) + " ms.");
		JCO.ParameterList tb = aFunction.getTableParameterList();
		JCO.Table qtable = tb.getTable("QTABLE"); // JCO tables are like Hashtables. One should be able to access cols by names
		JCO.Table qview = tb.getTable("QVIEW"); // JCO tables are like Hashtables. One should be able to access cols by names

		// QTABLE goes first and QVIEW second, the positions that getQrfcInfo reads with get(0) and
		// get(1).
		aList.add(qtable);
		aList.add(qview);

		// releaseClient is called before the caller reads the returned tables.
		releaseClient(aClient);
		return aList;
	}
    /**
     * Replaces all eight detail hashtables, dropping lines collected by earlier getQrfcInfo calls;
     * jCo2MeasureHashtable is left as it is.
     */
    @Override
    public void freeTest()
    {
	asAbapQrfcSysFailHashtable = new Hashtable();
	asAbapQrfcSysLoadlHashtable = new Hashtable();
	asAbapQrfcCpicErrlHashtable = new Hashtable();
	asAbapQrfcWaitingHashtable = new Hashtable();
	asAbapQrfcNoSendsHashtable = new Hashtable();
	asAbapQrfcLongRunningHashtable = new Hashtable();
	asAbapQrfcLongReadyHashtable = new Hashtable();
	asAbapQrfcLongDurationHashtable = new Hashtable();
    }

     /**
      * Sums the outbound and inbound lists index by index; for example, 2 outbound SYSFAILs plus 3
      * inbound give 5. The loop runs over the inbound size, and both lists have eleven entries
      * when built by getQrfcInfo.
      */
     private ArrayList  allMeasuresArrayList(ArrayList  inbArrayL, ArrayList  outwArrayL){
 		ArrayList  allArrayL = new ArrayList();

		if(inbArrayL == null || inbArrayL.size() ==0 || outwArrayL == null || outwArrayL.size() ==0) return null;

		for(int i=0;i<inbArrayL.size();i++) {
			double nval1 =  ((Double)outwArrayL.get(i)).doubleValue();
			double nval2 =  ((Double)inbArrayL.get(i)).doubleValue();
			allArrayL.add(new Double(nval1+nval2));
		}
		return allArrayL;
	}

    /**
     * Standalone run. The argument after the first "-password" is replaced by EgCrypt.decrypt of
     * it before construction. Both directions are then fetched and printed, followed by the
     * outbound SYSFAIL and EXECUTED detail lines.
     */
    public static void main(String args[]) {
		for (int i =0; i < args.length; i++) {
		    if (args[i].equalsIgnoreCase("-password")) {
				String enBytes = args[i+1];
				args[i+1] = EgCrypt.decrypt( enBytes);
			break;
		    }
		}
	AsAbapQrfcJco2Test aTest = new AsAbapQrfcJco2Test( args);
	// Calls getQrfcInfo directly, bypassing computeMeasures and reportMeasures.
	ArrayList outbArrayL = aTest.getQrfcInfo("TRFC_QOUT_OVERVIEW",OUT_BOUND);
	System.out.println("TRFC_QOUT_OVERVIEW  ArrayList  :" +outbArrayL);

    ArrayList  inbArrayL =    aTest.getQrfcInfo("TRFC_QIN_OVERVIEW",IN_BOUND);
    System.out.println("TRFC_QIN_OVERVIEW  ArrayList  :" +inbArrayL);
	System.out.println("All Measures :" +  aTest.allMeasuresArrayList(inbArrayL,outbArrayL));
	ArrayList dd = null;
	 aTest.printOut("asAbapQrfcSysFailHashtable  DD : ");
    dd =   (ArrayList) aTest.asAbapQrfcSysFailHashtable.get(OUT_BOUND);
    if(dd != null)
    for(int i=0;i<dd.size();i++){
		String  DDLine  = (String) dd.get(i);
		aTest.printOut( DDLine);
 	}
	aTest.printOut( "asAbapQrfcLongDurationHashtable  DD : ");
   dd =   (ArrayList) aTest.asAbapQrfcLongDurationHashtable.get(OUT_BOUND);
   if(dd != null)
   for(int i=0;i<dd.size();i++){
		String  DDLine  = (String) dd.get(i);
		aTest.printOut( DDLine);
	}
   }
}
