// Stand-in: a bridge for the agent's relocated copy of SLF4J, which can't be had. Each call is
// handed on to the real org.slf4j API; a Throwable given last is logged with its stack trace.
package com.eg.org.slf4j;

/**
 * SLF4J's Logger is an interface; this stub is a class with no isTraceEnabled-style level checks
 * and no Marker overloads, so code calling those will not compile against it.
 */
public class Logger
{
	private final org.slf4j.Logger delegate;

	Logger(org.slf4j.Logger delegate)
	{
		this.delegate = delegate;
	}

	public void trace(String msg)
	{
		delegate.trace(msg);
	}

	public void trace(String format, Object arg)
	{
		delegate.trace(format, arg);
	}

	public void trace(String format, Object arg1, Object arg2)
	{
		delegate.trace(format, arg1, arg2);
	}

	public void trace(String format, Object... args)
	{
		delegate.trace(format, args);
	}

	public void debug(String msg)
	{
		delegate.debug(msg);
	}

	public void debug(String format, Object arg)
	{
		delegate.debug(format, arg);
	}

	public void debug(String format, Object arg1, Object arg2)
	{
		delegate.debug(format, arg1, arg2);
	}

	public void debug(String format, Object... args)
	{
		delegate.debug(format, args);
	}

	public void info(String msg)
	{
		delegate.info(msg);
	}

	public void info(String format, Object arg)
	{
		delegate.info(format, arg);
	}

	public void info(String format, Object arg1, Object arg2)
	{
		delegate.info(format, arg1, arg2);
	}

	public void info(String format, Object... args)
	{
		delegate.info(format, args);
	}

	public void warn(String msg)
	{
		delegate.warn(msg);
	}

	public void warn(String format, Object arg)
	{
		delegate.warn(format, arg);
	}

	public void warn(String format, Object arg1, Object arg2)
	{
		delegate.warn(format, arg1, arg2);
	}

	public void warn(String format, Object... args)
	{
		delegate.warn(format, args);
	}

	public void error(String msg)
	{
		delegate.error(msg);
	}

	public void error(String format, Object arg)
	{
		delegate.error(format, arg);
	}

	public void error(String format, Object arg1, Object arg2)
	{
		delegate.error(format, arg1, arg2);
	}

	public void error(String format, Object... args)
	{
		delegate.error(format, args);
	}
}
