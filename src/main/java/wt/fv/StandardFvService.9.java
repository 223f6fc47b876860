package wt.fv;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.collections.WTHashSet;
import wt.fv.master.ReplicaVault;
import wt.fv.master.StandardMasterService;
import wt.intersvrcom.Site;
import wt.pds.StatementSpec;
import wt.pom.DatastoreException;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.xml.XMLMechanismException;
import wt.util.xml.io.DOMDocumentWriter;
import wt.util.xml.io.XMLIOException;
import wt.xml.DOMDocumentGenerator;
import wt.xml.io.DOMTreeEncoder;

public class StandardFvService extends StandardManager implements FvService, FvServiceSvr, Serializable {
    private static final Long MY_LOCK;
    private static final Logger logger;
    private static final Object object;

    public String unsetOldDefaultTargetForSite(Site site) throws WTException {
        String vaultName = "";
        Object object = null;

        try {
            QuerySpec qs = new QuerySpec();
            qs.setAdvancedQueryEnabled(true);

            long refId = PersistenceHelper.getObjectIdentifier(site).getId();

            int classIndex1 = qs.addClassList(ReplicaVault.class, true);

            int[] classFrom1 = new int[] {classIndex1};

            qs.appendWhere(new SearchCondition(ReplicaVault.class, "defaultTargetForSystemObjects", "TRUE"), classFrom1);

            qs.appendAnd();
            qs.appendWhere(new SearchCondition(ReplicaVault.class, "siteReference.key.id", "=", refId));

            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            if (qr.hasMoreElements()) {

                // Only the first matching vault is cleared, and an empty name is returned when
                // none matches. A veto on the setter is logged and the vault is still saved.
                ReplicaVault vault = (ReplicaVault) ((Object[]) qr.nextElement())[0];
                vaultName = vault.getName();
                try {
                    vault.setDefaultTargetForSystemObjects(false);
                } catch (WTPropertyVetoException e) {
                    logger.error("", e);
                }
                PersistenceHelper.manager.save(vault);
            }
        } catch (QueryException exc) {
            throw new WTException(exc);
        }

        return vaultName;
    }

    public ReplicaVault getDefaultTargetForSite(Site site) throws WTException {
        // A null site is logged and gives null rather than an exception.
        if (site == null) {
            logger.error("Wrong argument of the method getDefaultTargetVault: site = <" + site);
            return null;
        }
        ReplicaVault vault = null;

        long refId = PersistenceHelper.getObjectIdentifier(site).getId();
        VaultCache vaultCache = getVaultCache();
        // The cache is keyed by the site's object id and is consulted before the database.
        vault = vaultCache.getDefaultTargetForSite(refId);
        if (vault != null) {
            return vault;
        }
        // restoring from database
        try {
            QuerySpec qs = new QuerySpec();
            qs.setAdvancedQueryEnabled(true);

            int classIndex1 = qs.addClassList(ReplicaVault.class, true);

            int[] classFrom1 = new int[] {classIndex1};

            qs.appendWhere(new SearchCondition(ReplicaVault.class, "defaultTargetForSystemObjects", "TRUE"), classFrom1);

            qs.appendAnd();
            qs.appendWhere(new SearchCondition(ReplicaVault.class, "siteReference.key.id", "=", refId), classFrom1);

            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            if (qr.hasMoreElements()) {

                vault = (ReplicaVault) ((Object[]) qr.nextElement())[0];
                // A null result is never cached, so a site without a default target queries the
                // database on every call.
                vaultCache.putDefaultTargetForSite(refId, vault);

                // With several default vaults for one site, the first row is kept and cached, and
                // the others are only reported.
                if (qr.hasMoreElements()) {
                    logger.error("getDefaultTargetForSite: The Site [" + site + "] can't have more then one Default target vault.");
                }
            }
        } catch (QueryException exc) {
            throw new WTException(exc);
        }

        return vault;
    }

    public String unsetOldDefaultSysTarget() throws WTException {
        String vaultName = "";
        Object object = null;

        try {
            QuerySpec qs = new QuerySpec();
            qs.setAdvancedQueryEnabled(true);

            int classIndex1 = qs.addClassList(FvVault.class, true);

            int[] classFrom1 = new int[] {classIndex1};

            qs.appendWhere(new SearchCondition(FvVault.class, "defaultTargetForSystemObjects", "TRUE"), classFrom1);

            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            if (qr.hasMoreElements()) {

                // Considers every FvVault and clears only the first flagged one. It returns an
                // empty string when there is none.
                FvVault vault = (FvVault) ((Object[]) qr.nextElement())[0];
                vaultName = vault.getName();
                try {
                    vault.setDefaultTargetForSystemObjects(false);
                } catch (WTPropertyVetoException e) {
                    logger.error("", e);
                }
                PersistenceHelper.manager.save(vault);
            }
        } catch (QueryException exc) {
            throw new WTException(exc);
        }

        return vaultName;
    }

    public FvVault getDefaultSysTarget() throws WTException {
        FvVault vault = null;

        VaultCache vaultCache = getVaultCache();
        vault = vaultCache.getDefaultSystemTarget();
        if (vault != null) {
            return vault;
        }
        // restoring from database
        try {
            QuerySpec qs = new QuerySpec();
            qs.setAdvancedQueryEnabled(true);

            int classIndex1 = qs.addClassList(FvVault.class, true);

            int[] classFrom1 = new int[] {classIndex1};

            qs.appendWhere(new SearchCondition(FvVault.class, "defaultTargetForSystemObjects", "TRUE"), classFrom1);

            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            if (qr.hasMoreElements()) {

                vault = (FvVault) ((Object[]) qr.nextElement())[0];
                // Only a found vault is cached. When none exists, the result is null and the next
                // call queries again.
                vaultCache.putDefaultSystemTarget(vault);
            }
        } catch (QueryException exc) {
            throw new WTException(exc);
        }

        return vault;
    }

    public void addRecordedObjectHistory(Recordable obj, ChangeOperation operation, String comments) throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace(" --- In addRecordedObjectHistory -- Object : " + obj.getClass().getName() + " Operation : " + (operation != null? operation.toString() : "null") );
        }

        Recordable originalObject = obj;

        // operation is dereferenced here, so it must be non-null. For MODIFY, the object is
        // resolved again from its persisted identifier, and the result is compared with obj below.
        if (operation.equals(ChangeOperation.MODIFY)) {

            ReferenceFactory factory = new ReferenceFactory();
            String ref = PersistenceHelper.getObjectIdentifier(obj).toString();

            originalObject = (Recordable) factory.getReference(ref).getObject();
        }

        RecordedObjectHistory recHist = RecordedObjectHistory.newRecordedObjectHistory();
        try {
            if (comments == null) {
                // When no comments are given, the text of all current thread stack traces is
                // stored in their place.
                recHist.setComments(Thread.getAllStackTraces().toString());
            } else {
                recHist.setComments(comments);
            }
            recHist.setOperation(operation);
            recHist.setRecordedObject(obj);
            recHist.setInstance(getXML(obj));
            // The parent record is saved first, because each RecordedHistory row below refers to
            // it.
            recHist = (RecordedObjectHistory) PersistenceHelper.manager.save(recHist);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }

        if (operation.equals(ChangeOperation.MODIFY)) {

            Hashtable map = getChangedattributes(obj, originalObject);
            WTHashSet container = new WTHashSet();
            Enumeration changedAttributes = map.keys();
            while (changedAttributes.hasMoreElements()) {
                String attributeName = (String) changedAttributes.nextElement();
                // A Hashtable holds no null values, so previousValue is always non-null here.
                Object previousValue = map.get(attributeName);

                RecordedHistory history = RecordedHistory.newRecordedHistory();
                try {
                    history.setRecordedObject(obj);
                    history.setRecordHistoty(recHist);
                    history.setChangedAttribute(attributeName);
                    history.setPreviousState(previousValue.toString());
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                container.add(history);
            }
            // All changed-attribute rows go in one batch insert. With no changed attributes the
            // container is empty.
            PersistenceServerHelper.manager.insert(container);
        }
    }

    public Enumeration getAllFoldersForRootFolder(RootFolder root) throws WTException {
        QueryResult qr = new QueryResult();
        // A root folder that is not persistent yields an empty QueryResult.
        if (PersistenceHelper.isPersistent(root)) {
            qr = PersistenceHelper.manager.navigate(root, "fileFolder", RootFolderFileFolderLink.class);
        }
        return qr;
    }

    private static String getXML(Persistable obj) throws WTException {
        try {
            StringWriter sw = new StringWriter();
            DOMDocumentWriter xdw = new DOMDocumentWriter(sw);
            DOMDocumentGenerator domDocumentGenerator = DOMDocumentGenerator.newDOMDocumentGenerator("wt.xml.WTIntrospectorToDOMDocumentGenerator");

            Document doc = domDocumentGenerator.createDOMDocument();
            org.w3c.dom.Node tree = null;
            DOMTreeEncoder enc = new DOMTreeEncoder(doc, obj);
            obj.writeExternal(enc);
            tree = enc.getTree();

            if (tree == null) {
                System.err.println("DOMTreeEncoding == null");
            }

            xdw.write((Element) tree);
            // Flushed before reading the StringWriter so that all written output is included in
            // the returned string.
            xdw.flush();
            String xmlstring = sw.toString();
            xdw.close();
            return xmlstring;
        } catch (XMLIOException e) {
            throw new WTException(e);
        } catch (XMLMechanismException e) {
            throw new WTException(e);
        } catch (IOException e) {
            throw new WTException(e);
        } catch (SQLException e) {
            throw new WTException(e);
        } catch (DatastoreException e) {
            throw new WTException(e);
        }
    }

    protected static FileFolder getActiveFolderFromCache(final Vault vault) {
        return getActiveFolderCache().getActiveFolder(vault);
    }

    protected static Vault getVaultFromCache(final FileFolder fileFolder) {
        return getActiveFolderCache().getVault(fileFolder);
    }

    protected static void putActiveFolderInCache(final Vault vault, final FileFolder fileFolder) {
        getActiveFolderCache().putActiveFolder(vault, fileFolder);
    }

    protected static void removeActiveFolderFromCache(final FileFolder fileFolder) {
        getActiveFolderCache().removeActiveFolder(fileFolder);
    }

    protected static void removeActiveFolderFromCache(final Vault vault) {
        getActiveFolderCache().removeActiveFolder(vault);
    }

    protected static int getValidFolderCountFromCache(final Vault vault) {
        // Counts and lock markers share the active folder cache. They are kept apart by the
        // "VaultActiveFolderCount" and "AutoFolderLock" key prefixes added to the vault's string
        // form.
        Integer count = (Integer) getActiveFolderCache().get("VaultActiveFolderCount" + vault);
        return count != null? count.intValue(): -1;
    }

    protected static void putValidFolderCountInCache(final Vault vault, final int count) {
        getActiveFolderCache().put("VaultActiveFolderCount" + vault, new Integer(count));
    }


    /**
     * Acts as a per-vault try-lock kept in the shared active folder cache. It returns true only
     * when no "AutoFolderLock" entry existed for the vault and the entry read back after the put
     * is MY_LOCK. Any other value already in place makes it return false. The entry is cleared
     * only by unlockAutoFolderCreate.
     */
    private static boolean checkAndLockAutoFolderCreate(Vault vault) {

        ActiveFolderCache afCache = getActiveFolderCache();
        if (afCache.get("AutoFolderLock" + vault) == null) {
            afCache.put("AutoFolderLock" + vault, MY_LOCK);

            if (MY_LOCK.equals(afCache.get("AutoFolderLock" + vault))) {
                return true;
            }
        }
        return false;
    }

    private static void unlockAutoFolderCreate(Vault vault) {
        getActiveFolderCache().remove("AutoFolderLock" + vault);
    }

    public static FileFolder getActiveFolder(Vault vault) throws FvFileCanNotBeStored {
        return getActiveFolder(vault, false);
    }

    public static FileFolder getActiveFolder(Vault vault, boolean checkValidMountPresent) throws FvFileCanNotBeStored {

        FileFolder folder = (FileFolder) findAndGetActiveFolder(vault, checkValidMountPresent);
        if (folder == null) {
            // No active folder on a vault without auto-create marks the vault read-only. Errors
            // from that step are logged and not rethrown.
            if (! vault.isAutoFolderCreate()){
                try {
                    markVaultReadOnlyAndNotify(vault);
                } catch(Exception e) {
                    logger.error("Exception occured while marking vault read only");
                }
            }
        }
        return folder;
    }

    public static FileFolder findAndGetActiveFolder(Vault vault) throws FvFileCanNotBeStored {
        return findAndGetActiveFolder(vault, false);
    }

    public static FileFolder findAndGetActiveFolder(Vault vault, boolean checkValidMountPresent) throws FvFileCanNotBeStored {
        FileFolder folder = null;

        folder = getActiveFolderFromCache(vault);
        if (folder != null) {
            // A cached folder is checked against the file threshold again on each call. Once it is
            // at or over the limit, the lookup falls through to the database. If the count fails,
            // the error is logged and the cached folder is kept.
            if (FvProperties.USE_FV_FILES_TRESHOLD) {
                // check number of files in the folder
                try {
                    if (getNumberFilesInFolder(folder, checkValidMountPresent) >= FvProperties.FV_FILES_TRESHOLD) {
                        folder = null;
                    }
                } catch (WTException e) {
                    logger.error(e.getLocalizedMessage(), e);
                }
            }
        }

        if (folder == null) {
            folder = getActiveFolderFromDatabase(vault, checkValidMountPresent);
            if (folder != null) {
                putActiveFolderInCache(vault, folder);
            }
        }
        logger.debug("Is Vault"+vault+"auto folder create enabled" + vault.isAutoFolderCreate());
        logger.debug("Current folder count for vault"+vault+"is" + getValidFolderCountFromCache(vault));
        // The count is -1 when nothing is cached, so a vault with no cached count also triggers
        // the auto-create check. So does a vault with one or no usable folders.
        if( (vault.isAutoFolderCreate()) && (getValidFolderCountFromCache(vault) <= 1) ){
            autoFolderCheckAndCreate(vault);
        }
         
        return folder;
    }

    public static boolean shouldMarkVaultReadOnly(Vault vault) throws FvFileCanNotBeStored {
        boolean result = false;
        if(vault.isWriteEnabled()) { 
            // Only write-enabled vaults qualify. An auto-create vault qualifies when it has no
            // active root folders, and any other vault when no active folder is found.
            if (vault.isAutoFolderCreate()){

                QueryResult folderResult = getActiveRootFolders(vault);
                if( folderResult.size() <= 0 )
                    result = true;
            } else {
                FileFolder activeFolder = findAndGetActiveFolder(vault);
                if (activeFolder == null)
                    result = true;
            }
        }
        return result;
    }

    public static void markVaultReadOnlyAndNotify(Vault vault) throws WTException {

        Transaction tx = null;
        if (vault.isWriteEnabled()) {
            try {
                tx = new Transaction();
                tx.start();
                vault = (Vault) PersistenceHelper.manager.lockAndRefresh(vault);
                // Write access is checked again after lockAndRefresh, because the state read
                // before the lock may be stale. The vault is saved whether or not the flag
                // changed.
                if (vault.isWriteEnabled()) {

                    vault.setReadOnly(true);

                }
                PersistenceHelper.manager.save(vault);
                tx.commit();
                tx = null;
            } catch (Exception fve) {
                logger.error("Error occured while saving vault status", fve);
            } finally {
                if (tx != null)
                    tx.rollback();

                // trigger the changes
                StandardFvService me = (StandardFvService) ManagerServiceFactory.getDefault().getManager(StandardFvService.class);
                try {
                    me.onSaveFailure(vault);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            }
        }
        return;
    }

    private static FileFolder getActiveFolderFromDatabase(Vault vault, boolean checkValidMountPresent) throws FvFileCanNotBeStored {

        QueryResult result = null;

        ObjectReference keepFolderReference = null;
        int folderCount = 0;
        FileFolder fileFolder = null;
        try {
            QuerySpec qs = new QuerySpec();
            int fileIndex = qs.addClassList(FileFolder.class, true);

            int[] order = new int[] {fileIndex, -1};

            qs.appendWhere(new SearchCondition(FileFolder.class, "vaultReference.key.id", "=", PersistenceHelper.getObjectIdentifier(vault).getId()), order);

            qs.appendAnd();
            qs.appendWhere(new SearchCondition(FileFolder.class, "enabled", "TRUE"), order);

            qs.appendAnd();
            qs.appendWhere(new SearchCondition(FileFolder.class, "readOnly", "FALSE"), order);

            if (vault.isAutoFolderCreate()){
                int rootFolderIndex = qs.addClassList(RootFolder.class, false);
                qs.appendAnd();

                qs.appendWhere(new SearchCondition(FileFolder.class, "rootFolderReference.key.id", RootFolder.class, "thePersistInfo.theObjectIdentifier.id"), new int[] {fileIndex, rootFolderIndex});

                qs.appendAnd();
                qs.appendWhere(new SearchCondition(RootFolder.class, "enabled", "TRUE"), new int[] {rootFolderIndex, -1});

                qs.appendAnd();
                qs.appendWhere(new SearchCondition(RootFolder.class, "readOnly", "FALSE"), new int[] {rootFolderIndex, -1});

                // Sorting by the root folder's seqNumber first keeps the folders of one root
                // folder in consecutive rows. The counting loop below depends on that, because it
                // stops at the first row whose root folder differs.
                qs.appendOrderBy(new OrderBy(new ClassAttribute(RootFolder.class, "seqNumber"), false), new int[] {qs.getFromClause().getPosition(RootFolder.class)});
            }
            qs.appendOrderBy(new OrderBy(new ClassAttribute(FileFolder.class, "seqNumber"), false), new int[] {qs.getFromClause().getPosition(FileFolder.class)});

            if (logger.isDebugEnabled()) {
                logger.debug("qsf =" + qs);
            }

            result = PersistenceHelper.manager.find((StatementSpec) qs);

            while (result.hasMoreElements()) {
                Persistable[] resultArray = (Persistable[]) result.nextElement();
                FileFolder folder = (FileFolder) resultArray[0];

                logger.debug("value of use_fv_files_threshold property is" + FvProperties.USE_FV_FILES_TRESHOLD);
                logger.debug("Actual number of files in folder" + folder + "are =" + getNumberFilesInFolder(folder, checkValidMountPresent));
                logger.debug("Threshold value is =" + FvProperties.FV_FILES_TRESHOLD);
                // If threshold property is set and the folder is full, make it read-only
                if ((FvProperties.USE_FV_FILES_TRESHOLD) && (getNumberFilesInFolder(folder, checkValidMountPresent) >= FvProperties.FV_FILES_TRESHOLD)) {
                    SessionContext ctx = null;
                    Transaction tx = null;
                    try {
                        // Runs in a fresh session context as administrator. The finally block
                        // reinstates the context held in ctx.
                        ctx = SessionContext.newContext();
                        tx = new Transaction();
                        synchronized (object) {
                            SessionHelper.manager.setAdministrator();
                            tx.start();
                            // The folder is locked and restored inside the transaction before the
                            // flag is set. This way the save applies to its current stored state
                            // rather than the row read by the query.
                            PersistenceServerHelper.manager.lock(folder, FvProperties.REVAULTING_LOCK_TIME, 1);
                            folder = (FileFolder) PersistenceServerHelper.manager.restore(folder);
                            folder.setReadOnly(true);
                            final Transaction thisTransaction = tx;
                            // The listener is registered while this transaction is open and
                            // carries the folder that was just marked read-only.
                            Transaction.addTransactionListener(new StandardMasterService.ReplicaOverflowListener(folder));
                            PersistenceHelper.manager.save(folder);
                            logger.debug("Folder [" + folder.getName() + "] exeeded file limit.  Setting it as read-only");
                            tx.commit();
                            tx = null;
                        }
                    } finally {
                        if (tx != null) {
                            tx.rollback();
                        }
                        if (ctx != null) {
                            SessionContext.setContext(ctx);
                        }
                    }
                } else {
                    if (!vault.isAutoFolderCreate()){

                        // In manual mode the first folder whose mounts are all valid is returned,
                        // following the sort order.
                        if (! isAnyMountNotValid(folder)){

                            logger.debug("Found Active FvFolder " + folder);
                            fileFolder = folder;
                            break;
                        }
                        else{

                            logger.warn("One or more mounts for the folder " + folder.getName() + " are either not validated or validated to be not valid.");
                        }
                    }
                    else {

                        // A true value means at least one mount is not validated or not valid, and
                        // the folder is skipped.
                        boolean isExistValidMountForFolder = isAnyMountNotValid(folder);
                        logger.debug("For AutoFolderCreate type of value valid mounts not present is " + isExistValidMountForFolder);
                        if (isExistValidMountForFolder){

                            logger.warn("One or more mounts for the folder " + folder.getName() + " are either not validated or validated to be not valid.");
                            continue;
                        }

                        // In auto-create mode, the first usable folder is returned. folderCount
                        // counts the usable folders that share its root folder, and the loop stops
                        // at the first folder under another root. The count is cached below as the
                        // vault's valid folder count.
                        if (keepFolderReference == null){
                            keepFolderReference = folder.getRootFolderReference();
                            fileFolder = folder;
                            folderCount++;
                        } else {
                            if(keepFolderReference.equals(folder.getRootFolderReference())){
                                folderCount++;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }

        } catch (QueryException qe) {
            logger.error("Error occured in getActiveFolderFromDatabase API", qe);
            throw new FvFileCanNotBeStored(qe);
        } catch (WTException e) {
            logger.error("Error occured in getActiveFolderFromDatabase API", e);
            throw new FvFileCanNotBeStored(e);
        }

        // The count is cached only for auto-create vaults. For other vaults
        // getValidFolderCountFromCache keeps returning the last stored value, or -1.
        if (vault.isAutoFolderCreate()){
            putValidFolderCountInCache(vault, folderCount);
        }

        logger.debug("Returning value as" + fileFolder);
        return fileFolder;
    }


}
