package wt.inf.team;

import wt.inf.container.WTContainer;
import wt.util.WTPropertyVetoException;

public interface ContainerTeamManaged extends WTContainer {

    public ContainerTeamManagedInfo getContainerTeamManagedInfo();

    public void setContainerTeamManagedInfo(ContainerTeamManagedInfo containerTeamManagedInfo) throws WTPropertyVetoException;

    public ContainerTeamReference getContainerTeamReference();

    public ContainerTeamReference getSharedTeamReference();

    public default boolean isAllowUserToConfigureAccess() {
        ContainerTeamManagedInfo info = getContainerTeamManagedInfo();
        return info != null && info.isAllowUserToConfigureAccess();
    }

    public default ContainerTeamManagedState getCtmState() {
        ContainerTeamManagedInfo info = getContainerTeamManagedInfo();
        return info != null ? info.getState() : null;
    }
}
