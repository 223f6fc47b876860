package wt.fv.master;

import java.util.Vector;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.intersvrcom.Site;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface MasterService {

	Vector getRemoteVaults(Site site) throws WTException;

	void broadcastConfig(Site site) throws WTException;

	ReplicaFolder addFolder(ReplicaVault vault, ReplicaFolder folder) throws WTException;

	Vector getAlternativeURLs(ApplicationData data, ContentHolder holder, boolean sign) throws WTException;

	ReplicaFolder moveFolder(ReplicaFolder folder, ReplicaVault newVault) throws WTException, WTPropertyVetoException;

	Vector getFolders(Site site, ReplicaVault vault) throws WTException;

	void purgeReplicatedItems(Site site, ReplicaVault vault, boolean all) throws WTException;
}
