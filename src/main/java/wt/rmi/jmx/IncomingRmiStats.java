package wt.rmi.jmx;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class IncomingRmiStats {

  private static final ConcurrentHashMap<String, IncomingRmiStats> STATS = new ConcurrentHashMap<String, IncomingRmiStats>();

  private final AtomicLong calls = new AtomicLong();
  private final AtomicLong elapsedNanos = new AtomicLong();
  private final AtomicLong elapsedCpuNanos = new AtomicLong();
  private final AtomicLong elapsedUserNanos = new AtomicLong();
  private final AtomicLong blockedMillis = new AtomicLong();
  private final AtomicLong waitedMillis = new AtomicLong();

  private IncomingRmiStats() {
  }

  static void callCompleted(final String targetClass, final String targetMethod, final long elapsedCpuNanos,
      final long elapsedUserNanos, final long blockedMillis, final long waitedMillis, final long elapsedNanos) {
    final IncomingRmiStats stats = STATS.computeIfAbsent(targetClass + '.' + targetMethod, k -> new IncomingRmiStats());
    stats.calls.incrementAndGet();
    stats.elapsedNanos.addAndGet(elapsedNanos);
    stats.elapsedCpuNanos.addAndGet(elapsedCpuNanos);
    stats.elapsedUserNanos.addAndGet(elapsedUserNanos);
    stats.blockedMillis.addAndGet(blockedMillis);
    stats.waitedMillis.addAndGet(waitedMillis);
  }

  public static IncomingRmiStats getStats(final String targetClass, final String targetMethod) {
    return STATS.get(targetClass + '.' + targetMethod);
  }

  public long getCalls() {
    return calls.get();
  }

  public long getElapsedNanos() {
    return elapsedNanos.get();
  }

  public long getElapsedCpuNanos() {
    return elapsedCpuNanos.get();
  }

  public long getElapsedUserNanos() {
    return elapsedUserNanos.get();
  }

  public long getBlockedMillis() {
    return blockedMillis.get();
  }

  public long getWaitedMillis() {
    return waitedMillis.get();
  }
}
