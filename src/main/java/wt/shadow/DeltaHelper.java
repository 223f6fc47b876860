/*
 * Compares a current collection of persistable objects against stored shadow baselines and sorts
 * them into NEW, ABSENT, CHANGED and UNCHANGED groups; it also persists new baselines and loads
 * embedded objects linked to baselines. Input references are grouped by class name and resolved in
 * batches of up to DEFAULT_QUERY_LIMIT through a per-class ShadowDelegate into ShadowObjects
 * carrying fresh checksums. Baselines are fetched in one query across a list of context ids,
 * keeping per object the row from the earliest listed context, and the two sets are then compared
 * by set subtraction. The comparison first matches without checksums and then with them, switching
 * both a MethodContext flag and a per-object flag, and restores the context flag afterwards. Two
 * lazily built static caches map shadow class ids to names and back; baseline rows, baseline
 * creation and class filters all depend on them, and updateShadowClassAndIdMaps patches both in
 * place.
 */
package wt.shadow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

import wt.delta.DeltaType;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.PartialResultException;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ac.DefaultServices;
import wt.shadow.delegates.DefaultShadowDelegate;
import wt.shadow.delegates.ShadowDelegate;
import wt.shadowLink.ShadowLink;
import wt.util.WTException;

public class DeltaHelper {

    /** Logger use */
    private static final String        CLASSNAME = DeltaHelper.class.getName();
    private static final Logger        logger    = LogR.getLogger(CLASSNAME);
    private static final String        SHADOWBASELINE_CLASS = "wt.shadow.ShadowBaseline";
    /** cache of shadow class names keyed by shadow class id. */
    private static volatile Map<Long, String> ShadowClassIdToNameMap = null;
    /** cache of shadow class ids keyed by shadow class name. */
    private static volatile Map<String, Long>    ShadowClassNameToIdMap = null;
    /**
     * Batch size for every id or reference IN-list built here. Both convertToShadowObjectSet
     * overloads and getSecondaryShadowObjectSetForChangedPlusUnChangedAlternate split their input
     * in chunks of this size, so 25,000 ids become three queries of 10,000, 10,000 and 5,000.
     */
    private static int DEFAULT_QUERY_LIMIT = 10000;

    /**
     * Returns the shared id-to-name cache, building it from every ShadowClass row on first use.
     * Baseline and link rows store the class as a numeric id, and this map turns that id back into
     * the class name that ShadowObjects carry.
     */
    public static Map<Long, String> getShadowClassIdToNameMap () throws WTException{
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_getShadowClassIdToNameMap")){
            long startTime = System.currentTimeMillis();

            if(logger.isDebugEnabled()) logger.debug("[DeltaHelper.getShadowClassIdToNameMap]");

            // Once built, the cached map is returned for the rest of the JVM's life; classes added
            // later reach it only through updateShadowClassAndIdMaps, not by reloading.
            if(ShadowClassIdToNameMap != null){
                return ShadowClassIdToNameMap;
            }

            QuerySpec query = new QuerySpec(ShadowClass.class);

            QueryResult qr = null;

            // Wrapped as a synchronized map because the published instance is written to later by
            // updateShadowClassAndIdMaps while other threads may be reading it.
            Map<Long, String> shadowClassMap = Collections.synchronizedMap(new HashMap<Long, String>());
            try{


                qr = PersistenceHelper.manager.find((StatementSpec) query);
            } catch (PartialResultException pre){
                // A partial result is turned into a failure, so a cache built from an incomplete
                // class list is never published.
                throw new WTException(pre);
            }
            ShadowClass sc = null;
            if(qr != null) {
                while (qr.hasMoreElements()) {
                    sc = (ShadowClass)qr.nextElement();
                    // The key is the persisted id of the ShadowClass row, which is the value
                    // baseline rows hold in their ShadowClass column.
                    shadowClassMap.put(sc.getPersistInfo().getObjectIdentifier().getId(), sc.getShadowClassName());
                }
            }

            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            if (logger.isDebugEnabled()) logger.debug("[DeltaHelper.getShadowClassIdToNameMap]"+" shadowClassMap::"+shadowClassMap+
                    "size of ShadowClassMap: "+shadowClassMap.size()+" , Time spent = "+duration);

            // The field is set only after the map is fully filled, so readers of the volatile
            // field see either null or a complete map.
            ShadowClassIdToNameMap = shadowClassMap;

            return ShadowClassIdToNameMap;
        }
    }

    /**
     * Returns the name-to-id cache, built by inverting the id-to-name cache (loading that first if
     * needed). After creation the two maps are separate objects, which is why
     * updateShadowClassAndIdMaps writes to both.
     */
    public static Map<String, Long> getShadowClassNameToIdMap () throws WTException{
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_getShadowClassNameToIdMap")){
            long startTime = System.currentTimeMillis();

            if(logger.isDebugEnabled()) logger.debug("[DeltaHelper.getShadowClassNameToIdMap]");

            if(ShadowClassNameToIdMap == null){
                // If two ids carried the same class name, the inverted map keeps whichever id the
                // iteration reaches last.
                ShadowClassNameToIdMap = Collections.synchronizedMap(invert(getShadowClassIdToNameMap()));
            }

            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            if (logger.isDebugEnabled()) logger.debug("[DeltaHelper.getShadowClassNameToIdMap]"+" ShadowClassNameToIdMap::"+ShadowClassNameToIdMap+
                    "size of ShadowClassMap: "+ShadowClassNameToIdMap.size()+" , Time spent = "+duration);

            return ShadowClassNameToIdMap;
        }
    }

    /**
     * Simplest diff entry point: checks that context and collection are non-null and passes null
     * for every option, so only this context's baselines are read, no class filter is applied, the
     * role filter falls back to roles 1 or 3, and no matched baselines are reported back.
     */
    public static HashMap<DeltaType, WTCollection> computeShadowDiff (ShadowContext shadowContext,
                                                                     ShadowTarget shadowTarget, WTHashSet collection)
            throws WTException
    {
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_computeShadowDiff_1")){
            //delegate to other
            ArrayList<Long> shadowContextIds = null;
            Set<String> classNames = null;
            ShadowObjectRole objRole = null;
            Map<ObjectReference, ShadowObject> createdBaselines = null;


            // The target may be null; it only narrows the baseline query and decides whether an
            // ABSENT group is produced.
            if(shadowContext == null || collection == null){
                throw new WTException("Either shadowContext or passed objectsCollection is null.");
            }

            return computeShadowDiff(shadowContext, shadowTarget, collection,
                    shadowContextIds, classNames, objRole, createdBaselines);
        }
    }

    /**
     * Same diff as the full overload, without collecting the per-object list of accepted context
     * ids.
     */
    public static HashMap<DeltaType, WTCollection> computeShadowDiff(ShadowContext context,
                                                                    ShadowTarget target, WTHashSet set, ArrayList<Long> shadowContextIds,
                                                                    Set< String > filterGivenClassNames, ShadowObjectRole role,
                                                                    Map<ObjectReference, ShadowObject> createdBaselines) throws WTException{
        return computeShadowDiff(context, target, set,
                shadowContextIds, filterGivenClassNames, role, createdBaselines, null);
    }

    /**
     * Full diff pipeline: resolves the input references to ShadowObjects with fresh checksums,
     * loads the winning baseline per object across the given contexts, and hands both sets to
     * computeDeltaForInMemorySets with checksum comparison on.
     */
    public static HashMap<DeltaType, WTCollection> computeShadowDiff(ShadowContext context,
                                                                    ShadowTarget target, WTHashSet set, ArrayList<Long> shadowContextIds,
                                                                    Set< String > filterGivenClassNames, ShadowObjectRole role,
                                                                    Map<ObjectReference, ShadowObject> createdBaselines, HashMap<ShadowObject, ArrayList<Long>> contextIdsByObjectRef) throws WTException {
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_computeShadowDiff_2")){
            long startTime = System.currentTimeMillis();

            if (logger.isDebugEnabled()) {
                logger.debug("[DeltaHelper.computeShadowDiff]");
            }

            // References are grouped by class name and resolved through each class's delegate; a
            // reference for which the delegate returns nothing simply does not appear in the
            // current set.
            Set<ShadowObject> currentSet = DeltaHelper.convertToShadowObjectSet(set, DeltaHelper.convertToClassNameToIdListMap(set));

            // When no list is given it becomes just this context's id; the same list then drives
            // the baseline query, the precedence between contexts and the ABSENT lookups. A
            // caller-supplied list is used as is, without adding this context.
            if(shadowContextIds == null){
                shadowContextIds = new ArrayList<>();
                //add default context id which will be used in further calls.
                shadowContextIds.add(context.getPersistInfo().getObjectIdentifier().getId());
            }

            // The returned set is the key view of the fetch method's internal map, and the
            // comparison below shrinks it in place.
            Set<ShadowObject> lastestBaselineSet = getShadowBaselinesPickingLatestFromRelatedParentContexts(target, shadowContextIds, filterGivenClassNames, role, contextIdsByObjectRef);

            // With ignoreChecksum false, matched objects are split into CHANGED and UNCHANGED by
            // checksum, and createdBaselines, when given, receives every baseline object that
            // matched a current object.
            HashMap<DeltaType, WTCollection> deltaCollection = computeDeltaForInMemorySets(currentSet, lastestBaselineSet, shadowContextIds, target, createdBaselines, false);

            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            if (logger.isDebugEnabled()) logger.debug("[DeltaHelper.computeShadowDiff]"
                    + " , Time spent = "+duration);
            return deltaCollection;
        }
    }


    /**
     * Classifies two in-memory sets of ShadowObjects by set subtraction. The baseline set passed
     * in is modified: on the full path it ends up holding only the UNCHANGED baseline objects.
     * Example: baseline {A,B,C} and current {B,C,D}, where B and C match without checksums and
     * only C's checksum differs, gives ABSENT {A}, NEW {D}, CHANGED {C}, UNCHANGED {B}.
     */
    public static HashMap<DeltaType, WTCollection> computeDeltaForInMemorySets(Set<ShadowObject> currentSet, Set<ShadowObject> lastestBaselineSet, ArrayList<Long> shadowContextIds, ShadowTarget target, Map<ObjectReference, ShadowObject> createdBaselines, boolean ignoreChecksum) throws WTException{
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_computeDeltaForInMemorySets")){
            HashMap<DeltaType, WTCollection> deltaCollection = new HashMap<>();

            //if no baseline exists mark all as new
            if(lastestBaselineSet == null || (lastestBaselineSet != null && lastestBaselineSet.size() == 0)){
                //since no baselines exists put all in current set as new.
                if(currentSet != null){
                    // With no baselines, everything current is NEW and no other key is put; with a
                    // null current set as well, the returned map is empty. Callers must cope with
                    // missing keys.
                    deltaCollection.put(DeltaType.NEW, convertToWTHashSet(currentSet));
                }
                // Returning here leaves the MethodContext flag and per-object flags untouched.
                return deltaCollection;
            }
            else if(currentSet == null || (currentSet != null && currentSet.size() == 0)){
                //if the current set is null , then return everything from baseline as absent
                if(lastestBaselineSet != null){
                    // With nothing current, every baseline object is ABSENT, as ShadowBaseline
                    // references; this branch does not require target or context ids, unlike the
                    // general path.
                    deltaCollection.put(DeltaType.ABSENT, convertToAbsentWTHashSet(lastestBaselineSet , target , shadowContextIds));
                }
                return deltaCollection;
            }

            // The previous flag value (or null if the key was unset) is kept so
            // cleanupMethodContext can put back exactly what was there.
            Boolean originalChecksumIncludeFlag = (MethodContext.getContext().get("INCLUDECHECKSUMINEQUALS") != null) ? (Boolean)MethodContext.getContext().get("INCLUDECHECKSUMINEQUALS") : null;
            //set the context flag to false so we don't include checksums in the equals methods..
            //we will set the context flag = true when we actually do checksum comparisons
            MethodContext.getContext().put("INCLUDECHECKSUMINEQUALS", false);

            //first subtract the two sets so we're left with absent items. (can be done without checksums)
            Set <ShadowObject> absentSet = new HashSet<ShadowObject>(lastestBaselineSet);
            if(currentSet != null){
                // An object counts as absent when no current object equals it while the context
                // flag is false; this step runs before any checksum flag is turned on.
                absentSet.removeAll(currentSet);
            }

            // only create ABSENT set if the dependencies are set
            if (null != target && null != shadowContextIds) {
                // ABSENT holds references to ShadowBaseline rows rather than to the original
                // objects. With a null target, as the simple computeShadowDiff entry allows, no
                // ABSENT key is put at all.
                deltaCollection.put(DeltaType.ABSENT, convertToAbsentWTHashSet(absentSet , target , shadowContextIds));
            }

            if(currentSet != null){
                //next subtract the two sets so we're left with new items.
                Set<ShadowObject> newObjs = new HashSet<ShadowObject>(currentSet);
                // NEW is what is current and matches no baseline; it is converted to references of
                // the original class and id.
                newObjs.removeAll(lastestBaselineSet);
                // The NEW key is put even when the set is empty, so on this path the map holds an
                // empty collection rather than a missing key.
                deltaCollection.put(DeltaType.NEW, convertToWTHashSet(newObjs));
            }

            //now subtract the two sets so we're left with unchanged items

            lastestBaselineSet.removeAll(absentSet);

            // After the in-place removal of absent objects, the baseline set holds only objects
            // that matched a current object; this copy becomes the CHANGED candidates, and the
            // original later becomes UNCHANGED.
            Set <ShadowObject> unchangedSet = new HashSet<ShadowObject>(lastestBaselineSet);

            //if true the per-object checksum flags are left untouched
            if (!ignoreChecksum) {
                //only include checksum if we need calculate changed & unchanged
                if(currentSet != null){
                    // Current objects get the per-object checksum flag so the second subtraction
                    // compares checksums as well as identity.
                    Iterator<?> itr = currentSet.iterator();
                    while(itr.hasNext()) {
                        StandardShadowObject po = (StandardShadowObject)itr.next();
                        //Set this to include checksum in equals() for proper comparison.
                        po.setIncludeChecksumInEquals(true);
                    }
                }

                //Set both current and baseline objects to include checksum in the comparison
                Iterator<?> itr = unchangedSet.iterator();
                while(itr.hasNext()) {
                    // Every cast here assumes the set holds StandardShadowObject instances; the
                    // baseline fetch builds only those.
                    StandardShadowObject po = (StandardShadowObject)itr.next();
                    po.setIncludeChecksumInEquals(true);
                    if(createdBaselines != null){
                        // The key is built from the baseline object's class name and object id, so
                        // a caller can look it up by the tracked object's reference; an existing
                        // entry for the same key is replaced.
                        ObjectReference key = DeltaHelper.buildObjectReference(po.getClassType(), po.getID());
                        createdBaselines.put(key, po);
                    }
                }

            }
            // The context flag goes on whether or not per-object flags were set; with
            // ignoreChecksum true only this context flag drives the second comparison.
            MethodContext.getContext().put("INCLUDECHECKSUMINEQUALS", true);

            if(currentSet != null){
                //now we don't need anything in the absent set to determine changed and unchanged
                unchangedSet.removeAll( currentSet);
                //What's left is changed; set the HashSet in the map
                deltaCollection.put(DeltaType.CHANGED, convertToWTHashSet(unchangedSet));
            }

            if (!ignoreChecksum) {
                //Now that we've done the comparisons - reset the includeChecksumInEquals flag
                Iterator<?> itr = unchangedSet.iterator();
                // Flags are reset to false, not to any value they held before the call.
                while(itr.hasNext()) {
                    StandardShadowObject po = (StandardShadowObject)itr.next();
                    po.setIncludeChecksumInEquals(false);
                }
                //Only bother to reset current objects if we changed it earlier
                if(currentSet != null){
                    // Reuses the same iterator variable for the current set after the changed set
                    // has been walked.
                    itr = currentSet.iterator();
                    while(itr.hasNext()) {
                        StandardShadowObject po = (StandardShadowObject)itr.next();
                        po.setIncludeChecksumInEquals(false);
                    }
                }
            }

            //remove all changed objects from the unchanged collection as whatever is left is unchanged
            lastestBaselineSet.removeAll( unchangedSet);

            //what is left is unchanged
            deltaCollection.put(DeltaType.UNCHANGED, convertToWTHashSet(lastestBaselineSet));

            //reset the context flag to it's original value.
            cleanupMethodContext(originalChecksumIncludeFlag);

            // The context flag is restored only on this path; the two early returns never changed
            // it.
            return deltaCollection;
        }
    }

    /**
     * Puts back the flag value saved before the comparison, or removes the key when there was
     * none, so later code sees an unset key rather than a false value.
     */
    private static void cleanupMethodContext(Boolean originalChecksumIncludeFlag) {
        if(originalChecksumIncludeFlag != null){
            MethodContext.getContext().put("INCLUDECHECKSUMINEQUALS", originalChecksumIncludeFlag);
        }
        else{
            MethodContext.getContext().remove("INCLUDECHECKSUMINEQUALS");
        }
    }

    /**
     * Groups references by the name of their referenced class into sets of numeric object ids.
     * Null entries are skipped and repeated ids collapse. Example: references P:1, P:2, D:7 give
     * {P:{1,2}, D:{7}}. The collection itself must be non-null.
     */
    public static HashMap<String, HashSet<Long>> convertToClassNameToIdListMap(WTHashSet objectsCollection) {
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_convertToClassNameToIdListMap")){
            if (logger.isDebugEnabled()) logger.debug("IN [DeltaHelper.convertToClassNameToIdListMap]");

            HashMap<String, HashSet<Long>> classToDataMap = new HashMap<>();
            HashSet<Long> listOfIds = null;
            Iterator<?> itr = objectsCollection.iterator();
            while(itr.hasNext()){
                ObjectReference obj = (ObjectReference)itr.next();
                if(obj != null){
                    String className = obj.getReferencedClass().getName();
                    if(classToDataMap.containsKey(className)){
                        listOfIds = classToDataMap.get(className);
                        if(listOfIds != null){
                            listOfIds.add(obj.getObjectId().getId());
                        }
                        // Puts back the same set instance already stored under this key, so the
                        // map is unchanged by this call.
                        classToDataMap.put(className, listOfIds);
                    }
                    else{
                        listOfIds = new HashSet<Long>();
                        listOfIds.add(obj.getObjectId().getId());
                        classToDataMap.put(className, listOfIds);
                    }
                }
            }

            if (logger.isDebugEnabled()) logger.debug("OUT [DeltaHelper.convertToClassNameToIdListMap]");

            return classToDataMap;

        }
    }

    /**
     * Resolves each class's ids into ShadowObjects by calling the class's delegate in batches and
     * merging all results into one set. Only the map argument is read. Any exception from a batch,
     * including delegate failures, is printed and rethrown as a WTException, so no partial set is
     * returned.
     */
    public static Set<ShadowObject> convertToShadowObjectSet(WTHashSet objectsCollection, HashMap<String, HashSet<Long>> classToDataMap) throws WTException{
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_convertToShadowObjectSet")){
            if (logger.isDebugEnabled()) logger.debug("IN [DeltaHelper.convertToShadowObjectSet]");
            long cll=System.currentTimeMillis();
            long timeStartedIn = System.currentTimeMillis();
            Set<ShadowObject> shadowObjects = new HashSet<ShadowObject>();
            Iterator<String> itr = classToDataMap.keySet().iterator();
            while(itr.hasNext()){
                try{
                    String s = itr.next();
                    HashSet<Long> setOfIds = classToDataMap.get(s);
                    Iterator<Long> s1 = setOfIds.iterator();

                    //query in batches of at most DEFAULT_QUERY_LIMIT ids
                    while(s1.hasNext()){
                        // Each pass takes up to DEFAULT_QUERY_LIMIT ids from the shared iterator,
                        // so ids are never revisited; 10,001 ids give batches of 10,000 and 1.
                        int count = 0;
                        HashSet<Long> tempSet = new HashSet<Long>();
                        while(s1.hasNext() && count < DEFAULT_QUERY_LIMIT){
                            Long lg = s1.next();
                            tempSet.add(lg);
                            count++;
                        }

                        long durationLoopStarter = System.currentTimeMillis();
                        // Results of all batches and classes go into one HashSet, so objects that
                        // are equal under ShadowObject equality collapse to one entry.
                        Set<ShadowObject> tempObjects = queryFeshnessAndBuildShadowObjectset(tempSet, s);
                        if(tempObjects != null){
                            shadowObjects.addAll(tempObjects);
                        }
                        long durationLoopEnder = System.currentTimeMillis();
                        if(logger.isDebugEnabled()) logger.debug(" convertToShadowObjectSet, timetaken::"+((durationLoopEnder - durationLoopStarter)));
                    }

                }
                catch(Exception exp){
                    exp.printStackTrace();
                    throw new WTException(exp);
                }
            }
            if(logger.isDebugEnabled()) {
                logger.debug("OUT [DeltaHelper.convertToShadowObjectSet shadowObjects size ::"+shadowObjects.size());
            }
            return shadowObjects;
        }
    }

    /**
     * Finds the ShadowDelegate registered for the class name, falling back to
     * DefaultShadowDelegate when none is found, and keeps only the values of the
     * reference-to-object map it returns. A null id set yields null, which callers skip.
     */
    private static Set<ShadowObject> queryFeshnessAndBuildShadowObjectset(HashSet<Long> oneToOneHashSet, String className) throws Exception{
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_queryFeshnessAndBuildShadowObjectset")){
            if(oneToOneHashSet == null) return null;

            Set<ShadowObject> shadowObjects = null;
            ShadowDelegate del = (ShadowDelegate) DefaultServices.getService(null, ShadowDelegate.class, className);

            if (del == null) del = new DefaultShadowDelegate();

            shadowObjects = new HashSet<ShadowObject>();
            HashMap<ObjectReference, ShadowObject> freshShadowObjects = del.computeFreshnessNumber(oneToOneHashSet , className);
            if(freshShadowObjects != null){
                shadowObjects.addAll(freshShadowObjects.values());
            }
            return shadowObjects;
        }
    }

    /**
     * Follows the context-to-context links upwards and collects the ids of all parent contexts.
     */
    public static ArrayList<Long> getParentContextsId(ShadowContext shadowContext) throws WTException{
        // Walks the context-to-context links upwards: each step reads the roleB id of the first
        // link whose roleA is the current context, appends it and continues from there until no
        // link is found. The starting context is not included; for C1 linked to C2 linked to C3,
        // the result is [C2, C3]. Only the first row of each step is followed.
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_getParentContextsId")){
            ArrayList<Long> listOfContextId = new ArrayList<Long>();
            long currentShadowContextId = shadowContext.getPersistInfo().getObjectIdentifier().getId();
            QueryResult queryResults=null;
            try {
                queryResults= getroleBContextIdFrmContextToContextLink(currentShadowContextId);
                while(queryResults!=null && queryResults.getEnumeration().hasMoreElements()){
                    Object[] obj = (Object[]) queryResults.getEnumeration().nextElement();
                    // The single selected column is read through Number, so any numeric boxing the
                    // database returns is accepted.
                    currentShadowContextId = ((Number) obj[0]).longValue();
                    listOfContextId.add(currentShadowContextId);
                    queryResults= getroleBContextIdFrmContextToContextLink(currentShadowContextId);
                }
            } catch (WTException e) {
                e.printStackTrace();
                // A WTException from a step is printed and wrapped in a new WTException.
                throw new WTException(e);
            }
            return listOfContextId;
        }
    }

    /**
     * Selects only the roleB id column of ShadowContextToContextLink rows whose roleA id equals
     * the given context id; each result row is a one-element Object array.
     */
    static QueryResult getroleBContextIdFrmContextToContextLink(long roleAContextId) throws WTException{
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_getroleBContextIdFrmContextToContextLink")){
            QuerySpec query= new QuerySpec();
            int classIndex=0;
            QueryResult qr = null;
            try {
                classIndex = query.appendClassList(ShadowContextToContextLink.class, false);
                query.appendSelect(new ClassAttribute(ShadowContextToContextLink.class ,"roleBObjectRef.key.id"), classIndex, false);
                query.appendWhere(new SearchCondition(ShadowContextToContextLink.class , "roleAObjectRef.key.id", SearchCondition.EQUAL, roleAContextId));
                qr=PersistenceHelper.manager.find((StatementSpec)query);
            } catch (Exception e) {
                e.printStackTrace();
                throw new WTException(e);
            }
            return qr;
        }
    }

    /**
     * @param shadowTarget needed to query latest shadow baseline
     */
    public static Set<ShadowObject> getShadowBaselinesPickingLatestFromRelatedParentContexts(
            ShadowTarget shadowTarget, ArrayList<Long> shadowContextIds, Set<String> classNames, ShadowObjectRole role) throws WTException
    {
        // Same fetch without recording per-object context ids.
        return getShadowBaselinesPickingLatestFromRelatedParentContexts(shadowTarget, shadowContextIds, classNames, role, null);
    }

    /**
     * Loads baseline rows for the target, contexts, role and classes in one query and keeps one
     * StandardShadowObject per tracked object, choosing the row whose context appears earliest in
     * shadowContextIds. Returns the key view of the internal map, so removals from it act on that
     * map only. When contextIdsByObjectRef is given, it records for each object every context id
     * that was accepted for it, in order.
     */
    public static Set<ShadowObject> getShadowBaselinesPickingLatestFromRelatedParentContexts(
            ShadowTarget shadowTarget, ArrayList<Long> shadowContextIds, Set<String> classNames,
            ShadowObjectRole role, HashMap<ShadowObject, ArrayList<Long>> contextIdsByObjectRef) throws WTException{

        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_getShadowBaselinesPickingLatestFromRelatedParentContexts")){

            if(logger.isDebugEnabled()) logger.debug("IN [DeltaHelper.getShadowBaselinesPickingLatestFromRelatedParentContexts]"+" shadowContext="+ shadowContextIds.toString()+" shadowTarget="+shadowTarget);

            HashMap<ShadowObject, Long> shadowBaselineMap = new HashMap<ShadowObject, Long>();
            QueryResult queryResult = null;
            QuerySpec query;

            try {
                query = createSpecToFetchBaselineFromGivenTargestAndListOfContexts(shadowTarget, shadowContextIds, classNames, role);
                queryResult = PersistenceHelper.manager.find((StatementSpec)query);
                if(logger.isDebugEnabled()) logger.debug("[DeltaHelper.getShadowBaselinesPickingLatestFromRelatedParentContexts] query execution end with result size"+queryResult.size());
                if(queryResult !=null && queryResult.size()>0){
                    long objectRefId;
                    long firstShadowContext;
                    Object[] obj;
                    String shadowClassType;
                    StandardShadowObject stdShadowObject;
                    long primaryKey;
                    long shadowContextId;
                    long newUpdateCount;
                    while(queryResult.hasMoreElements()){
                        obj = (Object[])queryResult.nextElement();
                        // Column positions follow the select order built by
                        // createSpecToFetchBaselineFromGivenTargestAndListOfContexts: object id,
                        // shadow class id, checksum, context id, baseline id. Each value is parsed
                        // from its text form so any numeric type works.
                        objectRefId = Long.parseLong(obj[0].toString());
                        // The stored class id is turned into a class name through the cache; an id
                        // not in the cache gives a null class type.
                        shadowClassType = getShadowClassIdToNameMap().get(new Long(obj[1].toString()));
                        newUpdateCount = Long.parseLong(obj[2].toString());
                        shadowContextId = Long.parseLong(obj[3].toString());
                        primaryKey = Long.parseLong(obj[4].toString());

                        // The checksum column fills both the update-count and checksum arguments;
                        // the baseline's own persisted id becomes the primary key used later for
                        // ABSENT references.
                        stdShadowObject = new StandardShadowObject(shadowClassType, objectRefId, newUpdateCount, newUpdateCount, primaryKey);
                        if(shadowBaselineMap.containsKey(stdShadowObject)){
                            //Here we are comparing context id to know who is the latest
                            int oldShadowContextIndex = shadowContextIds.indexOf(shadowBaselineMap.get(stdShadowObject));
                            // Lower index means higher precedence. With ids [10, 20, 30], a stored
                            // row from context 30 (index 2) is replaced by a row from 10 (index
                            // 0). An empty list means no context filter, every index is -1, and
                            // the first row read is kept.
                            firstShadowContext = shadowContextIds.indexOf(shadowContextId);
                            if(firstShadowContext < oldShadowContextIndex){
                                // Removing first matters: put on an existing key keeps the old key
                                // object and only swaps the value, while remove then put makes
                                // this row's object, with its own baseline id and checksum, the
                                // key.
                                shadowBaselineMap.remove(stdShadowObject);
                                shadowBaselineMap.put(stdShadowObject, shadowContextId);
                                if(contextIdsByObjectRef != null) {
                                    ArrayList<Long> contextIds = contextIdsByObjectRef.get(stdShadowObject);
                                    if(contextIds == null) {
                                        contextIds = new ArrayList<Long>();
                                    }
                                    // The list grows by one entry each time a context wins, so its
                                    // last element is the context whose row is finally kept.
                                    contextIds.add(shadowContextId);
                                    contextIdsByObjectRef.put(stdShadowObject, contextIds);
                                }
                            }
                        }
                        else{
                            // First row seen for this object; later rows only replace it when
                            // their context ranks earlier.
                            shadowBaselineMap.put(stdShadowObject, shadowContextId);
                            if(contextIdsByObjectRef != null) {
                                ArrayList<Long> contextIds = contextIdsByObjectRef.get(stdShadowObject);
                                if(contextIds == null) {
                                    contextIds = new ArrayList<Long>();
                                }
                                contextIds.add(shadowContextId);
                                contextIdsByObjectRef.put(stdShadowObject, contextIds);
                            }
                        }
                    }
                }
            } catch (Exception exp) {
                if(logger.isDebugEnabled()) logger.debug("[DeltaHelper.getShadowBaselinesPickingLatestFromRelatedParentContexts]Exception::"+exp);
                // Any failure, including parse errors or a null result, reaches the caller as a
                // WTException wrapping the cause.
                throw new WTException(exp);
            }

            if(logger.isDebugEnabled()) logger.debug("OUT [DeltaHelper.getShadowBaselinesPickingLatestFromRelatedParentContexts]"+"objectReferenceList size::"+shadowBaselineMap.size());

            return shadowBaselineMap.keySet();
        }
    }

    /**
     * Builds the baseline query: five aliased columns in a fixed order, then filters on context
     * (IN for several ids, equality for one), target, role and shadow class. A given role is
     * matched together with role value 3; without one, role values 1 or 3 are accepted.
     */
    private static QuerySpec createSpecToFetchBaselineFromGivenTargestAndListOfContexts(ShadowTarget shadowTarget, ArrayList<Long> shadowContextIds, Set<String> classNames, ShadowObjectRole role) throws WTException{
        QuerySpec querySpec = new QuerySpec();

        try {
            querySpec.setAdvancedQueryEnabled(true);
            querySpec.setQueryLimit(-1);
            int shadowBaselineIndex = querySpec.appendClassList(ShadowBaseline.class,false );
            ColumnExpression columnExpressionObjectId = new ClassAttribute(ShadowBaseline.class ,"ObjectRef");
            columnExpressionObjectId.setColumnAlias("objectId");
            ColumnExpression columnExpressionShadowClass = new ClassAttribute(ShadowBaseline.class ,"ShadowClass");
            columnExpressionShadowClass.setColumnAlias("shadowclassId");
            ColumnExpression columnExpressionCheckSum = new ClassAttribute(ShadowBaseline.class ,"Checksum");
            columnExpressionCheckSum.setColumnAlias("freshness");
            ColumnExpression columnExpressionShadowContext = new ClassAttribute(ShadowBaseline.class ,"ShadowContext");
            columnExpressionShadowContext.setColumnAlias("contextId");
            ColumnExpression columnExpressionPrimaryKey = new ClassAttribute(ShadowBaseline.class ,"thePersistInfo.theObjectIdentifier.id");
            columnExpressionPrimaryKey.setColumnAlias("primaryKey");

            querySpec.appendSelect(columnExpressionObjectId, new int[]{shadowBaselineIndex}, false);
            querySpec.appendSelect(columnExpressionShadowClass, new int[]{shadowBaselineIndex}, false);
            querySpec.appendSelect(columnExpressionCheckSum, new int[]{shadowBaselineIndex}, false);
            querySpec.appendSelect(columnExpressionShadowContext, new int[]{shadowBaselineIndex}, false);
            querySpec.appendSelect(columnExpressionPrimaryKey, new int[]{shadowBaselineIndex}, false);

            if(shadowContextIds != null && !shadowContextIds.isEmpty()){
                // Several ids become an IN-list condition on a primitive long array; a single id
                // uses plain equality.
                if(shadowContextIds.size() > 1){
                    Long l[]=new Long[0];
                    querySpec.appendWhere(new SearchCondition(ShadowBaseline.class, "ShadowContext"
                            , ArrayUtils.toPrimitive(shadowContextIds.toArray(l))), new int[]{shadowBaselineIndex});
                }
                else{
                    querySpec.appendWhere(new SearchCondition(ShadowBaseline.class ,"ShadowContext" , SearchCondition.EQUAL , shadowContextIds.get(0).longValue()), new int[]{shadowBaselineIndex});
                }

            }
            if(shadowTarget != null){
                long shadowTargetId =  shadowTarget.getPersistInfo().getObjectIdentifier().getId();
                // The target condition is joined with AND to the preceding context condition.
                querySpec.appendAnd();
                querySpec.appendWhere(new SearchCondition(ShadowBaseline.class , "ShadowTarget", SearchCondition.EQUAL, new Long(shadowTargetId)), new int[]{shadowBaselineIndex});
            }
            querySpec.appendAnd();
            if(role != null){
                querySpec.appendOpenParen();
                querySpec.appendWhere(new SearchCondition(ShadowBaseline.class , "ObjectRole", SearchCondition.EQUAL, role.getVal()), new int[]{shadowBaselineIndex});
                querySpec.appendOr();
                querySpec.appendWhere(new SearchCondition(ShadowBaseline.class , "ObjectRole", SearchCondition.EQUAL, new Integer(3)), new int[]{shadowBaselineIndex});
                querySpec.appendCloseParen();
            }
            else {
                querySpec.appendOpenParen();
                querySpec.appendWhere(new SearchCondition(ShadowBaseline.class , "ObjectRole", SearchCondition.EQUAL, new Integer(1)), new int[]{shadowBaselineIndex});
                querySpec.appendOr();
                querySpec.appendWhere(new SearchCondition(ShadowBaseline.class , "ObjectRole", SearchCondition.EQUAL, new Integer(3)), new int[]{shadowBaselineIndex});
                querySpec.appendCloseParen();
            }
            // Class names are turned into shadow class ids through the name-to-id cache and
            // matched as an IN list.
            if(classNames != null){
                querySpec.appendAnd();
                Map<String, Long> tempMap = getShadowClassNameToIdMap();
                long []shadowLongIds=new long[classNames.size()] ;
                Iterator<String> iterater = classNames.iterator();
                int i=0;
                while (iterater.hasNext()) {
                    String string = (String) iterater.next();
                    // A name with no cached id makes the unboxing throw, which surfaces as a
                    // WTException from the catch below.
                    shadowLongIds[i++]=(long)tempMap.get(string);
                }
                querySpec.appendWhere(new SearchCondition(ShadowBaseline.class , "ShadowClass", shadowLongIds), new int[]{shadowBaselineIndex});
            }
            if(logger.isDebugEnabled()) logger.debug("[DeltaHelper.createSpecToFetchBaselineFromGivenTargestAndListOfContexts]"+"the generated query is"+querySpec.toString());

        } catch (Exception exp) {
            if(logger.isDebugEnabled()) logger.debug("[DeltaHelper.createSpecToFetchBaselineFromGivenTargestAndListOfContexts]"+"Exception::"+exp);
            throw new WTException(exp);
        }
        return querySpec;
    }

    /**
     * Turns ShadowObjects into references to the tracked objects themselves, built from class type
     * and object id; equal references collapse in the WTHashSet.
     */
    private static WTHashSet convertToWTHashSet(Set<ShadowObject> objectsCollection ) throws WTException{
        WTHashSet objReferenceSet = new WTHashSet();
        Iterator<ShadowObject> itr = objectsCollection.iterator();
        while(itr.hasNext()) {
            ShadowObject po = itr.next();
            ObjectReference oRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(po.getClassType(), po.getID()));
            objReferenceSet.add(oRef);
        }
        return objReferenceSet;
    }

    /**
     * Builds ABSENT references that point at ShadowBaseline rows rather than at the tracked
     * objects. Objects with checksum -1 are left out. An object with a known primary key is
     * referenced directly; one with primary key 0 has its object id collected and resolved to
     * baseline ids by a query on target, contexts and roles.
     */
    private static WTHashSet convertToAbsentWTHashSet(Set<ShadowObject> objectsCollection, ShadowTarget shadowTarget, ArrayList<Long> listOfContextId) throws WTException{

        WTHashSet objReferenceSet = new WTHashSet();
        ArrayList<Long> listWithPrimaryKeysForUndeterministics =  new ArrayList<Long>();
        Iterator<ShadowObject> itr = objectsCollection.iterator();
        while(itr.hasNext()) {
            ShadowObject po = itr.next();
            //Skip objects whose checksum is -1
            if (po.getCheckSum() != -1) {
                // Primary key 0 marks an object whose baseline row id is not known in memory.
                if(po.getPrimaryKey() == 0){ //primary key unknown, resolved by the query below
                    listWithPrimaryKeysForUndeterministics.add(po.getID());
                    continue;
                }
                ObjectReference oRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(ShadowBaseline.class.getName(), po.getPrimaryKey()));
                objReferenceSet.add(oRef);
            }
        }
        if(listWithPrimaryKeysForUndeterministics.size()>0){
            // The list now holds baseline ids instead of object ids, and its length can differ: an
            // object with baseline rows in two listed contexts yields two baseline ids, one with
            // no matching row yields none.
            listWithPrimaryKeysForUndeterministics = queryDeletedSetFromShadowBaseline(shadowTarget, listOfContextId, listWithPrimaryKeysForUndeterministics);
        }
        for (int i = 0; i < listWithPrimaryKeysForUndeterministics.size(); i++) {
            ObjectReference oRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(ShadowBaseline.class.getName(), listWithPrimaryKeysForUndeterministics.get(i)));
            objReferenceSet.add(oRef);
        }
        return objReferenceSet;
    }

    /**
     * Looks up the shadow baseline ids for the given object ids.
     */
    private static ArrayList<Long> queryDeletedSetFromShadowBaseline(
            ShadowTarget shadowTarget, ArrayList<Long> listOfContextId,
            ArrayList<Long> listWithPrimaryKeysForDeleted) throws WTException {

        // Returns the persisted ids of ShadowBaseline rows whose ObjectRef is in the given id
        // list, restricted to the given contexts and target and to role values 1 or 3. Unlike the
        // fetch query, the context condition is always an IN list and the role is not a parameter.
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_queryDeletedSetFromShadowBaseline")){
            if (logger.isDebugEnabled()) logger.debug("IN [DeltaHelper.queryDeletedSetFromShadowBaseline]");
            QuerySpec query=new QuerySpec();
            try {
                query.setAdvancedQueryEnabled(true);
                query.setQueryLimit(-1);
                int shadowBaselineIndex = query.appendClassList(ShadowBaseline.class, false);
                ColumnExpression columnExpressionPrimaryKey = new ClassAttribute(ShadowBaseline.class ,"thePersistInfo.theObjectIdentifier.id");
                columnExpressionPrimaryKey.setColumnAlias("shadowId");
                query.appendSelect(columnExpressionPrimaryKey, new int[]{shadowBaselineIndex}, false);

                Long l[]=new Long[0];

                // An empty or null context list adds no context condition.
                if(listOfContextId != null && !listOfContextId.isEmpty()){
                    query.appendWhere(new SearchCondition(ShadowBaseline.class, "ShadowContext"
                            , ArrayUtils.toPrimitive(listOfContextId.toArray(l))), new int[]{shadowBaselineIndex});
                }
                if(shadowTarget != null){
                    long shadowTargetId =  shadowTarget.getPersistInfo().getObjectIdentifier().getId();
                    query.appendAnd();
                    query.appendWhere(new SearchCondition(ShadowBaseline.class , "ShadowTarget", SearchCondition.EQUAL, new Long(shadowTargetId)), new int[]{shadowBaselineIndex});
                }
                query.appendAnd();
                query.appendWhere(new SearchCondition(ShadowBaseline.class ,"ObjectRef" ,
                        ArrayUtils.toPrimitive(listWithPrimaryKeysForDeleted.toArray(l))), new int[]{shadowBaselineIndex});
                query.appendAnd();

                query.appendOpenParen();
                query.appendWhere(new SearchCondition(ShadowBaseline.class , "ObjectRole", SearchCondition.EQUAL, new Integer(1)), new int[]{shadowBaselineIndex});
                query.appendOr();
                query.appendWhere(new SearchCondition(ShadowBaseline.class , "ObjectRole", SearchCondition.EQUAL, new Integer(3)), new int[]{shadowBaselineIndex});
                query.appendCloseParen();

                if(logger.isDebugEnabled()) logger.debug("[DeltaHelper.queryDeletedSetFromShadowBaseline]"+"the generated query is"+query.toString());
            } catch (Exception exp) {
                if(logger.isDebugEnabled()) logger.debug("[DeltaHelper.queryDeletedSetFromShadowBaseline]"+"Exception::"+exp);
                throw new WTException(exp);
            }
            if(logger.isDebugEnabled()) logger.debug("[DeltaHelper.queryDeletedSetFromShadowBaseline]"+"Query="+query.toString());
            QueryResult qr = PersistenceHelper.manager.find((StatementSpec)query);
            if(logger.isDebugEnabled()) logger.debug("[DeltaHelper.queryDeletedSetFromShadowBaseline] query execution end with result size"+qr.size());

            ArrayList<Long> objectIdReferenceArrayList=new ArrayList<Long>();
            Object[] obj;
            if(qr !=null && qr.size()>0){
                while(qr.hasMoreElements()){
                    obj = (Object[])qr.nextElement();
                    // Each row holds the single selected baseline id column.
                    objectIdReferenceArrayList.add(Long.parseLong(obj[0].toString()));
                }
            }

            if(logger.isDebugEnabled()) logger.debug("OUT [DeltaHelper.queryDeletedSetFromShadowBaseline]");

            return objectIdReferenceArrayList;
        }
    }


    /**
     * Utility method to invert a map meaning keys become values and values become keys.
     *
     * @param map to be inverted
     * @return inverted map
     */

    private static <V, K> Map<V, K> invert(Map<K, V> map) {

        // Swaps keys and values into a new HashMap; when several keys share a value, the one
        // iterated last wins.
        Map<V, K> inv = new HashMap<V, K>();

        for (Map.Entry<K, V> entry : map.entrySet())
            inv.put(entry.getValue(), entry.getKey());

        return inv;
    }
    /**
     * Builds a reference from a class name and object id; the id is unboxed, so it must not be
     * null.
     */
    public static ObjectReference buildObjectReference(String className, Long id) throws WTException {
        return ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(className, id.longValue()));
    }

    /**
     * Creates one ShadowBaseline per non-null ShadowObject for the given context, target and role,
     * inserts them in one batch and returns a map from the tracked object's reference to a
     * StandardShadowObject rebuilt from the saved row. Returns null for an empty set or when
     * nothing was built.
     */
    public static Map<ObjectReference, ShadowObject> createShadowBaseline(Set<ShadowObject> shadowObjectSet, ShadowTarget shadowTarget, ShadowContext shadowContext, ShadowObjectRole role) throws WTException
    {
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_createShadowBaseline")){
            if(logger.isDebugEnabled()) logger.debug("IN [DeltaHelper.createShadowBaseline]"+"shadowObjectSet size::"+shadowObjectSet.size());

            if(shadowObjectSet == null || shadowObjectSet.size() == 0){
                return null;
            }
            ShadowBaseline sB = null;

            WTHashSet toSave = null;
            if(logger.isDebugEnabled()) logger.debug("shadowObjectSet size::"+shadowObjectSet.size());
            toSave = new WTHashSet();
            Map<String, Long> tempMap = getShadowClassNameToIdMap();
            Iterator<ShadowObject> itr = shadowObjectSet.iterator();
            while(itr.hasNext()) {
                ShadowObject shadowObject = itr.next();
                if(shadowObject == null)
                    continue;

                // tempMap is the live cached map rather than a copy, so the lookup below sees any
                // id put into the cache by the time it runs.
                if(tempMap.get(shadowObject.getClassType()) == null){
                    // does not exist yet
                    // create it
                    ShadowHelper.createShadowClass(shadowObject.getClassType());
                }

                if(shadowTarget == null){
                    // Without a target, 0 is stored as the target id.
                    sB = ShadowBaseline.newShadowBaseline(tempMap.get(shadowObject.getClassType()),
                            shadowObject.getID(), shadowObject.getUpdateCount(),
                            shadowContext.getPersistInfo().getObjectIdentifier().getId(),0L, role, shadowObject.getCheckSum());
                }
                else{
                    sB = ShadowBaseline.newShadowBaseline(tempMap.get(shadowObject.getClassType()),
                            shadowObject.getID(), shadowObject.getUpdateCount(),
                            shadowContext.getPersistInfo().getObjectIdentifier().getId(),
                            shadowTarget.getPersistInfo().getObjectIdentifier().getId(), role, shadowObject.getCheckSum());
                }
                // The WTHashSet holds the new baselines as references, which is why they are later
                // read back through getObject.
                toSave.add(sB);
            }
            if(toSave.isEmpty()) return null; //Get out quick if nothing to save


            //Persist the above created list of ShadowBaselines
            PersistenceServerHelper.manager.insert((WTHashSet)toSave);
            ((WTHashSet)toSave).inflate();

            //Now take the registered items and put them into the map for later
            //use by the caller (i.e., once you insert, you need refs to obj returned)
            //build map
            Map <Long, String> clsIds2Names = getShadowClassIdToNameMap();
            // After insert and inflate the saved rows carry persisted ids, which the rebuilt
            // objects below need as their primary key.
            Map <ObjectReference, ShadowObject> objectsSavedToShadowBaseline = new HashMap <ObjectReference, ShadowObject> (toSave.size());
            Iterator<?> it = ((WTHashSet)toSave).iterator();
            while(it.hasNext()){
                ShadowBaseline pb = (ShadowBaseline) ((ObjectReference)it.next()).getObject();
                // The saved baseline's persisted id becomes the primary key, so an ABSENT
                // conversion can reference this row directly without a lookup query.
                StandardShadowObject sdsObj = new StandardShadowObject(clsIds2Names.get(Long.valueOf(pb.getShadowClass())), pb.getObjectRef(), pb.getUpdateCount(), pb.getChecksum(), pb.getPersistInfo().getObjectIdentifier().getId());
                // The returned objects compare with checksum included, matching the state set for
                // baseline objects during checksum comparison.
                sdsObj.setIncludeChecksumInEquals(true);
                // Keyed by the tracked object's class and id; two saved baselines for the same
                // object leave only the last one read.
                ObjectReference oref = DeltaHelper.buildObjectReference(sdsObj.getClassType(), sdsObj.getID());
                objectsSavedToShadowBaseline.put(oref, sdsObj);
            }


            if(logger.isDebugEnabled()) logger.debug("OUT [DeltaHelper.createShadowBaseline]"+"saved size::"+objectsSavedToShadowBaseline.size());
            return objectsSavedToShadowBaseline;
        }
    }
    /**
     * Adds one class to both caches in place, but only to caches already built; an unbuilt cache
     * will load the class from the database when first requested.
     */
    public static void updateShadowClassAndIdMaps(String className, long classId) throws WTException{
        if(logger.isDebugEnabled()) logger.debug("IN [DeltaHelper.updateShadowClassIdMaps]"+" name::"+className+" id::"+classId);
        if(ShadowClassIdToNameMap != null){
            ShadowClassIdToNameMap.put(classId, className);
        }
        if(ShadowClassNameToIdMap != null){
            ShadowClassNameToIdMap.put(className, classId);
        }
        if(logger.isDebugEnabled()) logger.debug("OUT [DeltaHelper.updateShadowClassIdMaps]"+" ");
    }

    /**
     * For each primary object reference, takes its primary ShadowObject's baseline id, finds
     * embedded baselines linked to it in batches, and adds them to the caller's map of embedded
     * objects per parent. Every reference must be present in objectRefVsPrimaryShadowObject.
     * Returns each embedded object in that map, including entries present before the call, mapped
     * to itself.
     */
    public static Map<ShadowObject, ShadowObject> getSecondaryShadowObjectSetForChangedPlusUnChangedAlternate(WTHashSet objectRefWTHashSet, Map<ObjectReference, Set<ShadowObject>> objectRefVsEmbeddedShadowObjects, Map<ObjectReference, ShadowObject> objectRefVsPrimaryShadowObject) throws WTException
    {
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_getSecondaryShadowObjectSetForChangedPlusUnChangedAlternate")){
            if(logger.isDebugEnabled()) logger.debug("IN [DeltaHelper.getSecondaryShadowObjectSetForChangedPlusUnChangedAlternate] ");

            long startTime = System.currentTimeMillis();
            Map<ShadowObject, ShadowObject> recordIdsVsPrimaryShadowObject = new HashMap <ShadowObject, ShadowObject>();

            try {
                // idsVsOref maps a primary baseline id back to its tracked reference; two
                // references sharing a baseline id leave only the later one.
                ArrayList<Long> primaryShadowIds = new ArrayList <Long>(DEFAULT_QUERY_LIMIT);
                Map<Long, ObjectReference> idsVsOref = new HashMap <Long, ObjectReference>(DEFAULT_QUERY_LIMIT);
                int count = 0;
                Iterator<ObjectReference>  objIt = objectRefWTHashSet.iterator();
                while (objIt.hasNext()) {
                    ObjectReference oref = (ObjectReference) objIt.next();
                    ShadowObject primaryShadowObject =  objectRefVsPrimaryShadowObject.get(oref);
                    primaryShadowIds.add(primaryShadowObject.getPrimaryKey());
                    idsVsOref.put(primaryShadowObject.getPrimaryKey(), oref);
                    count++;
                    //Forms query in bunches of DEFAULT_QUERY_LIMIT
                    if (count == DEFAULT_QUERY_LIMIT) {
                        processSecondaryShadowQuery(objectRefVsEmbeddedShadowObjects, idsVsOref, primaryShadowIds);
                        primaryShadowIds.clear();
                        idsVsOref.clear();
                        count = 0;
                    }
                }
                if (primaryShadowIds.size() != 0) {
                    processSecondaryShadowQuery(objectRefVsEmbeddedShadowObjects, idsVsOref, primaryShadowIds);
                }

            } catch (Exception exp) {
                if(logger.isDebugEnabled()) logger.debug("[DeltaHelper.getSecondaryShadowObjectSetForChangedPlusUnChangedAlternate]Exception::"+exp);
                throw new WTException(exp);
            }

            Iterator <ObjectReference> iter = objectRefVsEmbeddedShadowObjects.keySet().iterator();
            while (iter.hasNext()) {
                ObjectReference oRef = (ObjectReference) iter.next();
                Set<ShadowObject> embeddedShadowObjectsSet = objectRefVsEmbeddedShadowObjects.get(oRef);
                Iterator <ShadowObject> shadObjIter = embeddedShadowObjectsSet.iterator();
                while (shadObjIter.hasNext()) {
                    ShadowObject embeddedShadowObject = (ShadowObject) shadObjIter.next();
                    // Storing each embedded object as both key and value lets a lookup with any
                    // equal object return this exact instance.
                    recordIdsVsPrimaryShadowObject.put(embeddedShadowObject, embeddedShadowObject);
                }
            }
            if(logger.isDebugEnabled()){
                logger.debug("OUT [DeltaHelper.getSecondaryShadowObjectSetForChangedPlusUnChangedAlternate]"+"objectReferenceList size::"+objectRefVsEmbeddedShadowObjects.size());
                logger.debug("[DeltaHelper.getSecondaryShadowObjectSetForChangedPlusUnChangedAlternate] time taken: " + (System.currentTimeMillis() - startTime));
            }

            return recordIdsVsPrimaryShadowObject;
        }
    }

    /**
     * Runs one batch of the embedded-object query and files each row under its parent's reference.
     * Rows hold parent baseline id, object id, shadow class id, checksum and embedded baseline id;
     * a parent id missing from idsVsOref files the row under a null key.
     */
    private static void processSecondaryShadowQuery(Map<ObjectReference, Set<ShadowObject>> objectRefVsEmbeddedShadowObjects, Map<Long, ObjectReference> idsVsOref, ArrayList<Long> primaryShadowIds) throws WTException {
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_processSecondaryShadowQuery")){
            QuerySpec qs = getEmbeddedObjectsQuerySpecWithIds(primaryShadowIds);
            QueryResult qr = null;

            qr = PersistenceHelper.manager.find((StatementSpec) qs);

            if(logger.isDebugEnabled()) logger.debug("[DeltaHelper.processSecondaryShadowQuery] query execution end with result size"+qr.size());
            if(qr !=null && qr.size()>0){
                Object[] obj;
                while(qr.hasMoreElements()){
                    obj = (Object[])qr.nextElement();
                    ObjectReference parentObjectRef = (ObjectReference) idsVsOref.get(Long.parseLong(obj[0].toString()));
                    long shadowObjRef = Long.parseLong(obj[1].toString());
                    String shadowClassType = getShadowClassIdToNameMap().get(new Long(obj[2].toString()));
                    long freshness = Long.parseLong(obj[3].toString());
                    long shadowBaselineId = Long.parseLong(obj[4].toString());

                    // As in the baseline fetch, the checksum column fills both the update-count
                    // and checksum arguments.
                    StandardShadowObject stdShadowObject = new StandardShadowObject(shadowClassType, shadowObjRef, freshness, freshness, shadowBaselineId);
                    //Add to the embedded shadow object set of the parent
                    if(objectRefVsEmbeddedShadowObjects.containsKey(parentObjectRef)){
                        Set<ShadowObject> embeddedShadowObjectsSet  = objectRefVsEmbeddedShadowObjects.get(parentObjectRef);
                        embeddedShadowObjectsSet.add(stdShadowObject);
                    }
                    else{
                        Set <ShadowObject> embeddedShadowObjectsSet = new HashSet <ShadowObject>();
                        embeddedShadowObjectsSet.add(stdShadowObject);
                        objectRefVsEmbeddedShadowObjects.put(parentObjectRef, embeddedShadowObjectsSet);
                    }
                    // Embedded objects are handed back with checksum included in equality.
                    stdShadowObject.setIncludeChecksumInEquals(true);
                }
            }
        }
    }

    /**
     * Joins ShadowLink to ShadowBaseline where the link's roleA id is one of the given baseline
     * ids and its roleB id equals the embedded baseline's persisted id, selecting columns in the
     * order processSecondaryShadowQuery reads them. The id list is used whole, so callers keep it
     * within DEFAULT_QUERY_LIMIT.
     */
    private static QuerySpec getEmbeddedObjectsQuerySpecWithIds(ArrayList<Long> ids) throws WTException{
        Long l[]=new Long[0];
        QuerySpec qs= new QuerySpec();
        try {
            qs.setAdvancedQueryEnabled(true);
            qs.setQueryLimit(-1);
            int shadowLinkIdx=qs.appendClassList(ShadowLink.class, false);
            int shadowBaslineIdx=qs.appendClassList(ShadowBaseline.class, false);
            ClassAttribute attriPK=new ClassAttribute(ShadowBaseline.class ,"thePersistInfo.theObjectIdentifier.id");
            ClassAttribute attri1=new ClassAttribute(ShadowLink.class ,"roleAObjectRef.key.id");
            ClassAttribute attri2=new ClassAttribute(ShadowLink.class ,"roleBObjectRef.key.id");
            qs.appendWhere(new SearchCondition(ShadowLink.class ,"roleAObjectRef.key.id" ,
                    ArrayUtils.toPrimitive(ids.toArray(l))),new int[]{shadowLinkIdx});
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(attri2,SearchCondition.EQUAL,attriPK),new int[]{shadowLinkIdx,shadowBaslineIdx});
            ColumnExpression clm1=attri1;
            ColumnExpression clm2 = new ClassAttribute(ShadowBaseline.class ,"ObjectRef");
            ColumnExpression clm3 = new ClassAttribute(ShadowBaseline.class ,"ShadowClass");
            ColumnExpression clm4 = new ClassAttribute(ShadowBaseline.class ,"Checksum");
            ColumnExpression clm6 = attriPK;
            qs.appendSelect(clm1, new int[]{shadowLinkIdx}, false);
            qs.appendSelect(clm2, new int[]{shadowBaslineIdx}, false);
            qs.appendSelect(clm3, new int[]{shadowBaslineIdx}, false);
            qs.appendSelect(clm4, new int[]{shadowBaslineIdx}, false);
            qs.appendSelect(clm6, new int[]{shadowBaslineIdx}, false);
            if(logger.isDebugEnabled()) logger.debug("[DeltaHelper.getEmbeddedObjectsQuerySpec]"+"Query="+qs.toString());
        } catch (QueryException e) {
            throw new WTException(e);
        }

        return qs;

    }


    /**
     * Reference-based counterpart of the id-based freshness helper: same delegate lookup and
     * fallback, but passes the references themselves to computeFreshnessNumber.
     */
    private static Set<ShadowObject> queryFeshnessAndBuildShadowObjectset(WTCollection objectsCollection, String className) throws Exception{
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_queryFeshnessAndBuildShadowObjectset")){
            if(objectsCollection == null) return null;

            Set<ShadowObject> shadowObjects = null;
            ShadowDelegate del = (ShadowDelegate) DefaultServices.getService(null, ShadowDelegate.class, className);

            if (del == null) del = new DefaultShadowDelegate();

            shadowObjects = new HashSet<ShadowObject>();
            HashMap<ObjectReference, ShadowObject> freshShadowObjects = del.computeFreshnessNumber(objectsCollection , className);
            if(freshShadowObjects != null){
                shadowObjects.addAll(freshShadowObjects.values());
            }
            return shadowObjects;
        }
    }


    /**
     * Groups references by referenced class name into WTHashSets of the references themselves. A
     * null collection gives an empty map and null entries are skipped; the result feeds the
     * map-only convertToShadowObjectSet.
     */
    public static HashMap<String, WTHashSet> convertToClassNameToObjectListMap(WTHashSet objectsCollection) {
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_convertToClassNameToObjectListMap")){
            if (logger.isDebugEnabled()) logger.debug("IN [DeltaHelper.convertToClassNameToObjectListMap]");

            HashMap<String, WTHashSet> classToDataMap = new HashMap<>();
            if(objectsCollection == null) return classToDataMap;
            WTHashSet listOfIds = null;
            Iterator<?> itr = objectsCollection.iterator();
            while(itr.hasNext()){
                ObjectReference obj = (ObjectReference)itr.next();
                if(obj != null){
                    String className = obj.getReferencedClass().getName();
                    if(classToDataMap.containsKey(className)){
                        listOfIds = classToDataMap.get(className);
                        if(listOfIds != null){
                            listOfIds.add(obj);
                        }
                        classToDataMap.put(className, listOfIds);
                    }
                    else{
                        listOfIds = new WTHashSet();
                        listOfIds.add(obj);
                        classToDataMap.put(className, listOfIds);
                    }
                }
            }

            if (logger.isDebugEnabled()) logger.debug("OUT [DeltaHelper.convertToClassNameToObjectListMap]");

            return classToDataMap;

        }
    }

    /**
     * Resolves each class's references through its delegate in batches of up to
     * DEFAULT_QUERY_LIMIT and merges the results; any failure is printed and rethrown as a
     * WTException.
     */
    public static Set<ShadowObject> convertToShadowObjectSet(HashMap<String, WTHashSet> classToDataMap) throws WTException{
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_convertToShadowObjectSet")){
            if (logger.isDebugEnabled()) logger.debug("IN [DeltaHelper.convertToShadowObjectSet]");
            long cll=System.currentTimeMillis();
            long timeStartedIn = System.currentTimeMillis();
            Set<ShadowObject> shadowObjects = new HashSet<ShadowObject>();
            Iterator<String> itr = classToDataMap.keySet().iterator();

            while(itr.hasNext()){
                try{
                    String s = itr.next();
                    WTHashSet setOfIds = classToDataMap.get(s);
                    Iterator<?> s1 = setOfIds.iterator();

                    //query in batches of at most DEFAULT_QUERY_LIMIT references
                    while(s1.hasNext()){
                        int count = 0;
                        WTHashSet tempSet = new WTHashSet();
                        while(s1.hasNext() && count < DEFAULT_QUERY_LIMIT){
                            // Each element must be a WTReference; anything else fails the cast and
                            // is wrapped by the catch below.
                            WTReference lg = (WTReference)s1.next();
                            tempSet.add(lg);
                            count++;
                        }

                        long durationLoopStarter = System.currentTimeMillis();
                        Set<ShadowObject> tempObjects = queryFeshnessAndBuildShadowObjectset(tempSet, s);
                        if(tempObjects != null){
                            shadowObjects.addAll(tempObjects);
                        }
                        long durationLoopEnder = System.currentTimeMillis();
                        if(logger.isDebugEnabled()) logger.debug(" convertToShadowObjectSet, timetaken::"+((durationLoopEnder - durationLoopStarter)));
                    }

                }
                catch(Exception exp){
                    exp.printStackTrace();
                    throw new WTException(exp);
                }
            }
            if(logger.isDebugEnabled()) {
                logger.debug("OUT [DeltaHelper.convertToShadowObjectSet shadowObjects size ::"+shadowObjects.size());
            }
            return shadowObjects;
        }
    }

    /**
     * Groups ShadowObjects by class type string. A null or empty input returns null rather than an
     * empty map.
     */
    public static HashMap<String, Set<ShadowObject>> convertToTypeToShadowObjectSetMap(Set<ShadowObject> shadowObjects)
    {
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_convertToTypeToShadowObjectSetMap")){
            if(shadowObjects == null || shadowObjects.isEmpty()) return null;
            HashMap<String, Set<ShadowObject>> map = new HashMap<>();
            Iterator<?> shadowObjIterator = shadowObjects.iterator();
            while (shadowObjIterator.hasNext()) {
                ShadowObject shadowObject = (ShadowObject) shadowObjIterator.next();

                if (map.get(shadowObject.getClassType()) != null) {
                    Set<ShadowObject> set = map.get(shadowObject.getClassType());
                    set.add(shadowObject);
                } else {
                    Set<ShadowObject> set = new HashSet<ShadowObject>();
                    set.add(shadowObject);
                    map.put(shadowObject.getClassType(), set);
                }
            }
            return map;
        }
    }

    /**
     * Collects the distinct class type names of the given objects, a Set of names like the class
     * filter the baseline fetch accepts. A null or empty input returns null.
     */
    public static Set<String> getClassTypes(Set<ShadowObject> shadowObjects) {
        if (shadowObjects != null && !shadowObjects.isEmpty()) {
            Set<String> classTypes = new HashSet<String>();
            Iterator<ShadowObject> iterator = shadowObjects.iterator();
            while (iterator.hasNext()) {
                ShadowObject shadowObject = iterator.next();
                classTypes.add(shadowObject.getClassType());
            }
            return classTypes;
        }
        return null;
    }

}
