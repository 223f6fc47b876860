/*
 * Server-side persistence helpers that fetch the access-control surrogate of an object, copy
 * binary links with new role objects, navigate links, and wrap each bulk insert, store, modify or
 * update in its own transaction. The verify methods query each object's surrogate columns, flatten
 * both objects into VerificationMap attribute maps, and report mismatched attributes as
 * VerifyMatchValue lists. A per-key Manifest is kept in the global transaction map, or in the
 * local map of the innermost savepoint transaction. A ManifestSavepointTransactionListener merges
 * that savepoint manifest into the outer one on commit.
 */
package wt.fc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlled;
import wt.dataservice.DatastoreAssociationUtilities;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.manifest.Manifest;
import wt.fc.manifest.ManifestServerHelper;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.AbstractPersistableList;
import wt.pds.AbstractPersistenceMap;
import wt.pds.ColumnAccessControlItemBuilder;
import wt.pds.SourceIdJoinCondition;
import wt.pom.DatastoreException;
import wt.pom.NewPersistedObjectListener;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ConstantExpression;
import wt.query.NavigateSpec;
import wt.query.QuerySpec;
import wt.query.RelationalExpression;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionReference;

/**
 * Holds only static helpers and shared loggers; the nested classes carry the verification and
 * manifest-merge state.
 */
public class PersistenceServerHelper {
    private static final String RESOURCE = "wt.fc.fcResource";
    private static final String CLASSNAME;

    public static final String REFERENTIAL_INTEGRITY_DIRECTIVE_KEY = "REFERENTIAL_INTEGRITY_DIRECTIVE_KEY";
    /**
     * Resolved once, when the class loads, from the default manager service factory; every query,
     * insert, update and link copy below goes through it.
     */
    public static final PersistenceManagerSvr manager = (PersistenceManagerSvr) ManagerServiceFactory.getDefault()
            .getManager(PersistenceManagerSvr.class);
    public static final String FC_LOGGER_NAME = "wt.fc.general";
    public static final String REFERENTIAL_INTEGRITY_LOGGER_NAME = "wt.fc.refIntegrity";
    public static final String VERIFICATION_LOGGER_NAME = "wt.fc.verify";
    /**
     * A unique sentinel key that compares only by identity. The verify methods put objects that
     * have no surrogate row under it, so it cannot collide with any attribute name key.
     */
    public static final Object NULL_OBJECT_KEY;
    private static final Logger LOGGER;
    private static final Logger VERIFY_LOGGER;

    /**
     * Chooses which manager call doOperation makes inside its transaction.
     */
    private static enum CrudOperation {
        STORE, 
        INSERT, 
        MODIFY, 
        UPDATE;
    }
    static {
        // Static initialisation fills the final fields; the two loggers use the same names as the
        // FC_LOGGER_NAME and VERIFICATION_LOGGER_NAME constants.
        CLASSNAME = PersistenceServerHelper.class.getName();
        NULL_OBJECT_KEY = new Object();
        LOGGER = LogR.getLogger("wt.fc.general");
        VERIFY_LOGGER = LogR.getLogger("wt.fc.verify");
    }

    /**
     * Returns null when surRef is null or its class is not AccessControlled; otherwise returns the
     * inflated object or a queried surrogate. With forceQuery set, the inflated check is skipped
     * and the surrogate query always runs. With checkState set, an inflated object is used only if
     * its update count still matches the stored row.
     */
    public static Persistable getAccessControlledObject(WTReference surRef, boolean forceQuery, boolean checkState)
            throws WTException {


        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug((new StringBuilder()).append("getAccessControlledObject(): reference=").append(surRef)
                    .append(" onlySurrogate=").append(forceQuery).append(" checkStale=").append(checkState).toString());
        }
        Persistable useDb = null;
        Class objClass =
                surRef != null ? ((Class) (surRef.getReferencedClass()))
                        : null;
        // Only access-controlled classes get a result; all other classes fall through and return
        // null.
        if (objClass != null && (AccessControlled.class).isAssignableFrom(objClass)) {
            boolean objectInflated = false;
            // Only ObjectReference and VersionReference can report inflation; any other reference
            // type counts as not inflated and goes to the surrogate query.
            if (!forceQuery) {
                if (surRef instanceof ObjectReference) {
                    objectInflated = ((ObjectReference) surRef).isObjectInflated();
                } else if (surRef instanceof VersionReference) {
                    objectInflated = ((VersionReference) surRef).isInflated();
                }
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug((new StringBuilder()).append("getAccessControlledObject(): inflated=")
                        .append(objectInflated).toString());
            }
            if (objectInflated) {
                Persistable refOnly = surRef.getObject();
                // Stale check: selects only the stored update count for the object's id, so a
                // concurrent modification shows as a count different from the in-memory one.
                if (checkState) {
                    LOGGER.debug("getAccessControlledObject() check stale");
                    QuerySpec aOffsetOrder = new QuerySpec();
                    int query[] =
                            {aOffsetOrder.appendClassList(objClass, false)};
                    aOffsetOrder.appendSelect(new ClassAttribute(objClass, "thePersistInfo.updateCount"), query,
                            false);
                    aOffsetOrder.appendWhere(
                            new SearchCondition(
                                    new ClassAttribute(objClass, "thePersistInfo.theObjectIdentifier.id"), "=",
                                    new ConstantExpression(new Long(refOnly.getPersistInfo().getObjectIdentifier()
                                            .getId()))),
                            query);
                    QueryResult queryResult = manager.query(aOffsetOrder);
                    int refStates = queryResult.size();
                    // No row means the object was deleted since it was inflated, so this throws
                    // instead of returning a copy that no longer exists.
                    if (refStates == 0) {
                        Object makeConstraint[] =
                                {"queryAccessControlSurrogate", objClass.getName(), surRef.getKey()};
                        throw new ObjectNoLongerExistsException(null, "wt.fc.fcResource", fcResource.OBJECT_NO_LONGER_EXISTS, makeConstraint);
                    }
                    // More than one row leaves useDb null, as a stale count does, and the
                    // surrogate query below then decides the result.
                    if (refStates == 1) {
                        int queryState = ((Number) ((Object[]) queryResult.nextElement())[0]).intValue();
                        if (refOnly.getPersistInfo().getUpdateCount() == queryState) {
                            useDb = refOnly;
                        } else {
                            LOGGER.debug("getAccessControlledObject() stale");
                        }
                    }
                } else {
                    useDb = refOnly;
                }
            }
            // Reached when the reference is not inflated, the in-memory copy is stale, or
            // forceQuery is set.
            if (useDb == null) {
                LOGGER.debug("getAccessControlledObject() query surrogate");
                QuerySpec aOffsetOrder = new QuerySpec();
                int query = aOffsetOrder.appendClassList(objClass, false);
                // Returns the surrogate class's columns from the object's table as item 0 of each
                // row, which is why resultRow[0] is cast to Persistable below.
                ColumnAccessControlItemBuilder makeConstraint =
                        new ColumnAccessControlItemBuilder(AccessControlHelper.SURROGATE_CLASS, query);
                makeConstraint.setReturnItem(true);
                aOffsetOrder.getResultBuilder().addItemBuilder(makeConstraint);
                // The reference key adds its own key criteria, so the query is narrowed to the one
                // referenced object.
                surRef.getKey().appendKeyCriteria(aOffsetOrder);
                QueryResult queryResult = manager.query(aOffsetOrder);
                int refStates = queryResult.size();
                if (refStates == 0) {
                    Object querySpec[] =
                            {"queryAccessControlSurrogate", objClass.getName(), surRef.getKey()};
                    throw new ObjectNoLongerExistsException(null, "wt.fc.fcResource", fcResource.OBJECT_NO_LONGER_EXISTS, querySpec);
                }
                // Exactly one row is required; a key matching several rows raises
                // UNEXPECTED_ROW_COUNT with the actual count.
                if (refStates != 1) {
                    Object rowList[] =
                            {"queryAccessControlSurrogate", surRef.getKey(), new Integer(refStates)};
                    throw new PersistenceException("wt.fc.fcResource", fcResource.UNEXPECTED_ROW_COUNT, rowList);
                }
                Object resultRow[] = (Object[]) queryResult.nextElement();
                useDb = (Persistable) resultRow[0];
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug((new StringBuilder()).append("getAccessControlledObject(): object=").append(useDb)
                    .toString());
        }
        return useDb;
    }

    /**
     * Duplicates the link and changes only the roles for which a new object is given. newRoleA is
     * placed in the role named by roleB, and newRoleB in the opposite role found through the
     * link's introspection info. If both new objects are null, the result is a plain duplicate.
     */
    public static BinaryLink newCopyLink(BinaryLink source, Persistable newRoleA, String roleB, Persistable newRoleB)
            throws WTException {
        BinaryLink result = ((BinaryLink) ((WTObject) source).duplicate());
        if (newRoleA != null) {
            result.setRoleObject(newRoleA, roleB);
        }
        // The opposite role is looked up from roleB, so roleB must name a valid role of the link
        // class whenever newRoleB is given.
        if (newRoleB != null) {
            LinkInfo linkinfo = (LinkInfo) WTIntrospector.getLinkInfo(source.getClass());
            result.setRoleObject(newRoleB, linkinfo.getOtherRole(linkinfo.getRole(roleB)).getName());
        }
        return result;
    }

    public static BinaryLink newCopyLink(Persistable source, Persistable newRoleA, String roleB, Persistable newRoleB)
            throws WTException {
        return newCopyLink((BinaryLink) source, newRoleA, roleB, newRoleB);
    }

    /**
     * The three optional lists run parallel to source by index; a null list passes null for every
     * link, which leaves that role unchanged. For example source [L1,L2], newRoleA [X,Y], roles
     * ["r","r"] gives {L1→copy with X in r, L2→copy with Y in r}. Each non-null list must be at
     * least as long as source.
     */
    public static WTValuedHashMap buildCopyLinkMap(WTList source, WTList newRoleA, List roleB, WTList newRoleB)
            throws WTException {
        WTValuedHashMap result = new WTValuedHashMap();
        int max = source.size();
        for (int i = 0; i < max; i++) {
            BinaryLink link = (BinaryLink) source.getPersistable(i);
            result.put(link, newCopyLink(link, newRoleA == null ? null
                    : ((Persistable) (newRoleA.getPersistable(i))), roleB == null ? null
                            : ((String) (roleB.get(i))), newRoleB == null ? null
                                    : ((Persistable) (newRoleB.getPersistable(i)))));
        }
        return result;
    }

    /**
     * The result collector is built from targetClass's class info cast to LinkInfo, so targetClass
     * must be a link class or the cast fails. The navigate query fills the LinkVector, which is
     * then wrapped as the QueryResult.
     */
    public static QueryResult expand(Object sourceKey, String role, Class targetClass, boolean sharedTarget)
            throws WTException {
        LinkVector base =
                new LinkVector(sourceKey, sharedTarget,
                        (LinkInfo) WTIntrospector.getClassInfo(targetClass), role);
        manager.query(PersistenceHelper.buildNavigateSpec(sourceKey, role, targetClass, sharedTarget), base);
        return new QueryResult(base);
    }

    public static Map expand(WTCollection source, String role, Class targetClass) throws WTException {
        return expand(source, role, targetClass, false);
    }

    /**
     * Builds one navigate query for the whole source collection, and the result processor groups
     * the rows by source object into the returned map.
     */
    public static Map expand(WTCollection source, String role, Class targetClass, boolean onlyLatest)
            throws WTException {
        NavigateSpec nav = PersistenceHelper.buildNavigateSpec(source, role, targetClass, false);
        // The latest-iteration condition is attached to class index 0 of the navigate spec, so
        // only latest iterations of Iterated objects match.
        if (onlyLatest) {
            nav.appendWhere(VersionControlHelper.getSearchCondition(Iterated.class, true),
                    new int[] {0});
        }
        SourceLinkMapResultProcessor result = new SourceLinkMapResultProcessor(source, role, targetClass);
        manager.query(nav, result);
        return result.getTargetMap();
    }

    /**
     * Lazily creates and returns the Manifest stored under key. Outside any savepoint transaction
     * it lives in the global map; inside one it lives in that transaction's local map.
     */
    public static Manifest getGlobalTransactionManifest(Object key) throws WTException {
        Object parentKey = null;
        Map useMap = null;
        // The innermost transaction on the stack that has a savepoint decides the map, so
        // manifests inside savepoints are kept apart from the outer ones.
        Transaction trx = Transaction.getTransactionWithSavepoint(Transaction.getTransactionStack());
        if (trx == null) {
            useMap = Transaction.getGlobalMap();
        } else {
            Map transMap = trx.getLocalMap();
            // The marker "<key>.savepointListener" keeps one merge listener per key per
            // transaction; without it, each call would register another listener and merge the
            // manifest several times on commit.
            parentKey = (new StringBuilder()).append(key.toString()).append(".savepointListener").toString();
            if (!transMap.containsKey(parentKey)) {
                trx.addLocalTransactionListener(new ManifestSavepointTransactionListener(transMap, key));
                transMap.put(parentKey, Boolean.TRUE);
            }
            useMap = transMap;
        }
        // The same call that registers the listener also stores a manifest under key in that map,
        // so the listener finds one at commit.
        Manifest aImplies = (Manifest) useMap.get(key);
        if (aImplies == null) {
            aImplies = ManifestServerHelper.createManifest();
            useMap.put(key, aImplies);
        }
        return aImplies;
    }

    /**
     * createStampMap and updateStampMap may be null; doOperation then leaves those keys out of the
     * transaction's local map.
     */
    public static void insert(WTCollection objectList, Map createStampMap, Map updateStampMap) throws WTException {
        doOperation(objectList, createStampMap, updateStampMap, CrudOperation.INSERT);
    }

    public static void store(WTCollection objectList, Map createStampMap, Map updateStampMap) throws WTException {
        doOperation(objectList, createStampMap, updateStampMap, CrudOperation.STORE);
    }

    /**
     * A null or empty map returns at once without calling the manager; otherwise every link is
     * copied in one manager.copyLink call.
     */
    public static void copyLinks(Map linkListMap, String source, WTKeyedMap linkMap) throws WTException {
        int length = linkListMap != null ? linkListMap.size() : 0;
        if (length == 0) {
            return;
        } else {
            WTValuedHashMap toCopy = new WTValuedHashMap();
            toCopy = (WTValuedHashMap) appendCopyLinkMap(toCopy, linkListMap, source, linkMap);
            manager.copyLink(toCopy);
            return;
        }
    }

    /**
     * Each entry maps a key to a collection of links; every link in it is copied with
     * linkMap.get(key) put into sourceRole. For example {A→[L1,L2]} with linkMap {A→A2} gives
     * sources [L1,L2], targets [A2,A2], roles [r,r]. If linkMap has no value for a key, its links
     * are copied with that role unchanged. The given map is filled and returned.
     */
    public static WTValuedMap appendCopyLinkMap(WTValuedMap toCopy, Map linkListMap, String sourceRole,
            WTKeyedMap linkMap) throws WTException {
        int total = linkListMap != null ? linkListMap.size() : 0;
        if (total == 0) {
            return toCopy;
        }
        WTArrayList sources = new WTArrayList(total);
        WTArrayList targets = new WTArrayList(total);
        ArrayList roles = new ArrayList(total);
        Map.Entry entry;
        // The three lists grow together, one element per link, so index i describes the same copy
        // in each list passed to buildCopyLinkMap.
        for (Iterator eIter = linkListMap.entrySet().iterator(); eIter.hasNext();) {
            entry = (Map.Entry) eIter.next();
            Object linkKey = entry.getKey();
            WTCollection links = (WTCollection) entry.getValue();
            Iterator linkIterator = links.iterator();
            while (linkIterator.hasNext()) {
                roles.add(sourceRole);
                sources.add(linkIterator.next());
                targets.add(linkMap.get(linkKey));
            }
        }
        // No new objects are passed for the other role, so only sourceRole changes in the copies.
        toCopy.putAll(buildCopyLinkMap(sources, targets, roles, null));
        return toCopy;
    }

    /**
     * Single-object form: wraps the target in a list so it takes the same stamped, transactional
     * path.
     */
    public static void update(Persistable target) throws WTException {
        WTArrayList list = new WTArrayList();
        list.add(target);
        update(list);
    }

    /**
     * Records each object's current modify stamp and passes it on as the stamp map.
     */
    public static void update(WTCollection source) throws WTException {
        Map stampMap = new HashMap();
        Persistable persistable;
        for (Iterator iter = source.persistableIterator(); iter.hasNext();) {
            persistable = (Persistable) iter.next();
            PersistInfo info = persistable.getPersistInfo();
            // Objects without PersistInfo get no stamp entry but are still passed to the update.
            if (info != null) {
                stampMap.put(persistable, ((Object) (info.getModifyStamp())));
            }
        }
        update(source, stampMap);
    }

    public static void update(WTCollection source, Map<? extends Persistable, Timestamp> updateStampMap) throws WTException {
        doOperation(source, null, updateStampMap, CrudOperation.UPDATE);
    }

    public static void modify(WTCollection target, Map<? extends Persistable, Timestamp> modStampMap) throws WTException {
        doOperation(target, null, modStampMap, CrudOperation.MODIFY);
    }

    /**
     * Checks the shared transaction map. With trace logging on, the global-map lookup also runs,
     * only so that its set and result are logged; its result is not used.
     */
    public static boolean isPersistedInTransaction(ObjectIdentifier oid) throws WTException {
        if (LOGGER.isTraceEnabled()) {
            isPersistedInTransaction(oid, false);
        }
        return isPersistedInTransaction(oid, true);
    }

    /**
     * Looks up the set of new object identifiers kept under NEW_PERSISTED_KEY in either the shared
     * or the global transaction map.
     */
    public static boolean isPersistedInTransaction(ObjectIdentifier oid, boolean shared) throws WTException {
        HashSet hashSet = (HashSet) (shared ? Transaction.getSharedMap() : Transaction.getGlobalMap()).get(NewPersistedObjectListener.NEW_PERSISTED_KEY);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace((new StringBuilder()).append("isPersistedInTransaction(): set=").append(hashSet).toString());
        }
        // With no set stored, nothing counts as persisted in this transaction, so the answer is
        // false rather than an error.
        boolean persisted = hashSet == null ? false : hashSet.contains(oid);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug((new StringBuilder()).append("isPersistedInTransaction(): oid=").append(oid)
                    .append(" persisted=").append(persisted).append(" shared=").append(shared).toString());
        }
        return persisted;
    }

    /**
     * Returns null when every object matches its surrogate. Otherwise it returns a map from an
     * attribute key to a list of VerifyMatchValue, plus NULL_OBJECT_KEY to a list of oid-only
     * values for objects that have no surrogate row. One query runs per concrete class in the
     * collection.
     */
    public static Map verifyAttributes(WTCollection collection) throws WTException {
        HashMap hashMap = null;
        long idArr[] = null;
        for (Iterator classIter = collection.classIterator(); classIter.hasNext();) {
            Class thisClass = (Class) classIter.next();
            WTCollection classList = collection.subCollection(thisClass, false);
            // Read again for each class, because the branch below changes the local value to 1
            // after converting ids.
            int keyMask = collection.getKeyMask();
            // For mask 2 the ids are taken from each object's identifier instead of from the
            // collection's keys, and the query is then built by object id.
            if (keyMask == 2) {
                idArr = new long[classList.size()];
                int count = 0;
                for (Iterator iter = classList.persistableIterator(); iter.hasNext();) {
                    Persistable persistable = (Persistable) iter.next();
                    ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(persistable);
                    idArr[count] = oid.getId();
                    count++;
                }
                keyMask = 1;
            } else {
                // Otherwise the collection's own long keys are used as the ids for the query.
                idArr = classList.toArray(new long[classList.size()]);
            }
            // The oid column is asked for here, so each row is [surrogate, id]; that is what lets
            // the rows be matched back to objects below.
            QuerySpec query = buildVerifySpec(thisClass, idArr, keyMask, true);
            QueryResult result = manager.query(query);
            HashMap surrogatesByOid = new HashMap();
            Object arr[];
            // Rows are indexed by the id's string form, which is the same form used for the lookup
            // below.
            for (; result.hasMoreElements(); surrogatesByOid.put(arr[1].toString(), arr[0])) {
                arr = (Object[]) result.nextElement();
            }

            Persistable obj;
            for (Iterator iter = classList.persistableIterator(); iter.hasNext();) {
                obj = (Persistable) iter.next();
                String oidStr = Long.toString(PersistenceHelper.getObjectIdentifier(obj).getId());
                Persistable accessSurrogate = (Persistable) surrogatesByOid.get(oidStr);
                if (VERIFY_LOGGER.isInfoEnabled()) {
                    VERIFY_LOGGER.info((new StringBuilder()).append("verifyAttributes(): class=").append(thisClass)
                            .append(" id=").append(oidStr).toString());
                }
                Map matchMap;
                // No row for this id: the object is recorded as missing under NULL_OBJECT_KEY, and
                // its attributes are not compared.
                if (accessSurrogate == null) {
                    if (hashMap == null) {
                        hashMap = new HashMap();
                    }
                    ArrayList vMatches = (ArrayList) hashMap.get(NULL_OBJECT_KEY);
                    if (vMatches == null) {
                        vMatches = new ArrayList();
                        hashMap.put(NULL_OBJECT_KEY, vMatches);
                    }
                    vMatches.add(new VerifyMatchValue(PersistenceHelper.getObjectIdentifier(obj)));
                } else if ((matchMap = verifyAttributes(obj, accessSurrogate)) != null) {
                    if (hashMap == null) {
                        hashMap = new HashMap();
                    }
                    Map.Entry entry;
                    for (Iterator entryIter = matchMap.entrySet().iterator(); entryIter.hasNext();) {
                        entry = (Map.Entry) entryIter.next();
                        ArrayList vMatches = (ArrayList) hashMap.get(entry.getKey());
                        if (vMatches == null) {
                            vMatches = new ArrayList();
                            hashMap.put(entry.getKey(), vMatches);
                        }
                        vMatches.add(entry.getValue());
                    }

                }
            }
        }

        return hashMap;
    }

    /**
     * Single-object form: queries by object id without the oid column and compares against the
     * first row. Unlike the collection form, a missing row maps NULL_OBJECT_KEY directly to the
     * ObjectIdentifier, not to a list. It returns null when all attributes match.
     */
    public static Map verifyAttributes(Persistable obj) throws WTException {
        long oid = PersistenceHelper.getObjectIdentifier(obj).getId();
        QuerySpec query = buildVerifySpec(obj.getClass(), new long[] {oid}, 1, false);
        QueryResult result = manager.query(query);
        Map verifyMap = null;
        if (result.size() == 0) {
            verifyMap = new HashMap();
            verifyMap.put(NULL_OBJECT_KEY, PersistenceHelper.getObjectIdentifier(obj));
        } else {
            Object arr[] = (Object[]) result.nextElement();
            verifyMap = verifyAttributes(obj, (Persistable) arr[0]);
        }
        if (VERIFY_LOGGER.isInfoEnabled()) {
            VERIFY_LOGGER.info((new StringBuilder()).append("verifyAttributes(): object=").append(obj)
                    .append(" verifyMap=").append(verifyMap).toString());
        }
        return verifyMap;
    }

    /**
     * Compares the attributes named in the class's surrogate attribute table. It returns null when
     * all match, otherwise a map of attribute key to VerifyMatchValue, each tagged with an object
     * identifier.
     */
    public static Map verifyAttributes(Persistable userData, Persistable accessSurrogate) throws WTException {
        Hashtable attrTable = AccessControlHelper.manager.getSurrogateAttributes(userData.getClass());
        VerificationMap userMap = new VerificationMap(userData);
        VerificationMap surMap = new VerificationMap(accessSurrogate);
        // Only an exact SURROGATE_CLASS instance uses the table's keys as its attribute names; any
        // other surrogate class is read under the same names as the object.
        boolean useKeys = accessSurrogate.getClass().equals(AccessControlHelper.SURROGATE_CLASS);
        Map diffMap = userMap.isMatch(surMap, attrTable, useKeys);
        // The identifier is the user object's when the surrogate is an exact SURROGATE_CLASS
        // instance, and otherwise the surrogate's.
        if (diffMap != null) {
            for (Iterator iter = diffMap.values().iterator(); iter.hasNext(); ((VerifyMatchValue) iter.next())
                    .setObjectIdentifier(PersistenceHelper.getObjectIdentifier(useKeys ? userData : accessSurrogate))) {
            }
        }
        return diffMap;
    }

    /**
     * Runs the link-role query and collects its rows into a new list.
     */
    public static WTList expandToOtherSideObjectList(Object source, String role, Class targetClass) throws WTException {
        QuerySpec query =
                buildLinkRoleQuerySpec(source, role, targetClass);
        WTArrayList result = new WTArrayList();
        manager.query(query, result);
        return result;
    }

    /**
     * targetClass is the link class. The query selects the classname and key of the role named
     * role, from link rows whose opposite role joins to sourceKey. An unsupported reference type
     * for the role throws InvalidRoleException.
     */
    public static QuerySpec buildLinkRoleQuerySpec(Object sourceKey, String role, Class targetClass)
            throws WTException {
        QuerySpec query = new QuerySpec();
        int links[] = {query.appendClassList(targetClass, false)};
        LinkInfo lInfo =
                (LinkInfo) WTIntrospector.getLinkInfo(targetClass);
        // When role is A, the A columns are selected and the join uses role B, and the other way
        // round.
        boolean useA = lInfo.isRoleA(role);
        Class refClass = DatastoreAssociationUtilities.getReferenceType(lInfo, role);
        int refType = 0;
        ClassAttribute idAttr = new ClassAttribute(targetClass, useA ? "roleAObjectRef.key.id"
                : "roleBObjectRef.key.id");
        // Object references are keyed by object id.
        if ((ObjectReference.class).isAssignableFrom(refClass)) {
            idAttr = new ClassAttribute(targetClass, useA ? "roleAObjectRef.key.id"
                    : "roleBObjectRef.key.id");
            refType = 1;
        } else if ((VersionReference.class).isAssignableFrom(refClass)) {
            idAttr = new ClassAttribute(targetClass, useA ? "roleAObjectRef.key.branchId"
                    : "roleBObjectRef.key.branchId");
            refType = 2;
        } else {
            // Any other reference type has no key column to select.
            Object conRef[] = {role, targetClass.getName(), refClass};
            throw new InvalidRoleException(null, "wt.fc.fcResource", fcResource.INVALID_ROLE_REFERENCE_TYPE, conRef);
        }
        query.appendSelect(
                new ClassAttribute(targetClass, useA ? "roleAObjectRef.key.classname"
                        : "roleBObjectRef.key.classname"),
                links, false);
        query.appendSelect(idAttr, links, false);
        RoleDescriptor targetRole = useA ? lInfo.getRoleB() : lInfo.getRoleA();
        // The join is placed on the opposite role, so links are found by their source side.
        query.appendCondition(new SourceIdJoinCondition(links[0], targetRole.getName(), sourceKey));
        return query;
    }

    /**
     * Builds a query on objClass's own table that returns the surrogate columns as item 0 and,
     * when getOid is set, the object id as item 1. refType 2 selects by branch id and keeps only
     * the latest iteration; any other value selects by object id.
     */
    private static QuerySpec buildVerifySpec(Class objClass, long ids[], int refType, boolean getOid)
            throws WTException {
        QuerySpec qSpec = new QuerySpec();
        ClassTableExpression objTable = new ClassTableExpression(objClass);
        // Excluding descendants keeps rows of subclasses out, because the collection form already
        // runs one query per concrete class.
        objTable.setDescendantsIncluded(false);
        int objIdx = qSpec.appendFrom(objTable);
        int tableArray[] = {objIdx};
        // The surrogate column builder is added before the optional id select, which keeps the
        // surrogate at index 0 of each row.
        ColumnAccessControlItemBuilder colItem = new ColumnAccessControlItemBuilder(AccessControlHelper.SURROGATE_CLASS, objIdx);
        colItem.setReturnItem(true);
        qSpec.getResultBuilder().addItemBuilder(colItem);
        if (getOid) {
            qSpec.appendSelect(new ClassAttribute(objClass, "thePersistInfo.theObjectIdentifier.id"), tableArray, false);
        }
        ClassAttribute attribute = new ClassAttribute(objClass, refType != 2 ? "thePersistInfo.theObjectIdentifier.id" : "iterationInfo.branchId");
        String operator = null;
        RelationalExpression valueExpr = null;
        // One id gives "= 42"; several, such as {1,2,3}, give "IN (1,2,3)".
        if (ids.length == 1) {
            valueExpr = new ConstantExpression(new Long(ids[0]));
            operator = "=";
        } else
        {
            valueExpr = new ArrayExpression(ids);
            operator = "IN";
        }
        qSpec.appendWhere(new SearchCondition(attribute, operator, valueExpr), tableArray);
        // A branch spans several iterations, so the latest flag narrows each branch to its latest
        // iteration.
        if (refType == 2) {
            qSpec.appendAnd();
            qSpec.appendWhere(new SearchCondition(objClass, "iterationInfo.latest", "TRUE"), tableArray);
        }
        return qSpec;
    }

    /**
     * Runs one CRUD call in a new transaction. Stamp maps are published in the transaction's local
     * map under the AbstractPersistableList keys so the persistence layer can read them while this
     * call runs.
     */
    private static void doOperation(WTCollection collection, Map createStampMap, Map modifyStampMap, CrudOperation op) throws WTException {
        Transaction trx = new Transaction();
        try {
            trx.start();
            // The maps must be put into the local map after start and before the manager call, so
            // that they are in place while the call runs.
            Map localMap = trx.getLocalMap();
            if (createStampMap != null) {
                localMap.put(AbstractPersistableList.CREATE_STAMP_MAP_KEY, createStampMap);
            }
            if (modifyStampMap != null) {
                localMap.put(AbstractPersistableList.MODIFY_STAMP_MAP_KEY, modifyStampMap);
            }
            // STORE and MODIFY go through PersistenceHelper.manager, while INSERT and UPDATE call
            // this class's server manager directly.
            switch (op) {
            case STORE:
                PersistenceHelper.manager.store(collection);
                break;

            case INSERT:
                manager.insert(collection);
                break;

            case MODIFY:
                PersistenceHelper.manager.modify(collection);
                break;

            case UPDATE:
                manager.update(collection);
                break;
            }
            // Clearing trx after commit is what stops the finally block from rolling back a
            // committed transaction.
            trx.commit();
            trx = null;
        } finally {
            // Any exception or error thrown before commit leaves trx set, so the transaction is
            // rolled back and the exception still propagates.
            if (trx != null) {
                trx.rollback();
            }
        }
    }
    /**
     * Flattens an object into a map of attribute name to value by collecting what it writes, so
     * two objects can be compared attribute by attribute in isMatch.
     */
    static class VerificationMap extends AbstractPersistenceMap {

        /**
         * Reading is not supported: this always returns null.
         */
        public ObjectMappable readObject(String attName, ObjectMappable obj, Class concreteClass, boolean required)
                throws SQLException, DatastoreException {
            return null;
        }

        /**
         * Writes a nested object's attributes under "outer.inner" names. A required but null
         * object is first built with its no-argument constructor, so its default values are still
         * recorded. A null that is not required is stored as the NULL sentinel.
         */
        public void writeObject(String attName, ObjectMappable obj, Class concreteClass, boolean required)
                throws SQLException, DatastoreException {
            if (PersistenceServerHelper.VERIFY_LOGGER.isTraceEnabled()) {
                PersistenceServerHelper.VERIFY_LOGGER
                        .trace((new StringBuilder()).append("writeObject(): attribute=").append(attName)
                                .append(" obj=").append(obj == null ? "null" : "<notNull>").append(" concreteClass=")
                                .append(concreteClass.toString()).append(" isRequired=").append(required).toString());
            }
            // Reflection failures while building the instance are wrapped in DatastoreException,
            // the type this method declares.
            if (obj == null && required) {
                  if(PersistenceServerHelper.VERIFY_LOGGER.isTraceEnabled())
                        PersistenceServerHelper.VERIFY_LOGGER.trace( "writeObject() constructing new instance");
              try
              {
                  obj = (ObjectMappable)concreteClass.newInstance();
              }
              catch(InstantiationException ie)
              {
                  throw new DatastoreException(ie);
              }
              catch(IllegalAccessException ie)
              {
                  throw new DatastoreException(ie);
              }
            }
            // The sentinel keeps a null nested object as a present entry. Since Object.equals
            // compares by identity, two sentinels match each other but not a real value.
            if (obj == null) {
                putAttribute(attName, NULL);
                return;
            } else {
                // The prefix is swapped in while the nested object writes and restored afterwards,
                // so sibling attributes keep the outer name.
                String pre = nestedPrefix;
                nestedPrefix = getFullName(attName);
                obj.writeExternal(this);
                nestedPrefix = pre;
                return;
            }
        }
        /**
         * Stores a Java-serialized byte copy, so objects without a useful equals can still be
         * compared byte by byte in isMatch.
         */
        public void setObject(String attName, Object obj) {
            try {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
                objOut.writeObject(obj);
                putAttribute(attName, byteOut.toByteArray());
            } catch (IOException ex) {
                putAttribute(attName, obj);
            }
        }
        /**
         * Small objects take the same serialized-bytes path as setObject.
         */
        public void setSmallObject(String attName, Serializable obj) {
            setObject(attName, obj);
        }

        /**
         * The inline class name is ignored; only the serialized object is recorded.
         */
        public void setInlineObject(String attName, String inlineClassName, Serializable inlineObject)
                throws SQLException, DatastoreException {
            setObject(attName, inlineObject);
        }

        /**
         * The prefix starts as null, so top-level attributes keep their plain names.
         */
        public VerificationMap(ObjectMappable userData) throws WTException {
            super(userData);
            nestedPrefix = null;
        }

        /**
         * Each table entry gives this map's attribute name as its value. The other map is read
         * under the entry's key when useKeys is set, or under the same name otherwise. Mismatches
         * are returned as attribute name to VerifyMatchValue(this value, other value), or null
         * when all attributes match.
         */
        public Map isMatch(VerificationMap accessSurrogate, Map attrTable, boolean useKeys) {
            HashMap diffMap = null;
            for (Iterator attrIter = attrTable.entrySet().iterator(); attrIter.hasNext();) {
                Map.Entry entry = (Map.Entry) attrIter.next();
                Object attrKey = entry.getValue();
                Object otherKey = useKeys ? ((Object) (entry.getKey())) : ((Object) (attrKey));
                Object attrData = getAttributeMap().get(((Object) (attrKey)));
                Object otherData = accessSurrogate.getAttributeMap().get(otherKey);
                boolean match = false;
                // Null on both sides matches, and so does null against a numeric zero, so Long 0
                // on one side and a missing value on the other count as equal.
                if (attrData == null && otherData == null || otherData == null
                        && (attrData instanceof Number) && ((Number) attrData).longValue() == 0L || attrData == null
                        && (otherData instanceof Number) && ((Number) otherData).longValue() == 0L) {
                    match = true;
                } else if (attrData != null && otherData != null) {
                    // Byte arrays, such as serialized values from setObject, match only if their
                    // lengths and every element are equal.
                    if ((attrData instanceof byte[]) && (otherData instanceof byte[])) {
                        byte memKey[] = (byte[]) attrData;
                        byte _other[] = (byte[]) otherData;
                        int _maxLength = memKey.length;
                        match = _maxLength == _other.length;
                        if (match) {
                            for (int i = 0; i < _maxLength; i++) {
                                if (memKey[i] != _other[i]) {
                                    match = false;
                                    break;
                                }
                            }

                        }
                    } else {
                        // All other pairs, including the NULL sentinel, use the value's own
                        // equals.
                        match = attrData.equals(otherData);
                    }
                } else {
                    match = false;
                }
                if (PersistenceServerHelper.VERIFY_LOGGER.isInfoEnabled()) {
                    PersistenceServerHelper.VERIFY_LOGGER.info((new StringBuilder()).append("isMatch(): attribute=")
                            .append(attrKey).append(" otherAttribute=").append(otherKey).append(" match=")
                            .append(match).append(" value=").append(attrData).append(" otherValue=")
                            .append(otherData).toString());
                }
                // Only mismatches create the map, so a fully matching object yields null rather
                // than an empty map.
                if (!match) {
                    if (diffMap == null) {
                        diffMap = new HashMap();
                    }
                    diffMap.put(attrKey, new VerifyMatchValue(attrData, otherData));
                }
            }

            return diffMap;
        }

        /**
         * For example, with prefix "thePersistInfo" and attName "updateCount" it returns
         * "thePersistInfo.updateCount"; with no prefix it returns attName unchanged.
         */
        protected String getFullName(String attName) {
            String prename = null;
            if (nestedPrefix == null) {
                prename = attName;
            } else {
                StringBuffer ans = new StringBuffer(nestedPrefix);
                ans.append('.').append(attName);
                prename = ans.toString();
            }
            return prename;
        }

        /**
         * Marks an attribute whose object was null, so it stays distinct from an attribute that
         * was never written.
         */
        private static final Object NULL = new Object();
        /**
         * Dotted path of the nested object being written; null at the top level.
         */
        private String nestedPrefix;
    }

    /**
     * Holds one verification result: either only an oid, for an object with no surrogate row, or
     * the object's value and the surrogate's value for a mismatched attribute, with the oid set
     * later.
     */
    public static class VerifyMatchValue {

        public void setObjectIdentifier(ObjectIdentifier theObjectIdentifier) {
            oid = theObjectIdentifier;
        }

        public ObjectIdentifier getObjectIdentifier() {
            return oid;
        }

        public Object getObjectValue() {
            return objectValue;
        }

        public Object getTrustedValue() {
            return trustedValue;
        }

        /**
         * Mismatch form: the oid starts null and is set by verifyAttributes once the two objects
         * are known.
         */
        public VerifyMatchValue(Object attrValue, Object trustData) {
            oid = null;
            objectValue = null;
            trustedValue = null;
            objectValue = attrValue;
            trustedValue = trustData;
        }

        /**
         * Missing-row form: only the identifier is set and both values stay null.
         */
        public VerifyMatchValue(ObjectIdentifier theObjectIdentifier) {
            oid = null;
            objectValue = null;
            trustedValue = null;
            oid = theObjectIdentifier;
        }

        private ObjectIdentifier oid;
        private Object objectValue;
        private Object trustedValue;

        public String toString() {
            StringBuffer ans = new StringBuffer();
            ans.append("{oid=").append(oid);
            ans.append(" objectValue=").append(objectValue);
            ans.append(" trustedValue=").append(trustedValue);
            ans.append("}");
            return ans.toString();
        }
    }

    /**
     * Registered once per key on a savepoint transaction; it merges that transaction's manifest
     * into the outer one when the transaction commits.
     */
    private static class ManifestSavepointTransactionListener implements TransactionListener {

        /**
         * The target manifest is looked up again when commit runs, so it resolves to whatever
         * manifest getGlobalTransactionManifest returns at that moment. The checked exception is
         * wrapped because the listener method cannot throw it.
         */
        public void notifyCommit() {
            try {
                Manifest manifest = (Manifest) map.get(key);
                Manifest manifest1 = PersistenceServerHelper.getGlobalTransactionManifest(key);
                manifest1.addAll(manifest);
            } catch (WTException wte) {
                throw new WTRuntimeException(wte);
            }
        }

        /**
         * Nothing is merged on rollback, so entries added within the rolled-back savepoint do not
         * reach the outer manifest.
         */
        public void notifyRollback() {
        }

        private Map map;
        private Object key;

        /**
         * Keeps the transaction's local map and the manifest key so the commit handler can find
         * the manifest to merge.
         */
        ManifestSavepointTransactionListener(Map map, Object key) {
            this.map = map;
            this.key = key;
        }
    }

}
