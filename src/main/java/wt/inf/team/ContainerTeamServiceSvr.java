package wt.inf.team;

import wt.org.WTUser;
import wt.util.WTException;

public interface ContainerTeamServiceSvr {

    public void fixInternalOrgGroups(WTUser user) throws WTException;

    public boolean isMember(ContainerTeamManaged manageObj, WTUser user) throws WTException;
}
