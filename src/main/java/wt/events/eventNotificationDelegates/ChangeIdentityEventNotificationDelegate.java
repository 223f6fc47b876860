package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.events.KeyedEvent;
import wt.fc.IdentificationObject;
import wt.fc.IdentityServiceEvent;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;
import wt.util.WTMessage;

public class ChangeIdentityEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	private static final String CLASSNAME = ChangeIdentityEventNotificationDelegate.class.getName();
	private static final String RESOURCE = "wt.events.eventNotificationDelegates.eventNotificationDelegatesResource";

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 3817442760583317825L;

	private WTMessage oldIdentity;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(oldIdentity);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		oldIdentity = (WTMessage) input.readObject();
	}

	public WTMessage getOldIdentity() {
		return oldIdentity;
	}

	public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache cache) throws WTException {
		if (event == null || operation == null) {
			return;
		}
		super.initialize(event, obj, operation, cache);
		if (oldIdentity == null && event instanceof IdentityServiceEvent) {
			Object old = event.getEventTarget() instanceof WTKeyedMap ? ((WTKeyedMap) event.getEventTarget()).get(getTarget(obj))
					: ((IdentityServiceEvent) event).getIdentity();
			if (old instanceof IdentificationObject) {
				oldIdentity = new WTMessage(RESOURCE, eventNotificationDelegatesResource.TEXT, new Object[] { ((IdentificationObject) old).getIdentity() });
			}
		}
	}

	protected boolean isCachingObjectAttributeValues() {
		return false;
	}

	protected void cacheObjectAttributeValuesForDelegate(WTCollection collection, DelegateObjectAttributeValuesCache cache) {
	}
}
