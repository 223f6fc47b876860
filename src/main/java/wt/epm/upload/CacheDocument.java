/*
 * Keeps one EPM document in the upload cache together with the objects created or loaded for it:
 * dependency links with their parameter maps, annotations and choice links; model items with their
 * links and part links; variant and contained-in links with family table cells; parameter and
 * feature values; parameter maps and unit infos; derived rep rules; and alternate representations
 * with their rules. Each wrapper is registered through cacheObject and indexed in a map on its
 * owner. Remove methods only mark wrappers for deletion, and releaseChildObject drops released
 * children from the maps. While STATUS_FT_MAMBER_MODIFIED is set, isGeneric and isInstance are
 * computed from cached membership instead of the stored document flags.
 */
package wt.epm.upload;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.windchill.option.model.Choice;
import com.ptc.windchill.option.model.ChoiceMappableChoiceLink;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.alternaterep.AlternateRepContainer;
import wt.epm.alternaterep.AlternateRepContainerLink;
import wt.epm.alternaterep.AlternateRepresentation;
import wt.epm.alternaterep.EPMAlternateRepRuleProcessor;
import wt.epm.alternaterep.EPMDefinitionRule;
import wt.epm.alternaterep.EPMRepRuleType;
import wt.epm.alternaterep.EPMResultRule;
import wt.epm.alternaterep.EPMRuleActionType;
import wt.epm.alternaterep.EPMSubstituteRepInfo;
import wt.epm.alternaterep.ResultRulePathInfo;
import wt.epm.alternaterep.RuleProcessorUtil;
import wt.epm.annotation.EPMStructAnnotationAddMatchingData;
import wt.epm.annotation.EPMStructAnnotationReplaceData;
import wt.epm.annotation.EPMStructureAnnotatable;
import wt.epm.annotation.EPMStructureAnnotation;
import wt.epm.annotation.EPMStructureAnnotationData;
import wt.epm.annotation.EPMStructureAnnotationType;
import wt.epm.attributes.EPMParameterMap;
import wt.epm.attributes.EPMParameterUnitInfo;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMFamilyTableCell;
import wt.epm.familytable.EPMFamilyTableCellDependency;
import wt.epm.familytable.EPMFamilyTableColumn;
import wt.epm.familytable.EPMFamilyTableFeature;
import wt.epm.familytable.EPMFamilyTableParameter;
import wt.epm.familytable.EPMFeatureValue;
import wt.epm.familytable.EPMParameterValue;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.modelitems.ModelItemRelationshipType;
import wt.epm.modelitems.ModelItemSubType;
import wt.epm.modelitems.ModelItemType;
import wt.epm.modelitems.link.ModelItemPartLink;
import wt.epm.modelitems.link.ModelItemPartLinkType;
import wt.epm.navigator.CollectItem;
import wt.epm.navigator.Configuration;
import wt.epm.navigator.EPMNavigateHelper;
import wt.epm.navigator.Relationship;
import wt.epm.navigator.relationship.LinkRelationship;
import wt.epm.ndi.EPMNDAlternateRepresentation;
import wt.epm.ndi.EPMNDDocAuthSpaceId;
import wt.epm.ndi.EPMNDId;
import wt.epm.ndi.EPMNDParameterUnitInfo;
import wt.epm.ndi.EPMNDResultRule;
import wt.epm.ndi.EPMNDSpaceId;
import wt.epm.ndi.EPMNDSubstituteRepInfo;
import wt.epm.ndi.EPMNDWCId;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMContainedObjectType;
import wt.epm.structure.EPMDependencyLink;
import wt.epm.structure.EPMIDSpaceContainer;
import wt.epm.structure.EPMIDSpaceHelper;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMReferenceType;
import wt.epm.structure.EPMVariantLink;
import wt.epm.util.EPMException;
import wt.epm.util.EPMSoftTypeServerUtilities;
import wt.epm.util.graph.GraphHelper;
import wt.epm.util.graph.ResultGraph;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.epm.workspaces.WorkspaceConfigSpec;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.generic.GenericHelper;
import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.service.IBADefinitionObjectsFactory;
import wt.iba.value.IBAHolderReference;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.option.ChoiceMappable;
import wt.part.WTPartMaster;
import wt.series.MultilevelSeries;
import wt.type.TypeDefinitionReference;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlException;
import wt.vc.VersionIdentifier;
import wt.vc.VersionInfo;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.WorkInProgressHelper;

/**
 * Internal cache wrapper for EPMDocument.
 * It may contain:
 * <ul>
 * <li> Dependency links
 * <li> Instances
 * <li> Generic
 * <li> Family Table
 * <li> Contained In Link
 * <li> Variant link
 * <li> Family Table Cells (which are associated with ParameterValues/FeatureValues)
 * <li> Parameter Value (created for each of presented parameters. There may be parameter value "creating" instead of modifying
 * just to mark that this parameter is presented in family table)
 * <li> Feature Value (created for each of presented feature. It is necessary to save the fact that features are presented at all).
 * </ul>
 *
 * @see CacheObject
 */
public class CacheDocument extends CacheObject implements Cache.Iterated, Cache.Named {

    /**
     * Resource bundle name given to WTMessage when createNewFamilyTableCell or
     * createNewFamilyTableDependencyCell finds no contained-in link to attach a cell to.
     */
    private static final String RESOURCE =
        "wt.epm.epmResource";
    /**
     * Scope string returned by getCacheScope for every CacheDocument, whatever document it wraps,
     * so all documents share one scope and are told apart by getCacheName.
     */
    public static final String CACHE_SCOPE_EPMDOCUMENT =
        "epmDocument";

    /* -------------------------------------------
       ------- STATUS MANAGEMENT
       --------------------------------------------- */

    /**
     * This document was added to workspace during current upload
     */
    public static final int STATUS_ADD_TO_WORKSPACE = 9;
    /**
     * This epm can not be deleted as ghost if it was never uploaded
     */
    public static final int STATUS_IMMUNE_TO_GHOST_IGNORING = 10;

    /**
     * The working copy of this document was created during current upload.
     *
     * This state allows to mark working copy as "new" but not "checked out".
     *
     * @see #isNew
     */
    public static final int STATUS_NEW_IN_WORKSPACE = 11;
    /**
     * Someone in family table was modified and the information about that
     * should be transferred to persistent storage.
     */
    public static final int STATUS_FT_MAMBER_MODIFIED = 12;

    /**
     * To mark epm documents that are removed from workspace, but not removed from epm upload duing current import operation
     */
    public static final int STATUS_REMOVE_FROM_WORKSPACE = 13;

    public static final int STATUS_IMAGE_CONVERTED_TO_STANDALONE = 14;

    /**
     * When this status is set, a previously cached child with the same key is marked for deletion
     * when it gets replaced.
     */
    public static final int STATUS_PART_OF_UPLOAD = 15;

    /* ---------------------------------------------
       ---------- State of instance --------
       --------------------------------------------- */
    private class Instance {
        /**
         * Generic document.
         * It is null if it is not instance.
         */
        private CacheDocument generic = null;
        /**
         * Variant link.
         * It is null if it is not instance.
         */
        private CacheVariantLink variantLink = null;
        /**
         * Family Table.
         * It is null if it is not instance and null in just to unset it.
         */
        private CacheFamilyTable familyTable = null;
        /**
         * Contained In Link.
         * It is null if it is not instance, null in just to unset it.
         */
        private CacheContainedInLink containedInLink = null;
        /**
         * Family table cells keyed by cell name.
         * It is null if it is not instance, null in just to unset it.
         */
        private Map familyTableCellsByName = null;


    }

    /* ---------------------------------------------
           ------------- ATTRIBUTES -------------
           --------------------------------------------- */
    /**
     * Dependency links for this document.
     * It is Map of CacheDependencyLink keyed by their EPMDependencyLink.uniqueId.
     * It is null if there is no links created yet.
     */
    private Map dependencies = null;
    /**
     * Contains all model items (except root model item)
     */
    private HashMap<String, CacheModelItem> modelItems = null;

    /**
     * Every model item, the root included, keyed by an ObjectReference built from its ModelItem.
     * createCacheModelItemLink resolves a link's role A through it, and refreshModelItemCacheByRef
     * re-keys an entry after the wrapped ModelItem changes.
     */
    private HashMap<ObjectReference, CacheModelItem> modelItemsByObjRef = null;

    /**
     * Root model item, kept apart from modelItems; getModelItem(String) falls back to it when the
     * uniqueId is not found in the map, and a second root simply replaces it.
     */
    private CacheModelItem rootModelItem = null;

    /**
     * Model item links of this document keyed by ModelItemLink uniqueId; createCacheModelItemLink
     * also registers the same wrapper on the role A CacheModelItem, so each link is reachable from
     * both places.
     */
    private Map<String, CacheModelItemLink> modelItemLinks = null;

    /**
     * Parameter values keyed by parameter name.
     * It is null if there is no.
     */
    private Map parameterValues = null;
    /**
     * Feature values keyed by feature name.
     * It is null if there is no.
     */
    private Map featureValues = null;

    /**
     * For the case if that document is generic.
     * Otherwise it is null.
     */
    private Set instances = null;
    /**
     * For the normal case or if that document is instance.
     * Or it may have just generic (without any family table)
     */
    private Instance instance = null;

    /**
     * Parameter name Map.
     * It is null if there is no.
     */
    private Map paramNameMaps = null;

    /**
     * Holds derived RepRules for this document.
     * null when there are no rules associated with this document.
     */
    private HashSet derivedRepRules = null;

    /**
     * Holds the Alternate Representations for this document.
     * null when there are none.
     */
    private ArrayList<CacheAlternateRepresentation> alternateRepresentations = null;

    /**
     * Choice links keyed by choice reference
     */
    private Map<WTReference, CacheChoiceMappableChoiceLink> choiceLinksByChoiceRef = null;

    /**
     * Unit infos held directly by the document, keyed by the ObjectIdentifier of their attribute
     * definition; a second info for the same definition replaces the first in the map without
     * marking it for deletion.
     */
    private Map<ObjectIdentifier, CacheParameterUnitInfo> parameterUnitInfos = null;

    /**
     * Option set name that CacheDependencyLink.getOptionSetName reads through the outer instance;
     * stays null until setOptionSetName is called.
     */
    private String optionSetName = null;

    /**
     * Constructs new CacheDocument.
     *
     * @see CacheObject#CacheObject(wt.epm.upload.Cache, wt.fc.Persistable)
     */
    public CacheDocument(CacheObjectOwner cache, EPMDocument persistable)
        throws WTException {
        // Every map, the Instance record and the set of instances start null and are created by
        // the first create call that needs them, so every reader in this class checks for null
        // first.
        super(cache, persistable);

    }

    /**
     * Gets document connected to that cache wrapper.
     */
    public EPMDocument getDocument() {
        // The constructor only accepts an EPMDocument, which is why this cast holds for the
        // wrapped object.
        return (EPMDocument) getPersistableObject();
    }

    /**
     * Returns {@link #CACHE_SCOPE_EPMDOCUMENT} to show that
     * EPMDocuments are located in the same scope.
     */
    public String getCacheScope() {
        return CACHE_SCOPE_EPMDOCUMENT;
    }

    /**
     * Returns document's CADName (it is its name at integrated CAD)
     */
    public String getCacheName() {
        // The CAD name is the cache name, so within the shared epmDocument scope a document is
        // identified by its CAD name rather than by number or version.
        return getDocument().getCADName();
    }

    /**
     * Generates id of a master document (for a given version)
     */
    public CacheId getMasterCacheId()
        throws WTException {
        // Built from the master reference rather than the document itself; a document without a
        // master reference yields null instead of an id.
        ObjectReference objectReference =
            getDocument().getMasterReference();
        return objectReference != null ? CacheId.create(objectReference) : null;
    }

    /**
     * Here we remove children links from parent.
     */
    public void releaseChildObject(CacheObject child)
        throws WTException {
        // remove this link from map
        if (child instanceof CacheDependencyLink) removeValueFromMap(dependencies, child);
        else if (child instanceof CacheContainedInLink) {
            // Cleared only when the released child is the wrapper held now; releasing an older
            // variant or contained-in link that was already replaced leaves the current one in
            // place.
            if (instance != null && instance.containedInLink == child) instance.containedInLink = null;
        } else if (child instanceof CacheVariantLink) {
            if (instance != null && instance.variantLink == child) instance.variantLink = null;
        } else if (child instanceof CacheFamilyTableCell) {
            // Cells are located by value in the name-keyed map; the Instance record is not created
            // here only to remove something from it.
            if (instance != null) removeValueFromMap(instance.familyTableCellsByName, child);
        } else if (child instanceof CacheParameterValue) removeValueFromMap(parameterValues, child);
        else if (child instanceof CacheFeatureValue) removeValueFromMap(featureValues, child);
        else if (child instanceof CacheParameterMap) removeValueFromMap(paramNameMaps, child);
        else if (child instanceof CacheChoiceMappableChoiceLink)
            removeValueFromMap(choiceLinksByChoiceRef, child);
        // and do the rest
        super.releaseChildObject(child);
    }

    /**
     * Releases this cacheDocument.
     */
    public void release()
        throws WTException {
        // The superclass release runs first, then each owned map and the instance-side links and
        // cells; the maps passed may still be null when nothing of that kind was ever created for
        // this document.
        super.release();
        releaseMap(dependencies);
        releaseMap(choiceLinksByChoiceRef);
        releaseMap(parameterValues);
        releaseMap(featureValues);
        // Instance-related children are released only when instance state exists.
        if (instance != null) {
            releaseObject(instance.variantLink);
            releaseObject(instance.containedInLink);
            releaseMap(instance.familyTableCellsByName);
        }
    }


    /**
     * Method check modification of family table that should be memorized
     * only if real changes are happened in auxillary objects like generic/
     * instance/ parameter values/ feature values.
     */
    protected void checkFamilyTableMemberModifiability()
        throws WTException {
        // While a non-latest checkout is in progress the modifiability check is skipped, so no
        // failure from checkModifiability can arise at that time.
        if (!EPMWorkspaceHelper.isNonlatestCheckoutInProgress()) {
            checkModifiability(
                "12");
        }
    }


    /**
     * Returns true if working copy of this document can be modified
     * (it is checked out or it is new). Actually, this
     * method checks if the document has status "checked out" or status "new".
     */
    public boolean isModifiable()
        throws WTException {
        // True for a working copy or for a document that isNew reports; an existing checked-in
        // version that was neither created nor made new in this upload gives false.
        return isCheckedOut() || isNew();
    }

    /**
     * Returns true if this document is a working copy.
     */
    public boolean isCheckedOut()
        throws WTException {
        return WorkInProgressHelper.isWorkingCopy(getDocument());
    }

    /**
     * Returns true if this epm document working copy was created
     * during the import operation.
     *
     * @see #setNewInWorkspace
     */
    public boolean isNewInWorkspace()
        throws WTException {
        // Reads the bit set by setNewInWorkspace; it is not derived from the document, so it stays
        // false unless a caller sets it during the upload.
        return isStatusSet(STATUS_NEW_IN_WORKSPACE);
    }

    /**
     * Marks that this working copy is new (created during the import).
     *
     * @see #isNewInWorkspace
     */
    public void setNewInWorkspace(boolean newInWorkspace)
        throws WTException {
        // Passing false clears the bit even if it was never set, which is harmless.
        if (newInWorkspace) setStatus(STATUS_NEW_IN_WORKSPACE);
        else clearStatus(STATUS_NEW_IN_WORKSPACE);
    }

    /**
     * Returns true if the document was created or is new in workspace.
     */
    public boolean isNew()
        throws WTException {
        // Combines creation during this upload (isCreated from CacheObject) with
        // STATUS_NEW_IN_WORKSPACE, so a working copy made during the upload counts as new even
        // when isCreated is false.
        return isCreated() || isNewInWorkspace();
    }

    /**
     * Returns true if the image was converted into a standalone model.
     */
    public boolean isImageConvertedToStandalone()
        throws WTException {
        return isStatusSet(STATUS_IMAGE_CONVERTED_TO_STANDALONE);
    }

    /**
     * Sets or clears STATUS_IMAGE_CONVERTED_TO_STANDALONE; the flag only changes what the status
     * getters report.
     */
    public void setImageConvertedToStandalone(boolean flag)
        throws WTException {
        if (flag) setStatus(STATUS_IMAGE_CONVERTED_TO_STANDALONE);
        else clearStatus(STATUS_IMAGE_CONVERTED_TO_STANDALONE);
    }

    /**
     * Stores the name for CacheDependencyLink.getOptionSetName; this class neither checks nor uses
     * the value otherwise.
     */
    protected void setOptionSetName(String optionSetName) {
        this.optionSetName = optionSetName;
    }

    protected String getOptionSetName() {
        return optionSetName;
    }

    /* -----------------------------------------------------------
       ---------------- ModelItem --------------------
       ------------------------------------------------------------ */
    /**
     * Model item cache wrapper
     */
    public class CacheModelItem extends CacheObject implements Cache.Mastered {
        /**
         * Owning document captured in the constructor; getAuthoringApplication reads its
         * application on every call rather than copying it.
         */
        private EPMDocument ownerDoc;

        /**
         * Links whose role A is this item, keyed by link uniqueId; filled only by
         * CacheDocument.createCacheModelItemLink through cacheModelItemLink.
         */
        private Map<String, CacheModelItemLink> modelItemLinks = null;

        /**
         * Unit infos attached to this model item, keyed by the ObjectIdentifier of their attribute
         * definition.
         */
        private Map<ObjectIdentifier, CacheParameterUnitInfo> parameterUnitInfos = null;

        // key - part master, value - CacheModelItemPartLink
        private Map<ObjectIdentifier, CacheModelItemPartLink> partMasterOid2modelItemPartLink = new HashMap<ObjectIdentifier, CacheModelItemPartLink>();

        /**
         * Constructs new model item
         *
         * @see CacheObject#CacheObject(wt.epm.upload.Cache, wt.fc.Persistable)
         */
        public CacheModelItem(CacheObjectOwner cacheDocument, ModelItem modelItem)
            throws WTException {
            // cache modelItem
            super(cacheDocument, modelItem);
            // The owner passed in must be a CacheDocument although the parameter is typed
            // CacheObjectOwner; another owner type fails with ClassCastException after super has
            // already run.
            ownerDoc = ((CacheDocument) cacheDocument).getDocument();
        }

        /**
         * Gets model item.
         */
        public ModelItem getModelItem() {
            return (ModelItem) getPersistableObject();
        }

        /**
         * Swaps the wrapped ModelItem in three steps: release removes the wrapper from the cache
         * under its old object, setPersistableObject installs the new one, and cacheObject
         * registers it again. The outer modelItemsByObjRef index is not touched here;
         * refreshModelItemCacheByRef does that.
         */
        public void setModelItem(ModelItem modelItem)
            throws WTException {
            // remove from cache
            release();
            // refresh object
            setPersistableObject(modelItem);
            // register in cache
            getCache().cacheObject(this);
        }

        public EPMAuthoringAppType getAuthoringApplication() {
            return ownerDoc.getAuthoringApplication();
        }

        public EPMDocument getOwnerDocument() {
            return ownerDoc;
        }

        public Map<String, CacheModelItemLink> getModelItemLinks() {
            // Read-only view, or null when no link was ever cached for this item; callers must
            // handle null rather than expect an empty map.
            return modelItemLinks == null ? null : Collections.unmodifiableMap(modelItemLinks);
        }

        /**
         * Generates id of a master model item (for a given version)
         */
        public CacheId getMasterCacheId()
            throws WTException {
            ObjectReference objectReference =
                getModelItem().getMasterReference();
            // Returns null when the model item has no master reference; otherwise the id is built
            // from the master, not from this version.
            return objectReference != null ? CacheId.create(objectReference) : null;
        }

        /**
         * Gets string representation of this object.
         */
        public String toString() {
            // Appends the item's name, uniqueId and display type to CacheObject's text; dump
            // prints exactly this line.
            ModelItem modelItem = getModelItem();
            return super.toString() +
                ", " + "name=(" + modelItem.getName() + "), " +
                "uniqueId=(" + modelItem.getUniqueId() + "), " +
                "type=(" + IdentityFactory.getDisplayType(modelItem) + ")";
        }

        /**
         * Dumps model item with its "children".
         */
        public void dump(PrintStream out, String prefix) {
            out.println(prefix + toString());
        }

        /**
         * Overwrites any link already held under the same id without marking it; the outer
         * createCacheModelItemLink does the marking when the upload status asks for it.
         */
        public void cacheModelItemLink(String uniqueNDID, CacheModelItemLink cacheModelItemLink) {
            if (modelItemLinks == null) modelItemLinks = new HashMap<String, CacheModelItemLink>();
            this.modelItemLinks.put(uniqueNDID, cacheModelItemLink);
        }

        /**
         * Wraps the info with the whole cache as owner, registers it, and indexes it by the
         * ObjectIdentifier of its attribute definition. A null unitInfo returns null with no side
         * effects; a repeated definition overwrites the map entry without marking the earlier
         * wrapper.
         */
        public CacheParameterUnitInfo createCacheParameterUnitInfo(EPMParameterUnitInfo unitInfo)
            throws WTException {
            CacheParameterUnitInfo result = null;
            if (unitInfo != null) {
                AttributeDefinitionReference attributeDefinitionReference = unitInfo.getDefinitionReference();
                // The definition reference supplies the map key below, so the assert guards the
                // getObjectId call.
                assert (attributeDefinitionReference != null) :
                "AttributeDefinitionReference is null";
                result =
                    new CacheParameterUnitInfo(getCache(), unitInfo);
                // bring it to cache
                cacheObject(result);
                // and memorize its id
                if (parameterUnitInfos == null) parameterUnitInfos = new HashMap<ObjectIdentifier, CacheParameterUnitInfo>();
                parameterUnitInfos.put(attributeDefinitionReference.getObjectId(), result);
            }
            return result;
        }

        /**
         * Builds a new EPMParameterUnitInfo held by this model item from the definition, the base
         * unit symbol and the scale factor, offset, unit system and notation of the incoming info.
         * If any of the three arguments is null nothing is built and null is returned.
         */
        public CacheParameterUnitInfo createNewParameterUnitInfo(AttributeDefDefaultView definition,
                                                                 String baseUnitSymbol, EPMNDParameterUnitInfo unitInfo)
            throws WTException {
            CacheParameterUnitInfo result = null;
            if (definition != null && baseUnitSymbol != null && unitInfo != null) {
                result = createCacheParameterUnitInfo(EPMParameterUnitInfo.newEPMParameterUnitInfo(
                    IBAHolderReference.newIBAHolderReference(getModelItem()),
                    IBADefinitionObjectsFactory.newAttributeDefinitionReference(definition),
                    baseUnitSymbol, unitInfo.getScaleFactor(), unitInfo.getOffset(),
                    unitInfo.getUnitSystem(), unitInfo.getNotation()));
            }
            return result;
        }

        /**
         * Resolves the cached part master by identifier, links it to this model item with the
         * given type, sets the stored name and caches the link. Only WTPropertyVetoException is
         * turned into WTException; a missing cache object or one that is not a WTPartMaster fails
         * at the cast or dereference below.
         */
        public CacheModelItemPartLink createNewCacheModelItemPartLink(ModelItemPartLinkType linkType, String asStoredName, ObjectIdentifier partMasterIdentifier)
            throws WTException {

            try {
                // get cache object
                CacheObject cacheObject = this.getCache().getCacheObjectByObjectIdentifier(partMasterIdentifier);
                // get master
                WTPartMaster wtPartMaster = (WTPartMaster) cacheObject.getPersistableObject();
                // create part link
                ModelItemPartLink modelItemPartLink = ModelItemPartLink.newModelItemPartLink(getModelItem(), wtPartMaster, linkType);
                // set stored name
                modelItemPartLink.setAsStoredName(asStoredName);
                // create cache part link
                return createCacheModelItemPartLink(modelItemPartLink);
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }

        /**
         * A null link returns null. The wrapper keeps its own stored name and link type, which its
         * setters can later change independently of the persistent link.
         */
        public CacheModelItemPartLink createCacheModelItemPartLink(ModelItemPartLink modelItemPartLink)
            throws WTException {
            CacheModelItemPartLink result = null;
            if (modelItemPartLink != null) {
                // copy all necessary data from part link
                String asStoredName = modelItemPartLink.getAsStoredName();
                ModelItemPartLinkType linkType = modelItemPartLink.getLinkType();
                // and create cache object
                result = new CacheModelItemPartLink(this, modelItemPartLink);
                // set copied data
                result.setAsStoredName(asStoredName);
                result.setLinkType(linkType);

                // bring it to the cache keyed by the part master identifier
                cacheModelItemPartLink(result);
            }
            return result;
        }

        /**
         * Keyed by the part master identifier, so at most one link per part master is indexed; a
         * second link for the same master overwrites the entry without marking the first for
         * deletion.
         */
        public void cacheModelItemPartLink(CacheModelItemPartLink cacheModelItemPartLink)
            throws WTException {
            // create map if it doesn't exist
            if (partMasterOid2modelItemPartLink == null) {
                partMasterOid2modelItemPartLink = new HashMap<ObjectIdentifier, CacheModelItemPartLink>();
            }
            // put model item part link
            partMasterOid2modelItemPartLink.put(cacheModelItemPartLink.getPartMaster(), cacheModelItemPartLink);
            // and update cache
            cacheObject(cacheModelItemPartLink);
        }

        /**
         * Returns the live map, not a read-only view as the other getters here do, so changes made
         * by a caller alter this item's index directly.
         */
        public Map<ObjectIdentifier, CacheModelItemPartLink> getModelItemPartLinks() {
            return partMasterOid2modelItemPartLink;
        }

        public Map getParameterUnitInfos() {
            return parameterUnitInfos == null ? null : Collections.unmodifiableMap(parameterUnitInfos);
        }

        /**
         * Gets CacheParameterUnitInfo for the given AttributeDefinitionReference identifier.
         */
        public CacheParameterUnitInfo getCacheParameterUnitInfo(ObjectIdentifier attributeDefinitionId) {
            // Null when no unit info was ever created for this item or none exists for the
            // identifier.
            return parameterUnitInfos == null ? null : (CacheParameterUnitInfo) parameterUnitInfos.get(attributeDefinitionId);
        }

        /**
         * Gets EPMParameterUnitInfo for the given AttributeDefinitionReference identifier.
         */
        public EPMParameterUnitInfo getParameterUnitInfo(ObjectIdentifier attributeDefinitionId) {
            // Unwraps the persistent info, passing null through when nothing is cached for the
            // identifier.
            CacheParameterUnitInfo cacheParameterUnitInfo =
                getCacheParameterUnitInfo(attributeDefinitionId);
            return cacheParameterUnitInfo == null ? null :
                cacheParameterUnitInfo.getParameterUnitInfo();
        }

        /**
         * Marks parameter unit info keyed by attribute definition for deleting.
         *
         * @see CacheObject#markForDeletion
         */
        public CacheParameterUnitInfo removeParameterUnitInfo(ObjectIdentifier attributeDefinitionId)
            throws WTException {
            // Only marks the wrapper for deletion; it stays in parameterUnitInfos and this item's
            // getters still return it. A null id or a missing entry returns null.
            CacheParameterUnitInfo result = null;
            if (attributeDefinitionId != null) {
                // remove it from the cache
                result = getCacheParameterUnitInfo(attributeDefinitionId);
                if (result != null) result.markForDeletion();
            }
            return result;
        }

    }

    /**
     * Creates new Cache Model Item and memorize it in cache.
     * If there is CacheModelItem with the same uniqueId then it is marked
     * for deletion (and the new one overrides it).
     *
     * @param modelItem the model item to be wrapped
     * @return cache model item.
     */
    public CacheModelItem createCacheModelItem(ModelItem modelItem, boolean isRoot)
        throws WTException {
        CacheModelItem result = null;
        // A null modelItem returns null and changes nothing.
        if (modelItem != null) {
            String uniqueId = modelItem.getUniqueId();
            // uniqueId is the key in modelItems, so the assert guards against indexing under a
            // null key.
            assert (uniqueId != null) :
                "ModelItem uniqueId is null";
            // and create it
            result =
                new CacheModelItem(this, modelItem);
            // update cache
            cacheObject(result);
            // and we have to put it into modelItems map to be able to cache model item links when we process them later
            if (isRoot) {
                // The root is not stored in modelItems, so an earlier root wrapper is replaced
                // here without being marked for deletion.
                rootModelItem = result;
            } else {
                if (modelItems == null) {
                    modelItems = new HashMap<String, CacheModelItem>();
                }
                CacheModelItem prevModelItem = modelItems.put(uniqueId, result);
                // mark previous for deletion
                if (prevModelItem != null && isStatusSet(STATUS_PART_OF_UPLOAD)) {
                    // The wrapper previously stored under this uniqueId is marked for deletion
                    // only when this document carries STATUS_PART_OF_UPLOAD; otherwise it is just
                    // dropped from the map.
                    prevModelItem.markForDeletion();
                }
            }
            if (modelItemsByObjRef == null) {
                modelItemsByObjRef = new HashMap<ObjectReference, CacheModelItem>();
            }
            // Every item, root or not, is also indexed under a freshly built ObjectReference, the
            // key createCacheModelItemLink uses to resolve role A.
            modelItemsByObjRef.put(ObjectReference.newObjectReference(modelItem), result);
        }
        return result;
    }

    /**
     * Re-keys the reference index after the wrapped ModelItem changed, for example through
     * CacheModelItem.setModelItem; does nothing when no model item was ever cached on this
     * document.
     */
    public void refreshModelItemCacheByRef(ObjectReference objectReference, CacheModelItem cacheModelItem)
        throws WTException {
        if (modelItemsByObjRef != null) {
            modelItemsByObjRef.remove(objectReference);
            modelItemsByObjRef.put(ObjectReference.newObjectReference(cacheModelItem.getModelItem()), cacheModelItem);
        }
    }

    public CacheModelItem createNewModelItem(String number, String name,
                                             boolean derived, ModelItemType type, ModelItemSubType subType, TypeDefinitionReference typeRef, boolean isRoot)
        throws WTException {
        // Creates the persistent ModelItem owned by this document, then applies the sub-type and a
        // type: the given typeRef, or when null the soft type computed for the new item. If that
        // lookup also yields null, no type is set.
        ModelItem modelItem =
            ModelItem.newModelItem(number, name, type, getDocument(), derived);
        try {
            modelItem.setItemSubType(subType);
            if (typeRef == null) {
                // Soft type infos are fetched in bulk, so the single item is wrapped in a
                // collection and its entry read back using the item as key.
                WTCollection objs = new WTArrayList(2);
                objs.add(modelItem);
                Map softTypeInfos = EPMOperationWrapper.getSoftTypeInfos(objs);
                typeRef = (TypeDefinitionReference) softTypeInfos.get(modelItem);
            }
            if (typeRef != null) modelItem.setTypeDefinitionReference(typeRef);
        }
        catch (WTPropertyVetoException e) {
            // Veto failures from the setters surface as EPMException rather than plain
            // WTException.
            throw new EPMException(e);
        }
        return createCacheModelItem(modelItem, isRoot);
    }

    /**
     * Gets modelItems.
     */
    public Map<String, CacheModelItem> getModelItems() {
        return modelItems == null ? null : Collections.unmodifiableMap(modelItems);
    }

    /**
     * Gets modelItem.
     */
    public CacheModelItem getModelItem(String uniqueId) {
        // Searches non-root items first, then compares with the root's uniqueId, so the root's id
        // still finds it although modelItems never holds the root. A null uniqueId with a root
        // present fails the equals test and returns null unless modelItems has a null key.
        CacheModelItem result = null;
        if (modelItems != null) result = modelItems.get(uniqueId);
        // in case when uniqueId is for root model item we should return it
        if (result == null && rootModelItem != null &&
            rootModelItem.getModelItem().getUniqueId().equals(uniqueId)) result = rootModelItem;
        return result;
    }

    /**
     * Gets modelItem.
     */
    public CacheModelItem getModelItem(ObjectReference objectReference) {
        CacheModelItem result = null;
        // Matching relies on ObjectReference equality, so the reference must equal the one built
        // when the item was cached or last refreshed.
        if (modelItemsByObjRef != null) result = modelItemsByObjRef.get(objectReference);
        return result;
    }

    /**
     * Gets root model item.
     */
    public CacheModelItem getRootModelItem() {
        return rootModelItem;
    }

    /* -----------------------------------------------------------
       ---------------- ModelItemPartLink --------------------
       ------------------------------------------------------------ */

    /**
     * Model item part link cache wrapper
     */
    public class CacheModelItemPartLink extends CacheObject {
        // copy all necessary data from persistent part link object

        private String asStoredName;
        /**
         * Link type copied from the persistent link in the constructor; setLinkType changes only
         * this copy.
         */
        private ModelItemPartLinkType linkType;

        /**
         * Identifier of the linked part master, computed once in the constructor; CacheModelItem
         * indexes this link under it.
         */
        private ObjectIdentifier partMaster;


        // cached model item
        private CacheModelItem cacheModelItem;

        /**
         * Constructs new model item part link
         *
         * @see CacheObject#CacheObject(wt.epm.upload.Cache, wt.fc.Persistable)
         */
        public CacheModelItemPartLink(CacheObjectOwner cacheModelItem, ModelItemPartLink modelItemPartLink)
            throws WTException {
            // cache modelItem
            super(cacheModelItem, modelItemPartLink);
            // copy all necessary data
            asStoredName = modelItemPartLink.getAsStoredName();
            // The owner is cast to CacheModelItem below, so this wrapper can only be constructed
            // with a model item as its owner.
            linkType = modelItemPartLink.getLinkType();
            // get object identifier
            partMaster = PersistenceHelper.getObjectIdentifier(modelItemPartLink.getPartMaster());
            // and remember cached model item
            this.cacheModelItem = (CacheModelItem) cacheModelItem;
        }

        public String getAsStoredName() {
            return asStoredName;
        }

        public void setAsStoredName(String asStoredName) {
            this.asStoredName = asStoredName;
        }

        public ModelItemPartLinkType getLinkType() {
            return linkType;
        }

        public void setLinkType(ModelItemPartLinkType linkType) {
            this.linkType = linkType;
        }

        public ObjectIdentifier getPartMaster() {
            return partMaster;
        }

        /**
         * Changing the identifier does not re-key partMasterOid2modelItemPartLink; the entry stays
         * under the identifier used when it was cached.
         */
        public void setPartMaster(ObjectIdentifier partMaster) {
            this.partMaster = partMaster;
        }

        public CacheModelItem getCachedModelItem() {
            return cacheModelItem;
        }

        /**
         * Gets string representation of this object.
         */
        public String toString() {
            // Reads the persistent link, not the wrapper's copied fields, so values changed
            // through setAsStoredName or setLinkType do not show here.
            ModelItemPartLink modelItemPartLink = (ModelItemPartLink) getPersistableObject();
            return super.toString() +
                ", " + " asStored Name = ( " + modelItemPartLink.getAsStoredName() + " ), " +
                " link type = ( " + modelItemPartLink.getLinkType() + " )," +
                " part master = ( " + (modelItemPartLink.getPartMaster()).getNumber() + ")";
        }

        /**
         * Dumps model item part link with its "children".
         */
        public void dump(PrintStream out, String prefix)
            throws WTException {
            super.dump(out, toString());
        }
    }

    /* -----------------------------------------------------------
       ---------------- ModelItemLink --------------------
       ------------------------------------------------------------ */
    /**
     * Model item link cache wrapper
     */
    public class CacheModelItemLink extends CacheObject {
        /**
         * Authoring application copied from the owning document at construction, so it is fixed
         * for the life of the wrapper.
         */
        private EPMAuthoringAppType authoringApplication;

        /**
         * Role A item as resolved from the owning document's reference index when the link was
         * cached; setCacheParent can replace it.
         */
        private CacheModelItem cacheParent;

        private Map<ObjectIdentifier, CacheParameterUnitInfo> parameterUnitInfos = null;

        /**
         * Constructs new model item link
         *
         * @see CacheObject#CacheObject(wt.epm.upload.Cache, wt.fc.Persistable)
         */
        public CacheModelItemLink(CacheObjectOwner cacheDocument, ModelItemLink modelItemLink, CacheModelItem cacheParent)
            throws WTException {
            // cache modelItem
            super(cacheDocument, modelItemLink);

            // The owner must be a CacheDocument, as with CacheModelItem; another owner type fails
            // at this cast.
            authoringApplication = ((CacheDocument) cacheDocument).getDocument().getAuthoringApplication();

            this.cacheParent = cacheParent;
        }

        /**
         * Gets model item link.
         */
        public ModelItemLink getModelItemLink() {
            return (ModelItemLink) getPersistableObject();
        }

        /**
         * Unlike CacheModelItem.setModelItem, this swaps the wrapped link without releasing and
         * re-caching the wrapper, and the owner's modelItemLinks key is not changed.
         */
        public void setModelItemLink(ModelItemLink modelItemLink)
            throws WTException {
            // refresh object
            setPersistableObject(modelItemLink);
        }

        public CacheModelItem getCacheParent() {
            return cacheParent;
        }

        public void setCacheParent(CacheModelItem cacheParent) {
            this.cacheParent = cacheParent;
        }

        /**
         * Gets string representation of this object.
         */
        public String toString() {
            // Appends item name, uniqueId and display type of the wrapped link to CacheObject's
            // text.
            ModelItemLink modelItemLink = getModelItemLink();
            return super.toString() +
                ", " + "name=(" + modelItemLink.getItemName() + "), " +
                "uniqueId=(" + modelItemLink.getUniqueId() + "), " +
                "type=(" + IdentityFactory.getDisplayType(modelItemLink) + ")";
        }

        /**
         * Dumps model item link with its "children".
         */
        public void dump(PrintStream out, String prefix) {
            out.println(prefix + toString());
        }

        public EPMAuthoringAppType getAuthoringApplication() {
            return authoringApplication;
        }

        /**
         * Same scheme as the model item version: the cache owns the wrapper, the map is keyed by
         * attribute definition identifier, and a repeated definition overwrites the entry
         * unmarked.
         */
        public CacheParameterUnitInfo createCacheParameterUnitInfo(EPMParameterUnitInfo unitInfo)
            throws WTException {
            CacheParameterUnitInfo result = null;
            if (unitInfo != null) {
                AttributeDefinitionReference attributeDefinitionReference = unitInfo.getDefinitionReference();
                assert (attributeDefinitionReference != null) :
                "AttributeDefinitionReference is null";
                result =
                    new CacheParameterUnitInfo(getCache(), unitInfo);
                // bring it to cache
                cacheObject(result);
                // and memorize its id
                if (parameterUnitInfos == null) parameterUnitInfos = new HashMap<ObjectIdentifier, CacheParameterUnitInfo>();
                parameterUnitInfos.put(attributeDefinitionReference.getObjectId(), result);
            }
            return result;
        }

        public CacheParameterUnitInfo createNewParameterUnitInfo(AttributeDefDefaultView definition,
                                                                 String baseUnitSymbol, EPMNDParameterUnitInfo unitInfo)
            throws WTException {
            CacheParameterUnitInfo result = null;
            if (definition != null && baseUnitSymbol != null && unitInfo != null) {
                // The new unit info is held by this link through its IBAHolderReference, not by
                // either linked model item.
                result = createCacheParameterUnitInfo(EPMParameterUnitInfo.newEPMParameterUnitInfo(
                    IBAHolderReference.newIBAHolderReference(getModelItemLink()),
                    IBADefinitionObjectsFactory.newAttributeDefinitionReference(definition),
                    baseUnitSymbol, unitInfo.getScaleFactor(), unitInfo.getOffset(),
                    unitInfo.getUnitSystem(), unitInfo.getNotation()));
            }
            return result;
        }

        public Map getParameterUnitInfos() {
            return parameterUnitInfos == null ? null : Collections.unmodifiableMap(parameterUnitInfos);
        }

        /**
         * Gets CacheParameterUnitInfo for the given AttributeDefinitionReference identifier.
         */
        public CacheParameterUnitInfo getCacheParameterUnitInfo(ObjectIdentifier attributeDefinitionId) {
            return parameterUnitInfos == null ? null : (CacheParameterUnitInfo) parameterUnitInfos.get(attributeDefinitionId);
        }

        /**
         * Gets EPMParameterUnitInfo for the given AttributeDefinitionReference identifier.
         */
        public EPMParameterUnitInfo getParameterUnitInfo(ObjectIdentifier attributeDefinitionId) {
            CacheParameterUnitInfo cacheParameterUnitInfo =
                getCacheParameterUnitInfo(attributeDefinitionId);
            return cacheParameterUnitInfo == null ? null :
                cacheParameterUnitInfo.getParameterUnitInfo();
        }

        /**
         * Marks parameter unit info keyed by attribute definition for deleting.
         *
         * @see CacheObject#markForDeletion
         */
        public CacheParameterUnitInfo removeParameterUnitInfo(ObjectIdentifier attributeDefinitionId)
            throws WTException {
            // Marks only; the entry stays in parameterUnitInfos. Null id or no entry returns null.
            CacheParameterUnitInfo result = null;
            if (attributeDefinitionId != null) {
                // remove it from the cache
                result = getCacheParameterUnitInfo(attributeDefinitionId);
                if (result != null) result.markForDeletion();
            }
            return result;
        }
    }

    /**
     * Creates new Cache Model Item Link and memorize it in cache.
     * If there is CacheModelItemLink with the same uniqueId then it is marked
     * for deletion (and the new one overrides it).
     *
     * @param modelItemLink the model item link to be wrapped
     * @return cache model item.
     */
    public CacheModelItemLink createCacheModelItemLink(ModelItemLink modelItemLink)
        throws WTException {
        CacheModelItemLink result = null;
        if (modelItemLink != null) {
            // uniqueId keys this document's modelItemLinks and the role A item's own link map.
            String uniqueId = modelItemLink.getUniqueId();
            assert (uniqueId != null) :
                "ModelItemLink uniqueId is null";

            // Role A is resolved through modelItemsByObjRef, so the parent model item must already
            // be cached on this same document with an equal reference.
            CacheModelItem itemA = getModelItem((ObjectReference) modelItemLink.getRoleAObjectRef());
            // and create it
            result =
                new CacheModelItemLink(this, modelItemLink, itemA);
            // update cache
            cacheObject(result);
            if (modelItemLinks == null) {
                modelItemLinks = new HashMap<String, CacheModelItemLink>();
            }
            // As for model items, the wrapper superseded under the same uniqueId is marked for
            // deletion only under STATUS_PART_OF_UPLOAD.
            CacheModelItemLink prevModelItemLink = modelItemLinks.put(uniqueId, result);

            // mark previous for deletion
            if (prevModelItemLink != null && isStatusSet(STATUS_PART_OF_UPLOAD)) {
                prevModelItemLink.markForDeletion();
            }
            // also we have to update appropriate model item
            itemA.cacheModelItemLink(uniqueId, result);
        }
        return result;
    }

    /**
     * Links the two wrapped items with the given number and relationship type, then caches the
     * link through createCacheModelItemLink, which registers it on itemA as well.
     */
    public CacheModelItemLink createNewModelItemLink(CacheModelItem itemA, CacheModelItem itemB, String number, ModelItemRelationshipType type, TypeDefinitionReference typeRef)
        throws WTException {
        //  create new link
        ModelItemLink modelItemLink =
            ModelItemLink.newModelItemLink(itemA.getModelItem(), itemB.getModelItem(), number, type);
        WTContainerRef ref = null;
        try {
            if (typeRef != null) modelItemLink.setTypeDefinitionReference(typeRef);
            else {
                // Without a typeRef the default type for ModelItemLink in this document's
                // container is used; a document with no container passes a null container
                // reference.
                ref = (getDocument().getContainer() == null ? null : getDocument().getContainer().getContainerReference());
                modelItemLink.setTypeDefinitionReference(EPMSoftTypeServerUtilities.getDefaultTypeDefinitionReference(modelItemLink.getClass(), ref));
            }
        }
        catch (WTPropertyVetoException e) {
            throw new EPMException(e);
        }
        // register in cache
        return createCacheModelItemLink(modelItemLink);
    }

    /**
     * Gets modelItemLinks.
     */
    public Map<String, CacheModelItemLink> getModelItemLinks() {
        // Read-only view or null; holds every link of this document, not grouped by parent item.
        return modelItemLinks == null ? null : Collections.unmodifiableMap(modelItemLinks);
    }

    /**
     * Get specific model item link.
     */
    public CacheModelItemLink getModelItemLink(String uniqueId) {
        // Direct lookup by link uniqueId; null when no link was ever cached.
        return modelItemLinks == null ? null : modelItemLinks.get(uniqueId);
    }

    /* -----------------------------------------------------------
       ---------------- Dependency --------------------
       ------------------------------------------------------------ */
    /**
     * Dependency cache wrapper
     */
    public class CacheDependencyLink extends CacheObject {
        /**
         * Parameter Name Maps keyed by Parameter Name
         * It is null if there is no such maps.
         */
        Map paramNameMaps = null;

        /**
         * Annotation Maps keyed by Annotation SeqNo
         * It is null if there is no such maps.
         */
        Map annotationMaps = null;

        /**
         * Choice links keyed by choice reference
         */
        Map<WTReference, CacheChoiceMappableChoiceLink> choiceLinksByChoiceRef = null;

        /**
         * Unit infos held by this dependency link, keyed by attribute definition identifier.
         */
        private Map<ObjectIdentifier, CacheParameterUnitInfo> parameterUnitInfos = null;


        /**
         * Constructs new dependency link.
         *
         * @see CacheObject#CacheObject(wt.epm.upload.Cache, wt.fc.Persistable)
         */
        public CacheDependencyLink(CacheObjectOwner cacheObjectOwner, EPMDependencyLink dependencyLink)
            throws WTException {
            super(cacheObjectOwner, dependencyLink);
            // Only ID-space container links carry per-space ids; a link flagged as needing refresh
            // is refreshed once here, so that getIdBySpace in matchId reads ids after the refresh.
            if (dependencyLink instanceof EPMIDSpaceContainer) {
                EPMIDSpaceContainer container = (EPMIDSpaceContainer) dependencyLink;
                if (container.isRefreshRequired()) {
                    // The refresh call takes a collection, so the single link is wrapped in a
                    // list.
                    Collection containers = new ArrayList();
                    containers.add(container);
                    EPMIDSpaceHelper.manager.refreshIDSpaceContainers(containers);
                }
            }
        }

        /**
         * Gets dependency link.
         */
        public EPMDependencyLink getDependencyLink() {
            return (EPMDependencyLink) getPersistableObject();
        }

        /**
         * Here we remove children links from parent.
         */
        public void releaseChildObject(CacheObject child)
            throws WTException {
            // remove this link from map
            if (child instanceof CacheParameterMap) removeValueFromMap(paramNameMaps, child);
            else if (child instanceof CacheChoiceMappableChoiceLink)
                removeValueFromMap(choiceLinksByChoiceRef, child);
            // and do the rest
            super.releaseChildObject(child);
        }

        /**
         * Gets string representation of this object.
         */
        public String toString() {
            // Shows the link's unique ND id and dependency type after CacheObject's text.
            EPMDependencyLink dependencyLink = getDependencyLink();
            return super.toString() +
                ", " + "uniqueId=(" + dependencyLink.getUniqueNDId() + "), " +
                "type=(" + dependencyLink.getDepType() + ")";
        }

        /**
         * Dumps dependency link.
         */
        public void dump(PrintStream out, String prefix) {
            out.println(prefix + toString());
        }

        /**
         * Keyed by parameter name; a second map with the same name overwrites the entry without
         * marking the first. The wrapper itself is owned by the cache.
         */
        public CacheParameterMap createCacheParameterMap(EPMParameterMap parameterMap)
            throws WTException {
            CacheParameterMap result = null;
            if (parameterMap != null) {
                String parameterName = parameterMap.getParameterName();
                assert (parameterName != null) :
                    "Parameter Name is null";
                result = new CacheParameterMap(getCache(), parameterMap);
                // bring it to cache
                cacheObject(result);
                // and memorize its id
                if (paramNameMaps == null) paramNameMaps = new HashMap();
                paramNameMaps.put(parameterMap.getParameterName(), result);
            }
            return result;
        }

        /**
         * Builds an EPMParameterMap held by this dependency link that maps paramName to the given
         * attribute definition, then caches it through createCacheParameterMap.
         */
        public CacheParameterMap createNewParameterMap(String paramName, AttributeDefDefaultView definition)
            throws WTException {
            CacheParameterMap result = null;
            result = createCacheParameterMap(EPMParameterMap.newEPMParameterMap(
                IBAHolderReference.newIBAHolderReference(getDependencyLink()),
                IBADefinitionObjectsFactory.newAttributeDefinitionReference(definition),
                paramName
            ));
            return result;
        }

        /**
         * Gets Parameter Name maps.
         */
        public Map getParameterNameMaps() {
            // Read-only view or null when no parameter map was created on this link.
            return paramNameMaps == null ? null : Collections.unmodifiableMap(paramNameMaps);
        }


        /**
         * Gets CacheParameterMap for the given parameter Name.
         */

        public CacheParameterMap getCacheParameterMap(String paramName) {
            return paramNameMaps == null ? null : (CacheParameterMap) paramNameMaps.get(paramName);
        }

        /**
         * Gets EPMParameterMap for the given parmaName.
         */
        public EPMParameterMap getParameterMap(String paramName) {
            // Unwraps the persistent map for a parameter name, passing null through.
            CacheParameterMap cPrm =
                getCacheParameterMap(paramName);
            return cPrm == null ? null : cPrm.getParameterMap();
        }


        /**
         * Marks parameterMap keyed by parmaName for deleting.
         *
         * @see CacheObject#markForDeletion
         */
        public CacheParameterMap removeParameterMap(String paramName)
            throws WTException {
            // Only marks the wrapper; the name stays in paramNameMaps until releaseChildObject
            // removes it.
            CacheParameterMap result = null;
            if (paramName != null) {
                // remove it from the cache
                result = getCacheParameterMap(paramName);
                if (result != null) result.markForDeletion();
            }
            return result;
        }

        /**
         * Creates an annotation of the given type and sequence number attached to this dependency
         * link; the link must be EPMStructureAnnotatable for the cast, and veto failures become
         * WTException.
         */
        public CacheAnnotation createNewCacheAnnotation(EPMStructureAnnotationType annotationType, int seqno)
            throws WTException {
            EPMStructureAnnotation epmAnnotation = EPMStructureAnnotation.newEPMStructureAnnotation();
            try {
                epmAnnotation.setAnnotationType(annotationType);
                epmAnnotation.setAnnotationSeq(seqno);
                epmAnnotation.setAnnotatable((EPMStructureAnnotatable) getPersistableObject());
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            return createCacheAnnotation(epmAnnotation);
        }

        /**
         * Annotation wrappers are owned by this link and keyed by sequence number boxed as
         * Integer; a repeated sequence number overwrites the entry without marking the earlier
         * annotation.
         */
        public CacheAnnotation createCacheAnnotation(EPMStructureAnnotation annotation)
            throws WTException {
            CacheAnnotation cacheAnnotation = null;
            if (annotation != null) {
                int seqNo = annotation.getAnnotationSeq();
                cacheAnnotation = new CacheAnnotation(this, annotation);
                // bring it to cache
                cacheObject(cacheAnnotation);
                // and memorize its id
                if (annotationMaps == null) annotationMaps = new HashMap();
                annotationMaps.put(annotation.getAnnotationSeq(), cacheAnnotation);
            }
            return cacheAnnotation;

        }

        public Map getAnnotations() {
            return annotationMaps == null ? null : Collections.unmodifiableMap(annotationMaps);
        }

        /**
         * Keys were autoboxed from int, so the lookup must be made with an Integer of the same
         * value.
         */
        public CacheAnnotation getCacheAnnotation(Integer seqNo) {
            return (annotationMaps == null) ? null : (CacheAnnotation) annotationMaps.get(seqNo);

        }

        /**
         * Unwraps the persistent annotation for a sequence number, passing null through.
         */
        public EPMStructureAnnotation getStructureAnnotation(Integer seqNo) {
            CacheAnnotation cacheAnnotation = getCacheAnnotation(seqNo);
            return (cacheAnnotation == null) ? null : cacheAnnotation.getEPMStructureAnnotation();

        }

        /**
         * Marks only; the annotation stays in annotationMaps. A null sequence number returns null.
         */
        public CacheAnnotation removeAnnotation(Integer seqNo) throws WTException {
            CacheAnnotation cacheAnnotation = null;
            if (seqNo != null) {
                cacheAnnotation = getCacheAnnotation(seqNo);
                if (cacheAnnotation != null) cacheAnnotation.markForDeletion();
            }
            return cacheAnnotation;
        }

        /**
         * Member links are the only dependencies that may own choice links and the only ones
         * traceMemberLink follows.
         */
        protected boolean isMemberDependency() {
            return getPersistableObject() instanceof EPMMemberLink;
        }

        /**
         * Returns null for a link that is not an ID-space container rather than failing, so
         * matchId then compares against null.
         */
        protected Object getIdBySpace(String spaceName)
            throws WTException {
            Object id = null;
            EPMDependencyLink dpLink = getDependencyLink();
            if (dpLink instanceof EPMIDSpaceContainer) id =
                ((EPMIDSpaceContainer) dpLink).getID(spaceName);
            return id;
        }

        /**
         * The space name of a link is the string form of its authoring application; matchId uses
         * it for EPMNDDocAuthSpaceId ids whose value is not an Integer.
         */
        protected String getSpaceName() {
            return getDependencyLink().getAuthoringApplication().toString();
        }

        /**
         * Adds each entry as space name and id. A null or empty map does nothing; otherwise the
         * link must be an EPMIDSpaceContainer for the cast below.
         */
        protected void addIDs(Map<String, Object> ids)
            throws WTException {
            if (ids != null && !ids.isEmpty()) {
                EPMIDSpaceContainer container =
                    (EPMIDSpaceContainer) getDependencyLink();
                Map.Entry entry;
                for (Iterator i = ids.entrySet().iterator(); i.hasNext(); ) {
                    entry = (Map.Entry) i.next();
                    container.addID((String) entry.getKey(), entry.getValue());
                }
            }
        }

        /**
         * Only member links can own choice links: for any other dependency type a non-null choice
         * throws WTException, while a null choice returns null before that check.
         */
        protected CacheChoiceMappableChoiceLink createNewChoiceMappableChoiceLink(Choice choice, boolean setAsExclude)
            throws WTException {
            CacheChoiceMappableChoiceLink result = null;
            if (choice != null) {
                if (isMemberDependency()) {
                    ChoiceMappableChoiceLink choiceMappableChoiceLink =
                        ChoiceMappableChoiceLink.newChoiceMappableChoiceLink((ChoiceMappable) getPersistableObject(), choice);
                    // mark link as "exclude" if needed
                    try {
                        choiceMappableChoiceLink.setExclude(setAsExclude);
                    }
                    catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    result = createCacheChoiceMappableChoiceLink(choiceMappableChoiceLink);
                } else throw new WTException("ChoiceMappableChoiceLink can only be created for EPMDocument/EPMMemberLink.");
            }
            return result;
        }

        /**
         * Keyed by role B, the choice reference. Unlike most maps here, a superseded link for the
         * same choice is always marked for deletion, whatever the upload status.
         */
        protected CacheChoiceMappableChoiceLink createCacheChoiceMappableChoiceLink(ChoiceMappableChoiceLink choiceMappableChoiceLink)
            throws WTException {
            CacheChoiceMappableChoiceLink result = null;
            if (choiceMappableChoiceLink != null) {
                WTReference choiceRef = choiceMappableChoiceLink.getRoleBObjectRef();
                assert (choiceRef != null) :
                    "Choice reference is null on ChoiceMappableChoiceLink";
                result = new CacheChoiceMappableChoiceLink(this, choiceMappableChoiceLink);
                // bring it to cache
                cacheObject(result);
                // and memorize its id
                if (choiceLinksByChoiceRef == null) choiceLinksByChoiceRef = new HashMap<WTReference, CacheChoiceMappableChoiceLink>();
                // put result into map and keep link to previous if there is one
                CacheChoiceMappableChoiceLink previousResult = (CacheChoiceMappableChoiceLink) choiceLinksByChoiceRef.put(choiceRef, result);
                // mark previous for deletion
                if (previousResult != null) previousResult.markForDeletion();
            }
            return result;
        }

        /**
         * Read-only view that may still include links marked for deletion; the single-choice
         * getters filter those out.
         */
        public Map<WTReference, CacheChoiceMappableChoiceLink> getChoiceLinks() {
            return choiceLinksByChoiceRef == null ? null : Collections.unmodifiableMap(choiceLinksByChoiceRef);
        }

        public CacheChoiceMappableChoiceLink getCacheChoiceMappableChoiceLink(WTReference choiceRef) {
            CacheChoiceMappableChoiceLink result = null;
            if (choiceLinksByChoiceRef != null) {
                result = (CacheChoiceMappableChoiceLink) choiceLinksByChoiceRef.get(choiceRef);
                // A link already marked for deletion is reported as absent, so a choice whose link
                // was removed reads as unmapped while its entry remains.
                if (result == null || result.isMarkedForDeletion()) result = null;
            }
            return result;
        }

        /**
         * Unwraps the persistent link, so it also yields null for a link marked for deletion.
         */
        public ChoiceMappableChoiceLink getChoiceMappableChoiceLink(WTReference choiceRef) {
            CacheChoiceMappableChoiceLink cacheChoiceMappableChoiceLink =
                getCacheChoiceMappableChoiceLink(choiceRef);
            return cacheChoiceMappableChoiceLink == null ? null :
                cacheChoiceMappableChoiceLink.getChoiceMappableChoiceLink();
        }


        /**
         * Reads the outer document's option set name, so every dependency link of one document
         * reports the same value.
         */
        protected String getOptionSetName() {
            return CacheDocument.this.optionSetName;
        }


        /**
         * Same caching scheme as the document-level version, with entries kept on this link.
         */
        public CacheParameterUnitInfo createCacheParameterUnitInfo(EPMParameterUnitInfo unitInfo)
            throws WTException {
            CacheParameterUnitInfo result = null;
            if (unitInfo != null) {
                AttributeDefinitionReference attributeDefinitionReference = unitInfo.getDefinitionReference();
                assert (attributeDefinitionReference != null) :
                "AttributeDefinitionReference is null";
                result =
                    new CacheParameterUnitInfo(getCache(), unitInfo);
                // bring it to cache
                cacheObject(result);
                // and memorize its id
                if (parameterUnitInfos == null) parameterUnitInfos = new HashMap<ObjectIdentifier, CacheParameterUnitInfo>();
                parameterUnitInfos.put(attributeDefinitionReference.getObjectId(), result);
            }
            return result;
        }

        public CacheParameterUnitInfo createNewParameterUnitInfo(AttributeDefDefaultView definition,
                                                                 String baseUnitSymbol, EPMNDParameterUnitInfo unitInfo)
            throws WTException {
            CacheParameterUnitInfo result = null;
            if (definition != null && baseUnitSymbol != null && unitInfo != null) {
                // The resulting unit info is held by this dependency link through its
                // IBAHolderReference.
                result = createCacheParameterUnitInfo(EPMParameterUnitInfo.newEPMParameterUnitInfo(
                    IBAHolderReference.newIBAHolderReference(getDependencyLink()),
                    IBADefinitionObjectsFactory.newAttributeDefinitionReference(definition),
                    baseUnitSymbol, unitInfo.getScaleFactor(), unitInfo.getOffset(),
                    unitInfo.getUnitSystem(), unitInfo.getNotation()));
            }
            return result;
        }

        public Map<ObjectIdentifier, CacheParameterUnitInfo> getParameterUnitInfos() {
            return parameterUnitInfos == null ? null : Collections.unmodifiableMap(parameterUnitInfos);
        }

        /**
         * Gets CacheParameterUnitInfo for the given AttributeDefinitionReference identifier.
         */
        public CacheParameterUnitInfo getCacheParameterUnitInfo(ObjectIdentifier attributeDefinitionId) {
            return parameterUnitInfos == null ? null : (CacheParameterUnitInfo) parameterUnitInfos.get(attributeDefinitionId);
        }

        /**
         * Gets EPMParameterUnitInfo for the given AttributeDefinitionReference identifier.
         */
        public EPMParameterUnitInfo getParameterUnitInfo(ObjectIdentifier attributeDefinitionId) {
            CacheParameterUnitInfo cacheParameterUnitInfo =
                getCacheParameterUnitInfo(attributeDefinitionId);

            // Unwraps the persistent unit info, passing null through when nothing is cached.
            return cacheParameterUnitInfo == null ? null :
                cacheParameterUnitInfo.getParameterUnitInfo();
        }

        /**
         * Marks parameter unit info keyed by attribute definition for deleting.
         *
         * @see CacheObject#markForDeletion
         */
        public CacheParameterUnitInfo removeParameterUnitInfo(ObjectIdentifier attributeDefinitionId)
            throws WTException {
            CacheParameterUnitInfo result = null;
            if (attributeDefinitionId != null) {
                // remove it from the cache
                result = getCacheParameterUnitInfo(attributeDefinitionId);
                // Marks only; the entry stays in this link's parameterUnitInfos.
                if (result != null) result.markForDeletion();
            }
            return result;
        }
    }

    /**
     * Creates new CacheDependencyLink and memorize it in cache.
     * If there is such object then it is marked
     * for deletion (and the new one overrides it).
     *
     * @param dependencyLink the dependency link to be wrapped by new cache wrapper.
     * @return created cache link.
     */
    public CacheDependencyLink createCacheDependencyLink(EPMDependencyLink dependencyLink)
        throws WTException {
        CacheDependencyLink cacheLink = null;
        if (dependencyLink != null) {
            // Links are keyed by unique ND id rather than persistent identity, so two links with
            // the same ND id occupy one slot and the later one wins.
            String uniqueId = dependencyLink.getUniqueNDId();
            assert (uniqueId != null) :
                "Dependency uniqueId is null";
            // and create it
            cacheLink =
                new CacheDependencyLink(this, dependencyLink);
            // update cache
            cacheObject(cacheLink);
            if (dependencies == null) {
                dependencies = new HashMap();
            }
            // put returns the wrapper previously under this ND id, if any.
            CacheDependencyLink prevCL =
                (CacheDependencyLink) dependencies.put(uniqueId, cacheLink);
            // mark previous for deletion
            if (prevCL != null && isStatusSet(STATUS_PART_OF_UPLOAD)) {
                // The superseded link is marked for deletion only when this document carries
                // STATUS_PART_OF_UPLOAD; otherwise it is just dropped from the map.
                prevCL.markForDeletion();
            }
        }
        return cacheLink;
    }

    /**
     * Document-level counterpart of the link method: the document itself is the ChoiceMappable, so
     * no member-link check applies; the exclude flag is set before caching and a null choice
     * returns null.
     */
    protected CacheChoiceMappableChoiceLink createNewChoiceMappableChoiceLink(Choice choice, boolean setAsExclude)
        throws WTException {
        CacheChoiceMappableChoiceLink result = null;
        if (choice != null) {
            ChoiceMappableChoiceLink choiceMappableChoiceLink =
                ChoiceMappableChoiceLink.newChoiceMappableChoiceLink(getDocument(), choice);
            // mark link as "exclude" if needed
            try {
                choiceMappableChoiceLink.setExclude(setAsExclude);
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            result = createCacheChoiceMappableChoiceLink(choiceMappableChoiceLink);
        }
        return result;
    }

    /**
     * Same rule as on dependency links: keyed by choice reference, and a superseded link for the
     * same choice is always marked for deletion.
     */
    protected CacheChoiceMappableChoiceLink createCacheChoiceMappableChoiceLink(ChoiceMappableChoiceLink choiceMappableChoiceLink)
        throws WTException {
        CacheChoiceMappableChoiceLink result = null;
        if (choiceMappableChoiceLink != null) {
            WTReference choiceRef = choiceMappableChoiceLink.getRoleBObjectRef();
            assert (choiceRef != null) :
                "Choice reference is null on ChoiceMappableChoiceLink";
            result = new CacheChoiceMappableChoiceLink(this, choiceMappableChoiceLink);
            // bring it to cache
            cacheObject(result);
            // and memorize its id
            if (choiceLinksByChoiceRef == null) choiceLinksByChoiceRef = new HashMap<WTReference, CacheChoiceMappableChoiceLink>();
            // put result into map and keep link to previous if there is one
            CacheChoiceMappableChoiceLink previousResult = (CacheChoiceMappableChoiceLink) choiceLinksByChoiceRef.put(choiceRef, result);
            // mark previous for deletion
            if (previousResult != null) previousResult.markForDeletion();
        }
        return result;
    }

    public Map<WTReference, CacheChoiceMappableChoiceLink> getChoiceLinks() {
        return choiceLinksByChoiceRef == null ? null : Collections.unmodifiableMap(choiceLinksByChoiceRef);
    }

    public CacheChoiceMappableChoiceLink getCacheChoiceMappableChoiceLink(WTReference choiceRef) {
        CacheChoiceMappableChoiceLink result = null;
        if (choiceLinksByChoiceRef != null) {
            result = (CacheChoiceMappableChoiceLink) choiceLinksByChoiceRef.get(choiceRef);
            // A link marked for deletion is reported as absent even though its entry is still in
            // the map.
            if (result == null || result.isMarkedForDeletion()) result = null;
        }
        return result;
    }

    public ChoiceMappableChoiceLink getChoiceMappableChoiceLink(WTReference choiceRef) {
        CacheChoiceMappableChoiceLink cacheChoiceMappableChoiceLink =
            getCacheChoiceMappableChoiceLink(choiceRef);
        return cacheChoiceMappableChoiceLink == null ? null :
            cacheChoiceMappableChoiceLink.getChoiceMappableChoiceLink();
    }

    /* -----------------------------------------------------------
       ---------------- Derived rep rules / alternate reps --------
       ------------------------------------------------------------ */
    public CacheDerivedRepRule createCacheDerivedRepRule(EPMDerivedRepRule derivedRepRule)
        throws WTException {
        // Rules are kept in a set with no key, so each call adds another wrapper; lookup goes by
        // build target CAD name in getCacheDerivedRepRule.
        CacheDerivedRepRule result = null;
        if (derivedRepRule != null) {
            result = new CacheDerivedRepRule(this, derivedRepRule);
            // bring it to cache
            cacheObject(result);
            if (derivedRepRules == null) derivedRepRules = new HashSet();
            derivedRepRules.add(result);
        }
        return result;
    }

    /**
     * Gets the not deleted derived rep rule whose build target has the given CAD name.
     */
    public CacheDerivedRepRule getCacheDerivedRepRule(String targetCadName) {
        // Linear scan returning the first rule not deleted whose build target has the given CAD
        // name; the build target must be an EPMDocument for the cast. With several matches,
        // HashSet iteration order decides which is returned.
        if (derivedRepRules != null) {
            for (CacheDerivedRepRule rule : (HashSet<CacheDerivedRepRule>) derivedRepRules) {
                if (!rule.isDeleted() &&
                    ((EPMDocument) rule.getDerivedRepRule().getBuildTarget()).getCADName().equals(targetCadName))
                    return rule;
            }
        }
        return null;
    }

    /**
     * Copies application and generic attributes and the master and alternate rep IDs into a new
     * representation, caches it, links it to this document as its container, then builds result
     * rules and from them definition rules. A null input returns null.
     */
    protected CacheAlternateRepresentation createNewAlternateRepresentation(EPMNDAlternateRepresentation ndRepresentation)
        throws WTException {
        CacheAlternateRepresentation result = null;
        if (ndRepresentation != null) {
            AlternateRepresentation representation = new AlternateRepresentation();
            EPMDocument document = getDocument();
            try {
                representation.setAppAttrs(ndRepresentation.getAppAttrs());
                representation.setGenAttrs(ndRepresentation.getGenAttrs());
                representation.setMasterRepID(ndRepresentation.getMasterRepID());
                representation.setAlternateRepID(ndRepresentation.getAlternateRepID());
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            result = createCacheAlternateRepresentation(representation);
            // The document is passed as the AlternateRepContainer, making this document the
            // container of the new representation.
            result.createNewAlternateRepContainerLink(document);
            Collection resultRules = ndRepresentation.getResultRules();
            // an alternate representation needs at least one result rule
            if (resultRules == null || resultRules.size() < 1) {
                // By this point the representation and its container link are already cached; the
                // conflict is raised after them.
                throw new EPMUploadNonoverridableConflictException(getDocument(),
                    EPMUploadConflictsRB.class.getName(),
                    "51");
            }
            // true asks createNewResultRules to add placeholder rules for missing ancestors
            // through createPlaceHolderResultRules.
            result.createNewResultRules(ndRepresentation.getResultRules(), true);
            // With false, rules that are not defined stay in path2CacheResultRule; only the
            // defined ones are turned into definition rules.
            result.createNewDefinitionRules(result.getExistingDefinedRules(false));
        }
        return result;
    }

    protected CacheAlternateRepresentation createCacheAlternateRepresentation(AlternateRepresentation representation)
        throws WTException {
        CacheAlternateRepresentation result = null;
        if (representation != null) {
            // Representations are appended, never keyed, so calling this twice for the same
            // representation yields two wrappers in the list.
            result = new CacheAlternateRepresentation(this, representation);
            // bring it to cache
            cacheObject(result);
            if (alternateRepresentations == null) alternateRepresentations = new ArrayList<CacheAlternateRepresentation>();
            alternateRepresentations.add(result);
        }
        return result;
    }

    public CacheDependencyLink createNewMemberLink(CacheDocument child, String uniqueNDId, int identifier,
                                                   String asStoredChildName, TypeDefinitionReference typeRef)
        throws WTException {
        // Builds a member link from this document to the child's master with the stored child name
        // and component identifier, sets the ND id and a type, then caches it; an earlier link
        // with the same ND id may be marked for deletion there.
        EPMMemberLink memberLink =
            EPMMemberLink.newEPMMemberLink(getDocument(), (EPMDocumentMaster) child.getDocument().getMaster(),
                asStoredChildName, identifier);
        WTContainerRef ref = null;
        try {
            memberLink.setUniqueNDId(uniqueNDId);
            if (typeRef != null) memberLink.setTypeDefinitionReference(typeRef);
            else {
                // Without a typeRef the default type for the link class in this document's
                // container is used, with a null container reference when the document has none.
                ref = (getDocument().getContainer() == null ? null : getDocument().getContainer().getContainerReference());
                memberLink.setTypeDefinitionReference(EPMSoftTypeServerUtilities.getDefaultTypeDefinitionReference(memberLink.getClass(), ref));
            }
        }
        catch (WTPropertyVetoException e) {
            throw new EPMException(e);
        }
        // register in cache
        return createCacheDependencyLink(memberLink);
    }

    public CacheDependencyLink createNewReferenceLink(CacheDocument child, String uniqueNDId, int identifier,
                                                      EPMReferenceType referenceType, String asStoredChildName,
                                                      TypeDefinitionReference typeRef)
        throws WTException {
        // Same construction as createNewMemberLink, plus the reference type, which for
        // SIMP_REP_MASTER marks the design assembly that getDesignAssy looks for.
        EPMReferenceLink referenceLink =
            EPMReferenceLink.newEPMReferenceLink(getDocument(), (EPMDocumentMaster) child.getDocument().getMaster(),
                asStoredChildName, identifier);
        WTContainerRef ref = null;
        try {
            referenceLink.setUniqueNDId(uniqueNDId);
            referenceLink.setReferenceType(referenceType);
            if (typeRef != null) referenceLink.setTypeDefinitionReference(typeRef);
            else {
                ref = (getDocument().getContainer() == null ? null : getDocument().getContainer().getContainerReference());
                referenceLink.setTypeDefinitionReference(EPMSoftTypeServerUtilities.getDefaultTypeDefinitionReference(referenceLink.getClass(), ref));
            }
        }
        catch (WTPropertyVetoException e) {
            throw new EPMException(e);
        }
        // register in cache
        return createCacheDependencyLink(referenceLink);
    }

    /**
     * Gets dependency links.
     */
    public Map getDependencyLinks() {
        // Read-only view of all dependency links keyed by unique ND id, or null when none was
        // created.
        return dependencies == null ? null : Collections.unmodifiableMap(dependencies);
    }

    /**
     * Gets only member dependency links keyed by their uniqueNDId.
     */
    protected Map<String, CacheDependencyLink> getMemberDependencies() {
        // Returns null when no dependency exists, but an empty map when every dependency is a
        // non-member link; traceMemberLink navigates in both cases.
        if (dependencies == null) return null;
        Map<String, CacheDependencyLink> result = new HashMap<String, CacheDependencyLink>();
        Map.Entry entry;
        CacheDependencyLink cacheLink;
        for (Iterator i = dependencies.entrySet().iterator(); i.hasNext(); ) {
            entry = (Map.Entry) i.next();
            cacheLink = (CacheDependencyLink) entry.getValue();
            // The result keeps the unique ND id keys, which is why traceMemberLink can fetch an
            // EPMNDWCId link by its id directly.
            if (cacheLink.isMemberDependency()) result.put((String) entry.getKey(), cacheLink);
        }
        return result;
    }

    /**
     * Gets not deleted derived rep rules.
     */
    public Set getDerivedRepRules() {
        // Filters into a fresh set on each call; null only when no rule was ever created, empty
        // when all of them are deleted.
        if (derivedRepRules != null) {
            Set result = new HashSet();
            for (CacheDerivedRepRule rule : (HashSet<CacheDerivedRepRule>) derivedRepRules) {
                if (!rule.isDeleted()) result.add(rule);
            }
            return Collections.unmodifiableSet(result);
        }
        return null;
    }

    /**
     * Gets not deleted alternate representations.
     */
    protected Collection<CacheAlternateRepresentation> getAlternateRepresentations() {
        // Fresh filtered list on each call; null only when no representation was ever created.
        if (alternateRepresentations != null) {
            List<CacheAlternateRepresentation> result = new ArrayList<CacheAlternateRepresentation>();
            for (CacheAlternateRepresentation rep : alternateRepresentations) {
                if (!rep.isDeleted()) result.add(rep);
            }
            return Collections.unmodifiableList(result);
        }
        return null;
    }

    /**
     * Names of the soft attributes of this document's type; filled on first access.
     */
    private Set attributeDefinitionNames = null;

    /**
     * Computed once and then kept for the life of this wrapper, so a later type change on the
     * document is not reflected. A document without a type reference yields an empty set, which is
     * kept too.
     */
    public Set getAttributeNames()
        throws WTException {
        if (attributeDefinitionNames == null) {
            attributeDefinitionNames = new HashSet();
            TypeDefinitionReference typeRef = ((EPMDocument) getPersistableObject()).getTypeDefinitionReference();
            if (typeRef != null) {
                AttributeTypeIdentifier[] attributes = EPMSoftTypeServerUtilities.getSoftSchemaAttributes(typeRef);
                if (attributes != null) {
                    for (AttributeTypeIdentifier attribute : attributes) {
                        // The external hid of each soft attribute is the name
                        // isHasAttributeDefinition matches against.
                        attributeDefinitionNames.add(EPMSoftTypeServerUtilities.getExternalHid(attribute));
                    }
                }
            }
        }
        return attributeDefinitionNames;
    }

    public boolean isHasAttributeDefinition(String attributeName)
        throws WTException {
        // Loads the attribute names on first use, so this may query the type's soft schema.
        return getAttributeNames().contains(attributeName);
    }

    /**
     * Gets CacheDependencyLink for the given uniqueId.
     */
    public CacheDependencyLink getCacheDependencyLink(String uniqueId) {
        // Direct lookup by unique ND id; may return a link already marked for deletion.
        return dependencies == null ? null : (CacheDependencyLink) dependencies.get(uniqueId);
    }

    /**
     * Gets EPMDependencyLink for the given uniqueId.
     */
    public EPMDependencyLink getDependencyLink(String uniqueId) {
        CacheDependencyLink cacheLink = getCacheDependencyLink(uniqueId);
        return cacheLink == null ? null : cacheLink.getDependencyLink();
    }

    /**
     * Marks dependency link keyed by uniqueId for deleting.
     *
     * @see CacheObject#markForDeletion
     */
    public CacheDependencyLink removeDependencyLink(String uniqueId)
        throws WTException {
        CacheDependencyLink result = null;
        if (uniqueId != null) {
            result = getCacheDependencyLink(uniqueId);
            // Marks only; the link stays in dependencies until releaseChildObject removes it.
            if (result != null) result.markForDeletion();
        }
        return result;
    }

    /* -----------------------------------------------------------
       ---------------- Family table membership --------------------
       ------------------------------------------------------------ */
    /**
     * Returns true if this document is generic. If the family table was modified
     * during the upload, it is computed from the cached instances, contained in link
     * and family table cells; otherwise the document's flag is used.
     */
    public boolean isGeneric() {
        // With cached changes pending, a document is generic when it has instances, or when it has
        // a contained-in link but no generic of its own (the top of its family table). Failing
        // those, any family table cell defined here makes it generic.
        if (isFamilyTableMemberModified()) {
            boolean result = (instances != null && instances.size() > 0) ||
                (instance != null && instance.containedInLink != null && instance.generic == null);
            if (!result) {
                Map cells = getCacheFamilyTableCells();
                if (cells != null) {
                    EPMFamilyTableCell cell;
                    // Stops at the first cell defined here; a cell wrapper whose persistent cell
                    // is null does not count.
                    for (Iterator i = cells.values().iterator(); i.hasNext() && !result; ) {
                        cell = ((CacheFamilyTableCell) i.next()).getFamilyTableCell();
                        result = cell != null && cell.isDefinedHere();
                    }
                }
            }
            return result;
        }
        // Without pending changes, the stored flag of the document is the answer.
        return getDocument().isGeneric();
    }

    /**
     * Returns the live set, possibly null; once created it stays allocated and may be empty after
     * every instance was removed.
     */
    public Set getInstances() {
        return instances;
    }

    /**
     * Returns false for null or for an instance already present, following HashSet.add.
     */
    protected boolean addInstance(CacheDocument instanceDocument)
        throws WTException {
        if (instanceDocument != null) {
            if (instances == null) instances = new HashSet();
            return instances.add(instanceDocument);
        }
        return false;
    }

    protected boolean removeInstance(CacheDocument instanceDocument)
        throws WTException {
        if (instanceDocument != null && instances != null) {
            // isInstance and isGeneric below use cached state only if this generic is already
            // marked as modified; otherwise they read the stored document flags.
            boolean result = instances.remove(instanceDocument);
            // neither instance nor generic anymore - leave the family table
            if (!isInstance() && !isGeneric()) deleteFamilyTable();
            // Tracing names generic and instance by CAD name when a tracer is active.
            if (EPMUpload.tracer != null)
                EPMUpload.tracer.log("removeInstance: gen=" + getDocument().getCADName() +
                    ", ins=" + instanceDocument.getDocument().getCADName());
            return result;
        }
        return false;
    }

    public void markFamilyTableMemberAsModified()
        throws WTException {
        // Switches isGeneric and isInstance to cached state until clearFamilyTableMemberAsModified
        // is called.
        setStatus(STATUS_FT_MAMBER_MODIFIED);
    }

    public void clearFamilyTableMemberAsModified()
        throws WTException {
        clearStatus(STATUS_FT_MAMBER_MODIFIED);
    }

    public boolean isFamilyTableMemberModified() {
        return isStatusSet(STATUS_FT_MAMBER_MODIFIED);
    }

    public void extractFromFamilyTable()
        throws WTException {
        // The generic is captured before deleteGeneric clears it, so both sides can still be
        // marked as modified afterwards; deleteFamilyTable then drops this document's contained-in
        // link.
        if (EPMUpload.tracer != null) EPMUpload.tracer.log("extractFromFamilyTable:").shift();
        CacheDocument cacheGeneric = getCacheGeneric();
        deleteGeneric();
        markFamilyTableMemberAsModified();
        if (cacheGeneric != null) cacheGeneric.markFamilyTableMemberAsModified();
        deleteFamilyTable();
        if (EPMUpload.tracer != null) EPMUpload.tracer.back();
    }

    /**
     * Keeps the generic when its CAD name equals genericCadName; a null name with a generic
     * present always detaches. Nothing happens when there is no generic.
     */
    public void deleteGenericUnless(String genericCadName)
        throws WTException {
        if (EPMUpload.tracer != null)
            EPMUpload.tracer.log("deleteGenericUnless: genericCadName=" + genericCadName).shift();
        CacheDocument cacheGeneric = getCacheGeneric();
        if (cacheGeneric != null && !cacheGeneric.getDocument().getCADName().equals(genericCadName)) {
            deleteGeneric();
            markFamilyTableMemberAsModified();
            cacheGeneric.markFamilyTableMemberAsModified();
        }
        if (EPMUpload.tracer != null) EPMUpload.tracer.back();
    }

    /**
     * Example: with topGenericCadName "a.prt" and a top generic named "a.prt", membership is kept;
     * no family table or a different top generic calls deleteFamilyTable, which may itself keep
     * membership for a protected table name.
     */
    public void deleteFamilyTableUnless(String topGenericCadName)
        throws WTException {
        if (EPMUpload.tracer != null)
            EPMUpload.tracer.log("deleteFamilyTableUnless: topGenericCadName=" + topGenericCadName).shift();
        CacheDocument cacheTopGeneric = getCacheTopGeneric();
        if (cacheTopGeneric == null || !cacheTopGeneric.getDocument().getCADName().equals(topGenericCadName)) {
            deleteFamilyTable();
        }
        if (EPMUpload.tracer != null) EPMUpload.tracer.back();
    }

    /**
     * Applies both checks in order: first the direct generic, then the top generic of the family
     * table.
     */
    public void extractUnless(String genericCadName, String topGenericCadName)
        throws WTException {
        if (EPMUpload.tracer != null) EPMUpload.tracer.log("extractUnless:").shift();
        deleteGenericUnless(genericCadName);
        deleteFamilyTableUnless(topGenericCadName);
        if (EPMUpload.tracer != null) EPMUpload.tracer.back();
    }

    /**
     * Returns true if this document is an instance. If the family table was modified
     * during the upload, it is computed from the cached generic; otherwise the document's flag is used.
     */
    public boolean isInstance() {
        // With pending changes, being an instance means holding a generic; a variant link alone
        // does not count.
        if (isFamilyTableMemberModified()) return instance != null && instance.generic != null;
        return getDocument().isInstance();
    }

    private void checkInstance() {
        // Creates the Instance record lazily; every setter of instance state calls this first,
        // while readers treat a null record as having no membership.
        if (instance == null) instance = new Instance();
    }

    /* -----------------------------------------------------------
       ---------------- Variant link --------------------
       ------------------------------------------------------------ */
    /**
     * Variant link cache wrapper
     */
    public class CacheVariantLink extends CacheObject {
        public CacheVariantLink(CacheObjectOwner cacheDocument, EPMVariantLink variantLink)
            throws WTException {
            super(cacheDocument, variantLink);
        }

        public EPMVariantLink getVariantLink() {
            return (EPMVariantLink) getPersistableObject();
        }

        public void dump(PrintStream out, String prefix) {
            getVariantLink();
            out.println(prefix + toString());
        }
    }

    /**
     * For a link loaded as existing state: no previous generic is detached before it is set.
     */
    public CacheVariantLink initCacheVariantLink(EPMVariantLink variantLink)
        throws WTException {
        return createCacheVariantLink(variantLink, true);
    }

    /**
     * For a link created during the upload: any current generic is detached and its variant link
     * marked for deletion first.
     */
    public CacheVariantLink createCacheVariantLink(EPMVariantLink variantLink)
        throws WTException {
        return createCacheVariantLink(variantLink, false);
    }

    private CacheVariantLink createCacheVariantLink(EPMVariantLink variantLink, boolean init)
        throws WTException {
        CacheVariantLink result = null;
        if (variantLink != null) {
            result = new CacheVariantLink(this, variantLink);
            setGenericAndVariantLink(result, init);
        }
        return result;
    }

    private void setGenericAndVariantLink(CacheVariantLink cacheVariantLink, boolean init)
        throws WTException {
        EPMVariantLink variantLink = cacheVariantLink.getVariantLink();
        // Role B is the generic's master; the generic must already be cached under that master
        // reference.
        CacheDocument cacheGeneric =
            (CacheDocument) getCache().getCacheObjectByMasterReference(variantLink.getRoleBObjectRef());
        assert (cacheGeneric != null) :
            "No generic in cache.";
        checkInstance();
        // on initialization there is no previous generic to detach from
        if (!init) deleteGeneric();
        // The new link is stored only after deleteGeneric, which marks instance.variantLink for
        // deletion; in the other order the new link itself would be marked.
        instance.generic = cacheGeneric;
        // Keeps the generic's instances set in step with this document's generic pointer.
        cacheGeneric.addInstance(this);
        instance.variantLink = cacheVariantLink;
        cacheObject(cacheVariantLink);
    }

    public CacheVariantLink createNewVariantLink(CacheDocument generic)
        throws WTException {
        // Points this document at the generic's master, marks the link required, then replaces any
        // current generic through createCacheVariantLink.
        EPMVariantLink variantLink =
            EPMVariantLink.newEPMVariantLink(getDocument(), (EPMDocumentMaster) generic.getDocument().getMaster());
        try {
            variantLink.setRequired(true);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return createCacheVariantLink(variantLink);
    }

    public CacheVariantLink updateVariantLink(CacheDocument instanceDocument, CacheVariantLink cacheVariantLink,
                                              CacheDocument generic)
        throws WTException {
        return cacheVariantLink;
    }

    public void setGeneric(CacheDocument generic)
        throws WTException {
        // A new variant link is made only when the generic differs by equals, so repeating the
        // call with the same generic does nothing.
        if (instance == null || instance.generic == null || !instance.generic.equals(generic)) {
            createNewVariantLink(generic);
        }
    }

    public void deleteGeneric()
        throws WTException {
        // Marks the variant link for deletion, then removes this document from the generic's
        // instances, which may in turn take the generic out of its family table in removeInstance.
        if (instance != null) {
            if (instance.variantLink != null) instance.variantLink.markForDeletion();
            instance.variantLink = null;
            if (instance.generic != null) instance.generic.removeInstance(this);
            instance.generic = null;
        }
    }

    public void deleteGenericAndKeepVariantLink()
        throws WTException {
        // Same as deleteGeneric except the variant link is only forgotten here, not marked for
        // deletion.
        if (instance != null) {
            instance.variantLink = null;
            if (instance.generic != null) instance.generic.removeInstance(this);
            instance.generic = null;
        }
    }

    public CacheDocument getCacheGeneric() {
        return instance == null ? null : instance.generic;
    }

    public EPMDocument getGeneric() {
        // Null when there is no Instance record or no generic set.
        return instance == null ? null : instance.generic == null ? null : instance.generic.getDocument();
    }

    public CacheVariantLink getCacheVariantLink() {
        return instance == null ? null : instance.variantLink;
    }

    public EPMVariantLink getEPMVariantLink() {
        CacheVariantLink cacheVariantLink = getCacheVariantLink();
        // Unwraps the persistent variant link, passing null through.
        return cacheVariantLink == null ? null : cacheVariantLink.getVariantLink();
    }

    public CacheDocument getCacheTopGeneric() {
        // Delegates to the family table wrapper; null when this document belongs to no cached
        // family table.
        CacheFamilyTable cacheFamilyTable = getCacheFamilyTable();
        return cacheFamilyTable == null ? null : cacheFamilyTable.getTopGeneric();
    }

    /* -----------------------------------------------------------
       ---------------- Contained in link --------------------
       ------------------------------------------------------------ */
    /**
     * Contained in link cache wrapper
     */
    public class CacheContainedInLink extends CacheObject implements Cache.UndoCheckoutDependent {
        public CacheContainedInLink(CacheObjectOwner cacheDocument, EPMContainedIn containedIn)
            throws WTException {
            super(cacheDocument, containedIn);
        }

        public EPMContainedIn getContainedInLink() {
            return (EPMContainedIn) getPersistableObject();
        }

        public boolean isUndoCheckoutDeleted(WTCollection undoneObjects)
            throws WTException {
            // Reported as removed by an undo-checkout when its role A object id is among the
            // undone objects.
            return undoneObjects.contains(getContainedInLink().getRoleAObjectId());
        }

        public void dump(PrintStream out, String prefix) {
            EPMContainedIn containedIn = getContainedInLink();
            out.println(prefix + toString() + " {");
            // The nested line is indented with the prefix twice.
            out.println(prefix + prefix + "verifyStatus=(" + containedIn.getVerifyStatus() + ")");
            out.println(prefix + "}");
        }
    }

    public CacheContainedInLink createCacheContainedInLink(EPMContainedIn containedIn)
        throws WTException {
        CacheContainedInLink result = null;
        // A null link returns null without touching membership.
        if (containedIn != null) {
            result = new CacheContainedInLink(this, containedIn);
            setFamilyTableAndContainedInLink(result);
        }
        return result;
    }

    private void setFamilyTableAndContainedInLink(CacheContainedInLink cacheContainedInLink)
        throws WTException {
        EPMContainedIn containedIn = cacheContainedInLink.getContainedInLink();
        // Role B is the family table, which must already be cached under that reference.
        CacheFamilyTable cacheFamilyTable =
            (CacheFamilyTable) getCache().getCacheObjectByReference(containedIn.getRoleBObjectRef());
        assert (cacheFamilyTable != null) :
            "No family table in cache.";
        checkInstance();
        // Runs before the new link is stored, since it marks instance.containedInLink for
        // deletion; if it returns early for a protected table name, the assignment below still
        // replaces the old link in the Instance record.
        deleteFamilyTable();
        instance.containedInLink = cacheContainedInLink;
        cacheObject(cacheContainedInLink);
        instance.familyTable = cacheFamilyTable;
        // Keeps the table's member list in step with this document's familyTable pointer.
        cacheFamilyTable.addMember(this);
    }

    /**
     * Example: an identifier of "  " trims to empty, so the document's CAD name becomes the row
     * identifier. Verify status and lock flag are set before caching.
     */
    public CacheContainedInLink createNewContainedInLink(CacheFamilyTable familyTable, String identifier,
                                                         int verifyStatus, boolean locked)
        throws WTException {
        // CAD name is used when no identifier is given
        if (identifier == null || identifier.trim().length() == 0) identifier = getDocument().getCADName();
        // The contained object type is FAMILYINSTANCE in this method for every document, generic
        // or not.
        EPMContainedIn containedIn = EPMContainedIn.newEPMContainedIn(getDocument(), familyTable.getFamilyTable(),
            identifier, EPMContainedObjectType.toEPMContainedObjectType("FAMILYINSTANCE"));
        try {
            containedIn.setVerifyStatus(verifyStatus);
            containedIn.setLocked(locked);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return createCacheContainedInLink(containedIn);
    }

    /**
     * Updates the existing link in place and marks the link and the given member as modified only
     * for a field whose value differs, so identical values leave modification status untouched.
     * The default identifier comes from this document's CAD name.
     */
    public CacheContainedInLink updateContainedInLink(CacheDocument member, CacheContainedInLink cacheContainedInLink,
                                                      CacheFamilyTable familyTable, String identifier,
                                                      int verifyStatus, boolean locked)
        throws WTException {
        // CAD name is used when no identifier is given
        if (identifier == null || identifier.trim().length() == 0) identifier = getDocument().getCADName();
        EPMContainedIn containedIn = cacheContainedInLink.getContainedInLink();
        try {
            if (!EPMUpload.equal(containedIn.getIdentifier(), identifier)) {
                containedIn.setIdentifier(identifier);
                cacheContainedInLink.markAsModified();
                member.markFamilyTableMemberAsModified();
            }
            if (containedIn.getVerifyStatus() != verifyStatus) {
                containedIn.setVerifyStatus(verifyStatus);
                cacheContainedInLink.markAsModified();
                member.markFamilyTableMemberAsModified();
            }
            if (containedIn.isLocked() != locked) {
                containedIn.setLocked(locked);
                cacheContainedInLink.markAsModified();
                member.markFamilyTableMemberAsModified();
            }
            return cacheContainedInLink;
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public void deleteFamilyTable()
        throws WTException {
        // Returns early, leaving all membership untouched, when the cache flags the current
        // table's name as not to be updated.
        if (getFamilyTable() != null && getCache().isFtNameNotToBeUpdated(getFamilyTable().getName())) return;
        // Otherwise marks the contained-in link for deletion and removes this document from the
        // table's members; family table cells are left as they are.
        if (instance != null) {
            if (instance.containedInLink != null) instance.containedInLink.markForDeletion();
            instance.containedInLink = null;
            if (instance.familyTable != null) instance.familyTable.removeMember(this);
            instance.familyTable = null;
        }
    }

    public CacheFamilyTable getCacheFamilyTable() {
        // Null when there is no Instance record or the document belongs to no family table.
        return instance == null ? null : instance.familyTable;
    }

    public EPMFamilyTable getFamilyTable() {
        return instance == null ? null : instance.familyTable == null ? null : instance.familyTable.getFamilyTable();
    }

    public CacheContainedInLink getCacheContainedInLink() {
        return instance == null ? null : instance.containedInLink;
    }

    public EPMContainedIn getEPMContainedInLink() {
        CacheContainedInLink cacheContainedInLink = getCacheContainedInLink();
        // Unwraps the persistent contained-in link, passing null through.
        return cacheContainedInLink == null ? null : cacheContainedInLink.getContainedInLink();
    }

    /* -----------------------------------------------------------
       ---------------- Family table cells --------------------
       ------------------------------------------------------------ */
    /**
     * Family table cell cache wrapper
     */
    public class CacheFamilyTableCell extends CacheObject {
        public CacheFamilyTableCell(CacheObjectOwner cacheDocument, EPMFamilyTableCell cell)
            throws WTException {
            super(cacheDocument, cell);
        }

        public EPMFamilyTableCell getFamilyTableCell() {
            return (EPMFamilyTableCell) getPersistableObject();
        }

        /**
         * Gets column name as display name.
         */
        protected String getDisplayName() {
            // The column name serves as display name, or null when the cell has no column.
            EPMFamilyTableColumn column = getFamilyTableCell().getColumn();
            return column == null ? null : column.getName();
        }

        public void dump(PrintStream out, String prefix)
            throws WTException {
            EPMFamilyTableCell cell = getFamilyTableCell();
            EPMFamilyTableColumn column = cell.getColumn();
            String columnName = column == null ? null : column.getName();
            Object value = null;
            // A parameter column shows the document's parameter value of that name; a feature
            // column shows whether a feature value of that name exists.
            if (column instanceof EPMFamilyTableParameter) value = CacheDocument.this.getParameterValue(columnName);
            else if (column instanceof EPMFamilyTableFeature)
                value = new Boolean(CacheDocument.this.getFeatureValue(columnName) != null);
            out.println(prefix + toString() + " {");
            out.println(prefix + prefix + "value=(" + value + "), " +
                "isInherited=(" + cell.isInherited() + "), " +
                "isDefinedHere=(" + cell.isDefinedHere() + "), " +
                "column=(" + (column == null ? "" : column.getName() + "/") + CacheId.create(cell.getColumn()) + ")");
            out.println(prefix + "}");
        }
    }

    public CacheFamilyTableCell createCacheFamilyTableCell(String name, EPMFamilyTableCell cell)
        throws WTException {
        CacheFamilyTableCell result = null;
        // A null name returns null and caches nothing.
        if (name != null) {
            result = new CacheFamilyTableCell(this, cell);
            setFamilyTableCell(name, result);
        }
        return result;
    }

    private void setFamilyTableCell(String name, CacheFamilyTableCell cacheCell)
        throws WTException {
        // Cells live in the Instance record, so it is created here if this is the document's first
        // instance-side state.
        checkInstance();
        cacheObject(cacheCell);
        if (instance.familyTableCellsByName == null) instance.familyTableCellsByName = new HashMap();
        // Keyed by name; a repeated name overwrites the entry without marking the earlier cell for
        // deletion.
        instance.familyTableCellsByName.put(name, cacheCell);
    }

    public CacheFamilyTableCell createNewFamilyTableCell(String name, boolean inherited, boolean definedHere,
                                                         EPMFamilyTableColumn column)
        throws WTException {
        CacheContainedInLink cacheContainedInLink = getCacheContainedInLink();
        // A cell hangs off the contained-in link, so this throws when the document has no family
        // table row.
        if (cacheContainedInLink == null) {
            throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "70", new Object[0]));
        }
        return createCacheFamilyTableCell(name,
            EPMFamilyTableCell.newEPMFamilyTableCell(inherited, definedHere, column,
                cacheContainedInLink.getContainedInLink()));
    }

    public CacheFamilyTableCell createNewFamilyTableDependencyCell(String name, boolean inherited, boolean definedHere,
                                                                   EPMFamilyTableColumn column)
        throws WTException {
        // Same requirement as createNewFamilyTableCell; only the cell class differs.
        CacheContainedInLink cacheContainedInLink = getCacheContainedInLink();
        if (cacheContainedInLink == null) {
            throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "70", new Object[0]));
        }
        return createCacheFamilyTableCell(name,
            EPMFamilyTableCellDependency.newEPMFamilyTableCellDependency(inherited, definedHere, column,
                cacheContainedInLink.getContainedInLink()));
    }

    public Map getCacheFamilyTableCells() {
        // Read-only view or null when there is no Instance record or no cell.
        return instance != null && instance.familyTableCellsByName != null ?
            Collections.unmodifiableMap(instance.familyTableCellsByName) : null;
    }

    public CacheFamilyTableCell getCacheFamilyTableCell(String name) {
        if (instance != null && instance.familyTableCellsByName != null)
            return (CacheFamilyTableCell) instance.familyTableCellsByName.get(name);
        return null;
    }

    public EPMFamilyTableCell getFamilyTableCell(String name) {
        CacheFamilyTableCell cacheCell = getCacheFamilyTableCell(name);
        return cacheCell == null ? null : cacheCell.getFamilyTableCell();
    }

    /**
     * Marks family table cell keyed by name for deleting.
     *
     * @see CacheObject#markForDeletion
     */
    public CacheFamilyTableCell removeFamilyTableCell(String name)
        throws WTException {
        // Marks only; the cell stays in the name map until released.
        CacheFamilyTableCell result = null;
        if (name != null) {
            result = getCacheFamilyTableCell(name);
            if (result != null) result.markForDeletion();
        }
        return result;
    }

    /* -----------------------------------------------------------
       ---------------- Parameter values --------------------
       ------------------------------------------------------------ */
    /**
     * Parameter value cache wrapper
     */
    public class CacheParameterValue extends CacheObject {
        public CacheParameterValue(CacheObjectOwner cacheDocument, EPMParameterValue value)
            throws WTException {
            super(cacheDocument, value);
        }

        public EPMParameterValue getParameterValue() {
            return (EPMParameterValue) getPersistableObject();
        }

        protected String getDisplayName() {
            // The parameter name serves as display name.
            return getParameterValue().getName();
        }
    }

    public CacheParameterValue createCacheParameterValue(EPMParameterValue value)
        throws WTException {
        // The value must not be null, since its name is read here.
        String name = value.getName();
        // The name keys parameterValues, so the assert guards against a null key.
        assert (name != null) :
            "Parameter value name is null";
        CacheParameterValue result = new CacheParameterValue(this, value);
        setParameterValue(name, result);
        return result;
    }

    private void setParameterValue(String name, CacheParameterValue cacheValue)
        throws WTException {
        // Overwrites any earlier wrapper with the same name without marking it for deletion.
        cacheObject(cacheValue);
        if (parameterValues == null) parameterValues = new HashMap();
        parameterValues.put(name, cacheValue);
    }

    public CacheParameterValue createNewParameterValue(String name, Object value)
        throws WTException {
        EPMParameterValue parameterValue = EPMParameterValue.newEPMParameterValue(name, value);
        try {
            // The new value's container is this document, so it belongs to this document's row of
            // the family table.
            parameterValue.setContainer(getDocument());
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return createCacheParameterValue(parameterValue);
    }

    public Map getCacheParameterValues() {
        return parameterValues == null ? null : Collections.unmodifiableMap(parameterValues);
    }

    public CacheParameterValue getCacheParameterValue(String name) {
        // Direct lookup by parameter name; may return a wrapper already marked for deletion.
        return parameterValues == null ? null : (CacheParameterValue) parameterValues.get(name);
    }

    public EPMParameterValue getParameterValue(String name) {
        CacheParameterValue cacheValue = getCacheParameterValue(name);
        return cacheValue == null ? null : cacheValue.getParameterValue();
    }

    /**
     * Marks parameter value keyed by name for deleting.
     *
     * @see CacheObject#markForDeletion
     */
    public CacheParameterValue removeParameterValue(String name)
        throws WTException {
        // Marks only; the wrapper stays in parameterValues until releaseChildObject removes it.
        CacheParameterValue result = null;
        if (name != null) {
            result = getCacheParameterValue(name);
            if (result != null) result.markForDeletion();
        }
        return result;
    }

    /* -----------------------------------------------------------
       ---------------- Feature values --------------------
       ------------------------------------------------------------ */
    /**
     * Feature value cache wrapper
     */
    public class CacheFeatureValue extends CacheObject {
        public CacheFeatureValue(CacheObjectOwner cacheDocument, EPMFeatureValue value)
            throws WTException {
            super(cacheDocument, value);
        }

        public EPMFeatureValue getFeatureValue() {
            return (EPMFeatureValue) getPersistableObject();
        }

        protected String getDisplayName() {
            // The feature name serves as display name.
            return getFeatureValue().getName();
        }
    }

    public CacheFeatureValue createCacheFeatureValue(EPMFeatureValue value)
        throws WTException {
        // The value must not be null, since its name is read here.
        String name = value.getName();
        assert (name != null) :
            "Feature value name is null";
        CacheFeatureValue result = new CacheFeatureValue(this, value);
        setFeatureValue(name, result);
        return result;
    }

    private void setFeatureValue(String name, CacheFeatureValue cacheValue)
        throws WTException {
        // Overwrites any earlier wrapper with the same name without marking it for deletion.
        cacheObject(cacheValue);
        if (featureValues == null) featureValues = new HashMap();
        featureValues.put(name, cacheValue);
    }

    public CacheFeatureValue createNewFeatureValue(String name, Object value)
        throws WTException {
        EPMFeatureValue featureValue = EPMFeatureValue.newEPMFeatureValue(name, value);
        try {
            // The new value's container is this document.
            featureValue.setContainer(getDocument());
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return createCacheFeatureValue(featureValue);
    }

    public Map getCacheFeatureValues() {
        return featureValues == null ? null : Collections.unmodifiableMap(featureValues);
    }

    public CacheFeatureValue getCacheFeatureValue(String name) {
        return featureValues == null ? null : (CacheFeatureValue) featureValues.get(name);
    }

    public EPMFeatureValue getFeatureValue(String name) {
        CacheFeatureValue cacheValue = getCacheFeatureValue(name);
        return cacheValue == null ? null : cacheValue.getFeatureValue();
    }

    /**
     * Marks feature value keyed by name for deleting.
     *
     * @see CacheObject#markForDeletion
     */
    public CacheFeatureValue removeFeatureValue(String name)
        throws WTException {
        // Marks only; the wrapper stays in featureValues until released.
        CacheFeatureValue result = null;
        if (name != null) {
            result = getCacheFeatureValue(name);
            if (result != null) result.markForDeletion();
        }
        return result;
    }

    /**
     * Copies the computed generic/instance state to the document's flags.
     */
    public void updateFamilyTableStatusFlag()
        throws WTException {
        // Writes back only flags that differ, so an unchanged document is not marked modified.
        boolean genericFlag = isGeneric();
        EPMDocument document = getDocument();
        if (genericFlag != document.isGeneric()) {
            try {
                document.setGeneric(genericFlag);
                markAsModified();
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }
        boolean instanceFlag = isInstance();
        if (instanceFlag != document.isInstance()) {
            try {
                document.setInstance(instanceFlag);
                // Setting the instance flag uses plain markAsModified, clearing it passes a
                // message key instead.
                if (instanceFlag) markAsModified();
                else markAsModified("22");
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }
    }

    public void prepareDeleting()
        throws WTException {
        // A document about to be deleted first leaves its family table: it detaches from its
        // generic, marks both as modified and drops its contained-in link.
        extractFromFamilyTable();
    }

    public void prepareCreating()
        throws WTException {
    }

    public void prepareUpdating()
        throws WTException {
    }

    /* -----------------------------------------------------------
       ---------------- Parameter maps --------------------
       ------------------------------------------------------------ */
    /**
     * Parameter map cache wrapper
     */
    public class CacheParameterMap extends CacheObject {
        public CacheParameterMap(CacheObjectOwner owner, EPMParameterMap parameterMap)
            throws WTException {
            super(owner, parameterMap);
        }

        public EPMParameterMap getParameterMap() {
            return (EPMParameterMap) getPersistableObject();
        }

        public void dump(PrintStream out, String prefix) {
            EPMParameterMap parameterMap = getParameterMap();
            // Shows the parameter name after CacheObject's text.
            out.println(prefix + toString() +
                ", " + "parameterName=(" + parameterMap.getParameterName() + ")");
        }
    }

    public CacheParameterMap createCacheParameterMap(EPMParameterMap parameterMap)
        throws WTException {
        CacheParameterMap result = null;
        if (parameterMap != null) {
            String parameterName = parameterMap.getParameterName();
            assert (parameterName != null) :
                "Parameter Name is null";
            // Document-level maps are kept apart from those on dependency links; a repeated name
            // overwrites the entry without marking the earlier wrapper.
            result = new CacheParameterMap(getCache(), parameterMap);
            // bring it to cache
            cacheObject(result);
            // and memorize its id
            if (paramNameMaps == null) paramNameMaps = new HashMap();
            paramNameMaps.put(parameterMap.getParameterName(), result);
        }
        return result;
    }

    public CacheParameterMap createNewParameterMap(String paramName, AttributeDefDefaultView definition)
        throws WTException {
        // The new map is held by this document through its IBAHolderReference.
        return createCacheParameterMap(EPMParameterMap.newEPMParameterMap(
            IBAHolderReference.newIBAHolderReference(getDocument()),
            IBADefinitionObjectsFactory.newAttributeDefinitionReference(definition),
            paramName));
    }

    /**
     * Gets Parameter Name maps.
     */
    public Map getParameterNameMaps() {
        return paramNameMaps == null ? null : Collections.unmodifiableMap(paramNameMaps);
    }

    /**
     * Gets CacheParameterMap for the given parameter Name.
     */
    public CacheParameterMap getCacheParameterMap(String paramName) {
        // Direct lookup by parameter name; may return a wrapper already marked for deletion.
        return paramNameMaps == null ? null : (CacheParameterMap) paramNameMaps.get(paramName);
    }

    /**
     * Gets EPMParameterMap for the given parameter name.
     */
    public EPMParameterMap getParameterMap(String paramName) {
        CacheParameterMap cacheParameterMap = getCacheParameterMap(paramName);
        return cacheParameterMap == null ? null : cacheParameterMap.getParameterMap();
    }

    /**
     * Marks parameterMap keyed by parameter name for deleting.
     *
     * @see CacheObject#markForDeletion
     */
    public CacheParameterMap removeParameterMap(String paramName)
        throws WTException {
        CacheParameterMap result = null;
        if (paramName != null) {
            result = getCacheParameterMap(paramName);
            // Marks only; the name stays in paramNameMaps until releaseChildObject removes it.
            if (result != null) result.markForDeletion();
        }
        return result;
    }

    /* -----------------------------------------------------------
       ---------------- Parameter unit infos --------------------
       ------------------------------------------------------------ */
    /**
     * Parameter unit info cache wrapper
     */
    public class CacheParameterUnitInfo extends CacheObject {
        public CacheParameterUnitInfo(CacheObjectOwner owner, EPMParameterUnitInfo unitInfo)
            throws WTException {
            super(owner, unitInfo);
        }

        public EPMParameterUnitInfo getParameterUnitInfo() {
            return (EPMParameterUnitInfo) getPersistableObject();
        }

        public void dump(PrintStream out, String prefix) {
            EPMParameterUnitInfo unitInfo = getParameterUnitInfo();
            // Prints holder, definition, base unit, unit system, offset and scale factor of the
            // info.
            out.println(prefix + toString() +
                ", " + "ibaHolderReference=(" + unitInfo.getIBAHolderReference() + "), " +
                "attributeReference=(" + unitInfo.getDefinitionReference() + "), " +
                "baseUnitSymbol=(" + unitInfo.getBaseUnitSymbol() + "), " +
                "unitSystem=(" + unitInfo.getUnitSystem() + "), " +
                "offset=(" + unitInfo.getOffset() + "), " +
                "scaleFactor=(" + unitInfo.getScaleFactor() + ")");
        }
    }

    public CacheParameterUnitInfo createCacheParameterUnitInfo(EPMParameterUnitInfo unitInfo)
        throws WTException {
        CacheParameterUnitInfo result = null;
        if (unitInfo != null) {
            AttributeDefinitionReference attributeDefinitionReference = unitInfo.getDefinitionReference();
            assert (attributeDefinitionReference != null) :
                "AttributeDefinitionReference is null";
            // The cache owns the wrapper; the document indexes it by the ObjectIdentifier of its
            // attribute definition, overwriting any earlier entry unmarked.
            result =
                new CacheParameterUnitInfo(getCache(), unitInfo);
            // bring it to cache
            cacheObject(result);
            // and memorize its id
            if (parameterUnitInfos == null) parameterUnitInfos = new HashMap<ObjectIdentifier, CacheParameterUnitInfo>();
            parameterUnitInfos.put(attributeDefinitionReference.getObjectId(), result);
        }
        return result;
    }

    public CacheParameterUnitInfo createNewParameterUnitInfo(AttributeDefDefaultView definition,
                                                             String baseUnitSymbol, EPMNDParameterUnitInfo unitInfo)
        throws WTException {
        CacheParameterUnitInfo result = null;
        if (definition != null && baseUnitSymbol != null && unitInfo != null) {
            // Built only when definition, base unit symbol and incoming info are all present; the
            // document is the holder.
            result = createCacheParameterUnitInfo(EPMParameterUnitInfo.newEPMParameterUnitInfo(
                IBAHolderReference.newIBAHolderReference(getDocument()),
                IBADefinitionObjectsFactory.newAttributeDefinitionReference(definition),
                baseUnitSymbol, unitInfo.getScaleFactor(), unitInfo.getOffset(),
                unitInfo.getUnitSystem(), unitInfo.getNotation()));
        }
        return result;
    }

    public Map<ObjectIdentifier, CacheParameterUnitInfo> getParameterUnitInfos() {
        return parameterUnitInfos == null ? null : Collections.unmodifiableMap(parameterUnitInfos);
    }

    /**
     * Gets CacheParameterUnitInfo for the given AttributeDefinitionReference identifier.
     */
    public CacheParameterUnitInfo getCacheParameterUnitInfo(ObjectIdentifier attributeDefinitionId) {
        return parameterUnitInfos == null ? null : parameterUnitInfos.get(attributeDefinitionId);
    }

    /**
     * Gets EPMParameterUnitInfo for the given AttributeDefinitionReference identifier.
     */
    public EPMParameterUnitInfo getParameterUnitInfo(ObjectIdentifier attributeDefinitionId) {
        CacheParameterUnitInfo cacheParameterUnitInfo =
            getCacheParameterUnitInfo(attributeDefinitionId);
        return cacheParameterUnitInfo == null ? null :
            cacheParameterUnitInfo.getParameterUnitInfo();
    }

    /**
     * Marks parameter unit info keyed by attribute definition for deleting.
     *
     * @see CacheObject#markForDeletion
     */
    public CacheParameterUnitInfo removeParameterUnitInfo(ObjectIdentifier attributeDefinitionId)
        throws WTException {
        CacheParameterUnitInfo result = null;
        if (attributeDefinitionId != null) {
            result = getCacheParameterUnitInfo(attributeDefinitionId);
            // Marks only; the entry stays in parameterUnitInfos.
            if (result != null) result.markForDeletion();
        }
        return result;
    }

    /* ---------------------------------------------------
       --------------   CacheDerivedRepRule  ------------
       --------------------------------------------------- */
    /**
     * Cache wrapper for EPMDerivedRepRule.
     */
    public class CacheDerivedRepRule extends CacheObject {
        public CacheDerivedRepRule(CacheObjectOwner cacheDocument, EPMDerivedRepRule drr)
            throws WTException {
            super(cacheDocument, drr);
        }

        public EPMDerivedRepRule getDerivedRepRule() {
            return (EPMDerivedRepRule) getPersistableObject();
        }

        public String toString() {
            EPMDerivedRepRule rule = getDerivedRepRule();
            // Shows the rule's unique id, its build source and its build target.
            return super.toString() +
                ", " + "uniqueId=(" + rule.getUniqueID() + "), " +
                "original=(" + rule.getBuildSource() + "), " +
                "representation=(" + rule.getBuildTarget() + ")";
        }

        public void dump(PrintStream out, String prefix) {
            out.println(prefix + toString());
        }

    }


    /* ---------------------------------------------------
       --------------   CacheAnnotation  ------------
       --------------------------------------------------- */


    public class CacheAnnotation
        extends CacheObject {
        /**
         * Data wrapper from the latest create call; each call replaces it without marking the
         * earlier one.
         */
        CacheAnnotationData annotationData = null;

        public CacheAnnotation(CacheObjectOwner cacheDepLink, EPMStructureAnnotation annotation)
            throws WTException {
            super(cacheDepLink, annotation);
        }

        public EPMStructureAnnotation getEPMStructureAnnotation() {
            return (EPMStructureAnnotation) getPersistableObject();
        }

        public void dump(PrintStream out, String prefix) {
            EPMStructureAnnotation epmAnnotation = getEPMStructureAnnotation();
            out.println(prefix + toString() +
                ", " + "Annotation =(" + epmAnnotation.getAnnotationType() + ")" +
                "     Annotation Seq =(" + epmAnnotation.getAnnotationSeq() + ")" +
                "     Annotation Data = (" + epmAnnotation.getData() + ")");
        }

        public CacheAnnotationData createCacheAnnotationData(EPMStructureAnnotationData data)
            throws WTException {
            // The wrapper is owned by this annotation and cached, but the data is not attached to
            // the persistent annotation here; setAnnotationData does that.
            annotationData = new CacheAnnotationData(this, data);
            // bring it to cache
            cacheObject(annotationData);
            return annotationData;
        }

        public CacheAnnotationData createNewAnnotationAddMatchingData(String sourceInterface,
                                                                      String targetInterface)
            throws WTException {

            // Builds add-matching data from source and target interface names; veto failures
            // become WTException.
            EPMStructAnnotationAddMatchingData addMatchingData = EPMStructAnnotationAddMatchingData.newEPMStructAnnotationAddMatchingData();
            try {
                addMatchingData.setSourceInterface(sourceInterface);
                addMatchingData.setTargetInterface(targetInterface);
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            return createCacheAnnotationData(addMatchingData);

        }


        public void setAnnotationData(EPMStructureAnnotationData epmAnnotationData)
            throws WTException {
            try {
                // Attaches the data to the persistent annotation without caching a wrapper for it.
                getEPMStructureAnnotation().setData(epmAnnotationData);
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }

        public CacheAnnotationData createNewAnnotationReplaceData(CacheDocument newReplaceBy,
                                                                  CacheDocument newReplaceUsing)
            throws WTException {

            // The replace-by document is required and the replace-using document optional; both
            // are stored as their masters.
            EPMStructAnnotationReplaceData replaceData = EPMStructAnnotationReplaceData.newEPMStructAnnotationReplaceData();
            assert (newReplaceBy != null) :
                "Replace by is null";
            try {
                replaceData.setReplaceBy((EPMDocumentMaster) newReplaceBy.getDocument().getMaster());
                if (newReplaceUsing != null) {
                    replaceData.setReplaceUsing((EPMDocumentMaster) newReplaceUsing.getDocument().getMaster());
                }

            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            return createCacheAnnotationData(replaceData);

        }

        public CacheAnnotationData getCacheAnnotationData() {
            return annotationData == null ? null : annotationData;
        }

        public EPMStructureAnnotationData getEPMStructureAnnotationData() {
            return annotationData == null ? null : annotationData.getEPMStructureAnnotationData();

        }
    }

    /* ---------------------------------------------------
       --------------   CacheAnnotationData  ------------
       --------------------------------------------------- */

    public class CacheAnnotationData extends CacheObject {
        public CacheAnnotationData(CacheObjectOwner annotation, EPMStructureAnnotationData data)
            throws WTException {
            super(annotation, data);
        }

        public EPMStructureAnnotationData getEPMStructureAnnotationData() {
            return (EPMStructureAnnotationData) getPersistableObject();
        }

        public void dump(PrintStream out, String prefix) {
            EPMStructureAnnotationData epmData = getEPMStructureAnnotationData();
            out.println(prefix + toString() +
                ", " + "AnnotationData =(" + epmData + ")");
        }
    }

    /* ---------------------------------------------------
    --------------   CacheChoiceMappableChoiceLink  ------------
    --------------------------------------------------- */
    protected class CacheChoiceMappableChoiceLink extends CacheObject {
        public CacheChoiceMappableChoiceLink(CacheObjectOwner dependencyLink, ChoiceMappableChoiceLink choiceLink)
            throws WTException {
            super(dependencyLink, choiceLink);
        }

        public ChoiceMappableChoiceLink getChoiceMappableChoiceLink() {
            return (ChoiceMappableChoiceLink) getPersistableObject();
        }

        public String toString() {
            ChoiceMappableChoiceLink choiceLink = getChoiceMappableChoiceLink();
            // Shows the persistent link and its exclude flag.
            return super.toString() +
                ", " + "link=(" + choiceLink + "), " +
                "isExclude=(" + choiceLink.isExclude() + ") ";
        }

        public void dump(PrintStream out, String prefix) {
            out.println(prefix + toString());
        }

    }

    /* ---------------------------------------------------
    --------------   CacheAlternateRepresentation ------------
    --------------------------------------------------- */
    protected class CacheAlternateRepresentation extends CacheObject {

        // alternate rep info (pointer to the master alt document et al)
        private CacheAlternateRepContainerLink cacheLink = null;

        // the design assemly associated with the master alt
        private CacheDocument designAssy = null;
        // definition rules mapped by their order
        private Map<Integer, CacheDefinitionRule> order2CacheDefinitionRule = new HashMap<Integer, CacheDefinitionRule>();
        // result rules keyed by their uniqueNDID path
        private Map<String, CacheResultRule> path2CacheResultRule = new HashMap<String, CacheResultRule>();
        // mapping between the uniqueNDID path to rule with the pathInfo object that was used to trace it
        private Map<String, ResultRulePathInfo> uniqueNDIDPath2pathInfo = new HashMap<String, ResultRulePathInfo>();
        // substitute-by-envelope result rules mapped to the uniqueNDID path of the substituting component
        private Map<EPMResultRule, String> substituteRule2SubstiPathMap = null;

        /**
         * Rule maps are created with the wrapper, while the substitute map is created on demand.
         */
        protected CacheAlternateRepresentation(CacheObjectOwner document, AlternateRepresentation rep)
            throws WTException {
            super(document, rep);
        }

        protected AlternateRepresentation getAlternateRepresentation() {
            return (AlternateRepresentation) getPersistableObject();
        }

        public void dump(PrintStream out, String prefix)
            throws WTException {
            AlternateRepresentation rep = getAlternateRepresentation();
            // Prints the container link, then definition rules, then result rules, each one
            // nesting level deeper.
            out.println(prefix + toString() + ", " + "AlternateRepresentation = (" + rep + ")");
            if (cacheLink != null) {
                cacheLink.dump(out, prefix + prefix);
            }
            if (order2CacheDefinitionRule != null) {
                out.println(prefix + prefix + "definitionRules {");
                for (CacheObject ccobj : order2CacheDefinitionRule.values())
                    ccobj.dump(out, prefix + prefix + prefix);
                out.println(prefix + prefix + "}");
            }
            if (path2CacheResultRule != null) {
                out.println(prefix + prefix + "resultRules {");
                for (CacheObject ccobj : path2CacheResultRule.values())
                    ccobj.dump(out, prefix + prefix + prefix);
                out.println(prefix + prefix + "}");
            }
        }

        protected CacheAlternateRepContainerLink getCacheAlternateRepContainerLink() {
            return cacheLink;
        }

        protected Map<Integer, CacheDefinitionRule> getCacheDefinitionRulesMap() {
            return order2CacheDefinitionRule;
        }

        protected CacheResultRule getRuleByPath(String path) {
            if (path2CacheResultRule == null) return null;
            // A rule marked for deletion is reported as absent.
            CacheResultRule cached = path2CacheResultRule.get(path);
            if (cached == null || cached.isMarkedForDeletion())
                return null;
            else
                return cached;
        }

        protected Map<EPMResultRule, String> getSubstituteRule2SubstiPathMap() {
            // Created on demand, so callers always get a map; createNewResultRules sets the field
            // to null at its start, so a map obtained before that call is not the one it fills.
            if (substituteRule2SubstiPathMap == null)
                substituteRule2SubstiPathMap = new HashMap<EPMResultRule, String>();
            return substituteRule2SubstiPathMap;
        }

        private CacheAlternateRepContainerLink createNewAlternateRepContainerLink(AlternateRepContainer masterAlt)
            throws WTException {
            // Links this representation to its container; called once, from
            // createNewAlternateRepresentation.
            return createCacheAlternateRepContainerLink(AlternateRepContainerLink.newAlternateRepContainerLink(masterAlt, getAlternateRepresentation()));
        }

        protected CacheAlternateRepContainerLink createCacheAlternateRepContainerLink(AlternateRepContainerLink link)
            throws WTException {
            // Replaces cacheLink without marking the earlier one; a null link returns whatever
            // link is already held.
            if (link != null) {
                cacheLink = new CacheAlternateRepContainerLink(this, link);
                // bring it to cache
                cacheObject(cacheLink);
            }
            return cacheLink;
        }

        protected Collection<CacheDefinitionRule> createNewDefinitionRules(Map<String, EPMResultRule> resultRules)
            throws WTException {
            // Turns defined result rules into definition rules ordered 1, 2, 3 and so on in the
            // path-depth order of getSortedRules, so shallower scopes get lower orders. Null or
            // empty input returns null.
            if (resultRules != null && resultRules.size() > 0) {
                Collection epmRules = new ArrayList();
                EPMDefinitionRule epmDefRule = null;
                Map<String, List<EPMDefinitionRule>> scopePath2ListOfDefRules = new HashMap<String, List<EPMDefinitionRule>>();
                try {

                    int order = 1;
                    String uniqueNDIDPath = null;

                    if (EPMUpload.tracer != null)
                        EPMUpload.tracer.log("Creating definition rule from result rules");

                    for (Map.Entry entry : getSortedRules(resultRules).entrySet()) {
                        EPMResultRule result = (EPMResultRule) entry.getValue();
                        uniqueNDIDPath = (String) entry.getKey();
                        if (EPMUpload.tracer != null) {
                            EPMUpload.tracer.log("uniqueNDIDPath: " + uniqueNDIDPath);
                            EPMUpload.tracer.log("ActionType: " + result.getActionType() + "\n" +
                                "repType: " + result.getRepresentationType() + "\n" +
                                "order: " + order);
                        }
                        // Example: key "A|B|C" becomes the scope {"A","B","C"}; the pipe is
                        // escaped because split takes a regular expression. A null key gives a
                        // null scope.
                        String[] scopePath = (uniqueNDIDPath != null ? uniqueNDIDPath.split("\\|") : null);
                        // Level is -1 and statement null for every rule made here.
                        epmDefRule = (EPMDefinitionRule.newEPMDefinitionRule(result.getActionType(),
                            result.getRepresentationType(),
                            scopePath,
                            -1,
                            null,
                            order));
                        // Substitute-by-envelope rules are grouped by the scope path of their
                        // substituting component, recorded in createNewResultRules, so they can
                        // reference that component's definition rule once all rules exist.
                        if (epmDefRule.getActionType() == EPMRuleActionType.toEPMRuleActionType("SUBSTITUTE_BY_ENVELOPE") &&
                            epmDefRule.getRepresentationType() == EPMRepRuleType.toEPMRepRuleType("SUBSTITUTE_BY_ENVELOPE")) {
                            String substituteRuleScopePath = substituteRule2SubstiPathMap.get(result);
                            if (scopePath2ListOfDefRules.get(substituteRuleScopePath) == null) {
                                scopePath2ListOfDefRules.put(substituteRuleScopePath, new ArrayList<EPMDefinitionRule>());
                            }
                            // we will set references later
                            scopePath2ListOfDefRules.get(substituteRuleScopePath).add(epmDefRule);
                        } else {
                            // Other rules copy substitute rep info and, when present, the
                            // substitute ND id straight from the result rule.
                            epmDefRule.setSubstituteRepInfo(result.getSubstituteRepInfo());
                            String substituteNDId = result.getSubstituteNDId();
                            if (substituteNDId != null) {
                                epmDefRule.setSubstituteNdID(substituteNDId);
                            }
                        }
                        // Every definition rule points at the same representation reference as its
                        // result rule.
                        epmDefRule.setRepresentationReference(result.getRepresentationReference());
                        epmRules.add(epmDefRule);
                        order = order + 1;
                    }
                    // For each created rule whose scope equals a recorded substitute path, all
                    // envelope rules waiting on that path get it as their referenced rule.
                    if (scopePath2ListOfDefRules != null && !scopePath2ListOfDefRules.isEmpty()) {
                        for (Object sDefRule : epmRules) {
                            if (((EPMDefinitionRule) sDefRule).getScope() != null) {
                                String scopePathString = RuleProcessorUtil.getPathAsString(((EPMDefinitionRule) sDefRule).getScope());
                                if (scopePath2ListOfDefRules.get(scopePathString) != null)
                                    for (EPMDefinitionRule subRule : scopePath2ListOfDefRules.get(scopePathString)) {
                                        subRule.setReferencedRule((EPMDefinitionRule) sDefRule);
                                    }
                                // The entry is removed after binding, so a later rule with the
                                // same scope does not rebind those envelope rules.
                                scopePath2ListOfDefRules.remove(scopePathString);
                            }
                        }
                    }

                }
                catch (WTPropertyVetoException e) {
                    throw new EPMException(e);
                }
                // The rules are cached in creation order and indexed by their order numbers.
                return createCacheDefinitionRules(epmRules);
            }
            return null;
        }


        private CacheDocument getDesignAssy()
            throws WTException {
            EPMDependencyLink epmDepLink;
            CacheDependencyLink cdlink;
            Map dependencyRefs = CacheDocument.this.getDependencyLinks();
            // Throws when the document has no dependency links and returns null when none matches;
            // if several match, the map's iteration order decides.
            if (dependencyRefs != null && dependencyRefs.size() >= 1) {
                for (Object depLinkRef : dependencyRefs.values()) {
                    cdlink = (CacheDependencyLink) depLinkRef;
                    epmDepLink = cdlink.getDependencyLink();
                    // Get the design assmebly
                    if (epmDepLink instanceof EPMReferenceLink) {
                        EPMReferenceLink refLink = (EPMReferenceLink) epmDepLink;
                        // Only a reference link of type SIMP_REP_MASTER identifies the design
                        // assembly.
                        if (refLink.getReferenceType() == EPMReferenceType.toEPMReferenceType("SIMP_REP_MASTER")) {
                            WTReference objRef = refLink.getRoleBObjectRef();
                            // The assembly is the cached document of the link's role B master, or
                            // null if that master is not cached.
                            return (CacheDocument) getCache().getCacheObjectByMasterReference(objRef);
                        }
                    }
                }
                return null;
            } else throw new WTException("Design Assembly associated with " + CacheDocument.this.getDocument() + " not found.");
        }

        private Map<String, EPMResultRule> getSortedRules(Map<String, EPMResultRule> existingRules)
            throws WTException {
            // Returns a TreeMap ordered by number of pipe-separated segments; a null or empty map
            // is returned unchanged.
            if (existingRules != null && !existingRules.isEmpty()) {
                Comparator comparator = new ResultRulePathComparator();
                SortedMap sortedMap = new TreeMap(comparator);
                sortedMap.putAll(existingRules);
                return sortedMap;
            } else return existingRules;
        }

        private class ResultRulePathComparator implements Comparator {
            public int compare(Object o1, Object o2) {
                // A null key sorts before any other key.
                if (o1 == null) return -1;
                else if (o2 == null) return 1;

                String[] scope1 = ((String) o1).split("\\|");
                String[] scope2 = ((String) o2).split("\\|");

                // Fewer segments sort first. Equal lengths never compare as equal, so each key
                // lands after those already present and putAll keeps them in the source map's
                // iteration order. Example: "A|B" sorts before "A|B|C".
                if (scope1.length < scope2.length) {
                    return -1;
                } else if (scope1.length == scope2.length) {
                    return 1;
                }

                return 1;
            }
        }

        /**
         * This method finds the member link corresponding to
         * the link that is represented by the last id of the
         * path being considered. The given refDesignatorPath
         * will have 2 or more NDIds. The first NDId in this path
         * will be the root_node. In the process of tracing out this
         * path to find the last member link, this method will
         * also find the members of the refDesignatorPath and
         * store them into the cache. This will be later used to
         * create Definition Rules into the database. This path thus
         * traced out is returned.
         */
        protected Object[] traceMemberLink(EPMNDId[] refDesignatorPath)
            throws WTException, WTPropertyVetoException {

            if (EPMUpload.tracer != null)
                EPMUpload.tracer.log("traceMemberLink::refDesPath: " + getRefDesPathString(refDesignatorPath));

            // A path of fewer than two ids has no member link to trace, so null is returned.
            if (refDesignatorPath == null || refDesignatorPath.length < 2) {
                return null;
            }

            // The design assembly is found once and reused for every later trace on this
            // representation.
            if (designAssy == null) {
                designAssy = getDesignAssy();
            }

            if (designAssy == null) {
                throw new WTException("Design Assembly associated with " + CacheDocument.this.getDocument() + " not found.");
            }

            if (EPMUpload.tracer != null)
                EPMUpload.tracer.log("traceMemberLink::Associated design assembly: " + (designAssy).getDocument());

            // Building of a path can be described as follows
            //    1. Get the root EPMDocument
            //    2. Check if that root has member links
            //    3. Find the member link with specified ID NDonto the root
            //    4. Get the GenId on the member link
            //    5. For each subsequent component in the path get the
            //       referenced EPMDocument on the member link.
            //    6. Go to step 2 and repeat until all elements in refDesignatorPath are traversed.

            if (!((((EPMNDId) refDesignatorPath[0]).getId()).toString()).equals(RuleProcessorUtil.ROOTNODEPATH)) {
                throw new WTException("Path does not start with root node");
            }

            // Parallel arrays, one slot per path element, later packed into a ResultRulePathInfo.
            String[] tracedPathNDIds = new String[refDesignatorPath.length];
            Integer[] tracedPathCompIDs = new Integer[refDesignatorPath.length];
            String[] tracedPathIDSpaceNames = new String[refDesignatorPath.length];
            // Initialize the root
            tracedPathNDIds[0] = RuleProcessorUtil.ROOTNODEPATH;
            // Slot 0 is the root: its component id is -1 and it has no space name.
            tracedPathCompIDs[0] = -1;
            tracedPathIDSpaceNames[0] = null;
            // lookup result variable
            boolean found = false;
            CacheDocument curCacheDoc = null;
            WTArrayList results = null;
            ResultGraph graph = null;
            Relationship lkRelationship = null;
            EPMNDId curId = null;
            EPMMemberLink epmLink = null;

            // Tracing starts at the design assembly, not at the document holding this
            // representation.
            CacheDocument curLinkOwner = designAssy;


            // Each step matches element i among the member links of the current owner, then moves
            // on to the document that matching link points to.
            for (int i = 1; i < refDesignatorPath.length; i++) {

                // Initialize lookup result variable
                found = false;
                // Get all member links from this root
                Map dependencyRefs = curLinkOwner.getMemberDependencies();

                // Find the member link with specified ID NDonto the root
                // If the cache does not have member links, then obtain the
                // references using a navigation call. These will in turn
                // be stored in the cache after this operation

                if (dependencyRefs == null || dependencyRefs.size() < 1) {
                    if (EPMUpload.tracer != null)
                        EPMUpload.tracer.log("traceMemberLink::Member links not found in cache. Navigating member links for document - " + curLinkOwner);
                    // When the owner has no cached member links they are fetched by a one-level
                    // navigation using the workspace's document config spec; the relationship is
                    // built once per trace and reused at each level.
                    if (lkRelationship == null) {
                        lkRelationship = new LinkRelationship(EPMDocument.class, EPMDocument.class, EPMMemberLink.class);
                        // Configuration for the navigation
                        WorkspaceConfigSpec workConfigSpec = new WorkspaceConfigSpec(getCache().getWorkspace(), getCache().getWorkspace().getDocConfigSpec());
                        Configuration lkConfiguration = new Configuration(workConfigSpec);
                        lkRelationship.setConfiguration(lkConfiguration);
                    }
                    // Execute the navigation call
                    results = (EPMNavigateHelper.navigate((curLinkOwner).getDocument(), lkRelationship, 1, new CollectItem[]{CollectItem.SEED, CollectItem.OTHERSIDE, CollectItem.LINK})).getResults(new WTArrayList());
                    // If the navigation call returned any results...
                    if (results != null && !results.isEmpty()) {
                        graph = (ResultGraph) GraphHelper.getGraphfromWTList(new ResultGraph(), results);
                        List rootList = graph.getRootNodes();
                        // A navigation result graph with more than one root is rejected.
                        if (rootList.size() > 1) {
                            throw new WTException("Graph has multiple roots. Cannot process.");
                        } else {
                            ResultGraph.Node root = (ResultGraph.Node) rootList.iterator().next();
                            for (ResultGraph.Link link : root.getChildLinks()) {
                                // Get the link
                                BinaryLink lk = link.getLinkObject();
                                // Each navigated member link gets its usedBy set to the owner and
                                // is cached on the owner, applying the usual ND id replacement
                                // rule; its child document is cached if missing.
                                if (lk instanceof EPMMemberLink) {
                                    // set the "usedBy" for this epm member link
                                    ((EPMMemberLink) lk).setUsedBy(curLinkOwner.getDocument());
                                    // Put in the cache
                                    curLinkOwner.createCacheDependencyLink((EPMMemberLink) lk);
                                    EPMDocument currentRef = (EPMDocument) link.getChildNode().getNodeObject();
                                    CacheDocument cacheDoc = getCache().getCacheDocumentByObjectIdentifier(PersistenceHelper.getObjectIdentifier(currentRef));
                                    if (cacheDoc == null) {
                                        getCache().cacheDocument(currentRef);
                                    }
                                }
                            }
                            // Re-fetch the memberlinks from the cache
                            dependencyRefs = curLinkOwner.getMemberDependencies();
                        }
                    }
                }
                // Matching runs only when member links exist, whether found in the cache or just
                // navigated; otherwise found stays false and the trace ends.
                if (dependencyRefs != null && dependencyRefs.size() > 0) {
                    EPMDependencyLink depLink;
                    CacheDependencyLink cdlink;
                    epmLink = null;
                    curId = ((EPMNDId) refDesignatorPath[i]);
                    if (EPMUpload.tracer != null) {
                        EPMUpload.tracer.log("traceMemberLink::curId: " + (curId == null ? null : curId.getId()));
                    }
                    // in case of LinkReplacedWithEnvelope..the curId is an instance of EPMNDWCId
                    if (!(curId instanceof EPMNDWCId)) {
                        // For ordinary ids the member links are scanned and the first one matchId
                        // accepts wins.
                        for (Object depLinkRef : dependencyRefs.values()) {
                            cdlink = (CacheDependencyLink) depLinkRef;
                            depLink = cdlink.getDependencyLink();

                            // Get all the member links on all the referenced EPMDocuments
                            // of this root
                            if (depLink instanceof EPMMemberLink) {
                                epmLink = ((EPMMemberLink) depLink);
                                if (EPMUpload.tracer != null) {
                                    EPMUpload.tracer.log("traceMemberLink::memberLink: " + epmLink + "\n\tidentifier: " + epmLink.getIdentifier() + "\n\tidentifierSpaceName: " + epmLink.getIdentifierSpaceName() + "\n\tuniqueNDId: " + epmLink.getUniqueNDId());
                                }
                                if (matchId(curId, cdlink)) {
                                    // Found the child reference
                                    found = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        if (EPMUpload.tracer != null) {
                            EPMUpload.tracer.log("traceMemberLink::Found EPMNDWCId...Fetching the link from memberDependencies.");
                        }
                        // For an EPMNDWCId the id is the link's unique ND id, which keys
                        // getMemberDependencies, so a direct lookup replaces the scan.
                        cdlink = (CacheDependencyLink) dependencyRefs.get(curId.getId());
                        if (EPMUpload.tracer != null) {
                            EPMUpload.tracer.log("traceMemberLink::cacheDepLink >> " + cdlink);
                        }
                        // Get all the member links on all the referenced EPMDocuments
                        // of this root
                        if (cdlink != null) {
                            depLink = cdlink.getDependencyLink();
                            if (depLink instanceof EPMMemberLink) {
                                epmLink = ((EPMMemberLink) depLink);
                                // Found the member link
                                found = true;
                            }
                        }
                    }
                }
                // If a member link was found with this id
                if (found) {
                    // Use the cacheDoc as the root Document for the next
                    // iteration
                    tracedPathNDIds[i] = epmLink.getUniqueNDId();
                    // Records the ND id, component id and space name of the matched link for this
                    // step.
                    tracedPathCompIDs[i] = epmLink.getIdentifier();
                    tracedPathIDSpaceNames[i] = epmLink.getIdentifierSpaceName();
                    // The document of the link's role B master becomes the owner for the next
                    // step.
                    curCacheDoc = (CacheDocument) getCache().getCacheObjectByMasterReference(epmLink.getRoleBObjectRef());
                    curLinkOwner = curCacheDoc;
                }
                // If the id specified in the refDesignatorPath could not be
                // found, then just break out of the loop
                if (!found) {
                    break;
                }
            } // end for loop

            // An unmatched step abandons the trace, and nothing is recorded in
            // uniqueNDIDPath2pathInfo.
            if (!found) {
                if (EPMUpload.tracer != null)
                    EPMUpload.tracer.log("traceMemberLink :: Link not found for path: " + getRefDesPathString(refDesignatorPath));
                return null;
            }
            // found is true, so we found the path and we have the last
            // link on it stored in epmLink

            String path = RuleProcessorUtil.getPathAsString(tracedPathNDIds);
            // The traced path string keys both this path info and, in createNewResultRules, the
            // result rule, so getExistingDefinedRules need not rebuild the info later.
            uniqueNDIDPath2pathInfo.put(path, new ResultRulePathInfo(tracedPathNDIds, tracedPathCompIDs, tracedPathIDSpaceNames));
            return new Object[]{path, epmLink};
        }// end method


        /**
         * The comparison depends on the id kind: EPMNDWCId against the unique ND id, EPMNDSpaceId
         * against the id in the named space, and EPMNDDocAuthSpaceId against the component
         * identifier for an Integer value or else the id in the link's authoring space. A null
         * value or any other kind gives false.
         */
        private boolean matchId(EPMNDId id, CacheDependencyLink cacheDependencyLink)
            throws WTException {
            Object value = (id == null ? null : id.getId());

            if (EPMUpload.tracer != null) {
                EPMUpload.tracer.log("\nmatchId::id: " + value);
            }

            if (value == null) {
                return false;
            }

            // Callers pass only member links, so this cast holds.
            EPMMemberLink memberLink = (EPMMemberLink) cacheDependencyLink.getDependencyLink();

            if (EPMUpload.tracer != null) {
                EPMUpload.tracer.log("matchId::link: " + memberLink + "\n" +
                    "\tidentifier: " + memberLink.getIdentifier() + "\n" +
                    "\tidentifierSpaceName: " + memberLink.getIdentifierSpaceName() + "\n" +
                    "\tuniquenNDID: " + memberLink.getUniqueNDId());
            }

            if (id instanceof EPMNDWCId) {
                if (EPMUpload.tracer != null) {
                    EPMUpload.tracer.log("matchId::Found EPMNDWCId...Comparing with uniqueNDId");
                }
                return value.equals(memberLink.getUniqueNDId());
            } else if (id instanceof EPMNDSpaceId) {
                String idSpaceName = ((EPMNDSpaceId) id).getSpaceName();
                if (EPMUpload.tracer != null) {
                    EPMUpload.tracer.log("matchId::Found EPMNDSpaceId...Fetching the id using space name - " + idSpaceName);
                }
                Object linkId = cacheDependencyLink.getIdBySpace(idSpaceName);
                // Example: value 42L and a stored Integer 42 differ under equals, so the Integer
                // is widened to Long before comparing.
                if (linkId != null && value instanceof Long && linkId instanceof Integer)
                    linkId = new Long(((Integer) linkId).intValue());
                if (EPMUpload.tracer != null) {
                    EPMUpload.tracer.log("matchId::existingId - " + linkId);
                }
                return value.equals(linkId);
            } else if (id instanceof EPMNDDocAuthSpaceId) {
                if (EPMUpload.tracer != null) {
                    EPMUpload.tracer.log("matchId::Found EPMNDDocAuthSpaceId...");
                }
                if (value instanceof Integer) {
                    if (EPMUpload.tracer != null) {
                        EPMUpload.tracer.log("matchId::id is of type Integer >>> Comparing with identifier");
                    }
                    return value.equals(memberLink.getIdentifier());
                } else {
                    if (EPMUpload.tracer != null) {
                        EPMUpload.tracer.log("matchId::id is of type other than Integer. Fetching the id for assembly's authAppSpace");
                    }
                    String linkAuthSpace = cacheDependencyLink.getSpaceName();
                    Object linkId = cacheDependencyLink.getIdBySpace(linkAuthSpace);
                    if (EPMUpload.tracer != null) {
                        EPMUpload.tracer.log("matchId::linkAuthAppSpace: " + linkAuthSpace + " existingId: " + linkId);
                    }
                    // Same widening as for EPMNDSpaceId, here on the id from the link's
                    // authoring-application space.
                    if (linkId != null && value instanceof Long && linkId instanceof Integer)
                        linkId = new Long(((Integer) linkId).intValue());
                    return value.equals(linkId);
                }
            }
            return false;
        }

        private String getRefDesPathString(EPMNDId[] refDesignatorPath)
            throws WTException {

            if (refDesignatorPath == null) {
                return null;
            }
            // Example: ids A, B and C join as "A|B|C", the separator that split uses in
            // createNewDefinitionRules.
            String pathId = "";
            for (EPMNDId id : refDesignatorPath) {
                if (pathId.length() > 0) {
                    pathId += "|";
                }
                pathId += id.getId();
            }
            return pathId;
        }


        protected Collection<CacheDefinitionRule> createCacheDefinitionRules(Collection<EPMDefinitionRule> rules)
            throws WTException {
            Collection result = null;
            // Each rule is cached and indexed by its order; an existing entry with the same order
            // is overwritten without being marked for deletion.
            if (rules != null && rules.size() > 0) {
                result = new ArrayList();
                CacheDefinitionRule cacheDefRule = null;
                Integer order = null;
                for (EPMDefinitionRule rule : rules) {
                    cacheDefRule = new CacheDefinitionRule(this, rule);
                    cacheObject(cacheDefRule);
                    order = rule.getOrder();
                    order2CacheDefinitionRule.put(order, cacheDefRule);
                    result.add(cacheDefRule);
                }
            }
            return result;
        }

        protected void removeDefinitionRules(Collection<CacheDefinitionRule> cdpRules)
            throws WTException {
            // Marks each rule for deletion; they remain in order2CacheDefinitionRule.
            if (cdpRules != null && cdpRules.size() > 0) {
                for (CacheDefinitionRule rule : cdpRules)
                    rule.markForDeletion();
            }
        }


        protected Collection<CacheResultRule> createNewResultRules(Collection<EPMNDResultRule> resultRules, boolean invokeRPU)
            throws WTException {
            // Builds one EPMResultRule per incoming rule keyed by its traced ND id path, binds
            // substitute references, optionally adds placeholders, then caches them. Null or empty
            // input returns null.
            if (resultRules != null && resultRules.size() > 0) {
                Map<String, EPMResultRule> epmRuleMap = new HashMap<String, EPMResultRule>();
                EPMResultRule epmRule = null;
                try {
                    EPMRuleActionType actionType = null;
                    EPMNDId[] refDesignatorPath = null;
                    EPMNDId[] substitutePath = null;
                    EPMNDSubstituteRepInfo substituteRepInfo = null;
                    String originalUniqueNDIDPath = null;
                    // Reset for every batch so substitute paths from an earlier call are not
                    // reused.
                    substituteRule2SubstiPathMap = null;

                    for (EPMNDResultRule rule : resultRules) {

                        actionType = rule.getActionType();

                        // A rule without an action type is a non-overridable conflict for this
                        // document.
                        if (actionType == null) {
                            throw new EPMUploadNonoverridableConflictException(CacheDocument.this.getDocument(),
                                EPMUploadConflictsRB.class.getName(),
                                "44");
                        }

                        refDesignatorPath = rule.getRefDesPath();
                        originalUniqueNDIDPath = null;

                        // A rule without a path has no component and is stored under the null key.
                        if (refDesignatorPath == null) {
                            epmRule = EPMResultRule.newEPMResultRule(actionType,
                                rule.getRepresentationType(),
                                null,
                                null);
                        } else if (refDesignatorPath.length == 1) {
                            // A one-element path must be the root; the rule gets component id -1
                            // and the root path as its unique id.
                            if (RuleProcessorUtil.ROOTNODEPATH.equals(((EPMNDId) refDesignatorPath[0]).getId().toString())) {
                                originalUniqueNDIDPath = RuleProcessorUtil.ROOTNODEPATH;
                                epmRule = EPMResultRule.newEPMResultRule(actionType,
                                    rule.getRepresentationType(),
                                    Integer.valueOf(-1),
                                    RuleProcessorUtil.ROOTNODEPATH);
                            } else {
                                throw new WTException("Path does not start with root node");
                            }
                        } else {
                            if (RuleProcessorUtil.ROOTNODEPATH.equals(((EPMNDId) refDesignatorPath[0]).getId().toString())) {

                                // Longer paths must also start at the root and are traced to the
                                // member link of their last element, whose identifier, ND id and
                                // space name the rule takes.
                                Object[] retPathAndLink = traceMemberLink(refDesignatorPath);
                                if (retPathAndLink == null || retPathAndLink[1] == null) {
                                    throw new WTException("MemberLink not found for the following refDesPath: " +
                                        getRefDesPathString(refDesignatorPath));
                                }
                                originalUniqueNDIDPath = (String) retPathAndLink[0];
                                EPMMemberLink memberLink =
                                    (EPMMemberLink) retPathAndLink[1];
                                epmRule = EPMResultRule.newEPMResultRule(actionType,
                                    rule.getRepresentationType(),
                                    memberLink.getIdentifier(),
                                    memberLink.getUniqueNDId());
                                epmRule.setIdentifierSpaceName(memberLink.getIdentifierSpaceName());
                            } else {
                                throw new WTException("Path does not start with root node");
                            }
                        }

                        // Every rule built here is marked as defined, which is what
                        // getExistingDefinedRules keeps.
                        epmRule.setSetBy(rule.getSetBy());
                        epmRule.setAttrs(rule.getAttrs());
                        epmRule.setDefined(true);
                        epmRule.setRepresentation(getAlternateRepresentation());

                        substitutePath = rule.getSubstitutePath();
                        if (substitutePath != null) {

                            // store a map of the result rule vs the path to which it points
                            // This is used only for substitute result rules
                            // This map is later used to set the references of the appropriate
                            // rules after all the rules have been resolved.
                            // We cannot do this at this point since we may be processing a substituted
                            // rule prior to the result rule to which it is pointing.
                            if (substituteRule2SubstiPathMap == null) {
                                substituteRule2SubstiPathMap = new HashMap<EPMResultRule, String>();
                            }

                            // The substitute path is traced like a reference path and must resolve
                            // to a member link.
                            Object[] retPathAndLink = traceMemberLink(substitutePath);
                            if (retPathAndLink == null || retPathAndLink[1] == null) {
                                throw new WTException("MemberLink not found for the substitute component with follwing path : " +
                                    getRefDesPathString(substitutePath));
                            }
                            EPMMemberLink memberLink =
                                (EPMMemberLink) retPathAndLink[1];

                            // Envelope substitutions only record the substitute path for later
                            // reference binding; other substitutions take the component id and ND
                            // id directly.
                            if (rule.getActionType() == EPMRuleActionType.toEPMRuleActionType("SUBSTITUTE_BY_ENVELOPE")
                                && rule.getRepresentationType() == EPMRepRuleType.toEPMRepRuleType("SUBSTITUTE_BY_ENVELOPE")) {
                                // just get the original path and add it to the map to resolve references at a later time.
                                substituteRule2SubstiPathMap.put(epmRule, (String) retPathAndLink[0]);
                            } else {
                                epmRule.setSubstituteCompID(memberLink.getIdentifier());
                                epmRule.setSubstituteNDId(memberLink.getUniqueNDId());
                            }
                            // The substitute space name is set in both cases.
                            epmRule.setSubstituteSpaceName(memberLink.getIdentifierSpaceName());
                        }

                        substituteRepInfo = rule.getSubstituteRepInfo();
                        // Substitute rep info is copied into a new object for every rule except a
                        // substitute-by-envelope rule.
                        if (substituteRepInfo != null &&
                            (actionType != EPMRuleActionType.toEPMRuleActionType("SUBSTITUTE_BY_ENVELOPE") ||
                                rule.getRepresentationType() != EPMRepRuleType.toEPMRepRuleType("SUBSTITUTE_BY_ENVELOPE")
                            )) {
                            EPMSubstituteRepInfo cpInfo = EPMSubstituteRepInfo.newEPMSubstituteRepInfo();
                            cpInfo.setStateName(substituteRepInfo.getStateName());
                            cpInfo.setStateID(substituteRepInfo.getStateID());
                            cpInfo.setType(substituteRepInfo.getType());
                            epmRule.setSubstituteRepInfo(cpInfo);
                        }

                        // Two incoming rules with the same path leave only the later one in this
                        // map.
                        epmRuleMap.put(originalUniqueNDIDPath, epmRule);
                    }
                    // for substituted rules see that the references are properly set
                    if (substituteRule2SubstiPathMap != null &&
                        !substituteRule2SubstiPathMap.isEmpty()) {
                        // Each envelope rule must find a rule built in this batch at its
                        // substitute path; otherwise the document fails with a non-overridable
                        // conflict naming its CAD name.
                        for (EPMResultRule curRule : substituteRule2SubstiPathMap.keySet()) {
                            EPMResultRule substituted =
                                epmRuleMap.get(substituteRule2SubstiPathMap.get(curRule));
                            if (substituted != null) {
                                curRule.setReferencedRule(substituted);
                            } else {
                                throw new EPMUploadNonoverridableConflictException(CacheDocument.this.getDocument(),
                                    EPMUploadConflictsRB.class.getName(), "52",
                                    new Object[]{
                                        CacheDocument.this.getDocument().getCADName()});
                            }
                        }
                    }

                    // With invokeRPU, placeholder rules for missing ancestors are added and every
                    // rule's parent path is checked before caching.
                    if (invokeRPU) {
                        Map<String, EPMResultRule> rpuRules = createPlaceHolderResultRules(epmRuleMap);
                        if (rpuRules != null && rpuRules.size() > 0) {
                            epmRuleMap.putAll(rpuRules);
                        }
                    }
                }
                catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                // Rules are cached under the keys of epmRuleMap, the traced paths.
                return createCacheResultRules(epmRuleMap);
            }
            return null;
        }

        protected Collection<CacheResultRule> createCacheResultRules(Collection<EPMResultRule> rules)
            throws WTException {
            Collection result = null;
            // Keys each rule by the path RuleProcessorUtil derives from the rule itself, rather
            // than by a caller-supplied key.
            if (rules != null && rules.size() > 0) {
                result = new ArrayList();
                CacheResultRule cacheResultRule = null;
                CacheResultRule previousRule = null;
                for (EPMResultRule rule : rules) {
                    cacheResultRule = new CacheResultRule(this, rule);
                    cacheObject(cacheResultRule);
                    result.add(cacheResultRule);
                    String rulePath = RuleProcessorUtil.getUniqueNDIDPath(rule);
                    // Marking the previous rule can remove its map entry through
                    // CacheResultRule.markForDeletion, so the new rule is put only afterwards.
                    previousRule = path2CacheResultRule.get(rulePath);
                    if (previousRule != null) {
                        previousRule.markForDeletion();
                    }
                    path2CacheResultRule.put(rulePath, cacheResultRule);
                }
            }
            return result;
        }

        protected Collection<CacheResultRule> createCacheResultRules(Map<String, EPMResultRule> rules)
            throws WTException {
            Collection result = null;
            if (rules != null && rules.size() > 0) {
                result = new ArrayList();
                CacheResultRule cacheResultRule = null;
                CacheResultRule previousRule = null;
                EPMResultRule rule;
                for (Map.Entry entry : rules.entrySet()) {
                    rule = (EPMResultRule) entry.getValue();
                    cacheResultRule = new CacheResultRule(this, rule);
                    cacheObject(cacheResultRule);
                    result.add(cacheResultRule);
                    // Same replacement order as the collection version: the earlier rule is marked
                    // first, then the new one is put under the key.
                    previousRule = path2CacheResultRule.get(entry.getKey());
                    if (previousRule != null) {
                        previousRule.markForDeletion();
                    }
                    // the rule is cached under the key of the given map
                    path2CacheResultRule.put((String) entry.getKey(), cacheResultRule);
                }
            }
            return result;
        }

        protected void removeResultRules(Collection<CacheResultRule> cacheResultRules)
            throws WTException {
            if (cacheResultRules != null && cacheResultRules.size() > 0) {
                // Marking may remove each rule from path2CacheResultRule as a side effect.
                for (CacheResultRule cacheRule : cacheResultRules)
                    cacheRule.markForDeletion();
            }
        }


        protected Map<String, CacheResultRule> getCachedDefinedResultRules()
            throws WTException {

            // Wrappers of defined rules that are not deleted, keyed by path; a fresh map on each
            // call.
            Map<String, CacheResultRule> definedRules = new HashMap<String, CacheResultRule>();
            if (path2CacheResultRule != null) {
                CacheResultRule cacheRule = null;
                EPMResultRule rule = null;
                String uniqueNDIDPath;
                for (Map.Entry entry : path2CacheResultRule.entrySet()) {
                    cacheRule = (CacheResultRule) entry.getValue();
                    if (!cacheRule.isDeleted()) {
                        rule = cacheRule.getResultRule();
                        // copy user defined rules
                        if (rule.isDefined()) {
                            uniqueNDIDPath = (String) entry.getKey();
                            definedRules.put(uniqueNDIDPath, cacheRule);
                        }
                    }
                }
            }
            return definedRules;
        }


        protected Map<String, EPMResultRule> getExistingDefinedRules(boolean removeAllInvalidRules)
            throws WTException {
            // Collects defined rules that are not deleted, keyed by path. With
            // removeAllInvalidRules, rules that are not defined are marked for deletion
            // afterwards, and a defined rule without path info gets one rebuilt from its parent
            // chain.
            Map<String, EPMResultRule> definedRules = new HashMap<String, EPMResultRule>();
            if (path2CacheResultRule != null) {
                CacheResultRule cacheRule = null;
                EPMResultRule rule = null;
                EPMResultRule curRule = null;
                EPMResultRule parentRule = null;
                String uniqueNDIDPath;
                Collection invalidRules = null;

                for (Map.Entry entry : path2CacheResultRule.entrySet()) {
                    cacheRule = (CacheResultRule) entry.getValue();
                    if (!cacheRule.isDeleted()) {
                        rule = cacheRule.getResultRule();
                        // copy user defined rules
                        if (rule.isDefined()) {
                            uniqueNDIDPath = (String) entry.getKey();
                            definedRules.put(uniqueNDIDPath, rule);

                            if (removeAllInvalidRules && (uniqueNDIDPath2pathInfo.get(uniqueNDIDPath) == null)) {
                                // Generate the pathInfo for such rules
                                ArrayList compIDs = new ArrayList();
                                ArrayList uniqueNDIDs = new ArrayList();
                                ArrayList idSpaces = new ArrayList();

                                // Walks up to, but not including, the rule without a parent.
                                // Example: rule C with parent B whose parent A has none collects C
                                // then B, reversed to B then C.
                                curRule = rule;
                                parentRule = (EPMResultRule) curRule.getParent();
                                while (parentRule != null) {
                                    compIDs.add(curRule.getComponentID());
                                    uniqueNDIDs.add(curRule.getUniqueNDID());
                                    idSpaces.add(curRule.getIdentifierSpaceName());
                                    curRule = parentRule;
                                    parentRule = (EPMResultRule) curRule.getParent();
                                }

                                Collections.reverse(compIDs);
                                Collections.reverse(uniqueNDIDs);
                                Collections.reverse(idSpaces);

                                ResultRulePathInfo pInfo = new ResultRulePathInfo((String[]) uniqueNDIDs.toArray(new String[uniqueNDIDs.size()]),
                                    (Integer[]) compIDs.toArray(new Integer[compIDs.size()]),
                                    (String[]) idSpaces.toArray(new String[idSpaces.size()]));
                                uniqueNDIDPath2pathInfo.put(uniqueNDIDPath, pInfo);
                            }
                        } else {
                            if (removeAllInvalidRules) {
                                if (invalidRules == null)
                                    invalidRules = new ArrayList();
                                invalidRules.add(cacheRule);
                            }
                        }
                    }
                }
                // Marking is deferred until after the scan because CacheResultRule.markForDeletion
                // can remove entries from path2CacheResultRule while its entry set is being
                // iterated.
                if (invalidRules != null && !invalidRules.isEmpty()) {
                    removeResultRules(invalidRules);
                }
            }
            // Copy only the result rules that are defined
            return definedRules;
        }

        private void markChildrenAsModified(ObjectIdentifier oid)
            throws WTException {
            // Marks every cached rule whose parent reference key equals the given identifier, so
            // children of a rule being deleted are marked as modified.
            if (path2CacheResultRule != null) {
                Collection<CacheResultRule> cacheRules = path2CacheResultRule.values();
                ObjectReference parentRef = null;
                for (CacheResultRule cacheRule : cacheRules) {
                    parentRef = ((CacheResultRule) cacheRule).getResultRule().getParentReference();
                    if (parentRef != null && oid.equals(parentRef.getKey())) {
                        cacheRule.markAsModified();
                    }
                }
            }
        }

        protected Map<String, EPMResultRule> createPlaceHolderResultRules(Map<String, EPMResultRule> existingRules)
            throws WTException {
            // Null or empty input returns null without calling the rule processor.
            if (existingRules == null || existingRules.size() < 1) {
                return null;
            }

            Map<String, EPMResultRule> plHldrRuleMap;
            try {
                // The caller's map is passed to the processor and then has the placeholders merged
                // in, so it is modified in place; only the placeholders are returned.
                plHldrRuleMap = (new EPMAlternateRepRuleProcessor()).createPlaceHolderRules(existingRules, uniqueNDIDPath2pathInfo, false);
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }

            if (plHldrRuleMap != null && plHldrRuleMap.size() > 0) {
                existingRules.putAll(plHldrRuleMap);
            }
            String key = null;
            String parentPath = null;
            int idx = -1;
            EPMResultRule curRule = null;
            // every rule must have its parent rule in the map
            for (Map.Entry entry : existingRules.entrySet()) {
                key = (String) entry.getKey();
                if (key != null) {
                    // Example: key "A|B|C" requires "A|B" to be present; a key with no pipe, or
                    // with one only at position 0, requires the rule under the null key.
                    idx = key.lastIndexOf("|");
                    if (idx > 0) {
                        parentPath = key.substring(0, idx);
                        curRule = (EPMResultRule) existingRules.get(parentPath);
                    } else {
                        curRule = (EPMResultRule) existingRules.get(null);
                    }

                    // A missing parent rule is a non-overridable conflict for this document.
                    if (curRule == null) {
                        throw new EPMUploadNonoverridableConflictException(CacheDocument.this.getDocument(),
                            EPMUploadConflictsRB.class.getName(),
                            "41");
                    }
                }
            }
            return plHldrRuleMap;
        }


        protected class CacheAlternateRepContainerLink extends CacheObject {

            protected CacheAlternateRepContainerLink(CacheObjectOwner repobj, AlternateRepContainerLink link)
                throws WTException {
                super(repobj, link);
            }

            protected AlternateRepContainerLink getAlternateRepContainerLink() {
                return (AlternateRepContainerLink) getPersistableObject();
            }

            public void dump(PrintStream out, String prefix) {
                AlternateRepContainerLink rep = getAlternateRepContainerLink();
                // Shows the persistent container link after CacheObject's text.
                out.println(prefix + toString() + ", " + "AlternateRepContainerLink = (" + rep + ")");
            }
        }


        protected class CacheDefinitionRule extends CacheObject {

            protected CacheDefinitionRule(CacheObjectOwner altRep, EPMDefinitionRule rule)
                throws WTException {
                super(altRep, rule);
            }

            protected EPMDefinitionRule getDefinitionRule() {
                return (EPMDefinitionRule) getPersistableObject();
            }

            public void dump(PrintStream out, String prefix) {
                EPMDefinitionRule rule = getDefinitionRule();
                // Shows action and representation types, scope path, level, order, statement and
                // substitute ND id.
                out.println(prefix + toString() +
                    ", " + "actionType=(" + rule.getActionType() + "), " +
                    "representationType=(" + rule.getRepresentationType() + "), " +
                    "scope=(" + RuleProcessorUtil.getScopePath(rule.getScope()) + "), " +
                    "level=(" + rule.getLevel() + "), " +
                    "order=(" + rule.getOrder() + ") " +
                    "statement=(" + rule.getStatement() + "), " +
                    "substituteNdID=(" + rule.getSubstituteNdID() + ")");
            }
        }


        protected class CacheResultRule extends CacheObject {

            protected CacheResultRule(CacheObjectOwner rep, EPMResultRule rule)
                throws WTException {
                super(rep, rule);
            }

            protected EPMResultRule getResultRule() {
                return (EPMResultRule) getPersistableObject();
            }

            public void dump(PrintStream out, String prefix) {
                EPMResultRule rule = getResultRule();
                // Shows component and substitute ids and whether the rule is defined.
                out.println(prefix + toString() +
                    ", " + "actionType=(" + rule.getActionType() + "), " +
                    "representationType=(" + rule.getRepresentationType() + "), " +
                    "componentID=(" + rule.getComponentID() + "), " +
                    "uniqueNDID=(" + rule.getUniqueNDID() + "), " +
                    "substituteCompID=(" + rule.getSubstituteCompID() + "), " +
                    "substituteNDID=(" + rule.getSubstituteNDId() + "), " +
                    "defined=(" + rule.isDefined() + ")");
            }

            /**
             * Whenever a <code>EPMResultRule</code> is marked for deletion,
             * its entry has to be removed from the {@link CacheAlternateRepresentation#path2CacheResultRule} Map.
             * Also, the children of the result rule have to be updated.
             *
             * @throws WTException
             */
            public void markForDeletion()
                throws WTException {
                // After marking, a rule with no parent but with a unique ND id keeps its map
                // entry; any other rule is removed under the path derived from it and its children
                // are marked modified.
                super.markForDeletion();
                // rules without a parent but with a uniqueNDID stay in the map
                if ((getResultRule().getParent() == null) &&
                    (getResultRule().getUniqueNDID() != null)) {
                    return;
                }
                // remove the rule from the Map
                path2CacheResultRule.remove(RuleProcessorUtil.getUniqueNDIDPath(getResultRule()));

                // need to compare the oid of this result rule
                // against the parent ref of any other available
                // result rules in the cache. The parent ref can be null
                PersistInfo info = getResultRule().getPersistInfo();
                // The persist info's identifier is compared against each other rule's parent
                // reference key.
                markChildrenAsModified((info).getObjectIdentifier());
            }
        }
    }

    /* -----------------------------------------------------------
       ------------------ Generic attributes ------------------
       ------------------------------------------------------------ */
    /**
     * Method sees if document is configurable according
     * to its master.
     */
    protected boolean isConfigurable() {
        // The answer comes from the document's master, not from this version.
        return GenericHelper.isConfigurable((EPMDocumentMaster) getDocument().getMaster());
    }

    /**
     * Gets status as string.
     * Adds to the parent's status string "N" if this document was created
     * in workspace (otherwise "n"), "F" if this document in family table was
     * modified (otherwise "f") and "I" if the image was converted to
     * standalone (otherwise "i"). If the status can not be read, "?" is added.
     */
    protected String getStatusAsString() {
        String statusAsString;
        try {
            // Example: new in workspace, not modified in the family table, image converted gives
            // "NfI" after the parent's string; any WTException replaces all three letters with a
            // single "?".
            statusAsString = ((isNewInWorkspace()) ? "N" : "n");
            statusAsString += ((isFamilyTableMemberModified()) ? "F" : "f");
            statusAsString += ((isImageConvertedToStandalone()) ? "I" : "i");
        }
        catch (WTException e) {
            statusAsString = "?";
        }
        return super.getStatusAsString() + statusAsString;
    }

    /**
     * Gets document number as display name.
     */
    protected String getDisplayName() {
        // The document number serves as display name.
        return getDocument().getNumber();
    }

    /**
     * Gets string representation of this datum.
     */
    public String toString() {
        EPMDocument document = getDocument();
        CheckoutInfo checkoutInfo = document.getCheckoutInfo();
        VersionInfo docVersionInfo = document.getVersionInfo();
        // Appends checkout state and version series as value.level; either prints as null when
        // missing.
        VersionIdentifier versionIdentifier = docVersionInfo == null ? null :
            docVersionInfo.getIdentifier();
        MultilevelSeries versionSeries = null;
        try {
            versionSeries = versionIdentifier == null ? null :
                versionIdentifier.getSeries();
        }
        catch (VersionControlException e) {
            // A series lookup failure prints the stack trace and leaves the series null, so
            // toString itself never throws.
            e.printStackTrace();
        }
        return super.toString() +
            "," + (checkoutInfo == null ? null : "" + checkoutInfo.getState()) +
            "," + (versionSeries == null ? null :
            versionSeries.getValue() + "." + versionSeries.getLevel());
    }

    /**
     * Dumps document with its "children": dependencies, instances, instance,
     * .
     *
     * @param out    the stream to which current object is dumped.
     * @param offset the offset which is in front of line.
     */
    public void dump(PrintStream out, String offset)
        throws WTException {
        EPMDocument doc = getDocument();
        // offset1 is one nesting level; body lines use it doubled, and deeper parts add offset1
        // again per level.
        String offset1 = offset;
        offset = offset + offset;
        out.println(offset1 + toString() + " {");
        boolean isReadAuthorized = AccessControlHelper.manager.hasAccess(doc, AccessPermission.READ);
        // The first line shows the version only with read access, otherwise "unaccessible".
        String versionInfo = isReadAuthorized ? doc.getVersionDisplayIdentifier().toString() : "unaccessible";
        out.println(offset + "number=(" + doc.getNumber() + "), " +
            "name=(" + doc.getName() + "), " +
            "type=(" + doc.getDocType() + "), " +
            "subType=(" + doc.getDocSubType() + "), " +
            "version=(" + versionInfo + ")");
        out.println(offset + "version=(" + doc.getVersionDisplayIdentifier() + "), " +
            "ghost=(" + doc.isPlaceHolder() + "), " +
            "missingDependents=(" + doc.isMissingDependents() + ")");
        // IBAs are printed on one line as key=(value) pairs, and only when at least one exists.
        HashMap iba = EPMAttributeHelper.getExistingAttributes(doc);
        if (iba.size() > 0) {
            out.println(offset + "IBAs {");
            out.print(offset + offset1);
            for (Iterator i = iba.keySet().iterator(); i.hasNext(); ) {
                String key = (String) i.next();
                out.print(key + "=(" + iba.get(key) + "), ");
            }
            out.println();
            out.println(offset + "}");
        }
        if (this.paramNameMaps != null) {
            out.println(offset + " Parameter Names {");
            out.print(offset + offset1);
            for (Iterator i = paramNameMaps.keySet().iterator(); i.hasNext(); ) {
                String key = (String) i.next();
                out.print(key + ", ");
            }
            out.println();
            out.println(offset + " }");

        }
        // Dependencies, instances and derived rules print only their toString, while the variant
        // link, contained-in link, cells and alternate representations dump their own details.
        if (dependencies != null) {
            out.println(offset + "dependencies {");
            for (CacheObject cdepLink : (Collection<CacheObject>) dependencies.values())
                out.println(offset + offset1 + cdepLink);
            out.println(offset + "}");
        }
        if (instances != null) {
            out.println(offset + "instances {");
            for (CacheObject ins : (Set<CacheObject>) instances)
                out.println(offset + offset1 + ins);
            out.println(offset + "}");
        }
        if (instance != null) {
            out.println(offset + "instance {");
            out.println(offset + offset1 + "generic=(" + instance.generic + ")");
            if (instance.variantLink != null) {
                out.println(offset + offset1 + "variantLink {");
                instance.variantLink.dump(out, offset + offset1 + offset1);
                out.println(offset + offset1 + "}");
            }
            out.println(offset + offset1 + "familyTable=(" + instance.familyTable + ")");
            if (instance.containedInLink != null) {
                out.println(offset + offset1 + "containedInLink {");
                instance.containedInLink.dump(out, offset + offset1 + offset1);
                out.println(offset + offset1 + "}");
            }
            if (instance.familyTableCellsByName != null) {
                out.println(offset + offset1 + "familyTableCells {");
                Map.Entry entry;
                for (Iterator i = instance.familyTableCellsByName.entrySet().iterator();
                     i.hasNext(); ) {
                    entry = (Map.Entry) i.next();
                    ((CacheObject) entry.getValue()).dump(out, offset + offset1 + offset1);
                }
                out.println(offset + offset1 + "}");
            }

            out.println(offset + "}");
        }
        if (this.derivedRepRules != null) {
            out.println(offset + "derivedRepRules {");
            for (CacheObject drr : (HashSet<CacheObject>) derivedRepRules)
                out.println(offset + offset1 + drr);
            out.println(offset + "}");
        }
        // Each representation dumps its container link and rules one level deeper.
        if (this.alternateRepresentations != null) {
            out.println(offset + "alternateRepresentations {");
            for (CacheObject alt : alternateRepresentations)
                alt.dump(out, offset + offset1);
            out.println(offset + "}");
        }
        out.println(offset1 + "}");
    }
}
