/*
 * Exports and imports hanging change links, each of which ties a changeable to a change activity.
 * On export, after the inherited work, it resolves each link's original link and incorporated
 * change and stores their ufids in two method-local maps. On import, it creates links only when
 * the hanging-change preference definition exists, and it resolves each incorporated change to a
 * version reference. rememberNewObjectsInfo fills two finalize-cache entries that finalizeImport
 * later reads, so it must run first. finalizeImport sets the original links, clears the latest
 * flag on links of superseded change activity iterations, saves everything in one update and
 * empties both cache entries.
 */
package wt.change2.ixb;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.change2.ChangeActivity2;
import wt.change2.Changeable2;
import wt.change2.HangingChangeLink;
import wt.change2.WTChangeActivity2;
import wt.change2.ixb.attr.ExpImpChangeHelper;
import wt.change2.ixb.attr.ExpImpForHangingChangeLinkAttr;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.SourceLinkMapResultProcessor;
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
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.ixbResource;
import wt.log4j.LogR;
import wt.method.MethodLocal;
import wt.preference.PreferenceHelper;
import wt.query.NavigateSpec;
import wt.query.SearchCondition;
import wt.ufid.FederatableServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionReference;

/**
 * The annotation metadata registers this handler for HangingChangeLink with root tag
 * "HangingChangeLink", which is the same string getRootTag returns.
 */
@ExportableType(handlerType = "Class",
className = HangingChangeLink.class,
generateCode = false,
superClass = wt.change2.ixb.ExpImpForRelatedProductData.class,
rootTag = "HangingChangeLink")
public class ExpImpForHangingChangeLink
extends _ExpImpForHangingChangeLink {
    private static final Logger logger = LogR.getLogger(ExpImpForHangingChangeLink.class.getName());
    /**
     * Per method context, maps the original-link objects found during prepareForExport to their
     * ufids; it is filled before its keys are deflated.
     */
    public static MethodLocal<WTKeyedMap> originalLinkUfids = new MethodLocal();
    /**
     * Per method context, maps the version reference of each incorporated change iteration to its
     * ufid, as built at the end of prepareForExport.
     */
    public static MethodLocal<WTKeyedMap> incorpChangeLinkUfids = new MethodLocal();
    /**
     * storeObjects sets this to TRUE only when it is still unset, so a value a caller placed
     * earlier is kept.
     */
    public static MethodLocal<Boolean> hangingChangeEventsDisabled = new MethodLocal();
    /**
     * Finalize-cache key under which rememberNewObjectsInfo gathers every hanging change link it
     * saw; finalizeImport reads it and then clears it.
     */
    private static String ALL_OBJECTS = "HCL_HANLDER_ALL_OBJECTS";
    /**
     * Finalize-cache key for a map from each newly created link to the link resolved from its
     * originalLink element.
     */
    private static String ALL_HCLS_WITH_ORIGINAL_LINKS = "HCL_HANLDER_WITH_ORIGINAL_LINKS";
    /**
     * Profile action names are built from these prefixes plus a step suffix, so each step is timed
     * under its own name.
     */
    private static final String EXPORT_PROFILE_PREFIX = "ProfAction_CME_" + ExpImpForHangingChangeLink.class.getSimpleName() + "_";
    private static final String IMPORT_PROFILE_PREFIX = "ProfAction_CMI_" + ExpImpForHangingChangeLink.class.getSimpleName() + "_";

    /**
     * Runs the inherited preparation, then collects each exported link's original link and
     * incorporated change and asks the federation service for their ufids. The results go into
     * originalLinkUfids and incorpChangeLinkUfids for the rest of the export.
     */
    @Override
    public void prepareForExport(WTCollection objects, Exporter exporter) throws WTException {
        // Each block below opens a profile point and closes it in finally; if the block failed, an
        // error from close is added as suppressed so the first error is the one that propagates.
        ProfilePoint profAction = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForExport_all");
        Throwable allFailure = null;
        try {
            ProfilePoint profPoint = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForExport_super");
            Throwable superFailure = null;
            try {
                super.prepareForExport(objects, exporter);
            }
            catch (Throwable superThrown) {
                superFailure = superThrown;
                throw superThrown;
            }
            finally {
                if (profPoint != null) {
                    if (superFailure != null) {
                        try {
                            profPoint.close();
                        }
                        catch (Throwable superCloseFailure) {
                            superFailure.addSuppressed(superCloseFailure);
                        }
                    } else {
                        profPoint.close();
                    }
                }
            }
            profPoint = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForExport_local");
            Throwable localFailure = null;
            try {
                WTKeyedMap originalHCLPair;
                HangingChangeLink currentHangingChangeLink;
                // Delta exports return only the changed links; when the helper returns null, every
                // HangingChangeLink in the requested objects is used.
                WTCollection successfulExports = IxbHndHelper.getDeltaObjectsForExport(exporter, HangingChangeLink.class);
                if (successfulExports == null) {
                    successfulExports = objects.subCollection(HangingChangeLink.class, true);
                }
                WTSet preResolveObjects = new WTHashSet();
                WTValuedMap hclToOriginal = new WTValuedHashMap(successfulExports.size());
                // Keys are compared by object identifier and values by version foreign key, which
                // matches the version references held in incorpChange.
                WTValuedMap hclToIncorp = new WTValuedHashMap(successfulExports.size(), CollectionsHelper.OBJECT_IDENTIFIER, CollectionsHelper.VERSION_FOREIGN_KEY);
                for (Object currentObject : successfulExports.persistableCollection()) {
                    currentHangingChangeLink = (HangingChangeLink)currentObject;
                    ObjectReference originalLink = currentHangingChangeLink.getOriginalLink();
                    // Links with no original link, or one whose key is null, are left out, so
                    // getUfids is asked only about references that can be resolved.
                    if (originalLink != null && originalLink.getKey() != null) {
                        hclToOriginal.put(currentHangingChangeLink, originalLink);
                    }
                    VersionReference incorpChange = currentHangingChangeLink.getIncorpChange();
                    if (incorpChange != null && incorpChange.getKey() != null) {
                        hclToIncorp.put(currentHangingChangeLink, incorpChange);
                    }
                    // Gathering the changeables' master references lets the single inflate below
                    // load them in one batch instead of one at a time.
                    preResolveObjects.add(currentHangingChangeLink.getChangeable().getMasterReference());
                }
                preResolveObjects.inflate();
                ProfilePoint profPoint2 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForExport_getUfids_originalLinks");
                Throwable ufidFailure = null;
                try {
                    // The referenced objects are inflated first, because getUfids works on the
                    // referenced values.
                    CollectionsServerHelper.inflate(hclToOriginal);
                    originalHCLPair = FederatableServerHelper.service.getUfids(hclToOriginal.wtValues());
                }
                catch (Throwable ufidThrown) {
                    ufidFailure = ufidThrown;
                    throw ufidThrown;
                }
                finally {
                    if (profPoint2 != null) {
                        if (ufidFailure != null) {
                            try {
                                profPoint2.close();
                            }
                            catch (Throwable ufidCloseFailure) {
                                ufidFailure.addSuppressed(ufidCloseFailure);
                            }
                        } else {
                            profPoint2.close();
                        }
                    }
                }
                // The map is published before its keys are deflated; deflating keeps the ufids
                // while the references no longer hold the loaded objects.
                originalLinkUfids.set(originalHCLPair);
                originalHCLPair.wtKeySet().deflate();
                hclToOriginal.wtValues().deflate();
                profPoint2 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForExport_getUfids_incorpChangeItem");
                ufidFailure = null;
                WTKeyedMap incorpPairs;
                try {
                    CollectionsServerHelper.inflate(hclToIncorp);
                    incorpPairs = FederatableServerHelper.service.getUfids(hclToIncorp.wtValues());
                }
                catch (Throwable ufidThrown) {
                    ufidFailure = ufidThrown;
                    throw ufidThrown;
                }
                finally {
                    if (profPoint2 != null) {
                        if (ufidFailure != null) {
                            try {
                                profPoint2.close();
                            }
                            catch (Throwable ufidCloseFailure) {
                                ufidFailure.addSuppressed(ufidCloseFailure);
                            }
                        } else {
                            profPoint2.close();
                        }
                    }
                }
                // Re-key the ufids by version reference of the incorporated change
                WTKeyedMap incorpUfids = new WTKeyedHashMap(incorpPairs.size(), CollectionsHelper.VERSION_FOREIGN_KEY);
                Object incorpChangeUfid;
                Object incorpChangeRef;
                // For example, if a link incorporates iteration B.2 whose ufid is u, then u is
                // stored under a new VersionReference to B.2, so a later lookup by that version
                // reference finds u.
                for (Object incorporatedChange : hclToIncorp.wtValues().persistableCollection()) {
                    incorpChangeUfid = incorpPairs.get(incorporatedChange);
                    incorpChangeRef = VersionReference.newVersionReference((Iterated)incorporatedChange);
                    incorpUfids.put(incorpChangeRef, incorpChangeUfid);
                }
                incorpChangeLinkUfids.set(incorpUfids);
                incorpUfids.wtKeySet().deflate();
                hclToIncorp.wtValues().deflate();
            }
            catch (Throwable localThrown) {
                localFailure = localThrown;
                throw localThrown;
            }
            finally {
                if (profPoint != null) {
                    if (localFailure != null) {
                        try {
                            profPoint.close();
                        }
                        catch (Throwable localCloseFailure) {
                            localFailure.addSuppressed(localCloseFailure);
                        }
                    } else {
                        profPoint.close();
                    }
                }
            }
        }
        catch (Throwable allThrown) {
            allFailure = allThrown;
            throw allThrown;
        }
        finally {
            if (profAction != null) {
                if (allFailure != null) {
                    try {
                        profAction.close();
                    }
                    catch (Throwable allCloseFailure) {
                        allFailure.addSuppressed(allCloseFailure);
                    }
                } else {
                    profAction.close();
                }
            }
        }
    }

    /**
     * Does nothing at all unless the hanging-change preference definition exists. Otherwise it
     * runs the inherited conflict check and then checks the link-specific attributes against
     * matching existing objects.
     */
    @Override
    public void checkConflicts(List<IxbElement> elementList, Importer importer) throws WTException {
        if (this.isHangingChangeLoaded()) {
            ProfilePoint profAction = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "checkConflicts_all");
            Throwable allFailure = null;
            try {
                ProfilePoint profPoint = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "checkConflicts_super");
                Throwable superFailure = null;
                try {
                    super.checkConflicts(elementList, importer);
                }
                catch (Throwable superThrown) {
                    superFailure = superThrown;
                    throw superThrown;
                }
                finally {
                    if (profPoint != null) {
                        if (superFailure != null) {
                            try {
                                profPoint.close();
                            }
                            catch (Throwable superCloseFailure) {
                                superFailure.addSuppressed(superCloseFailure);
                            }
                        } else {
                            profPoint.close();
                        }
                    }
                }
                profPoint = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "checkConflicts_local");
                Throwable localFailure = null;
                try {
                    // _findAmongExistingObjects supplies the persisted counterparts that the
                    // attribute conflict check compares each element against.
                    IxbHndHelper.checkConflictForAttributeBatch(ExpImpForHangingChangeLinkAttr.class, this._findAmongExistingObjects(elementList, importer), importer, this);
                }
                catch (Throwable localThrown) {
                    localFailure = localThrown;
                    throw localThrown;
                }
                finally {
                    if (profPoint != null) {
                        if (localFailure != null) {
                            try {
                                profPoint.close();
                            }
                            catch (Throwable localCloseFailure) {
                                localFailure.addSuppressed(localCloseFailure);
                            }
                        } else {
                            profPoint.close();
                        }
                    }
                }
            }
            catch (Throwable allThrown) {
                allFailure = allThrown;
                throw allThrown;
            }
            finally {
                if (profAction != null) {
                    if (allFailure != null) {
                        try {
                            profAction.close();
                        }
                        catch (Throwable allCloseFailure) {
                            allFailure.addSuppressed(allCloseFailure);
                        }
                    } else {
                        profAction.close();
                    }
                }
            }
        }
    }

    /**
     * Returns the ObjectID/localId value when the element has one, and an empty string otherwise,
     * so a missing id never yields null.
     */
    @Override
    public String getObjectDisplayID(IxbElement element, Importer importer) throws WTException {
        return ExpImpChangeHelper.exists(element, "ObjectID" + "/" + "localId") ? element.getValue("ObjectID" + "/" + "localId") : "";
    }

    @Override
    protected String getRootTag() {
        return "HangingChangeLink";
    }

    @Override
    protected Class<?> getLinkClass() {
        return HangingChangeLink.class;
    }

    /**
     * Writes the inherited link attributes first and then the hanging-change-specific attributes
     * into the same document, timed as one profile action.
     */
    @Override
    protected void exportAttributes(Object link, IxbDocument doc, Exporter exporter) throws WTException {
        ProfilePoint profAction = ProfilePoint.profileAction(EXPORT_PROFILE_PREFIX + "exportAttributes_all");
        Throwable allFailure = null;
        try {
            super.exportAttributes(link, doc, exporter);
            IxbHndHelper.exportAttribute(ExpImpForHangingChangeLinkAttr.class, link, doc, exporter);
        }
        catch (Throwable allThrown) {
            allFailure = allThrown;
            throw allThrown;
        }
        finally {
            if (profAction != null) {
                if (allFailure != null) {
                    try {
                        profAction.close();
                    }
                    catch (Throwable allCloseFailure) {
                        allFailure.addSuppressed(allCloseFailure);
                    }
                } else {
                    profAction.close();
                }
            }
        }
    }

    /**
     * After the inherited bookkeeping, records which newly created links carry an originalLink
     * reference and what that reference resolved to. It also records every new hanging change
     * link, so that finalizeImport can work on all of them after the other handlers have stored
     * their objects.
     */
    @Override
    public void rememberNewObjectsInfo(List<IxbHndHelper.ElementObjectPair> pairList, boolean finalizeImport_IsComming, Importer importer) throws WTException {
        ProfilePoint profAction = ProfilePoint.profileAction(EXPORT_PROFILE_PREFIX + "rememberNewObjectsInfo_all");
        Throwable allFailure = null;
        try {
            ProfilePoint profPoint = ProfilePoint.profileAction(EXPORT_PROFILE_PREFIX + "rememberNewObjectsInfo_super");
            Throwable superFailure = null;
            try {
                super.rememberNewObjectsInfo(pairList, finalizeImport_IsComming, importer);
            }
            catch (Throwable superThrown) {
                superFailure = superThrown;
                throw superThrown;
            }
            finally {
                if (profPoint != null) {
                    if (superFailure != null) {
                        try {
                            profPoint.close();
                        }
                        catch (Throwable superCloseFailure) {
                            superFailure.addSuppressed(superCloseFailure);
                        }
                    } else {
                        profPoint.close();
                    }
                }
            }
            profPoint = ProfilePoint.profileAction(EXPORT_PROFILE_PREFIX + "rememberNewObjectsInfo_local");
            Throwable localFailure = null;
            try {
                List<IxbElement> withOriginalLinkSet = this.getFileElementsWithOriginalLinkSet(pairList);
                if (!withOriginalLinkSet.isEmpty()) {
                    // The returned map is keyed by file element and holds the object found for
                    // each element's originalLink/ObjectReference.
                    Map map = IxbHndHelper.getEndOftheLink(withOriginalLinkSet, importer, "originalLink" + "/" + "ObjectReference", false, null);
                    WTValuedMap originalHCLPair = new WTValuedHashMap();
                    HangingChangeLink hclLoadedInStore = null;
                    for (IxbHndHelper.ElementObjectPair pair : pairList) {
                        hclLoadedInStore = (HangingChangeLink)map.get(pair.element);
                        // A pair is skipped when its element resolved to nothing or no object was
                        // created for it; for example, a pair whose original link is not in the
                        // target system adds no entry.
                        if (hclLoadedInStore == null || pair.object == null) continue;
                        originalHCLPair.put((HangingChangeLink)pair.object, hclLoadedInStore);
                    }
                    // An entry is cached only when at least one pairing was found.
                    if (!originalHCLPair.isEmpty()) {
                        ExpImpChangeHelper.addObjectsToFinalizeCache(ALL_HCLS_WITH_ORIGINAL_LINKS, originalHCLPair);
                    }
                }
                // This runs on every call, even with an empty collection; finalizeImport returns
                // early when the combined collection is empty.
                ExpImpChangeHelper.addObjectsToFinalizeCache(ALL_OBJECTS, this.getHangingChangeLinks(pairList));
            }
            catch (Throwable localThrown) {
                localFailure = localThrown;
                throw localThrown;
            }
            finally {
                if (profPoint != null) {
                    if (localFailure != null) {
                        try {
                            profPoint.close();
                        }
                        catch (Throwable localCloseFailure) {
                            localFailure.addSuppressed(localCloseFailure);
                        }
                    } else {
                        profPoint.close();
                    }
                }
            }
        }
        catch (Throwable allThrown) {
            allFailure = allThrown;
            throw allThrown;
        }
        finally {
            if (profAction != null) {
                if (allFailure != null) {
                    try {
                        profAction.close();
                    }
                    catch (Throwable allCloseFailure) {
                        allFailure.addSuppressed(allCloseFailure);
                    }
                } else {
                    profAction.close();
                }
            }
        }
    }

    /**
     * Runs the inherited attribute import and the batch import of link-specific attributes. Then,
     * for elements that carry an incorporated change ufid, it finds the matching object in the
     * target system and points the new link at that exact iteration.
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(List<IxbHndHelper.ElementObjectPair> doc, Importer importer) throws WTException {
        ProfilePoint profAction = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_all");
        Throwable allFailure = null;
        try {
            List<IxbHndHelper.ElementObjectPair> elementObjectPairs;
            ProfilePoint profPoint = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_super");
            Throwable superFailure = null;
            try {
                elementObjectPairs = super.importObjectsAttributes(doc, importer);
            }
            catch (Throwable superThrown) {
                superFailure = superThrown;
                throw superThrown;
            }
            finally {
                if (profPoint != null) {
                    if (superFailure != null) {
                        try {
                            profPoint.close();
                        }
                        catch (Throwable superCloseFailure) {
                            superFailure.addSuppressed(superCloseFailure);
                        }
                    } else {
                        profPoint.close();
                    }
                }
            }
            profPoint = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_local");
            Throwable localFailure = null;
            try {
                IxbHndHelper.importAttributeBatch(ExpImpForHangingChangeLinkAttr.class, elementObjectPairs, importer);
                Object incorpChange;
                ArrayList elements = new ArrayList();
                for (IxbHndHelper.ElementObjectPair pair : elementObjectPairs) {
                    // Only elements with an incorpChange/ObjectReference/ufid value are sent to
                    // the resolver, which keeps the lookup batch small.
                    if (!ExpImpChangeHelper.exists(pair.element, "incorpChange" + "/" + "ObjectReference" + "/" + "ufid")) continue;
                    elements.add(pair.element);
                }
                if (!elements.isEmpty()) {
                    Map endOftheLink = IxbHndHelper.getEndOftheLink(elements, importer, "incorpChange" + "/" + "ObjectReference", false, null);
                    // Every pair is visited, so pairs whose element was not resolved, including
                    // those with no incorpChange ufid, get null from the map, are left unchanged
                    // here and reach the debug message.
                    for (Object pair : elementObjectPairs) {
                        incorpChange = (Persistable)endOftheLink.get(((IxbHndHelper.ElementObjectPair)pair).element);
                        if (incorpChange != null) {
                            HangingChangeLink newLink = (HangingChangeLink)((IxbHndHelper.ElementObjectPair)pair).object;
                            try {
                                // A version reference points at the specific iteration, not only
                                // its master; a veto from the setter is rethrown as WTException.
                                newLink.setIncorpChange(VersionReference.newVersionReference((Iterated)incorpChange));
                                continue;
                            }
                            catch (WTPropertyVetoException e) {
                                throw new WTException(e);
                            }
                        }
                        logger.debug("Unable to import a HangingChangeLink which has a stale incorpChange attribute");
                    }
                }
            }
            catch (Throwable localThrown) {
                localFailure = localThrown;
                throw localThrown;
            }
            finally {
                if (profPoint != null) {
                    if (localFailure != null) {
                        try {
                            profPoint.close();
                        }
                        catch (Throwable localCloseFailure) {
                            localFailure.addSuppressed(localCloseFailure);
                        }
                    } else {
                        profPoint.close();
                    }
                }
            }
            return elementObjectPairs;
        }
        catch (Throwable allThrown) {
            allFailure = allThrown;
            throw allThrown;
        }
        finally {
            if (profAction != null) {
                if (allFailure != null) {
                    try {
                        profAction.close();
                    }
                    catch (Throwable allCloseFailure) {
                        allFailure.addSuppressed(allCloseFailure);
                    }
                } else {
                    profAction.close();
                }
            }
        }
    }

    /**
     * Marks hanging-change events as disabled for the current method context before storing, if no
     * value was set yet. Any exception from the inherited store, including a WTException, is
     * logged and rethrown wrapped in a new WTException.
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> storeObjects(List<IxbHndHelper.ElementObjectPair> list, Importer importer) throws WTException {
        if (hangingChangeEventsDisabled.get() == null) {
            hangingChangeEventsDisabled.set(Boolean.valueOf(true));
        }
        List<IxbHndHelper.ElementObjectPair> storedPairs = null;
        try {
            storedPairs = super.storeObjects(list, importer);
        }
        catch (Exception e) {
            logger.error("There was an error persisting the hanging change links", e);
            throw new WTException(e);
        }
        return storedPairs;
    }

    /**
     * Returns an empty set for a null list; it skips null pairs and pairs whose object is null or
     * not a HangingChangeLink, and the set removes duplicates.
     */
    private WTCollection getHangingChangeLinks(List<IxbHndHelper.ElementObjectPair> list) {
        WTCollection filteredObjects = new WTHashSet();
        if (list == null) {
            return filteredObjects;
        }
        for (IxbHndHelper.ElementObjectPair pair : list) {
            if (pair == null || !(pair.object instanceof HangingChangeLink)) continue;
            filteredObjects.add(pair.object);
        }
        return filteredObjects;
    }

    /**
     * Keeps, in list order, the elements that have an originalLink/ObjectReference child; it
     * iterates the list directly, so the list must not be null.
     */
    private List<IxbElement> getFileElementsWithOriginalLinkSet(List<IxbHndHelper.ElementObjectPair> list) {
        ArrayList<IxbElement> elements = new ArrayList<IxbElement>();
        for (IxbHndHelper.ElementObjectPair p : list) {
            if (!ExpImpChangeHelper.exists(p.element, "originalLink" + "/" + "ObjectReference")) continue;
            elements.add(p.element);
        }
        return elements;
    }

    // Marks the still-latest hanging change links of superseded change activity iterations as non-latest
    private WTCollection updateLatestFlag(WTCollection allHCLs) throws WTException {
        // Goes from the links to their change activity masters, loads every version of those
        // masters and keeps the non-latest iterations. It then finds the links on those iterations
        // that are still flagged latest and clears the flag in memory. For example, if master A
        // has iterations A.1 and A.2 with A.2 latest, a link on A.1 still flagged latest is
        // returned with latest set to false. The caller saves the result.
        long startTime = System.currentTimeMillis();
        WTSet changeActivityMasters = this.getChangeActivityMasters(allHCLs);
        // One query returns all versions for the whole set of masters, not one query per activity.
        QueryResult allChangeActivities = VersionControlHelper.service.allVersionsOf(changeActivityMasters, WTChangeActivity2.class);
        WTSet nonLatestChangeActivities = this.getNonLatestChangeActivities(new WTHashSet(allChangeActivities));
        // When every loaded iteration is latest, no link can be stale, so an empty set is returned
        // before any query.
        if (nonLatestChangeActivities.isEmpty()) {
            return new WTHashSet();
        }
        Object objects = null;
        Object object = null;
        WTSet staleLatestLinks = null;
        if (nonLatestChangeActivities != null && !nonLatestChangeActivities.isEmpty()) {
            NavigateSpec spec = null;
            // The spec navigates from the non-latest activities along the changeable role to
            // HangingChangeLink, and the added condition keeps only links whose latest flag is
            // TRUE.
            spec = PersistenceHelper.buildNavigateSpec(nonLatestChangeActivities, "changeable", HangingChangeLink.class, false);
            spec.appendWhere(new SearchCondition(HangingChangeLink.class, "latest", "TRUE"), new int[]{1});
            SourceLinkMapResultProcessor finder = new SourceLinkMapResultProcessor(nonLatestChangeActivities, "changeable", HangingChangeLink.class);
            // The processor groups the found links by source activity; only the grouped
            // collections are used below.
            Map linksByActivity = ((SourceLinkMapResultProcessor)PersistenceHelper.manager.find(spec, finder)).getTargetMap();
            if (linksByActivity != null && !linksByActivity.isEmpty()) {
                staleLatestLinks = new WTHashSet();
            }
            Iterator itr = linksByActivity.values().iterator();
            Object activityLinks = null;
            while (itr.hasNext()) {
                activityLinks = itr.next();
                // Values that are not WTCollections are ignored; each collection holds the stale
                // links of one activity.
                if (!(activityLinks instanceof WTCollection)) continue;
                staleLatestLinks.addAll((WTCollection)activityLinks);
            }
        }
        if (logger.isInfoEnabled()) {
            logger.info("total time to update hanging change links: " + (System.currentTimeMillis() - startTime) + "ms");
        }
        // A null set means the query found no links, so there is nothing to update.
        if (staleLatestLinks == null) {
            return new WTHashSet();
        }
        return this.setNonLatestForLinks(staleLatestLinks);
    }

    /**
     * Sets latest to false on each link in memory only and returns the same set, which
     * finalizeImport passes to the persistence update.
     */
    private WTSet setNonLatestForLinks(WTSet nonLatestLinksColl) throws WTException {
        try {
            for (HangingChangeLink nonLatestChangeLink : (Collection<HangingChangeLink>)nonLatestLinksColl.persistableCollection()) {
                nonLatestChangeLink.setLatest(false);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("nonLatestLinks.size: " + nonLatestLinksColl.size());
            }
            return nonLatestLinksColl;
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    /**
     * Keeps only the iterations whose isLatest is false; with A.1 and A.2 as input and A.2 latest,
     * the result holds A.1.
     */
    private WTSet getNonLatestChangeActivities(WTSet allChangeActivities) {
        WTSet nonLatestChangeActivities = new WTHashSet();
        for (WTChangeActivity2 changeActivity : (Collection<WTChangeActivity2>)allChangeActivities.persistableCollection()) {
            if (changeActivity.isLatest()) continue;
            nonLatestChangeActivities.add(changeActivity);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("nonLatestChangeActivities.size: " + nonLatestChangeActivities.size());
        }
        return nonLatestChangeActivities;
    }

    /**
     * Collects the master reference of each link's change activity; several links on one activity
     * give a single entry because the result is a set.
     */
    private WTSet getChangeActivityMasters(WTCollection allHCLs) {
        WTSet changeActivityMasters = new WTHashSet();
        for (HangingChangeLink hcl : (Collection<HangingChangeLink>)allHCLs.persistableCollection()) {
            changeActivityMasters.add(hcl.getChangeActivity().getMasterReference());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("changeActivityMasters.size: " + changeActivityMasters.size());
        }
        return changeActivityMasters;
    }

    /**
     * The keys are references to newly created links; putting them in one collection and inflating
     * it loads them in a batch. Each loaded link then gets its original link set in memory, and
     * the returned collection of inflated references is what finalizeImport saves.
     */
    private WTCollection importOriginalLink(WTValuedMap originalHCLPairs) throws Exception {
        Collection hclColl = originalHCLPairs.keySet();
        WTCollection refCol = new WTHashSet();
        for (Object key : hclColl) {
            refCol.add(key);
        }
        refCol.inflate();
        HangingChangeLink hcl = null;
        for (Object ref : originalHCLPairs.keySet()) {
            hcl = null;
            if (refCol.contains(ref)) {
                hcl = (HangingChangeLink)((WTReference)ref).getObject();
            }
            hcl.setOriginalLink((ObjectReference)originalHCLPairs.get(ref));
        }
        return refCol;
    }

    /**
     * The left object becomes the change activity and the right object the changeable. When the
     * hanging-change preference definition is missing, no link is built: the importer counts an
     * ignored object, a user warning names the element, and null is returned.
     */
    @Override
    protected Object createLinkObject(IxbElement element, Importer importer, Persistable forLeftObj, Persistable forRightObj) throws WTException {
        HangingChangeLink newHCL = null;
        if (this.isHangingChangeLoaded()) {
            newHCL = HangingChangeLink.newHangingChangeLink((Changeable2)forRightObj, (ChangeActivity2)forLeftObj);
        } else {
            importer.increaseCountOfIgnoredObjects();
            LogHelper.userWarning(ixbResource.CHANGE_LINK_IGNORED, IxbHndHelper.findUniqueObjectId(element));
        }
        return newHCL;
    }

    /**
     * Hanging change counts as loaded when the preference definition at that path exists. A failed
     * lookup is logged and treated as not loaded, so import then skips these links rather than
     * failing.
     */
    private boolean isHangingChangeLoaded() {
        boolean isLoaded = false;
        try {
            isLoaded = PreferenceHelper.service.getPreferenceDefinition("/wt/change2/hangingChange/TurnOnHangingChange") != null;
        }
        catch (Exception ex) {
            logger.error("Unable to determine if hanging changes are loaded (assume false).", ex);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Hanging change loaded = " + isLoaded);
        }
        return isLoaded;
    }

    @Override
    public int getImportPriority() throws WTException {
        return 81;
    }

    /**
     * Element path for role A of the link in the import file.
     */
    @Override
    protected String getLinkRoleATag() {
        return "hangingChangeLink" + "/" + "ObjectReference";
    }

    /**
     * Element path for role B of the link in the import file.
     */
    @Override
    protected String getLinkRoleBTag() {
        return "changed" + "/" + "ObjectReference";
    }

    @Override
    protected boolean isRoleAFirst() {
        return true;
    }

    @Override
    protected String getLinkResourceEntry() {
        return "171";
    }

    /**
     * After the inherited finalization, reads the links remembered during import. It applies their
     * original links, clears the latest flag on links attached to superseded change activity
     * iterations, saves both groups in one update and then clears both cache entries.
     */
    @Override
    public void finalizeImport(Importer importer) throws WTException {
        ProfilePoint profAction = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "finalizeImport_all");
        Throwable allFailure = null;
        try {
            ProfilePoint profPoint = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "finalizeImport_super");
            Throwable superFailure = null;
            try {
                super.finalizeImport(importer);
            }
            catch (Throwable superThrown) {
                superFailure = superThrown;
                throw superThrown;
            }
            finally {
                if (profPoint != null) {
                    if (superFailure != null) {
                        try {
                            profPoint.close();
                        }
                        catch (Throwable superCloseFailure) {
                            superFailure.addSuppressed(superCloseFailure);
                        }
                    } else {
                        profPoint.close();
                    }
                }
            }
            profPoint = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "finalizeImport_local");
            Throwable localFailure = null;
            try {
                WTCollection allHCLs = ExpImpChangeHelper.getCachedWTCollection(ALL_OBJECTS);
                // Nothing to do when no hanging change link was remembered during this import.
                if (allHCLs.isEmpty()) {
                    return;
                }
                WTValuedMap hclToOriginalLinkPair = ExpImpChangeHelper.getCachedWTValuedMap(ALL_HCLS_WITH_ORIGINAL_LINKS);
                WTCollection toUpdateCollection = new WTHashSet();
                WTCollection nonLatestLinks = new WTHashSet();
                try {
                    if (hclToOriginalLinkPair != null && !hclToOriginalLinkPair.isEmpty()) {
                        ProfilePoint profPoint2 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importOriginalLink");
                        Throwable originalLinkFailure = null;
                        try {
                            toUpdateCollection = this.importOriginalLink(hclToOriginalLinkPair);
                        }
                        catch (Throwable originalLinkThrown) {
                            originalLinkFailure = originalLinkThrown;
                            throw originalLinkThrown;
                        }
                        finally {
                            if (profPoint2 != null) {
                                if (originalLinkFailure != null) {
                                    try {
                                        profPoint2.close();
                                    }
                                    catch (Throwable originalLinkCloseFailure) {
                                        originalLinkFailure.addSuppressed(originalLinkCloseFailure);
                                    }
                                } else {
                                    profPoint2.close();
                                }
                            }
                        }
                        // Set membership matches references to the same object, so removing and
                        // re-adding swaps in the inflated reference from importOriginalLink;
                        // updateLatestFlag then works with the link objects that already carry
                        // their original link.
                        for (Object ref : toUpdateCollection) {
                            if (!allHCLs.contains(ref)) continue;
                            allHCLs.remove(ref);
                            allHCLs.add(ref);
                        }
                    }
                    ProfilePoint profPoint3 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "updateLatestFlag");
                    Throwable latestFlagFailure = null;
                    try {
                        nonLatestLinks = this.updateLatestFlag(allHCLs);
                    }
                    catch (Throwable latestFlagThrown) {
                        latestFlagFailure = latestFlagThrown;
                        throw latestFlagThrown;
                    }
                    finally {
                        if (profPoint3 != null) {
                            if (latestFlagFailure != null) {
                                try {
                                    profPoint3.close();
                                }
                                catch (Throwable latestFlagCloseFailure) {
                                    latestFlagFailure.addSuppressed(latestFlagCloseFailure);
                                }
                            } else {
                                profPoint3.close();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    throw new WTException(e);
                }
                // A link can be in both groups; the union saves it once, with both changes
                // applied.
                WTHashSet toUpdate = new WTHashSet();
                toUpdate.addAll(toUpdateCollection);
                toUpdate.addAll(nonLatestLinks);
                if (!toUpdate.isEmpty()) {
                    PersistenceServerHelper.manager.update(toUpdate);
                }
                // Clearing the keys stops links from this import from being picked up by a later
                // finalize.
                ExpImpChangeHelper.clearCacheForKey(ALL_OBJECTS);
                ExpImpChangeHelper.clearCacheForKey(ALL_HCLS_WITH_ORIGINAL_LINKS);
            }
            catch (Throwable localThrown) {
                localFailure = localThrown;
                throw localThrown;
            }
            finally {
                if (profPoint != null) {
                    if (localFailure != null) {
                        try {
                            profPoint.close();
                        }
                        catch (Throwable localCloseFailure) {
                            localFailure.addSuppressed(localCloseFailure);
                        }
                    } else {
                        profPoint.close();
                    }
                }
            }
        }
        catch (Throwable allThrown) {
            allFailure = allThrown;
            throw allThrown;
        }
        finally {
            if (profAction != null) {
                if (allFailure != null) {
                    try {
                        profAction.close();
                    }
                    catch (Throwable allCloseFailure) {
                        allFailure.addSuppressed(allCloseFailure);
                    }
                } else {
                    profAction.close();
                }
            }
        }
    }

}
