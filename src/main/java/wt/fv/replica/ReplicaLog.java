package wt.fv.replica;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public class ReplicaLog {

	private static final Logger logger = LogR.getLogger("wt.fv.replica");

	public static void writeLog(String message) {
		logger.debug(message);
	}

	public static void logException(Throwable t) {
		logger.error(t.getMessage(), t);
	}
}
