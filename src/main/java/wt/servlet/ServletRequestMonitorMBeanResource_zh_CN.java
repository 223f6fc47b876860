/*
 * Provides the zh_CN key/value texts for the wt.servlet.ServletRequestMonitorMBeanResource bundle
 * family, describing the request monitor's attributes, its capture and release operations, and
 * their parameters. Each key joins a member name, its parameter types written with underscores,
 * and a suffix, all with double underscores. ListResourceBundle builds its lookup map from
 * getContents on first access and sends keys absent here to the parent bundle.
 */
package wt.servlet;

import java.util.ListResourceBundle;

/**
 * The reader and writer of one attribute use separate keys with the same text:
 * "getRequestTimeWarnThreshold__descr" and "setRequestTimeWarnThreshold__double__descr" both carry
 * the threshold description, so editing one without the other leaves them out of step. Setters
 * have a param_0 __name entry but no param_0 __descr entry, while releaseCapturedRequestSet(long)
 * has both. A setter's parameter description is therefore resolved only through the parent bundle
 * chain, and getString throws MissingResourceException if no bundle in that chain has it. Boolean
 * readers use an "is" prefix, as in "isRequestRegistrationEnabled__descr" paired with
 * "setRequestRegistrationEnabled__boolean__descr".
 */
public class ServletRequestMonitorMBeanResource_zh_CN extends ListResourceBundle {



  /**
   *The module  contents strings.
   */
  static final Object[][] contents = new Object[][] {

  {"ServletRequestMonitorMBean__descr","Monitors servlet engine requests"},

  {"captureActiveRequests__descr","Creates a set of MBeans representing all requests currently being processed and returns its id"},

  {"getActiveRequests__descr","Number of requests currently being processed"},

  {"getMaxAverageActiveRequestsThreshold__descr","Maximum average request concurrency before log messages become warnings and notifications are sent when this statistic is maintained for a summary interval"},

  {"getRequestLoggerFormatString__descr","Low-level (java.util.Formatter) request log format string; if specified, overrides RequestLoggerUseShortFormat and RequestLoggerSeparatorString"},

  {"getRequestLoggerLevel__descr","Request logging level (not persisted with MBean); valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},

  {"getRequestLoggerName__descr","Name of request logger"},

  {"getRequestLoggerOutputAttributesSupported__descr","List of attributes supported for use in RequestLoggerOutputAttributes"},

  {"getRequestLoggerOutputAttributes__descr","List of RequestMBean attributes to be output to request log"},

  {"getRequestLoggerSeparatorString__descr","Item separator string used in request log format"},

  {"getRequestTimeWarnThreshold__descr","Maximum request duration before related log messages become warnings"},

  {"isRequestLoggerUseShortFormat__descr","Whether short format (which contains only attribute values, not names) is used for request logging"},

  {"isRequestRegistrationEnabled__descr","Whether requests are automatically registered and deregistered as JMX MBeans as they are received and completed; enabling this can adversely affect performance"},

  {"releaseCapturedRequestSet__long__descr","Releases a set of MBeans previously captured with captureActiveRequests()"},

  {"releaseCapturedRequestSet__long__param_0__descr","Id of set of requests to release (as returned by captureActiveRequests())"},

  {"releaseCapturedRequestSet__long__param_0__name","captureSetId"},

  {"releaseCapturedRequests__descr","Releases all RequestSets and the request MBeans they contain"},

  {"setMaxAverageActiveRequestsThreshold__int__descr","Maximum average request concurrency before log messages become warnings and notifications are sent when this statistic is maintained for a summary interval"},

  {"setMaxAverageActiveRequestsThreshold__int__param_0__name","maxAverageActiveRequestThreshold"},

  {"setRequestLoggerFormatString__java_lang_String__descr","Low-level (java.util.Formatter) request log format string; if specified, overrides RequestLoggerUseShortFormat and RequestLoggerSeparatorString"},

  {"setRequestLoggerFormatString__java_lang_String__param_0__name","requestLoggerFormatString"},

  {"setRequestLoggerLevel__java_lang_String__descr","Request logging level (not persisted with MBean); valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},

  {"setRequestLoggerLevel__java_lang_String__param_0__name","level"},

  {"setRequestLoggerOutputAttributes__java_lang_String__descr","List of RequestMBean attributes to be output to request log"},

  {"setRequestLoggerOutputAttributes__java_lang_String__param_0__name","requestLoggerOutputAttributes"},

  {"setRequestLoggerSeparatorString__java_lang_String__descr","Item separator string used in request log format"},

  {"setRequestLoggerSeparatorString__java_lang_String__param_0__name","requestLoggerSeparatorString"},

  {"setRequestLoggerUseShortFormat__boolean__descr","Whether short format (which contains only attribute values, not names) is used for request logging"},

  {"setRequestLoggerUseShortFormat__boolean__param_0__name","requestLoggerUseShortFormat"},

  {"setRequestRegistrationEnabled__boolean__descr","Whether requests are automatically registered and deregistered as JMX MBeans as they are received and completed; enabling this can adversely affect performance"},

  {"setRequestRegistrationEnabled__boolean__param_0__name","requestRegistrationEnabled"},

  {"setRequestTimeWarnThreshold__double__descr","Maximum request duration before related log messages become warnings"},

  {"setRequestTimeWarnThreshold__double__param_0__name","requestTimeWarnThreshold"}

  };



  /**
   *Returns the contents object array associated with this ServletRequestMonitorMBeanResource_zh_CN.
   *@return Object[][]
   */
  @Override
  public Object[][] getContents()
  {
    // Returns the shared static array on each call rather than a copy. Every row must remain a
    // non-null two-element {String key, value} pair, or building the lookup fails with an
    // exception.
    return contents;
  }





  }
