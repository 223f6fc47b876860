/*
 * Exports and imports EPMBuildHistory links between a CAD build source (an EPMDocument or a
 * ModelItem) and the WTPart built from it, together with the build marks on that part's usage
 * links, occurrences and deleted build references. On export, prepareForExport fills a per-thread
 * ExportCache in bulk, and exportAttributes reads from it to write the builtLink,
 * builtOccurrencePair and deletedBuildReference elements. On import, prepareForCheckConflicts
 * fills a per-thread ImportCache with the resolved link ends, existing histories and build rule
 * ids, which checkConflicts, prepareForImport and createLinkObject then read. After the histories
 * are stored, importObjectsAttributesAfterStore replays the exported marks onto the target's
 * objects in batches.
 */
package wt.ixb.epm.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.build.BuildHelper;
import wt.build.BuildReference;
import wt.build.BuildSource;
import wt.build.BuildTarget;
import wt.build.BuildableOccurrence;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.epm.build.EPMBuildRuleAssociationLink;
import wt.epm.build.EPMBuildRuleSequence;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.modelitems.ModelItemMaster;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.structure.occurrences.EPMUsesOccurrence;
import wt.epm.util.EPMHelper;
import wt.epm.util.log.EPMLogger;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.SequencePool;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedHashMap;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassDisplayName;
import wt.ixb.archive.ArchiveHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.epm.handlers.EPMHndHelper;
import wt.ixb.epm.handlers.PackageHelper;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.UsesOccurrence;
import wt.part.BuildStatus;
import wt.part.PartUsesOccurrence;
import wt.part.QuantityUnit;
import wt.part.SyncedWithCADStatus;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.part.build.DBRCADSynchronized;
import wt.part.build.DeletedBuildReference;
import wt.part.build.WTPartBuildHelper;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.struct.StructHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Binds this handler to the EPMBuildHistory root tag and to the EPMBuildHistory class, with the
 * link-object handler as its base. Import work runs in batches over element lists, and export work
 * runs over collections of history objects.
 */
@ExportableType(rootTag = "EPMBuildHistory", handlerType = "Class", className = EPMBuildHistory.class, superClass = ExpImpForLinkObject.class, generateCode = false)
@SuppressWarnings("rawtypes")
public class ExpImpForEPMBuildHistory extends _ExpImpForEPMBuildHistory {

    /**
     * Resource bundle for the messages this class raises itself: conflict "10" in checkConflicts
     * and the dangling-link warnings "6" and "7". The other user errors go through LogHelper
     * without naming a bundle.
     */
    private final static String RESOURCE = "wt.ixb.epm.EPMResource";
    private static final EPMLogger logger = EPMLogger.getLogger(ExpImpForEPMBuildHistory.class);

    /**
     * Shared by every instance and thread. Each call to next() hands out a fresh number for an
     * application tag when no build rule, history or association link matches a source and child
     * pair. Each such fallback therefore uses up one sequence value.
     */
    private static final SequencePool epmBuildRuleIDPool;

    static {
        try {
            // If the sequence pool cannot be created, the exception is wrapped in
            // ExceptionInInitializerError, so the class fails to load and no half-built handler is
            // left in use.
            epmBuildRuleIDPool = new SequencePool(EPMBuildRuleSequence.class);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    protected String getRootTag() {
        // Must match the rootTag given in the ExportableType annotation, because exported elements
        // are written and read back under this name.
        return "EPMBuildHistory";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void prepareForExport(WTCollection objsToBeExported, Exporter exporter) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering prepareForExport with " + objsToBeExported);
        }
        try (ProfilePoint pp_prepareForExport = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_prepareForExport");) {
            // The base class runs its own preparation first. The cache built below depends only on
            // the collection passed in.
            super.prepareForExport(objsToBeExported, exporter);
            // ExportCache.getCache builds a new cache only when the thread slot is empty. Without
            // this reset, a cache left over from an earlier batch on the same thread would be
            // reused, and the new batch would be missing its usage links and UFIDs.
            ExportCache.resetCache();
            // Loads every usage link, occurrence, deleted build reference, member link, model item
            // link and UFID for the whole batch in a few bulk queries, so exportAttributes makes
            // no per-object queries.
            ExportCache.getCache(objsToBeExported, exporter);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving prepareForExport");
        }
    }

    /**
     * Looks up a UFID in the batch cache only. The cache removes the build sources and targets of
     * the histories (see cacheData), so this is used for usage links, masters and CAD links, while
     * exportAttributes calls IxbHndHelper.getUfidString directly for the history ends. A miss is
     * reported as a developer exception and null is returned.
     */
    private String getUfidString(ExportCache batchCache, Federatable federatable) throws WTException {
        String ufid = (String) batchCache.ufids.get(federatable);
        if (ufid == null) {
            LogHelper.devExc(new WTException("UFID not cached for object " + federatable), "ExpImpForEPMBuildHistory.getUfidString. UFID not found for " + federatable);
        }
        return ufid;
    }

    /**
     * Method prepareForImport.
     *
     * @param ixbElementLst List
     * @param importer Importer
     * @throws WTException
     */
    @Override
    @SuppressWarnings("unchecked")
    public void prepareForImport(List<IxbElement> ixbElementLst, Importer importer) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering prepareForImport with ixbElementLst " + ixbElementLst);
        }
        try (ProfilePoint pp_prepareForImport = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_prepareForImport");) {
            super.prepareForImport(ixbElementLst, importer);
            // During an archive restore the import cache holds no link data (cacheData skips that
            // branch), so no existing histories are deleted in that context.
            if (!ArchiveHelper.isArchiveRestoreContext(importer)) {
                ImportCache importCache = ImportCache.getCache();
                if (importCache == null) {
                    LogHelper.devExc(new WTException("Import cache is not available."), "Import cache is not available. Should not happen.");
                }
                // Collects the target parts that are working copies and that have both ends
                // resolved. Their existing histories are removed so that the imported histories
                // become the only ones left on them.
                WTHashSet workingCopyBuiltForEdit = new WTHashSet();
                for (Object[] entry : (ArrayList<Object[]>) importCache.linksInfo) {
                    IxbElement buildSourceIxbElement = (IxbElement) entry[0];
                    IxbElement buildTargetIxbElement = (IxbElement) entry[1];
                    Persistable builtBy = importCache.objCache.get(buildSourceIxbElement);
                    Persistable built = importCache.objCache.get(buildTargetIxbElement);
                    // Both ends must resolve. An element whose source or target did not resolve is
                    // left to the dangling-link handling and never causes a deletion.
                    if (built != null && builtBy != null && WorkInProgressHelper.isWorkingCopy((Workable) built)) {
                        workingCopyBuiltForEdit.add(built);
                    }
                }
                //delete the existing build histories of working copy targets before importing
                if (!workingCopyBuiltForEdit.isEmpty()) {
                    // Expands from the working-copy parts along the builtBy role of
                    // EPMBuildHistory, with a collector that gathers the link objects themselves.
                    // The result is the set of existing history links that point at those parts.
                    WTHashSet historiesToDelete = (WTHashSet) EPMSrvStructureHelper.service.expand(workingCopyBuiltForEdit, EPMBuildHistory.class, "builtBy", null, new NavigateCollectors.LinksObjects(new WTHashSet()));
                    if (!historiesToDelete.isEmpty()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Deleting build histories for workign copies " + historiesToDelete);
                        }
                        // Deleted with the server-side manager in a single call for the whole
                        // batch.
                        PersistenceServerHelper.manager.remove(historiesToDelete);
                    }
                }

                // Second pass. Only non-working-copy targets have entries in
                // target2SourcesAndHistories, because cacheData skips working copies when it looks
                // up existing histories.
                WTHashSet reverseBuiltHistoryToDelete = new WTHashSet();
                for (Object[] entry : (ArrayList<Object[]>) importCache.linksInfo) {
                    IxbElement buildSourceIxbElement = (IxbElement) entry[0];
                    IxbElement buildTargetIxbElement = (IxbElement) entry[1];
                    Integer status = (Integer) entry[2];
                    Persistable builtBy = importCache.objCache.get(buildSourceIxbElement);
                    Persistable built = importCache.objCache.get(buildTargetIxbElement);
                    //when a history with status 2 is imported, delete the existing history of the same
                    //source on the target if the target was last built from a different source
                    //("reverse built history")
                    if (built != null && builtBy != null) {
                        // Status 2 marks a reverse-built history. Example: part P already has
                        // histories from documents D1 and D2, and the cache recorded D2 as the
                        // built-from source. An incoming status 2 history from D1 removes the
                        // existing D1 to P history, while one from D2 leaves it in place.
                        if (status.intValue() == 2) {
                            Object[] hists = (Object[]) importCache.target2SourcesAndHistories.get(built);
                            if (hists != null) {
                                WTValuedHashMap sources2Hist = null;
                                // Slot 0 of the cached pair holds document sources and slot 1
                                // holds model item sources. A source of any other type finds no
                                // map and is skipped.
                                if (builtBy instanceof EPMDocument) {
                                    sources2Hist = (WTValuedHashMap) hists[0];
                                } else if (builtBy instanceof ModelItem) {
                                    sources2Hist = (WTValuedHashMap) hists[1];
                                }
                                if (sources2Hist != null && sources2Hist.containsKey(builtBy)) {
                                    // target2BuiltFromSource keeps one source per part: the
                                    // builtBy of the last existing history that cacheData put for
                                    // it. The comparison is made against that source.
                                    if (!PersistenceHelper.isEquivalent(importCache.target2BuiltFromSource.getPersistable(built), builtBy)) {
                                        reverseBuiltHistoryToDelete.add(sources2Hist.getPersistable(builtBy));
                                    }
                                }
                            }
                        }
                    }
                }
                if (!reverseBuiltHistoryToDelete.isEmpty()) {
                    // All reverse-built histories found in the batch are removed in one call,
                    // before createLinkObject reads the cache to decide which incoming links to
                    // skip.
                    PersistenceServerHelper.manager.remove(reverseBuiltHistoryToDelete);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Deleting build histories for reverse built histories " + reverseBuiltHistoryToDelete);
                    }
                }
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("LEaving prepareForImport ");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void exportAttributes(Object object, IxbElement element, Exporter exporter) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering exportAttributes with " + object);
        }
        try (ProfilePoint pp_exportAttributes = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_exportAttributes");) {
            // The target is cast to WTPart, so a history whose built end is not a part fails here
            // with a ClassCastException.
            WTPart partBuiltFor = (WTPart) ((EPMBuildHistory) object).getBuilt();
            //if working copy then should be ignored
            if (WorkInProgressHelper.isWorkingCopy(partBuiltFor)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("ignoring workign copy of part");
                }
                return;
            }
            // An archive restore exports histories one at a time. The cache is reset and rebuilt
            // for just this history, so every later lookup in this call covers only its own target
            // and source.
            if (ArchiveHelper.isArchiveRestoreContext(exporter)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("caching data for archive restore");
                }
                ExportCache.resetCache();
                WTHashSet obj2CacheSet = new WTHashSet(Arrays.asList((Persistable) object));
                ExportCache.getCache(obj2CacheSet, exporter);
            }
            ExportCache batchCache = ExportCache.getCache();
            if (batchCache == null) {
                LogHelper.devExc(new WTException("Export cache is not available."), "Export cache is not available. Should not happen.");
            }
            EPMBuildHistory history = (EPMBuildHistory) object;
            if (logger.isDebugEnabled()) {
                logger.debug("exporting " + IxbHndHelper.getDisplayIdentityForIxb(history));
            }

            // Exports the local id attribute through its own attribute handler before the
            // reference values are written.
            IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, history, element, exporter);
            BuildSource buildSource = history.getBuiltBy();
            // A document source is written with its UFID and its container path. A model item
            // source is written with its UFID only. Any other source type writes no buildSource
            // reference at all.
            if (buildSource instanceof EPMDocument) {
                String ufidString = IxbHndHelper.getUfidString((EPMDocument) buildSource, exporter);
                String containerPath = IxbHndHelper.getPathOfContainer(((WTContained) buildSource).getContainerReference());
                element.addValue("buildSource/ObjectReference/ufid", ufidString);
                IxbHndHelper.exportContainerPathAttribute(exporter, element, "buildSource/ObjectReference/objectContainerPath", containerPath);
            } else if (buildSource instanceof ModelItem) {
                element.addValue("buildSource/ObjectReference/ufid", IxbHndHelper.getUfidString((ModelItem) buildSource, exporter));
            }

            // The target UFID and container path are always written. On import, getRoleBObject
            // reads them back through getLinkRoleBTag.
            WTPart buildSorceTarget = (WTPart) history.getBuilt();
            String targetUfidString = IxbHndHelper.getUfidString(buildSorceTarget, exporter);
            String targetContainerPath = IxbHndHelper.getPathOfContainer(buildSorceTarget.getContainerReference());
            element.addValue("buildTarget/ObjectReference/ufid", targetUfidString);
            IxbHndHelper.exportContainerPathAttribute(exporter, element, "buildTarget/ObjectReference/objectContainerPath", targetContainerPath);

            // The build type and status are written as exported. On import, createLinkObject reads
            // status to decide whether to skip the link, and updateBuildHistory writes it back if
            // it differs.
            element.addValue("buildType", history.getBuildType());
            element.addValue("status", history.getStatus());

            // Only structure-role histories carry per-link detail. ExportCache loads usage links
            // only for targets of such histories, so a non-structure history skips this whole
            // block.
            if (history.isBuildStructureRole()) {
                //usage links of the built part
                WTCollection usageLinks = (WTCollection) batchCache.usageLinks.get(buildSorceTarget);
                if (usageLinks != null) {
                    for (Iterator usageLinksIter = usageLinks.persistableIterator(); usageLinksIter.hasNext();) {
                        WTPartUsageLink usageLink = (WTPartUsageLink) usageLinksIter.next();
                        if (logger.isDebugEnabled()) {
                            logger.debug("exporting built details of " + usageLink);
                        }
                        boolean additionalLink = false;

                        // A usage link counts as built only when it has a source identification
                        // with an application tag. Other links of the part are left out of
                        // builtLink elements, though their occurrences still feed the map used for
                        // deleted references.
                        if (usageLink.getSourceIdentification() != null) {
                            if (usageLink.getSourceIdentification().getApplicationTag() != null) {
                                WTCollection vec = (WTCollection) batchCache.link2Occurrences.get(usageLink);
                                // A link with no occurrences gets an empty set, so the occurrence
                                // loop and isBulkItem below can run without null checks.
                                if (vec == null) {
                                    vec = new WTHashSet();
                                }

                                IxbElement builtLe = element.addElement("builtLink");
                                // The usage link's UFID is the key that updateBuildHistory
                                // resolves on import to find the same link again.
                                builtLe.addValue("builtBuildableLink/ObjectReference/ufid", getUfidString(batchCache, usageLink));

                                // Only the part before "&&" is compared. Example: uniqueId
                                // "501&&ea" on a link whose child master has id 501 gives linkId
                                // "501", which matches, so the link is treated as an additional
                                // link. That is the form markAdditionalLinkAsBuilt writes.
                                String uniqueId = usageLink.getSourceIdentification().getUniqueId();
                                String identifier = PersistenceHelper.getObjectIdentifier(usageLink.getUses()).getId() + "";
                                String linkId = uniqueId;
                                int occurTemp = linkId.indexOf("&&");
                                if (occurTemp != -1) {
                                    linkId = linkId.substring(0, occurTemp);
                                }
                                if (identifier.equals(linkId)) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("additional link");
                                    }
                                    additionalLink = true;
                                    //link is added additionally
                                    builtLe.addValue("additionalLink/ObjectReference/ufid", getUfidString(batchCache, usageLink.getUses()));
                                } else {
                                    //non-bulk items are exported by their build source master,
                                    //bulk items by the link they were built from
                                    boolean bulkItem = isBulkItem(usageLink, vec);
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("bulok item = " + bulkItem + " buildSource = " + buildSource);
                                    }

                                    if (buildSource instanceof EPMDocument) {
                                        if (!bulkItem) {
                                            // For a non-bulk link the unique id is the object id
                                            // of a document master. findDocumentMaster scans the
                                            // cached UFID keys for a master with that id. If none
                                            // matches, the same id is tried as a model item
                                            // master, which covers a source that is now a model
                                            // item.
                                            EPMDocumentMaster docMaster = batchCache.findDocumentMaster(uniqueId);
                                            if (docMaster != null) {
                                                builtLe.addValue("builtFromBuildSourceMaster/ObjectReference/ufid", getUfidString(batchCache, docMaster));
                                            } else {
                                                ModelItemMaster miMaster = batchCache.findModelItemMaster(uniqueId);
                                                if (miMaster != null) {
                                                    //the built by changed to model item instead of epmdocument
                                                    builtLe.addValue("builtFromBuildSourceMaster/ObjectReference/ufid", getUfidString(batchCache, miMaster));
                                                } else {
                                                    LogHelper.devExc(new WTException("Object with id " + builtLe + " not found."), "ExpImpForEPMBuildHistory.exportAttributes. should not happen");
                                                }
                                            }
                                        } else {
                                            // memberLinks groups the member links of each child
                                            // document by their unique link id as a string, so the
                                            // usage link's unique id selects the member link it
                                            // was built from.
                                            HashMap histories = (HashMap) batchCache.memberLinks.get(buildSource);
                                            EPMMemberLink link = null;
                                            if (histories != null) {
                                                link = (EPMMemberLink) histories.get(uniqueId);
                                            }
                                            if (link != null) {
                                                builtLe.addValue("builtFromLink/ObjectID/ufid", getUfidString(batchCache, link));
                                                // The unique id is parsed as a long and written
                                                // back, so it must be numeric on this path. The
                                                // member link keys come from getUniqueLinkID, so a
                                                // match is numeric.
                                                builtLe.addValue("builtFromLink/uniqueLinkID", Long.valueOf(uniqueId).longValue() + "");
                                            } else {
                                                //fall back to the model item links of the document's root item
                                                ModelItemLink miLink = null;
                                                // When no member link matches, the model item links
                                                // under the document's root item are tried with the
                                                // same unique id. A document with no root item goes
                                                // straight to the developer exception.
                                                if ((((EPMDocument) buildSource)).getRootItem() != null) {
                                                    HashMap link2len = (HashMap) batchCache.modelItemLinks.get((((EPMDocument) buildSource)).getRootItem());
                                                    if (link2len != null) {
                                                        miLink = (ModelItemLink) link2len.get(uniqueId);
                                                    }
                                                }
                                                if (miLink != null) {
                                                    builtLe.addValue("builtFromLink/ObjectID/ufid", getUfidString(batchCache, miLink));
                                                    builtLe.addValue("builtFromLink/uniqueLinkID", uniqueId + "");
                                                } else {
                                                    LogHelper.devExc(new WTException("Object with id " + builtLe + " not found."), "ExpImpForEPMBuildHistory.exportAttributes. should not happen");
                                                }
                                            }
                                        }
                                    } else if (buildSource instanceof ModelItem) {
                                        // For a model item source, a non-bulk link is matched only
                                        // against model item masters, and a bulk link only against
                                        // the links of that model item. A miss on the non-bulk
                                        // branch writes nothing and raises no error.
                                        if (!bulkItem) {
                                            ModelItemMaster miMaster = batchCache.findModelItemMaster(uniqueId);
                                            if (miMaster != null) {
                                                builtLe.addValue("builtFromBuildSourceMaster/ObjectReference/ufid", getUfidString(batchCache, miMaster));
                                            }
                                        } else {
                                            HashMap link2len = (HashMap) batchCache.modelItemLinks.get(buildSource);
                                            ModelItemLink miLink = null;
                                            if (link2len != null) {
                                                miLink = (ModelItemLink) link2len.get(uniqueId);
                                            }
                                            if (miLink != null) {
                                                builtLe.addValue("builtFromLink/ObjectID/ufid", getUfidString(batchCache, miLink));
                                                builtLe.addValue("builtFromLink/uniqueLinkID", uniqueId + "");
                                            } else {
                                                LogHelper.devExc(new WTException("Object with id " + builtLe + " not found."), "ExpImpForEPMBuildHistory.exportAttributes. should not happen");
                                            }
                                        }
                                    } else {
                                        LogHelper.devExc(new WTException("Object with id " + builtLe + " not found."), "ExpImpForEPMBuildHistory.exportAttributes. should not happen");
                                    }
                                }
                                // Every occurrence of the usage link is examined. Only buildable
                                // occurrences whose source identification has an application tag
                                // are written.
                                for (Iterator oemIter = vec.persistableIterator(); oemIter.hasNext();) {
                                    PartUsesOccurrence connOem = (PartUsesOccurrence) oemIter.next();
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("exporting built details of " + connOem);
                                    }
                                    if (connOem instanceof BuildableOccurrence) {
                                        BuildReference occurrenceSource = ((BuildableOccurrence) connOem).getSourceIdentification();
                                        if (occurrenceSource != null && occurrenceSource.getApplicationTag() != null) {
                                            // Additional links record only the occurrence's global
                                            // id. buildOccurrencesOnAdditionalLink rebuilds the
                                            // reference from the child id and the occurrence name.
                                            if (additionalLink) {
                                                builtLe.addElement("builtOccurrence").addValue("usesOccurrenceGlobalId", connOem.getUsesOccurrenceGlobalId());
                                            } else {
                                                // Each pair holds the built part occurrence together
                                                // with what it was built from: either the CAD
                                                // occurrence's name, or a CAD link with its unique
                                                // id.
                                                IxbElement myOccLe = builtLe.addElement("builtOccurrencePair");
                                                IxbElement builtOccurrence = myOccLe.addElement("builtOccurrence");
                                                builtOccurrence.addValue("usesOccurrenceGlobalId", connOem.getUsesOccurrenceGlobalId());

                                                // epmUsesOccurrences is keyed by each CAD
                                                // occurrence's usesOccurrenceIdentifier as a string,
                                                // so the occurrence's source unique id is looked up
                                                // directly in it. A hit exports the CAD occurrence
                                                // name, and buildOccurrencesAndLink looks it up by
                                                // name on import.
                                                EPMUsesOccurrence occ = (EPMUsesOccurrence) batchCache.epmUsesOccurrences.get(occurrenceSource.getUniqueId());
                                                if (occ != null) {
                                                    myOccLe.addElement("builtFromOccurrence").addValue("name", occ.getName());
                                                } else {
                                                    if (buildSource instanceof EPMDocument) {
                                                        HashMap histories = (HashMap) batchCache.memberLinks.get(buildSource);
                                                        EPMMemberLink link = null;
                                                        if (histories != null) {
                                                            // The unique id is trimmed before the lookup,
                                                            // because the map keys are built from
                                                            // getUniqueLinkID with no spaces.
                                                            link = (EPMMemberLink) histories.get((occurrenceSource.getUniqueId()).trim());
                                                        }
                                                        if (link != null) {
                                                            myOccLe.addValue("builtFromLink/ObjectID/ufid", getUfidString(batchCache, link));
                                                            myOccLe.addValue("builtFromLink/uniqueLinkID", Long.parseLong((occurrenceSource.getUniqueId()).trim()) + "");
                                                        } else {
                                                            String occUniqueId = occurrenceSource.getUniqueId().trim();
                                                            ModelItemLink miLink = null;
                                                            // The model item link is looked up through the root
                                                            // item, and the values are written even when the
                                                            // lookup fails. getUfidString then reports the
                                                            // missing UFID.
                                                            if ((((EPMDocument) buildSource)).getRootItem() != null) {
                                                                HashMap link2len = (HashMap) batchCache.modelItemLinks.get((((EPMDocument) buildSource)).getRootItem());
                                                                if (link2len != null) {
                                                                    miLink = (ModelItemLink) link2len.get(occUniqueId);
                                                                }
                                                                myOccLe.addValue("builtFromLink/ObjectID/ufid", getUfidString(batchCache, miLink));
                                                                myOccLe.addValue("builtFromLink/uniqueLinkID", occUniqueId + "");
                                                            }
                                                        }
                                                    } else if (buildSource instanceof ModelItem) {
                                                        String occUniqueId = occurrenceSource.getUniqueId().trim();
                                                        HashMap links = (HashMap) batchCache.modelItemLinks.get(buildSource);
                                                        ModelItemLink miLink = null;
                                                        if (links != null) {
                                                            miLink = (ModelItemLink) links.get(occUniqueId);
                                                        }
                                                        myOccLe.addValue("builtFromLink/ObjectID/ufid", getUfidString(batchCache, miLink));
                                                        myOccLe.addValue("builtFromLink/uniqueLinkID", occUniqueId + "");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Maps each usesOccurrenceIdentifier of the target's occurrences to its
                // occurrence. Deleted build references keep only that numeric identifier, and this
                // map turns it into a global id that can be matched on another system.
                HashMap usesOccsPubId2Occurrence = new HashMap();
                WTCollection occUsageLinks = (WTCollection) batchCache.usageLinks.get(buildSorceTarget);
                if (occUsageLinks != null) {
                    for (Iterator usageIter = occUsageLinks.persistableIterator(); usageIter.hasNext();) {
                        WTPartUsageLink usageLink = (WTPartUsageLink) usageIter.next();
                        //get the usage link occurrences
                        WTCollection vec = (WTCollection) batchCache.link2Occurrences.get(usageLink);
                        if (vec != null) {
                            for (Iterator oemIter = vec.persistableIterator(); oemIter.hasNext();) {
                                PartUsesOccurrence connOem = (PartUsesOccurrence) oemIter.next();
                                Long UsesOccurrenceIdentifier = connOem.getUsesOccurrenceIdentifier();
                                if (UsesOccurrenceIdentifier != null) {
                                    usesOccsPubId2Occurrence.put(UsesOccurrenceIdentifier, connOem);
                                }
                            }
                        }
                    }
                }
                WTCollection delLinks = (WTCollection) batchCache.deletedBuildReferences.get(buildSorceTarget);
                if (delLinks != null) {
                    // The iterator is limited to DeletedBuildReference objects, so anything else
                    // stored under the target's entry is ignored.
                    for (Iterator delLinksIter = delLinks.persistableIterator(DeletedBuildReference.class, true); delLinksIter.hasNext();) {
                        DeletedBuildReference deletedBuildReference = (DeletedBuildReference) delLinksIter.next();
                        if (logger.isDebugEnabled()) {
                            logger.debug("exporting deleted build reference " + deletedBuildReference);
                        }
                        BuildReference ref = deletedBuildReference.getSourceIdentification();
                        String docLinkUfid = null;
                        String docLinkUniqueId = null;
                        // The deleted reference's unique id is resolved the same way as for built
                        // occurrences: first a member link of the document, then a model item link
                        // under its root item, or for a model item source its own model item
                        // links.
                        if (buildSource instanceof EPMDocument) {
                            HashMap histories = (HashMap) batchCache.memberLinks.get(buildSource);
                            EPMMemberLink link = null;
                            if (histories != null) {
                                link = (EPMMemberLink) histories.get((ref.getUniqueId()).trim());
                            }
                            if (link != null) {
                                docLinkUfid = getUfidString(batchCache, link);
                                // Parsing and printing the id again removes any leading zeros or
                                // padding, so the exported id matches the long value the member
                                // link reports.
                                docLinkUniqueId = Long.parseLong((ref.getUniqueId()).trim()) + "";
                            } else {
                                docLinkUniqueId = ref.getUniqueId().trim();
                                ModelItemLink miLink = null;
                                if ((((EPMDocument) buildSource)).getRootItem() != null) {
                                    HashMap link2len = (HashMap) batchCache.modelItemLinks.get((((EPMDocument) buildSource)).getRootItem());
                                    if (link2len != null) {
                                        miLink = (ModelItemLink) link2len.get(docLinkUniqueId);
                                    }
                                    docLinkUfid = getUfidString(batchCache, miLink);
                                }
                            }
                        } else if (buildSource instanceof ModelItem) {
                            docLinkUniqueId = ref.getUniqueId().trim();
                            HashMap links = (HashMap) batchCache.modelItemLinks.get(buildSource);
                            ModelItemLink miLink = null;
                            if (links != null) {
                                miLink = (ModelItemLink) links.get(docLinkUniqueId);
                            }
                            docLinkUfid = getUfidString(batchCache, miLink);
                        }
                        // A deleted reference whose CAD link cannot be resolved to a UFID is not
                        // exported at all, because on import it could not be tied to a link.
                        if (docLinkUfid != null) {
                            IxbElement delBuiltLinkec = element.addElement("deletedBuildReference");
                            delBuiltLinkec.addValue("builtFromLink/ObjectID/ufid", docLinkUfid);
                            delBuiltLinkec.addValue("builtFromLink/uniqueLinkID", docLinkUniqueId);
                            // The CAD-sync status is written as its string form.
                            // importDeletedBuildReference turns it back with
                            // DBRCADSynchronized.toDBRCADSynchronized.
                            delBuiltLinkec.addValue("cadSynchronizedStatus", deletedBuildReference.getCadSynchronized().toString());

                            WTPartMaster partMaster = deletedBuildReference.getChildPartMaster();
                            WTContainerRef deletedLinkContRef = partMaster.getContainerReference();
                            // The child part master's UFID and container path let the import find
                            // the master that the deleted usage pointed at.
                            delBuiltLinkec.addValue("childPartMaster/ObjectReference/ufid", getUfidString(batchCache, partMaster));
                            delBuiltLinkec.addValue("childPartMaster/ObjectReference/objectContainerPath", IxbHndHelper.getPathOfContainer(deletedLinkContRef));
                            Long deletedLinkOccurrenceIdentifier = deletedBuildReference.getUsesOccurrenceIdentifier();
                            // The global id is written only when the reference has an identifier
                            // and a current occurrence of the target still carries it. Otherwise
                            // the element is written without it.
                            if (deletedLinkOccurrenceIdentifier != null) {
                                PartUsesOccurrence oldPartUsesOccurrence = (PartUsesOccurrence) usesOccsPubId2Occurrence.get(deletedLinkOccurrenceIdentifier);
                                if (oldPartUsesOccurrence != null) {
                                    delBuiltLinkec.addValue("usesOccurrenceGlobalId", oldPartUsesOccurrence.getUsesOccurrenceGlobalId());
                                }
                            }
                        }
                    }
                }
            }
            // Written for every exported history, whatever its role. In an archive restore,
            // getBuildRuleID reads this value back instead of computing a new one.
            element.addValue("buildRuleID", history.getBuildRuleID());
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving exportAttributes");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void checkConflicts(List<IxbElement> ixbElementLst, Importer importer) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering checkConflicts");
        }
        try (ProfilePoint pp_checkConflicts = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_checkConflicts");) {
            ImportCache importCache = ImportCache.getCache();
            if (importCache == null) {
                LogHelper.devExc(new WTException("Import cache is not available."), "Import cache is not available. Should not happen.");
            }
            // Elements that match links already in the database go through the common EPM link
            // conflict check.
            List<IxbHndHelper.ElementObjectPair> existingLinks = _findAmongExistingObjects(ixbElementLst, importer);
            for (IxbHndHelper.ElementObjectPair pair : existingLinks) {
                IxbElement linkElement = pair.element;
                BinaryLink linkObj = (BinaryLink) pair.object;
                EPMHndHelper.checkConflictsForLink(linkElement, importer, linkObj);
            }
            // Each linksInfo entry is {source reference, target reference, status, link element}.
            // Entries whose ends did not both resolve are skipped here.
            for (Object[] entry : (ArrayList<Object[]>) importCache.linksInfo) {
                IxbElement buildSourceIxbElement = (IxbElement) entry[0];
                IxbElement buildTargetIxbElement = (IxbElement) entry[1];
                IxbElement link = (IxbElement) entry[3];
                Persistable builtBy = importCache.objCache.get(buildSourceIxbElement);
                Persistable built = importCache.objCache.get(buildTargetIxbElement);
                if (built != null && builtBy != null) {
                    try {
                        // The id itself is discarded. The call only tests whether a build rule id
                        // can be found for this pair.
                        getBuildRuleID(link, (BuildSource) builtBy, (WTPart) built, importCache, importer);
                    } catch (WTException wte) {
                        // Conflict "10" takes the source and target as arguments and is registered
                        // against the link element under the default conflict type.
                        IXBImpConflict impConflict = new IXBImpConflict(RESOURCE, "10", new Object[]{builtBy, built}, importer.generalConflictSet.getCurrentObjectID(), false);
                        importer.generalConflictSet.addConflict(IXBConflictType.DEFAULT_IXB_CONFLICT, impConflict, link, importer, null);
                    }
                }
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Leaving checkConflicts");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void prepareForCheckConflicts(List<IxbElement> ixbElementLst, Importer importer) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering prepareForCheckConflicts");
        }
        try (ProfilePoint pp_prepareForCheckConflicts = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_prepareForCheckConflicts");) {
            super.prepareForCheckConflicts(ixbElementLst, importer);
            // Resetting first is needed because getCache only builds a cache when the slot is
            // empty. Without it, a cache from an earlier batch on this thread would answer for
            // this batch.
            ImportCache.resetCache();
            ImportCache.getCache(ixbElementLst, importer);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving prepareForCheckConflicts");
        }
    }

    @Override
    protected void logMissingEndpointsError(Persistable roleA, Persistable roleB) throws WTException {
        Object[] objects = {};
        if (roleA == null) {
            LogHelper.userError("91", objects);
        }

        if (roleB == null) {
            LogHelper.userError("92", objects);
        }
    }

    /**
     * @param myccl
     * @param importer
     * @param roleA
     * @param roleB
     * @return link build history
     */
    @Override
    protected Object createLinkObject(IxbElement myccl, Importer importer, Persistable roleA, Persistable roleB) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering createLinkObject with source = " + roleA + " tagret = " + roleB);
        }

        try {
            ImportCache importCache = null;
            // Outside an archive restore the cache must exist, because both the skip check and
            // getBuildRuleID read it.
            if (!ArchiveHelper.isArchiveRestoreContext(importer)) {
                importCache = ImportCache.getCache();
                if (importCache == null) {
                    LogHelper.devExc(new WTException("Import cache is not available."), "Import cache is not available. Should not happen.");
                }
                int buildStatus = ((Integer) myccl.getIntValue("status")).intValue();
                //if the target part already has the built history
                //then the building is not happening.
                //so ignore the history comming from import
                if (buildStatus == 1) {
                    Object[] hists = (Object[]) importCache.target2SourcesAndHistories.get(roleB);
                    if (hists != null) {
                        WTValuedHashMap sources2Hist = null;
                        if (roleA instanceof EPMDocument) {
                            sources2Hist = (WTValuedHashMap) hists[0];
                        } else if (roleA instanceof ModelItem) {
                            sources2Hist = (WTValuedHashMap) hists[1];
                        }
                        if (sources2Hist != null && sources2Hist.containsKey(roleA)) {
                            EPMBuildHistory hist = (EPMBuildHistory) sources2Hist.getPersistable(roleA);
                            if (hist.getStatus() == 0 || hist.getStatus() == 2) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("ignoring the link (target edited) as already imported built/reverse built history exists");
                                }
                                return null;
                            }
                        }
                    }
                }
            }
            // Document and model item sources differ only in the overload of newEPMBuildHistory.
            // The build type and status come from the XML as they are.
            if (roleA instanceof EPMDocument) {
                // importCache is null during an archive restore, but getBuildRuleID does not read
                // it in that context.
                long rulesId = getBuildRuleID(myccl, (BuildSource) roleA, (WTPart) roleB, importCache, importer);
                EPMDocument doc = (EPMDocument) roleA;
                EPMBuildHistory link = EPMBuildHistory.newEPMBuildHistory(doc, (WTPart) roleB, rulesId, ((Integer) myccl.getIntValue("buildType")).intValue(), ((Integer) myccl.getIntValue("status")).intValue());
                if (logger.isTraceEnabled()) {
                    logger.trace("Leaving  createLinkObject with link with unique ID " + rulesId + " link " + link);
                }
                return link;
            } else if (roleA instanceof ModelItem) {
                long rulesId = getBuildRuleID(myccl, (BuildSource) roleA, (WTPart) roleB, importCache, importer);
                ModelItem modelItem = (ModelItem) roleA;
                EPMBuildHistory link = EPMBuildHistory.newEPMBuildHistory(modelItem, (WTPart) roleB, rulesId, ((Integer) myccl.getIntValue("buildType")).intValue(), ((Integer) myccl.getIntValue("status")).intValue());
                if (logger.isTraceEnabled()) {
                    logger.trace("Leaving  createLinkObject with link with unique ID " + rulesId + " link " + link);
                }
                return link;
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Leaving  createLinkObject with link = null");
            }
            // A source that is neither a document nor a model item produces no link.
            return null;
        } catch (Exception e) {
            // Any failure while building the link, including a missing rule id, is logged as a
            // developer exception and the element gets no link.
            LogHelper.devExc(e, "ExpImpForEPMBuildHistory: could not create a EPMBuildHistory");
            return null;
        }
    }

    /*
     * Looks up the build rule id for the given build source and target part.
     */
    protected Long getBuildRuleID(IxbElement myccl, BuildSource source, WTPart part, ImportCache importCache, Importer importer) throws WTException {
        BuildSource buildSource = null;
        if (ArchiveHelper.isArchiveRestoreContext(importer)) {
            return Long.valueOf(myccl.getIntValue("buildRuleID").intValue());
        } else {
            if (source instanceof EPMDocument) {
                buildSource = (EPMDocument) source;
                return (Long) ((WTKeyedMap) importCache.idsForDocs.get(part)).get(buildSource);
            } else if (source instanceof ModelItem) {
                buildSource = (ModelItem) source;
                return (Long) ((WTKeyedMap) importCache.idsForModelItems.get(part)).get(((ModelItem) buildSource).getMaster());
            } else {
                // Any other source type is reported as a developer exception and null is returned.
                LogHelper.devExc(new WTException("Build Rule Id not found."), "Build Rule Id not found. Should not happen.");
                return null;
            }
        }
    }

    /**
     * Uses the rule's application tag when a rule is known. Otherwise it builds the tag from the
     * class name and the history's rule id. Example: with no rule and rule id 42, the tag is
     * "wt.epm.build.EPMBuildRule:42".
     */
    protected String getApplicationTag(EPMBuildHistory history, EPMBuildRule rule) throws WTException {
        if (rule != null) {
            return rule.getApplicationTag();
        }
        return EPMBuildRule.class.getName() + ":" + history.getBuildRuleID();
    }

    /**
     * @param createdLinksAndObjects List
     * @param importer Importer
     * @return List
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> persistLinkObject(List<IxbHndHelper.ElementObjectPair> createdLinksAndObjects, Importer importer) throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("Entering persistLinkObject");
        }

        try (ProfilePoint pp_persistLinkObject = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_persistLinkObject");) {
            try {
                List<IxbHndHelper.ElementObjectPair> pairLst = new ArrayList<IxbHndHelper.ElementObjectPair>();
                WTArrayList objsToStore = new WTArrayList();
                for (IxbHndHelper.ElementObjectPair pair : createdLinksAndObjects) {
                    IxbElement link = pair.element;
                    // isLinkIgnored also runs EPMHndHelper.isActionSupported on the element before
                    // asking the base class.
                    if (isLinkIgnored(link, importer)) {
                        pairLst.add(new IxbHndHelper.ElementObjectPair(link, null));
                        continue;
                    }
                    EPMBuildHistory buildHists = (EPMBuildHistory) pair.object;
                    pairLst.add(pair);
                    objsToStore.add(buildHists);
                }
                // Inserted through the server-side manager as a single batch for every non-ignored
                // history.
                PersistenceServerHelper.manager.insert(objsToStore);
                if (logger.isDebugEnabled()) {
                    logger.debug("persisting objsToStore = " + objsToStore);
                }
                if (logger.isTraceEnabled()) {
                    logger.trace("Leaving persistLinkObject with pairList = " + pairLst);
                }
                return pairLst;
            } catch (Exception e) {
                // Any failure in the batch, including the insert, is logged as a developer
                // exception and null is returned instead of a list.
                LogHelper.devExc(e, "ExpImpForEPMBuildHistory.persistLinkObject: could not store an object");
                return null;
            }
        }
    }

    /**
     * @param objectsTobeImported List
     * @param importer Importer
     * @return List
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(List<IxbHndHelper.ElementObjectPair> objectsTobeImported, Importer importer) throws WTException {
        try (ProfilePoint pp_importObjectsAttributes = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_importObjectsAttributes");) {
            if (logger.isTraceEnabled()) {
                logger.trace("Entering importObjectsAttributes");
            }
            super.importObjectsAttributes(objectsTobeImported, importer);

            List<IxbHndHelper.ElementObjectPair> pairLst = new ArrayList<IxbHndHelper.ElementObjectPair>();
            // A null list is treated as empty.
            int length = objectsTobeImported == null ? 0 : objectsTobeImported.size();
            for (int i = 0; i < length; i++) {
                IxbHndHelper.ElementObjectPair pair = (IxbHndHelper.ElementObjectPair) objectsTobeImported.get(i);
                if (isLinkIgnored(pair.element, importer)) {
                    pairLst.add(new IxbHndHelper.ElementObjectPair(pair.element, null));
                    continue;
                }
                pairLst.add(pair);
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Leaving importObjectsAttributes with pairList = " + pairLst);
            }
            return pairLst;
        }

    }

    /**
     * @param myList List
     * @param importer Importer
     * @return List
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore(List<IxbHndHelper.ElementObjectPair> myList, Importer importer) throws WTException {
        try (ProfilePoint pp_importObjectsAttributesAfterStore = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_importObjectsAttributesAfterStore");) {
            if (logger.isTraceEnabled()) {
                logger.trace("Entering importObjectsAttributesAfterStore");
            }
            super.importObjectsAttributesAfterStore(myList, importer);
            List<IxbHndHelper.ElementObjectPair> pairLst = new ArrayList<IxbHndHelper.ElementObjectPair>();
            List<IxbHndHelper.ElementObjectPair> newList = new ArrayList<IxbHndHelper.ElementObjectPair>();
            int length = myList == null ? 0 : myList.size();
            for (int i = 0; i < length; i++) {
                IxbHndHelper.ElementObjectPair pair = (IxbHndHelper.ElementObjectPair) myList.get(i);
                if (isLinkIgnored(pair.element, importer)) {
                    pairLst.add(new IxbHndHelper.ElementObjectPair(pair.element, null));
                    continue;
                }
                newList.add(pair);
                pairLst.add(pair);
            }
            if (!newList.isEmpty()) {
                updateBuildHistory(newList, importer);
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Leaving importObjectsAttributesAfterStore with pairList =" + pairLst);
            }
            return pairLst;
        }
    }

    @SuppressWarnings("unchecked")
    private void updateBuildHistory(List<IxbHndHelper.ElementObjectPair> newList, Importer importer) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering updateBuildHistory with list =" + newList);
        }
        try (ProfilePoint pp_updateBuildHistory = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_updateBuildHistory");) {
            int length = newList == null ? 0 : newList.size();
            ArrayList linkAndObjectReferences = new ArrayList();

            // Despite its name, this is keyed by the target part and holds the set of build
            // sources for that part. ExpImpLinkHelper.getRules takes it to find the rules for each
            // target.
            WTKeyedMap sourceToBuiltLinkRefs = new WTKeyedHashMap();
            WTKeyedMap history2BuiltLinkRefs = new WTKeyedHashMap();

            WTHashSet builtHistories = new WTHashSet();

            // Keyed by target part. Each history puts a new list here, so when several histories
            // in the batch share a target, the last history's list of deleted references is the
            // one kept.
            WTKeyedMap target2DeletedBuildRefs = new WTKeyedHashMap();

            // Each builtLink element maps to its builtBuildableLink reference, that is, the usage
            // link on the target.
            HashMap builtLinkRef2Link = new HashMap();
            HashMap usageLinkRef2ChildPartMaster = new HashMap();
            // Each builtLink element maps to its list of builtOccurrencePair elements. The list is
            // empty when none were exported.
            HashMap childUsageLinkRef2SourceLinkRef = new HashMap();
            HashMap childOccurrenceRef2SourceLinkRef = new HashMap();
            HashMap builtLinkRef2BuiltFromLinkRef = new HashMap();
            HashMap deletedLinkRef2SourceLinkRef = new HashMap();
            HashMap deletedLinkRef2DeletedChildMasterRef = new HashMap();

            // First pass. It only reads XML and fills the maps. Nothing is resolved or queried
            // until every reference has been gathered.
            for (int i = 0; i < length; i++) {

                IxbHndHelper.ElementObjectPair pair = (IxbHndHelper.ElementObjectPair) newList.get(i);
                //part on which the history to be added
                EPMBuildHistory history = (EPMBuildHistory) pair.object;
                IxbElement myccl = pair.element;
                BuildTarget buildSorceTarget = (BuildTarget) history.getBuilt();
                BuildSource buildSource = history.getBuiltBy();

                if (logger.isDebugEnabled()) {
                    logger.debug("History = " + history + " target = " + buildSorceTarget + " source = " + buildSource);
                }

                WTCollection sourceList = (WTCollection) sourceToBuiltLinkRefs.get(buildSorceTarget);
                if (sourceList == null) {
                    sourceList = new WTHashSet();
                    sourceToBuiltLinkRefs.put(buildSorceTarget, sourceList);
                }
                sourceList.add(buildSource);

                // Only histories exported with a structure role have builtLink children. For the
                // others the list stays empty.
                Enumeration children = myccl.getElements("builtLink");
                ArrayList builtChildLinks = new ArrayList();
                history2BuiltLinkRefs.put(history, builtChildLinks);
                while (children.hasMoreElements()) {

                    IxbElement builtChildLink = (IxbElement) children.nextElement();
                    IxbElement childUsaageLinkRef = (IxbElement) builtChildLink.getElement("builtBuildableLink/ObjectReference");
                    // Every reference that needs resolving goes into this one list, so a single
                    // getObjectByObjectReferenceElement call resolves all of them.
                    linkAndObjectReferences.add(childUsaageLinkRef);
                    builtChildLinks.add(builtChildLink);

                    builtLinkRef2Link.put(builtChildLink, childUsaageLinkRef);

                    ArrayList bom2Buildstructure = new ArrayList();
                    Enumeration lcc = builtChildLink.getElements("builtOccurrencePair");
                    while (lcc.hasMoreElements()) {
                        IxbElement sources = (IxbElement) lcc.nextElement();
                        bom2Buildstructure.add(sources);
                        // A pair exported with builtFromOccurrence has no builtFromLink, so only
                        // pairs that carry a link reference are recorded here.
                        IxbElement myLink = (IxbElement) sources.getElement("builtFromLink/ObjectID");
                        if (myLink != null) {
                            childOccurrenceRef2SourceLinkRef.put(sources, myLink);
                            linkAndObjectReferences.add(myLink);
                        }
                    }
                    childUsageLinkRef2SourceLinkRef.put(builtChildLink, bom2Buildstructure);

                    // Present only for non-bulk links exported with their build source master.
                    // Bulk links carry builtFromLink instead, read just below.
                    IxbElement builtFromLinkMasterRef = (IxbElement) builtChildLink.getElement("builtFromBuildSourceMaster/ObjectReference");
                    if (builtFromLinkMasterRef != null)//for non dig items this is null
                    {
                        usageLinkRef2ChildPartMaster.put(builtChildLink, builtFromLinkMasterRef);
                        linkAndObjectReferences.add(builtFromLinkMasterRef);
                    }

                    IxbElement builtFromLinkref = (IxbElement) builtChildLink.getElement("builtFromLink/ObjectID");
                    if (builtFromLinkref != null) {
                        builtLinkRef2BuiltFromLinkRef.put(builtChildLink, builtFromLinkref);
                        linkAndObjectReferences.add(builtFromLinkref);
                    }

                }

                // Despite its name, the set holds target parts. It feeds the deleted build
                // reference lookup and the occurrence query.
                builtHistories.add(buildSorceTarget);
                Enumeration delchildren = myccl.getElements("deletedBuildReference");
                ArrayList delbuiltChildLinks = new ArrayList();
                target2DeletedBuildRefs.put(buildSorceTarget, delbuiltChildLinks);
                while (delchildren.hasMoreElements()) {

                    IxbElement deletedChildLink = (IxbElement) delchildren.nextElement();
                    // Each deleted reference needs both its CAD link and its child part master
                    // resolved before it can be rebuilt.
                    IxbElement builtChildLink = (IxbElement) deletedChildLink.getElement("builtFromLink/ObjectID");
                    IxbElement sourcePartRef = (IxbElement) deletedChildLink.getElement("childPartMaster/ObjectReference");
                    linkAndObjectReferences.add(builtChildLink);
                    linkAndObjectReferences.add(sourcePartRef);
                    delbuiltChildLinks.add(deletedChildLink);
                    deletedLinkRef2SourceLinkRef.put(deletedChildLink, builtChildLink);
                    deletedLinkRef2DeletedChildMasterRef.put(deletedChildLink, sourcePartRef);
                }

            }
            WTKeyedMap deletedBuildReferences = new WTKeyedHashMap();
            if (!builtHistories.isEmpty()) {
                // Loads the deleted build references already on the targets, so
                // importDeletedBuildReference does not create duplicates.
                deletedBuildReferences = WTPartBuildHelper.service.getDeletedBuildReferences2(builtHistories);
            }

            Map<IxbElement, Persistable> cache = IxbHndHelper.getObjectByObjectReferenceElement(linkAndObjectReferences, importer);
            // Returns two maps keyed by target part: rules per document source and rules per model
            // item source.
            Object[] mc = ExpImpLinkHelper.getRules(sourceToBuiltLinkRefs);
            WTKeyedMap rulesForDocs = (WTKeyedMap) mc[0];
            WTKeyedMap rulesForModelItems = (WTKeyedMap) mc[1];

            // Only the resolved objects that are part usage links are passed on. The occurrence
            // query uses them so that occurrence link references point to these same objects.
            WTHashSet childUsageLinks = new WTHashSet();
            for (Iterator tokenIter = cache.keySet().iterator(); tokenIter.hasNext();) {
                IxbElement usageLinkRef = (IxbElement) tokenIter.next();
                Object temp = cache.get(usageLinkRef);
                if (temp instanceof WTPartUsageLink) {
                    childUsageLinks.add(temp);
                }
            }
            WTKeyedMap occurrencesCache = new WTKeyedHashMap();
            if (!builtHistories.isEmpty()) {
                // Loads the occurrences of all targets grouped by usage link, so each builtLink
                // can find the occurrences it names by global id or by name.
                occurrencesCache = getOccurrences(builtHistories, childUsageLinks);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("rulesForDocs = " + rulesForDocs);
                logger.debug("rulesForModelItems = " + rulesForModelItems);
                logger.debug("dbrCache = " + deletedBuildReferences);
                logger.debug("objCache = " + cache);
                logger.debug("linkAndOccurrences = " + occurrencesCache);
            }

            // Each entry is {source document master or history source, model item child master or
            // null, child part master, false}. ExpImpLinkHelper.getAssociations turns the list
            // into the associations that the child application tag lookups search.
            ArrayList usageLinks = new ArrayList();
            for (int i = 0; i < length; i++) {

                IxbHndHelper.ElementObjectPair pair = (IxbHndHelper.ElementObjectPair) newList.get(i);
                EPMBuildHistory history = (EPMBuildHistory) pair.object;
                IxbElement myccl = pair.element;
                ArrayList children = (ArrayList) history2BuiltLinkRefs.get(history);
                if (children != null) {
                    for (Iterator childrenIter = children.iterator(); childrenIter.hasNext();) {
                        IxbElement usageLinkRef = (IxbElement) childrenIter.next();
                        ArrayList sources = (ArrayList) childUsageLinkRef2SourceLinkRef.get(usageLinkRef);
                        IxbElement childUsageLinkRef = (IxbElement) builtLinkRef2Link.get(usageLinkRef);
                        WTPartUsageLink link = (WTPartUsageLink) cache.get(childUsageLinkRef);
                        // A builtLink whose usage link did not resolve adds nothing here. The
                        // marking pass below reports it.
                        if (link == null) {
                            continue;
                        }
                        for (Iterator connSources = sources.iterator(); connSources.hasNext();) {
                            IxbElement source = (IxbElement) connSources.next();
                            IxbElement partusesoccRef = (IxbElement) childOccurrenceRef2SourceLinkRef.get(source);
                            Object usesOcc = cache.get(partusesoccRef);
                            // A member link contributes the document master it uses. A model item
                            // link contributes the history's source together with the link's child
                            // master.
                            if (usesOcc instanceof EPMMemberLink) {
                                EPMMemberLink ml = (EPMMemberLink) usesOcc;
                                usageLinks.add(new Object[]{ml.getUses(),
                                    null,
                                    link.getUses(),
                                    Boolean.valueOf(false)});
                            } else if (usesOcc instanceof ModelItemLink) {
                                ModelItemLink ml = (ModelItemLink) usesOcc;
                                usageLinks.add(new Object[]{history.getBuiltBy(),
                                    ml.getChildMaster(),
                                    link.getUses(),
                                    Boolean.valueOf(false)});
                            }
                        }

                    }
                }

                // Deleted references need associations for their child part masters too, so they
                // are added in the same way, with the master resolved from childPartMaster.
                children = (ArrayList) target2DeletedBuildRefs.get((WTPart) history.getBuilt());
                if (children != null) {
                    for (Iterator childrenIter = children.iterator(); childrenIter.hasNext();) {
                        IxbElement deletedLinkRef = (IxbElement) childrenIter.next();
                        IxbElement sourceLinkRef = (IxbElement) deletedLinkRef2SourceLinkRef.get(deletedLinkRef);
                        IxbElement childMasterRef = (IxbElement) deletedLinkRef2DeletedChildMasterRef.get(deletedLinkRef);
                        WTPartMaster childMaster = (WTPartMaster) cache.get(childMasterRef);
                        Object usesOcc = cache.get(sourceLinkRef);
                        if (usesOcc instanceof EPMMemberLink) {
                            EPMMemberLink ml = (EPMMemberLink) usesOcc;

                            usageLinks.add(new Object[]{ml.getUses(),
                                null,
                                childMaster,
                                Boolean.valueOf(false)});
                        } else if (usesOcc instanceof ModelItemLink) {
                            ModelItemLink ml = (ModelItemLink) usesOcc;

                            usageLinks.add(new Object[]{history.getBuiltBy(),
                                ml.getChildMaster(),
                                childMaster,
                                Boolean.valueOf(false)});
                        }

                    }
                }

            }

            WTKeyedMap associations = new WTKeyedHashMap();
            if (!usageLinks.isEmpty()) {
                // Only queried when there is at least one pair. Otherwise an empty map is passed
                // on, and each child tag lookup falls back to the sequence pool.
                associations = ExpImpLinkHelper.getAssociations(usageLinks);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("rulesForChild = " + associations);
            }
            WTHashSet objectsToUpdate = new WTHashSet();
            // Third pass. It marks usage links and occurrences for each history and collects them,
            // then updates them in batches.
            for (int i = 0; i < length; i++) {

                IxbHndHelper.ElementObjectPair pair = (IxbHndHelper.ElementObjectPair) newList.get(i);
                EPMBuildHistory history = (EPMBuildHistory) pair.object;
                IxbElement myccl = pair.element;
                BuildTarget buildSourceTarget = (BuildTarget) history.getBuilt();
                BuildSource buildSource = history.getBuiltBy();
                EPMBuildRule rule = null;
                // The rule is looked up by the history's source under its target, in the documents
                // map or the model items map. With no rule, getApplicationTag falls back to the
                // history's rule id.
                if (buildSource instanceof EPMDocument) {
                    WTKeyedMap docs = (WTKeyedMap) rulesForDocs.get(buildSourceTarget);
                    if (docs != null) {
                        rule = (EPMBuildRule) docs.get(buildSource);
                    }
                } else if (buildSource instanceof ModelItem) {
                    WTKeyedMap miMasters = (WTKeyedMap) rulesForModelItems.get(buildSourceTarget);
                    if (miMasters != null) {
                        rule = (EPMBuildRule) miMasters.get(buildSource);
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("History = " + history + " target = " + buildSourceTarget + " source = " + buildSource + " rule = " + rule);
                }
                String appTag = getApplicationTag(history, rule);

                if (logger.isDebugEnabled()) {
                    logger.debug("applicationTag = " + appTag);
                }
                ArrayList children = (ArrayList) history2BuiltLinkRefs.get(history);
                if (children != null) {
                    for (Iterator childrenIter = children.iterator(); childrenIter.hasNext();) {
                        IxbElement usageLinkRef = (IxbElement) childrenIter.next();
                        IxbElement childUsageLinkRef = (IxbElement) builtLinkRef2Link.get(usageLinkRef);
                        WTPartUsageLink link = (WTPartUsageLink) cache.get(childUsageLinkRef);
                        // A usage link that did not resolve raises user error "95", except in a
                        // package import, where missing links are expected. The link is then
                        // skipped.
                        if (link == null || !(link instanceof WTPartUsageLink)) {
                            if (!PackageHelper.isPackageImport(importer)) {
                                LogHelper.userError("95", new Object[]{});
                            }
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("usagelink = " + link);
                        }
                        if (link != null) {
                            WTCollection vec = (WTCollection) occurrencesCache.get(link);
                            // An element carrying additionalLink was exported for a link whose
                            // unique id names its own child master, and it is marked by a separate
                            // path.
                            if (usageLinkRef.getElement("additionalLink") != null) {
                                //we need to build the link
                                objectsToUpdate.addAll(markAdditionalLinkAsBuilt(usageLinkRef, link, appTag, rule, history, vec, importer));
                            } else {
                                objectsToUpdate.addAll(buildOccurrencesAndLink(usageLinkRef, link, appTag, rule, history, vec, cache, childUsageLinkRef2SourceLinkRef, childOccurrenceRef2SourceLinkRef, usageLinkRef2ChildPartMaster, builtLinkRef2BuiltFromLinkRef,
                                        associations, importer));
                            }
                        }
                    }
                }
            }
            if (!objectsToUpdate.isEmpty()) {
                // Usage links and occurrences are updated in two separate server-side batches,
                // split by class.
                WTCollection links = objectsToUpdate.subCollection(WTPartUsageLink.class, true);
                WTCollection occurrencesToUpdate = objectsToUpdate.subCollection(PartUsesOccurrence.class, true);
                if (!links.isEmpty()) {
                    PersistenceServerHelper.manager.update(links);
                    if (logger.isDebugEnabled()) {
                        logger.debug("updatedUsageLinks  = " + links);
                    }
                }
                if (!occurrencesToUpdate.isEmpty()) {
                    PersistenceServerHelper.manager.update(occurrencesToUpdate);
                    if (logger.isDebugEnabled()) {
                        logger.debug("updatedOccs  = " + occurrencesToUpdate);
                    }
                }
            }

            // Runs after the usage links are updated. It reuses the resolved objects, associations
            // and occurrences gathered above rather than loading them again.
            importDeletedBuildReference(newList, importer, target2DeletedBuildRefs, deletedBuildReferences, cache, builtLinkRef2Link, deletedLinkRef2SourceLinkRef, deletedLinkRef2DeletedChildMasterRef, associations, occurrencesCache);

            WTHashSet modifiedHistories = new WTHashSet();
            for (int i = 0; i < length; i++) {

                IxbHndHelper.ElementObjectPair pair = (IxbHndHelper.ElementObjectPair) newList.get(i);
                EPMBuildHistory history = (EPMBuildHistory) pair.object;
                IxbElement myccl = pair.element;
                // Compares each stored history with the status in the XML and updates only the
                // histories whose status differs, in one batch.
                Integer exportedStatus = (Integer) myccl.getIntValue("status");
                if (history.getStatus() != exportedStatus.intValue()) {
                    //status has changed on the history
                    try {
                        history.setStatus(exportedStatus.intValue());
                        modifiedHistories.add(history);
                    } catch (WTPropertyVetoException wpve) {
                        LogHelper.devExc(wpve, "ExpImpForEPMBuildHistory.updateBuildHistory. unable to set status on hisotry");
                    }
                }
            }
            if (modifiedHistories.size() > 0) {
                PersistenceServerHelper.manager.update(modifiedHistories);
                if (logger.isDebugEnabled()) {
                    logger.debug("modifiedHistories  = " + modifiedHistories);
                }
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving updateBuildHistory");
        }
    }

    /**
     * Creates a DeletedBuildReference for each exported deletedBuildReference element whose CAD
     * link and child master resolve, unless an equal one already exists on the target. All new
     * references are saved in one call.
     */
    private void importDeletedBuildReference(List<IxbHndHelper.ElementObjectPair> list, Importer importer, WTKeyedMap linksWithDeleted, WTKeyedMap deletedBuildReferences, Map<IxbElement, Persistable> cacheByUfid, HashMap builtLinkRef2Link,
            HashMap deletedLinkRef2SourceLinkRef, HashMap deletedLinkRef2DeletedChildMasterRef, WTKeyedMap associations, WTKeyedMap occurrencesCache) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering importDeletedBuildReference");
        }
        try (ProfilePoint pp_importDeletedBuildReference = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_importDeletedBuildReference");) {
            //create map caching original occurrences global_id to original occurrence
            WTKeyedMap childPartMaster2OccIdToOcc = new WTKeyedHashMap();
            // Builds a two-level map: usage link role A end, then occurrence global id, then
            // occurrence. getOccurrenceByUsesOccurrenceGlobalId later looks it up with the target
            // part, so a deleted reference can get back the identifier of the matching occurrence.
            for (Iterator tokenIter = occurrencesCache.wtKeySet().persistableIterator(); tokenIter.hasNext();) {
                WTPartUsageLink usageLink = (WTPartUsageLink) tokenIter.next();
                WTCollection occurrences = (WTCollection) occurrencesCache.get(usageLink);
                WTReference childPartMasterReference = usageLink.getRoleAObjectRef();
                HashMap occIdToOcc = (HashMap) childPartMaster2OccIdToOcc.get(childPartMasterReference);
                if (occIdToOcc == null) {
                    occIdToOcc = new HashMap();
                    childPartMaster2OccIdToOcc.put(childPartMasterReference, occIdToOcc);
                }
                for (Iterator occIter = occurrences.persistableIterator(); occIter.hasNext();) {
                    PartUsesOccurrence occ = (PartUsesOccurrence) occIter.next();
                    // If two occurrences under the same role A end share a global id, the later
                    // one replaces the earlier.
                    occIdToOcc.put(occ.getUsesOccurrenceGlobalId(), occ);
                }

            }
            if (logger.isDebugEnabled()) {
                logger.debug("globalId2Occurrences = " + childPartMaster2OccIdToOcc);
            }

            WTHashSet dbrs2Save = new WTHashSet();
            int length = list == null ? 0 : list.size();
            for (int i = 0; i < length; i++) {

                IxbHndHelper.ElementObjectPair pair = (IxbHndHelper.ElementObjectPair) list.get(i);
                EPMBuildHistory history = (EPMBuildHistory) pair.object;
                WTPart buildSourceTarget = (WTPart) history.getBuilt();
                ArrayList children = (ArrayList) linksWithDeleted.get(buildSourceTarget);
                if (children != null) {
                    for (Iterator childrenIter = children.iterator(); childrenIter.hasNext();) {
                        IxbElement deletedLinkRef = (IxbElement) childrenIter.next();
                        IxbElement buildLink = (IxbElement) deletedLinkRef2SourceLinkRef.get(deletedLinkRef);
                        Object link = cacheByUfid.get(buildLink);
                        if (logger.isDebugEnabled()) {
                            logger.debug("linkRef = " + buildLink);
                            logger.debug("linkObj = " + link);
                        }

                        // A CAD link that did not resolve skips the element. Outside a package
                        // import a developer log entry is written.
                        if (link != null) {
                            String cadSyncStatus = (String) deletedLinkRef.getValue("cadSynchronizedStatus");
                            String usesOccurrenceID = (String) deletedLinkRef.getValue("usesOccurrenceGlobalId");

                            IxbElement refPartMaster = (IxbElement) deletedLinkRef2DeletedChildMasterRef.get(deletedLinkRef);
                            WTPartMaster childPartMaster = (WTPartMaster) cacheByUfid.get(refPartMaster);
                            // A child master that did not resolve skips the element with no
                            // message.
                            if (childPartMaster != null) {
                                BuildReference reference = null;
                                String appTag = null;
                                if (link instanceof EPMMemberLink) {
                                    EPMMemberLink memberLink = (EPMMemberLink) link;
                                    // A member link gets its child application tag from the
                                    // document master it uses, and its reference id from the
                                    // unique link id.
                                    appTag = getApplicationTag((EPMDocumentMaster) memberLink.getUses(), childPartMaster, associations);
                                    reference = BuildReference.newBuildReference(appTag, memberLink.getUniqueLinkID() + "");
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("appTag = " + appTag);
                                        logger.debug("memberLink.getUniqueLinkID() = " + memberLink.getUniqueLinkID());
                                    }
                                } else if (link instanceof ModelItemLink) {
                                    ModelItemLink miLink = (ModelItemLink) link;
                                    appTag = null;
                                    // A model item link picks the overload by the history's source
                                    // type. The reference id is the model item link's unique id.
                                    if (history.getBuiltBy() instanceof EPMDocument) {
                                        appTag = getApplicationTag((EPMDocument) history.getBuiltBy(), miLink.getChildMaster(), childPartMaster, associations);
                                    } else {
                                        appTag = getApplicationTag((ModelItem) history.getBuiltBy(), miLink.getChildMaster(), childPartMaster, associations);
                                    }
                                    reference = BuildReference.newBuildReference(appTag, miLink.getUniqueId() + "");
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("appTag = " + appTag);
                                        logger.debug("miLink.getUniqueId() = " + miLink.getUniqueId());
                                    }

                                }

                                boolean dbrAlreadyImported = false;
                                WTCollection delLinks = (WTCollection) deletedBuildReferences.get(buildSourceTarget);
                                if (delLinks != null) {
                                    for (Iterator delLinksIter = delLinks.persistableIterator(); delLinksIter.hasNext();) {
                                        DeletedBuildReference deletedBuildReference = (DeletedBuildReference) delLinksIter.next();
                                        // A reference counts as already imported when an existing
                                        // one on the target has an equivalent child master and an
                                        // equal source identification. Example: re-importing the
                                        // same package finds its own earlier references and
                                        // creates none.
                                        if (PersistenceHelper.isEquivalent(deletedBuildReference.getChildPartMaster(), childPartMaster) && deletedBuildReference.getSourceIdentification().equals(reference)) {
                                            dbrAlreadyImported = true;
                                        }
                                    }
                                }
                                if (logger.isDebugEnabled()) {
                                    logger.debug("dbrAlreadyImported = " + dbrAlreadyImported);
                                }
                                if (!dbrAlreadyImported) {
                                    DeletedBuildReference deletedBuildReference = DeletedBuildReference.newDeletedBuildReference();
                                    try {

                                        deletedBuildReference.setParentAssembly(buildSourceTarget);
                                        deletedBuildReference.setSourceIdentification(reference);
                                        deletedBuildReference.setChildPartMaster(childPartMaster);
                                        deletedBuildReference.setCadSynchronized(DBRCADSynchronized.toDBRCADSynchronized(cadSyncStatus));
                                        // The global id is exported only when the original
                                        // occurrence still existed. If no current occurrence of
                                        // the target has it, the reference is saved without an
                                        // occurrence identifier.
                                        if (usesOccurrenceID != null) {
                                            PartUsesOccurrence usesOccurrence = getOccurrenceByUsesOccurrenceGlobalId(childPartMaster2OccIdToOcc, buildSourceTarget, usesOccurrenceID);
                                            if (usesOccurrence != null) {
                                                deletedBuildReference.setUsesOccurrenceIdentifier(usesOccurrence.getUsesOccurrenceIdentifier());
                                            }
                                        }
                                    } catch (WTPropertyVetoException wpve) {
                                        LogHelper.devExc(wpve, "ExpImpForEPMBuildHistory.importDeletedBuildReference. unable to set parent assembly/ build reference/ child master or cad sync status on DBR");
                                    }
                                    dbrs2Save.add(deletedBuildReference);
                                } else {
                                    LogHelper.devLog("Existing DBR found on parent for child " + childPartMaster + " ref = " + reference);
                                }
                            }
                        } else if (!PackageHelper.isPackageImport(importer)) {
                            LogHelper.devLog("ExpImpForEPMBuildHistory.Unable to locate the link for the DeletedBuildReference");
                        }
                    }
                }
            }
            if (!dbrs2Save.isEmpty()) {
                // Saved through PersistenceHelper.manager.save as a single batch.
                PersistenceHelper.manager.save(dbrs2Save);
                if (logger.isDebugEnabled()) {
                    logger.debug("dbrs2Save = " + dbrs2Save);
                }
            }

        }

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving importDeletedBuildReference");
        }

    }

    /**
     * Resolves the builtFromBuildSourceMaster reference under the given element. A model item
     * master is returned as it is. Anything else is turned into its master and cast to
     * EPMDocumentMaster.
     */
    protected static Persistable determineBuildSourceMaster(IxbElement buildLinkLocation, Importer importer) throws WTException {
        Persistable roleAObject = (Persistable) IxbHndHelper.getObjectByObjectReferenceElement(buildLinkLocation.getElement("builtFromBuildSourceMaster/ObjectReference"), importer);
        if (roleAObject instanceof ModelItemMaster) {
            if (logger.isDebugEnabled()) {
                logger.debug("determineBuildSourceMaster buildSource = " + roleAObject);
            }
            return roleAObject;
        }
        roleAObject = (EPMDocumentMaster) IxbHndHelper.makeSureItIsMaster(roleAObject);
        if (logger.isDebugEnabled()) {
            logger.debug("determineBuildSourceMaster builtFrom = " + roleAObject);
        }
        return roleAObject;
    }

    /**
     * Resolves the builtFromLink/ObjectID reference under the given element and returns the member
     * link or model item link it names, or whatever the resolver returns.
     */
    protected static Persistable determineCADLink(IxbElement buildLinkLocation, Importer importer) throws WTException {
        Persistable roleAObject = (Persistable) IxbHndHelper.getObjectByObjectReferenceElement(buildLinkLocation.getElement("builtFromLink/ObjectID"), importer);
        if (logger.isDebugEnabled()) {
            logger.debug("determineCADLink link = " + roleAObject);
        }
        return roleAObject;
    }

    /**
     * Marks an additional usage link and its occurrences as built.
     * <br>
     *
     * @param link IxbElement
     * @param objectToLink usage link
     * @param appTag String
     * @param rule EPMBuildRule
     * @param history EPMBuildHistory
     * @param vec existing occurrences
     * @param importer Importer
     * @throws WTException
     */
    protected WTCollection markAdditionalLinkAsBuilt(IxbElement link, Persistable objectToLink, String appTag, EPMBuildRule rule, EPMBuildHistory history, WTCollection vec, Importer importer) throws WTException {
        try (ProfilePoint pp_markAdditionalLinkAsBuilt = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_markAdditionalLinkAsBuilt");) {
            if (logger.isTraceEnabled()) {
                logger.trace("Entering markAdditionalLinkAsBuilt");
            }
            WTHashSet vecD = new WTHashSet();
            try {
                String identifier = String.valueOf(((WTPartUsageLink) objectToLink).getUses().getPersistInfo().getObjectIdentifier().getId());
                BuildReference ref = BuildReference.newBuildReference(appTag, identifier + "&&" + ((WTPartUsageLink) objectToLink).getQuantity().getUnit());
                ((WTPartUsageLink) objectToLink).setSourceIdentification(ref);
                // The link's occurrences are marked before the link is added, so the returned set
                // holds both the occurrences and the link for the batch update.
                WTCollection objectsToUpdate = buildOccurrencesOnAdditionalLink(link, (WTPartUsageLink) objectToLink, rule, history, appTag, vec, importer);
                vecD.addAll(objectsToUpdate);
                vecD.add(objectToLink);
            } catch (WTPropertyVetoException wpe) {
                LogHelper.userError("97", new Object[]{});
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Leaving markAdditionalLinkAsBuilt with objectsToUpdate " + vecD);
            }
            return vecD;
        }
    }

    /**
     * @return int
     */
    @Override
    public int getImportPriority() throws WTException {
        // Returns 90 as this handler's import priority. The importer uses it to decide when
        // histories are imported relative to the parts and documents they link.
        return 90;
    }

    //For development use
    protected static void printout(String printthis) {
        String temp = "ExpImpForEPMBuildHistory.";
        LogHelper.devLog(temp + printthis);
        logger.debug(printthis);
    }

    /**
     * Finds every UsesOccurrence whose context is one of the given parts and groups them by link
     * reference. The link references are first connected to the given usage links and the rest
     * inflated, so each key points at an object the caller already holds. Empty parts give an
     * empty map with no query.
     */
    public static WTKeyedMap getOccurrences(WTCollection parts, WTCollection usageLinks) throws WTException {
        try (ProfilePoint pp_getOccurrences = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_getOccurrences");) {
            WTKeyedMap linkAndOccurrences = new WTKeyedHashMap();
            if (!parts.isEmpty()) {
                QuerySpec query = new QuerySpec(UsesOccurrence.class);
                query.appendWhere(new SearchCondition(UsesOccurrence.class, "contextReference.key.id", parts.toArray(new long[parts.size()])), 0);
                QueryResult qr = PersistenceHelper.manager.find(query);
                WTArrayList linkReferences = new WTArrayList();
                while (qr.hasMoreElements()) {
                    UsesOccurrence occurrence = (UsesOccurrence) qr.nextElement();
                    linkReferences.add(occurrence.getLinkReference());
                }
                // Connecting before inflating means that references to the supplied usage links
                // reuse those objects and are not loaded again.
                linkReferences.connectAll(usageLinks);//connect as a group
                linkReferences.inflate();

                // The result is walked a second time after the references are resolved, to group
                // each occurrence under its link reference.
                qr.reset();
                while (qr.hasMoreElements()) {
                    UsesOccurrence occurrence = (UsesOccurrence) qr.nextElement();
                    WTHashSet occurrences = (WTHashSet) linkAndOccurrences.get(occurrence.getLinkReference());
                    if (occurrences == null) {
                        occurrences = new WTHashSet();
                        linkAndOccurrences.put(occurrence.getLinkReference(), occurrences);
                    }
                    occurrences.add(occurrence);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("getOccurrences result " + linkAndOccurrences);
                }
            }
            return linkAndOccurrences;
        }
    }

    /**
     * Delegates to the occurrence service for the given usage links. ExportCache uses it to fill
     * link2Occurrences, keyed by usage link.
     */
    public static WTKeyedMap getOccurrences(WTCollection parts) throws WTException {
        try (ProfilePoint pp_getOccurrences = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_getOccurrences");) {
            WTKeyedMap linkAndOccurrences = OccurrenceHelper.service.getUsesOccurrences(parts);
            if (logger.isDebugEnabled()) {
                logger.debug("getOccurrences result " + linkAndOccurrences);
            }
            return linkAndOccurrences;
        }
    }

    /**
     *
     * @param occurrences
     * @param link
     * @param occurrenceName
     * @return
     * @throws WTException
     */
    public static PartUsesOccurrence getOccurrenceByName(WTCollection occurrences, WTPartUsageLink link, String occurrenceName) throws WTException {
        try (ProfilePoint pp_getOccurrenceByName = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_getOccurrenceByName");) {
            PartUsesOccurrence occ = null;
            if (occurrences != null && occurrenceName != null) {
                for (Iterator occIter = occurrences.persistableIterator(); occIter.hasNext();) {
                    PartUsesOccurrence occTemp = (PartUsesOccurrence) occIter.next();
                    if (occurrenceName.equals(occTemp.getName())) {
                        occ = occTemp;
                        break;
                    }
                }
            }
            if (occ == null) {
                LogHelper.userError("98", new Object[]{occurrenceName});
                if (logger.isDebugEnabled()) {
                    logger.debug(" getOccurrenceByName  occ = null");
                }
                return null;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(" getOccurrenceByName occ = " + occ);
            }
            return occ;
        }
    }

    /**
     * Same search as getOccurrenceByName but compares usesOccurrenceGlobalId, and on a miss raises
     * the USES_OCCURRENCE_GLOBAL_ID_NOT_FOUND user error with the id.
     */
    private static PartUsesOccurrence getOccurrenceByUsesOccurrenceGlobalId(WTCollection occurrences, WTPartUsageLink link, String pubuo) throws WTException {
        try (ProfilePoint pp_getOccurrenceByUsesOccurrenceGlobalId = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_getOccurrenceByUsesOccurrenceGlobalId");) {
            PartUsesOccurrence occ = null;
            if (occurrences != null && pubuo != null) {
                for (Iterator occIter = occurrences.persistableIterator(); occIter.hasNext();) {
                    PartUsesOccurrence occTemp = (PartUsesOccurrence) occIter.next();
                    if (pubuo.equals(occTemp.getUsesOccurrenceGlobalId())) {
                        occ = occTemp;
                        break;
                    }
                }
            }
            if (occ == null) {
                LogHelper.userError("USES_OCCURRENCE_GLOBAL_ID_NOT_FOUND", new Object[]{pubuo});
                if (logger.isDebugEnabled()) {
                    logger.debug(" getOccurrenceByUsesOccurrenceGlobalId  occ = null");
                }
                return null;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(" getOccurrenceByUsesOccurrenceGlobalId  occ = " + occ);
            }
            return occ;
        }
    }

    /**
     * Looks up the two-level map built in importDeletedBuildReference: first by the given part,
     * then by global id. A miss returns null and raises no error.
     */
    private static PartUsesOccurrence getOccurrenceByUsesOccurrenceGlobalId(WTKeyedMap occurrences, WTPart childPartMaster, String oid) throws WTException {
        try (ProfilePoint pp_getOccurrenceByUsesOccurrenceGlobalId = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_getOccurrenceByUsesOccurrenceGlobalId");) {
            PartUsesOccurrence occ = null;
            if (occurrences != null && oid != null) {
                HashMap occIdToOcc = (HashMap) occurrences.get(childPartMaster);
                if (occIdToOcc != null) {
                    occ = (PartUsesOccurrence) occIdToOcc.get(oid);
                }
            }
            return occ;
        }
    }

    /**
     * Finds the CAD uses occurrence with the given name on the build source.
     * <br>
     *
     * @param usesOccReference BuildReference
     * @param uniqueId String occurrence name
     * @param buildSource BuildSource
     * @return EPMUsesOccurrence
     * @throws WTException
     */
    public static EPMUsesOccurrence getBuiltFromOccurrenceForImport(BuildReference usesOccReference, String uniqueId, BuildSource buildSource) throws WTException {
        try (ProfilePoint pp_getBuiltFromOccurrenceForImport = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_getBuiltFromOccurrenceForImport");) {
            QuerySpec qSpec = new QuerySpec(EPMUsesOccurrence.class);
            qSpec.appendWhere(new SearchCondition(EPMUsesOccurrence.class, "name", "=", uniqueId), new int[]{0});
            qSpec.appendAnd();
            qSpec.appendWhere(new SearchCondition(EPMUsesOccurrence.class, "contextReference.key.id", "=", PersistenceHelper.getObjectIdentifier(buildSource).getId()), new int[]{0});
            QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qSpec);
            EPMUsesOccurrence occ = null;
            if (!qr.hasMoreElements()) {
                LogHelper.userError("98", new Object[]{uniqueId});
                if (logger.isDebugEnabled()) {
                    logger.debug(" getBuiltFromOccurrenceForImport  occ = null");
                }
                return null;
            } else {
                occ = (EPMUsesOccurrence) qr.nextElement();
            }
            return occ;
        }

    }

    /**
     * Propagates build information from the source links to the occurrences and the usage link.<br>
     *
     * @param usesOccurrenceLocation built link element
     * @param usageLink WTPartUsageLink
     * @param applicationTag String
     * @param rule EPMBuildRule
     * @param history EPMBuildHistory
     * @param existingOccs existing occurrences of the usage link
     * @param objectCache resolved object references
     * @param importer Importer
     * @throws WTException
     */
    private static WTCollection buildOccurrencesAndLink(IxbElement usesOccurrenceLocation, WTPartUsageLink usageLink, String applicationTag, EPMBuildRule rule, EPMBuildHistory history, WTCollection existingOccs,
            Map<IxbElement, Persistable> objectCache, HashMap builtLinkRef2BuildOccurrenceRefs, HashMap occurrenceRef2SourceLinkRef, HashMap linkRef2ChildMaster, HashMap builtLinkRef2SourceLinkRef, WTKeyedMap associations,
            Importer importer) throws WTException {
        try (ProfilePoint pp_buildOccurrencesAndLink = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_buildOccurrencesAndLink");) {
            if (logger.isTraceEnabled()) {
                logger.trace("Entering buildOccurrencesAndLink");
            }

            WTHashSet objectsToUpdate = new WTHashSet();
            try {
                Object builtFrom = null;

                WTHashSet occurrencesToBuild = new WTHashSet();
                {
                    // Walks the builtOccurrencePair elements that updateBuildHistory recorded for
                    // this builtLink. The list is empty when none were exported.
                    for (Iterator occurrenceIterator = ((ArrayList) builtLinkRef2BuildOccurrenceRefs.get(usesOccurrenceLocation)).iterator(); occurrenceIterator.hasNext();) {
                        IxbElement usesOccurrenceLoc = (IxbElement) occurrenceIterator.next();//builtOccurrencePair

                        IxbElement builtOccLinkRef = usesOccurrenceLoc.getElement("builtOccurrence");
                        String usesOccurrenceGlobalID = (String) builtOccLinkRef.getValue("usesOccurrenceGlobalId");
                        String exportedOccName = builtOccLinkRef.getValue("name");
                        IxbElement mySourceLinkRef = usesOccurrenceLoc.getElement("builtFromOccurrence");
                        if (mySourceLinkRef != null) {
                            String sourceOccName = (String) mySourceLinkRef.getValue("name");
                            PartUsesOccurrence cacheWrapOcc = null;
                            // The exported global id is preferred. The name is used only when the
                            // element carries no global id.
                            if (usesOccurrenceGlobalID != null) {
                                cacheWrapOcc = getOccurrenceByUsesOccurrenceGlobalId(existingOccs, usageLink, usesOccurrenceGlobalID);
                            } else {
                                cacheWrapOcc = getOccurrenceByName(existingOccs, usageLink, exportedOccName);
                            }
                            if (logger.isDebugEnabled()) {
                                logger.debug("processing occ = " + cacheWrapOcc);
                            }
                            // In a package import an occurrence is processed only if it was found
                            // and has no source identification yet. Occurrences already built, or
                            // not found, are skipped.
                            if (PackageHelper.isPackageImport(importer)) {
                                if (cacheWrapOcc != null && cacheWrapOcc.getSourceIdentification() == null) {
                                    //should be processed.
                                } else {
                                    //already bulit or not found
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("ignoring occ = " + cacheWrapOcc);
                                    }
                                    continue;
                                }
                            }
                            EPMUsesOccurrence sourceOccurrence = null;
                            // The CAD occurrence is searched under the rule's build source when a
                            // rule exists, and otherwise under the history's own source.
                            if (rule != null) {
                                sourceOccurrence = (EPMUsesOccurrence) getBuiltFromOccurrenceForImport(cacheWrapOcc.getSourceIdentification(), sourceOccName, rule.getBuildSource());
                            } else {
                                sourceOccurrence = (EPMUsesOccurrence) getBuiltFromOccurrenceForImport(cacheWrapOcc.getSourceIdentification(), sourceOccName, history.getBuiltBy());
                            }
                            if (logger.isDebugEnabled()) {
                                logger.debug("sourceOccurrence = " + sourceOccurrence);
                                logger.debug("applicationTag = " + applicationTag);
                            }
                            // The reference is built from the application tag and the CAD
                            // occurrence, and the occurrence's build status is set to BUILT as
                            // well.
                            BuildHelper.markAsBuilt(cacheWrapOcc, BuildHelper.makeBuildReference(applicationTag, sourceOccurrence));
                            cacheWrapOcc.setBuildStatus(BuildStatus.BUILT);
                            occurrencesToBuild.add(cacheWrapOcc);
                            // From here on, the usage link is the one the occurrence belongs to.
                            // The bulk check and the link marking below use that link.
                            usageLink = (WTPartUsageLink) cacheWrapOcc.getLink();
                            continue;
                        }

                        Object srcLinkObj = objectCache.get((IxbElement) occurrenceRef2SourceLinkRef.get(usesOccurrenceLoc));
                        if (logger.isDebugEnabled()) {
                            logger.debug("linkObj = " + srcLinkObj);
                        }
                        if (srcLinkObj instanceof EPMMemberLink) {
                            EPMMemberLink link = (EPMMemberLink) srcLinkObj;
                            PartUsesOccurrence cacheWrapOcc = null;
                            if (usesOccurrenceGlobalID != null) {
                                cacheWrapOcc = getOccurrenceByUsesOccurrenceGlobalId(existingOccs, usageLink, usesOccurrenceGlobalID);
                            } else {
                                cacheWrapOcc = getOccurrenceByName(existingOccs, usageLink, exportedOccName);
                            }
                            if (logger.isDebugEnabled()) {
                                logger.debug("processing occ = " + cacheWrapOcc);
                            }
                            if (PackageHelper.isPackageImport(importer)) {
                                if (cacheWrapOcc != null && cacheWrapOcc.getSourceIdentification() == null) {
                                    //should be processed.
                                } else {
                                    //already bulit or not found
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("ignoring occ = " + cacheWrapOcc);
                                    }
                                    continue;
                                }
                            }

                            // The child application tag is looked up by the member link's document
                            // master and the usage link's child part master. The reference id is
                            // the member link's unique link id.
                            String childAppTag = getApplicationTag((EPMDocumentMaster) link.getUses(), usageLink.getUses(), associations);
                            BuildReference ref = BuildReference.newBuildReference(childAppTag, link.getUniqueLinkID() + "");
                            if (logger.isDebugEnabled()) {
                                logger.debug("childAppTag = " + childAppTag);
                                logger.debug("memberLink.getUniqueLinkID() = " + link.getUniqueLinkID());
                            }

                            BuildHelper.markAsBuilt(cacheWrapOcc, ref);
                            cacheWrapOcc.setBuildStatus(BuildStatus.BUILT);
                            occurrencesToBuild.add(cacheWrapOcc);
                            usageLink = (WTPartUsageLink) cacheWrapOcc.getLink();
                            continue;
                        }
                        else if (srcLinkObj instanceof ModelItemLink) {
                            ModelItemLink link = (ModelItemLink) srcLinkObj;
                            ModelItemMaster modelItemMaster = null;

                            PartUsesOccurrence cacheWrapOcc = null;
                            if (usesOccurrenceGlobalID != null) {
                                cacheWrapOcc = getOccurrenceByUsesOccurrenceGlobalId(existingOccs, usageLink, usesOccurrenceGlobalID);
                            } else {
                                cacheWrapOcc = getOccurrenceByName(existingOccs, usageLink, exportedOccName);
                            }
                            if (logger.isDebugEnabled()) {
                                logger.debug("processing occ = " + cacheWrapOcc);
                            }
                            if (PackageHelper.isPackageImport(importer)) {
                                if (cacheWrapOcc != null && cacheWrapOcc.getSourceIdentification() == null) {
                                    //should be processed.
                                } else {
                                    //already bulit or not found
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("ignoring occ = " + cacheWrapOcc);
                                    }
                                    continue;
                                }
                            }
                            String childAppTag = null;
                            BuildSource buildsource = (BuildSource) history.getBuiltBy();
                            if (buildsource instanceof EPMDocument) {
                                // A model item link's tag depends on the history's source type.
                                // The reference id is the link's unique id.
                                childAppTag = getApplicationTag((EPMDocument) buildsource, link.getChildMaster(), usageLink.getUses(), associations);
                            } else {
                                childAppTag = getApplicationTag((ModelItem) buildsource, link.getChildMaster(), usageLink.getUses(), associations);
                            }
                            if (logger.isDebugEnabled()) {
                                logger.debug("childAppTag = " + childAppTag);
                                logger.debug("memberLink.getUniqueLinkID() = " + link.getUniqueId());
                            }

                            BuildHelper.markAsBuilt(cacheWrapOcc, BuildReference.newBuildReference(childAppTag, link.getUniqueId() + ""));
                            cacheWrapOcc.setBuildStatus(BuildStatus.BUILT);
                            occurrencesToBuild.add(cacheWrapOcc);
                            usageLink = (WTPartUsageLink) cacheWrapOcc.getLink();
                            continue;
                        }
                        // A pair that matched none of the three ways is logged for developers,
                        // except in a package import.
                        if (!PackageHelper.isPackageImport(importer)) {
                            LogHelper.devLog("ExpImpForEPMBuildHistory.Unable to locate the link from which occurrence was built");
                        }
                    }
                }
                //mark on objects which were built
                if (!occurrencesToBuild.isEmpty()) {
                    objectsToUpdate.addAll(occurrencesToBuild);
                }

                {
                    Object toMark = null;
                    String uniqueId = null;

                    //mark the usage link as built: non-bulk items from the build source master,
                    //bulk items from the source link
                    boolean bulkItem = isBulkItem(usageLink, occurrencesToBuild);
                    if (logger.isDebugEnabled()) {
                        logger.debug(" bulkItem = " + bulkItem);
                    }
                    if (!bulkItem) {
                        // Non-bulk: the resolved builtFromBuildSourceMaster becomes a master, and
                        // its object id is the unique id. Example: a document master with id 7001
                        // gives "7001".
                        toMark = objectCache.get((IxbElement) linkRef2ChildMaster.get(usesOccurrenceLocation));
                        Persistable partEpmdocument = null;
                        //if builtFrom object is a model item master then, need not find master
                        if (toMark instanceof ModelItemMaster) {
                            partEpmdocument = (Persistable) toMark;
                        } else {
                            partEpmdocument = (EPMDocumentMaster) IxbHndHelper.makeSureItIsMaster((Persistable) toMark);
                        }
                        if (partEpmdocument != null) {
                            uniqueId = String.valueOf(partEpmdocument.getPersistInfo().getObjectIdentifier().getId());
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("builtFrom = " + partEpmdocument);
                            logger.debug("uniqueId = " + uniqueId);
                        }
                    } else {
                        // Bulk: the resolved builtFromLink supplies its unique link id (member
                        // link) or its unique id (model item link).
                        toMark = objectCache.get((IxbElement) builtLinkRef2SourceLinkRef.get(usesOccurrenceLocation));
                        if (toMark != null) {
                            if (toMark instanceof EPMMemberLink) {
                                uniqueId = String.valueOf(((EPMMemberLink) toMark).getUniqueLinkID());
                            } else if (toMark instanceof ModelItemLink) {
                                uniqueId = String.valueOf(((ModelItemLink) toMark).getUniqueId());
                            }
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("builtFrom = " + toMark);
                            logger.debug("uniqueId = " + uniqueId);
                        }
                    }
                    if (uniqueId != null) {
                        // Anything from "&&" on is removed, so the stored reference never takes
                        // the additional-link form. Example: "7001&&x" becomes "7001".
                        int occurTemp = uniqueId.indexOf("&&");
                        if (occurTemp != -1) {
                            uniqueId = uniqueId.substring(0, occurTemp);
                        }
                        BuildReference ref = BuildReference.newBuildReference(applicationTag, uniqueId);

                        if (logger.isDebugEnabled()) {
                            logger.debug("applicationTag = " + applicationTag);
                            logger.debug("uniqueId = " + uniqueId);
                        }

                        // The usage link is marked as built from this source and flagged as
                        // synchronized with CAD.
                        usageLink.setSourceIdentification(ref);
                        usageLink.setCadSynchronized(SyncedWithCADStatus.YES);
                        objectsToUpdate.add(usageLink);
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("cannot mark link as built");
                        }
                        // With no unique id the link is left unmarked. Outside a package import
                        // this raises user error "97".
                        if (!PackageHelper.isPackageImport(importer)) {
                            LogHelper.userError("97", new Object[]{});
                        }
                    }
                }
            } catch (WTPropertyVetoException wpe) {
                LogHelper.userError("97", new Object[]{});
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Leaving buildOccurrencesAndLink with objectsToUpdate " + objectsToUpdate);
            }
            return objectsToUpdate;
        }
    }

    //builds the occurrence on additional link.
    private static WTCollection buildOccurrencesOnAdditionalLink(IxbElement buildOccElement, WTPartUsageLink usageLink, EPMBuildRule rule, EPMBuildHistory history, String applicationTag, WTCollection existingOccs, Importer importer) throws WTException,
            WTPropertyVetoException {
        try (ProfilePoint pp_buildOccurrencesOnAdditionalLink = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_buildOccurrencesOnAdditionalLink");) {
            if (logger.isTraceEnabled()) {
                logger.trace("Entering buildOccurrencesOnAdditionalLink");
            }
            WTHashSet objectsToUpdate = new WTHashSet();

            for (Enumeration buildElements = buildOccElement.getElements("builtOccurrence"); buildElements.hasMoreElements();) {
                IxbElement usesOccurrenceLoc = (IxbElement) buildElements.nextElement();
                String usesOccurrenceGlobalID = (String) usesOccurrenceLoc.getValue("usesOccurrenceGlobalId");
                String exportedOccName = usesOccurrenceLoc.getValue("name");
                Object objectToMark = null;
                if (usesOccurrenceGlobalID != null) {
                    objectToMark = getOccurrenceByUsesOccurrenceGlobalId(existingOccs, usageLink, usesOccurrenceGlobalID);
                } else {
                    objectToMark = getOccurrenceByName(existingOccs, usageLink, exportedOccName);
                }
                PartUsesOccurrence cacheWrapOccName = (PartUsesOccurrence) objectToMark;
                //unique id combines the child part master id and the occurrence name

                String identifier = String.valueOf(usageLink.getUses().getPersistInfo().getObjectIdentifier().getId());
                BuildReference ref = BuildReference.newBuildReference(applicationTag, identifier + "&&" + cacheWrapOccName.getName());
                if (logger.isDebugEnabled()) {
                    logger.debug("occ = " + cacheWrapOccName);
                    logger.debug("childId = " + identifier);
                    logger.debug("applicationTag = " + applicationTag);
                    logger.debug("occ.getName() = " + cacheWrapOccName.getName());
                }

                BuildHelper.markAsBuilt(cacheWrapOccName, ref);
                objectsToUpdate.add(cacheWrapOccName);
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Leaving buildOccurrencesOnAdditionalLink with objectsToUpdate " + objectsToUpdate);
            }
            return objectsToUpdate;
        }
    }

    /**
     * @param usesList WTCollection
     * @return HashMap
     * @throws WTException
     */
    public static HashMap getBuiltFromOccurrenceForExport(WTCollection usesList) throws WTException {

        try (ProfilePoint pp_getBuiltFromOccurrenceForExport = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_getBuiltFromOccurrenceForExport");) {
            QuerySpec qSpec = new QuerySpec(EPMUsesOccurrence.class);
            SearchCondition mySC = new SearchCondition(EPMUsesOccurrence.class, "contextReference.key.id",
                    usesList.toArray(new long[usesList.size()]));
            qSpec.appendWhere(mySC, 0, -1);
            QueryResult qr = PersistenceHelper.manager.find(qSpec);
            HashMap names2builtFromOccs = new HashMap();
            while (qr.hasMoreElements()) {
                EPMUsesOccurrence occurrence = (EPMUsesOccurrence) qr.nextElement();
                names2builtFromOccs.put("" + occurrence.getUsesOccurrenceIdentifier(), occurrence);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("getBuiltFromOccurrenceForExport result = " + names2builtFromOccs);
            }
            return names2builtFromOccs;
        }
    }

    /**
     * Method isBulkItem.
     *
     * @param usageLink WTPartUsageLink
     * @param vec WTCollection
     * @return boolean
     * @throws WTException
     */
    private static boolean isBulkItem(WTPartUsageLink usageLink, WTCollection vec) throws WTException {
        boolean isBulkItem = false;
        if (usageLink.getQuantity().getUnit().equals(QuantityUnit.EA)) {
            for (Iterator oemIter = vec.persistableIterator(); oemIter.hasNext();) {
                PartUsesOccurrence connOem = (PartUsesOccurrence) oemIter.next();
                if ((connOem.getQuantity().getAmount() != 1.0) || !(connOem.getQuantity().getUnit().equals(QuantityUnit.EA))) {
                    isBulkItem = true;
                    break;
                }
            }
        } else {
            isBulkItem = true;
        }
        return isBulkItem;
    }

    @Override
    protected void logWarningMessageForDanglingLinks(Persistable partToBeBuilt, Persistable roleA) throws WTException {
        String linkDisplayName = (new ClassDisplayName(EPMBuildHistory.class.getName())).toString();

        if (partToBeBuilt == null && roleA == null) {
            LogHelper.userWarning(RESOURCE, "6", new Object[]{});
        } else if (partToBeBuilt != null && (partToBeBuilt instanceof EPMDocument || partToBeBuilt instanceof ModelItem)) {
            String doc = null;
            if (partToBeBuilt instanceof EPMDocument) {
                doc = ((EPMDocument) partToBeBuilt).getDisplayIdentity().toString();
            } else if (partToBeBuilt instanceof ModelItem) {
                doc = ((ModelItem) partToBeBuilt).getDisplayIdentity().toString();
            }
            LogHelper.userWarning(RESOURCE, "7", new Object[]{doc, linkDisplayName});
        } else if (roleA != null && roleA instanceof WTPart) {
            LogHelper.userWarning(RESOURCE, "7", new Object[]{((WTPart) roleA).getDisplayIdentity().toString(), linkDisplayName});
        }
    }

    @Override
    protected Class getLinkClass() {
        return EPMBuildHistory.class;
    }

    @Override
    protected String getLinkRoleATag() {
        return "buildSource/ObjectReference";
    }

    @Override
    protected String getLinkRoleBTag() {
        return "buildTarget/ObjectReference";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<IxbElement, Persistable> getRoleAObject(List<IxbElement> buildHistIxbElement, Importer importer) throws WTException {
        // Resolves the source end of every element in one batch through
        // IxbHndHelper.getEndOftheLink, keyed by element.
        return IxbHndHelper.getEndOftheLink(buildHistIxbElement, importer, getLinkRoleATag(), false, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<IxbElement, Persistable> getRoleBObject(List<IxbElement> buildHistIxbElement, Importer importer) throws WTException {
        // Same as getRoleAObject, for the target path.
        return IxbHndHelper.getEndOftheLink(buildHistIxbElement, importer, getLinkRoleBTag(), false, null);
    }

    @Override
    protected ExpImpForLinkObject.LinkStoreOwnershipType getLinkStoreOwnershipType() {
        // Returns NONE as the ownership type for storing links, as the base handler defines it.
        return LinkStoreOwnershipType.NONE;
    }

    @Override
    protected boolean isDanglingLinkAllowed(IxbElement link, Importer importer) {
        // Returns true for every element, so a link with an unresolved end is passed to the
        // missing-endpoint logging rather than being rejected.
        return true;
    }

    @Override
    protected boolean isLinkIgnored(IxbElement link, Importer importer) throws WTException {
        // Calls EPMHndHelper.isActionSupported on the element for its checks, then leaves the
        // decision to the base class.
        EPMHndHelper.isActionSupported(link);
        return super.isLinkIgnored(link, importer);
    }

    @Override
    public List<IxbHndHelper.ElementObjectPair> updateObjectsAttributes(List<IxbHndHelper.ElementObjectPair> objectsToBeUpdated, Importer importer) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("updateObjectsAttributes list = " + objectsToBeUpdated);
        }
        return objectsToBeUpdated;
    }

    @Override
    public WTList updateObjects(List<IxbHndHelper.ElementObjectPair> objectsTobeImported, Importer importer) throws WTException {
        WTList objectList = new WTArrayList();
        for (IxbHndHelper.ElementObjectPair pair : objectsTobeImported) {
            objectList.add(pair.object);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("updateObjects objectList = " + objectList);
        }
        return objectList;
    }

    /**
     * Method getApplicationTag.
     * EPMDocument -> PartMaster
     *
     * @param container EPMDocument
     * @param miMaster ModelItemMaster
     * @param partMaster WTPartMaster
     * @param rulesForChild WTKeyedMap
     * @return String
     * @throws WTException
     */
    public static String getApplicationTag(EPMDocument container, ModelItemMaster miMaster, WTPartMaster partMaster, WTKeyedMap rulesForChild) throws WTException {
        try (ProfilePoint pp_getApplicationTag = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_getApplicationTag_1");) {
            if (logger.isTraceEnabled()) {
                logger.trace("Entering getApplicationTag with container " + container + " miMaster = " + miMaster + " partMaster = " + partMaster + " rulesForChild = " + rulesForChild);
            }
            WTHashSet cacheForBuiltTos = (WTHashSet) rulesForChild.get(container);
            if (cacheForBuiltTos != null) {
                for (Iterator buildRuleIter = cacheForBuiltTos.persistableIterator(EPMBuildRule.class, true); buildRuleIter.hasNext();) {
                    EPMBuildRule rule = (EPMBuildRule) buildRuleIter.next();

                    // A rule matches only when both its model item master and the master of its
                    // target part are equivalent to the ones given.
                    if (PersistenceHelper.isEquivalent(miMaster, rule.getModelItemMaster()) && PersistenceHelper.isEquivalent(partMaster, (WTPartMaster) ((WTPart) rule.getBuildTarget()).getMaster())) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Leaving getApplicationTag with rule.getApplicationTag() " + rule.getApplicationTag());
                        }
                        return rule.getApplicationTag();
                    }
                }
                for (Iterator histIter = cacheForBuiltTos.persistableIterator(EPMBuildHistory.class, true); histIter.hasNext();) {
                    EPMBuildHistory history = (EPMBuildHistory) histIter.next();

                    BuildSource source = history.getBuiltBy();

                    if (source instanceof ModelItem) {
                        if (PersistenceHelper.isEquivalent(((ModelItem) source).getMaster(), miMaster) && PersistenceHelper.isEquivalent(partMaster, (WTPartMaster) ((WTPart) history.getBuilt()).getMaster())) {
                            if (logger.isTraceEnabled()) {
                                logger.trace("Leaving getApplicationTag with history.getBuildRuleID() " + history.getBuildRuleID());
                            }
                            return EPMBuildRule.class.getName() + ":" + history.getBuildRuleID();
                        }
                    }
                }
                for (Iterator assocLinksIter = cacheForBuiltTos.persistableIterator(EPMBuildRuleAssociationLink.class, true); assocLinksIter.hasNext();) {
                    EPMBuildRuleAssociationLink assocLink = (EPMBuildRuleAssociationLink) assocLinksIter.next();
                    WTPartMaster bsMaster = (WTPartMaster) assocLink.getBuildTarget().getMaster();
                    BuildSource source = assocLink.getBuildSource();
                    if (source instanceof ModelItem) {
                        if (PersistenceHelper.isEquivalent(((ModelItem) source).getMaster(), miMaster) && PersistenceHelper.isEquivalent(partMaster, bsMaster)) {
                            if (logger.isTraceEnabled()) {
                                logger.trace("Leaving getApplicationTag with assocLink.getBuildRuleID() " + assocLink.getBuildRuleID());
                            }
                            return EPMBuildRule.class.getName() + ":" + assocLink.getBuildRuleID();
                        }
                    }
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("new id generated");
            }
            //no build history or build rules found
            return EPMBuildRule.class.getName() + ":" + epmBuildRuleIDPool.next();
        }
    }

    /**
     * Method getApplicationTag.
     * EPMDocumentMaster -> PartMaster
     *
     * @param container EPMDocumentMaster
     * @param partMaster WTPartMaster
     * @param rulesForChild WTKeyedMap
     * @return String
     * @throws WTException
     */
    private static String getApplicationTag(EPMDocumentMaster container, WTPartMaster partMaster, WTKeyedMap rulesForChild) throws WTException {
        // Same three-step search for a document master, but each step compares only the target
        // part master, because member links carry no model item master.
        try (ProfilePoint pp_getApplicationTag = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_getApplicationTag_2");) {
            if (logger.isTraceEnabled()) {
                logger.trace("Entering getApplicationTag with docMaster " + container + " partMaster = " + partMaster + " rulesForChild = " + rulesForChild);
            }
            WTHashSet cacheForBuiltTos = (WTHashSet) rulesForChild.get(container);
            if (cacheForBuiltTos != null) {
                for (Iterator buildRuleIter = cacheForBuiltTos.persistableIterator(EPMBuildRule.class, true); buildRuleIter.hasNext();) {
                    EPMBuildRule rule = (EPMBuildRule) buildRuleIter.next();

                    if (PersistenceHelper.isEquivalent(partMaster, (WTPartMaster) ((WTPart) rule.getBuildTarget()).getMaster())) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Leaving getApplicationTag with rule.getApplicationTag() " + rule.getApplicationTag());
                        }
                        return rule.getApplicationTag();
                    }
                }
                for (Iterator histIter = cacheForBuiltTos.persistableIterator(EPMBuildHistory.class, true); histIter.hasNext();) {
                    EPMBuildHistory history = (EPMBuildHistory) histIter.next();
                    if (PersistenceHelper.isEquivalent(partMaster, (WTPartMaster) ((WTPart) history.getBuilt()).getMaster())) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Leaving getApplicationTag with history.getBuildRuleID() " + history.getBuildRuleID());
                        }
                        return EPMBuildRule.class.getName() + ":" + history.getBuildRuleID();
                    }
                }
                for (Iterator assocLinksIter = cacheForBuiltTos.persistableIterator(EPMBuildRuleAssociationLink.class, true); assocLinksIter.hasNext();) {
                    EPMBuildRuleAssociationLink assocLink = (EPMBuildRuleAssociationLink) assocLinksIter.next();
                    WTPartMaster bsMaster = (WTPartMaster) assocLink.getBuildTarget().getMaster();
                    if (PersistenceHelper.isEquivalent(partMaster, bsMaster)) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Leaving getApplicationTag with assocLink.getBuildRuleID() " + assocLink.getBuildRuleID());
                        }
                        return EPMBuildRule.class.getName() + ":" + assocLink.getBuildRuleID();
                    }
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("new id generated");
            }
            //no build history or build rules found
            return EPMBuildRule.class.getName() + ":" + epmBuildRuleIDPool.next();
        }
    }

    /**
     * Method getApplicationTag.
     * ModelItem -> PartMaster
     *
     * @param container ModelItem
     * @param miMaster ModelItemMaster
     * @param partMaster WTPartMaster
     * @param rulesForChild WTKeyedMap
     * @return String
     * @throws WTException
     */
    private static String getApplicationTag(ModelItem container, ModelItemMaster miMaster, WTPartMaster partMaster, WTKeyedMap rulesForChild) throws WTException {
        // Same search as the EPMDocument overload, with the associations keyed by the model item
        // itself.
        try (ProfilePoint pp_getApplicationTag = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_getApplicationTag_3");) {
            if (logger.isTraceEnabled()) {
                logger.trace("Entering getApplicationTag with modelItem " + container + " miMaster = " + miMaster + " partMaster = " + partMaster + " rulesForChild = " + rulesForChild);
            }
            WTHashSet cacheForBuiltTos = (WTHashSet) rulesForChild.get(container);
            if (cacheForBuiltTos != null) {
                for (Iterator buildRuleIter = cacheForBuiltTos.persistableIterator(EPMBuildRule.class, true); buildRuleIter.hasNext();) {
                    EPMBuildRule rule = (EPMBuildRule) buildRuleIter.next();

                    if (PersistenceHelper.isEquivalent(miMaster, rule.getModelItemMaster()) && PersistenceHelper.isEquivalent(partMaster, (WTPartMaster) ((WTPart) rule.getBuildTarget()).getMaster())) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Leaving getApplicationTag with rule.getApplicationTag() " + rule.getApplicationTag());
                        }
                        return rule.getApplicationTag();
                    }
                }
                for (Iterator histIter = cacheForBuiltTos.persistableIterator(EPMBuildHistory.class, true); histIter.hasNext();) {
                    EPMBuildHistory history = (EPMBuildHistory) histIter.next();

                    BuildSource source = history.getBuiltBy();

                    if (source instanceof ModelItem) {
                        if (PersistenceHelper.isEquivalent(((ModelItem) source).getMaster(), miMaster) && PersistenceHelper.isEquivalent(partMaster, (WTPartMaster) ((WTPart) history.getBuilt()).getMaster())) {
                            if (logger.isTraceEnabled()) {
                                logger.trace("Leaving getApplicationTag with history.getBuildRuleID() " + history.getBuildRuleID());
                            }
                            return EPMBuildRule.class.getName() + ":" + history.getBuildRuleID();
                        }
                    }
                }
                for (Iterator assocLinksIter = cacheForBuiltTos.persistableIterator(EPMBuildRuleAssociationLink.class, true); assocLinksIter.hasNext();) {
                    EPMBuildRuleAssociationLink assocLink = (EPMBuildRuleAssociationLink) assocLinksIter.next();
                    WTPartMaster bsMaster = (WTPartMaster) assocLink.getBuildTarget().getMaster();
                    BuildSource source = assocLink.getBuildSource();
                    if (source instanceof ModelItem) {
                        if (PersistenceHelper.isEquivalent(((ModelItem) source).getMaster(), miMaster) && PersistenceHelper.isEquivalent(partMaster, bsMaster)) {
                            if (logger.isTraceEnabled()) {
                                logger.trace("Leaving getApplicationTag with assocLink.getBuildRuleID() " + assocLink.getBuildRuleID());
                            }
                            return EPMBuildRule.class.getName() + ":" + assocLink.getBuildRuleID();
                        }
                    }
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("new id generated");
            }
            //no build history or build rules found
            return EPMBuildRule.class.getName() + ":" + epmBuildRuleIDPool.next();
        }
    }

    /**
     * Batch data for one import, held per thread. prepareForCheckConflicts builds it, and
     * checkConflicts, prepareForImport and createLinkObject read it. During an archive restore
     * only the empty collections are set.
     */
    private static final class ImportCache {

        /**
         * A per-thread slot, so concurrent imports on other threads each keep their own cache. It
         * is cleared only by resetCache.
         */
        private static final ThreadLocal<ImportCache> thBatchCache = new ThreadLocal();

        private List<IxbElement> ixbElementLst = null;
        private Importer importer = null;

        //build rule ids
        WTKeyedMap idsForDocs = null; //map for target part -> EPMDocument -> buildRuleID
        WTKeyedMap idsForModelItems = null; //map for target part -> ModelItemMaster -> buildRuleID

        /**
         * Each entry is {source reference element, target reference element, Integer status, link
         * element}, in the order of the element list.
         */
        private ArrayList linksInfo = null; //entries of {source ref, target ref, status, link element}
        private Map<IxbElement, Persistable> objCache = null;

        /**
         * Keyed by target part. When a part has several existing histories, the source of the last
         * one read is kept.
         */
        WTValuedHashMap target2BuiltFromSource = null; //map for parts -> builton source
        /**
         * Keyed by target part. Each value is a two-slot array: documents to their existing
         * history, and model items to their existing history. Working-copy targets have no entry.
         */
        WTKeyedHashMap target2SourcesAndHistories = null; //map for parts -> array of objects [[source -> exisitng history], [miSource -> exisitng history]]

        /**
         * Method getCache.
         *
         * @return ImportCache
         * @throws WTException
         */
        static ImportCache getCache() throws WTException {
            // Returns null when no cache has been built on this thread since the last reset.
            return thBatchCache.get();
        }

        /**
         * Method getCache.
         *
         * @param ixbElementLst List
         * @param importer Importer
         * @return ImportCache
         * @throws WTException
         */
        static ImportCache getCache(List<IxbElement> ixbElementLst, Importer importer) throws WTException {
            // Builds a cache only if this thread has none, so callers must reset first to avoid
            // reusing an earlier batch's cache.
            if (thBatchCache.get() == null) {
                thBatchCache.set(newCache(ixbElementLst, importer));
            }
            return thBatchCache.get();
        }

        /**
         * Method getNonCachedInstance.
         *
         * @param ixbElementLst List
         * @param importer Importer
         * @return ImportCache
         * @throws WTException
         */
        static ImportCache getNonCachedInstance(List<IxbElement> ixbElementLst, Importer importer) throws WTException {
            // Builds a cache without storing it in the thread slot, so the cached instance is left
            // as it is.
            return newCache(ixbElementLst, importer);
        }

        /**
         * Method resetCache.
         *
         * @throws WTException
         */
        static void resetCache() throws WTException {
            thBatchCache.set(null);
        }

        /**
         * Fills every field at construction, so a cache never exists half loaded.
         */
        private static ImportCache newCache(List<IxbElement> ixbElementLst, Importer importer) throws WTException {
            ImportCache cache = new ImportCache();
            cache.ixbElementLst = ixbElementLst;
            cache.importer = importer;

            cache.cacheData();

            return cache;
        }

        /**
         * method cacheData.
         *
         * @throws WTException
         */
        @SuppressWarnings("unchecked")
        private void cacheData() throws WTException {
            if (logger.isTraceEnabled()) {
                logger.trace("Entering ImportCache.cacheData with ixbElementLst " + ixbElementLst);
            }

            try (ProfilePoint pp_cacheData = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_ImportCache_cacheData");) {
                linksInfo = new ArrayList<>();
                target2BuiltFromSource = new WTValuedHashMap();
                target2SourcesAndHistories = new WTKeyedHashMap();

                List<IxbElement> objectReferenceElements = new ArrayList<>();
                WTKeyedHashMap builtTosAndUsageLinks = new WTKeyedHashMap();

                // During an archive restore, objCache stays null and linksInfo stays empty, so no
                // cache-based step finds any link.
                if (!ArchiveHelper.isArchiveRestoreContext(importer)) {
                    for (IxbElement link : ixbElementLst) {
                        String buildSourceUFIDTag = "buildSource/ObjectReference";
                        String buildTargetUFIDTag = "buildTarget/ObjectReference";
                        IxbElement builtByIxbElement = link.getElement(buildSourceUFIDTag);
                        IxbElement builtIxbElement = link.getElement(buildTargetUFIDTag);
                        Integer status = link.getIntValue("status");

                        objectReferenceElements.add(builtByIxbElement);
                        objectReferenceElements.add(builtIxbElement);
                        Object[] owner2Links = {builtByIxbElement, builtIxbElement, status, link};
                        linksInfo.add(owner2Links);
                    }

                    // A single batched resolution of all references. Unresolved ones are absent
                    // from or null in the map, and later passes skip them.
                    objCache = IxbHndHelper.getObjectByObjectReferenceElement(objectReferenceElements, importer);
                    WTHashSet nonWorkingCopyTargets = new WTHashSet();
                    for (Object[] owner2Links : (ArrayList<Object[]>) linksInfo) {
                        IxbElement owner1 = (IxbElement) owner2Links[0];
                        IxbElement owner2 = (IxbElement) owner2Links[1];
                        Persistable buildSource = objCache.get(owner1);
                        Persistable buildTarget = objCache.get(owner2);
                        if (buildTarget != null && buildSource != null) {
                            WTCollection sources = (WTCollection) builtTosAndUsageLinks.get(buildTarget);
                            if (sources == null) {
                                sources = new WTHashSet();
                                builtTosAndUsageLinks.put(buildTarget, sources);
                            }
                            sources.add(buildSource);

                            // Working-copy targets still get rule ids, but their existing
                            // histories are not looked up, because prepareForImport deletes the
                            // histories of working copies.
                            if (WorkInProgressHelper.isWorkingCopy((Workable) buildTarget)) {
                                //existing histories are only looked up for targets that are not working copies
                                continue;
                            }
                            nonWorkingCopyTargets.add(buildTarget);
                        }
                    }
                    //get existing histories of the targets
                    if (!nonWorkingCopyTargets.isEmpty()) {
                        // Expands from the targets along the builtBy role of EPMBuildHistory and
                        // collects the history links themselves.
                        WTHashSet existingHistories = (WTHashSet) EPMSrvStructureHelper.service.expand(nonWorkingCopyTargets, EPMBuildHistory.class, "builtBy", null, new NavigateCollectors.LinksObjects(new WTHashSet()));
                        for (Iterator eHistIter = existingHistories.persistableIterator(); eHistIter.hasNext();) {
                            EPMBuildHistory existingHistory = (EPMBuildHistory) eHistIter.next();
                            BuildSource builtBy = existingHistory.getBuiltBy();
                            BuildTarget build = existingHistory.getBuilt();
                            Object[] entries = (Object[]) target2SourcesAndHistories.get(build);
                            if (entries == null) {
                                //the epm doc wtvh init.
                                WTValuedHashMap sources2Histories = new WTValuedHashMap(existingHistories.size(), 2, 1);
                                //the modelItems wtvh init.
                                WTValuedHashMap miSources2Histories = new WTValuedHashMap();
                                entries = new Object[]{sources2Histories, miSources2Histories};
                                target2SourcesAndHistories.put(build, entries);
                            }
                            if (builtBy instanceof EPMDocument) {
                                ((WTValuedHashMap) entries[0]).put(builtBy, existingHistory);
                            } else if (builtBy instanceof ModelItem) {
                                ((WTValuedHashMap) entries[1]).put(builtBy, existingHistory);
                            }
                            //cache the built from source
                            target2BuiltFromSource.put(build, builtBy);
                        }
                    }
                }

                if (!builtTosAndUsageLinks.isEmpty()) {
                    // Returns rule id maps for documents and model items, which getBuildRuleID
                    // reads, keyed by target part.
                    Object[] res = ExpImpLinkHelper.getUniqueIds(builtTosAndUsageLinks);
                    idsForDocs = (WTKeyedMap) res[0];
                    idsForModelItems = (WTKeyedMap) res[1];
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("idsForDocs " + idsForDocs);
                    logger.debug("idsForModelItems " + idsForModelItems);
                    logger.debug("objCache " + objCache);
                    logger.debug("target2SourcesAndHistories " + target2SourcesAndHistories);
                    logger.debug("target2BuiltFromSource " + target2BuiltFromSource);
                }
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Leaving ImportCache.cacheData");
            }
        }
    }

    /**
     * Batch data for one export, held per thread. prepareForExport builds it for the whole batch,
     * and exportAttributes reads it, or builds a one-object cache during an archive restore.
     */
    private static final class ExportCache {

        private static final ThreadLocal<ExportCache> thBatchCache = new ThreadLocal();

        private WTCollection objsToExport = null;
        private Exporter exporter = null;
        //cached export stuff
        WTKeyedMap usageLinks = null;
        /**
         * Usage link to its part occurrences.
         */
        WTKeyedMap link2Occurrences = null;
        /**
         * Target part to its existing deleted build references.
         */
        WTKeyedMap deletedBuildReferences = null;
        /**
         * Object to UFID string. The histories' own sources and targets are removed from it after
         * loading.
         */
        WTKeyedMap ufids = null;
        /**
         * CAD uses occurrences of the child documents, keyed by usesOccurrenceIdentifier as a
         * string.
         */
        HashMap epmUsesOccurrences = null;
        /**
         * Document reference to a map of unique link id strings to member links. Suppressed and
         * substitute links are left out.
         */
        WTKeyedMap memberLinks = null;
        /**
         * Model item reference to a map of unique id strings to model item links.
         */
        WTKeyedMap modelItemLinks = null;

        /**
         * Method getCache.
         *
         * @return ExportCache
         * @throws WTException
         */
        static ExportCache getCache() throws WTException {
            return thBatchCache.get();
        }

        /**
         * Method getCache.
         *
         * @param objsToBeExported WTCollection
         * @param exporter Exporter
         * @return ExportCache
         * @throws WTException
         */
        static ExportCache getCache(WTCollection objsToBeExported, Exporter exporter) throws WTException {
            if (thBatchCache.get() == null) {
                thBatchCache.set(newCache(objsToBeExported, exporter));
            }
            return thBatchCache.get();
        }

        /**
         * Method resetCache.
         *
         * @throws WTException
         */
        static void resetCache() throws WTException {
            thBatchCache.set(null);
        }

        /**
         * Copies the given collection into its own set before loading, so later changes to the
         * caller's collection do not affect this cache.
         */
        private static ExportCache newCache(WTCollection objsToExport, Exporter exporter) throws WTException {
            ExportCache cache = new ExportCache();
            cache.exporter = exporter;
            cache.objsToExport = new WTHashSet();
            cache.objsToExport.addAll(objsToExport);

            cache.cacheData();

            return cache;
        }

        @SuppressWarnings("unchecked")
        protected void cacheData() throws WTException {
            if (logger.isTraceEnabled()) {
                logger.trace("Entering cacheData");
            }
            try (ProfilePoint pp_cacheDataToBeExported = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_ExportCache_cacheDataToBeExported");) {
                usageLinks = new WTKeyedHashMap();
                link2Occurrences = new WTKeyedHashMap();
                deletedBuildReferences = new WTKeyedHashMap();
                ufids = new WTKeyedHashMap();
                epmUsesOccurrences = new HashMap();
                memberLinks = new WTKeyedHashMap();
                modelItemLinks = new WTKeyedHashMap();

                WTHashSet sources = new WTHashSet();
                WTHashSet childDocs = new WTHashSet();
                WTHashSet childModelItems = new WTHashSet();
                WTHashSet parts = new WTHashSet();
                WTValuedHashMap builtToAndBuiltBy = new WTValuedHashMap();

                for (Iterator historyIter = objsToExport.persistableIterator(); historyIter.hasNext();) {
                    EPMBuildHistory hist = (EPMBuildHistory) historyIter.next();

                    WTPart built = (WTPart) hist.getBuilt();
                    // Working-copy targets are left out of the cache, matching exportAttributes,
                    // which writes nothing for them.
                    if (WorkInProgressHelper.isWorkingCopy(built)) {
                        continue;
                    }

                    BuildSource builtBy = hist.getBuiltBy();
                    //for ufids matching
                    parts.add(built);
                    parts.add(builtBy);
                    //removed from the ufid cache below
                    sources.add(builtBy);
                    sources.add(built);

                    // Only structure-role histories contribute targets for the usage link, deleted
                    // reference and CAD link queries.
                    if (hist.isBuildStructureRole()) {
                        builtToAndBuiltBy.put(built, builtBy);
                        if (builtBy instanceof EPMDocument) {
                            childDocs.add(builtBy);
                        }
                        if (builtBy instanceof ModelItem) {
                            childModelItems.add(builtBy);
                        }
                    }
                }
                if (!builtToAndBuiltBy.isEmpty()) {
                    // Navigates from each target part to its usage links, as a map keyed by part.
                    usageLinks = (WTKeyedMap) StructHelper.service.navigateUses(builtToAndBuiltBy.wtKeySet(), false);

                    WTHashSet usageLinkSet = new WTHashSet();
                    for (Iterator tokenIter = usageLinks.wtKeySet().persistableIterator(); tokenIter.hasNext();) {
                        BuildTarget baseTarget = (BuildTarget) tokenIter.next();
                        WTCollection links = (WTCollection) usageLinks.get(baseTarget);
                        Iterator linksIter = links.persistableIterator();
                        while (linksIter.hasNext()) {
                            WTPartUsageLink usageLink = (WTPartUsageLink) linksIter.next();
                            usageLinkSet.add(usageLink);
                            //for ufids
                            parts.add(usageLink);
                            parts.add(usageLink.getUses());
                        }
                    }
                    if (!usageLinkSet.isEmpty()) {
                        // Occurrences are loaded only when there are usage links. Otherwise
                        // link2Occurrences stays an empty map.
                        link2Occurrences = ExpImpForEPMBuildHistory.getOccurrences(usageLinkSet);
                    }
                    if (!childDocs.isEmpty()) {
                        epmUsesOccurrences = getBuiltFromOccurrenceForExport(childDocs);
                    }
                    // Loaded for the same targets. Their child masters are added to the UFID set
                    // so that exportAttributes can write them.
                    deletedBuildReferences = (WTKeyedMap) WTPartBuildHelper.service.getDeletedBuildReferences2(builtToAndBuiltBy.wtKeySet());
                    for (Iterator tokenIter = deletedBuildReferences.wtKeySet().persistableIterator(); tokenIter.hasNext();) {
                        BuildTarget baseTarget = (BuildTarget) tokenIter.next();
                        WTCollection delbom = (WTCollection) deletedBuildReferences.get(baseTarget);
                        Iterator bomIter = delbom.persistableIterator(DeletedBuildReference.class, true);
                        while (bomIter.hasNext()) {
                            DeletedBuildReference dbr = (DeletedBuildReference) bomIter.next();
                            WTPartMaster childPartMaster = dbr.getChildPartMaster();
                            //for ufids
                            parts.add(childPartMaster);
                        }
                    }
                    if (!childDocs.isEmpty()) {
                        memberLinks = getEPMMemberLinks(childDocs);
                        for (Iterator hmiEntries = memberLinks.values().iterator(); hmiEntries.hasNext();) {
                            HashMap entry = (HashMap) hmiEntries.next();
                            //for ufids
                            for (EPMMemberLink eInfo : (Collection<EPMMemberLink>) entry.values()) {
                                parts.add(eInfo);
                                parts.add(eInfo.getUses());
                            }
                        }
                    }
                    // Model item links are loaded from the root items of the child documents and
                    // from the model item sources themselves.
                    if (!childDocs.isEmpty() || !childModelItems.isEmpty()) {
                        WTHashSet modelItemRoots = new WTHashSet();
                        modelItemRoots.addAll(childDocs);
                        modelItemRoots.addAll(childModelItems);

                        modelItemLinks = getModelItemLinks(modelItemRoots);
                        for (Iterator hmiEntries = modelItemLinks.values().iterator(); hmiEntries.hasNext();) {
                            HashMap entry = (HashMap) hmiEntries.next();
                            //for ufids
                            for (ModelItemLink eInfo : (Collection<ModelItemLink>) entry.values()) {
                                parts.add(eInfo);
                                parts.add(eInfo.getChildMaster());
                            }
                        }
                    }
                }
                if (!parts.isEmpty()) {
                    // The sources set is inflated, and each of its objects is then removed from
                    // the UFID map. getUfidString therefore never finds a history's own ends.
                    sources.inflate();
                    ufids = IxbHndHelper.getUfidStrings(parts, exporter);
                    //build sources and targets are not kept in the ufid cache
                    Iterator skippedParts = sources.persistableIterator();
                    while (skippedParts.hasNext()) {
                        ufids.remove(skippedParts.next());
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("usageLinks " + usageLinks);
                    logger.debug("link2Occurrences " + link2Occurrences);
                    logger.debug("deletedBuildReferences " + deletedBuildReferences);
                    logger.debug("ufids " + ufids);
                    logger.debug("epmUsesOccurrences " + epmUsesOccurrences);
                    logger.debug("memberLinks " + memberLinks);
                    logger.debug("modelItemLinks " + modelItemLinks);
                }
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Leaving cacheDataToBeExported");
            }
        }

        /**
         * @param epmDocumentMasterUFID
         * @return
         * @throws WTException
         */
        public EPMDocumentMaster findDocumentMaster(String epmDocumentMasterUFID) throws WTException {
            // The argument is compared with each cached document master's object id as a string.
            // Example: "7001" matches the master whose id is 7001. The scan is linear over the
            // UFID keys and returns null if none matches.
            for (Iterator epmDocMasterIter = ufids.wtKeySet().persistableIterator(EPMDocumentMaster.class, true); epmDocMasterIter.hasNext();) {
                EPMDocumentMaster docMaster = (EPMDocumentMaster) epmDocMasterIter.next();
                if (("" + PersistenceHelper.getObjectIdentifier(docMaster).getId()).equals(epmDocumentMasterUFID)) {
                    return docMaster;
                }
            }
            return null;
        }

        /**
         * @param miMasterUFID
         * @return
         * @throws WTException
         */
        public ModelItemMaster findModelItemMaster(String miMasterUFID) throws WTException {
            // Same linear scan, limited to cached model item masters.
            for (Iterator miMasterIter = ufids.wtKeySet().persistableIterator(ModelItemMaster.class, true); miMasterIter.hasNext();) {
                ModelItemMaster miMaster = (ModelItemMaster) miMasterIter.next();
                if (("" + PersistenceHelper.getObjectIdentifier(miMaster).getId()).equals(miMasterUFID)) {
                    return miMaster;
                }
            }
            return null;
        }

        /**
         * @param docIds
         * @return
         * @throws WTException
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        private HashMap findEPMDocumentMaster(Set<String> docIds) throws WTException {
            try (ProfilePoint pp_findEPMDocumentMaster = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_ExportCache_findEPMDocumentMaster");) {
                HashMap result = new HashMap();
                if (!docIds.isEmpty()) {
                    HashSet docIdsLongs = new HashSet();
                    for (Iterator docIdsIter = docIds.iterator(); docIdsIter.hasNext();) {
                        String docId = (String) docIdsIter.next();
                        try {
                            docIdsLongs.add(Long.valueOf(docId).longValue());
                        } catch (NumberFormatException nfe) {
                            //do nothing
                        }
                    }
                    if (!docIdsLongs.isEmpty()) {
                        long[] idsArray = new long[docIdsLongs.size()];
                        int i = 0;
                        for (Iterator idsArrayIter = docIdsLongs.iterator(); idsArrayIter.hasNext();) {
                            idsArray[i++] = ((Long) idsArrayIter.next()).longValue();
                        }
                        QuerySpec qs = new QuerySpec(EPMDocumentMaster.class);
                        qs.appendWhere(new SearchCondition(EPMDocumentMaster.class, "thePersistInfo.theObjectIdentifier.id", idsArray), new int[]{0});
                        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
                        while (qr.hasMoreElements()) {
                            EPMDocumentMaster master = (EPMDocumentMaster) qr.nextElement();
                            result.put(PersistenceHelper.getObjectIdentifier(master).getId() + "", master);
                        }
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("findEPMDocumentMaster docIds " + docIds + " result = " + result);
                }
                return result;
            }
        }

        /**
         * @param miIds
         * @return
         * @throws WTException
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        private HashMap findModelItemMaster(Set<String> miIds) throws WTException {
            try (ProfilePoint pp_findModelItemMaster = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_ExportCache_findModelItemMaster");) {
                HashMap result = new HashMap();
                if (!miIds.isEmpty()) {
                    HashSet miIdsLongs = new HashSet();
                    for (Iterator miIdsIter = miIds.iterator(); miIdsIter.hasNext();) {
                        String miId = (String) miIdsIter.next();
                        try {
                            miIdsLongs.add(Long.valueOf(miId).longValue());
                        } catch (NumberFormatException nfe) {
                            //do nothing
                        }
                    }
                    if (!miIdsLongs.isEmpty()) {
                        long[] idsArray = new long[miIdsLongs.size()];
                        int i = 0;
                        for (Iterator idsArrayIter = miIdsLongs.iterator(); idsArrayIter.hasNext();) {
                            idsArray[i++] = ((Long) idsArrayIter.next()).longValue();
                        }
                        QuerySpec qs = new QuerySpec(ModelItemMaster.class);
                        qs.appendWhere(new SearchCondition(ModelItemMaster.class, "thePersistInfo.theObjectIdentifier.id", idsArray), new int[]{0});
                        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
                        while (qr.hasMoreElements()) {
                            ModelItemMaster miMaster = (ModelItemMaster) qr.nextElement();
                            result.put(PersistenceHelper.getObjectIdentifier(miMaster).getId() + "", miMaster);
                        }
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("findModelItemMaster modelItemIds " + miIds + " result = " + result);
                }
                return result;
            }
        }

        /**
         * Method getEPMMemberLinks.
         *
         * @param docIds WTCollection
         * @return WTKeyedMap
         * @throws WTException
         */
        @SuppressWarnings("unchecked")
        private WTKeyedMap getEPMMemberLinks(WTCollection docIds) throws WTException {
            try (ProfilePoint pp_getEPMMemberLinks = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_ExportCache_getEPMMemberLinks");) {
                QuerySpec qs = new QuerySpec(EPMMemberLink.class);
                qs.appendWhere(new SearchCondition(EPMMemberLink.class, "suppressed", "FALSE"), 0);
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(EPMMemberLink.class, "substitute", "FALSE"), 0);
                QueryResult qr = EPMStructureHelper.service.navigateMasterToIteration(EPMHelper.toQueryResult(docIds), EPMMemberLink.class, qs, false, null);
                WTKeyedMap map = new WTKeyedHashMap();
                if (qr != null && qr.hasMoreElements()) {
                    while (qr.hasMoreElements()) {
                        // Each result row is an array whose first element is the member link.
                        Persistable[] entry = (Persistable[]) qr.nextElement(); //entry[0] == memberlink
                        EPMMemberLink memberLink = (EPMMemberLink) entry[0];
                        String id = memberLink.getUniqueLinkID() + "";
                        HashMap linksPerDocument = (HashMap) map.get(memberLink.getRoleAObjectRef());
                        if (linksPerDocument == null) {
                            linksPerDocument = new HashMap();
                            map.put(memberLink.getRoleAObjectRef(), linksPerDocument);
                        }
                        linksPerDocument.put(id, memberLink);
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("getEPMMemberLinks result = " + map);
                }
                return map;
            }
        }

        /**
         * Method getModelItemLinks.
         *
         * @param miRootIds WTCollection
         * @return WTKeyedMap
         * @throws WTException
         */
        @SuppressWarnings("unchecked")
        private WTKeyedMap getModelItemLinks(WTCollection miRootIds) throws WTException {
            try (ProfilePoint pp_getModelItemLinks = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildHistory_ExportCache_getModelItemLinks");) {
                WTKeyedMap map = new WTKeyedHashMap();
                QueryResult rootResults = new QueryResult();
                for (Iterator miRootIdIter = miRootIds.persistableIterator(); miRootIdIter.hasNext();) {
                    Persistable obj = (Persistable) miRootIdIter.next();
                    if (obj instanceof EPMDocument) {
                        EPMDocument eDoc = (EPMDocument) obj;
                        if (eDoc.getRootItem() != null) {
                            rootResults.getObjectVectorIfc().getVector().add(eDoc.getRootItem());
                        }
                    } else if (obj instanceof ModelItem) {
                        rootResults.getObjectVectorIfc().getVector().add(obj);
                    }
                }
                if (rootResults.size() != 0) {
                    QuerySpec qs = new QuerySpec(ModelItemLink.class);
                    QueryResult qr = EPMStructureHelper.service.navigate(rootResults, ModelItemLink.class, "childMaster", qs, false);
                    if (qr != null && qr.hasMoreElements()) {
                        while (qr.hasMoreElements()) {
                            ModelItemLink itemLink = (ModelItemLink) qr.nextElement();
                            String id = itemLink.getUniqueId() + "";
                            HashMap linksPerMI = (HashMap) map.get(itemLink.getRoleAObjectRef());
                            if (linksPerMI == null) {
                                linksPerMI = new HashMap();
                                map.put(itemLink.getRoleAObjectRef(), linksPerMI);
                            }
                            linksPerMI.put(id, itemLink);
                        }
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("getModelItemLinks result = " + map);
                }
                return map;
            }
        }
    }
}
