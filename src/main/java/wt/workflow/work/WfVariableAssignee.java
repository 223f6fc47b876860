package wt.workflow.work;

import wt.workflow.definer.WfVariableInfo;

public class WfVariableAssignee extends WfAssignee {

    static final long serialVersionUID = 1;

    private final String varName;
    private final String typeName;

    public WfVariableAssignee(WfVariableInfo variable) {
        varName = variable.getName();
        typeName = variable.getTypeName();
    }

    public String getVarName() {
        return varName;
    }

    public String getTypeName() {
        return typeName;
    }
}
