package wt.jmx.core.mbeans;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

public interface DeluxeStatsMonitorMBean {

    CompositeData getBaselineStatistics() throws OpenDataException;

    void resetBaselineStatistics();

    String getBaselineStatisticsLoggerName();

    String getBaselineStatisticsLoggerLevel();

    void setBaselineStatisticsLoggerLevel(String level);

    CompositeData getRecentStatistics();

    int getRecentIntervalSeconds();

    void setRecentIntervalSeconds(int seconds);

    String getRecentStatisticsLoggerName();

    String getRecentStatisticsLoggerLevel();

    void setRecentStatisticsLoggerLevel(String level);

    int getSummaryIntervalSeconds();

    void setSummaryIntervalSeconds(int seconds);

    String getSummaryStatisticsLoggerName();

    String getSummaryStatisticsLoggerLevel();

    void setSummaryStatisticsLoggerLevel(String level);

    String getStatisticsLoggerOutputAttributes();

    void setStatisticsLoggerOutputAttributes(String attributes);

    String[] getStatisticsLoggerOutputAttributesSupported();

    boolean isStatisticsLoggerUseShortFormat();

    void setStatisticsLoggerUseShortFormat(boolean useShortFormat);

    String getStatisticsLoggerSeparatorString();

    void setStatisticsLoggerSeparatorString(String separator);

    String getStatisticsLoggerFormatString();

    void setStatisticsLoggerFormatString(String formatString);
}
