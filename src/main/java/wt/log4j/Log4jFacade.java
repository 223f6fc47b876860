package wt.log4j;

import org.apache.log4j.Logger;

final class Log4jFacade implements LoggingFacade.LoggerFacade {

    private final Logger logger;

    private Log4jFacade(Logger logger) {
        this.logger = logger;
    }

    public static LoggingFacade.LoggerFacade getLogger(String name) {
        return new Log4jFacade(Logger.getLogger(name));
    }

    private static org.apache.log4j.Level toLevel(Level level) {
        switch (level) {
            case OFF: return org.apache.log4j.Level.OFF;
            case FATAL: return org.apache.log4j.Level.FATAL;
            case ERROR: return org.apache.log4j.Level.ERROR;
            case WARN: return org.apache.log4j.Level.WARN;
            case INFO: return org.apache.log4j.Level.INFO;
            case DEBUG: return org.apache.log4j.Level.DEBUG;
            case TRACE: return org.apache.log4j.Level.TRACE;
            default: return org.apache.log4j.Level.ALL;
        }
    }

    public boolean isEnabledFor(Level level) { return logger.isEnabledFor(toLevel(level)); }
    public void setLevel(Level level) { logger.setLevel(toLevel(level)); }
    public void log(Level level, Object message) { logger.log(toLevel(level), message); }
    public void log(Level level, Object message, Throwable throwable) { logger.log(toLevel(level), message, throwable); }
    public void trace(Object message) { logger.trace(message); }
    public void trace(Object message, Throwable t) { logger.trace(message, t); }
    public void debug(Object message) { logger.debug(message); }
    public void debug(Object message, Throwable t) { logger.debug(message, t); }
    public void info(Object message) { logger.info(message); }
    public void info(Object message, Throwable t) { logger.info(message, t); }
    public void warn(Object message) { logger.warn(message); }
    public void warn(Object message, Throwable t) { logger.warn(message, t); }
    public void error(Object message) { logger.error(message); }
    public void error(Object message, Throwable t) { logger.error(message, t); }
    public void fatal(Object message) { logger.fatal(message); }
    public void fatal(Object message, Throwable t) { logger.fatal(message, t); }
}
