package wt.audit;

import java.sql.Timestamp;

import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.org.WTPrincipalReference;

public class AuditServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    private WTPrincipalReference userRef;
    private Timestamp eventTime;

    public AuditServiceEvent(AuditEventType eventType, WTPrincipalReference userRef, ObjectReference targetRef) {
        super(eventType.toString(), targetRef);
        this.userRef = userRef;
    }

    public AuditServiceEvent(AuditEventType eventType, Object target) {
        super(eventType.toString(), target);
    }

    public AuditServiceEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public WTPrincipalReference getUserRef() {
        return userRef;
    }

    public void setUserRef(WTPrincipalReference userRef) {
        this.userRef = userRef;
    }

    public Timestamp getEventTime() {
        return eventTime;
    }

    public void setEventTime(Timestamp eventTime) {
        this.eventTime = eventTime;
    }

    public static String generateEventKey(AuditEventType eventType) {
        return generateEventKey(AuditServiceEvent.class.getName(), eventType.toString());
    }
}
