package wt.inf.team;

import wt.fc.collections.WTList;
import wt.org.WTOrganization;
import wt.org.WTUser;
import wt.util.WTException;

public interface ContainerTeamServiceSvr {

    public void fixInternalOrgGroups(WTUser user) throws WTException;

    public boolean isMember(ContainerTeamManaged manageObj, WTUser user) throws WTException;

    public void forwardToAddAdHocsForWTPrincipal(WTList principals, ContainerTeam parentTeam) throws WTException;

    public void forwardToAddAdHocsForWTOrg(WTOrganization org, ContainerTeam team) throws WTException;
}
