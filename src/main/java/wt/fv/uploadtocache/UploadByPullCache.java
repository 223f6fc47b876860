package wt.fv.uploadtocache;

import java.rmi.RemoteException;

import wt.cache.CacheManager;

public class UploadByPullCache extends CacheManager {

	static final long serialVersionUID = 1;

	public UploadByPullCache() throws RemoteException {
		super();
	}
}
