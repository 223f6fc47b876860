package wt.method.jmx;

import java.util.concurrent.atomic.AtomicLong;

public final class MSStats {

    private static final AtomicLong JDBC_CALLS = new AtomicLong();
    private static final AtomicLong JDBC_NANOS = new AtomicLong();
    private static final AtomicLong JNDI_CALLS = new AtomicLong();
    private static final AtomicLong JNDI_NANOS = new AtomicLong();

    private MSStats() {
    }

    public static final class DataForThread {
        public long jdbcCalls;
        public long jdbcNanos;
        public long jndiCalls;
        public long jndiNanos;
    }

    public static void addToData(DataForThread data) {
        JDBC_CALLS.addAndGet(data.jdbcCalls);
        JDBC_NANOS.addAndGet(data.jdbcNanos);
        JNDI_CALLS.addAndGet(data.jndiCalls);
        JNDI_NANOS.addAndGet(data.jndiNanos);
    }

    public static DataForThread getTotals() {
        final DataForThread totals = new DataForThread();
        totals.jdbcCalls = JDBC_CALLS.get();
        totals.jdbcNanos = JDBC_NANOS.get();
        totals.jndiCalls = JNDI_CALLS.get();
        totals.jndiNanos = JNDI_NANOS.get();
        return totals;
    }
}
