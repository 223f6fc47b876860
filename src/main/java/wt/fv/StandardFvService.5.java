package wt.fv;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectToObjectLink;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fv.master.MasterHelper;
import wt.fv.master.ReplicaFolder;
import wt.fv.master.ReplicaVault;
import wt.fv.master.StandardMasterService;
import wt.intersvrcom.Site;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.query.KeywordExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.RMIServer;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Standard implementation of the service.
 **/
public class StandardFvService
    extends StandardManager
    implements FvService, FvServiceSvr, Serializable
{


    private static FvSurrogate surrogate = new FvSurrogate();

    /* Logger */
    private static final Logger logger;
    private static final Object object;



    /**
     * Creates an auto-create folder
     **/
    public static FileFolder createAutoFolder(RootFolder parentRootFolder, String physicalName)
        throws WTException
    {
        FvProperties.getInfoLogger().info("Creating subfolder " + physicalName + " under " +
                                          parentRootFolder.getName());

        FileFolder folder = null;
        Vault vault = parentRootFolder.getVault();

        // The folder type follows the vault type: an FvVault gets an FvFolder and any other vault
        // gets a ReplicaFolder. The branch at the end must take the same decision, because the
        // casts there depend on it.
        if ( vault instanceof FvVault )
            folder = FvFolder.newFvFolder();
        else
            folder = ReplicaFolder.newReplicaFolder();

        try
        {
            folder.setName(physicalName);
        }
        catch ( WTPropertyVetoException e )
        {
            throw new WTException(e);
        }

        folder.setDomainRef(vault.getDomainRef());
        folder.setSeqNumber( getAutoFolderSeqNo(parentRootFolder) );
        folder.setEnabled(true);
        folder.setReadOnly(false);
        folder.setCapacity(-1L);
        folder.setThreshold(-1L);

        try
        {
            folder.setRootFolder(parentRootFolder);
        }
        catch ( WTPropertyVetoException e )
        {
            logger.error(e.getLocalizedMessage(), e);
        }

        // The folder is only persisted here, after all of its attributes and its root folder are
        // set.
        if ( vault instanceof FvVault )
            folder = FvHelper.service.addFolder( (FvVault)vault, (FvFolder)folder );
        else
            folder = MasterHelper.service.addFolder( (ReplicaVault)vault, (ReplicaFolder)folder );

        return folder;
    }


    /**
     * Adds FV Mounts to a newly created auto folder
     **/
    public static void addAutoMounts(RootFolder parentRootFolder, FileFolder folder, String fileSeparator)
        throws WTException
    {
        FvProperties.getInfoLogger().info("Adding FvMounts for new auto folder  " + folder.getName());

        QueryResult rsltHosts = PersistenceHelper.manager.navigate(parentRootFolder, "host", RootMount.class, false);

        while ( rsltHosts.hasMoreElements() )
        {
            RootMount rootMount = (RootMount)rsltHosts.nextElement();

            boolean localHost = false;

            if ( folder instanceof FvFolder )
            {
                try
                {
                    // Only an FvFolder can be marked local, and never on the default node. Replica
                    // folders are always mounted as non-local.
                    if( !FvClusterServerHelper.isDefaultNode(rootMount.getHost())
                            && RMIServer.isLocalHost(rootMount.getHost().getHostName()) )
                    {
                        logger.debug("Found local FvHost: " + rootMount.getHost());
                        localHost = true;
                    }
                }
                catch ( IOException ioEx )
                {
                    logger.error("Error while connecting to hosts", ioEx);
                    // A host-name lookup failure aborts the whole call. Mounts already added for
                    // earlier hosts in this loop are not undone here.
                    throw new FvException("wt.fv.fvResource", "12", null);
                }
            }

            try
            {
                // Append the folder name to each ';' separated root mount path
                StringTokenizer tk = new StringTokenizer(rootMount.getPath(), ";");
                StringBuilder path = new StringBuilder();
                int ntoken = tk.countTokens();

                for ( int i = 0; i < ntoken; i++ )
                {
                    String tmp = tk.nextToken();
                    path.append(tmp);
                    path.append(fileSeparator);
                    path.append(folder.getName());
                    if ( i != ntoken - 1 )
                        path.append(";");
                }

                FvHost host = rootMount.getHost();
                FvMount fvMount = null;
                // The default node of a cluster is mounted through the cluster helper. Every other
                // host goes through the five-argument mountFolder with allowClusterNode true, so
                // individual cluster nodes are not rejected here.
                if( FvClusterServerHelper.isDefaultNode( host ) )
                {
                    logger.debug("Adding mount on default host");
                    fvMount = FvClusterServerHelper.mountFolderOnDefaultHost( host, folder, path.toString(), localHost );
                }
                else
                {
                    logger.debug("Adding mount on host " + host);
                    StandardFvService standardFvService = getFvService();
                    // so that mountFolder can land on mountFolder(FvHost, FileFolder, String, boolean, boolean)
                    fvMount = standardFvService.mountFolder( host, folder, path.toString(), localHost, true );
                }

                if ( logger.isDebugEnabled() )
                {
                    logger.debug("Added FvMounts for host " + host.getHostName() +
                                 " and folder name = " + folder.getName() +
                                 " FileSeparator is " + fileSeparator);
                    if ( fvMount != null )
                        logger.debug("Mount :: " + fvMount.toString());
                }
            }
            catch ( WTPropertyVetoException ex )
            {
                throw new WTException(ex);
            }
        }

        // The flag is optional in the method context. When it is missing, the mounts are
        // validated.
        MethodContext mCtx = MethodContext.getContext();
        Boolean flag = (Boolean)mCtx.get("skipMountValdationAtStartup");
        boolean skip = ( flag == null ? Boolean.FALSE.booleanValue() : flag.booleanValue() );

        if ( !skip )
        {
            // validate and set the state accordingly
            logger.debug("Validating the newly added mounts for the folder within RootFolder.");
            // Validation runs once, after the mounts for every host have been added.
            FvHelper.service.validateRelatedFvMounts(folder, false,false);
        }
        else
        {
            logger.debug("In StandardFvService.addAutoMounts : Skipping mount validation as value of " +
                         "SKIP_MOUNT_VALIDATION_AT_STARTUP is " + skip);
        }
    }


    private static void setRootFolderReadOnly( RootFolder folder ) throws WTException
    {
        logger.debug( " Cannot create folder in root folder " + folder.getName() );

        Transaction transaction = new Transaction();

        try
        {
            transaction.start();
            // lock the folder object
            PersistenceServerHelper.manager.lock( folder,
                FvProperties.REVAULTING_LOCK_TIME, 1 );
            // RE RETRIEVE THE FOLDER
            RootFolder updFolder = (RootFolder)PersistenceServerHelper.manager.restore(folder);

            try
            {
                // SETS ROOT FOLDER TO READONLY =  TRUE
                updFolder.setReadOnly(true);
            }
            catch (WTPropertyVetoException ex)
            {
                throw new WTException(ex);
            }
            // saves this rootfolder
            PersistenceHelper.manager.save(updFolder);

            logger.debug( "RootFolder [" + updFolder.getName() + "] full.  Setting it as read-only" );

            transaction.commit();
            transaction = null;
        }
        finally
        {
            if ( transaction != null )
                transaction.rollback();
        }
    }


    /**
     * Creates the host, vault and root folder for the given site
     **/
    public static void createCCSRelatedObjects(Site site, String hostName, String rootFolderPath)
        throws WTException
    {
        logger.debug("Creating FvHost..." + hostName);
        // The order matters: the root folder needs both the host and the vault.
        FvHost host = createCCSHost(site, hostName);
        logger.debug("Creating ReplicaVault...");
        // The cast needs a replica site, since createCCSVault creates a ReplicaVault only for
        // replica sites.
        ReplicaVault vault = (ReplicaVault)createCCSVault(site);
        logger.debug("Creating RootFolder...");
        FvHelper.service.createRootFolder(vault, host, rootFolderPath);
    }


    private static FvHost createCCSHost(Site site, String hostName) throws WTException
    {
        FvHost host = FvHost.newFvHost();
        try
        {
            host.setHostName(hostName);
        }
        catch ( WTPropertyVetoException e )
        {
            logger.error(e.getLocalizedMessage(), e);
        }
        host.setDomainRef(site.getDomainRef());
        // The host is saved before it is linked to the site, then refreshed so the returned copy
        // reflects the link.
        FvHost savedHost = (FvHost)PersistenceHelper.manager.save(host);
        FvHelper.service.addHostToSite(site, savedHost);
        return (FvHost)PersistenceHelper.manager.refresh(savedHost);
    }


    private static Vault createCCSVault(Site site) throws WTException
    {
        Vault vault = null;
        try
        {
            if ( site.isReplica() )
            {
                vault = ReplicaVault.newReplicaVault();
                ((ReplicaVault)vault).setContainerReference(site.getContainerReference());
            }
            else
            {
                vault = FvVault.newFvVault();
            }
            vault.setForCachedItems(false);
            vault.setAutoFolderCreate(true);
            vault.setDomainRef(site.getDomainRef());
            // A site named "North" gives the vault name "North_Vault".
            vault.setName(new StringBuilder().append(site.getName()).append("_").append("Vault").toString());
            vault.setReadOnly(false);
            vault.setEnabled(true);
            vault.setForCachedItems(true);
            vault.setDefaultTargetForSystemObjects(true);
            // The save result is cast to match the type created above.
            if ( site.isReplica() )
                vault = (ReplicaVault)PersistenceHelper.manager.save(vault);
            else
                vault = (FvVault)PersistenceHelper.manager.save(vault);
            // The site link is added only after the vault is persisted.
            vault = FvHelper.service.addVaultToSite(site, vault);
        }
        catch ( WTPropertyVetoException e )
        {
            logger.error(e.getLocalizedMessage(), e);
        }
        return vault;
    }


    /**
     * Returns the single remote vault of the site designated for automatic folder creation
     **/
    public static Vault getCCSVault(Site site) throws WTException
    {
        // Exactly one remote vault of the site must have auto folder creation set. Zero matches
        // raises message 42, and more than one raises message 43.
        Vector remoteVaults = MasterHelper.service.getRemoteVaults(site);
        ReplicaVault vault = null;
        int autoVaultCount = 0;
        for ( int i = 0; i < remoteVaults.size(); i++ )
        {
            ReplicaVault candidate = (ReplicaVault)remoteVaults.get(i);
            if ( candidate.isAutoFolderCreate() )
            {
                vault = candidate;
                autoVaultCount++;
            }
        }
        if ( autoVaultCount == 0 )
        {
            logger.error("No vaults found designated for automatic folder creation.");
            throw new WTException("wt.fv.fvResource", "42", null);
        }
        if ( autoVaultCount > 1 )
        {
            logger.error("More than one vault are designated for automatic folder creation.");
            throw new WTException("wt.fv.fvResource", "43", null);
        }
        return vault;
    }


    /**
     * Validates the uniqueness of the RootMount :
     * There is only one RootMount with the same host and RootFolder
     **/
    public static void validateRootMount(RootMount mount) throws WTException
    {
        // The lookup is by host and root folder, so at most one RootMount may exist for that pair.
        QueryResult queryResult = PersistenceHelper.manager.find(RootMount.class, mount.getHost(), "host",
                mount.getRootFolder());

        if ( queryResult.hasMoreElements() )
        {
            RootMount existing = (RootMount)queryResult.nextElement();
            // A new, unsaved mount is rejected whenever a match exists. A saved mount passes only
            // if it is the single match.
            if ( !PersistenceHelper.isPersistent(mount) )
                throw new WTException("wt.fv.fvResource", "9", null);
            if ( !PersistenceHelper.getObjectIdentifier(mount).equals(
            PersistenceHelper.getObjectIdentifier(existing) ) )
                throw new WTException("wt.fv.fvResource", "9", null);
            if ( queryResult.hasMoreElements() )
                throw new WTException("wt.fv.fvResource", "9", null);
        }
    }


    /**
     * Returns the number of root folders in the given vault
     **/
    public static int getNoOfRootFolders(Vault vault) throws WTException
    {
        int numberOfRootFolders = 0;
        try
        {
            QuerySpec qspec = new QuerySpec();
            qspec.setAdvancedQueryEnabled(true);
            int classIndex = qspec.addClassList(RootFolder.class, false);
            qspec.appendWhere(new SearchCondition(RootFolder.class, "vaultReference.key.id", "=",
                    PersistenceHelper.getObjectIdentifier(vault).getId()), classIndex, -1);
            // The query returns one row holding COUNT(*), which comes back as a BigDecimal.
            qspec.appendSelect(SQLFunction.newSQLFunction("COUNT", KeywordExpression.COLUMN_WILDCARD), false);
            logger.debug("getNoOfRootFolders: " + qspec.toString());
            QueryResult qres = PersistenceServerHelper.manager.query(qspec);
            if ( qres.size() > 0 )
                numberOfRootFolders = ((BigDecimal)((Object[])qres.nextElement())[0]).intValue();
            logger.debug("getNoOfRootFolders: numberOfRootFolders=" + numberOfRootFolders);
        }
        catch ( WTException e )
        {
            // A failed query is only logged, so a result of 0 can mean either no root folders or a
            // query error.
            logger.error(e.getLocalizedMessage(), e);
        }
        return numberOfRootFolders;
    }


    public static void addRemoteAutoFolder(Vault vault, RootFolder rootFolder) throws WTException
    {
        StandardMasterService.addRemoteAutoFolder(vault, PersistenceHelper.getObjectIdentifier(rootFolder).getId());
    }


    /**
     * Creates a physical sub folder of the root folder together with its folder and mounts
     **/
    public static void addLocalAutoFolder(RootFolder rootFolder) throws WTException
    {
        String physicalName = null;
        // A physical folder is only created in an enabled, writable root folder.
        if ( rootFolder.isEnabled() && !rootFolder.isReadOnly() )
            physicalName = createPhysicalFolder(rootFolder, getAutoFolderNameAppend(rootFolder));

        // A null name means the root folder is disabled or read-only, or the physical folder could
        // not be created. In every such case nothing is persisted.
        if ( physicalName == null )
        {
            logger.error("Creation of folder for vault " + rootFolder.getVault().getName()
                    + " failed. Physical file cannot be created.");
            throw new WTException("wt.fv.fvResource", "41", new Object[] {rootFolder.getVault().getName()});
        }
        // The mounts are built with the platform's file separator, because the physical folder was
        // created on this machine.
        addAutoMounts(rootFolder, createAutoFolder(rootFolder, physicalName), File.separator);
    }


    /**
     * Maps the object id of each sub folder mount on the given host to the
     * last path element of the mount placed under the given base path
     **/
    private static HashMap getSubFolderMountPaths(RootFolder rootFolder, FvHost host, String basePath)
        throws WTException
    {
        Enumeration folders = FvServerHelper.service.getAllFoldersForRootFolder(rootFolder);
        HashMap mountPaths = new HashMap();
        if ( folders != null )
        {
            while ( folders.hasMoreElements() )
            {
                Vector mounts = getMountsToFolder((FileFolder)folders.nextElement());
                if ( mounts != null )
                {
                    for ( FvMount mount : (Vector<FvMount>)mounts )
                    {
                        // Only mounts on the given host are remapped; mounts of the same folders
                        // on other hosts are left out of the map.
                        if ( mount != null && mount.getHost().equals(host) )
                        {
                            String path = mount.getPath();
                            int lastIndex = path.lastIndexOf(File.separator);
                            // ignore a trailing separator
                            if ( lastIndex == path.length() - 1 )
                                lastIndex = path.lastIndexOf(File.separator, path.length() - 2);
                            // With '/' as separator, a mount path "/v/r1/f3/" skips the trailing
                            // '/' and yields "/f3/", so a base path "/new" gives "/new/f3/";
                            // "/v/r1/f3" gives "/f3" and "/new/f3".
                            String subFolderName = path.substring(lastIndex);
                            if ( !subFolderName.startsWith(File.separator) )
                                subFolderName = File.separator + subFolderName;
                            String newPath = basePath + subFolderName;
                            // The key is the mount's object identifier string, which
                            // updateMountsWithoutChecking later resolves back to the link through
                            // ReferenceFactory.
                            mountPaths.put(mount.getPersistInfo().getObjectIdentifier().toString(), newPath);
                        }
                    }
                }
            }
        }
        return mountPaths;
    }


    /**
     * Returns the entries of the map whose paths do not exist or are not directories,
     * or null if all of them are directories
     **/
    private HashMap checkLocalFolderSubFolderMountPaths(String rootKey, HashMap mountPaths)
        throws WTPropertyVetoException, WTException
    {
        logger.trace("In checkLocalFolderSubFolderMountPaths");
        HashMap invalidPaths = null;
        if ( mountPaths != null )
        {
            String rootPath = (String)mountPaths.get(rootKey);
            File rootDir = new File(rootPath);
            if ( rootDir.exists() && rootDir.isDirectory() )
            {
                for ( String key : (Set<String>)mountPaths.keySet() )
                {
                    if ( key.equals(rootKey) )
                        continue;
                    String path = (String)mountPaths.get(key);
                    File dir = new File(path);
                    if ( dir.exists() && dir.isDirectory() )
                        continue;
                    String msg = new StringBuilder().append("The mount path [").append(path)
                            .append("] for the folder does not exist ").append("or is not a directory").toString();
                    logger.error(msg);
                    if ( invalidPaths == null )
                        invalidPaths = new HashMap();
                    invalidPaths.put(key, path);
                }
            }
            else
            {
                String msg = new StringBuilder().append("The mount path [").append(rootPath)
                        .append("] for the root folder does not exist ").append("or is not a directory").toString();
                logger.error(msg);
                if ( invalidPaths == null )
                    invalidPaths = new HashMap();
                invalidPaths.put(rootKey, rootPath);
            }
        }
        return invalidPaths;
    }


    /**
     * A negative result keeps the invalid paths in the method context,
     * otherwise the mounts are updated with the new paths
     **/
    public static void checkFolderSubFolderMountPathsComplete(Integer result, String contextKey,
            HashMap invalidPaths, HashMap newPaths)
        throws WTPropertyVetoException, WTException
    {
        // A negative result keeps the invalid paths under contextKey for the caller. Zero or a
        // positive result applies the new paths.
        if ( result.intValue() < 0 )
            MethodContext.getContext().put(contextKey, invalidPaths);
        else
            updateMountsWithoutChecking(newPaths);
    }


    private static void updateMountsWithoutChecking(HashMap mountPaths)
        throws WTPropertyVetoException, WTException
    {
        Transaction transaction = new Transaction();
        try
        {
            // All mounts are updated in one transaction, so one failing save rolls back every path
            // change. A null map commits nothing.
            transaction.start();
            if ( mountPaths != null )
            {
                for ( String key : (Set<String>)mountPaths.keySet() )
                {
                    String path = (String)mountPaths.get(key);
                    ObjectToObjectLink link = (ObjectToObjectLink)new ReferenceFactory().getReference(key).getObject();
                    if ( link instanceof FvMount )
                    {
                        ((FvMount)link).setPath(path);
                        ((FvMount)link).setStatus(FvMountStatus.UNKNOWN);
                    }
                    else if ( link instanceof RootMount )
                    {
                        ((RootMount)link).setPath(path);
                    }
                    PersistenceHelper.manager.save(link);
                }
            }
            transaction.commit();
            transaction = null;
        }
        finally
        {
            if ( transaction != null )
                transaction.rollback();
        }
    }


    @Override
    public FileFolder addFolder(Vault vault, FileFolder folder) throws WTException
    {
        return FvSurrogate.doAddFolder(vault, folder);
    }


    @Override
    public FvMount mountFolder(FvHost host, FileFolder folder, String path, boolean isLocal)
        throws WTPropertyVetoException, WTException
    {
        return mountFolder(host, folder, path, isLocal, false);
    }


    /**
     * Mounts the folder on the host; a mount on the default host of a cluster
     * is also added for every cluster host
     **/
    FvMount mountFolder(FvHost host, FileFolder folder, String path, boolean isLocal, boolean allowClusterNode)
        throws WTPropertyVetoException, WTException
    {
        // Individual cluster nodes may only be mounted when the caller passes allowClusterNode.
        // The public four-argument overload always passes false.
        if ( FvClusterServerHelper.isClusterNode(host) && !allowClusterNode )
            throw new WTException("Invalid Operation. Cannot mount on individual node in a cluster");

        FvProperties.getInfoLogger().info("Mounting folder " + folder.getName() + " on " + host.getHostName());
        Transaction transaction = new Transaction();
        new WTHashSet();
        FvMount mount;
        try
        {
            transaction.start();
            // The path is checked inside the transaction, so a rejected path rolls back before
            // anything is locked or saved.
            validateMountPath(path);
            // A mount on the default host is saved as VALID, and a copy with the same path is
            // saved for every cluster host in one batch. All of it commits or rolls back together.
            if ( host.hostType.equals(FvHostType.DEFAULT) )
            {
                PersistenceServerHelper.manager.lock(folder);
                PersistenceServerHelper.manager.lock(host);
                FvMount newMount = FvMount.newFvMount(folder, host);
                newMount.setPath(path);
                newMount.setLocal(isLocal);
                newMount.setStatus(FvMountStatus.VALID);
                validateMount(newMount);
                mount = (FvMount)PersistenceHelper.manager.save(newMount);
                WTCollection clusterHosts = FvClusterServerHelper.getAllClusterHosts((ObjectIdentifier)host.getSiteReference()
                        .getKey());
                if ( clusterHosts != null && clusterHosts.size() != 0 )
                {
                    Iterator iterator = clusterHosts.persistableIterator();
                    WTHashSet clusterMounts = new WTHashSet();
                    while ( iterator.hasNext() )
                    {
                        FvHost clusterHost = (FvHost)iterator.next();
                        PersistenceServerHelper.manager.lock(host);
                        FvMount clusterMount = FvMount.newFvMount(folder, clusterHost);
                        clusterMount.setPath(path);
                        clusterMount.setLocal(isLocal);
                        validateMount(clusterMount);
                        clusterMounts.add(clusterMount);
                    }
                    WTHashSet savedMounts = (WTHashSet)PersistenceHelper.manager.save(clusterMounts);
                }
                else
                {
                    logger.error("No hosts in cluster !!!,most probably all are standalone  ");
                }
            }
            else
            {
                PersistenceServerHelper.manager.lock(folder);
                PersistenceServerHelper.manager.lock(host);
                FvMount newMount = FvMount.newFvMount(folder, host);
                newMount.setPath(path);
                newMount.setLocal(isLocal);
                // Mounts on non-default hosts are saved without an explicit status.
                validateMount(newMount);
                mount = (FvMount)PersistenceHelper.manager.save(newMount);
            }
            transaction.commit();
            transaction = null;
        }
        finally
        {
            if ( transaction != null )
                transaction.rollback();
        }
        return mount;
    }


    @Override
    public void unmountFolder(FvHost host, FileFolder folder) throws WTException
    {
        unmountFolder(host, folder, false);
    }


    /**
     * Removes the mount of the folder on the host; for the default host of a cluster
     * the mounts on all cluster hosts are removed too
     **/
    public void unmountFolder(FvHost host, FileFolder folder, boolean allowClusterNode) throws WTException
    {
        if ( FvClusterServerHelper.isClusterNode(host) && !allowClusterNode )
            throw new WTException("Invalid Operation. Cannot mount on individual node in a cluster");

        Transaction transaction = new Transaction();
        try
        {
            transaction.start();
            PersistenceServerHelper.manager.lock(folder);
            // For the default host, the mounts on all cluster hosts and on the default host itself
            // are deleted together. Hosts without a mount for the folder are skipped, so
            // unmounting an unmounted folder changes nothing.
            if ( host.getHostType().equals(FvHostType.DEFAULT) )
            {
                WTCollection clusterHosts = FvClusterServerHelper.getAllClusterHosts(host.getSiteReference()
                        .getObjectId());
                clusterHosts.add(host);
                WTHashSet mounts = new WTHashSet();
                Iterator iterator = clusterHosts.persistableIterator();
                while ( iterator.hasNext() )
                {
                    FvHost clusterHost = (FvHost)iterator.next();
                    PersistenceServerHelper.manager.lock(clusterHost);
                    FvMount mount = getFvMountFromCache(folder, clusterHost);
                    if ( mount != null )
                        mounts.add(mount);
                }
                if ( mounts.size() > 0 )
                    PersistenceHelper.manager.delete(mounts);
            }
            else
            {
                PersistenceServerHelper.manager.lock(host);
                FvMount mount = getFvMountFromCache(folder, host);
                if ( mount != null )
                    PersistenceHelper.manager.delete(mount);
            }
            transaction.commit();
            transaction = null;
        }
        finally
        {
            if ( transaction != null )
                transaction.rollback();
        }
    }


    @Override
    public DeletedFilesStatistics cleanUpFolder(FvFolder folder) throws WTException
    {
        Date startTime = null;
        // The start time is only taken when debug logging is on, and it is only read under the
        // same check.
        if ( logger.isDebugEnabled() )
            startTime = new Date();

        FvMount localMount = getLocalMount(folder);
        // Cleanup needs a local mount for the folder (message 14) whose path is an existing
        // directory (message 15).
        if ( localMount == null )
            throw new WTException("wt.fv.fvResource", "14", null);

        File dir = new File(localMount.getPath());
        if ( !dir.isDirectory() )
            throw new WTException("wt.fv.fvResource", "15", null);

        logger.debug("Cleaning up FvFolder " + folder);
        DeletedFilesStatistics stats = cleanUpFolder(dir, folder);

        if ( logger.isDebugEnabled() )
        {
            Date endTime = new Date();
            // For example, a start at 10 000 ms and an end at 12 500 ms log 2500 milliseconds.
            long elapsed = endTime.getTime() - startTime.getTime();
            logger.debug("CleanUp Started  at " + startTime);
            logger.debug("CleanUp Finished at " + endTime);
            logger.debug("CleanUp time was    " + elapsed + " milliseconds");
        }
        return stats;
    }


    @Override
    public DeletedFilesStatistics cleanUpFolders(FvVault vault) throws WTException
    {
        DeletedFilesStatistics stats = new DeletedFilesStatistics();
        QuerySpec qspec = new QuerySpec(FvFolder.class);
        qspec.appendWhere(new SearchCondition(FvFolder.class, "vaultReference.key.id", "=",
                PersistenceHelper.getObjectIdentifier(vault).getId()));
        QueryResult qres = PersistenceHelper.manager.find(qspec);
        // Statistics from every FvFolder of the vault are summed. The first folder without a
        // usable local mount throws and ends the run.
        while ( qres.hasMoreElements() )
            stats.updateStatistics(cleanUpFolder((FvFolder)qres.nextElement()));
        return stats;
    }


    @Override
    public FvPolicyRule addPolicyRule(FvPolicyRule rule) throws WTException
    {
        return surrogate.doAddPolicyRule(rule);
    }

}    // end of class
