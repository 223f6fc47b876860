package wt.fv;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.cache.CacheManager;
import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.HolderToContent;
import wt.content.Streamed;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.method.MethodServerException;
import wt.org.UserNotFoundException;
import wt.pom.Transaction;
import wt.query.CompositeQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardFvService extends StandardManager implements FvService, FvServiceSvr, Serializable {

    private static FvFolderCache _fvFolderCache;

    private static FvMountCache _fvMountCache;

    private static ActiveFolderCache _activeFolderCache;

    private static HostCache _hostCache;

    private static VaultCache _vaultCache;

    private static final Logger logger;

    private static final Object object;

    /**
     * Cache holding the hosts of the local site.
     */
    public static class HostCache extends CacheManager {

        public HostCache() throws RemoteException
        {
            super(); // call super constructor
        }

    }

    /**
     * Cache for file folders.
     */
    public static class FvFolderCache extends CacheManager {
	    public FvFolderCache() throws RemoteException {
		    super(); // call super constructor
	    }
    }

    /**
     * Checks every directory of the mount path (a path may hold two directories
     * separated by ";") and stores the resulting status on the mount. A mount
     * path is valid only if a test file can be written to it and read back.
     *
     * @param mount
     * @return true if the mount path is valid and the status could be stored
     */
    private boolean validateFvMountPath(FvMount mount)
    {
        boolean mntPthStat = false;
        int semicolonIdx = -1;
        FvMountStatus state;
        String path = mount.getPath();
        String filename = new String("fjr59dsn.fhr");
        String msg = new String("ajsjditi5md94mdi40dm4d0-3ndkflg4");
        String fileContent = null;
        Vector<String> fvMountPaths = new Vector<String>();
        File fvWriteable = null;
        // Only the first ";" splits the path; anything after it, including further semicolons,
        // stays in the second entry.
        semicolonIdx = path.indexOf(";");
        if (semicolonIdx == -1) {
            fvMountPaths.addElement(path);
        } else {
            fvMountPaths.addElement(path.substring(0, semicolonIdx));
            fvMountPaths.addElement(path.substring(semicolonIdx + 1));
        }
        /*
         * Check that each mounted path exists and is writable before using it,
         * so that an unusable mount point is caught early.
         */
        for (int i = 0; i < fvMountPaths.size(); i++) {
            try {
                String dirPath = fvMountPaths.elementAt(i);
                File dir = new File(dirPath);
                if (!dir.exists()) {
                    mntPthStat = false;
                    logger.debug("Error!!! Mount path [" + dirPath + "] of folder ["
                            + mount.getFolder().getName() + "] to host ["
                            + mount.getHost().getHostName()
                            + "] does not exist. Please change " +
                            "mount path or create appropriate " +
                            "directory structure.");
                    // A missing path, or one that is not a directory, stops the check and leaves
                    // the result false.
                    break;
                } else if (!dir.isDirectory()) {
                    mntPthStat = false;
                    logger.debug("Error!!! Mount path [" + dirPath + "] of folder ["
                            + mount.getFolder().getName() + "] to host ["
                            + mount.getHost().getHostName()
                            + "] is not a directory. Please change " +
                            "mount path or create appropriate " +
                            "directory structure.");
                    break;
                } else {
                    // The same fixed file name is used in every directory; an existing file of
                    // that name is overwritten and then deleted.
                    fvWriteable = new File(dir, filename);
                    try (
                            FileWriter fwr = new FileWriter(fvWriteable);
                            BufferedWriter bufferedWriter = new BufferedWriter(fwr)
                    ) {
                        bufferedWriter.write(msg);
                        bufferedWriter.flush();
                    }
                    try (
                            FileReader fileReader = new FileReader(fvWriteable);
                            BufferedReader bufferedReader = new BufferedReader(fileReader)
                    ) {
                        fileContent = bufferedReader.readLine();
                    }
                    // The test file is removed before the comparison, so nothing stays behind
                    // whatever the outcome.
                    fvWriteable.delete();
                    // Only the first line is read back; trim lets trailing whitespace pass.
                    if ((fileContent != null) && (msg.equals(fileContent.trim()))) {
                        mntPthStat = true;
                    }
                }
            } catch (IOException ioEx) {
                logger.error(ioEx.getLocalizedMessage(), ioEx);
                mntPthStat = false;
            }
        }
        state = null;
        if (mntPthStat) {
            state = FvMountStatus.VALID;
        } else {
            state = FvMountStatus.INVALID;
        }
        // The mount is locked and then re-read inside the transaction, so the status is written
        // onto a current copy of the row.
        Transaction trx = new Transaction();
        try {
            trx.start();
            PersistenceServerHelper.manager.lock(mount);
            mount = (FvMount) PersistenceServerHelper.manager.restore(mount);
            mount.setStatus(state);
            mount.setLastStatusUpdateTime(new Timestamp(System.currentTimeMillis()));
            PersistenceServerHelper.manager.update(mount);
            trx.commit();
            // Clearing the reference after commit keeps the finally block from rolling back a
            // committed transaction.
            trx = null;
        } catch (WTException wte) {
            // A failure to store the status returns false even when the path itself passed; the
            // finally block rolls back.
            return false;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        return mntPthStat;
    }

    private boolean validateHostName(String hostName) {
        // True only when the name resolves to an address, which may need a name service lookup.
        try {
            InetAddress.getByName(hostName);
        } catch (UnknownHostException e) {
            return false;
        }
        return true;
    }

    private Vector getHostMounts(FvHost fvHost, boolean blockChanges) throws WTException {
        Vector mounts = new Vector();
        QuerySpec query = new QuerySpec(FvMount.class);
        // When true, the query locks the mount rows it returns for the caller's transaction.
        query.setLock(blockChanges);
        // A mount's role B is its host, so this selects the mounts of the given host.
        SearchCondition cond = new SearchCondition(FvMount.class, "roleBObjectRef.key.id",
                "=",
                PersistenceHelper.getObjectIdentifier(fvHost).getId());
        query.appendWhere(cond);
        QueryResult qr = PersistenceHelper.manager.find(query);
        while (qr.hasMoreElements()) {
            mounts.addElement((FvMount) qr.nextElement());
        }
        return mounts;
    }

    /**
     * Returns the mounts of the given host. The mounts are not locked.
     *
     * @param fvHost host whose mounts are requested
     * @return Vector - the mounts of the host
     */
    public Vector getHostMounts(FvHost fvHost) throws WTException {
        return getHostMounts(fvHost, false); // don't need to set lock
    }

    /**
     * initialize the backing store for the cache
     *
     */
    private static void initCache() {

        try {
            if (_fvFolderCache == null) {
                _fvFolderCache = new FvFolderCache();
            }

            if (_fvMountCache == null)
            {
                _fvMountCache = new FvMountCache();
            }

            if (_activeFolderCache == null)
            {
                _activeFolderCache = new ActiveFolderCache();
            }

            if (_hostCache == null)
            {
                _hostCache = new HostCache();
            }

            if (_vaultCache == null)
            {
                _vaultCache = new VaultCache();
            }
        } catch (RemoteException re) {
            logger.debug("StandardFvService: can not create new Cache:" + re);
            logger.error(re.getLocalizedMessage(), re);
            re.printStackTrace();
        }
    }

    /**
     * Gets the instance of the FvFolderCache
     * @return returns a FvFolderCache object
     * @throws MethodServerException
     */
    protected static FvFolderCache getFvFolderCache() throws MethodServerException {

        if (_fvFolderCache == null) {
            initCache();
        }
        return (_fvFolderCache);
    }

    protected static FvMountCache getFvMountCache() throws MethodServerException {

        if (_fvMountCache == null) {
            initCache();
        }
        return (_fvMountCache);
    }

    protected static ActiveFolderCache getActiveFolderCache() throws MethodServerException {

        if (_activeFolderCache == null) {
            initCache();
        }
        return (_activeFolderCache);
    }

    /**
     * Gets the instance of the HostCache
     *
     * @return returns a HostCache object
     * @throws MethodServerException
     */
    protected static HostCache getHostCache() throws MethodServerException {

        if (_hostCache == null) {
            initCache();
        }
        return (_hostCache);
    }

    protected static VaultCache getVaultCache() {
        if (_vaultCache == null) {
            initCache();
        }
        return (_vaultCache);
    }

    /**
     * Removes the cached host array from the host cache, so that the next
     * lookup does not return stale hosts.
     * @throws WTException
     */
    protected static void remHostArrayFromHostCache() throws WTException {

    	logger.debug(" In remHostArrayFromHostCache ");
        StandardFvService.HostCache hc = StandardFvService.getHostCache();
          FvHost [] hostArrObj  = (FvHost[]) hc.get("FvHostCacheKey");
        // The entry is removed only when one is present.
        if (hostArrObj!= null)
                hc.remove("FvHostCacheKey");
    }

    /**
     * Reads the hosts of the local site and puts them as an array into the
     * host cache. Returns false if the local site cannot be found.
     */
    protected static boolean putHostArrayToHostCache() throws WTException {
    	logger.debug(" In putHostArrayToHostCache ");
        Site localSite = InterSvrComHelper.service.getLocalSite();
        logger.debug("for site " + localSite);
        if (localSite == null) {
            logger.error("StdFvService: could not find local site (ok if installation)");
            return false;
        }
        logger.debug("for site " + localSite.getName());

            QueryResult qr = PersistenceHelper.manager.navigate (localSite,
                                    "host", SiteHostLink.class, true);
            // The array is sized from the result count and exactly that many elements are read.
            int hostNum = qr.size();
            logger.debug(" Total number of hosts hostNum =  " + hostNum);
            FvHost fvHostArr [] = new FvHost[hostNum];
            for(int i = 0; i < hostNum; i++)
            {
                FvHost a_host = (FvHost) qr.nextElement();
                logger.debug(" FvHost a_host = "+ a_host.getHostName());
                fvHostArr[i] = a_host;          //save server object to an array
            }

            logger.debug(" hostArr "+ fvHostArr +"  hostArr.length " +fvHostArr.length);
            // This replaces any earlier array under the key that remHostArrayFromHostCache
            // removes.
            getHostCache().put("FvHostCacheKey", (FvHost[]) fvHostArr);
            return true;
    }

    /**
     * If the local site is flagged as master, replica or production replica
     * peer, resets these flags to false as administrator.
     *
     * @throws ManagerException
     */
    private void checkMasterAttr() throws ManagerException
    {
        // Access checks are off for the whole method; the previous setting is restored in the
        // outer finally.
        boolean pushAndFnge = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            Site localSite = InterSvrComHelper.service.getLocalSite();
            if (localSite != null) {
                if (localSite.isMaster() || localSite.isReplica() || localSite.isProdReplPeer()) {
                    //here set it back to the default case.
                    SessionContext oldContext = SessionContext.newContext();
                    try {
                        SessionHelper.manager.setAdministrator();
                        localSite.setReplica(false);
                        localSite.setMaster(false);
                        localSite.setProdReplPeer(false);
                        PersistenceServerHelper.manager.update(localSite);
                    } catch (UserNotFoundException unfe) {
                        // administrator not found: leave the site unchanged
                    } catch (WTException wte) {
                        logger.debug("Couldn't update the local master site to the default case.");
                        logger.error(null, wte);
                    } catch (WTPropertyVetoException wtpe) {
                        logger.debug("Couldn't update the local master site to the default case.");
                        logger.error(null, wtpe);
                    } finally {
                        SessionContext.setContext(oldContext);
                    }

                }
            }
        } catch (WTException wte) {
            logger.debug("ERROR: in initializing default master site.");
            logger.error(null, wte);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(pushAndFnge);
        }
    }

    /**
     * Given the folderId, it returns the FileFolder instance from the DB.
     *
     * @param id-
     *            folder OID
     * @return FileFolder
     * @throws WTException
     */
    public static FileFolder getFolderById(long id) throws WTException
    {
        FileFolder fvFolder = null;
        QueryResult fvQR = null;
        QuerySpec qs = null;
        qs = new QuerySpec(FileFolder.class);
        qs.appendWhere(new SearchCondition(FileFolder.class, "thePersistInfo.theObjectIdentifier.id",
                "=", id));
        fvQR = PersistenceHelper.manager.find(qs);
        // The first match is returned; null when no folder has this id.
        while (fvQR.hasMoreElements()) {
            fvFolder = (FileFolder) fvQR.nextElement();
            logger.debug("getFolderById: Found FvFolder " + fvFolder);
            return fvFolder;
        }
        return (null);
    }

    /**
     * Same as getFileLocation(appdata, null); the content holder is looked up.
     *
     * @param appdata
     * @return
     */
    public static Vector getFileLocation(ApplicationData appdata) {
        return getFileLocation(appdata, (ContentHolder) null);
    }

    /**
     * Returns the file locations of the content: the paths on the mounts
     * with host, the paths on the mounts without host and, last, the view
     * content URL.
     *
     * @param appdata
     * @param holder
     * @return
     */
    public static Vector getFileLocation(ApplicationData appdata, ContentHolder holder) {
        Vector results = new Vector(5);
        Vector v_fvMountPaths;
        String mountPoint_files = new String("");
        String item_files = new String("");

        try {

            ObjectReference or = appdata.getStreamData();

            if (or == null) {
                return results;
            }

            Streamed streamed = (Streamed) or.getObject();

            if (streamed == null)
                return results;

            if (streamed instanceof StoredItem) {
                StoredItem storedItem = (StoredItem) streamed;
                v_fvMountPaths = new Vector();
                // Access checks are off only while the folder and its mounts are read; the
                // previous setting is restored even on early return.
                boolean setAdmin = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    FileFolder folder = storedItem.getFolder();
                    if (folder == null) {
                        return results; // if folder does not exist
                    }

                    if (folder.getVault() == null) {
                        return results;
                    }

                    v_fvMountPaths = getFvMountsFromCache(folder);

                    for (int i = 0; i < v_fvMountPaths.size(); i++) {
                        FvMount m = (FvMount) v_fvMountPaths.elementAt(i);
                        FvHost h = m.getHost();
                        // Mounts on the default cluster node are left out, here and in the loop
                        // below.
                        if (!FvClusterServerHelper.isDefaultNode(h)) {
                            item_files = "file://" + h.getHostName();
                            item_files += "/";
                            item_files += m.getPath();
                            item_files += "/";
                            item_files += storedItem.getName();
                            results.addElement(item_files);
                        }
                    }
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(setAdmin);
                }

                // one more loop through the mounts, adding the paths without host
                for (int i = 0; i < v_fvMountPaths.size(); i++) {
                    FvMount m = (FvMount) v_fvMountPaths.elementAt(i);
                    if (!FvClusterServerHelper.isDefaultNode(m.getHost())) {
                        mountPoint_files = "file://" + m.getPath();
                        mountPoint_files = mountPoint_files + "/";
                        mountPoint_files = mountPoint_files + storedItem.getName();
                        results.addElement(mountPoint_files);
                    }
                }

            }

            // add httpPath as the last possible location for the caller to use
            if (holder == null)
                holder = getContentHolder(appdata);

            if (holder != null) {

                String urlString = appdata.getViewContentURL(holder).toString();
                results.addElement(urlString);
            }
        } catch (Exception e) {

            // Any failure is logged and the locations gathered so far are still returned.
            logger.error(e.getLocalizedMessage(), e);
            logger.debug("StandardFvService - Unable to get direct file location.");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("-- getFileLocation --------------------------------------");
            logger.debug("Paths found: " + results.size());
        }

        return (results);
    }

    /**
     * Returns all file locations of the content joined into one string.
     *
     * @param appdata
     * @param separator To be used between file paths, otherwise ";" separator shall be used
     * @return
     */
    public static String getFileLocation(ApplicationData appdata, String separator) {
        String results = new String("");
        String separator_ = null;

        // A null or empty separator falls back to ";". Entries a, b, c give "a;b;c" with no
        // trailing separator; no locations give "".
        if ((separator != null) && (separator.length() != 0))
            separator_ = separator;
        else
            separator_ = ";";
        try {
            Vector vResults = getFileLocation(appdata);
            for (int i = 0; i < vResults.size(); i++) {
                results += vResults.elementAt(i);
                if (i < vResults.size() - 1)
                    results += separator_;
            }
        } catch (Exception e) {
            logger.debug("StandardFvService - Unable to get direct file location.", e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("");
            logger.debug(results);
            logger.debug("-- getFileLocation - end --------------------------------");
        }
        return (results);
    }

    private static ContentHolder getContentHolder(ApplicationData data) {
        ContentHolder holder = null;
        try {
            QueryResult result = PersistenceHelper.manager.navigate(data, "theContentHolder",
                    HolderToContent.class);
            // Only the first holder found is used; a failed lookup is logged at debug level and
            // yields null.
            if (result.hasMoreElements()) {
                holder = (ContentHolder) result.nextElement();
            }
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage(), e);
        }
        return holder;
    }

    /**
     *
     * @param folder
     *            <code>FileFolder</code> object
     * @return the mounts of the folder
     */
    public static Vector getMountsToFolder(FileFolder folder) {
        Vector vector = new Vector();
        try {
            vector = getFvMountsFromCache(PersistenceHelper.getObjectIdentifier(folder));
        } catch (WTException wte) {
            logger.error("Exception while getting mounts to folder", wte);
        }
        return vector;
    }

    /**
     *
     * @param root
     * @return the mounts of the root folder
     */
    public static Vector getMountsToRootFolder(RootFolder root) {
        Vector vector = new Vector();
        try {
            QuerySpec qs = null;
            qs = new QuerySpec(RootMount.class);
            // Role B of a RootMount is the root folder, so this selects the mounts of the given
            // root.
            qs.appendWhere(new SearchCondition(RootMount.class, "roleBObjectRef.key.id", "=",
                    PersistenceHelper.getObjectIdentifier(root).getId()));
            QueryResult qr = PersistenceHelper.manager.find(qs);
            while (qr.hasMoreElements()) {
                vector.addElement((RootMount) qr.nextElement());
            }
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage(), e);
        }
        return vector;
    }

    /**
     * Searches the database, without caching, for the mounts of the stored
     * items of the given application data and builds their file URLs.
     *
     * @param notReplicationAwareMaps values are collections of content items
     * @param map filled with the stored item of each application data
     * @return map from application data to the list of its file URLs
     * @throws WTException
     */
    public static WTKeyedMap getFileURLs(WTKeyedMap notReplicationAwareMaps, WTValuedHashMap map) throws WTException {
        // collect the OIDs of all ApplicationData items
        HashSet dataOIDs = new HashSet(notReplicationAwareMaps.size() * 2);
        Collection values = notReplicationAwareMaps.values();
        for (Iterator i = values.iterator(); i.hasNext();) {
            WTCollection collection = (WTCollection) i.next();
            for (Iterator j = collection.persistableIterator(); j.hasNext();) {
                ContentItem ci = (ContentItem) j.next();
                if (ci instanceof ApplicationData) {
                    dataOIDs.add(PersistenceHelper.getObjectIdentifier(ci));
                }
            }
        }
        // No query is run when there is nothing to look up; the shared empty map is returned.
        if (dataOIDs.size() == 0) {
            return CollectionsHelper.EMPTY_MAP;
        }
        // run queries in batches to fetch the stored items, mounts and hosts of the data
        WTKeyedMap result = new WTKeyedHashMap(dataOIDs.size());
        new HashMap(dataOIDs.size());
        CompositeQuerySpec cqs = new CompositeQuerySpec();
        Class appData = ApplicationData.class;
        Class fvItem = FvItem.class;
        Class fvMount = FvMount.class;
        Class fvHost = FvHost.class;
        int maxQuerySize = 250;
        int dataOfs = 0;
        long[] ids;
        Iterator i = dataOIDs.iterator();
        int appDataIndex;
        int fvIndex;
        int mountIndex;
        int hostIndex;
        do {
            // The do-while runs at least once; the empty case has already returned, so this array
            // is never of length zero.
            ids = new long[Math.min(maxQuerySize, dataOIDs.size() - dataOfs)];
            for (int j = 0; j < ids.length; j++) {
                ids[j] = ((ObjectIdentifier) i.next()).getId();
            }
            QuerySpec qs = new QuerySpec();
            appDataIndex = qs.appendClassList(appData, true);
            fvIndex = qs.addClassList(fvItem, true);
            mountIndex = qs.appendClassList(fvMount, true);
            hostIndex = qs.appendClassList(fvHost, true);
            qs.appendWhere(new SearchCondition(appData, "thePersistInfo.theObjectIdentifier.id", (long[]) ids),
                    new int[] { appDataIndex });
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(appData, "streamData.key.id", fvItem,
                    "thePersistInfo.theObjectIdentifier.id"), new int[] { appDataIndex, fvIndex });
            qs.appendAnd();
            qs.appendWhere(
                    new SearchCondition(fvItem, "folderReference.key.id", fvMount, "roleAObjectRef.key.id"),
                    new int[] { fvIndex, mountIndex });
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(fvHost, "thePersistInfo.theObjectIdentifier.id", fvMount,
                    "roleBObjectRef.key.id"), new int[] { hostIndex, mountIndex });
            qs.setAdvancedQueryEnabled(true);
            cqs.addComponent(qs);

            // Each batch of at most 250 OIDs becomes one component of the composite query, and the
            // shared iterator carries on across batches, so every OID lands in exactly one batch.
            // For 600 OIDs, dataOfs goes 0, 250, 500, giving batches of 250, 250 and 100, and the
            // loop stops at 750.
            dataOfs += maxQuerySize;
        } while (dataOfs < dataOIDs.size());
        cqs.setAdvancedQueryEnabled(true);
        Persistable[] items;
        QueryResult qr = PersistenceServerHelper.manager.query(cqs);
        while (qr.hasMoreElements()) {
            items = (Persistable[]) qr.nextElement();
            // Every batch adds the four classes in the same order, so the indices kept from the
            // last batch are used for the rows of all batches.
            ApplicationData data = (ApplicationData) items[appDataIndex];
            StoredItem sitem = (StoredItem) items[fvIndex];
            FvMount mount = (FvMount) items[mountIndex];
            FvHost host = (FvHost) items[hostIndex];

            // An application data reached through several mounts gives several rows; the same
            // stored item is put again each time and one path is added per row. Data with no
            // stored item, mount or host matching the join conditions gives no row and is absent
            // from the result.
            map.put(data, sitem);
            String path = "file://" + host.getHostName() + "/" + mount.getPath() + "/" + sitem.getName();
            List values_ = (List) result.get(data);
            if (values_ == null)
                result.put(data, values_ = new ArrayList());
            values_.add(path);
        }
        return result;
    }

}
