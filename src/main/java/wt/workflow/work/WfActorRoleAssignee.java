package wt.workflow.work;

import wt.project.ActorRole;

public class WfActorRoleAssignee extends WfAssignee {

    static final long serialVersionUID = 1;

    private ActorRole actorRole;

    public ActorRole getActorRole() {
        return actorRole;
    }

    public void setActorRole(ActorRole actorRole) {
        this.actorRole = actorRole;
    }
}
