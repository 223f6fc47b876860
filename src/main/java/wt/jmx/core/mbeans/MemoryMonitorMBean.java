package wt.jmx.core.mbeans;

public interface MemoryMonitorMBean {

    String HEAP_PERC_USAGE_TE_INITIAL_NOTIF_TYPE = MemoryMonitor.class.getName() + ".heapPercentUsageThresholdExceeded.initial";

    double getOldGenPercentCollUsageThreshold();

    void setOldGenPercentCollUsageThreshold(double oldGenPercentCollUsageThreshold);

    double getOldGenPercentCollUsage();

    double getHeapPercentUsage();
}
