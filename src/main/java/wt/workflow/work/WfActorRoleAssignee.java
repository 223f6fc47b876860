package wt.workflow.work;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.project.ActorRole;
import wt.util.WTPropertyVetoException;

public class WfActorRoleAssignee extends WfAssignee {

    static final long serialVersionUID = 1;

    private ActorRole actorRole;

    public ActorRole getActorRole() {
        return actorRole;
    }

    public void setActorRole(ActorRole actorRole) throws WTPropertyVetoException {
        this.actorRole = actorRole;
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(actorRole);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        actorRole = (ActorRole) input.readObject();
    }
}
