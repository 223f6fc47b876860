package wt.servlet;

public interface ServletRequestMonitorMBean {

    int getActiveRequests();

    void logRawStatistics();

    void logActiveRequests();
}
