package wt.workflow.work;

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
}
