/*
 * Holds the zh_CN key/value texts for the wt.servlet.RequestSetMBeanResource bundle family,
 * covering a set of requests, its aggregate figures and its removal operations. getContents passes
 * the table to ListResourceBundle, which looks keys up by exact match.
 */
package wt.servlet;

import java.util.ListResourceBundle;

/**
 * None of the members described here take parameters, so every key is just a member name plus
 * "__descr", for example "getRequestCount__descr".
 */
public class RequestSetMBeanResource_zh_CN extends ListResourceBundle {



  /**
   *The module  contents strings.
   */
  static final Object[][] contents = new Object[][] {

  {"RequestSetMBean__descr","Set of servlet requests and aggregate data thereon"},

  {"getAverageRequestCpuSeconds__descr","Average CPU seconds consumed by each request"},

  {"getAverageRequestSeconds__descr","Average requests duration in seconds"},

  {"getCompletedRequestCount__descr","Number of completed requests in this set"},

  {"getCreationTime__descr","Time at which this request set was created."},

  {"getErrorCount__descr","Number of requests in this set that encountered an error"},

  {"getId__descr","Id of request set; unique within a ServletRequestMonitorMBean"},

  {"getLongestRequestCpuSeconds__descr","Most CPU seconds consumed by any request"},

  {"getLongestRequestSeconds__descr","Longest request duration in seconds"},

  {"getRemoteUsers__descr","Remote users of the requests"},

  {"getRequestCount__descr","Number of requests in this set"},

  {"getRequestIdsByCpuTime__descr","List of request ids in order of decreasing CPU time"},

  {"getRequestIdsByPercentageCpuTime__descr","List of request ids in order of decreasing percentage CPU time consumed"},

  {"getRequestIdsByRequestTime__descr","List of request ids in order of decreasing request duration"},

  {"getRequestURIs__descr","Request URIs of the requests"},

  {"removeCompletedRequests__descr","Remove all completed requests from the set"},

  {"remove__descr","Remove this request set"}

  };



  /**
   *Returns the contents object array associated with this RequestSetMBeanResource_zh_CN.
   *@return Object[][]
   */
  @Override
  public Object[][] getContents()
  {
    // Returns the same static array on every call, and a key not in it falls through to the parent
    // bundle.
    return contents;
  }





  }
