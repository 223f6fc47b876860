/*
 * Supplies the zh_CN key/value texts for the wt.servlet.SessionMBeanResource bundle family,
 * describing one session's values and its operations, which ListResourceBundle reads through
 * getContents.
 */
package wt.servlet;

import java.util.ListResourceBundle;

/**
 * Among the members described, only setMaxInactiveSeconds(int) takes an argument, so it alone has
 * typed keys: "setMaxInactiveSeconds__int__descr" and a zero-indexed "param_0__name" entry. Its
 * text matches that of the reader key "getMaxInactiveSeconds__descr".
 */
public class SessionMBeanResource_zh_CN extends ListResourceBundle {



  /**
   *The module  contents strings.
   */
  static final Object[][] contents = new Object[][] {

  {"SessionMBean__descr","Detailed information related to a single servlet engine session."},

  {"estimateAttributeSizes__descr","Estimates the memory size (in bytes) of session attributes by performing Java serialization of those attributes; in instances where an attribute cannot be serialized -1 is returned."},

  {"estimateTotalSize__descr","Estimates the total memory size (in bytes) of a session by serializing it."},

  {"getAttributeNames__descr","Session attribute names"},

  {"getCreationTime__descr","Time at which session was created"},

  {"getId__descr","Session id"},

  {"getLastAccessedTime__descr","Last time at which session was accessed"},

  {"getMaxInactiveSeconds__descr","Maximum time interval, in seconds, that the servlet container will keep this session open between client accesses"},

  {"getRemoteUser__descr","The name of the remote user, if known"},

  {"getSessionDurationSeconds__descr","Duration of session in seconds"},

  {"invalidate__descr","Invalidates this session then unbinds any objects bound to it"},

  {"isNew__descr","Whether or not the client either does not know about the session or has chosen not to join the session"},

  {"setMaxInactiveSeconds__int__descr","Maximum time interval, in seconds, that the servlet container will keep this session open between client accesses"},

  {"setMaxInactiveSeconds__int__param_0__name","maxInactiveSeconds"}

  };



  /**
   *Returns the contents object array associated with this SessionMBeanResource_zh_CN.
   *@return Object[][]
   */
  @Override
  public Object[][] getContents()
  {
    // Returns the same static array on every call, and absent keys resolve through the parent
    // bundle.
    return contents;
  }





  }
