package wt.log4j.jmx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

import wt.jmx.core.NamedThreadFactory;

public class AsyncJDBCAppender extends AppenderSkeleton {

    private static final Set<AsyncJDBCAppender> INSTANCES = new CopyOnWriteArraySet<AsyncJDBCAppender>();
    private static final ScheduledExecutorService FLUSHER =
        new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(AsyncJDBCAppender.class.getName(), true));

    private String url;
    private String user;
    private String password;
    private String sql;
    private int bufferSize = 100;
    private int flushIntervalSeconds = 15;
    private final List<LoggingEvent> buffer = new ArrayList<LoggingEvent>();
    private volatile ScheduledFuture<?> flushTask;

    public AsyncJDBCAppender() {
        INSTANCES.add(this);
    }

    public static void shutdown() {
        for (AsyncJDBCAppender appender : INSTANCES)
            appender.close();
        FLUSHER.shutdown();
    }

    public void setURL(String url) { this.url = url; }
    public void setUser(String user) { this.user = user; }
    public void setPassword(String password) { this.password = password; }
    public void setSql(String sql) { this.sql = sql; }
    public void setBufferSize(int size) { this.bufferSize = size; }
    public void setFlushIntervalSeconds(int seconds) { this.flushIntervalSeconds = seconds; }

    @Override
    public void activateOptions() {
        if (flushIntervalSeconds > 0 && !FLUSHER.isShutdown())
            flushTask = FLUSHER.scheduleWithFixedDelay(new Runnable() {
                public void run() { flushAll(); }
            }, flushIntervalSeconds, flushIntervalSeconds, TimeUnit.SECONDS);
    }

    @Override
    protected void append(LoggingEvent event) {
        event.getMDCCopy();
        event.getThreadName();
        event.getRenderedMessage();
        boolean full;
        synchronized (buffer) {
            buffer.add(event);
            full = (buffer.size() >= bufferSize);
        }
        if (full && !FLUSHER.isShutdown())
            FLUSHER.execute(new Runnable() {
                public void run() { flushAll(); }
            });
    }

    public void flushAll() {
        final LoggingEvent[] events;
        synchronized (buffer) {
            if (buffer.isEmpty())
                return;
            events = buffer.toArray(new LoggingEvent[buffer.size()]);
            buffer.clear();
        }
        if (url == null || sql == null)
            return;
        synchronized (this) {
            try (Connection connection = DriverManager.getConnection(url, user, password);
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                final int params = statement.getParameterMetaData().getParameterCount();
                for (LoggingEvent event : events) {
                    final Object[] values = {
                        new Timestamp(event.getTimeStamp()), event.getLoggerName(), event.getLevel().toString(),
                        event.getThreadName(), (layout != null ? layout.format(event) : event.getRenderedMessage())
                    };
                    for (int i = 0; i < params; ++i)
                        statement.setObject(i + 1, i < values.length ? values[i] : null);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            catch (SQLException e) {
                errorHandler.error("Failed to write log events", e, ErrorCode.WRITE_FAILURE);
            }
        }
    }

    public void close() {
        if (closed)
            return;
        final ScheduledFuture<?> task = flushTask;
        if (task != null)
            task.cancel(false);
        flushAll();
        closed = true;
        INSTANCES.remove(this);
    }

    public boolean requiresLayout() {
        return false;
    }
}
