package wt.access;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import wt.cache.CacheManager;

public class AclCache extends CacheManager {

    private static final long serialVersionUID = 1L;

    public AclCache() throws RemoteException {
        super();
    }

    @Override
    protected void removeEntry(Object key) {
        if (key instanceof Collection) {
            Collection domainIds = (Collection) key;
            List<Object> selectors = new ArrayList<Object>();
            for (Iterator<?> keys = getKeys(); keys.hasNext();) {
                Object cached = keys.next();
                if (cached instanceof AccessSelector) {
                    AccessSelector selector = (AccessSelector) cached;
                    if (selector.getOwnerRef() != null && domainIds.contains(Long.valueOf(selector.getOwnerRef().getKey().getId()))) {
                        selectors.add(cached);
                    }
                }
            }
            for (Object selector : selectors) {
                super.removeEntry(selector);
            }
        } else {
            super.removeEntry(key);
        }
    }
}
