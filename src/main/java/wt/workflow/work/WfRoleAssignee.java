package wt.workflow.work;

import wt.project.Role;
import wt.util.WTPropertyVetoException;

public class WfRoleAssignee extends WfAssignee {

    static final long serialVersionUID = 1;

    private Role role;

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) throws WTPropertyVetoException {
        this.role = role;
    }
}
