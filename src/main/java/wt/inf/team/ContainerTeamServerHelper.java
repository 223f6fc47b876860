package wt.inf.team;

import wt.services.ServiceFactory;

public final class ContainerTeamServerHelper {

    public static final ContainerTeamServiceSvr service = ServiceFactory.getService(ContainerTeamServiceSvr.class);

    private ContainerTeamServerHelper() {
    }
}
