package wt.notify.templateProcessor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.session.SessionServerHelper;
import wt.util.WTException;

public class PolicyNotificationProcessor extends BasicNotificationTemplateProcessor implements Externalizable {

	private static final String CLASSNAME = PolicyNotificationProcessor.class.getName();

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 1943187204635527086L;

	private ObjectIdentifier eventSourceId;
	private String event;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(eventSourceId);
		output.writeObject(event);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		eventSourceId = (ObjectIdentifier) input.readObject();
		event = (String) input.readObject();
	}

	public ObjectIdentifier getEventSourceId() {
		return eventSourceId;
	}

	public void setEventSourceId(ObjectIdentifier eventSourceId) {
		this.eventSourceId = eventSourceId;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	protected String getEvent(Object contextObj) {
		return (event != null) ? event : super.getEvent(contextObj);
	}

	public WTObject getTarget() {
		if (eventSourceId == null) {
			return super.getTarget();
		}
		boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			return (WTObject) PersistenceHelper.manager.refresh(eventSourceId);
		}
		catch (WTException e) {
			return null;
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(enforced);
		}
	}
}
