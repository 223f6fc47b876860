package wt.inf.team;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.services.ServiceFactory;
import wt.util.WTException;

public final class ContainerTeamServerHelper {

    public static final ContainerTeamServiceSvr service = ServiceFactory.getService(ContainerTeamServiceSvr.class);

    private ContainerTeamServerHelper() {
    }

    public static Persistable lock(Persistable object) throws WTException {
        return PersistenceHelper.manager.lockAndRefresh(object);
    }
}
