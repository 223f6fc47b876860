package wt.intersvrcom;

import java.sql.Timestamp;
import java.util.Map;

import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

public interface SiteMonitorMBean {

    String NO_RESPONSE_FROM_SITE_NOTIF_TYPE = SiteMonitor.class.getName() + ".noResponseFromSite";

    String SITE_RESPONDING_AGAIN_NOTIF_TYPE = SiteMonitor.class.getName() + ".siteRespondingAgain";

    double getConnectTimeoutSeconds();

    void setConnectTimeoutSeconds(double connectTimeoutSeconds);

    double getReadTimeoutSeconds();

    void setReadTimeoutSeconds(double readTimeoutSeconds);

    int getPingIntervalSeconds();

    void setPingIntervalSeconds(int pingIntervalSeconds);

    String getLoggerName();

    String getLoggerLevel();

    void setLoggerLevel(String loggerLevel);

    String getSiteStatus(String url) throws Exception;

    CompositeData getSiteStatusInfo() throws Exception;

    Timestamp getLastResetTime();

    void resetStatistics();

    AttributeList getAttributesFromRemoteSite(String serverURL, boolean targetServerManager, ObjectName objectName,
            String[] attributeNames) throws Exception;

    Map<String, Object> getAttributesFromRemoteSites(boolean targetServerManager, ObjectName objectName,
            String[] attributeNames) throws Exception;

    AttributeList setAttributesInRemoteSite(String serverURL, boolean targetServerManager, ObjectName objectName,
            AttributeList attributes) throws Exception;

    Map<String, Object> setAttributesInRemoteSites(boolean targetServerManager, ObjectName objectName,
            AttributeList attributes) throws Exception;

    Object invokeInRemoteSite(String serverURL, boolean targetServerManager, ObjectName objectName,
            String opInvocationName, Object[] opInvocationArgs, String[] opInvocationSignatures) throws Exception;

    Map<String, Object> invokeInRemoteSites(boolean targetServerManager, ObjectName objectName,
            String opInvocationName, Object[] opInvocationArgs, String[] opInvocationSignatures) throws Exception;

    Object invokeInfoOpInRemoteSite(String serverURL, boolean targetServerManager, ObjectName objectName,
            String opInfoName, Object[] opInfoArgs, String[] opInfoSignatures) throws Exception;

    Map<String, Object> invokeInfoOpInRemoteSites(boolean targetServerManager, ObjectName objectName,
            String opInfoName, Object[] opInfoArgs, String[] opInfoSignatures) throws Exception;
}
