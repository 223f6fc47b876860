package wt.epm.structure;

import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentServerHelper;
import wt.enterprise.CopyObjectInfo;
import wt.epm.EPMDocument;
import wt.epm.EPMFamily;
import wt.epm.alternaterep.AlternateRepContainerLink;
import wt.epm.attributes.EPMParameterData;
import wt.epm.build.EPMDerivedRepHistory;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.familytable.EPMFamilyTableHelper;
import wt.epm.modelitems.ModelItemContainer;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMSoftTypeServerUtilities;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.BaselineServiceUtility;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.service.IBAValueHelper;
import wt.iba.value.service.MultiObjIBAValueDBService;
import wt.inf.container.WTContainerRef;
import wt.pom.Transaction;
import wt.query.ClassTableExpression;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Service for EPM document structure. Here it prepares persisted copies so that a save-as can
 * reuse them as new documents.
 */
public class EPMStandardStructureService extends StandardManager implements EPMStructureService, EPMSrvStructureService,
        Serializable {
    private static final EPMLogger logger;

    /**
     * Validates the copies, then removes their structure links, file-based attributes, parameter
     * data, content and derived-representation rules, all in one transaction. Any error rolls the
     * whole transaction back. The returned set holds only the infos of persistent copies, each
     * pointing at the copy instance refreshed at the end.
     */
    @Override
    public Collection<CopyObjectInfo> prepareForSaveAs(Collection<CopyObjectInfo> infos, WTCollection additionalObjects)
            throws WTException {
        WTSet rulesAndLinks;
        WTCollection attContSet;
        WTCollection refreshObjects;
        HashMap docsByIndex;
        Set copyInfoSet;
        Transaction trs = null;
        WTCollection copies = new WTHashSet();
        long starttiming = logger.starttiming("Started execution of prepareForSaveAs....");
        try {
            trs = new Transaction();
            trs.start();
            if (logger.isDebugEnabled()) {
                logger.debug("Inside method prepareForSaveAs...");
            }
            WTKeyedMap copyInfoOfCopies = new WTKeyedHashMap();
            WTCollection refreshFamilyTables = new WTHashSet();
            WTValuedHashMap ftCopyMap = null;
            Collection errors = new ArrayList();
            Iterator iter = null;
            WTMessage errorMsg = null;
            EPMWorkspace workspace = null;
            EPMDocument ownerOfMismatch = null;
            EPMDocument firstCopy = null;
            boolean BYNonfamilyCopy = false;
            WTContainerRef containerRef = null;
            EPMDocument firstDoc = null;
            // Every copy is recorded for the final lookup. Copies that are not yet persistent skip
            // every check and every cleanup step.
            for (CopyObjectInfo copyInfo : infos) {
                EPMDocument copy = (EPMDocument) copyInfo.getCopy();
                copyInfoOfCopies.put(copy, copyInfo);
                if (!PersistenceHelper.isPersistent(copy))
                    continue;
                EPMDocument original = (EPMDocument) copyInfo.getOriginal();
                if (logger.isTraceEnabled()) {
                    logger.trace("Check if AuthoringApplication/DocType/DocSubType are same for original:" + original
                            .getDisplayIdentity() + " and copy :" + copy.getDisplayIdentity());
                }
                if (!original.getAuthoringApplication().equals(copy.getAuthoringApplication())) {
                    errors.add(new EPMErrorElement(copy, new WTMessage("wt.epm.util.EPMResource", "286",
                            new Object[]{original.getDisplayIdentity(), copy.getDisplayIdentity()})));
                }
                // Null-safe comparison. It is an error when exactly one doc type is null, or when
                // both are set and differ. Two nulls match.
                if (original.getDocType() == null && copy.getDocType() != null || original
                        .getDocType() != null && copy.getDocType() == null || (original
                        .getDocType() != null || copy.getDocType() != null) && !original.getDocType()
                        .equals(copy.getDocType())) {
                    errors.add(new EPMErrorElement(copy, new WTMessage("wt.epm.util.EPMResource", "285",
                            new Object[]{original.getDisplayIdentity(), copy.getDisplayIdentity()})));
                }
                // Same null-safe rule as for doc type, applied to the sub type.
                if (original.getDocSubType() == null && copy.getDocSubType() != null || original
                        .getDocSubType() != null && copy.getDocSubType() == null || (original
                        .getDocSubType() != null || copy.getDocSubType() != null) && !original.getDocSubType()
                        .equals(copy.getDocSubType())) {
                    errors.add(new EPMErrorElement(copy, new WTMessage("wt.epm.util.EPMResource", "284",
                            new Object[]{original.getDisplayIdentity(), copy.getDisplayIdentity()})));
                }
                if (logger.isTraceEnabled()) {
                    logger.trace("Check if container is valid for copy of original:" + original.getDisplayIdentity() +
                            " and copy :" + copy.getDisplayIdentity());
                }
                // All copies must stay within one kind of container, and within a single project
                WTContainerRef nextRef = copy.getContainerReference();
                // The first persistent copy fixes the reference container, and each later copy is
                // compared only with that one. Project then PDMLink, or PDMLink then project,
                // gives error 395. Two different projects give 396. Two different PDMLink
                // containers raise no error here.
                if (containerRef == null) {
                    containerRef = nextRef;
                    firstDoc = copy;
                } else if (EPMContainerHelper.isProject(containerRef)) {
                    if (EPMContainerHelper.isPDMLinkContainer(nextRef)) {
                        ownerOfMismatch = firstDoc;
                        createContainerMismatchError(ownerOfMismatch, copy, "395", errors);
                        logger.error("Container mismatch between copies: " + ownerOfMismatch
                                .getDisplayIdentity() + " and " + copy.getDisplayIdentity());
                    } else if (!nextRef.equals(containerRef)) {
                        ownerOfMismatch = firstDoc;
                        createContainerMismatchError(ownerOfMismatch, copy, "396", errors);
                        logger.error("Multiple project containers not supported for copies: " + ownerOfMismatch
                                .getDisplayIdentity() + " and " + copy.getDisplayIdentity());
                    }
                } else if (EPMContainerHelper.isPDMLinkContainer(containerRef) &&
                        EPMContainerHelper.isProject(nextRef)) {
                    ownerOfMismatch = firstDoc;
                    createContainerMismatchError(ownerOfMismatch, copy, "395", errors);
                    logger.error("Container mismatch between copies: " + ownerOfMismatch.getDisplayIdentity() +
                            " and " + copy.getDisplayIdentity());
                }
                copies.add(copy);
                // A non-zero family table status means the copy belongs to a family table. The
                // workspace is looked up only once, from the first such copy, and it decides below
                // where the family tables are read from.
                if (copy.getFamilyTableStatus() != 0) {
                    if (workspace == null) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Call to BaselineServiceUtility.getAssociatedWorkspace()");
                        }
                        workspace = BaselineServiceUtility.getAssociatedWorkspace(copy);
                        if (logger.isTraceEnabled()) {
                            logger.trace(
                                    "Workspace fetched by BaselineServiceUtility.getAssociatedWorkspace() :" +
                                            (workspace != null ? workspace.getName() : null));
                        }
                    }
                    refreshFamilyTables.add(copy);
                    // Set only when both the original and the copy are in family tables. It
                    // enables the completeness and structure checks further down.
                    if (original.getFamilyTableStatus() != 0) {
                        BYNonfamilyCopy = true;
                        if (original.getFamilyTableStatus() != copy.getFamilyTableStatus()) {
                            // On a status mismatch the error is attached to the original when its
                            // status is 3, and to the copy otherwise.
                            if (original.getFamilyTableStatus() == 3) {
                                firstCopy = original;
                            } else {
                                firstCopy = copy;
                            }
                            errors.add(new EPMErrorElement(firstCopy, new WTMessage("wt.epm.util.EPMResource", "313",
                                    new Object[]{original.getDisplayIdentity(), copy.getDisplayIdentity()})));
                        }
                    }
                    if (null == ftCopyMap) {
                        ftCopyMap = new WTValuedHashMap();
                    }
                    ftCopyMap.put(original, copy);
                    continue;
                }
                // An original in a family table whose copy is not still goes into the copy map.
                // Only copies in a family table are made standalone.
                if (original.getFamilyTableStatus() == 0)
                    continue;
                if (null == ftCopyMap) {
                    ftCopyMap = new WTValuedHashMap();
                }
                ftCopyMap.put(original, copy);
            }
            Set<Persistable> docs = null;
            WTSet linksToDelete = new WTHashSet();
            if (logger.isDebugEnabled()) {
                logger.debug("Fetching assemblies with annotated member link.");
            }
            docs = getAssembliesWithAnnotatedMemberLink(copies);
            if (logger.isDebugEnabled()) {
                logger.debug("Assemblies with annotated member link :" + docs.size());
            }
            for (Persistable curDoc : docs) {
                errorMsg = new WTMessage("wt.epm.util.EPMResource", "307",
                        new Object[]{((EPMDocument) curDoc).getDisplayIdentity()});
                errors.add(new EPMErrorElement(curDoc, errorMsg));
            }
            // Validation failures are thrown before anything is changed. The finally block rolls
            // back the transaction.
            if (!errors.isEmpty()) {
                throw new EPMNonOverrideableConflictException(errors);
            }
            if (refreshFamilyTables.size() > 0) {
                WTCollection wtCollection = null;
                // The copy map is never null here, because the flag is only set in the branch that
                // fills it. Originals and their copies are added so the families of both sides are
                // found.
                if (BYNonfamilyCopy) {
                    wtCollection = new WTHashSet(refreshFamilyTables);
                    wtCollection.addAll(ftCopyMap.wtKeySet());
                    wtCollection.addAll(ftCopyMap.wtValues());
                } else {
                    wtCollection = refreshFamilyTables;
                }
                QueryResult queryResult = EPMHelper.toQueryResult(wtCollection);
                QueryResult familyTables = null;
                // Without a workspace, families are read with access enforcement switched off. The
                // previous setting is restored even if the lookup throws.
                if (workspace == null) {
                    boolean enforcementFlag = true;
                    try {
                        enforcementFlag = SessionServerHelper.manager.setAccessEnforced(false);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Call to EPMFamily.findFamilies() started...");
                        }
                        familyTables = EPMFamily.findFamilies(queryResult, true, false);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Call to EPMFamily.findFamilies() executed...");
                        }
                    } finally {
                        SessionServerHelper.manager.setAccessEnforced(enforcementFlag);
                    }
                } else {
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Call to CopyManagerUtility.getFamilyTablesFromWorkspace() ");
                        }
                        familyTables = CopyManagerUtility.getFamilyTablesFromWorkspace(queryResult, workspace);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Call to CopyManagerUtility.getFamilyTablesFromWorkspace() executed..");
                        }
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                }
                WTKeyedHashMap map = new WTKeyedHashMap();
                while (familyTables.hasMoreElements()) {
                    EPMFamily curFamily = (EPMFamily) familyTables.nextElement();
                    // Only the first member of each family is tested against the copies.
                    // Incomplete families must pass the partial-copy check, which can throw.
                    if (refreshFamilyTables.contains(
                            (EPMDocument) curFamily.getFamilyMembers().iterator().next()) &&
                            !curFamily.isComplete()) {
                        WTArrayList tempWTCol = new WTArrayList();
                        tempWTCol.addAll(curFamily.getFamilyMembers());
                        if (logger.isTraceEnabled()) {
                            logger.trace(
                                    "Call to EPMOperationWrapper.checkPartialFamilyTableCopyAllowed() ...");
                        }
                        EPMOperationWrapper.checkPartialFamilyTableCopyAllowed(tempWTCol);
                        if (logger.isTraceEnabled()) {
                            logger.trace(
                                    "Call to EPMOperationWrapper.checkPartialFamilyTableCopyAllowed() executed...");
                        }
                    }
                    // The member-to-family map is filled only when the extra checks below will use
                    // it.
                    if (!BYNonfamilyCopy)
                        continue;
                    Iterator lIter = curFamily.getFamilyMembers().iterator();
                    while (lIter.hasNext()) {
                        map.put((EPMDocument) lIter.next(), curFamily);
                    }
                }
                // Both checks add to the error list and do not throw. The throw just after them
                // reports all of these errors together.
                if (BYNonfamilyCopy) {
                    checkFTCompletenessAndInstanceCount(familyTables, map, ftCopyMap, errors);
                    checkFTStructureCompatibility(ftCopyMap, errors);
                }
                if (!errors.isEmpty()) {
                    throw new EPMNonOverrideableConflictException(errors);
                }
                // Additional objects are made standalone together with the copies, but they never
                // pass the validation above.
                if (additionalObjects != null) {
                    refreshFamilyTables.addAll(additionalObjects);
                }
                WTCollection wtCollection1 = null;
                if (logger.isDebugEnabled()) {
                    logger.debug("Call to EPMFamilyTableHelper.manager.makeStandalone()");
                }
                wtCollection1 = EPMFamilyTableHelper.manager.makeStandalone(refreshFamilyTables);
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "Call to EPMFamilyTableHelper.manager.makeStandalone() executed.. :" +
                                    wtCollection1.size());
                }
                // The copy collection is connected to the objects returned, so later steps work on
                // the standalone results.
                if (wtCollection1 != null && wtCollection1.size() > 0) {
                    copies.connectAll(wtCollection1, false);
                }
            }
            // Collect the links of the copies that are removed before the copies are reused
            if (logger.isDebugEnabled()) {
                logger.debug("Call to EPMNavigateUtility.navigate() to navigate memberlinks...");
            }
            // Member, reference, alternate-representation, choice and model-item links of the
            // copies are gathered into one set. That set is deleted in a single call below.
            WTKeyedMap memberDepMap = navigateUses(copies, null, false);
            if (logger.isDebugEnabled()) {
                logger.debug("Call to EPMNavigateUtility.navigate() to navigate memberlinks executed ... :" +
                        memberDepMap.size());
            }
            for (WTSet curSet : (Collection<WTSet>) memberDepMap.values()) {
                linksToDelete.addAll(curSet);
            }
            WTKeyedMap refLinks = null;
            if (logger.isDebugEnabled()) {
                logger.debug("Call to EPMNavigateUtility.navigate() to navigate reference links ..");
            }
            refLinks = navigateReferences(copies, null, false);
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Call to EPMNavigateUtility.navigate() to navigate reference links executed :.." +
                                refLinks.size());
            }
            for (WTSet curSet : (Collection<WTSet>) refLinks.values()) {
                linksToDelete.addAll(curSet);
            }
            Collection altRepLinks = null;
            if (logger.isDebugEnabled()) {
                logger.debug("Querying db to fetch AlternateRepContainerLinks");
            }
            altRepLinks = queryRepresentationLink(copies);
            if (logger.isDebugEnabled()) {
                logger.debug("AlternateRepContainerLinks fetched..");
            }
            WTSet theLinks = new WTHashSet(altRepLinks);
            Iterator lIter = theLinks.persistableIterator();
            while (lIter.hasNext()) {
                // The contained object of each alternate-representation link is deleted along with
                // the link itself.
                AlternateRepContainerLink curLink = (AlternateRepContainerLink) lIter.next();
                linksToDelete.add(curLink.getContains());
            }
            linksToDelete.addAll(theLinks);
            Collection crClogLinks = null;
            if (logger.isDebugEnabled()) {
                logger.debug("Fetching Choice links ");
            }
            crClogLinks = getChoiceLinks(copies);
            if (logger.isDebugEnabled()) {
                logger.debug("Choice links fetched " + crClogLinks.size());
            }
            if (crClogLinks != null && crClogLinks.size() > 0) {
                linksToDelete.addAll(crClogLinks);
            }
            Map modelItemsContainedIn = queryModlItemContainedIn(copies);
            if (modelItemsContainedIn != null && !modelItemsContainedIn.keySet().isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Cleaning up ModelItemContainedIns :: " + modelItemsContainedIn.size() + "\n" +
                            modelItemsContainedIn);
                }
                Collection itemsCon = modelItemsContainedIn.keySet();
                WTCollection wtCollection = new WTArrayList(itemsCon);
                wtCollection.connectAll(copies);
                Iterator persIter = wtCollection.persistableIterator();
                while (persIter.hasNext()) {
                    // Root items are cleared and the containers saved before their contained-in
                    // links are deleted.
                    ModelItemContainer container = (ModelItemContainer) persIter.next();
                    try {
                        container.setRootItem(null);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                }
                PersistenceHelper.manager.save(wtCollection);
                ObjectReference curKey = null;
                Iterator keyIter = itemsCon.iterator();
                while (keyIter.hasNext()) {
                    curKey = (ObjectReference) keyIter.next();
                    linksToDelete.addAll((Collection) modelItemsContainedIn.get(curKey));
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Deleting all links :" + linksToDelete.size());
            }
            if (linksToDelete.size() > 0) {
                PersistenceHelper.manager.delete(linksToDelete);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("All links deleted:");
            }
            refreshObjects = new WTArrayList();
            docsByIndex = new HashMap();
            // Keys start at 1. The map is handed to the content service to load content for every
            // copy.
            int index = 1;
            Iterator iterator = copies.persistableIterator();
            EPMDocument eachDoc = null;
            while (iterator.hasNext()) {
                eachDoc = (EPMDocument) iterator.next();
                // Only copies without a loaded attribute container are refreshed, so the container
                // is present for the loop below.
                if (eachDoc.getAttributeContainer() == null) {
                    refreshObjects.add(eachDoc);
                }
                docsByIndex.put(index++, eachDoc);
            }
            try {
                if (!refreshObjects.isEmpty()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Refreshing attribute containers:" + refreshObjects.size());
                    }
                    IBAValueHelper.service.refreshAttributeContainer(refreshObjects);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Attribute containers refreshed:" + refreshObjects.size());
                    }
                }
            } catch (RemoteException e) {
                throw new WTException(e);
            }
            attContSet = new WTArrayList(copies.size());
            Map tempMap = new HashMap();
            Set attNames = null;
            Object builtsOfRule = null;
            iterator = copies.persistableIterator();
            if (logger.isDebugEnabled()) {
                logger.debug("deleting file based attributes");
            }
            while (iterator.hasNext()) {
                DefaultAttributeContainer defAttCon = null;
                EPMDocument attDoc = (EPMDocument) iterator.next();
                defAttCon = (DefaultAttributeContainer) attDoc.getAttributeContainer();
                // File-based attribute names are cached per type branch id, so each soft type is
                // queried once however many copies share it.
                attNames = (Set) tempMap.get(attDoc.getTypeDefinitionReference().getKey().getBranchId());
                if (attNames == null) {
                    attNames = EPMSoftTypeServerUtilities.getFileBasedAttributes(
                            attDoc.getTypeDefinitionReference());
                    tempMap.put(attDoc.getTypeDefinitionReference().getKey().getBranchId(), attNames);
                }
                AttributeDefDefaultView[] atts = defAttCon.getAttributeDefinitions();
                for (int lIdx = 0; lIdx < atts.length; lIdx++) {
                    if (attNames.contains(atts[lIdx].getName())) {
                        defAttCon.deleteAttributeValues(atts[lIdx]);
                    }
                }
                // Only containers that actually lost values are written back.
                if (defAttCon.isContainerDirty()) {
                    attContSet.add(attDoc);
                }
            }
            DeleteBatchSpec deleteSpec = new DeleteBatchSpec();
            try {
                // A single bulk delete removes all parameter data held by any of the copies. The
                // copies themselves are not loaded for this.
                deleteSpec.setTarget(new ClassTableExpression(EPMParameterData.class));
                deleteSpec.setWhere(
                        EPMQueryHelper.buildExpression(EPMParameterData.class, "theIBAHolderReference.key.id",
                                EPMQueryHelper.extractIds(copies)));
                if (logger.isTraceEnabled()) {
                    logger.trace("Query to delete EPMParameterData : " + deleteSpec);
                }
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            PersistenceServerHelper.manager.execute(deleteSpec);
            if (logger.isDebugEnabled()) {
                logger.debug("EPMParameterData deleted");
            }
            if (!attContSet.isEmpty()) {
                MultiObjIBAValueDBService tempService = new MultiObjIBAValueDBService();
                if (logger.isDebugEnabled()) {
                    logger.debug("Updating Attribute Containers");
                }
                attContSet = tempService.updateAttributeContainer(attContSet);
                if (logger.isDebugEnabled()) {
                    logger.debug("Attribute Containers updates :" + attContSet.size());
                }
                copies.connectAll(attContSet, false);
            }
            try {
                // Content is loaded first so that the per-copy content list below is filled before
                // it is deleted.
                ContentHelper.service.getContents(docsByIndex);
                WTSet contentSet = new WTHashSet();
                iterator = copies.persistableIterator();
                while (iterator.hasNext()) {
                    contentSet.addAll(ContentHelper.getContentListAll((ContentHolder) iterator.next()));
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Deleting Contents :" + contentSet.size());
                }
                ContentServerHelper.service.deleteContent(contentSet);
                if (logger.isDebugEnabled()) {
                    logger.debug("Contents deleted:");
                }
            } catch (PropertyVetoException e) {
                throw new WTException(e);
            }
            // Only infos whose copy is still in the collection are returned, each set to the
            // current instance. Non-persistent copies are left out.
            copyInfoSet = new HashSet();
            iterator = copies.persistableIterator();
            while (iterator.hasNext()) {
                eachDoc = (EPMDocument) iterator.next();
                CopyObjectInfo copyInfo = (CopyObjectInfo) copyInfoOfCopies.get(eachDoc);
                if (copyInfo == null)
                    continue;
                try {
                    copyInfo.setCopy(eachDoc);
                    copyInfoSet.add(copyInfo);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Validation for replace of image.");
            }
            // Only persistent copies from the infos take part in the derived-representation
            // checks. Additional objects do not.
            WTHashSet inputs = new WTHashSet();
            for (CopyObjectInfo copyInfo : infos) {
                EPMDocument doc = (EPMDocument) copyInfo.getCopy();
                if (!PersistenceHelper.isPersistent(doc))
                    continue;
                inputs.add(doc);
            }
            // Group the built documents of the derived representations by their build rule
            WTHashSet derRepHistoryInFamily = StructureServiceUtility.getDerivedRepHistoriesInSet(inputs);
            HashMap idVsBuiltMap = new HashMap();
            // Built documents are grouped by build rule id.
            Iterator derIter = derRepHistoryInFamily.persistableIterator(EPMDerivedRepHistory.class, true);
            while (derIter.hasNext()) {
                EPMDerivedRepHistory derHist = (EPMDerivedRepHistory) derIter.next();
                WTHashSet builts = (WTHashSet) idVsBuiltMap.get(derHist.getBuildRuleID());
                if (builts == null) {
                    builts = new WTHashSet();
                    idVsBuiltMap.put(derHist.getBuildRuleID(), builts);
                }
                builts.add(derHist.getBuilt());
            }
            WTHashSet allBuilts = new WTHashSet();
            Long key = null;
            Iterator idIter = idVsBuiltMap.keySet().iterator();
            while (idIter.hasNext()) {
                key = (Long) idIter.next();
                allBuilts.addAll((WTHashSet) idVsBuiltMap.get(key));
            }
            // Built documents of a rule must all be copied, or none of them. For example, rule 7
            // builds {A,B} and rule 9 builds {C,D}, and the inputs are {A,B,C}. Then D is missing.
            // A and B are dropped because rule 7 is complete, and C stays in the required list.
            WTHashSet missedBuilts = new WTHashSet(allBuilts);
            missedBuilts.removeAll(inputs);
            if (!missedBuilts.isEmpty()) {
                WTHashSet nessecaryBuilts = new WTHashSet(allBuilts);
                nessecaryBuilts.removeAll(missedBuilts);
                idIter = idVsBuiltMap.keySet().iterator();
                while (idIter.hasNext()) {
                    key = (Long) idIter.next();
                    builtsOfRule = (WTHashSet) idVsBuiltMap.get(key);
                    if (nessecaryBuilts.containsAll((Collection) builtsOfRule)) {
                        nessecaryBuilts.removeAll((Collection) builtsOfRule);
                    }
                }
                List missingDocs = new ArrayList(missedBuilts.size());
                Iterator builtIter = missedBuilts.persistableIterator();
                while (builtIter.hasNext()) {
                    EPMDocument shouldBeInFT = (EPMDocument) builtIter.next();
                    missingDocs.add(shouldBeInFT.getDisplayIdentity().toString());
                }
                List requireDocs = new ArrayList(nessecaryBuilts.size());
                builtIter = nessecaryBuilts.persistableIterator();
                while (builtIter.hasNext()) {
                    EPMDocument copiedDoc = (EPMDocument) builtIter.next();
                    requireDocs.add(copiedDoc.getDisplayIdentity().toString());
                }
                Object[] args = {missingDocs, requireDocs};
                errorMsg = new WTMessage("wt.epm.util.EPMResource", "328", args);
                // The error is attached to the set of required documents, not to a single
                // document.
                errors.add(new EPMErrorElement(nessecaryBuilts, errorMsg));
            }
            // Histories plus rules whose build source is a copy. All of these are removed at the
            // end.
            rulesAndLinks = new WTHashSet();
            rulesAndLinks.addAll(derRepHistoryInFamily);
            rulesAndLinks.addAll((WTCollection) EPMSrvStructureHelper.service.expand(inputs,
                    EPMDerivedRepRule.class, "buildSource", null, new NavigateCollectors.Links(new WTHashSet())));
            if (logger.isDebugEnabled()) {
                logger.debug("Validation for replace of source.");
            }
            // Rules whose build target is a copy. If such a rule is not among the collected rules,
            // its source is not being copied, and the copy is reported.
            WTKeyedHashMap sourceVsTargetsMap = (WTKeyedHashMap) EPMSrvStructureHelper.service.expand(
                    inputs, EPMDerivedRepRule.class, "buildTarget", null,
                    new NavigateCollectors.Links(new WTKeyedHashMap(inputs.size(), 2), false));
            WTHashSet docsWithMismatch = new WTHashSet();
            iter = sourceVsTargetsMap.wtKeySet().persistableIterator();
            EPMDerivedRepRule childRule = null;
            while (iter.hasNext()) {
                EPMDocument doc = (EPMDocument) iter.next();
                WTCollection targets = (WTCollection) sourceVsTargetsMap.get(doc);
                if (targets != null && targets.size() > 0) {
                    Iterator rIter = targets.persistableIterator();
                    childRule = (EPMDerivedRepRule) rIter.next();
                    if (!rulesAndLinks.containsAll(targets)) {
                        docsWithMismatch.add(doc);
                    }
                }
            }
            if (!docsWithMismatch.isEmpty()) {
                List docsWithOutSrcRep = new ArrayList(docsWithMismatch.size());
                EPMDocument nonFT = null;
                Iterator docsNonFt = docsWithMismatch.persistableIterator();
                while (docsNonFt.hasNext()) {
                    nonFT = (EPMDocument) docsNonFt.next();
                    docsWithOutSrcRep.add(nonFT.getDisplayIdentity().toString());
                }
                // The message names the container of the last document iterated, and the error is
                // attached to that document.
                Object[] args = {docsWithOutSrcRep, nonFT.getContainer().getDisplayIdentity()};
                errorMsg = new WTMessage("wt.epm.util.EPMResource", "329", args);
                errors.add(new EPMErrorElement(nonFT, errorMsg));
            }
            // These errors are raised after links and content were deleted. Throwing here rolls
            // all of those deletions back.
            if (!errors.isEmpty()) {
                throw new EPMNonOverrideableConflictException(errors);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Deleting all Links & Rules :", Integer.valueOf(rulesAndLinks.size()));
            }
            if (rulesAndLinks.size() > 0) {
                PersistenceServerHelper.manager.remove(rulesAndLinks);
                if (logger.isDebugEnabled()) {
                    logger.debug("All Links & Rules Deleted:");
                }
            }
            // Clearing the transaction after the commit stops the finally block from rolling back
            // a committed transaction.
            trs.commit();
            trs = null;
        } finally {
            if (trs != null) {
                trs.rollback();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Refreshing Copy objects...");
        }
        // Runs after the commit, outside the transaction. A failure here leaves the committed
        // cleanup in place.
        refreshCopyObjects(copies, copyInfoSet);
        if (logger.isDebugEnabled()) {
            logger.debug("Copy objects refreshed...");
        }
        logger.elapsedTime("Time spent in execution of prepareForSaveAs", starttiming);
        if (logger.isDebugEnabled()) {
            logger.debug("Exiting method prepareForSaveAs...");
        }
        return copyInfoSet;
    }
}
