/*
 * Client side of the server manager over RMI: per-codebase instances come from a cached factory,
 * each finds the RMI registry from the server's properties, looks up the object bound as
 * "ServerManager" and forwards registration, lookup, dead-server reports, info, ping and stop
 * calls to it. Every forwarded call goes through remoteInvoke, which retries marshalling failures
 * and other remote failures on separate budgets and swaps in a freshly acquired reference when the
 * failures suggest it is stale. Registry and server-manager references are cached per instance and
 * replaced only when a caller hands back the exact reference that failed. Failures are wrapped in
 * RemoteExceptions with localized messages, while SecurityException passes through.
 */
package wt.manager;

import com.ptc.fba.FormBasedLogin;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.ConnectException;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RemoteServer;
import java.util.HashMap;
import java.util.Vector;

import wt.boot.UnsupportedContentTypeException;
import wt.boot.WTRMIClassLoaderSPIUtil;
import wt.log4j.LoggingFacade;
import wt.util.WTContext;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRemoteException;

/**
 *  Provides access to the Windchill server manager.
 */
public class RemoteServerManager {
    //--- RESOURCE
    private final static String RESOURCE="wt.manager.managerResource";

    //--- CONSTANTS
    public static boolean ServerFlag=false;

    //--- LOGGING
    private static final LoggingFacade.LoggerFacade logger = LoggingFacade.getLogger(RemoteServerManager.class.getName());


    /**
     * Retry budgets for marshalling failures and for other remote failures, read once from local
     * properties (defaults 5 and 2); they bound both remoteInvoke and acquireServerManager.
     */
    private final static int MARSHAL_RETRY;
    private final static int OTHER_RETRY;
    /**
     * When set, debug logging is forced on for this class, which also turns on the exception
     * printing inside the retry loops.
     */
    private final static boolean VERBOSE_CLIENT;
    /**
     * Only chooses the wording printed after a stop from the command line.
     */
    private final static boolean IS_SC_OHIO;
    /**
     * Codebase used for form-based login when an instance was created with a null codebase.
     */
    private static final String defaultServerCodebase;


    private static final RemoteServerManagerFactory rsmFactory;

    /**
     * Null selects the server properties WTProperties gives for a null codebase, and makes
     * tryFormBasedLogin fall back to defaultServerCodebase.
     */
    private URL serverCodebase = null; // per instance
    private Registry currentRegistry = null; // per instance

    /**
     * Protected so a subclass's acquire hooks can replace it; reads and writes go through the
     * synchronized getServerManager.
     */
    protected ServerManager currentServerManager = null; // per instance

    static {
        boolean useRmiClassLoaderSpi;
        // A failure while reading properties is logged and rethrown as
        // ExceptionInInitializerError, so the class fails to initialize instead of running with
        // unset final fields.
        try {
            WTProperties properties = WTProperties.getLocalProperties();

            MARSHAL_RETRY = properties.getProperty("wt.manager.rmi.marshalExceptionRetry", 5);
            OTHER_RETRY = properties.getProperty("wt.manager.rmi.otherExceptionRetry", 2);
            VERBOSE_CLIENT = properties.getProperty("wt.manager.verboseClient", false);
            IS_SC_OHIO = properties.getProperty("wt.isServiceCenterDeployment", false);
            useRmiClassLoaderSpi = properties.getProperty("wt.rmi.useWTRmiClassLoaderSpi", true);
            defaultServerCodebase = properties.getProperty("wt.server.codebase");

            if (VERBOSE_CLIENT) {
                if (!logger.isEnabledFor(LoggingFacade.LoggerFacade.Level.DEBUG)) {
                    logger.setLevel(LoggingFacade.LoggerFacade.Level.DEBUG);
                }
            }

        } catch (Throwable t) {
            logger.error("Error initializing " + RemoteServerManager.class.getName(), t);
            throw new ExceptionInInitializerError(t);
        }

        // The class loader SPI is switched on after the properties are read and before the factory
        // can hand out instances.
        if (useRmiClassLoaderSpi) {
            WTRMIClassLoaderSPIUtil.useWTRMIClassLoaderSPI();
        }

        rsmFactory = new RemoteServerManagerFactory();
    }
    
    /**
     * Replaces the cached reference directly, bypassing the registry lookup and the acquire hooks.
     */
    void setServerManager(ServerManager sm) {
        currentServerManager = sm;
    }


    //- START CONSTRUCTORS

    protected RemoteServerManager(URL serverCodebase) {
        // Protected so instances are obtained through the factories, which cache one per codebase.
        this.serverCodebase = serverCodebase;
    }

    /**
     *  Returns the RemoteServerManager instance for the specified
     *  server codebase.
     * @param serverCodebase URL
     * @return RemoteServerManager
     */
    public static RemoteServerManager getInstance(URL serverCodebase) {
        return rsmFactory.getInstance(serverCodebase);
    }

    /**
     *  Returns the default RemoteServerManager instance.
     * @return RemoteServerManager
     */
    public static RemoteServerManager getDefault() {
        return rsmFactory.getDefault();
    }
    //- END CONSTRUCTORS


    static abstract class AbstractRemoteServerManagerFactory<T extends RemoteServerManager> {
        /**
         * A private key object, so each factory's default instance occupies its own slot in the
         * WTContext.
         */
        private final Object remoteServerManagerKey = new Object();
        private final HashMap<String,T> codebaseMap = new HashMap<>();


        /**
         * Cached per WTContext; on first use in a context it fetches the null-codebase instance,
         * so every context stores the same object, the one kept under "default" in codebaseMap.
         */
        T getDefault() {
            if (logger.isEnabledFor(LoggingFacade.LoggerFacade.Level.DEBUG)) {
                logger.debug("Getting default " + getTypeDisplayName());
            }
            WTContext context = WTContext.getContext();
            T remoteServerManager = (T)context.get(remoteServerManagerKey);
            if (remoteServerManager == null) {
                remoteServerManager = getInstance((URL)null);
                context.put(remoteServerManagerKey, remoteServerManager);
            }
            return remoteServerManager;
        }

        /**
         * Lookup and creation happen inside one lock, so concurrent callers with the same codebase
         * get one instance. For example, two URLs whose string forms match share an instance, and
         * null maps to the key "default".
         */
        T getInstance(URL serverCodebase) {
            if (logger.isEnabledFor(LoggingFacade.LoggerFacade.Level.DEBUG)) {
                String serverCodebaseStr = serverCodebase != null ? serverCodebase.toExternalForm() : "null";
                logger.debug("Getting remote " + getTypeDisplayName() + ", server_codebase = " + serverCodebaseStr);
            }
            T remoteServerManager;
            synchronized (codebaseMap) {
                String key = serverCodebase != null ? serverCodebase.toString() : "default";
                remoteServerManager = codebaseMap.get(key);
                if (remoteServerManager == null) {
                    remoteServerManager = createInstance(serverCodebase);
                    codebaseMap.put(key,  remoteServerManager);
                } else if (logger.isEnabledFor(LoggingFacade.LoggerFacade.Level.DEBUG)) {
                    logger.debug("Found cached " + getTypeDisplayName());
                }
            }
            return remoteServerManager;
        }

        /**
         * Subclass hooks: build a new instance for the codebase and name the type in debug
         * messages.
         */
        abstract T createInstance(URL serverCodebaseStr);
        abstract String getTypeDisplayName();
    }

    private static class RemoteServerManagerFactory extends AbstractRemoteServerManagerFactory<RemoteServerManager> {
        RemoteServerManager createInstance(URL serverCodebaseStr) {
            return new RemoteServerManager(serverCodebaseStr);
        }
        String getTypeDisplayName() {
            return "remote server manager";
        }
    }


    /**
     *  Registers a server for a service.
     *
     * @param service_name String -- The name of the service.
     * @param server Remote -- The server implementing the service.
     * @exception RemoteException if a remote error occurs.
     */
    public void registerServer(final String service_name, final Remote server) throws RemoteException {
        // Message 6 on failure; security failures are wrapped rather than rethrown, and other
        // remote failures are retried.
        ServerManagerCallable<Void> callable = new ServerManagerCallable<Void>() {
            @Override
            public final Void call(ServerManager serverManager) throws RemoteException {
                serverManager.registerServer(service_name, server);
                return null;
            }
        };
        remoteInvoke("Registering ", service_name, "6", false, true, callable);
    }


    /**
     * Gets a service's server.  Equivalent to
     * <code>getServer(service_name, 1)</code>
     *
     * @param serviceName String -- The name of the service to get.
     * @return Remote -- The server implementing the service.
     * @exception RemoteException if a remote error occurs.
     */
    public Remote getServer(final String serviceName) throws RemoteException { return getServer(serviceName, 1); }


    /**
     * Gets a service's server.  The <code>start_num</code> parameter
     * selects which of the service's servers is requested.
     *
     * @param service_name String -- The name of the service to get.
     * @param start_num int -- The number of the requested server.
     * @return Remote -- The requested server implementing the service.
     * @exception RemoteException if a remote error occurs.
     */
    public Remote getServer(final String service_name, final int start_num) throws RemoteException {
        ServerManagerCallable<Remote> callable = new ServerManagerCallable<Remote>() {
            @Override
            public final Remote call(ServerManager serverManager) throws Exception {
                return serverManager.getServer(service_name, start_num);
            }
        };
        // Security failures are rethrown as SecurityException, and other failures are wrapped with
        // message 7.
        return remoteInvoke("Getting ", service_name, "7", true, true, callable);
    }


    /**
     * Returns the server of this service that follows the given one.
     *
     * @param service_name String -- The name of the service to get.
     * @param server Remote -- The current server.
     * @return Remote -- the next server instance.
     * @exception RemoteException if a remote error occurs.
     */
    public Remote getNextServer(final String service_name, final Remote server) throws RemoteException {
        ServerManagerCallable<Remote> callable = new ServerManagerCallable<Remote>() {
            @Override
            public final Remote call(ServerManager serverManager) throws Exception {
                return serverManager.getNextServer(service_name, server);
            }
        };
        return remoteInvoke("Getting next ", service_name, "7", true, true, callable);
    }


    /**
     * Gets all servers implementing a particular service.
     *
     * @param service_name String -- Name of the service for which to get
     * servers.
     * @return Vector -- List of servers implementing the service.
     * @exception RemoteException if a remote error occurs.
     */
    public Vector getAllServers(final String service_name) throws RemoteException {
        ServerManagerCallable<Vector> callable = new ServerManagerCallable<Vector>() {
            @Override
            public final Vector call(ServerManager serverManager) throws Exception {
                return serverManager.getAllServers(service_name);
            }
        };
        // The remote side decides the vector's contents; this method only forwards its result.
        return remoteInvoke("Getting all ", service_name, "7", true, true, callable);
    }


    /**
     * Reports to Windchill's ServerManager that given server cannot be
     * contacted.
     *
     * @param serviceName String -- Name of the service to report as hung.
     * @param server Remote -- The server to report as hung.
     * @exception RemoteException if a remote error occurs.
     * @see #reportDeadServer(String, Remote, Exception)
     */
    public void reportDeadServer(String serviceName, Remote server) throws RemoteException {
        // Null report exception means only that the server could not be contacted.
        reportDeadServer(serviceName, server, (Exception)null);
    }


    /**
     * Reports a problem with a server
     *
     * @param service_name String -- Name of the service the server belongs to.
     * @param server Remote -- The server to report as hung.
     * @param report_exception Exception -- The reported exception, may be
     * <code>null</code>.
     * @exception RemoteException if a remote error occurs.
     */
    public void reportDeadServer(final String service_name, final Remote server, final Exception report_exception) throws RemoteException {
        ServerManagerCallable<Void> callable = new ServerManagerCallable<Void>() {
            @Override
            public final Void call(ServerManager serverManager) throws Exception {
                serverManager.reportDeadServer(service_name, server, report_exception);
                return null;
            }
        };
        // With no message number, any failure that outlasts the retries is swallowed and null
        // returned, so reporting never throws; only marshalling failures are retried.
        remoteInvoke("Reporting dead ", service_name, null, false, false, callable);
    }


    /**
     *  Returns server manager information.
     *
     * @return ServerManagerInfo
     * @exception RemoteException if a remote error occurs
     */
    public ServerManagerInfo getInfo() throws RemoteException {
        ServerManagerCallable<ServerManagerInfo> callable = new ServerManagerCallable<ServerManagerInfo>() {
            @Override
            public final ServerManagerInfo call(ServerManager serverManager) throws RemoteException {
                return serverManager.getInfo();
            }
        };
        // No service name, so only the prefix is logged; failures are wrapped with message 8.
        return remoteInvoke("Getting server manager info", null, "8", false, true, callable);
    }


    /**
     *  Pings Windchill's ServerManager.
     * @exception RemoteException if the ServerManager can't be reached.
     */
    public void ping() throws RemoteException {
        ServerManagerCallable<Void> callable = new ServerManagerCallable<Void>() {
            @Override
            public final Void call(ServerManager serverManager) throws RemoteException {
                serverManager.ping();
                return null;
            }
        };
        // Message 9 on failure; the command-line benchmark in mainInternal calls this repeatedly.
        remoteInvoke("Pinging server manager", null, "9", false, true, callable);
    }


    /**
     *  Stops Windchill's ServerManager.
     * @exception RemoteException if it can't get the ServerManager.
     */
    public void stop() throws RemoteException {
        // Pings first, so an unreachable manager fails through ping's retries before stop is sent.
        // An UnmarshalException from stop counts as success because the remote side may end before
        // it replies; the follow-up ping's result is ignored. Any other failure, including ping's,
        // is rewrapped with message 10.
        try {
            logger.debug("Stopping server manager");
            ping();
            try {
                // Passing null uses the cached reference and never forces a reacquisition unless
                // nothing is cached yet.
                ServerManager serverManager = getServerManager(null);
                serverManager.stop();
            } catch (UnmarshalException e) {
                logger.debug("Server manager stopped.");
                try {
                    ping();
                } catch (RemoteException re) {
                    // ignore since we already got stopped
                }
            }
        } catch (Exception e) {
            RemoteException re = newRemoteException(getMessage("10"), e);
            re.fillInStackTrace();
            throw re;
        }
    }


    /**
     * Package-private; the master subclass calls it on its delegate, passing the stale master so
     * the remote side can answer relative to it.
     */
    ServerManager getMaster(final ServerManager prevMaster) throws RemoteException {
        ServerManagerCallable<ServerManager> callable = new ServerManagerCallable<ServerManager>() {
            @Override
            public final ServerManager call(ServerManager serverManager) throws Exception {
                return serverManager.getMaster(prevMaster);
            }
        };
        return remoteInvoke("Getting master server manager", null, "7", true, true, callable);
    }


    /**
     * Runs the callable against the cached server manager and retries. Marshalling failures draw
     * on marshalCount: with the default 5, failures one to four retry the same reference, the
     * fifth reacquires before retrying and the sixth is thrown. Other remote failures, when
     * retryOther is set, reacquire before each retry, twice by default. The two budgets are
     * independent. Non-remote exceptions from the callable are not retried and reach the outer
     * catch.
     */
    private <T> T remoteInvoke(String msgPrefix, String serverName, String resNumber, boolean rethrowSecurity, boolean retryOther, ServerManagerCallable<T> callable) throws RemoteException {
        if (logger.isEnabledFor(LoggingFacade.LoggerFacade.Level.DEBUG)) {
            logger.debug(serverName != null ? msgPrefix + serverName : msgPrefix);
        }
        try {
            ServerManager serverManager = getServerManager(null);
            int marshalCount = MARSHAL_RETRY;
            int otherCount = OTHER_RETRY;

            while (true) {
                try {
                    return callable.call(serverManager);
                } catch (RemoteException re) {
                    if (logger.isEnabledFor(LoggingFacade.LoggerFacade.Level.DEBUG)) {
                        printRemoteException(re);
                    }

                    // There is only one instance where we need to "rethrow"
                    // this exception.  When it is really a SecurityException.
                    //
                    if (rethrowSecurity && re.detail != null && re.detail instanceof SecurityException) {
                        throw (SecurityException) re.detail;
                    }

                    if ((re instanceof UnmarshalException) || (re instanceof MarshalException)) {
                        if (marshalCount-- > 0) {
                            logger.debug("retrying...");
                            // Reacquires only on the last marshalling retry; earlier ones reuse
                            // the same reference.
                            if (marshalCount == 0) serverManager = getServerManager(serverManager);
                        } else {
                            throw re;
                        }
                    } else if (retryOther && otherCount-- > 0) {
                        logger.debug("retrying...");
                        // Handing back the failed reference lets getServerManager skip the lookup
                        // if another thread already replaced it.
                        serverManager = getServerManager(serverManager);
                    } else {
                        throw re;
                    }
                }
            }

        } catch (Exception e) {
            // SecurityException thrown directly by the acquire path passes through unwrapped only
            // for callers that asked for it.
            if (rethrowSecurity && e instanceof SecurityException) {
                throw (SecurityException) e;
            }
            if (resNumber != null) {
                RemoteException re = newRemoteException(getMessage(resNumber), e);
                re.fillInStackTrace();
                throw re;
            } else {
                // Reached only when no message number was given, so failures become a null result.
                return null;
            }
        }
    }


    /**
     * Synchronized so each instance runs at most one acquisition at a time, and waiting callers
     * see the new reference.
     */
    protected synchronized ServerManager getServerManager(ServerManager prevServerManager) throws RemoteException {
        if (shouldAcquireServerManager(prevServerManager)) {
            acquireServerManager(prevServerManager);
        }
        return currentServerManager;
    }


    protected boolean shouldAcquireServerManager(ServerManager prevServerManager) {
        // Example: threads A and B both fail on reference X; A reacquires Y, then B passes X,
        // finds X differs from Y and just receives Y. A reference that is a RemoteServer is kept
        // even when it failed.
        return currentServerManager == null || ((prevServerManager == currentServerManager) && !(currentServerManager instanceof RemoteServer));
    }



    /**
     * Looks up "ServerManager" in the registry with the same two retry budgets as remoteInvoke.
     * Non-marshalling failures rebuild the registry before retrying, and a connection refusal also
     * resets cached WTProperties first. A root cause of UnsupportedContentTypeException triggers
     * one form-based login without using up either budget. Any failure other than
     * SecurityException clears the cached reference and is wrapped with message 11.
     */
    protected void acquireServerManager(ServerManager prevServerManager) throws RemoteException {
        try {
            Registry registry;
            if (logger.isEnabledFor(LoggingFacade.LoggerFacade.Level.DEBUG)) {
                logger.debug("Looking up ServerManager");
            }

            // These retry counts (marshalRetries & otherRetries) are counted down until zero or the lookup succeeds
            int marshalRetries = MARSHAL_RETRY;
            int otherRetries = OTHER_RETRY;

            // Indicates how many times login has been attempted, it should never happen more than once.
            int loginAttempts = 0;

            // Null uses the cached registry, building one only if none exists yet.
            registry = getRegistry(null);

            // Tries to get the server manager.  If successful it will
            // break out of the infinite loop.  Otherwise it goes to the catch
            // block below.
            //
            while (true) {
                try {
                    currentServerManager = (ServerManager) registry.lookup("ServerManager");
                    break;
                } catch (RemoteException e) {
                    if (logger.isEnabledFor(LoggingFacade.LoggerFacade.Level.DEBUG)) {
                        printRegistryException(e);
                    }

                    // If cause of the exception is UnsupportedContentTypeException and login was not previously attempted, attempt it once.
                    Throwable rootCause = getRootCause(e);
                    // Login is tried at most once per acquisition; if it fails, the lookup stops
                    // at once.
                    if (loginAttempts == 0 && rootCause instanceof UnsupportedContentTypeException) {
                        if (tryFormBasedLogin()) {
                            loginAttempts++;
                            continue;
                        }
                        else {
                            RemoteException remoteException = new RemoteException("Form-based login attempt failed", e);
                            throw remoteException;
                        }
                    }

                    if (!(e instanceof UnmarshalException) && !(e instanceof MarshalException)) {
                        if (otherRetries-- > 0) {
                            logger.debug("retrying...");
                            if (e instanceof ConnectException) {
                                // Cached properties are dropped so the rebuilt registry reads
                                // fresh server host and port settings.
                                WTProperties.reset();
                            }
                            // Handing back the failing registry makes getRegistry build a new one
                            // unless another caller already did.
                            registry = getRegistry(registry);
                        } else {
                            throw e;
                        }
                    } else {
                        if (marshalRetries-- > 0) {
                            logger.debug("retrying...");
                        } else {
                            throw e;
                        }
                    }
                }
                catch (SecurityException e1) {
                    // SecurityException skips the retry logic and passes straight out of both
                    // catch levels.
                    throw e1;
                }
            }
            if (logger.isEnabledFor(LoggingFacade.LoggerFacade.Level.DEBUG)) {
                logger.debug("Server manager = " + currentServerManager);
            }

        } catch (SecurityException se) {
            throw se;
        } catch (Exception e) {
            // Clearing the reference makes the next getServerManager call acquire again.
            currentServerManager = null;
            throw (RemoteException)newRemoteException(getMessage("11"), e).fillInStackTrace();
        }
    }

    /**
     * Follows getCause to the deepest exception, returning the argument itself when it has no
     * cause.
     */
    private static Throwable getRootCause(Throwable e) {
        for (;;) {
            Throwable cause = e.getCause();
            if (cause == null) return e;
            e = cause;
        }
    }

    /**
     * Uses this instance's codebase, else parses defaultServerCodebase; a missing or malformed
     * default is logged and reported as a failed login.
     */
    private boolean tryFormBasedLogin() {
        URL serverCodebase;
        if (this.serverCodebase != null) {
            serverCodebase = this.serverCodebase;
        } else if (defaultServerCodebase != null) {
            try {
                serverCodebase = new URL(defaultServerCodebase);
            } catch (MalformedURLException e) {
                logger.error("Malformed default server codebase URL", e);
                return false;
            }
        } else {
            logger.error("No default server codebase specified");
            return false;
        }

        return FormBasedLogin.login(serverCodebase);
    }

    static private void printRemoteException(RemoteException e) {
        logger.error("caught server manager call exception: " + e);
        if (e.detail != null) {
            logger.error("nested exception traceback: ", e.detail);
        }
    }


    static private void printRegistryException(RemoteException e) {
        logger.error("caught registry lookup exception: " + e);
        if (e.detail != null) {
            logger.error("nested exception traceback: ", e.detail);
        }
    }


    /**
     * Builds a registry when none is cached or the caller's failed registry is still current. A
     * local and server id mismatch shows a warning, and versions are compared only when the ids
     * match, so at most one warning appears and the build continues either way. The host comes
     * from wt.server.hostname, else the server properties' URL host, else this machine's name,
     * else "localhost"; the port defaults to 5000. LocateRegistry.getRegistry builds a reference
     * without contacting the registry, so a bad address surfaces only at lookup.
     */
    protected synchronized Registry getRegistry(Registry prevRegistry) throws RemoteException {
        if ((currentRegistry == prevRegistry) || (currentRegistry == null)) {
            try {
                WTProperties serverProps = WTProperties.getServerProperties(serverCodebase);
                WTProperties localProps = WTProperties.getLocalProperties();
                String localId = localProps.getProperty("wt.server.id", "");
                String serverId = serverProps.getProperty("wt.server.id", "");
                if (!localId.equals(serverId)) {
                    reportIncompatibleCodebase(localId, serverId);
                } else {
                    String localVersion = localProps.getProperty("wt.server.version", "");
                    String serverVersion = serverProps.getProperty("wt.server.version", "");

                    if (!localVersion.equals(serverVersion)) {
                        reportIncompatibleCodebase(localVersion, serverVersion);
                    }
                }

                String hostname = serverProps.getProperty("wt.server.hostname", "").trim();
                if (hostname.length() == 0) {
                    URL serverURL = serverProps.getURL();
                    if (serverURL != null) {
                        hostname = serverURL.getHost();
                    }
                    if ((hostname == null) || (hostname.length() == 0)) {
                        try {
                            hostname = InetAddress.getLocalHost().getHostName();
                        } catch (Exception ex) {
                            hostname = "localhost";
                        }
                    }
                }

                int port = serverProps.getProperty("wt.manager.port", 5000);
                RMIClientSocketFactory csf;
                try {
                    // If the class cannot be loaded or instantiated, csf stays null and
                    // LocateRegistry uses the default socket factory; only VirtualMachineError
                    // escapes.
                    csf = (RMIClientSocketFactory) Class.forName(serverProps.getProperty("wt.rmi.clientSocketFactory", "").trim()).newInstance();
                } catch (VirtualMachineError e) {
                    throw e;
                } catch (Throwable t) {
                    csf = null;
                }
                currentRegistry = LocateRegistry.getRegistry(hostname, port, csf);

                if (logger.isEnabledFor(LoggingFacade.LoggerFacade.Level.DEBUG)) {
                    logger.debug("Registry = " + currentRegistry);
                }
            } catch (SecurityException se) {
                throw se;
            } catch (Exception e) {
                // Clearing the cache makes the next call rebuild; the failure is wrapped with
                // message 12.
                currentRegistry = null;
                throw (RemoteException)newRemoteException(getMessage("12"), e).fillInStackTrace();
            }
        }
        return currentRegistry;
    }


    private void reportIncompatibleCodebase(String localVersion, String serverVersion) {
        IncompatibleCodebaseWarning.show(localVersion, serverVersion);
    }


    /**
     * Falls back to a plain RemoteException if the helper itself throws.
     */
    private static RemoteException newRemoteException(String message, Throwable cause) {
        try {
            return WTRemoteException.newRemoteException(message, cause);
        } catch (Exception e) {
            return new RemoteException(message, cause);
        }
    }


    /**
     * Returns a message from the resource bundle <code>RESOURCE</code>.
     *
     * @param numberString the number of the message.
     * @return String the message from the resource bundle <code>RESOURCE</code>.
     */
    protected String getMessage(String numberString) {
        // Messages are looked up by number in RESOURCE with no arguments, localized by WTMessage.
        return WTMessage.getLocalizedMessage(RESOURCE, numberString, null);
    }


    public static void main(String args[]) throws RemoteException {
        WTContext.init(args);
        mainInternal(args, RemoteServerManager.getDefault());
    }
    
    /**
     * With no arguments it prints server manager statistics; "stop" stops the manager; any other
     * argument is parsed as a count of pings, then timed. Example: 200 pings in 400 ms prints 500
     * calls/sec, and 0 ms prints "?". A non-numeric argument throws NumberFormatException. Each
     * path ends in System.exit(0).
     */
    static void mainInternal(String args[], RemoteServerManager rsm) throws RemoteException {
        if (args.length==0) {
            ServerManagerInfo sminfo = rsm.getInfo();
            System.out.println("start date = " + sminfo.startDate);
            System.out.println("Number of registerServer calls   = " + sminfo.registerServerCalls);
            System.out.println("Number of getServer calls        = " + sminfo.getServerCalls);
            System.out.println("Number of reportDeadServer calls = " + sminfo.reportDeadServerCalls);
            System.out.println("Number of getInfo calls          = " + sminfo.getInfoCalls);
            System.out.println("Number of servers launched       = " + sminfo.serverLaunchCount);
            System.out.println("Current free memory              = " + sminfo.freeMemory + " bytes");
            System.out.println("Current total memory             = " + sminfo.totalMemory + " bytes");
            System.out.println("RMI client sockets               = " + sminfo.numSockets);
            System.out.println("RMI bytes in                     = " + sminfo.bytesIn);
            System.out.println("RMI bytes out                    = " + sminfo.bytesOut);

        } else if (args[0].equals("stop")) {
            rsm.stop();
            System.out.println(IS_SC_OHIO ? "InService stopped." : "Server Manager stopped.");

        } else {
            int count = Integer.parseInt(args[0]);
            System.out.println("Performing " + count + " calls...");
            long start = System.currentTimeMillis();
            for (int i=0; i<count; i++) {
                rsm.ping();
            }
            long time = System.currentTimeMillis() - start;
            System.out.println(Long.toString(time) + " ms - "
                                + (time > 0 ? Long.toString((count * 1000) / time) : "?")
                                + " calls/sec");
        }

        System.exit(0);
    }


    /**
     * call may throw any Exception; only RemoteException is retried by remoteInvoke, and other
     * exceptions go to its outer catch.
     */
    static private interface ServerManagerCallable<T> {
        T call(ServerManager sm) throws Exception;
    }
}
