package wt.team;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import wt.fc.WTObject;
import wt.util.WTException;

public abstract class WTRoleHolder2 extends WTObject {

    static final long serialVersionUID = 1;

    public Map getRolePrincipalMap() throws WTException {
        return TeamHelper.service.findAllParticipantsByRole(this);
    }

    public Vector getMembers() throws WTException {
        Vector members = new Vector();
        for (Iterator roles = getRolePrincipalMap().values().iterator(); roles.hasNext();) {
            for (Iterator principals = ((Collection) roles.next()).iterator(); principals.hasNext();) {
                Object principal = principals.next();
                if (!members.contains(principal)) {
                    members.addElement(principal);
                }
            }
        }
        return members;
    }
}
