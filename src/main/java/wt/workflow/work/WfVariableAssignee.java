package wt.workflow.work;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.workflow.definer.WfVariableInfo;

public class WfVariableAssignee extends WfAssignee {

    static final long serialVersionUID = 1;

    private String varName;
    private String typeName;

    public WfVariableAssignee() {
    }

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

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(varName);
        output.writeObject(typeName);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        varName = (String) input.readObject();
        typeName = (String) input.readObject();
    }
}
