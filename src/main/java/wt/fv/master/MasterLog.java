package wt.fv.master;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * The log of the master's replication work (logger wt.fv.master.MasterLog).
 */
public class MasterLog {

	private static final Logger logger = LogR.getLogger(MasterLog.class.getName());

	public static void writeLog(String message) {
		logger.info(message);
	}

	public static void logException(Throwable t) {
		logger.error(t.getLocalizedMessage(), t);
	}
}
