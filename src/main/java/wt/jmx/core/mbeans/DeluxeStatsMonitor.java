package wt.jmx.core.mbeans;

import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;

public abstract class DeluxeStatsMonitor extends SelfAwareMBean implements DeluxeStatsMonitorMBean {

    private final Logger baselineStatisticsLogger;
    private final Logger recentStatisticsLogger;
    private final Logger summaryStatisticsLogger;
    private volatile CompositeData recentStatistics;
    private volatile String[] statisticsLoggerOutputAttributes;
    private volatile boolean statisticsLoggerUseShortFormat = true;
    private volatile String statisticsLoggerSeparatorString = AttributeListWrapper.getDefaultSeparator();
    private volatile String statisticsLoggerFormatString;

    protected DeluxeStatsMonitor(Class<?> mbeanInterface) throws NotCompliantMBeanException {
        super(mbeanInterface);
        final String name = getClass().getName();
        this.baselineStatisticsLogger = LogR.getLogger(name + ".stats.baseline");
        this.recentStatisticsLogger = LogR.getLogger(name + ".stats.recent");
        this.summaryStatisticsLogger = LogR.getLogger(name + ".stats.summary");
    }

    public abstract static class BaselineData {
        protected final DeluxeStatsMonitor monitor;

        protected BaselineData(DeluxeStatsMonitor monitor) {
            this.monitor = monitor;
        }

        protected abstract Object[] getDataArray(BaselineData endingBaselineData, boolean includeRecentIncompleteContexts);
    }

    public abstract static class BaselineDataAccessor {
        protected final DeluxeStatsMonitor monitor;

        protected BaselineDataAccessor(DeluxeStatsMonitor monitor) {
            this.monitor = monitor;
        }

        protected abstract BaselineData getBaselineData();

        protected abstract void setBaselineData(BaselineData newBaseData);

        protected BaselineData createAndSetBaselineData() {
            final BaselineData newBaseData = monitor.newBaselineData();
            setBaselineData(newBaseData);
            return newBaseData;
        }
    }

    private abstract static class StatisticsTask implements Runnable {
        protected final DeluxeStatsMonitor monitor;

        StatisticsTask(DeluxeStatsMonitor monitor) {
            this.monitor = monitor;
        }

        protected abstract BaselineDataAccessor getBaselineDataAccessor();

        public void run() {
            final BaselineDataAccessor accessor = getBaselineDataAccessor();
            final BaselineData startData = accessor.getBaselineData();
            final BaselineData endData = accessor.createAndSetBaselineData();
            handleStatistics(startData.getDataArray(endData, false));
        }

        abstract void handleStatistics(Object[] statsData);
    }

    public abstract static class RecentStatisticsTask extends StatisticsTask {
        protected RecentStatisticsTask(DeluxeStatsMonitor monitor) {
            super(monitor);
        }

        protected abstract BaselineDataAccessor getBaselineDataAccessor();

        void handleStatistics(Object[] statsData) {
            try {
                monitor.recentStatistics = monitor.toCompositeData(statsData);
            }
            catch (OpenDataException e) {
                monitor.getLogger().error("Could not build recent statistics", e);
            }
            monitor.logStatistics(monitor.recentStatisticsLogger, statsData);
        }
    }

    public abstract static class SummaryStatisticsTask extends StatisticsTask {
        protected SummaryStatisticsTask(DeluxeStatsMonitor monitor) {
            super(monitor);
        }

        protected abstract BaselineDataAccessor getBaselineDataAccessor();

        void handleStatistics(Object[] statsData) {
            monitor.logStatistics(monitor.summaryStatisticsLogger, statsData);
            sendNotifications(statsData);
        }

        protected void sendNotifications(Object[] statsData) {
        }
    }

    protected abstract BaselineData newBaselineData();

    protected abstract BaselineDataAccessor getBaselineDataAccessor();

    protected abstract String[] getStatsDataItems();

    protected abstract CompositeType getStatsDataType();

    protected abstract String[] getDefaultStatisticsLoggerOutputAttributes();

    protected abstract Level getLevelForStatistics(Object[] stats);

    protected abstract AttributeListWrapper getStatisticsLogData(Object[] stats);

    protected abstract PeriodicTaskSupport getRecentStatisticsTask();

    protected abstract PeriodicTaskSupport getSummaryStatisticsTask();

    CompositeData toCompositeData(Object[] statsData) throws OpenDataException {
        return new CompositeDataSupport(getStatsDataType(), getStatsDataItems(), statsData);
    }

    void logStatistics(Logger logger, Object[] statsData) {
        final Level level = getLevelForStatistics(statsData);
        if (!logger.isEnabledFor(level))
            return;
        final AttributeListWrapper logData = getStatisticsLogData(statsData);
        logData.setShortFormat(statisticsLoggerUseShortFormat);
        logData.setSeparator(statisticsLoggerSeparatorString);
        logData.setFormatString(statisticsLoggerFormatString);
        logger.log(level, logData);
    }

    protected String[] getStatisticsLoggerOutputAttributeArray() {
        final String[] attrs = statisticsLoggerOutputAttributes;
        return (attrs != null ? attrs : getDefaultStatisticsLoggerOutputAttributes());
    }

    @Override
    protected void onStart() {
        super.onStart();
        getRecentStatisticsTask().start();
        getSummaryStatisticsTask().start();
    }

    @Override
    protected void onStop() {
        getSummaryStatisticsTask().stop();
        getRecentStatisticsTask().stop();
        super.onStop();
    }

    public CompositeData getBaselineStatistics() throws OpenDataException {
        return toCompositeData(getBaselineDataAccessor().getBaselineData().getDataArray(newBaselineData(), true));
    }

    public void resetBaselineStatistics() {
        final BaselineDataAccessor accessor = getBaselineDataAccessor();
        final BaselineData startData = accessor.getBaselineData();
        final BaselineData endData = accessor.createAndSetBaselineData();
        logStatistics(baselineStatisticsLogger, startData.getDataArray(endData, false));
    }

    public String getBaselineStatisticsLoggerName() { return baselineStatisticsLogger.getName(); }
    public String getBaselineStatisticsLoggerLevel() { return Log4jUtilities.getLevelAsString(baselineStatisticsLogger); }
    public void setBaselineStatisticsLoggerLevel(String level) { Log4jUtilities.setLoggerLevel(baselineStatisticsLogger, level); }

    public CompositeData getRecentStatistics() { return recentStatistics; }
    public int getRecentIntervalSeconds() { return getRecentStatisticsTask().getTaskIntervalSeconds(); }
    public void setRecentIntervalSeconds(int seconds) { getRecentStatisticsTask().setTaskIntervalSeconds(seconds); }
    public String getRecentStatisticsLoggerName() { return recentStatisticsLogger.getName(); }
    public String getRecentStatisticsLoggerLevel() { return Log4jUtilities.getLevelAsString(recentStatisticsLogger); }
    public void setRecentStatisticsLoggerLevel(String level) { Log4jUtilities.setLoggerLevel(recentStatisticsLogger, level); }

    public int getSummaryIntervalSeconds() { return getSummaryStatisticsTask().getTaskIntervalSeconds(); }
    public void setSummaryIntervalSeconds(int seconds) { getSummaryStatisticsTask().setTaskIntervalSeconds(seconds); }
    public String getSummaryStatisticsLoggerName() { return summaryStatisticsLogger.getName(); }
    public String getSummaryStatisticsLoggerLevel() { return Log4jUtilities.getLevelAsString(summaryStatisticsLogger); }
    public void setSummaryStatisticsLoggerLevel(String level) { Log4jUtilities.setLoggerLevel(summaryStatisticsLogger, level); }

    public String getStatisticsLoggerOutputAttributes() {
        return MBeanUtilities.getStringArrayAsString(getStatisticsLoggerOutputAttributeArray());
    }
    public void setStatisticsLoggerOutputAttributes(String attributes) {
        statisticsLoggerOutputAttributes = MBeanUtilities.getStringArrayFromString(attributes, null);
    }
    public boolean isStatisticsLoggerUseShortFormat() { return statisticsLoggerUseShortFormat; }
    public void setStatisticsLoggerUseShortFormat(boolean useShortFormat) { statisticsLoggerUseShortFormat = useShortFormat; }
    public String getStatisticsLoggerSeparatorString() { return statisticsLoggerSeparatorString; }
    public void setStatisticsLoggerSeparatorString(String separator) {
        statisticsLoggerSeparatorString = AttributeListWrapper.getActualSeparator(separator);
    }
    public String getStatisticsLoggerFormatString() { return statisticsLoggerFormatString; }
    public void setStatisticsLoggerFormatString(String formatString) {
        statisticsLoggerFormatString = MBeanUtilities.cleanupString(formatString, null);
    }
}
