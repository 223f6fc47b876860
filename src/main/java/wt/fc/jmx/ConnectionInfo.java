package wt.fc.jmx;

import java.util.concurrent.atomic.AtomicLong;

public final class ConnectionInfo implements Cloneable {

    private final AtomicLong jdbcQueryCount;
    private final AtomicLong jdbcElapsedTime;
    private final AtomicLong acquisitionTime;
    private final AtomicLong acquisitionCount = new AtomicLong();
    private volatile Object currentSessionId;
    private volatile DBConnectionData connectionData;

    public ConnectionInfo() {
        this(0L, 0L, 0L);
    }

    private ConnectionInfo(long jdbcQueryCount, long jdbcElapsedTime, long acquisitionTime) {
        this.jdbcQueryCount = new AtomicLong(jdbcQueryCount);
        this.jdbcElapsedTime = new AtomicLong(jdbcElapsedTime);
        this.acquisitionTime = new AtomicLong(acquisitionTime);
    }

    public long getJdbcQueryCount() { return jdbcQueryCount.get(); }

    public long getJdbcElapsedTime() { return jdbcElapsedTime.get(); }

    public long getAcquisitionTime() { return acquisitionTime.get(); }

    public long getAcquisitionCount() { return acquisitionCount.get(); }

    public Object getCurrentSessionId() { return currentSessionId; }

    public void setCurrentSessionId(Object sessionId) { this.currentSessionId = sessionId; }

    public DBConnectionData getConnectionData() { return connectionData; }

    public void setConnectionData(DBConnectionData connectionData) { this.connectionData = connectionData; }

    public void addJdbcCall(long elapsedNanos) {
        jdbcQueryCount.incrementAndGet();
        jdbcElapsedTime.addAndGet(elapsedNanos);
    }

    public void addAcquisitionTime(long waitNanos) {
        acquisitionCount.incrementAndGet();
        acquisitionTime.addAndGet(waitNanos);
    }

    public void adjustData(ConnectionInfo oldInfo, ConnectionInfo newInfo) {
        jdbcQueryCount.addAndGet(newInfo.getJdbcQueryCount() - oldInfo.getJdbcQueryCount());
        jdbcElapsedTime.addAndGet(newInfo.getJdbcElapsedTime() - oldInfo.getJdbcElapsedTime());
        acquisitionTime.addAndGet(newInfo.getAcquisitionTime() - oldInfo.getAcquisitionTime());
        acquisitionCount.addAndGet(newInfo.getAcquisitionCount() - oldInfo.getAcquisitionCount());
    }

    @Override
    public Object clone() {
        ConnectionInfo copy = new ConnectionInfo(getJdbcQueryCount(), getJdbcElapsedTime(), getAcquisitionTime());
        copy.acquisitionCount.set(getAcquisitionCount());
        return copy;
    }
}
