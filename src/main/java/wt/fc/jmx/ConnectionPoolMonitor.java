package wt.fc.jmx;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import wt.dataservice.DataServiceFactory;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.manager.RemoteServerManager;
import wt.method.MethodContext;
import wt.method.jmx.JmxConnectInfo;
import wt.pom.DBProperties;
import wt.pom.TransactionLockMonitor;
import wt.pom.WTConnection;
import wt.services.applicationcontext.UnableToCreateServiceException;
import wt.util.WTMessage;

/**
 * The ConnectionPoolMonitor class is responsible for low-level monitoring of
 * connection pool performance
 */
public class ConnectionPoolMonitor extends SelfAwareMBean implements ConnectionPoolMonitorMBean, NotificationEmitter {

    /**
     * Resource bundle name.
     */
    private static final String RESOURCE = fcJmxResource.class.getName();

    /**
     * Long-running statement NotificationInfo type.
     */
    private static String LONG_SQLSTATEMENT_NOTIFY_TYPE = ConnectionInfo.class.getName() + ".global" +
            ".long SQL statement " + "executed";

    protected String[][] OBJECT_NAME_POSTFIX = {{"wt.subsystem", "Monitors"}, {"wt.monitorType", "DB Connections"}};

    /**
     * Per-connection Info MBeans.
     */
    private ConcurrentHashMap<ConnectionInfo, ConnectionInfoMBeanImpl> connectionMap;

    /**
     * Privileged DB user name.
     */
    private String privilegedDBUserName;

    /**
     * Privileged DB user password.
     */
    private String privilegedDBUserPasswd;

    /**
     * this method server's privileged DB connection state.
     */
    private boolean privileged = false;

    /**
     * Notification support.
     */
    private NotificationBroadcasterSupport notificationEmitter;

    /**
     * If positive, the threshold in minutes that
     * determines whether a SQL statement is long-running.
     */
    private int longSQLThreshold = -1;

    /**
     * JDBC Driver version on this JVM
     */
    private String jdbcDriverVersion;

    private static ConnectionPoolMonitor instance;

    static {
        try {
            // The single instance is created and registered when the class loads. If the MBean is
            // not compliant, the class fails to initialize and later use raises
            // NoClassDefFoundError.
            instance = new ConnectionPoolMonitor();
            instance.register();
        } catch (NotCompliantMBeanException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Default constructor.
     */
    public ConnectionPoolMonitor() throws NotCompliantMBeanException {
        super(ConnectionPoolMonitorMBean.class);

        // The capacity covers the normal and hard-limit connection counts together. With a 0.5
        // load factor, the map holds every pooled connection without resizing.
        connectionMap = new ConcurrentHashMap<ConnectionInfo, ConnectionInfoMBeanImpl>(DBProperties
                .MAX_DB_CONNECTIONS + DBProperties.DB_CONNECTION_HARD_LIMIT, 0.5f);
        notificationEmitter = new NotificationBroadcasterSupport();
    }

    public static ConnectionPoolMonitor getInstance() {
        return instance;
    }

    /**
     * Update the monitor with the last-completed statement
     * execution for this connection.
     * <BR>
     * If the long SQL statement threshold is not positive, long-running
     * SQL statement notifications are not sent.  If it is positive,
     * the statement execution time is compared to it and, if it is
     * exceeded, a notification is sent.
     */
    public void notifySQLStatement(long startTime, long endTime, ConnectionInfo connectionInfo, Object
            userData) {
        //
        // Send global and connection-specific notifications
        //
        Notification n = buildSQLStatementNotification(startTime, endTime, getLongSQLThreshold(), connectionInfo,
                this, userData);
        if (n != null) {
            notificationEmitter.sendNotification(n);
        }
        ConnectionInfoMBeanImpl mbean = connectionInfo == null ? null : find(connectionInfo);
        if (mbean != null) {
            mbean.notifySQLStatement(startTime, endTime, userData);
        }
    }

    /**
     * Add ConnectionInfo to the ConnectionPoolMonitor.
     */
    public void addConnection(ConnectionInfo connectionInfo) throws NotCompliantMBeanException {
        ConnectionInfoMBeanImpl mbean = new ConnectionInfoMBeanImpl();
        mbean.setInfo(connectionInfo);
        // The MBean is put into the map before it is registered, so monitor totals and find()
        // already see it if registration throws.
        connectionMap.put(connectionInfo, mbean);

        mbean.register(this);

        //
        // Add DBConnectionData, if necessary
        //
        if (privileged) {
            addConnectionData(mbean);
        }
    }

    /**
     * Remove ConnectionInfo from the ConnectionPoolMonitor.
     */
    public void removeConnection(ConnectionInfo connectionInfo) {
        //
        // Unregister the MBean
        //
        ConnectionInfoMBeanImpl mbean = connectionMap.remove(connectionInfo);

        // Removing an unknown or already removed connection does nothing, so duplicate removals
        // are harmless.
        if (mbean != null) {
            // Connection data is released before the MBean is deregistered, because data was
            // registered against this MBean.
            if (privileged) {
                removeConnectionData(mbean);
            }

            mbean.deregister();
        }
    }

    /**
     * This method is called when an individual connection has
     * been obtained.
     */
    public void connectionObtained(WTConnection wtc) {
        //
        // Get impl
        //
        ConnectionInfo info = wtc.getInfo();
        ConnectionInfoMBeanImpl mbean = find(info);
        if (mbean != null) {
            // The connection is tagged with the current method context id while it is in use.
            // connectionFreed clears the tag.
            mbean.setMethodContextId(MethodContext.getContext().getId().toString());
        }

        //
        // Delegate to per-connection monitor, if necessary
        //
        DBConnectionData data = info.getConnectionData();
        if (data != null) {
            data.connectionObtained(wtc);
        }

        //
        // Get driver version
        //
        if (jdbcDriverVersion == null) {
            try {
                DatabaseMetaData md = wtc.getConnection().getMetaData();
                StringBuffer sb = new StringBuffer();
                sb.append("Connection: datastore=");
                sb.append(md.getDatabaseProductName());
                sb.append('(').append(md.getDatabaseProductVersion());
                sb.append(") jdbcVersion=");
                // Older drivers may not support the JDBC version calls. The rest of the string is
                // still built, with the version part left empty.
                try {
                    sb.append(md.getJDBCMajorVersion());
                    sb.append('.').append(md.getJDBCMinorVersion());
                }
                // JDBC version is left empty if the driver cannot report it
                catch (SQLException e) {
                }
                sb.append(" driver=").append(md.getDriverName()).append('(');
                sb.append(md.getDriverVersion()).append(")");
                sb.append(" driverVersion=");
                sb.append(md.getDriverMajorVersion()).append('.');
                sb.append(md.getDriverMinorVersion());

                // Set the version string
                jdbcDriverVersion = sb.toString();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * This method is called when an individual connection
     * has been freed.
     */
    public void connectionFreed(WTConnection wtc) {
        //
        // Let DB connections know
        //
        ConnectionInfo info = wtc.getInfo();
        DBConnectionData data = info.getConnectionData();
        if (data != null) {
            data.connectionFreed();
        }

        //
        // Let MBeans know
        //
        ConnectionInfoMBeanImpl mbean = find(info);
        if (mbean != null) {
            mbean.setMethodContextId(null);
            // The datastore connection is only filled in once, on the first free after it is
            // unset.
            if (mbean.getDatastoreConnection() == null) {
                mbean.setDatastoreConnection();
            }
        }
    }

    /**
     * JDBC Driver version on this JVM
     */
    @Override
    public String getJdbcDriverVersion() {
        return jdbcDriverVersion;
    }

    /**
     * Get the total time spent while executing
     * statements for this JVM.
     */
    @Override
    public long getJdbcElapsedTime() {
        long totalTime = 0;
        // These totals cover only connections currently in the map, so counts from removed
        // connections drop out of the sum. An empty pool gives 0.
        for (ConnectionInfoMBeanImpl mbean : connectionMap.values()) {
            totalTime += mbean.getInfo().getJdbcElapsedTime();
        }

        return totalTime;
    }

    /**
     * Get the total number of queries executed for this entire
     * connection pool.
     */
    @Override
    public long getJdbcQueryCount() {
        long jdbcQueryCount = 0;
        for (ConnectionInfoMBeanImpl mbean : connectionMap.values()) {
            jdbcQueryCount += mbean.getInfo().getJdbcQueryCount();
        }

        return jdbcQueryCount;
    }

    /**
     * Get the total time that clients have
     * been waiting to obtain a database connection, cumulative
     * over all connections in this connection pool.
     */
    @Override
    public long getAcquisitionTime() {
        long totalTime = 0;
        for (ConnectionInfoMBeanImpl mbean : connectionMap.values()) {
            totalTime += mbean.getInfo().getAcquisitionTime();
        }

        return totalTime;
    }

    /**
     * Get the total number of times any connection in this
     * connection pool has been obtained by any client.
     */
    @Override
    public long getAcquisitionCount() {
        long acquisitionCount = 0;
        for (ConnectionInfoMBeanImpl mbean : connectionMap.values()) {
            acquisitionCount += mbean.getInfo().getAcquisitionCount();
        }

        return acquisitionCount;
    }

    /**
     * Set long-running SQL statement threshold to cause
     * notifications (defined in minutes).
     */
    @Override
    public void setLongSQLThreshold(int t) {
        // Any value of zero or less turns off long-statement notifications, and no range check is
        // done.
        longSQLThreshold = t;
    }

    /**
     * Get long-running SQL statement threshold to cause
     * notification (defined in minutes).
     */
    @Override
    public int getLongSQLThreshold() {
        return longSQLThreshold;
    }

    /**
     * Get current state of transaction lock monitor
     */
    @Override
    public boolean getTransactionLockMonitorEnabled() {
        return TransactionLockMonitor.enabled;
    }

    /**
     * Set state of transaction lock monitor
     */
    @Override
    public void setTransactionLockMonitorEnabled(boolean b) {
        // This sets static state on TransactionLockMonitor, so it affects the whole JVM and not
        // just this MBean.
        TransactionLockMonitor.enabled = b;
    }

    /**
     * Get cache size in number of sessions
     */
    @Override
    public int getTransactionLockMonitorSessionCacheSize() {
        return TransactionLockMonitor.sessionLockListInfoCacheSize;
    }

    /**
     * Set cache size in number of sessions
     */
    @Override
    public void setTransactionLockMonitorSessionCacheSize(int size) {
        TransactionLockMonitor.sessionLockListInfoCacheSize = size;
    }

    /**
     * Dump session lock list cache
     */
    @Override
    public void dumpTransactionLockMonitorSessionCache() {
        TransactionLockMonitor.logLockedList();
    }

    /**
     * Get current state of datastore call info logging
     */
    @Override
    public boolean getCallInfoEnabled() {
        return DatastoreMonitorLogger.callInfoEnabled;
    }

    /**
     * Enable/disable datastore call info logging
     */
    @Override
    public void setCallInfoEnabled(boolean enabled) {
        // This static flag is shared by all users of DatastoreMonitorLogger in the JVM.
        DatastoreMonitorLogger.callInfoEnabled = enabled;
    }

    public String[][] getObjectNameSuffix() {
        // These key pairs form the ObjectName that invokeInAllClusterMethodServers targets on
        // every server.
        return OBJECT_NAME_POSTFIX;
    }


    //
    // Private
    //

    /**
     * Find ConnectionInfoMBeanImpl, given a connection.
     */
    private ConnectionInfoMBeanImpl find(ConnectionInfo connectionInfo) {
        return connectionMap.get(connectionInfo);
    }

    /**
     * Add a new DBConnectionData to this MBean.
     */
    private void addConnectionData(ConnectionInfoMBeanImpl mbean) {
        // The lock on the MBean keeps concurrent add and remove calls from attaching two data
        // objects or clearing one mid-setup.
        synchronized (mbean) {
            DBConnectionData data = mbean.getInfo().getConnectionData();
            // Existing data is reused, but register is still called for it below, so enabling
            // twice registers the same data again.
            if (data == null) {
                data = (DBConnectionData)DataServiceFactory.getDefault().get(DBConnectionData.class);
                data.setConnectionInfoMBeanImpl(mbean);

                mbean.getInfo().setConnectionData(data);
            }

            data.register(mbean);
        }
    }

    /**
     * Remove the DBConnectionData for this MBean.
     */
    private void removeConnectionData(ConnectionInfoMBeanImpl mbean) {
        synchronized (mbean) {
            DBConnectionData data = mbean.getInfo().getConnectionData();
            if (data != null) {
                // The data is deregistered before the reference is cleared, so no registered data
                // object is left without an owner.
                data.deregister();
                mbean.getInfo().setConnectionData(null);
            }
        }
    }

    private static void invokeInAllClusterMethodServers(String methodName, Object[] parameters, String[]
            signatures) throws Exception {
        //
        // Get MBean server
        //
        JMXConnector connector = null;
        try {
            JmxConnectInfo jmxConnectInfo = (JmxConnectInfo) RemoteServerManager.getDefault().getInfo()
                    .jmxConnectInfo;
            String jmxUrl = jmxConnectInfo.getLocalJmxUrl();

            // The connection goes to the local JMX URL. The MethodServers MBean reached through it
            // fans the call out to the other servers.
            connector = JMXConnectorFactory.connect(new JMXServiceURL(jmxUrl));
            MBeanServerConnection server = connector.getMBeanServerConnection();

            //
            // Invoke for all cluster method servers
            //
            ObjectName methodServersName = new ObjectName("com.ptc:wt.processGroup=MethodServers");
            // This name must match the key properties in OBJECT_NAME_POSTFIX, or the cluster call
            // will target an MBean other than this monitor.
            ObjectName monitorName = new ObjectName("com.ptc:wt.subsystem=Monitors" + "," + "wt.monitorType=DB Connections");

            // The signature array must match the argument array in order and type: ObjectName,
            // String, Object[], String[]. Every server is then asked to invoke methodName on the
            // monitor registered under monitorName.
            Map result = (Map) server.invoke(methodServersName, "invokeInAllClusterMethodServers", new Object[]{monitorName, methodName, parameters, signatures}, new String[]{ObjectName.class.getName(), String.class.getName(), Object[].class.getName(), String[].class.getName()});

            //
            // Check results
            //
            for (Iterator iterator1 = result.entrySet().iterator(); iterator1.hasNext(); ) {
                Map.Entry mapEntry = (Map.Entry) iterator1.next();
                // Each value is cast to TreeMap, so the remote "invokeInAllClusterMethodServers"
                // operation must return a Map whose values are TreeMaps; any other type fails with
                // ClassCastException.
                TreeMap subResults = (TreeMap) mapEntry.getValue();

                for (Iterator iterator2 = subResults.entrySet().iterator(); iterator2.hasNext(); ) {
                    Map.Entry subEntry = (Map.Entry) iterator2.next();
                    if (subEntry != null && subEntry.getValue() instanceof MBeanException) {
                        MBeanException mbex = (MBeanException) subEntry.getValue();
                        // The first MBeanException found in any server's sub-results is unwrapped
                        // and rethrown, so the remaining results are not examined. Servers that
                        // already succeeded stay changed.
                        throw mbex.getTargetException();
                    }
                }
            }
        } finally {
            // The connector is closed on every path, including when a remote exception is
            // rethrown, so no JMX connection is left open.
            if (connector != null) {
                connector.close();
            }
        }
    }

    //
    // Operations
    //

    /**
     * Enable low-level JDBC monitoring that requires a
     * privileged database connection in this method server.
     *
     * @param username Username of DB user with sufficient privileges.
     * @param password Password for DB user with sufficient privileges.
     * @throws Exception If the datastore doesn't support privileged data gathering.
     */
    @Override
    public void enablePrivilegedDBConnectionsInMethodServer(String username, String password) throws Exception {
        //
        // Verify that DB connection is privileged.
        //
        DataServiceFactory factory = DataServiceFactory.getDefault();

        DBConnectionData data = null;

        try {
            data = (DBConnectionData)factory.get(DBConnectionData.class);
        } catch (UnableToCreateServiceException use) {
            // A datastore with no DBConnectionData service is reported as unsupported instead of
            // passing on the service-creation exception.
            throw new Exception("Privileged DB Connections not supported for " + factory.getDatastore().getClass().getName());
        }

        // Nothing changes when the credentials are rejected: privileged stays as it was and no
        // connection data is attached.
        if (data != null && data.checkCredentials(username, password)) {
            //
            // Add
            //
            privileged = true;

            for (ConnectionInfoMBeanImpl mbean : connectionMap.values()) {
                addConnectionData(mbean);
            }
        }
    }

    /**
     * Enable low-level JDBC monitoring that requires a
     * privileged database connection in all method servers
     * in the cluster.
     *
     * @param username Username of DB user with sufficient privileges.
     * @param password Password for DB user with sufficient privileges.
     * @throws Exception If the operation fails in any method server.
     */
    @Override
    public void enablePrivilegedDBConnectionsInCluster(String username, String password) throws Exception {
        invokeInAllClusterMethodServers("enablePrivilegedDBConnectionsInMethodServer", new Object[]{username, password}, new String[]{String.class.getName(), String.class.getName()});
    }

    /**
     * Disable low-level JDBC monitoring that requires a
     * privileged database connection.
     */
    @Override
    public void disablePrivilegedDBConnectionsInMethodServer() {
        // The flag is cleared before data is removed, so connections added from now on get no
        // DBConnectionData.
        privileged = false;

        for (ConnectionInfoMBeanImpl mbean : connectionMap.values()) {
            removeConnectionData(mbean);
        }
    }

    /**
     * Disable low-level JDBC monitoring that requires a
     * privileged database connection in all method servers
     * in the cluster.
     */
    @Override
    public void disablePrivilegedDBConnectionsInCluster() throws Exception {
        invokeInAllClusterMethodServers("disablePrivilegedDBConnectionsInMethodServer", new Object[0], new String[0]);
    }

    /**
     * Enable SQL Trace instrumentation on the database
     * for all connections in this method server associated with the given client identifier.
     * <BR>
     *
     * @param appName An arbitrary String that identifies this
     *                set of <code>Connections</code>.
     * @throws Exception If a <code>Connection</code> in this
     *                   method server has no privileged connection data.
     */
    @Override
    public void enableSQLTraceForClientIdInMethodServer(String appName) throws Exception {
        // The loop stops at the first connection with no privileged data. Connections handled
        // before it keep the new trace setting, and those after it are not changed.
        for (ConnectionInfoMBeanImpl impl : connectionMap.values()) {
            DBConnectionData connectionData = impl.getInfo().getConnectionData();
            if (connectionData != null) {
                connectionData.enableSQLTracingForClientId(appName);
            } else {
                throw new Exception("This Operation Needs A Privileged Connection!");
            }
        }
    }

    /**
     * Enable SQL Trace instrumentation on the database
     * for all connections in all method servers in the cluster
     * associated with the given client identifier.
     * <BR>
     *
     * @param appName An arbitrary String that identifies this
     *                set of <code>Connections</code>.
     * @throws Exception If the operation fails in any method server.
     */
    @Override
    public void enableSQLTraceForClientIdInCluster(String appName) throws Exception {
        invokeInAllClusterMethodServers("enableSQLTraceForClientIdInMethodServer", new Object[]{appName}, new String[]{String.class.getName()});
    }

    /**
     * Disable client identifier SQL Trace instrumentation for all
     * connections in this method server.
     *
     * @throws Exception If a <code>Connection</code> in this
     *                   method server has no privileged connection data.
     */
    @Override
    public void disableSQLTraceForClientIdInMethodServer() throws Exception {
        // Like enabling, this throws at the first connection without privileged data, and earlier
        // connections are already changed.
        for (ConnectionInfoMBeanImpl mbean : connectionMap.values()) {
            DBConnectionData data = mbean.getInfo().getConnectionData();
            if (data != null) {
                data.disableSQLTracingForClientId();
            } else {
                throw new Exception("This Operation Needs A Privileged Connection!");
            }
        }
    }

    /**
     * Disable client identifier SQL Trace instrumentation for all
     * connections in all method servers in the cluster.
     *
     * @throws Exception If the operation fails in any method server.
     */
    @Override
    public void disableSQLTraceForClientIdInCluster() throws Exception {
        invokeInAllClusterMethodServers("disableSQLTraceForClientIdInMethodServer", new Object[0], new String[0]);
    }

    /**
     * Enable SQL Trace instrumentation on the database
     * for all connections in this method server.
     * <p/>
     *
     * @throws Exception If a <code>Connection</code> in this
     *                   method server has no privileged connection data.
     */
    @Override
    public void enableSQLTraceInMethodServer() throws Exception {
        // Throws at the first connection with no DBConnectionData. Connections earlier in map
        // order are already tracing.
        for (ConnectionInfoMBeanImpl impl : connectionMap.values()) {
            DBConnectionData connectionData = impl.getInfo().getConnectionData();
            if (connectionData != null) {
                connectionData.enableSQLTracing();
            } else {
                throw new Exception("This Operation Needs A Privileged Connection!");
            }
        }
    }

    /**
     * Enable SQL Trace instrumentation on the database
     * for all connections in all the MethodServers in the cluster.
     * <p/>
     *
     * @throws Exception If the operation fails in any method server.
     */
    @Override
    public void enableSQLTraceInCluster() throws Exception {
        invokeInAllClusterMethodServers("enableSQLTraceInMethodServer", new Object[0], new String[0]);
    }

    /**
     * Disable SQL Trace instrumentation for all connections
     * in this method server.
     *
     * @throws Exception If a <code>Connection</code> in this
     *                   method server has no privileged connection data.
     */
    @Override
    public void disableSQLTraceInMethodServer() throws Exception {
        for (ConnectionInfoMBeanImpl mbean : connectionMap.values()) {
            DBConnectionData data = mbean.getInfo().getConnectionData();
            if (data != null) {
                data.disableSQLTracing();
            } else {
                throw new Exception("This Operation Needs A Privileged Connection!");
            }
        }
    }

    /**
     * Disable SQL Trace instrumentation for all connections
     * in all method servers in the cluster.
     *
     * @throws Exception If the operation fails in any method server.
     */
    @Override
    public void disableSQLTraceInCluster() throws Exception {
        invokeInAllClusterMethodServers("disableSQLTraceInMethodServer", new Object[0], new String[0]);
    }

    /**
     * Set the output attributes of the context logger
     * for all privileged connections in this method server.
     *
     * @param cloProperties Context logger output attributes.
     */
    @Override
    public void setContextLoggerOutputAttributes(String cloProperties) {
        // Unlike the trace operations, connections without privileged data are skipped here
        // instead of causing an exception.
        for (ConnectionInfoMBeanImpl mbean : connectionMap.values()) {
            DBConnectionData data = mbean.getInfo().getConnectionData();
            if (data != null) {
                data.setContextLoggerOutputAttributes(cloProperties);
            }
        }
    }

    /**
     * Enable additional logging with the context logger
     * for all database calls initiated from this clientID
     * in all method servers in the cluster.
     * <BR>
     *
     * @param clientId An arbitrary String that identifies this
     *                 set of <code>SQL</code>.
     * @throws Exception If the operation fails in any method server.
     */
    @Override
    public void enableExtendedLoggingForClientIdInCluster(String clientId) throws Exception {
        invokeInAllClusterMethodServers("enableExtendedLoggingForClientIdInMethodServer", new Object[]{clientId}, new
                String[]{String.class.getName()});

    }

    /**
     * Disable additional logging with the context logger
     * in all method servers
     * in the cluster.
     *
     * @throws Exception If the operation fails in any method server.
     */
    @Override
    public void disableExtendedLoggingForClientIdInCluster() throws Exception {
        invokeInAllClusterMethodServers("disableExtendedLoggingForClientIdInMethodServer", new Object[0], new
                String[0]);
    }

    /**
     * Enable additional logging with the context logger
     * for all database calls initiated from this clientID
     * in this method server.
     * <BR>
     *
     * @param clientId An arbitrary String that identifies this
     *                 set of <code>SQL</code>.
     * @throws Exception If a <code>Connection</code> in this
     *                   method server has no privileged connection data.
     */
    @Override
    public void enableExtendedLoggingForClientIdInMethodServer(String clientId) throws Exception {
        for (ConnectionInfoMBeanImpl impl : connectionMap.values()) {
            DBConnectionData connectionData = impl.getInfo().getConnectionData();
            if (connectionData != null) {
                connectionData.enableExtendedLoggingForClientId(clientId);
            } else {
                throw new Exception("This Operation Needs A Privileged Connection!");
            }
        }
    }

    /**
     * Disable additional logging with the context logger
     * in this method server.
     *
     * @throws Exception If a <code>Connection</code> in this
     *                   method server has no privileged connection data.
     */
    @Override
    public void disableExtendedLoggingForClientIdInMethodServer() throws Exception {
        for (ConnectionInfoMBeanImpl impl : connectionMap.values()) {
            DBConnectionData connectionData = impl.getInfo().getConnectionData();
            if (connectionData != null) {
                connectionData.disableExtendedLoggingForClientId();
            } else {
                throw new Exception("This Operation Needs A Privileged Connection!");
            }
        }
    }

    /**
     * Obtain the DBConnectionData associated with this MethodServer's
     * connection pool and email the given report.
     *
     * @throws Exception if there is a problem obtaining, formatting or sending the report.
     */
    @Override
    public void emailTunerReport(String to, String from, String subject, String reportName) throws Exception {
        // The data is obtained from the factory rather than from any pooled connection, so this
        // works even when privileged monitoring is off.
        DBConnectionData data = (DBConnectionData)DataServiceFactory.getDefault().get(DBConnectionData.class);
        if (data != null) {
            data.emailTunerReport(to, from, subject, reportName);
        }
    }

    /**
     * Obtain the DBConnectionData associated with this MethodServer's
     * connection pool and email the given report formatted using the XSL file.
     *
     * @throws Exception if there is a problem obtaining, formatting or sending the report.
     */
    @Override
    public void emailTunerReportXSLT(String to, String from, String subject, String reportName, String xslFile)
            throws Exception {
        DBConnectionData data = (DBConnectionData)DataServiceFactory.getDefault().get(DBConnectionData.class);
        if (data != null) {
            data.emailTunerReportXSLT(to, from, subject, reportName, xslFile);
        }
    }

    /**
     * Obtain the DBConnectionData associated with this MethodServer's
     * connection pool and fetch the given report as composite data.
     *
     * @throws Exception if there is a problem obtaining the report.
     */
    public CompositeDataSupport fetchTunerReport(String reportName, String startDate, String endDate) throws Exception {
        DBConnectionData data = (DBConnectionData)DataServiceFactory.getDefault().get(DBConnectionData.class);
        if (data != null) {
            return data.fetchTunerReport(reportName, startDate, endDate);
        }
        // Null is returned when the factory supplies no DBConnectionData.
        return null;
    }


    //
    // NotificationEmitter implementation
    //
    @Override
    public MBeanNotificationInfo[] getNotificationInfo() throws IllegalArgumentException {
        // Only the long-SQL-statement notification type is advertised. That matches the only kind
        // this monitor sends.
        MBeanNotificationInfo[] infos = {buildSQLStatementNotificationInfo()};
        return infos;
    }

    @Override
    public void addNotificationListener(NotificationListener notificationListener, NotificationFilter
            notificationFilter, Object o) throws IllegalArgumentException {
        // Listener handling is delegated to one shared broadcaster, so listeners added here
        // receive every notification sent by notifySQLStatement.
        notificationEmitter.addNotificationListener(notificationListener, notificationFilter, o);
    }

    @Override
    public void removeNotificationListener(NotificationListener notificationListener) throws
            ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(notificationListener);
    }

    @Override
    public void removeNotificationListener(NotificationListener notificationListener, NotificationFilter
            notificationFilter, Object o) throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(notificationListener, notificationFilter, o);
    }

    /**
     * Create a notification for long-running SQL statements.
     */
    static Notification buildSQLStatementNotification(long startTime, long endTime, int longSQLThreshold,
                                                      ConnectionInfo connectionInfo, SelfAwareMBean mbean, Object
                                                              userData) {
        Notification notification = null;
        //
        // A threshold that is not positive disables notifications.
        //
        if (longSQLThreshold > 0) {
            //
            // Compute run time
            //
            long threshold = longSQLThreshold * 60L * 1000L;
            // The threshold is scaled by 60 and 10^3, so start and end times are compared as
            // millisecond counts. The 60L literal makes the product long arithmetic; in int it
            // could overflow for large thresholds. Example: a threshold of 2 gives 2 * 60 * 1,000 =
            // 120,000, and only a delta strictly greater than that produces a
            // notification.
            long delta = endTime - startTime;
            if (delta > threshold) {
                Timestamp startTimestamp = new Timestamp(startTime);
                Timestamp endTimestamp = new Timestamp(endTime);

                //
                // Get strings
                //
                String message;
                // Message "3" is used when no connection is known and message "4" when the session
                // id of the connection is available.
                if (connectionInfo == null) {
                    message = WTMessage.getLocalizedMessage(RESOURCE, fcJmxResource.LONG_SQL_MSG, new Object[]{startTimestamp, endTimestamp});
                } else {
                    message = WTMessage.getLocalizedMessage(RESOURCE, fcJmxResource.LONG_SQL_SESSION_MSG, new Object[]{connectionInfo
                            .getCurrentSessionId().toString(), startTimestamp, endTimestamp});
                }

                notification = new Notification(LONG_SQLSTATEMENT_NOTIFY_TYPE, mbean, MBeanUtilities
                        .getNotificationSequenceNumber(), message);

                // The caller's user data travels unchanged with the notification to listeners.
                notification.setUserData(userData);
            }
        }

        return notification;
    }

    /**
     * Create a notification info for long-running SQL statements.
     */
    static MBeanNotificationInfo buildSQLStatementNotificationInfo() throws IllegalArgumentException {
        MBeanNotificationInfo info = new MBeanNotificationInfo(new String[]{LONG_SQLSTATEMENT_NOTIFY_TYPE},
                Notification.class.getName(), WTMessage.getLocalizedMessage(RESOURCE, fcJmxResource.LONG_SQL_NOTIF_DESCR, null));

        return info;
    }
}
