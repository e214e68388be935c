package com.eg.jtm;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

/**
 * Holds the logger that the database-info readers log through.
 */
public class DataBaseUtils
{
	public static Logger logger = LoggerFactory.getLogger("DataBaseUtils");
}
