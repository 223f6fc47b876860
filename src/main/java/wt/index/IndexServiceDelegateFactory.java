package wt.index;

import wt.services.ServiceProviderHelper;

public class IndexServiceDelegateFactory {

    public IndexServiceDelegate getIndexServiceDelegate() {
        return (IndexServiceDelegate) ServiceProviderHelper.getService(IndexServiceDelegate.class, null);
    }
}
