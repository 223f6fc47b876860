package wt.workflow.work;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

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

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(role);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        role = (Role) input.readObject();
    }
}
