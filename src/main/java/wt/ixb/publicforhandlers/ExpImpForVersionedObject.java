/*
 * Imports and exports versioned objects, each an iteration tied to a master, for the element-based
 * import framework, handing the per-action work to actors cached by action and tag. On import,
 * elements are matched to existing masters by master ufid and then by number, split into a
 * deferred-attribute group and an immediate group, created, given imported or updated attributes,
 * stored per tag and action inside one transaction, and finalized. The master state shared by
 * these steps (found masters, number-matched masters and the lookup cache) is reset after each
 * batch and in finalizeImport, which also notifies every stored target. On export, master
 * references and creator/modifier principals are registered as embedded objects of each iteration.
 */
package wt.ixb.publicforhandlers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.facade.ixb.tag.IxTagType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.iba.value.IBAHolder;
import wt.iba.value.service.MultiObjIBAValueDBService;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.actor.ActorFactory;
import wt.ixb.actor.ActorTemplateForVersioned;
import wt.ixb.archive.ArchiveHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.FederationContextType;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforapps.contextData.ImportContextData;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.ixb.util.IXBVersionHelper;
import wt.method.MethodContext;
import wt.org.OrganizationOwned;
import wt.org.OrganizationOwnedVersion;
import wt.org.WTOrganization;
import wt.pom.Transaction;
import wt.type.TypedUtility;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.ufid.UfidException;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.StandardVersionControlService;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * An ExpImpForObjects subclass for classes which have Version label, both a
 * Master and an Object, and both Master and Object can be mapped uniquely with
 * each other.
 */
public abstract class ExpImpForVersionedObject extends ClassExporterImporterTemplate {
	/**
	 * Bundle class name for the localized message that outputLog attaches to the sync info of an
	 * updated object.
	 */
	private static final String IXB_RESOURCE = ixbResource.class.getName();
	/**
	 * Action name of the pick-existing action; held as an Object but still a String, so both
	 * actionName.equals(...) and PICK_EXISTING_OBJECT_ACTION.equals(...) compare text. Under this
	 * action, objects that are not new skip container setup and master post-store, and stored
	 * objects get their derivedFrom and predecessor references re-resolved from ufids.
	 */
	private static final Object PICK_EXISTING_OBJECT_ACTION = "PickExistingObject";
	/**
	 * Per-batch memo of master lookups by element. findMasters fills it from the number query, and
	 * validateMasterExistingObjFromTag stores null for elements judged to have a new master, so
	 * containsKey, not a non-null value, marks an element as settled. Replaced with a fresh map
	 * after each batch and in finalizeImport.
	 */
	private Map<IxbElement, Mastered> foundMasterCache = new HashMap<>();
	
	/**
	 * Object identifiers of masters matched to an existing master during the current batch;
	 * isMasterNew treats every master missing from this set as new, even one that is already
	 * persistent.
	 */
	private HashSet<ObjectIdentifier> foundMasters = new HashSet<>();
	/**
	 * Masters matched through the number lookup rather than only by master ufid;
	 * checkForValidTypeID compares type names only for iterations whose master is in this set.
	 */
	private HashSet<ObjectIdentifier> foundMastersWithNumber = new HashSet<>();
	/**
	 * Display strings of elements whose action is Ignore, built as name (number)
	 * versionId.iterationId; outputLog counts an object as ignored when its display identity
	 * equals one of them.
	 */
	private HashSet<String> ignored = new HashSet<>();
    /**
     * Actor cache keyed first by action name, then by element tag, so each action and tag pair
     * gets one actor instance for the lifetime of this handler; finalizeImportObjects relies on
     * that sharing to group pairs by actor.
     */
    private HashMap<String, Map<String, ActorTemplateForVersioned>> actionTagMap = new HashMap<>();
	private List<Mastered> masterList = new ArrayList<>();

    /**
     * Objects that passed through postStoreSteps with a non-null object, persisted or not;
     * finalizeImport sends each a finalize notification and then starts a new vector.
     */
    protected Vector targetObjs = new Vector();
	/**
	 * Attribute name handed to the batch master query in findMasters as the field that element
	 * numbers are matched against.
	 */
	public static String NUMBER = "number";
	
	/**
	 * Uses the inherited priority but turns a WTException into priority 0, so an object that
	 * cannot be ranked does not stop the export ordering.
	 */
	public int getAdditionalExportPriority(Object referencedObject)
			throws WTException {
		try {
			return super.getAdditionalExportPriority(referencedObject);
		} catch (WTException ex) {
			return 0;
		}
	}

	/**
	 * Looks up the element's action; Ignore elements get no conflict check, and any other action
	 * delegates to the actor cached for that action and the element's own tag.
	 */
	@Override
    public void _checkConflicts(final IxbElement elem,
                                final Importer importer) throws WTException {
        try (ProfilePoint pc = ProfilePoint.profileAction("ProfAction_ExpImpForVersionedObject_checkConflicts2")) {
            String actionName = IxbHndHelper.getActionName(elem, importer);
            if (!"Ignore".equals(actionName)) {
                getActor(actionName, elem.getTag())._checkConflicts(this, elem, importer);
            }
        }
	}

    /**
     * Batch variant where the caller supplies one action and tag for the whole list, so every
     * element is checked by the same actor; Ignore skips the list.
     */
    @Override
    public void _checkConflicts(final List<IxbElement> elemList,
                                final Importer importer,
                                final String actionName,
                                final String tag) throws WTException {
        final String mName = "_checkConflicts()";
        try (ProfilePoint pc = ProfilePoint.profileAction("ProfAction_ExpImpForVersionedObject_checkConflicts4")) {
            LOGGER.info(mName + " start");
            if (!"Ignore".equals(actionName)) {
                getActor(actionName, tag)._checkConflicts(this, elemList, importer);
            }
            LOGGER.info(mName + " end");
        }
    }

    /**
     * Deprecated single-element import: logs a deprecation warning, then runs the element through
     * importElementsBatchDefault directly rather than importElements, so a subclass override of
     * importElement that calls super does not come back to its own override through the
     * isOverridden check. Returns null for the Ignore action, where the batch path creates
     * nothing, and otherwise the object of the first returned pair.
     */
    @Override
    public Object importElement(IxbElement element, Importer importer)
            throws WTException {
        LOGGER_DEPRECATION.warn(IxbHndHelper.getDeprecatedApiLogMsg("importElement",
                                                                    this.getClass().getName()));
        List<IxbElement> elems = new ArrayList<>();
        elems.add(element);
        String actionName = IxbHndHelper.getActionName(element, importer);
        List<IxbHndHelper.ElementObjectPair> list = importElementsBatchDefault(elems, importer, actionName, element.getTag());
        return (list == null ? null : list.get(0).object);

    }

    /**
     * Import multiple objects.
     *
     * If a subclass overrides importElement(), it is called for each element;
     * otherwise the elements are imported as a batch.
     *
     * @param elements
     * @param importer
     * @param actionName
     * @param tag is tagname of elements on the list; they have to have same tag for this method to work.
     * @return
     * @throws WTException
     */
    public List<IxbHndHelper.ElementObjectPair> importElements(List<IxbElement> elements,
                                                                Importer importer,
                                                                String actionName,
                                                                String tag) throws WTException {
        // Chooses between two paths by asking whether the concrete class overrides
        // importElement(IxbElement, Importer); a reflection failure there aborts as WTException. A
        // null list counts as size 0.
        final String method = "ExpImpForVersionedObject.importElements()";
        LOGGER.info(method + " start");

        boolean ovr = true;
        try {
            ovr = IxbHndHelper.isOverridden(ExpImpForVersionedObject.class,
                                            getClass(),
                                            "importElement",
                                            IxbElement.class,
                                            Importer.class);
        } catch (Exception ex) {
            throw new WTException(ex);
        }
        int size = (elements == null ? 0 : elements.size());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(method + ": overriden=" + ovr + " size=" + size);
        }
        List<IxbHndHelper.ElementObjectPair> retVal = null;

        // Per-element path: each element is set as the importer's current object id around its own
        // importElement call so conflicts raised inside refer to it, and the id is cleared once
        // the loop ends. The result keeps input order, one pair per element, holding whatever
        // object the override returned.
        if (ovr) {
            retVal = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                IxbElement elem = elements.get(i);
                importer.setCurrentObjId(elem);
                Object obj = importElement(elem, importer);
                retVal.add(new IxbHndHelper.ElementObjectPair(elem, obj));
            }
            importer.setCurrentObjId(null);
        } else {
            // Batch path, which returns null for the Ignore action.
            retVal = importElementsBatchDefault(elements, importer, actionName, tag);
		}
        LOGGER.info(method + " end");
        return retVal;
	}

    /**
     * Shared batch import: records Ignore elements and returns null; otherwise finds masters for
     * all elements, splits them by whether attribute import must be deferred, imports each group
     * through importElementsForMasters and resets the per-batch master state. actionName must be
     * non-null and apply to every element, since the actor is chosen once from it and tag.
     */
    private List<IxbHndHelper.ElementObjectPair> importElementsBatchDefault(List<IxbElement> elements,
                                                                            Importer importer,
                                                                            String actionName,
                                                                            String tag) throws WTException {
        final String method = "ExpImpForVersionedObject.importElementsBatchDefault()";
        try (ProfilePoint pc = ProfilePoint.profileAction("ProfAction_ExpImpForVersionedObject_importElementsBatchDefault")) {
            LOGGER.info(method + " start");

            int size = (elements == null ? 0 : elements.size());
            List<IxbHndHelper.ElementObjectPair> retVal = null;

            // Ignore returns here, before the master caches are reset below, and creates no
            // objects.
            if (actionName.equals("Ignore")) {
                for (int i = 0; i < size; i++) {
                    IxbElement elem = elements.get(i);
                    // Key format matches the one previewElement builds; for example name Bolt,
                    // number B-1, versionId A and iterationId 2 give "Bolt (B-1) A.2".
                    ignored.add(elem.getValue("name") + " (" +
                                elem.getValue("number") + ") " +
                                elem.getValue("versionInfo/versionId") +
                                "." +
                                elem.getValue("versionInfo/iterationId"));
                }
                return null;
            } else {

                // One actor serves the whole list, chosen by the action and the tag given by the
                // caller.
                ActorTemplateForVersioned actor = getActor(actionName, tag);

                ArrayList<IxbHndHelper.ElementObjectPair> list1 = new ArrayList<>();
                ArrayList<IxbHndHelper.ElementObjectPair> list2 = new ArrayList<>();

                // The getMasters shown here yields exactly one pair per element, but grouped by
                // container, so pairs may be in a different order from elements; only the count is
                // shared, and the loop below reads pairs alone.
                List<IxbHndHelper.ElementObjectPair> pairs = getMasters(elements, importer);

                for (int i = 0; i < size; i++) {
                    // pairs with an existing master whose object is not yet in the context get deferred IBA import
                    IxbHndHelper.ElementObjectPair pair = pairs.get(i);
                    boolean delayed = false;
                    if (pair.object != null) {
                        String ufidString = pair.element.getValue("ObjectID/ufid");

                        // When copy-forward IBAs are skipped, no pair is deferred. Example: an
                        // element whose master was found and whose ufid has no object in the
                        // import context data yet goes to list1; one with a new master, or whose
                        // ufid is already mapped, goes to list2.
                        if (!importer.isSkipCopyForwardIBAs()) {
                            ImportContextData contextData = importer.getContextData();
                            Object obj = contextData.getObjectForUfid(ufidString);
                            if (obj == null) {
                                delayed = true;
                            }
                        }
                    }
                    if (delayed) {
                        list1.add(pair);
                    } else {
                        list2.add(pair);
                    }
                }

                List<IxbHndHelper.ElementObjectPair> retPairs = new ArrayList<>();
                // The deferred flag is importer state read during the nested import, so it is set
                // just before each group: the deferred group runs first with it true, then the
                // rest with it false. Results follow that group order, not input order.
                if (list1.size() > 0) {
                    importer.setDeferredIBAImport(true);
                    retPairs.addAll(importElementsForMasters(list1, actionName, actor, importer));
                }
                if (list2.size() > 0) {
                    importer.setDeferredIBAImport(false);
                    retPairs.addAll(importElementsForMasters(list2, actionName, actor, importer));
                }
                retVal = retPairs;

                LOGGER.info(method + " end");
            }

            // Clears the master caches so the next batch queries again instead of reusing matches
            // from this one.
            foundMasters = new HashSet<>();
            foundMastersWithNumber = new HashSet<>();
            foundMasterCache = new HashMap<>();

            return retVal;
        }
    }

    /**
     * Imports the elements whose masters have been looked up: creates the objects, imports or
     * updates their attributes through the actor, then stores them and runs the post-store steps.
     * @param list, a list of objects to import
     * @param actionName, the name of the action to be taken.
     * @param versActor, the Actor for Versioned objects who takes the requested action
     * @param importer
     * @return a list of pairs: IxbElement, Object.
     * @throws WTException
     */
    private List<IxbHndHelper.ElementObjectPair> importElementsForMasters(List<IxbHndHelper.ElementObjectPair> list,
                                                                            String actionName,
                                                                            ActorTemplateForVersioned versActor,
                                                                            Importer importer)
            throws WTException {
        // Expects pairs from getMasters whose object is the existing master or null. Steps run in
        // a fixed order: create, split updates from full attribute imports, fill containers and
        // handle existing masters, prestore, store, then post-store; each later step works on the
        // list the previous one returned.
        final String method = "ExpImpForVersionedObject.importElementsForMasters()";
        try (ProfilePoint pc = ProfilePoint.profileAction("ProfAction_ExpImpForVersionedObject_importElementsForMasters")) {
            LOGGER.info(method + " start");

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(method + ": actor=" + versActor.getClass().getName() +
                             " size=" + list.size());
            }
            // IxbElement-Mastered map for later use
            HashMap<IxbElement, Mastered> map = new HashMap<>();

            List<IxbHndHelper.ElementObjectPair> retList = null;
            List<IxbElement> elems = new ArrayList<>();

            // Builds the element list for creation in the order of the input pairs, while map
            // keeps the master only for pairs whose master was found.
            for (int j = 0; j < list.size(); j++) {
                IxbHndHelper.ElementObjectPair pair = list.get(j);
                if (pair.object != null) {
                    // remember the master
                    map.put(pair.element, (Mastered) pair.object);
                }
                elems.add(pair.element);
            }
            List<IxbHndHelper.ElementObjectPair> objList = null;
            // batch
            objList = createObjects(elems, importer);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(method + ": createSize=" + objList.size());
            }

            List<IxbHndHelper.ElementObjectPair> objList0 = null;
            // In an archive restore only objects that isObjectNew reports as new go on, and the
            // rest are dropped from the returned list; elsewhere every created pair continues.
            if (ArchiveHelper.isArchiveRestoreContext(importer)) {
                objList0 = new ArrayList<>();
                for (int i = 0; i < objList.size(); i++) {
                    IxbHndHelper.ElementObjectPair pair = objList.get(i);
                    Object obj = pair.object;
                    if (isObjectNew(obj)) {
                        objList0.add(pair);
                    }
                }
            } else {
                objList0 = objList;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(method + ": size=" + objList0.size());
            }

            // batch
            List<IxbHndHelper.ElementObjectPair> objUpdList = versActor._getObjectsToUpdate(this, objList0, importer);
            if (objUpdList != null && objUpdList.size() > 0) {
                objList0.removeAll(objUpdList);
            }

            String expName = this.getClass().getName();
            if (objList0.size() > 0) {
                // Profiling labels include the concrete handler class name so each subclass is
                // measured separately.
                try (ProfilePoint pc0 = ProfilePoint.profileAction("ProfAction_" + expName + "_importObjectsAttributes")) {
                    // batch
                    objList0 = versActor._importObjectsAttributes(this, objList0, importer);
                }
            }
            if (objUpdList != null && objUpdList.size() > 0) {
                try (ProfilePoint pc1 = ProfilePoint.profileAction("ProfAction_" + expName + "_updateObjectsAttributes")) {
                    // batch
                    objUpdList = versActor._updateObjectsAttributes(this, objUpdList, importer);
                }
            }
            if (objUpdList != null) {
                objList0.addAll(objUpdList);
            }

            // loop
            for (int i = 0; i < objList0.size(); i++) {
                IxbHndHelper.ElementObjectPair pair = objList0.get(i);
                Object obj = pair.object;
                if (obj != null &&
                    (!actionName.equals(PICK_EXISTING_OBJECT_ACTION) ||
                     isObjectNew(obj)) &&
                    !actionName.equals("SubstituteObject")) {
                    IxbElement elem = pair.element;
                    // set the container for the object and its master
                    WTContainerRef cr = IxbHndHelper.getContainerRefFromImporter(elem, importer);
                    WTContained cont = (WTContained) obj;
                    // An object that already carries a container reference keeps it; a property
                    // veto is rethrown as WTException.
                    if (cont.getContainerReference() == null) {
                        try {
                            cont.setContainerReference(cr);
                        } catch (WTPropertyVetoException ex) {
                            throw new WTException(ex);
                        }
                    }
                    Mastered mast = ((Iterated) obj).getMaster();
                    if (isObjectNew(mast)) {
                        setMasterContainerReference(((Iterated) obj).getMaster(), cr);
                    }
                    if (!isMasterNew((Iterated) obj)) {
                        // if the master already existed, the actor must
                        // do something about it now
                        Mastered master = map.get(pair.element);
                        versActor.postStoreMaster(master, pair.element, importer, true);
                    }
                }
            }

            // Each stage runs only for a non-empty list and may return a replaced list, which is
            // what later stages and the caller get.
            if (objList0.size() > 0) {
                objList0 = preStoreBatch(objList0, importer);
            }
            if (objList0.size() > 0) {
                objList0 = storeObjects(objList0, importer);
            }
            if (objList0.size() > 0) {
                postStoreSteps(objList0, importer, actionName, versActor);
            }

            retList = objList0;

            LOGGER.info(method + " end");
            return retList;
        }
    }

    /**
     * A list may mix actions and tags, so pairs are grouped by actor first; each group runs the
     * inherited finalization and then the actor's own. Output is concatenated per actor in HashMap
     * iteration order, so it need not match input order.
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> finalizeImportObjects(boolean isNewVer,
                                                                        List<IxbHndHelper.ElementObjectPair> list,
                                                                        Importer importer) throws WTException {
        List<IxbHndHelper.ElementObjectPair> retVals = new ArrayList<>();
        Map<ActorTemplateForVersioned, List<IxbHndHelper.ElementObjectPair>> map = getActor(list, importer);
        Set<ActorTemplateForVersioned> set = map.keySet();
        Iterator<ActorTemplateForVersioned> actors = set.iterator();
        while (actors.hasNext()) {
            ActorTemplateForVersioned actor = actors.next();
            List<IxbHndHelper.ElementObjectPair> list0 = map.get(actor);
            List<IxbHndHelper.ElementObjectPair> list1 = super.finalizeImportObjects(isNewVer, list0, importer);
            List<IxbHndHelper.ElementObjectPair> list2 = actor._finalizeImportObject(this, isNewVer, list1, importer);
            for (int j = 0; j < list2.size(); j++) {
                retVals.add(list2.get(j));
            }
        }
        return retVals;
    }

	/******** methods relating to master management *******/
	public boolean isMasterNew(Iterated obj) {
		// Delegates to the master overload, so the iteration must have a master with persist info.
		return (isMasterNew(obj.getMaster()));
	}

	public boolean isMasterNew(Mastered master) {
		// A master counts as new when its object identifier was not recorded as found in this
		// batch; a persistent master that was never looked up also reports new.
		ObjectIdentifier oid = master.getPersistInfo().getObjectIdentifier();
		return (!foundMasters.contains(oid));
	}

	/**
	 * Records a master as found so isMasterNew returns false for it; null is ignored.
	 */
	public void addFoundMaster(Mastered master) {
		if (master != null) {
			ObjectIdentifier oid = master.getPersistInfo()
					.getObjectIdentifier();
			foundMasters.add(oid);
		}
	}

    /**
     * @param action
     * @param objectType is needed because the same action can be used for various types and requires different Actors.
     * @return the cached or newly created actor
     * @throws WTException
     */
    private ActorTemplateForVersioned getActor(String action, String objectType) throws WTException {
        // Creates the actor through the factory on the first request for an action and tag and
        // caches it; later calls with the same pair return the same instance.
        Map<String, ActorTemplateForVersioned> objectTypeToActor = actionTagMap.get(action);
        if (objectTypeToActor == null) {
            objectTypeToActor = new HashMap<>();
            actionTagMap.put(action, objectTypeToActor);
        }
        ActorTemplateForVersioned actor = objectTypeToActor.get(objectType);
        if (actor == null) {
            actor = (ActorTemplateForVersioned) ActorFactory.createVersionedActor(action, objectType, false);
            objectTypeToActor.put(objectType, actor);
        }
		return actor;
	}

    /**
     * Get actor for a batch of objects. Process in a loop each IxbElement to determine
     * its action and tag. Group together all objects which share the same actor.
     *
     * @param list
     * @param importer
     * @return Set of actors as well as IxbElement sublists on which they must work
     * @throws WTException
     */
    private Map<ActorTemplateForVersioned, List<IxbHndHelper.ElementObjectPair>> getActor(List<IxbHndHelper.ElementObjectPair> list,
                                                                                            Importer importer)
            throws WTException {
        // Groups by actor instance: since getActor caches per action and tag, elements sharing
        // both land in the same list, kept in input order. Example: two elements of one tag with
        // action A and one with action B give two groups, of two and one pairs.
        Map<ActorTemplateForVersioned, List<IxbHndHelper.ElementObjectPair>> retMap =
            new HashMap<>();

        for (IxbHndHelper.ElementObjectPair pair : list) {
            String actionName = IxbHndHelper.getActionName(pair.element, importer);
            String tag = pair.element.getTag();
            // This has to be the tag of the element because not all versioned objects must be handled same way
            ActorTemplateForVersioned actor = getActor(actionName, tag);
            List<IxbHndHelper.ElementObjectPair> objList = retMap.get(actor);
            if (objList == null) {
                objList = new ArrayList<>();
                retMap.put(actor, objList);
            }
            objList.add(pair);
        }
        return retMap;
    }

	/**
	 * Only a master not found in this batch gets the container; a found master keeps its own. A
	 * property veto becomes WTException.
	 */
	protected void setMasterContainerReference(Mastered master, WTContainerRef cr)
			throws WTException {
		if (isMasterNew(master)) {
			try {
				((WTContained) master).setContainerReference(cr);
			} catch (WTPropertyVetoException ex) {
				throw new WTException(ex);
			}
		}
	}

	/**
	 * Contains the steps that need to happen after the master and the version object
	 * are stored: attributes after store, foreign key references, masters, birth ufids
	 * and finalization of the imported objects.
	 * @param list, a pair of iExb element and object its represents, must have the object already set
	 * @param importer
	 * @param actionName, string representing the action treated on the objects
	 * @param actor
	 * @throws WTException
	 */
    private void postStoreSteps(List<IxbHndHelper.ElementObjectPair> list,
                                Importer importer,
                                String actionName,
                                ActorTemplateForVersioned actor) throws WTException {
        // Expects stored pairs whose objects are Iterated and, for the master steps, Versioned.
        // Runs in order: type checks and collection of persisted pairs, actor attribute import
        // after store, foreign-key refresh for the pick-existing action, master post-store or
        // birth ufid storage, finalization of new and old objects, and clearing the context ufids
        // for the list.
        try (ProfilePoint pc = ProfilePoint.profileAction("ProfAction_ExpImpForVersionedObject_postStoreSteps")) {
            int numItems = (list == null ? 0 : list.size());
            final String method = "ExpImpForVersionedObject.postStoreSteps()";
            LOGGER.info(method + " start");

            List<Mastered> masterList = new ArrayList<>();
            List<IxbElement> elementList = new ArrayList<>();
            List<IxbHndHelper.ElementObjectPair> persistedObjectList = new ArrayList<>();


            // First pass: every pair with an object gets the type check, and only persisted ones
            // go on to the attribute and master steps.
            for (int j = 0; j < numItems; j++) {
                IxbHndHelper.ElementObjectPair pair = list.get(j);

                Object obj = pair.object;

                // The type check runs only for pairs that carry an object.
                if (obj != null) {
                    // The cast requires every stored object to be Iterated.
                    checkForValidTypeID((Iterated) obj, pair.element, importer);
                    if (isPersistent((Persistable) obj)) {
                        persistedObjectList.add(pair);
                    }
                }
            }

            // allow actor to handle IBA first
            actor.importObjectsAttributesAfterStore(this, persistedObjectList, importer);

            // Under the pick-existing action, derivedFrom and predecessor references are
            // re-resolved from ufids and the changed objects are written in one update call; an
            // empty result issues no update.
            if (PICK_EXISTING_OBJECT_ACTION.equals(actionName)) {
                WTCollection col = updateForeignKeyReferences(importer, list);
                if (col.size() > 0) {
                    PersistenceServerHelper.manager.update(col, false);
                }
            }

            for (int j = 0; j < persistedObjectList.size(); j++) {
                // At this point, assume each object has a parallel element
                IxbHndHelper.ElementObjectPair pair = persistedObjectList.get(j);
                Object obj = pair.object;
                IxbElement elem = pair.element;

                // Same action filter as the pre-store pass. New masters are gathered for birth
                // ufid storage; an existing master goes straight to the actor's postStoreMaster.
                if ((!actionName.equals(PICK_EXISTING_OBJECT_ACTION) ||
                     isObjectNew(obj)) && !actionName.equals("SubstituteObject")) {

                    // if the master is new, try to set the BirthUfid later
                    Mastered master = ((Versioned)obj).getMaster();
                    if (isMasterNew(master)) {
                        masterList.add(master);
                        elementList.add(elem);
                    } else {
                        actor.postStoreMaster(master, elem, importer, true);
                    }
                }
            }

            if (masterList.size() > 0) {
                // masterList.size() == elementList.size()
                IxbHndHelper.storeObjectsBirthUfidForMaster(masterList, elementList, importer);
            }

			// find the objects to handle as part of ufid/target set; ignore the rest
            List<IxbHndHelper.ElementObjectPair> newList = new ArrayList<>();
            List<IxbHndHelper.ElementObjectPair> oldList = new ArrayList<>();
            // This pass covers every pair with an object, persisted or not; each is queued for the
            // finalize notification and split by isObjectNew so finalizeImportObjects gets the
            // matching isNewVer flag.
            for (int j = 0; j < numItems; j++) {
                IxbHndHelper.ElementObjectPair pair = list.get(j);
                Object obj = pair.object;
                if (obj != null) {
                    // use for finalizeImport notification later
					targetObjs.add(obj);
                    if (isObjectNew(obj)) {
                        newList.add(pair);
                    } else {
                        oldList.add(pair);
                    }
                }
            }

            // process remembered objects
            if (newList.size() > 0) {
                // New objects are finalized and remembered before old ones; the boolean passed to
                // both calls says which group is being handled.
                List<IxbHndHelper.ElementObjectPair> finalizedObjectsList =
                    finalizeImportObjects(true, newList, importer);
                rememberNewObjectsInfo(finalizedObjectsList, true, importer);
            }

            if (oldList.size() > 0) {
                List<IxbHndHelper.ElementObjectPair> finalizedObjectsList =
                    finalizeImportObjects(false, oldList, importer);
                rememberNewObjectsInfo(finalizedObjectsList, false, importer);
            }

            // Drops the ufid entries of this list from the import context data once all post-store
            // steps are done.
            ImportContextData contextData = importer.getContextData();
            contextData.clearUfids(list);

            LOGGER.info(method + " end");
        }
    }

    /**
     * Collects the derivedFrom and predecessor ufids of the given version objects and
     * resolves them into object references.
     * @param importer
     * @param list
     * @return the objects whose references have to be updated
     * @throws UfidException
     * @throws WTException
     */
    private WTCollection updateForeignKeyReferences(final Importer importer,
                                                    final List<IxbHndHelper.ElementObjectPair> list)
        throws UfidException, WTException {
        // For each pair, the ufids under versionInfo/derivedFrom and versionInfo/predecessor are
        // parsed, and a reference to the imported object is filed under each parsed ufid in the
        // matching map; a ufid that parses to null adds nothing. The two anonymous setters then
        // let one resolver read and write either reference kind.
        final HashMap<Ufid, WTSet> derFromMap = new HashMap<>();
        final HashMap<Ufid, WTSet> predMap = new HashMap<>();

        for (int i = 0; i < list.size(); i++) {
            IxbHndHelper.ElementObjectPair pair = list.get(i);
            Versioned versobj = (Versioned) pair.object;

            IxbElement elem = pair.element;
            IxbElement ve = elem.getElement("versionInfo/derivedFrom/ObjectReference");
            if (ve != null) {
                String temp = ve.getValue("ufid");
                Ufid foreignUfid = IxbHndHelper.getUfidOfUfidXmlImage(temp);
                if (foreignUfid != null) {
                    ObjectReference objref =
                        ObjectReference.newObjectReference((Persistable) versobj);
                    recordRef(foreignUfid, objref, derFromMap);
                }
            }
            IxbElement ve2 = elem.getElement("versionInfo/predecessor/ObjectReference");
            if (ve2 != null) {
                String temp2 = ve2.getValue("ufid");
                Ufid foreignUfid2 = IxbHndHelper.getUfidOfUfidXmlImage(temp2);
                if (foreignUfid2 != null) {
                    ObjectReference objref =
                        ObjectReference.newObjectReference((Persistable) versobj);
                    recordRef(foreignUfid2, objref, predMap);
                }
            }
        }

        // Reads and writes the derivedFrom reference and exposes the map of objects waiting on
        // each derivedFrom ufid.
        ForeignKeyReferenceSetter derFromSetter = new ForeignKeyReferenceSetter() {
            public Map<Ufid, WTSet> getReferencesMap() {
                return derFromMap;
            }
            public ObjectReference getForeignKeyRef(Versioned obj) {
                return VersionControlHelper.getDerivedFrom(obj);
            }
            public void setForeignKeyRef(Versioned obj, ObjectReference objRef) throws WTException {
                VersionControlHelper.setDerivedFrom(obj, objRef);
            }
        };
        // Same contract for the predecessor reference.
        ForeignKeyReferenceSetter predSetter = new ForeignKeyReferenceSetter() {
            public Map<Ufid, WTSet> getReferencesMap() {
                return predMap;
            }
            public ObjectReference getForeignKeyRef(Versioned obj) throws WTException {
                return VersionControlHelper.getPredecessor(obj);
            }
            public void setForeignKeyRef(Versioned obj, ObjectReference objRef) throws WTException {
                VersionControlHelper.setPredecessor(obj, objRef);
            }
        };

        List<ForeignKeyReferenceSetter> setList = new ArrayList<>();
        setList.add(derFromSetter);
        setList.add(predSetter);
        
        // Resolves both kinds in one pass over the union of their ufids and returns the refreshed
        // objects to update.
        return resolveForeignKeyRefsViaUfids(importer, setList);
	}

	/**
	 * Multimap insert: objects referring to the same foreign ufid share one set. Example: two
	 * imported iterations both derived from ufid U leave U mapped to a set of two references.
	 */
	private void recordRef(Ufid foreignUfid, ObjectReference objref, Map<Ufid, WTSet> refMap) {
        WTSet set = refMap.get(foreignUfid);
        if (set != null) {
            set.add(objref);
        } else {
            set = new WTHashSet();
            set.add(objref);
            refMap.put(foreignUfid, set);
		}
	}

    /**
     * Finds the local object for every ufid from all setters through the federation service and
     * sets changed references on the in-memory objects. It then refreshes a clone of that list
     * from the database and copies each setter's reference from the resolved entry onto the
     * refreshed entry at the same index, so the returned objects carry current persisted state
     * plus the new references.
     */
    private WTCollection resolveForeignKeyRefsViaUfids(Importer importer,
                                                       List<ForeignKeyReferenceSetter> setList)
        throws WTException, UfidException {
        // A set removes ufids named by both reference kinds, so each is queried once.
        Set<Ufid> ufidSet = new HashSet<>();
        
        for (ForeignKeyReferenceSetter setter : setList) {
            ufidSet.addAll(setter.getReferencesMap().keySet());
        }
        
		LOGGER.debug("ExpImpForVersionedObject.resolveForeignKeyRefsViaUfids(): ufidSet.size() - " + ufidSet.size());

		Vector<Ufid> ufidVector = new Vector<>(ufidSet);
		Map ufidsToObjects =
			FederatableServerHelper.service.findCorrespondingObjectSet(ufidVector);
		LOGGER.debug("ExpImpForVersionedObject.resolveForeignKeyRefsViaUfids(): ufidsToObjects.size() - " +
			ufidsToObjects.size());

        WTArrayList objectsToProcess =
            resolveForeignKeyRefs(setList, ufidsToObjects, false);
        
		// refresh;
		WTArrayList objectsForUpdate = (WTArrayList) objectsToProcess.clone();
		CollectionsHelper.manager.refresh(objectsForUpdate);
        // Both lists must keep the same order and size for the index pairing to hold.
        for (int i = 0; i < objectsToProcess.size(); i++) {
            Versioned objectForUpdate = (Versioned) objectsForUpdate.getPersistable(i);
            Versioned resolvedObject = (Versioned) objectsToProcess.getPersistable(i);
            for (ForeignKeyReferenceSetter setter : setList) {
                setter.setForeignKeyRef(objectForUpdate, setter.getForeignKeyRef(resolvedObject));
            }
		}
		LOGGER.debug("ExpImpForVersionedObject.resolveForeignKeyRefsViaUfids(): returning " +
			objectsForUpdate.size() + " objects to update");

		return objectsForUpdate;

	}

    /**
     * For each ufid and its local target, every object waiting on that ufid gets the target's
     * reference when it differs from the current one. With multiRef false an object already
     * collected under the same reference is reused, so changes from both kinds accumulate on one
     * instance. Example: X derived from U1 with predecessor U2; after U1 sets derivedFrom on X, U2
     * finds X in the map and sets its predecessor on that same X. Each changed object is returned
     * once.
     */
    private WTArrayList resolveForeignKeyRefs(Collection<ForeignKeyReferenceSetter> setters,
                                              Map ufidsToObjects,
                                              boolean multiRef)
        throws WTException, ObjectNoLongerExistsException {
        WTValuedMap objectsToUpdateRefsFor = new WTValuedHashMap();
        for (Iterator ufids = ufidsToObjects.entrySet().iterator(); ufids.hasNext(); ) {
            Map.Entry entry = (Map.Entry)ufids.next();
            Ufid ufid = (Ufid)entry.getKey();
            Federatable target = (Federatable)entry.getValue();

            for (ForeignKeyReferenceSetter setter : setters) {
                Map<Ufid, WTSet> refMap = setter.getReferencesMap();
                WTSet references = refMap.get(ufid);
                if (references != null) {
                    for (Iterator objects = references.persistableIterator(); objects.hasNext(); ) {
                        Versioned toResolve = (Versioned) objects.next();
                        ObjectReference objectRef =
                            ObjectReference.newObjectReference(toResolve);
                        ObjectReference oldValue =
                            setter.getForeignKeyRef(toResolve);

                        ObjectReference newValue = null;
                        // A ufid with no target gives no new value, so its referrers are left
                        // unchanged.
                        if (((Persistable) entry.getValue()) != null)
                            newValue = ObjectReference.newObjectReference((Persistable) target);

                        if (newValue != null) {
                            if (!newValue.equals(oldValue)) {
                                // With multiRef the object is only collected, without setting the
                                // reference.
                                if (multiRef) {
                                    objectsToUpdateRefsFor.put(objectRef, toResolve);
                                } else {
                                    Versioned sv =
                                        (Versioned) objectsToUpdateRefsFor.getPersistable(objectRef);
                                    if (sv != null) {
                                        setter.setForeignKeyRef(sv, newValue);
                                        objectsToUpdateRefsFor.put(objectRef, sv);
                                        // continue moves on to the next referrer of this ufid
                                        // after updating the instance already collected.
                                        continue;
                                    }
                                    setter.setForeignKeyRef(toResolve, newValue);
                                    objectsToUpdateRefsFor.put(objectRef, toResolve);
                                }
                            }
                        }
                    }
                }
            }
        }

        // iterate through results...
        Iterator results = objectsToUpdateRefsFor.wtValues().persistableIterator();
        WTArrayList updateList = new WTArrayList();

        while (results.hasNext()) {
            Versioned newer =
                (Versioned) results.next();
            updateList.add(newer);
        }
        
        return updateList;

    }

	/**
	 * Check for the condition where the typeid of the object on the server matches the typeid of the importing object
	 */
	private void checkForValidTypeID(Iterated obj, IxbElement elem, Importer importer) throws WTException {
		// Only iterations whose master was matched by number are checked. The predecessor's type
		// name is compared with the importing object's; when both are non-null and differ, an
		// existing-object attribute conflict naming both types is added for the current object id.
		ObjectIdentifier masterOid = obj.getMaster().getPersistInfo().getObjectIdentifier();

		if (foundMastersWithNumber.contains(masterOid)) {

			if (obj.getIterationInfo().getPredecessor() != null) {
				Persistable predecessor = (Persistable) obj.getIterationInfo().getPredecessor().getObject();

				// the predecessor might be null
				if (predecessor != null) {
                    String existingObjectTypeId =
                        TypedUtility.getTypeIdentifier(predecessor).getTypename();
                    String importObjectTypeId =
                        TypedUtility.getTypeIdentifier(obj).getTypename();

                    if (existingObjectTypeId != null && importObjectTypeId != null &&
                        !existingObjectTypeId.equals(importObjectTypeId)) {
                        String objectId = importer.generalConflictSet.getCurrentObjectID();
                        IXBImpConflict conflict =
                            new IXBImpConflict(IXBImpConflictRB.class.getName(),
                                               "incompartible_type_id",
                                               new Object[] { existingObjectTypeId, importObjectTypeId },
                                               objectId, false);
                        importer.generalConflictSet.addConflict(IXBConflictType.EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
                                                                conflict, elem, importer, null);
                    }
                }
			}
		}
	}

    /**
     * Counts and logs one imported object, checking in order: display identity in the ignored set,
     * new (checked-out workables counted apart), update, otherwise old. An updated object also
     * logs a sync info map with the localized updated message. A null obj has no display identity
     * and is never counted as ignored.
     */
    @Override
    public void outputLog(Object obj, Importer importer) throws WTException {
        String displayId = null;
        if (obj != null) {
            displayId = IxbHndHelper.getDisplayIdentityForIxb(obj);
        }
        if (displayId != null && ignored.contains(displayId)) {
            importer.increaseCountOfIgnoredObjects();
            LogHelper.userLog("109", displayId, 10);
        } else if (isObjectNew(obj)) {
            if (obj instanceof Workable && WorkInProgressHelper.isCheckedOut((Workable) obj)) {
                importer.increaseCountOfCheckedOutObjects();
                LogHelper.userLog("checkout_object", displayId, 10);
            } else {
                importer.increaseCountOfNewObjects();
                LogHelper.userLog("54", displayId, 10);
            }
        } else if (isUpdateObject(obj)) {
            importer.increaseCountOfUpdatedObjects();
            LogHelper.userLog("175", displayId, 10);
            HashMap syncInfo = new HashMap();
            syncInfo.put("message", WTMessage.getLocalizedMessage(IXB_RESOURCE, ixbResource.OBJECT_UPDATED, new Object[] { displayId }));
            LogHelper.userLog("SyncInfo", syncInfo, null, null, null);
        } else {
            importer.increaseCountOfOldObjects();
            LogHelper.userLog("55", displayId, 10);
        }
    }

    /**
     * Deprecated single-object store: logs a warning, then stores through the batch default
     * directly so an override calling super does not loop back through the isOverridden check in
     * storeObjects, and returns the stored object of its single pair.
     */
    @Override
    public Object storeObject(Object obj, IxbElement elem, Importer importer) throws WTException {
        try (ProfilePoint pc = ProfilePoint.profileAction("ProfAction_ExpImpForVersionedObject_storeObject")) {
            LOGGER_DEPRECATION.warn(IxbHndHelper.getDeprecatedApiLogMsg("storeObject",
                                                                        this.getClass().getName()));
            List<IxbHndHelper.ElementObjectPair> list = new ArrayList<>();
            list.add(new IxbHndHelper.ElementObjectPair(elem, obj));
            return storeVersionedObjectsBatchDefault(list, importer).get(0).object;
        }
    }

    /**
     * Default per-object store: a one-pair list through the batch default, returning the object
     * that replaced it. A subclass overriding this switches storeVersionedObjects to per-pair
     * calls.
     */
    public Object storeVersionedObject(Object obj, IxbElement elem, Importer importer) throws WTException {
        List<IxbHndHelper.ElementObjectPair> list = new ArrayList<>();
        list.add(new IxbHndHelper.ElementObjectPair(elem, obj));
        return storeVersionedObjectsBatchDefault(list, importer).get(0).object;
    }

    /**
     * Stores the version objects. If a subclass overrides storeVersionedObject(), it is
     * called for each pair; otherwise the objects are stored as a batch.
     */
    public List<IxbHndHelper.ElementObjectPair> storeVersionedObjects(List<IxbHndHelper.ElementObjectPair> list,
                                                                       Importer importer) throws WTException {
        // The override test looks at storeVersionedObject(Object, IxbElement, Importer);
        // overridden means one call per pair with the result written back into the pair, otherwise
        // a single batch call. A null list counts as empty in the per-pair path.
        final String method = "ExpImpForVersionedObject.storeVersionedObjects()";
        LOGGER.info(method + " start");
        boolean ovr = true;
        try {
            ovr = IxbHndHelper.isOverridden(ExpImpForVersionedObject.class, getClass(), "storeVersionedObject",
                                            Object.class, IxbElement.class, Importer.class);
        } catch (Exception ex) {
            throw new WTException(ex);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(method + ": overriden=" + ovr);
        }
        if (ovr) {
            int size = (list == null ? 0 : list.size());
            for (int i = 0; i < size; i++) {
                IxbHndHelper.ElementObjectPair pair = list.get(i);
                pair.object = storeVersionedObject(pair.object, pair.element, importer);
            }
        } else {
            list = storeVersionedObjectsBatchDefault(list, importer);
        }
        LOGGER.debug(method + " end");
        return list;
    }

    /**
     * Stores the objects grouped by tag and action in one transaction.
     */
    protected List<IxbHndHelper.ElementObjectPair> storeVersionedObjectsBatchDefault(List<IxbHndHelper.ElementObjectPair> list,
                                                                                      Importer importer) throws WTException {
        // Groups pairs by tag and then action, and stores every group inside one transaction, so a
        // failure in any group rolls back all of them. The returned list is in group order, not
        // input order.
        List<IxbHndHelper.ElementObjectPair> retList = new ArrayList<>();
        Map tagActionMap = IxbHndHelper.buildTagActionMap(list, false, importer);
        Transaction trx = new Transaction();
        MethodContext mc = MethodContext.getContext();
        try {
            trx.start();
            for (Iterator tags = tagActionMap.entrySet().iterator(); tags.hasNext(); ) {
                Map.Entry tagEntry = (Map.Entry) tags.next();
                String tag = (String) tagEntry.getKey();
                Map actionMap = (Map) tagEntry.getValue();
                for (Iterator actions = actionMap.entrySet().iterator(); actions.hasNext(); ) {
                    Map.Entry actionEntry = (Map.Entry) actions.next();
                    String actionName = (String) actionEntry.getKey();
                    List<IxbHndHelper.ElementObjectPair> pairs =
                        (List<IxbHndHelper.ElementObjectPair>) actionEntry.getValue();
                    WTArrayList objs = new WTArrayList();
                    for (IxbHndHelper.ElementObjectPair pair : pairs) {
                        objs.add(pair.object);
                    }
                    // Registers a transaction listener built from this group's objects before they
                    // are stored.
                    Transaction.addTransactionListener(new ClassExporterImporterTemplate.ContentHolderCommitListener(objs));
                    ActorTemplateForVersioned actor = getActor(actionName, tag);
                    // Masters are saved before the version objects, except in an archive restore.
                    if (!ArchiveHelper.isArchiveRestoreContext(importer)) {
                        saveTheMasters(actor, pairs, importer);
                    }
                    // The group's objects are published in the method context and, when
                    // configured, the transaction's global map gets the ignore-signal flag and the
                    // IBA holders whose IBAs must not be copied forward; the actor's store runs
                    // with these set.
                    mc.put("ixb_store_object_context/key", objs);
                    if (importer.isIgnoreSignalPersistenceOf()) {
                        Transaction.getGlobalMap()
                            .put(StandardVersionControlService.SVCS_SIGNAL_PERSISTENCE_OF_IGNORE_KEY, Boolean.TRUE);
                    }
                    if (importer.isSkipCopyForwardIBAs()) {
                        WTCollection ibaHolders = objs.subCollection(IBAHolder.class);
                        if (ibaHolders.size() > 0) {
                            Transaction.getGlobalMap()
                                .put(MultiObjIBAValueDBService.DO_NOT_COPY_FORWARD_IBAS_KEY, ibaHolders);
                        }
                    }
                    actor._storeObjects(this, objs, pairs, importer);
                    // The actor's store updates objs by index, so pair i takes objs entry i; objs
                    // and pairs must stay in the same order. Each persisted object's local id is
                    // mapped to its object identifier string in the importer's general context,
                    // e.g. local id L7 to that object's identifier.
                    for (int i = 0; i < objs.size(); i++) {
                        IxbHndHelper.ElementObjectPair pair = pairs.get(i);
                        pair.object = objs.getPersistable(i);
                        Persistable per = (Persistable) pair.object;
                        if (isPersistent(per)) {
                            String localId = getLocalId(pair.element);
                            if (localId != null) {
                                importer.generalContext.put(localId,
                                                            per.getPersistInfo().getObjectIdentifier().toString());
                            }
                        }
                        retList.add(pair);
                    }
                }
            }
            // Clearing trx marks success, so the finally block rolls back and removes the
            // method-context entry only on failure; the ignore-signal flag is removed in both
            // cases. User exceptions and WTExceptions are logged and rethrown unchanged.
            trx.commit();
            trx = null;
        } catch (LogHelper.IxbUserException ixbUserEx) {
            LogHelper.devExc(ixbUserEx, ixbUserEx.getMessage());
            throw ixbUserEx;
        } catch (WTException ex) {
            ex.printStackTrace();
            LogHelper.devExc(ex, "Exception when store the object.");
            throw ex;
        } finally {
            Transaction.getGlobalMap().remove(StandardVersionControlService.SVCS_SIGNAL_PERSISTENCE_OF_IGNORE_KEY);
            if (trx != null) {
                trx.rollback();
                mc.remove("ixb_store_object_context/key");
            }
        }
        return retList;
    }

    /**
     * If the actor's class overrides the single-master saveTheMaster, masters are saved one at a
     * time, each call passing whether the master is new and whether the object is new or an
     * update; otherwise the actor's batch saveTheMasters takes the whole list. A reflection
     * failure aborts as WTException.
     */
    private void saveTheMasters(ActorTemplateForVersioned actor,
                                List<IxbHndHelper.ElementObjectPair> list,
                                Importer importer) throws WTException {
        final String method = "ExpImpForVersionObject.saveTheMasters()";
        LOGGER.debug(method + " start");
        boolean ovr = true;
        try {
            ovr = IxbHndHelper.isOverridden(ActorTemplateForVersioned.class, actor.getClass(), "saveTheMaster",
                                            Mastered.class, IxbElement.class, Importer.class, boolean.class,
                                            boolean.class, boolean.class);
        } catch (Exception ex) {
            throw new WTException(ex);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(method + ": ovverriden=" + ovr);
        }
        if (ovr) {
            int size = (list == null ? 0 : list.size());
            // Tracks masters saved in this group using equals; e.g. iterations A.1 and A.2 of one
            // master save it once, with the flags of A.1.
            List<Mastered> savedMasters = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                IxbHndHelper.ElementObjectPair pair = list.get(i);
                Mastered master = ((Versioned) pair.object).getMaster();
                // save each master only once
                if (!savedMasters.contains(master)) {
                    actor.saveTheMaster(master, pair.element, importer, isMasterNew(master),
                                        isObjectNew(pair.object), isUpdateObject(pair.object));
                    savedMasters.add(master);
                }
            }
        } else {
            actor.saveTheMasters(this, list, importer);
        }
        LOGGER.debug(method + " end");
    }

    /**
     * Reads ObjectID/localId; returns null when the element has no ObjectID child or that child
     * has no localId.
     */
    public static String getLocalId(IxbElement elem) throws WTException {
        String localId = null;
        IxbElement objectId = elem.getElement("ObjectID");
        if (objectId != null) {
            localId = objectId.getValue("localId");
        }
        return localId;
    }

	public void removeAllLinks(Object obj) throws WTException {
	}

	/**
	 * Subclasses build the version object described by the element.
	 */
	public abstract Versioned createNewObject(IxbElement currentElement, Importer importer)	throws WTException;


	public Versioned createEmptyObject(IxbElement elm, Importer importer, Mastered master) throws WTException {
		return null;
	}

    /**
     * Ignore elements are marked skipped on the importer and produce null; others are created by
     * the actor for their action and tag.
     */
    @Override
	public Object createObject(IxbElement elem, Importer importer) throws WTException {
        // Elements with the Ignore action are skipped.
        String actionName = IxbHndHelper.getActionName(elem, importer);
        if ("Ignore".equals(actionName)) {
            IxbHndHelper.setSkippedStatus(elem, importer);
            return null;
        }
        ActorTemplateForVersioned actor = getActor(actionName, elem.getTag());
        return createObject(elem, importer, actor);
	}

	/**
	 * Creates the object through the actor and remembers its ufid and local id information.
	 *
	 * @param elem
	 * @param importer
	 * @return the created object, or null if it could not be created
	 * @throws WTException
	 */
    private Object createObject(IxbElement elem, Importer importer, ActorTemplateForVersioned actor)
		throws WTException {
        // Any failure, checked or not, is logged and turned into a null result, so one bad element
        // does not abort the batch and callers must cope with null objects. After the actor
        // creates the object, old identifiers are mapped to it: in an archive restore where the
        // no-argument isObjectNew() is false, its ufid and local id; then the master under
        // masterUfid when present, else the object under its local id. Finally the ufid attribute
        // is imported through ExpImpForUfidAttr, whose result replaces obj.
        try (ProfilePoint pc = ProfilePoint.profileAction("ProfAction_ExpImpForVersionedObject_createObject")) {
            Versioned obj = null;

            try {
                obj = (Versioned) actor._createObject(this, elem, importer);

                // populate context data with 'new objects'
                // this information will be used to find new objects built over an old object.
                String localId = elem.getValue("ObjectID/localId");
                String ufidString = elem.getValue("ObjectID/ufid");
                if (ufidString != null && !isObjectNew() &&
                    (ArchiveHelper.isArchiveRestoreContext(importer))) {
                    IxbHndHelper.rememberNewObjectInfoForOldObjectId(obj, false, ufidString, importer);
                }
                if (localId != null && !isObjectNew() &&
                    (ArchiveHelper.isArchiveRestoreContext(importer))) {
                    IxbHndHelper.rememberNewObjectInfoForOldObjectId(obj, isObjectNew(obj), localId, importer);
                }

                // populate cache of masters with 'new objects' and their 'ufids'
                String masterUfid = elem.getValue("masterUfid");
                if ( masterUfid != null ) {
                    IxbHndHelper.rememberNewObjectInfoForOldObjectId(obj.getMaster(),
                                                                     isMasterNew(obj),
                                                                     masterUfid,
                                                                     importer);
                } else {
                    String mid = elem.getValue("ObjectID/localId");
                    if ( mid != null ) {
                        IxbHndHelper.rememberNewObjectInfoForOldObjectId(obj, isObjectNew(obj), mid, importer);
                    }
                }

                obj = (Versioned)IxbHndHelper.importAttribute(ExpImpForUfidAttr.class, obj, elem, importer);

            } catch (Exception ex) {
                LogHelper.devExc(ex, "ExpImpForVersionedObject.createObject: could not create object");
                return null;
            }
            return obj;
        }
	}

	/**
	 * gives exporters a chance to modify object before it is persisted
	 * @param obj
	 * @param elem
	 * @param importer
	 * @throws WTException
	 */
	protected Object preStore(Object obj, IxbElement elem, Importer importer)
		throws WTException {
		// Default leaves the object unchanged; the return value replaces the pair's object in
		// preStoreBatch.
		return obj;
	}

	/**
	 * gives exporters a chance to modify objects before they are persisted
	 */
	protected List<IxbHndHelper.ElementObjectPair> preStoreBatch(
			List<IxbHndHelper.ElementObjectPair> list, Importer importer)
			throws WTException {
		// Calls preStore on every pair in order and writes each result back; a null list is
		// returned as is.
		try (ProfilePoint pc = ProfilePoint.profileAction("ProfAction_ExpImpForVersionedObject_preStoreBatch")) {
			int size = (list == null ? 0 : list.size());
			for (int i = 0; i < size; i++) {
				IxbHndHelper.ElementObjectPair pair = list.get(i);
				pair.object = preStore(pair.object, pair.element, importer);
			}
			return list;
		}
	}

	/**
	 * If the concrete class overrides storeObject(Object, IxbElement, Importer), each pair is
	 * stored through it and updated in place; otherwise storeVersionedObjects handles the list. In
	 * the batch path user exceptions pass through, and every other exception, WTException
	 * included, is logged and wrapped in a new WTException.
	 */
	@Override // from ClassExporterImporterTemplate
	public List<IxbHndHelper.ElementObjectPair> storeObjects(List<IxbHndHelper.ElementObjectPair> list,
			Importer importer) throws WTException {
        try (ProfilePoint pc = ProfilePoint.profileAction("ProfAction_ExpImpForVersionedObject_storeObjects")) {
            final String method = "ExpImpForVersionedObject.storeObjects()";
            LOGGER.info(method + " start");
			boolean ovr = true;
			try {
                ovr = IxbHndHelper.isOverridden(ExpImpForVersionedObject.class, getClass(),  "storeObject",
                        Object.class, IxbElement.class, Importer.class);
			} catch (Exception ex) {
				throw new WTException(ex);
			}
			int size = (list == null ? 0 : list.size());
			if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(method + ": overriden=" + ovr + " size=" + size);
			}
			if (ovr) {
				for (int i = 0; i < size; i++) {
					IxbHndHelper.ElementObjectPair pair = list.get(i);
					pair.object = storeObject(pair.object, pair.element, importer);
				}
			} else {
                // batch
                try {
                    list = storeVersionedObjects(list, importer);
                } catch (LogHelper.IxbUserException ixbUserEx) {
                    LogHelper.devExc(ixbUserEx, ixbUserEx.getMessage());
                    throw ixbUserEx;
                } catch (Exception ex) {
                    LogHelper.devExc(ex, "storeObject: could not store the object");
                    throw new WTException(ex);
                }
			}
            LOGGER.info(method + " end");
			return list;
		}
	}

	/**
	 * Notifies the application import handler about every imported object and resets
	 * the per-import caches.
	 *
	 * @param importer
	 * @throws WTException
	 */
    @Override
    public void finalizeImport(Importer importer) throws WTException {
		// call delegate
		super.finalizeImport(importer);

		// Runs after the inherited finalization: each stored target gets the application handler's
		// notification in stored order, then the targets and master caches are replaced for the
		// next import.
		for (int i = 0; i < targetObjs.size(); i++) {
			Object target = targetObjs.elementAt(i);

			importer.getApplicationImportHandler().finalizeImportObjectNotification(target);
		}

		targetObjs = new Vector();
		foundMasters = new HashSet<>();
		foundMastersWithNumber = new HashSet<>();
		foundMasterCache = new HashMap<>();
	}
	/**
	 * Replaced during class initialization by the wt.ixb.handlers.debug local property, false when
	 * it is absent.
	 */
	protected static boolean DEBUG = true;


	static {
		// Any error reading properties is printed and stops class initialization with
		// ExceptionInInitializerError.
		try {
			DEBUG = WTProperties.getLocalProperties()
				.getProperty("wt.ixb.handlers.debug", false);
		} catch (Throwable ex) {
			System.err.println("ExpImpForWTPart : Error reading wt.ixb.handlers.debug properties");

			ex.printStackTrace(System.err);
			throw new ExceptionInInitializerError(ex);
		}
	}

    /**
     * Writes a prefixed line to standard output only when DEBUG is set.
     */
    private static void printout(String msg) {
		if (DEBUG) {
			System.out.println("ExpImpForVersionedObject: " + msg);
		}
	}


    /**
     * Ignore elements are recorded in the ignored set, keyed the same way as the batch import
     * path, and not previewed. Other elements are previewed by their actor; any failure is printed
     * and logged with the element number but not rethrown, so the preview moves on.
     */
    @Override
	public void previewElement(IxbElement elem, Importer importer) throws WTException {
		String tmp = IxbHndHelper.getActionName(elem, importer);
		printout("previewElement - Actor Name : " + tmp);
        if (tmp.equals("Ignore")) {
            ignored.add(elem.getValue("name") + " (" +
                        elem.getValue("number") + ") " +
                        elem.getValue("versionInfo/versionId") +
                        "." +
                        elem.getValue("versionInfo/iterationId"));
			return;
		}

		try {
            ActorTemplateForVersioned actor = getActor(tmp, elem.getTag());
			actor._previewObject(this, elem, importer);
		} catch (Exception ex) {
			ex.printStackTrace();
            String number = elem.getValue("number");
            LogHelper.devExc(ex,
                             "ExpImpForVersionedObject.createObject: could not create part with number=<" + number + ">");
		}
	}

	/*
	 *  Returns non-null if it finds a matching object. First the ufid is tried, then
	 *  the already imported objects are searched.
	 *  @param current element to look for.
	 *  @return matching object, null if none was found
	 */
    @Override // from ClassExporterImporterTemplate
	protected Object findAmongExistingObjectsDefault(IxbElement elem, Importer importer)
		throws WTException {
        // Single-element lookup, tried in order: by ufid in the importer's container, then by ufid
        // anywhere in a collaboration-aware federation context, then among already imported
        // versioned objects; SubstituteObject and CreateNewObject skip the ufid steps. Both class
        // name hooks must name loadable classes, since a failed Class.forName surfaces as
        // WTException. A null container reference throws IllegalStateException.
        try (ProfilePoint pc = ProfilePoint.profileAction("ProfAction_ExpImpForVersionedObject_findAmongExistingObjectsDefault")) {
            Object obj = null;
            // overridden subclass method getObjectClassName() to get the actual process class.
            String expClassName = getObjectClassName();
            String expMasterClassName = getObjectMasterClassName();
            printout("findObjectByUfid class: " + expClassName + "master class: " +
                expMasterClassName);
            Class expClass = null;
            Class expMasterClass = null;
            try {
                expClass = Class.forName(expClassName);
                expMasterClass = Class.forName(expMasterClassName);
            } catch (Exception ex) {
                throw new WTException(ex);
            }

            // get ufid from attribute
            String ufidString = elem.getValue("ObjectID/ufid");
            String actionName = IxbHndHelper.getActionName(elem, importer);
            WTContainerRef cr = IxbHndHelper.getContainerRefFromImporter(elem, importer);
            if (cr == null) {
                throw new IllegalStateException("Null Container reference in importer.");
            }
            if (!actionName.equals("SubstituteObject") && !actionName.equals(
                "CreateNewObject")) {
                if (ufidString != null) {
                    // get the object underneath the ufid
                    obj = IxbHndHelper.getObjectOfUfidString(ufidString, importer, cr);
                    if (obj == null &&
                        importer.getContextData().isInFederationContext(
                            FederationContextType.COLLABORATION_AWARE)) {
                        try (ProfilePoint pc1 = ProfilePoint.profileAction("ProfAction_ExpImpForVersionedObject_findAmongExistingObjectsDefault_getObjectOfUfid")) {
                            obj = IxbHndHelper.getObjectOfUfid(ufidString);
                        }
                    }
                    printout("Found by ufid :" + obj);
                }
            }

            if (obj == null) {
                try {
                    // A number conflict from this search is not rethrown; it becomes a
                    // number-not-found conflict for the current object id and obj stays null.
                    obj = IxbHndHelper.findAlreadyImportedVersionedObject(expClass, expMasterClass, elem,
                                                                          importer);
                } catch (LogHelper.IxbNumberConflictException nce) {
                    String objId = importer.generalConflictSet.getCurrentObjectID();
                    IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                                                 IXBImpConflictRB.NUMBER_NOT_FOUND, new Object[] { objId }, objId, true);
                    importer.generalConflictSet.addConflict(IXBConflictType.NUMBER_NOT_FOUND_CONFLICT,
                                                            conflict, elem, importer, null);
                }
                printout("Found by BI and containerRef :" + obj);
            }

            // With no match, getMaster still looks for an existing master, which outside the
            // context-data case also records it as found and sets the importer's create flag. If
            // that master lives in a container the user cannot read, a secured-information
            // conflict is added; null is returned either way.
            if (obj == null) {
                // check secured info read
                Mastered entry = getMaster(elem, importer, cr);
                if (entry != null) {
                    WTContainerRef container = ((WTContained)entry).getContainerReference();
                    if (container != null) {
                        if (!AccessControlHelper.manager.hasAccess(container, AccessPermission.READ)) {
                            Object id = importer.generalConflictSet.getCurrentObjectID();
                            // the id might be null; fall back to the display id
                            String displayId = null;
                            if (id == null || id.toString().trim().isEmpty()) {
                                displayId = getObjectDisplayID(elem, importer);
                            } else {
                                displayId = id.toString();
                            }
                            IXBImpConflict conflict =
                                new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                                   "SECURED_INFO_CONFLICT", new Object[] { displayId }, displayId,
                                                   true);
                            importer.generalConflictSet.addConflict(IXBConflictType.SECURED_INFO_CONFLICT,
                                                                    conflict, elem, importer, null);
                        }
                    }
                }
            } else {
                // A found object is recorded, and its master is cached under masterUfid when no
                // home container reference is cached for that ufid yet.
                addFoundObject(obj);
                // Make sure to cache the reference to the master
                String ufidRefString = elem.getValue("masterUfid");
                if (ufidRefString != null) {
                    WTContainerRef homeRef = importer.getCachedMasterContainerRef(ufidRefString);
                    if (homeRef == null) {
                        importer.cacheTheMaster(ufidRefString, ((Iterated) obj).getMaster());
                    }
                }
            }
            return obj;
        }
	}

	/**
	 * Default behavior tries to find objects via ufid/context match, and
	 * if it cannot find them looks among the already imported objects. The object
	 * is found if the Master has the same number, View, and organization.
	 * @param elems
	 * @param importer
	 * @return element-object pairs, with a null object where none was found
	 * @throws WTException
	 */
    protected List<IxbHndHelper.ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> elems, Importer importer)
		throws WTException {
		// If the concrete class overrides the single-element findAmongExistingObjectsInternal,
		// each element is looked up through it with the importer's current object id set around
		// the call, found objects are recorded, and results keep input order.
		boolean ovr = true;
		try {
            ovr =
                IxbHndHelper.isOverridden(ClassExporterImporterTemplate.class, getClass(),
                                          "findAmongExistingObjectsInternal", IxbElement.class,
                                          Importer.class);
		} catch (Exception ex) {
			throw new WTException(ex);
		}

		// the single-element variant is overridden; call it for each element
		List<IxbHndHelper.ElementObjectPair> list = null;
		if (ovr) {
			list = new ArrayList<>();
			int size = (elems == null ? 0 : elems.size());
			for (int i = 0; i < size; i++) {
				IxbElement elem = elems.get(i);
				importer.setCurrentObjId(elem);
				Object obj = findAmongExistingObjectsInternal(elem, importer);
				list.add(new IxbHndHelper.ElementObjectPair(elem, obj));
				if (obj != null) {
                    addFoundObject(obj);
                }
				importer.setCurrentObjId(null);
			}
			return list;
		}
        try (ProfilePoint pc = ProfilePoint.profileAction("ProfAction_ExpImpForVersionedObject_findAmongExistingObjectsInternal")) {
            final String method = "findAmongExistingObjectsInternal()";
            LOGGER.info(method + " start");
            // overridden subclass method to get the actual process class.
            String expClassName = getObjectClassName();
            String expMasterClassName = getObjectMasterClassName();

            // get the class
            Class expClass = null;
            Class expMasterClass = null;
            try {
                expClass = Class.forName(expClassName);
                expMasterClass = Class.forName(expMasterClassName);
            } catch (Exception ex) {
                throw new WTException(ex);
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(method + ": size=" + elems.size());
            }

            // try finding the element by ufid or back reference first...
            List<IxbHndHelper.ElementObjectPair> ret = new ArrayList<>();
            // The action of the first element governs the whole list, so elems must be non-empty
            // and share one action. Elements whose container reference is null are skipped and get
            // no pair.
            String actionName = IxbHndHelper.getActionName(elems.get(0), importer);
            HashMap<String, IxbElement> ufidElem = new HashMap<>();
            HashMap<WTContainerRef, List<String>> ufidContRef = new HashMap<>();
            HashMap<WTContainerRef, List<IxbElement>> bkRefContRef = new HashMap<>();
            for (int i = 0; i < elems.size(); i++) {
                IxbElement elem = elems.get(i);
                String ufidString = elem.getValue("ObjectID/ufid");
                WTContainerRef cr = IxbHndHelper.getContainerRefFromImporter(elem, importer);
                if (cr == null) {
                    continue;
                }
                // SubstituteObject, CreateNewObject or a missing ufid send the element to the
                // back-reference search grouped by container; otherwise its ufid joins its
                // container's ufid list. ufidElem maps each ufid back to its element, so with a
                // repeated ufid the later element wins.
                if (actionName.equals("SubstituteObject") ||
                    actionName.equals("CreateNewObject") || ufidString == null) {
                    List<IxbElement> l = bkRefContRef.get(cr);
                    if (l == null) {
                        l = new ArrayList<>();
                        bkRefContRef.put(cr, l);
                    }
                    l.add(elem);
                } else {
                    List<String> l = ufidContRef.get(cr);
                    if (l == null) {
                        l = new ArrayList<>();
                        ufidContRef.put(cr, l);
                    }
                    l.add(ufidString);
                    ufidElem.put(ufidString, elem);
                }
            }


            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(method + ": ufids" + ufidContRef);
            }


            HashSet<String> remaining = new HashSet<>();
            Iterator<WTContainerRef> iter = null;
            for (iter = ufidContRef.keySet().iterator(); iter.hasNext(); ) {
                WTContainerRef cr = iter.next();
                List<String> l = ufidContRef.get(cr);

                Map map = IxbHndHelper.getObjectsOfUfidStrings(l, importer, cr);
                // Each ufid of this container is checked against this container's lookup map. A ufid
                // missing from it is queued in remaining.
                Iterator<String> iter1 = l.iterator();
                while (iter1.hasNext()) {
                    String ss = iter1.next();
                    IxbElement elem = ufidElem.get(ss);
                    Object obj = map.get(ss);
                    if (obj == null) {
                        remaining.add(ss);
                    } else {
                        ret.add(new IxbHndHelper.ElementObjectPair(elem, obj));
                        addFoundObject(obj);
                    }
                }
            }

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(method + ": remaining=" + remaining);
            }

            // In a collaboration-aware federation context, remaining ufids are looked up without a
            // container; ufids still unmatched send their element to the back-reference search in
            // its container.
            if (remaining.size() > 0 &&
                importer.getContextData().isInFederationContext(FederationContextType.COLLABORATION_AWARE)) {
                Map map;
                try (ProfilePoint pc1 = ProfilePoint.profileAction("ProfAction_ExpImpForVersionedObject_findAmongExistingObjectsInternal_getObjectsOfUfids")) {
                    map = IxbHndHelper.getObjectsOfUfids(remaining);
                }
                for (String ss : remaining) {
                    IxbElement elem = ufidElem.get(ss);
                    Object obj = map.get(ss);
                    if (obj == null) {
                        WTContainerRef cr = IxbHndHelper.getContainerRefFromImporter(elem, importer);
                        List<IxbElement> l0 = bkRefContRef.get(cr);
                        if (l0 == null) {
                            l0 = new ArrayList<>();
                            bkRefContRef.put(cr, l0);
                        }
                        l0.add(elem);
                    } else {
                        ret.add(new IxbHndHelper.ElementObjectPair(elem, obj));
                        addFoundObject(obj);
                    }
                }
            }

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(method + ": notFound=" + bkRefContRef);
            }


            HashMap<WTContainerRef, List<IxbElement>> bkRefContRef0 = new HashMap<>();

            // For each container, candidates are fetched from the already imported objects by key
            // and matched by updateObjectResultLists, which adds a pair for every element, null
            // when unmatched; unmatched elements are kept per container for the access check.
            for (iter = bkRefContRef.keySet().iterator(); iter.hasNext(); ) {
                WTContainerRef cr = iter.next();
                List<IxbElement> l = bkRefContRef.get(cr);
                HashMap<String, List<Object>> pairs =
                    IxbHndHelper.findAlreadyImportedVersionedObjects(expClass, expMasterClass, elems, importer);

                ArrayList<IxbElement> lnf = new ArrayList<>();
                updateObjectResultLists(expClass, expMasterClass, l, pairs, importer, ret, lnf);

                if (lnf.size() > 0) {
                    bkRefContRef0.put(cr, lnf);
                }
            }

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(method + ": notFoundContainer=" + bkRefContRef0);
            }
            // Unmatched elements run through getMasters to detect an existing master in an
            // unreadable container and raise a secured-information conflict; this also records
            // found masters and context ufids as getMasters does. The result holds ufid matches
            // first, then federation matches, then key results.
            for (iter = bkRefContRef0.keySet().iterator(); iter.hasNext(); ) {
                WTContainerRef cr = iter.next();
                List<IxbElement> l = bkRefContRef0.get(cr);
                List<IxbHndHelper.ElementObjectPair> pairs = getMasters(l, importer, cr);
                for (int j = 0; j < pairs.size(); ++j) {
                    IxbHndHelper.ElementObjectPair epair = pairs.get(j);
                    Mastered master = (Mastered) epair.object;
                    if ( master != null) {
                        WTContainerRef conRef = ((WTContained) master).getContainerReference();
                        if (conRef != null) {
                            if (!AccessControlHelper.manager.hasAccess(conRef, AccessPermission.READ)) {
                                String displayId = getObjectDisplayID(epair.element, importer);
                                IXBImpConflict conflict =
                                    new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                                       "SECURED_INFO_CONFLICT", new Object[] { displayId }, displayId,
                                                       true);
                                importer.generalConflictSet.addConflict(IXBConflictType.SECURED_INFO_CONFLICT,
                                                                        conflict, epair.element, importer, null);
                            }
                        }
                    }
                }
            }
            LOGGER.info(method + " end");
            return ret;
        }
	}

    /**
     * For each element, the key from buildObjectKey selects candidates. A candidate matches when
     * the namespace container for the master class of the importing container equals that of the
     * candidate's container and, for organization-owned versions with a readable organizationId,
     * the organizations are equal. The first match is paired and recorded; otherwise the element
     * goes to elemNotFound with a null pair. Example: importing into container C1 with namespace N
     * matches a candidate in C2 whose namespace is also N.
     */
    private void updateObjectResultLists(Class expClass,
                                         Class expMasterClass,
                                         List<IxbElement> elems,
                                         HashMap<String, List<Object>> result,
                                         Importer importer,
                                         List<IxbHndHelper.ElementObjectPair> elemObjPairs,
                                         ArrayList<IxbElement> elemNotFound)
        throws WTException {
        for (int i = 0; i < elems.size(); ++i) {
            boolean found = false;
            IxbElement elem = elems.get(i);
            String key = buildObjectKey(expClass, elem, importer);
            if (key != null) {
                WTContainerRef cr = IxbHndHelper.getContainerRefFromImporter(elem, importer);
                List<Object> l = result.get(key);
                if (l != null) {
                    found = false;
                    for (int j = 0; j < l.size(); ++j) {
                        Object obj = l.get(j);
                        Class classOfObj = obj.getClass();
                        WTOrganization org = null;
                        if (OrganizationOwnedVersion.class.isAssignableFrom(expClass)) {
                            String orgElemValue = elem.getValue("organizationId");
                            // An organizationId of "(Secured information)" is not resolved, so the
                            // organization does not restrict the match.
                            if (orgElemValue != null &&
                                !orgElemValue.equals("(Secured information)")) {
                                org = IxbHndHelper.getOrganizationByGlobalOrgId(orgElemValue);
                            }
                        }
                        WTContainerRef cr1 = null;
                        WTOrganization orgObj = null;
                        if (obj instanceof WTContained) {
                            cr1 = ((WTContained) obj).getContainerReference();
                        }
                        if (obj instanceof OrganizationOwned) {
                            orgObj = ((OrganizationOwned) obj).getOrganization();
                        }
                        if (cr != null) {
                            // compare the namespaces of the importing container and the object's container
                            WTContainerRef wtcrn = null;

                            WTContainer c1 = null;
                            WTContainerRef wtcrn1 = null;

                            WTContainer con = WTContainerHelper.service.getNamespace(expMasterClass, cr.getReferencedContainer());

                            if (con != null)
                                wtcrn = importer.newWTContainerRef(con);

                            if (cr1 != null)
                                c1=WTContainerHelper.service.getNamespace(expMasterClass, cr1.getReferencedContainer());

                            if (c1 != null)
                                wtcrn1 = importer.newWTContainerRef(c1);

                            // Both namespace references must be non-null and equal; a candidate
                            // without a container never matches.
                            if (wtcrn != null && wtcrn.equals(wtcrn1))
                                found = true;

                            if (found == true && org != null) {
                                found = org.equals(orgObj);
                            }

                            if (found == true) {
                                elemObjPairs.add(new IxbHndHelper.ElementObjectPair(elem, obj));
                                addFoundObject(obj);
                                break;
                            }
                        }

                    }
                }
            }

            if (!found) {
                elemNotFound.add(elem);
                elemObjPairs.add(new IxbHndHelper.ElementObjectPair(elem, null));
            }
        }
	}

    /**
     * Builds the key used to match the element against already imported objects
     * from number, version, iteration, view and one-off version.
     *
     * @param objClass
     * @param elem
     * @param importer
     * @return the key, or null if the version cannot be determined from its position
     * @throws WTException
     */
    private String buildObjectKey(Class objClass, IxbElement elem,
                                  Importer importer) throws WTException {
        // Example: number B-1, no versionId and versionPosition 2 asks IXBVersionHelper for the
        // version id at position 2 for objClass in the element's container. If that lookup fails
        // the key is null, and the caller treats the element as not found.
        WTContainerRef cr = IxbHndHelper.getContainerRefFromImporter(elem, importer);
        String number = elem.getValue("number");

        // versionId may be missing while versionPosition is given
		String version = elem.getValue("versionInfo/versionId");
		if (version == null) {
			try {
				String vPos = elem.getValue("versionInfo/versionPosition");
				if (null != vPos && !"".equalsIgnoreCase(vPos)) {
					version = IXBVersionHelper.getVersionIdBasedOnVersionPosition(objClass, cr, vPos);
				}
			} catch (WTException e) {
				return null;
			}
		}

        String iter = IxbHndHelper.getIterationIdBasedOnIterationPosition(elem, importer);
        String view = elem.getValue("view");
        String oneOff = elem.getValue("versionInfo/oneOffVersionId");

        return IxbHndHelper.buildObjectKeyFromAttributes(number, version, iter, view, oneOff);
    }

	/**
	 * Override to return Class name of the fully qualified class
	 * implementing the process interface.
	 * @return
	 */
    @Override
	public String getObjectClassName() {
		// Default class name passed to Class.forName in the lookups; subclasses return their
		// concrete class.
		return "wt.vc.Versioned";
	}

	/**
	 * Override to return Class name of the fully qualified class
	 * implementing the versioned master interface.
	 * @return
	 */
	public String getObjectMasterClassName() {
		// Default null; lookups calling Class.forName on it fail with WTException, so importing
		// subclasses return a master class name.
		return null;
	}

	/**
	 * Default returns the object unchanged.
	 */
	public Object importObjectMasterAttributes(Object obj, IxbElement elem,
		Importer importer) throws WTException {
		return obj;
	}

	/**
	 * Returns valid stored master or NULL. Master is considered new if there is no matching
	 * master to found. The container ref is looked up though the importer's context.
	 * @param elem
	 * @param importer
	 * @return
	 */
	public Mastered getMaster(IxbElement elem, Importer importer) throws WTException {
		// The container reference comes from the importer for this element and may be null, in
		// which case the overload throws unless the master ufid is already in the context data.
		return getMaster(elem, importer, IxbHndHelper.getContainerRefFromImporter(elem, importer));
	}

	/**
	 * Returns valid stored master or NULL. Master is considered new if there is no matching
	 * master found. The container ref is provided.
	 * @param elem
	 * @param importer
	 * @param ref
	 * @return
	 */
    public Mastered getMaster(IxbElement elem, Importer importer, WTContainerRef ref)
		throws WTException {

		// Lookup order: a master already mapped in the import context data for masterUfid,
		// returned without further bookkeeping; otherwise the importer's cached master, a ufid
		// lookup in the container, and finally findMaster by number. A found master is recorded in
		// foundMasters, clears the importer's create flag and is cached under its ufid if no home
		// reference is cached; with no master the create flag is set.
		Mastered master = null;

        // First try the master ufid
        String fullMasterUfid = elem.getValue("masterUfid");
        ImportContextData data = importer.getContextData();
        if (data.containsUfid(fullMasterUfid)) {
            master = (Mastered) data.getObjectForUfid(fullMasterUfid);
        } else {
            if (ref == null) {
                throw new IllegalStateException("Null Container reference in importer.");
            }
            if (fullMasterUfid != null) {
                master = (Mastered) importer.getCachedMaster(fullMasterUfid);
                if (master == null) {
                    master =
                        (Mastered) IxbHndHelper.getObjectOfUfidString(fullMasterUfid, importer, ref);
                }
                printout("Found Master by Ufid string:" + master);
            }
            if (master == null) {
                // look up by number and organization
                master = findMaster(elem, importer, ref);
            }
            if (master != null) {
                // remember we found the master
                foundMasters.add(master.getPersistInfo().getObjectIdentifier());

                // existing master, no create needed
                importer.setIsCreateOperation(false);

                // remember the reference to the master's home
                if ((fullMasterUfid != null) &&
                    importer.getCachedMasterContainerRef(fullMasterUfid) ==
                    null) {
                    importer.cacheTheMaster(fullMasterUfid, master);
                }
            } else {
                // no existing master found, create needed
                importer.setIsCreateOperation(true);
            }
        }
        return master;
    }

    /**
     * Groups elements by their container reference, with null-container elements last, and looks
     * each group up through the container overload. Every element yields one pair, but the result
     * is ordered by group, not input, so callers must read pair.element.
     */
    public final List<IxbHndHelper.ElementObjectPair> getMasters(Collection<IxbElement> masters,
                                                                    Importer imp) throws WTException {
        try (ProfilePoint pc = ProfilePoint.profileAction("ProfAction_ExpImpForVersionedObject_getMasters2")) {
            final String method = "getMasters()";
            LOGGER.info(method + " start");
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(method + ": size=" + masters.size());
            }
            HashMap<WTContainerRef, List<IxbElement>> map = new HashMap<>();
            List<IxbElement> refNullElems = new ArrayList<>();
            Iterator<IxbElement> elems = masters.iterator();
            while (elems.hasNext()) {
                IxbElement elem = elems.next();
                WTContainerRef ref = IxbHndHelper.getContainerRefFromImporter(elem, imp);
                if (ref == null) {
                    refNullElems.add(elem);
                } else {
                    List<IxbElement> list = map.get(ref);
                    if (list == null) {
                        list = new ArrayList<>();
                        map.put(ref, list);
                    }
                    list.add(elem);
                }
            }
            ArrayList<IxbHndHelper.ElementObjectPair> elemMasterPairs = new ArrayList<>();
            Iterator<WTContainerRef> iter = map.keySet().iterator();
            for (; iter.hasNext(); ) {
                WTContainerRef ref = iter.next();
                List<IxbElement> list = map.get(ref);
                List<IxbHndHelper.ElementObjectPair> elemPairs = getMasters(list, imp, ref);
                elemMasterPairs.addAll(elemPairs);
            }
            // handle the left-over elements
            if (refNullElems.size() > 0) {
                List<IxbHndHelper.ElementObjectPair> elemMasterPairs2 = getMasters(refNullElems, imp, null);
                elemMasterPairs.addAll(elemMasterPairs2);
            }
            LOGGER.info(method + " end");
            return elemMasterPairs;
		}
	}

    /**
     * First pass batches all elements with a masterUfid into one ufid lookup for the container; a
     * hit is recorded as found and mapped in the context data, while a miss falls through with the
     * ufid-less elements to the number lookup. Each element gives exactly one pair, with
     * number-lookup pairs after the ufid hits.
     */
    protected List<IxbHndHelper.ElementObjectPair> getMasters(Collection<IxbElement> masters,
                                                                Importer importer,
                                                                WTContainerRef ref) throws WTException {
        try (ProfilePoint pc = ProfilePoint.profileAction("ProfAction_ExpImpForVersionedObject_getMasters3")) {
            final String method = "getMasters(WTContainerRef)";
            LOGGER.info(method + " start");
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(method + ": size=" + masters.size() + " container=" + ref);
            }

            // group masters for which no ufid-string is given for batching
            HashSet<String> ufids = new HashSet<>();
            ArrayList<IxbHndHelper.ElementObjectPair> ufidEpPairs = new ArrayList<>();
            ArrayList<IxbElement> remaining = new ArrayList<>();
            Iterator<IxbElement> iter = masters.iterator();
            for (; iter.hasNext(); ) {
                IxbElement elem = iter.next();
                String masterUfid = elem.getValue("masterUfid");
                if (masterUfid == null) {
                    remaining.add(elem);
                } else {
                    ufids.add(masterUfid);
                    ufidEpPairs.add(new IxbHndHelper.ElementObjectPair(elem, null));
                }
            }

            ImportContextData data = importer.getContextData();

            // fill map with ufid -> master as given in context and process those left out
            List<IxbHndHelper.ElementObjectPair> pair = new ArrayList<>();
            if (ufids.size() > 0) {
                Map map = IxbHndHelper.getObjectsOfUfidStrings(ufids, importer, ref);

                for (int i = 0; i < ufidEpPairs.size(); ++i) {
                    IxbHndHelper.ElementObjectPair epPair = ufidEpPairs.get(i);
                    String masterUfid = epPair.element.getValue("masterUfid");

                    Federatable master = (Federatable) map.get(masterUfid);
                    if (master == null) {
                        remaining.add(epPair.element);
                    } else {
                        epPair.object = master;
                        pair.add(epPair);
                        foundMasters.add(master.getPersistInfo().getObjectIdentifier());
                        data.putObjectForUfid(masterUfid, master);
                    }
                }
            }


            // Decides whether findMaster is customised: if so it runs per element, else
            // findMasters runs once for all remaining elements. When the isOverridden check itself
            // fails, a findMaster declared directly on the concrete class counts as an override.
            boolean ovr = false;
            try {
                ovr =
                    IxbHndHelper.isOverridden(ExpImpForVersionedObject.class, getClass(), "findMaster",
                                              IxbElement.class, Importer.class, WTContainerRef.class);
            } catch (Exception ex) {
                // fall back to reflection: is there a findMaster in the concrete class?
                Method m = null;
                try {
                    m =
getClass().getDeclaredMethod("findMaster", new Class[] { IxbElement.class, Importer.class, WTContainerRef.class });
                } catch (Exception e1) {
                    
                }
                if (m != null) {
                    ovr = true;
                }
            }

            Map<IxbElement, Mastered> map = null;
            if (!ovr) {
                map = findMasters(remaining, importer, ref);
            }

            iter = remaining.iterator();
            for (; iter.hasNext(); ) {
                IxbElement elem = iter.next();
                Mastered master = null;
                if (ovr) {
                    master = findMaster(elem, importer, ref);
                } else {
                    master = map.get(elem);
                }
                boolean propertyAboutToBeRemoved = false;
                // A number match is recorded in foundMastersWithNumber before the ufid comparison,
                // so it stays recorded even when the match is then rejected.
                if (master != null) {
                    // Record the fact that we have an existing master with this number.
                    foundMastersWithNumber.add(master.getPersistInfo().getObjectIdentifier());

                    // see if the master UFID of the IXB differs from the one of the object on the server
                    if (master instanceof Federatable &&
                        IXApplicationContext.PACKAGE.equals(importer.getContextData().getIXApplicationContext())) {
                        Federatable fed = (Federatable) master;

                        String ufidOfExisting = IxbHndHelper.getUfidOfObject(fed);
                        String ufidFromIxb = elem.getValue("masterUfid");
                        if (ufidOfExisting != null && ufidFromIxb != null &&
                            !ufidOfExisting.equals(ufidFromIxb)) {
                            // The object matches an existing one, but with a different Master UFID,
                            // which means that it was created in two different places.
                            String objId = importer.generalConflictSet.getCurrentObjectID();
                            // When the conflict set has no current id, the element's display id
                            // names the conflict, and the conflict key depends on whether the
                            // existing master belongs to the local repository. The element's
                            // action is then forced to Ignore, creating the action value if
                            // absent, and the element gets a null master.
                            if (objId == null || objId.isEmpty()) {
                                objId = getObjectDisplayID(elem, importer);
                            }
                            IXBImpConflict conflict = null;
                            if (FederatableServerHelper.isLocalRepository(fed)) {
                                conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                                              IXBImpConflictRB.LOCAL_OBJECT_EXISTS, new Object[] { objId }, objId, false);

                                importer.generalConflictSet.addConflict(IXBConflictType.EXISTING_OBJECT_ATTRIBUTE_CONFLICT, conflict, elem, importer, null);
                            } else {
                                conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                                              IXBImpConflictRB.REMOTE_OBJECT_EXISTS, new Object[] { objId }, objId, false);

                                importer.generalConflictSet.addConflict(IXBConflictType.EXISTING_OBJECT_ATTRIBUTE_CONFLICT, conflict, elem, importer, null);
                            }
                            master = null;
                            propertyAboutToBeRemoved = true;

                            // Unsetting action to Ignore
                            String action = "Ignore";
                            if (elem.getElement("actionInfo/action") != null) {
                                elem.setValue("actionInfo/action", action);
                            } else {
                                elem.addValue("actionInfo/action", action);
                            }
                        }
                    }
                }
                // Context data maps the element's masterUfid to the master, or to null after a
                // miss or rejection.
                if (master != null) {
                    foundMasters.add(master.getPersistInfo().getObjectIdentifier());
                }
                pair.add(new IxbHndHelper.ElementObjectPair(elem, master));
                data.putObjectForUfid(elem.getValue("masterUfid"), master);
            }

            LOGGER.info(method + " end");
            return pair;
        }
    }

    /**
     * get the master based on its number and organisation. Override this method
     * if you want to get the master otherwise.
     *
     * @param elem
     * @param importer
     * @return
     * @throws WTException
     */
    protected Mastered findMaster(IxbElement elem, Importer importer, WTContainerRef ref)
            throws WTException {
        // Elements judged to have a new master are cached as null by the validation and return
        // null without a query; otherwise a cached result is reused or a one-element findMasters
        // runs.
        validateMasterExistingObjFromTag(elem, importer);

        // use the cached lookup result if there is one
        if (foundMasterCache.containsKey(elem)) {
            return foundMasterCache.get(elem);
        }
        List<IxbElement> list = new ArrayList<>();
        list.add(elem);
        return (findMasters(list, importer, ref)).get(elem);
	}

    /**
     * Override this stuff in the subclass in order to customize the find method for master.
     * In this method, the master class is handled via variable and truly independent of the
     * actual class for which this class is overridden.
     *
     * @param elems
     * @param importer
     * @return
     * @throws WTException
     */
    protected Map<IxbElement, Mastered> findMasters(List<IxbElement> elems, Importer importer, WTContainerRef ref)
            throws WTException {
        // Settled elements come from the cache; the rest get query details of master class,
        // number, container and organization, the organization only when organizationId is present
        // and not "(Secured information)". One batch query returns masters keyed by element, and
        // all results, cached ones included, are cached again; callers use get, so an element with
        // no entry reads as no master.
        Map<IxbElement, Mastered> mapResults = new HashMap<>();

        Map<IxbElement, IxbHndHelper.MasterObjectDetails> mapMasterDetails =
            new HashMap<>();

		Class expClass = null;
        String expMasterClassName = getObjectMasterClassName();
		try {
			expClass = Class.forName(expMasterClassName);
		} catch (Exception ex) {
			throw new WTException(ex);
		}

		for (int i = 0; i < elems.size(); ++i) {
            IxbElement elem = (IxbElement) elems.get(i);
            validateMasterExistingObjFromTag(elem, importer);
            if (foundMasterCache.containsKey(elem)) {
                mapResults.put(elem, foundMasterCache.get(elem));
                continue;
            }

			IxbHndHelper.MasterObjectDetails masterObjectDetails =
                new IxbHndHelper.MasterObjectDetails();
            String s = elem.getValue("number");
            String orgId = elem.getValue("organizationId");
			WTOrganization org = null;

            if (orgId != null && !orgId.equals("(Secured information)")) {
                org = IxbHndHelper.getOrganizationByGlobalOrgId(orgId);
			}
            masterObjectDetails.setMasterObjectClassName(expClass);
            masterObjectDetails.setNumber(s);
            masterObjectDetails.setContainerRef(ref);
            masterObjectDetails.setOrg(org);

            mapMasterDetails.put(elem, masterObjectDetails);
		}

        // batch
        Map mapResultsMaster1 =
            IxbHndHelper.getMasterObjectsOfNumbers(expClass, mapMasterDetails, NUMBER, ref, importer);

        mapResults.putAll(mapResultsMaster1);

		foundMasterCache.putAll(mapResults);
        return mapResults;
    }

    /**
     * When the tag does not ask to query for an existing master and the helper reports the master
     * as new, the element is cached with a null master so later lookups skip the server query.
     * Returns whether that happened.
     */
    private boolean validateMasterExistingObjFromTag(IxbElement elem, Importer importer) throws WTException {
        boolean expectMasterExists = IxbHndHelper.shouldQueryForObject(elem, importer, IxTagType.MASTER_EXISTS);
        boolean getFromServer = false;
        if (!expectMasterExists) {
            getFromServer = IxbHndHelper.isNewMaster(elem, importer);
		}
        if (getFromServer) {
        	foundMasterCache.put(elem, null); 
		}
        return getFromServer;
	}

    /**
     * returns a simple string representing the practical number of a part etc. Generally, it can be the part number,
     * the name, or else the string form of the master.
     *
     * @param master
     * @return returns a practical number of a versioned object that helps to identify this object
     */
    public String getMasterKey(Mastered master) throws WTException {
        // Tries getNumber, then getName, then toString; reflection access or invocation failures,
        // or a null return, move on to the next option. Example: a master whose getNumber returns
        // null and getName returns Bracket gives Bracket. A null master gives null.
        String retValue = null;
		if (master != null) {
			Class cls = master.getClass();
			try {
                Method method = IxbHndHelper.getMethod(cls, "getNumber");
				if (method != null) {
					Object obj = method.invoke(master);
					if (obj != null) {
						retValue = obj.toString();
					}
				}
            } catch (IllegalAccessException ex1) {
			} catch (InvocationTargetException ex2) {
			}

            if (retValue == null) {
				try {
                    Method method = IxbHndHelper.getMethod(cls, "getName");
					if (method != null) {
						Object obj = method.invoke(master);
						if (obj != null) {
							retValue = obj.toString();
						}
					}
                } catch (IllegalAccessException ex3) {
				} catch (InvocationTargetException ex4) {
				}

                if (retValue == null) {
					retValue = master.toString();
				}
			}
		}
		return retValue;
	}

    /**
     * Returns the work-in-progress service's checkout folder; actor and cr do not change the
     * result.
     */
    public Folder getCheckoutFolder(String actor, WTContainerRef cr)
		throws WTException {
        Folder folder = WorkInProgressHelper.service.getCheckoutFolder();
		return folder;
	}

    /**
     * Overridable wrapper around the persistence check used by the store and post-store steps.
     */
    public boolean isPersistent(Persistable per) {
        return PersistenceHelper.isPersistent(per);
	}


	/**
	 * After the inherited preparation, master references are added only when the collection holds
	 * no Mastered instance at all, so one master already present stops all additions. Creator and
	 * modifier are then registered as embedded objects of every iteration.
	 */
	public void prepareForExport(WTCollection col, Exporter exporter)
			throws WTException {
		super.prepareForExport(col, exporter);

		if (!col.containsInstance(Mastered.class)) {
			col.addAll(getMasterReferences(col, exporter));
		}
		registerPrincipalReferencesAsEmbeddedObjects(col, exporter);
	}

	/**
	 * Maps a reference to each iteration in the collection to a list of its creator and modifier,
	 * then registers the whole map with the exporter in one call.
	 */
	private void registerPrincipalReferencesAsEmbeddedObjects(WTCollection col, Exporter exporter) throws WTException {
		WTCollection iters = col.subCollection(Iterated.class);
        WTKeyedMap embeddedWithPrincipals = new WTKeyedHashMap();
		Iterator embeds = iters.persistableIterator();
		while (embeds.hasNext()) {
			Iterated iterated = (Iterated) embeds.next();
            WTArrayList list = new WTArrayList();
			Object creator = iterated.getCreator();
			list.add(creator);
			Object modifier = iterated.getModifier();
			list.add(modifier);
            embeddedWithPrincipals.put(ObjectReference.newObjectReference(iterated), list);
		}

        IxbHndHelper.registerEmbeddedObjects(exporter, embeddedWithPrincipals);
	}

	/**
	 * For each iteration, collects its master reference for the caller to add and registers a
	 * reference to the master as embedded in the iteration.
	 */
	private WTCollection getMasterReferences(WTCollection col, Exporter exporter) throws WTException {
		WTCollection iters = col.subCollection(Iterated.class);
		WTCollection masters = new WTArrayList();
        WTKeyedMap embedded = new WTKeyedHashMap();
		Iterator embeds = iters.persistableIterator();
		while (embeds.hasNext()) {
			Iterated iterated = (Iterated)embeds.next();
			Object masterRef = iterated.getMasterReference();

			masters.add(masterRef);

            WTArrayList list = new WTArrayList();
			ObjectReference objRef = ObjectReference.newObjectReference(iterated.getMaster());
            list.add(objRef);
			embedded.put(ObjectReference.newObjectReference(iterated), list);
		}

        IxbHndHelper.registerEmbeddedObjects(exporter, embedded);
		return masters;
	}

	/**
	 * Updates existing objects by importing their attributes.
	 * @param list
	 * @param importer
	 * @return
	 */
	public List<IxbHndHelper.ElementObjectPair> updateObjectsAttributes(List<IxbHndHelper.ElementObjectPair> list,
			Importer importer) throws WTException {
		// Updates go through the same attribute import as new objects.
		return importObjectsAttributes(list, importer);
	}

	/**
	 * Orders versioned objects by version level, then by version position.
	 * @param elem
	 * @return
	 * @throws WTException
	 */
	public int getAdditionalImportPriority(IxbElement elem) throws WTException {
		// Packs version level above eight low bits holding the version position; missing or empty
		// values count as 0, and non-numeric text throws NumberFormatException. Example: level 2
		// and position 3 give 2 << 8 = 512, OR 3, so 515. Positions 0 to 255 fit within the low
		// bits.
		int priority = 0;
		int versionLevel = 0;
		int versionPosition = 0;

		String sVersionLevel = elem.getValue("versionInfo/versionLevel");
		String sVersionPosition = elem.getValue("versionInfo/versionPosition");

		if (sVersionLevel != null) {
			if (!sVersionLevel.isEmpty()) {
				versionLevel = Integer.parseInt(sVersionLevel);
			}
		}
		if (sVersionPosition != null) {
			if (!sVersionPosition.isEmpty()) {
				versionPosition = Integer.parseInt(sVersionPosition);
			}
		}

		priority = (versionLevel << 8 | versionPosition);

		return priority;
	}

	/**
	 * Lets the foreign-key resolver treat derivedFrom and predecessor alike: the map lists the
	 * objects waiting on each foreign ufid, and the two methods read and write that reference on a
	 * versioned object.
	 */
	interface ForeignKeyReferenceSetter {
		Map<Ufid, WTSet> getReferencesMap();
		ObjectReference getForeignKeyRef(Versioned obj) throws WTException;
		void setForeignKeyRef(Versioned obj, ObjectReference objRef) throws WTException;
	}
}
