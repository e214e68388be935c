package com.eg.jtm;

import java.io.File;

/**
 * Paths of the APM files, relative to the install dir.
 */
public final class BTMConstants {

	/** The nick/GUID mapping of the offloaded components. */
	public static final String AGENT_APM_GUID_FILEPATH = "config" + File.separator + "apm_guid.ini";
	/** GUID to component name, for discovery. */
	public static final String APM_DISCOVERY_FILEPATH = "config" + File.separator + "apm_discovery.ini";
	/** The unique JVMs: nick to GUID and GUID to ip:port. */
	public static final String UNIQUE_JVM_FILEPATH = "config" + File.separator + "apm_unique_jvm.ini";
	/** Folder of the components' offload zips; ends with the separator. */
	public static final String apmOffloadFolderPath = "apm" + File.separator + "offload" + File.separator;

	private BTMConstants() {
	}
}
