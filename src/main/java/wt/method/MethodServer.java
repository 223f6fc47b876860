package wt.method;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Enables remote method invocation via RMI.
 */
public interface MethodServer extends Remote {
  public static final String SERVER_NAME = "MethodServer";

  /**
   * Returns the server information object.
   */
  MethodServerInfo getInfo() throws RemoteException;

  /**
   * Invoke a method specified by MethodArgs.
   */
  MethodResult invoke(MethodArgs methodArgs) throws RemoteException,
      ClassNotFoundException, NoSuchMethodException, ServerLoadException;
}
