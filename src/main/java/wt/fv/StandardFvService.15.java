package wt.fv;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.cache.CacheManager;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fv.master.ReplicaVault;
import wt.intersvrcom.Site;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.QueueMonitorHelper;
import wt.queue.ScheduleQueue;
import wt.queue.WtQueue;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;

public class StandardFvService extends StandardManager implements FvService, FvServiceSvr, Serializable {

	private static boolean executeQueues;

	/** Log4j logger */
	private static final Logger logger;

	private static final Logger debugLogger;

	public static class FvFolderCache extends CacheManager {

		public FvFolderCache() throws RemoteException {

		}

	}

	/**
	 * The mount cache is keyed by folder id. Without a cache this does nothing.
	 */
	private static void removeFvMountFromCache(ObjectIdentifier objectIdentifier) throws WTException {

		if (getFvMountCache() != null) {

			logger.debug("removeFvMountFromCache: removing mount for folder = " + objectIdentifier);
			debugLogger.debug("removeFvMountFromCache: removing mount for folder = " + objectIdentifier);

			debugLogger.debug("removeFvMountFromCache: FvMount = " + getFvMountCache().get(objectIdentifier));

			getFvMountCache().remove(objectIdentifier);
		}
	}

	private static Vector getFvMountsFromCache(FileFolder fileFolder) throws WTException {

		ObjectIdentifier objectIdentifier = PersistenceHelper.getObjectIdentifier(fileFolder);

		return getFvMountsFromCache(objectIdentifier);
	}

	public static FileFolder getFileFolderFromCache(ObjectIdentifier objectIdentifier) throws WTException {

		logger.debug("getFvFolderFromCache: get folder for folderId : " + objectIdentifier);

		FileFolder fileFolder = null;

		FvFolderCache fvFolderCache = getFvFolderCache();

		if (fvFolderCache != null) {

			fileFolder = (FileFolder) fvFolderCache.get(objectIdentifier);

		}

		// On a miss the folder is read from the database, and only a non-null result is cached.
		if (fileFolder == null) {

			logger.debug("getFvFolderFromCache: folder is not in the cache");

			fileFolder = (FileFolder) PersistenceHelper.manager.refresh(objectIdentifier);

			if ((fileFolder != null) && (fvFolderCache != null)) {
				fvFolderCache.put(objectIdentifier, fileFolder);
			}

		}

		logger.debug("getFvFolderFromCache: found folder " + fileFolder);

		return fileFolder;
	}

	private static void removeFileFolderFromCache(FileFolder fileFolder) throws WTException {

		if (getFvFolderCache() != null) {

			ObjectIdentifier objectIdentifier = PersistenceHelper.getObjectIdentifier(fileFolder);

			removeFileFolderFromCache(objectIdentifier);
		}
	}

	private static void removeFileFolderFromCache(ObjectIdentifier objectIdentifier) throws WTException {

		if (getFvFolderCache() != null) {

			logger.debug("removeFileFolderFromCache: removing folder with key = " + objectIdentifier);

			getFvFolderCache().remove(objectIdentifier);
		}
	}

	private static boolean purgeQueueThisHost() {

		if (executeQueues) {

			MethodContext mcontext = MethodContext.getContext(Thread.currentThread());

			boolean ein = false, saved_ae = false;

			if (mcontext == null) {
				ein = true;
				mcontext = new MethodContext(null, null);

				mcontext.setAccessEnforced(false);

			} else {
				saved_ae = mcontext.setAccessEnforced(false);
			}

			try {

				// Access enforcement is turned off only for the queue lookup. A MethodContext
				// created here is unregistered in the finally block; an existing one gets its
				// earlier enforcement flag back. Returns false when executeQueues is off or the
				// lookup throws, and true when the queue does not exist.
				String queue_name = "commonScheduleQueue";
				QueueMonitorHelper qm_helper = new QueueMonitorHelper();

				WtQueue q = QueueMonitorHelper.getWtQueue(queue_name, ScheduleQueue.class);
				if (q != null) {
					return qm_helper.thisQueueThisHost(queue_name, q);
				} else {
					return true;
				}

			} catch (WTException wte) {
				wte.printStackTrace();

			} finally {

				if (ein == true) {
					mcontext.unregister();
				} else {
					mcontext.setAccessEnforced(saved_ae);
				}
			}
		}
		return false;
	}

	protected static HashMap<FvHost, List<MountInfo>> getMountsForValidation(QueryResult qr, boolean array)
			throws WTException {

		HashMap<FvHost, List<MountInfo>> host_mount_map = null;

		Site curr_site = null;

		while (qr.hasMoreElements()) {

			FvMount mount = null;

			// With array set, each row is a Persistable[] whose first entry is the FvMount, as in
			// the joined query of validateRelatedFvMounts.
			if (array)
				mount = (FvMount) ((Persistable[]) qr.nextElement())[0];
			else
				mount = (FvMount) qr.nextElement();

			FileFolder primaryObject = mount.getFolder();

			// The map is created before default nodes are skipped. So an empty query gives null,
			// while a query holding only default-node mounts gives an empty map. Callers must
			// handle both.
			if (host_mount_map == null)
				host_mount_map = new HashMap<FvHost, List<MountInfo>>(1);

			FvHost host = mount.getHost();

			// if this is a default node then we need not check for mounts.
			boolean dflt_node = FvClusterServerHelper.isDefaultNode(host);
			if (dflt_node == true) {
				continue;
			}

			// find out the site here. We can assume that there will be only one
			// site for all mounts.
			if (curr_site == null)
				curr_site = host.getSite();
			else
				host.getSiteReference().setObject(curr_site);

			if (host_mount_map.containsKey(host)) {
				List<MountInfo> mount_list = host_mount_map.get(host);
				mount_list.add(new MountInfo(mount));
				host_mount_map.put(host, mount_list);
			} else {
				List<MountInfo> mount_list = new ArrayList<MountInfo>(1);
				mount_list.add(new MountInfo(mount));
				host_mount_map.put(host, mount_list);
			}

			if (primaryObject.isEnabled() == false) {
				logger.error("***  Folder [" + primaryObject.getName() + "] is NOT enabled. Enable it for usage.");
			}

		} // while mount qr

		logger.debug("host_mount_map  " + host_mount_map);

		return host_mount_map;
	}

	private HashMap<FvHost, List<MountInfo>> getMountsForValidation(FvMount mount) throws WTException {

		HashMap<FvHost, List<MountInfo>> host_mount_map = null;

		mount.getFolder();

		if (host_mount_map == null)
			host_mount_map = new HashMap<FvHost, List<MountInfo>>(1);

		FvHost host = mount.getHost();

		List<MountInfo> mount_list = new ArrayList<MountInfo>(1);
		mount_list.add(new MountInfo(mount));
		host_mount_map.put(host, mount_list);

		if (FvProperties.VERBOSE) {
			logger.debug("host_mount_map  " + host_mount_map);
		}

		return host_mount_map;
	}

	/**
	 * Counts mounts across all hosts. For example, hosts with 3 and 1 mounts give 4.
	 */
	private int getNumberOfMounts(HashMap<FvHost, List<MountInfo>> host_mount_map) {

		List<MountInfo> mount_list = new ArrayList<MountInfo>();

		Collection<List<MountInfo>> lists = host_mount_map.values();
		if (lists != null) {
			for (Collection<MountInfo> list : lists) {
				mount_list.addAll(list);
			}
		}

		logger.debug("getNumberOfMounts :: Mount_list " + mount_list.toString());
		return mount_list.size();
	}

	public static ReplicaVault getDefaultReplicaVault(Site whereVaultIs) throws WTException {

		if (whereVaultIs == null) {
			logger.debug("Wrong argument of the method getDefaultReplicaVault: site = " + whereVaultIs);
		}

		long siteId = PersistenceHelper.getObjectIdentifier(whereVaultIs).getId();

		VaultCache vc = getVaultCache();
		ReplicaVault vt = vc.getEnabledDefaultTargetForSite(siteId);

		if (vt != null) {
			return vt;
		}

		// The cache is keyed by site id. If several enabled default targets exist, the first
		// returned is cached and used, and the rest are only logged.
		QueryResult qrs = getVaults(whereVaultIs, ReplicaVault.class, true, true, false);

		if (qrs == null || !qrs.hasMoreElements()) {
			return null;
		}

		vt = (ReplicaVault) qrs.nextElement();

		vc.putEnabledDefaultTargetForSite(siteId, vt);

		if (qrs.hasMoreElements()) {
			logger.debug("getDefaultReplicaVault: The Site " + whereVaultIs
					+ "can't have more then one Default Target Vaults.");
		}

		return vt;

	}

	/**
	 * Returns the vault with the given id, looking in the vault cache first.
	 */
	@Override
	public Vault getLocalVault(long siteId) throws WTException {

		VaultCache vc = getVaultCache();

		Vault vt = vc.getVaultById(siteId);

		if (vt != null) {
			return vt;
		}

		// ReplicaVault unless only one vault is forced
		Class<? extends Vault> clazz = (FvProperties.FORCE_ONE_VAULT) ? FvVault.class : ReplicaVault.class;

		QuerySpec qs = new QuerySpec(clazz);

		SearchCondition sc = new SearchCondition(Vault.class, "thePersistInfo.theObjectIdentifier.id", "=", siteId);

		qs.appendWhere(sc, new int[0]);

		QueryResult qrs = PersistenceServerHelper.manager.query(qs);

		if (!qrs.hasMoreElements()) {
			return null;
		}

		vt = (Vault) qrs.nextElement();

		vc.putVaultById(siteId, vt);

		return vt;
	}

	public static Vault getVaultbyId(long vaultid) throws WTException {

		VaultCache vc = getVaultCache();
		Vault vt = vc.getVaultById(vaultid);

		if (vt != null) {
			return vt;
		}

		// Querying the base Vault class lets any vault subclass match.
		Class<? extends Vault> clazz = Vault.class;

		QuerySpec qs = new QuerySpec(clazz);
		SearchCondition sc = new SearchCondition(Vault.class, "thePersistInfo.theObjectIdentifier.id", "=", vaultid);
		qs.appendWhere(sc, new int[0]);
		QueryResult qrs = PersistenceServerHelper.manager.query(qs);
		if (!qrs.hasMoreElements()) {
			return null;
		}
		vt = (Vault) qrs.nextElement();
		vc.putVaultById(vaultid, vt);

		return vt;

	}

	static class MountInfo implements Serializable {

		private ObjectReference mount_reference = null;
		private String mount_path = "";
		private String mount_details = "";
		private String host_name = null;
		private String folder_name = null;
		private String site_name = "";
		private FvHostType host_type = null;

		public MountInfo(FvMount mounts) throws WTException {

			try {
				this.mount_path = mounts.getPath();
				this.mount_reference = ObjectReference.newObjectReference(mounts);

				FileFolder fileFolder = mounts.getFolder();
				Vault vault = fileFolder.getVault();

				this.folder_name = fileFolder.getName();
				this.site_name = vault.getName();
				this.site_name = vault.getSite().getName();

				String folderOid = PersistenceHelper.getObjectIdentifier(fileFolder).idAsString();
				String vaultOid = PersistenceHelper.getObjectIdentifier(vault).idAsString();
				String siteOid = PersistenceHelper.getObjectIdentifier(vault.getSite()).idAsString();

				// Example: site id 10, vault id 20 and folder id 30 give "SITE_10_20_30".
				mount_details = "SITE_" + siteOid + "_" + vaultOid + "_" + folderOid;

				FvHost host = mounts.getHost();
				this.host_name = host.getHostName();
				this.host_type = host.getHostType();

			} catch (WTException wte) {
				wte.printStackTrace();
				throw new WTException(wte);
			}

		}

		public MountInfo(RootMount rootMount) throws WTException {

			try {
				this.mount_path = rootMount.getPath();
				this.mount_reference = ObjectReference.newObjectReference(rootMount);

				RootFolder fileFolder = rootMount.getRootFolder();
				Vault vault = fileFolder.getVault();

				this.folder_name = fileFolder.getName();
				this.site_name = vault.getName();
				this.site_name = vault.getSite().getName();

				String folderOid = PersistenceHelper.getObjectIdentifier(fileFolder).idAsString();
				String vaultOid = PersistenceHelper.getObjectIdentifier(vault).idAsString();
				String siteOid = PersistenceHelper.getObjectIdentifier(vault.getSite()).idAsString();

				mount_details = "SITE_" + siteOid + "_" + vaultOid + "_" + folderOid;

				FvHost host = rootMount.getHost();
				this.host_name = host.getHostName();
				this.host_type = host.getHostType();

			} catch (WTException wte) {
				wte.printStackTrace();
				throw new WTException(wte);
			}

		}

		public String getMountPath() {

			return mount_path;

		}

		public String getHostName() {

			return host_name;

		}

		public FvHostType getHost_type() {
			return host_type;
		}

		public String getFolderName() {

			return folder_name;

		}

		public ObjectReference getMountReference() {

			return mount_reference;

		}

		public String getMountDetails() {
			return this.mount_details;
		}

		public String getSiteName() {
			return this.site_name;
		}

		@Override
		public String toString() {
			return "MountInfo" + this.hashCode() + "::\tFvMountReference : " + this.mount_reference.toString()
					+ " Mount Path : " + this.mount_path + "\tMount File : " + this.mount_details.toString() + " ";

		}

		/**
		 * Equality and hash use only the mount reference, so two MountInfo built from the same
		 * mount are interchangeable as map keys.
		 */
		@Override
		public int hashCode() {

			return this.mount_reference.hashCode();
		}

		@Override
		public boolean equals(Object obj) {

			if (obj instanceof MountInfo) {
				MountInfo mi = (MountInfo) obj;
				return this.mount_reference.equals(mi.getMountReference());
			}

			return false;
		}

	} // nested class for mount info

	/**
	 * Returns property name mapped to the modified value for readable properties that differ. Only
	 * properties whose original value is non-null are compared, so a change from null is not
	 * reported. Reflection errors are printed and that property is skipped.
	 */
	private Hashtable getChangedattributes(Recordable org_obj, Recordable mod_obj) throws WTException {

		ClassInfo obj_info = WTIntrospector.getClassInfo(org_obj.getClass());

		PropertyDescriptor[] prop_descs = obj_info.getPropertyDescriptors();
		Hashtable diff_props = new Hashtable();

		for (int i = 0; i < prop_descs.length; i++) {

			PropertyDescriptor prop_desc = prop_descs[i];
			String prop_name = prop_desc.getName();

			// skip ahead to the next item
			if (prop_name.equalsIgnoreCase("allObjects"))
				continue;
			if (prop_name.equalsIgnoreCase("displayIdentifier"))
				continue;
			if (prop_name.equalsIgnoreCase("displayIdentity"))
				continue;
			if (prop_name.equalsIgnoreCase("displayType"))
				continue;
			if (prop_name.equalsIgnoreCase("persistInfo"))
				continue;

			prop_desc.getPropertyType();
			Method prop_method = prop_desc.getReadMethod();
			try {

				Object org_obj_val = prop_method.invoke(org_obj, null);
				Object mod_obj_val = prop_method.invoke(mod_obj, null);

				if (org_obj_val != null) {

					// for now check only values that are not null
					if (org_obj_val.equals(mod_obj_val))
						continue;
					diff_props.put(prop_name, mod_obj_val);
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		}

		return diff_props;

	}

	/**
	 * Maps each concrete class name to the names of its direct concrete subclasses, recursing
	 * depth-first. Descendants whose concrete class is null are skipped along with their whole
	 * subtree.
	 */
	private static void addDescendent(Hashtable subClasses, ClassInfo ci, Class c) throws WTException {
		Vector vc = new Vector();
		subClasses.put(c.getName(), vc);
		ClassInfo child[] = ci.getDirectDescendentInfos();
		if (child == null)
			return;
		for (int i = 0, n = child.length; i < n; i++) {
			c = child[i].getConcreteClass();
			if (c != null) {
				addDescendent(subClasses, child[i], c);
				vc.add(c.getName());
			}
		}
	}

	private static boolean isAnyMountNotValid(FileFolder fileFolder) throws WTException {

		logger.trace("In isAnyMountNotValid : folder= " + fileFolder);

		Vector mounts = getMountsToFolder(fileFolder);

		Enumeration<FvMount> enumeration = mounts.elements();

		logger.debug("Checking mounts corresponding to Folder " + fileFolder.getName());

		boolean isAnyMountNotValid = evaluateIfMountNotValid(enumeration);

		logger.debug("Return value from isAnyMountNotValid is " + isAnyMountNotValid);

		return isAnyMountNotValid;
	}

	public static boolean isAnyMountNotValid(ObjectIdentifier objectIdentifier, boolean checkForRead) throws WTException {

		logger.trace("In isAnyMountNotValid : folderKey= " + objectIdentifier + " forRead= " + checkForRead);

		Vector mounts = getFvMountsFromCache(objectIdentifier);

		Enumeration<FvMount> enumeration = mounts.elements();

		logger.debug("Checking mounts corresponding to folder " + objectIdentifier);

		boolean isAnyMountNotValid = evaluateIfMountNotValid(enumeration);

		logger.debug("Return value from isAnyMountNotValid is " + isAnyMountNotValid);

		return isAnyMountNotValid;
	}

	private static boolean evaluateIfMountNotValid(Enumeration<FvMount> enumeration) throws WTException {
		FvMount mount = null;
		boolean isAnyMountNotValid = false;
		FvHost currhost = getMyFvHost();
		while (enumeration.hasMoreElements()) {
			FvMount enumMount = (FvMount) enumeration.nextElement();
			logger.debug("\t Mount Path = " + enumMount.getPath() + " and MounStatus " + enumMount.getStatus());

			// Only the first mount on a replica site or on this host is checked, even when the
			// folder has several mounts. Finding none throws.
			if (enumMount.getHost().getSite().isReplica() || currhost.equals(enumMount.getHost())) {
				mount = enumMount;
				break;
			}
		}
		
		if(mount == null) {
			throw new WTException("Mount not found for host: "+currhost);
		}

		FvMountStatus status = mount.getStatus();

		logger.debug("\t Current host mount path = " + mount.getPath() + " and Mount Status = " + status);

		Set<FvMountStatus> fvMountStatus = new HashSet<FvMountStatus>();

		fvMountStatus.add(FvMountStatus.INVALID);
		fvMountStatus.add(FvMountStatus.DUPLICATE);
		fvMountStatus.add(FvMountStatus.DOES_NOT_EXISTS);
		fvMountStatus.add(FvMountStatus.NOT_A_DIRECTORY);
		fvMountStatus.add(FvMountStatus.READ_ONLY);

		// For a bad status, including READ_ONLY, the mount is revalidated and re-read before
		// deciding. It is reported not valid only if the fresh status is still in the set.
		if (fvMountStatus.contains(status)) {
			logger.debug(
					"evaluateIfMountValid: Mount path = " + mount.getPath() + " status is not valid. Trying to perform validation to get current status");

			FvHelper.service.validateRelatedFvMounts(mount, false, false);

			mount = (FvMount) PersistenceHelper.manager.refresh(mount);
			status = mount.getStatus();
		}
		if (fvMountStatus.contains(status)) {
			logger.warn("evaluateIfMountValid: Mount path = " + mount.getPath() + " is not valid.");
			isAnyMountNotValid = true;
		}
		return isAnyMountNotValid;
	}

	private static Vector getMountsToFolder(ObjectIdentifier fldobjectIdentifier) {

		Vector v = new Vector();

		// Any failure is logged at debug and the mounts gathered so far are returned, possibly
		// none.
		try {
			QuerySpec qs = new QuerySpec(FvMount.class);
			SearchCondition sc = new SearchCondition(FvMount.class, "roleAObjectRef.key.id", "=",
					fldobjectIdentifier.getId());

			qs.appendWhere(sc);

			QueryResult qr = PersistenceHelper.manager.find(qs);

			while (qr.hasMoreElements()) {
				FvMount fvMount = (FvMount) qr.nextElement();
				v.addElement(fvMount);
			}

		} catch (Exception e) {

			logger.debug(e.getLocalizedMessage(), e);
		}

		return v;
	}

	public static Vector getFvMountsFromCache(ObjectIdentifier objectIdentifier) throws WTException {

		FvMountCache fmCache = getFvMountCache();

		Vector mountsV = null;

		// Returns null when there is no mount cache. Empty results are not cached, so a folder
		// with no mounts is queried again on every call.
		if (fmCache != null) {
			mountsV = (Vector) fmCache.get(objectIdentifier);
			if (mountsV == null) {
				logger.debug("getFvMountsFromCache: mounts are not in the cache");
				debugLogger.debug("getFvMountsFromCache: mounts are not in the cache");

				// The query runs with access enforcement off so that every mount is found. The
				// previous setting is restored even if the query throws.
				boolean original = SessionServerHelper.manager.setAccessEnforced(false);
				try {
					mountsV = getMountsToFolder(objectIdentifier);
					debugLogger.debug("getFvMountsFromCache: mountsV = " + mountsV);
				} finally {
					SessionServerHelper.manager.setAccessEnforced(original);
				}

				if ((mountsV.size() > 0) && (fmCache != null)) {
					fmCache.put(objectIdentifier, mountsV);
				}
			}
		}

		return mountsV;
	}

	public int validateRelatedFvMounts(RootFolder rootFolder) throws WTException {

		HashMap<FvHost, List<MountInfo>> host_mount_map = null;
		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		int toClass = qs.appendClassList(FvMount.class, true);
		int fromClass = qs.appendClassList(FileFolder.class, false);
		qs.appendWhere(new SearchCondition(FileFolder.class, "rootFolderReference.key.id", "=",
				PersistenceHelper.getObjectIdentifier(rootFolder).getId()), new int[] { fromClass });
		qs.appendAnd();
		// Joins each FvMount to its folder by folder id (roleA), limited to folders under the
		// given root folder.
		qs.appendWhere(new SearchCondition(FileFolder.class, "thePersistInfo.theObjectIdentifier.id", FvMount.class,
				"roleAObjectRef.key.id"), new int[] { fromClass, toClass });

		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

		host_mount_map = getMountsForValidation(qr, true);

		if (host_mount_map != null) {

			int numOfMounts = getNumberOfMounts(host_mount_map);
			// Returns 0 without calling the validator when no non-default mount was found.
			// Validator failures are rethrown as WTException.
			if (numOfMounts <= 0) { // nothing to validate
				return 0;
			}

			try {
				return FvMountValidator.validateFvMounts(host_mount_map, false);
			} catch (Exception ex) {
				throw new WTException(ex);
			}
		}
		return 0;
	}

	FvMountStatus validateRootMount(RootFolder rootFolder, RootMount rootMount) throws WTException {
		List<MountInfo> mounts;
		MountInfo mount = null;
		QuerySpec qs = new QuerySpec(RootMount.class);
		qs.appendWhere(new SearchCondition(RootMount.class, "roleBObjectRef.key.id", "=",
				PersistenceHelper.getObjectIdentifier(rootFolder).getId()), new int[0]);
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

		HashMap<FvHost, List<MountInfo>> host_mount_map = new HashMap<FvHost, List<MountInfo>>(1);

		Site site = null;
		while (qr.hasMoreElements()) {
			RootMount rm = (RootMount) qr.nextElement();
			rm.getRootFolder();
			FvHost host = rm.getHost();
			// The site is captured before DEFAULT hosts are skipped, so a default host may supply
			// the shared Site here.
			if (site == null) {
				site = host.getSite();
			} else
				host.getSiteReference().setObject(site);
			if (host.getHostType().equals(FvHostType.DEFAULT))
				continue;
			mounts = host_mount_map.get(host);
			if (mounts == null) {
				mounts = new ArrayList<MountInfo>(1);
				host_mount_map.put(host, mounts);
			}
			MountInfo element = new MountInfo(rm);
			mounts.add(element);
			if (rm.equals(rootMount))
				mount = element;
		}

		// call the code that validates tis object.
		Object statuses = null;
		try {
			statuses = FvMountValidator.validateRootMount(site, host_mount_map);
		} catch (Exception ex) {
			throw new WTException();
		}
		// A root mount on a DEFAULT host gets an aggregate result. It is VALID only when every
		// CLUSTER_NODE mount is VALID or UNKNOWN, NOT_ALL_VALID otherwise, and INVALID when the
		// validator returned nothing.
		if (rootMount.getHost().getHostType().equals(FvHostType.DEFAULT)) {
			// validate the statuses object and return a validation result
			if (statuses != null) {
				boolean result = true;
				Set<Map.Entry<MountInfo, FvMountStatus>> set = ((HashMap) statuses).entrySet();
				for (Map.Entry<MountInfo, FvMountStatus> entry : set) {
					mount = entry.getKey();
					FvMountStatus status = entry.getValue();
					if (mount.getHost_type().equals(FvHostType.CLUSTER_NODE)) {
						if (FvMountStatus.VALID.equals(status) || FvMountStatus.UNKNOWN.equals(status))
							continue;
						result = false;
						logger.error(
								"Mount for " + mount.getFolderName() + " on " + mount.getHostName() + " is not valid ( " + status + ")");
					}
				}
				return result == true ? FvMountStatus.VALID : FvMountStatus.NOT_ALL_VALID;

			}
			return FvMountStatus.INVALID;

		}
		// use the earlier code to return a single host validation result. we
		// already have a mount object.

		return ((HashMap<MountInfo, FvMountStatus>) statuses).get(mount);
	}

}
