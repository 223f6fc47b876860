package wt.fv;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectToObjectLink;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.intersvrcom.Site;
import wt.util.WTException;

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
