package wt.inf.team;

import java.util.ArrayList;

import wt.events.KeyedEvent;

public class NmOrganizationServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    private ArrayList roles;

    public NmOrganizationServiceEvent(String eventType, Object target, ArrayList roles) {
        super(eventType, target);
        this.roles = roles;
    }

    public ArrayList getRoles() {
        return roles;
    }
}
