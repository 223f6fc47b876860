package wt.fc.jmx;

import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

import wt.jmx.core.SelfAwareMBean;

public class ConnectionInfoMBeanImpl extends SelfAwareMBean implements ConnectionInfoMBean, NotificationEmitter {

    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final int id = COUNTER.incrementAndGet();
    private final NotificationBroadcasterSupport notificationEmitter = new NotificationBroadcasterSupport();
    private volatile ConnectionInfo info;
    private volatile String methodContextId;
    private volatile String datastoreConnection;

    public ConnectionInfoMBeanImpl() throws NotCompliantMBeanException {
        super(ConnectionInfoMBean.class);
    }

    public ConnectionInfo getInfo() {
        return info;
    }

    public void setInfo(ConnectionInfo info) {
        this.info = info;
    }

    @Override
    public String[][] getObjectNameSuffix() {
        return new String[][] {{"wt.subsystem", "Monitors"}, {"wt.monitorType", "DB Connections"},
                {"name", "Connection" + id}};
    }

    @Override
    public long getJdbcQueryCount() {
        return info.getJdbcQueryCount();
    }

    @Override
    public long getJdbcElapsedTime() {
        return info.getJdbcElapsedTime();
    }

    @Override
    public long getAcquisitionTime() {
        return info.getAcquisitionTime();
    }

    @Override
    public long getAcquisitionCount() {
        return info.getAcquisitionCount();
    }

    @Override
    public String getMethodContextId() {
        return methodContextId;
    }

    public void setMethodContextId(String methodContextId) {
        this.methodContextId = methodContextId;
    }

    @Override
    public String getDatastoreConnection() {
        return datastoreConnection;
    }

    public void setDatastoreConnection() {
        Object sessionId = info.getCurrentSessionId();
        datastoreConnection = (sessionId == null) ? null : sessionId.toString();
    }

    public void notifySQLStatement(long startTime, long endTime, Object userData) {
        ConnectionPoolMonitor monitor = ConnectionPoolMonitor.getInstance();
        Notification n = ConnectionPoolMonitor.buildSQLStatementNotification(startTime, endTime,
                monitor.getLongSQLThreshold(), info, this, userData);
        if (n != null) {
            notificationEmitter.sendNotification(n);
        }
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        return new MBeanNotificationInfo[] {ConnectionPoolMonitor.buildSQLStatementNotificationInfo()};
    }

    @Override
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
        notificationEmitter.addNotificationListener(listener, filter, handback);
    }

    @Override
    public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener);
    }

    @Override
    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
            throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener, filter, handback);
    }
}
