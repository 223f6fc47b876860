/*
 * Client-side proxy for the master server manager that turns each ServerManager call into one
 * remote invocation through the RemoteRef `ref` inherited from RemoteStub. A static initializer
 * resolves one reflective Method per remote operation when the class loads. Each method packs its
 * arguments into an Object array and passes it to `ref.invoke` together with that Method and a
 * fixed long hash that identifies the operation. It then casts the returned Object to the declared
 * type. Runtime and remote exceptions reach the caller unchanged. Other checked exceptions are
 * wrapped, except in the two getServer overloads, which declare Exception.
 */
package wt.manager;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Vector;

public final class ServerManagerImpl$MasterServerManagerImpl_Stub
extends RemoteStub
    implements ServerManager, Remote
{
    /**
     * Serialized stubs are only compatible with a class that declares this same version number.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * One Method per remote operation, filled in by the static block. The overloads of getServer
     * and reportDeadServer each get their own field because the remote side tells them apart by
     * parameter list.
     */
    private static Method $method_getAllServers_0;
    private static Method $method_getInfo_1;
    private static Method $method_getMaster_2;
    private static Method $method_getNextServer_3;
    private static Method $method_getServer_4;
    private static Method $method_getServer_5;
    private static Method $method_isMaster_6;
    private static Method $method_ping_7;
    private static Method $method_registerServer_8;
    private static Method $method_reportDeadServer_9;
    private static Method $method_reportDeadServer_10;
    private static Method $method_stop_11;
    private static Method $method_stopAllServers_12;
    /**
     * Class caches used by the ternaries in the static block, so each class name is passed to
     * `$class` at most once while the Method lookups run.
     */
    static Class $class$wt$manager$ServerManager;
    static Class $class$java$lang$String;
    static Class $class$java$rmi$Remote;
    static Class $class$java$lang$Exception;
    
    static {
	// All lookups share one try block, so a single missing method fails initialization of the
	// whole stub.
	try {
	    $method_getAllServers_0 = (($class$wt$manager$ServerManager != null)?$class$wt$manager$ServerManager:($class$wt$manager$ServerManager = $class("wt.manager.ServerManager"))).getMethod(
	     "getAllServers",
	     new Class<?>[] {
		(($class$java$lang$String != null)?$class$java$lang$String
		 :($class$java$lang$String = $class("java.lang.String")))
	    });
	    // An empty parameter array selects the no-argument getInfo.
	    $method_getInfo_1 = (($class$wt$manager$ServerManager != null)?$class$wt$manager$ServerManager
				 :($class$wt$manager$ServerManager = $class("wt.manager.ServerManager"))).getMethod(
				  "getInfo",
				  new Class<?>[] {
				 });
	    // getMaster is looked up with a ServerManager parameter, matching the signature of the
	    // getMaster method below.
	    $method_getMaster_2 =
	    (($class$wt$manager$ServerManager != null)?$class$wt$manager$ServerManager
	     :($class$wt$manager$ServerManager = $class("wt.manager.ServerManager"))).getMethod(
									       "getMaster",
	     new Class<?>[] {
		(($class$wt$manager$ServerManager != null)?$class$wt$manager$ServerManager
		 :($class$wt$manager$ServerManager
			 = $class("wt.manager.ServerManager")))
	    });
	    $method_getNextServer_3 =
	    (($class$wt$manager$ServerManager != null)?$class$wt$manager$ServerManager
	     :($class$wt$manager$ServerManager = $class("wt.manager.ServerManager"))).getMethod(
									       "getNextServer",
	     new Class<?>[] {
		(($class$java$lang$String != null)?$class$java$lang$String
		 :($class$java$lang$String = $class("java.lang.String"))),
		(($class$java$rmi$Remote != null)?$class$java$rmi$Remote
		 :($class$java$rmi$Remote = $class("java.rmi.Remote")))
	    });
	    $method_getServer_4 =
	    (($class$wt$manager$ServerManager != null)?$class$wt$manager$ServerManager
	     :($class$wt$manager$ServerManager = $class("wt.manager.ServerManager"))).getMethod(
									       "getServer",
	     new Class<?>[] {
		(($class$java$lang$String != null)?$class$java$lang$String
		 :($class$java$lang$String = $class("java.lang.String")))
	    });
	    // Integer.TYPE is the primitive int class, so this matches getServer(String, int) rather
	    // than an overload that takes an Integer object.
	    $method_getServer_5 =
	    (($class$wt$manager$ServerManager != null)?$class$wt$manager$ServerManager
	     :($class$wt$manager$ServerManager = $class("wt.manager.ServerManager"))).getMethod(
									       "getServer",
	     new Class<?>[] {
		(($class$java$lang$String != null)?$class$java$lang$String
		 :($class$java$lang$String = $class("java.lang.String"))),
		Integer.TYPE
	    });
	    $method_isMaster_6 =
	    (($class$wt$manager$ServerManager != null)?$class$wt$manager$ServerManager
	     :($class$wt$manager$ServerManager = $class("wt.manager.ServerManager"))).getMethod(
									       "isMaster",
	     new Class<?>[] {
	    });
	    $method_ping_7 = (($class$wt$manager$ServerManager != null)?$class$wt$manager$ServerManager
			      :($class$wt$manager$ServerManager
				   = $class("wt.manager.ServerManager"))).getMethod
				  (
				   "ping",
				   new Class<?>[] {
				  });
	    $method_registerServer_8 =
	    (($class$wt$manager$ServerManager != null)?$class$wt$manager$ServerManager
	     :($class$wt$manager$ServerManager = $class("wt.manager.ServerManager"))).getMethod(
									       "registerServer",
	     new Class<?>[] {
		(($class$java$lang$String != null)?$class$java$lang$String
		 :($class$java$lang$String = $class("java.lang.String"))),
		(($class$java$rmi$Remote != null)?$class$java$rmi$Remote
		 :($class$java$rmi$Remote = $class("java.rmi.Remote")))
	    });
	    $method_reportDeadServer_9 =
	    (($class$wt$manager$ServerManager != null)?$class$wt$manager$ServerManager
	     :($class$wt$manager$ServerManager = $class("wt.manager.ServerManager"))).getMethod(
									       "reportDeadServer",
	     new Class<?>[] {
		(($class$java$lang$String != null)?$class$java$lang$String
		 :($class$java$lang$String = $class("java.lang.String"))),
		(($class$java$rmi$Remote != null)?$class$java$rmi$Remote
		 :($class$java$rmi$Remote = $class("java.rmi.Remote")))
	    });
	    // A third parameter of type Exception distinguishes this reportDeadServer from the
	    // two-argument one above.
	    $method_reportDeadServer_10 =
	    (($class$wt$manager$ServerManager != null)?$class$wt$manager$ServerManager
	     :($class$wt$manager$ServerManager = $class("wt.manager.ServerManager"))).getMethod(
									       "reportDeadServer",
	     new Class<?>[] {
		(($class$java$lang$String != null)?$class$java$lang$String
		 :($class$java$lang$String = $class("java.lang.String"))),
		(($class$java$rmi$Remote != null)?$class$java$rmi$Remote
		 :($class$java$rmi$Remote = $class("java.rmi.Remote"))),
		(($class$java$lang$Exception != null)?$class$java$lang$Exception
		 :($class$java$lang$Exception
		      = $class("java.lang.Exception")))
	    });
	    $method_stop_11 = (($class$wt$manager$ServerManager != null)?$class$wt$manager$ServerManager
			       :($class$wt$manager$ServerManager
				    = $class("wt.manager.ServerManager"))).getMethod
				   (
				    "stop",
				    new Class<?>[] {
				   });
	    $method_stopAllServers_12 =
	    (($class$wt$manager$ServerManager != null)?$class$wt$manager$ServerManager
	     :($class$wt$manager$ServerManager = $class("wt.manager.ServerManager"))).getMethod(
									       "stopAllServers",
	     new Class<?>[] {
	    });
	} catch (NoSuchMethodException e) {
	    // A static initializer cannot throw a checked exception, so a missing method becomes an
	    // Error and the class fails to initialize.
	    throw new NoSuchMethodError(
				   "stub class initialization failed");
	}
    }
    
    /**
     * RemoteStub keeps this reference in the protected field `ref`, which every method below uses
     * for its call.
     */
    public ServerManagerImpl$MasterServerManagerImpl_Stub(RemoteRef remoteRef)
    {
	super(remoteRef);
    }
    
    /**
     * Loads a class by name and converts ClassNotFoundException into NoClassDefFoundError, which
     * is unchecked and can therefore escape the static block.
     */
    static Class $class(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
    
    public Vector getAllServers(String serviceName)
	throws RemoteException
    {
	try {
	    Object result
		= ref.invoke(this, $method_getAllServers_0,
			     new Object[] { serviceName }, -754424995206026301L);
	    // Whatever the remote method returned is cast here; a value of another type would raise
	    // ClassCastException.
	    return (Vector) result;
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception exception) {
	    // Only checked exceptions other than RemoteException reach this catch. UnexpectedException
	    // is itself a RemoteException, so this method still throws only what it declares.
	    throw (new UnexpectedException("undeclared checked exception",
					   exception));
	}
    }
    
    public ServerManagerInfo getInfo()
	throws RemoteException
    {
	try {
	    Object result
		= ref.invoke(this, $method_getInfo_1, null, 5639289009742125306L);
	    return (ServerManagerInfo) result;
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception exception) {
	    throw (new UnexpectedException("undeclared checked exception",
					   exception));
	}
    }
    
    public ServerManager getMaster(ServerManager clientMaster)
	throws RemoteException
    {
	try {
	    Object result
		= ref.invoke(this, $method_getMaster_2,
			     new Object[] { clientMaster }, 1771321774899333859L);
	    return (ServerManager) result;
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception exception) {
	    throw (new UnexpectedException("undeclared checked exception",
					   exception));
	}
    }
    
    public Remote getNextServer(String serviceName, Remote server)
	throws RemoteException
    {
	try {
	    Object result
		= ref.invoke(this, $method_getNextServer_3,
			     new Object[] { serviceName, server }, 8126507359111568691L);
	    return (Remote) result;
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception exception) {
	    throw (new UnexpectedException("undeclared checked exception",
					   exception));
	}
    }
    
    /**
     * This overload declares Exception, so the final catch rethrows a checked failure from the
     * remote getServer unchanged instead of wrapping it.
     */
    public Remote getServer(String serviceName)
	throws Exception, RemoteException
    {
	try {
	    Object result
		= ref.invoke(this, $method_getServer_4,
			     new Object[] { serviceName }, -2434599551908469714L);
	    return (Remote) result;
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception exception) {
	    throw exception;
	}
    }
    
    public Remote getServer(String serviceName, int minCount) throws Exception,
							  RemoteException {
	try {
	    Object result
		= ref.invoke(this, $method_getServer_5, new Object[]
			     { serviceName, new Integer(minCount) },
			     7854848378402108851L);
	    return (Remote) result;
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception exception) {
	    throw exception;
	}
    }
    
    public boolean isMaster() throws RemoteException {
	try {
	    Object result
		= ref.invoke(this, $method_isMaster_6, null, -4906688398046001674L);
	    // A remote boolean result arrives as a Boolean and is unboxed here.
	    return ((Boolean) result).booleanValue();
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception exception) {
	    throw (new UnexpectedException("undeclared checked exception",
					   exception));
	}
    }
    
    public void ping() throws RemoteException {
	try {
	    // The result of a void call is discarded. The call returns normally only if the remote
	    // invocation completed without error.
	    ref.invoke(this, $method_ping_7, null, 5866401369815527589L);
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception exception) {
	    throw (new UnexpectedException("undeclared checked exception",
					   exception));
	}
    }
    
    public void registerServer(String serviceName, Remote server)
	throws RemoteException
    {
	try {
	    // The service name and server reference are sent in this order, matching the
	    // registerServer(String, Remote) Method.
	    ref.invoke(this, $method_registerServer_8,
		       new Object[] { serviceName, server }, 3201093804221076772L);
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception exception) {
	    throw (new UnexpectedException("undeclared checked exception",
					   exception));
	}
    }
    
    public void reportDeadServer(String serviceName, Remote server)
	throws RemoteException
    {
	try {
	    ref.invoke(this, $method_reportDeadServer_9,
		       new Object[] { serviceName, server }, 3384959465693842268L);
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception exception) {
	    throw (new UnexpectedException("undeclared checked exception",
					   exception));
	}
    }
    
    public void reportDeadServer(String serviceName, Remote server,
				 Exception reportedException)
	throws RemoteException {
	try {
	    // Three arguments, including the reported exception, select the three-parameter
	    // reportDeadServer.
	    ref.invoke(this, $method_reportDeadServer_10, new Object[]
		       { serviceName, server, reportedException },
		       -7867001230762254666L);
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception exception) {
	    throw (new UnexpectedException("undeclared checked exception",
					   exception));
	}
    }
    
    public void stop() throws RemoteException {
	try {
	    ref.invoke(this, $method_stop_11, null, -2856118408655404442L);
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception exception) {
	    throw (new UnexpectedException("undeclared checked exception",
					   exception));
	}
    }
    
    public void stopAllServers() throws RemoteException {
	try {
	    // Like stop, this sends no arguments.
	    ref.invoke(this, $method_stopAllServers_12, null, 6049477656327655635L);
	} catch (RuntimeException runtimeException) {
	    throw runtimeException;
	} catch (RemoteException remoteException) {
	    throw remoteException;
	} catch (Exception exception) {
	    throw (new UnexpectedException("undeclared checked exception",
					   exception));
	}
    }
}
