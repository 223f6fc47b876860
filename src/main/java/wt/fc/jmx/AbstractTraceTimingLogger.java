package wt.fc.jmx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import wt.util.TraceTimingLogger;
import wt.util.WTPropertyVetoException;

public abstract class AbstractTraceTimingLogger implements TraceTimingLogger {

    private final ThreadLocal<Deque<Long>> beginTimes = ThreadLocal.withInitial(ArrayDeque::new);

    private volatile Map propertyMap = new HashMap();

    public void addBeginEntry(final String methodname, final String arg1, final Object arg2) {
        beginTimes.get().push(Long.valueOf(System.nanoTime()));
    }

    public void addEndEntry(final String methodname, final String arg1, final Object arg2) {
        final Long begin = beginTimes.get().poll();
        if (begin != null) {
            processEntry(methodname, arg1, (arg2 == null) ? null : arg2.toString(), System.nanoTime() - begin.longValue());
        }
    }

    public Map getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(final Map propertyMap) throws WTPropertyVetoException {
        this.propertyMap = propertyMap;
    }

    protected abstract void processEntry(String className, String methodName, String sqlString, long elapsedNanos);
}
