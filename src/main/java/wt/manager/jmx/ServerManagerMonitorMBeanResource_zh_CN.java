/*
 * English description and parameter-name strings for the monitor MBean's interface, served as a
 * list bundle for the zh_CN locale. Each key names an MBean feature: "__descr" keys hold the text
 * for the MBean itself, an attribute getter or an operation. Setter keys add the parameter type,
 * with dots written as underscores, and "param_N__name" or "param_N__descr" describe the Nth
 * argument.
 */
package wt.manager.jmx;

import java.util.ListResourceBundle;

/**
 * As a ListResourceBundle it answers lookups from getContents; a key missing here is looked up in
 * the parent bundle along the usual locale chain.
 */
public class ServerManagerMonitorMBeanResource_zh_CN extends ListResourceBundle {

  /**
   * Rows are {key, value} pairs. Long texts are joined with + at compile time, so each value is a
   * single String constant.
   */
  static final Object [][] contents =
  {
    /* Core MBean, MBeanAttribute and MBeanOperation Strings */

    { "ServerManagerMonitorMBean__descr",
      "Provides ability to manage a ServerManager. "+
      "Also provides statistics about the ServerManager." },

    { "getAllowInitialAutoStartup__descr",
      "Allows/disallows auto startup of the ServerManager if it is "+
      "not already running." },

    { "getAvgPingResponseSeconds__descr",
      "The average response time of ServerManager pings (in seconds)." },

    { "getFailedPingsUntilRestart__descr",
      "The number of failed pings before attempting to restart the "+
      "ServerManager. A negative or zero value implies restarts will not be "+
      "attempted." },

    { "getLastPingResponseSeconds__descr",
      "The response time of the most recent ping of the ServerManager (in "+
      "seconds)." },

    { "getLastResetTime__descr",
      "Time at which cumulative statistics were last reset." },

    { "getLoggerLevel__descr",
      "The current level of the logger. Valid values are ALL, TRACE, "+
      "DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified). "+
      "(not persisted with MBean)" },

    { "getLoggerName__descr",
      "The logger name." },

    { "getPercentageServerManagerUpTime__descr",
      "The percentage of time the ServerManager is up." },

    { "getPingIntervalSeconds__descr",
      "The current interval between pings (in seconds)." },

    { "getServerManagerInfo__descr",
      "Usage information and statistics about the ServerManager." },

    { "getServerManagerPings__descr",
      "The total number of ServerManager pings attempted." },

    { "pingServerManager__descr",
      "Ping the ServerManager." },

    { "resetStatistics__descr",
      "Reset ping response time statistics." },

    { "restartServerManger__descr",
      "Restart the ServerManager." },

    { "setAllowInitialAutoStartup__boolean__descr",
      "Allows/disallows auto startup of the ServerManager if it is "+
      "not already running." },

    { "setAllowInitialAutoStartup__boolean__param_0__descr" ,
      "- Allows/disallows auto startup of the ServerManager if it is "+
      "not already running." },

    { "setAllowInitialAutoStartup__boolean__param_0__name", "allowAutoStartup" },

    { "setFailedPingsUntilRestart__int__descr",
      "The number of failed pings before attempting to restart the "+
      "ServerManager. A negative or zero value implies restarts will not be "+
      "attempted." },

    { "setFailedPingsUntilRestart__int__param_0__descr",
      "- Number of failed pings allowed before attempting to restart the "+
      "ServerManager." },

    { "setFailedPingsUntilRestart__int__param_0__name" , "newFailedPingsUntilRestart"},
    { "setLoggerLevel__java_lang_String__descr",
      "The current level of the logger. Valid values are ALL, TRACE, "+
      "DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified). "+
      "(not persisted with MBean)" },

    { "setLoggerLevel__java_lang_String__param_0__descr",
      "- The new log level." },

    { "setLoggerLevel__java_lang_String__param_0__name", "logLevel" },
    { "setPingIntervalSeconds__int__descr",
      "The current interval between pings (in seconds)." },

    { "setPingIntervalSeconds__int__param_0__name", "newInterval" },

    { "startServerManager__descr",
      "Start the ServerManager." },

    { "stopServerManager__descr",
      "Stop the ServerManager." },

  };

  /**
   * Returns the table itself; the base class builds its key lookup from it on first use.
   */
  public Object[][] getContents() { return contents; }
}
