package wt.inf.team;

import wt.fc.ObjectIdentifier;
import wt.util.WTException;

public class ContainerTeamReference extends _ContainerTeamReference {

    static final long serialVersionUID = 1;

    public static ContainerTeamReference newContainerTeamReference(ContainerTeam team) throws WTException {
        ContainerTeamReference reference = new ContainerTeamReference();
        reference.setObject(team);
        reference.name = team.getName();
        reference.identity = team.getIdentity();
        return reference;
    }

    public static ContainerTeamReference newContainerTeamReference(ObjectIdentifier teamId) throws WTException {
        ContainerTeamReference reference = new ContainerTeamReference();
        reference.setKey(teamId);
        return reference;
    }
}
