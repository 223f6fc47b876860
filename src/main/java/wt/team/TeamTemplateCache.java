/*
 * Caches TeamTemplate objects in memory under two keys: the object identifier, and a
 * container-plus-identity string built by `getKey`. The first `getTeamTemplateCache` call creates
 * a singleton inside a transaction and fills both maps from one query. `update` applies each
 * change to both maps and hands it to `CacheManager.put` as an `UpdateMessage`. On a server,
 * `removeEntry` applies such a message to the maps, and a null argument clears them. The maps,
 * `lock` and the enabled flag are static and shared. The `overflow` callback clears the map that
 * overflowed and sets a static flag; from then on `isValid` fails and `getTeamTemplateCache` turns
 * caching off and returns null.
 */
package wt.team;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.inf.container.ContainerIterator;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.Cache;
import wt.util.CollationKeyFactory;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

public class TeamTemplateCache extends CacheManager {

    private static final String versionID = "";

    /**
     * Holds the same templates as `templatesByName`, keyed by ObjectIdentifier. Every add or
     * remove in this class changes both maps together.
     */
    private static CachedTeamTemplates templatesByOID = null;

    /**
     * Keyed by the string from `getKey`, so a lookup needs both the container and the identity.
     */
    private static CachedTeamTemplates templatesByName = null;

    /**
     * Volatile, and assigned only after a full population that passed the validity check, so
     * readers never see a half-built cache.
     */
    private volatile static TeamTemplateCache teamTemplateCache = null;

    private static final boolean VERBOSE;
    /**
     * Read from "wt.cache.size.TeamTemplateCache" with a default of 0. Zero or less leaves
     * `CACHE_ENABLED` false, and `getTeamTemplateCache` then returns null.
     */
    private static int CACHESIZE = 0;
    private static boolean CACHE_ENABLED;
    private static boolean overflowed = false;
    /**
     * Guards singleton creation and every change that `update` and `removeEntry` make to the maps.
     */
    private static Object lock = new Object();
    /**
     * When true, `populateCache` loads only enabled templates, and a POST_MODIFY event adds or
     * removes a template by its enabled state.
     */
    private static final boolean ENABLED_ONLY;
    private static final String SEPARATOR = ":";
    private static final Logger logger = LogR.getLogger(TeamTemplateCache.class.getName());
    
    static {
        try {
            WTProperties properties = WTProperties.getLocalProperties();
            VERBOSE = properties.getProperty("wt.team.TeamTemplateCache.verbose", false);
            ENABLED_ONLY = properties.getProperty("wt.team.cache.enabledOnly", false);
            CACHESIZE = properties.getProperty("wt.cache.size.TeamTemplateCache", 0);
            CACHE_ENABLED = CACHESIZE > 0;
            // The verbose property forces this logger to DEBUG, which also turns on the debug-only
            // paths such as `Print`.
            if (VERBOSE && !logger.isDebugEnabled()) {
                logger.setLevel(Level.DEBUG);
            }
        } catch (Throwable t) {
            logger.error("Error initializing " + TeamTemplateCache.class.getName(), t);
            // A failure here makes the class fail to initialize, so every later use of it throws.
            throw new ExceptionInInitializerError(t);
        }
    }

    protected static TeamTemplateCache getTeamTemplateCache() {
        // The unlocked null check is the fast path. A second check under `lock` stops two threads
        // from each building a cache.
        if (TeamTemplateCache.teamTemplateCache == null && CACHE_ENABLED) {
            // The population query runs in its own transaction. Commit sets `trx` to null; if an
            // exception skips that, the finally block rolls back.
            Transaction trx = new Transaction();
            try {
                trx.start();
                synchronized (lock) {
                    if (TeamTemplateCache.teamTemplateCache == null) {
                        TeamTemplateCache newTeamTemplateCache = null;
                        synchronized (new Object()) {

                            newTeamTemplateCache = new TeamTemplateCache();
                            newTeamTemplateCache.populateCache();

                        }

                        synchronized (newTeamTemplateCache) {
                            // A cache whose maps overflowed while populating is discarded rather
                            // than published.
                            if (TeamTemplateCache.isValid()) {
                                TeamTemplateCache.teamTemplateCache = newTeamTemplateCache;
                            }
                        }
                    }
                    trx.commit();
                    trx = null;
                }
            } catch (Exception e) {
                // Errors are only logged. The check below then finds no singleton, disables
                // caching and returns null.
                logger.error("", e);
            } finally {
                if (trx != null) {
                    trx.rollback();
                }
            }
        }

        // Runs on every call. A missing or overflowed cache sets `CACHE_ENABLED` to false and the
        // singleton to null. For example, with a size of 0, every call returns null.
        if ((TeamTemplateCache.teamTemplateCache == null) || !TeamTemplateCache.isValid()) {
            CACHE_ENABLED = false;
            TeamTemplateCache.teamTemplateCache = null;
        }

        return TeamTemplateCache.teamTemplateCache;
    }

    public TeamTemplateCache() throws java.rmi.RemoteException {
        super();
    }

    public TeamTemplateReference getTeamTemplateReference(WTContainerRef containerRef, String idn) {
        if (logger.isDebugEnabled()) {
            logger.debug("--- TeamTemplateCache.getTeamTemplateReference " + idn);
        }

        // Reads the static map directly, so `populateCache` must have run first.
        TeamTemplate template = (TeamTemplate) templatesByName.get(getKey(containerRef, idn));
        TeamTemplateReference returnValue = null;

        if (template != null) {
            try {
                // A WTException while building the reference is logged, and the method returns
                // null.
                returnValue = TeamTemplateReference.newTeamTemplateReference(template);
            } catch (WTException e) {
                logger.error(versionID, e);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("--- TeamTemplateCache.getTeamTemplateReference " + idn + " " + ((returnValue == null) ? "null" : template.toString()));
        }
        return returnValue;
    }

    public TeamTemplate getTeamTemplate(TeamTemplateReference tref) {
        ObjectIdentifier oid = tref.getObjectId();
        // The lookup uses only the object identifier. A miss returns null.
        TeamTemplate t = (TeamTemplate) templatesByOID.get(oid);
        if (logger.isDebugEnabled()) {
            logger.debug("--- TeamTemplateCache.getTeamTemplate " + tref + " " + ((t == null) ? "null" : t.getIdentity()));
        }
        return t;
    }

    /**
     * A non-null argument must be an `UpdateMessage` whose first argument is a
     * `TeamTemplateEntry`. A null argument clears both maps and resets the superclass state.
     */
    protected void removeEntry(Object obj) {
        if (obj != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("--- TeamTemplateCache.removeEntry " + obj);
            }

            UpdateMessage newmsg = (UpdateMessage) obj;
            TeamTemplateEntry tte = (TeamTemplateEntry) newmsg.getArgs()[0];

            TeamTemplate tmp = tte.getTeamTemplate();

            if (tmp == null) {
                if (VERBOSE) {
                    System.out.println("--- TeamTemplateCache.removeEntry The TeamTemplate in the msg object is null. Hence exiting!");
                }
                return;
            }

            // Messages change the maps only where the server flag is set; elsewhere they are
            // ignored.
            if (RemoteMethodServer.ServerFlag) {
                synchronized (lock) {
                    switch (newmsg.getMethod()) {
                    case UpdateMessage.ADD:
                    // ADD and MODIFY do the same thing: a put overwrites any entry under the same
                    // keys.
                    case UpdateMessage.MODIFY:
                        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(tmp);
                        templatesByName.put(getKey(tmp.getContainerReference(), tmp.getIdentity()), tmp);
                        templatesByOID.put(oid, tmp);
                        break;

                    case UpdateMessage.DELETE:
                        // The name key uses the template's identity as carried in the message.
                        // `update` sends DELETE before an identity change, so this matches the key
                        // that was stored.
                        ObjectIdentifier oid4delete = PersistenceHelper.getObjectIdentifier(tmp);
                        templatesByOID.remove(oid4delete);
                        templatesByName.remove(getKey(tmp.getContainerReference(), tmp.getIdentity()));
                        break;
                    }
                }
            }
        }

        else {
            synchronized (lock) {
                logger.debug("RE-SETTING TeamTemplateCache :: key is NULL ");

                if (templatesByOID != null) {
                    templatesByOID.clear();
                }

                if (templatesByName != null) {
                    templatesByName.clear();
                }
                super.removeEntry(null);
            }
        }
    }

    /**
     * Does nothing: entries enter the maps only through `populateCache`, `update` and
     * `removeEntry`.
     */
    public void putEntry(Object key, Object value) {
    }

    public int getDefaultSize() {
        return 0;
    }

    /**
     * With a container, it walks that container and its ancestors and scans the whole OID map once
     * for each, keeping templates whose container equals the current one. A null container returns
     * every template. The result is sorted by identity, or null when the cache has overflowed.
     */
    public synchronized Enumeration getEntries(WTContainerRef containerRef) throws WTException {
        logger.debug("--- TeamTemplateCache.getEntries() ");
        SortedEnumeration returnValue = null;
        Vector templateVector = new Vector();

        Enumeration ee = null;

        if (containerRef != null) {
            ContainerIterator iter = WTContainerHelper.getAncestors(containerRef);
            while (iter.hasNext()) {
                WTContainerRef ref = iter.nextContainerRef();

                ee = templatesByOID.entries();

                while (ee.hasMoreElements()) {
                    TeamTemplate t = (TeamTemplate) ee.nextElement();
                    if (t.getContainerReference().equals(ref)) {
                        templateVector.addElement(t);
                    }
                }
            }
        } else {
            ee = templatesByOID.entries();
            while (ee.hasMoreElements()) {
                templateVector.addElement((TeamTemplate) ee.nextElement());
            }
        }

        if (isValid()) {

            returnValue = new SortedEnumeration(templateVector.elements(), new TeamTemplateIdentityCollationKeyFactory());
        }
        return returnValue;
    }

    /**
     * Replaces both maps with new ones of size CACHESIZE, then fills them from one query. Access
     * enforcement is off while results are read, so templates load whatever the session user may
     * see. The finally block restores the earlier setting.
     */
    protected void populateCache() throws WTException {
        logger.debug("--- TeamTemplateCache.populateCache()");
        int numberOfTemplates = 0;

        QuerySpec qs = new QuerySpec(TeamTemplate.class);

        if (ENABLED_ONLY) {
            // Restricts the query to templates whose "enabled" attribute is TRUE.
            SearchCondition sc = new SearchCondition(TeamTemplate.class, "enabled", "TRUE");
            qs.appendSearchCondition(sc);
        }

        QueryResult qr = PersistenceServerHelper.manager.query(qs);

        // The maps are created after the query, so readers keep the old maps until the query
        // returns.
        templatesByName = new CachedTeamTemplates(CACHESIZE);
        templatesByOID = new CachedTeamTemplates(CACHESIZE);

        boolean isAccessEnforced = SessionServerHelper.manager.isAccessEnforced();
        try {

            SessionServerHelper.manager.setAccessEnforced(false);
            while (qr.hasMoreElements()) {
                TeamTemplate t = (TeamTemplate) qr.nextElement();

                ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(t);
                templatesByOID.put(oid, t);
                templatesByName.put(getKey(t.getContainerReference(), t.getIdentity()), t);
                numberOfTemplates++;
            }

        } finally {
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("--- TeamTemplateCache.PopulateCache: found " + numberOfTemplates + " templates to cache");
        }
    }

    /**
     * The event name picks the action. The local maps change under `lock`, and the same
     * `UpdateMessage` then goes to `super.put` as the key, with a null value.
     */
    public void update(TeamTemplate tt, String event) {
        if (logger.isDebugEnabled()) {
            logger.debug("--- TeamTemplateCache.update " + tt + " " + event);
        }

        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(tt);
        UpdateMessage newmsg = null;
        synchronized (lock) {
            TeamTemplateEntry tte = new TeamTemplateEntry(tt);

            // Removal happens before the delete or rename, so the name key is built from the
            // identity still stored in the map.
            if (event.equals("PRE_DELETE") || event.equals("PRE_CHANGE_IDENTITY")) {
                newmsg = new UpdateMessage(UpdateMessage.DELETE, new Object[] { tte });
                templatesByOID.remove(oid);
                templatesByName.remove(getKey(tt.getContainerReference(), tt.getIdentity()));
            } else if (event.equals("POST_MODIFY") && ENABLED_ONLY) {
                if (tt.isEnabled()) {
                    newmsg = new UpdateMessage(UpdateMessage.ADD, new Object[] { tte });
                    templatesByOID.put(oid, tt);
                    templatesByName.put(getKey(tt.getContainerReference(), tt.getIdentity()), tt);
                } else {
                    templatesByOID.remove(oid);
                    templatesByName.remove(getKey(tt.getContainerReference(), tt.getIdentity()));
                    newmsg = new UpdateMessage(UpdateMessage.DELETE, new Object[] { tte });
                }
            }

            else {
                newmsg = new UpdateMessage(UpdateMessage.ADD, new Object[] { tte });
                templatesByOID.put(oid, tt);
                templatesByName.put(getKey(tt.getContainerReference(), tt.getIdentity()), tt);
            }
            super.put(newmsg, null);
        }

        if (logger.isDebugEnabled()) {
            Print();
        }
    }

    /**
     * Resets the superclass state, then repopulates on a server. If the thread has no method
     * context, a temporary one is created and unregistered in the finally block.
     */
    public void reset() {
        logger.debug("--- TeamTemplateCache.reset()");
        MethodContext context = null;

        try {
            super.reset();
            if (RemoteMethodServer.ServerFlag) {
                try {
                    // Called only to test for a context; the exception means none is bound to this
                    // thread.
                    MethodContext.getContext();
                } catch (MethodServerException e) {
                    context = new MethodContext((String) null, (Object) null);
                }
                populateCache();
            }
        } catch (WTException e) {

            // Checked exceptions leave as WTRuntimeException, because `reset` declares none.
            throw new WTRuntimeException(e);
        } catch (RemoteException re) {
            throw new WTRuntimeException(re);
        }

        finally {
            if (context != null) {
                context.unregister();
            }
        }

    }

    /**
     * Logs the identity of each template in the OID map. It returns at once when no singleton has
     * been published.
     */
    public void Print() {
        if (teamTemplateCache == null) {
            logger.debug("--- TeamTemplateCache.Print(): TeamTemplateCache is null");
            return;
        }

        Enumeration ee = templatesByOID.entries();
        while (ee.hasMoreElements()) {
            TeamTemplate t = (TeamTemplate) ee.nextElement();

            logger.debug("--- TeamTemplateCache.Print(): " + t.getIdentity());
        }
    }

    /**
     * Synchronizes on `templatesByOID`, so `populateCache` must already have created that map.
     */
    private static boolean isValid() {
        boolean validFlag;
        synchronized (TeamTemplateCache.templatesByOID) {
            validFlag = !CachedTeamTemplates.overflowed;
        }
        return validFlag;
    }

    /**
     * Calls the reporter on the method server, prints the returned identities, and exits the JVM
     * in every case.
     */
    public static void main(String[] args) {
        RemoteMethodServer rms = RemoteMethodServer.getDefault();
        String outputString;
        try {
            outputString = (String) rms.invoke("Report", "wt.team.TeamTemplateCache$TeamTemplateCacheReporter", null, null, null);
            System.out.println(outputString);
        } catch (RemoteException e) {
            logger.error("", e);
        } catch (InvocationTargetException e) {
            logger.error("", e);
        }
        System.exit(0);
    }

    public static class TeamTemplateCacheReporter implements RemoteAccess {
        public static String Report() throws WTException {
            StringBuffer returnStr = new StringBuffer();

            TeamTemplateCache cache = TeamTemplateCache.getTeamTemplateCache();
            // Reports nothing if caching is disabled or invalid, since getTeamTemplateCache then
            // returns null.
            Enumeration en = (cache == null) ? null : cache.getEntries(null);

            while (en != null && en.hasMoreElements()) {
                TeamTemplate tmp = (TeamTemplate) en.nextElement();
                returnStr.append(tmp.getIdentity());
                returnStr.append("\n");
            }
            return returnStr.toString();
        }
    }

    /**
     * The overflow flag is static and shared by both maps, so overflow in either one invalidates
     * the whole cache.
     */
    static class CachedTeamTemplates extends Cache {
        static boolean overflowed = false;

        public CachedTeamTemplates(int size) {
            super(size);
        }

        protected void overflow(Object key, Object value) {
            logger.debug("--- CachedTeamTemplates.overflow");

            // Clearing drops all entries of the map that overflowed, not just the rejected key and
            // value.
            clear();
            overflowed = true;
        }
    }

    /**
     * Describes one cache change for `update` and `removeEntry`: an operation code plus arguments,
     * whose first element is a `TeamTemplateEntry`.
     */
    static class UpdateMessage implements Serializable {
        private int method;
        private Object[] args;
        public static final int ADD = 1;
        public static final int DELETE = 3;
        public static final int MODIFY = 4;

        public UpdateMessage(final int method, final java.lang.Object[] obj) {
            this.method = method;
            args = obj;
        }

        public int getMethod() {
            return method;
        }

        public Object[] getArgs() {
            return args;
        }

        public String toString() {
            String t = null;
            switch (getMethod()) {
            case UpdateMessage.ADD:
                t = "add";
                break;

            case UpdateMessage.MODIFY:
                // The MODIFY code is shown as "rename".
                t = "rename";
                break;

            case UpdateMessage.DELETE:
                t = "delete";
                break;
            }
            StringBuffer x = new StringBuffer();
            Object[] args = getArgs();
            for (int i = 0; i < args.length; i++) {
                x.append(args[i].toString());
                if (i < args.length - 1) {
                    x.append(", ");
                }
            }
            return t + "(" + x.toString() + ")";
        }
    }

    /**
     * Carries a template inside an `UpdateMessage`. Externalizing writes and reads only the
     * wrapped template, and the public no-argument constructor is the one Externalizable needs for
     * reading.
     */
    static class TeamTemplateEntry extends TeamTemplate implements Externalizable {

        TeamTemplate template;

        public TeamTemplateEntry() {
        }

        public TeamTemplateEntry(TeamTemplate tt) {
            template = tt;
        }

        public TeamTemplate getTeamTemplate() {
            return template;
        }

        public void writeExternal(ObjectOutput output) throws IOException {
            output.writeObject(template);
        }

        public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
            template = (TeamTemplate) input.readObject();
        }

        public String toString() {
            StringBuffer value = new StringBuffer();
            value.append(template.toString());

            return value.toString();
        }

    }

    /**
     * Joins the container's object identifier and the identity with ":", giving "<container
     * oid>:Design" for identity "Design". Stores and lookups both use it, so the container
     * reference must be non-null.
     */
    private String getKey(WTContainerRef ref, String idn) {

        StringBuffer key = new StringBuffer();

        key.append(ref.getObjectId());
        key.append(SEPARATOR);
        key.append(idn);

        return key.toString();
    }

    /**
     * Sorts by identity for `getEntries` and accepts either a TeamTemplate or a
     * TeamTemplateReference. Any other object fails its cast.
     */
    class TeamTemplateIdentityCollationKeyFactory extends CollationKeyFactory {

        public TeamTemplateIdentityCollationKeyFactory() {
            super();
        }

        public String getCollationString(Object obj) {
            String retVal = (obj instanceof TeamTemplate) ? ((TeamTemplate) obj).getIdentity() : ((TeamTemplateReference) obj).getIdentity();

            return retVal;
        }
    }
}
