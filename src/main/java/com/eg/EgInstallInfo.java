package com.eg;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Where the agent is installed. Every file path of the agent (settings, APM files, logs) is
 * relative to the install dir.
 */
public class EgInstallInfo
{
	/**
	 * The folder named by the system property install.dir, else the working directory, ending
	 * with the file separator.
	 */
	public static String getInstallDir()
	{
		String dir = System.getProperty("install.dir");
		if (dir == null || dir.trim().length() == 0)
		{
			dir = System.getProperty("user.dir");
		}
		if (!dir.endsWith(File.separator))
		{
			dir = dir + File.separator;
		}
		return dir;
	}

	public static String getStackTraceAsString(Throwable t)
	{
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
