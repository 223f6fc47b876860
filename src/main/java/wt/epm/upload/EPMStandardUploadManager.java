/*
 * Hooks parameter-data maintenance into the platform's event service and runs uploads of CAD
 * neutral data into a workspace. At startup it registers one anonymous listener per event key, and
 * each listener passes the event target to a static method of EPMParameterDataEventsHandler.
 * staticUpload wraps every upload in a MethodContext marker. While that marker is set, the
 * PRE_DELETE, PRE_MODIFY and PRE_STORE listeners skip their modifiability checks, so the upload
 * can change parameter data that those checks would otherwise stop. uploadAndCheckin first
 * uploads, then reads the resulting Cache to pick which persisted documents to check in.
 */
package wt.epm.upload;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import wt.enterprise.EnterpriseServiceEvent;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMDocument;
import wt.epm.ndi.EPMDocumentNeutralData;
import wt.epm.ndi.EPMNDDocument;
import wt.epm.ndi.EPMNeutralData;
import wt.epm.util.EPMCacheInterface;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.CheckinOption;
import wt.epm.workspaces.EPMWorkspace;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.iba.definition.service.IBADefinitionServiceEvent;
import wt.method.MethodContext;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.VersionControlServiceEvent;

public class EPMStandardUploadManager extends StandardManager implements EPMUploadManager, Serializable {
    private static final String RESOURCE = "wt.epm.upload.uploadResource";
    private static final String CLASSNAME = EPMStandardUploadManager.class.getName();
    /**
     * Serves as both key and value in the MethodContext. Object does not override equals, so the
     * listeners' equals test matches only this exact instance, and no other entry can switch the
     * checks off by accident.
     */
    private static final Object UPLOAD_IN_PROGRESS = new Object();
    private static final EPMLogger logger = EPMLogger.getLogger(EPMStandardUploadManager.class);

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    @Override
    protected void initialize() throws WTException {
        super.initialize();
    }

    /**
     * Runs once when the manager service starts. The local adapter variable is reused, but each
     * registration gets a new anonymous adapter, so every event key keeps its own listener.
     */
    protected synchronized void performStartupProcess() throws ManagerException {
        super.performStartupProcess();
        ServiceEventListenerAdapter serviceeventlisteneradapter=new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object obj)
                    throws WTException {
                // After a multi-object delete, the parameter data of every deleted object in the
                // target collection is removed. No upload guard applies here, so this also runs
                // during an upload.
                EPMParameterDataEventsHandler.deleteAllParameterData(
                        (WTCollection) ((PersistenceManagerEvent) obj).getEventTarget());
            }

        };
        getManagerService().addEventListener(serviceeventlisteneradapter, PersistenceManagerEvent.generateEventKey("POST_DELETE"));
        serviceeventlisteneradapter=new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object obj) throws WTException {
                // The marker is present only between the put and the finally block of
                // staticUpload. Outside an upload, the context lookup returns something else, and
                // the check runs.
                if (!UPLOAD_IN_PROGRESS.equals(MethodContext.getContext().get(UPLOAD_IN_PROGRESS)))
                    EPMParameterDataEventsHandler.checkParameterDataModifiability(
                            (WTCollection) ((PersistenceManagerEvent) obj).getEventTarget());
            }
        };
        getManagerService().addEventListener(serviceeventlisteneradapter, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
        serviceeventlisteneradapter=new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object obj) throws WTException {
                // For CLEANUP_LINK the event target is a keyed map, not a collection, so it is
                // cast differently from the other persistence events.
                EPMParameterDataEventsHandler.processCleanupLinkEvent(
                        (WTKeyedMap) ((PersistenceManagerEvent) obj).getEventTarget());
            }
        };
        getManagerService().addEventListener(serviceeventlisteneradapter, PersistenceManagerEvent.generateEventKey("CLEANUP_LINK"));
        serviceeventlisteneradapter=new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object obj) throws WTException {
                EPMParameterDataEventsHandler.processNewIterationEvent(
                        (WTCollection) ((VersionControlServiceEvent) obj).getEventTarget());
            }
        };
        getManagerService().addEventListener(serviceeventlisteneradapter, VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));
        serviceeventlisteneradapter=new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object obj) throws WTException {
                // The upload guard covers both steps. Outside an upload, processPreModifyEvent
                // runs before the modifiability check, and both see the same target collection.
                if (!UPLOAD_IN_PROGRESS.equals(MethodContext.getContext().get(UPLOAD_IN_PROGRESS))) {
                    WTCollection wtcollection = (WTCollection) ((PersistenceManagerEvent) obj).getEventTarget();
                    EPMParameterDataEventsHandler.processPreModifyEvent(wtcollection);
                    EPMParameterDataEventsHandler.checkParameterDataModifiability(wtcollection);
                }
            }
        };
        getManagerService().addEventListener(serviceeventlisteneradapter, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
        serviceeventlisteneradapter=new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            // A single-object callback, unlike the multi-object ones above, because POST_COPY
            // carries one original and one copy.
            @Override
            public void notifyVetoableEvent(Object obj) throws WTException {
                EnterpriseServiceEvent enterpriseserviceevent = (EnterpriseServiceEvent) obj;
                RevisionControlled original = enterpriseserviceevent.getOriginal();
                RevisionControlled copy = enterpriseserviceevent.getCopy();
                // Copies of any other revision-controlled type are ignored. Both ends must be
                // EPMDocument before the handler is called.
                if ((original instanceof EPMDocument) && (copy instanceof EPMDocument)) {
                    EPMParameterDataEventsHandler.processPostCopyEvent((EPMDocument) original, (EPMDocument) copy);
                }
            }
        };
        getManagerService().addEventListener(serviceeventlisteneradapter, EnterpriseServiceEvent.generateEventKey("POST_COPY"));
        serviceeventlisteneradapter=new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableEvent(Object obj) throws WTException {
                EnterpriseServiceEvent enterpriseserviceevent = (EnterpriseServiceEvent) obj;
                EPMParameterDataEventsHandler.processPostMultiCopyEvent(enterpriseserviceevent.getCopyObjectInfo());
            }
        };
        getManagerService().addEventListener(serviceeventlisteneradapter, EnterpriseServiceEvent.generateEventKey("POST_MULTI_COPY"));
        serviceeventlisteneradapter=new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object obj) throws WTException {
                // For COPY_LINK the target is a valued map, cast as such and handed over whole.
                EPMParameterDataEventsHandler.copyAllParameterData(
                        (WTValuedMap) ((PersistenceManagerEvent) obj).getEventTarget());
            }
        };
        getManagerService().addEventListener(serviceeventlisteneradapter, PersistenceManagerEvent.generateEventKey("COPY_LINK"));
        serviceeventlisteneradapter=new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object obj) throws WTException {
                // Same guarded check as PRE_DELETE, applied before a store.
                if (!UPLOAD_IN_PROGRESS.equals(MethodContext.getContext().get(UPLOAD_IN_PROGRESS)))
                    EPMParameterDataEventsHandler.checkParameterDataModifiability(
                            (WTCollection) ((PersistenceManagerEvent) obj).getEventTarget());
            }
        };
        getManagerService().addEventListener(serviceeventlisteneradapter, PersistenceManagerEvent.generateEventKey("PRE_STORE"));
        serviceeventlisteneradapter=new ServiceEventListenerAdapter(this.getConceptualClassname()) {
            public void notifyVetoableEvent(Object o) throws WTException {
                IBADefinitionServiceEvent event=(IBADefinitionServiceEvent)o;
                // Reacts when an attribute definition's hierarchy id changes, so that stored
                // references to that definition can be updated.
                EPMParameterDataEventsHandler.updateDefinitionReference(event.getTarget());
            }
        };
        getManagerService().addEventListener(serviceeventlisteneradapter, IBADefinitionServiceEvent.generateEventKey("POST_HIERARCHYID_CHANGE"));
    }

    /**
     * Factory that runs initialize, which only delegates to the superclass; event listeners are
     * added later by performStartupProcess.
     */
    public static EPMStandardUploadManager newEPMStandardUploadManager() throws WTException {
        EPMStandardUploadManager epmstandarduploadmanager =
                new EPMStandardUploadManager();
        epmstandarduploadmanager.initialize();
        return epmstandarduploadmanager;
    }

    public EPMCacheInterface upload(EPMWorkspace epmworkspace, EPMNeutralData epmneutraldata)
            throws WTException {
        // Passes cacheOnly=false and no obsolete document numbers.
        EPMCacheInterface epmcacheinterface =
                staticUpload(epmworkspace, epmneutraldata, false);
        return epmcacheinterface;
    }

    public EPMCacheInterface upload(EPMWorkspace epmworkspace, EPMNeutralData epmneutraldata,
                                    Collection<String> collection) throws WTException {
        EPMCacheInterface epmcacheinterface =
                staticUpload(epmworkspace, epmneutraldata, false, collection);
        return epmcacheinterface;
    }

    public WTSet uploadAndCheckin(EPMWorkspace epmworkspace, EPMNeutralData epmneutraldata)
            throws WTException {
        // A null option map means every selected document is checked in with a null CheckinOption.
        return uploadAndCheckin(epmworkspace, epmneutraldata, (Map) (null));
    }

    public WTSet uploadAndCheckin(EPMWorkspace epmworkspace, EPMNeutralData epmneutraldata, Map map)
            throws WTException {
        WTSet wtset = null;
        // The cast holds because staticUpload returns either its own Cache or null. It is null
        // when the neutral data is null.
        Cache cache = (Cache) upload(epmworkspace, epmneutraldata);
        // If there is no cache, the data is not document neutral data, or getDocuments returns
        // null, nothing is checked in, and the method returns null instead of an empty set.
        if ((cache != null) && (epmneutraldata != null)
                && (epmneutraldata instanceof EPMDocumentNeutralData)) {
            Collection collection = ((EPMDocumentNeutralData) epmneutraldata).
                    getDocuments();
            if (collection != null) {
                // Maps each persisted document to its CheckinOption. A null option is stored as-is
                // when the map lacks that CAD name.
                WTKeyedMap wtkeyedhashmap = new WTKeyedHashMap(collection.size());
                for (EPMNDDocument epmnddocument : (Collection<EPMNDDocument>) collection) {
                    if (epmnddocument != null) {
                        String cadName = epmnddocument.getCadName();
                        // Neutral documents are matched to cache entries only by CAD name. A name
                        // the upload did not cache is skipped.
                        CacheDocument cachedocument = cache.getCacheDocumentByCADName(cadName);
                        if (cachedocument != null) {
                            EPMDocument epmdocument = cachedocument.getDocument();
                            // only new or checked-out documents are checked in
                            if ((epmdocument != null) && ((cachedocument.isCheckedOut()) || (cachedocument.isNew()))) {
                                CheckinOption checkinoption = null;
                                if (map != null)
                                    checkinoption = (CheckinOption) map.get(cadName);
                                wtkeyedhashmap.put(epmdocument, checkinoption);
                            }
                        }
                    }
                }

                // Called even when no document qualified, so an empty map reaches checkin.
                wtset = EPMWorkspaceHelper.manager.checkin(epmworkspace,
                        wtkeyedhashmap);
            }
        }
        return wtset;
    }

    /**
     * Shorthand that passes no obsolete document numbers.
     */
    public static EPMCacheInterface staticUpload(EPMWorkspace epmworkspace, EPMNeutralData epmneutraldata, boolean cacheOnly)
            throws WTException {
        return staticUpload(epmworkspace, epmneutraldata, cacheOnly, (Collection) null);
    }

    public static EPMCacheInterface staticUpload(EPMWorkspace epmworkspace, EPMNeutralData epmneutraldata, boolean cacheOnly, Collection<String> obsoleteDocNumbers)
            throws WTException {
        Cache cache = null;
        // marks the method context so the event listeners skip their modifiability checks during upload
        MethodContext.getContext().put(UPLOAD_IN_PROGRESS, UPLOAD_IN_PROGRESS);
        long startTime = logger.starttiming("Upload is started ...");
        try {
            if (epmneutraldata != null) {
                // A new Cache is created for each call. When the neutral data is null, no Cache is
                // created and null is returned, though the marker is still set and cleared.
                cache = new Cache(cacheOnly);
                EPMUpload epmupload = new EPMUpload(epmworkspace,
                        epmneutraldata, cache, obsoleteDocNumbers);
                epmupload.execute();
            }
        } finally {
            // Clearing the marker in finally means a failed upload does not leave the
            // modifiability checks switched off for the rest of this method context.
            MethodContext.getContext().remove(UPLOAD_IN_PROGRESS);
            logger.elapsedTime("Upload is finished", startTime);
        }
        return cache;
    }
}
