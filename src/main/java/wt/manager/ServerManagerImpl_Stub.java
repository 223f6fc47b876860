/*
 * Client-side proxy for the ServerManager remote interface. Each interface method packs its
 * arguments into an Object array and passes them, with a reflected Method and a fixed long hash,
 * to the RemoteRef given at construction. It then casts the returned Object back to the declared
 * type. The static initializer resolves all thirteen Method objects once, through load(), before
 * any call can run, so a mismatch with the interface fails class initialization rather than a
 * later call. Most methods pass RuntimeException and RemoteException through and wrap any other
 * exception in UnexpectedException; the two getServer overloads have no such handling and let
 * everything propagate.
 */
package wt.manager;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteStub;
import java.util.Vector;

/**
 * Final, and extends RemoteStub, so an instance is a serializable reference that stands in for the
 * remote object; callers reach it through ServerManager or Remote.
 */
public final class ServerManagerImpl_Stub extends RemoteStub
   implements ServerManager, Remote
{
   /**
    * Pins the serialized form's version, since RemoteStub instances are Serializable and travel
    * between JVMs.
    */
   private static final long serialVersionUID = 2;
   /**
    * Reflected interface methods, one per remote operation, shared by every stub instance; the
    * numeric suffix keeps overloads such as getServer and reportDeadServer apart.
    */
   private static java.lang.reflect.Method $method_getAllServers_0;
   private static java.lang.reflect.Method $method_getInfo_1;
   private static java.lang.reflect.Method $method_getMaster_2;
   private static java.lang.reflect.Method $method_getNextServer_3;
   private static java.lang.reflect.Method $method_getServer_4;
   private static java.lang.reflect.Method $method_getServer_5;
   private static java.lang.reflect.Method $method_isMaster_6;
   private static java.lang.reflect.Method $method_ping_7;
   private static java.lang.reflect.Method $method_registerServer_8;
   private static java.lang.reflect.Method $method_reportDeadServer_9;
   private static java.lang.reflect.Method $method_reportDeadServer_10;
   private static java.lang.reflect.Method $method_stop_11;
   private static java.lang.reflect.Method $method_stopAllServers_12;
   /**
    * Class caches filled on first use: each getMethod argument below checks its field and calls
    * load only while the field is still null, so each class name is resolved at most once.
    */
   static Class class$wt$manager$ServerManager;
   static Class class$java$lang$String;
   static Class class$java$rmi$Remote;
   static Class class$java$lang$Exception;

   static  {
      // If ServerManager lacks any of these signatures, the NoSuchMethodException becomes
      // NoSuchMethodError, which aborts class initialization so no stub with null Method fields
      // can be built.
      try  {
         $method_getAllServers_0= (class$wt$manager$ServerManager != null ? class$wt$manager$ServerManager : 
         (class$wt$manager$ServerManager= load("wt.manager.ServerManager"))).getMethod("getAllServers", 
         (class$java$lang$String != null ? class$java$lang$String : 
         (class$java$lang$String= load("java.lang.String"))));
         // An empty Class array selects the no-argument overload; isMaster, ping, stop and
         // stopAllServers are resolved the same way.
         $method_getInfo_1= (class$wt$manager$ServerManager != null ? class$wt$manager$ServerManager : 
         (class$wt$manager$ServerManager= load("wt.manager.ServerManager"))).getMethod("getInfo", new Class[0]);
         $method_getMaster_2= (class$wt$manager$ServerManager != null ? class$wt$manager$ServerManager : 
         (class$wt$manager$ServerManager= load("wt.manager.ServerManager"))).getMethod("getMaster", 
         (class$wt$manager$ServerManager != null ? class$wt$manager$ServerManager : 
         (class$wt$manager$ServerManager= load("wt.manager.ServerManager"))));
         $method_getNextServer_3= (class$wt$manager$ServerManager != null ? class$wt$manager$ServerManager : 
         (class$wt$manager$ServerManager= load("wt.manager.ServerManager"))).getMethod("getNextServer", 
         (class$java$lang$String != null ? class$java$lang$String : 
         (class$java$lang$String= load("java.lang.String"))), 
         (class$java$rmi$Remote != null ? class$java$rmi$Remote : 
         (class$java$rmi$Remote= load("java.rmi.Remote"))));
         $method_getServer_4= (class$wt$manager$ServerManager != null ? class$wt$manager$ServerManager : 
         (class$wt$manager$ServerManager= load("wt.manager.ServerManager"))).getMethod("getServer", 
         (class$java$lang$String != null ? class$java$lang$String : 
         (class$java$lang$String= load("java.lang.String"))));
         // Integer.TYPE is the primitive int class, so this selects getServer(String, int), not
         // the one-argument form resolved just above.
         $method_getServer_5= (class$wt$manager$ServerManager != null ? class$wt$manager$ServerManager : 
         (class$wt$manager$ServerManager= load("wt.manager.ServerManager"))).getMethod("getServer", 
         (class$java$lang$String != null ? class$java$lang$String : 
         (class$java$lang$String= load("java.lang.String"))), 
         Integer.TYPE);
         $method_isMaster_6= (class$wt$manager$ServerManager != null ? class$wt$manager$ServerManager : 
         (class$wt$manager$ServerManager= load("wt.manager.ServerManager"))).getMethod("isMaster", new Class[0]);
         $method_ping_7= (class$wt$manager$ServerManager != null ? class$wt$manager$ServerManager : 
         (class$wt$manager$ServerManager= load("wt.manager.ServerManager"))).getMethod("ping", new Class[0]);
         $method_registerServer_8= (class$wt$manager$ServerManager != null ? class$wt$manager$ServerManager : 
         (class$wt$manager$ServerManager= load("wt.manager.ServerManager"))).getMethod("registerServer", 
         (class$java$lang$String != null ? class$java$lang$String : 
         (class$java$lang$String= load("java.lang.String"))), 
         (class$java$rmi$Remote != null ? class$java$rmi$Remote : 
         (class$java$rmi$Remote= load("java.rmi.Remote"))));
         $method_reportDeadServer_9= (class$wt$manager$ServerManager != null ? class$wt$manager$ServerManager : 
         (class$wt$manager$ServerManager= load("wt.manager.ServerManager"))).getMethod("reportDeadServer", 
         (class$java$lang$String != null ? class$java$lang$String : 
         (class$java$lang$String= load("java.lang.String"))), 
         (class$java$rmi$Remote != null ? class$java$rmi$Remote : 
         (class$java$rmi$Remote= load("java.rmi.Remote"))));
         // The three-parameter reportDeadServer gets its own Method, separate from the
         // two-parameter one, and each overload is later sent with its own hash.
         $method_reportDeadServer_10= (class$wt$manager$ServerManager != null ? class$wt$manager$ServerManager : 
         (class$wt$manager$ServerManager= load("wt.manager.ServerManager"))).getMethod("reportDeadServer", 
         (class$java$lang$String != null ? class$java$lang$String : 
         (class$java$lang$String= load("java.lang.String"))), 
         (class$java$rmi$Remote != null ? class$java$rmi$Remote : 
         (class$java$rmi$Remote= load("java.rmi.Remote"))), 
         (class$java$lang$Exception != null ? class$java$lang$Exception : 
         (class$java$lang$Exception= load("java.lang.Exception"))));
         $method_stop_11= (class$wt$manager$ServerManager != null ? class$wt$manager$ServerManager : 
         (class$wt$manager$ServerManager= load("wt.manager.ServerManager"))).getMethod("stop", new Class[0]);
         $method_stopAllServers_12= (class$wt$manager$ServerManager != null ? class$wt$manager$ServerManager : 
         (class$wt$manager$ServerManager= load("wt.manager.ServerManager"))).getMethod("stopAllServers", 
         new Class[0]);


      } 
 catch ( NoSuchMethodException e )  {
         throw new NoSuchMethodError("stub class initialization failed");

      }

   }

// constructors
   public ServerManagerImpl_Stub(java.rmi.server.RemoteRef ref)  {
      // RemoteStub keeps this reference in the inherited ref field, and every remote call below
      // goes through it.
      super(ref);
   }

// methods from remote interfaces
// implementation of getAllServers(String)
   public Vector getAllServers(String $param_String_1)
       throws RemoteException
   {
      try  {
         // Arguments go into the array in declaration order; the long is the method hash that
         // RemoteRef.invoke takes to identify the operation.
         Object $result= ref.invoke(this, $method_getAllServers_0, 
         new Object[] {
   $param_String_1
}, -754424995206026301L);
         // The cast expects a Vector; a null result passes the cast unchanged.
         return ((Vector) $result);

      } 
 catch ( RuntimeException e )  {
         // RuntimeException is caught before Exception so unchecked failures propagate unchanged
         // instead of being wrapped.
         throw e;

      } 
 catch ( RemoteException e )  {
         // RemoteException is declared by the interface method, so it is rethrown as is.
         throw e;

      } 
 catch ( Exception e )  {
         // Any other checked exception is not declared by this method, so it is wrapped in
         // UnexpectedException, itself a RemoteException, with the original kept as its cause.
         throw new UnexpectedException("undeclared checked exception", e);

      }

   }

// implementation of getInfo()
   public ServerManagerInfo getInfo()
       throws RemoteException
   {
      try  {
         // A null argument array is passed for methods that take no parameters.
         Object $result= ref.invoke(this, $method_getInfo_1, null, 5639289009742125306L);
         // The returned object must be a ServerManagerInfo or null, or the cast throws
         // ClassCastException, which the first catch rethrows.
         return ((ServerManagerInfo) $result);

      } 
 catch ( RuntimeException e )  {
         throw e;

      } 
 catch ( RemoteException e )  {
         throw e;

      } 
 catch ( Exception e )  {
         throw new UnexpectedException("undeclared checked exception", e);

      }

   }

// implementation of getMaster(ServerManager)
   public ServerManager getMaster(ServerManager $param_ServerManager_1)
       throws RemoteException
   {
      try  {
         // The ServerManager argument is marshalled like any other parameter; if it is a remote
         // object, the receiver gets a remote reference to it rather than a copy.
         Object $result= ref.invoke(this, $method_getMaster_2, 
         new Object[] {
   $param_ServerManager_1
}, 1771321774899333859L);
         return ((ServerManager) $result);

      } 
 catch ( RuntimeException e )  {
         throw e;

      } 
 catch ( RemoteException e )  {
         throw e;

      } 
 catch ( Exception e )  {
         throw new UnexpectedException("undeclared checked exception", e);

      }

   }

// implementation of getNextServer(String, Remote)
   public Remote getNextServer(String $param_String_1, Remote $param_Remote_2)
       throws RemoteException
   {
      try  {
         // Both the name and the Remote argument are sent in that order, matching the String,
         // Remote signature resolved in the static initializer.
         Object $result= ref.invoke(this, $method_getNextServer_3, 
         new Object[] {
   $param_String_1, $param_Remote_2
}, 8126507359111568691L);
         return ((Remote) $result);

      } 
 catch ( RuntimeException e )  {
         throw e;

      } 
 catch ( RemoteException e )  {
         throw e;

      } 
 catch ( Exception e )  {
         throw new UnexpectedException("undeclared checked exception", e);

      }

   }

// implementation of getServer(String)
   public Remote getServer(String $param_String_1)
       throws java.lang.Exception, RemoteException
   {
      // There is no try block here because getServer declares Exception, so every failure from
      // invoke, checked or not, reaches the caller unwrapped.
      Object $result= ref.invoke(this, $method_getServer_4, 
      new Object[] {
   $param_String_1
}, -2434599551908469714L);
      return ((Remote) $result);

   }

// implementation of getServer(String, int)
   public Remote getServer(String $param_String_1, int $param_int_2)
       throws java.lang.Exception, RemoteException
   {
      // The int is boxed into an Integer because invoke takes only an Object array.
      Object $result= ref.invoke(this, $method_getServer_5, 
      new Object[] {
   $param_String_1, new Integer($param_int_2)
}, 7854848378402108851L);
      return ((Remote) $result);

   }

// implementation of isMaster()
   public boolean isMaster()
       throws RemoteException
   {
      try  {
         Object $result= ref.invoke(this, $method_isMaster_6, null, -4906688398046001674L);
         // The boolean result arrives as a Boolean and is unboxed here.
         return ((Boolean) $result).booleanValue();

      } 
 catch ( RuntimeException e )  {
         throw e;

      } 
 catch ( RemoteException e )  {
         throw e;

      } 
 catch ( Exception e )  {
         throw new UnexpectedException("undeclared checked exception", e);

      }

   }

// implementation of ping()
   public void ping()
       throws RemoteException
   {
      try  {
         // For void methods the result of invoke is ignored; a normal return means the call
         // completed without an exception.
         ref.invoke(this, $method_ping_7, null, 5866401369815527589L);

      } 
 catch ( RuntimeException e )  {
         throw e;

      } 
 catch ( RemoteException e )  {
         throw e;

      } 
 catch ( Exception e )  {
         throw new UnexpectedException("undeclared checked exception", e);

      }

   }

// implementation of registerServer(String, Remote)
   public void registerServer(String $param_String_1, Remote $param_Remote_2)
       throws RemoteException
   {
      try  {
         // Sends the name and the Remote reference to the remote side; nothing is returned.
         ref.invoke(this, $method_registerServer_8, 
         new Object[] {
   $param_String_1, $param_Remote_2
}, 3201093804221076772L);

      } 
 catch ( RuntimeException e )  {
         throw e;

      } 
 catch ( RemoteException e )  {
         throw e;

      } 
 catch ( Exception e )  {
         throw new UnexpectedException("undeclared checked exception", e);

      }

   }

// implementation of reportDeadServer(String, Remote)
   public void reportDeadServer(String $param_String_1, Remote $param_Remote_2)
       throws RemoteException
   {
      try  {
         // Uses the two-parameter Method and hash, so it reaches a different remote operation from
         // the three-parameter overload below.
         ref.invoke(this, $method_reportDeadServer_9, 
         new Object[] {
   $param_String_1, $param_Remote_2
}, 3384959465693842268L);

      } 
 catch ( RuntimeException e )  {
         throw e;

      } 
 catch ( RemoteException e )  {
         throw e;

      } 
 catch ( Exception e )  {
         throw new UnexpectedException("undeclared checked exception", e);

      }

   }

// implementation of reportDeadServer(String, Remote, Exception)
   public void reportDeadServer(String $param_String_1, Remote $param_Remote_2, 
      Exception $param_Exception_3)
       throws RemoteException
   {
      try  {
         // The Exception travels as an argument alongside the name and reference, so it must be
         // serializable for the call to marshal.
         ref.invoke(this, $method_reportDeadServer_10, 
         new Object[] {
   $param_String_1, $param_Remote_2, $param_Exception_3
}, -7867001230762254666L);

      } 
 catch ( RuntimeException e )  {
         throw e;

      } 
 catch ( RemoteException e )  {
         throw e;

      } 
 catch ( Exception e )  {
         throw new UnexpectedException("undeclared checked exception", e);

      }

   }

// implementation of stop()
   public void stop()
       throws RemoteException
   {
      try  {
         // Like ping, this sends no arguments and ignores the result of invoke.
         ref.invoke(this, $method_stop_11, null, -2856118408655404442L);

      } 
 catch ( RuntimeException e )  {
         throw e;

      } 
 catch ( RemoteException e )  {
         throw e;

      } 
 catch ( Exception e )  {
         throw new UnexpectedException("undeclared checked exception", e);

      }

   }

// implementation of stopAllServers()
   public void stopAllServers()
       throws RemoteException
   {
      try  {
         // Sent with its own hash; RuntimeException and RemoteException pass through unchanged,
         // and other checked exceptions are wrapped as in the methods above.
         ref.invoke(this, $method_stopAllServers_12, null, 6049477656327655635L);

      } 
 catch ( RuntimeException e )  {
         throw e;

      } 
 catch ( RemoteException e )  {
         throw e;

      } 
 catch ( Exception e )  {
         throw new UnexpectedException("undeclared checked exception", e);

      }

   }

   /**
    * Called only from the static initializer; ClassNotFoundException becomes NoClassDefFoundError,
    * an Error, so a missing class fails initialization instead of leaving a null Class in a cache
    * field.
    */
   static Class load(String cname)  {
      try  {
         return Class.forName(cname);

      } 
 catch ( ClassNotFoundException e )  {
         throw new NoClassDefFoundError(e.getMessage());

      }

   }

}
