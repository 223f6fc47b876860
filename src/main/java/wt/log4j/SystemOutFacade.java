package wt.log4j;

import java.io.PrintStream;
import java.util.Date;

final class SystemOutFacade implements LoggingFacade.LoggerFacade {

    private final String name;
    private volatile Level level = Level.INFO;

    private SystemOutFacade(String name) {
        this.name = name;
    }

    public static LoggingFacade.LoggerFacade getLogger(String name) {
        return new SystemOutFacade(name);
    }

    public boolean isEnabledFor(Level level) {
        return level != Level.OFF && level.compareTo(this.level) <= 0;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void log(Level level, Object message) {
        log(level, message, null);
    }

    public void log(Level level, Object message, Throwable throwable) {
        if (!isEnabledFor(level))
            return;
        final PrintStream out = System.out;
        synchronized (out) {
            out.println(new Date() + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + message);
            if (throwable != null)
                throwable.printStackTrace(out);
        }
    }

    public void trace(Object message) { log(Level.TRACE, message); }
    public void trace(Object message, Throwable t) { log(Level.TRACE, message, t); }
    public void debug(Object message) { log(Level.DEBUG, message); }
    public void debug(Object message, Throwable t) { log(Level.DEBUG, message, t); }
    public void info(Object message) { log(Level.INFO, message); }
    public void info(Object message, Throwable t) { log(Level.INFO, message, t); }
    public void warn(Object message) { log(Level.WARN, message); }
    public void warn(Object message, Throwable t) { log(Level.WARN, message, t); }
    public void error(Object message) { log(Level.ERROR, message); }
    public void error(Object message, Throwable t) { log(Level.ERROR, message, t); }
    public void fatal(Object message) { log(Level.FATAL, message); }
    public void fatal(Object message, Throwable t) { log(Level.FATAL, message, t); }
}
