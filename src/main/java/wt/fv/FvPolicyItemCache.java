package wt.fv;

import java.rmi.RemoteException;

import wt.cache.CacheManager;

public class FvPolicyItemCache extends CacheManager {

	static final long serialVersionUID = 1;

	public FvPolicyItemCache() throws RemoteException {
		super();
	}
}
