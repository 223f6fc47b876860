package wt.jmx.core;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class PeriodicTaskSupport {

    static final ScheduledExecutorService SHARED_SCHEDULER = newScheduler(PeriodicTaskSupport.class.getName(), true, 4);

    private final String threadName;
    private final boolean daemon;
    private volatile int initialDelaySeconds;
    private final boolean fixedRate;
    private volatile int taskIntervalSeconds;
    private boolean started;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> future;

    protected PeriodicTaskSupport() {
        this(0);
    }

    protected PeriodicTaskSupport(int taskIntervalSeconds) {
        this(null, true, taskIntervalSeconds, taskIntervalSeconds, false);
    }

    protected PeriodicTaskSupport(String threadName, boolean daemon, int taskIntervalSeconds, int initialDelaySeconds) {
        this(threadName, daemon, taskIntervalSeconds, initialDelaySeconds, false);
    }

    protected PeriodicTaskSupport(String threadName, boolean daemon, int taskIntervalSeconds, int initialDelaySeconds,
                                  boolean fixedRate) {
        this.threadName = threadName;
        this.daemon = daemon;
        this.taskIntervalSeconds = taskIntervalSeconds;
        this.initialDelaySeconds = initialDelaySeconds;
        this.fixedRate = fixedRate;
    }

    static ScheduledExecutorService newScheduler(String threadName, boolean daemon, int threads) {
        final ScheduledThreadPoolExecutor executor =
            new ScheduledThreadPoolExecutor(threads, new NamedThreadFactory(threadName, daemon));
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    protected abstract Runnable createTask();

    public int getTaskIntervalSeconds() {
        return taskIntervalSeconds;
    }

    public synchronized void setTaskIntervalSeconds(int seconds) {
        if (seconds == taskIntervalSeconds)
            return;
        stopTask();
        taskIntervalSeconds = seconds;
        startTask();
    }

    public void setFirstExecutionDelaySeconds(int seconds) {
        initialDelaySeconds = seconds;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void start() {
        if (started)
            return;
        started = true;
        startTask();
    }

    public synchronized void stop() {
        if (!started)
            return;
        stopTask();
        started = false;
        if (scheduler != null && scheduler != SHARED_SCHEDULER) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    protected synchronized void startTask() {
        final int interval = taskIntervalSeconds;
        if (!started || future != null || interval <= 0)
            return;
        if (scheduler == null)
            scheduler = (threadName == null ? SHARED_SCHEDULER : newScheduler(threadName, daemon, 1));
        final Runnable task = createTask();
        final long initialDelay = Math.max(initialDelaySeconds, 0);
        future = (fixedRate ? scheduler.scheduleAtFixedRate(task, initialDelay, interval, TimeUnit.SECONDS)
                            : scheduler.scheduleWithFixedDelay(task, initialDelay, interval, TimeUnit.SECONDS));
    }

    protected synchronized void stopTask() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }
}
