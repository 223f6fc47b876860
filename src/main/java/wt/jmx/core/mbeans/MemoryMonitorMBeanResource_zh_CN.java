/*
 * Supplies zh_CN-locale descriptions for a memory monitor's interface, which works in percentages
 * of heap, old generation and permanent generation usage and thresholds, plus a check interval in
 * seconds. Entries come back from getContents to ListResourceBundle, which answers getString and
 * getObject lookups from them and defers to parent bundles for absent keys.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class MemoryMonitorMBeanResource_zh_CN extends ListResourceBundle
{
   /**
    * Setter keys carry the Java parameter type, so the threshold setters use __double__ and
    * setCheckIntervalSeconds uses __int__; if a setter's parameter type changes, its keys must
    * change with it or the lookup for the new key finds nothing here. Getters such as
    * getHeapPercentUsage take no parameters and so have only a descr key, and read-only values
    * such as the current and peak percentages have no setter rows.
    */
   static final Object[][] contents =
   {
      {"MemoryMonitorMBean__descr", "Provides percentage-based monitoring of important memory usage statistics whereas built in Java 5 MBeans operate solely in terms of fixed byte thresholds, which does not translate well from site to site or during the lifespan of a single process when self-tuning heap features are used."},
      {"getCheckIntervalSeconds__descr", "Interval (in seconds) at which overall heap threshold is checked and other thresholds are adjusted"},
      {"getHeapPercentUsageThreshold__descr", "Percent overall heap usage threshold"},
      {"getHeapPercentUsage__descr", "Current overall heap percent usage"},
      {"getOldGenPercentCollUsageThreshold__descr", "Percent collection usage threshold for old generation memory pool"},
      {"getOldGenPercentCollUsage__descr", "Current old generation pool percent collection usage"},
      {"getOldGenPercentUsagePeak__descr", "Peak old generation pool percent usage"},
      {"getOldGenPercentUsageThreshold__descr", "Percent usage threshold for old generation memory pool"},
      {"getOldGenPercentUsage__descr", "Current old generation pool percent usage"},
      {"getPermGenPercentCollUsageThreshold__descr", "Percent collection usage threshold for permanent generation memory pool"},
      {"getPermGenPercentCollUsage__descr", "Current permanent generation pool percent collection usage"},
      {"getPermGenPercentUsagePeak__descr", "Peak permanent generation pool percent usage"},
      {"getPermGenPercentUsageThreshold__descr", "Percent usage threshold for permanent generation memory pool"},
      {"getPermGenPercentUsage__descr", "Current permanent generation pool percent usage"},
      {"setCheckIntervalSeconds__int__descr", "Interval (in seconds) at which overall heap threshold is checked and other thresholds are adjusted"},
      {"setCheckIntervalSeconds__int__param_0__name", "checkIntervalSeconds"},
      {"setHeapPercentUsageThreshold__double__descr", "Percent overall heap usage threshold"},
      {"setHeapPercentUsageThreshold__double__param_0__name", "heapPercentUsageThreshold"},
      {"setOldGenPercentCollUsageThreshold__double__descr", "Percent collection usage threshold for old generation memory pool"},
      {"setOldGenPercentCollUsageThreshold__double__param_0__name", "oldGenPercentCollUsageThreshold"},
      {"setOldGenPercentUsageThreshold__double__descr", "Percent usage threshold for old generation memory pool"},
      {"setOldGenPercentUsageThreshold__double__param_0__name", "oldGenPercentUsageThreshold"},
      {"setPermGenPercentCollUsageThreshold__double__descr", "Percent collection usage threshold for permanent generation memory pool"},
      {"setPermGenPercentCollUsageThreshold__double__param_0__name", "permGenPercentCollUsageThreshold"},
      {"setPermGenPercentUsageThreshold__double__descr", "Percent usage threshold for permanent generation memory pool"},
      {"setPermGenPercentUsageThreshold__double__param_0__name", "permGenPercentUsageThreshold"}
   };
   /**
    * Returns the shared array, which ListResourceBundle reads once per loaded bundle instance.
    */
   public Object[][] getContents() {
    return contents;
   }
}
