package wt.wvs;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AdHocControlled;
import wt.log4j.LogR;

public class WVSLogger {

	private final Logger logger;

	protected WVSLogger(Logger logger) {
		this.logger = logger;
	}

	public static WVSLogger getLogger(Class owner) {
		return new WVSLogger(LogR.getLogger(owner.getName()));
	}

	public static WVSLogger getLogger(Class owner, String name) {
		return new WVSLogger(LogR.getLogger(name != null ? name : owner.getName()));
	}

	public Level getLevel() {
		return logger.getLevel();
	}

	public void setLevel(Level level) {
		logger.setLevel(level);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	public void trace(Object message) {
		logger.trace(message);
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void error(Object message) {
		logger.error(message);
	}

	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}

	public void traceAcl(AdHocControlled object) {
		if (logger.isTraceEnabled()) {
			logger.trace("ACL of " + object + ": " + object.getEntrySet());
		}
	}
}
