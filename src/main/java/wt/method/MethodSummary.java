package wt.method;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

final class MethodSummary implements Runnable {

    private static final Logger logger = LogR.getLogger("wt.method.server.summary");

    private final long intervalMillis;

    private int calls;
    private long elapsedNanos;
    private long maxElapsedNanos;
    private int maxActive;

    MethodSummary(int intervalSeconds) {
        intervalMillis = TimeUnit.SECONDS.toMillis(intervalSeconds);
    }

    synchronized void add(long startNanos, long endNanos, int activeCount) {
        long elapsed = endNanos - startNanos;
        calls++;
        elapsedNanos += elapsed;
        if (elapsed > maxElapsedNanos) {
            maxElapsedNanos = elapsed;
        }
        if (activeCount > maxActive) {
            maxActive = activeCount;
        }
    }

    public void run() {
        for (;;) {
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException e) {
                return;
            }
            int n;
            long total, max;
            int active;
            synchronized (this) {
                n = calls;
                total = elapsedNanos;
                max = maxElapsedNanos;
                active = maxActive;
                calls = 0;
                elapsedNanos = maxElapsedNanos = 0L;
                maxActive = 0;
            }
            if (n > 0) {
                logger.info("Method summary: calls = " + n
                    + ", average ms = " + (total / 1.0e6 / n)
                    + ", maximum ms = " + (max / 1.0e6)
                    + ", maximum active contexts = " + active);
            }
        }
    }
}
