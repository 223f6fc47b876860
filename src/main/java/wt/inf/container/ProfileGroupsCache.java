package wt.inf.container;

import java.rmi.RemoteException;

import wt.cache.CacheManager;

public class ProfileGroupsCache extends CacheManager {

    public ProfileGroupsCache() throws RemoteException {
        super();
    }
}
