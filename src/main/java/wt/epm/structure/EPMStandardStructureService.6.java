package wt.epm.structure;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import wt.epm.CADNameNamespaceHelper;
import wt.epm.EPMDocument;
import wt.epm.familytable.EPMNewFTIterationDataContainer;
import wt.epm.familytable.EPMNewIterationDataContainer;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.LinkUtilities;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.BaselineServiceUtility;
import wt.epm.workspaces.EPMBaselineHelper;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.BinaryLink;
import wt.fc.BinaryLinkUtilities;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.iba.value.service.IBAValueHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerServerHelper;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.sandbox.SandboxHelper;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Structure service hooks for EPM links and family tables. Per-call state passes between events
 * through data-container stacks kept in the MethodContext, keyed by the container class, and
 * through flags in the MethodContext or the current transaction.
 */
public class EPMStandardStructureService extends StandardManager
  implements EPMStructureService, EPMSrvStructureService, Serializable {


    private static final EPMLogger logger;


    /**
     * Hands each family table from originalFTs to the family-table container on top of the stack.
     * If there is none, or it rejects a pair, a local container takes the pairs and copies them
     * itself. Null or empty input does nothing.
     */
    private void processNewFTIterationEvent(WTCollection originalFTs) throws WTException {
        if (originalFTs == null || originalFTs.size() <= 0) {
            return;
        }

        WTValuedMap derivingsMap = WorkInProgressHelper.service.derivedFroms(originalFTs);
        if (!derivingsMap.isEmpty()) {
            // Loads all map values in one pass before they are read one by one as persistables
            // below.
            derivingsMap.wtValues().inflate();
        }
        
        EPMNewFTIterationDataContainer txnContainer = null;
        EPMNewFTIterationDataContainer container = null;
        Stack<EPMNewFTIterationDataContainer> stack = 
                (Stack<EPMNewFTIterationDataContainer>)MethodContext.getContext().get(EPMNewFTIterationDataContainer.class);
        if (stack != null && stack.size() > 0) {
            txnContainer = stack.peek();
        }
        // With no enclosing container, a local one in mode -1 is seeded with every derived value,
        // so this call does the copy itself.
        if (txnContainer == null) {
            container = new EPMNewFTIterationDataContainer(derivingsMap.wtValues(), null, -1);
            Iterator iterator = derivingsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
                EPMSepFamilyTable deriving = (EPMSepFamilyTable) entry.getValueAsPersistable();
                EPMSepFamilyTable derivedFrom = (EPMSepFamilyTable) entry.getKeyAsPersistable();
                container.setTargetFamilyTable(deriving, derivedFrom);
            }
        } else {
            Iterator iterator = originalFTs.persistableIterator(EPMSepFamilyTable.class, true);
            while (iterator.hasNext()) {
                EPMSepFamilyTable derivedFrom = (EPMSepFamilyTable) iterator.next();
                EPMSepFamilyTable deriving = (EPMSepFamilyTable) derivingsMap.getPersistable(derivedFrom);
                // A pair the enclosing container refuses goes to a local container instead of
                // failing the event. Only the refused pairs are copied here.
                try {
                    txnContainer.setTargetFamilyTable(deriving, derivedFrom);
                } catch (WTException ex) {
                    if (container == null) {
                        container = new EPMNewFTIterationDataContainer(null, null, -1);
                    }
                    container.addOriginalFamilyTable(deriving);
                    container.setTargetFamilyTable(deriving, derivedFrom);
                }
            }
        }
        // Only a locally created container is copied here. An enclosing container is left to
        // whoever pushed it.
        if (container != null && container.isNeedToCopyFamilyTables()) {
            container.copyFamilyTables();
        }
    }

    /**
     * Opens a mode-0 document container for a checkout, which the post-checkout event reads and
     * pops. The workspace comes from the first EPMDocument in originalFTs only. A null first
     * element returns before the elapsed time is logged.
     */
    private void processPreCheckoutFamilyTableEvent(WTCollection originalFTs) throws WTException {
        long starttiming = logger.starttiming("Start processing pre checkout FT event....");
        if (originalFTs != null && originalFTs.size() > 0) {
            Iterator iterator = originalFTs.persistableIterator(EPMDocument.class, true);
            if (iterator.hasNext()) {
                Workable workable = (Workable) iterator.next();
                if (workable == null) {
                    return;
                }

                EPMNewIterationDataContainer container = null;

                Stack<EPMNewIterationDataContainer> stack = (Stack<EPMNewIterationDataContainer>)MethodContext.getContext().get(EPMNewIterationDataContainer.class);
                if (stack != null) {
                    if (stack.size()>0) {
                        container = stack.peek();
                    }
                } else {
                    stack = new Stack<EPMNewIterationDataContainer>();
                }

                // A top container is reused only in mode 0. Any other mode gets a new container
                // pushed above it rather than being reused.
                if (container==null || container.getMode()!=0) {
                    EPMWorkspace workspace = BaselineServiceUtility.getAssociatedWorkspace(workable);
                    container = new EPMNewIterationDataContainer(workspace, originalFTs, null, 0);
                    stack.push(container);
                }
                // Family table conflicts that cannot be overridden stop the checkout here.
                if (container.isFamilyTableConflicts()) {
                    EPMNonoverridableConflicts conflicts = container.getConflicts();
                    if (conflicts.isConflicts()) {
                        conflicts.throwException();
                    }
                }
                // Stores the stack back so that a stack created above is visible to the
                // post-checkout event.
                MethodContext.getContext().put(EPMNewIterationDataContainer.class, stack);
            }
        }
        logger.elapsedTime("Finished processing pre checkout FT event.",starttiming);
    }

    /**
     * Family-table counterpart of the pre-checkout event. It pushes or reuses a mode-0
     * family-table container for the given workspace.
     */
    private void processPreFTCheckoutEvent(
            WTCollection originalFTs, EPMWorkspace workspace) throws WTException {
        long starttiming = logger.starttiming("Start processing pre FT checkout event....");
        if (originalFTs != null && originalFTs.size() > 0) {
            originalFTs.persistableIterator(EPMSepFamilyTable.class, true);
            EPMNewFTIterationDataContainer container = null;

            Stack<EPMNewFTIterationDataContainer> stack = (Stack<EPMNewFTIterationDataContainer>)MethodContext.getContext().get(EPMNewFTIterationDataContainer.class);
            if (stack != null) {
                if (stack.size()>0) {
                    container = stack.peek();
                }
            } else {
                stack = new Stack<EPMNewFTIterationDataContainer>();
            }
            if (container==null || container.getMode()!=0) {
                container = new EPMNewFTIterationDataContainer(workspace, originalFTs, null, 0);
                stack.push(container);
            }
            if (container.isFamilyTableConflicts()) {
                EPMNonoverridableConflicts conflicts = container.getConflicts();
                if (conflicts.isConflicts()) {
                    conflicts.throwException();
                }
            }
            MethodContext.getContext().put(EPMNewFTIterationDataContainer.class, stack);
        }
        logger.elapsedTime("Finished processing pre FT checkout event.",starttiming);
    }

    /**
     * Completes a checkout from a derived-from map. It pops the mode-0 containers, copies family
     * tables and variant links, and adds the new objects to the workspace. A null or empty map
     * returns before any stack is touched.
     */
    private void processPostMultiCheckoutEvent(WTValuedMap derivingsMap) throws WTException, WTPropertyVetoException {
        // the container is required to copy the family table
        EPMNewFTIterationDataContainer ftContainer = null;
        EPMNewIterationDataContainer container = null;
        Stack<EPMNewIterationDataContainer> stack = null;
        Stack<EPMNewFTIterationDataContainer> ftStack = null;
        EPMWorkspace workspace = null;
        if (derivingsMap == null || derivingsMap.isEmpty()) {
            return;
        }
        if (derivingsMap.wtValues().containsInstance(EPMSepFamilyTable.class)){
            ftStack = (Stack<EPMNewFTIterationDataContainer>)MethodContext.getContext().get(EPMNewFTIterationDataContainer.class);
            if (ftStack == null || ftStack.isEmpty()) {
                ftContainer = null;
            } else {
                ftContainer = ftStack.peek();
                // A non-mode-0 container on top means pre/post events are unbalanced, so the call
                // fails rather than popping someone else's container.
                if (ftContainer==null || ftContainer.getMode()!=0) {
                    throw new WTException("POST CHECKOUT EPMNewIterationDataContainer not on top of stack");
                }
                ftStack.pop();//popped here, no matter what
                if (ftContainer.isNeedToCopyFamilyTables()){
                    // In a multi-object checkout the targets may not be set yet, so they are
                    // filled from this map before copying.
                    if (!ftContainer.isReadyToCopyFamilyTables()) {//This is to handle multi checkout.
                        Iterator iterator = derivingsMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
                            Persistable derivedFrom = entry.getKeyAsPersistable();
                            Persistable deriving = entry.getValueAsPersistable();
                            if (deriving instanceof EPMSepFamilyTable && derivedFrom instanceof EPMSepFamilyTable){
                                ftContainer.setTargetFamilyTable((EPMSepFamilyTable) derivedFrom, (EPMSepFamilyTable) deriving);
                            }
                        }
                    }
                    ftContainer.copyFamilyTables();
                }
            }
        }
        if (derivingsMap.wtValues().containsInstance(EPMDocument.class)){
            stack = (Stack<EPMNewIterationDataContainer>)MethodContext.getContext().get(EPMNewIterationDataContainer.class);
            if (stack == null || stack.isEmpty()) {
                container = null;
            } else {
                container = stack.peek();
                if (container==null || container.getMode()!=0) {
                    throw new WTException("POST CHECKOUT EPMNewIterationDataContainer not on top of stack");
                }
                // The document container stays on the stack until its workspace and extra family
                // tables have been read below. It is popped at the end.
                if (container.isNeedToCopyFamilyTablesOrVariantLinks()) {
                    if (!container.isReadyToCopyFamilyTables()) {
                        Iterator iterator = derivingsMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
                            Persistable derivedFrom = entry.getKeyAsPersistable();
                            Persistable deriving = entry.getValueAsPersistable();
                            if (deriving instanceof EPMDocument && derivedFrom instanceof EPMDocument){
                                container.setTargetDocument((EPMDocument) derivedFrom, (EPMDocument) deriving);
                            }
                        }
                    }
                    container.copyFamilyTablesWithVariantLinks();
                }
            }
        }

        // Now add the WTValuedMap to the workspace.
        if (ftContainer  != null) {
            workspace = ftContainer.getWorkspace();
        }
        if (workspace  == null) {
            if (container != null) {
                workspace = container.getWorkspace();
            } else {
                Iterator iterator = derivingsMap.wtValues().persistableIterator();
                if (iterator.hasNext()) {
                    Workable workable = (Workable)iterator.next();
                    workspace = BaselineServiceUtility.getAssociatedWorkspace(workable);
                }
            }
        }

        if (workspace != null) {
            // Links the checked-out objects plus any family tables the document container marked
            // for the workspace.
            Vector objectsToLink = EPMHelper.toVector(derivingsMap.wtValues());
            if (container != null) {
                WTCollection FTsToAdd = container.getFTsToAddToWS();
                if (FTsToAdd != null && !FTsToAdd.isEmpty()) {
                    objectsToLink.addAll(FTsToAdd.persistableCollection());
                }
            }
            EPMBaselineHelper.service.add(workspace, objectsToLink);
        }

        if (stack != null && !stack.isEmpty()) {
            stack.pop();
        }
    }

    private void processPostMultiSBCheckinEvent(Map sbLinksMap) throws WTException {
        cleanContainedInLinksOnSBCheckin(sbLinksMap);
    }

    /**
     * Keys are references to working copies and values are references to the objects derived from
     * them. Only EPMDocument keys are used. Any EPMContainedIn link, in either role, from such a
     * document to any derived object of the same batch is removed.
     */
    private void cleanContainedInLinksOnSBCheckin(Map sbLinksMap)
        throws WTException {
        Iterator iterator = null;
        Set duplicatedObjIds = new HashSet();
        Set epmDocs = new HashSet();
        for(iterator = sbLinksMap.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            WTReference refWorking = (WTReference)entry.getKey();
            Versioned vFrom = (Versioned)refWorking.getObject();
            if(vFrom instanceof EPMDocument)
            {
                WTReference refDerived = (WTReference)entry.getValue();
                Versioned vTo = (Versioned)refDerived.getObject();
                // Object identifiers are collected so they can be matched against the role ids of
                // the links without inflating the other end.
                duplicatedObjIds.add(PersistenceHelper.getObjectIdentifier(vTo));
                epmDocs.add(vFrom);
            }
        }

        for(iterator = epmDocs.iterator(); iterator.hasNext();)
        {
            EPMDocument document = (EPMDocument)iterator.next();
            QueryResult qr = EPMStructureHelper.service.navigateBothRoles(document, (Class)EPMContainedIn.class);
            for(; qr.hasMoreElements();)
            {
                EPMContainedIn contIn = (EPMContainedIn)qr.nextElement();
                QueryKey otherEndID = null;
                if(BinaryLinkUtilities.isRoleAObject(contIn, document))
                {
                    otherEndID = BinaryLinkUtilities.getRoleBObjectId(contIn);
                } else
                {
                    otherEndID = BinaryLinkUtilities.getRoleAObjectId(contIn);
                }
                if(duplicatedObjIds.contains(otherEndID))
                {
                    PersistenceServerHelper.manager.remove(contIn);
                }
            }

        }

    }

    /**
     * True when the document is not the latest iteration, is the original of a copy checked out by
     * the current principal, is checked out to a sandbox, or is hidden.
     */
    private boolean isInActive(EPMDocument doc)
        throws WTException {
        if(!doc.isLatestIteration())
            return true;
        if(WorkInProgressHelper.isCheckedOut(doc, SessionHelper.manager.getPrincipal()) && !WorkInProgressHelper.isWorkingCopy(doc))
            return true;
        if(SandboxHelper.isCheckedOutToSandbox(doc))
            return true;
        return SandboxHelper.isObjectHidden(doc);
    }


    /**
     * Clearing removes the key, so an absent key reads as false in isMultiCopyInProgress.
     */
    private static void setMultiCopyInProgress(boolean flag)
    {
        if(flag)
        {
            MethodContext.getContext().put("wt.epm.structure.EPMStandardStructureService.MULTI_COPY_IN_PROGRESS", Boolean.TRUE);
        } else
        {
            MethodContext.getContext().remove("wt.epm.structure.EPMStandardStructureService.MULTI_COPY_IN_PROGRESS");
        }
    }


    public static boolean isMultiCopyInProgress()
    {
        Boolean doit = (Boolean)MethodContext.getContext().get("wt.epm.structure.EPMStandardStructureService.MULTI_COPY_IN_PROGRESS");
        return doit != null ? doit.booleanValue() : false;
    }


    private static void setCopyInProgress(boolean flag)
    {
        if(flag)
        {
            MethodContext.getContext().put("wt.epm.structure.EPMStandardStructureService.COPY_IN_PROGRESS", Boolean.TRUE);
        } else
        {
            MethodContext.getContext().remove("wt.epm.structure.EPMStandardStructureService.COPY_IN_PROGRESS");
        }
    }


    public static boolean isCopyInProgress()
    {
        Boolean doit = (Boolean)MethodContext.getContext().get("wt.epm.structure.EPMStandardStructureService.COPY_IN_PROGRESS");
        return doit != null ? doit.booleanValue() : false;
    }


    /**
     * The flag lives in the current transaction's local map. Outside a transaction the call does
     * nothing and the flag stays unset.
     */
    public static void setRestoreDepLinkInProgress()
            throws WTException {
        Transaction tx = Transaction.getCurrentTransaction();
        if (tx != null) {
            tx.getLocalMap().put("wt.epm.structure.EPMStandardStructureService.RESTORE_DEP_LINK_IN_PRORESS", Boolean.TRUE);
        }
    }


    /**
     * Outside a transaction this is always false. The key must stay character-for-character the
     * same as in setRestoreDepLinkInProgress.
     */
    public static boolean isRestoreDepLinkInProgress()
            throws WTException {
        if (Transaction.getCurrentTransaction() == null) {
            return false;
        }

        Boolean val = (Boolean)Transaction.getInContext("wt.epm.structure.EPMStandardStructureService.RESTORE_DEP_LINK_IN_PRORESS", false, false);
        if (val==null) {
            return false;
        } else {
            return val.booleanValue();
        }
    }


    /**
     * Only role A objects of the listed link types are prepared for modification, so a link change
     * is checked against its role A side.
     */
    private void checkPermissions(WTCollection links, Class types[])
        throws WTException
    {
        if(!EPMHelper.containsInstance(links, types))
            return;
        WTSet roleAObjects = new WTHashSet();
        for(int i = 0; i < types.length; i++)
            roleAObjects.addAll(LinkUtilities.getRoleObjects(links, types[i], "roleAObject"));

        PersistenceHelper.manager.prepareForModification(roleAObjects);
    }


    /**
     * Fails on the first link of a listed type whose two containers may not be linked. The message
     * arguments are the link class, the role A container and the role B container.
     */
    private void checkForCrossContainerLinks(WTCollection links, Class types[])
        throws WTException
    {
        if(!EPMHelper.containsInstance(links, types))
            return;
        links.inflate();
        for(int i = 0; i < types.length; i++)
        {
            Iterator it = links.persistableIterator(types[i], true);
            do
            {
                if(!it.hasNext())
                    break;
                BinaryLink link = (BinaryLink)it.next();
                if(!EPMContainerHelper.canCreateLink(((WTContained)link.getRoleAObject()).getContainerReference(), ((WTContained)link.getRoleBObject()).getContainerReference()))
                {
                    WTContainer aContainer = WTContainerServerHelper.getContainer((WTContained)link.getRoleAObject(), true);
                    WTContainer bContainer = WTContainerServerHelper.getContainer((WTContained)link.getRoleBObject(), true);
                    Object args[] = {
                        link.getConceptualClassname(), aContainer.getDisplayIdentity(), bContainer.getDisplayIdentity()
                    };
                    throw new WTException("wt.epm.util.EPMResource", "98", args);
                }
            } while(true);
        }

    }


    /**
     * Each dependency link gets its own value from the link sequence. During a dependency-link
     * restore the IDs already on the links are kept.
     */
    private void assignUniqueLinkId(WTCollection links) throws WTException {
        if(!links.containsInstance(wt.epm.structure.EPMDependencyLink.class)) {
            return;
        }
        if (isRestoreDepLinkInProgress()) {
            return;
        }

        try {
            Iterator it = links.persistableIterator(wt.epm.structure.EPMDependencyLink.class, true);
            while (it.hasNext()) {
                EPMDependencyLink depLink = (EPMDependencyLink)it.next();
                depLink.setUniqueLinkID(getNextEPMLinkSequence());
            }
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }


    /**
     * The flag is written when the link's attribute container is dirty, or always for a new link,
     * which gets an explicit false. A persistent link with no dirty attributes keeps its stored
     * flag. Every dependency link that is not a member link is cast to EPMReferenceLink.
     */
    private void setHasIBAValuesFlag(WTCollection links)
            throws WTException {
        if(!links.containsInstance(EPMDependencyLink.class)) {
            return;
        }

        Iterator it = links.persistableIterator(EPMDependencyLink.class, true);
        while (it.hasNext()) {
            EPMDependencyLink depLink = (EPMDependencyLink)it.next();

            boolean hasIBAValue = depLink.getAttributeContainer() != null && depLink.getAttributeContainer().isContainerDirty();
            if (hasIBAValue || !PersistenceHelper.isPersistent(depLink)){
                if (depLink instanceof EPMMemberLink)
                    ( (EPMMemberLink) depLink).setHasIBAValues(hasIBAValue);
                else
                    ( (EPMReferenceLink) depLink).setHasIBAValues(hasIBAValue);
            }
        }
    }


    /**
     * The permission, organization and container checks run before IDs are drawn. A rejected batch
     * therefore consumes no sequence values.
     */
    private void processPreStore(WTCollection links)
            throws WTException {
        checkPermissions(links, new Class[] {
                         wt.epm.structure.EPMReferenceLink.class,
                         wt.epm.structure.EPMVariantLink.class});

        CADNameNamespaceHelper.validateCrossOrganizationLinks(links);

        checkForCrossContainerLinks(links, new Class[] {
                                    wt.epm.structure.EPMDependencyLink.class,
                                    wt.epm.structure.EPMVariantLink.class,
                                    wt.epm.structure.EPMDescribeLink.class});
        if (!isMigrationInProgress()) {
          assignUniqueLinkId(links);
      }

        setHasIBAValuesFlag(links);
        validateMemberLinks(links);

    }


    /**
     * Same checks as before store, but no new unique link IDs, so a modified link keeps its ID.
     */
    private void processPreModify(WTCollection links)
        throws WTException
    {
        checkPermissions(links, new Class[] {
            wt.epm.structure.EPMReferenceLink.class, wt.epm.structure.EPMVariantLink.class
        });
        CADNameNamespaceHelper.validateCrossOrganizationLinks(links);
        checkForCrossContainerLinks(links, new Class[] {
            wt.epm.structure.EPMDependencyLink.class, wt.epm.structure.EPMVariantLink.class, wt.epm.structure.EPMDescribeLink.class
        });

        setHasIBAValuesFlag(links);

        validateMemberLinks(links);
    }


    private void validatePreDelete(WTCollection links)
            throws WTException {
        checkPermissions(links, new Class[] {
                         wt.epm.structure.EPMReferenceLink.class,
                         wt.epm.structure.EPMVariantLink.class});
    }


    
    /**
     * Only REFERENCES links are copied forward, and only for documents in derivings.
     */
    private void copyForwardLinks(WTCollection derivings)
        throws WTException
    {
        WTCollection docs = derivings.subCollection(wt.epm.EPMDocument.class, true);
        WTValuedMap derivingsMap = WorkInProgressHelper.service.derivedFroms(docs);
        if(!derivingsMap.isEmpty())
        {
            Relationship roles[] = {
                Relationship.REFERENCES
            };
            for(int i = 0; i < roles.length; i++)
                copyForward(derivingsMap, roles[i]);

        }
    }


    /**
     * Links found on each map value are duplicated and re-pointed at that entry's key through the
     * given role. For example, a value with two referencing links yields two copies on its key.
     * copies maps each original link to its duplicate, and an empty navigation result copies
     * nothing.
     */
    private void copyForward(WTValuedMap derivingsMap, Relationship role)
        throws WTException
    {
        WTKeyedMap allRelateds = (WTKeyedMap)EPMNavigateUtility.navigate(derivingsMap.wtValues(), role, null, new NavigateCollectors.Links(new WTKeyedHashMap(), false), true);
        if(allRelateds.size() == 0)
            return;
        WTValuedHashMap copies = new WTValuedHashMap();
        for(Iterator it = derivingsMap.entrySet().iterator(); it.hasNext();)
        {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)it.next();
            WTSet c = (WTSet)allRelateds.get(entry.getValue());
            if(c != null)
            {
                for(Iterator it2 = c.persistableIterator(); it2.hasNext();)
                {
                    BinaryLink link = (BinaryLink)it2.next();
                    BinaryLink copiedLink = (BinaryLink)((WTObject)link).duplicate();
                    role.getRole().setObject(copiedLink, entry.getKeyAsPersistable());
                    copies.put(link, copiedLink);
                }
            }
        }

        PersistenceServerHelper.manager.copyLink(copies);
    }


    /**
     * Builds a map from each link's mapped counterpart to the source link of linkClass, and copies
     * attributes along it. Dependency links whose flag says they have no attribute values are left
     * out. RemoteException is rethrown as WTException.
     */
    private void copyForwardIBAs(WTValuedMap derivingsMap, Class linkClass)
        throws WTException
    {
        if(!derivingsMap.wtKeySet().containsInstance(linkClass))
            return;
        WTValuedMap linkMap = new WTValuedHashMap(derivingsMap.size());
        for(Iterator it = derivingsMap.wtKeySet().persistableIterator(linkClass, true); it.hasNext();)
        {
            BinaryLink link = (BinaryLink)it.next();
            if(link instanceof EPMDependencyLink && !((EPMDependencyLink)link).isHasIBAValues()) {
                continue;        //dependency links without IBA values are not copied
            }
            linkMap.put(derivingsMap.getPersistable(link), link);
        }

        try
        {
            IBAValueHelper.service.copyAttributes(linkMap, false);
        }
        catch(RemoteException re)
        {
            throw new WTException(re);
        }
    }




}
