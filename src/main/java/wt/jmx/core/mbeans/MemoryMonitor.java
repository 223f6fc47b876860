package wt.jmx.core.mbeans;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.SelfAwareMBean;

public final class MemoryMonitor extends SelfAwareMBean implements MemoryMonitorMBean {

    public static final String[][] OBJECT_NAME_POSTFIX = {{"wt.subsystem", "Monitors"}, {"Name", "Memory"}};

    private final MemoryPoolMXBean oldGenPool = findOldGenPool();
    private volatile double oldGenPercentCollUsageThreshold;

    public MemoryMonitor() throws NotCompliantMBeanException {
        super(MemoryMonitorMBean.class);
    }

    public String[][] getObjectNameSuffix() { return OBJECT_NAME_POSTFIX; }

    public double getOldGenPercentCollUsageThreshold() {
        return oldGenPercentCollUsageThreshold;
    }

    public void setOldGenPercentCollUsageThreshold(double oldGenPercentCollUsageThreshold) {
        if (oldGenPool != null) {
            long max = oldGenPool.getUsage().getMax();
            oldGenPool.setCollectionUsageThreshold(max > 0 ? (long) (max * oldGenPercentCollUsageThreshold / 100.0) : 0L);
        }
        this.oldGenPercentCollUsageThreshold = oldGenPercentCollUsageThreshold;
    }

    public double getOldGenPercentCollUsage() {
        MemoryUsage usage = (oldGenPool != null) ? oldGenPool.getCollectionUsage() : null;
        return (usage != null && usage.getMax() > 0) ? 100.0 * usage.getUsed() / usage.getMax() : 0.0;
    }

    public double getHeapPercentUsage() {
        MemoryUsage usage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        return (usage.getMax() > 0) ? 100.0 * usage.getUsed() / usage.getMax() : 0.0;
    }

    private static MemoryPoolMXBean findOldGenPool() {
        MemoryPoolMXBean found = null;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() == MemoryType.HEAP && pool.isCollectionUsageThresholdSupported()) {
                found = pool;
            }
        }
        return found;
    }
}
