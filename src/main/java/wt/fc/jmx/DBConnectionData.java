package wt.fc.jmx;

import javax.management.openmbean.CompositeDataSupport;

import wt.pom.WTConnection;

public interface DBConnectionData {

    void setConnectionInfoMBeanImpl(ConnectionInfoMBeanImpl mbean);

    void register(ConnectionInfoMBeanImpl owner);

    void deregister();

    boolean checkCredentials(String username, String password) throws Exception;

    void connectionObtained(WTConnection wtc);

    void connectionFreed();

    void enableSQLTracing() throws Exception;

    void disableSQLTracing() throws Exception;

    void enableSQLTracingForClientId(String clientId) throws Exception;

    void disableSQLTracingForClientId() throws Exception;

    void enableExtendedLoggingForClientId(String clientId) throws Exception;

    void disableExtendedLoggingForClientId() throws Exception;

    void setContextLoggerOutputAttributes(String cloProperties);

    void emailTunerReport(String to, String from, String subject, String reportName) throws Exception;

    void emailTunerReportXSLT(String to, String from, String subject, String reportName, String xslFile) throws Exception;

    CompositeDataSupport fetchTunerReport(String reportName, String startDate, String endDate) throws Exception;
}
