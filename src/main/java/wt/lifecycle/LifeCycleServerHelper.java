package wt.lifecycle;

import wt.services.ServiceFactory;
import wt.util.WTPropertyVetoException;

public class LifeCycleServerHelper {

    public static final LifeCycleServiceSvr service = ServiceFactory.getService(LifeCycleServiceSvr.class);

    private LifeCycleServerHelper() {
    }

    public static void setState(LifeCycleManaged object, State state) throws WTPropertyVetoException {
        LifeCycleState lifeCycleState = object.getState();
        if (lifeCycleState == null) {
            lifeCycleState = LifeCycleState.newLifeCycleState();
            object.setState(lifeCycleState);
        }
        lifeCycleState.setState(state);
    }
}
