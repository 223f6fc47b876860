/*
 * Keeps per-delta-type lists of object references (NEW, CHANGED, UNCHANGED, ABSENT) for one shadow
 * context and target, turns them into shadow baselines, and decides from each primary's embedded
 * objects whether an UNCHANGED primary must become CHANGED. Static factories choose a concrete
 * subclass, and createContextTarget sets the currentContext and shadowTarget that registration
 * uses. The inner _DeltaListManager edits the shared objects map. The inner _ShadowManager
 * registers baselines and runs the embedded comparison, which stages new embedded objects,
 * promoted primaries and primary-to-embedded links. commitRegistration then stores those staged
 * sets as baselines and ShadowLinks and clears them for the next round.
 */
package wt.delta;

import com.ptc.windchill.classproxy.WorkPackageClassProxyFoundation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.shadow.DeltaHelper;
import wt.shadow.ShadowBaseline;
import wt.shadow.ShadowContext;
import wt.shadow.ShadowHelper;
import wt.shadow.ShadowObject;
import wt.shadow.ShadowObjectRole;
import wt.shadow.ShadowTarget;
import wt.shadow.StandardShadowObject;
import wt.shadowLink.ShadowLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class DeltaManagerImpl implements DeltaManager, RemoteAccess {
    private static final String CLASSNAME = DeltaManagerImpl.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    static final long serialVersionUID = 1;


    /**
     * When true, getShadowManager and getDeltaListManager return null instead of a view; it starts
     * false.
     */
    private boolean onlyForCleanup = false;

    /**
     * Builds a DeltaManagerBasic over allObjects inside a profiling activity sized by
     * allObjects.size(), so allObjects must not be null.
     */
    public static DeltaManager newDeltaManager(String syntheticContextName, String relatedContextName, WTCollection allObjects) throws WTException {
        ProfilePoint profilePoint_18 = ProfilePoint.profileActivity("ProfActivity_DeltaManager_main",allObjects.size());
        try {
            return new DeltaManagerBasic(syntheticContextName, relatedContextName, allObjects);
        } finally {
            // The profile point is closed in finally, so it ends even when the constructor throws;
            // a null point is simply skipped.
            if (profilePoint_18 != null) profilePoint_18.close();
        }
    }

    /**
     * A true isNoDiffRequired builds a DeltaManagerNoDiff under its own profiling activity; false
     * falls through to the three-argument factory and so yields a DeltaManagerBasic.
     */
    public static DeltaManager newDeltaManager(String syntheticContextName, String relatedContextName, WTCollection allObjects,
                                               boolean isNoDiffRequired) throws WTException {
        if(isNoDiffRequired) {
            ProfilePoint profilePoint_19 = ProfilePoint.profileActivity("ProfActivity_DeltaManager_noDiff");
            try {
                return new DeltaManagerNoDiff(syntheticContextName, relatedContextName, allObjects);
            } finally {
                if (profilePoint_19 != null) profilePoint_19.close();
            }
        }
        else   { return newDeltaManager(syntheticContextName, relatedContextName, allObjects);  }
    }

    /**
     * Passes the flag and the set of embedded class names that already have baselines straight to
     * the DeltaManagerBasic constructor; only the profiling label differs from the plain factory.
     */
    public static DeltaManager newDeltaManager(String syntheticContextName, String relatedContextName, WTCollection allObjects, boolean isdeltaPlusChangedAlone, Set<String> alreadyBaseLinedEmbeddedObjClassNames) throws WTException {
        ProfilePoint profilePoint_20 = ProfilePoint.profileActivity("ProfActivity_DeltaManager_forEmbedded");
        try {
            return new DeltaManagerBasic(syntheticContextName, relatedContextName, allObjects, isdeltaPlusChangedAlone, alreadyBaseLinedEmbeddedObjClassNames);
        } finally {
            if (profilePoint_20 != null) profilePoint_20.close();
        }
    }


    /**
     * Context-only factory with no object collection and no profiling.
     */
    public static DeltaManager newDeltaManager(String syntheticContextName) throws WTException {
        return new DeltaManagerBasic(syntheticContextName);
    }

    /**
     * This is the latest created context for the current  synthetic-context. Once the context baseline has been registered.
     */
    protected ShadowContext currentContext = null;

    /**
     * The context named as the related (parent) context, if one was given.
     */
    protected ShadowContext parentContext = null;

    /**
     * Since all the registration will be w.r.t to one target. Storing for convenience.
     */
    protected ShadowTarget shadowTarget = null;

    /**
     * This is the list of objects, provider should send with the DeltaTypes.
     */
    protected HashMap<DeltaType, WTCollection> objects = null;

    /**
     * Single listener slot filled by setObjectChangedListener; while it is null,
     * notifyObjectschanged returns at once and promoted primaries are not collected for
     * notification.
     */
    private ObjectChangedListener listenerObjectChanged = null;

    /**
     * This holds the ObjectReference to ShadowObject from input objects. We need this information while executing move/remove operations
     */
    protected Map<ObjectReference, ShadowObject> masterObjRefToPrimaryMap = new HashMap<ObjectReference, ShadowObject>();
    /**
     * stores Delta Type and its shadow object for a given set of input changed plus unChanged objects
     */
    protected WTHashSet inputChangedPlusUnChangedShadowObjectSet = new WTHashSet();

    /*
        compute delta check for this set only
    */
    //Master and Embedded Input Changed Plus Unchanged already existing (UpdateManifest)
    protected Map<ShadowObject, ShadowObject> embeddedShadowObjectSetForChangedPlusUnChanged;

    /**
     * "existing" database and "new" passed in method register may be "master" or "embedded". Based on this key, it will just say how
     * we are doing the ShadowLinks.
     * Set value is for the objects which are already baselined
     *
     */
    protected Map<ObjectReference, Set<ShadowObject>> primaryToEmbeddedExisting = new HashMap<ObjectReference, Set<ShadowObject>>();

    /**
     * Primary shadow baselines used to resolve role A of each ShadowLink; loaded from the current
     * context on the first commit and extended with the promoted-primary baselines on later
     * commits.
     */
    private Set<ShadowObject> newPrimary;
    /**
     * Embedded shadow objects with no matching existing baseline; each commit stores them as
     * SECONDARY baselines and then replaces the set with an empty one.
     */
    private Set<ShadowObject> newEmbeddedSet = new HashSet<ShadowObject>();
    /**
     * Shadow objects of primaries moved from UNCHANGED to CHANGED, looked up in
     * masterObjRefToPrimaryMap; committed as new PRIMARY baselines and then cleared.
     */
    private Set<ShadowObject> changedPrimarySet = new HashSet<ShadowObject>();

    /**
     * Embedded objects to link to each primary at commit; entries may be persisted baselines or
     * unsaved objects, which are swapped for their new baseline when their primary key is 0.
     */
    private Map<ObjectReference, Set<ShadowObject>> primaryToEmbeddedToBePersisted = new HashMap<ObjectReference, Set<ShadowObject>>();
    /**
     * Embedded objects of input primaries still judged UNCHANGED; held back so that a later
     * promotion to CHANGED can move them into primaryToEmbeddedToBePersisted.
     */
    private Map<ObjectReference, Set<ShadowObject>> unChangedPrimaryToEmbeddedMap = new HashMap<ObjectReference, Set<ShadowObject>>();
    /**
     * Context ids starting with the current context and followed by its parents, handed to the
     * in-memory delta computation; filled lazily by getRelatedContextsFromChildToRoot or set from
     * outside.
     */
    protected ArrayList<Long> relatedContextsFromChildToRoot = null;

    /**
     * Primaries reported to the listener; it grows across calls, so each event carries every
     * primary recorded so far.
     */
    private WTSet changedObjectsForListener = new WTHashSet();

    /**
     * Cache of primaryToEmbeddedExisting split by embedded class name, built at most once per
     * primary by consturct_primaryToEmbeddedExistingClassBasedMap.
     */
    private Map<ObjectReference, Map<String, Set<ShadowObject>>> primaryToEmbeddedExistingClassBased = new HashMap<ObjectReference, Map<String, Set<ShadowObject>>>();


    /**
     * Registration view whose methods forward to the enclosing manager, so every instance shares
     * the same context, target and staging sets.
     */
    protected class _ShadowManager implements ShadowManager {
        @Override
        public WTValuedMap registerObjects(DeltaType deltaType) throws WTException {
            return DeltaManagerImpl.this.registerObjects(deltaType);
        }

        @Override
        public void commitRegistration() throws WTPropertyVetoException, WTException {
            long start = System.currentTimeMillis();
            // This is the step that stores what newRegisterEmbeddedObjects staged; the elapsed
            // time is then written at debug level.
            DeltaManagerImpl.this.persitEmbeddedInformation();
            printTimeTaken("commitRegistration",start, newEmbeddedSet.size());
        }

        @Override
        public WTValuedMap registerDeletedObjects(WTCollection deletedObjects) throws WTException {
            return DeltaManagerImpl.this.registerDeletedObjects(deletedObjects);
        }

        @Override
        public HashMap<DeltaType, WTCollection> registerEmbeddedObjects(WTKeyedMap masterEmbedded, Set<String> classNames) throws WTException, WTPropertyVetoException    {
            return DeltaManagerImpl.this.newRegisterEmbeddedObjects(masterEmbedded, classNames);
        }
    }

    /**
     * Thin view over the shared objects map; getDeltaListManager creates a new one on each call,
     * but all of them read and write the same state.
     */
    protected class _DeltaListManager implements DeltaListManager {

        @Override
        public boolean add(DeltaType deltaType, WTCollection collection) throws WTException {
            return DeltaManagerImpl.this.add(deltaType, collection);
        }

        @Override
        public boolean add(DeltaType deltaType, ObjectReference objectRef) throws WTException {
            return DeltaManagerImpl.this.add(deltaType, objectRef);
        }

        @Override
        public boolean move(DeltaType toMoveFromDel, DeltaType toAddToDel, WTCollection collection) throws WTException {
            return DeltaManagerImpl.this.move(toMoveFromDel, toAddToDel, collection);
        }

        @Override
        public boolean move(DeltaType toMoveFromDel, DeltaType toAddToDel, ObjectReference objectRef) throws WTException {
            return DeltaManagerImpl.this.move(toMoveFromDel, toAddToDel, objectRef);
        }

        @Override
        public boolean remove(DeltaType deltaType, WTCollection collection) throws WTException {
            return DeltaManagerImpl.this.remove(deltaType, collection);
        }

        @Override
        public boolean remove(DeltaType deltaType, ObjectReference objectRef) throws WTException {
            return DeltaManagerImpl.this.remove(deltaType, objectRef);
        }

        @Override
        public boolean contains(DeltaType deltaType, ObjectReference objectRef) throws WTException {
            return DeltaManagerImpl.this.contains(deltaType, objectRef);
        }

        @Override
        public boolean contains(DeltaType deltaType, WTCollection collection) throws WTException {
            return DeltaManagerImpl.this.contains(deltaType, collection);
        }

        @Override
        public WTCollection get(DeltaType deltaType) throws WTException {
            return DeltaManagerImpl.this.get(deltaType);
        }

        /**
         * Check if given collection is part of UNCHANGED DeltaType and returns the list
         * @param deltaType The DeltaType provided must be UNCHANGED
         * @param collection  This parameter is optional,
         * @return if collection is provider then it returns UNCHANGED DeltaType cross checked with given collection
         * @throws WTException on internal framework exception
         */
        @Override
        public WTCollection get(DeltaType deltaType, WTCollection collection) throws WTException {
            // Delegates to the two-argument get, which filters against the UNCHANGED list whatever
            // deltaType is passed.
            return DeltaManagerImpl.this.get(deltaType, collection);
        }


        /**
         * Register a listener to get list of objects affected
         * @param listener listener to register
         * @throws WTException the exception
         */
        @Override
        public void setObjectChangedListener(ObjectChangedListener listener) throws WTException  {
            // Replaces any earlier listener; passing null turns notifications off.
            listenerObjectChanged = listener;
        }
    }

    /**
     * Creates shadow baselines in the current context and target for a copy of allObjects and
     * returns the helper's result; a null collection returns null without creating anything.
     */
    protected  WTValuedMap registerObjects(WTCollection allObjects) throws WTException {
        ProfilePoint profilePoint_22 = ProfilePoint.profileAction("ProfAction_registerObjects");
        try {
            if (allObjects != null)
                return ShadowHelper.createShadowBaseLine(currentContext, shadowTarget, new WTHashSet(allObjects));
            return null;
        } finally {
            if (profilePoint_22 != null) profilePoint_22.close();
        }
    }

    /**
     * Re-registers objects that appear in the ABSENT list as PRIMARY baselines of the current
     * context, built from their existing baselines; null or empty input returns null, and input
     * outside ABSENT throws.
     */
    private WTValuedMap registerDeletedObjects(WTCollection deletedObjects) throws WTException {
        ProfilePoint profilePoint_23 = ProfilePoint.profileAction("ProfAction_registerDeletedObjects");
        try {
            if (deletedObjects == null || deletedObjects.isEmpty()) return null;
            // get(ABSENT) resolves the stored baselines to their objects, so the checks below
            // compare the deleted objects with objects, not with baselines.
            WTCollection absentCol = getDeltaListManager().get(DeltaType.ABSENT);
            if (absentCol == null || absentCol.isEmpty())
                throw new WTException("objects are not part of DeltaType.ABSENT");
            // Every deleted object must be in ABSENT; one outsider fails the whole call before
            // anything is written.
            if (!getDeltaListManager().contains(DeltaType.ABSENT, deletedObjects))
                throw new WTException("All objects are not part of DeltaType.ABSENT");

            // The first element decides for the whole collection: references to anything but a
            // ShadowBaseline are looked up as existing baselines, while baseline references or
            // other element types leave colToRegister null and the method returns null.
            Object firstElement = deletedObjects.iterator().next();
            WTHashSet colToRegister = null;
            if (firstElement instanceof WTReference && !(ShadowBaseline.class.equals(((WTReference) firstElement).getReferencedClass())))  {
                HashMap<ObjectReference, ShadowObject> shadowBaseline = ShadowHelper.getShadowBaseLine(currentContext, shadowTarget, new WTHashSet(deletedObjects), true);
                colToRegister = new WTHashSet(shadowBaseline.values());
            }
            if (colToRegister != null)  {
                // An empty object set plus the looked-up baselines are registered with the PRIMARY
                // role in the current context and target.
                return ShadowHelper.createShadowBaseLine(currentContext, shadowTarget, new WTHashSet(), colToRegister, ShadowObjectRole.PRIMARY);
            }
            return null;
        } finally {
            if (profilePoint_23 != null) profilePoint_23.close();
        }
    }

    /**
     * Filters col down to the references in the UNCHANGED list; deltaType is not consulted.
     * Returns null when col is null or no UNCHANGED list exists, and an empty set when nothing
     * matches. Example: col {a, b} with UNCHANGED {b, c} gives {b}.
     */
    private WTCollection get(DeltaType deltaType, WTCollection col) throws WTException {
        if (col == null) return null;
        WTCollection fromObjects = new WTHashSet();
        WTCollection unChangedObjects = getDeltaListManager() != null? getDeltaListManager().get(DeltaType.UNCHANGED) : null;
        if (unChangedObjects == null) return null;
        for(ObjectReference objectRef : (Iterable<ObjectReference>) col) {
            if(unChangedObjects.contains(objectRef)) fromObjects.add(objectRef);
        }
        return fromObjects;
    }


    /**
     * This will create a context, with the given "name" parameter.
     * If a context already exist with this name; it will NOT create a new context.
     * The target is looked up by targetName and created if it does not exist.
     * @param name name of the context to create
     * @param parentContextName parent context name
     * @param targetName target for the context
     * @throws WTException if unable to create the context
     */
    protected void createContextTarget(String name, String parentContextName, String targetName) throws WTException{
        createContextTarget(name, parentContextName, targetName, null);
    }

    /**
     * Looks up or creates the target first, then resolves the parent; a non-empty parent name that
     * is not found throws. An existing context with the requested name is reused, otherwise a new
     * one is created under the parent, with the extended type only when one is given.
     */
    protected void createContextTarget(String name, String parentContextName, String targetName, Enum extendedContextType) throws WTException{
        this.shadowTarget = createShadowTarget(targetName);

        parentContext = getContext(parentContextName);
        if (parentContextName != null && !parentContextName.isEmpty() && parentContext == null) throw new WTException("parent context " + parentContextName + " not found");

        this.currentContext = getContext(name);
        // Reuse path: the existing context keeps its own parent and target, while parentContext
        // and shadowTarget still hold the values just looked up.
        if (this.currentContext != null) return;

        if(extendedContextType == null) this.currentContext = ShadowHelper.createShadowContext(name, parentContext, shadowTarget);
        else   this.currentContext = ShadowHelper.createShadowContext(name, parentContext, shadowTarget, extendedContextType);
    }


    /**
     * Returns the named target, creating it when the lookup gives null.
     */
    private ShadowTarget createShadowTarget(String targetName) throws WTException {
        ShadowTarget target = ShadowHelper.getShadowTarget(targetName);
        if (target == null) return ShadowHelper.createShadowTaget(targetName);
        return target;
    }


    /**
     * A null or empty name returns null without a lookup, which is how an absent parent name
     * yields a null parentContext.
     */
    protected ShadowContext getContext(String contextName) throws WTException {
        if (contextName == null || contextName.isEmpty()) return null;
        return ShadowHelper.getShadowContext(contextName);
    }

    /**
     * Registers the stored list of one type; only NEW and CHANGED are accepted, other types throw.
     * Before any add it returns null, and a type with no list passes null on and also gets null
     * back.
     */
    private WTValuedMap registerObjects(DeltaType deltaType) throws WTException {
        if (objects == null) return null;
        if (deltaType != DeltaType.NEW && deltaType != DeltaType.CHANGED)
            throw new WTException("Objects from DeltaType other than NEW or CHANGED can not be registered");
        return registerObjects(objects.get(deltaType));
    }



    /**
     * Copy-and-replace add: builds a new set of the stored entries plus col and swaps it into the
     * map under a lock on objects, so a caller still holding the old set sees no change.
     */
    private boolean add(DeltaType type, WTCollection col) throws WTException {
        WTCollection coll = getDeltaTypeObjectsToAddObjects(type);
        coll.addAll(col);
        synchronized(objects) {
            objects.put(type, coll);
        }
        // CHANGED and UNCHANGED input is also marked as input, which newRegisterEmbeddedObjects
        // uses to tell primaries with earlier baselines from new ones.
        if(type == DeltaType.CHANGED || type == DeltaType.UNCHANGED ) {
            inputChangedPlusUnChangedShadowObjectSet.addAll(col);
        }
        return true;
    }

    /**
     * Initializes "objects" if needed and returns a new set filled with the values
     * already registered for the given type, so that add, remove, move will work as expected.
     * @param type  deltaType
     * @return a set filled with values existing before(if any)
     */

    protected  WTCollection getDeltaTypeObjectsToAddObjects(DeltaType type) throws WTException {
        if (objects == null) objects = new HashMap<DeltaType, WTCollection>();
        WTCollection coll = new WTHashSet();

        WTCollection existingCol = get(type);
        if (existingCol != null) coll.addAll(existingCol);

        return coll;
    }

    /**
     * Single-reference form of add with the same copy-and-replace step and input marking.
     */
    private boolean add(DeltaType deltaType, ObjectReference objectRef) throws WTException {
        WTCollection coll = getDeltaTypeObjectsToAddObjects(deltaType);
        coll.add(objectRef);
        synchronized(objects) {
            objects.put(deltaType, coll);
        }
        if(deltaType == DeltaType.CHANGED || deltaType == DeltaType.UNCHANGED ) {
            inputChangedPlusUnChangedShadowObjectSet.add(objectRef);
        }
        return true;
    }

    /**
     * Moves the collection only when every element is in the source list; otherwise it returns
     * false and changes nothing. Removal and addition go through the list view, so the input
     * bookkeeping in remove and add also runs; remove is synchronized too and re-enters this
     * monitor.
     */
    private synchronized boolean move(DeltaType toMoveFromDel, DeltaType toAddToDel, WTCollection collection) throws WTException {
        if (objects == null) return false;
        WTCollection fromObjs = get(toMoveFromDel);
        if (fromObjs == null) return false;
        if (!contains(toMoveFromDel, collection)) return false;
        getDeltaListManager().remove(toMoveFromDel, collection);
        getDeltaListManager().add(toAddToDel, collection);
        // UNCHANGED to CHANGED also queues each primary's shadow object from
        // masterObjRefToPrimaryMap for a new PRIMARY baseline at commit.
        if(toMoveFromDel == DeltaType.UNCHANGED && toAddToDel == DeltaType.CHANGED) {
            for(Iterator<ObjectReference> itr = collection.iterator(); itr.hasNext();) {
                ShadowObject shadowObj = masterObjRefToPrimaryMap.get(itr.next());
                changedPrimarySet.add(shadowObj);
            }
        }
        return true;
    }


    /**
     * Single-reference move with the same guards; the shadow object is looked up first but only
     * queued for an UNCHANGED to CHANGED move.
     */
    private boolean move(DeltaType toMoveFromDel, DeltaType toAddToDel, ObjectReference objectRef) throws WTException {
        if (objects == null) return false;
        WTCollection fromObjs = get(toMoveFromDel);
        if (fromObjs == null) return false;
        if (!contains(toMoveFromDel, objectRef)) return false;
        getDeltaListManager().remove(toMoveFromDel, objectRef);
        getDeltaListManager().add(toAddToDel, objectRef);
        ShadowObject shadowObj = masterObjRefToPrimaryMap.get(objectRef);
        if(toMoveFromDel == DeltaType.UNCHANGED && toAddToDel == DeltaType.CHANGED) {
            changedPrimarySet.add(shadowObj);
        }
        return true;
    }


    /**
     * For ABSENT the stored baselines are rebuilt without those that resolve to objects in col;
     * for other types the stored set itself is edited in place and put back. Returns false only
     * when there is no map or no list of that type.
     */
    private synchronized boolean remove(DeltaType deltaType, WTCollection col) throws WTException {
        if (objects == null) return false;
        WTSet coll = deltaType == DeltaType.ABSENT ? storedAbsentWithout(col) : (WTSet) get(deltaType);
        if (coll == null) return false;
        coll.removeAll(col);
        objects.put(deltaType, coll);
        // Dropping CHANGED or UNCHANGED entries also clears their input marking, so
        // newRegisterEmbeddedObjects then treats such a reference as a new primary.
        if(deltaType == DeltaType.CHANGED || deltaType == DeltaType.UNCHANGED) {
            for(Iterator<ObjectReference> itr = col.iterator(); itr.hasNext();) {
                ObjectReference obj = itr.next();
                if(inputChangedPlusUnChangedShadowObjectSet != null && inputChangedPlusUnChangedShadowObjectSet.contains(obj)) {
                    inputChangedPlusUnChangedShadowObjectSet.remove(obj);
                }
                if(embeddedShadowObjectSetForChangedPlusUnChanged != null && embeddedShadowObjectSetForChangedPlusUnChanged.containsKey(obj)) {
                    embeddedShadowObjectSetForChangedPlusUnChanged.remove(obj);
                }
            }

        }
        return true;
    }

    /**
     * Wrapping the single reference in a set lets the ABSENT case reuse storedAbsentWithout.
     */
    private synchronized boolean remove(DeltaType deltaType, ObjectReference objectRef) throws WTException {
        if (objects == null) return false;
        WTCollection removed = new WTHashSet();
        removed.add(objectRef);
        WTCollection coll = deltaType == DeltaType.ABSENT ? storedAbsentWithout(removed) : get(deltaType);
        if (coll == null) return false;
        coll.remove(objectRef);
        objects.put(deltaType, coll);
        if(deltaType == DeltaType.CHANGED || deltaType == DeltaType.UNCHANGED) {
            if(inputChangedPlusUnChangedShadowObjectSet != null && inputChangedPlusUnChangedShadowObjectSet.contains(objectRef)) {
                inputChangedPlusUnChangedShadowObjectSet.remove(objectRef);
            }
            if(embeddedShadowObjectSetForChangedPlusUnChanged != null && embeddedShadowObjectSetForChangedPlusUnChanged.containsKey(objectRef)) {
                embeddedShadowObjectSetForChangedPlusUnChanged.remove(objectRef);
            }
        }
        return true;
    }


    /**
     * Returns the stored ABSENT shadow baselines, leaving out those that resolve to objects in col.
     */
    private WTSet storedAbsentWithout(WTCollection col) throws WTException {
        WTCollection stored = objects.get(DeltaType.ABSENT);
        // No stored ABSENT list means nothing to filter, and the callers then return false.
        if (stored == null) return null;
        WTSet kept = new WTHashSet();
        // Each baseline is resolved alone so its own objects can be tested; it is kept when it
        // resolves to nothing or to any object outside col. Example: B1 resolves to {A}, B2 to
        // {C}, col {A}: B1 is dropped and B2 kept.
        for (Object baseline : stored) {
            WTSet single = new WTHashSet();
            single.add(baseline);
            WTSet resolved = ShadowHelper.getObjectsFromShadowBaselines(single);
            if (resolved == null || resolved.isEmpty() || !col.containsAll(resolved)) kept.add(baseline);
        }
        return kept;
    }

    /**
     * False before any list exists or when the type has none; for ABSENT the test runs against
     * resolved objects.
     */
    private boolean contains(DeltaType type, ObjectReference objectRef) throws WTException {
        if (objects == null) return false;
        WTCollection coll = get(type);
        if (coll == null) return false;
        return coll.contains(objectRef);
    }

    /**
     * True only when every element of col is in the list, so an empty col gives true once the list
     * exists.
     */
    private boolean contains(DeltaType type, WTCollection col) throws WTException {
        if (objects == null) return false;
        WTCollection coll = get(type);
        if (coll == null) return false;
        return coll.containsAll(col);
    }

    /**
     * Returns null before the first add. Types other than ABSENT return the stored collection
     * itself, so changes to it change the stored list; ABSENT returns a newly resolved set on each
     * call.
     */
    private WTCollection get(DeltaType deltaType) throws WTException {
        if (objects == null) return null;
        // ABSENT entries are stored as shadow baselines and are resolved to their objects
        if (deltaType == DeltaType.ABSENT) {
            return ShadowHelper.getObjectsFromShadowBaselines(objects.get(deltaType));
        }
        else {
            return objects.get(deltaType);
        }
    }


    /**
     * Returns the live set, not a copy.
     */
    public WTHashSet getInputChangedPlusUnChangedShadowObjectSet() {
        return inputChangedPlusUnChangedShadowObjectSet;
    }

    /**
     * Replacing this set changes which primaries newRegisterEmbeddedObjects treats as having
     * earlier baselines.
     */
    public void setInputChangedPlusUnChangedShadowObjectSet(WTHashSet inputChangedPlusUnChangedShadowObjectSet) {
        this.inputChangedPlusUnChangedShadowObjectSet = inputChangedPlusUnChangedShadowObjectSet;
    }


    /**
     * Map from input embedded shadow objects to their already baselined counterparts; its key
     * lookups depend on the objects' equals, which newRegisterEmbeddedObjects switches to include
     * the checksum.
     */
    public Map<ShadowObject, ShadowObject> getSecondaryShadowObjectSetForChangedPlusUnChanged() {
        return embeddedShadowObjectSetForChangedPlusUnChanged;
    }

    /**
     * While this map is null, no embedded object of a new primary is matched to an existing
     * baseline; each one is staged as new instead.
     */
    public void setSecondaryShadowObjectSetForChangedPlusUnChanged(Map<ShadowObject, ShadowObject> embeddedShadowObjectSetForChangedPlusUnChanged) {
        this.embeddedShadowObjectSetForChangedPlusUnChanged = embeddedShadowObjectSetForChangedPlusUnChanged;
    }

    /**
         * This will check the delta on the data provided and prepares it for registration.
         * For the objects which are present in input and already baselined will be present as entry
         * in inputChangedPlusUnChangedShadowObjectSet and secondaryShadowObjectSetForChangedPlusUnChanged will act as the data-source to estabish the shadowlinks.
         * @param masterEmedded primary to embedded data
         * @param classNames the class names
         * @return information of registered delta objects
         * @throws WTException the exception
         * @throws WTPropertyVetoException the veto exception
         */
        private synchronized HashMap<DeltaType, WTCollection> newRegisterEmbeddedObjects(WTKeyedMap masterEmedded, Set<String> classNames) throws WTPropertyVetoException, WTException   {
            ProfilePoint profilePoint_24 = ProfilePoint.profileAction("ProfAction_newRegisterEmbeddedObjects");
            try {
            // Null or empty input returns null before anything is staged.
            if (masterEmedded == null || (masterEmedded != null && masterEmedded.isEmpty())) return null;
                if(logger.isDebugEnabled())logger.debug("newRegisterEmbeddedObjects: primary size=" + masterEmedded.keySet().size());
            Set<ObjectReference> primaries = (Set<ObjectReference>) masterEmedded.keySet();
            HashMap<ObjectReference, Set<ShadowObject>> primaryToMasterEmbeddedSetMapForCompute = new HashMap<ObjectReference, Set<ShadowObject>>();
            // Each primary is classified once: primaries marked as input are compared with their
            // existing embedded baselines, others are treated as new and all their embedded
            // objects are staged for linking.
            for (Iterator<ObjectReference> iterator = primaries.iterator(); iterator.hasNext(); )
            {
                Set<ShadowObject> mapValues = new HashSet<ShadowObject>();
                ObjectReference primaryObjRef = iterator.next();
                WTHashSet embeddedList = (WTHashSet) masterEmedded.get(primaryObjRef);
                    if(embeddedList != null && logger.isDebugEnabled())logger.debug("newRegisterEmbeddedObjects: secondary size=" + embeddedList.size());
                // Groups the embedded list by class name and turns it into shadow objects; the
                // result is kept for the final delta computation and is also rewritten below with
                // persisted counterparts.
                Set embeddedObjectRefs = DeltaHelper.convertToShadowObjectSet(DeltaHelper.convertToClassNameToObjectListMap(embeddedList));

                primaryToMasterEmbeddedSetMapForCompute.put(primaryObjRef, embeddedObjectRefs);

                boolean isChangedAdded = false;
                // With the full-with-incremental-manifest switch on, an input primary is first
                // moved from UNCHANGED to NEW. That move removes it from UNCHANGED, which also
                // drops its input marking, so the next check sends it down the new-primary branch;
                // a primary not in UNCHANGED is left as is.
                if((inputChangedPlusUnChangedShadowObjectSet != null && inputChangedPlusUnChangedShadowObjectSet.contains(primaryObjRef)) && WorkPackageClassProxyFoundation.isFullWithIncrementalManifestEnabled()) {
                    move(DeltaType.UNCHANGED, DeltaType.NEW, primaryObjRef);
                }
                if(inputChangedPlusUnChangedShadowObjectSet != null && inputChangedPlusUnChangedShadowObjectSet.contains(primaryObjRef))
                {
                    // Check every embedded object against the existing secondaries of the primary
                    // and move the primary to CHANGED when the embedded data differs
                    if(logger.isDebugEnabled())logger.debug("Primary is from earlier baseline"+ primaryObjRef.toString());
                    // A primary already in CHANGED needs no promotion, but its embedded objects
                    // are still staged for linking.
                    if(objects.get(DeltaType.CHANGED) != null && objects.get(DeltaType.CHANGED).contains(primaryObjRef))
                        isChangedAdded = true;
                    for (Iterator<ShadowObject> iterator2 = embeddedObjectRefs.iterator(); iterator2.hasNext();)   {
                        StandardShadowObject obj = (StandardShadowObject) iterator2.next();
                        if(logger.isDebugEnabled())logger.debug("Embedded object to be checked::"+ obj);
                        obj.setIncludeChecksumInEquals(true); //if embedded objects changes in update manifest then we need to create a new baseline of them
                        // An embedded object with no equal key in the existing map, checksum
                        // included, is new content: it is staged as a new SECONDARY baseline and
                        // an UNCHANGED primary is promoted once.
                        if(embeddedShadowObjectSetForChangedPlusUnChanged != null && embeddedShadowObjectSetForChangedPlusUnChanged.keySet() != null && !embeddedShadowObjectSetForChangedPlusUnChanged.keySet().contains(obj))    {
                            newEmbeddedSet.add(obj);
                            if(logger.isDebugEnabled()) logger.debug("Adding to the new set, objectid = "+obj.getClassType() +" Id ="+ obj.getID() + " newset size = "+ newEmbeddedSet.size());
                            if(!isChangedAdded) {
                                if (objects.get(DeltaType.UNCHANGED).contains(primaryObjRef))
                                {
                                    if(logger.isDebugEnabled()) logger.debug("Move to CHANGED from UNCHANGED: " + primaryObjRef);
                                    movePrimaryFromUnchangedToChanged(primaryObjRef);
                                    isChangedAdded = true;

                                }

                            }
                        }
                        else if(primaryToEmbeddedExisting.get(primaryObjRef) != null && primaryToEmbeddedExisting.get(primaryObjRef).contains(obj) )	{
                            mapValues.add(embeddedShadowObjectSetForChangedPlusUnChanged.get(obj)); //added from existing secondary Data Map
                        }
                        else {
                            if(!isChangedAdded) {
                                if (objects.get(DeltaType.UNCHANGED).contains(primaryObjRef)) {
                                    if(logger.isDebugEnabled()) logger.debug("Move to CHANGED from UNCHANGED: " + primaryObjRef);
                                    movePrimaryFromUnchangedToChanged(primaryObjRef);
                                    isChangedAdded = true;
                                }
                            }
                            mapValues.add(embeddedShadowObjectSetForChangedPlusUnChanged.get(obj)); //added from existing secondary Data Map
                        }
                    }
                    // With no embedded change found, the primary may still change because an
                    // existing embedded object of a listed class is missing from the input; the
                    // empty entry makes sure the primary is staged for linking.
                    if(!isChangedAdded){//check for absent here
                        if(processAbsentEmbedded(primaryObjRef, embeddedObjectRefs,classNames)){
                            movePrimaryFromUnchangedToChanged(primaryObjRef);
                            isChangedAdded = true;
                            Set<ShadowObject> secondaries = new HashSet<ShadowObject>();
                            if(!primaryToEmbeddedToBePersisted.containsKey(primaryObjRef)){
                                primaryToEmbeddedToBePersisted.put(primaryObjRef,secondaries);
                            }
                        }

                    }

                    // Swaps input objects for their persisted equals: HashSet.add keeps an element
                    // already present, so the equal ones are removed first. The persisted ones
                    // carry a primary key, which persitEmbeddedInformation uses to tell them from
                    // unsaved objects.
                    embeddedObjectRefs.removeAll(mapValues);
                    embeddedObjectRefs.addAll(mapValues);
                    // A changed primary gets all its embedded objects staged for links; an
                    // unchanged one parks them in unChangedPrimaryToEmbeddedMap, from where a
                    // later promotion moves them.
                    if(isChangedAdded) {
                        if (primaryToEmbeddedToBePersisted.containsKey(primaryObjRef))  {
                            primaryToEmbeddedToBePersisted.get(primaryObjRef).addAll(embeddedObjectRefs);
                        }
                        else    {
                            Set<ShadowObject> newMapValues = new HashSet<ShadowObject>();
                            newMapValues.addAll(embeddedObjectRefs);
                            primaryToEmbeddedToBePersisted.put(primaryObjRef, newMapValues);
                        }
                    }
                    else {

                        if(unChangedPrimaryToEmbeddedMap.containsKey(primaryObjRef)) {
                            unChangedPrimaryToEmbeddedMap.get(primaryObjRef).addAll(embeddedObjectRefs);
                        }
                        else {
                            Set<ShadowObject> newMapValues = new HashSet<ShadowObject>();
                            newMapValues.addAll(embeddedObjectRefs);
                            unChangedPrimaryToEmbeddedMap.put(primaryObjRef, newMapValues);

                        }
                    }


                }
                else
                {
                   if(logger.isDebugEnabled()) logger.debug("Primary is new" + primaryObjRef.toString());
                    // New primary: each embedded object is swapped for its existing baseline when
                    // one matches, otherwise staged as new, and in both cases staged for linking
                    // to the primary.
                    for (Iterator<ShadowObject> iterator2 = embeddedObjectRefs.iterator(); iterator2.hasNext();)	{
                        StandardShadowObject obj = (StandardShadowObject) iterator2.next();
                        /**
                         * Invoke compute method only for embedded objects which are not part of first baseline earlier
                         */
                        obj.setIncludeChecksumInEquals(true);
                        // The map must be non-null and hold an equal key for the existing
                        // counterpart to be used.
                        if(embeddedShadowObjectSetForChangedPlusUnChanged != null && (embeddedShadowObjectSetForChangedPlusUnChanged == null || embeddedShadowObjectSetForChangedPlusUnChanged.keySet().contains(obj)) ) {
                            obj = (StandardShadowObject) embeddedShadowObjectSetForChangedPlusUnChanged.get(obj);
                            if(logger.isDebugEnabled())logger.debug("Is this right object? ="+ obj);
                        }
                        else{
                            newEmbeddedSet.add(obj);
                            if(logger.isDebugEnabled())logger.debug("Adding to the new set with new primary, objectid = "+obj.getClassType() +" Id ="+ obj.getID() + " newset size = "+ newEmbeddedSet.size());
                        }
                        //Add to the linking construct as needed against, primary Shadow Object and embedded object from UpdateManifest
                        if(primaryToEmbeddedToBePersisted.containsKey(primaryObjRef))  {
                            primaryToEmbeddedToBePersisted.get(primaryObjRef).add(obj);
                        }
                        else    {
                            Set<ShadowObject> newMapValues = new HashSet<ShadowObject>();
                            newMapValues.add(obj);
                            primaryToEmbeddedToBePersisted.put(primaryObjRef, newMapValues);
                        }
                    }
                }
            }

            //Compute Deltalist from input set and persisted set
            HashMap<DeltaType, WTCollection> deltaList = newCheckRegistration(primaryToMasterEmbeddedSetMapForCompute, classNames);
            // The listener sees the computed delta together with the primaries promoted during
            // this call.
            notifyObjectschanged(deltaList, masterEmedded);
                if(logger.isDebugEnabled()) logger.debug("End newRegisterEmbeddedObjects: primary size=" + masterEmedded.keySet().size());
            return deltaList;

                          } finally {
                if (profilePoint_24 != null) profilePoint_24.close();
            }
        }

        /**
         * Reports every primary not in UNCHANGED whose embedded entries overlap the NEW, CHANGED
         * or ABSENT entries of the delta, plus primaries already recorded by promotions. Returns
         * early with no listener, no embedded map, or neither a delta nor recorded primaries.
         */
        private void notifyObjectschanged(HashMap<DeltaType, WTCollection> deltaMap, WTKeyedMap embeddedMap) throws WTException {
            ProfilePoint profilePoint_25 = ProfilePoint.profileAction("ProfAction_notifyObjectschanged");
            try {
                if(listenerObjectChanged == null) return;
                if(embeddedMap == null)  return;
                if (deltaMap == null && changedObjectsForListener.isEmpty()) return;
                WTSet col = new WTHashSet();
                if(deltaMap != null) {
                    if(deltaMap.get(DeltaType.NEW) != null) col.addAll(deltaMap.get(DeltaType.NEW));
                    if(deltaMap.get(DeltaType.CHANGED) != null) col.addAll(deltaMap.get(DeltaType.CHANGED));
                    if (deltaMap.get(DeltaType.ABSENT) != null) col.addAll(deltaMap.get(DeltaType.ABSENT));
                }

                Set<ObjectReference> primaries = (Set<ObjectReference>) embeddedMap.keySet();
                for(Iterator<ObjectReference> itr = primaries.iterator(); itr.hasNext();) {
                    ObjectReference primary = itr.next();
                    if(getDeltaListManager().contains(DeltaType.UNCHANGED, primary)) continue;
                    WTSet embeddedSet = (WTSet) embeddedMap.get(primary);
                    if(embeddedSet != null) {
                        // Computes the overlap as embedded minus (embedded minus delta). Example:
                        // embedded {e1, e2} and delta {e2, e9} give reduced {e1} and affected
                        // {e2}, so the primary is recorded; with no overlap it is skipped.
                        WTSet reducedCol = new WTHashSet(embeddedSet);
                        reducedCol.removeAll(col);
                        WTSet objectsAffected = new WTHashSet(embeddedSet);
                        objectsAffected.removeAll(reducedCol);
                        if(objectsAffected.isEmpty()) continue;
                        changedObjectsForListener.add(primary);
                    }
                }
                // Nothing is sent while the accumulated set is empty; the event source is that
                // whole set.
                if(listenerObjectChanged != null && !changedObjectsForListener.isEmpty()) listenerObjectChanged.notifyObjectsChanged(new EventObject(changedObjectsForListener));
            } finally {
                if (profilePoint_25 != null) profilePoint_25.close();
            }
        }


        /**
         * This will move primary object from UNCHANGED to changed deltatype and also move embedded object to be persited.
         * @param primary
         * @throws WTException
         */
        private void movePrimaryFromUnchangedToChanged(ObjectReference primary) throws WTException {
            if(logger.isDebugEnabled())logger.debug("Starting movePrimaryFromUnchangedToChanged for "+ primary.toString());
            ProfilePoint profilePoint_26 = ProfilePoint.profileAction("ProfAction_movePrimaryFromUnchangedToChanged");
            try {
                // Going through move also queues the primary's shadow object in changedPrimarySet
                // for a PRIMARY baseline at commit.
                move(DeltaType.UNCHANGED, DeltaType.CHANGED, primary);
                // Embedded objects parked while the primary was unchanged are merged into, or
                // become, its to-be-linked set, and the parked entry is dropped so it is not moved
                // twice.
                if(unChangedPrimaryToEmbeddedMap.containsKey(primary))   {
                    if(primaryToEmbeddedToBePersisted.containsKey(primary))    {
                        if(unChangedPrimaryToEmbeddedMap.get(primary)!=null) {
                            primaryToEmbeddedToBePersisted.get(primary).addAll(unChangedPrimaryToEmbeddedMap.get(primary));
                        }
                    }
                    else {
                        primaryToEmbeddedToBePersisted.put(primary, unChangedPrimaryToEmbeddedMap.get(primary));
                    }
                    unChangedPrimaryToEmbeddedMap.remove(primary);
                }
                // Recorded only when a listener exists, so promotions made before a listener is
                // set are not reported later.
                if(listenerObjectChanged != null) changedObjectsForListener.add(primary);
            } finally {
                if (profilePoint_26 != null) profilePoint_26.close();
            }
            if(logger.isDebugEnabled())logger.debug("End movePrimaryFromUnchangedToChanged for "+ primary.toString());
        }


        /**
         * Checks whether an already baselined embedded object of one of the given classes is absent from the input.
         *
         * @param primary
         * @param embeddedObjectRefs1
         * @param classNames classNames of all the alreadybaselinedsecondarytypes.
         * @return
         */
        private boolean processAbsentEmbedded(ObjectReference primary, Set<ShadowObject> embeddedObjectRefs1, Set<String> classNames){
            ProfilePoint profilePoint_27 = ProfilePoint.profileAction("ProfAction_processAbsentEmbedded");
            try {
                // A primary with no existing embedded objects cannot lose any.
                if(primaryToEmbeddedExisting.get(primary)==null) return false;
                Set<ShadowObject> AlreadyBaselinedembeddedObjectRefs = new HashSet<ShadowObject>(primaryToEmbeddedExisting.get(primary));

                Set<ShadowObject> existingEmb = new HashSet<ShadowObject>(AlreadyBaselinedembeddedObjectRefs);
                boolean oldIncludeCheckSum = false;
                boolean isReset = false;
                // Saves any INCLUDECHECKSUMINEQUALS entry already in the method context so it can
                // be restored after the comparison.
                if (MethodContext.getContext() != null && MethodContext.getContext().containsKey("INCLUDECHECKSUMINEQUALS")) {
                    oldIncludeCheckSum = (Boolean) MethodContext.getContext().get("INCLUDECHECKSUMINEQUALS");
                    isReset = true;
                }
                // The entry is set to false just for the removeAll below, then restored, or
                // removed when none was there before.
                MethodContext.getContext().put("INCLUDECHECKSUMINEQUALS", false);
                if (embeddedObjectRefs1 != null) {
                    existingEmb.removeAll(embeddedObjectRefs1);
                }

                if (isReset) {
                    MethodContext.getContext().put("INCLUDECHECKSUMINEQUALS", oldIncludeCheckSum);
                } else {
                    MethodContext.getContext().remove("INCLUDECHECKSUMINEQUALS");
                }

                // Every existing embedded object has an input match, so nothing is absent.
                if (existingEmb.isEmpty()) {
                    return false;
                }
                // Only a missing object of a listed class counts. Example: existing {Doc x, Note
                // y}, input {Doc x}: classNames {Note} gives true, classNames {Doc} gives false.
                for (Iterator<ShadowObject> iterator2 = existingEmb.iterator(); iterator2.hasNext(); ) {
                    ShadowObject secondaryShadowObg = iterator2.next();

                    if(classNames.contains(secondaryShadowObg.getClassType()))   {
                        return true;
                    }

                }

                return false;
                        } finally {
                if (profilePoint_27 != null) profilePoint_27.close();
            }
        }



        /**
         * This will check the delta on the data provided and returns the result.
         * @param primaryObjToShadows the primary object references mapped to their embedded shadow objects
         * @param classNames the class names of the existing embedded objects to compare against
         * @return the delta details
         * @throws WTException the exception
         */
        private HashMap<DeltaType, WTCollection> newCheckRegistration(HashMap<ObjectReference, Set<ShadowObject>> primaryObjToShadows, Set<String> classNames) throws WTException
        {
            if(logger.isDebugEnabled())logger.debug("start newCheckRegistration");
            ProfilePoint profilePoint_28 = ProfilePoint.profileAction("ProfAction_newCheckRegistration");
            try {
            long start = System.currentTimeMillis();
            Set<ShadowObject> existingStandardShadowObjects = new HashSet<ShadowObject>();
            Set<ShadowObject> newStandardShadowObjects = new HashSet<ShadowObject>();
            // Pools, over all primaries, the existing embedded objects of the given classes and
            // the input embedded objects, so one in-memory comparison covers the whole call.
            for (ObjectReference primaryObjRef : primaryObjToShadows.keySet())  {
                if(!primaryToEmbeddedExistingClassBased.containsKey(primaryObjRef)) {
                   consturct_primaryToEmbeddedExistingClassBasedMap(primaryObjRef);
                }
                //Check with given types:
                Set<ShadowObject> existingEmbeddedObjectOfGivenTypes = getExistingEmbeddedObjectOfGivenTypes(primaryObjRef, classNames);
                if(existingEmbeddedObjectOfGivenTypes != null && !existingEmbeddedObjectOfGivenTypes.isEmpty()) {
                    existingStandardShadowObjects.addAll(existingEmbeddedObjectOfGivenTypes);
                }

                Set<ShadowObject> setadVals= primaryObjToShadows.get(primaryObjRef);
                if(setadVals!= null && !setadVals.isEmpty()) newStandardShadowObjects.addAll(setadVals);


            }
                // Compares the pooled input objects with the pooled existing ones across
                // relatedContextsFromChildToRoot for the current target.
                HashMap<DeltaType, WTCollection> deltaListMap = DeltaHelper.computeDeltaForInMemorySets(newStandardShadowObjects, existingStandardShadowObjects, relatedContextsFromChildToRoot, shadowTarget, null, true);
            // ABSENT comes back as baselines and is replaced by the objects they resolve to, which
            // notifyObjectschanged then matches against embedded entries.
            if(deltaListMap.get(DeltaType.ABSENT)!= null && !((WTCollection)deltaListMap.get(DeltaType.ABSENT)).isEmpty())
            {
                WTSet absentShadowbaselines = ShadowHelper.getObjectsFromShadowBaselines((WTCollection) deltaListMap.get(DeltaType.ABSENT));
                deltaListMap.put(DeltaType.ABSENT, absentShadowbaselines);
            }
            printTimeTaken("newCheckRegistration", start, primaryObjToShadows.size());
                if(logger.isDebugEnabled())logger.debug("end newCheckRegistration");
            return deltaListMap;

                      } finally {
                if (profilePoint_28 != null) profilePoint_28.close();
            }
        }

    /**
     * If the class name is not present in the given set then return empty set
     * @param primaryObjRef
     * @param classNames
     * @return
     */
    private Set<ShadowObject> getExistingEmbeddedObjectOfGivenTypes(ObjectReference primaryObjRef, Set<String> classNames) {
        ProfilePoint profilePoint_29 = ProfilePoint.profileAction("getExistingEmbeddedObjectOfGivenTypes");
        try {
        Set<ShadowObject> result = new HashSet<ShadowObject>();
        // A primary with no cached entry or a null entry gives an empty set; class names with no
        // objects add nothing.
        if(primaryToEmbeddedExistingClassBased.containsKey(primaryObjRef)) {
            Map<String, Set<ShadowObject>> classBasedObject = primaryToEmbeddedExistingClassBased.get(primaryObjRef);
            if(classBasedObject == null) return result;
            for(Iterator<String> itr = classNames.iterator(); itr.hasNext(); ) {
                String className = itr.next();
                if(classBasedObject.get(className) != null) result.addAll(classBasedObject.get(className));
            }
        }
        return result;
                } finally {
            if (profilePoint_29 != null) profilePoint_29.close();
        }
    }

    /**
     * Builds the class-name grouping of a primary's existing embedded objects once; a primary
     * without existing ones gets an empty map, so it is not rebuilt either.
     */
    private void consturct_primaryToEmbeddedExistingClassBasedMap(ObjectReference primaryObjRef) {
        ProfilePoint profilePoint_30 = ProfilePoint.profileAction("consturct_primaryToEmbeddedExistingClassBasedMap");
        try {
        if(primaryToEmbeddedExistingClassBased.containsKey(primaryObjRef)) return; //data is already constructed
        Map<String, Set<ShadowObject>> map = new HashMap<String, Set<ShadowObject>>();
        Set<ShadowObject> shadowObjs = primaryToEmbeddedExisting.get(primaryObjRef);
        if(shadowObjs != null) map.putAll(DeltaHelper.convertToTypeToShadowObjectSetMap(shadowObjs));
        primaryToEmbeddedExistingClassBased.put(primaryObjRef, map);
                } finally {
            if (profilePoint_30 != null) profilePoint_30.close();
        }
    }




    /*
         *
         * The set for which the compute has to be happened will be in-memory objects till we commit,
         * During register we can cache in memory. From now on, the persited ones will be acting as existing in  computeRegistrationMethod
     */
    public synchronized void persitEmbeddedInformation() throws WTException {
        // Creates SECONDARY baselines for the new embedded objects and PRIMARY baselines for
        // promoted primaries, links each staged primary to its embedded baselines with ShadowLinks
        // stored in one batch, then clears the staging sets while keeping newPrimary for the next
        // commit.
        ProfilePoint profilePoint_31 = ProfilePoint.profileAction("ProfAction_persitEmbeddedInformation");
        try {
            Map<ObjectReference, ShadowObject> newSecondarySOBaseline=null;
            Map<ObjectReference, ShadowObject>  changedPrimarySOBaseline = null;


            ProfilePoint profilePoint_32 = ProfilePoint.profileAction("ProfAction_persitEmbeddedInformation_createSB");
            try {
            newSecondarySOBaseline = DeltaHelper.createShadowBaseline(newEmbeddedSet, shadowTarget, currentContext, ShadowObjectRole.SECONDARY);
            changedPrimarySOBaseline = DeltaHelper.createShadowBaseline(changedPrimarySet, shadowTarget, currentContext, ShadowObjectRole.PRIMARY);
                        } finally {
                if (profilePoint_32 != null) profilePoint_32.close();
            }
            // After the first commit, the freshly made primary baselines are added to the cached
            // list so later links can find them.
            if(newPrimary!= null) newPrimary.addAll(changedPrimarySOBaseline.values());


            ProfilePoint profilePoint_33 = ProfilePoint.profileAction("ProfAction_persitEmbeddedInformation_getSB");
            try {
            // On the first commit the primary baselines are loaded with the current context as the
            // only starting context id.
            if(newPrimary == null) {
                // Fetch the primary baselines starting from the current context
                ArrayList<Long> parentId = new ArrayList<Long>();
                parentId.add(currentContext.getPersistInfo().getObjectIdentifier().getId());
                newPrimary = DeltaHelper.getShadowBaselinesPickingLatestFromRelatedParentContexts(shadowTarget, parentId, null, ShadowObjectRole.PRIMARY);
            }
            } finally {
                if (profilePoint_33 != null) profilePoint_33.close();
            }

            Map<ObjectReference, ShadowObject> primariesMap = new HashMap<ObjectReference, ShadowObject>();

            // Keys each primary baseline by the reference of the object it shadows, matching the
            // keys of primaryToEmbeddedToBePersisted.
            for (Iterator<ShadowObject> iterator = newPrimary.iterator(); iterator.hasNext();)	{
                ShadowObject primaryShadowObj = iterator.next();
                primariesMap.put(DeltaHelper.buildObjectReference(primaryShadowObj.getClassType(), primaryShadowObj.getID()), primaryShadowObj);
            }

            //Create the Shadowlink:
            String className = ShadowBaseline.class.getName();


            long shadowLinksCount = 0;
            WTHashSet shadowLinkSet = new WTHashSet();
                ProfilePoint profilePoint_34 = ProfilePoint.profileAction("ProfAction_persitEmbeddedInformation_createShadowLinks");
                try {
            for (Iterator<ObjectReference> iterator = primaryToEmbeddedToBePersisted.keySet().iterator(); iterator.hasNext();) {
                ObjectReference primary = iterator.next();
                ShadowObject primaryShadowObj = primariesMap.get(primary); //it comes from newPrimary
                Set<ShadowObject> secondaries = primaryToEmbeddedToBePersisted.get(primary);
                for (Iterator<ShadowObject> iterator2 = secondaries.iterator(); iterator2.hasNext(); ) {
                    ShadowObject secondaryShadowObj = iterator2.next();
                    if (secondaryShadowObj == null) {
                        continue;
                    }
                    else	{
                        // A primary key of 0 marks an embedded object not yet stored; it is
                        // replaced by the baseline just created for it, found through its class
                        // and id. Null entries, and unsaved objects with no new baseline, are
                        // skipped.
                        if(secondaryShadowObj.getPrimaryKey() == 0) {
                            if(newSecondarySOBaseline == null) throw new WTException("New embedded object must be present in newEmbedded set");
                            ObjectReference embeddedRef = DeltaHelper.buildObjectReference(secondaryShadowObj.getClassType(), secondaryShadowObj.getID());
                            secondaryShadowObj = newSecondarySOBaseline.get(embeddedRef);
                        }
                        if(secondaryShadowObj == null) continue;
                        // Both ends point at ShadowBaseline rows by primary key: role A the
                        // primary baseline, role B the embedded one.
                        ShadowLink shadowLink = new ShadowLink();
                        shadowLink.setRoleAObjectRef(DeltaHelper.buildObjectReference(className, primaryShadowObj.getPrimaryKey()));
                        shadowLink.setRoleBObjectRef(DeltaHelper.buildObjectReference(className, secondaryShadowObj.getPrimaryKey()));
                        shadowLinkSet.add(shadowLink);
                        shadowLinksCount++;
                    }
                }
            }
                                } finally {
                        if (profilePoint_34 != null) profilePoint_34.close();
                    }
            logger.debug("ShadowLinks to be created: primaries= "+primaryToEmbeddedToBePersisted.keySet().size() +" Links="+ shadowLinksCount);

                ProfilePoint profilePoint_35 = ProfilePoint.profileAction("ProfAction_persitEmbeddedInformation_storeLinks");
                try {
                    // All links are stored in a single call, and only when there is at least one.
                    if(!shadowLinkSet.isEmpty()) PersistenceServerHelper.store(shadowLinkSet, null, null);
            } finally {
                if (profilePoint_35 != null) profilePoint_35.close();
            }

            // Fresh empty staging sets start the next registration round; newPrimary and
            // unChangedPrimaryToEmbeddedMap are kept.
            newEmbeddedSet = new HashSet<ShadowObject>();
            changedPrimarySet = new HashSet<ShadowObject>();
            primaryToEmbeddedToBePersisted = new HashMap<ObjectReference, Set<ShadowObject>>();
                } finally {
            if (profilePoint_31 != null) profilePoint_31.close();
        }
    }

    /**
     * Returns the cached list when present. Otherwise builds it with the current context id first
     * and, when a parent context is set, the parents' ids; with no current context it stays null
     * and is rebuilt on the next call.
     */
    public ArrayList<Long> getRelatedContextsFromChildToRoot() throws WTException {
        if(relatedContextsFromChildToRoot != null) return relatedContextsFromChildToRoot;
        ArrayList<Long> contexts = null;
        if(currentContext != null) {
            contexts = new ArrayList<Long>();
            contexts.add(currentContext.getPersistInfo().getObjectIdentifier().getId());
            if(parentContext != null) contexts.addAll(DeltaHelper.getParentContextsId(currentContext));
        }
        this.relatedContextsFromChildToRoot = contexts;
        return relatedContextsFromChildToRoot;
    }

    /**
     * Overrides the cached list, which newCheckRegistration passes to the delta computation.
     */
    public void setRelatedContextsFromChildToRoot(ArrayList<Long> relatedContextsFromChildToRoot) {
        this.relatedContextsFromChildToRoot = relatedContextsFromChildToRoot;
    }
    /**
     * Returns a new view each call, or null when onlyForCleanup is true.
     */
    @Override
    public ShadowManager getShadowManager() {
        if (onlyForCleanup) return null;
        return new _ShadowManager();
    }



    /**
     * A null or empty name gives false without a lookup.
     */
    @Override
    public boolean contextExists(String name) throws WTException {
        ShadowContext context = getContext(name);
        if (context == null) return false;
        return true;
    }

    /**
     * Writes elapsed milliseconds and a size at debug level.
     */
    private void printTimeTaken(String message, long startTime, int size)
    {
        logger.debug(message + " took: " + (System.currentTimeMillis() - startTime) + " for size: " + size);
    }

    /**
     * Deletes the whole current context through the helper; with no current context it throws
     * before any deletion.
     */
    @Override
    public void deleteRegistration() throws WTException{
        ProfilePoint profilePoint_36 = ProfilePoint.profileAction("ProfAction_deleteRegistration");
        try {
            if(currentContext == null) throw new WTException("Registrations can be deleted only from the existing context. Here context is "+currentContext);
            ShadowHelper.deleteShadowContext(currentContext);

                } finally {
            if (profilePoint_36 != null) profilePoint_36.close();
        }
    }

    /**
     * Get the registered delta list to do other operations on selected DeltaTypes
     * To start the registration, different method are available from {@literal DeltaManager.newDeltaManager() }
     * @return the  delta list to process on selected objects
     */
    @Override
    public DeltaListManager getDeltaListManager()  {
        // Methods such as move and registerDeletedObjects call this too, so each call creates a
        // fresh view over the same shared state.
        if (onlyForCleanup) return null;
        return new _DeltaListManager();
    }
}
