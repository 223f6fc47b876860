package wt.inf.team;

import wt.admin.AdministrativeDomain;
import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class AdminDomainLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = AdminDomainLink.class.getName();

    public static final String TEAM_ROLE = "team";
    public static final String DOMAIN_ROLE = "domain";

    public static AdminDomainLink newAdminDomainLink(ContainerTeam team, AdministrativeDomain domain) throws WTException {
        AdminDomainLink link = new AdminDomainLink();
        link.setRoleAObject(team);
        link.setRoleBObject(domain);
        return link;
    }

    public ContainerTeam getTeam() {
        return (ContainerTeam) getRoleAObject();
    }

    public AdministrativeDomain getDomain() {
        return (AdministrativeDomain) getRoleBObject();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
