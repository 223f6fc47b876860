package wt.fv.master;

import java.util.Vector;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.intersvrcom.Site;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface MasterService {

	Vector getRemoteVaults(Site site) throws WTException;

	void broadcastConfig(Site site) throws WTException;

	ReplicaFolder addFolder(ReplicaVault vault, ReplicaFolder folder) throws WTException;

	Vector getAlternativeURLs(ApplicationData data, ContentHolder holder, boolean sign) throws WTException;
}
