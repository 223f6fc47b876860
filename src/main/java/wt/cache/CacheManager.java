package wt.cache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.rmi.ConnectException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import wt.jmx.core.SelfAwareMBean;
import wt.log4j.LogR;
import wt.manager.CacheMasterNegotiator;
import wt.manager.RemoteMasterServerManager;
import wt.manager.RemoteServerManager;
import wt.manager.ServerManagerImpl;
import wt.method.RemoteMethodServer;
import wt.util.RMIServer;
import wt.util.ThrowableUtils;
import wt.util.WTContext;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyChangeHandler;
import wt.util.WTRuntimeException;

/********************************************************
 *
 * Cache Manager.
 *
 ********************************************************/
public class CacheManager extends RMIServer implements CacheServer, Unreferenced
{
    private static final long serialVersionUID = 1L;

  /* Resource file for wt.cache package */
  private static final String RESOURCE = "wt.cache.cacheResource";

  /* Cache manager class name */
  private static final String CLASSNAME = CacheManager.class.getName();

  /**
   * Passed to LoggingEvent as the logging class name; log4j uses it to find the caller's frame.
   */
  private static final String LOGGER_CLASSNAME = Logger.class.getName();

  /* URL of master's codebase */
  private static URL MASTER_CODEBASE;

  /* Exception retry threshold for MarshalException, default = 5 */
  static final int MARSHAL_RETRY;

  /* Exception retry threshold, for timeout, default = 5 */
  static final int TIMEOUT_RETRY;

  /* Exception retry threshold for all other exceptins, default = 2 */
  static final int OTHER_RETRY;

  /* Ignore socket timeouts */
  static final boolean IGNORE_TIMEOUT;

  /* Verbose server debugging flag */
  static final boolean VERBOSE_SERVER;

  /* Export using local host address? */
  private static final boolean USE_LOCAL_ADDRESS;

  /* Export using local host name */
  private static final boolean USE_LOCAL_NAME;

  /* Local RMI host name */
  private static String RMI_HOST_NAME;

  /* Monitor interval, default = 120 */
  static final int MASTER_MONITOR_INTERVAL;

  /* Logger for wt.cache.server package */
  static final Logger staticLogger = LogR.getLogger( "wt.cache.server");

  /* Reset logger */
  static final Logger staticResetLogger = LogR.getLogger( "wt.cache.server.reset");

  /* Cache manager instance logger */
  final Logger logger;

  private final Logger resetLogger;

  /* Cache summary logger */
  private static final Logger summaryLogger = LogR.getLogger( "wt.cache.server.summary");

  /* Cache disabled flag */
  private static final boolean DISABLED;

  /* Cache master flag */
  private static Boolean MASTER;

  /* Default cache factory class name */
  private static final String DEFAULT_CACHE_FACTORY_CLASS;

  /* Slave Cache Flag */
  private static Boolean SLAVE_SERVERMANAGER_NODE;

  /**
   * Flag to indicate whether instances of this class should track themselves
   * internally for resetting and shutting down.  The value matches
   * RemoteServerManager.ServerFlag.
   */
  private static final boolean trackCacheManagers = RemoteServerManager.ServerFlag;


  /**
   * Determines whether a RW lock guards the CacheManager instance-tracking
   * Set: constructors hold the read lock, shutdownInstances() holds the
   * write lock.
   */
  private static final boolean lockAroundCacheManagerTracking;


  private static final ReentrantReadWriteLock cmTrackingRWLock;


  private static final Lock cmTrackingReadLock;

  private static final Lock cmTrackingWriteLock;


  /**
   * Helper Set for tracking the CacheManager instances active in the current
   * Server/JVM    context.
   */
  private static final Set<CacheManager> cacheManagers;
  static {
    // Locking is needed only when instances are tracked and HA-cluster mastership is on. Otherwise
    // the three lock fields stay null and every LockHolder call does nothing.
    lockAroundCacheManagerTracking = trackCacheManagers &&
      CacheMasterNegotiator.isHAClusterMastershipEnabled();

    cmTrackingRWLock = lockAroundCacheManagerTracking ? new ReentrantReadWriteLock() : null;
    cmTrackingReadLock = lockAroundCacheManagerTracking ? cmTrackingRWLock.readLock() : null;
    cmTrackingWriteLock = lockAroundCacheManagerTracking ? cmTrackingRWLock.writeLock() : null;
    cacheManagers = trackCacheManagers ?
      Collections.newSetFromMap( new ConcurrentHashMap<CacheManager, Boolean>()) :
      null;
  }
  /**
   * Declared after the first static block on purpose. cmTrackingReadLock is assigned there, so
   * moving this field above that block would capture null and the holder would never lock.
   */
  private static final LockHolder trackingReadLockHolder = new LockHolder(cmTrackingReadLock);

  private static final LockHolder trackingWriteLockHolder = new LockHolder(cmTrackingWriteLock);

  /**
   * Flag indicating whether this JVM is both Server Manager and Method Server
   * with HA-Cluster mastership enabled.
   */
  private static final boolean combinedMsSmWithHASupport = RemoteServerManager.ServerFlag &&
    RemoteMethodServer.ServerFlag && CacheMasterNegotiator.isHAClusterMastershipEnabled();

  private static final ThreadLocal<Class<?>> cacheServerClassBeingRegistered = new ThreadLocal<>();


  /**
   * Thread-local, so a class marked during one registration does not affect constructors running
   * on other threads.
   */
  public static void setCacheServerClassBeingRegistered( Class<?> cacheServerClass) {
    cacheServerClassBeingRegistered.set( cacheServerClass);
  }

  public static Class<?> getCacheServerClassBeingRegistered() {
    return cacheServerClassBeingRegistered.get();
  }


  /* Last client host found to be local */
  private static String previousLocalHost;

  /**
   * Set of client hosts known to be cache hosts.
   */
  private static final Set<String> cacheHosts = Collections.newSetFromMap(
    new ConcurrentHashMap<String,Boolean>( 32, 0.375f));


  private static volatile String previousCacheHost;

  /* Static initializer */
  static
  {
    // This block must stay below the lock holders, combinedMsSmWithHASupport and cacheHosts,
    // because the export at its end builds a CacheManager whose constructor uses them.
    // RMI_HOST_NAME and MASTER must also be set before that export: the constructor passes the
    // first to RMIServer, and shouldBeMaster unboxes the second.
    try
    {
      WTProperties.addLocalPropertyChangeListener( new WTPropertiesListener());
      final WTProperties props = WTProperties.getLocalProperties();

      // get the master's codebase
      if ( CacheMasterNegotiator.isHAClusterMastershipEnabled())
      {
        MASTER_CODEBASE = null;
      }
      else
      {
        final String master = props.getProperty("wt.cache.master.codebase");
        if (master != null)
        {
          String uri = master.trim();
          if (uri.length() == 0)
          {
            MASTER_CODEBASE = null;
          }
          else
          {
            if (!uri.endsWith("/"))
            {
              uri += '/';
            }
            MASTER_CODEBASE = new URL(uri);
          }
        }
        else
        {
          MASTER_CODEBASE = null;
        }
      }

      // hostname of the master cache server
      final String master_hostname = cleanupString(props.getProperty("wt.cache.master.hostname"));

      // number of retries for marshal exceptions
      MARSHAL_RETRY = props.getProperty("wt.cache.rmi.marshalExceptionRetry", 5);

      // number of retries for other exceptions
      OTHER_RETRY = props.getProperty("wt.cache.rmi.otherExceptionRetry", 2);

      // number of retries for timeout exceptions
      TIMEOUT_RETRY = props.getProperty("wt.cache.rmi.timeoutExceptionRetry", 5);

      // ignore timeouts
      IGNORE_TIMEOUT = props.getProperty("wt.cache.rmi.ignoreSocketTimeout", true);

      // flag to turn on verbose server debugging
      VERBOSE_SERVER = props.getProperty("wt.cache.verboseServer", false);

      // time interval between monitor calls
      MASTER_MONITOR_INTERVAL = props.getProperty("wt.cache.master.monitorInterval", 120);

      // this is a global flag to turn off the cache
      DISABLED = props.getProperty("wt.cache.rmi.disabled", false);

      // default cache factory class
      DEFAULT_CACHE_FACTORY_CLASS = props.getProperty("wt.cache.cacheFactory");

     /*
      *  Turn on logging at ALL level if the verbose flag is set.
      *  Setting the level on the base logger will affect all loggers
      *  unless they have an explicit level set.
      */
      if (VERBOSE_SERVER)
      {
        staticLogger.setLevel(Level.ALL);
      }

      // export with local address instead of localhost
      USE_LOCAL_ADDRESS = props.getProperty("wt.cache.rmi.useLocalAddress", false);

      // export using local host name
      USE_LOCAL_NAME = props.getProperty("wt.cache.rmi.useLocalName", true);

      String rmiHostname = props.getProperty("wt.cache.rmi.hostname");
      if (rmiHostname != null)
      {
        RMI_HOST_NAME = rmiHostname.trim();
      }
      else if (DISABLED || !(USE_LOCAL_ADDRESS || USE_LOCAL_NAME))
      {
        RMI_HOST_NAME = null;
      }
      else
      {
        final String prop = props.getProperty("wt.rmi.server.hostname");
        // A loopback RMI host name cannot be reached by remote peers, so no export is made.
        if ("localhost".equals(prop) || "127.0.0.1".equals(prop)
            || "::1".equals(prop) || "0:0:0:0:0:0:0:1".equals(prop))
        {
          RMI_HOST_NAME = null;
        }
        else if (USE_LOCAL_NAME)
        {
          RMI_HOST_NAME = InetAddress.getLocalHost().getHostName();
        }
        else
        {
          RMI_HOST_NAME = InetAddress.getLocalHost().getHostAddress();
        }
      }

      // determine whether this server codebase is the master
      if (!CacheMasterNegotiator.isHAClusterMastershipEnabled())
      {
        if (!DISABLED && MASTER_CODEBASE != null)
        {
          if (RemoteServerManager.ServerFlag)
          {
            try
            {
              if (master_hostname != null)
              {
                // An explicit master host name takes precedence over comparing codebases.
                MASTER = RMIServer.isLocalHost(master_hostname);
              }
              else
              {
                MASTER = MASTER_CODEBASE.equals(WTProperties.getServerCodebase());
              }
            }
            catch (final Exception ex)
            {
              throw new WTRuntimeException(ex);
            }
          }
          else
          {
            MASTER = false;
          }
        }
        else
        {
          // With caching disabled or no master codebase set, this JVM acts as its own master.
          MASTER = true;
        }

        if (DISABLED)
        {
          staticLogger.info("Distributed cache management disabled.");
        }
        else if (RemoteServerManager.ServerFlag)
        {
          if (MASTER)
          {
            staticLogger.info("Master cache manager initialized.");
          }
          else
          {
            staticLogger.info("Cache manager initalized, master = " +
              MASTER_CODEBASE.toExternalForm());
          }
        }
        SLAVE_SERVERMANAGER_NODE = !DISABLED && MASTER_CODEBASE != null && !MASTER &&
          RemoteServerManager.ServerFlag;

        if (SLAVE_SERVERMANAGER_NODE)
        {
          try
          {
            // Failure is logged and class initialization continues.
            WTProperties.getServerProperties(MASTER_CODEBASE);
          }
          catch (Exception xP)
          {
            staticLogger.error("Unable to obtain Cache Master Properties");
            staticLogger.error("Slave nodes can not sync with Master", xP);
          }
        }
      }
      else
      {
        // In HA mode both flags stay null. isMaster, isSlaveServerManager and shouldBeMaster test
        // the HA flag first, so they never unbox these.
        MASTER = null;
        SLAVE_SERVERMANAGER_NODE = null;
      }

      // This instance only provides the RMI export. It holds no cache, is never tracked, and the
      // reference is dropped.
      if (!DISABLED && RMI_HOST_NAME != null)
      {
        try
        {
          // export this object
          new CacheManager(true);
        }
        catch (final RemoteException ex)
        {
          // ignored
        }
      }
    }
    catch (final VirtualMachineError | ExceptionInInitializerError err)
    {
      // Errors are rethrown as they are, so an ExceptionInInitializerError is never nested inside
      // another.
      staticLogger.error("Error initializing " + CLASSNAME, err);
      throw err;
    }
    catch (final Throwable thr)
    {
      staticLogger.error("Error initializing " + CLASSNAME, thr);
      // A static initializer may throw only unchecked errors, so everything else is wrapped.
      throw new ExceptionInInitializerError(thr);
    }
  }


  private static String cleanupString(final String str)
  {
    if (str != null)
    {
      final String trimmed = str.trim();
      if (trimmed.length() > 0)
      {
        return trimmed;
      }
    }
    return null;
  }

  private static final class WTPropertiesListener extends WTPropertyChangeHandler
  {
    private static final Collection<String> significantProperties =
      Arrays.asList( "wt.cache.master.hostname",
                     "wt.cache.master.slaveHosts");

    WTPropertiesListener()
    {
      super( CacheManager.staticLogger);
    }

    @Override
    protected Collection<String> getSignificantPropertyNames()
    {
      return significantProperties;
    }

    @Override
    protected void handleChange( final WTProperties oldProps)
    {
      staticLogger.debug( "Clearing cached cache host data...");
      // Hosts approved under the old master or slave list must be checked again. previousLocalHost
      // is kept, because whether a host is local does not depend on these properties.
      cacheHosts.clear();
      previousCacheHost = null;
      staticLogger.debug( "Cached cache host data cleared.");
    }
  }

  /* Server name */
  final String name;

  /* Master cache flag */
  private final boolean isMasterCache;

  /* This cache manager's ID */
  int id;

  /* Cache storage */
  private final CacheFactory.CacheIfc<Object, Object> cache;

  /* Raw Map view of the cache */
  private final Map<Object,Object> cacheMap;

  /* Cache statistics interval */
  private int cacheSummaryInterval = 0;

  /* Cache statistics count */
  private int cacheHits = 0;

  /* Master cache reference (optional) */
  private final RemoteCacheServer master;

  /* Slave cache references (optional) */
  volatile Vector<SlaveCache> slaves;

  /* Cache reconnection parameters */
  private boolean inUnreferenced;
  private long lastFailed;
  private boolean skippedChanges;

  /* To handle local resets correctly */
  private static final ThreadLocal<Integer> skip_slave = new ThreadLocal<Integer>() {
    @Override
    protected final Integer initialValue() {
      // 0 means no slave is skipped when a reset notifies slaves.
      return Integer.valueOf(0);
    }
  };

  private volatile boolean isShutdown;

  /**
   * Returns whether the master may be called now.
   */
  private boolean ok( final boolean changed) throws RemoteException
  {
    final long now = System.currentTimeMillis();
    // Back-off after a failure. With lastFailed at 0 ms, a call at 5000 ms is skipped and one at
    // 10001 ms goes through.
    final boolean callMaster = now - lastFailed > 10000; // 10 seconds
    if (callMaster)
    {
      // id 0 means registration with the master never succeeded. reset registers now, and its
      // RemoteException reaches the caller.
      if (id == 0)
      {
        reset();
      }
    }
    else
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Skipping call to master " + name);
      }
      // Changes made while the master is skipped are remembered, so the next reset clears the
      // whole master cache.
      skippedChanges |= changed;
    }
    return callMaster;
  }

  private void notOk( final RemoteException ex, final boolean changed)
  {
    lastFailed = System.currentTimeMillis();
    skippedChanges |= changed;
    // Slave server managers, and runs with debug logging, always get the full exception dump.
    if (!isSlaveServerManager() && !logger.isDebugEnabled())
    {
      Throwable e = ex;
      // Unwraps nested RemoteException details until a java.rmi ConnectException or a non-remote
      // cause is reached. Connection failures are then logged as warnings, not errors.
      while (e instanceof RemoteException && !(e instanceof ConnectException))
      {
        e = ((RemoteException) e).detail;
      }
      if (e instanceof ConnectException || e instanceof java.net.ConnectException)
      {
        logger.warn("exception connecting to master " + name, e);
      }
      else
      {
        printRemoteException(ex);
        logger.error("Ignoring...");
      }
    }
    else
    {
      printRemoteException(ex);
      logger.error("Ignoring...");
    }
  }

  // CacheManager constructor
  public CacheManager() throws RemoteException
  {
    // Export is skipped when distributed caching is disabled.
    super(RMI_HOST_NAME, 0, !DISABLED);

    // hold the instance-tracking read lock for the duration of this method
    try (final LockHolder lockHolder = trackingReadLockHolder.holdLock())
    {
      // from wt.properties
      isMasterCache = shouldBeMaster();

      // default name
      name = getDefaultName();

      // default cache size
      final int size = getDefaultSize();

      // logger for this instance
      logger = LogR.getLogger( staticLogger.getName() + '.' + getClass().getName());
      resetLogger = LogR.getLogger( logger.getName() + ".reset");
      if (logger.isDebugEnabled())
      {
        logger.debug("Creating " + name + ", size = " + size);
        logger.debug(this);
      }

      // create the cache
      cache = createCache( name, size, size > 1 && (RemoteMethodServer.ServerFlag || RemoteServerManager.ServerFlag));
      cacheMap = cache.asMap();

     /*
      *  Read cache statistics interval.
      */
      try
      {
        final WTProperties props = WTProperties.getLocalProperties();
        cacheSummaryInterval = props.getProperty( "wt.cache.CacheManager.summaryInterval", 0);
        if (cacheSummaryInterval == 0)
          cacheSummaryInterval = props.getProperty( getClass().getName() + ".summaryInterval", 0);
      }
      catch (Throwable thr)
      {
        // mask initialization failure
        summaryLogger.error( "Error initializing summary mechanism", thr);
      }

      if (!DISABLED)
      {
        RemoteServerManager master = null;
        boolean standaloneMethodServer = false;
        MasterCacheMonitor mainMonitor = null;
        if (!RemoteServerManager.ServerFlag)
        {
          // A JVM that is not a server manager uses its local server manager as master. A
          // non-master server manager uses the HA master or the one at MASTER_CODEBASE. The master
          // itself has none.
          master = RemoteServerManager.getDefault();
        }
        else if (!isMasterCache)
        {
          if (CacheMasterNegotiator.isHAClusterMastershipEnabled())
          {
            master = RemoteMasterServerManager.getDefault();
            if (!RemoteMethodServer.ServerFlag)
            {
              standaloneMethodServer = true;
            }
          }
          else
          {
            master = RemoteServerManager.getInstance( MASTER_CODEBASE);
          }
          // register self with monitor
          if (!(this instanceof MasterCacheMonitor))
          {
            mainMonitor = MasterCacheMonitor.getInstance();
          }
        }
        if (master != null)
        {
          this.master = new RemoteCacheServer( getClass().getName(), master, standaloneMethodServer);

          // for tracking cache id returned from master
          try
          {
            // register with master if it isnt us
            if (mainMonitor == null || ((CacheManager) mainMonitor).ok(false))
            {
              id = this.master.registerSlave(this);
            }
          }
          catch (final RemoteException ex)
          {
            // could not talk to master
            notOk( ex, false);
          }
        }
        else
        {
          this.master = null;
        }

        if (mainMonitor != null)
        {
          // register self with the monitor
          mainMonitor.registerCacheManager( this);
        }
      }
      else
      {
        master = null;
      }
      // Called while the read lock is still held. shutdownInstances therefore either finds this
      // instance in the set, or finishes before this constructor takes the lock.
      trackInternally();

    } // end TRY
  }

  /**
   * Utility method to get the product's default name.
   */
  public String getDefaultName()
  {
    final String name = getClass().getName();
    final int dot = name.lastIndexOf('.');
    // "wt.foo.BarCache" gives "BarCache"; a name without a dot is returned whole.
    return dot < 0 ? name : name.substring(dot + 1);
  }


  @Deprecated
  public CacheManager( final String svrName, final int size,
    final RemoteCacheServer master) throws RemoteException
  {
    super(RMI_HOST_NAME, 0, !DISABLED);

    // hold the instance-tracking read lock for the duration of this method
    try (final LockHolder lockHolder = trackingReadLockHolder.holdLock())
    {
      // from wt.properties
      isMasterCache = shouldBeMaster();

      // name and size are specified
      name = svrName;

      // logger for this instance
      logger = LogR.getLogger( staticLogger.getName() + '.' + getClass().getName());
      resetLogger = LogR.getLogger( logger.getName() + ".reset");

      // create the cache
      cache = createCache( svrName, size, false);
      cacheMap = cache.asMap();

      // it is already connected to this master
      this.master = master;
      if (logger.isDebugEnabled())
      {
        logger.debug("Creating " + name + ", size = " + size);
      }

      if (!DISABLED && master != null)
      {
        // for tracking cache id returned from master
        try
        {
          // register with master
          id = master.registerSlave(this);
        }
        catch (final RemoteException ex)
        {
          notOk( ex, false);
        }
      }
      trackInternally();

    } // end TRY
  }

  // private constructor for exporting as CacheServer
  private CacheManager(final boolean export) throws RemoteException
  {
    super(RMI_HOST_NAME, 0, export);

    // hold the instance-tracking read lock for the duration of this method
    try (final LockHolder lockHolder = trackingReadLockHolder.holdLock())
    {
      // from wt.properties
      isMasterCache = shouldBeMaster();

      // these need to be initialized only because they are final
      name = null;
      cache = null;
      cacheMap = null;
      master = null;
      logger = staticLogger;
      resetLogger = LogR.getLogger( logger.getName() + ".reset");
      //will not track the instance
    } // end TRY
  }

  /**
   * Returns true if this cache server should be a master.  To determine
   * whether this JVM is the cache master, call method {@link #isMaster()}.
   */
  public boolean isMasterCache()
  {
    return isMasterCache;
  }

  private boolean shouldBeMaster()
  {
    if (!CacheMasterNegotiator.isHAClusterMastershipEnabled())
    {
      return MASTER;
    }
    if (CacheMasterNegotiator.isMaster())
    {
      // In a JVM that is both method server and server manager with HA mastership, only the class
      // being registered on this thread becomes master.
      return isNotSpecialCombinedServerCaseOrIsBeingRegistered();
    }
    return false;
  }

  private boolean isNotSpecialCombinedServerCaseOrIsBeingRegistered()
  {
    // Also decides tracking in trackInternally. Other instances in that combined JVM are neither
    // master nor tracked.
    return !combinedMsSmWithHASupport || getClass().equals( getCacheServerClassBeingRegistered());
  }

  /**
   * Returns true if this JVM is the cache master.
   */
  public static boolean isMaster()
  {
    if (!CacheMasterNegotiator.isHAClusterMastershipEnabled())
    {
      return MASTER.booleanValue();
    }
    return CacheMasterNegotiator.isMaster();
  }


  /* Is this JVM a slave server-manager */
  public static boolean isSlaveServerManager()
  {
    if (CacheMasterNegotiator.isHAClusterMastershipEnabled())
    {
      return RemoteServerManager.ServerFlag && !CacheMasterNegotiator.isMaster();
    }
    return SLAVE_SERVERMANAGER_NODE.booleanValue();
  }

  /* Called when a slave cache is removed */
  protected void slaveRemoved( CacheServer slave) { }

  /* Get default cache size */
  public int getDefaultSize()
  {
    try
    {
      final WTProperties props = WTProperties.getLocalProperties();
      // Keys are tried in order, server-type key first. 100 is used when none is set or the
      // properties cannot be read.
      return CacheFactory.getProperty( props, 100, new String[] {
        CacheFactory.addServerTypeToPropKey( "wt.cache." + name + ".size"),
        "wt.cache." + name + ".size",
        "wt.cache.size." + name });
    }
    catch (final IOException ex)
    {
      return 100;
    }
  }

  /* Create a new cache */
  @SuppressWarnings("unchecked")
protected CacheFactory.CacheIfc<Object, Object> createCache( final String name, final int size, final boolean managed)
  {
    // Caches of size 0 or 1 never use a configured factory. Any failure through the factory is
    // logged and falls back to the default managed factory.
    if (size > 1)
    {
      final String cacheFactoryClass = getCacheFactoryClass();
      if (cacheFactoryClass != null && cacheFactoryClass.length() > 0)
      {
        try
        {
          CacheFactory factory = (CacheFactory) Class.forName( cacheFactoryClass).
            getConstructor( new Class[] { String.class, String.class, boolean.class }).
              newInstance( new Object[] { getClass().getName(), name, managed });
          return factory.newCache( size);
        }
        catch (final Throwable tx)
        {
          logger.error( "Failed to create cache via factory: " + cacheFactoryClass,
            ThrowableUtils.unwrapAndRethrowVirtualMachineErrors( tx));
        }
      }
    }
    return new ManagedCacheFactory<Object, Object>( this, managed).newCache( size);
  }

  protected String getCacheFactoryClass()
  {
    try
    {
      return CacheFactory.getCacheFactoryClassName( WTProperties.getLocalProperties(), "wt.cache." + name + ".cacheFactory");
    }
    catch (final IOException ex)
    {
      staticLogger.error( "Failed to read WTProperties", ex);
      // Falls back to the global default factory when properties cannot be read.
      return DEFAULT_CACHE_FACTORY_CLASS;
    }
  }

  /* Reset this cache */
  public void reset() throws RemoteException
  {
    /*
     *  Log the reset at DEBUG level, with a stack trace at TRACE level or finer
     */
    final Level rl = resetLogger.getLevel();
    // Uses the reset logger's own level if one is set; otherwise the finer of its effective level
    // and the package reset logger's. Finer log4j levels have smaller values: INFO (20000) and
    // DEBUG (10000) give 10000, so the reset is logged without a stack trace; TRACE (5000) adds
    // one.
    final int level = rl != null ? rl.toInt() :
      Math.min( resetLogger.getEffectiveLevel().toInt(),
                  staticResetLogger.getEffectiveLevel().toInt());
    if (level <= Level.DEBUG_INT)
    {
      // Sent straight to the appenders, so it appears even when the logger's level would filter
      // it.
      forciblyLog( resetLogger, Level.DEBUG, "Resetting " + name, (level <= Level.TRACE_INT) ? new Exception( "Stack trace") : null);
    }

    if (master != null)
    {
      // get a new, fresh id
      id = master.registerSlave( this);
      if (skippedChanges)
      {
        // clear master's cache because we may have missed changes
        skippedChanges = false;
        // A null key clears the master's whole cache, because changes skipped during back-off may
        // have left stale entries there.
        master.removeEntry( null);
      }
    }
    cacheMap.clear();
    // skip_slave holds the id of the slave that asked for this reset, or 0, so the requester is
    // not notified back.
    notifySlaves( null, skip_slave.get().intValue());
  }

  /* Get an object from this cache */
  public Object get( final Object key)
  {
    final boolean debug = logger.isDebugEnabled();
    if( debug)
      logger.debug( name + ": get: key = " + key);

    // look in local cache
    Object obj = cacheMap.get( key);
    // A null local value counts as a miss, so null values are never served from the local cache.
    if (obj == null)
    {
      if (master != null)
      {
        // not found, try master
        try
        {
          if (ok(false))
            obj = master.getEntry(key);
        }
        catch (final RemoteException ex)
        {
          notOk( ex, false);
        }
        if (obj != null)
        {
          // add to local cache
          putEntry( key, obj);
        }
      }
    }
    // Counts every get, hit or miss. With an interval of 1000, the summary is logged on calls
    // 1000, 2000 and so on.
    if ( cacheSummaryInterval > 0)
    {
      // increment hits (stats not thread-safe)
      if ( ++cacheHits % cacheSummaryInterval == 0)
        summaryLogger.info( name + " cache: " + cache);
    }
    if ( debug)
      logger.debug( name + (obj != null ? " hit." : " miss."));
    return obj;
  }

  /* Add an object to this cache */
  public void put( final Object key, final Object value)
  {
    put( key, value, 0);
  }

  /**
   * id is the originating slave, or 0 for a local call. The master is updated first (unless
   * back-off skips it), then the local cache, then every slave except the originator.
   */
  private void put( final Object key, final Object value, final int id)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug( name + ": put: slave_id = " + id + ", key = " + key);
    }
    // add object to master
    if (master != null)
    {
      // put to master
      try
      {
        if (ok(true))
          master.putEntry(key, value);
      }
      catch (final RemoteException ex)
      {
        notOk( ex, true);
      }
    }

    // add object to local cache
    putEntry( key, value);

    // notify slaves
    notifySlaves( key, id);
  }

  protected void putEntry( final Object key, final Object value)
  {
    cacheMap.put( key, value);
  }

  /* Update an object in this cache */
  public void update( final Object key, final Object express, final Object value)
  {
    update( key, express, value, 0);
  }

  /**
   * Only calls from a slave (id not 0) touch the local entry; a local call goes to the master and
   * slaves alone. If the entry is absent and the id is positive, the value is fetched from that
   * slave.
   */
  private void update( final Object key, final Object express, final Object value, final int id)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug( name + ": update: slave_id = " + id + ", cache_key = " + key);
    }

    // update local cache
    if (id != 0)
    {
      final Object cache_value = cacheMap.get( key);
      if (cache_value != null)
      {
        // update entry
        final Object obj = updateEntry( cache_value, express, value);
        cacheMap.put( key, obj);
      }
      else
      {
        // get entry from slave
        if (id > 0)
        {
          final Object obj = getSlaveEntry( key, id);
          if (obj != null)
            putEntry( key, obj);
        }
      }
    }

    // update master
    if (master != null)
    {
      try
      {
        if (ok(true))
          master.updateEntry(key, express, value);
      }
      catch (final RemoteException ex)
      {
        notOk( ex, true);
      }
    }

    // notify slaves
    notifySlaves( key, id);
  }

  /**
   * Replaces the cached value outright; express is not used here.
   */
  protected Object updateEntry( final Object cache_value, final Object express, final Object value)
  {
    return value;
  }

  /* Remove an object from this cache */
  public void remove( final Object key)
  {
    remove( key, 0);
  }

  /**
   * A negative id skips forwarding to the master. A null key means clear everything; it goes
   * through reset so this cache registers with the master again.
   */
  protected void remove( final Object key, final int id)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug( name + ": remove: slave_id = " + id + ", key = " + key);
    }

    // remove from master
    if (master != null && id >= 0) try
    {
      if (ok(true))
        master.removeEntry(key);
    }
    catch (final RemoteException ex)
    {
      // ignore
      notOk( ex, true);
    }

    // remove from local cache
    if (key == null)
    {
      // skip the calling slave when the reset notifies slaves
      final Integer arg = skip_slave.get();
      try
      {
        // Lets the nested reset skip the requesting slave. The previous value is restored in
        // finally, including on the early return.
        skip_slave.set( Integer.valueOf( id));

        reset();

        return;
      }
      catch ( final RemoteException ex)
      {
        // If the reset fails, the local cache and slaves are still cleared.
        notOk( ex, true);
        removeEntry( key);
        notifySlaves( key, id);
      }
      finally
      {
        skip_slave.set(arg);
      }
    }
    else
    {
      final Integer arg = skip_slave.get();
      try
      {
        skip_slave.set( Integer.valueOf( id));
        removeEntry( key);
      }
      finally
      {
        skip_slave.set(arg);
        // notify slaves
        notifySlaves( key, id);
      }
    }
  }

  protected void removeEntry( final Object key)
  {
    if (key == null)
    {
      cacheMap.clear();
    }
    else
    {
      cacheMap.remove( key);
    }
  }

  /* Cache Server API */
  public synchronized int registerSlave( final CacheServer slave) throws RemoteException
  {
    checkAccess();
    if (slave.equals(this))
    {
      // A cache cannot be registered as its own slave.
      throw new RuntimeException("Attempt to register slave " + name + " with self");
    }
    /* Create cache record */
    final SlaveCache slaveRecord = new SlaveCache( slave, this);

    /* Add cache record to the list of slave caches */
    Vector<SlaveCache> vector = slaves;
    if (vector == null)
    {
      // Created lazily and published through the volatile field, so readers outside this
      // synchronized method see the new list.
      slaves = vector = new Vector<>(5);
    }
    // A record equal to one already listed keeps that record's id, so a re-registering slave is
    // treated as the same slave.
    int index = vector.indexOf(slaveRecord);
    if (index >= 0)
    {
      synchronized (vector)
      {
        index = vector.indexOf(slaveRecord);
        if (index >= 0)
        {
          slaveRecord.id = vector.elementAt(index).id;
        }
      }
    }
    if (logger.isDebugEnabled())
    {
      logger.debug(name + ": registerSlave: id = " + slaveRecord.id + ", class = " + slave.getClass().getName());
    }

    // test connection to slave
    try
    {
      // The slave is pinged before the list changes. If it is unreachable, the exception
      // propagates and the old record stays.
      slave.ping();
    }
    catch (final RemoteException ex)
    {
      String host = null;
      try
      {
        host = UnicastRemoteObject.getClientHost();
      }
      catch (final Exception ex2)
      {
        // hostname ignored
      }
      logger.error("Exception calling " + name + " on " + host, ex);
      throw ex;
    }

    // queue up new (or replace old) SlaveCache object (to the tail end)
    vector.removeElement(slaveRecord);
    // A replaced record moves to the tail.
    vector.addElement(slaveRecord);
    return slaveRecord.id;
  }

  public Object getEntry( final Object key)
  {
    checkAccess();
    return get(key);
  }

  public void putEntry( final Object key, final Object value, final int id)
  {
    checkAccess();
    put( key, value, id);
  }

  public void updateEntry( final Object key, final Object express, final Object value, final int id)
  {
    checkAccess();
    update( key, express, value, id);
  }

  public void removeEntry( final Object key, final int id)
  {
    checkAccess();
    remove(key, id);
  }

  public void ping()
  {
    if (logger.isDebugEnabled())
    {
      logger.debug(name + ": ping");
    }

    checkAccess();
  }

  /* Cache Server API */
  public void reference( final CacheServer slave) throws RemoteException
  {
    if (logger.isDebugEnabled())
    {
      logger.debug(name + ": referenced.");
    }
  }
    
  
  /**
   * Obtains the client host and performs checks to assess whether/how it shall
   * be allowed access to this cache.  If no client host is associated with the
   * current thread, access is allowed.  If the client host equals the local
   * one, access is allowed.  If the client host is deemed to be one of the
   * cache hosts already known, access is allowed.  Otherwise, it is reassessed
   * to determine whether it is a cache host (based on the master hostname and
   * the slave hosts list in the wt.properties).  If so, it is recorded for
   * future access and access is allowed.  If all these checks fail, a security
   * exception is thrown.
   */
  protected void checkAccess()
  {
    try
    {
      // get the client host from the RMI info
      final String client_host;
      try
      {
        // ServerNotActiveException means the call is not a remote one, so it is local.
        client_host = getClientHost();
      }
      catch ( final ServerNotActiveException xNactive)
      {
        // access always allowed
        return;
      }

      // Fast path for the last local host and the last cache host; on any mismatch the full checks
      // run.
      if (client_host.equals(previousLocalHost) ||
        client_host.equals(previousCacheHost))
      {
        // quick test for performance
        return;
      }
      else if (cacheHosts.contains(client_host))
      {
        previousCacheHost = client_host;
        return;
      }
      else if (logger.isDebugEnabled())
      {
        logger.debug(name + ": check access, client host = " + client_host);
      }

      // localhost
      if (RMIServer.isLocalHost(client_host))
      {
        previousLocalHost = client_host;
        return;
      }

      if(isCacheHost(client_host))
      {
        previousCacheHost = client_host;
        cacheHosts.add(client_host);
        return;
      }
      else if (!RemoteServerManager.ServerFlag && !RemoteMethodServer.ServerFlag)
      {
        // Only plain client JVMs reread properties here. In server processes the property change
        // listener clears the host cache.
        WTProperties.reset();
        if(isCacheHost(client_host))
        {
          // properties may have changed since they were last read
          previousCacheHost = client_host;
          cacheHosts.add(client_host);
          return;
        }
      }
    }
    catch (final Exception ex)
    {
      // Any failure during the check denies access.
      throw new SecurityException( ex);
    }
    // Reached when no check accepted the host.
    throw new SecurityException(WTMessage.getLocalizedMessage(RESOURCE, cacheResource.HOST_NOT_ALLOWED, null));
  }

  protected boolean isCacheHost( String hostName) throws IOException
  {
    final WTProperties props = WTProperties.getLocalProperties();

    // Outside HA mode the master is the configured host name, else the host of MASTER_CODEBASE,
    // else none. In HA mode only the configured name counts.
    final String master;
    if (!CacheMasterNegotiator.isHAClusterMastershipEnabled())
    {
      if (MASTER_CODEBASE != null)
      {
        String hostname = cleanupString( props.getProperty("wt.cache.master.hostname"));
        if (hostname == null)
        {
          hostname = MASTER_CODEBASE.getHost();
        }
        master = hostname;
      }
      else
      {
        master = null;
      }
    }
    else
    {
      master = cleanupString( props.getProperty("wt.cache.master.hostname"));
    }

    final String slaveHostnames = cleanupString( props.getProperty("wt.cache.master.slaveHosts"));
    if (master != null || slaveHostnames != null)
    {
      // The master name and the slave list are joined with a space: master "m1" and slaves "s1 s2"
      // give "m1 s1 s2".
      final StringBuilder sb = new StringBuilder();
      if (master != null)
      {
        sb.append(master).append(' ');
      }
      if (slaveHostnames != null)
      {
        sb.append(slaveHostnames);
      }
      if (RMIServer.isHostInList( hostName, sb.toString()))
      {
        return true;
      }
    }
    return false;
  }

  /* Called by RMI when client no longer refers to this object */
  public void unreferenced()
  {
    if (logger.isDebugEnabled())
    {
      logger.debug( name + ": unreferenced.");
    }

    // inUnreferenced blocks re-entry while a reset started here is still running.
    if (master == null || inUnreferenced)
    {
      /*
       * No master to call, or already handling an unreferenced call
       */
      return;
    }
    try
    {
      // set re-entrancy block
      inUnreferenced = true;

      // if uninitialized, reset will register
      // try to reconnect to master
      if (ok(false))
      {
        // reset needs a WTContext. With none on this thread, a temporary context is built in its
        // own thread group and destroyed afterwards, and the previous context group is restored.
        if (WTContext.findContext() == null)
        {
          final ThreadGroup savedThreadGroup = WTContext.getContextGroup();
          try
          {
            // establish a separate thread group for the reset context
            final ThreadGroup resetThreadGroup = new ThreadGroup("CacheManagerReset");
            WTContext.setContextGroup(resetThreadGroup);

            WTContext.init((String[]) null);
            final WTContext context = WTContext.getContext();
            try
            {
              reset();
            }
            finally
            {
              context.destroy();
              try
              {
                resetThreadGroup.destroy();
              }
              catch (final Exception ex)
              {
                logger.error("Failed to destroy thread group: " + resetThreadGroup.getName(), ex);
              }
            }
          }
          finally
          {
            WTContext.setContextGroup(savedThreadGroup);
          }
        }
        else
        {
          reset();
        }
      }
    }
    catch (final RemoteException ex)
    {
      // notify and ignore
      notOk( ex, false);
    }
    finally
    {
      inUnreferenced = false;
    }
  }

  /* Called on cache overflow; does nothing by default */
  protected void overflow( final Object key, final Object value)
  {
  }

  /**
   * Notify slave caches of changes to the Cache
   *
   * @param key null implies all instances
   * @param slave_id 0 implies all slaves
   */
  private void notifySlaves( final Object key, final int slave_id)
  {
    // Reads the volatile field once, so the loop works on a single list.
    final Vector<SlaveCache> vector = slaves;
    if (vector != null && vector.size() > 0)
    {
      boolean found = false;
      synchronized (vector)
      {
        final int size = vector.size();
        for (int i = 0; i < size; i++)
        {
          final SlaveCache slave = vector.elementAt(i);
          // The caller's own slave is skipped. With slave_id 0, every slave is notified.
          if (slave.id == slave_id)
          {
            found = true;
          }
          else
          {
            slave.notifySlave(key);
          }
        }
      } // end SYNCHRONIZED

      // Only positive ids belong to registered slaves, so only those are reported when missing.
      if (slave_id > 0 && !found)
      {
        // the caller is not registered as a slave of this cache
        String iserver = null;
        try
        {
          iserver = UnicastRemoteObject.getClientHost();
        }
        catch (final Exception ex)
        {
          // host name ignore
        }
        logger.warn(name + " called from unregistered slave cache " + slave_id + " on " + iserver);
      }
    }
  }

  /**
   * Get an entry from a slave cache
   *
   * @param key cache key
   * @param slave_id slave cache id
   * @return cached object, if any
   */
  private Object getSlaveEntry( final Object key, final int slave_id)
  {
    Object obj = null;
    final Vector<SlaveCache> vector = slaves;
    if (vector != null && vector.size() > 0)
    {
      SlaveCache cache = null;
      synchronized (vector)
      {
        final int size = vector.size();
        for (int i = 0; i < size; i++)
        {
          cache = vector.elementAt(i);
          if (cache.id == slave_id)
          {
            break;
          }
        }
      } // end SYNCHRONIZED
      // With no match, the loop leaves the last element in cache, so the id is checked again here.
      if (cache != null && cache.id == slave_id)
      {
        obj = cache.getSlaveEntry( key);
      }
    }
    return obj;
  }

  /**
   * Logs a RemoteException and the nested exceptions
   * associated with it.
   *
   * @param ex A RemoteException object.
   */
  private void printRemoteException( final RemoteException ex)
  {
    // Failures obtaining the in-process cache server are logged as warnings; all others as errors.
    final Level level = RemoteCacheServer.causedByObtainingInProcessCacheServer( ex)
      ? Level.WARN : Level.ERROR;
    logger.log( level, "caught cache server call exception", ex);
  }

  /* Print the cache */
  protected void showCache() throws Exception
  {
    if (cacheMap instanceof ManagedCache)
    {
      ((ManagedCache<Object,Object>) cacheMap).printCache();
    }
    else
    {
      System.out.println(cacheMap.toString());
    }
  }

  /*
   * methods to enable stats logging from ManagedCache
   */
  protected Iterator<?> getKeys()
  {
    return cacheMap.keySet().iterator();
  }

  protected boolean hasLocal( final Object key)
  {
    // Entries mapped to null count as absent.
    return cacheMap.get(key) == null ? false : true;
  }

  /**
   * Returns true once this instance has been shut down by
   * {@link #shutdownInstances()}.
   *
   * @return true if this instance has been shut down; false, otherwise.
   */
  public boolean isShutdown()
  {
    return isShutdown;
  }

  /**
   * Adds this instance to the set of tracked instances, if tracking is enabled.
   */
  private void trackInternally()
  {
    if (trackCacheManagers && isNotSpecialCombinedServerCaseOrIsBeingRegistered() )
    {
      // Add instance to the list of currently active CacheManager instances.
      cacheManagers.add( this);
    } // end IF
  }

  protected void shutdownInstance()
  {
    // Override by subclasses to shutdown an instance, if they track instances internally.
  }

  protected void replaceInstance()
  {
    // Override by subclasses to create a replacement instance, if they track instances internally.
  }

  public static void resetAllInstances() throws RemoteException
  {
    if (trackCacheManagers)
    {
      forciblyLog( Level.INFO, "Resetting all instances");
      final List<Exception> errors = new ArrayList<>();
      // One failing reset does not stop the others. The first failure becomes the cause and the
      // rest are added as suppressed.
      for (CacheManager cacheManager : cacheManagers)
      {
        try
        {
          cacheManager.reset();
        }
        catch (final RemoteException ex)
        {
          errors.add( ex);
        }
      }
      if (!errors.isEmpty())
      {
        final RemoteException rex = new RemoteException( "Cache reset failed", errors.get( 0));
        for (int i = 1; i < errors.size(); i++)
        {
          rex.addSuppressed( errors.get( i));
        }
        throw rex;
      }
    }
  }

  /**
   * Requires instance tracking, because cacheManagers is null otherwise.
   */
  public static void shutdownInstances() {
    final CacheManager[] instances;
    // The write lock stops constructors, which hold the read lock, from adding instances while the
    // set is unexported and cleared. When tracking locks are off, nothing is locked.
    try (final LockHolder lockHolder = trackingWriteLockHolder.holdLock()) {
      /* Verify that we have instances to shutdown. */
      if (cacheManagers.isEmpty()) {
        forciblyLog( Level.INFO, "No old CacheManager instances found.");
        return;
      }
      else {
        forciblyLog( Level.INFO, "Shutting down old CacheManager instances...");
      }

      /* Unexport all instances, ignoring invalid exporter-exports. */
      final boolean isDebugEnabled = staticLogger.isDebugEnabled();
      for (CacheManager instance : cacheManagers) {
        try {
          // force true unexports even while calls are in progress.
          UnicastRemoteObject.unexportObject( instance, true);
        }
        catch (final NoSuchObjectException ex) {
          if (isDebugEnabled) {
            staticLogger.debug( "CacheManager " + instance.getClass().getName()
                                  + " was apparently not exported", ex);
          }
        }
      } // end FOR

      // Snapshot taken before clearing; every later step works from it.
      instances = cacheManagers.toArray( new CacheManager[cacheManagers.size()]);
      cacheManagers.clear();

      // Deregister the cache info MBeans.
      for (CacheManager instance : instances) {
        final CacheFactory.CacheIfc cache = instance.cache;
        if (cache instanceof CacheFactory.Manageable) {
          // Gets the cache info MBean and, if non-null, deregister it.
          final SelfAwareMBean cacheInfoMBean = ((CacheFactory.Manageable) cache).getMBean();
          if (cacheInfoMBean != null) {
            cacheInfoMBean.deregister();
          } // end IF
        } // end IF
      } // end FOR
      /*
       * Shut down each instance, marking it as shut down whatever the outcome.
       */
      for (CacheManager instance : instances) {
        try {
          instance.shutdownInstance();
        }
        catch (final VirtualMachineError ex) {
          staticLogger.fatal( "Rethrowing VirtualMachineError!", ex);
          throw ex;
        }
        catch (final Throwable thr) {
          // Ignore without a printStackTrace or throw.
          staticLogger.error( "Ignoring throwable", thr);
        }
        finally {
          // Marked shut down even when shutdownInstance throws.
          instance.isShutdown = true;
        } // end INNER FINALLY
      } // end OUTER FOR
      forciblyLog( Level.INFO, "Shutdown of old CacheManager instances complete.");
      ICache.recordOverallCacheRestart();
    } // end TRY
    /*
     * Remove all instances of the specified classes from the Server Manager server table.
     */
    final ServerManagerImpl sm = ServerManagerImpl.getLocalInstance();
    // Server table removal and replacement run after the write lock is released.
    for (CacheManager instance : instances) {
      final String className = instance.getClass().getName();
      try {
        sm.removeServer( className, instance);
      }
      catch (final RemoteException ex) {
        staticLogger.error( "Failed to remove " + className + " from server table", ex);
      } // end CATCH
    } // end FOR

    for (CacheManager instance : instances) {
      try {
        instance.replaceInstance();
      }
      catch (final VirtualMachineError ex) {
        staticLogger.fatal( "Rethrowing VirtualMachineError!", ex);
        throw ex;
      }
      catch (final Throwable thr) {
        // Ignore without a printStackTrace or throw.
        staticLogger.error( "Ignoring throwable", thr);
      }
    } // end FOR

    forciblyLog( Level.INFO, "Finished cleanup after shutting down old CacheManager instances.");
  } // end shutdownInstances()

  private static void forciblyLog( final Level level, final Object msg) {
    forciblyLog( level, msg, null);
  } // end forciblyLog(Level,Object)

  private static void forciblyLog( final Level level, final Object msg, final Throwable thr) {
    forciblyLog( staticLogger, level, msg, thr);
  } // end forciblyLog(Level,Object,Throwable)

  /**
   * The event carries the given logger as its category but goes to staticLogger's appenders and
   * those of its ancestors, skipping the logger level check.
   */
  private static void forciblyLog( final Logger logger, final Level level,
    final Object msg, final Throwable thr) {
    // Direct call to callAppenders by-passes any priority/levels configured on the underlying
    // appenders
    staticLogger.callAppenders( new LoggingEvent( LOGGER_CLASSNAME, logger, level, msg, thr));
  }

  /**
   * While the returned holder is open, shutdownInstances cannot run. The lock is reentrant, and
   * does nothing when tracking locks are off.
   */
  public static LockHolder holdInstanceTrackingLock()
  {
    return trackingReadLockHolder.holdLock();
  }

  /**
   * One shared holder per lock, and holdLock returns that same object. Each holdLock must be
   * paired with exactly one close, as try-with-resources does.
   */
  public final static class LockHolder implements AutoCloseable
  {
    private final Lock lock;

    LockHolder( final Lock lock)
    {
      this.lock = lock;
    }

    public LockHolder holdLock()
    {
      if (lock != null) lock.lock();
      return this;
    }

    @Override
    public void close() {
      if (lock != null) lock.unlock();
    }
  } // end LockHolder
} // end class
