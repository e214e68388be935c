package com.eg;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows dates and times the way the agent shows them.
 */
public class EgDateInfo
{
	public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public String egetDate(long millis)
	{
		return new SimpleDateFormat(DATE_PATTERN).format(new Date(millis));
	}
}
