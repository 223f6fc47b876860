package wt.inf.team;

import java.sql.Timestamp;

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

    public default boolean isSendInvitations() {
        ContainerTeamManagedInfo info = getContainerTeamManagedInfo();
        return info != null && info.isSendInvitations();
    }

    public default boolean isExtendable() {
        ContainerTeamManagedInfo info = getContainerTeamManagedInfo();
        return info != null && info.isExtendable();
    }

    public default String getInvitationMsg() {
        ContainerTeamManagedInfo info = getContainerTeamManagedInfo();
        return info != null ? info.getInvitationMsg() : null;
    }

    public default Timestamp getActualStart() {
        ContainerTeamManagedInfo info = getContainerTeamManagedInfo();
        return info != null ? info.getActualStart() : null;
    }
}
