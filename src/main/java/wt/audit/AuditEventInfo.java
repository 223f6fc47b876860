package wt.audit;

import java.io.Serializable;
import java.sql.Timestamp;

import wt.fc.ObjectReference;
import wt.org.WTPrincipalReference;
import wt.util.WTPropertyVetoException;

public class AuditEventInfo implements Serializable {

    static final long serialVersionUID = 1;

    private Timestamp eventTime;
    private WTPrincipalReference userReference;
    private ObjectReference targetReference;

    public Timestamp getEventTime() {
        return eventTime;
    }

    public void setEventTime(Timestamp eventTime) throws WTPropertyVetoException {
        this.eventTime = eventTime;
    }

    public WTPrincipalReference getUserReference() {
        return userReference;
    }

    public void setUserReference(WTPrincipalReference userReference) throws WTPropertyVetoException {
        this.userReference = userReference;
    }

    public ObjectReference getTargetReference() {
        return targetReference;
    }

    public void setTargetReference(ObjectReference targetReference) throws WTPropertyVetoException {
        this.targetReference = targetReference;
    }

    public String toString() {
        return eventTime + " " + userReference + " " + targetReference;
    }
}
