/*
 * Export and import handler for change activities (WTChangeActivity2) that adds their specific
 * attributes and their IncludedIn2 link to a change order on top of the inherited versioned
 * change-item handling. On export in package mode, one batch query over the exported change
 * activities finds each activity's change order and caches that order's Ufid XML, which is then
 * written under INCLUDES_UFID_TAG for each activity. On import in package mode, prepareForImport
 * resolves those Ufids to change-order references and drops new activities whose order cannot be
 * found. importObjectsAttributesAfterStore then uses those references to create and store the
 * links and fix domain assignments. Each overridden step calls the superclass first and times its
 * parts with named profile points.
 */
package wt.change2.ixb;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.change2.ChangeHelper2;
import wt.change2.ChangeOrder2;
import wt.change2.IncludedIn2;
import wt.change2.IncludedInIfc;
import wt.change2.WTChangeActivity2;
import wt.change2.ixb.attr.ExpImpChangeHelper;
import wt.change2.ixb.attr.ExpImpForChangeItemMasterAttr;
import wt.change2.ixb.attr.ExpImpForWTChangeActivity2Attr;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.VersionReference;
import wt.vc.Versioned;

/**
 * Handler registered for the WTChangeActivity2 root tag; instances keep per-run state in two map
 * fields, so the import steps must run on the same instance in the order prepareForImport, then
 * importObjectsAttributes, then importObjectsAttributesAfterStore.
 */
@ExportableType(handlerType = "Class", className = WTChangeActivity2.class, generateCode = false, superClass = ExpImpForVersionableChangeItem.class, rootTag = "WTChangeActivity2")
public class ExpImpForWTChangeActivity2 extends wt.change2.ixb._ExpImpForWTChangeActivity2
{
    private static final Logger logger = LogR.getLogger(ExpImpForWTChangeActivity2.class.getName());
    
    /**
     * Path to ufid of associated ChangeOrder2 class
     */
    private static final String INCLUDES_UFID_TAG = "IncludedIn2Attr/includes/ObjectReference/ufid";
    
    /**
     * Set one above the priority a fresh change-order handler reports, so the two handlers never
     * share a value; for example, an order priority of 10 gives 11 here.
     */
    private static final int CHANGE_ACTIVITY_IMPORT_PRIORITY;
    static
    {
        try 
        {
            CHANGE_ACTIVITY_IMPORT_PRIORITY = new ExpImpForWTChangeOrder2().getImportPriority() + 1;
        } 
        catch(Exception ex)
        {
            // A failure while asking the change-order handler for its priority aborts class
            // initialization, so this handler cannot be loaded without a valid priority.
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Hash map used for associating Ufids with ChangeOrder2 objects. Keys are Ufids, values are ChangeOrder2 VersionReferences.
     * Initialized by prepareForImport and cleared by importObjectsAttributesAfterStore.
     */    
    private java.util.Map<wt.ufid.Ufid, wt.fc.WTReference> ufidsToChangeOrdersMap = null;
    
    /**
     * This map is filled only if the Exporter is in package mode and it is used for associating the Ufids of ChangeOrder2 objects with
     * ChangeActivity2 objects. Keys are ChangeActivity2 objects, values are the Ufid XML images of the corresponding ChangeOrder2 objects.
     * Used by exportObjectSpecificAttributes.
     */
    private wt.fc.collections.WTKeyedMap associatedChangeOrderUfidsMap = null;

    /**
     * Prefixes for profile action names, for example
     * "ProfAction_CME_ExpImpForWTChangeActivity2_exportObjectSpecificAttributes_all" for exports
     * and "ProfAction_CMI_..." for imports.
     */
    private static final String EXPORT_PROFILE_PREFIX = "ProfAction_CME_"+ExpImpForWTChangeActivity2.class.getSimpleName()+"_";
    private static final String IMPORT_PROFILE_PREFIX = "ProfAction_CMI_"+ExpImpForWTChangeActivity2.class.getSimpleName()+"_";

    /**
     * The root tag of the XMLElement
     */
    @Override
    protected String getRootTag()
    {
        return "WTChangeActivity2";
    }

    /**
     * The name of the WTOBJECT that this handler handles
     * @return the name as a String
     */
    @Override
    public String getObjectClassName()
    {
        return "wt.change2.WTChangeActivity2";
    }

    /**
     * The name of the WTOBJECT that this handler handles the master for
     * @return the name as a String
     */
    @Override
    public String getObjectMasterClassName()
    {
        return "wt.change2.WTChangeActivity2Master";
    }


    /**
     * Writes master and activity attributes for every export; only in package mode does it also
     * add the Ufid XML of the activity's change order.
     */
    @Override
    protected void exportObjectSpecificAttributes(Object ixbObject, wt.facade.ixb.IxbElement objElement,
                                                  Exporter exporter) throws wt.util.WTException
    {
        try (final ProfilePoint exportProfileAction = ProfilePoint.profileAction(EXPORT_PROFILE_PREFIX + "exportObjectSpecificAttributes_all"))
        {
            IxbHndHelper.exportAttribute(ExpImpForChangeItemMasterAttr.class, ixbObject, objElement, exporter);
            // local specific attributes
            IxbHndHelper.exportAttribute(ExpImpForWTChangeActivity2Attr.class, ixbObject, objElement, exporter);
              
            if (IxbHndHelper.isPackageIX(exporter))
            {
                // The Ufid map is built once, on the first package-mode call on this instance, for
                // the whole delta of change activities, and reused for each later object instead
                // of querying per object.
                if (associatedChangeOrderUfidsMap == null)
                {
                    Class cls;
                    try 
                    {
                        // Loads the class named by getObjectClassName so the exporter can be asked
                        // for the delta objects of that type; any loading failure becomes a
                        // WTException.
                        cls = Class.forName(getObjectClassName());
                    } 
                    catch(Exception ex)
                    {
                        throw new WTException(ex);
                    }
                    // get the delta objects
                    WTCollection delta = IxbHndHelper.getDeltaObjectsForExport(exporter, cls);                
                    associatedChangeOrderUfidsMap = getUfidsOfAssociatedChangeOrders(delta);
                }
                // Looks up the cached XML for this object; an activity with no entry in the map
                // yields a null value here.
                objElement.addValue(INCLUDES_UFID_TAG, (String)associatedChangeOrderUfidsMap.get(ixbObject));
            }
        }
    }        

    // keys are WTChangeActivity2 objects, values are the Ufid XML images of their change orders
    private WTKeyedMap getUfidsOfAssociatedChangeOrders(WTCollection delta) throws WTException
    {
        // Returns an empty keyed map when the delta is null or empty, when the query finds no
        // links, or when no order Ufids come back; otherwise it maps each activity to its order's
        // Ufid XML.
        try
        {
            if (delta == null)
                return CollectionsHelper.EMPTY_KEYED_MAP;
            WTSet changeActivities = new WTHashSet(delta, 2);
            if (changeActivities.isEmpty())
                return CollectionsHelper.EMPTY_KEYED_MAP;
            // query for change orders
            StatementSpec stmtSpec = PersistenceHelper.buildNavigateSpec(changeActivities, "theChangeOrderIfc", IncludedInIfc.class, false);
            QueryResult result = PersistenceHelper.manager.find(stmtSpec);
            if (!result.hasMoreElements())
                return CollectionsHelper.EMPTY_KEYED_MAP;
            WTValuedMap changeActivitiesToChangeOrders = new WTValuedHashMap(changeActivities.size());
            while (result.hasMoreElements()) 
            {
                Object[] nextObj = (Object[])result.nextElement();
                IncludedInIfc includedIn = (IncludedInIfc)nextObj[1];
                WTReference wtActRef = includedIn.getRoleBObjectRef();
                changeActivities.contains(wtActRef);
                // Keyed by the link's role B object, the activity; if an activity appears in
                // several rows, the last row's order wins.
                changeActivitiesToChangeOrders.put(includedIn.getRoleBObject(), nextObj[0]);
            }
            // Fetches the Ufids of all collected change orders in a single service call rather
            // than one per order.
            WTKeyedMap changeOrdersToUfids = FederatableServerHelper.service.getUfids(changeActivitiesToChangeOrders.wtValues());
            if (changeOrdersToUfids == null || changeOrdersToUfids.isEmpty())
                return CollectionsHelper.EMPTY_KEYED_MAP;
            WTKeyedMap changeActivitesToUfids = new WTKeyedHashMap(changeActivities.size());
            for(Iterator changeActivitiesItr = changeActivities.persistableIterator(); changeActivitiesItr.hasNext();)
            {
                WTChangeActivity2 changeActivity = (WTChangeActivity2)changeActivitiesItr.next();
                ChangeOrder2 changeOrder = (ChangeOrder2)changeActivitiesToChangeOrders.getPersistable(changeActivity);
                // An activity with no linked order, or whose order has no Ufid, gets no entry and
                // is logged as an error below.
                Ufid changeOrderUfid = changeOrder == null ? null : (Ufid)changeOrdersToUfids.get(changeOrder);
                if (changeOrderUfid != null)
                {
                    changeActivitesToUfids.put(changeActivity, IxbHndHelper.getUfidXmlImage(changeOrderUfid));
                }
                else
                {
                    logger.error("getUfidsOfAssociatedChangeOrders : could not find Ufid for associated change order: " + changeActivity);
                }
            }
            changeActivitesToUfids.wtKeySet().deflate();
            return changeActivitesToUfids;
        }
        catch(Throwable ex)
        {
            // The full stack trace is logged only at debug level; the exception is then rethrown
            // unchanged.
            if (logger.isDebugEnabled())
                logger.debug(ex.getMessage(), ex);
            throw ex;
        }
    }
     
     /**
      * Runs the inherited conflict checks first, then checks the activity-specific attributes in
      * one batch over the file XML and change item pairs.
      */
     @Override
     public void checkConflicts(List<IxbElement> objElts, Importer importer) throws WTException
     {
         try (final ProfilePoint importProfileAction = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "checkConflicts_all"))
         {
             try (final ProfilePoint superProfileAction = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "checkConflicts_super"))
             {
                 super.checkConflicts(objElts, importer);
             }
             try (final ProfilePoint localProfileAction = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "checkConflicts_local"))
             {
                 List checkedObject = getFileXMLChangeItemPairs(objElts, importer);
                 IxbHndHelper.checkConflictForAttributeBatch(ExpImpForWTChangeActivity2Attr.class, checkedObject, importer, this);
             }
         }
     }
 
     /**
      * In package mode, narrows objElts in place to existing activities plus new activities whose
      * change order can be resolved, and fills ufidsToChangeOrdersMap for later linking.
      */
     @Override
     public void prepareForImport(List<IxbElement> objElts, Importer importer) throws WTException
     {
         try (final ProfilePoint importProfileAction = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForImport_all"))
         {
             try (final ProfilePoint superProfileAction = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForImport_super"))
             {
                 super.prepareForImport(objElts, importer);
             }
             try (final ProfilePoint localProfileAction = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForImport_local"))
             {
                 // check if Importer is in package mode
                 if (!IxbHndHelper.isPackageIX(importer))
                 {
                     // Outside package mode no order references are resolved, so the map stays as
                     // it was and no elements are removed.
                     return;
                 }
                 // Keys are the XML elements and values are their own object Ufids, so elements
                 // can be filtered by Ufid and later removed from objElts by key.
                 Map ufidElementMap = ExpImpChangeHelper.getUfids(objElts, "ObjectID/ufid");
                 Set associationUfidFileXMls = ExpImpChangeHelper.objectsForUfidsExist(ufidElementMap.values());
                 // do not process existing WTChangeActivity2 objects
                 ufidElementMap.values().removeAll(associationUfidFileXMls);
                 if (ufidElementMap.isEmpty()) return;
                 // ufids of the change orders the remaining change tasks are included in
                 ufidElementMap = ExpImpChangeHelper.getUfids(ufidElementMap.keySet(), INCLUDES_UFID_TAG);

                 // Resolves all order Ufids in one call; its keys are Ufids and its values
                 // references, which importObjectsAttributesAfterStore later reads.
                 this.ufidsToChangeOrdersMap = ExpImpChangeHelper.getReferencesForUfids(ufidElementMap.values(), true, true);

                 // After this, the map holds only elements whose order Ufid did not resolve.
                 // Example: with new activities B and C, where only B's order exists, C alone
                 // remains and is dropped from objElts below.
                 ufidElementMap.values().removeAll(this.ufidsToChangeOrdersMap.keySet());
                 // remove the change task elements that have no corresponding change order
                 objElts.removeAll(ufidElementMap.keySet());
             }
             catch (Throwable ce)
             {
                 if (logger.isDebugEnabled())
                 {
                     logger.debug(ce.getMessage(), ce);
                 }
                 throw ce;
             }
         }
     }

     /**
      * Imports inherited attributes first, then the activity-specific attributes in one batch on
      * the pairs the superclass returned, and returns those same pairs.
      */
     @Override
     public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(List<IxbHndHelper.ElementObjectPair> objElts,
                                                                         Importer importer) throws WTException
    {
        try (final ProfilePoint importProfileAction =
                        ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_all"))
        {
            final List<IxbHndHelper.ElementObjectPair> deltaObjects;
            try (final ProfilePoint superProfileAction =
                            ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_super"))
            {
                deltaObjects = super.importObjectsAttributes(objElts, importer);
            }
            try (final ProfilePoint localProfileAction =
                            ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_local"))
            {
                IxbHndHelper.importAttributeBatch(ExpImpForWTChangeActivity2Attr.class, deltaObjects, importer);
                return deltaObjects;
            }
        }
    }

    /**
     * After the activities are stored, creates IncludedIn2 links for activities created by this
     * import; pre-existing activities keep their links, and non-package imports return after the
     * superclass step.
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore(List<IxbHndHelper.ElementObjectPair> deltaObjects,
                                                                                   Importer importer) throws WTException
    {
        try (final ProfilePoint importProfileAction =
                        ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributesAfterStore_all"))
        {
            try (final ProfilePoint superProfileAction =
                            ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributesAfterStore_super"))
            {
                deltaObjects = super.importObjectsAttributesAfterStore(deltaObjects, importer);
            }
            if (!IxbHndHelper.isPackageIX(importer))
                return deltaObjects;
            try (final ProfilePoint localProfileAction =
                            ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributesAfterStore_local"))
            {
                Set<IxbHndHelper.ElementObjectPair> newlyStoredObjects = new HashSet<>(deltaObjects.size());
                for(IxbHndHelper.ElementObjectPair currentPair : deltaObjects)
                {
                    // keep only newly created objects
                    if (!ExpImpChangeHelper.isExistingObject(currentPair.object))
                        newlyStoredObjects.add(currentPair);
                }
                // nothing newly created
                if (newlyStoredObjects.isEmpty())
                    return deltaObjects;
                // Holds the IncludedIn2 links to be stored together, while changeOrdersSet
                // collects the orders they point to.
                WTSet algumaish = new WTHashSet(deltaObjects.size());
                WTSet changeOrdersSet = new WTHashSet(newlyStoredObjects.size(), 2);
                // go through only non-existing objects and create IncludedIn links
                for(IxbHndHelper.ElementObjectPair currentPair : newlyStoredObjects)
                {
                    // activity must be already stored at this point
                    WTChangeActivity2 changeActivity = (WTChangeActivity2)currentPair.object;
                    Ufid associatedChangeOrderUfid = ExpImpChangeHelper.getUfid(currentPair.element, "IncludedIn2Attr/includes/ObjectReference/ufid");
                    // The reference comes from the map prepareForImport filled; a missing Ufid or
                    // an empty map gives null and an error log instead of a link.
                    WTReference changeOrderRef = (associatedChangeOrderUfid == null || this.ufidsToChangeOrdersMap == null) ? null : 
                            (WTReference)this.ufidsToChangeOrdersMap.get(associatedChangeOrderUfid);
                    if (changeOrderRef != null)
                    {
                        // Role A is the change order's version reference and role B a version
                        // reference to the just-stored activity, which is why the activity must
                        // already be persisted.
                        IncludedIn2 includesLink = IncludedIn2.newIncludedIn2((VersionReference)changeOrderRef, VersionReference.newVersionReference(changeActivity));
                        algumaish.add(includesLink);
                        changeOrdersSet.add(changeOrderRef);
                    }
                    else
                    {
                        logger.error("importObjectAttributesAfterStore: change order object not found for " + changeActivity);
                    }
                }
                if (!algumaish.isEmpty())
                {
                    // Stores every link in one call and keeps the returned collection, since the
                    // later domain fix reads the activities and orders through those stored links.
                    algumaish = (WTSet)PersistenceHelper.manager.store(algumaish);
                    // Loads the referenced change orders in bulk before the domain fix reads each
                    // link's change order.
                    CollectionsServerHelper.inflate(changeOrdersSet);
                    WTHashSet updatedActivities = fixChangeActivityDomainAssignments(algumaish);
                    for(IxbHndHelper.ElementObjectPair currentPair : newlyStoredObjects)
                    {
                        // Activities updated by the domain fix replace the objects in their pairs,
                        // so later steps work on the updated instances; others keep their current
                        // object.
                        WTReference wtRef = updatedActivities.getReference((Persistable)currentPair.object);
                        if (wtRef != null)
                            currentPair.object = wtRef.getObject();
                    }
                }
                // ufidsToChangeOrdersMap was filled in the prepareForImport() and used for linking task to order
                // it could be set to null
                this.ufidsToChangeOrdersMap = null;
                return deltaObjects;
            }
            catch(Throwable ex)
            {
                if (logger.isDebugEnabled())
                    logger.debug(ex.getMessage(), ex);
                throw ex;
            }
        }
     }

    /**
     * For each IncludedIn2 link, asks the change service to fix the activity's domain assignment
     * against its order; activities for which it returns true are gathered and updated in one
     * batch and returned, possibly as an empty set.
     */
    protected static WTHashSet fixChangeActivityDomainAssignments(WTCollection includesLinks) throws WTException
    {
        WTHashSet roleBObjects = new WTHashSet(includesLinks.size(), 2);
        for(Iterator<IncludedIn2> iter = includesLinks.persistableCollection().iterator(); iter.hasNext();)
        {
            IncludedIn2 link = (IncludedIn2)iter.next();
            if (ChangeHelper2.service.fixDomainAssignment(link.getChangeActivity2(), link.getChangeOrder2(), false))
            {
                // Collects the role B reference, the activity, so the set can later be searched by
                // the activity object.
                roleBObjects.add(link.getRoleBObjectRef());
            }
        }
        if (!roleBObjects.isEmpty())
        {
            PersistenceServerHelper.manager.update(roleBObjects);
        }
        return roleBObjects;
    }
    
    /**
     * Overwrite super's method to return correct name of ixbObjectRef attribute
     */
    @Override
    protected String getIxbObjectRef()
    {
        return "WTChangeActivity2Ref";
    }

    /**
     * Creates a new change task
     */
    @Override
    public Versioned createNewObject(wt.facade.ixb.IxbElement element, Importer importer) throws WTException
    {
        logger.debug("creating new change task");
        // Returns an unsaved activity with no attributes set; the import framework fills it from
        // the element afterwards.
        return WTChangeActivity2.newWTChangeActivity2();

    }

    /**
     * Builds an empty activity bound to an existing master; any non-WTException failure from
     * setMaster is wrapped in a WTException, while a WTException is rethrown as is.
     */
    @Override
    public Versioned createEmptyObject(IxbElement objElement, Importer importer, Mastered master) throws WTException
    {
        Versioned wtObject = WTChangeActivity2.newWTChangeActivity2();
        // set the master
        try 
        {
            wtObject.setMaster(master);
            return wtObject;
        } 
        catch(Exception ex)
        {
            throw ex instanceof WTException ? (WTException)ex : new WTException(ex);
        }
    }
    
    @Override
    public int getImportPriority() throws WTException
    {
        // Returns the value computed once in the static initializer rather than asking the
        // change-order handler on each call.
        return CHANGE_ACTIVITY_IMPORT_PRIORITY;        
    }
    
}
