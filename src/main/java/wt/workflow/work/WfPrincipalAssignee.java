package wt.workflow.work;

import wt.org.WTPrincipalReference;
import wt.util.WTPropertyVetoException;

public class WfPrincipalAssignee extends WfAssignee {

    static final long serialVersionUID = 1;

    private WTPrincipalReference principal;

    public WTPrincipalReference getPrincipal() {
        return principal;
    }

    public void setPrincipal(WTPrincipalReference principal) throws WTPropertyVetoException {
        this.principal = principal;
    }
}
