/*
 * Client-side proxy that forwards reflective method calls to a pool of remote method servers
 * obtained from a RemoteServerManager. Instances are cached per service name and codebase in a
 * static two-level table, and a per-context default instance is also kept. invoke builds a
 * MethodArgs, optionally endorses it through a MethodAuthenticator, picks a server through
 * getMethodServer, and retries after marshalling, load-redirect and other remote failures before
 * unwrapping the server's result or exception. The authenticator, credentials and server affinity
 * live either in instance fields shared by all callers or in the current WTContext, chosen by the
 * private-authentication and private-affinity flags. getInfo, getAllInfo, stopAllServers and main
 * give administrative access with similar retry loops.
 */
package wt.method;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.WriteAbortedException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.rmi.MarshalException;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.ServerRuntimeException;
import java.rmi.UnmarshalException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.boot.WTRMIClassLoaderSPIUtil;
import wt.log4j.LoggingFacade;
import wt.manager.ManagedServer;
import wt.manager.RemoteServerManager;
import wt.rmi.RMICallRegistrar;
import wt.util.CallInfo;
import wt.util.Encoder;
import wt.util.WTContext;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRemoteException;

/**
 * Method Server client.  Clients should call RemoteMethodServer.getDefault()
 * to return the default instance to use.
 */
public class RemoteMethodServer {

    /**
     * Resource bundle name passed to WTMessage for every localized message looked up by
     * getMessage.
     */
    private static final String RESOURCE = "wt.method.methodResource";

    /**
     * Public, mutable flag read by invoke. When true, invoke logs each call as coming from inside
     * a method server, and logs an error with a stack trace if the call goes through the context's
     * default instance.
     */
    public static boolean ServerFlag = false;

    /**
     * Retry budgets read once at class load. MARSHAL_RETRY bounds retries after MarshalException
     * or UnmarshalException (default 5, raised in invoke by maxActiveCalls). OTHER_RETRY bounds
     * retries after other RemoteExceptions (default 2), each of which also switches to a fresh
     * server.
     */
    private static final int MARSHAL_RETRY;
    private static final int OTHER_RETRY;

    private static final boolean CLIENT_METHOD_TIMING;
    private static final boolean VERBOSE_CLIENT;
    private static final String SERVICE_NAME;
    /**
     * Number of server slots in each instance's servers array. It is read from a property whose
     * name ends with the service name, so with the default service name the key is
     * wt.manager.monitor.start.MethodServer, and it defaults to 1.
     */
    private static final int SERVER_COUNT;

    private static final LoggingFacade.LoggerFacade verboseClientLogger;
    private static final LoggingFacade.LoggerFacade clientMethodTimingLogger;
    private static final LoggingFacade.LoggerFacade stackTraceLogger;

    /**
     * Instance cache: service name maps to a table from codebase string, or "default" for a null
     * codebase, to the single RemoteMethodServer for that pair. Both levels are Hashtables, so
     * each plain get or put is synchronized on its own; creation is double-checked under lock.
     */
    private static final Hashtable<String,Hashtable<String,RemoteMethodServer>> codebaseMaps;
    private static final Object lock;

    /**
     * Identity keys for values stored in the WTContext; each is a fresh Object, so no other key
     * can be equal to it.
     */
    protected static final Object DEFAULT_INSTANCE_KEY;
    private static final Object PRIVATE_AUTH_KEY;
    /**
     * Process-wide fallbacks used when the current context holds no explicit
     * private-authentication or private-affinity setting.
     */
    private static boolean defaultPrivateAuthentication;
    private static final Object PRIVATE_AFFINITY_KEY;
    private static boolean defaultPrivateAffinity;
    /**
     * Latches that become true once any caller turns private authentication or affinity on, and
     * are never reset. While false, the getters skip the WTContext lookup entirely.
     */
    private static boolean usePrivateAuthenticators;
    private static boolean usePrivateAffinity;

    /**
     * Per-instance context keys, so two RemoteMethodServer instances used in the same WTContext
     * keep separate authenticators, credentials and affinity indexes.
     */
    private final Object AUTHENTICATOR_KEY;
    private final Object USER_NAME_KEY;
    private final Object PASSWORD_KEY;
    private final Object CURRENT_SERVER_KEY;

    private RemoteServerManager serverManager;
    private String serviceName;
    /**
     * Round-robin cursor into servers, used to hand out affinity slots; it is read and advanced
     * only while holding the servers monitor.
     */
    private int currentMethodServer;
    /**
     * Cached server stubs, one slot per configured server. The array is also the lock guarding
     * slot changes and currentMethodServer. Without private affinity only slot 0 is used.
     */
    private final MethodServer servers[];
    /**
     * Shared authenticator used when private authentication is off; handleAuthenticationException
     * replaces it under authenticatorLock.
     */
    private MethodAuthenticator currentAuthenticator;
    private final Object authenticatorLock;
    private String userName;
    /**
     * Holds the form produced by Encoder.encode, or the plain text if encoding failed; getPassword
     * decodes it.
     */
    private String password;

    /**
     * activeCalls counts invoke calls currently in flight on this instance, and maxActiveCalls
     * records the highest value it has reached. The peak is added to the marshal retry budget in
     * invoke, so an instance that has seen heavy concurrency tolerates more marshalling failures.
     */
    private int activeCalls;
    private final Object activeCallsLock;
    private int maxActiveCalls;

    static {
        // Loads configuration once. Any failure while reading properties aborts class
        // initialization with ExceptionInInitializerError, and the JVM then refuses later uses of
        // the class.
        boolean wt_rmi_useWTRmiClassLoaderSpi = true;
        try {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            MARSHAL_RETRY = wtproperties.getProperty("wt.method.rmi.marshalExceptionRetry", 5);
            OTHER_RETRY = wtproperties.getProperty("wt.method.rmi.otherExceptionRetry", 2);
            VERBOSE_CLIENT = wtproperties.getProperty("wt.method.verboseClient", false);
            CLIENT_METHOD_TIMING = wtproperties.getProperty("wt.method.clientMethodTiming", false);
            SERVICE_NAME = wtproperties.getProperty("wt.method.serviceName", "MethodServer");
            SERVER_COUNT = wtproperties.getProperty("wt.manager.monitor.start." + SERVICE_NAME, 1);
            wt_rmi_useWTRmiClassLoaderSpi = wtproperties.getProperty
                ("wt.rmi.useWTRmiClassLoaderSpi", true);
        } catch (Throwable e) {
            System.err.println("Error initializing "+RemoteMethodServer.class.getName());
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
        // Installs the WT RMI class loader SPI unless the property disables it. This runs only
        // after configuration succeeds and before any instance exists.
        if (wt_rmi_useWTRmiClassLoaderSpi) {
            WTRMIClassLoaderSPIUtil.useWTRMIClassLoaderSPI();
        }
        verboseClientLogger = LoggingFacade.getLogger("wt.method.client");
        clientMethodTimingLogger = LoggingFacade.getLogger("wt.method.client.timing");
        stackTraceLogger = LoggingFacade.getLogger("wt.method.trace.client");
        // Setting either flag forces its logger to level ALL, whatever logging configuration says
        // elsewhere.
        if (VERBOSE_CLIENT) {
            verboseClientLogger.setLevel(LoggingFacade.LoggerFacade.Level.ALL);
        }
        if (CLIENT_METHOD_TIMING) {
            clientMethodTimingLogger.setLevel(LoggingFacade.LoggerFacade.Level.ALL);
        }

        codebaseMaps = new Hashtable<String,Hashtable<String,RemoteMethodServer>>();
        lock = new Object();
        DEFAULT_INSTANCE_KEY = new Object();
        PRIVATE_AUTH_KEY = new Object();
        defaultPrivateAuthentication = false;
        PRIVATE_AFFINITY_KEY = new Object();
        defaultPrivateAffinity = false;
        usePrivateAuthenticators = false;
        usePrivateAffinity = false;
    }

    /**
     * Protected, so instances come from getInstance, which caches one per service and codebase.
     * The servers array is sized to SERVER_COUNT and starts empty; the first invoke fills a slot
     * through getMethodServer.
     */
    protected RemoteMethodServer(RemoteServerManager rsm, String method_name) {
        AUTHENTICATOR_KEY = new Object();
        USER_NAME_KEY = new Object();
        PASSWORD_KEY = new Object();
        CURRENT_SERVER_KEY = new Object();
        serverManager = null;
        serviceName = null;
        currentMethodServer = 0;
        servers = new MethodServer[SERVER_COUNT];
        currentAuthenticator = null;
        authenticatorLock = new Object();
        userName = null;
        password = null;
        activeCalls = 0;
        activeCallsLock = new Object();
        maxActiveCalls = 0;
        serverManager = rsm;
        serviceName = method_name;
    }

    public static RemoteMethodServer getInstance(URL server_codebase) {
        return getInstance(server_codebase, SERVICE_NAME);
    }

    /**
     * Returns the cached client for this service name and codebase, creating it on first request.
     * Example: two calls with a null codebase and service "MethodServer" both resolve to key
     * "default" under "MethodServer" and return the same object. A different codebase URL string
     * yields a separate instance with its own RemoteServerManager.
     */
    public static RemoteMethodServer getInstance(URL server_codebase, String method_name) {
        if (verboseClientLogger.isEnabledFor(LoggingFacade.LoggerFacade.Level.DEBUG)) {
            verboseClientLogger.debug(
                "Getting remote " + method_name +
                ", server_codebase = "
                    + (server_codebase == null ? "null" : server_codebase.toExternalForm())
                );
        }
        // Double-checked creation: the first lookup is unlocked, and the second, under lock, stops
        // two threads from each installing a table for the same service.
        Hashtable<String,RemoteMethodServer> codebaseServers =
            (Hashtable<String,RemoteMethodServer>) codebaseMaps.get(method_name);
        if (codebaseServers == null) {
            synchronized (lock) {
                codebaseServers = (Hashtable<String,RemoteMethodServer>) codebaseMaps.get(method_name);
                if (codebaseServers == null) {
                    codebaseServers = new Hashtable<String,RemoteMethodServer>();
                    codebaseMaps.put(method_name, codebaseServers);
                }
            }
        }
        // Keyed by the URL's string form; every null codebase shares the key "default".
        String codebase_key = server_codebase != null ? server_codebase.toString() : "default";
        RemoteMethodServer server = (RemoteMethodServer) codebaseServers.get(codebase_key);
        if (server == null) {
            synchronized (lock) {
                server = (RemoteMethodServer) codebaseServers.get(codebase_key);
                if (server == null) {
                    // The server manager is obtained only when an instance is first created, while
                    // the global lock is held.
                    RemoteServerManager rsm = RemoteServerManager.getInstance(server_codebase);
                    server = new RemoteMethodServer(rsm, method_name);
                    codebaseServers.put(codebase_key, server);
                } else {
                    verboseClientLogger.debug("Found cached remote " + method_name);
                }
            }
        } else {
            verboseClientLogger.debug("Found cached remote " + method_name);
        }
        return server;
    }

    /**
     * Caches the default-codebase instance in the current WTContext, so later calls in that
     * context skip the static table. A new context repeats the lookup, but getInstance hands it
     * the same shared object.
     */
    public static RemoteMethodServer getDefault() {
        verboseClientLogger.debug("Getting default remote " + SERVICE_NAME);
        WTContext wtc = WTContext.getContext();
        RemoteMethodServer default_instance = (RemoteMethodServer) wtc.get(DEFAULT_INSTANCE_KEY);
        if (default_instance == null) {
            default_instance = getInstance((URL) null);
            wtc.put(DEFAULT_INSTANCE_KEY, default_instance);
        }
        return default_instance;
    }

    /**
     * A per-context value counts only after the latch has been set. Otherwise, or when the context
     * holds no value, the process-wide default applies.
     */
    public static boolean getPrivateAuthentication() {
        if (usePrivateAuthenticators) {
            Boolean private_auth = (Boolean) WTContext.getContext().get(PRIVATE_AUTH_KEY);
            if (private_auth != null) {
                return private_auth.booleanValue();
            }
        }
        return defaultPrivateAuthentication;
    }

    /**
     * Records the choice in the current context. Turning it on also sets the latch, so
     * getPrivateAuthentication starts reading the context; turning it off stores false but leaves
     * the latch set.
     */
    public static void setPrivateAuthentication(boolean private_auth) {
        WTContext wtc = WTContext.getContext();
        wtc.put(PRIVATE_AUTH_KEY, private_auth);
        if (private_auth) {
            usePrivateAuthenticators = true;
        }
    }

    public static boolean getDefaultPrivateAuthentication() {
        return defaultPrivateAuthentication;
    }

    /**
     * The parameter shadows the static field, hence the class-qualified assignment; true also sets
     * the latch.
     */
    public static void setDefaultPrivateAuthentication(boolean defaultPrivateAuthentication) {
        RemoteMethodServer.defaultPrivateAuthentication = defaultPrivateAuthentication;
        if (defaultPrivateAuthentication) {
            usePrivateAuthenticators = true;
        }
    }

    /**
     * Same lookup as getPrivateAuthentication, applied to server affinity.
     */
    public static boolean getPrivateAffinity() {
        if (usePrivateAffinity) {
            Boolean private_auth = (Boolean) WTContext.getContext().get(PRIVATE_AFFINITY_KEY);
            if (private_auth != null) {
                return private_auth.booleanValue();
            }
        }
        return defaultPrivateAffinity;
    }

    /**
     * Mirrors setPrivateAuthentication for affinity; a true value enables context lookups for
     * every later call in the process.
     */
    public static void setPrivateAffinity(boolean private_affinity) {
        WTContext wtc = WTContext.getContext();
        wtc.put(PRIVATE_AFFINITY_KEY, private_affinity);
        if (private_affinity) {
            usePrivateAffinity = true;
        }
    }

    public static boolean getDefaultPrivateAffinity() {
        return defaultPrivateAffinity;
    }

    public static void setDefaultPrivateAffinity(boolean defaultPrivateAffinity) {
        RemoteMethodServer.defaultPrivateAffinity = defaultPrivateAffinity;
        if (defaultPrivateAffinity) {
            usePrivateAffinity = true;
        }
    }

    /**
     * With private authentication the name lives in the current context, and null removes it.
     * Otherwise it is stored on the instance and seen by all callers.
     */
    public void setUserName(String user_name) {
        if (getPrivateAuthentication()) {
            WTContext wtc = WTContext.getContext();
            if (user_name != null) {
                wtc.put(USER_NAME_KEY, user_name);
            } else {
                wtc.remove(USER_NAME_KEY);
            }
        } else {
            userName = user_name;
        }
    }

    public String getUserName() {
        if (getPrivateAuthentication()) {
            WTContext wtc = WTContext.getContext();
            return (String) wtc.get(USER_NAME_KEY);
        } else {
            return userName;
        }
    }

    /**
     * Encodes the password before storing it in the context or the field. If encoding throws, the
     * plain text is stored instead, and getPassword will then try to decode it. Null clears the
     * stored value.
     */
    public void setPassword(String p) {
        if (p != null) {
            try {
                p = Encoder.encode(p);
            }
            // keep p as-is on encode exception
            catch (IOException e) {}
        }
        if (getPrivateAuthentication()) {
            WTContext wtc = WTContext.getContext();
            if (p != null) {
                wtc.put(PASSWORD_KEY, p);
            } else {
                wtc.remove(PASSWORD_KEY);
            }
        } else {
            password = p;
        }
    }

    /**
     * Returns null both when nothing is stored and when decoding fails, so callers cannot tell a
     * missing password from an undecodable one.
     */
    public String getPassword() {
        String p;
        if (getPrivateAuthentication()) {
            p = (String) WTContext.getContext().get(PASSWORD_KEY);
        } else {
            p = password;
        }
        if (p != null) {
            try {
                return (String) Encoder.decode(p);
            } catch (IOException e) {
            } catch (ClassNotFoundException e) {
            }
        }
        return null;
    }

    /**
     * True only while the current thread's CallInfo carries a MethodContextId.
     */
    public boolean activeRequest() {
        return getActiveRequest() != null;
    }

    /**
     * Reads the current thread's CallInfo; a missing CallInfo, or an idInTarget of any other type,
     * yields null.
     */
    public MethodContextId getActiveRequest() {
        MethodContextId id = null;
        CallInfo ci = CallInfo.get();
        if (ci != null) {
            Object idObject = ci.idInTarget;
            if (idObject instanceof MethodContextId) {
                id = (MethodContextId) idObject;
            }
        }
        return id;
    }

    /**
     * Same lookup, applied to the CallInfo of the given thread.
     */
    public MethodContextId getActiveRequest(Thread thread) {
        MethodContextId id = null;
        CallInfo ci = CallInfo.get(thread);
        if (ci != null) {
            Object idObject = ci.idInTarget;
            if (idObject instanceof MethodContextId) {
                id = (MethodContextId) idObject;
            }
        }
        return id;
    }

    /**
     * Sends one call to a method server and returns its result. MethodArgs are built, endorsed by
     * the current authenticator if any, and sent through a nested retry loop. Server-side
     * exceptions are unwrapped and rethrown as ServerRuntimeException, InvocationTargetException
     * or ServerError. An authentication failure triggers re-endorsement and another attempt.
     */
    public Object invoke(String method_name, String class_name, Object obj, Class[] arg_types, Object args[])
        throws RemoteException, InvocationTargetException
    {
        // The else pairs with the inner if, so nothing is logged when ServerFlag is false.
        if (ServerFlag)
            if (this == WTContext.getContext().get(DEFAULT_INSTANCE_KEY)) {
                verboseClientLogger.error("RemoteMethodServer.invoke() " +
                    "called on default method server from within method server! " +
                    "Bad loopback code!", new Exception());
            } else {
                verboseClientLogger.debug("RemoteMethodServer.invoke() " +
                    "called from within method server");
            }

        // A new id per call; it goes into the CallInfo frame, the trace and timing log lines, and
        // mc.methodContextId.
        MethodContextId methodContextId = MethodContextId.newMethodContextId();
        if (stackTraceLogger.isEnabledFor(LoggingFacade.LoggerFacade.Level.TRACE)) {
            stackTraceLogger.trace("INVOKE: trace " + methodContextId,
                new Exception("Stack trace"));
        }

        // Built from the caller's class_name before it is replaced below, so log lines use the
        // name MethodUtils reports.
        String targetMethod = MethodUtils.getTargetClassName(obj, class_name) +
            '.' + method_name;
        long startNanos = RMICallRegistrar.registrar.startCallNanos();
        // Pushed before the try so that the finally block pops it on every path, including
        // exceptions thrown while preparing arguments.
        CallInfo callInfo = CallInfo.push("RMI", startNanos, methodContextId, targetMethod);
        try {
            // For instance calls the target class is the runtime class of obj, overriding whatever
            // class_name the caller passed.
            if (obj != null) {
                class_name = obj.getClass().getName();
            }

            if (clientMethodTimingLogger.isEnabledFor(LoggingFacade.LoggerFacade.Level.INFO)) {
                clientMethodTimingLogger.info("INVOKE: start " + targetMethod +
                    " [" + methodContextId + ']');
            }

            // An authenticator may supply its own MethodArgs object, and endorse may return a
            // different one, which is why mc is reassigned.
            MethodAuthenticator authenticator = getAuthenticator();
            MethodArgs mc;
            if (authenticator != null) {
                mc = authenticator.newMethodArgs();
            } else {
                mc = new MethodArgs();
            }
            mc.targetMethod = method_name;
            mc.targetObject = obj;
            mc.targetClass = class_name;
            mc.argTypes = arg_types;
            mc.argObjects = args;
            if (authenticator != null) {
                mc = authenticator.endorse(mc);
            }
            // Subclasses that return false set redirects to Integer.MAX_VALUE, and the
            // ServerLoadException handler below leaves that value unchanged instead of
            // incrementing it.
            if (!allowRedirects()) {
                mc.redirects = Integer.MAX_VALUE;
            }
            mc.methodContextId = methodContextId;
            Object result = null;
            // The marshal retry budget grows with the peak concurrency seen. With the default
            // MARSHAL_RETRY of 5 and a peak of 3 active calls, up to 8 marshalling retries are
            // allowed.
            int num_retries1 = MARSHAL_RETRY + maxActiveCalls;
            int num_retries2 = OTHER_RETRY;
            MethodServer ms = null;
            Throwable ex = null;

            RemoteException retain_ex = null;
            // Passing null as the failed server returns the server in the current slot, or fetches
            // one from the manager if the slot is empty.
            ms = getMethodServer(ms, null);
            // The outer loop repeats only after an authentication exception has been handled and
            // mc re-endorsed. The inner loop repeats the RMI call while retry_flag is set.
            do {
                for (boolean retry_flag = true; retry_flag; ) {
                    // Clears the interrupt flag and throws; the outer Throwable handler turns this
                    // into a RemoteException.
                    if (Thread.currentThread().isInterrupted()) {
                        Thread.interrupted();
                        throw new InterruptedException(getMessage("4"));
                    }
                    retry_flag = false;
                    ex = null;
                    try {
                        // The in-flight counter and the CallInfo target are set around the remote
                        // call and restored in finally, even when the call throws.
                        callInfo.setTarget(ms);
                        synchronized (activeCallsLock) {
                            if (++activeCalls > maxActiveCalls) {
                                maxActiveCalls = activeCalls;
                            }
                        }
                        try {
                            result = ms.invoke(mc);
                        } finally {
                            synchronized (activeCallsLock) {
                                activeCalls--;
                            }
                            callInfo.setTarget(null);
                        }
                        // The returned MethodResult carries either a result or the exception
                        // raised on the server; a non-null serverException is handled after the
                        // loop.
                        ex = ((MethodResult) (result)).serverException;
                    }
                    catch (ServerLoadException sle) {
                        // Switches to the server named in the exception, counts the redirect, and
                        // restores both retry budgets before trying again, since the new server
                        // has had no failures yet.
                        ms = handleServerLoadException(sle, ms);
                        if (mc.redirects < Integer.MAX_VALUE) {
                            mc.redirects++;
                        }
                        num_retries1 = MARSHAL_RETRY + maxActiveCalls;
                        num_retries2 = OTHER_RETRY;
                        retry_flag = true;
                    }
                    catch (RemoteException re) {
                        // Unwraps the exception chain to decide between rethrowing at once,
                        // retrying, or treating a nested cause as the server's own exception. For
                        // ServerException, ServerError and ServerRuntimeException the detail is
                        // the candidate, and an UnmarshalException detail is looked through one
                        // more level.
                        Throwable tmp_ex = null;
                        Throwable tmp_detail = re.detail;
                        if (tmp_detail != null) {
                            if ((re instanceof ServerException) ||
                                (re instanceof ServerError) ||
                                (re instanceof ServerRuntimeException))
                            {
                                tmp_ex = tmp_detail;
                                if (tmp_ex instanceof UnmarshalException) {
                                    tmp_detail = ((RemoteException) tmp_ex).detail;
                                }
                            }
                            // A WriteAbortedException means serialization stopped partway. Its
                            // cause is unwrapped, and one further WriteAbortedException or
                            // InvocationTargetException layer is peeled off. os_depth becomes 2
                            // when the cause is itself an ObjectStreamException.
                            if (tmp_detail instanceof WriteAbortedException) {
                                int os_depth = 1;
                                Throwable tmp_aborted = tmp_detail;
                                tmp_ex = tmp_aborted;
                                tmp_detail = ((WriteAbortedException) tmp_aborted).detail;
                                if (tmp_detail != null) {
                                    tmp_ex = tmp_detail;
                                    if (tmp_ex instanceof ObjectStreamException) {
                                        os_depth++;
                                    }
                                    if (tmp_ex instanceof WriteAbortedException) {
                                        tmp_aborted = ((WriteAbortedException) tmp_ex).detail;
                                        if (tmp_aborted != null) {
                                            tmp_ex = tmp_aborted;
                                        }
                                    }
                                    if (tmp_ex instanceof InvocationTargetException) {
                                        tmp_aborted = ((InvocationTargetException) tmp_ex).getTargetException();
                                        if (tmp_aborted != null) {
                                            tmp_ex = tmp_aborted;
                                        }
                                    }
                                }
                                // A MarshalException wrapping an aborted write, or an
                                // UnmarshalException whose cause is not an ObjectStreamException,
                                // throws the unwrapped cause at once with no retry. Other cases
                                // fall through, and the cause becomes ex.
                                if (re instanceof MarshalException) {
                                    throw tmp_ex;
                                }
                                if ((re instanceof UnmarshalException) && os_depth == 1) {
                                    throw tmp_ex;
                                }
                                verboseClientLogger.debug("received server exception.");
                            }
                        }
                        // Reached when no nested cause was taken, for example a server-side
                        // wrapper with no detail; the RemoteException is either rethrown as-is or
                        // retried.
                        if (tmp_ex == null) {
                            logRemoteException(re);
                            // Server-side wrappers without a detail, interrupted I/O, stream
                            // serialization problems and class-loading failures are not retried. A
                            // NotSerializableException that follows an earlier retried failure
                            // rethrows that earlier exception instead.
                            if ((re instanceof ServerException) ||
                                (re instanceof ServerError) ||
                                (re instanceof ServerRuntimeException))
                            {
                                throw re;
                            }
                            if (tmp_detail != null) {
                                if (tmp_detail instanceof InterruptedIOException) {
                                    throw re;
                                }
                                if (tmp_detail instanceof ObjectStreamException) {
                                    if ((tmp_detail instanceof NotSerializableException) &&
                                        retain_ex != null)
                                    {
                                        throw retain_ex;
                                    } else {
                                        throw re;
                                    }
                                }
                                if ((re.detail instanceof ClassNotFoundException)) {
                                    throw re;
                                }
                            }
                            // Trace with the defaults and a peak of 0 active calls: num_retries1
                            // starts at 5, so five marshalling failures are retried. On the fifth
                            // the counter reaches 0 and a new server is fetched first; the sixth
                            // failure is thrown.
                            if (re instanceof UnmarshalException ||
                                re instanceof MarshalException) {
                                if (num_retries1-- > 0) {
                                    verboseClientLogger.debug("retrying...");
                                    if (num_retries1 == 0) {
                                        ms = getMethodServer(ms, re);
                                    }
                                    retain_ex = re;
                                    retry_flag = true;
                                }
                            } else
                            if (num_retries2-- > 0) {
                                verboseClientLogger.debug("retrying...");
                                ms = getMethodServer(ms, re);
                                retain_ex = re;
                                num_retries1 = MARSHAL_RETRY + maxActiveCalls;
                                retry_flag = true;
                            }
                            // continue returns to the for header with retry_flag true; without a
                            // retry, the original exception is thrown.
                            if (retry_flag) {
                                continue;
                            }
                            throw re;
                        }
                        // The unwrapped cause is then handled exactly like a server-reported
                        // exception in the checks after the loop.
                        ex = tmp_ex;
                    }
                }

                // A server RuntimeException is wrapped in ServerRuntimeException, and any other
                // Exception in InvocationTargetException. fillInStackTrace overwrites the
                // exception's stack trace with the client thread's current stack.
                if (ex == null) {
                    return ((MethodResult) (result)).result;
                }
                if (ex instanceof RuntimeException) {
                    throw new ServerRuntimeException(getMessage("9"), (RuntimeException)
                        ex.fillInStackTrace());
                }
                if (ex instanceof Exception) {
                    throw new InvocationTargetException(ex.fillInStackTrace());
                }
                // The remaining throwables are not Exceptions. An authentication failure gets an
                // authenticator from handleAuthenticationException and loops with re-endorsed
                // arguments; if none is available, the failure itself is thrown as an Error.
                if (isAuthenticationException(ex)) {
                    authenticator = handleAuthenticationException(ex, authenticator, mc);
                    if (authenticator == null) {
                        throw (Error) ex.fillInStackTrace();
                    }
                    mc = authenticator.endorse(mc);
                    if (!allowRedirects()) {
                        mc.redirects = Integer.MAX_VALUE;
                    }
                } else {
                    break;
                }
            } while (true);
            // Non-authentication throwables end here: an Error becomes ServerError, anything else
            // an InvocationTargetException.
            if (ex instanceof Error) {
                throw new ServerError(getMessage("9"), (Error) ex.fillInStackTrace());
            } else {
                throw new InvocationTargetException(ex.fillInStackTrace());
            }
        }
        // let these exceptions fall through
        catch (InvocationTargetException ite) {
            // InvocationTargetException, unchecked exceptions and ThreadDeath leave unchanged.
            throw ite;
        }
        catch (RuntimeException re) {
            throw re;
        }
        catch (ThreadDeath td) {
            throw td;
        }
        // catch all "other" exceptions, e.g. Error, and convert to RemoteException
        catch (Throwable t) {
            // Everything else lands here and is wrapped in a new RemoteException with the original
            // as cause. That includes RemoteExceptions thrown above, among them the
            // ServerRuntimeException and ServerError built after the loop, and
            // InterruptedException.
            throw (RemoteException) newRemoteException(getMessage("10"), t).fillInStackTrace();
        } finally {
            // Ends the timing started before the try and pops this call's CallInfo frame, so
            // frames stay balanced across nested calls.
            long elapsedNanos = RMICallRegistrar.registrar.endCallNanos(startNanos);
            callInfo.pop();

            if (clientMethodTimingLogger.isEnabledFor(LoggingFacade.LoggerFacade.Level.INFO)) {
                clientMethodTimingLogger.info("INVOKE: end " + targetMethod +
                    " [" + methodContextId + "], " + (elapsedNanos / 1.0e6) + " ms");
            }
        }
    }

    /**
     * Overridable test; invoke itself catches ServerLoadException directly.
     */
    protected boolean isServerLoadException(Object ex) {
        return ex instanceof ServerLoadException;
    }

    /**
     * Redirects only if the failing server is still current; if another thread has already
     * switched, the current server is returned unchanged. Example: two threads hit the same
     * overloaded server. The first installs the redirect target, and the second finds a different
     * current server and simply uses it.
     */
    protected MethodServer handleServerLoadException(Throwable ex, MethodServer server) {
        synchronized (servers) {
            MethodServer ms = getCurrentMethodServer();
            if (ms == server) {
                ms = ((ServerLoadException) ex).method_server;
                setCurrentMethodServer(ms);
            }
            verboseClientLogger.debug("caught server load exception: redirecting to " + ms);
            return ms;
        }
    }

    /**
     * Subclass hook; returning false makes invoke set redirects to Integer.MAX_VALUE.
     */
    protected boolean allowRedirects() {
        return true;
    }

    protected boolean isAuthenticationException(Object ex) {
        return ex instanceof AuthenticationException;
    }

    /**
     * Returns the authenticator invoke should use next, or null to give up. If the current one
     * reports failure, it is dropped only if no other thread has replaced it. If none remains and
     * the exception offers one, that authenticator is bound to this client, initialized and
     * installed, unless another thread installed one first under the same lock.
     */
    protected MethodAuthenticator handleAuthenticationException(Throwable ex,
        MethodAuthenticator authenticator, MethodArgs mc) {
        AuthenticationException ae = (AuthenticationException) ex;
        if ((authenticator != null) && authenticator.failure(mc, ae)) {
            synchronized (authenticatorLock) {
                if (getAuthenticator() == authenticator) {
                    setAuthenticator(null);
                }
            }
            authenticator = getAuthenticator();
        }
        if (authenticator == null && ae.authenticator != null) {
            synchronized (authenticatorLock) {
                authenticator = getAuthenticator();
                if (authenticator == null) {
                    authenticator = ae.authenticator;
                    authenticator.setServer(this);
                    authenticator = initAuthenticator(authenticator);
                    if (authenticator != null) {
                        setAuthenticator(authenticator);
                    }
                }
            }
        }
        return authenticator;
    }

    /**
     * Returns null when init reports failure, so handleAuthenticationException installs nothing.
     */
    protected MethodAuthenticator initAuthenticator(MethodAuthenticator authenticator) {
        if (authenticator.init()) {
            return authenticator;
        } else {
            return null;
        }
    }

    /**
     * Scoped to the context when private authentication is on; otherwise shared by all threads
     * through the field.
     */
    public MethodAuthenticator getAuthenticator() {
        if (getPrivateAuthentication()) {
            WTContext wtc = WTContext.getContext();
            return (MethodAuthenticator) wtc.get(AUTHENTICATOR_KEY);
        } else {
            return currentAuthenticator;
        }
    }

    /**
     * null removes the context entry rather than storing null.
     */
    public void setAuthenticator(MethodAuthenticator authenticator) {
        if (getPrivateAuthentication()) {
            WTContext wtc = WTContext.getContext();
            if (authenticator != null) {
                wtc.put(AUTHENTICATOR_KEY, authenticator);
            } else {
                wtc.remove(AUTHENTICATOR_KEY);
            }
        } else {
            currentAuthenticator = authenticator;
        }
    }

    /**
     * Returns the server to use after ms failed, or the current server when ms is null. The
     * manager is consulted only if the current slot is empty or still holds ms. The check is
     * repeated under the servers lock, so concurrent failures replace the same server only once. A
     * non-null dead server is reported with the triggering exception, and its slot is cleared
     * before a replacement is fetched.
     */
    protected MethodServer getMethodServer(MethodServer ms, Exception ex)
        throws RemoteException
    {
        try {
            MethodServer cur_ms = getCurrentMethodServer();
            if (cur_ms == ms || cur_ms == null) {
                synchronized (servers) {
                    cur_ms = getCurrentMethodServer();
                    if (cur_ms == ms || cur_ms == null) {
                        try {
                            if (cur_ms != null) {
                                serverManager.reportDeadServer(serviceName, cur_ms, ex);
                                removeMethodServer(cur_ms);
                            }
                            cur_ms = (MethodServer) serverManager.getServer(serviceName);
                            setCurrentMethodServer(cur_ms);
                            verboseClientLogger.debug(serviceName + " = " + cur_ms);
                        } catch (Exception ex1) {
                            // If reporting or fetching fails, the slot is emptied so the next call
                            // asks the manager again.
                            setCurrentMethodServer(null);
                            throw (RemoteException) newRemoteException(getMessage("12"), ex1)
                                .fillInStackTrace();
                        }
                    }
                }
            }
            return cur_ms;
        }
        // convert any exception to RemoteException
        catch (Exception ex2) {
            // Wraps any failure, including the RemoteException built just above, in a new
            // RemoteException.
            throw (RemoteException) newRemoteException(getMessage("12"), ex2).fillInStackTrace();
        }
    }

    /**
     * With more than one slot and private affinity, each WTContext is bound to a slot index on
     * first use. Example with three empty slots: the first context gets index 0, and because slot
     * 0 is empty the cursor stays at 0. Once setCurrentMethodServer stores a server there, the
     * cursor moves to 1, so the next new context gets index 1.
     */
    private MethodServer getCurrentMethodServer() {
        MethodServer cur_ms;
        if (SERVER_COUNT > 1 && getPrivateAffinity()) {
            WTContext wtc = WTContext.getContext();
            Integer index = (Integer) wtc.get(CURRENT_SERVER_KEY);
            if (index == null) {
                synchronized (servers) {
                    index = new Integer(currentMethodServer);
                    wtc.put(CURRENT_SERVER_KEY, index);
                    // Advance only if the current slot is occupied
                    if (servers[currentMethodServer] != null) {
                        currentMethodServer = (currentMethodServer + 1) % servers.length;
                    }
                }
            }
            cur_ms = servers[index.intValue()];
        } else {
            cur_ms = servers[0];
        }
        return cur_ms;
    }

    /**
     * Under affinity, an ms already held in some slot reuses that slot. Otherwise it takes the
     * cursor's slot, overwriting whatever was there, and the context is rebound to that index.
     * Without affinity it simply replaces slot 0.
     */
    private void setCurrentMethodServer(MethodServer ms) {
        if (SERVER_COUNT > 1 && getPrivateAffinity()) {
            WTContext wtc = WTContext.getContext();
            int index = -1;
            synchronized (servers) {
                // Look for the server in an existing slot
                for (int i = 0; i < servers.length; i++) {
                    MethodServer cur_ms = servers[i];
                    if (cur_ms != null && cur_ms.equals(ms)) {
                        index = i;
                        break;
                    }
                }
                // Not found: take the next slot in rotation
                if (index < 0) {
                    index = currentMethodServer;
                    currentMethodServer = (currentMethodServer + 1) % servers.length;
                }
                // Store the server in its slot
                servers[index] = ms;
            }
            wtc.put(CURRENT_SERVER_KEY, new Integer(index));
        } else {
            servers[0] = ms;
        }
    }

    /**
     * Clears the first slot holding an equal server; a server that is not present leaves the array
     * unchanged.
     */
    private void removeMethodServer(MethodServer ms) {
        synchronized (servers) {
            // Find the slot to remove
            int index = -1;
            for (int i = 0; i < servers.length; i++) {
                MethodServer cur_ms = servers[i];
                if (cur_ms != null && cur_ms.equals(ms)) {
                    index = i;
                    break;
                }
            }
            // Clear the slot
            if (index >= 0) {
                servers[index] = null;
            }
        }
    }

    /**
     * Asks the current server for its info with invoke's retry budgets, minus the concurrency
     * bonus. Thread.interrupted clears the flag before InterruptedException is thrown, and every
     * failure is wrapped in a RemoteException.
     */
    public MethodServerInfo getInfo()
        throws RemoteException
    {
        try {
            verboseClientLogger.debug("Getting " + serviceName + " info");
            int num_retries1 = MARSHAL_RETRY;
            int num_retries2 = OTHER_RETRY;
            MethodServer ms = null;
            ms = getMethodServer(ms, null);
            do {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                try {
                    return ms.getInfo();
                }
                catch (RemoteException re) {
                    logRemoteException(re);
                    // Marshalling failures retry the same server until the last attempt of the
                    // budget, which switches server. Other failures switch server each time and
                    // reset the marshal budget.
                    if (re instanceof UnmarshalException ||
                        re instanceof MarshalException) {
                        if (num_retries1-- > 0) {
                            verboseClientLogger.debug("retrying...");
                            if (num_retries1 == 0) {
                                ms = getMethodServer(ms, re);
                            }
                            continue;
                        }
                    } else
                    if (num_retries2-- > 0) {
                        verboseClientLogger.debug("retrying...");
                        ms = getMethodServer(ms, re);
                        num_retries1 = MARSHAL_RETRY;
                        continue;
                    }
                    throw re;
                }
            } while (true);
        }
        // convert any exception to RemoteException
        catch (Exception ex) {
            throw (RemoteException) newRemoteException(getMessage("11"), ex).fillInStackTrace();
        }
    }

    /**
     * Collects info from every server the manager lists. A server that keeps failing is reported
     * dead and the manager is asked for a server. The enumeration then restarts from a fresh list
     * with results cleared, so the returned vector holds only info gathered in the final pass.
     */
    public Vector getAllInfo()
        throws RemoteException
    {
        try {
            verboseClientLogger.debug("Getting all " + serviceName + " info");
            Vector all_info = new Vector();
            for (Enumeration e = serverManager.getAllServers(serviceName).elements(); e.hasMoreElements();) {
                MethodServerInfo info = null;
                MethodServer ms = (MethodServer) e.nextElement();
                int num_retries1 = MARSHAL_RETRY;
                int num_retries2 = OTHER_RETRY;
                do {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    try {
                        // Unlike getInfo, retries here reuse the same server stub; no replacement
                        // is fetched until both budgets are spent.
                        info = ms.getInfo();
                        break;
                    }
                    catch (RemoteException re) {
                        logRemoteException(re);
                        if (re instanceof UnmarshalException ||
                            re instanceof MarshalException) {
                            if (num_retries1-- > 0) {
                                verboseClientLogger.debug("retrying...");
                                continue;
                            }
                        } else
                        if (num_retries2-- > 0) {
                            verboseClientLogger.debug("retrying...");
                            continue;
                        }
                        serverManager.reportDeadServer(serviceName, ms, re);
                        serverManager.getServer(serviceName);
                        // Reassigning e restarts the outer for loop over the refreshed list; info
                        // stays null, so nothing is added for the dead server.
                        e = serverManager.getAllServers(serviceName).elements();
                        all_info.setSize(0);
                        break;
                    }
                } while (true);
                if (info != null) {
                    all_info.addElement(info);
                }
            }

            return all_info;
        }
        // convert any exception to RemoteException
        catch (Exception ex) {
            throw (RemoteException) newRemoteException(getMessage("11"), ex).fillInStackTrace();
        }
    }

    /**
     * Sends stop to each listed server, retrying marshalling and other remote failures per server
     * before moving on. A server that still fails is skipped, with only debug logging. Any other
     * Exception, including an interrupt, is logged and also skips to the next server, so such
     * failures do not stop the remaining servers.
     */
    public void stopAllServers()
        throws RemoteException
    {
        verboseClientLogger.debug("Stopping all " + serviceName);
        Enumeration e = serverManager.getAllServers(serviceName).elements();
        do {
            if (!e.hasMoreElements()) {
                break;
            }
            MethodServer ms = (MethodServer) e.nextElement();
            int num_retries1 = MARSHAL_RETRY;
            int num_retries2 = OTHER_RETRY;
            do {
                try {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    try {
                        ((ManagedServer) ms).stop();
                        break;
                    }
                    catch (RemoteException re) {
                        logRemoteException(re);
                        if (re instanceof UnmarshalException ||
                            re instanceof MarshalException) {
                            if (num_retries1-- > 0) {
                                verboseClientLogger.debug("retrying...");
                                continue;
                            }
                        } else
                        if (num_retries2-- > 0) {
                            verboseClientLogger.debug("retrying...");
                            continue;
                        }
                        break;
                    }
                }
                catch (Exception ex) {
                    if (verboseClientLogger.isEnabledFor(LoggingFacade.LoggerFacade.Level.ERROR)) {
                        verboseClientLogger.error("Exception while stopping servers", ex);
                    } else {
                        ex.printStackTrace();
                    }
                    break;
                }
            } while (true);
        } while (true);
    }

    /**
     * Logs only when debug is enabled, adding the nested detail's stack trace if there is one.
     */
    private static void logRemoteException(RemoteException re) {
        if (verboseClientLogger.isEnabledFor(LoggingFacade.LoggerFacade.Level.DEBUG)) {
            verboseClientLogger.debug("caught method server call exception" + re);
            if (re.detail != null) {
                verboseClientLogger.debug("nested exception traceback", re.detail);
            }
        }
    }

    /**
     * Runs a static method on the server through invoke. A server-side exception arrives as
     * InvocationTargetException and is converted to a RemoteException with the target as cause.
     */
    public boolean streamingSupported()
        throws RemoteException
    {
        // let RemoteException from invoke fall through
        try {
            return ((Boolean) invoke("streamingSupported", "wt.method.PingServer",
                null, null, null)).booleanValue();
        } catch (InvocationTargetException ite) {
            throw (RemoteException) newRemoteException(getMessage("10"),
                ite.getTargetException()).fillInStackTrace();
        }
    }

    /**
     * Same pattern through the context's default instance; getDefault returns the cached instance,
     * so the error path uses the same client.
     */
    public static void ping()
        throws RemoteException
    {
        // let RemoteException from invoke fall through
        try {
            getDefault().invoke("ping", "wt.method.PingServer", null, null, null);
        } catch (InvocationTargetException ite) {
            throw (RemoteException) newRemoteException(
                getDefault().getMessage("13"), ite.getTargetException())
                .fillInStackTrace();
        }
    }

    /**
     * Prefers WTRemoteException's factory and falls back to a plain RemoteException if the factory
     * throws.
     */
    private static RemoteException newRemoteException(String s, Throwable cause) {
        try {
            return WTRemoteException.newRemoteException(s, cause);
        } catch (Exception e) {
            return new RemoteException(s, cause);
        }
    }

    /**
     * Looks up the key in the RESOURCE bundle with no format arguments.
     */
    protected String getMessage(String key) {
        return WTMessage.getLocalizedMessage(RESOURCE, key, (Object[]) null);
    }

    // "stop" stops all servers, a number times that many pings, no argument prints server info
    public static void main(String args[])
        throws RemoteException
    {

        // Initializes the WTContext from the command line before any client is created.
        WTContext.init(args);
        int ncalls = 0;
        boolean stop = false;
        // An argument that is neither "stop" nor an integer leaves ncalls at 0, which selects the
        // info report.
        if (args.length > 0) {
            stop = "stop".equalsIgnoreCase(args[0]);
            if (!stop) {
                try {
                    ncalls = Integer.parseInt(args[0]);
                }
                catch (Exception ex) {}
            }
        }

        if (stop) {
            RemoteMethodServer.getDefault().stopAllServers();
            System.out.println("All " + SERVICE_NAME + " servers stopped.");
        } else
        if (ncalls == 0) {
            // The ping goes through the default instance, and any failure ends main with a
            // RemoteException before the report is printed.
            RemoteMethodServer.ping();
            MethodServerInfo info;
            for (Enumeration e = RemoteMethodServer.getDefault().getAllInfo().elements();
                e.hasMoreElements();)
            {
                info = (MethodServerInfo) e.nextElement();
                System.out.println("Start date             = " + info.startDate);
                System.out.println("Total RMI invoke calls = " + info.totalMethods);
                System.out.println("Total method contexts  = " + info.totalContexts);
                System.out.println("Active method contexts = " + info.activeContexts);
                System.out.println("Current free memory    = " + info.freeMemory + " bytes");
                System.out.println("Current total memory   = " + info.totalMemory + " bytes");
                System.out.println("RMI client sockets     = " + info.numSockets);
                System.out.println("RMI bytes in           = " + info.bytesIn);
                System.out.println("RMI bytes out          = " + info.bytesOut);
                System.out.println("Database connections   = " + info.totalConnections);
                // Prints a blank line only between servers, not after the last one.
                if (e.hasMoreElements()) {
                    System.out.println();
                }
            }

        } else {
            // One ping runs before start is taken, so it is excluded from the timing.
            RemoteMethodServer.ping();
            System.out.println("Performing " + ncalls + " calls...");
            long start = System.currentTimeMillis();
            for (int i = 0; i < ncalls; i++)
                RemoteMethodServer.ping();

            long stop_time = System.currentTimeMillis();
            long elapsed_time = stop_time - start;
            // The rate is calls per second from elapsed milliseconds: 500 calls in 250 ms give
            // 500*1000/250 = 2000. The long cast keeps ncalls*1000 from overflowing int, and an
            // elapsed time of zero prints "?".
            System.out.println(Long.toString(elapsed_time) + " ms - " +
                (elapsed_time <= 0L ? "?" :
                    Long.toString(((long) ncalls * 1000) / elapsed_time))
                + " calls/sec");
        }
        // Exits explicitly, ending the JVM even if non-daemon threads remain.
        System.exit(0);
    }


}
