package wt.ownership;

import wt.services.ServiceFactory;

public class OwnershipServerHelper {

    public static final OwnershipServiceSvr service = ServiceFactory.getService(OwnershipServiceSvr.class);
}
