/*
 * Client-side RMI proxy for the method server that forwards every MethodServer and ManagedServer
 * call through the RemoteRef given at construction. The static initializer looks up the four
 * interface Method objects by name once. Each method passes its Method, its arguments and a fixed
 * long hash to ref.invoke. Runtime, remote and declared checked exceptions are rethrown unchanged,
 * and any other checked exception is wrapped in UnexpectedException.
 */
package wt.method;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import wt.manager.ManagedServer;

public final class MethodServerImpl_Stub extends RemoteStub
    implements MethodServer, ManagedServer, Remote {
  private static final long serialVersionUID = 2;

  private static Method $method_getInfo_0;

  private static Method $method_invoke_1;

  private static Method $method_ping_2;

  private static Method $method_stop_3;

  /**
   * Class caches filled lazily by the static initializer so each interface is loaded by name only
   * once.
   */
  static Class methodServerClass;

  static Class methodArgsClass;

  static Class managedServerClass;

  static {
    // A missing method fails class loading with NoSuchMethodError; a missing class fails through
    // classForName with NoClassDefFoundError.
    try {
      $method_getInfo_0 = (methodServerClass != null ? methodServerClass
          : (methodServerClass = classForName("wt.method.MethodServer"))).getMethod("getInfo");
      $method_invoke_1 =
          (methodServerClass != null ? methodServerClass
              : (methodServerClass = classForName("wt.method.MethodServer"))).getMethod("invoke",
                  new Class[] {methodArgsClass != null ? methodArgsClass
                      : (methodArgsClass = classForName("wt.method.MethodArgs"))});
      $method_ping_2 = (managedServerClass != null ? managedServerClass
          : (managedServerClass = classForName("wt.manager.ManagedServer"))).getMethod("ping");
      $method_stop_3 = (managedServerClass != null ? managedServerClass
          : (managedServerClass = classForName("wt.manager.ManagedServer"))).getMethod("stop");
    } catch (NoSuchMethodException e) {
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }

  // constructors
  public MethodServerImpl_Stub(RemoteRef ref) {
    super(ref);
  }

  /**
   * Converts the checked ClassNotFoundException into an Error so it can be thrown from a static
   * initializer.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // methods from remote interfaces

  /* from wt.method.MethodServer */
  public MethodServerInfo getInfo() throws RemoteException {
    try {
      // Null arguments because getInfo takes none; the long identifies the operation to the RMI
      // runtime.
      return (MethodServerInfo) ref.invoke(this, $method_getInfo_0, null, 8602352046483765466L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /* from wt.method.MethodServer */
  public MethodResult invoke(MethodArgs $param_MethodArgs_1) throws ClassNotFoundException,
      NoSuchMethodException, RemoteException, ServerLoadException {
    try {
      // The single MethodArgs parameter travels as a one-element argument array.
      return (MethodResult) ref.invoke(this, $method_invoke_1, new Object[] {$param_MethodArgs_1},
          -5443164564393473690L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (ClassNotFoundException e) {
      // Each checked exception declared by MethodServer.invoke passes through unchanged; only
      // undeclared ones reach the UnexpectedException wrapper.
      throw e;
    } catch (NoSuchMethodException e) {
      throw e;
    } catch (ServerLoadException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /* from wt.manager.ManagedServer */
  public void ping() throws RemoteException {
    try {
      // The returned value is discarded because ping is void.
      ref.invoke(this, $method_ping_2, null, 5866401369815527589L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /* from wt.manager.ManagedServer */
  public void stop() throws RemoteException {
    try {
      // Forwards a stop request to the remote server; as elsewhere, undeclared checked exceptions
      // become UnexpectedException.
      ref.invoke(this, $method_stop_3, null, -2856118408655404442L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
}
