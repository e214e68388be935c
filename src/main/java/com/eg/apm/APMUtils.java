/*
 * Static helpers for APM agent code: shared named loggers, number parsing that returns -1 on bad
 * input, and reading and writing of GUID mappings kept in INI files under the install directory.
 * Each write takes a handle from EgApmFilesSync.getInstance, calls setValue, then runs saveFile
 * and releaseInstance in a finally block, so the file is saved and the handle released even when
 * setValue throws. storeGuidData rewrites the APM_GUID_MAPPING_WITH_NICK subject and then calls
 * readOffloadGuidDetails, which parses that subject back into the two maps held by
 * APMComponentIDRepository.
 */
package com.eg.apm;

import com.eg.EgInstallInfo;
import com.eg.IniFile;
import com.eg.jtm.BTMConstants;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/*
 * shared logger objects and helpers for APM GUID files and value parsing
 */

public final class APMUtils {

	/**
	 * These loggers are public and not final, so other code can replace them; initStartupLogger
	 * relies on that.
	 */
	public static Logger btmLogger = LoggerFactory.getLogger("BTMLOGGER");
	public static Logger nodejsLogger = LoggerFactory.getLogger("NODELOGGER");
	public static Logger startupLogger = LoggerFactory.getLogger("AGENT_STARTUP_LOGGER");
	
	static String loggerDispStr = "[APMUtils]";

	private APMUtils() {
		// didnt allow object creation
	}

	public static void removeComponentZipFile(String component){
		APMFileOperations fo=new APMFileOperations();
		// The component must look like "[name:port]": "[abc:8080]" gives "abc" and "8080", so the
		// file deleted is "abc_8080.zip". Without a ':' and a later ']', substring throws
		// StringIndexOutOfBoundsException.
		String zipFilename=component.substring(1, component.lastIndexOf(":"))+"_"+component.substring(component.lastIndexOf(":")+1,component.lastIndexOf("]"))+".zip";
		fo.deleteFile(EgInstallInfo.getInstallDir()+BTMConstants.apmOffloadFolderPath+zipFilename);
	}

	public static double String2Double(String str){ 		
		// Failed parses return -1 after a warning, so a real "-1" and bad input look the same.
		// Double.parseDouble(null) throws NullPointerException, which this catch does not handle.
		double dbl=-1;
		try {
			dbl=Double.parseDouble(str);
		}catch(NumberFormatException nfe){
			btmLogger.warn("{} Obtained invalid double value {} {} ",loggerDispStr, str, nfe);
		}
		return dbl;
	}
	
	public static long String2Long(String str){ 		
		// Long.parseLong(null) throws NumberFormatException, so null input also yields -1.
		long lng=-1;
		try {
			lng=Long.parseLong(str);
		}catch(NumberFormatException nfe){
			btmLogger.warn("{} Obtained invalid long value {} {} ",loggerDispStr, str, nfe);
		}
		return lng;
	}
	
	public static int String2Integer(String str){ 		
		int value=-1;
		try {
			value=Integer.parseInt(str);
		}catch(NumberFormatException nfe){
			btmLogger.warn("{} Obtained invalid int value {} {} ",loggerDispStr, str, nfe);
		}
		return value;
	}
	
	public static long getTimeStamp(){
		return System.currentTimeMillis();
	}
	
	public static void initStartupLogger() {
		// Restores the startup logger if the public field was set to null elsewhere.
		if (APMUtils.startupLogger==null){
			APMUtils.startupLogger = LoggerFactory.getLogger("AGENT_STARTUP_LOGGER");
		}
	}

	public static void readOffloadGuidDetails() {
		IniFile ofGuidInfoFile = new IniFile(
				EgInstallInfo.getInstallDir() + BTMConstants.AGENT_APM_GUID_FILEPATH);
		String[] guids = ofGuidInfoFile.getLinesUnderSubject("APM_GUID_MAPPING_WITH_NICK");
		HashMap<String, String> guidNick = new HashMap<String,String>();
		HashMap<String, String> nickGuid = new HashMap<String,String>();
		// A missing or empty subject leaves the repository maps as they were instead of clearing
		// them.
		if (guids != null && guids.length > 0) {
			List<String> guidLines = Arrays.asList(guids);
			for(int i = 0; i < guidLines.size(); i++) {
				String line = guidLines.get(i); 
				// Splits at the first '=', so the GUID part may itself contain '='. Lines without
				// '=' are skipped.
				int firstPos = line.indexOf("=");
				if (firstPos >=0){
					String hostPID = line.substring(0, firstPos);
					String uniqId = line.substring(firstPos+1);
					String[] hostPIDSeg = hostPID.split(":");
					// Only keys with exactly four ':' parts are used: "a:b:c:d=g" maps nick
					// "[c:d]" to "g" and back. A repeated nick or GUID keeps the last line's
					// value.
					if (hostPIDSeg.length == 4){
						String nick = "["+hostPIDSeg[2]+":"+hostPIDSeg[3]+"]";
						nickGuid.put(nick, uniqId);
						guidNick.put(uniqId, nick);
					}
				}
			}
			APMUtils.btmLogger.trace("{}  guidnick {}", loggerDispStr, guidNick);
			APMUtils.btmLogger.trace("{} nickGuid {}", loggerDispStr, nickGuid);
			APMComponentIDRepository.setGuidNickMap(guidNick);
			APMComponentIDRepository.setNickguidMap(nickGuid);
		}
	}

	/**
	 * Reads the file directly each call, without the EgApmFilesSync handle used by the writers;
	 * returns the GUID stored under this nick key.
	 */
	public static String readJvmGUID(String nickName){
		IniFile APMGuidInfoFile=new IniFile(EgInstallInfo.getInstallDir()+BTMConstants.AGENT_APM_GUID_FILEPATH);
		return APMGuidInfoFile.getValue("APM_GUID_MAPPING_WITH_NICK", nickName);
	}
	
	/**
	 * Only element 0 of uniqIdData is read: either a map of nick to GUID, or a "Data_Not_Found"
	 * string, which is only logged. An empty list throws inside the try, is printed, and the file
	 * is still saved.
	 */
	@SuppressWarnings("rawtypes")
	public static void storeGuidData(ArrayList uniqIdData,boolean fullUpdate,String componentNickName){
	
		IniFile edbUniqueFile = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir()+BTMConstants.AGENT_APM_GUID_FILEPATH);
		try {
			Object firstItem = uniqIdData.get(0);
			if (firstItem != null && firstItem instanceof HashMap) {
				@SuppressWarnings("unchecked")
				HashMap<String,String> uniqId = (HashMap <String,String>) uniqIdData.get(0);
				// With fullUpdate false the subject is cleared first, so only the new entries
				// remain; with true, new entries overwrite matching keys and other keys stay.
				if(!fullUpdate){
					edbUniqueFile.deleteSubject("APM_GUID_MAPPING_WITH_NICK");
				}
				for (String componentName : uniqId.keySet()) {
					String uniqGuid = uniqId.get(componentName);
					// Entries with a null or empty name or GUID are skipped.
					if (componentName != null && componentName.length() > 0
							&& uniqGuid != null && uniqGuid.length() > 0) {
						edbUniqueFile.setValue("APM_GUID_MAPPING_WITH_NICK",componentName,
								uniqGuid);
					}
				}
			} else {
				if (firstItem != null && firstItem instanceof String) {
		            String sData = (String) firstItem;
		            if (sData.toString().equalsIgnoreCase("Data_Not_Found")) {
		            	btmLogger.error("{} APM Offload GUID Data_Not_Found for {}", loggerDispStr, componentNickName);
		            }
		        }	
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			edbUniqueFile.saveFile();
			EgApmFilesSync.releaseInstance(edbUniqueFile);
		}
		// Runs after the handle is released so the reload sees the saved file.
		APMUtils.readOffloadGuidDetails();
		
	}

	
	public static void storeGuidWithNick(String guid, String nickName) {
		// Returns before taking a file handle, so nothing is saved for null input.
		if ((guid == null) || (nickName == null)) return;
		 IniFile discoveryFile=EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir()+BTMConstants.APM_DISCOVERY_FILEPATH);
		   try {
		    		 discoveryFile.setValue("JAVA_UNIQUE_GUID_COMPONENT_NAME_MAPPING", guid, nickName);
		    		 APMUtils.btmLogger.trace("{} Writtern {}:{} into {} ", loggerDispStr, guid, nickName, BTMConstants.APM_DISCOVERY_FILEPATH);
				}
				catch(Exception e){
					APMUtils.btmLogger.warn("{}  Unable to write {} with {}:{} - {} ", loggerDispStr, BTMConstants.APM_DISCOVERY_FILEPATH, guid, nickName, e);
				} finally {
		      discoveryFile.saveFile();
		      EgApmFilesSync.releaseInstance(discoveryFile);
			}
	}

	public static void storeGuidWithIpPort(String guid, String ipPort, String nickName) {
		if (guid == null) return;
		 IniFile uniqueJvmFile=EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir()+BTMConstants.UNIQUE_JVM_FILEPATH);
		   try {
		    		 // Two entries go in the same subject, nick to GUID and GUID to ip:port, each
		    		 // written only when its value is non-null.
		    		 if (nickName != null) uniqueJvmFile.setValue("NEW_UNIQUE_JVM_DETAILS", nickName, guid);
		    		 if (ipPort != null) uniqueJvmFile.setValue("NEW_UNIQUE_JVM_DETAILS", guid, ipPort);
		     	     APMUtils.btmLogger.trace("{}  Writtern {}:{} into {} ", loggerDispStr, guid, ipPort, BTMConstants.UNIQUE_JVM_FILEPATH);
		     	     APMUtils.btmLogger.trace("{} Writtern {}:{} into {} ", loggerDispStr, nickName, guid, BTMConstants.UNIQUE_JVM_FILEPATH);
				}
				catch(Exception e){
					APMUtils.btmLogger.warn("{}  Unable to write {} with {}:{} - {} ", loggerDispStr, BTMConstants.UNIQUE_JVM_FILEPATH, guid, ipPort, e);
				} finally {
		    	  uniqueJvmFile.saveFile();
		    	  EgApmFilesSync.releaseInstance(uniqueJvmFile);
		     }
	}

	public static void sleep(Long millis) {
		// A null millis throws NullPointerException when unboxed. An interrupt ends the sleep
		// early and is only logged.
		try { Thread.sleep(millis); }
		catch (InterruptedException ie){
			btmLogger.info("{} unable to put thread to sleep ", loggerDispStr);
		}
		
	}
	
}
