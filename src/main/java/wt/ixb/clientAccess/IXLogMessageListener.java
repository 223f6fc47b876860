/*
 * Callback that receives log messages one at a time; implementations may throw any Exception.
 */
package wt.ixb.clientAccess;

public abstract interface IXLogMessageListener
{
  public abstract void addMessage(String message)
    throws Exception;
}
