/*
 * Supplies descriptive text for the management interface of monitors that keep baseline, recent
 * and summary statistics. It is a ListResourceBundle that ResourceBundle lookup selects for the
 * zh_CN locale of the base name wt.jmx.core.mbeans.DeluxeStatsMonitorMBeanResource. The static
 * contents table holds key/value pairs, and getContents hands it to ListResourceBundle, which
 * builds its lookup map from it on first use. Each key names an interface member and what the text
 * is for: either a description of the member or the name of one of its parameters. A key missing
 * here falls back to the parent bundles, zh and then the base bundle.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * Only getContents is overridden; key lookup, key enumeration and parent fallback all come from
 * ListResourceBundle.
 */
public class DeluxeStatsMonitorMBeanResource_zh_CN extends ListResourceBundle
{
   /**
    * Each row is a two-element pair of key and String value; ListResourceBundle throws
    * NullPointerException on a null key or value, and with a duplicate key the later row wins. Key
    * parts are joined with double underscores: the member name, then each parameter type with dots
    * turned to underscores, then descr or param_N__name for the N-th parameter counted from 0. For
    * example, setRecentIntervalSeconds__int__param_0__name gives recentIntervalSeconds. A getter
    * and its setter carry identical text here, so an edit to one should be matched in the other.
    */
   static final Object[][] contents =
   {
      {"DeluxeStatsMonitorMBean__descr", "Encapsulation of common interface for monitoring MBeans with \"deluxe\" statistics, i.e. those with a common approach to extensive baseline and interval statistics."},
      {"getBaselineStatisticsLoggerLevel__descr", "Baseline statistics logging level (not persisted with MBean); valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},
      {"getBaselineStatisticsLoggerName__descr", "Name of baseline statistics logger"},
      {"getBaselineStatistics__descr", "Statistics since last baseline (see resetBaselineStatistics())"},
      {"getRecentIntervalSeconds__descr", "Length of \"recent\" statistics interval in seconds"},
      {"getRecentStatisticsLoggerLevel__descr", "\"Recent\" statistics logging level (not persisted with MBean); valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},
      {"getRecentStatisticsLoggerName__descr", "Name of \"recent\" statistics logger"},
      {"getRecentStatistics__descr", "Statistics during last \"recent\" time interval (see RecentIntervalSeconds)"},
      {"getStatisticsLoggerFormatString__descr", "Low-level (java.util.Formatter) statistics log format string; if specified, overrides StatisticsLoggerUseShortFormat and StatisticsLoggerSeparatorString"},
      {"getStatisticsLoggerOutputAttributesSupported__descr", "List of attributes supported for use in StatisticsLoggerOutputAttributes"},
      {"getStatisticsLoggerOutputAttributes__descr", "List of statistics to be output to statistics logs"},
      {"getStatisticsLoggerSeparatorString__descr", "Item separator string used in statistics log format"},
      {"getSummaryIntervalSeconds__descr", "Length of \"summary\" statistics interval in seconds"},
      {"getSummaryStatisticsLoggerLevel__descr", "\"Summary\" statistics logging level (not persisted with MBean); valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},
      {"getSummaryStatisticsLoggerName__descr", "Name of \"summary\" statistics logger"},
      {"isStatisticsLoggerUseShortFormat__descr", "Whether short format (which contains only attribute values, not names) is used for statistics logging"},
      {"resetBaselineStatistics__descr", "Logs current baseline statistics and then resets them (establishes a new baseline)"},
      {"setBaselineStatisticsLoggerLevel__java_lang_String__descr", "Baseline statistics logging level (not persisted with MBean); valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},
      {"setBaselineStatisticsLoggerLevel__java_lang_String__param_0__name", "baselineStatisticsLoggerLevel"},
      {"setRecentIntervalSeconds__int__descr", "Length of \"recent\" statistics interval in seconds"},
      {"setRecentIntervalSeconds__int__param_0__name", "recentIntervalSeconds"},
      {"setRecentStatisticsLoggerLevel__java_lang_String__descr", "\"Recent\" statistics logging level (not persisted with MBean); valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},
      {"setRecentStatisticsLoggerLevel__java_lang_String__param_0__name", "recentStatisticsLoggerLevel"},
      {"setStatisticsLoggerFormatString__java_lang_String__descr", "Low-level (java.util.Formatter) statistics log format string; if specified, overrides StatisticsLoggerUseShortFormat and StatisticsLoggerSeparatorString"},
      {"setStatisticsLoggerFormatString__java_lang_String__param_0__name", "statisticsLoggerFormatString"},
      {"setStatisticsLoggerOutputAttributes__java_lang_String__descr", "List of statistics to be output to statistics logs"},
      {"setStatisticsLoggerOutputAttributes__java_lang_String__param_0__name", "statisticsLoggerOutputAttributes"},
      {"setStatisticsLoggerSeparatorString__java_lang_String__descr", "Item separator string used in statistics log format"},
      {"setStatisticsLoggerSeparatorString__java_lang_String__param_0__name", "statisticsLoggerSeparatorString"},
      {"setStatisticsLoggerUseShortFormat__boolean__descr", "Whether short format (which contains only attribute values, not names) is used for statistics logging"},
      {"setStatisticsLoggerUseShortFormat__boolean__param_0__name", "statisticsLoggerUseShortFormat"},
      {"setSummaryIntervalSeconds__int__descr", "Length of \"summary\" statistics interval in seconds"},
      {"setSummaryIntervalSeconds__int__param_0__name", "summaryIntervalSeconds"},
      {"setSummaryStatisticsLoggerLevel__java_lang_String__descr", "\"Summary\" statistics logging level (not persisted with MBean); valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},
      {"setSummaryStatisticsLoggerLevel__java_lang_String__param_0__name", "summaryStatisticsLoggerLevel"}
   };
   /**
    * Returns the shared static array itself rather than a copy; ListResourceBundle reads it when
    * it loads its lookup table, so rows changed afterwards are not seen by a bundle already
    * loaded.
    */
   public Object[][] getContents() {
    return contents;
   }
}
