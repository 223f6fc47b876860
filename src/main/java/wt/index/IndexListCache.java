package wt.index;

import java.rmi.RemoteException;

import wt.cache.CacheManager;

public class IndexListCache extends CacheManager {

    public IndexListCache() throws RemoteException {
    }
}
