package wt.workflow.work;

import wt.org.WTPrincipalReference;

public class WfPrincipalAssignee extends WfAssignee {

    static final long serialVersionUID = 1;

    private WTPrincipalReference principal;

    public WTPrincipalReference getPrincipal() {
        return principal;
    }

    public void setPrincipal(WTPrincipalReference principal) {
        this.principal = principal;
    }
}
