package wt.inf.team;

import wt.events.KeyedEvent;
import wt.fc.collections.WTList;

public class ContainerTeamServiceMultiObjectEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    private Object source;
    private boolean termination;
    private WTList users;
    private WTList removedUsers;
    private ContainerTeamManagedState previousState;

    public ContainerTeamServiceMultiObjectEvent(Object source, String eventType, WTList targets, boolean termination) {
        super(eventType, targets);
        this.source = source;
        this.termination = termination;
    }

    public Object getSource() {
        return source;
    }

    public boolean isTermination() {
        return termination;
    }

    public WTList getUsers() {
        return users;
    }

    public void setUsers(WTList users) {
        this.users = users;
    }

    public WTList getRemovedUsers() {
        return removedUsers;
    }

    public void setRemovedUsers(WTList removedUsers) {
        this.removedUsers = removedUsers;
    }

    public ContainerTeamManagedState getPreviousState() {
        return previousState;
    }

    public void setPreviousState(ContainerTeamManagedState previousState) {
        this.previousState = previousState;
    }

    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(ContainerTeamServiceMultiObjectEvent.class.getName(), eventType);
    }
}
