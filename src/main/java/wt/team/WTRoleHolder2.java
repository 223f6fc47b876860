package wt.team;

import java.util.Map;

import wt.fc.WTObject;
import wt.util.WTException;

public abstract class WTRoleHolder2 extends WTObject {

    static final long serialVersionUID = 1;

    public Map getRolePrincipalMap() throws WTException {
        return TeamHelper.service.findAllParticipantsByRole(this);
    }
}
