package wt.notify.templateProcessor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.WTObject;
import wt.notify.ObjectSubscription;

public class X05_ObjectNotificationProcessor extends BasicNotificationTemplateProcessor implements Externalizable {

	private static final String CLASSNAME = X05_ObjectNotificationProcessor.class.getName();

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = -5146094823177312705L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
	}

	protected String getEvent(Object contextObj) {
		if (contextObj instanceof ObjectSubscription) {
			return ((ObjectSubscription) contextObj).getEventKey();
		}
		return super.getEvent(contextObj);
	}

	public WTObject getTarget() {
		Object contextObj = getContextObj();
		if (contextObj instanceof ObjectSubscription) {
			Object target = ((ObjectSubscription) contextObj).getTarget();
			return (target instanceof WTObject) ? (WTObject) target : null;
		}
		return super.getTarget();
	}
}
