package wt.lifecycle;

import wt.services.ServiceFactory;

public class LifeCycleServerHelper {

    public static final LifeCycleServiceSvr service = ServiceFactory.getService(LifeCycleServiceSvr.class);

    private LifeCycleServerHelper() {
    }
}
