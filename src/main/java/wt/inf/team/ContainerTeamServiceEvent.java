package wt.inf.team;

import java.util.ArrayList;

import wt.events.KeyedEvent;
import wt.fc.collections.WTKeyedMap;
import wt.org.WTGroup;
import wt.org.WTUser;
import wt.util.WTPropertyVetoException;

public class ContainerTeamServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    private Object source;
    private boolean termination;
    private ArrayList roles;
    private WTUser user;
    private WTUser removedUser;
    private ContainerTeamManagedState previousState;
    private WTGroup contextGroup;

    public ContainerTeamServiceEvent(String eventType, ContainerTeam team, ArrayList roles) {
        super(eventType, team);
        this.roles = roles;
    }

    public ContainerTeamServiceEvent(Object source, String eventType, Object target, boolean termination) {
        super(eventType, target);
        this.source = source;
        this.termination = termination;
    }

    public ContainerTeamServiceEvent(String eventType, WTKeyedMap targets) {
        super(eventType, targets);
    }

    public Object getSource() {
        return source;
    }

    public boolean isTermination() {
        return termination;
    }

    public WTKeyedMap getTargets() {
        Object target = getEventTarget();
        return (target instanceof WTKeyedMap) ? (WTKeyedMap) target : null;
    }

    public ArrayList getRoles() {
        return roles;
    }

    public WTUser getUser() {
        return user;
    }

    public void setUser(WTUser user) throws WTPropertyVetoException {
        this.user = user;
    }

    public WTUser getRemovedUser() {
        return removedUser;
    }

    public void setRemovedUser(WTUser removedUser) {
        this.removedUser = removedUser;
    }

    public ContainerTeamManagedState getPreviousState() {
        return previousState;
    }

    public void setPreviousState(ContainerTeamManagedState previousState) {
        this.previousState = previousState;
    }

    public WTGroup getContextGroup() {
        return contextGroup;
    }

    public void setContextGroup(WTGroup contextGroup) {
        this.contextGroup = contextGroup;
    }

    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(ContainerTeamServiceEvent.class.getName(), eventType);
    }
}
