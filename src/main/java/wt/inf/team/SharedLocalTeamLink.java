package wt.inf.team;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class SharedLocalTeamLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = SharedLocalTeamLink.class.getName();

    public static final String SHARED_TEAM_ROLE = "sharedTeam";
    public static final String LOCAL_TEAM_ROLE = "localTeam";

    public static SharedLocalTeamLink newSharedLocalTeamLink(ContainerTeam sharedTeam, ContainerTeam localTeam) throws WTException {
        SharedLocalTeamLink link = new SharedLocalTeamLink();
        link.setRoleAObject(sharedTeam);
        link.setRoleBObject(localTeam);
        return link;
    }

    public ContainerTeam getSharedTeam() {
        return (ContainerTeam) getRoleAObject();
    }

    public ContainerTeam getLocalTeam() {
        return (ContainerTeam) getRoleBObject();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
