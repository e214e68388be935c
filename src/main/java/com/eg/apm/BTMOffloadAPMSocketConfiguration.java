package com.eg.apm;

import com.eg.EgInstallInfo;
import com.eg.IniFile;

import java.io.File;

/**
 * The offload socket servers' settings, read from the [AGENT_SOCKET_SETTINGS] section of
 * <install dir>/config/eg_tests.ini.
 */
public class BTMOffloadAPMSocketConfiguration {

	public static final String SETTINGS_FILEPATH = "config" + File.separator + "eg_tests.ini";
	public static final String SUBJECT = "AGENT_SOCKET_SETTINGS";

	private static final int DEFAULT_WORKERS = 4;
	private static final int DEFAULT_QUEUE_SIZE = 100;

	private final IniFile settings;

	public BTMOffloadAPMSocketConfiguration() {
		settings = new IniFile(EgInstallInfo.getInstallDir() + SETTINGS_FILEPATH);
	}

	/** The Java offload port, -1 when not set. */
	public int getOffloadJavaServerSocketPort() {
		return getInt("JavaAgentServerSocketPort", -1);
	}

	/** The NodeJS offload port, -1 when not set. */
	public int getOffloadNodeServerSocketPort() {
		return getInt("NodeJSAgentServerSocketPort", -1);
	}

	/** The Java fallback ports, in order; null when not set. */
	public String[] getOffloadJavaPortList() {
		return getList("JavaAgentServerSocketPortOrder");
	}

	/** The NodeJS fallback ports, in order; null when not set. */
	public String[] getOffloadNodePortList() {
		return getList("NodeJSAgentServerSocketPortOrder");
	}

	/** True unless set to false: the servers then listen on all interfaces. */
	public boolean isBindLocalHostOnly() {
		String value = settings.getValue(SUBJECT, "BindLocalHostOnly");
		return value == null || !value.equalsIgnoreCase("false");
	}

	/** The listen IP, null when not set. */
	public String getOffloadServerSocketIP() {
		return settings.getValue(SUBJECT, "OffloadServerSocketIP");
	}

	public int getOffloadWorkers() {
		return getInt("OffloadWorkers", DEFAULT_WORKERS);
	}

	public int getQueueSize() {
		return getInt("OffloadQueueSize", DEFAULT_QUEUE_SIZE);
	}

	/** Not set, not a number or, for the counts, below 1 gives the default. */
	private int getInt(String key, int defaultValue) {
		String value = settings.getValue(SUBJECT, key);
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		int number = APMUtils.String2Integer(value);
		return (number < 1 && defaultValue > 0) ? defaultValue : number;
	}

	private String[] getList(String key) {
		String value = settings.getValue(SUBJECT, key);
		if (value == null || value.length() == 0) {
			return null;
		}
		String[] ports = value.split(",");
		for (int i = 0; i < ports.length; i++) {
			ports[i] = ports[i].trim();
		}
		return ports;
	}
}
