package wt.team;

import wt.admin.AdministrativeDomain;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface TeamService {

    public TeamTemplate getTeamTemplate(String name) throws WTException;

    public TeamTemplate getTeamTemplate(AdministrativeDomain domain, String name) throws WTException;
}
