package wt.fv;

import java.util.Iterator;

import wt.admin.AdminDomainRef;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public final class FvClusterServerHelper {

	private FvClusterServerHelper() {
	}

	public static boolean isDefaultNode(FvHost host) {
		return FvHostType.DEFAULT.equals(host.getHostType());
	}

	public static boolean isClusterNode(FvHost host) {
		return FvHostType.CLUSTER_NODE.equals(host.getHostType());
	}

	public static boolean isStandaloneNode(FvHost host) {
		return FvHostType.STANDALONE_NODE.equals(host.getHostType());
	}

	public static WTCollection getAllClusterHosts(ObjectIdentifier siteId) throws WTException {
		return FvClusterHelper.getHosts(siteId.getId(), FvHostType.CLUSTER_NODE);
	}

	public static WTHashSet getAllClusterMounts(Site site, FileFolder folder) throws WTException {
		return getAllClusterMounts(site, folder, false);
	}

	public static WTHashSet getAllClusterMounts(Site site, FileFolder folder, boolean includeDefault) throws WTException {
		return mountsOnSite(PersistenceHelper.manager.navigate(folder, FvMount.HOST_ROLE, FvMount.class, false), site, includeDefault, false);
	}

	public static WTHashSet getAllClusterMounts(Site site, RootFolder rootFolder) throws WTException {
		return mountsOnSite(PersistenceHelper.manager.navigate(rootFolder, RootMount.HOST_ROLE, RootMount.class, false), site, false, false);
	}

	public static FvMount getFvMount(FileFolder folder, FvHost host) throws WTException {
		QueryResult result = PersistenceHelper.manager.find(FvMount.class, folder, FvMount.FOLDER_ROLE, host);
		return result.hasMoreElements() ? (FvMount) result.nextElement() : null;
	}

	public static FvMount getDefaultMount(Site site, FileFolder folder) throws WTException {
		WTHashSet mounts = mountsOnSite(PersistenceHelper.manager.navigate(folder, FvMount.HOST_ROLE, FvMount.class, false), site, true, true);
		return mounts.isEmpty() ? null : (FvMount) mounts.persistableIterator().next();
	}

	public static RootMount getDefaultMount(Site site, RootFolder rootFolder) throws WTException {
		WTHashSet mounts = mountsOnSite(PersistenceHelper.manager.navigate(rootFolder, RootMount.HOST_ROLE, RootMount.class, false), site, true, true);
		return mounts.isEmpty() ? null : (RootMount) mounts.persistableIterator().next();
	}

	public static WTHashSet getDefaultMounts(Site site, WTArrayList folders) throws WTException {
		WTHashSet mounts = new WTHashSet();
		for (Iterator it = folders.persistableIterator(); it.hasNext();) {
			FvMount mount = getDefaultMount(site, (FileFolder) it.next());
			if (mount != null)
				mounts.add(mount);
		}
		return mounts;
	}

	public static FvHost createHost(Site site, AdminDomainRef domain, FvHostType type, String hostName) throws WTException {
		try {
			FvHost host = FvHost.newFvHost();
			host.setHostName(hostName);
			host.setHostType(type);
			host.setSiteReference(ObjectReference.newObjectReference(site));
			host.setDomainRef(domain);
			return (FvHost) PersistenceHelper.manager.save(host);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	public static FvHost createDefaultHost() throws WTException {
		Site site = InterSvrComHelper.service.getLocalSite();
		return createHost(site, site.getDomainRef(), FvHostType.DEFAULT, site.getName());
	}

	public static FvMount mountFolderOnDefaultHost(FvHost host, FileFolder folder, String path, boolean local) throws WTException {
		return (FvMount) PersistenceHelper.manager.save(newMount(folder, host, path, local));
	}

	public static void createMountsForUnmountedFolders(Site site, FvHost host) throws WTException {
		FvHost defaultHost = FvClusterHelper.getDefaultHost(site);
		if (host == null || defaultHost == null || isDefaultNode(host))
			return;
		QueryResult links = PersistenceHelper.manager.navigate(defaultHost, FvMount.FOLDER_ROLE, FvMount.class, false);
		while (links.hasMoreElements()) {
			FvMount defaultMount = (FvMount) links.nextElement();
			if (getFvMount(defaultMount.getFolder(), host) == null)
				PersistenceHelper.manager.save(newMount(defaultMount.getFolder(), host, defaultMount.getPath(), defaultMount.isLocal()));
		}
	}

	public static void createMountsForUnmountedRootFolders(Site site, FvHost host) throws WTException {
		FvHost defaultHost = FvClusterHelper.getDefaultHost(site);
		if (host == null || defaultHost == null || isDefaultNode(host))
			return;
		QueryResult links = PersistenceHelper.manager.navigate(defaultHost, RootMount.ROOT_FOLDER_ROLE, RootMount.class, false);
		while (links.hasMoreElements()) {
			RootMount defaultMount = (RootMount) links.nextElement();
			if (!PersistenceHelper.manager.find(RootMount.class, host, RootMount.HOST_ROLE, defaultMount.getRootFolder()).hasMoreElements()) {
				try {
					RootMount mount = RootMount.newRootMount(host, defaultMount.getRootFolder());
					mount.setPath(defaultMount.getPath());
					mount.setLocal(defaultMount.isLocal());
					PersistenceHelper.manager.save(mount);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
			}
		}
	}

	public static QuerySpec getSpecForAllClusterMounts(Site site) throws WTException {
		WTCollection hosts = getAllClusterHosts(PersistenceHelper.getObjectIdentifier(site));
		FvHost defaultHost = FvClusterHelper.getDefaultHost(site);
		if (defaultHost != null)
			hosts.add(defaultHost);
		if (hosts.isEmpty())
			return null;
		long[] ids = new long[hosts.size()];
		int i = 0;
		for (Iterator it = hosts.persistableIterator(); it.hasNext();)
			ids[i++] = PersistenceHelper.getObjectIdentifier((FvHost) it.next()).getId();
		QuerySpec spec = new QuerySpec(FvMount.class);
		spec.appendWhere(new SearchCondition(FvMount.class, "roleBObjectRef.key.id", ids), new int[] { 0 });
		return spec;
	}

	private static FvMount newMount(FileFolder folder, FvHost host, String path, boolean local) throws WTException {
		try {
			FvMount mount = FvMount.newFvMount(folder, host);
			mount.setPath(path);
			mount.setLocal(local);
			mount.setStatus(FvMountStatus.UNKNOWN);
			return mount;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	private static WTHashSet mountsOnSite(QueryResult links, Site site, boolean includeDefault, boolean onlyDefault) throws WTException {
		WTHashSet mounts = new WTHashSet();
		while (links.hasMoreElements()) {
			ObjectToObjectLink mount = (ObjectToObjectLink) links.nextElement();
			FvHost host = (FvHost) (mount instanceof RootMount ? mount.getRoleAObject() : mount.getRoleBObject());
			if (!PersistenceHelper.isEquivalent(host.getSite(), site))
				continue;
			boolean isDefault = isDefaultNode(host);
			if (onlyDefault ? isDefault : (isClusterNode(host) || (includeDefault && isDefault)))
				mounts.add(mount);
		}
		return mounts;
	}
}
