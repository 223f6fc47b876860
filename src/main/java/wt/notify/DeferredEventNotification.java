package wt.notify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.ObjectIdentifier;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class DeferredEventNotification extends WTObject implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = DeferredEventNotification.class.getName();

	public static final String EVENT_KEY = "eventKey";
	public static final String EVENT_TARGET_CLASSNAME = "eventTargetClassname";
	public static final String EVENT_TARGET_ID = "eventTargetId";
	public static final String EVENT_DELEGATE = "eventDelegate";

	String eventKey;
	String eventTargetClassname;
	long eventTargetId;
	StandardEventNotificationDelegate eventDelegate;

	public static DeferredEventNotification newDeferredEventNotification(StandardEventNotificationDelegate delegate, String eventKey) throws WTException {
		DeferredEventNotification notification = new DeferredEventNotification();
		notification.initialize();
		notification.eventKey = eventKey;
		notification.eventDelegate = delegate;
		ObjectIdentifier target = delegate.getObjectID();
		notification.eventTargetClassname = target.getClassname();
		notification.eventTargetId = target.getId();
		return notification;
	}

	public String getEventKey() {
		return eventKey;
	}

	public ObjectIdentifier getEventTargetOID() {
		return ObjectIdentifier.newObjectIdentifier(eventTargetClassname, eventTargetId);
	}

	public long getEventTargetId() {
		return eventTargetId;
	}

	public StandardEventNotificationDelegate getEventDelegate() {
		return eventDelegate;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -7305874712001436125L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(eventKey);
		output.writeObject(eventTargetClassname);
		output.writeLong(eventTargetId);
		output.writeObject(eventDelegate);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		eventKey = (String) input.readObject();
		eventTargetClassname = (String) input.readObject();
		eventTargetId = input.readLong();
		eventDelegate = (StandardEventNotificationDelegate) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(EVENT_KEY, eventKey);
		output.setString(EVENT_TARGET_CLASSNAME, eventTargetClassname);
		output.setLong(EVENT_TARGET_ID, eventTargetId);
		output.setSmallObject(EVENT_DELEGATE, eventDelegate);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		eventKey = input.getString(EVENT_KEY);
		eventTargetClassname = input.getString(EVENT_TARGET_CLASSNAME);
		eventTargetId = input.getLong(EVENT_TARGET_ID);
		eventDelegate = (StandardEventNotificationDelegate) input.getSmallObject(EVENT_DELEGATE);
	}
}
