package wt.change2.ixb;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.ixb.handlers.forattributes.ExpImpForAdHocAclEntrySetAttr;
import wt.access.ixb.handlers.forattributes.ExpImpForSecurityLabelsAttr;
import wt.change2.VersionableChangeItem;
import wt.change2.ixb.attr.ExpImpChangeHelper;
import wt.change2.ixb.attr.ExpImpForChangeItemMasterAttr;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.ixb.handlers.forattributes.ExpImpForArchiveAttr;
import wt.ixb.handlers.forattributes.ExpImpForContainerPathAttr;
import wt.ixb.handlers.forattributes.ExpImpForContentAttr;
import wt.ixb.handlers.forattributes.ExpImpForDomainFolderAttr;
import wt.ixb.handlers.forattributes.ExpImpForFlexibleVersioningAttr;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLifecycleAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForTeamAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.handlers.forattributes.ExpImpForVersionAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForLifecycleHistoryAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForObjectRefHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.imp.ExistObjConflict;
import wt.ixb.util.IXBObjectNotFoundException;
import wt.lifecycle.State;
import wt.session.SessionHelper;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.VersionReference;
import wt.vc.Versioned;

public abstract class ExpImpForVersionableChangeItem extends wt.ixb.publicforhandlers.ExpImpForVersionedObject implements wt.ixb.publicforhandlers.ExpImpOfObjectRefIfc {

    private static final Logger logger = wt.log4j.LogR.getLogger(ExpImpForVersionableChangeItem.class.getName());
    
    private Boolean isFoldered = null;
    
    private static String NEW_OBJECTS_CACHE_KEY = "VCI_HANDLER_NEW_OBJECT_IDENTIFIERS";
    
    private List<IxbHndHelper.ElementObjectPair> cachedChangeItemPairs = null;
    
    private static final String EXPORT_PROFILE_PREFIX;
    private static final String IMPORT_PROFILE_PREFIX;
    
    static{
        // The prefixes use this class's simple name, not the subclass's, so every subclass reports
        // under the same profile names, e.g.
        // "ProfAction_CME_ExpImpForVersionableChangeItem_exportAttributes_all".
        final String immediateTypeName = ExpImpForVersionableChangeItem.class.getSimpleName() + "_";
        EXPORT_PROFILE_PREFIX = "ProfAction_CME_" + immediateTypeName; //CME = Change Export
        IMPORT_PROFILE_PREFIX = "ProfAction_CMI_" + immediateTypeName; //CMI = Change Import
    }
        
    @Override
    protected void exportAttributes(
            final Object object,
            final IxbDocument ixbDoc,
            final Exporter expHnd 
            ) throws WTException {
        // The document overload always exports every attribute, not only the reference subset.
        exportAttributes(object, ixbDoc, expHnd, false);
    }
    
    /**
     * Exports object attributes into a FCI document or an object-reference element. In the case of object reference, some attributes are
     * intentionally not exported to avoid redundant data. Object specific attributes are exported in both cases. Attributes are exported
     * in the following order:
     * <ol>
     * <li>ExpImpForLocalIdAttr</li>
     * <li>ExpImpForUfidAttr</li>
     * <li>ExpImpForContainerPathAttr</li>
     * <li>Object specific attributes</li>
     * <li>ExpImpForDomainFolderAttr (only for foldered types and not for references)</li>
     * <li>ExpImpForVersionAttr</li>
     * </ol>
     * If not exporting a reference, these follow:
     * <ol>
     * <li>ExpImpForLifecycleAttr</li>
     * <li>ExpImpForTeamAttr</li>
     * <li>ExpImpForTypeDefinitionAttr</li>
     * <li>ExpImpForContentAttr</li>
     * <li>ExpImpForIBAAttr</li>
     * <li>archive: ExpImpForFlexibleVersioningAttr and ExpImpForArchiveAttr; non-archive: ExpImpForLifecycleHistoryAttr</li>
     * <li>ExpImpForAdHocAclEntrySetAttr</li>
     * <li>ExpImpForSecurityLabelsAttr</li>
     * </ol>
     *
     * @param object the object from which attributes are exported
     * @param ixbDoc the element into which the data is exported
     * @param expHnd the exporter that has set up a session-level environment from which this object is exported
     * @param refOnly {@code true} means only object-reference attributes are exported, {@code false} means all attributes are exported
     */
    protected void exportAttributes(
            final Object object,
            final IxbElement ixbDoc,
            final Exporter expHnd,
            final boolean refOnly
            ) throws WTException {
        
        try(ProfilePoint p = ProfilePoint.profileAction(EXPORT_PROFILE_PREFIX + "exportAttributes_all")){

            //Always exported
            wt.ixb.publicforhandlers.IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, object, ixbDoc, expHnd);
            wt.ixb.publicforhandlers.IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, object, ixbDoc, expHnd);
            wt.ixb.publicforhandlers.IxbHndHelper.exportAttribute(ExpImpForContainerPathAttr.class, object, ixbDoc, expHnd);
            
            //Object-type specific
            exportObjectSpecificAttributes(object, ixbDoc, expHnd);
            
            // The folder is written only for full exports of foldered types; an object reference
            // does not carry it.
            if (!refOnly && isFoldered()) {
                wt.ixb.publicforhandlers.IxbHndHelper.exportAttribute(ExpImpForDomainFolderAttr.class, object, ixbDoc, expHnd);
            }
            
            //Object-reference attributes
            wt.ixb.publicforhandlers.IxbHndHelper.exportAttribute(ExpImpForVersionAttr.class, object, ixbDoc, expHnd);            
            
            if (!refOnly) {
                //Data object exported using a FCI structure only
                wt.ixb.publicforhandlers.IxbHndHelper.exportAttribute(ExpImpForLifecycleAttr.class, object, ixbDoc, expHnd);
                wt.ixb.publicforhandlers.IxbHndHelper.exportAttribute(ExpImpForTeamAttr.class, object, ixbDoc, expHnd);
                wt.ixb.publicforhandlers.IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, object, ixbDoc, expHnd);
                wt.ixb.publicforhandlers.IxbHndHelper.exportAttribute(ExpImpForContentAttr.class, object, ixbDoc, expHnd);
                wt.ixb.publicforhandlers.IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, object, ixbDoc, expHnd);
                
                //Archive exports versioning and archive information, otherwise the life cycle history is exported
                if (isArchiveProcess()) {
                    wt.ixb.publicforhandlers.IxbHndHelper.exportAttribute(
                            ExpImpForFlexibleVersioningAttr.class, object, ixbDoc, expHnd);
                    wt.ixb.publicforhandlers.IxbHndHelper.exportAttribute(ExpImpForArchiveAttr.class, object, ixbDoc, expHnd);
                } else {
                    wt.ixb.publicforhandlers.IxbHndHelper.exportAttribute(
                            ExpImpForLifecycleHistoryAttr.class, object, ixbDoc, expHnd);
                }
                
                wt.ixb.publicforhandlers.IxbHndHelper.exportAttribute(ExpImpForAdHocAclEntrySetAttr.class, object, ixbDoc, expHnd);
                wt.ixb.publicforhandlers.IxbHndHelper.exportAttribute(ExpImpForSecurityLabelsAttr.class, object, ixbDoc, expHnd);
            }
        }
    }
    
    /**
     * Determines whether the class handled by this handler implements {@link wt.folder.Foldered Foldered}. The result is computed
     * once and cached.
     *
     * @return {@code true} if the handled object class is foldered, {@code false} otherwise
     * 
     * @throws WTException if the handled object class cannot be loaded
     */
    protected boolean isFoldered() throws WTException {
        try {
            // A null value means the check has not run yet; the result is computed once per
            // handler instance and then reused.
            if (this.isFoldered == null) {
                final Class<?> cls = Class.forName(this.getObjectClassName());
                this.isFoldered = wt.folder.Foldered.class.isAssignableFrom(cls);
            }
            return this.isFoldered;
        } catch (final Exception ex) {
            // Any failure, including a class that cannot be loaded, is reported as a WTException.
            throw new WTException(ex);
        }
    }

    /**
     * Exports type-specific attributes of the given object.
     *
     * @param object the source object that contains the attributes to export
     * @param ixbElement indicates where the object-specific attributes are exported
     * @param expHnd contextual information and services for exporting the objects
     * @throws WTException if an unexpected condition is detected
     */    
    protected abstract void exportObjectSpecificAttributes( final Object object, final IxbElement ixbElement, 
            final Exporter expHnd ) throws WTException;

    /**
     * Performs conflict detection for the given VersionableChangeItem imports then add detected conflicts to the {@link
     * Importer#existingObjectsConflictSet existingObjectsConflictSet} of the importer.
     *
     * <p> If the logic of this method is to be customized, first invoke the {@code super} implementation.
     *
     * @param elements list of XML definition elements for the VersionableChangeItem that may possibly be in conflict with existing
     * objects.
     * @param importer contextual information and services for importing the objects
     * @throws WTException if an unexpected condition is detected
     * @see ExistObjConflict
     */
    @Override
    public void checkConflicts(final List<IxbElement> elements, final Importer importer) throws WTException {
        try(ProfilePoint p = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "checkConflicts_all")) {

            //Super's checks
            try(ProfilePoint p1 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "checkConflicts_super")) {
                super.checkConflicts(elements, importer);
            }

            //Local checks.
            final List<ElementObjectPair> pairs;
            try(ProfilePoint p2 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "checkConflicts_local")) {
                pairs = getFileXMLChangeItemPairs(elements, importer);           
                for (final ElementObjectPair pair : pairs) {
                    final IxbElement element = pair.element;
                    final Object existingObject = pair.object;
                    final String importObjID = getObjectDisplayID(element, importer);

                    //Mark the element currently being checked
                    importer.setCurrentObjId(element);
                    importer.generalConflictSet.setCurrentObjectID(importObjID);

                    //Check conflict before store
                    if (importer.shouldPerformConflictResolution()) {
                        // An existing object must implement Federatable here, or the cast fails;
                        // when no existing object was found, the conflict is recorded with null id
                        // and display values.
                        final String existingObjectOID = existingObject !=null ? wt.ixb.publicforhandlers.IxbHndHelper.getUfidOfObject((Federatable) existingObject): null;
                        final String existingObjectDisplayID = existingObject != null
                                ? IdentityFactory.getDisplayIdentity(existingObject).getLocalizedMessage(SessionHelper.getLocale())
                                : null;
                        final ExistObjConflict eoc = new ExistObjConflict(element, importObjID, existingObjectOID, existingObjectDisplayID);
                        importer.existingObjectsConflictSet.addConflict(eoc);
                    }
                }
                // The current object is reset only after every element has been checked, so later
                // conflict entries are not attributed to the last element.
                importer.setCurrentObjId(null); //Clears the current object once all elements are checked
                importer.generalConflictSet.setCurrentObjectID("");
            }

            //Common checks 
            try(ProfilePoint p3 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "checkConflicts_common")) {
                IxbHndHelper.checkConflictForAttributeBatch(ExpImpForChangeItemMasterAttr.class, pairs, importer, this);
                IxbHndHelper.checkConflictForAttributeBatch(ExpImpForUfidAttr.class, pairs, importer, this);
                IxbHndHelper.checkConflictForAttributeBatch(ExpImpForTeamAttr.class, pairs, importer, this);
                IxbHndHelper.checkConflictForAttributeBatch(ExpImpForVersionAttr.class, pairs, importer, this);
                // Folder conflicts are checked only for foldered types, matching what export
                // writes.
                if (isFoldered()) {
                    IxbHndHelper.checkConflictForAttributeBatch(ExpImpForDomainFolderAttr.class, pairs, importer, this);
                }
                IxbHndHelper.checkConflictForAttributeBatch(ExpImpForLifecycleAttr.class, pairs, importer, this);
                IxbHndHelper.checkConflictForAttributeBatch(ExpImpForLifecycleHistoryAttr.class, pairs, importer, this);
                IxbHndHelper.checkConflictForAttributeBatch(ExpImpForContentAttr.class, pairs, importer, this);
                IxbHndHelper.checkConflictForAttributeBatch(ExpImpForIBAAttr.class, pairs, importer, this);
                IxbHndHelper.checkConflictForAttributeBatch(ExpImpForTypeDefinitionAttr.class, pairs, importer, this);
                IxbHndHelper.checkConflictForAttributeBatch(ExpImpForAdHocAclEntrySetAttr.class, pairs, importer, this);
                IxbHndHelper.checkConflictForAttributeBatch(ExpImpForSecurityLabelsAttr.class, pairs, importer, this);                
                // These two attributes are only exported in an archive process, so they are only
                // checked there.
                if (isArchiveProcess()) {
                    //Not used in non-archive
                    IxbHndHelper.checkConflictForAttributeBatch(ExpImpForFlexibleVersioningAttr.class, pairs, importer, this);
                    IxbHndHelper.checkConflictForAttributeBatch(ExpImpForArchiveAttr.class, pairs, importer, this);
                }            
            }
        }
    }
    
    /**
     * Checks if the current {@code List<ElementObjectPair>} instance variable in this class needs populating and populates it and
     * then returns it.
     *
     * @param elements list of VersionableChangeItem elements found in the XML document
     * @param importer contextual information and services for importing the objects
     * @return a {@code List<ElementObjectPair>} instance comprising of respective objects and {@code IxbElement}
     * objects; never {@code null}
     * @throws WTException if an unexpected condition is detected
     */
    protected List<IxbHndHelper.ElementObjectPair> getFileXMLChangeItemPairs(final List<IxbElement> elements, final Importer importer) 
            throws WTException{
        // The pairs are computed on the first call and kept for the life of this handler instance;
        // later calls return them no matter which elements they pass.
        if (this.cachedChangeItemPairs == null) {
            this.cachedChangeItemPairs = _findAmongExistingObjects(elements, importer);
        }
        // Guarantees a non-null, possibly empty list even when the lookup yields null, so the
        // loops in checkConflicts need no null check.
        if (this.cachedChangeItemPairs == null) {
            this.cachedChangeItemPairs = new ArrayList<IxbHndHelper.ElementObjectPair>(0);
        }
        return this.cachedChangeItemPairs;
    }
    
    /**
     * Imports the common attributes of the given objects.
     *
     * @param pairs pairs of objects and their corresponding XML definition elements.  Each pair represents an object whose
     * attributes are to be imported
     * @param importer contextual information and services for importing the objects
     * @return {@code List<ElementObjectPair>} - a pair of VersionableChangeItem and the corresponding XML element.
     * @throws WTException if an unexpected condition is detected
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes( final List<IxbHndHelper.ElementObjectPair> pairs,
            final Importer importer  ) throws WTException {
        try(ProfilePoint p = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_all")) {           
            final List<ElementObjectPair> results;
            try(ProfilePoint p1 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_super")) {
                results = super.importObjectsAttributes(pairs, importer);
            }
            //Pairs of not yet persisted objects and pairs of foldered objects
            List<ElementObjectPair> newObjPairs;
            List<ElementObjectPair> fAttrObjs;
            final Map<ObjectIdentifier, State> lifecycleStates;
            try(ProfilePoint p2 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_local")) {

                // This runs before any lifecycle state is captured; the change items actually
                // found to be pending are registered separately after the common imports.
                ExpImpChangeHelper.addPendingChangeItems(CollectionsHelper.EMPTY_COLLECTION);

                newObjPairs = new ArrayList<ElementObjectPair>(results.size());
                fAttrObjs = new ArrayList<ElementObjectPair>(results.size());
                lifecycleStates = new HashMap<ObjectIdentifier, State>();
                for (final ElementObjectPair pair : results) {
                    final Object object = pair.object;
                    if (PersistenceHelper.isPersistent(object)) {
                        ExpImpChangeHelper.setExistingObject(object);
                        // Lifecycle states of persistent objects are recorded before the common
                        // attribute batches run, so the pending step can compare them with the
                        // imported state. Only persistent objects get an entry here.
                        lifecycleStates.put(
                                PersistenceHelper.getObjectIdentifier((Persistable) object),
                                ((VersionableChangeItem) object).getLifeCycleState()); 
                    } else {
                        newObjPairs.add(pair);
                    }

                    // isFoldered depends only on the handled class, so either every pair or none
                    // is collected here.
                    if (isFoldered()) {
                        fAttrObjs.add(pair);
                    }

                }
            }
            //Common imports
            try(ProfilePoint p3 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_common")) {
                IxbHndHelper.importAttributeBatch(ExpImpForChangeItemMasterAttr.class, results, importer);
                    
                // Lifecycle is imported either here or after store, never both;
                // importObjectsAttributesAfterStore checks the same flag.
                if (!importer.isImportLifeCycleAfterStore()) {
                    IxbHndHelper.importAttributeBatch(ExpImpForLifecycleAttr.class, results, importer);
                }
                IxbHndHelper.importAttributeBatch(ExpImpForDomainFolderAttr.class, fAttrObjs, importer);
                // Ufid and type definition are applied only to objects not yet persisted; existing
                // objects keep theirs. The batches are skipped when there are none.
                if (!newObjPairs.isEmpty()) {
                    IxbHndHelper.importAttributeBatch(ExpImpForUfidAttr.class, newObjPairs, importer);
                }
                IxbHndHelper.importAttributeBatch(ExpImpForVersionAttr.class, results, importer);
                // IBA values are imported here unless deferred, in which case
                // importObjectsAttributesAfterStore imports them instead.
                if (!importer.isDeferredIBAImport()) {
                    IxbHndHelper.importAttributeBatch(ExpImpForIBAAttr.class, results, importer);
                }
                if (!newObjPairs.isEmpty()) {
                    IxbHndHelper.importAttributeBatch(ExpImpForTypeDefinitionAttr.class, newObjPairs, importer);
                }
                IxbHndHelper.importAttributeBatch(ExpImpForAdHocAclEntrySetAttr.class, results, importer);
                IxbHndHelper.importAttributeBatch(ExpImpForSecurityLabelsAttr.class, results, importer);
                if (isArchiveProcess()) {
                    IxbHndHelper.importAttributeBatch(ExpImpForFlexibleVersioningAttr.class, results, importer);
                    IxbHndHelper.importAttributeBatch(ExpImpForArchiveAttr.class, results, importer);
                }
            }

            //Existing objects whose life cycle state changed become pending change items.
            try(ProfilePoint p4 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_pending")) {
                final WTCollection pending = new WTHashSet();
                for (final ElementObjectPair pair : results) {
                    final Object obj = pair.object;
                    final State newState = ((VersionableChangeItem) obj).getLifeCycleState();
                    // New objects have no recorded state, so oldState is null and they never
                    // become pending items; only existing objects whose state really changed are
                    // added.
                    final State oldState = lifecycleStates.get(PersistenceHelper.getObjectIdentifier((Persistable) obj));
                    // State comparison uses equals, so re-importing the same state adds nothing.
                    if (oldState != null && !oldState.equals(newState)) {
                        pending.add(obj);
                    }
                }
                // Called even when the set is empty, once per batch of pairs.
                ExpImpChangeHelper.addPendingChangeItems(pending);
            }

            return results;        
        }
    }

    /**
     * Imports deferred attributes of the given objects.
     *
     * @param pairs pairs of persistent objects and their corresponding XML definition elements.  Each pair represents an object whose
     * attributes are to be imported
     * @param importer contextual information and services for importing the objects
     * @return a {@code List<ElementObjectPair>} object containing objects and corresponding XML elements which already imported their
     * deferred attributes.
     * @throws WTException if an unexpected condition is detected
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore( final List<IxbHndHelper.ElementObjectPair> pairs,
            final Importer importer  ) throws WTException {
        try(ProfilePoint p = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributesAfterStore_all")) {
            final List<ElementObjectPair> result; 
            try(ProfilePoint p1 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributesAfterStore_super")) {
                result = super.importObjectsAttributesAfterStore(pairs, importer);
            }
            //After store imports
            try(ProfilePoint p2 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributesAfterStore_common")) {
                // Mirrors the flag in importObjectsAttributes so lifecycle is imported exactly
                // once.
                if (importer.isImportLifeCycleAfterStore()) {
                    IxbHndHelper.importAttributeBatch(ExpImpForLifecycleAttr.class, result, importer);
                }
                // Mirrors the deferred IBA check in importObjectsAttributes.
                if (importer.isDeferredIBAImport()) {
                    IxbHndHelper.importAttributeBatch(ExpImpForIBAAttr.class, result, importer);
                }
                IxbHndHelper.importAttributeBatch(ExpImpForTeamAttr.class, result, importer);
                IxbHndHelper.importAttributeBatch(ExpImpForContentAttr.class, result, importer);
                IxbHndHelper.importAttributeBatch(ExpImpForLifecycleHistoryAttr.class, result, importer);
                IxbHndHelper.importAttributeBatch(ExpImpForLocalIdAttr.class, result, importer);
            }

            return result;
        }
    }
    
    /**
     * Remembers the newly created (not previously existing) objects so that {@link #finalizeImport(Importer)} can process them.
     *
     * @param elemObjPairs pairs of objects and their corresponding XML definition elements
     * @param isUFIDAvailable passed on to the {@code super} implementation
     * @param importer  contextual information and services for importing the objects
     * @throws WTException if an unexpected condition is detected
     */
    @Override
    public void rememberNewObjectsInfo(final List<IxbHndHelper.ElementObjectPair> elemObjPairs, 
            final boolean isUFIDAvailable, final Importer importer) throws WTException {
        super.rememberNewObjectsInfo(elemObjPairs, isUFIDAvailable, importer);
        final WTHashSet vciObjects = new WTHashSet();
        for (final ElementObjectPair p : elemObjPairs) {
            final VersionableChangeItem vci = (VersionableChangeItem) p.object;
            // Objects flagged as existing during importObjectsAttributes are excluded, so only
            // objects created by this import reach finalizeImport.
            if (!ExpImpChangeHelper.isExistingObject(vci)) {
                vciObjects.add(vci);
            }
        }
        // Items accumulate under one shared key across batches until finalizeImport clears it.
        ExpImpChangeHelper.addObjectsToFinalizeCache(NEW_OBJECTS_CACHE_KEY, vciObjects);
    }
    
    /**
     * Performs finalization tasks of the import for the newly created objects.
     * @throws WTException - if an unexpected condition is detected
     */
    @Override
    public void finalizeImport(Importer importer) throws WTException {
        try(ProfilePoint p = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "finalizeImport_all")) {
            
            //Always call super
            try(ProfilePoint p1 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "finalizeImport_super")) {
                super.finalizeImport(importer);
            }
            
            try(ProfilePoint p2 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "finalizeImport_local")) {
                @SuppressWarnings("unchecked") final 
                WTHashSet newChangeItems = ExpImpChangeHelper.getCachedWTCollection(NEW_OBJECTS_CACHE_KEY);
                // Nothing was created, so there are no flags to fix and no links to copy.
                if (newChangeItems == null || newChangeItems.isEmpty()) {
                    return;
                }

                //Need to update "latest" flags for all iterations of the masters and copy share links.
                final WTSet masters = getMasters(newChangeItems);
                final Set<WTList> orderedVersions;
                try(ProfilePoint p3 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "finalizeImport_getOrderedVersions")) {
                    orderedVersions = this.getOrderedVersions(masters, newChangeItems);
                }

                try(ProfilePoint p4 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "finalizeImport_updateLatestFlags")) {
                    updateLatestFlags(orderedVersions);
                }

                try(ProfilePoint p5 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "finalizeImport_copyShareLinks")) {
                    copyShareLinks(orderedVersions, newChangeItems);
                }

                // Cleared after processing so a later finalizeImport does not process the same
                // items again.
                ExpImpChangeHelper.clearCacheForKey(NEW_OBJECTS_CACHE_KEY);            
            }
        }
    }
    
    /**
     * Function for debugging update count for a given list of VersionableChangeItem objects to see objects which really changed in
     * cached session
     *
     * @param prefix text prepended to the logged messages
     * @param p pairs whose persistent objects have their update counts logged before and after refreshing
     * @throws WTException if an unexpected condition is detected
     */
    protected void debugStaleObjects(String prefix, List<ElementObjectPair> p) throws WTException {
        if (!logger.isDebugEnabled()) {
            return;
        }
        final WTList origList = new WTArrayList(p.size());
        for(final ElementObjectPair pair: p) {
            final VersionableChangeItem existingObject = (VersionableChangeItem) pair.object;
            // Only persistent objects have update counts worth comparing; new objects are skipped.
            if (PersistenceHelper.isPersistent(existingObject)) {
                origList.add(existingObject);
            }
        }
        // A null prefix is logged as an empty string rather than "null".
        prefix = prefix == null ? "" : prefix;
        logUpdateCounts(prefix + ", update counts before refresh: ", origList);
        // Deflating and inflating again reloads the objects, so the second log shows the stored
        // update counts next to the ones cached in the session.
        origList.deflate();
        CollectionsServerHelper.inflate(origList);
        logUpdateCounts(prefix + ", update counts after refresh: ", origList);
    }
    
    /**
     * Logs the version and update count of each persistent VersionableChangeItem in the given list.
     *
     * @param message optional header message
     * @param orderedGateOrProcess list of VersionableChangeItem objects to log
     */
    protected void logUpdateCounts(String message, final WTList orderedGateOrProcess) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        if (message != null) {
            logger.debug(message);
        }
        StringBuilder sb;
        String persistInfoMessage;
        VersionIdentifier vid;
        for (final VersionableChangeItem vci : (Collection<VersionableChangeItem>) orderedGateOrProcess.persistableCollection()) {
            if (PersistenceHelper.isPersistent(vci)) {
                sb = new StringBuilder("    ").append(vci).append(", ");
                vid = vci.getVersionIdentifier();
                sb.append(vid.getValue()).append(" = ");
                // The update count is logged after the version value, e.g. "    <object>, A = 3".
                persistInfoMessage = vci.getPersistInfo().getUpdateCount() + "";
                sb.append(persistInfoMessage);
                logger.debug(sb);
            }
        }
    }
    
    /**
     * Returns the iterations of the given masters, grouped per master. Each group is used to update the "latest" flags and copy
     * shared objects.
     *
     * @param changeMasters the masters of the VersionableChangeItems that were created as a result of the import
     * @param newObjects a set of VersionableChangeItems that were created during import, keyed by their WTReferences
     * @return a HashSet of <code>WTList</code>s. Each list represents all iterations of one master.
     */
    private Set<WTList> getOrderedVersions(final WTSet changeMasters, final WTHashSet newObjects) throws WTException{
        // An empty master set skips the query and yields no lists.
        if (changeMasters.isEmpty()) {
            return new HashSet<WTList>(0);
        }
        // The per-master lists keep the query's order. updateLatestFlags treats index 0 as the
        // latest iteration and copyShareLinks treats it as the base, so this query must return the
        // latest iteration first.
        final QueryResult qr = VersionControlHelper.service.allIterationsOf(changeMasters, true);
        final Map<WTReference,WTList> refsToVersions = new HashMap<>(changeMasters.size());
        while (qr.hasMoreElements()) {
            final Versioned iteration = (Versioned) qr.nextElement();
            // The reference already held in newObjects is reused so that the flag changes below
            // act on the same in-memory object that was imported; other iterations get a fresh
            // reference.
            WTReference r = newObjects.getReference(iteration);
            if (r == null) {
                r = ObjectReference.newObjectReference(iteration);
            }

            // Iterations are grouped by master reference, so each list holds all iterations of
            // exactly one master.
            WTList list = refsToVersions.get(iteration.getMasterReference());
            if (list == null) {
                list = new WTArrayList(4);
                refsToVersions.put(iteration.getMasterReference(), list);
            }
            list.add(r);
        }

        // Only the lists are returned; the order between masters is not kept, and none of the
        // callers depend on it.
        return new HashSet<>(refsToVersions.values());
    }
    
    /**
     * Updates the "latest" flags of the iterations of each master: only the first iteration of each list is marked latest.
     */
    private void updateLatestFlags(final Set<WTList> versions) throws WTException{
        try {
            final WTSet updated = new WTHashSet();
            for (final WTList list : versions) {
                // Only the head of each list stays latest. For example, a list whose flags are
                // false, true, true becomes true, false, false and all three are updated; a list
                // already true, false, false is left untouched.
                boolean latestFlag = true;
                for (final WTReference objRef : (Iterable<WTReference>) list) {
                    final VersionableChangeItem iteration = (VersionableChangeItem) objRef.getObject();
                    if (latestFlag != iteration.isLatest()) {
                        iteration.setLatest(latestFlag);
                        updated.add(objRef);
                    }
                    latestFlag = false;
                }
            }

            if (!updated.isEmpty()) {
                // Only iterations whose flag changed are stored, in one batch; when none changed,
                // nothing is written.
                PersistenceServerHelper.manager.update(updated, false);
            }
        } catch (final Exception ex) {
            // WTException passes through unchanged; any other exception is wrapped so callers only
            // see WTException.
            if (ex instanceof WTException) {
                throw (WTException) ex;
            } else {
                throw new WTException(ex);
            }
        }
    }
    
    /**
     * Copies share links from existing versions on other branches to the newly created first version of each list.
     *
     * @param versions an ordered List of VersionableChangeItem versions that were created as a result of the import
     * @param newObjects a set of VersionableChangeItems that were created during import, keyed by their WTReferences
     */
    private void copyShareLinks(final Set<WTList> versions, final WTHashSet newObjects) throws WTException{
        try {
            final HashMap<VersionReference,VersionReference> refMap = new HashMap<>();
            for (final WTList list : versions) {
                // A list with one iteration has no other version to copy share links from.
                if (list.size() < 2) {
                    continue;
                }
                final Versioned base = (Versioned) list.getPersistable(0);
                // Links are copied only when the head of the list was created by this import; if
                // it already existed, it already has its links.
                if (!newObjects.contains(base)) {
                    continue;
                }
                
                final long baseBranchId = VersionControlHelper.getBranchIdentifier(base);
                for (final Object obj : list.persistableCollection()) {
                    if (obj.equals(base)) { //skip the base itself
                        continue;
                    }
                    
                    final Versioned version = (Versioned) obj;
                    // Sources are limited to versions that existed before the import and lie on a
                    // branch other than the base's. Each version belongs to one master, so a key
                    // is never written twice.
                    if (!newObjects.contains(version) && baseBranchId != VersionControlHelper.getBranchIdentifier(version)) {
                        refMap.put(VersionReference.newVersionReference(version), VersionReference.newVersionReference(base));
                    }
                }
            }

            if (!refMap.isEmpty()) {
                // The helper is looked up by name and invoked statically at runtime; its map pairs
                // each source version with the new base, and the key set is passed as the
                // collection to process. Reflection failures are wrapped as WTException.
                final Class<?> cls = Class.forName("wt.change2.listeners.ChangeMgmtEventHelper");
                final Method method = cls.getMethod("copySharedLinks", HashMap.class, Collection.class);
                method.invoke(null, refMap, refMap.keySet());
            }
        } catch (final Exception ex) {
            if (ex instanceof WTException) {
                throw (WTException) ex;
            } else {
                throw new WTException(ex);
            }
        }
    }

    /**
     * Returns the priority in which the objects are imported.
     *
     * @return priority in which the objects are imported
     * @throws WTException if an unexpected condition is detected
     */
    @Override
    public int getImportPriority() throws WTException {
        return 50;
    }
    
    /**
     * Returns a display identification for VersionableChangeItem objects, built from the element tag, name, number and version.
     * @param element a {@code IxbElement} containing an object to be processed (either imported, or exported)
     *
     * @param importer an {@link wt.ixb.publicforapps.Importer Importer} object which contains contextual information for import processing.
     * @return <code>String</code> - Identifies the VersionableChangeItem element being processed
     */
    @Override
    public String getObjectDisplayID(final IxbElement element, final Importer importer) throws WTException {
        // The result has the form "<tag>: <name> (<number>) <versionId>.", for example "Tag: N
        // (123) A." for an element with those values.
        final StringBuilder result = new StringBuilder(element.getTag());
        result.append(": ").append(element.getValue("name"));
        result.append(" (").append(element.getValue("number")).append(") ");
        result.append(element.getValue("versionInfo/versionId")).append('.');
        return result.toString();
    }
    
    /**
     * To be defined by its sub-classes.
     *
     * @return {@link String} the name of element to be used for this as reference to existing object
     */
    protected abstract String getIxbObjectRef();
    
    /**
     * Finds the existing object corresponding to the given element's object reference.
     *
     * @return the existing object corresponding to the element
     * @throws WTException if no existing object is found
     */
    @Override
    public Object findObjectFromXML(final IxbElement docElement, final Importer importer) throws WTException {
        try(ProfilePoint p = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "findObjectFromXML_all")) {
            // The id string is only used for logging; the lookup below uses the element itself.
            final String ixbDocXMLId = ExpImpForObjectRefHelper.getImportedObjectIdString(docElement, getIxbObjectRef());
            ExpImpForObjectRefHelper.printLog("findObjectFromXML(): find object corresponding to XML Id: " + ixbDocXMLId);        

            //Find and cache the existing object
            Object existingObj = null;
            try {
                existingObj = ExpImpForObjectRefHelper.findNCacheExistingObject(docElement, importer, getIxbObjectRef());
            } catch (IXBObjectNotFoundException ex) {
                ExpImpForObjectRefHelper.logAndThrowWTException(
                        ExpImpForObjectRefHelper.makeObjectNotFoundException(ex, docElement, getIxbObjectRef()), "findObjectFromXML()");
            }

            // A null result is treated the same as not found, so this method returns only a found
            // object.
            if (existingObj == null) {
                //No existing object was found for the objectRef element
                ExpImpForObjectRefHelper.logAndThrowWTException(
                        ExpImpForObjectRefHelper.makeObjectNotFoundException(docElement, getIxbObjectRef()), "findObjectFromXML()");
            }
            ExpImpForObjectRefHelper.printLog("findObjectFromXML() Object is found.");

            return existingObj;
        }
    }
    
    @Override
    public boolean objectExistPriorImport(final IxbElement docElement, final Importer importer) throws WTException {
        return ExpImpForObjectRefHelper.doObjectExistPriorImport(docElement, importer, getIxbObjectRef());
    }

    @Override
    public void exportObjectRef(final Object object, final IxbElement ixbDoc, final Exporter expHnd 
            ) throws WTException {                
        // The reference element is named by the subclass through getIxbObjectRef, and only
        // reference attributes are written into it.
        final IxbElement elem = ixbDoc.addElement(getIxbObjectRef());
        exportAttributes(object, elem, expHnd, true);
    }
    
    //Default to not being an archive process.
    protected boolean isArchiveProcess() {
        return false;
    }
    
    /**
     * Extracts the {@link wt.vc.Master Master} from each object in the given set and returns them.
     *
     * @param set a set of {@link wt.change2.VersionableChangeItem VersionableChangeItem} objects
     * @return objects of extracted {@link wt.vc.Master Master} from a given set of objects
     */
    private WTSet getMasters(final WTSet set) {
        final WTSet masters = new WTHashSet();
        // Duplicate masters collapse in the set, so several new iterations of one master give a
        // single entry.
        for (final VersionableChangeItem vci : (Collection<VersionableChangeItem>) set.persistableCollection()) {
            masters.add(vci.getMasterReference());
        }
        return masters;
    }
}
