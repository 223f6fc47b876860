package wt.inf.team;

import wt.fc.Identified;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ContainerTeamIdentity extends _ContainerTeamIdentity {

    static final long serialVersionUID = 1;

    public static ContainerTeamIdentity newContainerTeamIdentity(ContainerTeam team) throws WTException {
        ContainerTeamIdentity identity = new ContainerTeamIdentity();
        identity.initialize(team);
        return identity;
    }

    protected void initialize(Identified obj) throws WTException {
        try {
            setName(((ContainerTeam) obj).getName());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public String getIdentity() {
        return getName();
    }

    protected void setToObject(Identified obj) throws WTException {
        try {
            ((ContainerTeam) obj).setName(getName());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }
}
