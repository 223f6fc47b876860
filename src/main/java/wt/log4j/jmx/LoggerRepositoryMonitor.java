package wt.log4j.jmx;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.management.NotCompliantMBeanException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.mbeansResource;
import wt.log4j.Log4jUtilities;

public final class LoggerRepositoryMonitor extends SelfAwareMBean implements LoggerRepositoryMonitorMBean {

    public static final String[][] OBJECT_NAME_POSTFIX = {{"wt.subsystem", "Logging"}, {"wt.logging.type", "LoggerRepository"}};

    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());

    public LoggerRepositoryMonitor() throws NotCompliantMBeanException {
        super(LoggerRepositoryMonitorMBean.class);
    }

    public String[][] getObjectNameSuffix() { return OBJECT_NAME_POSTFIX; }

    public static void loadLog4jConfig(String configFilePath) {
        if (configFilePath.endsWith(".xml"))
            DOMConfigurator.configure(configFilePath);
        else
            PropertyConfigurator.configure(configFilePath);
    }

    public String[] getLoggerNames() {
        final TreeSet<String> names = new TreeSet<String>();
        for (Enumeration<?> e = LogManager.getCurrentLoggers(); e.hasMoreElements();)
            names.add(((Logger) e.nextElement()).getName());
        return names.toArray(new String[names.size()]);
    }

    private static Logger getLogger(String loggerName) {
        final String name = MBeanUtilities.cleanupString(loggerName, null);
        if (name == null)
            throw new IllegalArgumentException(RESOURCE.getString(mbeansResource.MUST_SPECIFY_LOGGER_NAME));
        return (LogManager.getRootLogger().getName().equals(name) ? LogManager.getRootLogger() : Logger.getLogger(name));
    }

    public String getLevel(String loggerName) {
        return Log4jUtilities.getLevelAsString(getLogger(loggerName));
    }

    public void setLevel(String loggerName, String level) {
        Log4jUtilities.setLoggerLevel(getLogger(loggerName), level);
    }
}
