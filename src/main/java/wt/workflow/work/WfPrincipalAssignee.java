package wt.workflow.work;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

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

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(principal);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        principal = (WTPrincipalReference) input.readObject();
    }
}
