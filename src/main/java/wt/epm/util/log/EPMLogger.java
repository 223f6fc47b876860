package wt.epm.util.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTException;

public class EPMLogger {

    private static final String TIME_SUFFIX = ".timing";

    private final Logger logger;
    private final Logger timeLogger;

    protected EPMLogger(String name) {
        logger = LogR.getLogger(name);
        timeLogger = LogR.getLogger(name + TIME_SUFFIX);
    }

    public static EPMLogger getLogger(Class<?> clazz) {
        return new EPMLogger(clazz.getName());
    }

    public static EPMLogger getLogger(String name) {
        return new EPMLogger(name);
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return logger.isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled() {
        return logger.isEnabledFor(Level.ERROR);
    }

    public boolean isTimeDebugEnabled() {
        return timeLogger.isDebugEnabled();
    }

    public void trace(Object message) {
        logger.trace(message);
    }

    public void trace(String format, Object... args) {
        log(logger, Level.TRACE, format, args);
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void debug(String format, Object... args) {
        log(logger, Level.DEBUG, format, args);
    }

    public void info(Object message) {
        logger.info(message);
    }

    public void info(String format, Object... args) {
        log(logger, Level.INFO, format, args);
    }

    public void warn(Object message) {
        logger.warn(message);
    }

    public void warn(String format, Object... args) {
        log(logger, Level.WARN, format, args);
    }

    public void error(Object message) {
        logger.error(message);
    }

    public void error(String format, Object... args) {
        log(logger, Level.ERROR, format, args);
    }

    public void timedebug(Object message) {
        timeLogger.debug(message);
    }

    public long starttiming(String message) {
        if (timeLogger.isDebugEnabled()) {
            timeLogger.debug(message);
        }
        return System.currentTimeMillis();
    }

    public long elapsedTime(String message, long start) {
        long elapsed = System.currentTimeMillis() - start;
        if (timeLogger.isDebugEnabled()) {
            timeLogger.debug(message + " : " + elapsed + " ms");
        }
        return elapsed;
    }

    public void traceEnteringMethod() {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering " + callerMethod());
        }
    }

    public void traceLeavingMethod() {
        if (logger.isTraceEnabled()) {
            logger.trace("Leaving " + callerMethod());
        }
    }

    public void throwWTException(String format, Object... args) throws WTException {
        String message = args == null || args.length == 0 ? format : String.format(format, args);
        logger.error(message);
        throw new WTException(message);
    }

    public void throwWTException(Throwable t) throws WTException {
        logger.error(t.getLocalizedMessage(), t);
        if (t instanceof WTException) {
            throw (WTException) t;
        }
        throw new WTException(t);
    }

    private static String callerMethod() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length > 2) {
            return stack[2].getClassName() + "." + stack[2].getMethodName();
        }
        return "";
    }

    private static void log(Logger target, Level level, String format, Object... args) {
        if (!target.isEnabledFor(level)) {
            return;
        }
        Throwable thrown = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            thrown = (Throwable) args[args.length - 1];
        }
        String message = args == null || args.length == 0 || (thrown != null && args.length == 1)
                ? format : String.format(format, args);
        target.log(level, message, thrown);
    }
}
