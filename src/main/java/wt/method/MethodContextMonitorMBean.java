package wt.method;

import java.io.IOException;

import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import org.xml.sax.SAXException;

import wt.jmx.core.mbeans.DeluxeStatsMonitorMBean;

public interface MethodContextMonitorMBean extends DeluxeStatsMonitorMBean {

    String MAX_ACTIVE_CONTEXTS_NOTIF_TYPE = "wt.method.MethodContextMonitor.maxActiveContexts";

    int getActiveContexts();

    int getDatabaseConnections();

    long getMinAvailableHeapThreshold();

    void setMinAvailableHeapThreshold(long threshold);

    double getMinAvailableHeapPercThreshold();

    void setMinAvailableHeapPercThreshold(double percent);

    long getLargeResultSetThreshold();

    void setLargeResultSetThreshold(long threshold);

    boolean isUseThreadAllocationData();

    void setUseThreadAllocationData(boolean useData);

    int getSamplingIntervalSeconds();

    void setSamplingIntervalSeconds(int seconds);

    double getContextTimeWarnThreshold();

    void setContextTimeWarnThreshold(double seconds);

    double getVeryLongContextTimeThreshold();

    void setVeryLongContextTimeThreshold(double seconds);

    int getVeryLongContextTimeCheckIntervalSeconds();

    void setVeryLongContextTimeCheckIntervalSeconds(int seconds);

    int getMaxAverageActiveContextsThreshold();

    void setMaxAverageActiveContextsThreshold(int threshold);

    String getContextLoggerName();

    String getContextLoggerLevel();

    void setContextLoggerLevel(String levelString);

    String getContextLoggerOutputAttributes();

    void setContextLoggerOutputAttributes(String newAttrs);

    String[] getContextLoggerOutputAttributesSupported();

    boolean isContextLoggerUseShortFormat();

    void setContextLoggerUseShortFormat(boolean useShort);

    boolean isContextLoggerMultiLineFormat();

    void setContextLoggerMultiLineFormat(boolean useMultiLine);

    String getContextLoggerSeparatorString();

    void setContextLoggerSeparatorString(String separatorString);

    String getContextLoggerFormatString();

    void setContextLoggerFormatString(String formatString);

    boolean isContextRegistrationEnabled();

    void setContextRegistrationEnabled(boolean enabled);

    boolean getObjectCounterEnabled();

    void setObjectCounterEnabled(boolean val);

    CompositeData getObjectCounterData() throws OpenDataException;

    boolean isProcessCpuTimeMonitoringEnabled();

    void setProcessCpuTimeMonitoringEnabled(boolean enabled);

    String[] getContextListenerNames();

    TabularData getContextListenerData() throws OpenDataException;

    boolean isDetailedRemoteCacheCallTracking();

    void setDetailedRemoteCacheCallTracking(boolean value);

    void addContextListener(String listenerName, String listenerClassName) throws ClassNotFoundException, InstantiationException, IllegalAccessException;

    void removeContextListener(String listenerName);

    void interrupt(String contextId);

    MBeanInfo getContextMBeanInfo();

    AttributeList[] getActiveContextAttributes(String[] attrNames);

    AttributeList[] getActiveContextAttributes(String[] attrNames, double elapsedTimeThresholdSeconds);

    AttributeList[] getActiveContextAttributes(String[] attrNames, MethodContextMBeanFilter filter);

    AttributeList getActiveContextAttributes(String contextId, String[] attrNames);

    void logActiveContexts();

    void logActiveContexts(double elapsedTimeThresholdSeconds);

    void logActiveContexts(MethodContextMBeanFilter filter);

    void logRawStatistics();

    void unregisterDeadContexts();

    long captureActiveContext(String contextId);

    long captureActiveContexts();

    void releaseCapturedContexts();

    void releaseCapturedContextSet(long capId);

    void emailActiveContexts(String emailRecipients, String subject, boolean sendAsHtml) throws IOException, MalformedObjectNameException, SAXException;

    String getContextXsltStylesheet();

    void setContextXsltStylesheet(String fileName);

    ObjectName getContextSetObjectName(long id);
}
