/*
 * Starts the server-manager process and keeps it running. The static initializer runs first and
 * sets up logging, secure random RMI object IDs and the socket factories. main sends standard
 * output and error to loggers, initializes the context, and builds an instance whose constructor
 * reads the wt.manager properties into final fields. It then calls run on the main thread. run
 * logs JVM details and calls startServerManager_internal, which creates the registry, binds
 * ServerManagerImpl and registers MBeans, then creates each class in LOAD_OBJECTS and blocks in
 * the garbage-collector loop. Fatal failures end the VM: a VirtualMachineError halts it, and
 * anything else exits or stops it.
 */
package wt.manager;

import com.ptc.net.auth.NetAuthenticator;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.InvocationTargetException;
import java.net.URLConnection;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.auth.Authentication;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.Dumper;
import wt.jmx.core.mbeans.Emailer;
import wt.log4j.LogR;
import wt.log4j.jmx.AsyncJDBCAppender;
import wt.log4j.jmx.LogPrintStream;
import wt.method.RemoteMethodServer;
import wt.util.AppletListener;
import wt.util.GarbageCollector;
import wt.util.JvmIdUtils;
import wt.util.RMIServer;
import wt.util.WTAppServerPropertyHelper;
import wt.util.WTContext;
import wt.util.WTProperties;
import wt.util.WTPropertiesWatcher;
import wt.util.WTSystemProperties;
import wt.util.WrappedServerSocket;
import wt.util.WrappedSocket;

/**
 * Entry point of the ServerManager: creates the RMI registry on
 * <code>wt.manager.port</code>, binds {@code ServerManagerImpl} in it and
 * creates the objects listed in <code>wt.manager.loadObjects</code>.
 * The following properties are supported:
 * <ul>
 *   <li><code>wt.manager.rmi.verboseSocket</code> - Display verbose socket information</li>
 *   <li><code>wt.manager.rmi.verboseSocketIO</code> - Display verbose socket data IO information</li>
 *   <li><code>wt.manager.rmi.maxSockets</code> - Sets the maximum number of sockets</li>
 *   <li><code>wt.manager.gcInterval</code> - Sets the interval between forced garbage collections</li>
 *   <li><code>wt.manager.loadObjects</code> - Class names of objects created at startup</li>
 * </ul>
 */
public class ServerManagerMain
implements Runnable
, AppletListener
{
  private static final Logger generalLogger;
  private static final Logger startupLogger;
  private static final Logger shutdownLogger;

  /**
   * Runs once at class load, before main. The loggers are obtained only after LogR.initProperties
   * so they use its configuration. Each static final field must be assigned exactly once in this
   * block.
   */
  static
  {
    // optionally wait for console input before starting
    if (Boolean.getBoolean("wt.startup.pause"))
    {
      // System.console() returns null when no terminal is attached, so the pause is silently
      // skipped in that case.
      Console c = System.console();
      if (c != null)
      {
        PrintWriter pe = c.writer();
        pe.println("Paused -- press enter/return to continue.");
        c.readLine();
      }
    }

    // This must be set before any remote object is exported, and the first export happens in
    // startServerManager_internal.
    System.setProperty("java.rmi.server.randomIDs", "true");

    LogR.initProperties();
    generalLogger = LogR.getLogger("wt.server.manager");
    startupLogger = LogR.getLogger("wt.server.manager.startup");
    shutdownLogger = LogR.getLogger("wt.server.manager.shutdown");
    // Missing properties are only logged, and startup continues; the check is skipped entirely for
    // app-server deployments.
    if(!WTAppServerPropertyHelper.isAppServerDeployment())
    {
      checkSystemProperty("log4j.configuration");
      checkSystemProperty("wt.logs.dir");
    }

    // These factories are shared by every instance and passed to createRegistry for the registry's
    // client and server sockets.
    CLIENT_SOCKET_FACTORY = RMIServer.getClientSocketFactory();
    SERVER_SOCKET_FACTORY = RMIServer.getServerSocketFactory();
  }

  /**
   * Logs an error instead of throwing, so a missing property never stops startup.
   */
  private static void checkSystemProperty(final String key)
  {
    if (System.getProperty(key) == null)
    {
      generalLogger.error(key + " was not specified; check command line options");
    }
  }

  /**
   * Assigned once by the constructor from local properties; the defaults are listed where each
   * field is read.
   */
  private final boolean VERBOSE_SOCKET;
  private final boolean VERBOSE_SOCKET_IO;
  private final int PORT;
  private final int MAX_SOCKETS;
  private final int GC_INTERVAL;
  private final String LOAD_OBJECTS;
  private final boolean STOP_ON_VM_ERROR;

  private static final RMIClientSocketFactory CLIENT_SOCKET_FACTORY;
  private static final RMIServerSocketFactory SERVER_SOCKET_FACTORY;

  /**
   * Private, so instances come only from main or startEmbeddedServerManager. Any failure is
   * wrapped in ExceptionInInitializerError, which the callers unwrap to log the real cause.
   */
  private ServerManagerMain()
  {
    try
    {
      WTProperties properties = WTProperties.getLocalProperties();

      // Only the exact string "true" enables this, so "TRUE" or "yes" leaves it off, and it is
      // also skipped when the JVM lacks support.
      if ("true".equals(properties.get("wt.manager.threadContentionMonitoringEnabled"))
          && MBeanUtilities.THREAD_MBEAN.isThreadContentionMonitoringSupported())
      {
        MBeanUtilities.THREAD_MBEAN.setThreadContentionMonitoringEnabled(true);
      }

      VERBOSE_SOCKET = properties.getProperty("wt.manager.rmi.verboseSocket", false);
      VERBOSE_SOCKET_IO = properties.getProperty("wt.manager.rmi.verboseSocketIO", false);
      // Defaults are port 5000, maxSockets 0, gcInterval 0, StandardServerMonitor as the only
      // object to load, and stop-on-VM-error true.
      PORT = properties.getProperty("wt.manager.port", 5000);
      MAX_SOCKETS = properties.getProperty("wt.manager.rmi.maxSockets", 0);
      GC_INTERVAL = properties.getProperty("wt.manager.gcInterval", 0);
      LOAD_OBJECTS = properties.getProperty("wt.manager.loadObjects", "wt.manager.StandardServerMonitor");
      STOP_ON_VM_ERROR = properties.getProperty("wt.manager.stopOnVirtualMachineError", true);

      // The socket wrapper settings are applied only when this VM is not a method server. The
      // verboseSocket flag drives both server-socket and socket-close logging.
      if (!RemoteMethodServer.ServerFlag)
      {
        WrappedServerSocket.VERBOSE = VERBOSE_SOCKET;
        WrappedSocket.VERBOSE_CLOSE = VERBOSE_SOCKET;
        WrappedSocket.VERBOSE_IO = VERBOSE_SOCKET_IO;
        // A value of zero or less leaves the socket limit untouched.
        if (MAX_SOCKETS > 0)
        {
          WrappedSocket.setMaxSockets(MAX_SOCKETS);
        }
      }
    }
    catch (Throwable t)
    {
      startupLogger.fatal("Error initializing " + ServerManagerMain.class.getName(), t);
      throw new ExceptionInInitializerError(t);
    }
  }

  // implements AppletListener
  public void start()
  {
  }

  // implements AppletListener
  public void destroy()
  {
  }

  // implements AppletListener
  public void stop()
  {
    // Logged at fatal so the message appears at any logger threshold short of off.
    shutdownLogger.fatal("ServerManager stopped.");
    try
    {
      // The negotiator and async appender are shut down explicitly only when halt-on-exit was
      // requested. The finally block always exits with status 1, even if either shutdown throws.
      if (WTContext.isUseHaltOnExit())
      {
        CacheMasterNegotiator.shutdown();
        AsyncJDBCAppender.shutdown();
      }
    }
    finally
    {
      WTContext.exit(1);
    }
  }

  /**
   * Requests halt-on-exit and asks the local ServerManagerImpl, if any, to stop. The finally block
   * always calls Runtime.halt(-1), so this method never returns and shutdown hooks do not run.
   */
  public static void halt()
  {
    try
    {
      WTContext.useHaltOnExit();
      ServerManagerImpl impl = ServerManagerImpl.getLocalInstance();
      if (impl != null)
      {
        impl.stopInternal(false);
      }
    }
    catch(Throwable t)
    {
      generalLogger.error("ServerManager.stop() failed, trying Runtime.halt()", t);
    }
    finally
    {
      Runtime.getRuntime().halt(-1);
    }
  }

  public static void main(String[] argv)
  {
    try
    {
      // redirect System.out & System.err to the log
      System.setOut(LogPrintStream.newLogPrintStream("wt.system.out"));
      // Output is redirected before WTContext.init so that anything printed during initialization
      // lands in the log.
      System.setErr(LogPrintStream.newLogPrintStream("wt.system.err"));

      WTContext.init(argv, true);

      ServerManagerMain context = new ServerManagerMain();

      WTContext wtContext = WTContext.getContext();
      // Registering the instance lets the context call its listener methods; of these, only stop
      // does any work.
      wtContext.addAppletListener(context);

      // Runs on the main thread and normally stays there inside the garbage-collector loop.
      context.run();
    }
    catch (Throwable t)
    {
      // Unwraps an ExceptionInInitializerError from the constructor or a static initializer; if
      // getException is null, the wrapper itself is logged.
      Throwable reason = t;
      if (reason instanceof ExceptionInInitializerError)
      {
        Throwable e = ((ExceptionInInitializerError)reason).getException();
        if (e != null)
        {
          reason = e;
        }
      }
      generalLogger.fatal("ServerManagerMain abort:", reason);
      // A VirtualMachineError such as OutOfMemoryError halts at once, skipping shutdown hooks; any
      // other failure uses System.exit(1), which runs them.
      if(reason instanceof VirtualMachineError)
      {
        Runtime.getRuntime().halt(1);
      }
      else
      {
        System.exit(1);
      }
    }
  }

  // implements java.lang.Runnable
  @SuppressWarnings("deprecation")
  public void run()
  {
    try
    {
      String javaClassPath = System.getProperty("java.class.path");
      String vmVendor = System.getProperty("java.vm.vendor");
      String vmName = System.getProperty("java.vm.name");
      String version = System.getProperty("java.version");
      String vmVersion = System.getProperty("java.vm.version");
      String dataModel = System.getProperty("sun.arch.data.model");
      String osName = System.getProperty("os.name");
      String osArch = System.getProperty("os.arch");
      String osVersion = System.getProperty("os.version");
      String lineSeparator = System.lineSeparator();
      WTProperties wtProperties = WTProperties.getLocalProperties();

      // The returned path may be null, in which case it is not logged below.
      String heapDumpPath = Dumper.setupDefaultHeapDumpPath();

      WTSystemProperties.install();

      // show startup information
      if (startupLogger.isInfoEnabled())
      {
        // System.out now points at the wt.system.out log stream, so this separator line goes to
        // the log.
        System.out.println("-------------------------------------------------------");
        startupLogger.info("Starting ServerManager");
        startupLogger.info("JVM id: " + JvmIdUtils.getJvmId());
        startupLogger.info("JVM: " + vmVendor + ", " + vmName + ", " + version
            + " (" + vmVersion + (dataModel != null? "), " + dataModel + "-bit" : ")"));
        startupLogger.info("OS: " + osName + ", " + osArch + ", " + osVersion);
        startupLogger.info("Host: " + JvmIdUtils.getJvmHost()
            + " (" + JvmIdUtils.getCanonicalHostname().toLowerCase() + ')');
        startupLogger.info("java.rmi.server.hostname: " + wtProperties.getProperty("java.rmi.server.hostname"));
        startupLogger.info("wt.rmi.server.hostname: " + wtProperties.getProperty("wt.rmi.server.hostname"));
        // Skipped when setupDefaultHeapDumpPath returned null.
        if(heapDumpPath != null)
        {
          startupLogger.info("HeapDumpPath: " + heapDumpPath);
        }
        if (javaClassPath != null)
        {
          // Puts each class-path entry on its own indented line; for example, "a.jar:b.jar" with
          // ":" as separator becomes "Class path =", then "  a.jar", then "  b.jar".
          String prefix = lineSeparator + "  "; // 2 spaces
          StringBuilder message = new StringBuilder("Class path =");
          message.append(prefix);
          message.append(javaClassPath.replaceAll(File.pathSeparator, prefix));
          startupLogger.info(message.toString());
        }
      }

      // start ServerManager
      startServerManager_internal();

      // Started only after the server manager is bound, so property reloads never run before the
      // registry exists.
      WTPropertiesWatcher.start();

      // load server monitors or any other local objects
      if (LOAD_OBJECTS != null && LOAD_OBJECTS.length() > 0)
      {
        // create server monitors from properties
        StringTokenizer tokenizer = new StringTokenizer(LOAD_OBJECTS, " ,\t\n\r");

        // Tokens are split on space, comma, tab, CR and LF, so "A, B" yields A and B, and a
        // repeated name creates two instances. Each class is built with its no-arg constructor and
        // the instance is discarded, so only the constructor's side effects remain. A missing
        // class or a failing constructor aborts run through the catch below.
        while (tokenizer.hasMoreTokens())
        {
          String className = tokenizer.nextToken();
          startupLogger.info("Creating " + className);
          Class.forName(className).newInstance();
        }

        tokenizer = null;
      }

      // Elapsed time since VM start; for example, 12345 ms prints as "12.345 secs".
      startupLogger.info("ServerManager ready"
          + " (in " + (System.currentTimeMillis() - MBeanUtilities.VM_START_TIME)/1000.0 + " secs).");

      warnUnlessWCAUsed();
      warnUnlessHasJmxAdministrators();

      // Blocks this thread in the collector loop, using the configured interval (default 0).
      new GarbageCollector(GC_INTERVAL).run();
    }
    catch (Throwable t)
    {
      // Same unwrapping as in main, but termination goes through WTContext.globalHalt or
      // globalStop instead of halting or exiting directly.
      Throwable reason = t;
      if (reason instanceof ExceptionInInitializerError)
      {
        Throwable e = ((ExceptionInInitializerError)reason).getException();
        if (e != null)
        {
          reason = e;
        }
      }

      generalLogger.fatal("ServerManagerMain abort", reason);
      if(reason instanceof VirtualMachineError)
      {
        WTContext.globalHalt();
      }
      else
      {
        WTContext.globalStop();
      }
    }
  }

  /**
   * Embedded path: creates the registry, binding and MBeans only. It skips startup logging, the
   * properties watcher, LOAD_OBJECTS and the garbage-collector loop, and any exception propagates
   * to the caller.
   */
  public static void startEmbeddedServerManager() throws Exception
  {
    ServerManagerMain smm = new ServerManagerMain();
    smm.startServerManager_internal();
  }

  private void startServerManager_internal() throws Exception
  {
    // Marks this VM as hosting the server manager before the registry or binding are created.
    RemoteServerManager.ServerFlag = true;

    // The server has no user to answer them, so interactive authentication prompts are turned off
    // for URL connections and both authenticators.
    URLConnection.setDefaultAllowUserInteraction(false);
    Authentication.setDefaultAllowUserInteraction(false);
    NetAuthenticator.setDefaultAllowUserInteraction(false);

    // Throws a RemoteException if no registry can be exported on PORT, for example when the port
    // is already in use.
    Registry registry = LocateRegistry.createRegistry(PORT, CLIENT_SOCKET_FACTORY, SERVER_SOCKET_FACTORY);

    startupLogger.info("Registry created: " + registry);

    RMIServer.setPort(PORT);

    ServerManagerImpl smi = new ServerManagerImpl();
    startupLogger.info("ServerManager created: " + smi);
    // The VM-wide uncaught-exception handler is installed only when this is not a method-server
    // VM.
    if(!RemoteMethodServer.ServerFlag)
    {
      setUncaughtExceptionHandler();
    }

    // rebind replaces any object already bound under this name instead of failing.
    registry.rebind("ServerManager", smi);

    startupLogger.info("ServerManager bound in registry.");

    // The negotiator starts only when HA cluster mastership is enabled.
    if (CacheMasterNegotiator.isHAClusterMastershipEnabled())
    {
      CacheMasterNegotiator.start();

      startupLogger.info("CacheMasterNegotiator startup complete.");
    }

    // for any local users of ServerManager
    RemoteServerManager.getDefault().setServerManager(smi);

    if (RemoteMethodServer.ServerFlag)
    {
      // Built only in method-server VMs; the instance is not kept, so its constructor must do all
      // the work.
      new EmbeddedServerMonitor();
    }
    // Loaded by reflection; the invocation wrapper is stripped so callers see the original error
    // or exception.
    try
    {
      // The static factories are invoked with a null target, and each returned MBean registers
      // itself. ClassNotFoundException and NoSuchMethodException propagate unchanged because they
      // are outside the catch.
      Class<?> smm = Class.forName("wt.manager.jmx.ServerManager");
      ((SelfAwareMBean)smm.getMethod("newServerManager").invoke(null)).register();
      Class<?> msm = Class.forName("wt.manager.jmx.MethodServerMProxy");
      ((SelfAwareMBean)msm.getMethod("newMethodServerMProxy").invoke(null)).register();
      Dumper.getInstance(null, true);
    }
    catch (InvocationTargetException e)
    {
      Throwable t = e.getTargetException();
      if (t instanceof Error)
      {
        throw (Error) t;
      }
      else if (t instanceof Exception)
      {
        throw (Exception) t;
      }
      else
      {
        // A Throwable that is neither an Error nor an Exception is wrapped so it can still be
        // thrown from this method.
        throw new RuntimeException(t);
      }
    }
  }

  /**
   * Warns only when the build-date property is absent and ultraLight is false; either property
   * alone suppresses the banner.
   */
  private static void warnUnlessWCAUsed() throws IOException
  {
    WTProperties p = WTProperties.getLocalProperties();
    if (p.getProperty("com.ptc.windchill.wca.buildDate") == null
        && !p.getProperty("wt.intersvrcom.ultraLight", false))
    {
      String s = System.lineSeparator();
      startupLogger.warn(s + "-------------------------------------------------------------------------------"
          + s + "WINDCHILL CONFIGURATION ASSISTANT (WCA) HAS NOT BEEN USED!"
          + s + "PERFORMANCE ISSUES MAY RESULT FROM FAILING TO USE WCA!"
          + s + "FOR OPTIMAL PERFORMANCE, WCA SHOULD BE USED PRIOR TO PRODUCT USAGE."
          + s + "-------------------------------------------------------------------------------");
    }
  }

  private static void warnUnlessHasJmxAdministrators()
  {
    final String jmxAdministrators = "JMX-Administrators";
    Emailer notifier = Emailer.getInstance(null, false);
    if(notifier != null)
    {
      String[] emails = notifier.getEmailAddressesForList(jmxAdministrators);
      // Warns only for an empty array; a null result, or a null Emailer, produces no warning.
      if(emails != null && emails.length == 0)
      {
        String s = System.lineSeparator();
        startupLogger.warn(s + "-------------------------------------------------------------------------------"
            + s + jmxAdministrators + " EMAIL LIST HAS NOT BEEN POPULATED!"
            + s + "SYSTEM HEALTH NOTIFICATIONS WILL NOT BE SENT!"
            + s + "-------------------------------------------------------------------------------");
      }
    }
  }

  /**
   * Replaces the JVM-wide default handler but keeps the previous one so every uncaught exception
   * is still passed on to it.
   */
  private void setUncaughtExceptionHandler()
  {
    final UncaughtExceptionHandler prevHandler = Thread.getDefaultUncaughtExceptionHandler();

    UncaughtExceptionHandler handler =
    new UncaughtExceptionHandler()
    {
      public final void uncaughtException(Thread t, Throwable ex)
      {
        // Tests and logs the root cause, so an OutOfMemoryError wrapped in a RuntimeException
        // still takes the halt path.
        Throwable reason = MBeanUtilities.getRootCause(ex);
        if(STOP_ON_VM_ERROR && reason instanceof VirtualMachineError)
        {
          try
          {
            // Each logging step has its own try so a failure while logging (itself likely under
            // memory pressure) cannot skip the halt in the finally block.
            try
            {
              generalLogger.fatal("Uncaught VirtualMachineError"
                  + " on thread: " + '"' + t.getName() + '"'
                  + " [id=" + t.getId() + ']'
                  + "; Aborting server manager", reason);
            }
            catch(Throwable ignore)
            {
              //ignore
            }
            boolean outOfMemory = reason instanceof OutOfMemoryError;
            if(outOfMemory)
            {
              try
              {
                Runtime r = Runtime.getRuntime();
                generalLogger.fatal("Total memory = " + r.totalMemory());
                // When the skip property is set, total memory is still reported but free memory is
                // omitted.
                if(!Boolean.getBoolean("wt.skipFreeMemoryReportOnOutOfMemory"))
                {
                  generalLogger.fatal("Free memory = " + r.freeMemory());
                }
              }
              catch(Throwable ignore)
              {
                //ignore
              }
            }

            // The full stack trace is logged unless the error is an OutOfMemoryError and
            // wt.skipFullStackTraceOnOutOfMemoryError is set.
            if(!outOfMemory || !Boolean.getBoolean("wt.skipFullStackTraceOnOutOfMemoryError"))
            {
              try
              {
                generalLogger.fatal(MBeanUtilities.getFullStackTraceAsString());
              }
              catch(Throwable throwable)
              {
                try
                {
                  generalLogger.error("Failed to log full stack trace", throwable);
                }
                catch(Throwable ignored)
                {
                  //ignore
                }

              }
            }
          }
          finally
          {
            // halt() never returns, so the delegation below runs only on the non-halting path.
            halt();
          }
        }
        else
        {
          generalLogger.warn("Uncaught exception"
              + " on thread: " + '"' + t.getName() + '"'
              + " [id=" + t.getId() + ']'
              , reason);
        }
        // The previous handler receives the root cause, not the original throwable.
        if(prevHandler != null)
        {
          prevHandler.uncaughtException(t, reason);
        }
      }
    };
    Thread.setDefaultUncaughtExceptionHandler(handler);
  }
}
