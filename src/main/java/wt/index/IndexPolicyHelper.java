package wt.index;

import wt.services.ServiceFactory;

public final class IndexPolicyHelper {

    public static final IndexPolicyManager manager = ServiceFactory.getService(IndexPolicyManager.class);

    private IndexPolicyHelper() {
    }
}
