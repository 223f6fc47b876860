package wt.audit;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class LastAuditEvent extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = LastAuditEvent.class.getName();

    public static final String EVENT_TYPE = "eventType";
    public static final String EVENT_TIME = "eventTime";
    public static final String USER_REFERENCE = "userReference";
    public static final String TARGET_REFERENCE = "targetReference";

    private AuditEventType eventType;
    private Timestamp eventTime;
    private WTPrincipalReference userReference;
    private ObjectReference targetReference;

    public static LastAuditEvent newLastAuditEvent() throws WTException {
        LastAuditEvent instance = new LastAuditEvent();
        instance.initialize();
        return instance;
    }

    public AuditEventType getEventType() {
        return eventType;
    }

    public void setEventType(AuditEventType eventType) throws WTPropertyVetoException {
        this.eventType = eventType;
    }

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


    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(eventType == null ? null : eventType.toString());
        output.writeObject(eventTime);
        output.writeObject(userReference);
        output.writeObject(targetReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        String eventTypeValue = (String) input.readObject();
        eventType = eventTypeValue == null ? null : AuditEventType.toAuditEventType(eventTypeValue);
        eventTime = (Timestamp) input.readObject();
        userReference = (WTPrincipalReference) input.readObject();
        targetReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(EVENT_TYPE, eventType == null ? null : eventType.toString());
        output.setTimestamp(EVENT_TIME, eventTime);
        output.writeObject(USER_REFERENCE, userReference, WTPrincipalReference.class, true);
        output.writeObject(TARGET_REFERENCE, targetReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        String eventTypeValue = input.getString(EVENT_TYPE);
        eventType = eventTypeValue == null ? null : AuditEventType.toAuditEventType(eventTypeValue);
        eventTime = input.getTimestamp(EVENT_TIME);
        userReference = (WTPrincipalReference) input.readObject(USER_REFERENCE, userReference, WTPrincipalReference.class, true);
        targetReference = (ObjectReference) input.readObject(TARGET_REFERENCE, targetReference, ObjectReference.class, true);
    }
}
