package com.eg.apm;

import java.util.HashMap;
import java.util.Map;

/**
 * The APM component GUIDs in memory: GUID to nick and nick to GUID, as last read from the GUID
 * file by APMUtils.readOffloadGuidDetails.
 */
public final class APMComponentIDRepository {

	private static volatile Map<String, String> guidNickMap = new HashMap<String, String>();
	private static volatile Map<String, String> nickGuidMap = new HashMap<String, String>();

	private APMComponentIDRepository() {
	}

	public static Map<String, String> getGuidNickMap() {
		return guidNickMap;
	}

	public static void setGuidNickMap(Map<String, String> map) {
		guidNickMap = map;
	}

	public static Map<String, String> getNickguidMap() {
		return nickGuidMap;
	}

	public static void setNickguidMap(Map<String, String> map) {
		nickGuidMap = map;
	}
}
