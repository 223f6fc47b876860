/*
 * Connects CAD workspaces to server events and provides the operations declared by
 * EPMWorkspaceManager. Most operations go to static helper managers: checkout, checkin, undo
 * checkout, refresh, initial checkin data, client cache and member status. Membership itself is
 * the workspace checkpoint baseline. Adding and removing go through the baseline service, and
 * queries navigate BaselineMember links from the checkpoint reference. At startup it registers
 * vetoable listeners that turn new first iterations in workspace folders into NEW_TO_WORKSPACE
 * events and checkouts into CHECKOUT_TO_WORKSPACE events; other listeners here consume those
 * events to create initial checkin data, add members, track cache changes and set featured state.
 * Other listeners block operations by throwing conflict exceptions, updateParent rewires member
 * and reference links from one child master to another, and the only shared state is a static flag
 * read once from local properties.
 */
package wt.epm.workspaces;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.access.AccessControlEvent;
import wt.build.BuildResolverDelegate;
import wt.epm.CADNameConflictHelper;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentIterationIdentifier;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMFamily;
import wt.epm.EPMGhostResolver;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMErrorType;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.interfaces.EPMDependencyMaster;
import wt.epm.interfaces.Trackable;
import wt.epm.query.Query;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMDependencyLink;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMOverridableAction;
import wt.epm.util.EPMOverridableActions;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.CabinetBased;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderServiceEvent;
import wt.folder.Foldered;
import wt.folder.IteratedFolderMemberLink;
import wt.generic.GenericHelper;
import wt.generic.GenericizableMaster;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartStandardConfigSpec;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.preference.PreferenceHelper;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.representation.Representation;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.baseline.Baseline;
import wt.vc.baseline.BaselineHelper;
import wt.vc.baseline.BaselineMember;
import wt.vc.baseline.BaselineServiceEvent;
import wt.vc.baseline.Baselineable;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;
import wt.wvs.VisualizationHelperFactory;

/**
 * A server manager built through newEPMStandardWorkspaceManager; its event listeners exist only
 * after performStartupProcess has run, because that method and the register helpers it calls are
 * the only places that add them.
 */
public class EPMStandardWorkspaceManager extends StandardManager implements EPMWorkspaceManager, Serializable {

    private static final String RESOURCE = "wt.epm.workspaces.workspacesResource";

    private static final String CLASSNAME = EPMStandardWorkspaceManager.class.getName();

    /**
     * Resource bundle used for every WTMessage and keyed WTException raised in this class; the
     * numeric strings passed with it in the replace, image and temporary-number checks are keys in
     * this bundle.
     */
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

    public static final String EPM_FAMILY_CHECKOUT = "epm_family_checkout";

    /**
     * Name of a Boolean preference read on each PRE_WORKSPACE_CHECKIN; when it is true, the
     * listener also reports EPM documents whose initial checkin data is flagged by
     * checkTemporaryNumber.
     */
    private static final String ALLOW_UPLOAD_NUM_CONFLICT = "AllowUploadWithNumberingConflict";

    private static final EPMLogger logger = EPMLogger.getLogger(EPMStandardWorkspaceManager.class);

    /**
     * These three names locate, through reflection in registerEPMCacheListeners, the event class,
     * its event-name field and its static key builder; if the class cannot be loaded, the
     * representation-saved listener is not registered and the rest of startup continues.
     */
    private static final String WVS_EVENT_CLASS = "com.ptc.wvs.server.loader.GraphicsServerLoaderServiceEvent";
    private static final String WVS_EVENT_NAME = "REPRESENTATION_SAVED";
    private static final String WVS_EVENT_METHOD = "generateEventKey";

    /**
     * Read once when the class loads and shared by all instances. While false, updateParent
     * gathers every parent whose family table status is non-zero and has EPMFTUpdateParentHelper
     * check those families before any link is saved.
     */
    private static boolean allowPartialFamilyUpdateParent = false;
    static {
        try {
            // The two-argument getProperty returns false when the property is absent, so partial
            // family updates stay disallowed unless explicitly enabled.
            allowPartialFamilyUpdateParent = WTProperties.getLocalProperties().getProperty("wt.epm.workspaces.AllowPartialFamilyUpdateParent", false);
            logger.trace("wt.epm.workspaces.AllowPartialFamilyUpdateParent : " + allowPartialFamilyUpdateParent);
        } catch (Throwable t) {
            logger.error("Error initializing... ", t);
        }
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * @exception wt.util.WTException
     **/
    @Override
    protected void initialize() throws WTException {
        super.initialize();
    }

    @Override
    protected void performStartupProcess() throws ManagerException {

        // The base startup runs first, so the manager service is available before any listener is
        // added to it.
        super.performStartupProcess();

        ServiceEventListenerAdapter eventListenerAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {

            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                // A NEW_VERSION target is the collection of newly created versions;
                // dispatchNewToWorkspaceEvent narrows it to first iterations that sit in workspace
                // folders.
                WTCollection collection = (WTCollection) ((VersionControlServiceEvent) event).getEventTarget();
                dispatchNewToWorkspaceEvent(collection);
            }
        };

        // Fires for every new version on the server, not just CAD objects, which is why the
        // dispatch method starts with cheap type checks.
        getManagerService().addEventListener(eventListenerAdapter, VersionControlServiceEvent.generateEventKey(VersionControlServiceEvent.NEW_VERSION));

        eventListenerAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {

            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WorkInProgressServiceEvent wipEvent = (WorkInProgressServiceEvent) event;
                // The target map has the checked-out originals as keys and the new working copies
                // as values; dispatchCheckoutToWorkspaceEvent inverts it to group the working
                // copies by workspace.
                WTValuedMap checkoutMap = wipEvent.getTargetMap();
                dispatchCheckoutToWorkspaceEvent(checkoutMap);
            }
        };

        getManagerService().addEventListener(eventListenerAdapter, WorkInProgressServiceEvent.generateEventKey(WorkInProgressServiceEvent.POST_CHECKOUT));

        eventListenerAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {

            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                EPMWorkspaceManagerEvent wsEvent = (EPMWorkspaceManagerEvent) event;
                // This manager both dispatches NEW_TO_WORKSPACE from dispatchNewToWorkspaceEvent
                // and consumes it here, creating initial checkin data and then adding the objects
                // to the workspace. The cache and member status helpers register two more
                // listeners under the same key.
                processNewToWorkspaceEvent(wsEvent.getWorkspace(), wsEvent.getWorkspaceObjects());
            }
        };

        getManagerService().addEventListener(eventListenerAdapter, EPMWorkspaceManagerEvent.generateEventKey(EPMWorkspaceManagerEvent.class, EPMWorkspaceManagerEvent.NEW_TO_WORKSPACE));

        ServiceEventListenerAdapter preWorkspaceCheckinListener = new ServiceEventListenerAdapter(getConceptualClassname()) {

            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                EPMWorkspaceManagerEvent wsEvent = (EPMWorkspaceManagerEvent) event;
                // toCheckin is called before the validations below, so it happens even when one of
                // them throws.
                EPMTransparentWSTransactionListener.getTransactionListener().toCheckin(wsEvent.getWorkspace());

                // The preference is read on every event, so a change applies to the next checkin
                // without restarting the manager.
                Boolean value = (Boolean) PreferenceHelper.service.getValue(ALLOW_UPLOAD_NUM_CONFLICT, "WINDCHILL");

                // Errors from both checks are gathered first and thrown together, so one veto
                // reports every temporary number and every duplicate filename in the batch.
                Collection<EPMErrorElement> epmErrorElements = new HashSet();

                if (value) {
                    epmErrorElements.addAll(checkTemporaryNumber(wsEvent.getEventTarget()));
                }

                // The event target is the checkin map keyed by the documents being checked in;
                // checkDuplicateFilenames treats keys whose value is null as new checkins.
                epmErrorElements.addAll(checkDuplicateFilenames((WTKeyedMap) wsEvent.getEventTarget(), wsEvent.getWorkspace()));

                if (!epmErrorElements.isEmpty()) {
                    // Throwing here stops the PRE_WORKSPACE_CHECKIN dispatch and carries every
                    // collected error element back to the caller.
                    throw new EPMNonOverrideableConflictException(epmErrorElements);
                }
            }

        };

        getManagerService().addEventListener(preWorkspaceCheckinListener, EPMWorkspaceManagerEvent.generateEventKey(EPMWorkspaceManagerEvent.PRE_WORKSPACE_CHECKIN));

        eventListenerAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {

            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                Object eventTarget = ((WorkInProgressServiceEvent) event).getEventTarget();
                // Only a map target is forwarded to toUndoCheckout; any other target shape is
                // ignored.
                if (eventTarget instanceof WTValuedMap) {
                    EPMTransparentWSTransactionListener.getTransactionListener().toUndoCheckout((WTValuedMap) eventTarget);
                }
            }
        };

        getManagerService().addEventListener(eventListenerAdapter, WorkInProgressServiceEvent.generateEventKey(WorkInProgressServiceEvent.PRE_UNDO_CHECKOUT));

        ServiceEventListenerAdapter preRemoveBaselineListener = new ServiceEventListenerAdapter(getConceptualClassname()) {

            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                Baseline baseline = ((BaselineServiceEvent) event).getBaseline();
                // Only checkpoints are tied to workspaces; removing any other kind of baseline is
                // ignored by this listener.
                if (baseline instanceof EPMCheckpoint) {
                    EPMTransparentWSTransactionListener.getTransactionListener().toRemove(((EPMCheckpoint) baseline).getAssociatedWorkspace());
                }
            }
        };

        getManagerService().addEventListener(preRemoveBaselineListener, BaselineServiceEvent.generateEventKey(BaselineServiceEvent.PRE_REMOVE_BASELINE));

        ServiceEventListenerAdapter postConvertCheckoutListener = new ServiceEventListenerAdapter(getConceptualClassname()) {

            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                WorkInProgressServiceEvent wipEvent = (WorkInProgressServiceEvent) event;
                WTValuedMap oldWorkingMap = wipEvent.getTargetMap();
                // The values of the target map are the working copies after the conversion, and
                // only those are marked modified.
                WTSet newWorkingSet = new WTHashSet(oldWorkingMap.values());
                // Mark the new working copies as modified
                markAsModified(newWorkingSet);
            }
        };

        getManagerService().addEventListener(postConvertCheckoutListener, WorkInProgressServiceEvent.generateEventKey(WorkInProgressServiceEvent.POST_CONVERT_CHECKOUT));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getClass().getName()) {

            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                WorkInProgressServiceEvent wipEvent = (WorkInProgressServiceEvent) event;
                // Only checkouts into PRIVATE_WORKING are checked. processImages rejects derived
                // EPM documents with the message keyed "378", and because this is PRE_CHECKOUT,
                // the checkout is stopped before it happens.
                if (wipEvent.getWipState().equals(WorkInProgressState.PRIVATE_WORKING)) {
                    Object eventTarget = wipEvent.getEventTarget();
                    if (eventTarget instanceof WTCollection) {
                        WTCollection wtColl = (WTCollection) eventTarget;
                        WTCollection docs = wtColl.subCollection(EPMDocument.class, true);
                        processImages(docs, "378");

                    }
                }

            }
        }, WorkInProgressServiceEvent.generateEventKey(WorkInProgressServiceEvent.PRE_CHECKOUT));

        ServiceEventListenerAdapter checkoutToWorkspaceListener = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                EPMWorkspaceManagerEvent wsEvent = (EPMWorkspaceManagerEvent) event;
                WTKeyedMap map = (WTKeyedMap) wsEvent.getEventTarget();
                // Rejects private checkouts of objects that are shared into the workspace's
                // project container.
                processCheckoutToWorkspaceEventForPrivateWorkingCopies(map, wsEvent.getWorkspace());
            }

        };

        getManagerService().addEventListener(checkoutToWorkspaceListener, PersistenceManagerEvent.generateEventKey(EPMWorkspaceManagerEvent.class, EPMWorkspaceManagerEvent.CHECKOUT_TO_WORKSPACE));

        ServiceEventListenerAdapter preConvertCheckListener = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WorkInProgressServiceEvent wsEvent = (WorkInProgressServiceEvent) event;

                // Applies the same derived-document rule as the PRE_CHECKOUT listener, here when
                // an existing checkout is converted to a private one, using message key "379".
                if (wsEvent.getWipState().equals(WorkInProgressState.PRIVATE_WORKING)) {
                    Object obj = wsEvent.getEventTarget();
                    if (obj instanceof WTCollection) {
                        WTCollection collection = (WTCollection) wsEvent.getEventTarget();
                        collection = collection.subCollection(EPMDocument.class, true);
                        // Only EPM documents from the target collection are checked, because
                        // processImages casts each object to EPMDocument.
                        processPreConvertPrivateCheckout(collection);
                    }
                }
            }
        };

        getManagerService().addEventListener(preConvertCheckListener, WorkInProgressServiceEvent.generateEventKey(WorkInProgressServiceEvent.PRE_CONVERT_CHECKOUT));

        ServiceEventListenerAdapter modifySecurityLabelListener = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                KeyedEvent keyedEvent = (KeyedEvent) event;
                Object eventTarget = keyedEvent.getEventTarget();
                // A security label change on a collection target marks those objects modified, in
                // a transaction of its own, through markAsModified.
                if (eventTarget instanceof WTCollection)
                    processModifySecurityLabelEvent((WTCollection) eventTarget);
            }
        };

        getManagerService().addEventListener(modifySecurityLabelListener, AccessControlEvent.generateEventKey(AccessControlEvent.MODIFY_SECURITY_LABELS));

        registerEPMCacheListeners();
        registerClientCacheListeners();
        registerWorkspaceMemberStatusListeners();
        registerWorksapceFolderRestrictionListeners();
    }

    @Override
    public void registerEvents(ManagerService eventmanager) {
        eventmanager.addEventBranch(EPMWorkspaceManagerEvent.generateEventKey(EPMWorkspaceManagerEvent.NEW_TO_WORKSPACE),
                EPMWorkspaceManagerEvent.class.getName(), EPMWorkspaceManagerEvent.NEW_TO_WORKSPACE);

    }

    /**
     * @exception wt.util.WTException
     **/
    public static EPMStandardWorkspaceManager newEPMStandardWorkspaceManager() throws WTException {
        EPMStandardWorkspaceManager instance = new EPMStandardWorkspaceManager();
        instance.initialize();

        return instance;
    }

    @Override
    public WTValuedMap checkout(EPMWorkspace ws, WTCollection wtobjects) throws WTException {
        // Null is passed for the third argument and WORKING is the default checkout state; the
        // next overload lets callers choose a state such as PRIVATE_WORKING.
        return WorkspaceCheckoutManager.checkout(ws, wtobjects, null, WorkInProgressState.WORKING);
    }

    @Override
    public WTValuedMap checkout(EPMWorkspace ws, WTCollection wtobjects, WorkInProgressState checkoutState) throws WTException {

        return WorkspaceCheckoutManager.checkout(ws, wtobjects, null, checkoutState);
    }

    @Override
    public WTValuedMap convertCheckout(EPMWorkspace epmWorkspace, WTCollection deliverables, WorkInProgressState targetState) throws WTException {
        return WorkspaceCheckoutManager.convertCheckout(epmWorkspace, deliverables, targetState);
    }

    @Override
    public WTSet undoCheckout(EPMWorkspace workspace, WTCollection wtobjects) throws WTException {
        return WorkspaceUndocheckoutManager.undoCheckout(workspace, wtobjects);
    }

    @Override
    public WTSet checkin(EPMWorkspace ws, WTKeyedMap objectMap) throws WTException {
        // By default the associations are the EPM documents among the map keys. The three-argument
        // overload passes them on as cachedKept, with an empty modeled variant set and no build
        // resolvers, to WorkspaceCheckinManager.
        return checkin(ws, objectMap, new WTHashSet(objectMap.wtKeySet().subCollection(EPMDocument.class, true)));
    }

    @Override
    public WTSet checkin(EPMWorkspace ws, WTKeyedMap objectMap, EPMGhostResolver.EPMGhostResolverDelegate delegate) throws WTException {
        // Uses the same default associations, plus the ghost resolver delegate; the chain ends in
        // WorkspaceCheckinManager.checkin with null resolvers.
        return checkin(ws, objectMap, delegate, new WTHashSet(objectMap.wtKeySet().subCollection(EPMDocument.class, true)));
    }

    @Override
    public void setTargetFolder(WTKeyedMap objectMap) throws WTException {
        InitialCheckinDataManager.setTargetFolder(objectMap);
    }

    @Override
    public WTKeyedMap getModifyStamp(WTCollection wtObjects) throws WTException {
        WTKeyedMap modifyStamps = new WTKeyedHashMap();

        if (wtObjects == null || wtObjects.size() == 0)
            return modifyStamps;

        if (logger.isDebugEnabled())
            logger.debug("Total Objects in incoming persistables " + wtObjects.size());

        Iterator<Persistable> itr = wtObjects.persistableIterator();
        while (itr.hasNext()) {
            Persistable pers = (Persistable) itr.next();
            modifyStamps.put(pers, PersistenceHelper.getModifyStamp(pers));
        }

        WTSet newObjs;
        WTCollection epmdocuments = wtObjects.subCollection(EPMDocument.class, true);
        WTCollection famobjs = wtObjects.subCollection(EPMSepFamilyTable.class, true);

        // New objects are found from their initial checkin data; only EPM documents are passed in.
        newObjs = getNewObjects(epmdocuments);

        if (logger.isDebugEnabled())
            logger.debug("New objects in incoming collection " + newObjs.size());

        Iterator<Workable> iter = epmdocuments.persistableIterator();
        while (iter.hasNext()) {
            Workable epmDoc = (Workable) iter.next();
            // Working copies are added next to the new objects, so their update counters are read
            // as well.
            if (WorkInProgressHelper.isWorkingCopy(epmDoc)) {
                newObjs.add(epmDoc);
            }
        }

        if (famobjs != null && !famobjs.isEmpty()) {
            if (logger.isDebugEnabled())
                logger.debug("Family Tables in incoming collection " + famobjs.size());
            // Separate family tables get their counter stamp whether or not they are new.
            newObjs.addAll(famobjs);
        }

        if (logger.isDebugEnabled())
            logger.debug("New and working copies in incoming collection " + newObjs.size());

        WTSet counters = TrackableManager.getUpdateCounter(newObjs);
        Iterator itr2 = counters.persistableIterator();
        while (itr2.hasNext()) {
            EPMUpdateCounter cntr = (EPMUpdateCounter) itr2.next();
            // Written after the per-object stamps and keyed by the counter's trackable reference,
            // not by the counter itself.
            modifyStamps.put(cntr.getTrackableReference(), cntr.getPersistInfo().getUpdateStamp());
        }

        return modifyStamps;
    }

    @Override
    public WTKeyedMap getTargetFolder(WTCollection wtObjects, boolean forceResolve) throws WTException {
        return InitialCheckinDataManager.getTargetFolder(wtObjects, forceResolve);
    }

    @Override
    public WTKeyedMap getTargetLocation(EPMWorkspace ws, WTCollection wtObjects, boolean forceResolve) throws WTException {
        return InitialCheckinDataManager.getTargetLocation(ws, wtObjects, forceResolve);
    }

    @Override
    public WTKeyedMap getUpdateCounter(WTCollection wtObjects) throws WTException {
        WTSet updateTrackers = TrackableManager.getUpdateCounter(wtObjects);
        return TrackableManager.getTrackableToCounterMap(updateTrackers);
    }

    @Override
    public EPMWorkspace addToWorkspace(EPMWorkspace ws, WTCollection wtObjects) throws WTException {
        long ADD_TO_WORKSPACE_TIMING = logger.starttiming("Add to workspace (Workspace manager) is started ...");
        try {
            Vector baselineables = new Vector();
            Vector famTables = null;

            Iterator itr = wtObjects.persistableIterator();
            while (itr.hasNext()) {
                Persistable pd = (Persistable) itr.next();
                if (!(pd instanceof Baselineable)) {
                    Object oArgs[] = { "", pd.getConceptualClassname() };
                    throw new WTException(EPMRESOURCE, EPMResource.NOT_WORKSPACE_MEMBER_TYPE, oArgs);
                }
                if (pd instanceof EPMSepFamilyTable) {
                    if (famTables == null)
                        famTables = new Vector();
                    famTables.add(pd);
                } else {
                    baselineables.add(pd);
                }
            }

            return BaselineServiceUtility.add(ws, baselineables, famTables, true);
        } finally {
            logger.elapsedTime("Add to workspace (Workspace manager) is finished", ADD_TO_WORKSPACE_TIMING);
        }
    }

    @Override
    public EPMWorkspace removeFromWorkspace(EPMWorkspace ws, WTCollection wtObjects) throws WTException {
        EPMCheckpoint ckpt = ws.getCheckpoint();

        WTCollection wtColl = wtObjects.subCollection(Baselineable.class, true);
        if (wtColl.size() > 0)
            ckpt = (EPMCheckpoint) BaselineHelper.service.removeFromBaseline(wtColl, ckpt);

        WTCollection famColl = wtObjects.subCollection(EPMFamilyTable.class, true);
        if (famColl.size() > 0)
            ckpt = (EPMCheckpoint) BaselineHelper.service.removeFromBaseline(famColl, ckpt);

        if (wtColl.size() > 0 || famColl.size() > 0) {
            try {
                ws.setCheckpoint(ckpt);
            } catch (WTPropertyVetoException wpve) {
                // A property veto from setCheckpoint is rethrown wrapped in WTException, matching
                // the method's declared exception.
                throw new WTException(wpve);
            }
        }
        return ws;
    }

    @Override
    public WTKeyedMap getRefreshCandidates(EPMWorkspace ws, WTCollection wtObjects) throws WTException {
        if (ws.isPartCentricProcessing())
            return WorkspaceRefreshManager.getRefreshPartsAndDocs(ws, wtObjects);
        else
            return WorkspaceRefreshManager.getRefreshDocsAndParts(ws, wtObjects);
    }

    @Override
    public EPMWorkspace populateWorkspace(EPMWorkspace workspace, WTCollection wtObjects) throws WTException {
        // 0x10 and 0x20 are always set; 1 or 2 depends on part-centric processing
        int flags = 0x10;
        // Worked values: a part-centric workspace gives 0x10|1|0x20 = 0x31; any other workspace
        // gives 0x10|2|0x20 = 0x32.
        flags |= workspace.isPartCentricProcessing() ? 1 : 2;
        flags |= 0x20;

        return populateWorkspace(workspace, wtObjects, flags);
    }

    @Override
    public EPMWorkspace populateWorkspace(EPMWorkspace workspace, WTCollection wtObjects, int flags) throws WTException {

        DependencyHelper depHelper = new DependencyHelper();
        WTCollection collection = depHelper.getDependencies(wtObjects, workspace, flags);

        EPMOverridableAction oa1 = EPMOverridableActions.getDifferentIterationExistsInWs();
        oa1.overrideAction(collection);
        logger.debug("from populate ", collection);
        return EPMWorkspaceHelper.manager.addToWorkspace(workspace, collection);
    }

    @Override
    public WTSet getObjectsInWorkspace(EPMWorkspace ws, Class classname) throws WTException {
        WTCollection seedc = new WTArrayList();
        seedc.add(ws.getCheckpointReference());
        WTHashSet wtSet = new WTHashSet();
        if (classname.isAssignableFrom(Baselineable.class) || Baselineable.class.isAssignableFrom(classname)) {
            Class expectedType = classname.isAssignableFrom(Baselineable.class) ? Baselineable.class : classname;
            QuerySpec qs = new QuerySpec();
            qs.addClassList(expectedType, false);

            int intRoleBClassIndex = qs.addClassList(BaselineMember.class, false);
            try {
                // Excludes subclasses of BaselineMember from the link side, so only links of
                // exactly that class are followed.
                qs.setDescendantsIncluded(false, intRoleBClassIndex);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            EPMSrvStructureHelper.service.navigate(seedc, wt.vc.baseline.BaselineMember.class, wt.vc.baseline.BaselineMember.THE_BASELINEABLE, qs, new NavigateCollectors.OtherSideObjects(wtSet));
            return wtSet;
        } else
            return wtSet;
    }

    @Override
    public WTSet getWorkspaces(WTPrincipal owner, WTContainerRef container) throws WTException {
        WTSet wtset = new WTHashSet();

        if (owner == null)
            owner = (WTPrincipal) SessionHelper.manager.getPrincipal();

        QuerySpec qs = new QuerySpec(EPMWorkspace.class);

        // The owner filter compares the workspace's principal reference id with the owner's object
        // id.
        qs.appendWhere(new SearchCondition(EPMWorkspace.class, EPMWorkspace.PRINCIPAL_REFERENCE + ".key.id", "=", PersistenceHelper.getObjectIdentifier(owner).getId()),
                new int[] { 0 });

        if (container != null && EPMContainerHelper.isProject(container)) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(EPMWorkspace.class, EPMWorkspace.CONTAINER_REFERENCE + ".key.id", "=", ((ObjectIdentifier) container.getKey()).getId()),
                    new int[] { 0 });

            PersistenceHelper.manager.find(qs, (ResultProcessor) wtset);
        }

        else {
            WTSet allobjs = new WTHashSet();
            PersistenceHelper.manager.find(qs, (ResultProcessor) allobjs);
            Iterator itr = allobjs.persistableIterator();
            while (itr.hasNext()) {
                EPMWorkspace ws = (EPMWorkspace) itr.next();
                // Builds a container reference from the workspace's container key so it can be
                // compared with the requested container.
                WTContainerRef conRef = WTContainerRef.newWTContainerRef((ObjectIdentifier) ws.getContainerReference().getKey());

                if (container == null)
                    wtset.add(ws);
                else if (EPMContainerHelper.isSameSolution(conRef, container))
                    wtset.add(ws);
            }
        }

        return wtset;
    }

    @Override
    public WTSet getNewObjects(WTCollection wtObjects) throws WTException {
        WTHashSet newObjs = new WTHashSet();
        if (wtObjects.size() == 0)
            return newObjs;

        return InitialCheckinDataManager.extractNewObjects(InitialCheckinDataManager.getInitialCheckinData(wtObjects));
    }

    @Override
    public Folder getDefaultFolder(EPMWorkspace ws, WTContainerRef inputcontextRef, Class clazz) throws WTException {
        return InitialCheckinDataManager.getDefaultFolder(ws, inputcontextRef, clazz);
    }

    @Override
    public WTSet undoCheckoutAndRestoreInWorkspace(EPMWorkspace workspace, WTCollection collection) throws WTException {
        return WorkspaceUndocheckoutManager.undoCheckoutAndRestoreInWorkspace(workspace, collection);
    }

    @Override
    public WTKeyedMap getUpdateCounter(EPMWorkspace ws) throws WTException {
        // Reads the counters of the whole workspace rather than of a given collection, and returns
        // the same trackable-to-counter map shape.
        WTSet updateTrackers = TrackableManager.getUpdateCounter(ws);
        return TrackableManager.getTrackableToCounterMap(updateTrackers);
    }

    @Override
    public Integer getWorkspaceUpdateCounter(EPMWorkspace ws) throws WTException {
        return TrackableManager.getWorkspaceUpdateCounter(ws);
    }

    @Override
    public WTSet getNewObjects(EPMWorkspace ws) throws WTException {
        // Reads all initial checkin data of the workspace and extracts the new objects from it.
        return InitialCheckinDataManager.extractNewObjects(InitialCheckinDataManager.getInitialCheckinData(ws));
    }

    @Override
    public void setAttributes(EPMWorkspace ws, WTKeyedMap objectMap) throws WTException {
        // This overload always checks reference integrity; the three-argument overload lets the
        // caller choose.
        WorkspaceAttributeManager.setAttributes(ws, objectMap, true);
    }

    @Override
    public void setClientCacheState(EPMWorkspace ws, WTCollection objects, LocalCacheState state) throws WTException {
        // Trace output goes through getWorkspaceInfo, so it shows whether the workspace is
        // persistent and which client cache is active.
        if (logger.isTraceEnabled()) {
            logger.trace("Setting client cache states to " + state + " in " + getWorkspaceInfo(ws) + " for ...");
            logger.trace("   items  " + EPMLogHelper.toString(objects));
        }
        ClientCacheHandler.setStates(ws, objects, state);
    }

    @Override
    public WTKeyedMap getClientCacheState(EPMWorkspace ws) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Getting client cache states from " + getWorkspaceInfo(ws) + " for all CAD docs");
        }
        // Passes null for the objects; the trace message above describes this as all CAD documents
        // of the workspace.
        return ClientCacheHandler.getStates(ws, null);
    }

    @Override
    public WTKeyedMap getClientCacheState(EPMWorkspace ws, WTCollection objects) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Getting client cache states from " + getWorkspaceInfo(ws) + " for ...");
            logger.trace("   items  " + EPMLogHelper.toString(objects));
        }
        return ClientCacheHandler.getStates(ws, objects);
    }

    @Override
    public EPMWorkspace associateClientCache(EPMWorkspace ws, String clientCacheName) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Associating client cache \"" + clientCacheName + "\" to " + getWorkspaceInfo(ws));
        }
        return ClientCacheHandler.associateCache(ws, clientCacheName);
    }

    @Override
    public EPMWorkspace dissociateClientCache(EPMWorkspace ws) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Dissociating client cache from " + getWorkspaceInfo(ws));
        }
        return ClientCacheHandler.dissociateCache(ws);
    }

    @Override
    public WTCollection updateParent(EPMWorkspace ws, Collection<ReplaceObjectInfo> replaceObjectInfos) throws WTException {

        WTKeyedMap parentChildMap = new WTKeyedHashMap();

        // Key "parentIterationId|originalMasterId": parent 1001 with original child master 2002
        // gives "1001|2002". Fetched links are matched by building the same key from their role A
        // and role B ids.
        Map<String, ReplaceObjectInfo> parentReplaceObjectInfoMap = new HashMap<String, ReplaceObjectInfo>();

        // Errors are collected rather than thrown at once, so one call reports every mismatch;
        // most of them are thrown after the member-link scan.
        Collection<EPMErrorElement> epmErrorElements = new ArrayList<EPMErrorElement>();

        WTCollection famTableUsedParents = new WTHashSet();

        long UPDATE_PARENT_TIMING = logger.starttiming("Started execution of updateParent....");

        if (logger.isDebugEnabled())
            logger.debug("Inside method updateParent.");
        for (ReplaceObjectInfo repObj : replaceObjectInfos) {
            EPMDocument parentObj = repObj.getParent();
            EPMDocument originalChild = repObj.getOriginalChild();
            EPMDocument replacementChild = repObj.getReplaceChild();

            if (logger.isTraceEnabled())
                logger.trace("Collect data for doing FT completeness and consistency check later");

            // With partial updates disallowed, a parent with non-zero family table status is
            // collected for the family check, even when its replacement is later skipped because
            // the master is the same.
            if (!allowPartialFamilyUpdateParent) {
                if (parentObj != null && parentObj.getFamilyTableStatus() != 0 /* not master by default */) {
                    famTableUsedParents.add(parentObj);
                }
            }

            if (logger.isTraceEnabled())
                logger.trace("Check Auth/type/sub type are same for original child :" + originalChild.getDisplayIdentity() + " and replace child :" + replacementChild.getDisplayIdentity());

            // A missing parent, original or replacement fails at once with message "189", and the
            // errors collected for earlier items are not reported.
            if ((originalChild != null) && (replacementChild != null) && (parentObj != null)) {
                // The authoring applications of the original and the replacement must be equal.
                if (!originalChild.getAuthoringApplication().equals(replacementChild.getAuthoringApplication())) {
                    Object[] oArgs = { originalChild.getDisplayIdentity(), replacementChild.getDisplayIdentity() };

                    WTMessage wtMessage = new WTMessage(EPMRESOURCE, "192", oArgs);
                    epmErrorElements.add(new EPMErrorElement(EPMErrorType.REPLACE_DATA_MISMATCH, parentObj, wtMessage));
                }

                // Document types must match, with two nulls counting as equal: null with null
                // passes, a type with null fails through the first two clauses, and two different
                // types fail through the equals clause.
                if ((originalChild.getDocType() == null && replacementChild.getDocType() != null) || (originalChild.getDocType() != null && replacementChild.getDocType() == null)
                        || ((originalChild.getDocType() != null || replacementChild.getDocType() != null) && !originalChild.getDocType().equals(replacementChild.getDocType()))) {
                    Object[] oArgs = { originalChild.getDisplayIdentity(), replacementChild.getDisplayIdentity() };

                    WTMessage wtMessage = new WTMessage(EPMRESOURCE, "191", oArgs);
                    epmErrorElements.add(new EPMErrorElement(EPMErrorType.REPLACE_DATA_MISMATCH, parentObj, wtMessage));
                }

                // Subtypes are compared only when both are set; a null on either side is accepted.
                if (originalChild.getDocSubType() != null && replacementChild.getDocSubType() != null && !originalChild.getDocSubType().equals(replacementChild.getDocSubType())) {
                    Object[] oArgs = { originalChild.getDisplayIdentity(), replacementChild.getDisplayIdentity() };

                    WTMessage wtMessage = new WTMessage(EPMRESOURCE, "190", oArgs);
                    epmErrorElements.add(new EPMErrorElement(EPMErrorType.REPLACE_DATA_MISMATCH, parentObj, wtMessage));
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Check the error condition when configurable CAD Document gets added as child of regular assembly.");
                }

                // A configurable replacement is rejected under a parent whose master is not
                // configurable.
                if (GenericHelper.isConfigurable((GenericizableMaster) replacementChild.getMaster()) && !GenericHelper.isConfigurable((GenericizableMaster) parentObj.getMaster())) {
                    Object[] oArgs = { parentObj.getCADName() };
                    WTMessage wtMessage = new WTMessage(EPMRESOURCE, "359", oArgs);
                    epmErrorElements.add(new EPMErrorElement(EPMErrorType.REPLACE_DATA_MISMATCH, parentObj, wtMessage));
                }
            } else {
                throw new WTException(EPMRESOURCE, "189", null);
            }
            // When the master is the same, the links already point to the right master, so the
            // item adds nothing to the link maps.
            if (originalChild.getMaster().equals(replacementChild.getMaster())) {
                // If Master is same, nothing to do here, skip to next item

                continue;
            }

            // When both parent and replacement are in family tables, the pair is reported with
            // message "193" if findFamilies returns exactly one family for them.
            if (parentObj.getFamilyTableStatus() != 0 && replacementChild.getFamilyTableStatus() != 0) {
                WTCollection wto = new WTHashSet();
                wto.add(parentObj);
                wto.add(replacementChild);
                QueryResult qr = EPMHelper.toQueryResult(wto);

                if (logger.isTraceEnabled())
                    logger.trace("Call to EPMFamily.findFamilies() started...");
                qr = EPMFamily.findFamilies(qr);
                if (logger.isTraceEnabled())
                    logger.trace("Call to EPMFamily.findFamilies() ended...");

                if (qr.size() == 1) {
                    Object[] oArgs = { parentObj.getDisplayIdentity(), replacementChild.getDisplayIdentity() };
                    WTMessage wtMessage = new WTMessage(EPMRESOURCE, "193", oArgs);
                    epmErrorElements.add(new EPMErrorElement(EPMErrorType.REPLACE_DATA_MISMATCH, parentObj, wtMessage));
                }

            }

            // Holds, per parent, the set of original child masters to replace; a master listed
            // twice for one parent is kept once, and the later ReplaceObjectInfo wins in the key
            // map.
            WTCollection replaceChildList = (WTCollection) parentChildMap.get(parentObj);
            if (replaceChildList == null) {
                replaceChildList = new WTHashSet();
                parentChildMap.put(parentObj, replaceChildList);
            }
            // Masters are stored because the links run from the parent iteration to the child
            // master, which is what the role B condition of the query matches.
            replaceChildList.add(originalChild.getMaster()); // not the
            // iteration, but the
            // master
            parentReplaceObjectInfoMap.put(parentObj.getPersistInfo().getObjectIdentifier().getId() + "|" + ((EPMDocumentMaster) originalChild.getMaster()).getPersistInfo().getObjectIdentifier().getId(),
                    repObj);
        }

        // When there is nothing to rewire, any collected errors are still thrown; otherwise an
        // empty set is returned.
        if (parentChildMap.isEmpty()) {
            if (!epmErrorElements.isEmpty()) {
                throw new EPMNonOverrideableConflictException(epmErrorElements);
            }
            return new WTHashSet();
        }

        // collection of modified memberLinks
        WTCollection membersToSave = new WTHashSet();
        WTCollection parents = new WTHashSet();

        Iterator parentItr = parentChildMap.wtKeySet().persistableIterator();
        int query_index = 0;
        QuerySpec memberLinkQuerySpec = new QuerySpec(EPMMemberLink.class);
        QuerySpec referenceQuerySpec = new QuerySpec(EPMReferenceLink.class);

        // Nested map from parent id to child master id to links, filled only for family-table
        // parents and handed to EPMFTUpdateParentHelper.
        Map<Long, Map<Long, Set<EPMMemberLink>>> parentToMLinks = new HashMap<Long, Map<Long, Set<EPMMemberLink>>>();
        Map<Long, Map<Long, Set<EPMReferenceLink>>> parentToRLinks = new HashMap<Long, Map<Long, Set<EPMReferenceLink>>>();
        Map membLinkMap = new HashMap();
        Map refLinkMap = new HashMap();

        Object obj = null;
        // Prepare the query to get member links
        // Prepare query to get reference links
        while (parentItr.hasNext()) {
            // Each parent adds one group "(roleA = parent AND roleB in masters)", and every group
            // after the first is OR'd. Two parents give (A=p1 AND B in m1,m2) OR (A=p2 AND B in
            // m3), so one query per link class fetches all links.
            if (query_index++ != 0) {
                memberLinkQuerySpec.appendOr();
                referenceQuerySpec.appendOr();
            }
            EPMDocument parent = (EPMDocument) parentItr.next();

            WTCollection childCollection = (WTCollection) parentChildMap.get(parent);

            // Index 0 is the single class of each QuerySpec, the link class it was built for.
            appendQuerySpec(memberLinkQuerySpec, parent, childCollection, EPMMemberLink.class, 0);

            appendQuerySpec(referenceQuerySpec, parent, childCollection, EPMReferenceLink.class, 0);

        }

        QueryResult memberResults;

        if (logger.isDebugEnabled()) {
            logger.debug("Started execution of DB query to fetch member links");
        }

        // Query to get the member links
        memberResults = PersistenceHelper.manager.find((StatementSpec) memberLinkQuerySpec);

        if (logger.isDebugEnabled()) {
            logger.debug("Completed execution of DB query to fetch member links :");
        }

        QueryResult referenceResults;

        if (logger.isDebugEnabled()) {
            logger.debug("Started execution of DB query to fetch reference Links");
        }

        // Query to get the reference links
        referenceResults = PersistenceHelper.manager.find((StatementSpec) referenceQuerySpec);

        if (logger.isDebugEnabled()) {
            logger.debug("Completed execution of DB query to fetch reference links :");
        }

        EPMMemberLink memberLink;
        obj = null;

        EPMReferenceLink refLink;
        obj = null;
        Hashtable annotatedLinks = null;

        while (memberResults.hasMoreElements()) {
            memberLink = (EPMMemberLink) memberResults.nextElement();
            EPMDocumentMaster childmaster = (EPMDocumentMaster) memberLink.getRoleBObject();
            EPMDocument parent = (EPMDocument) memberLink.getRoleAObject();

            // Links of family-table parents are set aside for the family consistency check.
            if (famTableUsedParents.contains(parent)) {
                collectLinks(parentToMLinks, memberLink);
            }

            // Annotated member links are collected and reported as errors
            if (memberLink.isAnnotated()) {
                if (annotatedLinks == null) {
                    annotatedLinks = new Hashtable();
                }
                // The key joins the child's CAD name, the parent id and the master id with " | ",
                // so each annotated pair is reported once; the loop below splits the key to
                // recover the CAD name for the message.
                annotatedLinks.put(childmaster.getCADName() + " | " + parent.getPersistInfo().getObjectIdentifier().getId() + " | "
                        + childmaster.getPersistInfo().getObjectIdentifier().getId(), parent);
            }

            // Only links named by a ReplaceObjectInfo are changed; the replacement master is
            // recorded now and applied after the checks.
            ReplaceObjectInfo repObj = (ReplaceObjectInfo) parentReplaceObjectInfoMap.get(((ObjectIdentifier) memberLink.getRoleAObjectId()).getId() + "|"
                    + ((ObjectIdentifier) memberLink.getRoleBObjectId()).getId());
            if (repObj != null) {
                // Reference to master is set to persist later(when updating
                // the context or
                // contained members)
                membLinkMap.put(memberLink, (EPMDocumentMaster) repObj.getReplaceChild().getMaster());
                membersToSave.add(memberLink);
            }

            parents.add(repObj.getParent());

        } // end of while loop "member results"

        if (annotatedLinks != null) {
            Enumeration keyes = annotatedLinks.keys();
            while (keyes.hasMoreElements()) {
                Object key = keyes.nextElement();
                String keyVals = key.toString();
                // The regex matches the " | " separator, so element 0 is the CAD name.
                String[] splittedKey = keyVals.split(" \\| ");
                Object obj_temp[] = { splittedKey[0] };
                WTMessage wtMess = new WTMessage(EPMRESOURCE, EPMResource.REPLACE_ANNOTATED_MEMBER, obj_temp);
                epmErrorElements.add(new EPMErrorElement(EPMErrorType.REPLACE_DATA_MISMATCH, (Persistable) annotatedLinks.get(key), wtMess));
            }
        }

        // Validation and annotated-link errors stop the call here, before any link is changed.
        if (!epmErrorElements.isEmpty()) {
            throw new EPMNonOverrideableConflictException(epmErrorElements);
        }

        obj = null;

        while (referenceResults.hasMoreElements()) {

            refLink = (EPMReferenceLink) referenceResults.nextElement();
            ReplaceObjectInfo repObj = (ReplaceObjectInfo) parentReplaceObjectInfoMap.get(((ObjectIdentifier) refLink.getRoleAObjectId()).getId() + "|"
                    + ((ObjectIdentifier) refLink.getRoleBObjectId()).getId());
            if (repObj != null) {
                refLinkMap.put(refLink, (EPMDocumentMaster) repObj.getReplaceChild().getMaster());
                membersToSave.add(refLink);
            }

            parents.add(repObj.getParent());

            // Reference links of family-table parents go into their own nested map for the same
            // family check.
            if (famTableUsedParents.contains((EPMDocument) refLink.getRoleAObject())) {
                collectLinks(parentToRLinks, refLink);
            }
        }

        // When family-table parents exist, EPMFTUpdateParentHelper checks their members against
        // the planned replacements and returns config specs to save. It receives epmErrorElements,
        // which is checked again after the links are updated.
        WTCollection epmconfigSpecToSave = new WTHashSet();
        if (!famTableUsedParents.isEmpty()) {
            long CHECK_FT_MEMBERS_FOR_UPDATE = logger.starttiming("Checking FT members for update");
            EPMFTUpdateParentHelper fithelper = new EPMFTUpdateParentHelper(famTableUsedParents, parentReplaceObjectInfoMap, epmErrorElements, parentToRLinks, parentToMLinks);
            epmconfigSpecToSave = fithelper.checkFTMembersForUpdate();
            logger.elapsedTime("Time required for Checking FT members for update ", CHECK_FT_MEMBERS_FOR_UPDATE);
            membersToSave.addAll(epmconfigSpecToSave);
        }

        // Links are repointed only in memory here; they reach the database only in the single save
        // below.
        Iterator it = membLinkMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            try {
                ((EPMMemberLink) pairs.getKey()).setUses((EPMDependencyMaster) pairs.getValue());
            } catch (WTPropertyVetoException wpve) {
                throw new WTException(wpve);
            }
        }

        it = refLinkMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            try {
                ((EPMReferenceLink) pairs.getKey()).setReferences((EPMDependencyMaster) pairs.getValue());
            } catch (WTPropertyVetoException wpve) {
                throw new WTException(wpve);
            }
        }

        // If errors appear now, the in-memory link changes are never saved.
        if (!epmErrorElements.isEmpty()) {
            throw new EPMNonOverrideableConflictException(epmErrorElements);
        }

        membersToSave.addAll(epmconfigSpecToSave);

        // Store all modified memberLinks/referenceLinks
        long SAVE_DATA_TIMING = logger.starttiming("Persisting the Updated memberLinks / reference links / cells in database");
        // One save covers all modified member links, reference links and config specs.
        PersistenceHelper.manager.save(membersToSave);
        logger.elapsedTime("Time required for persisting memberLinks / reference links / cells in database ", SAVE_DATA_TIMING);
        logger.elapsedTime("Time required for updating parent", UPDATE_PARENT_TIMING);

        if (logger.isDebugEnabled())
            logger.debug("Exiting method updateParents...");

        // The parents come from the ReplaceObjectInfo of each fetched link.
        return parents;
    }

    /**
     * Files a link under map[roleA id][roleB id], so two links from parent 7 to master 9 end up in
     * one set at map.get(7).get(9). The empty set created with a new inner map is found by the
     * lookup that follows and reused.
     */
    private <T extends ObjectToObjectLink & EPMDependencyLink> void collectLinks(Map<Long, Map<Long, Set<T>>> map, T link) {
        Long keyB = ((ObjectIdentifier) link.getRoleBObjectRef().getKey()).getId();
        Long keyA = ((ObjectIdentifier) link.getRoleAObjectRef().getKey()).getId();
        Map<Long, Set<T>> map2 = map.get(keyA);
        if (null == map2) {
            map2 = new HashMap<Long, Set<T>>();
            map2.put(keyB, new HashSet<T>());
            map.put(keyA, map2);
        }
        Set<T> set = map2.get(keyB);
        if (null == set) {
            set = new HashSet<T>();
            map2.put(keyB, set);
        }
        set.add(link);
    }

    @Override
    public WTSet undoCheckout(WTCollection wtObjects) throws WTException {
        return WorkspaceUndocheckoutManager.undoCheckout(wtObjects);
    }

    @Override
    public WTKeyedMap getOutOfDateItems(EPMWorkspace workspace, WTCollection wtObjects) throws WTException {
        if (workspace.isPartCentricProcessing())
            return WorkspaceRefreshManager.getOutOfDatePartsAndDocs(workspace, wtObjects);
        else
            return WorkspaceRefreshManager.getOutOfDateDocsAndParts(workspace, wtObjects);
    }

    @Override
    public void setFeaturedItems(EPMWorkspace workspace, WTCollection epmObjects, boolean features) throws WTException, WTPropertyVetoException {
        // Featured state is the flag the member status listeners set to true on checkout and to
        // false on checkin.
        WorkspaceMemberStatusManager.setFeatureState(workspace, epmObjects, features);
    }

    @Override
    public WTCollection getFeaturedItems(EPMWorkspace workspace) throws WTException {
        return WorkspaceMemberStatusManager.getFeaturedItems(workspace, null);
    }

    @Override
    public WTCollection getFeaturedItems(EPMWorkspace workspace, WTCollection collection) throws WTException {
        return WorkspaceMemberStatusManager.getFeaturedItems(workspace, collection);
    }

    @Override
    public EPMWorkspace createTransparentWorkspace(WTContainer context, WTPartConfigSpec partspec, EPMDocConfigSpec epmsspec) throws WTException {
        EPMWorkspace ws = null;

        String wsName = "TransWS-" + Long.toString(System.currentTimeMillis());

        partspec = (partspec == null) ? WTPartConfigSpec.newWTPartConfigSpec(null, null, WTPartStandardConfigSpec.newWTPartStandardConfigSpec())
                : partspec;

        epmsspec = epmsspec == null ? EPMDocConfigSpec.newEPMDocConfigSpec() : epmsspec;

        ws = EPMWorkspace.newEPMWorkspace(wsName, (WTPrincipal) SessionHelper.manager.getPrincipal(), null, partspec, epmsspec, context, true);

        ws = (EPMWorkspace) PersistenceHelper.manager.save(ws);

        return ws;

    }

    @Override
    public WTValuedMap getCheckedOutToWorkspace(WTCollection wtcol) throws WTException {
        if (wtcol == null || wtcol.size() == 0)
            return null;
        WTCollection objectsToCheck = new WTHashSet(wtcol.size());
        WTValuedMap result = new WTValuedHashMap(wtcol.size());
        HashMap idToPersistableMap = new HashMap(wtcol.size());
        Iterator itr = wtcol.persistableIterator();
        while (itr.hasNext()) {
            Object obj = itr.next();
            if (null == obj || !(obj instanceof Workable))
                continue;
            if (!WorkInProgressHelper.isWorkingCopy((Workable) obj) || !(obj instanceof Baselineable) || !(obj instanceof Foldered))
                continue;
            objectsToCheck.add(obj);
            // Ids are kept so the query's id column can be mapped back to the input objects.
            idToPersistableMap.put(new Long(((Workable) obj).getPersistInfo().getObjectIdentifier().getId()), (Workable) obj);
        }
        if (objectsToCheck.size() == 0)
            return result;
        // Joins each workspace to the BaselineMember rows of its checkpoint and returns the
        // workspace together with the member's role B id; "no descendants" restricts the link
        // class to BaselineMember itself.
        String hql = "select a,b.roleBObjectRef.key.id from wt.epm.workspaces.EPMWorkspace a ,wt.vc.baseline.BaselineMember no descendants b where a.checkpointReference.key.id = b.roleAObjectRef.key.id and b.roleBObjectRef.key.id in (:objectIds)";
        Query query = new Query(hql);
        query.setParam("objectIds", objectsToCheck);
        query.setUseAuthorization(false);
        QueryResult qr = query.execute();
        while (qr.hasMoreElements()) {
            Object obj[] = (Object[]) qr.nextElement();
            // The id column comes back as BigDecimal, and its long value finds the input object,
            // which becomes the key with the workspace as the value. A working copy found in more
            // than one workspace keeps the last row.
            result.put((Persistable) idToPersistableMap.get(new Long(((BigDecimal) obj[1]).longValue())), obj[0]);
        }
        return result;
    }

    @Override
    public WTSet getNonLatestCheckoutObjects(EPMWorkspace workspace) throws WTException {

        WTSet nonLatestCheckoutObjects = new WTHashSet();
        WTSet allWorkingCopies = new WTHashSet();

        if (logger.isDebugEnabled() && (workspace != null)) {
            logger.debug("Getting workingcopies in workspace " + workspace.getName());
        }

        for (Class clazz : EPMWorkspaceHelper.CLS_ALLOWED_IN_WORKSPACE) {

            WTSet workingCopies = getWorkingCopies(clazz, workspace);
            if (logger.isDebugEnabled()) {
                logger.debug("Workingcopies of " + clazz + " : " + workingCopies.size());
            }

            allWorkingCopies.addAll(workingCopies);

        }

        if ((allWorkingCopies == null || allWorkingCopies.isEmpty()))
            return nonLatestCheckoutObjects;

        // Maps each original (key) to its working copy (value); the latest-iteration test is made
        // on the key, but the value is returned.
        WTValuedMap checkedOutToWorkingMap = WorkInProgressHelper.service.getCheckedOutToWorkingMap(allWorkingCopies);
        for (Iterator itr = checkedOutToWorkingMap.entrySet().iterator(); itr.hasNext();) {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) itr.next();
            Baselineable checout = (Baselineable) entry.getKeyAsPersistable();
            if (!checout.isLatestIteration())
                nonLatestCheckoutObjects.add((Baselineable) entry.getValueAsPersistable());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Non latest workingcopies in workspace " + workspace.getName() + " : " + nonLatestCheckoutObjects.size());
        }

        return nonLatestCheckoutObjects;
    }

    @Override
    public void restoreFrame(EPMWorkspace workspace, Collection<EPMDocumentIterationIdentifier> iderations) throws WTException {
        // Passes this manager along so the restore processor can call back into it.
        EPMRestoreWorkspaceProcessor.restoreFrame(workspace, iderations, this);
    }

    @Override
    public void markAsModified(WTCollection wtCollection) throws WTException {
        Transaction trx = null;
        try {
            trx = new Transaction();
            trx.start();
            EPMCacheEventListener.processForceModifyTrackables(wtCollection);
            trx.commit();
            trx = null;
        } catch (Exception e) {
            if (e instanceof WTException) {
                throw (WTException) e;
            } else {
                throw new WTException(e);
            }
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }

    }

    @Override
    public void setAttributes(EPMWorkspace workspace, WTKeyedMap objectMap, boolean checkReferenceIntegrity) throws WTException {
        WorkspaceAttributeManager.setAttributes(workspace, objectMap, checkReferenceIntegrity);
    }

    @Override
    public WTSet checkin(EPMWorkspace workspace, WTKeyedMap objectMap, WTCollection associations) throws WTException {
        // Adds an empty modeled variant set; the call ends in the four-argument overload below.
        return checkin(workspace, objectMap, associations, new WTHashSet());
    }

    @Override
    public WTSet checkin(EPMWorkspace workspace, WTKeyedMap objectMap, EPMGhostResolver.EPMGhostResolverDelegate delegate, WTCollection associations) throws WTException {
        return checkin(workspace, objectMap, delegate, associations, new WTHashSet());
    }

    @Override
    public WTSet checkin(EPMWorkspace workspace, WTKeyedMap objectMap, WTCollection cachedKept, WTCollection modeledVariantObjects) throws WTException {
        // No build resolvers are passed; only the six-argument overload accepts them.
        return WorkspaceCheckinManager.checkin(workspace, objectMap, cachedKept, modeledVariantObjects, null);
    }

    @Override
    public WTSet checkin(EPMWorkspace workspace, WTKeyedMap objectMap, EPMGhostResolver.EPMGhostResolverDelegate delegate, WTCollection associations, WTCollection modeledVariantObjects)
            throws WTException {
        return WorkspaceCheckinManager.checkin(workspace, objectMap, delegate, associations, modeledVariantObjects, null);
    }

    @Override
    public WTSet checkin(EPMWorkspace workspace, WTKeyedMap objectMap, EPMGhostResolver.EPMGhostResolverDelegate delegate, WTCollection associations, WTCollection modeledVariantObjects,
            BuildResolverDelegate[] resolvers) throws WTException {
        return WorkspaceCheckinManager.checkin(workspace, objectMap, delegate, associations, modeledVariantObjects, resolvers);
    }

    @Override
    public int getWorkspaceSizeLimit() throws WTException {
        return WorkspaceMemberStatusManager.getWorkspaceSizeLimit();
    }

    @Override
    public void validateWorkspaceSize(WTCollection workspaceCollection) throws WTException {
        WorkspaceMemberStatusManager.validateWorkspaceSize(workspaceCollection);
    }

    @Override
    public void validateWorkspaceCheckpointSize(WTCollection checkpointCollection) throws WTException {
        WorkspaceMemberStatusManager.validateWorkspaceCheckpointSize(checkpointCollection);
    }

    @Override
    public WTKeyedMap lockForUpdate(WTCollection wtObjects) throws WTException {
        WTSet updateTrackers = TrackableManager.getUpdateCounter(wtObjects);
        Iterator itr = updateTrackers.persistableIterator();
        while (itr.hasNext()) {
            PersistenceServerHelper.manager.lock((Persistable) itr.next(), false);
        }

        return TrackableManager.getTrackableToCounterMap(updateTrackers);
    }

    @Override
    public void createUpdateCounters(WTCollection wtobjects) throws WTException {
        Transaction trx = null;
        try {
            trx = new Transaction();
            trx.start();

            WTCollection wtCollection = wtobjects.subCollection(Trackable.class);
            WTSet counters = new WTHashSet(wtCollection.size());
            Iterator itr = wtCollection.queryKeyIterator();
            while (itr.hasNext()) {
                EPMUpdateCounter cntr = EPMUpdateCounter.newEPMUpdateCounter(ObjectReference.newObjectReference((ObjectIdentifier) itr.next()), -1);
                counters.add(cntr);
            }

            PersistenceHelper.manager.store(counters);
            trx.commit();
            trx = null;
        } catch (Exception e) {
            if (e instanceof WTException) {
                throw (WTException) e;
            } else {
                throw new WTException(e);
            }
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    /**
     * Checks family-table consistency for a replacement. Families of the parents are found with
     * access enforcement off, and incomplete families are reported; otherwise every member's path
     * collection must match the generic's. A family yields at most one error element, which holds
     * all its members.
     */
    private void checkFTMembersForUpdate(WTCollection parents, Map<EPMDocument, Collection<String>> childMap, Collection epmErrorElements) throws WTException {
        QueryResult qr = EPMHelper.toQueryResult(parents);
        QueryResult ftqr = null;
        boolean origAccess = true;
        try {
            // reset access check
            origAccess = SessionServerHelper.manager.setAccessEnforced(false);
            if (logger.isDebugEnabled()) {
                logger.debug("checkFTMembersForUpdate() : Call to EPMFamily.findFamilies() started...");
            }
            ftqr = EPMFamily.findFamilies(qr, true);
            if (logger.isDebugEnabled()) {
                logger.debug("checkFTMembersForUpdate() : Call to EPMFamily.findFamilies() finished...");
            }
        } finally {
            // reset back the access check
            SessionServerHelper.manager.setAccessEnforced(origAccess);
        }
        EPMFamily family;
        Collection<String> parentFTTablePaths;
        Collection<String> childFTTablePaths;

        while (ftqr.hasMoreElements()) {
            family = (EPMFamily) ftqr.nextElement();
            // An incomplete family is reported as an error
            if (!family.isComplete()) {
                WTMessage wtMess = new WTMessage(EPMRESOURCE, EPMResource.FAMILY_TABLE_INCOMPLETE, null);
                epmErrorElements.add(new EPMErrorElement(new WTHashSet(family.getFamilyMembers()), wtMess));
                continue;
            }

            // Every member must have the same paths as the generic,
            // otherwise the family is reported as an error
            parentFTTablePaths = childMap.get(family.getGeneric());
            List<EPMDocument> members = family.getFamilyMembers();
            Iterator<EPMDocument> membersIt = members.iterator();
            while (membersIt.hasNext()) {
                EPMDocument childObject = membersIt.next();

                childFTTablePaths = childMap.get(childObject);

                // A member matches when both it and the generic have no paths, or when both have
                // the same size and the generic's paths contain all of the member's: {a,b} with
                // {b,a} passes, while {a,b} with {a} fails on size.
                if ((parentFTTablePaths == null && childFTTablePaths == null)
                        || (parentFTTablePaths != null && childFTTablePaths != null && parentFTTablePaths.size() == childFTTablePaths.size()
                                && parentFTTablePaths.containsAll(childFTTablePaths))) {
                    continue;
                }
                WTMessage wtMess = new WTMessage(EPMRESOURCE, EPMResource.REPLACE_FAMILY_TABLE_MISMATCH, null);
                epmErrorElements.add(new EPMErrorElement(new WTHashSet(family.getFamilyMembers()), wtMess));
                // One mismatch is enough to report the family; its remaining members are not
                // checked.
                break;
            }
        }
    }

    /**
     * Appends "(roleA id = parent AND roleB id in ids of paths)" at the given class index; the
     * caller adds the OR between groups.
     */
    private void appendQuerySpec(QuerySpec qsSpec, EPMDocument parent, WTCollection paths, Class clazz, int index) throws WTException {

        qsSpec.appendOpenParen();

        qsSpec.appendWhere(new SearchCondition(clazz, "roleAObjectRef.key.id", SearchCondition.EQUAL, parent.getPersistInfo().getObjectIdentifier().getId()), new int[] { index });

        qsSpec.appendAnd();

        qsSpec.appendWhere(EPMQueryHelper.buildExpression(clazz, "roleBObjectRef.key.id", EPMQueryHelper.extractIds(paths)), new int[] { index });

        qsSpec.appendCloseParen();
    }

    /**
     * Turns newly created objects into NEW_TO_WORKSPACE events. It keeps Baselineable first
     * iterations that are CabinetBased and in personal cabinets, then finds the workspaces whose
     * folders hold them. It dispatches one vetoable event per workspace, carrying that workspace's
     * subset.
     */
    private void dispatchNewToWorkspaceEvent(WTCollection newObjects) throws WTException {
        // Cheap type checks return before any per-object service call when nothing in the
        // collection can belong to a workspace.
        if (!newObjects.containsInstance(Baselineable.class))
            return;
        if (!newObjects.containsInstance(CabinetBased.class))
            return;

        // Keep only objects that have no predecessor iteration.
        newObjects = filterNewObjects(newObjects.subCollection(Baselineable.class, true));
        newObjects = newObjects.subCollection(CabinetBased.class, true);
        // Only objects in personal cabinets are looked up in workspace folders.
        WTKeyedMap folderedAndWorkspaceMap = findWorkspaceObjects(FolderHelper.getObjsInPersonalCabinets(newObjects));

        for (Iterator iter = folderedAndWorkspaceMap.wtKeySet().persistableIterator(); iter.hasNext();) {
            // The map keys are workspace object identifiers; the persistable iterator yields the
            // workspace objects themselves.
            EPMWorkspace ws = (EPMWorkspace) iter.next();
            WTCollection wtobjects = (WTCollection) folderedAndWorkspaceMap.get(ws);
            EPMWorkspaceManagerEvent newtoWSEvent = new EPMWorkspaceManagerEvent(EPMWorkspaceManagerEvent.NEW_TO_WORKSPACE, ws, wtobjects);
            getManagerService().dispatchVetoableEvent(newtoWSEvent, EPMWorkspaceManagerEvent.generateEventKey(EPMWorkspaceManagerEvent.NEW_TO_WORKSPACE));
        }
    }

    private void dispatchCheckoutToWorkspaceEvent(WTValuedMap oldWorkingMap) throws WTException {

        HashMap wcToCoMap = new HashMap();
        for (Iterator iter = oldWorkingMap.entrySet().iterator(); iter.hasNext();) {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
            Workable checkedOutObject = (Workable) entry.getKeyAsPersistable();
            Workable workingObject = (Workable) entry.getValueAsPersistable();
            // Maps each working copy to its original, so the per-workspace lists of working copies
            // can be mapped back to their originals.
            wcToCoMap.put(workingObject, checkedOutObject);
        }
        WTSet valueSet = new WTHashSet(oldWorkingMap.values());
        WTCollection workingCopies = valueSet.subCollection(Baselineable.class);
        WTKeyedMap workspaceToWTObjectsMap = findWorkspaceObjects(workingCopies);
        for (Iterator iter = workspaceToWTObjectsMap.wtKeySet().persistableIterator(); iter.hasNext();) {
            EPMWorkspace ws = (EPMWorkspace) iter.next();
            WTCollection wtWorkingObjects = (WTCollection) workspaceToWTObjectsMap.get(ws);

            WTKeyedMap eventTargetMap = new WTValuedHashMap();
            for (Iterator iter2 = wtWorkingObjects.persistableIterator(); iter2.hasNext();) {
                Workable workingObject = (Workable) iter2.next();
                Workable checkedOutObject = (Workable) wcToCoMap.get(workingObject);
                eventTargetMap.put(checkedOutObject, workingObject);
            }

            // The target is wrapped as unmodifiable, so no listener can change the map that later
            // listeners receive.
            EPMWorkspaceManagerEvent checkoutToWSEvent = new EPMWorkspaceManagerEvent(EPMWorkspaceManagerEvent.CHECKOUT_TO_WORKSPACE, ws,
                    CollectionsHelper.unmodifiableWTKeyedMap(eventTargetMap));

            getManagerService().dispatchVetoableEvent(checkoutToWSEvent, EPMWorkspaceManagerEvent.generateEventKey(EPMWorkspaceManagerEvent.CHECKOUT_TO_WORKSPACE));
        }
    }

    /**
     * Keeps the objects that have no predecessor iteration, which costs one version-control call
     * per object.
     */
    private static WTList filterNewObjects(WTCollection baselineables) throws WTException {
        Iterator iter = baselineables.persistableIterator();
        // Objects without a predecessor iteration.
        WTList result = new WTArrayList();
        while (iter.hasNext()) {
            Iterated iterObj = (Iterated) iter.next();
            if (VersionControlHelper.service.predecessorOf(iterObj) == null)
                result.add(iterObj);
        }
        return result;
    }

    // Returned map : key -> workspace,
    // value : WTList of subset of objectCollection contained in that workspace's folder.
    protected static WTKeyedMap findWorkspaceObjects(WTCollection objectCollection) throws WTException {
        if (objectCollection.size() == 0)
            return new WTKeyedHashMap();

        long[] ids = new long[objectCollection.size()];
        Map idToObjectMap = new HashMap(ids.length);
        int i = 0;
        for (Iterator iter = objectCollection.persistableIterator(); iter.hasNext();) {
            Iterated anIterated = (Iterated) iter.next();
            ids[i] = VersionControlHelper.getBranchIdentifier(anIterated);
            // A BigDecimal key is used so that the branch id column of each result row, used as
            // is, finds the object.
            idToObjectMap.put(new BigDecimal(ids[i]), anIterated);
            i++;
        }
        QuerySpec qs = new QuerySpec();
        int classIdx = qs.appendClassList(IteratedFolderMemberLink.class, false);
        int wsIdx = qs.appendClassList(EPMWorkspace.class, false);
        qs.appendSelect(new ClassAttribute(IteratedFolderMemberLink.class, "roleBObjectRef.key.branchId"), new int[] { classIdx }, false);
        qs.appendSelect(new ClassAttribute(EPMWorkspace.class, "thePersistInfo.theObjectIdentifier.id"), new int[] { wsIdx }, false);
        ClassAttribute lnk = new ClassAttribute(IteratedFolderMemberLink.class, "roleAObjectRef.key.id");
        ClassAttribute wsAttribute = new ClassAttribute(EPMWorkspace.class, "folderReference.key.id");
        // Joins the folder member link's folder id to the workspace's folder id.
        qs.appendWhere(new SearchCondition(lnk, SearchCondition.EQUAL, wsAttribute), new int[] { classIdx, wsIdx });
        qs.appendAnd();
        // Limits the links to the branch ids collected above.
        qs.appendWhere(EPMQueryHelper.buildExpression(IteratedFolderMemberLink.class, "roleBObjectRef.key.branchId", ids), new int[] { classIdx });

        WTKeyedMap result = new WTKeyedHashMap();
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        while (qr.hasMoreElements()) {
            Object[] obj = (Object[]) qr.nextElement();
            ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(EPMWorkspace.class, ((BigDecimal) obj[1]).longValue());
            WTList list = (WTList) result.get(oid);
            if (list == null) {
                list = new WTArrayList();
                result.put(oid, list);
            }
            list.add(idToObjectMap.get(obj[0]));
        }
        return result;
    }

    /**
     * Forwards persistence and workspace events to EPMCacheEventListener: stores, modifications,
     * deletions, link copies, workspace additions, checkouts, checkins and representation changes.
     */
    protected void registerEPMCacheListeners() throws ManagerException {
        ServiceEventListenerAdapter notifyPostStoreAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                KeyedEvent kEvent = (KeyedEvent) event;
                WTCollection modifiedObjects = (WTCollection) kEvent.getEventTarget();

                EPMCacheEventListener.processPostStoreTrackables(modifiedObjects);
            }
        };
        getManagerService().addEventListener(notifyPostStoreAdapter, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_STORE));

        ServiceEventListenerAdapter modifyEventAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                // PREPARE_FOR_MODIFICATION raised outside a transaction is ignored.
                if (Transaction.getCurrentTransaction() == null) {
                    return;
                }

                KeyedEvent keyedEvent = (KeyedEvent) event;
                WTCollection objectsToModify = (WTCollection) keyedEvent.getEventTarget();

                WTCollection memberLinks = objectsToModify.subCollection(EPMMemberLink.class);

                // Modifying a member link also counts as modifying its parent, so the parent
                // references are added; getRoleAObjects returns null when there are no links.
                WTCollection parentLinks = getRoleAObjects(memberLinks);
                WTCollection workspaceObjectsAffected = new WTHashSet();

                if (parentLinks != null && !parentLinks.isEmpty()) {

                    workspaceObjectsAffected.addAll(parentLinks);
                }
                if (objectsToModify != null && !objectsToModify.isEmpty()) {

                    workspaceObjectsAffected.addAll(objectsToModify);
                }
                EPMCacheEventListener.processModifyTrackables(workspaceObjectsAffected);

            }
        };
        getManagerService().addEventListener(modifyEventAdapter, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PREPARE_FOR_MODIFICATION));

        ServiceEventListenerAdapter postModifyAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                KeyedEvent kEvent = (KeyedEvent) event;
                WTCollection modifiedObjects = (WTCollection) kEvent.getEventTarget();

                EPMCacheEventListener.processModifyTrackables(modifiedObjects);
            }
        };
        getManagerService().addEventListener(postModifyAdapter, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_MODIFY));

        ServiceEventListenerAdapter postDeleteAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                KeyedEvent delwtobjects = ((KeyedEvent) event);
                WTCollection objectsToDelete = (WTCollection) delwtobjects.getEventTarget();

                // Only deleted representations are passed on, and handleRepresentations keeps only
                // the default ones among them.
                handleRepresentations(objectsToDelete.subCollection(Representation.class));
            }
        };
        getManagerService().addEventListener(postDeleteAdapter, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_DELETE));

        ServiceEventListenerAdapter postWSAddAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                EPMWorkspaceManagerEvent wsEvent = (EPMWorkspaceManagerEvent) event;
                EPMCacheEventListener.processNewToWorkspaceEvent(wsEvent.getWorkspace(), wsEvent.getWorkspaceObjects());
            }
        };
        // This NEW_TO_WORKSPACE listener is registered after the one in performStartupProcess,
        // under the same key.
        getManagerService().addEventListener(postWSAddAdapter, EPMWorkspaceManagerEvent.generateEventKey(EPMWorkspaceManagerEvent.class, EPMWorkspaceManagerEvent.NEW_TO_WORKSPACE));

        ServiceEventListenerAdapter postWSCheckoutAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                EPMWorkspaceManagerEvent wsEvent = (EPMWorkspaceManagerEvent) event;
                EPMCacheEventListener.processCheckoutToWorkspaceEvent(wsEvent.getWorkspace(), wsEvent.getWIPMap());
            }
        };
        getManagerService().addEventListener(postWSCheckoutAdapter,
                EPMWorkspaceManagerEvent.generateEventKey(EPMWorkspaceManagerEvent.class, EPMWorkspaceManagerEvent.CHECKOUT_TO_WORKSPACE));

        ServiceEventListenerAdapter postWSCheckInAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                EPMWorkspaceManagerEvent wsEvent = (EPMWorkspaceManagerEvent) event;
                EPMCacheEventListener.processPostWorkspaceCheckinEvent(wsEvent.getWorkspace(), wsEvent.getWIPMap());
            }
        };
        getManagerService().addEventListener(postWSCheckInAdapter,
                EPMWorkspaceManagerEvent.generateEventKey(EPMWorkspaceManagerEvent.class, EPMWorkspaceManagerEvent.POST_WORKSPACE_CHECKIN));

        ServiceEventListenerAdapter preDeleteAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                KeyedEvent delwtobjects = ((KeyedEvent) event);

                WTCollection objectsToDelete = (WTCollection) delwtobjects.getEventTarget();

                EPMCacheEventListener.processPreDeleteTrackables(objectsToDelete);
            }
        };
        getManagerService().addEventListener(preDeleteAdapter, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_DELETE));

        ServiceEventListenerAdapter postCopyLinkAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                PersistenceManagerEvent pspevent = ((PersistenceManagerEvent) event);

                WTValuedMap mapofobjects = (WTValuedMap) pspevent.getEventTarget();

                // Only copied EPMContainedIn links among the new values of the map are processed.
                if (mapofobjects.wtValues().containsInstance(EPMContainedIn.class))
                    EPMCacheEventListener.processContainedInLinks(mapofobjects.wtValues().subCollection(EPMContainedIn.class));
            }
        };
        getManagerService().addEventListener(postCopyLinkAdapter, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.COPY_LINK));

        // Any failure to resolve the class, field or method is logged and leaves the key null, so
        // the listener below is not registered.
        String representationSavedKey = null;
        try {
            Class wvsEvent = Class.forName(WVS_EVENT_CLASS);
            String eventName = (String) wvsEvent.getField(WVS_EVENT_NAME).get(null);
            // Invokes the static key builder with the event name, the reflective counterpart of
            // the generateEventKey calls above.
            representationSavedKey = (String) wvsEvent.getMethod(WVS_EVENT_METHOD, new Class[] { String.class }).invoke(null, new Object[] { eventName });
        } catch (Exception e) {
            logger.error("Exception in registerEPMCacheListeners()", e);
        }

        if (representationSavedKey != null) {
            // Register listener for the REPRESENTATION_SAVED event of
            // com.ptc.wvs.server.loader.GraphicsServerLoaderServiceEvent
            ServiceEventListenerAdapter representationSaved = new ServiceEventListenerAdapter(getConceptualClassname()) {
                @Override
                public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                    WTKeyedMap representable2RepresentationsMap = (WTKeyedMap) ((KeyedEvent) event).getEventTarget();
                    if (logger.isTraceEnabled())
                        logger.trace("Processing representables in REPRESENTATION_SAVED");
                    handleRepresentationsSaved(representable2RepresentationsMap);
                    if (logger.isTraceEnabled())
                        logger.trace("Processed representables in REPRESENTATION_SAVED");
                }
            };
            getManagerService().addEventListener(representationSaved, representationSavedKey);

        }
    }

    /**
     * Keeps client caches in step with checkpoint changes: items added, items about to be removed,
     * and items replaced. Baselines that are not EPMCheckpoint are ignored.
     */
    private void registerClientCacheListeners() throws ManagerException {

        ServiceEventListenerAdapter postBaselineAddListener = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                BaselineServiceEvent blsevent = (BaselineServiceEvent) event;
                Baseline ws = blsevent.getBaseline();
                if (ws instanceof EPMCheckpoint) {
                    ClientCacheHandler.processPostAddToWorkspace((EPMCheckpoint) ws, ((BaselineServiceEvent) event).getTargetItems());
                }
            }
        };

        getManagerService().addEventListener(postBaselineAddListener, BaselineServiceEvent.generateEventKey(BaselineServiceEvent.POST_ADD_BASELINE));

        ServiceEventListenerAdapter preBaselineRemoveListener = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                BaselineServiceEvent blsevent = (BaselineServiceEvent) event;
                Baseline ws = blsevent.getBaseline();
                if (ws instanceof EPMCheckpoint) {
                    ClientCacheHandler.processPreRemoveFromWorkspace((EPMCheckpoint) ws, ((BaselineServiceEvent) event).getTargetItems());
                }
            }
        };

        getManagerService().addEventListener(preBaselineRemoveListener, BaselineServiceEvent.generateEventKey(BaselineServiceEvent.PRE_REMOVE_BASELINE));

        ServiceEventListenerAdapter preBaselineReplaceListener = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                BaselineServiceEvent blsevent = (BaselineServiceEvent) event;
                Baseline ws = blsevent.getBaseline();
                if (ws instanceof EPMCheckpoint) {
                    ClientCacheHandler.processPostReplaceInWorkspace((EPMCheckpoint) ws, ((BaselineServiceEvent) event).getTargetMap());
                }
            }
        };

        // Registered for POST_REPLACE_BASELINE and passes the event's target map rather than its
        // target items.
        getManagerService().addEventListener(preBaselineReplaceListener, BaselineServiceEvent.generateEventKey(BaselineServiceEvent.POST_REPLACE_BASELINE));

    }

    /**
     * Keeps member status in step: objects new to a workspace are inserted with true, working
     * copies from a checkout become featured, and the keys of a checkin map stop being featured.
     */
    private void registerWorkspaceMemberStatusListeners() throws ManagerException {
        ServiceEventListenerAdapter postAddAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                EPMWorkspaceManagerEvent wsEvent = (EPMWorkspaceManagerEvent) event;
                EPMWorkspace ws = wsEvent.getWorkspace();
                WTCollection wtobjects = wsEvent.getWorkspaceObjects();
                try {
                    WorkspaceMemberStatusManager.insert(ws, wtobjects, true);
                } catch (WTPropertyVetoException wpve) {
                    throw new WTException(wpve);
                }
            }
        };
        getManagerService().addEventListener(postAddAdapter, EPMWorkspaceManagerEvent.generateEventKey(EPMWorkspaceManagerEvent.class, EPMWorkspaceManagerEvent.NEW_TO_WORKSPACE));

        ServiceEventListenerAdapter postCheckoutAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                EPMWorkspaceManagerEvent kEvent = (EPMWorkspaceManagerEvent) event;
                WTKeyedMap checkedoutObjects = (WTKeyedMap) kEvent.getEventTarget();
                // values are the working copies
                try {
                    WorkspaceMemberStatusManager.setFeatureState(kEvent.getWorkspace(), new WTArrayList(checkedoutObjects.values()), true);
                } catch (WTPropertyVetoException wpve) {
                    throw new WTException(wpve);
                }
            }
        };
        getManagerService().addEventListener(postCheckoutAdapter,
                PersistenceManagerEvent.generateEventKey(EPMWorkspaceManagerEvent.class, EPMWorkspaceManagerEvent.CHECKOUT_TO_WORKSPACE));

        ServiceEventListenerAdapter postCheckInAdapter = new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                EPMWorkspaceManagerEvent kEvent = (EPMWorkspaceManagerEvent) event;
                WTKeyedMap checkedInMap = (WTKeyedMap) kEvent.getEventTarget();
                WTSet checkedintWorkingCopies = (WTSet) checkedInMap.wtKeySet();
                try {
                    WorkspaceMemberStatusManager.setFeatureState(kEvent.getWorkspace(), checkedintWorkingCopies, false);
                } catch (WTPropertyVetoException wpve) {
                    throw new WTException(wpve);
                }
            }
        };
        getManagerService().addEventListener(postCheckInAdapter,
                PersistenceManagerEvent.generateEventKey(EPMWorkspaceManagerEvent.class, EPMWorkspaceManagerEvent.POST_WORKSPACE_CHECKIN));
    }

    private void processNewToWorkspaceEvent(EPMWorkspace ws, WTCollection wtObjects) throws WTException {
        // Initial checkin data is created before the objects join the workspace.
        InitialCheckinDataManager.create(wtObjects);
        addToWorkspace(ws, wtObjects);
    }

    /**
     * notifyVetoableMultiObjectEvent callback for EPMWorkspaceManagerEvent.CHECKOUT_TO_WORKSPACE - Checks whether eventTarget is for private working copies, if
     * so and the workspace is in a project, throws an exception if any of the checked-out objects are shared to that project.
     * @param eventTarget map of checked-out objects to working copies
     * @param ws EPM workspace (container)
     * @throws WTException
     */
    private void processCheckoutToWorkspaceEventForPrivateWorkingCopies(WTKeyedMap eventTarget, EPMWorkspace ws) throws WTException {
        WTCollection obtainInfoForDeliverables = new WTHashSet(eventTarget.values());

        boolean isPrivateCheckout = false;

        if (eventTarget == null) {
            return;
        } else {
            // Only the first working copy is tested, and the whole map is treated as a private
            // checkout when that copy is private.
            Workable first = (Workable) obtainInfoForDeliverables.persistableIterator().next();
            if (WorkInProgressHelper.isPrivateWorkingCopy(first))
                isPrivateCheckout = true;
        }

        if (!isPrivateCheckout)
            return;

        WTContainerRef containerRef = WTContainerRef.newWTContainerRef(ws.getContainer());
        // Only project containers are checked, and shared objects are looked up among the original
        // checked-out keys.
        if (EPMContainerHelper.isProject(containerRef)) {
            WTCollection src = eventTarget.wtKeySet();
            WTCollection sharedObjects = DataSharingHelper.service.getSharedObjects(src, containerRef);

            if (null != sharedObjects && !sharedObjects.isEmpty()) {
                List<EPMErrorElement> errorElms = new ArrayList<EPMErrorElement>();
                EPMErrorElement element = new EPMErrorElement(sharedObjects, new WTMessage(EPMRESOURCE, EPMResource.SHARED_OBJECTS_NOT_PRIVATELY_CHECKED_OUT, null));
                errorElms.add(element);
                throw new EPMNonOverrideableConflictException(errorElms, new WTMessage(EPMRESOURCE, EPMResource.SHARED_OBJECTS_NOT_PRIVATELY_CHECKED_OUT, null));
            }
        }
    }

    private void processPreConvertPrivateCheckout(WTCollection epmDocs) throws WTException {
        processImages(epmDocs, "379");
    }

    /**
     * Collects derived EPM documents and, if there are any, throws one conflict whose element and
     * message both use the given resource key; "378" is used before a checkout and "379" before a
     * checkout is converted.
     */
    private void processImages(WTCollection epmDocs, String key) throws WTException {
        WTCollection images = new WTHashSet();
        Iterator itr = epmDocs.persistableIterator();
        while (itr.hasNext()) {
            Workable work = (Workable) itr.next();
            if (((EPMDocument) work).isDerived()) {
                images.add(work);
            }
        }

        if (!images.isEmpty()) {
            List<EPMErrorElement> errorElms = new ArrayList<EPMErrorElement>();
            EPMErrorElement element = new EPMErrorElement(images, new WTMessage(EPMRESOURCE, key, null));
            errorElms.add(element);
            throw new EPMNonOverrideableConflictException(errorElms, new WTMessage(EPMRESOURCE, key, null));

        }

    }

    private void processModifySecurityLabelEvent(WTCollection wtobjects) throws WTException {
        markAsModified(wtobjects);
    }

    /**
     * Builds a log label: the display identity, then "(N)" when the workspace is not yet
     * persistent, then the active cache name in parentheses or " (no cache)". An unsaved workspace
     * without a cache gives the identity followed by "(N) (no cache)", and a null workspace gives
     * "**null**".
     */
    private String getWorkspaceInfo(EPMWorkspace workspace) {
        if (null == workspace) {
            return "**null**";
        }
        StringBuffer wsInfo = new StringBuffer().append(workspace.getDisplayIdentity());
        if (false == PersistenceHelper.isPersistent(workspace)) {
            wsInfo.append("(N)");
        }
        if (workspace.hasClientCache()) {
            wsInfo.append(" (").append(workspace.getActiveClientCache()).append(')');
        }
        else {
            wsInfo.append(" (no cache)");
        }
        return wsInfo.toString();
    }

    /**
     * Keeps the objects of each class allowed in workspaces and drops all others.
     */
    private WTCollection filterObjectsToCheck(WTCollection wtc) {
        WTCollection result = new WTHashSet();
        for (Class clzz : EPMWorkspaceHelper.CLS_ALLOWED_IN_WORKSPACE)
            result.addAll(wtc.subCollection(clzz));
        return result;
    }

    /**
     * Blocks moving objects into workspace folders and checking out documents that sit in one.
     */
    private void registerWorksapceFolderRestrictionListeners() {
        ServiceEventListenerAdapter folderMoveListener = new ServiceEventListenerAdapter(getClass().getName()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                FolderServiceEvent folderServiceEvent = ((FolderServiceEvent) event);
                Object target = folderServiceEvent.getEventTarget();
                if (target instanceof WTValuedMap) {
                    checkMovingToWorkspaceFolder((WTValuedMap) target);
                }
            }
        };
        getManagerService().addEventListener(folderMoveListener, FolderServiceEvent.generateEventKey(FolderServiceEvent.PRE_CHANGE_FOLDER));

        ServiceEventListenerAdapter checkoutListener = new ServiceEventListenerAdapter(getClass().getName()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WorkInProgressServiceEvent wipEvent = (WorkInProgressServiceEvent) event;
                Object eventTarget = wipEvent.getEventTarget();
                if (eventTarget instanceof WTCollection) {
                    checkDocumentsAreNotFromWorkspaceForder((WTCollection) eventTarget);
                }
            }
        };
        getManagerService().addEventListener(checkoutListener, WorkInProgressServiceEvent.generateEventKey(WorkInProgressServiceEvent.PRE_CHECKOUT));
    }

    /**
     * The map pairs each moved object with its target folder. Only target folders in personal
     * cabinets are queried, and if any of them is a workspace's folder, the move fails with those
     * folders listed.
     */
    private void checkMovingToWorkspaceFolder(WTValuedMap foldersToMove) throws WTException {
        WTCollection filtered = filterObjectsToCheck(foldersToMove.wtKeySet());
        WTCollection list = new WTHashSet(filtered.size());
        for (WTReference ref : (Iterable<WTReference>) filtered) {
            Folder f = (Folder) foldersToMove.getPersistable(ref);
            if (f.getCabinetReference().isPersonalCabinet())
                list.add(f);
        }

        if (list.size() > 0) {
            // Reject target folders that are workspace folders.
            String qText = "select f.id " + "  from wt.folder.Folder f, " + "       wt.epm.workspaces.EPMWorkspace w " + " where w.folderReference.key.id = f and f in (:folders)";
            Query query = new Query(qText);
            query.setParam("folders", list);
            query.mapResultOnParam("folders", "f.id");
            // The query runs without authorization, so the folder check does not depend on what
            // the current user may read.
            query.setUseAuthorization(false);

            List result = query.executeList("f.id");
            if (result != null && result.size() > 0) {
                DisplayIdentity[] dispIdens = IdentityFactory.getDisplayIdentities(new WTArrayList(result));
                throw new WTException("Can not move documents into private workspace folders:", dispIdens);
            }
        }
    }

    /**
     * Rejects a checkout when an allowed-class object in it lies in a workspace's folder. The
     * lookup runs with access enforcement off, and finally restores the previous setting.
     */
    private void checkDocumentsAreNotFromWorkspaceForder(WTCollection coll) throws WTException {
        WTCollection docs = filterObjectsToCheck(coll);
        if (docs == null || docs.size() <= 0)
            return;
        // Look up the documents without access enforcement.
        boolean bEnforeSecurity = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            WTSet all = FolderHelper.service.getObjsInPersonalCabinets(docs);
            // With nothing in personal cabinets there is nothing to query.
            if (all == null || all.size() <= 0)
                return;

            // Matches documents by branch id to the folder member links of workspace folders; the
            // d alias is EPMDocument, so only documents can be found by this query.
            String qText = "select d.id " + "  from wt.epm.workspaces.EPMWorkspace w, " + "       wt.folder.Folder f, " + "       wt.folder.IteratedFolderMemberLink l, " + "       wt.epm.EPMDocument d "
                    + " where w.folderReference.key.id = f " + "   and d.iterationInfo.branchId = l.roleBObjectRef.key.branchId" + "   and l.roleAObjectRef.key.id = f"
                    + "   and d in (:docs)";
            Query query = new Query(qText);
            query.setParam("docs", all);
            query.mapResultOnParam("docs", "d.id");
            query.setUseAuthorization(false);

            List result = query.executeList("d.id");
            if (result != null && result.size() > 0) {
                DisplayIdentity[] dispIdens = IdentityFactory.getDisplayIdentities(new WTArrayList(result));
                throw new WTException("Can not checkout documents located in workspace private folder:", dispIdens);
            }

        } finally {
            SessionServerHelper.manager.setAccessEnforced(bEnforeSecurity);
        }
    }

    // returns WTSet of workingcopies
    private WTSet getWorkingCopies(Class clz, EPMWorkspace workspace) throws WTException {
        WTCollection seedc = new WTArrayList();
        seedc.add(workspace.getCheckpointReference());
        WTHashSet wtSet = new WTHashSet();

        QuerySpec qs1 = new QuerySpec();
        int thisIdx1 = qs1.addClassList(clz, true);

        int intRoleBClassIndex = qs1.addClassList(BaselineMember.class, false);

        try {
            qs1.setDescendantsIncluded(false, intRoleBClassIndex);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }

        qs1.appendWhere(WorkInProgressHelper.getSearchCondition_WRK(clz), new int[] { thisIdx1 });
        EPMSrvStructureHelper.service.navigate(seedc, wt.vc.baseline.BaselineMember.class, wt.vc.baseline.BaselineMember.THE_BASELINEABLE, qs1,
                new NavigateCollectors.OtherSideObjects(wtSet));

        if (logger.isDebugEnabled())
            logger.debug("Returning " + wtSet.size() + " workingcopies for " + clz);

        return wtSet;
    }

    /**
     * Returns role A references rather than objects, and null rather than an empty set when there
     * are no links.
     */
    private WTSet getRoleAObjects(WTCollection memberLinks) throws WTException {
        WTSet parentObjects = null;
        if (memberLinks != null && memberLinks.size() > 0) {

            parentObjects = new WTHashSet(WTHashSet.getInitialCapacity(memberLinks.size()));
            Iterator<EPMMemberLink> itr = memberLinks.persistableIterator();
            while (itr.hasNext()) {
                EPMMemberLink link = (EPMMemberLink) itr.next();
                parentObjects.add(link.getRoleAObjectRef());
            }
        }
        return parentObjects;
    }

    /**
     * Collects the representable of each default representation in the deleted set and hands them
     * to handleAffectedRepresentables; non-default representations are ignored.
     */
    private void handleRepresentations(WTCollection representations) throws WTException {

        if (representations.isEmpty()) {
            if (logger.isTraceEnabled())
                logger.trace("Nothing to do in handleRepresentations()");
            return;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Processing representations in handleRepresentations(): " + representations.size());
        }
        if (logger.isTraceEnabled()) {
            logger.trace("representations = " + representations);
        }

        long HANDLE_REPS_TIMING = logger.starttiming("Inside handleRepresentations()");

        WTCollection affectedRepresentables = new WTHashSet(representations.size());

        for (Iterator itr = representations.persistableIterator(); itr.hasNext();) {
            Representation rep = (Representation) itr.next();

            if (logger.isTraceEnabled()) {
                logger.trace("Processing representation " + rep);
            }

            if (rep.isDefaultRepresentation()) {
                affectedRepresentables.add(rep.getRepresentableReference());
                if (logger.isTraceEnabled()) {
                    logger.trace("Representation " + rep + " is a default representation for " + rep.getRepresentableReference());
                }
            } else if (logger.isTraceEnabled()) {
                logger.trace("Not a default representation " + rep + " ignoring...");
            }
        }

        handleAffectedRepresentables(affectedRepresentables);

        if (logger.isTraceEnabled()) {
            logger.trace("Processed representations in handleRepresentations()");
        }

        logger.elapsedTime("Time spent in handleRepresentations()", HANDLE_REPS_TIMING);
    }

    /**
     * For each EPM document key not created in the current transaction, one default representation
     * among its saved ones is enough to mark it modified; keys of other types are ignored.
     */
    private void handleRepresentationsSaved(WTKeyedMap wtKeymap) throws WTException {

        if (wtKeymap.isEmpty()) {
            if (logger.isTraceEnabled())
                logger.trace("Nothing to do in handleRepresentationsSaved()");
            return;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Processing saved representations in handleRepresentationsSaved(): " + wtKeymap.size());
        }
        if (logger.isTraceEnabled()) {
            logger.trace("representable2Representations = " + wtKeymap);
        }

        long REPS_SAVED_TIMING = logger.starttiming("Inside representable2Representations()");

        WTCollection modifiedObjects = new WTHashSet();
        // Only EPM document keys are read, and each value is expected to be a Vector of
        // representations.
        Iterator itr = wtKeymap.wtKeySet().subCollection(EPMDocument.class).queryKeyIterator();
        while (itr.hasNext()) {
            QueryKey key = (QueryKey) itr.next();
            if (PersistenceServerHelper.isPersistedInTransaction((ObjectIdentifier) key)) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Ignoring object " + key + " as it is newly created in this transaction");
                }
            } else {
                Vector representations = (Vector) wtKeymap.get(key);
                if (logger.isTraceEnabled()) {
                    logger.trace("Processing representations for " + key + " representations = " + representations);
                }

                for (Iterator rItr = representations.iterator(); rItr.hasNext();) {
                    Representation rep = (Representation) rItr.next();
                    if (logger.isTraceEnabled()) {
                        logger.trace("Processing representation " + rep);
                    }

                    if (rep.isDefaultRepresentation()) {
                        modifiedObjects.add(key);
                        if (logger.isTraceEnabled()) {
                            logger.trace("Representation " + rep + " is a default representation for " + rep.getRepresentableReference() + " cached key = " + key);
                        }
                        // The first default representation decides, and the rest are not examined.
                        break;
                    } else if (logger.isTraceEnabled()) {
                        logger.trace("Not a default representation " + rep + " ignoring...");
                    }
                }
            }
        }

        if (!modifiedObjects.isEmpty()) {
            EPMCacheEventListener.processModifyTrackables(modifiedObjects);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Processed saved representations in handleRepresentationsSaved()");
        }

        logger.elapsedTime("Time spent in handleRepresentationsSaved()", REPS_SAVED_TIMING);
    }

    /**
     * EPM documents count directly. Parts are refreshed to drop deleted ones and then mapped to
     * their EPM documents through the visualization helper, and the resulting documents are marked
     * modified.
     */
    private void handleAffectedRepresentables(WTCollection affectedRepresentables) throws WTException {
        if (affectedRepresentables.isEmpty()) {
            if (logger.isTraceEnabled())
                logger.trace("Nothing to do in handleAffectedRepresentables()");
            return;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Processing representables with default representation in handleAffectedRepresentables(): " + affectedRepresentables.size());
        }
        long AFF_REPS_TIMING = logger.starttiming("Inside handleAffectedRepresentables()");

        WTCollection epmDocsWithRep = new WTHashSet(affectedRepresentables.subCollection(EPMDocument.class));

        if (logger.isTraceEnabled()) {
            logger.trace("documents having default representations :  " + epmDocsWithRep);
        }

        WTCollection parts = new WTHashSet(affectedRepresentables.subCollection(WTPart.class));

        if (logger.isDebugEnabled()) {
            logger.trace("partsWithDefReps before filtering out deleted objects " + parts);
        }

        if (!parts.isEmpty()) {
            WTCollection partsWithDefReps;
            // Filter out deleted objects (i.e., object that has no modify stamp)
            RefreshSpec refreshSpec;
            try {
                refreshSpec = new RefreshSpec();
                refreshSpec.setDeleteAction(1);
                partsWithDefReps = CollectionsHelper.manager.refresh(parts, refreshSpec);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }

            if (logger.isDebugEnabled()) {
                logger.trace("partsWithDefReps after filtering out deleted objects " + partsWithDefReps);
            }

            if (!partsWithDefReps.isEmpty()) {
                // The values of the returned map are the EPM documents found for those parts.
                epmDocsWithRep.addAll(new VisualizationHelperFactory().getVisHelper().findEPMDocument(partsWithDefReps).wtValues());
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("documents to track(with default representations) :  " + epmDocsWithRep);
        }

        if (!epmDocsWithRep.isEmpty())
            EPMCacheEventListener.processModifyTrackables(epmDocsWithRep);

        if (logger.isTraceEnabled()) {
            logger.trace("Processed representables in handleAffectedRepresentables()");
        }

        logger.elapsedTime("Time spent in handleAffectedRepresentables()", AFF_REPS_TIMING);
    }

    /**
     * Finds initial checkin data rows for the EPM documents among the checkin map's keys whose
     * original number flag is false. It returns one error per row, naming the document's CAD name,
     * and returns an empty collection when there are no documents.
     */
    private Collection<EPMErrorElement> checkTemporaryNumber(Object eventMap) throws WTException {
        WTCollection wtcol = ((WTKeyedMap) eventMap).wtKeySet();

        Collection<EPMErrorElement> errorCollection = new HashSet();

        WTCollection epmDocuments = wtcol.subCollection(EPMDocument.class);

        if (epmDocuments != null && epmDocuments.size() > 0) {
            long[] epmDocumentIds = EPMQueryHelper.extractIds(epmDocuments);

            QuerySpec qspec = new QuerySpec(EPMInitialCheckinData.class);

            // The id condition matches newObjectReference.key.id against the extracted document
            // ids.
            qspec.appendSearchCondition(new SearchCondition(EPMInitialCheckinData.class,
                    EPMInitialCheckinData.NEW_OBJECT_REFERENCE + "." + ObjectReference.KEY + "." + ObjectIdentifier.ID, epmDocumentIds));

            qspec.appendAnd();

            qspec.appendSearchCondition(new SearchCondition(EPMInitialCheckinData.class, EPMInitialCheckinData.ORIGINAL_NUMBER, SearchCondition.IS_FALSE));

            QueryResult qr = PersistenceHelper.manager.find(qspec);

            if (qr != null && qr.size() > 0) {
                while (qr.hasMoreElements()) {
                    EPMInitialCheckinData epmicd = (EPMInitialCheckinData) qr.nextElement();
                    EPMDocument epmDoc = (EPMDocument) epmicd.newObjectReference.getObject();

                    Object oArgs[] = { epmDoc.getCADName() };
                    WTMessage message = new WTMessage(EPMRESOURCE, EPMResource.TEMPORARY_NUMBER_ON_CHECKIN, oArgs);
                    errorCollection.add(new EPMErrorElement(EPMErrorType.DEFAULT_ERROR_TYPE, epmDoc, message));
                }
            }
        }

        return errorCollection;
    }

    /**
     * Checks the CAD names of new checkins only, where a key whose map value is null counts as
     * new. Names map to masters, so two new documents with the same CAD name keep only the later
     * master. When the helper finds no conflict, existing duplicate-filename messages on those
     * masters are deleted; otherwise the conflicts are returned.
     */
    private static Collection<EPMErrorElement> checkDuplicateFilenames(WTKeyedMap eventmap, EPMWorkspace workspace) throws WTException {
        HashSet errors = new HashSet();

        WTCollection docs = ((WTKeyedMap) eventmap).wtKeySet().subCollection(EPMDocument.class);
        Map<String, EPMDocumentMaster> names = new HashMap();

        for (Iterator iter = docs.persistableIterator(); iter.hasNext();) {
            EPMDocument newCheckedin = (EPMDocument) iter.next();
            EPMDocument newCheckin = (EPMDocument) eventmap.get(newCheckedin);

            if (newCheckin != null) {
                // not new checkin - update CAD Doc
                continue;
            }

            names.put(newCheckedin.getCADName(), (EPMDocumentMaster) newCheckedin.getMaster());
        }

        if (names.isEmpty()) {
            // no names to check
            return errors;
        }

        // The helper compares the collected names against the workspace and returns one collection
        // of error elements, which the pre-checkin listener merges with the temporary-number
        // errors.
        Collection<EPMErrorElement> nameConflicts = CADNameConflictHelper.findDuplicateCADNameConflicts(names, workspace);

        if (nameConflicts.isEmpty()) {
            // no name confilicts - remove all duplicate filename messages
            CADNameConflictHelper.deleteDuplicateFilenameMessagesOnWS(new WTHashSet(names.values()));
        }

        return nameConflicts;
    }

}
