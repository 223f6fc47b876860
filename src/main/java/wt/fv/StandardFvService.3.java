package wt.fv;
import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.admin.Selector;
import wt.cache.CacheManager;
import wt.content.ContentHolder;
import wt.content.StreamData;
import wt.content.Streamed;
import wt.content.URLData;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fv.master.MasteredOnReplicaItem;
import wt.fv.master.ReplicatedItem;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.intersvrcom.SiteMonitorEvent;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleServiceEvent;
import wt.method.MethodServerException;
import wt.pom.EmptyTableManager;
import wt.pom.ObjectLockedException;
import wt.pom.TransactionListener;
import wt.query.ClassAttribute;
import wt.query.KeywordExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.StandardManagerServiceEvent;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class StandardFvService extends StandardManager implements FvService, FvServiceSvr,
        Serializable {

    private static final String CLASSNAME = StandardFvService.class.getName();
    private static final Logger logger;
    private static FvPolicyItemCache policyItemCache;

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardFvService newStandardFvService()
            throws WTException {
        StandardFvService result = new StandardFvService();
        result.initialize();
        return result;
    }

    protected void performStartupProcess()
            throws ManagerException {
        // Access enforcement is switched off for the startup checks and default-host creation. The
        // finally block restores the previous setting even when a check fails.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            checkForceContentToVaultConditions();
            checkSequenceNumberConsistency();
            // create the default host that corresponds to this site if it has not been already created
            Site mySite = InterSvrComHelper.service.getLocalSite(); // get my site
            // The default host is created only when the local site exists and has none yet, so
            // restarting does not create a second one.
            if ((mySite != null) && (FvClusterHelper.getDefaultHost(mySite) == null)) {
                logger.debug("Trying to create default host for site " + mySite);
                FvHost dHost = FvClusterServerHelper.createDefaultHost();
                FvProperties.getInfoLogger().info("Created default host " + dHost.getHostName());
            }
        } catch (WTException wte) {
            // A failure in this block aborts startup before any event listener is registered.
            throw new ManagerException(this, wte);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }

        FvServiceEventListener feListener = new FvServiceEventListener(getConceptualClassname());
        FvServiceMultiObjectEventListener foeListener =
                new FvServiceMultiObjectEventListener(getConceptualClassname());

        getManagerService().addEventListener(feListener,
                PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
        getManagerService().addEventListener(feListener,
                PersistenceManagerEvent.generateEventKey("POST_DELETE"));
        getManagerService().addEventListener(feListener,
                PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
        getManagerService().addEventListener(feListener,
                PersistenceManagerEvent.generateEventKey("POST_MODIFY"));
        getManagerService().addEventListener(feListener,
                PersistenceManagerEvent.generateEventKey("UPDATE"));
        getManagerService().addEventListener(feListener,
                PersistenceManagerEvent.generateEventKey("POST_STORE"));
        getManagerService().addEventListener(feListener,
                PersistenceManagerEvent.generateEventKey("PRE_STORE"));
        getManagerService().addEventListener(foeListener,
                PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));

        // add event for post domain changes.
        getManagerService().addEventListener(foeListener,
                AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"));

        getManagerService().addEventListener(foeListener,
                LifeCycleServiceEvent.generateEventKey("REASSIGN"));

        getManagerService().addEventListener(foeListener,
                LifeCycleServiceEvent.generateEventKey("STATE_CHANGE"));

        getManagerService().addEventListener(feListener,
                SiteMonitorEvent.generateEventKey("SITE_MONITOR_STARTED"));

        getManagerService().addEventListener(feListener,
                StandardManagerServiceEvent.generateEventKey("ALL_SERVICES_STARTED"));

        // add event for FvMountValidator.
        getManagerService().addEventListener(feListener,
                FvMountValidatorEvent.generateEventKey("FV_MOUNT_VALIDATOR_STARTED"));

        // Unlike the first block, failures here are only logged, so startup goes on to the cache
        // and purge steps. A locked object is logged without its stack trace.
        enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            Site mySite = InterSvrComHelper.service.getLocalSite(); // get my site

            if (mySite != null) {

                initSiteCacheVault(mySite);

                FvHost myHost = getMyFvHost();

                // try to create mounts for root folders that have not been mounted on this host.
                FvClusterServerHelper.createMountsForUnmountedRootFolders(mySite, myHost);

                // try to create mounts for root/subfolders that have not been mounted on this host.
                FvClusterServerHelper.createMountsForUnmountedFolders(mySite, myHost);
            }
        } catch (ObjectLockedException ole) {
            logger.error(ole.getLocalizedMessage());
        } catch (WTException wte) {
            logger.error(wte.getLocalizedMessage(), wte);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }

        checkMasterAttr();   //initialize new attribute: master
        initCache();

        // Unreferenced items still queued for purging are cancelled only on the host that runs the
        // purge queue.
        if (purgeQueueThisHost()) {
            cancelUnreferencedFvItemsPurging();
        }

        logger.debug("Service FV initialized.");
    }

    /**
     * Registers the OVERFLOW event branch of FvServiceEvent.
     */
    public void registerEvents(ManagerService amanagerservice) {
        // Only the OVERFLOW branch is registered here.
        amanagerservice.addEventBranch(FvServiceEvent.generateEventKey("OVERFLOW"),
                FvServiceEvent.class.getName(), "OVERFLOW");
    }

    public static Streamed getStreamedObject(ContentHolder holder) throws WTException {
        Streamed streamedObj = null;
        long streamId = 0;
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            Vault vault = getVault(holder, null, FvVault.class.getName()); // try to get vault
            streamId = StreamIdPool.getStreamId();
            Long uniqueSequenceNumber = FileNameUSNPool.getNextUniqueSequenceNumber();
            // The fallback is a plain StreamData whenever there is no vault, the vault is not
            // writable, or it has no active folders. The stream id and sequence number are drawn
            // before this check, so every branch gets them.
            if ((vault == null) || !vault.isWriteEnabled() || !hasActiveFolders(vault)) {
                // either vault is not found or vault is not writable
                StreamData streamData = StreamData.newStreamData();
                streamData.setStreamId(streamId);
                streamData.setUniqueSequenceNumber(uniqueSequenceNumber);
                streamedObj = (Streamed) streamData;
            } else {
                // A vault on the local master site is tracked in the FvItem table. Any other site
                // uses MasteredOnReplicaItem.
                if (vault.getSite().isLocalMaster()) {
                    // use FvItem table if the vault's site is the master
                    streamedObj = FvItem.newFvItem();
                    streamedObj.setStreamId(streamId);
                    ((FvItem) streamedObj).setUniqueSequenceNumber(uniqueSequenceNumber);
                } else {
                    // use MasteredOnReplicaItem table if vault's site is not master.
                    MasteredOnReplicaItem mori = MasteredOnReplicaItem.newMasteredOnReplicaItem();
                    mori.setStreamId(streamId);
                    mori.setUniqueSequenceNumber(uniqueSequenceNumber);
                    streamedObj = (Streamed) mori;
                }
            }
        } catch (WTPropertyVetoException wtve) {
            throw new WTException(wtve);
        } catch (java.lang.NumberFormatException nfe) {
            throw new WTException(nfe);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        return streamedObj;
    }

    protected void updatePolicyItems(Selector selector)
            throws WTException {
    }

    protected static FvPolicyItemCache getPolicyItemCache() {
        // The cache is created on the first call. A RemoteException becomes an unchecked
        // MethodServerException, so callers need not declare it.
        if (policyItemCache == null) {
            try {
                policyItemCache = new FvPolicyItemCache();
            } catch (RemoteException e) {
                throw new MethodServerException("Unable to create fv policy item cache", e);
            }
        }
        return policyItemCache;
    }

    public static class FvFolderCache extends CacheManager {
        public FvFolderCache()
                throws RemoteException {
        }

    }

    class FvServiceMultiObjectEventListener extends ServiceEventListenerAdapter {
        public FvServiceMultiObjectEventListener(String s) {
            super(s);
        }

        public void notifyVetoableMultiObjectEvent(Object obj) throws WTException {

            if (!(obj instanceof KeyedEvent)) {
                return;
            }

            if (((KeyedEvent) obj).getEventType().equals("POST_CHANGE_DOMAIN")
                    || ((KeyedEvent) obj).getEventType().equals("REASSIGN")
                    || ((KeyedEvent) obj).getEventType().equals("STATE_CHANGE")) {
                // Domain changes, life cycle reassignments and state changes queue revaulting only
                // while REVAULT_ON_CHANGE is set.
                if (FvProperties.REVAULT_ON_CHANGE) {
                    enqueueMultObjectRevaultingOnChange((WTCollection) ((KeyedEvent) obj).getEventTarget());
                }
            }

            if (((KeyedEvent) obj).getEventType().equals("PRE_REMOVE")) {

                // The join and count queries are skipped entirely while the StreamIdentity table
                // is empty.
                if (streamIdentityExist()) {
                    Iterator i = ((WTCollection) ((KeyedEvent) obj).getEventTarget()).persistableIterator(
                            UniquelyIdentifiedContent.class, true);
                    HashMap map = null;
                    while (i.hasNext()) {
                        UniquelyIdentifiedContent uic = (UniquelyIdentifiedContent) i.next();

                        // URL contents are left out of the per-stream count.
                        if (uic instanceof URLData) {
                            continue;
                        }

                        // The map is created only on the first counted content, so an event
                        // holding nothing but URL content never runs the obsolete-identity
                        // queries.
                        if (map == null) {
                            map = new HashMap();
                        }

                        // count the removed contents per stream id
                        if (map.containsKey(new Long(uic.getStreamId()))) {
                            long v = ((Long) map.get(new Long(uic.getStreamId()))).longValue();
                            map.put(new Long(uic.getStreamId()), new Long(v + 1));
                        } else {
                            map.put(new Long(uic.getStreamId()), new Long(1));
                        }
                    }

                    if (map != null) {
                        removeObsoleteStreamIdentities(map);
                    }
                }

                // Folder counts are adjusted only in the cache, once per removed item of each
                // stored-item type. Items without a folder reference are skipped.
                Iterator i = ((WTCollection) ((KeyedEvent) obj).getEventTarget()).persistableIterator(
                        FvItem.class, true);
                while (i.hasNext()) {
                    StoredItem item = (StoredItem) i.next();
                    if (item.getFolderReference() != null) {
                        decrementFilesInFolder((ObjectIdentifier) item.getFolderReference().getKey());
                    }
                }

                Iterator ri = ((WTCollection) ((KeyedEvent) obj).getEventTarget()).persistableIterator(
                        ReplicatedItem.class, true);
                while (ri.hasNext()) {
                    StoredItem replicatedItem = (StoredItem) ri.next();
                    if (replicatedItem.getFolderReference() != null) {
                        decrementFilesInFolder((ObjectIdentifier) replicatedItem.getFolderReference().getKey());
                    }
                }

                Iterator mori = ((WTCollection) ((KeyedEvent) obj).getEventTarget()).persistableIterator(
                        MasteredOnReplicaItem.class, true);
                while (mori.hasNext()) {
                    StoredItem morItem = (StoredItem) mori.next();
                    if (morItem.getFolderReference() != null) {
                        decrementFilesInFolder((ObjectIdentifier) morItem.getFolderReference().getKey());
                    }
                }
            }
        }

        private boolean streamIdentityExist() throws WTException {
            return !EmptyTableManager.getEmptyTableManager().isTableEmpty(
                    StreamIdentity.class.getName());
        }

        private void removeObsoleteStreamIdentities(HashMap map) throws WTException {
            HashSet obsoleteStreamIds = new HashSet();
            Iterator i = map.keySet().iterator();

            long ids[] = new long[map.keySet().size()];

            for (int x = 0; x < ids.length; x++) {
                ids[x] = ((Long) i.next()).longValue();
            }

            // The inner query lists the streamId of every content row whose stream has a
            // StreamIdentity among the given ids. The outer query groups those rows by streamId
            // and counts them, so each result row is {streamId, count}.
            QuerySpec qs = new QuerySpec();
            int uc = qs.addClassList(UniquelyIdentifiedContent.class, false);
            int si = qs.addClassList(StreamIdentity.class, false);

            qs.setAdvancedQueryEnabled(true);
            qs.appendSelectAttribute("streamId", uc, false);

            qs.appendWhere(new SearchCondition(UniquelyIdentifiedContent.class, "streamId",
                    StreamIdentity.class, "streamId"), uc, si);

            qs.appendAnd();

            qs.appendWhere(new SearchCondition(StreamIdentity.class, "streamId", ids), si);

            ClassAttribute groupByClassAtt =
                    new ClassAttribute(UniquelyIdentifiedContent.class, "streamId");

            QuerySpec newQS = new QuerySpec();
            newQS.setAdvancedQueryEnabled(true);

            int subSelectIdx = newQS.appendFrom(new SubSelectExpression(qs));

            SQLFunction struc = new SQLFunction("COUNT", KeywordExpression.COLUMN_WILDCARD);

            newQS.appendGroupBy(groupByClassAtt, new int[]{subSelectIdx},
                    true);

            newQS.appendSelect(struc, false);

            logger.debug(qs.toString());
            logger.debug(newQS.toString());

            QueryResult qr = PersistenceServerHelper.manager.query(newQS);

            // With no rows there is nothing to count against, so no StreamIdentity is deleted.
            if (qr.hasMoreElements()) {
                while (qr.hasMoreElements()) {
                    // Both columns come back as BigDecimal, so they are converted through
                    // longValue rather than cast to Long.
                    Object[] vals = (Object[]) (Object[]) qr.nextElement();
                    Long streamId = new Long(((BigDecimal) vals[0]).longValue());
                    logger.debug(vals[1].getClass().getName());
                    long aggCount = ((BigDecimal) vals[1]).longValue();

                    // obsolete when all contents of the stream are being removed
                    if (((Long) map.get(streamId)).longValue() <= aggCount) {
                        obsoleteStreamIds.add(streamId);
                    }
                }
                // ids is reused here and now holds only the obsolete stream ids, not every id from
                // the event.
                ids = new long[obsoleteStreamIds.size()];
                i = obsoleteStreamIds.iterator();

                for (int x = 0; x < ids.length; x++) {
                    ids[x] = ((Long) i.next()).longValue();
                }

                QuerySpec qs2 = new QuerySpec(StreamIdentity.class);
                qs2.appendWhere(new SearchCondition(StreamIdentity.class, "streamId", ids), 0);
                QueryResult qr2 = PersistenceServerHelper.manager.query(qs2);
                if (qr2.size() > 0) {
                    WTHashSet toBeDeleted = new WTHashSet();
                    toBeDeleted.addAll(qr2);

                    PersistenceServerHelper.manager.remove(toBeDeleted);
                }
            }
        }

        private void enqueueMultObjectRevaultingOnChange(WTCollection wtc) throws WTException {
            WTArrayList contentHolders = new WTArrayList();
            Iterator iter = wtc.persistableCollection().iterator();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof ContentHolder) { // if it is a ContentHolder
                    // A content holder qualifies when it is life cycle managed or special content.
                    // Workable holders must also not be working copies. Non-Workable holders
                    // qualify only as special content, so a life cycle managed, non-Workable
                    // holder that is not special content is dropped.
                    if ((obj instanceof LifeCycleManaged) || isSpecialContent(obj)) { //if it is life cycle-managed or special content
                        if (obj instanceof Workable) {
                            if (!WorkInProgressHelper.isWorkingCopy((Workable) obj)) { //if it is not a working copy, we are interested in it
                                contentHolders.add(obj);
                            }
                        } else if (isSpecialContent(obj)) { //it is special content, and we are interested in it
                            contentHolders.add(obj);
                        }
                    }
                }
            }

            // No event is dispatched when nothing qualifies.
            if (contentHolders.size() > 0) {
                contentHolders.deflate();
                String eventKey =
                        new String("wt.fv.RevaultElemMover.multiObjectRevaultHolderContent");
                //using a convenient dummy object to form a RevaultingEvent
                RevaultingEvent set = new RevaultingEvent(new String("dummy target object"),
                        eventKey, new Serializable[]{contentHolders}, null);
                try {
                    // A veto or failure from any listener propagates, and anything other than a
                    // WTException is wrapped in one.
                    StandardFvService.this.getManagerService().dispatchVetoableEvent(set, set.getEventKey());
                } catch (Exception e) {
                    if (e instanceof WTException) {
                        throw (WTException) e;
                    } else {
                        throw new WTException(e);
                    }
                }
            }
        }
    }

    private static class FolderCacheUpdateListener implements TransactionListener {
        private ObjectIdentifier folderId;

        public FolderCacheUpdateListener(ObjectIdentifier folderId) {
            this.folderId = folderId;
        }

        public void notifyRollback() {
        }

        /**
         * The count rises only once the transaction commits, and a rollback leaves it untouched.
         * Failures are swallowed so that a commit notification never throws.
         */
        public void notifyCommit() {
            try {
                incrementFilesInFolder(folderId);
            } catch (WTException wte) {
                //ignore
            }
        }
    }

    /**
     * Each call returns a new listener bound to one folder id.
     */
    public static TransactionListener getFolderCacheListener(ObjectIdentifier folderId) {
        return new FolderCacheUpdateListener(folderId);
    }

    private static class FolderFileInfo implements Serializable {
        private ObjectIdentifier folderId;
        private int noOfFilesInFolder;
        private int modifyCount;

        FolderFileInfo(ObjectIdentifier folderId, int noOfFiles) {
            this.folderId = folderId;
            noOfFilesInFolder = noOfFiles;
            modifyCount = 0;
        }

        int getNoOfFilesInFolder() {
            return noOfFilesInFolder;
        }

        int getModifyCount() {
            return modifyCount;
        }

        /**
         * Every change, up or down, raises modifyCount. This is the value the 1000-change reload
         * threshold is checked against.
         */
        void updateFilesInFolder(int newCount) {
            noOfFilesInFolder = newCount;
            modifyCount++;
        }
    }

    private static void incrementFilesInFolder(ObjectIdentifier fId) throws WTException {
        logger.debug("incrementFilesInFolder : " + fId);

        FvFolderCache cache = getFvFolderCache();

        if (cache != null) {
            // The key "FolderFileInfo" + folder id must match in the increment, decrement, remove
            // and read methods. Otherwise the entries stop lining up.
            FolderFileInfo fileInfo = (FolderFileInfo) cache.get("FolderFileInfo" + fId);
            // A folder with no cached entry is left uncached. Its count is loaded from the
            // database on the next read instead of being adjusted here.
            if (fileInfo != null) {
                fileInfo.updateFilesInFolder(fileInfo.getNoOfFilesInFolder() + 1);
                cache.put("FolderFileInfo" + fId, fileInfo);
            }
        }
    }

    private static void decrementFilesInFolder(ObjectIdentifier fId) throws WTException {
        logger.debug("decrementFilesInFolder : " + fId);

        FvFolderCache cache = getFvFolderCache();

        if (cache != null) {
            FolderFileInfo fileInfo = (FolderFileInfo) cache.get("FolderFileInfo" + fId);
            if (fileInfo != null) {
                fileInfo.updateFilesInFolder(fileInfo.getNoOfFilesInFolder() - 1);
                cache.put("FolderFileInfo" + fId, fileInfo);
            }
        }
    }

    private static void removeFolderFileInfoFromCache(
            FileFolder folder)
            throws WTException {
        ObjectIdentifier fId = PersistenceHelper.getObjectIdentifier(folder);
        FvFolderCache cache = getFvFolderCache();

        if (cache != null) {
            logger.debug("removeFolderFileInfoFromCache: key = " + fId);
            cache.remove("FolderFileInfo" + fId);
        }
    }

    private static int getNumberFilesInFolder(FileFolder folder, boolean lookAtSubs) throws WTException {
        logger.debug("getNumberFilesInFolder: " + folder);
        FolderFileInfo folderFileInfo = null;

        ObjectIdentifier fId = PersistenceHelper.getObjectIdentifier(folder);
        FvFolderCache cache = getFvFolderCache();

        if (cache != null) {
            folderFileInfo = (FolderFileInfo) cache.get("FolderFileInfo" + fId);
        }

        // reload the count from the database when missing or modified too often
        if ((folderFileInfo == null) || (folderFileInfo.getModifyCount() >= 1000)) {
            logger.debug("getNoOfFilesInFolder: folder file count info is not in the cache");
            folderFileInfo = new FolderFileInfo(fId, getNumberFilesInFolderFromDB(folder, lookAtSubs));
            if (cache != null) {
                cache.put("FolderFileInfo" + fId, folderFileInfo);
            }
        }
        logger.debug("getNoOfFilesInFolder: count of files in folder " + folder + " = " +
                folderFileInfo.getNoOfFilesInFolder());
        return folderFileInfo.getNoOfFilesInFolder();
    }

    private void stopRevaulting() throws WTException {
        QueryResult qr = new QueryResult();
        QuerySpec qs = new QuerySpec(RevaultingSession.class);
        // The executing sessions are locked while being read, so they cannot change before they
        // are marked ABORTED. All of them are written back in one batch update.
        qs.setLock(true);
        qs.appendWhere(new SearchCondition(RevaultingSession.class,
                "instanceStatus.code", "=", "EXECUTING"));
        qr = PersistenceHelper.manager.find(qs);
        WTSet batchSet = new WTHashSet(qr.size());
        while (qr.hasMoreElements()) {
            RevaultingSession revaulting = (RevaultingSession) qr.nextElement();
            revaulting.getInstanceStatus().setCode("ABORTED");
            batchSet.add(revaulting);
        }
        PersistenceServerHelper.manager.update(batchSet);

    } // stopRevaulting

    /**
     * Wraps one policy rule with the indices of the items that depend on it, a count of its
     * parents and a moved flag.
     */
    private class FvRuleDepItem {

        public FvPolicyRule rule;
        public Vector depItems;
        public int parentCount;
        public boolean moved;

        public FvRuleDepItem(FvPolicyRule rl) {
            rule = rl;
            // Holds Integer indices only, as added by addDepItemIdx.
            depItems = new Vector(0); // vector of elements type Integer (the indices)
            parentCount = 0;
            moved = false;
        } // FvRuleDepItem

        public int getParentCount() {
            return parentCount;
        }

        public void incrementParentCount() {
            parentCount++;
        }

        public void decrementParentCount() {
            parentCount--;
        }

        public FvPolicyRule getFvPolicyRule() {
            return rule;
        }

        public Vector getDepItemsIdx() {
            return depItems;
        }

        public void addDepItemIdx(
                int i) {
            Integer index = new Integer(i);
            depItems.addElement(index);
        } // addDepItemIdx

        public void setMoved(boolean flag) {
            moved = flag;
        }

        public boolean isMoved() {
            return moved;
        }

    } // inner class FvRuleDepItem

} // class StandardFvService
