package wt.fv.uploadtocache;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTException;

public final class LogHelper {

	private static final Logger logger = LogR.getLogger(LogHelper.class.getName());

	public static final boolean VERBOSE = logger.isDebugEnabled();

	private LogHelper() {
	}

	public static void devLog(String s) {
		logger.debug(s);
	}

	public static void devExc(Exception e, String s) throws WTException {
		logger.error(s, e);
		throw new WTException(e, s);
	}

	public static void logExc(Exception e, String s) {
		logger.error(s, e);
	}

	public static void devError(String s) throws WTException {
		logger.error(s);
		throw new WTException(s);
	}

	public static void assertTrue(boolean condition) throws WTException {
		if (!condition)
			devError("ASSERT FAILED!");
	}

	public static void userError(String resource, String key) throws WTException {
		throw new WTException(resource, key, null);
	}

	public static void userExc(Exception e, String resource, String key) throws WTException {
		throw new WTException(e, resource, key, null);
	}
}
