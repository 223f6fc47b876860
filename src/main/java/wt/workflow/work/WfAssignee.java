package wt.workflow.work;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.util.WTPropertyVetoException;

public abstract class WfAssignee implements Externalizable {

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

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeBoolean(required);
        output.writeObject(completionPolicy);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        required = input.readBoolean();
        completionPolicy = (WfCompletionPolicy) input.readObject();
    }
}
