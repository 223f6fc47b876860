package wt.fc.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.SQLServer;
import wt.fc.BinaryLink;
import wt.fc.ForeignKeyLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.WTReference;
import wt.fc.cache.ReferenceCache;
import wt.identity.IdentityFactory;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.ClassNotConcreteException;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.PersistenceCloner;
import wt.pds.StatementSpec;
import wt.pom.DBProperties;
import wt.pom.EmptyTableManager;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.CompositeWhereExpression;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.ObjectToVersionLink;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;
import wt.vc.VersionToObjectLink;
import wt.vc.VersionToVersionLink;

/**
 * This helper class is used by the collections classes to handle refresh
 * logic and algorithms. 
 */
 
final class RefreshHelper {
    /** Class name for logging */
    private static final String CLASSNAME = RefreshHelper.class.getName();
    
    /** Resource name for error messages */
    private static final String RESOURCE = "wt.fc.collections.collectionsResource";
    
    private static final Logger LOGGER = LogR.getLogger("wt.fc.collections.refresh");
    
    /**
     * Selected as the branch id of object keyed classes in a union first pass. processFirstPassRow
     * recognises it and keys such rows by object identifier.
     */
    private static final Long PLACEHOLDER_BRANCHID = new Long(Long.MIN_VALUE);

    private static final String BRANCH_ID = "iterationInfo.branchId";
    
    private static final String LATEST = "iterationInfo.latest";
    
    private static final int[] FROM_INDEX_0 = {0};
    
    private static final NoOpResultProcessor NO_OP_RESULT_PROCESSOR =
                                                new NoOpResultProcessor();

    /**
     * If <CODE>true</CODE>, a lock refresh of a collection keyed by object
     * identifiers first does an extra query that only locks the object
     * identifiers. Defaults to <CODE>true</CODE> on SQL Server.
     */
    private static final boolean LOCK_OID_ONLY;
    
    /** The component count above which the role joins are bypassed */
    private static final int LINK_REFRESH_ROLE_JOIN_LIMIT;

    /** 
     * Initialize static variables.
     */
    static {
        try {
            WTProperties localProperties = WTProperties.getLocalProperties();

            // Property wt.fc.collections.lockOidOnly. It defaults to true only when the default
            // datastore is SQL Server.
            LOCK_OID_ONLY = localProperties.getProperty("wt.fc.collections.lockOidOnly", 
                            DataServiceFactory.getDefault().getDatastore() instanceof SQLServer);
            // Property wt.fc.collections.linkRefreshRoleJoinLimit, default 10. A negative value
            // never bypasses the joins.
            LINK_REFRESH_ROLE_JOIN_LIMIT = localProperties.getProperty("wt.fc.collections.linkRefreshRoleJoinLimit", 10);
        }
        catch (Exception e) {
            // A failure to read the properties makes the class unusable, so it is surfaced as an
            // initializer error.
            throw new ExceptionInInitializerError(e);
        }
    }
    
    /**
     * Refresh the specified collection according to the refresh spec.
     *
     * @param collection The collection to refresh
     * @param spec The refresh spec to use
     */
    static void refresh(final WTCollection collection, final RefreshSpec spec) throws WTException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("RefreshHelper.refresh() enter: spec=" + spec + " collection=" + collection);
        }
        
        // Lock refreshes query each class separately, inside a transaction and with locking. All
        // other refreshes combine the first pass into a single union query.
        Refresh refresh = spec.isLock() ? new LockRefresh(collection, spec) : new UnionRefresh(collection, spec);
        Iterator iter = collection.referenceIterator();
        while (iter.hasNext()) {
            WTReference ref = (WTReference) iter.next();
            // References without a query key belong to objects that are not persisted and have
            // nothing to refresh.
            if (ref != null && ReferenceUtility.getQueryKey(ref) != null) {
                refresh.add(ref);
            }
        }
        refresh.refresh();
        
        LOGGER.trace("RefreshHelper.refresh() exit");
    }
    
    /**
     * Return the stale objects of the specified collection, or null if
     * there are none.
     *
     * @param collection The collection to check
     * @return The set of stale objects or null
     */
    static WTSet getStale(final WTCollection collection) throws WTException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("RefreshHelper.getStale() enter: collection=" + collection);
        }
        
        RefreshSpec spec = new RefreshSpec();
        try {
            // Stale action 16 collects stale objects instead of throwing. Only the first pass is
            // run, so the collection references are checked but not reloaded.
            spec.setStaleAction(16);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        
        Refresh refresh = new UnionRefresh(collection, spec);
        Iterator iter = collection.referenceIterator();
        while (iter.hasNext()) {
            WTReference ref = (WTReference) iter.next();
            if (ref != null && ReferenceUtility.getQueryKey(ref) != null) {
                refresh.add(ref);
            }
        }
        refresh.doFirstPass();
        
        // A copy is returned so the caller does not hold the refresh's internal collection. It is
        // null when nothing was stale.
        WTHashSet stale = refresh.staleObjects == null ? null : new WTHashSet(refresh.staleObjects);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("RefreshHelper.getStale() exit: stale=" + stale);
        }
        return stale;
    }
    
    /**
     * Return the number of non-empty subclasses for the
     * specified class.
     *
     * @param theClass The class to get the count for
     * @return int The number of non-empty subclasses.
     * @throws WTException
     */
    static int getNonEmptySubClassCount(final Class theClass) throws WTException {
        // get the valid subclass infos and remove any empty tables
        Vector subClassInfos = null;
        int subClassCount = 0;
        try {
            subClassInfos = DatabaseInfoUtilities.getValidSubClassInfos(theClass);
            EmptyTableManager etm = EmptyTableManager.getEmptyTableManager();
            // Subclasses whose tables the empty table manager reports as empty are dropped, so
            // they do not add to the join component count.
            if (etm != null) subClassInfos = etm.filterEmptyTables(subClassInfos);
            subClassCount = subClassInfos.size();
        }
        catch (ClassNotConcreteException e) {
            // A class that is not concrete contributes no subclass tables and counts as zero.
            subClassCount = 0;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("getNonEmptySubClassCount(): target=" +
                         theClass.getName() + " count=" + subClassCount);
        }
        
        return subClassCount;
    }
    
    /**
     * Return the valid class of the specified role of the link. If the role
     * is a version role (both roles of a version to version link, roleB of
     * an object to version link) and its valid class is not Iterated, then
     * Iterated is returned instead.
     *
     * @param linkInfo The link class data
     * @param roleA Whether to get the class of roleA or of roleB.
     *
     * @return The class to be used for the role.
     */
    static Class getValidClass(final LinkInfo linkInfo, final boolean roleA) throws WTException {
        // Get the default value of the role
        Class validClass = roleA ? linkInfo.getRoleA().getValidClass() :
                                   linkInfo.getRoleB().getValidClass();

        // Check for a version to version link
        final Class linkClass = linkInfo.getBusinessClass();

        // determine whether the role is a version role
        final boolean vtvLink = VersionToVersionLink.class.isAssignableFrom(linkClass);
        final boolean otvLink = ObjectToVersionLink.class.isAssignableFrom(linkClass);
                
        // Roles of version to version links and roleB of object to version links are stored by
        // branch id. Their valid class must be Iterated so that the join on iterationInfo.branchId
        // resolves.
        final boolean check = vtvLink || (otvLink && !roleA);

        // If so, use Iterated when the role class is not Iterated
        if (check && !Iterated.class.isAssignableFrom(validClass)) {
            validClass = Iterated.class;
        }

        return validClass;
    }
    
    /**
     * This class contains all refresh logic that is shared
     * between LockRefresh and UnionRefresh.
     *
     */
    static abstract class Refresh {
        /** The collection being refreshed */
        final WTCollection collection;
        
        /** To spec used for the refresh */
        final RefreshSpec spec;
        
        /** The key mask being used */
        int keyMask;

        /** The reference or collection of references for each key */
        final Map keysToReferences;

        /** The refresh data for each persistable class */
        final Map classesToRefreshDatas;

        /** The link refresh data for all link classes */
        LinkRefresh linkRefresh = null;

        /** Stale objects found during the refresh */
        WTCollection staleObjects = null;
        
        /** References refreshed from the cache */
        WTCollection cachedObjects = null;
        
        /** Keys of deleted objects removed from the collection */
        WTCollection deletedObjects = null;

        /** Master references of Iterated objects refreshed from the cache */
        WTCollection autoNavigateObjects = null;
        
        /**
         * Create a new refresh object with the specified refresh parameters.
         *
         * @param collection The collection being refreshed
         * @param spec The refresh spec to use
         */
        Refresh(final WTCollection collection, final RefreshSpec spec){
            // The key mask is taken from the collection itself. The link refresh may widen it
            // later with the version key bit.
            this(collection, spec, collection.getKeyMask());
        }

        /**
         * Create a new refresh object with the specified refresh parameters.
         *
         * @param collection The collection being refreshed
         * @param spec The refresh spec to use
         * @param keyMask The key mask to use
         */
        Refresh(final WTCollection collection, 
                final RefreshSpec spec,
                final int keyMask) {
            this.collection = collection;
            this.spec = spec;
            this.keyMask = keyMask;

            this.keysToReferences = new HashMap();
            this.classesToRefreshDatas = new HashMap();
            
            // We need to store some data for debugging purposes
            if (LOGGER.isDebugEnabled()) {
                // These collections exist only at debug level. Code that adds to them checks the
                // same level, otherwise they are null.
                cachedObjects = new WTHashSet(5, this.keyMask);

                // delete action 1 removes deleted objects from the collection
                if (spec.getDeleteAction() == 1) {
                    deletedObjects = new WTHashSet(5, this.keyMask);
                }
            }
        }

        /**
         * Adds a reference for the foreign key or object identifier
         * represented by the reference to the list of references to be refreshed.
         *
         * @param ref The reference for that object being refreshed.
         */
        final void add(final WTReference ref) throws WTException {
            add(ref, false);
        }

        /**
         * Adds a reference for the foreign key or object identifier
         * represented by the reference to the list of references to be refreshed.
         *
         * @param ref The reference for that object being refreshed.
         * @param bypassLinkRefresh This impacts only BinaryLinks and
         *     indicates that the link refresh mechanism is to be bypassed.
         */
        final void add(final WTReference ref,
                       final boolean bypassLinkRefresh) throws WTException {
            final Class refClass = ref.getReferencedClass();
            
            // Check for links (link action 512 means no link refresh)
            boolean inflated = false;
            // Binary links with their own rows are handled by the link refresh, which can also
            // refresh their roles. Foreign key links, link action 512, and role references added
            // with bypassLinkRefresh are refreshed like any persistable.
            if (!bypassLinkRefresh && BinaryLink.class.isAssignableFrom(refClass) &&
                !ForeignKeyLink.class.isAssignableFrom(refClass) && 
                spec.getLinkAction() != 512) {
                
                // If this is the first link, then instantiate a new Refresh object to handle it
                if (linkRefresh == null) {
                    // Link action 64 refreshes both roles, 128 only roleA and 256 only roleB. Any
                    // other value is rejected when the first link is added.
                    switch(spec.getLinkAction()) {
                        case 64:
                            linkRefresh = new BothRoleRefresh(this);
                            break;
                        case 128:
                            linkRefresh = new RoleARefresh(this);
                            break;
                        case 256:
                            linkRefresh = new RoleBRefresh(this);
                            break;
                        default:
                            throw new IllegalArgumentException("Unexpected link action: " + spec.getLinkAction());
                    }
                }
                
                linkRefresh.add(ref);
            }
            else if ((inflated = inflateFromCache(ref))) {
                if (LOGGER.isDebugEnabled()) {
                    this.cachedObjects.add(ref);
                }
            }
            else {
                // Inflated references are checked for staleness in the
                // first pass unless a forced refresh is requested; the
                // rest are fully selected in the second pass.
                final Persistable obj = ReferenceUtility.getPersistable(ref);
                // An inflated reference only needs its update count checked in the first pass.
                // Uninflated references, and all references when a refresh is forced, are fully
                // selected in the second pass.
                if (!spec.isForceRefresh() && obj != null) {
                    addToFirstPass(ref.getKey(), refClass);
                }
                else {
                    addToSecondPass(ref.getKey(), refClass);
                }
            }
            
            //inflated if coming from cache. no more processing needed.
            if (!inflated){
                addToKeysToReferences(ref);
            }
        }
        
        /**
         * Inflates from cache
         * 
         * @param ref WTReference to be inflated from cache.
         * @return  whether the reference was actually inflated or not.
         */
        boolean inflateFromCache(final WTReference ref) throws WTException {
            
            boolean inflated = false;
            Persistable cachedObj = null;
            Persistable obj = ReferenceUtility.getPersistable(ref);
            QueryKey key = ReferenceUtility.getQueryKey(ref);
            
            ObjectIdentifier oid = null;
            // A version keyed reference has no object identifier of its own. Its inflated object
            // supplies one, and without either there is no cache lookup.
            if (key instanceof ObjectIdentifier) {
                oid = ( ObjectIdentifier )key;
            } else if (obj != null) {
                oid = PersistenceHelper.getObjectIdentifier(obj);
            }
                       
            if( oid != null ) {
                cachedObj = PersistentObjectManager.getTransactionManager().getEntryFromCache( oid , null );
                // Outside a lock refresh, the shared reference cache is consulted too. A lock
                // refresh must read locked rows from the database, so it uses only the transaction
                // cache.
                if (cachedObj == null && !(this instanceof LockRefresh)) {
                    ReferenceCache refCache = ReferenceCache.getInstance();
                    cachedObj = refCache.getLocal(oid);
                    if (cachedObj != null) {
                        if (this.spec.isUseReadOnly()) {
                            // leave cachedObj as is
                        } else {
                            // Unless read-only objects are requested, a clone is used, so that
                            // changes made through the collection do not alter the shared cached
                            // instance.
                            cachedObj = (Persistable) new PersistenceCloner(cachedObj).getClone();
                        }
                    }
                }
            }
            
            // A cached object is used only if access checks are disabled or READ is granted.
            // Otherwise the reference goes through the database queries, where the access check
            // applies.
            if (cachedObj != null &&
                (this.spec.isDisableAccess() ||
                 AccessControlHelper.manager.hasAccess(cachedObj,
                                                       AccessPermission.READ))){
                
                if (obj != null) {
                    // If the cached object differs from the referenced
                    // object, the referenced object is stale
                    if (RefreshHelper.isStale(obj,
                           cachedObj.getPersistInfo().getUpdateCount())) {
                        // A stale referenced object is reported to the stale action and then
                        // replaced with the cached copy, so the reference ends up current either
                        // way.
                        addStale(obj, null);
                        ReferenceUtility.inflate(ref, cachedObj);
                    }
                    // If forceRefresh is true, then replace the old
                    // object with the cached object
                    else if (spec.isForceRefresh()) {
                        ReferenceUtility.inflate(ref, cachedObj);
                    }
                }
                else {
                    // Otherwise, inflate the reference from the cache
                    ReferenceUtility.inflate(ref, cachedObj);
                }
                inflated = true;
                
                // Iterated objects taken from the cache also have their master references
                // refreshed afterwards by processAutoNavigates, using the same spec.
                if(cachedObj instanceof Iterated){
                    ObjectReference masterRef = ((Iterated)cachedObj).getMasterReference();
                    
                    if(autoNavigateObjects == null){
                        autoNavigateObjects = new WTArrayList();
                    }
                    autoNavigateObjects.add(masterRef);                    
                }
            }
            
            return inflated;
        }
        
        /**
         * Add the specified key to the first pass and remove it from
         * the second pass.
         *
         * @param key The key to add to the first pass.
         */
        void addToFirstPass(final QueryKey key, final Class cls) {
            final RefreshData data = getRefreshData(cls);
            // Moving a key to the first pass removes it from the second, so a key is never both
            // checked and fully selected.
            if (key instanceof ObjectIdentifier) {
                final ObjectIdentifier oid = (ObjectIdentifier)key;
                data.addToFirstPass(oid);
                data.removeFromSecondPass(oid);
            }
            else if (key instanceof VersionForeignKey) {
                final VersionForeignKey vfk = (VersionForeignKey) key;
                data.addToFirstPass(vfk);
                data.removeFromSecondPass(vfk);
            }
            else {
                throw new ClassCastException("Unexpected key type: " + 
                                             key.getClass().getName());
            }
        }
        
        /**
         * Add the specified key to the second pass. If the key
         * is already in the first pass, then nothing is added.
         *
         * @param key The key to add to the second pass.
         */
        void addToSecondPass(final QueryKey key, final Class cls) {
            final RefreshData data = getRefreshData(cls);
            if (key instanceof ObjectIdentifier) {
                final ObjectIdentifier oid = (ObjectIdentifier)key;
                // A key already scheduled for the first pass stays there. The first pass decides
                // whether it is stale and whether it needs a reselect.
                if (!data.containsInFirstPass(oid)) {
                    data.addToSecondPass(oid);
                }
            }
            else if (key instanceof VersionForeignKey) {
                final VersionForeignKey vfk = (VersionForeignKey) key;
                if (!data.containsInFirstPass(vfk)) {
                    data.addToSecondPass(vfk);
                }
            }
            else {
                throw new ClassCastException("Unexpected key type: " + 
                                             key.getClass().getName());
            }
        }
        
        /**
         * Add the specified reference to the collection of references
         * by key. Note that this method does not check to see whether
         * objects represented by the key are already cached or not.
         *
         * @param ref The reference to add to the collection.
         */
        void addToKeysToReferences(final WTReference ref) {
            // One key may be referenced several times in the collection. The map value is a single
            // reference until a second one arrives, and then it becomes a list.
            final Object value = keysToReferences.get(ref.getKey());
            Collection refs = null;
            if (value == null) {
                keysToReferences.put(ref.getKey(), ref);
            }
            else {
                if (value instanceof WTReference) {
                    refs = new LinkedList();
                    refs.add(value);
                    keysToReferences.put(ref.getKey(), refs);
                }
                else if (value instanceof Collection) {
                    refs = (Collection)value;
                }
                else {
                    throw new ClassCastException("Unexpected object type: " + 
                                                 value.getClass());
                }
                refs.add(ref);
            }
        }
        
        /**
         * Handle a stale object according to the stale action of the spec.
         */
        void addStale(final Persistable obj,
                      final QueryKey key) throws CollectionContainsStaleException {
            // Stale action 8 schedules the stale key for a full reselect in the second pass. A
            // null key, as for an object found stale against the cache, has already been replaced,
            // so nothing more is needed.
            switch (spec.getStaleAction()) {
                case 8:
                    if (key != null) {
                        RefreshData data = getRefreshData(obj.getClass());
                        if (key instanceof ObjectIdentifier) {
                            data.addToSecondPass((ObjectIdentifier)key);
                        }
                        else if (key instanceof VersionForeignKey) {
                            data.addToSecondPass((VersionForeignKey)key);
                        }
                        else {
                            throw new ClassCastException("Unexpected key type: " + key.getClass());
                        }
                    }
                    break;
                // Stale action 16 only collects the objects. refresh() throws for all of them at
                // once after the first pass, and getStale returns them without throwing.
                case 16:
                    if (staleObjects == null) {
                        staleObjects = new WTArrayList();
                    }
                    staleObjects.add(obj);
                    break;
                // Stale action 2048 fails on the first stale object found.
                case 2048:
                    throw new CollectionContainsStaleException(
                            RESOURCE, "0", 
                            new Object[] { IdentityFactory.getDisplayIdentity(obj) });
                default:
                    throw new IllegalArgumentException("Unexpected stale action: " + spec.getStaleAction());
            }
        }

        RefreshData getRefreshData(final Class cls) {
            RefreshData data = (RefreshData) classesToRefreshDatas.get(cls);
            if (data == null) {
                data = new RefreshData(cls);
                classesToRefreshDatas.put(cls, data);
            }
            return data;
        }
                
        /**
         * Refresh the collection.
         */
        void refresh() throws WTException {
            
            LOGGER.info("RefreshHelper.Refresh.refresh() starting first pass");
            // Do the first pass of selects on persistable classes
            if (linkRefresh != null) {
                linkRefresh.doFirstPass();
            }
            // Link first passes run before the persistable first pass. Processing links adds role
            // references to the persistable refresh data that doFirstPass then selects.
            doFirstPass();
            
            // If stale objects were collected (stale action 16),
            // then throw an exception on the stale objects.
            if (spec.getStaleAction() == 16 &&
                staleObjects != null) {
                WTMessage[] errors = WTMessage.getMessages (RESOURCE, "0", IdentityFactory.getDisplayIdentities(staleObjects));
               
                throw new CollectionContainsStaleException( (WTMessage) null, errors);

            }
            
            LOGGER.info("RefreshHelper.Refresh.refresh() starting second pass");
            // Do the second pass of selects on persistable classes
            Iterator iter = classesToRefreshDatas.values().iterator();
            while (iter.hasNext()) {
                RefreshData data = (RefreshData) iter.next();
                StatementSpec statementSpec = getSecondPassQuery(data);
                
                // If no keys, then don't do the query
                if (statementSpec == null) {
                    continue;
                }
    
                doSecondPass(statementSpec);
            }
            // Role references are attached to their links only after all second pass selects, so
            // that both the links and the role objects are inflated by then.
            if (linkRefresh != null) {
                linkRefresh.doSecondPass();
            }

            // Handle the objects that are being deleted
            LOGGER.info("RefreshHelper.Refresh.refresh() processing deletes");
            processDeletes();
            
            // Master references collected from cached Iterated objects are refreshed last, in a
            // separate refresh with the same spec.
            processAutoNavigates();
           
            if (LOGGER.isDebugEnabled()) {
                log();
            }
        }
        
        abstract void doFirstPass() throws WTException;
        
        /**
         * Construct and return a statment spec that selects the class
         * name, object identifier and key columns.
         *
         * @param data The refresh data for a single class.
         */
        QuerySpec getFirstPassQuery(final RefreshData data,
                               final boolean disableBindOptimization) throws WTException {
            // If no keys, then don't do the query
            if (!data.isFirstPassNeeded()) {
                return null;
            }
            
            QuerySpec spec = new QuerySpec();
            int classIdx = spec.appendClassList(
                    data.getPersistableClass(), false);

            try {
                   // Only the exact class table is queried. Each subclass has its own refresh
                   // data, keyed by the concrete class of the reference.
                   spec.setDescendantsIncluded(false, 0);
            }
            catch(WTPropertyVetoException wtpve){
                   throw new WTRuntimeException(wtpve);
            }

            appendClassNameSelect(spec, data);

            spec.appendSelectAttribute(
                   "thePersistInfo.theObjectIdentifier.id", 
                   classIdx, false);

            spec.appendSelectAttribute(
                   "thePersistInfo.updateCount", 
                   classIdx, false);
            
            // Row layout follows the key type: class name (union only), id, update count, then
            // either the two placeholder constants or branch id and latest.
            int keyType = ReferenceUtility.getKeyType(keyMask, data.getPersistableClass());
            switch (keyType) {
                // object key
                case 1:
                    appendPlaceHolderSelect(spec);
                    break;
                // version key
                case 2:
                    spec.appendSelectAttribute(
                            BRANCH_ID, 
                            classIdx, false);
                    spec.appendSelectAttribute(
                            LATEST, 
                            classIdx, false);
                    break;
                default:
                    throw new WTRuntimeException("Unknown key type: " + keyType);            
            }

            data.appendFirstPassWhere(disableBindOptimization, spec);
            
            return spec;
        }
        
        // NO-OP but will actually add the class name in Union subclass.
        void appendClassNameSelect(final QuerySpec spec, final RefreshData refreshData) 
                            throws WTException {
        }
        
        // NO-OP but will actually add the place holder in Union subclass.
        void appendPlaceHolderSelect(final QuerySpec spec) throws WTException {
        }
        
        /**
         * Process a single row of the first pass of the refresh
         * algorithm. If the row has a version key but no reference is
         * mapped to it, the object identifier of the row is tried
         * instead. References whose object differs from the selected
         * iteration or whose update count differs are handled as stale.
         */
        void processFirstPassRow(final Object[] row,
                                      final Class rowClazz) throws WTException {
            // If no class is given, the class name is the first column of the row
            int index = 0;
            Class cls = rowClazz;
            if (cls == null) {
                try {
                    // In a union row the first column is the class name constant that
                    // appendClassNameSelect added.
                    cls = Class.forName((String)row[index++]);
                }
                catch (Exception e) {
                    throw new WTRuntimeException(e);
                }
            }
            final long id = ((Number)row[index++]).longValue();
            final int dbUpdateCount = ((Number)row[index++]).intValue();

            QueryKey key;
            // Extra columns exist only when version keys are in play: branch id then latest, or
            // the two placeholder constants.
            if (row.length > index) {
                final long branchId = ((Number)row[index++]).longValue();
                final long latest = ((Number)row[index++]).longValue();

                // Rows of classes keyed by object identifier carry the placeholder branch id and a
                // latest value of 0, as appended by appendPlaceHolderSelect. Those rows, and rows
                // of non-latest iterations, are matched by object identifier rather than by
                // branch.
                if (branchId == PLACEHOLDER_BRANCHID.longValue() || latest == 0) {
                    key = ObjectIdentifier.newObjectIdentifier(cls, id);
                }
                else {
                    key = VersionForeignKey.newVersionForeignKey(cls, branchId);    
                }
            }
            else {
                key = ObjectIdentifier.newObjectIdentifier(cls, id);
            }
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Refresh.processFirstPassRow() first get: key=" + key +
                             "" +
                             " rowLength=" + row.length);
            }
            Object value = keysToReferences.get(key);
            // If nothing, then maybe we need to look for a master object ref
            if (value == null && 
                key instanceof VersionForeignKey) {
                key = ObjectIdentifier.newObjectIdentifier(cls, id);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Refresh.processFirstPassRow() next get: key=" + key);
                }
                value = keysToReferences.get(key);
            }
                  
            if (value == null) {
                // Every row was selected for a key that was added to the map, so a missing mapping
                // means the keys and queries disagree.
                throw new NullPointerException("Could not find reference for key: " + key);
            }
            else if (value instanceof WTReference) {
                final WTReference ref = (WTReference)value;
                
                final Persistable obj = ReferenceUtility.getPersistable(ref);
                // An uninflated reference under a first pass key is left mapped, so it is reloaded
                // in the second pass or handled as deleted.
                if (obj == null) {
                    return;
                }
                
                // For a version key the selected row is the latest iteration of the branch. A
                // different id means the referenced object is an older iteration, so the reference
                // is deflated to be reloaded by branch and reported as stale.
                if (key instanceof VersionForeignKey &&
                    id != PersistenceHelper.getObjectIdentifier(obj).getId()) {
                    ReferenceUtility.deflate(ref);
                    addStale(obj, key);
                }
                else if (isStale(obj, dbUpdateCount)) {
                    addStale(obj, key);
                }
                else {
                    // An up to date reference needs no second pass, so removing its key keeps it
                    // out of processDeletes.
                    keysToReferences.remove(key);
                }
            }
            else if (value instanceof Collection) {
                // Track a valid member of the collection whose object
                // can be used for inflation
                WTReference inflatable = null;

                // Walk the list of references and find references that
                // need to be inflated.
                final Collection refs = (Collection)value;
                final Iterator iter = refs.iterator();
                while (iter.hasNext()) {
                    final WTReference ref = (WTReference)iter.next();
                    final Persistable obj = ReferenceUtility.getPersistable(ref);
                    if (obj == null) {
                        continue;
                    }
                    else if (key instanceof VersionForeignKey &&
                        id != PersistenceHelper.getObjectIdentifier(obj).getId()) {
                        addStale(obj, key);
                        ReferenceUtility.deflate(ref);
                    }
                    else if (isStale(obj, dbUpdateCount)) {
                        addStale(obj, key);
                    }
                    else { 
                        inflatable = ref;
                        // Valid references are removed from the list while walking it. Whatever is
                        // left afterwards is either stale or uninflated, and all of it is inflated
                        // below with the object of the last valid reference.
                        iter.remove();
                    }
                }
                
                // The valid members were removed from the list. If there
                // are references left, then they are inflated with the
                // object of the valid member.
                if (inflatable != null) {
                    // When every reference in the list was valid, the list is empty and only the
                    // key has to be dropped.
                    if (!refs.isEmpty()) {
                        final Persistable obj = ReferenceUtility.getPersistable(inflatable);
                        for (Iterator iter2 = refs.iterator(); iter2.hasNext();) {
                            final WTReference ref = (WTReference)iter2.next();
                            ReferenceUtility.inflate(ref, obj);
                            // These references are now inflated, so their key must not be selected
                            // again in the second pass.
                            RefreshData refreshData = getRefreshData(obj.getClass());
                            if (key instanceof ObjectIdentifier) {
                                refreshData.removeFromSecondPass((ObjectIdentifier)key);
                            }
                            else if (key instanceof VersionForeignKey) {
                                refreshData.removeFromSecondPass((VersionForeignKey)key);
                            }
                            else {
                                throw new ClassCastException("Unexpected key type: " + key.getClass());
                            }
                        }
                    }
                    
                   // Remove the key from keysToReferences
                   keysToReferences.remove(key);
                }
            }
            else {
                throw new ClassCastException("Unexpected object type: " + 
                                             value.getClass().getName());
            }
        }
        
        /**
         * Handle the second pass of the selection process from the database.
         */
        void doSecondPass(StatementSpec statementSpec) throws WTException {
            // Get a mark for the reference cache update
            Object mark = ReferenceCache.getInstance().newLocalMark();

            QueryResult result;
            // With access disabled, the server side query skips access filtering. Otherwise find
            // applies it, and unreadable rows are not returned.
            if (spec.isDisableAccess()) {
                result = PersistenceServerHelper.manager.query(statementSpec);
            }
            else {
                result = PersistenceHelper.manager.find(statementSpec);
            }
            
            WTCollection addBeforeUse = null;
            while (result.hasMoreElements()) {
                Object elem = result.nextElement();
                Persistable obj;
                if (elem instanceof Persistable) {
                    obj = (Persistable) elem;
                } else {
                    // Queries with multiple selects return rows. The persistable is always the
                    // first element.
                    Object[] row = (Object[]) elem;
                    obj = (Persistable)row[0];
                }
                    
                // Check for classes that need to be kept in the reference cache
                Class objClass = obj.getClass();
                // Objects of classes the reference cache targets are stored there, cloned unless
                // read-only objects are requested, so later refreshes can be served from the
                // cache.
                if (ReferenceCache.getInstance().isTarget(objClass)) {
                    if (addBeforeUse == null){
                        addBeforeUse = new WTArrayList(result.size());
                    }
                    Persistable newObj;
                    if (spec.isUseReadOnly()) {
                        newObj = obj;
                    } else {
                        newObj = (Persistable) new PersistenceCloner(obj).getClone();
                    }
                    addBeforeUse.add(newObj);
                }

                processSecondPassObject(obj);
            }
            
            if (addBeforeUse != null) {
                ReferenceCache.getInstance().update(addBeforeUse, mark, false);
            }
        }
        
        /**
         * Construct and return a statment spec that fully selects
         * all columns for a specific persistable class.
         *
         * @param data The refresh data for a single class.
         */
        StatementSpec getSecondPassQuery(final RefreshData data) throws WTException {
            // If no keys, then don't do the query
            if (!data.isSecondPassNeeded()) {
                return null;
            }
            
            QuerySpec spec = new QuerySpec(data.getPersistableClass());

            try {
                // Each refresh data covers exactly one concrete class, so descendant tables are
                // excluded.
                spec.setDescendantsIncluded(false, 0);
            }
            catch(WTPropertyVetoException wtpve){
                throw new WTRuntimeException(wtpve);
            }
            data.appendSecondPassWhere(spec);
            
            return spec;
        }

        /**
         * Process an object selected in the second pass and inflate
         * the references mapped to its key with it. Note that multiple
         * references can be mapped, and all will be inflated.
         */
        void processSecondPassObject(final Persistable obj) throws WTException {
            QueryKey val = ReferenceUtility.getQueryKey(keyMask, obj);
            if(LOGGER.isDebugEnabled()){
            		LOGGER.debug("processSecondPassObject(): keyMask=" + keyMask + " key=" + val + " object=" + obj);
                    if(val == null && obj != null) {
                    		LOGGER.debug("processSecondPassObject(): keyType=" + ReferenceUtility.getKeyType( keyMask, obj.getClass() ) );
                    		PersistInfo persistInfo = obj.getPersistInfo();
                    		if( persistInfo == null ) {
                    			LOGGER.debug("processSecondPassObject() no persist info");
                    		} else {
                    			LOGGER.debug("processSecondPassObject() oid=" + persistInfo.getObjectIdentifier() + " persisted=" + persistInfo.isPersisted() + " deleted=" + persistInfo.isDeleted());
                    		}
                    }
            }
            
            // The key is removed as the object is processed, so that only the keys that were never
            // selected remain for processDeletes.
            Object value = keysToReferences.remove(val);
            
            // If nothing is mapped to the key, then try the other key
            // type of the object before failing.
            if( value == null ) {
                // The collection may have mapped the reference under the other key type of the
                // same object. The object's own key type is tried first, then the alternative.
                if(val instanceof ObjectIdentifier) {
                    // try the version key (2) if the class supports it
                    if( ReferenceUtility.getKeyType( 2 , obj.getClass() ) != -1 ) {
                        val = ReferenceUtility.getQueryKey( 2 , obj);
                        value = keysToReferences.remove( val );
                    }
                } else if( val instanceof VersionForeignKey ) {
                    val = PersistenceHelper.getObjectIdentifier( obj );
                    value = keysToReferences.remove( val );
                } else {
                    throw new ClassCastException("Unexpected key type: " + val.getClass().getName());
                }    
                
                // If after the second attempt we still have null value then throw error.
                if( value == null ) {
                    // A selected object whose key is mapped under neither key type cannot be
                    // placed back into the collection.
                    throw new WTRuntimeException("Unexpectedly couldn't find reference for object: " + IdentityFactory.getDisplayIdentity(obj));
                } else {
                    if(LOGGER.isDebugEnabled()){
                        LOGGER.debug("processSecondPassObject() found mapping of oid to Iterated elements in collection with VFK enabled. Oid: " + val);
                    }
                }
            }
            
            // In either case, we want to inflate the reference(s) with the
            // correct object
            if (value instanceof WTReference) {
                final WTReference ref = (WTReference) value;
                ReferenceUtility.inflate(ref, obj);
            }
            else if (value instanceof Collection) {
                final Collection refs = (Collection)value;
                final Iterator iter = refs.iterator();
                while (iter.hasNext()) {
                    final WTReference ref = (WTReference)iter.next();
                    ReferenceUtility.inflate(ref, obj);
                }
            }
            else {
                throw new ClassCastException("Unexpected object type: " + 
                                             value.getClass().getName());
            }
        }
        
        /**
         * Handle the objects that still remain unrefreshed and are
         * no longer valid.
         */
        void processDeletes() throws WTException{
            // Any key still mapped here was not confirmed by the first pass and not found by the
            // second pass. It is therefore treated as a deleted object.
            if(!keysToReferences.isEmpty()){
                switch(spec.getDeleteAction()) {
                    // If they are to be removed, then add them to the deletedObjects
                    // list and remove them from the collection
                    case 1:
                        if (LOGGER.isDebugEnabled()) {
                            deletedObjects.addAll(keysToReferences.keySet());
                        }
                        final Iterator iter = keysToReferences.values().iterator();
                        while (iter.hasNext()) {
                            final Object value = iter.next();
                            if (value instanceof WTReference) {
                                collection.remove(((WTReference)value).getKey());
                            }
                            else if (value instanceof Collection) {
                                final Iterator iter2 = ((Collection)value).iterator();
                                while (iter2.hasNext()) {
                                    collection.remove(((WTReference)iter2.next()).getKey());
                                }
                            }
                            else {
                                throw new ClassCastException("Unexpected object type: " + 
                                                             value.getClass().getName());
                            }
                        }
                    // Delete action 1 falls through to this break after removing the references
                    // from the collection. Delete action 2 leaves the unresolved references in the
                    // collection untouched.
                    case 2:
                        break;
                    case 4:
                        // Delete action 4 reports every key that was neither confirmed in the
                        // first pass nor selected in the second pass as deleted.
                        WTMessage[] delErrors = WTMessage.getMessages(RESOURCE, "1", keysToReferences.keySet().toArray());

                        throw new CollectionContainsDeletedException((WTMessage) null, delErrors);

                    default:
                        throw new IllegalArgumentException("Unexpected delete action: " + spec.getDeleteAction());
                }
            }
        }
        
        /**
         * Handle auto navigation for any objects read from the cache
         *
         */
        void processAutoNavigates() throws WTException{
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug( "Refresh.processAutoNavigates(): objects=" + autoNavigateObjects );
            }
            // Nothing is refreshed when no cached Iterated object was found.
            if(autoNavigateObjects != null && autoNavigateObjects.size() > 0){
                CollectionsHelper.manager.refresh(autoNavigateObjects, spec);
            }
        }
        
        /**
         * Log information about the collection refresh.
         * Used only for debugging purposes.
         */
        void log() throws WTException {
            int size = (cachedObjects == null) ? 0 : cachedObjects.size();
            LOGGER.debug("Found " + size + " cached objects.");
            if (size > 0) {
                LOGGER.debug("Cached objects: " + cachedObjects);
            }

            LOGGER.debug("Refreshed " + classesToRefreshDatas.size() + " classes.");
            Iterator iter = classesToRefreshDatas.values().iterator();
            while (iter.hasNext()) {
                LOGGER.debug(((RefreshData)iter.next()).toString());
            }

            size = (deletedObjects == null) ? 0 : deletedObjects.size();
            LOGGER.debug("Removed " + size + " deleted objects.");
            if (size > 0) {
                LOGGER.debug("Removed objects: " + deletedObjects);
            }
            
            if (linkRefresh != null) {
                LOGGER.debug("Refreshed links...");
                linkRefresh.log();
            }
        }
    }
    
    /**
     * This class implements the specific refresh methods for a
     * refresh that uses the union mechanism for refreshing.
     */
    static final class UnionRefresh extends Refresh {
        
        /**
         * Create a new refresh object with the specified refresh parameters.
         *
         * @param collection The collection being refreshed
         * @param spec The refresh spec to use
         */
        UnionRefresh(final WTCollection collection, 
                     final RefreshSpec spec){
            super(collection, spec);
        }

        /**
         * Create a new refresh object with the specified refresh parameters.
         *
         * @param collection The collection being refreshed
         * @param spec The refresh spec to use
         * @param keyMask The key mask to use
         */
        UnionRefresh(final WTCollection collection, 
                     final RefreshSpec spec,
                     final int keyMask) {
            super(collection, spec, keyMask);
        }
        
        /**
         * Do the initial selects on the database for all necessary persistable classes.
         */
        void doFirstPass() throws WTException {
           
            // With no persistable keys, no union query is built.
            if (classesToRefreshDatas == null ||
                classesToRefreshDatas.isEmpty()) {
                return;
            }
            
            // Bind optimization is turned off for the first pass when the fixed array length for
            // the whole collection size exceeds the database bind limit. A negative limit means no
            // limit.
            boolean disableFullBinds = DBProperties.QUERY_BIND_LIMIT >= 0 &&
                                       ArrayExpression.getFixedLength(collection.size()) > DBProperties.QUERY_BIND_LIMIT;
            CompoundQuerySpec spec = new CompoundQuerySpec();
            try {
                // UNION_ALL combines one first pass select per class into a single round trip.
                // Each component must therefore select the same number of columns, which is why
                // the class name and placeholder columns are added.
                spec.setSetOperator(SetOperator.UNION_ALL);
            }
            catch (WTPropertyVetoException e) {
                throw new WTRuntimeException(e);
            }

            Iterator iter = classesToRefreshDatas.values().iterator();
            while (iter.hasNext()) {
                RefreshData data = (RefreshData)iter.next();
                QuerySpec statementSpec = getFirstPassQuery(data, disableFullBinds);
                
                if (statementSpec != null) {
                    spec.addComponent(statementSpec);
                }
            }
            
            // Every class may already have been satisfied, for example all from the cache or all
            // forced into the second pass.
            if (spec.getComponents() == null || spec.getComponents().isEmpty()) {
                return;
            }

            QueryResult result = PersistenceServerHelper.manager.query(spec);
            while (result.hasMoreElements()) {
                Object[] row = (Object[])result.nextElement();
                // Passing a null class makes processFirstPassRow read the class name from the
                // row's first column.
                processFirstPassRow(row, null);
            }
        }
        
        /**
         * Appends a select of the class name.
         */
        void appendClassNameSelect(final QuerySpec spec, final RefreshData refreshData) 
                                   throws WTException {
            // The class name is selected as a constant because a union row does not otherwise say
            // which component it came from. processFirstPassRow is called with a null class and
            // reads this column first.
            spec.appendSelect(new ConstantExpression(refreshData.getPersistableClass().getName()), FROM_INDEX_0, false);
        }
        
        /**
         * Appends place holder selects for the branchId and latest
         * iteration columns, so that rows of classes keyed by object
         * identifier line up with rows keyed by version.
         */
        void appendPlaceHolderSelect(final QuerySpec spec) throws WTException {
            // Only needed when version keys (2) are enabled
            if (ReferenceUtility.isEnabled(keyMask, 2)) {
                spec.appendSelect(new ConstantExpression(PLACEHOLDER_BRANCHID), FROM_INDEX_0, false);
                spec.appendSelect(new ConstantExpression(new Long(0)), FROM_INDEX_0, false);
            }
        }
        
    }
    
    /**
     * This class implements the refresh algorithm for locking objects
     * in the collection.
     */
    static final class LockRefresh extends Refresh {
        /** Indicates that an additional first pass "lock" query needs to be done */
        private boolean doLockPass;
        
        /**
         * Create a new refresh object with the specified refresh parameters.
         *
         * @param collection The collection being refreshed
         * @param spec The refresh spec to use
         */
        LockRefresh(final WTCollection collection, 
                    final RefreshSpec spec){
            super(collection, spec);
            
            initialize();
        }

        /**
         * Create a new refresh object with the specified refresh parameters.
         *
         * @param collection The collection being refreshed
         * @param spec The refresh spec to use
         * @param keyMask The key mask to use
         */
        LockRefresh(final WTCollection collection, 
                    final RefreshSpec spec,
                    final int keyMask) {
            super(collection, spec, keyMask);
            
            initialize();
        }
        
        /**
         * Determine whether or not an additional lock query is
         * needed (object keys only and LOCK_OID_ONLY set).
         */
        private void initialize() {
            // The separate lock pass applies only when the key mask is exactly object keys (1) and
            // LOCK_OID_ONLY is set. With version keys the first and second pass queries take the
            // locks themselves.
            this.doLockPass = keyMask == 1 &&
                              LOCK_OID_ONLY;
        }
        
        /**
         * Refresh the collection. This implementation starts a transaction
         * and calls super.refresh() to actually do the hard work.
         */
        void refresh() throws WTException {
            LOGGER.info("RefreshHelper.LockRefresh.refresh() starting");
            
            // The lock pass, both select passes and the deletes all run in one transaction, so the
            // locks taken by the first query are held until the refresh completes.
            Transaction txn = new Transaction();
            try {
                txn.start();

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("RefreshHelper.LockRefresh.refresh(): lockPass=" + doLockPass);
                }
                
                // If applicable, do the special query of just locking
                // the object identifiers
                if (doLockPass) {
                    doLockPass();
                }
                
                super.refresh();

                txn.commit();
                // Clearing the transaction marks the commit as done, so the finally block rolls
                // back only when an exception left the transaction open.
                txn = null;
            }
            finally {
                if (txn != null) {
                    txn.rollback();
                }
            }
            LOGGER.info("RefreshHelper.LockRefresh.refresh() ending");
        }
        
        /**
         * Do a query of the object identifiers of each class with
         * locking to acquire the locks on the objects. This is only
         * done when LOCK_OID_ONLY is true.
         */
        private void doLockPass() throws WTException {
            // If there are no classes that need to be refreshed, then
            // don't do anything
            if (classesToRefreshDatas == null ||
                classesToRefreshDatas.isEmpty()) {
                return;
            }
            
            Iterator iter = classesToRefreshDatas.values().iterator();
            while (iter.hasNext()) {
                RefreshData data = (RefreshData) iter.next();
                
                // If no objects exist for this class, then don't bother
                // creating a query spec
                Set oids = data.getOids();
                // Classes whose keys are all version keys have no object identifiers to lock here.
                if (oids == null || oids.isEmpty()) {
                    continue;
                }

                QuerySpec spec = new QuerySpec();
                spec.appendClassList(data.getPersistableClass(), false);
                try {
                    spec.setDescendantQuery(false);
                }
                catch(WTPropertyVetoException wtpve){
                    throw new WTRuntimeException(wtpve);
                }
                spec.appendSelect(
                        new ClassAttribute(data.getPersistableClass(),
                          "thePersistInfo.theObjectIdentifier.id"),
                        FROM_INDEX_0, true);
                RefreshHelper.appendWhereOidIn(oids, data.getPersistableClass(), false, spec);

                // Only ids are selected, and the rows are discarded by the no-op processor. The
                // query exists only to take the row locks.
                spec.setLock(true);
                PersistenceServerHelper.manager.query(spec, NO_OP_RESULT_PROCESSOR);
            }
        }
        
        /**
         * Do the first pass query of each class, locking unless the
         * lock pass was done. Then process the rows.
         */
        void doFirstPass() throws WTException {
            // If there are no classes that need to be refreshed, then
            // don't do anything
            if (classesToRefreshDatas == null ||
                classesToRefreshDatas.isEmpty()) {
                return;
            }
            
            Iterator iter = classesToRefreshDatas.values().iterator();
            while (iter.hasNext()) {
                RefreshData data = (RefreshData) iter.next();
                QuerySpec statementSpec = getFirstPassQuery(data, false);
    
                if (statementSpec == null) {
                    continue;
                }
    
                // When the lock pass already locked the rows, the first pass query is not locked
                // again.
                statementSpec.setLock(!doLockPass);
                QueryResult result = PersistenceServerHelper.manager.query(statementSpec);
                while (result.hasMoreElements()) {
                    Object[] row = (Object[])result.nextElement();
                    processFirstPassRow(row, data.getPersistableClass());
                }
            }
        }
        
        /**
         * Do the second pass query, locking unless the lock pass
         * was done. Then process the objects.
         */
        void doSecondPass(final StatementSpec statementSpec) throws WTException {
            ((QuerySpec) statementSpec).setLock(!doLockPass);
            super.doSecondPass(statementSpec);
        }
        
        /**
         * Process an object of the second pass. Additionally adds the
         * object to the transaction cache when no lock pass was done.
         */
        void processSecondPassObject(final Persistable obj) throws WTException {
            super.processSecondPassObject(obj);

            // If the lock pass was done, the object is not added to the
            // PersistentObjectManager cache
            if (!doLockPass) {
                // Objects selected with a lock are added to the transaction cache, where
                // inflateFromCache finds them first. After a lock pass they are left out of that
                // cache.
                PersistentObjectManager.getTransactionManager().addEntryInCache(obj);
            }
        }
    }
    
    /**
     * This is a holder class that contains the first and second pass
     * keys of a single persistable class for a refresh operation.
     */
    static final class RefreshData {
        /** The set of object identifiers for first pass */
        private Set firstPassOids;
        
        /** The set of version keys for first pass */
        private Set firstPassBranchIDs;
        
        /** The set of object identifiers for second pass */
        private Set secondPassOids;

        
        /** The set of version keys for second pass */
        private Set secondPassBranchIDs;
        
        /** The persistable class represented by object identifiers */
        private final Class persistableClass;
        
        /**
         * Create a new refresh data for the specified class.
         *
         * @param persistableClass The persistable class for these objects.
         */
        RefreshData(final Class persistableClass) {
            this.persistableClass = persistableClass;
        }
        
        /**
         * Determines whether or not the first pass is needed for
         * this refresh data. Does not actually create the query
         * spec since that should happen later.
         *
         * @return Whether or not the first pass is needed.
         */
        boolean isFirstPassNeeded() {
            // If no keys, then don't do the query
            return (firstPassOids != null && !firstPassOids.isEmpty()) ||
                   (firstPassBranchIDs != null && ! firstPassBranchIDs.isEmpty());
        }
        
        /**
         * Determines whether or not the second pass is needed
         * for this refresh data.
         */
        boolean isSecondPassNeeded() {
            // If no keys, then don't do the query
            return (secondPassOids != null && !secondPassOids.isEmpty()) || 
                   (secondPassBranchIDs != null && !secondPassBranchIDs.isEmpty());
        }
        
        /**
         * Appends a where clause to the query spec to select
         * the object identifiers and branch ids of the first pass.
         *
         * @param disableBindOptimization Whether to disable full binds
         * @param spec The query spec to add the if conditions to
         */
        void appendFirstPassWhere(final boolean disableBindOptimization,
                                  final QuerySpec spec) throws WTException {
            // Oid and branch id conditions are ORed by the append helpers, so one query selects
            // both kinds of key of the class.
            if (firstPassOids != null) {
                appendWhereOidIn(firstPassOids, persistableClass,
                                 disableBindOptimization, spec);
            }
            if (firstPassBranchIDs != null) {
                appendWhereBranchIDIn(firstPassBranchIDs, persistableClass,
                                      disableBindOptimization, spec);
            }
        }
        
        /**
         * Appends a where clause to the query spec to select
         * the object identifiers and branch ids of the second pass.
         *
         * @param spec The query spec to add the if conditions to
         */
        void appendSecondPassWhere(final QuerySpec spec) throws WTException {
            if (secondPassOids != null) {
                appendWhereOidIn(secondPassOids, persistableClass,
                                 false, spec);
            }
            if (secondPassBranchIDs != null) {
                appendWhereBranchIDIn(secondPassBranchIDs, persistableClass,
                                      false, spec);
            }
        }
        
        /**
         * Get the persistable class for these objects.
         *
         * @return The persistable class for these objects.
         */
        Class getPersistableClass() {
            return persistableClass;
        }
        
        /**
         * Return a union of the first and second pass oids for the class.
         *
         * @return The set of oids.
         */
        Set getOids() {
            // Returns one of the fields itself when only one pass has oids, and a new set only
            // when both do. Callers must not modify the result.
            Set oids = firstPassOids;
            
            if (secondPassOids != null) {
                if (oids == null) {
                    oids = secondPassOids;
                }
                else {
                    oids = new HashSet();
                    oids.addAll(firstPassOids);
                    oids.addAll(secondPassOids);
                }
            }

            return oids;
        }

        /**
         * Add the specified oid to the first pass oids.
         *
         * @param oid The oid to add
         * @return Whether or not added.
         */
        boolean addToFirstPass(final ObjectIdentifier oid) {
            if (firstPassOids == null) {
                firstPassOids = new HashSet();
            }
            return firstPassOids.add(oid);
        }
        
        /**
         * Add the specified version key to the first pass branchIDs.
         *
         * @param vfk The version key to add
         * @return Whether or not added.
         */
        boolean addToFirstPass(final VersionForeignKey vfk) {
            if (firstPassBranchIDs == null) {
                firstPassBranchIDs = new HashSet();
            }
            return firstPassBranchIDs.add(vfk);
        }
        
        /**
         * Add the specified oid to the second pass oids.
         *
         * @param oid The oid to add
         * @return Whether or not added.
         */
        boolean addToSecondPass(final ObjectIdentifier oid) {
            if (secondPassOids == null) {
                secondPassOids = new HashSet();
            }
            return secondPassOids.add(oid);
        }
        
        /**
         * Add the specified version key to the second pass branchIDs.
         *
         * @param vfk The version key to add
         * @return Whether or not added.
         */
        boolean addToSecondPass(final VersionForeignKey vfk) {
            if (secondPassBranchIDs == null) {
                secondPassBranchIDs = new HashSet();
            }
            return secondPassBranchIDs.add(vfk);
        }
        
        /**
         * Return whether or not the oid is part of the
         * first pass oids.
         *
         * @param oid The oid to check.
         * @return Whether or not the oid is part of the first pass.
         */
        boolean containsInFirstPass(final ObjectIdentifier oid) {
            return firstPassOids == null ? false : 
                                           firstPassOids.contains(oid);
        }
        
        /**
         * Return whether or not the version key is part of the
         * first pass branchIDs.
         *
         * @param vfk The version key to check.
         * @return Whether or not the version key is part of the first pass.
         */
        boolean containsInFirstPass(final VersionForeignKey vfk) {
            return firstPassBranchIDs == null ? false : 
                                                firstPassBranchIDs.contains(vfk);
        }
        
        /**
         * Return whether or not the oid is part of the
         * second pass oids.
         *
         * @param oid The oid to check.
         * @return Whether or not the oid is part of the second pass.
         */
        boolean containsInSecondPass(final ObjectIdentifier oid) {
            return secondPassOids == null ? false : 
                                            secondPassOids.contains(oid);
        }
        
        /**
         * Return whether or not the version key is part of the
         * second pass branchIDs.
         *
         * @param vfk The version key to check.
         * @return Whether or not the version key is part of the second pass.
         */
        boolean containsInSecondPass(final VersionForeignKey vfk) {
            return secondPassBranchIDs == null ? false : 
                                            secondPassBranchIDs.contains(vfk);
        }
        
        /**
         * Removes the specifci object identifier from the
         * first pass oids.
         *
         * @param oid The oid to remove.
         * @return Whether or not removed.
         */
        boolean removeFromFirstPass(final ObjectIdentifier oid) {
            return firstPassOids == null ? false : firstPassOids.remove(oid);
        }
        
        /**
         * Removes the specifci version key from the
         * first pass branchIDs.
         *
         * @param vfk The version key to remove.
         * @return Whether or not removed.
         */
        boolean removeFromFirstPass(final VersionForeignKey vfk) {
            return firstPassBranchIDs == null ? false : firstPassBranchIDs.remove(vfk);
        }
        
        /**
         * Removes the specifci object identifier from the
         * second pass oids.
         *
         * @param oid The oid to remove.
         * @return Whether or not removed.
         */
        boolean removeFromSecondPass(final ObjectIdentifier oid) {
            return secondPassOids == null ? false : secondPassOids.remove(oid);
        }
        
        /**
         * Removes the specifci version key from the
         * second pass branchIDs.
         *
         * @param vfk The version key to remove.
         * @return Whether or not removed.
         */
        boolean removeFromSecondPass(final VersionForeignKey vfk) {
            return secondPassBranchIDs == null ? false : 
                                        secondPassBranchIDs.remove(vfk);
        }

        /**
         * Override toString() in order to return a friendlier object print
         * when converting to a string.
         * @return String object with RefreshData overrides.
         */
        public String toString() {
           return "RefreshData [persistableClass=" + "\"" + persistableClass.getName() + "\" " +
               "firstPassOids = " + "\"" +firstPassOids + "\" " +
               "firstPassBranchIDs=" + "\"" +firstPassBranchIDs + "\" " +
               "secondPassOids=" + "\"" +secondPassOids + "\" " +
               "secondPassBranchIDs=" + "\"" + secondPassBranchIDs + "\"]";
        }
        
    }    
    
    /**
     * This class contains the link refresh data for the links
     * of a refresh.
     */
    static abstract class LinkRefresh {
        
        /** The overall refresh */
        final Refresh refresh;
        
        /** The link references for each link class */
        Map linkClassesToReferences;
        
        /** The list of cached links */
        Set cachedLinks;
        
        /** The list of role references to process */
        List roleReferences;
        
        /**
         * Create a new link refresh data for the specified refresh.
         *
         * @param refresh The overall refresh that the link refresh is
         *     involved with. All links and their roles use the same
         *     refresh boolean parameters.
         */
        LinkRefresh(final Refresh refresh) {
            this.refresh = refresh;
            this.linkClassesToReferences = new HashMap();
        }

        /**
         * Get the number of combinations that can be done for this link
         * class.
         *
         * @param linkClass The class to get the component count for.
         * @return The number of component lookups 
         */
        protected abstract int getComponentCount(final Class linkClass) throws WTException; 
                                                        
        /**
         * Get the additional bind parameter counts per component. For links
         * with no versions, this would be 0. For links with one version,
         * this would be 1. For links wth two versions, this would be 2.
         *
         * @param linkClass The link class to get the additional bind parameter
         *     count for. 
         * @return The number of additional bind parameters
         */
        protected abstract int getExtraBindParameterCount(final Class linkClass) throws WTException; 
        
        /**
         * Adds the link to the refresh. If the link can be inflated from
         * cache, it is kept in the set of cached links. Otherwise,
         * this adds the reference to a map of references by link class.
         *
         * @param linkRef The link reference to add.
         */
        void add(final WTReference linkRef) throws WTException {
            // Links are grouped by class because each link class needs its own query shape and
            // join components.
            final Class linkClass = linkRef.getReferencedClass();

            // If the link can be inflated from cache, then do so and
            // save the key in the cached set of links.
            if (refresh.inflateFromCache(linkRef)) {
                if (cachedLinks == null) {
                    cachedLinks = new HashSet();
                }
                cachedLinks.add(linkRef);
            }
            // Otherwise, add it to the set of links to be able to be
            // inflated later. Note that this set is stored in a
            // map based on the link class, not the link key.
            else {
                Set linkRefs = (Set)linkClassesToReferences.get(linkClass);
                if (linkRefs == null) {
                    linkRefs = new HashSet();
                    linkClassesToReferences.put(linkClass, linkRefs);
                }
                linkRefs.add(linkRef);
            }
        }
        
        /**
         * Do the actual refresh of each role class that's 
         * applicable.
         *
         */
        void doFirstPass() throws WTException {
            // First process the cached links with data taken
            // from the cached link objects.
            if (cachedLinks != null) {
                Iterator iter = cachedLinks.iterator();
                while (iter.hasNext()) {
                    final WTReference linkRef = (WTReference)iter.next();
                    // Cached links already carry their role keys, so they are processed from the
                    // link object without a query.
                    processLink(linkRef, getLinkDataForCachedObject(linkRef));
                }
            }
            
            // Walk the set of linkclass to links. For each
            // link class, do the refresh
            // process the link.
            Iterator iter1 = linkClassesToReferences.entrySet().iterator();
            while (iter1.hasNext()) {
                final Map.Entry entry = (Map.Entry)iter1.next();
                final Class linkClass = (Class)entry.getKey();
                final Set linkRefs = (Set)entry.getValue();
                
                doFirstPass(linkClass, linkRefs);
            }
        }
        
        /**
         * Get the link data for cached object.
         *
         * @param linkRef The reference to the cached link 
         * @return The link data for all the cached link
         * @throws WTException
         */
        LinkData getLinkDataForCachedObject(final WTReference linkRef) throws WTException {
            // Cached link data has no role update counts. They stay at -1, so processRoleA and
            // processRoleB inflate the role from the link's current object instead of comparing
            // counts.
            final BinaryLink link = (BinaryLink)linkRef.getObject();
            final LinkData linkData = new LinkData();
                
            linkData.linkClass = link.getClass();
            linkData.linkUpdateCount = link.getPersistInfo().getUpdateCount();
            linkData.linkOid = PersistenceHelper.getObjectIdentifier(link);
                
            linkData.roleAClass = link.getRoleAObjectRef().getReferencedClass();
            linkData.roleALinkKey = link.getRoleAObjectRef().getKey();
                
            linkData.roleBClass = link.getRoleBObjectRef().getReferencedClass();
            linkData.roleBLinkKey = link.getRoleBObjectRef().getKey();
                
            linkData.roleAOid = getRoleOid(link.getRoleAObjectRef());
            linkData.roleBOid = getRoleOid(link.getRoleBObjectRef());
                
            return linkData;
        }
        
        /**
         * Return the object identifier of the role: the key of the
         * reference if it is an object identifier, otherwise the
         * identifier of the inflated object, or null.
         *
         * @param ref The role object reference.
         * @return The object identifier for the role or null.
         */
        private ObjectIdentifier getRoleOid(final WTReference ref) {
            // A version keyed role gives its object identifier only through an inflated object.
            // Otherwise null is returned and the link key is used.
            if (ref.getKey() instanceof ObjectIdentifier) {
                return (ObjectIdentifier)ref.getKey();
            }
            else {
                Persistable obj = ReferenceUtility.getPersistable(ref);
                if (obj != null) {
                    return PersistenceHelper.getObjectIdentifier(obj);
                }
            }
            
            return null;
        }
        
        /**
         * Do the actual refresh of a single link type.
         */
        private void doFirstPass(final Class linkClass, 
                        final Set linkRefs) throws WTException {
            
            final int componentCount = getComponentCount(linkClass);
            final StatementSpec spec = getSpec(linkClass, linkRefs, componentCount);
            // This must match the decision made in getSpec, because getLinkData reads the row
            // according to whether the role joins were bypassed.
            final boolean bypassRoleJoins = LINK_REFRESH_ROLE_JOIN_LIMIT >= 0 &&
                                            componentCount > LINK_REFRESH_ROLE_JOIN_LIMIT;
            final QueryResult result = PersistenceServerHelper.manager.query(spec);
            while (result.hasMoreElements()) {
                final Object[] row = (Object[])result.nextElement();
                
                // Fill in all the data from the row.
                final LinkData linkData = getLinkData(row, linkClass, bypassRoleJoins);
                
                // Walk the set of link references to process. Each of
                // these is processed.
                final Object value = refresh.keysToReferences.get(linkData.linkOid);
                // Link keys were added to keysToReferences when the link was added to the refresh,
                // so every selected row must map to a reference.
                if (value == null) {
                    throw new WTRuntimeException("Could not find reference for key: " +
                                                 linkData.linkOid);
                }
                else if (value instanceof WTReference) {
                    processLink((WTReference)value, linkData);
                }
                else {
                    final Iterator iter = ((Collection)value).iterator();
                    while (iter.hasNext()) {
                        processLink((WTReference)iter.next(), linkData);
                    }
                }
            }
        }
        
        /**
         * Create and return a statement spec based on all parameters.
         */
        StatementSpec getSpec(final Class linkClass, 
                                      final Set linkRefs,
                                      final int componentCount) throws WTException {
            
            // Construct the query spec, adding just the object identifiers
            final QuerySpec spec = new QuerySpec();
            try {
                spec.setDescendantsIncluded(false, 0);
                // The link query takes locks only for lock refreshes.
                spec.setLock(refresh.spec.isLock());
            }
            catch(WTPropertyVetoException wtpve){
                   throw new WTRuntimeException(wtpve);
            }

            // Append the link criteria
            int classIdx = spec.appendClassList(linkClass, false);

            // Append select the link class and oid for each every component.
            spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", classIdx, false);
            spec.appendSelectAttribute("thePersistInfo.updateCount", classIdx, false);

            // Determine whether or not the role joins should be bypassed
            boolean bypassRoleJoins = LINK_REFRESH_ROLE_JOIN_LIMIT >= 0 &&
                                      componentCount > LINK_REFRESH_ROLE_JOIN_LIMIT;
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getSpec(): linkClass=" + linkClass.getName() +
                             " bypassRoleJoin=" + bypassRoleJoins +
                             " componentCount=" + componentCount);
            }
            
            appendAdditionalCriteria(spec, linkClass, classIdx, bypassRoleJoins);
            
            // Get an array of identifiers for the links
            long[] linkIds = new long[linkRefs.size()];
            int linkIdx = 0;
            Iterator iter = linkRefs.iterator();
            while (iter.hasNext()) {
                WTReference ref = (WTReference) iter.next();
                linkIds[linkIdx] = ReferenceUtility.getId(ref.getKey());
                ++linkIdx;
            }

            // Append the initial WHERE clause
            if (spec.getConditionCount() > 0) {
                spec.appendAnd();
            }

            ClassAttribute idAttr =
              new ClassAttribute(linkClass, "thePersistInfo.theObjectIdentifier.id");
            
            // Only do a full bind array if the role joins aren't bypassed
            // and the binds of all components stay within the bind limit
            if (linkIds.length == 1) {
                spec.appendWhere(
                        new SearchCondition(idAttr, 
                            "=", new ConstantExpression(new Long(linkIds[0]))),
                            FROM_INDEX_0);
            }
            else {
                ArrayExpression valueArr =
                        new ArrayExpression(linkIds);
                // Each join component repeats the id array binds plus one bind per versioned role.
                // For example, 5 ids with a fixed length of 5, one version role and 4 components
                // give (5 + 1) * 4 = 24 binds. If that exceeds the bind limit, bind optimization
                // is turned off.
                if (!bypassRoleJoins && DBProperties.QUERY_BIND_LIMIT >= 0) {
                    int bindsPerCombo = ArrayExpression.getFixedLength(linkIds.length) +
                                        getExtraBindParameterCount(linkClass);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("getSpec(): linkClass=" + linkClass.getName() +
                                     " idCount=" + linkIds.length + 
                                     " bindsPerComponent=" + bindsPerCombo +
                                     " componentCount=" + componentCount);
                    }
                    if (bindsPerCombo * componentCount > DBProperties.QUERY_BIND_LIMIT) {
                        try {
                            valueArr.setBindOptimizationThreshold(-1);
                        }
                        catch (WTPropertyVetoException e) {
                            throw new WTException(e);
                        }
                    }
                }
                spec.appendWhere(new SearchCondition(idAttr, "IN", valueArr), FROM_INDEX_0);
            }
            return spec;
        }
        
        /**
         * Appends additional selects for the role data.
         *
         * @param spec The query to append the extra selects for
         * @param linkClass The link class being refreshed
         * @param linkIdx The index of the link class in the spec
         * @param bypassRoleJoins Whether or not the role joins should be bypassed
         */
        abstract void appendAdditionalCriteria(final QuerySpec spec,
                                               final Class linkClass, 
                                               final int linkIdx,
                                               final boolean bypassRoleJoins) throws WTException;
        
        /**
         * Append the version level select for roleA
         */
        void appendSelectVersionRoleA(final QuerySpec spec, 
                                      final int linkIdx,
                                      final LinkInfo linkInfo) throws WTException {
            // The role is joined to its latest iteration by branch id. This yields the iteration's
            // class name, id and update count, and in between the branch id stored on the link.
            Class roleClass = getValidClass(linkInfo, true);
            int idx = spec.appendClassList(roleClass, false);

            spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", idx, false);
            spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", idx, false);
            spec.appendSelectAttribute("roleAObjectRef.key.branchId",
                                       linkIdx, false);
            spec.appendSelectAttribute("thePersistInfo.updateCount", idx, false);

            spec.appendWhere(
                    new SearchCondition(spec.getClassAt(linkIdx), "roleAObjectRef.key.branchId",
                                        Iterated.class, "iterationInfo.branchId"), 
                                        new int[] { linkIdx, idx });                                    
            // The join condition was appended first, so AND is always needed before the latest
            // condition.
            spec.appendAnd();

            spec.appendWhere(VersionControlHelper.getSearchCondition(roleClass, true), new int[] {idx});
         }
        
        /**
         * Append the version level select for roleB
         */
        void appendSelectVersionRoleB(final QuerySpec spec, 
                                      final int linkIdx,
                                      final LinkInfo linkInfo) throws WTException {
            Class roleClass = getValidClass(linkInfo, false);
            int idx = spec.appendClassList(roleClass, false);
            
            spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", idx, false);
            spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", idx, false);
            spec.appendSelectAttribute("roleBObjectRef.key.branchId",
                                       linkIdx, false);
            spec.appendSelectAttribute("thePersistInfo.updateCount", idx, false);

            // roleB can be joined after roleA's joins or on its own, so AND is added only if a
            // condition already exists.
            if (spec.getConditionCount() > 0) {
                 spec.appendAnd();
            }
            
            spec.appendWhere(new SearchCondition(spec.getClassAt(linkIdx), "roleBObjectRef.key.branchId",
                                        Iterated.class, "iterationInfo.branchId"),
                                        new int[] { linkIdx, idx });
            spec.appendAnd();
            spec.appendWhere(VersionControlHelper.getSearchCondition(roleClass, true), new int[] {idx});
        }
        
        /**
         * Get the link data for a single row in the result.
         */
        abstract LinkData getLinkData(final Object[] row,
                                      final Class rowClass,
                                      final boolean bypassRoleJoins) throws WTException;
        
        /**
         * Process a single link. In this implementation, if the 
         * link is deflated, then both roles need to be processed
         * as deflated. If the link is inflated, then depending on
         * whether the link is stale or not, determines whether the
         * links roles are constructed as uninflated or inflated link
         * objects.
         *
         * @param linkRef The link to process.
         * @param linkData A holder for the link specific data.
         */
        void processLink(final WTReference linkRef,
                         final LinkData linkData) throws WTException {
            final QueryKey key = linkRef.getKey();
            final Persistable link = ReferenceUtility.getPersistable(linkRef);
            // If nothing, then refresh the references from the database
            if (link == null) {
                // An uninflated link is fully selected in the second pass. Its roles are created
                // uninflated and attached to it afterwards.
                refresh.addToSecondPass(key, linkRef.getReferencedClass());
                
                // Create the role references and add them
                processUninflatedRoleA(linkRef, linkData);
                processUninflatedRoleB(linkRef, linkData);
            }
            // Otherwise, compare the update counts and process them
            // as inflated or not
            else {
                // A link is stale when its update count differs from the database. It is reported
                // under its key, so stale action 8 reselects it.
                if (isStale(link, linkData.linkUpdateCount)) {
                    refresh.addStale(link, key);
                }
                else if (refresh.spec.isForceRefresh()) {
                    refresh.addToSecondPass(key, link.getClass());
                }
                else {
                    // A current link needs no reselect. Removing its key keeps it out of the
                    // second pass and out of processDeletes.
                    refresh.keysToReferences.remove(key);
                }
                
                // Create the role references and add them
                processRoleA(linkRef, linkData);
                processRoleB(linkRef, linkData);
            }
        }
        
        /**
         * Handles an uninflated link that needs a stale uninflated
         * roleA.
         *
         * @param reference The reference to the link class.
         * @param linkData The link data for the current link.
         */
        void processUninflatedRoleA(final WTReference reference,
                                    final LinkData linkData) throws WTException {
            final RoleReference refA = createRoleAReference(reference, linkData, null);
            refresh.add(refA, true);  // bypass linking since these are inflated later
        }
        
        /**
         * Handles an uninflated link that needs a stale uninflated
         * roleB.
         *
         * @param reference The reference to the link class.
         * @param linkData The link data for the current link.
         */
        void processUninflatedRoleB(final WTReference reference,
                                    final LinkData linkData) throws WTException {
            final RoleReference refB = createRoleBReference(reference, linkData, null);
            refresh.add(refB, true);  // bypass linking since these are inflated later
        }
        
        /**
         * Handles roleA of an inflated link.
         *
         * @param reference The reference to the link class.
         * @param linkData The link data for the current link.
         */
        void processRoleA(final WTReference reference,
                          final LinkData linkData) throws WTException {
            final BinaryLink link = (BinaryLink)ReferenceUtility.getPersistable(reference);
            final WTReference persistableRef = link.getRoleAObjectRef();
            final QueryKey key = persistableRef.getKey();
            // If the link still points at the role key the database has, the role object is
            // checked. Otherwise the link itself is stale and its role is rebuilt from the
            // database key.
            if (linkData.roleALinkKey.equals(key)) {
                final Persistable obj = ReferenceUtility.getPersistable(persistableRef);
                // See if the persistable part is inflated
                if (obj != null) {
                    // If not persistent, then nothing to do.
                    if (!PersistenceHelper.isPersistent(obj)) {
                        return;
                    }
                    // If we can be certain of whether it's stale or not, then
                    // do that here.
                    else if (linkData.roleAUpdateCount > 0) {
                        boolean addInflated = isStale(obj, linkData.roleAUpdateCount);
                        if (addInflated) {
                            refresh.addStale(obj, key);
                        }
                        else if (refresh.spec.isForceRefresh()) {
                            refresh.addToSecondPass(key, obj.getClass());
                            addInflated = true;
                        }
                        if (addInflated) {
                            final RoleReference refA = createRoleAReference(reference, linkData, null);
                            // A stale or forced role gets a fresh uninflated reference. It is
                            // filled from the cache if possible, otherwise through the second pass
                            // key.
                            if(!refresh.inflateFromCache(refA)){
                                refresh.addToKeysToReferences(refA);
                            }
                        }
                    }
                    // Otherwise, refresh the role with the inflated object
                    else {
                        // The role reference is created inflated, so add() schedules it for the
                        // first pass update count check.
                        final RoleReference refA = createRoleAReference(reference, linkData, obj);
                        refresh.add(refA, true);  // bypass further processing of link 
                    }
                }
                else {
                    processUninflatedRoleA(reference, linkData);
                }
            }
            else {
                // The link's role key differs from the database, so the link object is stale. A
                // null key means stale action 8 does not reselect it here.
                refresh.addStale(link, null);
                final RoleReference refA = createRoleAReference(reference, linkData, null);
                refresh.add(refA, true);  // bypass linking since these are inflated later
            }
        }
        
        /**
         * Handles roleB of an inflated link.
         *
         * @param reference The reference to the link class.
         * @param linkData The link data for the current link.
         */
        void processRoleB(final WTReference reference,
                          final LinkData linkData) throws WTException {
            final BinaryLink link = (BinaryLink)ReferenceUtility.getPersistable(reference);
            final WTReference persistableRef = link.getRoleBObjectRef();
            final QueryKey key = persistableRef.getKey();
            if (linkData.roleBLinkKey.equals(key)) {
                final Persistable obj = ReferenceUtility.getPersistable(persistableRef);
                // See if the persistable part is inflated
                if (obj != null) {
                    // If not persistent, then nothing to do.
                    if (!PersistenceHelper.isPersistent(obj)) {
                        return;
                    }
                    // If we can be certain of whether it's stale or not, then
                    // do that here.
                    else if (linkData.roleBUpdateCount > 0) {
                        boolean addInflated = isStale(obj, linkData.roleBUpdateCount);
                        if (addInflated) {
                            refresh.addStale(obj, key);
                        }
                        else if (refresh.spec.isForceRefresh()) {
                            refresh.addToSecondPass(key, obj.getClass());
                            addInflated = true;
                        }
                        if (addInflated) {
                            final RoleReference refB = createRoleBReference(reference, linkData, null);
                            if(!refresh.inflateFromCache(refB)){
                                refresh.addToKeysToReferences(refB);
                            }
                        }
                    }
                    // Otherwise, refresh the role with the inflated object
                    else {
                        final RoleReference refB = createRoleBReference(reference, linkData, obj);
                        refresh.add(refB, true);  // bypass further processing of link 
                    }
                }
                else {
                    processUninflatedRoleB(reference, linkData);
                }
            }
            else {
                refresh.addStale(link, null);
                final RoleReference refB = createRoleBReference(reference, linkData, null);
                refresh.add(refB, true);  // bypass linking since these are inflated later
            }
        }
        
        /**
         * Creates and returns a new role object reference.
         *
         * @param linkRef The reference to the link class for which this is
         *     a role.
         * @param linkData The link specific data to use for the role
         * @param obj The object to inflate the role with or inflate it later. If
         *     null, then it is not inflated (although it will be a version reference
         *     if appropriate which means inflation can be tested later).
         */
        RoleReference createRoleAReference(final WTReference linkRef,
                                          final LinkData linkData,
                                          final Persistable obj) throws WTException {
            RoleReference ref;
            final int keyType = ReferenceUtility.getKeyType(refresh.keyMask, linkData.roleAClass);
            switch (keyType) {
                // object key
                case 1:
                    // For object keys, the preferred object identifier of the role is used if
                    // known, otherwise the key stored on the link.
                    final QueryKey oid = (linkData.roleAOid != null) ? (QueryKey)linkData.roleAOid :
                                                                       (QueryKey)linkData.roleALinkKey;
                    if (oid instanceof ObjectIdentifier) {
                        if (obj == null) {
                            ref = new RoleAObjectReference((ObjectIdentifier)oid, linkRef);
                        }
                        else {
                            ref = new RoleAObjectReference(obj, linkRef);
                        }
                    }
                    else if (oid instanceof VersionForeignKey) {
                        if (obj == null)  {
                            ref = new RoleAVersionReference((VersionForeignKey)oid, linkRef);
                        }
                        else {
                            ref = new RoleAVersionReference((Iterated)obj, linkRef);
                        }
                    }
                    else {
                        throw new ClassCastException("Unexpected key type: " + oid.getClass().getName());
                    }
                    break;
                // version key
                case 2:
                    // With version keys enabled, a role stored by branch id keeps its version key,
                    // so the latest iteration is selected.
                    if (linkData.roleALinkKey instanceof VersionForeignKey) {
                        if (obj == null) {
                            ref = new RoleAVersionReference((VersionForeignKey)linkData.roleALinkKey, linkRef);
                        }
                        else {
                            ref = new RoleAVersionReference((Iterated)obj, linkRef);
                        }
                    }
                    else {
                        final QueryKey oid2 = (linkData.roleAOid != null) ? (QueryKey)linkData.roleAOid :
                                                                           (QueryKey)linkData.roleALinkKey;
                        if (oid2 instanceof ObjectIdentifier) {
                            if (obj == null) {
                                ref = new RoleAObjectReference((ObjectIdentifier)oid2, linkRef);
                            }
                            else {
                                ref = new RoleAObjectReference(obj, linkRef);
                            }
                        }
                        else {
                            throw new ClassCastException("Unexpected key type: " + 
                                                         oid2.getClass().getName());
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported key type: " + keyType);
            }
            
            // Every created role reference is remembered, so doSecondPass can attach it to its
            // link.
            if (roleReferences == null) {
                roleReferences = new LinkedList();
            }
            roleReferences.add(ref);
            
            return ref;
        }
        
        /**
         * Creates and returns a new role object reference.
         *
         * @param linkRef The reference to the link class for which this is
         *     a role.
         * @param linkData The link specific data to use for the role
         * @param obj The object to inflate the role with or inflate it later. If
         *     null, then it is not inflated (although it will be a version reference
         *     if appropriate which means inflation can be tested later).
         */
        RoleReference createRoleBReference(final WTReference linkRef,
                                          final LinkData linkData,
                                          final Persistable obj) throws WTException {
            RoleReference ref;
            final int keyType = ReferenceUtility.getKeyType(refresh.keyMask, linkData.roleBClass);
            switch (keyType) {
                // object key
                case 1:
                    final QueryKey oid = (linkData.roleBOid != null) ? (QueryKey)linkData.roleBOid :
                                                                       (QueryKey)linkData.roleBLinkKey;
                    if (oid instanceof ObjectIdentifier) {
                        if (obj == null) {
                            ref = new RoleBObjectReference((ObjectIdentifier)oid, linkRef);
                        }
                        else {
                            ref = new RoleBObjectReference(obj, linkRef);
                        }
                    }
                    else if (oid instanceof VersionForeignKey) {
                        if (obj == null)  {
                            ref = new RoleBVersionReference((VersionForeignKey)oid, linkRef);
                        }
                        else {
                            ref = new RoleBVersionReference((Iterated)obj, linkRef);
                        }
                    }
                    else {
                        throw new ClassCastException("Unexpected key type: " + oid.getClass().getName());
                    }
                    break;
                // version key
                case 2:
                    if (linkData.roleBLinkKey instanceof VersionForeignKey) {
                        if (obj == null) {
                            ref = new RoleBVersionReference((VersionForeignKey)linkData.roleBLinkKey, linkRef);
                        }
                        else {
                            ref = new RoleBVersionReference((Iterated)obj, linkRef);
                        }
                    }
                    else {
                        final QueryKey oid2 = (linkData.roleBOid != null) ? (QueryKey)linkData.roleBOid :
                                                                           (QueryKey)linkData.roleBLinkKey;
                        if (oid2 instanceof ObjectIdentifier) {
                            if (obj == null) {
                                ref = new RoleBObjectReference((ObjectIdentifier)oid2, linkRef);
                            }
                            else {
                                ref = new RoleBObjectReference(obj, linkRef);
                            }
                        }
                        else {
                            throw new ClassCastException("Unexpected key type: " + 
                                                         oid2.getClass().getName());
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported key type: " + keyType);
            }
            
            if (roleReferences == null) {
                roleReferences = new LinkedList();
            }
            roleReferences.add(ref);
            
            return ref;
        }
        
        /**
         * Process the second pass of role refreshing.
         */
        void doSecondPass() throws WTException {
            // If no role references, then there is no work to do
            if (roleReferences == null) {
                // No role references means no roles were requested or no links were processed.
                return;
            }

            // Keys still left unrefreshed may be of a different type than
            // the key of an inflated role object they belong to. Inflate
            // their references with that object and remove the keys.
            if (refresh.keysToReferences.size() > 0) {
                final Set keysToRemove = new HashSet();
                for (Iterator iter1 = refresh.keysToReferences.entrySet().iterator();
                     iter1.hasNext();) {
                    final Map.Entry entry = (Map.Entry)iter1.next();
                    final QueryKey key = (QueryKey)entry.getKey();
                    
                    for (Iterator iter2 = roleReferences.iterator();
                         iter2.hasNext();) {
                        final RoleReference roleRef = (RoleReference)iter2.next();
                        
                        // Proceed with the check only if the reference is inflated
                        if(ReferenceUtility.isInflated(roleRef)){
                            final Persistable obj = roleRef.getObject();
                            if (ReferenceUtility.isKeyFor(key, obj)) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("LinkRefresh.doSecondPass() found remaining key of different type:" +
                                                 " key=" + key);
                                }

                                final Object value = entry.getValue();
                                if (value instanceof WTReference) {
                                    ReferenceUtility.inflate((WTReference)value, obj);
                                }
                                else if (value instanceof Collection) {
                                    Iterator iter3 = ((Collection)value).iterator();
                                    while (iter3.hasNext()) {
                                        ReferenceUtility.inflate((WTReference)iter3.next(), obj);
                                    }
                                }
                                keysToRemove.add(key);
                                // One matching role object is enough for a key.
                                break;
                            }
                        }
                    }
                }
                
                // Keys are removed after the walk, since removing them while iterating the entry
                // set would break the iterator.
                for (Iterator iter = keysToRemove.iterator(); iter.hasNext();) {
                    refresh.keysToReferences.remove(iter.next());
                }
            }

            Iterator iter = roleReferences.iterator();
            while (iter.hasNext()) {
                RoleReference ref = (RoleReference)iter.next();
                // The link references must be inflated by now; inflateRole throws when a link is
                // still uninflated.
                ref.inflateRole();
            }
        }
        
        void log() {
            LOGGER.debug("Link refresh: " + getClass().getName());
            LOGGER.debug("Refreshing " + linkClassesToReferences.size() + " link classes.");
            
            int size = (cachedLinks == null) ? 0 : cachedLinks.size();
            LOGGER.debug("Found " + size + " cached links.");
            if (size > 0) {
                LOGGER.debug("Cached links: " + cachedLinks);
            }
            
            size = (roleReferences == null) ? 0 : roleReferences.size();
            LOGGER.debug("Found " + size + " roles to inflate.");
            if (size > 0) {
                LOGGER.debug("Roles: " + roleReferences);
            }
        }
        
        static final class LinkData {
            /** The link class */
            Class linkClass;
            
            /** The link oid */
            ObjectIdentifier linkOid;
            
            /** The link update count */
            int linkUpdateCount;
            
            /** The class exactly as returned by the database */
            Class roleAClass;
            
            /** The role oid that may or may not point to the
              * master object. */
            ObjectIdentifier roleAOid;
            
            /** The roleA update count */
            int roleAUpdateCount = -1;
            
            /** The link key type for roleA (1 object, 2 version) */
            int roleAKeyType = 1;
            
            /** The class exactly as returned by the database */
            Class roleBClass;
            
            /** The role oid that may or may not point to the
              * master object. */
            ObjectIdentifier roleBOid;
            
            /** The roleB update count */
            int roleBUpdateCount = -1;
            
            /** The link key type for roleB (1 object, 2 version) */
            int roleBKeyType = 1;

            /** The link info key for roleA. This is not the same as
              * roleAOid since roleAOid is a cached or preferred key
              * for the role object.
              */
            QueryKey roleALinkKey;
            
            /** The link info key for roleB. This is not the same as
              * roleBOid since roleBOid is a cached or preferred key
              * for the role object.
              */
            QueryKey roleBLinkKey;
            
            /**
             * Every link row starts with the link id and update count. Each setter returns the
             * index of the next unread column.
             */
            int setLinkOid(final Object[] row, 
                            final Class linkClass, 
                            int index) throws WTException {
                this.linkClass = linkClass;
                final long linkId = ((Number)row[index++]).longValue();
                this.linkOid = ObjectIdentifier.newObjectIdentifier(this.linkClass, linkId);
                this.linkUpdateCount = ((Number)row[index++]).intValue();
                return index;
            }
            
            int setRoleAOid(final Object[] row, int index) throws WTException {
                final String roleAClassName = (String)row[index++];
                try {
                    this.roleAClass = Class.forName(roleAClassName);
                }
                catch (Exception e) {
                    throw new WTRuntimeException(e);
                }
                final long roleAId = ((Number)row[index++]).longValue();
                // Both the preferred oid and the link key are set to the object identifier read
                // from the row.
                this.roleALinkKey = 
                        this.roleAOid = ObjectIdentifier.newObjectIdentifier(this.roleAClass, roleAId);
                return index;
            }
            
            int setRoleBOid(final Object[] row, int index) throws WTException {
                final String roleBClassName = (String)row[index++];
                try {
                    this.roleBClass = Class.forName(roleBClassName);
                }
                catch (Exception e) {
                    throw new WTRuntimeException(e);
                }
                final long roleBId = ((Number)row[index++]).longValue();
                this.roleBLinkKey = 
                        this.roleBOid = ObjectIdentifier.newObjectIdentifier(this.roleBClass, roleBId);
                return index;
            }
            
            int setRoleAVersionKey(final Object[] row, 
                                        int index, 
                                        final boolean bypassRoleJoins) throws WTException {
                // When the joins are bypassed, the class name comes from the link's role key
                // column. Otherwise it was set by setRoleAOid from the joined iteration.
                if (bypassRoleJoins) {
                    final String roleAClassName = (String)row[index++];
                    try {
                        this.roleAClass = Class.forName(roleAClassName);
                    }
                    catch (Exception e) {
                        throw new WTRuntimeException(e);
                    }  
                }
                final long roleABranchId = ((Number)row[index++]).longValue();
                this.roleALinkKey = VersionForeignKey.newVersionForeignKey(this.roleAClass, 
                                                                           roleABranchId);
                // The update count column exists only when the role iteration was joined.
                if (!bypassRoleJoins) {
                    this.roleAUpdateCount = ((Number)row[index++]).intValue();
                }
                this.roleAKeyType = 2;
                return index;
            }
            
            int setRoleBVersionKey(final Object[] row, 
                                        int index,
                                        final boolean bypassRoleJoins) throws WTException {
                if (bypassRoleJoins) {
                    final String roleBClassName = (String)row[index++];
                    try {
                        this.roleBClass = Class.forName(roleBClassName);
                    }
                    catch (Exception e) {
                        throw new WTRuntimeException(e);
                    }
                }
                final long roleBBranchId = ((Number)row[index++]).longValue();
                this.roleBLinkKey = VersionForeignKey.newVersionForeignKey(this.roleBClass, 
                                                                           roleBBranchId);
                if (!bypassRoleJoins) {
                    this.roleBUpdateCount = ((Number)row[index++]).intValue();
                }
                this.roleBKeyType = 2;
                return index;
            }
        }
    }
    
    /**
     * A link refresh class that handles both roles
     * of the links.
     */
    static final class BothRoleRefresh extends LinkRefresh {
        /**
         * Create a new link refresh data for the specified refresh.
         *
         * @param refresh The overall refresh that the link refresh is
         *     involved with. All links and their roles use the same
         *     refresh boolean parameters.
         */
        BothRoleRefresh(final Refresh refresh) {
            super(refresh);
        }
        
        protected int getComponentCount(final Class linkClass) throws WTException {
            int count = 1;
            // Object to object links need no join, so a single component. Version roles multiply
            // by the non-empty subclass counts of their joined classes.
            if (!ObjectToObjectLink.class.isAssignableFrom(linkClass)) {
                final LinkInfo linkInfo = (LinkInfo)WTIntrospector.getClassInfo(linkClass);
                if (VersionToVersionLink.class.isAssignableFrom(linkClass)) {
                    count = getNonEmptySubClassCount(getValidClass(linkInfo, true)) *
                            getNonEmptySubClassCount(getValidClass(linkInfo, false));
                }
                else if (ObjectToVersionLink.class.isAssignableFrom(linkClass)) {
                    count = getNonEmptySubClassCount(getValidClass(linkInfo, false));
                }
                else {
                    count = getNonEmptySubClassCount(getValidClass(linkInfo, true));
                }
            }
            return count;
        }
        
        protected int getExtraBindParameterCount(final Class linkClass) throws WTException {
            // One extra bind per version role in the link.
            return ObjectToObjectLink.class.isAssignableFrom(linkClass) ? 0 :
                   VersionToVersionLink.class.isAssignableFrom(linkClass) ? 2 : 1;
        }
        
        /**
         * Appends the role selects according to the link type:<BR>
         *   - Version roles select the class name and branch id when the
         *     role joins are bypassed, otherwise the latest iteration of
         *     the role is joined and selected<BR>
         *   - Object roles select the class name and id<BR>
         */
        void appendAdditionalCriteria(final QuerySpec spec, 
                                      final Class linkClass,
                                      final int linkIdx, 
                                      final boolean bypassRoleJoins) throws WTException {
            // Link Cases
            if (VersionToVersionLink.class.isAssignableFrom(linkClass)) {
                if (bypassRoleJoins) {
                    //  Add the roleA keys for VTV 
                    spec.appendSelectAttribute("roleAObjectRef.key.classname", linkIdx, false);
                    spec.appendSelectAttribute("roleAObjectRef.key.branchId", linkIdx, false);
                    
                    //  Add the roleB keys for VTV 
                    spec.appendSelectAttribute("roleBObjectRef.key.classname", linkIdx, false);
                    spec.appendSelectAttribute("roleBObjectRef.key.branchId", linkIdx, false);
                }
                else {
                    appendSelectVersionRoleA(spec, linkIdx, (LinkInfo)WTIntrospector.getClassInfo(linkClass));
                    appendSelectVersionRoleB(spec, linkIdx, (LinkInfo)WTIntrospector.getClassInfo(linkClass));
                }
            }
            else if (ObjectToVersionLink.class.isAssignableFrom(linkClass)) {
                spec.appendSelectAttribute("roleAObjectRef.key.classname", linkIdx, false);
                spec.appendSelectAttribute("roleAObjectRef.key.id", linkIdx, false);
                if (bypassRoleJoins) {
                    spec.appendSelectAttribute("roleBObjectRef.key.classname", linkIdx, false);
                    spec.appendSelectAttribute("roleBObjectRef.key.branchId", linkIdx, false);
                }
                else {
                    appendSelectVersionRoleB(spec, linkIdx, (LinkInfo)WTIntrospector.getClassInfo(linkClass));
                }
            }
            else if (VersionToObjectLink.class.isAssignableFrom(linkClass)) {
                if (bypassRoleJoins) {
                    spec.appendSelectAttribute("roleAObjectRef.key.classname", linkIdx, false);
                    spec.appendSelectAttribute("roleAObjectRef.key.branchId", linkIdx, false);
                }
                else {
                    appendSelectVersionRoleA(spec, linkIdx, (LinkInfo)WTIntrospector.getClassInfo(linkClass));
                }
                spec.appendSelectAttribute("roleBObjectRef.key.classname", linkIdx, false);
                spec.appendSelectAttribute("roleBObjectRef.key.id", linkIdx, false);
            }
            else {
                // Plain object links select both roles' class name and id straight from the link
                // row.
                spec.appendSelectAttribute("roleAObjectRef.key.classname", linkIdx, false);
                spec.appendSelectAttribute("roleAObjectRef.key.id", linkIdx, false);
                spec.appendSelectAttribute("roleBObjectRef.key.classname", linkIdx, false);
                spec.appendSelectAttribute("roleBObjectRef.key.id", linkIdx, false);
            }
        }
        
        /**
         * Get the link data for a single row in the result.
         */
        LinkData getLinkData(final Object[] row, 
                                  final Class linkClass,
                                  final boolean bypassRoleJoins) throws WTException {
            // Fill in all the data from the row.
            int index = 0;
            final LinkData linkData = new LinkData();
            
            // Set the link oid and update count
            index = linkData.setLinkOid(row, linkClass, index);
            
            // Select roleA oid and then roleB as well
            if (!bypassRoleJoins) {
                index = linkData.setRoleAOid(row, index);
            }

            // Determine which type of link we are dealing with
            // from the number of remaining columns.
            int rowLevel = row.length - index;
            // The number of columns left after the link and optional roleA columns tells which
            // link shape produced the row. Two columns means only a roleB class name and id
            // remain. Four means both roles as class name plus id or branch id. Six means the
            // joined roleA version columns followed by the roleB columns. Adding a select in
            // appendAdditionalCriteria without adjusting these counts makes every row fall into
            // the default and fail.
            switch (rowLevel) {
                // Only the roleB oid remains
                case 2:
                    index = linkData.setRoleBOid(row, index);
                    break;
                // Both roles, one of them possibly a version
                case 4:
                    if (bypassRoleJoins) {
                        if (VersionToObjectLink.class.isAssignableFrom(linkClass) ||
                            VersionToVersionLink.class.isAssignableFrom(linkClass)) {
                            index = linkData.setRoleAVersionKey(row, index, bypassRoleJoins);
                            // Once a role is keyed by branch id, the refresh key mask gains the
                            // version key bit (2). Later key lookups and first pass queries then
                            // also treat version keys as valid for this refresh.
                            refresh.keyMask |= 2;
                        } else {
                            index = linkData.setRoleAOid(row, index);
                        }
                        
                        if (VersionToVersionLink.class.isAssignableFrom(linkClass) || 
                            ObjectToVersionLink.class.isAssignableFrom(linkClass)) {
                            index = linkData.setRoleBVersionKey(row, index, bypassRoleJoins);
                            refresh.keyMask |= 2;
                        }
                        else {
                            index = linkData.setRoleBOid(row, index);
                        }
                    }
                    else {
                        // For ObjectToVersionLinks the remaining columns
                        // belong to roleB.
                        boolean flip = ObjectToVersionLink.class.isAssignableFrom(linkClass);
                        // When the role joins are used, an ObjectToVersionLink row carries roleB's
                        // joined class name and id first and then the branch id and update count.
                        // So roleB is read twice here and roleA is left unset. The other links
                        // read the roleA version columns first and then the roleB class name and
                        // id.
                        index = flip ? linkData.setRoleBOid(row, index) : linkData.setRoleAVersionKey(row, index, false);
                        index = flip ? linkData.setRoleBVersionKey(row, index, false) : linkData.setRoleBOid(row, index);  
                        
                        if (flip) {
                            refresh.keyMask |= 2;
                        }
                    }

                    break;
                case 6:
                    // Then the remaining role versions and object identifiers
                    index = linkData.setRoleAVersionKey(row, index, false);
                    // The six remaining columns are the roleA branch id and update count, then
                    // roleB's class name, id, branch id and update count.
                    index = linkData.setRoleBOid(row, index);
                    index = linkData.setRoleBVersionKey(row, index, false);
                    refresh.keyMask |= 2;
                    break;
                default:
                    throw new WTRuntimeException("Unexpected number of elements in result row: " + row.length);
            }
            
            return linkData;
        }
    }
    
    /**
     * a link refresh class that handles roleA
     * portion correctly.
     */
    static final class RoleARefresh extends LinkRefresh {
        /**
         * Create a new link refresh data for the specified refresh.
         *
         * @param refresh The overall refresh that the link refresh is
         *     involved with. All links and their roles use the same
         *     refresh boolean parameters.
         */
        RoleARefresh(final Refresh refresh) {
            super(refresh);
        }
        
        protected int getComponentCount(final Class linkClass) throws WTException {
            final LinkInfo linkInfo = (LinkInfo)WTIntrospector.getClassInfo(linkClass);
            // Uses the role's declared valid class, unlike BothRoleRefresh, which substitutes
            // Iterated.
            return getNonEmptySubClassCount(linkInfo.getRoleA().getValidClass());
        }
        
        protected int getExtraBindParameterCount(final Class linkClass) throws WTException {
            return VersionToObjectLink.class.isAssignableFrom(linkClass) ||
                   VersionToVersionLink.class.isAssignableFrom(linkClass) ? 1 : 0;
        }
                
        /**
         * Appends the query criteria to select specific data for 
         * only roleA.
         */
        void appendAdditionalCriteria(final QuerySpec spec, 
                                      final Class linkClass, 
                                      final int linkIdx, 
                                      final boolean bypassRoleJoins) throws WTException {
            
            // if linkClass implements versionToObject, or versionToVersion interface,
            // process roleA as a VersionReference
            if (VersionToVersionLink.class.isAssignableFrom(linkClass) || VersionToObjectLink.class.isAssignableFrom(linkClass)) {
                if (bypassRoleJoins) {
                    spec.appendSelectAttribute("roleAObjectRef.key.classname", linkIdx, false);
                    spec.appendSelectAttribute("roleAObjectRef.key.branchId", linkIdx, false);
                }
                else {
                    appendSelectVersionRoleA(spec, linkIdx, (LinkInfo)WTIntrospector.getClassInfo(linkClass));
                }
            }
            else {
                spec.appendSelectAttribute("roleAObjectRef.key.classname", linkIdx, false);
                spec.appendSelectAttribute("roleAObjectRef.key.id", linkIdx, false);
            }
        }

        /**
         * Get the link data for a single row in the result.
         */
        LinkData getLinkData(final Object[] row,
                                      final Class linkClass,
                                      final boolean bypassRoleJoins) throws WTException {
            // Fill in all the data from the row.
            int index = 0;
            final LinkData linkData = new LinkData();
            
            // Set the link oid and update count
            index = linkData.setLinkOid(row, linkClass, index);
            
            // Select roleA oid
            if (!bypassRoleJoins) {
                index = linkData.setRoleAOid(row, index);
            }

            // Determine which type of link we are dealing with.
            // The selected data must contain what is requested
            // and nothing more.
            int rowLevel = row.length - index;
            // After the link columns and the optional roleA class name and id, either nothing or
            // two columns remain.
            switch (rowLevel) {
                // No extra columns needed for refresh
                case 0:
                    break;
                // Two more columns for roleA
                case 2:
                    // if linkClass implements versionToObject, or versionToVersion interface,
                    // process roleA as a VersionForeignKey
                    if (VersionToVersionLink.class.isAssignableFrom(linkClass) ||
                        VersionToObjectLink.class.isAssignableFrom(linkClass)) {
                        index = linkData.setRoleAVersionKey(row, index, bypassRoleJoins);
                        refresh.keyMask |= 2;
                    }
                    else {
                        // Otherwise, the roleA value is an oid
                        index = linkData.setRoleAOid(row, index);
                    }
                    
                    break;
                default:
                    throw new WTRuntimeException("Unexpected number of elements in result row: " + row.length);
            }
            
            return linkData;
        }
        
        /**
         * RoleB is not refreshed.
         *
         * @param reference The reference to the link class.
         * @param linkData The link data for the current link.
         */
        void processUninflatedRoleB(final WTReference reference,
                                    final LinkData linkData) throws WTException {
            // Do nothing
        }
        
        /**
         * RoleB is not refreshed.
         *
         * @param reference The reference to the link class.
         * @param linkData The link data for the current link.
         */
        void processRoleB(final WTReference reference,
                          final LinkData linkData) throws WTException {
            // Do nothing
        }
    }

    /**
     * A link refresh class that handles roleB
     * portion correctly.
     */
    static final class RoleBRefresh extends LinkRefresh {
        /**
         * Create a new link refresh data for the specified refresh.
         *
         * @param refresh The overall refresh that the link refresh is
         *     involved with. All links and their roles use the same
         *     refresh boolean parameters.
         */
        RoleBRefresh(final Refresh refresh) {
            super(refresh);
        }
        
        protected int getComponentCount(final Class linkClass) throws WTException {
            final LinkInfo linkInfo = (LinkInfo)WTIntrospector.getClassInfo(linkClass);
            return getNonEmptySubClassCount(linkInfo.getRoleB().getValidClass());
        }
        
        protected int getExtraBindParameterCount(final Class linkClass) throws WTException {
            return ObjectToVersionLink.class.isAssignableFrom(linkClass) ||
                   VersionToVersionLink.class.isAssignableFrom(linkClass) ? 1 : 0;
        }
        
        /**
         * Appends the query criteria to select specific data for 
         * only roleB.
         */
        void appendAdditionalCriteria(final QuerySpec spec, 
                                      final Class linkClass, 
                                      final int linkIdx, 
                                      final boolean bypassRoleJoins) throws WTException {
            
            // if linkClass implements objectToVersion, or versionToVersion interface,
            // process roleB as a VersionReference
            if (VersionToVersionLink.class.isAssignableFrom(linkClass) || ObjectToVersionLink.class.isAssignableFrom(linkClass)) {
                if (bypassRoleJoins) {
                    spec.appendSelectAttribute("roleBObjectRef.key.classname", linkIdx, false);
                    spec.appendSelectAttribute("roleBObjectRef.key.branchId", linkIdx, false);
                }
                else {
                    appendSelectVersionRoleB(spec, linkIdx, (LinkInfo)WTIntrospector.getClassInfo(linkClass));
                }
            }
            else {
                spec.appendSelectAttribute("roleBObjectRef.key.classname", linkIdx, false);
                spec.appendSelectAttribute("roleBObjectRef.key.id", linkIdx, false);
            }
        }
        
        /**
         * Get the link data for a single row in the result.
         */
        LinkData getLinkData(final Object[] row,
                                      final Class linkClass,
                                      final boolean bypassRoleJoins) throws WTException {
            // Fill in all the data from the row.
            int index = 0;
            final LinkData linkData = new LinkData();
            
            // Set the link oid and update count
            index = linkData.setLinkOid(row, linkClass, index);
            
            // Select roleB oid
            if (!bypassRoleJoins) {
                index = linkData.setRoleBOid(row, index);
            }

            // Determine which type of link we are dealing with.
            // The selected data must contain what is requested
            // and nothing more.
            int rowLevel = row.length - index;
            switch (rowLevel) {
                // No extra columns needed for refresh
                case 0:
                    break;
                // Two more columns for roleB
                case 2:
                    // if linkClass implements objectToVersion, or versionToVersion interface,
                    // process roleB as a VersionForeignKey
                    if (VersionToVersionLink.class.isAssignableFrom(linkClass) ||
                        ObjectToVersionLink.class.isAssignableFrom(linkClass)) {
                        index = linkData.setRoleBVersionKey(row, index, bypassRoleJoins);
                        refresh.keyMask |= 2;
                    }
                    else {
                        // Otherwise, the roleB value is an oid
                        index = linkData.setRoleBOid(row, index);
                    }
                    
                    break;
                default:
                    throw new WTRuntimeException("Unexpected number of elements in result row: " + row.length);
            }
            
            return linkData;
        }
        
        /**
         * RoleA is not refreshed.
         *
         * @param reference The reference to the link class.
         * @param linkData The link data for the current link.
         */
        void processUninflatedRoleA(final WTReference reference,
                                    final LinkData linkData) throws WTException {
            // Do nothing
        }
        
        /**
         * RoleA is not refreshed.
         *
         * @param reference The reference to the link class.
         * @param linkData The link data for the current link.
         */
        void processRoleA(final WTReference reference,
                          final LinkData linkData) throws WTException {
            // Do nothing
        }
    }
    
    /**
     * A role object reference that is refreshed on its own and
     * later set on its link when inflateRole is called.
     */
    static abstract class RoleObjectReference extends ObjectReference implements RoleReference {
        final WTReference linkReference;
        
        RoleObjectReference(final ObjectIdentifier objectIdentifier,
                            final WTReference linkReference) throws WTException {
            super();
            initialize(objectIdentifier);
            this.linkReference = linkReference;
        }
        
        RoleObjectReference(final Persistable persistable,
                            final WTReference linkReference) throws WTException {
            super();
            initialize(persistable);
            this.linkReference = linkReference;
        }
        
        public void inflateRole() {
            BinaryLink link = (BinaryLink)ReferenceUtility.getPersistable(linkReference);
            // A role can only be set on a link that was inflated earlier in the refresh.
            if (link == null) {
                throw new NullPointerException();
            }

            // An uninflated role object leaves the link's role reference unchanged.
            if (super.getCurrentEffectiveObject() != null) {
                ReferenceUtility.inflate(getReference(link), super.getCurrentEffectiveObject());
            }
        }
    }
    
    /**
     * Role object reference for roleA.
     */
    static final class RoleAObjectReference extends RoleObjectReference {
        RoleAObjectReference(final ObjectIdentifier objectIdentifier,
                             final WTReference linkReference) throws WTException {
            super(objectIdentifier, linkReference);
        }
        
        RoleAObjectReference(final Persistable persistable,
                             final WTReference linkReference) throws WTException {
            super(persistable, linkReference);
        }
        
        public WTReference getReference(final BinaryLink link) {
            return link.getRoleAObjectRef();
        }
        
        /**
         * Override toString() in order to return a friendlier object print
         * when converting to a string.
         * @return String object with RoleAObjectReference overrides.
         */
        public String toString() {
                return "RoleAObjectReference [key=" + "\"" + getKey() + "\"]";
        }
    }

    /**
     * Role object reference for roleB.
     */
    static final class RoleBObjectReference extends RoleObjectReference {
        RoleBObjectReference(final ObjectIdentifier objectIdentifier,
                             final WTReference linkReference) throws WTException {
            super(objectIdentifier, linkReference);
        }
        
        RoleBObjectReference(final Persistable persistable,
                             final WTReference linkReference) throws WTException {
            super(persistable, linkReference);
        }
        
        public WTReference getReference(final BinaryLink link) {
            return link.getRoleBObjectRef();
        }
        
        /**
         * Override toString() in order to return a friendlier object print
         * when converting to a string.
         * @return String object with RoleBObjectReference overrides.
         */
        public String toString() {
            return "RoleBObjectReference [key=" + "\"" + getKey() + "\"]";
        }
    }
    
    /**
     * A role version reference that is refreshed on its own and
     * later set on its link when inflateRole is called.
     */
    static abstract class RoleVersionReference extends VersionReference implements RoleReference {
        final WTReference linkReference;
        
        RoleVersionReference(final VersionForeignKey versionForeignKey,
                             final WTReference linkReference) throws WTException {
            super();
            initialize(versionForeignKey);
            this.linkReference = linkReference;
        }
        
        RoleVersionReference(final Iterated iterated,
                             final WTReference linkReference) throws WTException {
            super();
            initialize(iterated);
            this.linkReference = linkReference;
        }

        public void inflateRole() {
            BinaryLink link = (BinaryLink)ReferenceUtility.getPersistable(linkReference);
            if (link == null) {
                throw new NullPointerException();
            }
            
            // A version role whose branch resolved to no object leaves the link unchanged.
            if (isInflated()) {
                ReferenceUtility.inflate(getReference(link), getObject());
            }
        }
    }
    
    /**
     * Role version reference for roleA.
     */
    static final class RoleAVersionReference extends RoleVersionReference {
        RoleAVersionReference(final VersionForeignKey versionForeignKey,
                              final WTReference linkReference) throws WTException {
            super(versionForeignKey, linkReference);
        }
        
        RoleAVersionReference(final Iterated iterated,
                              final WTReference linkReference) throws WTException {
            super(iterated, linkReference);
        }

        public WTReference getReference(final BinaryLink link) {
            return link.getRoleAObjectRef();
        }
        
        /**
         * Override toString() in order to return a friendlier object print
         * when converting to a string.
         * @return String object with RoleAVersionReference overrides.
         */
        public String toString() {
            return "RoleAVersionReference [key=" + "\"" + getKey() + "\"]";
        }
    }

    /**
     * Role version reference for roleB.
     */
    static final class RoleBVersionReference extends RoleVersionReference {
        RoleBVersionReference(final VersionForeignKey versionForeignKey,
                              final WTReference linkReference) throws WTException {
            super(versionForeignKey, linkReference);
        }
        
        RoleBVersionReference(final Iterated iterated,
                              final WTReference linkReference) throws WTException {
            super(iterated, linkReference);
        }

        public WTReference getReference(final BinaryLink link) {
            return link.getRoleBObjectRef();
        }
        
        /**
         * Override toString() in order to return a friendlier object print
         * when converting to a string.
         * @return String object with RoleBVersionReference overrides.
         */
        public String toString() {
            return "RoleBVersionReference [key=" + "\"" + getKey() + "\"]";
        }
    }

    static final boolean isStale(final Persistable obj, final int updateCount) {
        boolean isConsideredStale = false;
        // Stale means only that the update counts differ. Any difference counts, either higher or
        // lower.
        isConsideredStale = updateCount != obj.getPersistInfo().getUpdateCount();
        
        // The message is built when tracing, or for stale objects at info level.
        if (LOGGER.isTraceEnabled() ||
           (isConsideredStale && LOGGER.isInfoEnabled())) {
            StringBuffer sb = new StringBuffer();
            sb.append("isStale(): oid=").append(obj.getPersistInfo().getObjectIdentifier().getId());
            sb.append(" objectUpdateCount=").append(obj.getPersistInfo().getUpdateCount());
            sb.append(" updateCount=").append(updateCount);
            String msg = sb.toString();
            
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(msg);
            }
            else {
                LOGGER.info(msg);
            }
        }
        return isConsideredStale;
    }
    
    /**
     * Appends a where clause selecting the latest iterations of the
     * specified branch ids. The clause is ORed to existing conditions and
     * ANDs the branch id comparison with the latest iteration condition.
     *
     * @param branchIDs The version keys to select for
     * @param clazz The class for which the branch ids apply.
     * @param disableBindOptimization <code>true</code> disables bind optimization
     *     of the branch id array
     * @param spec The query spec to append to
     */
    static void appendWhereBranchIDIn(final Collection branchIDs, 
                                      final Class clazz, 
                                      final boolean disableBindOptimization,
                                      final QuerySpec spec) throws WTException {
        if (branchIDs == null || branchIDs.isEmpty()) {
            return;
        }
        
        // Conditions for the same class are ORed, so oids and branch ids of one query are
        // alternatives.
        if (spec.getConditionCount() > 0) {
            spec.appendOr();
        }
        
       
        long[] branchIds = new long[branchIDs.size()];
        int i = 0;
        for (final Iterator iter = branchIDs.iterator(); iter.hasNext();) {
            branchIds[i++] = ((VersionForeignKey)iter.next()).getBranchId();
        }
   
        CompositeWhereExpression where = new CompositeWhereExpression(LogicalOperator.AND);
        ClassAttribute branchIdAttribute = new ClassAttribute(clazz, BRANCH_ID);
        SearchCondition sc = null;
        
        // A single value is compared directly, several use an IN clause
        if (branchIds.length == 1) {
            sc = new SearchCondition(branchIdAttribute,
                                                 "=",
                                                 new ConstantExpression(new Long(branchIds[0])));
            
            where.append(sc);
        }
        else {
            ArrayExpression branchIdArr =
                new ArrayExpression(branchIds);
            if (disableBindOptimization) {
                try {
                    branchIdArr.setBindOptimizationThreshold(-1);
                }
                catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            }
            
            sc = new SearchCondition(branchIdAttribute, "IN", branchIdArr);
            
            where.append(sc);
        }
        
        where.append(VersionControlHelper.getSearchCondition(clazz, true));
                        
        // Both the branch id and the latest condition refer to the first class in the from list.
        spec.appendWhere(where, new int[] {0, 0});
    }
    
    /**
     * Appends a where clause to select an array of object identifiers. If
     * the array is null or empty, then skip it altogether. If the array
     * is one value, short ciruit it. If the array is larger than one value,
     * then use an IN clause for it.
     *
     * @param oids The oids to select for
     * @param clazz The class for which the array of oids applies.
     * @param disableBindOptimization <code>true</code> disables bind optimization
     *     of the id array
     * @param spec The query spec to append to
     */
    static void appendWhereOidIn(final Collection oids, 
                                 final Class clazz, 
                                 final boolean disableBindOptimization,
                                 final QuerySpec spec) throws WTException {
        if (oids == null || oids.isEmpty()) {
            return;
        }
        
        if (spec.getConditionCount() > 0) {
            spec.appendOr();
        }
        
        long[] ids = new long[oids.size()];
        int i = 0;
        for (final Iterator iter = oids.iterator(); iter.hasNext();) {
            ids[i++] = ((ObjectIdentifier)iter.next()).getId();
        }
   
        ClassAttribute idAttribute = new ClassAttribute(clazz, "thePersistInfo.theObjectIdentifier.id");
        SearchCondition sc = null;
        
        // A single value is compared directly, several use an IN clause
        if (ids.length == 1) {
            sc = new SearchCondition(idAttribute,
                                     "=",
                                     new ConstantExpression(new Long(ids[0])));
        }
        else {
            ArrayExpression idArr = new ArrayExpression(ids);
            if (disableBindOptimization) {
                try {
                    idArr.setBindOptimizationThreshold(-1);
                }
                catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            }
            
            sc = new SearchCondition(idAttribute, "IN", idArr);
        }
        spec.appendWhere(sc, FROM_INDEX_0);
    }
    
    static interface RoleReference extends WTReference {
        void inflateRole();
        
        WTReference getReference(final BinaryLink link);
    }
    
    private static class NoOpResultProcessor implements ResultProcessor {
        public void addElement(final Object element) throws WTException {}
        /**
         * The lock pass discards its rows, so the processor stores nothing and reports a size of
         * zero.
         */
        public int size() { return 0; }
    }
}
