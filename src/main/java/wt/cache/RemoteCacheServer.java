/*
 * Client-side proxy that forwards cache get, put, update, remove and slave-registration calls to
 * whichever CacheServer a RemoteServerManager currently names. It retries failed RMI calls and
 * swaps in a fresh server when one seems dead. Each public operation wraps its package-private
 * Internal counterpart in callTimeAndLogRemoteCallable, which times the call, forces
 * ObjectReference deflate-on-write, optionally pushes CallInfo, logs an INFO event and notifies
 * CallListeners. The Internal methods share one retry scheme and the synchronized getCacheServer,
 * which owns currentCacheServer. registerSlave must run before put, update or remove, because
 * those send the registered slave's id.
 */
package wt.cache;

import java.io.ObjectStreamException;
import java.rmi.MarshalException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.Attribute;
import javax.management.AttributeList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import wt.fc.ObjectReference;
import wt.jmx.core.AttributeListWrapper;
import wt.log4j.LogR;
import wt.manager.RemoteServerManager;
import wt.method.RemoteMethodServer;
import wt.tools.profiler.AdapterListMap;
import wt.tools.profiler.ProfilerServerHelper;
import wt.tools.profiler.ProfilingKey;
import wt.tools.profiler.ProfilingKeyAdapter;
import wt.tools.profiler.ProfilingListener;
import wt.util.CallInfo;
import wt.util.CallRegistrar;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WrappedRMISocketFactory;

/**
 * A RemoteCacheServer represents a collection of CacheManager objects. A CacheServer allows
 * callers to manipulate a CacheManager object without having to lookup its hostname and port and
 * then deal with trying to keep a correct reference to it.
 * <p>
 * For example, a caller gets a RemoteCacheServer object:
 * 
 * <pre>
 * RemoteCacheServer cache = new RemoteCacheServer(cacheServerName, manager);
 * </pre>
 * 
 * <P>
 * The caller can now call getEntry directly from the returned cache server object:
 * 
 * <pre>
 * Object result = cache.getEntry(handle);
 * </pre>
 * 
 * The result comes from the current CacheManager referenced by this RemoteCacheServer
 * object.
 * 
 * @see CacheServer
 * @see CacheManager
 */
public final class RemoteCacheServer
{
   /**
    * Resource bundle name used with cacheResource keys to build the localized message of every
    * wrapped failure.
    */
   private static final String RESOURCE = "wt.cache.cacheResource";

   /** Fully-qualified logger class name used when building logging events. */
   private static final String loggerClassName = Logger.class.getName();

   /** Logger for use by static methods; parent of the per-server instance loggers. */
   private static final Logger staticLogger = LogR.getLogger("wt.cache.client");

   /** Logger for use by instance methods. Suffixed with server name in constructor. */
   private final Logger logger;

   /**
    * Timing loggers, one per operation, handed to callTimeAndLogRemoteCallable; turning INFO on
    * for one of them emits an attribute-list event for each call of that operation only.
    */
   private static final Logger registerSlaveTimingLogger = LogR.getLogger("wt.cache.client.timing.registerSlave");

   private static final Logger getEntryTimingLogger = LogR.getLogger("wt.cache.client.timing.getEntry");

   private static final Logger putEntryTimingLogger = LogR.getLogger("wt.cache.client.timing.putEntry");

   private static final Logger updateEntryTimingLogger = LogR.getLogger("wt.cache.client.timing.updateEntry");

   private static final Logger removeEntryTimingLogger = LogR.getLogger("wt.cache.client.timing.removeEntry");

   /**
    * Number of extra attempts after a MarshalException or UnmarshalException, read from
    * wt.cache.rmi.marshalExceptionRetry with a default of 5; all but the last of them reuse the
    * same server.
    */
   private static final int MARSHAL_RETRY;

   /**
    * Number of extra attempts after any other RemoteException, from
    * wt.cache.rmi.otherExceptionRetry with a default of 2; each one first asks getCacheServer for
    * a replacement server.
    */
   private static final int OTHER_RETRY;

   /**
    * From wt.cache.verboseClient; when true the static logger is set to ALL and the socket factory
    * is installed in verbose mode.
    */
   private static final boolean VERBOSE_CLIENT;

   /** Whether each remote call is pushed onto the CallInfo stack. */
   private static final boolean CALL_INFO_ENABLED;

   /**
    * Shared by all instances; supplies the start and end nanosecond readings from which each
    * call's elapsed time is computed.
    */
   public static final CallRegistrar callRegistrar = new CallRegistrar();

   /**
    * Copy-on-write list, so the notification loop walks a snapshot and listeners added or removed
    * meanwhile take effect on later calls.
    */
   private static final CopyOnWriteArrayList<CallListener> callListeners = new CopyOnWriteArrayList<CallListener>();

   /**
    * Name passed to the server manager for lookup and dead-server reports, and appended to the
    * logger name and to profiling data.
    */
   private final String serverName;

   private final RemoteServerManager serverManager;

   /**
    * When true, getCacheServer refuses a server that is an in-process CacheManager; see
    * causedByObtainingInProcessCacheServer.
    */
   private final boolean errorOutIfInMaster;

   /**
    * Cached server reference; null means the next getCacheServer call must look one up. Any failed
    * operation clears it.
    */
   private CacheServer currentCacheServer;

   /**
    * The slave set by registerSlave; its id tags put, update and remove calls, and it is reset
    * whenever a new server is looked up.
    */
   private CacheManager localCacheManager;

   /**
    * Listeners are static, so one registered here hears completions from every RemoteCacheServer
    * instance.
    */
   public static void addCallListener(CallListener theListener) {
      callListeners.add(theListener);
   }

   public static void removeCallListener(CallListener theListener) {
      callListeners.remove(theListener);
   }

   static {
      // Any failure while reading properties or installing the socket factory makes class loading
      // fail with ExceptionInInitializerError, so the static finals are never observed unset.
      try {
         WTProperties wtprops = WTProperties.getServerProperties();
         MARSHAL_RETRY = wtprops.getProperty("wt.cache.rmi.marshalExceptionRetry", 5);
         OTHER_RETRY = wtprops.getProperty("wt.cache.rmi.otherExceptionRetry", 2);
         VERBOSE_CLIENT = wtprops.getProperty("wt.cache.verboseClient", false);
         CALL_INFO_ENABLED = wtprops.getProperty("wt.cache.client.callInfoEnabled", false);
         if (VERBOSE_CLIENT)
            staticLogger.setLevel(Level.ALL);
         WrappedRMISocketFactory.install(0, VERBOSE_CLIENT);

      }
      catch (Throwable t) {
         staticLogger.error("Error initializing " + RemoteCacheServer.class.getName(), t);
         throw new ExceptionInInitializerError(t);
      }
      // Profiling operations are registered only when RemoteMethodServer.ServerFlag is set.
      if (RemoteMethodServer.ServerFlag)
         registerProfOperations();
   }

   /**
    * Constructs a RemoteCacheServer with the given name.
    *
    * @param serverName The name of the cache server to access.
    * @param serverManager The RemoteMethodServer or other manager where to find this cache's server.
    */
   public RemoteCacheServer(String serverName, RemoteServerManager serverManager) {
      this(serverName, serverManager, false);
   }

   public RemoteCacheServer(String serverName, RemoteServerManager serverManager, boolean errorOutIfInMaster) {
      this.serverName = serverName;
      this.serverManager = serverManager;
      this.errorOutIfInMaster = errorOutIfInMaster;
      // Naming the logger as a child of wt.cache.client lets it inherit that logger's level,
      // including ALL when verbose client mode is on.
      this.logger = LogR.getLogger(staticLogger.getName() + '.' + serverName);
   }

   /**
    * Registers a slave CacheManager with the master through the timed wrapper and returns the
    * master's integer result.
    */
   public int registerSlave(final CacheManager slave) throws RemoteException {
      return callTimeAndLogRemoteCallable("registerSlave", registerSlaveTimingLogger, new RemoteCallable<Integer>() {
         public final Integer call() throws RemoteException {
            return registerSlaveInternal(slave);
         }
      });
   }

   /**
    * Runs the shared retry loop for registration. Unlike the other operations, a nested
    * SecurityException is thrown at once with a refreshed stack trace, and a nested
    * ObjectStreamException gets no special case.
    */
   int registerSlaveInternal(CacheManager slave) throws RemoteException {
      final boolean debugEnabled = logger.isDebugEnabled();
      try {
         if (debugEnabled)
            logger.debug("Registering " + serverName + " slave cache");

         int marshalRetries = MARSHAL_RETRY;
         int otherRetries = OTHER_RETRY;
         // Passing null returns the cached server if there is one, otherwise looks one up without
         // reporting anything dead.
         CacheServer cs = getCacheServer(null);

         while (true) {
            try {
               return cs.registerSlave(slave);
            }
            catch (RemoteException error) {
               if (debugEnabled)
                  printRemoteException(error);

               // A nested OutOfMemoryError is unwrapped and thrown, so the outer OutOfMemoryError
               // handler, not the Exception one, wraps it.
               if (error.detail != null && error.detail instanceof OutOfMemoryError)
                  throw (OutOfMemoryError) error.detail;
               else if (error.detail != null && error.detail instanceof SecurityException)
                  throw (RemoteException) error.fillInStackTrace();
               else if (error instanceof UnmarshalException || error instanceof MarshalException) {
                  // Marshal failures retry the same server until the counter reaches zero: with
                  // the default of 5, failures one to four retry as is, failure five swaps the
                  // server, and a sixth throws, for six attempts in all. Other RemoteExceptions
                  // swap the server on every retry, so the default of 2 gives three attempts. The
                  // counters are separate, so mixed failures can reach eight attempts.
                  if (marshalRetries-- > 0) {
                     if (debugEnabled)
                        logger.debug("retrying...");
                     if (marshalRetries == 0)
                        cs = getCacheServer(cs);
                  }
                  else {
                     throw error;
                  }
               }
               else if (otherRetries-- > 0) {
                  if (debugEnabled)
                     logger.debug("retrying...");
                  cs = getCacheServer(cs);
               }
               else
                  throw error;
            }
         }
      }
      catch (Exception e) {
         // Clearing the reference forces the next call to look the server up again; the cause is
         // kept inside the localized RemoteException.
         currentCacheServer = null;
         throw new RemoteException(WTMessage.getLocalizedMessage(RESOURCE, cacheResource.REGISTER_FAILED, null), e);
      }
      catch (OutOfMemoryError oome) {
         currentCacheServer = null;
         throw new RemoteException(WTMessage.getLocalizedMessage(RESOURCE, cacheResource.REGISTER_FAILED, null), oome);
      } finally {
         // Runs on success and failure alike, so the slave is recorded even when registration
         // threw.
         localCacheManager = slave;
      }
   }

   /**
    * Looks up the value for key on the master; the result of getEntryInternal is returned
    * unchanged.
    */
   public Object getEntry(final Object key) throws RemoteException {
      return callTimeAndLogRemoteCallable("getEntry", getEntryTimingLogger, new RemoteCallable<Object>() {
         public final Object call() throws RemoteException {
            return getEntryInternal(key);
         }
      });
   }

   /**
    * Same retry scheme as registerSlaveInternal, except that a nested ObjectStreamException fails
    * at once without retry and is then wrapped with GET_FAILED by the outer handler.
    */
   Object getEntryInternal(Object key) throws RemoteException {
      final boolean debugEnabled = logger.isDebugEnabled();
      try {
         if (debugEnabled)
            logger.debug("Getting value from master " + serverName);

         int marshalRetries = MARSHAL_RETRY;
         int otherRetries = OTHER_RETRY;
         CacheServer cs = getCacheServer(null);

         for (;;) {
            try {
               // Profiling is reported only after a successful call, when
               // RemoteServerManager.ServerFlag is false and get profiling has been switched on.
               Object returnValue = cs.getEntry(key);
               // Profile get operation
               if (!RemoteServerManager.ServerFlag && isGetProfEnabled)
                  repProfGetEntry(key, returnValue);
               return returnValue;
            }
            catch (RemoteException error) {
               if (debugEnabled)
                  printRemoteException(error);

               if (error.detail != null && error.detail instanceof OutOfMemoryError)
                  throw (OutOfMemoryError) error.detail;
               else if (error.detail != null && error.detail instanceof ObjectStreamException)
                  throw error;
               else if (error instanceof UnmarshalException || error instanceof MarshalException) {
                  if (marshalRetries-- > 0) {
                     if (debugEnabled)
                        logger.debug("retrying...");
                     if (marshalRetries == 0)
                        cs = getCacheServer(cs);
                  }
                  else {
                     throw error;
                  }
               }
               else if (otherRetries-- > 0) {
                  if (debugEnabled)
                     logger.debug("retrying...");
                  cs = getCacheServer(cs);
               }
               else
                  throw error;
            }
         }
      }
      catch (Exception e) {
         currentCacheServer = null;
         throw new RemoteException(WTMessage.getLocalizedMessage(RESOURCE, cacheResource.GET_FAILED, null), e);
      }
      catch (OutOfMemoryError oome) {
         currentCacheServer = null;
         throw new RemoteException(WTMessage.getLocalizedMessage(RESOURCE, cacheResource.GET_FAILED, null), oome);
      }
   }

   /**
    * Stores value under key on the master; the Void result from the wrapper is discarded.
    */
   public void putEntry(final Object key, final Object value) throws RemoteException {
      callTimeAndLogRemoteCallable("putEntry", putEntryTimingLogger, new RemoteCallable<Void>() {
         public final Void call() throws RemoteException {
            putEntryInternal(key, value);
            return null; // ignored.
         }
      });
   }

   /**
    * Requires registerSlave to have run, since the call sends localCacheManager.id; otherwise the
    * dereference fails and surfaces as a PUT_FAILED RemoteException.
    */
   void putEntryInternal(Object key, Object value) throws RemoteException {
      final boolean debugEnabled = logger.isDebugEnabled();
      try {
         if ( debugEnabled )
            logger.debug("Putting value to master " + serverName);

         int marshalRetries = MARSHAL_RETRY;
         int otherRetries = OTHER_RETRY;
         CacheServer cs = getCacheServer(null);

         for (;;) {
            try {
               cs.putEntry(key, value, localCacheManager.id);
               // Profile put operation
               if (!RemoteServerManager.ServerFlag && isPutProfEnabled)
                  repProfPutEntry(key);
               return;
            }
            catch (RemoteException error) {
               if (debugEnabled)
                  printRemoteException(error);

               if (error.detail != null && error.detail instanceof OutOfMemoryError)
                  throw (OutOfMemoryError) error.detail;
               else if (error.detail != null && error.detail instanceof ObjectStreamException)
                  throw error;
               else if (error instanceof UnmarshalException || error instanceof MarshalException) {
                  if (marshalRetries-- > 0) {
                     if (debugEnabled)
                        logger.debug("retrying...");
                     if (marshalRetries == 0)
                        cs = getCacheServer(cs);
                  }
                  else {
                     throw error;
                  }
               }
               else if (otherRetries-- > 0) {
                  if (debugEnabled)
                     logger.debug("retrying...");
                  cs = getCacheServer(cs);
               }
               else
                  throw error;
            }
         }
      }
      catch (Exception e) {
         currentCacheServer = null;
         throw new RemoteException(WTMessage.getLocalizedMessage(RESOURCE, cacheResource.PUT_FAILED, null), e);
      }
      catch (OutOfMemoryError oome) {
         currentCacheServer = null;
         throw new RemoteException(WTMessage.getLocalizedMessage(RESOURCE, cacheResource.PUT_FAILED, null), oome);
      }
   }

   /**
    * Applies update_key and update_value to the entry stored under cache_key on the master.
    */
   public void updateEntry(final Object cache_key, final Object update_key, final Object update_value) throws RemoteException {
      callTimeAndLogRemoteCallable("updateEntry", updateEntryTimingLogger, new RemoteCallable<Void>() {
         public final Void call() throws RemoteException {
            updateEntryInternal(cache_key, update_key, update_value);
            return null; // ignored.
         }
      });
   }

   /**
    * Same retry scheme as putEntryInternal. It tags the call with the registered slave's id and
    * reports update_key, not cache_key, to the profiler.
    */
   void updateEntryInternal(Object cache_key, Object update_key, Object update_value) throws RemoteException {
      final boolean debugEnabled = logger.isDebugEnabled();

      try {
         if ( debugEnabled )
            logger.debug("Updating value in master " + serverName);

         int marshalRetries = MARSHAL_RETRY;
         int otherRetries = OTHER_RETRY;
         CacheServer cs = getCacheServer(null);

         for (;;) {
            try {
               cs.updateEntry(cache_key, update_key, update_value, localCacheManager.id);
               // Profile update operation
               if (!RemoteServerManager.ServerFlag && isUpdateProfEnabled)
                  repProfUpdateEntry(update_key);
               return;
            }
            catch (RemoteException error) {
               if (debugEnabled)
                  printRemoteException(error);

               if (error.detail != null && error.detail instanceof OutOfMemoryError)
                  throw (OutOfMemoryError) error.detail;
               else if (error.detail != null && error.detail instanceof ObjectStreamException)
                  throw error;
               else if (error instanceof UnmarshalException || error instanceof MarshalException) {
                  if (marshalRetries-- > 0) {
                     if (debugEnabled)
                        logger.debug("retrying...");
                     if (marshalRetries == 0)
                        cs = getCacheServer(cs);
                  }
                  else {
                     throw error;
                  }
               }
               else if (otherRetries-- > 0) {
                  if (debugEnabled)
                     logger.debug("retrying...");
                  cs = getCacheServer(cs);
               }
               else
                  throw error;
            }
         }
      }
      catch (Exception e) {
         currentCacheServer = null;
         throw new RemoteException(WTMessage.getLocalizedMessage(RESOURCE, cacheResource.UPDATE_FAILED, null), e);
      }
      catch (OutOfMemoryError oome) {
         currentCacheServer = null;
         throw new RemoteException(WTMessage.getLocalizedMessage(RESOURCE, cacheResource.UPDATE_FAILED, null), oome);
      }
   }

   /**
    * Removes the entry stored under cache_key on the master.
    */
   public void removeEntry(final Object cache_key) throws RemoteException {
      callTimeAndLogRemoteCallable("removeEntry", removeEntryTimingLogger, new RemoteCallable<Void>() {
         public final Void call() throws RemoteException {
            removeEntryInternal(cache_key);
            return null; // ignored.
         }
      });
   }

   /**
    * Requires a registered slave for its id. A nested ObjectStreamException is not singled out
    * here, so it follows whichever retry counter the exception type selects.
    */
   void removeEntryInternal(Object cache_key) throws RemoteException {
      final boolean debugEnabled = logger.isDebugEnabled();
      try {
         if ( debugEnabled )
            logger.debug("Removing entry from master " + serverName);

         int marshalRetries = MARSHAL_RETRY;
         int otherRetries = OTHER_RETRY;

         CacheServer cs = getCacheServer(null);

         for (;;) {
            try {
               cs.removeEntry(cache_key, localCacheManager.id);
               // Profile remove operation
               if (!RemoteServerManager.ServerFlag && isRemoveProfEnabled)
                  repProfRemoveEntry(cache_key);
               return;
            }
            catch (RemoteException error) {
               if (debugEnabled)
                  printRemoteException(error);

               if (error.detail != null && error.detail instanceof OutOfMemoryError)
                  throw (OutOfMemoryError) error.detail;
               else if (error instanceof UnmarshalException || error instanceof MarshalException) {
                  if (marshalRetries-- > 0) {
                     if (debugEnabled)
                        logger.debug("retrying...");
                     if (marshalRetries == 0)
                        cs = getCacheServer(cs);
                  }
                  else {
                     throw error;
                  }
               }
               else if (otherRetries-- > 0) {
                  if (debugEnabled)
                     logger.debug("retrying...");
                  cs = getCacheServer(cs);
               }
               else
                  throw error;
            }
         }
      }
      catch (Exception e) {
         currentCacheServer = null;
         throw new RemoteException(WTMessage.getLocalizedMessage(RESOURCE, cacheResource.REMOVE_FAILED, null), e);
      }
      catch (OutOfMemoryError oome) {
         currentCacheServer = null;
         throw new RemoteException(WTMessage.getLocalizedMessage(RESOURCE, cacheResource.REMOVE_FAILED, null), oome);
      }
   }

   /**
    * Logs the outer exception and, when present, the nested detail as a second debug entry.
    */
   private void printRemoteException(RemoteException error) {
      logger.debug("caught cache server call exception", error);
      if (error.detail != null)
         logger.debug("nested exception traceback", error.detail);
   }

   /**
    * Follows getCause to the deepest throwable and returns true only when it is an
    * IllegalStateException carrying exactly the message getCacheServer throws. For example, that
    * exception wrapped in a SERVER_NOT_FOUND RemoteException and wrapped again with GET_FAILED
    * yields true. Null input returns false.
    */
   static boolean causedByObtainingInProcessCacheServer(Throwable theThrowable) {
      if (theThrowable == null)
         return false;
      Throwable leaf = theThrowable;
      // Empty-body loop: each pass moves leaf one step down the cause chain, stopping when the
      // next cause is null.
      for (Throwable t = leaf; (t = leaf.getCause()) != null; leaf = t);
      if (leaf instanceof IllegalStateException) {
         String msg = "Obtained local, in-process CacheServer where remote stub is required";
         return msg.equals(leaf.getMessage());
      }
      else
         return false;
   }

   /**
    * This method is synchronized in order to guarantee that we get the same server.
    */
   protected synchronized CacheServer getCacheServer(CacheServer deadServer) throws RemoteException {
      // Replaces the server only if it is still the one the caller saw fail, or if none is cached.
      // If another thread already swapped it, the new one is returned with no second dead report
      // or lookup; synchronization makes concurrent callers agree on one server.
      if (currentCacheServer == deadServer || currentCacheServer == null) {
         // A dead report is sent only when a cached server exists, so a first lookup reports
         // nothing.
         try {
            // Tell the RemoteServerManager that this server is a dead one only if we haven't
            // already done so.
            if (currentCacheServer != null)
               serverManager.reportDeadServer(serverName, currentCacheServer);

            currentCacheServer = (CacheServer) serverManager.getServer(serverName);

            if (logger.isDebugEnabled()) {
               logger.debug("CacheServer.getCacheServer = " + currentCacheServer);
            }
            // The IllegalStateException is caught below and wrapped in SERVER_NOT_FOUND, which is
            // the chain causedByObtainingInProcessCacheServer recognizes.
            if (errorOutIfInMaster && currentCacheServer instanceof CacheManager) {
               throw new IllegalStateException("Obtained local, in-process CacheServer where remote stub is required");
            }
            // Each successful switch to a newly looked-up server resets the registered slave, if
            // there is one.
            if (localCacheManager != null) {
               localCacheManager.reset();
            }
         }

         catch (Exception e) {
            // Clearing the reference means the next call performs a fresh lookup rather than
            // reusing the value just assigned.
            currentCacheServer = null;
            throw new RemoteException(WTMessage.getLocalizedMessage(RESOURCE, cacheResource.SERVER_NOT_FOUND, null), e);
         }
      }

      return currentCacheServer;
   }

   /**
    * Narrows Callable.call to throw only RemoteException, so the wrapper need not handle a checked
    * Exception.
    */
   private interface RemoteCallable<T> extends Callable<T> {
      public T call() throws RemoteException;
   }

   private <T> T callTimeAndLogRemoteCallable(String theOperationName, Logger logger, RemoteCallable<T> aRemoteCallable) throws RemoteException {
      return callTimeAndLogRemoteCallableLow(this.serverName, theOperationName, logger, aRemoteCallable);
   }

   /**
    * Remembers the deflate flag, records the start and runs the callable, inside a pushed CallInfo
    * frame when enabled. The finally block then restores the flag, computes elapsed time, logs and
    * notifies listeners, so timing and notification happen whether the call returns or throws.
    */
   private <T> T callTimeAndLogRemoteCallableLow(String aServerName, String theOperationName, Logger logger, RemoteCallable<T> aRemoteCallable) throws RemoteException {
      final boolean oldFlag = ObjectReference.getDeflateOnWrite();
      long start = callRegistrar.startCallNanos();
      try {
         // Forced on for the duration of the call; the previous value is restored in finally, so
         // later code on this thread sees its own setting.
         ObjectReference.setDeflateOnWrite(true);
         if (CALL_INFO_ENABLED) {
            CallInfo callInfo = CallInfo.push("RemoteCacheServer", start, null, theOperationName + ' ' + aServerName);
            try {
               return aRemoteCallable.call();
            }
            finally {
               // Popping in finally keeps the CallInfo stack balanced even when the remote call
               // throws.
               callInfo.pop();
            }
         }
         else {
            return aRemoteCallable.call();
         }
      }
      finally {
         ObjectReference.setDeflateOnWrite(oldFlag);
         // Elapsed time covers the whole callable, including all retries and server swaps.
         long elapsedNanos = callRegistrar.endCallNanos(start);

         // Log event
         if (logger.isInfoEnabled()) {
            long eventStart = System.currentTimeMillis();
            AttributeList attListOfLog = new AttributeList(3);
            attListOfLog.add(new Attribute("CacheServerName", aServerName));
            attListOfLog.add(new Attribute("OperationName", theOperationName));
            // Converts nanoseconds to seconds; for example, 250,000,000 ns becomes 0.25.
            attListOfLog.add(new Attribute("ElapsedSeconds", elapsedNanos / 1000000000.));
            AttributeListWrapper attListWrapper = AttributeListWrapper.newInstance(attListOfLog);
            // The event is built by hand so its message is the attribute-list wrapper rather than
            // a string. Its timestamp is taken after the call ends, and callAppenders sends it
            // straight to the appenders.
            LoggingEvent logEvt = new LoggingEvent(loggerClassName /* fqnOfCategoryClass */, logger /* category */, eventStart /* timeStamp */, Level.INFO /* level */, attListWrapper /* message */,
                  null /* NDC */);
            logger.callAppenders(logEvt);
         }

         // Notify registered call listeners
         for (CallListener callListener : callListeners) {
            // Listeners run on the calling thread after the log event and receive the raw
            // nanosecond figure.
            callListener.completed(aServerName, theOperationName, elapsedNanos);
         }
      }

   }

   /**
    * Callback told of every completed cache call, successful or not, with server name, operation
    * name and elapsed nanoseconds.
    */
   public static interface CallListener {
      public void completed(String theServerName, String theOperationName, long theElapsedNanos);
   }

   //********************* Profiling Section *************************

   public static boolean isGetProfEnabled;

   public static boolean isPutProfEnabled;

   public static boolean isRemoveProfEnabled;

   public static boolean isUpdateProfEnabled;

   /**
    * Profiling keys are created once in registerProfOperations and cast back to ProfilingKey at
    * each report.
    */
   private static Object getProfilingKey;

   private static Object putProfilingKey;

   private static Object removeProfilingKey;

   private static Object updateProfilingKey;

   /**
    * Registers four profiling operations with the shared AdapterListMap. Each listener sets the
    * matching static enable flag and logs the new state, and the Internal methods read those flags
    * after each successful call.
    */
   private static void registerProfOperations() {
      // getProfilingKey:
      // Operation Name, Type1 Name (miss), Type2 Name(value)
      getProfilingKey = new ProfilingKeyAdapter("CacheManager Get", "Misses", "Value");

      AdapterListMap.getInstance().regProfOperation((ProfilingKey) getProfilingKey, new ProfilingListener() {
         public final void setEnabled(boolean state) throws WTException {
            isGetProfEnabled = state;
            staticLogger.info("CacheManager Get profiling enabled:" + state);
         }
      });

      // putProfilingKey:
      // Operation Name, Type1 Name (put), Type2 Name(value)
      putProfilingKey = new ProfilingKeyAdapter("CacheManager Put", "Puts", "Value");

      AdapterListMap.getInstance().regProfOperation((ProfilingKey) putProfilingKey, new ProfilingListener() {
         public final void setEnabled(boolean state) throws WTException {
            isPutProfEnabled = state;
            staticLogger.info("CacheManager Put profiling enabled:" + state);
         }
      });

      // removeProfilingKey:
      // Operation Name, Type1 Name (remove), Type2 Name(value)
      removeProfilingKey = new ProfilingKeyAdapter("CacheManager Remove", "Removes", "Value");

      AdapterListMap.getInstance().regProfOperation((ProfilingKey) removeProfilingKey, new ProfilingListener() {
         public final void setEnabled(boolean state) throws WTException {
            isRemoveProfEnabled = state;
            staticLogger.info("CacheManager Remove profiling enabled:" + state);
         }
      });
      // updateProfilingKey:
      // Operation Name, Type1 Name (update), Type2 Name(value)
      updateProfilingKey = new ProfilingKeyAdapter("CacheManager Update", "Updates", "Value");

      AdapterListMap.getInstance().regProfOperation((ProfilingKey) updateProfilingKey, new ProfilingListener() {
         public final void setEnabled(boolean state) throws WTException {
            isUpdateProfEnabled = state;
            staticLogger.info("CacheManager Update profiling enabled:" + state);
         }
      });
   }

   /**
    * Report a cache get to the profiler, counted as a miss when no value was found.
    */
   private void repProfGetEntry(Object key, Object value) {
      ProfilingKey profilingKey = (ProfilingKey) getProfilingKey;
      // The count is 1 for a miss, meaning a null value, and 0 for a hit, so summed counts give
      // the number of misses.
      ProfilerServerHelper.repProfilingData(profilingKey, serverName, value != null ? 0 : 1, key);
   }

   /**
    * Put cache put entry into profiling database
    */
   private void repProfPutEntry(Object key) {
      ProfilingKey profilingKey = (ProfilingKey) putProfilingKey;
      // Each successful put counts as one, recorded with the server name and the cache key.
      ProfilerServerHelper.repProfilingData(profilingKey, serverName, 1, key);
   }

   /**
    * Put cache remove entry into profiling database
    */
   private void repProfRemoveEntry(Object key) {
      ProfilingKey profilingKey = (ProfilingKey) removeProfilingKey;
      // Each successful removal counts as one against this server.
      ProfilerServerHelper.repProfilingData(profilingKey, serverName, 1, key);
   }

   /**
    * Put cache update entry into profiling database
    */
   private void repProfUpdateEntry(Object key) {
      ProfilingKey profilingKey = (ProfilingKey) updateProfilingKey;
      // Counts one update, recorded under the update_key passed in by updateEntryInternal.
      ProfilerServerHelper.repProfilingData(profilingKey, serverName, 1, key);
   }

}
