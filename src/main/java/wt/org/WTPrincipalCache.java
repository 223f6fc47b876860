/*
 * Caches users, groups and organizations in memory, keyed by ObjectIdentifier, with side maps that
 * link upper-cased authentication names and directory keys (dn plus repository) to those
 * identifiers and back. Lookups by principal, directory key or authentication name first resolve
 * an ObjectIdentifier and then fetch the WTPrincipalCacheElement. That element stores parent
 * groups, members, organization and subordinates as identifiers rather than objects. The paired
 * forward and reverse maps are guarded by `lock` and kept in step with the base cache through the
 * putEntry, removeEntry and overflow overrides, and get drops elements whose time to live has
 * passed. On the server it also keeps open-addressed long tables of orphan groups and
 * single-parent groups, plus a set of users without an organization, all guarded by the instance
 * monitor.
 */
package wt.org;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.cache.CacheFactory;
import wt.cache.CacheManager;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistInfo;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/****
* A WTPrincipal cache
****/
public class WTPrincipalCache extends CacheManager {

    /**
     * Monitor for the four paired maps (authNames, rAuthNames, dirKeys, rDirKeys), so that a
     * forward entry and its reverse entry are written or dropped in one hold by putEntry,
     * removeEntry, overflow, the getPrincipal back-fills and reset. It is separate from the
     * instance monitor, which guards the orphan table, the one-parent table and the set of users
     * without an organization. reset takes the instance monitor first and then this one.
     */
    Object lock = new Object();

    /**
     * Base capacity used to size the five side maps. It is read through super.getDefaultSize, so
     * the getDefaultSize override in this class is not consulted for it.
     */
    final int size;
    /**
     * Maps an upper-cased authentication name to an ObjectIdentifier. It is filled by putEntry for
     * enabled users, by putAuthNameKey and by the getPrincipal(AuthNameKey) back-fill.
     */
    final Map authNames;
    /**
     * Reverse of authNames, from ObjectIdentifier to upper-cased name, so that removing or
     * evicting an oid can find and drop the forward entry without a scan.
     */
    final Map rAuthNames;
    /**
     * Maps an upper-cased alias to the user name exactly as putAuthNameAlias received it;
     * getAuthUser upper-cases that name before using it as an authNames key. It has no reverse map
     * and is emptied only by reset.
     */
    final Map authNameAliases;
    /**
     * Maps a DirectoryKey (dn plus repository) to an ObjectIdentifier; every lookup by directory
     * key in this class reads this map first.
     */
    final Map dirKeys;
    /**
     * Reverse of dirKeys, keyed by ObjectIdentifier, read by removeEntry and overflow to drop the
     * matching dirKeys entry.
     */
    final Map rDirKeys;

    /**
     * Open-addressed hash set of orphan group ids, probed linearly by findOrphanGroupIndex. A zero
     * slot means empty, so an id of 0 cannot be recorded. On growth or reset the field gets a new
     * array rather than a resized one, and the field is volatile so unlocked readers such as
     * isOrphanGroup always get a whole array. It is allocated only on the server.
     */
    private volatile long orphanGroups[] = null;
    private volatile int orphanGroupCount = 0;

    /**
     * Open-addressed table of (child id, parent id) pairs: each child id sits at an even index and
     * its single parent id in the next slot. It follows the same zero-means-empty and
     * replace-on-growth rules as orphanGroups.
     */
    private volatile long oneParentGroups[] = null;
    private volatile int oneParentGroupCount = 0;
    /**
     * Maps a parent id to the parent's ObjectIdentifier, so hasOneParent can return the identifier
     * object while the pair table stores only longs. The first identifier recorded for an id is
     * kept.
     */
    private final HashMap<Long, ObjectIdentifier> oneParentGroupMap;

    /**
     * ObjectIdentifiers of cached users whose organization name is null. _putPrincipal,
     * removeEntry and removePrincipal maintain it under the instance monitor.
     */
    private final HashSet<ObjectIdentifier> usersWithoutOrganizations;

    /**
     * True until the constructor body finishes. While it is set, get returns null, getDefaultSize
     * answers 100, and put, putEntry, removeEntry, overflow and reset return without acting.
     */
    private boolean cacheNotReady = true;
    /**
     * Defaults for wt.principal.cache.timeToLive and wt.principal.cache.timeToLiveRandomizer. The
     * randomizer is in seconds, because _putPrincipal multiplies it by 1000 before passing it to
     * the element.
     */
    private static int TIME_TO_LIVE_DEFAULT = 0;
    private static int TTL_RANDOMIZER_DEFAULT = 600;
    /**
     * When positive, every oid-based lookup increments the shared static cacheHits, and each Nth
     * hit logs the map summary. For example, with 250 the summary is logged on hits 250, 500 and
     * 750. Zero turns the summary off.
     */
    private static int cacheSummaryInterval = 0;
    private static int cacheHits = 0;
    /**
     * Upper bound on the members stored per group; the default of 0 means no bound. A group above
     * the bound gets a null member array, not a truncated one.
     */
    private static int maxCachedMembers = 0;
    /**
     * Same rule as maxCachedMembers, applied separately to each all-parents map and each
     * immediate-parents map.
     */
    private static int maxCachedParents = 0;
    /**
     * Passed to WTPrincipalCacheElement.timeToLiveExpired on every oid lookup made through get.
     */
    private static long timeToLive = 0;
    private static long timeToLiveRandomizer = 0;

    /**
     * Flag to control verbose messages to logger.
     **/
    protected static boolean VERBOSE = false;
    /**
     * When set and debug logging is on, putEntry dumps the calling thread's stack for each entry
     * it stores.
     */
    protected static boolean STACKTRACE = false;

    /**
     * Threshold for reporting of excessive lock acquisition times.  Only
     * used if MONITOR_SYNCH_NANOS (below) is true.
     **/
    protected static final long SYNCH_VERBOSE_THRESHOLD_NANOS;

    /**
     * Flag to control whether or not synchronized statements should attempt
     * to capture time required to acquire locks.  This will be true if
     * the wt.util.synchronizeVerbose property (in milliseconds) is > 0.
     **/
    protected static final boolean MONITOR_SYNCH_NANOS;

    /**
     * Number of nanoseconds in a milli
     **/
    private static final long NANOS_PER_MILLI_AS_LONG=1000000;

    /**
     * Factory for the five side maps, built once in the static initializer from the property named
     * by LOOKUP_KEY; createCache hands it to CacheFactory.createCacheMap.
     */
    private static final CacheFactory<Object, Object> cacheFactory;
    private static final String CACHE_REGION = "wt.org.WTPrincipalCache-internalCaches";
    private static final String CACHE_SECTION = "WTPrincipalCache-internalCaches";
    /**
     * The property key naming the cache factory class for the internal caches.
     */
    private static final String LOOKUP_KEY = "wt.cache." + CACHE_SECTION + ".cacheFactory";

    /**
     * Main logger for this class; synchLogger below receives the lock-wait timings written by
     * doSynchLogging.
     */
    private static final Logger logger = LogR.getLogger(WTPrincipalCache.class.getName());
    private static final Logger synchLogger = LogR.getLogger("wt.synchronization.waits");

    static {

        // Reads all tuning properties once per class load. A failure is logged and rethrown, so
        // the class never loads with its final statics unset.
        try {

            WTProperties props = WTProperties.getLocalProperties();

            VERBOSE = props.getProperty("wt.org.verboseCache", false);

            cacheSummaryInterval = props.getProperty("wt.principal.cache.summaryInterval", 0);
            maxCachedMembers = props.getProperty("wt.principal.cache.maxCachedMembers", 0);
            maxCachedParents = props.getProperty("wt.principal.cache.maxCachedParents", 0);
            timeToLive = props.getProperty("wt.principal.cache.timeToLive", TIME_TO_LIVE_DEFAULT);
            timeToLiveRandomizer = props.getProperty("wt.principal.cache.timeToLiveRandomizer", TTL_RANDOMIZER_DEFAULT);
            STACKTRACE = props.getProperty("wt.principal.cache.stackTrace", false);

            // The property is given in milliseconds. A value of 5 gives 5,000,000 ns; the default
            // of -1 gives -1,000,000, which is not positive and leaves monitoring off.
            SYNCH_VERBOSE_THRESHOLD_NANOS =
                props.getProperty("wt.util.synchronizeVerbose", -1) * NANOS_PER_MILLI_AS_LONG;
            MONITOR_SYNCH_NANOS = SYNCH_VERBOSE_THRESHOLD_NANOS>0;

            //
            // If synch monitoring has been enabled then make sure that the
            // synchVerboseLogger will actually log at least INFO level
            // messages.
            //
            if (MONITOR_SYNCH_NANOS && !synchLogger.isInfoEnabled()) {
                  synchLogger.setLevel(Level.INFO);
            }

            //
            // Make sure that the logger actually displays messages at least
            // at the DEBUG level if we are running with verbose logging
            //
            if (VERBOSE && !logger.isDebugEnabled()) {
                logger.setLevel(Level.DEBUG);
            }


            // Must be set before any instance exists, because the constructor's createCache calls
            // read this static field.
            cacheFactory = CacheFactory.newCacheFactory(props, LOOKUP_KEY, CACHE_REGION, CACHE_SECTION);

        } catch (Throwable t) {
            // A VirtualMachineError such as OutOfMemoryError is rethrown unchanged; any other
            // Throwable is wrapped in ExceptionInInitializerError.
            logger.error("Could not initialize " + WTPrincipalCache.class.getSimpleName() + " class", t);
            /* Note that an exception in a static initializer leaves the class unloadable for the remainder of the JVM's
             * life */
            if (t instanceof VirtualMachineError)
                throw (VirtualMachineError) t;
            throw new ExceptionInInitializerError(t);
        }

    }

    /**
     * The side maps are sized from the base default by integer division before Math.round, so a
     * size of 5000 gives 1250 for each authentication-name map and 1666 for each directory-key
     * map. The orphan, one-parent and user tables exist only when RemoteMethodServer.ServerFlag is
     * set and stay null otherwise.
     */
    public WTPrincipalCache() throws RemoteException {
        size = super.getDefaultSize();
        authNames = createCache(Math.round(size / 4));
        rAuthNames = createCache(Math.round(size / 4));
        authNameAliases = createCache(Math.round(size / 4));
        dirKeys = createCache(Math.round(size / 3));
        rDirKeys = createCache(Math.round(size / 3));

        if (RemoteMethodServer.ServerFlag) {
            // Each long table starts at 3000 slots. The first rebuild happens when the 1000th
            // orphan id or the 500th child-parent pair is added.
            orphanGroups = new long[3000];
            oneParentGroups = new long[3000];
            oneParentGroupMap = new HashMap<Long, ObjectIdentifier>();
            usersWithoutOrganizations = new HashSet<ObjectIdentifier>();

        } else {
            oneParentGroupMap = null;
            usersWithoutOrganizations = null;
        }

        // Cleared last, so that any put, get or removal attempted while the maps are still being
        // built is ignored.
        cacheNotReady = false;

    } //End constructor


    /**
     * Creates a principal cache map of the specified initial capacity.
     * @param initialCapacity - the initial map capacity
     * @return a cache map with the specified initial capacity
     */
    private static Map createCache(int initialCapacity) {
        // The map type and its eviction behaviour come from cacheFactory, not from this class.
        return CacheFactory.createCacheMap(cacheFactory, initialCapacity);
    }


    /**
     * On the server, the side-map entries tied to the evicted key are dropped under lock before
     * the base class handles the eviction. This stops dirKeys and authNames from pointing at an
     * oid whose element is gone. Unlike removeEntry, it leaves the orphan, one-parent and user
     * tables alone and removes no AuthNameKey or DirectoryKey entries from the base cache.
     */
    @Override
    protected void overflow(Object key, Object value) {
        // If this is the principal cache object being instantiated
        // and overflow() has been invoked because of a configuration
        // settings, the processing of overflow() should be skipped.
        if (cacheNotReady) {
            return;
        }

        if (RemoteMethodServer.ServerFlag) {

            if (logger.isDebugEnabled()) {
                logger.debug("principal cache overflow on key " + key);
            }

            // startNanos is read only when monitoring is on, so the -1 placeholder never reaches
            // doSynchLogging.
            long startNanos = MONITOR_SYNCH_NANOS ? System.nanoTime() : -1;
            synchronized(lock) {
                if (MONITOR_SYNCH_NANOS) {
                    doSynchLogging(startNanos, "SYNCH_VERBOSE took some time to acquire lock in principal Cache removeEntry");
                }
                // Drops the reverse and forward directory-key entries for the evicted key. The
                // auth-name maps are cleaned only when the value holds a WTUser.
                DirectoryKey dirKey = (DirectoryKey)rDirKeys.get(key);
                if (dirKey != null) {
                    rDirKeys.remove(key);
                    dirKeys.remove(dirKey);
                }
                // Only users get authentication-name entries in putEntry, so groups and
                // organizations are skipped here.
                if ((value instanceof WTPrincipalCacheElement)
                    && (((WTPrincipalCacheElement) value).getPrincipal() instanceof WTUser)) { // if its not a user then it's a group
                    String authName = (String)rAuthNames.get(key);
                    if (authName != null) {
                        rAuthNames.remove(key);
                        authNames.remove(authName);
                    }
                }
            } // end snchronized
        }
        // Runs in every mode once the cache is ready, and on the server only after the side maps
        // are cleaned.
        super.overflow(key,value);
    }

    //
    // Method to capture monitoring information for synchronization, but only
    // if it takes longer than a specified time.  Note that the
    // thresholdNanos value must be greater than 0 or the method will do
    // nothing.
    //
    private static void doSynchLogging(long startNanos, String msg) {

        // Time spent waiting since startNanos. It is logged only above the threshold: with a 5 ms
        // threshold, a 7,200,000 ns wait is logged and a 3,000,000 ns wait is not.
        long deltaNanos = System.nanoTime() - startNanos;

        if ( deltaNanos > SYNCH_VERBOSE_THRESHOLD_NANOS) {
            synchLogger.info(msg + ": " + deltaNanos + " ns");
        }
    }

    /**
     * On the server, a DirectoryKey first removes the principal it maps to, while an
     * OrphanGroupKey only records its id as an orphan group and stops. For other keys, the base
     * entry and both map pairs are cleaned in one lock hold. Then, outside the lock, an oid is
     * taken out of the orphan, one-parent and user tables, and the name and directory keys that
     * pointed to it are removed from the base cache as well.
     */
    @Override
    protected void removeEntry(Object key) {
        // If this is the principal cache object being instantiated
        // and removeEntry() has been invoked because of a configuration
        // settings, the processing of removeEntry() should be skipped.
        if (cacheNotReady) {
            return;
        }

        if (RemoteMethodServer.ServerFlag) {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.removeEntry " + key);
                logger.debug("WTPrincipalCache.removeEntry stack trace", new Exception("Stack trace"));
            }

            if (key instanceof DirectoryKey) {
                getOidAndRemoveEntry(key);
            } else if (key instanceof OrphanGroupKey) {
                // addOrphanGroup(long) is called here instead of the public variant, so no further
                // removal of an OrphanGroupKey is started from inside this removal.
                addOrphanGroup(((OrphanGroupKey) key).id);
                return;
            }

            Object authName = null;
            Object dirKey = null;

            long startNanos = MONITOR_SYNCH_NANOS ? System.nanoTime() : -1;
            synchronized(lock) {
                if (MONITOR_SYNCH_NANOS) {
                    doSynchLogging(startNanos, "SYNCH_VERBOSE took some time to acquire lock in principal Cache removeEntry2");
                }
                // The base removal and the side-map cleanup share one hold of lock, so other code
                // that takes lock sees them change together.
                super.removeEntry(key);
                authName = rAuthNames.get(key);
                if (authName != null) {
                    rAuthNames.remove(key);
                    authNames.remove(authName);
                }

                dirKey = rDirKeys.get(key);
                if (dirKey != null) {
                    rDirKeys.remove(key);
                    dirKeys.remove(dirKey);
                }
            }


            // These three tables use the instance monitor, not lock, and are updated after lock is
            // released.
            if (key instanceof ObjectIdentifier) {
                removeOrphanGroup((ObjectIdentifier)key);
                removeOneParentGroup((ObjectIdentifier)key);
                removeUserWithoutOrg((ObjectIdentifier)key);
            }
            // The name and directory key read under lock are used here to drop the base-cache
            // entries keyed by them, through super.remove rather than this class's remove.
            if (authName != null) {
                super.remove(new AuthNameKey((String) authName));
            }
            if (dirKey != null) {
                super.remove((DirectoryKey) dirKey);
            }

        } else {
            // Off the server no side maps are maintained here; only the base entry is removed.
            super.removeEntry(key);
        }
    }


    // Removes the principal cached under the object identifier mapped to the directory key.
    private void getOidAndRemoveEntry(Object key) {

        // This must be the reverse of putDirectoryKey
        ObjectIdentifier oid = (ObjectIdentifier) dirKeys.get(key);
        // Resolves the key through dirKeys only. If the key is not there, nothing is removed at
        // this step and removeEntry carries on with its general cleanup.
        if (oid != null) {
            remove(oid);
            return;
        }
    }

    /**
     * Logs the string forms of the three lookup maps at INFO. Lookups call it whenever the hit
     * counter reaches a multiple of cacheSummaryInterval.
     */
    private void reportCacheStats() {
        if (logger.isInfoEnabled()) {
            logger.info(
                "WTPrincipalCache Statistics:\n" +
                "         authNames: " + authNames + "\n" +
                "   authNameAliases: " + authNameAliases + "\n" +
                "           dirKeys: " + dirKeys);
        }
    }


    /**
    * get a Principal given an AuthName. If the auth name is unknown -- look in the aliases
    */
    public WTPrincipal getAuthUser(String authName) {
        // Tries three sources in order: authNames under the upper-cased name, then authNames under
        // the alias target, then the base-cache AuthNameKey entry for the upper-cased name. For
        // example, "user1" is looked up as "USER1"; if only an alias from "USER1" to "acct1"
        // exists, "ACCT1" is tried next. The base-cache step uses the upper-cased input, not the
        // alias target, and does not back-fill authNames the way getPrincipal(AuthNameKey) does.
        // Returns null for null input or when every step misses.
        if (authName == null)
            return null;

        String upperName = authName.toUpperCase();

        ObjectIdentifier oid = (ObjectIdentifier)authNames.get(upperName);
        if (oid == null) {
            // try auth Aliases
            String actualName = (String) authNameAliases.get(upperName);
            // this username has an alias let's see if we can find the alias name
            if (actualName != null) {
               actualName = actualName.toUpperCase();
               oid = (ObjectIdentifier)authNames.get(actualName);
            }
            // we still haven't found it in the cache let's look in the cache
            if (oid == null) {
                oid = (ObjectIdentifier)get(new AuthNameKey(upperName));
                if (oid == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("authenticated user " + authName + " NOT found in cache");
                    }
                    return null;
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("authenticated user " + authName + " found in cache");
        }

        // Do we need to see whats happening in the cache?
        if (cacheSummaryInterval > 0 &&
            ++cacheHits % cacheSummaryInterval == 0) {
            reportCacheStats();
        }

        // A name hit can still yield null if the element under that oid is missing or has expired
        // in get.
        return getPrincipal(oid);
    }

    /**
    * cache in AuthNameAlias.
    */
    public void putAuthNameAlias(String userName, String alias) {
        // The alias is upper-cased for matching, while userName is stored as given and upper-cased
        // by getAuthUser when read. A null alias is ignored.
        if (alias != null) {
            authNameAliases.put(alias.toUpperCase(), userName);
            if (logger.isDebugEnabled()) {
                logger.debug("added alias " + alias + " for authenticated user " + userName);
            }
        }
    }

    /**
     * keep a Map of parent groups in the cache
     */
    public void putParentGroups(WTPrincipal principal, Map parentGroups) {
        // Prefers the persisted ObjectIdentifier. Without one, the principal is found through its
        // dn and repository, which works only if dirKeys already maps that key; with neither,
        // nothing is stored. Like the other setters on this path, it updates an element that is
        // already cached and never creates one.
        ObjectIdentifier oid = null;
        PersistInfo pInfo = principal.getPersistInfo();
        if (pInfo != null) {
            oid = pInfo.getObjectIdentifier();
        }
        if (oid != null) {
            putParentGroups(oid, parentGroups);
            // Runs after the parents are stored and makes the base cache map the principal's
            // directory key to its oid.
            putDirectoryKey(principal);
        } else {
            String dn = principal.getDn();
            String domain = principal.getRepository();
            if ((dn != null) && (domain != null)) {
                DirectoryKey dkey = new DirectoryKey(dn, domain);
                putParentGroups(dkey, parentGroups);
            }
        }
    }

    /**
     * keep a Map of immediate parent groups in the cache
     */
    public void putImmediateParentGroups(WTPrincipal principal, Map parentGroups) {
        // Uses the same oid-then-directory-key resolution as putParentGroups(WTPrincipal), but
        // stores only the immediate parents.
        ObjectIdentifier oid = null;
        PersistInfo pInfo = principal.getPersistInfo();
        if (pInfo != null) {
            oid = pInfo.getObjectIdentifier();
        }
        if (oid != null) {
            putImmediateParentGroups(oid, parentGroups);
            putDirectoryKey(principal);
        } else {
            String dn = principal.getDn();
            String domain = principal.getRepository();
            if ((dn != null) && (domain != null)) {
                DirectoryKey dkey = new DirectoryKey(dn, domain);
                putImmediateParentGroups(dkey, parentGroups);
            }
        }
    }

    /**
     * keep Maps of all parent groups and immediate parent groups in the cache
     */
    public void putPrincipalAndAllParentGroups(WTPrincipal principal, Map parentGroups, Map immediateParentGroups) throws WTException {
        // Unlike the other parent setters, this caches the principal itself through _putPrincipal
        // and passes the fresh element on, so parents are stored even when nothing was cached
        // before. An unpersisted principal is matched by its directory key in dirKeys; if that
        // misses, nothing is cached. It throws whatever _putPrincipal throws.
        ObjectIdentifier oid = null;
        PersistInfo pInfo = principal.getPersistInfo();
        if (pInfo != null) {
            oid = pInfo.getObjectIdentifier();
        }
        if (oid != null) {
            putDirectoryKey(principal);
        } else {
            String dn = principal.getDn();
            String domain = principal.getRepository();
            if ((dn != null) && (domain != null)) {
                DirectoryKey dkey = new DirectoryKey(dn, domain);
                oid = (ObjectIdentifier)dirKeys.get(dkey);
                if ((oid == null) && logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.putPrincipalAndAllParentGroups: No oid found for " + dkey);
                }
            }
        }
        if (oid != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putPrincipalAndAllParentGroups: " + oid);
            }
            // Passing the new element lets putParentsAndImmediateParentGroups skip its own get and
            // the time-to-live check that comes with it.
            putParentsAndImmediateParentGroups(oid, _putPrincipal(oid, principal), parentGroups, immediateParentGroups);
        }
    }

    /**
     * keep Maps of all parent groups and immediate parent groups of the object in the cache
     */
    public void putParentsAndImmediateParentGroups(WTPrincipal principal, Map parentGroups, Map immediateParentGroups) {
        // Stores both parent maps on an element that is already cached, resolved by oid first and
        // by directory key second.
        ObjectIdentifier oid = null;
        PersistInfo pInfo = principal.getPersistInfo();
        if (pInfo != null) {
            oid = pInfo.getObjectIdentifier();
        }
        if (oid != null) {
            putParentsAndImmediateParentGroups(oid, null, parentGroups, immediateParentGroups);
            putDirectoryKey(principal);
        } else {
            String dn = principal.getDn();
            String domain = principal.getRepository();
            if ((dn != null) && (domain != null)) {
                DirectoryKey dkey = new DirectoryKey(dn, domain);
                putParentsAndImmediateParentGroups(dkey, parentGroups, immediateParentGroups);
            }
        }
    }


    //===============================================================================

    /**
     * keep a Map of parent groups in the cache
     */
    public void putParentGroups(DirectoryKey dkey, Map parentGroups) {
        // Resolves through dirKeys only. Unlike getPrincipal(DirectoryKey), it does not fall back
        // to a DirectoryKey entry in the base cache; the other DirectoryKey overloads in this
        // class behave the same way.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putParentGroups: " + dkey);
        }
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid != null) {
            putParentGroups(oid, parentGroups);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putParentGroups: No oid found for " + dkey);
            }
        }
    }

    /**
     * keep a Map of immediate parent groups in the cache
     */
    public void putImmediateParentGroups(DirectoryKey dkey, Map parentGroups) {
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putImmediateParentGroups: " + dkey);
        }
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid != null) {
            putImmediateParentGroups(oid, parentGroups);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putImmediateParentGroups: No oid found for " + dkey);
            }
        }
    }

    /**
     * keep Maps of all parent groups and immediate parent groups of the object in the cache
     */
    public void putParentsAndImmediateParentGroups(DirectoryKey dkey, Map parentGroups, Map immediateParentGroups) {
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putParentsAndImmediateParentGroups: " + dkey);
        }
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid != null) {
            putParentsAndImmediateParentGroups(oid, null, parentGroups, immediateParentGroups);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putParentsAndImmediateParentGroups: No oid found for " + dkey);
            }
        }
    }

    /**
     * keep a Map of all parent groups in the cache
     */
    public void putParentGroups(ObjectIdentifier oid, Map parentGroups) {
        // The oid is removed from the orphan and one-parent tables before anything else, even when
        // no element is cached, so isOrphanGroup and hasOneParent stop answering for it. The map
        // values must be WTPrincipalReference, and only their keys are kept. Above
        // maxCachedParents the parents are stored as null; for example, with a limit of 50 a
        // 60-entry map leaves the element without cached parents.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putParentGroups " + oid);
        }

        removeOrphanGroup(oid);
        removeOneParentGroup(oid);

        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            if ((maxCachedParents > 0) &&
                (parentGroups != null) &&
                (parentGroups.size() > maxCachedParents)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.putParentGroups: " + oid +
                                 ", too many parents to cache: " + parentGroups.size() +
                                 " > " + maxCachedParents);
                }
                parentGroups = null;
            }
            ce.setParentGroups((parentGroups == null) ? null : getOidsFromRefs(parentGroups));
            // put applies its inflation check and deflation again before the updated element is
            // stored.
            put(oid, ce);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putParentGroups No WTPrincipalCacheElement found for " + oid);
            }
        }
    }

    /**
     * keep a Map of immediate parent groups in the cache
     */
    public void putImmediateParentGroups(ObjectIdentifier oid, Map parentGroups) {
        // Mirror of putParentGroups(ObjectIdentifier, Map) for the immediate parents, with the
        // same size limit and the same table cleanup.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putImmediateParentGroups " + oid);
        }

        removeOrphanGroup(oid);
        removeOneParentGroup(oid);

        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            if ((maxCachedParents > 0) &&
                (parentGroups != null) &&
                (parentGroups.size() > maxCachedParents)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.putImmediateParentGroups: " + oid +
                                 ", too many parents to cache: " + parentGroups.size() +
                                 " > " + maxCachedParents);
                }
                parentGroups = null;
            }
            ce.setImmediateParentGroups((parentGroups == null) ? null : getOidsFromRefs(parentGroups));
            put(oid, ce);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putImmediateParentGroups No WTPrincipalCacheElement found for " + oid);
            }
        }
    }

    /**
     * keep Maps of all parent groups and immediate parent groups of the object in the cache
     */
    protected void putParentsAndImmediateParentGroups(ObjectIdentifier oid, WTPrincipalCacheElement ce, Map parentGroups, Map immediateParentGroups) {
        // ce is looked up only when the caller passes null. With maxCachedParents positive, each
        // map is checked on its own: a 60-entry parent map and a 10-entry immediate map under a
        // limit of 50 give null parents and ten immediate parents. Both fields are always
        // rewritten, so a null argument clears what was cached before.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putParentsAndImmediateParentGroups " + oid);
        }
        removeOrphanGroup(oid);
        removeOneParentGroup(oid);

        if (ce == null) {
            ce = (WTPrincipalCacheElement)get(oid);
        }
        if (ce != null) {
            if (maxCachedParents > 0) {
                if ((parentGroups != null) &&
                    (parentGroups.size() > maxCachedParents)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("WTPrincipalCache.putParentsAndImmediateParentGroups: " + oid +
                                     ", too many parents to cache: " + parentGroups.size() +
                                     " > " + maxCachedParents);
                    }
                    parentGroups = null;
                }
                if ((immediateParentGroups != null) &&
                    (immediateParentGroups.size() > maxCachedParents)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("WTPrincipalCache.putParentsAndImmediateParentGroups: " + oid +
                                     ", too many immediate parents to cache: " + immediateParentGroups.size() +
                                     " > " + maxCachedParents);
                    }
                    immediateParentGroups = null;
                }
            }
            ce.setParentGroups((parentGroups == null) ? null : getOidsFromRefs(parentGroups));
            ce.setImmediateParentGroups((immediateParentGroups == null) ? null : getOidsFromRefs(immediateParentGroups));
            put(oid, ce);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putParentsAndImmediateParentGroups No WTPrincipalCacheElement found for " + oid);
            }
        }
    }


    /**
    * get a Map of parent groups given a principal
    */
    public Map getParentGroups(WTPrincipal principal) throws WTException {
        // Uses the oid for a persisted principal and its directory key otherwise. Returns null
        // when neither exists, when no oid is mapped, or when no parents are cached.
        ObjectIdentifier oid = null;
        PersistInfo pInfo = principal.getPersistInfo();
        if (pInfo != null) {
            oid = pInfo.getObjectIdentifier();
        }
        if (oid != null) {
            return getParentGroups(oid);
        } else {
            String dn = principal.getDn();
            String domain = principal.getRepository();
            if ((dn != null) && (domain != null)) {
                DirectoryKey dkey = new DirectoryKey(dn, domain);
                return getParentGroups(dkey);
            }
        }
        return null;
    }

    /**
    * get a Map of immediate parent groups given a principal
    */
    public Map getImmediateParentGroups(WTPrincipal principal) throws WTException {
        // Same resolution order as getParentGroups(WTPrincipal), returning the immediate parents
        // instead.
        ObjectIdentifier oid = null;
        PersistInfo pInfo = principal.getPersistInfo();
        if (pInfo != null) {
            oid = pInfo.getObjectIdentifier();
        }
        if (oid != null) {
            return getImmediateParentGroups(oid);
        } else {
            String dn = principal.getDn();
            String domain = principal.getRepository();
            if ((dn != null) && (domain != null)) {
                DirectoryKey dkey = new DirectoryKey(dn, domain);
                return getImmediateParentGroups(dkey);
            }
        }
        return null;
    }

    //===============================================================================

    /**
    * get a Map of parent groups given a directory key
    */
    public Map getParentGroups(DirectoryKey dkey) throws WTException {
        // Looks in dirKeys only, so a null result does not distinguish a missing mapping from an
        // element with no cached parents.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.getParentGroups " + dkey);
        }
        Map refs = null;
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid != null) {
            refs = getParentGroups(oid);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.getParentGroups: No oid found for " + dkey);
            }
        }
        return refs;
    }

    /**
    * get a Map of immediate parent groups given a directory key
    */
    public Map getImmediateParentGroups(DirectoryKey dkey) throws WTException {
        // Same dirKeys-only lookup as getParentGroups(DirectoryKey), for the immediate parents.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.getImmediateParentGroups " + dkey);
        }
        Map refs = null;
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid != null) {
            refs = getImmediateParentGroups(oid);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.getImmediateParentGroups: No oid found for " + dkey);
            }
        }
        return refs;
    }

    /**
    * get a Map of parent groups given an object identifier
    */
    public Map getParentGroups(ObjectIdentifier oid) throws WTException {
        // Counts as a hit for the statistics interval whether or not anything is found. The map
        // comes from the element's getParentReferences, so null covers a missing element, an
        // expired element, and parents that were never stored or were dropped by the size limit.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.getParentGroups (oid)" + oid);
        }
        Map refs = null;

        if (cacheSummaryInterval > 0 &&
            ++cacheHits % cacheSummaryInterval == 0) {
            reportCacheStats();
        }

        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            refs = ce.getParentReferences();
        }
        if (logger.isDebugEnabled()) {
            if (refs != null) {
                logger.debug("WTPrincipalCache.getParentGroups " + refs.size() + " cached parent groups found for " + oid);
            } else {
                logger.debug("WTPrincipalCache.getParentGroups No cached parent groups found for " + oid);
            }
        }
        return refs;
    }

    /**
    * get a Map of immediate parent groups given an object identifier
    */
    public Map getImmediateParentGroups(ObjectIdentifier oid) throws WTException {
        // Same as getParentGroups(ObjectIdentifier), reading the element's immediate parent
        // references.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.getImmediateParentGroups (oid)" + oid);
        }
        Map refs = null;

        if (cacheSummaryInterval > 0 &&
            ++cacheHits % cacheSummaryInterval == 0) {
            reportCacheStats();
        }

        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            refs = ce.getImmediateParentReferences();
        }
        if (logger.isDebugEnabled()) {
            if (refs != null) {
                logger.debug("WTPrincipalCache.getImmediateParentGroups " + refs.size() + " cached parent groups found for " + oid);
            } else {
                logger.debug("WTPrincipalCache.getImmediateParentGroups No cached parent groups found for " + oid);
            }
        }
        return refs;
    }

    //===============================================================================

    /**
     * keep a Map of group members in the cache
     */
    public void putGroupMembers(WTGroup group, Map parentGroups) {
        // The map passed as parentGroups holds the group's members, and only its values are read
        // further on. Resolution follows the same oid-then-directory-key order as the parent
        // setters, and only a group that is already cached is updated.
        ObjectIdentifier oid = null;
        PersistInfo pInfo = group.getPersistInfo();
        if (pInfo != null) {
            oid = pInfo.getObjectIdentifier();
        }
        if (oid != null) {
            putGroupMembers(oid, parentGroups);
            putDirectoryKey(group);
        } else {
            String dn = group.getDn();
            String domain = group.getRepository();
            if ((dn != null) && (domain != null)) {
                DirectoryKey dkey = new DirectoryKey(dn, domain);
                putGroupMembers(dkey, parentGroups);
            }
        }
    }

    /**
     * keep a Map of immediate group members in the cache
     */
    public void putImmediateGroupMembers(WTGroup group, Map parentGroups) {
        // Same as putGroupMembers(WTGroup, Map), storing the immediate members.
        ObjectIdentifier oid = null;
        PersistInfo pInfo = group.getPersistInfo();
        if (pInfo != null) {
            oid = pInfo.getObjectIdentifier();
        }
        if (oid != null) {
            putImmediateGroupMembers(oid, parentGroups);
            putDirectoryKey(group);
        } else {
            String dn = group.getDn();
            String domain = group.getRepository();
            if ((dn != null) && (domain != null)) {
                DirectoryKey dkey = new DirectoryKey(dn, domain);
                putImmediateGroupMembers(dkey, parentGroups);
            }
        }
    }

    //===============================================================================

    /**
     * keep a Map of group members in the cache
     */
    public void putGroupMembers(DirectoryKey dkey, Map parentGroups) {
        // Resolves the group through dirKeys and stores its members under the oid found; a miss is
        // only logged.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putGroupMembers " + dkey);
        }
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid != null) {
            putGroupMembers(oid, parentGroups);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.setGroupMembers No oid found for " + dkey);
            }
        }
    }

    /**
     * keep a Map of immediate group members in the cache
     */
    public void putImmediateGroupMembers(DirectoryKey dkey, Map parentGroups) {
        // Resolves the group through dirKeys and stores its immediate members under the oid found.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putImmediateGroupMembers " + dkey);
        }
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid != null) {
            putImmediateGroupMembers(oid, parentGroups);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.setImmediateGroupMembers No oid found for " + dkey);
            }
        }
    }

    /**
     * keep a Map of group members in the cache
     */
    public void putGroupMembers(ObjectIdentifier oid, Map parentGroups) {
        // Members are copied into an array sized to the map, one oid per value in the map's
        // iteration order, and each value must be a WTPrincipal with persist info. Above
        // maxCachedMembers the member array is set to null; for example, with a limit of 1000, a
        // group of 1500 members is not cached. Unlike the parent setters, this leaves the orphan
        // and one-parent tables untouched.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putGroupMembers " + oid);
        }
        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            if ((maxCachedMembers > 0) &&
                (parentGroups != null) &&
                (parentGroups.size() > maxCachedMembers)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.putGroupMembers: " + oid +
                                 ", too many members to cache: " + parentGroups.size() +
                                 " > " + maxCachedMembers);
                }
                parentGroups = null;
            }
            if (parentGroups == null) {
                ce.setMembers(null);
            } else {
                ObjectIdentifier mems[] = new ObjectIdentifier[parentGroups.size()];
                int i = 0;
                for (WTPrincipal mem: (Collection<WTPrincipal>)parentGroups.values()) {
                    mems[i++] = mem.getPersistInfo().getObjectIdentifier();
                }
                ce.setMembers(mems);
            }
            put(oid, ce);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putGroupMembers No WTPrincipalCacheElement found for " + oid);
            }
        }
    }

    /**
     * keep a Map of immediate group members in the cache
     */
    public void putImmediateGroupMembers(ObjectIdentifier oid, Map parentGroups) {
        // Same copy and size-limit rules as putGroupMembers(ObjectIdentifier, Map), writing the
        // immediate member array.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putImmediateGroupMembers " + oid);
        }
        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            if ((maxCachedMembers > 0) &&
                (parentGroups != null) &&
                (parentGroups.size() > maxCachedMembers)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.putImmediateGroupMembers: " + oid +
                                 ", too many members to cache: " + parentGroups.size() +
                                 " > " + maxCachedMembers);
                }
                parentGroups = null;
            }
            if (parentGroups == null) {
                ce.setImmediateMembers(null);
            } else {
                ObjectIdentifier mems[] = new ObjectIdentifier[parentGroups.size()];
                int i = 0;
                for (WTPrincipal mem: (Collection<WTPrincipal>)parentGroups.values()) {
                    mems[i++] = mem.getPersistInfo().getObjectIdentifier();
                }
                ce.setImmediateMembers(mems);
            }
            put(oid, ce);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putImmediateGroupMembers No WTPrincipalCacheElement found for " + oid);
            }
        }
    }

    /**
     * keep a Set of group members in the cache
     */
    public void putGroupMembers(DirectoryKey dkey, Set parentGroups) {
        // Set overload: resolves the group through dirKeys and passes the set on unchanged.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putGroupMembers " + dkey);
        }
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid != null) {
            putGroupMembers(oid, parentGroups);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.setGroupMembers No oid found for " + dkey);
            }
        }
    }

    /**
     * keep a Set of group members in the cache
     */
    public void putGroupMembers(ObjectIdentifier oid, Set parentGroups) {
        // The set itself holds the WTPrincipal members, so its elements are read directly instead
        // of a map's values; the size limit and null handling match the Map overload.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putGroupMembers " + oid);
        }
        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            if ((maxCachedMembers > 0) &&
                (parentGroups != null) &&
                (parentGroups.size() > maxCachedMembers)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.putGroupMembers: " + oid +
                                 ", too many members to cache: " + parentGroups.size() +
                                 " > " + maxCachedMembers);
                }
                parentGroups = null;
            }
            if (parentGroups == null) {
                ce.setMembers(null);
            } else {
                ObjectIdentifier mems[] = new ObjectIdentifier[parentGroups.size()];
                int i = 0;
                for (WTPrincipal mem: (Set<WTPrincipal>)parentGroups) {
                    mems[i++] = mem.getPersistInfo().getObjectIdentifier();
                }
                ce.setMembers(mems);
            }
            put(oid, ce);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putGroupMembers No WTPrincipalCacheElement found for " + oid);
            }
        }
    }

    /**
     * keep a Set of immediate group members in the cache
     */
    public void putImmediateGroupMembers(DirectoryKey dkey, Set parentGroups) {
        // Set overload for immediate members, resolved through dirKeys only.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putImmediateGroupMembers " + dkey);
        }
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid != null) {
            putImmediateGroupMembers(oid, parentGroups);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.setImmediateGroupMembers No oid found for " + dkey);
            }
        }
    }

    /**
     * keep a Set of immediate group members in the cache
     */
    public void putImmediateGroupMembers(ObjectIdentifier oid, Set parentGroups) {
        // Same as putGroupMembers(ObjectIdentifier, Set), writing the immediate member array.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putImmediateGroupMembers " + oid);
        }
        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            if ((maxCachedMembers > 0) &&
                (parentGroups != null) &&
                (parentGroups.size() > maxCachedMembers)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.putImmediateGroupMembers: " + oid +
                                 ", too many members to cache: " + parentGroups.size() +
                                 " > " + maxCachedMembers);
                }
                parentGroups = null;
            }
            if (parentGroups == null) {
                ce.setImmediateMembers(null);
            } else {
                ObjectIdentifier mems[] = new ObjectIdentifier[parentGroups.size()];
                int i = 0;
                for (WTPrincipal mem: (Set<WTPrincipal>)parentGroups) {
                    mems[i++] = mem.getPersistInfo().getObjectIdentifier();
                }
                ce.setImmediateMembers(mems);
            }
            put(oid, ce);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putImmediateGroupMembers No WTPrincipalCacheElement found for " + oid);
            }
        }
    }

    //===============================================================================

    /**
    * get a Map of members given a WTGroup
    */
    public Map getGroupMembers(WTGroup group) throws WTException {
        // Looks up the members by oid for a persisted group, otherwise by directory key. Returns
        // null when neither identifies the group.
        ObjectIdentifier oid = null;
        PersistInfo pInfo = group.getPersistInfo();
        if (pInfo != null) {
            oid = pInfo.getObjectIdentifier();
        }
        if (oid != null) {
            return getGroupMembers(oid);
        } else {
            String dn = group.getDn();
            String domain = group.getRepository();
            if ((dn != null) && (domain != null)) {
                DirectoryKey dkey = new DirectoryKey(dn, domain);
                return getGroupMembers(dkey);
            }
        }
        return null;
    }

    //===============================================================================

    /**
    * get a Map of members given a directory key
    */
    public Map getGroupMembers(DirectoryKey dkey) throws WTException {
        // Looks in dirKeys only and then delegates to the oid variant.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.getGroupMembers " + dkey);
        }
        Map refs = null;
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid != null) {
            refs = getGroupMembers(oid);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.getGroupMembers No oid found for " + dkey);
            }
        }
        return refs;
    }

    /**
    * get a Map of immediate members given a directory key
    */
    public Map getImmediateGroupMembers(DirectoryKey dkey) throws WTException {
        // Looks in dirKeys only and then delegates to getImmediateGroupMembers(ObjectIdentifier).
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.getImmediateGroupMembers " + dkey);
        }
        Map refs = null;
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid != null) {
            refs = getImmediateGroupMembers(oid);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.getGroupMembers No oid found for " + dkey);
            }
        }
        return refs;
    }

    /**
    * get a Map of members given an object identifier
    */
    public Map getGroupMembers(ObjectIdentifier oid) throws WTException {
        // Counts as a hit for the statistics interval. The map comes from the element's
        // getMemberReferences, so null also covers members dropped by maxCachedMembers.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.getGroupMembers " + oid);
        }
        Map refs = null;

        if (cacheSummaryInterval > 0 &&
            ++cacheHits % cacheSummaryInterval == 0) {
            reportCacheStats();
        }

        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            refs = ce.getMemberReferences();
        }
        if (logger.isDebugEnabled()) {
            if (refs != null) {
                logger.debug("WTPrincipalCache.getGroupMembers " + refs.size() + " cached members found for " + oid);
            } else {
                logger.debug("WTPrincipalCache.getGroupMembers No cached members found for " + oid);
            }
        }
        return refs;
    }

    /**
    * get a Map of immediate members given an object identifier
    */
    public Map getImmediateGroupMembers(ObjectIdentifier oid) throws WTException {
        // Same as getGroupMembers(ObjectIdentifier), reading the immediate member references.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.getImmediateGroupMembers " + oid);
        }
        Map refs = null;

        if (cacheSummaryInterval > 0 &&
            ++cacheHits % cacheSummaryInterval == 0) {
            reportCacheStats();
        }

        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            refs = ce.getImmediateMemberReferences();
        }
        if (logger.isDebugEnabled()) {
            if (refs != null) {
                logger.debug("WTPrincipalCache.getImmediateGroupMembers " + refs.size() + " cached members found for " + oid);
            } else {
                logger.debug("WTPrincipalCache.getImmediateGroupMembers No cached members found for " + oid);
            }
        }
        return refs;
    }

    //===============================================================================

    /**
     * keep an organization for a user in the cache
     */
    public void putOrganization(WTPrincipal user, WTOrganization org) {
        // Resolves the user by oid first and by directory key second, and updates only an element
        // that is already cached.
        ObjectIdentifier oid = null;
        PersistInfo pInfo = user.getPersistInfo();
        if (pInfo != null) {
            oid = pInfo.getObjectIdentifier();
        }
        if (oid != null) {
            putOrganization(oid, org);
            putDirectoryKey(user);
        } else {
            String dn = user.getDn();
            String domain = user.getRepository();
            if ((dn != null) && (domain != null)) {
                DirectoryKey dkey = new DirectoryKey(dn, domain);
                putOrganization(dkey, org);
            }
        }
    }

    //===============================================================================

    /**
     * keep an organization for a user in the cache
     */
    public void putOrganization(DirectoryKey dkey, WTOrganization org) {
        // Looks in dirKeys only; a miss leaves the cache unchanged.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putOrganization: " + dkey);
        }
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid != null) {
            putOrganization(oid, org);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putOrganization: No oid found for " + dkey);
            }
        }
    }

    //===============================================================================

    /**
     * keep an organization for a user in the cache
     */
    public void putOrganization(ObjectIdentifier oid, WTOrganization org) {
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putOrganization " + oid);
        }
        // Only the organization's oid is stored on the user's element, not the organization
        // object, so getOrganization can resolve it only while the organization has its own live
        // element. An organization without persist info leaves the element unchanged.
        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            PersistInfo pInfo = org.getPersistInfo();
            if (pInfo != null) {
                ce.setOrganization(pInfo.getObjectIdentifier());
                put(oid, ce);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.putOrganization organization has no OID");
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putOrganization No WTPrincipalCacheElement found for " + oid);
            }
        }
    }

    //===============================================================================

    /**
     * get an organization for a user from the cache
     */
    public WTOrganization getOrganization(WTPrincipal user) throws WTException {
        // Uses the oid when the user is persisted and the directory key otherwise; returns null
        // when neither is available.
        ObjectIdentifier oid = null;
        PersistInfo pInfo = user.getPersistInfo();
        if (pInfo != null) {
            oid = pInfo.getObjectIdentifier();
        }
        if (oid != null) {
            return getOrganization(oid);
        } else {
            String dn = user.getDn();
            String domain = user.getRepository();
            if ((dn != null) && (domain != null)) {
                DirectoryKey dkey = new DirectoryKey(dn, domain);
                return getOrganization(dkey);
            }
        }
        return null;
    }

    //===============================================================================

    /**
     * get an organization for a user from the cache
     */
    public WTOrganization getOrganization(DirectoryKey dkey) throws WTException {
        // Looks in dirKeys only and then delegates to the oid variant.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.getOrganization " + dkey);
        }
        WTOrganization ref = null;
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid != null) {
            ref = getOrganization(oid);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.getOrganization: No oid found for " + dkey);
            }
        }
        return ref;
    }

    //===============================================================================

    /**
     * get an organization for a user from the cache
     */
    public WTOrganization getOrganization(ObjectIdentifier oid) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.getOrganization " + oid);
        }
        WTOrganization org = null;

        if (cacheSummaryInterval > 0 &&
            ++cacheHits % cacheSummaryInterval == 0) {
            reportCacheStats();
        }

        // Two lookups are made: the user's element gives the organization oid, and that oid's own
        // element gives the principal. Either element may have expired in get, which gives null.
        // The cast assumes that whatever is cached under the organization oid is a WTOrganization.
        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            ObjectIdentifier orgoid = ce.getOrganization();
            if (orgoid != null) {
                ce = (WTPrincipalCacheElement)get(orgoid);
                if (ce != null) {
                    org = (WTOrganization)ce.getPrincipal();
                }
            }
        }
        if (logger.isDebugEnabled()) {
            if (org != null) {
                // Evaluated only when debug logging is on and an organization was found.
                PersistInfo pInfo = org.getPersistInfo();
                logger.debug("WTPrincipalCache.getOrganization cached organization " + pInfo.getObjectIdentifier() + " found for " + oid);
            } else {
                logger.debug("WTPrincipalCache.getOrganization No cached organization found for " + oid);
            }
        }
        return org;
    }

    //===============================================================================

    /**
     * keep subordinates of an organization
     */
    public void putOrganizationSubordinates(WTOrganization org, Map subordinates) {
        // The organization must have persist info, because its oid is read without a null check;
        // the directory key is recorded after the subordinates are stored.
        putOrganizationSubordinates(org.getPersistInfo().getObjectIdentifier(), subordinates);
        putDirectoryKey(org);
    }

    //===============================================================================

    /**
     * keep subordinates of an organization
     */
    public void putOrganizationSubordinates(DirectoryKey dkey, Map subordinates) {
        // Looks in dirKeys only; a miss is only logged.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putOrganizationSubordinates " + dkey);
        }
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid != null) {
            putOrganizationSubordinates(oid, subordinates);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putOrganizationSubordinates No oid found for " + dkey);
            }
        }
    }

    //===============================================================================

    /**
     * keep subordinates of an organization
     */
    public void putOrganizationSubordinates(ObjectIdentifier oid, Map subordinates) {
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putOrganizationSubordinates " + oid);
        }
        // Subordinate maps hold WTPrincipal values, read through getOidsFromPrincipals, unlike
        // parent maps, which hold references. A null map clears the stored subordinates, and no
        // size limit applies here.
        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            ce.setSubordinates((subordinates == null) ? null : getOidsFromPrincipals(subordinates));
            put(oid, ce);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putOrganizationSubordinates No WTPrincipalCacheElement found for " + oid);
            }
        }
    }

    //===============================================================================

    /**
     * get subordinates of an organization.
     */
    public Map getOrganizationSubordinates(DirectoryKey dkey) throws WTException {
        // Looks in dirKeys only and then delegates to the oid variant.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.getOrganizationSubordinates " + dkey);
        }
        Map subordinates = null;
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid != null) {
            subordinates = getOrganizationSubordinates(oid);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.getOrganizationSubordinates No oid found for " + dkey);
            }
        }
        return subordinates;
    }

    //===============================================================================

    /**
     * get subordinates of an organization.
     */
    public Map getOrganizationSubordinates(ObjectIdentifier oid) throws WTException {
        // Counts as a hit for the statistics interval; null means there is no live element or no
        // stored subordinates.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.getOrganizationSubordinates " + oid);
        }
        Map subordinates = null;

        if (cacheSummaryInterval > 0 &&
            ++cacheHits % cacheSummaryInterval == 0) {
            reportCacheStats();
        }

        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            // Each subordinate is wrapped in a new WTPrincipalReference keyed by its
            // ObjectIdentifier.
            ObjectIdentifier[] subs = ce.getSubordinates();
            if (subs != null) {
                // A new HashMap is built on each call, sized to the array, so callers get
                // references keyed by oid rather than principal objects.
                subordinates = new HashMap(subs.length);
                for (int i = 0; i < subs.length; i++) {
                    subordinates.put(subs[i], WTPrincipalReference.newWTPrincipalReference(subs[i]));
                }
            }
        }
        if (logger.isDebugEnabled()) {
            if (subordinates != null) {
                logger.debug("WTPrincipalCache.getOrganizationSubordinates " + subordinates.size() + " cached subordinates found for " + oid);
            } else {
                logger.debug("WTPrincipalCache.getOrganizationSubordinates No cached subordinates found for " + oid);
            }
        }
        return subordinates;
    }

    //===============================================================================

    /**
    * get a Principal from a AuthNameKey
    */
    public WTPrincipal getPrincipal(AuthNameKey authKey) {
        // Always returns null off the server. The name from authKey is used as the authNames key
        // as given, with no upper-casing here. On a map miss, the base-cache AuthNameKey entry is
        // tried; if it holds an oid, that oid is copied into authNames and rAuthNames so the next
        // lookup by the same name skips the base cache.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.getPrincipal " + authKey);
        }
        if (!RemoteMethodServer.ServerFlag) {
            return null;
        }
        if (authKey == null) {
            return null;
        }

        ObjectIdentifier oid = (ObjectIdentifier)authNames.get(authKey.getName());
        if (oid == null) {
            oid = (ObjectIdentifier)get(authKey);
            if (oid == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.getPrincipal No oid found for " + authKey);
                }
                return null;
            }

            long startNanos = MONITOR_SYNCH_NANOS ? System.nanoTime() : -1;
            synchronized(lock) {
                if (MONITOR_SYNCH_NANOS) {
                    doSynchLogging(startNanos, "SYNCH_VERBOSE took some time to acquire lock in principal Cache getPrincipal");
                }
                // Both directions are written in one lock hold, matching what putEntry writes for
                // users.
                authNames.put(authKey.getName(), oid);
                if (logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.getPrincipal added < " + authKey.getName() + ", " + oid + "> to authNames");
                }
                rAuthNames.put(oid, authKey.getName());
                if (logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.getPrincipal added < " + oid + ", " + authKey.getName() + "> to rAuthNames");
                }
            }
        }
        return getPrincipal(oid);
    }

    //===============================================================================

    /**
    * get a Principal from a directory key
    */
    public WTPrincipal getPrincipal(String dn, String domain) {
        // Builds a DirectoryKey and delegates; a null dn or domain is passed through unchecked.
        return getPrincipal(new DirectoryKey(dn, domain));
    }

    //===============================================================================

    /**
    * get a Principal from a principal
    */
    public WTPrincipal getPrincipal(WTPrincipal principal) {
        // A persisted principal is looked up by oid only, and if that element is missing the
        // directory key is not tried. Only principals without persist info or with a null oid fall
        // back to their dn and repository.
        if (principal.getPersistInfo() != null) {
            ObjectIdentifier oid = principal.getPersistInfo().getObjectIdentifier();
            if (oid != null) {
                return getPrincipal(oid);
            }
        }
        String dn = principal.getDn();
        String domain = principal.getRepository();
        if ((dn != null) && (domain != null)) {
            DirectoryKey dkey = new DirectoryKey(dn, domain);
            return getPrincipal(dkey);
        }
        return null;
    }

    //===============================================================================

    /**
    * get a Principal from a directory key
    */
    public WTPrincipal getPrincipal(DirectoryKey dkey) {
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.getPrincipal " + dkey);
        }
        if (!RemoteMethodServer.ServerFlag) {
            return null;
        }
        // Same two-step search as the AuthNameKey variant: dirKeys first, then the base-cache
        // DirectoryKey entry. A hit in the base cache is then written into dirKeys and rDirKeys
        // under lock.
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dkey);
        if (oid == null) {
            oid = (ObjectIdentifier)get(dkey);
            if (oid == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.getPrincipal No oid found for " + dkey);
                }
                return null;
            }

            long startNanos = MONITOR_SYNCH_NANOS ? System.nanoTime() : -1;
            synchronized(lock) {
                if (MONITOR_SYNCH_NANOS) {
                    doSynchLogging(startNanos, "SYNCH_VERBOSE took some time to acquire lock in principal Cache getPrincipal2");
                }
                dirKeys.put(dkey, oid);
                rDirKeys.put(oid, dkey);
            }
        }
        return getPrincipal(oid);
    }

    //===============================================================================

    /**
    * get a Principal from an Object Identifier
    */
    public WTPrincipal getPrincipal(ObjectIdentifier oid) {
        // Final step of every getPrincipal variant. The get call here enforces the time to live,
        // so an expired element gives null and its side-map entries are removed.
        WTPrincipal principal = null;

        if (cacheSummaryInterval > 0 &&
            ++cacheHits % cacheSummaryInterval == 0) {
            reportCacheStats();
        }

        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            principal = ce.getPrincipal();
        }
        if (logger.isDebugEnabled()) {
            if (principal != null) {
                logger.debug("WTPrincipalCache.getPrincipal " + principal.getName() + " found in cache by " + oid);
            } else {
                logger.debug("WTPrincipalCache.getPrincipal No match found in cache for " + oid);
            }
        }
        return principal;
    }

    /**
     *  Look in the cache looking for a key.  If a WTPrincipalCacheElement
     * is found with the requested principal and then check TTL for expiration.
     * If the entry has expired the entry is removed from the cache and a null
     * WTPrincipalCacheElement is returned, in order to keep all associated
     * data structures in synch.
     *
     * @see wt.org.WTPrincipalCacheElement
     * @see wt.cache.CacheManager
     *
     *  @param key <code>java.lang.Object</code>
     *  @return <code>java.lang.Object</code>
     */
    @Override
    public Object get(Object key) {
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.get " + key);
        }
        if (cacheNotReady) {
            return null;
        }

        // Only oid keys hold elements with a cached time, so the time-to-live check applies to
        // them alone. AuthNameKey and DirectoryKey entries come back from the base cache
        // unchanged, even if the oid they name has expired.
        if (key instanceof ObjectIdentifier) {
            WTPrincipalCacheElement ce = (WTPrincipalCacheElement)super.get(key);
            if (ce != null) {
                if (ce.timeToLiveExpired(timeToLive)) {
                    if (logger.isDebugEnabled()) {
                        WTPrincipal principal = ce.getPrincipal();
                        logger.debug("WTPrincipalCache.get Time to Live expired for the cache element " +
                                     "with " +
                                     ((principal != null) ? "name: " + principal.getName() + " and " : "") +
                                     "key: " + key + "." + " Removing the cache entry.");
                    }
                    // The cached time is reset on the element object itself, which callers may
                    // still hold, before removeEntry rather than remove runs the full side-map
                    // cleanup for this oid.
                    ce.setCachedTime(0);
                    ce = null;
                    removeEntry(key);
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.get No match found in cache for " + key);
                }
            }
            return ce;
        }
        return super.get(key);
    }

    //===============================================================================

    /**
    * put a ObjectIdentifier in the cache keyed by authenication name
    */
    public void putAuthNameKey(AuthNameKey authKey, ObjectIdentifier oid) {
        // Writes both name maps, then writes the base-cache entry only when it is missing or holds
        // a different oid, which avoids a redundant put. oid must be non-null because equals is
        // called on it. A null authKey does nothing.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putAuthNameKey " + authKey + ", oid=" + oid);
        }
        if (authKey != null) {
            authNames.put(authKey.getName(), oid);
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putAuthNameKey added < " + authKey.getName() + ", " + oid + "> to authNames");
            }
            rAuthNames.put(oid, authKey.getName());
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putAuthNameKey added < " + oid + ", " + authKey.getName() + "> to rAuthNames");
            }
            if (!oid.equals(get(authKey))) {
                put(authKey, oid);
            }
        }
    }

    /**
    * put a ObjectIdentifier in the cache keyed by a directory key
    */
    public void putDirectoryKey(DirectoryKey dkey, ObjectIdentifier oid) {
        // Only the base-cache DirectoryKey entry is written here. dirKeys is filled separately, by
        // putEntry for cached users and groups or by the getPrincipal(DirectoryKey) fallback. As
        // in putAuthNameKey, oid must be non-null.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putDirectoryKey " + dkey + ", oid=" + oid);
        }
        if (dkey != null) {
            if (!oid.equals(get(dkey))) {
                put(dkey, oid);
            }
        }
    }

    /**
     * The principal must have persist info, because its oid is read without a null check.
     */
    public void putDirectoryKey(WTPrincipal p) {
        putDirectoryKey(p, p.getPersistInfo().getObjectIdentifier());
    }

    /**
    * put a ObjectIdentifier in the cache keyed by a directory key
    */
    public void putDirectoryKey(WTPrincipal p, ObjectIdentifier oid) {
        // Principals flagged isRepairNeeded, or missing a dn or repository, get no directory key.
        String dn = p.getDn();
        String domain = p.getRepository();
        boolean dnNeedsRepair = p.isRepairNeeded();
        if ((dn != null) && (domain != null) && (!dnNeedsRepair)) {
            DirectoryKey dkey = new DirectoryKey(dn, domain);
            putDirectoryKey(dkey, oid);
        }
    }

    /**
    * put old principal in the cache
    */
    public void putPrincipal(WTPrincipal principal) throws WTException {
        putPrincipal(principal.getPersistInfo().getObjectIdentifier(), principal);
    }

    /**
     * put old principal in the cache
     */
    public void putPrincipal(ObjectIdentifier oid, WTPrincipal principal) throws WTException {
        // Public entry point that discards the element _putPrincipal returns.
        _putPrincipal(oid, principal);
    }

    /**
     * put old principal in the cache
     */
    private WTPrincipalCacheElement _putPrincipal(ObjectIdentifier oid, WTPrincipal principal) throws WTException {
        // Builds a new element for the principal, caches it under the oid, records its directory
        // key and, for a user with no organization name, adds the oid to the user set. When a
        // transaction is already active, this runs in a nested Transaction. Before that
        // transaction commits, a listener is registered whose rollback callback removes the oid.
        // Returns the new element, or null when no oid can be found.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putPrincipal " + oid + ", " + principal);
        }
        WTPrincipalCacheElement ce = null;
        if ((oid == null) && (principal != null)) {
            oid = principal.getPersistInfo().getObjectIdentifier();
        }
        if (oid != null) {
                //put the principal in a new transaction and remove it once the transaction is over
                Transaction trx = null;
            // Only an already active transaction leads to the nested one; outside a transaction
            // the element is cached directly and no listener is registered.
            if (Transaction.getCurrentTransaction() != null) {
                          trx = new Transaction();
                    }
                    try {
                              if (trx != null) {
                                    trx.start();
                              }
                        final ObjectIdentifier principalOid = oid;
                        // The element is stamped with the current time in milliseconds and with
                        // the randomizer converted from seconds, so the default 600 is passed as
                        // 600000.
                        ce = new WTPrincipalCacheElement(principal);

                        //set the time at insertion into the cache
                        ce.setCachedTime(new Date().getTime(), timeToLiveRandomizer * 1000);

                        put(oid, ce); // in a nested transaction and remove from the cache once the transaction is over
                        // map the Name to the ObjectIdentifier once a directory Key has been calculated
                        putDirectoryKey(principal, oid);
                        //put user in UserWithoutOrG
                        if((principal instanceof WTUser) && (((WTUser)principal).getOrganizationName()==null)) {
                            addUserWithoutOrgs(oid);
                        }

                        if (trx != null) {
                            Transaction.addTransactionListener(
                            new TransactionListener() {
                                public void notifyCommit() {
                                    return;
                                }

                                public void notifyRollback() {
                                    WTPrincipalCache.this.remove(principalOid);
                                }
                            });
                            // trx is cleared after commit so the finally block does not roll back
                            // a committed transaction. An exception before this point leaves trx
                            // set, and the nested transaction is rolled back.
                            trx.commit();
                            trx = null;
                        }
                    } finally {
                        if(trx!=null) {
                            trx.rollback();
                            trx = null;
                        }
                    }

        }
        return ce;
    }

    /**
    * replace the principal held by the cache element cached under its OID
    */
    public void replacePrincipal(WTPrincipal principal) {
        // Replaces the principal in the existing element and clears its organization oid, so
        // getOrganization returns null for it until putOrganization runs again; parents, members
        // and subordinates stay as they were. Nothing happens if no live element exists, and the
        // principal must have persist info.
        PersistInfo pInfo = principal.getPersistInfo();
        ObjectIdentifier oid = pInfo.getObjectIdentifier();
        WTPrincipalCacheElement ce = (WTPrincipalCacheElement)get(oid);
        if (ce != null) {
            ce.setPrincipal(principal);
            ce.setOrganization(null);
            put(oid, ce);
        }
    }

    /**
    * remove a principal from the cache
    */
    public void removePrincipal(WTPrincipal principal) throws WTException {
        // Removes both the oid entry and the base-cache DirectoryKey entry built from dn and
        // repository; either may be absent. A user with no organization name is also taken out of
        // the user set.
        PersistInfo pInfo = principal.getPersistInfo();
        if (pInfo != null){
            ObjectIdentifier oid = pInfo.getObjectIdentifier();
            if (oid != null) {
                remove(oid);
            }
            if ((principal instanceof WTUser) && (((WTUser)principal).getOrganizationName()==null))
                removeUserWithoutOrg(oid);
        }

        String dn = principal.getDn();
        String domain = principal.getRepository();
        if ((dn != null) && (domain != null)) {
            DirectoryKey dkey = new DirectoryKey(dn, domain);
            remove(dkey);
        }
    }

    /**
     * Inserts a value into the cache.  The domain reference and, for groups, the container
     * reference of a cached WTPrincipal are deflated prior to caching.  Only ObjectIdentifier
     * keys with WTPrincipalCacheElement values and AuthNameKey or DirectoryKey keys with
     * ObjectIdentifier values are cached.
     *
     * @param cacheKey - the cache map key
     * @param cacheValue - the cache map value to insert
     *
     * @see wt.cache.CacheManager#put(Object,Object)
     */
    @Override
    public void put(Object cacheKey, Object cacheValue) {
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.put " + cacheKey + ", " + cacheValue);
        }

        if (cacheNotReady) {
            return;
        }

        WTPrincipal cachedWTPrincipal = null;

        // Only element values go through the inflation gate and deflation. An element whose
        // principal fails isInflated is dropped here without any log message.
        if (cacheValue instanceof WTPrincipalCacheElement) {
            WTPrincipalCacheElement cachedWTPrincipalElement = (WTPrincipalCacheElement) cacheValue;
            cachedWTPrincipal = cachedWTPrincipalElement.getPrincipal();

            if (cachedWTPrincipal != null) {
                try {
                    if (! isInflated(cachedWTPrincipal)) {
                        return;
                    }

                    // Deflation changes the references on the principal object itself, in place,
                    // before it is stored.
                    AdminDomainRef domainRef = cachedWTPrincipal.getDomainRef();
                    if (domainRef != null) {
                        domainRef.deflate();
                    }
                    if (cachedWTPrincipal instanceof WTGroup) {
                        WTContainerRef containerRef = ((WTGroup) cachedWTPrincipal).getContainerReference();

                        if (containerRef != null) {
                            containerRef.deflate();
                        }
                    }
                } catch (WTException e) {
                    // put cannot declare checked exceptions, so a deflation failure is surfaced as
                    // a WTRuntimeException.
                    throw new WTRuntimeException(e);
                }
            }
        }

        if ((cacheKey instanceof ObjectIdentifier) && (cacheValue instanceof WTPrincipalCacheElement)) {
            /* Regardless of the values if the key is an OID and the value is a WTPrincipalCacheElement */
            super.put(cacheKey, cacheValue);
        } else if (cacheValue instanceof WTPrincipalCacheElement) {
            // An element offered under a non-oid key is stored under its principal's oid instead;
            // an element with no principal is not stored.
            if (cachedWTPrincipal != null) {
                super.put(cachedWTPrincipal.getPersistInfo().getObjectIdentifier(), cacheValue);
            }

        } else if (((cacheKey instanceof AuthNameKey) || (cacheKey instanceof DirectoryKey))
                   && (cacheValue instanceof ObjectIdentifier)) {
            /* Allow AuthNameKeys or DirectoryKeys to reference OIDs */
            super.put(cacheKey, cacheValue);
        } else {
            /* Call to put a non-valid cache object type was made, therefore it did NOT get added to the cache. */
            if (logger.isDebugEnabled()) {
                // Pairs of invalid types are reported, with a stack dump, only under debug
                // logging; otherwise they are dropped silently.
                logger.debug("WTPrincipalCache.put The key and/or value types are not valid for the WTPrincipalCache. "
                             + "The value was NOT cached. Key type: " + cacheKey.getClass().getName() + ", Value type: "
                             + cacheValue.getClass().getName() + ". Debug Stack Trace follows:");
                Thread.dumpStack();
            }
        }
    }

    /**
     * Returns true for any principal not stored in LDAP. For one stored in LDAP, because && binds
     * tighter than ||, the principal must be inflated or marked for repair, and if it is inflated
     * both getDn(false) and getRepository(false) must be non-null. So an uninflated LDAP principal
     * marked for repair is cached, an uninflated one without the mark is refused, and an inflated
     * one with a null repository is refused.
     */
    private boolean isInflated(WTPrincipal cachedWTPrincipal) {
        /* If the Principal is stored in LDAP and has not been inflated (unless it is marked for Repair),
         * or it is inflated but its dn or repository is null, don't cache it. */
        if (!(OrganizationServicesHelper.ldapManager.isStoredInLDAP(cachedWTPrincipal))
                    || (cachedWTPrincipal.isInflated() || cachedWTPrincipal.isRepairNeeded())
                        && (!cachedWTPrincipal.isInflated()
            || (cachedWTPrincipal.getDn(false) != null && cachedWTPrincipal.getRepository(false) != null))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
    * put a principal in the cache
    */
    @Override
    protected void putEntry(Object key, Object value) {
        // On the server, stores the entry and, for an oid key with a principal element, indexes it
        // under lock. An enabled user with an authentication name gets upper-cased authNames and
        // rAuthNames entries, and users and groups with a dn and repository get dirKeys and
        // rDirKeys entries. Other principals are stored without side-map entries. Failures while
        // indexing are logged and swallowed, leaving the base entry in place. Off the server, only
        // the base entry is written.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putEntry " + key + ", " + value);
            if (STACKTRACE) {
                Thread.dumpStack();
            }
        }
        if (cacheNotReady) {
            return;
        }

        AuthNameKey authKey = null;
        DirectoryKey dkey = null;
        ObjectIdentifier oid = null;

        if (RemoteMethodServer.ServerFlag) {
            long startNanos = MONITOR_SYNCH_NANOS ? System.nanoTime() : -1;
            synchronized(lock) {
                if (MONITOR_SYNCH_NANOS) {
                    doSynchLogging(startNanos, "SYNCH_VERBOSE took some time to acquire lock in principal Cache putauthnamekey");
                }
                super.putEntry(key, value);
                if ((key instanceof ObjectIdentifier) && (value instanceof WTPrincipalCacheElement)) {
                    Object obj = ((WTPrincipalCacheElement) value).getPrincipal();
                    if (obj instanceof WTPrincipal) {
                        WTPrincipal principal = (WTPrincipal)obj;
                        String pname = principal.getName().toUpperCase();
                        oid = (ObjectIdentifier)key;
                        if (obj instanceof WTUser) {
                            try {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("WTPrincipalCache.putEntry Put WTUser " + pname + " in cache by " + key);
                                }
                                WTUser user = (WTUser)principal;
                                // A disabled user keeps its directory-key mapping but cannot be
                                // found by authentication name.
                                if (!user.isDisabled()) {
                                    String name = user.getAuthenticationName();
                                    if (name != null) {
                                        name = name.toUpperCase();
                                        authNames.put(name, oid);
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("WTPrincipalCache.putEntry added < " + name + ", " + oid + "> to authNames");
                                        }
                                        rAuthNames.put(oid, name);
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("WTPrincipalCache.putEntry added < " + oid + ", " + name + "> to rAuthNames");
                                        }
                                        authKey = new AuthNameKey(name);
                                    }
                                }
                                String dn = user.getDn();
                                String domain = user.getRepository();
                                if ((dn != null) && (domain != null)) {
                                    dkey = new DirectoryKey(dn, domain);
                                    dirKeys.put(dkey, oid);
                                    rDirKeys.put(oid, dkey);
                                }
                            } catch (Exception ex) {
                                logger.error("WTPrincipalCache.putEntry unable to cache WTUser " + pname, ex);
                            }
                        } else if (obj instanceof WTGroup) {
                            try {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("WTPrincipalCache.putEntry Put WTGroup " + pname + " in cache by " + key);
                                }
                                WTGroup group = (WTGroup)principal;
                                String dn = group.getDn();
                                String domain = group.getRepository();
                                if ((dn != null) && (domain != null)) {
                                    dkey = new DirectoryKey(dn, domain);
                                    dirKeys.put(dkey, oid);
                                    rDirKeys.put(oid, dkey);
                                }
                            } catch (Exception ex) {
                                logger.error("WTPrincipalCache.putEntry unable to cache WTGroup " + pname, ex);
                            }
                        } // end if instance of WTGroup
                    } // end if instance of WTPrincipal
                } // end if key instance object identifier
            } // end synchronized
            // done outside the lock to prevent deadlocks
            if (authKey != null && (!oid.equals(get(authKey)))) {
                // The base-cache key entries are written only when missing or pointing elsewhere.
                // They go through put with an oid value, so the inflation check does not apply to
                // them.
                put(authKey, oid);
            }
            if (dkey != null && (!oid.equals(get(dkey)))) {
                put(dkey, oid);
            }
        }
        else {
            super.putEntry(key, value);
        }
    }  // end putEntry

    //===============================================================================

    /**
     * clear the auth name and directory key maps and the orphan and
     * one parent group tables, and reset the cache
     */
    @Override
    public void reset() throws RemoteException {
        // Logs at INFO with a stack trace on every call, whether or not the cache is ready. It
        // holds the instance monitor while clearing, and takes lock inside it for the four paired
        // maps, in that order. The base reset runs last, outside both monitors.
        logger.info("WTPrincipalCache.reset: Resetting Principal Cache", new Exception("Stack Trace"));
        if (cacheNotReady) {
            return;
        }

        synchronized(this) {
            long startNanos = MONITOR_SYNCH_NANOS ? System.nanoTime() : -1;
            synchronized(lock) {
                if (MONITOR_SYNCH_NANOS) {
                    doSynchLogging(startNanos, "SYNCH_VERBOSE took some time to acquire lock in principal Cache putDirectoryKey2");
                }
                authNames.clear();
                rAuthNames.clear();
                dirKeys.clear();
                rDirKeys.clear();
                super.removeEntry(null);
            }
            // authNameAliases is cleared after lock is released; no method in this class takes
            // lock to use it.
            authNameAliases.clear();

            // Only the two long tables are replaced with fresh 3000-slot arrays and their counts
            // zeroed; oneParentGroupMap and the user set are not cleared here.
            if (RemoteMethodServer.ServerFlag) {
                orphanGroups = new long[3000];
                orphanGroupCount = 0;
                oneParentGroups = new long[3000];
                oneParentGroupCount = 0;
            }
        }
        super.reset();
    }

    //===============================================================================

    /**
    * get size from wt.cache.size.WTPrincipalCache
    */
    @Override
    public int getDefaultSize() {
        // Reads wt.cache.size.WTPrincipalCache with a default of 5000, and answers 100 while the
        // cache is not ready or when the properties cannot be read.
        if (cacheNotReady) {
            return 100;
        }
        try {
            return WTProperties.getLocalProperties().getProperty("wt.cache.size.WTPrincipalCache", 5000);
        } catch (IOException ex) {
            return 100;
        }
    }

    //===============================================================================

    /**
    * get Object Identifiers from a Map of WTPrincipals
    */
    private ObjectIdentifier[] getOidsFromPrincipals(Map principals) {
        // Produces one oid per map value, in the map's iteration order. Keys are ignored, and
        // every value must be a persisted WTPrincipal.
        ObjectIdentifier oids[] = new ObjectIdentifier[principals.size()];
        int i = 0;
        for (WTPrincipal p: (Collection<WTPrincipal>)principals.values()) {
            oids[i++] = p.getPersistInfo().getObjectIdentifier();
        }
        return oids;
    }

    //===============================================================================

    /**
     * get Object Identifiers from a Map of WTPrincipalReferences
     */
    private ObjectIdentifier[] getOidsFromRefs(Map refs) {
        // Values must be WTPrincipalReference objects whose getKey is an ObjectIdentifier;
        // anything else raises ClassCastException at the cast.
        ObjectIdentifier oids[] = new ObjectIdentifier[refs.size()];
        int i = 0;

        for (WTPrincipalReference r: (Collection<WTPrincipalReference>)refs.values()) {
            oids[i++] = (ObjectIdentifier)r.getKey();
        }
        return oids;
    }


    /**
     * Reads dirKeys alone, with no base-cache fallback and no time-to-live check.
     */
    protected ObjectIdentifier getCachedOIDByDirKey(DirectoryKey dKey) {
        return (ObjectIdentifier)dirKeys.get(dKey);
    }

    //==========================================================
    // Orphan Group Keeping
    //==========================================================

    // an OrphanGroupKey is just a dummy value for the ObjectIdentifier
    static class OrphanGroupKey implements Serializable {
        /**
         * The group's numeric id, read by removeEntry when an entry under this key is removed.
         */
        long id;

        OrphanGroupKey(long id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "OrphanGroupKey<" + id + ">";
        }
    }


    /**
     * add the Object Identifier to the orphanGroups array.
     */
    public void addOrphanGroup(ObjectIdentifier groupId) {
        // Records the group's id and, only when it was newly added, removes the matching
        // OrphanGroupKey entry from the base cache.
        long id = groupId.getId();
        if (addOrphanGroup(id)) {
            super.remove(new OrphanGroupKey(id));
        }
    }

    /**
     * Inserts under the instance monitor and reports whether the id was new. When the count
     * reaches a third of the length, the table is rebuilt 3000 slots larger and every nonzero id
     * is rehashed; for example, the 1000th id in a 3000-slot table triggers a 6000-slot rebuild.
     * Keeping the load at most a third means empty slots always remain, so probes always end.
     */
    private boolean addOrphanGroup(long id) {
        boolean added = false;
        synchronized (this) {
            long[] ids = orphanGroups;
            int index = findOrphanGroupIndex(ids, id);
            // check if its already there
            if (ids[index] == 0) {
                ids[index] = id;
                orphanGroupCount++;
                added = true;

                int count = ids.length / 3;
                if (orphanGroupCount >= count) {
                    long[] newIds = new long[ids.length + 3000];
                    for (int i = 0; i < ids.length; i++) {
                        long val = ids[i];
                        if (val != 0) {
                            int newIndex = findOrphanGroupIndex(newIds, val);
                            newIds[newIndex] = val;
                        }
                    }
                    orphanGroups = newIds;
                }
            }
        }
        return added;
    }

    private int findOrphanGroupIndex(long[] ids, long id) {
        // Starts at (id xor its upper 32 bits) modulo the length and steps one slot at a time,
        // wrapping to 0, until it finds the id or an empty slot. For example, id 4500 in a
        // 3000-slot table starts at 1500 and tries 1501 if another id is there. Callers test
        // ids[index] == id to tell a hit from a miss.
        int i = (int) ((id ^ (id >> 32)) % ids.length);
        while (ids[i] != 0 && ids[i] != id) {
            i++;
            if (i >= ids.length) {
                i = 0;
            }
        }
        return i;
    }


    /**
     * returns true iff oid is an orphan group.
     */
    public boolean isOrphanGroup(ObjectIdentifier oid) {
        // Reads the current array without locking; the volatile field hands it a whole array,
        // either the old one or the rebuilt one.
        long id = oid.getId();
        long[] ids = orphanGroups;
        int index = findOrphanGroupIndex(ids, id);
        return ids[index] == id ? true : false;
    }


    /**
    * remove a group from the orphan group array.
    */
    public synchronized void removeOrphanGroup(ObjectIdentifier oid) {
        // Clearing a slot to 0 would break the probe chain for ids that collided past it, so
        // those ids are reinserted to keep later lookups finding them.
        long id = oid.getId();
        long[] ids = orphanGroups;
        int index = findOrphanGroupIndex(ids, id);
        if (ids[index] == id) {
            ids[index] = 0;
            orphanGroupCount--;
            // For example, ids 4500 and 7500 both start at 1500 in a 3000-slot table; if 7500 was
            // placed at 1501, removing 4500 empties 1500 and this loop moves 7500 back to 1500.
            // The walk stops at the first empty slot after the cleared one.
            int i = (index + 1) % ids.length;
            while (ids[i] != 0) {
                long val = ids[i];
                ids[i] = 0;
                ids[findOrphanGroupIndex(ids, val)] = val;
                i = (i + 1) % ids.length;
            }
        }
    }


    //==========================================================
    // One Parent Group Keeping
    //==========================================================

    /**
     * add the parent of the child to the oneParentsGroups table.
     */
    public void addOneParentGroup(ObjectIdentifier child, ObjectIdentifier parent) {
        // Records the child's single parent as a pair; a child already present keeps its earlier
        // parent. The parent's identifier goes into oneParentGroupMap the first time its id is
        // seen. Growth happens when the pair count reaches a sixth of the array length, which is a
        // third of the pair slots: a 3000-slot array holds 1500 pairs and is rebuilt 3000 slots
        // larger when the 500th pair is added.
        long childId = child.getId();
        long parentId = parent.getId();

        synchronized (this) {
            long[] ids = oneParentGroups;
            int index = findOneParentGroupIndex(ids, childId);

            // check if its already there
            if (ids[index] == 0) {
                ids[index] = childId;
                ids[index+1] = parentId;
                oneParentGroupCount++;

                Long id = new Long(parentId);
                if (oneParentGroupMap.get(id) == null) {
                    oneParentGroupMap.put(id, parent);
                }

                int count = ids.length / 6;
                if (oneParentGroupCount >= count) {
                    long[] newIds = new long[ids.length + 3000];
                    for (int i = 0; i < ids.length; i+=2) {
                        long val = ids[i];
                        if (val != 0) {
                            int newIndex = findOneParentGroupIndex(newIds, val);
                            newIds[newIndex] = val;
                            newIds[newIndex+1] = ids[i+1];
                        }
                    }
                    oneParentGroups = newIds;
                }
            }
        }
    }

    private int findOneParentGroupIndex(long[] ids, long id) {
        // Uses the same hash as findOrphanGroupIndex with the lowest bit cleared, so it always
        // lands on a child slot. For example, id 4501 in a 3000-slot table gives 1501, rounded
        // down to 1500, with the parent at 1501. Array lengths stay even, so index+1 always
        // exists; probing moves two slots at a time and wraps to 0.
        int i = ((int) ((id ^ (id >> 32)) % ids.length)) & ~1;
        while (ids[i] != 0 && ids[i] != id) {
            i+=2;
            if (i >= ids.length) {
                i = 0;
            }
        }
        return i;
    }

    /**
    * returns the oid of parent if the child's only parent.
    */
    public ObjectIdentifier hasOneParent(ObjectIdentifier oid) {
        // Finds the child's pair without locking, then maps the stored parent id to its identifier
        // object under the instance monitor. Returns null when the child is not recorded.
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.hasOneParent child oid <" + oid + ">");
        }

        ObjectIdentifier parentOid = null;

        long id = oid.getId();
        long[] ids = oneParentGroups;
        int index = findOneParentGroupIndex(ids, id);

        if (ids[index] == id) {
            Long parentId = new Long(ids[index+1]);
            synchronized (this) {
                parentOid = oneParentGroupMap.get(parentId);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.hasOneParent parent oid <" + parentOid + ">");
        }
        return parentOid;
    }

     /**
     * remove a group from the one parent group array.
     */
    public synchronized void removeOneParentGroup(ObjectIdentifier oid) {
        long id = oid.getId();
        long[] ids = oneParentGroups;
        int index = findOneParentGroupIndex(ids, id);
        if (ids[index] == id) {
            // Both halves of the pair are zeroed so the slot reads as empty; the pairs probed past
            // it are put back, as in removeOrphanGroup, so later lookups still find them.
            ids[index] = 0;
            ids[index+1] = 0;
            oneParentGroupCount--;
            // Reinsertion walks pairs two slots at a time, starting after the cleared pair, and
            // stops at the first empty child slot. oneParentGroupMap is not changed.
            int i = (index + 2) % ids.length;
            while (ids[i] != 0) {
                long child = ids[i];
                long parent = ids[i+1];
                ids[i] = 0;
                ids[i+1] = 0;
                int j = findOneParentGroupIndex(ids, child);
                ids[j] = child;
                ids[j+1] = parent;
                i = (i + 2) % ids.length;
            }
        }
    }

    /**
     *  Adds the input user ObjectIdentifier to the collection of usersWithoutOrg.
     *
     *  usersWithoutOrg is maintained to keep track of WTUSers that are not part of organization(s).
     *
     * @param user ObjectIdentifier.
     *@see wt.org.WTPrincipalCacheElement
     */
    public void addUserWithoutOrgs(ObjectIdentifier user ) {
        // Adds under the instance monitor; an oid already present is stored only once.
        synchronized (this) {
            if (! hasUserWithoutOrg(user))
                usersWithoutOrganizations.add(user);
        }
    }

    /**
     *  Checks if the collection of usersWithoutOrg contains with the given user ObjectIdentifier.
     *
     * @param user ObjectIdentifier
     *@see wt.org.WTPrincipalCacheElement
     */
    public boolean hasUserWithoutOrg(ObjectIdentifier user) {
        // Reads under the same monitor that the writers use.
        synchronized (this) {
            return usersWithoutOrganizations.contains(user);
        }
    }

     /**
     *  Remove the given user from the usersWithoutOrg collection.
     *
     * @param user - the user ObjectIdentifier to remove.
     *@see wt.org.WTPrincipalCacheElement
     */
    public synchronized void removeUserWithoutOrg(ObjectIdentifier user) {
        // The synchronized method and the synchronized block in hasUserWithoutOrg use the same
        // monitor, which Java lets the holding thread re-enter.
        if (hasUserWithoutOrg(user))
            usersWithoutOrganizations.remove(user);
    }
}
