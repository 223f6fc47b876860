package wt.fc.jmx;

public interface ConnectionPoolMonitorMBean {
	String getJdbcDriverVersion();

	long getJdbcElapsedTime();

	long getJdbcQueryCount();

	long getAcquisitionTime();

	long getAcquisitionCount();

	void setLongSQLThreshold(int t);

	int getLongSQLThreshold();

	boolean getTransactionLockMonitorEnabled();

	void setTransactionLockMonitorEnabled(boolean b);

	int getTransactionLockMonitorSessionCacheSize();

	void setTransactionLockMonitorSessionCacheSize(int size);

	void dumpTransactionLockMonitorSessionCache();

	boolean getCallInfoEnabled();

	void setCallInfoEnabled(boolean enabled);

	void enablePrivilegedDBConnectionsInMethodServer(String username, String password) throws Exception;

	void enablePrivilegedDBConnectionsInCluster(String username, String password) throws Exception;

	void disablePrivilegedDBConnectionsInMethodServer();

	void disablePrivilegedDBConnectionsInCluster() throws Exception;

	void enableSQLTraceForClientIdInMethodServer(String appName) throws Exception;

	void enableSQLTraceForClientIdInCluster(String appName) throws Exception;

	void disableSQLTraceForClientIdInMethodServer() throws Exception;

	void disableSQLTraceForClientIdInCluster() throws Exception;

	void enableSQLTraceInMethodServer() throws Exception;

	void enableSQLTraceInCluster() throws Exception;

	void disableSQLTraceInMethodServer() throws Exception;

	void disableSQLTraceInCluster() throws Exception;

	void setContextLoggerOutputAttributes(String cloProperties);

	void enableExtendedLoggingForClientIdInCluster(String clientId) throws Exception;

	void disableExtendedLoggingForClientIdInCluster() throws Exception;

	void enableExtendedLoggingForClientIdInMethodServer(String clientId) throws Exception;

	void disableExtendedLoggingForClientIdInMethodServer() throws Exception;

	void emailTunerReport(String to, String from, String subject, String reportName) throws Exception;

	void emailTunerReportXSLT(String to, String from, String subject, String reportName, String xslFile) throws Exception;
}
