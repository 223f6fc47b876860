/*
 * Builds an in-memory snapshot of file-vault configuration: sites, hosts, vaults, folders, root
 * folders, mounts and vault schedule state. It also passes administrative edits on to the
 * file-vault, master and persistence services. A caller gets an instance from reset, which asks
 * the method server to run _createFvMountInfoMaster. That clears every table and loads the sites,
 * then each site's hosts, vaults, folders, replica vaults, replica folders and root folders, and
 * finally the mounts when asked. Lookups and the Choice and JComboBox fillers only read these
 * tables. Mutating methods write through services and never update the tables, so call reset again
 * to see the result.
 */
package wt.clients.filevault;

import java.awt.Choice;
import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fv.FileFolder;
import wt.fv.FvClusterHelper;
import wt.fv.FvClusterServerHelper;
import wt.fv.FvFolder;
import wt.fv.FvHelper;
import wt.fv.FvHost;
import wt.fv.FvHostType;
import wt.fv.FvMount;
import wt.fv.FvVault;
import wt.fv.ReplicaCleanUp;
import wt.fv.RootFolder;
import wt.fv.RootMount;
import wt.fv.Vault;
import wt.fv.master.MasterHelper;
import wt.fv.master.ReplicaFolder;
import wt.fv.master.ReplicaVault;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.scheduler.PersistantArg;
import wt.scheduler.SchedStatusInfo;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.ScheduleItem;
import wt.scheduler.SchedulingHelper;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTStandardDateFormat;

/**
 * Implements RemoteAccess so the static factory _createFvMountInfoMaster can be called by name
 * through RemoteMethodServer.invoke, as reset does. Serializable is also declared on every nested
 * class, so the whole object graph of tables is serializable.
 */
public class FvMountInfoMaster
    implements Serializable, RemoteAccess
{

    /**
     * Loaded lazily by getRB. The vault-type fillers also assign it through getRB, so once set it
     * keeps the locale of the first call.
     */
    private ResourceBundle _rb;
    private final boolean DEBUG = true;
    /**
     * Cached by _reset after loading. It stays null on an instance that was never reset, and then
     * isSiteAdmin asks the container service each time.
     */
    private Boolean bSiteAdmin;
    /**
     * Filled per site in load order: first a site's local vaults from initVaults, then its replica
     * vaults from initRemoteVaults. Index-based callers such as cleanVault(int) therefore follow
     * that order.
     */
    private Vector<Vault> _vaults;
    /**
     * Holds local folders only. Replica folders are kept in _remFolderKeys and _siteRemoteFolders,
     * so name and id lookups consult both.
     */
    private Vector<FileFolder> _folders;
    /**
     * Hosts of all loaded sites in site order, without default cluster nodes. addNewMount(int) and
     * getHost(int) index into this vector.
     */
    private Vector<FvHost> _hosts;
    private Vector<RootFolder> _rootFolders;
    /**
     * Id tables are keyed by the persistence object id, as built by getObjectId or
     * PersistenceHelper.getObjectIdentifier(...).getId().
     */
    private Hashtable<Long, Vault> _vaultKeys;
    private Hashtable<Long, FileFolder> _folderKeys;
    private Hashtable<Long, RootFolder> _rootFolderKeys;
    private Hashtable<Long, FvHost> _hostKeys;
    /**
     * Each MyHashMap maps an id to a list. This one maps a folder id to the MountInfo objects of
     * mounts whose vault is a local FvVault.
     */
    private MyHashMap _folderMounts;
    /**
     * Folder id to MountInfo lists for mounts whose vault is not an FvVault, as split in
     * initMountInfo.
     */
    private MyHashMap _remoteFolderMounts;
    /**
     * Root folder id to the MountInfo objects of its root mounts, rebuilt by initRootMountInfo.
     */
    private MyHashMap _rootFolderMounts;
    /**
     * Vault id to mount infos of local vaults. _remoteVaultKeyedMounts is the replica counterpart,
     * and addSiteMounts copies both into _siteMounts.
     */
    private MyHashMap _vaultKeyedMounts;
    private MyHashMap _remoteVaultKeyedMounts;
    /**
     * Host id to folder-mount infos. Root mounts are kept apart in _hostKeyedRootMounts, and
     * isFolderPathAlreadyInUse reads both.
     */
    private MyHashMap _hostKeyedMounts;
    private MyHashMap _hostKeyedRootMounts;
    /**
     * Holds folder-mount and root-mount infos together, keyed by mount id. getMount and
     * getRootMount tell the two kinds apart by which mount object the info carries.
     */
    private Hashtable<Long, MountInfo> _mounts;
    /**
     * The local site is always element 0, followed by replica sites other than the local one, as
     * initSites adds them.
     */
    private Vector<Site> _sites;
    private Hashtable<Long, Site> _siteKeys;
    /**
     * Site id to local vaults. _siteRemoteVaults below holds the site's replica vaults, and
     * several loaders read both.
     */
    private MyHashMap _siteVaults;
    private MyHashMap _siteRemoteVaults;
    private MyHashMap _siteHosts;
    private MyHashMap _siteFolders;
    /**
     * Filled only when mounts are loaded, by initSiteMounts after initMountInfo has built the
     * vault-keyed maps.
     */
    private MyHashMap _siteMounts;
    private MyHashMap _siteRootFolders;
    /**
     * Vault id to the schedule display state built while vaults are loaded. Vaults with no
     * matching schedule item get an entry built from null.
     */
    private Hashtable<Long, VaultSchedInfo> _vaultSched;
    /**
     * Lazily filled caches of vault id to ScheduleItem. _remSched holds items for replica vaults
     * and _locSched for local vaults, and each is filled by one fetchSchedItems call in
     * getLatestScheduleItem.
     */
    Hashtable<Long, ScheduleItem> _remSched;
    Hashtable<Long, ScheduleItem> _locSched;
    /**
     * These class and method names match the literals passed to fetchSchedItems by
     * getLatestScheduleItem, and fetchSchedItems compares against the replication class name to
     * choose its cache.
     */
    private static final String REV_CLASS = "wt.fv.StandardFvService";
    private static final String REV_METHOD = "reVaulting";
    private static final String REPL_CLASS = "com.ptc.windchill.enterprise.replication.server.ReplicationHelper";
    private static final String REPL_METHOD = "executeReplicationSchedule";
    /**
     * The same "-" is used by MountInfo for a missing root folder name and for false flags.
     */
    protected static final String EMPTY_STR = "-";

    /**
     * Flattens one folder mount or one root mount into fields and display strings, all computed
     * once in the constructor. Later changes to the mount do not show until a new instance is
     * built.
     */
    class MountInfo
        implements Serializable
    {
		private FvHost _host;
        public String _hostName;
        private FileFolder _folder;
        private RootFolder _rootFolder;
        private String _rootFolderName;
        private long _folderID;
        private String _folderName;
        private Vault _vault;
        public String _vaultName;
        public String _path;
        public String _number;
        /**
         * Comes from the mount's own isLocal flag. It is independent of isMountLocal, which tests
         * the folder's class.
         */
        public boolean _local;
        public boolean _vault_enabled;
        public boolean _folder_enabled;
        /**
         * Set when either the vault or the folder is read-only. The constructors compute it;
         * nothing else writes it.
         */
        public boolean _readOnly;
        private Long _mountID;
        private FvMount _mount;
        private RootMount _rootMount;
        private String _status;
        private String _lastStatusUpdateTime;
        private String _hostType;

        public String getPath()
        {
            return _path;
        }

        /**
         * Returns a copy of the sequence-number text. Both constructors always set it.
         */
        public String getNumber()
        {
            return new String(_number);
        }

        /**
         * Flags are rendered as "+" for true and "-" for false, here and in the other flag
         * getters.
         */
        public String getLocal()
        {
            return _local ? "+" : "-";
        }

        public FvMount getMount()
        {
            return _mount;
        }

        public RootMount getRootMount()
        {
            return _rootMount;
        }

        public FvHost getHost()
        {
            return _host;
        }

        public Long getMountID()
        {
            return _mountID;
        }

        public Vault getVault()
        {
            return _vault;
        }

        public FileFolder getFolder()
        {
            return _folder;
        }

        public RootFolder getRootFolder()
        {
            return _rootFolder;
        }

        public String getFolderName()
        {
            return _folderName;
        }

        public String getRootFolderName()
        {
            return _rootFolderName;
        }

        public String getVaultEnabled()
        {
            return _vault_enabled ? "+" : "-";
        }

        public String getFolderEnabled()
        {
            return _folder_enabled ? "+" : "-";
        }

        public String getReadOnly()
        {
            return _readOnly ? "+" : "-";
        }

        public String getHostName()
        {
            return _hostName;
        }

        public String getVaultName()
        {
            return _vaultName;
        }

        /**
         * For a root-mount info this is the root folder's id. initMountInfo and initRootMountInfo
         * use it as the key of the folder-keyed mount maps.
         */
        public Long getFolderId()
        {
            return new Long(_folderID);
        }

        public String getStatus()
        {
            return _status;
        }

        public String getLastStatusUpdateTime()
        {
            return _lastStatusUpdateTime;
        }
        
        /**
         * Tests whether the folder is an FvFolder. A replica folder gives false whatever the
         * mount's local flag says.
         */
        public boolean isMountLocal()
        {
        	return _folder instanceof FvFolder;
        }
        
        public String getHostType()
        {
        	return _hostType;
        }

        /**
         * Reads host, folder, root folder and vault through the mount. The folder and the vault
         * must be non-null, since their getters are called without checks.
         */
        public MountInfo(FvMount mount) {
            _hostType = "";
            _mount = mount;
            _host = mount.getHost();
            _hostName = _host.getHostName();
            _folder = mount.getFolder();
            _folderName = _folder.getName();
            // This id and the mount id below key the mount tables built by initMountInfo.
            _folderID = PersistenceHelper.getObjectIdentifier(_folder).getId();
            _rootFolder = _folder.getRootFolder();
            // A folder outside any root folder shows "-" as its root folder name.
            if(_rootFolder != null)
                _rootFolderName = _rootFolder.getName();
            else
                _rootFolderName = "-";
            long mountId = PersistenceHelper.getObjectIdentifier(mount).getId();
            _mountID = new Long(mountId);
            _folder_enabled = _folder.isEnabled();
            _vault = _folder.getVault();
            _readOnly = _vault.isReadOnly();
            _vault_enabled = _vault.isEnabled();
            // The folder's own read-only flag is read only when the vault is writable. For
            // example, vault writable and folder read-only gives true, while a read-only vault
            // gives true without the folder being read.
            if(!_readOnly)
                _readOnly = _folder.isReadOnly();
            _number = (new Integer(_folder.getSeqNumber())).toString();
            _vaultName = _vault.getName();
            _local = mount.isLocal();
            
            // Prefers the session locale, then the context locale. If the session lookup throws,
            // the stack trace is printed and the locale stays null, so the display strings use the
            // overloads without a locale.
            Locale locale = null;
            try {
    			locale = SessionHelper.getLocale();
    			if(locale == null)
    				locale = WTContext.getContext().getLocale();
    		} catch (WTException e1) {
    			e1.printStackTrace();
    		}
            if(locale != null)
            {
            	_hostType = _host.getHostType().getDisplay(locale);
            	_status = mount.getStatus().getDisplay(locale);
            }        
        	else
        	{
        		_hostType = _host.getHostType().getDisplay();
        		_status = mount.getStatus().getDisplay();
        	}
            // A mount that never reported a status time shows an empty string rather than a
            // formatted date.
            if(mount.getLastStatusUpdateTime() == null)
                _lastStatusUpdateTime = "";
            else
                _lastStatusUpdateTime = WTStandardDateFormat.format(mount.getLastStatusUpdateTime(),4, WTContext.getContext().getLocale());
            _path = mount.getPath();
        }

        /**
         * Builds the info for a root mount. _mount stays null, which lets removeMount and getMount
         * tell the two kinds of info apart.
         */
        public MountInfo(RootMount rootmount) {
            _hostType = "";
            _rootMount = rootmount;
            _host = _rootMount.getHost();
            _hostName = _host.getHostName();
            _rootFolder = _rootMount.getRootFolder();
            if(_rootFolder != null)
                _rootFolderName = _rootFolder.getName();
            else
                _rootFolderName = "-";
            // Unlike the check above, this reads the root folder's name without a null test, so
            // the root folder must be non-null.
            _folderName = _rootFolder.getName();
            _folderID = PersistenceHelper.getObjectIdentifier(_rootFolder).getId();
            long mountId = PersistenceHelper.getObjectIdentifier(_rootMount).getId();
            _mountID = new Long(mountId);
            _folder_enabled = _rootFolder.isEnabled();
            _vault = _rootFolder.getVault();
            _readOnly = _vault.isReadOnly();
            _vault_enabled = _vault.isEnabled();
            if(!_readOnly)
                _readOnly = _rootFolder.isReadOnly();
            _number = (new Integer(_rootFolder.getSeqNumber())).toString();
            _vaultName = _vault.getName();
            _local = rootmount.isLocal();
            // Root mounts carry no status here, so their status column is empty.
            _status = "";
            
            Locale locale = null;
            try {
    			locale = SessionHelper.getLocale();
    			if(locale == null)
    				locale = WTContext.getContext().getLocale();
    		} catch (WTException e1) {
    			e1.printStackTrace();
    		}
            if(locale != null)
            {
            	_hostType = _host.getHostType().getDisplay(locale);
            }        
        	else
        	{
        		_hostType = _host.getHostType().getDisplay();
        	}
            
            if(_rootMount.getLastStatusUpdateTime() == null)
                _lastStatusUpdateTime = "";
            else
                _lastStatusUpdateTime = WTStandardDateFormat.format(rootmount.getLastStatusUpdateTime(),4, WTContext.getContext().getLocale());
            _path = _rootMount.getPath();
        }
    }

    /**
     * Turns a vault's schedule item into what the table shows: last completion time, next run
     * time, whether it has run, and the status of the chosen history.
     */
    class VaultSchedInfo
        implements Serializable
    {

		boolean _synched;
        String _lastTime;
        String _nextTime;
        SchedStatusInfo _status;

        /**
         * Returns the last history of the item that started at or before the given time.
         */
        private ScheduleHistory getLatestExecutedSchedHistory(ScheduleItem scheduleitem, Timestamp currTime) throws WTException {
        	Enumeration schedHist = SchedulingHelper.service.getItemHistories(scheduleitem);
        	ScheduleHistory latestExecutedSchedHist = null;
        	ScheduleHistory sHist = null;
        	// Walks every history of the item. Entries with no start time are skipped, and each
        	// one starting at or before currTime replaces the previous choice, so the result is
        	// the last qualifying entry in enumeration order.
        	while(schedHist.hasMoreElements())
        	{        		
        		sHist = (ScheduleHistory)schedHist.nextElement();
        		Timestamp tmpStamp = (Timestamp)sHist.getExecutionStartTime();
        		if(tmpStamp == null)
        			continue;
        		// The cutoff is inclusive, so a history that started exactly at currTime still
        		// qualifies.
        		if(tmpStamp.before(currTime) || tmpStamp.equals(currTime))
        			latestExecutedSchedHist = sHist;
        	}
        	return latestExecutedSchedHist;
        }
        
	ScheduleHistory sHistory = null;

        public VaultSchedInfo(ScheduleItem scheduleitem)
            throws WTException
        {
            _synched = false;
            _lastTime = null;
            _nextTime = null;
            sHistory = null;
            _status = null;
            // With no schedule item, both times show "***", the status stays null and the item
            // counts as not synched.
            if(scheduleitem == null) {
                _lastTime = "***";
                _nextTime = "***";
                _status = null;
            } else {
                // Any nonzero current run count marks the vault as synched.
                if(0L != scheduleitem.getCurrentRunCount())
                    _synched = true;
                Timestamp lastRunTime = null;

                // The item's next run time also serves as the cutoff for choosing the history
                // below.
                Timestamp nextRunTime = scheduleitem.getCurrentNextTime();

                //Get the latest history started at or before the next run time
                sHistory = getLatestExecutedSchedHistory(scheduleitem, nextRunTime);
                
                if(sHistory != null)
                {
                    // The last time shown is the chosen history's completion time, while
                    // lastRunTime keeps its start time for the one-time check below. A history
                    // with no completion time shows "***".
                    Timestamp from = sHistory.getCompletionTime();
                    lastRunTime = sHistory.getExecutionStartTime();
                    if(from != null)
                        _lastTime = WTStandardDateFormat.format(from, 19, WTContext.getContext().getLocale());
                    else
                        _lastTime = "***";
                    _status = sHistory.getInstanceStatus();
                } else
                {
                    _lastTime = "***";
                    _status = null;
                }
                // Periodicity 0 marks a one-time item. A one-time item that has run is shown as
                // "***". A one-time item with a recorded start before its next time shows its
                // next time.
                if(scheduleitem.getPeriodicity() == 0L && lastRunTime != null) {
                	// For example, a one-time item whose history started at 10:00 with a next time
                	// of 10:00 shows "***", while a next time of 11:00 is formatted and shown.
                	if(lastRunTime.after(nextRunTime) || lastRunTime.equals(nextRunTime))           		
                		_nextTime = "***";    // one-time item has already run
                	else
                		_nextTime = WTStandardDateFormat.format(nextRunTime, 19, WTContext.getContext().getLocale());
                }
                else {
                    // Periodic items, and one-time items with no qualifying history, always show
                    // their formatted next time.
                    _nextTime = WTStandardDateFormat.format(nextRunTime, 19, WTContext.getContext().getLocale());   
                }
                
            }
        }

        /**
         * Leaves every field null or false. No code here calls it.
         */
        private VaultSchedInfo()
        {
            _synched = false;
            _lastTime = null;
            _nextTime = null;
            sHistory = null;
            _status = null;
        }

        public String getLast()
        {
            return _lastTime;
        }

        public String getNext()
        {
            return _nextTime;
        }

        public boolean isSynched()
        {
            return _synched;
        }

        /**
         * Returns "***" unless a status is held and it has a summary message, in which case the
         * localized summary text is returned.
         */
        public String getStatus()
        {
            String status = "***";
            if(_status != null)
            {
                WTMessage msg = _status.getSummaryMessage();
                if(msg != null)
                    status = msg.getLocalizedMessage();
            }
            return status;
        }
    }

    /**
     * A map from key to ArrayList of values, used for every one-to-many table in this class.
     */
    private class MyHashMap extends HashMap
        implements Serializable
    {

		/**
		 * Returns null for an absent key. Callers replace that null with an empty list before
		 * enumerating.
		 */
		public Collection getCollection(Object key)
        {
            return (Collection)get(key);
        }

        public void clear()
        {
            super.clear();
		}

        /**
         * Appends to the key's list, creating it on first use, and returns the list instead of a
         * previous value. For example, put(k,a) then put(k,b) gives [a,b]; putting a again gives
         * [a,b,a], since duplicates are kept.
         */
        public Object put(Object key, Object value)
        {
            ArrayList collection = (ArrayList)getCollection(key);
            if(collection == null)
                collection = new ArrayList();
            super.put(key, collection);
            collection.add(value);
            return collection;
        }

        public MyHashMap()
        {
        }
    }

    /**
     * Loads the resource bundle once, in the context locale of the first call. Later locale
     * changes are not picked up.
     */
    private ResourceBundle getRB()
    {
        if(_rb == null)
            _rb = ResourceBundle.getBundle("wt.clients.filevault.filevaultResource", WTContext.getContext().getLocale());
        return _rb;
    }

    /**
     * Gives an empty instance with all tables allocated but unfilled. Only _reset fills it.
     */
    public static FvMountInfoMaster newFvMountInfoMaster()
    {
        return new FvMountInfoMaster();
    }

    private void initialize()
    {
    }

    /**
     * Enumerates the live vector: the local site first, then the loaded replica sites.
     */
    public Enumeration<Site> getSites()
    {
        return _sites.elements();
    }

    /**
     * The site is looked up in the loaded table, so an id that was not loaded passes null to the
     * master service.
     */
    public void broadcastSiteConfig(Long siteId)
        throws WTException
    {
        Site site = getSite(siteId);
        MasterHelper.service.broadcastConfig(site);
    }

    /**
     * A linear, case-sensitive search that returns the first site whose name equals the argument,
     * or null. A null name throws NullPointerException.
     */
    public Site getSite(String name)
    {
        Site site = null;
        int j = _sites.size();
        for(int i = 0; i < j; i++)
        {
            Site fvsite = (Site)_sites.elementAt(i);
            if(name.equals(fvsite.getName()))
            {
                site = fvsite;
                break;
            }
        }

        return site;
    }

    public int getNumberOfSites()
    {
        return _sites.size();
    }

    /**
     * Never returns null: a site with no loaded hosts gives an empty enumeration. Default cluster
     * nodes are not included, since initHosts skips them.
     */
    public Enumeration getSiteHosts(Long siteId)
    {
        Collection vector = _siteHosts.getCollection(siteId);
        if(vector == null) 			{
				vector = new ArrayList();
			}
        return Collections.enumeration(vector);
    }

    /**
     * Converts the site to its persistence id and delegates to the id-keyed lookup.
     */
    public Enumeration getSiteHosts(Site site)
    {
        return getSiteHosts(new Long(PersistenceHelper.getObjectIdentifier(site).getId()));
    }

    /**
     * Enumerates only local folders of the site's local vaults. Replica folders come from
     * getSiteRemoteFolders or getRemoteFolders.
     */
    public Enumeration getSiteFolders(Long siteId)
    {
        Collection vector = (Collection)_siteFolders.getCollection(siteId);
        if(vector == null) 			{
				vector = new ArrayList();
			}
        return Collections.enumeration(vector);
    }

    public Enumeration getSiteVaults(Long siteId)
    {
        Collection vector = (Collection)_siteVaults.getCollection(siteId);
        if(vector == null) 			{
				vector = new ArrayList();
			}
        return Collections.enumeration(vector);
    }

    public Enumeration getSiteVaults(Site site)
    {
        return getSiteVaults(new Long(PersistenceHelper.getObjectIdentifier(site).getId()));
    }

    /**
     * Replica vaults of the site, as loaded by initRemoteVaults, or an empty enumeration.
     */
    public Enumeration getSiteRemoteVaults(Long siteId)
    {
        Collection vector = (Collection)_siteRemoteVaults.getCollection(siteId);
        if(vector == null) 			{
				vector = new ArrayList();
			}
        return Collections.enumeration(vector);
    }

    public Enumeration getSiteRemoteVaults(Site site)
    {
        long id = PersistenceHelper.getObjectIdentifier(site).getId();
        return getSiteRemoteVaults(new Long(id));
    }

    /**
     * Reads the same table as getRemoteFolders, so the two return the same folders.
     */
    public Enumeration getSiteRemoteFolders(Long siteId)
    {
        Collection vector = _siteRemoteFolders.getCollection(siteId);
        if(vector == null) 			{
				vector = new ArrayList();
			}
        return Collections.enumeration(vector);
    }

    /**
     * Holds mounts of both local and replica vaults of the site. It is empty unless the instance
     * was reset with loadMounts true.
     */
    public Enumeration getSiteMounts(Long siteId)
    {
        Collection vector = _siteMounts.getCollection(siteId);
        if(vector == null) 			{
				vector = new ArrayList();
			}
        return Collections.enumeration(vector);
    }

    /**
     * Root folders of both local and replica vaults of the site, as collected by initRootFolders.
     */
    public Enumeration getSiteRootFolders(Long siteId)
    {
        Collection vector = _siteRootFolders.getCollection(siteId);
        if(vector == null) 			{
				vector = new ArrayList();
			}
        return Collections.enumeration(vector);
    }

    /**
     * Returns null for a vault that was not loaded, since the schedule table only has entries for
     * loaded vaults.
     */
    public VaultSchedInfo getVaultSchedInfo(Vault vault)
    {
        return getVaultSchedInfo(getObjectId(vault));
    }

    public VaultSchedInfo getVaultSchedInfo(Long vaultId)
    {
        return (VaultSchedInfo)_vaultSched.get(vaultId);
    }

    public Site getVaultSite(Vault vault)
    {
        long id = PersistenceHelper.getObjectIdentifier(vault).getId();
        Long vaultId = new Long(id);
        return getVaultSite(vaultId);
    }

    /**
     * The vault must be in the loaded table, or the reference lookup throws NullPointerException.
     * The result is null when the vault's site is not loaded, for example a site that is not a
     * replica.
     */
    public Site getVaultSite(Long vaultId)
    {
        Vault vault = getVault(vaultId);
        Long siteId = new Long(((ObjectIdentifier)vault.getSiteReference().getKey()).getId());
        Site fvsite = null;
        if(siteId != null)
            fvsite = (Site)_siteKeys.get(siteId);
        return fvsite;
    }

    public Site getFolderSite(FileFolder filefolder)
    {
        long id = PersistenceHelper.getObjectIdentifier(filefolder).getId();
        Long folderId = new Long(id);
        return getFolderSite(folderId);
    }

    /**
     * Tries the folder tables first and falls back to root folders. An id found in neither throws
     * NullPointerException when its vault reference is read.
     */
    public Site getFolderSite(Long folderId)
    {
        RootFolder rootfolder = null;
        FileFolder filefolder = getFolder(folderId);
        Long vaultId;
        if(filefolder == null) {
            rootfolder = getRootFolder(folderId);
            vaultId = new Long(((ObjectIdentifier)rootfolder.getVaultReference().getKey()).getId());
        } else {
            vaultId = new Long(((ObjectIdentifier)filefolder.getVaultReference().getKey()).getId());
        }
        return getVaultSite(vaultId);
    }

    /**
     * Resolves the name to a folder, local first, then replica. The name must match a loaded
     * folder.
     */
    public Site getFolderSite(String folderName)
    {
        FileFolder filefolder = getFolder(folderName);
        return getFolderSite(new Long(PersistenceHelper.getObjectIdentifier(filefolder).getId()));
    }

    /**
     * The root folder name must match a loaded root folder, or the vault reference lookup fails.
     */
    public Site getRootFolderSite(String rootFolderName)
    {
        RootFolder rootfolder = getRootFolder(rootFolderName);
        return getVaultSite(new Long(((ObjectIdentifier)rootfolder.getVaultReference().getKey()).getId()));
    }

    public Site getRootFolderSite(RootFolder rootfolder)
    {
        long id = PersistenceHelper.getObjectIdentifier(rootfolder).getId();
        Long rootFolderId = new Long(id);
        return getRootFolderSite(rootFolderId);
    }

    public Site getRootFolderSite(Long rootFolderId)
    {
        RootFolder rootfolder = getRootFolder(rootFolderId);
        return getVaultSite(new Long(((ObjectIdentifier)rootfolder.getVaultReference().getKey()).getId()));
    }

    /**
     * The host must be loaded. The site comes from the host's site reference and is null if that
     * site was not loaded.
     */
    public Site getHostSite(Long hostId)
    {
        FvHost fvhost = getHost(hostId);
        Long siteId = new Long(((ObjectIdentifier)fvhost.getSiteReference().getKey()).getId());
        Site fvsite = null;
        if(siteId != null)
            fvsite = (Site)_siteKeys.get(siteId);
        return fvsite;
    }

    public Site getHostSite(FvHost fvhost)
    {
        long id = PersistenceHelper.getObjectIdentifier(fvhost).getId();
        Long hostId = new Long(id);
        return getHostSite(hostId);
    }

    public Site getHostSite(String hostName)
    {
        return getHostSite(getHost(hostName));
    }

    public Site getSite(Long siteId)
    {
        if(siteId == null)
            return null;
        Site fvsite = (Site)_siteKeys.get(siteId);
        return fvsite;
    }

    /**
     * Index 0 is always the local site. An out-of-range index gives null rather than an exception.
     */
    public Site getSite(int i)
    {
        if(i < 0 || i > _sites.size() - 1)
            return null;
        else
            return (Site)_sites.elementAt(i);
    }

    public Enumeration<FvHost> getHosts()
    {
        return _hosts.elements();
    }

    /**
     * Only folder mounts are returned. Root mounts on the same host come from getHostRootMounts.
     */
    public Enumeration getHostMounts(Long hostId)
    {
        Collection vector = _hostKeyedMounts.getCollection(hostId);
        if(vector == null) 			{
				vector = new ArrayList();
			}
        return Collections.enumeration(vector);
    }

    public Enumeration getHostRootMounts(Long hostId)
    {
        Collection vector = _hostKeyedRootMounts.getCollection(hostId);
        if(vector == null) 			{
				vector = new ArrayList();
			}
        return Collections.enumeration(vector);
    }

    /**
     * Indexes the all-sites host vector, so the index must come from a list filled in the same
     * order, such as one built from getHosts. Out of range gives null.
     */
    public FvHost getHost(int i)
    {
        if(i < 0 || i > _hosts.size() - 1)
            return null;
        else
            return (FvHost)_hosts.elementAt(i);
    }

    public FvHost getHost(Long hostId)
    {
        if(hostId == null)
            return null;
        FvHost fvhost = (FvHost)_hostKeys.get(hostId);
        return fvhost;
    }

    /**
     * Searches hosts of all loaded sites and returns the first exact name match. A name used on
     * two sites resolves to the one in the earlier site.
     */
    public FvHost getHost(String hostName)
    {
        FvHost fvhost = null;
        for(int i = 0; i < _hosts.size(); i++)
        {
            FvHost candidate = (FvHost)_hosts.elementAt(i);
            if(hostName.equals(candidate.getHostName()))
            {
                fvhost = candidate;
                break;
            }
        }

        return fvhost;
    }

    /**
     * Counts folder mounts only. A host with only root mounts gives false.
     */
    public boolean hostHasMounts(Long hostId)
        throws ObjectNoLongerExistsException, WTException
    {
        if(hostId == null) {
            return false;
        } else {
            Collection vector = _hostKeyedMounts.getCollection(hostId);
            if(vector == null) 
            	vector = new ArrayList();
				
            return !vector.isEmpty();
        }
    }

    /**
     * Deletes the persistent host. The loaded tables still list it until the next reset.
     */
    public void deleteHost(Long hostId)
        throws WTException
    {
        if(hostId == null) {
            throw new WTException(getRB().getString("80"));
        } else {
            FvHost fvhost = getHost(hostId);
            deleteHostHelper(fvhost);
            return;
        }
    }

    private void deleteHostHelper(FvHost fvhost)
        throws WTException
    {
        PersistenceHelper.manager.delete(fvhost);
    }

    /**
     * The folder is found among local folders first, then replica folders, before being wrapped.
     */
    public FvAdminFolderInfo getFolderInfo(Long folderId)
    {
        if(folderId == null)
            return null;
        FvAdminFolderInfo fvadminfolderinfo = FvAdminFolderInfo.newFvAdminFolderInfo(getFolder(folderId));
        return fvadminfolderinfo;
    }

    public FvAdminFolderInfo getRootFolderInfo(Long rootFolderId)
    {
        if(rootFolderId == null)
            return null;
        FvAdminFolderInfo fvadminfolderinfo = FvAdminFolderInfo.newFvAdminFolderInfo(getRootFolder(rootFolderId));
        return fvadminfolderinfo;
    }

    /**
     * The int argument is passed unchanged to the clean-up task creation. A null id and an unknown
     * id both raise the same resource message.
     */
    public void cleanFolder(Long folderId, int i)
        throws WTException
    {
        if(folderId == null)
            throw new WTException(getRB().getString("81"));
        FileFolder filefolder = getFolder(folderId);
        if(filefolder == null)
            throw new WTException(getRB().getString("81"));
        ReplicaCleanUp.serverRequestor_createRemoteSiteCleanUpTask(filefolder, i);
    }

    /**
     * The vault is read before the delete because the folder is gone afterwards. Its remaining
     * folders are then renumbered to close the gap.
     */
    public void deleteFolder(Long folderId)
        throws WTException, WTPropertyVetoException
    {
        if(folderId == null)
            throw new WTException(getRB().getString("81"));
        FileFolder filefolder = getFolder(folderId);
        if(filefolder == null)
            throw new WTException(getRB().getString("81"));
        Vault vault = filefolder.getVault();
        PersistenceHelper.manager.delete(filefolder);
        updateFolderSeqNumbers(vault);
    }

    public void deleteRootFolder(Long rootFolderId)
        throws WTException, WTPropertyVetoException
    {
        if(rootFolderId == null)
            throw new WTException(getRB().getString("81"));
        RootFolder rootfolder = getRootFolder(rootFolderId);
        if(rootfolder == null)
            throw new WTException(getRB().getString("81"));
        Vault vault = rootfolder.getVault();
        PersistenceHelper.manager.delete(rootfolder);
        updateRootFolderSeqNumbers(vault);
    }

    /**
     * Packs the vault's folder sequence numbers into 1..n, keeping their relative order. For
     * example, folders numbered 1, 3 and 4 give maxSeq 4 and slots [f1, empty, f3, f4], which are
     * renumbered 1, 2 and 3.
     */
    private void updateFolderSeqNumbers(Vault vault)
        throws WTException, WTPropertyVetoException
    {
        Vector folders = getFolders(vault);
        // A vault with no folders makes no service call.
        if(folders.size() > 0)
        {
            int maxSeq = 0;
            for(Enumeration enumeration = folders.elements(); enumeration.hasMoreElements();)
            {
                FileFolder filefolder = (FileFolder)enumeration.nextElement();
                if(maxSeq < filefolder.getSeqNumber())
                    maxSeq = filefolder.getSeqNumber();
            }

            // The array has maxSeq slots, so every sequence number must be at least 1. A number of
            // 0 or below throws ArrayIndexOutOfBoundsException, and when two folders share a
            // number the later one takes the slot while the earlier one keeps its old number.
            FileFolder bySeq[] = new FileFolder[maxSeq];
            for(Enumeration enumeration1 = folders.elements(); enumeration1.hasMoreElements();)
            {
                FileFolder filefolder = (FileFolder)enumeration1.nextElement();
                bySeq[filefolder.getSeqNumber() - 1] = filefolder;
            }
            int nextSeq = 1;
            for(int j = 0; j < maxSeq; j++)
                if(bySeq[j] != null)
                {
                    bySeq[j].setSeqNumber(nextSeq);
                    nextSeq++;
                }

            // The renumbered folders are passed to the service in folders' original order.
            // Only their numbers have changed.
            FvHelper.service.updateFolderSeqNumbers(vault, folders);
        }
    }

    /**
     * Packs root folder sequence numbers the same way as updateFolderSeqNumbers. For example, 2
     * and 5 become 1 and 2, and a null or empty collection makes no service call.
     */
    private void updateRootFolderSeqNumbers(Vault vault)
        throws WTException, WTPropertyVetoException
    {
        Collection rootFolders = getRootFolders(vault);
        int maxSeq = 0;
        if(rootFolders != null && rootFolders.size() > 0)
        {
            for(Iterator iterator = rootFolders.iterator(); iterator.hasNext();)
            {
                RootFolder rootfolder = (RootFolder)iterator.next();
                if(maxSeq < rootfolder.getSeqNumber())
                    maxSeq = rootfolder.getSeqNumber();
            }

            RootFolder bySeq[] = new RootFolder[maxSeq];
            for(Iterator iterator1 = rootFolders.iterator(); iterator1.hasNext();)
            {
                RootFolder rootfolder = (RootFolder)iterator1.next();
                bySeq[rootfolder.getSeqNumber() - 1] = rootfolder;
            }

            int nextSeq = 1;
            for(int j = 0; j < maxSeq; j++)
                if(bySeq[j] != null)
                {
                    bySeq[j].setSeqNumber(nextSeq);
                    nextSeq++;
                }

            // Root folders go to the same service method as plain folders, copied into a Vector in
            // iteration order.
            FvHelper.service.updateFolderSeqNumbers(vault, new Vector(rootFolders));
        }
    }

    /**
     * Without the host-coverage check, this only asks whether any local or remote mount is loaded
     * for the folder.
     */
    public boolean folderHasMounts(Long folderId)
    {
        return folderHasMounts(folderId, false, false);
    }

    /**
     * With checkAllHosts false, this reports whether the folder has any local or remote mount. With checkAllHosts
     * true, it first requires the folder's mounts to cover every listed host of the site of the
     * first mount's host. For example, 2 mounts on a site with 3 hosts gives false. Local mounts
     * are checked first; remote mounts are checked only when there are no local ones. flag1 is not
     * read.
     */
    public boolean folderHasMounts(Long folderId, boolean checkAllHosts, boolean flag1)
    {
        if(folderId == null) {
            return false;
        } else {
            Collection localMountList = null;
            Collection remoteMountList = null;
			boolean bResult = checkAllHosts == false;
			if (!bResult) {
                ArrayList localMounts = (ArrayList)_folderMounts.get(folderId);
                int hostCount = getNoOfHosts(localMounts);
                // -1 means the folder has no local mounts or the site lookup failed, so the remote
                // mounts are tested for full host coverage instead.
                if(hostCount == -1)            
                {
                    ArrayList remoteMounts = (ArrayList)_remoteFolderMounts.get(folderId);
                    int remoteHostCount = getNoOfHosts(remoteMounts);
                    if(remoteHostCount == -1)
                        return false;
                    // For example, 3 remote mounts on a site with 3 loaded hosts pass, while 2
                    // give false.
                    if(remoteHostCount != remoteMounts.size())
                        return false;
                } else
                if(hostCount != localMounts.size())
                    return false;
            }
            // Runs in both modes. After a passed coverage check it still requires at least one
            // mount.
            localMountList = _folderMounts.getCollection(folderId);
            if(localMountList == null) {
                localMountList = new ArrayList();
            }
            remoteMountList = _remoteFolderMounts.getCollection(folderId);
            if(remoteMountList == null) {
                remoteMountList = new ArrayList();
            }

            return !localMountList.isEmpty() || !remoteMountList.isEmpty();
        }
    }

    /**
     * getNoOfHosts gives -1 for a missing or empty list, so this returns true only when the root
     * folder has a mount and its host's site id could be read. For example, an id with no entry
     * gives false.
     */
    public boolean rootFolderHasMounts(Long rootFolderId)
    {
        if(rootFolderId == null)
            return false;
        ArrayList rootMounts = (ArrayList)_rootFolderMounts.get(rootFolderId);
        int hostCount = getNoOfHosts(rootMounts);
        if(hostCount == -1)
            return false;
        if(rootMounts.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Looks in local folders, then replica folders. It gives true only when the folder belongs to
     * a root folder, and false for null or unknown ids.
     */
    public boolean folderisRootSub(Long folderId)
    {
        if(folderId == null)
            return false;
        FileFolder filefolder = (FileFolder)_folderKeys.get(folderId);
        if(filefolder == null)
        {
            ReplicaFolder fvremotefolder = (ReplicaFolder)_remFolderKeys.get(folderId);
            if(fvremotefolder == null)
                return false;
            if(fvremotefolder.getRootFolder() == null)
                return false;
            else
                return true;
        }
        if(filefolder.getRootFolder() == null)
            return false;
        else
            return true;
    }

    /**
     * Checks both the local and replica vault-keyed mount maps. These are empty unless mounts were
     * loaded.
     */
    public boolean vaultHasMounts(Long vaultId)
    {
        if(vaultId == null)
            return false;
        Collection localMounts = null;
        Collection remoteMounts = null;
        localMounts = _vaultKeyedMounts.getCollection(vaultId);
        if(localMounts == null) {
            localMounts = new ArrayList();
        }
        remoteMounts = _remoteVaultKeyedMounts.getCollection(vaultId);
        if(remoteMounts == null) {
            remoteMounts = new ArrayList();
        }

        return !localMounts.isEmpty() || !remoteMounts.isEmpty();
		}
    /**
     * Returns how many loaded hosts the site of the first mount's host has, or -1 for a null or
     * empty list or any failure while reading that site's id. Default cluster nodes are not
     * counted.
     */
    private int getNoOfHosts(ArrayList mounts)
    {
        Enumeration enumeration = null;
        if(mounts != null && mounts.size() > 0)
        {
            try
            {
                enumeration = getSiteHosts(new Long(PersistenceHelper.getObjectIdentifier(((MountInfo)mounts.get(0)).getHost().getSite()).getId()));
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                return -1;
            }
            if(enumeration == null)
                return -1;
            ArrayList vector = Collections.list(enumeration);
            return vector.size();
        } else
        {
            return -1;
        }
    }

    /**
     * Only the remote folder-mount map is read. Like the other mount checks, it is false before
     * mounts are loaded.
     */
    private boolean remoteFolderHasMounts(Long remoteFolderId)
    {
        if(remoteFolderId == null)
            return false;
        Collection vector = null;
        vector = _remoteFolderMounts.getCollection(remoteFolderId);
        if(vector == null) {
            vector = new ArrayList();
        }

        return !vector.isEmpty();
    }

    /**
     * Local mounts win: the remote map is read only when the folder has no local mounts. For
     * example, a folder with 1 local and 2 remote mounts returns just the local one.
     */
    public Enumeration getFolderMounts(Long folderId)
    {
        Collection vector = _folderMounts.getCollection(folderId);
        if(vector == null) {
            vector = new ArrayList();
        }

        Enumeration enumeration = Collections.enumeration(vector);
        if(enumeration.hasMoreElements()) {
            return enumeration;
        }

        vector = _remoteFolderMounts.getCollection(folderId);
        if(vector == null) 			{
				vector = new ArrayList();
			}
        return Collections.enumeration(vector);
    }

    public Enumeration getLocalFolderMounts(Long folderId)
    {
        Collection vector = _folderMounts.getCollection(folderId);
        if(vector == null) 			{
				vector = new ArrayList();
			}
        return Collections.enumeration(vector);
    }

    public Enumeration getRemoteFolderMounts(Long remoteFolderId)
    {
        Collection vector = _remoteFolderMounts.getCollection(remoteFolderId);
        if(vector == null) 			{
				vector = new ArrayList();
			}
        return Collections.enumeration(vector);
    }

    public Enumeration getRootFolderMounts(Long rootFolderId)
    {
        Collection vector = _rootFolderMounts.getCollection(rootFolderId);
        if(vector == null) 			{
				vector = new ArrayList();
			}
        return Collections.enumeration(vector);
    }

    /**
     * Local folders shadow replica folders with the same id, since the replica table is read only
     * on a miss.
     */
    public FileFolder getFolder(Long folderId)
    {
        FileFolder filefolder = null;
        if(folderId == null) {
            return null;
        } else {
            filefolder = (FileFolder)_folderKeys.get(folderId);
            if(filefolder == null)
                filefolder = (FileFolder)_remFolderKeys.get(folderId);
            return filefolder;
		}
    }

    public RootFolder getRootFolder(Long rootFolderId)
    {
        RootFolder rootfolder = null;
        if(rootFolderId == null)
            return null;
        rootfolder = (RootFolder)_rootFolderKeys.get(rootFolderId);
        return rootfolder;
    }

    /**
     * The folder must be a local FvFolder, or the cast throws ClassCastException. The flag is
     * flipped on the cached instance before the save, so the cache shows the new value too.
     */
    public void toggleEnableFvFolder(Long folderId)
        throws WTException, WTPropertyVetoException
    {
        FvFolder fvfolder = (FvFolder)getFolder(folderId);
        boolean enabled = !fvfolder.isEnabled();
        fvfolder.setEnabled(enabled);
        fvfolder = (FvFolder)PersistenceHelper.manager.save(fvfolder);
    }

    /**
     * Only the enabled flag is inverted. The current read-only flag is passed back unchanged
     * through the service.
     */
    public void toggleEnableRootFolder(Long rootFolderId)
        throws WTException, WTPropertyVetoException
    {
        RootFolder rootfolder = getRootFolder(rootFolderId);
        boolean enabled = rootfolder.isEnabled();
        enabled = !enabled;
        boolean readOnly = rootfolder.isReadOnly();
        FvHelper.service.updateRootFolder(rootfolder, enabled, readOnly);
    }

    /**
     * Flips the enabled flag on the cached vault and saves it. The saved copy is not put back into
     * the tables.
     */
    public void toggleEnableVault(Long vaultId)
        throws WTPropertyVetoException, WTException
    {
        Vault vault = getVault(vaultId);
        vault.setEnabled(!vault.isEnabled());
        vault = (Vault)PersistenceHelper.manager.save(vault);
    }

    /**
     * The id must name a replica folder, or the cast throws ClassCastException.
     */
    public void toggleEnableRemoteFolder(Long remoteFolderId)
        throws WTException, WTPropertyVetoException
    {
        ReplicaFolder fvremotefolder = (ReplicaFolder)getFolder(remoteFolderId);
        boolean enabled = !fvremotefolder.isEnabled();
        fvremotefolder.setEnabled(enabled);
        fvremotefolder = (ReplicaFolder)PersistenceHelper.manager.save(fvremotefolder);
    }

    /**
     * Local folders are searched first, in load order. Replica folders follow in hashtable order,
     * so among replicas sharing a name the one returned is not fixed.
     */
    public FileFolder getFolder(String folderName)
    {
        FileFolder filefolder = null;
        if(folderName == null)
            return null;
        for(int i = 0; i < _folders.size(); i++)
        {
            FileFolder candidate = (FileFolder)_folders.elementAt(i);
            if(folderName.equals(candidate.getName()))
            {
                filefolder = candidate;
                break;
            }
        }

        if(filefolder == null)
        {
            for(Enumeration enumeration = _remFolderKeys.elements(); enumeration.hasMoreElements();)
            {
                ReplicaFolder fvremotefolder = (ReplicaFolder)enumeration.nextElement();
                if(0 == folderName.compareTo(fvremotefolder.getName()))
                {
                    filefolder = fvremotefolder;
                    break;
                }
            }

        }
        return filefolder;
    }

    /**
     * A null name throws NullPointerException. Otherwise it returns the first loaded root folder
     * with that exact name, or null.
     */
    public RootFolder getRootFolder(String rootFolderName)
    {
        RootFolder rootfolder = null;
        for(int i = 0; i < _rootFolders.size(); i++)
        {
            RootFolder candidate = (RootFolder)_rootFolders.elementAt(i);
            if(rootFolderName.equals(candidate.getName()))
            {
                rootfolder = candidate;
                break;
            }
        }
        return rootfolder;
    }

    public Enumeration getVaultMounts(Long vaultId)
    {
        Collection vector = _vaultKeyedMounts.getCollection(vaultId);
        if(vector == null) 			{
				vector = new ArrayList();
			}
        return Collections.enumeration(vector);
    }

    public Enumeration getRemoteVaultMounts(Long vaultId)
    {
        Collection vector = _remoteVaultKeyedMounts.getCollection(vaultId);
        if(vector == null) 			{
				vector = new ArrayList();
			}
        return Collections.enumeration(vector);
    }

    public Vault getVault(Long vaultId)
    {
        if(vaultId == null)
            return null;
        Vault vault = (Vault)_vaultKeys.get(vaultId);
        return vault;
    }

    public Vault getVault(String vaultName)
    {
        Vault vault = null;
        for(int i = 0; i < _vaults.size(); i++)
        {
            Vault candidate = (Vault)_vaults.elementAt(i);
            if(vaultName.equals(candidate.getName()))
            {
                vault = candidate;
                break;
            }
        }

        return vault;
    }

    public Enumeration<Vault> getVaults()
    {
        return _vaults.elements();
    }

    /**
     * Refreshes the vault and asks the service, so the result reflects the database rather than
     * the loaded tables. The site is still taken from the loaded tables by the vault's id.
     */
    public Vector getFolders(Vault vault)
        throws WTException
    {
        Vector vector = new Vector();
        vault = (Vault)PersistenceHelper.manager.refresh(vault);
        Site fvsite = getVaultSite(vault);
        Vector vector1 = FvHelper.service.getAllFolders(fvsite, vault);
        vector = vector1;
        return vector;
    }

    /**
     * Also refreshes the vault and queries the service directly. The empty Vector created first is
     * not used.
     */
    public Collection getRootFolders(Vault vault)
        throws WTException
    {
        Vector vector = new Vector();
        vault = (Vault)PersistenceHelper.manager.refresh(vault);
        Collection vector1 = FvHelper.service.getRootFolders(vault);
        return vector1;
    }

    public Choice FillSiteChoice(Choice choice)
    {
        return FillSiteChoice(choice, "");
    }

    /**
     * Adds replica sites and the local site. If the local-site lookup throws, localUrl stays null
     * and no URL compares equal, so only replica sites are added. Existing entries in the choice
     * are kept.
     */
    public Choice FillSiteChoice(Choice choice, String selection)
    {
        String localUrl = null;
        try
        {
            localUrl = InterSvrComHelper.service.getLocalSite().getUrl();
        }
        catch(WTException wtexception) { }
        for(int i = 0; i < _sites.size(); i++)
        {
            Site fvsite = (Site)_sites.elementAt(i);
            // Each site's URL must be non-null, since equalsIgnoreCase is called on it.
            boolean isLocal = fvsite.getUrl().equalsIgnoreCase(localUrl);
            if(fvsite.isReplica() || isLocal)
                choice.add(fvsite.getName());
        }

        // The one-argument overload passes an empty string, and only a null selection skips the
        // select call.
        if(selection != null)
            choice.select(selection);
        return choice;
    }

    public JComboBox FillSiteChoice(JComboBox jcombobox)
    {
        return FillSiteChoice(jcombobox, "");
    }

    public JComboBox FillSiteChoice(JComboBox jcombobox, String selection)
    {
        String localUrl = null;
        try
        {
            localUrl = InterSvrComHelper.service.getLocalSite().getUrl();
        }
        catch(WTException wtexception) { }
        for(int i = 0; i < _sites.size(); i++)
        {
            Site fvsite = (Site)_sites.elementAt(i);
            boolean isLocal = fvsite.getUrl().equalsIgnoreCase(localUrl);
            if(fvsite.isReplica() || isLocal)
                jcombobox.addItem(fvsite.getName());
        }

        if(selection != null)
            jcombobox.setSelectedItem(selection);
        return jcombobox;
    }

    /**
     * Clears the combo box and adds three resource strings in a fixed order. The select methods
     * below use the same keys, so their strings match entries added here.
     */
    public JComboBox fillVaultTypeChoice(JComboBox jcombobox)
    {
        jcombobox.removeAllItems();
        if(_rb == null)
            _rb = getRB();
        jcombobox.addItem(_rb.getString("447"));
        jcombobox.addItem(_rb.getString("433"));
        jcombobox.addItem(_rb.getString("132"));
        return jcombobox;
    }

    /**
     * With flag true only one entry is added and the box is disabled. With flag false two entries
     * are added and the enabled state is left as it was.
     */
    public JComboBox fillVaultTypeChoice(JComboBox jcombobox, boolean flag)
    {
        jcombobox.removeAllItems();
        if(_rb == null)
            _rb = getRB();
        if(!flag) {
            jcombobox.addItem(_rb.getString("132"));
            jcombobox.addItem(_rb.getString("433"));
        } else
        {
            jcombobox.addItem(_rb.getString("447"));
            jcombobox.setEnabled(false);
        }
        return jcombobox;
    }

    /**
     * Selects the resource string for key "132", which both fill methods add when their arguments
     * include it.
     */
    public void selectCacheVaultType(JComboBox jcombobox)
    {
        if(_rb == null)
            _rb = getRB();
        jcombobox.setSelectedItem(_rb.getString("132"));
    }

    public void selectReplicaVaultType(JComboBox jcombobox)
    {
        if(_rb == null)
            _rb = getRB();
        jcombobox.setSelectedItem(_rb.getString("433"));
    }

    public void selectMasterVaultType(JComboBox jcombobox)
    {
        if(_rb == null)
            _rb = getRB();
        jcombobox.setSelectedItem(_rb.getString("447"));
    }

    public Choice FillVaultChoice(Choice choice)
    {
        return FillVaultChoice(choice, "");
    }

    /**
     * Lists every loaded vault, local and replica, across all sites, in the order of _vaults.
     */
    public Choice FillVaultChoice(Choice choice, String selection)
    {
        for(int i = 0; i < _vaults.size(); i++)
            choice.add(((Vault)_vaults.elementAt(i)).getName());

        if(selection != null)
            choice.select(selection);
        return choice;
    }

    /**
     * local true lists the site's local vaults, false its replica vaults. The site must have a
     * persistence id.
     */
    public Choice FillVaultChoice(Choice choice, Site fvsite, String selection, boolean local)
    {
        Long siteId = new Long(PersistenceHelper.getObjectIdentifier(fvsite).getId());
        Enumeration enumeration = null;
        enumeration = local ? getSiteVaults(siteId) : getSiteRemoteVaults(siteId);
        for(; enumeration.hasMoreElements(); choice.add(((Vault)enumeration.nextElement()).getName()));
        if(selection != null)
            choice.select(selection);
        return choice;
    }

    public JComboBox FillVaultChoice(JComboBox jcombobox)
    {
        return FillVaultChoice(jcombobox, "");
    }

    public JComboBox FillVaultChoice(JComboBox jcombobox, String selection)
    {
        for(int i = 0; i < _vaults.size(); i++)
            jcombobox.addItem(((Vault)_vaults.elementAt(i)).getName());

        if(selection != null)
            jcombobox.setSelectedItem(selection);
        return jcombobox;
    }

    public JComboBox FillVaultChoice(JComboBox jcombobox, Site fvsite, String selection, boolean local)
    {
        Long siteId = new Long(PersistenceHelper.getObjectIdentifier(fvsite).getId());
        Enumeration enumeration = null;
        enumeration = local ? getSiteVaults(siteId) : getSiteRemoteVaults(siteId);
        for(; enumeration.hasMoreElements(); jcombobox.addItem(((Vault)enumeration.nextElement()).getName()));
        if(selection != null)
            jcombobox.setSelectedItem(selection);
        return jcombobox;
    }

    /**
     * A null site is only logged at debug level; the id lookup below still runs with it.
     */
    public Choice FillHostChoice(Choice choice, Site fvsite, String selection)
    {
        if(fvsite == null) {
            logger.debug("null current site, printing stack trace");

        }
        Enumeration enumeration = getSiteHosts(new Long(PersistenceHelper.getObjectIdentifier(fvsite).getId()));
        for(; enumeration.hasMoreElements(); choice.add(((FvHost)enumeration.nextElement()).getHostName()));
        if(selection != null)
            choice.select(selection);
        return choice;
    }

    /**
     * local true lists folders of the site's local vaults, false its replica folders.
     */
    public Choice FillFolderChoice(Choice choice, Site fvsite, String selection, boolean local)
    {
        Long siteId = new Long(PersistenceHelper.getObjectIdentifier(fvsite).getId());
        Enumeration enumeration = null;
        enumeration = local ? getSiteFolders(siteId) : getRemoteFolders(siteId);
        while(enumeration.hasMoreElements()) {
            choice.add(((FileFolder)enumeration.nextElement()).getName());
        }
        if(selection != null)
            choice.select(selection);
        return choice;
    }

    /**
     * Lists root folders of both local and replica vaults of the site.
     */
    public Choice FillRootFolderChoice(Choice choice, Site fvsite, String selection)
    {
        Long siteId = new Long(PersistenceHelper.getObjectIdentifier(fvsite).getId());
        Enumeration enumeration = null;
        for(enumeration = getSiteRootFolders(siteId); enumeration.hasMoreElements(); choice.add(((RootFolder)enumeration.nextElement()).getName()));
        if(selection != null)
            choice.select(selection);
        return choice;
    }

    /**
     * Only the vault name is trimmed. The folder name is used as given, the sequence number starts
     * as -1, and the int argument is not read.
     */
    public void addFolder(String vaultName, String folderName, long capacity, long threshold, boolean readOnly, boolean enabled, int i)
        throws WTPropertyVetoException, WTException, PropertyVetoException
    {
        boolean found = false;
        Vault vault = null;
        vaultName = vaultName.trim();
        for(int j = 0; j < _vaults.size(); j++)
            if(0 == vaultName.compareTo(((Vault)_vaults.elementAt(j)).getName()))
            {
                found = true;
                vault = (Vault)_vaults.elementAt(j);
                break;
            }

        if(!found) {
            throw new WTException(getRB().getString("79"));
        }
        FileFolder filefolder = null;
        // The folder's kind follows the vault's: an FvVault gets an FvFolder, and any other vault
        // gets a replica folder.
        if(vault instanceof FvVault) {
            filefolder = FvFolder.newFvFolder();
        } else {
        	filefolder = ReplicaFolder.newReplicaFolder();    
		}
        filefolder.setName(folderName);
        filefolder.setDomainRef(vault.getDomainRef());
        filefolder.setSeqNumber(-1);
        filefolder.setEnabled(enabled);
        filefolder.setReadOnly(readOnly);
        filefolder.setCapacity(capacity);
        filefolder.setThreshold(threshold);
        // Replica vaults go to the master service, and all other vaults are cast to FvVault for
        // the file-vault service.
        if(vault instanceof ReplicaVault)
            MasterHelper.service.addFolder((ReplicaVault)vault, (ReplicaFolder)filefolder);
        else
            FvHelper.service.addFolder((FvVault)vault, (FvFolder)filefolder);
    }

    /**
     * Matches the trimmed vault name against loaded vaults. The root folder is always created
     * enabled and sent with appendSuffix false.
     */
    public void addRootFolder(String vaultName, String rootFolderName, boolean readOnly)
        throws WTPropertyVetoException, WTException, PropertyVetoException
    {
        boolean found = false;
        Vault vault = null;
        for(int i = 0; i < _vaults.size(); i++)
        {
            vaultName = vaultName.trim();
            if(0 == vaultName.compareTo(((Vault)_vaults.elementAt(i)).getName()))
            {
                found = true;
                vault = (Vault)_vaults.elementAt(i);
                break;
            }
        }

        if(!found)
            throw new WTException(getRB().getString("79"));
        RootFolder rootfolder = RootFolder.newRootFolder();
        boolean appendSuffix = false;
        try
        {
            rootfolder.setName(rootFolderName);
            rootfolder.setDomainRef(vault.getDomainRef());
            rootfolder.setSeqNumber(-1);
            rootfolder.setEnabled(true);
            rootfolder.setReadOnly(readOnly);
            FvHelper.service.addRootFolder(vault, rootfolder, appendSuffix);
        }
        catch(WTPropertyVetoException wtpropertyvetoexception)
        {
            // A property veto from a setter or the service is printed and rethrown unchanged.
            wtpropertyvetoexception.printStackTrace();
            throw wtpropertyvetoexception;
        }
    }

    public FileFolder moveFolderToNewVault(String vaultName, FileFolder filefolder)
        throws WTPropertyVetoException, WTException
    {
        // An unknown name gives a null target vault, which is passed on to the move.
        Vault vault = getVault(vaultName);
        return moveFolderToNewVault(vault, filefolder);
    }

    /**
     * The source vault is captured before the move so the renumbering runs on the vault the folder
     * left. The target vault must be of the folder's kind, or the cast throws ClassCastException.
     */
    public FileFolder moveFolderToNewVault(Vault vault, FileFolder filefolder)
        throws WTPropertyVetoException, WTException
    {
        Vault sourceVault = filefolder.getVault();
        FileFolder movedFolder = null;
        if(filefolder instanceof ReplicaFolder) {
            movedFolder = MasterHelper.service.moveFolder((ReplicaFolder)filefolder, (ReplicaVault)vault);
        } else {
			movedFolder = FvHelper.service.moveFolder((FvFolder)filefolder, (FvVault)vault);
        }
        updateFolderSeqNumbers(sourceVault);
        return movedFolder;
    }

    /**
     * Copies name, enabled, read-only, capacity and threshold from the info onto the cached folder
     * and saves it. The id must match a loaded folder.
     */
    public FileFolder updateFolder(FvAdminFolderInfo fvadminfolderinfo)
        throws WTException, WTPropertyVetoException
    {
        if(fvadminfolderinfo == null) {
            throw new WTException(getRB().getString("81"));
        }
        long folderId = fvadminfolderinfo.getFolderID();
        FileFolder filefolder = getFolder(new Long(folderId));
        filefolder.setName(fvadminfolderinfo.getFolderName());
        filefolder.setEnabled(fvadminfolderinfo.isEnabled());
        filefolder.setReadOnly(fvadminfolderinfo.isReadOnly());
        filefolder.setCapacity(fvadminfolderinfo.getCapacity());
        filefolder.setThreshold(fvadminfolderinfo.getThreshold());
        filefolder = (FileFolder)PersistenceHelper.manager.save(filefolder);    
		return filefolder;
    }

    /**
     * Only the enabled and read-only flags from the info reach the service. Other fields of the
     * info are not applied to root folders.
     */
    public RootFolder updateRootFolder(FvAdminFolderInfo fvadminfolderinfo)
        throws WTException, WTPropertyVetoException
    {
        if(fvadminfolderinfo == null) {
            throw new WTException(getRB().getString("81"));
        }
        long rootFolderId = fvadminfolderinfo.getFolderID();
        RootFolder rootfolder = getRootFolder(new Long(rootFolderId));
        rootfolder = FvHelper.service.updateRootFolder(rootfolder, fvadminfolderinfo.isEnabled(), fvadminfolderinfo.isReadOnly());
        return rootfolder;
    }

    /**
     * Resolves the host by index into _hosts. A cluster node is replaced by its site's default
     * host, and the plain mount call is used in every case. flag1 is not read.
     */
    public void addNewMount(int hostIndex, String folderName, String path, boolean isLocal, boolean flag1)
        throws WTException, WTPropertyVetoException
    {
        FvHost fvhost = getHost(hostIndex);
        if(fvhost == null)
        {
            String message = getRB().getString("80");
            throw new WTException(message);
        }
        FileFolder filefolder = getFolder(folderName);
        if(filefolder == null)
        {
            String message = getRB().getString("81");
            throw new WTException(message);
        }
        if(fvhost.getHostType().equals(FvHostType.CLUSTER_NODE))

        	fvhost = FvClusterHelper.getDefaultHost(fvhost.getSite());
        FvHelper.service.mountFolder(fvhost, filefolder, path, isLocal);
    }

    /**
     * Standalone hosts use the plain mount call and every other host type uses the cluster call.
     * flag1 is not read.
     */
    public void addNewMount(String hostName, String folderName, String path, boolean isLocal, boolean flag1)
        throws WTException, WTPropertyVetoException
    {
        FvHost fvhost = getHost(hostName);
        if(fvhost == null)
        {
            String message = getRB().getString("80");
            throw new WTException(message);
        }
        FileFolder filefolder = getFolder(folderName);
        if(filefolder == null)
        {
            String message = getRB().getString("81");
            throw new WTException(message);
        }
        if(fvhost.getHostType().equals(FvHostType.STANDALONE_NODE))
            FvHelper.service.mountFolder(fvhost, filefolder, path, isLocal);
        else
            FvHelper.service.mountFolderOnCluster(fvhost, filefolder, path, isLocal);
    }

    /**
     * managedRootFolder is passed through unchanged. The host type chooses the plain or cluster
     * service call.
     */
    public void addNewRootMount(String hostName, String rootFolderName, String path, boolean managedRootFolder)
        throws WTException, WTPropertyVetoException
    {
        FvHost fvhost = getHost(hostName);
        RootFolder rootfolder = null;
        if(fvhost == null)
        {
            String message = getRB().getString("80");
            throw new WTException(message);
        }
        rootfolder = getRootFolder(rootFolderName);
        if(rootfolder == null)
        {
            String message = getRB().getString("81");
            throw new WTException(message);
        }
        if(fvhost.getHostType().equals(FvHostType.STANDALONE_NODE))
            FvHelper.service.mountRootFolder(fvhost, rootfolder, path, managedRootFolder);
        else
            FvHelper.service.mountRootFolderOnCluster(fvhost, rootfolder, path, managedRootFolder);
    }

    /**
     * The host and folder names are only checked to exist. The mount itself is changed in place
     * with the new path, and the host type picks the plain or cluster update.
     */
    public void updateMount(FvMount fvmount, String hostName, String folderName, String path, boolean flag)
        throws WTException, WTPropertyVetoException
    {
        FvHost fvhost = getHost(hostName);
        if(fvhost == null)
        {
            String message = getRB().getString("80");
            throw new WTException(message);
        }
        FileFolder filefolder = getFolder(folderName);
        if(filefolder == null)
        {
            String message = getRB().getString("81");
            throw new WTException(message);
        }
        if(fvhost.getHostType().equals(FvHostType.STANDALONE_NODE))
            FvHelper.service.updateMount(fvmount, path);
        else
            FvHelper.service.updateMountOnCluster(fvmount, path);
    }

    /**
     * The cluster choice is made from the host already linked to the root mount, not from a name.
     */
    public void updateRootMount(RootMount rootmount, String path)
        throws WTException, WTPropertyVetoException
    {
        if(rootmount.getHost().getHostType().equals(FvHostType.STANDALONE_NODE))
            FvHelper.service.updateRootMount(rootmount, path);
        else
            FvHelper.service.updateRootMountOnCluster(rootmount, path);
    }

    /**
     * Folder mounts are tried first. Root-mount infos carry no FvMount, so their ids fall through
     * to the root-mount branch, and an id matching neither raises the resource message.
     */
    public void removeMount(String mountIdText)
        throws WTException
    {
        FvMount fvmount = getMount(mountIdText);
        if(fvmount != null)
        {
            FileFolder filefolder = fvmount.getFolder();
            FvHost fvhost = fvmount.getHost();
            if(fvhost.getHostType().equals(FvHostType.STANDALONE_NODE))
                FvHelper.service.unmountFolder(fvhost, filefolder);
            else
                FvHelper.service.unmountFolderOnCluster(fvhost, filefolder);
        } else
        {
            RootMount rootmount = getRootMount(mountIdText);
            if(rootmount == null)
                throw new WTException(getRB().getString("131"));
            RootFolder rootfolder = rootmount.getRootFolder();
            FvHost fvhost1 = rootmount.getHost();
            if(fvhost1.getHostType().equals(FvHostType.STANDALONE_NODE))
                FvHelper.service.unmountRootFolder(fvhost1, rootfolder);
            else
                FvHelper.service.unmountRootFolderOnCluster(fvhost1, rootfolder);
        }
    }

    /**
     * Text that is not a number, including null, raises a WTException. A valid id that is unknown
     * or names a root mount returns null.
     */
    public FvMount getMount(String mountIdText)
        throws WTException
    {
        FvMount fvmount = null;
        try
        {
            Long mountId = new Long(mountIdText);
            MountInfo fvmountinfo = (MountInfo)_mounts.get(mountId);
            if(fvmountinfo != null)
                fvmount = fvmountinfo.getMount();
        }
        catch(NumberFormatException numberformatexception)
        {
            throw new WTException(getRB().getString("131"));
        }
        return fvmount;
    }

    /**
     * The mirror of getMount: it returns the root mount of the info, which is null for
     * folder-mount infos.
     */
    public RootMount getRootMount(String mountIdText)
        throws WTException
    {
        RootMount rootmount = null;
        try
        {
            Long mountId = new Long(mountIdText);
            MountInfo fvmountinfo = (MountInfo)_mounts.get(mountId);
            if(fvmountinfo != null)
                rootmount = fvmountinfo.getRootMount();
        }
        catch(NumberFormatException numberformatexception)
        {
            throw new WTException(getRB().getString("131"));
        }
        return rootmount;
    }

    /**
     * Allocates every table empty. Instances are made only through newFvMountInfoMaster, and the
     * tables stay empty until _reset.
     */
    private FvMountInfoMaster()
    {
        _rb = null;
        bSiteAdmin = null;
        _vaults = new Vector();
        _folders = new Vector();
        _hosts = new Vector();
        _rootFolders = new Vector();
        _vaultKeys = new Hashtable();
        _folderKeys = new Hashtable();
        _rootFolderKeys = new Hashtable();
        _hostKeys = new Hashtable();
        _folderMounts = new MyHashMap();
        _remoteFolderMounts = new MyHashMap();
        _rootFolderMounts = new MyHashMap();
        _vaultKeyedMounts = new MyHashMap();
        _remoteVaultKeyedMounts = new MyHashMap();
        _hostKeyedMounts = new MyHashMap();
        _hostKeyedRootMounts = new MyHashMap();
        _mounts = new Hashtable();
        _sites = new Vector();
        _siteKeys = new Hashtable();
        _siteVaults = new MyHashMap();
        _siteRemoteVaults = new MyHashMap();
        _siteHosts = new MyHashMap();
        _siteFolders = new MyHashMap();
        _siteMounts = new MyHashMap();
        _siteRootFolders = new MyHashMap();
        _vaultSched = new Hashtable(79);
        _remSched = new Hashtable();
        _locSched = new Hashtable();
    }

    /**
     * The tables are cleared before loading, then the site-admin flag is cached for isSiteAdmin.
     */
    private void _reset(WTContainerRef wtcontainerref, boolean loadMounts)
        throws WTException
    {
        clearAll();
        init(wtcontainerref, loadMounts);
        bSiteAdmin = WTContainerHelper.service.isAdministrator(WTContainerHelper.service.getExchangeRef(), SessionHelper.getPrincipal());
    }

    /**
     * A null container means all sites are loaded, and mounts are always loaded by this overload.
     */
    public static FvMountInfoMaster reset()
        throws WTException
    {
        return reset(null, true);
    }

    /**
     * Runs the factory on the method server and returns its result. An InvocationTargetException
     * or RemoteException is printed and null is returned, so callers must handle null.
     */
    public static FvMountInfoMaster reset(WTContainerRef wtcontainerref, boolean loadMounts)
        throws WTException
    {
        FvMountInfoMaster fvmountinfomaster = null;
        try
        {
            Class argTypes[] = {
                wt.inf.container.WTContainerRef.class, Boolean.TYPE
            };
            Object args[] = {
                wtcontainerref, new Boolean(loadMounts)
            };
            fvmountinfomaster = (FvMountInfoMaster)RemoteMethodServer.getDefault().invoke("_createFvMountInfoMaster", "wt.clients.filevault.FvMountInfoMaster", null, argTypes, args);
        }
        catch(InvocationTargetException invocationtargetexception)
        {
            invocationtargetexception.printStackTrace();
        }
        catch(RemoteException remoteexception)
        {
            remoteexception.printStackTrace();
        }
        return fvmountinfomaster;
    }

    /**
     * This is the static entry point that reset names as a string, so renaming or changing its
     * parameters breaks reset. It logs the build time in milliseconds at debug level.
     */
    public static FvMountInfoMaster _createFvMountInfoMaster(WTContainerRef wtcontainerref, boolean loadMounts)
        throws WTException
    {
        long start = System.currentTimeMillis();
        FvMountInfoMaster fvmountinfomaster = newFvMountInfoMaster();
        fvmountinfomaster._reset(wtcontainerref, loadMounts);
        long elapsed = System.currentTimeMillis();
        elapsed -= start;
        logger.debug("Initialized FvMountInfoMaster in " + elapsed + "milliseconds");
        return fvmountinfomaster;
    }

    /**
     * Empties the tables before a reload so that repeated loads do not append duplicates through
     * MyHashMap.put.
     */
    private void clearAll()
    {
        _folderMounts.clear();
        _remoteFolderMounts.clear();
        _rootFolderMounts.clear();
        _vaultKeyedMounts.clear();
        _vaultKeys.clear();
        _remoteVaultKeyedMounts.clear();
        _hostKeyedMounts.clear();
        _vaults.removeAllElements();
        _folders.removeAllElements();
        _rootFolders.removeAllElements();
        _hosts.removeAllElements();
        _mounts.clear();
        _sites.removeAllElements();
        _siteKeys.clear();
        _siteVaults.clear();
        _siteRemoteVaults.clear();
        _siteHosts.clear();
        _siteFolders.clear();
        _siteMounts.clear();
        _siteRemoteFolders.clear();
        _siteRootFolders.clear();
        _remFolderKeys.clear();
        _vaultSched.clear();
        _remSched.clear();
        _locSched.clear();
    }

    /**
     * Asks the services directly, using the master service for replica vaults. The vault must be
     * loaded, or the vault and its site are null.
     */
    public boolean vaultHasFolders(Long vaultId)
        throws WTException
    {
        Vault vault = getVault(vaultId);
        Site fvsite = getVaultSite(vaultId);
        Vector vector = new Vector();
        if(vault instanceof FvVault) {
            vector = FvHelper.service.getAllFolders(fvsite, vault);
        } else {
            ReplicaVault fvremotevault = (ReplicaVault)vault;
            vector = MasterHelper.service.getFolders(fvsite, fvremotevault);
        }
        return vector.size() != 0;
    }

    /**
     * Purges with the last flag false for one replica vault. The whole-site overload passes a null
     * vault.
     */
    public void resetUndelivered(ReplicaVault fvremotevault)
        throws WTException
    {
        Site fvsite = getVaultSite(fvremotevault);
        MasterHelper.service.purgeReplicatedItems(fvsite, fvremotevault, false);
    }

    public void resetUndelivered(Site fvsite)
        throws WTException
    {
        MasterHelper.service.purgeReplicatedItems(fvsite, null, false);
    }

    /**
     * Same purge as resetUndelivered but with the last flag true.
     */
    public void resetReplication(ReplicaVault fvremotevault)
        throws WTException
    {
        Site fvsite = getVaultSite(fvremotevault);
        MasterHelper.service.purgeReplicatedItems(fvsite, fvremotevault, true);
    }

    public void resetReplication(Site fvsite)
        throws WTException
    {
        MasterHelper.service.purgeReplicatedItems(fvsite, null, true);
    }

    /**
     * A null id and an unknown id raise the same resource message. The loaded tables keep the
     * vault until the next reset.
     */
    public void deleteVault(Long vaultId)
        throws WTException
    {
        Vault vault = null;
        if(vaultId == null || null == getVault(vaultId)) {
            throw new WTException(getRB().getString("79"));
        } else {
            vault = getVault(vaultId);
            PersistenceHelper.manager.delete(vault);
            return;
        }
    }

    /**
     * Each validate method wraps one object in a Vector and passes it to validateRelMounts with
     * both flags true, returning the service's count unchanged.
     */
    public int validateVaultMounts(Long vaultId)
        throws WTException
    {
        Vault vault = getVault(vaultId);
        Vector vector = new Vector();
        vector.addElement(vault);
        return FvHelper.service.validateRelMounts(vector, true, true);
    }

    public int validateFolderMounts(Long folderId)
        throws WTException
    {
        FileFolder filefolder = getFolder(folderId);
        Vector vector = new Vector();
        vector.addElement(filefolder);
        return FvHelper.service.validateRelMounts(vector, true, true);
    }

    public int validateMount(String mountIdText)
        throws WTException
    {
        FvMount fvmount = getMount(mountIdText);
        Vector vector = new Vector();
        vector.addElement(fvmount);
        return FvHelper.service.validateRelMounts(vector, true, true);
    }

    public int validateHostMounts(Long hostId)
        throws WTException
    {
        FvHost fvhost = getHost(hostId);
        Vector vector = new Vector();
        vector.addElement(fvhost);
        return FvHelper.service.validateRelMounts(vector, true, true);
    }

    public int validateSiteMounts(Long siteId)
        throws WTException
    {
        Site fvsite = getSite(siteId);
        Vector vector = new Vector();
        vector.addElement(fvsite);
        return FvHelper.service.validateRelMounts(vector, true, true);
    }

    /**
     * Creates a remote clean-up task for the loaded vault. The int is passed through.
     */
    public void cleanVault(Long vaultId, int i)
        throws WTException
    {
        Vault vault = getVault(vaultId);
        ReplicaCleanUp.serverRequestor_createRemoteSiteCleanUpTask(vault, i);
    }

    /**
     * The index is into _vaults and must point at a local FvVault, or the cast throws
     * ClassCastException.
     */
    public void cleanVault(int i)
        throws WTException
    {
        FvVault fvvault = (FvVault)_vaults.elementAt(i);
        FvHelper.service.cleanUpFolders(fvvault);
    }

    /**
     * A replica vault is created when replica is true, otherwise a local FvVault. The vault is saved
     * before it is linked to the site. flag5 is not read.
     */
    public void createVault(String vaultName, boolean readOnly, boolean replica, Site fvsite, boolean forCachedItems, 
            boolean defaultTargetForSystemObjects, boolean autoFolderCreate, boolean flag5, boolean includeForAutoCleanup, WTContainerRef wtcontainerref)
        throws WTException, WTPropertyVetoException
    {
        Vault vault = null;
        // A null container reference is rejected before any object is built.
        if(wtcontainerref == null) 			{
				throw new WTException("WTContainerRef cannot be null for a Vault");
			}
        if(replica) {
            vault = ReplicaVault.newReplicaVault();
            ((ReplicaVault)vault).setIncludeForAutoCleanup(includeForAutoCleanup);
        } else {
            vault = FvVault.newFvVault();
        }
        vault.setContainerReference(wtcontainerref);
        vault.setForCachedItems(forCachedItems);
        // The vault takes its domain from the site it is being created for.
        vault.setDomainRef(fvsite.getDomainRef());
        vault.setName(vaultName);
        vault.setReadOnly(readOnly);
        vault.setEnabled(true);
        vault.setDefaultTargetForSystemObjects(defaultTargetForSystemObjects);
        vault.setAutoFolderCreate(autoFolderCreate);
        // The vault is saved first so the service links a persisted object to the site. flag5 is
        // not read.
        vault = (Vault)PersistenceHelper.manager.save(vault);
        FvHelper.service.addVaultToSite(fvsite, vault);
    }

    /**
     * Only checks that the vault and its name are non-null. The given vector goes to the service
     * unchanged, and s must be non-null because it is trimmed.
     */
    public void updateVaultFolderSeq(Vault vault, String s, boolean flag, Vector vector)
        throws WTPropertyVetoException, WTException
    {
        if(vault == null) {
            String s1 = getRB().getString("82");
            throw new WTException(s1);
        }
        String s2 = vault.getName();
        boolean flag1 = vault.isReadOnly();
        if(s2 == null)
        {
            String s3 = getRB().getString("82");
            throw new WTException(s3);
        }
        s2 = s2.trim();
        String s4 = s.trim();
        FvHelper.service.updateFolderSeqNumbers(vault, vector);
    }

    /**
     * Enabled is always set to the opposite of read-only, so a read-only vault is also disabled.
     * For example, readOnly true stores enabled false. flag5 is not read.
     */
    public void updateVaultAttrs(Vault vault, String vaultName, boolean readOnly, boolean forCachedItems, boolean defaultTargetForSystemObjects, boolean autoFolderCreate, 
            boolean includeForAutoCleanup, boolean flag5)
        throws WTException, WTPropertyVetoException
    {
        if(vault == null) {
            String message = getRB().getString("82");
            throw new WTException(message);
        }
        Site fvsite = getVaultSite(vault);
        if(vault instanceof ReplicaVault)
        {
            ReplicaVault fvremotevault = (ReplicaVault)vault;
            fvremotevault.setIncludeForAutoCleanup(includeForAutoCleanup);
        }
        vault.setName(vaultName);
        vault.setReadOnly(readOnly);
        vault.setEnabled(!readOnly);
        vault.setForCachedItems(forCachedItems);
        vault.setDefaultTargetForSystemObjects(defaultTargetForSystemObjects);
        vault.setAutoFolderCreate(autoFolderCreate);
        vault = (Vault)PersistenceHelper.manager.save(vault);
    }

    /**
     * Loads everything across all sites, mounts included.
     */
    private void init()
        throws WTException
    {
        init(null, true);
    }

    /**
     * Uses the flag cached by _reset when present. Any failure of the live check prints its trace
     * and returns false.
     */
    public boolean isSiteAdmin()
    {
        boolean isAdmin = false;
        try
        {
            isAdmin = bSiteAdmin == null ? WTContainerHelper.service.isAdministrator(WTContainerHelper.service.getExchangeRef(), SessionHelper.getPrincipal()) : bSiteAdmin.booleanValue();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return false;
        }
        return isAdmin;
    }

    /**
     * Order matters. initFolders reads _siteVaults, filled by initVaults. initRootFolders reads
     * both _siteVaults and _siteRemoteVaults, so it must follow initRemoteVaults. Mount tables are
     * built only when loadMounts is true. initSiteMounts must run after initMountInfo because it copies
     * from the vault-keyed mount maps.
     */
    private void init(WTContainerRef wtcontainerref, boolean loadMounts)
        throws WTException
    {
        try
        {
            // Sites must be loaded first, since every per-site loader below iterates _sites.
            initSites(wtcontainerref);
            for(Enumeration enumeration = _sites.elements(); enumeration.hasMoreElements();)
            {
                Site fvsite = (Site)enumeration.nextElement();
                initHosts(fvsite);
                initVaults(fvsite);
                initFolders(fvsite);
                initRemoteVaults(fvsite);
                initRemoteFolders(fvsite);
                initRootFolders(fvsite);
            }

            if(loadMounts)
            {
                initMountInfo();
                initRootMountInfo();
                for(Enumeration enumeration1 = _sites.elements(); enumeration1.hasMoreElements(); initSiteMounts((Site)enumeration1.nextElement()));
            }
        }
        catch(WTException wtexception)
        {
            throw wtexception;
        }
    }

    /**
     * The local site is added first, whatever the enumeration order. Other sites are added only
     * when their URL differs from the local one and they are replicas.
     */
    private void initSites(WTContainerRef wtcontainerref)
        throws WTException
    {
        Enumeration enumeration = null;
        if(wtcontainerref == null)
            enumeration = InterSvrComHelper.service.getAllSites();
        else
            enumeration = InterSvrComHelper.service.getAllSites(wtcontainerref);
        Site fvsite = InterSvrComHelper.service.getLocalSite();
        _sites.addElement(fvsite);
        Long localSiteId = new Long(PersistenceHelper.getObjectIdentifier(fvsite).getId());
        _siteKeys.put(localSiteId, fvsite);
        while(enumeration.hasMoreElements()) 
        {
            Site otherSite = (Site)enumeration.nextElement();
            
            // only replica sites other than the local site are added
            
			if(!otherSite.getUrl().equals(fvsite.getUrl()) && otherSite.isReplica())
			{
				_sites.addElement(otherSite);
				Long siteId = new Long(PersistenceHelper.getObjectIdentifier(otherSite).getId());
				_siteKeys.put(siteId, otherSite);
			}
        }
    }

    private void initSites()
        throws WTException
    {
        initSites(null);
    }

    /**
     * Collects into _siteMounts the mounts of the site's local vaults, then those of its replica
     * vaults.
     */
    private void initSiteMounts(Site fvsite)
    {
        Long siteId = new Long(PersistenceHelper.getObjectIdentifier(fvsite).getId());
        Enumeration enumeration = getSiteVaults(siteId);
        addSiteMounts(siteId, enumeration);
        enumeration = getSiteRemoteVaults(siteId);
        addSiteMounts(siteId, enumeration);
    }

    /**
     * For each vault, copies that vault's mounts from both the local and remote vault-keyed maps
     * into the site's list.
     */
    private void addSiteMounts(Long siteId, Enumeration enumeration)
    {
        Collection vector = null;
        Vault vault;
        while(enumeration.hasMoreElements())
        {
            vault = (Vault)enumeration.nextElement();
            Long vaultId = new Long(PersistenceHelper.getObjectIdentifier(vault).getId());
            vector = _vaultKeyedMounts.getCollection(vaultId);
            if(vector == null) {
                vector = new ArrayList();
            }

            for(Iterator iterator = vector.iterator(); iterator.hasNext(); _siteMounts.put(siteId, iterator.next()));
            vector = _remoteVaultKeyedMounts.getCollection(vaultId);
            if(vector == null) {
                vector = new ArrayList();
            }

            for(Iterator iterator1 = vector.iterator(); iterator1.hasNext(); _siteMounts.put(siteId, iterator1.next()));
        }

    }

    /**
     * Replica folders keyed by id. These two tables are initialized at declaration, which runs
     * before the constructor body.
     */
    private Hashtable _remFolderKeys = new Hashtable();
    private MyHashMap _siteRemoteFolders = new MyHashMap();

    /**
     * Replica folders of the site, or an empty enumeration.
     */
    public Enumeration getRemoteFolders(Long siteId)
    {
        Collection vector = _siteRemoteFolders.getCollection(siteId);
        if(vector == null) 			{
				vector = new ArrayList();
		}
        return Collections.enumeration(vector);
    }

    /**
     * Asks the master service for the site's replica folders with a null vault argument and
     * indexes each by site and by id.
     */
    private void initRemoteFolders(Site fvsite)
        throws WTException
    {
        Enumeration enumeration = MasterHelper.service.getFolders(fvsite, null).elements();
        Long siteId = new Long(PersistenceHelper.getObjectIdentifier(fvsite).getId());
        while(enumeration.hasMoreElements())
        {
            ReplicaFolder fvremotefolder = (ReplicaFolder)enumeration.nextElement();
            Long folderId = new Long(PersistenceHelper.getObjectIdentifier(fvremotefolder).getId());
            _siteRemoteFolders.put(siteId, fvremotefolder);
            _remFolderKeys.put(folderId, fvremotefolder);
        }

    }

    /**
     * Every entry of _siteVaults comes from getLocalVaults, which is why each is cast to FvVault.
     * Each folder is then added to the site list, the global vector and the id table.
     */
    private void initFolders(Site fvsite)
        throws WTException
    {
        Long siteId = getObjectId(fvsite);
        Collection siteVaults = _siteVaults.getCollection(siteId);
        if(siteVaults == null) 			{
				siteVaults = new ArrayList();
			}
        java.util.Iterator iterator = siteVaults.iterator();
        int initialCapacity = 79;
        Vector allFolders = new Vector(initialCapacity);
        for(; iterator.hasNext();)
        {
            FvVault fvvault = (FvVault)iterator.next();
            Vector vaultFolders = FvHelper.service.getAllFolders(fvsite, fvvault);
            for(int j = 0; j < vaultFolders.size(); j++)
                allFolders.addElement(vaultFolders.elementAt(j));
        }

        for(int k = 0; k < allFolders.size(); k++)
        {
            FileFolder filefolder = (FileFolder)allFolders.elementAt(k);
            Long folderId = getObjectId(filefolder);
            _siteFolders.put(siteId, filefolder);
            _folders.addElement(filefolder);
            _folderKeys.put(folderId, filefolder);
        }

    }

    public Enumeration getFolders()
    {
        return _folders.elements();
    }

    /**
     * Default cluster nodes are skipped, so they appear in no host table or host choice.
     */
    private void initHosts(Site fvsite)
        throws WTException
    {
        FvHost fvhost = null;
        Long siteId = new Long(PersistenceHelper.getObjectIdentifier(fvsite).getId());
        Long hostId = null;
        Enumeration enumeration = FvHelper.service.getAllHosts(fvsite);
        while(enumeration.hasMoreElements())
        {
            fvhost = (FvHost)enumeration.nextElement();

            if(FvClusterServerHelper.isDefaultNode(fvhost))
			{
				continue;
			}

            hostId = new Long(PersistenceHelper.getObjectIdentifier(fvhost).getId());
            _hosts.addElement(fvhost);
            _hostKeys.put(hostId, fvhost);
            _siteHosts.put(siteId, fvhost);
        }

    }

    /**
     * Reads both vault tables of the site, so it must run after initVaults and initRemoteVaults. A
     * null root-folder collection from the service is treated as empty.
     */
    private void initRootFolders(Site fvsite)
        throws WTException
    {
        int initialCapacity = 79;
        Long siteId = getObjectId(fvsite);
        Long rootFolderId = null;
        Collection vaults = new ArrayList();
        Collection localVaults = _siteVaults.getCollection(siteId);
        if(localVaults != null) {
            vaults.addAll(localVaults);
        }
        Collection remoteVaults = _siteRemoteVaults.getCollection(siteId);
        if(remoteVaults != null) {
            vaults.addAll(remoteVaults);
        }

        java.util.Iterator iterator = vaults.iterator();
        Vector vector3 = new Vector(initialCapacity);
        for(; iterator.hasNext();)
        {
            Vault v = (Vault)iterator.next();
            Collection allRootFolders = FvHelper.service.getRootFolders(v);
            if(allRootFolders == null)
            {
                allRootFolders = new ArrayList();
            }

            for(Iterator iterator1 = allRootFolders.iterator(); iterator1.hasNext();)
            {
                RootFolder rf = (RootFolder)iterator1.next();
                rootFolderId = getObjectId(rf);
                _rootFolders.addElement(rf);
                _siteRootFolders.put(siteId, rf);
                _rootFolderKeys.put(rootFolderId, rf);
            }

        }

    }

    /**
     * Builds the schedule info before indexing each vault. The first local vault triggers the
     * query that fills _locSched.
     */
    private void initVaults(Site fvsite)
        throws WTException
    {
        Long vaultId = null;
        Vector vector = FvHelper.service.getLocalVaults(fvsite);
        Long siteId = new Long(PersistenceHelper.getObjectIdentifier(fvsite).getId());
        for(int i = 0; i < vector.size(); i++)
        {
            Vault v = (Vault)vector.elementAt(i);
            vaultId = new Long(PersistenceHelper.getObjectIdentifier(v).getId());
            ScheduleItem s = getLatestScheduleItem(v);
            VaultSchedInfo fvvaultschedinfo = new VaultSchedInfo(s);
            _vaultSched.put(getObjectId(v), fvvaultschedinfo);
            _siteVaults.put(siteId, v);
            _vaults.addElement(v);
            _vaultKeys.put(vaultId, v);
        }

    }

    /**
     * Fills the matching cache only while it is empty. If no items are found, the cache stays
     * empty and the query repeats for the next vault of that kind.
     */
    private ScheduleItem getLatestScheduleItem(Vault vault) {
        String targetClass = null;
        String targetMethod = null;

        if (vault instanceof FvVault) {

            targetClass = "wt.fv.StandardFvService";
            targetMethod = "reVaulting";
            if ((_locSched.size() == 0))
                fetchSchedItems(targetClass, targetMethod);

            return (ScheduleItem)_locSched.get(getObjectId(vault));

        } else if (vault instanceof ReplicaVault) {
            targetClass = "com.ptc.windchill.enterprise.replication.server.ReplicationHelper";
            targetMethod = "executeReplicationSchedule";
            if ((_remSched.size() == 0))
                fetchSchedItems(targetClass, targetMethod);

            return (ScheduleItem)_remSched.get(getObjectId(vault));
        }
        return null;

    }

    /**
     * Queries schedule items with the given target class and method, ordered on startDate. It then
     * maps each vault named in an item's arguments to an item.
     */
    private void fetchSchedItems(String targetClass, String targetMethod) {

        Hashtable lastRunVaultTable = null;

        try {
            QuerySpec query = new QuerySpec(ScheduleItem.class);
            SearchCondition sCond = new SearchCondition(ScheduleItem.class, "targetClass", "=", targetClass);
            query.appendWhere(sCond);
            query.appendAnd();
            sCond = new SearchCondition(ScheduleItem.class, "targetMethod", "=", targetMethod);
            query.appendWhere(sCond);
            ClassAttribute sortBy = new ClassAttribute(ScheduleItem.class, "startDate");
            OrderBy ob = new OrderBy(sortBy, true);
            query.appendOrderBy(ob, query.getFromClause().getPosition(ScheduleItem.class));
            Enumeration scheduleItems = SchedulingHelper.service.getScheduleItems(query);
            lastRunVaultTable = new Hashtable(79);
            Vector vector = new Vector();
            while (scheduleItems.hasMoreElements()) {
                ScheduleItem s = (ScheduleItem) scheduleItems.nextElement();
                Enumeration argsEnum = SchedulingHelper.service.getItemMethodArgs(s);
                Vault v = null;

                // Only the first argument that is a Vault is used. Items without one are skipped.
                while (argsEnum.hasMoreElements()) {
                    PersistantArg arg = (PersistantArg) argsEnum.nextElement();
                    Object methodArg = arg.getMethodArgument().getObject();
                    if (methodArg instanceof Vault) {
                        v = (Vault) methodArg;
                        break;
                    }

                }

                if (v == null) continue;
                Long l = getObjectId(v);
                // The first item seen for a vault wins, so the query's startDate order decides
                // which item each vault keeps.
                if (lastRunVaultTable.get(l) != null) continue;
                lastRunVaultTable.put(l, s);
            }
            // Keys and values are paired by position, relying on both enumerations of the
            // unchanged table visiting entries in the same order.
            Enumeration entries = lastRunVaultTable.elements();
            Enumeration keys = lastRunVaultTable.keys();

            if (targetClass.equals("com.ptc.windchill.enterprise.replication.server.ReplicationHelper"))
                while (keys.hasMoreElements())
                    _remSched.put((Long) keys.nextElement(),
                            (ScheduleItem) entries.nextElement());
            else
                while (keys.hasMoreElements())
                    _locSched.put((Long) keys.nextElement(),
                            (ScheduleItem) entries.nextElement());

        } catch (WTException wte) {
            // A failed query is only printed. The caches stay unfilled, so the vault's schedule
            // info shows "***".
            wte.printStackTrace();
        }

    }
    
    /**
     * Returns the persistence id wrapped as a Long, in the form used as a key in every table here.
     */
    private Long getObjectId(WTObject object)
    {
    	return new Long(PersistenceHelper.getObjectIdentifier(object).getId());
    }

    /**
     * Indexes replica vaults like initVaults does, but lists them under _siteRemoteVaults. They
     * are also added to _vaults after the site's local vaults.
     */
    private void initRemoteVaults(Site fvsite)
        throws WTException
    {
        Vector vector = MasterHelper.service.getRemoteVaults(fvsite);
        Long siteId = getObjectId(fvsite);
        for(int i = 0; i < vector.size(); i++)
        {
            Vault v = (Vault)vector.elementAt(i);
            ScheduleItem s = getLatestScheduleItem(v);
            VaultSchedInfo fvvaultschedinfo = new VaultSchedInfo(s);
            Long vaultId = getObjectId(v);
            _vaultSched.put(vaultId, fvvaultschedinfo);
            _siteRemoteVaults.put(siteId, v);
            _vaults.addElement(v);
            _vaultKeys.put(vaultId, v);
        }

    }

    /**
     * Gathers the mounts of every loaded site into one enumeration. Any WTException is thrown
     * through, so there is no partial result.
     */
    private Enumeration fetchMounts()
        throws WTException
    {
        Vector allMounts = new Vector();
        try
        {
            for(Enumeration enumeration = getSites(); enumeration.hasMoreElements();)
            {
                Site fvsite = (Site)enumeration.nextElement();
                // One service call per loaded site. Sites that are not loaded contribute no
                // mounts.
                Vector siteMounts = FvHelper.service.getSiteMounts(fvsite);
                for(int i = 0; i < siteMounts.size(); i++)
                    allMounts.addElement(siteMounts.elementAt(i));

            }

        }
        catch(WTException wtexception)
        {
            throw wtexception;
        }
        return allMounts.elements();
    }

    private Enumeration fetchRootMounts()
        throws WTException
    {
        Vector allRootMounts = new Vector();
        try
        {
            for(Enumeration enumeration = getSites(); enumeration.hasMoreElements();)
            {
                Site fvsite = (Site)enumeration.nextElement();
                Vector siteRootMounts = FvHelper.service.getSiteRootMounts(fvsite);
                for(int i = 0; i < siteRootMounts.size(); i++)
                    allRootMounts.addElement(siteRootMounts.elementAt(i));

            }

        }
        catch(WTException wtexception)
        {
            throw wtexception;
        }
        return allRootMounts.elements();
    }

    private void initMountInfo()
        throws WTException
    {
        // fetchMounts throws a failed site lookup through.
        for(Enumeration enumeration = fetchMounts(); enumeration.hasMoreElements();)
        {
            FvMount fvmount = (FvMount)enumeration.nextElement();
            // Mounts on default cluster nodes are skipped, matching the host tables, which omit
            // those nodes.
            if(FvClusterServerHelper.isDefaultNode(fvmount.getHost()))
			{
				continue;
			}
            MountInfo fvmountinfo = new MountInfo(fvmount);
            Vault vault = fvmountinfo.getVault();
            Long folderId = fvmountinfo.getFolderId();
            long id = PersistenceHelper.getObjectIdentifier(vault).getId();
            // The vault's class decides the map pair: FvVault mounts go to the local maps and all
            // others to the remote maps.
            if(vault instanceof FvVault)
            {
                _vaultKeyedMounts.put(new Long(id), fvmountinfo);
                _folderMounts.put(folderId, fvmountinfo);
            } else
            {
                _remoteVaultKeyedMounts.put(new Long(id), fvmountinfo);
                _remoteFolderMounts.put(folderId, fvmountinfo);
            }
            id = PersistenceHelper.getObjectIdentifier(fvmountinfo.getHost()).getId();
            _hostKeyedMounts.put(new Long(id), fvmountinfo);
            _mounts.put(fvmountinfo.getMountID(), fvmountinfo);
        }

    }

    /**
     * Clears its two maps itself before filling, so a second call does not append duplicates.
     */
    private void initRootMountInfo()
        throws WTException
    {
        Enumeration enumeration = fetchRootMounts();
        _rootFolderMounts.clear();
        _hostKeyedRootMounts.clear();
        for(; enumeration.hasMoreElements();)
        {
            RootMount rootmount = (RootMount)enumeration.nextElement();
            // Root mounts on default cluster nodes are skipped, like folder mounts.
            if(FvClusterServerHelper.isDefaultNode(rootmount.getHost()))
			{
				continue;
			}
            MountInfo fvmountinfo = new MountInfo(rootmount);
            Long rootFolderId = fvmountinfo.getFolderId();
            _rootFolderMounts.put(rootFolderId, fvmountinfo);
            long hostId = PersistenceHelper.getObjectIdentifier(fvmountinfo.getHost()).getId();
            _hostKeyedRootMounts.put(new Long(hostId), fvmountinfo);
            _mounts.put(fvmountinfo.getMountID(), fvmountinfo);
        }

    }

    /**
     * Reports whether the exact path string is already used by a folder mount or a root mount on
     * this host. Mounts on other hosts and paths that differ only in spelling do not count.
     */
    public boolean isFolderPathAlreadyInUse(String path, String hostName)
    {
        FvHost fvhost = null;
        Enumeration hostMounts;
        if(hostName != null)
            fvhost = getHost(hostName);
        long hostId = PersistenceHelper.getObjectIdentifier(fvhost).getId();
        hostMounts = getHostMounts(hostId);
        Enumeration hostRootMounts = getHostRootMounts(hostId);
        while(hostMounts.hasMoreElements())
            if(((MountInfo)hostMounts.nextElement()).getPath().equals(path)) {
                return true;
            }
        while(hostRootMounts.hasMoreElements())
            if(((MountInfo)hostRootMounts.nextElement()).getPath().equals(path)) {
                return true;
            }
        return false;
    }

    /**
     * Calls the rule helper's static method by reflection with the vault. A missing method leaves
     * the answer true. Any other failure, including a missing class or a null vault in the log
     * line, is wrapped in a WTException.
     */
    public boolean isVaultPartOfRule(ReplicaVault rVault) throws WTException
    {
    	String className = "com.ptc.windchill.enterprise.replication.server.ReplicationRuleHelper";
    	String methodName = "isVaultPartOfRule";
    	boolean returnValue = true;
    	try
    	{
    		Class<?> replicationHelperCls = Class.forName(className);
        	Method method = replicationHelperCls.getMethod(methodName, new Class[]{ReplicaVault.class});
        	logger.debug("Calling : ReplicationRuleHelper.isVaultPartOfRule ==> ReplicaVault = "+rVault.getName());
        	returnValue = ( (Boolean) method.invoke(null,new Object[]{rVault})).booleanValue();
    	}
    	catch (NoSuchMethodException e) {
			// method not available: the vault is treated as part of a rule
    		e.printStackTrace();
		} catch (Exception e) {
			throw new WTException(e);
		}
		return returnValue;
    }

	/**
	 * Used by the debug messages in FillHostChoice, _createFvMountInfoMaster and
	 * isVaultPartOfRule.
	 */
	private static final Logger logger = LogR.getLogger(FvMountInfoMaster.class.getName());
}
