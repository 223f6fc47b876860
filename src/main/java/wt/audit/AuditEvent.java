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
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public class AuditEvent extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = AuditEvent.class.getName();

    public static final String EVENT_TYPE = "eventType";
    public static final String EVENT_TIME = "eventTime";
    public static final String USER_REFERENCE = "userReference";
    public static final String TARGET_REFERENCE = "targetReference";
    public static final String NUMBER_OF_EVENTS = "numberOfEvents";

    private AuditEventType eventType;
    private Timestamp eventTime;
    private WTPrincipalReference userReference;
    private ObjectReference targetReference;
    private int numberOfEvents;

    public static AuditEvent newAuditEvent() throws WTException {
        AuditEvent event = new AuditEvent();
        event.initialize();
        return event;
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

    public int getNumberOfEvents() {
        return numberOfEvents;
    }

    public void setNumberOfEvents(int numberOfEvents) throws WTPropertyVetoException {
        this.numberOfEvents = numberOfEvents;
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
        output.writeInt(numberOfEvents);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        eventType = toEventType((String) input.readObject());
        eventTime = (Timestamp) input.readObject();
        userReference = (WTPrincipalReference) input.readObject();
        targetReference = (ObjectReference) input.readObject();
        numberOfEvents = input.readInt();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(EVENT_TYPE, eventType == null ? null : eventType.toString());
        output.setTimestamp(EVENT_TIME, eventTime);
        output.writeObject(USER_REFERENCE, userReference, WTPrincipalReference.class, true);
        output.writeObject(TARGET_REFERENCE, targetReference, ObjectReference.class, true);
        output.setInt(NUMBER_OF_EVENTS, numberOfEvents);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        eventType = toEventType(input.getString(EVENT_TYPE));
        eventTime = input.getTimestamp(EVENT_TIME);
        userReference = (WTPrincipalReference) input.readObject(USER_REFERENCE, userReference, WTPrincipalReference.class, true);
        targetReference = (ObjectReference) input.readObject(TARGET_REFERENCE, targetReference, ObjectReference.class, true);
        numberOfEvents = input.getInt(NUMBER_OF_EVENTS);
    }

    private static AuditEventType toEventType(String value) {
        try {
            return value == null ? null : AuditEventType.toAuditEventType(value);
        } catch (WTInvalidParameterException e) {
            throw new IllegalStateException(e);
        }
    }
}
