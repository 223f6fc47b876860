package wt.ixb.handlers.netmarkets;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public final class NMIXLogger
{
	private static final Logger logger = LogR.getLogger(NMIXLogger.class.getName());

	private NMIXLogger ()
	{
	}

	public static void writeLog (String message)
	{
		logger.info(message);
	}
}
