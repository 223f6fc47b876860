/*
 * Keeps a table of remote servers for each service name, starts a server process when getServer
 * finds none registered, and removes servers that are reported dead. Launches of one service are
 * serialized through a lock object per service held in launchLocks. stopLock and activeLaunchCount
 * let stopAllServersInternal wait for launches in progress before it clears the table. Static
 * counters record calls and are exposed through getInfo and static getters.
 * MasterServerManagerImpl exports a second remote object that checks mastership and then forwards
 * to the enclosing instance. Timeouts and flags are read from WTProperties once, in the static
 * initializer.
 */
package wt.manager;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.util.RMIServer;
import wt.util.ThrowableUtils;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WrappedSocket;

/**
 *  ServerManagerImpl is the remote implementation of ServerManager.
 **/
public final class ServerManagerImpl extends RMIServer
        implements ServerManager, Unreferenced {

    private static final long serialVersionUID = 1;

    private static final String CLASSNAME = ServerManagerImpl.class.getName();

    private static final String RESOURCE =
            "wt.manager.managerResource";

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    private static final Logger shutdownLogger =
            LogR.getLogger("wt.server.manager.shutdown");

    /**
     * Read from wt.manager.serverStartTimeout (default 60) and passed to serverTable.waitForServer
     * when a launch is pending.
     */
    private static final int SERVER_START_TIMEOUT;

    private static final boolean VERBOSE_SERVER;

    /**
     * From wt.manager.verifyDeadServers, default true. When set, a managed server reported dead is
     * pinged first and kept if it answers.
     */
    private static final boolean VERIFY_DEAD_SERVERS;

    /**
     * -1 when wt.manager.rmi.objID is "port" (the default); in that case the constructor passes
     * RMIServer.getPort() instead.
     */
    private static final int RMI_OBJ_ID;

    /**
     * Seconds, since alive multiplies it by 1000; the default 60 gives a 60000 ms deadline.
     */
    private final static int PING_TIMEOUT;

    /**
     * Fallback for the per-service destroyProcessOnStartTimeout property consulted after a launch
     * times out.
     */
    private final static String destroyOnStartTimeOutDefault;

    private final ServerTable serverTable;

    /**
     * One monitor per service name, created on first use and never removed. The map itself is
     * guarded by its own monitor in getLaunchLock.
     */
    private final HashMap<String,Object> launchLocks =
            new HashMap<String,Object>(25);


    private static final Date startDate;

    /**
     * Call counters that are shared by all instances and read without locking through
     * AtomicInteger.
     */
    private static final AtomicInteger registerServerCalls;
    private static final AtomicInteger getServerCalls;
    private static final AtomicInteger getNextServerCalls;
    private static final AtomicInteger getAllServersCalls;
    private static final AtomicInteger reportDeadServerCalls;
    private static final AtomicInteger getInfoCalls;
    private static final AtomicInteger serverLaunchCount;

    private static final Serializable jmxConnectInfo;

    /**
     * Last constructed instance. It is volatile so that threads calling getLocalInstance see the
     * published reference.
     */
    private static volatile ServerManagerImpl instance;


    private final MasterServerManagerImpl masterServerManagerImpl;
    /**
     * Guards activeLaunchCount and is the monitor that stop waits on while launches finish.
     */
    private final transient Object stopLock = new Object();

    /**
     * Number of server launches currently in progress, read and written only while holding
     * stopLock.
     */
    private int activeLaunchCount = 0;


    public ServerManagerImpl()
            throws RemoteException {

        // Either the configured object id or, for -1, the port from RMIServer is handed to
        // RMIServer.
        super(RMI_OBJ_ID == -1 ? RMIServer.getPort() : RMI_OBJ_ID);
        serverTable = new ServerTable();
        masterServerManagerImpl = new MasterServerManagerImpl(this);
        // Published as the last step, so getLocalInstance returns null until a constructor has
        // finished.
        instance = this;
    };

    public static ServerManagerImpl getLocalInstance() {
        return instance;
    }

    /**
     * Returns null when no ServerManagerImpl has been constructed yet.
     */
    static MasterServerManagerImpl getLocalMasterInstance() {
        final ServerManagerImpl serverManagerImpl = getLocalInstance();
        return (serverManagerImpl != null) ?
                serverManagerImpl.masterServerManagerImpl :
                null;
    }


    /**
     *  Registers a newly-activated server for a service.
     *
     *  @param serviceName descriptive service short name
     *  @param server reference to server
     *
     *  @exception RemoteException if a communications failure occurred.
     **/

    @Override
    public void registerServer(String serviceName, Remote server)
            throws RemoteException {

        // Counted before any check, so calls that are later refused are included.
        registerServerCalls.incrementAndGet();

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("registerServer: service_name = "
                        + serviceName + ", server = " + server);
            }

            // Only references that are not RemoteServer instances go through the client-host
            // check.
            if (!(server instanceof RemoteServer)) {
                checkAccess();
            }

            serverTable.registerServer(serviceName, server);
            logger.info(serviceName + " registered");
            logger.debug("registerServer done.");

        } catch (RuntimeException re) {
            logger.error("Unable to register a new server instance.", re);
            throw re;
        }
    }


    /**
     *  Returns a reference to a server for a serviceName.
     *  As a side-effect, launches server if need be.
     *
     *  @param serviceName descriptive service short name
     *  @exception RemoteException if a communications failure occurred.
     *  @exception Exception if a server failed to start.
     **/

    @Override
    public Remote getServer(String serviceName)
            throws RemoteException, Exception {
        // A minimum of one means any single registered server satisfies the request.
        return(getServer(serviceName, 1));
    }


    /**
     *  Returns a reference to a server for a serviceName.
     *  As a side-effect, launches server if need be.
     *
     *  @param serviceName descriptive service short name
     *  @param minCount minimum number of servers requested
     *  @exception RemoteException if a communications failure occurred.
     *  @exception Exception if a server failed to start.
     **/

    @Override
    public Remote getServer(String serviceName, int minCount)
            throws RemoteException, Exception {

        getServerCalls.incrementAndGet();

        // A request for ServerMonitor blocks until AbstractServerMonitor reports ready, before the
        // table is consulted.
        if ("ServerMonitor".equals(serviceName)) {
            AbstractServerMonitor.waitUntilReady();
        }

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("getServer: service_name = " + serviceName);
            }

            Remote server = null;

            // With a minimum of one, an unlocked lookup is tried first. Any other minimum can
            // trigger an extra launch, so it requires a local caller.
            if (minCount == 1) {
                server = serverTable.getServer(serviceName);
            } else {
                checkAccess();
            }

            if (server == null) {
                final Object launchLock = getLaunchLock(serviceName);

                // Only requests with a minimum above one yield here.
                if (minCount > 1) {
                    // Let other threads run before competing for the launch lock.
                    Thread.yield();
                }

                // The table is checked again under the per-service lock, so callers that waited
                // behind a launch pick up the newly registered server instead of starting another.
                // For example, with minCount 3 and two servers registered, server stays null and
                // one more is launched; with three registered, the first is returned.
                synchronized (launchLock) {
                    Vector serverRefs = null;

                    if (minCount == 1) {
                        server = serverTable.getServer(serviceName);
                    } else {
                        serverRefs = serverTable.getAllServers(serviceName);

                        if (serverTable.getAllServers(serviceName).size() >= minCount) {
                            server = (Remote) serverRefs.firstElement();
                        }
                    }

                    if (server == null) {
                        Process process = null;

                        try {
                            // The launch is counted before it starts so that
                            // stopAllServersInternal waits for it. The decrement and notifyAll in
                            // finally run even when the launch throws.
                            synchronized (stopLock) {
                                activeLaunchCount++;
                            }
                            process =
                                    ServerLauncher.startServerReturningProcess(
                                    serviceName, this);
                            serverLaunchCount.incrementAndGet();

                            // Waiting for registration and recording the process both happen while
                            // holding the table's monitor, together with the pre-launch snapshot
                            // serverRefs.
                            synchronized (serverTable) {
                                server = serverTable.waitForServer(
                                        serviceName, SERVER_START_TIMEOUT, serverRefs, process);

                                // The process is attached to the server only when both a
                                // registered server and a process handle exist.
                                if (server != null && process != null) {
                                    serverTable.registerProcess(server, process);
                                }
                            }
                        } catch (Exception e) {
                            logger.error(
                                    "Unable to start " + serviceName, e);

                            Object[] args = { serviceName };

                            // Any launch failure is wrapped in a WTException that uses message key
                            // "2" from RESOURCE with the service name as argument.
                            throw new WTException(e, RESOURCE, "2", args);
                        } finally {
                            synchronized (stopLock) {
                                activeLaunchCount--;
                                stopLock.notifyAll();
                            }
                        }

                        // A null server here means waitForServer returned without a registration.
                        // The process is destroyed only if
                        // wt.manager.cmd.<service>.destroyProcessOnStartTimeout, or the global
                        // default, equals exactly "true". For ServerMonitor the key is
                        // wt.manager.cmd.ServerMonitor.destroyProcessOnStartTimeout.
                        if (server == null) {
                            logger.error("Start of " + serviceName + " timed out.");

                            if (process != null &&
                                    "true".equals(
                                    MBeanUtilities.getProperties().getProperty("wt.manager.cmd." + serviceName + ".destroyProcessOnStartTimeout", destroyOnStartTimeOutDefault))) {
                                BaseServerLauncher.killProcess(process, null, logger, serviceName);
                            }

                            Object[] args = { serviceName };

                            throw new WTException(RESOURCE, "3", args);
                        }
                    }
                }
            }

            logger.debug("getServer done.");

            return server;

        } catch (RuntimeException re) {
            logger.error(
                    "Unable to get reference to a remote server.", re);
            throw re;
        }
    }

    /**
     * Creates the lock on first request and returns the same object for every later call with that
     * name, so all threads for one service share one monitor.
     */
    private Object getLaunchLock(String serviceName) {
        Object launchLock;

        synchronized (launchLocks) {
            launchLock = launchLocks.get(serviceName);
            if (launchLock == null) {
                launchLock = new Object();
                launchLocks.put(serviceName, launchLock);
            }
        }

        return launchLock;
    }


    /**
     *  Returns a reference to another available server for a serviceName.
     **/

    @Override
    public Remote getNextServer(String serviceName, Remote server)
            throws RemoteException {

        getNextServerCalls.incrementAndGet();

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("getNextServer: service_name = "
                        + serviceName);
            }

            // No launch happens here; the result is whatever the table chooses.
            Remote r = serverTable.getNextServer(serviceName, server);

            logger.debug("getNextServer done.");

            return r;

        } catch (RuntimeException re) {
            logger.error(
                    "Unable to get the next available server ", re);
            throw re;
        }
    }


    /**
     *  Provides a way to get all servers
     *
     *  @param serviceName descriptive service short name
     *  @exception RemoteException if a communications failure occurred.
     **/

    @Override
    public Vector getAllServers(String serviceName)
            throws RemoteException {

        getAllServersCalls.incrementAndGet();

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("getAllServers: service_name = "
                        + serviceName);
            }

            Vector r = serverTable.getAllServers(serviceName);

            logger.debug("getAllServers done.");

            return r;

        } catch (RuntimeException re) {
            logger.error(
                    "Unable to getAllServers: service_name = " + serviceName, re);
            throw re;
        }
    }


    /**
     *  Removes a dead server for a service.
     *
     *  @param serviceName descriptive service short name
     *  @param server reference to server
     *  @param exception exception info
     *  @exception RemoteException if a communications failure occurred.
     **/

    @Override
    public void reportDeadServer(String serviceName, Remote server,
            Exception exception)
            throws RemoteException {

        reportDeadServerCalls.incrementAndGet();

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("reportDeadServer: server = " + server);
            }

            // Removal of a managed server runs under the same per-service lock as launches, so it
            // cannot interleave with a getServer launch for that service.
            if (server instanceof ManagedServer) {
                synchronized (getLaunchLock(serviceName)) {
                    // A managed server is only removed if it is still registered
                    // and, when verification is on, does not answer a ping.
                    if (serverTable.getServer(serviceName, server) != null) {
                        // A server that answers the ping is kept. The report is logged together
                        // with the caller's host when getClientHost succeeds, which it does only
                        // inside a remote call.
                        if (VERIFY_DEAD_SERVERS && alive(serviceName, (ManagedServer) server)) {
                            String clientHost = null;
                            try {
                                clientHost = UnicastRemoteObject.getClientHost();
                            } catch (Exception ex) {
                                // ignore
                            }
                            logger.error(new StringBuilder()
                                    .append(serviceName).append(" alive - ignoring dead server report")
                                    .append((clientHost != null) ? " from " + clientHost : "")
                                    .append("; reported exception:")
                                    .append("\t").append(exception)
                                    .toString());
                        } else {
                            serverTable.removeServer(serviceName, server, exception);
                        }
                    }
                }
            } else {
                // Servers that are not managed are removed without any liveness check.
                serverTable.removeServer(serviceName, server, exception);
            }

            logger.debug("reportDeadServer done.");

        } catch (RuntimeException re) {
            logger.error(
                    "Unable to reportDeadServer: server = " + server, re);
            throw re;
        }
    }


    /**
     *  Removes a server for a service.
     *
     *  @param serviceName descriptive service short name
     *  @param server reference to server
     *  @exception RemoteException if a communications failure occurred.
     **/

    public void removeServer(String serviceName, Remote server)
            throws RemoteException {
        // Managed servers are refused here; this path passes true as the extra removal argument.
        if (server instanceof ManagedServer) {
            throw new IllegalArgumentException("removeServer: Not supported for ManagedServer");
        }
        serverTable.removeServer(serviceName, server, null, true);
    }


    /**
     * The ping runs on its own thread and the caller waits at most PING_TIMEOUT seconds, so a
     * hanging server cannot block the caller.
     */
    public static boolean alive(final String serviceName,
            final ManagedServer server) {
            // Pings the server in a separate thread and waits at most
            // PING_TIMEOUT seconds, so a hanging server cannot block the caller.

        final Pinger pinger = new Pinger(server);
        final Thread pinThread = new Thread(pinger, serviceName + "Pinger");

        pinThread.start();

        // The absolute deadline. Each wait is bounded by the time left, and an interrupt is
        // ignored so the loop re-checks the clock.
        long alarm = System.currentTimeMillis() + (PING_TIMEOUT*1000L);

        synchronized(pinger) {
            while(!pinger.done && pinThread.isAlive()) {
                long now = System.currentTimeMillis();

                if (now >= alarm) {
                    break;
                }

                try {
                    pinger.wait(alarm - now);
                } catch (InterruptedException ignore) {
                }
            }
        }

        // On timeout the ping thread is interrupted, and the method returns whatever alive value
        // the pinger holds at that point.
        if (!pinger.done && pinThread.isAlive()) {
            logger.error("Ping of " + serviceName + " timed out.");
            pinThread.interrupt();
        }

        return pinger.alive;
    }



    /**
     *  Removes a dead server for a service.
     *
     *  @param serviceName descriptive service short name
     *  @param server reference to server
     *  @exception RemoteException if a communications failure occurred.
     **/

    @Override
    public void reportDeadServer(String serviceName, Remote server)
            throws RemoteException {
        // A report without a cause passes a null exception.
        reportDeadServer(serviceName, server, (Exception) null);
    }

    /**
     * Last client host that passed the local-host test; a repeat call from the same host returns
     * at once.
     */
    private String previousClientHost = null;

    /**
     *  Checks if the client host has access to this security-sensitive
     *  Remote method.
     **/

    protected void checkAccess() {
        try {
            // A ServerNotActiveException means the call did not arrive over RMI and is allowed.
            // Any other failure becomes a SecurityException.
            String clientHost = getClientHost();

//          test cached result

            if (clientHost.equals(previousClientHost)) {
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Check access, client host = " + clientHost);
            }

//          if local host
            if (RMIServer.isLocalHost(clientHost)) {
                previousClientHost = clientHost;
                return;
            }
        } catch (ServerNotActiveException snae) {
//          local call
            return;
        } catch (Exception e) {
            throw new SecurityException(e.toString());
        }
        // Reached only by a remote host that is not local.
        throw new SecurityException("access denied");
    }

    @Override
    public ServerManagerInfo getInfo() {
        return getLocalInfo();
    }

    /**
     * Static, so local code can read the statistics without a remote call. It increments
     * getInfoCalls itself.
     */
    public static ServerManagerInfo getLocalInfo() {
        getInfoCalls.incrementAndGet();

        try {
            logger.debug("getInfo:");

            ServerManagerInfo info = new ServerManagerInfo();

            info.startDate = startDate;

            info.registerServerCalls = registerServerCalls.get();
            info.getServerCalls = getServerCalls.get();
            info.reportDeadServerCalls = reportDeadServerCalls.get();
            info.getInfoCalls = getInfoCalls.get();
            info.serverLaunchCount = serverLaunchCount.get();

            Runtime runtime = Runtime.getRuntime();

            // Free and total memory are read under the Runtime monitor so the two values are taken
            // together.
            synchronized (runtime) {
                info.freeMemory = runtime.freeMemory();
                info.totalMemory = runtime.totalMemory();
            }

            info.numSockets = WrappedSocket.getNumSockets();
            info.bytesIn = WrappedSocket.getBytesIn();
            info.bytesOut = WrappedSocket.getBytesOut();
            info.jmxConnectInfo = jmxConnectInfo;

            logger.debug("getInfo done.");

            return info;

        } catch (RuntimeException re) {
            logger.error("Unable to get usage information", re);
            throw re;
        }
    }

    public static Serializable getJmxConnectInfo() {
        return jmxConnectInfo;
    }

    public static Date getStartDate() {
        return startDate;
    }

    public static int getRegisterServerCalls() {
        return registerServerCalls.get();
    }

    public static int getGetServerCalls() {
        return getServerCalls.get();
    }

    public static int getReportDeadServerCalls() {
        return reportDeadServerCalls.get();
    }

    public static int getGetInfoCalls() {
        return getInfoCalls.get();
    }

    public static int getServerLaunchCount() {
        return serverLaunchCount.get();
    }

    /**
     * This method does nothing.
     * It can be called by a client to verify it can connect to the
     * ServerManager.
     */
    @Override
    public void ping() {
    }

    /**
     * Stops this server manager.
     */
    @Override
    public void stop()
            throws RemoteException {

        shutdownLogger.fatal("Stop call received.");
        stopInternal(true);
    }

    /**
     * stopLock is held across stopping servers and the global stop. The nested acquisition in
     * stopAllServersInternal is reentrant, and its wait releases the lock so pending launches can
     * finish.
     */
    void stopInternal(boolean verifyAccess)
            throws RemoteException {
        synchronized (stopLock) {
            shutdownLogger.info("Stop lock acquired.");
            stopAllServersInternal(verifyAccess);
            WTContext.setThrowExceptionOnExit(false);
            WTContext.globalStop();
        }
    }


    /**
     * Stops all managed servers.
     */
    @Override
    public void stopAllServers()
            throws RemoteException {
        stopAllServersInternal(true);
    }

    /**
     * Internal callers pass false to skip the client-host check.
     */
    void stopAllServersInternal(boolean verifyAccess)
            throws RemoteException {
        if (verifyAccess) {
            checkAccess();
        }

        shutdownLogger.warn("Stopping all servers");

        synchronized (stopLock) {
            shutdownLogger.info("Waiting for server launches already in progress to complete");

            // The loop re-tests the count after each wakeup; the notifyAll in getServer's finally
            // block drives it toward zero.
            while (activeLaunchCount > 0) {
                try {
                    stopLock.wait();
                } catch (InterruptedException ex) {
                }
            }

            shutdownLogger.info("Removing all servers");
            serverTable.removeAll();
            shutdownLogger.info("All servers stopped");
        }
    }

    static {
        // A VirtualMachineError is rethrown unchanged. Anything else is logged and wrapped in
        // ExceptionInInitializerError, which leaves the class unusable.
        try {
            WTProperties props = WTProperties.getLocalProperties();

            SERVER_START_TIMEOUT =
                    props.getProperty("wt.manager.serverStartTimeout", 60);

            VERBOSE_SERVER =
                    props.getProperty("wt.manager.verboseServer", false);

            VERIFY_DEAD_SERVERS =
                    props.getProperty("wt.manager.verifyDeadServers", true);

            // The value is trimmed and compared without case. A value of " 42 " yields 42, and any
            // other non-numeric text fails parseInt and therefore initialization.
            String objID = props.getProperty("wt.manager.rmi.objID", "port").trim();
            RMI_OBJ_ID = objID.equalsIgnoreCase("port") ? -1 : Integer.parseInt(objID);

            PING_TIMEOUT =
                    props.getProperty("wt.manager.pingTimeout", 60);


            destroyOnStartTimeOutDefault = props.getProperty("wt.manager.destroyProcessOnStartTimeout", "true");


            {
                // java.rmi.server.hostname takes priority, then the local host name. If both are
                // unavailable, HOST_NAME stays null.
                String hostName = props.getProperty("java.rmi.server.hostname");

                if (hostName == null) {
                    try {
                        hostName = InetAddress.getLocalHost().getHostName();
                    } catch (UnknownHostException ignore) {
                    }
                }

                HOST_NAME = hostName;
            }


//          Turn on logger.debug statements if this property set.

            if (VERBOSE_SERVER && !logger.isDebugEnabled()) {
                logger.setLevel(Level.DEBUG);
            }


        } catch (VirtualMachineError vme) {
            throw vme;

        } catch (Throwable t) {
            logger.error("Error initializing " + CLASSNAME, t);
            throw new ExceptionInInitializerError(t);
        }


        startDate = new Date(MBeanUtilities.VM_START_TIME);

        registerServerCalls = new AtomicInteger();
        getServerCalls = new AtomicInteger();
        getNextServerCalls = new AtomicInteger();
        getAllServersCalls = new AtomicInteger();
        reportDeadServerCalls = new AtomicInteger();
        getInfoCalls = new AtomicInteger();
        serverLaunchCount = new AtomicInteger();

        Serializable jmxConnect;

        // The helper class is loaded by name and its static method is invoked with (true, false).
        // Any failure is logged and leaves jmxConnectInfo null instead of failing initialization.
        try {
            // The helper is looked up by name.
            Class jcih =
                    Class.forName("wt.method.jmx.JmxConnectInfoHelper");

            Method jci =
                    jcih.getMethod("createJvmConnectInfo",
                    new Class[] { boolean.class, boolean.class });

            jmxConnect = (Serializable) jci.invoke((Object) null,
                    new Object[] { true, false });

        } catch (Throwable t) {
            logger.error("Failed to create JmxConnectInfo!",
                    ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t));
            jmxConnect = null;
        }

        jmxConnectInfo = jmxConnect;
    }


    @Override
    public void unreferenced() {
        logger.debug("Server Manager is unreferenced.");
    }


    /**
     * Assigned in the static block and passed to the MasterServerManagerImpl constructor.
     */
    private static final String HOST_NAME;

    @Override
    public boolean isMaster() throws RemoteException {
        return CacheMasterNegotiator.isMaster();
    }


    @Override
    public ServerManager getMaster(ServerManager clientMaster)
            throws RemoteException {
        return CacheMasterNegotiator.getMasterStub(clientMaster);
    }


    /**
     * A second remote object around the same instance. Every operation except isMaster and
     * getMaster first checks mastership, then delegates, so the outer access checks and counters
     * still apply.
     */
    public static final class MasterServerManagerImpl extends RMIServer
            implements ServerManager, Unreferenced {

        private static final long serialVersionUID = 1;

        private final ServerManagerImpl serverManagerImpl;


        public MasterServerManagerImpl(ServerManagerImpl serverManagerImpl)
                throws RemoteException {
            super(HOST_NAME);
            this.serverManagerImpl = serverManagerImpl;
        };


        @Override
        public void registerServer(String serviceName, Remote server)
                throws RemoteException {
            checkMastership();
            serverManagerImpl.registerServer(serviceName, server);
        }


        @Override
        public Remote getServer(String serviceName)
                throws RemoteException, Exception {
            checkMastership();
            return serverManagerImpl.getServer(serviceName);
        }


        @Override
        public Remote getServer(String serviceName, int minCount)
                throws RemoteException, Exception {
            checkMastership();
            return serverManagerImpl.getServer(serviceName, minCount);
        }


        @Override
        public Remote getNextServer(String serviceName, Remote server)
                throws RemoteException {
            checkMastership();
            return serverManagerImpl.getNextServer(serviceName, server);
        }


        @Override
        public Vector getAllServers(String serviceName)
                throws RemoteException {
            checkMastership();
            return serverManagerImpl.getAllServers(serviceName);
        }


        @Override
        public void reportDeadServer(String serviceName, Remote server)
                throws RemoteException {
            checkMastership();
            serverManagerImpl.reportDeadServer(serviceName, server);
        }


        @Override
        public void reportDeadServer(String serviceName, Remote server,
                Exception exception)
                throws RemoteException {
            checkMastership();
            serverManagerImpl.reportDeadServer(serviceName, server, exception);
        }


        @Override
        public ServerManagerInfo getInfo() throws RemoteException {
            checkMastership();
            return serverManagerImpl.getInfo();
        }


        @Override
        public void ping() throws RemoteException {
            checkMastership();
            serverManagerImpl.ping();
        }


        @Override
        public void stop() throws RemoteException {
            checkMastership();
            serverManagerImpl.stop();
        }


        @Override
        public void stopAllServers() throws RemoteException {
            checkMastership();
            serverManagerImpl.stopAllServers();
        }


        /**
         * isMaster and getMaster skip the mastership check, so a non-master process can still
         * answer who the master is.
         */
        @Override
        public boolean isMaster() throws RemoteException {
            return CacheMasterNegotiator.isMaster();
        }


        @Override
        public ServerManager getMaster(ServerManager clientMaster)
                throws RemoteException {
            return serverManagerImpl.getMaster(clientMaster);
        }


        @Override
        public void unreferenced() {
            logger.debug("Master server manager is unreferenced.");
        }


        /**
         * When this process is not master, the check throws NoSuchObjectException, a
         * RemoteException, and the delegated call is never made.
         */
        private void checkMastership() throws RemoteException {
            if (!CacheMasterNegotiator.isMaster()) {
                throw new NoSuchObjectException("Server manager is not master");
            }
        }
    }
}
