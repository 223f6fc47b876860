/*
 * Tracks one unit of server work per thread: a remote method call, a servlet or Info*Engine
 * request, a child of another context, or a pseudo call. Each constructor registers the new
 * context against the current thread in a static map and snapshots thread statistics (CPU,
 * contention, allocation, remote cache, JNDI and JDBC counters). It also fills the log4j MDC and,
 * when configured, raises thread priorities through a linked list. Lookups try a static last-seen
 * cache, then a thread-local cache, then the concurrent map. setThread moves a context to another
 * thread and rebases its start counters, so done-minus-start still measures only this context's
 * work. unregister fires listeners, frees the connection, hands priority on, freezes the final
 * statistics, notifies the monitor and listeners, removes the context from the maps and reverts
 * the MDC; the nested MBean derives its figures from these start and done snapshots.
 */
package wt.method;

import com.infoengine.jmx.ipc.IeCallRegistrar;
import com.infoengine.util.IeContext;
import com.infoengine.util.IeContextId;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectOutput;
import java.lang.management.ThreadInfo;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;
import org.xml.sax.SAXException;

import wt.cache.RemoteCacheServer;
import wt.fc.WTObjectCounter;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.jmx.ConnectionInfo;
import wt.fc.jmx.DatastoreMonitor;
import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.StandardMBean;
import wt.jmx.core.mbeans.Emailer;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.method.jmx.MSStats;
import wt.pds.QueryContext;
import wt.pom.WTConnection;
import wt.servlet.BaseServletState;
import wt.servlet.RequestId;
import wt.servlet.ServletState;
import wt.session.SessionContext;
import wt.session.SimpleSessionAuthenticator;
import wt.session.TransientSessionAuthenticator;
import wt.util.CallInfo;
import wt.util.CallInfoUtil;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * Contains information associated with method execution, specifically
 * <ul>
 * <li>method arguments</li>
 * <li>the executing thread</li>
 * </ul>
 * and manages
 * <ul>
 * <li>a data map</li>
 * <li>database connections</li>
 * </ul>
 **/

public final class MethodContext extends Hashtable<Object,Object> implements MethodLocal.Scope {

    private static final String RESOURCE = methodResource.class.getName();
    /**
     * Supplies the descriptions for the MBean's open types; because it is loaded in a static
     * initializer, a missing bundle makes class initialization fail.
     */
    private static final ResourceBundle RB = ResourceBundle.getBundle(RESOURCE);
    private static final double NANOSECONDS_PER_SECOND = 1000000000.0;
    /**
     * Turns the configured millisecond synchronization threshold into nanoseconds, e.g. a setting
     * of 5 ms becomes 5,000,000 ns.
     */
    private static final long NANOS_PER_MILLI_AS_LONG = 1000000;
    private static final String	CLASSNAME = MethodContext.class.getName();
    /**
     * Passed to LoggingEvent as the fully qualified caller class name, so log4j location
     * information skips the Logger frames when events are built by hand in interrupt.
     */
    private static final String loggerClassname = Logger.class.getName();
    private static final boolean VERBOSE;
    private static final boolean MANAGE_THREAD_PRIORITIES;
    private static final int NUMBER_PRIORITY_THREADS;
    private static final String POM_HANDLER;
    private static final boolean NOT_UNREGISTERED_TRACEBACK;
    private static final long SYNCH_VERBOSE_THRESHOLD_NANOS;
    private static final boolean MONITOR_SYNCH_NANOS;
    private static final boolean eagerlyReleaseInactiveConnections;
    /**
     * Sentinel nodes of a doubly linked list of registered contexts in registration order; they
     * are linked to each other only when thread priorities are managed, and all list changes
     * happen while locked on head.
     */
    private static final MethodContext head;
    private static final MethodContext tail;
    /**
     * Last list node whose thread got a raised priority; the boosted contexts are the first
     * boostedCount nodes after head. Both fields are read and written only while locked on head.
     */
    private static MethodContext lastBoosted;
    private static int boostedCount;

    /**
     * Session context key under which the user name is stored.
     */
    private static final String USER_NAME_KEY = "wt.session.SessionAuthenticator.username";
    /**
     * Not final, unlike the other settings; RemoteCacheCallListener checks it on every completed
     * remote cache call before recording anything.
     */
    static boolean detailedRemoteCacheCallTracking;

    static {
	// Any failure while reading the settings is printed and rethrown as
	// ExceptionInInitializerError, which leaves the class unusable; listener instantiation errors
	// are caught one by one and do not reach this handler.
	try {
	    WTProperties properties = WTProperties.getLocalProperties();
	    VERBOSE = properties.getProperty("wt.method.verboseServer", false);
            MANAGE_THREAD_PRIORITIES = properties.getProperty("wt.method.manageThreadPriorities", false);
            NUMBER_PRIORITY_THREADS = properties.getProperty("wt.method.numberPriorityThreads", 3);
            POM_HANDLER = properties.getProperty("wt.method.pomHandler", "wt.pom.POMHandler");
            NOT_UNREGISTERED_TRACEBACK =
                properties.getProperty("wt.method.notUnregisteredTraceback", false);
            // With the default of -1 the threshold is negative and synchronization timing stays
            // off; a setting of 5 gives 5,000,000 ns, and waits longer than that are logged by
            // doSynchLogging.
            SYNCH_VERBOSE_THRESHOLD_NANOS =
                (long) properties.getProperty("wt.util.synchronizeVerbose", -1) * NANOS_PER_MILLI_AS_LONG;
            eagerlyReleaseInactiveConnections =
                properties.getProperty("wt.method.eagerlyReleaseInactiveConnections", true);
            detailedRemoteCacheCallTracking =
                properties.getProperty("wt.method.detailedRemoteCacheCallTracking", false);
            // Timing of lock waits is switched on only by a positive threshold, so a setting of 0
            // also leaves it off.
            MONITOR_SYNCH_NANOS = SYNCH_VERBOSE_THRESHOLD_NANOS > 0;

            /*
             * Create listeners, if any:
             */
            String prop = properties.getProperty("wt.method.context.listeners");
            // Names are separated by any run of whitespace; a value with leading whitespace yields
            // an empty first element, which the length check in the loop skips.
            String[] names = (prop != null ? prop.split("\\s+") : null);
            if(names == null) {
                listeners = null;
            } else {
                int namesLength = names.length;
                // An empty split result leaves listeners null, the same as an unset property, so
                // unregister can skip notification with a single null check.
                if(namesLength == 0) {
                    listeners = null;
                } else {
                    Logger logger = LogR.getLogger("wt.method.context.listeners");
                    ArrayList list = new ArrayList(namesLength);
                    for(int i = 0; i < namesLength; ++i) {
                        String name = names[i];
                        if(name.length() > 0) {
                            try {
                                // Each class is created through its public no-argument constructor
                                // and must implement Listener; a failure (class not found, bad
                                // constructor, wrong type) is logged and that name is skipped
                                // while the others are still added.
                                list.add((Listener)Class.forName(name).newInstance());
                            } catch(Exception e) {
                                logger.error("Failed to add listener: " + name, e);
                            }
                        }
                    }
                    int size = list.size();
                    // An empty result is stored as null rather than as an empty array, matching
                    // the null check in unregister.
                    listeners = (size > 0 ? (Listener[])list.toArray(new Listener[size]) : null);
                }
            }

            // The sentinels use the private constructor, so they have no id or arguments and are
            // never registered; when priorities are not managed head.next stays null and the list
            // code never runs.
            head = new MethodContext();
            tail = new MethodContext();
            if(MANAGE_THREAD_PRIORITIES) {
                synchronized(head) {
                    head.next = tail;
                    tail.prev = head;
                    lastBoosted = head;
                }
            }
        } catch(Throwable t) {
            System.err.println("Error initializing " + CLASSNAME);
	    t.printStackTrace(System.out);
	    throw new ExceptionInInitializerError(t);
	}

	// Only the server process feeds remote cache call timings into per-context histograms; in
	// other processes remoteCacheCallHistoData is never filled.
	if(RemoteMethodServer.ServerFlag) {
	    RemoteCacheServer.addCallListener(new RemoteCacheCallListener());
	}
    }

    private static final Logger serverLogger = LogR.getLogger("wt.method.server");
    static {
	// The verbose-server setting forces DEBUG on the server logger so the registration and
	// unregistration debug messages appear without separate log configuration.
	if(VERBOSE && !serverLogger.isDebugEnabled()) {
	    serverLogger.setLevel(Level.DEBUG);
	}
    }

    private static final Logger synchLogger = LogR.getLogger("wt.synchronization.waits");
    static {
        // When a synchronization threshold is set, the waits logger is raised to INFO so
        // doSynchLogging output is not filtered out.
        if(MONITOR_SYNCH_NANOS && !synchLogger.isInfoEnabled()) {
            synchLogger.setLevel(Level.INFO);
        }
    }

    /**
     * The start logger receives the MBean at registration at DEBUG; the finish logger receives it
     * at unregistration at the level chosen by the monitor, together with any server exception.
     */
    private static final Logger mbeanStartLogger = LogR.getLogger(CLASSNAME + ".contextMBean.start");
    private static final Logger mbeanFinishLogger = LogR.getLogger(CLASSNAME + ".contextMBean.finish");

    private static final Logger mcSessionContextLogger =
            LogR.getLogger(CLASSNAME + ".sessionContext");
    private static final Logger mcEffectivePrincipalLogger =
            LogR.getLogger(CLASSNAME + ".effectivePrincipal");

    /**
     * Method context's context key for whether registration has occurred (Boolean)
     */
    public static final String REGISTERED = "wt.method.contextRegistered";

    /**
     * WTContext key of the POM handler
     */
    private static final Object POM_HANDLER_KEY = new Object();

    /**
     * Volatile so the unlocked first read in getDefaultPomHandler sees a handler fully built by
     * another thread; creation itself happens under the class lock.
     */
    private static volatile POMHandlerIfc defaultPomHandler;
    /**
     * Thread-to-context map for active contexts. Readers use this map directly; writers go through
     * the synchronized view below so every change is also serialized on that view's monitor.
     */
    private static final ConcurrentHashMap<Thread, MethodContext> concurrentContexts = new ConcurrentHashMap(32, 0.5f);
    /**
     * Synchronized view over the same map; its monitor is the view itself, which also guards
     * totalActiveContextNanos, lastActiveContextChangeNanos and total.
     */
    private static final Map<Thread, MethodContext> contexts = Collections.synchronizedMap(concurrentContexts);

    /**
     * Maps each id to an identity-based set of contexts, since distinct contexts may carry the
     * same id; every access locks on the map itself.
     */
    private static final Map<MethodContextId, Set<MethodContext>> methodIdToContextsMap = new HashMap(32, 0.5f);

    /**
     * Lock object for the active contexts map; it is held while contexts are
     * registered, moved to another thread or unregistered.
     */
    static final Object ACTIVE_CONTEXTS_LOCK_OBJ = contexts;

    /**
     * Readers of <code>concurrentContexts</code> take the read lock; moving a
     * context from one thread to another takes the write lock, so readers never
     * see a context registered under two threads.
     */
    private static final ReentrantReadWriteLock setThreadRWLock = new ReentrantReadWriteLock();
    private static final Lock setThreadReadLock = setThreadRWLock.readLock();
    private static final Lock setThreadWriteLock = setThreadRWLock.writeLock();

    /**
     * Caches the most recently seen context.  A lookup only uses it if its
     * owner thread matches the requesting thread.
     */
    private static MethodContext previous;

    /**
     * Per-thread cache of the most recently seen context; only used if its
     * owner thread still matches the current thread.
     */
    private static final ThreadLocal<MethodContext> threadLocalPrevious = new ThreadLocal();

    /**
     * Count of contexts ever registered; incremented only while locked on contexts, but read
     * without a lock by getTotalCount.
     */
    private static int total;

    /**
     * Taken from the client's arguments when supplied, otherwise newly created; null only for the
     * list sentinels.
     */
    final MethodContextId id;
    MethodContextId parentMethodContextId;
    /**
     * The thread for which this context is currently registered;
     * changes when they are unregistered for one thread and
     * re-registered on another.
     * Can be accessed without locks.
     */
    volatile Thread thread;
    /**
     * -1 until register assigns the owning thread; kept after unregistration so the MBean can
     * still report which thread ran the context.
     */
    volatile long threadId = -1;
    volatile String threadName;

    /**
     * Non-null only for contexts built from a remote call; the MBean uses this to tell RMI calls
     * from other contexts and to pick the start points of its timings.
     */
    final MethodArgs args;
    private final PseudoMethodArgs pseudoArgs;

    private String clientHost;
    private Object authentication;
    /**
     * Created lazily by getMethodLocals; the inheritable map is synchronized because child
     * contexts copy it under its lock from other threads.
     */
    private Map<MethodLocal, MethodLocal.ValueHolder> methodLocalDataMap;
    private Map<MethodLocal, MethodLocal.ValueHolder> inheritableMethodLocalDataMap;
    private Map<Object,Object> localMap;
    IeContext ieContext;
    /**
     * History of Info*Engine context ids, created only when a second non-null Info*Engine context
     * replaces the first; a copy-on-write list lets the MBean read it without locking.
     */
    List<IeContextId> ieContextIds;

    /**
     * Starting counters snapshot in register and rebased in adjustThreadData; the matching done
     * fields stay -1 until unregistration, and the MBean uses live readings while they are
     * negative.
     */
    long start_jndi_calls;
    /**
     * Only modified when unregistering, so can be accessed without locks.
     */
    volatile long jndi_calls = -1;
    long start_jndi_nanos;
    /**
     * Only modified when unregistering, so can be accessed without locks.
     */
    volatile long jndi_elapsed_nanos = -1;
    long start_cache_calls;
    /**
     * Only modified when unregistering, so can be accessed without locks.
     */
    volatile long cache_calls = -1;
    long start_cache_nanos;
    /**
     * Only modified when unregistering, so can be accessed without locks.
     */
    volatile long cache_elapsed_nanos = -1;
    /**
     * Per-context remote cache histogram keyed "server.operation", each value holding {call count,
     * elapsed nanoseconds}; created lazily by RemoteCacheCallListener.
     */
    ConcurrentHashMap<String,long[]> remoteCacheCallHistoData;
    /**
     * Cloned snapshot of the thread's datastore counters at registration; JDBC figures are the end
     * snapshot (or the live value) minus this.
     */
    ConnectionInfo start_connection_info;
    /**
     * Only modified when unregistering, so can be accessed without locks.
     */
    volatile ConnectionInfo end_connection_info;

    private ObjectOutput resultOutputStream;

    private POMHandlerIfc pomHandler;
    private WTConnection connection;
    /**
     * Every database session id seen on a connection assigned to this context, kept even after the
     * connection is freed, for the MBean's session list.
     */
    private final Set<Object> dbSessionIds = Collections.synchronizedSet(MBeanUtilities.newHashSet(1, 0.75f));

    private PropertyChangeSupport changeSupport;

    private String accessLogDetail;

    /**
     * Links in the priority list, guarded by head; unregister nulls them so a second unlink
     * attempt is skipped.
     */
    private MethodContext prev;
    private MethodContext next;
    /**
     * Built at registration only when tracebacks are enabled, so a context found later on a dead
     * thread, or clobbered by a new registration, can report where it was registered.
     */
    private Exception registerTraceback;

    /**
     * Copy of the thread's MDC taken before this context's entries were added; cleanupMDC reverts
     * to it so the thread's prior logging context is restored.
     */
    private Map prevMDCMap;
    private Hashtable mdc;

    /**
     * Read by the MBean to report the redirect phases of a remote call.
     */
    volatile boolean redirecting;

    Throwable server_exception;

    /**
     * The *_set flags distinguish an unset timestamp from a nanoTime value that happens to be zero
     * or negative, since nanoTime has an arbitrary origin.
     */
    long register_millis;
    long register_nanos;
    boolean register_nanos_set;
    long startActiveNanos;
    /**
     * Only modified when unregistering, so can be accessed without locks.
     */
    long endActiveNanos;
    long registerCpuNanos;
    long registerUserNanos;
    boolean registerCpuTimesCaptured;
    /**
     * -1 means the process CPU time was not sampled at registration, and the MBean then reports
     * zero process CPU.
     */
    long registerProcessCpuNanos = -1;
    long execution_start_nanos;
    boolean execution_start_nanos_set;
    long marshaling_start_nanos;
    boolean marshaling_start_nanos_set;

    /**
     * Only modified when unregistering, so can be accessed without locks.
     */
    long done_nanos;
    /**
     * Set during unregistration before listeners run; from then on the MBean uses the frozen done
     * values and getIncompleteContexts leaves this context out.
     */
    volatile boolean completed;

    /**
     * Only modified when unregistering, so can be accessed without locks.
     */
    long doneTimeCpuNanos;
    /**
     * Only modified when unregistering, so can be accessed without locks.
     */
    long doneTimeUserNanos;
    /**
     * Only modified when unregistering, so can be accessed without locks.
     */
    long doneProcessCpuNanos = -1;
    /**
     * Value of <code>doneProcessCpuNanos</code> when process CPU time is not monitored.
     */
    private static final long DONE_PROCESS_CPU_TIME_DISABLED = -2;

    long startWaitedMillis;
    long startBlockedMillis;
    /**
     * Contention times are captured only when the JVM supports and enables contention monitoring,
     * while counts are always captured; either flag is cleared when thread information vanishes.
     */
    boolean startContentionTimesCaptured;
    long doneWaitedMillis;
    long doneBlockedMillis;

    long startWaitedCount;
    long startBlockedCount;
    boolean startContentionCountsCaptured;
    long doneWaitedCount;
    long doneBlockedCount;

    /**
     * Negative when per-thread allocation is not measurable, in which case
     * startBytesAllocatedCaptured stays false and the MBean reports -1.
     */
    long startBytesAllocated;
    boolean startBytesAllocatedCaptured;
    long doneBytesAllocated;

    /**
     * This stores the total of <code>(number of JVM active
     * contexts)*(number of elapsed nanoseconds)</code> since JVM startup.
     * Always accessed/changed by locking on <code>contexts</code>,
     * so no need to make volatile.
     */
    static long totalActiveContextNanos;

    /**
     * Integral value at registration; the MBean's average of active contexts divides the growth of
     * the integral since then by the elapsed active time.
     */
    long registerTotalActiveContextNanos;
    /**
     * Only modified when unregistering, so can be accessed without locks.
     */
    long doneTotalActiveContextNanos;

    /**
     * The last System.nanoTime() when <code>totalActiveContextNanos</code> was
     * updated.
     * Always accessed/changed by locking on <code>contexts</code>,
     * so no need to make volatile.
     */
    static long lastActiveContextChangeNanos = System.nanoTime();

    /**
     * Only inspected by the MBean to report the result's class.
     */
    Object result;
    Object servletRequestId;
    String remoteAddr;
    private Object sessionContext;
    private Object effectivePrincipal;
    private volatile WTObjectCounter wtObjectCounter;
    private volatile long resultSetArea;
    /**
     * Enforced unless turned off through setAccessEnforced, usually by AccessControlByPass.
     */
    private boolean accessEnforced = true;
    /**
     * Holds the lock types that are not enforced; a type not in the set is enforced.
     */
    private Set<AdministrativeLockType> disabledAdminLockTypes = new HashSet(1);
    /**
     * Nesting count: audit is enabled only while the count is zero or less.
     */
    private long disableNotAuthorizedAuditCount;

    /**
     * Set by interrupt and never cleared, so it stays true for the rest of the context even after
     * the thread's own interrupt flag is reset.
     */
    private volatile boolean interrupted;
    /**
     * In many cases, this pre-calculated user name is more useful than the
     * session context.
     */
    private String userName;

    /**
     * Created in every constructor before registration, so register can log it and the monitor can
     * see it immediately.
     */
    public final MethodContextMBean mbean;
    public Level contextLogLevel;

    /**
     * Listeners notified when a context completes; configured by
     * wt.method.context.listeners.
     */
    private static Listener[] listeners;

    /**
     * Read into a local variable before every use because it can be replaced at any time through
     * setMonitor.
     */
    static MethodContextMonitor monitor;

    /**
     * Creates the head/tail header/footer objects for linked-list used in
     * thread priority management.
     **/
    private MethodContext() {
	super(1, 0.5f);
	args = null;
	pseudoArgs = null;
	id = null;
        mbean = MBean.newMBean(this);
    }

    MethodContext(MethodArgs args) throws ServerNotActiveException {
	// Constructor for remote calls; getClientHost throws ServerNotActiveException when the current
	// thread is not serving an RMI call, so the context is never built outside one.
	super(INITIAL_HASHTABLE_SIZE, HASHTABLE_LOAD_FACTOR);
	this.args = args;
	pseudoArgs = null;
	// Reusing the client-supplied id lets a call keep the same context id across processes.
	id = determineMethodContextId(args);
        mbean = MBean.newMBean(this);
	String clientHost = UnicastRemoteObject.getClientHost();
	// A null host is stored as an empty string so later MDC and MBean output never shows null for
	// it.
	if (clientHost == null) {
	    clientHost = "";
	}
	this.clientHost = clientHost;
	if (serverLogger.isDebugEnabled()) {
	    serverLogger.debug("Registering context " + Thread.currentThread().getName() + ", host = " + clientHost);
	}
	// Registration comes last because register reads args and clientHost for the MDC and the user
	// name.
	register();
    }

    /**
     * Construct method context with information from client.
     **/
    public MethodContext(String clientHost, Object authentication) {
	super(INITIAL_HASHTABLE_SIZE, HASHTABLE_LOAD_FACTOR);
	this.args = null;
	pseudoArgs = null;
	id = determineMethodContextId(null);
        mbean = MBean.newMBean(this);
	this.clientHost = clientHost;
	this.authentication = authentication;
        // Request id and remote address are taken from the current thread's servlet state before
        // registration, so request lookups and the MBean see them from the start.
        servletRequestId = BaseServletState.getServletRequestId();
        remoteAddr = BaseServletState.getRemoteAddr();
	register();
    }

    /**
     * Constructs method context for an Info*Engine context; the client host
     * is taken from that context.
     */
    public MethodContext(IeContext ieContext) {
	super(INITIAL_HASHTABLE_SIZE, HASHTABLE_LOAD_FACTOR);
	this.args = null;
	pseudoArgs = null;
	id = determineMethodContextId(null);
        mbean = MBean.newMBean(this);
        // Assigning the Info*Engine context before registration makes its client the host that
        // register and the MDC use.
        setIeContext(ieContext);
	register();
    }

    /**
     * Constructs method context with information from another method context.
     * The <code>parentMethodContext</code> and <code>sessionContext</code> fields
     * are copied to this object and the current thread.
     * In addition, inheritable method-local data is copied from
     * <code>parentMethodContext</code>.
     **/
    public MethodContext(MethodContext parentMethodContext) {
	// Delegates with install-context set up and the parent's own session context.
	this(parentMethodContext, true, parentMethodContext.sessionContext);
    }

    /**
     * Constructs method context with information from another method context.
     **/
    public MethodContext(MethodContext parentMethodContext, boolean setupInstallContext,
			 Object sessionContext) {
	super(INITIAL_HASHTABLE_SIZE, HASHTABLE_LOAD_FACTOR);
	this.args = null;
	pseudoArgs = null;
	id = determineMethodContextId(null);
        mbean = MBean.newMBean(this);
	// Parent id, request id and address are copied before registration; the session is set after
	// register because setSessionContext only updates the MDC when the context already belongs to
	// the current thread.
	setParentMethodContextGeneral(parentMethodContext);
	clientHost = parentMethodContext.clientHost;
	authentication = parentMethodContext.getAuthentication();
	register();
	if(setupInstallContext) {
	    setSessionContext(sessionContext);
	}
	// Must follow register, which makes this context the current thread's, since
	// setParentMethodContextCurrentThread rejects any other thread.
	setParentMethodContextCurrentThread(parentMethodContext);
    }

    /**
     * Returns the id carried in the arguments when present, otherwise a new one; e.g. a redirected
     * call whose arguments already hold an id keeps it.
     */
    private static MethodContextId determineMethodContextId(MethodArgs args) {
	return ((args != null) && (args.methodContextId != null)
		? (MethodContextId) args.methodContextId
		: MethodContextId.newMethodContextId());
    }


    /**
     * Sets the parent method context.
     * This context must be the one for the current thread.
     */
    public void setParentMethodContext(MethodContext parentMethodContext) {
        // General copying first, then the thread-bound part; the second step throws unless this
        // context belongs to the current thread.
        setParentMethodContextGeneral(parentMethodContext);
        setParentMethodContextCurrentThread(parentMethodContext);
    }

    private void setParentMethodContextGeneral(MethodContext parentMethodContext) {
        if(parentMethodContext == null) {
            // A null parent is rejected up front rather than failing later on a field access.
            throw new NullPointerException("setParentMethodContext{} called with null parentMethodContext");
        }
	parentMethodContextId = parentMethodContext.getId();
        // Cast to the concrete MBean to reach getServletRequestIdObj, which resolves the id from
        // the parent's Info*Engine context, its own field or its arguments, in that order.
        final MBean mb = (MBean)parentMethodContext.mbean;
        servletRequestId = mb.getServletRequestIdObj();
        remoteAddr = parentMethodContext.mbean.getRemoteAddr();
    }

    /**
     * Puts the parent's id, servlet request id and remote address into the
     * current thread's state and copies the parent's inheritable method-local
     * data that this context does not already have.
     */
    private void setParentMethodContextCurrentThread(MethodContext parentMethodContext) {
        final Thread currentThread = Thread.currentThread();
        // Servlet state and the MDC are per-thread, so applying them from another thread would
        // touch the wrong thread.
        if(currentThread != thread) { // same as if(!isForCurrentThread()) { ...
            throw new RuntimeException("setParentMethodContext{} called from wrong "
                                       + "thread for method context " + getId());
        }
	MDC.put("parentMethodContextId", parentMethodContextId);

        /*
         * Only a RequestId (or null) is passed on to the servlet state.
         */
        if(servletRequestId == null || (servletRequestId instanceof RequestId)) {
            ServletState.setServletRequestId((RequestId)servletRequestId);
        }
        ServletState.setRemoteAddr(servletRequestId != null ? remoteAddr : null);

        final Map inheritableMap = parentMethodContext.inheritableMethodLocalDataMap;
	if(inheritableMap != null) {
            Map entriesMap;
            // The parent's map is copied under its own lock, then iterated outside it so the
            // parent can keep changing its values meanwhile.
            synchronized(inheritableMap) {
                entriesMap = new HashMap(inheritableMap);
            }
            // When the child has no inheritable map yet, every parent entry is copied; otherwise
            // entries the child already holds are kept and the skip is logged at debug.
            final boolean initialAssignment = (inheritableMethodLocalDataMap == null);
            if(initialAssignment) {
                inheritableMethodLocalDataMap = newInheritableMethodLocalDataMap();
            }
            final boolean debug = serverLogger.isDebugEnabled();
            Iterator it = entriesMap.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                final MethodLocal inheritable = (MethodLocal)entry.getKey();
                if(!initialAssignment && inheritableMethodLocalDataMap.containsKey(inheritable)) {
                    if(debug) {
                        serverLogger.debug("Inheritable method local not being inherited "
                                           + "as child already has value: " + inheritable,
                                           new IllegalStateException());
                    }
                    continue;
                }
                // Each inherited value goes through the local's childValue and into a fresh
                // ValueHolder, so later changes in the child do not touch the parent's holder.
                final Object value =
                    inheritable.childValue(((MethodLocal.ValueHolder)entry.getValue()).value);
                inheritableMethodLocalDataMap.put(inheritable,
                                                  new MethodLocal.ValueHolder(value));
            }
	}
    }

    public MethodContextId getParentMethodContextId() {
	return parentMethodContextId;
    }

    /**
     * Method used to assign internal IeContext.
     */
    private void setIeContext(IeContext ieContext) {
        // Keeps a history once one non-null context replaces another: assigning A then B gives [A,
        // B], and a later C gives [A, B, C]; a single assignment leaves the list null.
        if(this.ieContext != null && ieContext != null) {
            if(ieContextIds == null) {
                ieContextIds = new CopyOnWriteArrayList();
                ieContextIds.add(this.ieContext.getId());
            }
            ieContextIds.add(ieContext.getId());
        }
	this.ieContext = ieContext;
        if(ieContext != null) {
            // The Info*Engine client replaces any earlier client host.
            clientHost = ieContext.getClient();
        }
    }

    /**
     * Constructs method context with information from a <code>PseudoMethodArgs</code>.
     */
    public MethodContext(PseudoMethodArgs pseudoArgs) {
	super(INITIAL_HASHTABLE_SIZE, HASHTABLE_LOAD_FACTOR);
	args = null;
	// The pseudo arguments supply the target, host and user that the MDC, the MBean and
	// getUserName report.
	this.pseudoArgs = pseudoArgs;
	id = determineMethodContextId(null);
        mbean = MBean.newMBean(this);
        register();
    }

    /**
     * Returns the method contexts currently registered to a thread.
     */
    static MethodContext[] getContexts() {
	// The read lock keeps out setThread's move, so the snapshot never holds one context under two
	// threads; the empty array argument lets toArray allocate one of the right size.
	setThreadReadLock.lock();
	try {
	    return concurrentContexts.values().toArray(emptyMethodContextArray);
	} finally {
	    setThreadReadLock.unlock();
	}
    }

    /**
     * Get a Collection of method contexts registered in the current native process
     * that have not yet completed.
     * @return Collection of MethodContext instances
     * @see #getContexts
     */
    static Collection<MethodContext> getIncompleteContexts() {
	// Sized from a size read outside the lock, which only affects initial capacity.
	ArrayList<MethodContext> list = new ArrayList(concurrentContexts.size());
	setThreadReadLock.lock();
	try {
            final Iterator contextsIter = concurrentContexts.values().iterator();
            while(contextsIter.hasNext()) {
                MethodContext hashtableMethodContext = (MethodContext)contextsIter.next();
                // Contexts that have set completed but are still finishing unregistration are left
                // out.
                if(!hashtableMethodContext.completed) {
                    list.add(hashtableMethodContext);
                }
	    }
	    return list;
	} finally {
	    setThreadReadLock.unlock();
	}
    }

    private void register() {
        final Thread t = Thread.currentThread();
	// The thread is assigned first because validateRegistration, the MDC setup and
	// isForCurrentThread all depend on it.
	thread = t;
        final long tId = t.getId();
        threadId = tId;
        threadName = t.getName();

        validateRegistration();
        // false: the session context field is not consulted here because in the child constructor
        // it is set only after registration.
        userName = computeUserName(false);

        // The MDC is set up before statistics are taken so anything logged during the rest of
        // registration already carries the context id.
        initMDC();
        WTObjectCounter.resetWTObjectCounter(t);
        startBytesAllocated = MBeanUtilities.getThreadAllocatedBytes(tId);
        // A negative reading means allocation tracking is unavailable, and the flag keeps later
        // code from subtracting from it.
        startBytesAllocatedCaptured = (startBytesAllocated >= 0);

	start_cache_calls = RemoteCacheServer.callRegistrar.getCallsForThread();
	start_cache_nanos = RemoteCacheServer.callRegistrar.getElapsedNanosForThread();
        start_jndi_calls = IeCallRegistrar.getJNDICallsForThread();
        start_jndi_nanos = IeCallRegistrar.getElapsedJNDINanosForThread();
        // Cloned so later updates to the thread's live connection info do not change this starting
        // snapshot.
        start_connection_info = (ConnectionInfo)DatastoreMonitor.getCurrentThreadConnectionInfo().clone();

        // Waited and blocked times need contention monitoring, but counts are always available
        // from ThreadInfo, hence the split capture.
        final ThreadInfo ti = MBeanUtilities.THREAD_MBEAN.getThreadInfo(tId);
        if(MBeanUtilities.THREAD_CONTENTION_MONITORING_SUPPORTED
           && MBeanUtilities.THREAD_MBEAN.isThreadContentionMonitoringEnabled()) {
            startWaitedMillis = ti.getWaitedTime();
            startBlockedMillis = ti.getBlockedTime();
            startContentionTimesCaptured = true;
        }
        startWaitedCount = ti.getWaitedCount();
        startBlockedCount = ti.getBlockedCount();
        startContentionCountsCaptured = true;

	register_millis = System.currentTimeMillis();
	long registerNanoSample = System.nanoTime();
	register_nanos = registerNanoSample;
	register_nanos_set = true;
        // The context is findable by id before it appears in the thread map.
        addContextToIdMap();

	synchronized(contexts) {
            if(MONITOR_SYNCH_NANOS) {
                doSynchLogging(registerNanoSample, "SYNCH_VERBOSE: took some time to register MethodContext");
            }
            // Brings the integral up to date with the count before this context is added; e.g. 3
            // contexts for 2,000,000 ns since the last change add 6,000,000. If another thread
            // already recorded a later sample, that sample is used instead so the start never
            // precedes the last change.
            long lastNanos = lastActiveContextChangeNanos;
            if(registerNanoSample > lastNanos) {
                int origSize = contexts.size();
                totalActiveContextNanos +=
                    (origSize*(registerNanoSample-lastNanos));
                lastActiveContextChangeNanos = registerNanoSample;
            } else {
                registerNanoSample = lastNanos;
            }
            // Integral and time at registration, the baseline for getAverageActiveContexts.
            registerTotalActiveContextNanos = totalActiveContextNanos;
            startActiveNanos = registerNanoSample;
	    contexts.put(t, this);
	    total++;
	    final MethodContextMonitor syncMonitor = monitor;
	    if (syncMonitor != null) {
		syncMonitor.activeContextsIncreased(contexts.size());
	    }
	}
	// Seeds both lookup caches so the next getContext on this thread returns without consulting
	// the map.
	previous = this;
	threadLocalPrevious.set(this);

        final MethodContextMonitor mcMonitor = monitor;
        final boolean hasMonitor = (mcMonitor != null);
        notifyDynaTraceOfContextRegistration(mbean, userName);
	mbeanStartLogger.debug(mbean);
	if (hasMonitor) {
	    mcMonitor.registerContext(this);
	}

        // Process CPU is sampled here only for contexts without remote-call arguments and only
        // when a monitor asks for it; for remote calls the MBean uses the arguments'
        // marshaling-start sample.
        final boolean methodContextHasNoArgs = (args == null);
        if(methodContextHasNoArgs && hasMonitor) {
            if(mcMonitor.processCpuTimeMonitoringEnabled) {
                registerProcessCpuNanos = MBeanUtilities.getProcessCpuTime();
            }
        }

        // Thread CPU time is captured here unless the remote-call arguments already captured it at
        // marshaling start.
        if((methodContextHasNoArgs || !args.cpuTimesCaptured) &&
           MBeanUtilities.CURRENT_THREAD_CPU_TIME_SUPPORTED
           && MBeanUtilities.isThreadCpuTimeEnabled())
        {
            registerCpuNanos = MBeanUtilities.THREAD_MBEAN.getCurrentThreadCpuTime();
            registerUserNanos = MBeanUtilities.THREAD_MBEAN.getCurrentThreadUserTime();
            registerCpuTimesCaptured = true;
        }

	// Appends this context at the tail. The first context in the list gets MAX_PRIORITY and the
	// next ones get NORM_PRIORITY + 1 until NUMBER_PRIORITY_THREADS are boosted; e.g. with 3, the
	// first three threads get 10, 6 and 6 and the fourth keeps its priority.
	if (MANAGE_THREAD_PRIORITIES) {
            registerNanoSample = (MONITOR_SYNCH_NANOS ? System.nanoTime() : -1);
	    synchronized(head) {
                if(MONITOR_SYNCH_NANOS) {
                    doSynchLogging(registerNanoSample, "SYNCH_VERBOSE: took some time to manage thread priorities upon MethodContext registration");
                }
		prev = tail.prev;
		next = tail;
		tail.prev.next = this;
		tail.prev = this;
		if (head.next == this) {
		    lastBoosted = this;
                    boostedCount = 1;
                    t.setPriority(Thread.MAX_PRIORITY);
		} else if (boostedCount < NUMBER_PRIORITY_THREADS) {
		    lastBoosted = this;
		    boostedCount++;
                    t.setPriority(Thread.NORM_PRIORITY + 1);
		}
	    }
	}

	// Building the traceback captures a stack, so it happens only when configured or when the
	// server logger is at ALL.
	if(NOT_UNREGISTERED_TRACEBACK || serverLogger.isEnabledFor(Level.ALL)) {
	    registerTraceback =
		new IllegalStateException("Dead context never unregistered; registered at:");
	}
    }

    /**
     * Only when WARN is enabled; the map is consulted only at level ALL, otherwise just the two
     * caches, so a stale cache entry can also be reported.
     */
    private void validateRegistration() {
        if(serverLogger.isEnabledFor(Level.WARN)) {
            final MethodContext existingMC = getContext(thread, serverLogger.isEnabledFor(Level.ALL));
            if(existingMC != null && existingMC != this) {
                final Throwable e = new IllegalStateException("Method context registered on top of existing method context");
                final Throwable r = existingMC.registerTraceback;
                if(r != null) {
                    // The earlier registration's trace, if recorded, is attached so the warning
                    // shows where both contexts came from.
                    e.addSuppressed(r);
                }
                serverLogger.warn("Registration of method context, " + id + ", is clobbering other method context, " + existingMC.id, e);
            }
        }
    }

    /**
     * Intentionally does nothing.
     */
    private static void notifyDynaTraceOfContextRegistration(MethodContextMBean mbean,
			   String userName) {
    }

    private void initMDC() {
	// Remembers the thread's MDC table and a copy of it, which cleanupMDC uses to revert.
	mdc = MDC.getContext();
	prevMDCMap = Log4jUtilities.getMDCCopy(mdc);
	if (id != null) {
	    MDC.put("methodContextId", id);
	} else {
	    MDC.remove("methodContextId");
	}
	if (args != null) {
            Log4jUtilities.putStringInMDC("contextType", "Method-Server-RMI-Call");
            // The table is fetched again after the first put, which creates it when the thread had
            // none.
            mdc = MDC.getContext();
            Log4jUtilities.putStringInMDC("contextLabel",
                                          args.targetClass + '.' + args.targetMethod, mdc);
            // The remote call's request id and address become the thread's servlet state; the
            // client host is logged only when the call carries no servlet address.
            ServletState.setServletRequestId((RequestId)args.servletRequestId);
	    ServletState.setRemoteAddr(args.servletRemoteAddr);
            if(args.servletRemoteAddr == null) {
                Log4jUtilities.putStringInMDC("clientAddr", clientHost, mdc);
            }
            if(id != null) {
                /*
                 * Marks the MDC as belonging to a remote method call.
                 */
                mdc.put("remoteCallId", id);
            }
        } else if (pseudoArgs != null) {
            Log4jUtilities.putStringInMDC("contextType", "Method-Context-With-PseudoArgs");
            mdc = MDC.getContext();
            Log4jUtilities.putStringInMDC("contextLabel",
                                          pseudoArgs.getTargetClass() + '.' + pseudoArgs.getTargetMethod(),
                                          mdc);
            Log4jUtilities.putStringInMDC("clientAddr", pseudoArgs.getClientHost(), mdc);
        }
        // User and detail are added for every kind of context, followed by the session and
        // effective-principal entries.
        Log4jUtilities.putStringInMDC("user", getUserName());
        Log4jUtilities.putStringInMDC("methodContextDetail", accessLogDetail);
        SessionContext.updateMDCForSessionMcIsCurrent(this);
        SessionContext.updateMDCForEffectivePrincipal(this);

        /*
         * Make sure mdc refers to the current MDC table.
         */
        if (mdc == null) {
            mdc = MDC.getContext();
	}
    }

    private void cleanupMDC() {
	// Reverts the MDC to the copy taken in initMDC; both references are dropped so a later call
	// has nothing to revert.
	Log4jUtilities.revertMDC(prevMDCMap, mdc);
	prevMDCMap = null;
	mdc = null;
    }

    public void unregister(Throwable exception) {
        // Records the exception only when none is recorded yet, so the first failure wins.
        setExceptionIfUnset(exception);
        unregister();
    }

    /**
     * Unregisters this context from its thread and records its final statistics.
     */
    public synchronized void unregister() {
	final Thread tOld = thread;
	if(tOld == null) {
	    return;		// Already unregistered.
	}
	if (args != null && serverLogger.isDebugEnabled()) {
	    serverLogger.debug("Unregistering context " + tOld.getName());
	}

	final Thread t = Thread.currentThread();
	// Unregistration may run on another thread, as in unregisterDeadContexts; ownership decides
	// how CPU time is read and whether the calling thread's MDC and statistics are updated.
	boolean unregisteringThreadOwnsContext = (tOld == t);
	boolean mdcRestoredAfterThread = false;

	/*
	 * Notify ChangeListener of the change to false for REGISTERED.
	 * Also free up connection.
	 */
	try {
	    try {
		// When listeners or a connection are present and the caller is not the owner, the context
		// is moved onto the caller thread for the notification and connection release, then the
		// caller's own context, if any, is moved back.
		if(changeSupport != null || connection != null) {
		    MethodContext mcAfterT = null;
		    if (!unregisteringThreadOwnsContext) {
			mcAfterT = concurrentContexts.get(t);
			setThread(t);
		    }
		    try {
			try {
			    if(changeSupport != null) {
				// Listeners see the REGISTERED key change from true to false.
				changeSupport.firePropertyChange(REGISTERED, Boolean.TRUE, Boolean.FALSE);
			    }
			} finally {
			    // In a finally block so the connection is released even if a property listener
			    // throws.
			    if(connection != null) {
				freeConnection();
			    }
			}
		    } finally {
			if (mcAfterT != null) {
			    mcAfterT.setThread(t);
			    // The caller's own context now owns the thread's MDC again, so this context drops
			    // its table reference.
			    mdc = null;
			    mdcRestoredAfterThread = true;
			}
		    }
		}
	    } finally {
		/*
		 * Unregister the context from the thread priority
		 * linked-list, and if needed, reassign priority to another
		 * context.
		 */
		if (MANAGE_THREAD_PRIORITIES) {
                    // Priority handover while locked on head. E.g. with 3 boosted, list A(10),
                    // B(6), C(6), D(5): removing A gives B priority 10, lowers the count to 2, and
                    // since D follows lastBoosted C, D becomes lastBoosted with 6. Removing the
                    // lastBoosted node instead passes its priority to its successor, or shrinks
                    // the count when it is last.
                    final long sampleNanos = (MONITOR_SYNCH_NANOS ? System.nanoTime() : -1);
		    synchronized(head) {
                        if(MONITOR_SYNCH_NANOS) {
                            doSynchLogging(sampleNanos, "SYNCH_VERBOSE: took some time to manage thread priorities during MethodContext.unregister()");
                        }
			final MethodContext mNext = next;
                        if(mNext != null) {
                            final MethodContext mPrev = prev;
                            int priority = tOld.getPriority();
                            // Only a boosted thread, whose priority is above NORM_PRIORITY,
                            // triggers handover; an unboosted context is just unlinked.
                            if (priority > Thread.NORM_PRIORITY) {
                                // The first unboosted node, skipping this context, is the next
                                // candidate to fill a freed boost slot.
                                MethodContext newBoosted = lastBoosted.next;
                                if(this == newBoosted) {
                                    newBoosted = mNext;
                                }
                                if(this == lastBoosted) {
                                    if(mNext != tail) {
                                        lastBoosted = mNext;
                                        setPriority(mNext.thread, priority);
                                    } else {
                                        boostedCount--;
                                        lastBoosted = mPrev;
                                    }
                                } else {
                                    if(head.next == this) {
                                        setPriority(mNext.thread, Thread.MAX_PRIORITY);
                                    }
                                    boostedCount--;
                                }
                                if(boostedCount < NUMBER_PRIORITY_THREADS && newBoosted != tail) {
                                    lastBoosted = newBoosted;
                                    boostedCount++;
                                    setPriority(newBoosted.thread, Thread.NORM_PRIORITY + 1);
                                }
                                // The old thread goes back to normal priority before the context
                                // leaves the list.
                                setPriority(tOld, Thread.NORM_PRIORITY);
                            }
                            // Unlinks the node and clears its links so a later pass finds next
                            // null and skips the list work.
                            mPrev.next = mNext;
                            mNext.prev = mPrev;
                            prev = null;
                            next = null;
                        }
		    }
		}
	    }
	} finally {
            /*
             * Clear the interrupted flag of the current thread.
             */
            Thread.interrupted();

            /*
             * Set fields that have to do with thead's JMX statistics.
             */
            final long threadIdTemp = threadId;
            // The current thread's CPU time and another thread's need separate JVM support; when
            // unsupported or disabled, -1 is stored and the MBean then reports zero.
            if(unregisteringThreadOwnsContext
               ? MBeanUtilities.CURRENT_THREAD_CPU_TIME_SUPPORTED
               : MBeanUtilities.NON_CURRENT_THREAD_CPU_TIME_SUPPORTED)
            {
                if(MBeanUtilities.isThreadCpuTimeEnabled()) {
                    if(unregisteringThreadOwnsContext) {
                        doneTimeCpuNanos = MBeanUtilities.THREAD_MBEAN.getCurrentThreadCpuTime();
                        doneTimeUserNanos = MBeanUtilities.THREAD_MBEAN.getCurrentThreadUserTime();
                    } else {
                        doneTimeCpuNanos = MBeanUtilities.THREAD_MBEAN.getThreadCpuTime(threadIdTemp);
                        doneTimeUserNanos = MBeanUtilities.THREAD_MBEAN.getThreadUserTime(threadIdTemp);
                    }
                } else {
                    doneTimeCpuNanos = -1L;
                    doneTimeUserNanos = -1L;
                }
            } else {
                doneTimeCpuNanos = -1L;
                doneTimeUserNanos = -1L;
            }
            final MethodContextMonitor monitorTemp = monitor;
            final boolean hasMonitor = (monitorTemp != null);
            // -2 marks process CPU monitoring as off at completion, which the MBean reports as
            // zero.
            doneProcessCpuNanos =
                hasMonitor && monitorTemp.processCpuTimeMonitoringEnabled
                ? MBeanUtilities.getProcessCpuTime()
                : DONE_PROCESS_CPU_TIME_DISABLED;
            long sampleNanos = System.nanoTime();
            done_nanos = sampleNanos;
            long doneActiveNanos;
            // Same integral update as in register, done while this context is still counted so its
            // final interval is included.
            synchronized(contexts) {
                long lastNanos = lastActiveContextChangeNanos;
                if(sampleNanos > lastNanos) {
                    int origSize = contexts.size();
                    totalActiveContextNanos +=
                        (origSize*(sampleNanos-lastNanos));
                    lastActiveContextChangeNanos = sampleNanos;
                } else {
                    sampleNanos = lastNanos;
                }
                doneActiveNanos = totalActiveContextNanos;
            }
            doneTotalActiveContextNanos = doneActiveNanos;
            endActiveNanos = sampleNanos;
            final ThreadInfo ti = MBeanUtilities.THREAD_MBEAN.getThreadInfo(threadIdTemp);
            // A null ThreadInfo means the thread has ended; contention figures are then marked
            // uncaptured and reported as zero.
            if(ti != null) {
                if(MBeanUtilities.THREAD_CONTENTION_MONITORING_SUPPORTED
                   && MBeanUtilities.THREAD_MBEAN.isThreadContentionMonitoringEnabled()) {
                    doneWaitedMillis = ti.getWaitedTime();
                    doneBlockedMillis = ti.getBlockedTime();
                } else {
                    doneWaitedMillis = -1L;
                    doneBlockedMillis = -1L;
                }
                doneWaitedCount = ti.getWaitedCount();
                doneBlockedCount = ti.getBlockedCount();
            } else {
                startContentionTimesCaptured = false;
                startContentionCountsCaptured = false;
            }

	    // Final deltas from the original thread's registries; once these are zero or more, the
	    // MBean reports them instead of live readings.
	    cache_calls = RemoteCacheServer.callRegistrar.getCallsForThread(tOld) - start_cache_calls;
	    cache_elapsed_nanos =
		RemoteCacheServer.callRegistrar.getElapsedNanosForThread(tOld) - start_cache_nanos;
            jndi_calls = IeCallRegistrar.getJNDICallsForThread(tOld) - start_jndi_calls;
            jndi_elapsed_nanos =
                IeCallRegistrar.getElapsedJNDINanosForThread(tOld) - start_jndi_nanos;
            // Taken from the calling thread's datastore info and cloned so it stays fixed.
            end_connection_info =
                (ConnectionInfo)DatastoreMonitor.getCurrentThreadConnectionInfo().clone();
            doneBytesAllocated =
                (startBytesAllocatedCaptured
                 ? MBeanUtilities.getThreadAllocatedBytes(threadIdTemp)
                 : -1);
            // Set before the monitor and listeners run, so they see the frozen statistics and the
            // context no longer counts as incomplete.
            completed = true;
	    final String authz = getUserName();
            // Only the owning thread's MDC and per-thread server statistics are updated; a foreign
            // caller would otherwise attribute this work to itself.
            if (unregisteringThreadOwnsContext) {
                Log4jUtilities.putStringInMDC("user", authz);

                /*
                 * Accumulate the data of this thread that has been collected during
                 * the method context.
                 */
                final MBean mb = (MBean)mbean;
                MSStats.DataForThread mtStats = new MSStats.DataForThread();
                mtStats.jdbcCalls = mb.getJDBCQueryCalls();
                mtStats.jdbcNanos = mb.getJDBCElapsedNanos();
                mtStats.jndiCalls = mb.getJNDICalls();
                mtStats.jndiNanos = mb.getElapsedJNDINanos();
                MSStats.addToData(mtStats);
            }

	    // Remembers whether a connection existed before the monitor and listeners run, so a
	    // connection they open for this context is released afterwards.
	    boolean mcConnectionUnowned = (connection == null);
	    try {
		// The monitor records the completed context and chooses the log level; without one a
		// default level is computed from the context.
		Level level =
                    hasMonitor
                    ? monitorTemp.contextCompleted(this)
                    : MethodContextMonitor.getAppropLogLevel(this);
		mbeanFinishLogger.log(level, mbean, server_exception);
                // An exception from a listener propagates out of the loop, so later listeners are
                // not called for this context.
                if(listeners != null) {
                    final Listener[] listenerArray = listeners; // prevent assignment to different array from affecting our iteration
                    final int len = listenerArray.length;
                    for(int i = 0; i < len; i++) {
                        listenerArray[i].contextCompleted(this);
                    }
                }
	    } finally {
		if (mcConnectionUnowned && connection != null) {
		    freeConnection();
		}
	    }
            // The second removal covers a context that was moved to the caller's thread for
            // notification and not moved back; it removes only a mapping that still points at this
            // context.
            contexts.remove(tOld);
            contexts.remove(thread, this);
            removeContextFromIdMap();

	    if (unregisteringThreadOwnsContext) {
		// The thread-local cache is cleared only for the owner because it belongs to the calling
		// thread; the static cache is cleared only if it points here.
		threadLocalPrevious.set(null);
	    }
	    if (this == previous) {
		previous = null;
	    }
	    WTObjectCounter.resetWTObjectCounter(tOld);
	    // A null thread marks the context unregistered, so later unregister and setThread calls
	    // return at once.
	    thread = null;
            if (!unregisteringThreadOwnsContext && mdcRestoredAfterThread) {
		mdc = null;
            }
	    // Restores the MDC saved in initMDC as the final step.
	    cleanupMDC();
	}
    }

    private void addContextToIdMap() {
        /*
         * Identity-based set so that distinct contexts sharing an id are all kept.
         */
        final Set set = Collections.newSetFromMap(new IdentityHashMap(1));
        set.add(this);
        boolean duplicateIdReported = false;
        synchronized(methodIdToContextsMap) {
            // Replaces any existing set with the new one and copies the old members in; e.g. a
            // second context with id X leaves the set {new, old} and logs a warning outside the
            // lock.
            final Set prevSet = methodIdToContextsMap.put(id, set);
            if(prevSet != null) {
                set.addAll(prevSet);
                duplicateIdReported = true;
            }
        }
        if(duplicateIdReported && serverLogger.isEnabledFor(Level.WARN)) {
            serverLogger.warn("Method context with non-unique id: " + id);
        }
    }

    private void removeContextFromIdMap() {
        synchronized(methodIdToContextsMap) {
            // Removes the set and puts it back only if other contexts with the same id remain, so
            // the id disappears once its last context is gone.
            final Set set = methodIdToContextsMap.remove(id);
            if(set != null) {
                set.remove(this);
                if(!set.isEmpty()) {
                    methodIdToContextsMap.put(id, set);
                }
            }
        }
    }

    static void setMonitor(MethodContextMonitor monitor) {
	MethodContext.monitor = monitor;
    }

    /**
     * Returns the current method context monitor, if any.
     */
    public static MethodContextMonitorMBean getMonitor() {
	return monitor;
    }

    /**
     * Any exception, such as from a null or ended thread or a denied priority change, is ignored
     * so the rest of the priority bookkeeping still runs.
     */
    private static void setPriority(Thread t, int priority) {
	try {
	    t.setPriority(priority);
        } catch(Exception x) {
            // ignored
	}
    }

    public static void unregisterDeadContexts() {
        Thread curT;
    	// The concurrent map's iterator tolerates concurrent changes; the thread is rechecked
    	// under the context's lock because unregister, which synchronizes on the same monitor, may
    	// have finished meanwhile.
    	for(MethodContext mc : concurrentContexts.values()) {
            curT = mc.thread;
            if(curT != null && !curT.isAlive()) {
                synchronized(mc) {
                    if((curT = mc.thread) != null && !curT.isAlive()) {
        		try {
                            serverLogger.error(
                                "Dead method context [id=" + mc.id + ", threadId="
                                + mc.threadId + ", threadName=" + curT.getName()
                                + "] was never unregistered", mc.registerTraceback);
        		    // Unregistered from the scanning thread, so the non-owner path in unregister
        		    // applies.
        		    mc.unregister();
                        } catch(RuntimeException rte) {
                            serverLogger.error("RuntimeException unregistering dead method context", rte);
                        } catch(AuthenticationException ae) {
                            serverLogger.error("AuthenticationException unregistering dead method context", ae);
                        }
                    }
                }
            }
    	}
    }

    /**
     * Measures from a sample taken before the lock was requested; e.g. with a 5 ms threshold a
     * 7,000,000 ns wait is logged and a 3,000,000 ns wait is not.
     */
    private static void doSynchLogging(long sampleNanos, String message) {
        final long durationNanos = System.nanoTime() - sampleNanos;
        if(durationNanos > SYNCH_VERBOSE_THRESHOLD_NANOS) {
            synchLogger.info(message + ": " + durationNanos + " ns");
        }
    }

    /**
     * Returns map from thread id of active method contexts
     * to an Object array containing the method context's id and the
     * current database session id of its connection.
     * The map will be empty if there are no active method contexts.
     */
    public static Map<Long,Object[]> getCurrentMinimalDataMap() {
        // Empty map when nothing is active; otherwise the entries are read live without the read
        // lock, so a context moving threads at that moment may be missed or seen once.
        final int size = concurrentContexts.size();
        if(size == 0) {
            return Collections.emptyMap();
        }
        Map<Long,Object[]> map = MBeanUtilities.newHashMap(size, 0.5f);
        final Iterator it = concurrentContexts.values().iterator();
        while(it.hasNext()) {
            final MethodContext mc = (MethodContext)it.next();
            // Each entry holds the context id and the current database session id of its
            // connection, or null when it has none.
            map.put(mc.threadId, new Object[] {mc.id, mc.mbean.getCurrentJDBCDatabaseSessionId()});
        }
        return map;
    }

    /**
     * Returns map from thread id of active method contexts
     * to method context id.
     * The map will be empty if there are no active method contexts.
     */
    public static Map<Long,Object> getCurrentContextIdMap() {
        final int size = concurrentContexts.size();
        if(size == 0) {
            return Collections.emptyMap();
        }
        Map<Long,Object> map = MBeanUtilities.newHashMap(size, 0.5f);
        final Iterator it = concurrentContexts.values().iterator();
        while(it.hasNext()) {
            final MethodContext mc = (MethodContext)it.next();
            map.put(mc.threadId, mc.id);
        }
        return map;
    }

    @Override
    public <T> void registerMethodLocal(MethodLocal<T> local,
					MethodLocal.ValueHolder<T> valueHolder) {
	// Picks the inheritable or plain map from the local's own flag and creates the map on first
	// registration.
	getMethodLocals(local.isInheritable(), true).put(local, valueHolder);
    }

    @Override
    public<T> MethodLocal.ValueHolder<T> getMethodLocalValueHolder(MethodLocal<T> local) {
	// Lookups never create a map, so an unused context returns null without allocating.
	Map<MethodLocal,MethodLocal.ValueHolder> stringLocalMap = getMethodLocals(local.isInheritable(),
                                                                                  false);
	return (stringLocalMap != null ? stringLocalMap.get(local) : null);
    }

    @Override
    public void unregisterMethodLocal(MethodLocal<?> local) {
	Map stringLocalMap = getMethodLocals(local.isInheritable(), false);
	if (stringLocalMap != null) {
	    stringLocalMap.remove(local);
	}
    }

    /**
     * Creates the requested map lazily only when initialize is true; otherwise returns null when
     * it does not exist yet.
     */
    private Map<MethodLocal,MethodLocal.ValueHolder> getMethodLocals(boolean isInheritable,
                                                                     boolean initialize) {
	Map<MethodLocal,MethodLocal.ValueHolder> map;
	if (isInheritable) {
	    map = inheritableMethodLocalDataMap;
	    if (initialize && (map == null)) {
		inheritableMethodLocalDataMap =
                    map = newInheritableMethodLocalDataMap();
	    }
	} else {
	    map = methodLocalDataMap;
	    if (initialize && (map == null)) {
		methodLocalDataMap = map = newMethodLocalDataMap();
	    }
	}
	return map;
    }
    private static Map<MethodLocal,MethodLocal.ValueHolder> newInheritableMethodLocalDataMap() {
        // Synchronized because a child context copies this map from another thread.
        return Collections.synchronizedMap(newMethodLocalDataMap());
    }
    private static Map<MethodLocal,MethodLocal.ValueHolder> newMethodLocalDataMap() {
        // Weak keys let the entry of an unreachable MethodLocal be dropped; capacity 16 with load
        // factor 0.4375 resizes once more than 7 entries are held.
        return new WeakHashMap<MethodLocal,MethodLocal.ValueHolder>(16, 0.4375f);
    }


    /**
     * Returns the local map of this context, creating it on first use.
     */
    public Map<Object,Object> getLocalMap() {
	Map map = localMap;
	if (map == null) {
	    // Plain, unsynchronized map created on first use and separate from the context's own
	    // Hashtable entries.
	    localMap = map = new HashMap(INITIAL_HASHTABLE_SIZE, HASHTABLE_LOAD_FACTOR);
	}
	return map;
    }

    /**
     * Assigns the executing thread to the context.
     */
    public synchronized void setThread(final Thread newThread) {
	// Synchronized with unregister; once unregistered the context cannot be moved.
	final Thread previousThread = thread;
	if (previousThread == null) {
	    return;		// Already unregistered.
	}
        // Statistics are rebased before the thread fields change, because rebasing reads the old
        // thread and thread id.
        adjustThreadData(newThread);

        final MethodContextMonitor logMonitor = monitor;
        if(logMonitor != null) {
            final Logger l = logMonitor.getAppropLogger(this);
            if(l.isTraceEnabled()) {
                l.trace("Switching method context " + id
                        + " from thread " + getStringRep(previousThread)
                        + " to thread " + getStringRep(newThread),
                        l.isEnabledFor(Level.ALL) ? new Exception("Stack trace:") : null);
            }
        }

	// Picks up the new thread's Info*Engine context, if it has one, and records it in the history.
	IeContext ieContext = IeContext.getContext(newThread);
	if (ieContext != null) {
	    setIeContext(ieContext);
	}

	// The integral is brought up to date before the move; moving does not change the active count.
	long sampleNanos = System.nanoTime();
	synchronized(contexts) {
            if(MONITOR_SYNCH_NANOS) {
                doSynchLogging(sampleNanos, "SYNCH_VERBOSE: took some time to setThread in MethodContext");
            }
	    int origSize = contexts.size();
	    long lastNanos = lastActiveContextChangeNanos;
	    if(sampleNanos > lastNanos) {
		totalActiveContextNanos += origSize*(sampleNanos-lastNanos);
		lastActiveContextChangeNanos = sampleNanos;
	    }
	    // A real move runs under the write lock so readers never see the context under both
	    // threads or under neither; reassigning to the same thread just refreshes id and name.
	    if (newThread != previousThread) {
		/*
		 * Move the context to the new thread under the write lock so
		 * readers never see a half-done reassignment.
		 */
		setThreadWriteLock.lock();
		try {
		    contexts.remove(previousThread);
		    assignThread(newThread);
		} finally {
		    setThreadWriteLock.unlock();
		}
	    } else {
		assignThread(newThread);
	    }
	    previous = this;
	}
	// The thread-local cache is valid only for the current thread: set when the context arrives
	// here, cleared when it leaves here.
	Thread currentThread = Thread.currentThread();
        if (newThread == currentThread) {
	    threadLocalPrevious.set(this);
	} else if (previousThread == currentThread) {
	    threadLocalPrevious.set(null);
	}
	// The MDC is reverted, and rebuilt only when the context now runs on the current thread, since
	// the MDC is per-thread.
	cleanupMDC();
        if (newThread == currentThread) {
	    initMDC();
	}
    }
    // Assumes that the caller is already within a lock on <code>contexts</code>.
    private void assignThread(Thread newThread) {
	thread = newThread;
        threadId = newThread.getId();
        threadName = newThread.getName();
	contexts.put(newThread, this);
    }

    private static String getStringRep(Thread t) {
        return (t == null ? null : Long.toString(t.getId()) + " [" + t.getName() + ']');
    }

    /**
     * Rebases start counters so done minus start covers this context's work on both threads. E.g.
     * a start blocked count of 4, old thread now at 10, new thread at 25: the start becomes 4 +
     * (25 - 10) = 19, and a final reading of 30 yields 11 = 6 on the old thread plus 5 on the new
     * one.
     */
    private void adjustThreadData(final Thread newThread) {
        final long newTid = newThread.getId();
        final long prevTid = threadId;
        // Same thread id means nothing to rebase.
        if(newTid == prevTid) {
           return;
        }

        ThreadInfo ti = MBeanUtilities.THREAD_MBEAN.getThreadInfo(prevTid);
        if(ti != null) {
            ThreadInfo newTI = MBeanUtilities.THREAD_MBEAN.getThreadInfo(newTid);
            if(newTI != null) {
                if(MBeanUtilities.THREAD_CONTENTION_MONITORING_SUPPORTED
                   && startContentionTimesCaptured
                   && MBeanUtilities.THREAD_MBEAN.isThreadContentionMonitoringEnabled()) {
                    startWaitedMillis += newTI.getWaitedTime() - ti.getWaitedTime();
                    startBlockedMillis += newTI.getBlockedTime() - ti.getBlockedTime();
                }
                if(startContentionCountsCaptured) {
                    startWaitedCount += newTI.getWaitedCount() - ti.getWaitedCount();
                    startBlockedCount += newTI.getBlockedCount() - ti.getBlockedCount();
                }
            } else {
                // Without information for both threads the contention figures cannot be carried
                // over, so they are marked uncaptured and reported as zero.
                startContentionTimesCaptured = false;
                startContentionCountsCaptured = false;
            }
        } else {
            startContentionTimesCaptured = false;
            startContentionCountsCaptured = false;
        }

        if(MBeanUtilities.CURRENT_THREAD_CPU_TIME_SUPPORTED && thread != null) {
            if(MBeanUtilities.NON_CURRENT_THREAD_CPU_TIME_SUPPORTED
               && MBeanUtilities.isThreadCpuTimeEnabled())
            {
                // The offset between the new and old threads' CPU readings, as computed by
                // MBeanUtilities.getElapsedCpuTime, is added to whichever start value the MBean
                // uses: the arguments' marshaling start if captured, otherwise the registration
                // values.
                long elapsedTime = MBeanUtilities.getElapsedCpuTime(newTid, false,
                                                                    MBeanUtilities.getElapsedCpuTime(prevTid, false, 0));
                long elapsedUserTime = MBeanUtilities.getElapsedCpuTime(newTid, true,
                                                                        MBeanUtilities.getElapsedCpuTime(prevTid, true, 0));
                if(args != null && args.cpuTimesCaptured) {
                    args.marshalingStartCpuNanos += elapsedTime;
                    args.marshalingStartUserNanos += elapsedUserTime;
                } else if(registerCpuTimesCaptured) {
                    registerCpuNanos += elapsedTime;
                    registerUserNanos += elapsedUserTime;
                }
            } else {
                // CPU times cannot be carried over to the new thread
                if(args != null) {
                    args.cpuTimesCaptured = false;
                }
                registerCpuTimesCaptured = false;
            }
        }

	// Remote cache, JNDI and connection counters are rebased the same way, using the old thread
	// still held in the thread field.
	final Thread oldThread = thread;
	start_cache_calls +=
	    RemoteCacheServer.callRegistrar.getCallsForThread(newThread) -
	    RemoteCacheServer.callRegistrar.getCallsForThread(oldThread);
	start_cache_nanos +=
	    RemoteCacheServer.callRegistrar.getElapsedNanosForThread(newThread) -
	    RemoteCacheServer.callRegistrar.getElapsedNanosForThread(oldThread);
        start_jndi_calls +=
            IeCallRegistrar.getJNDICallsForThread(newThread) -
            IeCallRegistrar.getJNDICallsForThread(oldThread);
        start_jndi_nanos +=
            IeCallRegistrar.getElapsedJNDINanosForThread(newThread) -
            IeCallRegistrar.getElapsedJNDINanosForThread(oldThread);
        start_connection_info.adjustData(DatastoreMonitor.getConnectionInfo(oldThread),
                                         DatastoreMonitor.getConnectionInfo(newThread));
        if(startBytesAllocatedCaptured) {
            final long oldAmount = MBeanUtilities.getThreadAllocatedBytes(prevTid);
            final long newAmount = MBeanUtilities.getThreadAllocatedBytes(newTid);
            // A negative reading from either thread disables allocation tracking for the rest of
            // the context.
            if(oldAmount >= 0 && newAmount >= 0) {
                startBytesAllocated += (newAmount - oldAmount);
            } else {
                startBytesAllocated = -1;
                startBytesAllocatedCaptured = false;
            }
        }
        // The old thread's object counter is reset and the new thread takes over this context's
        // counter.
        WTObjectCounter.resetWTObjectCounter(oldThread);
        WTObjectCounter.resetWTObjectCounter(newThread, wtObjectCounter);
    }

    /**
     * Retrieves the method context for the current thread.
     **/
    public static MethodContext getContext() {
	// Three-level lookup: the static cache, the thread-local cache, then the map; a cache hit
	// counts only if the cached context still claims this thread, since contexts move and
	// unregister. Unlike getContext(Thread), it throws when no context exists.
	Thread t = Thread.currentThread();
	MethodContext mc = previous;
	if ((mc == null) || (mc.thread != t)) {
	    mc = threadLocalPrevious.get();
	    if ((mc == null) || (mc.thread != t)) {
		mc = concurrentContexts.get(t);
		if (mc == null) {
		    throw new MethodServerException(
                        WTMessage.getLocalizedMessage(RESOURCE, methodResource.NO_METHOD_CONTEXT, null));
		}
		threadLocalPrevious.set(mc);
	    }
	    // The static cache is refreshed even on a thread-local hit so the next lookup from this
	    // thread can stop at the first level.
	    previous = mc;
	}
	return mc;
    }

    /**
     * With several contexts sharing the id, an arbitrary one from the identity set is returned;
     * null when none is registered.
     */
    public static MethodContext getContext(MethodContextId id) {
        synchronized(methodIdToContextsMap) {
            Set set = methodIdToContextsMap.get(id);
            return (set != null ? (MethodContext)set.iterator().next() : null);
        }
    }

    /**
     * Retrieves all method contexts having the same servlet request ID
     * or not having any servlet request ID.
     */
    public static MethodContext[] getContexts(RequestId servletRequestId) {
        // A non-null id matches contexts with an equal request id, comparing hash codes first as a
        // cheap filter; a null id matches contexts that have no request id.
        final List<MethodContext> matchingContexts = new ArrayList();
        Object contextsRequestId;
        if(servletRequestId != null) {
            int servletRequestIdHash = servletRequestId.hashCode();
            setThreadReadLock.lock();
            try {
                final Iterator contextsIter = concurrentContexts.values().iterator();
                while(contextsIter.hasNext()) {
                    MethodContext hashtableMethodContext = (MethodContext)contextsIter.next();
                    contextsRequestId = ((MBean)hashtableMethodContext.mbean).getServletRequestIdObj();
                    if(contextsRequestId != null
                       && servletRequestIdHash == contextsRequestId.hashCode()
                       && servletRequestId.equals(contextsRequestId))
                    {
                        matchingContexts.add(hashtableMethodContext);
                    }
                }
            } finally {
                setThreadReadLock.unlock();
            }
        } else {
            setThreadReadLock.lock();
            try {
                final Iterator contextsIter = concurrentContexts.values().iterator();
                while(contextsIter.hasNext()) {
                    MethodContext hashtableMethodContext = (MethodContext)contextsIter.next();
                    contextsRequestId = ((MBean)hashtableMethodContext.mbean).getServletRequestIdObj();
                    if(contextsRequestId == null) {
                        matchingContexts.add(hashtableMethodContext);
                    }
                }
            } finally {
                setThreadReadLock.unlock();
            }

        }
        MethodContext[] arr = new MethodContext[matchingContexts.size()];
        return (MethodContext[])matchingContexts.toArray(arr);
    }

    /**
     * Retrieves the method context for the given id string
     * (as produced by {@link MethodContextId#toString() }).
     */
    public static MethodContext getContext(String idString) {
        // Parses the string form into an id; a null string returns null without a lookup.
        return (idString != null ? getContext(new MethodContextId(idString)) : null);
    }

    /**
     * Retrieves the server exception that occurred within registered method.
     */
    public Throwable getException() {
	return server_exception;
    }

    /**
     * Sets the server exception to the root cause of the given throwable.
     */
    public void setException(Throwable t) {
        // Stores the innermost cause, so the MBean's exception class and message describe the root
        // failure.
        server_exception = MBeanUtilities.getRootCause(t);
    }

    public void setExceptionIfUnset(Throwable t) {
        if(t != null && getException() == null) {
            setException(t);
        }
    }

    /**
     * Retrieves the method context for the given thread, or null if there is none.
     **/
    public static MethodContext getContext(Thread t) {
	return getContext(t, true);
    }
    /**
     * The static cache is checked for any thread, the thread-local cache only for the current
     * thread, and the map only when allowed; without the map, a miss returns null.
     */
    private static MethodContext getContext(Thread t, boolean includeConcurrentMap) {
        MethodContext mc = previous;
        if(mc == null || mc.thread != t) {
            if(t == Thread.currentThread()) {
                mc = threadLocalPrevious.get();
                if (mc != null && mc.thread == t) {
                    return mc;
                }
            }
	    if (includeConcurrentMap) {
		mc = concurrentContexts.get(t);
	    } else {
		mc = null;
	    }
        }
        return mc;
    }

    /**
     * Retrieves the method context id.
     **/
    public MethodContextId getId() {
	return id;
    }

    /**
     * Retrieves the method arguments; received from client.
     **/
    public MethodArgs getMethodArgs() {
	return args;
    }

    /**
     * Retrieves a string with the target method name if method args is present.
     **/
    public String getTargetMethodName() {
	// Remote-call arguments take precedence; pseudo arguments are the fallback, and other contexts
	// return null.
	String methodName = null;
	if (args != null) {
	    methodName = args.targetMethod;
	} else if (pseudoArgs != null) {
	    methodName = pseudoArgs.getTargetMethod();
	}
	return methodName;
    }

    /**
     * Retrieves a string with the target class name if method args is present.
     **/
    public String getTargetClassName() {
	String className = null;
	if (args != null) {
	    // Prefers the runtime class of the target object over the declared target class name.
	    if (args.targetObject == null) {
		className = args.targetClass;
	    } else {
		className = args.targetObject.getClass().getName();
	    }
	} else if (pseudoArgs != null) {
	    className = pseudoArgs.getTargetClass();
	}
	return className;
    }

    /**
     * Retrieves the target object.
     **/
    public Object getTargetObject() {
	return args == null ? null : args.targetObject;
    }

    /**
     * Retrieves the array of argument objects, one for each method
     * argument.
     **/
    public Object[] getArgObjects() {
	return args == null ? null : args.argObjects;
    }

    /**
     * Retrieves the array of argument types, one for each method
     * argument.
     **/
    public Class[] getArgTypes() {
	return args == null ? null : args.argTypes;
    }

    /**
     * Retrieves the host of the client.
     **/
    public String getClientHost() {
        // Pseudo arguments supply the host even when a client host field is set.
        if(pseudoArgs != null) {
            return pseudoArgs.getClientHost();
        }
        return clientHost;
    }


    /**
     * Retrieves the authentication information of the client.
     **/
    public Object getAuthentication() {
	// Falls back to the authentication carried in the remote-call arguments only while none has
	// been set directly.
	if ((authentication == null) && (args != null)) {
	    return args.authentication;
	} else {
	    return authentication;
	}
    }

    /**
     * Sets the authentication for this context and recomputes the user name.
     * @param authentication the client's authentication information
     */
    public void setAuthentication(Object authentication) {
	// The cached user name is recomputed, and the MDC is updated only on the owning thread because
	// the MDC belongs to the calling thread.
	this.authentication = authentication;
	userName = computeUserName(false);
	if (isForCurrentThread()) {
	    Log4jUtilities.putStringInMDC("user", getUserName());
	}
    }

    /**
     * Does current thread own this context?
     */
    public boolean isForCurrentThread() {
	return (thread == Thread.currentThread());
    }

    /**
     * Sets the stream to which results and feedback are written.
     **/
    void setResultOutputStream(ObjectOutput resultOut) {
	resultOutputStream = resultOut;
    }

    /**
     * Retrieves the stream to which results and feedback are written.
     **/
    ObjectOutput getResultOutputStream() {
	return resultOutputStream;
    }

    /**
     * Returns the number of contexts that are registered to a thread.
     **/
    public static int getActiveCount() {
	// Counted under the read lock so a context moving between threads is counted once.
	setThreadReadLock.lock();
	try {
	    return concurrentContexts.size();
	} finally {
	    setThreadReadLock.unlock();
	}
    }

    /**
     * Returns the total number of active and completed contexts.
     **/
    public static int getTotalCount() {
	// Read without the lock, so the value may lag a registration happening at the same time.
	return total;
    }

    /**
     * Sends feedback to client if still waiting.
     **/
    public boolean sendFeedback(MethodFeedback feedback) {
	// Returns true when there is no stream (nothing to send) or the write succeeds, and false when
	// writing fails; the feedback is wrapped before writing.
	ObjectOutput out = resultOutputStream;
	if (out != null) {
            if(serverLogger.isDebugEnabled()) {
                serverLogger.debug("Sending feedback for " + thread);
            }
	    try {
		out.writeObject(new FeedbackWrapper(feedback));
		out.flush();
		return true;
	    } catch (IOException e) {
		return false;
	    }
	} else {
	    return true;
	}
    }

    /**
     * Interrupt the thread associated with this context.
     */
    public synchronized void interrupt() {
	// The warning is handed straight to the appenders, so it is written even when the logger's
	// level would filter WARN.
	final Thread t = thread;
	if(t != null) {
	    serverLogger.callAppenders(new LoggingEvent(loggerClassname, serverLogger, Level.WARN,
                                                        "Interrupting thread " + t.getName(), null));
	    try {
		// A running query on the thread is cancelled first; the flag and the thread interrupt
		// happen in the finally block so they occur even if cancelling fails.
		QueryContext.cancel(t);
	    } catch (WTException e) {
		serverLogger.warn("Query cancel exception", e);
	    } finally {
                interrupted = true;
		t.interrupt();
	    }
	}
    }

    public boolean isInterrupted() {
	return interrupted;
    }

    /**
     * Interrupt the thread from a given method context id.
     */
    public static void interrupt(MethodContextId mcId) {
	MethodContext mc = getContext(mcId);
	if (mc != null) {
	    mc.interrupt();
	}
    }

    public static void interrupt(Thread thread) {
	MethodContext mc = getContext(thread);
	if (mc != null) {
	    mc.interrupt();
	}
    }

    /**
     * This method enables method server transport to enable
     * or disable redirects.
     */
    public void setAllowRedirect(boolean allowRedirect) {
	// Integer.MAX_VALUE acts as the "redirects disabled" marker; re-allowing resets it to 0 only
	// when disabled, keeping an existing count, and the MBean reports the marker as 0 redirects.
	if (args != null) {
	    if (allowRedirect) {
		/*
		 * If redirects are allowed, reset the count.
		 */
		if (args.redirects == Integer.MAX_VALUE) {
		    args.redirects = 0;
		}
	    } else {
		/*
		 * If redirects are not allowed, set to max limit.
		 */
		args.redirects = Integer.MAX_VALUE;
	    }
	}
    }


    /**
     * Returns details for logging.
     */
    public String getAccessLogDetail() {
	// Order: explicit detail, then the Info*Engine action, then an empty string, so the result is
	// never null.
	if (accessLogDetail != null) {
	    return accessLogDetail;
	} else if (ieContext != null) {
	    String action = ieContext.getAction();
	    if (action != null) {
		return action;
	    }
	}
	return "";
    }
    /**
     * Sets details for logging.
     */
    public void setAccessLogDetail(String detail) {
	accessLogDetail = detail;
	if (isForCurrentThread()) {
	    Log4jUtilities.putStringInMDC("methodContextDetail", detail);
	    // Refreshes mdc when the first MDC entry created the table.
	    if (mdc == null) {
		mdc = MDC.getContext();
	    }
	}
    }

    /**
     * Gets the POMHandler from WTContext.
     */
    public static POMHandlerIfc getPomHandler() {
        // A handler stored in the current WTContext overrides the process-wide default.
        POMHandlerIfc pomHandler =
            (POMHandlerIfc)WTContext.getContext().get(POM_HANDLER_KEY);
	if (pomHandler == null) {
	    pomHandler = getDefaultPomHandler();
	}
	return pomHandler;
    }

    /**
     * Sets the POMHandler into WTContext.
     */
    public static void setPomHandler(POMHandlerIfc pomHandler) {
	WTContext wtCtx = WTContext.getContext();
	if (pomHandler != null) {
	    wtCtx.put(POM_HANDLER_KEY, pomHandler);
	} else {
	    wtCtx.remove(POM_HANDLER_KEY);
	}
    }

    /**
     * Sets the POMHandler into this MethodContext instance; not needed
     * for most applications.
     */
    public void setLocalPomHandler(POMHandlerIfc pomHandler) {
	this.pomHandler = pomHandler;
    }

    /**
     * Returns the default POM handler, creating it on first use.
     **/
    public static POMHandlerIfc getDefaultPomHandler() {
	// Double-checked creation: the volatile field is read unlocked, then again under the class
	// lock before instantiating the configured class by name. A failure becomes a
	// MethodServerException with a localized message.
	POMHandlerIfc pHandler = defaultPomHandler;
	if (pHandler == null) {
            final long sampleNanos = (MONITOR_SYNCH_NANOS ? System.nanoTime() : -1);
	    synchronized(MethodContext.class) {
                if(MONITOR_SYNCH_NANOS) {
                    doSynchLogging(sampleNanos, "SYNCH_VERBOSE: took some time to getDefaultPomHandler in MethodContext");
                }
		pHandler = defaultPomHandler;
		if (pHandler == null) {
		    try {
			defaultPomHandler = pHandler = (POMHandlerIfc)
			      Class.forName(POM_HANDLER).newInstance();
		    } catch (Exception e) {
			throw new MethodServerException(
			    WTMessage.getLocalizedMessage(RESOURCE, methodResource.NO_INSTANTIATE_POM_HANDLER, null));
		    }
		}
	    }
	}
	return pHandler;
    }

    public static void setDefaultPomHandler(POMHandlerIfc pHandler) {
	defaultPomHandler = pHandler;
    }

    /**
     * The handler found on first use is cached in this context, so later changes to the WTContext
     * handler do not affect it; setLocalPomHandler replaces it directly.
     */
    public POMHandlerIfc getCurrentPomHandler() {
        if(pomHandler == null) {
            pomHandler = getPomHandler();
        }
        return pomHandler;
    }

    /**
     * Retrieves POMInfo object for the JDBC connection.
     **/
    public Object getPom() throws Exception {
	return (getCurrentPomHandler().getPom());
    }

    /**
     * Retrieves the connection of this context, obtaining one from the
     * POM handler if none is set yet.
     **/
    public Object getConnection() throws Exception {
	// Obtains a connection only when none is held and records its current session id for the
	// MBean.
	if (connection == null) {
	    connection = getCurrentPomHandler().getConnection();
            dbSessionIds.add(connection.getInfo().getCurrentSessionId());
	}
	return connection;
    }

    /**
     * Close database connection.
     **/
    public void freeConnection() {
	// The field is cleared even when the handler fails to free the connection, so the context
	// never retries the same connection.
	if (connection != null) {
	    try {
		getCurrentPomHandler().freeConnection(connection);
	    } finally {
		connection = null;
	    }
	}
    }


    /**
     * Whether session service should release database connections.
     **/
    public static boolean shouldEagerlyReleaseInactiveConnections() {
	return eagerlyReleaseInactiveConnections;
    }


    /**
     * If no active query, free database connection.
     **/
    public static boolean releaseInactiveConnectionStatic() {
	// Returns true when the current thread has no context or its connection was freed or absent;
	// false only while a query is active.
	MethodContext mc = getContext(Thread.currentThread());
	if (mc != null) {
	    return mc.releaseInactiveConnection();
	} else {
	    return true;
	}
    }

    /**
     * If no active query, free database connection.
     **/
    public boolean releaseInactiveConnection() {
	if (connection == null) {
	    return true;
	} else if (!connection.isActive()) {
	    freeConnection();
	    return true;
	}
	return false;
    }

    /**
     * Sets the connection for the current context.
     **/
    public void setConnection(WTConnection connection) {
        // Records the new connection's session id; a previously held connection is replaced
        // without being freed.
        if(connection != null) {
            dbSessionIds.add(connection.getInfo().getCurrentSessionId());
        }
	this.connection = connection;
    }

    public void clearConnection() {
	// Drops the reference without freeing the connection; whoever holds it remains responsible for
	// it.
	this.connection = null;
    }

    /**
     * Returns the total number of connections reported by the POM handler.
     */
    public static int getTotalConnections() {
	return getPomHandler().getTotalConnections();
    }

    /**
     * Change support is created lazily under the context's lock, the same lock put and remove use
     * when reading it.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener pcl) {
	if (changeSupport == null) {
	    changeSupport = new PropertyChangeSupport(this);
	}
	changeSupport.addPropertyChangeListener(pcl);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener pcl) {
	if (changeSupport != null) {
	    changeSupport.removePropertyChangeListener(pcl);
	}
    }


    @Override
    public Object put(Object key, Object value) {
        // The value changes under this context's monitor, the same one Hashtable's own methods
        // use, and the event fires after the lock is released. Hashtable rejects null keys and
        // values, so key.toString is never called on null.
        final long sampleNanos = (MONITOR_SYNCH_NANOS ? System.nanoTime() : -1);
        Object oldValue;
        final PropertyChangeSupport changeSupport;
        synchronized(this) {
            if(MONITOR_SYNCH_NANOS) {
                doSynchLogging(sampleNanos, "SYNCH_VERBOSE: took some time to put variable in MethodContext");
            }
            oldValue = super.put(key,value);
            changeSupport = this.changeSupport;
	}
	if (changeSupport != null) {
            changeSupport.firePropertyChange(key.toString(), oldValue, value);
	}
	return oldValue;
    }

    @Override
    public Object remove(Object key) {
        // Fires the change with a new value of null after the lock is released.
        final long sampleNanos = (MONITOR_SYNCH_NANOS ? System.nanoTime() : -1);
        Object oldValue;
        final PropertyChangeSupport changeSupport;
        synchronized(this) {
            if(MONITOR_SYNCH_NANOS) {
                doSynchLogging(sampleNanos, "SYNCH_VERBOSE: took some time to remove var from MethodContext");
            }
            oldValue = super.remove(key);
            changeSupport = this.changeSupport;
	}
	if (changeSupport != null) {
	    changeSupport.firePropertyChange(key.toString(), oldValue, null);
	}
	return oldValue;
    }


    /**
     * While a user is logged in, this method will return the user's name.
     */
    public String getUserName() {
        // Returns the name cached at registration or by setAuthentication; otherwise computes it,
        // this time allowing the session context field as a fallback.
        if(userName != null) {
            return userName;
        }
        return computeUserName(true);
    }

    /**
     * @param useSessionContextField flag to tell us whether to fall back on the
     * value of the field currently set in <code>MethodContext.sessionContext</code>
     */
    private String computeUserName(final boolean useSessionContextField) {
        // Pseudo arguments give the user directly. A simple authenticator is resolved through its
        // session id (null when it has none), a transient one through its session, and anything
        // else through the session context field only when allowed; the name comes from the
        // session under USER_NAME_KEY.
        if(pseudoArgs != null) {
            return pseudoArgs.getUser();
        }

        Object auth = getAuthentication();
        SessionContext sc;
        if(auth instanceof SimpleSessionAuthenticator) {
            final String sessionId = ((SimpleSessionAuthenticator)auth).getSessionId();
            if(sessionId == null) {
                return null;
            }
            sc = SessionContext.getContext(sessionId, this);
        } else if(auth instanceof TransientSessionAuthenticator) {
            sc = ((TransientSessionAuthenticator)auth).getSession();
        } else { // e.g., internal call
            if(useSessionContextField) {
                sc = (SessionContext)sessionContext;
            } else {
                sc = null;
            }
        }

        return (sc != null ? (String)sc.get(USER_NAME_KEY) : null);
    }

    /**
     * Brings <code>totalActiveContextNanos</code> up to date while locked on
     * <code>contexts</code> and returns
     * <code>{totalActiveContextNanos, sample time, active context count}</code>.
     */
    static long[] getTotalActiveContextNanoData() {
	// Brings the integral up to now and returns it with the sample time and the count; e.g.
	// 50,000,000 accumulated with 2 active contexts and 10,000,000 ns since the last change gives
	// 70,000,000.
	synchronized(contexts) {
	    int activeContexts = contexts.size();
            long sampleNanos = System.nanoTime();
            long combinedNanos =
                totalActiveContextNanos + (activeContexts*(sampleNanos - lastActiveContextChangeNanos));
            totalActiveContextNanos = combinedNanos;
            lastActiveContextChangeNanos = sampleNanos;
	    return new long[] {combinedNanos, sampleNanos, activeContexts};
	}
    }


    /**
     * Returns the object counter of this context.
     */
    public WTObjectCounter getWTObjectCounter() {
	return wtObjectCounter;
    }
    /**
     * Sets the object counter of this context.
     */
    public void setWTObjectCounter(WTObjectCounter wtObjectCounter) {
	this.wtObjectCounter = wtObjectCounter;
    }


    /**
     * Returns the result set area recorded for this context.
     */
    public long getResultSetArea() {
        return resultSetArea;
    }

    /**
     * Sets the result set area recorded for this context.
     */
    public void setResultSetArea(long resultSetArea) {
        this.resultSetArea = resultSetArea;
    }

    /**
     * Sets whether access control is enforced in this context.
     * @param accessEnforced the new state of the access control flag.
     * @return the previous state of the flag
     * @see AccessControlByPass
     */
    public boolean setAccessEnforced(boolean accessEnforced) {
	// Returns the previous flag so callers can restore it afterwards.
	boolean prevAccessEnforced = this.accessEnforced;
	this.accessEnforced = accessEnforced;
	return prevAccessEnforced;
    }

    /**
     * This class is a <code>AutoCloseable</code> helper that disables access
     * control in the current context until it is closed, when the previous
     * state is restored.  Use it in a <tt>try with resources</tt> block.
     */
    public static final class AccessControlByPass implements AutoCloseable {
	/**
	 * Field initializers run in order: the current thread's context is found (throwing if none),
	 * then access control is disabled and the previous state kept. close restores that state
	 * rather than true, so nested uses unwind correctly: outer saves true, inner saves false,
	 * inner close leaves it off, outer close turns it back on.
	 */
	private final MethodContext mc = getContext();
	private final boolean prevAccessControlEnforced = mc.setAccessEnforced(false);

	@Override
	public void close() {
	    mc.setAccessEnforced(prevAccessControlEnforced);
	}
    }

    /**
     * Returns whether to enforce the access control checks.
     */
    public boolean isAccessEnforced() {
	return accessEnforced;
    }

    /**
     * Returns whether the type was enforced before the change, for later restoration.
     */
    public boolean setAdministrativeLockEnforced(AdministrativeLockType type, boolean enforced) {
	boolean old = isAdministrativeLockEnforced(type);
        if(enforced) {
	    disabledAdminLockTypes.remove(type);
        } else {
	    disabledAdminLockTypes.add(type);
        }
	return old;
    }

    /**
     * Returns the previous flag of every type given, so passing the result back restores the
     * earlier state; values must be non-null because they are unboxed.
     */
    public Map<AdministrativeLockType, Boolean> setAdministrativeLocksEnforced(Map<AdministrativeLockType, Boolean> typeToFlags) {
	Map<AdministrativeLockType, Boolean> prev = new HashMap(typeToFlags.size());
        Iterator it = typeToFlags.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            AdministrativeLockType type = (AdministrativeLockType)entry.getKey();
            prev.put(type, setAdministrativeLockEnforced(type, (Boolean)entry.getValue()));
        }
        return prev;
    }

    public boolean isAdministrativeLockEnforced(AdministrativeLockType type) {
	return !disabledAdminLockTypes.contains(type);
    }

    /**
     * Every disable needs a matching re-enable; e.g. two disables and one re-enable leave the
     * count at 1 and auditing still off.
     */
    public void disableNotAuthorizedAudit() {
        disableNotAuthorizedAuditCount++;
    }

    public boolean isNotAuthorizedAuditEnabled() {
        return !(disableNotAuthorizedAuditCount > 0L);
    }

    public void reenableNotAuthorizedAudit() {
        disableNotAuthorizedAuditCount--;
    }

    /**
     * Returns the current session context of this method context.
     */
    public Object getSessionContext() {
	return sessionContext;
    }
    /**
     * Sets the session context and returns the previous one.
     * @see #getSessionContext()
     */
    public Object setSessionContext(Object sessionContext) {
        // Returns early when the same object is set again. Non-SessionContext values fail the
        // cast; the MDC is updated only on the owning thread, and the user entry only when no
        // cached name exists, since only then does the name depend on the session field.
        if(sessionContext == this.sessionContext) {
            return sessionContext;
        }
        SessionContext sc = (SessionContext)sessionContext;
        Object prevSesContext = this.sessionContext;
	this.sessionContext = sc;
	boolean currForThread = isForCurrentThread();
        if(currForThread) {
	    SessionContext.updateMDCForSessionMcIsCurrent(this);
            if(userName == null) {
                /*
                 * Only update the MDC user when no precomputed user name exists.
                 */
                Log4jUtilities.putStringInMDC("user", getUserName());
            }
        }
        // Identity hash codes tell session objects apart in the log even when their ids match; a
        // stack trace is attached only at TRACE.
        if(mcSessionContextLogger.isDebugEnabled()) {
            AttributeList attrList = new AttributeList();
            attrList.add(new Attribute("methodContextId", getId()));
            if(prevSesContext != null) {
                attrList.add(new Attribute("previousSessionHash",
                                           new Integer(System.identityHashCode(prevSesContext))));
                attrList.add(new Attribute("previousSessionId",
                                           ((SessionContext)prevSesContext).getSessionId()));
                attrList.add(new Attribute("previousSession", prevSesContext));
            }
            if(sc != null) {
                attrList.add(new Attribute("newSessionHash",
                                           new Integer(System.identityHashCode(sc))));
                attrList.add(new Attribute("newSessionId", sc.getSessionId()));
                attrList.add(new Attribute("newSession", sc));
            }
            Throwable t = (mcSessionContextLogger.isTraceEnabled() ? new Exception("Stack trace") : null);
            mcSessionContextLogger.debug(AttributeListWrapper.newInstance(attrList), t);
        }
        return prevSesContext;
    }

    /**
     * Returns the effective principal of this method context.
     */
    public Object getEffectivePrincipal() {
        return effectivePrincipal;
    }

    /**
     * Sets the effective principal and returns the previous one.
     * @see #getEffectivePrincipal()
     */
    public Object setEffectivePrincipal(Object ep) {
        // Unlike setSessionContext, the MDC update here is not limited to the owning thread.
        if(ep == this.effectivePrincipal) {
            return ep;
        }
        Object prevEP = this.effectivePrincipal;
        effectivePrincipal = ep;
	SessionContext.updateMDCForEffectivePrincipal(this);
        if(mcEffectivePrincipalLogger.isDebugEnabled()) {
            AttributeList attrList = new AttributeList();
            attrList.add(new Attribute("methodContextId", getId()));
            if(prevEP != null) {
                attrList.add(new Attribute("previousEffectivePrincipal", prevEP));
            }
            if(ep != null) {
                attrList.add(new Attribute("newEffectivePrincipal", ep));
            }
            Throwable t = (mcEffectivePrincipalLogger.isTraceEnabled() ? new Exception("Stack trace") : null);
            mcEffectivePrincipalLogger.debug(AttributeListWrapper.newInstance(attrList), t);
        }
        return prevEP;
    }

    /**
     * Records per-operation remote cache call counts and times for the
     * current method context when detailed tracking is enabled.
     */
    static final class RemoteCacheCallListener implements RemoteCacheServer.CallListener {
        @Override
        public void completed(String cacheServerName, String operationName, long elapsedNanos) {
            // Records nothing unless detailed tracking is on and the calling thread has a context;
            // e.g. two "srvA.get" calls of 3 ms and 5 ms leave {2, 8,000,000} under that key.
            if(!detailedRemoteCacheCallTracking) {
                return;
            }
            MethodContext mc = getContext(Thread.currentThread());
            if(mc == null) {
                return;
            }
            ConcurrentHashMap<String,long[]> histoData = mc.remoteCacheCallHistoData;
            if(histoData == null) {
                // Created lazily with a concurrency level of 1; the entry's array is updated in
                // place after the first call.
                mc.remoteCacheCallHistoData = histoData = new ConcurrentHashMap<String,long[]>(16, 0.5f, 1);
            }
            String key = cacheServerName + '.' + operationName;
            long[] data = histoData.get(key);
            if(data != null) {
                data[0] += 1L;
                data[1] += elapsedNanos;
            } else {
                histoData.put(key, new long[] {1L, elapsedNanos});
            }
        }
    }

    /**
     * Management view of a method context.
     */
    static final class MBean extends StandardMBean implements MethodContextMBean {
        /**
         * Item names of one histogram row; the descriptions come from the resource bundle, and a
         * row is indexed by server name and operation name together.
         */
        private static final String[] REMOTE_CACHE_DATA_ENTRY_TYPE_ITEMS =
            {"cacheServerName", "operationName", "calls", "elapsedSeconds"};
        private static final CompositeType REMOTE_CACHE_DATA_ENTRY_TYPE;
        private static final TabularType REMOTE_CACHE_DATA_TYPE;

        static {
            try {
                REMOTE_CACHE_DATA_ENTRY_TYPE =
                    new CompositeType(CLASSNAME + ".remoteCacheCallDataEntry",
                                      RB.getString("58"), REMOTE_CACHE_DATA_ENTRY_TYPE_ITEMS,
                                      new String[] {RB.getString("59"), RB.getString("60"),
                                                    RB.getString("61"), RB.getString("62")},
                                      new OpenType[] {SimpleType.STRING, SimpleType.STRING,
                                                      SimpleType.LONG, SimpleType.DOUBLE});
            } catch(OpenDataException e) {
                throw new ExceptionInInitializerError(e);
            }
            try {
                REMOTE_CACHE_DATA_TYPE =
                    new TabularType(CLASSNAME + ".remoteCacheCallData",
                                    RB.getString("63"), REMOTE_CACHE_DATA_ENTRY_TYPE,
                                    new String[] {"cacheServerName", "operationName"});
            } catch(OpenDataException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        private final MethodContext methodContext;
        ObjectName objectName;

        /**
         * Wraps the checked exception so constructors can build their MBean inline.
         */
        static MBean newMBean(MethodContext methodContext) {
            try {
                return new MBean(methodContext);
            } catch(NotCompliantMBeanException e) {
                throw new IllegalArgumentException(e);
            }
        }

        MBean(MethodContext methodContext) throws NotCompliantMBeanException {
            super(MethodContextMBean.class);
            this.methodContext = methodContext;
        }

        public MethodContext getMethodContext() {
            return methodContext;
        }

        @Override
        protected MBeanInfo createMBeanInfo(MBeanInfo info) {
            // Maps these attribute names to their open types so the MBean info describes them as
            // open data instead of opaque objects.
            Map openTypes = MBeanUtilities.newHashMap(3, 0.75f);
            openTypes.put("ObjectCounterData", WTObjectCounter.getAsOpenDataType());
            openTypes.put("BlockingCallInfo", CallInfoUtil.getCallInfoType());
            openTypes.put("RemoteCacheCallData", REMOTE_CACHE_DATA_TYPE);
            return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(info), openTypes);
        }

        @Override
        public String toString() {
            // The context id string, also used when the MBean itself is logged at registration and
            // completion.
            return getId();
        }

        @Override
        public String getId() {
            MethodContextId mcId = methodContext.getId();
            return (mcId != null ? mcId.toString() : null);
        }

        public MethodContextId getParentMethodContextId() {
            return methodContext.parentMethodContextId;
        }

        @Override
        public String getParentId() {
            MethodContextId parentId = methodContext.parentMethodContextId;
            return (parentId != null ? parentId.toString() : null);
        }

        @Override
        public long getThreadId() {
            return methodContext.threadId;
        }

        @Override
        public String getThreadName() {
            return methodContext.threadName;
        }

        @Override
        public String getSessionId() {
            Object sc = methodContext.sessionContext;
            if(sc instanceof SessionContext) {
                return ((SessionContext)sc).getSessionId();
            }
            return null;
        }

        @Override
        public String getUserName() {
            return methodContext.getUserName();
        }

        @Override
        public String getTargetClass() {
            return methodContext.getTargetClassName();
        }

        @Override
        public String getTargetMethod() {
            return methodContext.getTargetMethodName();
        }

        @Override
        public String getResultClass() {
            // A recorded exception takes precedence over the result; a missing result reports
            // "void".
            if(methodContext.server_exception != null) {
                return methodContext.server_exception.getClass().getName();
            }
            if(methodContext.result != null) {
                return methodContext.result.getClass().getName();
            }
            return "void";
        }

        @Override
        public String getSynopsis() {
            // Combines target class, method and detail as "Class.method - detail"; contexts
            // without a target class report the detail alone.
            String detail = getAccessLogDetail();
            String targetClass = getTargetClass();
            if(targetClass != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(targetClass);
                sb.append('.');
                sb.append(getTargetMethod());
                if(detail != null) {
                    sb.append(" - ");
                    sb.append(detail);
                }
                return sb.toString();
            }
            return detail;
        }

        @Override
        public String getAccessLogDetail() {
            return methodContext.getAccessLogDetail();
        }

        @Override
        public int getRedirects() {
            MethodArgs args = methodContext.args;
            if(args != null) {
                int redirects = args.redirects;
                // The "redirects disabled" marker is reported as 0.
                return (redirects < Integer.MAX_VALUE ? redirects : 0);
            }
            return 0;
        }

        @Override
        public boolean isRMICall() {
            return methodContext.args != null;
        }

        @Override
        public String[] getArgTypes() {
            Class[] argTypes = methodContext.getArgTypes();
            if(argTypes == null) {
                return null;
            }
            String[] names = new String[argTypes.length];
            for(int i = 0; i < argTypes.length; i++) {
                names[i] = argTypes[i].getName();
            }
            return names;
        }

        @Override
        public String[] getArgs() {
            Object[] argObjects = methodContext.getArgObjects();
            if(argObjects == null) {
                return null;
            }
            int len = argObjects.length;
            String[] strings = new String[len];
            for(int i = 0; i < len; i++) {
                // Each argument is rendered through the shared object-to-string rendering.
                strings[i] = AttributeListWrapper.defaultRenderObjectAsString(argObjects[i]);
            }
            return strings;
        }

        @Override
        public String getIeContextId() {
            IeContext ieContext = methodContext.ieContext;
            return (ieContext != null ? ieContext.getIdString() : null);
        }

        @Override
        public String[] getIeContextIds() {
            // The full id history when one exists, otherwise just the current context's id, or
            // null without an Info*Engine context.
            List<IeContextId> ids = methodContext.ieContextIds;
            if(ids != null) {
                int size = ids.size();
                String[] strings = new String[size];
                for(int i = 0; i < size; i++) {
                    strings[i] = ids.get(i).toString();
                }
                return strings;
            }
            IeContext ieContext = methodContext.ieContext;
            return (ieContext != null ? new String[] {ieContext.getIdString()} : null);
        }

        /**
         * Resolution order: the Info*Engine context, then this context's own field, then the
         * remote-call arguments.
         */
        Object getServletRequestIdObj() {
            IeContext ieContext = methodContext.ieContext;
            if(ieContext != null) {
                return ieContext.getServletRequestId();
            }
            Object requestId = methodContext.servletRequestId;
            if(requestId != null) {
                return requestId;
            }
            MethodArgs args = methodContext.args;
            if(args == null) {
                return null;
            }
            return args.servletRequestId;
        }

        @Override
        public String getServletRequestId() {
            Object requestId = getServletRequestIdObj();
            return (requestId != null ? requestId.toString() : null);
        }

        @Override
        public String getRemoteAddr() {
            IeContext ieContext = methodContext.ieContext;
            if(ieContext != null) {
                return ieContext.getClient();
            }
            String addr = methodContext.remoteAddr;
            if(addr != null) {
                return addr;
            }
            MethodArgs args = methodContext.args;
            if(args != null) {
                String servletRemoteAddr = args.servletRemoteAddr;
                if(servletRemoteAddr != null) {
                    return servletRemoteAddr;
                }
            }
            return getClientHost();
        }

        @Override
        public String getClientHost() {
            return methodContext.getClientHost();
        }

        @Override
        public Timestamp getStartTime() {
            MethodArgs args = methodContext.args;
            // Remote calls start when argument unmarshaling began; other contexts at registration.
            long startMillis = (args != null ? args.marshalingStartMillis : methodContext.register_millis);
            return new Timestamp(startMillis);
        }

        @Override
        public boolean isCompleted() {
            return methodContext.completed;
        }

        @Override
        public boolean isRedirected() {
            return methodContext.redirecting;
        }

        /**
         * Checks go from the latest phase to the earliest; e.g. a completed context whose thread
         * is still set reports "Completed (unregistering)", and a remote call still reading its
         * arguments reports "Unmarshaling arguments [Registered]".
         */
        @Override
        public String getExecutionPhase() {
            if(methodContext.redirecting) {
                if(methodContext.thread == null) {
                    return "Redirected";
                }
                return "Redirecting (unregistering)";
            }
            if(methodContext.completed) {
                if(methodContext.thread == null) {
                    return "Completed";
                }
                return "Completed (unregistering)";
            }
            if(methodContext.marshaling_start_nanos_set) {
                return "Marshaling results";
            }
            if(methodContext.execution_start_nanos_set) {
                return "Executing";
            }
            MethodArgs args = methodContext.args;
            if(args != null && args.marshalingStartNanosSet) {
                return "Unmarshaling arguments [" + getRegistrationString(true) + ']';
            }
            return getRegistrationString(false);
        }

        private String getRegistrationString(boolean unmarshaling) {
            if(methodContext.id != null) {
                return "Registered";
            }
            if(methodContext.register_nanos_set) {
                return "Registering";
            }
            return (unmarshaling ? "Unregistered" : "Unknown");
        }

        /**
         * From the start of unmarshaling to the start of execution, or to completion or now when
         * execution has not started.
         */
        long getElapsedUnmarshalNanos() {
            MethodArgs args = methodContext.args;
            if(args == null) {
                return 0L;
            }
            if(!args.marshalingStartNanosSet) {
                return 0L;
            }
            long startNanos = args.marshalingStartNanos;
            long endNanos;
            if(methodContext.execution_start_nanos_set) {
                endNanos = methodContext.execution_start_nanos;
            } else if(methodContext.completed) {
                endNanos = methodContext.done_nanos;
            } else {
                endNanos = System.nanoTime();
            }
            return endNanos - startNanos;
        }

        @Override
        public double getElapsedUnmarshalSeconds() {
            return getElapsedUnmarshalNanos() / NANOSECONDS_PER_SECOND;
        }

        /**
         * Remote calls measure from execution start, other contexts from registration; the end is
         * marshaling start, completion or now, whichever applies first.
         */
        long getElapsedExecutionNanos() {
            final boolean isRMI = (methodContext.args != null);
            if(isRMI ? !methodContext.execution_start_nanos_set : !methodContext.register_nanos_set) {
                return 0L;
            }
            long startNanos = (isRMI ? methodContext.execution_start_nanos : methodContext.register_nanos);
            long endNanos;
            if(methodContext.marshaling_start_nanos_set) {
                endNanos = methodContext.marshaling_start_nanos;
            } else if(methodContext.completed) {
                endNanos = methodContext.done_nanos;
            } else {
                endNanos = System.nanoTime();
            }
            return endNanos - startNanos;
        }

        @Override
        public double getElapsedExecutionSeconds() {
            return getElapsedExecutionNanos() / NANOSECONDS_PER_SECOND;
        }

        long getElapsedMarshalNanos() {
            if(!methodContext.marshaling_start_nanos_set) {
                return 0L;
            }
            long startNanos = methodContext.marshaling_start_nanos;
            // From marshaling start to completion, or to now while still running.
            return (methodContext.completed ? methodContext.done_nanos : System.nanoTime()) - startNanos;
        }

        @Override
        public double getElapsedMarshalSeconds() {
            return getElapsedMarshalNanos() / NANOSECONDS_PER_SECOND;
        }

        /**
         * Returns now when no start was recorded, so elapsed time measured from it is near zero.
         */
        long getStartNanos() {
            MethodArgs args = methodContext.args;
            final boolean isRMI = (args != null);
            if(isRMI ? !args.marshalingStartNanosSet : !methodContext.register_nanos_set) {
                return System.nanoTime();
            }
            return (isRMI ? args.marshalingStartNanos : methodContext.register_nanos);
        }

        /**
         * From the remote call's marshaling start, or registration for other contexts, to
         * completion or now.
         */
        long getElapsedTotalNanos() {
            MethodArgs args = methodContext.args;
            final boolean isRMI = (args != null);
            if(isRMI ? !args.marshalingStartNanosSet : !methodContext.register_nanos_set) {
                return 0L;
            }
            long startNanos = (isRMI ? args.marshalingStartNanos : methodContext.register_nanos);
            return (methodContext.completed ? methodContext.done_nanos : System.nanoTime()) - startNanos;
        }

        @Override
        public double getElapsedTotalSeconds() {
            return getElapsedTotalNanos() / NANOSECONDS_PER_SECOND;
        }

        /**
         * Zero when no CPU start was captured; a negative done reading stored at unregistration
         * also gives zero, and running contexts are read live from their thread.
         */
        long getElapsedTotalCpuNanos() {
            MethodArgs args = methodContext.args;
            if(!methodContext.registerCpuTimesCaptured && (args == null || !args.cpuTimesCaptured)) {
                return 0L;
            }
            long startNanos = (args != null && args.cpuTimesCaptured
                               ? args.marshalingStartCpuNanos
                               : methodContext.registerCpuNanos);
            if(methodContext.completed) {
                long doneNanos = methodContext.doneTimeCpuNanos;
                return (doneNanos >= 0L ? doneNanos - startNanos : 0L);
            }
            return MBeanUtilities.getElapsedCpuTime(methodContext.threadId, false, startNanos);
        }

        @Override
        public double getElapsedTotalCpuSeconds() {
            return getElapsedTotalCpuNanos() / NANOSECONDS_PER_SECOND;
        }

        public long getElapsedTotalUserNanos() {
            MethodArgs args = methodContext.args;
            if(!methodContext.registerCpuTimesCaptured && (args == null || !args.cpuTimesCaptured)) {
                return 0L;
            }
            long startNanos = (args != null && args.cpuTimesCaptured
                               ? args.marshalingStartUserNanos
                               : methodContext.registerUserNanos);
            if(methodContext.completed) {
                long doneNanos = methodContext.doneTimeUserNanos;
                return (doneNanos >= 0L ? doneNanos - startNanos : 0L);
            }
            return MBeanUtilities.getElapsedCpuTime(methodContext.threadId, true, startNanos);
        }

        @Override
        public double getElapsedTotalUserSeconds() {
            return getElapsedTotalUserNanos() / NANOSECONDS_PER_SECOND;
        }

        /**
         * Zero when no start was sampled or monitoring was off at completion (the -2 marker);
         * while the done value is still -1 the live process CPU time is used.
         */
        public long getElapsedTotalProcessCpuNanos() {
            MethodArgs args = methodContext.args;
            long startNanos = (args != null ? args.marshalingStartProcessCpuNanos : methodContext.registerProcessCpuNanos);
            if(startNanos < 0L) {
                return 0L;
            }
            long doneNanos = methodContext.doneProcessCpuNanos;
            if(doneNanos == DONE_PROCESS_CPU_TIME_DISABLED) {
                return 0L;
            }
            return (doneNanos >= 0L ? doneNanos : MBeanUtilities.getProcessCpuTime()) - startNanos;
        }

        public double getElapsedTotalProcessCpuSeconds() {
            return getElapsedTotalProcessCpuNanos() / NANOSECONDS_PER_SECOND;
        }

        @Override
        public long getBlockedCount() {
            // Zero when counts were not captured; running contexts read their thread live, and a
            // vanished thread counts as 0.
            if(!methodContext.startContentionCountsCaptured) {
                return 0L;
            }
            long doneCount;
            if(methodContext.completed) {
                doneCount = methodContext.doneBlockedCount;
            } else {
                ThreadInfo ti = MBeanUtilities.THREAD_MBEAN.getThreadInfo(methodContext.threadId);
                doneCount = (ti != null ? ti.getBlockedCount() : 0L);
            }
            return doneCount - methodContext.startBlockedCount;
        }

        public long getBlockedTime() {
            if(!methodContext.startContentionTimesCaptured) {
                return 0L;
            }
            long doneMillis;
            if(methodContext.completed) {
                doneMillis = methodContext.doneBlockedMillis;
            } else {
                if(!MBeanUtilities.THREAD_CONTENTION_MONITORING_SUPPORTED
                   || !MBeanUtilities.THREAD_MBEAN.isThreadContentionMonitoringEnabled()) {
                    return 0L;
                }
                ThreadInfo ti = MBeanUtilities.THREAD_MBEAN.getThreadInfo(methodContext.threadId);
                doneMillis = (ti != null ? ti.getBlockedTime() : 0L);
            }
            // A negative done time, stored when monitoring was off at completion, gives zero.
            if(doneMillis < 0L) {
                return 0L;
            }
            return doneMillis - methodContext.startBlockedMillis;
        }

        @Override
        public double getBlockedSeconds() {
            return getBlockedTime() / 1000.0;
        }

        @Override
        public long getWaitedCount() {
            if(!methodContext.startContentionCountsCaptured) {
                return 0L;
            }
            long doneCount;
            if(methodContext.completed) {
                doneCount = methodContext.doneWaitedCount;
            } else {
                ThreadInfo ti = MBeanUtilities.THREAD_MBEAN.getThreadInfo(methodContext.threadId);
                doneCount = (ti != null ? ti.getWaitedCount() : 0L);
            }
            return doneCount - methodContext.startWaitedCount;
        }

        public long getWaitedTime() {
            if(!methodContext.startContentionTimesCaptured) {
                return 0L;
            }
            long doneMillis;
            if(methodContext.completed) {
                doneMillis = methodContext.doneWaitedMillis;
            } else {
                if(!MBeanUtilities.THREAD_CONTENTION_MONITORING_SUPPORTED
                   || !MBeanUtilities.THREAD_MBEAN.isThreadContentionMonitoringEnabled()) {
                    return 0L;
                }
                ThreadInfo ti = MBeanUtilities.THREAD_MBEAN.getThreadInfo(methodContext.threadId);
                doneMillis = (ti != null ? ti.getWaitedTime() : 0L);
            }
            if(doneMillis < 0L) {
                return 0L;
            }
            return doneMillis - methodContext.startWaitedMillis;
        }

        @Override
        public double getWaitedSeconds() {
            return getWaitedTime() / 1000.0;
        }

        @Override
        public long getBytesAllocated() {
            // -1 signals that allocation could not be measured at the start or at the end.
            if(!methodContext.startBytesAllocatedCaptured) {
                return -1L;
            }
            long doneBytes = (methodContext.completed
                              ? methodContext.doneBytesAllocated
                              : MBeanUtilities.getThreadAllocatedBytes(methodContext.threadId));
            if(doneBytes < 0L) {
                return -1L;
            }
            return doneBytes - methodContext.startBytesAllocated;
        }

        @Override
        public double getPercentageOfTotalCpuTime() {
            // Share of the machine's total CPU; e.g. 2 s of thread CPU over 4 s elapsed on 4
            // processors gives 12.5%.
            return 100.0 * getElapsedTotalCpuNanos() / getElapsedTotalNanos() / MBeanUtilities.getAvailableProcessors();
        }

        @Override
        public double getProcessPercentageOfTotalCpuTime() {
            return 100.0 * getElapsedTotalProcessCpuNanos() / getElapsedTotalNanos()
                / MBeanUtilities.getAvailableProcessors();
        }

        @Override
        public double getPercentageOfProcessCpuTime() {
            // Share of the process's CPU used by this thread, with zero process time giving 0.
            long processCpuNanos = getElapsedTotalProcessCpuNanos();
            if(processCpuNanos == 0L) {
                return 0.0;
            }
            return 100.0 * getElapsedTotalCpuNanos() / processCpuNanos;
        }

        @Override
        public double getAverageActiveContexts() {
            // Integral growth over elapsed time; e.g. growth of 30,000,000 ns over 10,000,000 ns
            // means 3.0 contexts were active on average. Running contexts first bring the integral
            // up to now.
            long doneTotalNanos;
            long endNanos;
            if(methodContext.completed) {
                doneTotalNanos = methodContext.doneTotalActiveContextNanos;
                endNanos = methodContext.endActiveNanos;
            } else {
                long[] nanoData = getTotalActiveContextNanoData();
                doneTotalNanos = nanoData[0];
                endNanos = nanoData[1];
            }
            return (double)(doneTotalNanos - methodContext.registerTotalActiveContextNanos)
                / (endNanos - methodContext.startActiveNanos);
        }

        @Override
        public boolean isError() {
            // An authentication failure on a remote call is not counted as an error; any other
            // recorded exception is.
            return methodContext.server_exception != null
                && (!isRMICall() || !(methodContext.server_exception instanceof AuthenticationException));
        }

        @Override
        public long getRemoteCacheCalls() {
            // Uses the frozen delta once unregistration stored it (zero or more); before that, the
            // live count for the owning thread minus the start.
            Thread t = methodContext.thread;
            long calls = methodContext.cache_calls;
            return (calls >= 0L
                    ? calls
                    : RemoteCacheServer.callRegistrar.getCallsForThread(t) - methodContext.start_cache_calls);
        }

        long getElapsedRemoteCacheNanos() {
            Thread t = methodContext.thread;
            long elapsedNanos = methodContext.cache_elapsed_nanos;
            return (elapsedNanos >= 0L
                    ? elapsedNanos
                    : RemoteCacheServer.callRegistrar.getElapsedNanosForThread(t) - methodContext.start_cache_nanos);
        }

        @Override
        public double getElapsedRemoteCacheSeconds() {
            return getElapsedRemoteCacheNanos() / NANOSECONDS_PER_SECOND;
        }

        @Override
        public double getPercentageOfElapsedTimeInRemoteCaching() {
            long totalNanos = getElapsedTotalNanos();
            // Zero total time gives 0 rather than a division by zero.
            return (totalNanos == 0L ? 0.0 : 100.0 * ((double)getElapsedRemoteCacheNanos() / totalNanos));
        }

        @Override
        public long getJNDICalls() {
            Thread t = methodContext.thread;
            long calls = methodContext.jndi_calls;
            return (calls >= 0L
                    ? calls
                    : IeCallRegistrar.getJNDICallsForThread(t) - methodContext.start_jndi_calls);
        }

        long getElapsedJNDINanos() {
            Thread t = methodContext.thread;
            long elapsedNanos = methodContext.jndi_elapsed_nanos;
            return (elapsedNanos >= 0L
                    ? elapsedNanos
                    : IeCallRegistrar.getElapsedJNDINanosForThread(t) - methodContext.start_jndi_nanos);
        }

        @Override
        public double getElapsedJNDISeconds() {
            return getElapsedJNDINanos() / NANOSECONDS_PER_SECOND;
        }

        @Override
        public double getPercentageOfElapsedTimeInJNDI() {
            long totalNanos = getElapsedTotalNanos();
            return (totalNanos == 0L ? 0.0 : 100.0 * ((double)getElapsedJNDINanos() / totalNanos));
        }

        @Override
        public long getJDBCQueryCalls() {
            Thread t = methodContext.thread;
            ConnectionInfo endInfo = methodContext.end_connection_info;
            // Uses the frozen end snapshot after completion, otherwise the live datastore info of
            // the owning thread.
            if(endInfo == null) {
                endInfo = DatastoreMonitor.getConnectionInfo(t);
            }
            return endInfo.getJdbcQueryCount() - methodContext.start_connection_info.getJdbcQueryCount();
        }

        @Override
        public double getElapsedJDBCSeconds() {
            return getJDBCElapsedNanos() / NANOSECONDS_PER_SECOND;
        }

        @Override
        public double getPercentageOfElapsedTimeInJDBC() {
            long totalNanos = getElapsedTotalNanos();
            return (totalNanos == 0L ? 0.0 : 100.0 * ((double)getJDBCElapsedNanos() / totalNanos));
        }

        long getJDBCConnectionWaitNanos() {
            Thread t = methodContext.thread;
            ConnectionInfo endInfo = methodContext.end_connection_info;
            if(endInfo == null) {
                endInfo = DatastoreMonitor.getConnectionInfo(t);
            }
            return endInfo.getAcquisitionTime() - methodContext.start_connection_info.getAcquisitionTime();
        }

        @Override
        public double getJDBCConnectionWaitTimeSeconds() {
            return getJDBCConnectionWaitNanos() / NANOSECONDS_PER_SECOND;
        }

        @Override
        public double getPercentageOfElapsedTimeInJDBCConnWait() {
            long totalNanos = getElapsedTotalNanos();
            return (totalNanos == 0L ? 0.0 : 100.0 * ((double)getJDBCConnectionWaitNanos() / totalNanos));
        }

        @Override
        public String[] getJDBCDatabaseSessionIds() {
            // Copied in one step from the synchronized set, then sorted with nulls first; null
            // when no session was ever seen.
            Object[] sessionIds = methodContext.dbSessionIds.toArray();
            if(sessionIds.length == 0) {
                return null;
            }
            String[] strings = new String[sessionIds.length];
            int i = 0;
            for(Object sessionId : sessionIds) {
                strings[i] = (sessionId != null ? sessionId.toString() : null);
                i++;
            }
            if(strings.length > 1) {
                Arrays.sort(strings, Comparator.nullsFirst(Comparator.<String>naturalOrder()));
            }
            return strings;
        }

        @Override
        public String getCurrentJDBCDatabaseSessionId() {
            WTConnection conn = methodContext.connection;
            Object sessionId = (conn == null ? null : conn.getInfo().getCurrentSessionId());
            return (sessionId != null ? sessionId.toString() : null);
        }

        long getJDBCElapsedNanos() {
            Thread t = methodContext.thread;
            ConnectionInfo endInfo = methodContext.end_connection_info;
            if(endInfo == null) {
                endInfo = DatastoreMonitor.getConnectionInfo(t);
            }
            return endInfo.getJdbcElapsedTime() - methodContext.start_connection_info.getJdbcElapsedTime();
        }

        @Override
        public String getExceptionClass() {
            Throwable e = methodContext.server_exception;
            return (e != null ? e.getClass().getName() : null);
        }

        @Override
        public String getExceptionMessage() {
            Throwable e = methodContext.server_exception;
            return (e != null ? e.getMessage() : null);
        }

        @Override
        public String[] getExceptionStackTrace() {
            return MBeanUtilities.getExceptionStackTrace(methodContext.server_exception);
        }

        /**
         * Rechecks the thread after capturing, so a context that unregistered meanwhile reports
         * null instead of another task's stack.
         */
        @Override
        public String[] getStackTrace() {
            Thread t = methodContext.thread;
            if(t == null) {
                return null;
            }
            String[] trace = MBeanUtilities.getThreadInfoAsStringArray(t.getId());
            if(methodContext.thread == null) {
                return null;
            }
            return trace;
        }

        @Override
        public String[] dumpStackTrace() {
            return getStackTrace();
        }

        @Override
        public void emailStackTrace(String recipients, String subject) throws IOException, SAXException {
            Thread t = methodContext.thread;
            // Passes -1 as the thread id when the context has no thread.
            Emailer.getInstance(null, true).emailThreadInfo(t != null ? t.getId() : -1L, t, recipients, subject);
        }

        @Override
        public long getWTObjectsConstructed() {
            WTObjectCounter counter = methodContext.wtObjectCounter;
            // -1 signals that no object counter is attached.
            return (counter != null ? counter.getMaterialized() : -1L);
        }

        @Override
        public long getWTObjectsFinalized() {
            WTObjectCounter counter = methodContext.wtObjectCounter;
            return (counter != null ? counter.getFinalized() : -1L);
        }

        @Override
        public CompositeData getObjectCounterData() throws OpenDataException {
            WTObjectCounter counter = methodContext.wtObjectCounter;
            return (counter != null ? counter.getAsOpenData() : null);
        }

        @Override
        public CompositeData getBlockingCallInfo() throws OpenDataException {
            Thread t = methodContext.thread;
            if(t == null) {
                return null;
            }
            return CallInfoUtil.getCompositeData(CallInfo.get(t));
        }

        @Override
        public String[] getRemoteCacheCallReport() {
            ConcurrentHashMap<String,long[]> histoData = methodContext.remoteCacheCallHistoData;
            if(histoData == null) {
                return null;
            }
            // Each report line reads like "srvA.get: 2 calls; 0.008 secs"; rows are ordered by
            // elapsed time, then call count, both descending, then by name.
            List<Object[]> rows = new ArrayList<Object[]>(histoData.size());
            for(Map.Entry<String,long[]> entry : histoData.entrySet()) {
                long[] data = entry.getValue();
                rows.add(new Object[] {entry.getKey(), Long.valueOf(data[0]), Long.valueOf(data[1])});
            }
            // Sort by elapsed time, then call count (both descending), then name
            Collections.sort(rows, new Comparator<Object[]>() {
                @Override
                public final int compare(Object[] row1, Object[] row2) {
                    long nanos1 = (Long)row1[2];
                    long nanos2 = (Long)row2[2];
                    if(nanos1 < nanos2) {
                        return 1;
                    }
                    if(nanos1 > nanos2) {
                        return -1;
                    }
                    long calls1 = (Long)row1[1];
                    long calls2 = (Long)row2[1];
                    if(calls1 < calls2) {
                        return 1;
                    }
                    if(calls1 > calls2) {
                        return -1;
                    }
                    return ((String)row1[0]).compareTo((String)row2[0]);
                }
            });
            int size = rows.size();
            String[] report = new String[size];
            for(int i = 0; i < size; i++) {
                Object[] row = rows.get(i);
                report[i] = row[0] + ": " + row[1] + " calls; " + ((Long)row[2]).longValue() / NANOSECONDS_PER_SECOND + " secs";
            }
            return report;
        }

        @Override
        public TabularData getRemoteCacheCallData() throws OpenDataException {
            ConcurrentHashMap<String,long[]> histoData = methodContext.remoteCacheCallHistoData;
            if(histoData == null) {
                return null;
            }
            TabularDataSupport table = MBeanUtilities.newTabularDataSupport(REMOTE_CACHE_DATA_TYPE,
                                                                            histoData.size(), 0.75f);
            for(Map.Entry<String,long[]> entry : histoData.entrySet()) {
                String key = entry.getKey();
                long[] data = entry.getValue();
                // Splits at the last dot, so a server name containing dots stays whole, e.g.
                // "a.b.get" gives server "a.b" and operation "get".
                int dotIndex = key.lastIndexOf('.');
                String cacheServerName = key.substring(0, dotIndex);
                String operationName = key.substring(dotIndex + 1);
                long calls = data[0];
                long elapsedNanos = data[1];
                table.put(new CompositeDataSupport(REMOTE_CACHE_DATA_ENTRY_TYPE, REMOTE_CACHE_DATA_ENTRY_TYPE_ITEMS,
                                                   new Object[] {cacheServerName, operationName, Long.valueOf(calls),
                                                                 Double.valueOf(elapsedNanos / NANOSECONDS_PER_SECOND)}));
            }
            return table;
        }

        @Override
        public void interrupt() {
            // Locks the context as MethodContext.interrupt does (the lock is reentrant) and logs
            // to the monitor's context logger only when a monitor exists.
            synchronized(methodContext) {
                Thread t = methodContext.thread;
                if(t != null) {
                    MethodContextMonitor mcMonitor = monitor;
                    if(mcMonitor != null) {
                        Logger contextLogger = mcMonitor.getContextLogger();
                        contextLogger.callAppenders(new LoggingEvent(loggerClassname, contextLogger, Level.WARN,
                                                                     "Interrupting method context " + methodContext.getId()
                                                                     + " with thread " + t.getName()
                                                                     + " [" + t.getId() + "] via JMX", null));
                    }
                    methodContext.interrupt();
                }
            }
        }
    }

    /**
     * Called from unregister on the unregistering thread after the context is marked completed and
     * its final statistics are frozen.
     */
    public interface Listener {
        public void contextCompleted(final MethodContext mc);
    }

    /**
     * Compile-time constants, so the constructors used during static initialization already see
     * their values even though they are declared last.
     */
    private static final int INITIAL_HASHTABLE_SIZE = 16;
    private static final float HASHTABLE_LOAD_FACTOR = 0.5f;
    /**
     * Passed to toArray so the array is allocated at the right size.
     */
    private static final MethodContext[] emptyMethodContextArray = new MethodContext[0];
}
