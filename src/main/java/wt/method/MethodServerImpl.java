/*
 * Serves remote method calls for the method server. invoke first decides whether load or shutdown
 * means the caller should go to another server; if not, it resolves the target class and Method
 * and hands them back in a MethodResult. A static initializer reads all tuning once from local
 * properties, including the redirect thresholds, a JMX hook and pluggable RedirectStrategy
 * classes. A redirect asks the server manager for a peer, caches that peer for five seconds, and
 * throws ServerLoadException naming it. stop flags redirection, stops servlet connectors and waits
 * out foreground work before exiting the VM, while static ready state lets other code block or
 * register listeners until signalReady is called.
 */
package wt.method;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.LogR;
import wt.manager.ManagedServer;
import wt.manager.RemoteServerManager;
import wt.pom.DBProperties;
import wt.servlet.ServletRequestMonitorMBean;
import wt.util.RMIServer;
import wt.util.ThrowableUtils;
import wt.util.WTContext;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WrappedSocket;

public class MethodServerImpl extends RMIServer implements MethodServer, ManagedServer, Unreferenced, Runnable {

    /**
     * Pluggable redirect test. Classes named in wt.method.redirect.strategies are created through
     * their no-argument constructor and consulted in listed order, after all built-in load checks
     * have declined to redirect.
     */
    public static interface RedirectStrategy {

        /**
         * Returning true redirects the call. Unlike the built-in checks, this result is not
         * limited by the per-call redirect count that redirectAfterAll enforces.
         */
        boolean shouldRedirect(MethodServer server, MethodArgs args);

    }

    private static final long serialVersionUID = 1L;

    private static final String RESOURCE = "wt.method.methodResource";

    private static final boolean VERBOSE_SERVER;
    private static final boolean PRINT_CHECKED_EXCEPTIONS;
    private static final boolean CHECK_REMOTE_ACCESS;
    private static final String SERVICE_NAME;
    private static final int RMI_OBJ_ID;
    private static final String METHOD_SERVER_JMX_HOOK_CLASSNAME;
    private static final Serializable JMX_CONNECT_INFO;

    // Redirect when the number of open RMI sockets exceeds this value (0 disables).
    private static final int RMI_SOCKETS_FAILOVER;
    
    /**
     * Hard active-context limit: above it every call is a redirect candidate. Zero switches off
     * both the hard and soft active-context checks in redirect.
     */
    private static int ACTIVE_CONTEXT_FAILOVER;
    private static final int SOFT_ACTIVE_CONTEXT_FAILOVER;
    /**
     * True only when the soft limit is positive and strictly below the hard limit; otherwise the
     * probabilistic band in redirect is skipped.
     */
    private static final boolean SOFT_ACTIVE_CONTEXT_FAILOVER_ACTIVE;
    /**
     * Width of the band between the soft and hard limits, used as the divisor that turns the
     * excess over the soft limit into a probability.
     */
    private static final double ACTIVE_CONTEXT_LIMIT_RANGE;
    private static final int MAX_REDIRECTS;
    private static final boolean MAX_REDIRECTS_IS_ZERO;
    /**
     * Chance per prior redirect that a call is kept here instead; see the trace in
     * redirectAfterAll.
     */
    private static final double MAX_REDIRECT_RATIO;
    private static final boolean MAX_REDIRECT_RATIO_NON_POSITIVE;

    /**
     * Seconds that stop waits for foreground requests to finish; zero or less skips the wait.
     */
    private static final int SHUTDOWN_GRACE_PERIOD;

    /**
     * Stays null when the property is absent or no listed class could be instantiated, so redirect
     * can skip the loop.
     */
    private static RedirectStrategy[] REDIRECT_STRATEGIES;

    private static final Logger serverLogger = LogR.getLogger("wt.method.server");

    /**
     * Limit on redirects of one call while shutting down; Integer.MAX_VALUE leaves it unbounded in
     * practice.
     */
    private static int MAX_SHUTDOWN_REDIRECTS;

    static {
        double maxRedirectFactor;
        String redirectStrategies;
        String hookClassName;
        try {
            WTProperties props = WTProperties.getLocalProperties();
            VERBOSE_SERVER = props.getProperty("wt.method.verboseServer", false);
            // The verbose flag only raises the logger to DEBUG and never lowers a level that is
            // already more detailed.
            if(VERBOSE_SERVER && !serverLogger.isDebugEnabled()) {
                serverLogger.setLevel(Level.DEBUG);
            }
            PRINT_CHECKED_EXCEPTIONS = props.getProperty("wt.method.printCheckedExceptions", false);
            CHECK_REMOTE_ACCESS = props.getProperty("wt.method.checkRemoteAccess", true);
            RMI_SOCKETS_FAILOVER = props.getProperty("wt.method.loadbalance.RMISockets", 0);
            SERVICE_NAME = props.getProperty("wt.method.serviceName", "MethodServer");
            int monServers = props.getProperty("wt.manager.monitor.start."+SERVICE_NAME, 1);
            // With more than one monitored server the hard limit defaults to the maximum DB
            // connection count; with one server there is nowhere to redirect, so it defaults to 0
            // (off).
            int fallback = (monServers > 1) ? DBProperties.MAX_DB_CONNECTIONS : 0;
            int activeContextFailover = props.getProperty("wt.method.loadbalance.activeContext", -1);
            ACTIVE_CONTEXT_FAILOVER=(activeContextFailover>=0) ? activeContextFailover : fallback;
            // Randomized failover starts once the number of active contexts exceeds this count
            SOFT_ACTIVE_CONTEXT_FAILOVER = props.getProperty("wt.method.loadbalance.activeContext.soft", 1+(2*DBProperties.MIN_DB_CONNECTIONS)/3);
            SOFT_ACTIVE_CONTEXT_FAILOVER_ACTIVE = SOFT_ACTIVE_CONTEXT_FAILOVER > 0 && SOFT_ACTIVE_CONTEXT_FAILOVER < ACTIVE_CONTEXT_FAILOVER;
            ACTIVE_CONTEXT_LIMIT_RANGE = ACTIVE_CONTEXT_FAILOVER - SOFT_ACTIVE_CONTEXT_FAILOVER;
            MAX_REDIRECTS = props.getProperty("wt.method.loadbalance.maxRedirects", 1);
            MAX_REDIRECTS_IS_ZERO = MAX_REDIRECTS == 0;
            maxRedirectFactor = getDouble(props, "wt.method.loadbalance.randomRedirectFactor", 0.0);
            redirectStrategies = props.getProperty("wt.method.redirect.strategies");
            String s = props.getProperty("wt.method.rmi.objID", "0").trim();
            // The word "port" (any case) maps to -1, which the constructor turns into the RMI
            // port; any other value must parse as an int or class loading fails.
            RMI_OBJ_ID = s.equalsIgnoreCase("port") ? -1 : Integer.parseInt(s);
            hookClassName = props.getProperty("wt.method.jmx.hook", "wt.method.jmx.Hook");
            METHOD_SERVER_JMX_HOOK_CLASSNAME = hookClassName;
            SHUTDOWN_GRACE_PERIOD = props.getProperty("wt.method.shutdownGracePeriod", 8);
            int maxShutdownRedirects = props.getProperty("wt.method.maxShutdownRedirects", -1);
            // An explicit positive value wins. Zero, or MAX_REDIRECTS of zero, means no count
            // limit. Otherwise, for example, MAX_REDIRECTS 1 with 2 monitored servers gives 1 + 4
            // + 1 = 6.
            if ( maxShutdownRedirects > 0 ) {
                MAX_SHUTDOWN_REDIRECTS = maxShutdownRedirects;
            }
            else if ( MAX_REDIRECTS_IS_ZERO || maxShutdownRedirects == 0 ) {
                MAX_SHUTDOWN_REDIRECTS = Integer.MAX_VALUE;
            }
            else {
                MAX_SHUTDOWN_REDIRECTS = MAX_REDIRECTS + (2 * monServers) + 1;
            }
        }
        catch (VirtualMachineError vme) {
            serverLogger.error("Error initializing "+MethodServerImpl.class.getName(), vme);
            throw vme;
        }
        catch(Throwable ex) {
            serverLogger.error("Error initializing "+MethodServerImpl.class.getName(), ex);
            throw new ExceptionInInitializerError(ex);
        }

        // When MAX_REDIRECTS is zero, redirectAfterAll returns before it ever reads this ratio.
        MAX_REDIRECT_RATIO = maxRedirectFactor / MAX_REDIRECTS;
        MAX_REDIRECT_RATIO_NON_POSITIVE = MAX_REDIRECT_RATIO <= 0;

        Object hook = null;
        if(hookClassName != null) {
            try {
                // Calls a static no-argument getJmxConnectInfo on the hook class. A missing class
                // quietly leaves the info null; other failures are logged and also leave it null.
                hook = Class.forName(hookClassName).getMethod("getJmxConnectInfo").invoke(null);
            }
            catch ( ClassNotFoundException ok ) {}
            catch ( Exception e ) {
                serverLogger.error("Failed to get and/or use JMX hook method", ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e));
            }
        }
        JMX_CONNECT_INFO = (Serializable)hook;

        if(redirectStrategies != null) {
            // Class names are separated by any run of whitespace; a name that fails to load or
            // cast is logged and skipped.
            String[] classNames = redirectStrategies.split("\\s+");
            ArrayList<RedirectStrategy> al = new ArrayList<>();
            for(String className : classNames) {
                try {
                    al.add(((RedirectStrategy)Class.forName(className).newInstance()));
                }
                catch(Exception ex) {
                    serverLogger.error("Failed to instantiate"+className, ex);
                }
            }
            int size = al.size();
            REDIRECT_STRATEGIES = size > 0 ? al.toArray(new RedirectStrategy[size]) : null;
        }
        else {
            REDIRECT_STRATEGIES = null;
        }
    }

    /**
     * Returns the default when the key is missing or its trimmed value is not a valid double, so a
     * bad factor never stops initialization.
     */
    private static double getDouble(WTProperties props, String key, double defaultVal) {
        String val = props.getProperty(key);
        if(val == null) {
            return defaultVal;
        }
        else {
            try {
                return Double.parseDouble(val.trim());
            }
            catch(NumberFormatException ex) {
                return defaultVal;
            }
        }
    }

    private final static Date startDate = new Date(MBeanUtilities.VM_START_TIME);
    /**
     * Counts every invoke call, including ones that are then redirected or fail.
     */
    private final static AtomicInteger totalInvokeCalls = new AtomicInteger();

    /**
     * When true, an unreferenced callback may stop the whole VM.
     */
    private boolean stopWhenUnreferenced;
    /**
     * Peer that redirected calls are sent to; set in nextMethodServer and cleared by run five
     * seconds later.
     */
    private volatile MethodServer nextServer;
    private final transient Object getNextServerLock = new Object();
    private Random random;

    private static volatile boolean ready;
    private static final Object readyLock = new Object();

    private static volatile boolean shuttingDown;

    /**
     * One-time state machine for the graceful wait: nobody has waited, a thread is waiting now, or
     * the wait is finished.
     */
    private static final int NO_WAIT_STATE = 0, WAITING_STATE = 1, ALREADY_WAITED_STATE = 2;
    private static AtomicInteger foregroundRequestWaitState = new AtomicInteger(NO_WAIT_STATE);
    private static volatile boolean doingGracefulShutdown;

    /**
     * Last client host that passed checkAccess, so repeat calls from the same host skip the
     * local-host test.
     */
    private String previousClientHost;

    /**
     * A copy-on-write list lets signalReady iterate without holding readyLock while other threads
     * add or remove listeners.
     */
    private static final List<Runnable> readyListeners = new CopyOnWriteArrayList<>();

    public MethodServerImpl(boolean stopWhenUnreferenced) throws RemoteException {
        // An object id of -1 means "use the RMI port"
        super( RMI_OBJ_ID == -1 ? getPort() : RMI_OBJ_ID );
        // Recorded for unreferenced, which is the only place that reads it.
        this.stopWhenUnreferenced = stopWhenUnreferenced;
    }
    
    @Override
    public void stop() {
        // Access is checked before any state changes, so a non-local caller gets a
        // SecurityException and the server keeps running.
        checkAccess();
        try {
            // The shutdown work sits in finally so it still runs if setting the flag or logging
            // fails.
            doingGracefulShutdown = true;
            serverLogger.fatal("Stop call received.");
        }
        finally {
            try {
                shuttingDown = true; //cause subsequent remote calls to be redirected (if loadbalancing is enabled)
                //shutdown servlet engine connectors to prevent new servlet requests coming in
                shutdownServletEngineConnectors();
                //make an attempt to allow foreground requests to complete before stopping this client
                if(!tryToWaitOutForegroundRequests()) {
                    // False means another thread is already waiting out requests and will call
                    // globalStop itself, so this call returns without stopping.
                    return;
                }
            }
            //catches Throwable so that this method still tries to stop the app if shutting down the
            //servlet engine connectors or waiting out foreground requests fails badly.
            catch(Throwable ex) {
                try {
                    serverLogger.error("Failed to shutdown connectors or wait out foreground requests", ex);
                }
                catch(Throwable ignore) {}
            }
            // Reached after the wait finishes, after the wait is skipped, or after any failure
            // caught just above.
            globalStop(false);
        }
    }

    /**
     * With force, exit halts the VM instead of running normal exit processing. exit(-1) sits in
     * finally, so it runs even when globalStop throws and the catch returns.
     */
    static void globalStop(boolean force) {
        if ( force ) {
            WTContext.useHaltOnExit();
        }
        try {
            WTContext.globalStop();
        }
        catch(Throwable t) {
            serverLogger.error("WTContext.globalStop() failed", t);
            return;
        }
        finally {
            WTContext.exit(-1);
        }
    }

    public static boolean isDoingGracefulShutdown() {
        return doingGracefulShutdown;
    }

    @Override
    public void ping() {
    }

    @Override
    public MethodResult invoke (MethodArgs methodArgs)
    throws ClassNotFoundException, NoSuchMethodException, ServerLoadException
    {
        try {
            // Counted before the redirect decision, so getLocalInfo totals include calls that are
            // then redirected.
            totalInvokeCalls.incrementAndGet();

            // On redirect the context is marked as redirecting, which lets the graceful shutdown
            // wait ignore it, and unregistered before the exception carries the peer back to the
            // caller.
            if(redirect(methodArgs)) {
                MethodServer nextServer = nextMethodServer();
                // A null peer means the server manager could not be reached, so the call is served
                // here despite the load.
                if ( nextServer != null ) {
                    ((MethodContext)methodArgs.methodContext).redirecting = true;
                    ((MethodContext)methodArgs.methodContext).unregister();
                    throw new ServerLoadException(nextServer);
                }
            }

            // The method is resolved but not called here; the MethodResult carries the Method and
            // the arguments.
            Class<?> cl = getTargetClass(methodArgs);
            Method m = cl.getMethod(methodArgs.targetMethod, methodArgs.argTypes);
            MethodResult mr = methodArgs.newResult();
            mr.targetMethod = m;
            mr.args = methodArgs;
            return mr;
        }
        catch ( ClassNotFoundException cnfe ) {
            if ( PRINT_CHECKED_EXCEPTIONS ) {
                printException(cnfe, methodArgs);
            }
            ((MethodContext)methodArgs.methodContext).unregister();
            throw cnfe;
        }
        catch ( NoSuchMethodException nsme ) {
            if ( PRINT_CHECKED_EXCEPTIONS ) {
                printException(nsme, methodArgs);
            }
            ((MethodContext)methodArgs.methodContext).unregister();
            // Rebuilds the message as a readable signature, for example
            // a.B.m(java.lang.String,int), or a.B.m() when argTypes is null.
            StringBuilder buf = new StringBuilder();
            buf.append(methodArgs.targetClass).append('.').append(methodArgs.targetMethod).append('(');
            if ( methodArgs.argTypes != null ) {
                for ( int i=0; i < methodArgs.argTypes.length; i++ ) {
                    if ( i > 0 ) {
                        buf.append(",");
                    }
                    buf.append(methodArgs.argTypes[i].getName());
                }
            }
            buf.append(")");
            throw new NoSuchMethodException(buf.toString());
        }
        catch ( RuntimeException re ) {
            // Runtime exceptions and Errors are always logged; checked exceptions are logged only
            // when PRINT_CHECKED_EXCEPTIONS is set.
            printException(re, methodArgs);
            ((MethodContext)methodArgs.methodContext).unregister();
            throw re;
        }
        catch ( Error e ) {
            printException(e, methodArgs);
            ((MethodContext)methodArgs.methodContext).unregister();
            throw e;
        }
    }

    /**
     * Returns the class whose public method will be looked up. Proxy targets are swapped in
     * methodArgs for their real invocation target, and with CHECK_REMOTE_ACCESS a class that fails
     * the rules raises SecurityException.
     */
    private Class<?> getTargetClass(MethodArgs methodArgs) throws ClassNotFoundException {
        Class<?> cl;
        if ( methodArgs.targetObject instanceof RemoteAccessProxy ) {
            // Don't allow the receiving loader to be used with remote references.
            RemoteAccessProxy rap = (RemoteAccessProxy)methodArgs.targetObject;
            String rclass = rap.getRemoteInterfaceName();
            cl = Class.forName(rclass); //Forces loading from the server VM and not the client VM.
            // A proxy may only expose a real interface that carries the RemoteInterface
            // annotation.
            if ( CHECK_REMOTE_ACCESS ) {
                if ( !cl.isInterface() ) {
                    throw new SecurityException("Expected an interface, but was: "+rclass);
                }
                if(!cl.isAnnotationPresent(RemoteInterface.class)) {
                    throw new SecurityException("Missing the RemoteInterface annotation: "+rclass);
                }
            }
            // The rewrite happens only after the checks pass, so later code sees the checked
            // interface name and the real target object.
            methodArgs.targetClass = rclass;
            methodArgs.targetObject = rap.getInvocationTarget();
        }
        else {
            // A null target means a static call, so the class is loaded by name; otherwise the
            // object's runtime class is used.
            if ( methodArgs.targetObject == null ) {
                cl = Class.forName(methodArgs.targetClass);
            }
            else {
                cl = methodArgs.targetObject.getClass();
            }
            if ( CHECK_REMOTE_ACCESS ) {
                // Direct targets must implement RemoteAccess.
                if ( !RemoteAccess.class.isAssignableFrom(cl) ) {
                    Object[] args = { cl.getName() };
                    throw new SecurityException(WTMessage.getLocalizedMessage(RESOURCE, "5", args));
                }
            }
        }
        return cl;
    }

    public static void validateRemoteInterface(Class<?> cl) {}

    /**
     * Checks run in a fixed order and the first match wins: shutdown, hard active-context limit,
     * soft probabilistic band, RMI socket count, then custom strategies. Only the three load
     * checks go through redirectAfterAll; shutdown is limited by MAX_SHUTDOWN_REDIRECTS instead,
     * and strategies have no count limit.
     */
    private boolean redirect(MethodArgs methodArgs) {
        if ( shuttingDown && methodArgs.redirects < MAX_SHUTDOWN_REDIRECTS ) {
            if ( serverLogger.isDebugEnabled() ) {
                serverLogger.debug("Redirecting due to shutdown in progress");
            }
            return true;
        }
        if (ACTIVE_CONTEXT_FAILOVER!=0) {
            int activeCalls = MethodContext.getActiveCount();
            // A call above the hard limit that redirectAfterAll turns down does not fall into the
            // soft band; it moves on to the socket check.
            if (activeCalls > ACTIVE_CONTEXT_FAILOVER) {
                // Unconditional redirection above the active context threshold.
                if (redirectAfterAll(methodArgs)){
                    if ( serverLogger.isDebugEnabled() ) {
                        serverLogger.debug("Redirecting due to active context threshold");
                    }
                    return true;
                }
            }
            // Conditional redirection above soft active context threshold.
            else if (SOFT_ACTIVE_CONTEXT_FAILOVER_ACTIVE && activeCalls > SOFT_ACTIVE_CONTEXT_FAILOVER) {
                // For example, soft 10 and hard 20 give a range of 10; with 15 active calls prob =
                // 5/10 = 0.5, and at 20 it reaches 1.0.
                double prob = (double)((activeCalls - SOFT_ACTIVE_CONTEXT_FAILOVER)/ACTIVE_CONTEXT_LIMIT_RANGE);
                // The higher above the soft threshold, the more likely a redirection will be performed,
                // up to the point where redirection is unconditional (probability reaches 1).
                if (getRandom().nextFloat() <= prob) {
                    if (redirectAfterAll(methodArgs)){
                        if ( serverLogger.isDebugEnabled() ) {
                            serverLogger.debug("Redirecting due to soft active context threshold");
                        }
                        return true;
                    }
                }
            }
        }
        // Zero switches this check off; otherwise the count of open wrapped sockets must exceed
        // the threshold.
        if(RMI_SOCKETS_FAILOVER != 0) {
            if (WrappedSocket.getNumSockets() > RMI_SOCKETS_FAILOVER) {
                if (redirectAfterAll(methodArgs)){
                    if ( serverLogger.isDebugEnabled() ) {
                        serverLogger.debug("Redirecting due to RMI sockets threshold");
                    }
                    return true;
                }
            }
        }

        if (REDIRECT_STRATEGIES != null) {
            for(RedirectStrategy strategy : REDIRECT_STRATEGIES) {
                if(strategy.shouldRedirect(this, methodArgs)) {
                    if ( serverLogger.isDebugEnabled() ) {
                        serverLogger.debug("Redirecting due to redirect stragegy: "+strategy.getClass().getName());
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Decides whether a call that is already over a load limit is really sent on, based on how
     * often it has been redirected. Trace with MAX_REDIRECTS 3 and factor 0.9 (ratio 0.3): 0
     * redirects always go; 1 goes when the random float is at least 0.3 (about 70%); 2 needs at
     * least 0.6; 3 never goes.
     */
    private boolean redirectAfterAll(MethodArgs methodArgs) {
        int redirects = methodArgs.redirects;
        // A call carrying Integer.MAX_VALUE redirects is never redirected for load.
        if ( redirects == Integer.MAX_VALUE ) {
            return false;
        }
        // Checked before the count limit, so zero means unlimited redirects rather than none.
        if ( MAX_REDIRECTS_IS_ZERO ) { //Always redirect when MAX_REDIRECTS is zero
            return true;
        }
        if ( redirects >= MAX_REDIRECTS ) {
            return false;
        }
        if ( MAX_REDIRECT_RATIO_NON_POSITIVE ) {
            //Always redirect if the randomRedirectFactor property is zero or not a positive double value
            return true;
        }
        if ( redirects == 0 ) {
            return true;
        }
        if ( getRandom().nextFloat() >= (redirects * MAX_REDIRECT_RATIO) ) {
            return true;
        }
        return false;
    }

    /**
     * Double-checked lazy lookup: the volatile read avoids locking while a peer is cached, and the
     * lock ensures only one thread asks the server manager and starts one timeout thread.
     */
    private MethodServer nextMethodServer() {
        MethodServer localNextServer = nextServer;
        if ( localNextServer == null ) {
            synchronized ( getNextServerLock ) {
                localNextServer = nextServer;
                if ( localNextServer == null ) {
                    try {
                        localNextServer = (MethodServer)RemoteServerManager.getDefault().getNextServer(SERVICE_NAME, this);
                        nextServer = localNextServer;
                        // Each successful lookup starts a thread that clears the cache, so a fresh
                        // peer is chosen every five seconds at most.
                        new Thread(this, "RedirectTimeout").start();
                    }
                    catch ( RemoteException re ) {
                        serverLogger.error("Failed to get next "+SERVICE_NAME, re);
                    }
                }
            }
        }
        return localNextServer;
    }

    /**
     * Created lazily on first probabilistic check.
     */
    private Random getRandom() {
        if(random == null) {
            random = new Random();
        }
        return random;
    }

    @Override
    public void run() { //Reset after a server has been redirected to.
        try {
            Thread.sleep(5000L);
        }
        catch ( InterruptedException ie ) {
        }
        finally {
            // Cleared in finally, so an interrupted sleep still drops the cached peer.
            nextServer = null;
        }
    }

    /**
     * Builds a fresh snapshot on each call from static counters, the runtime and socket
     * statistics; a RuntimeException is logged and rethrown.
     */
    public static MethodServerInfo getLocalInfo() {
        try {
            serverLogger.trace("getInfo:");
            MethodServerInfo info = new MethodServerInfo();
            info.startDate = startDate;
            info.totalMethods = totalInvokeCalls.get();
            info.totalContexts = MethodContext.getTotalCount();
            info.activeContexts = MethodContext.getActiveCount();
            Runtime runtime = Runtime.getRuntime();
            // Free and total memory are read together under the Runtime monitor.
            synchronized(runtime) {
                info.freeMemory = runtime.freeMemory();
                info.totalMemory = runtime.totalMemory();
            }
            info.numSockets = WrappedSocket.getNumSockets();
            info.bytesIn = WrappedSocket.getBytesIn();
            info.bytesOut = WrappedSocket.getBytesOut();
            info.totalConnections = MethodContext.getTotalConnections();
            info.jmxConnectInfo = JMX_CONNECT_INFO;
            serverLogger.trace("getInfo done.");
            return info;
        }
        catch (RuntimeException re) {
            serverLogger.error("getLocalInfo failed", re);
            throw re;
        }
    }

    public static Date getStartDate() {
        return startDate;
    }

    public static Serializable getJmxConnectInfo() {
        return JMX_CONNECT_INFO;
    }

    public static int getTotalInvokeCalls() {
        return totalInvokeCalls.get();
    }

    @Override
    public MethodServerInfo getInfo() {
        return getLocalInfo();
    }

    @Override
    public void unreferenced() {
        serverLogger.debug(SERVICE_NAME+" appears to be unreferenced.");
        if (stopWhenUnreferenced) {
            try {
                // While the server manager still lists this server the callback is ignored; a
                // RemoteException falls through and stops the server as if it were not registered.
                if (RemoteServerManager.getDefault().getAllServers(SERVICE_NAME).contains(this)) {
                    serverLogger.debug("Still registered with server manager - ignoring call");
                    return;
                }
            } catch (RemoteException ex) {
                // In the case of an rmi exception
                // we stop just as if it wasn't registered
            }
            serverLogger.fatal(SERVICE_NAME+" is unreferenced.");
            globalStop(false);
        }
    }

    /**
     * Lets only calls from the local host through. A cached host returns at once; any exception
     * while resolving the host, such as a call made outside a remote invocation, becomes a
     * SecurityException.
     */
    protected void checkAccess() {
        try {
            String clientHost = getClientHost();
            if (clientHost.equals(previousClientHost)) {
                return;
            }
            serverLogger.debug("Check access, client host = "+clientHost);
            if (isLocalHost(clientHost)) {
                previousClientHost = clientHost;
                return;
            }
        }
        catch (Exception serverNotActiveException) {
            throw new SecurityException(serverNotActiveException.toString());
        }
        // Reached when the host is not local; the message comes from the resource bundle.
        throw new SecurityException(WTMessage.getLocalizedMessage(RESOURCE, "6", null));
    }

    /**
     * Waits until the server has been signalled as ready.
     */
    static void waitUntilReady() {
        waitUntilReadyStatic(0);
    }

    /**
     * Returns the ready flag at the moment the wait ends, so it can be false after a timeout. A
     * timeout of zero or less waits without limit, and interrupts never end either wait.
     */
    static boolean waitUntilReadyStatic(final long timeoutMs) {
        if(!ready) {
            if(timeoutMs > 0) {
                long t0 = System.nanoTime(); //Approximate wall clock time
                synchronized ( readyLock ) {
                    for(;;) {
                        if(ready) {
                            break;
                        }
                        // Remaining time is recomputed on every wake-up, for example a 1000 ms
                        // timeout after 400 ms elapsed waits up to 600 ms more, so spurious
                        // wake-ups do not stretch the total.
                        long timeWaited = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-t0);
                        long timeLeft = timeoutMs - timeWaited;
                        if(timeLeft <= 0) {
                            break;
                        }
                        try {
                            readyLock.wait(timeLeft);
                        }
                        catch ( InterruptedException ie ) {
                        }
                    }
                }
            }
            else { //Wait as long as needed to ensure readiness.
                synchronized ( readyLock ) {
                    while(!ready) {
                        try {
                            readyLock.wait();
                        }
                        catch ( InterruptedException ie ) {
                        }
                    }
                }
            }
        }
        return ready;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Adds a listener that is invoked (at most once) when the server is ready/accessible.
     * If the server is already in this state, then the listener will be invoked now by the calling thread.
     * @param listener The listener to add.
     */
    public static void addReadyListener(Runnable listener) {
        // Checking ready and adding happen under readyLock, so a listener is either run here or
        // seen by signalReady, never missed.
        synchronized(readyLock) {
            if(ready) {
                listener.run();
            }
            else {
                readyListeners.add(listener);
            }
        }
    }

    /**
     * Runs without readyLock; removing after signalReady has already started has no effect on that
     * run.
     */
    public static void removeReadyListener(Runnable listener) {
        readyListeners.remove(listener);
    }

    /**
     * Sets the flag and wakes waiters under the lock, then runs listeners on the calling thread
     * outside it. Any listener added after the flag is set runs directly in addReadyListener, so
     * clearing the list afterwards drops nothing.
     */
    static void signalReady() {
        synchronized ( readyLock ) {
            ready = true;
            readyLock.notifyAll();
        }
        for ( Runnable listener : readyListeners ) { //Unsynchronized iteration.
            listener.run();
        }
        readyListeners.clear();
    }


    /**
     * Stops every matching connector; a failure on one is logged and the rest are still stopped.
     */
    private static void shutdownServletEngineConnectors() {
        MBeanServer mbs = MBeanRegistry.getMBeanServer();
        //distinctly a Tomcat specific technique
        for(ObjectName oName : mbs.queryNames(newObjectName("Catalina:type=Connector,*"), null)) {
            try {
                mbs.invoke(oName, "stop", null, null);
            }
            catch(Exception ex) {
                serverLogger.error("Error shutting down servlet engine connector: "+oName, ex);
            }
        }
    }

    /**
     * Turns the checked exception into a RuntimeException for fixed pattern strings.
     */
    private static ObjectName newObjectName(String name) {
        try {
            return new ObjectName(name);
        }
        catch(MalformedObjectNameException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * True tells stop to carry on with shutdown. Only the thread that wins the compare-and-set
     * actually waits; the state ends as ALREADY_WAITED_STATE however the wait ends.
     */
    private static boolean tryToWaitOutForegroundRequests() {
        if(SHUTDOWN_GRACE_PERIOD <= 0) {
            //always immediately continue with shutdown ...
            return true;
        }
        //only allow shutdown to be attempted to be waited out once
        if(!foregroundRequestWaitState.compareAndSet(NO_WAIT_STATE, WAITING_STATE)) {
            if(foregroundRequestWaitState.get() == WAITING_STATE) {
                //someone else is already waiting it out and will continue with the shutdown when done
                return false;
            }
            //the waiting from another thread has already occurred (and elapsed) so we return true so that the
            //current thread can continue with the server shutdown.
            return true;
        }
        try {
            // Taken before the waiter starts, so the deadline and the test for contexts redirected
            // after waiting began share one start time.
            final long startNanos = System.nanoTime();
            Runnable run = new Runnable() {
                public final void run() {
                    final long graceNanos = TimeUnit.SECONDS.toNanos(SHUTDOWN_GRACE_PERIOD);
                    final long deadlineNanos = startNanos + graceNanos;
                    final long sleepMillis = 500L;
                    final long sleepNanos = TimeUnit.MILLISECONDS.toNanos(sleepMillis);
                    final MBeanServer mbs = MBeanRegistry.getMBeanServer();
                    // Servlet request monitors are collected once; only MBeans that implement
                    // ServletRequestMonitorMBean are polled.
                    Set<ObjectName> names = mbs.queryNames(newObjectName("com.ptc:wt.servlet.system=WebAppContexts,wt.webAppContext=*,wt.subsystem=Monitors,wt.servlet.subsystem=ServletRequests"), null);
                    ArrayList<ServletRequestMonitorMBean> mbeans = new ArrayList<ServletRequestMonitorMBean>(names.size());
                    for(ObjectName objectName : names) {
                        SelfAwareMBean rawMbean = SelfAwareMBean.getSelfAwareMBean(objectName);
                        if(rawMbean instanceof ServletRequestMonitorMBean) {
                            ServletRequestMonitorMBean mbean = (ServletRequestMonitorMBean)rawMbean;
                            mbeans.add(mbean);
                        }
                    }

                    //we know we want to do at least one check (to support any shutdown grace period value of 1 second or less) ...
                    WAIT_OUT_REQUESTS_LOOP:
                    do {
                        //check to see if servlet monitor believes there are still active requests and if so sleep
                        ServletRequestMonitorMBean foundRequestMbean = null;
                        for(ServletRequestMonitorMBean mbean : mbeans) {
                            if(mbean.getActiveRequests() > 0) {
                                foundRequestMbean = mbean;
                                break;
                            }
                        }
                        if(foundRequestMbean != null) {
                            if(serverLogger.isDebugEnabled()) {
                                serverLogger.debug("Servlet request monitor "+((SelfAwareMBean)foundRequestMbean).getObjectName()+" still shows active requests");
                            }
                        }
                        else {
                            MethodContext foundContext = null;
                            // Method contexts are checked only when no servlet monitor shows
                            // active requests.
                            for(MethodContext context : MethodContext.getContexts()) {
                                // Skip contexts being redirected after waiting started, and background contexts
                                // that are neither RMI calls nor servlet requests
                                if((context.redirecting && context.args.marshalingStartNanos > startNanos) || (!context.mbean.isRMICall() && context.mbean.getServletRequestId() == null)) {
                                    continue;
                                }
                                foundContext = context;
                                break;
                            }
                            if(foundContext == null) {
                                serverLogger.info("No active servlet requests or foreground method contexts remain; continuing with shutdown");
                                break WAIT_OUT_REQUESTS_LOOP;
                            }
                            else {
                                if(serverLogger.isDebugEnabled()) {
                                    serverLogger.debug("Active foreground method context found: "+foundContext.getId());
                                }
                            }
                        }
                        // With 8 seconds of grace and 500 ms sleeps this gives roughly 16 checks
                        // before the deadline ends the loop.
                        final long remainingNanos = deadlineNanos-System.nanoTime(); //as of just after the most recent check ...
                        if(remainingNanos <= 0) {
                            //grace period has elapsed so continue with the shutdown
                            break WAIT_OUT_REQUESTS_LOOP;
                        }
                        // Near the deadline the sleep shrinks, for example 120 ms remaining gives
                        // 121 ms, capped at 500 ms, so the last check lands just past the
                        // deadline.
                        long effectiveSleepMillis = sleepMillis;
                        if(sleepNanos > remainingNanos) {
                            //one more sleep will occur before the WAIT_OUT_REQUESTS_LOOP is broken so use a smaller
                            //sleep time to keep close to the originally specified grace period value
                            effectiveSleepMillis = TimeUnit.NANOSECONDS.toMillis(remainingNanos)+1;
                            if(effectiveSleepMillis > sleepMillis) {
                                effectiveSleepMillis = sleepMillis;
                            }
                        }
                        if(serverLogger.isInfoEnabled()) {
                            serverLogger.info("Active servlet requests and/or foreground method contexts remain; will check again in "+effectiveSleepMillis+"ms...");
                        }
                        try {
                            Thread.sleep(effectiveSleepMillis);
                        }
                        catch(InterruptedException ignore) {
                            // An interrupt from the joining thread ends the waiter at once.
                            return;
                        }
                    }
                    while(System.nanoTime() <= deadlineNanos);
                    //if this is reached then the grace period has elapsed and we should continue even with foreground requests (if any) remaining ...
                }
            };
            // A daemon thread cannot keep the VM alive, and the join below bounds the wait to the
            // grace period even if polling stalls.
            Thread waitThread = new Thread(run, "GracefulShutdownWaiter");
            waitThread.setDaemon(true);
            waitThread.start();
            try {
                waitThread.join(TimeUnit.SECONDS.toMillis(SHUTDOWN_GRACE_PERIOD));
            }
            catch(InterruptedException ex) {
                if(serverLogger.isInfoEnabled()) {
                    serverLogger.info("Attempt to join GracefulShutdownWaiter thread interrupted; continuing with shutdown");
                }
            }
            // A waiter still alive after the join is interrupted, and shutdown proceeds anyway.
            if(waitThread.isAlive()) {
                waitThread.interrupt();
                if(serverLogger.isInfoEnabled()) {
                    serverLogger.info("Graceful shutdown timeout reached; no longer waiting for any remaining foreground requests to complete");
                }
            }
            return true;
        }
        finally {
            foregroundRequestWaitState.set(ALREADY_WAITED_STATE);
        }
    }

    /**
     * Logs the failure with the target class, method and client host; if building that message
     * throws, only the original exception is logged.
     */
    private static void printException(Throwable ex, MethodArgs methodArgs) {
        try {
            String targetClassName = null;
            if ( methodArgs.targetObject == null ) {
                targetClassName = methodArgs.targetClass;
            }
            else {
                targetClassName = methodArgs.targetObject.getClass().getName();
            }
            serverLogger.error(targetClassName+"."+methodArgs.targetMethod+" from "+
                                ((MethodContext)methodArgs.methodContext).getClientHost(), ex);
        }
        catch ( Exception e ) {
            serverLogger.error("Exception occurred", ex);
        }
    }

}
