package wt.inf.team;

import java.rmi.RemoteException;

import wt.cache.CacheManager;

public class RecomputeQueueCache extends CacheManager {

    public RecomputeQueueCache() throws RemoteException {
        super();
    }
}
