package wt.fv;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.Executor;
import org.apache.log4j.Logger;
import wt.admin.Selector;
import wt.cache.CacheManager;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fv.master.ReplicatedItem;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.AttributeRange;
import wt.query.ClassAttribute;
import wt.query.KeywordExpression;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.RMIServer;
import wt.util.WTException;

/**
 * This class encapsulates implementation of business logic for this
 * Foundation Vault Service package.
 */
public class StandardFvService extends StandardManager
        implements FvService, FvServiceSvr, Serializable {

    private static Executor pool;
    private static final Logger logger;

    static private void autoFolderCheckAndCreate(final Vault vault) {

        // The lock is taken on the calling thread, so at most one creation per vault is queued. It
        // is released in the outer finally of the worker, even when the transaction or context
        // setup fails.
        if (checkAndLockAutoFolderCreate(vault)) {
            logger.debug("checkAndLockAutoFolderCreate returned true for vault" + vault);
            MethodContext ctx = MethodContext.getContext();
            // principal and session are taken from the calling thread before handing off to the pool
            final Object currentUser = ctx.getEffectivePrincipal();
            final Object sessionContext = ctx.getSessionContext();

            Runnable r = new Runnable() {
                public void run() {

                    try {
                        logger.debug("*** Creating new auto folder for vault " + vault);
                        // The pool thread has no context of its own. This one carries the caller's
                        // principal and session and is unregistered in the finally below.
                        MethodContext newCtx = new MethodContext("", null);
                        newCtx.setEffectivePrincipal(currentUser);
                        newCtx.setSessionContext(sessionContext);
                        Transaction tx = new Transaction();
                        // Access checks are off only for the folder creation. The previous setting
                        // is restored in the finally.
                        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
                        try {
                            tx.start();
                            if (!vault.getSite().isLocalMaster())
                                addRemoteAutoFolder(vault);
                            else {
                                addLocalAutoFolder(vault);
                            }
                            tx.commit();
                            // Clearing tx after commit keeps the finally block from rolling back a
                            // committed transaction.
                            tx = null;
                            logger.debug("folder added to vault=" + vault);
                            // The cached count is raised only after a successful commit. A failed
                            // creation leaves it unchanged.
                            putValidFolderCountInCache(vault, getValidFolderCountFromCache(vault) + 1);

                        } catch (WTException e) {
                            logger.error(e.getLocalizedMessage(), e);
                        } finally {
                            if (tx != null) {
                                tx.rollback();
                            }
                            logger.debug(" *** End new auto folder for vault " + vault);
                            SessionServerHelper.manager.setAccessEnforced(enforce);
                            newCtx.unregister();
                        }
                    } finally {
                        unlockAutoFolderCreate(vault);
                        logger.debug("Auto Folder creation is unlocked for vault" + vault);
                    }
                }
            };
            pool.execute(r);
        } else {
            logger.debug("checkAndLockAutoFolderCreate returned false for vault" + vault);
        }
    }

    /**
     * Returns null when the query fails, so callers must check for null as well as for an empty
     * result. Only writable, enabled root folders of the vault are returned, ordered by seqNumber.
     */
    private static QueryResult getActiveRootFolders(Vault vault) {
        QueryResult result = null;
        try {
            QuerySpec qs = new QuerySpec(RootFolder.class);
            qs.appendWhere(new SearchCondition(
                    RootFolder.class,
                    "vaultReference.key.id",
                    "=",
                    PersistenceHelper.getObjectIdentifier(vault).getId()
            ), new int[0]);
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(RootFolder.class, "readOnly", "FALSE"), new int[0]);
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(RootFolder.class, "enabled", "TRUE"), new int[0]);
            OrderBy ordering = new OrderBy(new ClassAttribute(RootFolder.class, "seqNumber"), false);
            int classIdx = qs.getFromClause().getPosition(RootFolder.class);
            qs.appendOrderBy(ordering, new int[]{classIdx});
            result = PersistenceHelper.manager.find((StatementSpec) qs);
        } catch (WTException wte) {
            logger.error(wte.getLocalizedMessage(), wte);
        }
        return result;
    }

    /**
     * Returns the number after the last "_" in the name of the folder with the highest seqNumber,
     * so "f_12" gives 12. A name without "_" is parsed whole, and a non-numeric suffix throws
     * NumberFormatException. Returns 1 when the root folder has no folders with seqNumber of at
     * least -1.
     */
    static public int getAutoFolderNameAppend(RootFolder rootFolder) throws WTException {
        QuerySpec qs = new QuerySpec(FileFolder.class);
        qs.appendWhere(new SearchCondition(
                FileFolder.class,
                "rootFolderReference.key.id",
                "=",
                PersistenceHelper.getObjectIdentifier(rootFolder).getId()), new int[0]);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(FileFolder.class, "seqNumber", ">=", -1), new int[0]);
        OrderBy folderSorter = new OrderBy(new ClassAttribute(FileFolder.class, "seqNumber"), true);
        int folderIndex = qs.getFromClause().getPosition(FileFolder.class);
        qs.appendOrderBy(folderSorter, new int[]{folderIndex});
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        int ret = 1;
        if (qr.hasMoreElements()) {
            String name = ((FileFolder) qr.nextElement()).getName();
            name = name.substring(name.lastIndexOf("_") + 1);
            ret = new Integer(name).intValue();
        }
        return ret;
    }

    private static int getNumberFilesInFolderFromDB(FileFolder folder, boolean isSlaveThread) throws WTException {
        int nFiles = 0;
        try {
            // The master site, or a slave thread, counts StoredItem rows. A replica counts
            // ReplicatedItem rows only when LOCAL_REPLICA or DISABLEREPLCONTENTCOPY is set, and
            // otherwise reports 0.
            if (folder.getVault().getSite().isLocalMaster() || isSlaveThread) {
                QuerySpec qs = new QuerySpec();
                qs.setAdvancedQueryEnabled(true);
                int idx0 = qs.addClassList(StoredItem.class, false);
                qs.appendWhere(new SearchCondition(
                        StoredItem.class,
                        "folderReference.key.id",
                        "=",
                        PersistenceHelper.getObjectIdentifier(folder).getId()), idx0, -1);
                qs.appendSelect(SQLFunction.newSQLFunction("COUNT", KeywordExpression.COLUMN_WILDCARD), false);
                logger.debug(qs.toString());

                QueryResult qr = PersistenceServerHelper.manager.query(qs);
                while (qr.hasMoreElements()) {
                    // The database returns COUNT as a BigDecimal.
                    nFiles += ((BigDecimal) ((Object[]) qr.nextElement())[0]).intValue();
                }
            } else {
                if (FvProperties.LOCAL_REPLICA || FvProperties.DISABLEREPLCONTENTCOPY) {
                    QuerySpec qs = new QuerySpec();
                    qs.setAdvancedQueryEnabled(true);
                    int idx0 = qs.addClassList(ReplicatedItem.class, false);
                    qs.appendWhere(new SearchCondition(ReplicatedItem.class, "folderReference.key.id", "=", PersistenceHelper.getObjectIdentifier(folder).getId()), idx0, -1);
                    qs.appendSelect(SQLFunction.newSQLFunction("COUNT", KeywordExpression.COLUMN_WILDCARD), false);
                    logger.debug(qs.toString());

                    QueryResult qr = PersistenceServerHelper.manager.query(qs);
                    if (qr.size() > 0) {
                        nFiles = ((BigDecimal) ((Object[]) qr.nextElement())[0]).intValue();
                    }
                }
            }
            logger.debug("getNumberFilesInFolderFromDB: Found " + nFiles + " files in active folder with id" + PersistenceHelper.getObjectIdentifier(folder).getId());
        } catch (WTException wte) {
            logger.error(wte.getLocalizedMessage(), wte);
        }
        return nFiles;
    }

    /**
     * Returns the highest seqNumber plus one, so 4 gives 5. Returns -1 when the root folder has no
     * folders.
     */
    private static int getAutoFolderSeqNo(RootFolder rootFolder) throws WTException {
        QueryResult result = null;
        FileFolder fileFolder = null;
        int seqNo = -1;
        try {
            QuerySpec qs = new QuerySpec(FileFolder.class);
            qs.appendWhere(new SearchCondition(
                    FileFolder.class,
                    "rootFolderReference.key.id",
                    "=",
                    PersistenceHelper.getObjectIdentifier(rootFolder).getId()), new int[0]);
            OrderBy ordering = new OrderBy(new ClassAttribute(FileFolder.class, "seqNumber"), true);
            int classIdx = qs.getFromClause().getPosition(FileFolder.class);
            qs.appendOrderBy(ordering, new int[]{classIdx});
            result = PersistenceHelper.manager.find((StatementSpec) qs);
            if (result.hasMoreElements()) {
                fileFolder = (FileFolder) result.nextElement();
                seqNo = fileFolder.getSeqNumber() + 1;
            }
            return seqNo;
        } catch (QueryException qe) {
            throw new WTException(qe);
        } catch (WTException e) {
            throw new WTException(e);
        }
    }

    private static boolean hasActiveFolders(Vault vault) {
        boolean retval = false;
        try {
            FileFolder folder = getActiveFolder(vault);
            if (folder != null) {
                retval = true;
            }
        } catch (FvFileCanNotBeStored fvf) {
            retval = false;
        }
        return retval;
    }

    public static FvHost getMyFvHost() throws WTException {
        HostCache hostCache = null;
        FvHost myFvHost = null;
        FvHost[] cacheHostArray = null;
        boolean localSiteExists = false;
        try {
            hostCache = getHostCache();
            logger.debug("In getMyFvHost");
            logger.debug(" hostCache = " + hostCache);
            cacheHostArray = (FvHost[]) hostCache.get("FvHostCacheKey");
            logger.debug(" cacheHostArray = " + cacheHostArray);
            // The host array is loaded into the cache on first use. Null is returned only when no
            // local site exists yet.
            if (cacheHostArray == null) {
                logger.debug(" cacheHostArray == null");
                localSiteExists = putHostArrayToHostCache();
                logger.debug(" localSiteExists = " + localSiteExists);
                if (!localSiteExists) {
                    logger.debug(" Returning null from getMyFvHost");
                    return null;
                }
                cacheHostArray = (FvHost[]) hostCache.get("FvHostCacheKey");
                logger.debug("Again collecting cacheHostArray =  " + cacheHostArray);
                if (cacheHostArray == null) {
                    throw new FvException("wt.fv.fvResource", "12", null);
                }
            }
            logger.debug(" cacheHostArray.length " + cacheHostArray.length);
            for (int i = 0; i < cacheHostArray.length; i++) {
                logger.debug("getMyFvHost: numOfHosts = " + cacheHostArray.length);
                FvHost a_host = cacheHostArray[i];
                logger.debug(" FvHost a_host =  " + a_host);
                logger.debug("Checking Host " + a_host.getHostName());
                try {
                    // The cluster default node is never chosen. Among the others, the first whose
                    // host name resolves to this machine wins.
                    if (!FvClusterServerHelper.isDefaultNode(a_host) && RMIServer.isLocalHost(a_host.getHostName())) {
                        myFvHost = a_host;
                        logger.debug("Found FvHost: " + myFvHost);
                        return myFvHost;
                    }
                } catch (UnknownHostException uhe) {
                    logger.error("Cannot resolve host " + a_host.getHostName(), uhe);
                }
            }
            logger.warn(" no local host found in DB ");
            // FvException is thrown when the cached hosts contain none for this machine.
            throw new FvException("wt.fv.fvResource", "12", null);

        } catch (IOException ioe) {
            logger.error("Error while connecting to hosts", ioe);
            throw new FvException("wt.fv.fvResource", "12", null);
        }
    }

    /**
     * Returns the local mount object that exists between the folder
     * and the current host.
     *
     * @param folder the folder object for which local mount is to be found
     * @return FvMount local mount object
     */
    public static FvMount getLocalMount(FileFolder folder) throws WTException {
        FvHost myhost = getMyFvHost();
        FvMount mount = getFvMountFromCache(folder, myhost);
        logger.debug("Found FvMount " + mount);
        return mount;
    }

    /**
     * Builds a fresh Selector for each policy rule of the same owner, copying its owner, type and
     * state.
     */
    private Selector[] getSelectors(Selector selector) throws WTException {
        QuerySpec qs = new QuerySpec(FvPolicyRule.class);
        qs.appendWhere(new SearchCondition(FvPolicyRule.class, "selector.ownerRef.key", "=", (ObjectIdentifier) selector.getOwnerRef().getKey()));
        Enumeration enumeration = PersistenceServerHelper.manager.query(qs);
        Vector vtr = new Vector();
        Selector sel;
        while (enumeration.hasMoreElements()) {
            FvPolicyRule policyRule = (FvPolicyRule) enumeration.nextElement();
            sel = Selector.newSelector();
            sel.setOwnerRef(policyRule.getSelector().getOwnerRef());
            sel.setTypeId(policyRule.getSelector().getTypeId());
            sel.setStateName(policyRule.getSelector().getStateName());
            vtr.addElement(sel);
        }
        Selector[] selectors = new Selector[vtr.size()];
        vtr.copyInto(selectors);

        return selectors;
    }

    private FvVault getVaultFromDB(Selector in_selector, Selector[] selectors) {
        FvVault vault = null;
        Selector iselector = null;
        try {
            // A copy is used so that changing its state and type does not alter the caller's
            // selector.
            iselector = Selector.newSelector();
            iselector.setOwnerRef(in_selector.getOwnerRef());
            iselector.setTypeId(in_selector.getTypeId());
            iselector.setStateName(in_selector.getStateName());
        } catch (WTException wte) {
            return vault;
        }
        boolean matcher = false;
        FvPolicyRule policyRule = null;

        // walk up the class hierarchy until a writable vault is found or the top class is reached
        while (true) {
            for (int i = 0; i < selectors.length; i++) {
                if (iselector.getTypeId().equals(selectors[i].getTypeId())
                        && iselector.getStateName().equals(selectors[i].getStateName())) {
                    try {
                        policyRule = getPolicyRule(iselector);
                    } catch (WTException wte) {
                        return null;
                    }
                    vault = (FvVault) policyRule.getVaultReference().getObject();
                    if (vault.isWriteEnabled()) {
                        matcher = true;
                        break;
                    }
                }
            }
            if (matcher) {
                break;
            }
            iselector.setStateName("ALL");
            for (int j = 0; j < selectors.length; j++) {
                if (iselector.getTypeId().equals(selectors[j].getTypeId())
                        && iselector.getStateName().equals(selectors[j].getStateName())) {
                    try {
                        policyRule = getPolicyRule(iselector);
                    } catch (WTException wte) {
                        return null;
                    }
                    vault = (FvVault) policyRule.getVaultReference().getObject();
                    if (vault.isWriteEnabled()) {
                        matcher = true;
                        break;
                    }
                }
            }
            if (matcher) {
                break;
            }
            // The walk stops at TOP_CLASS, or when there is no parent business class. In that case
            // the result is null.
            if (iselector.getTypeId().equals(Selector.TOP_CLASS)) {
                break;
            }
            try {
                ClassInfo classInfo = WTIntrospector.getClassInfo(iselector.getTypeId());
                ClassInfo superClassInfo = classInfo.getParentClassInfo();
                Class supclass = superClassInfo.getBusinessClass();
                if (supclass == null) {
                    break;
                }
                Class clazz = supclass;
                classInfo = WTIntrospector.getClassInfo(clazz);
                supclass = classInfo.getBusinessClass();
                iselector.setTypeId(supclass.getName());
                // The parent class is first tried with the caller's original state before falling
                // back to "ALL".
                iselector.setStateName(in_selector.getStateName());
            } catch (WTIntrospectionException wte1) {
            }
        }

        if (!matcher) {
            vault = null;
        }
        return vault;
    }

    /**
     * Checks for existence of lock files (the regular way)
     * in a file folder.
     *
     * @param baseRef the folder to check
     * @return true if lock file(s) exist in the folder
     * @throws WTException if looking up the local mount fails
     */
    static boolean lockFilesExist(FvFolder baseRef) throws WTException {
        FilenameFilter oFilter = null;
        FvMount oMount;
        try {
            oMount = getLocalMount((FileFolder) baseRef);
        } catch (FvException fe) {
            oMount = null;
        }
        if (oMount == null)
            return false;
        File checkDir = new File(oMount.getPath());
        // A mount path that is not a directory on this host also counts as having no lock files.
        if (!checkDir.isDirectory())
            return false;

        // The filter accepts only the first ".lock" name it sees, so the listing holds at most one
        // entry. Only its presence matters.
        oFilter = new FilenameFilter() {
            boolean alreadyFound = false;

            public boolean accept(File dir, String name) {
                if (!alreadyFound)
                    return (alreadyFound = name.endsWith(".lock"));
                return false;
            }
        };
        String[] lockFiles = checkDir.list(oFilter);
        return lockFiles.length > 0;
    }

    private DeletedFilesStatistics cleanUpFolder(File dir, FileFolder folder) throws WTException {
        logger.trace("Entered cleanUpFolder(dir, folder) method");
        final DeletedFilesStatistics dfs = new DeletedFilesStatistics();
        final File dummyFile = new File(FvProperties.CLEANUP_TEMP_DIR, "CLUPLST");
        FilenameFilter longFileFilter = null;
        File tempFile = null;
        try {
            final DataOutputStream listOut = new DataOutputStream(new FileOutputStream(dummyFile));

            longFileFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // File names are hexadecimal item numbers, so "1a" gives 26. Names that are
                    // not hex give -1 and are left out of the listing.
                    long value = checkFileName(name);
                    if (value >= 0) {
                        try {
                            listOut.writeLong(value);
                        } catch (IOException ioe) {
                            logger.trace("cleanUpFolder: caught IOException creating dir listing");
                            // aborts the listing; reported as a WTException below
                            int x = 1 / 0;
                        }
                    }
                    // Always rejecting keeps dir.list from building a name array for a large
                    // folder. The numbers go to the list file instead.
                    return false;
                }
            };
            try {
                dir.list(longFileFilter);
            } catch (ArithmeticException e) {
                throw new WTException("wt.fv.fvResource", "18", null);
            } finally {
                // The stream is closed before sorting so every written long is flushed to the
                // file.
                listOut.close();
            }
            logger.trace("Finished creating a directory listing");
            tempFile = FileSort.sortFile(dummyFile);
            logger.trace("Finished sorting the directory listing");
            try (FileInputStream fis = new FileInputStream(tempFile);
                 DataInputStream dis = new DataInputStream(fis)) {
                Vector fileList = new Vector(FvProperties.CLEANUP_BUF_SIZE);
                long fileNumber = 0;
                boolean eof = false;
                int bufSize = FvProperties.CLEANUP_BUF_SIZE;
                // The file is read in batches of CLEANUP_BUF_SIZE numbers. End of file shows up as
                // the IOException from readLong, which ends the current batch and the loop.
                while (!eof) {
                    for (int i = 0; i < bufSize; i++) {
                        try {
                            fileNumber = dis.readLong();
                        } catch (IOException ioe) {
                            eof = true;
                            break;
                        }
                        fileList.addElement(new Long(fileNumber));
                    }
                    logger.trace("Finished creating the vector of file numbers");
                    dfs.updateStatistics(cleanUpFilesInFolder(dir, fileList, folder));
                    logger.trace("Finished updating the statistics");
                    fileList.removeAllElements();
                }
            }
            logger.trace("Successfully closed DataInputStream");
        } catch (WTException wte) {
            logger.debug(wte.getMessage(), wte);
            // Any failure during cleanup is reported under the same resource key, with the cause
            // attached.
            throw new WTException(wte, "wt.fv.fvResource", "18", null);
        } catch (IOException ioe) {
            throw new WTException(ioe, "wt.fv.fvResource", "18", null);
        } finally {
            // Only the sorted file is removed here. The unsorted listing keeps its fixed name and
            // is overwritten by the next run.
            if (tempFile != null)
                tempFile.delete();
        }
        return dfs;
    }

    private DeletedFilesStatistics cleanUpFilesInFolder(File dir, Vector fileList, FileFolder folder) throws WTException {
        logger.trace("Entered cleanUpFilesInFolder method");
        final DeletedFilesStatistics dfs = new DeletedFilesStatistics();
        Enumeration filesEnum = fileList.elements();
        // An empty batch, such as the last pass after an exact multiple of the buffer size, runs
        // no query and returns empty statistics.
        if (filesEnum.hasMoreElements()) {
            // The range bounds are the first and last list entries, and the walk below is a merge
            // of two ascending sequences. So fileList must be sorted ascending, and the items are
            // ordered the same way.
            QuerySpec query = new QuerySpec(FvItem.class);
            query.appendWhere(new SearchCondition(FvItem.class, "folderReference.key.id", "=",
                    PersistenceHelper.getObjectIdentifier(folder).getId()));
            query.appendAnd();
            query.appendWhere(new SearchCondition(FvItem.class, "uniqueSequenceNumber", true,
                    (new AttributeRange(((Long) fileList.firstElement()).longValue(), ((Long) fileList.lastElement()).longValue()))));
            query.appendOrderBy(new OrderBy(new ClassAttribute(FvItem.class, "uniqueSequenceNumber"), false),
                    query.getFromClause().getPosition(FvItem.class));
            QueryResult qResult = PersistenceHelper.manager.find(query);
            logger.trace("Finished executing query");
            long currentFileNumber = 0;
            long nextFileNumber = -1;
            while (filesEnum.hasMoreElements()) {
                currentFileNumber = ((Long) filesEnum.nextElement()).longValue();
                // Items are advanced until one reaches the current file number. Any item skipped
                // on the way has no file in the directory.
                while (qResult.hasMoreElements() && (nextFileNumber < currentFileNumber)) {
                    nextFileNumber = ((FvItem) qResult.nextElement()).getUniqueSequenceNumber();
                    if (nextFileNumber < currentFileNumber)
                        logger.debug("Possibly corrupted DB: item #" + nextFileNumber + " has no file in " + dir.getPath());
                }
                // A file is deleted when no item has its number: either it falls below the next
                // item number, or it is above the last item once the results run out. For example,
                // files 3, 5 and 9 with items 3 and 9 delete only 5. With no items at all,
                // nextFileNumber stays -1 and every file in the batch is deleted.
                if (currentFileNumber < nextFileNumber
                        || (currentFileNumber > nextFileNumber && !qResult.hasMoreElements())) {
                    if (deleteFile(dir.getPath(), StoredItem.buildFileName(currentFileNumber))) {
                        dfs.updateDeletedNum();
                    } else {
                        dfs.updateUndeletedNum();
                    }
                }
            }
        }
        return dfs;
    }

    private long checkFileName(String fileName) {
        try {
            return Long.parseLong(fileName, 16);
        } catch (NumberFormatException nfe) {
            logger.debug("File name of unknown format: not an FvItem:" + fileName);
        }
        return -1;
    }

    public static class HostCache extends CacheManager {
        public HostCache() throws RemoteException {
            super();
        }
    }
}
