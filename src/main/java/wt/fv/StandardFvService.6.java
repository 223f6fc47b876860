package wt.fv;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.admin.Selector;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.intersvrcom.Site;
import wt.pom.Transaction;
import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Server-side file vault service: looks up vault policy rules and items, moves and reorders
 * folders, writes backup mount info, and checks that every folder of a vault or a single folder
 * has a mount on each non-default host of its site.
 */
public class StandardFvService
        extends StandardManager
        implements FvService, FvServiceSvr, Serializable {
    /**
     * One surrogate is shared by all instances and threads, because it is static.
     */
    private static FvSurrogate surrogate = new FvSurrogate();
    private static final Logger logger;


    /**
     * Returns only the first row the selector's query yields, or null when none match. No ordering
     * is applied, so if several rules match, which one is returned is left to the database.
     */
    public FvPolicyRule getPolicyRule(Selector policySelector) throws WTException {
        logger.debug("Get Fv policy rule: " + policySelector);
        FvPolicyRule rule = null;
        QuerySpec qs = policySelector.getQuerySpec(FvPolicyRule.class);
        Enumeration enumeration = PersistenceServerHelper.manager.query(qs);

        if (enumeration.hasMoreElements()) {
            rule = (FvPolicyRule) enumeration.nextElement();
        }

        return rule;
    }


    /**
     * Only rules of the FvVault type in the given category are returned; no match gives an empty
     * array, not null.
     */
    public FvPolicyRule[] getAllPolicyRules(String category) throws WTException {
        Vector ruleVector = surrogate.doGetPolicyRulesOfType(category, FvVault.class.getName());
        FvPolicyRule[] rules = new FvPolicyRule[ruleVector.size()];
        ruleVector.copyInto(rules);

        return rules;
    }


    /**
     * Lookup order is cache, then database, then creation. Only an item read from the database is
     * put in the cache here. An item stored further down is not cached, so the next call finds it
     * through the database query and caches it then.
     */
    public FvPolicyItem getPolicyItem(Selector selector) throws WTException {
        FvPolicyItem item = null;
        FvPolicyItemCache cache = getPolicyItemCache();
        item = (FvPolicyItem) cache.get(selector);

        if (item == null) {
            logger.debug("list not in cache, checking db ...");
            QuerySpec qs = selector.getQuerySpec(FvPolicyItem.class);
            Enumeration e = PersistenceServerHelper.manager.query(qs);

            if (e.hasMoreElements()) {
                item = (FvPolicyItem) e.nextElement();
                cache.put(selector, item);
            }
        }

        // When no vault resolves for the selector, nothing is stored, the transaction still
        // commits, and the method returns null.
        if (item == null) {
            logger.debug("No policy item in the database, creating one ...");
            Transaction trx = new Transaction();

            try {
                trx.start();
                Selector[] ruleSelectors = getSelectors(selector);
                FvVault vault = getVaultFromDB(selector, ruleSelectors);

                if (vault != null) {
                    item = FvPolicyItem.newFvPolicyItem();
                    item.setSelector(selector);
                    item.setVaultReference(ObjectReference.newObjectReference(vault));
                    PersistenceHelper.manager.store(item);
                }
                trx.commit();
                // Clearing trx marks the commit as done, so the finally block rolls back only when
                // start or the body failed. Any failure is wrapped with resource key "1" of
                // wt.fv.fvResource.
                trx = null;
            } catch (Exception e) {
                throw new WTException(e, "wt.fv.fvResource", "1", null);
            } finally {
                if (trx != null) {

                    trx.rollback();
                }
            }
        }

        return item;
    }


    public FvPolicyItem[] getPolicyItems() throws WTException {
        Vector itemVector = new Vector();
        QuerySpec qs = new QuerySpec(FvPolicyItem.class);
        Enumeration enumeration = PersistenceServerHelper.manager.query(qs);

        while (enumeration.hasMoreElements()) {
            FvPolicyItem item = (FvPolicyItem) enumeration.nextElement();
            itemVector.addElement(item);
        }

        FvPolicyItem[] items = new FvPolicyItem[itemVector.size()];
        itemVector.copyInto(items);

        return items;
    }


    /**
     * The folder, its current vault and the target vault are all locked inside one transaction
     * before anything changes, so concurrent edits to either vault wait for this move. Exceptions
     * pass through unwrapped after rollback.
     */
    public FvFolder moveFolder(FvFolder folder, FvVault newVault) throws WTException, WTPropertyVetoException {
        Transaction trx = new Transaction();

        try {
            trx.start();
            PersistenceServerHelper.manager.lock(folder);
            PersistenceServerHelper.manager.lock(folder.getVault());
            PersistenceServerHelper.manager.lock(newVault);
            // The sequence number is reset to -1 before addFolder runs, so the folder carries no
            // position from its old vault into the new one.
            folder.setSeqNumber(-1);
            addFolder(newVault, folder);
            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {

                trx.rollback();
            }
        }

        return folder;
    }


    /**
     * The vault is locked first so folder order is rewritten under one lock. Only FileFolder and
     * RootFolder elements are saved; any other element in the vector is skipped without error. An
     * empty vector just commits.
     */
    public void updateFolderSeqNumbers(Vault vault, Vector folders) throws WTException, WTPropertyVetoException {
        Transaction trx = new Transaction();

        try {
            trx.start();
            PersistenceServerHelper.manager.lock(vault);
            Enumeration enumeration = folders.elements();

            while (enumeration.hasMoreElements()) {
                Object object = enumeration.nextElement();

                if (object instanceof FileFolder) {
                    FileFolder folder = (FileFolder) object;
                    PersistenceHelper.manager.save(folder);
                    // continue keeps an object that passed the first check from being saved a
                    // second time by the RootFolder branch.
                    continue;
                }
                if (object instanceof RootFolder) {
                    RootFolder folder = (RootFolder) object;
                    PersistenceHelper.manager.save(folder);
                }
            }

            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {

                trx.rollback();
            }
        }
    }


    /**
     * This is the try-with-resources pattern written out by hand. The buffered writer is closed
     * before the file writer, and when the body has already failed, close errors are added as
     * suppressed to that failure instead of replacing it. FileWriter truncates DUMP_FILE, so each
     * call overwrites the previous dump. IOExceptions are wrapped in FvException.
     */
    public void dumpBackupInfo() throws WTException {
        try {
            FileWriter fw = new FileWriter(FvProperties.DUMP_FILE);
            Throwable throwable = null;

            try {
                BufferedWriter bw = new BufferedWriter(fw);
                Throwable throwable1 = null;

                try {
                    QuerySpec qs = new QuerySpec(FvHost.class);
                    Enumeration hosts = PersistenceHelper.manager.find(qs);

                    while (hosts.hasMoreElements()) {
                        downloadMountInfo((FvHost) hosts.nextElement(), bw);
                    }
                } catch (Throwable throwable2) {
                    throwable1 = throwable2;
                    throw throwable2;
                } finally {
                    if (bw != null) {
                        if (throwable1 != null) {
                            try {
                                bw.close();
                            } catch (Throwable throwable2) {
                                throwable1.addSuppressed(throwable2);
                            }
                        } else {
                            bw.close();
                        }
                    }
                }
            } catch (Throwable throwable3) {
                throwable = throwable3;
                throw throwable3;
            } finally {
                if (fw != null) {
                    if (throwable != null) {
                        try {
                            fw.close();
                        } catch (Throwable throwable4) {
                            throwable.addSuppressed(throwable4);
                        }
                    } else {
                        fw.close();
                    }
                }
            }
        } catch (IOException e) {
            throw new FvException(e);
        }
    }


    public void revault(FvVault vault) throws WTException {
        // Passes null as the second argument to reVault.
        reVault(vault, null);
    }


    /**
     * Returns 0 when there is nothing to validate, the validator's code otherwise, and -2 whenever
     * some folder/host pair of the vault's site lacks a mount. -2 overrides the validator result,
     * but only if at least one mount was validated.
     */
    public int validateRelatedFvMounts(Vault vault, boolean isSelective, boolean createFolders) throws WTException {
        int err_code = 0;
        QuerySpec fqs = new QuerySpec();
        fqs.setAdvancedQueryEnabled(true);

        // Only FvMount is selected. FileFolder takes part in the join alone, restricting mounts to
        // folders of this vault.
        int FV_MOUNT = fqs.appendClassList(FvMount.class, true);
        int FILE_FOLDER = fqs.appendClassList(FileFolder.class, false);

        fqs.appendWhere(new SearchCondition(FileFolder.class, "vaultReference.key.id", "=",
                PersistenceHelper.getObjectIdentifier(vault).getId()), FILE_FOLDER);

        fqs.appendAnd();

        fqs.appendWhere(new SearchCondition(FileFolder.class, "thePersistInfo.theObjectIdentifier.id", FvMount.class, "roleAObjectRef.key.id"), FILE_FOLDER, FV_MOUNT);

        QueryResult fqr = PersistenceHelper.manager.find(fqs);

        boolean creationOfAllMountsSuccessful = true;

        try {
            int i = 0;
            // All folder/host pairs of the vault's site MINUS the pairs that already have a mount
            CompoundQuerySpec cqs = new CompoundQuerySpec();
            // MINUS removes from the first query's rows those also returned by the second. Both
            // halves must select the same columns in the same order, folder name then host name,
            // or the set operation fails.
            cqs.setSetOperator(SetOperator.MINUS);

            cqs.setAdvancedQueryEnabled(true);
            cqs.setIncludeNestedParantheses(true);
            QuerySpec qs1 = new QuerySpec();
            qs1.setAdvancedQueryEnabled(true);

            int q1_FILE_FOLDER = qs1.appendClassList(FileFolder.class, false);
            int FV_HOST = qs1.appendClassList(FvHost.class, false);
            int SITE = qs1.appendClassList(Site.class, false);
            int DEST_BO = qs1.appendClassList(Vault.class, false);

            qs1.appendSelectAttribute("name", q1_FILE_FOLDER, false);
            qs1.appendSelectAttribute("hostName", FV_HOST, false);

            qs1.appendWhere(new SearchCondition(FvHost.class, "siteReference.key.id", Site.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{FV_HOST, SITE});

            qs1.appendAnd();
            qs1.appendWhere(new SearchCondition(FileFolder.class, "vaultReference.key.id", Vault.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q1_FILE_FOLDER,

                    DEST_BO});

            qs1.appendAnd();
            qs1.appendWhere(new SearchCondition(Vault.class, "siteReference.key.id", Site.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{DEST_BO, SITE});

            qs1.appendAnd();
            // The second index is -1 because the right-hand side is a literal value, not a class
            // in the list.
            qs1.appendWhere(new SearchCondition(Vault.class, "thePersistInfo.theObjectIdentifier.id", "=", new Long(PersistenceHelper.getObjectIdentifier(vault).getId())), new int[]{DEST_BO, -1});

            qs1.appendAnd();
            // DEFAULT hosts are excluded in both halves. If only one half excluded them,
            // default-host pairs would show up as missing mounts.
            qs1.appendWhere(new SearchCondition(FvHost.class, "hostType", "<>", FvHostType.DEFAULT), new int[]{FV_HOST, -1});

            QuerySpec qs2 = new QuerySpec();
            qs2.setAdvancedQueryEnabled(true);

            int q2_FV_MOUNT = qs2.appendClassList(FvMount.class, false);
            int q2_FILE_FOLDER = qs2.appendClassList(FileFolder.class, false);
            int q2_FV_HOST = qs2.appendClassList(FvHost.class, false);

            int Q2_SITE = qs2.appendClassList(Site.class, false);
            int Q2_DEST_BO = qs2.appendClassList(Vault.class, false);

            qs2.appendSelectAttribute("name", q2_FILE_FOLDER, false);
            qs2.appendSelectAttribute("hostName", q2_FV_HOST, false);

            qs2.appendWhere(new SearchCondition(FvMount.class, "roleAObjectRef.key.id", FileFolder.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q2_FV_MOUNT, q2_FILE_FOLDER});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(FvMount.class, "roleBObjectRef.key.id", FvHost.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q2_FV_MOUNT, q2_FV_HOST});

            qs2.appendAnd();

            qs2.appendWhere(new SearchCondition(FileFolder.class, "vaultReference.key.id", Vault.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q2_FILE_FOLDER,

                    Q2_DEST_BO});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(Vault.class, "siteReference.key.id", Site.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{Q2_DEST_BO, Q2_SITE});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(Vault.class, "thePersistInfo.theObjectIdentifier.id", "=", new Long(PersistenceHelper.getObjectIdentifier(vault).getId())), new int[]{Q2_DEST_BO, -1});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(FvHost.class, "hostType", "<>", FvHostType.DEFAULT), new int[]{q2_FV_HOST, -1});

            cqs.addComponent(qs1);
            cqs.addComponent(qs2);

            QueryResult unCoverdHosts = PersistenceServerHelper.manager.query(cqs);

            if (unCoverdHosts != null) {
                while (unCoverdHosts.hasMoreElements()) {
                    Object[] hostRow = (Object[]) unCoverdHosts.nextElement();
                    // Rows that are not exactly a folder-name/host-name pair are skipped. The
                    // header line and the failure flag are set only on the first valid row.
                    if (hostRow != null && hostRow.length == 2) {
                        if (i == 0) {
                            creationOfAllMountsSuccessful = false;
                            logger.error("Mount is not created corresponding to :: ");
                            i++;
                        }
                        String folderName = (String) hostRow[0];
                        String hostName = (String) hostRow[1];
                        logger.error("\t Folder : " + folderName + "& \t Host   : " + hostName);
                    }
                }

                if (i > 0) {
                    logger.error("Create mount corresponding to above folder(s) and Host(s) to use them");
                }
            }

        } catch (WTPropertyVetoException e) {
            logger.error(e.getLocalizedMessage(), e);
            throw new WTException(e);
        }

        HashMap mountsToValidate = getMountsForValidation(fqr, true);
        if (mountsToValidate != null) {
            int totalNoTVal = getNumberOfMounts(mountsToValidate);
            // When there are no existing mounts, 0 is returned even if uncovered pairs were logged
            // above.
            if (totalNoTVal <= 0)
                return 0;
            try {
                err_code = FvMountValidator.validateFvMounts(mountsToValidate, false);
            } catch (Exception e) {
                throw new WTException(e);
            }

            if (!creationOfAllMountsSuccessful)
                err_code = -2;
        }

        return err_code;
    }


    /**
     * Same check as the vault overload, limited to one folder. qr holds every mount whose role A
     * is this folder.
     */
    public int validateRelatedFvMounts(FileFolder folder, boolean isSelective, boolean createFolders) throws WTException {
        int err_code = 0;
        QuerySpec qs = new QuerySpec(FvMount.class);
        qs.appendWhere(new SearchCondition(FvMount.class, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(folder).getId()));

        QueryResult qr = PersistenceHelper.manager.find(qs);

        boolean creationOfAllMountsSuccessful = true;

        try {
            int i = 0;
            // All host pairs of the folder's site MINUS the pairs that already have a mount
            CompoundQuerySpec cqs = new CompoundQuerySpec();
            cqs.setSetOperator(SetOperator.MINUS);

            cqs.setAdvancedQueryEnabled(true);
            cqs.setIncludeNestedParantheses(true);
            QuerySpec qs1 = new QuerySpec();
            qs1.setAdvancedQueryEnabled(true);

            int q1_FILE_FOLDER = qs1.appendClassList(FileFolder.class, false);
            int FV_HOST = qs1.appendClassList(FvHost.class, false);
            int SITE = qs1.appendClassList(Site.class, false);
            int DEST_BO = qs1.appendClassList(Vault.class, false);

            qs1.appendSelectAttribute("name", q1_FILE_FOLDER, false);
            qs1.appendSelectAttribute("hostName", FV_HOST, false);

            qs1.appendWhere(new SearchCondition(FvHost.class, "siteReference.key.id", Site.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{FV_HOST, SITE});

            qs1.appendAnd();
            qs1.appendWhere(new SearchCondition(FileFolder.class, "vaultReference.key.id", Vault.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q1_FILE_FOLDER,

                    DEST_BO});

            qs1.appendAnd();
            qs1.appendWhere(new SearchCondition(Vault.class, "siteReference.key.id", Site.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{DEST_BO, SITE});

            qs1.appendAnd();
            // Here the folder id replaces the vault id as the filter. Both halves must filter the
            // same way so that MINUS compares like rows.
            qs1.appendWhere(new SearchCondition(FileFolder.class, "thePersistInfo.theObjectIdentifier.id", "=", new Long(PersistenceHelper.getObjectIdentifier(folder).getId())), new int[]{q1_FILE_FOLDER,

                    -1});

            qs1.appendAnd();
            qs1.appendWhere(new SearchCondition(FvHost.class, "hostType", "<>", FvHostType.DEFAULT), new int[]{FV_HOST, -1});

            QuerySpec qs2 = new QuerySpec();
            qs2.setAdvancedQueryEnabled(true);

            int q2_FV_MOUNT = qs2.appendClassList(FvMount.class, false);
            int q2_FILE_FOLDER = qs2.appendClassList(FileFolder.class, false);
            int q2_FV_HOST = qs2.appendClassList(FvHost.class, false);

            int Q2_SITE = qs2.appendClassList(Site.class, false);
            int Q2_DEST_BO = qs2.appendClassList(Vault.class, false);

            qs2.appendSelectAttribute("name", q2_FILE_FOLDER, false);
            qs2.appendSelectAttribute("hostName", q2_FV_HOST, false);

            qs2.appendWhere(new SearchCondition(FvMount.class, "roleAObjectRef.key.id", FileFolder.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q2_FV_MOUNT, q2_FILE_FOLDER});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(FvMount.class, "roleBObjectRef.key.id", FvHost.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q2_FV_MOUNT, q2_FV_HOST});

            qs2.appendAnd();

            qs2.appendWhere(new SearchCondition(FileFolder.class, "vaultReference.key.id", Vault.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{q2_FILE_FOLDER,

                    Q2_DEST_BO});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(Vault.class, "siteReference.key.id", Site.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{Q2_DEST_BO, Q2_SITE});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(FileFolder.class, "thePersistInfo.theObjectIdentifier.id", "=", new Long(PersistenceHelper.getObjectIdentifier(folder).getId())), new int[]{q2_FILE_FOLDER,

                    -1});

            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(FvHost.class, "hostType", "<>", FvHostType.DEFAULT), new int[]{q2_FV_HOST, -1});

            cqs.addComponent(qs1);
            cqs.addComponent(qs2);

            QueryResult unCoverdHosts = PersistenceServerHelper.manager.query(cqs);

            if (unCoverdHosts != null) {
                while (unCoverdHosts.hasMoreElements()) {
                    Object[] hostRow = (Object[]) unCoverdHosts.nextElement();
                    if (hostRow != null && hostRow.length == 2) {
                        if (i == 0) {
                            creationOfAllMountsSuccessful = false;
                            logger.error("Mount is not created corresponding to :: ");
                            i++;
                        }
                        String folderName = (String) hostRow[0];
                        String hostName = (String) hostRow[1];
                        logger.error("\t Folder : " + folderName + "& \t Host   : " + hostName);
                    }
                }

                if (i > 0) {
                    logger.error("Create mount corresponding to above folder(s) and Host(s) to use them");
                }
            }

        } catch (WTPropertyVetoException e) {
            logger.error(e.getLocalizedMessage(), e);
            throw new WTException(e);
        }

        int noOfHosts = -1;
        Enumeration e = getAllHosts((folder.getVault()).getSite());

        if (e != null) {
            noOfHosts = Collections.list(e).size();
        }

        HashMap mountsToValidate = getMountsForValidation(qr, false);
        if (mountsToValidate != null) {
            int totalNoTVal = getNumberOfMounts(mountsToValidate);
            if (totalNoTVal <= 0)
                return 0;
            try {
                err_code = FvMountValidator.validateFvMounts(mountsToValidate, false);
            } catch (Exception ex) {
                throw new WTException(ex);
            }

            // Missing mounts override whatever code the validator returned, but only after at
            // least one existing mount was validated.
            if (!creationOfAllMountsSuccessful)
                err_code = -2;
        }

        return err_code;
    }

}
