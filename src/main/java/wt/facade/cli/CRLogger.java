package wt.facade.cli;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTMessage;

public final class CRLogger {

	private static final CRLogger INSTANCE = new CRLogger();

	private final Logger logger = LogR.getLogger("wt.facade.cli");

	private CRLogger() {
	}

	public static CRLogger getInstance() {
		return INSTANCE;
	}

	public Logger getLogger() {
		return logger;
	}

	public String getMessage(String resource, String key, Object[] inserts) {
		return WTMessage.getLocalizedMessage(resource, key, inserts);
	}

	public void info(Object message) {
		System.out.println(message);
		logger.info(message);
	}

	public void error(Object message) {
		System.err.println(message);
		logger.error(message);
	}

	public void debug(Object message) {
		logger.debug(message);
	}
}
