/*
 * Collects Oracle SQL*Net traffic figures for one database instance and reports them as per-second
 * rates, along with availability and query result fields. The constructor reads command-line flags
 * into connection settings and the query text. executeTest seeds every reported field with a
 * default, then starts an OraRacSqlNetHelper built from this object. It polls the helper's done
 * flag until it finishes or the timeout runs out, and turns the returned name/value lists into
 * rates against the previous run's counters. Every path reports the first four fields, and the
 * five extra fields only when numOutputFields is at least 5.
 */
package unnamed;

import java.util.ArrayList;

public class OraRacSqlNetTest extends EgTest {
	public int    availability;
	public int    dbConnAvailable;
	public double dbConnTime;
	public int    qryProAvailable;
	public double qryExeTime;
	public int    noOfRecords;
	public String queryStmt;

	/**
	 * A negative value means there is no baseline yet, so the next sample only records the counter
	 * and yields no rate; the same applies to prevBytesRecvd.
	 */
	public double prevBytesSent = -1.0;
	public double prevBytesRecvd = -1.0;
	public double responseTime = -1.0;
	double kbytesSentRate;
	double kbytesRecvdRate;

	public String oraSid;
	public String userName;
	public String userPasswd;
	public boolean service = true;
	public String serviceName = "";
	public boolean foundVersion;
	public boolean isSql9;
        public boolean isSql10;
	public boolean userPrivilege;

	public int defValue;

	public OraRacSqlNetTest(String args[]) {
		super(args); // Must always be the first thing in the constructor

		// This is the default field count; "-mCount" can replace it, and a value of 5 or more adds
		// the five connection and query fields to each report.
		numOutputFields = 4;
		foundVersion = false;
		isSql9 = false;
		userPrivilege = true;

		defValue = -1;

		// The host flag must come first, so its value is args[1]; option parsing below starts at
		// index 2.
		if (args.length < 2 || !args[0].equalsIgnoreCase("-host")) {
			System.err.println("Usage: OraRacSqlNetTest -host <hostName> -port <portNo>"
				+ " -sid <sidName> -user <userName> -password <passwd>");
			System.exit(-1);
		}
		targetHost = new String(args[1]);
		portNo     = new String("1521");

		// Each recognised flag consumes the next argument as its value, and other tokens are
		// skipped. A flag with no value prints usage and stops parsing, leaving the remaining
		// settings at their defaults.
		if (args.length > 2) {
			for (int i = 2; i < args.length; i++) {
				if (args[i].equalsIgnoreCase ("-port")) {
					i++;
					if (i >= args.length) {
						System.err.println("Usage: OraRacSqlNetTest -host <hostName> -port <portNo>"
							+ " -sid <sidName> -user <userName> -password <passwd>");
						break;
					}
					portNo = new String(args[i]);
				}
				else if (args[i].equalsIgnoreCase ("-sid") ||
					 args[i].equalsIgnoreCase ("-info") ||
					 args[i].equalsIgnoreCase ("-oraclesid") ||
					 args[i].equalsIgnoreCase ("-orasid")) {
					i++;
					if (i >= args.length) {
						System.err.println("Usage: OraRacSqlNetTest -host <hostName> -port <portNo>"
							+ " -sid <sidName> -user <userName> -password <passwd>");
						break;
					}
					oraSid = new String(args[i]);
					sid = oraSid;
				}
				else if (args[i].equalsIgnoreCase ("-user") ||
					 args[i].equalsIgnoreCase ("-username")) {
					i++;
					if (i >= args.length) {
						System.err.println("Usage: OraRacSqlNetTest -host <hostName> -port <portNo>"
							+ " -sid <sidName> -user <userName> -password <passwd>");
						break;
					}
					userName = new String(args[i]);
				}
				else if (args[i].equalsIgnoreCase ("-password")) {
					i++;
					if (i >= args.length) {
						System.err.println("Usage: OraRacSqlNetTest -host <hostName> -port <portNo>"
							+ " -sid <sidName> -user <userName> -password <passwd>");
						break;
					}
					userPasswd = new String(args[i]);
				}
				else if (args[i].equalsIgnoreCase ("-mCount")) {
					i++;
					if (i >= args.length) {
						System.err.println("Usage: OraRacSqlNetTest -host <hostName> -port <portNo>"
							+ " -sid <sidName> -user <userName> -password <passwd>");
						break;
					}
					// An unparsable count is ignored, so numOutputFields keeps its previous value.
					try {
						numOutputFields = Integer.parseInt(args[i]);
					}
					catch (Exception e) {
						;
					}
				}else if (args[i].equalsIgnoreCase ("-servicename")) {
					i++;
					if (i >= args.length) {
						System.err.println("Usage: OraRacScanTest -host <hostName> -port <portNo>"
							+ " -info <sidName> -user <userName> -password <passwd>");
						break;
					}
					serviceName = new String(args[i]);
				}
			}
		}

		// An empty service name, or "NULL" or "none" in any letter case, disables service-name
		// mode.
		if (serviceName == null || serviceName.equalsIgnoreCase("NULL")|| serviceName.equalsIgnoreCase("none") || serviceName.length() == 0){
			service = false;
		}

		 		// In passive mode every metric is later seeded with -5 instead of -1.
		 		if (isPassive) {
                                defValue = -5;
                        }

		queryStmt = "SELECT name,value " +
			    " FROM v$sysstat " +
			    " WHERE NAME IN "  +
			    " ('bytes sent via SQL*Net to client'," +
			    "'bytes received via SQL*Net from client'," +
			    "'SQL*Net roundtrips to/from client')";

		// A zero timeout becomes two minutes, measured in the same units checkForTimeout
		// accumulates.
		if (timeout == 0)
			timeout = 2 * EgConfigInfo.msecPerMin;

		needAgentlessDD = true;
	}

	public static void main(String args[]) {
		OraRacSqlNetTest test = new OraRacSqlNetTest(args);
		test.executeTest();
	}

	private String index;
	/**
	 * These are the output positions of each metric in the result row; positions 4 to 8 are
	 * written only when numOutputFields is at least 5.
	 */
	private static int availabilityIndex =0,
				responseTimeIndex=1,
				kbyteRateSentIndex=2,
				kbyteRateRecvdIndex=3,
				dbConnAvilIndex = 4,
				dbConnTimeIndex = 5,
				qryProAvailIndex=6,
				qryExeTimeIndex=7,
				noOfRecordsIndex=8;


	public boolean executeTest() {
		boolean resultValue = true;
		initTest();

		//start of agentless DD, no events so all have a default value
		if (isPassive) {
			// In passive mode the fields are filled from defValue; noOfRecords is assigned twice
			// in both branches with the same value.
			availability    = defValue;
			responseTime    = defValue;
			qryProAvailable = defValue;
			noOfRecords     = defValue;
			dbConnAvailable = defValue;
			dbConnTime      = defValue;
			qryExeTime      = defValue;
			noOfRecords     = defValue;
			kbytesSentRate    = defValue;
			kbytesRecvdRate   = defValue;
		}
		else {
			availability      = 0;
			responseTime      = -5.0;
			qryProAvailable   = -5;
			noOfRecords       = -5;
			dbConnAvailable   = -5;
			dbConnTime        = -5.0;
			qryExeTime        = -5.0;
			noOfRecords       = -5;
			kbytesSentRate    = -5.0;
			kbytesRecvdRate   = -5.0;
		}

		// The row key for every value added below is built from the site name, the site separator
		// and the info separator.
		index = siteName + siteAndInfoSeparator
			+ EgConfigInfo.infoFieldSeparator;

		// ---------------------------------------------------------------------

		// Create the OraRacSqlNetHelper
		OraRacSqlNetHelper dbHelper = new OraRacSqlNetHelper(this);

		// A false result means the helper did not set done before the timeout; control then goes
		// to the final else, which reports the current field values.
		if (checkForTimeout(dbHelper) == true) {
			ArrayList names  = dbHelper.names;
			ArrayList values = dbHelper.values;
			if (names != null && values != null && names.size() != 0 && values.size() != 0) {
				for (int m = 0; m < names.size(); m++) {
					String name = (String)names.get(m);
					// Each value must be a Double at the same position as its name in the names
					// list.
					double val = ((Double)values.get(m)).doubleValue();
					if(name.startsWith("bytes sent")){
						// If there is no baseline, the counter fell, or the elapsed time is
						// negative, the code only resets the baseline. For example, with prev
						// 1,000,000, val 1,600,000 and timeSinceLastTest 60, the rate is
						// 600,000/(1000*60) = 10.0.
						if(prevBytesSent < 0 || prevBytesSent > val || timeSinceLastTest < 0)
							prevBytesSent = val;
						else {
							kbytesSentRate = roundDouble( ((val - prevBytesSent)/(1000 * timeSinceLastTest)),4);
							//in case some thing bad happend and data is wrong
							if ((new Double(kbytesSentRate)).toString().length() >=16){
								logToErrorFile("Error :","OraRacSqlNetTest bytes Sent Rate current value",""+val);
								logToErrorFile("Error :","OraRacSqlNetTest bytes Sent Rate previous value is ",""+prevBytesSent);
								logToErrorFile("Error :","OraRacSqlNetTest bytes Sent Rate calculated value",""+kbytesSentRate);
								logToErrorFile("Error :","OraRacSqlNetTest bytes Sent Rate value is too large",targetHost);
								kbytesSentRate=-5;
							}
						//set the prev to current for next count
							prevBytesSent = val;
						}
					} else if(name.startsWith("bytes rec")){

						// This uses the same baseline rules as bytes sent. Names matching neither
						// prefix, such as the roundtrips row, are read but not used.
						if(prevBytesRecvd < 0 || prevBytesRecvd > val || timeSinceLastTest < 0)
							prevBytesRecvd = val;
						else {
							kbytesRecvdRate = roundDouble( ((val - prevBytesRecvd)/(1000 * timeSinceLastTest)),4);
							//in case some thing bad happend and data is wrong
							if ( (new Double (kbytesRecvdRate)).toString().length() >=16){
								logToErrorFile("Error :","OraRacSqlNetTest bytes Recvd Rate current value is ",""+val);
								logToErrorFile("Error :","OraRacSqlNetTest bytes Recvd Rate previous value is ",""+prevBytesRecvd);
								logToErrorFile("Error :","OraRacSqlNetTest bytes Recvd Rate calculated value",""+kbytesRecvdRate);
								logToErrorFile("Error :","OraRacSqlNetTest bytes Recvd Rate value is too large",targetHost);
								kbytesRecvdRate=-5;
							}

						//set the prev to current for next count
							prevBytesRecvd = val;
						}

					}
				}

				addValueToResultSet(index,availabilityIndex,availability);
				addValueToResultSet(index,responseTimeIndex,responseTime);
				addValueToResultSet(index,kbyteRateSentIndex,kbytesSentRate);
				addValueToResultSet(index,kbyteRateRecvdIndex,kbytesRecvdRate);
				if (numOutputFields >= 5) {
					addValueToResultSet(index,dbConnAvilIndex, dbConnAvailable);
					addValueToResultSet(index,dbConnTimeIndex, dbConnTime);
					addValueToResultSet(index,qryProAvailIndex, qryProAvailable);
					addValueToResultSet(index,qryExeTimeIndex, qryExeTime);
					addValueToResultSet(index,noOfRecordsIndex, noOfRecords);
				}
				updateAllResultSets();
			}
			else {
				addValueToResultSet(index,availabilityIndex,availability);
                                addValueToResultSet(index,responseTimeIndex,responseTime);
                                addValueToResultSet(index,kbyteRateSentIndex,kbytesSentRate);
                                addValueToResultSet(index,kbyteRateRecvdIndex,kbytesRecvdRate);
				if (numOutputFields >= 5) {
					addValueToResultSet(index, dbConnAvilIndex, dbConnAvailable);
					addValueToResultSet(index, dbConnTimeIndex, dbConnTime);
					addValueToResultSet(index, qryProAvailIndex, qryProAvailable);
					addValueToResultSet(index, qryExeTimeIndex, qryExeTime);
					addValueToResultSet(index, noOfRecordsIndex, noOfRecords);
				}
				updateAllResultSets();
			}
		}
		else {
			addValueToResultSet(index,availabilityIndex,availability);
                        addValueToResultSet(index,responseTimeIndex,responseTime);
			addValueToResultSet(index,kbyteRateSentIndex,kbytesSentRate);
                        addValueToResultSet(index,kbyteRateRecvdIndex,kbytesRecvdRate);
			if (numOutputFields >= 5) {
				addValueToResultSet(index, dbConnAvilIndex, dbConnAvailable);
				addValueToResultSet(index, dbConnTimeIndex, dbConnTime);
				addValueToResultSet(index, qryProAvailIndex, qryProAvailable);
				addValueToResultSet(index, qryExeTimeIndex, qryExeTime);
				addValueToResultSet(index, noOfRecordsIndex, noOfRecords);
			}
			updateAllResultSets();
			// The timeout path still returns true, but it also sets errorMsg.
			resultValue = true;
			errorMsg = new String("Exception while executing OraRacSqlNetTest for target: " + targetHost);
		}
		return resultValue;
	}

	private boolean checkForTimeout(OraRacSqlNetHelper dbHelper) {
		long elapsedTime = 0;
		// The helper is polled every 250 units of time, and the last sleep is cut to whatever
		// remains of the timeout.
		long sleepPeriod = 250;

		while (true) {
			long tempTime = System.currentTimeMillis();
			suspendForPeriod(sleepPeriod);

			if (dbHelper.done)
				break;

			// helper not done yet, so check if there was a timeout

			tempTime = System.currentTimeMillis() - tempTime;
			// A negative measured interval, such as from a clock moved backwards, is counted as
			// one full sleep period.
			if(tempTime < 0)
				tempTime = sleepPeriod;

			elapsedTime += tempTime;
			if (elapsedTime >= timeout) {
				System.out.println("OraRacSqlNetTest timeout happeneded ... " + elapsedTime);
				// On timeout the helper is interrupted, given about 50 ms to react, and then
				// stopped.
				dbHelper.interrupt();
				Thread.currentThread().yield();
				try {
					Thread.currentThread().sleep(50);
				}
				catch (Exception e) {}
				dbHelper.stop();
				return false;
			}
			else {
				long remainingTime = timeout - elapsedTime;
				if (sleepPeriod > remainingTime)
					sleepPeriod = remainingTime;
			}

			if (sleepPeriod <= 0) {
				dbHelper.interrupt();
				Thread.currentThread().yield();
				try {
					Thread.currentThread().sleep(50);
				}
				catch (Exception e) {}
				dbHelper.stop();
				System.out.println("OraRacSqlNetTest timeout happeneded ... " + elapsedTime);
				return false;
			}
		}

		return true;
	}

	private void suspendForPeriod(long sleepPeriod) {
		long remainingSleep = sleepPeriod;
		// The deadline is fixed once, so an interrupted sleep resumes only for the time left. Any
		// sleep shorter than EgAgentCommon.minimumSleep is raised to that minimum, which can run
		// past the deadline.
		long waitUntil = System.currentTimeMillis() + remainingSleep;

		while (remainingSleep > 0) {
			try {
				if(remainingSleep < EgAgentCommon.minimumSleep)
					remainingSleep = EgAgentCommon.minimumSleep;
				Thread.sleep(remainingSleep);
			}
			catch (Exception e) {
				System.out.println(e);
			}

			remainingSleep = waitUntil - System.currentTimeMillis();
		}
	}

	private double roundDouble(double value, int prec) {
		Double val;
		double result =0;
		String retVal="";
		if (prec <= 0) {
			// With no decimals requested, the value rounds half away from zero, so 2.5 gives 3 and
			// -2.5 gives -3.
			retVal = ""+(int)(value + (value > 0 ? 0.5 : -0.5));
		}
		else {
			// Try to construct the returned value from the integer and
			// decimal parts separately, to avoid round-off errors, e.g.,
			// rounding 4.15 to 1 decimal should yield 4.2.
			String strVal = "";
			if (value < 0.0) {
				strVal += "-";
				value = -value;
			}
			// Adding half a unit of the last kept digit makes the later truncations round. For
			// 4.15 at one decimal: 4.2 gives intPart 4, then (0.2+1)*10 = 12, and dropping the
			// first digit gives "4.2".
			value += 0.5 * Math.pow(10, -prec);
			if (value > 1.0) {
				int intPart = (int)value;
				strVal += intPart;
				value -= (double)intPart;
			}
			else {
				strVal += "0";
			}
			if (value > 0.0) {
				String temp = "";
				// Adding 1.0 before scaling keeps leading zeros in the fraction. For 0.0123 at
				// four decimals, (1.01235)*10000 truncates to 10123, which becomes "0123" and then
				// "0.0123".
				temp += (int)((value+1.0) * Math.pow(10, prec));
				strVal += "." + temp.substring(1);
			}
			// If EgDbInfo.formatValue returns null or blank, the unformatted string is parsed
			// instead.
			String formatted = EgDbInfo.formatValue (strVal);
			if(formatted == null || formatted.trim().length() == 0 )
				retVal = strVal;
			else
				retVal = formatted;
		}
		val = new Double(retVal);
		// A string that parses to NaN yields 0.
		if (val.isNaN())
			result = 0;
		else
			result = val.doubleValue();
		return result;
	}

}
