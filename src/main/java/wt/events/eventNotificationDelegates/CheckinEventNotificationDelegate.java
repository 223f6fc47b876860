package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import wt.events.KeyedEvent;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.identity.IdentityFactory;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;

public class CheckinEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	private static final String CLASSNAME = CheckinEventNotificationDelegate.class.getName();
	private static final String RESOURCE = "wt.events.eventNotificationDelegates.eventNotificationDelegatesResource";

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 6140258731146093219L;

	private WTMessage previousIterationIdentity;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(previousIterationIdentity);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		previousIterationIdentity = (WTMessage) input.readObject();
	}

	public WTMessage getPreviousIterationIdentity() {
		return previousIterationIdentity;
	}

	public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache cache) throws WTException {
		if (event == null || operation == null) {
			return;
		}
		super.initialize(event, obj, operation, cache);
		if (previousIterationIdentity == null && event instanceof WorkInProgressServiceEvent && event.getEventTarget() instanceof WTValuedMap) {
			WTValuedMap checkedIn = (WTValuedMap) event.getEventTarget();
			Persistable target = getTarget(obj);
			Persistable previous = null;
			for (Object entry : checkedIn.entrySet()) {
				Persistable original = ((WTKeyedMap.WTEntry) entry).getKeyAsPersistable();
				if (PersistenceHelper.isEquivalent(original, target) || PersistenceHelper.isEquivalent(checkedIn.getPersistable(original), target)) {
					previous = original;
					break;
				}
			}
			if (previous != null) {
				LocalizableMessage identity = IdentityFactory.getDisplayIdentity(previous);
				if (identity instanceof WTMessage) {
					previousIterationIdentity = (WTMessage) identity;
				}
				else if (identity != null) {
					previousIterationIdentity = new WTMessage(RESOURCE, eventNotificationDelegatesResource.TEXT, new Object[] { identity.getLocalizedMessage(Locale.getDefault()) });
				}
			}
		}
	}

	protected boolean isCachingObjectAttributeValues() {
		return false;
	}

	protected void cacheObjectAttributeValuesForDelegate(WTCollection collection, DelegateObjectAttributeValuesCache cache) {
	}
}
