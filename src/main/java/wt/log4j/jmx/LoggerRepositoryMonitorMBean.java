package wt.log4j.jmx;

public interface LoggerRepositoryMonitorMBean {

    String[] getLoggerNames();

    String getLevel(String loggerName);

    void setLevel(String loggerName, String level);
}
