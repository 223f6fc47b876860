package wt.jmx.core;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class NonPeriodicTaskSupport {

    private boolean started;
    private Runnable currentRunnable;
    private ScheduledFuture<?> future;

    protected NonPeriodicTaskSupport() {
    }

    protected abstract Runnable createTask();

    protected abstract boolean shouldStartTask();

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
    }

    protected synchronized void startTask() {
        if (!started || currentRunnable != null || !shouldStartTask())
            return;
        currentRunnable = createTask();
        future = PeriodicTaskSupport.SHARED_SCHEDULER.schedule(currentRunnable, 0L, TimeUnit.NANOSECONDS);
    }

    protected synchronized void stopTask() {
        if (future != null)
            future.cancel(false);
        future = null;
        currentRunnable = null;
    }

    public synchronized boolean isCurrentRunnable(Runnable runnable) {
        return (runnable != null && runnable == currentRunnable);
    }

    public synchronized void scheduleNextRun(Runnable runnable, long delay, TimeUnit unit) {
        if (!isCurrentRunnable(runnable))
            return;
        future = PeriodicTaskSupport.SHARED_SCHEDULER.schedule(runnable, delay, unit);
    }
}
