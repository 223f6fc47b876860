/*
 * Holds the zh_CN key/value texts for the wt.servlet.SessionMonitorMBeanResource bundle family,
 * describing the session monitor's counts, idle-time figures, logger settings and registration
 * switch. The logger and registration entries follow the same key layout as those in
 * ServletRequestMonitorMBeanResource_zh_CN, with Session in place of Request. Each key joins a
 * member name, its underscore-written parameter types and a suffix with double underscores.
 * ListResourceBundle builds its lookup map from getContents on first access, and keys absent here
 * resolve through the parent bundle.
 */
package wt.servlet;

import java.util.ListResourceBundle;

/**
 * Each setter appears twice: once as a "__descr" key whose text equals its reader's, and once as a
 * "__param_0__name" key naming the argument, as with
 * "setSessionLoggerLevel__java_lang_String__param_0__name" mapped to "level". No setter has a
 * param_0 __descr entry here. Boolean readers use "is", so "isSessionLoggerUseShortFormat__descr"
 * pairs with "setSessionLoggerUseShortFormat__boolean__descr", and changing a text means changing
 * both keys to keep them alike.
 */
public class SessionMonitorMBeanResource_zh_CN extends ListResourceBundle {



  /**
   *The module  contents strings.
   */
  static final Object[][] contents = new Object[][] {

  {"SessionMonitorMBean__descr","Monitors servlet sessions"},

  {"estimateAttributeSizes__descr","Estimates in memory size (in bytes) of sessions' attributes by serializing them."},

  {"estimateTotalSize__descr","Estimates in memory size (in bytes) of sessions by serializing them."},

  {"getActiveSessions__descr","Number of currently active sessions"},

  {"getActiveUserCount__descr","Number of unique users known to have currently active sessions"},

  {"getActiveUsers__descr","Names of users known to have currently active sessions"},

  {"getAveSecondsSinceSessionAccessed__descr","Average period (in seconds) since currently active sessions have been accessed"},

  {"getMaxAverageActiveSessionsThreshold__descr","Maximum average session concurrency before log messages become warnings and notifications are sent when this statistic is maintained for a summary interval"},

  {"getMaxSecondsSinceSessionAccessed__descr","Period (in seconds) since the longest idle active session was accessed"},

  {"getSessionLoggerFormatString__descr","Low-level (java.util.Formatter) session log format string; if specified, overrides SessionLoggerUseShortFormat and SessionLoggerSeparatorString"},

  {"getSessionLoggerLevel__descr","Session logging level (not persisted with MBean); valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},

  {"getSessionLoggerName__descr","Name of session logger"},

  {"getSessionLoggerOutputAttributesSupported__descr","List of attributes supported for use in SessionLoggerOutputAttributes"},

  {"getSessionLoggerOutputAttributes__descr","List of SessionMBean attributes to be output to request log"},

  {"getSessionLoggerSeparatorString__descr","Item separator string used in session log format"},

  {"isSessionLoggerUseShortFormat__descr","Whether short format (which contains only attribute values, not names) is used for session logging"},

  {"isSessionRegistrationEnabled__descr","Whether sessions are automatically registered and deregistered as JMX MBeans as they are received and completed; enabling this can adversely affect performance"},

  {"setMaxAverageActiveSessionsThreshold__int__descr","Maximum average session concurrency before log messages become warnings and notifications are sent when this statistic is maintained for a summary interval"},

  {"setMaxAverageActiveSessionsThreshold__int__param_0__name","maxAverageActiveSessionsThreshold"},

  {"setSessionLoggerFormatString__java_lang_String__descr","Low-level (java.util.Formatter) session log format string; if specified, overrides SessionLoggerUseShortFormat and SessionLoggerSeparatorString"},

  {"setSessionLoggerFormatString__java_lang_String__param_0__name","sessionLoggerFormatString"},

  {"setSessionLoggerLevel__java_lang_String__descr","Session logging level (not persisted with MBean); valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},

  {"setSessionLoggerLevel__java_lang_String__param_0__name","level"},

  {"setSessionLoggerOutputAttributes__java_lang_String__descr","List of SessionMBean attributes to be output to request log"},

  {"setSessionLoggerOutputAttributes__java_lang_String__param_0__name","sessionLoggerOutputAttributes"},

  {"setSessionLoggerSeparatorString__java_lang_String__descr","Item separator string used in session log format"},

  {"setSessionLoggerSeparatorString__java_lang_String__param_0__name","sessionLoggerSeparatorString"},

  {"setSessionLoggerUseShortFormat__boolean__descr","Whether short format (which contains only attribute values, not names) is used for session logging"},

  {"setSessionLoggerUseShortFormat__boolean__param_0__name","sessionLoggerUseShortFormat"},

  {"setSessionRegistrationEnabled__boolean__descr","Whether sessions are automatically registered and deregistered as JMX MBeans as they are received and completed; enabling this can adversely affect performance"},

  {"setSessionRegistrationEnabled__boolean__param_0__name","sessionRegistrationEnabled"}

  };



  /**
   *Returns the contents object array associated with this SessionMonitorMBeanResource_zh_CN.
   *@return Object[][]
   */
  @Override
  public Object[][] getContents()
  {
    // Returns the shared static array itself on every call. Each row must stay a non-null
    // two-element {String key, value} pair, since a null key or value makes the lookup build fail,
    // and a key repeated in the table keeps only its last value.
    return contents;
  }





  }
