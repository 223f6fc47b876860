package wt.fv;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.content.StreamData;
import wt.content.Streamed;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.Oracle;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fv.master.ReplicaFolder;
import wt.fv.uploadtocache.StandardUploadToCacheService;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.method.MethodContext;
import wt.pds.StatementSpec;
import wt.pom.DBProperties;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardFvService extends StandardManager implements FvService, FvServiceSvr, Serializable {
    private static final Logger logger;

    /**
     * Returns the site's criteria flagged as the last run. Only the first row is used. Null comes
     * back when nothing matches or the query fails; errors are only printed.
     */
    private AutoVaultCleanupCriteria getLatestAutoCleanupCriteriaFromSiteName(String siteName) {
        try {
            QuerySpec queryspec = getAutoCleanupCriteriaQSFromSiteName(siteName);

            queryspec.appendAnd();

            queryspec.appendWhere(new SearchCondition(AutoVaultCleanupCriteria.class, "isLastRun", "TRUE"),
                                  new int[]{queryspec.getFromClause().getPosition(AutoVaultCleanupCriteria.class)});

            QueryResult result = PersistenceHelper.manager.find((StatementSpec) queryspec);

            if (result == null || !result.hasMoreElements())
                return null;
            else
                return (AutoVaultCleanupCriteria) ((Persistable[]) result.nextElement())[0];
        } catch (WTException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Joins the criteria to the Site by name through autoVaultCleanableRef. Only the criteria is
     * selectable, so each result row holds it at index 0.
     */
    private static QuerySpec getAutoCleanupCriteriaQSFromSiteName(String siteName) throws Exception {

        QuerySpec querySpec = new QuerySpec();
        int criteriaIndex = querySpec.appendClassList(AutoVaultCleanupCriteria.class, true);
        int siteIndex = querySpec.appendClassList(Site.class, false);
        querySpec.appendWhere(new SearchCondition(Site.class, "name", "=", siteName),
                              new int[]{querySpec.getFromClause().getPosition(Site.class), criteriaIndex});

        querySpec.appendAnd();
        querySpec.appendWhere(new SearchCondition(new ClassAttribute(AutoVaultCleanupCriteria.class, "autoVaultCleanableRef.key.id"), "=",
                new ClassAttribute(Site.class, "thePersistInfo.theObjectIdentifier.id")),
                new int[]{querySpec.getFromClause().getPosition(AutoVaultCleanupCriteria.class), siteIndex});

        return querySpec;
    }

    @Override
    public FvPolicyRule updateFvPolicyRule(FvPolicyRule fvPolicyRule) throws WTException {
        FvPolicyRule savedRule = (FvPolicyRule) PersistenceHelper.manager.save(fvPolicyRule);
        boolean enf = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            AdminDomainRef selectorDomainRef = AdminDomainRef.newAdminDomainRef(savedRule.getDomainRef());
            ObjectReference selectorOwnerRef = ObjectReference.newObjectReference(savedRule.getSelector().getOwnerRef());
            AdminDomainRef systemDomainRef = ((AdministrativeDomain) selectorDomainRef.getObject()).getContainer().getSystemDomainReference();
            AdminDomainRef ownerSystemDomainRef = ((AdministrativeDomain) selectorOwnerRef.getObject()).getContainer().getSystemDomainReference();

            if (!systemDomainRef.equals(ownerSystemDomainRef)) {
                savedRule.setDomainRef(ownerSystemDomainRef);
                savedRule = (FvPolicyRule) PersistenceHelper.manager.save(savedRule);
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enf);
        }

        logger.debug("FvPolicyRule [" + savedRule + "] updated successfully.");

        return savedRule;
    }

    @Override
    public VaultCleanupAuditLogs getVaultCleanupAuditLogs(String siteName) {

        AutoVaultCleanupCriteria autoVltCleanupCriteria = getLatestAutoCleanupCriteriaFromSiteName(siteName);

        if (autoVltCleanupCriteria != null)
            return (VaultCleanupAuditLogs) autoVltCleanupCriteria.getVaultCleanUpAuditRef().getObject();
        else
            return null;
    }

    /**
     * On Oracle this reads the sequence's LAST_NUMBER without consuming a value. On any other
     * datastore it draws the next value from the matching pool, so each call uses up one id. Only
     * STREAMID_SEQ and FILENAMEUSN_SEQ are accepted; any other name throws.
     */
    private long getLastGeneratedSeqVal(String seqName) throws WTException {
        logger.debug("trying to find last number generated for seqeunce " + seqName);

        if (DataServiceFactory.getDefault().getDatastore() instanceof Oracle) {
            return getLastGeneratedSeqValORA(seqName);
        } else {
            logger.debug("getting next values of seqeunces ");
            long nextVal;
            switch (seqName) {
                case "STREAMID_SEQ":
                    nextVal = StreamIdPool.getStreamId();
                    break;
                case "FILENAMEUSN_SEQ":
                    nextVal = FileNameUSNPool.getNextUniqueSequenceNumber();
                    break;
                default:
                    throw new WTException("unexpected seqeunce name ");
            }
            return nextVal;
        }
    }

    /**
     * Returns -1 when no row matches the sequence name and schema owner. Any failure is rethrown
     * as WTException, and the connection is released in every case.
     */
    private long getLastGeneratedSeqValORA(String seqName) throws WTException {
        long nextVal = -1;
        WTConnection wtConnection = null;
        String query = "SELECT LAST_NUMBER from ALL_SEQUENCES WHERE SEQUENCE_NAME = ? AND SEQUENCE_OWNER = ?";

        try {
            wtConnection = (WTConnection) MethodContext.getContext().getConnection();
            try (PreparedStatement preparedStatement = wtConnection.prepareStatement(query)){
                preparedStatement.setString(1, seqName);
                // The owner is uppercased because Oracle stores unquoted schema names in uppercase
                // in ALL_SEQUENCES.
                preparedStatement.setString(2, DBProperties.DB_SCHEMA_USER.toUpperCase());
                logger.debug("Executing query to find LAST_NUMBER");

                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        logger.debug("QUERY returned results");
                        nextVal = resultSet.getLong("LAST_NUMBER");
                    }
                }
            }
        }
        catch (Exception e) {
            throw new WTException(e);
        }
        finally {
            if (wtConnection != null) {
                wtConnection.release();
            }
        }
        return nextVal;
    }

    /**
     * Compares each sequence's last generated value with the largest id already stored, and throws
     * resource 515 or 516 when a sequence is behind the data, since new rows could then reuse ids
     * already in the tables.
     */
    private void checkSequenceNumberConsistency() throws WTException {
        long nextIdStreamId = getLastGeneratedSeqVal("STREAMID_SEQ");
        long nextIdFileNameUSN = getLastGeneratedSeqVal("FILENAMEUSN_SEQ");
        long streamedMax = 0L;
        long storedItemMax = 0L;

        FvProperties.getInfoLogger().info("Last generated value of STREAMID_SEQ "+ nextIdStreamId);
        FvProperties.getInfoLogger().info("Last generated value of FILENAMEUSN_SEQ "+nextIdFileNameUSN);

        try {

            QuerySpec qsStreamed = new QuerySpec();
            qsStreamed.appendClassList(Streamed.class, false);
            qsStreamed.appendSelect(SQLFunction
                            .newSQLFunction("MAX", new ClassAttribute(Streamed.class, "streamId")),
                    new int[] {}, false);
            qsStreamed.setAdvancedQueryEnabled(true);

            logger.debug("qsStreamed = " + qsStreamed);
            QueryResult qr = PersistenceServerHelper.manager.query(qsStreamed);
            while (qr.hasMoreElements()) {
                Object[] o = (Object[]) qr.nextElement();
                BigDecimal resultObj = (BigDecimal) o[0];
                logger.debug("resultObj = " + resultObj);

                // MAX over an empty table comes back as null, so an empty table leaves the maximum
                // at 0.
                if (resultObj != null && streamedMax < resultObj.longValue()) {
                    streamedMax = resultObj.longValue();
                }
            }

            FvProperties.getInfoLogger().info("max(streamid) from tables = " + streamedMax);

            if (nextIdStreamId < streamedMax) {
                throw new WTException("wt.fv.fvResource", "515",null);
            }

            // The body runs exactly once; the break after the try always ends the loop.
            while (true) {
                try {

                    QuerySpec qsStoredItem = new QuerySpec();
                    qsStoredItem.appendClassList(StoredItem.class, false);
                    qsStoredItem.appendSelect(SQLFunction
                                    .newSQLFunction("MAX", new ClassAttribute(StoredItem.class, "uniqueSequenceNumber")),
                            new int[] {}, false);
                    qsStoredItem.setAdvancedQueryEnabled(true);

                    QuerySpec qsStreamData = new QuerySpec();
                    qsStreamData.appendClassList(StreamData.class, false);
                    qsStreamData.appendSelect(SQLFunction
                                    .newSQLFunction("MAX", new ClassAttribute(StreamData.class, "uniqueSequenceNumber")),
                            new int[] {}, false);
                    qsStreamData.setAdvancedQueryEnabled(true);

                    // The UNION returns one MAX per table, or a single row when both are equal;
                    // the larger value is kept. For example, 40 and 57 give 57.
                    CompoundQuerySpec compoundQuerySpec = new CompoundQuerySpec();
                    compoundQuerySpec.setSetOperator(SetOperator.UNION);
                    compoundQuerySpec.setAdvancedQueryEnabled(true);
                    compoundQuerySpec.addComponent(qsStoredItem);
                    compoundQuerySpec.addComponent(qsStreamData);

                    logger.debug("compoundQuerySpec = " + compoundQuerySpec);

                    qr = PersistenceServerHelper.manager.query(compoundQuerySpec);

                    while (qr.hasMoreElements()) {
                        Object[] o = (Object[]) qr.nextElement();
                        BigDecimal resultObj = (BigDecimal) o[0];
                        logger.debug("resultObj = " + resultObj);

                        if (resultObj != null && storedItemMax < resultObj.longValue()) {
                            storedItemMax = resultObj.longValue();
                        }
                    }
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                break;

            }

            FvProperties.getInfoLogger().info("max(uniqueSequenceNumber) from tables = " + storedItemMax);

            if (nextIdFileNameUSN < storedItemMax) {
                throw new WTException("wt.fv.fvResource", "516",null);
            }
        } catch (QueryException e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Throws FvFileCanNotBeStored when the vault has no active folder. A replica folder gets items
     * mastered on the replica; any other folder gets ordinary vault items.
     */
    public static Persistable[] getStoredItemObjectsForVault(Vault targetVault, int nObjects) throws WTException {
        new WTArrayList();
        FileFolder targetFolder = getActiveFolder(targetVault);
        if (targetFolder == null) {
            throw new FvFileCanNotBeStored("wt.fv.fvResource", "11",null);
        } else {
            StandardUploadToCacheService standarduploadtocacheservice = (StandardUploadToCacheService) ManagerServiceFactory
                    .getDefault().getManager(StandardUploadToCacheService.class);

            return targetFolder instanceof ReplicaFolder ?
                    standarduploadtocacheservice.createMultipleMasteredOnReplicaItems(targetFolder, nObjects) :
                    standarduploadtocacheservice.createMultipleFvItems(targetFolder, nObjects);
        }
    }

    /**
     * The length check applies to the whole string before it is split on ';'. Entries are compared
     * exactly, so "a" and "A" both pass. Empty entries, as in "a;;b", produce no token and are
     * never checked.
     */
    public static void validateMountPath(String path) throws WTException {
        if (!InterSvrComHelper.isFilePathLengthValid(path)) {
            throw new WTException("wt.clients.filevault.filevaultResource", "525", null);
        }
        StringTokenizer paths = new StringTokenizer(path, ";");
        ArrayList list = new ArrayList();
        while(paths.hasMoreTokens()) {
            String p = paths.nextToken();
            if(list.contains(p)) {
                throw new WTException("wt.clients.filevault.filevaultResource", "527", null);
            }
            list.add(p);
        }
    }

    /**
     * Vaults are returned in the order set on the name attribute.
     */
    private static Vector getAllMasterVaultsAcrossSite() throws WTException {
        Vector vaults = new Vector();

        Class<FvVault> clazz = FvVault.class;

        QuerySpec qs = new QuerySpec(clazz.getName());

        int orderTokenPos = qs.getFromClause().getPosition(Vault.class);

        int[] vaultPos = new int[1];
        vaultPos[0] = orderTokenPos;
        OrderBy orderBy = new OrderBy(new ClassAttribute(Vault.class, "name"), false);
        qs.appendOrderBy(orderBy, vaultPos);

        QueryResult qr = PersistenceHelper.manager.find(qs);

        while (qr.hasMoreElements()) {
            vaults.addElement(qr.nextElement());
        }
        return vaults;
    }

    private static StandardFvService getFvService() {
        return (StandardFvService) ManagerServiceFactory.getDefault().getManager(FvService.class);
    }

    @Override
    public void updateMount(FvMount mount, String path) throws WTException {
        FvHost host = mount.getHost();

        if(FvClusterServerHelper.isClusterNode(host)){
            throw new WTException("Invalid Operation. Cannot mount on individual node in a cluster");
        }

        if (!InterSvrComHelper.isFilePathLengthValid(path)) {
            throw new WTException("wt.clients.filevault.filevaultResource", "525", null);
        }

        WTHashSet clusterNodeMountsToBeSaved  = new WTHashSet();

        if(FvClusterServerHelper.isDefaultNode(host)){
            WTHashSet mounts = FvClusterServerHelper.getAllClusterMounts(InterSvrComHelper.service.getLocalSite(), mount.getFolder());
            // With no other cluster mounts, only the default node's mount gets the new path.
            if(mounts.size()==0){
                logger.error("Only default mount will be updated , no cluster nodes ");
            }
            mounts.add(mount);

            Iterator iterator = mounts.persistableIterator();

            while (iterator.hasNext()) {
                FvMount clusterNodeMount = (FvMount)iterator.next();
                try {
                    clusterNodeMount.setPath(path);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                clusterNodeMountsToBeSaved.add(clusterNodeMount);
            }
        }
        else{
            try {
                mount.setPath(path);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            clusterNodeMountsToBeSaved.add(mount);
        }

        Transaction wtTransaction = new wt.pom.Transaction();
        try {
            wtTransaction.start();
            PersistenceHelper.manager.save(clusterNodeMountsToBeSaved);

            wtTransaction.commit();
            // Clearing the reference marks the commit as done; otherwise the finally block rolls
            // back.
            wtTransaction = null;
        }
        finally {

            if (wtTransaction != null) {
                wtTransaction.rollback();
            }
        }
    }

    @Override
    public FvHost saveHost(FvHost host) throws WTException {
        FvHost savedHost = null;
        Transaction wtTransaction = null;

        try{
            wtTransaction = new wt.pom.Transaction();
            wtTransaction.start();
            // a cluster node gets its old mounts replaced by mounts for the existing
            // folders and root folders
            savedHost = (FvHost)PersistenceHelper.manager.save(host);
            if(FvClusterServerHelper.isClusterNode(savedHost)){
                Site localSite =InterSvrComHelper.service.getLocalSite();
                // The old mounts are deleted before new ones are created, so the host ends up with
                // exactly one mount per unmounted folder and root folder. This all happens inside
                // the same transaction as the host save.
                unmountHost(savedHost);
                FvClusterServerHelper.createMountsForUnmountedRootFolders(localSite,savedHost);
                FvClusterServerHelper.createMountsForUnmountedFolders(localSite,savedHost);
            }
            wtTransaction.commit();
            wtTransaction = null;

        }catch (WTException e){
            logger.error("Error occured in saveHost",e);
            throw e;
        }
        finally
        {
            if (wtTransaction != null) {
                wtTransaction.rollback();
            }
        }
        return savedHost;
    }

    /**
     * The host is locked before its mounts are read, so other work on this host waits until this
     * transaction ends. Empty sets are not passed to delete.
     */
    private void unmountHost(FvHost host) throws WTException{
        long hostId = host.getPersistInfo().getObjectIdentifier().getId();
        PersistenceServerHelper.manager.lock(host);
        WTHashSet mounts =  getMounts(host);
        if(mounts.size()>0)
            PersistenceHelper.manager.delete(mounts);

        WTHashSet rootMounts =  getRootMounts(host);
        if(rootMounts.size()>0)
            PersistenceHelper.manager.delete(rootMounts);

    }


    private WTHashSet getMounts(FvHost host) throws WTException {
        long hostId = host.getPersistInfo().getObjectIdentifier().getId();
        WTHashSet mounts = new WTHashSet();

        QuerySpec qsMount = new QuerySpec(FvMount.class);
        // For FvMount the host is the role B end of the link.
        qsMount.appendWhere(new SearchCondition(FvMount.class, "roleBObjectRef.key.id", "=", hostId));
        QueryResult qr = PersistenceHelper.manager.find(qsMount);

        while (qr.hasMoreElements()) {
            mounts.addElement((FvMount) qr.nextElement());
        }

        return mounts;
    }

    private WTHashSet getRootMounts(FvHost host) throws WTException {
        long hostId = host.getPersistInfo().getObjectIdentifier().getId();
        WTHashSet mounts = new WTHashSet();

        QuerySpec qsMount = new QuerySpec(RootMount.class);
        // For RootMount the host is the role A end of the link.
        qsMount.appendWhere(new SearchCondition(RootMount.class, "roleAObjectRef.key.id", "=", hostId));
        QueryResult qr = PersistenceHelper.manager.find(qsMount);

        while (qr.hasMoreElements()) {
            mounts.addElement((RootMount) qr.nextElement());
        }

        return mounts;
    }


    @Override
    public FvMount mountFolderOnCluster(FvHost host, FileFolder folder, String path, boolean readOnly) throws WTPropertyVetoException, WTException {
        if(FvClusterServerHelper.isStandaloneNode(host)){
            throw new WTException("Invalid Operation. Cannot mount on Standalone node in a cluster");
        }
        else if(FvClusterServerHelper.isDefaultNode(host)){
            return mountFolder(host, folder, path, readOnly);
        }

        FvHost mastedHost =FvClusterHelper.getDefaultHost(host.getSite());
        return mountFolder(mastedHost,folder,path,readOnly);
    }

    @Override
    public RootMount mountRootFolderOnCluster(FvHost host, RootFolder rootFolder, String path, boolean protect) throws WTException {
        if(FvClusterServerHelper.isStandaloneNode(host)){
            throw new WTException("Invalid Operation. Cannot mount on Standalone node in a cluster");
        }
        else if(FvClusterServerHelper.isDefaultNode(host)){
            return mountRootFolder(host, rootFolder, path, protect);
        }
        FvHost mastedHost =FvClusterHelper.getDefaultHost(host.getSite());
        return mountRootFolder(mastedHost, rootFolder, path, protect);
    }

    @Override
    public void updateMountOnCluster(FvMount mount, String path) throws WTException {
        FvHost host = mount.getHost();
        if(FvClusterServerHelper.isStandaloneNode(host)){
            throw new WTException("Invalid Operation. Cannot update mount on Standalone node in a cluster");
        }
        else if(FvClusterServerHelper.isDefaultNode(host) ){
            updateMount(mount, path);
        }else {
            FvMount mountOnDefaultNode = FvClusterServerHelper.getDefaultMount(host.getSite(),mount.getFolder());
            updateMount(mountOnDefaultNode,path);

        }
    }

    @Override
    public void updateRootMountOnCluster(RootMount fvMount, String path) throws WTPropertyVetoException, WTException {
        FvHost host = fvMount.getHost();
        if(FvClusterServerHelper.isStandaloneNode(host)){
            throw new WTException("Invalid Operation. Cannot update mount on Standalone node in a cluster");
        }
        else if(FvClusterServerHelper.isDefaultNode(host) ){
            updateRootMount(fvMount, path);
        }else {
            RootMount mountOnDefaultNode = FvClusterServerHelper.getDefaultMount(host.getSite(),fvMount.getRootFolder());
            updateRootMount(mountOnDefaultNode,path);
        }
    }

    @Override
    public void unmountFolderOnCluster(FvHost host, FileFolder folder) throws WTException {
        if(FvClusterServerHelper.isStandaloneNode(host)){
            throw new WTException("Invalid Operation. Cannot unmount on Standalone node in a cluster");
        }
        else if(FvClusterServerHelper.isDefaultNode(host)){
            unmountFolder(host, folder);
        }else{
            FvHost mastedHost =FvClusterHelper.getDefaultHost(host.getSite());
            unmountFolder(mastedHost,folder);
        }
    }

    @Override
    public void unmountRootFolderOnCluster(FvHost host, RootFolder rootFolder) throws WTException {
        if(FvClusterServerHelper.isStandaloneNode(host)){
            throw new WTException("Invalid Operation. Cannot unmount on Standalone node in a cluster");
        }
        else if(FvClusterServerHelper.isDefaultNode(host)){
            unmountRootFolder(host, rootFolder);
        }else{
            FvHost mastedHost =FvClusterHelper.getDefaultHost(host.getSite());
            unmountRootFolder(mastedHost,rootFolder);
        }
    }

    public static void removeActiveFolderAndFileInfoFromCache(FileFolder folder) throws WTException {
        removeActiveFolderAndFileInfoFromCache(folder, null);
    }

    /**
     * The folder is removed from the active cache before its vault. When no vault is given, it is
     * read from the folder with access checks off, so the lookup does not depend on the caller's
     * rights.
     */
    public static void removeActiveFolderAndFileInfoFromCache(FileFolder folder, Vault vault)
            throws WTException {
        logger.debug("removeActiveFolderAndFileInfoFromCache: folder " + folder + " and vault " + vault);
        removeActiveFolderFromCache(folder);
        if (vault == null) {
            boolean enf = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                logger.debug("setAccessEnforced = false. previous access = " + enf + ".");
                vault = folder.getVault();
            } finally {
                SessionServerHelper.manager.setAccessEnforced(enf);
            }
        }
        removeActiveFolderFromCache(vault);
        removeFolderFileInfoFromCache(folder);
    }
}
