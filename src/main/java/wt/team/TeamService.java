package wt.team;

import wt.admin.AdministrativeDomain;
import wt.fc.QueryResult;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.project.Role;
import wt.util.WTException;

@RemoteInterface
public interface TeamService {

    public TeamTemplate getTeamTemplate(String name) throws WTException;

    public TeamTemplate getTeamTemplate(AdministrativeDomain domain, String name) throws WTException;

    public QueryResult findRolePrincipalMap(Role role, WTPrincipal principal, WTRoleHolder2 roleHolder) throws WTException;
}
