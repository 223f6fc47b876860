package wt.workflow.work;

import wt.project.Role;

public class WfRoleAssignee extends WfAssignee {

    static final long serialVersionUID = 1;

    private Role role;

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }
}
