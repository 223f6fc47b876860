/*
 * Boots and stops a method server process. The static initializer optionally pauses for console
 * input, records the class load time, turns on random RMI object IDs, creates the loggers and
 * reports missing command-line properties. main redirects standard output, initializes WTContext,
 * then builds an instance whose constructor copies local properties into final fields. It
 * registers that instance as an AppletListener, installs a JVM-wide uncaught exception handler and
 * calls run. run logs the environment, creates and registers the server, starts services and
 * signals ready. stop undoes startup in reverse and then calls WTContext.exit(1), and failures go
 * through abort, which picks an exit action by root cause.
 */
package wt.method;

import com.infoengine.au.NamingService;
import com.ptc.net.auth.NetAuthenticator;

import java.io.Console;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import wt.auth.Authentication;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.Dumper;
import wt.jmx.core.mbeans.MemoryMonitor;
import wt.jmx.core.mbeans.Emailer;
import wt.jmx.core.mbeans.MBeanLoader;
import wt.log4j.LogR;
import wt.log4j.jmx.AsyncJDBCAppender;
import wt.log4j.jmx.LogPrintStream;
import wt.manager.RemoteServerManager;
import wt.manager.ServerManagerMain;
import wt.method.wds.EmbeddedWindchillDS;
import wt.util.AppletListener;
import wt.util.GarbageCollector;
import wt.util.JvmIdUtils;
import wt.util.RMIServer;
import wt.util.ThrowableUtils;
import wt.util.WTAppServerPropertyHelper;
import wt.util.WTContext;
import wt.util.WTProperties;
import wt.util.WTPropertiesWatcher;
import wt.util.WTSystemProperties;
import wt.util.WrappedRMISocketFactory;
import wt.util.WrappedServerSocket;
import wt.util.WrappedSocket;

/**
 * Windchill Method Server main class.
 *
 * <p>The standard method of running this class is:</p>
 * <pre>
 *    java wt.method.MethodServerMain [Windchill options]</pre>
 */
public class MethodServerMain implements Runnable, AppletListener
{
    // ------------------------------ Fields ------------------------------

    private static final long classLoadTime;

    /**
     * Created in the static initializer only after LogR.initProperties has run; startup and
     * shutdown messages use their own logger categories, and everything else uses the general one.
     */
    private static final Logger generalLogger;
    private static final Logger startupLogger;
    private static final Logger shutdownLogger;

    /**
     * Read in the constructor; the two socket flags are then copied into static fields of
     * WrappedServerSocket and WrappedSocket, so they act on every wrapped socket in the JVM, not
     * only this instance's.
     */
    private final boolean VERBOSE_SERVER;
    private final boolean VERBOSE_SOCKET;
    private final boolean VERBOSE_SOCKET_IO;

    /**
     * Defaults are 0 and 65535 for the ports, 300 for CLIENT_TIMEOUT, which is in seconds because
     * run multiplies it by 1000, and 0 for MAX_SOCKETS and GC_INTERVAL; zero leaves the socket
     * limit unchanged and skips the garbage collection loop.
     */
    private final int MIN_PORT;
    private final int MAX_PORT;
    private final int CLIENT_TIMEOUT;
    private final int MAX_SOCKETS;
    private final int GC_INTERVAL;

    /**
     * SERVICES_HANDLER names a class that run creates reflectively with its no-argument
     * constructor and casts to ServicesHandlerIfc; when SERVICES_ENABLED is false no handler
     * exists and stop skips services.
     */
    private final boolean SERVICES_ENABLED;
    private final String SERVICES_HANDLER;

    /**
     * LOAD_OBJECTS is a list of class names split on spaces, commas, tabs and line breaks;
     * SERVICE_NAME is used in log lines and as the name registered with the server manager.
     */
    private final String TIME_ZONE;
    private final String LOAD_OBJECTS;
    private final String SERVICE_NAME;

    /**
     * Default true; when false, an uncaught VirtualMachineError is only logged as a warning and
     * passed on instead of stopping the server.
     */
    private final boolean STOP_ON_VM_ERROR;

    /**
     * Assigned in run only when wt.method.embedWindchillDS is true; volatile so that stop sees it
     * whichever thread calls stop.
     */
    private volatile EmbeddedWindchillDS embeddedWindchillDS;
    /**
     * Set under the instance lock in stop, and set again in stop's finally block.
     */
    private volatile boolean exiting;
    /**
     * Assigned before its start method is called, so if start throws, stop still calls stop on
     * this handler.
     */
    private ServicesHandlerIfc servicesHandler;
    /**
     * Held in reverse creation order and published once as a whole array after every load object
     * exists; stays null when none of them is Stoppable.
     */
    private volatile Stoppable[] stoppables;
    /**
     * Used both as the fatal shutdown log line and as the access log detail of the context that
     * stops services.
     */
    private static final String stoppingMessage = "Stopping services...";

    // ------------------------------ Constructors and Initializers ------------------------------

    static
    {
        // Boolean.getBoolean checks the system property for the text "true"; without an attached
        // console the pause is skipped and startup goes on.
        if (Boolean.getBoolean("wt.startup.pause"))
        {
            Console console = System.console();
            if (console != null)
            {
                console.writer().println("Paused -- press enter/return to continue.");
                console.readLine();
            }
        }

        // Taken after the optional pause, so time spent waiting there is not counted in the
        // app-server ready time that run reports.
        classLoadTime = System.currentTimeMillis();

        // Set before this class creates any RMI server, so RMI object IDs are generated randomly.
        System.setProperty("java.rmi.server.randomIDs", "true");

        LogR.initProperties(); // Initialize Logr options.
        generalLogger = LogR.getLogger("wt.method.server");
        startupLogger = LogR.getLogger("wt.method.server.startup");
        shutdownLogger = LogR.getLogger("wt.method.server.shutdown");

        // In an app-server deployment these properties are not expected, so their absence is not
        // reported.
        if (!WTAppServerPropertyHelper.isAppServerDeployment())
        {
            // These system properties should be set on the command line.
            checkSystemProperty("log4j.configuration");
            checkSystemProperty("wt.logs.dir");
            checkSystemProperty("wt.manager.serviceName");
        }
    }

    /**
     * Only logs an error; a missing property never stops startup.
     */
    private static void checkSystemProperty(final String propertyName)
    {
        if (System.getProperty(propertyName) == null)
            generalLogger.error(propertyName + " was not specified; check command line options");
    }

    /**
   * Creates new <code>MethodServerMain</code> instance.
   *
   * <p>Called once Windchill Context available.</p>
   */
    private MethodServerMain()
    {
        // Any failure is logged as fatal and rethrown as ExceptionInInitializerError, which main's
        // catch sends to abort.
        try
        {
            WTProperties localProperties = WTProperties.getLocalProperties();

            // Thread contention monitoring is turned on only when the property is exactly "true"
            // and the JVM supports it; otherwise the JVM setting is left as it is.
            if ("true".equals(localProperties.get("wt.method.threadContentionMonitoringEnabled")) && MBeanUtilities.THREAD_MBEAN.isThreadContentionMonitoringSupported())
                MBeanUtilities.THREAD_MBEAN.setThreadContentionMonitoringEnabled(true);

            VERBOSE_SERVER = localProperties.getProperty("wt.method.verboseServer", false);
            VERBOSE_SOCKET = localProperties.getProperty("wt.method.rmi.verboseSocket", false);
            VERBOSE_SOCKET_IO = localProperties.getProperty("wt.method.rmi.verboseSocketIO", false);

            MIN_PORT = localProperties.getProperty("wt.method.minPort", 0);
            MAX_PORT = localProperties.getProperty("wt.method.maxPort", 65535);
            CLIENT_TIMEOUT = localProperties.getProperty("wt.method.rmi.clientTimeout", 300);
            MAX_SOCKETS = localProperties.getProperty("wt.method.rmi.maxSockets", 0);
            GC_INTERVAL = localProperties.getProperty("wt.method.gcInterval", 0);

            SERVICES_ENABLED = localProperties.getProperty("wt.method.services.enabled", true);
            SERVICES_HANDLER = localProperties.getProperty("wt.method.services.handler",
                    "wt.services.StandardServicesHandler");

            TIME_ZONE = localProperties.getProperty("wt.method.timezone", "GMT");
            LOAD_OBJECTS = localProperties.getProperty("wt.method.loadObjects");
            SERVICE_NAME = localProperties.getProperty("wt.method.serviceName", "MethodServer");

            STOP_ON_VM_ERROR = localProperties.getProperty("wt.method.stopOnVirtualMachineError", true);

            WrappedServerSocket.VERBOSE = VERBOSE_SOCKET;
            WrappedSocket.VERBOSE_CLOSE = VERBOSE_SOCKET;
            WrappedSocket.VERBOSE_IO = VERBOSE_SOCKET_IO;

            // Zero or a negative value leaves WrappedSocket's own limit in place.
            if (MAX_SOCKETS > 0)
                WrappedSocket.setMaxSockets(MAX_SOCKETS);
        }
        catch (Throwable th)
        {
            startupLogger.fatal("Error initializing " + MethodServerMain.class.getName(), th);
            throw new ExceptionInInitializerError(th);
        }
    }

    // ------------------------------ Implementation of AppletListener ------------------------------

    public void start()
    {
        // Nothing to start.
    }

    public void stop()
    {
        // Guards against re-entry. The flag is checked and set together, so a second call
        // made while the first is still running returns here.
        synchronized (this)
        {
            if (exiting) // Prevent multiple calls
                return;
            exiting = true;
        }
        try
        {
            // The volatile field is read once into a local, so the loop walks a single consistent
            // array.
            Stoppable[] stoppables = this.stoppables;
            // Each object is stopped on its own; a failure is logged and the next one still runs,
            // and even the logging is guarded so that nothing escapes.
            if (stoppables != null)
                for (Stoppable stoppable : stoppables)
                    try
                    {
                        stoppable.stop();
                    }
                    catch (Throwable ex)
                    {
                        try
                        {
                            shutdownLogger.error("Failed to stop " + stoppable, ex);
                        }
                        catch (Throwable ex2)
                        {
                            // Nothing to do.
                        }
                    }

            // Services are stopped only if run got as far as creating the handler.
            if (servicesHandler != null)
            {
                try
                {
                    shutdownLogger.fatal(stoppingMessage);
                }
                catch (Throwable ex)
                {
                    // Nothing to do.
                }

                // Unregister any context left on this thread, then stop services within a fresh MethodContext.

                MethodContext context = MethodContext.getContext(Thread.currentThread());
                // Any context left on the calling thread is unregistered first, so that services
                // stop inside a context of their own.
                if (context != null)
                {
                    try
                    {
                        context.unregister(new RuntimeException("Stopping method server"));
                    }
                    catch (Throwable ex) // Do not let this prevent a proper stop.
                    {
                        generalLogger.error("Exception unregistering previous MethodContext", ex);
                    }
                }
                try
                {
                    MethodContext servicesContext = new MethodContext((String) null, (Object) null);
                    try
                    {
                        servicesContext.setAccessLogDetail(stoppingMessage);
                        servicesHandler.stop();
                    }
                    catch (Throwable ex)
                    {
                        generalLogger.error("Exception while stopping services", ex);
                    }
                    finally
                    {
                        // Unregistered in finally so the context is released even when the
                        // handler's stop throws.
                        servicesContext.unregister();
                    }
                }
                catch (Throwable ex)
                {
                    // Nothing to do.
                }
            }
            // The embedded directory server is shut down after services, the reverse of run, which
            // creates it before services start.
            if (embeddedWindchillDS != null)
                try
                {
                    embeddedWindchillDS.shutdown();
                }
                catch (Throwable ex)
                {
                    try
                    {
                        generalLogger.error("Exception while stopping embedded LDAP", ex);
                    }
                    catch (Throwable ex2)
                    {
                        // Nothing to do.
                    }
                }
            try
            {
                shutdownLogger.fatal("MethodServer stopped");
            }
            catch (Throwable ex)
            {
                // Nothing to do.
            }
        }
        finally
        {
            // The finally block makes sure the flag is set and exit is reached even if a step
            // above threw.
            exiting = true;
            try
            {
                // The appender is shut down only when WTContext.isUseHaltOnExit is true; the inner
                // finally still calls exit if that shutdown throws.
                if (WTContext.isUseHaltOnExit())
                    AsyncJDBCAppender.shutdown();
            }
            finally
            {
                // Exit status 1 is passed even for an orderly stop.
                WTContext.exit(1);
            }
        }
    }

    public void destroy()
    {
        // Nothing to destroy.
    }

    // ------------------------------ run() ------------------------------

    /**
   * Main program:
   * <ul>
   * <li>Creates MethodServer and registers with <code>ServerManager</code></li>
   * <li>Maintains a <code>GarbageCollector</code></li>
   * </ul>
   * @param args String[] -- most parameters are in properties.
   * @exception InterruptedException if InterruptedException occurs
   */
    public static void main(String[] args) throws InterruptedException
    {
        // Setup failures land here; run catches its own Throwables, so abort is reached from here
        // mainly before run starts.
        try
        {
            // Output is redirected only outside an app-server deployment, so the banner line that
            // run prints goes to the wt.system.out logger there.
            if (!WTAppServerPropertyHelper.isAppServerDeployment())
            {
                // Redirect System.out & System.err to logging.
                // Only done when not an Application Server deployment.
                System.setOut(LogPrintStream.newLogPrintStream("wt.system.out"));
                System.setErr(LogPrintStream.newLogPrintStream("wt.system.err"));
            }

            NamingService.getIEProperties(); // Force static initialization of NamingService.
            WTProperties.reset();
            WTContext.setVetoGlobalContextDestruction(true);
            WTContext.init(args, true);
            WTContext.setLenientLookup(false);

            // Called after WTContext.init() because constructor uses WTProperties.getLocalProperties().
            MethodServerMain mms = new MethodServerMain();
            WTContext.getContext().addAppletListener(mms);

            // Call the following after instance constructed and added as AppletListener
            // to ensure everything is registered for orderly shutdown.
            mms.setUncaughtExceptionHandler();
            // Runs on the main thread; when GC_INTERVAL is positive this call never returns.
            mms.run();
        }
        catch (Throwable th)
        {
            // For a VirtualMachineError main halts, which skips shutdown hooks; for any other
            // error System.exit(1) runs them.
            abort(th, new Runnable()
            {
                public final void run()
                {
                    // VirtualMachineError: halt immediately.
                    Runtime.getRuntime().halt(1);
                }
            }, new Runnable()
            {
                public final void run()
                {
                    System.exit(1);
                }
            });
        }
    }

    /**
     * Replaces the JVM-wide default handler while keeping the previous one, so both see every
     * uncaught exception.
     */
    private void setUncaughtExceptionHandler()
    {
        // Make sure any prior handler is invoked once we handle an error,
        //   invoking globalStop to exit the VM on a VirtualMachineError.
        final Thread.UncaughtExceptionHandler prevHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            public final void uncaughtException(final Thread thread, final Throwable th)
            {
                // Every decision below uses the result of MBeanUtilities.getRootCause rather than
                // th itself.
                final Throwable rootCause = MBeanUtilities.getRootCause(th);
                if (STOP_ON_VM_ERROR && rootCause instanceof VirtualMachineError)
                    try
                    {
                        try
                        {
                            generalLogger.fatal("Uncaught VirtualMachineError on thread: " + //
                                    '"' + thread.getName() + "\" [id=" + thread.getId() + "]; Aborting method server",
                                    rootCause);
                        }
                        catch (Throwable ex)
                        {
                            // Nothing to do.
                        }

                        // On OutOfMemoryError total memory is always logged, and free memory is
                        // logged unless the system property wt.skipFreeMemoryReportOnOutOfMemory
                        // is true.
                        final boolean isOutOfMemory = rootCause instanceof OutOfMemoryError;
                        if (isOutOfMemory)
                            try
                            {
                                final Runtime runtime = Runtime.getRuntime();
                                generalLogger.fatal("Total memory = " + runtime.totalMemory());
                                if (!Boolean.getBoolean("wt.skipFreeMemoryReportOnOutOfMemory"))
                                    generalLogger.fatal("Free memory = " + runtime.freeMemory());
                            }
                            catch (Throwable ex)
                            {
                                // Nothing to do.
                            }
                        // The all-thread dump is written for every other VirtualMachineError, and
                        // for an OutOfMemoryError unless wt.skipFullStackTraceOnOutOfMemoryError
                        // is true.
                        if (!isOutOfMemory || !Boolean.getBoolean("wt.skipFullStackTraceOnOutOfMemoryError"))
                            try
                            {
                                // Log the stack traces of all threads.
                                generalLogger.fatal(MBeanUtilities.getFullStackTraceAsString());
                            }
                            catch (final Throwable ex)
                            {
                                try
                                {
                                    generalLogger.error("Failed to log full stack trace", ex);
                                }
                                catch (Throwable ex2)
                                {
                                    // Nothing to do.
                                }
                            }
                    }
                    finally
                    {
                        // In finally, so the server is stopped even if the logging above throws.
                        MethodServerImpl.globalStop(true);
                    }
                else
                    generalLogger.warn("Uncaught exception on thread: " + //
                            '"' + thread.getName() + "\" [id=" + thread.getId() + ']', rootCause);

                // The previous handler receives the root cause, not the original throwable, in
                // both branches.
                if (prevHandler != null)
                    prevHandler.uncaughtException(thread, rootCause);
            }
        });
    }

    public void run()
    {
        try
        {
            // Any of these properties may be null; string concatenation then logs the text "null".
            String path = System.getProperty("java.class.path");

            String vendor = System.getProperty("java.vm.vendor");
            String vmName = System.getProperty("java.vm.name");
            String javaVersion = System.getProperty("java.version");
            String vmVersion = System.getProperty("java.vm.version");
            // The data model is appended only when present: "64" adds ", 64-bit" after the closing
            // parenthesis, and a null value just closes the parenthesis.
            String dataModel = System.getProperty("sun.arch.data.model"); // Not all have model property.

            String osName = System.getProperty("os.name");
            String osArch = System.getProperty("os.arch");
            String osVersion = System.getProperty("os.version");

            String nl = System.lineSeparator();

            final WTProperties localProps = WTProperties.getLocalProperties();

            String heapDumpPath = Dumper.setupDefaultHeapDumpPath();

            WTSystemProperties.install();

            // The whole banner is built only at info level, so heap dump path, host and class path
            // lines vanish at higher levels.
            if (startupLogger.isInfoEnabled())
            {
                // Mark next startup attempt starting in log stream
                System.out.println("------------------------------------------------------");

                startupLogger.info("Starting " + SERVICE_NAME);
                startupLogger.info("JVM id: " + JvmIdUtils.getJvmId());
                startupLogger.info("JVM: " + vendor + ", " + vmName + ", " + javaVersion + " (" + vmVersion
                        + (dataModel != null ? "), " + dataModel + "-bit" : ")"));
                startupLogger.info("OS: " + osName + ", " + osArch + ", " + osVersion);
                /* Host info:
                    1) Show JVM host name.
                    2) Follow with canonical host name in parentheses. */
                startupLogger.info("Host: " + JvmIdUtils.getJvmHost() + " ("
                        + JvmIdUtils.getCanonicalHostname().toLowerCase() + ')');
                String rmiHostname = localProps.getProperty("java.rmi.server.hostname");
                startupLogger.info("java.rmi.server.hostname: " + rmiHostname);
                String wtRmiHostname = localProps.getProperty("wt.rmi.server.hostname");
                startupLogger.info("wt.rmi.server.hostname: " + wtRmiHostname);

                if (heapDumpPath != null)
                    startupLogger.info("HeapDumpPath: " + heapDumpPath);

                if (path != null)
                {
                    String newLinePlus = nl + "  ";
                    StringBuilder sbClassPath = new StringBuilder("Class path =");
                    sbClassPath.append(newLinePlus);
                    // Each class path entry goes on its own indented line; on Unix "a.jar:b.jar"
                    // becomes "Class path =", then "  a.jar" and "  b.jar".
                    sbClassPath.append(path.replaceAll(File.pathSeparator, newLinePlus));
                    startupLogger.info(sbClassPath.toString());
                }
                if (WTAppServerPropertyHelper.isAppServerDeployment())
                    logWebAppClasspath(localProps);
            }

            // The JVM default zone is captured before it is changed, so WTContext keeps the
            // machine's original zone while, outside app-server deployments, the JVM default
            // becomes TIME_ZONE.
            TimeZone windchillTZ = TimeZone.getDefault();
            WTContext.setDefaultTimeZone(windchillTZ);
            WTContext.getContext().setTimeZone(windchillTZ);

            if (!WTAppServerPropertyHelper.isAppServerDeployment())
            {
                // Dividing the millisecond offset by 3.6E6 gives hours, e.g. -18000000 ms is
                // logged as -5.0.
                startupLogger.info("WTContext time zone set to " + windchillTZ.getID() + "; offset: "
                        + windchillTZ.getOffset(System.currentTimeMillis()) / 3.6E6);

                // TimeZone.getTimeZone returns GMT for an id it does not recognize, so a mistyped
                // wt.method.timezone ends up as GMT.
                TimeZone methodServerTZ = TimeZone.getTimeZone(TIME_ZONE);
                startupLogger.info("Setting default time zone to " + methodServerTZ.getID() + "; offset: "
                        + methodServerTZ.getOffset(System.currentTimeMillis()) / 3.6E6);
                TimeZone.setDefault(methodServerTZ);
                @SuppressWarnings("unused")
                Date date = new Date(0, 1, 1, 0, 0, 0);
                // The timeout is converted from seconds to milliseconds: the default 300 becomes
                // 300000.
                WrappedRMISocketFactory.install(CLIENT_TIMEOUT * 1000, VERBOSE_SERVER);
            }
            RemoteMethodServer.ServerFlag = true;

            // Interactive authentication prompts are turned off for URL connections and both
            // authentication classes before any server code runs.
            URLConnection.setDefaultAllowUserInteraction(false);
            Authentication.setDefaultAllowUserInteraction(false);
            NetAuthenticator.setDefaultAllowUserInteraction(false);

            WTProperties props = WTProperties.getLocalProperties();

            if (props.getProperty("wt.method.embedWindchillDS", false))
                embeddedWindchillDS = new EmbeddedWindchillDS();

            // The embedded server manager is always started in an app-server deployment, and
            // otherwise only when wt.method.embedManager is true.
            if (WTAppServerPropertyHelper.isAppServerDeployment() || props.getProperty("wt.method.embedManager", false))
                ServerManagerMain.startEmbeddedServerManager();

            MethodServerImpl server = null;

            // Try each port from MIN_PORT up to MAX_PORT until the server can be created.
            int port = MIN_PORT;
            while (server == null)
                try
                {
                    RMIServer.setPort(port);
                    server = new MethodServerImpl(true);
                }
                catch (RemoteException re)
                {
                    // Only a RemoteException moves to the next port. With a range of 5000 to 5001,
                    // 5000 fails, then 5001 is tried, and a second failure is rethrown; if
                    // MIN_PORT is already at or above MAX_PORT, one attempt is made.
                    if (port < MAX_PORT)
                    {
                        ++port;
                        continue;
                    }

                    throw re;
                }

            // A port of 0 is left out of the log line.
            startupLogger.info(SERVICE_NAME + " created" + (port != 0 ? " - port " + port : "") + ": " + server);

            WTPropertiesWatcher.start();

            SelfAwareMBean methodServerMBean = null;
            try
            {
                // The MBean class is found by name at runtime; InvocationTargetException is
                // unwrapped below, and any other reflection failure reaches run's catch and aborts
                // startup.
                final Method newMethodServer = Class.forName("wt.method.jmx.MethodServer").getMethod(
                        "newMethodServer");
                methodServerMBean = (SelfAwareMBean) newMethodServer.invoke(null);
            }
            catch (final InvocationTargetException ex)
            {
                // Unwrap and throw the target exception
                throw ex.getTargetException();
            }

            methodServerMBean.register();
            Dumper.getInstance(null, true);
            new MemoryMonitor().register();

            if (WTAppServerPropertyHelper.isAppServerDeployment())
            {
                // The file path is wt.codebase.location followed by WEB-INF and
                // scAppMBeanConfig.xml, and the resulting loader becomes the owner of the method
                // server MBean.
                final String mbeanFilename = WTProperties.getLocalProperties().getProperty("wt.codebase.location") + //
                        File.separatorChar + "WEB-INF" + File.separatorChar + "scAppMBeanConfig.xml";
                startupLogger.info("Loading MBean configuration from: " + mbeanFilename);
                MBeanLoader loader = MBeanLoader.createAndRegisterMBeanLoader(mbeanFilename,
                        180, null, true);
                startupLogger.info("MBean configuration loaded.");
                methodServerMBean.setOwnerMBean(loader);
            }

            if (SERVICES_ENABLED)
            {
                String data = "Starting services - class = " + SERVICES_HANDLER;
                startupLogger.info(data);

                // Start services within a new MethodContext
                MethodContext context = new MethodContext((String) null, (Object) null);
                try
                {
                    context.setAccessLogDetail(data);
                    // The handler class needs a public no-argument constructor; a load or cast
                    // failure aborts startup.
                    servicesHandler = (ServicesHandlerIfc) Class.forName(SERVICES_HANDLER).newInstance();
                    servicesHandler.start();
                    startupLogger.info("Services started.");
                }
                finally
                {
                    // The startup context is unregistered whether services started or threw.
                    context.unregister();
                }
            }
            MethodInterruptor.init();

            // The server is registered with the server manager only after services have started.
            RemoteServerManager.getDefault().registerServer(SERVICE_NAME, server);
            startupLogger.info(SERVICE_NAME + " registered with " + "ServerManager");

            // Create objects in wt.method.loadObjects; those that are Stoppable are stopped on shutdown
            if (LOAD_OBJECTS != null && LOAD_OBJECTS.length() > 0)
            {
                // Objects are created in list order, so "a.B, c.D" creates a.B and then c.D, and
                // if both are Stoppable the array becomes [c.D, a.B]. A class that fails to load
                // or construct aborts startup, and an object that is not Stoppable is created but
                // not kept.
                final ArrayList<Stoppable> loaded = new ArrayList<Stoppable>();
                final StringTokenizer st = new StringTokenizer(LOAD_OBJECTS, " ,\t\n\r");
                while (st.hasMoreTokens())
                {
                    // Create object
                    final String name = st.nextToken();
                    startupLogger.info("Creating " + name);
                    final Object object = Class.forName(name).newInstance();
                    if (object instanceof Stoppable)
                        loaded.add((Stoppable) object);
                }
                if (!loaded.isEmpty())
                {
                    // Stop in reverse order of creation
                    Collections.reverse(loaded);
                    final Stoppable[] array = loaded.toArray(new Stoppable[loaded.size()]);
                    stoppables = array;
                }
            }
            // Readiness is signalled only after registration and every load object exist.
            MethodServerImpl.signalReady();

            // An app-server deployment measures from this class's load time and a standalone one
            // from VM_START_TIME; 12345 ms is logged as "12.345 secs".
            long intervalMillis = System.currentTimeMillis() - //
                    (WTAppServerPropertyHelper.isAppServerDeployment() ? classLoadTime : MBeanUtilities.VM_START_TIME);

            startupLogger.info(SERVICE_NAME + " ready (in " + (intervalMillis / 1000.0) + " secs).");

            warnUnlessWCAUsed();
            warnUnlessHasJmxAdministrators();

            // The thread runs at maximum priority and loops forever, unregistering dead contexts
            // before each gcAndSleep call.
            if (GC_INTERVAL > 0) // Periodically clean up dead contexts and collect garbage.
            {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                GarbageCollector gc = new GarbageCollector(GC_INTERVAL);
                while (true)
                {
                    MethodContext.unregisterDeadContexts();
                    gc.gcAndSleep();
                }
            }
        }
        catch (Throwable th)
        {
            // Unlike main, both outcomes here go through MethodServerImpl.globalStop, with true
            // only for a VirtualMachineError.
            abort(th, new Runnable()
            {
                public final void run()
                {
                    MethodServerImpl.globalStop(true);
                }
            }, new Runnable()
            {
                public final void run()
                {
                    MethodServerImpl.globalStop(false);
                }
            });
        }
    }

    /**
     * The exit action is chosen in finally, so it runs even if the fatal log call throws. In an
     * app-server deployment it runs on a new thread named WC-Abort-Startup and the caller returns
     * at once; otherwise it runs inline on the caller's thread.
     */
    private static void abort(final Throwable th, final Runnable onVirtualMachineError,
            final Runnable onOtherError)
    {
        final Throwable rootCause = ThrowableUtils.getRootCause(th);
        try
        {
            generalLogger.fatal(MethodServerMain.class.getSimpleName() + " abort", rootCause);
        }
        finally
        {
            // Choose the exit action based on whether the root cause is a VirtualMachineError.
            final Runnable goodbye = rootCause instanceof VirtualMachineError ? //
                    onVirtualMachineError : onOtherError;
            if (WTAppServerPropertyHelper.isAppServerDeployment())
				new Thread(goodbye, "WC-Abort-Startup").start();
			else
				goodbye.run();
        }
    }

    /**
     * Warns only when com.ptc.windchill.wca.buildDate is unset and wt.intersvrcom.ultraLight is
     * not true; either one suppresses the banner.
     */
    private static void warnUnlessWCAUsed() throws IOException
    {
        WTProperties localProperties = WTProperties.getLocalProperties();

        if ((localProperties.getProperty("com.ptc.windchill.wca.buildDate") == null)
                && !localProperties.getProperty("wt.intersvrcom.ultraLight", false))
        {
            final String nl = System.lineSeparator();
            startupLogger.warn(nl
                    + "-------------------------------------------------------------------------------" + nl
                    + "WINDCHILL CONFIGURATION ASSISTANT (WCA) HAS NOT BEEN USED!" + nl
                    + "PERFORMANCE ISSUES MAY RESULT FROM FAILING TO USE WCA!" + nl
                    + "FOR OPTIMAL PERFORMANCE, WCA SHOULD BE USED PRIOR TO PRODUCT USAGE." + nl
                    + "-------------------------------------------------------------------------------");
        }
    }

    /**
     * Warns only when an Emailer instance exists and the JMX-Administrators list comes back as an
     * empty array; a null list or a null emailer gives no warning.
     */
    private static void warnUnlessHasJmxAdministrators()
    {
        Emailer emailer = Emailer.getInstance(null, false);
        if (emailer != null)
        {
            String[] emailAddresses = emailer.getEmailAddressesForList("JMX-Administrators");

            if (emailAddresses != null && emailAddresses.length == 0)
            {
                final String nl = System.lineSeparator();
                startupLogger.warn(nl
                        + "-------------------------------------------------------------------------------" + nl
                        + "JMX-Administrators EMAIL LIST HAS NOT BEEN POPULATED!" + nl
                        + "SYSTEM HEALTH NOTIFICATIONS WILL NOT BE SENT!" + nl
                        + "-------------------------------------------------------------------------------");
            }
        }
    }

    /**
     * Returns without logging when wt.codebase.location is unset. Otherwise it lists
     * WEB-INF/classes and the .jar files in WEB-INF/lib, sorted by name; the suffix test is
     * case-sensitive, and a missing lib directory makes list return null, so only the two
     * directory lines are logged.
     */
    private static void logWebAppClasspath(final WTProperties localProps)
    {
        final String codebaseLocation = localProps.getProperty("wt.codebase.location");
        if (codebaseLocation == null)
            return;
        final File classDirectory = new File(codebaseLocation, "WEB-INF" + File.separatorChar + "classes");
        final File libDirectory = new File(codebaseLocation, "WEB-INF" + File.separatorChar + "lib");
        final StringBuilder sb = new StringBuilder();
        sb.append("Web Application Classpath:");
        sb.append(System.lineSeparator());
        sb.append("  ");
        sb.append(classDirectory);
        sb.append(System.lineSeparator());
        sb.append("  ");
        sb.append(libDirectory);
        sb.append(File.separatorChar);
        sb.append("*.jar : ");
        sb.append(System.lineSeparator());
        final String[] jarFilenames = libDirectory.list(new FilenameFilter()
        {
            public boolean accept(final File dir, final String name)
            {
                return name.endsWith(".jar");
            }
        });
        if (jarFilenames != null)
        {
            Arrays.sort(jarFilenames);
            for (int i = 0; i < jarFilenames.length; ++i)
            {
                sb.append("    ");
                sb.append(jarFilenames[i]);
                sb.append(System.lineSeparator());
            }
        }
        startupLogger.info(sb.toString());
    }
}
