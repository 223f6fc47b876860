/*
 * Supplies the zh_CN key/value texts for the ResourceBundle family whose base name is
 * wt.servlet.RequestMBeanResource, describing one servlet request's readable values and its
 * operations. The static two-column table holds the key/value pairs. getContents hands it to
 * ListResourceBundle, which builds a lookup map from it on first access; keys absent here resolve
 * through the parent bundle that ResourceBundle.getBundle chains behind this one. Each key joins a
 * member name, its parameter types with dots written as underscores, and a suffix, all with double
 * underscores, so emailStackTrace(String, String) is described under
 * "emailStackTrace__java_lang_String__java_lang_String__descr".
 */
package wt.servlet;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle loads this class reflectively through its implicit public no-argument
 * constructor, and only the _zh_CN suffix ties it to that locale, so renaming the class stops it
 * being found. Parameter entries are indexed from zero: param_0 is the first argument, and each
 * has a __name entry giving its display name and, where present, a __descr entry; both parameters
 * of emailStackTrace have both. A key repeated in the table keeps only its last value in the
 * lookup map, and a null key or value makes the lookup build throw.
 */
public class RequestMBeanResource_zh_CN extends ListResourceBundle {



  /**
   *The module  contents strings.
   */
  static final Object[][] contents = new Object[][] {

  {"RequestMBean__descr","Detailed information related to a single servlet engine request."},

  {"dumpStackTrace__descr","Returns detailed information on the thread running this request (only functions until request is completed)"},

  {"emailStackTrace__java_lang_String__java_lang_String__descr","E-mails detailed information on the thread running this request (only functions until request is completed)"},

  {"emailStackTrace__java_lang_String__java_lang_String__param_0__descr","用于发送电子邮件的逗号分隔式电子邮件地址列表或电子邮件列表名称"},

  {"emailStackTrace__java_lang_String__java_lang_String__param_0__name","addressesOrEmailList"},

  {"emailStackTrace__java_lang_String__java_lang_String__param_1__descr","Subject to give e-mail"},

  {"emailStackTrace__java_lang_String__java_lang_String__param_1__name","subject"},

  {"getAuthType__descr","Name of the authentication scheme used to protect the servlet"},

  {"getAverageActiveRequests__descr","Get average requests active during this request"},

  {"getBlockedSeconds__descr","Time request thread spent in BLOCKED state; -1 unless ThreadContentionMonitoringEnabled is set"},

  {"getElapsedCpuSeconds__descr","Elapsed CPU time of request thread during request"},

  {"getElapsedProcessCpuSeconds__descr","Elapsed CPU time of overall servlet engine process during request"},

  {"getElapsedSeconds__descr","Elapsed time of request"},

  {"getElapsedUserSeconds__descr","Elapsed CPU time executing in user mode for request thread during request"},

  {"getExceptionClass__descr","Class name of exception thrown by request"},

  {"getExceptionMessage__descr","Message of exception thrown by request"},

  {"getExceptionStackTrace__descr","Stack trace of exception thrown by request"},

  {"getIECalls__descr","IE calls recorded as occuring from request thread during request"},

  {"getIEElapsedSeconds__descr","Elapsed time of IE calls recorded as occuring from request thread during request"},

  {"getId__descr","Reference id of request"},

  {"getJNDICalls__descr","JNDI calls recorded as occuring from request thread during request"},

  {"getJNDIElapsedSeconds__descr","Elapsed time of JNDI calls recorded as occuring from request thread during request"},

  {"getMethod__descr","Name of the HTTP method with which this request was made"},

  {"getPercentageOfElapsedTimeInIE__descr","Percentage of elapsed request time spent in IE calls"},

  {"getPercentageOfElapsedTimeInJNDI__descr","Percentage of elapsed request time spent in JNDI calls"},

  {"getPercentageOfElapsedTimeInRMI__descr","Percentage of elapsed request time spent in RMI calls"},

  {"getPercentageOfElapsedTimeInSOAP__descr","Percentage of elapsed request time spent in SOAP calls"},

  {"getPercentageOfProcessCpuTime__descr","Request CPU time as a percent of servlet engine process during request timeframe"},

  {"getPercentageOfTotalCpuTime__descr","Request CPU time as a percent of overall during request timeframe"},

  {"getProcessPercentageOfTotalCpuTime__descr","Servlet engine process CPU time as a percent of overall during request timeframe"},

  {"getProtocol__descr","Name and version of the protocol the request uses"},

  {"getQueryString__descr","Query string that is contained in the request URL after the path"},

  {"getRMICalls__descr","RMI calls recorded as occuring from request thread during request"},

  {"getRMIElapsedSeconds__descr","Elapsed time of RMI calls recorded as occuring from request thread during request"},

  {"getRemoteAddr__descr","Internet Protocol (IP) address of the client that sent the request"},

  {"getRemoteUser__descr","Login of the user making this request, if the user has been authenticated"},

  {"getRequestHeaders__descr","HTTP request headers"},

  {"getRequestParameters__descr","HTTP request parameters (contained in the query string and/or posted form data)"},

  {"getRequestURI__descr","Part of this request's URL from the protocol name up to the query string in the first line of the HTTP request"},

  {"getRequestedSessionId__descr","Session ID specified by the client; may not be the same as the ID of the actual session in use"},

  {"getResponseContentLength__descr","Length of the content body in the response according to the HTTP Content-Length header or -1 if not set"},

  {"getResponseContentType__descr","Content type of the response being sent to the client according to Content-Type header, if set"},

  {"getSOAPCalls__descr","SOAP calls recorded as occuring from request thread during request"},

  {"getSOAPElapsedSeconds__descr","Elapsed time of SOAP calls recorded as occuring from request thread during request"},

  {"getSessionId__descr","ID of session actually in use"},

  {"getStartTime__descr","Time application code started process request"},

  {"getStatusCode__descr","HTTP status code returned; -1 if not known"},

  {"getStatusMessage__descr","HTTP response status message"},

  {"getThreadId__descr","Id of the thread in which the request is running"},

  {"getThreadName__descr","Name of the thread in which the request is running"},

  {"getWaitedSeconds__descr","Time request thread spent in either WAITING or TIMED_WAITING state; -1 unless ThreadContentionMonitoringEnabled is set"},

  {"interrupt__descr","If the request is not completed, interrupts its thread. WARNING: This is a somewhat drastic operation which may have side-effects."},

  {"isCompleted__descr","Whether request has been completed (with or without error)"},

  {"isError__descr","Whether the request generated an error status code"},

  {"isRequestedSessionIdValid__descr","Whether the requested session ID is still valid"}

  };



  /**
   *Returns the contents object array associated with this RequestMBeanResource_zh_CN.
   *@return Object[][]
   */
  @Override
  public Object[][] getContents()
  {
    // Returns the same static array on every call rather than a copy, and each row must stay a
    // two-element {String key, value} pair for ListResourceBundle to read it. A key missing from
    // the table makes handleGetObject return null, which lets getObject consult the parent bundle
    // instead.
    return contents;
  }





  }
