/*
 * Supplies zh_CN-locale descriptions and parameter names for an interface that adds
 * CounterMonitor, GaugeMonitor and StringMonitor MBeans by name, lists monitor names and removes a
 * monitor by name. The text is served to ListResourceBundle through getContents.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class MonitorManagerMBeanResource_zh_CN extends ListResourceBundle
{
   /**
    * Every operation here takes a single String, so each has a descr key plus param_0__name and
    * param_0__descr, and all four operations use the parameter name monitorName.
    */
   static final Object[][] contents =
   {
      {"MonitorManagerMBean__descr", "Manages (and persists) a set of"},
      {"addCounterMonitor__java_lang_String__descr", "Add a CounterMonitor MBean with the given name and returns its ObjectName"},
      {"addCounterMonitor__java_lang_String__param_0__descr", "Name to give new CounterMonitor"},
      {"addCounterMonitor__java_lang_String__param_0__name", "monitorName"},
      {"addGaugeMonitor__java_lang_String__descr", "Add a GaugeMonitor MBean with the given name and returns its ObjectName"},
      {"addGaugeMonitor__java_lang_String__param_0__descr", "Name to give new GaugeMonitor"},
      {"addGaugeMonitor__java_lang_String__param_0__name", "monitorName"},
      {"addStringMonitor__java_lang_String__descr", "Add a StringMonitor MBean with the given name and returns its ObjectName"},
      {"addStringMonitor__java_lang_String__param_0__descr", "Name to give new StringMonitor"},
      {"addStringMonitor__java_lang_String__param_0__name", "monitorName"},
      {"getMonitorNames__descr", "Names of monitors registered with this manager"},
      {"removeMonitor__java_lang_String__descr", "Remove a monitor MBean given its name"},
      {"removeMonitor__java_lang_String__param_0__descr", "Name of monitor to remove"},
      {"removeMonitor__java_lang_String__param_0__name", "monitorName"}
   };
   /**
    * Hands ListResourceBundle the static table as is, without copying it.
    */
   public Object[][] getContents() {
    return contents;
   }
}
