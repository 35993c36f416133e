/*
 * Static helpers that send messages to one named java.util.logging logger at INFO or SEVERE. A
 * console printer that bypasses logging is also provided.
 */
package com.talrabex.insight.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging shared by the insight core.
 */
public class CoreUtilities
{
	/**
	 * All calls share one logger, so handlers and levels set on this name govern both logInfo and
	 * logError.
	 */
	private static final Logger LOGGER = Logger.getLogger("com.talrabex.insight.core");

	public static void logInfo(String message)
	{
		LOGGER.log(Level.INFO, message);
	}

	public static void logError(String message)
	{
		LOGGER.log(Level.SEVERE, message);
	}

	/** Prints to standard output whatever the logging level. */
	public static void logAlways(String message)
	{
		System.out.println(message);
	}
}//CoreUtilities
