package wt.workflow.work;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public abstract class WfAssignee implements Serializable {

    static final long serialVersionUID = 1;

    private boolean required = true;
    private WfCompletionPolicy completionPolicy;

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public WfCompletionPolicy getCompletionPolicy() {
        return completionPolicy;
    }

    public void setCompletionPolicy(WfCompletionPolicy completionPolicy) throws WTPropertyVetoException {
        this.completionPolicy = completionPolicy;
    }
}
