// Stand-in: a bridge for the agent's relocated copy of SLF4J, which can't be had. It hands on to
// the real org.slf4j LoggerFactory.
package com.eg.org.slf4j;

public class LoggerFactory
{
	public static Logger getLogger(String name)
	{
		return new Logger(org.slf4j.LoggerFactory.getLogger(name));
	}
}
